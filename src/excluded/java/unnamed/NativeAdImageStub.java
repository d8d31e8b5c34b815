/*
 * Serves one native-ad image's data (drawable, URI, scale, width, height and an extras map) to
 * local callers through getters and to remote callers through Binder transactions. asInterface
 * turns an IBinder into an ImageInfoProvider, returning the local object when the binder is in
 * this process and a NativeAdImageProxy otherwise. onTransact replies with the same values the
 * getters return. All fields are final and are set in the constructor.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

public final class NativeAdImageStub extends BinderBase implements ImageInfoProvider {
    public final Drawable drawable;
    public final Uri uri;
    public final double scale;
    public final int width;
    public final int height;
    public final Map extras;

    public NativeAdImageStub(Drawable drawable, Uri uri, double d, int i, int i2, HashMap hashMap) {
        // This descriptor must match the one asInterface passes to queryLocalInterface, or
        // in-process lookups fall back to the proxy.
        super("com.google.android.gms.ads.internal.formats.client.INativeAdImage");
        this.drawable = drawable;
        this.uri = uri;
        this.scale = d;
        this.width = i;
        this.height = i2;
        this.extras = hashMap;
    }

    /**
     * A null binder yields null rather than a proxy, so callers must check the result.
     */
    public static ImageInfoProvider asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeAdImage");
        return queryLocalInterface instanceof ImageInfoProvider ? (ImageInfoProvider) queryLocalInterface : new NativeAdImageProxy(iBinder);
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2) {
        boolean onTransact;
        // Codes map to 1 image wrapper, 2 URI, 3 scale, 4 width, 5 height and 6 extras, each
        // preceded by writeNoException. Any other code returns false and writes no reply.
        if (i == 1) {
            BinderContract image = getImageWrapper();
            parcel2.writeNoException();
            ParcelUtils.writeInterface(parcel2, image);
        } else if (i == 2) {
            parcel2.writeNoException();
            ParcelUtils.writeParcelable(parcel2, this.uri);
        } else if (i == 3) {
            parcel2.writeNoException();
            parcel2.writeDouble(this.scale);
        } else if (i == 4) {
            parcel2.writeNoException();
            parcel2.writeInt(this.width);
        } else if (i == 5) {
            parcel2.writeNoException();
            parcel2.writeInt(this.height);
        } else if (i != 6) {
            onTransact = false;
            return onTransact;
        } else {
            parcel2.writeNoException();
            parcel2.writeMap(this.extras);
        }
        onTransact = true;
        return onTransact;
    }

    @Override
    public final BinderContract getImageWrapper() {
        // Each call wraps the drawable in a new ObjectWrapper, so two calls return distinct
        // wrappers around the same drawable.
        return new ObjectWrapper(this.drawable);
    }

    @Override
    public final Uri getUri() {
        return this.uri;
    }

    @Override
    public final double getScale() {
        return this.scale;
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final Map getExtras() {
        return this.extras;
    }
}
