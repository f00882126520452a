package com.melretor.is;

import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.XMLNode;

import java.io.Serializable;
import java.util.ArrayList;

public class PListGroup implements Serializable {
	
	protected IDVariant iLabel = new IDVariant();

	/// Index of the first record in the group
	protected int iStartingRecord = 0;

	/// Index of the last record in the group
	protected int iEndingRecord = 0;

	/// Field (index) on which the group is based (in ParentPanel)  
	protected int FieldIdx = -1;

	/// Level of the group (number of GroupableFields before the one of this group)  
	protected int Level = -1;

	/// Index of the visual style to be used for this group  
	protected int VisualStyle = -1;
	

	/// The group is expanded or not 
	protected boolean iExpanded = false;
	
	/// Current minumum value in the group
	protected IDVariant Min;

	/// Current maximum value in the group
	protected IDVariant Max;

	/// Current last value in the group
	protected IDVariant Last;
	
	/// Sub-groups that are childs 
	protected ArrayList GroupList = new ArrayList();
	
	/// Parent panel
	protected IDPanel Parent = null;

	/// Aggregation info
	protected ArrayList AggrList;
	

	/// Used in "RD3ExpandGroups" method, indicates groups to be expanded
	 
	public static final int EXPAND_ALL = 0;
	 
	public static final int EXPAND_SELECTED = 1;
	
	public PListGroup(IDPanel par){
		Parent=par;
		
		// Generate aggregation information
		AggrList = new ArrayList();
		for (int i = 0; i < Parent.Fields.length; i++) {
			PField fn = Parent.Fields[i];
			AggrList.add(new PListGroupAggr(fn.Code,fn.Index,fn.GroupAggregation,fn.GroupAggrLabel,Parent)); 
		}
		if (par.MainFrm.IsMobile()){
			// Automatically expand groups in mobility
			iExpanded=true; 
		} 
	}
	/**
	 * Returns the class name in RD3 rendering (a three letter unique code for the class)
	 */
	public String GetRD3Name() {		
		return "grl";
	}
	
	public int Count(){
		// Counts records with both ends inclusive, so a group spanning records 4 through 9 holds 9
		// - 4 + 1 = 6 records.
		return iEndingRecord-iStartingRecord+1;
	}

	/**
	 * Returns the unique identifier for the RD3 object (it's composed of the class name plus some index numbers)
	 */
	public String GetRD3Ident() {		
		// The identifier embeds the record range, so a group whose start or end record changes
		// gets a different identifier and no longer matches ids sent earlier.
		return GetRD3Name() + ":" + Parent.FrIndex + ":" + ((IDPanel)Parent).Parent.FormIdx + ":" + Level + ":" + iStartingRecord+":"+iEndingRecord;
	}
	
	/**
	 * Renders the group and its sub-groups in RD3 format
	 */
	public void RD3RenderDifference(XMLNode parNode) {
		// The list group
		XMLNode myNode = parNode.AddNewElement("lsg");		
		myNode.SetAttribute("id",GetRD3Ident());
		myNode.SetAttribute("str",Integer.toString(iStartingRecord));
		myNode.SetAttribute("end",Integer.toString(iEndingRecord));
		myNode.SetAttribute("lvl",Integer.toString(Level));
		if (VisualStyle!=-1)
			myNode.SetAttribute("sty", Integer.toString(Parent.MainFrm.VisualStyleList.GetTrueIdx(VisualStyle)));
		myNode.SetAttribute("exp",iExpanded?"1":"0");
		String lb = iLabel.stringValue();
		if (IDL.IsNull(iLabel))
			lb = "(" + Parent.MainFrm.RTCObj.GetConst("5C9238CA-6E6E-4844-843D-7C49454664A1", "vuoto",true)+")";			
		
		// Check if we must generate a GRPLB label
		if (lb.indexOf("GRPLB:")!=-1){
			// A label containing "GRPLB:" is replaced by a range built from this group's Min and
			// Max values.
			lb=Min.stringValue()+" - "+Max.stringValue();
			// Generate range label
			String msk = Parent.VS.Mask(Parent.bFields(FieldIdx).VisualStyle);
			boolean VSMask = true;
			if (!Parent.bFields(FieldIdx).Mask.equals("")) {
				msk = Parent.bFields(FieldIdx).Mask;
				VSMask = false;
			}
			// A mask of "=" means no formatting, so the plain "Min - Max" text built above is
			// kept.
			if (!msk.equals("=")) {
				IDVariant vMin = new IDVariant();
				if (!IDL.IsNull(Min)) {
					IDVariant vMask = new IDVariant();
					IDVariant vMaskType = new IDVariant();
					Parent.bFields(FieldIdx).GetClientMask(vMin, vMask, Min, msk, Min.stringValue(), vMaskType, false, VSMask);
				} else {
					vMin=new IDVariant("("+Parent.MainFrm.RTCObj.GetConst("5C9238CA-6E6E-4844-843D-7C49454664A1", "vuoto",true)+")");
				}
				// An empty formatted value is shown as "0" so the range never has an empty side.
				if(vMin.stringValue().equals("")) vMin=new IDVariant("0");
				
				IDVariant vMax = new IDVariant();
				if (!IDL.IsNull(Max)) {
					IDVariant vMask = new IDVariant();
					IDVariant vMaskType = new IDVariant();
					Parent.bFields(FieldIdx).GetClientMask(vMax, vMask, Max, msk, Max.stringValue(), vMaskType, false, VSMask);
				} else {
					vMax=new IDVariant("("+Parent.MainFrm.RTCObj.GetConst("5C9238CA-6E6E-4844-843D-7C49454664A1", "vuoto",true)+")");
				}
				if(vMax.stringValue().equals("")) vMax=new IDVariant("0");
				
				// When both ends format to the same text, the label shows a single value instead
				// of "x - x".
				if(vMin.equals(vMax)){
					lb = vMin.stringValue();
				}else{
					lb = vMin.stringValue()+" - "+vMax.stringValue();
				}					
			}
		}
		myNode.SetAttribute("lbl",lb);
		// Aggregation data
		for (int i = 0; i < AggrList.size(); i++) {
			((PListGroupAggr)AggrList.get(i)).RD3RenderDifference(myNode);
		}		
		// Sub-groups (RD3 differential rendering)
		for (int i = 0; i < GroupList.size(); i++) {
			((PListGroup)GroupList.get(i)).RD3RenderDifference(myNode);
		}		
	}
	
	/**
	 * Expands or collapses a group having the specified identification string
	 * @param id: group to be expanded or collapsed
	 * @param exp: true to expand, false to collapse
	 * @param rw: record to be selected in the expanded group
	 * @param userOperation: indicates whether the operation is due to user explicit operations
	 * @param totalRows: if greater than zero, number of rows used to update the panel dynamic rows
	 * @return true if the selected group is found and expanded/collapsed
	 */
	public boolean RD3Expand(String id, boolean exp, int rw, boolean userOperation, int totalRows){
		if (id.equals(GetRD3Ident())){
			
			// Asking for the state the group already has does nothing, and still reports the group
			// as found.
			if (iExpanded == exp)
				return true;
			iExpanded = exp;

			if (totalRows > 0){
				Parent.UpdateDynRows(totalRows);
			}
			// Expanding positions the list on the first record of the group, collapsing on its
			// last one.
			int pos = exp ? iStartingRecord : iEndingRecord;
			// Check if must generate a rewidx
			if (rw!=-1 && rw!=Parent.NumRows-1){
				// get rewidx 
				Parent.AttR = rw;
				// Position so that the group starts (or ends) at the selected row
				pos=(exp?iStartingRecord:iEndingRecord)-rw;
				// When the group would start before the first row, position stays at 1 and the
				// selected row moves up instead; for example start 3 and rw 5 give pos -2, so AttR
				// becomes 5 - 2 - 1 = 2.
				if (pos<=0){
					Parent.AttR=rw+pos-1;
					pos=1;
				}
			}
			
			Parent.set_ActualPosition(pos);
			
			// Fire event
			Parent.FireOnExpandingGroup(new IDVariant(iExpanded), new IDVariant(userOperation));
			
			// Only expansions not started by the user are sent to the client as an "expgrp" event,
			// since the client already knows about its own clicks.
			if (!userOperation){
				RD3Event ev=Parent.MainFrm.RD3AddEvent("expgrp", GetRD3Ident());
				ev.SetAttribute("exp", iExpanded?"1":"0");
			}
			
			Parent.RD3Change(31, false);
			Parent.RD3Change(23, false);			
			return true;
		}
		boolean ret=false;
		for (int i=0; i<GroupList.size(); i++){
			// The search stops at the first sub-group that reports a match.
			ret|=((PListGroup)GroupList.get(i)).RD3Expand(id, exp, rw, userOperation, totalRows);
			if (ret)
				break;
		}
		return ret;
	}

	/**
	 * Expands or collapses all the groups
	 * @param expand
	 */
	public void RD3ExpandGroups(int expansionType, boolean expand, int row){
		// With EXPAND_SELECTED, only groups whose record range contains the row are handled, along
		// with their sub-groups; other branches are skipped.
		if (expansionType==EXPAND_SELECTED)
			if ((iStartingRecord > row) || (row> iEndingRecord))
				return;

		
		// EXPAND_SELECTED always expands, and the expand argument is used only with EXPAND_ALL.
		boolean exp=expansionType==EXPAND_ALL?expand:true;
		// Level -1 marks the root container, which has no visual group of its own to expand.
		if (Level!= -1)
			RD3Expand(GetRD3Ident(), exp, -1, false, -1);
		for (int i=0; i<GroupList.size(); i++){
			((PListGroup)GroupList.get(i)).RD3ExpandGroups(expansionType, expand, row);
		}
	}
	
	
	/**
	 * Generates subgroups for this group - only if this is a complete group description and
	 * there is another level of field defined to generate subgroups  
	 */
	public void GenerateGroups() {
		// This is called once per record, with the panel's current record in AttR and
		// ActualPosition, and it builds the tree one level per recursive call.
		int chLev = Level + 1;

		// Get subgroup field and its description field (it could be
		// the group field itself with no decoding required or an associated field
		// or a lookup)
		UpdateGroupAggregations();

		// When no grouping field exists beyond this level, the group is a leaf.
		if(chLev >= Parent.GroupingList.size()) return;
		PField grFld = (PField)Parent.GroupingList.get(chLev);
		PField chFld = Parent.GetDecodingField(grFld);
		// The label counts as decoded when the description field differs from the grouping field.
		boolean decodeFound = chFld.Index != grFld.Index;


		if (chFld.IdxPanel > 0) {
			Parent.bQueries(chFld.IdxPanel).UpdateLookup(Parent.AttR,Parent.MainFrm);
			decodeFound = true;
		}
		if ((chFld.Flags & 0x800000) != 0)	{
			for (int i = 1; i < Parent.UQueries(); i++) {
				if (Parent.bQueries(i).FieldIndex == chFld.Index)
					Parent.bQueries(i).UpdateLookup(Parent.AttR,Parent.MainFrm);
			}
		}

		// The first record reaching this group always opens a new sub-group, so the lookup of the
		// last sub-group below has an element to read.
		if (GroupList.size() == 0) {

			// We're at the first record of this group: create a new subgroup for it
			IDVariant val = null;
			boolean lookup = false;
			if ((chFld.Flags & 0x800000) != 0) {
				val = new IDVariant(chFld.bValues(Parent.AttR).Text);
				lookup = true;
			} else {
				if (chFld.ValueList.size() > 0) {
					if (chFld.bValues(Parent.AttR).ValueListIndexes.length > 0) {
						val = new IDVariant(chFld.bValues(Parent.AttR).ValueListIndexes[0].Name);
						lookup = true;
					} else
						val = new IDVariant(chFld.bValues(Parent.AttR).Text);
				} else
					val = chFld.bValues(Parent.AttR).Value;
			}


			PListGroup actGroup = new PListGroup(Parent);
			actGroup.Level = chLev;
			actGroup.iStartingRecord = Parent.ActualPosition();
			actGroup.iEndingRecord = Parent.ActualPosition();
			actGroup.FieldIdx = chFld.Index;
			actGroup.VisualStyle = chFld.GroupVS == -1 ? chFld.VisualStyle : chFld.GroupVS;
			actGroup.Min=val;
			actGroup.Max=val;
			actGroup.Last=val;
			
			
			// Tells GetGroupLabel whether this sub-group belongs to the deepest grouping level.
			Boolean lastFld= (chLev == Parent.GroupingList.size()-1);
			
			actGroup.iLabel = chFld.GetGroupLabel(val, lookup || decodeFound, null,lastFld);
			
			GroupList.add(actGroup);
		}

		// Get actual value for the field and determine in wich group to put it
		// into...
		PListGroup last = (PListGroup)GroupList.get(GroupList.size() - 1);
		IDVariant lab = null;
		IDVariant val2 = null;
		boolean lookupt = false;
		if ((chFld.Flags & 0x800000) != 0) {
			val2 = new IDVariant(chFld.bValues(Parent.AttR).Text);
			lookupt = true;
		} else {
			if (chFld.ValueList.size() > 0) {
				if (chFld.bValues(Parent.AttR).ValueListIndexes.length > 0) {
					val2 = new IDVariant(chFld.bValues(Parent.AttR).ValueListIndexes[0].Name);
					lookupt = true;
				} else
					val2 = new IDVariant(chFld.bValues(Parent.AttR).Text);
			} else
				val2 = chFld.bValues(Parent.AttR).Value;
		}
		
		Boolean isLastFld= (chLev == Parent.GroupingList.size()-1);
		
		lab = chFld.GetGroupLabel(val2, lookupt || decodeFound, last,isLastFld);
		// Records are grouped by equal labels with the previous sub-group only. The same label
		// coming back after a different one opens a new sub-group, so input is expected to be
		// sorted by the grouping fields.
		if (lab.equals(last.iLabel)) {
			
			// Same group - modify the last group's endrecord index

			last.iEndingRecord = Parent.ActualPosition();
			
			// Calculates minimum and maximum values
			last.Last=val2;
			// Min and Max are kept as running values while records are added to the group.
			if (val2.compareTo(last.Min)<0) last.Min=val2;
			if (val2.compareTo(last.Max)>0) last.Max=val2;
			
		} else {

			// New subgroup: it is ok to always update labels and image index from
			// Parent field
			PListGroup actGroup = new PListGroup(Parent);
			actGroup.Level = chLev;
			actGroup.iLabel = lab;
			actGroup.iStartingRecord = Parent.ActualPosition();
			actGroup.iEndingRecord = Parent.ActualPosition();
			actGroup.FieldIdx = chFld.Index;
			actGroup.VisualStyle = chFld.GroupVS == -1 ? chFld.VisualStyle : chFld.GroupVS;
			actGroup.Min=val2;
			actGroup.Max=val2;
			actGroup.Last=val2;
			
			GroupList.add(actGroup);

			// The current record then continues into the sub-group it was placed in.
			last = actGroup;
		}

		// Generate the subgroups on this group
		last.GenerateGroups();
	} 
	

	/**
	 * Updates aggregation information based on the current values of the ParentPanel
	 * properties 
	 */
	public void UpdateGroupAggregations() {
		for (int i = 0; i < AggrList.size(); i++) {
			try{
				PListGroupAggr aggr = (PListGroupAggr)AggrList.get(i);
				// Any exception while reading a field is swallowed, so that field is left out of
				// the aggregation for this record.
				PField chFld = Parent.Fields[aggr.FieldIdx];
				if (chFld.GroupAggregation != PListGroupAggr.AGGR_NONE) {
					if (chFld.IdxPanel > 0)
						Parent.bQueries(chFld.IdxPanel).UpdateLookup(Parent.AttR,Parent.MainFrm);
					IDVariant val = null;
					if ((chFld.Flags & 0x800000) != 0)
						val = new IDVariant(chFld.bValues(Parent.AttR).Text);
					else {
						if (chFld.ValueList.size() > 0) {
							if (chFld.bValues(Parent.AttR).ValueListIndexes.length > 0)
								val = new IDVariant(chFld.bValues(Parent.AttR).ValueListIndexes[0].Name);
							else
								val = new IDVariant(chFld.bValues(Parent.AttR).Text);
						} else
							val = chFld.bValues(Parent.AttR).Value;
					}
					aggr.CountNN++; 
					// Type 0 marks a Min or Max that has not been set yet, so the first value
					// always takes its place.
					if (val.compareTo(aggr.Min)<0 || aggr.Min.Type == 0)
						aggr.Min = val;  
					if (val.compareTo(aggr.Max)>0 || aggr.Max.Type == 0)
						aggr.Max = val;
					aggr.Sum = IDL.Add(aggr.Sum,val);
					// Squares are added only for the numeric types 1, 2 and 4, and are used for
					// the standard deviation.
					if (val.Type == 1 || val.Type == 4 || val.Type == 2)
						aggr.Sum2 = IDL.Add(aggr.Sum2, new IDVariant(val.dblValue()*val.dblValue()));
				}
			}catch(Exception e){
				// Do nothing here
			}
		}
	}
	
	/**
	 * Copies the expanded state from the matching group of the previous tree, olg, matching on
	 * label and field. The root, at Level -1, matches without checking.
	 */
	public void MantainStatus(PListGroup olg) {
		if(olg == null) return;
		boolean found = true;
		PListGroup mygroup = olg;
		if(Level != -1){
			found = false;
			for(int i = 0;i < olg.GroupList.size();i++){
				PListGroup tmpg = (PListGroup)olg.GroupList.get(i);
				if(tmpg.iLabel.equals(iLabel) && tmpg.FieldIdx == FieldIdx){
					// An expanded group that ends beyond the visible rows is collapsed on desktop,
					// and its sub-groups keep their own defaults.
					if(tmpg.iExpanded && iEndingRecord > Parent.ActualPosition()+Parent.NumRows && !Parent.MainFrm.IsMobile()){
						iExpanded = false;
						found = false;
					} else {
						iExpanded = tmpg.iExpanded;						
						mygroup = tmpg;
						found = true;
					}
					break ;
				}
			}
		}
				
		// Without a matching old group, the sub-groups keep their defaults.
		if (!found){
			return;
		}
		
		for (int i = 0;i < GroupList.size();i++)
			((PListGroup)GroupList.get(i)).MantainStatus(mygroup);
	}

	public int getLabelNumber() {
		int labels=0;
		// Counts the label rows in the tree; the root adds none.
		if(Level!=-1)labels=1;
		for (int i = 0;i < GroupList.size();i++)
			labels+=((PListGroup)GroupList.get(i)).getLabelNumber();
		return labels;
	}
}
