package unnamed;

import android.content.Context;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * A background task of the camera server, picked by kind. Kind 2 runs the server's mDNS
 * responder (JmDNS): with stop false it (re)starts it on the given local address under the
 * server's ".local" host name (CameraHttpServer.getHostname) and announces the web page as an
 * "_http._tcp" service on the HTTP port; with stop true it closes it.
 */
public final class PortProbeTask implements Runnable {
    private static JmDNS responder;

    public final Object owner;
    public final Object argument;
    public final Object context;
    public final int kind;
    public final boolean stop;

    public PortProbeTask(Object owner, Object argument, Object context, int kind, boolean stop) {
        this.owner = owner;
        this.argument = argument;
        this.context = context;
        this.kind = kind;
        this.stop = stop;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2: {
                synchronized (PortProbeTask.class) {
                    if (responder != null) {
                        try {
                            responder.close();
                        } catch (Exception closeError) {
                        }
                        responder = null;
                    }
                    if (stop) {
                        return;
                    }
                    CameraHttpServer server = (CameraHttpServer) owner;
                    String hostname = CameraHttpServer.getHostname((Context) context);
                    if (hostname.endsWith(".local")) {
                        hostname = hostname.substring(0, hostname.length() - 6);
                    }
                    try {
                        responder = JmDNS.create(InetAddress.getByName((String) argument), hostname);
                        String scheme = server.isHttpsEnabled() ? "https" : "http";
                        responder.registerService(ServiceInfo.create("_" + scheme + "._tcp.local.", server.pageTitle.isEmpty() ? hostname : server.pageTitle, server.getHttpPort(), "path=/"));
                    } catch (Exception startError) {
                        responder = null;
                    }
                }
                return;
            }
            default:
                return;
        }
    }
}
