package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gallalio.android.OpenCV.MotionDetection;

/**
 * The motion detector's main-thread handler. What 0 (MSG_MOTION_DETECTED) is a motion seen on a
 * frame; each one re-arms what 10, which ends the motion period motionTimeout seconds after the
 * last motion (release removes it). Both are handed on to the owner in ownerRef when it takes
 * messages (a Handler.Callback), which starts and stops the motion recording.
 */
public final class MotionHandler extends Handler {
    public final MotionDetection detection;

    public MotionHandler(MotionDetection detection) {
        super(Looper.getMainLooper());
        this.detection = detection;
    }

    @Override
    public final void handleMessage(Message message) {
        MotionDetection detection = this.detection;
        if (message.what == MotionDetection.MSG_MOTION_DETECTED) {
            removeMessages(10);
            sendEmptyMessageDelayed(10, detection.motionTimeout * 1000L);
        }
        Object owner = detection.ownerRef == null ? null : detection.ownerRef.get();
        if (owner instanceof Handler.Callback) {
            ((Handler.Callback) owner).handleMessage(message);
        }
    }
}
