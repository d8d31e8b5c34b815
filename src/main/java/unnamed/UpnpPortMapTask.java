package unnamed;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Maps one of the server's TCP ports (HTTP or RTSP) on the router through the UPnP gateway, then
 * tells the service whether any mapping is held (status 5, else 6) and that the server's
 * addresses changed (status 13).
 */
public final class UpnpPortMapTask implements Runnable {
    public final UpnpManager manager;
    public final int port;
    public final String hostAddress;
    public final String description;

    public UpnpPortMapTask(UpnpManager manager, int port, String hostAddress, String description) {
        this.manager = manager;
        this.port = port;
        this.hostAddress = hostAddress;
        this.description = description;
    }

    @Override
    public void run() {
        manager.addPortMapping(port, hostAddress, description);
        CameraServiceBase serviceBase = (CameraServiceBase) AppUtils.getReferent(manager.server.serviceRef);
        if (serviceBase != null) {
            USBCameraService service = (USBCameraService) serviceBase;
            service.sendStatusUpdate(manager.portMappings.size() > 0 ? 5 : 6, -1);
            service.sendStatusUpdate(13, -1);
        }
    }
}
