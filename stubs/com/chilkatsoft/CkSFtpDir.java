// Replacement for an outside library that no registry serves (Chilkat's com.chilkatsoft.CkSFtpDir), backed by a JSch (com.github.mwiede:jsch) directory listing.
package com.chilkatsoft;

import java.util.List;

/** A directory listing read by CkSFtp.ReadDir. */
public class CkSFtpDir {
    private final List<CkSFtpFile> files;

    CkSFtpDir(List<CkSFtpFile> files) {
        this.files = files;
    }

    public int get_NumFilesAndDirs() {
        return files.size();
    }

    /** The entry at index, or null if there is none. */
    public CkSFtpFile GetFileObject(int index) {
        return index >= 0 && index < files.size() ? files.get(index) : null;
    }
}
