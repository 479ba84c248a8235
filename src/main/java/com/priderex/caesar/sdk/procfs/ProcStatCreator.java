package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ProcStat from a Parcel; newArray returns an unfilled array.
 */
final class ProcStatCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new ProcStat(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ProcStat[size];
    }
}
