/*
 * Receives a LivePublisher on connection events: connected, connect failure, disconnect, and the
 * reconnect stages.
 */
package com.gallalio.android.RTMPPublisher;

import unnamed.LivePublisher;

public interface IStatusCallback
{
    void onLiveDisconnect(LivePublisher publisher);
    void onLivePrepareReconnect(LivePublisher publisher);
    void onLiveConnectFailed(LivePublisher publisher);
    void onLiveConnected(LivePublisher publisher);
    void onLiveWillReconnecting(LivePublisher publisher);
}
