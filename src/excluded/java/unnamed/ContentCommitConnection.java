/*
 * Wraps an input connection so that committed content reaches a listener first. If the listener
 * returns true the commit counts as handled; otherwise it falls through to the wrapped connection.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class ContentCommitConnection extends InputConnectionWrapper {
    public final ContentCommitListener callback;

    public ContentCommitConnection(InputConnection inputConnection, ContentCommitListener listener) {
        // Passing false makes the wrapped target fixed, so it cannot be swapped later through
        // setTarget.
        super(inputConnection, false);
        this.callback = listener;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo,     int i,     Bundle bundle) {

        MultiHolder bondsView = null;
        // With null info or below API 25 the listener still runs, but it gets a null holder.
        if (inputContentInfo != null && Build.VERSION.SDK_INT >= 25) {
            bondsView =new MultiHolder(9,new InputContentHolder(inputContentInfo));
        }
        if (this.callback.onContentCommit(bondsView, i, bundle)) {
            return true;
        }
        return super.commitContent(inputContentInfo, i, bundle);
    }
}
