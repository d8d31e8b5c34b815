package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.usbdualcamera.USBCameraService;

/**
 * Finishes one recording once its recorder has closed the file (stopRecorders hands it to
 * CameraRecorder.stop). A MediaStore file was inserted with IS_PENDING set, so it is published
 * now; then, unless the stop was silent (the service is shutting its outputs down), the file goes
 * to the FTP upload, which itself checks whether uploading is enabled. index is 0 for the
 * primary recorder and 1 for the secondary one.
 */
public final class RecordStopTask implements Runnable {
    public final USBCameraService service;
    public final boolean silent;
    public final DocumentFile output;
    public final int index;
    /** The recording's kind at its stop: a motion recording goes the path of upload_to_ftp_server. */
    public final boolean motion;

    public RecordStopTask(USBCameraService service, boolean silent, DocumentFile output, int index) {
        this.service = service;
        this.silent = silent;
        this.output = output;
        this.index = index;
        this.motion = service.recordingMotion;
    }

    @Override
    public final void run() {
        if (output == null) return;
        final Uri uri = output.getUri();
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && Build.VERSION.SDK_INT >= 29) {
            try {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                service.getApplicationContext().getContentResolver().update(uri, values, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("Record", "recorder " + index + " finished " + output.getName());
        if (!silent) {
            AppUtils.uploadFile(service.getApplicationContext(), output, !motion);
        }
    }
}
