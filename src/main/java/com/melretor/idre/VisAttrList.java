/*
 * Exposes one API over a visual style list of either the is or the ia kind, forwarding each getter
 * and setter to whichever list set_VisualStyleList last received, and answering 0 or null when
 * neither is set. Beyond forwarding, it builds MyFont objects per style, slot and composed font
 * name, and keeps them in two separate caches. It also derives paddings and border widths from a
 * style's border type, optionally scaled to other units and adapted to a CPEBase producer.
 * GetPaddings calls GetBorderWidths and adds those widths to its own paddings.
 */
package com.melretor.idre;

import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.idre.pdf.PdfFont;
import com.melretor.is.VisAttrObj;

import java.awt.Font;
import java.io.File;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public final class VisAttrList implements Serializable {
	/**
	 * Each set_VisualStyleList overload sets one of these fields and nulls the other, so at most
	 * one is non-null. Getters try the is list first, then the ia list.
	 */
	private com.melretor.is.VisAttrList ISVSlist = null;
	private com.melretor.ia.VisAttrList IAVSlist = null;
	// Font caches per style and index; the second one is selected with WhichCache == 2.
	private Hashtable [][] CachedFonts = null;
	private Hashtable [][] CachedFonts2 = null;
	/**
	 * Read only by Font, and only when the ia list is the active one.
	 */
	public CBook Parent = null;
	
	static {
		// Font directories are scanned once, when the class loads, before any MyFont is built. The
		// system property com.melretor.idre.VisAttrList.FontDirs names more, split by the path
		// separator.
		PdfFont.scanFontDirectory("c:/windows/fonts");
		PdfFont.scanFontDirectory("c:/winnt/fonts");
		// The default of "" splits into one empty entry, so an empty name is passed to
		// scanFontDirectory when the property is unset.
		for (String dir : System.getProperty("com.melretor.idre.VisAttrList.FontDirs", "").split(File.pathSeparator))
			PdfFont.scanFontDirectory(dir);
	}
	
	public void set_VisualStyleList(com.melretor.is.VisAttrList AttrList) {
		ISVSlist = AttrList;
		IAVSlist = null;
		// The caches are sized from the list's size at this call, with 7 slots per style. Font
		// therefore needs IndVA below that size and Index below 7.
		CachedFonts = new Hashtable[(int)AttrList.Size()][7];
		for (int i=0; i<AttrList.Size(); i++) {
			for (int j=0; j<CachedFonts[i].length; j++)
				CachedFonts[i][j] = new Hashtable<Object, MyFont>();
		}
		CachedFonts2 = new Hashtable[(int)AttrList.Size()][7];
		for (int i=0; i<AttrList.Size(); i++) {
			for (int j=0; j<CachedFonts2[i].length; j++)
				CachedFonts2[i][j] = new Hashtable<Object, MyFont>();
		}		
	}
	
	/**
	 * No font caches are built here, because Font constructs a new MyFont on each call for an ia
	 * list.
	 */
	public void set_VisualStyleList(com.melretor.ia.VisAttrList AttrList) {
		IAVSlist = AttrList;
		ISVSlist = null;
	}

	/**
	 * This getter and those after it share a pattern: the is list answers first, then the ia list,
	 * otherwise a neutral 0 or null.
	 */
	public int Size() {
		if (ISVSlist != null)
			return ISVSlist.Size();
		if (IAVSlist != null)
			return IAVSlist.Size();
		return 0;
	}
	
	public void set_Size(int Value) {
		if (ISVSlist != null)
			ISVSlist.set_Size(Value);
		if (IAVSlist != null)
			IAVSlist.set_Size(Value);
	}
	
	public Object VisualAttribute(int IndVA) {
		if (ISVSlist != null)
			return ISVSlist.VisualAttribute(IndVA);
		if (IAVSlist != null)
			return IAVSlist.VisualAttribute(IndVA);
		return null;
	}
	
	/**
	 * Each overload writes only when the active list matches its value type. Otherwise the call
	 * does nothing.
	 */
	public void set_VisualAttribute(int IndVA, VisAttrObj Value) {
		if (ISVSlist != null) ISVSlist.set_VisualAttribute(IndVA, Value);
	}
	public void set_VisualAttribute(int IndVA, com.melretor.ia.VisAttrObj Value) {
		if (IAVSlist != null) IAVSlist.set_VisualAttribute(IndVA, Value);
	}
	
	public Object Derived(int IndVA) {
		if (ISVSlist != null)
			return ISVSlist.Derived(IndVA);
		if (IAVSlist != null)
			return IAVSlist.Derived(IndVA);
			
		return null;
	}
	
	public void set_Derived(int IndVA, VisAttrObj Value) {
		if (ISVSlist != null) ISVSlist.set_Derived(IndVA, Value);
	}
	public void set_Derived(int IndVA, com.melretor.ia.VisAttrObj Value) {
		if (IAVSlist != null) IAVSlist.set_Derived(IndVA, Value);
	}
	
	public int Alignment(int IndVA,int Index) {
		if (ISVSlist != null)
			return ISVSlist.Alignment(IndVA, Index);
		if (IAVSlist != null)
			return IAVSlist.Alignment(IndVA, Index);
		return 0;
	}
	
	public void set_Alignment(int IndVA,int Index,int Value) {
		if (ISVSlist != null) ISVSlist.set_Alignment(IndVA, Index, Value);
		if (IAVSlist != null) IAVSlist.set_Alignment(IndVA, Index, Value);
	}
	
	public int ControlType(int IndVA) {
		if (ISVSlist != null)
			return ISVSlist.ControlType(IndVA);
		if (IAVSlist != null)
			return IAVSlist.ControlType(IndVA);
		return 0;
	}
	
	public void set_ControlType(int IndVA,int Value) {
		if (ISVSlist != null) ISVSlist.set_ControlType(IndVA, Value);
		if (IAVSlist != null) IAVSlist.set_ControlType(IndVA, Value);
	}
	
	public String Mask(int IndVA) {
		if (ISVSlist != null)
			return ISVSlist.Mask(IndVA);
		if (IAVSlist != null)
			return IAVSlist.Mask(IndVA);
		return null;
	}
	
	public void set_Mask(int IndVA,String Value) {
		if (ISVSlist != null) ISVSlist.set_Mask(IndVA, Value);
		if (IAVSlist != null) IAVSlist.set_Mask(IndVA, Value);
	}
	
	public int RowOffset(int IndVA) {
		if (ISVSlist != null)
			return ISVSlist.RowOffset(IndVA);
		if (IAVSlist != null)
			return IAVSlist.RowOffset(IndVA);
		return 0;
	}
	
	public void set_RowOffset(int IndVA,int Value) {
		if (ISVSlist != null) ISVSlist.set_RowOffset(IndVA, Value);
		if (IAVSlist != null) IAVSlist.set_RowOffset(IndVA, Value);
	}
	
	public int BorderType(int IndVA,int Index) {
		if (ISVSlist != null)
			return (int)ISVSlist.BorderType(IndVA, Index);
		if (IAVSlist != null)
			return (int)IAVSlist.BorderType(IndVA, Index);
		return 0;
	}
	
	public void set_BorderType(int IndVA,int Index,int Value) {
		if (ISVSlist != null) ISVSlist.set_BorderType(IndVA, Index, Value);
		if (IAVSlist != null) IAVSlist.set_BorderType(IndVA, Index, Value);
	}
	
	public int Color(int IndVA,int Index) {
		if (ISVSlist != null)
			return ISVSlist.Color(IndVA, Index);
		if (IAVSlist != null)
			return IAVSlist.Color(IndVA, Index);
		return 0;
	}
	
	public void set_Color(int IndVA,int Index,int Value) {
		if (ISVSlist != null) ISVSlist.set_Color(IndVA, Index, Value);
		if (IAVSlist != null) IAVSlist.set_Color(IndVA, Index, Value);
	}
	
	/**
	 * Gradient and opacity exist only on the is list. With an ia list the getters return 0 and the
	 * setters do nothing.
	 */
	public int GradCol(int IndVA,int Index) {
		if (ISVSlist != null)
			return ISVSlist.GradCol(IndVA, Index);
		return 0;
	}
	
	public void set_GradCol(int IndVA,int Index,int Value) {
		if (ISVSlist != null) ISVSlist.set_GradCol(IndVA, Index, Value);
	}
	
	public int GradDir(int IndVA,int Index) {
		if (ISVSlist != null)
			return ISVSlist.GradDir(IndVA, Index);
		return 0;
	}
	
	public void set_GradDir(int IndVA,int Index,int Value) {
		if (ISVSlist != null) ISVSlist.set_GradDir(IndVA, Index, Value);
	}
	
	public int Opacity(int IndVA,int Index) {
		if (ISVSlist != null)
			return ISVSlist.Opacity(IndVA, Index);
		return 0;
	}
	
	public void set_Opacity(int IndVA,int Index,int Value) {
		if (ISVSlist != null) ISVSlist.set_Opacity(IndVA, Index, Value);
	}
	
	public Object Font(int IndVA, int Index) {
		return Font(IndVA, Index, "");
	}
	
	public Object Font(int IndVA, int Index, String BIUS) {
		return Font(IndVA, Index, BIUS, 1);
	}
	
	// BIUS holds the font attributes (bold, italic, underline, strikethrough);
	// when given, it replaces the second part of the style's font name.
	public Object Font(int IndVA, int Index, String BIUS, int WhichCache) {
		// the applet's styles hold AWT fonts, measured on the book's panel
		if (ISVSlist == null && IAVSlist != null)
			return new MyFont(IAVSlist.Font(IndVA, Index), Parent.Parent.ParentA.getGraphics());
		// Cache 2 is used only when WhichCache is exactly 2. Any other value selects cache 1.
		Hashtable [][] Cache = null;
		if (WhichCache == 2)
			Cache = CachedFonts2;
		else Cache = CachedFonts;
		String FontName = ISVSlist.Font(IndVA, Index);
		// The stored name must have at least three comma-separated parts, and any part after the
		// third is dropped. For example, "x,y,z" with BIUS "I" becomes "x,I,z".
		if (BIUS.length() != 0) {
			String [] FontNameParts = FontName.split(",");
			FontNameParts[1] = BIUS;
			FontName = FontNameParts[0] + "," + FontNameParts[1] + "," + FontNameParts[2];
		}
		// The key is the full composed name, so each BIUS variant of one style slot gets its own
		// cached MyFont.
		if (Cache[IndVA][Index].get(FontName) != null) {
			return Cache[IndVA][Index].get(FontName);
		}
		if (ISVSlist != null) {
			// Bit 1<<22 of the style flags sets EmbedFont and bit 1<<23 sets UnicoFont on the new
			// font.
			boolean EmbedFont = ((ISVSlist.Flags(IndVA) & 4194304) != 0);
			boolean UnicoFont = ((ISVSlist.Flags(IndVA) & 8388608) != 0);
			MyFont newFont = new MyFont(FontName, EmbedFont, UnicoFont);
			// The spacing values are copied onto the font before it is cached, so later hits
			// return these copied values.
			newFont.LetterSpacing = ISVSlist.LetterSpacing(IndVA);
			newFont.HorizontalScale = ISVSlist.HorizontalScale(IndVA);
			newFont.WordSpacing = ISVSlist.WordSpacing(IndVA);
			Cache[IndVA][Index].put(FontName,newFont);
			return newFont;
		}
		if (IAVSlist != null) {
		}
		return null;
	}
	
	public void set_Font(int IndVA, int Index, String Value) {
		if (ISVSlist != null) {
			// Only cache 1 is touched, and only its entry keyed by the new Value string. Cache 2
			// is left as it was.
			ISVSlist.set_Font(IndVA, Index, Value);
			CachedFonts[IndVA][Index].remove(Value);
		}
	}

	public void set_Font(int IndVA, int Index, Font Value) {
		if (IAVSlist != null) {
		}
	}

	public int Flags(int IndVA) {
		if (ISVSlist != null)
			return ISVSlist.Flags(IndVA);
		if (IAVSlist != null)
			return IAVSlist.Flags(IndVA);
		return 0;
	}
	
	public void set_Flags(int IndVA, int Value) {
		if (ISVSlist != null) ISVSlist.set_Flags(IndVA, Value);
		if (IAVSlist != null) IAVSlist.set_Flags(IndVA, Value);
	}
	
	public int CBorColor(int IndVA,int Index) {
		if (ISVSlist != null)
			return ISVSlist.CBorColor(IndVA, Index);
		if (IAVSlist != null)
			return IAVSlist.CBorColor(IndVA, Index);
		return 0;
	}
	
	public void set_CBorColor(int IndVA,int Index,int Value) {
		if (ISVSlist != null) ISVSlist.set_CBorColor(IndVA, Index, Value);
		if (IAVSlist != null) IAVSlist.set_CBorColor(IndVA, Index, Value);
	}
	
	public int CBorWidth(int IndVA,int Index) {
		if (ISVSlist != null)
			return ISVSlist.CBorWidth(IndVA, Index);
		if (IAVSlist != null)
			return IAVSlist.CBorWidth(IndVA, Index);
		return 0;
	}
	
	public void set_CBorWidth(int IndVA,int Index,int Value) {
		if (ISVSlist != null) ISVSlist.set_CBorWidth(IndVA, Index, Value);
		if (IAVSlist != null) IAVSlist.set_CBorWidth(IndVA, Index, Value);
	}
	
	public int CBorPadding(int IndVA,int Index) {
		if (ISVSlist != null)
			return ISVSlist.CBorPadding(IndVA, Index);
		if (IAVSlist != null)
			return IAVSlist.CBorPadding(IndVA, Index);
		return 0;
	}
	
	public void set_CBorPadding(int IndVA,int Index,int Value) {
		if (ISVSlist != null) ISVSlist.set_CBorPadding(IndVA, Index, Value);
		if (IAVSlist != null) IAVSlist.set_CBorPadding(IndVA, Index, Value);
	}
	
	public int CBorType(int IndVA,int Index) {
		if (ISVSlist != null)
			return ISVSlist.CBorType(IndVA, Index);
		if (IAVSlist != null)
			return IAVSlist.CBorType(IndVA, Index);
		return 0;
	}
	
	public void set_CBorType(int IndVA,int Index,int Value) {
		if (ISVSlist != null) ISVSlist.set_CBorType(IndVA, Index, Value);
		if (IAVSlist != null) IAVSlist.set_CBorType(IndVA, Index, Value);
	}
		
	public boolean ApplyMask(int VisStyle, IDVariant Value, IDVariant Text, Object w) {
		if (ISVSlist != null) {
			String m = ISVSlist.Mask(VisStyle);
			// A null or empty mask leaves Text untouched and returns false. "=" copies Value
			// unchanged. Any other mask formats Value through IDL.Format with w.
			if (m != null && m.length() != 0) {
				if (m.equals("="))
					Text.set(Value);
				else
					Text.set(IDL.Format(Value, new IDVariant(m), w));
				return true;
			}
		} else if (IAVSlist != null) {
			// An ia list always applies its own mask to the value and its string form, and reports
			// true.
			Text.set(new IDVariant(IAVSlist.ApplyMask(VisStyle, Value, Value.stringValue())));
			return true;
		}
		return false;
	}
	
	public void GetPaddings(int IndVA, IDVariant TopPadding, IDVariant LeftPadding, IDVariant BottomPadding, IDVariant RightPadding) {
		GetPaddings(IndVA, TopPadding, LeftPadding, BottomPadding, RightPadding, -1, null);
	}
	
	public void GetPaddings(int IndVA, IDVariant TopPadding, IDVariant LeftPadding, IDVariant BottomPadding, IDVariant RightPadding, int Units) {
		GetPaddings(IndVA, TopPadding, LeftPadding, BottomPadding, RightPadding, Units, null);
	}
	
	/**
	 * Paddings come from the border type: 12 on each side that has a line, or the per-side
	 * CBorPadding for Custom. They are then scaled by Units, and finally the matching border
	 * widths are added. For example, type 4 with Units -1 and no PE gives 12 + 1 = 13 on every
	 * side. With Units 1 it gives (int)105.83 + (int)8.82 = 105 + 8 = 113.
	 */
	public void GetPaddings(int IndVA, IDVariant TopPadding, IDVariant LeftPadding, IDVariant BottomPadding, IDVariant RightPadding, int Units, CPEBase PE) {
		int BorderType = BorderType(IndVA, 1);
		float Top=0, Left=0, Bottom=0, Right=0;
		// Types outside 1 to 9 match no case and leave all four values at 0.
		switch (BorderType) {
		case 1:	// none
			Top=0; Left=0; Bottom=0; Right=0;
			break;
		case 2: // Horizontal lines
			Top=12; Left=0; Bottom=12; Right=0;
			break;
		case 3: // Vertical lines
			Top=0; Left=12; Bottom=0; Right=12;
			break;
		case 4:	// Rectangle
		case 5:	// Door
		case 6:	// Strange door
		case 7:	// Window
		case 8:	// Strange window
			Top=12; Left=12; Bottom=12; Right=12;
			break;
		case 9:	// Custom
			// Custom padding slots map as 1 top, 2 right, 3 bottom, 4 left, and GetBorderWidths
			// uses the same mapping for CBorWidth.
			Top = CBorPadding(IndVA, 1);
			Left = CBorPadding(IndVA, 4);
			Bottom = CBorPadding(IndVA, 3);
			Right = CBorPadding(IndVA, 2);
		}
		// Units -1 leaves the values as they are, 1 applies the larger factor, and any other value
		// applies the smaller one.
		if (Units != -1) {
			if (Units == 1) {
				Top *= 8.819445f;
				Left *= 8.819445f;
		  		Bottom *= 8.819445f;
				Right *= 8.819445f;
			} else {
				Top *= 3.4722223f;
				Left *= 3.4722223f;
		  		Bottom *= 3.4722223f;
		  		Right *= 3.4722223f;
			}
		}
		// For a CPEHTML producer none of the four outputs is set, so they keep whatever the caller
		// passed in.
		if (PE == null || !(PE instanceof CPEHTML)) {
			IDVariant TopBrdWidth = new IDVariant(0L);
			IDVariant LeftBrdWidth = new IDVariant(0L);
			IDVariant BottomBrdWidth = new IDVariant(0L);
			IDVariant RightBrdWidth = new IDVariant(0L);
			GetBorderWidths(IndVA, TopBrdWidth, LeftBrdWidth, BottomBrdWidth, RightBrdWidth, Units, PE);
			// Padding and border width are each truncated to int separately before they are added.
			TopPadding.set(new IDVariant((int)Top+TopBrdWidth.intValue()));
			LeftPadding.set(new IDVariant((int)Left+LeftBrdWidth.intValue()));
			BottomPadding.set(new IDVariant((int)Bottom+BottomBrdWidth.intValue()));
			RightPadding.set(new IDVariant((int)Right+RightBrdWidth.intValue()));
		}
	}

	public void GetBorderWidths(int IndVA, IDVariant TopBrdWidth, IDVariant LeftBrdWidth, IDVariant BottomBrdWidth, IDVariant RightBrdWidth) {
		GetBorderWidths(IndVA, TopBrdWidth, LeftBrdWidth, BottomBrdWidth, RightBrdWidth, -1, null);
	}
	
	public void GetBorderWidths(int IndVA, IDVariant TopBrdWidth, IDVariant LeftBrdWidth, IDVariant BottomBrdWidth, IDVariant RightBrdWidth, int Units) {
		GetBorderWidths(IndVA, TopBrdWidth, LeftBrdWidth, BottomBrdWidth, RightBrdWidth, Units, null);
	}
	
	public void GetBorderWidths(int IndVA, IDVariant TopBrdWidth, IDVariant LeftBrdWidth, IDVariant BottomBrdWidth, IDVariant RightBrdWidth, int Units, CPEBase PE) {
		int BorderType = BorderType(IndVA, 1);
		float Top=0, Left=0, Bottom=0, Right=0;
		// With a producer, the preset types use its GetBorderSize, otherwise 1. Custom ignores
		// this value.
		float DefaultWidth = (PE!=null?PE.GetBorderSize():1);
		switch (BorderType) {
		case 1:	// none
			Top=0; Left=0; Bottom=0; Right=0;
			break;
		case 2: // Horizontal lines
			Top=DefaultWidth; Left=0; Bottom=DefaultWidth; Right=0;
			break;
		case 3: // Vertical lines
			Top=0; Left=DefaultWidth; Bottom=0; Right=DefaultWidth;
			break;
		case 4:	// Rectangle
		case 5:	// Door
		case 6:	// Strange door
		case 7:	// Window
		case 8:	// Strange window
			Top=DefaultWidth; Left=DefaultWidth; Bottom=DefaultWidth; Right=DefaultWidth;
			break;
		case 9:	// Custom
			Top = CBorWidth(IndVA, 1);
			Left = CBorWidth(IndVA, 4);
			Bottom = CBorWidth(IndVA, 3);
			Right = CBorWidth(IndVA, 2);
		}
		if (Units != -1) {
			if (Units == 1) {
				Top *= 8.819445f;
				Left *= 8.819445f;
		  		Bottom *= 8.819445f;
				Right *= 8.819445f;
			} else {
				Top *= 3.4722223f;
				Left *= 3.4722223f;
		  		Bottom *= 3.4722223f;
		  		Right *= 3.4722223f;
			}
		}
		// Scaled widths are truncated, not rounded. A width of 1 with the smaller factor becomes
		// (int)3.47 = 3.
		TopBrdWidth.set(new IDVariant((int)Top));
		LeftBrdWidth.set(new IDVariant((int)Left));
		BottomBrdWidth.set(new IDVariant((int)Bottom));
		RightBrdWidth.set(new IDVariant((int)Right));
	}	
	
	public void ResetFonts() {
		ResetFonts(1);
	}
	
	/**
	 * Reset is called on every cached MyFont of the chosen cache, and the entries stay in place.
	 * If no is list has ever been set, the cache is null and nothing happens.
	 */
	public void ResetFonts(int WhichCache) {
		Hashtable [][] Cache = null;
		if (WhichCache == 2)
			Cache = CachedFonts2;
		else Cache = CachedFonts;
		if (Cache == null)
			return;
		for (int i = 0; i < Cache.length; i++) {
			for (int j = 0; j < Cache[i].length; j++) {
				Enumeration ide = Cache[i][j].elements();
				while (ide.hasMoreElements()) {
					MyFont f = (MyFont)ide.nextElement();
					if (f != null)
						f.Reset();
				}
			}
		}
	}
	
	/**
	 * Only the is list maps indexes. With an ia list or no list the result is 0.
	 */
	public int GetTrueIdx(int idx) {
		if (ISVSlist != null) {
			return ISVSlist.GetTrueIdx(idx);
		}
		return 0;
	}
}
