// Replacement for an outside library that no registry serves (Chilkat's com.chilkatsoft.CkFtp2), backed by commons-net (org.apache.commons.net.ftp.FTPClient).
package com.chilkatsoft;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * FTP client. Connect connects and logs in; transfers are binary and passive unless set
 * otherwise. The index-based listing is of the current remote directory, read on first use
 * and read again after any call that may change it. Methods return false (GetSize: -1) on
 * failure and leave the reason in lastErrorText().
 */
public class CkFtp2 extends CkBase {
    private String hostname = "";
    private String username = "";
    private String password = "";
    private int port = 21;
    private int connectTimeoutSec = 30;
    private boolean passive = true;
    private int fileType = FTP.BINARY_FILE_TYPE;
    private FTPClient client;
    private List<FTPFile> listing;

    public CkFtp2() {
    }

    public void put_Hostname(String s) { hostname = s; }
    public void put_Username(String s) { username = s; }
    public void put_Password(String s) { password = s; }
    public void put_Port(int p) { port = p; }
    /** Seconds allowed for the TCP connection. */
    public void put_ConnectTimeout(int seconds) { connectTimeoutSec = seconds; }

    public boolean get_Passive() { return passive; }

    public void put_Passive(boolean b) {
        passive = b;
        if (client != null) {
            if (b) client.enterLocalPassiveMode();
            else client.enterLocalActiveMode();
        }
    }

    public boolean get_IsConnected() {
        return client != null && client.isConnected();
    }

    /** Connects to Hostname:Port and logs in with Username and Password. */
    public boolean Connect() {
        closeQuietly();
        FTPClient c = new FTPClient();
        c.setConnectTimeout(connectTimeoutSec * 1000);
        try {
            c.connect(hostname, port);
            if (c.getReplyCode() >= 400) {
                String r = c.getReplyString();
                c.disconnect();
                return fail("Connection refused by server: " + r);
            }
            if (!c.login(username, password)) {
                String r = c.getReplyString();
                c.disconnect();
                return fail("Login failed: " + r);
            }
            if (passive) c.enterLocalPassiveMode();
            else c.enterLocalActiveMode();
            c.setFileType(fileType);
        } catch (IOException ex) {
            try { c.disconnect(); } catch (IOException ignored) { }
            return fail(ex.toString());
        }
        client = c;
        listing = null;
        return true;
    }

    /** Logs out and closes the connection; true also when there was none. */
    public boolean Disconnect() {
        if (client != null && client.isConnected()) {
            try { client.logout(); } catch (IOException ignored) { }
        }
        closeQuietly();
        return true;
    }

    public int get_NumFilesAndDirs() {
        return list() ? listing.size() : -1;
    }

    public boolean GetIsDirectory(int index) {
        FTPFile f = entry(index);
        return f != null && f.isDirectory();
    }

    public boolean GetFilename(int index, CkString out) {
        FTPFile f = entry(index);
        if (f == null) return false;
        out.set(f.getName());
        return true;
    }

    /** Size in bytes, or -1 (also when over 2 GB). */
    public int GetSize(int index) {
        FTPFile f = entry(index);
        if (f == null) return -1;
        long s = f.getSize();
        return s > Integer.MAX_VALUE ? -1 : (int) s;
    }

    /** Last-modified time, in this JVM's time zone. */
    public boolean GetLastModifiedTime(int index, SYSTEMTIME out) {
        FTPFile f = entry(index);
        if (f == null) return false;
        Calendar t = f.getTimestamp();
        if (t == null) return fail("No time for " + f.getName());
        out.set(t.getTimeInMillis());
        return true;
    }

    public boolean RenameRemoteFile(String from, String to) {
        return command(c -> c.rename(from, to), "Rename " + from + " to " + to);
    }

    public boolean PutFile(String localPath, String remotePath) {
        if (!connected()) return false;
        try (InputStream in = new FileInputStream(localPath)) {
            listing = null;
            if (!client.storeFile(remotePath, in)) return fail("Upload of " + localPath + " failed: " + client.getReplyString());
            return true;
        } catch (IOException ex) {
            return fail(ex.toString());
        }
    }

    /** Downloads into localPath; a partly written local file is removed on failure. */
    public boolean GetFile(String remotePath, String localPath) {
        if (!connected()) return false;
        boolean ok = false;
        try (OutputStream out = new FileOutputStream(localPath)) {
            ok = client.retrieveFile(remotePath, out);
            if (!ok) fail("Download of " + remotePath + " failed: " + client.getReplyString());
        } catch (IOException ex) {
            fail(ex.toString());
        }
        if (!ok) new File(localPath).delete();
        return ok;
    }

    public boolean SetTypeAscii() {
        return setType(FTP.ASCII_FILE_TYPE);
    }

    public boolean SetTypeBinary() {
        return setType(FTP.BINARY_FILE_TYPE);
    }

    public boolean DeleteRemoteFile(String path) {
        return command(c -> c.deleteFile(path), "Delete " + path);
    }

    public boolean ChangeRemoteDir(String dir) {
        return command(c -> c.changeWorkingDirectory(dir), "Change directory to " + dir);
    }

    public boolean CreateRemoteDir(String dir) {
        return command(c -> c.makeDirectory(dir), "Create directory " + dir);
    }

    public boolean RemoveRemoteDir(String dir) {
        return command(c -> c.removeDirectory(dir), "Remove directory " + dir);
    }

    /** Sends a raw command line and puts the server's reply text into reply; false if no reply came. */
    public boolean SendCommand(String cmd, CkString reply) {
        if (!connected()) return false;
        try {
            listing = null;
            client.sendCommand(cmd);
            reply.set(client.getReplyString().trim());
            return true;
        } catch (IOException ex) {
            return fail(ex.toString());
        }
    }

    private interface Op {
        boolean run(FTPClient c) throws IOException;
    }

    private boolean command(Op op, String what) {
        if (!connected()) return false;
        try {
            listing = null;
            if (!op.run(client)) return fail(what + " failed: " + client.getReplyString());
            return true;
        } catch (IOException ex) {
            return fail(ex.toString());
        }
    }

    private boolean setType(int type) {
        fileType = type;
        if (client == null || !client.isConnected()) return true;
        return command(c -> c.setFileType(type), "Set transfer type");
    }

    /** Reads the current directory's listing unless it is already cached; "." and ".." are left out. */
    private boolean list() {
        if (listing != null) return true;
        if (!connected()) return false;
        try {
            boolean mlsd = client.hasFeature("MLST");
            FTPFile[] files = mlsd ? client.mlistDir() : client.listFiles();
            if (client.getReplyCode() >= 400) return fail("Listing failed: " + client.getReplyString());
            List<FTPFile> l = new ArrayList<>();
            for (FTPFile f : files) {
                if (f == null || f.getName() == null) continue;
                String raw = f.getRawListing() == null ? "" : f.getRawListing().toLowerCase();
                if (f.getName().equals(".") || f.getName().equals("..")
                        || raw.contains("type=cdir;") || raw.contains("type=pdir;")) continue;
                l.add(f);
            }
            listing = l;
            return true;
        } catch (IOException ex) {
            return fail(ex.toString());
        }
    }

    private FTPFile entry(int index) {
        if (!list()) return null;
        if (index < 0 || index >= listing.size()) {
            fail("No entry at index " + index + " (" + listing.size() + " entries)");
            return null;
        }
        return listing.get(index);
    }

    private boolean connected() {
        if (client == null || !client.isConnected()) return fail("Not connected");
        return true;
    }

    private void closeQuietly() {
        if (client != null) {
            try { client.disconnect(); } catch (IOException ignored) { }
            client = null;
        }
        listing = null;
    }
}
