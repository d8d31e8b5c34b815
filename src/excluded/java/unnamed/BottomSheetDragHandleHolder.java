/*
 * Holds a single BottomSheetDragHandleView in a public final field that only the constructor sets.
 */
package unnamed;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;

public final class BottomSheetDragHandleHolder {
    public final BottomSheetDragHandleView dragHandleView;

    public BottomSheetDragHandleHolder(BottomSheetDragHandleView dragHandleView) {
        this.dragHandleView = dragHandleView;
    }
}
