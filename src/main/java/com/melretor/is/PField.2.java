package com.melretor.is;

import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.Rect;

import java.io.Serializable;

public final class PField implements Serializable {

	IDPanel Parent;
	int Index;
	int VisualStyle;
	int Flags;
	String Image = "";
	String Header = "";
	String AbbrHeaderList = "";		// Abbreviated header in List Mode
	String Tooltip = "";
	public String iGuid;
	int Group;
	public int IdxPanel = -1;
	int DataType;
	int FormNumRow;
	int ListNumRow;
	int SortMode;
	int SortFld = -1;
	int SubFrame = 0;
	int CmdIdx = 0;
	boolean IsNamed = false;

	void RenderStatic(WebEntryPoint w, WebForm pForm) {
		// Without flag bit 2 only an empty positioned span is written.
		if((Flags & 2) == 0) {
			if(SubFrame != 0)
				w.WriteStr("<span id=F" + pForm.FormIdx + "I" + SubFrame);
			else
				w.WriteStr("<span id=F" + Parent.FrIndex + "H" + Index);
			w.WriteStr(" style=\"" + Parent.VS.GetWebRect(VisualStyle, (Parent.PanelMode==0 ? 2 : 4), 1, 1, 0, 0, 2, w.BrowserClass) + "\"></span>");
		} else {
			// Single-row fields get nowrap below; list mode (PanelMode 0) counts ListNumRow, other
			// modes FormNumRow.
			boolean multirow = Parent.PanelMode == 0 ? ListNumRow > 1 : FormNumRow > 1;
			Rect r = FldRect(Parent.PanelMode);
			w.WriteStr("<div style=\"" + Parent.VS.GetWebRect(VisualStyle, (Parent.PanelMode==0 ? 1 : 6), r, 0, w.BrowserClass));
			if(Image.length() > 0)
				w.WriteStr(";background-image:url(images/" + Image + ")");
			if(SubFrame != 0) {
				String overflow = "";
				if(Parent.Parent.Frames[SubFrame].Content != null)
					switch(Parent.Parent.Frames[SubFrame].Content.ShowScrollbar) {
						case 0: overflow= ";overflow:hidden"; break;
						case 1: overflow= ";overflow-y:hidden;overflow-x:auto"; break;
						case 2: overflow= ";overflow-x:hidden;overflow-y:auto"; break;
					}
				// Null content or a ShowScrollbar value outside 0-2 falls back to overflow:auto.
				if(overflow.length() == 0)
					overflow = ";overflow:auto";
				w.WriteStr(overflow);
			}
			if(!multirow)
				w.WriteStr(";white-space:nowrap");
			w.WriteStr("\" class=VSV" + VisualStyle);
			// The clickable button below carries its own tooltip
			if((SubFrame == 0) && ((VisFlags(0) & 0x200000) != 0) && ((Flags & 1) != 0))
				;
			else
				if(Tooltip.length() > 0)
					w.WriteStr(" title=\"" + Glb.HTMLEncode(Tooltip) + "\"");
			if(SubFrame != 0)
				w.WriteStr(" id=F" + pForm.FormIdx + "I" + SubFrame);
			else
				w.WriteStr(" id=F" + Parent.FrIndex + "H" + Index);
			w.WriteStr(">");
			if(SubFrame != 0) {
				// Content gets the field rect less 12 px wide and 24 px high, plus 20 more when
				// the frame is not hidden; e.g. 200x150 gives 188x106. ATree always loses the
				// extra 20.
				if(Parent.Parent.Frames[SubFrame].Content instanceof OBook) {
					((OBook)Parent.Parent.Frames[SubFrame].Content).Width = r.Width - 8 - 4;
					((OBook)Parent.Parent.Frames[SubFrame].Content).Height = r.Height - 24 - (!Parent.Parent.Frames[SubFrame].FrHidden ? 20 : 0);
				}
				if(Parent.Parent.Frames[SubFrame].Content instanceof ATree) {
					((ATree)Parent.Parent.Frames[SubFrame].Content).Width = r.Width - 8 - 4;
					((ATree)Parent.Parent.Frames[SubFrame].Content).Height = r.Height - 24 - 20;
				}
				if(Parent.Parent.Frames[SubFrame].Content instanceof AGraph) {
					// The size check lets us avoid updating the graph in case the size
					// was not changed at all.
					int newW = r.Width - 8 - 4;
					int newH = r.Height - 24 - (!Parent.Parent.Frames[SubFrame].FrHidden ? 20 : 0);
					if(((AGraph)Parent.Parent.Frames[SubFrame].Content).Width != newW ||
						   ((AGraph)Parent.Parent.Frames[SubFrame].Content).Height != newH) 	{
								  ((AGraph)Parent.Parent.Frames[SubFrame].Content).Width = newW;
								  ((AGraph)Parent.Parent.Frames[SubFrame].Content).Height = newH;
										((AGraph)Parent.Parent.Frames[SubFrame].Content).UpdateGraph(w, true); }
				}
				// Sizes are set before this call so the frame renders at the new size.
				Parent.Parent.Frames[SubFrame].Render(w, pForm, false);
			} else {
				if((VisFlags(0) & 0x200000) != 0 && (Flags & 1) != 0) {
					// CmdIdx 0 indexes no command, so no confirmation event is added.
					String ce = CmdIdx > 0 ? w.CmdObj.CmdLin[CmdIdx].ConfirmationEvent(w) : "";
					w.WriteStr("<span style=\"position:absolute;" + Parent.VS.GetWebRect(VisualStyle, (Parent.PanelMode==0 ? 1 : 6), 0, 0, -999, -999, 2, w.BrowserClass) + "\">");
					w.WriteStr("<input " +  w.DTTObj.GetDTTID(iGuid, "0act") + "type=image " + ce);
					if(Tooltip.length() > 0)
						w.WriteStr(" title=\"" + Glb.HTMLEncode(Tooltip) + "\"");
					w.WriteStr(" name=A" + Parent.FrIndex + "C" + Index + "R0 src=\"images/tsubmit.gif\" style=\"" + Parent.VS.GetWebRect(VisualStyle, (Parent.PanelMode==0 ? 1 : 6), -999, -999, r.Width, r.Height, 1, w.BrowserClass) + "\">");
					w.WriteStr("</span>");
				}
				String sText;
				if(Parent.VS.Mask(VisualStyle).length() > 0)
					sText = IDL.Format(new IDVariant(Header), new IDVariant(Parent.VS.Mask(VisualStyle)), w).stringValue();
				else
					sText = Header;
				int vsi = GetVisualStyle(0);
				// A mask of exactly "=" on the row-0 style leaves the header text unencoded, so it
				// reaches the page as markup.
				if(!Parent.VS.Mask(vsi).equals("="))
					sText = Glb.HTMLEncode(sText, false, true);
				w.WriteStr(sText);
			}
			w.WriteStr("</div>");
		}
	}

	void RenderList(WebEntryPoint w, WebForm pForm, int nRow, int AttR, boolean onlyhdr) {
		int vis = GetVisualStyle(nRow);
		int sw = 0, sh = 0;
		Rect r;
		boolean zo = false, ii = false;

		if(AttR == 0 && !IsHeaderHidden(Parent.PanelMode)) {
			r = GetHeaderRect(Parent.PanelMode);
			// The group header takes the top ListHeight pixels; e.g. Top 0, Height 40, ListHeight
			// 15 gives Top 15, Height 25.
			if(Group > -1) {
				// Multicolumn header, leave space between the Group header and the field header
				r.Top += Parent.bGroups(Group).ListHeight;
				r.Height -= Parent.bGroups(Group).ListHeight;
			}
			w.WriteStr("<div id=\"F" + Parent.FrIndex + "H" + Index + "\" style=\"" + Parent.VS.GetWebRect(vis, 2, r.Left, r.Top, r.Width+1, r.Height+1, 0, w.BrowserClass)); 
			if(!w.ParamsObj().ShowFieldImageInValue && Image.length() > 0)
				w.WriteStr(";background-image:url(images/" + Image +")");
			w.WriteStr(";" + GetHeaderAlignStyle(vis));
			if(w.BrowserClass == 2 && Parent.VS.GradCol(vis, 7) != -1)
				w.WriteStr(";background-color:" + Glb.GetWebColor(Parent.VS.Color(vis, 7)));
			w.WriteStr(HandleNNStyle());
			w.WriteStr("\" class=VSH" + vis);
			w.WriteStr(" title=\"" + Glb.HTMLEncode(Tooltip) + "\">");
			w.WriteStr(Glb.HTMLEncode(AbbrHeaderList, false, true));
			GetBlobCaption(w, r, nRow);
			// Size of the sort indicator area
			if(w.ParamsObj().PanelsSortAlways) {
				if(w.ParamsObj().Theme.equals("classic")) {
					sw = 7; sh = 14;
				} else {
					sw = 30; sh = 10;
				}
			} else {
				if(SortMode != 0) {
					sw = 9; sh =9;
					zo =  true;
				}
				ii = true;
			}
			// Sort controls need panel flag 0x2000, a DataType other than 10, status 2, IdxPanel 0
			// or a sort field, and an unnamed field.
			if(((Parent.Flags & 0x2000) != 0) && DataType != 10 &&
						Parent.Status() == 2 && (IdxPanel == 0 || SortFld != -1) && !IsNamed) {
				if(ii)
					w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "sort") + "type=image " + (w.ParamsObj().HtmlConstraints == 1 ? "" : "tabindex=-1") + " name=sort" + Parent.FrIndex + "_" + Index + " src=\"images/tsubmit.gif\" " +
						"style=\"position:absolute;" + Parent.VS.GetWebRect(vis, 1, 0, 0, r.Width-1, r.Height-1, 1, w.BrowserClass) + "\">");
				// With PanelsSortAlways the indicator itself is the sort input; otherwise the
				// whole header is the input and the indicator is a plain image shown only while
				// SortMode is nonzero.
				if(zo || !ii) {
					// This overwrites r after the header input above has read its size. The
					// indicator is bottom-aligned at the right edge, or at the left for
					// right-aligned fields; e.g. width 100 and sw 30 give Left 70.
					if(!IsRightAligned(-1, false))
						r.Left = r.Width - sw;
					else
						r.Left = 1;
					r.Width = sw;
					r.Top = r.Height - sh;
					r.Height = sh;
					w.WriteStr("<span style=\"position:absolute;" + Parent.VS.GetWebRect(vis, 1, r.Left, r.Top, r.Width-1, r.Height-1, 2, w.BrowserClass) + "\">");
					if(zo)
						w.WriteStr("<img zorder=-1 src=\"images/" + (SortMode==0 ? "sortno" : (SortMode==-1 ? "sortup" : "sortdn")) + ".gif\" alt=\"\">");
					else
						w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "sort") + "type=image " + (w.ParamsObj().HtmlConstraints == 1 ? "" : "tabindex=-1") + " name=\"sort" + Parent.FrIndex + "_" + Index + "\" " +
							"src=\"images/" + (SortMode==0 ? "sortno" : (SortMode==-1 ? "sortup" : "sortdn")) + ".gif\">");
					w.WriteStr("</span>");
				}
			}
			w.WriteStr("</div>");
		}
		// The value is skipped when onlyhdr is set or the field is not visible for AttR.
		if(!onlyhdr) {
			if((IsVisible(AttR))) {
				r = GetValueRect(Parent.PanelMode, AttR);
				RenderValue(w, AttR, false, r);
			}
		}
	}

}
