package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a ProcStatus from a Parcel; newArray returns an unfilled array.
 */
final class ProcStatusCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new ProcStatus(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ProcStatus[size];
	}
}
