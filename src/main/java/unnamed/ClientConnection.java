package unnamed;

import java.net.InetAddress;
import java.net.Socket;

/**
 * A client of the camera server: the socket of an HTTP stream client (MJPEG, FLV, Opus), or none
 * for an RTSP session, whose address the RTSP server reports; its User-Agent, and whether the
 * stream's header has been written to it yet.
 */
public final class ClientConnection {
    public final Socket socket;
    public final String userAgent;
    public final String address;
    public boolean headerSent;

    public ClientConnection(Socket socket, String userAgent) {
        this(socket, userAgent, null);
    }

    public ClientConnection(Socket socket, String userAgent, String address) {
        this.socket = socket;
        this.userAgent = userAgent != null ? userAgent : "";
        this.address = address;
    }

    /** The client's address ("host:port" for a socket). */
    public String getAddress() {
        if (address != null) {
            return address;
        }
        if (socket == null) {
            return "";
        }
        InetAddress inetAddress = socket.getInetAddress();
        String host = inetAddress != null ? inetAddress.getHostAddress() : "";
        return host + ":" + socket.getPort();
    }
}
