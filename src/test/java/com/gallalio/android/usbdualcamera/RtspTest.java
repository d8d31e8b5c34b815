/*
 * Runs the app's RTSP server end to end against a UPnP gateway played on loopback: an HttpServer
 * serves a device description and answers SOAP control calls, logging each action with its
 * external port, and a datagram thread answers SSDP searches with the description's address. The
 * test points UpnpManager's static SSDP host and port at that socket, then starts the service with
 * one camera. It turns RTSP on, queues a port-mapping task and plays the stream over a raw socket.
 * It then turns RTSP off and waits for the mapping's removal. The finally block restores the
 * static fields and closes both servers.
 */
package com.gallalio.android.usbdualcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.UpnpManager;
import unnamed.UpnpPortMapTask;

/** A player's DESCRIBE, SETUP and PLAY on the RTSP server, and its port mapping on a loopback UPnP gateway. */
@RunWith(RobolectricTestRunner.class)
public class RtspTest extends TestHost {

    @Test
    public void describePlayAndThePortMappingFollowTheServer() throws Exception {
        // Filled from the gateway's handler thread and read by the polling waits on the test
        // thread, so the list has to be thread-safe.
        List<String> actions = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free loopback port, which getAddress().getPort() later
        // reads back for the SSDP reply.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (soapAction != null) {
                // Keeps the action name after '#' without quotes, plus the NewExternalPort digits;
                // e.g. a SOAPAction ending "#AddPortMapping" with <NewExternalPort>8554< in the
                // body gives "AddPortMapping 8554". A body without that element is left whole by
                // the replacement.
                actions.add(soapAction.replaceAll(".*#|\"", "") + " " + body.replaceAll("(?s).*<NewExternalPort>(\\d+)<.*", "$1"));
            }
            // Only the description path gets the device list naming one WANIPConnection service
            // and its control URL; every other path, the control URL included, gets the
            // external-address answer.
            byte[] reply = (path.equals("/desc.xml")
                    ? "<root><device><serviceList><service><serviceType>urn:schemas-upnp-org:service:WANIPConnection:1</serviceType>"
                        + "<controlURL>/control</controlURL></service></serviceList></device></root>"
                    : "<NewExternalIPAddress>198.51.100.7</NewExternalIPAddress>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        gateway.start();
        // The gateway's SSDP answer names its description.
        DatagramSocket ssdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Replies to every datagram with a 200 naming an InternetGatewayDevice and the gateway's
        // description URL, sent back to the sender's address; the loop ends only when closing the
        // socket in the finally block makes receive throw.
        Thread answer = new Thread(() -> {
            try {
                byte[] buffer = new byte[2048];
                while (true) {
                    DatagramPacket search = new DatagramPacket(buffer, buffer.length);
                    ssdp.receive(search);
                    byte[] reply = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\nLOCATION: http://127.0.0.1:"
                            + gateway.getAddress().getPort() + "/desc.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
                }
            } catch (IOException closed) {
                // the test ended
            }
        });
        answer.start();
        // Saved so the finally block can put the static fields back for the tests that run after
        // this one.
        String ssdpHost = UpnpManager.ssdpHost;
        int ssdpPort = UpnpManager.ssdpPort;
        UpnpManager.ssdpHost = "127.0.0.1";
        UpnpManager.ssdpPort = ssdp.getLocalPort();

        int rtspPort = Loopback.freePort();
        // Stored before the service starts, so the server it builds listens on this free port.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString("RtspPort", Integer.toString(rtspPort)).commit();
        USBCameraService service = TestHost.startService();
        TestHost.plug(TestHost.camera("Cam A"));
        assertTrue(TestHost.waitFor(() -> service.primaryCamera != null && service.previewWidth > 0, 10000));
        Loopback.startServer(service);
        try {
            // restartRtsp works as a toggle here: this call starts the streamer, and the call
            // after playback stops it.
            service.httpServer.restartRtsp();
            assertTrue(service.httpServer.rtspStreamer.isRunning());
            // The RTSP port's mapping, as startUpnp asks for it on a Wi-Fi network.
            UpnpManager manager = service.httpServer.upnpManager;
            // Runs on the manager's own executor, as the real start would, and the gateway logs
            // the SOAP call, so the wait below sees AddPortMapping with this port.
            manager.executor.execute(new UpnpPortMapTask(manager, rtspPort, "127.0.0.1", "USB Dual Camera for Android RTSP"));
            assertTrue(TestHost.waitFor(() -> actions.contains("AddPortMapping " + rtspPort), 10000));

            String url = "rtsp://127.0.0.1:" + rtspPort + "/live";
            // Played on another thread so this one stays free to poll; play returns either its
            // result or an exception's text, so a failure shows up in the assert message instead
            // of hanging.
            CompletableFuture<String> player = CompletableFuture.supplyAsync(() -> play(rtspPort, url));
            assertTrue(TestHost.waitFor(player::isDone, 15000));
            // "H264 RTP" means the SDP named H264 and the first video packet carried an RTP
            // version 2 header.
            assertEquals("H264 RTP", player.get());

            // RTSP off: its mapping goes.
            service.httpServer.restartRtsp();
            assertTrue(TestHost.waitFor(() -> actions.contains("DeletePortMapping " + rtspPort), 10000));
        } finally {
            // The SSDP fields are restored before the socket closes; closing it makes the answer
            // thread's receive throw and end.
            service.httpServer.stopServer();
            UpnpManager.ssdpHost = ssdpHost;
            UpnpManager.ssdpPort = ssdpPort;
            ssdp.close();
            gateway.stop(0);
        }
    }

    /** DESCRIBE, SETUP of the video track over TCP, PLAY; what the SDP names and whether an RTP packet follows. */
    private static String play(int port, String url) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // With a five-second read timeout, a silent server makes a read throw, and the
            // exception's text is returned.
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // CSeq rises by one per request, and response() consumes each whole answer, the SDP
            // body included, so the next read starts at the following message.
            out.write(("DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 1\r\n" + Loopback.AUTH + "Accept: application/sdp\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String sdp = response(in);
            // interleaved=0-1 asks for RTP on channel 0 and RTCP on channel 1 of this same TCP
            // connection.
            out.write(("SETUP " + url + "/trackID=0 RTSP/1.0\r\nCSeq: 2\r\n" + Loopback.AUTH + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            // Takes the digits after "Session: "; e.g. "Session: 4711;timeout=60" gives 4711.
            String session = response(in).replaceAll("(?s).*Session: (\\d+).*", "$1");
            out.write(("PLAY " + url + " RTSP/1.0\r\nCSeq: 3\r\n" + Loopback.AUTH + "Session: " + session + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            response(in);
            // The first interleaved packet on the video channel: an RTP version 2 header.
            while (in.readUnsignedByte() != '$' || in.readUnsignedByte() != 0) {
                // audio or padding
            }
            // Skips the frame's two-byte length, so the next byte is the first byte of the RTP
            // header.
            in.readUnsignedShort();
            // The top two bits of that byte hold the RTP version; e.g. 0x80 >> 6 is 2. If the SDP
            // lacks H264, the whole SDP is returned so the assert shows it.
            return (sdp.contains("H264") ? "H264" : sdp) + ((in.readUnsignedByte() >> 6) == 2 ? " RTP" : "");
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** One RTSP response, header and body, as text. */
    private static String response(DataInputStream in) throws IOException {
        // Reads one byte at a time up to the blank line, so no byte past the header is taken from
        // the stream and the body or interleaved data stays for the next read.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            head.write(in.readUnsignedByte());
        }
        String text = head.toString(StandardCharsets.US_ASCII);
        String length = text.replaceAll("(?s).*Content-Length: (\\d+).*", "$1");
        // replaceAll returns the text unchanged when no Content-Length matches, so equality means
        // there is no body; "Content-Length: 120" reads exactly 120 more bytes.
        if (!length.equals(text)) {
            byte[] body = new byte[Integer.parseInt(length)];
            in.readFully(body);
            text += new String(body, StandardCharsets.US_ASCII);
        }
        return text;
    }
}
