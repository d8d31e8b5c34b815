/*
 * Runs an HTTP or HTTPS server on the device and fans camera video and microphone audio out to
 * viewers and publishers. startServer opens the listening socket for an HttpServerThread, and each
 * accepted socket comes to handleRequest, which either answers once and closes or parks the socket
 * in the MJPEG, FLV, Opus or snapshot list. Encoded frames enter through sendH264Frame,
 * sendHevcFrame and sendAudioFrame. They go to FLV clients through FlvPublisher and onSend, to the
 * RTMP and SRT publishers and to the RTSP streamer, while the needs* checks tell callers which
 * encoders must run. stopServer reverses startServer but leaves the publishers running.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.OggOpus.Codec;
import com.gallalio.android.OpenH264.Encoder;
import com.gallalio.android.RTMPPublisher.FlvPublisher;
import com.gallalio.android.RTMPPublisher.ISendCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTMPPublisher.SRTPublisher;
import com.gallalio.android.RTSPStreaming.IStatusCallback;
import com.gallalio.android.RTSPStreaming.RTSPStreaming;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.SettingsActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Implements ISendCallback so FlvPublisher can hand muxed FLV data back through onSend, and
 * IStatusCallback so the RTSP streamer can report connections, readiness and session counts
 * through onConnection, onPrepared and onSessionCount.
 */
public final class CameraHttpServer implements ISendCallback, IStatusCallback {

    /**
     * Created in the constructor only when a WifiManager exists, so it can be null. startServer
     * acquires it only when it is not held, and stopServer releases it only when it is held.
     */
    public WifiManager.MulticastLock multicastLock;
    public WeakReference activityRef;
    /**
     * Points at whichever client dialog is open. dismissDialog closes and clears it before a new
     * dialog is stored, so the two dialog builders never leave two dialogs showing.
     */
    public WeakReference dialogRef;
    public boolean serverStarted;
    /**
     * Set by restartRtsp when the RTSP server was given PEM certificate and key paths. It is reset
     * to false before each RTSP start attempt.
     */
    public boolean usingCertFiles;
    public final SharedPreferences prefs;
    public String userName;
    public String password;
    public String pageTitle;
    /**
     * Either empty, which turns authentication off in handleRequest, or "Basic " followed by the
     * Base64 of user:password. startServer builds it.
     */
    public String authHeader;
    /**
     * The main page template after placeholder substitution. It is filled on the first request for
     * the page and cleared by startServer, so a changed title or language is picked up on restart.
     */
    public String cachedMainPage;
    public final WeakReference contextRef;
    public final UpnpManager upnpManager;
    public final Handler mainHandler;
    /**
     * Output listeners handed to the hardware encoders. The second constructor argument (0, 1, 2)
     * pairs each one with avcEncoder, hevcEncoder or av1Encoder, in the matching configure method.
     */
    public final FrameDispatcher avcOutputListener;
    public final FrameDispatcher hevcOutputListener;
    public final FrameDispatcher av1OutputListener;
    /**
     * Reposted with a ten-second delay on every onPrepared call. removeCallbacks runs first, so
     * only one pending copy exists at a time.
     */
    public final ServerTask preparedCheckTask;
    public final ServerTask refreshTask;
    /**
     * Copy-on-write lists, so the HTTP side can add sockets while sending threads iterate. Each
     * iteration works on a snapshot, and clients whose writes failed are removed afterwards in a
     * single removeAll.
     */
    public final CopyOnWriteArrayList mjpegClients;
    public final CopyOnWriteArrayList flvClients;
    public final CopyOnWriteArrayList opusClients;
    /**
     * Raw sockets, not ClientConnection objects, that are waiting for a JPEG. hasMjpegClients
     * counts them, and stopServer closes any that remain.
     */
    public final CopyOnWriteArrayList snapshotSockets;
    /**
     * Scratch lists reused on every frame to collect clients whose write failed. Each is cleared
     * at the start of its use rather than reallocated per frame.
     */
    public final ArrayList failedFlvClients;
    public final ArrayList failedOpusClients;
    public final ArrayList spareClients;
    /**
     * RTSP sessions keyed by session id. Access is synchronized on the array itself, because
     * onConnection writes it from the RTSP callback while getRtspClients reads it.
     */
    public final SparseArray rtspSessions;
    public ConnectivityReceiver connectivityReceiver;
    public HttpServerThread serverThread;
    public WeakReference serviceRef;
    /**
     * Frame size defaults of 640x480. configWidth and configHeight hold the size last passed to
     * updateFormatConfig, and restartRtsp hands them to the RTSP server.
     */
    public int defaultWidth;
    public int defaultHeight;
    public int configWidth;
    public int configHeight;
    /**
     * Both stay zero until setAudioFormat sets them. While either is zero, sendAudioFrame does
     * nothing, /audio.opus answers 404 and the FLV file header announces no audio.
     */
    public int audioSampleRate;
    public int audioChannels;
    /**
     * The Opus codec's encoderHandle is zero while its encoder is closed, and every open and close
     * call below checks that handle first.
     */
    public final Codec oggOpusCodec;
    public final Encoder h264Encoder;
    public final StreamEncoder hevcEncoder;
    public final StreamEncoder av1Encoder;
    public final StreamEncoder avcEncoder;
    public final com.gallalio.android.Adts.Encoder aacEncoder;
    public final CopyOnWriteArrayList rtmpPublishers;
    public final CopyOnWriteArrayList srtPublishers;
    public final FlvPublisher flvPublisher;
    public final RTSPStreaming rtspStreamer;
    /**
     * Number of active RTSP sessions as reported by onSessionCount. It is volatile because the
     * RTSP callback writes it while the sending paths and status pages read it.
     */
    public volatile int sessionCount;
    /**
     * Filled by startUpnp from AppUtils.getLocalIpAddresses on an ordinary network. It is set to
     * null on a hotspot or cellular connection.
     */
    public SparseArray networkInfos;
    /**
     * Profile value 1, 2 or 3. configAvc maps it from the hw_encoder_profile preference index 0, 1
     * or 2 and passes it to the hardware AVC encoder.
     */
    public int hwEncoderProfile;
    public boolean useHwEncoder;
    public final ExecutorService ioExecutor;
    public final ExecutorService backgroundExecutor;
    public int connectivityEventCount;
    public volatile boolean stopping;
    /**
     * Direct buffers holding the length-prefixed form of the latest HEVC or AVC frame. Each is
     * regrown to twice the incoming frame length when too small, and reused otherwise.
     */
    public ByteBuffer hevcBuffer;
    public ByteBuffer avcBuffer;
    public ByteBuffer spareBuffer;
    /**
     * Codec choice per output, matching the labels in buildServerInfo: 0 is H.264, 1 is HEVC and 2
     * is AV1. updateFormatConfig drops 1 or 2 back to 0 when the size is unsupported.
     */
    public int rtmpFormat;
    public int srtFormat;
    /**
     * True once the format preferences have been read for the current configWidth and
     * configHeight. A size change clears it, so updateFormatConfig reads them again.
     */
    public boolean configApplied;
    public int flvFormat;
    public boolean rtspUseHevc;
    /**
     * Set by onPrepared and cleared when the RTSP session count reaches zero or RTSP stops.
     * isRtspActive treats a prepared stream as active even before any session exists.
     */
    public volatile boolean streamPrepared;
    /**
     * Uses the US locale so day and month names stay in English, as HTTP dates require. Every
     * header builder shares this one formatter through getHttpDate.
     */
    public static final SimpleDateFormat HTTP_DATE_FORMAT;
    /**
     * Plays the most recently uploaded voice clip. A new upload releases the previous player
     * before creating the next one.
     */
    public MediaPlayer voicePlayer;

    /**
     * Only builds objects and reads no credentials; the user name, password and title get their
     * real values in startServer. The service is held through a WeakReference, so later code
     * checks contextRef.get() for null before using it.
     */
    public CameraHttpServer(USBCameraService service) {
        // A handle of 0 marks the Opus encoder as closed. sendAudioFrame opens it on first use,
        // and setAudioFormat and stopServer close it only when the handle is non-zero.
        Codec codec = new Codec();
        codec.encoderHandle = 0L;
        this.oggOpusCodec = codec;
        this.mjpegClients = new CopyOnWriteArrayList();
        this.flvClients = new CopyOnWriteArrayList();
        this.opusClients = new CopyOnWriteArrayList();
        this.snapshotSockets = new CopyOnWriteArrayList();
        this.rtspSessions = new SparseArray();
        this.ioExecutor = Executors.newSingleThreadExecutor();
        this.failedFlvClients = new ArrayList();
        this.spareClients = new ArrayList();
        this.failedOpusClients = new ArrayList();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.pageTitle = "";
        this.userName = "admin";
        this.password = "admin";
        this.authHeader = "";
        // The software H.264 encoder starts closed (handle 0) with a 2000 ms key-frame interval.
        // configureAvc opens it when hardware encoding is off or fails.
        Encoder encoder = new Encoder();
        encoder.handle = 0L;
        encoder.failCount = 0;
        encoder.keyFrameIntervalMs = 2000;
        encoder.lastKeyFrameTime = 0L;
        this.h264Encoder = encoder;
        this.av1Encoder = new StreamEncoder("video/av01");
        this.hevcEncoder = new StreamEncoder("video/hevc");
        this.avcEncoder = new StreamEncoder("video/avc");
        this.hwEncoderProfile = 1;
        this.useHwEncoder = false;
        this.serverStarted = false;
        this.defaultWidth = 640;
        this.defaultHeight = 480;
        this.configWidth = 0;
        this.configHeight = 0;
        this.audioSampleRate = 0;
        this.audioChannels = 0;
        this.connectivityEventCount = 0;
        this.stopping = false;
        this.rtmpPublishers = new CopyOnWriteArrayList();
        this.srtPublishers = new CopyOnWriteArrayList();
        this.flvPublisher = new FlvPublisher();
        this.rtspStreamer = new RTSPStreaming();
        this.sessionCount = 0;
        this.streamPrepared = false;
        this.rtspUseHevc = false;
        this.srtFormat = 0;
        this.rtmpFormat = 0;
        this.flvFormat = 0;
        this.configApplied = false;
        this.aacEncoder = new com.gallalio.android.Adts.Encoder();
        this.backgroundExecutor = Executors.newSingleThreadExecutor();
        // Indices 0, 1 and 2 bind each dispatcher to the AVC, HEVC and AV1 outputs respectively.
        this.avcOutputListener = new FrameDispatcher(this, 0);
        this.hevcOutputListener = new FrameDispatcher(this, 1);
        this.av1OutputListener = new FrameDispatcher(this, 2);
        this.preparedCheckTask = new ServerTask(this, 1);
        this.hevcBuffer = null;
        this.avcBuffer = null;
        this.refreshTask = new ServerTask(this, 3);
        this.contextRef = new WeakReference(service);
        this.upnpManager = new UpnpManager(this);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(service);
        WifiManager manager = (WifiManager)service.getApplicationContext().getSystemService("wifi");
        if (manager != null) {
            this.multicastLock = manager.createMulticastLock("ipcamera_server_multicastLock");
            // With reference counting, every acquire needs its own release. The isHeld guards in
            // startServer and stopServer keep the count at zero or one.
            this.multicastLock.setReferenceCounted(true);
        }
    }

    /**
     * Builds the header for a complete 200 response. contentLength must be the body's byte count,
     * so callers pass getBytes().length rather than the string length. Connection: close matches
     * the one-request-per-socket handling in handleRequest.
     */
    public static String buildHttpHeader(int contentLength, String contentType) {
        StringBuilder header = new StringBuilder("HTTP/1.0 200 OK\r\nServer: USB Dual Camera Server from ");
        header.append(getDeviceInfo());
        header.append("\r\nConnection: close\r\nMax-Age: 0\r\nExpires: 0\r\nDate: ");
        header.append(getHttpDate());
        header.append("\r\nCache-Control: no-cache, private\r\nPragma: no-cache\r\nContent-Type: ");
        header.append(contentType);
        header.append("\r\nContent-Length: ");
        return header.append(contentLength).append("\r\n\r\n").toString();
    }

    /**
     * Shows the given connections' addresses and user agents in a list dialog, or a toast when the
     * list is empty. Tapping a row goes to ClientItemClickListener with the same entry maps, and
     * Back goes to DialogCancelListener. Any dialog already open is dismissed before the new one
     * is stored and shown.
     */
    public static void showClientList(CameraHttpServer server, Context context, List clients, String title) {
        if (clients.isEmpty()) {
            Toast.makeText(context, R.string.no_client, Toast.LENGTH_LONG).show();
            return;
        }

        ArrayList entryList = new ArrayList();
        Iterator connIter = clients.iterator();
        while (connIter.hasNext()) {
            ClientConnection conn = (ClientConnection)connIter.next();
            HashMap entry = new HashMap();
            entry.put("address", conn.getAddress());
            entry.put("useragent", conn.userAgent);
            entryList.add(entry);
        }

        // simple_list_item_2 shows two lines per row, fed from the address and useragent keys in
        // that order.
        SimpleAdapter adapter = new SimpleAdapter(context, entryList, android.R.layout.simple_list_item_2, new String[]{"address", "useragent"}, new int[]{android.R.id.text1, android.R.id.text2});
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(title)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.back, new DialogCancelListener(server, 0, context))
            .setAdapter(adapter, null)
            .create();
        ListView listView = dialog.getListView();
        listView.setOnItemClickListener(new ClientItemClickListener(server, 1, entryList));
        server.dismissDialog();
        server.dialogRef = new WeakReference(dialog);
        dialog.show();
    }

    static {
        HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    }

    public static String getDeviceInfo() {
        // Used in every Server header and in the Basic realm: the model name followed by "level"
        // and the SDK number.
        return Build.MODEL + " level " + Build.VERSION.SDK_INT;
    }

    public static String getHttpDate() {
        Date date = new Date(System.currentTimeMillis());
        return HTTP_DATE_FORMAT.format(date);
    }

    /**
     * Uses the hostname preference after MainFragment.toLocalHostname has processed it. When the
     * preference is empty, or becomes empty after that step, it falls back to
     * MainFragment.getDeviceHostname.
     */
    public static String getHostname(Context context) {
        String hostname = PreferenceManager.getDefaultSharedPreferences(context).getString("hostname", "");
        if (TextUtils.isEmpty(hostname)) {
            return MainFragment.getDeviceHostname(context);
        }

        String sanitized = MainFragment.toLocalHostname(hostname);
        if (TextUtils.isEmpty(sanitized)) {
            return MainFragment.getDeviceHostname(context);
        }

        return sanitized;
    }

    /**
     * Picks a MIME type from the text after the last dot. Three extensions are fixed before the
     * platform map is asked. A name without a dot uses the whole name as the extension, because
     * lastIndexOf returns -1. A null result makes the static-file path in handleRequest answer
     * 404.
     */
    public static String getMimeType(String fileName) {
        try {
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (extension.equals("js")) {
                return "text/javascript";
            }

            if (extension.equals("swf")) {
                return "application/x-shockwave-flash";
            }

            if (extension.equals("xml")) {
                return "application/xml";
            }

            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            if (mimeTypeMap.hasExtension(extension)) {
                return mimeTypeMap.getMimeTypeFromExtension(extension);
            }
        } catch (Exception mimeError) {
        }

        return null;
    }

    // Answers a request with the whole stream or, if a Range header is present, with the requested byte range
    public static void writeRangedStream(BufferedInputStream input, long totalLength, OutputStream output, String contentType, HttpRequest request) throws IOException {
        // Only the first range of a comma list is served. substring(6) drops the six characters of
        // "bytes=", so "bytes=0-499, 600-" gives the range "0-499".
        String rangeHeader = request.getHeader("Range");
        if (rangeHeader != null && rangeHeader.length() > 6) {
            String range = rangeHeader.split(",")[0].substring(6);
            String[] bounds = range.split("-");
            long start;
            long end;
            try {
                // How split treats each form: "100-200" gives two parts, and "-500" gives ["",
                // "500"], which is a suffix request. "500-" loses its trailing empty part and
                // gives ["500"], which the last branch handles.
                if (bounds.length == 2) {
                    start = !bounds[0].isEmpty() ? Long.parseLong(bounds[0]) : -1L;
                    end = !bounds[1].isEmpty() ? Long.parseLong(bounds[1]) : -1L;
                } else if (bounds[0].isEmpty()) {
                    start = -1L;
                    end = -1L;
                } else if (range.startsWith("-")) {
                    end = Long.parseLong(bounds[0]);
                    start = -1L;
                } else {
                    start = Long.parseLong(bounds[0]);
                    end = -1L;
                }

                // Open ends are resolved against totalLength. With 1000 bytes, "-200" becomes 800
                // to 999, and a suffix longer than the file starts at 0. "500-" becomes 500 to
                // 999.
                if (start == -1L && end != -1L) {
                    start = Math.max(0L, totalLength - end);
                    end = totalLength - 1L;
                } else if (end == -1L && start != -1L) {
                    end = totalLength - 1L;
                }
            } catch (Exception rangeError) {
                // A range number that fails to parse ends the call without writing anything. The
                // callers then flush and close the socket.
                return;
            }

            // A range past the end is cut at the end; one that starts past it can't be served.
            end = Math.min(end, totalLength - 1L);
            if (start >= totalLength) {
                output.write(("HTTP/1.0 416 Range Not Satisfiable\r\nConnection: close\r\nContent-Range: bytes */" + totalLength + "\r\n\r\n").getBytes());
                input.close();
                return;
            }

            // Reversed ranges such as "500-100", and any negative value left over, close the
            // stream without a response.
            if (start > end || start < 0L || end < 0L) {
                input.close();
                return;
            }

            byte[] buffer = new byte[8192];
            // The range is inclusive at both ends: 800 to 999 is 200 bytes, and that count is also
            // sent as Content-Length.
            long remaining = end - start + 1L;
            input.skip(start);
            StringBuilder header = new StringBuilder("HTTP/1.0 206 Partial Content\r\nServer: USB Dual Camera Server from ");
            header.append(getDeviceInfo());
            header.append("\r\nConnection: close\r\nAccept-Ranges:bytes\r\nDate: ");
            header.append(getHttpDate());
            header.append("\r\nCache-Control: no-cache, private\r\nPragma: no-cache\r\nContent-Type: application/octet-stream\r\nContent-Range:bytes ");
            header.append(start);
            header.append("-").append(end).append("/");
            output.write(header.append(totalLength).append("\r\nContent-Length: ").append(remaining).append("\r\n\r\n").toString().getBytes());
            // No read asks for more than what is left, so the last read stops exactly at end. With
            // 200 bytes remaining there is one read of 200; with 10000 there is a read of 8192,
            // then one of 1808.
            int chunkSize = remaining < 8192L ? (int)remaining : 8192;
            while (remaining > 0L) {
                int bytesRead = input.read(buffer, 0, chunkSize);
                // A stream that ends early stops the response with fewer bytes than Content-Length
                // announced.
                if (bytesRead <= 0) {
                    return;
                }

                output.write(buffer, 0, bytesRead);
                output.flush();
                remaining -= bytesRead;
                if (remaining < chunkSize) {
                    chunkSize = (int)remaining;
                }
            }

            return;
        }

        // Without a usable Range header the whole stream is sent as a 200 response. Accept-Ranges
        // is included so players can seek with later ranged requests.
        output.write(("HTTP/1.0 200 OK\r\nServer: USB Dual Camera Server from " + getDeviceInfo()
                + "\r\nConnection: close\r\nMax-Age: 0\r\nExpires: 0\r\nDate: " + getHttpDate()
                + "\r\nCache-Control: no-cache, private\r\nPragma: no-cache\r\nAccept-Ranges: bytes\r\nContent-Type: "
                + contentType + "\r\nContent-Length: " + totalLength + "\r\n\r\n").getBytes());
        byte[] buffer = new byte[4096];
        for (int bytesRead = input.read(buffer); bytesRead != -1; bytesRead = input.read(buffer)) {
            output.write(buffer, 0, bytesRead);
            output.flush();
        }
    }

    /**
     * Returns true only when the format changed. The AAC encoder is closed, and the Opus encoder
     * too if its handle is open, so each reopens at the new rate: AAC in sendAudioFrame when
     * isOpen is false, Opus when its handle is zero. Unchanged values leave both encoders running.
     */
    public final boolean setAudioFormat(int sampleRate, int channels) {
        if (this.audioSampleRate == sampleRate && this.audioChannels == channels) {
            return false;
        }

        this.audioSampleRate = sampleRate;
        this.audioChannels = channels;
        this.aacEncoder.close();
        Codec codec = this.oggOpusCodec;
        if (codec.encoderHandle != 0L) {
            codec.closeEncoder();
        }

        return true;
    }

    /**
     * Returns true when the format preferences were read again, and false when this size was
     * already configured. Every output that prefers HEVC or AV1 falls back to H.264 if
     * VideoEncoder.supportsResolution rejects the size. For example, rtmp_format "1" at a size
     * HEVC can't encode ends as 0.
     */
    public final boolean updateFormatConfig(int width, int height) {
        if (this.configWidth != width || this.configHeight != height) {
            this.configApplied = false;
        }

        this.configWidth = width;
        this.configHeight = height;
        if (this.configApplied) {
            return false;
        }

        this.configApplied = true;
        SharedPreferences prefs = this.prefs;
        this.rtmpFormat = AppUtils.parseIntOrDefault(0, prefs.getString("rtmp_format", "0"));
        this.srtFormat = AppUtils.parseIntOrDefault(0, prefs.getString("srt_format", "0"));
        this.flvFormat = AppUtils.parseIntOrDefault(0, prefs.getString("flv_format", "0"));
        this.rtspUseHevc = "1".equals(prefs.getString("rtsp_format", "0"));
        // One HEVC check covers every output that chose HEVC. RTSP has only its HEVC flag, which
        // is cleared along with the others.
        if ((this.rtmpFormat == 1 || this.srtFormat == 1 || this.flvFormat == 1 || this.rtspUseHevc) && !VideoEncoder.supportsResolution(width, height, "video/hevc")) {
            if (this.rtmpFormat == 1) {
                this.rtmpFormat = 0;
            }

            if (this.flvFormat == 1) {
                this.flvFormat = 0;
            }

            if (this.srtFormat == 1) {
                this.srtFormat = 0;
            }

            this.rtspUseHevc = false;
        }

        // AV1 is checked only for RTMP and FLV, the only outputs where value 2 is used.
        if ((this.rtmpFormat == 2 || this.flvFormat == 2) && !VideoEncoder.supportsResolution(width, height, "video/av01")) {
            if (this.rtmpFormat == 2) {
                this.rtmpFormat = 0;
            }

            if (this.flvFormat == 2) {
                this.flvFormat = 0;
            }
        }

        return true;
    }

    /**
     * True only when startServer actually created a TLS socket. A failed certificate load leaves a
     * plain socket, so this returns false even if the enable_https preference is on.
     */
    public final boolean isHttpsEnabled() {
        HttpServerThread thread = this.serverThread;
        return thread != null && thread.serverSocket instanceof SSLServerSocket;
    }

    /**
     * True if any RTMP or SRT publisher has its restarting flag set. It iterates copy-on-write
     * snapshots, so publishers added or removed concurrently don't disturb the loop.
     */
    public final boolean isAnyPublisherRetrying() {
        Iterator rtmpIterator = this.rtmpPublishers.iterator();
        while (rtmpIterator.hasNext()) {
            if (((RTMPPublisher)rtmpIterator.next()).restarting) {
                return true;
            }
        }

        Iterator srtIterator = this.srtPublishers.iterator();
        while (srtIterator.hasNext()) {
            if (((SRTPublisher)srtIterator.next()).restarting) {
                return true;
            }
        }

        return false;
    }

    public final boolean hasRtmpOrSrt() {
        return this.isRtmpConnected() || this.isSrtConnected();
    }

    /**
     * Checks the publishing flag, which getPublisherUrls also treats as a live state next to
     * isRunning and restarting.
     */
    public final boolean isAnyPublisherConnecting() {
        Iterator rtmpIterator = this.rtmpPublishers.iterator();
        while (rtmpIterator.hasNext()) {
            if (((RTMPPublisher)rtmpIterator.next()).publishing) {
                return true;
            }
        }

        Iterator srtIterator = this.srtPublishers.iterator();
        while (srtIterator.hasNext()) {
            if (((SRTPublisher)srtIterator.next()).publishing) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a full 404 response around the www/404.html asset, or around a short text when the
     * assets or the file can't be read. Content-Length is the page's byte count in the default
     * charset, matching the getBytes call used by the callers that write it.
     */
    public final String notFoundResponse() {
        String page = "404 :(";
        try {
            AssetManager assets = this.getAssets();
            if (assets != null) {
                InputStream pageInput = assets.open("www/404.html");
                SparseArray typeNames = AppUtils.deviceTypeNames;
                ByteArrayOutputStream pageOutput = new ByteArrayOutputStream();
                AppUtils.copyStream(pageInput, pageOutput);
                page = pageOutput.toString("UTF-8");
            }
        } catch (Exception pageError) {
        }

        return "HTTP/1.0 404 NOT FOUND\r\nServer: USB Dual Camera Server from " + getDeviceInfo()
                + "\r\nConnection: close\r\nMax-Age: 0\r\nExpires: 0\r\nDate: " + getHttpDate()
                + "\r\nCache-Control: no-cache, private\r\nPragma: no-cache\r\nContent-Type: text/html\r\nContent-Length: "
                + page.getBytes().length + "\r\n\r\n" + page + "\r\n\r\n";
    }

    /**
     * Builds the HTML list items for /getarchives. With a storage target it walks the document
     * tree: IPC_*.jpg files link to /get/, IPS_*.mp4 files to /media/, and IPS_*.mp4 files in the
     * MD folder to /media/md/. Unreadable files appear in bold without a link. Without a target,
     * when AppUtils.targetsAndroid10OrLater is true, MediaStore rows are listed instead. An empty
     * result becomes one placeholder item.
     */
    public final String buildArchiveList() {
        Context context = (Context)this.contextRef.get();
        if (context == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder(512);
        DocumentFile archiveRoot = SettingsActivity.getStorageTarget(context);
        if (archiveRoot != null) {
            DocumentFile motionNode = null;
            for (DocumentFile child : archiveRoot.listFiles()) {
                // Looks for the MD subfolder first, so the archive count below can leave it out
                // and the motion section can follow.
                if ("MD".equals(child.getName())) {
                    motionNode = child;
                    break;
                }
            }

            boolean hasMotionNode = motionNode != null && motionNode.exists();
            if (archiveRoot.exists()) {
                ArchiveEntry[] entries = ArchiveEntry.fromNodes(archiveRoot.listFiles());
                builder.append("<li><strong>");
                builder.append(this.getResString(R.string.archives));
                builder.append(" (");
                // The count covers every entry in the root, minus one for the MD folder when it
                // exists. For example, 6 entries including MD shows (5). Files that match neither
                // name pattern are still counted, though not listed.
                builder.append(hasMotionNode ? entries.length - 1 : entries.length);
                builder.append(")</strong></li>");
                for (ArchiveEntry entry : entries) {
                    DocumentFile node = entry.node;
                    String name = node.getName();
                    if (node.isFile() && name != null) {
                        if (name.endsWith(".jpg") && name.startsWith("IPC_")) {
                            if (node.canRead()) {
                                // Uri.encode is applied to the href only; the visible link text is
                                // the raw name.
                                builder.append("<li><a href=\"" + "/get/" + Uri.encode(name) + "\" target=\"_blank\">" + name + "</a></li>");
                            } else {
                                builder.append("<li><a href=\"javascript:void(0)\"><strong>" + name + "</strong></a></li>");
                            }
                        } else if (name.endsWith(".mp4") && name.startsWith("IPS_")) {
                            if (node.canRead()) {
                                builder.append("<li><a href=\"" + "/media/" + Uri.encode(name) + "\" target=\"_blank\">" + name + "</a></li>");
                            } else {
                                builder.append("<li><a href=\"javascript:void(0)\"><strong>" + name + "</strong></a></li>");
                            }
                        }
                    }
                }
            }

            if (motionNode != null && motionNode.exists()) {
                ArchiveEntry[] motionEntries = ArchiveEntry.fromNodes(motionNode.listFiles());
                builder.append("<li><strong>");
                builder.append(this.getResString(R.string.motion_detection));
                builder.append(" (");
                builder.append(motionEntries.length);
                builder.append(")</strong></li>");
                for (ArchiveEntry entry : motionEntries) {
                    DocumentFile node = entry.node;
                    String name = node.getName();
                    if (node.isFile() && name != null && name.endsWith(".mp4") && name.startsWith("IPS_")) {
                        if (node.canRead()) {
                            builder.append("<li><a href=\"" + "/media/md/" + Uri.encode(name) + "\" target=\"_blank\">" + name + "</a></li>");
                        } else {
                            builder.append("<li><a href=\"javascript:void(0)\"><strong>" + name + "</strong></a></li>");
                        }
                    }
                }
            }
        } else if (AppUtils.targetsAndroid10OrLater(context)) {
            // MediaStore branch: videos whose relative path starts with the MD folder go to the
            // motion section, and everything else to archives. Neither heading shows a count here.
            ArrayList videoEntries = AppUtils.queryDualCameraRecordings(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            ArrayList imageEntries = AppUtils.queryDualCameraRecordings(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            builder.append("<li><strong>");
            builder.append(this.getResString(R.string.archives));
            builder.append("</strong></li>");
            for (Object imageObject : imageEntries) {
                String name = ((MediaRecording)imageObject).displayName;
                builder.append("<li><a href=\"" + "/get/" + Uri.encode(name) + "\" target=\"_blank\">" + name + "</a></li>");
            }

            for (Object videoObject : videoEntries) {
                MediaRecording mediaEntry = (MediaRecording)videoObject;
                if (mediaEntry.relativePath.startsWith("DCIM/USBDualCamera/MD")) {
                    continue;
                }

                String name = mediaEntry.displayName;
                builder.append("<li><a href=\"" + "/media/" + Uri.encode(name) + "\" target=\"_blank\">" + name + "</a></li>");
            }

            builder.append("<li><strong>");
            builder.append(this.getResString(R.string.motion_detection));
            builder.append("</strong></li>");
            for (Object videoObject : videoEntries) {
                MediaRecording mediaEntry = (MediaRecording)videoObject;
                if (mediaEntry.relativePath.startsWith("DCIM/USBDualCamera/MD")) {
                    String name = mediaEntry.displayName;
                    builder.append("<li><a href=\"" + "/media/md/" + Uri.encode(name) + "\" target=\"_blank\">" + name + "</a></li>");
                }
            }
        }

        // Only reached empty when nothing was appended at all, for example with no storage target
        // and the MediaStore branch not taken.
        if (builder.length() <= 0) {
            builder.append("<li><a href=\"javascript:void(0)\"><strong>...</strong></a></li>");
        }

        return builder.toString();
    }

    /**
     * Builds the /serverinfo text: the client count, battery state and, per protocol, each
     * client's address and user agent. When no client of any kind is connected, it returns just
     * the no-client string and the battery text instead of the HTML.
     */
    public final String buildServerInfo() {
        StringBuilder builder = new StringBuilder(1024);
        Context context = (Context)this.contextRef.get();
        Intent batteryIntent;
        String batteryInfo;
        // Registering a null receiver for the sticky BATTERY_CHANGED intent returns the last
        // broadcast without leaving any receiver registered.
        if (context != null && (batteryIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"))) != null) {
            int status = batteryIntent.getIntExtra("status", -1);
            int plugged = batteryIntent.getIntExtra("plugged", -1);
            // Status 2 is BatteryManager.BATTERY_STATUS_CHARGING, and plugged values 1 and 2 are
            // AC and USB. Any other source while charging shows YES, and not charging shows NO.
            String chargeSource = status == 2 ? (plugged == 1 ? "AC" : plugged == 2 ? "USB" : "YES") : "NO";
            // Percentage from level and scale: level 45 on a scale of 50 gives 45 * 100 / 50 = 90.
            batteryInfo = this.getFormattedString(new Object[]{batteryIntent.getIntExtra("level", 0) * 100 / batteryIntent.getIntExtra("scale", 100), chargeSource}, R.string.battery_status);
        } else {
            batteryInfo = "";
        }

        builder.append("<p><strong>");
        // RTSP clients are counted through sessionCount, which onSessionCount sets, not through
        // the rtspSessions entries listed further down.
        int clientCount = this.opusClients.size() + this.flvClients.size() + this.mjpegClients.size() + this.sessionCount;
        builder.append(this.getFormattedString(new Object[]{Integer.valueOf(clientCount)}, R.string.client));
        builder.append("  ");
        builder.append(batteryInfo);
        builder.append("</strong></p><p>MJPEG</p><ul class=\"list-group\">");
        for (Object clientObject : this.mjpegClients) {
            ClientConnection client = (ClientConnection)clientObject;
            builder.append("<li class=\"list-group-item\"><h4>");
            builder.append(this.getFormattedString(new Object[]{client.getAddress()}, R.string.client_info));
            builder.append("</h4><p>");
            builder.append(client.userAgent);
            builder.append("</p></li>");
        }

        builder.append("</ul><p>FLV (");
        int format = this.flvFormat;
        if (format == 0) {
            builder.append("H.264");
        } else if (format == 1) {
            builder.append("HEVC");
        } else if (format == 2) {
            builder.append("AV1");
        }

        builder.append(")</p><ul class=\"list-group\">");
        for (Object clientObject : this.flvClients) {
            ClientConnection client = (ClientConnection)clientObject;
            builder.append("<li class=\"list-group-item\"><h4>");
            builder.append(this.getFormattedString(new Object[]{client.getAddress()}, R.string.client_info));
            builder.append("</h4><p>");
            builder.append(client.userAgent);
            builder.append("</p></li>");
        }

        builder.append("</ul><p>OPUS</p><ul class=\"list-group\">");
        for (Object clientObject : this.opusClients) {
            ClientConnection client = (ClientConnection)clientObject;
            builder.append("<li class=\"list-group-item\"><h4>");
            builder.append(this.getFormattedString(new Object[]{client.getAddress()}, R.string.client_info));
            builder.append("</h4><p>");
            builder.append(client.userAgent);
            builder.append("</p></li>");
        }

        builder.append("</ul>");
        if (this.rtspStreamer.isRunning()) {
            builder.append("<p>RTSP (");
            builder.append(!this.rtspUseHevc ? "H.264" : "HEVC");
            builder.append(")</p><ul class=\"list-group\">");
            // getRtspClients returns a copy made under the lock, so this loop needs no
            // synchronization.
            for (Object clientObject : this.getRtspClients()) {
                ClientConnection client = (ClientConnection)clientObject;
                builder.append("<li class=\"list-group-item\"><h4>");
                builder.append(this.getFormattedString(new Object[]{client.getAddress()}, R.string.client_info));
                builder.append("</h4><p>");
                builder.append(client.userAgent);
                builder.append("</p></li>");
            }

            builder.append("</ul>");
        }

        if (this.opusClients.size() + this.flvClients.size() + this.mjpegClients.size() + this.sessionCount == 0) {
            return this.getResString(R.string.no_client) + "  " + batteryInfo;
        }

        return builder.toString();
    }

    /**
     * Builds the /size list of selectable resolutions from one of three sources. With superCamera
     * set there is one fixed entry. With both cameras open it lists the combined sizes. Otherwise
     * it lists one camera's sizes with their format names. The current choice is marked with
     * data-sel, and every other item calls onItemClick('sizeN'), which handleRequest receives as
     * /sizeN and passes to applyResolutionIndex.
     */
    public final String buildSizeList() {
        StringBuilder builder = new StringBuilder(256);
        CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
        if (serviceBase != null) {
            USBCameraService service = (USBCameraService)serviceBase;
            UVCCamera camera = service.primaryCamera;
            UVCCamera secondCamera = service.secondaryCamera;
            IndexedValue sizeChoices;
            if (service.superCamera != null) {
                sizeChoices = new IndexedValue(0, new String[]{service.previewWidth + "x" + service.previewHeight}, 4);
            } else if (service.hasBothCameras()) {
                int selected = -1;
                // Reloads and stores the size list on the service, so the indexes sent back as
                // /sizeN refer to this same order.
                service.frameBuffers = service.loadSizes();
                String[] labels = new String[service.frameBuffers.size()];
                for (int index = 0; index < service.frameBuffers.size(); index++) {
                    Size size = (Size)service.frameBuffers.get(index);
                    int width = size.width;
                    int height = size.height;
                    int layout = service.displayMode;
                    int combinedHeight;
                    // displayMode 1 doubles the label width and 2 doubles the label height, so
                    // 640x480 shows as 1280x480 or 640x960. Other modes keep the single-camera
                    // size.
                    if (layout == 1) {
                        width *= 2;
                        combinedHeight = height;
                    } else if (layout == 2) {
                        combinedHeight = height * 2;
                    } else {
                        combinedHeight = height;
                    }

                    labels[index] = width + "x" + combinedHeight;
                    long interval = service.frameInterval;
                    if (interval > 0L) {
                        // Frame rate from the interval: 10000000000 / 333333 = 30000, and dividing
                        // by 1000.0 gives 30.0. Interlaced sizes halve it to 15.0.
                        labels[index] = width + "x" + combinedHeight + " " + 10000000000L / interval / 1000.0F / (size.interlaced ? 2 : 1) + "FPS";
                    }

                    // Compares against the unscaled size, so the match works whichever layout
                    // enlarged the label.
                    if (service.previewWidth == size.width && service.previewHeight == height) {
                        selected = index;
                    }
                }

                sizeChoices = new IndexedValue(selected, labels, 4);
            } else {
                // Falls back to the secondary camera when only it is open. With neither camera,
                // the list is empty and nothing is appended.
                if (camera == null) {
                    camera = secondCamera;
                }

                if (camera == null) {
                    sizeChoices = new IndexedValue(-1, new String[0], 4);
                } else {
                    int selected = -1;
                    // Sizes for format -1 are sorted with USBCameraService.sizeComparator before
                    // labels and indexes are assigned, so /sizeN refers to this sorted order.
                    List sizeList = camera.getSizesForFormat(-1);
                    Collections.sort(sizeList, USBCameraService.sizeComparator);
                    Size currentSize = camera.getCurrentSize();
                    String[] labels = new String[sizeList.size()];
                    // Labels are only built when the camera reports a current size.
                    if (currentSize != null) {
                        for (int index = 0; index < sizeList.size(); index++) {
                            Size candidate = (Size)sizeList.get(index);
                            int type = candidate.format;
                            int height = candidate.height;
                            int width = candidate.width;
                            String formatName = UVCCamera.fourccToName(type);
                            long interval = candidate.frameInterval;
                            if (interval == 0L) {
                                labels[index] = formatName + " " + width + "x" + height;
                            } else {
                                labels[index] = formatName + " " + width + "x" + height + " " + 10000000000L / interval / 1000.0F / (candidate.interlaced ? 2 : 1) + "FPS";
                            }

                            // A row is selected only when width, height, frame interval and format
                            // all match the running configuration.
                            if (currentSize.width == width && currentSize.height == height && currentSize.frameInterval == service.frameInterval && currentSize.format == candidate.format) {
                                selected = index;
                            }
                        }
                    }

                    sizeChoices = new IndexedValue(selected, labels, 4);
                }
            }

            String[] labels = (String[])sizeChoices.value;
            for (int index = 0; index < labels.length; index++) {
                String label = labels[index];
                if (index == sizeChoices.index) {
                    builder.append("<li><a href=\"#\" data-sel=\"yes\" onclick=\"return false;\"><strong>" + label + "</strong></a></li>");
                } else {
                    builder.append("<li><a href=\"#\" onclick=\"return onItemClick('size" + index + "')\">" + label + "</a></li>");
                }
            }
        }

        return builder.toString();
    }

    /**
     * Sends one encoded H.264 frame to SRT, FLV clients, RTMP publishers and RTSP, each only when
     * its chosen format is 0. SRT gets the frame as it arrived. FLV and RTMP need the
     * length-prefixed form, which is built once into avcBuffer and shared. The codec configuration
     * is pushed as metadata with every key frame.
     */
    public final void sendH264Frame(ByteBuffer frame, int frameLength, ByteBuffer config, int configLength, boolean keyFrame, int width, int height, long timestamp) {
        if (frame == null || frameLength <= 0) {
            return;
        }

        if (this.isSrtConnected() && this.srtFormat == 0) {
            for (Object publisherObject : this.srtPublishers) {
                ((SRTPublisher)publisherObject).sendVideoPacket(frame, frameLength, timestamp, keyFrame);
            }
        }

        boolean toRtmp = this.isRtmpConnected() && this.rtmpFormat == 0;
        CopyOnWriteArrayList flvClientList = this.flvClients;
        if (!flvClientList.isEmpty() && this.flvFormat == 0 || toRtmp) {
            ByteBuffer avcc = this.avcBuffer;
            // The buffer is sized to twice the input length and only grows. A 40 KB frame after 30
            // KB ones reallocates it to 80 KB, and later smaller frames reuse it.
            if (avcc == null || avcc.capacity() < frameLength * 2) {
                this.avcBuffer = ByteBuffer.allocateDirect(frameLength * 2);
            }

            // Converts the Annex B frame into avcBuffer and returns the converted length, which
            // every consumer below uses.
            int avccLength = RTMPPublisher.nativeAnnexToAVCC(frame, frameLength, this.avcBuffer);
            if (this.flvFormat == 0) {
                if (!flvClientList.isEmpty()) {
                    if (keyFrame) {
                        this.flvPublisher.setH264Metadata(config, configLength, width, height, this.audioSampleRate, this.audioChannels);
                    }

                    this.flvPublisher.sendH264Packet(this.avcBuffer, avccLength, timestamp, keyFrame);
                } else {
                    // With format 0 but no FLV client, the publisher is reset instead of fed.
                    this.flvPublisher.reset();
                }
            }

            if (toRtmp) {
                for (Object publisherObject : this.rtmpPublishers) {
                    RTMPPublisher publisher = (RTMPPublisher)publisherObject;
                    if (keyFrame) {
                        publisher.setH264Metadata(config, configLength, width, height, this.audioSampleRate, this.audioChannels);
                    }

                    publisher.sendH264Packet(this.avcBuffer, avccLength, timestamp, keyFrame);
                }
            }

            // When the conversion has already happened, RTSP takes the converted buffer and the
            // method returns. Otherwise the code below sends the raw frame through sendH264Packet.
            if (this.isRtspActive() && !this.rtspUseHevc) {
                this.rtspStreamer.sendH264AvccPacket(this.avcBuffer, avccLength, timestamp, keyFrame);
                return;
            }
        }

        if (this.isRtspActive() && !this.rtspUseHevc) {
            this.rtspStreamer.sendH264Packet(frame, frameLength, timestamp, keyFrame);
        }
    }

    /**
     * Same flow as sendH264Frame, for format value 1 and the RTSP HEVC flag. It uses hevcBuffer
     * and the HEVC metadata and packet calls, with the same nativeAnnexToAVCC conversion producing
     * the length-prefixed form.
     */
    public final void sendHevcFrame(ByteBuffer frame, int frameLength, ByteBuffer config, int configLength, boolean keyFrame, int width, int height, long timestamp) {
        if (frame == null || frameLength <= 0) {
            return;
        }

        if (this.isSrtConnected() && this.srtFormat == 1) {
            for (Object publisherObject : this.srtPublishers) {
                ((SRTPublisher)publisherObject).sendVideoPacket(frame, frameLength, timestamp, keyFrame);
            }
        }

        boolean toRtmp = this.isRtmpConnected() && this.rtmpFormat == 1;
        CopyOnWriteArrayList flvClientList = this.flvClients;
        if (!flvClientList.isEmpty() && this.flvFormat == 1 || toRtmp) {
            ByteBuffer hvcc = this.hevcBuffer;
            if (hvcc == null || hvcc.capacity() < frameLength * 2) {
                this.hevcBuffer = ByteBuffer.allocateDirect(frameLength * 2);
            }

            int hvccLength = RTMPPublisher.nativeAnnexToAVCC(frame, frameLength, this.hevcBuffer);
            if (this.flvFormat == 1) {
                if (!flvClientList.isEmpty()) {
                    if (keyFrame) {
                        this.flvPublisher.setHevcMetadata(config, configLength, width, height, this.audioSampleRate, this.audioChannels);
                    }

                    this.flvPublisher.sendHevcPacket(this.hevcBuffer, hvccLength, timestamp, keyFrame);
                } else {
                    this.flvPublisher.reset();
                }
            }

            if (toRtmp) {
                for (Object publisherObject : this.rtmpPublishers) {
                    RTMPPublisher publisher = (RTMPPublisher)publisherObject;
                    if (keyFrame) {
                        publisher.setHevcMetadata(config, configLength, width, height, this.audioSampleRate, this.audioChannels);
                    }

                    publisher.sendHevcPacket(this.hevcBuffer, hvccLength, timestamp, keyFrame);
                }
            }

            if (this.isRtspActive() && this.rtspUseHevc) {
                this.rtspStreamer.sendHevcHvccPacket(this.hevcBuffer, hvccLength, timestamp, keyFrame);
                return;
            }
        }

        if (this.isRtspActive() && this.rtspUseHevc) {
            this.rtspStreamer.sendHevcPacket(frame, frameLength, timestamp, keyFrame);
        }
    }

    /**
     * Posts a NotifyTask to the main looper, so the state change is handled there whatever thread
     * calls this.
     */
    public final void notifyStateChanged(boolean active) {
        NotifyTask task = new NotifyTask(1, this, active);
        this.mainHandler.post(task);
    }

    /**
     * Encodes one PCM block up to twice: to Ogg Opus for /audio.opus clients, and to AAC for FLV,
     * RTSP, RTMP and SRT. It does nothing until setAudioFormat has set a non-zero rate and channel
     * count. The PCM buffer is rewound before each encoder, so both read the same samples.
     */
    public final void sendAudioFrame(ByteBuffer pcm, int length) {
        if (this.audioSampleRate <= 0 || this.audioChannels <= 0) {
            return;
        }

        CopyOnWriteArrayList opusClientList = this.opusClients;
        if (!opusClientList.isEmpty()) {
            pcm.position(0);
            Codec codec = this.oggOpusCodec;
            // The Opus encoder is opened lazily at the current format. setAudioFormat closes it,
            // so a format change reopens it here.
            if (codec.encoderHandle == 0L) {
                codec.openEncoder(this.audioSampleRate, this.audioChannels);
            }

            ByteBuffer encoded = codec.encodeFrame(pcm, length);
            if (encoded != null) {
                ArrayList failedClients = this.failedOpusClients;
                failedClients.clear();
                for (Object clientObject : opusClientList) {
                    ClientConnection client = (ClientConnection)clientObject;
                    try {
                        OutputStream outputStream = client.socket.getOutputStream();
                        encoded.position(0);
                        WritableByteChannel channel = Channels.newChannel(outputStream);
                        // Each Opus client receives the codec header once, before its first
                        // encoded data. headerSent records this per connection.
                        if (!client.headerSent) {
                            channel.write(codec.getHeader());
                            client.headerSent = true;
                        }

                        channel.write(encoded);
                        outputStream.flush();
                    } catch (Exception writeError) {
                        // Any exception while writing marks this client for removal after the
                        // loop.
                        failedClients.add(client);
                    }
                }

                // Failed clients are removed in one call after the loop, and a UI update is posted
                // so the client counts refresh.
                if (!failedClients.isEmpty()) {
                    opusClientList.removeAll(failedClients);
                    this.scheduleUiUpdate();
                }
            }
        }

        if (this.needsAudioEncode()) {
            com.gallalio.android.Adts.Encoder encoder = this.aacEncoder;
            if (!encoder.isOpen()) {
                encoder.open(this.audioSampleRate, this.audioChannels);
            }

            pcm.position(0);
            encoder.encode(pcm, length);
            // The AAC encoder may yield several frames or none per input block. Each output is
            // rewound before every consumer, because a send may move its position.
            for (ByteBuffer aac = encoder.getOutput(); aac != null && aac.remaining() > 0; aac = encoder.getOutput()) {
                if (!this.flvClients.isEmpty()) {
                    aac.position(0);
                    this.flvPublisher.sendAdtsPacket(aac, aac.remaining());
                }

                if (this.isRtspActive()) {
                    aac.position(0);
                    this.rtspStreamer.sendAudioPacket(aac, aac.remaining());
                }

                if (this.isRtmpConnected()) {
                    aac.position(0);
                    for (Object publisherObject : this.rtmpPublishers) {
                        ((RTMPPublisher)publisherObject).sendAdtsPacket(aac, aac.remaining());
                    }
                }

                if (this.isSrtConnected()) {
                    aac.position(0);
                    for (Object publisherObject : this.srtPublishers) {
                        ((SRTPublisher)publisherObject).sendAudioPacket(aac, aac.remaining());
                    }
                }
            }
        }
    }

    /**
     * The four predicates below tell callers which encoders must run. Each is a live check of the
     * client lists, publisher state and format settings, so the results change as clients come and
     * go.
     */
    public final boolean needsAudioEncode() {
        return !this.flvClients.isEmpty() || this.isRtmpConnected() || this.isSrtConnected() || this.isRtspActive();
    }

    public final boolean needsVideoEncode() {
        return this.hasStreamClients() || this.isRtmpConnected() || this.isSrtConnected();
    }

    /**
     * AV1 is wanted only for RTMP or FLV with format 2, the only combinations updateFormatConfig
     * keeps.
     */
    public final boolean needsAv1() {
        return this.isRtmpConnected() && this.rtmpFormat == 2 || !this.flvClients.isEmpty() && this.flvFormat == 2;
    }

    /**
     * Covers format 0 on FLV, RTMP and SRT, plus RTSP without the HEVC flag.
     */
    public final boolean needsAvc() {
        return !this.flvClients.isEmpty() && this.flvFormat == 0 || this.isRtmpConnected() && this.rtmpFormat == 0 || this.isRtspActive() && !this.rtspUseHevc || this.isSrtConnected() && this.srtFormat == 0;
    }

    public final boolean needsHevc() {
        return this.isRtspActive() && this.rtspUseHevc || this.isSrtConnected() && this.srtFormat == 1 || this.isRtmpConnected() && this.rtmpFormat == 1 || !this.flvClients.isEmpty() && this.flvFormat == 1;
    }

    /**
     * Pending snapshot sockets count as MJPEG demand alongside the streaming clients.
     */
    public final boolean hasMjpegClients() {
        return !this.mjpegClients.isEmpty() || !this.snapshotSockets.isEmpty();
    }

    public final boolean isRtmpConnected() {
        for (Object publisherObject : this.rtmpPublishers) {
            if (((RTMPPublisher)publisherObject).isRunning()) {
                return true;
            }
        }

        return false;
    }

    /**
     * RTSP counts as active once prepared, or while any session exists. A running server with
     * neither receives no frames from the send methods.
     */
    public final boolean isRtspActive() {
        return this.rtspStreamer.isRunning() && (this.streamPrepared || this.sessionCount > 0);
    }

    /**
     * Shows the client count per protocol: MJPEG, FLV with its codec, OPUS, then RTSP while it
     * runs. MenuClickListener gets the same strings, so a tapped position maps to this order. Any
     * open dialog is dismissed first.
     */
    public final void showClientDialog(Context context) {
        ArrayList parts = new ArrayList();
        parts.add("MJPEG: " + this.mjpegClients.size());
        switch (this.flvFormat) {
            case 0: 
                parts.add("FLV (H.264): " + this.flvClients.size());
                break;
            case 1:
                parts.add("FLV (HEVC): " + this.flvClients.size());
                break;
            case 2:
                parts.add("FLV (AV1): " + this.flvClients.size());
                break;
        }
        parts.add("OPUS: " + this.opusClients.size());
        if (this.rtspStreamer.isRunning()) {
            parts.add((this.rtspUseHevc ? "RTSP (HEVC): " : "RTSP (H.264): ") + this.sessionCount);
        }
        
        String[] items = new String[parts.size()];
        parts.toArray(items);
        Dialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.client_connected)
            .setPositiveButton(android.R.string.ok, null)
            .setItems(items, new MenuClickListener(0, this, context, items))
            .create();
        this.dismissDialog();
        this.dialogRef = new WeakReference(dialog);
        dialog.show();
    }

    public final boolean isSrtConnected() {
        for (Object publisherObject : this.srtPublishers) {
            if (((SRTPublisher)publisherObject).isRunning()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts the listening socket, hooks up the FLV publisher and RTSP callbacks, takes the
     * multicast lock, and runs startUpnp and the connectivity receiver. A second call while
     * started does nothing. Credentials and the title are read again from preferences each time.
     * If socket creation throws, it returns before every later step and serverStarted stays false.
     */
    public final void startServer() {
        if (this.serverStarted) {
            return;
        }

        Context context = (Context)this.contextRef.get();
        if (context == null) {
            return;
        }

        int port = this.getHttpPort();
        SharedPreferences prefs = this.prefs;
        this.userName = prefs.getString("User", "admin");
        this.password = prefs.getString("Password", "admin");
        this.pageTitle = MainFragment.getDefaultPageTitle(context);
        this.cachedMainPage = null;
        // An empty user name or password after this null handling means no authentication.
        if (this.userName == null) {
            this.userName = "";
        }

        if (this.password == null) {
            this.password = "";
        }

        if (this.userName.isEmpty() || this.password.isEmpty()) {
            this.authHeader = "";
        } else {
            StringBuilder authBuilder = new StringBuilder("Basic ");
            // Base64 flag 0 is DEFAULT, which ends the output with a line break, hence the trim
            // before the value is stored after "Basic ".
            authBuilder.append(Base64.encodeToString((this.userName + ":" + this.password).getBytes(), 0).trim());
            this.authHeader = authBuilder.toString();
        }

        try {
            boolean httpsEnabled = prefs.getBoolean("enable_https", false);
            ServerSocket httpsSocket = null;
            if (httpsEnabled) {
                try {
                    // TLS setup loads the PKCS12 file with the pfx_password preference, used for
                    // both the store and the key. Any failure is printed and leaves httpsSocket
                    // null, so the server falls back to plain HTTP on the same port.
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    FileInputStream pfxInput = new FileInputStream(MainFragment.getCertificateFile(context));
                    String pfxPassword = prefs.getString("pfx_password", "");
                    try {
                        keyStore.load(pfxInput, pfxPassword.toCharArray());
                    } finally {
                        pfxInput.close();
                    }
                    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    keyManagerFactory.init(keyStore, pfxPassword.toCharArray());
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
                    // Only TLS 1.3 and TLS 1.2 are enabled on the socket.
                    httpsSocket = sslContext.getServerSocketFactory().createServerSocket(port);
                    ((SSLServerSocket)httpsSocket).setEnabledProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
                } catch (Exception sslError) {
                    sslError.printStackTrace();
                }
            }

            if (httpsSocket == null) {
                // Plain socket with a backlog of 10 pending connections.
                httpsSocket = new ServerSocket(port, 10);
            }

            this.serverThread = new HttpServerThread(this, httpsSocket);
            this.serverThread.start();
        } catch (Exception startError) {
            startError.printStackTrace();
            return;
        }

        // FLV data produced by flvPublisher comes back through onSend, and RTSP events come back
        // through the IStatusCallback methods of this class.
        this.flvPublisher.setSendCallback(this);
        this.flvPublisher.start();
        this.rtspStreamer.setStatusCallback(this);
        WifiManager.MulticastLock lock = this.multicastLock;
        if (lock != null && !lock.isHeld()) {
            lock.acquire();
        }

        // startUpnp also checks the network type and reports status to the service.
        this.startUpnp();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        if (this.connectivityReceiver == null) {
            this.connectivityReceiver = new ConnectivityReceiver(this);
        }

        // Registered on every successful start and unregistered in stopServer. An existing
        // receiver object is reused.
        context.registerReceiver(this.connectivityReceiver, intentFilter);
        String customTitle = prefs.getString("PageTitle", "");
        if (!TextUtils.isEmpty(customTitle)) {
            this.pageTitle = customTitle;
        }

        // Set only after every setup step above has run. The start message below needs the
        // service, so it is skipped when the service is gone.
        this.serverStarted = true;
        CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
        if (serviceBase == null) {
            return;
        }

        // The start message includes the user name and password only when the password differs
        // from the one stored under hidden_auth_info. That value is then updated, so the
        // credentials are shown once per new password.
        if (!this.userName.isEmpty() && !this.password.isEmpty() && !this.password.equals(prefs.getString("hidden_auth_info", ""))) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("hidden_auth_info", this.password);
            editor.apply();
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(this.getResString(R.string.server_start));
            messageBuilder.append(" ");
            messageBuilder.append(this.getResString(R.string.user));
            messageBuilder.append(":");
            messageBuilder.append(this.userName);
            messageBuilder.append(" ");
            messageBuilder.append(this.getResString(R.string.passwd));
            messageBuilder.append(":");
            messageBuilder.append(this.password);
            ((USBCameraService)serviceBase).startStreaming(messageBuilder.toString());
            return;
        }

        String streamMessage = this.getResString(R.string.server_start);
        ((USBCameraService)serviceBase).startStreaming(streamMessage);
    }

    /**
     * Stops the listener and drops every HTTP client, but RTMP and SRT publishers keep running.
     * Encoders are therefore stopped only when needsAvc, needsHevc or needsAv1 no longer report a
     * user. The server socket is closed before the join, so the blocked accept can return.
     */
    public final void stopServer() {
        this.serverStarted = false;
        WifiManager.MulticastLock lock = this.multicastLock;
        if (lock != null && lock.isHeld()) {
            this.multicastLock.release();
        }

        // ServerTask 0 runs on the background executor rather than on the calling thread.
        this.backgroundExecutor.execute(new ServerTask(this, 0));

        try {
            Context context = (Context)this.contextRef.get();
            if (context != null) {
                ConnectivityReceiver receiver = this.connectivityReceiver;
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                }
            }

            this.connectivityReceiver = null;
        } catch (Exception unregisterError) {
        }

        ((ExecutorService)this.upnpManager.executor).execute(new UpnpCleanupTask(20, this.upnpManager));
        // A UpnpCleanupTask has just been queued on the UPnP manager's own executor. Closing the
        // server socket makes a blocked accept throw, so the server thread ends and the join below
        // returns.
        HttpServerThread thread = this.serverThread;
        if (thread != null) {
            try {
                thread.serverSocket.close();
            } catch (Exception closeError) {
            }
        }

        try {
            Thread localThread = this.serverThread;
            if (localThread != null) {
                localThread.join();
            }
        } catch (Exception joinError) {
        }

        // Each client socket is closed, then its list is cleared, so later sends find no clients.
        Iterator mjpegIterator = this.mjpegClients.iterator();
        while (mjpegIterator.hasNext()) {
            Socket mjpegSocket = ((ClientConnection)mjpegIterator.next()).socket;
            if (mjpegSocket != null) {
                try {
                    mjpegSocket.close();
                } catch (Exception closeError) {
                }
            }
        }

        this.mjpegClients.clear();
        Iterator flvIterator = this.flvClients.iterator();
        while (flvIterator.hasNext()) {
            Socket flvSocket = ((ClientConnection)flvIterator.next()).socket;
            if (flvSocket != null) {
                try {
                    flvSocket.close();
                } catch (Exception closeError) {
                }
            }
        }

        this.flvClients.clear();
        Iterator snapshotIterator = this.snapshotSockets.iterator();
        while (snapshotIterator.hasNext()) {
            Socket snapshotSocket = (Socket)snapshotIterator.next();
            if (snapshotSocket != null) {
                try {
                    snapshotSocket.close();
                } catch (Exception closeError) {
                }
            }
        }

        this.snapshotSockets.clear();
        Iterator opusIterator = this.opusClients.iterator();
        while (opusIterator.hasNext()) {
            Socket opusSocket = ((ClientConnection)opusIterator.next()).socket;
            if (opusSocket != null) {
                try {
                    opusSocket.close();
                } catch (Exception closeError) {
                }
            }
        }

        this.opusClients.clear();
        this.flvPublisher.stop();
        this.rtspStreamer.stopPublish();
        this.rtspSessions.clear();
        this.sessionCount = 0;
        this.streamPrepared = false;
        // By this point FLV clients are gone and RTSP is stopped, so these checks reflect only
        // RTMP and SRT demand.
        if (!this.hasRtmpOrSrt()) {
            this.aacEncoder.close();
        }

        if (!this.needsAvc()) {
            this.stopAvcEncoders();
        }

        if (!this.needsHevc()) {
            this.stopHevcEncoder();
        }

        if (!this.needsAv1() && this.av1Encoder.isRunning()) {
            this.av1Encoder.stop();
        }

        if (this.oggOpusCodec.encoderHandle != 0L) {
            this.oggOpusCodec.closeEncoder();
        }

        CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
        if (serviceBase != null) {
            USBCameraService service = (USBCameraService)serviceBase;
            UVCCamera leftCamera = service.primaryCamera;
            UVCCamera rightCamera = service.secondaryCamera;
            if (leftCamera != null) {
                leftCamera.setEnableMjpgOutput(false);
            }

            if (rightCamera != null) {
                rightCamera.setEnableMjpgOutput(false);
            }

            service.stopAudioWhenIdle();
            service.sendStatusUpdate(11, -1);
        }

        // Drops every pending task on the main handler, including a queued preparedCheckTask and
        // UI updates.
        this.mainHandler.removeCallbacksAndMessages(null);
        // After the queue is cleared, so that it runs.
        this.mainHandler.post(new ServerTask(this, 5));
    }

    /**
     * Posts ServerTask 4 to the main thread. It is called whenever a client list or the session
     * count changes.
     */
    public final void scheduleUiUpdate() {
        ServerTask task = new ServerTask(this, 4);
        this.mainHandler.post(task);
    }

    /**
     * Toggles RTSP. When it is running, an RtspStartTask with the RTSP port is queued on the UPnP
     * executor and publishing stops. Otherwise the RTSP server starts, with PEM files when HTTPS
     * is enabled and they exist or can be made. Session state is reset in both cases, and a UI
     * update is posted at the end.
     */
    public final void restartRtsp() {
        this.rtspSessions.clear();
        this.sessionCount = 0;
        this.streamPrepared = false;
        int rtspPort = this.getRtspPort();
        String certificatePath = null;
        String privateKeyPath = null;
        if (this.rtspStreamer.isRunning()) {
            UpnpManager manager = this.upnpManager;
            ((ExecutorService)manager.executor).execute(new RtspStartTask(manager, rtspPort, 5));
            this.rtspStreamer.stopPublish();
        } else {
            Context context = (Context)this.contextRef.get();
            if (context != null) {
                this.usingCertFiles = false;
                if (this.prefs.getBoolean("enable_https", false)) {
                    // Both PEM files live in the external app files folder, or in internal storage
                    // when that is unavailable.
                    File root = context.getExternalFilesDir(null);
                    if (root == null) {
                        root = context.getFilesDir();
                    }

                    File certificateFile = new File(root, "chain.pem");
                    root = context.getExternalFilesDir(null);
                    if (root == null) {
                        root = context.getFilesDir();
                    }

                    File privateKeyFile = new File(root, "key.pem");
                    // Existing PEM files are used as they are. The PKCS12 conversion below runs
                    // only when either file is missing.
                    if (certificateFile.exists() && privateKeyFile.exists()) {
                        certificatePath = certificateFile.getAbsolutePath();
                        privateKeyPath = privateKeyFile.getAbsolutePath();
                        this.usingCertFiles = true;
                    } else {
                        // Converts the PKCS12 certificate into PEM files for the RTSP server
                        try {
                            KeyStore keyStore = KeyStore.getInstance("PKCS12");
                            FileInputStream pfxInput = new FileInputStream(MainFragment.getCertificateFile(context));
                            String pfxPassword = this.prefs.getString("pfx_password", "");
                            try {
                                keyStore.load(pfxInput, pfxPassword.toCharArray());
                            } finally {
                                pfxInput.close();
                            }
                            KeyStoreWriter.writePemFiles(keyStore, pfxPassword, certificateFile, privateKeyFile);
                            // Paths are set only if both files exist after conversion. Any
                            // exception leaves them null, and startPublish then receives null
                            // certificate paths.
                            if (certificateFile.exists() && privateKeyFile.exists()) {
                                certificatePath = certificateFile.getAbsolutePath();
                                privateKeyPath = privateKeyFile.getAbsolutePath();
                                this.usingCertFiles = true;
                            }
                        } catch (Exception pfxError) {
                        }
                    }
                }

                // The same user name and password as HTTP are passed to the RTSP server. On
                // success startUpnp runs again, which maps the RTSP port now that the server is
                // running.
                if (this.rtspStreamer.startPublish(this.pageTitle, certificatePath, privateKeyPath, this.userName, this.password, rtspPort, this.configWidth, this.configHeight, this.audioSampleRate, this.audioChannels, this.rtspUseHevc)) {
                    this.startUpnp();
                } else {
                    Toast.makeText(context, R.string.rtsp_unable_start, Toast.LENGTH_LONG).show();
                }
            }
        }

        this.scheduleUiUpdate();
    }

    /**
     * Handles one accepted connection. Short requests are answered and the socket closed. /video,
     * /live.flv, /audio.opus and /snapshot.jpg instead leave the socket open in a client list,
     * where the senders and stopServer handle it from then on. Every route except the policy reply
     * runs after the optional Basic authentication check, and any exception ends handling quietly.
     */
    public final void handleRequest(Socket socket) {
        OutputStream outputStream;
        HttpRequest request;
        String requestPath;
        boolean putMethod;
        try {
            socket.setTcpNoDelay(true);
            // A ten-second read timeout bounds how long a silent client can stall request parsing.
            socket.setSoTimeout(10000);
            socket.setKeepAlive(true);
            outputStream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();
            request = new HttpRequest(inputStream);
            request.parse();
            // A request that HttpRequest flags as a policy request gets the cross-domain XML as
            // raw bytes, with no HTTP status line.
            if (request.policyRequest) {
                outputStream.write("<?xml version=\"1.0\" ?>\n<cross-domain-policy>\n    <site-control permitted-cross-domain-policies=\"master-only\" />\n    <allow-access-from domain=\"*\" to-ports=\"*\" />\n    <allow-http-request-headers-from domain=\"*\" headers=\"*\" />\n</cross-domain-policy>".getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (!"".equals(this.authHeader)) {
                String authorization = request.getHeader("Authorization");
                // The first six characters, "Basic ", are compared case-insensitively and the
                // credentials exactly. A missing header also gets the 401.
                if (authorization == null || !authorization.regionMatches(true, 0, this.authHeader, 0, 6) || !authorization.substring(6).equals(this.authHeader.substring(6))) {
                    StringBuilder response = new StringBuilder("HTTP/1.0 401 Authorization Required\r\nServer: USB Dual Camera Server from ");
                    response.append(getDeviceInfo());
                    response.append("\r\nWWW-Authenticate: Basic realm=\"USB Dual Camera Server from ");
                    response.append(getDeviceInfo());
                    response.append("\"\r\n\r\n");
                    outputStream.write(response.toString().getBytes());
                    socket.close();
                    return;
                }
            }

            requestPath = request.path;
            putMethod = request.method.equalsIgnoreCase("PUT");
        } catch (Exception requestError) {
            try {
                socket.close();
            } catch (IOException closeError) {
            }
            return;
        }

        WeakReference contextReference = this.contextRef;
        try {
            if (putMethod) {
                String contentLengthHeader = request.getHeader("Content-Length");
                String contentTypeHeader = request.getHeader("Content-Type");
                // Only PUT /put_voice with Content-Type audio/m4a and a Content-Length is
                // accepted. Any other PUT is closed without a response.
                if (contentLengthHeader == null || contentTypeHeader == null || !contentTypeHeader.equalsIgnoreCase("audio/m4a") || !requestPath.equalsIgnoreCase("/put_voice")) {
                    socket.close();
                    return;
                }

                // Stores the uploaded voice clip in the cache directory and plays it
                try {
                    int contentLength = Integer.parseInt(contentLengthHeader);
                    Context context = (Context)contextReference.get();
                    // Bodies of 512 bytes or less are not stored; the socket is simply closed.
                    if (contentLength > 512 && context != null) {
                        // The file is named after the upload time to the second, plus .m4a, in the
                        // cache folder. Two uploads within the same second use the same name.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss", Locale.US);
                        String formattedDate = dateFormat.format(new Date());
                        StringBuilder fileName = new StringBuilder();
                        fileName.append(formattedDate);
                        fileName.append(".m4a");
                        StringBuilder filePath = new StringBuilder();
                        filePath.append(context.getCacheDir().getPath());
                        filePath.append("/");
                        filePath.append(fileName.toString());
                        String filePathString = filePath.toString();
                        File file = new File(filePathString);
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[4096];
                            // Reads from the request object until Content-Length bytes are
                            // consumed or a read returns 0 or less.
                            int bytesRead = request.read(buffer);

                            while (bytesRead > 0) {
                                fileOutputStream.write(buffer, 0, bytesRead);
                                contentLength -= bytesRead;
                                if (contentLength <= 0) {
                                    break;
                                }

                                bytesRead = request.read(buffer);
                            }
                        } catch (Exception uploadError) {
                            // On a read or write error the partial file is closed and deleted, and
                            // the error is rethrown to the catch below.
                            fileOutputStream.close();
                            file.delete();
                            throw uploadError;
                        }

                        fileOutputStream.close();
                        String okResponse = "OK";
                        outputStream.write(buildHttpHeader(okResponse.getBytes().length, "text/plain").getBytes());
                        outputStream.write(okResponse.getBytes());
                        outputStream.flush();
                        // The client is answered and the socket closed before playback starts, so
                        // playback doesn't hold the connection.
                        socket.close();
                        MediaPlayer mediaPlayer = this.voicePlayer;
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            this.voicePlayer = null;
                        }

                        Uri audioUri = Uri.fromFile(file);
                        this.voicePlayer = MediaPlayer.create(context, audioUri);
                        if (this.voicePlayer == null) {
                            // Not playable: the clip goes at once.
                            file.delete();
                            return;
                        }

                        // VoicePlayCompletion receives the file, just as the unplayable case above
                        // deletes it at once.
                        this.voicePlayer.setOnCompletionListener(new VoicePlayCompletion(this, file));
                        this.voicePlayer.start();
                        return;
                    }

                    socket.close();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (!request.method.equalsIgnoreCase("GET") || requestPath == null || requestPath.isEmpty()) {
                socket.close();
                return;
            }

            // Routes are matched on the lowercased path, but file names are later taken from the
            // original requestPath, so their case is kept.
            String normalizedPath = requestPath.toLowerCase();
            if (normalizedPath.equals("/")) {
                String acceptHeader = request.getHeader("Accept");
                String userAgent = request.getHeader("User-Agent");
                // Content negotiation on /: an Accept of application/ogg gets the Opus stream. A
                // client that neither accepts text/html nor sends a Mozilla user agent gets the
                // MJPEG stream. Browsers get the page.
                if ("application/ogg".equals(acceptHeader)) {
                    normalizedPath = "/audio.opus";
                } else if ((acceptHeader == null || !acceptHeader.contains("text/html")) && (userAgent == null || !userAgent.toLowerCase().startsWith("mozilla/"))) {
                    normalizedPath = "/video";
                }
            }

            if (normalizedPath.equals("/") || normalizedPath.equals("/index") || normalizedPath.equals("/main.html")) {
                // The page is built once and cached until startServer clears it. If the assets
                // can't be read, the cache stays empty and a 404 is sent.
                if (TextUtils.isEmpty(this.cachedMainPage)) {
                    try {
                        Context context = (Context)contextReference.get();
                        if (context != null) {
                            InputStream templateInput = context.getAssets().open("www/main.html");
                            SparseArray typeNames = AppUtils.deviceTypeNames;
                            ByteArrayOutputStream pageOutput = new ByteArrayOutputStream();
                            AppUtils.copyStream(templateInput, pageOutput);
                            templateInput.close();
                            this.cachedMainPage = pageOutput.toString("UTF-8");
                            this.cachedMainPage = this.cachedMainPage.replace("%%TITLE%%", this.pageTitle);
                            this.cachedMainPage = this.cachedMainPage.replace("%%SNAPSHOT%%", this.getResString(R.string.snapshot));
                            this.cachedMainPage = this.cachedMainPage.replace("%%SNAPSHOTLIST%%", this.getResString(R.string.archives));
                            this.cachedMainPage = this.cachedMainPage.replace("%%SVRINFO%%", this.getResString(R.string.svr_info));
                            this.cachedMainPage = this.cachedMainPage.replace("%%SIZE%%", this.getResString(R.string.size));
                            this.cachedMainPage = this.cachedMainPage.replace("%%ROTATE%%", this.getResString(R.string.menu_rotate));
                            this.cachedMainPage = this.cachedMainPage.replace("%%MOTIONDETECTION%%", this.getResString(R.string.motion_detection));
                            this.cachedMainPage = this.cachedMainPage.replace("%%MOTIONDETECTIONON%%", this.getResString(R.string.turn_on_motion_detection));
                            this.cachedMainPage = this.cachedMainPage.replace("%%MOTIONDETECTIONOFF%%", this.getResString(R.string.turn_off_motion_detection));
                            this.cachedMainPage = this.cachedMainPage.replace("%%MOTIONDETECTIONPROMPT%%", this.getFormattedString(new Object[]{this.prefs.getInt("motion_timeout", 15)}, R.string.motion_detection_prompt));
                            this.cachedMainPage = this.cachedMainPage.replace("%%SWITCH%%", this.getResString(R.string.cam_switch));
                            this.cachedMainPage = this.cachedMainPage.replace("%%CP%%", this.getFormattedString(new Object[]{Calendar.getInstance().get(1)}, R.string.cp));
                            this.cachedMainPage = this.cachedMainPage.replace("%%APPURL%%", "https://play.google.com/store/apps/details?id=com.gallalio.android.usbdualcamera");
                            this.cachedMainPage = this.cachedMainPage.replace("%%APP%%", this.getResString(R.string.app_name));
                        }
                    } catch (IOException pageError) {
                    }
                }

                if (TextUtils.isEmpty(this.cachedMainPage)) {
                    outputStream.write(this.notFoundResponse().getBytes());
                    outputStream.flush();
                    socket.close();
                    return;
                }

                outputStream.write(buildHttpHeader(this.cachedMainPage.getBytes().length, "text/html").getBytes());
                outputStream.write(this.cachedMainPage.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            CopyOnWriteArrayList mjpegClientList = this.mjpegClients;
            if (normalizedPath.equals("/video")) {
                // MJPEG response header with a multipart boundary. No frames are written here.
                StringBuilder videoResponse = new StringBuilder("HTTP/1.0 200 OK\r\nServer: USB Dual Camera Server from ");
                videoResponse.append(getDeviceInfo());
                videoResponse.append("\r\nConnection: close\r\nMax-Age: 0\r\nExpires: 0\r\nCache-Control: no-cache, private\r\nAccess-Control-Allow-Origin: *\r\nDate: ");
                videoResponse.append(getHttpDate());
                videoResponse.append("\r\nPragma: no-cache\r\nContent-Type: multipart/x-mixed-replace; boundary=--BoundaryString\r\n\r\n");
                outputStream.write(videoResponse.toString().getBytes());
                String userAgent = request.getHeader("User-Agent");
                mjpegClientList.add(new ClientConnection(socket, userAgent));
                this.scheduleUiUpdate();
                return;
            }

            CopyOnWriteArrayList flvClientList = this.flvClients;
            if (normalizedPath.equals("/live.flv")) {
                StringBuilder liveResponse = new StringBuilder("HTTP/1.1 200 OK\r\nServer: USB Dual Camera Server from ");
                liveResponse.append(getDeviceInfo());
                liveResponse.append("\r\nConnection: Keep-Alive\r\nAccess-Control-Allow-Origin: *\r\nDate: ");
                liveResponse.append(getHttpDate());
                liveResponse.append("\r\nContent-Type: video/x-flv\r\n\r\n");
                outputStream.write(liveResponse.toString().getBytes());
                // The product of rate and channels is non-zero only when both are set, which
                // decides the audio flag in the FLV file header.
                boolean hasAudio = this.audioSampleRate * this.audioChannels > 0;
                outputStream.write(FlvPublisher.createFlvHeader(hasAudio));
                outputStream.flush();
                String userAgent = request.getHeader("User-Agent");
                // From now on onSend writes to this socket. Until its headerSent is true, non-key
                // frames are skipped for it.
                flvClientList.add(new ClientConnection(socket, userAgent));
                this.scheduleUiUpdate();
                return;
            }

            if (normalizedPath.equals("/audio.opus")) {
                if (this.audioSampleRate == 0 || this.audioChannels == 0) {
                    outputStream.write(this.notFoundResponse().getBytes());
                    outputStream.flush();
                    socket.close();
                    return;
                }

                // No Ogg header is written here; sendAudioFrame writes it before the first encoded
                // data.
                outputStream.write(("HTTP/1.0 200 OK\r\nServer: USB Dual Camera Server from " + getDeviceInfo() + "\r\nConnection: close\r\nAccess-Control-Allow-Origin:*\r\nExpires: -1\r\nCache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\nPragma: no-cache\r\nContent-Type:application/ogg\r\n\r\n").getBytes());
                CopyOnWriteArrayList opusClientList = this.opusClients;
                String userAgent = request.getHeader("User-Agent");
                opusClientList.add(new ClientConnection(socket, userAgent));
                this.scheduleUiUpdate();
                return;
            }

            if (normalizedPath.equals("/snapshot.jpg")) {
                CameraServiceBase cameraService = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
                if (cameraService == null || !((USBCameraService)cameraService).hasAnyCamera()) {
                    // No camera, no frame to wait for.
                    outputStream.write(this.notFoundResponse().getBytes());
                    outputStream.flush();
                    socket.close();
                    return;
                }

                // The socket stays in snapshotSockets with no response yet. stopServer closes any
                // that are still waiting.
                this.snapshotSockets.add(socket);
                return;
            }

            if (normalizedPath.equals("/serverinfo")) {
                String serverInfo = this.buildServerInfo();
                outputStream.write(buildHttpHeader(serverInfo.getBytes().length, "text/plain").getBytes());
                outputStream.write(serverInfo.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (normalizedPath.equals("/getsnapshot")) {
                CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
                if (serviceBase != null) {
                    String snapshotStatus = ((USBCameraService)serviceBase).takeSnapshotOrPrompt();
                    StringBuilder snapshotResponse = new StringBuilder();
                    snapshotResponse.append(this.getResString(R.string.snapshot));
                    snapshotResponse.append(" ");
                    snapshotResponse.append(snapshotStatus);
                    String snapshotText = snapshotResponse.toString();
                    outputStream.write(buildHttpHeader(snapshotText.getBytes().length, "text/plain").getBytes());
                    outputStream.write(snapshotText.getBytes());
                }

                outputStream.flush();
                socket.close();
                return;
            }

            if (normalizedPath.equals("/get_motion_status")) {
                String responseText = "";
                CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
                if (serviceBase != null) {
                    responseText = Integer.toString(((USBCameraService)serviceBase).getRecordMode());
                }

                outputStream.write(buildHttpHeader(responseText.getBytes().length, "text/plain").getBytes());
                outputStream.write(responseText.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (normalizedPath.equals("/toggle_motion")) {
                // The toggle runs on the main thread as ServerTask 2. The empty 200 reply is sent
                // without waiting for it.
                this.mainHandler.post(new ServerTask(this, 2));
                String emptyResponse = "";
                outputStream.write(buildHttpHeader(emptyResponse.getBytes().length, "text/plain").getBytes());
                outputStream.write(emptyResponse.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (normalizedPath.equals("/camswitch")) {
                String switchStatus;
                // Refused with a message when MJPEG and FLV clients together exceed one. For
                // example, two MJPEG viewers block the switch.
                if (mjpegClientList.size() + flvClientList.size() > 1) {
                    switchStatus = this.getResString(R.string.client_connected_cannot_control);
                } else {
                    switchStatus = "";
                    CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
                    if (serviceBase != null) {
                        switchStatus = ((USBCameraService)serviceBase).getDualCameraError();
                    }
                }

                outputStream.write(buildHttpHeader(switchStatus.getBytes().length, "text/plain").getBytes());
                outputStream.write(switchStatus.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (normalizedPath.startsWith("/size")) {
                // The exact path /size lists the choices, and /sizeN selects index N from the text
                // after the first five characters, so /size3 gives 3. A non-number such as /sizeX
                // reports send_cmd_failed.
                if (requestPath.equals("/size")) {
                    String sizeList = this.buildSizeList();
                    outputStream.write(buildHttpHeader(sizeList.getBytes().length, "text/plain").getBytes());
                    outputStream.write(sizeList.getBytes());
                    outputStream.flush();
                    socket.close();
                    return;
                }

                String sizeStatus;
                if (mjpegClientList.size() + flvClientList.size() > 1) {
                    sizeStatus = this.getResString(R.string.client_connected_cannot_control);
                } else {
                    try {
                        int sizeIndex = Integer.parseInt(requestPath.substring(5));
                        sizeStatus = "";
                        CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
                        if (serviceBase != null) {
                            sizeStatus = ((USBCameraService)serviceBase).applyResolutionIndex(sizeIndex);
                        }
                    } catch (Exception sizeError) {
                        sizeStatus = this.getResString(R.string.send_cmd_failed);
                    }
                }

                outputStream.write(buildHttpHeader(sizeStatus.getBytes().length, "text/plain").getBytes());
                outputStream.write(sizeStatus.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (normalizedPath.equals("/getarchives")) {
                String archiveList = this.buildArchiveList();
                outputStream.write(buildHttpHeader(archiveList.getBytes().length, "text/plain").getBytes());
                outputStream.write(archiveList.getBytes());
                outputStream.flush();
                socket.close();
                return;
            }

            if (normalizedPath.startsWith("/get/ipc_")) {
                try {
                    // lastIndexOf keeps the leading slash, so /get/IPC_1.jpg becomes /IPC_1.jpg,
                    // the form serveMedia walks from the storage root.
                    String mediaName = requestPath.substring(requestPath.lastIndexOf("/"));
                    String decodedName = Uri.decode(mediaName);
                    this.serveMedia(decodedName, outputStream, "image/jpeg", request);
                } catch (Exception ignored) {
                } finally {
                    outputStream.flush();
                    socket.close();
                }
                return;
            }

            // Motion recordings get an /MD prefix, so /get/md/IPS_2.mp4 becomes /MD/IPS_2.mp4 for
            // serveMedia.
            if (normalizedPath.startsWith("/get/md/ips_")) {
                try {
                    String mediaName = requestPath.substring(requestPath.lastIndexOf("/"));
                    String decodedName = Uri.decode(mediaName);
                    StringBuilder motionPath = new StringBuilder();
                    motionPath.append("/MD");
                    motionPath.append(decodedName);
                    this.serveMedia(motionPath.toString(), outputStream, "video/mp4", request);
                } catch (Exception ignored) {
                } finally {
                    outputStream.flush();
                    socket.close();
                }
                return;
            }

            if (normalizedPath.startsWith("/get/ips_")) {
                try {
                    String mediaName = requestPath.substring(requestPath.lastIndexOf("/"));
                    String decodedName = Uri.decode(mediaName);
                    this.serveMedia(decodedName, outputStream, "video/mp4", request);
                } catch (Exception ignored) {
                } finally {
                    outputStream.flush();
                    socket.close();
                }
                return;
            }

            // Wraps a recording in the video page template. /media/IPS_1.mp4 points the player at
            // /get/IPS_1.mp4, and /media/md/X at /get/md/X. The title and URLs are HTML-encoded
            // before insertion.
            if (normalizedPath.startsWith("/media/")) {
                try {
                    InputStream templateInput = this.getAssets().open("www/VideoTemplete.html");
                    String fileName = requestPath.substring(requestPath.lastIndexOf("/") + 1);
                    String videoUrl = requestPath.replace("/media/", "/get/");
                    SparseArray typeNames = AppUtils.deviceTypeNames;
                    ByteArrayOutputStream pageOutput = new ByteArrayOutputStream();
                    AppUtils.copyStream(templateInput, pageOutput);
                    templateInput.close();
                    String page = pageOutput.toString("UTF-8");
                    page = page.replace("%%TITLE%%", TextUtils.htmlEncode(Uri.decode(fileName)));
                    page = page.replace("%%VIDEOURL%%", TextUtils.htmlEncode(videoUrl));
                    page = page.replace("%%VIDEOURLENC%%", TextUtils.htmlEncode(videoUrl));
                    page = page.replace("%%SNAPSHOTLIST%%", this.getResString(R.string.archives));
                    page = page.replace("%%CP%%", this.getFormattedString(new Object[]{Calendar.getInstance().get(1)}, R.string.cp));
                    page = page.replace("%%APPURL%%", "https://play.google.com/store/apps/details?id=com.gallalio.android.usbdualcamera");
                    page = page.replace("%%APP%%", this.getResString(R.string.app_name));
                    outputStream.write(buildHttpHeader(page.getBytes().length, "text/html").getBytes());
                    outputStream.write(page.getBytes());
                    outputStream.flush();
                    socket.close();
                } catch (Exception ignored) {
                } finally {
                    outputStream.flush();
                    socket.close();
                }
                return;
            }

            // Serves static files bundled under the www asset folder
            try {
                int fileIndex = requestPath.lastIndexOf("/");
                String assetDirectory = "www" + requestPath.substring(0, fileIndex);
                String fileName = requestPath.substring(fileIndex + 1);
                String[] assetFiles = this.getAssets().list(assetDirectory);
                if (assetFiles != null) {
                    int assetCount = assetFiles.length;
                    int assetIndex = 0;

                    while (assetIndex < assetCount) {
                        String assetFile = assetFiles[assetIndex];
                        if (assetFile.equals(fileName)) {
                            String mimeType = getMimeType(assetFile);
                            // A matching file with an unknown MIME type stops the search and gets
                            // the 404 below.
                            if (mimeType != null) {
                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append(assetDirectory);
                                stringBuilder.append("/");
                                stringBuilder.append(assetFile);
                                InputStream fileInput = this.getAssets().open(stringBuilder.toString());
                                try {
                                    // Content-Length is taken from available() on the freshly
                                    // opened asset stream.
                                    outputStream.write(buildHttpHeader(fileInput.available(), mimeType).getBytes());
                                    byte[] fileBuffer = new byte[4096];
                                    int fileBytes = fileInput.read(fileBuffer);

                                    while (fileBytes != -1) {
                                        outputStream.write(fileBuffer, 0, fileBytes);
                                        outputStream.flush();
                                        fileBytes = fileInput.read(fileBuffer);
                                    }
                                } finally {
                                    fileInput.close();
                                }

                                return;
                            }
                            break;
                        }

                        ++assetIndex;
                    }
                }

                outputStream.write(this.notFoundResponse().getBytes());
            } catch (Exception ignored) {
            } finally {
                outputStream.flush();
                socket.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the AV1 hardware encoder at the given size with the service's EGL context, or null
     * without a service. The bitrate is the server_av1_bitrate preference in Mbps, used only when
     * custom_server_av1_bitrate is on; otherwise -1 is passed. An unparsable value keeps 2 Mbps.
     */
    public final void configureAv1(int width, int height) {
        CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
        EGLContext eglContext = serviceBase != null ? ((USBCameraService)serviceBase).getEglContext(width, height) : null;
        SharedPreferences prefs = this.prefs;
        int keyFrameInterval = prefs.getInt("av1_keyframe_interval", 2);
        String bitrateValue = prefs.getString("server_av1_bitrate", "2");
        float bitrateMbps = 2.0F;
        if (bitrateValue != null) {
            try {
                bitrateMbps = Float.parseFloat(bitrateValue);
            } catch (Exception bitrateError) {
            }
        }

        // Converts Mbps to bits per second with binary multiples: 2 gives 2 * 1024 * 1024 =
        // 2097152, and 1.5 gives 1572864.
        int bitrateBps = (int)(bitrateMbps * 1024.0F * 1024.0F);
        boolean customBitrate = prefs.getBoolean("custom_server_av1_bitrate", false);
        int videoBitrate = customBitrate ? bitrateBps : -1;
        boolean useLegacyApi = prefs.getBoolean("hw_use_legacy_api", false);
        FrameDispatcher frameDispatcher = this.av1OutputListener;
        this.av1Encoder.start(eglContext, width, height, useLegacyApi, videoBitrate, keyFrameInterval, 0, frameDispatcher);
        // pendingSyncRequests is set to 10 right after start, the same as in the HEVC and AVC
        // variants.
        this.av1Encoder.pendingSyncRequests = 10;
    }

    /**
     * HEVC counterpart of configureAv1, using the hevc_keyframe_interval and server_hevc_bitrate
     * preferences and hevcOutputListener.
     */
    public final void configureHevc(int width, int height) {
        CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
        EGLContext eglContext = serviceBase != null ? ((USBCameraService)serviceBase).getEglContext(width, height) : null;
        SharedPreferences prefs = this.prefs;
        int keyframeInterval = prefs.getInt("hevc_keyframe_interval", 2);
        String bitrateValue = prefs.getString("server_hevc_bitrate", "2");
        float bitrateMbps = 2.0F;
        if (bitrateValue != null) {
            try {
                bitrateMbps = Float.parseFloat(bitrateValue);
            } catch (Exception bitrateError) {
            }
        }

        int bitrateBps = (int)(bitrateMbps * 1024.0F * 1024.0F);
        int videoBitrate = prefs.getBoolean("custom_server_hevc_bitrate", false) ? bitrateBps : -1;
        boolean useLegacyApi = prefs.getBoolean("hw_use_legacy_api", false);
        FrameDispatcher frameDispatcher = this.hevcOutputListener;
        this.hevcEncoder.start(eglContext, width, height, useLegacyApi, videoBitrate, keyframeInterval, 0, frameDispatcher);
        this.hevcEncoder.pendingSyncRequests = 10;
    }

    /** The cameras' frame rate, which the OpenH264 encoder is opened with; 0 while unknown. */
    public final int getCameraFps() {
        CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
        long interval = serviceBase != null ? USBCameraService.getCurrentInterval((USBCameraService)serviceBase) : 0L;
        // Integer division: an interval of 333333 gives 10000000 / 333333 = 30, and any interval
        // above 10000000 gives 0.
        return interval > 0L ? (int)(10000000L / interval) : 0;
    }

    /**
     * Starts H.264 output. Hardware AVC through avcEncoder is used when the hw_encoder preference
     * is on and the size is supported; otherwise the software OpenH264 encoder opens at the camera
     * frame rate. If the hardware encoder isn't running right after start, it is stopped and the
     * software encoder is opened instead.
     */
    public final void configureAvc(int width, int height) {
        SharedPreferences prefs = this.prefs;
        int keyFrameInterval = prefs.getInt("keyframe_interval", 2);
        String bitrateValue = prefs.getString("server_bitrate", "2");
        SparseArray typeNames = AppUtils.deviceTypeNames;
        float bitrateMbps = 2.0F;
        if (bitrateValue != null) {
            try {
                bitrateMbps = Float.parseFloat(bitrateValue);
            } catch (Exception bitrateError) {
            }
        }

        int bitrateBps = (int)(bitrateMbps * 1024.0F * 1024.0F);
        boolean customBitrate = prefs.getBoolean("custom_server_bitrate", false);
        int videoBitrate = customBitrate ? bitrateBps : -1;
        this.useHwEncoder = prefs.getBoolean("hw_encoder", true);
        int hwProfileIndex = AppUtils.parseIntOrDefault(0, prefs.getString("hw_encoder_profile", "0"));
        // Preference index 0, 1 or 2 maps to profile 1, 2 or 3. Any other index keeps the previous
        // value.
        if (hwProfileIndex == 0) {
            this.hwEncoderProfile = 1;
        } else if (hwProfileIndex == 1) {
            this.hwEncoderProfile = 2;
        } else if (hwProfileIndex == 2) {
            this.hwEncoderProfile = 3;
        }

        // useHwEncoder stays true only if the preference is on, VideoEncoder.supportsResolution
        // accepts the size, and the encoder then starts.
        if (this.useHwEncoder) {
            this.useHwEncoder = VideoEncoder.supportsResolution(width, height, "video/avc");
        }

        if (this.useHwEncoder) {
            CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
            EGLContext eglContext = serviceBase != null ? ((USBCameraService)serviceBase).getEglContext(width, height) : null;
            boolean useLegacyApi = prefs.getBoolean("hw_use_legacy_api", false);
            int avcProfile = this.hwEncoderProfile;
            FrameDispatcher frameDispatcher = this.avcOutputListener;
            this.avcEncoder.start(eglContext, width, height, useLegacyApi, videoBitrate, keyFrameInterval, avcProfile, frameDispatcher);
            this.avcEncoder.pendingSyncRequests = 10;
            if (!this.avcEncoder.isRunning()) {
                this.avcEncoder.stop();
                this.useHwEncoder = false;
                this.h264Encoder.open(width, height, this.getCameraFps(), keyFrameInterval);
                // failCount is set to 10 after each software open, on both paths.
                this.h264Encoder.failCount = 10;
            }
        } else {
            this.h264Encoder.open(width, height, this.getCameraFps(), keyFrameInterval);
            this.h264Encoder.failCount = 10;
        }
    }

    /**
     * Each encoder's state is checked before closing, so this can be called when neither is
     * running.
     */
    public final void stopAvcEncoders() {
        Encoder encoder = this.h264Encoder;
        if (encoder.handle != 0L) {
            encoder.close();
        }

        StreamEncoder hardwareEncoder = this.avcEncoder;
        if (hardwareEncoder.isRunning()) {
            hardwareEncoder.stop();
        }
    }

    public final void stopHevcEncoder() {
        StreamEncoder hardwareEncoder = this.hevcEncoder;
        if (hardwareEncoder.isRunning()) {
            hardwareEncoder.stop();
        }
    }

    /**
     * Dismisses the dialog in dialogRef if it still exists. Errors from dismiss are ignored, and
     * the reference is cleared in every case.
     */
    public final void dismissDialog() {
        if (this.dialogRef == null) {
            return;
        }

        try {
            DialogInterface dialog = (DialogInterface)this.dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception dismissError) {
        } finally {
            this.dialogRef.clear();
        }
    }

    /**
     * Null once the service is gone. notFoundResponse checks for that; elsewhere the resulting
     * exception is caught by the surrounding try blocks in handleRequest.
     */
    public final AssetManager getAssets() {
        Context context = (Context)this.contextRef.get();
        if (context == null) {
            return null;
        }

        return context.getAssets();
    }

    /**
     * The Port preference is stored as text and falls back to 8081 when missing or not a number.
     */
    public final int getHttpPort() {
        return AppUtils.parseIntOrDefault(8081, this.prefs.getString("Port", "8081"));
    }

    /**
     * External URL for the HTTP port, built from the UPnP manager's external address and the port
     * mapped for it. It stays empty until both are known, and the scheme follows isHttpsEnabled.
     */
    public final String getServerUrl() {
        UpnpManager manager = this.upnpManager;
        String externalAddress = manager.externalAddress;
        if (TextUtils.isEmpty(externalAddress)) {
            return "";
        }

        int port = this.getHttpPort();
        // A mapped port of 0 or less counts as no mapping.
        int mappedPort = manager.portMappings.get(port);
        if (mappedPort <= 0) {
            return "";
        }

        if (this.isHttpsEnabled()) {
            return "https://" + externalAddress + ":" + mappedPort;
        }

        return "http://" + externalAddress + ":" + mappedPort;
    }

    /**
     * Records or forgets one RTSP client. Its ClientConnection has no socket, only the address and
     * user agent, for the client lists.
     */
    @Override
    public final void onConnection(int sessionId, String address, String userAgent, boolean connected) {
        synchronized (this.rtspSessions) {
            if (connected) {
                this.rtspSessions.put(sessionId, new ClientConnection(null, userAgent, address));
            } else {
                this.rtspSessions.remove(sessionId);
            }
        }
    }

    /**
     * Marks RTSP as prepared, tells the service through a NotifyTask, and restarts the ten-second
     * preparedCheckTask timer.
     */
    @Override
    public final void onPrepared() {
        this.streamPrepared = true;
        CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
        if (serviceBase != null) {
            // Passes the current prepared flag to the service's NotifyTask.
            boolean prepared = this.streamPrepared;
            USBCameraService service = (USBCameraService)serviceBase;
            service.postTask(new NotifyTask(2, service, prepared));
        }

        this.mainHandler.removeCallbacks(this.preparedCheckTask);
        this.mainHandler.postDelayed(this.preparedCheckTask, 10000L);
    }

    /**
     * Writes one FLV packet to every FLV client. A client without its header is skipped until a
     * key frame, then gets the header plus the SPS and PPS buffers when present, so its stream
     * starts at a key frame. Clients whose writes fail are collected and removed afterwards,
     * followed by a UI update.
     */
    @Override
    public final void onSend(ByteBuffer headerBuffer, ByteBuffer spsBuffer, ByteBuffer ppsBuffer, ByteBuffer frameBuffer, boolean isKeyFrame) {
        this.failedFlvClients.clear();
        CopyOnWriteArrayList flvClientList = this.flvClients;
        Iterator clientIterator = flvClientList.iterator();

        while (clientIterator.hasNext()) {
            ClientConnection clientConnection = (ClientConnection)clientIterator.next();
            Socket flvSocket = clientConnection.socket;

            try {
                if (!clientConnection.headerSent) {
                    if (!isKeyFrame) {
                        continue;
                    }

                    // Buffers are rewound before each client, because a channel write consumes
                    // them.
                    headerBuffer.position(0);
                    OutputStream outputStream = flvSocket.getOutputStream();
                    WritableByteChannel channel = Channels.newChannel(outputStream);
                    channel.write(headerBuffer);
                    if (spsBuffer != null) {
                        spsBuffer.position(0);
                        channel.write(spsBuffer);
                    }

                    if (ppsBuffer != null) {
                        ppsBuffer.position(0);
                        channel.write(ppsBuffer);
                    }

                    outputStream.flush();
                    clientConnection.headerSent = true;
                }

                frameBuffer.position(0);
                OutputStream frameOutput = flvSocket.getOutputStream();
                Channels.newChannel(frameOutput).write(frameBuffer);
                frameOutput.flush();
            } catch (Exception writeError) {
                List failedClients = this.failedFlvClients;
                failedClients.add(clientConnection);
            }
        }

        ArrayList failedFlvClients = this.failedFlvClients;
        if (!failedFlvClients.isEmpty()) {
            flvClientList.removeAll(failedFlvClients);
            this.scheduleUiUpdate();
        }
    }

    @Override
    public final void onSessionCount(int activeSessions) {
        // Zero sessions also clears the prepared flag, so isRtspActive turns false until the next
        // onPrepared.
        if (activeSessions == 0) {
            this.streamPrepared = false;
        }

        this.sessionCount = activeSessions;
        this.scheduleUiUpdate();
    }

    /**
     * URLs of the RTMP and SRT publishers that are running, restarting or publishing, RTMP first.
     */
    public final ArrayList getPublisherUrls() {
        ArrayList urls = new ArrayList();
        for (Object publisherObject : this.rtmpPublishers) {
            RTMPPublisher publisher = (RTMPPublisher)publisherObject;
            if (publisher.isRunning() || publisher.restarting || publisher.publishing) {
                urls.add(publisher.url);
            }
        }

        for (Object publisherObject : this.srtPublishers) {
            SRTPublisher publisher = (SRTPublisher)publisherObject;
            if (publisher.isRunning() || publisher.restarting || publisher.publishing) {
                urls.add(publisher.url);
            }
        }

        return urls;
    }

    /**
     * Copies the session values under the lock, so callers can iterate the result without holding
     * it.
     */
    public final ArrayList getRtspClients() {
        synchronized (this.rtspSessions) {
            SparseArray sessions = this.rtspSessions;
            ArrayList clients = new ArrayList();
            int size = sessions.size();
            for (int index = 0; index < size; index++) {
                clients.add((ClientConnection)sessions.valueAt(index));
            }

            return clients;
        }
    }

    /**
     * The RTSP port preference, falling back to 8554 when missing or not a number.
     */
    public final int getRtspPort() {
        return AppUtils.parseIntOrDefault(8554, this.prefs.getString("RtspPort", "8554"));
    }

    /**
     * Returns an empty string when the service is gone, so page building gets blank text instead
     * of an exception.
     */
    public final String getResString(int resourceId) {
        Context context = (Context)this.contextRef.get();
        return context == null ? "" : context.getString(resourceId);
    }

    public final String getFormattedString(Object[] formatArgs, int resourceId) {
        Context context = (Context)this.contextRef.get();
        return context == null ? "" : context.getString(resourceId, formatArgs);
    }

    /**
     * Counts Opus, RTMP, SRT, FLV and active RTSP. MJPEG and snapshot sockets are not included.
     */
    public final boolean hasAnyClient() {
        return !this.opusClients.isEmpty() || this.isRtmpConnected() || this.isSrtConnected() || !this.flvClients.isEmpty() || this.isRtspActive();
    }

    /**
     * Counts FLV, active RTSP, MJPEG and snapshot sockets. needsVideoEncode adds RTMP and SRT to
     * this.
     */
    public final boolean hasStreamClients() {
        return !this.flvClients.isEmpty() || this.isRtspActive() || this.hasMjpegClients();
    }

    /**
     * Finds a stored file by path and streams it with writeRangedStream, or writes a 404. With a
     * storage target it walks the tree one segment at a time: /MD/IPS_2.mp4 finds MD in the root,
     * then IPS_2.mp4 inside it. Otherwise, on the MediaStore branch, it matches /name or /MD/name
     * against the display names of videos (for video/mp4) or images. The input is closed even when
     * streaming fails.
     */
    public final void serveMedia(String requestedPath, OutputStream requestedOutput, String contentType, HttpRequest requestedRequest) throws IOException {
        Uri fileUri = null;
        long fileSize = 0L;
        WeakReference contextReference = this.contextRef;
        Context context = (Context)contextReference.get();
        if (context == null) {
            return;
        }

        DocumentFile archiveNode = SettingsActivity.getStorageTarget(context);
        if (archiveNode != null) {
            // Empty parts, such as the one before the leading slash, are skipped.
            String[] pathParts = requestedPath.split(File.separator);

            for (String pathPart : pathParts) {
                if (pathPart != null && !pathPart.isEmpty()) {
                    DocumentFile[] children = archiveNode.listFiles();
                    int childTotal = children.length;
                    int childIndex = 0;

                    while (true) {
                        if (childIndex >= childTotal) {
                            archiveNode = null;
                            break;
                        }

                        archiveNode = children[childIndex];
                        if (pathPart.equals(archiveNode.getName())) {
                            break;
                        }

                        ++childIndex;
                    }

                    // A missing segment writes the 404 and returns; the caller then flushes and
                    // closes the socket.
                    if (archiveNode == null || !archiveNode.exists()) {
                        requestedOutput.write(this.notFoundResponse().getBytes());
                        return;
                    }
                }
            }

            // A path that ends on a folder, including the root when no segment was given, is
            // answered with 404.
            if (!archiveNode.isFile()) {
                requestedOutput.write(this.notFoundResponse().getBytes());
                return;
            }

            fileUri = archiveNode.getUri();
            fileSize = archiveNode.length();
        } else if (AppUtils.targetsAndroid10OrLater(context)) {
            ArrayList mediaEntries;
            if ("video/mp4".equals(contentType)) {
                mediaEntries = AppUtils.queryDualCameraRecordings(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            } else {
                mediaEntries = AppUtils.queryDualCameraRecordings(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }

            for (Object mediaObject : mediaEntries) {
                MediaRecording mediaEntry = (MediaRecording)mediaObject;
                // For /MD/ requests the motion form is tried first, then the plain /name form.
                if (requestedPath.startsWith("/MD")) {
                    StringBuilder motionPath = new StringBuilder();
                    motionPath.append("/MD/");
                    motionPath.append(mediaEntry.displayName);
                    if (requestedPath.equals(motionPath.toString())) {
                        fileUri = mediaEntry.uri;
                        fileSize = mediaEntry.size;
                        break;
                    }
                }

                StringBuilder mediaPath = new StringBuilder();
                mediaPath.append("/");
                mediaPath.append(mediaEntry.displayName);
                if (requestedPath.equals(mediaPath.toString())) {
                    fileUri = mediaEntry.uri;
                    fileSize = mediaEntry.size;
                    break;
                }
            }
        }

        // fileSize becomes both the Content-Length and the range limit in writeRangedStream.
        if (fileUri != null) {
            ContentResolver contentResolver = context.getContentResolver();
            InputStream openedInput = null;
            try {
                openedInput = contentResolver.openInputStream(fileUri);
            } catch (Exception readError) {
            }

            if (openedInput == null) {
                requestedOutput.write(this.notFoundResponse().getBytes());
                return;
            }

            BufferedInputStream bufferedInput = new BufferedInputStream(openedInput);
            try {
                writeRangedStream(bufferedInput, fileSize, requestedOutput, contentType, requestedRequest);
            } finally {
                bufferedInput.close();
            }
        } else {
            requestedOutput.write(this.notFoundResponse().getBytes());
        }
    }

    /**
     * Maps ports through UPnP when on an ordinary network with a usable local address. Hotspot and
     * cellular connections skip the port probe and the mapping and report status 6 to the service,
     * as does a disabled upnp_on preference or a missing address. Status 13 is sent at the end
     * whenever the service exists.
     */
    public final void startUpnp() {
        Context context = (Context)this.contextRef.get();
        if (context == null) {
            return;
        }

        int port = this.getHttpPort();
        CameraServiceBase serviceBase = (CameraServiceBase)AppUtils.getReferent(this.serviceRef);
        this.networkInfos = null;
        if (AppUtils.isWifiApEnabled(context)) {
            if (serviceBase != null) {
                ((USBCameraService)serviceBase).sendStatusUpdate(6, -1);
            }
        } else if (AppUtils.isCellularNetwork(context)) {
            if (serviceBase != null) {
                ((USBCameraService)serviceBase).sendStatusUpdate(6, -1);
            }
        } else {
            this.networkInfos = AppUtils.getLocalIpAddresses(context);
            // The address list stored under key 4 supplies the host address, and its first entry
            // is used.
            List addressList = (List)this.networkInfos.get(4);
            String hostAddress = "";
            if (!addressList.isEmpty()) {
                hostAddress = (String)addressList.get(0);
            }

            boolean skipUpnp = "127.0.0.1".endsWith(hostAddress) || TextUtils.isEmpty(hostAddress);

            if (!skipUpnp) {
                // The port probe runs on the background executor whenever an address is usable,
                // even with UPnP switched off.
                PortProbeTask probeTask = new PortProbeTask(this, hostAddress, context, 2, false);
                this.backgroundExecutor.execute(probeTask);
            }

            // The RTSP port is mapped only while the RTSP server is running. restartRtsp calls
            // startUpnp again after a successful start, so the mapping follows.
            if (this.prefs.getBoolean("upnp_on", true) && !skipUpnp) {
                UpnpManager manager = this.upnpManager;
                ((ExecutorService)manager.executor).execute(new UpnpPortMapTask(manager, port, hostAddress, "USB Dual Camera for Android HTTP"));
                if (this.rtspStreamer.isRunning()) {
                    int rtspPort = this.getRtspPort();
                    ((ExecutorService)manager.executor).execute(new UpnpPortMapTask(manager, rtspPort, hostAddress, "USB Dual Camera for Android RTSP"));
                }
            } else if (serviceBase != null) {
                ((USBCameraService)serviceBase).sendStatusUpdate(6, -1);
            }
        }

        if (serviceBase != null) {
            ((USBCameraService)serviceBase).sendStatusUpdate(13, -1);
        }
    }

}
