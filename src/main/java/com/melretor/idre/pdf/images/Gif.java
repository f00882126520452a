/*
 * Converts a GIF byte array into the PdfImage fields that the base class turns into a PDF image
 * XObject. Init checks the header and loads the global colour table as an escaped palette string.
 * It then walks the block stream: it skips extensions, except that a graphic control block's
 * transparent index becomes a /Mask entry, and it passes each image descriptor to readImageData,
 * which LZW-decodes pixels into Data only for the image numbered Param. All readers share one
 * stream position and the Block buffer filled by readSubBlock, so blocks must be consumed strictly
 * in file order, and super.Init runs only after Width, Height, BitsPerComponent, Palette and Data
 * are set.
 */
package com.melretor.idre.pdf.images;

import com.melretor.idre.pdf.PdfArray;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

//----------------------------------------------------------------------------------------------//

public final class Gif extends PdfImage implements Serializable
{
	/**
	 * Fields unpacked from the logical screen descriptor; ghGlobColTableSize keeps the raw 3-bit
	 * size field s, not the entry count, which is 2^(s+1).
	 */
	class t_GIFHEADER implements Serializable
	{
		int	 ghTag;
		int	 ghType;
		int	 ghLogWidth;
		int	 ghLogHeight;
		boolean ghGlobColTable;
		byte	ghColResol;
		boolean ghSortGlobColTable;
		byte	ghGlobColTableSize;
		byte	ghBackColIdx;
		byte	ghAspectRatio;
	};

	/**
	 * Image descriptor fields, overwritten by every image descriptor met, whether or not its
	 * pixels are stored.
	 */
	class t_GIFIMAGEBLOCK implements Serializable
	{
		byte	gimSeparator;
		int	 gimLeft;
		int	 gimTop;
		int	 gimWidth;
		int	 gimHeight;
		boolean gimLocColTable;
		boolean gimInterlace;
		boolean gimSort;
		int	 gimLocColTableSize;
	};

	t_GIFHEADER		  gifh  = new t_GIFHEADER();
	t_GIFIMAGEBLOCK	 giim  = new t_GIFIMAGEBLOCK();
	/**
	 * Holds the bytes of the current data sub-block; a one-byte length is at most 255, so 256
	 * slots always fit.
	 */
	int[]				Block = new int[256];

	//------------------------------------------------------------------------------------------//

	public Gif()
	{
		// Param numbers image descriptors from 1, so this default decodes the first image in the
		// file.
		Param = 1;
	}

	//------------------------------------------------------------------------------------------//

	public void Init(byte[] DataPixels, int DataPixelsSize) throws Exception
	{
		ByteArrayInputStream DataPixelsPtr = new ByteArrayInputStream(DataPixels);

		// Read GIF Header
		gifh.ghTag = (int)GetNUINT(DataPixelsPtr, 3);
		gifh.ghType = (int)GetNUINT(DataPixelsPtr, 3);
		gifh.ghLogWidth = GetSHORT(DataPixelsPtr);
		gifh.ghLogHeight = GetSHORT(DataPixelsPtr);
		// Packed byte layout: bit 7 global table flag, bits 4-6 colour resolution, bit 3 sort
		// flag, bits 0-2 table size field.
		int packed = (int)GetNUINT(DataPixelsPtr, 1);
		if (packed < 0) // Negative B/C we only read 1 byte
			packed += 256;
		gifh.ghGlobColTable = ((packed >> 7) & 1) != 0;
		gifh.ghColResol = (byte)((packed >> 4) & 7);
		gifh.ghSortGlobColTable = ((packed >> 3) & 1) != 0;
		gifh.ghGlobColTableSize = (byte)(packed & 7);
		gifh.ghBackColIdx = (byte)GetNUINT(DataPixelsPtr, 1);
		gifh.ghAspectRatio = (byte)GetNUINT(DataPixelsPtr, 1);

		// Compute bitsPerComponent
		switch (gifh.ghGlobColTableSize)
		{
			// Maps the size field s to a bit depth of 1, 2, 4 or 8: s=0 gives 1, s=1 gives 2, s=2
			// (8 entries) and s=3 (16 entries) both give 4, and s=4..7 give 8.
			case 0:
			case 1:
			case 3:
				BitsPerComponent = gifh.ghGlobColTableSize + 1;
				break;
			case 2:
				BitsPerComponent = 4;
				break;
			default:
				BitsPerComponent = 8;
		}

		// Control header and init Palette (values are read little-endian)
		if (gifh.ghTag != 0x464947)
			throw new Exception("[Gif::Init] Not a GIF file! (TAG = 0x" + Integer.toHexString(gifh.ghTag) + ")");
		// Tag and version are compared as three bytes assembled little-endian, so the constants
		// hold the file bytes in reverse order.
		if ((gifh.ghType != 0x613738) && (gifh.ghType != 0x613938))
			throw new Exception("[Gif::Init] Only GIF87a and GIF89a are supported (TYPE = 0x" + Integer.toHexString(gifh.ghType) + ")");
		if (gifh.ghGlobColTable)
		{
			// For example s=7 gives 1 << 8 = 256 entries, read as 768 RGB bytes.
			int nEntries = 1 << (gifh.ghGlobColTableSize + 1);
			ComputePalette(DataPixelsPtr, nEntries);
		}

		// Find the correct image or mask
		int	 TranspColIdx  = -1;
		// ImageIdx counts descriptors as they are met, so a graphic control block read while
		// ImageIdx equals Param applies to the selected image; TranspColIdx stays -1 if none sets
		// the transparency flag.
		int	 ImageIdx	  = 1;
		boolean Done		 = false;
		while (!Done)
		{
			// read() returns -1 at the end of the array, which reaches the default branch and
			// throws.
			int BlkType = DataPixelsPtr.read();
			switch (BlkType)
			{
				// Extension block
				case 0x21:
					int ExtType = DataPixelsPtr.read();
					switch (ExtType)
					{
						//Application extension block
						case 0xFF:
							int NextLen;
							DataPixelsPtr.skip(1); // bb
							String appID		= GetString(DataPixelsPtr, 8); // "eeeeeeee" Application Identifier
							String appCode	  = GetString(DataPixelsPtr, 3); // "fff" Appl.Authentication Code
							if (appID.equals("XMP Data") && appCode.equals("XMP"))
							{
								//dd..dd 00 Application Data
								readZeroTerminatedBlock(DataPixelsPtr);
							}
							else
							{
								//aa		 Len Application Data
								//dd..dd	Application Data
								//Unknown application data: just read through its sub-blocks
								NextLen = (int)GetNUINT(DataPixelsPtr, 1); // aa
								// The first sub-block is skipped by its length, and the loop below
								// reads the remaining sub-blocks through readSubBlock.
								DataPixelsPtr.skip(NextLen);
								// Marking before each sub-block read lets reset() step back onto
								// the zero length byte, so the terminator check below consumes it.
								DataPixelsPtr.mark(0);
								while ((NextLen = readSubBlock(DataPixelsPtr)) > 0)
									DataPixelsPtr.mark(0);
								DataPixelsPtr.reset(); // leave the terminator for the check below
							}
							byte AEB = (byte)GetNUINT(DataPixelsPtr, 1); // 00
							if (AEB != 0x00)
								throw new Exception("[Gif::Init] AEB block not terminated! (b = 0x" + Integer.toHexString(AEB) + ")");
							break;

						// PlainText Extension
						case 0x01:
							NextLen = 13; // length plus fixed lenght all considered in the length based structure
							DataPixelsPtr.skip(NextLen);
							byte bTmp = (byte)GetNUINT(DataPixelsPtr, 1);
							NextLen = bTmp & 0xFF; // NextLen = size of subblock
							DataPixelsPtr.skip(NextLen);
							bTmp = (byte)GetNUINT(DataPixelsPtr, 1); // zero
							if (bTmp != 0x00)
								throw new Exception("[Gif::Init] PTEB block not terminated! (b = 0x" + Integer.toHexString(bTmp) + ")");
							break;

						// GraphicControl
						case 0x0F9:
							byte  GCEB	  = 0;
							long bit = 0;
							// Graphic control layout: block size byte, packed byte whose low bit
							// is the transparency flag, two delay bytes, transparent index,
							// terminator.
							DataPixelsPtr.skip(1); // 04
							bit	 = GetNUINT(DataPixelsPtr, 1) & 0x01;
							GCEB	= (byte)bit; // Transparency Flag
							DataPixelsPtr.skip(2);
							if ((GCEB != 0) && (ImageIdx == Param))
								TranspColIdx = (int)GetNUINT(DataPixelsPtr, 1); // Transparent Color Index
							else
								DataPixelsPtr.skip(1);

							GCEB = (byte)GetNUINT(DataPixelsPtr, 1); // 00 zero final termination
							if (GCEB != 0x00)
								throw new Exception("[Gif::Init] GCEB block not terminated! (b = 0x" + Integer.toHexString(GCEB) + ")");
							break;

						// CommentExtension
						case 0x0FE:
							byte CEB = (byte)GetNUINT(DataPixelsPtr, 1);
							NextLen = CEB & 0xFF;
							DataPixelsPtr.skip(NextLen);
							CEB = (byte)GetNUINT(DataPixelsPtr, 1);
							if (CEB != 0x00)
								throw new Exception("[Gif::Init] CEB block not terminated! (b = 0x" + Integer.toHexString(CEB) + ")");
							break;

						default:
							break; // unknown extensions are ignored
					}
					break;

				// Image data
				case 0x02C:
					// Every image is decoded so that the stream advances past it, but pixels and
					// size are kept only when its number matches Param.
					readImageData(DataPixelsPtr, (ImageIdx == Param));
					ImageIdx++;
					break;

				// EOF (end of file)
				case 0x03B:
					Done = true;
					break;

				default:
					if (0x00 == BlkType) // 00 separator used when ends extensions and images
						break; // spurious 0 to be ignored
					else
						throw new Exception("[Gif::Init] Unknown block type (Type = 0x" + Integer.toHexString(BlkType) + ")");
			}
		}

		// Create the image dictionary
		ColorSpace = 3;
		// A colour-key mask of [idx idx] makes exactly the pixels with that palette index
		// transparent.
		if (TranspColIdx != -1)
		{
			PdfArray TranspArray = new PdfArray();
			TranspArray.Add(TranspColIdx);
			TranspArray.Add(TranspColIdx, false);
			Dict.Add("/Mask", TranspArray);
		}
		// ColorSpace 3 with a palette set leads the base class to write an /Indexed /DeviceRGB
		// colour space.
		super.Init(DataPixels, DataPixelsSize);
	}

	//------------------------------------------------------------------------------------------//

	private void ComputePalette(ByteArrayInputStream DataPixels, int nEntries)
	{
		// Worst case every byte is escaped into two, plus the two parentheses: 2 entries give 6
		// bytes and Size 14. PaletteSize keeps the raw byte count, from which the base class
		// derives the highest index, while PaletteLen counts the bytes actually written.
		int Size = nEntries * 3 * 2 + 2;
		Palette = new byte[Size];
		PaletteSize = nEntries * 3;
		PaletteLen = 0;

		Palette[PaletteLen++] = (byte)'(';
		for (int i = 0; i < nEntries * 3; i++)
		{
			// Bytes that would break a PDF literal string are written as backslash escapes, and
			// all other bytes are copied unchanged.
			byte Color = (byte)DataPixels.read();
			switch (Color)
			{
				case 0x08: Palette[PaletteLen++] = (byte)'\\'; Palette[PaletteLen++] = (byte)'b'; break;  // Backspace
				case 0x09: Palette[PaletteLen++] = (byte)'\\'; Palette[PaletteLen++] = (byte)'t'; break;	// Horizontal Tab
				case 0x0A: Palette[PaletteLen++] = (byte)'\\'; Palette[PaletteLen++] = (byte)'n'; break;	// Line Feed
				case 0x0C: Palette[PaletteLen++] = (byte)'\\'; Palette[PaletteLen++] = (byte)'f'; break;	// Form Feed
				case 0x0D: Palette[PaletteLen++] = (byte)'\\'; Palette[PaletteLen++] = (byte)'r'; break;	// Carriage Return
				case 0x28: Palette[PaletteLen++] = (byte)'\\'; Palette[PaletteLen++] = (byte)'('; break;	// Left Parenthesis
				case 0x29: Palette[PaletteLen++] = (byte)'\\'; Palette[PaletteLen++] = (byte)')'; break;	// Right Parenthesis
				case 0x5C: Palette[PaletteLen++] = (byte)'\\'; Palette[PaletteLen++] = (byte)'\\'; break; // Backslash
				default  : Palette[PaletteLen++] = Color;
			}
		}
		Palette[PaletteLen++] = (byte)')';
	}

	//------------------------------------------------------------------------------------------//

	private void readImageData(ByteArrayInputStream DataPixels, boolean flStorePixels) throws Exception
	{
		//Read image descriptor
		giim.gimLeft = GetSHORT(DataPixels);
		giim.gimTop = GetSHORT(DataPixels);
		giim.gimWidth = GetSHORT(DataPixels);
		giim.gimHeight = GetSHORT(DataPixels);
		// Only the selected image sets Width and Height, so the dictionary describes that image
		// alone.
		if (flStorePixels)
		{
			Height = giim.gimHeight;
			Width = giim.gimWidth;
		}

		// Packed descriptor byte: bit 7 local table flag, bit 6 interlace, bits 0-2 local table
		// size field.
		byte descr = (byte)GetNUINT(DataPixels, 1);

		giim.gimLocColTable = (descr >> 7 & 1) != 0;
		giim.gimInterlace = (descr >> 6 & 1) != 0;
		giim.gimSort = ((descr >> 5 & 4) != 0);
		giim.gimLocColTableSize = descr & 7;

		//Local palette
		if (giim.gimLocColTable && flStorePixels)
		{
			// A local table replaces the bit depth and palette of the selected image, using the
			// same mapping as the header; for other images it is skipped as 3 bytes per entry.
			switch (giim.gimLocColTableSize)
			{
				case 0:
				case 1:
				case 3:
					BitsPerComponent = giim.gimLocColTableSize + 1;
					break;
				case 2:
					BitsPerComponent = 4;
					break;
				default:
					BitsPerComponent = 8;
			}
			int EntriesCount = 1 << (giim.gimLocColTableSize + 1);
			ComputePalette(DataPixels, EntriesCount);
		}
		else if (giim.gimLocColTable)
			DataPixels.skip(3L << (giim.gimLocColTableSize + 1));

		//Initialize Data
		if (flStorePixels)
		{
			if (giim.gimWidth < 0 || giim.gimHeight < 0)
				throw new Exception("[Gif::readImageData] Wrong image size (Width = " + giim.gimWidth + ", Height = " + giim.gimHeight + ")");
			// Rows are padded to whole bytes: width 5 at 4 bits gives 3 bytes per row. Multiplying
			// in long lets oversize images be rejected instead of overflowing int.
			long RequiredSize;
			if (BitsPerComponent == 8)
				RequiredSize = (long)giim.gimWidth * giim.gimHeight;
			else // The bytes are grouped based on 8/BPC if needed padding W%(8/BPC)
				RequiredSize = (((long)giim.gimWidth * BitsPerComponent + 7) / 8) * giim.gimHeight;
			if (RequiredSize > Integer.MAX_VALUE)
				throw new Exception("[Gif::readImageData] Wrong image size (Width = " + giim.gimWidth + ", Height = " + giim.gimHeight + ")");
			DataSize = (int)RequiredSize;
			// A new array starts zeroed, and the OR-packing of sub-byte pixels below depends on
			// every byte starting at zero.
			Data = new byte[DataSize];
			if (BitsPerComponent != 8) // Ensure the Data is zeroed for the padding bit
				for (int i = 0; i < DataSize; i++)
					Data[i] = 0;
		}

		//Read Initial Tokens
		int LZWCodeSize = (int)GetNUINT(DataPixels, 1);
		// For example code size 8 gives ClearCode 256, EndOfInfo 257 and a dictionary starting at
		// 258, so the first codes are 9 bits wide.
		int ClearCode   = (1 << LZWCodeSize);
		int EndOfInfo   = ClearCode + 1;
		int Code		  = 0;
		int OldCode	 = 0;
		int x		   = 0;
		int y		   = 0;

		//Read the first sub-block
		int BlockSize  = readSubBlock(DataPixels);
		// DataLeft is a least-significant-bit-first bit buffer holding BitsLeft unread bits;
		// BlockPos indexes the next unread byte of Block.
		int BlockPos   = 0;
		int DataLeft   = 0;
		int BitsLeft   = 0;
		boolean FirstAfterClear = false;

		//Init dictionary
		GifLZWDictionary Dict = new GifLZWDictionary(ClearCode);

		// Decode data
		int[] ToBeWritten	  = new int[4096];
		int NeededBits			= 0;
		int InterlacePass	  = 0;
		// Interlaced pass 0 writes rows 0, 8, 16 and so on; later passes are chosen when y runs
		// past the last row.
		int InterlaceLineDelta = (giim.gimInterlace) ? 8 : 1;
		while (Code != EndOfInfo)
		{
			//Compute how many bits are needed
			Code = -1;
			// The width is the bit length of Dict.Size: 258 needs 9 bits, 512 needs 10, and the
			// width is capped at 12.
			if (Dict.Size >= 2048)	 NeededBits = 12;
			else if (Dict.Size >= 1024) NeededBits = 11;
			else if (Dict.Size >= 512)  NeededBits = 10;
			else if (Dict.Size >= 256)  NeededBits = 9;
			else if (Dict.Size >= 128)  NeededBits = 8;
			else if (Dict.Size >= 64)   NeededBits = 7;
			else if (Dict.Size >= 32)   NeededBits = 6;
			else if (Dict.Size >= 16)   NeededBits = 5;
			else if (Dict.Size >= 8)	NeededBits = 4;
			else if (Dict.Size >= 4)	NeededBits = 3;
			else if (Dict.Size >= 2)	NeededBits = 2;
			else						NeededBits = 1;

			//Extract a code
			if (BitsLeft < NeededBits)
			{
				// New bytes go above the bits already held, and at most two bytes are needed: with
				// 3 bits left and 12 needed, one byte gives 11 and a second gives 19.
				DataLeft |= Block[BlockPos++] << BitsLeft;
				BitsLeft += 8;

				if (BlockPos == BlockSize)
				{
					//We need to read another block
					BlockSize = readSubBlock(DataPixels);
					BlockPos = 0;
					// A zero-length sub-block ends the image data and is treated like EndOfInfo.
					if (BlockSize == 0)
					{
						Code = EndOfInfo;
						DataPixels.skip(-1L);
					}
				}

				if ((Code != EndOfInfo) && (BitsLeft < NeededBits))
				{
					DataLeft |= Block[BlockPos++] << BitsLeft;
					BitsLeft += 8;

					if (BlockPos == BlockSize)
					{
						//Yes, we REALLY REALLY need another block
						BlockSize = readSubBlock(DataPixels);
						BlockPos = 0;
						if (BlockSize == 0)
						{
							Code = EndOfInfo;
							DataPixels.skip(-1L);
						}
					}
				}
			}

			if (Code != EndOfInfo)
			{
				// The code is the low NeededBits bits of the buffer, which are then dropped.
				Code = DataLeft & ((1 << NeededBits) - 1);
				DataLeft >>= NeededBits;
				BitsLeft -= NeededBits;
			}

			//Update dictionary
			int ToBeWrittenLen = 0;
			if (Code > Dict.Size + 2)
				throw new Exception("[Gif::readImageData] Wrong dict size (Code = " + Code + ", DictSize = " + Dict.Size);

			if (Code == ClearCode)
			{
				Dict.Reset();
				// The first code after a clear only produces output and sets OldCode; no
				// dictionary entry is added for it.
				FirstAfterClear = true;
			}
			else if (Code == EndOfInfo)
			{
				break;
			}
			else
			{
				if (FirstAfterClear)
				{
					FirstAfterClear = false;
					ToBeWrittenLen  = Dict.GetString(Code, ToBeWritten, ToBeWrittenLen);
					OldCode		 = Code;
				}
				else
				{
					// For a known code, its string is output and a new entry is added: OldCode's
					// string followed by the first symbol of this string.
					if (Code < Dict.Size)
					{
						//The Code is in the dictionary
						ToBeWrittenLen  = Dict.GetString(Code, ToBeWritten, ToBeWrittenLen);
						Dict.AddItem(OldCode, ToBeWritten[0]);
						OldCode = Code;
					}
					else
					{
						//The code is NOT in the dictionary
						ToBeWrittenLen = Dict.GetString(OldCode, ToBeWritten, ToBeWrittenLen);
						// An unknown code can only be the entry being created, whose string is
						// OldCode's string plus that string's first symbol: [5, 7] becomes [5, 7,
						// 5].
						ToBeWritten[ToBeWrittenLen++] = ToBeWritten[0]; //Append the first char
						Dict.AddItem(OldCode, ToBeWritten[0]);
						OldCode		 = Code;
					}
				}
			}


			// Update the image
			if ((ToBeWrittenLen != 0) && flStorePixels)
			{
				for (int i = 0; i < ToBeWrittenLen; i++)
				{
					// Stops decoding when more pixels arrive than the image area holds, before any
					// write past its end.
					if (y >= giim.gimHeight || x >= giim.gimWidth)
						throw new Exception("[Gif::readImageData] Too many bits for the image size");
					if (BitsPerComponent == 8)
						Data[x + y * giim.gimWidth] = (byte)ToBeWritten[i];
					else
					{
						//Compute the index in Data
						int Idx = (((giim.gimWidth * BitsPerComponent + 7) / 8) * y) + (x / (8 / BitsPerComponent));
						//Compute the BPC bits to be added at Data[Idx]
						byte bits = (byte)(ToBeWritten[i] << (8 - (BitsPerComponent * ((x) % (8 / BitsPerComponent))) - BitsPerComponent));
						// For example at 4 bits and width 5 (3 bytes per row), row 1 x=2 goes to
						// Idx 4 shifted by 4 into the high nibble, and x=3 to the same byte
						// shifted by 0.
						Data[Idx] |= bits;
					}
					x++;
					if (x >= giim.gimWidth)
					{
						x = 0;
						y += InterlaceLineDelta;
						// With height 10 interlaced, pass 0 writes rows 0 and 8 and ends at y=16,
						// pass 1 writes row 4, pass 2 writes rows 2 and 6 and ends at y=10, and
						// pass 3 writes rows 1, 3, 5, 7 and 9.
						if (y > giim.gimHeight || (giim.gimInterlace && y == giim.gimHeight))
						{
							if (!giim.gimInterlace)
								throw new Exception("[Gif::readImageData] Too many bits for an un-interlaced image");
							switch (InterlacePass++)
							{
								case 0:
									y = 4;
									InterlaceLineDelta = 8;
									break;
								case 1:
									y = 2;
									InterlaceLineDelta = 4;
									break;
								case 2:
									y = 1;
									InterlaceLineDelta = 2;
									break;
							}
						}
					}
				}
			}
		}

		//Clean
		Dict = null;
		ToBeWritten = null;
	}

	//------------------------------------------------------------------------------------------//

	private int readSubBlock(ByteArrayInputStream DataPixels)
	{
		// Returns 0 at a block terminator; Block entries beyond the returned count keep the bytes
		// of earlier sub-blocks.
		int BlockSize = (int)GetNUINT(DataPixels, 1);//Block Size gets initialized with the number of the chars
		for (int i = 0; i < BlockSize; i++)
			Block[i] = DataPixels.read();
		return BlockSize;
	}

	//------------------------------------------------------------------------------------------//

	private void readZeroTerminatedBlock(ByteArrayInputStream DataPixels)
	{
		int b = 0;

		do
		{
			// Consumes bytes up to and including the first zero byte, or stops at end of stream
			// where read() gives -1.
			b = DataPixels.read();
		}
		while (b > 0);
	}
}

//----------------------------------------------------------------------------------------------//
