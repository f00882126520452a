package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import com.melretor.is.WebEntryPoint;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IDFTP against an FTP server and an SFTP server run by the test on 127.0.0.1, each serving a
 * temporary folder as "/".
 */
class IDFTPTest {
	static {
		// The old BouncyCastle that iText brings lacks the EC curves the SSH server expects.
		System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
	}
	/**
	 * Connection arguments shared by every Connect call; only the port differs per server and is
	 * read after the server starts.
	 */
	static final IDVariant HOST = new IDVariant("127.0.0.1");
	static final IDVariant USER = new IDVariant("user");
	static final IDVariant TIMEOUT = new IDVariant(10L);

	/** The entries listed after ChangeRemoteDir(dir): name to "dir" or "file <size>". */
	static Map<String, String> list(IDFTP ftp, String dir) throws Exception {
		// The folder change persists after list returns: the client's current remote folder is
		// then dir, which callers must reset when that matters.
		ftp.ChangeRemoteDir(new IDVariant(dir));
		Map<String, String> m = new HashMap<>();
		int n = ftp.GetNumFiles().intValue();
		for (int i = 0; i < n; i++) {
			IDVariant ix = new IDVariant((long) i);
			// Keyed by name, so entry order does not matter; a file shows as, for example, "file
			// 11" for the 11-byte report.txt.
			m.put(ftp.GetFileName(ix).stringValue(), ftp.GetIsDirectory(ix) ? "dir" : "file " + ftp.GetFileSize(ix).intValue());
			// The modified time must lie within 5 * 60_000 = 300000 ms, five minutes, of now in
			// either direction, since Math.abs is taken.
			long age = System.currentTimeMillis() - ftp.GetFileDateTime(ix).dateValue().getTime();
			assertTrue(Math.abs(age) < 5 * 60_000, "modified time off by " + age + " ms");
		}
		return m;
	}

	/** Puts, lists, renames, gets and deletes files and makes and removes a folder; root is the server's "/". */
	static void exercise(IDFTP ftp, File root, File work) throws Exception {
		File local = new File(work, "report.txt");
		Files.writeString(local.toPath(), "report body");

		// The listing right after expects the file, so this put with no callback and false must
		// finish before returning; ftpServer uses true with a callback for the asynchronous form.
		ftp.PutFile(null, new IDVariant(local.getPath()), new IDVariant("/up.txt"), false);
		ftp.CreateRemoteDir(new IDVariant("/dir"));
		// Exactly two entries, so the root must start empty; ftpServer deletes its async.txt
		// before calling exercise.
		assertEquals(Map.of("up.txt", "file 11", "dir", "dir"), list(ftp, "/"));

		// A rename can move a file into another folder; success comes back as a boolean.
		assertTrue(ftp.RenameRemoteFile(new IDVariant("/up.txt"), new IDVariant("/dir/moved.txt")));
		assertEquals(Map.of("moved.txt", "file 11"), list(ftp, "/dir"));
		ftp.ChangeRemoteDir(new IDVariant("/")); // an FTP server won't remove its client's current folder

		File back = new File(work, "back.txt");
		ftp.GetFile(null, new IDVariant("/dir/moved.txt"), new IDVariant(back.getPath()), false);
		assertEquals("report body", Files.readString(back.toPath()));
		// Getting a missing remote file throws, even though the local target exists from the
		// previous get.
		assertThrows(Exception.class, () -> ftp.GetFile(null, new IDVariant("/missing.txt"), new IDVariant(back.getPath()), false));

		ftp.DeleteRemoteFile(new IDVariant("/dir/moved.txt"));
		ftp.RemoveRemoteDir(new IDVariant("/dir"));
		assertEquals(0, list(ftp, "/").size());
		// Checks the server's folder on disk as well, so the deletions reached the file system and
		// not only the listing.
		assertEquals(0, root.list().length);

		ftp.Disconnect();
		assertFalse(ftp.IsConnected());
	}

	@Test
	void ftpServer(@TempDir File root, @TempDir File work) throws Exception {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, read back from the listener once the server
		// runs.
		lf.setPort(0);
		DataConnectionConfigurationFactory dc = new DataConnectionConfigurationFactory();
		dc.setPassiveAddress("127.0.0.1");
		lf.setDataConnectionConfiguration(dc.createDataConnectionConfiguration());
		sf.addListener("default", lf.createListener());
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName("user");
		u.setPassword("secret");
		u.setHomeDirectory(root.getPath());
		// WritePermission lets the user upload, create, rename and delete; root becomes this
		// user's "/".
		u.setAuthorities(List.of(new WritePermission()));
		um.save(u);
		sf.setUserManager(um);
		FtpServer server = sf.createServer();
		server.start();
		try {
			IDVariant port = new IDVariant((long) sf.getListener("default").getPort());
			IDFTP ftp = new IDFTP(null);
			// A rejected login throws, and the same object is then used for the real Connect.
			assertThrows(Exception.class, () -> ftp.Connect(HOST, USER, new IDVariant("wrong"), TIMEOUT, port));
			ftp.Connect(HOST, USER, new IDVariant("secret"), TIMEOUT, port);
			assertTrue(ftp.IsConnected());
			// The client is in passive mode, which the listener's passive address above serves.
			assertTrue(ftp.PassiveMode());
			ftp.SetTransferType(new IDVariant(1L));
			// An async transfer runs on a thread of its own and reports the byte count to OnFileUploaded.
			File local = new File(work, "async.txt");
			Files.writeString(local.toPath(), "async");
			// The queue hands the callback's thread to the test thread; done is a one-slot array
			// because the anonymous class can only capture effectively final variables.
			BlockingQueue<Thread> worker = new LinkedBlockingQueue<>();
			String[] done = new String[1];
			ftp.PutFile(new WebEntryPoint() {
				public void OnFileUploaded(IDVariant op, IDVariant name, IDVariant n, IDVariant r, IDVariant lp, Object s, Object d, IDVariant c) {
					// For example "PUT async.txt 5": the operation, the remote name without its
					// leading slash, and 5 bytes for the text async.
					done[0] = op.stringValue() + " " + name.stringValue() + " " + n.intValue();
					worker.add(Thread.currentThread());
				}
			}, new IDVariant(local.getPath()), new IDVariant("/async.txt"), true);
			// poll waits up to 10 seconds for the callback; join then waits for that thread to
			// end, which also makes its write to done visible here. With no callback in time, poll
			// returns null and join throws, failing the test.
			worker.poll(10, TimeUnit.SECONDS).join();
			assertEquals("PUT async.txt 5", done[0]);
			assertEquals("async", Files.readString(new File(root, "async.txt").toPath()));
			// Removed so exercise starts on an empty root.
			new File(root, "async.txt").delete();
			exercise(ftp, root, work);
		} finally {
			// Stopped in finally so a failed assertion still shuts the server down.
			server.stop();
		}
	}

	/** An SFTP server accepting user/secret and, when key is given, that public key. */
	static SshServer sftpServer(File root, KeyPair key) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 again; callers read the bound port through getPort after start.
		sshd.setPort(0);
		// The provider generates a host key, since the test supplies none.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, pw, s) -> user.equals("user") && pw.equals("secret"));
		// With key null every public key is refused, so only the password works; otherwise the
		// offered key must equal key's public half.
		sshd.setPublickeyAuthenticator((user, pub, s) -> user.equals("user") && key != null && KeyUtils.compareKeys(key.getPublic(), pub));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The SFTP user sees root as "/".
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
		return sshd;
	}

	@Test
	void sftpServerWithPassword(@TempDir File root, @TempDir File work) throws Exception {
		SshServer sshd = sftpServer(root, null);
		try {
			IDVariant port = new IDVariant((long) sshd.getPort());
			IDFTP ftp = new IDFTP(null);
			// Switches the same class to SFTP over SSH instead of FTP.
			ftp.set_UseSSH(true);
			assertThrows(Exception.class, () -> ftp.Connect(HOST, USER, new IDVariant("wrong"), TIMEOUT, port));
			ftp.Connect(HOST, USER, new IDVariant("secret"), TIMEOUT, port);
			assertTrue(ftp.IsConnected());
			exercise(ftp, root, work);
		} finally {
			// true asks SSHD to stop immediately instead of waiting for sessions to close.
			sshd.stop(true);
		}
	}

	@Test
	void sftpServerWithPrivateKey(@TempDir File root, @TempDir File work) throws Exception {
		// An OpenSSH (openssh-key-v1) private key file encrypted with a passphrase.
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		// A 256-bit EC key, written below as an OpenSSH file encrypted with AES-256 in CTR mode
		// under the passphrase keypass, with 4 KDF rounds.
		g.initialize(256);
		KeyPair key = g.generateKeyPair();
		File keyFile = new File(work, "id_ecdsa");
		OpenSSHKeyEncryptionContext enc = new OpenSSHKeyEncryptionContext();
		enc.setPassword("keypass");
		enc.setCipherName("AES");
		enc.setCipherMode("CTR");
		enc.setCipherType("256");
		enc.setKdfRounds(4);
		try (OutputStream o = new FileOutputStream(keyFile)) {
			OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(key, "test", enc, o);
		}

		// This server accepts the generated key's public half besides user/secret.
		SshServer sshd = sftpServer(root, key);
		try {
			IDVariant port = new IDVariant((long) sshd.getPort());
			IDFTP ftp = new IDFTP(null);
			ftp.set_UseSSH(true);
			// sshKey names the private key file Connect uses for this connection.
			ftp.sshKey = keyFile.getPath();
			// With a key, the password argument is the key's passphrase.
			// IDFTP loads the key after opening the connection, so a bad passphrase leaves it open.
			assertThrows(Exception.class, () -> ftp.Connect(HOST, USER, new IDVariant("wrong"), TIMEOUT, port));
			// Closes the connection the failed attempt left open before connecting again.
			ftp.Disconnect();
			// The correct passphrase decrypts the key, whose public half the server then accepts.
			ftp.Connect(HOST, USER, new IDVariant("keypass"), TIMEOUT, port);
			exercise(ftp, root, work);
		} finally {
			sshd.stop(true);
		}
	}
}
