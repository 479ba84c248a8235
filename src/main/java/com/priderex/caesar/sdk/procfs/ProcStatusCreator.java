package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Goes through the package-visible constructor because the Parcel constructor is private.
 */
final class ProcStatusCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new ProcStatus(source, (byte) 0);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ProcStatus[size];
	}
}
