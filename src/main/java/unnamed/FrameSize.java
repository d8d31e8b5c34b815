/*
 * A value type for an audio format. Two instances with the same three fields are equal and hash
 * alike, so they can serve as map keys or set members.
 */
package unnamed;

/**
 * An audio format: bit depth, sample rate in Hz and channel count.
 */
public final class FrameSize {
    public final int bitDepth;
    public final int sampleRate;
    public final int channels;

    public FrameSize(int bitDepth, int sampleRate, int channels) {
        this.bitDepth = bitDepth;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FrameSize)) return false;
        FrameSize other = (FrameSize) o;
        return bitDepth == other.bitDepth && sampleRate == other.sampleRate && channels == other.channels;
    }

    @Override
    public int hashCode() {
        // For example, 16 bit, 44100 Hz, 2 ch gives (16*31+44100)*31+2 = 44596*31+2 = 1382478.
        return (bitDepth * 31 + sampleRate) * 31 + channels;
    }

    @Override
    public String toString() {
        return bitDepth + " bit, " + sampleRate + " Hz, " + channels + " ch";
    }
}
