package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Goes through the package-visible constructor because the Parcel constructor is private.
 */
final class CgroupCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new ProcCgroup(source, (byte) 0);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ProcCgroup[size];
	}
}
