// Stand-in for the native library "USBVideo" behind UVCCamera: a UVC 1.5 camera offering MJPEG,
// YUY2 and H.264 at 640x480, 1280x720 and 1920x1080, with its controls kept in memory, whose
// preview is PatternCamera's moving test pattern, drawn into the preview display; and the
// library's static I420 helpers (JPEG encoding, copying into codec image planes, compositing,
// blending, SPS/PPS extraction) in Java.
package com.gallalio.android.USBVideo;

import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = UVCCamera.class, isInAndroidSdk = false)
public class ShadowUVCCamera {
    // libuvc's error codes
    static final int ERROR_INVALID_PARAM = -2, ERROR_NO_DEVICE = -4, ERROR_PIPE = -9,
            ERROR_INVALID_MODE = -51;

    private static final int[] FOURCCS = {UVCCamera.mjpegFourcc, UVCCamera.yuyvFourcc, UVCCamera.h264Fourcc};
    private static final int[][] SIZES = {{640, 480}, {1280, 720}, {1920, 1080}};
    /** Frame intervals in 100 ns units, by format and size; the first is the default. */
    private static final long[][][] INTERVALS = {
            {{333333, 400000, 500000, 666666, 1000000}, {333333, 400000, 500000, 666666, 1000000},
                    {333333, 400000, 500000, 666666, 1000000}},
            {{333333, 666666, 1000000}, {1000000, 2000000}, {2000000}},
            {{333333, 666666}, {333333, 666666}, {333333, 666666}}};
    /** Min, max and default of each control, in the order UVCCamera.loadParams reads them. */
    private static final int[] PARAMS = {
            -64, 64, 0,         // brightness
            0, 100, 50,         // contrast
            0, 7, 3,            // sharpness
            0, 100, 0,          // gain
            72, 500, 100,       // gamma
            2800, 6500, 4600,   // white balance temperature
            0, 0, 0,            // white balance component: not offered
            0, 2, 1,            // backlight compensation
            -180, 180, 0,       // hue
            0, 100, 64,         // saturation
            0, 10, 0,           // iris
            3, 2047, 156,       // exposure time, 100 us units
            100, 500, 100,      // zoom
            -36000, 36000, 0,   // pan, arc seconds
            -36000, 36000, 0,   // tilt
            -180, 180, 0,       // roll
            0, 1023, 68};       // focus
    // The controls are kept in Camera.values: the 17 ranged ones first (PARAMS order), then these.
    private static final int AUTO_WB = 17, AUTO_FOCUS = 18, AUTO_CONTRAST = 19, AUTO_HUE = 20,
            PRIVACY = 21, POWERLINE = 22, EXPOSURE_MODE = 23;
    /** Camera terminal: AE mode, exposure, focus, iris, zoom, pan/tilt, roll, auto focus, privacy. */
    private static final long CTRL_SUPPORTS = 1 << 1 | 1 << 3 | 1 << 5 | 1 << 7 | 1 << 9
            | 1 << 11 | 1 << 13 | 1 << 17 | 1 << 18;
    /** Processing unit: brightness to white balance, backlight, gain, power line, auto hue, auto WB, auto contrast. */
    private static final long PROC_SUPPORTS = 0x7f | 1 << 8 | 1 << 9 | 1 << 10 | 1 << 11 | 1 << 12
            | 1 << 18;

    static final class Camera extends PatternCamera {
        final int[] values = new int[24];
        volatile boolean connected;
        int busNum;
        IErrorCallback errorCallback;
        ByteBuffer decoded;

        Camera() {
            for (int i = 0; i < 17; i++)
                values[i] = PARAMS[3 * i + 2];
            values[AUTO_WB] = values[AUTO_FOCUS] = 1;
            values[POWERLINE] = 1;
            values[EXPOSURE_MODE] = 8;
        }
    }

    private static final Map<Long, Camera> cameras = new ConcurrentHashMap<>();
    private static final AtomicLong lastId = new AtomicLong();

    @RealObject
    private UVCCamera realCamera;

    @Implementation
    protected long nativeCreate() {
        final long id = lastId.incrementAndGet();
        cameras.put(id, new Camera());
        return id;
    }

    @Implementation
    protected void nativeDestroy(long id) {
        final Camera c = cameras.remove(id);
        if (c != null)
            c.stop();
    }

    @Implementation
    protected int nativeConnect(long id, int fd, int busNum, float packetSizePercent) {
        final Camera c = cameras.get(id);
        if (c == null)
            return ERROR_INVALID_PARAM;
        if (fd < 0)
            return ERROR_NO_DEVICE;
        c.busNum = busNum;
        c.connected = true;
        return 0;
    }

    @Implementation
    protected int nativeUpdateCameraParams(long id) {
        if (!cameras.containsKey(id))
            return ERROR_INVALID_PARAM;
        realCamera.loadParams(PARAMS.clone());
        return 0;
    }

    @Implementation
    protected static int nativeRelease(long id) {
        final Camera c = cameras.get(id);
        if (c != null) {
            c.stop();
            c.connected = false;
        }
        return 0;
    }

    @Implementation
    protected static int nativeSetErrorCallback(long id, IErrorCallback callback) {
        final Camera c = cameras.get(id);
        if (c == null)
            return ERROR_INVALID_PARAM;
        c.errorCallback = callback;
        return 0;
    }

    @Implementation
    protected static int nativeStartPreview(long id) {
        final Camera c = cameras.get(id);
        if (c == null || !c.connected) {
            if (c != null && c.errorCallback != null)
                c.errorCallback.onError(ERROR_NO_DEVICE, nativeStrError(ERROR_NO_DEVICE));
            return ERROR_NO_DEVICE;
        }
        c.start();
        return 0;
    }

    @Implementation
    protected static int nativeStopPreview(long id) {
        final Camera c = cameras.get(id);
        if (c != null)
            c.stop();
        return 0;
    }

    /** Takes the listed interval nearest to the asked one (0 asks for the default); a running preview restarts. */
    @Implementation
    protected static int nativeSetPreviewSize(long id, int width, int height, long interval, int fourcc) {
        final Camera c = cameras.get(id);
        if (c == null)
            return ERROR_INVALID_PARAM;
        for (int f = 0; f < FOURCCS.length; f++)
            for (int s = 0; s < SIZES.length; s++) {
                if (FOURCCS[f] != fourcc || SIZES[s][0] != width || SIZES[s][1] != height)
                    continue;
                long best = INTERVALS[f][s][0];
                for (long i : INTERVALS[f][s])
                    if (interval > 0 && Math.abs(i - interval) < Math.abs(best - interval))
                        best = i;
                final boolean running = c.isRunning();
                c.stop();
                c.width = width;
                c.height = height;
                c.fourcc = fourcc;
                c.interval = best;
                if (running)
                    c.start();
                return 0;
            }
        return ERROR_INVALID_MODE;
    }

    @Implementation
    protected static int nativeSetPreviewDisplay(long id, Surface surface) {
        final Camera c = cameras.get(id);
        if (c == null)
            return ERROR_INVALID_PARAM;
        c.preview = surface;
        return 0;
    }

    @Implementation
    protected static int nativeSetFrameCallback(long id, IFrameCallback callback) {
        final Camera c = cameras.get(id);
        if (c == null)
            return ERROR_INVALID_PARAM;
        c.frameCallback = callback;
        return 0;
    }

    @Implementation
    protected static int nativeSetRawCallback(long id, IRawCallback callback) {
        final Camera c = cameras.get(id);
        if (c == null)
            return ERROR_INVALID_PARAM;
        c.rawCallback = callback;
        return 0;
    }

    @Implementation
    protected static void nativeSetFrameOutputFlip(long id, boolean flipX, boolean flipY) {
        final Camera c = cameras.get(id);
        if (c != null) {
            c.flipX = flipX;
            c.flipY = flipY;
        }
    }

    @Implementation
    protected static void nativeSetOutputRotate(long id, int rotation) {
        final Camera c = cameras.get(id);
        if (c != null)
            c.rotate = rotation & 3;
    }

    /** The next H.264 frame is a key frame (IDR with SPS and PPS). */
    @Implementation
    protected static void nativeRequestFrame(long id) {
        final Camera c = cameras.get(id);
        if (c != null)
            c.keyFrameRequested = true;
    }

    /**
     * (y, u, v, yRowStride, uRowStride, vRowStride, yPixelStride, uPixelStride, vPixelStride,
     * left, top, width, height, timestamp) as the callers pass them: a decoded picture of the
     * camera's stream, made I420 and delivered as the camera's frame.
     */
    @Implementation
    protected static void nativeAddImageFrame(long id, ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRow, int uRow,
            int vRow, int yPixel, int uPixel, int vPixel, int left, int top, int width, int height, long timestamp) {
        final Camera c = cameras.get(id);
        if (c == null || width <= 0 || height <= 0)
            return;
        final int ySize = width * height, cSize = (width / 2) * (height / 2);
        if (c.decoded == null || c.decoded.capacity() < ySize + 2 * cSize)
            c.decoded = ByteBuffer.allocateDirect(ySize + 2 * cSize);
        fromPlane(y, yRow, yPixel, left, top, width, height, c.decoded, 0);
        fromPlane(u, uRow, uPixel, left / 2, top / 2, width / 2, height / 2, c.decoded, ySize);
        fromPlane(v, vRow, vPixel, left / 2, top / 2, width / 2, height / 2, c.decoded, ySize + cSize);
        c.deliver(c.decoded, width, height);
    }

    private static void fromPlane(ByteBuffer src, int row, int pixel, int x0, int y0, int w, int h, ByteBuffer dst, int off) {
        src = PatternCamera.whole(src);
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                dst.put(off + j * w + i, src.get((y0 + j) * row + (x0 + i) * pixel));
    }

    @Implementation
    protected static String nativeGetSupportedSize(long id) {
        try {
            final JSONArray formats = new JSONArray();
            for (int f = 0; f < FOURCCS.length; f++) {
                final JSONArray sizes = new JSONArray();
                for (int s = 0; s < SIZES.length; s++) {
                    final JSONArray intervals = new JSONArray();
                    for (long i : INTERVALS[f][s])
                        intervals.put(i);
                    sizes.put(new JSONObject().put("frameIndex", s + 1).put("width", SIZES[s][0])
                            .put("height", SIZES[s][1]).put("interval", INTERVALS[f][s][0])
                            .put("minInterval", INTERVALS[f][s][0]).put("intervals", intervals));
                }
                formats.put(new JSONObject().put("formatFourcc", FOURCCS[f]).put("interlaced", false)
                        .put("defaultFrameIndex", 1).put("bStillCaptureMethod", 0).put("sizes", sizes));
            }
            return new JSONObject().put("formats", formats).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static String nativeGetDescriptions(long id) {
        final Camera c = cameras.get(id);
        return "Stand-in UVC camera (test pattern), UVC 1.5, bus " + (c != null ? c.busNum : -1)
                + ", formats MJPEG, YUY2 and H.264 at 640x480, 1280x720, 1920x1080";
    }

    @Implementation
    protected static String nativeGetVersion(long id) {
        return "1.5";
    }

    @Implementation
    protected static String nativeGetCurrentTransferMethod(long id) {
        return "Isochronous";
    }

    @Implementation
    protected static long nativeGetCtrlSupports(long id) {
        return cameras.containsKey(id) ? CTRL_SUPPORTS : 0;
    }

    @Implementation
    protected static long nativeGetProcSupports(long id) {
        return cameras.containsKey(id) ? PROC_SUPPORTS : 0;
    }

    @Implementation
    public static String nativeStrError(int errno) {
        switch (errno) {
            case 0: return "Success";
            case -1: return "Input/output error";
            case ERROR_INVALID_PARAM: return "Invalid parameter";
            case -3: return "Access denied";
            case ERROR_NO_DEVICE: return "No such device";
            case -6: return "Resource busy";
            case -7: return "Operation timed out";
            case ERROR_PIPE: return "Pipe error";
            case -12: return "Operation not supported";
            case ERROR_INVALID_MODE: return "Mode not supported";
            default: return "Unknown error";
        }
    }

    /** Stores a control value; ranged controls are clamped to their min and max. */
    private static int set(long id, int control, int value) {
        final Camera c = cameras.get(id);
        if (c == null || !c.connected)
            return ERROR_NO_DEVICE;
        if (control < 17) {
            if (PARAMS[3 * control] == PARAMS[3 * control + 1])
                return ERROR_PIPE; // a control the camera does not have stalls the pipe
            value = Math.max(PARAMS[3 * control], Math.min(PARAMS[3 * control + 1], value));
        }
        c.values[control] = value;
        return 0;
    }

    private static int get(long id, int control) {
        final Camera c = cameras.get(id);
        return c != null && c.connected ? c.values[control] : ERROR_NO_DEVICE;
    }

    @Implementation protected static int nativeSetBrightness(long id, int v) { return set(id, 0, v); }
    @Implementation protected static int nativeGetBrightness(long id) { return get(id, 0); }
    @Implementation protected static int nativeSetContrast(long id, int v) { return set(id, 1, v); }
    @Implementation protected static int nativeGetContrast(long id) { return get(id, 1); }
    @Implementation protected static int nativeSetSharpness(long id, int v) { return set(id, 2, v); }
    @Implementation protected static int nativeGetSharpness(long id) { return get(id, 2); }
    @Implementation protected static int nativeSetGain(long id, int v) { return set(id, 3, v); }
    @Implementation protected static int nativeGetGain(long id) { return get(id, 3); }
    @Implementation protected static int nativeSetGamma(long id, int v) { return set(id, 4, v); }
    @Implementation protected static int nativeGetGamma(long id) { return get(id, 4); }
    @Implementation protected static int nativeSetWhiteBalance(long id, int v) { return set(id, 5, v); }
    @Implementation protected static int nativeGetWhiteBalance(long id) { return get(id, 5); }
    @Implementation protected static int nativeSetBacklightComp(long id, int v) { return set(id, 7, v); }
    @Implementation protected static int nativeGetBacklightComp(long id) { return get(id, 7); }
    @Implementation protected static int nativeSetHue(long id, int v) { return set(id, 8, v); }
    @Implementation protected static int nativeGetHue(long id) { return get(id, 8); }
    @Implementation protected static int nativeSetSaturation(long id, int v) { return set(id, 9, v); }
    @Implementation protected static int nativeGetSaturation(long id) { return get(id, 9); }
    @Implementation protected static int nativeSetIris(long id, int v) { return set(id, 10, v); }
    @Implementation protected static int nativeGetIris(long id) { return get(id, 10); }
    @Implementation protected static int nativeSetExposure(long id, int v) { return set(id, 11, v); }
    @Implementation protected static int nativeGetExposure(long id) { return get(id, 11); }
    @Implementation protected static int nativeSetZoom(long id, int v) { return set(id, 12, v); }
    @Implementation protected static int nativeGetZoom(long id) { return get(id, 12); }
    @Implementation protected static int nativeSetPan(long id, int v) { return set(id, 13, v); }
    @Implementation protected static int nativeGetPan(long id) { return get(id, 13); }
    @Implementation protected static int nativeSetTilt(long id, int v) { return set(id, 14, v); }
    @Implementation protected static int nativeGetTilt(long id) { return get(id, 14); }
    @Implementation protected static int nativeSetRoll(long id, int v) { return set(id, 15, v); }
    @Implementation protected static int nativeGetRoll(long id) { return get(id, 15); }
    @Implementation protected static int nativeSetFocus(long id, int v) { return set(id, 16, v); }
    @Implementation protected static int nativeGetFocus(long id) { return get(id, 16); }
    @Implementation protected static int nativeSetAutoWhiteBalance(long id, boolean on) { return set(id, AUTO_WB, on ? 1 : 0); }
    @Implementation protected static int nativeGetAutoWhiteBalance(long id) { return get(id, AUTO_WB); }
    @Implementation protected static int nativeSetAutoFocus(long id, boolean on) { return set(id, AUTO_FOCUS, on ? 1 : 0); }
    @Implementation protected static int nativeGetAutoFocus(long id) { return get(id, AUTO_FOCUS); }
    @Implementation protected static int nativeSetAutoContrast(long id, boolean on) { return set(id, AUTO_CONTRAST, on ? 1 : 0); }
    @Implementation protected static int nativeGetAutoContrast(long id) { return get(id, AUTO_CONTRAST); }
    @Implementation protected static int nativeSetAutoHue(long id, boolean on) { return set(id, AUTO_HUE, on ? 1 : 0); }
    @Implementation protected static int nativeGetAutoHue(long id) { return get(id, AUTO_HUE); }
    @Implementation protected static int nativeSetPrivacy(long id, boolean on) { return set(id, PRIVACY, on ? 1 : 0); }
    @Implementation protected static int nativeGetPrivacy(long id) { return get(id, PRIVACY); }
    @Implementation protected static int nativeGetPowerlineFrequency(long id) { return get(id, POWERLINE); }
    @Implementation protected static int nativeGetExposureMode(long id) { return get(id, EXPOSURE_MODE); }

    /** 0 disabled, 1 50 Hz, 2 60 Hz, 3 auto. */
    @Implementation
    protected static int nativeSetPowerlineFrequency(long id, int frequency) {
        return frequency < 0 || frequency > 3 ? ERROR_PIPE : set(id, POWERLINE, frequency);
    }

    /** The camera offers manual (1) and aperture priority (8) exposure, as most webcams do. */
    @Implementation
    protected static int nativeSetExposureMode(long id, int mode) {
        return mode != 1 && mode != 8 ? ERROR_PIPE : set(id, EXPOSURE_MODE, mode);
    }

    // The library's static helpers. As with JNI direct buffers, every buffer is read and written
    // from its start, whatever its position.

    @Implementation
    public static void nativeDirectByteBufferCopy(ByteBuffer src, ByteBuffer dst, int length) {
        PatternCamera.whole(dst).put(0, PatternCamera.whole(src), 0, length);
    }

    /** (i420, jpegOut, width, height, quality) as the callers pass them; returns the JPEG length. */
    @Implementation
    public static int nativeI420ToJpeg(ByteBuffer src, ByteBuffer dst, int width, int height, int quality) {
        return PatternCamera.toJpeg(src, width, height, quality, dst);
    }

    /** The SPS and PPS NAL units among the first length bytes of an Annex-B buffer, each after a 4-byte start code; null if there are none. */
    @Implementation
    public static ByteBuffer nativeExtractSpspps(ByteBuffer frame, int length) {
        frame = PatternCamera.whole(frame);
        final int end = Math.min(length, frame.capacity());
        final ByteBuffer out = ByteBuffer.allocateDirect(end + 4 * 32);
        int start = -1, from = 0;
        while (true) {
            int code = from;
            while (code + 2 < end && !(frame.get(code) == 0 && frame.get(code + 1) == 0 && frame.get(code + 2) == 1))
                code++;
            final boolean found = code + 2 < end;
            if (start >= 0) {
                int stop = found ? code : end;
                while (found && stop > start && frame.get(stop - 1) == 0)
                    stop--; // zeros before a start code belong to no NAL unit
                final int type = stop > start ? frame.get(start) & 0x1f : 0;
                if ((type == 7 || type == 8) && out.remaining() >= stop - start + 4)
                    out.putInt(1).put(frame.slice(start, stop - start));
            }
            if (!found)
                break;
            start = from = code + 3;
        }
        out.flip();
        return out.hasRemaining() ? out : null;
    }

    /**
     * (yPlane, uPlane, vPlane, yRowStride, uRowStride, vRowStride, uPixelStride, vPixelStride,
     * cropTop, cropLeft, cropWidth, cropHeight, i420, width, height) as the callers pass them:
     * scales the I420 frame into the crop rectangle of an image's planes.
     */
    @Implementation
    public static void nativeI420toImage(ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRow, int uRow, int vRow,
            int uPixel, int vPixel, int top, int left, int cropWidth, int cropHeight, ByteBuffer src, int width, int height) {
        final int ySize = width * height, cSize = (width / 2) * (height / 2);
        toPlane(src, 0, width, height, y, yRow, 1, left, top, cropWidth, cropHeight);
        toPlane(src, ySize, width / 2, height / 2, u, uRow, uPixel, left / 2, top / 2, cropWidth / 2, cropHeight / 2);
        toPlane(src, ySize + cSize, width / 2, height / 2, v, vRow, vPixel, left / 2, top / 2, cropWidth / 2, cropHeight / 2);
    }

    private static void toPlane(ByteBuffer src, int off, int sw, int sh, ByteBuffer dst, int row, int pixel,
            int x0, int y0, int w, int h) {
        src = PatternCamera.whole(src);
        dst = PatternCamera.whole(dst);
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                final int d = (y0 + j) * row + (x0 + i) * pixel;
                if (d < dst.limit())
                    dst.put(d, src.get(off + (j * sh / h) * sw + i * sw / w));
            }
    }

    /** Scales the camera frame (viewWidth x viewHeight) into the rectangle x, y, w, h of the main frame. */
    @Implementation
    public static void nativePipI420FrameBuffer(ByteBuffer dst, ByteBuffer src, int mainWidth, int mainHeight,
            int viewWidth, int viewHeight, int x, int y, int w, int h) {
        place(src, viewWidth, viewHeight, dst, mainWidth, mainHeight, x, y, w, h);
    }

    /** Puts the w x h frame into the left half of a 2w x h frame; the two flags are not used. */
    @Implementation
    public static void nativeStereoI420FrameLeftBuffer(ByteBuffer dst, ByteBuffer src, boolean distortion, boolean vr, int w, int h) {
        place(src, w, h, dst, 2 * w, h, 0, 0, w, h);
    }

    @Implementation
    public static void nativeStereoI420FrameRightBuffer(ByteBuffer dst, ByteBuffer src, boolean distortion, boolean vr, int w, int h) {
        place(src, w, h, dst, 2 * w, h, w, 0, w, h);
    }

    /** Puts the w x h frame into the top half of a w x 2h frame. */
    @Implementation
    public static void nativeUpDownI420FrameUpBuffer(ByteBuffer dst, ByteBuffer src, boolean distortion, boolean vr, int w, int h) {
        place(src, w, h, dst, w, 2 * h, 0, 0, w, h);
    }

    @Implementation
    public static void nativeUpDownI420FrameDownBuffer(ByteBuffer dst, ByteBuffer src, boolean distortion, boolean vr, int w, int h) {
        place(src, w, h, dst, w, 2 * h, 0, h, w, h);
    }

    /** Nearest-neighbour scaling of an I420 frame into a rectangle of another, clipped to it. */
    private static void place(ByteBuffer src, int sw, int sh, ByteBuffer dst, int dw, int dh, int x, int y, int w, int h) {
        src = PatternCamera.whole(src);
        dst = PatternCamera.whole(dst);
        for (int p = 0; p < 3; p++) {
            final int s = p == 0 ? 1 : 2;
            final int psw = sw / s, psh = sh / s, pdw = dw / s, pdh = dh / s;
            final int so = p == 0 ? 0 : sw * sh + (p - 1) * psw * psh, d0 = p == 0 ? 0 : dw * dh + (p - 1) * pdw * pdh;
            final int px = x / s, py = y / s, pw = w / s, ph = h / s;
            for (int j = Math.max(0, -py); j < ph && py + j < pdh; j++)
                for (int i = Math.max(0, -px); i < pw && px + i < pdw; i++)
                    dst.put(d0 + (py + j) * pdw + px + i, src.get(so + (j * psh / ph) * psw + i * psw / pw));
        }
    }

    /**
     * (frame, width, height, overlayI420, alpha, overlayWidth, overlayHeight, x, y) in the declared
     * order (its last two, named pixStep and alpha there, take the place the callers work out):
     * blends the overlay into the frame at x, y, weighted by its alpha plane (one byte a pixel,
     * overlayWidth x overlayHeight; chroma uses the alpha of each 2x2 block's first pixel).
     */
    @Implementation
    public static void nativeI420Blend(ByteBuffer frame, int width, int height, ByteBuffer overlay, ByteBuffer alpha,
            int overlayWidth, int overlayHeight, int x, int y) {
        frame = PatternCamera.whole(frame);
        overlay = PatternCamera.whole(overlay);
        alpha = PatternCamera.whole(alpha);
        for (int p = 0; p < 3; p++) {
            final int s = p == 0 ? 1 : 2;
            final int fw = width / s, fh = height / s, ow = overlayWidth / s, oh = overlayHeight / s;
            final int fo = p == 0 ? 0 : width * height + (p - 1) * fw * fh;
            final int oo = p == 0 ? 0 : overlayWidth * overlayHeight + (p - 1) * ow * oh;
            for (int j = 0; j < oh; j++)
                for (int i = 0; i < ow; i++) {
                    final int fx = x / s + i, fy = y / s + j;
                    if (fx < 0 || fy < 0 || fx >= fw || fy >= fh)
                        continue;
                    final int a = alpha.get(j * s * overlayWidth + i * s) & 0xff;
                    final int f = fo + fy * fw + fx;
                    final int blended = ((overlay.get(oo + j * ow + i) & 0xff) * a + (frame.get(f) & 0xff) * (255 - a) + 127) / 255;
                    frame.put(f, (byte) blended);
                }
        }
    }
}
