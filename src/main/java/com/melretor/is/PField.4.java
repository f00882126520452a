package com.melretor.is;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.Rect;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Renders one panel field as HTML, one entry of Values per row. Each nRow passed in must index
 * Values.
 */
public final class PField implements Serializable {

	// Il parent del campo
	IDPanel Parent;

	// Indice del campo nel DS
	int Index;

	// Flag
	int Flags;

	// Guid
	public String iGuid;

	// Datatype del campo
	int DataType;

	// Lista dei valori possibili per il campo
	LinkedList ValueList = new LinkedList();

	// Query che fornisce i valori per il campo
	PQuery QueryValueSource;

	// Numero di righe per modalita' form
	int FormNumRow;

	// Numero di righe per modalita' listrow
	int ListNumRow;

	// Valori attuali del campo (uno per ogni riga)
	PValue[] Values = new PValue[0];

	// Massima dimensione di un upload (valore default)
	int MaxUploadSize = 10 * 1048576;

	// Flag che indica se i documenti vengono aperti in una nuova finestra
	boolean BlobNewWindow = true;

	private void RenderCheck(WebEntryPoint w, int nRow, boolean flForm, Rect r) {
		int vsi = GetVisualStyle(nRow);

		// This test is the exact negation of the one that follows. Either the input is written
		// directly, or a div is written and the input is placed inside it.
		if (r.Height <= 20 && w.BrowserClass != 2) {

			// Scrivo il checkbox con le opportune rect
			w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, nRow) + "type=\"checkbox\" name=F" + Parent.FrIndex + "C"
					+ Index + "R" + nRow + " class=VSV" + vsi + " style=\""
					+ Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left, r.Top, r.Width + 1, r.Height + 1, 1,
							w.BrowserClass, "ChkBox"));

		} else {

			// Scrivo il contenitore del checkbox con le opportune rect
			w.WriteStr("<div class=VSV" + vsi + " style=\""
					+ Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left, r.Top, r.Width + 1, r.Height + 1, 0,
							w.BrowserClass));

		}

		// The style attribute is still open, so these appends land inside it. The quote is closed
		// below and the tag only at the final ">".
		w.WriteStr(";" + SelectBackColor(nRow, flForm));

		// Se i bordi del panel_mode sono differenti da quelli della griglia
		if (Parent.PanelMode == 1
				&& Parent.VS.BorderType(vsi, 1) != Parent.VS
						.BorderType(vsi, 6))
			w.WriteStr(";" + Glb.WebBorderStyle(Parent.VS.BorderType(vsi, 6), false));

		w.WriteStr("\"");

		if (r.Height > 20 || w.BrowserClass == 2) {
			w.WriteStr("></div>");

			if (r.Width > 16) {
				// The box is centred at 16 px, e.g. Width 30 gives Left += 7 and Width 16.
				r.Left += (r.Width - 16) / 2;
				r.Width = 16;
			}
			if (r.Height > 16) {
				r.Top += (r.Height - 16) / 2;
				r.Height = 16;
			}

			// Scrivo il checkbox con le opportune rect
			w.WriteStr(
					"<input " + w.DTTObj.GetDTTID(iGuid, nRow) + "type=\"checkbox\" name=F" + Parent.FrIndex + "C"
							+ Index + "R" + nRow + " class=VSV" + vsi
							+ " style=\"border:0px;background-color:transparent;"
							+ Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left, r.Top, r.Width + 1, r.Height + 1, 1,
									w.BrowserClass)
							+ "\"");

		}

		// Checked only when the selected item is the same object as the first ValueList entry. The
		// comparison is by reference, not by value.
		if (Values[nRow].ValueListIndexes.length > 0 && Values[nRow].ValueListIndexes[0] == ValueList
				.getFirst())
			w.WriteStr(" checked");

		// Disabled takes precedence over active. An active field submits at once only when
		// RDStatus is 0, otherwise it is just marked with isactive.
		if (!IsEnabled(nRow, false))
			w.WriteStr(" disabled");
		else if (IsActive())
			if (Parent.MainFrm.RDStatus == 0)
				w.WriteStr(" onclick=\"SubmitForm();this.form.submit();\"");
			else
				w.WriteStr(" isactive=\"\"");
		w.WriteStr(">");
	}

	private void RenderOption(WebEntryPoint w, int nRow, boolean flForm, Rect r) {

		int vsi = GetVisualStyle(nRow);
		boolean Enabled;
		boolean MultiRow;

		Enabled = IsEnabled(nRow, false);

		vsi = GetVisualStyle(nRow);

		if (flForm)
			MultiRow = (FormNumRow > 1);
		else
			MultiRow = (ListNumRow > 1);

		w.WriteStr("<span class=VSV" + vsi + " style=\"padding:0px;"
				+ Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left, r.Top, r.Width + 1, r.Height + 1, 2,
						w.BrowserClass, "Radio"));

		w.WriteStr(";" + SelectBackColor(nRow, flForm));

		// Se i bordi del panel_mode sono differenti da quelli della griglia
		if (Parent.PanelMode == 1
				&& Parent.VS.BorderType(vsi, 1) != Parent.VS
						.BorderType(vsi, 6))
			w.WriteStr(";" + Glb.WebBorderStyle(Parent.VS.BorderType(vsi, 6), false));

		w.WriteStr("\">");

		// Every radio of a row shares one name, so the browser keeps them in one group per row.
		for (ListIterator i = ValueList.listIterator(0); i.hasNext();) {
			PVLItem v = (PVLItem) i.next();

			w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, nRow) + "type=radio value=\"" + v.Value + "\" name=F"
					+ Parent.FrIndex + "C" + Index + "R" + nRow);
			if (Values[nRow].ValueListIndexes.length > 0 && Values[nRow].ValueListIndexes[0] == v)
				w.WriteStr(" checked");
			if (!Enabled) {
				w.WriteStr(" disabled");
				if (Parent.IsNewRow(nRow))
					w.WriteStr(" style=\"visibility=hidden\"");
			} else if (IsActive())
				if (Parent.MainFrm.RDStatus == 0)
					w.WriteStr(" onclick=\"SubmitForm();this.form.submit();\"");
				else
					w.WriteStr(" isactive=\"\"");

			w.WriteStr("><span style=\"position:relative;top:-2px\"");
			if (v.Description != null && v.Description.length() > 0)
				w.WriteStr(" title=\"" + Glb.HTMLEncode(v.Description) + "\"");
			if (!Enabled && Parent.IsNewRow(nRow))
				w.WriteStr(" style=\"visibility=hidden\"");
			w.WriteStr(">" + Glb.HTMLEncode(v.Name) + "&nbsp;</span>");

			if (MultiRow)
				w.WriteStr("<br>");

		}

		w.WriteStr("</span>");

	}

	private void RenderCombo(WebEntryPoint w, int nRow, boolean flForm, Rect r) {

		int vsi = GetVisualStyle(nRow);

		if (IsEnabled(nRow, false)) {
			w.WriteStr("<select " + w.DTTObj.GetDTTID(iGuid, nRow));
			if (IsActive())
				if (Parent.MainFrm.RDStatus == 0)
					w.WriteStr(" onchange=\"SubmitForm();this.form.submit();\"");
				else
					w.WriteStr(" isactive=\"\"");
			// Enter submits the form unless RDStatus is 2.
			if (Parent.MainFrm.RDStatus != 2)
				w.WriteStr(
						" onkeypress=\"if(event.keyCode==13){SubmitForm();this.form.submit();return false;}\"");

			// In list mode the combo is shifted right by 1 and narrowed by 1; in form mode it is
			// widened by 1.
			w.WriteStr(" name=F" + Parent.FrIndex + "C" + Index + "R" + nRow + " class=VSV" + vsi + " style=\""
					+ Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left + (flForm ? 0 : 1), r.Top + 1,
							r.Width + (flForm ? 1 : -1), r.Height, 3, w.BrowserClass, "Combo"));
		} else {
			w.WriteStr("<div class=VSV" + vsi);
			if (Values[nRow].Tooltip.length() > 0)
				w.WriteStr(" title=\"" + Glb.HTMLEncode(Values[nRow].Tooltip) + "\"");
			w.WriteStr(" id=F" + Parent.FrIndex + "C" + Index + "R" + nRow);
			w.WriteStr(" style=\"" + Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left, r.Top, r.Width + 1,
					r.Height + 1, 0, w.BrowserClass));
		}

		w.WriteStr(";" + SelectBackColor(nRow, flForm));

		w.WriteStr("\">");

		if (IsEnabled(nRow, false)) {

			// The empty first option lets the user leave the field with no value.
			if (IsComboOptional(nRow)) {
				w.WriteStr("<option value=\"\">");
			}
			for (ListIterator i = ValueList.listIterator(0); i.hasNext();) {
				PVLItem v = (PVLItem) i.next();

				w.WriteStr("<option value=\"" + Glb.HTMLEncode(v.Value.toString()) + "\"");

				if (Values[nRow].ValueListIndexes.length > 0 && Values[nRow].ValueListIndexes[0] == v)
					w.WriteStr(" selected");
				if (v.VisIdx != -1)
					w.WriteStr(" class=VSV" + v.VisIdx);
				w.WriteStr(">" + Glb.HTMLEncode(v.Name));

			}
			w.WriteStr("</select>");

		} else {
			w.WriteStr(GetDisabledComboHtml(nRow));

			w.WriteStr("</div>");
		}

	}

	/**
	 * True when an empty choice must be offered: flag 0x4000 set, Parent.Status() equal to 1, a
	 * value of Type 0, or a value found neither in ValueList nor in column 1 of the query. With no
	 * list and no open recordset the answer is false.
	 */
	public boolean IsComboOptional(int nRow) {
		if ((Flags & 0x4000) != 0)
			return true;
		if (Parent.Status() == 1)
			return true;
		if (Values[nRow].Value.Type == 0)
			return true;
		if (ValueList.size() > 0) {
			boolean found = false;
			for (ListIterator i = ValueList.listIterator(0); i.hasNext();) {
				if (Values[nRow].Value.equals(((PVLItem) i.next()).Value)) {
					found = true;
					break;
				}
			}
			return !found;
		} else if (QueryValueSource != null && QueryValueSource.RS != null) {
			boolean found = false;
			try {
				// The recordset is rewound before and after the scan so it is left on its first
				// row. If a read throws, found keeps whatever it had reached and the rewind is
				// skipped.
				QueryValueSource.RS.MoveFirst();
				while (!QueryValueSource.RS.EOF()) {
					if (Values[nRow].Value.equals(QueryValueSource.RS.Get(1))) {
						found = true;
						break;
					}
					QueryValueSource.RS.MoveNext();
				}
				QueryValueSource.RS.MoveFirst();
			} catch (Exception e) {
				// Gli errori di lettura della query vengono ignorati
			}
			return !found;
		}
		return false;
	}

	public String GetDisabledComboHtml(int nRow) {

		StringBuffer s = new StringBuffer();
		int vsi = GetVisualStyle(nRow);
		PVLItem v;
		// The rect always comes from row 0, whatever nRow is.
		Rect r = GetValueRect(Parent.PanelMode, 0);

		// Cerca il valore effettivo in lista
		v = Values[nRow].ValueListIndexes.length > 0 ? Values[nRow].ValueListIndexes[0] : null;

		if (v != null) {

			// Se posso scrivere il submit
			if (CanActivate(nRow) && (VisFlags(nRow) & 0x200000) != 0) {
				s.append("<span style=\"position:absolute;"
						+ Parent.VS.GetWebRect(vsi, (Parent.PanelMode == 1 ? 6 : 1), 0, 0, -999,
								-999, 2, Parent.MainFrm.BrowserClass)
						+ "\">");
				// The "act" suffix gives the submit image an ID distinct from the field's own.
				s.append("<input " + Parent.MainFrm.DTTObj.GetDTTID(iGuid, nRow + "act") + "type=image name=A"
						+ Parent.FrIndex + "C" + Index + "R" + nRow + " src=\"images/tsubmit.gif\" style=\""
						+ Parent.VS.GetWebRect(vsi, (Parent.PanelMode == 1 ? 6 : 1), -999, -999,
								r.Width, r.Height, 1, Parent.MainFrm.BrowserClass)
						+ "\">");
				s.append("</span>");
			}

			// Scrivo l'immagine se c'e' e se e' definito il flag

			if (v.Image.length() > 0 && (VisFlags(nRow) & 0x80000) != 0) {
				s.append("<img src=\"images/" + v.Image + "\" align=top");
				// The description becomes alt text only when the row has no tooltip.
				if (Values[nRow].Tooltip.length() == 0 && v.Description != null && !v.Description.equals(""))
					s.append(" alt=\"" + Glb.HTMLEncode(v.Description) + "\"");
				s.append(">&nbsp; ");
			}

			if (v.Name.length() > 0 && (VisFlags(nRow) & 0x40000) != 0)
				s.append(Glb.HTMLEncode(v.Name));

		}

		return s.toString();

	}

	void GetBlobCaption(WebEntryPoint w, Rect r, int nRow) {
		int i;
		PBlobCache b = null;

		int vsi = GetVisualStyle(nRow);

		// Only fields with DataType 10 get the strip, and not while Parent.Status() is 1.
		if (DataType != 10 || Parent.Status() == 1)
			return;

		// i is the pixel width of the icon strip, 22 per icon. Upload and delete give 44, adding
		// view gives 66, and a disabled field shows only view (22) or nothing (0).
		i = 44;

		// Recupero i dati sul blob
		if (!IDL.IsNull(Values[nRow].Value))
			b = Parent.bQueries(0).GetBlobData(Index, Values[nRow].Value.intValue());

		if (b != null && b.IsValid > 0)
			i = 66;

		if (!IsEnabled(nRow, false)) {
			i = 0;
			if (b != null && b.IsValid > 0)
				i = 22;
		}

		if (i == 0)
			return;

		// This changes the caller's Rect. With the flag for the panel mode set, the strip is
		// right-aligned, e.g. Width 200 and i 66 give Left 134 and Width 66. Otherwise it goes at
		// Top 20, Left 0.
		if ((Flags & (Parent.PanelMode == 1 ? 4194304
				: 2097152)) == 0) {
			r.Top = 20;
			r.Left = 0;
		} else {
			r.Top = 0;
			r.Left = r.Width - i;
			r.Width = i;
		}

		w.WriteStr("<span style=\"position:absolute;"
				+ Parent.VS.GetWebRect(vsi, (Parent.PanelMode == 1 ? 4 : 2), r.Left, r.Top,
						r.Width - 1, r.Height - 2, 2, w.BrowserClass)
				+ "\">");

		// renderizzo l'upload
		if (IsEnabled(nRow, false)) {
			if (Parent.IsCommandEnabled(1024))
				w.WriteStr("<input type=image name=uplblob" + Parent.FrIndex + "_" + Index + " title=\""
						+ w.RTCObj.GetConst("169C7BE9-A5B4-40E7-AE1B-92B4FE344A5A", "Carica Documento", true)
						+ "\" src=\"images/upload.gif\">&nbsp;");

			// renderizzo il delete
			if (Parent.IsCommandEnabled(2048))
				w.WriteStr("<input type=image name=delblob" + Parent.FrIndex + "_" + Index + " title=\""
						+ w.RTCObj.GetConst("E98B1F3C-C3D2-4202-8AE6-539A2CF24551", "Cancella Documento", true)
						+ "\" src=\"images/delbl.gif\">");
		}

		// A documento
		if (b != null && b.IsValid > 0 && Parent.IsCommandEnabled(8192)) {
			// The spacer is written only when the field is enabled, which is when upload and
			// delete may precede it.
			if (i > 22)
				w.WriteStr("&nbsp;");

			// The frame index is padded to two digits before the blob number is appended, e.g. 5
			// and blob 12 give "0512". This keeps the prefix a fixed width for indexes below 100.
			String fn = new Integer(Parent.FrIndex).toString();
			if (fn.length() < 2)
				fn = "0" + fn;

			if (BlobNewWindow)
				w.WriteStr("<a onclick=\"return OpenDoc('"
						+ w.UrlForEnc(Glb.ITEM_BLOB, fn + b.BlobNum) + "&.pdf','','');\" href=\"\">");
			else
				w.WriteStr("<a href=\"" + w.UrlForEnc(Glb.ITEM_BLOB, fn + b.BlobNum) + "&.pdf\">");

			w.WriteStr("<img style=\"border:none\" src=\"images/zoom.gif\" alt=\""
					+ w.RTCObj.GetConst("FAD9E562-D3CF-41C4-A548-F06997EC3C4A", "Visualizza Documento", true)
					+ "\"></a>");
		}

		w.WriteStr("</span>");

	}

	void RenderBlob(WebEntryPoint w, int nRow, boolean flForm, Rect r) {
		PBlobCache b = null;

		boolean MultiRow;

		int vsi = GetVisualStyle(nRow);

		if (flForm)
			MultiRow = (FormNumRow > 1);
		else
			MultiRow = (ListNumRow > 1);

		w.WriteStr("<div id=F" + Parent.FrIndex + "C" + Index + "R" + nRow + " class=VSV" + vsi + " style=\"");
		w.WriteStr(Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left, r.Top, r.Width + 1, r.Height + 1, 0,
				w.BrowserClass));

		w.WriteStr(";overflow:" + (MultiRow ? "auto" : "hidden") + ";" + SelectBackColor(nRow, flForm));

		// Se i bordi del panel_mode sono differenti da quelli della griglia
		if (Parent.PanelMode == 1
				&& Parent.VS.BorderType(vsi, 1) != Parent.VS
						.BorderType(vsi, 6))
			w.WriteStr(";" + Glb.WebBorderStyle(Parent.VS.BorderType(vsi, 6), false));

		w.WriteStr("\">");

		if (Values[nRow].Uploading) {

			String s;

			// Integer division truncates, e.g. the default 10 * 1048576 gives "10 MB" and 1536
			// gives "1 KB".
			if (MaxUploadSize < 1024)
				s = MaxUploadSize + " byte";
			else if (MaxUploadSize < 1048576)
				s = (MaxUploadSize / 1024) + " KB";
			else
				s = (MaxUploadSize / 1048576) + " MB";

			w.WriteStr("<p style=\"padding:2px\">");

			// Disegno il file upload
			w.WriteStr(IDL
					.FormatMessage(
							w.RTCObj.GetConst("BAA77E7E-38E7-44C5-A3DD-243896EA653E",
									new IDVariant("Scegli un documento da caricare (max dim. |1):"), true),
							new IDVariant(s), null, null, null, null, null)
					.stringValue() + "<br><br>");

			String height = ((w.BrowserClass == 1) ? ";height:19px" : "");
			w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, nRow)
					+ "type=\"file\" class=VSV" + vsi
					+ " style=\"width:" + (r.Width - 10) + "px" + height + "\"" + " name=B"
					+ Values[nRow].Value + "></p>");

		} else {

			// Recupero i dati sul blob
			if (!IDL.IsNull(Values[nRow].Value))
				b = Parent.bQueries(0).GetBlobData(Index, Values[nRow].Value.intValue());

			// Blobs of 16 bytes or less render an empty container.
			if (b != null && b.Size > 16) {

				if (b.ToDownload) {

					// flag permette di visualizzare o meno il contenuto
					// specifico
					// del
					// blob come un URL

					if ((b.MimeType.length() > 3) && (b.MimeType.substring(0, 4).equals("text"))) {

						w.WriteStr("<p style=\"padding:2px\">");
						Parent.bQueries(0).WriteTextBlob(b.BlobNum, w);
						w.WriteStr("</p>");

					} else {
						// The file is saved only when it has no name yet, so it is written once.
						if (b.FileName.length() == 0)
							Parent.bQueries(0).SaveBlobFile(b.BlobNum, w);

						if (b.MimeType.length() > 4 && b.MimeType.substring(0, 5).equals("image"))
							w.WriteStr("<img src=\"" + b.FileName + "\" alt=\"\">");
						else
							w.WriteStr("<iframe height=\"100%\" width=\"100%\" "
									+ "frameborder=0 src=\"" + b.FileName + "\"></iframe>");
					}

				} else {
					String fn = new Integer(Parent.FrIndex).toString();
					if (fn.length() < 2)
						fn = "0" + fn;

					// Narrow single-row cells show only the icon, with the message moved into its
					// alt text.
					if (r.Width < 100 && !MultiRow)
						w.WriteStr("<div style=\"padding:0px;text-align:center\">");
					else
						w.WriteStr("<div style=\"padding:2px\">");

					if (BlobNewWindow)
						w.WriteStr("<a onclick=\"return OpenDoc('"
								+ w.UrlForEnc(Glb.ITEM_BLOB, fn + b.BlobNum) + "&.pdf','','');\" href=\"\">");
					else
						w.WriteStr("<a isactive=\"no\" href=\"" + w.UrlForEnc(Glb.ITEM_BLOB, fn + b.BlobNum)
								+ "&.pdf\">");

					String Msg = "";

					if (b.Size < 1024)
						Msg += b.Size + " byte";
					else if (b.Size < 1048576)
						Msg += (b.Size / 1024) + " KB";
					else
						Msg += (b.Size / 1048576) + " MB";

					Msg = IDL.FormatMessage(w.RTCObj.GetConst("B1AC743E-369F-4F50-A80C-F0ABE2850DDF",
							new IDVariant("Click per aprire il documento (|1)"), true), new IDVariant(Msg), null, null,
							null, null, null).stringValue();

					if (r.Width < 100 && !MultiRow) {

						w.WriteStr("<img style=\"border:none\" src=\"images/blob.gif\" alt=\"");

						w.WriteStr(Msg);
						w.WriteStr("\">");

					} else {

						String imal = (w.ParamsObj().HtmlConstraints) == 1 ? "class=abm"
								: "align=absmiddle";

						w.WriteStr("<img " + imal
								+ " style=\"border:none\" src=\"images/blob.gif\" alt=\"\"> ");

						w.WriteStr(Msg);

					}

					w.WriteStr("</a></div>");
				}
			}
		}

		w.WriteStr("</div>");

	}

}
