package unnamed;

import android.graphics.ImageDecoder;
import android.util.Size;

/**
 * ImageDecoder's header callback for the watermark: an image larger than maxWidth x maxHeight is
 * decoded scaled down to fit, keeping its aspect ratio; a smaller one keeps its size.
 */
public final class TargetSizeListener implements ImageDecoder.OnHeaderDecodedListener {
    public final int maxWidth;
    public final int maxHeight;

    public TargetSizeListener(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        final Size size = info.getSize();
        final int width = size.getWidth();
        final int height = size.getHeight();
        if (width > this.maxWidth || height > this.maxHeight) {
            final float scale = Math.min(this.maxWidth / (float) width, this.maxHeight / (float) height);
            decoder.setTargetSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
        }
    }
}
