/*
 * Wraps one MediaCodec video encoder session and hands its encoded frames to a weakly referenced
 * FrameDispatcher. start configures the codec and launches a worker thread. encode and
 * encodeFromSurface then stamp each frame relative to the first one, submit it either through the
 * EGL renderer or by copying into a codec input image, and wake waiters on lock. The two drain
 * methods pull output buffers, normalize them as Annex B start-coded data or AV1 OBUs, and forward
 * each frame together with the stored codec configuration, sending nothing until that
 * configuration exists. stop ends the worker, and releaseEncoder frees the codec and renderer.
 */
package unnamed;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

// Hardware encoding with MediaCodec; the input is a Surface, or I420 data written through the Image interface
public final class StreamEncoder {
    /**
     * "video/avc" selects the higher default bitrate in start, and "video/av01" selects av1Worker.
     */
    public final String mimeType;
    /**
     * Monitor notified by notifyWorker and stop; notifyWorker reads running while holding it.
     */
    public final Object lock = new Object();
    /**
     * Set true only after start finishes configuring, and cleared by stop, releaseEncoder and the
     * start of every start call.
     */
    public boolean running = false;
    public MediaCodec.BufferInfo bufferInfo;
    public MediaCodec codec;
    public Thread encodeThread;
    public int width = 0;
    public int height = 0;
    public int bitrate = 0;
    /**
     * While positive, getPresentationTimeUs requests a sync frame at most once per second and
     * decrements this count on each request.
     */
    public int pendingSyncRequests = 0;
    /**
     * Microseconds between periodic sync requests. start sets it from the key-frame interval, e.g.
     * 2 gives 2,000,000.
     */
    public long syncIntervalUs = 2000000L;
    public long lastSyncTimeUs = 0L;
    /**
     * Direct scratch buffer reused by drainAnnexB to prepend config bytes or start codes.
     */
    public ByteBuffer convertBuffer;
    /**
     * Codec configuration, start-coded for Annex B or the sequence-header OBU for AV1. It is null
     * until the codec produces it, and no frame is forwarded while it is null.
     */
    public ByteBuffer codecConfig;
    /**
     * nativeMicroTime of the first stamped frame, with 0 meaning not yet set. It is subtracted
     * when stamping input and added back to output timestamps.
     */
    public long ptsOffsetUs;
    /**
     * Weak, so the encoder does not keep the dispatcher alive. Once it is cleared, output is still
     * drained and released but not sent.
     */
    public WeakReference callbackRef;
    /**
     * Non-null only on the surface-input path, and it decides how encode submits frames.
     */
    public EglRenderer renderer;
    /**
     * Built with modes 0 and 1; start runs av1Worker for "video/av01" and avcWorker otherwise.
     */
    public final WorkerRunnable avcWorker;
    public final WorkerRunnable av1Worker;

    public StreamEncoder(String mime) {
        mimeType = mime;
        avcWorker = new WorkerRunnable(this, 0);
        av1Worker = new WorkerRunnable(this, 1);
    }

    // 输出 AnnexB 数据：补齐 4 字节起始码，关键帧前拼接编码配置
    public static void drainAnnexB(StreamEncoder encoder) {
        MediaCodec.BufferInfo info = encoder.bufferInfo;

        // Drains every ready output buffer, waiting at most 50 µs for each. A negative index,
        // meaning none is ready or a status code was returned, ends the loop.
        for (int index = encoder.codec.dequeueOutputBuffer(info, 50L); index >= 0; index = encoder.codec.dequeueOutputBuffer(info, 50L)) {
            ByteBuffer buffer = encoder.codec.getOutputBuffers()[index];
            ((Buffer) buffer).position(info.offset);
            // The first four bytes are peeked to classify the start code, then the position is
            // restored so the frame is copied whole.
            byte[] startCode = new byte[4];
            buffer.get(startCode, 0, 4);
            ((Buffer) buffer).position(info.offset);
            ((Buffer) buffer).limit(info.size);
            int size = info.size;
            ByteBuffer convert = encoder.convertBuffer;
            // Reallocated at three times the needed size (frame, config and start code) when too
            // small; it never shrinks.
            int needed = size + 4 + (encoder.codecConfig == null ? 0 : encoder.codecConfig.capacity());
            // E.g. a 1000-byte frame with a 30-byte config needs 1034 bytes, so 3102 are
            // allocated.
            if (convert == null || convert.capacity() < needed) {
                encoder.convertBuffer = ByteBuffer.allocateDirect(needed * 3);
            }

            ((Buffer) encoder.convertBuffer).position(0);
            long pts = info.presentationTimeUs + encoder.ptsOffsetUs;
            ByteBuffer config = encoder.codecConfig;
            // Without a stored config, only buffers carrying flag bit 2 are handled, and they
            // become the config; any other output is released unsent.
            if (config != null) {
                ((Buffer) config).position(0);
                // With flag bit 1 clear, the frame is sent as a non-key frame (false), with the
                // config passed alongside rather than prepended.
                if ((info.flags & 1) == 0) {
                    // A 4-byte start code is sent straight from the codec buffer. A 3-byte one
                    // gets a single leading zero, so 100 bytes become 101. Anything else gets a
                    // full 00 00 00 01 prepended.
                    if (startCode[0] == 0 && startCode[1] == 0 && startCode[2] == 0 && startCode[3] == 1) {
                        Reference ref = encoder.callbackRef;
                        if (ref != null && ref.get() != null && size > 0) {
                            FrameDispatcher dispatcher = (FrameDispatcher) encoder.callbackRef.get();
                            ByteBuffer configBuffer = encoder.codecConfig;
                            dispatcher.sendFrame(buffer, size, configBuffer, configBuffer.remaining(), false, encoder.width, encoder.height, pts);
                        }
                    } else if (startCode[0] == 0 && startCode[1] == 0 && startCode[2] == 1) {
                        encoder.convertBuffer.put((byte) 0);
                        encoder.convertBuffer.put(buffer);
                        int length = size + 1;
                        Reference ref = encoder.callbackRef;
                        if (ref != null && ref.get() != null && length > 0) {
                            ((Buffer) encoder.convertBuffer).position(0);
                            FrameDispatcher dispatcher = (FrameDispatcher) encoder.callbackRef.get();
                            ByteBuffer convertData = encoder.convertBuffer;
                            ByteBuffer configBuffer = encoder.codecConfig;
                            dispatcher.sendFrame(convertData, length, configBuffer, configBuffer.remaining(), false, encoder.width, encoder.height, pts);
                        }
                    } else {
                        encoder.convertBuffer.put((byte) 0);
                        encoder.convertBuffer.put((byte) 0);
                        encoder.convertBuffer.put((byte) 0);
                        encoder.convertBuffer.put((byte) 1);
                        encoder.convertBuffer.put(buffer);
                        int length = size + 4;
                        Reference ref = encoder.callbackRef;
                        if (ref != null && ref.get() != null && length > 0) {
                            ((Buffer) encoder.convertBuffer).position(0);
                            FrameDispatcher dispatcher = (FrameDispatcher) encoder.callbackRef.get();
                            ByteBuffer convertData = encoder.convertBuffer;
                            ByteBuffer configBuffer = encoder.codecConfig;
                            dispatcher.sendFrame(convertData, length, configBuffer, configBuffer.remaining(), false, encoder.width, encoder.height, pts);
                        }
                    }
                } else {
                    // Key frames are sent with the config first, so length starts at config size
                    // plus frame size and grows by however many start-code bytes are added.
                    int length = encoder.codecConfig.remaining() + size;
                    encoder.convertBuffer.put(encoder.codecConfig);
                    if (startCode[0] == 0 && startCode[1] == 0 && startCode[2] == 0 && startCode[3] == 1) {
                        encoder.convertBuffer.put(buffer);
                    } else if (startCode[0] == 0 && startCode[1] == 0 && startCode[2] == 1) {
                        encoder.convertBuffer.put((byte) 0);
                        encoder.convertBuffer.put(buffer);
                        ++length;
                    } else {
                        encoder.convertBuffer.put((byte) 0);
                        encoder.convertBuffer.put((byte) 0);
                        encoder.convertBuffer.put((byte) 0);
                        encoder.convertBuffer.put((byte) 1);
                        encoder.convertBuffer.put(buffer);
                        length += 4;
                    }

                    Reference ref = encoder.callbackRef;
                    // Both positions are rewound after the puts consumed them, so the dispatcher
                    // reads from the start and remaining() reports the full config.
                    if (ref != null && ref.get() != null && length > 0) {
                        ((Buffer) encoder.codecConfig).position(0);
                        ((Buffer) encoder.convertBuffer).position(0);
                        FrameDispatcher dispatcher = (FrameDispatcher) encoder.callbackRef.get();
                        ByteBuffer convertData = encoder.convertBuffer;
                        ByteBuffer configBuffer = encoder.codecConfig;
                        dispatcher.sendFrame(convertData, length, configBuffer, configBuffer.remaining(), true, encoder.width, encoder.height, pts);
                    }
                }
            } else if ((info.flags & 2) != 0) {
                // Whichever branch runs, the stored config ends with a 4-byte start code, sized to
                // the buffer plus any bytes added.
                if (startCode[0] == 0 && startCode[1] == 0 && startCode[2] == 0 && startCode[3] == 1) {
                    encoder.codecConfig = ByteBuffer.allocateDirect(info.size);
                    encoder.codecConfig.put(buffer);
                } else if (startCode[0] == 0 && startCode[1] == 0 && startCode[2] == 1) {
                    encoder.codecConfig = ByteBuffer.allocateDirect(info.size + 1);
                    encoder.codecConfig.put((byte) 0);
                    encoder.codecConfig.put(buffer);
                } else {
                    encoder.codecConfig = ByteBuffer.allocateDirect(info.size + 4);
                    encoder.codecConfig.put((byte) 0);
                    encoder.codecConfig.put((byte) 0);
                    encoder.codecConfig.put((byte) 0);
                    encoder.codecConfig.put((byte) 1);
                    encoder.codecConfig.put(buffer);
                }
            }

            // Every dequeued buffer is released back to the codec, whether or not it was sent.
            encoder.codec.releaseOutputBuffer(index, false);
        }

    }

    /**
     * Tears down the codec and renderer and clears codecConfig, so a later session waits for fresh
     * configuration. A failing stop is printed and release is still attempted, and codec is nulled
     * even if release throws.
     */
    public static void releaseEncoder(StreamEncoder encoder) {
        MediaCodec codec = encoder.codec;
        if (codec != null) {
            try {
                try {
                    codec.stop();
                } catch (Exception stopError) {
                    stopError.printStackTrace();
                }
                encoder.codec.release();
                StringBuilder message = new StringBuilder();
                message.append("releaseEncoder: ");
                message.append(encoder.mimeType);
                Log.d("HwVideoEncoder", message.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            encoder.codec = null;
        }

        EglRenderer renderer = encoder.renderer;
        if (renderer != null) {
            renderer.release();
            encoder.renderer = null;
        }

        encoder.codecConfig = null;
        encoder.running = false;
    }

    // 输出 OBU 数据：从第一个关键帧中提取序列头作为编码配置
    public static void drainOutput(StreamEncoder encoder) {
        MediaCodec.BufferInfo info = encoder.bufferInfo;

        for (int index = encoder.codec.dequeueOutputBuffer(info, 50L); index >= 0; index = encoder.codec.dequeueOutputBuffer(info, 50L)) {
            ByteBuffer buffer = encoder.codec.getOutputBuffers()[index];
            ((Buffer) buffer).position(info.offset);
            ((Buffer) buffer).limit(info.size);
            long pts = info.presentationTimeUs + encoder.ptsOffsetUs;
            int flags = info.flags;
            // Flag bit 1 marks a key frame. On the first one with no config yet, the frame's OBUs
            // are scanned and one is copied, header and size bytes included.
            if ((flags & 1) != 0) {
                if (encoder.codecConfig == null) {
                    int size = info.size;
                    byte[] data = new byte[size];
                    buffer.get(data);
                    ((Buffer) buffer).position(info.offset);
                    int pos = 0;
                    // Scanning stops once fewer than 10 bytes remain, so an OBU starting that
                    // close to the end is never examined.
                    while (size - pos >= 10) {
                        byte obuHeader = data[pos];
                        // A byte with the high bit set is skipped one byte at a time. Bit 0x04
                        // adds an extension byte to the header.
                        if ((obuHeader & 0x80) == 0) {
                            int headerSize;
                            if ((obuHeader & 4) != 0) {
                                headerSize = 2;
                            } else {
                                headerSize = 1;
                            }
                            int payloadStart = pos + headerSize;
                            int sizeFieldLength;
                            long payloadSize;
                            if ((obuHeader & 2) != 0) {
                                // LEB128 编码的长度字段
                                payloadSize = 0L;
                                // At most 8 bytes are read, 7 bits each, low group first. E.g.
                                // 0x85 0x01 gives 5 + 1*128 = 133; the break at the second byte
                                // plus the increment below makes sizeFieldLength 2.
                                for (sizeFieldLength = 0; sizeFieldLength < 8; sizeFieldLength++) {
                                    byte value = data[payloadStart + sizeFieldLength];
                                    payloadSize |= (long) (value & 0x7f) << sizeFieldLength * 7;
                                    if ((value & 0x80) == 0) {
                                        break;
                                    }
                                }
                                sizeFieldLength++;
                            } else {
                                // Without a size field, the OBU runs to the end of the frame.
                                payloadSize = size - payloadStart;
                                sizeFieldLength = 0;
                            }
                            // Type bits 0x78 equal to 8 pick the OBU kept as config. The copy
                            // starts at its header, so a 1-byte header, 1 size byte and a 10-byte
                            // payload give 12 bytes.
                            if ((obuHeader & 0x78) == 8) {
                                int length = sizeFieldLength + headerSize + (int) payloadSize;
                                encoder.codecConfig = ByteBuffer.allocateDirect(length);
                                encoder.codecConfig.put(data, payloadStart - headerSize, length);
                                ((Buffer) encoder.codecConfig).position(0);
                                break;
                            }
                            // Otherwise skip past this OBU's header, size field and payload.
                            pos = payloadStart + sizeFieldLength + (int) payloadSize;
                        } else {
                            pos++;
                        }
                    }
                }

                Reference ref = encoder.callbackRef;
                if (ref != null && ref.get() != null && info.size > 0 && encoder.codecConfig != null) {
                    FrameDispatcher dispatcher = (FrameDispatcher) encoder.callbackRef.get();
                    int size = info.size;
                    ByteBuffer configBuffer = encoder.codecConfig;
                    dispatcher.sendFrame(buffer, size, configBuffer, configBuffer.remaining(), true, encoder.width, encoder.height, pts);
                }
            } else if ((flags & 2) != 0) {
                // Config-flagged output clears the stored config, so non-key frames are dropped
                // until the next key frame rebuilds it.
                encoder.codecConfig = null;
            } else {
                // Non-key frames are forwarded straight from the codec buffer, and only once a
                // config exists.
                Reference ref = encoder.callbackRef;
                if (ref != null && ref.get() != null && info.size > 0 && encoder.codecConfig != null) {
                    FrameDispatcher dispatcher = (FrameDispatcher) encoder.callbackRef.get();
                    int size = info.size;
                    ByteBuffer configBuffer = encoder.codecConfig;
                    dispatcher.sendFrame(buffer, size, configBuffer, configBuffer.remaining(), false, encoder.width, encoder.height, pts);
                }
            }

            encoder.codec.releaseOutputBuffer(index, false);
        }

    }

    public static void applyCapabilities(MediaFormat format, MediaCodecInfo.CodecCapabilities capabilities, int profileMode) {
        MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
        if (encoderCapabilities != null) {
            int index = 0;

            int[] modes;
            // Bitrate modes 2 then 1 are tried in that order and the first supported one is set.
            // If neither is supported, no mode is set.
            for (modes = new int[]{2, 1}; index < 2; ++index) {
                int mode = modes[index];
                if (encoderCapabilities.isBitrateModeSupported(mode)) {
                    format.setInteger("bitrate-mode", mode);
                    Log.d("HwVideoEncoder", String.format("Use bitrate mode %d", Integer.valueOf(mode)));
                    break;
                }
            }
        }

        // profileMode 0 or 1 leaves profile and level unset. 3 selects profile 8, and any other
        // value selects profile 2.
        if (profileMode != 0 && profileMode != 1) {
            int profile;
            if (profileMode == 3) {
                profile = 8;
            } else {
                profile = 2;
            }

            int level = -1;
            MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
            for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
                // Keeps the highest level advertised for that profile, e.g. entries at 256 and 512
                // give 512. If there are none, both keys stay unset.
                if (profileLevel.profile == profile && level < profileLevel.level) {
                    level = profileLevel.level;
                }
            }

            if (level != -1) {
                Log.d("HwVideoEncoder", String.format("Use profile %d @ level %d", Integer.valueOf(profile), Integer.valueOf(level)));
                format.setInteger("profile", profile);
                format.setInteger("level", level);
            }
        }

    }

    /**
     * Returns microseconds since the first stamped frame and also schedules sync frames. E.g. a
     * first call at 5,000,000 sets the offset and returns 0, and a call at 5,033,000 returns
     * 33,000, which the drains turn back into 5,033,000.
     */
    public final long getPresentationTimeUs() {
        long now = RTMPPublisher.nativeMicroTime();
        int pending = this.pendingSyncRequests;
        long lastSync = this.lastSyncTimeUs;
        if (pending > 0) {
            if (now - lastSync > 1000000L) {
                --this.pendingSyncRequests;
                this.lastSyncTimeUs = now;
                this.requestSyncFrame();
            }
        } else if (now - lastSync > this.syncIntervalUs) {
            this.lastSyncTimeUs = now;
            this.requestSyncFrame();
        }

        long offset = this.ptsOffsetUs;
        if (offset == 0L) {
            this.ptsOffsetUs = now;
            return 0L;
        } else {
            return now - offset;
        }
    }

    /**
     * Resets per-session state, picks a bitrate, then configures the codec. The surface-input path
     * is tried unless bufferInput is set, with the Image path as fallback. After any failure codec
     * is null, running stays false and no worker is started.
     */
    public final void start(EGLContext context, int width, int height, boolean bufferInput, int bitrate, int iFrameInterval, int profileMode, FrameDispatcher dispatcher) {
        this.running = false;
        this.callbackRef = new WeakReference(dispatcher);
        this.ptsOffsetUs = 0L;
        this.bufferInfo = new MediaCodec.BufferInfo();
        String mime = this.mimeType;
        if (bitrate > 0) {
            this.bitrate = bitrate;
        } else if ("video/avc".equals(mime)) {
            // E.g. 1280x720 gives 3,686,400 for video/avc and 2,304,000 for other types.
            this.bitrate = width * height * 4;
        } else {
            this.bitrate = width * height * 5 / 2;
        }

        this.syncIntervalUs = iFrameInterval * 1000000L;
        this.lastSyncTimeUs = 0L;
        if (!bufferInput) {
            try {
                this.configureSurfaceEncoder(width, height, iFrameInterval, profileMode, context);
            } catch (Exception e) {
                // A partly created codec is released so the fallback below creates a fresh one.
                if (this.codec != null) {
                    this.codec.release();
                }
                this.codec = null;
            }
        }

        try {
            // Also reached after a failed surface setup, since that leaves codec null.
            if (this.codec == null) {
                this.configureEncoder(width, height, iFrameInterval, profileMode);
            }

            this.width = width;
            this.height = height;
            this.running = true;
            Thread thread = new Thread("video/av01".equals(mime) ? this.av1Worker : this.avcWorker);
            this.encodeThread = thread;
            thread.start();
        } catch (Exception e) {
            if (this.codec != null) {
                this.codec.release();
            }
            this.codec = null;
        }
    }

    @Override
    public final void finalize() {
        // Ends the worker thread when the encoder is collected.
        this.stop();
    }

    public final void createCodec(int width, int height) throws IOException {
        String mime = this.mimeType;
        // Prefers the encoder named by findEncoderName. An empty name, or a failure creating that
        // codec, falls back to the default encoder for the MIME type.
        String codecName = VideoEncoder.findEncoderName(width, height, mime);
        if (TextUtils.isEmpty(codecName)) {
            this.codec = MediaCodec.createEncoderByType(mime);
        } else {
            try {
                this.codec = MediaCodec.createByCodecName(codecName);
            } catch (Exception e) {
                this.codec = MediaCodec.createEncoderByType(mime);
            }

        }
    }

    /**
     * Clears running, wakes waiters on lock and joins the worker. An interrupt during join is
     * ignored and encodeThread is still cleared. Because it is synchronized on this, it cannot
     * interleave with encode.
     */
    public final synchronized void stop() {
        this.running = false;
        synchronized (this.lock) {
            this.lock.notifyAll();
        }

        Thread thread = this.encodeThread;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }

            this.encodeThread = null;
        }
    }

    public final void queueI420Frame(long pts, ByteBuffer frame, int width, int height) {
        MediaCodec codec = this.codec;
        if (codec != null) {
            try {
                // Waits at most 50 µs for an input buffer, and if none is free the frame is
                // dropped.
                int inputIndex = codec.dequeueInputBuffer(50L);
                if (inputIndex >= 0) {
                    Image image = this.codec.getInputImage(inputIndex);
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        int yRowStride = planes[0].getRowStride();
                        int uRowStride = planes[1].getRowStride();
                        int vRowStride = planes[2].getRowStride();
                        int uPixelStride = planes[1].getPixelStride();
                        int vPixelStride = planes[2].getPixelStride();
                        Rect cropRect = image.getCropRect();
                        // The native converter copies the frame into the image planes using each
                        // plane's row and pixel strides and the crop rectangle.
                        Decoder.nativeI420toImage(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), yRowStride, uRowStride, vRowStride, uPixelStride, vPixelStride, cropRect.top, cropRect.left, cropRect.width(), cropRect.height(), frame, width, height);
                    }

                    // The queued size is the I420 frame size, e.g. 1280x720 gives 1,382,400 bytes.
                    this.codec.queueInputBuffer(inputIndex, 0, width * height * 3 / 2, pts, 0);
                }
            } catch (Exception e) {
                // Codec errors are printed and the frame is dropped.
                e.printStackTrace();
            }
        }
    }

    public final void notifyWorker() {
        synchronized (this.lock) {
            // Notifies only while running, so after stop this method wakes nothing.
            if (this.running) {
                this.lock.notifyAll();
            }
        }
    }

    /**
     * Synchronized on this, like encode and stop.
     */
    public final synchronized boolean isRunning() {
        return this.running;
    }

    /**
     * Buffer-input setup: a fixed 30 fps and the bitrate chosen in start, then codec creation,
     * capability tuning, configure and start, in that order.
     */
    public final void configureEncoder(int width, int height, int iFrameInterval, int profileMode) throws IOException {
        String mime = this.mimeType;
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger("color-format", 2135033992);
        format.setInteger("bitrate", this.bitrate);
        format.setInteger("frame-rate", 30);
        format.setInteger("i-frame-interval", iFrameInterval);
        this.createCodec(width, height);
        applyCapabilities(format, this.codec.getCodecInfo().getCapabilitiesForType(mime), profileMode);
        this.codec.configure(format, null, null, 1);
        this.codec.start();
    }

    public final void configureSurfaceEncoder(int width, int height, int iFrameInterval, int profileMode, EGLContext context) throws IOException {
        String mime = this.mimeType;
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger("color-format", 2130708361);
        format.setInteger("bitrate", this.bitrate);
        format.setInteger("frame-rate", 30);
        format.setInteger("i-frame-interval", iFrameInterval);
        this.createCodec(width, height);
        // Only vendor codecs are used for surface input; others are released and the IOException
        // makes start fall back.
        if (!VideoEncoder.isVendorCodec(this.codec.getName())) {
            this.codec.release();
            this.codec = null;
            throw new IOException();
        } else {
            applyCapabilities(format, this.codec.getCodecInfo().getCapabilitiesForType(mime), profileMode);
            this.codec.configure(format, null, null, 1);
            // The input surface is created after configure and before start, as MediaCodec
            // requires, and the renderer draws into it with the caller's EGL context.
            this.renderer = new EglRenderer(this.codec.createInputSurface(), context, 0, 0);
            this.codec.start();
        }
    }

    public final void encode(ByteBuffer frame, int width, int height) {
        synchronized (this) {
            if (this.running) {
                // Frames arriving while not running are ignored. The buffer is rewound so it is
                // read from the start, whichever submit path is used.
                long pts = this.getPresentationTimeUs();
                ((Buffer) frame).position(0);
                EglRenderer renderer = this.renderer;
                if (renderer != null) {
                    renderer.renderI420(pts, frame, width, height);
                } else {
                    this.queueI420Frame(pts, frame, width, height);
                }

                this.notifyWorker();
            }
        }
    }

    public final synchronized void encodeFromSurface(EGLSurface surface, int width, int height) {
        if (!this.running) {
            return;
        }

        long pts = this.getPresentationTimeUs();
        EglRenderer renderer = this.renderer;
        // Renders only with an ES3-context renderer and a non-null surface, but the worker is
        // woken either way.
        if (renderer != null && renderer.usesEs3Context && surface != null) {
            renderer.renderFromSurface(surface, width, height, pts);
        }

        this.notifyWorker();
    }

    public final void requestSyncFrame() {
        // Does nothing without a codec, and failures are printed rather than thrown.
        if (this.codec == null) {
            return;
        }

        try {
            Bundle params = new Bundle();
            params.putInt("request-sync", 0);
            this.codec.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
