package unnamed;

import android.view.View;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.gallalio.android.usbdualcamera.LiveUrlEditorView;

import java.util.HashSet;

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
            case 0:
                Chip chip = (Chip) view;
                CompositeBridge compositeBridge = chip.p;
                if (compositeBridge != null) {
                    ChipGroupDelegate chipGroupDelegate = (ChipGroupDelegate) compositeBridge.delegate;
                    boolean z = isChecked ? chipGroupDelegate.check(chip) : chipGroupDelegate.uncheck(chip, chipGroupDelegate.selectionRequired);
                    if (z) {
                        if (chipGroupDelegate.onCheckedStateChangeListener != null) {
                            new HashSet<>((HashSet) chipGroupDelegate.checkedIds);
                            int groupId = ChipGroup.q;
                        }
                    }
                }
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = chip.o;
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
                    break;
                }
                break;
            default:
                LiveUrlEditorView liveUrlEditorView = (LiveUrlEditorView) view;
                liveUrlEditorView.advancedOptionsLayout.setVisibility(isChecked ? 0 : 8);
                break;
        }
    }
}
