package com.melretor.idre.pdf.images;

import com.melretor.idre.pdf.PdfArray;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

//----------------------------------------------------------------------------------------------//

public final class Jpeg extends PdfImage implements Serializable
{
	//------------------------------------------------------------------------------------------//

	public Jpeg()
	{
		Height	 = 0;
		Width	  = 0;
		// If no SOF marker precedes the scan, ColorSpace stays -1 and no /ColorSpace entry is
		// written.
		ColorSpace = -1;
	}

	//------------------------------------------------------------------------------------------//

	public void Init(byte[] DataPixels, int DataPixelsSize) throws Exception
	{
		ByteArrayInputStream DataPixelsPtr = new ByteArrayInputStream(DataPixels);

		// Read and control the start TAG (read little-endian)
		int T1 = (int)GetNUINT(DataPixelsPtr, 2); // Read start TAG
		// The two marker bytes are read little-endian, so 0xFF followed by 0xD8 gives T1 = 0xD8FF.
		if (((T1 >> 8) != 0xD8) || ((T1 & 0xFF) != 0xFF))
			throw new Exception("[Jpeg::Init] Wrong start TAG (T1 = 0x" + Integer.toHexString(T1 >> 8) + ", T2 = 0x" + Integer.toHexString(T1 & 0xFF) + ")");

		boolean InvertedImg = false;
		// Read through all the file until the start of scan (SOS) tag
		while (true)
		{
			// Read next byte
			int B = (int)GetNUINT(DataPixelsPtr, 1);

			// If needed control the block start byte
			if (B != 0xFF)
				throw new Exception("[Jpeg::Init] Wrong block start byte (found 0x" + Integer.toHexString(B) + " expected 0xFF)");

			// Read the block type byte
			B = (int)GetNUINT(DataPixelsPtr, 1);
			// SegmentLen includes its own two length bytes, hence the later skip of SegmentLen -
			// 2.
			int SegmentLen = 0;
			// Restart markers 0xD0..0xD7 and marker 0x01 carry no length field.
			if (((B < 0xD0) || (B > 0xD7)) && (B != 1))
				SegmentLen = (int)GetNUINT(DataPixelsPtr, 2, true);

			// Check for markers that require special processing
			if (B == 0xE0)
			{
				if (SegmentLen < 16)
					throw new Exception("[Jpeg::Init] Wrong Segment Length (=" + SegmentLen + ")");

				// Look for the jfif identifier
				boolean IsValid =
						(DataPixelsPtr.read() == 'J') &&
						(DataPixelsPtr.read() == 'F') &&
						(DataPixelsPtr.read() == 'I') &&
						(DataPixelsPtr.read() == 'F') &&
						(DataPixelsPtr.read() == 0x00);

				// Keeps SegmentLen in step with the five bytes consumed here so that the final
				// skip lands on the next marker.
				SegmentLen -= 5;
				if (!IsValid)
					throw new Exception("[Jpeg::Init] Can't find the JFIF+0x00 marker");
			}
			else if (B == 0xEE) // Detect the Adobe marker for the CMYK
			{
				String signature = GetString(DataPixelsPtr, 5);
				// An Adobe segment marks CMYK data stored inverted; see the /Decode entry below.
				if (SegmentLen > 12 && signature.equals("Adobe"))
					InvertedImg = true;
				SegmentLen -= 5;
			}
			else if (B == 0xC0 || B == 0xC1 || B == 0xC2) // Read SOF0, SOF1, SOF2 (Start of Frame) markers
			{
				BitsPerComponent = (int)GetNUINT(DataPixelsPtr, 1); // 8 bits per channel
				if (BitsPerComponent != 8)
					throw new Exception("[Jpeg::Init] Unexpected BPC (" + BitsPerComponent + ") for Marker 0x" + Integer.toHexString(B));
				Height = GetSHORT(DataPixelsPtr, true);
				Width = GetSHORT(DataPixelsPtr, true);
				ColorSpace = (int)GetNUINT(DataPixelsPtr, 1); // 1=Gray scale 3=RGB or YCbCr 4=CMYK or YCbCrK
				// Subtracts the six bytes read above (precision, height, width, component count);
				// the component table is skipped.
				SegmentLen -= 6;
			}
			else if (B == 0xDA || B == 0xD9) // On SOS or EOI stop, the header has been read
			{
				// The whole file is embedded and DCTDecode decodes it, so only the header fields
				// were needed.
				DataSize = DataPixelsSize;
				Data = new byte[DataSize];
				System.arraycopy(DataPixels, 0, Data, 0, DataSize);
				BitsPerComponent = 8;
				PdfArray Filters = new PdfArray();
				Filters.Add("/DCTDecode");
				Dict.Add("/Filter", Filters);
				// Inverts each of the four CMYK channels.
				if ((ColorSpace == 4) && InvertedImg)
					Dict.Add("/Decode", "[1 0 1 0 1 0 1 0]");
				super.Init(DataPixels, DataPixelsSize);
				return;
			}
			// Skip to next block
			if (SegmentLen != 0)
				DataPixelsPtr.skip(SegmentLen - 2);
		}
	}

	//------------------------------------------------------------------------------------------//
}

//----------------------------------------------------------------------------------------------//
