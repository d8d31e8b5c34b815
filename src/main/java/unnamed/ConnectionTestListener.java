package unnamed;

import android.content.Context;

import androidx.preference.Preference;

/**
 * "Verify" entries of the settings, chosen by kind: 0 (verify_smtp_settings) sends a test mail
 * with the stored SMTP settings through SmtpTestTask, which shows its progress and outcome.
 */
public final class ConnectionTestListener implements Preference.OnPreferenceClickListener {
    public final Context context;
    public final int kind;

    public ConnectionTestListener(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 0:
                new SmtpTestTask(context).execute();
                return true;
        }
        return false;
    }
}
