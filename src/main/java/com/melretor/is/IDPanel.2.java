package com.melretor.is;
import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Panel wrapper. Queries[0] is the master query, and most row indexes here are relative to the
 * first visible record.
 */
public final class IDPanel extends WebFrame implements Serializable {
	int iStatus = 0; // Panel status

	public int Flags = 0; // User Flags

	public int PanelMode = -1; // Layout
	
	public int NumRows = 0; // Max number of rows displayed

	public boolean Freezed = false; // When set, the panel is not updated

	public int AttR = 0; // Active row

	PField[] Fields; // Panel Fields

	PPage[] Pages; // Panel Pages

	PGroup[] Groups; // Panel Groups
	PQuery[] Queries; // The first one in the array is the Master Query

	PField[] MasterFields;

	ArrayList SortingList = new ArrayList<>(); // stores current sort order

	boolean AutoSaveSamFl = false; // auto save in progress

	IMDBObj IMDB;

	int MstTblIndex = 0;

	public boolean UseIMDB;

	boolean WasHidden = false; // Panel was not visible when Param was
								// changed

	boolean RDScrollbar = false; // keeps track of find by scroll bar

	int MaxRowsOrg = 0;

	boolean[] SelectedRows;

	public ArrayList GroupingList = new ArrayList<>();

	public PListGroup GroupRoot;

	public boolean SendPositions = false;

	protected BitArray RD3ListCache = null;

	protected BitArray RD3FormCache = null;

	private boolean RD3Sendmulti = false;

	public boolean AllowMasterPanelNav = true;

	public int InitStatus = 1;

	/**
	 * Returns false when the command is cancelled or refused, and true once it has been
	 * dispatched. The OnPanelCommand handler runs before any check, so it can cancel every
	 * command.
	 */
	public boolean PanelCommand(int CmdIdx, int CmdType, boolean flUser) {
		IDVariant Cancel = new IDVariant();

		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(
					3,
					iGuid,
					63,
					"IDPanel.OnPanelCommand",
					"Panel " + GetDTTCaption() + ": received command " + DecodeCommand(CmdIdx) + "; fire OnPanelCommand event" + (flUser ? " (USER operation)" : ""));
		
		Parent.OnPanelCommand(this, new IDVariant(CmdIdx), Cancel, new IDVariant(flUser));

		if (Cancel.isTrue()) {
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 77,
						"IDPanel.OnPanelCommand", "Panel " + GetDTTCaption()
								+ ": command canceled");
			return false;
		}
		
		// Navigation is blocked while the master document has changes
		if (CmdIdx == 1073741824 && !AllowMasterPanelNav && Queries[0] != null && Queries[0].IsDO && Queries[0].IsMasterDO) {
			boolean isdomod = false;
			
			// The collection's modified flag takes precedence. The single document is only checked
			// when there is no collection.
			if (Queries[0].IDColl != null)
				isdomod = Queries[0].IDColl.IsModified();
			else
			{
				IDDocument Doc = GetDocument();
				
				if (Doc != null)
					isdomod = Doc.IsModified();
			}
			
			if (isdomod) {
				if (MainFrm != null)
					MainFrm.DTTObj.AddMsg(2, iGuid, 77,
							"IDPanel.OnPanelCommand", "Panel " + GetDTTCaption()
									+ ": can't navigate (master document has changed and AllowMasterPanelNav parameter is false)");
				return false;
			}
		}

		switch (CmdIdx) {
		
		case 1:
			// Toggles between list (0) and form (1) layout.
			set_Layout(PanelMode == 0 ? 1 : 0);
			SendPositions = true;
			break;

		case 2:
			// QBE status cannot be entered while list QBE is active.
			if (UseListQBEEnabled()) {
				if (MainFrm != null)
					MainFrm.DTTObj.AddMsg(2, iGuid, 78,
							"IDPanel.PanelCommand", "Panel " + GetDTTCaption()
									+ ": can't go into QBE status beacause listQBE <> NO");
				return false;
			}
			if (this.Queries[0].IsDO && Queries[0].IsMasterDO && Queries[0].DocTempl == null)
				SetDocumentClass(0, Queries[0].MstTableName);

			// Restores the original max rows before entering QBE.
			if (MaxRowsOrg > 0)
				SetMaxRows(MaxRowsOrg);

			EnterQBE();
			SetInput();
			
			SendPositions = true;
			break;

		case 4:
			FindData(MainFrm, false, false);
			SetInput();
			SendPositions = true;

			break;

		case 8:
			GoInsertRecord(MainFrm);
			SendPositions = true;
			break;

		case 16:
			if (EnableMultipleSel() && ShowMultipleSel())
				MultipleDelete(MainFrm);
			else
				DeleteRecord(MainFrm);

			SendPositions = false;

			if (GroupingEnabled() && ShowGroups() && GroupRoot != null && Status() != 1)
				RefreshGrouping(false);

			break;

		case 32:
			// Captured before CancelUpdate, which may discard the inserted state this test relies
			// on.
			boolean wasinserting = IsNewRow(AttR);
			if (!wasinserting && Queries[0].IsDO){
				IDDocument d = GetDocument(AttR);
				if (d != null)
					wasinserting = d.Inserted();
			}
			
			CancelUpdate(MainFrm);
			
			if (iLockable() && MainFrm.IsMobile() && (Status() == 2)) {
				set_Locked(true);
				
				// A cancelled insert on mobile also returns to list layout when flag 0x10000 is
				// set.
				if (wasinserting && (Flags & 0x10000) != 0)
					set_Layout(0);
			}
			
			SendPositions = false;
			break;

		case 64:
			RefreshQuery(MainFrm);
			
			if (GroupingEnabled() && ShowGroups() && GroupRoot != null && Status() != 1)
				RefreshGrouping(false);

			SendPositions = false;
			break;

		case 128:
			UpdateRecords(MainFrm);

			if (iLockable() && MainFrm.IsMobile() && (Status() == 2)) {
				set_Locked(true);
			}

			SendPositions = false;
			break;

		case 256:
			if (EnableMultipleSel() && ShowMultipleSel()) {
				int numSelectedRows = 0;
				if (!IsDO()) {
					for (int r = 0; r < SelectedRows.length; r++)
						numSelectedRows += SelectedRows[r] ? 1 : 0;
				} else {
					// count the selected documents
					IDCollection c = Queries[0].IDColl;
					if (c != null) {
						// UI mode is switched on only while walking the collection and is switched
						// off again afterwards.
						c.set_UIMode(true);
						c.MoveFirst();
						while (c.GetAt() != null) {
							IDDocument d = c.GetAt();
							numSelectedRows += (d.Selected() ? 1 : 0);
							c.MoveNext();
						}
						c.set_UIMode(false);
					}
				}

				// With RD3 and no row selected, nothing is duplicated.
				if (numSelectedRows == 0 && MainFrm.ParamsObj().UseRD3) {
					SendPositions = true;
					break;
				}

				MultipleDuplicate(MainFrm);
			} else
				DuplicateRecord(MainFrm);

			SendPositions = true;
			break;

		case 16384:
			PrintBook(MainFrm);
			SendPositions = false;
			break;

		case 32768:
			this.HandleGrouping();
			break;

		case 65536:
			this.OpenAttachmentForm();
			SendPositions = false;
			break;

		case 131072: {
			if (EnableMultipleSel() && ShowMultipleSel()) {
				int numSelectedRows = 0;
				if (!IsDO()) {
					for (int r = 0; r < SelectedRows.length; r++)
						numSelectedRows += SelectedRows[r] ? 1 : 0;
				} else {
					// count the selected documents
					IDCollection c = Queries[0].IDColl;
					if (c != null) {
						c.set_UIMode(true);
						c.MoveFirst();
						while (c.GetAt() != null) {
							IDDocument d = c.GetAt();
							numSelectedRows += (d.Selected() ? 1 : 0);
							c.MoveNext();
						}
						c.set_UIMode(false);
					}
				}
				// With RD3 and no row selected, nothing is exported.
				if (numSelectedRows == 0 && MainFrm.ParamsObj().UseRD3) {
					SendPositions = false;
					break;
				}
			}
			ExportData();
			SendPositions = false;
		}
			break;

		case 1073741824:
		
			switch (CmdType) {		
			
			case 0:
				ScrollRecTo(0, MainFrm);

				SetInput(0, FocusedColumn(), 1, false);
				SendPositions = true;
				break;

			case 1:
				// In form layout, scrolls to the last record. In list layout, puts it on the last
				// row: 50 records and NumRows 10 gives ScrollRecTo(41), showing 41..50.
				if (PanelMode == 1)
					ScrollRecTo(Queries[0].RecordCount(), MainFrm);
				else {
					ScrollRecTo(Queries[0].RecordCount() - NumRows + 1, MainFrm);
					SetInput(NumRows - 1, FocusedColumn(), 1, false);
				}


				SendPositions = true;
				
				LoadMoreRows();
				break;

			case 2:
				// The page step keeps one row of overlap: NumRows 10 moves 9, NumRows 1 moves 1.
				int mn = NumRows - (NumRows > 1 ? 1 : 0);

				int ap = Queries[0].ActualPosition;
				int nr = Queries[0].RecordCount();
				
				// Clamps to the last page. ap 35, mn 9, NumRows 10, nr 50 gives 54 > 50, so it
				// scrolls to 41.
				if (ap + mn + NumRows > nr) {
					ScrollRecTo(nr - NumRows + 1, MainFrm);
					if (PanelMode == 0 && AttR != (NumRows - 1) && ap > nr - NumRows)
						SetInput(NumRows - 1, FocusedColumn(), 1, false);
				} else {
					if (mn > 0)
						ScrollRecBy(mn, MainFrm);
				}
				
				// Keep the selected row inside the visible rows
				if (IsPanelFixActiveRowWhenScrolled() && PanelMode == 0 && (AttR < 0))
					set_SelectedRow(0);
				else if (IsPanelFixActiveRowWhenScrolled() && PanelMode == 0 && (AttR >= NumRows))
					set_SelectedRow(NumRows - 1);
				
				SendPositions = true;
				
				// Loads more rows once the visible window reaches the end of the loaded records.
				if (Queries[0].ActualPosition + NumRows >= Queries[0].RecordCount())
					LoadMoreRows();

				break;

			case 3:
				mn = NumRows - (NumRows > 1 ? 1 : 0);
				ap = Queries[0].ActualPosition;
				ScrollRecBy(-mn, MainFrm);
				// ap 1 means the panel was already on the first page, so input moves to row 0
				// instead.
				if (PanelMode == 0 && AttR > 0 && ap == 1)
					SetInput(0, FocusedColumn(), 1, false);

				// Keep the selected row inside the visible rows
				if (IsPanelFixActiveRowWhenScrolled() && PanelMode == 0 && (AttR < 0))
					set_SelectedRow(0);
				else if (IsPanelFixActiveRowWhenScrolled() && PanelMode == 0 && (AttR >= NumRows))
					set_SelectedRow(NumRows - 1);
				
				SendPositions = true;
				
				break;
			}

			break;
		}
			
		return true;
	}

	public void SetInput(){
		SetInput(-1, -1, 1, true, false);
	}
	
	public void SetInput(int NewRow, int NewCol, int Prio) {
		SetInput(NewRow, NewCol, Prio, true, false);
	}
	
	public void SetInput(int NewRow, int NewCol, int Prio, boolean FlSkipDisabled) {
		SetInput(NewRow, NewCol, Prio, FlSkipDisabled, false);
	}

	public void SetInput(int NewRow, int NewCol, int Prio, boolean FlSkipDisabled, boolean flForce) {

		// Priority 2 or higher can still set input on a panel that is hidden, collapsed or not
		// exposed.
		if (Prio < 2 && (!Visible || Collapsed || !Exposed())) // Cannot set Input on a hidden panel
			return;

		if (Parent == null) // No parent form
			return;

		// A higher priority wins. An equal priority wins only for the same row, unless flForce is
		// set.
		if (flForce || Prio > Parent.FocusPriority || (Prio == Parent.FocusPriority && NewRow == AttR)) {
			
			if (NewRow == -1)
				NewRow = AttR; // Default value
			
			if (NewRow < 0 || NewRow >= NumRows)
				return;
			
			// With no column given, the first field in tab order is used, and disabled fields are
			// always skipped.
			if (NewCol == -1) {
				NewCol = GetTabOrderFieldIdx(0,PanelMode);
				
				if (!FlSkipDisabled) FlSkipDisabled = true; // Also skip disabled fields, if user has not specified option
			}
				
			if (FlSkipDisabled) { // Skip over Disabled Fields
				
				int i = NewCol;
				int j = -1;
				boolean cf = false;
				for (  ; i < Fields.length; i++) {
					
					int i1 = i;
					// NewCol is already a field index. Only the following positions are mapped
					// through the advanced tab order.
					if (IsAdvTabOrderEnabled() && i != NewCol)
						i1 = GetTabOrderFieldIdx(i, PanelMode);
					
					if (Fields[i1].IsPresent() && (Fields[i1].IsEnabled(NewRow) || Fields[i1].IsEnabledButton() && PanelMode != 0 && !MainFrm.IsMobile())) {
						NewCol = i1;
						cf = true;
						break;
					}
					// Remembers the first present field with an empty value list, used as the last
					// fallback.
					if (Fields[i1].IsPresent() && Fields[i1].ValueList.size() == 0 && j == -1) // Present ReadOnly
						j = i1;
				}
				
				// just ReadOnly Editinstyle
				if (!cf)
					for (i = 0; i < Fields.length; i++) {
						int i1 = GetTabOrderFieldIdx(i, PanelMode);
						if (Fields[i1].IsPresent() && Fields[i1].IsVisible(NewRow) && Fields[i1].IsReadOnly(Fields[i1].VisualStyle, NewRow)) {
							NewCol = i;
							cf = true;
							break;
						}
					}
				
				// just ReadOnly Editstyle
				if (!cf && j > -1)
					NewCol = j;
				
			}

			Parent.FocusPriority = Prio;
			
			boolean canfocus = true;
			// is there an element in error?
			if (Prio == 1 && Prio == Parent.FocusPriority && NewRow == AttR) {
				String actel = Parent.ActiveElement;
				// ActiveElement has the form "F<frame>C<field>R<row>", e.g. "F2C5R0". Focus stays
				// on a field of this frame that shows an error. Any parsing failure leaves
				// canfocus true.
				if (actel.length() > 5 && actel.startsWith("F")) {
					int p1 = actel.indexOf("C");
					int p2 = actel.indexOf("R");
					try {
						int fridx = Integer.parseInt(actel.substring(1,p1));
						int fldidx = Integer.parseInt(actel.substring(p1+1,p2));
						int rownr = Integer.parseInt(actel.substring(p2+1));
						IDPanel p = (IDPanel)((Object)Parent.Frames[fridx].Content);
						PField fld = p.bFields(fldidx);
						PValue val = fld.bValues(rownr);
						if (val.GetErrorType() != 0 && fridx == FrIndex)
							canfocus = false;
					} catch (Exception e) {};
				}
			}
			if (canfocus)
				Parent.ActiveElement = "F"+FrIndex+"C"+NewCol+"R"+NewRow;
			set_SelectedRow(NewRow);
		}
	}

	public void UpdatePanel(WebEntryPoint w) {
		boolean modif = false;
		boolean CanAgg;
		int i;

		if (IMDB == null) {
			return;
		}

		if (Freezed) // Panel is freezed; skip update
		{
			w.DTTObj.AddMsg(3, iGuid, 71, "IDPanel.UpdatePanel", "Panel " + GetDTTCaption() + ": update not performed (the panel is freezed)");
			return;
		}

		// With flag 0x100 a hidden panel is not updated. WasHidden is passed to UpdateParam on the
		// next update.
		if ((Flags & 0x100) != 0 && (!Visible || Collapsed || !Exposed())) {
			WasHidden = true;
			w.DTTObj.AddMsg(
					3,
					iGuid,
					72,
					"IDPanel.UpdatePanel",
					"Panel " + GetDTTCaption()
							+ ": update not performed (the panel is either invisible, collapsed or not exposed)");
			return;
		}

		int n = Queries[0].RecordCount();
		// m is the record number of the active row. For example, GetAttRecNumber 11 and AttR 2
		// give 13, which lies past the last record when n is 12.
		int m = Queries[0].GetAttRecNumber() + AttR;

		// Can the master fields be updated on the selected row?
		CanAgg = (iStatus == 1);
		// Flag 0x800000 allows master fields to update a row past the end, and 0x200000 allows
		// them to update an existing row.
		CanAgg |= (m > n && (Flags & 0x800000) != 0); 
		CanAgg |= (m <= n && (Flags & 0x200000) != 0); 
		// DO Alternative
		if (!CanAgg && IsDO() && GetDocument(AttR) != null)
			CanAgg = CanAgg || (GetDocument(AttR).Inserted() && (Flags & 0x800000) != 0);
		if (CanAgg) 
		{
			if (MstTblIndex > -1 && IMDB.TblModified(MstTblIndex, 1)) {
				
				if (UseIMDB) {
				
					for (i = 0; i < MasterFields.length; i++) {
						boolean imodif = MasterFields[i].UpdateField();
						modif = modif || imodif;
					}
	
					if (modif) {
						SetRDRowSel(AttR, true);
						SetModified(w);
						FireOnChangeRow();
						// auto save
						if (Status() == 3 && (Flags & 0x2000000) != 0 && !AutoSaveSamFl) {
							// Prevents a nested auto-save while UpdateRecords runs.
							AutoSaveSamFl = true;
							if (MainFrm != null)
								MainFrm.DTTObj.AddMsg(3,	iGuid, 165, "IDPanel.SetStatus", "Panel " + GetDTTCaption() + ": Auto Saving");
							UpdateRecords(MainFrm, true); 
							AutoSaveSamFl = false;
						} else {
							ReValidate();
						}
					}
	
				}
			} 
		}
		else
			w.DTTObj.AddMsg(3, iGuid, 73, "IDPanel.UpdatePanel", "Panel " + GetDTTCaption()
							+ ": the selected row is not updateable; skipping IMDB check");

		boolean CheckLookups = true;
		
		int AttRow = 0;
		// Re-query the panel when its parameters have changed
		if ((iStatus == 1 || iStatus == 2) && UseIMDB) {

			if (Queries[0].UpdateParam(WasHidden)) {
				AttRow = Queries[0].GetAttRecNumber();

				// Remembers the position, then closes the data and finds again with the new
				// parameters.
				Queries[0].CloseData();
				RDScrollbar = true;
				
				SaveQBE(2);
				boolean wasQBEFORM = false;
				// Flag 0x10000 is cleared only for the duration of FindData and restored
				// afterwards.
				if ((Flags & 0x10000) != 0) {
					wasQBEFORM = true;
					Flags &= ~0x10000;
				}
				boolean spostato = FindData(w, false, true);
				// Lookups are not rechecked after a requery.
				CheckLookups = false;
				if (wasQBEFORM)
					Flags |= 0x10000;

				if (SortingList.size() > 0)
					EnableSorting();
				
				// If FindData did not reposition, the previous position is restored.
				if (!spostato)
					ScrollRecTo(AttRow, w);
			}
		}
		
		
		
		if (Queries[0].CollIsModified()) {
			set_Status(2);
			RD3Change(1);
			ResetRD3Cache();
			n = Queries[0].RecordCount();
			int ap = Queries[0].ActualPosition;
			Queries[0].BlobCache.clear();
			ScrollRecBy(0, MainFrm);
			// If the record count changed, scrolls back to the old position and resizes the
			// dynamic rows.
			if (Queries[0].RecordCount() != n) {
				ResetRD3Cache();
				ScrollRecTo(ap, MainFrm);
				UpdateDynRows(Queries[0].RecordCount());
			}
		} else { // Check for IDDocument (autopage / update due to another panel)
			boolean refresh = false;
			for (int r = 0; r < NumRows; r++){
				IDDocument Doc = GetDocument(r);
				if (Doc != null && Doc.UpdateCount() != RowUpdateCount(r)){
					refresh = true;
					// The caches are indexed by zero-based record number, hence the - 1.
					RD3ListCache.set(Queries[0].GetAttRecNumber() + r - 1, false);
					RD3FormCache.set(Queries[0].GetAttRecNumber() + r - 1, false);
					for (int f=0; f<Fields.length; f++)
						if (Fields[f].IsNamed)
							Fields[f].Values[r].RD3Change(0);
				}
			}
			if (refresh) {
				set_Status(2);
				RD3Change(1);
				Queries[0].BlobCache.clear();
				ScrollRecBy(0, MainFrm);
			}
		}
		
		SearchForMasterPanel();
		
		if (CheckLookups && UseIMDB) {
			// Queries[0] is skipped. One DoUpdateLookups(-1) covers all lookups, so the loop stops
			// at the first change.
			for (i = 1; i < Queries.length; i++) {
				// Update lookups if the IMDB parameters have changed
				if (Queries[i].FieldIndex == -1) {
					if (Queries[i].CheckIMDBLookupParam()) {
						Queries[0].DoUpdateLookups(-1, w);
						break;
					}
				} else if ((Fields[Queries[i].FieldIndex].Flags & 0x800000) > 0) {
	
					if (Queries[i].CheckIMDBLookupParam()) {
						Queries[0].DoUpdateLookups(-1, w);
						break;
					}
				}
			}
		}

		if (InitStatus == 1 && iStatus == 1 && (Flags & 0x10000) != 0 && PanelMode == 0 && ! MainFrm.IsMobile()) {
			set_Layout(1);
		}

		// The initial status is handled once, then reset to 1.
		if (InitStatus != 1 && iStatus == 1) {
			String StrState = "";

			switch (InitStatus) {
			case 2:
				StrState = "Find Data";
				break;
			case 3:
				StrState = "Insert";
				break;
			case 4:
				StrState = "New Row";
				break;
			case 5:
				StrState = "Set Values & Find";
				break;
			case 6:
				StrState = "Set Values & Find Always";
				break;
			}

			w.DTTObj.AddMsg(3, iGuid, 74, "IDPanel.UpdatePanel", "Panel " + GetDTTCaption()
					+ ": handling Initial Status (" + StrState + ")");

			switch (InitStatus) {
			case 2:
				FindData(MainFrm, false, false);
				
				
				if (iStatus == 2 && (Flags & 0x10000) != 0 && PanelMode == 0 && Queries[0].RecordCount() == 1 && !MainFrm.IsMobile() && !MainFrm.IsBootstrap()) 
					set_Layout(1);

				break;

			case 3:
			case 4:
				GoInsertRecord(MainFrm);
				set_Locked(false);
				break;

			case 5:
				if (HasQBE())
					FindData(MainFrm, false, false);
				break;
				
			case 6:
				FindData(MainFrm, false, false);
				SaveQBE(3);
				break;
			}

			InitStatus = 1;

			if ((MainFrm.IsMobile() || MainFrm.IsBootstrap() || IsFluidPanel()) && PanelMode == 0 && (Flags & 0x40000) > 0 && (Flags & 0x100000) > 0) {
				set_Layout(1);
			}
		}

		UpdateIndicator(false);
		UpdateAggregateFields();

		if (!IsDO()){
			boolean[] old = SelectedRows;
			// NumRows extra slots leave room for rows past the last record. Old selections are
			// copied up to the shorter length.
			SelectedRows = new boolean[Queries[0].RecordCount() + NumRows];
	  		for (i = 0; i < Math.min(old == null?0:old.length, SelectedRows.length); i++)
	  			SelectedRows[i] = old[i];
	  		
	  		// The multiple selection is resent when its size or any value changed.
	  		if (MainFrm.ParamsObj().UseRD3 && !RD3Sendmulti) {
	  			if (old == null || old.length != SelectedRows.length)
	  				RD3Sendmulti = true;
	  			else
		  			for (i = 0; i < SelectedRows.length && !RD3Sendmulti; i++)
		  				RD3Sendmulti |= SelectedRows[i] != old[i];
	  		}
		}
		
		// With list QBE, the next update runs as "Find Data". An unlimited master query is capped
		// at 10000 rows.
		if (UseListQBEEnabled() && InitStatus == 1 && iStatus == 1) {
			InitStatus = 2;
			
			if (!IsDO() && Queries[0].MaxRows == 0)
				SetMaxRows(10000);
		}
	}


	public IDCachedRowSet MasterRS() {
		return Queries[0].RS;
	}

	/**
	 * Replacing the row set resets the position and the selection. Grouping takes precedence over
	 * sorting.
	 */
	public void set_MasterRS(IDCachedRowSet NewRS) {
		Queries[0].RS = NewRS;
		UpdateDynRows(Queries[0].RecordCount());
		set_Status(2);
		ScrollRecTo(0, MainFrm);  
		SelectedRows = new boolean[Queries[0].RecordCount() + NumRows];
		Queries[0].LookupRows = null;
		if (MainFrm.ParamsObj().UseRD3)
			RD3Sendmulti = true;
		if (GroupingEnabled() && ShowGroups() && GroupingList.size() > 0)
			RefreshGrouping(true);
		else if (SortingList.size() > 0)
			EnableSorting();
		
		ResetRD3Cache();
	}

	public IDVariant GetWhereClause() {
		return new IDVariant(Queries[0].LastWhereClause);
	}

	/**
	 * Type 0 is pages, 1 is groups and 2 is fields. Any other type returns "".
	 */
	public String Header(int ObjType, int ObjIndex) {
		switch (ObjType) {
		case 0:
			return Pages[ObjIndex].Header;
		case 1:
			return Groups[ObjIndex].Header;
		case 2:
			return Fields[ObjIndex].Header;
		}
		return "";
	}
	
}
