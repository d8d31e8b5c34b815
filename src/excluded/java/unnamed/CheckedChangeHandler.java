// Library role of unnamed.CheckedChangeHandler: case 0, Material Chip's checked-change listener (chip-group delegate), which no app code creates; moved out of the build unchanged.
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import java.util.HashSet;
            case 0:
                Chip chip = (Chip) view;
                CompositeBridge compositeBridge = chip.p;
                /**
                 * Only a chip that holds a bridge in p reaches its group delegate; without one,
                 * only the chip's own listener runs.
                 */
                if (compositeBridge != null) {
                    ChipGroupDelegate chipGroupDelegate = (ChipGroupDelegate) compositeBridge.delegate;
                    // Checking calls check, and unchecking calls uncheck with the group's
                    // selectionRequired flag; the listener check below runs only when this call
                    // returns true.
                    boolean z = isChecked ? chipGroupDelegate.check(chip) : chipGroupDelegate.uncheck(chip, chipGroupDelegate.selectionRequired);
                    if (z) {
                        if (chipGroupDelegate.onCheckedStateChangeListener != null) {
                            new HashSet<>((HashSet) chipGroupDelegate.checkedIds);
                            int groupId = ChipGroup.q;
                        }
                    }
                }
                /**
                 * The chip's own listener in o runs after the group step, whether or not the group
                 * call returned true.
                 */
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = chip.o;
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
                    break;
                }
                break;
