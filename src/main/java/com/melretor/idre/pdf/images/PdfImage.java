package com.melretor.idre.pdf.images;

import com.melretor.idre.pdf.PdfArray;
import com.melretor.idre.pdf.PdfDictionary;
import com.melretor.idre.pdf.PdfObject;

import java.io.Serializable;

//----------------------------------------------------------------------------------------------//

public class PdfImage extends PdfObject implements Serializable
{
	public int BitsPerComponent = -1;
	public int Width			= -1;
	public int Height			= -1;
	public byte[] Palette		= null;
	public int	PaletteLen	  = -1;
	public int	PaletteSize	 = -1;
	public int	ColorSpace	  = -1; // 1=Gray scale 3=RGB or YCbCr 4=CMYK or YCbCrK
	/**
	 * Only Gif sets it; it selects a 1-based image index.
	 */
	public int	Param; // Used only for GIF to select which item in the image should be embedded

	public PdfImage()
	{
		Dict = new PdfDictionary();
	}

	//------------------------------------------------------------------------------------------//

	public void Init(byte[] DataPixels, int DataPixelsSize) throws Exception
	{
		// Write the image stuff
		Dict.Add("/Type", "/XObject");
		Dict.Add("/Subtype", "/Image");
		Dict.Add("/Width", Width);
		Dict.Add("/Height", Height);
		Dict.Add("/BitsPerComponent", BitsPerComponent);
		// Values other than 1, 3 and 4 add no /ColorSpace entry.
		switch (ColorSpace)
		{
			case 1:
				Dict.Add("/ColorSpace", "/DeviceGray");
				break;
			case 3:
				if (Palette != null)
				{
					PdfArray ColSpace = new PdfArray();
					ColSpace.Add("/Indexed");
					ColSpace.Add("/DeviceRGB");
					// The Indexed high value is the last index: 768 palette bytes give 255.
					ColSpace.Add((PaletteSize / 3) - 1);
					ColSpace.Add(Palette, PaletteLen);
					// The palette is released once added, so a second Init would emit plain
					// /DeviceRGB.
					Palette = null;
					Dict.Add("/ColorSpace", ColSpace);
				}
				else
					Dict.Add("/ColorSpace", "/DeviceRGB");
				break;
			case 4:
				Dict.Add("/ColorSpace", "/DeviceCMYK");
				break;
		}

		// Init the Dict, the descendant class may want to do something more...
		HasStream = true;
		// Subclasses must set DataSize and Data before calling this.
		Dict.Add("/Length", DataSize);
	}

	//------------------------------------------------------------------------------------------//
}

//----------------------------------------------------------------------------------------------//
