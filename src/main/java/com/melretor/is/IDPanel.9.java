package com.melretor.is;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.doc.DOError;
import com.melretor.doc.IDDocument;

public final class IDPanel  extends WebFrame implements java.io.Serializable
	{
	int iStatus = 0;
	public int Flags = 0;
	public int NumRows = 0;		//Number of visible rows
	public int DynamicRows = 0; //Total number of rows when DynamicHeight property is enabled
	public boolean DynamicHeight = false; // Enable if the panel automatically adjusts it's height according to the number of records
	public int InitStatus = 1;
	public int AttR = 0;
	PField[] Fields;
	PQuery[] Queries;
	PField[] MasterFields;
	String[] RowErrors;		//Errors for each row of the current Frame
	boolean[] RDRowSel = new boolean[0];
	public int ValidatingRow = -1;
	boolean AutoSaveSamFl = false;	//Second pass of the autosave
	boolean NeedAutoSave = false;
	public boolean FinalUpdate = false;
	
	public int EditUpdErrorMode;
	public int EditInsErrorMode;
	public int FinalUpdErrorMode;
	public int FinalInsErrorMode;
	IMDBObj IMDB;
	int MstTblIndex = 0;
	public int MasterPanelIdx = 0;
	public boolean AllowMasterPanelNav = true;
	
	
	public boolean UpdateRecords (WebEntryPoint w, boolean AutoSave, java.util.LinkedList NoCollList)
		{
		boolean ok = true;
		boolean docerr = false;
		
		//Only if panel is not yet updated
		if (iStatus != 3)
			{
			//If panel does not change data no need to throw an update not done alert
			ok = Queries[0].IsDO;
            if (!ok && MainFrm != null)
                MainFrm.DTTObj.AddMsg( 2, iGuid, 81, "IDPanel.UpdateRecords", "Panel " + GetDTTCaption() + ": update not done (status <> UPDATED)");
            }
		
		// An explicit save, or any panel not backed by a DataObject, uses the Final error modes.
		// An autosave of a DataObject keeps the Edit modes. CanAddErrMsg reads this flag on the
		// topmost master panel.
		FinalUpdate = !AutoSave || !Queries[0].IsDO;
		
		ReValidate ();
		if (iStatus == 3 && IsPanelInError () && !Queries[0].IsDO) 
			{
			if (MainFrm != null) 
				MainFrm.DTTObj.AddMsg( 2, iGuid, 82, "IDPanel.UpdateRecords", "Panel " + GetDTTCaption() + ": update not done (panel is in error state)");
			ok = false;
			}
		if (MainFrm.ParamsObj().UseRD3 && Queries[0].IsMasterDO && !AutoSave) 
			Parent.RemovePanelTempMsg (this);
			
		if (ok) 
			{
			if (!Queries[0].UpdateRecords (w))
				ok = false;
			}

		// A detail panel's explicit save cascades to its master panel. The shared NoCollList is
		// created only when a collection is involved.
		if (!Queries[0].IsMasterDO && !AutoSave && MasterPanelIdx > 0)
			{
			 if (ok)
			 	{
			 	if (Queries[0].IDColl != null && NoCollList == null) 
			 		NoCollList = new java.util.LinkedList ();
			 	((IDPanel) Parent.Frames[MasterPanelIdx].Content).UpdateRecords (MainFrm,false, NoCollList);
			 	RD3Change (1);
			 	}
			 else 
			 	{
			 	if (Queries[0].IDColl != null)
			 		DumpCollErrors (Queries[0].IDColl, true, null, NoCollList);
			 	else
			 		DumpDocErrors (GetDocument(), AttR, true, NoCollList);
			 	}
			}
		else if (NoCollList != null)		//Update Master Document
			{
			IDVariant Cancel = new IDVariant ();
			if (MainFrm != null) 
				MainFrm.DTTObj.AddMsg( 3, iGuid, 63, "IDPanel.OnPanelCommand",
						 "Panel " + GetDTTCaption() + ": Updating Master Document -> Firing OnPanelCommand(PCM_UPDATE) event");
			Parent.OnPanelCommand (this, new IDVariant (128L), Cancel, new IDVariant (false));
			if (Cancel.isTrue ()) 
				{
				if (MainFrm != null) 
					MainFrm.DTTObj.AddMsg( 3, iGuid, 77, "IDPanel.OnPanelCommand", "Panel " + GetDTTCaption() + ": Updating Master Document canceled");
				return false;			
				}
			}
		
		
		if (Queries[0].IsMasterDO && !AutoSave && (Queries[0].DocTempl != null || CanSaveMasterDoc()))
			{
			IDDocument d = GetDocument ();
			if (Queries[0].DocTempl != null)
				ok = Queries[0].IDColl.Validate (0);
			else if (d != null) 
				{
				d.ReconnectChildren (9999);
				ok = d.Validate (0, 9999, true); 		//Launch Validation
				}
			else 		//No doc
				ok = false;
			
			Exception Ex = null;		
			// Exceptions from saving are kept in Ex so FireDBError can report them.
			if (ok) 
				try 
					{		
					if (Queries[0].DocTempl != null)
						{
						ok = Queries[0].IDColl.SaveToDB (9999, false);
						if (ok) 
							Queries[0].IDColl.PurgeDeleted ();
						}
					else
						ok = d.SaveToDB (9999, false); 
					if (ok) 
						{
						Queries[0].RefreshAllLookups ();
						ReleaseLock ();
						}
					w.DTTObj.AddMsg( 3, iGuid, 59, "IDPanel.FireAfterCommit", "Panel " + GetDTTCaption() + ": Fire AfterCommit After Document Saving");
					Parent.AfterCommit (this, new IDVariant (1L), new IDVariant (0L));
					}catch (Exception e) 
						{
						Ex = e;
						ok = false;
						}
			
			if (!ok) 
				{
				docerr = true;
				IDDocument lfc;
				if (Queries[0].DocTempl == null) 
					{
					DumpDocErrors (d, AttR, true, NoCollList);
					lfc = d.GetFailedDoc ();
					}
				else 
					{
				
					// If DumpCollErrors adds no message, the failing document is searched for,
					// brought on screen and dumped again. UIMode and position are saved first and
					// restored after the scan, so the search does not move the collection.
					int msgcount = Parent.Messages.size();
					DumpCollErrors (Queries[0].IDColl, true, null, NoCollList);
					lfc = Queries[0].IDColl.GetFailedDoc ();
					//No new message: move to the first document in error
					if (msgcount == Parent.Messages.size()) 
						if (AllowMasterPanelNav)
							{
							boolean wasUi = Queries[0].IDColl.UIMode ();
							int abspos = Queries[0].IDColl.AbsolutePosition ();
							Queries[0].IDColl.set_UIMode (true);
							Queries[0].IDColl.MoveFirst ();
							int idx = 0;
							boolean found = false;
							do {
								if (Queries[0].IDColl.IsEof ())
									break;
								IDDocument dc = Queries[0].IDColl.GetAt ();
								if (dc.HasErrors ()) 
									{
									found = true;
									break;
									}
								Queries[0].IDColl.MoveNext ();
								idx++;
							} while (true);
							Queries[0].IDColl.set_UIMode (wasUi);
							Queries[0].IDColl.set_AbsolutePosition (abspos);
							if (found) 
								{
								// idx is 0-based in the collection, while GetAttRecNumber is the
								// 1-based first visible record. With first record 11 and NumRows
								// 10, records 11 to 20 are visible, so idx 14 (record 15) lands on
								// row 4 without scrolling.
								if (idx + 1 < Queries[0].GetAttRecNumber () || idx + 1 >= Queries[0].GetAttRecNumber () + NumRows) 
									if (Layout () == 0  
									    && (MainFrm.IsMobile () || MainFrm.IsBootstrap() ||IsFluidPanel()))
										{
										SetDynRows (idx + 1, DynamicHeight);
										set_SelectedRow (idx );
										}
									else 
										{
										ScrollRecTo (idx + 1, MainFrm, false);
										set_SelectedRow (0);
										}
								else
									if (idx + 1 - Queries[0].GetAttRecNumber () != AttR) 
										set_SelectedRow (idx + 1 - Queries[0].GetAttRecNumber ());
								
								DumpCollErrors (Queries[0].IDColl, true, null, NoCollList);
								lfc = Queries[0].IDColl.GetFailedDoc ();
								}
							}
					}
							
				FireDBError (new IDVariant (true), new IDVariant (true),  Ex, 2, lfc);
				}
			
			
			}
		
			
			
		
		if (ok)
			{
			set_Status (2);
			ScrollRecBy(0, w, true, !AutoSave);
			if (!AutoSave && (!IsDO () || Queries[0].IsMasterDO))
				{
				SetInfoMessage (w.RTCObj.GetConst("F2967EE7-7E44-494E-851E-C92610167032", "Le modifiche ai dati sono state registrate nel database"));
				MainFrm.SoundAction ("play", "update");

				}
			} 
		else
			if (docerr || IsPanelInError ())
				{
				PField FirstErrorFld = null;
				boolean CurrPageHasErrors = false;
				int nErrRow = -1, nErrCol = -1;
				// The scan stops at the first error on the current page. The first error overall
				// is remembered so the panel can switch to its page.
				for (int i = 0; i < NumRows && !CurrPageHasErrors; i++)
					for (int j = 0; j < Fields.length && !CurrPageHasErrors; j++)
						if (Fields[j].bValues(i).IsError()) 
							{
							if (FirstErrorFld == null) 
								{
								FirstErrorFld = Fields[j];
								nErrCol = j;
								nErrRow = i;
								}
							if (Fields[j].Page == Page()) 
								CurrPageHasErrors = true;
							}
				
				if (!CurrPageHasErrors && FirstErrorFld != null && FirstErrorFld.Page != -1 && FirstErrorFld.Page != Page()) 
					{
					set_Page (FirstErrorFld.Page);
					// Focus moves only if the page change actually took effect.
					if (Page () == FirstErrorFld.Page)
						SetInput (nErrRow, nErrCol, 1);
					}
				
				if (CanAddErrMsg(-1, 0) && MainFrm != null)
					w.set_AlertMessage(new IDVariant(w.RTCObj.GetConst("2B8EC54C-226D-46B7-AF0B-47A1489AAAEC", "Impossibile salvare i dati. E' necessario prima correggere gli errori indicati nella barra dei messaggi.")));
				else  
					SetInfoMessage (w.RTCObj.GetConst("E785334F-B7B1-4BF9-9E32-8C3101DDB78C", "Non è stato possibile registrare i dati nel database per gli indicati motivi."));
				}
		
		// Runs after success or failure alike.
		SetRDRowSel (-1, true);
		RD3Change (32);
		
		return ok;
		}
	
	
	public void GoInsertRecord (WebEntryPoint w)
	    {  
	    boolean ok = true;
	    
	    if (iStatus == 3)
	        {
	        if (MainFrm != null)
                MainFrm.DTTObj.AddMsg( 2, iGuid, 83, "IDPanel.GoInsertRecord", "Panel " + GetDTTCaption() + ": insert not done (status = UPDATED)");
	        ok = false;
	        } 
	    
	    // Insert on a locked panel is allowed only when unlocking is permitted and succeeds.
	    if (ok && Locked()  && EnableInsertWhenLocked ())
	        {
	        set_Locked (false);
	        if (Locked()) 
	            {
    		    RD3FrameChange(4);
                if (MainFrm != null)
                    MainFrm.DTTObj.AddMsg( 2, iGuid, 83, "IDPanel.GoInsertRecord", "Panel " + GetDTTCaption() + ": insert not done (locked = true)");
	            ok = false;
	            }
	        }
	    
	    if (ok && iStatus == 1)
	        {
	        // A refresh may change InitStatus. A value of 4 is restored so the placeholder
	        // handling below still runs.
	        int oldInitSt = InitStatus;
	        FindData (w, true, false);			//Refresh
	        if (iStatus != 2)
	        	ok = false; 
	        if (oldInitSt != InitStatus && oldInitSt == 4)
	       		InitStatus = 4;
	        } 

	    if (ok)
	        {
	        if (((Flags & 0x10000) != 0) || MainFrm.IsBootstrap()) 
	        	set_Layout (1);		//Cambia layout
	        
	        if (MainFrm.IsMobile() || MainFrm.IsBootstrap() || IsFluidPanel())
	        	if (DynamicRows <= Queries[0].RecordCount())
	        		SetDynRows (Queries[0].RecordCount() + 1, DynamicHeight); 
	        
	        if (!MainFrm.IsMobile() && !MainFrm.IsBootstrap() && !IsFluidPanel() || Layout() == 1) 
	        	{
	        	if (MainFrm.ParamsObj().PanelInsertMaxScroll) 
					ScrollRecTo (Integer.MAX_VALUE, MainFrm);
	        	else
			        if (Queries[0].GetAttRecNumber ()+ NumRows -1 <= Queries[0].RecordCount())   //Se il record è incluso nella pagina, non c'è bisogno di scrollare
			        	ScrollRecTo (Queries[0].RecordCount() - NumRows + 2, MainFrm);
	        	}
	        
	        
	        // Row of the new record inside the page, clamped to 0 to NumRows - 1. In the example
	        // above this gives 25 - 17 + 1 = 9.
	        int r = Queries[0].RecordCount() - Queries[0].GetAttRecNumber() + 1;
	        if (r < 0) 
	            r = 0;
	        if (r > NumRows -1) 
	            r = NumRows - 1;
	        AttR = r;
	        Queries[0].UpdateIMDB(AttR, true, true, true);
	  
	        SetInput();

			if ((Flags & 0x200) != 0 ||  InitStatus == 4)
				{
				//Placeholder text: if validation leaves it untouched the row is reset
		        MasterFields[0].bValues(AttR).Modified = true;
		        MasterFields[0].bValues(AttR).Text = "§";
		        SetModified(w);
		        ReValidate ();
		        // If validation did not replace the placeholder, the row is treated as untouched.
		        // Without a DataObject it is no longer marked modified. With flag 0x2000000 it is
		        // autosaved immediately instead.
		        if (MasterFields[0].bValues(AttR).Text.equals("§"))
		        	{
		        	MasterFields[0].bValues(AttR).Text = "";
		        	if (!Queries[0].IsDO)
		        		MasterFields[0].bValues(AttR).Modified = false;
		        	else if ((Flags & 0x2000000) != 0)
		            	{
		            	// AutoSaveSamFl must be cleared again after the save, or later type 0
		            	// messages stay suppressed.
		            	AutoSaveSamFl = true;
		                if (MainFrm != null)
		                    MainFrm.DTTObj.AddMsg( 3, iGuid, 165, "IDPanel.SetStatus", "Panel " + GetDTTCaption() + ": Auto Saving");
		                UpdateRecords (MainFrm, true);
		                AutoSaveSamFl = false;
		                NeedAutoSave = false;
		            	} 
		        	}
				}
	        }
	    }
	
	
	public void DuplicateRecord (WebEntryPoint w)
	    {  
	    boolean ok = true;
	    IDVariant[] AttFieldValue = new IDVariant[UMaster ()]; 
	    
	    if (iStatus == 3)
	        {
	        if (MainFrm != null)
                MainFrm.DTTObj.AddMsg( 2, iGuid, 83, "IDPanel.DuplicateRecord", "Panel " + GetDTTCaption() + ": duplicate not done (status = UPDATED)");
	        ok = false;
	        } 
	    
	    if (IsNewRow())
	        {
            if (MainFrm != null)
                MainFrm.DTTObj.AddMsg( 2, iGuid, 83, "IDPanel.DuplicateRecord", "Panel " + GetDTTCaption() + ": duplicate not done (empty row selected)");
	        ok = false;
	        } 
	    
	    if (ok) 
	    	{
		    if (!Queries[0].IsDO)
		        {
		        
		        boolean flCopy = false;
		        for (int i = 0; i < UMaster (); i++)
		        	{
		            // Unbound and auto-increment fields start empty in the copy, so the duplicate
		            // does not reuse the source key.
		            if (!MasterFields[i].Unbound && MasterFields[i].Index != Queries[0].AIFieldIndex) 
		            	{
		            	// Only the first eligible field gets the suffix, and only if it still
		            	// fits: " (Copy)" is 7 characters. With MaxLength 20, a 13-character value
		            	// is the longest accepted.
		            	if (!flCopy && (MasterFields[i].Flags & 0x2000) != 0 && Glb.ClassDT(MasterFields[i].DataType) == 3 && MasterFields[i].MaxLength >= MasterFields[i].bValues(AttR).Value.stringValue().length() + 7)
		            		{
		            		flCopy = true;
		            		AttFieldValue[i] = IDL.Add(MasterFields[i].bValues(AttR).Value, new IDVariant(" (Copy)"));
		            		} 
		            	else 
		            		AttFieldValue[i] = MasterFields[i].bValues(AttR).Value;
		            	}	 
		            else 
		            	AttFieldValue[i] = new IDVariant ();
		        	}
		        if (MainFrm.ParamsObj().PanelInsertMaxScroll) 
					ScrollRecTo (Integer.MAX_VALUE, MainFrm);
			    else if (Queries[0].RecordCount() + 1 > NumRows)
			    	ScrollRecTo (Queries[0].RecordCount() - NumRows + 2, w);
				// The source values are taken before scrolling, because AttR is recomputed here
				// and then points at the new row.
				int r = Queries[0].RecordCount() - Queries[0].GetAttRecNumber() + 1;
				if (r < 0) 
				    r = 0;
				if (r > NumRows -1) 
				    r = NumRows - 1;
				AttR = r;
		        SetInput();
		        
		   
		        for (int i = 0; i < UMaster (); i++)
		            MasterFields[i].bValues(AttR).SetNewValue( AttFieldValue[i]);
		        
		        Queries[0].UpdateIMDB(AttR, true, true, true);
		        SetModified(w);
		        ReValidate ();
		        
		        SetRDRowSel (AttR, true);
		        }
		 	else       //E' un DataObject
		 		{
		        IDDocument d = GetDocument ();
		         if (Queries[0].IDColl != null && d != null)   
		             {
		             // Here duplication goes through the document. The new record follows the
		             // current one, so selection and scroll advance by one and LastRC grows by
		             // one.
		             ClearRD3Cache (Queries[0].GetAttRecNumber() + AttR);
		             d.Duplicate (9999, Queries[0].IDColl);
		             
		             SetRDRowSel (AttR + 1, true);
		             Queries[0].LastRC++;
		             RD3Change (32);
		             ScrollRecBy(1, MainFrm);
		             }
		         }
		 	}
	   } 

	
	public void FireDBError(IDVariant Cancel, IDVariant Skip, Exception Ex, int DBOper, IDDocument FailedDoc) {
		// The failed document's original exception replaces Ex.
		if (FailedDoc != null)
			Ex = FailedDoc.LastFailedCheck.OrgEx;
		String errMsg = "";
		int errCode = 0;
		int nativeErrNum = 0;
		if (Ex != null) {
			errMsg = Ex.getMessage();
			nativeErrNum = ErrorHandler.GetErrorNumber(Ex);
			if (Ex instanceof java.sql.SQLException) 
				errCode = ((java.sql.SQLException) Ex).getErrorCode();
		}
		
		MainFrm.DTTObj.AddMsg (1, iGuid, 60, "IDPanel.FireOnDBError", "Panel " + GetDTTCaption() + ": Fire OnDBError Event"); 
		Parent.OnDBError (this, Cancel, Skip, new IDVariant (errCode), new IDVariant (errMsg), new IDVariant (nativeErrNum), new IDVariant (DBOper), FailedDoc);

		// The built-in DB error handling runs only for SQL exceptions the OnDBError handler did
		// not skip.
		if (Skip.isFalse () && Ex instanceof java.sql.SQLException)
			Parent.DBError(this, Queries[0].DB, new IDVariant (Queries[0].DBType), new IDVariant (DBOper), (java.sql.SQLException)Ex);
	}

	
	@Override
	public boolean DownloadBlob (int BlobNum, WebEntryPoint w)
		{
		boolean ok = false;		
		int br = -1;
		// Looks for the visible row holding this blob number. br stays -1 when none matches.
		for (int i = 0; i < UMaster () && br == -1; i++)
        	if (MasterFields[i].DataType == 10)
        		for (int j = 0; j < NumRows; j++) 
        			if (MasterFields[i].bValues(j).Value.intValue() == BlobNum)
        				{
        				br = j;
        				break;
        				}
		// The buffer is moved to the blob's row only for the download, then moved back to AttR.
		if (br != AttR && br > -1)
			Queries[0].UpdateIMDB (br, true, false, false);		        		
		ok = Queries[0].DownloadBlob (BlobNum, w, false);
		if (br != AttR && br > -1)
			{
			Queries[0].UpdateIMDB (AttR, true, false, false);
			IMDB.TblResetModified (MstTblIndex, -1);
			}
		return ok;
		}
	
	
	
	
	public boolean CanAddErrMsg ()
		{ return CanAddErrMsg (-1, 1); }
	
	public boolean CanAddErrMsg (int nRow)
		{ return CanAddErrMsg (nRow, 1); }
	
	public boolean CanAddErrMsg (int nRow, int ntype)
		{
		boolean okmsg, ins;
		ins = IsNewRow (nRow);
		if (!ins && Queries[0].IsDO)
			{
			IDDocument d = GetDocument (nRow);
			if (d != null)
				ins = d.Inserted ();
			}
		IDPanel p = this;
		// Walks up to the root master panel. Every panel in the chain reports errors by the root's
		// save mode.
		while (p.MasterPanelIdx > 0)
			p = (IDPanel) Parent.Frames[p.MasterPanelIdx].Content;
		// During the autosave second pass, type 0 messages are suppressed.
		if (p.FinalUpdate)
			if (AutoSaveSamFl && ntype == 0)
				okmsg = false;
			else
				if (ins)
					okmsg = FinalInsErrorMode <= ntype;
				else
					okmsg = FinalUpdErrorMode <= ntype;
                
		
		else
			if (ins)
				okmsg = EditInsErrorMode <= ntype;
			else
				okmsg = EditUpdErrorMode <= ntype;
		
		return okmsg;
		}
	
	public boolean SetFieldErrorText (int ColIndex, String Text)
		{ return  SetFieldErrorText (ColIndex, Text, 1, false, null); }
	
	public boolean SetFieldErrorText (int ColIndex, String Text, int ErrTyp)
		{ return  SetFieldErrorText (ColIndex, Text, ErrTyp, false, null); }
	
	public boolean SetFieldErrorText (int ColIndex, String Text, int ErrTyp, boolean ForceNoMessage)
		{ return  SetFieldErrorText (ColIndex, Text, ErrTyp, ForceNoMessage, null); }
	
	public boolean SetFieldErrorText (int ColIndex, String Text, int ErrTyp, boolean ForceNoMessage, DOError SrcErr)
		{	
		// While a row is being validated, errors go to that row, not the active one.
		int r = ValidatingRow > -1 ? ValidatingRow :  AttR;
		boolean MsgSet = false;
		if (CanAddErrMsg (r, 2))
			if (!Fields[ColIndex].bValues(r).SetError(Text, ErrTyp))
				{
				if (CanAddErrMsg ())
				    {
				    if (!ForceNoMessage)
				        {
                        // ErrTyp 1 posts message type 3, and other types post type 2. The 1-based
                        // row number is given only for multi-row panels, otherwise 0.
                        Parent.SetMessage (Fields[ColIndex], ErrTyp == 1 ? 3 : 2, Text, "", "VAL", NumRows > 1 ? r + 1 : 0, false, SrcErr);
                        MsgSet = true;
				        }
				    if (Fields[ColIndex].IsPresent () && Fields[ColIndex].IsVisible (r))
				    	if (ErrTyp == 1 || ErrTyp == 2) 
				    		{
				    		// ValidatingRow is cleared while focusing the cell and then restored.
				    		int oldValRow = ValidatingRow;
				    		ValidatingRow = -1;
				    		SetInput (r, ColIndex, 1, false);
				    		ValidatingRow = oldValRow;
				    		}
				    }
				}
		// The row is marked whether or not a message was posted.
		RDRowSel[r] = true;
		return MsgSet;
		}
	
	
	public void SetErrorText (String Text)
		{  
		int r = ValidatingRow > -1 ? ValidatingRow :  AttR;
		// RowErrors is indexed by visible row, 0 to NumRows - 1.
		RowErrors[r] = Text;
		RDRowSel[r] = true;

		if (CanAddErrMsg ())
			Parent.SetMessage (this, 3, Text, "", "VAL", NumRows > 1 ? r + 1 : 0, false);
		}
	
	
	
	public void FireValidateCell (IDVariant ColIndex, IDVariant CellModified, IDVariant Cancel, IDVariant FldWasModified, IDVariant RowWasModified, IDVariant IsInsert)
		{
		
		if (MainFrm != null)
		    MainFrm.DTTObj.AddMsg( 3, iGuid, 65, "IDPanel.FireValidateCell", "Panel " + GetDTTCaption() + ": Fire ValidateCell Event");
		Parent.ValidateCell (this, ColIndex, CellModified, Cancel, FldWasModified, RowWasModified, IsInsert);
		}
	
	public void FireValidateRow (IDVariant Cancel)
		{  
		if (MainFrm != null)
		    MainFrm.DTTObj.AddMsg( 3, iGuid, 66, "IDPanel.FireValidateRow", "Panel " + GetDTTCaption() + ": Fire ValidateRow Event");
		
		Parent.ValidateRow (this, Cancel);	 	
		}
	
	
	public boolean IsRowInError (int nRow)
		{
		// Entries must not be null. An empty string means no row error.
		if (RowErrors[nRow].length() > 0)
			return true;
		else 
			for (int i = 0; i < Fields.length ; i++)
				if (Fields[i].bValues(nRow).IsError())
					return true;
		return false;
		}
	
	
	public boolean IsPanelInError ()
		{
		for (int i = 0; i < NumRows; i++)
			if (IsRowInError (i))
				return true;
		
		return false;
		}
	
	
	public String GetRowError (int nRow)
		{ 
		return RowErrors[nRow];
		}

	
	public void SetRowError (int nRow, String e)
	    {
	    boolean ok = true;
	    // An empty text, which clears the error, is always passed on. A non-empty one only if
	    // messages are allowed.
	    if (e.length () != 0)
	        ok = CanAddErrMsg ();
	    
		RowErrors[nRow] = e;
		if (ok)
		    Parent.SetMessage (this, 3, e, "", "VAL", NumRows > 1 ? nRow + 1 : 0, false);
	    }

	
}
