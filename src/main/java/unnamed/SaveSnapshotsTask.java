/*
 * Runs off the main thread as an AsyncTask. doInBackground reads the mail settings from the
 * default shared preferences, builds one MIME message and sends it over a single SMTP connection.
 * The message has a text part that names the files and one attachment per file. onPostExecute then
 * logs any error text on the main thread.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.io.InputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Mails a batch of snapshots (the "mail_send_snapshot" setting) as JPEG attachments of one
 * message, or with no snapshots the motion notice of "mail_smtp_notify", through the SMTP server
 * of the mail settings, as SmtpTestTask sends its test mail. The result is null on success, else
 * the error text, which is logged.
 */
public final class SaveSnapshotsTask extends AsyncTask<SnapshotFile, Void, String> {
    public final USBCameraService service;

    public SaveSnapshotsTask(USBCameraService service) {
        this.service = service;
    }

    @Override
    public final String doInBackground(SnapshotFile... files) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        final String receiver = prefs.getString("mail_address", "");
        final String server = prefs.getString("mail_smtp_server", "");
        final String port = prefs.getString("mail_smtp_server_port", "25");
        final String user = prefs.getString("mail_smtp_user", "");
        final String password = prefs.getString("mail_smtp_password", "");
        final String tls = prefs.getString("mail_smtp_tls", "0");
        // Receiver, server and user must all be set. The password may be empty, the port falls
        // back to 25 and the security mode falls back to 0 when unset.
        if (TextUtils.isEmpty(receiver) || TextUtils.isEmpty(server) || TextUtils.isEmpty(user)) {
            return "mail settings incomplete";
        }
        final Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        props.put("mail.transport.protocol", "smtp");
        // Mode 1 upgrades the plain connection with STARTTLS, and mode 2 uses SSL from the start.
        // Any other value, such as the default 0, sends without encryption.
        if ("1".equals(tls)) {
            props.put("mail.smtp.starttls.enable", "true");
        } else if ("2".equals(tls)) {
            props.put("mail.smtp.ssl.enable", "true");
        }
        props.put("mail.smtp.host", server);
        props.put("mail.smtp.port", port);
        try {
            final Session session = Session.getInstance(props);
            final MimeMessage message = new MimeMessage(session);
            // The page title names the device in the subject. An empty title falls back to the
            // phone model.
            String title = prefs.getString("PageTitle", "");
            if (TextUtils.isEmpty(title)) {
                title = Build.MODEL;
            }
            // The SMTP login name is also the sender address, so it must parse as an address. The
            // receiver setting is parsed as an address list, so it may hold several
            // comma-separated addresses.
            message.setFrom(new InternetAddress(user));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(receiver));
            // No files: the motion notice of mail_smtp_notify.
            message.setSubject(files.length == 0 ? service.getString(R.string.mail_notify_title) + " " + service.getString(R.string.motion_detection) + " " + title
                    : service.getString(R.string.snapshot) + " " + title);
            final MimeMultipart multipart = new MimeMultipart();
            final MimeBodyPart text = new MimeBodyPart();
            // The text part lists one file name per line: two files give "a.jpg\nb.jpg\n". With no
            // files it stays empty.
            final StringBuilder names = new StringBuilder();
            for (SnapshotFile file : files) {
                names.append(file.fileName).append('\n');
            }
            text.setText(names.toString());
            multipart.addBodyPart(text);
            for (SnapshotFile file : files) {
                final MimeBodyPart attachment = new MimeBodyPart();
                // Each JPEG is read fully into memory and its stream is closed before the next
                // file is opened.
                try (InputStream in = file.open()) {
                    attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(in, "image/jpeg")));
                }
                attachment.setFileName(file.fileName);
                multipart.addBodyPart(attachment);
            }
            message.setContent(multipart);
            final Transport transport = session.getTransport("smtp");
            try {
                // Any failure from connect to send still closes the transport. The exception then
                // reaches the outer catch, and its message becomes the result.
                transport.connect(user, password);
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }
        } catch (Exception e) {
            return e.getMessage();
        }
        return null;
    }

    @Override
    public final void onPostExecute(String error) {
        if (error != null) {
            Log.w("SaveSnapshotsTask", "snapshot mail not sent: " + error);
        }
    }
}
