// Replacement for an outside library that no registry serves (Chilkat's com.chilkatsoft.CkSFtp), backed by JSch (com.github.mwiede:jsch, com.jcraft.jsch.ChannelSftp).
package com.chilkatsoft;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SocketFactory;

/**
 * SFTP client: Connect opens the TCP connection, AuthenticatePw or AuthenticatePk sets up the SSH
 * session over it (after a failed authentication, Connect again), InitializeSftp opens the SFTP
 * channel. The server's host key is accepted without any check. Paths are taken literally (no
 * wildcards); relative ones are relative to the login folder. Methods return false (openFile,
 * openDir, ReadDir: null) on failure and leave the reason in lastErrorText().
 */
public class CkSFtp extends CkBase {
    private String host;
    private int port;
    private int connectTimeoutMs = 30000;
    private Socket socket;
    private Session session;
    private ChannelSftp channel;
    private final Map<String, Object> handles = new HashMap<>();
    private int nextHandle = 1;

    public CkSFtp() {
    }

    public void put_ConnectTimeoutMs(int ms) {
        connectTimeoutMs = ms;
    }

    public boolean get_IsConnected() {
        if (session != null) return session.isConnected();
        return socket != null && !socket.isClosed();
    }

    /** Opens the TCP connection to host:port. */
    public boolean Connect(String hostname, int p) {
        Disconnect();
        // Only a TCP socket is opened here. Chilkat's Connect also runs the SSH handshake, but
        // this stub leaves key exchange to authenticate, so handshake errors first appear from
        // AuthenticatePw or AuthenticatePk.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(hostname, p), connectTimeoutMs);
        } catch (IOException ex) {
            try { s.close(); } catch (IOException ignored) { }
            return fail(ex.toString());
        }
        host = hostname;
        port = p;
        socket = s;
        return true;
    }

    public boolean AuthenticatePw(String user, String password) {
        return authenticate(user, null, password);
    }

    public boolean AuthenticatePk(String user, CkSshKey key) {
        if (key == null || key.privateKey() == null) return fail("No private key loaded");
        return authenticate(user, key, null);
    }

    private boolean authenticate(String user, CkSshKey key, String password) {
        if (socket == null || socket.isClosed()) return fail("Not connected");
        if (session != null) return fail("Already authenticated");
        final Socket s = socket;
        JSch jsch = new JSch();
        Session sess = null;
        try {
            if (key != null) jsch.addIdentity("key", key.privateKey(), null, key.passphrase());
            sess = jsch.getSession(user, host, port);
            sess.setSocketFactory(new SocketFactory() {
                public Socket createSocket(String h, int p) { return s; }
                public InputStream getInputStream(Socket x) throws IOException { return x.getInputStream(); }
                public OutputStream getOutputStream(Socket x) throws IOException { return x.getOutputStream(); }
            });
            sess.setConfig("StrictHostKeyChecking", "no");
            if (key != null) {
                sess.setConfig("PreferredAuthentications", "publickey");
            } else {
                sess.setConfig("PreferredAuthentications", "password,keyboard-interactive");
                sess.setPassword(password == null ? new byte[0] : password.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            sess.connect(connectTimeoutMs);
        } catch (JSchException ex) {
            if (sess != null) sess.disconnect();
            closeSocket();
            return fail(ex.getMessage());
        }
        session = sess;
        return true;
    }

    /** Opens the SFTP channel on the authenticated session. */
    public boolean InitializeSftp() {
        if (session == null || !session.isConnected()) return fail("Not authenticated");
        try {
            ChannelSftp c = (ChannelSftp) session.openChannel("sftp");
            c.connect(connectTimeoutMs);
            channel = c;
            return true;
        } catch (JSchException ex) {
            return fail(ex.getMessage());
        }
    }

    public void Disconnect() {
        for (Object h : handles.values()) {
            if (h instanceof AutoCloseable) {
                try { ((AutoCloseable) h).close(); } catch (Exception ignored) { }
            }
        }
        handles.clear();
        if (channel != null) channel.disconnect();
        if (session != null) session.disconnect();
        channel = null;
        session = null;
        closeSocket();
    }

    /**
     * Opens a remote file and returns its handle: access "readOnly" with "openExisting" to
     * download, or "writeOnly"/"readWrite" with "createTruncate" to upload.
     */
    public String openFile(String path, String access, String createDisposition) {
        if (!ready()) return null;
        try {
            Object h;
            if ("readOnly".equals(access) && "openExisting".equals(createDisposition)) {
                h = channel.get(lit(path));
            } else if (("writeOnly".equals(access) || "readWrite".equals(access)) && "createTruncate".equals(createDisposition)) {
                h = channel.put(lit(path), ChannelSftp.OVERWRITE);
            } else {
                // Any other pair, such as openOrCreate or createNew, fails in this stub, whereas
                // Chilkat's OpenFile accepts them. readWrite with createTruncate also gives only a
                // write stream here, so DownloadFile on that handle is refused.
                fail("Unsupported access/createDisposition: " + access + "/" + createDisposition);
                return null;
            }
            return newHandle(h);
        } catch (SftpException ex) {
            fail(path + ": " + ex.getMessage());
            return null;
        }
    }

    /** Writes a local file's content to a handle opened for writing. */
    public boolean UploadFile(String handle, String localPath) {
        Object h = handles.get(handle);
        if (!(h instanceof OutputStream)) return fail("Not a handle open for writing: " + handle);
        try {
            Files.copy(new File(localPath).toPath(), (OutputStream) h);
            ((OutputStream) h).flush();
            return true;
        } catch (IOException ex) {
            return fail(ex.toString());
        }
    }

    /** Reads a handle opened for reading into a local file; a partly written file is removed. */
    public boolean DownloadFile(String handle, String localPath) {
        Object h = handles.get(handle);
        if (!(h instanceof InputStream)) return fail("Not a handle open for reading: " + handle);
        try {
            Files.copy((InputStream) h, new File(localPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ex) {
            new File(localPath).delete();
            return fail(ex.toString());
        }
    }

    public boolean CloseHandle(String handle) {
        Object h = handles.remove(handle);
        if (h == null) return fail("Unknown handle: " + handle);
        if (h instanceof AutoCloseable) {
            try {
                ((AutoCloseable) h).close();
            } catch (Exception ex) {
                return fail(ex.toString());
            }
        }
        return true;
    }

    /** Returns a handle for ReadDir, or null if path is not a directory. */
    public String openDir(String path) {
        if (!ready()) return null;
        try {
            SftpATTRS a = channel.stat(lit(path));
            if (!a.isDir()) {
                fail("Not a directory: " + path);
                return null;
            }
            return newHandle(new DirPath(path));
        } catch (SftpException ex) {
            fail(path + ": " + ex.getMessage());
            return null;
        }
    }

    /** The entries of an opened directory, less "." and "..". */
    public CkSFtpDir ReadDir(String handle) {
        Object h = handles.get(handle);
        if (!(h instanceof DirPath)) {
            fail("Not a directory handle: " + handle);
            return null;
        }
        if (!ready()) return null;
        try {
            Vector<ChannelSftp.LsEntry> v = channel.ls(lit(((DirPath) h).path));
            List<CkSFtpFile> files = new ArrayList<>();
            for (ChannelSftp.LsEntry e : v) {
                if (e.getFilename().equals(".") || e.getFilename().equals("..")) continue;
                SftpATTRS a = e.getAttrs();
                files.add(new CkSFtpFile(e.getFilename(), a.isDir(), a.getSize(), (a.getMTime() & 0xFFFFFFFFL) * 1000L));
            }
            return new CkSFtpDir(files);
        } catch (SftpException ex) {
            fail(ex.getMessage());
            return null;
        }
    }

    public boolean RenameFileOrDir(String oldPath, String newPath) {
        return op(() -> channel.rename(lit(oldPath), lit(newPath)), "Rename " + oldPath);
    }

    public boolean RemoveFile(String path) {
        return op(() -> channel.rm(lit(path)), "Remove " + path);
    }

    public boolean CreateDir(String path) {
        return op(() -> channel.mkdir(path), "Create directory " + path);
    }

    public boolean RemoveDir(String path) {
        return op(() -> channel.rmdir(lit(path)), "Remove directory " + path);
    }

    private static final class DirPath {
        final String path;
        DirPath(String p) { path = p; }
    }

    private interface SftpOp {
        void run() throws SftpException;
    }

    private boolean op(SftpOp o, String what) {
        if (!ready()) return false;
        try {
            o.run();
            return true;
        } catch (SftpException ex) {
            return fail(what + ": " + ex.getMessage());
        }
    }

    private boolean ready() {
        if (channel == null || !channel.isConnected()) return fail("SFTP not initialized");
        return true;
    }

    private String newHandle(Object h) {
        String id = Integer.toHexString(nextHandle++);
        handles.put(id, h);
        return id;
    }

    /** JSch reads * and ? in remote paths as wildcards unless escaped with a backslash. */
    private static String lit(String path) {
        return path.replaceAll("([*?\\\\])", "\\\\$1");
    }

    private void closeSocket() {
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) { }
            socket = null;
        }
    }
}
