package com.gallalio.android.OpenH264;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Java wrapper around one native OpenH264 decoder addressed through handle (the software path
 * for H.264 cameras), plus the library's static image helpers: luminance downscale for motion
 * detection, I420 copy into a codec's input image, and bitmap to I420 with an alpha plane for
 * watermarks.
 */
public class Decoder
{
    public long handle;

    static {
        System.loadLibrary("openh264");
        System.loadLibrary("openh264jni");
    }

    private native long createDecoder();
    private native void destroyDecoder(long handle);
    /** Returns the Y, U and V planes of a decoded picture, or null while no picture is out. */
    private native ByteBuffer[] decodeFrame(long handle, ByteBuffer annexB, int size);
    private native int getDecodedWidth(long handle);
    private native int getDecodedHeight(long handle);

    /** Scales an 8-bit plane of srcWidth x srcHeight into one of dstWidth x dstHeight. */
    public static native void nativeScaleLuminanceBuffer(ByteBuffer src, int srcStride, int srcWidth, int srcHeight, ByteBuffer dst, int dstStride, int dstWidth, int dstHeight);

    /**
     * Copies an I420 frame of width x height into an image's three planes, with their row and
     * pixel strides, at the image's crop rectangle.
     */
    public static native void nativeI420toImage(ByteBuffer y, ByteBuffer u, ByteBuffer v, int yRowStride, int uRowStride, int vRowStride, int uPixelStride, int vPixelStride, int cropTop, int cropLeft, int cropWidth, int cropHeight, ByteBuffer i420, int width, int height);

    /** Converts an RGBA bitmap into an I420 frame and a full-size alpha plane. */
    public static native void nativeBitmapRGBAToI420Alpha(Bitmap bitmap, ByteBuffer i420, ByteBuffer alpha);

    public final synchronized void init() {
        handle = createDecoder();
    }

    public final synchronized ByteBuffer[] decode(ByteBuffer annexB, int size) {
        return handle == 0 ? null : decodeFrame(handle, annexB, size);
    }

    public final synchronized int getWidth() {
        return handle == 0 ? 0 : getDecodedWidth(handle);
    }

    public final synchronized int getHeight() {
        return handle == 0 ? 0 : getDecodedHeight(handle);
    }

    public final synchronized void release() {
        if (handle != 0) destroyDecoder(handle);
        handle = 0;
    }
}
