/*
 * Runnable that uploads one input stream to an FTP server described by a URL and reports the
 * outcome through a completion handler. It connects, logs in, creates and enters the URL's
 * directory, enters a USBCamera subdirectory when passiveMode is false, and then stores the stream
 * in binary passive mode. A task that is disabled, has an empty or non-ftp URL, fails login or
 * hits an exception reports false instead.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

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
    public final UploadCompletionHandler callback;

    public FtpUploadTask(boolean enabled, String url, String username, String password, boolean passiveMode, String remotePath, InputStream inputStream, UploadCompletionHandler callback) {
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
            FTPClient ftpClient = new FTPClient();
            try {
                URL _url = new URL(url);
                String protocol = _url.getProtocol();
                if (protocol.equalsIgnoreCase("ftp")) {

                    String host = _url.getHost();
                    int port = _url.getPort();
                    // getPort returns -1 when the URL names no port, so the standard FTP control
                    // port 21 is used.
                    if (port == -1)
                        port = 21;
                    ftpClient.connect(host, port);
                    ftpClient.login(username, password);
                    // login's return value is not checked; the last reply code decides whether to
                    // continue, and a rejection falls through to report false.
                    if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                        String path = _url.getPath();
                        if (TextUtils.isEmpty(path))
                            path = "/";
                        // Creation is attempted even when the directory already exists, and a
                        // failure here is not checked.
                        ftpClient.makeDirectory(path);
                        ftpClient.changeWorkingDirectory(path);
                        if (passiveMode) {
                            ftpClient.sendCommand("","");
                            ftpClient.sendCommand("","");
                        } else {
                            ftpClient.makeDirectory("USBCamera");
                            ftpClient.changeWorkingDirectory("USBCamera");
                        }
                        ftpClient.setBufferSize(1024);
                        ftpClient.setControlEncoding("UTF-8");
                        ftpClient.enterLocalPassiveMode();
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                        // Reports storeFile's own success flag. The return then skips the final
                        // false, while finally still logs out and disconnects.
                        callback.onResult(ftpClient.storeFile(remotePath, inputStream));
                        Log.d("FTP", "upload successed");
                        return;
                    }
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
