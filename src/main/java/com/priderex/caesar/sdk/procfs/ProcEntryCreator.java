/*
 * Rebuilds a ProcEntry from a Parcel when one is unparceled. newArray returns an array of the
 * requested size filled with nulls.
 */
package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

final class ProcEntryCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        return new ProcEntry(source);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ProcEntry[size];
    }
}
