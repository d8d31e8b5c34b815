package unnamed;

import android.util.Log;

import com.gallalio.android.USBVideo.IRawCallback;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * The HEVC counterpart of MultiRoleHandler's H.264 role (kind 3), for a UVC camera that sends
 * HEVC (H.265): constructing it makes it the camera's raw callback. While anything consumes
 * frames, each access unit is decoded with the platform's hardware HEVC decoder (there is no
 * software HEVC decoder) and the pictures go back into the camera's frame path; a decode error
 * drops the decoder and the frames are no longer decoded until it is made again. With HEVC bypass
 * on and one camera slot empty, the stream also goes to the server as it is, with its
 * VPS/SPS/PPS. close() releases the decoder.
 */
public final class HevcDecoderHelper implements IRawCallback {
    public final WeakReference<UVCCamera> cameraRef;
    public final USBCameraService service;
    public HardwareDecoder decoder;
    public DecoderCallback callback;
    public boolean failed;

    public HevcDecoderHelper(UVCCamera uvcCamera, USBCameraService service) {
        this.service = service;
        this.cameraRef = new WeakReference<>(uvcCamera);
        uvcCamera.setRawCallback(this);
    }

    @Override
    public void onRaw(ByteBuffer nalBuffer, long timestampUs) {
        UVCCamera cam = cameraRef.get();
        if (cam == null) return;
        USBCameraService svc = this.service;
        boolean dualMode = svc.hevcBypass && (svc.primaryCamera == null || svc.secondaryCamera == null);
        int width = cam.previewWidth;
        int height = cam.previewHeight;
        // Frames are decoded only while something consumes them, as for H.264.
        boolean needDecode = svc.audioActive || svc.isRecording()
                || svc.motionDetector.isRunning()
                || (dualMode ? (svc.httpServer.hasMjpegClients() || svc.httpServer.needsAvc() || svc.httpServer.needsAv1())
                        : svc.httpServer.needsVideoEncode())
                || !svc.leftQueue.isEmpty();

        if (needDecode && !failed) {
            if (decoder == null) {
                decoder = new HardwareDecoder("video/hevc");
            }
            boolean alive;
            synchronized (decoder) {
                alive = decoder.configured;
            }
            // The first frame only configures the decoder; another frame is requested.
            if (!alive) {
                callback = new DecoderCallback(cam, svc);
                decoder.configured = true;
                decoder.codec = null;
                decoder.format = null;
                decoder.width = width;
                decoder.height = height;
                decoder.useAsyncApi = !svc.prefs.getBoolean("hw_use_legacy_api", false);
                decoder.callbackRef = new WeakReference<>(callback);
                cam.requestFrame();
                return;
            }
            try {
                decoder.decode(nalBuffer, timestampUs);
            } catch (Exception e) {
                close();
                failed = true;
            }
        } else if (!needDecode) {
            close();
            failed = false;
        }

        // Pass the raw HEVC stream through with its VPS/SPS/PPS
        if (dualMode && svc.httpServer.needsHevc()) {
            nalBuffer.position(0);
            ByteBuffer csd = UVCCamera.nativeExtractVpsspspps(nalBuffer, nalBuffer.remaining());
            int csdLen = csd != null ? csd.remaining() : 0;
            svc.httpServer.sendHevcFrame(nalBuffer, nalBuffer.remaining(), csd, csdLen,
                    csd != null, width, height, timestampUs);
        }
    }

    /**
     * Safe to call repeatedly; the next decoded frame builds a fresh decoder.
     */
    public void close() {
        HardwareDecoder hardware = decoder;
        if (hardware != null) {
            hardware.release();
            decoder = null;
            callback = null;
            Log.w("UVCHevcCallback", "destroyDecoder hw");
        }
    }
}
