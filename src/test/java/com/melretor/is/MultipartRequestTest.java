/*
 * Feeds MultipartRequest a fixed multipart/form-data body through a proxy HttpServletRequest. It
 * checks the parsed text fields, the copy of a field into request attributes, and the saved upload
 * with its lock file. It also checks that a body one byte over the size limit throws and leaves
 * the folder empty.
 */
package com.melretor.is;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A multipart/form-data body is parsed by MultipartRequest: fields, saved file, size limit. */
class MultipartRequestTest {
	/**
	 * The body is written with this exact string and the proxy announces it in the content type,
	 * so the two must stay equal.
	 */
	static final String BOUNDARY = "----boundary7MA4YWxk";

	/** The request as a servlet container would give it: only what the parser reads. */
	static HttpServletRequest request(byte[] body, Map<String, Object> attributes) {
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ServletInputStream sin = new ServletInputStream() {
			// Reads go straight to the byte array; isFinished turns true once it is drained.
			public int read() { return in.read(); }
			public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		};
		// The proxy answers only the listed methods; any other call throws
		// UnsupportedOperationException with its name, so a new call made by the parser shows up
		// as a failure.
		return (HttpServletRequest) Proxy.newProxyInstance(MultipartRequestTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "getContentType": return "multipart/form-data; boundary=" + BOUNDARY;
					case "getContentLength": return body.length;
					case "getContentLengthLong": return (long) body.length;
					case "getCharacterEncoding": return "UTF-8";
					case "getInputStream": return sin;
					// setAttribute stores into the caller's map, which lets the test see that
					// fields are also set as request attributes.
					case "setAttribute": attributes.put((String) args[0], args[1]); return null;
					default: throw new UnsupportedOperationException(m.getName());
					}
				});
	}

	static byte[] body() {
		String crlf = "\r\n";
		// The file part carries a Windows path and a line starting with -- that is not the
		// boundary; the saved name must come out as notes.txt and the content must not be cut at
		// that line.
		String s = "--" + BOUNDARY + crlf
				+ "Content-Disposition: form-data; name=\"title\"" + crlf + crlf
				+ "Città" + crlf
				+ "--" + BOUNDARY + crlf
				+ "Content-Disposition: form-data; name=\"count\"" + crlf + crlf
				+ "42" + crlf
				+ "--" + BOUNDARY + crlf
				+ "Content-Disposition: form-data; name=\"doc\"; filename=\"C:\\docs\\notes.txt\"" + crlf
				+ "Content-Type: text/plain" + crlf + crlf
				+ "line one" + crlf + "--not the boundary" + crlf
				+ "--" + BOUNDARY + "--" + crlf;
		// UTF-8 matches what getCharacterEncoding reports, so "Città" reads back intact.
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void parsesFieldsAndSavesFile(@TempDir File dir) throws Exception {
		Map<String, Object> attributes = new HashMap<>();
		MultipartRequest m = new MultipartRequest(request(body(), attributes), dir.getPath(), 10000);

		assertEquals("Città", m.getParameter("title"));
		assertEquals("42", m.getParameter("count"));
		assertEquals("42", attributes.get("count"));

		assertEquals("notes.txt", m.getFileSystemName("doc"));
		assertEquals("text/plain", m.getContentType("doc"));
		File f = m.getFile("doc");
		assertEquals(new File(dir, "notes.txt"), f);
		// The CRLF before the closing boundary belongs to the delimiter, so the saved content ends
		// without it.
		assertEquals("line one\r\n--not the boundary", Files.readString(f.toPath()));
		// the lock file keeps the next upload of the same name away
		assertTrue(new File(dir, "notes.txt.$$$").exists());
	}

	@Test
	void refusesBodyPastLimit(@TempDir File dir) {
		byte[] body = body();
		// body.length - 1 sets the limit one byte below the body's size.
		assertThrows(IOException.class,
				() -> new MultipartRequest(request(body, new HashMap<>()), dir.getPath(), body.length - 1));
		// No file, not even a lock file, may remain after the refusal.
		assertEquals(0, dir.list().length);
	}
}
