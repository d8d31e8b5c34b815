package unnamed;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Accepts the camera server's clients on its listening socket (plain or TLS) until the socket is
 * closed, and hands each connection to the server's request handler on a thread of its own.
 */
public final class HttpServerThread extends Thread {
    public final CameraHttpServer server;
    public final ServerSocket serverSocket;
    public final ExecutorService clientExecutor = Executors.newCachedThreadPool();

    public HttpServerThread(CameraHttpServer server, ServerSocket serverSocket) {
        super("HttpServerThread");
        this.server = server;
        this.serverSocket = serverSocket;
    }

    @Override
    public void run() {
        try {
            while (!serverSocket.isClosed()) {
                Socket socket = serverSocket.accept();
                clientExecutor.execute(new SwitchableRunnable(socket, 11, this));
            }
        } catch (Exception acceptError) {
            // The socket was closed by stopServer, or failed.
        } finally {
            clientExecutor.shutdown();
        }
    }
}
