package com.gallalio.android.RTSPStreaming;

/**
 * Status of the RTSP server: one call when it listens, one per client session that starts or ends,
 * and the number of sessions after each change.
 */
public interface IStatusCallback {
    void onPrepared();
    void onConnection(int sessionId, String address, String userAgent, boolean connected);
    void onSessionCount(int activeSessions);
}
