package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.gallalio.android.usbdualcamera.VideoFormatView;

/**
 * Touch listeners of the dialog views, chosen by kind. Kind 3: a touch on the resolution spinner
 * of VideoFormatView marks the next pick as the user's, so that it replaces the selected size. The
 * touch is not consumed.
 */
public final class ViewTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public ViewTouchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (kind) {
            case 3:
                ((VideoFormatView) target).selectionPending = true;
                break;
        }
        return false;
    }
}
