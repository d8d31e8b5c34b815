package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.gallalio.android.usbdualcamera.PrefFragment.QrInputPreference;

/**
 * A dialog button listener picked by kind. Kind 0 (the "Back" button of a client list of the
 * camera server) goes back to the dialog of client counts. Kind 4 (OK in the ftp_url dialog)
 * stores the typed URL.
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
            case 4:
                ((QrInputPreference) owner).setValue(((EditText) argument).getText().toString());
                return;
            default:
                return;
        }
    }
}
