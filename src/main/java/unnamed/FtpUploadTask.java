package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

public final class FtpUploadTask implements Runnable {
    public final boolean enabled;
    public final String url;
    public final String username;
    public final String password;
    public final boolean passiveMode;
    public final String remotePath;
    public final InputStream inputStream;
    public final ResultCallback callback;

    public FtpUploadTask(boolean enabled, String url, String username, String password, boolean passiveMode, String remotePath, InputStream inputStream, ResultCallback callback) {
        this.enabled = enabled;
        this.url = url;
        this.username = username;
        this.password = password;
        this.passiveMode = passiveMode;
        this.remotePath = remotePath;
        this.inputStream = inputStream;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (enabled && !TextUtils.isEmpty(url)) {
            FtpClient ftpClient = new FtpClient();
            try {
                URL _url = new URL(url);
                String protocol = _url.getProtocol();
                if (protocol.equalsIgnoreCase("ftp")) {

                    String host = _url.getHost();
                    int port = _url.getPort();
                    if (port == -1)
                        port = 21;
                    ftpClient.connect(port, host);
                    ftpClient.login(username, password);
                    if (StringUtils2.isPositiveCompletion(ftpClient.replyCode)) {
                        String path = _url.getPath();
                        if (TextUtils.isEmpty(path))
                            path = "/";
                        ftpClient.sendCommand("", path);
                        ftpClient.sendCommand("", path);
                        if (passiveMode) {
                            ftpClient.sendCommand("","");
                            ftpClient.sendCommand("","");
                        } else {
                            ftpClient.sendCommand("","USBCamera");
                            ftpClient.sendCommand("","USBCamera");
                        }
                        ftpClient.bufferSize = 1024;
                        ftpClient.controlEncoding = "UTF-8";
                        ftpClient.dataConnectionMode = 2;
                        ftpClient.passiveHost = null;
                        ftpClient.passivePort = -1;
                        if (StringUtils2.isPositiveCompletion(ftpClient.sendCommand("TYPE","")))
                            ftpClient.fileType = 2;
                        ftpClient.storeFile(inputStream, remotePath);
                        callback.onResult(true);
                        Log.d("FTP", "upload successed");
                    }

                    ftpClient.logout();
                    ftpClient.disconnect();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    ftpClient.logout();
                } catch (Exception ignored) {
                }
                try {
                    ftpClient.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
        callback.onResult(false);
    }
}
