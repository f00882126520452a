/*
 * Holds an info, warning or stop message tied to a source object and an optional row, and writes
 * it both as HTML and as XML. Render writes an icon, a bold source label with an optional row
 * number, and the encoded text, then marks any SrcErr as shown. RD3Change flags property bits.
 * RD3RenderDifferences emits a full "msg" element or a "chg" element with the flagged attributes,
 * clears the flags and sets RD3Rendered.
 */
package com.melretor.is;

import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.doc.DOError;
import com.melretor.doc.DOMDProp;

final class AMessage implements java.io.Serializable {

	public final static int MSG_INFO = 1;
	public final static int MSG_WARN = 2;
	public final static int MSG_STOP = 3;

	public Object Source = null;
	public DOError SrcErr = null;
	public String Code = "";
	public String Text = "";
	public String Icon = "";
	public int NumRow = 0;
	public int Type = 0; // MessageType
	/**
	 * Random value from 0 to Integer.MAX_VALUE - 1, used by GetRD3Ident to key the message as
	 * "msg:<RIndex>".
	 */
	public int RIndex = (int) ((java.lang.Integer.MAX_VALUE) * Math.random()); // Chiave univoca per Remote Data
	public WebForm Parent = null;
	public boolean Activable = false;
	public boolean AutoDelete = true; // Indica se la risorsa chiederà la
	// rimozione

	void Render(final WebEntryPoint w) {
		String ic = Icon;
		// An explicit Icon wins; otherwise Type picks a standard icon, and an unknown Type writes
		// no image.
		if (Icon.length() == 0) {
			switch (Type) {
				case MSG_INFO:
					ic = "minfo_sm.gif";
					break;
				case MSG_WARN:
					ic = "mwarn_sm.gif";
					break;
				case MSG_STOP:
					ic = "mstop_sm.gif";
					break;
			}
		}
		if (ic.length() > 0) {
			// HtmlConstraints 1 aligns the image with a CSS class instead of the align attribute.
			final String imal = w.ParamsObj().HtmlConstraints == 1 ? "class=abm" : "align=absmiddle";
			w.WriteStr("<img src=\"images/" + ic + "\" " + imal + " alt=\"\">&nbsp;");
		}
		w.WriteStr("<b>" + Glb.HTMLEncode(Source.toString(), false, true));
		// A NumRow of 0 or less omits the bracketed row label.
		if (NumRow > 0) {
			w.WriteStr(" [");
			w.WriteStr(IDL
					.FormatMessage(new IDVariant(Parent.MainFrm.RTCObj.GetConst("156D9D40-97F9-461C-B8E5-347E75C471FB", "Riga |1")), new IDVariant(NumRow))
					.stringValue());
			w.WriteStr("]");
		}
		w.WriteStr(":</b> ");
		w.WriteStr(Glb.HTMLEncode(Text, false, true));
		w.WriteStr("<br>");
		if (SrcErr != null) {
			SrcErr.Shown = true;
		}
	}

	// Implementazione RD3
	protected boolean RD3Rendered = false; // Messaggio comunicato al client
	private boolean RD3Changed = false;
	/**
	 * Five bits, one per SetRD3Property case 0..4.
	 */
	private BitArray RD3PropChg = new BitArray(5); // Bit x ogni prop.

	public String GetRD3Ident() { // Identificativo xml dell'oggetto
		return GetRD3Name() + ":" + RIndex;
	}

	private String GetRD3Name() {
		return "msg";
	}

	protected void RD3Change(final int idx) { // Segnala una proprietà cambiata
		RD3Change(idx, true);
	}

	protected void RD3Change(final int idx, final boolean value) {
		RD3PropChg.set(idx, value);
		RD3Changed = true;
	}

	protected boolean RD3RenderDifferences(final XMLNode pnode, final boolean fulltree) {
		XMLNode mynode = null;
		if (fulltree) {
			mynode = pnode.AddNewElement(GetRD3Name());
		}
		if (mynode == null && RD3Changed) {
			mynode = pnode.AddNewElement("chg");
		}
		if (mynode != null) {
			mynode.SetAttribute("id", GetRD3Ident());
		}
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
		// Set even when nothing was sent in this pass.
		RD3Rendered = true;
		return diff;
	}

	public void SetRD3Property(final int idx, final XMLNode t, final boolean nodef) {
		switch (idx) { // Da implementare via via
			case 0: // Code
				if (Code.length() != 0 || !nodef) {
					t.SetAttribute("cod", Code);
				}
				break;
			case 1: // Text
				// The txt attribute is sent whether or not the text is empty; an empty Text sends
				// an empty value without the source label.
				if (Text.equals("")) {
					t.SetAttribute("txt", "");
				} else {
					String txt = "<b>";
					// A field source is prefixed with its frame caption when the frame is tabbed
					// or a subframe, and with its page header when it has a page, e.g. "<b>Caption
					// - Header - Name:</b> text"; unlike Render, Text is not HTML-encoded here.
					if (Source instanceof PField) {
						final PField SourceF = (PField) Source;
						final AFrame af = ((IDPanel) SourceF.Parent).Parent.Frames[SourceF.Parent.FrIndex];
						if (af.InTabbed || af.IsSubFrame) {
							txt += af.Caption + " - ";
						}
						if (SourceF.Page != -1) {
							txt += SourceF.Parent.Pages[SourceF.Page].Header + " - ";
						}
					}
					if (Source instanceof DOMDProp) {
						txt += ((DOMDProp) Source).UIName;
					} else {
						txt += Source.toString();
					}
					if (NumRow > 0) {
						txt += " [";
						txt += IDL.FormatMessage(
								new IDVariant(Parent.MainFrm.RTCObj.GetConst("156D9D40-97F9-461C-B8E5-347E75C471FB", "Riga |1")), new IDVariant(NumRow))
								.stringValue();
						txt += "]";
					}
					txt += ":</b> ";
					txt += Text;
					t.SetAttribute("txt", txt);
				}
				break;

			case 2: // Icon
				if (Icon.length() != 0 || !nodef) {
					t.SetAttribute("img", Icon);
				}
				break;
			case 3: // Type
				// Stop is treated as the default, so full renders omit typ only for MSG_STOP.
				if (Type != MSG_STOP || !nodef) {
					t.SetAttribute("typ", Integer.toString(Type));
				}
				break;
			case 4: // AutoDelete
				// In full renders, tem is sent only when AutoDelete is false.
				if (!AutoDelete || !nodef) {
					t.SetAttribute("tem", AutoDelete ? "1" : "0");
				}
				break;
		}
	}
}
