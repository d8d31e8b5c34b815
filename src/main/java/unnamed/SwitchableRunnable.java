/*
 * Runs one of several small jobs picked by the integer mode, so a single Runnable class can carry
 * different work. The argument field holds the object that owns the job, and the target field
 * holds the item it acts on. The jobs are: serving an HTTP request on a socket, scrolling a
 * settings screen to a key, switching to a new USB device, restoring saved camera controls,
 * opening a camera on attach, and recording a device's state. A mode with no matching case does
 * nothing.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.util.concurrent.ConcurrentHashMap;

import java.net.Socket;

import org.json.JSONObject;

public final class SwitchableRunnable implements Runnable {
    public final Object argument;
    /**
     * The only field that is not final, so it could be changed after construction and before run.
     */
    public Object target;
    public final int mode;

    @Override
    public final void run() {
        // Each case casts argument and target to the types it expects, so a wrong pairing with
        // mode throws ClassCastException when run is called.
        switch (this.mode) {
            case 11: {
                final CameraHttpServer server = ((HttpServerThread) this.argument).server;
                final Socket socket = (Socket) this.target;
                server.handleRequest(socket);
                return;
            }
            case 13: {
                // Scrolls the settings list to the preference with this key (the body of
                // PreferenceFragmentCompat.scrollToPreference, now called by its public name).
                ((PreferenceFragmentCompat) this.argument).scrollToPreference((String) this.target);
                return;
            }
            case 16: {
                // Cameras are released before permission is asked for the new device, so the old
                // one is closed before the new one can open.
                final USBCameraService usbCameraService2 = (USBCameraService) this.argument;
                usbCameraService2.releaseCameras();
                usbCameraService2.deviceManager.requestPermission((UsbDevice) this.target);
                return;
            }
            case 17: {
                final USBCameraService usbCameraService = (USBCameraService) this.argument;
                final UVCCamera camera = (UVCCamera) this.target;
                // Without a device description there is no key to look up, so nothing is restored.
                final String describeDevice = USBCameraService.describeDevice(camera.getUsbDevice());
                if (describeDevice != null) {
                    final String string = usbCameraService.prefs.getString("com.gallalio.android.usbdualcamera_com.gallalio.android.usbdualcamera_USBCameraService_camera_settings", "");
                    try {
                        // An empty or malformed stored string makes this constructor throw, and
                        // the catch below ignores it. A missing field makes its getter throw
                        // partway through, so the setters before it stay applied and the rest are
                        // skipped.
                        final JSONObject jsonObject = new JSONObject(string);
                        if (jsonObject.has(describeDevice)) {
                            JSONObject value = jsonObject.getJSONObject(describeDevice);
                            camera.setIris(value.getInt("iris"));
                            camera.setBrightness(value.getInt("brightness"));
                            camera.setContrast(value.getInt("contrast"));
                            camera.setHue(value.getInt("hue"));
                            camera.setSaturation(value.getInt("saturation"));
                            camera.setSharpness(value.getInt("sharpness"));
                            camera.setGamma(value.getInt("gamma"));
                            camera.setWhiteBalance(value.getInt("white_balance"));
                            camera.setBacklightComp(value.getInt("back_light_comp"));
                            camera.setGain(value.getInt("gain"));
                            camera.setFocus(value.getInt("focus"));
                            camera.setZoom(value.getInt("zoom"));
                            camera.setExposure(value.getInt("exposure"));
                            camera.setAutoFocus(value.getBoolean("auto_focus"));
                            camera.setAutoWhiteBalance(value.getBoolean("auto_white_balance"));
                            camera.setExposureMode(value.getInt("exposure_mode"));
                            camera.setPowerlineFrequency(value.getInt("powerline_frequency"));
                        }
                    }
                    catch (Exception ex3) {
                    }
                }
                return;
            }
            case 18: {
                final int cameraCount = ((ServiceObserver) this.argument).service.getCameraCount();
                // With two or more cameras already counted, nothing more is opened.
                if (cameraCount < 2) {
                    ServiceObserver serviceHolder2 = (ServiceObserver) this.argument;
                    // The && binds tighter than ||, so the request goes ahead if deviceManager is
                    // set and either no camera is open and none was opened before, or
                    // auto_open_second_camera is on (default true). For example, with one camera
                    // and that preference off, nothing happens.
                    if (serviceHolder2.service.deviceManager != null && (cameraCount == 0 && !serviceHolder2.opened
                            || ((ServiceObserver) this.argument).service.prefs.getBoolean("auto_open_second_camera", true))) {
                        ((ServiceObserver) this.argument).opened = true;
                        ((ServiceObserver) this.argument).service.deviceManager.requestPermission((UsbDevice) this.target);
                    }
                }
                return;
            }
            case 19: {
                final DeviceStateTask task = (DeviceStateTask) this.argument;
                final CaptureSession monitor = task.monitor;
                final ConcurrentHashMap devices = monitor.deviceStates;
                final UsbDevice device = task.device;
                final DeviceState state = (DeviceState) this.target;
                // The state goes into the map before the listener is told, so the listener can
                // already look it up there. ConcurrentHashMap throws on a null device or state.
                devices.put(device, state);
                monitor.listener.onDeviceReady(device, state);
                return;
            }
        }
    }

    // The flag only tells this constructor apart from the other one
    public SwitchableRunnable(final Object argument, final Object target, final int mode, final boolean marker) {
        this.mode = mode;
        this.argument = argument;
        this.target = target;
    }

    public SwitchableRunnable(final Object target, final int mode, final Object argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }
}
