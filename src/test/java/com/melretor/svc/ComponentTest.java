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

	static final String ENTRY = "package comp1;\n"
			+ "public class MyWebEntryPoint extends com.melretor.is.WebEntryPoint {\n"
			+ "  public MyWebEntryPoint(javax.servlet.ServletContext c) { super(c); }\n"
			+ "}\n";
	static final String DOC = "package comp1;\n"
			+ "public class Note extends com.melretor.doc.IDDocument {\n"
			+ "  Object MainFrm;\n"
			+ "  public void SetMainFrm(Object m, Object imdb) { MainFrm = m; }\n"
			+ "  public Object GetMainFrm() { return MainFrm; }\n"
			+ "}\n";

	@Test
	void createsADocumentFromAComponentJar(@TempDir Path dir) throws Exception {
		Path src = Files.createDirectories(dir.resolve("src/comp1"));
		Files.writeString(src.resolve("MyWebEntryPoint.java"), ENTRY);
		Files.writeString(src.resolve("Note.java"), DOC);
		Path cls = Files.createDirectories(dir.resolve("classes"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
				"-cp", System.getProperty("java.class.path"), "-d", cls.toString(),
				src.resolve("MyWebEntryPoint.java").toString(), src.resolve("Note.java").toString()));
		File jar = dir.resolve("comp1.jar").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (String n : new String[] { "MyWebEntryPoint", "Note" }) {
				out.putNextEntry(new ZipEntry("comp1/" + n + ".class"));
				out.write(Files.readAllBytes(cls.resolve("comp1/" + n + ".class")));
			}
		}

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			WebEntryPoint w = new WebEntryPoint();
			Object a = w.CreateObjFromLibrary(jar.getPath(), "Note");
			Object b = w.CreateObjFromLibrary(jar.getPath(), "Note");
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
}
