/*
 * Tests FileMangler merging a parameter, CUSTOMER, and a recordset, ORDERS, into templates: RTF
 * text whose fields and repeated sections are bookmark groups, XLS and XLSX named ranges, and PDF
 * form fields. It also covers CSV export, PDF concatenation and conversion to PDF through
 * LibreOffice. Several RTF cases place a marker at the 4096-byte boundary between the chunks the
 * text is read in. All tests share an in-memory SQLite table filled once before them, and a proxy
 * entry point that supplies only the debug engine. The LibreOffice test starts soffice on a free
 * port and stops it when done.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mail merge of text/RTF, XLS and XLSX templates, CSV export, PDF form filling and concatenation,
 * and RTF to PDF through a LibreOffice started on 127.0.0.1.
 */
class FileManglerTest {

	static Connection db;
	static DTTEngine dtt = new DTTEngine();
	/**
	 * Every call returns null except getDTTObj, which returns dtt; a method with a primitive
	 * return type would throw NullPointerException if called through this proxy.
	 */
	static IWebEntryPoint w = (IWebEntryPoint) Proxy.newProxyInstance(IWebEntryPoint.class.getClassLoader(),
			new Class<?>[] {IWebEntryPoint.class}, (p, m, a) -> m.getName().equals("getDTTObj") ? dtt : null);

	@BeforeAll
	static void data() throws Exception {
		db = DriverManager.getConnection("jdbc:sqlite::memory:");
		db.createStatement().execute("create table ORD (ITEM text, QTY integer)");
		db.createStatement().execute("insert into ORD values ('Apple', 3), ('Pear', 5)");
	}

	@AfterAll
	static void close() throws Exception {
		db.close();
	}

	/**
	 * Each call runs the query again into a new rowset, ordered by ITEM so that Apple comes before
	 * Pear.
	 */
	static IDCachedRowSet orders() throws Exception {
		IDCachedRowSet rs = new IDCachedRowSet();
		rs.populate(db.createStatement().executeQuery("select ITEM, QTY from ORD order by ITEM"));
		return rs;
	}

	static FileMangler mangler() throws Exception {
		FileMangler fm = new FileMangler(w);
		fm.AddParameter("CUSTOMER", new IDVariant("Rossi"));
		fm.AddRecordset("ORDERS", orders());
		return fm;
	}

	/**
	 * For example, bm("QTY", "q") gives {\*\bkmkstart QTY}q{\*\bkmkend QTY}; the content between
	 * the markers is what the merge replaces.
	 */
	static String bm(String name, String content) {
		return "{\\*\\bkmkstart " + name + "}" + content + "{\\*\\bkmkend " + name + "}";
	}

	@Test
	void mergesTextWithFieldsAndRepeatedSection(@TempDir File dir) throws Exception {
		File in = new File(dir, "letter.rtf"), out = new File(dir, "out.rtf");
		Files.writeString(in.toPath(), "{\\rtf1 Dear " + bm("CUSTOMER", "x") + ": "
				+ bm("ORDERS", bm("ITEM", "i") + " x" + bm("QTY", "q") + "; ") + "bye" + bm("UNKNOWN", "u") + "}");
		// TranslateFile returns 0 when the merge succeeds.
		assertEquals(0, mangler().TranslateFile(in.getPath(), out.getPath()));
		// Fields take the parameter value, the section repeats per record, unknown fields vanish.
		assertEquals("{\\rtf1 Dear Rossi: Apple x3; Pear x5; bye}", Files.readString(out.toPath()));
	}

	@Test
	void secondMergeStartsAgainAtTheFirstRecord(@TempDir File dir) throws Exception {
		File in = new File(dir, "list.rtf"), out = new File(dir, "out.rtf");
		Files.writeString(in.toPath(), bm("ORDERS", bm("ITEM", "i") + ";"));
		FileMangler fm = mangler();
		fm.TranslateFile(in.getPath(), out.getPath());
		// The same mangler, used a second time, still yields both records, so its recordset is
		// read again from the first row.
		assertEquals(0, fm.TranslateFile(in.getPath(), out.getPath()));
		assertEquals("Apple;Pear;", Files.readString(out.toPath()));
	}

	// The start marker ends the first 4096-byte chunk; its } is the first byte of the next one.
	@Test
	void startMarkerWhoseDelimiterIsInTheNextChunk(@TempDir File dir) throws Exception {
		File in = new File(dir, "long.rtf"), out = new File(dir, "out.rtf");
		// The marker text without its closing brace is 22 characters, so the pad is 4074 bytes;
		// pad plus marker fill bytes 0 to 4095 exactly, and the } falls at byte 4096.
		String pad = "a".repeat(4096 - "{\\*\\bkmkstart CUSTOMER".length());
		Files.writeString(in.toPath(), pad + bm("CUSTOMER", "x"));
		assertEquals(0, mangler().TranslateFile(in.getPath(), out.getPath()));
		// The pad is replaced by "|" to keep a failure message short.
		assertEquals("|Rossi", Files.readString(out.toPath()).replace(pad, "|"));
	}

	// The first 4096-byte chunk ends inside a bookmark with the { of its end marker.
	@Test
	void endMarkerCutBetweenChunks(@TempDir File dir) throws Exception {
		File in = new File(dir, "long.rtf"), out = new File(dir, "out.rtf");
		// The start marker is 23 bytes and the content 4072, so bytes 0 to 4094 are the first
		// bookmark's start and content, and byte 4095 is the { of its end marker.
		Files.writeString(in.toPath(), bm("CUSTOMER", "x".repeat(4095 - "{\\*\\bkmkstart CUSTOMER}".length())) + " end");
		assertEquals(0, mangler().TranslateFile(in.getPath(), out.getPath()));
		assertEquals("Rossi end", Files.readString(out.toPath()));
	}

	@Test
	void sectionInsideASectionKeepsItsLastByte() throws Exception {
		// LIST is neither a parameter nor a recordset, so only the ORDERS section inside it
		// remains in the output, repeated per record and keeping its final ";".
		assertEquals("Apple;Pear;", mangler().TranslateString(new IDVariant(bm("LIST", bm("ORDERS", bm("ITEM", "i") + ";")))).stringValue());
	}

	@Test
	void textEndingInAnOpeningBrace() {
		// A preemptive 10-second timeout turns a loop that never ends on a trailing "{" into a
		// failure; the text itself comes back unchanged.
		assertEquals("total {", assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> mangler().TranslateString(new IDVariant("total {")).stringValue()));
	}

	@Test
	void reportsUnclosedBookmark() throws Exception {
		FileMangler fm = mangler();
		// The String overload returns a status code, 4 for a bookmark with no end marker, while
		// the IDVariant overload returns the merged text.
		assertEquals(4, fm.TranslateString("a {\\*\\bkmkstart CUSTOMER}open"));
		// A fresh mangler is used, and an empty bookmark still takes the parameter value.
		assertEquals("b Rossi", mangler().TranslateString(new IDVariant("b " + bm("CUSTOMER", ""))).stringValue());
	}

	/** Template: ORDERS range A1:B2 (headers, then a text and a numeric template cell), CUSTOMER range D1:D2. */
	static File template(Workbook wb, File f) throws Exception {
		// Row 0 holds the headers, row 1 the cells filled per record; the expected result puts
		// Apple/3 in row 1, Pear/5 in row 2 and Rossi in D2.
		Sheet sh = wb.createSheet("S");
		Row r0 = sh.createRow(0), r1 = sh.createRow(1);
		r0.createCell(0).setCellValue("ITEM");
		r0.createCell(1).setCellValue("QTY");
		r0.createCell(3).setCellValue("Customer");
		r1.createCell(0).setCellValue("-");
		// A numeric template cell, so QTY is written and read back as a number.
		r1.createCell(1).setCellValue(0);
		r1.createCell(3).setCellValue("-");
		Name n = wb.createName();
		n.setNameName("ORDERS");
		n.setRefersToFormula("S!$A$1:$B$2");
		n = wb.createName();
		n.setNameName("CUSTOMER");
		n.setRefersToFormula("S!$D$1:$D$2");
		try (FileOutputStream os = new FileOutputStream(f)) {
			wb.write(os);
		}
		return f;
	}

	/** The JXL run needs -Dfile.encoding=Cp1252 on Java 17 (the surefire argLine in pom.xml). */
	@Test
	void mergesSpreadsheetsWithPoiAndJxl(@TempDir File dir) throws Exception {
		File xls = template(new HSSFWorkbook(), new File(dir, "t.xls"));
		File xlsx = template(new XSSFWorkbook(), new File(dir, "t.xlsx"));
		// Each run is {template, XLSEngine, output name}: engine 0 on both XLS and XLSX, engine 1
		// on XLS only.
		Object[][] runs = {{xls, 0, "poi.xls"}, {xlsx, 0, "poi.xlsx"}, {xls, 1, "jxl.xls"}};
		for (Object[] run : runs) {
			FileMangler fm = mangler();
			fm.XLSEngine = (Integer) run[1];
			File out = new File(dir, (String) run[2]);
			assertEquals(0, fm.TranslateFile(((File) run[0]).getPath(), out.getPath()), out.getName());
			String[] got = new String[5];
			if (fm.XLSEngine == 1) { // POI cannot read the WriteAccess record that JXL writes
				jxl.Sheet sh = jxl.Workbook.getWorkbook(out).getSheet("S");
				// JXL's getCell takes the column first, then the row.
				String[] cells = {sh.getCell(0, 1).getContents(), sh.getCell(1, 1).getContents(),
						sh.getCell(0, 2).getContents(), sh.getCell(1, 2).getContents(), sh.getCell(3, 1).getContents()};
				got = cells;
			} else
				try (FileInputStream is = new FileInputStream(out); Workbook wb = WorkbookFactory.create(is)) {
					Sheet sh = wb.getSheet("S");
					// Quantities are read as doubles and cast to int, so they compare as "3" and
					// "5".
					String[] cells = {sh.getRow(1).getCell(0).getStringCellValue(), "" + (int) sh.getRow(1).getCell(1).getNumericCellValue(),
							sh.getRow(2).getCell(0).getStringCellValue(), "" + (int) sh.getRow(2).getCell(1).getNumericCellValue(),
							sh.getRow(1).getCell(3).getStringCellValue()};
					got = cells;
				}
			assertArrayEquals(new String[] {"Apple", "3", "Pear", "5", "Rossi"}, got, out.getName());
		}
	}

	@Test
	void writesCsv(@TempDir File dir) throws Exception {
		// The result is the path of dir/orders.csv; headers and text are quoted and numbers are
		// not, and line endings are normalised so the check does not depend on the platform.
		IDVariant f = new FileMangler(w).writeCSV(null, orders(), dir.getPath(), "orders");
		assertEquals(new File(dir, "orders.csv").getPath(), f.stringValue());
		assertEquals("\"ITEM\",\"QTY\"\n\"Apple\",3\n\"Pear\",5\n",
				Files.readString(new File(f.stringValue()).toPath()).replace("\r\n", "\n"));
	}

	/**
	 * Each named text field sits 30 points below the one before, starting at y 700; called with no
	 * names, this gives a page with no form, as plain.pdf needs.
	 */
	static File pdf(File f, String... fields) throws Exception {
		Document doc = new Document();
		PdfWriter wr = PdfWriter.getInstance(doc, new FileOutputStream(f));
		doc.open();
		doc.add(new Paragraph(f.getName()));
		int y = 700;
		for (String name : fields) {
			TextField tf = new TextField(wr, new Rectangle(100, y, 300, y + 20), name);
			wr.addAnnotation(tf.getTextField());
			y -= 30;
		}
		doc.close();
		return f;
	}

	@Test
	void fillsEncryptedPdfFormAndConcatenates(@TempDir File dir) throws Exception {
		// CUSTOMER takes the parameter, ORDERS_ITEM_2 the ITEM of the second record (Pear),
		// X.ORDERS_QTY_1 the QTY of the first (3), and ORDERS_QTY_10, past the two records, is
		// left empty.
		File form = pdf(new File(dir, "form.pdf"), "CUSTOMER", "ORDERS_ITEM_2", "X.ORDERS_QTY_1", "ORDERS_QTY_10");
		File filled = new File(dir, "filled.pdf");
		FileMangler fm = mangler();
		fm.PDFAllowUserEditing = true;
		fm.PDFUserPassword = "user";
		fm.PDFOwnerPassword = "owner";
		assertEquals(0, fm.TranslateFile(form.getPath(), filled.getPath()));
		// With a user password set, opening the file without a password throws, while the owner
		// password opens it.
		assertThrows(Exception.class, () -> new PdfReader(filled.getPath()));
		AcroFields af = new PdfReader(filled.getPath(), "owner".getBytes()).getAcroFields();
		assertEquals("Rossi", af.getField("CUSTOMER"));
		assertEquals("Pear", af.getField("ORDERS_ITEM_2"));
		assertEquals("3", af.getField("X.ORDERS_QTY_1"));
		assertEquals("", af.getField("ORDERS_QTY_10"));
		// A PDF without a form is refused.
		assertEquals(5, fm.TranslateFile(pdf(new File(dir, "plain.pdf")).getPath(), new File(dir, "x.pdf").getPath()));

		File all = new File(dir, "all.pdf");
		// The two lists run in parallel, one password per file, and plain.pdf is not encrypted, so
		// its password is empty.
		IDArray files = new IDArray(), pwds = new IDArray();
		files.add_Value(new IDVariant(filled.getPath()));
		pwds.add_Value(new IDVariant("owner"));
		files.add_Value(new IDVariant(new File(dir, "plain.pdf").getPath()));
		pwds.add_Value(new IDVariant(""));
		fm.PDFPermissions = 0;
		fm.ConcatPdfFile(files, new IDVariant(all.getPath()), pwds);
		// Two one-page inputs give two pages.
		assertEquals(2, new PdfReader(all.getPath()).getNumberOfPages());
	}

	@Test
	void convertsRtfToPdfThroughLibreOffice(@TempDir File dir) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// A user profile inside dir gives each run a fresh LibreOffice installation, which accepts
		// UNO connections on loopback at the chosen port.
		Process office = new ProcessBuilder("soffice", "--headless", "--invisible", "--norestore", "--nologo",
				"-env:UserInstallation=" + new File(dir, "profile").toURI(),
				"--accept=socket,host=127.0.0.1,port=" + port + ";urp;").redirectErrorStream(true)
				.redirectOutput(new File(dir, "soffice.log")).start();
		try {
			// Tries for up to 60 seconds, 600 times 100 ms, for the port to accept; the loop ends
			// without failing, and the conversion's result is what the test then checks.
			for (int i = 0; i < 600; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			// OOConnStr is static, so this sets the UNO connection string for every FileMangler in
			// the JVM.
			FileMangler.OOConnStr = "uno:socket,host=127.0.0.1,port=" + port + ";urp;StarOffice.ServiceManager";
			File rtf = new File(dir, "doc.rtf"), out = new File(dir, "doc.pdf");
			Files.writeString(rtf.toPath(), "{\\rtf1\\ansi Hello from the merge\\par}", StandardCharsets.US_ASCII);
			assertEquals(0, new FileMangler(w).OORtfToPdf(rtf.getPath(), out.getPath()));
			assertEquals(1, new PdfReader(out.getPath()).getNumberOfPages());
			// A .xls goes through Calc's PDF filter (libreoffice-calc-nogui).
			File xls = template(new HSSFWorkbook(), new File(dir, "t.xls")), xpdf = new File(dir, "t.pdf");
			assertEquals(0, new FileMangler(w).OORtfToPdf(xls.getPath(), xpdf.getPath()));
			assertEquals(1, new PdfReader(xpdf.getPath()).getNumberOfPages());
		} finally {
			// Stops soffice and waits for it to exit whether or not the conversions passed.
			office.destroy();
			office.waitFor();
		}
	}
}
