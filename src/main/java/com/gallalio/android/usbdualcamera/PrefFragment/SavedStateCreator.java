/*
 * A Parcelable creator that rebuilds QrInputPreference.SavedState from a parcel and allocates
 * arrays of it.
 */
package com.gallalio.android.usbdualcamera.PrefFragment;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedStateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new QrInputPreference.SavedState(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new QrInputPreference.SavedState[size];
    }
}
