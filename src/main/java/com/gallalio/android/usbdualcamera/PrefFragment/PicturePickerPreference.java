/*
 * Shows a preference row that previews the watermark logo file next to its summary. Binding stores
 * the row's summary and image views and calls updatePreview. updatePreview decodes the logo and
 * sets the summary to a choose prompt when no usable image exists, or to a remove prompt when one
 * is shown. Called before the row is bound, updatePreview only marks the preference changed, so
 * the preview appears at the next binding.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.gallalio.android.usbdualcamera.R;

import java.io.File;

import unnamed.AppUtils;

public final class PicturePickerPreference extends Preference
{
    public ImageView imageView;
    public TextView summaryView;

    /**
     * The logo sits in the external app files directory, or in internal files when
     * getExternalFilesDir returns null.
     */
    public static File getLogoFile(Context context) {
        File externalFilesDir;
        externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null)
            externalFilesDir = context.getFilesDir();

        return new File(externalFilesDir, "wtermark.logo");
    }

    public final void updatePreview()
    {
        // While the row is not bound there is no view yet: the next binding shows the preview.
        if (imageView == null) {
            notifyChanged();
            return;
        }
        try {
            final Context context = getContext();

            final ImageView imageView = this.imageView;
            final File f_logo = getLogoFile(context);

            final Drawable drawable;
            // From API 28, ImageDecoder decodes the file, including animated formats, and any
            // animation is started. A missing file throws and lands in the catch.
            if (Build.VERSION.SDK_INT >= 28) {
                ImageDecoder.Source src = ImageDecoder.createSource(f_logo);
                drawable = ImageDecoder.decodeDrawable(src);
                imageView.setImageDrawable(drawable);

                if (drawable instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) drawable).start();
                }
            } else {
                if (!f_logo.exists())
                    throw new Exception("File not exists");

                BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so the scale can be chosen before any
                // pixels are allocated.
                bitmapFactoryOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f_logo.getAbsolutePath(), bitmapFactoryOptions);

                int place = 1;

                final SparseArray<String> n = AppUtils.deviceTypeNames;

                final int outHeight = bitmapFactoryOptions.outHeight;
                final int outWidth = bitmapFactoryOptions.outWidth;
                // The sample size doubles while both scaled sides stay at least 300. Example:
                // 1200x800 goes 1, 2, 4 and stops at 4, giving about 300x200; 1000x200 keeps 1
                // because its short side is already under 300.
                if (outHeight > 300 || outWidth > 300) {
                    while ((outHeight / place) >= 300 && (outWidth / place) >= 300)
                        place *= 2;
                }

                bitmapFactoryOptions.inSampleSize = place;
                bitmapFactoryOptions.inJustDecodeBounds = false;
                final Bitmap bitmap = BitmapFactory.decodeFile(f_logo.getAbsolutePath(), bitmapFactoryOptions);
                // decodeFile returns null for unreadable data instead of throwing, so that case is
                // turned into an exception to reach the fallback.
                if (bitmap == null)
                    throw new Exception("Cannot decode file");
                imageView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            // Any failure shows the launcher icon and the prompt to choose a watermark.
            imageView.setImageResource(R.drawable.ic_launcher);
            summaryView.setText(R.string.watermark_choice_summary);
            return;
        }

        // Reached only after a successful decode, so the remove prompt appears only while a logo
        // is shown.
        summaryView.setText(R.string.watermark_remove_summary);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        // The views are looked up on every bind because a recycled row can arrive with a different
        // holder.
        summaryView = (TextView) holder.findViewById(android.R.id.summary);
        imageView = (ImageView) holder.findViewById(R.id.imageView);

        updatePreview();
    }

    public PicturePickerPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The custom layout must supply android.R.id.summary and R.id.imageView for the lookups in
        // onBindViewHolder.
        setLayoutResource(R.layout.picturepicker);
    }

    public PicturePickerPreference(Context context) {
        // Passes null attributes to the two-argument constructor, so this path also sets the
        // picturepicker layout.
        this(context, null);
    }

    public PicturePickerPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        setLayoutResource(R.layout.picturepicker);
    }
}
