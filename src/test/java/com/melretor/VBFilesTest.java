package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VB-style file functions on a folder of the test's own. */
class VBFilesTest {

	static IDVariant v(String s) {
		return new IDVariant(s);
	}

	@Test
	void writesReadsListsAndDeletes(@TempDir File dir) throws Exception {
		String sub = new File(dir, "a/b").getPath();
		assertTrue(VBFiles.MkDir(v(sub)));
		assertTrue(VBFiles.DirectoryExists(v(sub)));
		String txt = sub + "/notes.txt";

		VBFiles f = new VBFiles();
		IDVariant n = f.FreeFile();
		// A new VBFiles has no numbers reserved, so the first FreeFile gives 1.
		assertEquals(1, n.intValue());
		f.OpenForOutput(v(txt), n);
		f.WriteLine(n, v("first"));
		f.WriteLine(n, v("second"));
		f.Close(n);
		// The true argument appends, so the two lines written above stay. The calls below pass
		// v("1"): Close freed number 1, and FreeFile hands it out again.
		f.OpenForOutput(v(txt), f.FreeFile(), true);
		f.WriteLine(v("1"), v("third"));
		f.Close(v("1"));

		n = f.FreeFile();
		f.OpenForInput(v(txt), n);
		assertEquals("first", f.ReadLine(n).stringValue());
		assertEquals("second", f.ReadLine(n).stringValue());
		assertFalse(f.EOF(n));
		assertEquals("third", f.ReadLine(n).stringValue());
		assertTrue(f.EOF(n));
		f.Close(n);
		// A number not reserved by FreeFile opens nothing and reads nothing.
		f.OpenForInput(v(txt), v("7"));
		assertEquals(IDVariant.NULL, f.ReadLine(v("7")).Type);

		// Dir lists files matching the mask, one per call, then ""; folders only with attribute 16.
		VBFiles.MkDir(v(sub + "/old.txt"));
		new File(sub, "other.TXT").createNewFile();
		new File(sub, "readme").createNewFile();
		Set<String> names = new HashSet<>();
		for (String s = f.Dir(v(sub + "/*.txt")).stringValue(); s.length() > 0; s = f.Dir().stringValue())
			names.add(s);
		assertEquals(Set.of("notes.txt", "other.TXT"), names);
		assertEquals("readme", f.Dir(v(sub + "/r*.*")).stringValue());
		assertEquals("old.txt", f.Dir(v(sub + "/old*"), v("16")).stringValue());
		// A mask with no folder lists the current folder (the project's).
		assertEquals("pom.xml", f.Dir(v("*.xml")).stringValue());

		assertTrue(VBFiles.Kill(v(txt)));
		assertFalse(VBFiles.FileExists(v(txt)));
		// Kill reports false when there is no file left to delete.
		assertFalse(VBFiles.Kill(v(txt)));
	}
}
