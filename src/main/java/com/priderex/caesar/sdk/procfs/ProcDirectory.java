package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An app's process: its uid, and whether it runs in the foreground (not in the background cpu
 * cgroup and under the normal scheduling policy).
 */
public final class ProcDirectory extends ProcEntry {
    public static final Parcelable.Creator CREATOR = new ProcDirectoryCreator();
    public final int uid;
    public final boolean foreground;

    public ProcDirectory(int pid) throws IOException {
        this(pid, ProcStat.forPid(pid));
    }

    private ProcDirectory(int pid, ProcStat stat) throws IOException {
        super(pid, stat);
        uid = ProcStatus.forPid(pid).getUid();
        CgroupEntry cpu = ProcCgroup.forPid(pid).findBySubsystem("cpu");
        foreground = (cpu == null || !cpu.cgroupPath.contains("bg_non_interactive")) && stat.getSchedulingPolicy() == 0;
    }

    /**
     * Every process under /proc that can be read; the others are passed over.
     */
    public static List<ProcDirectory> listProcesses() {
        List<ProcDirectory> list = new ArrayList<ProcDirectory>();
        File[] files = new File("/proc").listFiles();
        if (files == null) {
            return list;
        }
        for (File file : files) {
            try {
                list.add(new ProcDirectory(Integer.parseInt(file.getName())));
            } catch (Exception ignored) {
            }
        }
        return list;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(uid);
        dest.writeByte((byte) (foreground ? 1 : 0));
    }

    ProcDirectory(Parcel parcel) {
        super(parcel);
        uid = parcel.readInt();
        foreground = parcel.readByte() != 0;
    }
}
