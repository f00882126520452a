// Replacement for an outside library that no registry serves (Chilkat's com.chilkatsoft.CkSFtpFile), backed by a JSch (com.github.mwiede:jsch) directory entry.
package com.chilkatsoft;

/** One entry of a CkSFtpDir. */
public class CkSFtpFile {
    private final String name;
    private final boolean dir;
    private final long size;
    private final long modifiedMillis;

    CkSFtpFile(String name, boolean dir, long size, long modifiedMillis) {
        this.name = name;
        this.dir = dir;
        this.size = size;
        this.modifiedMillis = modifiedMillis;
    }

    public boolean get_IsDirectory() {
        return dir;
    }

    public void get_Filename(CkString out) {
        out.set(name);
    }

    /** Size in bytes, or -1 when over 2 GB. */
    public int get_Size32() {
        return size > Integer.MAX_VALUE ? -1 : (int) size;
    }

    /** Last-modified time, in this JVM's time zone. */
    public void get_LastModifiedTime(SYSTEMTIME out) {
        out.set(modifiedMillis);
    }
}
