package com.melretor.is;

import com.melretor.IDVariant;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Panel frame that builds scroll-bar tips from its sorting fields and readable descriptions of the
 * QBE criteria on its master fields.
 */
final public class IDPanel extends WebFrame implements Serializable {
    public int Flags = 0;
    public int PanelMode = -1; // Panel Mode. Browse/new/modify.
    public int NumRows = 0;
    boolean DisableNotification = false; // Disable notification to Client when position changes.
    public int AttR = 0;       // Attrr to use
    PField[] Fields;           // fields In the panel.
    PQuery[] Queries;          // queries used to get data If the panel is multirecord.
    PField[] MasterFields;      // fields marked As Master fields (invariant!!).
    ArrayList SortingList = new ArrayList();  // fields marked As Sorting fields.
    public VisAttrList VS;     // visual style defs.
    boolean RDScrollbar = false;
    // scroll tip section
    boolean RDScrolltips = false;
    boolean MustUpdateScrollTip = false;
    StringBuffer ScrollTip = new StringBuffer();
    public int ScrollTipRate = -1;

    /**
     * Each tip is stored as "row:encodedTip|", e.g. "21:...|", so rows and tips can be split on
     * ':' and '|'. The RDScrolltips flag is set on every change, including clears.
     */
    public void AddScrollTip(int Row, String Tip) {
        ScrollTip.append(Row);
        ScrollTip.append(":");
        ScrollTip.append(Glb.HTMLEncode(Tip, false, true));
        ScrollTip.append("|");
        RDScrolltips = true;
    }

    public void ClearScrollTips() {
        ScrollTip = new StringBuffer();
        RDScrolltips = true;
    }

    public void RefreshScrollTips() {
        // Scroll tips are never built when UseRD3 is on.
        if (MainFrm.ParamsObj().UseRD3) return;
        if ((Flags & 0x20000) != 0) {
            // In PanelMode 1 there are no records to sample, so the rebuild is only marked as
            // pending in MustUpdateScrollTip and the old tips are kept.
            if (PanelMode == 1) {
                // no records exist when adding!
                MustUpdateScrollTip = true;
                return; // Don't rebuild scrolltips When creating new.
            }
            MustUpdateScrollTip = false;
            RDScrollbar = true;
            // A rate of 0 returns before clearing, so existing tips are left as they are.
            if (ScrollTipRate == 0) return; // disabled.
            ClearScrollTips();
            if (ScrollTipRate == 0) return; // no need to fill.
            // With no sorting fields, or when every record fits in the view, the tips stay cleared
            // and nothing is added.
            if ((SortingList.size() <= 0) || (Queries[0].RecordCount() <= NumRows)) return; // no need to fill!
            int rate = ScrollTipRate;
            // A rate of -1 means one tip per page minus one row. For example, with 10 rows and
            // 1000 records the rate starts at 9, giving 111 tips; that is over 50, so the rate
            // becomes 1000/50 = 20. The rate is capped at 50, so more than 2500 records can still
            // give more than 50 tips.
            if (rate == -1) {
                rate = (NumRows > 1) ? NumRows - 1 : 1;
                if ((int) (Queries[0].RecordCount() / rate) > 50) {
                    rate = (int) (Queries[0].RecordCount() / 50); // maximum is 50, even If the user requests more.
                    if (rate > 50) rate = 50;
                }
            }
            // The scan moves the current record. Position, AttR and focus priority are saved here
            // and restored after the loop.
            int r = ActualPosition();
            int ar = AttR;
            int op = Parent.FocusPriority;
            Parent.FocusPriority = 2;
            int i;
            // When a step covers a whole page, the last tip points at the first row of the final
            // full page, e.g. 100 records and 10 rows give 91. Otherwise it points at the last
            // record.
            int LastTip = Queries[0].RecordCount(); // the last tip points to Last row instead of first If under.. but inside real limits.
            if (rate >= (NumRows - 1)) {
                LastTip = Queries[0].RecordCount() - NumRows + 1;
            } // don't exceed total num of rows minus view size.
            boolean DoneLastTip = false; // avoid calculating the same record twice.
            // The loop runs until it has passed the record count and has also placed the last tip.
            // Steps that reach or pass LastTip are clamped to it.
            for (i = 1; (i <= Queries[0].RecordCount()) || !DoneLastTip; i += rate) {
                if (i >= LastTip) {
                    set_ActualPosition(LastTip);
                    DoneLastTip = true;
                } else set_ActualPosition(i);
                StringBuffer tip = new StringBuffer();
                PField f;
                ListIterator lf = SortingList.listIterator();
                while (lf.hasNext()) {
                    f = (PField) lf.next();
                    String hdr = "";
                    String txt = "";
                    // A field adds its own text only when it is visible or sorted. Otherwise hdr
                    // and txt stay empty unless a lookup below fills them.
                    if (f.IsVisible(AttR, false) || (f.SortFld != -1)) {
                        // Headers longer than 20 characters use the abbreviated list header
                        // instead.
                        if (f.Header.length() > 20)
                            hdr = f.AbbrHeaderList;
                        else hdr = f.Header;
                        // look If values are in VL, decode.
                        if (f.bValues(AttR).ValueListIndexes.length > 0)
                            txt = f.bValues(AttR).ValueListIndexes[0].Name;
                        else {
                            String msk = VS.Mask(f.VisualStyle);
                            txt = f.bValues(AttR).Text;
                            // A mask of "=" means the raw text is shown. Any other mask has
                            // GetClientMask write the formatted text into t.
                            if (!msk.equals("=")) {
                                IDVariant t = new IDVariant(txt);
                                IDVariant m = new IDVariant(msk);
                                f.GetClientMask(t, m, f.bValues(AttR).Value, msk, txt, new IDVariant(), f.bValues(AttR).DynText, true);
                                txt = t.toString();
                            }
                        }
                    }
                    // look If this field is dependent on another field in the panel, to get its text (may not be visible... Ex. cities).
                    PLookupParam lp;
                    PField ff, qf;
                    int iqf;
                    // Queries[0] is the panel's own query, the one whose RecordCount drives the
                    // scan. Lookup queries start at index 1.
                    for (int iq = 1; iq < Queries.length; iq++) {
                        // Is This query dependent on e field in the panel?
                        boolean okqry = true;
                        boolean okpar = false;
                        boolean okfld = false;
                        ListIterator llp = Queries[iq].LookupParams.listIterator();
                        while (llp.hasNext()) {
                            lp = (PLookupParam) llp.next();
                            okpar = false;
                            // Parameters without a MstField are ignored. Every other parameter
                            // must match a sorting field at or before f, because the scan stops at
                            // f. okfld requires that one of them is f itself.
                            if (lp.MstField != null) {
                                // do we have This MstField?
                                ListIterator lff = SortingList.listIterator();
                                while (lff.hasNext()) {
                                    ff = (PField) lff.next();
                                    if (lp.MstField == ff) {
                                        okpar = true;
                                        if (ff == f) okfld = true; // Is This query dependent on the current field?
                                    }
                                    if (ff == f) break; // don't get parameters Is after...
                                }
                                okqry &= okpar; // all params must exist in the sort/mst field list to add a "QBE Like" description.
                            }
                        }
                        // Only the first lookup query that qualifies is used. Its visible fields
                        // are appended after the field's own text, joined with " - ".
                        if (okqry && okfld) {
                            // we have all the fields needed to calculate it!
                            for (iqf = 0; iqf < Fields.length; iqf++) {
                                qf = (PField) Fields[iqf];
                                if (qf.IdxPanel == iq) {
                                    if (qf.IsVisible(AttR, false)) {
                                        if (hdr.length() == 0) { // If no visible or sort field in main panel, take FIRST "sub" field (ex. city).
                                            if (qf.Header.length() > 20)
                                                hdr = qf.AbbrHeaderList;
                                            else hdr = qf.Header;
                                        }
                                        if (txt.length() > 0) txt = txt + " - ";
                                        if (qf.bValues(AttR).ValueListIndexes.length > 0)
                                            txt = txt + (qf.bValues(AttR).ValueListIndexes)[0].Name;
                                        else txt = txt + qf.bValues(AttR).Text;
                                    }
                                }
                            }
                            break;
                        }
                    }

                    // A field with no text adds nothing to the tip, and a tip with no fields is
                    // not stored.
                    if (txt.length() > 0) {
                        // Cut too long strings.
                        if (txt.length() > 60) txt = txt.substring(0, 57) + "...";
                        if (hdr.length() > 30) hdr = hdr.substring(0, 27) + "...";
                        tip.append("<div><span class=PST1>");
                        tip.append(hdr);
                        tip.append("</span> <span class=PST2>");
                        tip.append(txt);
                        tip.append("</span></div>");
                    }
                }
                if (tip.length() > 0) {
                    // The row key is the position actually reached, so a clamped step is keyed by
                    // LastTip.
                    AddScrollTip(ActualPosition(), tip.toString());
                }
            }
            // go back to the original position
            ScrollRecTo(r - ar, MainFrm);
            DisableNotification = false;
            set_ActualPosition(r);
            Parent.FocusPriority = op;
        }
    } // RefreshScrollTips()

    /**
     * Returns QBE HTML tips for panel.
     */
     String GetQBETips() {
        // HTML output is the default.
        return GetQBETips(true);
    } // GetQBETips
    /**
     * Returns QBE tips for panel.
     */
     String GetQBETips(boolean UseHTML) {
        StringBuffer qt = new StringBuffer();
        // The buffer starts with "<table>". If nothing follows it, it is emptied at the end, so an
        // empty result is "" in both modes.
        if (UseHTML) qt.append("<table>");
        // Tips are produced only when Status() is 1. Each master field's LastQBE is split into
        // criteria counted by ncrit.
        if (Status() == 1) {
            for (int i = 0; i < UMaster(); i++) {
                PField f = MasterFields[i];
                String qbe = f.LastQBE;
                // For DO_ID fields the leading '=' and the comparison prefixes are not
                // interpreted. The criterion is always treated as an equality, and the raw value
                // is left out.
                boolean DocID = f.HasConcept("DO_ID"); // don't explain DO_ID
                String txt = "";
                String hdr = "";
                // Only visible fields get a header here. A field that ends with no header is
                // skipped, unless a lookup supplies one.
                if (f.IsVisible(0)) {
                    if (f.Header.length() > 20)
                        hdr = f.AbbrHeaderList;
                    else hdr = f.Header;
                }
                int ncrit = 0;
                while (qbe.length() > 0) {
                    String cri = qbe;
                    boolean ugu = false; // equality criterion
                    boolean tugu = false; // True ugu.
                    // A leading '=' on the first criterion takes the whole rest of LastQBE as one
                    // literal value, separators included, e.g. "=a" plus separator plus "b". tugu
                    // marks an explicit '=', which turns off range and like interpretation.
                    if ((qbe.charAt(0) == '=') && (qbe.length() != 1) && (ncrit == 0) && (!DocID)) {
                        ugu = true;
                        tugu = true;
                        cri = qbe.substring(1);
                        qbe = "";
                    } else {
                        int p1 = qbe.indexOf(f.GetQBESep());
                        if (p1 >= 0) {
                            cri = qbe.substring(0, p1);
                            qbe = qbe.substring(p1 + 1);
                        } else {
                            cri = qbe;
                            qbe = "";
                        }
                        // In later criteria a leading '=' is stripped the same way, but only from
                        // that single criterion.
                        if ((ncrit > 0) && (cri.length() > 1) && (cri.charAt(0) == '=')) {
                            ugu = true;
                            tugu = true;
                            cri = cri.substring(1);
                        }
                    }
                    // Successive criteria for one field are joined with the "oppure" constant.
                    if (txt.length() > 0) txt = txt + " " + MainFrm.RTCObj.GetConst("A3A75694-D0CE-479D-B528-F07FDEC0C0F5", "oppure") + " ";
                    // Maggiore di o uguale a Minore di o uguale a,
                    if ((cri.length() > 0) && (!ugu) && (!DocID)) {
                        ugu = true;
                        if ((cri.length() > 1) && (cri.charAt(0) == '>')) {
                            ugu = false;
                            // QBETrueLessThan selects the strict wording instead of the "or equal"
                            // one.
                            if (MainFrm.ParamsObj().QBETrueLessThan)
                                txt = txt + MainFrm.RTCObj.GetConst("03626A3B-2AF0-4173-ACB8-C14B88D40941", "è maggiore di");
                            else
                                txt = txt + MainFrm.RTCObj.GetConst("755EF020-4A09-4C36-8143-DB00D11D12E9", "è maggiore o uguale a");
                            txt = txt + ((UseHTML) ? " <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1))) + "</span>" : (" " + DecodeValueList(f, cri.substring(1))));
                        }
                        if ((cri.length() > 1) && (cri.charAt(0) == '<')) {
                            ugu = false;
                            if (MainFrm.ParamsObj().QBETrueLessThan)
                                txt = txt + MainFrm.RTCObj.GetConst("7E18E4CD-EEA8-45db-91B1-F15590AACCE8", "è minore di");
                            else
                                txt = txt + MainFrm.RTCObj.GetConst("255523FA-4C5A-4BA5-ABA1-6F2566681044", "è minore o uguale a");
                            txt = txt + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(1))));
                        }
                        if ((cri.length() == 1) && (cri.charAt(0) == '.')) {
                            ugu = false;
                            txt = txt + MainFrm.RTCObj.GetConst("E2A280F0-71A5-4FC8-8825-35C6CA4890F1", "ha un valore");
                        }
                        if ((cri.length() == 1) && (cri.charAt(0) == '!')) {
                            ugu = false;
                            txt = txt + MainFrm.RTCObj.GetConst("17A9DC7A-9763-49D8-98E5-0450C364ED11", "non ha un valore");
                        }
                        if ((cri.length() > 1) && (cri.charAt(0) == '#')) {
                            String t = "";
                            ugu = false;
                            t = MainFrm.RTCObj.GetConst("524DF288-90C3-45AE-9934-831D88F92FB1", "è diverso da") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(1))));
                            // For a '#' criterion on a QBELike field of data class 3, wildcards
                            // decide the wording. "*x" gives "non finisce per", "x*" gives "non
                            // comincia per", and "*x*" gives "non contiene". With no wildcard,
                            // PanelsLikeMode decides. '%' works like '*'.
                            if ((Glb.ClassDT(f.DataType) == 3) && f.QBELike) {
                                cri = cri.substring(1); // eat the #
                                if (MainFrm.ParamsObj().PanelsLikeMode == Glb.PAN_LIKESTARTS)
                                    t = MainFrm.RTCObj.GetConst("28784B70-22BB-46CE-AA32-F9557EF5F31C", "non comincia per") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                                else
                                    t = MainFrm.RTCObj.GetConst("5C7BF51B-0B50-40E5-83BA-BCBE1D0B0F6A", "non contiene") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                                // ignore first and last * / %
                                if (cri.length() > 0) {
                                    // look at first char.
                                    boolean b = false; // use inverse interpretation
                                    if ((cri.charAt(0) == '*') || (cri.charAt(0) == '%')) {
                                        t = MainFrm.RTCObj.GetConst("20E397D4-07A3-4718-B95A-A518C6FF8C4E", "non finisce per") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(1))));
                                        b = true;
                                    }
                                    // look at last char.
                                    if ((cri.length() > 1) && ((cri.charAt(cri.length() - 1) == '*') || (cri.charAt(cri.length() - 1) == '%'))) {
                                        // using inverse interpretation?
                                        if (b)
                                            t = MainFrm.RTCObj.GetConst("5C7BF51B-0B50-40E5-83BA-BCBE1D0B0F6A", "non contiene") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1, cri.length() - 1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(1, cri.length() - 1))));
                                        else
                                            t = MainFrm.RTCObj.GetConst("28784B70-22BB-46CE-AA32-F9557EF5F31C", "non comincia per") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(0, cri.length() - 1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(0, cri.length() - 1))));
                                    }
                                }
                            }
                            txt = txt + t;
                        }
                    }
                    // Range detection runs only for an implicit equality with exactly one ':'.
                    // "1:5" gives a "between" text, "1:" gives ">=", ":5" gives "<=", and ":"
                    // alone adds nothing. Two or more colons keep it an equality.
                    if (ugu && !tugu) {
                        String t = "";
                        t = MainFrm.RTCObj.GetConst("62D62032-E653-4712-A3E0-78DC03F01E95", "è uguale a") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                        // check If it's a range
                        int p1 = cri.indexOf(':');
                        int p2 = cri.indexOf(':', p1 + 1);
                        if ((p1 >= 0) && (p2 < 0)) {
                            // single ":" is only ok
                            String par1 = cri.substring(0, p1);
                            String par2 = cri.substring(p1 + 1);
                            if ((par1.length() > 0) && (par2.length() > 0)) {
                                txt = txt + MainFrm.RTCObj.GetConst("601AE10A-5A84-47C7-866F-63D00A647A4C", "è compreso fra");
                                txt = txt + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, par1)) + "</span>") : (" " + DecodeValueList(f, par1)));
                                txt = txt + MainFrm.RTCObj.GetConst("9FC92BC2-DF56-44DB-B89E-727D25C6812D", " e");
                                txt = txt + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, par2)) + "</span>") : (" " + DecodeValueList(f, par2)));
                            } else {
                                if (par1.length() > 0) {
                                    txt = txt + MainFrm.RTCObj.GetConst("755EF020-4A09-4C36-8143-DB00D11D12E9", "è maggiore o uguale a");
                                    txt = txt + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, par1)) + "</span>") : (" " + DecodeValueList(f, par1)));
                                } else {
                                    if (par2.length() > 0) {
                                        txt = txt + MainFrm.RTCObj.GetConst("255523FA-4C5A-4BA5-ABA1-6F2566681044", "è minore o uguale a");
                                        txt = txt + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, par2)) + "</span>") : (" " + DecodeValueList(f, par2)));
                                    }
                                }
                            }
                            ugu = false;
                        }
                    }
                    if (ugu || DocID) {
                        // A field without a value list but with flag 0x800000 is decoded through
                        // the query whose FieldIndex matches it. If no query matches, nothing is
                        // added.
                        if (f.ValueList.size() <= 0) {
                            if ((f.Flags & 0x800000) != 0) {
                                PQuery pq = null;
                                for (int ii = 0; ii < Queries.length; ii++) {
                                    if (Queries[ii].FieldIndex == f.Index) {
                                        pq = Queries[ii];
                                        break;
                                    }
                                }
                                if (pq != null)
                                    txt = txt + MainFrm.RTCObj.GetConst("62D62032-E653-4712-A3E0-78DC03F01E95", "è uguale a") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(pq.GetValueSourceValue(new IDVariant(cri)).toString()) + "</span>") : (" " + pq.GetValueSourceValue(new IDVariant(cri)).toString()));
                            } else {
                                String t = "";
                                t = MainFrm.RTCObj.GetConst("62D62032-E653-4712-A3E0-78DC03F01E95", "è uguale a");
                                if (f.IsVisible(0) && (!DocID)) t = t + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                                boolean deco = false;
                                // look If this field is dependent on another field in the panel, to get its text (may not be visible... Ex. cities).
                                PQuery pq;
                                PLookupParam lp;
                                PField ff, qf;
                                int iqf;
                                // The lookup check below matches parameters against all panel
                                // fields up to f, not against the sorting list.
                                for (int iq = 1; iq < Queries.length; iq++) {
                                    // Is This query dependent on e field in the panel?
                                    pq = Queries[iq];

                                    boolean okqry = true;
                                    boolean okpar = false;
                                    boolean okfld = false;
                                    ListIterator llp = pq.LookupParams.listIterator();
                                    while (llp.hasNext()) {
                                        lp = (PLookupParam) llp.next();
                                        okpar = false;
                                        if (lp.MstField != null) {
                                            // do we have This MstField?
                                            for (int lff = 0; lff < Fields.length; lff++) {
                                                ff = Fields[lff];
                                                if (lp.MstField == ff) {
                                                    okpar = true;
                                                    if (ff == f) okfld = true; // Is This query dependent on the current field?
                                                }
                                                if (ff == f) break; // don't get parameters Is after...
                                            }
                                            okqry &= okpar; // all params must exist in the sort/mst field list to add a "QBE Like" description.
                                        }
                                    }

                                    if (okqry && okfld) {
                                        // we have all the fields needed to calculate it!
                                        boolean trat = f.IsVisible(0) && (!DocID);
                                        for (iqf = 0; iqf < Fields.length; iqf++) {
                                            qf = Fields[iqf];
                                            if (qf.IdxPanel == iq) {
                                                if (qf.IsVisible(AttR, false)) {
                                                    t = t + (trat ? " - " : " ");
                                                    if (hdr.length() == 0) { // If no visible or sort field in main panel, take FIRST "sub" field (ex. city).
                                                        if (qf.Header.length() > 20)
                                                            hdr = qf.AbbrHeaderList;
                                                        else hdr = qf.Header;
                                                    }
                                                    if (qf.bValues(AttR).ValueListIndexes.length > 0) {
                                                        // decode from value list.
                                                        String text = "";
                                                        for (int j = 0; j < qf.bValues(AttR).ValueListIndexes.length; j++) {
                                                            PVLItem v = (qf.bValues(AttR).ValueListIndexes)[j];
                                                            // If several value list items match, the last one
                                                            // wins.
                                                            if (v.Value.equals(qf.bValues(AttR).Value)) text = v.Name;
                                                        }
                                                        t = t + ((UseHTML) ? ("<span>" + Glb.HTMLEncode(text) + "</span>") : text);
                                                    } else // use the text of the field
                                                    {
                                                        String value = qf.bValues(AttR).Text;
                                                        // handle multicriteria
                                                        if (f.iMultiCriteria) {
                                                            String[] vv = value.split(MainFrm.ComboNameSep);
                                                            value = (ncrit < vv.length) ? vv[ncrit] : "";
                                                        }
                                                        t = t + ((UseHTML) ? ("<span>" + Glb.HTMLEncode(value) + "</span>") : value);
                                                    }
                                                    trat = true;
                                                    deco = true; // avoid else.
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                                // Like wording is applied only when no lookup text was added and
                                // the '=' was not explicit.
                                if (!deco && !tugu) {
                                    // don't explore if using = !
                                    // Not linked to another field.
                                    if ((Glb.ClassDT(f.DataType) == 3) && f.QBELike && (cri.length() > 0)) {
                                        // check If it's not a "like" search.
                                        if (MainFrm.ParamsObj().PanelsLikeMode == Glb.PAN_LIKESTARTS)
                                            t = MainFrm.RTCObj.GetConst("7AF4A3F7-0A4B-4FE1-A585-60370C8C2B6A", "comincia per") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                                        else
                                            t = MainFrm.RTCObj.GetConst("550320A9-DFB1-4B60-B3C5-329E49D1DF3F", "contiene") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                                        // ignore first and last * / %
                                        // look at first char.
                                        boolean b = false; // use inverse interpretation
                                        if ((cri.charAt(0) == '*') || (cri.charAt(0) == '%')) {
                                            t = MainFrm.RTCObj.GetConst("379B2DB2-4FCA-4AD6-978C-410DAF5CD89D", "finisce per") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(1))));
                                            b = true;
                                        }
                                        // look at last char.
                                        if ((cri.length() > 1) && ((cri.charAt(cri.length() - 1) == '*') || (cri.charAt(cri.length() - 1) == '%'))) {
                                            // using inverse interpretation?
                                            if (b)
                                                t = MainFrm.RTCObj.GetConst("550320A9-DFB1-4B60-B3C5-329E49D1DF3F", "contiene") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1, cri.length() - 1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(1, cri.length() - 1))));
                                            else
                                                t = MainFrm.RTCObj.GetConst("7AF4A3F7-0A4B-4FE1-A585-60370C8C2B6A", "comincia per") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(0, cri.length() - 1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(0, cri.length() - 1))));
                                        }
                                    }
                                }
                                txt = txt + t;
                            }
                        } else {
                            // Fields with a value list show the decoded name of the value.
                            txt = txt + MainFrm.RTCObj.GetConst("62D62032-E653-4712-A3E0-78DC03F01E95", "è uguale a") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                        }
                    }
                    ncrit++;
                }
                // A field is listed only when it has both a description and a header.
                if ((txt.length() > 0) && (hdr.length() > 0))
                    // ignore fields without visible description
                {
                    if (UseHTML) {
                        qt.append("<tr><td class=QBEF1>");
                        qt.append(hdr);
                        qt.append("</td><td class=QBEF2>");
                        qt.append(txt);
                        qt.append("</td></tr>");
                    } else {
                        // Plain-text form is "hdr : txt. " per field.
                        qt.append(hdr + " : ");
                        qt.append(txt + ". ");
                    }
                }
            }
        }
        if (UseHTML) {
            if (qt.length() > 7) // 7 = length of "<table>"
                qt.append("</table>");
            else qt.delete(0, qt.length()); // nothing but the opening tag.
        }
        return qt.toString();
    } // GetQBETips

    /**
     * Returns the name of the first value list item whose value, as a string, equals cri. With no
     * match it returns cri unchanged.
     */
    private String DecodeValueList(PField f, String cri) {
        ListIterator ie = f.ValueList.listIterator();
        PVLItem v;
        while (ie.hasNext()) {
            v = (PVLItem) ie.next();
            // cri value is always a string.
            if (v.Value.toString().equals(cri)) return v.Name; // shouldn't be more values!
        }
        return cri;
    } // DecodeValueList

    /**
     * Returns -1 for an index outside 0 to UFields()-1.
     */
    public int GetFieldPage(int FldIdx) {
        if ((FldIdx >= 0) && (FldIdx < UFields())) return bFields(FldIdx).Page;
        else return -1;
    }

    public String getDebugInfo(int detailLevel, String extra) {
        IDVariant v = null;
        int i = FindField(extra);
        // Only an index above zero gets a value. Otherwise the result is "".
        if (i > 0) {
            v = FieldValue(i);
        }
        if (v != null)
           return v.getDebugInfo(0, "");
        else
            return "";
    }

} // class IDPanel
