package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.Rect;
import com.melretor.doc.IDDocument;
import com.melretor.idre.CIDREObj;
import java.io.Serializable;

public final class IDPanel extends WebFrame implements Serializable {
    public int              Flags                       = 0;
    public int              RoleFlags                   = -1;
    public int              PanelMode                   = -1;
    public int              NumRows                     = 0;
    public int              MaxHRow                     = 0;
    public int              HeaderSize                  = 0;
    public boolean          ShowToolbar                 = true;
    public int              DynamicRows                 = 0;
    public boolean          DynamicHeight               = false;
    public int              ListTop                     = 0;
    public int              ListHeight                  = 0;
    int                     OriginalListHeight          = 0;
    int                     OriginalBoundHeight         = 0;
    int                     LastDynRows                 = 0;
    int                     OrgDynRows                  = 0;
    public int              AttR                        = 0;
    int                     VListResizeMode             = 0;
    PField[]                Fields;
    PPage[]                 Pages;
    PGroup[]                Groups;
    PQuery[]                Queries;
    public int              ValidatingRow               = -1;
    String                  MasterRowName               = "";
    int                     InfoPriority                = 0;
    Rect                    BoundRect;
    IMDBObj                 IMDB;
    int                     MstTblIndex                 = 0;
    CIDREObj                MyBook                      = null;
    public boolean          ForceSendPosition           = false;
    public boolean          DisableLookups              = false;
    // -100 means the design list height has not been recorded yet
    public int              DesignListHeight            = -100;

    public void set_MaxLength(int FldIdx, int NewLength) {
        // The panel is flagged for redraw only when the length changes. The new length is stored
        // and signalled either way.
        if (MaxLength(FldIdx) != NewLength)
            set_RD(true);
        Fields[FldIdx].MaxLength = NewLength;
        Fields[FldIdx].RD3Change(13);
    }

    public String FieldText(int FldIdx) {
        // Fields with IdxPanel -1 are header fields, and their text is the caption. The row being
        // validated takes precedence over the active row, and a row that is not validated yet
        // returns its last text.
        if (Fields[FldIdx].IdxPanel == -1)
            return Fields[FldIdx].Header;
        else if (ValidatingRow == -1)
            return Fields[FldIdx].bValues(AttR).Text;
        else {
            if (Fields[FldIdx].bValues(ValidatingRow).NotValidated)
                return Fields[FldIdx].bValues(ValidatingRow).LastText;
            else
                return Fields[FldIdx].bValues(ValidatingRow).Text;
        }
    }

    public void set_FieldText(int FldIdx, String NewText) {
        if (Fields[FldIdx].IdxPanel == -1) {
            // A header caption is flagged for redraw only when it really changes.
            if (!Fields[FldIdx].Header.equals(NewText)) {
                Fields[FldIdx].Header = NewText;
                Fields[FldIdx].RDCaption = true;
                Fields[FldIdx].RD3Change(8);
            }
        } else if (ValidatingRow == -1) {
            Fields[FldIdx].bValues(AttR).Text = NewText;
            Fields[FldIdx].bValues(AttR).RD3Change(0);
        } else {
            // A change made during validation is marked as dynamic text for that row.
            Fields[FldIdx].bValues(ValidatingRow).DynText = true;
            Fields[FldIdx].bValues(ValidatingRow).Text = NewText;
            Fields[FldIdx].bValues(ValidatingRow).RD3Change(0);
        }
    }

    public void set_FieldCode(int FldIdx, String NewCode) {
        Fields[FldIdx].Code = NewCode;
    }

    public boolean HasCaptionCommands() {
        return this.ShowToolbar;
    }

    // returns an IDVariant containing the value of the field called by Code
    // in the MasterRow. If field not present, returns an empty IDVariant
    public IDVariant Value(String Code) {
        if (MstTblIndex > -1) {
            int FldIdx = IMDB.FldByCode(MstTblIndex, Code);
            if (FldIdx > -1)
                return IMDB.Value(MstTblIndex, FldIdx, 0);
        }
        return new IDVariant();
    }

    // sets the value of the field called by Code in the MasterRow
    // if field code not present, does nothing
    public void set_Value(String Code, IDVariant NewValue) {
        if (MstTblIndex > -1) {
            int FldIdx = IMDB.FldByCode(MstTblIndex, Code);
            if (FldIdx > -1) {
                IMDB.set_Value(MstTblIndex, FldIdx, 0, NewValue);
            }
        }
    }

    public IDVariant OrgValue(int idx) {
        if (ValidatingRow == -1)
            return Fields[idx].bValues(AttR).OrgValue;
        else
            return Fields[idx].bValues(ValidatingRow).OrgValue;
    }

    public void UpdateDynRows(int n) {

        // With dynamic rows off, or PanelMode 1, the heights recorded on the first dynamic pass
        // are put back. Nothing is restored if no dynamic pass has run yet, because
        // OriginalListHeight is still 0.
        if (this.DynamicRows == 0 || this.PanelMode == 1) {
            // restore the original sizes
            if (OriginalListHeight > 0 && BoundRect != null) {
                ListHeight = OriginalListHeight;
                BoundRect.Height = OriginalBoundHeight;
                RD3Change(22);
                Parent.Frames[FrIndex].RD3Change(3);
            }
            if (DynamicHeight && Parent != null && Parent.Frames[FrIndex].OriginalHeight > 0) {
                Parent.Frames[FrIndex].FixedHeight = Parent.Frames[FrIndex].OriginalHeight;
            }
            return;
        }
        if (DesignListHeight == -100 && IsFluidPanel())
            DesignListHeight = ListHeight;
        if (n > -1) {
            // Flag 0x800000 asks for one row beyond the record count. On mobile and Bootstrap this
            // extra row is then dropped depending on the lock state and PanelMode.
            boolean toadd = (Flags & 0x800000) != 0;
            if (MainFrm.IsMobile()) {
                if ((Flags & 0x40000) == 0)
                    toadd &= !this.Locked();
                else if (iLockable()) {
                    if (this.PanelMode == 0 && (Flags & 0x40000) != 0)
                        toadd = false;
                }
            }
            if (MainFrm.IsBootstrap()) {
                if (this.PanelMode == 0)
                    toadd = false;
            }
            if (toadd) {
                // When the extra row would go past the DynamicRows cap, mobile and fluid panels
                // raise the cap by one. Passing update=false keeps SetDynRows from calling back
                // into this method.
                if (DynamicRows == n) {
                    if (MainFrm.IsMobile() || IsFluidPanel()) {
                        SetDynRows(n + 1, this.DynamicHeight, false);
                    }
                }
                n++;
            }
            // n is clamped to 1..DynamicRows after the extra row is added, so the extra row never
            // goes past the cap. At least one row is always shown, even with zero records.
            if (n > DynamicRows)
                n = DynamicRows;
            if (n < 1)
                n = 1;
            LastDynRows = n;
        } else {
            if (LastDynRows > 0)
                n = LastDynRows;
            else
                n = NumRows;
        }
        // Redraw flags are raised only when the row count changes, or on the first pass, when no
        // original height has been recorded yet.
        if (n != NumRows || OriginalListHeight == 0) {
            set_RD(true);
            RD3Change(22);
            RD3Change(2);
            Parent.Frames[FrIndex].RD3Change(3);
        }
        // The original sizes are captured only once, on the first pass, and before ListHeight is
        // overwritten below. The restore branch at the top of this method depends on them, so this
        // block must stay ahead of the ListHeight assignment.
        if (OriginalListHeight == 0 && BoundRect != null) {
            OriginalListHeight = ListHeight;
            OriginalBoundHeight = BoundRect.Height;
        }
        // The list height is header plus one leading gap plus n rows of (row height plus gap) plus
        // header offset. For example, HeaderSize 20, OffsetRow() 1, n 3, MaxHRow 18 and
        // OffsetHeader() 2 give 20 + 1 + 3*19 + 2 = 80.
        ListHeight = HeaderSize + OffsetRow() + n * (MaxHRow + OffsetRow()) + OffsetHeader();
        // The QBE row takes one more row height, but only on desktop panels that are not fluid.
        if (!MainFrm.IsBootstrap() && !MainFrm.IsMobile() && !IsFluidPanel() && UseListQBERow()) {
            ListHeight += MaxHRow;
        }
        CalcLayout();
        if (this.DynamicHeight && Parent != null) {
            // The frame's FixedHeight is saved only once, before it is first overwritten, so the
            // restore branch at the top can put it back.
            if (Parent.Frames[FrIndex].OriginalHeight == 0)
                Parent.Frames[FrIndex].OriginalHeight = Parent.Frames[FrIndex].FixedHeight;
            // The frame gets 24 px of padding below the list, plus 12 when UseRD3 is on, plus 4
            // more unless the theme is "seattle". For example, ListTop 10 and ListHeight 80 give
            // 114, or 130 with RD3 on another theme.
            Parent.Frames[FrIndex].FixedHeight = this.ListTop + this.ListHeight + 24;
            if (MainFrm.ParamsObj().UseRD3) {
                Parent.Frames[FrIndex].FixedHeight += 12;
                if (!MainFrm.ParamsObj().Theme.equals("seattle"))
                    Parent.Frames[FrIndex].FixedHeight += 4;
            }
            Parent.Frames[FrIndex].Height = Parent.Frames[FrIndex].FixedHeight;
            if (BoundRect != null)
                BoundRect.Height = this.ListTop + this.ListHeight + 24;

        }
    }

    public void SetDynRows(int n, boolean f) {
        SetDynRows(n, f, true);
    }

    public void SetDynRows(int n, boolean f, boolean update) {
        if (DynamicRows != n) {
            DynamicRows = n;
            DynamicHeight = f;
            // OrgDynRows keeps the first value assigned through this method. It stays 0 if that
            // value was 0.
            if (OrgDynRows == 0)
                OrgDynRows = DynamicRows;
            set_RD(true);
            RD3Change(9);
            RD3Change(10);
            if (update) {
                // Rows are recomputed and the view re-scrolled only when Status() is 2, the data
                // state named in set_ActualPosition's message.
                if (Status() == 2) {
                    UpdateDynRows(Queries[0].RecordCount());
                    ScrollRecTo(Queries[0].GetAttRecNumber(), MainFrm);
                }
            }
            // Any positive DynamicRows forces VListResizeMode to 1, and that change gets its own
            // redraw.
            if (this.DynamicRows > 0 && VListResizeMode != 1) {
                VListResizeMode = 1;
                RD3Change(24);
            }
        }
    }

    public int FindField(String FieldName) {
        return FindField(FieldName, -999);
    }

    // returns a Field index by looking its code: if IdxPanel = -999 doesn't
    // check panel index
    // otherwise checks if panel index is matching
    // IdxPanel == -999 check only field code
    // IdxPanel == -1 returns field index for header field with code
    // IdxPanel > -1 returns field index for field with code in panel index
    // IdxPanel
    // returns -1 if field not found
    public int FindField(String FieldName, int IdxPanel) {
        if (FieldName == null)
            return -1;
        // The first match wins. IdxPanel -999 matches any panel, and -1 matches only header
        // fields.
        for (int i = 0; i < Fields.length; i++)
            if ((Fields[i].Code.equals(FieldName)) && (IdxPanel == -999 || Fields[i].IdxPanel == IdxPanel))
                return i;
        return -1;
    }

    public String FieldCode(int MstFieldIndex) {
        return bMaster(MstFieldIndex).Code;
    }

    public boolean IsNewRow() {
        return IsNewRow(-1);
    }

    public boolean IsNewRow(int nrow) {
        int z = nrow;
        // When no row is given, the row being validated takes precedence over the active row.
        if (z == -1)
            z = this.ValidatingRow;
        if (z == -1)
            z = this.AttR;

        int n = Queries[0].RecordCount();
        // The record number of the row is the first visible record number plus the zero-based row.
        // It counts as new when it exceeds RecordCount. For example, 8 + 3 = 11 > 10.
        int m = Queries[0].GetAttRecNumber() + z;
        return (m > n);
    }

    public void set_Visible(boolean v) {
        // The panel can be made visible only when RoleFlags has bit 2 set. The default of -1 has
        // every bit set.
        v = v && ((RoleFlags & 2) != 0);
        if (Visible != v) {
            super.set_Visible(v);
            set_RD(true);
            // if a field has a subpanel make it visible too.
            for (int i = 0; i < Fields.length; i++) {
                // Visibility is passed on to the subpanel frame of every field that has one.
                if (Fields[i].SubFrame > 0) {
                    this.Parent.Frames[Fields[i].SubFrame].Content.set_Visible(v);
                }
            }
            if (this.Parent != null && this.Parent.Frames[FrIndex].InTabbed
                    && Parent.Frames[this.Parent.Frames[FrIndex].TabIdx] != null)
                ((OTabView) (this.Parent.Frames[this.Parent.Frames[FrIndex].TabIdx]).Content).ChangeItemVisibility(
                        FrIndex, MainFrm);

        }
    }

    public void set_Collapsed(boolean c) {

        if (Collapsed != c) {
            super.set_Collapsed(c);
            // Super may keep the old state. Subpanels are changed only when the change actually
            // took effect.
            if (Collapsed == c) {
                set_RD(true);
                for (int i = 0; i < Fields.length; i++) {
                    if (Fields[i].SubFrame > 0) {
                        this.Parent.Frames[Fields[i].SubFrame].Content.set_Collapsed(c);
                    }
                }
            }
        }
    }

    public  Rect GetContentSize() {
        Rect d = new Rect(), rf = new Rect();
        for (int i = 0; i < Fields.length; i++) {
            if (Fields[i].IsPresent()) {
                rf = Fields[i].GetValueRect(PanelMode, 0);
                if (rf.Left + rf.Width > d.Width)
                    d.Width = rf.Left + rf.Width;
                if (rf.Top + rf.Height > d.Height)
                    d.Height = rf.Top + rf.Height;
                rf = Fields[i].GetHeaderRect(PanelMode);
                if (rf.Left + rf.Width > d.Width)
                    d.Width = rf.Left + rf.Width;
                if (rf.Top + rf.Height > d.Height)
                    d.Height = rf.Top + rf.Height;
            }
        }
        // A 4 px margin is added. The result never shrinks below the previous BoundRect and
        // replaces it, so BoundRect can only grow.
        d.Width += 4;
        d.Height += 4;
        if (BoundRect != null) {
            if (d.Height < BoundRect.Height)
                d.Height = BoundRect.Height;
            if (d.Width < BoundRect.Width)
                d.Width = BoundRect.Width;
        }
        BoundRect = d;
        return d;
    }

    public boolean Locked() {
        if (Queries[0].IsDO) {
            if (Queries[0].Document == null && Queries[0].IDColl == null)
                return true;
        }
        return iLocked;
    }

    public void set_Locked(boolean v) {
        if (v == iLocked)
            return;

        IDVariant Cancel = new IDVariant();
        if (MainFrm != null)
            MainFrm.DTTObj.AddMsg(
                    3,
                    iGuid,
                    67,
                    "IDPanel.SetLocked",
                    "Panel " + GetDTTCaption() + ": " + (v ? "locking" : "unlocking") + "; fire OnChangeLocking event");
        // The OnChangeLocking handler can veto the change by setting Cancel. It runs before any
        // check below, so it fires even when the lock or unlock is later refused.
        Parent.OnChangeLocking(this, new IDVariant(v), Cancel);

        if (Cancel.isTrue()) {
            if (MainFrm != null)
                MainFrm.DTTObj
                        .AddMsg(3, iGuid, 40, "IDPanel.SetLocked",
                                "Panel " + GetDTTCaption() + ": " + (v ? "locking" : "unlocking") + " canceled");

            return;
        }

        boolean IsDO = Queries[0].IsDO;
        if (IsDO) {
            // A document panel with neither a Document nor an IDColl can only be locked. Locked()
            // reports such a panel as locked whatever iLocked holds.
            if (Queries[0].Document == null && Queries[0].IDColl == null) {
                if (!v) {
                    if (MainFrm != null)
                        MainFrm.DTTObj.AddMsg(3, iGuid, 40, "IDPanel.SetLocked",
                                "Panel " + GetDTTCaption() + ": cannot unlock a NULL document panel");

                    return;
                }
            }
            if (v) {
                IDDocument Doc = GetDocument();
                if (Doc != null && Doc.IsModified()) {
                    if (MainFrm != null)
                        MainFrm.DTTObj.AddMsg(3, iGuid, 85, "IDPanel.SetLocked",
                                "Panel " + GetDTTCaption() + ": can't be locked (document is modified!)");
                    return;
                }
            }
            // Locking or unlocking the master document panel carries over to every other
            // non-master document panel on the form, except on mobile. The v == iLocked check at
            // the top of each call ends the recursion.
            if (Queries[0].IsMasterDO && !MainFrm.IsMobile()) {
                // if panel is the master document lock / unlock the other
                // document panels of the same form
                for (int i = 0; i < Parent.Frames.length; i++) {
                    if (Parent.Frames[i] != null && Parent.Frames[i].Content != null && Parent.Frames[i].Content != this
                            && Parent.Frames[i].Content instanceof IDPanel) {
                        IDPanel p = (IDPanel) Parent.Frames[i].Content;
                        if (p.Queries[0].IsDO && !p.Queries[0].IsMasterDO) {
                            p.set_Locked(v);
                        }
                    }
                }
            }
        } else {
            // Unlocking a panel that is not a document panel first locks every other lockable
            // panel. It stops with no change if CanBeUnlocked() refuses.
            if (!v) {
                if (!CanBeUnlocked()) {
                    if (MainFrm != null)
                        MainFrm.DTTObj
                                .AddMsg(
                                        3,
                                        iGuid,
                                        85,
                                        "IDPanel.SetLocked",
                                        "Panel "
                                                + GetDTTCaption()
                                                + ": can't be unlocked (there is an UPDATED panel that can't be locked)");
                    return;
                }
                // if panel is NOT document - lock other panels
                for (int i = 0; i < Parent.Frames.length; i++) {
                    if (Parent.Frames[i] != null && Parent.Frames[i].Content != null && Parent.Frames[i].Content != this
                            && Parent.Frames[i].Content instanceof IDPanel) {
                        IDPanel p = (IDPanel) Parent.Frames[i].Content;
                        if (p.Lockable)
                            p.set_Locked(true);
                    }
                }
            }
        }
        // The new state is stored only after every check and cascade has passed. Any early return
        // above leaves iLocked unchanged.
        iLocked = v;
        set_RD(true);
        RD3FrameChange(4);
        if ((Flags & 0x10000) != 0 && MainFrm.IsBootstrap() && (Flags & 0x40000) != 0 && PanelMode == 0)
            set_Layout(1);
        // The visible row count can depend on Locked(), so the rows are recomputed after the state
        // changes.
        UpdateDynRows(this.Queries[0].RecordCount());

        // show Locked/Unlocked message
        if (Lockable)
        {
            // When HtmlConstraints is 1, the image is aligned through a CSS class instead of the
            // align attribute.
            String imal = MainFrm.ParamsObj().HtmlConstraints == 1 ? "class=abm"
                    : "align=absmiddle";
            if (Locked()) {
                SetInfoMessage(MainFrm.RTCObj.GetConst(
                        "5D4E319E-B352-4196-AC50-1EA42CE3BC70",
                        "Ora NON è possibile modificare i dati, premi il tasto <img " + imal
                                + " src=\"images/lock_sm.gif\" alt=\"\"> per modificarli."));
            } else {
                SetInfoMessage(MainFrm.RTCObj.GetConst(
                        "12862811-7F29-4CDE-A9A3-EF9C3A2A669F",
                        "Ora è possibile modificare i dati, premi il tasto <img " + imal
                                + " src=\"images/unlk_sm.gif\" alt=\"\"> per bloccare il pannello."));
            }
        }
    }

    public String toString() {
        // Panels in frame 0 use MasterRowName, and all others use their frame caption.
        if (this.FrIndex > 0) {
            return this.Parent.Frames[FrIndex].Caption;
        }
        return MasterRowName;
    }

    boolean isSimpleList() {
        if (this.PanelMode == 1) {
            return false;
        }
        for (int i = 0; i < this.Fields.length; i++)
            if (Fields[i].IsPresent() && (Fields[i].Flags & 0x10000) == 0) {
                if (Fields[i].IdxPanel > -1) {
                    return false;
                }
            }
        return true;
    }

    void SetInfoMessage(String Text) {
        SetInfoMessage(Text, 1);
    }

    void SetInfoMessage(String Text, int Priority) {
        if (ShowInfoMessages) {
            SetInfoMessage(1, Text, Priority);
        } else {
            MainFrm.DTTObj.AddMsg(3, iGuid, 86, "IDPanel.SetInfoMessage", "Panel "
                    + GetDTTCaption() + ": can't add info message (Panel.ShowInfoMessage = FALSE)");
            MainFrm.DTTObj.AddParameter(iGuid, iGuid, "Message", new IDVariant(Text));
        }
    }

    public void SetInfoMessage(int Type, String Text, int Priority) {
        // A message with lower priority than the current one is ignored. Empty text at equal or
        // higher priority always resets the message and the stored priority, even when the panel
        // is hidden. Non-empty text is shown only on a visible, expanded, exposed panel.
        if ((Text != null && !Text.equals("")) || this.InfoPriority > Priority) {
            if (Visible && !Collapsed && Exposed() && this.InfoPriority <= Priority) {
                this.InfoPriority = Priority;
                this.Parent.SetMessage(this, Type, Text, "", "INFO", 0, false);
            }
        } else {
            this.InfoPriority = Priority;
            this.Parent.SetMessage(this, Type, Text, "", "INFO", 0, false);
        }
    }

    public int ActualPosition() {
        return ActualPosition(false);
    }

    public int ActualPosition(boolean VCE) {
        return Queries[0].GetAttRecNumber() + this.AttR;
    }

    public void set_ActualPosition(int n) {
        set_ActualPosition(false, n);
    }

    public void set_ActualPosition(boolean VCE, int n) {
        int m, nr = -1;
        if (Status() != 2) {
            if (MainFrm != null) {
                MainFrm.DTTObj.AddMsg(2, "", 160, "IDPanel.ActualPosition", "Panel "
                        + GetDTTCaption() + " - Cannot set Actual Position while Status != DATA");
            }
            return;
        }
        if (VCE)
            ForceSendPosition = true;

        if (IsShowingGrouping() && !DisableLookups) {
            ScrollRecTo(n, MainFrm);
            return;
        }

        m = Queries[0].GetAttRecNumber();
        // A target outside the visible window is scrolled into view first. The new row index is
        // then taken relative to the new first record.
        if (n < m || n >= m + this.NumRows) {
            ScrollRecTo(n, MainFrm);
            set_RDCaption(true);
            nr = n - Queries[0].GetAttRecNumber();
            if (AttR >= this.NumRows)
                nr = this.NumRows - 1;
        } else if (n - m != AttR) {
            nr = n - m;
            // UpdateIMDB is called while AttR still holds the previously selected row, before
            // set_SelectedRow moves it.
            Queries[0].UpdateIMDB(AttR, true, true, false);
        }
        if (nr > -1) {
            set_SelectedRow(nr);
        }

    }

    public int SelectedRow() {
        return SelectedRow(false);
    }

    public int SelectedRow(boolean VCE) {
        return this.AttR;
    }

    public void set_SelectedRow(int nr) {
        set_SelectedRow(false, nr);
    }

    public void set_SelectedRow(boolean VCE, int nr) {
        int oldr = AttR;
        this.AttR = nr;
        // An out-of-range row falls back to 0 unless the panel keeps its active row when scrolled.
        // In that case nothing below runs except the redraw flag.
        if (!IsPanelFixActiveRowWhenScrolled() && (this.AttR >= this.NumRows || AttR < 0)) {
            this.AttR = 0;
        }
        if (this.AttR >= 0 && this.AttR < this.NumRows) {
            if (this.AttR != oldr && ValidatingRow == -1)
                Queries[0].UpdateIMDB(this.AttR, true, true, true);
            if (AttR != oldr) { // only if really changed
                // Focus priority is reset only when it is 1 or lower, so a higher pending priority
                // survives a row change.
                if (Parent.FocusPriority <= 1)
                    Parent.FocusPriority = 0;
                this.SetInput();
            }
        }
        RD3Change(23);
        if (VCE)
            ForceSendPosition = true;
    }

    public int GetValidatingRow() {
        return ValidatingRow;
    }

    public int GetNumRows() {
        return Queries[0].RecordCount();
    }

    public IDVariant GetValueAt(int FldIdx, int NRow) {
        // NRow is 1-based, while bValues is indexed from 0.
        return Fields[FldIdx].bValues(NRow - 1).Value;
    }

    public IDVariant GetLastValue(int FldIdx) {
        return Fields[FldIdx].bValues(ValidatingRow == -1 ? AttR : ValidatingRow).LastValue;
    }

    public IDVariant GetOrgValue(int FldIdx) {
        return Fields[FldIdx].bValues(ValidatingRow == -1 ? AttR : ValidatingRow).OrgValue;
    }

    boolean CanSaveMasterDoc() {
        for (int i = 0; i < Parent.Frames.length; i++) {
            if (Parent.Frames[i] != null && Parent.Frames[i].Content != null
                    && Parent.Frames[i].Content instanceof IDPanel) {
                IDPanel p = (IDPanel) Parent.Frames[i].Content;
                // Saving is refused while any other document panel has Status() 3.
                if (p != this && p.Queries[0].IsDO && p.Status() == 3)
                    return false;
            }
        }
        return true;
    }

    public boolean Exposed() {
        // A panel whose frame is no longer exposed drops its own exposed flag before super reports
        // the state.
        if (iExposed && !Parent.Frames[FrIndex].Exposed)
            iExposed = false;
        return super.Exposed();
    }

    public void set_Exposed(boolean l) {
        if (l && !Exposed()) {
            for (int i = 1; i < Parent.Frames.length; i++) {
                if (Parent.Frames[i] != null && Parent.Frames[i].Content != null
                        && Parent.Frames[i].Content instanceof IDPanel) {
                    if (Parent.Frames[i].Content != this && ((IDPanel) Parent.Frames[i].Content).HasFocus()) {
                        // When another panel holds focus but is not exposed, this panel takes
                        // input.
                        if (!Parent.Frames[i].Content.Exposed()) {
                            SetInput();
                        }
                        break;
                    }
                }
            }
        }
        super.set_Exposed(l);
        // if a field has a subpanel expose it too.
        for (int i = 0; i < Fields.length; i++) {
            if (Fields[i].SubFrame > 0 && Fields[i].IsPresent()) {
                // The frame flag of each subpanel is set before its content is told.
                this.Parent.Frames[Fields[i].SubFrame].Exposed = l;
                this.Parent.Frames[Fields[i].SubFrame].Content.set_Exposed(l);
            }
        }
    }

    public String GetRTCGuid(int ObjType, int ObjIndex) {
        switch (ObjType) {
            case 0:
                return Pages[ObjIndex].iGuid;

            case 1:
                return Groups[ObjIndex].iGuid;

            case 2:
                return Fields[ObjIndex].iGuid;

            default:
                return iGuid;

        }
    }

    public void SetRTCGuid(int ObjType, int ObjIndex, String NewValue) {
        switch (ObjType) {
            case 0:
                Pages[ObjIndex].iGuid = NewValue;
                break;

            case 1:
                Groups[ObjIndex].iGuid = NewValue;
                break;

            case 2:
                Fields[ObjIndex].iGuid = NewValue;
                break;

            default:
                iGuid = NewValue;
                break;
        }
    }

    public void SetBook(CIDREObj b) {
        MyBook = b;
    }

}
