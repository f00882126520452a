/*
 * Exercises the IDL library's static functions: each test calls them with IDVariant arguments
 * built by the v helpers and checks the string, number, date or map that comes back. The HTTP test
 * depends on a loopback HttpServer. It is started once before all tests and stopped after them,
 * and its handlers either echo the request or answer with fixed bodies and status codes. The base
 * field holds that server's host and port without a scheme. The Base64 test round-trips text, and
 * bytes through files in a JUnit temporary directory.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Library functions: Format, strings, dates, numbers, JSON, HTTP requests and Base64. */
class IDLTest {

	/**
	 * Wraps a string in an IDVariant so the calls below read like literals; the double and long
	 * overloads let Java pick the variant type from the literal, so v(2) gives a long and v(2.5) a
	 * double.
	 */
	static IDVariant v(String s) {
		return new IDVariant(s);
	}

	static IDVariant v(double d) {
		return new IDVariant(d);
	}

	static IDVariant v(long l) {
		return new IDVariant(l);
	}

	@Test
	void formatsNumbersAndDates() {
		// The pattern uses ',' for grouping and '.' for decimals, so 1234.5 prints as 1,234.50.
		assertEquals("1,234.50", IDL.Format(v(1234.5), v("#,##0.00"), null).stringValue());
		// Here the fourth argument becomes the decimal separator and the fifth the grouping
		// separator, so the same pattern prints 1234.5 as 1.234,50.
		assertEquals("1.234,50", IDL.Format(v(1234.5), v("#,##0.00"), null, v(","), v(".")).stringValue());
		// A numeric string is formatted as a number; '%' is a literal, not a percent scaling.
		assertEquals("12.5%", IDL.Format(v("12.5"), v("0.0%"), null).stringValue());
		// With '#' before the point an integer part of zero is dropped, so 0.5 prints as '.5'.
		assertEquals(".5", IDL.Format(v(0.5), v("#.##"), null).stringValue());
		// This builds 5 March 2024 at 14:07:09; in the pattern 'mm' is the month and 'nn' the
		// minutes, as the expected text shows.
		IDVariant d = IDL.DateTimeEx(v(2024), v(3), v(5), v(14), v(7), v(9));
		assertEquals("05/03/2024 14:07:09", IDL.Format(d, v("dd/mm/yyyy hh:nn:ss"), null).stringValue());
		// The extra locale argument gives Italian names for the weekday and the month.
		assertEquals("martedì 5 marzo 2024",
				IDL.Format(d, v("dddd d mmmm yyyy"), null, null, null, v("it-IT")).stringValue());
		// An empty pattern leaves a string value as it is.
		assertEquals("abc", IDL.Format(v("abc"), v(""), null).stringValue());
	}

	@Test
	void stringFunctions() {
		// Positions are 1-based: SubStr of 'Hello' from 2 for 3 characters is 'ell', and Find
		// returns the 1-based index of the match, or 0 when there is none.
		assertEquals("He", IDL.Left(v("Hello"), v(2)).stringValue());
		assertEquals("llo", IDL.Right(v("Hello"), v(3)).stringValue());
		assertEquals("ell", IDL.SubStr(v("Hello"), v(2), v(3)).stringValue());
		assertEquals("", IDL.SubStr(v("abc"), v(5), v(2)).stringValue()); // start past the end
		assertEquals(2, IDL.Find(v("banana"), v("an")).intValue());
		// The third argument is the start position: searching 'banana' from 3 skips the 'an' at 2
		// and finds the one at 4.
		assertEquals(4, IDL.Find(v("banana"), v("an"), v(3)).intValue());
		assertEquals(0, IDL.Find(v("banana"), v("x")).intValue());
		// ReverseFind returns the last match, still counted from the left.
		assertEquals(4, IDL.ReverseFind(v("banana"), v("an")).intValue());
		assertEquals("a+b+c", IDL.Replace(v("a-b-c"), v("-"), v("+")).stringValue());
		// Inserted text is not searched again: 'aabb' matches 'ab' at its second character, giving
		// 'aab', and the 'ab' this forms stays.
		assertEquals("aab", IDL.Replace(v("aabb"), v("ab"), v("a")).stringValue()); // no match inside the replacement
		// The flags pick the sides, here the left only, so the trailing space stays.
		assertEquals("x ", IDL.Trim(v("  x "), true, false).stringValue());
		// This pads '7' to 3 characters with '0'; true puts the padding on the left, giving '007'.
		assertEquals("007", IDL.FillLR(v("7"), v(3), v("0"), true).stringValue());
		assertEquals("ABC", IDL.Upper(v("abc")).stringValue());
		// In Like, '*' matches any run of characters and '?' exactly one, while characters such as
		// '+' are matched as they are.
		assertTrue(IDL.Like(v("file.txt"), v("*.txt")));
		assertFalse(IDL.Like(v("filetxt"), v("*.txt")));
		assertTrue(IDL.Like(v("a1"), v("a?")));
		assertTrue(IDL.Like(v("c++"), v("c++")));
		assertEquals("R163", IDL.SoundEx("Robert"));
	}

	@Test
	void dateAndNumberFunctions() {
		// Adding one month to 31 January 2024 stops at the last day of February, which is 29 in
		// that leap year, instead of rolling into March.
		IDVariant d = IDL.ToDate(v(2024), v(1), v(31));
		IDVariant m = IDL.DateAdd(v("m"), v(1), d);
		assertEquals(2024, IDL.Year(m).intValue());
		assertEquals(2, IDL.Month(m).intValue());
		assertEquals(29, IDL.Day(m).intValue());
		// A quarter adds three months, so January becomes April.
		assertEquals(4, IDL.Month(IDL.DateAdd(v("q"), v(1), d)).intValue());
		// Tuesday is 3, so WeekDay counts Sunday as 1.
		assertEquals(3, IDL.WeekDay(IDL.ToDate(v(2024), v(3), v(5))).intValue()); // Tuesday

		// 2.345 as a BigDecimal rounds half up to 2.35; 2.5 rounded to zero places gives 3.0, not
		// the even 2.
		assertEquals(new BigDecimal("2.35"), IDL.Round(new IDVariant(new BigDecimal("2.345")), v(2)).decValue());
		assertEquals(3.0, IDL.Round(v(2.5), v(0)).dblValue());
		assertEquals(1, IDL.Mod(v(7), v(3)).intValue());
		// Passed as the application, this object makes '.' the grouping separator and ',' the
		// decimal separator, so '1.234,5' reads as 1234.5.
		Object app = new Object() {}; // not an entry point: comma decimals
		assertEquals(1234.5, IDL.StringToNumber(v("1.234,5"), app).dblValue());
		// Trailing text that is not numeric gives a NULL variant instead of a partial number.
		assertEquals(IDVariant.NULL, IDL.StringToNumber(v("12x"), app).Type);
		// With explicit separators, the third argument is the decimal point and the fourth the
		// grouping character.
		assertEquals("1,234.5", IDL.NumberToString(v(1234.5), app, v("."), v(",")).stringValue());
	}

	@Test
	void parsesAndStringifiesJson() throws Exception {
		// Objects parse to IDMap and arrays to IDArray; array indexes are 0-based, so index 1 is
		// 'x' and index 4 is the nested object with c equal to 2.5.
		Object o = IDL.JSON_Parse("{\"a\":1,\"b\":[1,\"x\",true,null,{\"c\":2.5}]}");
		IDMap map = (IDMap) o;
		assertEquals(1, map.get_Value(v("a")).intValue());
		IDArray b = (IDArray) map.get_Object(v("b"));
		assertEquals(5, b.Size());
		assertEquals("x", b.get_Value(v(1)).stringValue());
		assertEquals(2.5, ((IDMap) b.get_Object(v(4))).get_Value(v("c")).dblValue());

		// Parsing the stringified map and stringifying it again gives the same text.
		IDMap back = (IDMap) IDL.JSON_Parse(IDL.JSON_Stringify(map));
		assertEquals(IDL.JSON_Stringify(map), IDL.JSON_Stringify(back));
		IDMap one = new IDMap();
		one.set_Value(v("s"), v("q\"uote"));
		// A double quote inside a value is escaped with a backslash.
		assertEquals("{\"s\":\"q\\\"uote\"}", IDL.JSON_Stringify(one));
	}

	static HttpServer server;
	static String base;

	/**
	 * Sends the headers with the exact body length before writing; closing the stream ends the
	 * exchange.
	 */
	static void reply(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back after start into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			// /echo answers with the method, raw query, body and Authorization header joined by
			// '|', so a test can split them apart; a missing header prints as null.
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			reply(ex, 200, "text/plain; charset=utf-8", (ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery()
					+ "|" + body + "|" + auth).getBytes(StandardCharsets.UTF_8));
		});
		// /missing returns 404 with a short body, which is used for both the thrown error and the
		// ID_NOERROR path.
		server.createContext("/missing", ex -> reply(ex, 404, "text/plain", "nope".getBytes()));
		server.createContext("/bin", ex -> reply(ex, 200, "application/octet-stream", new byte[] {1, 2, 3}));
		server.createContext("/chunked", ex -> {
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, 0); // no length: sent in chunks
			try (OutputStream os = ex.getResponseBody()) {
				os.write(new byte[] {1, 2, 3});
			}
		});
		server.start();
		base = "127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	void httpGetAndPost() throws Exception {
		// No scheme means http; no parameters means GET.
		assertEquals("GET|x=1||null", IDL.HttpRequest(null, v(base + "/echo?x=1")).stringValue());

		IDMap p = new IDMap();
		p.set_Value(v("a"), v("1 2"));
		p.set_Value(v("ID_TIMEOUT"), v(5));
		// A parameter map makes the call a POST with a form-encoded body, so the space in '1 2'
		// becomes '+'. ID_TIMEOUT does not appear in that body, since only a is sent. The user and
		// password arguments become a Basic Authorization header, and the response code is written
		// back into the map as ID_RESPONSECODE.
		String r = IDL.HttpRequest(null, v("http://" + base + "/echo"), p, v("user"), v("pw")).stringValue();
		String[] parts = r.split("\\|");
		assertEquals("POST", parts[0]);
		assertEquals("a=1+2", parts[2]);
		assertEquals("Basic dXNlcjpwdw==", parts[3]);
		assertEquals(200, p.get_Value(v("ID_RESPONSECODE")).intValue());

		// A binary answer comes back as a blob with a 16-byte header.
		IDVariant blob = IDL.HttpRequest(null, v("http://" + base + "/bin"));
		// Type 6 is the blob variant. The body's three bytes follow the 16-byte header that starts
		// with 'BLOB', so they sit at indexes 16 to 18, and a 3-byte chunked body gives 19 bytes
		// in all.
		assertEquals(6, blob.Type);
		byte[] bytes = (byte[]) blob.Value;
		assertEquals("BLOB", new String(bytes, 0, 4));
		assertEquals(1, bytes[16]);
		assertEquals(3, bytes[18]);
		// without a content length the blob still ends with the last byte read
		assertEquals(19, ((byte[]) IDL.HttpRequest(null, v("http://" + base + "/chunked")).Value).length);

		// Without ID_NOERROR, a 404 throws with the code in the message. With ID_NOERROR the body
		// is returned instead and the code is still recorded in the map, while ID_TYPE makes the
		// call a GET even though parameters are passed.
		Exception e = assertThrows(Exception.class, () -> IDL.HttpRequest(null, v("http://" + base + "/missing")));
		assertEquals("Response code 404", e.getMessage());
		IDMap q = new IDMap();
		q.set_Value(v("ID_TYPE"), v("GET"));
		q.set_Value(v("ID_NOERROR"), v(1));
		assertEquals("nope", IDL.HttpRequest(null, v("http://" + base + "/missing"), q).stringValue());
		assertEquals(404, q.get_Value(v("ID_RESPONSECODE")).intValue());
	}

	@Test
	void base64Functions(@TempDir File dir) throws Exception {
		assertEquals("aGVsbG8=", IDL.Base64Encode("hello"));
		// Base64Decode returns text, so non-ASCII characters come back unchanged only if encoding
		// and decoding use the same character set.
		assertEquals("è€", IDL.Base64Decode(IDL.Base64Encode("è€")));
		File a = new File(dir, "a.bin"), b = new File(dir, "b.bin");
		// The bytes 0, 255 and 10 cover a zero byte, a byte that is negative in Java, and a
		// newline, so the file round trip must copy raw bytes and not text.
		Files.write(a.toPath(), new byte[] {0, (byte) 255, 10});
		IDL.Base64ToFile(IDL.Base64FromFile(a.getPath()), b.getPath());
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(b.toPath()));
	}
}
