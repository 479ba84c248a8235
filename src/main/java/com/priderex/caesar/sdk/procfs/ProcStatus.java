/*
 * Reads /proc/<pid>/status through ProcFile and keeps only the raw text. The UID is parsed from
 * that text on each call. There are no fields beyond the ProcFile path and content.
 */
package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Locale;

public final class ProcStatus extends ProcFile {
    public static final Parcelable.Creator CREATOR = new ProcStatusCreator();

    private ProcStatus(String path) throws IOException {
        super(path);
    }

    public static ProcStatus forPid(int pid) throws IOException {
        return new ProcStatus(String.format(Locale.ENGLISH, "/proc/%d/status", pid));
    }

    /**
     * Uses the first line that starts with "Uid:" and parses the first number after it. For
     * example, "Uid:\t10123\t10123\t10123\t10123" yields 10123. Returns -1 when that line is
     * missing or its first value is not an integer.
     */
    public final int getUid() {
        int uid = -1;
        try {
            String[] split = content.split("\n");
            String value = null;
            for (String s : split) {
                if (s.startsWith("Uid:")) {
                    value = s.split("Uid:")[1].trim();
                    break;
                }
            }
            uid = Integer.parseInt(value.split("\\s+")[0]);
        } catch (Exception e) {
        }

        return uid;
    }

    ProcStatus(Parcel parcel) {
        super(parcel);
    }
}
