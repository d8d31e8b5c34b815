package unnamed;

/**
 * One audio format a USB audio device reports: bit resolution, channel count and its sample
 * rates, highest first (a continuous range is expanded to the standard rates inside it).
 */
public final class AudioProfile {
    public int bitResolution;
    public int channels;
    public boolean sampleRateRange;
    public int[] sampleRates;
}
