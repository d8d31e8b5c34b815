/*
 * Records a USB camera service's video and audio into a document file through encoders that share
 * one EncoderHost. start opens the DocumentFile held in source and builds the host around its
 * descriptor. It then creates whichever encoders its size arguments allow, and prepares every
 * encoder before starting any. After that, writeVideoFrame or drawVideoFrame feed video and
 * writeAudio feeds audio; each does nothing when its encoder is null. stop clears recording, keeps
 * the given Runnable in state, and detaches both encoders from the host and the recorder.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Shared holder used in three roles, depending on the constructor: audio capability
 * tracking, a bound service client, and the recorder of a USB camera service.
 */
public final class CameraRecorder {
    public Object appContext;
    /**
     * Must hold the DocumentFile to record into before start is called; start casts it and opens
     * its Uri in "rw" mode.
     */
    public Object source;
    /**
     * Set by the constructor to an EncoderSession bound to this recorder, and handed to every
     * encoder that start creates.
     */
    public Object options;
    /**
     * Optional Location; when it is null, start writes no location into the muxer.
     */
    public Object location;
    public Object fileDescriptor;
    /**
     * A weak reference, so the recorder does not keep the service alive; once the service is
     * cleared, start returns false.
     */
    public final WeakReference<USBCameraService> contextRef;
    /**
     * The EncoderHost from the last start, which stop reads to stop and detach its encoders.
     */
    public Object host;
    public VideoEncoder videoEncoder;
    public AudioEncoder audioEncoder;
    public Object state;
    /**
     * Becomes true only when start finishes without an exception; both isAudioRecording and
     * isVideoRecording also require it.
     */
    public boolean recording;
    /**
     * The output's path as the user sees it (a file path, or the MediaStore folder plus the file
     * name); the service sets it around start and names the file by it when recording stops.
     */
    public String outputPath;

    /**
     * Reads "mp4_format": "1" tries HEVC and "2" tries AV1, each at the given size. If that codec
     * cannot handle the size, or the value is anything else, the result is whether AVC can. For
     * example, with "2" and no AV1 support, the AVC check decides.
     */
    public static boolean isEncoderSupported(final USBCameraService usbCameraService, final int n, final int n2) {
        final String string = PreferenceManager.getDefaultSharedPreferences(usbCameraService).getString("mp4_format", "0");
        if ("1".equals(string) && VideoEncoder.supportsResolution(n, n2, "video/hevc")) {
            return true;
        }
        if ("2".equals(string) && VideoEncoder.supportsResolution(n, n2, "video/av01")) {
            return true;
        }
        return VideoEncoder.supportsResolution(n, n2, "video/avc");
    }

    public boolean start(final int n, final int n2, final int n3, final int n4, final EGLContext eglContext) {
        final EncoderSession encoderSession = (EncoderSession)this.options;
        // Cleared first, so a start that fails at any step leaves recording false.
        this.recording = false;
        final Context context = this.contextRef.get();
        if (context == null) {
            return false;
        }
        try {
            final ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(((DocumentFile)this.source).getUri(), "rw");
            this.fileDescriptor = descriptor;
            final EncoderHost host = new EncoderHost(context, descriptor);
            this.host = host;
            final Location location = (Location)this.location;
            if (location != null) {
                final float n5 = (float)location.getLatitude();
                final float n6 = (float)location.getLongitude();
                host.muxer.setLocation(n5, n6);
            }
            // A product of zero skips video; for example, 0 × 1080 gives 0. The audio check below
            // works the same way.
            if (n * n2 > 0) {
                this.videoEncoder = new VideoEncoder(host, encoderSession, n, n2, eglContext);
            }
            if (n3 * n4 > 0) {
                this.audioEncoder = new AudioEncoder(host, encoderSession, n3, n4);
            }
            // Every encoder is prepared before any is started, so a failing prepare throws before
            // anything records. The host's encoder fields are checked, not this recorder's.
            if (host.videoEncoder != null) {
                host.videoEncoder.prepareEncoder();
            }
            if (host.audioEncoder != null) {
                host.audioEncoder.prepareEncoder();
            }
            if (host.videoEncoder != null) {
                host.videoEncoder.startRecording();
            }
            if (host.audioEncoder != null) {
                host.audioEncoder.startRecording();
            }
            // The assignment yields true, so success both sets the flag and returns it.
            return this.recording = true;
        }
        catch (final Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Clearing recording first makes both recording queries report false at once; the Runnable is
     * only stored here.
     */
    public void stop(final Runnable state) {
        this.recording = false;
        this.state = state;
        final EncoderHost host = (EncoderHost)this.host;
        if (host != null) {
            if (host.videoEncoder != null) {
                host.videoEncoder.stopRecording();
            }
            host.videoEncoder = null;
            if (host.audioEncoder != null) {
                host.audioEncoder.stopRecording();
            }
            host.audioEncoder = null;
        }
        this.audioEncoder = null;
        this.videoEncoder = null;
    }

    public boolean isAudioRecording() {
        return this.audioEncoder != null && this.recording;
    }

    public boolean isVideoRecording() {
        return this.videoEncoder != null && this.recording;
    }

    /**
     * Picks one of three paths by size. Up to 65536 bytes with nothing pending and at least 2048
     * bytes, the buffer is fed directly. Smaller writes, or any write while bytes are pending, are
     * collected and flushed at 2048 bytes. Anything larger is split into 65536-byte chunks. Each
     * path advances presentationTimeUs by the duration of the bytes it handles.
     */
    public void writeAudio(final ByteBuffer buffer, final int size) {
        final AudioEncoder encoder = this.audioEncoder;
        if (encoder != null) {
            ((Buffer)buffer).position(0);
            // Paused audio is dropped with its time, as the video's clock stops while paused.
            if (encoder.paused) {
                return;
            }
            if (!encoder.stopRequested) {
                if (size <= 65536) {
                    // Needing nothing pending keeps a direct feed from jumping ahead of bytes that
                    // are still collected.
                    if (size >= 2048 && encoder.pendingSize == 0) {
                        encoder.feedInputBuffer(encoder.presentationTimeUs, buffer, 0, size);
                        encoder.requestFrame();
                        final long pts = encoder.presentationTimeUs;
                        encoder.presentationTimeUs = encoder.durationUs(size) + pts;
                        return;
                    }
                    // Small chunks are collected until at least 2048 bytes are pending
                    final int pendingSize = encoder.pendingSize;
                    // A write that would push the store past 65536 bytes is not copied at all. The
                    // check against 2048 below still runs on what was already pending.
                    if (pendingSize + size <= 65536) {
                        buffer.get(encoder.pending, pendingSize, size);
                        encoder.pendingSize += size;
                    }
                    final int filled = encoder.pendingSize;
                    // For example, 1000 bytes pending plus 1500 new gives 2500, which is flushed
                    // as one input stamped with the time from before both writes.
                    if (filled >= 2048) {
                        final byte[] pending = encoder.pending;
                        final long pts = encoder.presentationTimeUs;
                        // While stopped or without a free input buffer, the pending bytes are not
                        // queued. They are still cleared and their time is still added.
                        if (encoder.running && !encoder.paused) {
                            final ByteBuffer[] inputBuffers = encoder.codec.getInputBuffers();
                            // Waits up to 1001 microseconds for a free input buffer; a negative
                            // index leaves the bytes unqueued.
                            final int index = encoder.codec.dequeueInputBuffer(1001L);
                            if (index >= 0) {
                                final ByteBuffer input = inputBuffers[index];
                                ((Buffer)input).clear();
                                // The codec's input buffer takes what fits of the pending bytes.
                                final int queued = Math.min(filled, input.remaining());
                                if (pending != null) {
                                    input.put(pending, 0, queued);
                                }
                                encoder.codec.queueInputBuffer(index, 0, queued, pts, 0);
                            }
                        }
                        encoder.requestFrame();
                        final long current = encoder.presentationTimeUs;
                        encoder.presentationTimeUs = encoder.durationUs(encoder.pendingSize) + current;
                        encoder.pendingSize = 0;
                        return;
                    }
                }
                else {
                    // For example, 70000 bytes go out as 65536 and then 4464, and each chunk
                    // advances the timestamp by its own duration.
                    int offset = 0;
                    do {
                        final int chunk = Math.min(65536, size - offset);
                        ((Buffer)buffer).position(0);
                        encoder.feedInputBuffer(encoder.presentationTimeUs, buffer, offset, chunk);
                        encoder.requestFrame();
                        final long pts = encoder.presentationTimeUs;
                        encoder.presentationTimeUs = encoder.durationUs(chunk) + pts;
                        offset += chunk;
                    } while (offset < size);
                }
            }
        }
    }

    public void writeVideoFrame(final ByteBuffer buffer, final int width, final int height) {
        final VideoEncoder encoder = this.videoEncoder;
        if (encoder == null) {
            return;
        }
        // writeVideoFrame and drawVideoFrame lock the same encoder, so their frames are handled
        // one at a time.
        synchronized (encoder) {
            ((Buffer)buffer).position(0);
            if (!encoder.stopRequested) {
                if (encoder.running && !encoder.paused) {
                    // The timestamp comes from the current clock, made relative by the encoder,
                    // not from the frame.
                    final long pts = encoder.relativeTimestamp(BaseEncoder.currentTimeMicros());
                    final EglRenderer renderer = encoder.eglWindow;
                    // With an EGL window the I420 data is rendered through it; without one, the
                    // YUV bytes go to the encoder directly.
                    if (renderer != null) {
                        renderer.renderI420(pts, buffer, width, height);
                    }
                    else {
                        buffer.remaining();
                        encoder.feedYuvFrame(pts, buffer, width, height);
                    }
                }
                // Called even when the encoder is not running or is paused, so that frame is
                // dropped but the encoder is still signalled.
                encoder.requestFrame();
                return;
            }
        }
    }

    public void drawVideoFrame(final EGLSurface surface, final int width, final int height) {
        final VideoEncoder encoder = this.videoEncoder;
        if (encoder == null) {
            return;
        }
        synchronized (encoder) {
            if (!encoder.stopRequested) {
                if (encoder.running && !encoder.paused) {
                    final long pts = encoder.relativeTimestamp(BaseEncoder.currentTimeMicros());
                    final EglRenderer renderer = encoder.eglWindow;
                    // Renders only when the renderer uses an ES3 context and a surface is given;
                    // otherwise the frame is skipped, but requestFrame still runs.
                    if (renderer != null && renderer.usesEs3Context && surface != null) {
                        renderer.renderFromSurface(surface, width, height, pts);
                    }
                }
                encoder.requestFrame();
                return;
            }
        }
    }

    /**
     * Starts idle, with a fresh EncoderSession and only a weak link to the service; source must be
     * set before start.
     */
    public CameraRecorder(USBCameraService service) {
        this.recording = false;
        this.options = new EncoderSession(this);
        this.contextRef = new WeakReference<>(service);
    }
}
