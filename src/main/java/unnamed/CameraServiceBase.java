package unnamed;

/**
 * What CameraHttpServer holds its service as: USBCameraService implements it, and the server
 * casts the referent back to USBCameraService before use, so it declares no members.
 */
public interface CameraServiceBase {
}
