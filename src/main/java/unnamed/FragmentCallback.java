package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.gallalio.android.usbdualcamera.PrefFragment.QrInputPreference;
import com.gallalio.android.usbdualcamera.R;

/**
 * Scan buttons of QR input fields, chosen by kind: 11 (ftp_url) asks a barcode scanner app for a
 * QR code through the ZXing scan intent; the fragment takes its answer as request 3. Without
 * such an app a notice says so and the field stays as it is.
 */
public final class FragmentCallback implements QrInputPreference.ScanListener {
    public final Fragment fragment;
    public final Context context;
    public final int kind;

    public FragmentCallback(Fragment fragment, Context context, int kind, boolean unused) {
        this.fragment = fragment;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void onPreferenceChanged(QrInputPreference preference) {
        switch (kind) {
            case 11: {
                final Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                try {
                    fragment.startActivityForResult(intent, 3);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.no_scanner, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
