package unnamed;

/**
 * One push destination as LivePushListActivity stores it: the server URL and stream key the user
 * typed, the URL built from them (AppUtils.buildStreamUrl) and the SRT options. Number fields of
 * -1 (0 for loss TTL) mean "not set".
 */
public final class StreamConfig {
    public String title;
    public String url;
    public String server;
    public String streamKey;
    public String srtMode;
    public long srtLatency = -1;
    public int srtLossMaxTtl;
    public long srtMaxBw = -1;
    public int srtOverheadBw = -1;
    public int srtPbKeyLen = -1;
    public String srtPassphrase;
}
