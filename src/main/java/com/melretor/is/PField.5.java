package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.Rect;
import com.melretor.doc.IDDocument;

import java.io.Serializable;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;

/** Campo dei pannelli */

public final class PField implements Serializable
{
    IDPanel Parent;

    int Index;
    int Flags;
    String Tooltip = "";
    public String iGuid;
    /**
     * -1 means the field takes no input. 0 is the main query, and higher values index lookup
     * queries.
     */
    public int IdxPanel = -1;

    int DataType; //tipo di appartenenza per creare eventuali lookup
    LinkedList ValueList = new LinkedList();
    PValue[] Values = new PValue[0];

    /**
     * Row whose value came from a combo, or -1 for none.
     */
    int HadCombo = -1;
    PQuery QueryValueSource;

    boolean Unbound = false;

    boolean CauseValidation = true;

    protected boolean CalculateMask = true;

    protected boolean iMultiCriteria = false;


    void RenderSelector(WebEntryPoint w, WebForm pForm, int nRow, int theRow)
    {
        int vsi = GetVisualStyle(nRow);
        // theRow -1 draws the header controls and every row. Any other value redraws that row
        // only.
        if (theRow == -1) {
            // Push button
            if (!w.ParamsObj().UseFastRowSelector) {
                Rect r = GetHeaderRect(Parent.PanelMode);
                r.Width = 20;
                r.Left -= 20;
                w.WriteStr("<span style=\"left:" + r.Left + "px;top:" + r.Top +
                        "px;width:" + (r.Width + 1) + "px;height:" + (r.Height + 1) + "px\" class=VSH" + vsi + ">");
                w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, nRow) +
                        "type=image name=select" + Parent.FrIndex + " title=\"Select Row\" src=\"images/select.gif\"> ");
                w.WriteStr("</span>");
            }

            if (Parent.EnableMultipleSel())
                w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, "chks") +
                        "type=\"image\" name=chks" + Parent.FrIndex + " class=\"PanSelTlb\" style=\"" +
                        Parent.VS.GetWebRect(vsi, 0, Parent.ListLeft + 5, Parent.ListTop, -999, -999, 1, w.BrowserClass, "PanSelTlb") +
                        "\" src=\"images/pansel1.gif\" title=\"" + w.RTCObj.GetConst("25B0C66D-51F0-44BB-9B3E-B5C4604D4D0A", "Mostra i checkbox per la selezione multipla delle righe", true) +
                        "\">");
        }
        int r1, r2;
        if (theRow == -1) {
            r1 = 0; r2 = Parent.NumRows - 1;
        }
        else
            r1 = r2 = theRow;

        // Render a selector for each row
        for (int i = r1; i <= r2; i++) {
            Rect r = GetValueRect(Parent.PanelMode, i);
            if (w.ParamsObj().UseFastRowSelector) {
                String cs;
                String ccs = null;
                if (w.ParamsObj().Theme.equals("classic")) {
                    cs = " class=VSV" + vsi;
                    r.Width = 11; r.Height = 11;
                    r.Left -= 17;
                    r.Top += 4;
                }
                else {
                    cs = " class=PanRS";
                    ccs= "PanRS";
                    r.Width = 15; r.Height = 15;
                    r.Left -= 17;
                    r.Top += 4;
                }
                // A row is shown as in error only when CanAddErrMsg with 2 also allows it.
                boolean iserr = Parent.IsRowInError(i) && Parent.CanAddErrMsg(i, 2);
                boolean ismod = false;
                if (!iserr) {
                    // In status 3 the row flag decides whether the row is modified. Otherwise the
                    // row's document decides, and a row without a document counts as unchanged.
                    if (Parent.Status() == 3) {
                        ismod = Parent.IsRowModified(i);
                    }
                    else {
                        IDDocument d = Parent.GetDocument(i);
                        if (d != null)
                            ismod = d.IsModified();
                    }
                }
                // The short ID token is written only for plain rows. Rows in error or modified
                // need the image and the title.
                if (w.CanUseIDTag() && !iserr && !ismod)
                    w.WriteStr(GetIDToken(3,
                            (ccs == null ? vsi : 0),
                            (Parent.PanelMode == 1) ? 6 : 1,
                            r.Left, r.Top, r.Width, r.Height, ccs)
                            + "S" + Parent.FrIndex + "R" + i + "§~");
                else
                    w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, i) +
                        "type=image src=\"images/rs" + (iserr ? "e" : (ismod ? "m" : "")) + ".gif\" " +
                        "name=S" + Parent.FrIndex + "R" + i + cs + " style=\"" +
                        Parent.VS.GetWebRect(vsi, (Parent.PanelMode == 1 ? 6 : 1),
                                r.Left, r.Top, r.Width, r.Height, 1, w.BrowserClass, ccs)+ "\"" +
                            (iserr && Parent.GetRowError(i).length() > 0 ?
                                    " title=\"" + Glb.HTMLEncode(Parent.GetRowError(i)) + "\"" : "") +
                            ">");
            }
            else {
                r.Width = 20;
                r.Left -= 20;
                // All rows share one radio group, S plus FrIndex, and only row nRow is checked.
                w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, i) +
                        "type=radio name=S" + Parent.FrIndex + " class=VSV" + vsi + " style=\"" +
                        "left:" + r.Left + "px;top:" + r.Top + "px;width:" + (r.Width + 1) + "px;height:" + (r.Height + 1) + "px" +
                        (Parent.IsRowInError(i) ? ";background-color:red;color:yellow" : "") +
                        "\"" + (i == nRow ? " checked" : ""));
                if (Parent.GetRowError(i).length() > 0)
                    w.WriteStr(" title=\"" + Glb.HTMLEncode(Parent.GetRowError(i)) + "\"");
                w.WriteStr(" value=R" + i + ">");
            }
        }
    }

    public void RenderSelCheck(WebEntryPoint w, WebForm pForm, int nRow, int theRow)
    {
        IDDocument d = null;
        int r1, r2;
        boolean chk, dis;
        if (theRow == -1) {
            r1 = 0;
            r2 = Parent.NumRows - 1;
        }
        else
            r1 = r2 = theRow;

        if (theRow == -1) {
            w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, "chks") +
                    "type=\"image\" name=chks" + Parent.FrIndex + " class=\"PanSelTlb\" style=\"left:" + (Parent.ListLeft + 5) + "px;" +
                    "top:" + Parent.ListTop + "px" + "\" src=\"images/pansel.gif\" title=\"" + w.RTCObj.GetConst("0396E047-4630-4059-B451-DE792393929F", "Mostra i bottoni per la selezione delle righe", true) +
                    "\">");

            w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, "chka") +
                    "type=\"image\" name=chka" + Parent.FrIndex + " class=\"PanSelTlb\" style=\"left:" + (Parent.ListLeft + 5) + "px;" +
                    "top:" + (Parent.ListTop + 11) + "px" +
                    ((Parent.HeaderSize < 32) ? ";display:none" : "") +
                    "\" src=\"images/pansel1.gif\" title=\"" + w.RTCObj.GetConst("59DD9DD1-1E4E-47DF-B2B2-61A28E85D98F", "Seleziona tutte le righe", true) +
                    "\">");

            w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, "chkn") +
                    "type=\"image\" name=chkn" + Parent.FrIndex + " class=\"PanSelTlb\" style=\"left:" + (Parent.ListLeft + 5) + "px;" +
                    "top:" + (Parent.ListTop + 22) + "px" +
                    ((Parent.HeaderSize < 32) ? ";display:none" : "") +
                    "\" src=\"images/pansel0.gif\" title=\"" + w.RTCObj.GetConst("7A5319D1-4527-4248-8274-938516E162A0", "Deseleziona tutte le righe", true) +
                    "\">");
        }
        int r;
        //disegno la colonna
        for (int i = r1; i <= r2; i++) {
            Rect r0 = GetValueRect(Parent.PanelMode, i);
            //check se devono essere disabilitate
            chk = dis = false;
            if (Parent.IsDO()) {
                d = Parent.GetDocument(i);
                if (d == null)
                    dis = true;
            }
            // No checkbox can be used in status 1 or when GetAttRecNumber is below 1. The same
            // holds for a new row that was never changed.
            if ((Parent.Status() == 1) || (Parent.bQueries(0).GetAttRecNumber() < 1)) {
                dis = true;
            }
            else if (Parent.IsNewRow(i) && !Parent.IsRowModified(i))
                dis = true;
            // decidere lo stato di default del check box
            if (!dis) {
                if (Parent.IsDO() && (d != null)) {
                    if (d.Selected())
                        chk = true;
                }
                else {
                    // The visible row number is shifted by GetAttRecNumber to reach the rowset
                    // index.
                    r = i + Parent.bQueries(0).GetAttRecNumber();
                    if (Parent.IsRowSelected(r))
                        chk = true;
                }
            }
            this.RenderFakeSelector(w, i);
            w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, i) +
                    "type=\"checkbox\" name=CHK" + Parent.FrIndex + "R" + i +
                    " class=\"PanSel" + (chk ? "Chk" : "") + "\"" +
                    " style=\"height:10px;left:" + Parent.ListLeft + "px;top:" + (r0.Top + (r0.Height - 10) / 2) + "px\"" +
                    (chk ? " checked" : "") +
                    ((dis) ? " disabled" : ""));
            if (Parent.ActiveMultipleSel()) {
                // With RDStatus 0 a click submits the form. Otherwise the client handles the
                // click, using the isactive attribute.
                if (w.RDStatus == 0)
                    w.WriteStr(" onclick=\"SubmitForm();this.form.submit();\"");
                else
                    w.WriteStr(" isactive=\"\""); // per il client
            }
            w.WriteStr(">");
        }
    }

    /**
     * Entries past the new size are dropped. Missing or null entries get a new PValue, and
     * CalculateMask is then set so it gets recomputed.
     */
    void set_BuffSize(int n)
    {
        PValue[] nValues = new PValue[n];
        for (int i = 0; i < n; i++) {
            if (i < Values.length && Values[i] != null)
                nValues[i] = Values[i];
            else {
                nValues[i] = new PValue(this, i);
                CalculateMask = true;
            }
        }
        Values = nValues;
    }


    boolean ProcessRequest(WebEntryPoint w, WebForm pForm, HttpServletRequest r)
    {
        boolean modif = false, omodif = false;
        IDVariant v = new IDVariant();

        if (!IsPresent() || (IdxPanel < 0) || (DataType == 10))
            return false;
        // A lookup panel that has no LKE parameters takes no input.
        if ((IdxPanel > 0) && Parent.Queries[IdxPanel].LKEParams == null)
            return false;
        // The combo marker applies only to this request and is reset to -1 afterwards.
        if (HadCombo > -1) {
            Values[HadCombo].RDField = true;
            HadCombo = -1;    // inizializza x il prossimo giro
        }
        int r1 = 0, r2 = Parent.NumRows - 1;

        // In PanelMode 0 only the current row is read, unless flag 0x10000 is set.
        if (Parent.PanelMode == 0 && (Flags & 0x10000) == 0)
            r1 = r2 = Parent.AttR;

        // scandisco le righe
        for (int i = r1; i <= r2; i++) {
            String s;
            // With RDStatus 2 only rows that were sent are processed. In other modes a missing
            // parameter becomes "" and clears the row.
            if (w.RDStatus == 2) {
                v = new IDVariant(w.GetParameter("F" + Parent.FrIndex + "C" + Index + "R" + i));
                if (v.Type == 0)
                    continue;
                s = v.stringValue();
            }
            else { // ritorna null, non c'é parametro
                s = w.GetParameter("F" + Parent.FrIndex + "C" + Index + "R" + i);
            }
            if (s == null)
                s = "";
            // ProcessRowChange runs on its own line so it is called for every row, whatever modif
            // already holds.
            omodif = ProcessRowChange(w, s, i);
            modif = modif || omodif;
        }
        return modif;
    }

    /**
     * Applica al valore della riga i il testo s ricevuto dal browser.
     *
     * @return true se il valore della riga risulta modificato
     */
    protected boolean ProcessRowChange(WebEntryPoint w, String s, int i)
    {
        // For DataType 5, text made only of blanks counts as empty.
        if (DataType == 5 && s.trim().length() == 0)
            s = s.trim();
        // olds keeps the raw text for the test item. wasempty is taken before the password mask
        // can empty s.
        boolean omodif = false; String olds = s; boolean wasempty = (s.length() == 0);

        if (Parent.Status() == 1) {
            // An empty criterion, or one starting with '=' when the field has no DO_ID concept, is
            // never multi-criteria.
            if (wasempty || (s.charAt(0) == '=' && !HasConcept("DO_ID")))
                iMultiCriteria = false;
            else
                iMultiCriteria = (s.indexOf(GetQBESep()) > 0);
        }
        // il campo deve essere abilitato
        if (!IsEnabled(i, false) || ((Flags & 0x1000) != 0 && (Flags & 0x800000) != 0 &&
                ! Parent.MainFrm.ParamsObj().UseRD3))
            return false;
        boolean flPass = ((Parent.VS.Flags(GetVisualStyle(i)) & 0x10000) != 0);
        // An all-asterisk text means the user did not retype the password. An empty string also
        // passes this loop, but wasempty stays true for it.
        if (flPass) {
            // Se la stringa è composta solo da asterischi, allora  password non cambiata
            boolean pwdmask = true;
            for (int k = 0; k < s.length() && pwdmask; k++)
                pwdmask = (s.charAt(k) == '*');
            if (pwdmask)
                s = "";
        }

        if ((IdxPanel > 0) && Parent.Queries[IdxPanel].LKEParams != null &&
                s.length() > 3 && s.substring(0, 3).equals("LKE")) {
            Values[i].RDField = true;
            s = s.substring(3);
            if (s.equals("NULL")) {
                // Lookup reset
                IDCachedRowSet LkeRS = Values[i].LkeRS;
                if (LkeRS != null) {
                    omodif = Parent.bQueries(IdxPanel).GetLKERow(-1, i, true, LkeRS, -1);
                    Values[i].SetLkeRS(null);
                    if (!omodif) {
                        Values[i].SetValue(Values[i].OrgValue);
                        Values[i].RD3Change(0);
                    }
                }
                s = null;
            }
            else if (s.equals("MORE")) {
                // Switch to interactive lookup
                Activate(i);
                Values[i].SetLkeRS(null);
                Values[i].RD3Change(0);
                s = null;
            }
            else if (!s.equals("PREC")) {
                // New selection
                String[] LKEs = ("LKE" + s).split(";");
                for (int j = 0; j < LKEs.length; j++) {
                    s = LKEs[j];
                    // A token without the prefix stops the scan and forces the lookup to refresh.
                    // Tokens that are not numbers are ignored by the empty catch.
                    if (!s.startsWith("LKE")) {
                        // Force a UpdateLookup
                        Parent.Queries[IdxPanel].UpdateLookup(0, w);
                        break;
                    }
                    try {
                        int z = Integer.parseInt(s.substring(3));
                        if (z > 0) {
                            IDCachedRowSet LkeRS = Values[i].LkeRS;
                            if (LkeRS != null) {
                                omodif = Parent.Queries[IdxPanel].GetLKERow(z, i, false, LkeRS, j);
                                if (!omodif) {
                                    Values[i].SetValue(Values[i].OrgValue);
                                    Values[i].RD3Change(0);
                                }
                            }
                            s = null;
                        }
                    }
                    catch (NumberFormatException n) { }
                }
                Values[i].SetLkeRS(null);
            }
            else {
                // Restore the previous value
                Values[i].SetValue(Values[i].OrgValue);
                Values[i].RD3Change(0);
                Values[i].SetLkeRS(null);
                s = null;
            }
        }
        // A masked password that was not retyped ends here with s empty and wasempty false, so it
        // is skipped. "****" leaves the value alone, while "" really clears it.
        if ((s != null) && (!flPass || s.length() > 0 || wasempty)) {
            boolean wasmodif = Values[i].Modified;
            if (CtrlType(i) == 4) {
                // Boolean o Triboolean
                boolean notSupportIndeterminate =
                            (Parent.MainFrm.BrowserInfo(false) == 1 && Parent.MainFrm.BrowserInfo(true) < 10) ||
                            (Parent.MainFrm.BrowserInfo(false) == 3 && Parent.MainFrm.BrowserInfo(true) < 6);
                // In status 1, "---" sets the checkbox to null. So does empty text on browsers
                // that cannot show the indeterminate state.
                if (Parent.Status() == 1 && (s.equals("---") || (s.length() == 0 && notSupportIndeterminate)))
                    omodif = Values[i].SetNewValue(new IDVariant());
                else if (Parent.Status() != 2 || s.length() != 0 || !IDL.IsNull(Values[i].Value))
                    omodif = Values[i].SetCheck(s, Parent.Status() != 1);
            }
            else if ((Flags & 0x800000) > 0 && (Parent.Status() != 1 || !iMultiCriteria))
                // Testo
                omodif = Values[i].SetNewAutoLookupValue(s);
            else
                omodif = Values[i].SetNewText(s, Parent.Status() != 1);
            // The change is traced only the first time a main-panel value changes. Values that
            // differ only in surrounding spaces are not traced, and neither is a checkbox going
            // from null to 0.
            if (!wasmodif && IdxPanel == 0 && !Values[i].Value.equals(Values[i].LastValue)) {
            	boolean IsReallyChanged = true;
            	//Valutiamo la possibilitaà che effettivamente il valore sia cambiato, ad esempio con
            	//differenze sul numero di spazi nella stringa.
            	if (Values[i].Value.Type == 5 && Values[i].LastValue.Type == 5 && Values[i].Value.stringValue().trim().equals(Values[i].LastValue.stringValue().trim())){
            		IsReallyChanged = false;
            	}
            	//Caso anomalo:
            	//un campo checkbox ha null anziché false come valore reale, ed il check richiede lo stesso valore
            	if (ValueList.size() > 0 && CtrlType(i) == 4 && Values[i].LastValue.Type==0 && Values[i].Value.intValue() ==  0 ){
            		IsReallyChanged = false;
            	} 
            	if (IsReallyChanged){
                w.DTTObj.AddMsg(3, "", 104, "PField.ProcessRequest",
                    "Row " + (Parent.AttR + 1) + " Field " + Parent.GetDTTCaption() + "." + GetDTTCaption() +
                    ": value changed from " +
                    Glb.HTMLEncode(Values[i].LastValue.toString(), true, false) +
                    " to " + Glb.HTMLEncode(Values[i].Value.toString(),
                    true, false) + " for row " + (i + 1) + (Unbound ? " (UNBOUND)" : ""));
                w.DTTObj.SetRequestName("Panel Modified", "Panel " + Parent.GetDTTCaption() + " modified", 30);
                w.DTTObj.AddTestItem(iGuid, 40, "Field " + GetDTTCaption() + " value changed", olds, i);

                if ((Flags & 0x800000) > 0) {
                    if (QueryValueSource == null) {
                        for (int i1 = 0; i1 < Parent.UQueries(); i1++)
                            if (Parent.bQueries(i1).FieldIndex == Index) {
                                QueryValueSource = Parent.bQueries(i1);
                                break;
                            }
                    }
                    w.DTTObj.AddHelpItem(0, 0, 0, 0, "Cambia il valore del campo " + GetDTTCaption() +
                            ((Tooltip != null && Tooltip.length() > 0) ? (" (" + Tooltip + ")") : "")
                            + " sulla la riga " + (i + 1) + " in " +
                            QueryValueSource.GetValueSourceValue(Values[i].Value));
                    // The query found here is used only for this message and is never kept between
                    // calls.
                    QueryValueSource = null;
                }
                else if (ValueList.size() > 0 && Values[i].ValueListIndexes.length > 0) {
                    if (CtrlType(i) == 4)
                        w.DTTObj.AddHelpItem(0, 0, 0, 0, (Values[i].ValueListIndexes[0] == ValueList.getFirst() ? "Attiva" : "Disattiva")
                                + " il checkbox nel campo " + GetDTTCaption() +
                                ((Tooltip != null && Tooltip.length() > 0) ? (" (" + Tooltip + ")") : "")
                                + " sulla la riga " + (i + 1));
                    else
                        w.DTTObj.AddHelpItem(0, 0, 0, 0, "Cambia il valore del campo " + GetDTTCaption() +
                                ((Tooltip != null && Tooltip.length() > 0) ? (" (" + Tooltip + ")") : "")
                                + " sulla la riga " + (i + 1) + " in " +
                                Values[i].GetComboName());
                }
                else
                    w.DTTObj.AddHelpItem(0, 0, 0, 0, "Cambia il valore del campo " + GetDTTCaption() +
                            ((Tooltip != null && Tooltip.length() > 0) ? (" (" + Tooltip + ")") : "")
                            + " sulla la riga " + (i + 1) + " in " +
                            Values[i].Text);
            	}
            }
            if (Unbound && Values[i].Modified && Parent.Status() != 1) {
                Parent.Queries[0].WriteUnboundValue(i, this);
            }
            // Se non devo generare le validazioni non considero il flag  FF_MODIFIED dei campi
            if (!CauseValidation && Values[i].Modified && Parent.Status() != 1) {
                Values[i].LastRDText = GetRD2Text(i);
                Values[i].Modified = false;
                omodif = false;
            }
            // On lookup panels a changed row is moved into the LKE rows and its modified flag is
            // cleared. omodif becomes false, so such rows are never marked selected below.
            if (IdxPanel > 0 && omodif) {
                // campi della zoom
                Parent.Queries[IdxPanel].AddLKERow(i);
                Values[i].LastRDText = GetRD2Text(i);
                Values[i].Modified = false;
                omodif = false;
            }
        }
        if (omodif) {
            Parent.SetRDRowSel(i, true);
            Values[i].LastRDText = GetRD2Text(i);
        }
        return omodif;
    }


} /* PField Class */
