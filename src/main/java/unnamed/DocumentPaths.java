package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Readable paths for storage-access-framework trees.
 */
public final class DocumentPaths {
    private DocumentPaths() {
    }

    /**
     * The folder a tree URI from the folder picker stands for, as a file-system style path: the
     * tree's document id "volume:relative/path" becomes the external storage directory for the
     * "primary" volume and /storage/volume otherwise, followed by the relative path. An id of
     * another form is shown as it is; a URI that is not a tree is shown as its string.
     */
    public static String getDisplayPath(Context context, Uri treeUri) {
        final String docId;
        try {
            docId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (Exception e) {
            return treeUri.toString();
        }
        final int colon = docId.indexOf(':');
        if (colon < 0)
            return docId;
        final String volume = docId.substring(0, colon);
        final String path = docId.substring(colon + 1);
        final String root = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volume;
        return path.isEmpty() ? root : root + "/" + path;
    }
}
