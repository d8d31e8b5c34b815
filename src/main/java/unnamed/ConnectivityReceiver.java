package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * While the camera server runs, a change of network (connectivity or Wi-Fi hotspot state) drops
 * the router's port mappings made for the old address and maps, announces and reports the server
 * again on the new one. The sticky broadcast delivered at registration is ignored.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
    public final CameraHttpServer server;

    public ConnectivityReceiver(CameraHttpServer server) {
        this.server = server;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast() || !server.serverStarted) {
            return;
        }
        UpnpManager manager = server.upnpManager;
        manager.executor.execute(new UpnpCleanupTask(20, manager));
        server.startUpnp();
    }
}
