package com.melretor.is;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.Rect;
import com.melretor.StringTokenizer;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

public final class IDPanel extends WebFrame implements Serializable
{
	int iStatus = 0;
	public int Flags = 0;
	public int PanelMode = -1;
	public int NumRows = 0;
	public boolean ShowRowSelector = true;
	public int NumPagPerLine = 0;
	public int AttR = 0; // n di riga rispetto alla prima visibile (0-PanelNumRecs)
	int LastResizeWidth = 0;
	int LastResizeHeight = 0;
	PField[] Fields;
	PPage[] Pages;
	PGroup[] Groups;
	PQuery[] Queries;
	PField[] MasterFields;
	// VARIABLES
	ArrayList SortingList = new ArrayList(); // PField
	boolean[] RDRowSel = new boolean[0];
	public int ValidatingRow = -1;
	Rect BoundRect;
	int iFixedCols = 0;
	int LeftOffs = 0;
	int LastLeftOffs = 0;
	IMDBObj IMDB;
	public int RDRow = -1;
	int RDStatus = 0;
	boolean RDScrollbar = false;
	boolean RDScrolltips = false;
	boolean[] SelectedRows;

	public void MultipleDelete(WebEntryPoint w) {
		int OldActPos = Queries[0].GetAttRecNumber();
		int OldAttR = AttR;
		if (IsDO()) {
			IDCollection c = Queries[0].IDColl;
			if (c != null) {
				if (MainFrm.ParamsObj().UseRD3) {
					Parent.RemovePanelTempMsg(this);
				}
				int i = 0;
				ListIterator it = c.GetCollection().listIterator();
				while (it.hasNext()) {
					IDDocument d = (IDDocument)it.next();
					if (d.Selected()) {
						Queries[0].UpdateIMDB(i, true, false, true);
						ValidatingRow = i;
						IDVariant Cancel = new IDVariant();
						FireBeforeDelete(Cancel);
						// A handler that sets Cancel to true keeps this document from being marked
						// deleted.
						if (Cancel.isTrue()) {
							if (MainFrm != null) MainFrm.DTTObj.AddMsg(3, iGuid, 79, "IDPanel.DeleteRecord", "Panel " + GetDTTCaption() + ": record delete canceled");
						}
						else {
							d.set_Deleted(true);
						}
					}
					// Counts every document, selected or not, so i stays the document's position
					// in the collection.
					i++;
				}
				ValidatingRow = -1;
				if (Queries[0].IsMasterDO) {
					boolean ok;
					try {
						ok = c.SaveToDB();
					}
					catch (Exception e) {
						ok = false;
					}
					if (ok) {
						if (Queries[0].DocTempl != null) c.PurgeDeleted();
					}
					else {
						//Salvataggio fallito: ripristina i documenti selezionati
						c.set_ShowDeleted(true);
						c.MoveFirst();
						while (c.GetAt() != null) {
							IDDocument d = c.GetAt();
							if (d.Selected()) d.set_Deleted(false);
							c.MoveNext();
						}
						c.set_ShowDeleted(false);
					}
				}
			}
			ScrollRecTo(OldActPos, w);
		}
		else {
			for (int i = 0; i < SelectedRows.length; i++) {
				if (SelectedRows[i]) {
					ScrollRecTo(i + 1, w);
					AttR = 0;
					Queries[0].UpdateIMDB(AttR, true, false, true);
					// After a successful delete the same index is checked again. ScrollRecTo(i +
					// 1) makes record i + 1 the first visible row, so AttR = 0 points at it.
					if (DeleteRecord(w, true)) i--;
				}
			}
		}
		if (SortingList != null && SortingList.size() > 0) EnableSorting();
		ClearRD3Cache();
		AttR = OldAttR;
		int ap = OldActPos;
		int nr = Queries[0].RecordCount();
		// Near the end, scroll back so the last page is full. With 20 records, 10 rows and old
		// position 15, it scrolls to record 11, showing records 11 to 20.
		if (ap + NumRows >= nr) OldActPos = nr - NumRows + 1;
		ScrollRecTo(OldActPos, w);
		ap = Queries[0].GetAttRecNumber();
		nr = Queries[0].RecordCount();
		// At the first record, if the remembered row is past the remaining records, input moves to
		// the last existing row. With 3 records and AttR 5, that is row 2.
		if (ap == 1 && AttR >= nr) SetInput(nr - 1, FocusedColumn(), 1, false);
		Queries[0].UpdateIMDB(AttR, true, false, true);
		SetInfoMessage(w.RTCObj.GetConst("108F1F2C-659E-4780-91F3-776EFC76C7F9", "Le righe selezionate sono state cancellate come richiesto."));
		if (!IsIMDB() && (!IsDO() || Queries[0].IsMasterDO)) MainFrm.SoundAction("play", "delete");
		UpdateDynRows(Queries[0].RecordCount());
	}

	public void MultipleDuplicate(WebEntryPoint w) {
		LinkedList RowsAttValues = new LinkedList();
		// Status 3 is reported as UPDATED; no duplicate is made in that status.
		if (Status() == 3) {
			if (MainFrm != null) MainFrm.DTTObj.AddMsg(2, iGuid, 193, "IDPanel.MultipleDuplicate", "Panel " + GetDTTCaption() + ": duplicate not done (status = UPDATED)");
			return;
		}
		if (!IsDO()) {
			//Raccoglie i valori dei campi delle righe selezionate
			int r;
			for (r = 0; r < SelectedRows.length; r++) {
				if (SelectedRows[r]) {
					LinkedList FieldValues = new LinkedList();
					RowsAttValues.add(FieldValues);
					boolean flCopy = false;
					// Exactly one value is stored per master field, in order, so index i matches
					// MasterFields[i] when the values are written back. Unbound and autoincrement
					// fields get an empty value.
					for (int i = 0; i < UMaster(); i++) {
						if (!MasterFields[i].Unbound && MasterFields[i].Index != Queries[0].AIFieldIndex) {
							Queries[0].ScrollTo(r + 1);
							IDVariant v;
							if (Queries[0].IMDBDataSource > -1) {
								v = IMDB.Value(Queries[0].IMDBDataSource, MasterFields[i].GetIMDBIdx(), 10);
							}
							else {
								try {
									v = Queries[0].RS.Get(MasterFields[i].GetRSIdx(Queries[0].RS));
								}
								catch (Exception e) {
									v = new IDVariant();
								}
							}
							//Il primo campo di testo adatto riceve il suffisso " (Copy)" se c'e' spazio
							if (!flCopy && (MasterFields[i].Flags & 0x2000) != 0 && Glb.ClassDT(MasterFields[i].DataType) == 3 && MasterFields[i].MaxLength >= v.stringValue().length() + 7) {
								flCopy = true;
								FieldValues.add(new IDVariant(v + " (Copy)"));
							}
							else {
								FieldValues.add(v);
							}
						}
						else {
							FieldValues.add(new IDVariant());
						}
					}
				}
			}
			if (MainFrm.ParamsObj().PanelInsertMaxScroll) {
				ScrollRecTo(Integer.MAX_VALUE, MainFrm);
			}
			else if (Queries[0].RecordCount() + RowsAttValues.size() > NumRows) {
				ScrollRecTo(Queries[0].RecordCount() + RowsAttValues.size() + 1 - NumRows, w);
			}
			else {
				ScrollRecTo(0, w);
			}
			// Row of the first empty line, measured from the first visible record and clamped to
			// 0..NumRows-1. With 8 records and record 2 first visible, records 2..8 fill rows
			// 0..6, so r = 7.
			r = Queries[0].RecordCount() - Queries[0].GetAttRecNumber() + 1;
			if (r < 0) r = 0;
			if (r > NumRows - 1) r = NumRows - 1;
			AttR = r;
			Queries[0].UpdateIMDB(AttR, true, true, true);
			SetInput();
			//Scrive i valori raccolti nelle righe nuove
			ListIterator pos = RowsAttValues.listIterator();
			r = 1;
			while (pos.hasNext()) {
				LinkedList FieldValues = (LinkedList)pos.next();
				int i = 0;
				ListIterator pos1 = FieldValues.listIterator();
				while (pos1.hasNext()) {
					IDVariant v = (IDVariant)pos1.next();
					MasterFields[i].bValues(AttR + r - 1).SetNewValue(v);
					i++;
				}
				// Stops when the last visible row has been filled but collected rows remain; the
				// panel has no further rows to write into.
				if (AttR + r - 1 != NumRows - 1 || RowsAttValues.size() == r) {
					r++;
					continue;
				}
				if (MainFrm != null) {
					MainFrm.DTTObj.AddMsg(2, iGuid, 194, "IDPanel.MultipleDuplicate", "Panel " + GetDTTCaption() + ": can't duplicate all rows because there are not enough empty rows in the panel (" + RowsAttValues.size() + " rows to be duplicated and only " + r + " duplicated)");
				}
				break;
			}
			Queries[0].UpdateIMDB(AttR, true, true, true);
			SetModified(w);
			ReValidate();
			return;
		}
		if (MainFrm.ParamsObj().PanelInsertMaxScroll) {
			ScrollRecTo(Integer.MAX_VALUE, MainFrm);
		}
		else {
			int selectedNum = 0;
			if (Queries[0].IDColl != null) {
				Queries[0].IDColl.set_UIMode(true);
				Queries[0].IDColl.MoveFirst();
				while (Queries[0].IDColl.GetAt() != null) {
					IDDocument dx = Queries[0].IDColl.GetAt();
					if (dx.Selected()) selectedNum++;
					Queries[0].IDColl.MoveNext();
				}
				Queries[0].IDColl.set_UIMode(false);
			}
			if (Queries[0].RecordCount() + selectedNum > NumRows) {
				ScrollRecTo(Queries[0].RecordCount() + selectedNum + 1 - NumRows, MainFrm);
			}
		}
		int r = Queries[0].RecordCount() - Queries[0].GetAttRecNumber() + 1;
		if (r < 0) r = 0;
		if (r > NumRows - 1) r = NumRows - 1;
		AttR = r;
		Queries[0].UpdateIMDB(AttR, true, true, true);
		SetInput();
		IDCollection c = Queries[0].IDColl;
		if (c != null) {
			c.set_UIMode(true);
			c.MoveFirst();
			while (c.GetAt() != null) {
				IDDocument d = c.GetAt();
				if (d.Selected()) {
					IDDocument dcopy = d.Duplicate(9999);
					try {
						c.Add(dcopy);
					}
					catch (Exception e) {
					}
				}
				c.MoveNext();
			}
			c.set_UIMode(false);
		}
	}

	public String SortingListStr() {
		//Ritorna la lista dell' ordinamento impostato
		StringBuffer s = new StringBuffer();
		PField f;

		for (ListIterator i = SortingList.listIterator(0); i.hasNext();) {
			f = (PField)i.next();
			if (f.SortMode != 0) {
				// Fields with SortMode 0 or a nonzero IdxPanel are left out. For example, the
				// result looks like "Code, Qty desc".
				if (f.IdxPanel != 0) continue;
				if (s.length() > 0) {
					s.append(", ");
				}
				s.append(f.Code + ((f.SortMode > 0) ? "" : " desc"));
			}
		}
		return (s.toString());
	}

	public void set_SortingListStr(String NewValue) {
		//Imposta nella lista l'ordinamento specificato dalla nuova stringa
		StringTokenizer st = new StringTokenizer();
		st.setString(new IDVariant(NewValue));
		ResetSortList();
		while (st.hasNext()) {
			String s = st.next().stringValue();
			boolean fl = true;
			// The " asc" or " desc" suffix is matched ignoring case; without a suffix the order is
			// ascending. Codes are matched exactly, codes with no match are ignored, and SortFld
			// takes the place of the field's own index.
			if ((s.length() >= 4) && (s.substring(s.length() - 4, s.length()).compareToIgnoreCase(" asc") == 0)) {
				fl = true;
				s = s.substring(0, s.length() - 4);
			}
			if ((s.length() >= 5) && (s.substring(s.length() - 5, s.length()).compareToIgnoreCase(" desc") == 0)) {
				fl = false;
				s = s.substring(0, s.length() - 5);
			}
			s = IDL.Trim(new IDVariant(s), true, true).stringValue();
			for (int i = 0; i < MasterFields.length; i++)
				if (MasterFields[i].Code.equals(s)) {
					int mIndex = MasterFields[i].Index;
					if (MasterFields[i].SortFld != -1) mIndex = MasterFields[i].SortFld;
					AddToSortList(mIndex, fl);
					break;
				}
		}
		EnableSorting();
	}

	public void AcknowledgeWarnings() {
		IDDocument d = GetDocument();

		if (Status() == 3 || d != null) {
			int vr = ValidatingRow;
			// While warnings are acknowledged, ValidatingRow points at the active row; it is then
			// restored.
			ValidatingRow = AttR;
			for (int i = 0; i < Fields.length; i++) {
				Fields[i].bValues(AttR).SetAck(true);
			}
			ValidatingRow = vr;
		}

		//se il panel è DO gestisco l'ack del documento
		if (d != null) d.AcknowledgeWarnings();
	}

	public int FocusedColumn() {
		//Calcola e restituisce la colonna attualmente selezionata
		int fc = -1;
		if (HasFocus()) {
			int m, n;
			m = Parent.ActiveElement.indexOf("R");
			n = Parent.ActiveElement.indexOf("C");
			if (m > 0 && n > 0) {
				try {
					// The column number lies between the first "C" and the first "R"; for example
					// "F1C12R3" gives 12. Neither letter may be the first character, and text that
					// is not a number leaves -1.
					fc = Integer.parseInt(Parent.ActiveElement.substring(n + 1, m));
				}
				catch (NumberFormatException nfe) {
				}
			}
		}
		return fc;
	}

	public int[] FormTabOrder;
	public int[] ListTabOrder;

	public boolean IsAdvTabOrderEnabled() {
		if (FormTabOrder != null && ListTabOrder != null) return true;
		return false;
	}

	public void SetTabOrder(int FldIndex, int TabOrder, int PanMode) {
		if (PanMode == 1) {
			// Arrays are indexed by tab position and hold field indexes. PanMode 1 means form; any
			// other value means list.
			if (FormTabOrder == null) FormTabOrder = new int[UFields() + 1];
			FormTabOrder[TabOrder] = FldIndex;
		}
		else {
			if (ListTabOrder == null) ListTabOrder = new int[UFields() + 1];
			ListTabOrder[TabOrder] = FldIndex;
		}
	}

	public int GetTabOrderFieldIdx(int FldIndex, int PanMode) {
		if (IsAdvTabOrderEnabled()) {
			if (PanMode == 1) return FormTabOrder[FldIndex];
			else return ListTabOrder[FldIndex];
		}
		else {
			return FldIndex;
		}
	}

	public int GetFieldIdxTabOrder(int FldIndex, int PanMode) {
		if (IsAdvTabOrderEnabled()) {
			int i = 0;
			// This is the inverse lookup. If the field is not found, the array length is returned.
			for (i = 0; i < (PanMode == 0 ? ListTabOrder.length : FormTabOrder.length); i++) {
				if ((PanMode == 0 ? ListTabOrder[i] : FormTabOrder[i]) == FldIndex) break;
			}
			return i;
		}
		else {
			return FldIndex;
		}
	}

	public void InitTabOrder() {
		int TabOrder;
		for (int layout = 0; layout <= 1; layout++) {
			TabOrder = 0;
			//Setta il primo field e quelli con i flag 0x20000 o 0x40000
			for (int i = 0; i < Fields.length; i++) {
				// The first field and fields with flag 0x20000 or 0x40000 come first. The
				// remaining fields follow in field order.
				if (i == 0 || (Fields[i].Flags & 0x20000) != 0 || (Fields[i].Flags & 0x40000) != 0) {
					SetTabOrder(Fields[i].Index, TabOrder++, layout);
				}
			}
			//Setta gli altri fields
			for (int i = 1; i < Fields.length; i++) {
				if ((Fields[i].Flags & 0x20000) == 0 && (Fields[i].Flags & 0x40000) == 0) {
					SetTabOrder(Fields[i].Index, TabOrder++, layout);
				}
			}
		}
	}

	public void VerifyTabOrder() {
		for (int layout = 0; layout <= 1; layout++) {
			//Ordina i campi secondo la tab order attuale, in coda gli invisibili
			ArrayList PflList = new ArrayList();
			ArrayList HiddenList = new ArrayList();
			for (int i = 0; i < Fields.length; i++) {
				if (i != 0 && (Fields[i].Flags & 0x20000) == 0 && (Fields[i].Flags & 0x40000) == 0) {
					HiddenList.add(Fields[i]);
				}
				else {
					int j;
					for (j = 0; j < PflList.size(); j++) {
						// Insertion keeps these fields in their current tab order.
						if (GetFieldIdxTabOrder(((PField)PflList.get(j)).Index, layout) > GetFieldIdxTabOrder(Fields[i].Index, layout)) break;
					}
					PflList.add(j, Fields[i]);
				}
			}
			PflList.addAll(HiddenList);
			//Risistema la tabOrder
			for (int c = 0; c < PflList.size(); c++) {
				SetTabOrder(((PField)PflList.get(c)).Index, c, layout);
			}
		}
	}

	public void MoveField(int FldIndex) {
		MoveField(FldIndex, -1, 0);
	}

	public void MoveField(int FldIndex, int BeforeFieldIndex) {
		MoveField(FldIndex, BeforeFieldIndex, 0);
	}

	public void MoveField(int FldIndex, int BeforeFieldIndex, int PanMode) {
		if (IsAdvTabOrderEnabled()) {
			int t1 = GetFieldIdxTabOrder(FldIndex, PanMode);
			int t2;
			if (BeforeFieldIndex == -1) t2 = (PanMode == 0 ? ListTabOrder.length : FormTabOrder.length) - 1;
			else t2 = GetFieldIdxTabOrder(BeforeFieldIndex, PanMode);

			// The field is already in place when it sits at the target slot or just before it.
			if (t1 == t2 || t1 == t2 - 1) return;

			//setta l'UserChangedField per i campi coinvolti nello spostamento
			Fields[ListTabOrder[t1]].UserChangedField = true;
			Fields[ListTabOrder[t2]].UserChangedField = true;

			//esegue lo shift dei campi nella TabOrder a seconda della posizione di partenza/destinazione
			if (t1 > t2) {
				for (int i = t1 - 1; i >= t2; i--) {
					if (PanMode == 0) {
						ListTabOrder[i + 1] = ListTabOrder[i];
						Fields[ListTabOrder[i + 1]].UserChangedField = true;
					}
					else FormTabOrder[i + 1] = FormTabOrder[i];
				}
			}
			else {
				for (int i = t1 + 1; i < t2; i++) {
					if (PanMode == 0) {
						ListTabOrder[i - 1] = ListTabOrder[i];
						Fields[ListTabOrder[i - 1]].UserChangedField = true;
					}
					else FormTabOrder[i - 1] = FormTabOrder[i];
				}
				t2--;
			}

			//inserisce il field nella taborder
			if (PanMode == 0) ListTabOrder[t2] = FldIndex;
			else FormTabOrder[t2] = FldIndex;

			//Ricalcola il layout e richiede il rendering di tutto
			CalcLayout();
			set_RD(true);
		}
		else {
			if (MainFrm != null) MainFrm.DTTObj.AddMsg(1, iGuid, 196, "IDPanel.MoveField", "Panel " + GetDTTCaption() + ": before moving fields you must enable advanced tab order!");
		}
	}

	public void SetFieldActivator(int FldIndex, int ActW) {
		SetFieldActivator(FldIndex, ActW, null);
	}

	public void SetFieldActivator(int FldIndex, int ActW, String ActImg) {
		// RD3Change is raised only when the value actually changes.
		if (!new IDVariant(Fields[FldIndex].ActImg).equals(new IDVariant(ActImg))) {
			Fields[FldIndex].ActImg = ActImg;
			Fields[FldIndex].RD3Change(43);
		}
		if (Fields[FldIndex].ActWidth != ActW) {
			Fields[FldIndex].ActWidth = ActW;
			Fields[FldIndex].RD3Change(42);
		}
	}

	public void SetFieldPercPosDim(int FldIndex, int LX, int LY, int FX, int FY, int LW, int LH, int LC, int FW, int FH, int FC) {
		Fields[FldIndex].PosDimPerc = new int[] {LX,LY,FX,FY,LW,LH,LC,FW,FH,FC};
	}

	@Override
	public void ResetRD() {
		super.ResetRD();
		// Records the row and status that were rendered, so RD and RenderDifference can detect
		// changes.
		RDRow = AttR;
		RDStatus = iStatus;
		int i;
		for (i = 0; i < Fields.length; i++) {
			Fields[i].ResetRD();
		}
		for (i = 0; i < RDRowSel.length; i++) {
			RDRowSel[i] = false;
		}
		RDScrollbar = false;
		RDScrolltips = false;
	}

	@Override
	public boolean RD() {
		//Il passaggio da/verso lo stato 1 richiede il ridisegno
		boolean bs = false;
		// Only a change into or out of status 1 forces a redraw here; other status changes rely on
		// iRD.
		if (iStatus != RDStatus && (iStatus == 1 || RDStatus == 1)) bs = true;
		return (iRD || bs) && Exposed();
	}

	@Override
	public void RenderDifference(WebEntryPoint w) {
		int k = 0;
		if (Exposed() && Visible && !Collapsed) {
			// When the active row has changed, both the old and the new row are redrawn.
			if (RDRow != AttR) {
				for (int i = 0; i < Fields.length; i++) {
					Fields[i].bValues(RDRow).RDField = true;
					Fields[i].bValues(AttR).RDField = true;
				}
				set_RDCaption(true);
				if (Queries[0].IsDO) SetRDRowSel(RDRow, true);
				MainFrm.Out.write("UpdateActRow(" + FrIndex + "," + AttR + ");");
			}
			int i;
			for (i = 0; i < Fields.length; i++) {
				LeftOffs = 0;
				int i1 = GetTabOrderFieldIdx(i, PanelMode);
				//Le colonne oltre quelle fisse usano l'offset di scorrimento
				if ((Fields[i1].Flags & 0x10000) != 0 && Fields[i1].IsPresent()) {
					k++;
					if (k > iFixedCols) LeftOffs = LastLeftOffs;
				}
				Fields[i1].RenderDifference(w, Parent);
			}
			LeftOffs = 0;
			if (ShowRowSelector && PanelMode == 0) {
				for (i = 0; i < Fields.length; i++) {
					if ((Fields[i].Flags & 0x10000) != 0 && Fields[i].IsPresent()) {
						for (int j = 0; j < RDRowSel.length; j++) {
							if (RDRowSel[j]) {
								w.ResIdx = 0;
								if (ShowMultipleSel()) {
									Fields[i].RenderSelCheck(w, Parent, AttR, j);
									w.SendRenderCmd("CHK" + FrIndex + "R" + j, "b");
								}
								else {
									Fields[i].RenderSelector(w, Parent, AttR, j);
									w.SendRenderCmd("S" + FrIndex + "R" + j, "b");
								}
							}
						}
						// The selector is drawn by the first present column with flag 0x10000
						// only.
						break;
					}
				}
			}
			if (RDScrollbar) MainFrm.Out.write(UpdateScrollbar(RDScrolltips));
			return;
		}
	}

	public void SetRDRowSel(int r, boolean b) {
		// This returns for form mode without RD3, or when there are no fields. Here && binds
		// tighter than ||.
		if (PanelMode == 1 && !MainFrm.ParamsObj().UseRD3 || Fields.length == 0) return;
		int r1, r2;
		//r == -1 indica tutte le righe
		if (r == -1) {
			r1 = 0;
			r2 = RDRowSel.length - 1;
		}
		else {
			r1 = r;
			r2 = r;
		}
		for (int i = r1; i <= r2 && i < RDRowSel.length; i++) {
			RDRowSel[i] = b;
			if (b) Fields[0].Values[i].RD3Change(8);
		}
	}

	@Override
	public void Resize(int NewWidth, int NewHeight) {
		boolean rd3 = MainFrm.ParamsObj().UseRD3;
		int OldMode = PanelMode;
		int OldNumRows = NumRows;
		Rect ob = GetBoundRect();
		// On the first call, the width delta is taken from the current bound rect and the height
		// delta is zero.
		if (LastResizeWidth == 0) {
			LastResizeWidth = ob.Width;
			LastResizeHeight = NewHeight;
		}
		//Spazio occupato dalle linguette delle pagine
		int py = 0;
		int px = 0;
		if (!rd3 && Pages.length > 0) {
			px = 4;
			py = 20;
			if (NumPagPerLine > 0 && Pages.length > NumPagPerLine) {
				// Each line of tabs takes 20 pixels. With 7 pages and 3 per line, floor(7/3) = 2,
				// which gives 40.
				py = (int)(20.0 * Math.floor((double)Pages.length / NumPagPerLine));
			}
		}
		if ((Flags & 0x40000) != 0) {
			ResizeForm(NewWidth - LastResizeWidth, NewHeight - LastResizeHeight, NewWidth - px, NewHeight - py);
		}
		if ((Flags & 0x80000) != 0) {
			ResizeList(NewWidth - LastResizeWidth, NewHeight - LastResizeHeight, NewWidth - px, NewHeight - py);
		}
		// Restores the mode from before the resize, so the layout is computed for it.
		PanelMode = OldMode;
		CalcLayout();
		for (int i = 0; i < Groups.length; i++) {
			Groups[i].Resize();
		}
		// A different row count needs new scroll tips and a re-fit of the visible records.
		if (NumRows != OldNumRows) {
			RefreshScrollTips();
			ScrollRecBy(0, MainFrm);
		}
		BoundRect = ob;
		BoundRect.Width += NewWidth - LastResizeWidth;
		BoundRect.Height += NewHeight - LastResizeHeight;
		LastResizeHeight = NewHeight;
		// The new size becomes the base for the next resize delta.
		LastResizeWidth = NewWidth;
		set_RD(true);
	}
}
