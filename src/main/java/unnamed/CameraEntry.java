package unnamed;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * One of the phone's cameras that the camera overlay can show: the Camera2 id to open, the
 * physical camera it stands for (the same id unless it is a part of a logical multi-camera), the
 * name the overlay setting stores (toString) and the label the overlay dialog lists.
 */
public final class CameraEntry {
    public final String id;
    public final String physicalId;
    public final String name;
    public final String label;

    public CameraEntry(Context context, String id, String physicalId, String name) {
        this.id = id;
        this.physicalId = physicalId;
        this.name = name;
        String facing = "";
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            Integer lensFacing = manager.getCameraCharacteristics(physicalId).get(CameraCharacteristics.LENS_FACING);
            if (lensFacing != null) {
                facing = lensFacing == CameraCharacteristics.LENS_FACING_FRONT ? " (front)"
                        : lensFacing == CameraCharacteristics.LENS_FACING_BACK ? " (back)" : " (external)";
            }
        } catch (Exception ignored) {
            // A physical camera the manager does not describe is listed without its facing.
        }
        label = "Camera " + name + facing;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraEntry)) return false;
        CameraEntry other = (CameraEntry) o;
        return id.equals(other.id) && physicalId.equals(other.physicalId);
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + physicalId.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
