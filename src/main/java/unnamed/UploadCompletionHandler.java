package unnamed;

import android.content.Context;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.InputStream;

/**
 * The end of an FTP upload of a finished recording (AppUtils.uploadFile): the file's stream is
 * closed, and after a successful upload the file is deleted when "delete_after_upload" is on.
 */
public final class UploadCompletionHandler {
    public final InputStream inputStream;
    public final boolean deleteAfterUpload;
    public final DocumentFile file;
    public final Context context;

    public UploadCompletionHandler(InputStream inputStream, boolean deleteAfterUpload, DocumentFile file, Context context) {
        this.inputStream = inputStream;
        this.deleteAfterUpload = deleteAfterUpload;
        this.file = file;
        this.context = context;
    }

    public final void onResult(boolean uploaded) {
        try {
            this.inputStream.close();
        } catch (Exception ignored) {
            // the stream is of no further use either way
        }
        if (uploaded && this.deleteAfterUpload) {
            // A MediaStore recording is no document: its row is deleted through the resolver.
            if ("content".equals(this.file.getUri().getScheme()) && !DocumentsContract.isDocumentUri(this.context, this.file.getUri())) {
                this.context.getContentResolver().delete(this.file.getUri(), null, null);
            } else {
                this.file.delete();
            }
        }
    }
}
