/*
 * Reads /proc/<pid>/stat through ProcFile and splits the text on runs of whitespace into indexed
 * fields. Callers read the process name and scheduling policy from those fields. The field array
 * is parceled after the ProcFile data, in the same order the Parcel constructor reads it.
 */
package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Locale;

public final class ProcStat extends ProcFile {
    private final String[] fields;

    public static final Parcelable.Creator CREATOR = new ProcStatCreator();

    private ProcStat(String path) throws IOException {
        super(path);
        fields = content.split("\\s+");
    }

    public static ProcStat forPid(int pid) throws IOException {
        return new ProcStat(String.format(Locale.ENGLISH, "/proc/%d/stat", pid));
    }

    /**
     * Takes field 1 and strips every parenthesis, so "(app)" becomes "app". Returns null when
     * there are fewer than two fields.
     */
    public final String getProcessName() {
        return fields != null && fields.length > 1 && fields[1] != null
                ? fields[1].replace("(", "").replace(")", "")
                : null;
    }
    
    /**
     * Field 40, the scheduling policy. Throws if there are fewer than 41 fields or if field 40 is
     * not an integer.
     */
    public final int getSchedulingPolicy(){
    	return Integer.parseInt(fields[40]);
    }

    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(fields);
    }

    /**
     * Reads in the same order that writeToParcel writes.
     */
    ProcStat(Parcel parcel) {
        super(parcel);
        fields = parcel.createStringArray();
    }
}
