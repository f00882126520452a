package com.melretor.is;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.util.ArrayList;

// Data panel object

public final class IDPanel extends WebFrame implements Serializable {

		/**
		 * Status codes used here: 1 is QBE (search criteria), 2 is DATA, 3 means data modified.
		 * EnterQBE also accepts 0.
		 */
		int iStatus=0;

		public int Flags=0;

		public int NumRows=0;

		public boolean ShowStatusbar=true;

		public boolean ShowRowSelector=true;

		public boolean DynamicHeight=false;

		public boolean QBEEmpty=false;
		int OrgDynRows=0;

		public int AttR=0;

		PQuery[] Queries;
		ArrayList SortingList=new ArrayList();
		String IndText="";
		boolean MasterDocMod;

		boolean RDScrollbar=false;

		public String QBETip="";
		public String QBETipText="";	//NO html QBETip
		 
		boolean[] SelectedRows;

		public ArrayList GroupingList = new ArrayList(); 
		 
		private boolean RD3Sendmulti=false;
		
	public boolean FindData(WebEntryPoint w, boolean flEmpty, boolean flUpdate) {
		boolean spostato=false;
		if (iStatus!=1 && !flUpdate) {
			if (MainFrm!=null) MainFrm.DTTObj.AddMsg(2,iGuid,78,"IDPanel.FindData","Panel "+GetDTTCaption()+": can't find data (status <> QBE)");
			return spostato;
		}
		if (iStatus==1) SaveQBE(1);
		if (Queries[0].FindData(w,flEmpty)) {
			// If nothing matched a search with QBE parameters, the panel goes back to QBE. The
			// status is set to 2 first because EnterQBE only accepts status 2 or 0.
			if (QBEEmpty && Queries[0].RecordCount()==0 && !flUpdate && !flEmpty  && Queries[0].NumQBEParameters>0 ) {
				MainFrm.set_AlertMessage(new IDVariant(w.RTCObj.GetConst("D6CE2977-47A4-4BB4-BB6A-D28B1F5D63EB","Nessun dato trovato. Modificate i criteri di ricerca oppure premete F7 per inserire un nuovo dato")));
				iStatus=2;
				RD3Change(1);
				EnterQBE();
				RefreshDynProp();
				return spostato;
				}
			if (Queries[0].IMDBDataSource==-1 || iStatus==1) {
				// GetQBETips is read while the status is 1. The previous status is restored before
				// set_Status(2).
				int oldst=iStatus;iStatus=1;
				QBETip=GetQBETips(); QBETipText=GetQBETips(false); RD3Change(28); iStatus=oldst;
				}
			set_Status(2);
			Queries[0].FillPanel(w);
			RefreshScrollTips();
			  if ((MainFrm.IsMobile() || MainFrm.IsBootstrap() || IsFluidPanel()) && OrgDynRows>0 ) {
			  	int np=ActualPosition();
				// Clamped to the record count, so the dynamic row count is reset only when the
				// current position fits within the original number of rows.
				if (np>Queries[0].RecordCount()) np=Queries[0].RecordCount();
				if (np<=OrgDynRows) SetDynRows(OrgDynRows,DynamicHeight);
				}
			if (IsDO()) UpdateDynRows(Queries[0].RecordCount());
	        if (!IsDO()) {
	        	// One slot per record plus NumRows, so rows past the last record also have a slot.
	        	// For example, 10 records and NumRows 5 give 15 entries.
	        	SelectedRows= new boolean[Queries[0].RecordCount()+NumRows];
				if (MainFrm.ParamsObj().UseRD3) RD3Sendmulti=true;
	        	}
			// Captured before FireAfterFind and grouping, so the return value reports a move made
			// by the event handler or the regrouping.
			int OldR=AttR;int OldPos=ActualPosition();
			FireAfterFind(flEmpty ? 8 : 4);
			if (GroupingEnabled() && ShowGroups() && GroupingList.size()>0) 
				RefreshGrouping(true);
	        spostato=(OldR!=AttR || OldPos!=ActualPosition());
	        // Under flag 0x10000 the layout switches to 0 after a non-empty find. EnterQBE
	        // switches it back to 1 under the same flag.
	        if ((Flags & 0x10000)!=0 && !flEmpty && (Queries[0].RecordCount()>1 || MainFrm.IsMobile() || MainFrm.IsBootstrap() || IsFluidPanel())) set_Layout(0);
	        ReValidate();
	        ResetRD3Cache();
	        }
	    return spostato;
		}

	public void ScrollRecBy(int n, WebEntryPoint w) { ScrollRecBy(n,w,true,true); }

	public void ScrollRecBy(int n, WebEntryPoint w, boolean flCheckStatus) { ScrollRecBy(n,w,flCheckStatus,true); }
	
	public void ScrollRecBy(int n, WebEntryPoint w, boolean flCheckStatus,boolean flLKE) {
		// Outside DATA the scroll is skipped. In status 3 only RD3Change(31) is raised.
		if (flCheckStatus && !(iStatus==2)) {
			if (iStatus==3) RD3Change(31);
			}
		else {
			set_RDCaption(true);
			Queries[0].ScrollBy(n);
			Queries[0].FillPanel(w, flLKE);
			RDScrollbar=true;
			ReValidate();
			}
		}
	
	public void ScrollRecTo(int n, WebEntryPoint w) { ScrollRecTo(n,w,true); }

	public void ScrollRecTo(int n, WebEntryPoint w, boolean flCheckStatus) {
		if (flCheckStatus && !(iStatus==2)) {
			if (iStatus==3) RD3Change(31);
			}
		else {
			set_RDCaption(true);
			Queries[0].ScrollTo(n);
			Queries[0].FillPanel(w);
			RDScrollbar=true;
			ReValidate();
			}
		}
	
	@Override
	public String GetCaption(String SrcCaption, WebEntryPoint w) {
	    String s=Parent.Frames[FrIndex].UseSmallIcon(w)?"_sm.gif":".gif";
	    String imal=w.ParamsObj().HtmlConstraints==1 ? "class=abm" : "align=absmiddle";
	    StringBuffer c=new StringBuffer();
	    if (iImage.length()>0)  c.append("<img "+imal+
						" src=\"images/"+iImage+
						"\" alt=\"\">&nbsp;&nbsp;");
		c.append(Glb.HTMLEncode(SrcCaption, false, true));
	    if (IndText.length()>0 && ShowStatusbar && !Collapsed) {
	    	// The indicator class follows the status: 1 gives PanIndQbe, 3 gives PanIndUpd, and
	    	// anything else gives PanIndData.
	    	String ClsName="PanIndData";
	    	if (Status()==1) ClsName="PanIndQbe";
	    	if (Status()==3) ClsName="PanIndUpd";
	      c.append(":&nbsp;<span class="+ClsName+">"+Glb.HTMLEncode(IndText, false, true)+"</span>");
	      }
	    return c.toString();
	    }

	public void UpdateIndicator(boolean flEmpty) {
		IndText="";
		if (!flEmpty) {
			String imal=MainFrm.ParamsObj().HtmlConstraints==1 ? "class=abm" : "align=absmiddle";
			String InfoMsg="";
			switch (iStatus) {
				case 1:
					IndText=MainFrm.RTCObj.GetConst("B04012F8-21CC-45C3-9879-B32D52AF4061","Inserisci criteri di ricerca");
					InfoMsg=MainFrm.RTCObj.GetConst("ED702DCB-EEFD-42B0-BF49-02CF6B902BD4",
						"Inserisci nella riga evidenziata i criteri di ricerca, poi premi il tasto <img "+imal+" src=\"images/find_sm.gif\" alt=\"\"> per cercare i dati nel database.");
					break;
				case 2: {
					// m is the 1-based number of the current record: the first visible record plus
					// AttR. For example, 11 + 2 = 13. When n is -1 the total is unknown, so only
					// "Riga m" is shown.
					int n=Queries[0].RecordCount(); int m=Queries[0].GetAttRecNumber()+AttR;
					if (n==-1) IndText=IDL.FormatMessage(MainFrm.RTCObj.GetConst("156D9D40-97F9-461C-B8E5-347E75C471FB",new IDVariant("Riga |1")),new IDVariant(m),null,null,null,null,null).stringValue();
				  else {
					if (m<=n) {
						IndText=IDL.FormatMessage(MainFrm.RTCObj.GetConst("A681B53C-BE95-4FEC-8BBE-99A4C3C27576",new IDVariant("Riga |1 di |2")),new IDVariant(m),new IDVariant(n),null,null,null,null).stringValue();
						// The "+" means the collection still has more elements to load.
						if (Queries[0].IDColl!=null && Queries[0].IDColl.HasMoreElements) IndText+="+";
						}
					else { if ((Flags & 0x800000)!=0) IndText=MainFrm.RTCObj.GetConst("6ABFFB5D-2E2C-40EF-AD39-9FADA6B96563","Nuova Riga");
							else IndText=IDL.FormatMessage(MainFrm.RTCObj.GetConst("156D9D40-97F9-461C-B8E5-347E75C471FB",new IDVariant("Riga |1")),new IDVariant(m),null,null,null,null,null).stringValue();
						}
					}
				  if (Locked() && Lockable) InfoMsg=MainFrm.RTCObj.GetConst("12218460-A979-4AE4-A515-C2691BC5365E","Per modificare i dati visualizzati devi prima sbloccare il pannello premendo <img "+imal+" src=\"images/lock_sm.gif\" alt=\"\">.");
				  else {
						if (!Locked()) {
							if (m>n) InfoMsg=MainFrm.RTCObj.GetConst("5F525AD6-9B6B-422A-BE62-1AAF758DD5B5",
							"Puoi inserire una nuova riga scrivendo i dati direttamente qui. Per salvarli premi il tasto <img "+imal+" src=\"images/update_sm.gif\" alt=\"\">.");
							else {
								if (Parent.OpenAs!=0) {
									if (ShowRowSelector) {
										if (isSimpleList() && Parent.CloseOnSelection) InfoMsg=MainFrm.RTCObj.GetConst("76DF611E-651B-47E1-BD35-AF20C5C0A701",
												"Cliccando un tasto <img "+imal+" src=\"images/rs.gif\" alt=\"\"> riporterai i dati selezionati nella videata sottostante.");
										else if (Parent.VisualFlag(64)!=0) InfoMsg=MainFrm.RTCObj.GetConst("CAFC58E3-A710-4182-95C1-02790F6E2CB0",
											"Seleziona una riga premendo <img "+imal+" src=\"images/rs.gif\" alt=\"\">, poi premi <img "+imal+" src=\"images/myes_sm.gif\" alt=\"\"> per riportare i dati nella videata sottostante.");
										}
									else {
										if (isSimpleList() && Parent.CloseOnSelection) InfoMsg=MainFrm.RTCObj.GetConst("55EFD258-557A-476B-847A-75FD6513B9AB",
											"Facendo doppio click su una cella riporterai i dati selezionati nella videata sottostante.");
										else if (Parent.VisualFlag(64)!=0) InfoMsg=MainFrm.RTCObj.GetConst("CDB6D1ED-65FE-4E9C-AFC4-8420A0DA42AB",
											"Seleziona una riga posizionando il cursore su una cella, poi premi <img "+imal+" src=\"images/myes_sm.gif\" alt=\"\"> per riportare i dati nella videata sottostante.");
										}
									}
								else InfoMsg=IDL.FormatMessage(MainFrm.RTCObj.GetConst("C52DA618-C8C9-4FF0-A3A6-81445E3B054E",new IDVariant("Sono state trovate |1 righe; puoi scorrerle con i tasti freccia, oppure modificare i dati")), new IDVariant(n),null,null,null,null,null).stringValue();
								}
							}
						}
					// The info message is dropped when the parent already shows other messages.
					if (Parent.HasOtherMessages(this)) {
						if (MainFrm!=null) MainFrm.DTTObj.AddMsg(3,iGuid,41,"IDPanel.UpdateIndicator","Panel "+GetDTTCaption()+": hide info message "+InfoMsg);
						InfoMsg=""; 
						}
					break; }
				case 3:
					IndText=MainFrm.RTCObj.GetConst("C3123089-8533-472D-91BC-F394F71B4FEF","DATI MODIFICATI");
					InfoMsg=MainFrm.RTCObj.GetConst("4F66F26E-D6C9-471C-8C2C-B63B0BB83E31",
						"Hai modificato i dati visualizzati; se vuoi registrarli nel database premi <img "+imal+" src=\"images/update_sm.gif\" alt=\"\">, se vuoi annullare le modifiche premi <img "+imal+" src=\"images/cancel_sm.gif\" alt=\"\">.");
					break;
				}
			if (Queries[0].IsMasterDO) {
				if (Queries[0].IDColl==null) IndText="";
				boolean docmod=false;
				if (Queries[0].DocTempl!=null) 
					docmod=Queries[0].IDColl.IsModified();
				else {
					IDDocument Doc=GetDocument();
					if (Doc!=null) docmod=Doc.IsModified(); 
					}
				// The repaint happens only when the modified state changes. MasterDocMod keeps the
				// last state seen.
				if ((docmod!=MasterDocMod)) {
					MasterDocMod=docmod;
					set_RDCaption(true);
					RDScrollbar=true;
					RD3Change(1);
					SetRDRowSel(-1,true);
					}
				if (docmod && Queries[0].DocTempl!=null) {SetRDRowSel(-1,true); }
				if (docmod) {
					IndText=MainFrm.RTCObj.GetConst("C3123089-8533-472D-91BC-F394F71B4FEF","MODIFICATO");
					InfoMsg=MainFrm.RTCObj.GetConst("4F66F26E-D6C9-471C-8C2C-B63B0BB83E31",
						"Hai modificato i dati visualizzati; se vuoi registrarli nel database premi <img "+imal+" src=\"images/update_sm.gif\" alt=\"\">, se vuoi annullare le modifiche premi <img "+imal+" src=\"images/cancel_sm.gif\" alt=\"\">.");
					}
				}
			SetInfoMessage(InfoMsg, 0);
			}
		}

	public void EnterQBE() {
		// QBE can be entered only from status 2 or 0. Any other status is logged and ignored.
		if (iStatus!=2 && iStatus!=0) {
			if (MainFrm!=null) MainFrm.DTTObj.AddMsg(2,iGuid,42,"IDPanel.EnterQBE","Panel "+GetDTTCaption()+" status is not DATA (Current status = "+DecodeStatus(iStatus)+")");
			return;
			}
		if (Queries.length>0) {
			Queries[0].CloseData();
			RDScrollbar=true;
			if ((Flags & 0x10000)!=0) set_Layout(1);
			SaveQBE(2);
			// The current row goes back to the first one when the criteria row is shown.
			AttR=0;
			Queries[0].UpdateIMDB(0,true,true,true);
			set_Status(1);
			ResetRD3Cache();
			Queries[0].DoUpdateLookups(0,MainFrm);
			if (MainFrm.ParamsObj().UseRD3) Parent.RemovePanelTempMsg(this);
			}
		}

	public boolean DeleteRecord(WebEntryPoint w) { return DeleteRecord(w,false);}
	
	public boolean DeleteRecord(WebEntryPoint w, boolean flMultiple) {
		IDVariant Cancel=new IDVariant();
		// A delete needs status DATA, flag 0x400000, and a current row that is an existing record
		// rather than the empty row after the last one.
		boolean ok=true; if (!(iStatus==2) || (Flags & 0x400000)==0) ok=false;
		if (Queries[0].GetAttRecNumber()+AttR>Queries[0].RecordCount()) ok=false;
		if (ok) {
			if (MainFrm.ParamsObj().UseRD3) Parent.RemovePanelTempMsg(this);
			FireBeforeDelete(Cancel);
			if (Cancel.isTrue()) {
				if (MainFrm!=null)  MainFrm.DTTObj.AddMsg(3,iGuid,79,"IDPanel.DeleteRecord","Panel "+GetDTTCaption()+": record delete canceled");
				ok=false;
				}
			}
		if (ok && !Queries[0].DeleteRecord(w)) {
			ok=false;
			if (!IsDO()) Queries[0].RefreshQuery(w);
			else {
				IDDocument d=GetDocument();
				if (d!=null) DumpDocErrors(d,AttR,true,null);
				}
			}
		if (ok) {
			if (!IsDO()) {
				// The selection flags after the deleted record shift down by one and the last slot
				// is cleared. For example, deleting record 3 moves index 3 to 2, 4 to 3, and so
				// on.
				for(int i=Queries[0].GetAttRecNumber()+AttR-1;i<SelectedRows.length-1;i++) SelectedRows[i]=SelectedRows[i+1];
				SelectedRows[SelectedRows.length-1]=false;
				if (MainFrm.ParamsObj().UseRD3) RD3Sendmulti=true;
				}
			FireAfterDelete();
			ClearRD3Cache(Queries[0].GetAttRecNumber()+AttR);
			RD3Change(32);
			if (IsDO()) RD3Change(1);
			// Sorting, window adjustment and focus are done only for single deletes. For multiple
			// deletes n stays 0, so only a refresh scroll happens.
			if (!flMultiple && SortingList!=null && SortingList.size()>0) EnableSorting();
			int n=0;
			if (!flMultiple) {
				int ap=Queries[0].GetAttRecNumber();
				int nr=Queries[0].RecordCount();
				// If the visible window runs past the end, it scrolls back. For example, ap 8,
				// NumRows 5, nr 11 gives n = 11 - 13 + 1 = -1. Otherwise n is 0 and the call only
				// repaints.
				if (ap+NumRows>nr) n= nr-(ap+NumRows)+1;
				}
			ScrollRecBy(n,w);
			if (!flMultiple) {
				int ap=Queries[0].GetAttRecNumber();
				int nr=Queries[0].RecordCount();
				// At the top of the list with AttR at or past the record count, focus moves to row
				// nr-1.
				if (ap==1 && AttR>=nr) SetInput(nr-1,FocusedColumn(),1,false);
				SetInfoMessage(w.RTCObj.GetConst("3B24C9F0-A217-41B3-BC27-D02224BCE92E","La riga \u00e8 stata cancellata come richiesto."));
				if (!IsIMDB() && (!IsDO() || Queries[0].IsMasterDO)) MainFrm.SoundAction("play","delete");
				UpdateDynRows(Queries[0].RecordCount());
				}
			}
		return ok;
		}

	public void RefreshQuery(WebEntryPoint w) {
		boolean ok=true;
		// In QBE nothing is reloaded.
		if (iStatus==1) { if (MainFrm!=null) MainFrm.DTTObj.AddMsg(2,iGuid,80,"IDPanel.RefreshQuery","Panel "+GetDTTCaption()+": refresh not done (status = QBE)"); ok=false; }
		if (ok) {
			// The lock is released before the data is reread.
			ReleaseLock();
			}
		if (ok && MainFrm.ParamsObj().UseRD3) Parent.RemovePanelTempMsg(this);
		if (ok && Queries[0].RefreshQuery(w)) {
			set_Status(2);
			ResetRD3Cache();
			ScrollRecTo(Queries[0].GetAttRecNumber(),w);
			RefreshScrollTips();
			// The selection flags are rebuilt, because the number of records may have changed.
			if (!IsDO()) SelectedRows= new boolean[Queries[0].RecordCount()+NumRows];
			FireAfterFind(64);
			ReValidate();
			SetInfoMessage(w.RTCObj.GetConst("D6EBD0AE-8610-419F-B17C-6B89516A780F","I dati sono stati riletti dal database."));
			if (!IsDO() && MainFrm.ParamsObj().UseRD3) RD3Sendmulti=true;
			}
		else ok=false;
		}
	
	public void CancelUpdate(WebEntryPoint w) {
		// In QBE, cancelling clears the search criteria and leaves the data untouched.
		if (iStatus==1) {
			SaveQBE(3);
			Queries[0].DoUpdateLookups(0,MainFrm);
			Queries[0].UpdateIMDB(0,true,true,true);
			SetInfoMessage(w.RTCObj.GetConst("B9659CF1-1CF2-43f1-A8B8-BC093C796877","I criteri di ricerca sono stati azzerati"));
			return;
			}
		if (MainFrm.ParamsObj().UseRD3) Parent.RemovePanelTempMsg(this);
		// The collection or document is restored to its original values and its errors are
		// cleared. For a document, the caches are reset only if it was modified.
		if (Queries[0].IsDO) {
			if (Queries[0].IDColl!=null) {
				Queries[0].IDColl.RestoreOriginal();
				Queries[0].IDColl.ClearErrors();
				ResetRD3Cache();
				Queries[0].BlobCache.clear();
			} else {
				IDDocument d=GetDocument();
				if (d!=null) {
         			if (d.IsModified()) {
         				ResetRD3Cache();
        				Queries[0].BlobCache.clear();
        			}
					d.RestoreOriginal();
					d.ClearErrors();
					}
				}
			ReleaseLock();
			}
		int oldst=iStatus;
		RD3ClearLookups();
		// status forced to DATA only for the repaint scroll, then restored
		iStatus=2;
		ScrollRecBy(0,w,false);iStatus=oldst;
		set_Status(2);
		SetRDRowSel(-1,true);
		RD3Change(1);if (IsDO()) RD3Change(32);
		int ap=Queries[0].ActualPosition;int nr=Queries[0].RecordCount();
		if (ap>nr) ScrollRecBy(ap-nr,w,false); //otteniamo l'ultima riga
		SetInfoMessage(w.RTCObj.GetConst("DDF707E9-8BED-48E6-B60E-2FE128DAD5C9","Le modifiche ai dati sono state annullate"));
		UpdateDynRows(Queries[0].RecordCount());
		}
	
	public boolean UpdateRecords(WebEntryPoint w) { return UpdateRecords(w,false); }
	
	public boolean UpdateRecords(WebEntryPoint w,boolean AutoSave) {return UpdateRecords(w, AutoSave, null);}

	}
