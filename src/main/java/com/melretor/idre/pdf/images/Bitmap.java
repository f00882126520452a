package com.melretor.idre.pdf.images;

import com.melretor.idre.pdf.PdfObject;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

// CLASS DEFINITION******************************************************************************************************
/**
 * This class contains the bitmap to be exported as a PDF Image.
 */
public final class Bitmap extends PdfImage implements Serializable {

	/**
	 * BI_RGB image compression type. Defined as a 0 value
	 */
	public final static int BMP_BI_RGB = 0;
	/**
	 * BI_RLE8 image compression type. Defined as a 1 value
	 */
	public final static int BMP_BI_RLE8 = 1;
	/**
	 * BI_RLE4 image compression type. Defined as a 2 value
	 */
	public final static int BMP_BI_RLE4 = 2;
	/**
	 * BI_BITFIELDS image compression type. Defined as a 3 value
	 */
	public final static int BMP_BI_BITFIELDS = 3;

	/**
	 * This is the first header inside the load bitmap pdf image. It holds the basic information of the file
	 */
	class t_BITMAPFILEHEADER implements Serializable {
		int bfType;
		long bfSize;
		int bfReserved1;
		int bfReserved2;
		long bfOffBits;
	}

	// BMP Information header structure
	/**
	 * This is the information header inside the load bitmap pdf image. It holds all valuable informations about the
	 * current bitmap
	 */
	class t_BITMAPINFOHEADER implements Serializable {
		long biSize;
		int biWidth;
		int biHeight;
		int biPlanes;
		int biBitCount;
		long biCompression;
		long biSizeImage;
		int biXPelsPerMeter;
		int biYPelsPerMeter;
		long biClrUsed;
		long biClrImportant;
	}

	/**
	 * Information header
	 */
	t_BITMAPINFOHEADER bmih = new t_BITMAPINFOHEADER();
	/**
	 * File header
	 */
	t_BITMAPFILEHEADER bmfh = new t_BITMAPFILEHEADER();

	/**
	 * Loads the bitmap from a buffer
	 * @param DataPixels the buffer to load a image from
	 * @param DataPixelsSize the size of the buffer DataPixels
	 */
	@Override
	public void Init(byte[] DataPixels, int DataPixelsSize) throws Exception {
		ByteArrayInputStream DataPixelsPtr;

		// Read the data pixel buffer
		DataPixelsPtr = new ByteArrayInputStream(DataPixels);

		// Read from the data buffer the header
		bmfh.bfType = GetSHORT(DataPixelsPtr);

		bmfh.bfSize = GetUINT(DataPixelsPtr);
		bmfh.bfReserved1 = GetSHORT(DataPixelsPtr);
		bmfh.bfReserved2 = GetSHORT(DataPixelsPtr);
		bmfh.bfOffBits = GetUINT(DataPixelsPtr);

		// 19778 is 0x4D42, which is "BM" read little-endian. The whole file header is read before
		// this check.
		if (bmfh.bfType != 19778) {
			throw new Exception("[Bitmap::Init] Wrong start type (BM)");
		}

		// Read the bitmap information structure
		bmih.biSize = GetUINT(DataPixelsPtr);
		bmih.biWidth = (int) GetUINT(DataPixelsPtr);
		bmih.biHeight = (int) GetUINT(DataPixelsPtr);
		bmih.biPlanes = GetSHORT(DataPixelsPtr);
		bmih.biBitCount = GetSHORT(DataPixelsPtr);
		bmih.biCompression = GetUINT(DataPixelsPtr);
		bmih.biSizeImage = GetUINT(DataPixelsPtr);
		bmih.biXPelsPerMeter = (int) GetUINT(DataPixelsPtr);
		bmih.biYPelsPerMeter = (int) GetUINT(DataPixelsPtr);
		bmih.biClrUsed = GetUINT(DataPixelsPtr);
		bmih.biClrImportant = GetUINT(DataPixelsPtr);

		// Check the bitmap can be read
		if ((bmih.biCompression != BMP_BI_RGB) && (bmih.biCompression != BMP_BI_RLE4) && (bmih.biCompression != BMP_BI_RLE8)) {
			throw new Exception("[Bitmap::Init] Wrong compression type (" + bmih.biCompression + ")");
		}

		// Read the palette
		if ((bmih.biBitCount == 1) || (bmih.biBitCount == 4) || (bmih.biBitCount == 8)) {
			// The palette lies between the 14-byte file header and the pixel data, at 4 bytes per
			// entry. For example, (1078 - 14 - 40) / 4 gives 256 entries.
			ComputePalette(DataPixelsPtr, (int) ((bmfh.bfOffBits - 14 - bmih.biSize) / 4));
		}

		// Load bitmap data based on #of bpp
		switch (bmih.biBitCount) {
		case 1:
		case 4:
		case 8:
			readNBit(bmih.biBitCount, DataPixelsPtr);
			break;
		case 24:
		case 32:
			read2432Bit(DataPixelsPtr, (bmih.biBitCount == 32));
			break;
		default:
			throw new Exception("[Bitmap::Init] Unsupported bit count (" + bmih.biBitCount + ")");
		}

		// Set the image basic parameters
		Height = bmih.biHeight;
		Width = bmih.biWidth;
		BitsPerComponent = bmih.biBitCount;

		ColorSpace = 3;

		// A 24 or 32-bit pixel is output as three 8-bit components.
		if ((BitsPerComponent == 24) || (BitsPerComponent == 32)) {
			BitsPerComponent = 8;
		}

		// Let the image object do its job
		super.Init(DataPixels, DataPixelsSize);
	}

	/**
	 * Function which generate image data for 1, 4 and 8 bits per pixel bitmaps, flipping the rows
	 * @param nBitsPerPixel #of bits per pixel
	 * @param DataPixels the buffer which contains data from which get the BMP bitmap pixels
	 * @throws Exception if some error occours
	 */
	private void readNBit(int nBitsPerPixel, ByteArrayInputStream DataPixels) throws Exception {
		int i, j, x, y; // Counter

		// This is the bytes per row, rounded up via +0.9999. At 4 bpp, width 10 gives 5 bytes,
		// padded by 3 to a 4-byte row. At 1 bpp, width 10 gives 2.
		int BytesPerRiga = (int) (((double) bmih.biWidth / (8 / nBitsPerPixel)) + 0.9999);
		DataSize = BytesPerRiga * bmih.biHeight; // Data size
		Data = new byte[DataSize]; // Data

		byte[] imData = null; // Temporary data
		int nPadding = (BytesPerRiga % 4 == 0 ? 0 : (4 - (BytesPerRiga % 4)));

		// Data are compressed?
		if (bmih.biCompression != BMP_BI_RGB) {
			if (((nBitsPerPixel == 4) && (bmih.biCompression != BMP_BI_RLE4))
					|| ((nBitsPerPixel == 8) && (bmih.biCompression != BMP_BI_RLE8)) || ((nBitsPerPixel != 4) && (nBitsPerPixel != 8))) {
				throw new Exception("[Bitmap::readNBit] Unsupported combination of bitPerPixel and Compression (BPP = "
						+ nBitsPerPixel + ", COMRP = " + bmih.biCompression + ")");
			}

			imData = new byte[bmih.biWidth * bmih.biHeight]; // Temporary data

			// Decode data
			PdfObject.Boxer vimData = new PdfObject.Boxer(imData);
			DecodeRLE((nBitsPerPixel == 8), DataPixels, vimData);
			imData = vimData.arrayValue();
			nPadding = 0; // Decoded rows are not padded

			// If 4bits per pixel, we got 1 byte per pixels, so we have to shrink the data
			if (nBitsPerPixel == 4) {
				for (y = 0; y < bmih.biHeight; y++) {
					for (x = 0; x < bmih.biWidth; x += 2) {
						// Packing two 4-bit pixels per byte in place works because each write
						// index never passes the read indices of the pixels still to be packed.
						imData[(x / 2) + y * BytesPerRiga] = (byte) ((imData[x + y * bmih.biWidth] << 4) + ((x + 1 < bmih.biWidth) ? (imData[x + 1 + y
								* bmih.biWidth] & 0x0F) : 0));
					}
				}
			}
		} else {
			// Not compressed, so read the full data into a temp buffer
			imData = new byte[DataPixels.available()]; // Temporary data
			try {
				DataPixels.read(imData);
			} catch (Exception e) {
				throw new Exception("[Bitmap::readNBit] Exception while reading from DataPixel buffer");
			}
		}

		// Copy temp data to definitve data in inverted order
		for (i = 0; i < bmih.biHeight; i++)
			for (j = 0; j < BytesPerRiga; j++) {
				// BMP rows are stored bottom-up. Output row i is taken from source row
				// biHeight-1-i, skipping each row's padding.
				Data[(i) * BytesPerRiga + j] = imData[(BytesPerRiga + nPadding) * bmih.biHeight
						- ((i + 1) * (BytesPerRiga + nPadding)) + j];
			}

		// Remove the temporary buffer
		if (bmih.biCompression != BMP_BI_RGB) {
			imData = null;
		}
	}

	/**
	 * Function which generate image data for 24 and 32 bits per pixel bitmaps, flipping the rows
	 * @param DataPixels the buffer which contains data from which get the BMP bitmap pixels
	 * @param fl32Bits if the pixels are represented in a 32-bits space
	 */
	private void read2432Bit(ByteArrayInputStream DataPixels, boolean fl32Bits) {
		int i, j, l; // Counter

		DataSize = (bmih.biWidth * bmih.biHeight) * 3; // Data size
		Data = new byte[DataSize]; // Image data

		// Compute bytes per line
		int BytesPerRiga = (bmih.biWidth * 24) / 8;
		int nPadding = ((BytesPerRiga % 4) == 0 ? 0 : (4 - (BytesPerRiga % 4)));

		// Compute the padding
		if (fl32Bits) {
			// 32-bit rows are always 4-byte aligned, so they have no padding.
			nPadding = 0;
		}

		// 24/32 bit are not palette based so we simply read pixels, stored as BGR
		for (i = 0; i < bmih.biHeight; i++) {

			// l is the start of destination row biHeight-1-i. For example, with width 2 and height
			// 3, row i=0 starts at 18-6 = 12.
			l = ((bmih.biWidth * bmih.biHeight) * 3) - 1 - (((i + 1) * bmih.biWidth) * 3) + 1;

			for (j = 0; j < bmih.biWidth; j++) {
				// BMP stores pixels as BGR, and writing to l+2, l+1 and l puts them in RGB order.
				// In 32-bit mode the fourth byte is read and dropped.
				Data[l + 2] = (byte) GetNUINT(DataPixels, 1);
				Data[l + 1] = (byte) GetNUINT(DataPixels, 1);
				Data[l] = (byte) GetNUINT(DataPixels, 1);
				if (fl32Bits) {
					GetNUINT(DataPixels, 1);
				}
				l += 3;
			}

			DataPixels.skip(nPadding);
		}
	}

	/**
	 * If needed, this function decompress an image from RLE format (both RLE8 and RLE4)
	 * @param Is8Bits if the image is RLE8 (false for RLE4)
	 * @param DataPixels the buffer to read the compressed data from
	 * @param vImageData the buffer to store the decoded data inside
	 */
	private void DecodeRLE(boolean Is8Bits, ByteArrayInputStream DataPixels, PdfObject.Boxer vImageData) {
		byte[] ImageData = vImageData.arrayValue();
		int Cnt;
		byte data;
		int ReadPixels = 0, Done = 0;

		int y = 0, x = 0, i;

		// Read up to the proper bytes from the pixels value
		while ((ReadPixels < bmih.biSizeImage) && (Done == 0)) {
			Cnt = DataPixels.read();
			ReadPixels++;

			if (Cnt != 0) {
				data = (byte) DataPixels.read();
				ReadPixels++;

				if (Is8Bits) {
					for (i = 0; i < Cnt; i++) {
						ImageData[x + i + y * bmih.biWidth] = data;
					}
				} else {
					for (i = 0; i < Cnt; i++) {
						ImageData[x + i + y * bmih.biWidth] = (byte) ((i % 2 == 0) ? (data >> 4) : (data & 0x0F));
					}
				}
				x += Cnt;
			} else {
				Cnt = DataPixels.read();
				ReadPixels++;

				// After a 0 count byte: 0 ends the line, 1 ends the bitmap, 2 is a (dx, dy) delta,
				// and anything else is an absolute run of that many pixels.
				switch (Cnt) {
				case 0:
					x = 0; // End of Line
					y++;
					continue;
				case 1: // End of Bitmap
					Done = 1;
					continue;
				case 2: // Delta
					x += DataPixels.read();
					y += DataPixels.read();
					ReadPixels += 2;
					continue;
				default:
					if (Is8Bits) {
						for (i = 0; i < Cnt; i++) {
							ImageData[x + i + y * bmih.biWidth] = (byte) DataPixels.read();
							ReadPixels++;
						}
					} else {
						data = 0; // To remove compile warnings
						for (i = 0; i < Cnt; i++) {
							if (i % 2 == 0) {
								data = (byte) DataPixels.read();
								ReadPixels++;
							}
							ImageData[x + i + y * bmih.biWidth] = (byte) ((i % 2 == 0) ? (data >> 4) : (data & 0x0F));
						}
					}
					x += Cnt;

					// Pad the RLE block to WORD alignment.
					if (Is8Bits) {
						// For RLE8, an absolute run of odd length is followed by one pad byte to
						// keep 16-bit alignment.
						if (Cnt % 2 != 0) {
							DataPixels.skip(1);
							ReadPixels += 1;
						}
					} else {
						// For RLE4, an absolute run takes ceil(Cnt/2) bytes, which needs one pad
						// byte when odd. That happens when Cnt&3 is 1 or 2, so Cnt 5 takes 3 bytes
						// and skips 1.
						if (((Cnt & 3) == 1) || ((Cnt & 3) == 2)) {
							DataPixels.skip(1);
							ReadPixels += 1;
						}
					}
					continue;
				}
			}
		}
	}

	/**
	 * Compute the palette needed for a image. It basically read nEntries from the buffer. Every entries is made of 4
	 * bytes (which are converted to 3-bytes)
	 * @param DataPixels The image data
	 * @param nEntries Number of Entries
	 */
	private void ComputePalette(ByteArrayInputStream DataPixels, int nEntries) {

		// Each palette byte may become a two-byte escape, and 2 more bytes are allowed for the
		// parentheses. For example, 256 entries gives 1538.
		Palette = new byte[nEntries * 6 + 2];

		// PaletteSize is the raw RGB byte count. PaletteLen becomes the escaped length, including
		// both parentheses.
		PaletteSize = nEntries * 3;
		PaletteLen = 0;

		Palette[PaletteLen++] = 0x28; // Open string

		int i, j; // Counter
		byte[] rgb = new byte[3];

		// Load palette entries and format them as an escaped PDF string
		for (i = 0; i < nEntries; i++) {
			// Read data from palette
			rgb[2] = (byte) DataPixels.read();
			rgb[1] = (byte) DataPixels.read();
			rgb[0] = (byte) DataPixels.read();
			DataPixels.read(); // Skip the reserved byte

			for (j = 0; j < 3; j++) {
				switch (rgb[j]) {
				case 0x28: // '('
					Palette[PaletteLen++] = '\\';
					Palette[PaletteLen++] = '(';
					break;
				case 0x29: // ')'
					Palette[PaletteLen++] = '\\';
					Palette[PaletteLen++] = ')';
					break;
				case 0x5c: // '\'
					Palette[PaletteLen++] = '\\';
					Palette[PaletteLen++] = '\\';
					break;
				case 0x0d: // \r
					Palette[PaletteLen++] = '\\';
					Palette[PaletteLen++] = 'r';
					break;
				case 0x0a: // \n
					Palette[PaletteLen++] = '\\';
					Palette[PaletteLen++] = 'n';
					break;
				case 0x0c: // \f
					Palette[PaletteLen++] = '\\';
					Palette[PaletteLen++] = 'f';
					break;
				case 0x08: // \b
					Palette[PaletteLen++] = '\\';
					Palette[PaletteLen++] = 'b';
					break;
				case 0x09: // \t
					Palette[PaletteLen++] = '\\';
					Palette[PaletteLen++] = 't';
					break;
				default: // Anything else
					Palette[PaletteLen++] = rgb[j];
				}
			}
		}

		Palette[PaletteLen++] = 0x29; // Close string
	}
}
