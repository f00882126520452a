package com.melretor.is;
import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;

public final class IDPanel extends WebFrame implements Serializable 
{
	int iStatus = 0;
	
	public int PanelMode = -1; 
	
	// number of rows
	public int NumRows = 0;
	
	// flag: if true notifications to GUI are disabled 
	boolean DisableNotification = false;
	
	//Current Attached Record
	public int AttR = 0;
	
	//the following are to map the interchange structure of DOM and I.S.
	//(what query contains a given field and the index in that query)
	PField[] Fields;
	PQuery[] Queries;

	ArrayList SortingList = new ArrayList();
	
	//Row whose values are read while firing row events (-1 = none)
	public int ValidatingRow = -1;
	public IDVariant ExportLabel = new IDVariant();
	
	// Multiple selection
	boolean[] SelectedRows;
	
	//Dynamic Grouping region
	public ArrayList GroupingList = new ArrayList();

	public boolean iEnabledGrouping = false;
	public boolean iShowGroups = false;
	
	public PListGroup GroupRoot;
	
	//Position control for rd3 subpanels
	public boolean SendPositions = false;
	
	//Disable lookups for performance
	public boolean DisableLookups = false;
	
	@Override
	void GenericDrag(XMLNode node, Object dropobj) 
	{
		int button = Integer.parseInt(node.GetAttribute("par1"));
		String dragid = node.GetAttribute("obn");
		PField f = MainFrm.RD3FindField(dragid);
		
		//If multiple selection enabled and is active re-call generic drag helper
		//for every row selected on the panel
		if(EnableMultipleSel() && ShowMultipleSel())
		{

			//Multiple selection on a DO copy panel mode
			if(IsDO())
			{
				IDCollection c = Queries[0].IDColl;
				if (c != null)
				{
					//iterate the collection
					ListIterator it = c.GetCollection().listIterator();
					while (it.hasNext()) 
					{
						IDDocument d = (IDDocument)it.next();
						if(d.Selected())
							GenericDropHelper(node,f,dropobj,button,d);
					}
				}
			}
			else
			{
				//Normal multiselection
				int OldAttR = AttR;
				int OldActPos = Queries[0].GetAttRecNumber();
				boolean repos = true;
				// Each selected row i is brought to the top as record i+1 and attached as row 0
				// before firing, so the drag handler reads that row's values. Example: selected
				// index 4 means ScrollRecTo(5) with AttR 0.
				for(int i = 0; i<SelectedRows.length;i++)
					if(SelectedRows[i])
					{
						ScrollRecTo(i+1,MainFrm);
						AttR = 0;
						Queries[0].UpdateIMDB(AttR, true, false, true);
						// The original AttR and position go along so a drop on a panel can restore
						// them before the drop event fires.
						GenericDropHelper(node,f,dropobj,button,null,OldAttR,OldActPos);
						repos = false;
					}
				
				//When no row is attached reposition original position
				if(repos)
				{
					AttR = OldAttR;
					ScrollRecTo(OldActPos,MainFrm);
					Queries[0].UpdateIMDB(AttR, true, false, true);
				}
			}
		}
		else
			GenericDropHelper(node,f,dropobj,button,null);
	}	
	
	private void GenericDropHelper(XMLNode node, PField f, Object dropobj, int button,IDDocument sd)
	{
		GenericDropHelper(node,f,dropobj,button,sd,-1,-1);
	}
	
	private void GenericDropHelper(XMLNode node, PField f, Object dropobj, int button,IDDocument sd,int iAttR, int iActPos)
	{
		//Set as source of drag the given row if sd!=null (DO multiselection) or
		//the regular document (that could be null!)
		//MUST be the first line as MainFrm.ActivedProperty is used on event firing
		if(sd == null)
			sd = GetDocument();
				
		MainFrm.ActivedDocument = sd;
		if (MainFrm.ActivedDocument != null)
		{
			//Set also the Activeprop to get action info
			DOMDObj MD = MainFrm.ActivedDocument.GetMD();
			MainFrm.ActivedProperty = MD.GetProp(f.GetDOIdx(MainFrm.ActivedDocument));
		}		
		//Fire the drag event on the dragged panel
		MainFrm.DTTObj.AddMsg(3,iGuid,210,"IDPanel.OnGenericDrag","Panel "+GetDTTCaption()+": firing event OnGenericDrag");
		IDVariant draginfo = new IDVariant();

		Parent.OnGenericDrag(this, draginfo, new IDVariant(button), new IDVariant(f.Index));

		//Fire the drop event on the dropped object
		if (dropobj instanceof WebFrame) 
		{		
			WebFrame wf = (WebFrame)dropobj;
			String dropid = node.GetAttribute("oid");
			//continue tabbed pane case
			if(dropid.startsWith("tab") && wf.Parent != null &&  wf.FrIndex > -1 && wf.Parent.Frames[wf.FrIndex].InTabbed && wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx] != null)
			{
				OTabView tw = (OTabView)wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx].Content;
				tw.GenericDrop(node, draginfo);
			}
			else 
			{

				//Special case: dragging from a panel to a panel: change the focus to the dragged row
				//especially for subpanels to avoid woring with the actual panel row
				if (dropobj instanceof IDPanel && iAttR >= 0 && iActPos > 0)
				{
					AttR = iAttR;
					ScrollRecTo(iActPos, MainFrm);
					Queries[0].UpdateIMDB(AttR, true, false, true);
				}				
				wf.GenericDrop(node, draginfo);
			}
		}
		if (dropobj instanceof ACommand) 
		{
			MainFrm.CmdObj.GenericDrop((ACommand)dropobj, draginfo);
		}			
	}
	
	@Override
	void GenericDrop(XMLNode node, IDVariant draginfo) 
	{
		int x = Integer.parseInt(node.GetAttribute("par4"));
		int y = Integer.parseInt(node.GetAttribute("par5"));
		int button = Integer.parseInt(node.GetAttribute("par1"));
		int xb = Integer.parseInt(node.GetAttribute("par2"));
		int yb = Integer.parseInt(node.GetAttribute("par3"));
		String dropid = node.GetAttribute("oid");
		PField f = MainFrm.RD3FindField(dropid);
		
		// The list row is the number after ":lv" in the drop id, or -1 when the id has no such
		// part.
		int p = dropid.indexOf(":lv");
		int row = p == -1 ? -1 : Integer.parseInt(dropid.substring(p + 3));
		
		int col = f == null ? -1 : f.Index;
		MainFrm.DTTObj.SetRequestName("Generic Drop","Panel"+GetDTTCaption()+" Generic Drop",50);
		MainFrm.DTTObj.AddMsg(3,iGuid,210,"IDPanel.OnGenericDrop","Panel "+GetDTTCaption()+": firing event OnGenericDrop");
		IDVariant cancel = new IDVariant();
		
		//Synchronize with grouped panel
		IDDocument DropDoc = GetDocument(row);
		// With groups shown, par6 is an absolute record number. It replaces the row-based document
		// only when it is within RecordCount.
		if (node.GetAttribute("par6") != null && IsShowingGrouping() && Queries[0].IDColl != null)
		{
			int absRow = Integer.parseInt(node.GetAttribute("par6"));
			if(absRow <= Queries[0].RecordCount())
			{ 
				// Absolute positioning runs with UI mode on, and the previous mode is restored
				// afterwards.
				boolean WasUI = ((Queries[0].IDColl.UIMode()));
				if(!WasUI)
					Queries[0].IDColl.set_UIMode(true);
				
				Queries[0].IDColl.set_AbsolutePosition(absRow);
				DropDoc = Queries[0].IDColl.GetAt();
				if(!WasUI)
					Queries[0].IDColl.set_UIMode(false);
			}
		}
		Parent.OnGenericDrop(this, draginfo, cancel, new IDVariant(button), new IDVariant(x), new IDVariant(y), new IDVariant(xb), new IDVariant(yb), new IDVariant(col), new IDVariant(row),DropDoc);
	}	

	public void ResetGroupList()
	{
		//Ungroup the actuals
		for(int i = 0; i < GroupingList.size(); i++)
		{
			PField fn = (PField)GroupingList.get(i);
			//Find the related sort field
			PField sortFld = fn;
			// SortFld -1 means the field is its own sort field; otherwise sorting and grouping
			// state also live on Fields[SortFld].
			if(fn.SortFld != -1)
				sortFld = Fields[fn.SortFld];
			
			//Update graphically
			sortFld.SortMode = 0;
			sortFld.GroupDirection = 0;
			sortFld.RD3Change(14);
			fn.RD3Change(14);
			fn.SortMode = 0;
			fn.GroupDirection = 0;			
		}			
		GroupingList.clear();
	}
	
	public void AddToGroupingList(int fieldIdx,boolean ascending)
	{
		AddToGroupingList(fieldIdx,ascending,-1);
	}	
	
	public void AddToGroupingList(int fieldIdx, boolean ascending, int vs)
	{
		PField fn = Fields[fieldIdx];
		//Find the related sort field
		PField sortFld = fn;
		if(fn.SortFld != -1)
			sortFld = Fields[fn.SortFld];
		
		//If the sort field is not on the first panel then abort
		if(sortFld.IdxPanel != 0)
			return;
		
		//add to grouping list
		if(GroupingList.indexOf(fn) == -1)
			GroupingList.add(fn);
	
		//Update graphically
		sortFld.GroupDirection = ascending ? 1 : -1;
		fn.GroupVS = vs;
		fn.GroupDirection = ascending ? 1 : -1;			
	}
	
	public void RemoveFromGroupingList(int fieldIdx)
	{
		PField fn = Fields[fieldIdx];
		//Find the related sort field
		PField sortFld = fn;
		if(fn.SortFld != -1)
			sortFld = Fields[fn.SortFld];
		
		//If the sort field is not on the first panel then abort
		if(sortFld.IdxPanel != 0)
			return;

		if(GroupingList.indexOf(fn) >= 0)
			GroupingList.remove(fn);
		
		
		//Update graphically
		fn.RD3Change(14);
		fn.SortMode = 0;
		fn.GroupDirection = 0;

		Fields[fieldIdx].RD3Change(14);
		Fields[fieldIdx].SortMode = 0;
		Fields[fieldIdx].GroupDirection = 0;	
	}

	public boolean GroupingEnabled()
	{
		return iEnabledGrouping;
	}

	public void set_GroupingEnabled(boolean en)
	{

		iEnabledGrouping = en;
		RD3Change(45);
		
		// Disabling drops the group tree and list, tells the client to reset groups, and restores
		// sorting if sort fields remain.
		if(!en)
		{
			GroupRoot = null;
			ResetGroupList();
			MainFrm.RD3AddEvent("rstgrp", GetRD3Ident());
			ResetRD3Cache();
			//Reenable sorting when exiting grouping
			if(SortingList.size() > 0)
				EnableSorting();
		}
	}
	
	public boolean ShowGroups()
	{
		return iShowGroups;
	}
	
	public void set_ShowGroups(boolean sh)
	{
		// The flag and client change are kept even while grouping is disabled; only the list
		// transfer is skipped.
		iShowGroups = sh;
		RD3Change(46);		
		if(!GroupingEnabled())
			return;
		
		if(sh)
		{
			//just take the sortinglist fields and them to the 
			//grouping list
			ListIterator i = SortingList.listIterator(0);
			while (i.hasNext()) 
			{
				PField f = (PField) i.next();
				AddToGroupingList(f.Index,f.SortMode > 0);
			}
			SortingList.clear();
		}
		else
		{
			for(int i = 0; i < GroupingList.size(); i++)
			{
				PField fn = (PField)GroupingList.get(i);
				AddToSortList(fn.Index,fn.SortMode > 0);
			}
			GroupingList.clear();
		}
	}

	public void RefreshGrouping(boolean doSort)
	{
		// Grouping is rebuilt only when enabled, shown, and iStatus is 2.
		if(!GroupingEnabled() || !ShowGroups() || iStatus != 2)
			return;
		
		for(int i = 0; i < GroupingList.size(); i++)
		{
			PField fn = (PField)GroupingList.get(i);
					
			//Find the related sort field
			PField sortFld = fn;
			if(fn.SortFld != -1)
				sortFld = Fields[fn.SortFld];
			
			// Sorting follows the grouping order, so the groups come out as contiguous record
			// ranges.
			sortFld.SortMode = sortFld.GroupDirection;
			sortFld.RD3Change(14);
			fn.RD3Change(14);
			fn.SortMode = fn.GroupDirection;	
		}
		
		if(doSort)
			EnableSorting();			
		CreateGroups();
		ResetRD3Cache();
		MainFrm.RD3AddEvent("rstgrp", GetRD3Ident());
	}

	public void AddGroupInterval(int fldIdx, IDVariant min, IDVariant max, IDVariant label)
	{
		PField fn = Fields[fldIdx];
		PField sortFld = fn;
		if(fn.SortFld != -1)
			sortFld = Fields[fn.SortFld];
		
		if(sortFld.IdxPanel != 0)
			return;
		
		if(GroupingList.indexOf(fn) == -1)
			return;
		
		fn.AddGroupInterval(min, max, label);
	}

	public void ResetGroupIntervals(int fldIdx)
	{
		PField fn = Fields[fldIdx];
		if(GroupingList.indexOf(fn) == -1)
			return;
		fn.ResetGroupIntervals();
	}

	public boolean IsShowingGrouping() 
	{
		// Groups are displayed only in PanelMode 0 with a built tree, at least one grouping field,
		// and Status not 1.
		return GroupingEnabled() && GroupRoot != null && ShowGroups() && Status() != 1 && PanelMode == 0 && GroupingList.size() > 0;
	}

	public void SetGroupAggregation(int fldIdx, int aggr)
	{
		SetGroupAggregation(fldIdx,aggr,new IDVariant());
	}
	
	public void SetGroupAggregation(int fldIdx, int aggr, IDVariant label)
	{
		PField fn = Fields[fldIdx];
		fn.GroupAggregation = aggr;
		fn.GroupAggrLabel = label;
	}

	public void FireOnExpandingGroup(IDVariant expanded,IDVariant userOperation)
	{
		//Fire the expand event
		if(MainFrm != null)
			MainFrm.DTTObj.AddMsg(3,iGuid,57,"IDPanel.FireOnExpandingGroup","Panel "+GetDTTCaption()+": Fire FireOnExpandingGroup Event");
		Parent.OnExpandingGroup(this,expanded,userOperation);
	}

	public void HandleGrouping()
	{
		set_ShowGroups(!ShowGroups());
		//Reset with rstgroup and force the refresh
		if(!ShowGroups())
		{
			MainFrm.RD3AddEvent("rstgrp", GetRD3Ident());		
			ResetRD3Cache();	
			
			// The position is moved back by one page, the selected row is reset, and then the
			// original position is restored. Example: act 21, NumRows 10 gives 11 and then 21.
			int act = ActualPosition();
			set_ActualPosition(ActualPosition() - NumRows);
			set_SelectedRow(0);
			set_ActualPosition(act);
			RD3Change(23);
			RD3Change(31);
			SendPositions = true;
		} 
		else if(GroupRoot != null || GroupingList.size() > 0)
			RefreshGrouping(true);
	}
	
	public void RD3ExpandGroup(int expansionType,boolean expand)
	{
		if(!GroupingEnabled() || !ShowGroups() || GroupRoot == null)
			return;
		
		// The current record is passed as an absolute number: ActualPosition plus AttR.
		GroupRoot.RD3ExpandGroups(expansionType, expand, ActualPosition() + AttR);
	}

	public void CreateGroups()
	{
		PListGroup root = null;
		//Create the root group
		if(GroupingList.size() > 0)
		{
			root = new PListGroup(this);
			// The root covers every record, from 1 to GetNumRows.
			root.iStartingRecord = 1;
			root.iEndingRecord = GetNumRows();
			root.iExpanded = true;
		}
		
		if (root == null)
			return;
		
		//Save oldGroup stuff
		PListGroup oldRoot = GroupRoot;
		//Prepare the new group to be filled	
		GroupRoot = root;
		//Disable grouping events for populating the groups
		DisableNotification = true;
		//Do not search lookups on fields change
		DisableLookups = true;
		
		//Process all records
		int r = ActualPosition();
		int ar = AttR;
		set_SelectedRow(0);
		for(int i = 1; i <= Queries[0].RecordCount(); i++)
		{
			set_ActualPosition(i);
			root.GenerateGroups();
		}
		
		//because group are on records (groupPositions) 
		//these are corresponding
		set_ActualPosition(r - ar);
		set_SelectedRow(ar);
		
		//Reenable grouping events
		DisableNotification = false;
		DisableLookups = false;
		
		//Send the reset message!
		RD3Change(44);
		
		//Maintain old expanded and starting/last record values
		GroupRoot.MantainStatus(oldRoot);
	}	
		
	//Returns the field corresponding to the lookup used to decode fld
	//(current set with lookup)
	public PField GetDecodingField(PField fld) 
	{
	  // Index 0 is the main query; lookup queries start at 1.
	  for (int iq = 1; iq < Queries.length; iq++) 
	  {
	    // A query matches when every parameter with a master field refers to fld. A query with no
	    // such parameters also matches.
	    boolean okqry = true;
	    ListIterator llp = Queries[iq].LookupParams.listIterator();
	    while(llp.hasNext())
	    {
	    	PLookupParam lp = (PLookupParam)llp.next();
	    	boolean okpar=false;
	    	if(lp.MstField!=null) 
	    	{
	    		if(lp.MstField == fld)
	    			okpar=true;
	    		okqry &=okpar;
	    	}
	    }
	    if (okqry) 
	    {
	      // The first visible field of the matching query is returned; fld itself is returned when
	      // nothing matches.
	      for (int iqf = 0; iqf < Fields.length; iqf++) 
	      {
	        PField qf = Fields[iqf];
	        if (qf.IdxPanel == iq && qf.IsVisible(AttR, false)) 
	          return qf;
	      }
	    }
	  }
	  return fld;
	}
	
	public IDVariant ExportHeader() 
	{
		return ExportLabel;		
	}

	public void set_ExportHeader(IDVariant lab)
	{
		ExportLabel = lab;
	}
	  	
	// Called by rd3 when selection changes in a text field
	public void FieldTextSelectionChanged(int fieldIndex, int start, int end) 
	{
		PField f = Fields[fieldIndex];
		// The old selection is captured before it is overwritten, so the event receives both old
		// and new.
		IDVariant oldStart = new IDVariant(f.selStart);
		IDVariant oldEnd = new IDVariant(f.selEnd);
		f.selStart = start;
		f.selEnd = end;
		
		//Fire the event
		Parent.OnChangeTextSelection(this,new IDVariant(fieldIndex),oldStart,oldEnd);
	}

	public void OnRD3ClientFocus(int fldIndex, boolean gotFocus) 
	{
		Parent.OnFocus(this,new IDVariant(fldIndex),new IDVariant(gotFocus));
	}
	  	
	public void OnRD3ClientMouseOver(int fldIndex, int row) 
	{
		// Hovers outside the loaded rows are ignored.
		if(row < 0 || row >= NumRows)
			return;
		// The hovered row is loaded and ValidatingRow is set, so the style getters below read that
		// row during the event. The attached row is reloaded afterwards.
		ValidatingRow = row;
		if (row != AttR) 
			Queries[0].UpdateIMDB(row, true, false, false);
		Parent.OnMouseOver(this,new IDVariant(fldIndex),new IDVariant(row));
		ValidatingRow = -1;
		if (row != AttR) 
			Queries[0].UpdateIMDB(AttR, true, false, false);
	}

	public int BackgroundColor(int FldIdx) 
	{
		// A field with IdxPanel -1 has no per-row values. A per-row value of -1 (or an empty
		// string in the string getters) means no row override.
		if (ValidatingRow == -1 || Fields[FldIdx].IdxPanel == -1)
			return Fields[FldIdx].BackColor;
		else 
		{
			int i = Fields[FldIdx].bValues(ValidatingRow).LastBackColor;
			return (i == -1) ? Fields[FldIdx].BackColor : i;
		}
	}
	  	
	public void set_BackgroundColor(int FldIdx, int NewColor) 
	{
		Fields[FldIdx].SetBackgroundColor(NewColor);
	}
	  	
	public int ForegroundColor(int FldIdx) 
	{
		if (ValidatingRow == -1 || Fields[FldIdx].IdxPanel == -1)
			return Fields[FldIdx].ForeColor;
		else 
		{
			int i = Fields[FldIdx].bValues(ValidatingRow).LastForeColor;
			return (i == -1) ? Fields[FldIdx].ForeColor : i;
		}
	}
	  	
	public void set_ForegroundColor(int FldIdx, int NewColor) 
	{
		Fields[FldIdx].SetForegroundColor(NewColor);
	}
	  	
	public String FontModifiers(int FldIdx) 
	{
		if (ValidatingRow == -1 || Fields[FldIdx].IdxPanel == -1)
			return Fields[FldIdx].FontMod;
		else 
		{
			String s = Fields[FldIdx].bValues(ValidatingRow).LastFontMod;
			return (s == null || s.length() == 0) ? Fields[FldIdx].FontMod : s;
		}
	}
	  	
	public void set_FontModifiers(int FldIdx, String NewValue) 
	{
		Fields[FldIdx].SetFontModifiers(NewValue);
	}
	  	
	public String Mask(int FldIdx) 
	{
		if (ValidatingRow == -1 || Fields[FldIdx].IdxPanel == -1)
			return Fields[FldIdx].Mask;
		else 
		{
			String s = Fields[FldIdx].bValues(ValidatingRow).LastMask;
			return (s == null || s.length() == 0) ? Fields[FldIdx].Mask : s;
		}
	}
	  	
	public void set_Mask(int FldIdx, String NewMask) 
	{
		Fields[FldIdx].SetMask(NewMask);
	}
	  	
	public int Alignment(int FldIdx) 
	{
		if (ValidatingRow == -1 || Fields[FldIdx].IdxPanel == -1)
			return Fields[FldIdx].Alignment;
		else 
		{
			int i = Fields[FldIdx].bValues(ValidatingRow).LastAlignment;
			return (i == -1) ? Fields[FldIdx].Alignment : i;
		}
	}
	  	
	public void set_Alignment(int FldIdx, int NewValue) 
	{
		Fields[FldIdx].SetAlignment(NewValue);
	}
	  	
	public String Watermark(int FldIdx) 
	{
		return Fields[FldIdx].WaterMark();
	}
	  	
	public void set_Watermark(int FldIdx, String NewValue) 
	{
		Fields[FldIdx].set_WaterMark(NewValue);
	}
	
	public void FireGetLKE(IDCachedRowSet RS, IDVariant ntry, IDVariant nullv, IDVariant bskip, IDVariant bcancel, IDVariant fldindex )
	{
		Parent.OnGetLKE(this, RS, ntry, nullv, bskip, bcancel, fldindex);
	}
	
	public void OpenFieldComboBox(int FldIndex)
	{
		Fields[FldIndex].RD3Change(67);
		SetInput(-1, FldIndex, 2);
	}
	
	public void OpenFieldQBEFilterPopup(int FldIndex)
	{
		if(UseListQBEEnabled())
			Fields[FldIndex].RD3Change(79);
	}
	
	/**
	 * Wrapper method for the AddField method, without a page index.
	 */
	public int AddField(String Header, String FldCode
		   , int DataType, int MaxLength, int Scale
		   , int Flags, int NumRows, int VisualStyle
		   , int QueryIndex, int GroupIdx)
		{
			// A page index of -1 means the field is added without one.
			return AddField(Header, FldCode, DataType, MaxLength, Scale,
					Flags, NumRows, VisualStyle, QueryIndex, GroupIdx, -1);
		}
	
}
