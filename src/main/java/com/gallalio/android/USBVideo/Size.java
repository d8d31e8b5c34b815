/*
 * Mutable description of one video mode: format code, width, height, frame interval, and optional
 * interval list and flags. Equality and hashing use only width, height, format and frameInterval,
 * and toString renders the mode with a computed rate.
 */
package com.gallalio.android.USBVideo;

public final class Size {
    public int format;
    public int width, height;
    public boolean interlaced, frameRateFixed;
    public long frameInterval, defaultFrameInterval;
    public long[] frameIntervals;

    /**
     * Starts with a defaultFrameInterval of 1, an empty interval list and both flags false.
     */
    public Size(final long frameInterval, final int format, final int width, final int height) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.frameInterval = frameInterval;
        this.interlaced = false;
        this.frameRateFixed = false;
        this.frameIntervals = null;
        this.defaultFrameInterval = 1;
    }

    public Size() {
    }

    /**
     * The frameIntervals array reference is shared with other, not duplicated.
     */
    public Size(final Size other) {
        format = other.format;
        width = other.width;
        height = other.height;
        interlaced = other.interlaced;
        frameRateFixed = other.frameRateFixed;
        frameInterval = other.frameInterval;
        defaultFrameInterval = other.defaultFrameInterval;
        frameIntervals = other.frameIntervals;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof Size) {
            final Size sz = (Size) other;
            // Two sizes with different interlaced flags or interval lists still compare equal.
            return ((sz.width == this.width) && (sz.height == this.height)
                    && (sz.format == this.format)
                    && (sz.frameInterval == this.frameInterval));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = width;
        result = 31 * result + height;
        result = 31 * result + format;
        // Folds the long interval into an int by XOR-ing its high and low halves, in the same way
        // as Long.hashCode.
        result = 31 * result + (int) (frameInterval ^ (frameInterval >>> 32));
        return result;
    }

    @Override
    public String toString() {
        final int h = height;
        final int w = width;
        final String formatName = UVCCamera.fourccToName(format);
        // For a frameInterval of 333333, integer division gives 10000000000 / 333333 = 30000;
        // dividing by 1000.0 gives 30.0, and the interlaced flag halves that to 15.0. A
        // frameInterval of 0 leaves the rate off.
        return (frameInterval == 0) ? formatName + " " + w + "x" + h
                : formatName + " " + w + "x" + h + " "
                + 10000000000L / frameInterval / 1000.0F / (interlaced ? 2 : 1) + "FPS";
    }
}
