package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A process under /proc: its pid and the name its stat file gives.
 */
public class ProcEntry implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ProcEntryCreator();
    public final int pid;
    public final String name;

    protected ProcEntry(int pid, ProcStat stat) {
        this.pid = pid;
        this.name = stat.getProcessName();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pid);
        dest.writeString(name);
    }

    protected ProcEntry(Parcel parcel) {
        pid = parcel.readInt();
        name = parcel.readString();
    }
}
