/*
 * Reacts to a compound button being checked or unchecked by showing or removing the advanced
 * options section of the `LiveUrlEditorView` it holds. The switch has only a default branch, so
 * every `kind` takes that path.
 */
package unnamed;

import android.view.View;
import android.widget.CompoundButton;

import com.gallalio.android.usbdualcamera.LiveUrlEditorView;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final View view;

    public CheckedChangeHandler(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int kind = this.kind;
        View view = this.view;
        switch (kind) {
            default:
                LiveUrlEditorView liveUrlEditorView = (LiveUrlEditorView) view;
                // The values 0 and 8 are `View.VISIBLE` and `View.GONE`, so unchecking also frees
                // the layout's space rather than only hiding it.
                liveUrlEditorView.advancedOptionsLayout.setVisibility(isChecked ? 0 : 8);
                break;
        }
    }
}
