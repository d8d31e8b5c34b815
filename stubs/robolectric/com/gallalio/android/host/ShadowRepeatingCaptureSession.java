// Stand-in for the phone's camera behind a Camera2 capture session (Robolectric's
// ShadowCameraCaptureSessionImpl takes a repeating request and captures nothing): while the
// session repeats a request, the camera draws a plain picture, one solid colour, into each of
// the request's targets at a steady rate (SolidColourFeed); an ImageReader's surface makes of it
// an image of the reader's size and format (ShadowPixelImageReader). A new repeating request,
// stopRepeating, abortCaptures, closing the session or closing its camera ends it.
package com.gallalio.android.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowRepeatingCaptureSession extends ShadowCameraCaptureSessionImpl {
    /** What the camera sees: orange. */
    public static final int COLOUR = 0xffff8000;

    @RealObject
    private CameraCaptureSessionImpl session;
    private SolidColourFeed feed;

    @Implementation
    @Override
    protected synchronized int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        stopRepeating();
        // The camera the session belongs to; Robolectric's camera notes its close in its shadow.
        final Object camera = Shadow.extract(ReflectionHelpers.getField(session, "mDeviceImpl"));
        feed = new SolidColourFeed("camera2-session", COLOUR,
                () -> ReflectionHelpers.<Boolean>getField(camera, "closed") ? null : request.getTargets());
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    protected synchronized void stopRepeating() {
        if (feed != null) {
            feed.stop();
            feed = null;
        }
    }

    @Implementation
    protected void abortCaptures() {
        stopRepeating();
    }

    @Implementation
    @Override
    protected void close() {
        stopRepeating();
        super.close();
    }
}
