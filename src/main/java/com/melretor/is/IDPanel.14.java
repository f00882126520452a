package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.Rect;
import com.melretor.doc.IDDocument;
import java.io.Serializable;

public final class IDPanel extends WebFrame implements Serializable {

	public int PanelMode = -1;

	public int NumRows = 0;
	public boolean ShowRowSelector = true;

	public int ListLeft = 0;
	public int ListTop = 0;
	public int ListWidth = 0;
	public int ListHeight = 0;

	public int AttR = 0;

	PField Fields[];
	PGroup Groups[];
	PQuery Queries[];
	boolean[] RDRowSel = new boolean[0];
	
	public int ValidatingRow = -1;
	
	Rect BoundRect;
	boolean iEnableInsertWhenLocked = false;
	

	/*
	 * Object types: -2 the panel itself, -1 the list, 1 Groups, 2 Fields
	 * 
	 * Rectangle parts: 0 Left, 1 Top, 2 Width, 3 Height
	 */
	public int ObjRect(int ObjType, int ObjIndex, int RType, int PanMode) {
		switch (ObjType) {
		case (-2): // The panel itself
			switch (RType) {
			case (2): {
				return (BoundRect != null ? BoundRect.Width
						: MainFrm.ParamsObj().UseRD3 ? Parent.Frames[FrIndex].Width : 0);
			}
			case (3): {
				return (BoundRect != null ? BoundRect.Height
						: MainFrm.ParamsObj().UseRD3 ? Parent.Frames[FrIndex].Height : 0);
			}
			}
			return 0;
		case (-1): // The list
			switch (RType) {
			case (0): {
				return ListLeft;
			}
			case (1): {
				return ListTop;
			}
			case (2): {
				return ListWidth;
			}
			case (3): {
				return ListHeight;
			}
			}
			return 0;
		case (1): // Groups
			switch (RType) {
			case (0): {
				return Groups[ObjIndex].GrpRect(PanMode).Left;
			}
			case (1): {
				return Groups[ObjIndex].GrpRect(PanMode).Top;
			}
			case (2): {
				return Groups[ObjIndex].GrpRect(PanMode).Width;
			}
			case (3): {
				return Groups[ObjIndex].GrpRect(PanMode).Height;
			}
			}
			return 0;
		case (2): // Fields
			switch (RType) {
			case (0): {
				return Fields[ObjIndex].FldRect(PanMode).Left;
			}
			case (1): {
				return Fields[ObjIndex].FldRect(PanMode).Top;
			}
			case (2): {
				return Fields[ObjIndex].FldRect(PanMode).Width;
			}
			case (3): {
				return Fields[ObjIndex].FldRect(PanMode).Height;
			}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Compares with the value ObjRect reports first, so an unchanged value returns before
	 * set_RD(true) marks the panel. Only the panel width/height, the list (mode 0 only), group and
	 * field rectangles are handled. In mode 0 with ShowRowSelector on, every group or field
	 * rectangle has 20 taken off Left just before it is stored: a Left of 120 is stored as 100.
	 */
	public void set_ObjRect(int ObjType, int ObjIndex, int RType, int PanMode, int NewValue) {
		int i, j, delta = 0;
		Rect r = new Rect();

		if (ObjRect(ObjType, ObjIndex, RType, PanMode) == NewValue)
			return;
		set_RD(true);
		switch (ObjType) {
		case (-2): // The panel itself
			switch (RType) {
			case (2): {
				if (BoundRect != null)
					BoundRect.Width = NewValue;
				if (MainFrm.ParamsObj().UseRD3) {
					Parent.Frames[FrIndex].Width = NewValue;
					Parent.Frames[FrIndex].RD3Change(2);
					// A frame whose MinWidth equals MaxWidth and is nonzero has its width pinned,
					// so both limits follow the new width.
					if (Parent.Frames[FrIndex].MinWidth == Parent.Frames[FrIndex].MaxWidth
							&& Parent.Frames[FrIndex].MinWidth != 0) {
						Parent.Frames[FrIndex].MinWidth = NewValue;
						Parent.Frames[FrIndex].MaxWidth = NewValue;
						Parent.Frames[FrIndex].RD3Change(4);
						Parent.Frames[FrIndex].RD3Change(6);
					}
				}
				;
				return;
			}
			case (3): {
				if (BoundRect != null)
					BoundRect.Height = NewValue;
				if (MainFrm.ParamsObj().UseRD3) {
					Parent.Frames[FrIndex].Height = NewValue;
					Parent.Frames[FrIndex].RD3Change(3);
					if (Parent.Frames[FrIndex].MinWidth == Parent.Frames[FrIndex].MaxWidth) {
						Parent.Frames[FrIndex].MinHeight = NewValue;
						Parent.Frames[FrIndex].MaxHeight = NewValue;
						Parent.Frames[FrIndex].RD3Change(5);
						Parent.Frames[FrIndex].RD3Change(7);
					}
				}
				;
				return;
			}
			}
			return;
		case (-1): // The list
			if (PanMode == 0) {
				switch (RType) {
				case (0): {
					ListLeft = NewValue;
					RD3Change(19);
					break;
				}
				// Moving the list top drags along every field that has both 0x20000 and 0x10000
				// set, by the same delta. With ListTop 40 set to 55, delta is 15 and such a
				// field's Top goes from 60 to 75.
				case (1): {
					delta = NewValue - ListTop;
					ListTop = NewValue;

					RD3Change(20);

					for (i = 0; i < Fields.length; i++) {
						if ((Fields[i].Flags & 0x20000) != 0
								&& (Fields[i].Flags & 0x10000) != 0) {
							r = Fields[i].FldRect(PanMode);
							r.Top += delta;
							Fields[i].set_FldRect(PanMode, r);
						}
					}

					// Each group holding at least one such field is shifted once; the break stops
					// a group from moving again for its other fields.
					for (i = 0; i < Groups.length; i++) {
						for (j = 0; j < Fields.length; j++) {
							if (Fields[j].Group == i && (Fields[j].Flags & 0x20000) != 0
									&& (Fields[j].Flags & 0x10000) != 0) {
								r = Groups[i].GrpRect(PanMode);
								r.Top += delta;
								if (PanMode == 0)
									r.Left -= (this.ShowRowSelector ? 20 : 0);
								;
								Groups[i].set_GrpRect(PanMode, r);
								break;
							}
						}
					}

					break;
				}
				case (3): {
					ListHeight = NewValue;
					RD3Change(22);
					break;
				}
				}
				// Runs for every RType in list mode, including ones the switch ignores.
				CalcLayout();
				ScrollRecBy(0, MainFrm);
			}
			break;
		case (1): // Group
			// In mode 0 a group's Left, Top or Width changes only if it holds a field with 0x20000
			// set and 0x10000 clear; Height always applies.
			boolean FirstFldNotList = false;
			if (PanMode == 0) {
				for (i = 0; i < Fields.length; i++)
					if (Fields[i].Group == ObjIndex && (Fields[i].Flags & 0x20000) != 0
							&& (Fields[i].Flags & 0x10000) == 0) {
						FirstFldNotList = true;
						break;
					}
			}
			if (PanMode == 1 || (PanMode == 0 && (FirstFldNotList || RType == 3))) {
				r = Groups[ObjIndex].GrpRect(PanMode);
				switch (RType) {
				case (0): {
					delta = NewValue - r.Left;
					r.Left = NewValue;
					break;
				}
				case (1): {
					delta = NewValue - r.Top;
					r.Top = NewValue;
					break;
				}
				case (2): {
					delta = NewValue - r.Width;
					r.Width = NewValue;
					break;
				}
				case (3): {
					delta = NewValue - r.Height;
					r.Height = NewValue;
					break;
				}
				}
				if (PanMode == 0)
					r.Left -= (this.ShowRowSelector ? 20 : 0);
				Groups[ObjIndex].set_GrpRect(PanMode, r);

				// Moving a group moves all its fields by the same delta, keeping their offsets
				// inside it.
				if (RType == 0 || RType == 1)
					for (int k = 0; k < Fields.length; k++) {
						if (Fields[k].Group == ObjIndex) {
							r = Fields[k].FldRect(PanMode);
							if (RType == 0)
								r.Left += delta;
							else
								r.Top += delta;
							if (PanMode == 0)
								r.Left -= (this.ShowRowSelector ? 20 : 0);
							Fields[k].set_FldRect(PanMode, r);
						}
					}
			}
			;
			break;
		case (2): // Field
			r = Fields[ObjIndex].FldRect(PanMode);
			switch (RType) {
			// For a field with both flags set in mode 0, Left, Top and Height are ignored and
			// delta stays 0; only Width applies.
			case (0): {
				if ((PanMode == 1) || (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
						&& (Fields[ObjIndex].Flags & 0x10000) == 0)) {
					delta = NewValue - r.Left;
					r.Left = NewValue;
				}
				;
				break;
			}
			case (1): {
				if ((PanMode == 1) || (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
						&& (Fields[ObjIndex].Flags & 0x10000) == 0)) {
					delta = NewValue - r.Top;
					r.Top = NewValue;
				}
				;
				break;
			}
			case (2): {
				delta = NewValue - r.Width;
				r.Width = NewValue;
				break;
			}
			case (3): {
				if ((PanMode == 1) || (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
						&& (Fields[ObjIndex].Flags & 0x10000) == 0)) {
					delta = NewValue - r.Height;
					r.Height = NewValue;
				}
				;
				break;
			}
			}
			if (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
					&& (Fields[ObjIndex].Flags & 0x10000) == 0)
				r.Left -= (this.ShowRowSelector ? 20 : 0);
			Fields[ObjIndex].set_FldRect(PanMode, r);

			// Widening such a field pushes every later field with both flags right by the width
			// delta. With Width 80 set to 100, a later field at Left 200 moves to 220.
			if (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
					&& (Fields[ObjIndex].Flags & 0x10000) != 0) {
				for (int k = ObjIndex + 1; k < Fields.length; k++) {
					if ((Fields[k].Flags & 0x20000) != 0
							&& (Fields[k].Flags & 0x10000) != 0) {
						r = Fields[k].FldRect(PanMode);
						r.Left += delta;
						Fields[k].set_FldRect(PanMode, r);
					}
				}
				// Groups are shifted only for a later field outside the changed field's own group,
				// and at most once each.
				for (int l = 0; l < Groups.length; l++)
					for (j = ObjIndex + 1; j < Fields.length; j++)
						if (Fields[j].Group == l) {
							if (Fields[ObjIndex].Group != l
									&& (Fields[j].Flags & 0x20000) != 0
									&& (Fields[j].Flags & 0x10000) != 0) {
								r = Groups[l].GrpRect(PanMode);
								r.Left += delta;
								if (PanMode == 0)
									r.Left -= (this.ShowRowSelector ? 20 : 0);
								Groups[l].set_GrpRect(PanMode, r);
								break;
							}
						}
			}

			// For fields with both flags in mode 0, the group changes by the same delta. Otherwise
			// the group only grows so that it still encloses the field; it never shrinks here.
			if (Fields[ObjIndex].Group != -1) { // Changing group rectangle
				r = Groups[Fields[ObjIndex].Group].GrpRect(PanMode);
				switch (RType) {
				case (0): {
					if (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
							&& (Fields[ObjIndex].Flags & 0x10000) != 0)
						r.Left += delta;
					else if (Fields[ObjIndex].FldRect(PanMode).Left < r.Left)
						r.Left = Fields[ObjIndex].FldRect(PanMode).Left;
					break;
				}
				case (1): {
					if (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
							&& (Fields[ObjIndex].Flags & 0x10000) != 0)
						r.Top += delta;
					else if (Fields[ObjIndex].FldRect(PanMode).Top < r.Top)
						r.Top = Fields[ObjIndex].FldRect(PanMode).Top;
					break;
				}
				case (2): {
					if (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
							&& (Fields[ObjIndex].Flags & 0x10000) != 0)
						r.Width += delta;
					else if (Fields[ObjIndex].FldRect(PanMode).Left + Fields[ObjIndex].FldRect(PanMode).Width > r.Left + r.Width)
						r.Width = Fields[ObjIndex].FldRect(PanMode).Left + Fields[ObjIndex].FldRect(PanMode).Width - r.Left;
					break;
				}
				case (3): {
					if (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
							&& (Fields[ObjIndex].Flags & 0x10000) != 0)
						r.Height += delta;
					else if (Fields[ObjIndex].FldRect(PanMode).Top + Fields[ObjIndex].FldRect(PanMode).Height > r.Top + r.Height)
						r.Height = Fields[ObjIndex].FldRect(PanMode).Top + Fields[ObjIndex].FldRect(PanMode).Height - r.Top;
					break;
				}
				}
				if (PanMode == 0)
					r.Left -= (this.ShowRowSelector ? 20 : 0);
				Groups[Fields[ObjIndex].Group].set_GrpRect(PanMode, r);
			}
		}
	}

	public boolean EnableInsertWhenLocked() {
		return iEnableInsertWhenLocked;
	}

	public void set_EnableInsertWhenLocked(boolean NewValue) {
		if (iEnableInsertWhenLocked != NewValue) {
			iEnableInsertWhenLocked = NewValue;
			set_RD(true);
			RD3Change(50);
		}
	}
	

	/*
	 * iEnableMultipleSel: Specifies whether or not the panel can display a
	 * multiple-row selection bar.
	 */
	boolean iEnableMultipleSel;

	public boolean EnableMultipleSel() {
		return iEnableMultipleSel;
	}

	/**
	 * Hides the selection before clearing the flag, because set_ShowMultipleSel does nothing once
	 * the panel is no longer enabled.
	 */
	public void set_EnableMultipleSel(boolean NewValue) {
		if (EnableMultipleSel() != NewValue) {
			if (!NewValue) 
				set_ShowMultipleSel(false);
			iEnableMultipleSel = NewValue;
			set_RD(true);
			RD3Change(8);
		}
	}

	/*
	 * iShowMultipleSel: Specifies whether or not the multiple-row selection for
	 * the panel is displayed.
	 */
	boolean iShowMultipleSel;

	public boolean ShowMultipleSel() {
		return ShowMultipleSel(true);
	}
	
	/**
	 * Always false when not enabled. When flCheckLayout is true, it is also false outside
	 * PanelMode 0.
	 */
	public boolean ShowMultipleSel(boolean flCheckLayout) {
		return (!EnableMultipleSel() || (flCheckLayout && PanelMode != 0)) ? false: iShowMultipleSel;
	}

	public void set_ShowMultipleSel(boolean NewValue) {
		set_ShowMultipleSel(NewValue, false);
	}

	public void set_ShowMultipleSel(boolean NewValue, boolean UserOperation) {
		if (EnableMultipleSel() && NewValue != ShowMultipleSel()) {
			IDVariant Cancel = new IDVariant(false);
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 63,
						"IDPanel.OnShowMultipleSelection", "Panel " + this.GetDTTCaption() + ": fire OnShowMultipleSelection event");
			// A handler can set Cancel to keep the old value. set_RD and RD3Change still run when
			// the change is cancelled.
			Parent.OnShowMultipleSelection(this, new IDVariant(NewValue), Cancel, new IDVariant(UserOperation));
			if (Cancel.isFalse()) {
				iShowMultipleSel = NewValue;
			} else {
				if (MainFrm != null)
					MainFrm.DTTObj.AddMsg(3, iGuid, 77,
							"IDPanel.OnShowMultipleSelection", "Panel " + this.GetDTTCaption() + ": ShowMultipleSelection canceled");
			}
			set_RD(true);
			RD3Change(7);
		}
	}

	/*
	 * iActiveMultipleSel: the multiple selection is active only in list mode
	 * (PanelMode 0).
	 * 
	 * Absolute row position = Queries[0].GetAttRecNumber() + AttR
	 */
	boolean iActiveMultipleSel;

	public boolean ActiveMultipleSel() {
		if (!EnableMultipleSel() || PanelMode != 0)
			return false;
		return iActiveMultipleSel;
	}

	public void set_ActiveMultipleSel(boolean NewValue) {
		if (EnableMultipleSel() && NewValue != ActiveMultipleSel()) {
			iActiveMultipleSel = NewValue;
			set_RD(true);
		}
	}
	
	boolean SelectedRows[] ;


	boolean iSelectAllOnlyVisible;

	public boolean SelectAllOnlyVisible() {
		return iSelectAllOnlyVisible;
	}

	public void set_SelectAllOnlyVisible(boolean NewValue) {
		if (SelectAllOnlyVisible() != NewValue) {
			iSelectAllOnlyVisible = NewValue;
			RD3Change(48);
		}
	}

	public boolean IsRowSelected() {
		return IsRowSelected(-1);
	}

	/**
	 * NumRow is 1-based, and -1 means the current row. ValidatingRow, when set, replaces AttR. If
	 * the record number is below 1 during validation, NumRow stays -1 and the result is false. Any
	 * exception is logged and gives false.
	 */
	public boolean IsRowSelected(int NumRow) {
		try {
			if (NumRow == -1)
				if (ValidatingRow != -1) {
					if (Queries[0].GetAttRecNumber() >= 1)
						NumRow = Queries[0].GetAttRecNumber() + ValidatingRow;
				} else {
					NumRow = Queries[0].GetAttRecNumber() + AttR;
				}
			if (NumRow <= 0)
				return false;
			if (IsDO()) {
				if (NumRow <= Queries[0].RecordCount() && Queries[0].IDColl != null) {
					// UIMode is switched on only for the positioning and then restored to its
					// previous state.
					boolean WasUI = Queries[0].IDColl.UIMode();
					if (!WasUI)
						Queries[0].IDColl.set_UIMode(true);
					Queries[0].IDColl.set_AbsolutePosition(NumRow);
					IDDocument d = Queries[0].IDColl.GetAt();
					if (!WasUI)
						Queries[0].IDColl.set_UIMode(false);
					if (d != null)
						return d.Selected();
				}
				return false;
			} else {
				// SelectedRows holds row N at index N-1.
				return SelectedRows[NumRow-1];
			}
		} catch (Exception e) {
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(1, iGuid, 191,
						"IDPanel.IsRowSelected", "Panel " + this.GetDTTCaption() + ": can't read the "
								+ (NumRow != -1 ? "row " + NumRow : "current row") + " selected property - " + e.getMessage());
		}
		return false;
	}

	public void SetRowSelected(boolean sel) {
		SetRowSelected(sel, -1, true);
	}

	public void SetRowSelected(boolean sel, int NumRow) {
		SetRowSelected(sel, NumRow, true);
	}

	public void SetRowSelected(boolean sel, int NumRow, boolean rd3) {
		try {
			if (NumRow == -1) // current row
				if (ValidatingRow != -1) {
					if (Queries[0].GetAttRecNumber() >= 1)
						NumRow = Queries[0].GetAttRecNumber() + ValidatingRow;
				} else {
					NumRow = Queries[0].GetAttRecNumber() + AttR;
				}
			// No event and no change happen when the row already has the requested state.
			if (NumRow > 0 && IsRowSelected(NumRow) != sel) {
				
				IDVariant Cancel = new IDVariant(0L);
				FireOnChangeSelection(NumRow, sel, false, false, Cancel);
				if (Cancel.isFalse())
					if (IsDO()) {
						if (NumRow <= Queries[0].RecordCount() && Queries[0].IDColl != null) {
							boolean WasUI = Queries[0].IDColl.UIMode();
							if (!WasUI)
								Queries[0].IDColl.set_UIMode(true);
							Queries[0].IDColl.set_AbsolutePosition(NumRow);
							IDDocument d = Queries[0].IDColl.GetAt();
							if (!WasUI)
								Queries[0].IDColl.set_UIMode(false);
							if (d != null)
								d.set_Selected(sel);
						}
					} else {
						SelectedRows[(int)(NumRow-1)] = sel;

					}
				if(rd3){
					RD3Event ev = MainFrm.RD3AddEvent("mulsel", GetRD3Ident());
					ev.SetAttribute("row", Integer.toString(NumRow));
					// Reports the state actually left: when cancelled, the opposite of sel, which
					// is the unchanged value.
					ev.SetAttribute("value", (Cancel.isFalse() ? (sel ? "1" : "0") : (sel ? "0" : "1")));
				}
				// Marks the row for redraw only when it lies inside the NumRows rows shown from
				// the current record number.
				if(NumRow - Queries[0].GetAttRecNumber() >= 0 && NumRow - Queries[0].GetAttRecNumber()<NumRows)
					RDRowSel[NumRow - Queries[0].GetAttRecNumber()] = true;
			}
		} catch (Exception e) {
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(1, iGuid, 192, "IDPanel.SetRowSelected",
						"Panel "+ this.GetDTTCaption()+": can't " + (sel?"select":"deselect")+" the "+(NumRow != -1 ? "row " + NumRow : "current row")+" - "+e.getMessage());
		}
	}
	/**
	 * sel 0 clears every row, 1 inverts each row, and any other value selects all.
	 */
	public void ChangeSelection(int sel){
		RD3Event ev = MainFrm.RD3AddEvent("mulsel", GetRD3Ident());
		ev.SetAttribute("row", "-1");
		ev.SetAttribute("value", Integer.toString(sel));
		
		for(int i = 1; i <= Queries[0].RecordCount(); i++){
			boolean value;
			switch (sel) {
			case 0:
				value = false;
				break;
			case 1:
				// Read before the row is changed, so each row flips exactly once.
				value = !IsRowSelected(i);
				break;

			default:
				value = true;
				break;
			}
			
			// With SelectAllOnlyVisible, only the displayed window is changed. ActualPosition 25,
			// AttR 4 and NumRows 10 give rows 21 to 30.
			if(!SelectAllOnlyVisible() || 
					(i >= ActualPosition() - AttR && i < (ActualPosition() - AttR + NumRows))){
				// Passes rd3 false so no per-row event is sent here. Only rows whose final state
				// differs from the requested one, because they were skipped or cancelled, get
				// their own event below.
				SetRowSelected(value,i, false);
			}
			if(value != IsRowSelected(i)){
				RD3Event evRow = MainFrm.RD3AddEvent("mulsel", GetRD3Ident());
				evRow.SetAttribute("row", Integer.toString(i));
				evRow.SetAttribute("value", IsRowSelected(i) ? "1" : "0");
			}
		}
		IDVariant Cancel = new IDVariant(0L);
		// A single OnChangeSelection with row -1 covers the whole bulk change.
		FireOnChangeSelection(-1, false, true, false, Cancel);
		
		SetRDRowSel(-1, true);
	}

}
