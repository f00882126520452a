/*
 * Parses a TrueType font file into metrics, character-to-glyph and kerning tables, and turns them
 * into a PDF font dictionary with a descriptor, an optional embedded font stream and, for Unicode
 * use, a CID descendant font and a ToUnicode map. A static directory scan builds a family-to-faces
 * index from names-only parses. getFont parses a face fully on its first request and hands out
 * clones that share the parsed tables. Callers record text with AddedText and attach the font with
 * AddToDoc; FormatObject then writes either the /Widths range or the /W array and ToUnicode CMap
 * from the characters recorded. Standard fonts take the short Init and carry no metrics.
 */
package com.melretor.idre.pdf;

import com.melretor.idre.VisAttrList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A PDF font dictionary that also holds the parsed font data; a full Init comes before AddToDoc,
 * and AddToDoc before FormatObject, because each step fills objects the next one reads.
 */
public class PdfFont extends PdfDictionary implements Serializable {
	/**
	 * Names of the standard PDF fonts, passed to the one-argument Init; the Helvetica ones are the
	 * fallback that getFont returns.
	 */
	public static final String COURIER = "Courier";
	public static final String COURIER_BOLD = "Courier-Bold";
	public static final String COURIER_BOLDOBLIQUE = "Courier-BoldOblique";
	public static final String COURIER_OBLIQUE = "Courier-Oblique";
	public static final String HELVETICA = "Helvetica";
	public static final String HELVETICA_BOLD = "Helvetica-Bold";
	public static final String HELVETICA_BOLDOBLIQUE = "Helvetica-BoldOblique";
	public static final String HELVETICA_OBLIQUE = "Helvetica-Oblique";
	public static final String SYMBOL = "Symbol";
	public static final String TIMES_ROMAN = "Times-Roman";
	public static final String TIMES_BOLD = "Times-Bold";
	public static final String TIMES_BOLDITALIC = "Times-BoldItalic";
	public static final String TIMES_ITALIC = "Times-Italic";
	public static final String ZAPFDINGBATS = "ZapfDingbats";
	
	class t_Header implements Serializable 
	{
		long flags;
		long unitsPerEm;
		short xMin, yMin, xMax, yMax;
		long macStyle;
	}
	
	class t_HorizontalHeader implements Serializable 
	{
		short Ascender, Descender, LineGap;
		int advanceWidthMax;
		short minLeftSideBearing, minRightSideBearing, xMaxExtent;
		short caretSlopeRise, caretSlopeRun;
		int numberOfHMetrics; 
	}
	
	class t_WindowsMetrics implements Serializable 
	{
		short xAvgCharWidth;
		long usWeightClass, usWidthClass;
		short fsType;
		short ySubscriptXSize, ySubscriptYSize, ySubscriptXOffset, ySubscriptYOffset;
		short ySuperscriptXSize, ySuperscriptYSize, ySuperscriptXOffset, ySuperscriptYOffset;
		short yStrikeoutSize, yStrikeoutPosition;
		short sFamilyClass;        
		byte panose[] = new byte[10];                       
		byte achVendID[] = new byte[4];
		long fsSelection;
		long usFirstCharIndex, usLastCharIndex;
		short sTypoAscender, sTypoDescender, sTypoLineGap;
		int usWinAscent, usWinDescent;
		long ulCodePageRange1, ulCodePageRange2;
		long sCapHeight;
	}
	
	/**
	 * Maps one character code to its glyph index and that glyph's advance width, already scaled to
	 * 1000 units per em.
	 */
	class t_Glyph implements Serializable 
	{ 
		int glyph; 
		long width; 
	}

	/**
	 * One name-table record; StrOffset is relative to the table's string storage area.
	 */
	class t_Names implements Serializable 
	{
		int PlatformID;
		int PlatformEncID;
		int LanguageID;
		int NameID;
		int StrLen;
		int StrOffset;                        
	}

	/**
	 * One face found by scanFontDirectory: its names and style bits from a names-only parse, and
	 * Fnt, the fully parsed font, which stays null until getFont first needs that face.
	 */
	static class t_FontDATA
	{
		String FontName;
		boolean IsBold;
		boolean IsItalic;
		String FontPath;
		PdfFont Fnt;
	}
	
	/**
	 * Raw font tables kept in font units; the full Init allocates them and every clone shares them
	 * by reference.
	 */
	t_Header head = null;
	t_HorizontalHeader hhea = null;
	t_WindowsMetrics os_2 = null;
	/**
	 * Character code to t_Glyph, filled from the chosen cmap subtable; keys are Unicode values for
	 * a non-symbolic font and Mac Roman codes for a symbolic one.
	 */
	HashMap EncodingTable = null;
	/**
	 * Key is (leftGlyph << 16) + rightGlyph; the value is the kern amount in 1000-per-em units.
	 */
	HashMap KerningTable = null;
	/**
	 * Unicode block number (code >> 8) to a 256-entry array marking which codes of that block
	 * AddedText has seen; each clone gets its own.
	 */
	HashMap UsedGlyps = new HashMap();
	PdfObject ToUnicode = null; 
	PdfDictionary DescFont = null;
	public boolean iIsUnicode = false;
	PdfArray CharWidths = null;
	PdfDictionary FntDescriptor = null;
	
	// FontFile stuff
	PdfObject FontFile = null;
	int italicAngle;
	boolean isFixedPitch;
	/**
	 * Advance width per hmtx entry in 1000-per-em units; glyph indexes past the end use the last
	 * entry.
	 */
	int[] GlyphWidths = null;
	boolean IsSymbolicFont = false;
	public String BaseFont = "";

	public boolean IsItalic = false;
	public boolean IsBold = false;
	/**
	 * Shared by all instances: family name to a HashSet of t_FontDATA, filled by scanFontDirectory
	 * and read by getFont.
	 */
	static HashMap FontsMap = null;
	public String FontPath = "";
	public String FontName = "";
	public String FamilyName = "";
	public String FullName = "";
	/**
	 * Set by Clone to the font it was copied from.
	 */
	public PdfFont SrcFont = null;
	
	//---------------------------------------------------------------
	
	//
	// this is for standard PDF fonts only 
	public void Init(String vBaseFont) {
		// Builds a plain Type1 dictionary for a standard font, with spaces removed, so "Sans Bold"
		// becomes /SansBold. No metrics are loaded, so width and kerning queries return 0 and the
		// ascent helpers fall back to their defaults.
		Add("/Type", "/Font");
		Add("/Subtype", "/Type1");
		vBaseFont = vBaseFont.replaceAll(" ", "");
		Add("/BaseFont", "/" + vBaseFont);
	}
	
	/**
	 * A full parse with kerning and the PDF dictionary, the same as passing flOnlyNames false.
	 */
	public boolean Init(String vFontPath, boolean Embedded)
	{
		return Init(vFontPath, Embedded, false);
	}

	/**
	 * Parses the font file at vFontPath and, on any exception, prints a message and returns false.
	 * A required table that is absent (head and name, plus hhea, OS/2, hmtx and cmap for a full
	 * parse) throws when its offset is unboxed and ends the same way, keeping whatever fields were
	 * set before. With flOnlyNames only the header style bits and the names are read, which is all
	 * the directory scan needs. Otherwise widths, cmap and kerning are read and the dictionary and
	 * descriptor are built, and Embedded adds the whole file as the font stream.
	 */
	public boolean Init(String vFontPath, boolean Embedded, boolean flOnlyNames) {
		byte[] FontData;

		BaseFont = "";
		try {
			// read whole font definition file into a memory buffer
			FileInputStream in = new FileInputStream(new File(vFontPath));
			BufferedInputStream bs = new BufferedInputStream(in);
			// The channel size gives the file length, which sizes the buffer and later serves as
			// the stream /Length.
			int len = (int)(in.getChannel().size());
			FontData = new byte[len];
			bs.read(FontData);
			bs.close();

			// open the memory buffer for reading (& let the parsing begin!)
			ByteArrayInputStream FontDataPtr = new ByteArrayInputStream(FontData);

			FontPath = vFontPath;
			// The tables are replaced on each call, so a second Init never mixes data from two
			// files.
			head = new t_Header();
			hhea = new t_HorizontalHeader();
			os_2 = new t_WindowsMetrics();
			EncodingTable = new HashMap();
			KerningTable = new HashMap();

			// read OFFSET TABLE
			GetUINT(FontDataPtr, true); // scalerType
			// The offset table starts with a 4-byte scaler type and a 2-byte table count; the
			// directory that follows has 16 bytes per table: tag, checksum, offset and length.
			int numTables = (int)GetSHORT(FontDataPtr, true); // numTables
			FontDataPtr.skip(6); // searchRange, entrySelector, rangeShift

			// store tables offset in a map //
			HashMap Tables = new HashMap();
			for (int i = 0;i < numTables; i++) {
				int tag = (int)GetUINT(FontDataPtr, true);
				GetUINT(FontDataPtr, true); // checkSum
				int offset = (int)GetUINT(FontDataPtr, true);
				int length = (int)GetUINT(FontDataPtr, true);
				// The 4-byte tag is rebuilt as text from its big-endian bytes so that tables can
				// be looked up by name, such as "head" or "OS/2"; only the offset is kept.
				String TableName = (new Character((char)((tag >> 24) & 0xFF))).toString() + 
				                   (new Character((char)((tag >> 16) & 0xFF))).toString() +
				                   (new Character((char)((tag >> 8) & 0xFF))).toString() +
				                   (new Character((char)(tag & 0xFF))).toString();
				Tables.put(TableName, new Integer(offset));    	
			}

			// read FONT HEADER //
			int tablePos = ((Integer)Tables.get("head")).intValue();
			// ByteArrayInputStream.reset returns to position 0 because no mark is set, so reset
			// followed by skip(offset) seeks to an absolute file offset; each table read below
			// uses this pair.
			FontDataPtr.reset();
			FontDataPtr.skip(tablePos);

			FontDataPtr.skip(16); // version, fontRevision, checkSumAdjustment, magicNumber
			head.flags = GetSHORT(FontDataPtr, true); //flags
			head.unitsPerEm = GetSHORT(FontDataPtr, true); //unitsPerEm

			FontDataPtr.skip(16); // created, modified
			head.xMin = (short)GetSHORT(FontDataPtr, true); //head.xMin
			head.yMin = (short)GetSHORT(FontDataPtr, true); //head.yMin
			head.xMax = (short)GetSHORT(FontDataPtr, true); //head.xMax
			head.yMax = (short)GetSHORT(FontDataPtr, true); //head.yMax
			head.macStyle = GetSHORT(FontDataPtr, true); //macStyle
			// macStyle bit 0 marks bold and bit 1 italic; a value of 0x03 sets both flags.
			if ((head.macStyle & 0x01) != 0) { IsBold = true; if ((head.macStyle & 0x02) != 0) IsItalic = true; }
			else if ((head.macStyle & 0x02) != 0) { IsItalic = true; } 

			// read HORIZONTAL HEADER //
			if (!flOnlyNames) {
				tablePos = ((Integer)Tables.get("hhea")).intValue();
				FontDataPtr.reset();
				FontDataPtr.skip(tablePos);

				FontDataPtr.skip(4); //version
				hhea.Ascender = (short)GetSHORT(FontDataPtr, true); //Ascender
				hhea.Descender = (short)GetSHORT(FontDataPtr, true); //Descender
				hhea.LineGap = (short)GetSHORT(FontDataPtr, true); //LineGap
				hhea.advanceWidthMax = (int)GetSHORT(FontDataPtr, true); //advanceWidthMax
				hhea.minLeftSideBearing = (short)GetSHORT(FontDataPtr, true); //minLeftSideBearing
				hhea.minRightSideBearing = (short)GetSHORT(FontDataPtr, true); //minRightSideBearing
				hhea.xMaxExtent = (short)GetSHORT(FontDataPtr, true); //xMaxExtent
				hhea.caretSlopeRise = (short)GetSHORT(FontDataPtr, true); //caretSlopeRise
				hhea.caretSlopeRun = (short)GetSHORT(FontDataPtr, true); //caretSlopeRun

				FontDataPtr.skip(12); // caretOffset, reserved, metricDataFormat
				hhea.numberOfHMetrics = (int)GetSHORT(FontDataPtr, true); //numberOfHMetrics

				// read WINDOWS METRICS //
				tablePos = ((Integer)Tables.get("OS/2")).intValue();
				FontDataPtr.reset();
				FontDataPtr.skip(tablePos);

				// The version decides whether the code page ranges are present; they are read only
				// for version 1.
				int os2type = (int)GetSHORT(FontDataPtr, true); //version
				os_2.xAvgCharWidth = (short)GetSHORT(FontDataPtr, true); //xAvgCharWidth
				os_2.usWeightClass = GetSHORT(FontDataPtr, true); //usWeightClass
				os_2.usWidthClass = GetSHORT(FontDataPtr, true); //usWidthClass

				os_2.fsType = (short)GetSHORT(FontDataPtr, true); //fsType
				os_2.ySubscriptXSize = (short)GetSHORT(FontDataPtr, true); //ySubscriptXSize
				os_2.ySubscriptYSize = (short)GetSHORT(FontDataPtr, true); //ySubscriptYSize
				os_2.ySubscriptXOffset = (short)GetSHORT(FontDataPtr, true); //ySubscriptXOffset
				os_2.ySubscriptYOffset = (short)GetSHORT(FontDataPtr, true); //ySubscriptYOffset
				os_2.ySuperscriptXSize = (short)GetSHORT(FontDataPtr, true); //ySuperscriptXSize
				os_2.ySuperscriptYSize = (short)GetSHORT(FontDataPtr, true); //ySuperscriptYSize
				os_2.ySuperscriptXOffset = (short)GetSHORT(FontDataPtr, true); //ySuperscriptXOffset
				os_2.ySuperscriptYOffset = (short)GetSHORT(FontDataPtr, true); //ySuperscriptYOffset
				os_2.yStrikeoutSize = (short)GetSHORT(FontDataPtr, true); //yStrikeoutSize
				os_2.yStrikeoutPosition = (short)GetSHORT(FontDataPtr, true); //yStrikeoutPosition
				os_2.sFamilyClass = (short)GetSHORT(FontDataPtr, true); //sFamilyClass
				for (int i = 0; i < os_2.panose.length; ++i) os_2.panose[i] = (byte)FontDataPtr.read(); //panose
				FontDataPtr.skip(16); // ulUnicodeRange1, ulUnicodeRange2, ulUnicodeRange3, ulUnicodeRange4
				for (int i = 0; i < os_2.achVendID.length; ++i) os_2.achVendID[i] = (byte)FontDataPtr.read(); //achVendID
				os_2.fsSelection = GetSHORT(FontDataPtr, true); //fsSelection
				os_2.usFirstCharIndex = GetSHORT(FontDataPtr, true); //usFirstCharIndex
				os_2.usLastCharIndex = GetSHORT(FontDataPtr, true); //usLastCharIndex
				os_2.sTypoAscender = (short)GetSHORT(FontDataPtr, true); //sTypoAscender
				os_2.sTypoDescender = (short)GetSHORT(FontDataPtr, true); //sTypoDescender
				os_2.sTypoLineGap = (short)GetSHORT(FontDataPtr, true); //sTypoLineGap

				os_2.usWinAscent = GetSHORT(FontDataPtr, true); //usWinAscent
				os_2.usWinDescent = GetSHORT(FontDataPtr, true); //usWinDescent

				if (os2type == 1) {
					os_2.ulCodePageRange1 = GetUINT(FontDataPtr, true);    
					os_2.ulCodePageRange2 = GetUINT(FontDataPtr, true);    
				}

				// Cap height is not read from the file but estimated as 70% of the em: 2048 units
				// per em give 1433.
				os_2.sCapHeight = (int)(0.7*head.unitsPerEm);

				// some considerations.. //
				if (hhea.Ascender == 0) hhea.Ascender = (short)os_2.usWinAscent;
				// Without a post table the angle comes from the caret slope: rise 1 and run 0 give
				// atan2(0, 1) = 0 degrees, an upright font.
				if (Tables.get("post") == null)
					// if here, the font has no "post" table (badly formed font) //
					italicAngle = (int)(-Math.atan2((double)hhea.caretSlopeRun, (double)hhea.caretSlopeRise)*180.0/Math.PI);
				else {
					tablePos = ((Integer)Tables.get("post")).intValue();
					FontDataPtr.reset();
					FontDataPtr.skip(tablePos);

					FontDataPtr.skip(4); // version
					// italicAngle is a fixed-point value
					short mantissa = (short)GetSHORT(FontDataPtr, true);
					int fraction = (int)GetSHORT(FontDataPtr, true);
					// The angle is truncated to whole degrees: mantissa -12 with fraction 0 gives
					// -12.
					italicAngle = (int)(mantissa + (fraction / 16384.0));

					FontDataPtr.skip(4); //underlinePosition  underlineThickness

					// A non-zero value later sets the fixed-pitch bit in /Flags; without a post
					// table it stays false.
					isFixedPitch = GetUINT(FontDataPtr, true) != 0; //isFixedPitch
				}			

				// read glyph widths (in font units) //
				tablePos = ((Integer)Tables.get("hmtx")).intValue();
				FontDataPtr.reset();
				FontDataPtr.skip(tablePos);

				// Each hmtx entry is an advance width followed by a left side bearing. Only the
				// width is kept, scaled to 1000 per em: 1229 units at 2048 per em give
				// 1229*1000/2048 = 600.
				GlyphWidths = new int[hhea.numberOfHMetrics];
				for (int metric = 0; metric < (int)hhea.numberOfHMetrics; ++metric) {
				     GlyphWidths[metric] = (int)((long)((int)GetSHORT(FontDataPtr, true))*1000/head.unitsPerEm);
				     GetSHORT(FontDataPtr, true); // lsb
				}

				// store encoding data //
				tablePos = ((Integer)Tables.get("cmap")).intValue();
				FontDataPtr.reset();
				FontDataPtr.skip(tablePos);

				// Subtable offsets in the cmap records are relative to the cmap start, hence this
				// base.
				int BaseCMapPtr = tablePos;
				FontDataPtr.skip(2); //version
				int nEncTables = (int)GetSHORT(FontDataPtr, true); //numTables
				IsSymbolicFont = false;
				int EncMapOffset = 0, EncMapOffset31 = 0, EncMapOffset10 = 0;
				// A Microsoft symbol record (3,0) marks the font symbolic, and the Unicode (3,1)
				// and Mac Roman (1,0) offsets are remembered; if a kind appears twice, the last
				// record wins.
				for (int rec = 0; rec < nEncTables; ++rec) {
					int platId = (int)GetSHORT(FontDataPtr, true); //platformID
					int platSpecId = (int)GetSHORT(FontDataPtr, true); //platformSpecificID
					int offset = (int)GetUINT(FontDataPtr, true); //offset
		
					if ((platId ==  3) && (platSpecId == 0)) {
						IsSymbolicFont = true; // Microsoft, symbol encoding
					} 
					else if ((platId == 3) && (platSpecId == 1)) { // Microsoft Unicode encoding
						EncMapOffset31 = offset;
					}
					else if ((platId == 1) && (platSpecId == 0)) { // Macintosh, Roman encoding
						EncMapOffset10 = offset;
					}
				}
				// A symbolic font uses the Mac Roman subtable and any other font the Microsoft
				// Unicode one. If the chosen one is absent the offset is 0 and EncodingTable stays
				// empty, so widths fall back to glyph-index lookup.
				EncMapOffset = (IsSymbolicFont ? EncMapOffset10 : EncMapOffset31);

				if (EncMapOffset != 0) {
					FontDataPtr.reset();
					FontDataPtr.skip(BaseCMapPtr + EncMapOffset);

					int MapFmt = (int)GetSHORT(FontDataPtr, true); //format
					// Format 4 stores segments of consecutive codes as four parallel arrays of
					// segCount entries, followed by the glyph id array.
					if (MapFmt == 4) {
						int TblLen = (int)GetSHORT(FontDataPtr, true); //length
						FontDataPtr.skip(2); // language
						int segCount = (int)GetSHORT(FontDataPtr, true); //segCountX2
						segCount /= 2;
						FontDataPtr.skip(6); // searchRange, entrySelector, rangeShift
						int[] endCount = new int[segCount];
						for (int seg = 0; seg < segCount; ++seg) {
							endCount[seg] = (int)GetSHORT(FontDataPtr, true); //endCount
							// Values that come back negative are brought into 0..65535, so codes
							// and deltas up to 0xFFFF compare and add correctly.
							if (endCount[seg] < 0) endCount[seg] += 65536;
						}

						FontDataPtr.skip(2); //reservedPad
						int[] startCount = new int[segCount];
						for (int seg = 0; seg < segCount; ++seg) {
							startCount[seg] = (int)GetSHORT(FontDataPtr, true); //startCount
							if (startCount[seg] < 0) startCount[seg] += 65536;
						}

						int[] idDelta = new int[segCount];
						for (int seg = 0; seg < segCount; ++seg) {
							idDelta[seg] = (int)GetSHORT(FontDataPtr, true); //idDelta
							if (idDelta[seg] < 0) idDelta[seg] += 65536;
						}

						int[] idRangeOffset = new int[segCount];
						for (int seg = 0; seg < segCount; ++seg) {
							idRangeOffset[seg] = (int)GetSHORT(FontDataPtr, true); //idRangeOffset
							if (idRangeOffset[seg] < 0) idRangeOffset[seg] += 65536;
						}
		
						// The glyph id array fills whatever the subtable length leaves: length/2
						// words, minus 8 header words, minus four arrays of segCount words. A
						// 64-byte table with 4 segments leaves 32-8-16 = 8 entries.
						int GlyphIdSize = (TblLen/2) - 8 - (segCount*4);
						int[] glyphId = new int[GlyphIdSize];
						for (int k = 0; k < GlyphIdSize; ++k) {
							glyphId[k] = (int)GetSHORT(FontDataPtr, true); //glyphIdArray
						}

						// build Encoding Map //
						for (int seg = 0; seg < segCount; ++seg) { // step through all segments
							// Code 0xFFFF closes the last segment and is never mapped.
							for (int j = startCount[seg]; (j <= endCount[seg]) && (j != 0xFFFF); ++j) {
								t_Glyph g = new t_Glyph();
								if (idRangeOffset[seg] != 0) {
									// idRangeOffset counts bytes from its own slot in the
									// idRangeOffset array, and glyphId starts segCount-seg words
									// after that slot, so halving it and subtracting segCount-seg
									// gives the array index. With segCount 4, seg 1, offset 6 and
									// j at the segment start, the index is 3+0-4+1 = 0.
									int idx = (idRangeOffset[seg]/2) + (j - startCount[seg]) - segCount + seg;
									// A zero entry means the code has no glyph, so nothing is
									// stored for it.
									if (glyphId[idx] == 0) {
										g = null;
										continue;
									}
									// Deltas are added modulo 65536: code 0x41 with delta 65507
									// gives (65+65507) & 0xFFFF = 36.
									g.glyph = (glyphId[idx] + idDelta[seg]) & 0xFFFF;
								} 
								else g.glyph = (j + idDelta[seg]) & 0xFFFF;
								// Glyph indexes past the hmtx entries take the last width, the
								// same rule GlyphWidths lookups use elsewhere.
								if (g.glyph >= hhea.numberOfHMetrics)
									g.width = GlyphWidths[hhea.numberOfHMetrics-1];
								else g.width = GlyphWidths[g.glyph];
								EncodingTable.put(new Integer(j), g);
							}
						}

						// release TMP data //
						endCount = null;
						startCount = null;
						idDelta = null;
						idRangeOffset = null;
						glyphId = null;
					}
					else if ((MapFmt == 0) || (MapFmt == 6)) {
						FontDataPtr.skip(4); // length, language
						// Formats 0 and 6 hold a plain array: format 0 has 256 one-byte glyph ids
						// for codes 0-255, and format 6 has entryCount two-byte ids starting at
						// firstCode.
						int start = 0, end = 256;
						if (MapFmt == 6) {
							start = (int)GetSHORT(FontDataPtr, true); //firstCode
							end = start + (int)GetSHORT(FontDataPtr, true); //entryCount
						}
						for (int j = start; j < end; ++j) {
							t_Glyph g = new t_Glyph();
							g.glyph = (int)GetNUINT(FontDataPtr, MapFmt == 6 ? 2 : 1, true); //glyphIndexArray[j]
							if (g.glyph >= hhea.numberOfHMetrics)
								g.width = GlyphWidths[hhea.numberOfHMetrics-1];
							else g.width = GlyphWidths[g.glyph];
							EncodingTable.put(new Integer(j), g);
						}
					}
				}
			}

			// store Names //
			tablePos = ((Integer)Tables.get("name")).intValue();
			FontDataPtr.reset();
			FontDataPtr.skip(tablePos);
		
			// Only name table format 0 is read; any other format throws, and Init returns false.
			int NameTabFmt = (int)GetSHORT(FontDataPtr, true); // format
			if ( NameTabFmt != 0 )
			{ throw new Exception("Name table format selector non supported (TableFormat = " + NameTabFmt + ")"); }

			int nNameRecords = (int)GetSHORT(FontDataPtr, true); // count
			int nStringOffs = (int)GetSHORT(FontDataPtr, true); // stringOffset

			// Each name record is six 16-bit fields; the strings themselves are read in a second
			// pass.
			t_Names names[] = new t_Names[nNameRecords];
			for ( int i = 0; i < nNameRecords; ++i ) {
				names[i] = new t_Names();
				names[i].PlatformID     = (int)GetSHORT(FontDataPtr, true); // platformID
				names[i].PlatformEncID = (int)GetSHORT(FontDataPtr, true); // platformEncodingID
				names[i].LanguageID     = (int)GetSHORT(FontDataPtr, true); // languageID
				names[i].NameID         = (int)GetSHORT(FontDataPtr, true); // nameID
				names[i].StrLen         = (int)GetSHORT(FontDataPtr, true); // length of string
				names[i].StrOffset         = (int)GetSHORT(FontDataPtr, true); // offset of string from storage area
			}
			FontName = "";
			FamilyName = "";
			FullName = "";
			for ( int i = 0; i < names.length; ++i )
			{
				// Only name IDs 1 (family), 4 (full name) and 6 (PostScript name) are kept.
				if ( names[i].NameID == 1 || names[i].NameID == 4 || names[i].NameID == 6 ) {
					String Value = "";
					FontDataPtr.reset();
					// A string lies at the table start plus the storage offset plus the record's
					// own offset.
					FontDataPtr.skip(tablePos+nStringOffs+names[i].StrOffset);

					// Platforms 0 and 3 store names as two-byte characters; the rest are read as
					// one byte per character.
					if ( names[i].PlatformID == 0 || names[i].PlatformID == 3 ) {
						// Unicode name
						Value = GetUNICODEString(FontDataPtr, names[i].StrLen);
					}
					else { // ASCII name, ANSI conversion, Mac encoding
						Value = GetString(FontDataPtr, names[i].StrLen);
					}

					// scegliere il nome piu lungo tra quelli disponibili
					if ( Value.length() > FamilyName.length() && names[i].NameID == 1)
					{ FamilyName = Value; }
					if ( Value.length() > FullName.length() && names[i].NameID == 4 )
					{ FullName = Value; }
					if ( Value.length() > FontName.length() && names[i].NameID == 6 )
					{ FontName = Value; }
				}
			}
			// Spaces are removed so the name can serve as a PDF name object: "Sans Bold" becomes
			// SansBold.
			BaseFont = FontName.replaceAll(" ", "");

			if (!flOnlyNames) {
				// store kerning values
				if (Tables.get("kern") != null) {
					tablePos = ((Integer)Tables.get("kern")).intValue();
					FontDataPtr.reset();
					FontDataPtr.skip(tablePos);
					
					FontDataPtr.skip(2); // version
					// Each subtable begins with a 2-byte version, a length and a coverage word
					// before its pairs.
					int nTables = (int)GetSHORT(FontDataPtr, true);
					for (int sub = 0; sub < nTables; ++sub) { // nTables of different type
						int oldp = tablePos;
			
						FontDataPtr.skip(2); //subVersion
						int length = (int)GetSHORT(FontDataPtr, true);
						int coverage = (int)GetSHORT(FontDataPtr, true);

						// Masking out bit 3 keeps only subtables whose coverage is otherwise
						// exactly 1, meaning horizontal format-0 kerning; the others are passed
						// over by their length.
						if ((coverage & 0xFFF7) == 1) {
							int nPairs = (int)GetSHORT(FontDataPtr, true);
							FontDataPtr.skip(6); // searchRange, entrySelector, rangeShift
							for (int j = 0; j < nPairs; ++j) {
								int left = (int)GetSHORT(FontDataPtr, true);
								int right = (int)GetSHORT(FontDataPtr, true);
								int value = (int)((short)GetSHORT(FontDataPtr, true));

								// Scaled to 1000 per em with truncation toward zero: -150 units at
								// 2048 per em give -73.
								value = (int)((int)value * 1000 / head.unitsPerEm);

								// The key packs both glyph indexes into one int; GetKerning builds
								// it the same way.
								KerningTable.put(new Integer((left<<16) + right), new Integer(value));
							}	
						}
						FontDataPtr.reset();
						tablePos = oldp+length;
						FontDataPtr.skip(tablePos);
					}
				}

				// The dictionary starts as a simple TrueType font with WinAnsi encoding; AddToDoc
				// replaces /Subtype and /Encoding when the font is used as Unicode.
				Add("/Type","/Font");
				Add("/Subtype","/TrueType");
				Add("/BaseFont", "/" + BaseFont);
				Add("/Encoding","/WinAnsiEncoding");		
				FntDescriptor = new PdfDictionary();	
				FntDescriptor.Add("/Type", "/FontDescriptor");
				// Descriptor metrics are in 1000-per-em units; ascent and descent come from the
				// OS/2 typographic values, not from hhea.
				FntDescriptor.Add("/Ascent", (float)((float)os_2.sTypoAscender*1000/(float)head.unitsPerEm));
				FntDescriptor.Add("/CapHeight", (float)((float)os_2.sCapHeight*1000/(float)head.unitsPerEm));
				FntDescriptor.Add("/Descent", (float)((float)os_2.sTypoDescender*1000/(float)head.unitsPerEm));

				PdfArray BBox = new PdfArray();
				// Integer division truncates toward zero: xMin -1361 at 2048 per em gives -664.
				BBox.Add(head.xMin*1000/head.unitsPerEm, false);
				BBox.Add(head.yMin*1000/head.unitsPerEm, false);
				BBox.Add(head.xMax*1000/head.unitsPerEm, false);
				BBox.Add(head.yMax*1000/head.unitsPerEm, false);
				FntDescriptor.Add("/FontBBox", BBox);

				FntDescriptor.Add("/FontName", "/" + BaseFont);
				FntDescriptor.Add("/ItalicAngle", this.italicAngle);
				// StemV is a fixed 80 and is not derived from the font.
				FntDescriptor.Add("/StemV", 80);
				
				// PDF flag bits: 1 for fixed pitch, 4 for symbolic or 32 for nonsymbolic, 0x40 for
				// italic and 0x40000 for force bold; italic and bold follow macStyle bits 1 and 0.
				int flags = 0;
				if (isFixedPitch) flags |= 0x01;
				flags |= IsSymbolicFont ? 4 : 32;
				if ((head.macStyle & 0x02) != 0) flags |= 0x40;
				if ((head.macStyle & 0x01) != 0) flags |= 0x40000;
				FntDescriptor.Add("/Flags", flags);

				if (Embedded) {
					FontFile = new PdfObject();
					FontFile.Dict = new PdfDictionary();
					// The whole file is copied uncompressed, so /Length and /Length1 are both the
					// file size.
					FontFile.Dict.Add("/Length", len);
					FontFile.Dict.Add("/Length1", len);
					FontFile.Data = new byte[len];
					for (int i=0; i<len; i++) FontFile.Data[i] = FontData[i];
					FontFile.DataSize = len;
					FontFile.HasStream = true;			
				}
			}
		}
		catch (Exception e)
		{
			System.err.println("[PdfFont::Init] Error while reading font (" + vFontPath + "): " + e.getMessage());
			return false;
		}

		FontData = null;
		
		return true;
	}
	
	public void Reset() {
		// Readies the font for reuse: the ID goes back to -1 and the used-character record is
		// emptied, so the next FormatObject describes only text added after this call.
		ID = -1;
		UsedGlyps.clear();		
	}
	
	public void AddToDoc(PdfDocument doc, boolean Embedded) {
		// Attaches the font and its companion objects to doc. Each entry is updated in place when
		// its key already exists and added otherwise, so a second call creates no duplicate keys.
		// A non-Unicode TrueType font gets an empty /Widths array for FormatObject to fill. A
		// Unicode font becomes a Type0 font over a CIDFontType2 descendant plus a ToUnicode
		// stream, and FormatObject fills both.
		Doc = doc;
		Doc.AddChild(this);

		// Standard fonts have no FontPath, so they get no /Widths array.
		if (!IsUnicode() && FontPath.length() > 0) {
			// create CharWidths
			CharWidths = new PdfArray();
			CharWidths.Doc = Doc;
			Doc.AddChild(CharWidths);
			PdfCollectionElem el = Get("/Widths");
			if (el == null) Add("/Widths", CharWidths, true);
			else el.SetData(CharWidths.GetIndirectRef());
		}
		
		if (FntDescriptor != null) {
			// create Font Descriptor
			FntDescriptor.Doc = Doc;
			Doc.AddChild(FntDescriptor);

			// For a Unicode font the descriptor belongs to the descendant font instead, which is
			// set further down.
			if (!IsUnicode()) {
				PdfCollectionElem el = Get("/FontDescriptor");
				if (el == null) Add("/FontDescriptor", FntDescriptor, true);
				else el.SetData(FntDescriptor.GetIndirectRef());
			}
		}

		// FontFile exists only when Init ran with Embedded, and FntDescriptor always exists then
		// too.
		if (Embedded && FontFile != null) {
			// create Font Stream and associate	it to Font Descriptor
			FontFile.Doc = Doc;
			Doc.AddChild(FontFile);
			PdfCollectionElem el = FntDescriptor.Get("/FontFile2");
			if (el == null) FntDescriptor.Add("/FontFile2", FontFile, true);
			else el.SetData(FontFile.GetIndirectRef());
		}

		if (IsUnicode()) {
			// create CID Font and associate	it to PdfFont Dictionary
			PdfCollectionElem el = null;

			// These calls need the /Subtype and /Encoding entries that the full TrueType Init
			// adds.
			Get("/Subtype").SetData("/Type0");
			Get("/Encoding").SetData("/Identity-H");

			DescFont = new PdfDictionary();
			DescFont.Doc = Doc;
			Doc.AddChild(DescFont);
			DescFont.Add("/Type", "/Font");
			DescFont.Add("/Subtype", "/CIDFontType2");
			DescFont.Add("/BaseFont", "/" + BaseFont);
			// With an identity CID-to-glyph map, each CID written to content and to /W is the
			// glyph index itself.
			DescFont.Add("/CIDToGIDMap", "/Identity");

			PdfDictionary si = new PdfDictionary();
			si.Add("/Supplement", "0");
			si.Add("/Ordering", "(Identity)");
			si.Add("/Registry", "(Adobe)");
			DescFont.Add("/CIDSystemInfo", si);

			// The default width of 1000 covers glyphs missing from the /W array that FormatObject
			// writes.
			DescFont.Add("/DW", "1000");
			DescFont.Add("/FontDescriptor", FntDescriptor, true);

			PdfArray df = new PdfArray();
			df.Add(DescFont.GetIndirectRef());

			el = Get("/DescendantFonts");
			if (el == null) Add("/DescendantFonts", df);
			else el.SetData(df);

			// create ToUnicode and associate	it to PdfFont Dictionary
			ToUnicode = new PdfObject();
			ToUnicode.Doc = Doc;
			ToUnicode.Dict = new PdfDictionary();
			Doc.AddChild(ToUnicode);
			el = Get("/ToUnicode");
			if (el == null) Add("/ToUnicode", ToUnicode.GetIndirectRef());
			else el.SetData(ToUnicode.GetIndirectRef());
		}
	}

	public static int WinAnsiEncode(int ch) // WinAnsiEncoding
	{
		// Translates a WinAnsi code in 128-159 to its Unicode value, such as 128 to 8364; every
		// other value comes back unchanged, and codes marked unused become 65533.
		switch (ch) {
		case 128:  ch = 8364; break;   // euro sign
		case 129:  ch = 65533; break;  // not used
		case 130:  ch = 8218; break;   // single low-9 quotation mark
		case 131:  ch = 402; break;    // latin small letter f with hook
		case 132:  ch = 8222; break;   // double low-9 quotation mark
		case 133:  ch = 8230; break;   // horizontal ellipsis
		case 134:  ch = 8224; break;   // dagger
		case 135:  ch = 8225; break;   // double dagger
		case 136:  ch = 710; break;    // modifier letter circumflex accent
		case 137:  ch = 8240; break;   // per mille sign
		case 138:  ch = 352; break;    // latin capital letter s with caron
		case 139:  ch = 8249; break;   // single left-pointing angle quotation mark
		case 140:  ch = 338; break;    // latin capital ligature oe
		case 141:  ch = 65533; break;  // not used
		case 142:  ch = 381; break;    // latin capital letter z with caron
		case 143:  ch = 65533; break;  // not used 
		case 144:  ch = 65533; break;  // not used
		case 145:  ch = 8216; break;   // left single quotation mark
		case 146:  ch = 8217; break;   // right single quotation mark
		case 147:  ch = 8220; break;   // left double quotation mark
		case 148:  ch = 8221; break;   // right double quotation mark
		case 149:  ch = 8226; break;   // bullet
		case 150:  ch = 8211; break;   // en dash
		case 151:  ch = 8212; break;   // em dash
		case 152:  ch = 732; break;    // small tilde
		case 153:  ch = 8482; break;   // trade mark sign
		case 154:  ch = 353; break;    // latin small letter s with caron
		case 155:  ch = 8250; break;   // single right-pointing angle quotation mark
		case 156:  ch = 339; break;    // latin small ligature oe
		case 157:  ch = 65533; break;  // not used
		case 158:  ch = 382; break;    // latin small letter z with caron
		case 159:  ch = 376; break;    // latin capital letter y with diaeresis
		}
		
		return ch;
	}

	public static int WinAnsiDecode(int ch) {
		// The inverse of WinAnsiEncode for the characters that exist: 8364 becomes 128. Four codes
		// encode to 65533, but 65533 decodes only to 129.
		switch (ch) {
		case 8364:  ch = 128; break;   // euro sign
		case 65533: ch = 129; break;   // not used
		case 8218:  ch = 130; break;   // single low-9 quotation mark
		case 402:   ch = 131; break;   // latin small letter f with hook
		case 8222:  ch = 132; break;   // double low-9 quotation mark
		case 8230:  ch = 133; break;   // horizontal ellipsis
		case 8224:  ch = 134; break;   // dagger
		case 8225:  ch = 135; break;   // double dagger
		case 710:   ch = 136; break;   // modifier letter circumflex accent
		case 8240:  ch = 137; break;   // per mille sign
		case 352:   ch = 138; break;   // latin capital letter s with caron
		case 8249:  ch = 139; break;   // single left-pointing angle quotation mark
		case 338:   ch = 140; break;   // latin capital ligature oe
		case 381:   ch = 142; break;   // latin capital letter z with caron
		case 8216:  ch = 145; break;   // left single quotation mark
		case 8217:  ch = 146; break;   // right single quotation mark
		case 8220:  ch = 147; break;   // left double quotation mark
		case 8221:  ch = 148; break;   // right double quotation mark
		case 8226:  ch = 149; break;   // bullet
		case 8211:  ch = 150; break;   // en dash
		case 8212:  ch = 151; break;   // em dash
		case 732:   ch = 152; break;   // small tilde
		case 8482:  ch = 153; break;   // trade mark sign
		case 353:   ch = 154; break;   // latin small letter s with caron
		case 8250:  ch = 155; break;   // single right-pointing angle quotation mark
		case 339:   ch = 156; break;   // latin small ligature oe
		case 382:   ch = 158; break;   // latin small letter z with caron
		case 376:   ch = 159; break;   // latin capital letter y with diaeresis
		}
		
		return ch;
	}
	
	public long GetCharWidth(int ch)
	{
		// Returns the advance in 1000-per-em units, or 0 for a font without parsed tables, such as
		// a standard font.
		if (EncodingTable == null || hhea == null) return 0;

		// A Unicode cmap has no entries at 128-159, so for a non-symbolic font those WinAnsi codes
		// are first turned into the Unicode characters they stand for: 150 is looked up as 8211.
		if (!IsSymbolicFont && (ch >= 128 && ch <= 159)) // map to WinAnsiEncoding
			ch = WinAnsiEncode(ch);

		t_Glyph gl = (t_Glyph)EncodingTable.get(new Integer(ch));
		if (gl != null)
			return gl.width;
		// With no encoding entry, the code is taken as a glyph index and clamped to the last hmtx
		// entry.
		if (ch < hhea.numberOfHMetrics)
			return GlyphWidths[ch];
		return GlyphWidths[hhea.numberOfHMetrics-1];
	}

	public float GetKerning(int chleft, int chright)
	{
		int c1, c2;
		// Returns the kern between two character codes as a fraction of the font size: a stored
		// -73 gives -0.073. Codes are looked up as given, without the WinAnsi translation that
		// GetCharWidth applies, and a code missing from EncodingTable gives 0. KerningTable is
		// allocated together with EncodingTable, so it is non-null here.
		if (EncodingTable == null) return 0;
		
		c1 = -1;
		t_Glyph t = (t_Glyph)EncodingTable.get(new Integer(chleft));
		if (t != null) c1 = t.glyph;

		c2 = -1;
		t = (t_Glyph)EncodingTable.get(new Integer(chright));
		if (t != null) c2 = t.glyph;

		if (c1 == -1 || c2 == -1) return 0.0f;

		Integer val = (Integer)KerningTable.get(new Integer((c1<<16) + c2));
		if (val != null) return ((float)val.intValue())/1000.0f;
		return 0.0f;
	}
	
	public boolean IsSameFont(String vBaseFont) {
		// Compares against vBaseFont exactly as passed, while both Init variants strip spaces when
		// they store the name, so callers pass the stripped form. A match also needs the entry's
		// Type to be 3.
		PdfCollectionElem el = Get("/BaseFont");
		if (el != null) {
			if (el.Type == 3 && ((String)el.Value).equals("/" + vBaseFont)) return true;
		}
		return false;
	}

	public float getAscent() {
		// The ascender as a fraction of the em, such as 1854/2048, about 0.905; without a parsed
		// header 0.8 is assumed. After a names-only Init hhea is allocated but never read, so this
		// returns 0.
		if (head != null && head.unitsPerEm != 0) {
			return (float)hhea.Ascender / (float)head.unitsPerEm;
		}
		return (float)0.8;
	}
	
	public float getDescent() {
		// Usually negative, since the descender lies below the baseline; -0.1 is assumed without a
		// header.
		if (head != null && head.unitsPerEm != 0) {
			return (float)hhea.Descender / (float)head.unitsPerEm;
		}
		return (float)-0.1;
	}
	
	public float getLeading() {
		// The line gap as a fraction of the em, or 0 without a header.
		if (head != null && head.unitsPerEm != 0) {
			return (float)hhea.LineGap / (float)head.unitsPerEm;
		}
		return (float)0.0;
	}

	public static void scanFontDirectory(String path)
	{
		// Adds each .ttf file (in any letter case) found directly in path to FontsMap, parsing
		// names and style bits only. Files whose Init fails are skipped, and a path already
		// present in its family is not added again. FontsMap keeps what earlier calls found, so
		// scans of several directories accumulate. A path that is not a directory, or cannot be
		// listed, changes nothing.
		int NumFonts = 0;

		File f = new File(path);
		if (f.exists() && f.isDirectory()) {
			File[] DirList = f.listFiles();
			if (DirList == null) return;
			
			if (FontsMap == null) FontsMap = new HashMap();

			String FontFile;
			for (int i=0; i<DirList.length; i++) {
				FontFile = DirList[i].getPath();

				if (FontFile.toUpperCase().endsWith(".TTF")) {
					PdfFont pf = new PdfFont();
					if (pf.Init(FontFile, false, true)) {
						HashSet ff = (HashSet)FontsMap.get(pf.FamilyName);
						if (ff != null) {
							// t_FontDATA does not override equals, so the HashSet cannot detect a
							// repeated file by itself; the paths are compared by hand.
							boolean alreadyLoaded = false;
							Iterator pos = ff.iterator();
							while (pos.hasNext()) {
								t_FontDATA fd = (t_FontDATA)pos.next();
								if (fd.FontPath.equals(pf.FontPath)) { alreadyLoaded = true; break; }
							} 
							if (alreadyLoaded) continue;
						}
						else {
							ff = new HashSet();
							// Each set stored here receives an entry right after, so no family
							// maps to an empty set; getFont relies on this when it takes the first
							// entry.
							FontsMap.put(pf.FamilyName, ff);
						}
					
						t_FontDATA fndata = new t_FontDATA();
						fndata.FontName = pf.FontName;
						fndata.IsBold = pf.IsBold;
						fndata.IsItalic = pf.IsItalic;
						fndata.FontPath = pf.FontPath;	
						fndata.Fnt = null;	
						ff.add(fndata);
					
						NumFonts++;
					}
				
					pf = null;
				}
			}
			// The total counts the faces in all families, including those from earlier scans,
			// while NumFonts counts only this scan's additions.
			int totFonts = 0;
			Iterator pos = FontsMap.keySet().iterator();
			while (pos.hasNext()) {
			   String fn = (String)pos.next();
			   HashSet ff1 = (HashSet)FontsMap.get(fn);
			   totFonts += ff1.size();
			}
			System.out.println("[PdfFont::scanFontDirectory] Found " + NumFonts + " NEW fonts");
			System.out.println("    Directory: " + path);
			System.out.println("    Total: "+ totFonts + " fonts in " + FontsMap.size() + " families");
		}
	}

	public static PdfFont getFont(String FontName, boolean Bold, boolean Italic) {
		// Returns a clone of the requested face, trying three passes in turn: an exact bold/italic
		// match; then a substitute (any bold or italic face for bold-italic, a regular face for
		// bold only or italic only); then whichever face the set's iteration yields first, in no
		// fixed order. A face whose full parse fails stays unloaded and is retried on a later
		// call. If no family matches, or nothing parses, a standard Helvetica font of the
		// requested style is returned, so the result is never null.
		if (FontsMap == null) {
			System.err.print("[PdfFont::getFont] No fonts found");
		} 
		else {
			HashSet ff = (HashSet)FontsMap.get(FontName);
			if (ff != null) {
				Iterator pos = ff.iterator();
				while (pos.hasNext()) {
					t_FontDATA fndata = (t_FontDATA)pos.next();
					if ((fndata.IsBold == Bold) && (fndata.IsItalic == Italic)) {
						// A face that parses is kept and parsed only once. Locking on the entry
						// serialises its first load, and clones share the parsed tables.
						synchronized(fndata) {
							if (fndata.Fnt == null) {
								PdfFont fnt = new PdfFont();
								if (fnt.Init(fndata.FontPath, true)) fndata.Fnt = fnt;
							}
						}
						if (fndata.Fnt != null) return fndata.Fnt.Clone();
					}
				} 
				System.err.print("[PdfFont::getFont] Font " + FontName + "," + (Bold ? "B" : "") +(Italic ? "I" : "") + " not found in family");

				// try to find the best match
				pos = ff.iterator();
				while (pos.hasNext()) {
					t_FontDATA fndata = (t_FontDATA)pos.next();
					// A regular request never matches here, so it goes straight to the first-entry
					// pass below.
					if ((Bold && Italic && ((fndata.IsBold == true) || (fndata.IsItalic == true))) ||
					    (((Bold && !Italic) || (!Bold && Italic)) && (fndata.IsBold == false) && (fndata.IsItalic == false))) {
						 System.err.println("  -->  Replacing with " + FontName + "," + (fndata.IsBold ? "B" : "") +(fndata.IsItalic ? "I" : ""));
					
						synchronized(fndata) {
							if (fndata.Fnt == null) {
								PdfFont fnt = new PdfFont();
								if (fnt.Init(fndata.FontPath, true)) fndata.Fnt = fnt;
							}
						}
						if (fndata.Fnt != null) return fndata.Fnt.Clone();
					}
				}
				// The set is never empty, so next() has an element.
				pos = ff.iterator();
				t_FontDATA fndata = (t_FontDATA)pos.next();
				synchronized(fndata) {
					if (fndata.Fnt == null) {
						PdfFont fnt = new PdfFont();
						if (fnt.Init(fndata.FontPath, true)) fndata.Fnt = fnt;
					}
				}
				if (fndata.Fnt != null) return fndata.Fnt.Clone();
			}
			System.err.println("[PdfFont::getFont] Font " + FontName + " family not found");
		}
		
		System.err.println("  -->  Replacing with HELVETICA," + (Bold ? "B" : "") +(Italic ? "I" : ""));
		PdfFont fn = new PdfFont();
		if (Bold && Italic)
			fn.Init(HELVETICA_BOLDOBLIQUE);
		else if (Bold)
			fn.Init(HELVETICA_BOLD);
		else if (Italic)
			fn.Init(HELVETICA_OBLIQUE);
		else fn.Init(HELVETICA);
		return fn;
	}
	
	
	PdfFont Clone() {
	   // Makes a per-use copy of a parsed font. The descriptor and font-stream dictionaries are
	   // new objects, so each document can register its own. The parsed tables, widths and stream
	   // bytes are shared by reference and must not be changed through a clone. The clone starts
	   // with an empty UsedGlyps and takes this font's own dictionary entries.
	   PdfFont NewFnt = new PdfFont();
	   
	   // the following objects are duplicated for each clone
	   if (FntDescriptor != null) {
	   	  NewFnt.FntDescriptor = new PdfDictionary();
	   	  NewFnt.FntDescriptor.Doc = Doc;
		  if (FntDescriptor.Dictionary != null) NewFnt.FntDescriptor.Add(FntDescriptor, false);
	   }
	   
	   if (FontFile != null) {
	   	  // FontFile is formatted first, and its Data, DataSize and HasStream are then copied as
	   	  // they stand.
	   	  FontFile.FormatObject();
	   	  NewFnt.FontFile = new PdfObject();
	   	  NewFnt.FontFile.Doc = Doc;
	   	  NewFnt.FontFile.Data = FontFile.Data;
	   	  NewFnt.FontFile.DataSize = FontFile.DataSize;
	   	  NewFnt.FontFile.HasStream = FontFile.HasStream;
	   	  if (FontFile.Dict != null) {
	   	  	 NewFnt.FontFile.Dict = new PdfDictionary();
	   	  	 NewFnt.FontFile.Dict.Doc = Doc;
	   	  	 NewFnt.FontFile.Dict.Add(FontFile.Dict, false);
	   	  }
	   }
	   
	   // the following structures are shared among clones
	   NewFnt.head = head;
	   NewFnt.hhea = hhea;
	   NewFnt.os_2 = os_2;
	   NewFnt.italicAngle = italicAngle;
	   NewFnt.isFixedPitch = isFixedPitch;
	   NewFnt.GlyphWidths = GlyphWidths;
	   NewFnt.EncodingTable = EncodingTable;
	   NewFnt.KerningTable = KerningTable;
	   NewFnt.IsSymbolicFont = IsSymbolicFont;
	   NewFnt.BaseFont = BaseFont;
	   NewFnt.IsItalic = IsItalic;
	   NewFnt.IsBold = IsBold;
	   NewFnt.FontPath = FontPath;
	   NewFnt.FontName = FontName;
	   NewFnt.FamilyName = FamilyName;
	   NewFnt.FullName = FullName;
	   NewFnt.iIsUnicode = iIsUnicode;
	   
	   NewFnt.Add(this, false);
	   
	   NewFnt.SrcFont = this; //save clone source
	   return NewFnt;
	}

	/**
	 * Unicode output needs both the flag and a loaded TrueType file; standard fonts have an empty
	 * FontPath, so they always answer false.
	 */
	public boolean IsUnicode()
	{ return iIsUnicode && FontPath.length() > 0; }

	public void AddedText(String txt)
	{
		// Marks each character of txt as used, one flag per code in blocks of 256. Characters are
		// first mapped to WinAnsi codes, so '€' (8364) lands in block 0 at 128, while 'Ω' (937)
		// goes to block 3 at index 0xA9. The block array is fetched again only when the block
		// changes.
		if (txt == null || txt.length() == 0) return;

		int CurrBlock = -1, ch;
		boolean[] v = null;
		for (int i=0; i<txt.length(); i++) {
			ch = WinAnsiDecode(txt.charAt(i));

			if (ch >> 8 != CurrBlock || CurrBlock == -1) {
				// get the current UnicodeBlock's boolean array (256 entries)
				CurrBlock = ch >> 8;
				v = (boolean[])UsedGlyps.get(new Integer(CurrBlock));
				if (v == null) {
					v = new boolean[256];
					UsedGlyps.put(new Integer(CurrBlock), v);
				}
			}

			// use only the lower part
			v[ch & 0xFF] = true;
		}
	}
	
	@Override
	public void FormatObject() {
		// Writes the entries that depend on the text used so far, then lets the dictionary format
		// itself; it needs the objects AddToDoc created (DescFont and ToUnicode, or CharWidths).
		if (IsUnicode()) {
			StringBuffer sbranges = new StringBuffer();
			StringBuffer sbwidth = new StringBuffer();
			int NumRanges = 0;
			sbwidth.append("[ ");
			// Each used block is scanned from its first to its last marked code; a run of codes
			// whose glyph indexes rise by one becomes one /W entry and one bfrange line.
			Iterator i = UsedGlyps.keySet().iterator();
			while (i.hasNext()) {
				Integer K = (Integer)i.next();
				boolean[] v = (boolean[])UsedGlyps.get(K);

				// find the first used Unicode
				int start = 0, end = 0;
				for (start = 0; start < v.length && !v[start]; ++start);
		
				// find the last used Unicode
				for (end = (v.length)-1; end >=0 && !v[end]; --end);

				for (int j=start; j<=end; j++) {
					if (v[j]) {
						// Write CID Width table
						t_Glyph gl_start = (t_Glyph)EncodingTable.get(new Integer((K.intValue()<<8) + j));			
						// Block 0 holds WinAnsi codes from AddedText, which a Unicode cmap lacks
						// at 128-159, so those codes are retried as their Unicode value.
						if (gl_start == null && WinAnsiEncode(((K.intValue()<<8) + j)) != ((K.intValue()<<8) + j)) 
						  gl_start = (t_Glyph)EncodingTable.get(WinAnsiEncode(((K.intValue()<<8) + j)));

						if (gl_start != null) {
							// For example, 'A' and 'B' mapped to glyphs 36 and 37 produce the
							// width entry 36 [w36 w37] and the range <0024><0025><0041>. Unmarked
							// codes inside a run are written with width 0.
							sbwidth.append(gl_start.glyph);
							sbwidth.append(" [" + gl_start.width);

							int prevEnc = gl_start.glyph, j_end = 0 ;
							t_Glyph gl_end = gl_start;
					
							for (j_end=j+1; j_end<=end; j_end++) {
								t_Glyph gl = (t_Glyph)EncodingTable.get(new Integer((K.intValue()<<8) + j_end));
								// prevEnc starts at the start glyph, so the first glyph after the
								// start is also checked to be consecutive.
								if (gl == null || gl.glyph != prevEnc+1) break;
								prevEnc = gl.glyph;
								gl_end = gl;
								sbwidth.append(" " + (v[j_end] ? gl.width : 0));
							}
					       
							String s1 = Integer.toHexString(gl_start.glyph);
							// Left-pads to four hex digits for the <0000>-<FFFF> code space, so 36
							// becomes 0024.
							s1 = "0000".substring(0, 4-s1.length()) + s1;
							String s2 = Integer.toHexString(gl_end.glyph);
							s2 = "0000".substring(0, 4-s2.length()) + s2;
							String s3 = Integer.toHexString((K.intValue()<<8) + j);
							s3 = "0000".substring(0, 4-s3.length()) + s3;
							sbranges.append("<" + s1 + "><" + s2 + "><" + s3 + ">\n");
					
							sbwidth.append("] ");
							NumRanges++;
							// The outer j++ then resumes at the first code after the run.
							j = j_end-1;
						}
						else System.err.println("[PdfFont::FormatObject] Can't find glyph " + ((K.intValue()<<8) + j) + " for USE");
					}
				}
			}

			sbwidth.append("]");
			// The /W array is stored as preformatted text.
			PdfCollectionElem el = DescFont.Get("/W");
			if (el == null) DescFont.Add("/W", sbwidth.toString()); 
			else el.SetData(sbwidth.toString());

			StringBuffer sb = new StringBuffer();
			
			// A ToUnicode CMap with a two-byte code space; each bfrange maps a run of glyph ids to
			// consecutive Unicode values from its start.
			sb.append("/CIDInit /ProcSet findresource begin\n");
			sb.append("12 dict begin\n");
			sb.append("begincmap\n");
			sb.append("/CIDSystemInfo\n");
			sb.append("<< /Registry (Adobe)\n");
			sb.append("/Ordering (UCS)\n");
			sb.append("/Supplement 0\n");
			sb.append(">> def\n");
			sb.append("/CMapName /Adobe-Identity-UCS def\n");
			sb.append("/CMapType 2 def\n");
			sb.append("1 begincodespacerange\n");
			sb.append("<0000><FFFF>\n");
			sb.append("endcodespacerange\n");
			sb.append(NumRanges + " beginbfrange\n");
			sb.append(sbranges);
			sb.append("endbfrange\n");
			sb.append("endcmap\n");
			sb.append("CMapName currentdict /CMap defineresource pop\n");
			sb.append("end end");
			
			// getBytes uses the platform charset, and the CMap text here is plain ASCII.
			ToUnicode.Data = sb.toString().getBytes();
			ToUnicode.DataSize = ToUnicode.Data.length;
			ToUnicode.HasStream = true;

			ToUnicode.Dict.Add("/Length", ToUnicode.DataSize);
		}
		else { // non Unicode font
			// With no text added, FirstChar and LastChar stay 0 and /Widths stays empty.
			int ch, FirstChar = 0, LastChar = 0;
			if (UsedGlyps.size() > 0) {
				boolean[] v = null;
				Iterator i = UsedGlyps.keySet().iterator();
				while (i.hasNext()) {
					Integer K = (Integer)i.next();
					v = (boolean[])UsedGlyps.get(K);
					// Block 0 is the single-byte range this simple font can show; the loop stops
					// once it finds it.
					if (K.intValue() == 0) break;
				}
				
				// '?' is always marked, so the range always holds a code. The bounds skip unmarked
				// codes and codes of zero width: the text "AB" gives FirstChar 63 ('?') and
				// LastChar 66, and /Widths gets four entries, with 0 for the unmarked 64.
				v['?'] = true; // insert question mark just in case

				// find the first used ASCII code and matching widths
				for (FirstChar = 0; FirstChar < 256 && (!v[FirstChar] || GetCharWidth(FirstChar) == 0); ++FirstChar);
				// find the last used ASCII code and matching widths
				for (LastChar = 255; (LastChar>FirstChar) && (!v[LastChar] || GetCharWidth(LastChar) == 0); --LastChar);

				// write the font widths
				for (ch = FirstChar; ch <= LastChar; ch++) 
					CharWidths.Add(v[ch] ? (int)GetCharWidth(ch) : 0, false);
			}

			// write the first ASCII code
			PdfCollectionElem el = Get("/FirstChar");
			if (el == null) Add("/FirstChar", FirstChar); 
			else el.SetData(FirstChar);

			// write the last ASCII code
			el = Get("/LastChar");
			if (el == null) Add("/LastChar", LastChar); 
			else el.SetData(LastChar);
		}
		
		super.FormatObject();
	}

	public static void ToString(String FontName, boolean IsBold, boolean IsItalic, String OutFileName) throws Exception {
		// Writes the chosen face's names, style, vertical metrics and tables as assignment
		// statements to OutFileName. getFont may return a Helvetica standard font, whose tables
		// are null and whose metrics are the defaults.
		if (FontsMap == null) new VisAttrList();
		PrintWriter sw = new PrintWriter(new FileWriter(OutFileName));
		
		PdfFont pf = getFont(FontName, IsBold, IsItalic);

		int idx = 0;
		
		sw.print("  PdfFont pf = new PdfFont();\n");
		sw.print("  pf.IsItalic = " + pf.IsItalic + ";\n");
		sw.print("  pf.IsBold = " + pf.IsBold + ";\n");
		sw.print("  pf.FontName = \"" + pf.FontName + "\";\n");
		sw.print("  pf.FamilyName = \"" + pf.FamilyName + "\";\n");
		sw.print("  pf.IsSymbolicFont = " + pf.IsSymbolicFont + ";\n");
		sw.print("  pf.Ascent = " + pf.getAscent() + ";\n");
		sw.print("  pf.Descent = " + pf.getDescent() + ";\n");
		sw.print("  pf.LineGap = " + pf.getLeading() + ";\n");

		if (pf.GlyphWidths != null) {
			sw.print("  pf.GlyphWidths = new Array(");
			for (idx=0; idx<pf.GlyphWidths.length; idx++) {
				sw.print((idx > 0 ? ", " : "") + pf.GlyphWidths[idx]);
				// A line break after each 40th width keeps the output lines short.
				if (idx % 40 == 39) sw.print("\n    ");
			}
			sw.print("  );\n");
		}

		if (pf.KerningTable != null) {
			sw.print("  pf.KerningTable = {");
			idx = 0;
			Iterator pos = pf.KerningTable.keySet().iterator();
			while (pos.hasNext()) {
				Integer k = (Integer)pos.next();
				Integer v = (Integer)pf.KerningTable.get(k);
				// Kerning keys are written as the packed int: the left glyph times 65536 plus the
				// right glyph.
				sw.print((idx > 0 ? ", " : "") + "\"" + k + "\" : \"" + v + "\"");
				if (++idx % 40 == 39) sw.print("\n    ");
			}
			sw.print("  };\n");
		}
			
		if (pf.EncodingTable != null) {
			sw.print("  pf.EncodingTable = {");
			idx = 0;
			Iterator pos = pf.EncodingTable.keySet().iterator();
			while (pos.hasNext()) {
				Integer k = (Integer)pos.next();
				t_Glyph v = (t_Glyph)pf.EncodingTable.get(k);
				sw.print((idx > 0 ? ", " : "") + "\"" + k + "\" : {\"glyph\" : \"" + v.glyph + "\" , \"width\" : \"" + v.width + "\"}");
				if (++idx % 40 == 39) sw.print("\n    ");
			}
			sw.print("  };\n");
		}
			
		sw.close();
	}
	
	// IDF = Idre Font Definition file
	// Create a compact IDF file with the information needed to handle a TTF font
	//
	public boolean CreateIDF(String IDFpath)
	{
		// Writes a compact big-endian binary file. First come the base and family names, each as a
		// short length and one byte per character with high bytes dropped. Then come the metrics
		// as shorts, two flag bytes and the italic angle, followed by the width, encoding and
		// kerning tables, each preceded by an int count. A reader must take the fields in exactly
		// this order. After a names-only Init GlyphWidths is null, so the write throws and false
		// is returned.
		boolean ok = true;

		try
		{
			BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(IDFpath));
			DataOutputStream writer = new DataOutputStream(fout);

			writer.writeShort((short)BaseFont.length());
			for (int i=0; i<BaseFont.length(); i++) writer.writeByte((byte)BaseFont.charAt(i));

			writer.writeShort((short)FamilyName.length());
			for (int i=0; i<FamilyName.length(); i++) writer.writeByte((byte)FamilyName.charAt(i));

			// Values are written in font units, unlike the 1000-per-em values in the descriptor;
			// CapHeight is the 70% estimate.
			writer.writeShort((short)os_2.sTypoAscender);
			writer.writeShort((short)os_2.sCapHeight);
			writer.writeShort((short)os_2.sTypoDescender);
			writer.writeShort((short)head.unitsPerEm);

			writer.writeShort((short)head.xMin);
			writer.writeShort((short)head.yMin);
			writer.writeShort((short)head.xMax);
			writer.writeShort((short)head.yMax);
			
			writer.writeShort((short)head.macStyle);		

			writer.writeShort((short)hhea.numberOfHMetrics);
			
			writer.writeShort((short)hhea.Ascender);
			writer.writeShort((short)hhea.Descender);
			writer.writeShort((short)hhea.LineGap);

			writer.writeByte((byte)(isFixedPitch ? 1 : 0)); 
			writer.writeByte((byte)(IsSymbolicFont ? 1 : 0));
			
			writer.writeShort((short)italicAngle);

			// GlyphWidths table
			writer.writeInt(GlyphWidths.length);
			for (int i=0; i<GlyphWidths.length; i++) {
				writer.writeInt(GlyphWidths[i]);
			}

			// encoding table 
			writer.writeInt(EncodingTable.size());
			// Each encoding entry is three ints (code, glyph index, width) in HashMap order, so
			// the entries are not sorted.
			Iterator pos = EncodingTable.keySet().iterator();
			while (pos.hasNext()) {
				Integer k = (Integer)pos.next();
				t_Glyph v = (t_Glyph)EncodingTable.get(k);
				writer.writeInt((int)k);
				writer.writeInt(v.glyph);
				writer.writeInt((int)v.width);
			}

			// kerning table
			writer.writeInt(KerningTable.size());
			pos = KerningTable.keySet().iterator();
			while (pos.hasNext()) {
				Integer k = (Integer)pos.next();
				Integer v = (Integer)KerningTable.get(k);
				// Each kerning entry is the packed key followed by the value in 1000-per-em units.
				writer.writeInt((int)k);
				writer.writeInt((int)v);
			}
			
			fout.close();
		}
		catch (Exception ex) { ok = false; ex.printStackTrace(System.err); }

		return ok;
	}
}
