/*
 * Sets up and runs an Android MediaCodec video encoder on top of BaseEncoder. The constructor
 * reads default shared preferences to choose the codec type, the bitrate mode and whether surface
 * input is attempted. prepareEncoder tries surface input, where frames reach the codec through an
 * EglRenderer on its input surface, and on failure falls back to YUV byte-buffer input fed by
 * feedYuvFrame. Encoder lookups scan one static codec list, preferring hardware or vendor encoders
 * that fit the frame size, and finishEncoding ends the stream in the way that matches the input
 * mode.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Range;
import android.view.Surface;

import com.gallalio.android.USBVideo.UVCCamera;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class VideoEncoder extends BaseEncoder {
    /**
     * Read once at class load and shared by all lookups; the list is not refreshed afterwards.
     */
    public static final MediaCodecInfo[] codecInfos = new MediaCodecList(
            MediaCodecList.ALL_CODECS).getCodecInfos();

    public final int width, height;
    public final EGLContext eglContext;
    /**
     * Set only by configureSurface; a non-null value here or in eglWindow marks surface-input mode
     * for finishEncoding.
     */
    public Surface inputSurface;
    public EglRenderer eglWindow;
    public final String mimeType;
    public final boolean useHardwareApi;
    /**
     * Value from the bitrate preference in units of 1024 × 1024 bits per second; -1 when custom
     * bitrate is off and 0 when unparsable or no context, both meaning the size-based formula.
     */
    public final float customBitrate;

    public static Boolean hwEncoderCached;
    public static Boolean swEncoderCached;

    public VideoEncoder(EncoderHost host, EncoderSession callback,
            int width, int height, EGLContext eglContext) {
        super(host, callback);
        this.width = width;
        this.height = height;
        this.eglContext = eglContext;

        boolean useHardwareApi = true;
        float customBitrate = 0f;
        String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;

        // When contextRef yields null the defaults stand: AVC, surface input attempted and the
        // automatic bitrate.
        Context context = (Context) host.contextRef.get();
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            useHardwareApi = !pref.getBoolean("hw_use_legacy_api", false);

            String codecSetting = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("mp4_format", "0");
            // mp4_format "1" asks for HEVC and "2" for AV1; either stays on AVC when no encoder
            // supports width by height, and any other value keeps AVC.
            if ("1".equals(codecSetting)) {
                if (supportsResolution(width, height, MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
                }
            } else if ("2".equals(codecSetting)) {
                if (supportsResolution(width, height, MediaFormat.MIMETYPE_VIDEO_AV1)) {
                    mimeType = MediaFormat.MIMETYPE_VIDEO_AV1;
                }
            }
            try {
                customBitrate = Float.parseFloat(pref.getString("bitrate", "10"));
            } catch (NumberFormatException e) {
                customBitrate = 0f;
            }
            // Turning custom_bitrate off overrides any parsed value with -1, e.g. bitrate "12"
            // with the switch off still uses the formula.
            if (!pref.getBoolean("custom_bitrate", false)) {
                customBitrate = -1.0f;
            }
        }
        this.useHardwareApi = useHardwareApi;
        this.customBitrate = customBitrate;
        this.mimeType = mimeType;
    }

    /**
     * Runs two passes over codecInfos: first, on Android Q and above, only hardware-accelerated
     * encoders, and below Q only names passing isVendorCodec; then any encoder. Each candidate
     * must list the mime type and have video capabilities whose width and height ranges contain
     * the size; returns null if none does.
     */
    public static String findEncoderName(int width, int height, String mime) {
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!codecInfo.isEncoder()) {
                continue;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (codecInfo.isHardwareAccelerated()) {
                    for (String type : codecInfo.getSupportedTypes()) {
                        if (type.equalsIgnoreCase(mime)) {
                            MediaCodecInfo.VideoCapabilities videoCaps = codecInfo.getCapabilitiesForType(mime)
                                    .getVideoCapabilities();
                            // A type without video capabilities cannot match, so the search moves
                            // on to the next supported type.
                            if ((videoCaps == null)) {
                                continue;
                            }
                            Range<Integer> widths = videoCaps.getSupportedWidths();
                            Range<Integer> heights = videoCaps.getSupportedHeights();
                            // Width and height are tested against separate ranges, both bounds
                            // inclusive.
                            if (widths.contains(width) && heights.contains(height)) {
                                return codecInfo.getName();
                            }
                        }
                    }
                }
            } else {
                String name = codecInfo.getName();
                if (!isVendorCodec(name)) {
                    continue;
                }
                for (String type : codecInfo.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mime)) {
                        MediaCodecInfo.VideoCapabilities videoCaps = codecInfo.getCapabilitiesForType(mime)
                                .getVideoCapabilities();
                        if ((videoCaps == null)) {
                            continue;
                        }
                        Range<Integer> widths = videoCaps.getSupportedWidths();
                        Range<Integer> heights = videoCaps.getSupportedHeights();
                        if (widths.contains(width) && heights.contains(height)) {
                            return name;
                        }
                    }
                }
            }
        }
        // No hardware encoder matched: take any encoder that fits
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!codecInfo.isEncoder()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    MediaCodecInfo.VideoCapabilities videoCaps = codecInfo.getCapabilitiesForType(mime)
                            .getVideoCapabilities();
                    if ((videoCaps == null)) {
                        continue;
                    }
                    Range<Integer> widths = videoCaps.getSupportedWidths();
                    Range<Integer> heights = videoCaps.getSupportedHeights();
                    if (widths.contains(width) && heights.contains(height)) {
                        return codecInfo.getName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lowercases the name, then returns false for Android's built-in software prefixes omx.google.
     * and c2.android.; any other name is decided by the remaining prefix test.
     */
    public static boolean isVendorCodec(String name) {
        name = name.toLowerCase();
        return !((name.startsWith("omx.google."))
                || (name.startsWith("c2.android."))
                || (!name.startsWith("")
                        && !name.startsWith("")));
    }

    /**
     * Same scan as the last pass of findEncoderName, but only answers whether any encoder of this
     * type fits; the constructor uses it to vet HEVC and AV1.
     */
    public static boolean supportsResolution(int width, int height, String mime) {
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!codecInfo.isEncoder()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    MediaCodecInfo.VideoCapabilities videoCaps = codecInfo.getCapabilitiesForType(mime)
                            .getVideoCapabilities();
                    if ((videoCaps == null)) {
                        continue;
                    }
                    Range<Integer> widths = videoCaps.getSupportedWidths();
                    Range<Integer> heights = videoCaps.getSupportedHeights();
                    if (widths.contains(width) && heights.contains(height)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public final boolean isReady() {
        return true;
    }

    @Override
    public final void releaseCodec() {
        // After the base release, the input surface and its EGL renderer from configureSurface are
        // released and nulled, so repeating the call skips them.
        super.releaseCodec();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (eglWindow != null) {
            eglWindow.release();
            eglWindow = null;
        }
    }

    @Override
    public final void finishEncoding() {
        // In surface mode the codec is told directly that input has ended; in byte-buffer mode
        // signalEndOfStream gets the current time made relative by relativeTimestamp.
        if (eglWindow != null || inputSurface != null) {
            codec.signalEndOfInputStream();
            return;
        }

        signalEndOfStream(relativeTimestamp(currentTimeMicros()));
    }

    /**
     * A customBitrate of zero or less uses 7.5 × width × height, scaled by 0.6 for non-AVC types,
     * e.g. 1920x1080 gives 15,552,000 for AVC and 9,331,200 for HEVC; a custom 10 gives 10 ×
     * 1,048,576 = 10,485,760.
     */
    public final int computeBitrate() {
        int bitrate;
        if (customBitrate <= 0f) {
            bitrate = (int) (7.5f * width * height
                    * (mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC) ? 1 : 0.6));
        } else {
            bitrate = (int) (customBitrate * 1024 * 1024);
        }
        return bitrate;
    }

    public final void createCodec(int width, int height) throws IOException {
        // A null or empty name falls back to creating by type, as does a failure to create the
        // named codec; an exception from createEncoderByType propagates.
        String name = findEncoderName(width, height, mimeType);
        if (TextUtils.isEmpty(name)) {
            codec = MediaCodec.createEncoderByType(mimeType);
            return;
        }
        try {
            codec = MediaCodec.createByCodecName(name);
        } catch (Exception e) {
            codec = MediaCodec.createEncoderByType(mimeType);
        }
    }

    public final void feedYuvFrame(long time, ByteBuffer source, int width, int height) {
        // Waits up to 1001 microseconds for an input buffer; if none is free the frame is dropped
        // without error.
        int inBufId = codec.dequeueInputBuffer(1001L);
        if (inBufId >= 0) {
            Image image = codec.getInputImage(inBufId);
            if (image != null) {
                Image.Plane[] planes = image.getPlanes();
                // Row strides for the Y, U and V planes; pixel strides come only from the chroma
                // planes since the Y plane's pixel stride is always 1 for flexible YUV 420 images.
                int planeStriys[] = new int[] {
                        planes[0].getRowStride(),
                        planes[1].getRowStride(),
                        planes[2].getRowStride()
                };
                int planePixelStrides[] = new int[] {
                        planes[1].getPixelStride(),
                        planes[2].getPixelStride()
                };
                Rect crop = image.getCropRect();
                UVCCamera.nativeI420toImage(
                        planes[0].getBuffer(),
                        planes[1].getBuffer(),
                        planes[2].getBuffer(),
                        planeStriys[0],
                        planeStriys[1],
                        planeStriys[2],
                        planePixelStrides[0],
                        planePixelStrides[1],
                        crop.top, crop.left, crop.width(), crop.height(),
                        source, width, height);
            }
            // The buffer is queued even when no image was returned, sized as an I420 frame, e.g.
            // 1280x720 gives 1,382,400 bytes.
            codec.queueInputBuffer(
                    inBufId,
                    0, width * height * 3 / 2, time, 0);
        }
    }

    public final void prepareEncoder() throws IOException {
        EncoderSession callback = this.callback;
        // Resets the base-class timing and muxer fields so a re-prepared encoder starts from a
        // clean state.
        startTimeUs = 0;
        pauseStartUs = 0;
        trackIndex = -1;
        muxerStarted = false;
        try {
            if (useHardwareApi) {
                try {
                    configureSurface(width, height);
                } catch (Exception e) {
                    // Surface input failed: release its codec and fall back to buffer input
                    if (codec != null) {
                        codec.release();
                    }
                    configureByteBuffer(width, height);
                }
            } else {
                configureByteBuffer(width, height);
            }
        } finally {
            // onEncoderPrepared runs whether configuration succeeded or threw; its own exceptions
            // are printed and swallowed so they cannot replace a configuration error.
            if (callback != null) {
                try {
                    callback.onEncoderPrepared();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void configureByteBuffer(int width, int height) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // The flexible YUV 420 format lets feedYuvFrame fetch input buffers as Images through
        // getInputImage.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());
        // 30 fps nominal rate and a key frame every 10 seconds, since the interval key is in
        // seconds.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        createCodec(width, height);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    public final void configureSurface(int width, int height) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        createCodec(width, height);
        // Surface input is allowed only for names passing isVendorCodec; otherwise the IOException
        // sends prepareEncoder to byte-buffer input.
        if (!isVendorCodec(codec.getName())) {
            codec.release();
            codec = null;
            throw new IOException();
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface after configure and before start.
        inputSurface = codec.createInputSurface();
        eglWindow = new EglRenderer(inputSurface, eglContext, 0, 0);
        codec.start();
    }
}
