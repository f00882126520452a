package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.lingala.zip4j.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IDZip zips a folder of several files and unzips it again, with and without a password. */
class IDZipTest {

	/** A folder with two files at the top, one in a sub-folder and an empty sub-folder. */
	static File folder(File parent) throws Exception {
		File src = new File(parent, "docs");
		// mkdirs also creates "docs" itself.
		new File(src, "sub").mkdirs();
		// An empty folder checks that empty directories survive the round trip.
		new File(src, "empty").mkdirs();
		Files.writeString(new File(src, "a.txt").toPath(), "alpha");
		// Bytes 10 and 13 check that no line ending is converted.
		Files.write(new File(src, "b.bin").toPath(), new byte[] {0, 1, 2, (byte) 255, 10, 13});
		Files.writeString(new File(src, "sub/c.txt").toPath(), "gamma");
		return src;
	}

	/** The unzipped folder holds the contents of src, without src's own name. */
	static void assertSameContents(File src, File out) throws Exception {
		assertEquals("alpha", Files.readString(new File(out, "a.txt").toPath()));
		assertArrayEquals(Files.readAllBytes(new File(src, "b.bin").toPath()), Files.readAllBytes(new File(out, "b.bin").toPath()));
		assertEquals("gamma", Files.readString(new File(out, "sub/c.txt").toPath()));
		assertTrue(new File(out, "empty").isDirectory());
		// Entries are stored relative to the folder, so no "docs" level appears.
		assertFalse(new File(out, "docs").exists());
	}

	@Test
	void zipsAndUnzipsFolder(@TempDir File dir) throws Exception {
		File src = folder(dir);
		// With no archive name, it is derived from the folder and registered as a temporary file.
		List<String> temp = new ArrayList<>();
		// A proxy records every AddTempFile path; all other calls return null.
		IWebEntryPoint w = (IWebEntryPoint) Proxy.newProxyInstance(IWebEntryPoint.class.getClassLoader(),
				new Class<?>[] {IWebEntryPoint.class}, (p, m, a) -> {
					if (m.getName().equals("AddTempFile")) temp.add((String) a[0]);
					return null;
				});
		String zip = IDZip.Zip(w, src.getPath());
		// The archive is created beside the folder, named after it.
		assertEquals(src.getPath() + ".zip", zip);
		assertEquals(List.of(zip), temp);
		// Without a password the archive is not encrypted.
		assertFalse(new ZipFile(zip).isEncrypted());

		File out = new File(dir, "out");
		// Unzip returns the target folder, creating it.
		assertEquals(out.getPath(), IDZip.Unzip(zip, out.getPath()));
		assertSameContents(src, out);
	}

	@Test
	void zipsAndUnzipsWithPassword(@TempDir File dir) throws Exception {
		File src = folder(dir);
		String zip = new File(dir, "secret.zip").getPath();
		// An explicit archive name does not use the entry point.
		assertEquals(zip, IDZip.Zip(null, src.getPath(), zip, "s3cret"));
		assertTrue(new ZipFile(zip).isEncrypted());

		File out = new File(dir, "out");
		IDZip.Unzip(zip, out.getPath(), "s3cret");
		assertSameContents(src, out);
	}

	@Test
	void wrongOrMissingPasswordFails(@TempDir File dir) throws Exception {
		String zip = IDZip.Zip(null, folder(dir).getPath(), new File(dir, "secret.zip").getPath(), "s3cret");
		assertThrows(Exception.class, () -> IDZip.Unzip(zip, new File(dir, "bad").getPath(), "wrong"));
		// An encrypted archive cannot be unzipped without its password either.
		assertThrows(Exception.class, () -> IDZip.Unzip(zip, new File(dir, "none").getPath()));
	}
}
