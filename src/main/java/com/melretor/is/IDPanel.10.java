package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;

import javax.servlet.http.HttpServletRequest;

public final class IDPanel extends WebFrame implements java.io.Serializable {

	/** Panel Status **/
	int iStatus = 0;	// status
	/** Number of Panel Rows **/
	public int NumRows = 0;
	public int InitStatus = 1;
	boolean DisableNotification = false;
	boolean DisableChangeRow = false;
	/** Current row **/
	public int AttR = 0;
	/** Visual Style Index **/
	int iVisualStyle = 0;
	/** Definition of Panel Fields **/
	PField[] Fields;
	/** Definition of Panel Queries **/
	PQuery[] Queries;
	/** Definition of Master Fields **/
	PField[] MasterFields;
	/** Sort List **/
	java.util.ArrayList SortingList = new java.util.ArrayList();
	/** Row Errors **/
	String[] RowErrors;
	/** Index of  validating row **/
	public int ValidatingRow = -1;
	/** Panel Visual Style **/
	public VisAttrList VS;
	/** Last master document **/
	IDDocument LastMasterDocument = null;
	/** Row shown at last render **/
	public int RDRow = -1;
	/** Scrollbar needs redraw **/
	boolean RDScrollbar = false;
	/** QBE Filter Tip **/
	public String QBETip = "";
	/** QBE Filter Tip Text **/
	public String QBETipText = "";
	/** Selected rows **/
	boolean[] SelectedRows;
	/** Grouping list **/
	public java.util.ArrayList GroupingList = new java.util.ArrayList();
	/** Multiple selection must be sent again to the client **/
	private boolean RD3Sendmulti = false;

	/** Revalidate panel rows **/
	public boolean ReValidate() {
		IDVariant Cancel = new IDVariant();
		boolean ReValidateRow;
		boolean EmptyRow = false;
		boolean ErrorRow = false;
		boolean omodif = false;
		int n = Queries[0].RecordCount();
		int m = Queries[0].GetAttRecNumber();
		int j;
		for (j = 0; j < Fields.length; j++)
			Fields[j].ResetDynProp();
		if ((iStatus == 3) && MainFrm.ParamsObj().UseRD3)
			Parent.RemovePanelTempMsg(this);
		if (MainFrm != null && !DisableNotification)
			MainFrm.DTTObj.AddMsg(3, iGuid, 69, "IDPanel.ReValidate", 
					"Panel " + this.GetDTTCaption() + ": Fire OnDynamicProperties Event for rows = 1 to " + NumRows);
		for (int i = 0; i < NumRows; i++) {
			// Each row is loaded into the IMDB before its cells and events run. AttR is loaded
			// back after the loop, and ValidatingRow returns to -1.
			Queries[0].UpdateIMDB(i, true, false, true);
			ValidatingRow = i;
			ReValidateRow = false;
			if (iStatus == 3) {
				// In status 3, a row that still carries an error is always validated again.
				ReValidateRow = (RowErrors[i].length() > 0);
				if (!ReValidateRow) {
					EmptyRow = true;
					for (j = 0; j < MasterFields.length; j++) {
						EmptyRow &= (MasterFields[j].bValues(i).Text.length() == 0);
						ReValidateRow |= (MasterFields[j].bValues(i).NotValidated || MasterFields[j].bValues(i).IsError()
								|| (MasterFields[j].bValues(i).Modified && !MasterFields[j].bValues(i).Value.equals(MasterFields[j].bValues(i).LastValue)));
					}
					// A row lies past the last record when the first shown record number plus the
					// row index exceeds the record count. Example: n=10, m=9 gives row 1 = 10
					// (existing) and row 2 = 11 (new). A new row is validated only if some master
					// field has text; an empty one has its errors dropped instead.
					if (m + ValidatingRow > n) {// new row
						ReValidateRow = !EmptyRow;
						if (EmptyRow) {
							RowErrors[i] = "";
							for (int ii = 0; ii < Fields.length; ii++)
								if (bFields(ii).IdxPanel != 0)
									bFields(ii).bValues(i).ClearError();
						}
					}
				}
			}
			if (ReValidateRow) {
				if (MainFrm != null)
					MainFrm.DTTObj.AddMsg(3, iGuid, 39, "IDPanel.ReValidate", 
							"Panel " + GetDTTCaption() + ": revalidating row " + (ValidatingRow + 1));
				// Whether the row had an error is captured before the error text is cleared.
				// Modified cells of such a row are then validated again even when their value
				// equals LastValue.
				ErrorRow = (RowErrors[i].length() > 0);
				RowErrors[i] = "";
				for (int ii = 0; ii < Fields.length; ii++)
					if (bFields(ii).IdxPanel != 0)
						bFields(ii).bValues(i).ClearError();
				for (j = 0; j < Fields.length; j++)
					if ((m + ValidatingRow > n) || Fields[j].bValues(i).NotValidated || Fields[j].bValues(i).IsError()
							|| (Fields[j].bValues(i).Modified && !Fields[j].bValues(i).Value.equals(Fields[j].bValues(i).LastValue))
							|| (Fields[j].bValues(i).Modified && ErrorRow))
						Fields[j].ValidateCell(ValidatingRow);
				for (j = 1; j < Queries.length; j++)
					Queries[j].ValidateLookup(i);
				FireValidateRow(Cancel);
				if (LastMasterDocument != null) {
					IDVariant s = new IDVariant();
					if (!LastMasterDocument.GetLock(9999, "", s))
						Parent.SetMessage(this, 3, s.toString(), "", "VAL", (NumRows > 1) ? (i + 1) : 0, false);
				}

				// Only master fields with IdxPanel 0 are written back. The return value tells
				// whether any of them changed.
				for (j = 0; j < UMaster(); j++)
					if (bMaster(j).IdxPanel == 0) {
						boolean imodif = bMaster(j).UpdateField(i);
						omodif = omodif || imodif;
					}
			}
			// Dynamic properties are fired and saved for every row, not only for the rows that
			// were validated again.
			if (!DisableNotification)
                Parent.DynamicProperties(this);
			for (j = 0; j < Fields.length; j++)
				Fields[j].bValues(i).SaveDynProp();
		}
		Queries[0].UpdateIMDB(AttR, true, false, true);
		ValidatingRow = -1;
		if (omodif)
			SetModified(MainFrm);
		return omodif;
	}

	public boolean IsRowModified(int nRow) {
		boolean modif = false, flRowEmpty = true;
		for (int j = 0; j < UMaster(); j++) {
			modif = modif || bMaster(j).bValues(nRow).Modified;
			flRowEmpty = flRowEmpty && (bMaster(j).bValues(nRow).IsEmptyValue());
			if (modif && !flRowEmpty)
				break; //if one column has been modified and the row is not empty we exit
		}
		// An empty row counts as unmodified even if some column is flagged as modified.
		return modif && !flRowEmpty; //the row is modified if at least one column has been modified and not all columns are empty
	}

	/** Fire CellActivated panel event **/
	public void FireCellActivated(IDVariant ColIndex, IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 44, "IDPanel.FireCellActivated", 
					"Panel " + this.GetDTTCaption() + ": Fire CellActivated Event (Current Row = " + (ValidatingRow + 1) + ", Column Index = " + (ColIndex.intValue() + 1) + ")");
        Parent.CellActivated(this, ColIndex, Cancel);
	}

	/** Fire BeforeFind panel event **/
	public void FireBeforeFind(IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 45, "IDPanel.FireBeforeFind",
					"Panel " + this.GetDTTCaption() + ": Fire BeforeFind Event");
		Parent.BeforeFind(this, Cancel);
	}

	/** Fire OnChangeRow panel event **/
	public void FireOnChangeRow() {
		if (!DisableNotification && !DisableChangeRow) {
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 46, "IDPanel.FireOnChangeRow", 
						"Panel " + GetDTTCaption() + ": Fire OnChangeRow Event");
			AdjustExtProp();
			// The caption is redrawn only when the current row differs from the one last rendered.
			if (AttR != RDRow)
				set_RDCaption(true);
			Parent.OnChangeRow(this);
			if (IsDO()) {
				RD3Change(33);
			}
		}
	}

	/** Fire BeforeUpdate master panel event **/
	public void FireBeforeUpdate(IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 47, "IDPanel.FireBeforeUpdate", 
					"Panel " + this.GetDTTCaption() + ": Fire BeforeUpdate Event");
		Parent.BeforeUpdate(this, Cancel);
	}

	/** Fire BeforeInsert master panel event **/
	public void FireBeforeInsert(IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 50, "IDPanel.FireBeforeInsert", 
					"Panel " + this.GetDTTCaption() + ": Fire BeforeInsert Event");
		Parent.BeforeInsert(this, Cancel);
	}

	/** Fire BeforeDelete master panel event **/
	public void FireBeforeDelete(IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 51, "IDPanel.FireBeforeDelete", 
					"Panel " + this.GetDTTCaption() + ": Fire BeforeDelete Event");
		Parent.BeforeDelete(this, Cancel);
	}

	/** Fire AfterFind panel event **/
	public void FireAfterFind(int CmdFind) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 56, "IDPanel.FireAfterFind", 
					"Panel " + this.GetDTTCaption() + ": Fire AfterFind Event");
		Parent.AfterFind(this, new IDVariant(CmdFind));
	}

	/** Fire OnSelectingRow panel event **/
	public void FireOnSelectingRow() {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 57, "IDPanel.FireOnSelectingRow", 
					"Panel " + GetDTTCaption() + ": Fire OnSelectingRow Event");
		Parent.OnSelectingRow(this);
	}

	/** Fire OnSorting panel event **/
	public void FireOnSorting(int FldIdx, IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 172, "IDPanel.FireOnSorting", 
					"Panel " + GetDTTCaption() + ": Fire OnSorting Event");
		Parent.OnSorting(this, new IDVariant(FldIdx), Cancel);
	}

	/** Fire OnChangeSelection panel event **/
	public void FireOnChangeSelection(int nRow, boolean NewVal, boolean Final, boolean bRepos, IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 190, "IDPanel.FireOnChangeSelection", 
					"Panel " + GetDTTCaption() + ": Fire OnChangeSelection " + (Final ? "final" : "") + " Event");
		int vr = ValidatingRow;
		// For a non-final change, the IMDB is moved to the row being selected, and ValidatingRow
		// points at it while the handler runs. nRow is an absolute record number. Example: nRow=15
		// with attached record 11 gives row 4. The current row and the previous ValidatingRow are
		// restored afterwards.
		if (!Final) {
			Queries[0].UpdateIMDB(nRow - Queries[0].GetAttRecNumber(), true, false, bRepos);
			ValidatingRow = (nRow - Queries[0].GetAttRecNumber());
		}
		Parent.OnChangeSelection(this, new IDVariant(NewVal), new IDVariant(Final), Cancel);
		if (!Final) {
			Queries[0].UpdateIMDB(AttR, true, false, bRepos);
			ValidatingRow = vr;
		}
	}

	/** Fire AfterUpdate master panel event **/
	public void FireAfterUpdate() {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 52, "IDPanel.FireAfterUpdate", 
					"Panel " + this.GetDTTCaption() + ": Fire AfterUpdate Event");
		Parent.AfterUpdate(this);
	}

	/** Fire AfterInsert master panel event **/
	public void FireAfterInsert() {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 54, "IDPanel.FireAfterInsert", 
					"Panel " + this.GetDTTCaption() + ": Fire AfterInsert Event");
		Parent.AfterInsert(this);
	}

	/** Fire AfterDelete master panel event **/
	public void FireAfterDelete() {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 55, "IDPanel.FireAfterDelete", 
					"Panel " + this.GetDTTCaption() + ": Fire AfterDelete Event");
		Parent.AfterDelete(this);
	}

	/** Create a document through the main form **/
	public void FireCreateDocument(IDCollection IDColl, String ClassName) {
		MainFrm.CreateDocument(IDColl, ClassName);
	}

	/** Set Panel Status **/
	public void set_Status(int NewStatus) {
		int OldStatus = iStatus;
		iStatus = NewStatus;
		// Nothing happens unless the status really changes. The handler receives the old status.
		if (NewStatus != OldStatus) {
			set_RDCaption(true);
			RDScrollbar = true;
			RD3Change(1);
			// Any status other than 1 resets InitStatus to 1.
			if (NewStatus != 1)
				InitStatus = 1;
			// Groups are reset on the client when the panel enters status 1 with grouping shown.
			if (GroupingEnabled() && ShowGroups() && (iStatus == 1))
				MainFrm.RD3AddEvent("rstgrp",GetRD3Ident());
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 36, "IDPanel.SetStatus", 
						"Panel " + GetDTTCaption() + ": status changed from " + DecodeStatus(OldStatus) + " to " + DecodeStatus(NewStatus));
			Parent.OnChangeStatus(this, new IDVariant(OldStatus));
		}
	}
	
	/** Get Panel Status **/
	public int Status()  {
		return iStatus;
	}

	/** Get Panel Row Offset in pixels **/
	public int OffsetRow()  {
		return VS.RowOffset(iVisualStyle);
	}

	/** Get Panel Header Offset in pixels **/
	public int OffsetHeader()  {
		return VS.HeaderOffset(iVisualStyle);
	}

	/** Get Panel Back Color **/
	public int BackColor()  {
		return VS.Color(iVisualStyle, 6);
	}

	/** Get Panel Background Gradient Color **/
	public int BackGradColor()  {
		// Without a back color there is no gradient, so -1 is returned.
		return (BackColor() != -1) ? VS.GradCol(iVisualStyle, 6) : -1;
	}

	/** Get Panel Background Gradient Direction **/
	public int BackGradDir()  {
		return VS.GradDir(iVisualStyle, 6);
	}

	/** Get Panel Opacity **/
	public int Opacity()  {
		return VS.Opacity(iVisualStyle, 6);
	}

	/** Reset Sort List **/
	public void ResetSortList() {
		PField f;
		for (java.util.ListIterator i = SortingList.listIterator(0); i.hasNext();) {
			f = (PField)i.next();
			// A change is sent only for fields that were actually sorted. The linked SortFld field
			// is reset too.
			if (f.SortMode != 0)
				f.RD3Change(14);
			f.SortMode = 0;
			f.RDCaption = true;
			if (f.SortFld != -1) {
				if (Fields[f.SortFld].SortMode != 0)
					Fields[f.SortFld].RD3Change(14);
				Fields[f.SortFld].SortMode = 0;
				Fields[f.SortFld].RDCaption = true;
			}
		}
		SortingList.clear();
		ClearScrollTips();
	}

	/** Add a field to Sort List **/
	public void AddToSortList(int FldIdx, boolean Ascending) {
		boolean found = false;
		// A field with SortFld sorts through the field it points to. Only that target is kept in
		// the list, once, and fields with IdxPanel other than 0 are ignored. SortMode is 1 for
		// ascending and -1 for descending, set on both fields.
		PField fn = Fields[FldIdx];
		if (fn.SortFld != -1)
			fn = Fields[fn.SortFld];
		if (fn.IdxPanel != 0)
			return;
		if (SortingList.indexOf(fn) == -1)
			SortingList.add(fn);
		fn.RD3Change(14);
		fn.SortMode = Ascending ? 1 : -1;
		Fields[FldIdx].RD3Change(14);
		Fields[FldIdx].SortMode = Ascending ? 1 : -1;
	}

	/** Remove a field from Sort List **/
	public void RemoveFromSortList(int FldIdx) {
		PField fn = Fields[FldIdx];
		if (fn.SortFld != -1)
			fn = Fields[fn.SortFld];
		if (fn.IdxPanel != 0)
			return;
		if (SortingList.indexOf(fn) >= 0)
			SortingList.remove(fn);
		fn.RD3Change(14);
		fn.SortMode = 0;
		Fields[FldIdx].RD3Change(14);
		Fields[FldIdx].SortMode = 0;
	}

	/** Sort query using Sort Filter **/
	public void EnableSorting() {
		// Sorting is applied only in status 2.
		if (iStatus != 2)
			return;
		for (java.util.ListIterator i = SortingList.listIterator(0); i.hasNext();) {
			PField f = (PField)i.next();
			f.RDCaption = true;
			if (f.SortFld != -1)
				Fields[f.SortFld].RDCaption = true;
		}
		// Snapshots are taken before sorting, because the query sort can replace LookupRows and
		// reorder rows.
		boolean[] OldSelectedRows = SelectedRows != null ? SelectedRows.clone(): null;
		int[] OldLookupRows = Queries[0].LookupRows != null ? Queries[0].LookupRows.clone(): null;
            java.util.ArrayList tmp = new java.util.ArrayList();
            // Grouping fields go ahead of the user's sort fields so rows stay together by group.
            // SortingList is swapped only for the duration of the query sort and then restored, so
            // grouping fields never stay in the user's list.
            if (GroupingEnabled() && ShowGroups() && (Status() != 1) && (GroupingList.size() > 0)) {
                for (int ix = 0; ix < GroupingList.size(); ix++) {
                    PField f = (PField)GroupingList.get(ix);
                    if (f.SortFld != -1)
                        f = Fields[f.SortFld];
                    tmp.add(f);
                }
            }
            tmp.addAll(SortingList);

			java.util.ArrayList oldsl = SortingList;
			SortingList = tmp;
			if (Queries[0].EnableSorting(tmp)) {
				ScrollRecTo(Queries[0].GetAttRecNumber(), MainFrm);
				RefreshScrollTips();
				ResetRD3Cache();
			}
			SortingList = oldsl;
		// With an IMDB data source the previous selection cannot be carried across the sort, so it
		// is cleared and the whole multiple selection is resent.
		if (Queries[0].IMDBDataSource != -1) {
			SelectedRows = new boolean[SelectedRows.length];		
			if (MainFrm.ParamsObj().UseRD3)
				RD3Sendmulti=true;
		} else
			if (!IsDO()) {
				if (OldLookupRows != null) {
					SelectedRows = new boolean[SelectedRows.length];
					// Selection flags follow display positions, so they are remapped through the
					// lookup tables, whose entries are 1-based record numbers. First each old
					// position is mapped back to its record, then each new position picks that
					// record's flag. Example: LookupRows [3,1,2] means position 0 shows record 3.
					for (int j = 0; j < SelectedRows.length; j++)
						if (j < OldLookupRows.length)
							SelectedRows[OldLookupRows[j] - 1] = OldSelectedRows[j];
						else
							SelectedRows[j] = false;
				}
				if (Queries[0].LookupRows != null) {
					OldSelectedRows = (boolean[])SelectedRows.clone();
					for (int j = 0; j < SelectedRows.length; j++)
						if (j < Queries[0].LookupRows.length)
							SelectedRows[j] = OldSelectedRows[Queries[0].LookupRows[j] - 1];
						else
							SelectedRows[j] = false;
				}
				if (MainFrm.ParamsObj().UseRD3)
					RD3Sendmulti=true;
			}
	}

	/** Save/Load/Clear QBE status **/
	private void SaveQBE(int nOper) {
		String SaveQBEcriteria = "";
		switch (nOper) {
			case 1:
				SaveQBEcriteria = "Saving";
				break;
			case 2:
				SaveQBEcriteria = "Loading";
				break;
			case 3:
				SaveQBEcriteria = "Clearing";
				break;
		}
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 38, "IDPanel.SaveQBE", 
					"Panel " + GetDTTCaption()
							+ ": " + SaveQBEcriteria + " QBE criteria");
		for (int i = 0; i < UMaster(); i++)
			switch (nOper) {
				case 1:
					// Fields with flag 0x800000 that are not multi-criteria keep the value rather
					// than the text. Load passes the same condition, so the filter is restored in
					// the same form.
					if (((MasterFields[i].Flags & 0x800000) != 0) && !MasterFields[i].iMultiCriteria)
						MasterFields[i].LastQBE = MasterFields[i].bValues(0).Value.stringValue();
					else
						MasterFields[i].LastQBE = MasterFields[i].bValues(0).Text;
					MasterFields[i].LastQBEPos = MasterFields[i].bValues(0).ValueListIndexes;
					break;
				case 2:
					MasterFields[i].bValues(0).SetNewText(MasterFields[i].LastQBE, ((MasterFields[i].Flags & 0x800000) != 0) && !MasterFields[i].iMultiCriteria);
					MasterFields[i].bValues(0).ValueListIndexes = MasterFields[i].LastQBEPos;
					break;
				case 3:
					MasterFields[i].LastQBE = "";
					MasterFields[i].LastQBEPos = new PVLItem[0];
					MasterFields[i].iMultiCriteria = false;
					// Row 0 is cleared only while the panel is in status 1, where it holds the QBE
					// input.
					if (iStatus == 1)
						MasterFields[i].bValues(0).Clear();
					QBETip = "";
					QBETipText = "";
					RD3Change(28);
					break;
			}
	}

	/** Looks up QBE filter **/
	public String QBEFilter(int  FldIdx)  {
		return Fields[FldIdx].LastQBE;
	}

	/** Modify QBE filter **/
	public void set_QBEFilter(int  FldIdx, String NewQBEFlt) { 
		set_QBEFilter(FldIdx,NewQBEFlt,true);
	}
	public void set_QBEFilter(int  FldIdx, String NewQBEFlt, boolean sendSearch) {
		Fields[FldIdx].LastQBE = NewQBEFlt;
		Fields[FldIdx].RD3Change(77);
		// In status 1, row 0 holds the QBE input, so the text is shown there and pushed to the
		// IMDB.
		if (iStatus == 1) {
			Fields[FldIdx].bValues(0).SetNewText(NewQBEFlt, false);
			Queries[0].UpdateIMDB(0, true, false, false);
		}
		// Multi-criteria needs a non-empty filter that does not start with '=' (unless the field
		// has the DO_ID concept) and a separator after the first character. Example with ';':
		// "a;b" is multi, ";a" is not.
		if ((NewQBEFlt.length() != 0) && ((NewQBEFlt.charAt(0) != '=') || Fields[FldIdx].HasConcept("DO_ID")))
			Fields[FldIdx].iMultiCriteria = (NewQBEFlt.indexOf(Fields[FldIdx].GetQBESep()) > 0);
		else
			Fields[FldIdx].iMultiCriteria = false;
		// On mobile, only the first field carrying both flags with data type class 3 is
		// considered. The search event is sent only when that field is the one being edited.
		if (MainFrm.IsMobile() && sendSearch)
			for(int i=0;i<Fields.length;i++){
				PField f = Fields[i];
				if ((f.Flags&0x20000) != 0 && (f.Flags&0x10000) != 0 && Glb.ClassDT(f.DataType) == 3) {
					if (FldIdx==i) {
						RD3Event ev = MainFrm.RD3AddEvent("searchval", GetRD3Ident());
						ev.SetAttribute("val", NewQBEFlt);
					}
					return;
					}
				}
	}

    public void UploadBlob(WebEntryPoint w, WebForm Parent, HttpServletRequest r) {
        String fieldID = r.getParameter("WCE");
        // Only the first field that is uploading or matches the WCE request parameter receives the
        // blob. Its cell value supplies the blob number.
        for (int i = 0; i < Fields.length; i++)
            if (Fields[i].bValues(AttR).Uploading || Fields[i].GetRD3Ident().equals(fieldID)) {
                Queries[0].UploadBlob(Fields[i].bValues(AttR).Value.intValue(), w, Fields[i].MaxUploadSize);
                Fields[i].bValues(AttR).Uploading = false;
                Fields[i].bValues(AttR).RD3Change(0);
                break;
            }
	}

	/** Set Blob Automatic show size **/
    public void SetFieldBlobSize(int FldIdx, int MaxAutoShowSize, int MaxUploadSize, boolean NewWindow) {
        Fields[FldIdx].MaxAutoShowSize = MaxAutoShowSize;
        // A size of 0, or one above the request limit, becomes the limit. MaxRequestSize is in KB,
        // so 2048 gives 2,097,152 bytes.
        if (MaxUploadSize == 0 || MaxUploadSize > 1024 * MainFrm.ParamsObj().MaxRequestSize) {
            MaxUploadSize = 1024 * MainFrm.ParamsObj().MaxRequestSize;
            if (MainFrm != null)
                MainFrm.DTTObj.AddMsg(2, iGuid, 197, "PField.SetBlobSize",
                        "Field " + Fields[FldIdx].GetDTTCaption() + ": MaxUploadSize set to MaxRequestSize = " + MainFrm.ParamsObj().MaxRequestSize + "KB");
        }
        Fields[FldIdx].MaxUploadSize = MaxUploadSize;
        Fields[FldIdx].BlobNewWindow = NewWindow;
    }

	/** Add Upload Extension Filter **/
	public void SetFieldBlobExtensions(int  FldIdx, String Extensions, String Description)  {
		Fields[FldIdx].UploadExtensions = Extensions;
		Fields[FldIdx].UploadDescription = Description;
	}

    /** MultiUpload **/
    public void SetFieldMultiUpload(int FldIdx, int MaxFiles, int MaxSize) {
        // Multi-upload is set only on fields with IdxPanel -1.
        if (Fields[FldIdx].IdxPanel == -1) {
            Fields[FldIdx].MultiUpload = true;
            Fields[FldIdx].MaxUploadFiles = MaxFiles;
            if (MaxSize == 0 || MaxSize > 1024 * MainFrm.ParamsObj().MaxRequestSize) {
                // The message is logged only for an explicit size over the limit, not for 0.
                if ((MainFrm != null) && (MaxSize > 0))
                    MainFrm.DTTObj.AddMsg(2, iGuid, 197, "PField.SetMultiUpload",
                            "Field " + Fields[FldIdx].GetDTTCaption() + ": MaxSize set to MaxRequestSize = " + MainFrm.ParamsObj().MaxRequestSize + "KB");
                MaxSize = 1024 * MainFrm.ParamsObj().MaxRequestSize;
            }
            Fields[FldIdx].MaxUploadSize = MaxSize;
        }
    }

	/** Looks up MaxLength of field **/
	public int MaxLength(int FldIdx) {
		return Fields[FldIdx].MaxLength;
	}
	
}
