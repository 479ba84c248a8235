/*
 * Rebuilds a plain ProcFile from a Parcel for ProcFile.CREATOR. newArray returns an array holding
 * only nulls.
 */
package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

final class ProcFileCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new ProcFile(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ProcFile[size];
    }
}
