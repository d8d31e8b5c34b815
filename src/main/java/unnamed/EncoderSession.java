package unnamed;

import android.os.ParcelFileDescriptor;
import android.util.Log;

/**
 * A recorder's listener of its encoders (CameraRecorder.options). Once every encoder of the
 * recording has released its codec, it closes the muxer and the output's descriptor and runs the
 * callback given to CameraRecorder.stop.
 */
public final class EncoderSession {
    public final CameraRecorder recorder;
    public int releasedEncoders;

    public EncoderSession(CameraRecorder recorder) {
        this.recorder = recorder;
    }

    public void onEncoderPrepared() {
        Log.d("EncoderSession", "encoder prepared");
    }

    public void release() {
        CameraRecorder recorder = this.recorder;
        EncoderHost host = (EncoderHost) recorder.host;
        synchronized (this) {
            if (host == null || ++releasedEncoders < host.trackCount) {
                return;
            }
        }
        host.close();
        ParcelFileDescriptor descriptor = (ParcelFileDescriptor) recorder.fileDescriptor;
        recorder.fileDescriptor = null;
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Runnable done = (Runnable) recorder.state;
        recorder.state = null;
        if (done != null) {
            done.run();
        }
    }
}
