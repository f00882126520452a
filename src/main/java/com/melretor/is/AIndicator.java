/*
 * Holds one status-bar indicator's settings and per-form state, writes it as an HTML table cell,
 * and reports property changes as XML attributes. Enabled, visible, text and image live in arrays:
 * with page web app mode off, slot 0 serves every form, and after set_AllowPWA(w, true) each form
 * index gets its own slot. Each setter flags a change bit through RD3Change. RD3RenderDifferences
 * later emits either a full element or a "chg" element holding only the flagged attributes, then
 * clears the flags. Values set by InitStatus before set_AllowPWA(w, true) are lost, because that
 * call replaces the arrays.
 */
package com.melretor.is;

import com.melretor.XMLNode;

public final class AIndicator implements java.io.Serializable {
	public String iGuid; // Identificativo GUID indicatore
	public int IdxForm; // Indice form di appartenenza (0 = tutti i form)
	public int Index; // Posizione indicatore nella status bar
	public int Width; // Larghezza indicatore in pixel (0 = default)
	public int Alignment;
	public String ToolTip; // Tip per il mouse
	public int Style; // Stile indicatore (testo,ora,data etc.)
	public String Code; // Codice indicatore
	// Gestione Page Web App
	boolean iAllowPWA;
	/**
	 * Single slot until set_AllowPWA(w, true) replaces it; the same holds for the three arrays
	 * below.
	 */
	boolean[] iEnabled = new boolean[1];
	boolean[] iVisible = new boolean[1];
	String[] iText = new String[1];
	String[] iImage = new String[1];

	public boolean bEnabled(final int i) {
		// Without PWA the form index is ignored and any i reads slot 0; with PWA, i must lie in
		// 0..MAX_FORMS.
		return iEnabled[iAllowPWA ? i : 0];
	}

	public void set_bEnabled(final int i, final boolean b) {
		iEnabled[iAllowPWA ? i : 0] = b;
		// Bit 4 matches case 4 in SetRD3Property; the other setters pair bits 5, 6 and 7 the same
		// way.
		RD3Change(4);
	}

	public boolean bVisible(final int i) {
		if (iAllowPWA) {
			return iVisible[i];
		}
		// Without PWA, an indicator bound to one form (IdxForm > 0) is hidden on every other form,
		// while IdxForm 0 shows everywhere; e.g. IdxForm 3 asked for form 2 gives false.
		if (IdxForm != i && IdxForm > 0) {
			return false;
		}
		return iVisible[0];
	}

	public void set_bVisible(final int i, final boolean b) {
		iVisible[iAllowPWA ? i : 0] = b;
		RD3Change(5);
	}

	public String bText(final int i) {
		return iText[iAllowPWA ? i : 0];
	}

	public void set_bText(final int i, final String b) {
		iText[iAllowPWA ? i : 0] = b;
		RD3Change(6);
	}

	public String bImage(final int i) {
		return iImage[iAllowPWA ? i : 0];
	}

	public void set_bImage(final int i, final String b) {
		iImage[iAllowPWA ? i : 0] = b;
		RD3Change(7);
	}

	public void set_AllowPWA(final WebEntryPoint w, final boolean b) {
		iAllowPWA = b;
		if (b) {
			// MAX_FORMS + 1 slots let form indices 1..MAX_FORMS index directly; the new arrays
			// start as false or null, dropping earlier values, and passing false keeps the current
			// arrays.
			iEnabled = new boolean[(w.ParamsObj().MAX_FORMS + 1)];
			iVisible = new boolean[(w.ParamsObj().MAX_FORMS + 1)];
			iText = new String[(w.ParamsObj().MAX_FORMS + 1)];
			iImage = new String[(w.ParamsObj().MAX_FORMS + 1)];

		}

	}

	public void InitStatus(final boolean bEnabled, final boolean bVisible, final String bImage) {
		// IdxForm 0 means every form, so all slots are filled; otherwise only that form's slot is
		// filled, or slot 0 without PWA.
		if (IdxForm == 0) {
			for (int i = 0; i < iEnabled.length; i++) {
				iEnabled[i] = bEnabled;
				iVisible[i] = bVisible;
				iImage[i] = bImage;
				iText[i] = "";
			}
		} else {
			if (iAllowPWA) {
				iVisible[IdxForm] = bVisible;
				iEnabled[IdxForm] = bEnabled;
				iImage[IdxForm] = bImage;
				iText[IdxForm] = "";
			} else {
				iVisible[0] = bVisible;
				iEnabled[0] = bEnabled;
				iImage[0] = bImage;
				iText[0] = "";
			}
		}
	}

	private static final int STYLE_TIME = 6;
	private static final int STYLE_DATE = 7;

	public void Render(final int FormIdx, final WebEntryPoint w) {
		if (bVisible(FormIdx)) {
			String s = "";
			// Width 1 yields "width:1px;white-space:nowrap"; a Width of 0 or less writes no style
			// attribute at all.
			if (Width > 0) {
				s = "width:" + Width + "px";
				if (Width == 1) {
					s += ";white-space:nowrap";
				}
			}
			w.WriteStr("<td class=SBInd title=\"" + Glb.HTMLEncode(ToolTip) + "\"");
			if (s.length() > 0) {
				w.WriteStr(" style=\"" + s + "\"");
			}
			w.WriteStr(">");
			// Enabled indicators are wrapped in a link whose URL carries Code; the closing tag
			// further down repeats the same test so the markup stays balanced.
			if (bEnabled(FormIdx)) {
				w.WriteStr("<a " + w.DTTObj.GetDTTID(iGuid, "") + "href=\"" + w.UrlForEnc(Glb.ITEM_SBIND, Code) + "\">");
			}
			if (bImage(FormIdx).length() > 0) {
				w.WriteStr("<img src=\"images/" + bImage(FormIdx) + "\" alt=\"\"> ");
			}
			// Time and date styles ignore the stored text and print the server clock at render
			// time; every other style prints the text HTML-encoded.
			switch (Style) {
				case STYLE_TIME: {
					final java.text.SimpleDateFormat f = new java.text.SimpleDateFormat();
					f.applyPattern("HH:mm:ss");
					w.WriteStr(f.format(new java.util.Date(System.currentTimeMillis())));
					break;
				}
				case STYLE_DATE: {
					final java.text.SimpleDateFormat f = new java.text.SimpleDateFormat();
					f.applyPattern("dd-MM-yyyy");
					w.WriteStr(f.format(new java.util.Date(System.currentTimeMillis())));
					break;
				}
				default:
					w.WriteStr(Glb.HTMLEncode(bText(FormIdx), false, true));
			}
			if (bEnabled(FormIdx)) {
				w.WriteStr("</a>");
			}
			w.WriteStr("</td>");
		}
	}

	// Implementazione RD3
	private boolean RD3Changed = false;
	boolean RD3NewObj = false;
	/**
	 * Nine bits, one per SetRD3Property case 0..8.
	 */
	private BitArray RD3PropChg = new BitArray(9); // Bit x ogni prop.

	/**
	 * E.g. Index 3 gives "ind:3".
	 */
	public String GetRD3Ident() { // Identificativo xml dell'oggetto
		return GetRD3Name() + ":" + Index;
	}

	private String GetRD3Name() {
		return "ind";
	}

	protected void RD3Change(final int idx) { // Segnala una proprietà cambiata
		RD3Change(idx, true);
	}

	protected void RD3Change(final int idx, final boolean value) {
		RD3PropChg.set(idx, value);
		RD3Changed = true;
	}

	/**
	 * 7 counts as the default and is not sent; any other value adds a clk attribute, but only in
	 * full renders.
	 */
	public int ClickEventDef = 7;

	protected boolean RD3RenderDifferences(final XMLNode pnode, final boolean fulltree) {
		XMLNode mynode = null;
		if (fulltree) {
			mynode = pnode.AddNewElement(GetRD3Name());
		}
		// In an incremental render with no pending change, no node is created and mynode stays
		// null.
		if (mynode == null && RD3Changed) {
			mynode = pnode.AddNewElement("chg");
		}
		if (mynode != null) {
			mynode.SetAttribute("id", GetRD3Ident());
		}
		// Captured before the flags are cleared, so the caller still learns whether anything was
		// sent.
		final boolean diff = RD3Changed;
		if (fulltree || RD3Changed) {
			for (int i = 0; i < RD3PropChg.length(); i++) {
				if (RD3PropChg.get(i) || fulltree) {
					SetRD3Property(i, mynode, fulltree);
				}
			}
			RD3Changed = false;
			RD3PropChg.set(0, RD3PropChg.length(), false);
		}
		if (fulltree && ClickEventDef != 7) {
			mynode.SetAttribute("clk", Integer.toString(ClickEventDef));
		}
		return diff;
	}

	/**
	 * With nodef true (a full render), an attribute is sent only when it differs from its default:
	 * IdxForm 0, Width 0, empty tooltip, Style -1, enabled and visible true, empty text or image,
	 * alignment 2. In incremental renders, a flagged attribute is always sent.
	 */
	public void SetRD3Property(final int idx, final XMLNode t, final boolean nodef) {
		switch (idx) { // Da implementare via via
			case 0: // IdxForm
				if (IdxForm != 0 || !nodef) {
					t.SetAttribute("frm", Integer.toString(IdxForm));
				}
				break;
			case 1: // Width
				if (Width != 0 || !nodef) {
					t.SetAttribute("wid", Integer.toString(Width));
				}
				break;
			case 2: // Tooltip
				if (ToolTip != null && (!ToolTip.equals("") || !nodef)) {
					t.SetAttribute("tip", ToolTip);
				}
				break;
			case 3: // Style
				if (Style != -1 || !nodef) {
					t.SetAttribute("sty", Integer.toString(Style));
				}
				break;
			case 4: // Enabled
				// State is always read at form index 0, so with PWA on only slot 0 is reported.
				if (!bEnabled(0) || !nodef) {
					t.SetAttribute("ena", bEnabled(0) ? "1" : "0");
				}
				break;
			case 5: // Visible
				if (!bVisible(0) || !nodef) {
					t.SetAttribute("vis", bVisible(0) ? "1" : "0");
				}
				break;
			case 6: // Text
				if (bText(0) != null && (!bText(0).equals("") || !nodef)) {
					t.SetAttribute("cap", bText(0));
				}
				break;
			case 7: // Image
				if (bImage(0) != null && (!bImage(0).equals("") || !nodef)) {
					t.SetAttribute("img", bImage(0));
				}
				break;
			case 8:// alignment
				if (Alignment != 2 || !nodef) {// Default = 2
					t.SetAttribute("ali", Integer.toString(Alignment));
				}
				break;
		}
	}
}
