/*
 * Models one node in a tree of commands that render as menus, toolbars, button bars, caption
 * toolbars and popup menus, writing HTML through a WebEntryPoint. Enabled, visible and checked
 * state is kept either in slot 0 (shared) or per form index when PWA mode is on, and visibility
 * and enablement also require every ancestor reached through Parent to pass. Setters mark the node
 * dirty (iRD) and set a bit in RD3PropChg whose index matches a case in SetRD3Property.
 * RD3RenderDifferences later turns those bits into XML attributes and clears them. Children must
 * be sized with SetNumCommands before AddCommand fills them.
 */
package com.melretor.is;

import com.melretor.IDL;
import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.ArrayList;

public final class ACommand implements Serializable
{
	/**
	 * Master switch over iEnabled: when false, bEnabled returns false for any form and
	 * SetRD3Property case 13 reports "ena" as 0.
	 */
	public boolean RoleEnabled = true;
	public boolean RoleVisible = true;
	public String Caption = "";
	public String ToolTip = "";
	/**
	 * Passed to DTTObj.GetDTTID to produce an extra attribute on the rendered link, input or cell.
	 */
	public String iGuid;
	public String iBadge = "", iClassName = "";
	public com.melretor.is.ACommand Parent;
	/**
	 * IdxForm 0 means the command is bound to no form, so InitStatus fills every slot. With PWA
	 * off, bVisible also treats values up to 0 or from 65536 as form-independent.
	 */
	public int IdxForm, Index, Level;
	public boolean IsCmdSet, Expanded, IsMenu, IsToolbar, ShowNames;
	public boolean RequireConfirmation = false; //Flag richiesta conferma azionabilita'
	public boolean UseHilight = false;
 	public String ToolName, Image, ToolContCode=null, CmdCode=null, Code=null;
	public String Accell = null;
	/**
	 * The value -1 is the default that SetRD3Property case 15 omits from full-tree output.
	 */
	public int ToolCont = -1;
	public boolean FormList = false;
	/**
	 * When FKNum is above 0 and the entry point uses RD, toolbar rendering maps CstFK[FKNum] to
	 * "M"+Index. Width feeds the button-bar style width.
	 */
	public int Width, FKNum = 0;
	/**
	 * Own dirty flag; RD() reports it together with the flags of the whole subtree.
	 */
	boolean iRD;
	/**
	 * When true, the state arrays have MAX_FORMS+1 slots indexed by form. When false, slot 0
	 * serves every form.
	 */
	boolean iAllowPWA = false;
	/**
	 * Length 1 until set_AllowPWA enlarges them, so slot 0 is the only valid index by default.
	 */
	boolean[] iEnabled = new boolean[1], iVisible = new boolean[1], iChecked = new boolean[1];
	/**
	 * Child slots; CmdIter is the next slot AddCommand will fill.
	 */
	com.melretor.is.ACommand[] iCommands = new com.melretor.is.ACommand[0];
	int CmdIter = 0;
	private boolean RD3Changed = false;
	/**
	 * A parent that sees this flag renders the child as a full tree into its own node and then
	 * clears the flag.
	 */
	boolean RD3NewObj = false;
	/**
	 * 26 bits, one per SetRD3Property case 0 to 25; RD3Changed says at least one bit or flag was
	 * touched since the last diff render.
	 */
	private BitArray RD3PropChg = new BitArray(26);
	//Eventi menu
	public int ClickEventDef = 15;
	public int ExpandEventDef = 1;
	public String ExpandAnimationDef = null;
	public String PopupAnimationDef = null;
	//Menu dinamico/DnD
	public boolean CanDrag = false;
	public boolean CanDrop = false;

	/**
	 * Deep copy: the per-form arrays are cloned and each non-null child is rebuilt recursively
	 * with Parent pointing at the copy. The change-tracking fields (iRD, RD3Changed, RD3PropChg,
	 * RD3NewObj) are not copied, so a fresh instance keeps its own clear values. FrmIndex
	 * overrides IdxForm for the whole subtree.
	 */
	public void CopyFrom(ACommand src, ArrayList l, int FrmIndex)
	{
		IdxForm = FrmIndex;
		RoleEnabled = src.RoleEnabled;
		RoleVisible = src.RoleVisible;
		Caption = src.Caption;
		ToolTip = src.ToolTip;
		iGuid = src.iGuid;
		// Kept from src for the top node; for children it is replaced after their copy returns.
		Parent = src.Parent;
		Index = src.Index;
		Expanded = src.Expanded;
		Level = src.Level;
		ToolCont = src.ToolCont;
		ToolContCode = src.ToolContCode;
		CmdCode = src.CmdCode;
		Code = src.Code;
		IsCmdSet = src.IsCmdSet;
		IsMenu = src.IsMenu;
		IsToolbar = src.IsToolbar;
		ShowNames = src.ShowNames;
		RequireConfirmation = src.RequireConfirmation;
		UseHilight = src.UseHilight;
		ToolName = src.ToolName;
		Image = src.Image;
		Width = src.Width;
		FKNum = src.FKNum;
		iAllowPWA = src.iAllowPWA;
		// Cloned so toggling state on the copy does not change the source.
		iEnabled = (boolean[])src.iEnabled.clone();
		iVisible = (boolean[])src.iVisible.clone();
		iChecked = (boolean[])src.iChecked.clone();
		iCommands = new ACommand[src.iCommands.length];
		for (int i = 0; i < src.iCommands.length; i++)
			if (src.iCommands[i] != null)
			{
				// Added to l before its own subtree is copied, so l receives the nodes in
				// pre-order.
				iCommands[i] = new ACommand();
				l.add(iCommands[i]);
				iCommands[i].CopyFrom(src.iCommands[i], l, FrmIndex);
				iCommands[i].Parent = this;
			}
		CmdIter = src.CmdIter;
		
		ClickEventDef = src.ClickEventDef;
		ExpandEventDef = src.ExpandEventDef;
		ExpandAnimationDef = src.ExpandAnimationDef;
		PopupAnimationDef = src.PopupAnimationDef;
		iClassName = src.iClassName;
		iBadge = src.iBadge;
		Accell = src.Accell;
		FormList = src.FormList;
		CanDrag = src.CanDrag;
		CanDrop = src.CanDrop;
	}
	public boolean RD() { if (iRD) return true; for (int i = 0; i < iCommands.length; i++) if (iCommands[i].RD()) return true; return false; }
	public void set_RD(boolean b) { iRD = b; } 
	public int uCommands() { return iCommands.length; }
	public com.melretor.is.ACommand bCommands(int i) { return iCommands[i]; }
	/**
	 * Requires visibility, then an enabled parent chain, then RoleEnabled and the slot for form i.
	 * For example, with PWA off, bEnabled(4) reads iEnabled[0] once both checks pass.
	 */
	public boolean bEnabled(int i) { boolean ok=bVisible(i); if (ok) ok = (Parent==null ? true : Parent.bEnabled(i)); if (ok) ok = RoleEnabled ? iEnabled[iAllowPWA ? i : 0] : false; return ok; }
	/**
	 * Acts only on a real change. Marks the node dirty and sets bit 13, the "ena" case.
	 */
	public void set_bEnabled(int i, boolean b) { if (iEnabled[iAllowPWA ? i : 0] != b) { iEnabled[iAllowPWA ? i : 0] = b; set_RD(true); RD3Change(13); } }
	/**
	 * With PWA off and IdxForm 3, bVisible(3) reads iVisible[0], but bVisible(5) is false. With
	 * IdxForm 0, any form reads slot 0. A hidden ancestor hides the node as well.
	 */
	public boolean bVisible(int i) { boolean ok=RoleVisible ? (iAllowPWA ? iVisible[i] : (IdxForm==i || (IdxForm<=0 || IdxForm>=65536) ? iVisible[0] : false)) : false; if (ok && Parent!=null) ok = Parent.bVisible(i); return ok;  }
	public void set_bVisible(int i, boolean b) { if (iVisible[iAllowPWA ? i : 0] != b) { iVisible[iAllowPWA ? i : 0] = b; set_RD(true); RD3Change(14); } }
	public boolean bChecked(int i) { return iChecked[iAllowPWA ? i : 0]; }
	/**
	 * SetRD3Property has no case 12, so checked state takes no part in the XML diff.
	 */
	public void set_bChecked(int i, boolean b) { if (iChecked[iAllowPWA ? i : 0] != b) { iChecked[iAllowPWA ? i : 0] = b; set_RD(true); } } // no RD3Change(12)
	public String bCaption() { return Caption; }
	/**
	 * Compared with equals; a change sets bit 1, the "cap" property.
	 */
	public void set_bCaption(String bCaption) { if (Caption != null && !Caption.equals(bCaption)) { Caption = bCaption; set_RD(true); RD3Change(1); } }
	public String bToolTip() { return ToolTip; }
	public void set_bToolTip(String bToolTip) { if (ToolTip != null && !ToolTip.equals(bToolTip)) { ToolTip = bToolTip; set_RD(true); RD3Change(2); } }
	public String bImage() { return Image; }
	public void set_bImage(final String IconPath) { if (Image == null || !Image.equals(IconPath)) { Image = IconPath; set_RD(true); RD3Change(11); } }
	public String bToolName() { return ToolName; }
	public void set_bToolName(final String bToolName) { if (ToolName != bToolName) { ToolName = bToolName; set_RD(true); RD3Change(10); } }
	/**
	 * Turning PWA on replaces the three arrays with new all-false arrays of MAX_FORMS+1 slots,
	 * losing the earlier state. Turning it off keeps the current arrays. Call it before
	 * InitStatus.
	 */
	public void set_AllowPWA(final WebEntryPoint w, boolean b) { iAllowPWA = b; if (b) { iEnabled = new boolean[w.ParamsObj().MAX_FORMS+1]; iVisible = new boolean[w.ParamsObj().MAX_FORMS+1]; iChecked = new boolean[w.ParamsObj().MAX_FORMS+1]; } }
	/**
	 * Writes table rows for a menu node and returns true when a non-separator row was written.
	 * When c is above 0, a separator row comes first. Children are rendered with c 0 and their
	 * results are discarded.
	 */
	public boolean RenderMenu(int FormIdx, WebEntryPoint w, int c)
	{
		boolean ris = false;
		// HtmlConstraints 1 selects a CSS class for icon alignment instead of the align attribute.
		final String imal = w.ParamsObj().HtmlConstraints == 1 ? "class=abm" : "align=absmiddle";
		if (bVisible(FormIdx))
		{
			if (IsMenu)
			{
				// An empty caption marks a separator entry.
				final boolean isSep = Caption.length() == 0;
				// A level 2 node with children gets "SLev2", a level 2 leaf gets "MLev2", and a
				// separator gets "MenuSep".
				final String sClass = isSep ? "MenuSep" : (iCommands.length > 0 ? "S" : "M")+"Lev"+Level;
				if (c > 0) w.WriteStr("<tr><td align=center class=MenuSep><img src=\"images/menusep.gif\" alt=\"\"></td></tr>");
				if (!w.ParamsObj().Theme.equals("seattle"))
				{
					// Only leaves carry the id "M"+Index.
					w.WriteStr("<tr><td class="+sClass+"><div"+(iCommands.length > 0 ? "" : " id=\"M"+Index+"\"")+">");
					if (Expanded)
					{
						if (Image == null || (Image != null && Image.length() == 0))
							w.WriteStr("<img src=\"images/opened.gif\" alt=\"\">"); 
					}
					else
					if (iCommands.length > 0)
					{
						if (Image == null || (Image != null && Image.length() == 0))
							w.WriteStr("<img src=\"images/closed.gif\" alt=\"\">");
					}
					if (isSep)
						w.WriteStr("&nbsp;");
					else
					{
						if (Image != null && Image.length() > 0) w.WriteStr("<img "+imal+" src=\"images/"+Image+"\" alt=\"\">");
						// Root nodes link with "S"+Index, others with "M"+Index; the command code,
						// if any, is appended to the tooltip.
						if (bEnabled(FormIdx)) w.WriteStr("<a "+ConfirmationEvent(w)+w.DTTObj.GetDTTID(iGuid)+"href=\""+w.UrlForEnc(Glb.ITEM_MENU, (Parent == null ? "S":"M")+Index)+"\" title=\""+Glb.HTMLEncode(ToolTip)+(CmdCode != null ? " ("+CmdCode+")" : "")+"\"> "+Glb.HTMLEncode(Caption, false, true)+"</a>");
																										 else w.WriteStr("<span class=MenuDisabled> "+Glb.HTMLEncode(Caption, false, true)+"</span>");
					}
					w.WriteStr("</div></td></tr>");
					if (!isSep) ris = true;
				}
				// Tests the same theme as the block above, so exactly one of the two layouts is
				// written.
				if (w.ParamsObj().Theme.equals("seattle"))
				{
					w.WriteStr("<tr class=\"MenuTR\"><td>");
					if (!isSep)
					{
						w.WriteStr("<div"+(iCommands.length > 0 ? "" : " id=\"M"+Index+"\"")+">");
						w.WriteStr("<table id=MLev"+Level+Index+"TBL class="+sClass+"Sup cellspacing=0 cellpadding=0"+
												" onmouseover=\"javascript:ObjHover('M"+"Lev"+Level+Index+"TBL', '"+sClass+"Sup', true);\""+
												" onmouseout=\"javascript:ObjHover('M"+"Lev"+Level+Index+"TBL', '"+sClass+"Sup', false);\""+">"+
											 "<tr><td class="+sClass+">");
						if (Expanded)
						{
							if (Image == null || (Image != null && Image.length() == 0))
								w.WriteStr("<img src=\"images/opened"+sClass.toLowerCase()+".gif\" alt=\"\" class=\""+sClass+"ImgSX\" align=\"absmiddle\">&nbsp;"); 
						}
						else
						if (iCommands.length > 0)
						{
							if (Image == null || (Image != null && Image.length() == 0))
								w.WriteStr("<img src=\"images/closed"+sClass.toLowerCase()+".gif\" alt=\"\" class=\""+sClass+"ImgSX\" align=\"absmiddle\">&nbsp;");
						}
						else
						{
							boolean last = false;
							// The last child of its parent uses the "end" variant of the leaf
							// image.
							if (Parent != null && Parent.iCommands[Parent.iCommands.length-1] == this)
								last = true;
							if (last)
								w.WriteStr("<img src=\"images/cmd"+sClass.toLowerCase()+"end.gif\" alt=\"\" class=\""+sClass+"ImgSX\" align=\"absmiddle\">");
							else
								w.WriteStr("<img src=\"images/cmd"+sClass.toLowerCase()+".gif\" alt=\"\" class=\""+sClass+"ImgSX\" align=\"absmiddle\">");
						}
						if (isSep)
							w.WriteStr("&nbsp;");
						else
						{
							if (Image != null && Image.length() > 0) w.WriteStr("<img "+imal+" src=\"images/"+Image+"\" alt=\"\">&nbsp;");
							if (bEnabled(FormIdx)) w.WriteStr("<a "+ConfirmationEvent(w)+w.DTTObj.GetDTTID(iGuid)+"href=\""+w.UrlForEnc(Glb.ITEM_MENU, (Parent == null ? "S":"M")+Index)+"\""+
																												" title=\""+Glb.HTMLEncode(ToolTip)+(CmdCode != null ? " ("+CmdCode+")" : "")+"\"> "+
																												Glb.HTMLEncode(Caption, false, true)+"</a>");
																											 else w.WriteStr("<span class=MenuDisabled> "+Glb.HTMLEncode(Caption, false, true)+"</span>");
						}
						// Second cell repeats the state image with the ImgDX class.
						w.WriteStr("</div></td><td class="+sClass+">");
						if (Expanded)
							w.WriteStr("<img src=\"images/opened"+sClass.toLowerCase()+".gif\" alt=\"\" class=\""+sClass+"ImgDX\" align=\"absmiddle\">"); 
						else
						if (iCommands.length > 0)
							w.WriteStr("<img src=\"images/closed"+sClass.toLowerCase()+".gif\" alt=\"\" class=\""+sClass+"ImgDX\" align=\"absmiddle\">");
						else
							w.WriteStr("<img src=\"images/cmd"+sClass.toLowerCase()+".gif\" alt=\"\" class=\""+sClass+"ImgDX\" align=\"absmiddle\">");
						w.WriteStr("</td></tr></table>");
					}
					else
						w.WriteStr("<div class=\"MenuSepL"+Level+"\"></div>");
					w.WriteStr("</td></tr>");
					if (!isSep) ris = true;
				}
			}
			// Children are drawn only while this node is expanded and enabled.
			if (Expanded && bEnabled(FormIdx)) for (int i = 0; i < iCommands.length; i++) iCommands[i].RenderMenu(FormIdx, w, 0);
		}
		return ris;
	}
	/**
	 * A root opens the toolbar table, writes its descendants, then closes it. Non-root nodes write
	 * one cell each, with a link only when enabled.
	 */
	public void RenderToolbar(int FormIdx, WebEntryPoint w)
	{
		if (bVisible(FormIdx))
		{
			if (IsToolbar)
			{
				if (Parent == null)
					w.WriteStr("<td><table class=Toolbar><tr>");
				else
				{
					w.WriteStr("<td id=\"M"+Index+"\">");
					if (Caption.length() > 0)
					{
						if (bEnabled(FormIdx))
						{
							if (w.UseRD && FKNum > 0)
							{
								// When RDStatus is 2, the assignment is printed without the script
								// wrapper or the InitStdFK check.
								if (w.RDStatus != 2)
									w.Out.print("<script>if (!StdFKInit) InitStdFK();");
								w.Out.print("window.parent.frames['Main'].CstFK["+FKNum+"]='M"+Index+"';");
								if (w.RDStatus != 2) w.Out.print("</script>");
							}
							w.WriteStr("<a "+ConfirmationEvent(w)+w.DTTObj.GetDTTID(iGuid)+" name=M"+Index+" href=\""+w.UrlForEnc(Glb.ITEM_MENU, (Parent == null ? "S":"M")+Index)+"\" title=\""+Glb.HTMLEncode(ToolTip)+"\">");
						}
						// The icon is written even when disabled; only the surrounding link
						// depends on enablement.
						w.WriteStr("<img src=\"images/"+Image+"\" alt=\""+Glb.HTMLEncode(ToolTip)+"\">");
						if (ShowNames) w.WriteStr("<br>"+Glb.HTMLEncode(ToolName, false, true));
						if (bEnabled(FormIdx)) w.WriteStr("</a>");
					}
					w.WriteStr("</td>");
				}
			}
			if (bEnabled(FormIdx))
				for (int i = 0; i < iCommands.length; i++) iCommands[i].RenderToolbar(FormIdx, w);
			if (IsToolbar && Parent == null) w.WriteStr("</tr></table></td>");
		}
	}
	/**
	 * Renders direct children only, as submit inputs named "M"+Index. Disabled children get
	 * DISABLED, and hidden children are skipped. With Vert, each button ends its row.
	 */
	public void RenderButtonBar(int FormIdx, WebEntryPoint w, boolean Vert)
	{
		if (bVisible(FormIdx))
		{
			w.WriteStr("<table class=ButtonBar><tr>");
			if (bEnabled(FormIdx))
				for (int i = 0; i < iCommands.length; i++)
				{
					final com.melretor.is.ACommand c = (com.melretor.is.ACommand)iCommands[i];
					if (c.bVisible(FormIdx))
					{
						w.WriteStr("<td>");
						if (c.Caption.length() > 0)
							w.WriteStr("<input "+c.ConfirmationEvent(w)+w.DTTObj.GetDTTID(c.iGuid)+"type=\"submit\" class=BarBtn name=\"M"+c.Index+"\" value=\""+Glb.HTMLEncode(c.Caption, false, true)+"\" title=\""+Glb.HTMLEncode(c.ToolTip)+"\" style=\"width:"+(int)(c.Width*1.1)+"\"" + (!c.bEnabled(FormIdx) ? " DISABLED" : "") + ">");
						w.WriteStr("</td>");
						if (Vert) w.WriteStr("</tr><tr>");
					}
				}
			w.WriteStr("</tr></table>");
		}
	}
	/**
	 * Sets the URL data to "dock" when FormIdx names the docked form, otherwise clears it. It then
	 * writes one row per visible non-set node and recurses into every child, which checks its own
	 * visibility through the parent chain.
	 */
	public void RenderPopup(WebEntryPoint w, int FormIdx)
	{
		final String imal = w.ParamsObj().HtmlConstraints == 1 ? "class=abm" : "align=absmiddle";
		if (FormIdx > 0)
		{
			final WebForm f = w.GetForm(FormIdx);
			if (f != null && w.DockedForm() == f) w.SetUrlData("dock");
			else w.SetUrlData("");
		}
		if (!IsCmdSet && bVisible(FormIdx)) {
			w.WriteStr("<tr>");
			if (Caption.length() == 0)
				w.WriteStr("<td class=PopupIcon>&nbsp;</td><td class=PopupSep>&nbsp;</td>");
			else {
				w.WriteStr("<td class=PopupIcon>");
				if (Image != null && Image.length() > 0) w.WriteStr("<img "+imal+" src=\"images/"+Image+"\" alt=\"\">");
				w.WriteStr("</td><td class=PopupText "+w.DTTObj.GetDTTID(iGuid));
				if (bEnabled(FormIdx))
				{
					w.WriteStr("onmouseover=\"this.className='PopupHover';\" onmouseout=\"this.className='PopupText';\" onclick=\"");
					if (RequireConfirmation)
						w.WriteStr(" if (window.confirm('" + IDL.FormatMessage(w.RTCObj.GetConst("58BF840D-5DA5-4667-B34C-403F3BE24CA0", new IDVariant("|1: Confermi?"), true), new IDVariant(Caption)) + "')) ");
					// RDStatus 2 posts the menu event through parent.pb; other states navigate the
					// parent window to the encoded URL.
					if (w.RDStatus == 2)
						w.WriteStr(" parent.pb('WCI=IWMenu&WCE=M" + Index + "');\">");
					else
						w.WriteStr(" parent.location.href = '" + w.UrlForEnc(Glb.ITEM_MENU, "M" + Index) + "';\">");
				}
				else
					w.WriteStr(">");
				w.WriteStr("<span" + (bEnabled(FormIdx) ? "" : " class=PopupDisabled") + " title=\"" + Glb.HTMLEncode(ToolTip) + (CmdCode != null ? " (" + CmdCode + ")" : "") + "\">");
				w.WriteStr(Glb.HTMLEncode(Caption, false, true));
				w.WriteStr("</span>");
				if (bEnabled(FormIdx) && w.RDStatus != 2) w.WriteStr(" </a>");
				w.WriteStr(" </td>");
			}
			w.WriteStr("</tr>");
		}
		for (int i = 0; i < iCommands.length; i++) iCommands[i].RenderPopup(w, FormIdx);
	}
	/**
	 * Because bEnabled already walks the parent chain, this adds a second walk through IsEnabled
	 * on each ancestor.
	 */
	public boolean IsEnabled(int FormIdx) { if (Parent != null) return bEnabled(FormIdx) && Parent.IsEnabled(FormIdx); else return bEnabled(FormIdx); } 
	/**
	 * IdxForm 0 writes every slot (MAX_FORMS+1 slots with PWA on). A bound command writes slot
	 * IdxForm with PWA on, or slot 0 without it.
	 */
	public void InitStatus(boolean bEnabled, boolean bVisible, boolean bChecked)
	{
		if (IdxForm == 0)
		{
			//Se il comando non e' associato ad alcun form inizializzo lo stato generale, rispettando l'inizializzazione a Wpa se necessaria
			for (int i = 0; i < iEnabled.length; i++)
			{
				iEnabled[i] = bEnabled;
				iVisible[i] = bVisible;
				iChecked[i] = bChecked;
			}
		}
		else
		if (iAllowPWA)
		{
			iVisible[IdxForm] = bVisible;
			iEnabled[IdxForm] = bEnabled;
			iChecked[IdxForm] = bChecked;
		}
		else
		{
			iVisible[0] = bVisible;
			iEnabled[0] = bEnabled;
			iChecked[0] = bChecked;
		}
	}
	public com.melretor.is.ACommand Commands(int i) { return iCommands[i]; }
	public void set_Commands(int i, com.melretor.is.ACommand b) { iCommands[i] = b; }
	/**
	 * With no bounds check on CmdIter, calling it more times than the count given to
	 * SetNumCommands throws ArrayIndexOutOfBoundsException.
	 */
	public void AddCommand(com.melretor.is.ACommand b) { iCommands[CmdIter++] = b; }
	/**
	 * Returns the last valid child index, or -1 with no children.
	 */
	public int MaxCommands() { return iCommands.length-1; }
	/**
	 * A count of zero or less leaves iCommands empty. AddCommand fills slots in order until the
	 * array is full.
	 */
	public void SetNumCommands(int Num) { if (Num > 0) { iCommands = new com.melretor.is.ACommand[Num]; } else iCommands = new com.melretor.is.ACommand[0]; CmdIter = 0; }
	/**
	 * A leaf returns false and keeps its state. Otherwise it toggles Expanded and flags bit 4, the
	 * "exp" property.
	 */
	public boolean Expand()
	{
		if (iCommands.length == 0)
			return false;
		Expanded = !Expanded;
		set_RD(true);
		RD3Change(4);
		return true;
	}
	public void RenderCaptionToolbar(int FormIdx, WebEntryPoint w) { RenderCaptionToolbar(FormIdx, w, true); }
	/**
	 * Renders direct children as image inputs after an optional leading separator. Separators
	 * appear whatever the child's state. The function-key mapping is written for any child with
	 * FKNum above 0, even a hidden one.
	 */
	public void RenderCaptionToolbar(int FormIdx, WebEntryPoint w, boolean Prefix)
	{
		if (bVisible(FormIdx) && bEnabled(FormIdx))
		{
			final String imal = w.ParamsObj().HtmlConstraints == 1 ? "class=abm" : "align=absmiddle";
			if (Prefix) w.WriteStr("<img "+imal+" src=\"images/sep.gif\" alt=\"\">");
			for (int i = 0; i < iCommands.length; i++)
			{
				final com.melretor.is.ACommand c = (com.melretor.is.ACommand)iCommands[i];
				if (c.Caption.length() == 0)
					w.WriteStr("<img "+imal+" src=\"images/sep.gif\" alt=\"\">");
				else
				if (c.bVisible(FormIdx) && c.bEnabled(FormIdx))
					w.WriteStr("<input "+c.ConfirmationEvent(w)+w.DTTObj.GetDTTID(c.iGuid)+"type=image "+imal+" name=\"M"+c.Index+"\" title=\""+Glb.HTMLEncode(c.ToolTip)+"\" src=\"images/"+c.Image+"\"> ");
				if (w.UseRD && c.FKNum > 0)
				{
					if (w.RDStatus != 2)
						w.Out.print("<script>if (!StdFKInit) InitStdFK();");
					w.Out.print("window.parent.frames['Main'].CstFK["+c.FKNum+"]='M"+c.Index+"';");
					if (w.RDStatus != 2) w.Out.print("</script>");
				}
			}
		}
	}
	/**
	 * Returns text padded with spaces so it can sit before other attributes. RDStatus 0 gets an
	 * inline confirm on click; other states get an isactive attribute carrying the formatted
	 * message built from the caption.
	 */
	String ConfirmationEvent(WebEntryPoint w)
	{
		if (RequireConfirmation)
			if (w.RDStatus == 0)
				return " onclick=\"return window.confirm('" + IDL.FormatMessage(w.RTCObj.GetConst("58BF840D-5DA5-4667-B34C-403F3BE24CA0", new IDVariant("|1: Confermi?"), true), new IDVariant(Caption)) + "');\" ";
			else
				return " isactive=\"" + IDL.FormatMessage(w.RTCObj.GetConst("58BF840D-5DA5-4667-B34C-403F3BE24CA0", new IDVariant("|1: Confermi?"), true), new IDVariant(Caption)) + "\" ";
		else
			return "";
	}
	/**
	 * Position among the parent's children by identity; -1 for a root or when not found.
	 */
	public int GetIndex() { if (Parent != null) for (int i = 0; i < Parent.iCommands.length; i++) if (Parent.iCommands[i] == this) return i; return -1; }
	/**
	 * Index 5 gives "cms:5" at level 1 and "cmd:5" at deeper levels.
	 */
	public String GetRD3Ident() { return GetRD3Name() + ":" + Index; }
	protected String GetRD3Name() { return Level == 1 ? "cms" : "cmd"; }
	protected void RD3Change(int idx) { RD3Change(idx, true); }
	/**
	 * Passing false clears the bit but still marks the node changed.
	 */
	protected void RD3Change(int idx, boolean value) { RD3PropChg.set(idx, value);  RD3Changed = true; }
	/**
	 * In full-tree mode, creates an element named by GetRD3Name holding non-default properties.
	 * Otherwise it creates a "chg" element only when the node changed or has a new child. It
	 * writes changed properties, clears the bits, then handles children. It returns whether this
	 * node or a non-new descendant changed.
	 */
	protected boolean RD3RenderDifferences(com.melretor.XMLNode pnode, boolean fulltree)
	{
		com.melretor.XMLNode mynode = null;
		if (!fulltree)
		{
			for (int i = 0; i < iCommands.length; i++)
				if (iCommands[i].RD3NewObj)
				{
					// A new child needs a container, so a "chg" node is created even when this
					// node itself is unchanged.
					mynode = pnode.AddNewElement("chg");
					break;
				}
		}
		else
			mynode = pnode.AddNewElement(GetRD3Name());
		if (mynode == null && RD3Changed) mynode = pnode.AddNewElement("chg");
		if (mynode != null) mynode.SetAttribute("id", GetRD3Ident());
		boolean diff = RD3Changed;
		if (fulltree || RD3Changed)
		{
			// In full-tree mode every case is visited with nodef true, so default values are
			// skipped.
			for (int i = 0; i < RD3PropChg.length(); i++)
				if (RD3PropChg.get(i) || fulltree) SetRD3Property(i, mynode, fulltree);
			RD3Changed = false;
			RD3PropChg.set(0, RD3PropChg.length(), false);
		}
		if (fulltree)
		{
				// These attributes appear only in full-tree output, since no setter flags them.
				if (IsCmdSet) mynode.SetAttribute("cmds", "1");
				//Eventi menu
				if (ClickEventDef != 15) mynode.SetAttribute("clk", Integer.toString(ClickEventDef));
				if (ExpandEventDef != 1) mynode.SetAttribute("exe", Integer.toString(ExpandEventDef));
				if (ExpandAnimationDef != null) mynode.SetAttribute("exa", ExpandAnimationDef);
				if (PopupAnimationDef != null) mynode.SetAttribute("poa", PopupAnimationDef);
		}
		// In diff mode, descendant changes attach flat to the same parent node rather than nesting
		// under this node.
		com.melretor.XMLNode pn = fulltree ? mynode : pnode;
		for (int i = 0; i < iCommands.length; i++)
		{
			if (iCommands[i].RD3NewObj)
			{
				// A new child is written whole under this node's element and does not add to diff.
				iCommands[i].RD3RenderDifferences(mynode, true);
				iCommands[i].RD3NewObj = false;
			}
			else
				diff |= iCommands[i].RD3RenderDifferences(pn, fulltree);
		}
		return diff;
	}
	/**
	 * With nodef true, a property at its default is omitted; with false it is written anyway. For
	 * example, Level 1 with nodef writes no "lev", while Level 2 writes lev="2".
	 */
	public void SetRD3Property(int idx, com.melretor.XMLNode t, boolean nodef)
	{
		switch (idx)
		{
			case 0: if (IdxForm != 0 || !nodef) { t.SetAttribute("frm", Integer.toString(IdxForm)); } break;
			case 1: if (Caption.length() != 0 || !nodef) { t.SetAttribute("cap", Caption); } break;
			case 2: if (ToolTip.length() != 0 || !nodef) { t.SetAttribute("tip", ToolTip); } break;
			case 3: if (Index != 0 || !nodef) { t.SetAttribute("idx", Integer.toString(Index)); } break;
			case 4: if (Expanded != false || !nodef) { t.SetAttribute("exp", Expanded ? "1" : "0"); } break;
			case 5: if (Level != 1 || !nodef) { t.SetAttribute("lev", Integer.toString(Level)); } break;
			case 6: if (IsMenu != true || !nodef) { t.SetAttribute("ism", IsMenu ? "1" : "0"); } break;
			case 7: if (IsToolbar != false || !nodef) { t.SetAttribute("ist", IsToolbar ? "1" : "0"); } break;
			case 8: if (ShowNames != false || !nodef) { t.SetAttribute("shn", ShowNames ? "1" : "0"); } break;
			//Flag richiesta conferma azionabilita'
			case 9: if (RequireConfirmation != false || !nodef) { t.SetAttribute("rqc", RequireConfirmation ? "1" : "0"); } break;
			case 10: if ((ToolName != null && !ToolName.equals("")) || !nodef) { t.SetAttribute("tnm", ToolName); } break;
			case 11: if ((Image != null && !Image.equals("")) || !nodef) { t.SetAttribute("img", Image); } break;
			// Only slot 0 is reported, combined with the role flag.
			case 13: { boolean b = iEnabled[0] && RoleEnabled; if (!b || !nodef) t.SetAttribute("ena", b ? "1" : "0"); } break;
			case 14: { boolean b = iVisible[0] && RoleVisible; if (!b || !nodef) t.SetAttribute("vis", b ? "1" : "0"); } break;
			case 15: if (ToolCont != -1 || !nodef) { t.SetAttribute("cnt", Integer.toString(ToolCont)); } break;
			case 16: if (FKNum != 0 || !nodef) { t.SetAttribute("fkn", Integer.toString(FKNum)); } break;
			case 17: if ((CmdCode != null && CmdCode.length() != 0) || !nodef) { t.SetAttribute("cco", CmdCode != null ? CmdCode : ""); } break;
			case 18: if (Width != 0 || !nodef) { t.SetAttribute("wid", Integer.toString(Width)); } break;
			case 19: if (UseHilight != false || !nodef) { t.SetAttribute("thl", UseHilight ? "1" : "0"); } break;
			// A null accelerator is not written even when nodef is false.
			case 20: if ((Accell != null && Accell.length() != 0) || !nodef) { if (Accell != null) t.SetAttribute("acc", Accell); } break;
			case 21: if (FormList != false || !nodef) { t.SetAttribute("fli", FormList ? "1" : "0"); } break;
			//Menu dinamico/DnD
			case 22: if (CanDrag != false || !nodef) { t.SetAttribute("cdg", CanDrag ? "1" : "0"); } break;
			case 23: if (CanDrop != false || !nodef) { t.SetAttribute("cdp", CanDrop ? "1" : "0"); } break;
			case 24: if (iBadge.length() != 0 || !nodef) { t.SetAttribute("bdg", iBadge); } break;
			case 25: if (iClassName.length() != 0 || !nodef) { t.SetAttribute("cls", iClassName); } break;
		}
	}
	//Gestione autocollasso menu a livello
	public void PrepareForAutocollapse(int lev)
	{
		if (IsMenu)
		{
			ExpandEventDef = 7;
			if (lev > Level)
				for (int i = 0; i < iCommands.length; i++)
					if (iCommands[i] != null)
						iCommands[i].PrepareForAutocollapse(lev);
		}
	}
	public String Badge() { return iBadge; }
	/**
	 * Flags bit 24, the "bdg" property. The default empty string keeps it out of full-tree output.
	 */
	public void set_Badge(final String badge) { if (iBadge != badge) {  iBadge = badge;  set_RD(true); RD3Change(24); } }
	public String ClassName() { return iClassName; }
	/**
	 * Flags bit 25, the "cls" property, emitted under the same rules as the badge.
	 */
	public void set_ClassName(final String className) { if (iClassName != className) {  iClassName = className;  set_RD(true); RD3Change(25); } }
}
