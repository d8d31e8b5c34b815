package unnamed;

import com.gallalio.android.usbdualcamera.USBCameraService;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A task of the camera server, picked by kind:
 * 0 (background, on stop) closes the mDNS responder;
 * 1 (ten seconds after an RTSP client prepared) drops the prepared state when no session started,
 *   so the encoders and audio may stop;
 * 2 (main thread, "/toggle_motion") turns motion detection on or off;
 * 3 (I/O thread, after each JPEG frame) sends the JPEG in spareBuffer to the MJPEG clients and
 *   answers the waiting "/snapshot.jpg" requests, then lets the next frame in;
 * 4 (main thread) tells the service that the clients changed (status 4);
 * 5 (main thread, on stop) closes the client dialogs.
 */
public final class ServerTask implements Runnable {
    public final CameraHttpServer server;
    public final int kind;

    public ServerTask(CameraHttpServer server, int kind) {
        this.server = server;
        this.kind = kind;
    }

    @Override
    public void run() {
        CameraHttpServer server = this.server;
        switch (kind) {
            case 0:
                new PortProbeTask(server, null, null, 2, true).run();
                return;
            case 1: {
                if (server.sessionCount > 0) {
                    return;
                }
                server.streamPrepared = false;
                USBCameraService service = getService();
                if (service != null) {
                    service.stopAudioWhenIdle();
                }
                server.scheduleUiUpdate();
                return;
            }
            case 2: {
                USBCameraService service = getService();
                if (service == null || service.getRecordMode() < 0) {
                    return;
                }
                if (service.motionDetector.isRunning()) {
                    service.stopMotionDetection();
                } else {
                    service.startMotionDetection();
                }
                return;
            }
            case 3:
                try {
                    sendJpeg(server.spareBuffer, server.connectivityEventCount);
                } finally {
                    server.stopping = false;
                }
                return;
            case 4: {
                USBCameraService service = getService();
                if (service != null) {
                    service.sendStatusUpdate(4, -1);
                }
                return;
            }
            case 5:
                server.dismissDialog();
                return;
            default:
                return;
        }
    }

    private USBCameraService getService() {
        return (USBCameraService) AppUtils.getReferent(server.serviceRef);
    }

    // The JPEG is length bytes of jpeg from position 0.
    private void sendJpeg(ByteBuffer jpeg, int length) {
        if (jpeg == null || length <= 0) {
            return;
        }
        byte[] frame = new byte[length];
        jpeg.position(0);
        jpeg.get(frame, 0, length);

        ArrayList failed = server.spareClients;
        failed.clear();
        byte[] partHeader = ("--BoundaryString\r\nContent-Type: image/jpeg\r\nContent-Length: " + length + "\r\n\r\n").getBytes();
        for (Object clientObject : server.mjpegClients) {
            ClientConnection client = (ClientConnection) clientObject;
            try {
                OutputStream output = client.socket.getOutputStream();
                output.write(partHeader);
                output.write(frame);
                output.write("\r\n".getBytes());
                output.flush();
            } catch (Exception writeError) {
                failed.add(client);
            }
        }
        if (!failed.isEmpty()) {
            for (Object clientObject : failed) {
                try {
                    ((ClientConnection) clientObject).socket.close();
                } catch (Exception closeError) {
                }
            }
            server.mjpegClients.removeAll(failed);
            failed.clear();
            server.scheduleUiUpdate();
        }

        for (Object socketObject : server.snapshotSockets) {
            Socket socket = (Socket) socketObject;
            server.snapshotSockets.remove(socket);
            try {
                OutputStream output = socket.getOutputStream();
                output.write(CameraHttpServer.buildHttpHeader(length, "image/jpeg").getBytes());
                output.write(frame);
                output.flush();
            } catch (Exception writeError) {
            }
            try {
                socket.close();
            } catch (Exception closeError) {
            }
        }
    }
}
