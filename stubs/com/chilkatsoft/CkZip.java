// Replacement for an outside library that no registry serves (Chilkat's com.chilkatsoft.CkZip), backed by zip4j (net.lingala.zip4j).
package com.chilkatsoft;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Zip archive: NewZip, Append*, WriteZipAndClose write one; OpenZip, Unzip, CloseZip read one.
 * Methods return false (Unzip: -1) on failure and leave the reason in lastErrorText().
 */
public class CkZip extends CkBase {
    private String zipPath;
    private String password;
    private boolean passwordProtect;
    private final List<Entry> entries = new ArrayList<>();
    private ZipFile opened;

    /** One pending Append: a folder's matching contents, or one file or folder under its own name. */
    private static final class Entry {
        final File file;
        final Pattern glob;      // null: the file or folder itself
        final boolean recurse;
        Entry(File file, Pattern glob, boolean recurse) {
            this.file = file; this.glob = glob; this.recurse = recurse;
        }
    }

    public CkZip() {
    }

    /** Starts a new, empty archive at path; nothing is written until WriteZipAndClose. */
    public boolean NewZip(String path) {
        closeOpened();
        entries.clear();
        zipPath = path;
        passwordProtect = false;
        lastError = "";
        return true;
    }

    public void SetPassword(String pwd) {
        password = pwd;
    }

    /** When true, WriteZipAndClose encrypts the entries with the password (ZipCrypto). */
    public void put_PasswordProtect(boolean b) {
        passwordProtect = b;
    }

    /** After OpenZip: whether the archive has encrypted entries. */
    public boolean get_PasswordProtect() {
        return passwordProtect;
    }

    /**
     * Queues the files of a folder that match a file-name pattern with * and ?, as "dir/*"; the
     * folder itself is not part of the names. With recurse, sub-folders go in with their matching
     * files under their relative paths.
     */
    public boolean AppendFiles(String pattern, boolean recurse) {
        int p = Math.max(pattern.lastIndexOf('/'), pattern.lastIndexOf('\\'));
        File dir = new File(p < 0 ? "." : pattern.substring(0, Math.max(p, 1)));
        String mask = pattern.substring(p + 1);
        if (!dir.isDirectory()) return fail("Not a directory: " + dir);
        StringBuilder re = new StringBuilder();
        for (char c : mask.toCharArray()) {
            if (c == '*') re.append(".*");
            else if (c == '?') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        entries.add(new Entry(dir, Pattern.compile(re.toString()), recurse));
        return true;
    }

    /**
     * Queues one file, or one folder with all its contents, under its own name. Only
     * saveExtraPath false is supported (the only value called for).
     */
    public boolean AppendOneFileOrDir(String path, boolean saveExtraPath) {
        if (saveExtraPath) return fail("saveExtraPath is not supported");
        File f = new File(path);
        if (!f.exists()) return fail("File not found: " + path);
        entries.add(new Entry(f, null, true));
        return true;
    }

    /** Writes the queued entries to the NewZip path, replacing any file there. */
    public boolean WriteZipAndClose() {
        if (zipPath == null) return fail("NewZip was not called");
        File dst = new File(zipPath);
        if (dst.exists() && !dst.delete()) return fail("Cannot replace " + zipPath);
        boolean encrypt = passwordProtect;
        char[] pwd = password == null ? new char[0] : password.toCharArray();
        try (ZipFile zf = encrypt ? new ZipFile(dst, pwd) : new ZipFile(dst)) {
            for (Entry e : entries) {
                ZipParameters zp = new ZipParameters();
                if (encrypt) {
                    zp.setEncryptFiles(true);
                    zp.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                }
                if (e.glob != null) {
                    zp.setIncludeRootFolder(false);
                    zp.setExcludeFileFilter(f -> f.isDirectory() ? !e.recurse : !e.glob.matcher(f.getName()).matches());
                    zf.addFolder(e.file, zp);
                } else if (e.file.isDirectory()) {
                    zf.addFolder(e.file, zp);
                } else {
                    zf.addFile(e.file, zp);
                }
            }
            // zip4j writes no file for no entries: an empty archive from java.util.zip
            if (!dst.exists()) new ZipOutputStream(new FileOutputStream(dst)).close();
        } catch (IOException ex) {
            return fail(ex.getMessage());
        } finally {
            entries.clear();
        }
        return true;
    }

    /** Opens an existing archive for Unzip; get_PasswordProtect then tells whether it is encrypted. */
    public boolean OpenZip(String path) {
        closeOpened();
        ZipFile zf = new ZipFile(path);
        if (!zf.isValidZipFile()) return fail("Not a zip archive or not found: " + path);
        try {
            passwordProtect = zf.isEncrypted();
        } catch (IOException ex) {
            return fail(ex.getMessage());
        }
        opened = zf;
        return true;
    }

    /**
     * Extracts the opened archive into dir ("" is the current directory) and returns the number
     * of files extracted, or -1 on error (for example a wrong or missing password).
     */
    public int Unzip(String dir) {
        if (opened == null) {
            fail("OpenZip was not called");
            return -1;
        }
        try {
            if (password != null) opened.setPassword(password.toCharArray());
            opened.extractAll(dir.length() == 0 ? "." : dir);
            int n = 0;
            for (FileHeader h : opened.getFileHeaders()) if (!h.isDirectory()) n++;
            return n;
        } catch (IOException ex) {
            fail(ex.getMessage());
            return -1;
        }
    }

    public void CloseZip() {
        closeOpened();
    }

    private void closeOpened() {
        if (opened != null) {
            try { opened.close(); } catch (IOException ignored) { }
            opened = null;
        }
    }
}
