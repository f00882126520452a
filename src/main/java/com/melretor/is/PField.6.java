package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDDocument;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;

public final class PField implements Serializable {

    IDPanel Parent;
    int Index;
    int VisualStyle;
    int Flags;
    String Header = "";
    String AbbrHeaderList = "";
    String AbbrHeaderForm = "";
    public String iGuid;
    int Page;
    int Group;
    public int IdxPanel = -1;
    String Code = "";
    int DataType;
    int MaxLength;
    int vScale;
    boolean QBEEnabled = true;
    int MaxAutoShowSize = 51200;/*Max Automatic Show Size*/
    PValue[] Values = new PValue[0];
    int RSIdx = -1;
    int ImdbIdx = -2; // -2 Not Initialized, -1 not found
    PQuery QueryValueSource;
    boolean Unbound = false;
    boolean CauseValidation = true;
    boolean IsNamed = false; /* this field is a Metadata Named Property*/
    boolean IsExtended = false;
    int Transformation = 0;
    String TrFormat = "";
    int TrOffset = 0;

    void ClearBuffer(boolean flLKE) {
        // Parent.ValidatingRow points at each row while that row is cleared, and the caller's row
        // is restored afterwards.
        int vr = Parent.ValidatingRow;
        for (int i = 0; i < Values.length; i++) {
            Parent.ValidatingRow = i;
            Values[i].Clear(flLKE);
        }
        Parent.ValidatingRow = vr;
    }

    void SetBuffer(int riga, IDCachedRowSet RS, PQuery q) {
        // This call must come first. It resolves and caches RSIdx from RS, and the later
        // GetRSIdx(null) calls only read the cached value.
        GetRSIdx(RS);
        if (DataType == 10) {
            Values[riga].SetValue(new IDVariant(q.GetBlobFromCache(Index, GetRSIdx(null), MaxAutoShowSize)));
            Values[riga].SetOriginal();
        } else {
            try {
                Values[riga].SetValue(Glb.GetTD(RS.Get(GetRSIdx(null)), Transformation, TrFormat, TrOffset, MaxLength));
            } catch (SQLException s) {
            }
            // Widen MaxLength so the loaded text fits. For numeric types a leading minus and a
            // decimal point are not counted: "-123.45" is 7 characters but counts as 5, so
            // MaxLength 4 becomes 5.
            if (Values[riga].Text.length() > MaxLength) {
                if (Glb.ClassDT(DataType) == 1) {
                    int vmax = Values[riga].Text.length();
                    if (Values[riga].Text.substring(0, 1).equals("-")) {
                        vmax--;
                    }
                    if (Values[riga].Text.indexOf(".") != -1) {
                        vmax--;
                    }
                    // RD3Change(13) is raised only when MaxLength actually grows.
                    if (vmax > MaxLength) {
                        MaxLength = vmax;
                        RD3Change(13);
                    }
                } else {
                    MaxLength = Values[riga].Text.length();
                    RD3Change(13);
                }
            }
            Values[riga].SetOriginal();
        }
        // When Value holds a BigDecimal (type 4), apply vScale with HALF_DOWN. With vScale 2,
        // 2.345 becomes 2.34 and 2.346 becomes 2.35. This runs after SetOriginal.
        if (Values[riga].Value.Type == 4 && vScale > 0) {
            Values[riga].Value.Value = ((BigDecimal) Values[riga].Value.Value).setScale(vScale, BigDecimal.ROUND_HALF_DOWN);
        }
    }

    void SetIMDBBuffer(int riga, int IMDBDataSource, PQuery q) {
        // GetRSIMDBIdx caches the IMDB column in RSIdx, which is why the GetRSIdx(null) calls
        // below return that column. RSIdx is one cache shared with the row-set and document
        // lookups, and it is only resolved while it is still -1.
        GetRSIMDBIdx(IMDBDataSource);
        if (DataType == 10) {
            Values[riga].SetValue(new IDVariant(q.GetBlobFromCache(Index, GetRSIdx(null), MaxAutoShowSize)));
            Values[riga].SetOriginal();
        } else {
            Values[riga].SetValue(Parent.IMDB.Value(IMDBDataSource, GetRSIdx(null), 10));
            Values[riga].SetOriginal();
            if (Values[riga].Text.length() > MaxLength) {
                if (Glb.ClassDT(DataType) == 1) {
                    int vmax = Values[riga].Text.length();
                    if (Values[riga].Text.substring(0, 1).equals("-")) {
                        vmax--;
                    }
                    if (Values[riga].Text.indexOf(".") != -1) {
                        vmax--;
                    }
                    if (vmax > MaxLength) {
                        MaxLength = vmax;
                        RD3Change(13);
                    }
                } else {
                    MaxLength = Values[riga].Text.length();
                    RD3Change(13);
                }
            }
        }
    }

    public void SetDOBuffer(int riga, IDDocument Document, PQuery q) {
        SetDOBuffer(riga, Document, q, -1);
    }
    public void SetDOBuffer(int riga, IDDocument Document, PQuery q, int giro) {
        int idx = GetDOIdx(Document);
        if (DataType == 10) {
            Values[riga].SetValue(new IDVariant(q.GetBlobFromCache(Index, GetRSIdx(null), MaxAutoShowSize)));
            Values[riga].RD3Change(0);
            Values[riga].SetOriginal();
        } else {
            IDVariant NewValue = null;
            // An index below 1 means this is not a regular property. A named property supplies the
            // value; otherwise Code itself is used as a constant value.
            if (idx < 1) {
                if (IsNamed) {
                    NewValue = Document.GetNamedPropertyValue(Code);
                } else {
                    NewValue = new IDVariant(Code);
                }
            } else {
                NewValue = Document.GetPropByIndex(idx);
            }
            // With giro > 0 the new property text is appended to the row's current text after
            // ComboNameSep, so "A" followed by "B" gives "A" + sep + "B". With the default giro of
            // -1 the value is replaced.
            if (giro >0) NewValue = new IDVariant(Values[riga].Text + Parent.MainFrm.ComboNameSep + NewValue.stringValue());
            Values[riga].SetValue(NewValue);

            Values[riga].SetOriginal();
            if (Values[riga].Text.length() > MaxLength) {
                if (Glb.ClassDT(DataType) == 1) {
                    int vmax = Values[riga].Text.length();
                    if (Values[riga].Text.substring(0, 1).equals("-")) {
                        vmax--;
                    }
                    if (Values[riga].Text.indexOf(".") != -1) {
                        vmax--;
                    }
                    if (vmax > MaxLength) {
                        MaxLength = vmax;
                        RD3Change(13);
                    }
                } else {
                    MaxLength = Values[riga].Text.length();
                    RD3Change(13);
                }
            }
        }
    }

    int GetRSIdx(IDCachedRowSet RS) {
        String ac;
        // Transformations 3 and 6 read the column named in TrFormat instead of Code.
        if (Transformation == 3 ||
                Transformation == 6) {
            ac = TrFormat;
        } else {
            ac = Code;
        }
        if (RS != null && RSIdx == -1) {
            try {
                RSIdx = RS.findColumn(ac);
            } catch (SQLException s) {
            }

        }
        // If the exact name is not found, retry with the name in upper case. Both lookups are
        // skipped once RSIdx is known.
        if (RS != null && RSIdx == -1) {
            try {
                RSIdx = RS.findColumn(ac.toUpperCase());
            } catch (SQLException s) {
            }
        }
        // The unbound flag is pushed to the row set on every call that passes a non-null RS.
        if (RS != null && RSIdx != -1) {
            RS.setColUnbound(RSIdx, Unbound);
        }
        return RSIdx;
    }

    int GetRSIMDBIdx(int IMDBDataSource) {
        if (RSIdx == -1) {
            RSIdx = Parent.IMDB.FldByCode(IMDBDataSource, Code);
        }
        return RSIdx;
    }

    public PValue bValues(int i) {
        return Values[i];
    }

    int UValues() {
        return Values.length;
    }

    int GetIMDBIdx() {
        // Resolved only once. It stays -1 when the panel has no master table, and a later
        // MstTblIndex does not change it.
        if (ImdbIdx == -2) {
            if (Parent.MstTblIndex > -1) {
                ImdbIdx = Parent.IMDB.FldByCode(Parent.MstTblIndex, Code);
            } else {
                ImdbIdx = -1;
            }
        }
        return ImdbIdx;
    }

    public int GetDOIdx(IDDocument Document) {
        if (RSIdx == -1 && Document != null) {
            RSIdx = Document.GetPropIndex(Code);
            if (RSIdx < 1) {
                RSIdx = Document.GetPropertyIndex(Code);
            }
            // The document returned no index for Code. If a named-property definition exists, it
            // overrides IsNamed and DataType, and optionally MaxLength, vScale and the three
            // headers. Each change is signalled with RD3Change.
            if (RSIdx < 1) {
                // not a regular property: look for a named property definition
                DOMDProp mdp = Document.GetNamedPropertyDefinition(Code);
                if (mdp.DataType != 0) {
                    IsNamed = true;
                    DataType = mdp.DataType;
                    RD3Change(12);
                    if (mdp.MaxLength != 0) {
                        MaxLength = mdp.MaxLength;
                        vScale = mdp.vScale;
                        RD3Change(13);
                        RD3Change(47);
                    }
                    if (mdp.UIName != null && mdp.UIName.length() > 0) {
                        Header = mdp.UIName;
                        AbbrHeaderForm = mdp.UIName;
                        AbbrHeaderList = mdp.UIName;
                        RD3Change(8);
                        RD3Change(28);
                        RD3Change(16);
                    }
                }
            }
        }
        return RSIdx;
    }

    boolean UpdateField() {
        return UpdateField(null);
    }

    boolean UpdateField(IDVariant NewValue) {
        return UpdateField(NewValue, Parent.AttR);
    }

    boolean UpdateField(int r) {
        return UpdateField(null, r);
    }

    public boolean UpdateField(IDVariant NewValue, int AttR) {
        // Out-of-range rows are ignored. A null NewValue means the value is re-read from the
        // master IMDB table, and fails if the field is not there.
        if (AttR < 0 || AttR >= Values.length) {
            return false;
        }
        IDVariant v;
        if (NewValue == null) {
            GetIMDBIdx();
            if (ImdbIdx < 0) {
                return false;
            }
            v = Parent.IMDB.Value(Parent.MstTblIndex, ImdbIdx, 0);
        } else {
            v = NewValue;
        }
        IDVariant v1 = Values[AttR].Value;
        // Nothing happens and false is returned when the value is unchanged.
        if (!v.equals(v1)) {
            boolean omodif = Values[AttR].SetNewValue(v);
            if ((Flags & 0x800000) != 0) {
                // Only the first query bound to this field refreshes its lookup.
                for (int i = 0; i < Parent.UQueries(); i++) {
                    if (Parent.bQueries(i).FieldIndex == Index) {
                        Parent.bQueries(i).UpdateLookup(AttR, Parent.MainFrm);
                        break;
                    }
                }
            }
            if (Parent.MainFrm != null) {
                Parent.MainFrm.DTTObj.AddMsg(3, "",
                        103, "PField.UpdateField",
                        "Row " + (AttR + 1) + " Field " + Parent.GetDTTCaption() + "." + GetDTTCaption() +
                        ": value changed from " + v1.toString() + " to " + v.toString());
            }
            // Unbound values are written back only for real modifications, and never while the
            // panel is in search status (1).
            if (Unbound && Values[AttR].Modified && Parent.Status() != 1) {
                Parent.Queries[0].WriteUnboundValue(AttR, this);
            }
            // A field that does not cause validation keeps its new value but reports no
            // modification.
            if (!CauseValidation && Values[AttR].Modified && Parent.Status() != 1) {
                Values[AttR].Modified = false;
                omodif = false;
            }
            return omodif;
        }
        return false;
    }

    void DeleteBlob(WebEntryPoint w) {
        PBlobCache b = Parent.bQueries(0).GetBlobData(Index, Values[Parent.AttR].Value.intValue());
        if (b != null) {
            Parent.bQueries(0).DeleteBlob(w, b);
            Values[Parent.AttR].RD3Change(0);
        }
    }

    void ValidateCell(int nRow) {
        IDVariant Cancel = new IDVariant();
        if (IdxPanel != 0) return;
        // These are captured before ClearError, which would reset them.
        boolean NotValidated = Values[nRow].NotValidated;
        boolean IsError = Values[nRow].IsError();
        Values[nRow].ClearError();
        int n = Parent.bQueries(0).RecordCount();
        // m > n means the row lies past the record count, which is a new record not yet saved.
        int m = Parent.bQueries(0).GetAttRecNumber() + nRow;
        if (Values[nRow].Modified ||
                NotValidated || IsError || (m > n)) {
            Parent.FireValidateCell(
                    new IDVariant(Index),
                    new IDVariant(Values[nRow].Modified),
                    Cancel,
                    new IDVariant(Values[nRow].LastModified),
                    new IDVariant(true),
                    new IDVariant(m > n));
        }
        // This is the required-value check. It applies only when flag 0x4000 is clear, the value
        // is null, the cell is enabled, the row was not marked NotValidated, and the panel is not
        // a document panel unless the field is extended.
        if ((Flags & 0x4000) == 0 && IDL.IsNull(Values[nRow].Value) &&
                IsEnabled(nRow, false) && !NotValidated && (!Parent.bQueries(0).IsDO || IsExtended)) {
            if (Parent.CanAddErrMsg(nRow, 2))
                Values[nRow].SetError(Parent.MainFrm.RTCObj.GetConst(
                        "A61E8784-7812-44E2-9001-937ED881302F",
                        "E' necessario inserire un valore"),
                        1);

            if (Parent.CanAddErrMsg(nRow)) {
                ((IDPanel) Parent).Parent.SetMessage(this, 3, Values[nRow].GetErrorText(), "",
                        "VAL", Parent.NumRows > 1 ? nRow + 1 : 0, false);
                if (IsPresent() && IsVisible(nRow)) {
                    // Focus is moved to the field only if nothing else has claimed focus priority.
                    if (((IDPanel) Parent).Parent.FocusPriority == 0) {
                        Parent.SetInput(nRow, Index, 1, false);
                    }
                }
            }

            Parent.MainFrm.DTTObj.AddMsg(2, iGuid,
                    181, "PField.ValidateCell",
                    "Panel " + Parent.GetDTTCaption() + ": error for field " + GetDTTCaption() + " at row " + (nRow + 1) + " - " + Values[nRow].GetErrorText());
        }
    }

    int GetVisualStyle(int nRow) {
        // -1 means the row inherits the field's style.
        if (Values[nRow].VisualStyle == -1) {
            return VisualStyle;
        } else {
            return Values[nRow].VisualStyle;
        }
    }

    public boolean IsVisible(int nRow) {
        return IsVisible(nRow, true);
    }

    boolean IsVisible(int nRow, boolean CheckDP) {
        if (Page != -1 && (Parent.bPages(Page).Flags & 2) == 0) {
            return false;
        }
        if (Group != -1 && (Parent.bGroups(Group).Flags & 2) == 0) {
            return false;
        }
        if ((Flags & 2) == 0) {
            return false;
        }
        // The per-row override is used only when CheckDP is true. Reaching the else branch always
        // returns true, since bit 2 was checked above.
        if (Values[nRow].Visible != -1 && CheckDP) {
            return Values[nRow].Visible == 1;
        } else {
            return (Flags & 2) != 0;
        }
    }

    public boolean IsEnabled(int nRow) {
        return IsEnabled(nRow, false, false);
    }

    boolean IsEnabled(int nRow, boolean FlColor) {
        return IsEnabled(nRow, FlColor, false);
    }

    boolean IsEnabled(int nRow, boolean FlColor, boolean flLookup) {
        // Panel-less fields (IdxPanel < 0) and lookup fields whose query has no LKEParams are
        // disabled unless the caller is checking for lookup activation.
        if (IdxPanel < 0 && !flLookup) {
            return false;
        }
        if (IdxPanel > 0 && !flLookup && Parent.Queries[IdxPanel].LKEParams == null) {
            return false;
        }
        if (IsVisible(nRow) == false) {
            return false;
        }
        if (Parent.Status() == 1) {
            return (Parent.Flags & 0x1000000) != 0
                    && (nRow == 0) && QBEEnabled;   // only the first row accepts search values
        } else {
            int n = Parent.bQueries(0).RecordCount();
            int m = Parent.bQueries(0).GetAttRecNumber() + nRow;

            // FlColor skips the record-availability checks below, so a cell can be styled as
            // enabled even where editing is not allowed.
            if (m > n && (Parent.Flags & 0x800000) == 0 && !FlColor) {
                return false; //field is not available for New record
            }
            if (m <= n && (Parent.Flags & 0x200000) == 0 && !FlColor && (!Parent.IsDO() ||
                    (Parent.GetDocument(nRow) != null && (!Parent.GetDocument(nRow).Inserted() || (Parent.Flags & 0x800000) == 0)))) {
                return false; //field is not available for existing record
            }
            if (DataType == 10 && (m > n || Parent.iStatus != 2) && !FlColor) {
                return false; //BLOB fields are disabled when not editing or for new records
            }
            if (Unbound && m > n && !FlColor) {
                return false; // Unbound field not available for new records
            }
            if (Parent.Locked()) {
                // A locked panel disables only fields that cause validation.
                if (CauseValidation) {
                    return false;
                }
            }

            if (Page != -1 && (Parent.bPages(Page).Flags & 1) == 0) {
                return false;
            }

            if (Group != -1 && (Parent.bGroups(Group).Flags & 1) == 0) {
                return false;
            }

            if ((Flags & 1) == 0) {
                return false;
            }

            // -1 means no per-row override, and at this point the field-level flag is already
            // known to be set.
            if (Values[nRow].Enabled == -1) {
                return (Flags & 1) != 0;
            } else {
                return Values[nRow].Enabled == 1;
            }
        }
    }

    public boolean IsEnabledButton() {
        // Only fields outside any panel can be buttons, and they must use control type 6.
        if (IdxPanel >= 0) {
            return false;
        }

        if ((Flags & 1) == 0) {
            if ((Flags & 0x1000000) != 0) {
                return false;
            }
        }

        // this for button fields present in master data
        if (Parent.VS.ControlType(this.VisualStyle) == 6) {
            return true;
        } else {
            return false;
        }
    }

    void ResetDynProp() {
        for (int i = 0; i < Values.length; i++) {
            Values[i].ClearDynProp();
        }
    }

    boolean CanActivate(int nRow) {
        return CanActivate(nRow, true);
    }

    boolean CanActivate(int nRow, boolean flVS) {
        boolean e = IsEnabled(nRow, false, true);

        // Lookup-enabled state is used here, so panel restrictions do not block lookup activation.
        if ((Flags & 0x1000000) != 0 && !e) {

            return false;
        }
        if ((VisFlags(nRow) & 0x200000) != 0) {
            return true;
        }
        if ((Flags & 0x1000) != 0) {
            return true;
        }
        if (e && flVS) {
            for (int i = 0; i < Parent.UQueries(); i++) {
                if (Parent.bQueries(i).FieldIndex == Index && (Flags & 0x800000) == 0) {
                    return true;
                }
            }

        }
        return false;
    }

    boolean CouldActivate(int nRow) {
        if ((VisFlags(nRow) & 0x200000) != 0) {
            return true;
        }
        if ((Flags & 0x1000) != 0) {
            return true;
        }
        for (int i = 0; i < Parent.UQueries(); i++) {
            if (Parent.bQueries(i).FieldIndex == Index && (Flags & 0x800000) == 0) {
                return true;
            }
        }
        return false;
    }

    void Activate(int nRow) {
        IDDocument d = null;
        DOMDObj MD = null;
        DOMDObj MS = null;
        DOMDProp MDP = null;
        PField pf = null;

        // An enabled field bound to a lookup query activates that query and returns before any
        // document or event handling.
        if (IsEnabled(nRow, false) && (Flags & 0x1000) == 0) {
            for (int i = 0; i < Parent.UQueries(); i++) {
                if (Parent.bQueries(i).FieldIndex == Index) {
                    QueryValueSource = Parent.bQueries(i);
                    Values[nRow].RD3Change(9);
                    return;
                }
            }
        }

        // The activated document and properties are reset on every activation, so stale values are
        // never kept.
        if (Parent.MainFrm != null) {
            Parent.MainFrm.ActivedDocument = null;
            Parent.MainFrm.ActivedProperty = null;
            Parent.MainFrm.ActivedExtProperty = null;
        }

        d = Parent.GetDocument(nRow);
        if (d != null && (Parent.MainFrm != null) && (IdxPanel >= 0)) {
            Parent.MainFrm.ActivedDocument = d;
            MD = d.GetMD();

            if (IdxPanel == 0) {
                // look into document
                // when I'm on `main query` panel
                if (GetDOIdx(d) > 0) {
                    MDP = MD.GetProp(GetDOIdx(d));
                    Parent.MainFrm.ActivedProperty = MDP;

                }
            } else {
                // look into master field of query lookup
                // when I'm on `lookup` panel
                pf = Parent.bQueries(IdxPanel).GetMstField();
                if (pf != null && pf.GetDOIdx(d) > 0) {
                    MDP = MD.GetProp(pf.GetDOIdx(d));
                    Parent.MainFrm.ActivedProperty = MDP;
                }
            }

            if (MDP != null && MDP.ExtPropIdx > 0) {
                try {
                    MS = d.GetExtSchema();
                } catch (Exception e) {
                    Parent.MainFrm.DTTObj.AddException(iGuid, "PField.Activate",
                            "Can't get Extended Schema", e);
                }

                DOMDProp MDE = MS != null ? MS.GetProp(MDP.ExtPropIdx) : null;

                if (MS != null) {
                    Parent.MainFrm.ActivedExtProperty = MDE;
                }
                // An extended property with a lookup opens that form and returns without firing
                // CellActivated.
                if (MDE != null && MDE.Lookup != null && MDE.Lookup.length() > 0) {
                    Parent.MainFrm.Show(MDE.Lookup,
                            1,
                            ((IDPanel) Parent).Parent);
                    return;
                }
            }
        }

        IDVariant Cancel = new IDVariant();
        Parent.FireCellActivated(new IDVariant(Index), Cancel);

        if (Cancel.isFalse() && (VisFlags(nRow) & 0x200000) != 0) {
            // Default url link behaviour: redirect when the activation was not cancelled
            String url = "";
            if (IdxPanel == -1) {
                url = Header;
            } else {
                url = Values[nRow].Text;
            }
            // Only values with "://" after at least one character redirect. The new window is
            // chosen by the shift key state.
            if (url.indexOf("://") > 0) {
                Parent.MainFrm.set_RedirectTo(new IDVariant(url));
                Parent.MainFrm.set_RedirectNewWindow(
                        ((IDPanel) Parent).Parent.MainFrm.ShiftKey());
            }

        }

    }

    private int Colors(int IdxColor, int nRow) {
        return Parent.VS.Color(GetVisualStyle(nRow), IdxColor);
    }

    private int GradColor(int IdxColor, int nRow) {
        // The gradient is reported as -1 whenever the base color is -1.
        if (Colors(IdxColor, nRow) != -1) {
            return Parent.VS.GradCol(GetVisualStyle(nRow), IdxColor);
        } else {
            return -1;
        }
    }

    private int GradDir(int IdxColor, int nRow) {
        return Parent.VS.GradDir(GetVisualStyle(nRow), IdxColor);
    }

    private int Opacity(int IdxColor, int nRow) {
        return Parent.VS.Opacity(GetVisualStyle(nRow), IdxColor);
    }

    private String Fonts(int IdxColor, int nRow) {
        return Parent.VS.Font(GetVisualStyle(nRow), IdxColor);
    }
}
