/*
 * Writes one nullable Boolean into an Android Bundle: mode 0 stores it as the boolean "hw_accel"
 * only when it is non-null, and any other mode stores an int of 1, 0, or -1 for null.
 */
package unnamed;

import android.os.Bundle;

public final class BundleWriter implements BundleWriterBase {
    public final int mode;
    public final Boolean flag;

    public BundleWriter(final Boolean val, final int switchingOn) {
        mode = switchingOn;
        flag = val;
    }

    @Override
    public final void writeTo(final Object bundle1) {
        final Bundle bundle = (Bundle)bundle1;
        if (mode == 0) {
            if (flag != null)
                bundle.putBoolean("hw_accel", flag);
        } else {
            if (flag == null)
                bundle.putInt("", -1);
            else if (flag)
                bundle.putInt("", 1);
            else
                bundle.putInt("", 0);
        }
    }
}
