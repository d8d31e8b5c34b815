/*
 * Checks the SMTP settings in default shared preferences by sending one test message in the
 * background, then shows an alert with the outcome. A progress dialog covers the time from
 * construction until onPostExecute. doInBackground returns null for success and otherwise an error
 * text, which onPostExecute shows. The context is held through a WeakReference, and each step that
 * needs it returns early once it is gone.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.gallalio.android.usbdualcamera.R;

import java.lang.ref.WeakReference;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public final class SmtpTestTask extends AsyncTask<Void, String, String> {
    public final WeakReference<Context> contextRef;
	public final ProgressDialog progressDialog;

	public SmtpTestTask(Context context) {
		contextRef = new WeakReference<>(context);
        // The dialog appears when the task is constructed, before execute is called.
        progressDialog = ProgressDialog.show(context, getStringRes(R.string.app_name), getStringRes(R.string.verify_smtp_settings), true);
	}
	
	/**
	 * Yields an empty string once the context is gone, so callers never receive null.
	 */
	public final String getStringRes(int resId) {
		Context context = (Context) AppUtils.getReferent(contextRef);
		if (context != null) {
			return context.getString(resId);
		}
		return "";
	}

	@Override
	public final String doInBackground(Void... voids) {
		Context context = (Context) AppUtils.getReferent(contextRef);
		if (context == null) {
			return null;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String strRcv = prefs.getString("mail_address", "");
		final String strSmtpSer = prefs.getString("mail_smtp_server", "");
		final String strSmtpSerPort = prefs.getString("mail_smtp_server_port", "25");
		final String strSmtpUser = prefs.getString("mail_smtp_user", "");
		final String strSmtpPwd = prefs.getString("mail_smtp_password", "");
		final String strMailSmtpTls = prefs.getString("mail_smtp_tls", "0");

		// Port and TLS mode fall back to defaults, but the other four settings are required. A
		// blank one returns the settings-error text, which onPostExecute reports as an error
		// because it is non-null.
		if (TextUtils.isEmpty(strRcv) || TextUtils.isEmpty(strSmtpSer) || TextUtils.isEmpty(strSmtpUser) || TextUtils.isEmpty(strSmtpPwd)) {
			return getStringRes(R.string.mail_settings_error);
		}

		Properties props = new Properties();
		props.put("mail.smtp.auth", "true");
		props.put("mail.transport.protocol", "smtp");
		// Mode "1" turns on STARTTLS and "2" turns on direct SSL; any other value leaves the
		// connection plain.
		if ("1".equals(strMailSmtpTls)) {
			props.put("mail.smtp.starttls.enable", "true");
		} else if ("2".equals(strMailSmtpTls)) {
			props.put("mail.smtp.ssl.enable", "true");
		}
		props.put("mail.smtp.host", strSmtpSer);
		props.put("mail.smtp.port", strSmtpSerPort);

        // No Authenticator is given; the credentials are passed to connect below instead.
        Session s = Session.getInstance(props, null);
		try {
            Transport transport;
            MimeMessage message;
            // The subject suffix is the device model unless a non-empty PageTitle preference
            // replaces it.
            String extraTitle = Build.MODEL;

            String strTitle = prefs.getString("PageTitle", "");
            if (!TextUtils.isEmpty(strTitle)) {
                extraTitle = strTitle;
            }

            message = new MimeMessage(s);
            // The SMTP user name also serves as the sender address.
            message.setFrom(new InternetAddress(strSmtpUser));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(strRcv));
            message.setSubject(getStringRes(R.string.mail_notify_title) + " " + extraTitle);
            message.setText(getStringRes(R.string.mail_settings_ok));

            transport = s.getTransport();
            transport.connect(strSmtpUser, strSmtpPwd);
            // The finally block closes the connection even when sending throws.
            try {
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }
		} catch (Exception e) {
            e.printStackTrace();
			return e.getMessage();
		}
		return null;
	}

	@Override
	public final void onPostExecute(String msg) {
		// The dialog is dismissed before the context check, so it closes even when no alert can be
		// shown.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		Context context = (Context) AppUtils.getReferent(contextRef);
		if (context == null) {
			return;
		}

        new AlertDialog.Builder(context)
            .setTitle(R.string.verify_smtp_settings)
            .setMessage((msg == null) ? getStringRes(R.string.mail_sending_ok) : getStringRes(R.string.mail_sending_error) + "\n" + msg)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
	}
}
