/*
 * Tests IDImage by drawing on a 200 by 100 canvas, rotating, scaling and clipping it and checking
 * pixels at traced positions, then saving and reloading it in four formats. A second test points
 * IDImage at a local HTTP chart server through a system property, asks for a QR code and decodes
 * the returned image with ZXing.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;
import com.melretor.stubs.QRChartServer;
import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Image editing and saving, and QR codes from the chart service (its stand-in on 127.0.0.1). */
class IDImageTest {

	static final int WHITE = Glb.RGB(255, 255, 255), RED = Glb.RGB(255, 0, 0), BLACK = Glb.RGB(0, 0, 0);

	static int rgb(IDImage img, int x, int y) {
		// Drops the alpha byte so comparisons see only the 24-bit RGB value.
		return img.getNativeImg().getRGB(x, y) & 0xFFFFFF;
	}

	/** Colours are drawn at alpha 254 over the background, and JPEG shifts them a little more. */
	static boolean red(IDImage img, int x, int y) {
		int c = rgb(img, x, y);
		// Red means R above 200 and G and B below 60; 0xFE0000, red at alpha 254, gives 254, 0, 0
		// and passes.
		return (c >> 16 & 255) > 200 && (c >> 8 & 255) < 60 && (c & 255) < 60;
	}

	@Test
	void editsAndSavesPngJpgGif(@TempDir File dir) throws Exception {
		IDImage img = new IDImage();
		img.CreateImage(200, 100);
		img.DrawRectangle(0, 0, 200, 100, WHITE, 1, IDImage.STYLE_SOLID, WHITE, false, 0);
		img.DrawRectangle(0, 0, 50, 100, RED, 1, IDImage.STYLE_SOLID, RED, false, 0);
		img.WriteText("QR", 120, 80, "Dialog,B,40", BLACK, 0);
		boolean dark = false;
		for (int x = 120; x < 200 && !dark; x++)
			for (int y = 40; y < 80 && !dark; y++)
				dark = (rgb(img, x, y) & 0xFF) < 32;
		assertTrue(dark, "text drawn");

		// Rotation keeps the canvas: the red band moves from the left to the right edge.
		img.Rotate(180);
		// The band at x 0 to 49 lands on x 150 to 199 after 180 degrees, so x 190 is red.
		assertTrue(red(img, 190, 50));
		// Masking each channel's lowest bit accepts both 0xFFFFFF and 0xFEFEFE.
		assertEquals(0xFEFEFE, rgb(img, 60, 10) & 0xFEFEFE, "white");
		img.Scalate(100, 50);
		assertEquals(100, img.Width().intValue());
		// Scaling to half size maps the band to x 75 to 99, so x 95 is still red.
		assertTrue(red(img, 95, 25));
		img.Clip(90, 0, 10, 50);
		assertEquals(10, img.Width().intValue());
		assertEquals(50, img.Height().intValue());
		// The clip keeps x 90 to 99, so its x 5 is the scaled image's x 95.
		assertTrue(red(img, 5, 25));

		// Each Save* adds its extension when missing; Save writes a created image as bmp; LoadImage
		// takes the format from the name.
		for (String ext : new String[] {"bmp", "png", "jpg", "gif"}) {
			String path = new File(dir, "img").getPath();
			// path has no extension, so each call adds its own.
			boolean ok = ext.equals("bmp") ? img.Save(path) : ext.equals("png") ? img.SavePng(path) : ext.equals("jpg") ? img.SaveJpg(path) : img.SaveGif(path);
			assertTrue(ok, ext);
			IDImage back = new IDImage();
			assertTrue(back.LoadImage(path + "." + ext).booleanValue(), ext);
			assertEquals(ext, back.Format().stringValue());
			assertEquals(10, back.Width().intValue(), ext);
			assertTrue(red(back, 5, 25), ext + " keeps red");
		}
		// A missing file gives false instead of throwing.
		assertFalse(new IDImage().LoadImage(new File(dir, "none.png").getPath()).booleanValue());
	}

	@Test
	void createsQRCodeFromChartService() throws Exception {
		QRChartServer chart = new QRChartServer();
		int port = chart.start(0);
		// Cleared in finally, so later tests do not reach the stopped server.
		System.setProperty("com.melretor.IDImage.QRChartUrl", "http://127.0.0.1:" + port + "/chart");
		try {
			WebEntryPoint w = new WebEntryPoint() {};
			// The text carries & and a non-ASCII letter, so the decoded result checks that both
			// survive the trip through the chart server.
			IDImage qr = IDImage.CreateQRCode(w, "https://example.invalid/?a=1&b=è", 180, 180, "", -1);
			assertEquals(180, qr.Width().intValue());
			BufferedImage im = qr.getNativeImg();
			int[] px = im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(im.getWidth(), im.getHeight(), px)))).getText();
			assertEquals("https://example.invalid/?a=1&b=è", text);
		} finally {
			System.clearProperty("com.melretor.IDImage.QRChartUrl");
			chart.stop();
		}
	}
}
