package com.melretor.idre;

import java.io.Serializable;

/*
 * Accessors that read and write the properties of report spans, routing each access either
 * to a formatting object or directly to the span, and reporting design-time access when a
 * formatting event is firing.
 */
public final class CIDREObj implements Serializable {

	/**
	 * Every accessor reads FormattingObj, FormattingType and DTTObj from this book on each call,
	 * so the routing follows whatever state the book holds at that moment.
	 */
	public CBook Book = new CBook();

	/**
	 * Writes go to the span's formatting image when one exists. If there is no image, they go to
	 * the design-time span, but only if it lies outside the formatting object. Every accessor
	 * below repeats this routing.
	 */
	public void set_SpanVisible(int SpanIdx, boolean newVal) {
		// Old indices are mapped to current ones first. A result of 0 means no such object, and
		// every accessor then returns its default without touching anything.
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		// Images are looked up only while a formatting object is set. Otherwise every access goes
		// to the design-time span.
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			// 268435456 is 1<<28. Enabled uses 1<<29 and Active 1<<30, and each getter must test
			// the same mask its setter writes.
			if (imgspan.GetFlag(268435456) != newVal) {
				// This is called before the flag changes, so it runs while the image still holds
				// its previous value. It is only called when the value actually differs.
				AObjectChanged(imgspan);
				imgspan.SetFlag(268435456, newVal);
				// This is raised only after a real change. Assigning the current value leaves
				// everything as it was.
				set_RD(true);
			}
		}
		else {
			// A span inside the formatting object with no image is left untouched. The write is
			// dropped without a message.
			if (!Book.IsChildOfFormattingObj(span)) {
				// The message is logged only when FormattingType is not 0 and DTTObj.Level is
				// above 0. The design-time write below happens either way.
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 441,	"CIDREObj.set_SpanVisible", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				// Design-time writes are unconditional, even when the value is unchanged. Unlike
				// the image branch, they do not call AObjectChanged or set_RD.
				span.SetFlag(268435456, newVal);
	    	}
		}
	}

	/**
	 * Reads follow the same routing as the setters. False is returned for an unknown index and for
	 * a span inside the formatting object without an image.
	 */
	public boolean SpanEnabled(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return false;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.GetFlag(536870912);
		if (!Book.IsChildOfFormattingObj(span)) {
			// Read messages use ids 592 to 600, and the setters use 441 to 446 and 468 to 471.
			// Each accessor here has its own id.
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 592,	"CIDREObj.SpanEnabled", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.GetFlag(536870912);
		}
		// This is reached when the span lies inside the formatting object but has no image of its
		// own. The caller gets the same false as for an unknown index and cannot tell the two
		// apart.
		return false;
	}

	public void set_SpanEnabled(int SpanIdx, boolean newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (imgspan.GetFlag(536870912) != newVal) {
				AObjectChanged(imgspan);
				imgspan.SetFlag(536870912, newVal);
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 442,	"CIDREObj.set_SpanEnabled", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.SetFlag(536870912, newVal);
	    	}
		}
	}

	public boolean SpanActive(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return false;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.GetFlag(1073741824);
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 593,	"CIDREObj.SpanActive", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.GetFlag(1073741824);
		}
		return false;
	}

	public void set_SpanActive(int SpanIdx, boolean newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (imgspan.GetFlag(1073741824) != newVal) {
				AObjectChanged(imgspan);
				imgspan.SetFlag(1073741824, newVal);
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 443,	"CIDREObj.set_SpanActive", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.SetFlag(1073741824, newVal);
	    	}
		}
	}

	/**
	 * 0 is returned for an unknown index and for a span inside the formatting object without an
	 * image.
	 */
	public int SpanVisualStyle(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return 0;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.VisAttrIdx;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 594,	"CIDREObj.SpanVisualStyle", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.VisAttrIdx;
		}
		return 0;
	}

	public void set_SpanVisualStyle(int SpanIdx, int newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			// Both sides are cast to short, so a newVal outside the short range is stored
			// truncated: 65537 compares and stores as 1. A value that truncates to the current
			// index changes nothing.
			if (imgspan.VisAttrIdx != (short)newVal) {
				AObjectChanged(imgspan);
				// This is assigned before the value is reapplied, so SetNewValue works with the
				// new style rather than the old one.
				imgspan.VisAttrIdx = (short)newVal;
				// Reapply the current value so it is refreshed with the new style
				if (imgspan.Value.Type != 0)
					imgspan.SetNewValue(imgspan.Value);
				// Set the style again after the value has been reapplied
				imgspan.VisAttrIdx = (short)newVal;
				// This is raised only after both assignments, once the image holds its final
				// style.
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 444,	"CIDREObj.set_SpanVisualStyle", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.VisAttrIdx = (short)newVal;
			}
		}
	}

	/**
	 * An empty string is returned for an unknown index and for a span inside the formatting object
	 * without an image, so it cannot be told apart from an empty tooltip. The font-modifier and
	 * mask getters behave the same way.
	 */
	public String SpanToolTip(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return "";
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.ToolTip;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 595,	"CIDREObj.SpanToolTip", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.ToolTip;
		}
		return "";
	}

	public void set_SpanToolTip(int SpanIdx, String newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (!imgspan.ToolTip.equals(newVal)) {
				AObjectChanged(imgspan);
				imgspan.ToolTip = newVal;
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 445,	"CIDREObj.set_SpanToolTip", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.ToolTip = newVal;
	    	}
		}
	}

	/**
	 * -1 is returned for an unknown index and for a span inside the formatting object without an
	 * image.
	 */
	public int SpanStretch(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return -1;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.Stretch;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 596,	"CIDREObj.SpanStretch", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.Stretch;
		}
		return -1;
	}

	public void set_SpanStretch(int SpanIdx, int newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (imgspan.Stretch != newVal) {
				AObjectChanged(imgspan);
				imgspan.Stretch = newVal;
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 446,	"CIDREObj.set_SpanStretch", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.Stretch = newVal;
	    	}
		}
	}

	/**
	 * -2 is returned for an unknown index and for a span inside the formatting object without an
	 * image. The foreground getter uses the same fallback.
	 */
	public int SpanBackgroundColor(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return -2;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.BackColor;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 597,	"CIDREObj.SpanBackgroundColor", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.BackColor;
		}
		return -2;
	}

	public void set_SpanBackgroundColor(int SpanIdx, int newCol) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
	    	if (imgspan.BackColor != newCol) {
	    		AObjectChanged(imgspan);
	        	imgspan.BackColor = newCol;
	        	set_RD(true);
	    	}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 468,	"CIDREObj.set_SpanBackgroundColor", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.BackColor = newCol;
	    	}
		}
	}

	public int SpanForegroundColor(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return -2;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.ForeColor;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 598,	"CIDREObj.SpanForegroundColor", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.ForeColor;
		}
		return -2;
	}

	public void set_SpanForegroundColor(int SpanIdx, int newCol) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
	    	if (imgspan.ForeColor != newCol) {
	    		AObjectChanged(imgspan);
	        	imgspan.ForeColor = newCol;
	        	set_RD(true);
	    	}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 469,	"CIDREObj.set_SpanForegroundColor", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.ForeColor = newCol;
	    	}
		}
	}

	public String SpanFontModifiers(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return "";
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.FontMod;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 599,	"CIDREObj.SpanFontModifiers", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.FontMod;
		}
		return "";
	}

	public void set_SpanFontModifiers(int SpanIdx, String newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (!imgspan.FontMod.equals(newVal)) {
				AObjectChanged(imgspan);
				imgspan.FontMod = newVal;
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 470,	"CIDREObj.set_SpanFontModifiers", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.FontMod = newVal;
	    	}
		}
	}

	public String SpanMask(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return "";
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.Mask;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 600,	"CIDREObj.SpanMask", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.Mask;
		}
		return "";
	}

	public void set_SpanMask(int SpanIdx, String newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0) {
			return;
		}
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (!imgspan.Mask.equals(newVal)) {
				AObjectChanged(imgspan);
				// This is assigned before SetNewValue, so the reapplied value is formatted with
				// the new mask.
				imgspan.Mask = newVal;
				// Reapply the current value so it is refreshed with the new mask
				if (imgspan.Value.Type != 0)
					imgspan.SetNewValue(imgspan.Value);
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 471,	"CIDREObj.set_SpanMask", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.Mask = newVal;
			}
		}
	}
}
