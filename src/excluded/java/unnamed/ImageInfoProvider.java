/*
 * Binder interface reporting an image's Uri, scale, width, height, extras map and BinderContract
 * wrapper.
 */
package unnamed;

import android.net.Uri;
import android.os.IInterface;

import java.util.Map;

public interface ImageInfoProvider extends IInterface {
    Uri getUri();

    double getScale();

    int getWidth();

    int getHeight();

    Map getExtras();

    BinderContract getImageWrapper();
}
