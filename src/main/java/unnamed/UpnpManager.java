/*
 * Keeps TCP port mappings for the camera server on the local router by UPnP. addPortMapping first
 * calls discover, which sends an SSDP search, reads the LOCATION of each reply and takes a control
 * URL and service type from the device description. Those two fields feed every SOAP call, so no
 * mapping is attempted until discovery succeeds. Successful mappings go into portMappings under
 * its own lock; deletePortMapping and deleteAll remove them from that table and then from the
 * router.
 */
package unnamed;

import android.util.SparseIntArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The camera server's UPnP port mappings on the router: finds the Internet Gateway Device with
 * SSDP, reads its description for the WANIPConnection (or WANPPPConnection) control URL, and asks
 * it by SOAP for the external address and to add or delete TCP port mappings. portMappings maps
 * each mapped internal port to its external port. Everything runs on executor.
 */
public final class UpnpManager {
    /** Where the SSDP search goes: the multicast group, or a single host. */
    public static String ssdpHost = "239.255.255.250";
    /**
     * Public and not final, like ssdpHost, so the search target can be changed; 1900 is the
     * standard SSDP port.
     */
    public static int ssdpPort = 1900;

    /**
     * readDescription tries these types in this order, so a gateway listing WANIPConnection:2 is
     * driven through it even if it also offers version 1 or PPP.
     */
    public static final String[] SERVICE_TYPES = {
            "urn:schemas-upnp-org:service:WANIPConnection:2",
            "urn:schemas-upnp-org:service:WANIPConnection:1",
            "urn:schemas-upnp-org:service:WANPPPConnection:1"};

    public final CameraHttpServer server;
    /**
     * One thread runs posted tasks one by one in posting order, so a clean-up posted after a
     * mapping task runs after that mapping.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile so a read on another thread sees the latest write; null before a query, after a
     * failed query and after deleteAll.
     */
    public volatile String externalAddress;
    /**
     * SparseIntArray has no locking of its own, so this class locks on the array around each
     * access.
     */
    public final SparseIntArray portMappings = new SparseIntArray();
    /**
     * Null until readDescription succeeds; discover's early return depends on it, so a successful
     * search happens once per manager.
     */
    public String controlUrl;
    public String serviceType;

    public UpnpManager(CameraHttpServer server) {
        this.server = server;
    }

    /** Finds the gateway's control URL once; false when no gateway answers. */
    public boolean discover() {
        if (controlUrl != null) {
            return true;
        }
        // MX: 2 lets gateways wait up to 2 seconds before answering, which fits inside the 3000 ms
        // receive timeout set below.
        String request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n"
                + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n";
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            byte[] data = request.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ssdpHost), ssdpPort));
            byte[] buffer = new byte[2048];
            // Reads replies until one yields a usable description. Each receive waits up to 3
            // seconds, so the loop ends only on success, a timeout or an error.
            while (true) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                String location = headerValue(new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII), "LOCATION");
                if (location != null && readDescription(location)) {
                    return true;
                }
            }
        } catch (SocketTimeoutException timeout) {
            // No usable reply in time; controlUrl stays null, so the next call searches again.
            return false;
        } catch (Exception error) {
            return false;
        }
    }

    // Picks the first WAN connection service of the device description and its control URL.
    private boolean readDescription(String location) throws Exception {
        String description = new String(readAll(new URL(location).openStream()), StandardCharsets.UTF_8);
        for (String type : SERVICE_TYPES) {
            int at = description.indexOf("<serviceType>" + type + "</serviceType>");
            if (at < 0) {
                continue;
            }
            // Limits the controlURL search to this service's element, so a later service's URL is
            // not taken for this one.
            int end = description.indexOf("</service>", at);
            Matcher control = Pattern.compile("<controlURL>\\s*([^<]*?)\\s*</controlURL>").matcher(description.substring(at, end < 0 ? description.length() : end));
            if (control.find()) {
                Matcher base = Pattern.compile("<URLBase>\\s*([^<]*?)\\s*</URLBase>").matcher(description);
                URL baseUrl = new URL(base.find() && !base.group(1).isEmpty() ? base.group(1) : location);
                controlUrl = new URL(baseUrl, control.group(1)).toString();
                serviceType = type;
                return true;
            }
        }
        return false;
    }

    /** Reads the gateway's external address into externalAddress. */
    public String queryExternalAddress() {
        try {
            String reply = soap("GetExternalIPAddress", "");
            externalAddress = elementValue(reply, "NewExternalIPAddress");
        } catch (Exception error) {
            externalAddress = null;
        }
        return externalAddress;
    }

    /**
     * Maps an external TCP port to port on host, trying the same external port first and then the
     * next ones while the gateway refuses; the external port, or -1.
     */
    public int addPortMapping(int port, String host, String description) {
        if (!discover()) {
            return -1;
        }
        // The internal port stays fixed and only the external one moves: port 8080 tries 8080
        // through 8089, while port 65530 tries only 65530 through 65535.
        for (int externalPort = port; externalPort < port + 10 && externalPort <= 65535; externalPort++) {
            try {
                // A lease duration of 0 asks for a mapping without expiry, so it lasts until
                // deleted.
                soap("AddPortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + externalPort
                        + "</NewExternalPort><NewProtocol>TCP</NewProtocol><NewInternalPort>" + port
                        + "</NewInternalPort><NewInternalClient>" + host + "</NewInternalClient><NewEnabled>1</NewEnabled>"
                        + "<NewPortMappingDescription>" + escape(description) + "</NewPortMappingDescription>"
                        + "<NewLeaseDuration>0</NewLeaseDuration>");
                synchronized (portMappings) {
                    // Keyed by internal port, so mapping the same port again replaces the recorded
                    // external port.
                    portMappings.put(port, externalPort);
                }
                queryExternalAddress();
                return externalPort;
            } catch (Exception refused) {
            }
        }
        return -1;
    }

    /** Deletes the mapping made for an internal port, if there is one. */
    public void deletePortMapping(int port) {
        int externalPort;
        synchronized (portMappings) {
            // Removed before the SOAP call, so the entry is forgotten even if the router's delete
            // fails.
            externalPort = portMappings.get(port, -1);
            portMappings.delete(port);
        }
        // Without a control URL, discovery never succeeded and there is nothing to tell the
        // router.
        if (externalPort <= 0 || controlUrl == null) {
            return;
        }
        try {
            soap("DeletePortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + externalPort
                    + "</NewExternalPort><NewProtocol>TCP</NewProtocol>");
        } catch (Exception error) {
        }
    }

    /** Deletes every mapping this manager made. */
    public void deleteAll() {
        int[] ports;
        synchronized (portMappings) {
            // Keys are copied under the lock and deleted afterwards, because deletePortMapping
            // takes the lock itself and shrinks the array.
            ports = new int[portMappings.size()];
            for (int i = 0; i < ports.length; i++) {
                ports[i] = portMappings.keyAt(i);
            }
        }
        for (int port : ports) {
            deletePortMapping(port);
        }
        externalAddress = null;
    }

    // Posts one SOAP action to the control URL; the reply body, or an exception on an HTTP error.
    private String soap(String action, String arguments) throws Exception {
        // The action element's namespace must match the serviceType used in the SOAPAction header
        // below.
        String body = "<?xml version=\"1.0\"?>\r\n<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + " xmlns:u=\""
                + serviceType + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(controlUrl).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPAction", "\"" + serviceType + "#" + action + "\"");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int code = connection.getResponseCode();
            // Any non-200 reply, SOAP faults included, becomes an exception; addPortMapping takes
            // it as a refusal and tries the next port.
            if (code != 200) {
                throw new Exception(action + " failed: HTTP " + code);
            }
            return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream input) throws Exception {
        try (InputStream in = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0.
            for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static String headerValue(String response, String name) {
        for (String line : response.split("\r\n")) {
            int colon = line.indexOf(':');
            // Only the header name is upper-cased, so callers pass the name in upper case;
            // "Location:" then matches "LOCATION".
            if (colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.US).equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String elementValue(String xml, String name) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + name + ">\\s*([^<]*?)\\s*</(?:\\w+:)?" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String escape(String text) {
        // The ampersand is replaced first so the entities added next are not escaped again: "A&B
        // <cam>" becomes "A&amp;B &lt;cam&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
