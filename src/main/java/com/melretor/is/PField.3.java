package com.melretor.is;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.Rect;

import java.io.Serializable;
import java.util.LinkedList;

public final class PField implements Serializable {
	public String Mask = "";
	IDPanel Parent;
	int Index, Flags;
	public String iGuid;
	public int IdxPanel= -1;
	int DataType, MaxLength;
	LinkedList ValueList= new LinkedList();
	String Image= "";
	int FormNumRow;
	int ListNumRow;
	int CmdIdx= 0;
	PValue[] Values= new PValue[0];
	int HadCombo= -1;
	PQuery QueryValueSource;

	int EditorType= 0; //0 = use default input, 1 = use FCK editor
	String ActImg= null;	//if defined, specifies image to use on activator icon
   int ActWidth= -9999;

	/**
	 * Writes the HTML for row nRow of this field into w. The rectangle r is changed in place by
	 * the border adjustments, so the caller sees the shifted values.
	 */
	void RenderValue(WebEntryPoint w, int nRow, boolean flForm, Rect r) {
		int actimgw= w.ParamsObj().ActImgWidth;
		int actimgo= 0;
		boolean showactimg= false, showdisabledact= false;
		String idt= "", sty= "";
		Values[nRow].RDEnabled= IsEnabled(nRow);
	   // Only in list mode, and only when the panel's list border type is not 1. With type 2 and
	   // BrowserClass other than 0, a first field at Left 10, Width 100 becomes Left 12, Width 98.
	   if (!flForm && (Parent.VS.BorderType(Parent.VisualStyle(-1, 0), 1) != 1) ) {
	      if (Parent.VS.BorderType(GetVisualStyle(nRow), 1) == 2) {
				if (Parent.FirstListFld == this) {
					r.Left+= (Parent.MainFrm.BrowserClass == 0 ? 1 : 2);
					r.Width-= (Parent.MainFrm.BrowserClass == 0 ? 1 : 2);
				} if (Parent.LastListFld == this) r.Width-= (Parent.MainFrm.BrowserClass == 0 ? 1 : 2);
			} if (Parent.VS.BorderType(GetVisualStyle(nRow), 1) == 3) {
				if (nRow == 0) {r.Top++; r.Height--;}
				if (nRow == Parent.NumRows- 1) r.Height--;
			}
		}
        if (ActWidth != -9999) actimgw= ActWidth;
		// Keeps the signed configured width; actimgw may be zeroed below. A negative value
		// reserves no space beside the value, but the icon is still drawn at Math.abs(actimgs) +
		// 1, so -15 gives a 16-pixel icon over the field.
		int actimgs= actimgw;
		int vsi= GetVisualStyle(nRow);
		boolean MultiRow= (flForm ? FormNumRow : ListNumRow) > 1;
		showactimg= (CanActivate(nRow) && ((VisFlags(nRow) & 0x200000) == 0 && w.ParamsObj().ShowDisabledFieldActivator || IsEnabled(nRow, false))
			 && ((nRow == 0) || (Parent.Status() != 1)));//No activator buttons for additional rows
		showactimg= showactimg || (((DataType == 8) || (DataType == 6)) && IsEnabled(nRow, false) && ((w.ParamsObj().HtmlConstraints != 1) || w.UseRD && (w.RDStatus != 0)));
		if ( !showactimg && IdxPanel > 0 && !w.ParamsObj().SmartLookupIcon.equals("NO") && IsEnabled(nRow, false)) showactimg= true;
		if (!showactimg && w.ParamsObj().ShowDisabledIcons &&
			((CouldActivate(nRow)) || ((DataType == 8) || (DataType == 6)) || IdxPanel > 0 && !w.ParamsObj().SmartLookupIcon.equals("NO") && IsEnabled(nRow, false)) &&
			((nRow == 0) || (Parent.Status() != 1))) {showactimg= true; showdisabledact= true;}
		// Space for the icon goes on the left only for right-aligned values when icons are not
		// forced to the right.
		if (actimgw < 0) {
			actimgw= 0;
		} else if (!w.ParamsObj().RightAlignedIcons && IsRightAligned(nRow, flForm)) actimgo= actimgw;
		if (!showactimg) {actimgw= 0; actimgo= 0;}
		// Blobs and the FCK editor return early, but still record LastRDText first.
		if (DataType == 10) {
			RenderBlob(w, nRow, flForm, r);
         Values[nRow].LastRDText = GetRD2Text(nRow);
			return;
		} if (EditorType == 1 && IsEnabled(nRow) && Parent.Status() != 1) {
			RenderFCK(w, nRow, flForm, r);
         Values[nRow].LastRDText = GetRD2Text(nRow);
			return;
		} boolean RenderEdit= true;
		if (ValueList.size() > 0) {
			RenderEdit= false;
			// Control type 2 falls through to the ordinary edit rendering below.
			switch (CtrlType(nRow)) {
			case 2:	RenderEdit= true; break;
			case 4:	RenderCheck(w, nRow, flForm, r); break;
			case 5:	RenderOption(w, nRow, flForm, r); break;
			default: RenderCombo(w, nRow, flForm, r); break;
			}
			Values[nRow].LastRDText= GetRD2Text(nRow);
		} if (RenderEdit) {
			IDVariant vText= new IDVariant(), vMask= new IDVariant(), vMaskType= new IDVariant();
			String sText;
			boolean qvs= false;
			boolean flPass= (Parent.VS.Flags(vsi) & 0x00010000) != 0;
			// A password shows one asterisk per character of the real text, so its length is still
			// visible.
			if (flPass) sText= IDL.Replicate(new IDVariant("*"), new IDVariant(Values[nRow].Text.length())).stringValue();
			else {
				boolean VSMask= true;
				String msk= Parent.VS.Mask(vsi);
				// Mask priority is row DynMask, then the field Mask, then the visual style mask.
				// VSMask is true only in the last case.
				if (! Values[nRow].DynMask.isEmpty()) {
					msk= Values[nRow].DynMask;
					VSMask= false;
				} else if (!Mask.isEmpty()) {
					msk= Mask;
					VSMask= false;
				} if (msk.equals("=") || EditorType == 1) sText= Values[nRow].Text;
				else {
					GetClientMask(vText, vMask, Values[nRow].Value, msk, Values[nRow].Text, vMaskType, Values[nRow].DynText, VSMask);
					sText= vText.stringValue();
					// The row text is overwritten with the mask-formatted text.
					Values[nRow].Text= sText;
					Values[nRow].Mask= vMask.stringValue();
					// These two masks send no client mask, so no mask key handlers are written and
					// maxlength falls back to MaxLength.
					if (msk.equals(">")) vMask= new IDVariant();
					else if (msk.equals("<")) vMask= new IDVariant();

				}
			} if (!Parent.VS.Mask(vsi).equals("=") && EditorType != 1) sText= Glb.HTMLEncode(sText);
			Values[nRow].LastRDText= sText;
			// A value with a client mask is always rendered single-line.
			if (vMask.stringValue().length() > 0) MultiRow= false;
			if (IsEnabled(nRow, false) && ((Flags & 0x800000) == 0 || (Flags & 0x1000) == 0)) {
				// A text input is used unless the field shows a value source or lookup list, which
				// render as a select instead.
				if (!(Parent.AttR == nRow && QueryValueSource != null) && ( (Parent.Status() == 1 && nRow > 0) || (Flags & 0x800000) == 0) && Values[nRow].GetLkeRS() == null) {
					if (MultiRow) w.WriteStr("<textarea " + w.DTTObj.GetDTTID(iGuid,nRow));
					else w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,nRow) + "type=\"" + (flPass ? "password" : "text") + "\" value=\"" + sText + "\" ");
                    if (IsActive()) {
                        if (Parent.MainFrm.RDStatus == 0) {
                            w.WriteStr(" onchange=\"SubmitForm();this.form.submit();\"");
                        } else w.WriteStr(" isactive=\"\"");
					} else if (MultiRow && Parent.Status() != 1) w.WriteStr(" onkeypress=\"chklen(" + MaxLength + ", event);\"");
					if (vMask.stringValue().length() > 0) w.WriteStr(" onblur=\"umc(event)\" onfocus=\"mc('" + vMask + "','" + vMaskType + "', event)\" onkeydown=\"return hk(event)\"");
					w.WriteStr(" name=F" + Parent.FrIndex + "C" + Index + "R" + nRow);
					if (w.CanUseIDTag()) idt= GetIDToken(1, vsi, (flForm ? 6:1), r.Left+ actimgo, r.Top, r.Width+ 1- actimgw, r.Height+ 1);
					else w.WriteStr(" class=VSV" + vsi + " style=\"" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r.Left+ actimgo, r.Top, r.Width+ 1- actimgw, r.Height+ 1, MultiRow ? 4 : 1, (w.BrowserSubClass == 1? 0 : w.BrowserClass)));
				} else if (Parent.AttR == nRow && QueryValueSource != null ||
					(Parent.Status() == 1 && nRow == 0 || Parent.Status() != 1) && (Flags & 0x800000) != 0 || Values[nRow].GetLkeRS() != null) {
					// A select carries no activator icon, so its reserved width is released.
					showactimg= false;
					actimgo= 0;
					actimgw= 0;
					w.WriteStr("<select " + w.DTTObj.GetDTTID(iGuid,nRow));
					qvs= true;
                    if (IsActive()) {
						if (Parent.MainFrm.RDStatus == 0)
							w.WriteStr(" onchange=\"SubmitForm();this.form.submit();\""); // Combo
                        else w.WriteStr(" isactive=\"\"");
					} if (Parent.MainFrm.RDStatus != 2) w.WriteStr(" onkeypress=\"if(event.keyCode==13){SubmitForm();this.form.submit();return false;}\"");
					w.WriteStr(" name=F" + Parent.FrIndex + "C" + Index + "R" + nRow);
					// Without flag 0x800000 the width is -999.
					if (w.CanUseIDTag()) idt= GetIDToken(0, vsi, (flForm ? 6 : 1), r.Left + (flForm ? 0 : 1) + actimgo, r.Top + 1, (Flags & 0x800000) != 0 ? r.Width + ((flForm ? 1 : -1) - actimgw) : -999, r.Height, "Combo");
					else w.WriteStr(" class=VSV" + vsi + " style=\"z-index:1;" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r.Left+ (flForm ? 0 : 1)+ actimgo, r.Top+ 1, (Flags & 0x800000) > 0 ? r.Width + ((flForm ? 1 : -1)- actimgw) : -999, r.Height, 3, w.BrowserClass, "Combo"));
				}
			} else {
				// Read-only single-line values are an input blocked by idro, so the text stays
				// selectable.
				if (IsReadOnly(vsi, nRow) && !MultiRow) {
					w.WriteStr("<input onkeydown=\"return idro(event)\" ondrop=\"return false;\" type=\"text\" value=\"" + sText + "\" ");
					w.WriteStr(" name=F" + Parent.FrIndex + "C" + Index + "R" + nRow);
					w.WriteStr(" id=F" + Parent.FrIndex + "C" + Index + "R" + nRow);
					if (w.CanUseIDTag()) idt= GetIDToken(1, vsi, (flForm ? 6:1), r.Left+ actimgo, r.Top, r.Width+ 1- actimgw, r.Height+ 1);
					else w.WriteStr(" class=VSV" + vsi + " style=\"" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r.Left+ actimgo, r.Top, r.Width+ 1- actimgw, r.Height+ 1, 1, w.BrowserClass));
				} else {
					w.WriteStr("<div id=F" + Parent.FrIndex + "C" + Index + "R" + nRow);
					if (w.CanUseIDTag()) idt= GetIDToken(2, vsi, (flForm ? 6:1), r.Left+ actimgo, r.Top, r.Width+ 1- actimgw, r.Height+ 1);
					else w.WriteStr(" class=VSV" + vsi + " style=\"" + (MultiRow ? "" : "white-space:nowrap;") + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r.Left+ actimgo, r.Top, r.Width+ 1- actimgw, r.Height+ 1, 0, w.BrowserClass));
				} if (w.ParamsObj().ShowFieldImageInValue && (Image.length() > 0)) {
					if (w.CanUseIDTag()) sty+= ";background-image:url(images/" + Image + ")";
					else w.WriteStr(";background-image:url(images/" + Image + ")");
				}
			} if (w.CanUseIDTag()) idt+= SelectBackColor(nRow, flForm, true);
			else w.WriteStr(";" + SelectBackColor(nRow, flForm));
         if (w.CanUseIDTag()) sty+= HandleErrorText(nRow);
         else w.WriteStr(HandleErrorText(nRow));
			if (MultiRow) {
				if (w.CanUseIDTag()) idt+= "o";
				else w.WriteStr(";overflow:auto");
			} if (!qvs && AutoAlign(nRow) && Glb.ClassDT(DataType) == 1 && (Flags & 0x800000) == 0) {
				if (w.CanUseIDTag()) idt+= "r";
				else w.WriteStr(";text-align:right");
			} if (Parent.PanelMode == 1 && Parent.VS.BorderType(vsi, 1) != Parent.VS.BorderType(vsi, 6)) {
				if (w.CanUseIDTag()) sty+= (";" + Glb.WebBorderStyle(Parent.VS.BorderType(vsi, 6), false));
	         else w.WriteStr(";" + Glb.WebBorderStyle(Parent.VS.BorderType(vsi, 6), false));
         }
			// In ID-tag mode every style piece is gathered in idt and sty and sent once, closed by
			// "§~". Otherwise pieces are written straight into the open style attribute. Either
			// way, all style output must come before this point.
			if (w.CanUseIDTag()) {
				idt+= "§~";
				w.WriteStr(idt);
				if (!sty.equals("")) w.WriteStr(" style=\"" + sty + "\"");
			} else w.WriteStr("\"");
			if (Values[nRow].Tooltip.length() > 0) w.WriteStr(" title=\"" + Glb.HTMLEncode(Values[nRow].Tooltip) + "\"");
			// This must match the test at 108 so the tag opened there is closed by the matching
			// branch below.
			if (IsEnabled(nRow, false) && ((Flags & 0x800000) == 0 || (Flags & 0x1000) == 0)) {
				if (Values[nRow].GetLkeRS() != null) {
                    if (!IsActive()) w.WriteStr(" isactive=\"R\"");
					w.WriteStr(">");
					Parent.bQueries(IdxPanel).GetLKEValues(w, CanActivate(nRow), Values[nRow], null);
					HadCombo= nRow;
					w.WriteStr("</select>");
				} else if (Parent.AttR == nRow && QueryValueSource != null || (Parent.Status() != 1 || nRow == 0) && (Flags & 0x800000) != 0) {
					w.WriteStr(">");
					// look up the query that feeds this field
					if (QueryValueSource == null) for (int i= 0; i < Parent.UQueries(); i++) if (Parent.bQueries(i).FieldIndex == Index) {QueryValueSource= Parent.bQueries(i); break;}
						if (QueryValueSource.LKEParams == null) {
							QueryValueSource.GetValueSource(w, nRow, ((Flags & 0x800000) != 0) ? Values[nRow].Value : new IDVariant(Values[nRow].Text), Glb.ClassDT(DataType) == 3, (Flags & 0x800000) != 0, false, null);
							Values[nRow].LastRDText = Values[nRow].Value.toString();
						} QueryValueSource= null;
						// HadCombo is set here only for fields without flag 0x800000.
						if ((Flags & 0x800000) == 0) HadCombo= nRow;
						w.WriteStr("</select>");
					} else {
						// With a client mask, maxlength is the mask length. A 10-character mask
						// gives maxlength=10 whatever MaxLength is.
						if (MaxLength > 0 && (Parent.Status() != 1) && !MultiRow) w.WriteStr(" maxlength=" + (vMask.stringValue().length()==0? MaxLength: vMask.stringValue().length()));
						if (MultiRow && w.ParamsObj().HtmlConstraints == 1) w.WriteStr(" rows=1 cols=1");
						if (Values[nRow].GetErrorText().length() > 0) w.WriteStr(" title=\"" + Glb.HTMLEncode(Values[nRow].GetErrorText()) + "\"");
						w.WriteStr(">");
						if (MultiRow) w.WriteStr("\n" + sText + "</textarea>");
					}
				} else { // disabled input
                    w.WriteStr(">");
					// A disabled field with flag 0x200000 and non-empty text still gets a submit
					// image over its value.
					if (CanActivate(nRow) && ((VisFlags(nRow) & 0x200000) != 0) && sText.length() > 0) {
						w.WriteStr("<span id=SA" + Parent.FrIndex + "C" + Index + "R" + nRow + " style=\"position:absolute;" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), 0, 0, -999, -999, 2, w.BrowserClass) + "\">");
						w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,nRow + "act") + "type=image name=A" + Parent.FrIndex + "C" + Index + "R" + nRow + " src=\"images/tsubmit.gif\" style=\"" + Parent.VS.GetWebRect(0, (flForm ? 6:1), -999, -999, r.Width - actimgw - (MultiRow ? 26 : 4), r.Height- 4, 1, w.BrowserClass) + "\">");
						w.WriteStr("</span>");
					} if (!IsReadOnly(vsi, nRow) || MultiRow) {
						String msk= Parent.VS.Mask(vsi);
						if (!msk.equals("=") && EditorType != 1) {
							// "\r\n" is replaced before the lone "\r" and "\n", so each Windows
							// line break becomes one <br>, not two.
							sText= EncodeMultiLineSpaces(sText);
							sText= sText.replaceAll("\r\n", "<br>");
							sText= sText.replaceAll("\r", "<br>");
							sText= sText.replaceAll("\n", "<br>");
						} Values[nRow].LastRDText= sText;
						w.WriteStr(sText + "</div>");
					}
				}
			if (showactimg) {
				Rect r1= (Rect) r.clone();
				int idim= 8;
				int hdim= 8;
				String aim= "act.gif";
				String tim= "p";
				boolean disabled= showdisabledact;
				// The icon prefix is "n" when the field can activate, "d" for date types, and
				// SmartLookupIcon for lookup panels; a disabled icon gets an extra "d". An enabled
				// date field with width 20, not right-aligned, uses "dpr.gif".
				if (!CanActivate(nRow, false) && (!disabled || (Flags & 0x1000) == 0)) {
					if (((DataType == 8) || (DataType == 6))) {
						tim= "d";
					} if (IdxPanel > 0) tim= w.ParamsObj().SmartLookupIcon;
				} else tim= "n";
				if (disabled) tim= "d" + tim;
				// Width 20 gives an icon 21 wide and r.Height + 1 high. On the right it sits at
				// r.Left + r.Width - 21.
				if (actimgs != 0) {
					idim= Math.abs(actimgs) + 1;
					hdim= r.Height+ 1;
					aim= tim + "pl.gif";
					if (IsRightAligned(nRow, flForm) && !w.ParamsObj().RightAlignedIcons) r1.Left--;
					else {
						r1.Left= r1.Left + r1.Width - idim;
						aim= tim + "pr.gif";
					}
				} else if (IsRightAligned(nRow, flForm) && !w.ParamsObj().RightAlignedIcons) ;
				else {
					r1.Left= r1.Left + r1.Width - idim;
				} if (actimgs == 0) { r1.Left++; r1.Top++; }
				if (ActImg != null) aim= ActImg;
				// idim is 2 only when actimgs is 1 or -1; the icon span is then given no size.
				if (idim == 2) { idim= 0; hdim= 0; }
				w.WriteStr("<span id=SA" + Parent.FrIndex + "C" + Index + "R" + nRow + " style=\"position:absolute;overflow:hidden;" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r1.Left+ 1, r1.Top, idim, hdim, 2, w.BrowserClass, "ActImg") + "\">");
				// Date fields that cannot activate get a calendar link. When disabled, only the
				// image is written.
				if (((DataType == 8) || (DataType == 6)) && !CanActivate(nRow)) {
					if (!disabled) w.WriteStr("<a href=\"javascript:ShowCalendar(document." + (((IDPanel) (Parent)).Parent.Docked ? "dock" : "the") + "form.F" + Parent.FrIndex + "C" + Index + "R" + nRow + ", '" + (Values[nRow].Mask.length() == 0?w.ParamsObj().DefaultDateMask:Values[nRow].Mask) + "')\">");
					w.WriteStr("<img style=\"border:none\" src=\"images/" + aim + "\" alt=\"\">");
					if (!disabled) {w.WriteStr("</a>"); Parent.MainFrm.ShowCalendar= true;}
				} else w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,nRow + "act") + "type=image " + ((CmdIdx > 0) ? w.CmdObj.CmdLin[CmdIdx].ConfirmationEvent(w) : "") + (w.ParamsObj().HtmlConstraints == 1?"":" tabindex=-1" ) +
					" name=\"A" + Parent.FrIndex + "C" + Index + "R" + nRow + "\" src=\"images/" + aim + "\" " + (disabled ? "disabled" : "") + ">");
				w.WriteStr("</span>");
			}
		}
		// In the classic theme the error marker is a 5-pixel image near the bottom-right corner.
		// Otherwise an Err or Warn span runs along the bottom edge.
		if (Values[nRow].GetErrorType() != 0 && Parent.CanAddErrMsg(nRow, 2)) {
			Rect r1= (Rect) r.clone();
			r1.Left= r1.Left + r1.Width - 6;
			r1.Top= r1.Top + r1.Height - 6;
			if (w.ParamsObj().Theme.equals("classic")) {
				w.WriteStr("<span id=SE" + Parent.FrIndex + "C" + Index + "R" + nRow + " style=\"position:absolute;" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r1.Left+ 1+ actimgo, r1.Top+ 1, 5, 5, 2, w.BrowserClass) + "\">");
				w.WriteStr("<img src=\"images/nn.gif\" alt=\"\">");
			} else w.WriteStr("<span id=SE" + Parent.FrIndex + "C" + Index + "R" + nRow + " class=" + (Values[nRow].GetErrorType() == 1?"Err":"Warn") + "Span style=\"" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r.Left+ 3+ actimgo, r.Top+ r.Height- 2, r.Width- 4- actimgo, -999, 2, w.BrowserClass) + "\">");
			w.WriteStr("</span>");
		}
	}
}
