/*
 * Builds the watermark picture and turns it into I420 plus alpha byte buffers through the native
 * Decoder. updateWatermark reads the preferences and sizes a box as a percentage of the screen. On
 * API 28 and later it first tries ImageDecoder; an animated result is kept running, and
 * drawOverlay repaints its current frame into a reused bitmap and converts it each time it is
 * called. Still pictures go through loadScaledBitmap, which falls back to the launcher icon, and
 * are converted once. The instance monitor guards the buffers and bitmap against release(), which
 * also stops the animation and ends the helper thread.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Size;

import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.usbdualcamera.PrefFragment.PicturePickerPreference;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class WatermarkOverlay {

    public volatile boolean released = false;
    public long createdAt = System.currentTimeMillis();

    public AnimatedImageDrawable animatedOverlay;
    public HandlerThread overlayThread;
    public Handler overlayHandler;
    public Bitmap overlayBitmap;
    public Canvas overlayCanvas;
    /**
     * Filled by the native conversion, each holding at least width × height × 2 bytes; both drop
     * to null whenever the overlay is torn down or turned off.
     */
    public ByteBuffer i420Buffer, alphaBuffer;
    /**
     * overlayPosition and padding are read from preferences in updateWatermark; the size pair
     * tracks the picture last sized or drawn.
     */
    public int overlayPosition = 0, padding = 0, overlayWidth = 0, overlayHeight = 0;
    /**
     * Held weakly so this object does not keep the service alive; methods that need a Context
     * return early once it is gone.
     */
    public final WeakReference<Context> contextRef;
    public final SharedPreferences prefs;

    public WatermarkOverlay(final USBCameraService context) {
        this.contextRef = new WeakReference<>(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Fits the decoded size inside maxWidth × maxHeight, keeping the aspect ratio and never
     * enlarging, then rounds both sides down to a multiple of 4. Example: a 1000×500 header in a
     * 360×360 box has ratio 2, which is above 1, so the height becomes round(360 / 2) = 180 and
     * the target is 360×180.
     */
    public static void computeTargetSize(int maxWidth, int maxHeight, ImageDecoder decoder, ImageDecoder.ImageInfo info) {
        Size size = info.getSize();
        if(size.getWidth() > maxWidth || size.getHeight() > maxHeight) {
            float originalRatio = ((float)size.getWidth()) * 1f / (((float)size.getHeight()));
            float requestedRatio = ((float)maxWidth) * 1f / (((float)maxHeight));
            if(originalRatio > requestedRatio) {
                maxHeight = Math.round(((float)maxWidth) / originalRatio);
            }
            else {
                maxWidth = Math.round(((float)maxHeight) * originalRatio);
            }
        }
        else {
            maxWidth = size.getWidth();
            maxHeight = size.getHeight();
        }
        decoder.setTargetSize(maxWidth / 4 * 4, maxHeight / 4 * 4);
    }

    // 将动画当前帧绘制到位图，并转换为 I420 与 Alpha 数据
    public static void drawOverlay(WatermarkOverlay this_, Drawable anim) {
        // Locking this_ shares the monitor used by updateWatermark and release, which clear or
        // recycle the bitmap and buffers drawn into here.
        synchronized (this_) {
            if (anim == null) {
                return;
            }
            int aw = anim.getIntrinsicWidth(), ah = anim.getIntrinsicHeight();
            // A drawable with no intrinsic size cannot back a bitmap, so nothing is drawn and the
            // previous buffers stay as they were.
            if (aw <= 0 || ah <= 0) { return; }
            // A size change, such as a new picture, recycles the old bitmap and drops its canvas,
            // so both are rebuilt below at the new size.
            if (this_.overlayBitmap != null
                && (this_.overlayBitmap.getWidth() != aw || this_.overlayBitmap.getHeight() != ah)) {
                this_.overlayBitmap.recycle();
                this_.overlayBitmap = null;
                this_.overlayCanvas = null;
            }
            if (this_.overlayBitmap == null) {
                this_.overlayBitmap = Bitmap.createBitmap(aw, ah, Bitmap.Config.ARGB_8888);
            }
            // Bounds are set together with each new canvas, so they match the bitmap that canvas
            // wraps.
            if (this_.overlayCanvas == null) {
                this_.overlayCanvas = new Canvas(this_.overlayBitmap);
                anim.setBounds(0, 0, aw, ah);
            }
            // Clearing first matters for transparent frames: without it, each frame would blend
            // over the last one's pixels.
            this_.overlayCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
            anim.draw(this_.overlayCanvas);
            this_.overlayWidth = aw; this_.overlayHeight = ah;
            // I420 needs width × height × 3/2 bytes, so width × height × 2 covers it; the buffers
            // grow only when too small and are otherwise reused.
            int bufferSize = aw * ah * 2;
            if (this_.i420Buffer == null || this_.i420Buffer.capacity() < bufferSize) {
                this_.i420Buffer = ByteBuffer.allocateDirect(bufferSize);
            }
            if (this_.alphaBuffer == null || this_.alphaBuffer.capacity() < bufferSize) {
                this_.alphaBuffer = ByteBuffer.allocateDirect(bufferSize);
            }
            Decoder.nativeBitmapRGBAToI420Alpha(this_.overlayBitmap, this_.i420Buffer, this_.alphaBuffer);
        }
    }

    // 加载水印图片并做 EXIF 方向校正，宽高按 4 对齐，缩放后小于 4 则返回 null
    @SuppressWarnings("deprecation")
    public final Bitmap loadScaledBitmap(int maxWidth, int maxHeight) {
        // Returns null when the service is gone or the fitted size falls under 4 pixels on a side;
        // any failure while reading the chosen logo file falls through to the built-in icon.
        final Context context = contextRef.get();
        if (context == null) return null;
        final File logoFile = PicturePickerPreference.getLogoFile(context);
        Bitmap bitmap = null;
        if (logoFile.exists()) {
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the stored width and height without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(logoFile.getAbsolutePath(), options);
                int ow = options.outWidth, oh = options.outHeight;
                int scaledWidth;
                int scaledHeight;
                // Only a picture strictly smaller than the box on both sides skips fitting; EXIF
                // is not read here, and the sides are just rounded down to multiples of 4, so
                // 250×130 becomes 248×128.
                if (maxWidth > ow && maxHeight > oh) {  // 不缩放
                    scaledWidth = (ow / 4) * 4;
                    scaledHeight = (oh / 4) * 4;
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap originBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath(), options);
                    if (scaledWidth != originBitmap.getWidth() || scaledHeight != originBitmap.getHeight()) {
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originBitmap, scaledWidth, scaledHeight, true);
                        originBitmap.recycle();
                        return resizedBitmap;
                    } else {
                        return originBitmap;
                    }
                } else {
                    // EXIF
                    int orientation = 1;
                    // A missing, unreadable or non-numeric orientation tag counts as normal.
                    try {
                        ExifInterface exifReader = new ExifInterface(logoFile.getAbsolutePath());
                        String orientationTag = exifReader.getAttribute(ExifInterface.TAG_ORIENTATION);
                        if (orientationTag != null) {
                            try {
                                orientation = Integer.parseInt(orientationTag);
                            } catch (NumberFormatException e) {
                                orientation = ExifInterface.ORIENTATION_NORMAL;
                            }
                        }
                    } catch (Exception ignored) {
                        orientation = ExifInterface.ORIENTATION_NORMAL;
                    }
                    // A picture turned a quarter is scaled to the box turned the same way
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        int boxWidth = maxWidth;
                        maxWidth = maxHeight;
                        maxHeight = boxWidth;
                    }
                    // Fit by aspect ratio against the possibly swapped box: a stored 4000×3000
                    // image with a 90° tag and a 400×300 box uses 300×400, so the ratio 1.33 beats
                    // 0.75, giving 300×225, aligned to 300×224 and later turned to 224×300.
                    float originalRatio = ((float) ow) * 1f / (((float) oh)); // 原始比例
                    float requestedRatio = ((float) maxWidth) * 1f / (((float) maxHeight));  // 目标比例
                    if (originalRatio > requestedRatio) {//图片比较宽
                        scaledHeight = Math.round(((float) maxWidth) / originalRatio); //以宽度为基准
                        scaledWidth = maxWidth;
                    } else {
                        scaledWidth = Math.round(((float) maxHeight) * originalRatio);  //高度为基准
                        scaledHeight = maxHeight;
                    }
                    if(scaledHeight < 4 || scaledWidth < 4) return null; //剪裁到了 4x 以下则不显示
                    scaledWidth = (scaledWidth / 4) * 4;
                    scaledHeight = (scaledHeight / 4) * 4;

                    // 按 2 的幂降采样，解码后的尺寸仍不小于目标尺寸
                    int sampleSize;
                    // Doubles the sample size until decoding would fall below the target, then
                    // halves it once so the decoded picture stays at least the target size.
                    // Example: 4000×3000 to 400×300 stops at 16 (250×187), and halving to 8 gives
                    // 500×375 before the final scale.
                    if (oh <= scaledHeight && ow <= scaledWidth) {
                        sampleSize = 1;
                    } else {
                        for (sampleSize = 1; oh / sampleSize >= scaledHeight && ow / sampleSize >= scaledWidth; sampleSize *= 2) {}
                    }
                    options.inSampleSize = sampleSize;
                    if (sampleSize >= 2) {
                        options.inSampleSize = sampleSize / 2;
                    }
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    options.inJustDecodeBounds = false;
                    Bitmap sampledBitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath(), options);
                    // createScaledBitmap may return its source unchanged when the size already
                    // matches, so the source is recycled only if a new bitmap came back.
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(sampledBitmap, scaledWidth, scaledHeight, true);
                    if (!sampledBitmap.equals(resizedBitmap)) {
                        sampledBitmap.recycle();
                    }
                    sampledBitmap = resizedBitmap;

                    // Rotation is done after scaling, so the turn works on the small bitmap, and
                    // the box swapped earlier gives the final upright shape.
                    if (orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                        Matrix matrix = new Matrix();
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.postRotate(270);
                                break;
                        }
                        Bitmap rotatedBitmap = Bitmap.createBitmap(sampledBitmap, 0, 0, sampledBitmap.getWidth(), sampledBitmap.getHeight(), matrix, true);
                        sampledBitmap.recycle();  //  替换掉 sampledBitmap
                        return rotatedBitmap;
                    }
                    return sampledBitmap;
                }
            } catch (Exception ignored) {}
        }
        // 使用默认水印
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Setting inScaled to false skips density scaling, so the icon keeps its stored pixel
        // size.
        options.inScaled = false;
        bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher, options);
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        // Same rule as the file path without EXIF: a strictly smaller icon is returned as decoded;
        // otherwise it is fitted, checked against 4 pixels and rounded down to multiples of 4.
        if (maxWidth > originalWidth && maxHeight > originalHeight) {  // 不缩放
            return bitmap;
        } else {
            float originalRatio = ((float) originalWidth) * 1f / (((float) originalHeight)); // 原始比例
            float requestedRatio = ((float) maxWidth) * 1f / (((float) maxHeight));  // 目标比例
            int scaledWidth, scaledHeight;
            if (originalRatio > requestedRatio) {
                scaledHeight = Math.round(((float) maxWidth) / originalRatio); //以宽度为基准
                scaledWidth = maxWidth;
            } else {
                scaledWidth = Math.round(((float) maxHeight) * originalRatio);  //高度为基准
                scaledHeight = maxHeight;
            }
            if(scaledHeight < 4 || scaledWidth < 4) return null; //剪裁到了 4x 以下则不显示
            scaledWidth = (scaledWidth / 4) * 4;
            scaledHeight = (scaledHeight / 4) * 4;
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            if (!bitmap.equals(resizedBitmap)) {
                bitmap.recycle();
            }
            return resizedBitmap;
        }

    }

    /**
     * Each call first tears down the previous overlay, so calling it again for a new screen size
     * or new preferences starts clean.
     */
    public final void updateWatermark(int screenWidth, int screenHeight) {
        final SharedPreferences prefs = this.prefs;
        // Teardown happens even when the watermark is off, so a disabled watermark leaves null
        // buffers.
        synchronized (this) {
            if (android.os.Build.VERSION.SDK_INT >= 28 && animatedOverlay != null) {
                animatedOverlay.stop();
                animatedOverlay = null;
            }
            i420Buffer = null;
            alphaBuffer = null;
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
            overlayCanvas = null;
        }
        if (!prefs.getBoolean("watermark_overlay", false)) {
            return;
        }

        overlayPosition = AppUtils.parseIntOrDefault(0, prefs.getString("watermark_position", "0"));
        padding = prefs.getInt("watermark_padding_int", 0);
        // The box is a percentage of the screen, 36 by default, in integer maths: 1920×1080 at 36
        // gives 691×388.
        int maxAreaOccupied = prefs.getInt("watermark_max_area_occupied_int", 36);
        int maxWidth, maxHeight;
        maxWidth = screenWidth * maxAreaOccupied / 100;
        maxHeight = screenHeight * maxAreaOccupied / 100;
        Drawable anim; AnimatedImageDrawable animatedOverlay = null;
        // Only API 28 and later has ImageDecoder and AnimatedImageDrawable; a still picture or any
        // decode failure falls through to the bitmap path below, which reads the file again.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            final Context context = contextRef.get();
            if (context == null) {
                return;
            }
            try {
                anim = ImageDecoder.decodeDrawable(ImageDecoder.createSource(PicturePickerPreference.getLogoFile(context)), new TargetSizeListener(maxWidth, maxHeight));
                if (anim instanceof AnimatedImageDrawable) {
                    animatedOverlay = (AnimatedImageDrawable) anim;
                    // The animation loops forever and its frames are converted by drawOverlay
                    // rather than here, so the buffers stay null until the first draw.
                    animatedOverlay.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                    animatedOverlay.start();
                }
                if (animatedOverlay != null) {
                    overlayWidth = animatedOverlay.getIntrinsicWidth();
                    overlayHeight = animatedOverlay.getIntrinsicHeight();
                    this.animatedOverlay = animatedOverlay;
                    // The HandlerThread is created once and reused across rebuilds; release quits
                    // it.
                    if (overlayThread == null) {
                        overlayThread = new HandlerThread("overlay_wm");
                        overlayThread.start();
                        overlayHandler = new Handler(overlayThread.getLooper());
                    }
                    return;
                }
            } catch (Exception ignored) {}
        }

        try {
            Bitmap sb = loadScaledBitmap(maxWidth, maxHeight);
            if (sb != null) {
                // Sizes are checked under the lock; a zero-sized result is recycled and leaves the
                // buffers null.
                synchronized (this) {  //  for multithread release()
                    overlayWidth = sb.getWidth();
                    overlayHeight = sb.getHeight();
                    if (overlayWidth <= 0 || overlayHeight <= 0) {
                        sb.recycle();
                        return;
                    }
                    i420Buffer = ByteBuffer.allocateDirect(overlayWidth * overlayHeight * 2);
                    alphaBuffer = ByteBuffer.allocateDirect(overlayWidth * overlayHeight * 2);
                    Decoder.nativeBitmapRGBAToI420Alpha(sb, i420Buffer, alphaBuffer);
                }
            }
        } catch (Exception ignored) {
            // A failed load or conversion leaves no half-filled buffers behind.
            i420Buffer = null;
            alphaBuffer = null;
        }
    }

    /**
     * Stops the animation and clears the buffers under the lock, then removes queued overlay work
     * and ends the thread with quitSafely. The bitmap is recycled under the lock, so recycling
     * cannot happen while drawOverlay holds the same monitor.
     */
    public final void release() {
        synchronized (this) {
            if(android.os.Build.VERSION.SDK_INT >= 28 && animatedOverlay != null) {
                animatedOverlay.stop();
                animatedOverlay = null;
            }
            i420Buffer = null;
            alphaBuffer = null;
        }
        if (overlayHandler != null) {
            overlayHandler.removeCallbacksAndMessages(null);
        }
        overlayHandler = null;
        if (overlayThread != null) {
            overlayThread.quitSafely();
            overlayThread = null;
        }
        overlayCanvas = null;
        synchronized (this) {
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
        }
    }
}
