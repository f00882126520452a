package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.doc.DOMDLinkedDoc;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public final class PQuery implements Serializable {
	public IDPanel Parent;
	public int Index;
	int FieldIndex = -1;
	IDCachedRowSet RS = new IDCachedRowSet();
	LinkedList LookupValues = new LinkedList(); // Integer
	LinkedList LookupParams = new LinkedList(); // PLookupParam
	LinkedList LKEParams = null; // linked list dei parametri per gestire la lookup extended: una per ogni campo del panel con la stessa tabella di lookup
	int LastLKETry = 0;
	LinkedList DOSortCriteria = null;
	IDCachedRowSet LkeMS = null; // ResultSet per la multiselezione
	int iIsMultiSelect = -2;
	// codici dei campi della tabella da tenere in considerazione. Se vuoto tutti i valori.
	public LinkedList VisibleColumns = null;
	// Header delle colonne. Se vuoto tutti i valori.
	public HashMap HeaderColumns = null;
	// Ordine delle colonne in cui mostrare i valori delle lookup.
	LinkedList OrderColumns = null;
	// Modo di visualizzare le colonne indicate con OrderColumns. Se 0 in aggiunta alle colonne visibile, al termine tutte le colonne non
	// indicate in modo da consentire sempre all'utente di selezionare.
	// Se 1, in alternativa. Se 2, soltanto lE colonne indicate.
	public int VisibilityColumnsMode = 0;
	public boolean LkeRSLimitedBySystem = false; // abbiamo oltrepssato il numero di record massimo.
	void GetLKEValues(WebEntryPoint w,boolean flMore,PValue value,XMLNode rd3node,boolean sendRealValue) {
		// Write all lookup values, followed by the null and original value entries
		try {
			// The cap defaults to the global setting. The first field decoded by this query
			// overrides it.
			int maxLKE = w.ParamsObj().MaxLookupRows;
			for (int i = 0;i < Parent.UFields();i++) if (Parent.bFields(i).IdxPanel == this.Index) {
				maxLKE = Parent.bFields(i).maxLKERows;
				break;
			}
			IDVariant flOrgValue = value.OrgValue;
			String cText = value.Text.toLowerCase();
			IDCachedRowSet RS = value.GetLkeRS();
			IDCachedRowSet RSQ = RS;
			if (!RS.IsOpen() && LkeMS != null) RSQ = LkeMS;
			// The multiselection rows are kept only while the panel status is 1.
			if (LkeMS != null && Parent.Status() != 1) LkeMS.RemoveAllRows();
			LinkedList c = new LinkedList();
			for (int i = 1;i <= RSQ.GetNumFields();i++) {
				boolean ok = false;
				boolean check = true;
				if (VisibleColumns != null) {
					for (int j = 0;j < VisibleColumns.size();j++)
						if (((String)VisibleColumns.get(j)).compareToIgnoreCase(RSQ.GetName(i)) == 0) {
							// se c'é nella lista di quelle visibili
							ok = true;
							check = false;
							break;
						}
				}
				if (!ok && VisibilityColumnsMode == 0) {
					// se non c'é e la modalità tutte c'é sempre...
					ok = true;
					ListIterator it = LKEParams.listIterator();
					while (it.hasNext()) {
						PLookupParam l = (PLookupParam)it.next();
						if (l.PropName.compareToIgnoreCase(RSQ.GetName(i)) == 0) {
							// se c'é anche nei parametri allora non si fanno vedere (è nelle colonne visibili dal panel di lookup)
							ok = false;
							break;
						}
					}
					if (ok) {
						// se non c'é tra i parametri ed è al quarto giro si fa vedere se tra quelli compilabili nel panel di lookup
						ok = LastLKETry >= 4;
						for (int j = 0;j < Parent.Fields.length;j++) {
							PField fld = Parent.bFields(j);
							if (fld.IdxPanel > -1 && (fld.Flags&0x60000) != 0) {
								if (fld.Code.compareToIgnoreCase(RSQ.GetName(i)) == 0) {
									ok = true;
									check = false;
									break;
								}
							}
						}
					}
				}
				if (check) {
					// non è stato settato tutte o in alternativa e abbiamo messo false
					if (cText.equals("*")) ok = false;
				}
				if (ok) {
					if (!check) {
						// in aggiunta alle colonne o in alternativa
						c.add(new Integer(i));
					} else {
						// se usiamo tutte le colonne allora controlliamo
						if (RS.IsOpen()) {
							int nrow = 1;
							RS.MoveFirst();
							while (!RS.EOF() && (!LkeRSLimitedBySystem || nrow <= maxLKE)) {
								// Only columns where some row, within the cap, contains the typed
								// text are kept. The match ignores case. An empty text matches any
								// row, because indexOf("") is 0.
								if (RS.Get(i).stringValue().toLowerCase().indexOf(cText) > -1) {
									c.add(new Integer(i));
									break;
								}
								RS.MoveNext();
								nrow++;
							}
						}
					}
				}
			}
			// riordiniamo le colonne per gestire la parametrizzazione d'interfaccia
			if (OrderColumns != null) {
				LinkedList oc = c;
				c = new LinkedList();
				for (int i = 0;i < OrderColumns.size();i++) {
					int idx = RSQ.findColumn((String)OrderColumns.get(i));
					if (idx > 0 && oc.indexOf(new Integer(idx)) != -1) c.add(new Integer(idx));
				}
			}
			// The same test is repeated when rows are built below. Both must stay identical so
			// that the number of header parts matches the number of value parts in every row.
			if (rd3node != null && (VisibleColumns != null || c.size() >= 2)) {
				// componiamo l'intestazione
				String headers = "";
				for (int i = 0;i < c.size();i++) {
					String DBCode = RSQ.GetName(((Integer)c.get(i)).intValue());
					String Header = "";
					search: {
						if (HeaderColumns != null) {
							for (Iterator DBCodes = HeaderColumns.keySet().iterator();DBCodes.hasNext();) {
								String dbc = (String)DBCodes.next();
								if (dbc.compareToIgnoreCase(DBCode) == 0) {
									Header = (String)HeaderColumns.get(dbc);
									break search;
								}
							}
						}
					}
					if (Header.length() == 0 && Document != null) {
						DOMDObj md = Document.GetMD();
						for (int j = 1;j <= md.GetNumProp();j++) {
							DOMDProp mdp = md.GetProp(j);
							if (mdp.ObjTag.compareToIgnoreCase(DBCode) == 0) {
								Header = mdp.UIName;
								break;
							}
						}
					}
					headers = headers + (headers.length() > 0 ? "|" : "") + Header;
				}
				rd3node.SetAttribute("hdr", headers);
				// "dcc" is the 1-based position, among the sent columns, of the column GetRSIdx
				// returns for RS.
				int dc = value.Parent.GetRSIdx(RS);
				for (int i = 0;i < c.size();i++) {
					if (((Integer)c.get(i)).intValue() == dc) {
						rd3node.SetAttribute("dcc",Integer.toString(i + 1));
						break;
					}
				}
			}
			if (rd3node != null && LkeMS != null && LkeMS.RecordCount() > 0) {
				LkeMS.MoveFirst();
				while (!LkeMS.EOF()) {
					XMLNode mynode = rd3node.AddNewElement("vli");
					String txt = "";
					// c holds RS positions, so the LkeMS value is fetched by the RS column name.
					for (int i = 0;i < c.size();i++) txt += ((i > 0 ? "|" : "") + LkeMS.Get(RS.GetName(((Integer)c.get(i)).intValue())).stringValue());
					mynode.SetAttribute("txt", txt);
					// Multiselection rows are sent as "LKE" plus 1000 plus their bookmark, so
					// bookmark 3 becomes "LKE1003". GetLKERow relies on this offset to tell them
					// apart from plain lookup rows, so plain bookmarks must stay at 1000 or below.
					mynode.SetAttribute("val", "LKE" + (1000 + LkeMS.BookMark()));
					IDVariant icon = new IDVariant("");
					if (LkeMS.findColumn("ICON") != -1) icon = LkeMS.Get("ICON");
					if (icon.Type != 0 && !icon.stringValue().equals("")) mynode.SetAttribute("img", icon.stringValue());
					if (sendRealValue) {
						String clientVal = "";
						for (ListIterator ilke = LKEParams.listIterator();ilke.hasNext();) {
							PLookupParam lkp = (PLookupParam)ilke.next();
							PField fLke = Parent.bFields(lkp.FldIdx);
							String val = LkeMS.Get(lkp.PropName).stringValue();
							clientVal += (clientVal.length() > 0 ? "||" : "") + fLke.GetRD3Ident() + "#" + val;
						}
						mynode.SetAttribute("rval", clientVal);
					}
					LkeMS.MoveNext();
				}
			}
			// i distinct che già sono nella multiselection non vanno
			int nrow = 1;
			if (RS.IsOpen() && RS.RecordCount() > 0) RS.MoveFirst();
			while (RS.IsOpen() && !RS.EOF() && (!LkeRSLimitedBySystem || nrow <= maxLKE)) {
				StringBuffer b = new StringBuffer(1000);
				String v;
				if (rd3node != null && (VisibleColumns != null || c.size() >= 2)) {
					for (int i = 0;i < c.size();i++) {
						v = RS.Get(((Integer)c.get(i)).intValue()).stringValue();
						if (i > 0) b.append("|");
						b.append(v);
					}
				} else {
					// Single-column mode skips null values and joins the others with " : ", so a
					// row with values A and B reads "A : B".
					LinkedList l = c;
					for (ListIterator it = l.listIterator();it.hasNext();) {
						int z = ((Integer)it.next()).intValue();
						IDVariant v2 = RS.Get(z);
						if (v2.Type != 0) {
							if (b.length() > 0) b.append(" : ");
							b.append(v2.stringValue());
						}
					}
				}
				if (rd3node == null) {
					w.WriteStr("<option value=\"LKE" + RS.BookMark() + "\">");
					w.WriteStr(Glb.HTMLEncode(b.toString()));
				} else {
					// controlliamo se é già stato visualizzato
					boolean found = false;
					if (LkeMS != null) {
						LkeMS.MoveFirst();
						while (!LkeMS.EOF()) {
							boolean matchs = true;
							for (int i = 0;i < RS.GetNumFields();i++) {
								String colName = RS.GetName(i + 1);
								if (!LkeMS.Get(colName).equals(RS.Get(colName))) {
									matchs = false;
									break;
								}
							}
							if (matchs) {
								found = true;
								break;
							}
							LkeMS.MoveNext();
						}
					}
					if (!found) {
						XMLNode mynode = rd3node.AddNewElement("vli");
						mynode.SetAttribute("txt", b.toString());
						mynode.SetAttribute("val", "LKE" + RS.BookMark());
						IDVariant enab = new IDVariant(true);
						IDVariant icon = new IDVariant("");
						IDVariant group = new IDVariant("");
						if (RS.findColumn("ENABLED") != -1) enab = RS.Get("ENABLED");
						if (RS.findColumn("ICON") != -1) icon = RS.Get("ICON");
						if (RS.findColumn("GROUPID") != -1) group = RS.Get("GROUPID");
						// The attribute is written only for disabled rows.
						if (enab.Type != 0 && !enab.booleanValue()) mynode.SetAttribute("ena", enab.booleanValue() ? "-1" : "0");
						if (icon.Type != 0 && !icon.stringValue().equals("")) mynode.SetAttribute("img", icon.stringValue());
						if (group.Type != 0 && !group.stringValue().equals("")) mynode.SetAttribute("gru", group.stringValue());
						if (LKEParams != null && LKEParams.size() > 0) {
							String clientVal = "";
							boolean isCurrVal = true;
							for (ListIterator ilke = LKEParams.listIterator();ilke.hasNext();) {
								PLookupParam lkp = (PLookupParam)ilke.next();
								PField fLke = Parent.bFields(lkp.FldIdx);
								IDVariant RSval = RS.Get(lkp.PropName);
								if (sendRealValue) {
									String val = RSval.stringValue();
									clientVal += (clientVal.length() > 0 ? "||" : "") + fLke.GetRD3Ident() + "#" + val;
								} else {
									// When no real values are sent, "lkes" marks the row whose
									// every parameter equals the current value of its field at row
									// AttR. The first mismatch stops the check.
									PValue vLke = fLke.bValues(fLke.Parent.AttR);
									if (!RSval.equals(vLke.Value)) {
										isCurrVal = false;
										break;
									}
								}
							}
							if (sendRealValue) {
								mynode.SetAttribute("rval", clientVal);
							} else if (isCurrVal) {
								mynode.SetAttribute("lkes", "-1");
							}
						}
					}
				}
				RS.MoveNext();
				nrow++;
			}
			// The loop ends with nrow one past the cap only when it stopped on the cap. With
			// maxLKE 2000 that is nrow 2001, and a row still pending means more values exist.
			if (LkeRSLimitedBySystem && nrow == maxLKE + 1 && !RS.EOF()) {
				// abbiamo inserito il maxrows, es 2001
				String MoreValues = w.RTCObj.GetConst("9618341E-082A-41a8-B0E8-7A28BA7EF2BD", "(altri valori...)");
				if (rd3node == null) {
					w.WriteStr("<option value=\"LKEPLUS\" disabled>"+MoreValues+"</option>");
				} else {
					XMLNode mynode = rd3node.AddNewElement("vli");
					mynode.SetAttribute("txt", MoreValues);
					mynode.SetAttribute("val", "LKEPLUS");
					mynode.SetAttribute("ena", "0");
				}
			}
			if (!sendRealValue) {
				// Special LKENULL entry
				if (rd3node == null) {
					w.WriteStr("<option value=\"LKENULL\">-");
				} else {
					XMLNode mynode = rd3node.AddNewElement("vli");
					mynode.SetAttribute("txt", "-");
					mynode.SetAttribute("val", "LKENULL");
				}
				if (flOrgValue.Type != 0) {
					if (rd3node == null) {
						w.WriteStr("<option value=\"LKEPREC\">(" + Glb.HTMLEncode(flOrgValue.toString()) + ")");
					} else {
						// The previous-value entry is left out in multiselection while the panel
						// status is 1.
						if (!IsMultiSelect() || Parent.Status() != 1) {
							XMLNode mynode = rd3node.AddNewElement("vli");
							mynode.SetAttribute("txt", "(" + flOrgValue + ")");
							mynode.SetAttribute("val", "LKEPREC");
						}
					}
				}
			}
			if (flMore) {
				if (rd3node == null) {
					w.WriteStr("<option value=\"LKEMORE\">...");
				} else {
					XMLNode mynode = rd3node.AddNewElement("vli");
					mynode.SetAttribute("txt", "...");
					mynode.SetAttribute("val", "LKEMORE");
				}
			}
		} catch (SQLException ex) {
		}
	}
	boolean GetLKERow(int r,int nRow,boolean nullv,IDCachedRowSet RSV, int giro) {
		// Values up to 1000 address the lookup rowset RSV. Larger values address LkeMS after
		// removing the 1000 offset, so 1003 selects LkeMS row 3.
		if (r <= 1000) {
			RS.CopyFrom(RSV);
		} else {
			// ce se le abbiamo spostate nella multiselection
			RS.CopyFrom(LkeMS);
			r -= 1000;
		}
		try {
			// -1 means no row: the cursor is placed before the first row.
			if (r == -1)
				{ // no row selected: position before the first row
				RS.MoveFirst();
				RS.MovePrevious();
			} else
				RS.absolute(r);
		} catch (SQLException ex) {
		}
		return ActivateLKE(nRow,nullv,giro);
	}
	public void ValidateLookup(int r) {
		ValidateLookup(r,null);
	}
	public void ValidateLookup(int r,IDDocument Doc) {
		if (this.FieldIndex > -1) return; // don't validate LKE
		PField pf = this.GetMstField();
		if (pf != null && pf.IsExtended && pf.IDLista.length() == 0) return; // don't validate Linked Lookups
		boolean wasnull = false;
		boolean nullvis = false;
		boolean nullobb = false;
		int numfld = 0;
		PField errfld = null;
		String capfld = null;
		for (ListIterator it = LookupParams.listIterator();it.hasNext();) {
			PLookupParam l = (PLookupParam)it.next();
			if (l.MstField != null) {
				if (l.MstField.bValues(r).Value.Type == 0) {
					wasnull = true;
					if (l.MstField.IsVisible(r)) nullvis = true;
					else if ((l.MstField.Flags&0x4000) == 0) nullobb = true;
				}
				if (l.MstField.IsVisible(r)) {
					errfld = l.MstField;
					numfld++;
					capfld = (capfld == null ? "" : capfld + ", ") + l.MstField.Header;
				}
			}
		}
		String errMsg;
		// Validation is skipped when any master value is null, unless every null belongs to a
		// hidden field with bit 0x4000 clear. Such a field counts as mandatory, as in the check
		// below.
		if (wasnull && (nullvis || !nullobb)) return;
		boolean wasdec = false;
		// Any decoded field holding a value means the lookup succeeded. A DO panel with no visible
		// master field also passes.
		for (int i = 0;i < Parent.Fields.length;i++) 
			if (Parent.bFields(i).IdxPanel == Index && Parent.bFields(i).bValues(r).Value.Type != 0) {
				wasdec = true;
				break;
			}
		if (!wasdec && numfld == 0 && Parent.bQueries(0).IsDO) wasdec = true;
		if (wasdec) return;

		for (int i = 0;i < Parent.Fields.length;i++) {
			if (Parent.bFields(i).IdxPanel == this.Index && (Parent.bFields(i).Flags&0x4000) == 0) { // Check All mandatory fields
				if (Parent.bFields(i).bValues(r).Value.Type == 0) {
					// The message depends on how many master fields are visible. 0 gives a generic
					// text, 1 names the field, and more list their headers, such as "Code, Name".
					switch(numfld) {
					case 0:
						errMsg = Parent.MainFrm.RTCObj.GetConst("A61E8784-7812-44E2-9001-937ED881302F", "E' necessario inserire un valore");
						break;
					case 1:
						errMsg = IDL.FormatMessage(new IDVariant(Parent.MainFrm.RTCObj.GetConst("4431C58E-5256-4339-9F77-905513EC5117", "Il codice inserito nel campo |1 non esiste")), new IDVariant(capfld)).stringValue();
						break;
					default:
						errMsg = IDL.FormatMessage(new IDVariant(Parent.MainFrm.RTCObj.GetConst("8093940E-606E-4A4F-BB7F-65137D090C1B","I codici inseriti nei campi |1 non corrispondono")),new IDVariant(capfld)).stringValue();
						break;
					}
					if (Doc != null) {
						// we're validating a document, attach the message to the current property
						LinkedList c = new LinkedList();
						GetRelevantDocProp(c,Doc);
						// This needs at least one LKE parameter with a field index of 0 or more.
						// Index 0 goes to the document error. A property keeps only its first
						// error.
						int doidx = ((Integer)c.getFirst()).intValue();
						if (doidx == 0) Doc.AddDocError(errMsg);
						else if (Doc.GetPropError(doidx) == null) Doc.SetPropError(doidx,errMsg);
					} else {
						// The error goes to the last visible master field, or else to the empty
						// decoded field.
						if (errfld == null) errfld = Parent.bFields(i);
						if (Parent.CanAddErrMsg(r,2)) errfld.Values[r].SetError(errMsg, 1);
						if (Parent.CanAddErrMsg(r,1)) {
							((IDPanel)Parent).Parent.SetMessage(errfld, 3, errfld.Values[r].GetErrorText(), "", "VAL", Parent.NumRows > 1 ? r + 1 : 0, false);
							if (((IDPanel)Parent).Parent.FocusPriority == 0) Parent.SetInput(r, errfld.Index, 1, false);
						}
						Parent.MainFrm.DTTObj.AddMsg(2, Parent.bFields(i).iGuid, 180, "PQuery.ValidateLookup", "Panel " + Parent.GetDTTCaption() + ": error for field " + Parent.bFields(i).GetDTTCaption() + " at row " + (r + 1) + " - " + errfld.Values[r].GetErrorText());
					}
				}
			}
		}
	}
	boolean CollIsModified() {
		if (IDColl != null && CollUpdCount != IDColl.UpdateCount()) return(true);
		return(false);
	}
	public PField GetMstField() {
		return(LookupParams.size() > 0 ? ((PLookupParam)LookupParams.get(0)).MstField : null);
	}
	public void GetRelevantDocProp(LinkedList c,IDDocument d) {
		// fills the list with lookup property (only one I think...)
		c.clear();
		if (LKEParams != null) {
			for (ListIterator i = LKEParams.listIterator();i.hasNext();) {
				PLookupParam p = (PLookupParam)i.next();
				if (p.FldIdx >= 0) c.add(new Integer(Parent.bFields(p.FldIdx).GetDOIdx(d)));
			}
		}
	}
	public void AddDOSortCriteria(int idx) {
		if (DOSortCriteria == null) DOSortCriteria = new LinkedList();
		DOSortCriteria.add(new Integer(idx));
	}
	public IDDocument Document;
	PLookupParam PreviousLookupParam = null;
	PLookupParam PreviousLkeParam = null;
	IDDocument PreviuosDocument = null;
	public IDCollection IDColl;
	int CollUpdCount = 0;
	public void ExtendLookup(DOMDLinkedDoc ld) {
		if (ld != null) {
			// updates the current lookup source definition, adding current DO extension
			if (PreviuosDocument == null) {
				if (LKEParams.size() > 0) PreviousLkeParam = (PLookupParam)LKEParams.getFirst();
				PreviousLookupParam = (PLookupParam)LookupParams.getFirst();
				PreviuosDocument = Document;
				LookupParams.clear();
				LKEParams.clear();
				PLookupParam newpar = new PLookupParam();
				newpar.TblIdx = PreviousLookupParam.TblIdx;
				newpar.FldIdx = PreviousLookupParam.FldIdx;
				newpar.MstField = PreviousLookupParam.MstField;
				newpar.PropName = "";
				newpar.PropIdx = ld.GetDstProp(0);
				newpar.AutoLookup = false;
				LookupParams.add(newpar);

				Document = Document.CreateDocument(ld.GetDocumentClass());
				DOMDObj md = Document.GetMD();
				DOMDProp pd = md.GetProp(ld.GetDstProp(0));
				// GetMstField now reads the new parameter, which keeps the previous master field.
				AddLKEParam(this.GetMstField().Index,pd.ObjTag);
				LookupValues.clear();
				UpdateLookup(-1,Parent.MainFrm);
			}
		} else if (PreviousLookupParam != null) {
			// restore standard lookup source definition
			LookupParams.clear();
			LookupParams.add(PreviousLookupParam);
			PreviousLookupParam = null;
			Document = PreviuosDocument;
			PreviuosDocument = null;
			LKEParams.clear();
			if (PreviousLkeParam != null) LKEParams.add(PreviousLkeParam);
			PreviousLkeParam = null;
			LookupValues.clear();
		}
	}
	public void OnValueChange(int row,int colidx,IDVariant NewValue) {
		if (Parent != null) {
			// Mirror value change to the parent panel
			if (LookupRows != null && row < LookupRows.length) {
				for (int i = 0;i < LookupRows.length;i++) {
					if (LookupRows[i] - 1 == row) {
						row = i;
						break;
					}
				}
			}
			Parent.OnValueChange(row, colidx, NewValue);
		}
	}
	int[] LookupRows = null;
	boolean IsMultiSelect() {
		// The cached value is -2 when not yet computed, -1 for true and 0 for false. It is set to
		// 0 before the early returns so that those returns are also cached as false.
		if (iIsMultiSelect != -2) return iIsMultiSelect == -1;
		iIsMultiSelect = 0; // per evitare di rintrare nel for
		if (LKEParams == null) return false;
		if (!Parent.MainFrm.ParamsObj().UseRD3) return false;
		for (int k = 0;k < Parent.UFields();k++) {
			PField lf = Parent.bFields(k);
			if (lf.IdxPanel == this.Index && lf.MultiSelectionComboBox()) {
				iIsMultiSelect = -1;
				return true;
			}
		}
		return false;
	}
}
