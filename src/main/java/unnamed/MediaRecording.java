package unnamed;

import android.net.Uri;

/** One of the app's recordings or pictures found in the MediaStore: its URI, name, folder and size. */
public final class MediaRecording {
    public final Uri uri;
    public final String displayName;
    public final String relativePath;
    public final long size;

    public MediaRecording(Uri uri, String displayName, String relativePath, long size) {
        this.uri = uri;
        this.displayName = displayName;
        this.relativePath = relativePath;
        this.size = size;
    }
}
