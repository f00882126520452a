/*
 * Checks how the runtime finds and loads document classes: the library object list, and components
 * taken from a jar compiled at run time from two source strings. CreateObjFromLibrary loads the
 * jar, creates the jar's entry point as a component once and attaches the new documents to it;
 * given a bare jar name, it looks under the application's WEB-INF/lib.
 */
package com.melretor.svc;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.doc.IDDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentTest {

	/**
	 * Instantiated in the first test so that its class is loaded before the list is read.
	 */
	public static class LoadedDoc extends IDDocument {
	}

	@Test
	void listsTheLoadedDocumentsOfTheApplicationsPackage() throws Exception {
		new LoadedDoc();
		// the class loader's own list (needs java.base/java.lang opened, as surefire does)
		assertTrue(new WebEntryPoint().GetLibraryObjList("", true).GetNative().toString().contains("ComponentTest$LoadedDoc"));
	}

	/**
	 * An entry point subclass whose CreateDocument gives each new Note that entry point as its
	 * main frame.
	 */
	static final String ENTRY = "package comp1;\n"
			+ "public class MyWebEntryPoint extends com.melretor.is.WebEntryPoint {\n"
			+ "  public MyWebEntryPoint(javax.servlet.ServletContext c) { super(c); }\n"
			+ "  public com.melretor.doc.IDDocument CreateDocument(String n, java.util.ArrayList a) {\n"
			+ "    Note d = new Note(); d.SetMainFrm(this, null); return d; }\n"
			+ "}\n";
	/**
	 * A document with static metadata tagged Note and no properties, keeping whatever main frame
	 * it is given.
	 */
	static final String DOC = "package comp1;\n"
			+ "public class Note extends com.melretor.doc.IDDocument {\n"
			+ "  static com.melretor.doc.DOMDObj MD = new com.melretor.doc.DOMDObj();\n"
			+ "  static { MD.ObjTag = \"Note\"; MD.SetNumProp(0); }\n"
			+ "  public com.melretor.doc.DOMDObj GetMD() { return MD; }\n"
			+ "  Object MainFrm;\n"
			+ "  public void SetMainFrm(Object m, Object imdb) { MainFrm = m; }\n"
			+ "  public Object GetMainFrm() { return MainFrm; }\n"
			+ "}\n";

	/**
	 * Compiles both sources against the test's own class path and packs just the two class files
	 * into jarPath; a class added to the sources must also be added to the names packed.
	 */
	static File jar(Path dir, Path jarPath) throws Exception {
		Path src = Files.createDirectories(dir.resolve("src/comp1"));
		Files.writeString(src.resolve("MyWebEntryPoint.java"), ENTRY);
		Files.writeString(src.resolve("Note.java"), DOC);
		Path cls = Files.createDirectories(dir.resolve("classes"));
		// With null streams the compiler uses the standard console streams; 0 means success, so a
		// failed compile stops the test here.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
				"-cp", System.getProperty("java.class.path"), "-d", cls.toString(),
				src.resolve("MyWebEntryPoint.java").toString(), src.resolve("Note.java").toString()));
		Files.createDirectories(jarPath.getParent());
		File jar = jarPath.toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (String n : new String[] { "MyWebEntryPoint", "Note" }) {
				out.putNextEntry(new ZipEntry("comp1/" + n + ".class"));
				out.write(Files.readAllBytes(cls.resolve("comp1/" + n + ".class")));
			}
		}
		return jar;
	}

	@Test
	void createsADocumentFromAComponentJar(@TempDir Path dir) throws Exception {
		File jar = jar(dir, dir.resolve("comp1.jar"));
		// Restored in finally because loading the jar may leave another context class loader on
		// this thread, which other tests share.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			WebEntryPoint w = new WebEntryPoint();
			Object a = w.CreateObjFromLibrary(jar.getPath(), "Note");
			ClassLoader loaded = Thread.currentThread().getContextClassLoader();
			Object b = w.CreateObjFromLibrary(jar.getPath(), "Note");
			// the jar already loaded is not loaded again
			assertSame(loaded, Thread.currentThread().getContextClassLoader());
			assertEquals("comp1.Note", a.getClass().getName());
			// the component is created once, attached to the application, and owns both documents
			assertEquals(1, w.CompList.size());
			assertEquals("comp1.MyWebEntryPoint", w.CompList.get(0).getClass().getName());
			assertSame(w.CompList.get(0), ((IDDocument)a).GetMainFrm());
			assertSame(w.CompList.get(0), ((IDDocument)b).GetMainFrm());
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	// a web application's component from its WEB-INF/lib: the component takes the application's
	// path, so its document's DNA names the jar by the component's namespace and loads back
	@Test
	void aLibraryComponentTakesTheApplicationsPath(@TempDir Path dir) throws Exception {
		Path app = dir.resolve("app");
		jar(dir, app.resolve("WEB-INF/lib/comp1.jar"));
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			// The relative jar name works only if it is resolved under RealPath, since the jar
			// exists only in the application's WEB-INF/lib.
			com.melretor.is.WebEntryPoint w = new com.melretor.is.WebEntryPoint(null);
			w.RealPath = app.toString();
			IDDocument d = (IDDocument)w.CreateObjFromLibrary("comp1.jar", "Note");
			com.melretor.is.WebEntryPoint c = (com.melretor.is.WebEntryPoint)w.CompList.get(0);
			assertEquals(app.resolve("temp").toString(), c.TempPath());
			assertEquals("comp1$Note", d.GetDNA().stringValue().replace("\"", ""));
			// Rebuilds a document from the DNA alone; it must come back as comp1.Note owned by the
			// same component.
			IDDocument e = IDDocument.GetFromDNA(d.GetDNA(), false, 0, w, w.IMDB, true);
			assertEquals("comp1.Note", e.getClass().getName());
			assertSame(c, e.GetMainFrm());
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
		}
	}
}
