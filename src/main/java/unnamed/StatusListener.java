package unnamed;

/**
 * A marker that USBCameraService implements; no code calls a member through it.
 */
public interface StatusListener {
}
