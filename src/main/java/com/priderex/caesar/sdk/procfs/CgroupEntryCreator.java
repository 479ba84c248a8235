/*
 * Rebuilds a CgroupEntry from a Parcel for CgroupEntry.CREATOR. newArray returns an array holding
 * only nulls.
 */
package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

final class CgroupEntryCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new CgroupEntry(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new CgroupEntry[size];
	}
}
