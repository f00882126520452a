package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.doc.IDDocument;
import java.io.Serializable;

public final class IDPanel extends WebFrame implements Serializable {
	int iStatus = 0;
	public int Flags = 0;
	public int PanelMode = -1;
	public int NumRows = 0;
	public int DynamicRows = 0;
	boolean DisableNotification = false;
	int OriginalListHeight = 0;
	public int AttR = 0;
	PField[] Fields;
	PPage[] Pages;
	PGroup[] Groups;
	PQuery[] Queries;
	boolean[] RDRowSel = new boolean[0]; // which rows are selected
	public boolean FinalUpdate = false;
	boolean iActiveMultipleSel;
	public boolean ForceSendPosition = false;
	public boolean DisableLookups = false;
	private boolean RD3Changed = false;

	/**
	 * One change flag per property index; every set flag is passed to SetRD3Property and then
	 * cleared in RD3RenderDifferences.
	 */
	private BitArray RD3PropChg = new BitArray(58);
	// One flag per row, telling whether the row values have already been sent in list mode
	protected BitArray RD3ListCache = null;
	// One flag per row, telling whether the row values have already been sent in form mode
	protected BitArray RD3FormCache = null;
	protected int[] RD3UpdateCount = null;
	public int RowSelectEventDef = 7; // property name "rck"
	public int ScrollEventDef = 7; // property name "sck"
	public int ToolbarEventDef = 7; // property name "tck"
	public int PageClickEventDef = 7; // property name "pck"
	public int MultiSelEventDef = 3; // property name "mse"
	public int FocusEventDef = 1; // property name "fed"
	public int TextSelectionEventDef = 3; // property name "tsk"
	public int MouseOverEventDef = 1; // property name "moe"
	public String ChangeLayoutAnimationDef = null; // property name "cla"
	public String QBETipAnimationDef = null; // property name "qta"
	private boolean RD3Sendmulti = false;
	public boolean ResOnlyVisFlds = false;
	public boolean iSearchInContent = true;
	public boolean AllowMasterPanelNav = true;

	/** Identifies the group to which the field belongs, or -1 if the index is out of range. */
	public int GetFieldGroup(int FldIdx) {
		if (FldIdx >= 0 && FldIdx < UFields())
			return bFields(FldIdx).Group;
		else
			return -1;
	}

	/** Identifies the IdxPanel of the field, or -2 if the index is out of range. */
	public int GetFieldIdxPanel(int FldIdx) {
		if (FldIdx >= 0 && FldIdx < UFields())
			return bFields(FldIdx).IdxPanel;
		else
			return -2;
	}

	/** Identifies the DataType of the field, or -1 if the index is out of range. */
	public int GetFieldDataType(int FldIdx) {
		if (FldIdx >= 0 && FldIdx < UFields())
			return bFields(FldIdx).DataType;
		else
			return -1;
	}

	/**
 * Internal.
 * Finds the document into the query and positions the panel on it.
 */
	public void FindDocument(IDDocument d) {
		if (Queries[0].IDColl != null) {
			// ShowHid is turned off only for the lookup and is put back before the panel is
			// repositioned.
			boolean oShowHid = Queries[0].IDColl.ShowHid;
			Queries[0].IDColl.ShowHid = false;
			int i = Queries[0].IDColl.FindDoc(d);
			Queries[0].IDColl.ShowHid = oShowHid;
			// Only a positive result is treated as a position in the result; anything else leaves
			// the panel where it is.
			if (i > 0) {
				Parent.FocusPriority = 0;
				set_ActualPosition(i); // i is now the position in the result
				SetInput();
			}
		}
	}

	/**
 * Searches for a record that has "c1" equal to v1 and positions into that record (if it exists). If there is no such
 * record the current record is unchanged. The search starts from the first record.

 * @param c1  c1.intValue() is the index of the panel field you wish to compare to v1.
 * @param v1  v1 is a IDVariant containing the value to search for.

 * @return IDVariant   If successful, the function returns the ActualPosition() of the record retrieved. Otherwise it returns 0.
 **/

	public IDVariant FindRecord(IDVariant c1, IDVariant v1) {
		return FindRecord(c1, v1, (IDVariant) null, (IDVariant) null, (IDVariant) null, (IDVariant) null,
				(IDVariant) null, (IDVariant) null, (IDVariant) null, (IDVariant) null);
	}

	/**
 * Searches for a record that has "c1" equal to v1 and "c2" equal to v2 and positions into that record
 * (if it exists). If there is no such record the current record is unchanged. The search starts from the first record.

 * @param c1  c1.intValue() is the index of the panel field you wish to compare to v1.
 * @param v1  v1 is a IDVariant containing the value to search for.
 * @param c2  c2.intValue() is the index of the panel field you wish to compare to v2.
 * @param v2  v2 is a IDVariant containing the value to search for.

 * @return IDVariant   If successful, the function returns the ActualPosition() of the record retrieved. Otherwise it returns 0.
 **/

	public IDVariant FindRecord(IDVariant c1, IDVariant v1, IDVariant c2, IDVariant v2) {
		return FindRecord(c1, v1, c2, v2, (IDVariant) null, (IDVariant) null, (IDVariant) null, (IDVariant) null,
				(IDVariant) null, (IDVariant) null);
	}

	/**
 * Searches for a record that has "c1" equal to v1, "c2" equal to v2 and "c3" equal to v3, positions into that
 * record (if it exists). If there is no such record the current record is unchanged. The search starts from the first record.

 * @param c1  c1.intValue() is the index of the panel field you wish to compare to v1.
 * @param v1  v1 is a IDVariant containing the value to search for.
 * @param c2  c2.intValue() is the index of the panel field you wish to compare to v2.
 * @param v2  v2 is a IDVariant containing the value to search for.
 * @param c3  c3.intValue() is the index of the panel field you wish to compare to v3.
 * @param v3  v3 is a IDVariant containing the value to search for.

 * @return IDVariant   If successful, the function returns the ActualPosition() of the record retrieved. Otherwise it returns 0.
 **/

	public IDVariant FindRecord(IDVariant c1, IDVariant v1, IDVariant c2, IDVariant v2, IDVariant c3, IDVariant v3) {
		return FindRecord(c1, v1, c2, v2, c3, v3, (IDVariant) null, (IDVariant) null, (IDVariant) null, (IDVariant) null);
	}

	/**
 * Searches for a record that has "c1" equal to v1, "c2" equal to v2, "c3" equal to v3 and "c4" equal to v4,
 * positions into that record (if it exists). If there is no such record the current record is unchanged.
 * The search starts from the first record.

 * @param c1  c1.intValue() is the index of the panel field you wish to compare to v1.
 * @param v1  v1 is a IDVariant containing the value to search for.
 * @param c2  c2.intValue() is the index of the panel field you wish to compare to v2.
 * @param v2  v2 is a IDVariant containing the value to search for.
 * @param c3  c3.intValue() is the index of the panel field you wish to compare to v3.
 * @param v3  v3 is a IDVariant containing the value to search for.
 * @param c4  c4.intValue() is the index of the panel field you wish to compare to v4.
 * @param v4  v4 is a IDVariant containing the value to search for.

 * @return IDVariant   If successful, the function returns the ActualPosition() of the record retrieved. Otherwise it returns 0.
 **/

	public IDVariant FindRecord(IDVariant c1, IDVariant v1, IDVariant c2, IDVariant v2, IDVariant c3, IDVariant v3,
			IDVariant c4, IDVariant v4) {
		return FindRecord(c1, v1, c2, v2, c3, v3, c4, v4, (IDVariant) null, (IDVariant) null);
	}

	/**
 * Searches for a record that has "c1" equal to v1, "c2" equal to v2, "c3" equal to v3, "c4" equal to v4 and "c5" equal
 * to v5, positions into that record (if it exists). If there is no such record the current record is unchanged.
 * The search starts from the first record.

 * @param c1  c1.intValue() is the index of the panel field you wish to compare to v1.
 * @param v1  v1 is a IDVariant containing the value to search for.
 * @param c2  c2.intValue() is the index of the panel field you wish to compare to v2.
 * @param v2  v2 is a IDVariant containing the value to search for.
 * @param c3  c3.intValue() is the index of the panel field you wish to compare to v3.
 * @param v3  v3 is a IDVariant containing the value to search for.
 * @param c4  c4.intValue() is the index of the panel field you wish to compare to v4.
 * @param v4  v4 is a IDVariant containing the value to search for.
 * @param c5  c5.intValue() is the index of the panel field you wish to compare to v5.
 * @param v5  v5 is a IDVariant containing the value to search for.

 * @return IDVariant   If successful, the function returns the ActualPosition() of the record retrieved. Otherwise it returns 0.
 **/

	public IDVariant FindRecord(IDVariant c1, IDVariant v1, IDVariant c2, IDVariant v2, IDVariant c3, IDVariant v3,
			IDVariant c4, IDVariant v4, IDVariant c5, IDVariant v5) {
		// The starting position and row offset are saved because the scan below moves the current
		// record; both are put back before the result is applied.
		int ap = ActualPosition();
		int ar = AttR;
		boolean found = false;
		int i;

		if (IsShowingGrouping())
			set_SelectedRow(0);
		DisableNotification = true;
		DisableLookups = true;
		// c1 must not be null and every index must be a valid Fields index; unlike GetFieldGroup,
		// no range check is made here. Lookups stay off during the scan unless a compared field
		// has IdxPanel > 0.
		if (Fields[c1.intValue()].IdxPanel > 0)
			DisableLookups = false;
		else if (c2 != null && Fields[c2.intValue()].IdxPanel > 0)
			DisableLookups = false;
		else if (c3 != null && Fields[c3.intValue()].IdxPanel > 0)
			DisableLookups = false;
		else if (c4 != null && Fields[c4.intValue()].IdxPanel > 0)
			DisableLookups = false;
		else if (c5 != null && Fields[c5.intValue()].IdxPanel > 0)
			DisableLookups = false;
		// Positions are 1-based. A null cN ends the conditions, so any later pairs are ignored
		// even if they are set (for example, c3 null skips c4 and c5).
		for (i = 1; i <= Queries[0].RecordCount(); i++) {
			set_ActualPosition(i);
			if (Fields[c1.intValue()].bValues(AttR).Value.equals(v1))
				if (c2 == null
						|| Fields[c2.intValue()].bValues(AttR).Value.equals(v2)
								&& (c3 == null
										|| Fields[c3.intValue()].bValues(AttR).Value.equals(v3)
												&& (c4 == null
														|| Fields[c4.intValue()].bValues(AttR).Value.equals(v4)
																&& (c5 == null || Fields[c5.intValue()].bValues(AttR).Value
																		.equals(v5)))))
					found = true;
			if (found)
				break;
		}
		// The panel first moves to ap - ar and then to ap so that the saved offset is used to
		// rebuild the starting position. For example, ap = 25 and ar = 3 gives a move to 22 and
		// then to 25.
		set_ActualPosition(ap - ar);
		Parent.FocusPriority = 0;
		set_ActualPosition(ap);
		if (IsShowingGrouping())
			set_SelectedRow(ar);
		DisableNotification = false;
		DisableLookups = false;
		if (found) {
			Parent.FocusPriority = 0;
			set_ActualPosition(i);
			if (IsShowingGrouping()) {
				set_SelectedRow(0);
				ForceSendPosition = true;
			}
			SetInput();
			return new IDVariant(i);
		}
		// The not-found result is a long zero, while the found result is built from an int.
		return new IDVariant(0l);
	}

	/**
	 * Tells whether the active row must stay fixed while the panel is scrolled. Requires
	 * <code>MainFrm.ParamsObj().PanelFixActiveRowWhenScrolled</code> and is never active for mobile, bootstrap,
	 * ionic or fluid panels.
	 */
	public boolean IsPanelFixActiveRowWhenScrolled() {
		if (!MainFrm.ParamsObj().PanelFixActiveRowWhenScrolled)
			return false;
		if (MainFrm.IsMobile() || MainFrm.IsBootstrap() || MainFrm.IsIonic() || IsFluidPanel())
			return false;
		return true;
	}

	protected void RD3Change(int idx) {
		RD3Change(idx, true);
	}

	// Marks a property as changed; for row count changes the row caches are resized too
	protected void RD3Change(int idx, boolean value) {
		RD3PropChg.set(idx, value);
		RD3Changed = true;
		// The row count has changed, so both caches are resized to the current number of rows.
		// This is 1 when Status() is 1; otherwise it is RecordCount() + NumRows, for example 40
		// records and 10 rows give 50. RD3FormCache is expected to exist whenever RD3ListCache
		// does.
		if ((idx == 2 || idx == 32) && RD3ListCache != null) {
			int nvalues = 1;
			if (Status() != 1)
				nvalues = Queries[0].RecordCount() + NumRows;
			// Shrinking keeps the first nvalues flags. Growing keeps every flag and leaves the new
			// rows unsent.
			if (RD3ListCache.length() > nvalues) {
				BitArray temp = new BitArray(nvalues);
				temp.or(RD3ListCache.get(0, nvalues));
				RD3ListCache = temp;
			}
			if (RD3ListCache.length() < nvalues) {
				BitArray temp = new BitArray(nvalues);
				temp.or(RD3ListCache);
				RD3ListCache = temp;
			}
			if (RD3FormCache.length() > nvalues) {
				BitArray temp = new BitArray(nvalues);
				temp.or(RD3FormCache.get(0, nvalues));
				RD3FormCache = temp;
			}
			if (RD3FormCache.length() < nvalues) {
				BitArray temp = new BitArray(nvalues);
				temp.or(RD3FormCache);
				RD3FormCache = temp;
			}
		}
		// RD3UpdateCount only grows with RecordCount(), never shrinks, and new entries start at
		// zero.
		if (idx == 32 && Queries[0].IDColl != null && MainFrm.ParamsObj().UseRD3) {
			if (RD3UpdateCount == null)
				RD3UpdateCount = new int[Queries[0].RecordCount()];
			else if (RD3UpdateCount.length < Queries[0].RecordCount()) {
				int[] temp = new int[Queries[0].RecordCount()];
				System.arraycopy(RD3UpdateCount, 0, temp, 0, RD3UpdateCount.length);
				RD3UpdateCount = temp;
			}
		}
	}

	@Override
	public String GetRD3Name() {
		return "pan";
	}

	/**
	 * "frame" yields the plain identifier. Any other obj except "toolbar" is appended as ":obj".
	 * For the toolbar, cmd is one command bit, and an unlisted cmd adds no suffix.
	 */
	public String GetRD3Ident(String obj, int cmd) {
		if (obj.equals("frame")) {
			return GetRD3Ident();
		} else {
			String suffix = "";
			if (!obj.equals("toolbar")) {
				suffix = obj;
			} else {
				switch (cmd) {
				case 1:
					suffix = "formlist";
					break;
				case 2:
					suffix = "search";
					break;
				case 4:
					suffix = "find";
					break;
				case 8:
					suffix = "new";
					break;
				case 16:
					suffix = "del";
					break;
				case 32:
					suffix = "cancel";
					break;
				case 64:
					suffix = "refresh";
					break;
				case 128:
					suffix = "save";
					break;
				case 256:
					suffix = "dupl";
					break;
				case 16384:
					suffix = "print";
					break;
				case 32768:
					suffix = "group";
					break;
				case 65536:
					suffix = "attach";
					break;
				case 131072:
					suffix = "csv";
					break;
				case 262144:
					suffix = "custom0";
					break;
				case 524288:
					suffix = "custom1";
					break;
				case 1048576:
					suffix = "custom2";
					break;
				case 2097152:
					suffix = "custom3";
					break;
				case 4194304:
					suffix = "custom4";
					break;
				case 8388608:
					suffix = "custom5";
					break;
				case 16777216:
					suffix = "custom6";
					break;
				case 33554432:
					suffix = "custom7";
					break;
				// custom8 to custom15 use negative values instead of further positive bits.
				case -1:
					suffix = "custom8";
					break;
				case -2:
					suffix = "custom9";
					break;
				case -4:
					suffix = "custom10";
					break;
				case -8:
					suffix = "custom11";
					break;
				case -16:
					suffix = "custom12";
					break;
				case -32:
					suffix = "custom13";
					break;
				case -64:
					suffix = "custom14";
					break;
				case -128:
					suffix = "custom15";
					break;
				case 1073741824:
					suffix = "top";
					break;
				}
			}
			return GetRD3Ident() + (suffix.length() > 0 ? ":" + suffix : "");
		}
	}

	@Override
	protected XMLNode RD3RenderDifferences(XMLNode mynode, XMLNode pnode, boolean fulltree) {
		DTTTrace(MainFrm);
		boolean diff = RD3Changed;
		if (fulltree)
			if (DynamicRows > 0 && (MainFrm.IsMobile() || MainFrm.IsBootstrap() || IsFluidPanel()) && PanelMode == 1
					&& NumRows == 1)
				OriginalListHeight = 0;
		// Row values are sent one row at a time only on partial updates; a full tree sends them
		// through the field rendering below.
		boolean FValues = !fulltree;
		XMLNode retval = super.RD3RenderDifferences(mynode, pnode, fulltree);
		if (mynode == null)
			mynode = retval;
		diff |= retval != null;
		// A node is created here only if the base class returned none but panel properties still
		// need to be written.
		if (mynode == null && RD3Changed) {
			mynode = pnode.AddNewElement("chg");
			mynode.SetAttribute("id", GetRD3Ident());
			retval = mynode;
		}
		if (fulltree || RD3Changed) {
			for (int i = 0; i < RD3PropChg.length(); i++) {
				if (RD3PropChg.get(i) || fulltree)
					SetRD3Property(i, mynode, fulltree);
			}
			RD3Changed = false;
			RD3PropChg.set(0, RD3PropChg.length(), false);
		}
		// Each event or animation attribute is written only when it differs from the initial value
		// of its field, so the client must use the same defaults.
		if (fulltree) {
			if (RowSelectEventDef != 7)
				mynode.SetAttribute("rck", Integer.toString(RowSelectEventDef));
			if (ScrollEventDef != 7)
				mynode.SetAttribute("sck", Integer.toString(ScrollEventDef));
			if (ToolbarEventDef != 7)
				mynode.SetAttribute("tck", Integer.toString(ToolbarEventDef));
			if (PageClickEventDef != 7)
				mynode.SetAttribute("pck", Integer.toString(PageClickEventDef));
			if (FocusEventDef != 1)
				mynode.SetAttribute("fed", Integer.toString(FocusEventDef));
			if (MouseOverEventDef != 1)
				mynode.SetAttribute("moe", Integer.toString(MouseOverEventDef));
			if (TextSelectionEventDef != 3)
				mynode.SetAttribute("tsk", Integer.toString(TextSelectionEventDef));
			int multiSel = MultiSelEventDef;
			// Bit 0x4 carries the active multiple selection. For example, 3 | 4 = 7 differs from
			// the default and is sent.
			if (iActiveMultipleSel)
				multiSel |= 0x4;
			if (multiSel != 3)
				mynode.SetAttribute("mse", Integer.toString(multiSel));
			if (ChangeLayoutAnimationDef != null)
				mynode.SetAttribute("cla", ChangeLayoutAnimationDef);
			if (QBETipAnimationDef != null)
				mynode.SetAttribute("qta", QBETipAnimationDef);
			// rvf is written only when true, and ssc and amp only when false, so they always carry
			// "1", "0" and "0".
			if (ResOnlyVisFlds)
				mynode.SetAttribute("rvf", ResOnlyVisFlds ? "1" : "0");
			if (MainFrm.RD3CanOWA && !IsIMDB() && Queries[0].MstTableName != null)
				mynode.SetAttribute("dsn", (IsDO() ? "DO" : "DB") + ":" + Queries[0].MstTableName);
			if ((Flags & 0x10000) > 0)
				mynode.SetAttribute("qbf", "1");
			if (Queries[0].IsDO)
				mynode.SetAttribute("ido", "1");
			if (!iSearchInContent)
				mynode.SetAttribute("ssc", iSearchInContent ? "1" : "0");
			if (!AllowMasterPanelNav)
				mynode.SetAttribute("amp", AllowMasterPanelNav ? "1" : "0");
		}
		int np, nr;
		// range of rows currently shown
		np = Queries[0].GetAttRecNumber() - 1;
		nr = NumRows;
		if (Status() == 1) {
			np = 0;
			nr = 1;
			if (RD3ListCache.length() == 0)
				nr = 0;
		}
		if (FValues) {
			boolean inv;
			inv = false;
			// inv becomes true when any shown row has not been sent yet in the current mode; a
			// negative np skips the check.
			for (int i = 0; i < nr && np >= 0 && !inv; i++) {
				if (PanelMode == 0)
					inv |= !RD3ListCache.get(np + i);
				else
					inv |= !RD3FormCache.get(np + i);
			}
			if (inv) {
				if (mynode == null) {
					mynode = pnode.AddNewElement("chg");
					mynode.SetAttribute("id", GetRD3Ident());
					retval = mynode;
				}
				for (int i = 0; i < Fields.length; i++) {
					PField f = Fields[i];
					if (PanelMode == 0) {
						// In list mode field 0 is always sent, even without the 0x20000 list flag.
						boolean flForce = (i == 0 && (f.Flags & 0x20000) == 0);
						if (flForce || (f.Flags & 0x20000) != 0 && f.IdxPanel >= 0) {
							XMLNode fn = mynode.AddNewElement("fvl");
							fn.SetAttribute("id", f.GetRD3Ident());
							for (int j = 0; j < nr; j++) {
								if (!RD3ListCache.get(np + j)) {
									boolean oldRS = false;
									if (flForce)
										oldRS = f.Values[j].GetRD3Changed(8);
									boolean oldVS = f.Values[j].GetRD3Changed(9);
									f.Values[j].RD3RenderDifferences(fn, true);
									if (flForce)
										f.Values[j].RD3Change(8, oldRS);
									if (oldVS)
										f.Values[j].RD3Change(9);
								}
							}
						}
					} else if ((f.Flags & 0x40000) != 0 && f.IdxPanel >= 0 && !RD3FormCache.get(np)) {
						XMLNode fn = mynode.AddNewElement("fvl");
						fn.SetAttribute("id", f.GetRD3Ident());
						boolean oldVS = f.Values[0].GetRD3Changed(9);
						f.Values[0].RD3RenderDifferences(fn, true);
						if (oldVS)
							f.Values[0].RD3Change(9);
					}
				}
				if (Queries[0].IsDO && EnableMultipleSel()) {
					if (Queries[0].IDColl != null)
						Queries[0].IDColl.set_UIMode(true);
					for (int j = 0; j < nr; j++) {
						if (!RD3ListCache.get(np + j)) {
							IDDocument d = GetDocument(j);
							if (d != null && (Flags & 0x80000) != 0) {
								RD3Event ev = MainFrm.RD3AddEvent("mulsel", GetRD3Ident());
								// Row numbers sent to the client are 1-based.
								ev.SetAttribute("row", Integer.toString(np + j + 1));
								ev.SetAttribute("value", d.Selected() ? "1" : "0"); // selected document
							}
						}
					}
					if (Queries[0].IDColl != null)
						Queries[0].IDColl.set_UIMode(false);
				}
			}
		}
		XMLNode pn;
		pn = fulltree ? mynode : pnode;
		if (fulltree && Queries[0].IDColl != null)
			Queries[0].IDColl.set_UIMode(true);
		// When there are more records than rows, the dynamic row count is raised and the list is
		// scrolled back to the top.
		if (MainFrm.RD3EnableOWA && Queries[0].RecordCount() > NumRows) {
			SetDynRows(1000, false);
			UpdateDynRows(Queries[0].RecordCount());
			ScrollRecTo(0, MainFrm);
		}
		int i;
		boolean flUpdRowSel = false;
		// flUpdRowSel is true if any row is selected; it is passed to field 0 only.
		for (i = 0; i < RDRowSel.length && !flUpdRowSel; i++)
			flUpdRowSel |= RDRowSel[i];
		for (i = 0; i < Fields.length; i++) {
			// Field 0 is always rendered. In list mode the other fields need 0x20000 and in form
			// mode they need 0x40000; any other field is rendered only in a full tree.
			if (PanelMode == 0 && (Fields[i].Flags & 0x20000) != 0 || i == 0) {
				diff |= Fields[i].RD3RenderDifference(pn, fulltree, flUpdRowSel && i == 0);
			} else if (PanelMode == 1 && (Fields[i].Flags & 0x40000) != 0)
				diff |= Fields[i].RD3RenderDifference(pn, fulltree, flUpdRowSel && i == 0);
			else if (fulltree)
				diff |= Fields[i].RD3RenderDifference(pn, fulltree, flUpdRowSel && i == 0);
		}
		if (fulltree && Queries[0].IDColl != null)
			Queries[0].IDColl.set_UIMode(false);
		for (i = 0; i < Pages.length; i++)
			diff |= Pages[i].RD3RenderDifference(pn, fulltree);
		for (i = 0; i < Groups.length; i++)
			diff |= Groups[i].RD3RenderDifference(pn, fulltree);
		// mark the shown rows as already sent
		if (diff && RD3ListCache != null) {
			for (int r = 0; r < nr && np >= 0; r++) {
				if (PanelMode == 1)
					RD3FormCache.set(np + r, true);
				else
					RD3ListCache.set(np + r, true);
			}
		}
		if ((RD3Sendmulti || (fulltree && !Queries[0].IsDO && iStatus != 1)) && EnableMultipleSel()
				&& (Flags & 0x80000) != 0)
			RD3SendMultiselection();
		FinalUpdate = false;
		// null tells the caller that nothing changed.
		return diff ? retval : null;
	}

}
