package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.gallalio.android.usbdualcamera.LivePushListActivity;
import com.gallalio.android.usbdualcamera.LiveUrlEditorView;
import com.gallalio.android.usbdualcamera.PrefFragment.QrInputPreference;
import com.gallalio.android.usbdualcamera.R;

import java.lang.ref.WeakReference;

/**
 * A dialog button listener picked by kind. Kind 0 (the "Back" button of a client list of the
 * camera server) goes back to the dialog of client counts. Kind 1 (the "Scan" button of the push
 * destination editor) keeps the editor open and scans a QR code into its server field. Kind 4
 * (OK in the ftp_url dialog) stores the typed URL.
 */
public final class DialogCancelListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final int kind;
    public final Object argument;

    public DialogCancelListener(Object owner, int kind, Object argument) {
        this.owner = owner;
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((CameraHttpServer) owner).showClientDialog((Context) argument);
                return;
            case 1: {
                AppUtils.setDialogShowing(dialog, false);
                final LivePushListActivity activity = (LivePushListActivity) owner;
                activity.pendingEditorRef = new WeakReference<>(((LiveUrlEditorView) argument).serverEdit);
                final Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                try {
                    activity.startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.no_scanner, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 4:
                ((QrInputPreference) owner).setValue(((EditText) argument).getText().toString());
                return;
            default:
                return;
        }
    }
}
