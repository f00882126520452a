package com.melretor.idre;

import com.melretor.IDVariant;
import com.melretor.is.AGraph;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Design-time report box; GetARptBox copies its layout, style and spans into a runtime ARptBox,
 * with spans only when their 268435456 flag is readable.
 */
public final class CRptBox implements Serializable {

	int           BoxID;                // BoxID Pool di box. Deve essere univoco
	int           XPos;                 // X Left Position
	int           YPos;                 // Y Top Position
	int           Width;                // Width
	int           Height;               // Height
	int           HRsz;                 // H Stretch
	int           VRsz;                 // V Stretch
	int           Interline;            // Interline value used for stretching text
	int           VisAttrIdx;           // Visual Style Index
	// Flags
	private int   Flags;                // Intestazione bit flag
	int           ImageIdx;
	short         FontHeight;           // Dimensione testo
	String        ToolTip;
	int           RoleFlag;
	int           Stretch;
	int           VisProp;
	double        Rotation;
	private int   BackColor, ForeColor; // There is also a RptSpan with same member variables
	private String FontMod;             //   there membres influences detail settings of span
	int           Alignment;
	int           VAlignment;
	String        Badge;
	String        ClassName; // Possibly comma separated list of classes
	
	CRptBox       NextBox;  // Next box (if part of chain)
	
	CReport       SubReport; // related subreport (if any)
	CMastro       PMastro;
	CSection      PSection;
	
	AGraph        SubGraph;  // related subGraph (if any)
	ArrayList     SpanList = new ArrayList();

	public int GetID() {
		return BoxID;
	}
	
	public CBook GetBook() {
		// Boxes in a section reach the book through section, then its parent; otherwise PMastro
		// must be set, or this throws.
		return (PSection != null) ? PSection.Parent.Parent : PMastro.Parent;
	}

	public IDVariant USpan() {
		return new IDVariant(SpanList.size());
	}

	public CRptSpan bSpan(IDVariant IndexOrCode) {
		CBook book = GetBook();
		// Type 1 is read as a zero-based index into SpanList, type 5 as a code looked up in the
		// book parent's map; out-of-range or unknown values give null.
		if (IndexOrCode.Type == 1) {
			if (IndexOrCode.intValue() >= 0 && IndexOrCode.intValue() < SpanList.size())
				return (CRptSpan) SpanList.get(IndexOrCode.intValue());
		} else if (IndexOrCode.Type == 5) {
			if (book.Parent.Code2IndexMap.containsKey(IndexOrCode.stringValue()))
				return (CRptSpan) book.Parent.FindObjByID(((Integer) book.Parent.Code2IndexMap.get(IndexOrCode.stringValue())).intValue());
		}
		return null;
	}
	
	public ARptBox GetARptBox(CDSEBase DSE) {
		ARptBox NewBox=new ARptBox();
		
		NewBox.ParentRptBox=this;
		// GetFlags rather than Flags, so the role-masked bit 0x10000 is never copied into the
		// runtime box.
		NewBox.InitFlags(GetFlags());
		NewBox.XPos=XPos;
		NewBox.YPos=YPos;
		NewBox.Width=Width;
		NewBox.Height=Height;
		NewBox.HRsz=(short)HRsz;
		NewBox.VRsz=(short)VRsz;

		NewBox.Interline=Interline;
		
		NewBox.SetVisualStyle((short)VisAttrIdx);
		
		NewBox.ImageIdx=(short)ImageIdx;
		NewBox.YFilledPos=0;
		NewBox.ToolTip=ToolTip;
		NewBox.Stretch=Stretch;
		NewBox.Rotation=Rotation;
		NewBox.VisProp=VisProp;
		NewBox.SetBackColor(BackColor);
		NewBox.SetForeColor(ForeColor);
		NewBox.Alignment=Alignment;
		NewBox.VAlignment=VAlignment;
		NewBox.SetFontMod(FontMod);
		NewBox.Badge=Badge;
		NewBox.ClassName = ClassName;
		
		// Spans is sized to SpanList first so that set(s, ...) below has a slot for every index.
		IDREGlb.SetArraySize(NewBox.Spans, SpanList.size());
		
		for(int s=0; s<SpanList.size(); s++) {
			CRptSpan span=(CRptSpan)SpanList.get(s);
			// Spans whose flag is off still take their slot as null, keeping runtime indexes
			// aligned with SpanList.
			if( span.GetFlag(268435456)) {
				NewBox.Spans.set(s, span.GetARptSpan(DSE));
				((ARptSpan)NewBox.Spans.get(s)).Parent=NewBox;
			} else {
				NewBox.Spans.set(s, null);
			}
		}
		return NewBox;
	}

	/**
	 * RectIdx 1..4 selects X, Y, Width, Height; any other value is ignored.
	 */
	public void SetRect(int RectIdx, double newVal) {
		CBook book;
		if (PSection != null) {
			book = PSection.Parent.Parent;
		} else {
			book = PMastro.Parent;
		}
		switch (RectIdx) {
		case 1:
			XPos = book.ConvertToInternalValue(newVal);
			break;
		case 2:
			YPos = book.ConvertToInternalValue(newVal);
			break;
		case 3:
			Width = book.ConvertToInternalValue(newVal);
			break;
		case 4:
			Height = book.ConvertToInternalValue(newVal);
			break;
		}
	}
	
	public double GetRect(int RectIdx) {
		CBook book;
		if (PSection != null) {
			book = PSection.Parent.Parent;
		} else {
			book = PMastro.Parent;
		}
		switch (RectIdx) {
		case 1:
			return book.ConvertFromInternalValue(XPos);
		case 2:
			return book.ConvertFromInternalValue(YPos);
		case 3:
			return book.ConvertFromInternalValue(Width);
		case 4:
			return book.ConvertFromInternalValue(Height);
		}
		// Unknown RectIdx reads as 0.
		return 0;
	}
	
	public void InitFlags(int vFlags) {
		Flags = vFlags;
	}
	
	public int GetFlags() {
		int r = Flags;
		// Bit 0x10000 only survives while RoleFlag has bit 2; with the default RoleFlag of -1 it
		// does.
		if( (RoleFlag & 2) == 0) {
			r &= ~ 0x10000;
		}
		return r;
	}
	
	public boolean GetFlag(int FlagIdx) {
		if( FlagIdx == 65536 && (RoleFlag & 2) == 0)
			return false;
		return (Flags & FlagIdx) != 0;
	}
	
	public void SetFlag(int FlagIdx, boolean newVal) {
		if (newVal)
			Flags |= FlagIdx;
		else
			Flags &= ~FlagIdx;
		// Reapplied after every set, so turning 0x10000 on without role bit 2 has no effect.
		if( (RoleFlag & 2) == 0)
			Flags &= ~0x10000;
	}
	
	/**
	 * Spans carry their own RoleFlag for their own flag masking, so it is pushed to each of them.
	 */
	public void SetRoleFlag(int newVal) {
		RoleFlag = newVal;
		// All contained Spans must be notifyed.
		for (int s = 0; s < SpanList.size(); s++) {
			((CRptSpan) SpanList.get(s)).SetRoleFlag(newVal);
		}
	}
	
	public int GetVisualStyle() {
		return VisAttrIdx;
	}
	
	/**
	 * Spans whose style equals the box's current one are treated as inheriting it and follow the
	 * change; this must run before VisAttrIdx is overwritten.
	 */
	public void SetVisualStyle(int newVal) {
		// All Spans with default formatting (VisAttrIdx) on this box must change.
		for (int s = 0; s < SpanList.size(); s++) {
			CRptSpan span = (CRptSpan) SpanList.get(s);
			
			//If span use parent format set it to the new format
			if (span.VisAttrIdx == VisAttrIdx)
				span.VisAttrIdx = newVal;
		}
		VisAttrIdx = newVal;
	}
	
	public int GetBackColor() {
		return BackColor;
	}
	
	/**
	 * Same inheritance rule as SetVisualStyle: compare with the old BackColor before replacing it.
	 */
	public void SetBackColor(int newCol) {
		// All Spans using this box's BackColor must change
		for (int s = 0; s < SpanList.size(); s++) {
			CRptSpan span = (CRptSpan) SpanList.get(s);
			
			//If span use parent format set it to the new format
			if (span.BackColor == BackColor)
				span.BackColor = newCol;
		}
		BackColor = newCol;
	}
	
	public int GetForeColor() {
		return ForeColor;
	}
	
	public void SetForeColor(int newCol) {
		// All Spans using this box's ForeColor must change
		for (int s = 0; s < SpanList.size(); s++) {
			CRptSpan span = (CRptSpan) SpanList.get(s);

			//If span use parent format set it to the new format
			if (span.ForeColor == ForeColor)
				span.ForeColor = newCol;
		}
		ForeColor = newCol;
	}
	
	public String GetFontMod() {
		return FontMod;
	}
	
	public void SetFontMod(String newVal) {
		// All Spans using this box's FontMod must change
		for (int s = 0; s < SpanList.size(); s++) {
			CRptSpan span = (CRptSpan) SpanList.get(s);
			
			//If span use parent format set it to the new format
			if (span.FontMod.equals(FontMod))
				span.FontMod = newVal;
		}
		FontMod = newVal;
	}
	
	public CRptBox() {
		BoxID = 0;
		
		PSection = null;
		PMastro = null;
		NextBox = null;
		
		SubReport = null;
		SubGraph = null;
		
		XPos = 0;
		YPos = 0;
		Width = 0;
		Height = 0;
		HRsz = 1;
		VRsz = 1;
		Interline = 0;
		Flags = 0;
		ImageIdx = 0;
		// -1 is used for "not set" in styles, colors and VisProp.
		VisAttrIdx = -1;
		FontHeight = 0;
		ToolTip = "";
		RoleFlag = -1;
		Stretch = 1;
		VisProp = -1;
		ForeColor = -1;
		BackColor = -1;
		FontMod = "";
		Badge = "";
		Alignment=1;
		VAlignment=1;
		ClassName = "";
	}
}
