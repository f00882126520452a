package com.melretor.is;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.Rect;
import com.melretor.XMLNode;
import com.melretor.doc.DOMDLinkedDoc;

import java.io.Serializable;
import java.util.LinkedList;

public final class PField implements Serializable
{

	// Field info

	IDPanel			Parent;
	int 			Index;					// Field indentification from 0 to nF-1 (nF = number of fields for the form).
	int				VisualStyle;

	int				Flags;					// Field flags.
	String			AbbrHeaderForm = "";
	int				Page;										// Page the field belongs to (or -1 if it belongs to the "All pages" folder).
	public int		IdxPanel = -1;
	
	String 			Code = "";									// Field code.
	int 			DataType;							// Field data type.
	LinkedList		ValueList = new LinkedList<>();
	
	int				ListLeft;
	int				ListTop;
	int				ListWidth;
	int				ListHeight;
	int				FormLeft;
	int				FormTop;
	int				FormWidth;
	int				FormHeight;
	int				FormNumRow;
	int				ListNumRow;
	
	int				MaxUploadSize = 10485760;
	boolean			MultiUpload = false;
	int				MaxUploadFiles = 0;
	String			UploadExtensions = "";
	String			UploadDescription = "";
	
	int				SubFrame = 0;
	int[]			HResMode = new int[2];
	int[]			VResMode = new int[2];
	int[]			HeaderSize = new int[2];
	PValue[]		Values = new PValue[0];
	PQuery			QueryValueSource;
	
	int	EditorType = 0;
	boolean			RDCaption = false;
	boolean			flLookupExtended = false;
	public String	Mask = "";
	protected int	AggregateOfField = -1;
	private boolean	RD3Changed = false;
	/**
	 * One bit per RD3 property index, 0 to 80. List geometry uses 19 to 22, form geometry 31 to
	 * 34.
	 */
	private BitArray RD3PropChg = new BitArray(81);
	protected boolean CalculateMask = true;
	public int		ClickEventDef = 7;
	public int		ChangeEventDef = 3;
	
	public void RenderFCK(WebEntryPoint w, int nRow, boolean flForm, Rect r)
	{				
		int	vsi	= GetVisualStyle(nRow);

		IDVariant v = IDL.Format(  new IDVariant(Math.random()*1000000000), new IDVariant("00000000"), w);

		w.WriteStr("<div id=FCKD class=VSV"+vsi+" style=\"left:"+r.Left+"px;top:"+r.Top+"px;width:"+(r.Width+1)+"px;height:"+(r.Height+1)+"px\">");
		w.WriteStr("<input id=FCK"+ v +" type=\"hidden\" value=\"" + Glb.HTMLEncode(bValues(nRow).Text) + "\"");		
		w.WriteStr(" name=F"+Parent.FrIndex+"C"+Index+"R"+nRow+">"); 
		w.WriteStr("<input id=\"FCK___Config\" type=\"hidden\" value=\"\">");			
		w.WriteStr("<iframe id=\"FCK___Frame\" src=\"/FCKeditor/editor/fckeditor.html?InstanceName=FCK"+ v +"&Toolbar=Default\" width=\"100%\" height=\"100%\" frameborder=\"no\" scrolling=\"no\"></iframe></div>");	
	}
	

	/// Renders a little fake selector button
	/** 
		\param w = (WebEntryPoint). Used to write the output and contains all the configuration constants.
		\param row = (int). The number of the row that contains this Field.
	*/		
	public void RenderFakeSelector(WebEntryPoint w, int row)
	{
		
		w.WriteStr("<input "+w.DTTObj.GetDTTID(((IDPanel)Parent).iGuid,0)+"type=image class=abm src=\"images/tsubmit.gif\"" +
				   " name=S"+Parent.FrIndex+"R"+row+ " style=\"left:1px;top:1px;width:1px;height:1px\">"); 
	}

	
	/// Renders the differences between the current fields situation and the previous one
	/** 
		\param w = (WebEntryPoint). Used to write the output and contains all the configuration constants.
		\param pForm = (WebForm). Used to access the data in all Fields, Values, etc. of the underlying form.
	*/	
	public void RenderDifference(WebEntryPoint w, WebForm pForm)
	{	
		boolean flForm = false;
					
		if(!IsPresent(IdxPanel != -1))
			return;
		
		if(IdxPanel != -1)
		{		
			int r1 = 0;
			int r2 = Values.length-1;
			
			// In form mode without flag 0x10000 only the active row AttR is checked; otherwise
			// every value row is.
			if ((Parent.PanelMode == 0)&&((Flags & 0x10000) == 0))
			{
				r1 = Parent.AttR;
				r2 = Parent.AttR;
				flForm = true;
			}		
			
			for(int i = r1; i<= r2; ++i)
			{				
				if(Values[i].RDDynChanged)
					Values[i].RDField = true;
				else 
				if(IsEnabled(i) != Values[i].RDEnabled)
					Values[i].RDField = true;
				else
				if(((Flags & 0x800000) != 0)&&(IsEnabled(i)))
				{
					// The matching query is looked up once per call and cleared at the end of the
					// method, so each call searches again.
					if (QueryValueSource == null)
					{
						for (int j = 0; j < Parent.UQueries(); j++)
						{
							if (Parent.bQueries(j).FieldIndex == Index)
							{
								QueryValueSource = Parent.bQueries(j);
								break;
							}
						}
					}
					
					if (QueryValueSource != null)
					{
						if ((i == Parent.AttR)||(Values[i].Value.Type == 0)||
								(!GetRD2Text(i).equals(Values[i].LastRDText))||
								(QueryValueSource.GetValueSource(w, i, new IDVariant(""), false, true, true, null)))
						{
							Values[i].RDField = true;
						}
					}
				}
				
				if(Values[i].LastVisible != 0)
				{
					// Rows without a pending full re-render only get their text refreshed.
					if((!Values[i].RDField)&&(DataType != 10)&&(EditorType == 0))
						RenderOnlyValue(w, i);
					else
					{							
						w.ResIdx = 0;
						
						Rect r = GetValueRect(Parent.PanelMode, i);	
						
						RenderValue(w, i, Parent.PanelMode == 1, r);
													
						if(EditorType == 1)
							w.SendRenderCmd("FCKD","b");
						else
							w.SendRenderCmd("F"+Parent.FrIndex+"C"+Index+"R"+(!flForm ? i : Parent.RDRow)+"","b");
					}
				}
			}
		}
		
		
		if((RDCaption)||(DataType == 10))
		{
				w.ResIdx = 0;
				
				if(IdxPanel == -1)
					RenderStatic(w, pForm);
				else 
				if((Parent.PanelMode == 0)&&((Flags & 0x10000) > 0))
					RenderList(w, pForm, 0, 0, true);	
				else
					RenderForm(w, pForm, Parent.AttR, true);
				
				if(SubFrame != 0)
					w.SendRenderCmd("F"+pForm.FormIdx+"I"+SubFrame,"b");	
				else
					w.SendRenderCmd("F"+Parent.FrIndex+"H"+Index,"b");		
		}
		
		QueryValueSource = null;
	}

	/// Resets RD (Render Difference).
	/** 
		Resets RD (Render Difference) of all PValue structures (if any) of this Field.
	*/	
	public void ResetRD()
	{
		if(IdxPanel != -1)		
			for(int i = 0; i<Values.length; ++i)
				Values[i].ResetRD();
		RDCaption = false;		
	}			

	/// Sets RD (Render Difference).
	/** 
		Sets RD (Render Difference) of all PValue structures (if any) of this Field.
	*/	
	public void set_RD(boolean b)
	{	
		if(!IsPresent())
			return;
		
		if(IdxPanel != -1)
			for(int i = 0; i<Values.length; ++i)
				Values[i].RDField = b;
	}			
	
	
	/// Renders only the differences of the way this Field is shown on the screen.
	/** 
		\param w = (WebEntryPoint). Used to write the output and contains all the configuration constants.
		\param nRow = (int). The index of the row of the value that has to be rendered.
	*/	
	public void RenderOnlyValue(WebEntryPoint w, int nRow)
	{
		String sText = GetRD2Text(nRow);
		
		// Nothing is sent when the text equals what was last rendered. LastRDText is updated only
		// after a send.
		if(!sText.equals(Values[nRow].LastRDText))
		{				
			// Rows that can be activated, have flag 0x200000 and have text are fully re-rendered.
			// All others get only the encoded text with command "a".
			if(((CanActivate(nRow))&&((VisFlags(nRow) & 0x200000) > 0)&&(sText.length() > 0)))
			{
				w.ResIdx = 0;
				
				Rect r = GetValueRect(Parent.PanelMode, nRow);						
				
				RenderValue(w, nRow,Parent.PanelMode == 1, r);							
				
				w.SendRenderCmd("F"+Parent.FrIndex+"C"+Index+"R"+nRow,"b");
			}
			else
			{
				w.ResIdx = 0;							
				
				w.WriteStr(Glb.HTMLEncodeRD2(sText));					
				w.SendRenderCmd("F"+Parent.FrIndex+"C"+Index+"R"+nRow,"a");
			}
			
			Values[nRow].LastRDText = sText;
		}
	}
	
    /// Gets the text of the Field, taking into account WebControl type, masks and passwords.
	/** 
		\return It returns the text of the Field, taking into account WebControl type, masks and passwords.
	*/	
	public String GetRD2Text(int nRow)
	{
		String	sText;
		IDVariant vText 	= new IDVariant();
		IDVariant vMask		= new IDVariant();
		IDVariant vMaskType = new IDVariant();
		
		boolean MultiRow;
		if(Parent.PanelMode == 0)
			MultiRow = ListNumRow > 1;
		else
			MultiRow = FormNumRow > 1;
		
		int	vsi	= GetVisualStyle(nRow);
				
		int ct = CtrlType(nRow);
		if(ct == 4 && ValueList.size() > 0)
		{			
			if(Values[nRow].ValueListIndexes.length > 0 && Values[nRow].ValueListIndexes[0] == ValueList.get(0))
				sText = "on";
			else
				sText = "no";
		}
		else
			if((ValueList.size() > 0) && ((ct == 3) || (ct == 1)) && (!IsEnabled(nRow) ))
				sText = GetDisabledComboHtml(nRow);
		else
				if(IsEnabled(nRow) && ((Flags & 0x800000) != 0) && ((Flags & 0x1000) == 0))
					sText = Values[nRow].Value.toString();
		else
							
		{
			boolean flPass = (Parent.VS.Flags(vsi) & 0x10000) != 0;
			
			// A password style shows one "*" per character of the stored text.
			if(flPass)
				sText = IDL.Replicate(new IDVariant("*"), new IDVariant(Values[nRow].Text.length())).stringValue();
			else
			{
				String msk = Parent.VS.Mask(vsi);
				boolean	VSMask = true;

				// Precedence is the value's dynamic mask, then the field mask, then the visual
				// style mask. VSMask stays true only in the last case.
				if(!Values[nRow].DynMask.equals(""))
				{
					msk = Values[nRow].DynMask;
					VSMask = false;
				}
				else if(!Mask.equals(""))
				{
					msk = Mask;
					VSMask = false;
				}
								
				
				// A "=" mask or EditorType 1 passes the stored text through unmasked and
				// unencoded.
				if(msk.equals("=") || (EditorType == 1))
					sText = Values[nRow].Text;
				else
				{
							 
					GetClientMask(vText, vMask, Values[nRow].Value, msk, Values[nRow].Text, vMaskType, Values[nRow].DynText, VSMask);
					sText  = vText.stringValue();
					
					// Store the computed text and mask in the value
					Values[nRow].Text = sText;
					Values[nRow].Mask = vMask.stringValue();		
				}
							
				
				if(!IsEnabled(nRow) && (!IsReadOnly(vsi, nRow) || MultiRow) && !msk.equals("=") && (EditorType != 1))
				{
					// HTML-encode before adding <br>, so the tags are not escaped. "\r\n" is
					// replaced before the lone "\r" and "\n" so each break yields one <br>, not
					// two.
					sText = Glb.HTMLEncode(sText);
					sText = EncodeMultiLineSpaces(sText);
					
					sText = sText.replaceAll("\r\n", "<br>");
					sText = sText.replaceAll("\r", "<br>");
					sText = sText.replaceAll("\n", "<br>");
				}
			}
		}			
		
		return sText;
	}
	
	/// Resizes the Field
	/**
        This function must be called when a form is resized; it resizes the field coordinates based upon the offsets provided.
        
		\param ox = (int). Offset of the x coordinate.
		\param oy = (int). Offset of the y coordinate.
        \param mode = (int). Panel Mode (0 = list, 1 = form).
        
	*/
	public void Resize(int ox, int oy, int mode)
	{
		boolean ok;
		
		// In list mode the field must be shown in the list (0x20000) and not have flag 0x10000.
		// HResMode/VResMode 2 moves the field and 3 resizes it.
		if(mode == 0)
			ok = ((Flags & 0x20000) != 0) && ((Flags & 0x10000) == 0);
		else
			ok = ((Flags & 0x40000) != 0);
		
		if(ok && (HResMode[mode] == 2))
		{
			if(mode == 0)
			{
				ListLeft += ox;
				RD3Change(19);
			}
			else
			{
				FormLeft +=ox;
				RD3Change(31);
			}
		}
		
		if(ok && (HResMode[mode] == 3))
		{
			if(mode == 0)
			{
				ListWidth += ox;
				RD3Change(21); 
			}
			else
			{
				FormWidth += ox;
				RD3Change(33);
			}
		}
		
		if(ok && (VResMode[mode] == 2))
		{
			if(mode == 0)
			{
				ListTop += oy;
				RD3Change(20); 
			}
			else
			{
				FormTop +=oy;
				RD3Change(32);
			}
		}
		
		if(ok && (VResMode[mode] == 3))
		{
			if(mode == 0)
			{
				ListHeight += oy;
				RD3Change(22); 
			}
			else
			{
				FormHeight += oy;
				RD3Change(34);
			}
		}
		
		if((SubFrame != 0)&&( (VResMode[mode] == 3)||(HResMode[mode] == 3) ))
		{
			int fw=0, fh = 0;
			
			if(mode == 0)
			{
				// Subframe content gets the field size minus 20 horizontally and 38 vertically.
				// Example: 300x200 gives 280x162.
				fw = ListWidth - 20;
				fh = ListHeight - 38;
			}
			else
			{
				fw = FormWidth - 20;
				fh = FormHeight - 38;
			}

			((IDPanel)Parent).Parent.Frames[SubFrame].Content.Resize(fw, fh);
		}
	}
	
	public boolean CanResizeList(int oxl, int p) //oxl ->original x of the list
	{
		// Page -1 means the field is on all pages.
		if((Page != -1)&&(Page != p))
			return(false);
		
		// Checking if the Field is visible
		if((Flags & 2) == 0)
			return(false);
		
		// Checking if the Field is visible in the list
		if((Flags & 0x20000) == 0)
			return(false);
		
		// Checking the multi-row flag
		if((Flags & 0x10000) == 0)
			return(false);
		
		// Checking if the horizontal resize mode is correct
		if(HResMode[0] != 3)
			return(false);
		
		// A list column already 48 pixels wide or less is never shrunk further.
		if(ListWidth <= 48 && oxl < 0)
			return(false);
		
		return(true);
	}
	
	public String HandleErrorText(int nRow)
	{
		int et = Values[nRow].GetErrorType();
		int csi = -1, fsi = -1;//csi = color style index, fsi = index of the style to get the font
		// Error type 1 uses color 20 and font 4, types 2 and 3 use color 21 and font 5. Any other
		// type, or color -1, yields "". The result is appended to a style attribute, hence the
		// leading ";".
		if(et == 1)
		{
			csi = 20;
			fsi = 4;
		}
		if(et == 3 || et == 2)
		{
			csi = 21;
			fsi = 5;
		}
		if(csi > 0)
		{
			int col = Colors(csi, nRow);
			if(col != -1)
				return(";color:" + Glb.GetWebColor(col) +
						Glb.GetWebFont(Fonts(fsi, nRow)));			
		}
		return("");		
	}
	
	public String HandleNNStyle()
	{
		//entering or not a new record
		if(((Flags & 0x4000) == 0)&&(Parent.Status() != 1)&&((Parent.Flags & 0x200000) != 0||(Parent.Flags & 0x800000) != 0)&& !Parent.Locked() && ((Flags & 1) != 0))
		{
			int col = Parent.VS.Color(VisualStyle, 19);
			String f = Parent.VS.Font(VisualStyle, 6);
			if(col != -1)
				return(";color:" + Glb.GetWebColor(col) +
						Glb.GetWebFont(f));
		}
		return("");
	}
	
	/** Encodes multiple spaces in a string
	 * 
	 * @param sText = the text to encode
	 * @return The encoded string
	 */
	public static String EncodeMultiLineSpaces( String sText )
	{
		StringBuffer sb = new StringBuffer(sText);
		// Spaces at the start of the text or after a line break are all converted. After other
		// text the first space is kept and each following one is converted, so runs of spaces keep
		// their width in HTML.
		boolean flLineBeginning = true, flConvertSpaces = true;
		
		for ( int i = 0; i < sb.length(); i++ )
		{
			char ch = sb.charAt( i );
			
			if ( ch == ' ' )
			{
				if ( !flConvertSpaces )
					flConvertSpaces = true;
				else
				{
					sb.deleteCharAt( i );
					sb.insert( i, "&nbsp;" );
					// The inserted "&nbsp;" is six characters, so skipping five here plus the
					// loop's increment resumes just after it. Example: "a   b" becomes "a
					// &nbsp;&nbsp;b", and "  x" becomes "&nbsp;&nbsp;x".
					i += 5;
				}
			}
			else
			{
				flLineBeginning = ( ch == '\r' || ch == '\n' );
				flConvertSpaces = flLineBeginning;
			}
		}
		
		return sb.toString();
	}
	
	/** Extend the lookup combo
	 * 
	 * @param ld Descriptor of the form that triggers the request
	 * @param flExtend True if the combo must be extended to occupy the master field
	 */
	public void ExtendLookup(DOMDLinkedDoc ld, boolean flExtend)
	{
		PField mf = Parent.Queries[IdxPanel].GetMstField();
		
		// Guarded by the current state so a repeated call with the same flag does not swap twice.
		// The query is extended below either way.
		if (mf != null && flLookupExtended != flExtend)
		{
			flLookupExtended =flExtend;
			
			int oFormLeft = FormLeft; 
			int oHeaderSize = HeaderSize[1];
			String cap = AbbrHeaderForm;
			
			// Width grows by the distance moved left, so the right edge stays put. Example: left
			// 200, width 100, master left 50 gives left 50, width 250, right edge still 300.
			// Calling again with the opposite flag swaps the values back.
			FormWidth += FormLeft - mf.FormLeft;
			FormLeft = mf.FormLeft;
			HeaderSize[1] = mf.HeaderSize[1];
			AbbrHeaderForm = mf.AbbrHeaderForm;

			mf.FormLeft = oFormLeft;
			mf.HeaderSize[1] = oHeaderSize;
			mf.AbbrHeaderForm = cap;
			
			Parent.SetFlags(2, Index, flExtend ? 0 : 1048576, 1048576);
		}
		
		PQuery q = Parent.Queries[IdxPanel]; //Get the query
		
		q.ExtendLookup(ld);
	}

    ///  Enter Field upload mode 
    /**
     * Prepare the Field for upload
	*/
	public void EnterUploadMode() {
	    EnterUploadMode(true);
	}
	
    ///  Enter Field upload mode 
	public void EnterUploadMode(boolean flUpload) {
		// Nothing happens unless DataType is 10 and the upload state actually changes.
		if (DataType != 10 || bValues(Parent.AttR).Uploading == flUpload) return;
		
		((IDPanel)Parent).Parent.ResetUpload();

        ((IDPanel)Parent).Parent.UploadingPanel = flUpload ? Parent : null;
        bValues(Parent.AttR).Uploading = flUpload;    

        bValues(Parent.AttR).RD3Change(0);
        
        ((IDPanel)Parent).Parent.SetRD();		
	}

	// ## RD3 ## //
	
	public String GetRD3Name() {
		return "fld";
	}
	
	public String GetRD3Ident() {
		// Example: field 3 in panel frame 1 of form 0 gives "fld:3:1:0".
		return GetRD3Name()
				+ ":" + Index + ":" + Parent.FrIndex + ":" + ((IDPanel)Parent).Parent.FormIdx;
	}
	
	public String GetRD3Ident(int row, boolean onCaption) {
	    if (!onCaption && IdxPanel != -1) {
	        if (Parent.Layout() == 1)
	            return GetRD3Ident() + ":fv";
	        else {
	            // An out-of-range row falls back to the panel's selected row.
	            if (row < 0 || row >= Parent.NumRows)
	                row = Parent.SelectedRow();
	            return GetRD3Ident() + ":lv" + row;
	        }
	    }
	    else
	        return GetRD3Ident() + (Parent.Layout() == 1 ? ":fc" : ":lc");
	}
	
	protected void RD3Change(int idx) {
        RD3Change(idx, true);
    }

	protected	void	RD3Change(int idx, boolean f)
    {
		RD3PropChg.set(idx, f);
    	RD3Changed = true;
    }

	protected boolean RD3RenderDifference(XMLNode pnode, boolean fulltree, boolean flForce)
	{
		// The first field is always fully rendered in a full tree.
		if( !flForce && fulltree && Index == 0 ) flForce = true; //the first field of a form is full rendered by default
		if( !flForce && Parent.MainFrm.RD3CanOWA) flForce = true; 
		
		// 0x60000 combines the list (0x20000) and form (0x40000) visibility bits. Fields hidden in
		// both are skipped unless forced.
		if( !flForce && (Flags & 0x60000) == 0 )
    		return(false);

    	// Masks are computed once, and not while the panel status is 1.
    	if( CalculateMask && Parent.Status() != 1 )
    	{
    		CalculateMask = false;
    		for(int nr = 0; nr < Values.length; ++nr )
    			GetRD2Text(nr); // computes the masks
    	}
    	
    	XMLNode mynode = null;
    	
    	if( fulltree )
    		mynode = pnode.AddNewElement(GetRD3Name());
    	
    	// When this is not a full tree, a "chg" node is created only if properties changed. So
    	// whenever the loop below runs, mynode is not null.
    	if(mynode == null && RD3Changed)
    		mynode = pnode.AddNewElement("chg");
    	
    	if(mynode!=null)							//the element starts with the id only
    		mynode.SetAttribute("id", GetRD3Ident());
        
    	boolean diff = RD3Changed;
    	
        if(fulltree || RD3Changed)
        {
        	for(int i = 0; i < RD3PropChg.length(); ++i)			//loop over all the properties
        	{
            	if(RD3PropChg.get(i) || fulltree)		//only the changed ones (all of them in full tree)
            		SetRD3Property(i, mynode, fulltree);
        	}
        	
        	RD3Changed = false;
        	// Pending changes are cleared after output so they are sent only once.
        	RD3PropChg.set(0, RD3PropChg.length(), false);
        }

        if(fulltree) {
        	if(MultiUpload) mynode.SetAttribute("mup", MultiUpload?"1":"0");
        	// 10*1024*1024 equals the initial 10485760, so only non-default upload settings are
        	// written.
        	if(MaxUploadSize != 10*1024*1024) mynode.SetAttribute("mus",Integer.toString(MaxUploadSize));
        	if(MaxUploadFiles != 0) mynode.SetAttribute("muf",Integer.toString(MaxUploadFiles));
        	if(UploadExtensions != null && !UploadExtensions.equals("")) mynode.SetAttribute("uex",UploadExtensions);
        	if(UploadDescription != null && !UploadDescription.equals("")) mynode.SetAttribute("uds",UploadDescription);
        	if(AggregateOfField >= 0) mynode.SetAttribute("aof", Integer.toString(AggregateOfField));
        	if( HasConcept("DO_ID") ) mynode.SetAttribute("cvs", " ");
        	
        	int chg = ChangeEventDef;
        	// Flag 0x2000000 forces bit 4 into the change event setting.
        	if( (Flags & 0x2000000) != 0 ) chg |= 4;
        	
        	if( ClickEventDef != 7 ) mynode.SetAttribute("clk", Integer.toString(ClickEventDef));
        	if( chg != 3 ) mynode.SetAttribute("chg", Integer.toString(chg));
        	if( Parent.MainFrm.RD3CanOWA && !Parent.IsIMDB() )
        	{
        		mynode.SetAttribute("dbc", Code);
        		if( (Flags & 0x800) != 0 ) mynode.SetAttribute("ipk", "1");
        	}
        }
        
        XMLNode pn = fulltree ? mynode : pnode;
        
        boolean pr = flForce || (Parent.PanelMode == 0 && ((Flags & 0x20000) != 0)) ||
        			(Parent.PanelMode == 1 && ((Flags & 0x40000) != 0));
        
        if(IdxPanel > -1 && pr)			//only if the field holds values
        {
        	// A full tree during status 1 sends only the first value.
        	if(fulltree && Parent.Status() == 1)		// new record in full tree: only the current value
        		diff |= Values[0].RD3RenderDifferences(pn, fulltree);
        	else
        		for(int vi = 0; vi < Values.length; ++vi)			//normal case
        		{
        			PValue v = Values[vi];

        			diff |= v.RD3RenderDifferences(pn, fulltree);			
        		}
        }
        
    	return diff;
	}
}
