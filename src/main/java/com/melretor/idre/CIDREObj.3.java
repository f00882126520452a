package com.melretor.idre;
import java.io.Serializable;

/**
 * Getters and setters for report box properties, addressed by box ID. While a formatting event is
 * running they act on the box's runtime image. Otherwise, and for boxes outside the formatting
 * object, they act on the design-time box.
 */
public final class CIDREObj implements Serializable {

	////////////////////////////////////////////////////////////////////////////////////////
	//Rects
	public double BoxRect(int BoxIdx, int RectIdx) {
		// The caller's ID is mapped first. An ID that maps to 0 returns 0 without looking up any
		// box.
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return 0; 
		// The cast throws ClassCastException if the mapped ID belongs to an object that is not a
		// CRptBox.
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		// Runtime image of the box while a formatting event is firing
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);

		if (imgbox != null) {
			return imgbox.GetRect(RectIdx);
		}
		// Only a box outside the object whose formatting event is running falls back to its
		// design-time value. A box inside that object with no runtime image reaches the 0 return,
		// so callers cannot tell this case from an unknown ID.
		if (!Book.IsChildOfFormattingObj(box) ) {
			// The diagnostic is logged only while a formatting event is active and the DTTObj
			// level is above 0. The design-time value is returned either way.
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 576, "CIDREObj.BoxRect", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.GetRect(RectIdx);
		}
		return 0;
	}
	
	public void set_BoxRect(int BoxIdx, int RectIdx, double newVal) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return; 
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);

		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);

		// The image is edited only when the value really differs. AObjectChanged runs while the
		// image still holds the old value, and set_RD(true) follows the edit. An equal value
		// triggers neither.
		if (imgbox != null) {
			if (imgbox.GetRect(RectIdx) != newVal) {
				AObjectChanged(imgbox);
				imgbox.SetRect(RectIdx, newVal);
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 432, "CIDREObj.set_BoxRect", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			// Writes to the design-time box never call AObjectChanged or set_RD, even while a
			// formatting event is firing.
			box.SetRect(RectIdx, newVal);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	//Box properties
	public boolean BoxVisible(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		// Visibility reports false for an unmapped ID. This is the same answer as for a hidden
		// box.
		if (BoxIdx == 0) return false;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		// Flag 65536 holds the visibility
		if (imgbox != null) {
			return imgbox.GetFlag(65536);
		}
		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 577, "CIDREObj.BoxVisible", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.GetFlag(65536);
		}
		return false;
	}
	
	public void set_BoxVisible(int BoxIdx, boolean newVal) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return; 
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			if (imgbox.GetFlag(65536) != newVal) {
				AObjectChanged(imgbox);
				imgbox.SetFlag(65536, newVal);
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 433, "CIDREObj.set_BoxVisible", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.SetFlag(65536, newVal);
		}
	}
	
	public int BoxInterline(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return 0;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			return imgbox.Interline;
		}
		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 578, "CIDREObj.BoxInterline", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.Interline;
		}
		return 0;
	}
	
	public void set_BoxInterline(int BoxIdx, int newVal) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		
		if (BoxIdx == 0) return; 
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);

		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			if (imgbox.Interline != newVal) {
				AObjectChanged(imgbox);
				imgbox.Interline = newVal;
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg(  2, GetRTCGuid(box.BoxID), 434, "CIDREObj.set_BoxInterline", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.Interline = newVal;
		}
	}
	
	public int BoxVisualStyle(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return 0;
		
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);

		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			return imgbox.VisAttrIdx;
		}

		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 579, "CIDREObj.BoxVisualStyle", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.VisAttrIdx;
		}
		return 0;
	}
	
	public void set_BoxVisualStyle(int BoxIdx, int newVal) {
			BoxIdx = GetOldID2NewID(BoxIdx);
			if (BoxIdx == 0) return; 
			
			CRptBox box = (CRptBox) FindObjByID(BoxIdx);

			ARptBox imgbox = null;
			if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
			
			if (imgbox != null) {
				// On the image path the value is narrowed to short before it is compared and
				// stored, so out-of-range values wrap: 70000 becomes 4464. The design-time path
				// passes the int unchanged.
				if (imgbox.VisAttrIdx != (short)newVal) {
					AObjectChanged(imgbox);
					imgbox.SetVisualStyle((short)newVal);
					set_RD(true);
				}
			} else if (!Book.IsChildOfFormattingObj(box)) {
				if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
					Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 435, "CIDREObj.set_BoxVisualStyle", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				}
				box.SetVisualStyle(newVal);
			}
		}
	
	public String BoxToolTip(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		// An empty string is returned both for an unmapped ID and for a box inside the formatting
		// object that has no image.
		if (BoxIdx == 0) return "";
		
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);

		if (imgbox != null) {
			return imgbox.ToolTip;
		}
		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 580, "CIDREObj.BoxToolTip", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.ToolTip;
		}
		return "";
	}
	
	public void set_BoxToolTip(int BoxIdx, String newVal) {
			BoxIdx = GetOldID2NewID(BoxIdx);
			if (BoxIdx == 0) return; 
			
			CRptBox box = (CRptBox) FindObjByID(BoxIdx);
			
			ARptBox imgbox = null;
			if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);

			if (imgbox != null) {
				// A null newVal never equals the current tooltip, so it always counts as a change
				// here.
				if (!imgbox.ToolTip.equals(newVal)) {
					AObjectChanged(imgbox);
					imgbox.ToolTip = newVal;
					set_RD(true);
				}
			} else if (!Book.IsChildOfFormattingObj(box)) {
				if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
					Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 436, "CIDREObj.set_BoxToolTip", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				}
				box.ToolTip = newVal;
			}
		}
	
	/**
	 * BoxFlag with index 65536 reads the same bit that BoxVisible reads.
	 */
	public boolean BoxFlag(int BoxIdx, int FlagIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return false;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			return imgbox.GetFlag(FlagIdx);
		}

		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 581, "CIDREObj.BoxFlag", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.GetFlag(FlagIdx);
		}
		
		return false;
	}
		
	public void set_BoxFlag(int BoxIdx, int FlagIdx, boolean newVal) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return; 
		
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			if (imgbox.GetFlag(FlagIdx) != newVal) {
				AObjectChanged(imgbox);
				imgbox.SetFlag(FlagIdx, newVal);
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 437, "CIDREObj.set_BoxFlag", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.SetFlag(FlagIdx, newVal);
		}
	}
	
	public int BoxStretch(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		// Stretch uses -1 as its no-value result, both for an unmapped ID and for a box inside the
		// formatting object that has no image.
		if (BoxIdx == 0) return -1;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);

		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			return imgbox.Stretch;
		}
		if (!Book.IsChildOfFormattingObj(box)) {	
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 582, "CIDREObj.BoxStretch", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.Stretch;
		}
		return -1;
	}
	
	public void set_BoxStretch(int BoxIdx, int newVal) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return; 
		
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			if (imgbox.Stretch != newVal) {
				AObjectChanged(imgbox);
				imgbox.Stretch = newVal;
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 438, "CIDREObj.set_BoxStretch", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.Stretch = newVal;
		}
	}
	
	public double BoxRotation(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		// Rotation uses -1 as its no-value result in the same two cases.
		if (BoxIdx == 0) return -1;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			return imgbox.Rotation;
		}

		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 583, "CIDREObj.BoxRotation", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.Rotation;
		}
		return -1;
	}
	
	public void set_BoxRotation(int BoxIdx, double newVal) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return; 
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			if (imgbox.Rotation != newVal) {
				AObjectChanged(imgbox);
				// Rotation is stored as an int, so fractions are dropped toward zero: 12.7 becomes
				// 12 and -3.9 becomes -3.
				imgbox.Rotation = (int)newVal;
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 439, "CIDREObj.set_BoxRotation", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			// The design-time value is truncated the same way.
			box.Rotation = (int)newVal;
		}
	}
	
	public int BoxBackgroundColor(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		// Colours use -2 as their no-value result in the same two cases.
		if (BoxIdx == 0) return -2;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			return imgbox.GetBackColor();
		}

		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 584, "CIDREObj.BoxBackgroundColor", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.GetBackColor();
		}
		return -2;
	}

	public void set_BoxBackgroundColor(int BoxIdx, int newCol) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			if (imgbox.GetBackColor() != newCol) {
				AObjectChanged(imgbox);
				imgbox.SetBackColor(newCol);
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 464, "CIDREObj.set_BoxBackgroundColor", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.SetBackColor(newCol);
		}
	}

	public int BoxForegroundColor(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return -2;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			return imgbox.GetForeColor();
		}

		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 585, "CIDREObj.BoxForegroundColor", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.GetForeColor();
		}
		return -2;
	}

	public void set_BoxForegroundColor(int BoxIdx, int newCol) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			if (imgbox.GetForeColor() != newCol) {
				AObjectChanged(imgbox);
				imgbox.SetForeColor(newCol);
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 473, "CIDREObj.set_BoxForegroundColor", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.SetForeColor(newCol);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
  
	public CBook Book = new CBook();
}
