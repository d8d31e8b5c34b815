package unnamed;

/**
 * What CameraHttpServer and LevelMeter hold the service as (USBCameraService implements it), so
 * that they compile without the service class. CameraHttpServer casts the referent back to
 * USBCameraService before use; LevelMeter only opens the overlay camera.
 */
public interface CameraServiceBase {
    void openOverlayCamera();
}
