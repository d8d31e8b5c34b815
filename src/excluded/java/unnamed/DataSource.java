/*
 * Extends ReadableSource with opening from a SourceSpec, closing, Uri and header queries, and
 * transfer listeners.
 */
package unnamed;

import android.net.Uri;

import java.util.Map;

public interface DataSource extends ReadableSource {

    void addTransferListener(TransferObserver transferListener);

    long open(SourceSpec dataSpec) throws ErrorCodeException;

    Uri getUri();

    void close() throws SourceException;

    Map getResponseHeaders();
}
