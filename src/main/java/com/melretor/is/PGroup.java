/*
 * Models one group box on a panel: its list and form rectangles, header, style and collapse state.
 * Render turns the group into absolutely positioned HTML spans for the panel's current mode and
 * page. Resize recomputes both rectangles from the fields whose Group equals this Index. Setters
 * mark numbered property bits through RD3Change, and RD3RenderDifference later writes either every
 * property or only the marked ones as XML attributes and then clears the bits. Each bit index 0 to
 * 21 matches one case in SetRD3Property.
 */
package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.Rect;
import com.melretor.XMLNode;

import java.io.Serializable;

/**
 * Serializable group state; Parent must be set before any method that reads panel mode, style or
 * fields is called.
 */
public final class PGroup implements Serializable {
    IDPanel Parent;   //Parent Panel
	int Index;        //The group Index
	int VisualStyle;  //The visual style of the group
	int Flags;        //Flags for this group

	int DesignFlags = -1, RoleFlags = -1;

	String Image = ""; //Background image of the group
	String Header = ""; //Group Header
    String Tooltip = ""; //Tooltip after hovering over header

	int ListLeft;     //The design information for Group rendering
	int ListTop;
	int ListWidth;
	int ListHeight;
	int FormLeft;
	int FormTop;
	int FormWidth;
	int FormHeight;
	int Page;         //The page this group is located on (-1 = shown on every page)

	/**
	 * Header position codes as Render applies them: 1 draws no header, 2 centres it on the top
	 * edge, 3 puts it above the box, and 4 puts it 2 px inside the top.
	 */
	int ListHdrPos = 4; // List Header Position
	int FormHdrPos = 4; // Form Header Position
	/**
	 * Header size sets the header span height and the vertical offsets that Render and Resize
	 * apply for positions 2, 3 and 4.
	 */
	int HeaderHeight, HeaderWidth;

    public boolean AlreadyRendered = false;
	public String iGuid;
	public boolean Collapsed = false;
	public boolean Collapsible = false;
	                                
	/**
	 * Set by set_Collapsed for the panel's current mode only, and sent as mfl/mff with property
	 * 20.
	 */
	private boolean ListMovedFields = false;
    private boolean FormMovedFields = false;

	public boolean ExpandOnError = true;
	private boolean InList = false;  //This Flag records the fact that this group was 'laid out' in the List

    /**
     * RD3Changed records that at least one bit in RD3PropChg is pending; each bit index is a
     * SetRD3Property case.
     */
    private boolean RD3Changed = false;
    private BitArray RD3PropChg = new BitArray(22);
    
    /**
     * PropType 0 gives the list rectangle, shifted right 20 px when the panel shows a row
     * selector; any other value gives the form rectangle. Example: ListLeft 10 with a selector
     * yields Left 30. A fresh Rect is built, so Render can move it freely.
     */
    public Rect GrpRect(int PropType) {
        Rect r = new Rect();
        if (PropType==0) {
            r.Left = ListLeft + (Parent.ShowRowSelector?20:0);
            r.Top = ListTop;
            r.Width = ListWidth;
            r.Height = ListHeight;
        } else {
            r.Left = FormLeft;
            r.Top = FormTop;
            r.Width = FormWidth;
            r.Height = FormHeight;
        }
        return r;
    }
    
    /**
     * Copies the values as given, with no row-selector correction, and marks property bits 6-9 for
     * the list or 10-13 for the form.
     */
    public void set_GrpRect(int PropType, Rect r) {
        if (PropType==0) {
            ListLeft = r.Left;
            ListTop = r.Top;
            ListWidth = r.Width;
            ListHeight = r.Height;
            RD3Change(6);
            RD3Change(7);
            RD3Change(8);
            RD3Change(9);
        } else {
            FormLeft = r.Left;
            FormTop = r.Top;
            FormWidth = r.Width;
            FormHeight = r.Height;
            RD3Change(10);
            RD3Change(11);
            RD3Change(12);
            RD3Change(13);
        }
    }
	
	/**
	 * -1 for ForceLeft and ForceWidth means the stored rectangle is used unchanged.
	 */
	void Render(WebEntryPoint w, WebForm pForm) {
		Render(w, pForm, -1);
	}
	void Render(WebEntryPoint w, WebForm pForm, int ForceLeft) {
		Render(w, pForm, ForceLeft, -1);
	}
	void Render(WebEntryPoint w, WebForm pForm, int ForceLeft, int ForceWidth) {
		int c, cgrad, opa;
		//If parent panel is in List and group has not yet been laid out, give it the default List Top = Panel's List Top
        if (ListTop < 0) {
            InList = true;
            ListTop = Parent.ListTop;            
        }
        //Only show if group is on this page (if there is a visible page definition)
        if (Page > -1 && Page != Parent.PanelPage) return;
        //Only show if flag set
        if ((Flags & 0x2) == 0) return;
        //Get the right field definition depending on whether this is a Form or List
        Rect r = GrpRect(Parent.PanelMode);
        //Have we been asked to draw inside another forced region?
        if (ForceLeft != -1) r.Left = ForceLeft;
        if (ForceWidth != -1) r.Width = ForceWidth;
        // Zero-size or negative-size groups write nothing.
        if (r.Width <= 0 || r.Height <= 0) return;
        
        
        //Draw the group
        w.WriteStr("<span style=\"position:absolute;" + Parent.VS.GetWebRect(VisualStyle,(Parent.PanelMode==0 ? 3 : 5), r.Left, r.Top, r.Width + 1, r.Height + 1, 0x2, w.BrowserClass));
        if (Image.length() > 0) w.WriteStr(";background-image:url(images/" + Image + ")");
        // A group laid out inside the list writes its header text inside the group span itself,
        // unless ListHdrPos is 1.
        if (InList && Parent.PanelMode == 0) {
        	// in the list the header text is written inside the group span
        	if (w.BrowserClass == 2 && Parent.VS.GradCol(VisualStyle,7) != -1) {
                w.WriteStr(";background-color:" + Glb.GetWebColor(Parent.VS.Color(VisualStyle,7))); 
        	}
        	w.WriteStr("\" class=VSG" + VisualStyle + (Tooltip==null || Tooltip.length()==0 ? "" : " title=\"" + Glb.HTMLEncode(Tooltip)+"\"") + ">");
        	w.WriteStr((ListHdrPos==1 ? "" : Glb.HTMLEncode(Header, false, true)) + "</span>");
        } else {
            // Other modes use style index 12 for the background: a gradient when one exists and
            // the browser class is not 2, otherwise a plain color with opacity or no filter.
            c = Parent.VS.Color(VisualStyle,12);
            cgrad = Parent.VS.GradCol(VisualStyle,12);
            if (w.BrowserClass != 2 && cgrad != -1) {
                w.WriteStr(";background-color:none; " + Glb.GetWebGradient(c,cgrad,Parent.VS.GradDir(VisualStyle,12)));
            } else {
                w.WriteStr(";background-color:" + Glb.GetWebColor(c));
                opa = Parent.VS.Opacity(VisualStyle, 12);
                if (w.BrowserClass != 2 && opa < 100)
                    w.WriteStr(";" + Glb.GetWebOpacity(opa));
                else
                	w.WriteStr(";filter:none");
            }
            w.WriteStr(";color:" + Glb.GetWebColor(Parent.VS.Color(VisualStyle,13)));
            w.WriteStr(";border-color:" + Glb.GetWebColor(Parent.VS.Color(VisualStyle,11)));
            w.WriteStr(";" + Glb.WebBorderStyle(Parent.VS.BorderType(VisualStyle,5),true));    
            w.WriteStr("\" class=VSG" + VisualStyle + ">");
            w.WriteStr("</span>");
            //Draw the group header
            int hdrPos = Parent.PanelMode == 0 ? ListHdrPos : FormHdrPos;
            if (hdrPos != 1) {
                r.Left += 4;
                switch (hdrPos) {
                case 2:
                    r.Top += -2 - HeaderHeight / 2;
                    break;
                case 3:
                    r.Top += -(6 + HeaderHeight);
                    break;
                case 4:
                    r.Top += 2;
                    break;
                }
                r.Width = HeaderWidth + 4;
                r.Height = HeaderHeight;
                w.WriteStr("<span style=\"position:absolute;" + Parent.VS.GetWebRect(VisualStyle,(Parent.PanelMode==0 ? 3 : 5), r.Left, r.Top,  -999, r.Height + 1, 0x2, w.BrowserClass, "SpanGrp"));
                // A header drawn above the box (position 3) stays transparent; headers on or
                // inside the border use the group background so they cover the border line.
                if (hdrPos == 3)
                  w.WriteStr(";background-color:transparent");
                else
                	w.WriteStr(";background-color:" + Glb.GetWebColor(Parent.VS.Color(VisualStyle,12)));
                w.WriteStr(";filter:none;color:" + Glb.GetWebColor(Parent.VS.Color(VisualStyle,13)));
                w.WriteStr(";" + Glb.WebBorderStyle(Parent.VS.BorderType(VisualStyle,5),true));    
                w.WriteStr(";" + Glb.WebTextAlign(Parent.VS.Alignment(VisualStyle,3),2));    
                w.WriteStr(";padding: 1px 2px 1px 2px;border-style:none;");
                w.WriteStr("\" class=VSG" + VisualStyle + (Tooltip==null || Tooltip.length()==0 ? "" : " title=\"" + Glb.HTMLEncode(Tooltip)+"\"") + ">");
                w.WriteStr(Glb.HTMLEncode(Header, false, true) + "</span>");
            }
        }
    }
	
	/**
	 * Only fields of this group that are visible count. The list width is the sum of the list
	 * widths of fields with flags 0x20000 and 0x10000 set, and the list left is taken from the
	 * first such field. The form rectangle is the bounding box of fields with flag 0x40000 set.
	 */
	public void Resize() {
		//Recalculates the group's design rect solely based on the current design rects of the fields located in this group
		int wlist = 0, wleft = 0, top = 0, bottom = 0, right = 0, left = 0;
		PField f;
		//Iterate the fields
		for (int i = 0; i < Parent.UFields(); i++) {
			f = Parent.bFields(i);
			//Is this field part of this group?
			if (f.Group == Index) {
				//Add up the list widths of the fields in this group that are shown in the list
				if ((f.Flags & 0x20000) != 0 && (f.Flags & 0x10000) != 0 && (f.Flags & 0x2) != 0) {
					if (wlist == 0) wleft = f.ListLeft;
					wlist += f.ListWidth;
				}
				//Get the minimum & maximum coordinates value's of those fields in this group that are visible in the Form mode
				if ((f.Flags & 0x40000) != 0 && (f.Flags & 0x2) != 0) {
    				// right == 0 marks that no form field has been seen yet.
    				if (right == 0) {
    					left = f.FormLeft;
    					top = f.FormTop;
    					right = f.FormLeft + f.FormWidth;
    					bottom = f.FormTop + f.FormHeight; 
    				} else {
    					left = left < f.FormLeft ? left : f.FormLeft;
    					top = top < f.FormTop ? top : f.FormTop;
    					right = right > (f.FormLeft + f.FormWidth) ? right : (f.FormLeft + f.FormWidth);
    					bottom = bottom > (f.FormTop + f.FormHeight) ? bottom : (f.FormTop + f.FormHeight); 
    				}
				}
			}
		}
		//Store the aggregated values in the group
		ListLeft = wleft - (Parent.ShowRowSelector?20:0);
		ListWidth = wlist;	
		// Adds a 4 px margin on every side of the field bounding box.
		left -= 4;
		right += 4;
		top -= 4;
		bottom += 4;
        // Raises the top to make room for the header. Example: fields starting at top 50,
        // HeaderHeight 20, position 4: top = 50 - 4 - 20 = 26. With no matching fields, the form
        // rectangle becomes -4,-4 with size 8x8 before this step.
        switch (FormHdrPos) {
        case 2:
        	top += -HeaderHeight / 2;
            break;
        case 4:
        	top += -HeaderHeight;
            break;
        }
		FormLeft = left;
		FormTop = top;
		FormWidth = right - left;
		FormHeight = bottom - top;
		
	}

    /**
     * Same as set_Collapsed(c, false): the change is not marked as client-driven.
     */
    public void set_Collapsed(boolean c) {
        set_Collapsed(c, false);
    }

    public void set_Collapsed(boolean c, boolean byClient) {
        // Only a real change marks property 20, logs to DTTObj and fires OnChangeGroupCollapse
        // with the group index.
        if (Collapsed!=c) {
            Collapsed = c;
            RD3Change(20);
            Parent.MainFrm.DTTObj.AddMsg(3, "", 0x1e, "PGroup.SetCollapsed", "Group " + Header + (Collapsed?" collapsed":" expanded"));
            Parent.MainFrm.DTTObj.SetRequestName((c?"Collapse":"Expand") + " Group", "Group " + Header + (Collapsed?" collapsed":" expanded"), 50);
            Parent.MainFrm.DTTObj.AddMsg(3, "", 0x1e, "PGroup.SetCollapsed", "Group " + Header + ": Firing OnChangeGroupCollapse event");
            ((IDPanel)Parent).Parent.OnChangeGroupCollapse(Parent, new IDVariant(Index));
        }
    	// Runs even when the value is unchanged; only the current mode's flag can end up true, and
    	// no bit is marked here.
    	if (Parent.PanelMode == 0) {
    		ListMovedFields = byClient;
    		FormMovedFields = false;
    	} else {
    		FormMovedFields = byClient;
    		ListMovedFields = false;
    	}
    }
 
    /**
     * Marks property 19 only when the value actually changes.
     */
    public void set_Collapsible(boolean c) {
        if (Collapsible!=c) {
        	Collapsible = c;
        	RD3Change(19);
        }
    }
    /**
     * Builds an id of the form grp:Index:FrIndex:FormIdx, e.g. group 2 in frame 5 of form 1 gives
     * grp:2:5:1.
     */
    public String GetRD3Ident() {
        return GetRD3Name()+":"+Index+":"+Parent.FrIndex+":"+((IDPanel)Parent).Parent.FormIdx;
    }
    public String GetRD3Name() {
        return "grp";
    }

    //------------------------------------------------------------------------------
    protected void RD3Change(int idx) {
        RD3Change(idx, true);
    }
    /**
     * Passing false clears a property bit but still flags the group as changed.
     */
    protected void RD3Change(int idx, boolean value) {
        RD3PropChg.set(idx, value);
        RD3Changed = true;
    }
    /**
     * A full tree adds a grp element and sends every property with defaults omitted. Otherwise a
     * chg element is added only when something changed, and only marked properties are written,
     * including default values. If neither case applies, nothing is written. The return value is
     * the change state from before the bits are cleared.
     */
    protected boolean RD3RenderDifference(XMLNode pnode, boolean fulltree) {
        XMLNode mynode = null;
        if (fulltree) mynode = pnode.AddNewElement(GetRD3Name());
        if (mynode==null && RD3Changed) mynode = pnode.AddNewElement("chg");
        if (mynode!=null)
            mynode.SetAttribute("id", GetRD3Ident());
        boolean diff= RD3Changed;
        if (fulltree || RD3Changed) {
            for (int i=0;i<RD3PropChg.length();i++)
                if (RD3PropChg.get(i) || fulltree) SetRD3Property(i, mynode, fulltree);
            RD3Changed = false;
            // Clears every pending bit so the next diff starts empty.
            RD3PropChg.set(0, RD3PropChg.length(), false);
        }
        // The collapse animation is sent only with the full tree.
        if (fulltree && CollapseAnimationDef!=null)
        	mynode.SetAttribute("cla", CollapseAnimationDef);
        return diff;
    }
    
    public String CollapseAnimationDef = null; // keeps TAG collapse animation string
    //------------------------------------------------------------------------------
    private void SetRD3Property(int idx, XMLNode t, boolean nodef) {
        switch (idx) {
        case 0: // Page
            if (Page!=0 || !nodef)
                t.SetAttribute("pag",Integer.toString(Page));            
            break; 
        case 1: // VisualStyle
            // The local style index is translated with GetTrueIdx before it is sent.
            t.SetAttribute("sty", Integer.toString(Parent.MainFrm.VisualStyleList.GetTrueIdx(VisualStyle)));
            break;
        case 2: // Flags
            t.SetAttribute("flg", Integer.toString(Flags));
            break;
        case 3: // Image
            if (Image.length()!=0 || !nodef)
                t.SetAttribute("img", Image);
            break;
        case 4: // Header
            if (Header.length()!=0 || !nodef)
                t.SetAttribute("cap", Header);
            break;
        case 5: // Tooltip
            if (Tooltip.length()!=0 || !nodef)
                t.SetAttribute("tip", Tooltip);            
            break;
        case 6: // ListLeft
        {
            // The list left is sent including the row-selector offset, matching GrpRect.
            int lle = ListLeft + (Parent.ShowRowSelector?20:0); 
            if (lle!=0 || !nodef)
                t.SetAttribute("lle", Integer.toString(lle));
            break;
        }
        case 7: // ListTop
            if (ListTop!=0 || !nodef)
                t.SetAttribute("lto",Integer.toString(ListTop));
            break;
        case 8: // ListWidth
            if (ListWidth!=0 || !nodef)
                t.SetAttribute("lwi",Integer.toString(ListWidth));
            break;
        case 9: // ListHeight
            if (ListHeight!=0 || !nodef)
                t.SetAttribute("lhe",Integer.toString(ListHeight));
            break;
        case 10: // FormLeft
            if (FormLeft!=0 || !nodef)
                t.SetAttribute("fle",Integer.toString(FormLeft));
            break;
        case 11: // FormTop
            if (FormTop!=0 || !nodef)
                t.SetAttribute("fto",Integer.toString(FormTop));
            break;
        case 12: // FormWidth
            if (FormWidth!=0 || !nodef)
                t.SetAttribute("fwi",Integer.toString(FormWidth));
            break;
        case 13: // FormHeight
            if (FormHeight!=0 || !nodef)
                t.SetAttribute("fhe",Integer.toString(FormHeight));
            break;
        case 14: // FormHdrPos
            if (FormHdrPos!=0 || !nodef)
                t.SetAttribute("fhp",Integer.toString(FormHdrPos));
            break;
        case 15: // ListHdrPos
            if (ListHdrPos!=0 || !nodef)
                t.SetAttribute("lhp",Integer.toString(ListHdrPos));
            break;
        case 16: // HeaderHeight
            if (HeaderHeight!=0 || !nodef)
                t.SetAttribute("hhe",Integer.toString(HeaderHeight));
            break;
        case 17: // HeaderWidth
            if (HeaderWidth!=0 || !nodef)
                t.SetAttribute("hwi",Integer.toString(HeaderWidth));
            break;
        case 18: // inl - InList
            // inl is 1 while ListTop is negative (not yet laid out); in a full tree it is sent
            // only when ListTop is 0 or below.
            if (ListTop<=0 || !nodef)
            	t.SetAttribute("inl",(ListTop<0?"1":"0"));
            break;
        case 19: // clp - Collapsible
            if (Collapsible || !nodef)
            	t.SetAttribute("clp",(Collapsible?"1":"0"));
            break;
        case 20: // col - Collapsed
	    // The moved-field flags are written whenever property 20 is written, even in a full tree.
	    t.SetAttribute("mfl",(ListMovedFields?"1":"0"));
            t.SetAttribute("mff",(FormMovedFields?"1":"0"));	
	    if (Collapsed || !nodef)
            	t.SetAttribute("col",(Collapsed?"1":"0"));
            break;
        case 21: // RD3_PROP_GROUP_CLASSNAME
        	// A null class name is sent as an empty string.
        	if ((iClassName != null && iClassName.length()!=0) || !nodef)
        		t.SetAttribute("cln", iClassName == null ? "" : iClassName);
        	break;
        }        
    }    
    //------------------------------------------------------------------------------
	public String iClassName;
    public String ClassName() {
        return iClassName;
    }
    /**
     * Marks property 21 even if the new name equals the old one.
     */
    public void set_ClassName(String c) {
        iClassName = c;
        RD3Change(21);
    }
}
