/*
 * Holds one line of a cgroup listing: its numeric hierarchy id, comma-separated subsystem list and
 * path. The entry can travel through a Parcel by way of CREATOR.
 */
package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public final class CgroupEntry implements Parcelable {
    public static final Parcelable.Creator CREATOR = new CgroupEntryCreator();
    public final String subsystems;
    public final String cgroupPath;
    private int hierarchyId;

    /**
     * Splits the line on colons. For example, "4:cpu,cpuacct:/bg" gives id 4, subsystems
     * "cpu,cpuacct" and path "/bg". The constructor throws if the first part is not an integer or
     * if there are fewer than three parts.
     */
    protected CgroupEntry(String line) {
        String[] split = line.split(":");
        hierarchyId = Integer.parseInt(split[0]);
        subsystems = split[1];
        cgroupPath = split[2];
    }

    public final int describeContents() {
        return 0;
    }

    public final String toString() {
        return String.format(Locale.ENGLISH, "%d:%s:%s", hierarchyId, subsystems, cgroupPath);
    }

    /**
     * The order here (int, string, string) must match the Parcel constructor below.
     */
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hierarchyId);
        dest.writeString(subsystems);
        dest.writeString(cgroupPath);
    }

    protected CgroupEntry(Parcel parcel) {
        hierarchyId = parcel.readInt();
        subsystems = parcel.readString();
        cgroupPath = parcel.readString();
    }
}
