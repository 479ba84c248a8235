/*
 * Represents a File for a procfs path whose text is read once, at construction, and kept in
 * content. Later calls therefore see that snapshot, not the live file. Subclasses parse content
 * for their own fields. Parceling writes the absolute path and then the content, and the Parcel
 * constructor reads them back in that order.
 */
package com.priderex.caesar.sdk.procfs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ProcFile extends File implements Parcelable {
    public final String content;

    public static final Parcelable.Creator CREATOR = new ProcFileCreator();

    protected ProcFile(String path) throws IOException {
        super(path);
        content = readFile(path);
    }

    /**
     * Joins lines with a newline and adds no trailing one, so a file reading "a", "b" gives "a\nb"
     * and an empty file gives "". Open and read errors propagate. The reader is closed in finally,
     * and errors from close are ignored.
     */
    static String readFile(String path) throws IOException {
        BufferedReader fileReader = null;
        String line;
        try {
            StringBuilder sb = new StringBuilder();
            fileReader = new BufferedReader(new FileReader(path));
            line = fileReader.readLine();
            for (String delimiter = ""; line != null; line = fileReader.readLine()) {
                sb.append(delimiter).append(line);
                delimiter = "\n";
            }

            line = sb.toString();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return line;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Returns the character count of the cached content instead of the size that the file system
     * reports.
     */
    public long length() {
        return content.length();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAbsolutePath());
        dest.writeString(content);
    }

    protected ProcFile(Parcel parcel) {
        super(parcel.readString());
        content = parcel.readString();
    }
}
