package com.melretor.is;

import com.melretor.XMLNode;

import java.io.Serializable;

/**
 * Represents a tab folder page
 */
public final class PPage implements Serializable {

	// ****************************************************
	// ************** PUBLIC PROPERTIES *******************
	// ****************************************************
	
	/** Panel to which this page belongs */
	IDPanel Parent;
	
	/** Real page index on the panel */	
	int Index;

	/** Visual style */
	int VisualStyle;
	
	/**  Page flags (the page is shown when bit value 2 is set) */
	int Flags; 
	
	/** Design-time flags */
	int DesignFlags = -1; 
	
	/** Role flags */
	int RoleFlags = -1;
	
	/** Image for the tab */
	String Image ="";
	
	/** Header text */
	String Header="";
	
	/**  Tooltip text */
	String Tooltip="";
	
	/** Page badge text */
	String iBadge = "";
	
	/** GUID */
	public String iGuid;
	
	/** Page style (numeric); 0 is the standard style */
	public int Style=0;	
	
	// ****************************************************
	// PRIVATE/PROTECTED PROPERTIES
	// ****************************************************

	/** Flags the object has changed - differential RD3 */
	private boolean RD3Changed = false;
	
	/** Indicates which properties have been changed - differential RD3 */
	private BitArray RD3PropChg = new BitArray(8);

	
	void Render(WebEntryPoint w, WebForm pForm) {
		String ss = "", mw = "";
		// Pages without flag bit 2 are hidden and write no HTML.
		if ((Flags & 2) == 0)
			return;
		if (Glb.GetBrEngine(w.BrowserClass) == 2)
			mw = "min-";
		// Tabs are drawn narrower when the panel has more than five pages.
		int wid = (Parent.UPages() > 5) ? 50 : 100;
		if (Style != 0)
			ss = Style + "";
		String s;
		if (Parent.PanelPage == Index)
			s = "class=SelTab" + ss + " style=\"" + Parent.GetWebStyleColor();
		else
			s = "class=PanTabs" + ss + " style=\"";
		w.WriteStr("<td class=PPExt>&nbsp;</td><td valign=top "
				+ s + ";border-top-color:white\"><img src=\"images/pgleft" + (w.BrowserClass == 2 ? "FX" : "")
				+ ".gif\" alt=\"\"></td><td " + s + ";white-space:nowrap\">");
		w.WriteStr("<div style=\"position:relative;" + mw + "width:" + wid + "px\""
				+ ((Tooltip == null || Tooltip.length() == 0) ? "" : " title=\"" + Glb.HTMLEncode(Tooltip) + "\"") + ">&nbsp;&nbsp;");
		if (Image.length() > 0)
      w.WriteStr("<img src=\"images/" + Image + "\" alt=\"\">&nbsp;");
    w.WriteStr(Glb.HTMLEncode(Header,false,true));
		w.WriteStr("&nbsp;&nbsp;");
		// Only pages that are not selected get the transparent image input that submits a page
		// change; the access key is the page number counting from 1.
		if (Parent.PanelPage!=Index){
      w.WriteStr("<span style=\"position:absolute;left:0px;top:0px;display:inline-block\">");
      w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid) + "type=image accesskey=\"" + (Index + 1) + "\" name=page" + Parent.FrIndex + "_" + Index + " src=\"images/tsubmit.gif\"> ");
      w.WriteStr("</span>");
		}
		
		w.WriteStr("</div></td>");
		w.WriteStr("<td valign=top " + s + ";border-top-color:white\"><img src=\"images/pgright" + (w.BrowserClass == 2 ? "FX" : "") + ".gif\" alt=\"\"></td>");
	}
	
	/**
	 * Returns the page badge 
	 */
	public String Badge(){
		return iBadge;
	}

	/**
	 * Set the page badge text
	 */
	public void set_Badge(String bdg){
		iBadge=bdg;
		// Bit 7 matches the "bdg" attribute in SetRD3Property.
		RD3Change(7);
	}	
	/**
	 * Returns the unique identifier for the RD3 object (it's composed of the class name plus some index numbers)
	 */
	public String GetRD3Ident() {
		return GetRD3Name()+":" + Index + ":" + Parent.FrIndex+":"+ Parent.Parent.FormIdx;
	}
	
	/**
	 * Returns the class name in RD3 rendering (a three letter unique code for the class)
	 */
	private String GetRD3Name() {		
		return "ppg";
	}
	
	/**
	 * Flags that the specified property has changed in RD3 rendering
	 * @param idx: property index
	 */
	protected void RD3Change(int idx){
		RD3Change(idx,true);
	}

	/**
	 * Flags that the specified property has changed in RD3 rendering
	 * @param idx: property index
	 * @param value: true if the property has changed, false if it is to be cancelled 
	 */
	protected void RD3Change(int idx, boolean value){
		RD3PropChg.set(idx, value);		
		RD3Changed = true;
	}
	
	/**
	 * Renders the changed properties of the page in compact differential RD3 format
	 */
	protected boolean RD3RenderDifference(XMLNode pnode, boolean fulltree){
		
		// Must render differential changes (compact form - only the changed attributes)
		XMLNode mynode = null;
		// A full tree always writes a "ppg" element. Otherwise a "chg" element is written only
		// when something changed, and nothing at all when nothing changed.
		if (fulltree)
			mynode=pnode.AddNewElement(GetRD3Name());
		if (mynode==null && RD3Changed)
			mynode=pnode.AddNewElement("chg");
		if (mynode!=null)		
			mynode.SetAttribute("id", GetRD3Ident());
		boolean diff = RD3Changed;
		// Check if some properties have changed
		if (fulltree || RD3Changed){
			// Render only changed items
			for (int i=0; i<RD3PropChg.length(); i++)
				if (RD3PropChg.get(i) || fulltree)
					SetRD3Property(i, mynode, fulltree);
			RD3Changed=false;
			// The change flags are cleared after rendering, so each change is sent only once.
			RD3PropChg.set(0, RD3PropChg.length(), false);
		}
		return diff;
	}

	private void SetRD3Property(int idx, XMLNode t, boolean nodef) {
		// Render the correct property
		switch (idx) {
		case 0:
			// In a full tree, default or empty values are left out, while in a differential render
			// every flagged property is written, so a value can be cleared on the client.
			if (Style != 0 || !nodef)
				t.SetAttribute("pst", Integer.toString(Style));
			break;
		case 1:
			t.SetAttribute("sty", Integer.toString(Parent.MainFrm.VisualStyleList.GetTrueIdx(VisualStyle)));
			break;
		case 2:
			t.SetAttribute("flg", Integer.toString(Flags));
			break;
		case 3:
			if (!(Image.length() == 0 && nodef))
				t.SetAttribute("img", Image);
			break;
		case 4:
			if (!(Header.length() == 0 && nodef))
				t.SetAttribute("cap", Header);
			break;
		case 5:
			if (!(Tooltip.length() == 0 && nodef))
				t.SetAttribute("tip", Tooltip);
			break;
		case 6:
			t.SetAttribute("ind", Integer.toString(Index));
			break;
		case 7:
			if (!(iBadge.length() == 0 && nodef))
				t.SetAttribute("bdg", iBadge);
			break;
		}
	}
}
