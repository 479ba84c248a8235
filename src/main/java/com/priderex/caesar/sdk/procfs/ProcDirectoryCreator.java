/*
 * Rebuilds a ProcDirectory from a Parcel when one is unparceled. newArray returns an array of the
 * requested size holding nulls.
 */
package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

final class ProcDirectoryCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new ProcDirectory(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ProcDirectory[size];
    }
}
