package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbdualcamera.SettingsActivity;
import com.gallalio.android.usbdualcamera.USBCameraService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One snapshot job: takeSnapshot queues it and the frame path calls process with the next
 * frame. The JPEG goes where recordings go: a new document in the tree picked for save_to_sdcard
 * (folder), else on Android 10+ targets a MediaStore image in DCIM/USBDualCamera, otherwise a file
 * in the save directory. outputPath, known when the job is
 * made, is what takeSnapshot returns. After a save, destination is the file's Uri and fileName
 * its name; skipped (the flag the job was made with) leaves it out of the mailed batch.
 */
public final class RecordingTask {
    public final USBCameraService service;
    public final String fileName;
    public final boolean skipped;
    public final boolean mediaStore;
    public final DocumentFile folder;
    public final String outputPath;
    public Uri destination;

    public RecordingTask(USBCameraService service, String name, boolean skipped) {
        this.service = service;
        this.fileName = "IPC_" + name + ".jpg";
        this.skipped = skipped;
        this.mediaStore = AppUtils.targetsAndroid10OrLater(service);
        this.folder = SettingsActivity.getStorageTree(service, false);
        this.outputPath = folder != null ? DocumentPaths.getDisplayPath(service, folder.getUri()) + "/" + fileName
                : mediaStore ? "DCIM/USBDualCamera/" + fileName : SettingsActivity.ensureSaveDir() + "/" + fileName;
    }

    /**
     * Encodes an I420 frame of width x height as JPEG and writes it; false when nothing was saved.
     */
    public final boolean process(ByteBuffer frame, int width, int height) {
        final ByteBuffer jpeg = ByteBuffer.allocateDirect(width * height * 3 / 2);
        ((java.nio.Buffer) frame).position(0);
        final int length = UVCCamera.nativeI420ToJpeg(frame, jpeg, width, height, 90);
        if (length <= 0) return false;
        final byte[] bytes = new byte[length];
        jpeg.get(bytes, 0, length);
        try {
            if (folder != null) {
                final DocumentFile document = folder.createFile("image/jpeg", fileName);
                if (document == null) return false;
                try (OutputStream out = service.getContentResolver().openOutputStream(document.getUri())) {
                    out.write(bytes);
                }
                destination = document.getUri();
                if (service.exifLocation) {
                    AppUtils.writeExifToUri(service, destination, service.locationListener.lastLocation, Build.MODEL);
                }
            } else if (mediaStore && Build.VERSION.SDK_INT >= 29) {
                final ContentResolver resolver = service.getApplicationContext().getContentResolver();
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/USBDualCamera");
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                final Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (uri == null) return false;
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    out.write(bytes);
                }
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                destination = uri;
                if (service.exifLocation) {
                    AppUtils.writeExifToUri(service, uri, service.locationListener.lastLocation, Build.MODEL);
                }
            } else {
                final File file = new File(outputPath);
                final File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
                destination = Uri.fromFile(file);
                if (service.exifLocation) {
                    AppUtils.writeExifToFile(file.getPath(), service.locationListener.lastLocation, Build.MODEL);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
