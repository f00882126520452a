package com.melretor.is;
import com.melretor.Rect;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.IDDocument;
import com.melretor.idre.CIDREObj;
import java.io.Serializable;

public final class IDPanel extends WebFrame implements Serializable {
	public int Flags = 0; //panel flags
	public int PanelMode = -1; //panel mode: 0 = list, 1 = card
	public int NumRows = 0; //number of visible rows
	public VisAttrList VS; //visual attribute list
	PField Fields[]; //array of target fields
	PPage Pages[]; //array of pages
	PGroup Groups[]; //array of groups
	PQuery Queries[]; //array of queries
	int iStatus = 0; //current status

	// UI
	public boolean ShowToolbar = true; //show the toolbar
	public boolean ShowRowSelector = true; //show the row selectors
	public int NumPagPerLine = 0; // number of pages per row (0 if all in one row)
	public int ListLeft = 0; //left coordinate of list view
	public int ListTop = 0; //top coordinate of list view
	int iFixedCols = 0; //number of fixed columns
	int LeftOffs = 0; //left offset of the scrollable area while rendering it
	int LastLeftOffs = 0; //left offset of the scrollable area at the last rendering
	public int AttR = 0; //active row

	public boolean FinalUpdate = false; //final update
	public boolean ConfirmDelete = true;

	public PField FirstListFld = null; //first list field, used to compute the list width with fixed columns
	public boolean ActivateRightClick = false; //enables the right-click context menu
	CIDREObj MyBook = null; //report printed by the print command
	int ScrollPos = -1; //right edge of the panel when the scrollable area is rendered
	int iVisualStyle = 0; //index of the visual style

	@Override
	public void RenderCaption(WebEntryPoint w, WebForm Parent) {
		IDDocument Doc = null;
		DOMDObj MD = null;
		boolean isdomod = false;
		boolean cansave = true;
		// Small icons use the "_sm.gif" suffix, e.g. "images/top_sm.gif" instead of
		// "images/top.gif".
		String s = Parent.Frames[FrIndex].UseSmallIcon(w) ? "_sm.gif" : ".gif";
		// With HtmlConstraints 1 the icons are aligned by the "abm" class rather than the align
		// attribute.
		String imal = w.ParamsObj().HtmlConstraints == 1 ? "class=abm" : "align=absmiddle";

		if (!this.ShowToolbar)
			return;
		//document state: is it modified and can it be saved?
		if (Queries[0] != null)
			if (Queries[0].IsDO) {
				Doc = GetDocument();
				if (Doc != null)
					MD = Doc.GetMD();
				if (Queries[0].IDColl != null)
					isdomod = Queries[0].IDColl.IsModified();
				else {
					if (Doc != null)
						isdomod = Doc.IsModified();
					if (isdomod)
						cansave = CanSaveMasterDoc();
				}
			}

		boolean flSep = false; //to see if any button has been painted

		MainFrm.WriteStr("&nbsp;");

		//record navigator (top + prev + next + bottom)
		if (IsCommandEnabled(1073741824) && iStatus == 2
		        && (Queries[0].RecordCount() > NumRows || Queries[0].GetAttRecNumber() > 1)) {
			MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "top") + "type=image " + imal + " name=top" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("E94579CB-4078-4A7d-803F-55E270FCACCD", "Vai all'inizio", true) + "\" src=\"images/top" + s + "\"> ");
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "prev") + "type=image " + imal + " name=prev" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("6980AD68-ED7B-4072-AA7B-0D6E0601E0D3", "Pagina precedente", true) + "\" src=\"images/prev" + s + "\"> ");
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "next") + "type=image " + imal + " name=next" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("1E96B37D-935E-490B-9D33-BB8644B53528", "Pagina successiva", true) + "\" src=\"images/next" + s + "\"> ");
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "bottom") + "type=image " + imal + " name=bottom" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("45ED1144-48EE-4B32-852C-91FCCDF88930", "Vai alla fine", true) + "\" src=\"images/bottom" + s + "\">&nbsp;&nbsp;&nbsp;");
		}

		//search
		if (IsCommandEnabled(2) && iStatus == 2 && (Flags & 0x1000000) > 0) {
			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "search") + "type=image " + imal + " name=search" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("27745E44-6434-4FD9-97FD-8A38D1B51D57", "Cerca i dati tramite i criteri di ricerca", true) + "\" src=\"images/search" + s + "\"> ");
		}

		//find
		if (IsCommandEnabled(4) && iStatus == 1 && (Flags & 0x1000000) > 0) {
			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "find") + "type=image " + imal + " name=find" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("B5D47A63-66DA-49F6-BF37-0D5762173EDE", "Trova i dati nel database", true) + "\" src=\"images/find" + s + "\"> ");
		}

		//list
		if (IsCommandEnabled(1)
		        && (iStatus != 1 || (Flags & 0x10000) == 0)
		        && iStatus != 3
		        && ((PanelMode == 0 && (Flags & 0x40000) > 0) || (PanelMode == 1 && (Flags & 0x80000) > 0))) {
			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "list") + "type=image " + imal + " name=list" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("2652029A-73A8-4CB0-BF89-3D0820FEF165", "Visualizza la lista o il dettaglio", true) + "\" src=\"images/list" + s + "\"> ");
		} //if

		//cancel (also shown when the document has pending changes)
		if (IsCommandEnabled(32)
		        && ((iStatus == 3 && ((Flags & 0x200000) > 0 || (Flags & 0x800000) > 0))
		                || (iStatus == 1 || isdomod))) {

			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "cancel") + "type=image " + imal + " name=cancel" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("198FC43B-3EFC-4326-9E28-3077DD5C4107", "Annulla le modifiche", true) + "\" src=\"images/cancel" + s + "\"> ");
		} //if

		//refresh
		if (IsCommandEnabled(64) && (iStatus == 3 || iStatus == 2) && (!Queries[0].IsDO || Queries[0].DocTempl != null)) {
			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "refresh") + "type=image " + imal + " name=refresh" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("BF8E9457-11AB-4EAA-889E-9477F2380097", "Ricarica i dati dal database", true) + "\" src=\"images/refresh" + s + "\"> ");
		} //if

		//delete
		if (IsCommandEnabled(16)
		        && !Locked()
		        && iStatus == 2
		        && (Flags & 0x400000) > 0) {
			// Delete always writes its own separator and does not set flSep.
			MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "delete") + "type=image " + imal + " name=delete" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("3C3FA079-82BB-4F79-8352-A38E00BE0E4C", "Cancella la riga selezionata", true) + "\" src=\"images/delete" + s + "\"");

			// The img tag is left open so the confirmation attribute can be added before the
			// closing ">".
			if (ConfirmDelete==true) {
				// With RDStatus 0 the browser confirm runs inline; otherwise the text is passed in
				// the isactive attribute.
				if (MainFrm.RDStatus==0)
					MainFrm.WriteStr(" onclick=\"return window.confirm('"
						+ w.RTCObj.GetConst("8B4A3A38-94D6-4FB0-AC8C-E954025FFE75", "Confermi la cancellazione?", true)
						+ "');\"");
				else
					MainFrm.WriteStr(" isactive=\""
					    + w.RTCObj.GetConst("8B4A3A38-94D6-4FB0-AC8C-E954025FFE75", "Confermi la cancellazione?", true)
					    + "\"");
			}
			MainFrm.WriteStr(">");
		}

		//insert
		flSep = false;
		if (IsCommandEnabled(8)
		        && (!Locked() ||
		                (Queries[0].IsDO && Queries[0].Document == null && Queries[0].IDColl == null))
		        && (iStatus == 1 || iStatus == 2)
		        && (Flags & 0x800000) > 0) {
			MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
			flSep = true;
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "insert") + "type=image " + imal + " name=insert" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("894F3A97-E470-4524-AC63-6761FF30FEC8", "Vai ad una riga vuota per inserire un nuovo dato", true) + "\" src=\"images/new" + s + "\"> ");
		} //if

		//duplicate
		if (IsCommandEnabled(256)
		        && !Locked() && iStatus == 2 && (Flags & 0x800000) > 0) {
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "dupl") + "type=image " + imal + " name=dupl" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("CABC5476-EF69-4F9D-AC4A-11B26625A963", "Duplica la riga", true) + "\" src=\"images/dupl" + s + "\"> ");
		} //if

		//update (also shown when the document has pending changes that can be saved)
		if (IsCommandEnabled(128)
		        && !Locked()
		        && (((iStatus == 3 || iStatus == 2)
		                && ((Flags & 0x200000) > 0 || (Flags & 0x800000) > 0))
		                || (isdomod && cansave))) {
			if (!flSep)
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "save") + "type=image " + imal + " name=save" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("2769ADE5-2860-4F74-907C-57F84D893EAE", "Registra le modifiche", true) + "\" src=\"images/update" + s + "\"> ");
		} //if

		//print
		flSep = false;
		if (IsCommandEnabled(16384) && MyBook != null && iStatus == 2) {
			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "print") + "type=image " + imal + " name=print" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("AAE29D7E-7545-4115-9945-5CD74D125325", "Stampa il report", true) + "\" src=\"images/print" + s + "\"> ");
		} //if

		//csv
		if (IsCommandEnabled(131072) && iStatus == 2 && PanelMode == 0) {
			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "csv") + "type=image " + imal + " name=csv" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("58C9F7B6-E6E6-4BAB-B184-2D0C18569BF8", "Esporta i dati in Excel", true) + "\" src=\"images/csv" + s + "\"> ");
		} //if

		//attachment
        if (IsCommandEnabled(65536) && Doc!=null && (MD.Services & 0xfc)!=0 && !Doc.Inserted()) {
          if (!flSep) {
            MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
            flSep = true;
          }
          MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,"att") + "type=image " + imal + " name=att" + FrIndex + " title=\""
                + w.RTCObj.GetConst("677C7F88-80DD-4483-9003-1268B5852F5C","Gestisci Allegati",true) + "\" src=\"images/clip"+s+"\"> ");
        }

		// Custom commands start a new separator group.
		flSep = false;

		// custom commands
		for (int icc = 0; icc < 16; icc++) {
			int ik = 0;
			switch (icc) {
			// Commands 0..7 use the keys 262144 << icc, e.g. icc 3 gives 2097152; commands 8..15
			// use the negative keys -1, -2, -4 ... -128.
			default:
				ik = 262144 << icc;
				break;
			case 8:
				ik = -1;
				break;
			case 9:
				ik = -2;
				break;
			case 10:
				ik = -4;
				break;
			case 11:
				ik = -8;
				break;
			case 12:
				ik = -16;
				break;
			case 13:
				ik = -32;
				break;
			case 14:
				ik = -64;
				break;
			case 15:
				ik = -128;
				break;
			} //switch

			if (IsCommandEnabled(ik) && CustomCommands[icc] != null) {
				if (!flSep) {
					MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
					flSep = true;
				}
				// The button name is "cc", then the 1-based command number, then FrIndex, e.g. icc
				// 2 in frame 5 gives "cc35".
				MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "cc" + (icc + 1)) + "type=image " + imal + " name=cc" + (icc + 1) + FrIndex + " title=\"" + CustomCommands[icc].ToolTip
				        + "\" src=\"images/" + CustomCommands[icc].Image + s + "\"> ");
			} //if
		} //for
	} //RenderCaption

	@Override
	public void Render(WebEntryPoint w, WebForm Parent) {
		Rect r = new Rect();
		int SBOffs = 0;
		int i, j, k, grw;
		int np = 0;
		int npp = 0;
		DTTTrace(w);

		r = GetBoundRect();
		//page tabs
		if (Pages.length > 0) {
			MainFrm.WriteStr("<table class=PanPages cellspacing=0><tr>");
			for (i = 0; i < Pages.length; i++) {
				Pages[i].Render(w, Parent);
				// Only pages with flag 2 count toward the tab total and the line break.
				if ((Pages[i].Flags & 2) != 0) {
					np++;
					npp++;
				}
				// A new tab row starts after every NumPagPerLine counted pages; 0 keeps them all
				// on one row.
				if (NumPagPerLine > 0 && NumPagPerLine == npp) {
					npp = 0;
					MainFrm.WriteStr("</tr><tr>");
				}
			} //for
			// The filler cell takes the width left by the tabs, 60 px each when UPages() > 5, else
			// 110. E.g. width 800 with 3 pages gives 470 px and colspan 13.
			MainFrm.WriteStr("<td style=\"width:" + (r.Width - (UPages() > 5 ? 60 : 110) * np) + "px\" class=PPExt></td></tr><tr><td colspan="
			        + (4 * np + 1) + ">");
		} //if

		// The scrollbar drawn by RenderScrollbar below has the same condition; the outer div is
		// widened by 18 px for it.
		if (PanelMode == 0 && FixedCols() > 0 && (Flags & 0x20000) != 0)
			SBOffs = 18;

		MainFrm.WriteStr("<div id=PC" + FrIndex + (MainFrm.ParamsObj().HtmlConstraints == 1 ? "" : " onscroll=\"javascript:panscr()\"") + " style=\""+GetWebStyleColor()+";overflow:auto;position:relative;width:" + (r.Width + SBOffs) + "px;height:" + r.Height
		        + "px"+GetShowScrollbarStyle()+"\"");
		
		if (ActivateRightClick)
			MainFrm.WriteStr(" oncontextmenu=\"javascript:RightClk(-1, false, event)\"");

		if (this.IsAdvTabOrderEnabled())
			MainFrm.WriteStr(" advtab=true");
		// actrow is omitted only when HtmlConstraints is 1 and RDStatus is 0.
		if (MainFrm.RDStatus!=0 || MainFrm.ParamsObj().HtmlConstraints != 1)
		  MainFrm.WriteStr(" actrow=" + AttR);
		MainFrm.WriteStr(">");


		//list border
		if (PanelMode == 0 && VS.BorderType(iVisualStyle, 1) != 1) {
			int TruePanW = 0;
			int TruePanH = 0;
			//real width of the panel (sum of the widths of the visible list fields)
			for (i = 0; i < Fields.length; i++) {
				int i1 = GetTabOrderFieldIdx(i, PanelMode);
				// Only present fields with both 0x20000 and 0x10000 count. The height comes from
				// the first one, measured at the last row: its bottom minus ListTop.
				if (Fields[i1].IsPresent() && (Fields[i1].Flags & 0x20000) != 0 && (Fields[i1].Flags & 0x10000) != 0) {
					Rect fldr = Fields[i1].GetValueRect(PanelMode, NumRows - 1);
					TruePanW += fldr.Width;
					if (TruePanH == 0)
						TruePanH = fldr.Top + fldr.Height - ListTop;
				} //if
			} //for
			//with fixed columns the width is measured from the first list field
			if (FixedCols()!=0) {
				Rect r1=FirstListFld.GetValueRect(0,NumRows-1);
        // With fixed columns the width runs from the first list field to the panel's right edge,
        // less 2 px.
        TruePanW = r.Width-r1.Left-2;
      }

			//adapt the rectangle to the browser
			if (w.BrowserClass != 0) {
				VisAttrObj v = VS.VisualAttribute(iVisualStyle);
				if (v != null) {
					Rect r1 = new Rect();
					r1.Left = 0;
					r1.Top = 0;
					r1.Width = TruePanW;
					r1.Height = TruePanH;
					v.AdaptWebRect(1, r1, 0, w.BrowserClass, "", false, true);
					TruePanW = r1.Width;
					TruePanH = r1.Height;
				} //if
			} //if
      
			// The border is moved 20 px right when the row selectors take that space; 1 px is
			// added to each size.
			w.WriteStr("<div style=\"position:absolute;left:"+(ListLeft+(ShowRowSelector?20:0))+"px;top:"+ListTop+"px;width:"+(TruePanW+1)+"px;height:"+(TruePanH+1)+"px;"+ 
          Glb.WebBorderStyle(VS.BorderType(iVisualStyle,1),false)+";border-color:"+
          Glb.GetWebColor(VS.Color(iVisualStyle,11))+"\">");
			w.WriteStr("</div>");
		}

		if (ShowRowSelector) {
			if (PanelMode == 0) {
				for (i = 0; i < Fields.length; i++) {
					if ((Fields[i].Flags & 0x10000) != 0 && Fields[i].IsPresent()) {
						if (ShowMultipleSel())
							Fields[i].RenderSelCheck(w, Parent, AttR, -1);
						else
							Fields[i].RenderSelector(w, Parent, AttR, -1);
						// Only the first present list field draws the selector column.
						break;
					}
				} //for
			} //if
			else
				Fields[0].RenderFakeSelector(w, 0);
		}

		if (FixedCols() != 0 && PanelMode != 1) {
			int ik = 0;
			// The first iFixedCols present list fields are drawn outside the scrollable div.
			// Fields that are not present list fields are also drawn in this pass.
			for (i = 0, k=0; i < Fields.length; i++) {
				int i1 = GetTabOrderFieldIdx(i, PanelMode);
				boolean ok = true;
				if ((Fields[i1].Flags & 0x10000) != 0 && Fields[i1].IsPresent()) {
					if (k < iFixedCols)
						k++;
					else {
						// ik is a tab-order position, not an index into Fields.
						if (ik==0)
							ik = i; // index of the first non-fixed field
						ok = false; // non-fixed fields are rendered in the scrollable area

					}
				}
				if (ok)
					for (j = 0; j < NumRows; j++)
						Fields[i1].Render(w, Parent, AttR, j);
			}
			// Flags are cleared so groups are drawn once for the fixed part and, after the second
			// reset, again for the scrollable part.
			for (i = 0; i < Groups.length; i++)
				Groups[i].AlreadyRendered = false;
			for (i=0; i<ik; i++) {
				int i1 = GetTabOrderFieldIdx(i, PanelMode);
				if (Fields[i1].Group != -1 && !Groups[Fields[i1].Group].AlreadyRendered) {
					grw=0;
					for (j=i; j<ik; j++) {
						if (Fields[j].Group==Fields[i].Group)
							grw+=Fields[j].ListWidth;
					}
					Groups[Fields[i1].Group].Render(w, Parent, -1, grw);
					Groups[Fields[i1].Group].AlreadyRendered = true;
				}
			}

			//scrollable area for the non-fixed columns
			Rect r1 = Fields[GetTabOrderFieldIdx(ik, PanelMode)].GetValueRect(0, NumRows - 1);
			// The div starts at the first non-fixed column and reaches 18 px below the last row's
			// bottom.
			MainFrm.WriteStr("<div id=SA" + FrIndex + (MainFrm.ParamsObj().HtmlConstraints == 1 ? "" : " onscroll=\"SAScroll()\"") + " style=\"border-left: 1px dotted #c0c0c0;border-right: 1px dotted #c0c0c0;" + ";overflow:auto;position:absolute;top:0px;left:" + r1.Left + "px;width:" + (r.Width-r1.Left-(MainFrm.ParamsObj().HtmlConstraints == 1 ?2:0))
			        + "px;height:" + (r1.Top + r1.Height + 18) + "px\">");
			ScrollPos = r.Width+r.Left;
			for (i = 0; i < Groups.length; i++)
				Groups[i].AlreadyRendered = false;
			// While LeftOffs is set, positions are taken relative to the scrollable div. E.g.
			// ListLeft 300 with LeftOffs 250 gives 50.
			LeftOffs = r1.Left;
			for (i = ik; i < Fields.length; i++) {
				int i1 = GetTabOrderFieldIdx(i, PanelMode);
				if ((Fields[i1].Flags & 0x10000) != 0 && Fields[i1].IsPresent()) {
					if (Fields[i1].Group != -1 && !Groups[Fields[i1].Group].AlreadyRendered) {
						grw=0;
						for (j=ik; j<Fields.length; j++) {
							if (Fields[j].Group==Fields[i].Group)
								grw+=Fields[j].ListWidth;
						}
						Groups[Fields[i1].Group].Render(w, Parent, Fields[i].ListLeft - LeftOffs, grw);
						Groups[Fields[i1].Group].AlreadyRendered = true;
					}
					for (j = 0; j < NumRows; j++) {
						Fields[i1].Render(w, Parent, AttR, j);
					}
				}
			}
			LastLeftOffs = LeftOffs;
			// LeftOffs must go back to 0 so later renders use panel coordinates; LastLeftOffs
			// keeps the value used.
			LeftOffs = 0;
			MainFrm.WriteStr("</div>");
		} //if(FixedCols()!=0)
		else {
			for (i = 0; i < Groups.length; i++)
				Groups[i].AlreadyRendered = false;
			// Rows are the outer loop, so a group is drawn before the first field of it met in row
			// 0.
			for (j = 0; j < NumRows; j++)
				for (i = 0; i < Fields.length; i++) {
					int i1 = GetTabOrderFieldIdx(i, PanelMode);
					if (Fields[i1].Group != -1 && !Groups[Fields[i1].Group].AlreadyRendered) {
						Groups[Fields[i1].Group].Render(w, Parent);
						Groups[Fields[i1].Group].AlreadyRendered = true;
					} //if
					Fields[i1].Render(w, Parent, AttR, j);
				} //for
			// render the groups that have not been rendered with their fields
			for (i = 0; i < Groups.length; i++) {
				if (!Groups[i].AlreadyRendered)
					Groups[i].Render(w, Parent);
			} //for
		} //else

		if ((Flags & 0x20000) != 0 && PanelMode == 0)
			RenderScrollbar();
		MainFrm.WriteStr("<div id=PSC"+FrIndex+" class=PanelScrollTips></div>");
		MainFrm.WriteStr("</div>");

		if (Pages.length > 0)
			MainFrm.WriteStr("</td></tr></table>");

		// FinalUpdate is cleared after every full render.
		this.FinalUpdate = false;
	} //Render

}
