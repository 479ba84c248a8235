package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ProcCgroup from a Parcel; newArray returns an unfilled array.
 */
final class CgroupCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new ProcCgroup(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ProcCgroup[size];
	}
}
