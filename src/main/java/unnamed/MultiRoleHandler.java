/*
 * Turns one camera's raw H.264 stream into decoded frames and forwards it to the HTTP server.
 * Alternatively, it serves as the click handler of the custom-font preference. The camera-role
 * constructor registers the instance as the camera's raw callback, and each frame then enters
 * onRaw. onRaw decodes only while some consumer in the service needs frames, creating a hardware
 * or software decoder lazily. When nothing needs frames it calls destroyDecoder. In dual mode it
 * also passes the undecoded stream, with its SPS/PPS, to the HTTP server.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.preference.Preference;

import com.gallalio.android.OpenH264.Decoder;
import com.gallalio.android.USBVideo.IRawCallback;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.usbdualcamera.R;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * One class serves several unrelated roles. Each constructor decides what the untyped fields hold
 * and records its choice in kind: 4 is the custom-font preference click listener, 3 the raw H.264
 * callback of one camera.
 * Every method casts the fields to the types its own constructor stored, so calling it on an
 * instance built by a different constructor throws ClassCastException.
 */
public final class MultiRoleHandler implements IRawCallback, Preference.OnPreferenceClickListener {
    public final int kind;
    /**
     * Camera role: registry holds the HardwareDecoder, filters the software Decoder, context the
     * DecoderCallback, holder the service and queue a weak camera reference. Font role: prefs,
     * fragment, context and two preferences.
     */
    public Object filters, registry, context, holder, queue;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A missing or empty custom_font value means no font is set, so the click opens a file
        // picker. Otherwise it asks whether to remove the font.
        if (TextUtils.isEmpty(((SharedPreferences) this.registry).getString("custom_font", ""))) {
            // The fragment receives the picked file through its activity-result callback under
            // request code 6.
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("font/ttf");
            intent.addCategory("android.intent.category.OPENABLE");
            ((VideoOverlayFragment) this.holder).startActivityForResult(intent, 6);
            return true;
        }
        new AlertDialog.Builder((Context) this.context).setTitle(R.string.custom_font)
                .setMessage(R.string.custom_font_remove_prompt)
                .setPositiveButton(android.R.string.yes, new DialogClickHandler(6, this))
                .setNegativeButton(android.R.string.no, null).create().show();
        return true;
    }

    /**
     * The two preferences are stored in filters and queue, but onPreferenceClick never reads them.
     */
    public MultiRoleHandler(VideoOverlayFragment videoOverlayFragment, SharedPreferences sharedPreferences, Context context, Preference preference, Preference preference2) {
        kind = 4;
        this.holder = videoOverlayFragment;
        this.registry = sharedPreferences;
        this.context = context;
        this.filters = preference;
        this.queue = preference2;
    }

    public void onRaw(ByteBuffer nalBuffer, long timestampUs) {
        // The weak reference keeps this callback from holding the camera alive; once the camera is
        // collected, incoming frames are ignored.
        UVCCamera cam = ((WeakReference<UVCCamera>) this.queue).get();
        if (cam == null) return;
        USBCameraService svc = (USBCameraService) this.holder;
        SparseIntArray formats = USBCameraService.deviceIdCounts;
        // True only when bypass is on and one of the two camera slots is empty. In that case the
        // raw stream is also passed to httpServer below.
        boolean dualMode = svc.h264Bypass && (svc.primaryCamera == null || svc.secondaryCamera == null);
        int width = cam.previewWidth;
        int height = cam.previewHeight;
        // Frames are decoded only while something consumes them
        boolean needDecode = svc.audioActive || svc.isRecording()
                || svc.motionDetector.isRunning()
                || (dualMode ? (svc.httpServer.hasMjpegClients() || svc.httpServer.needsHevc() || svc.httpServer.needsAv1())
                        : svc.httpServer.needsVideoEncode())
                || !svc.leftQueue.isEmpty();

        if (needDecode) {
            if (svc.hardwareDecoder) {  // 硬解码
                // Created on the first frame that needs decoding, and again after destroyDecoder
                // has cleared the field.
                if (this.registry == null) {
                    this.registry = new HardwareDecoder("video/avc");
                }
                boolean alive;
                synchronized ((HardwareDecoder) this.registry) {
                    alive = ((HardwareDecoder) this.registry).configured;
                }
                // The first frame after creation is not decoded. It only configures the decoder
                // with the preview size and a fresh callback, asks the camera for another frame
                // and returns, which also skips the passthrough below.
                if (!alive) {
                    this.context = new DecoderCallback(cam, svc);
                    HardwareDecoder decoder = (HardwareDecoder) this.registry;
                    boolean legacy = svc.prefs.getBoolean("hw_use_legacy_api", false);
                    DecoderCallback callback = (DecoderCallback) this.context;
                    decoder.configured = true;
                    decoder.codec = null;
                    decoder.format = null;
                    decoder.width = width;
                    decoder.height = height;
                    // Setting hw_use_legacy_api to true turns the asynchronous codec API off.
                    decoder.useAsyncApi = !legacy;
                    decoder.callbackRef = new WeakReference<>(callback);
                    cam.requestFrame();
                    return;
                }
                try {
                    ((HardwareDecoder) this.registry).decode(nalBuffer, timestampUs);
                } catch (Exception e) {
                    // After any decode failure the service falls back to software decoding, so
                    // later frames take the else branch.
                    HardwareDecoder d = (HardwareDecoder) this.registry;
                    d.release();
                    svc.hardwareDecoder = false;
                }
            } else {
                // 软解
                if (this.filters == null) {
                    Decoder decoder = new Decoder();
                    decoder.handle = 0L;
                    this.filters = decoder;
                }
                Decoder dec = (Decoder) this.filters;
                // A handle of 0 means the native decoder is not initialised yet; as with the
                // hardware path, this frame is spent on init and dropped.
                if (dec.handle == 0L) {
                    dec.init();
                    cam.requestFrame();
                    return;
                }
                ByteBuffer[] frameBufs = dec.decode(nalBuffer, nalBuffer.remaining());
                // A null result means the decoder produced no picture from this input.
                if (frameBufs != null) {
                    int w = ((Decoder) this.filters).getWidth();
                    int h = ((Decoder) this.filters).getHeight();
                    // The chroma planes have half the rows of luma. For example, with h = 720 and
                    // a 921600-byte Y plane, yRowStride = 1280; with a 230400-byte U plane, halfH
                    // = 360 and uRowStride = 640.
                    int halfH = h >> 1;
                    ByteBuffer yPlane = frameBufs[0];
                    ByteBuffer uPlane = frameBufs[1];
                    ByteBuffer vPlane = frameBufs[2];
                    int yRowStride = yPlane.remaining() / h;
                    int uRowStride = uPlane.remaining() / halfH;
                    int vRowStride = vPlane.remaining() / halfH;
                    // Pixel strides of 1 mark the planes as fully planar; the crop spans the whole
                    // w×h picture from origin 0,0.
                    cam.addImageFrame(yPlane, uPlane, vPlane,
                            yRowStride, uRowStride, vRowStride,
                            1, 1, 1,
                            0, 0, w, h, timestampUs);
                }
            }
        } else {
            // Freeing both decoders while nothing consumes frames means the next consumer starts
            // again from the configure-only frame.
            destroyDecoder();
        }

        // Pass the raw H.264 stream through with its SPS/PPS
        if (dualMode && svc.httpServer.needsAvc()) {
            // Rewinding makes extraction and sending cover the whole NAL buffer regardless of
            // earlier reads.
            nalBuffer.position(0);
            ByteBuffer csd = UVCCamera.nativeExtractSpspps(
                    nalBuffer, nalBuffer.remaining());
            // When no SPS/PPS is found, the length is 0 and the has-config flag passed to the
            // server is false.
            int csdLen = csd != null ? csd.remaining() : 0;
            svc.httpServer.sendH264Frame(nalBuffer, nalBuffer.remaining(), csd, csdLen,
                    csd != null, width, height, timestampUs);
        }
    }

    /**
     * No decoder is built here; onRaw creates one on the first frame that needs decoding.
     */
    public MultiRoleHandler(UVCCamera uvcCamera, USBCameraService usbCameraService) {
        kind = 3;
        this.holder = usbCameraService;
        queue = new WeakReference<>(uvcCamera);
        uvcCamera.setRawCallback(this);
    }

    public void destroyDecoder() {
        // Either decoder may be absent, and each is released and cleared independently, so onRaw
        // rebuilds only what it needs.
        HardwareDecoder hardware = (HardwareDecoder) this.registry;
        if (hardware != null) {
            hardware.release();
            this.registry = null;
            this.context = null;
            Log.w("UVCH264Callback", "destroyDecoder hw");
        }
        Decoder software = (Decoder) this.filters;
        if (software != null) {
            software.release();
            this.filters = null;
            Log.w("UVCH264Callback", "destroyDecoder sw");
        }
    }
}
