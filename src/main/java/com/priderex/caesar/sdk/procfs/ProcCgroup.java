/*
 * Reads /proc/<pid>/cgroup through ProcFile, turns each line into a CgroupEntry and lets callers
 * look up an entry by subsystem name. Parceling writes the ProcFile path and content first, then
 * the entry list, and the Parcel constructor reads them back in that same order.
 */
package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public final class ProcCgroup extends ProcFile {
    private ArrayList entries;

    public static final Parcelable.Creator CREATOR = new CgroupCreator();

    private ProcCgroup(String path) throws IOException {
        super(path);
        String[] split = content.split("\n");
        entries = new ArrayList();
        // A line that fails to parse is skipped silently, so entries can hold fewer items than
        // there are lines, or none at all.
        for (String s : split) {
            try {
                CgroupEntry entry = new CgroupEntry(s);
                entries.add(entry);
            } catch (Exception ignored) {
            }
        }
    }

    public static ProcCgroup forPid(int pid) throws IOException {
        return new ProcCgroup(String.format(Locale.ENGLISH, "/proc/%d/cgroup", pid));
    }

    /**
     * Compares the name against each comma-separated subsystem exactly and returns the first
     * matching entry in file order, or null. For example, "cpuacct" matches "cpu,cpuacct", but
     * "cpuac" matches nothing.
     */
    public final CgroupEntry findBySubsystem(String subsystem) {
        for (CgroupEntry e : (ArrayList<CgroupEntry>) entries) {
            String[] split = e.subsystems.split(",");
            for (String str : split) {
                if (str.equals(subsystem)) {
                    return e;
                }
            }
        }
        return null;
    }

    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(entries);
    }

    /**
     * Reads in the same order that writeToParcel writes.
     */
    ProcCgroup(Parcel parcel) {
        super(parcel);
        entries = parcel.createTypedArrayList(CgroupEntry.CREATOR);
    }
}
