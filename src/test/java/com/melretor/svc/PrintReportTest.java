/*
 * Tests the report printer by writing a report XML to a temporary folder and passing its path to
 * PrintReport, which returns the path of the PDF it wrote or an integer code. Each PDF is then
 * opened with the com.lowagie PdfReader, and the test searches its raw page content streams for
 * drawing operators. ReportApp.init has to run before PrintReport whenever the report reads data,
 * because it registers the visual style "VS1" and the ITEMS table that the XML refers to. The
 * remaining tests call PdfDocument directly, saving text with no font and decoding a run-length
 * BMP and a two-frame GIF through AddImage.
 */
package com.melretor.svc;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDVariant;
import com.melretor.idre.pdf.PdfDocument;
import com.melretor.idre.pdf.images.PdfImage;
import com.melretor.is.VisAttrObj;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintReportTest {

	/** A batch application with one visual style (black text) and an in-memory table ITEMS of 40 rows. */
	static class ReportApp extends WebEntryPoint {
		/**
		 * Registers one visual style, with border type 1 and the same font in slots 1 to 6 and
		 * colour 1 black. It also builds a one-field in-memory table at index 0 named ITEMS.
		 */
		public void init() {
			VisualStyleList.set_Size(1);
			VisAttrObj v = new VisAttrObj();
			v.iGuid = "VS1";
			v.set_Mask("");
			v.set_ControlType(1);
			for (int i = 1; i <= 6; i++) {
				v.set_BorderType(i, 1);
				v.set_Font(i, "Arial,0,9");
			}
			v.set_Color(1, 0x000000);
			VisualStyleList.set_VisualAttribute(1, v);
			IMDB = new ImdbInit(this).IMDB;
			IMDB.set_DBSize(1);
			IMDB.set_TblCode(0, "ITEMS");
			IMDB.set_TblNumField(0, 1);
			IMDB.set_FldCode(0, 0, "NAME");
			IMDB.SetFldParams(0, 0, 5, 30, 0);
			// Adds 40 rows named Item1 to Item40. The first test expects Item1 on page 1 and
			// Item40 on page 2.
			for (int i = 1; i <= 40; i++) {
				IMDB.TblAddNew(0, 0);
				IMDB.set_Value(0, 0, 0, new IDVariant("Item" + i));
			}
		}
	}

	// a portrait page with one box that goes on in itself on the next page; the report over ITEMS
	// prints a detail section into it for each row
	static final String REPORT = "<Book Name=\"Items\" Code=\"Items\" UOM=\"0\" ObjFlags=\"0\">"
			+ "<Masterpage GUID=\"11111111-1111-1111-1111-111111111111\" Name=\"Page\" Size=\"11900\" Size_1=\"16840\" UOM=\"0\" Orientation=\"1\">"
			+ "<Box GUID=\"22222222-2222-2222-2222-222222222222\" Name=\"Body\" Rect=\"500\" Rect_1=\"500\" Rect_2=\"10000\" Rect_3=\"15000\" ObjFlags=\"327680\" VisualStyle1=\"VS1\" NextBox=\"22222222-2222-2222-2222-222222222222\"/>"
			+ "</Masterpage>"
			+ "<Report GUID=\"44444444-4444-4444-4444-444444444444\" Name=\"Items\" SQL=\"_ITEMS\" ObjFlags=\"131072\">"
			+ "<Section GUID=\"55555555-5555-5555-5555-555555555555\" Name=\"Row\" Type=\"4\" Height=\"400\" columns=\"1\" ObjFlags=\"65536\" VisualStyle1=\"VS1\" Linkedto=\"22222222-2222-2222-2222-222222222222\">"
			+ "<Box GUID=\"66666666-6666-6666-6666-666666666666\" Name=\"Cell\" Rect=\"0\" Rect_1=\"0\" Rect_2=\"5000\" Rect_3=\"300\" ObjFlags=\"458752\" VisualStyle1=\"VS1\">"
			+ "<Span GUID=\"77777777-7777-7777-7777-777777777777\" Name=\"Text\" Text=\"::NAME\" ObjFlags=\"805306368\" VisualStyle1=\"VS1\"/>"
			+ "</Box></Section></Report></Book>";

	@Test
	void printReportWritesAPdfFromAReportXml(@TempDir Path dir) throws Exception {
		// PrintReport takes a file path, so the XML has to exist on disk.
		Path xml = Files.writeString(dir.resolve("items.xml"), REPORT);
		ReportApp app = new ReportApp();
		app.init();
		File pdf = new File(app.PrintReport(xml.toString()).stringValue());
		try {
			assertTrue(pdf.getName().endsWith(".pdf"), pdf.getPath());
			com.lowagie.text.pdf.PdfReader r = new com.lowagie.text.pdf.PdfReader(pdf.getPath());
			// Each of the 40 detail sections is 400 high, which makes 16000 in all and exceeds the
			// 15000 of the body's Rect_3. The body names itself as NextBox, so the rows continue
			// on a second page.
			assertEquals(2, r.getNumberOfPages());
			// Size 11900 by Size_1 16840 with Orientation 1 must give a portrait page.
			assertTrue(r.getPageSize(1).getHeight() > r.getPageSize(1).getWidth());
			// ISO-8859-1 maps every byte to one char, so the content stream bytes can be searched
			// as text.
			String page1 = new String(r.getPageContent(1), "ISO-8859-1");
			// "Tj" shows a string, and "0.00 0.00 0.00 rg" sets the black fill of style colour 1
			// just before the text block opens.
			assertTrue(page1.contains("(Item1)Tj") && page1.contains("0.00 0.00 0.00 rg\nBT"), page1);
			assertTrue(new String(r.getPageContent(2), "ISO-8859-1").contains("(Item40)Tj"));
		} finally {
			// Removes the PDF even when an assertion fails.
			pdf.delete();
		}
	}

	// a style that leaves the horizontal scale at its default: a text wider than its narrow cell
	// wraps there, in lines drawn at full width
	@Test
	void aTextWiderThanItsBoxWrapsAtFullScale(@TempDir Path dir) throws Exception {
		// Shrinks the cell to 700 by 1000 and enlarges the section to 1200 so that the cell fits.
		// It also replaces the field reference with a fixed three-word text.
		Path xml = Files.writeString(dir.resolve("wrap.xml"), REPORT.replace("Rect_2=\"5000\" Rect_3=\"300\"", "Rect_2=\"700\" Rect_3=\"1000\"")
				.replace("Height=\"400\"", "Height=\"1200\"").replace("::NAME", "one two three"));
		ReportApp app = new ReportApp();
		app.init();
		// Overrides all six font slots of style 1.
		for (int i = 1; i <= 6; i++)
			app.VisualStyleList.set_Font(1, i, "DejaVu Sans,0,9");
		File pdf = new File(app.PrintReport(xml.toString()).stringValue());
		try {
			String page1 = new String(new com.lowagie.text.pdf.PdfReader(pdf.getPath()).getPageContent(1), "ISO-8859-1");
			// Counts cell rectangles and text-show operators. The rectangle size follows from 700
			// × 72 / 1000 = 50.40 and 1000 × 72 / 1000 = 72.00.
			int cells = page1.split("50.40 72.00 re").length - 1, lines = page1.split("Tj").length - 1;
			// At least two Tj per cell means the text wrapped. No "Tz" means no horizontal scaling
			// was applied.
			assertTrue(cells > 0 && lines >= 2 * cells && !page1.contains("Tz"), page1);
		} finally {
			pdf.delete();
		}
	}

	@Test
	void aFileThatIsNoReportGivesItsLoadErrorCode(@TempDir Path dir) throws Exception {
		Path xml = Files.writeString(dir.resolve("other.xml"), "<Other/>");
		// init is not called here, because the failure must come from loading the file.
		IDVariant res = new ReportApp().PrintReport(xml.toString());
		assertEquals(4, res.intValue());
	}

	// no font has been added to the document yet, so the text goes out without its own font
	@Test
	void aTextAddedBeforeAnyFontIsWritten(@TempDir Path dir) throws Exception {
		PdfDocument d = new PdfDocument();
		// 595 by 842 points is an A4 page.
		d.AddPage(595, 842);
		d.AddText("Hello", 72, 720);
		File pdf = dir.resolve("text.pdf").toFile();
		// Save returns 0 when it succeeds.
		assertEquals(0, d.Save(pdf.getPath()));
		assertTrue(new String(new com.lowagie.text.pdf.PdfReader(pdf.getPath()).getPageContent(1), "ISO-8859-1").contains("(Hello)Tj"));
	}

	@Test
	void anRle8BitmapWhoseRowsAreNotAMultipleOfFourBytesIsEmbedded() throws Exception {
		// 5 x 2 pixels, top row index 1, bottom row index 2
		BufferedImage img = new BufferedImage(5, 2, BufferedImage.TYPE_BYTE_INDEXED);
		for (int x = 0; x < 5; x++) {
			img.getRaster().setSample(x, 0, 0, 1);
			img.getRaster().setSample(x, 1, 0, 2);
		}
		ImageWriter w = ImageIO.getImageWritersByFormatName("bmp").next();
		ImageWriteParam p = w.getDefaultWriteParam();
		// The writer only honours BI_RLE8 after the compression mode is set to explicit.
		p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		p.setCompressionType("BI_RLE8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		w.setOutput(ImageIO.createImageOutputStream(out));
		w.write(null, new IIOImage(img, null, null), p);
		byte[] bmp = out.toByteArray();
		PdfImage pi = PdfDocument.AddImage(bmp, bmp.length);
		assertNotNull(pi);
		// Rows of 5 one-byte pixels are not padded to 4 bytes. The top row comes first in Data
		// even though BMP stores rows bottom-up.
		assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 2, 2, 2, 2, 2}, pi.Data);
	}

	@Test
	void theFirstFrameOfAGifKeepsTheGlobalColoursWhenALaterFrameHasItsOwn() throws Exception {
		// 1 x 1 GIF: global table red, blue; a graphic control block without transparency whose
		// index byte is 1; frame 1; frame 2 with a local table green, white
		int[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0, 0xFF, 0, 0, 0, 0, 0xFF,
				0x21, 0xF9, 4, 0, 0, 0, 1, 0,
				0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
				0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0x80, 0, 0xFF, 0, 0xFF, 0xFF, 0xFF, 2, 2, 0x44, 1, 0,
				0x3B};
		// The table is declared as int so values above 127 can be written without casts, and it is
		// narrowed to bytes here.
		byte[] b = new byte[gif.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) gif[i];
		PdfImage pi = PdfDocument.AddImage(b, b.length);
		assertNotNull(pi);
		// FormatObject fills Dict.Data, which the next line reads.
		pi.Dict.FormatObject();
		String dict = new String(pi.Dict.Data, "ISO-8859-1");
		assertTrue(dict.contains("/Indexed /DeviceRGB 1 (\u00ff\0\0\0\0\u00ff)"), dict);
	}
}
