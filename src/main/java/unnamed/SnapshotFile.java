package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;

/**
 * One saved snapshot of a batch handed to SaveSnapshotsTask: where it was written (a MediaStore
 * or file Uri) and its file name.
 */
public final class SnapshotFile {
    public final Context context;
    public final Uri uri;
    public final String fileName;

    public SnapshotFile(Context context, Uri uri, String fileName) {
        this.context = context;
        this.uri = uri;
        this.fileName = fileName;
    }

    public final InputStream open() throws Exception {
        return context.getContentResolver().openInputStream(uri);
    }
}
