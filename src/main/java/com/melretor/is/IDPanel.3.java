package com.melretor.is;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import java.io.Serializable;

public final class IDPanel extends WebFrame implements Serializable {
    public int Flags = 0;
    /**
     * -1 means no design snapshot has been taken yet (see SetRoleFlags).
     */
    public int DesignFlags = -1;
    /**
     * -1 lets every bit pass through EnableRoleFlags.
     */
    public int RoleFlags = -1;
    /**
     * While -1, flag changes skip layout recalculation and redraw.
     */
    public int PanelMode = -1;
    public int HeaderSize = 0;
    public int InitStatus = 1;
    int iVisualStyle = 0;
    PField[] Fields;
    PPage[] Pages;
    PGroup[] Groups;
    PQuery[] Queries;
    /**
     * Row index during validation, or -1. While set, field tooltip, visual style and flags for
     * query-bound fields resolve per row.
     */
    public int ValidatingRow = -1;
    IMDBObj IMDB;
    int MstTblIndex = 0;
    int mMstTblIndex = 0;
    public boolean UseIMDB;

    // Sets the caption of a panel object
    public void set_Header(int ObjType, int ObjIndex, String NewValue) {
        // The comparison must run before the assignment. A field only marks its caption dirty,
        // while other objects redraw the whole panel.
        if (!Header(ObjType, ObjIndex).equals(NewValue))
            if (ObjType != 2) set_RD(true);
            else Fields[ObjIndex].RDCaption = true;
        switch (ObjType) {
            case 0 : Pages[ObjIndex].Header = NewValue;
                     Pages[ObjIndex].RD3Change(4);
                     break;
            case 1 : Groups[ObjIndex].Header = NewValue;
                     Groups[ObjIndex].RD3Change(4);
                     break;
            case 2 : Fields[ObjIndex].Header = NewValue;
                     // Setting the header also overwrites both abbreviated headers, so
                     // SetAbbrHeader must run afterwards to keep a distinct value.
                     Fields[ObjIndex].AbbrHeaderForm = NewValue;
                     Fields[ObjIndex].AbbrHeaderList = NewValue;
                     Fields[ObjIndex].RD3Change(8);
                     Fields[ObjIndex].RD3Change(28);
                     Fields[ObjIndex].RD3Change(16);
                     break;
        }
    }


    // Gets the visibility of a field
    public boolean FieldVisible(int ObjIndex, int Row) {
        return (Fields[ObjIndex].IsVisible(Row) && Fields[ObjIndex].IsPresent());
    }

    // Sets the abbreviated header of a panel object
    public void SetAbbrHeader(int ObjType, int ObjIndex, int PropType, String NewValue) {
        if (PropType == 0) {
            Fields[ObjIndex].AbbrHeaderList = NewValue;
            Fields[ObjIndex].RD3Change(16);
        } else {
            Fields[ObjIndex].AbbrHeaderForm = NewValue;
            Fields[ObjIndex].RD3Change(28);
        }
    }


    // Gets the tool-tip of a panel object
    public String ToolTip(int ObjType, int ObjIndex) {
        String ret = "";
        switch (ObjType) {
            case 0 : ret = Pages[ObjIndex].Tooltip; break;
            case 1 : ret = Groups[ObjIndex].Tooltip; break;
            // A row tooltip that is null or empty falls back to the field's tooltip.
            case 2 : if (ValidatingRow != -1 && Fields[ObjIndex].IdxPanel != -1) {
                    ret = Fields[ObjIndex].bValues(ValidatingRow).LastTooltip;
                    if (ret == null || ret.length() == 0) ret = Fields[ObjIndex].Tooltip;
                } else
                    ret = Fields[ObjIndex].Tooltip;
                break;
        }
        return ret;
    }

    // Sets the tool-tip of a panel object
    public void set_ToolTip(int ObjType, int ObjIndex, String NewValue) {
        // Compares against the effective tooltip (the row tooltip during validation). A row-level
        // write marks nothing for redraw.
        if (!ToolTip(ObjType, ObjIndex).equals(NewValue))
            if (ObjType != 2) set_RD(true);
            else if (ValidatingRow == -1 || Fields[ObjIndex].IdxPanel == -1)
                Fields[ObjIndex].RDCaption = true;
        switch (ObjType) {
            case 0 : Pages[ObjIndex].Tooltip = NewValue;
                     Pages[ObjIndex].RD3Change(5);
                     break;
            case 1 : Groups[ObjIndex].Tooltip = NewValue;
                     Groups[ObjIndex].RD3Change(5);
                     break;
            case 2 : if (ValidatingRow != -1 && Fields[ObjIndex].IdxPanel != -1)
                        Fields[ObjIndex].Values[ValidatingRow].Tooltip = NewValue;
                     else {
                        Fields[ObjIndex].Tooltip = NewValue;
                        Fields[ObjIndex].RD3Change(9);
                     }
                     break;
        }
    }


    // Gets the visual style of a panel object
    public int VisualStyle(int ObjType, int ObjIndex) {
        int ret = 0;
        switch (ObjType) {
            case -1 : ret = iVisualStyle; break;
            case 0 : ret = Pages[ObjIndex].VisualStyle; break;
            case 1 : ret = Groups[ObjIndex].VisualStyle; break;
            case 2 : if (ValidatingRow != -1 && Fields[ObjIndex].IdxPanel != -1) {
                        ret = Fields[ObjIndex].bValues(ValidatingRow).LastVisualStyle;
                        // A row style of -1 or 0 counts as unset and falls back to the field's
                        // style.
                        if (ret == -1 || ret == 0) ret = Fields[ObjIndex].VisualStyle;
                     } else ret = Fields[ObjIndex].VisualStyle;
                     break;
        }
        return ret;
    }

    // Sets the visual style of a panel object
    public void set_VisualStyle(int ObjType, int ObjIndex, int NewValue) {
        if (VisualStyle(ObjType, ObjIndex) != NewValue)
            if (ObjType != 2) set_RD(true);
            else {
                // During validation the panel is not redrawn. Only unbound fields mark their
                // caption.
                if (ValidatingRow == -1) set_RD(true);
                if (Fields[ObjIndex].IdxPanel == -1) Fields[ObjIndex].RDCaption = true;
            }
        switch (ObjType) {
            case -1 : iVisualStyle = NewValue;
                      RD3Change(26);
                      break;
            case 0 : Pages[ObjIndex].VisualStyle = NewValue;
                     Pages[ObjIndex].RD3Change(1);
                     break;
            case 1 : Groups[ObjIndex].VisualStyle = NewValue;
                     Groups[ObjIndex].RD3Change(1);
                     break;
            case 2 : Fields[ObjIndex].SetVisualStyle(NewValue);
                     break;
        }
    }

    public void SetFieldPage(int FldIndex, int Page, int Group) {
        Fields[FldIndex].Page = Page;
        Fields[FldIndex].Group = Group;
        Fields[FldIndex].RD3Change(10);
        Fields[FldIndex].RD3Change(11);
    }

    public void SetFieldQBEEnabled(int FldIndex, boolean Enabled) {
        Fields[FldIndex].QBEEnabled = Enabled;
        Fields[FldIndex].RD3Change(53);
    }

    public void SetFieldActive(int FldIndex, boolean Active) {
        SetFlags(2, FldIndex, Active ? 33554432 : 0, 33554432);
    }

    public void SetFieldSuperActive(int FldIndex, boolean SuperActive) {
        SetFlags(2, FldIndex, SuperActive ? 67108864 : 0, 67108864);
    }

    public void SetFieldSort(int FldIndex, int SortIdx) {
        Fields[FldIndex].SortFld = SortIdx;
        // Links the two fields in both directions, so SortIdx must also be a valid field index.
        Fields[SortIdx].SortFld = FldIndex;
    }

    public void SetFieldPrimaryIndex(int FldIndex, int pi) {
        Fields[FldIndex].PriIdx = pi;
    }

    public void SetFieldPanel(int FldIndex, int PanelIndex, String FldExpr, String FldCode, int vDataType, 
                               int vMaxLength, int vScale, int vProp) {
        // A null or empty code or expression keeps the value already there.
        if (FldCode != null && FldCode.length()>0)   Fields[FldIndex].Code = FldCode;
        Fields[FldIndex].DataType = vDataType;
        if (FldExpr != null && FldExpr.length()>0) Fields[FldIndex].Expr = FldExpr;
        Fields[FldIndex].MaxLength = vMaxLength;
        Fields[FldIndex].vScale = vScale;
        Fields[FldIndex].IdxPanel = PanelIndex;
        Fields[FldIndex].iVisualFlags = vProp;
        Fields[FldIndex].RD3Change(13);
        Fields[FldIndex].RD3Change(12);
        Fields[FldIndex].RD3Change(56);
        // Bit 4 of vProp turns on superactive. When bit 16 is clear, any activator is removed.
        if ((vProp & 4) > 0) // superactive
            SetFieldSuperActive(FldIndex, true);
        if ((vProp & 16) == 0)
            SetFieldActivator(FldIndex, -1);
        Fields[FldIndex].maxLKERows = MainFrm.ParamsObj().MaxLookupRows;
    }

    public void SetFieldUnbound(int FldIdx, boolean Unbound) {
        Fields[FldIdx].Unbound = Unbound;
        // Validation is always switched off, even when Unbound is false. Call SetFieldValidation
        // afterwards to turn it back on.
        Fields[FldIdx].CauseValidation = false;
    }

    public void SetFieldValidation(int FldIdx, boolean Validation) {
        Fields[FldIdx].CauseValidation = Validation;
    }

    public void SetFieldTransformation(int FldIdx, int Transformation, String TrFormat, int TrOffset) {
        Fields[FldIdx].Transformation = Transformation;
        Fields[FldIdx].TrFormat = TrFormat;
        Fields[FldIdx].TrOffset = TrOffset;
    }

    public void SetSubFrame(int FldIndex, int FrameIndex) {
        Fields[FldIndex].SubFrame = FrameIndex;
        Fields[FldIndex].RD3Change(40);
    }

    public void SetSubForm(int FldIndex, WebForm newForm, boolean IsStatic, int Layout, int RowNumber) {
        Fields[FldIndex].SetSubForm(newForm, IsStatic, Layout, RowNumber);
    }

    public WebForm GetSubForm(int FldIndex, boolean IsStatic, int RowNumber) {
        return Fields[FldIndex].GetSubForm(IsStatic, RowNumber);
    }

    public void SetFieldCustomContentCls(int FldIdx, String code, String classname) {
        Fields[FldIdx].SetCustomContentCls(code, classname);
    }


     // Gets the flags of a panel object
    public int GetFlags(int ObjType, int ObjIndex) {
        int i = 0;
        switch (ObjType) {
            case -1 : i = Flags; break;
            case 0 : i = Pages[ObjIndex].Flags; break;
            case 1 : i = Groups[ObjIndex].Flags; break;
            case 2 : if (ValidatingRow != -1 && Fields[ObjIndex].IdxPanel != -1) 
                        i = Fields[ObjIndex].GetDynFlags(); 
                     else 
                         i = Fields[ObjIndex].Flags;
                     break;
        }
        return i;
    }

    // Sets the flags of a panel object
    public void SetFlags(int ObjType, int ObjIndex, int vFlags, int Mask) {
        int i = 0;
        boolean chg = false;
        boolean dyn = false;
        boolean ispre1 = true;
        boolean ispre2 = true;
        boolean ispre = (PanelMode != -1);
        
        if (ObjType == 2) { 
            // While a row is being validated and the field is bound to a panel query, the change
            // goes to that row's dynamic flags and not to the field's own Flags.
            dyn = ((ValidatingRow != -1 && Fields[ObjIndex].IdxPanel != -1)); 
            // Presence is sampled before and after the change (see ispre2). A field that appears
            // or disappears therefore still forces a layout pass.
            if (ispre && Fields[ObjIndex].IdxPanel != -1) ispre1 = Fields[ObjIndex].IsPresent();
        }
         
        switch (ObjType) {
            case -1 : i = Flags; break;
            case 0 : i = Pages[ObjIndex].Flags; break;
            case 1 : i = Groups[ObjIndex].Flags; break;
            case 2 : if (dyn) 
                         i = Fields[ObjIndex].GetDynFlags(); 
                     else 
                         i = Fields[ObjIndex].Flags;
                     break;
        }
        if ((i & Mask) != vFlags) chg = true;
        i &= ~Mask;
        i |= vFlags;
        switch (ObjType) {
            case -1 : Flags = i;
                      if (chg && ((Mask & 2097152) != 0)) RD3Change(14);
                      if (chg && ((Mask & 4194304) != 0)) RD3Change(15);
                      if (chg && ((Mask & 8388608) != 0)) RD3Change(16);
                      if (chg && ((Mask & 8192) != 0)) RD3Change(18);
                      if (chg && ((Mask & 16777216) != 0)) RD3Change(17);
                      if (chg && ((Mask & 131072) != 0))
                         RD3Change(11);
                      
                      break;
            case 0 : Pages[ObjIndex].Flags = i;
                     Pages[ObjIndex].RD3Change(2);
                     break;
            case 1 : Groups[ObjIndex].Flags = i;
                     Groups[ObjIndex].RD3Change(2);
                     break;
            case 2 : 
                     if (dyn) 
                        Fields[ObjIndex].SetDynFlags(vFlags, Mask);
                     else {
                         if (chg && (Mask & 2) != 0) { // visible
                             Fields[ObjIndex].RD3Change(1);
                             if (Fields[ObjIndex].AggregateOfField == -1) { // if not aggregate sub field
                                   // Visibility is copied to every sub-field whose
                                   // AggregateOfField is this field's Index. The recursion stops
                                   // after one level because sub-fields never have
                                   // AggregateOfField == -1. The call passes Fields[j].Index as an
                                   // array index, so Index must equal the array position.
                                   for (int j = 0; j < Fields.length; j++) { // if field is aggregate mirror in sub fields
                                       if (Fields[j].AggregateOfField == Fields[ObjIndex].Index) {
                                            SetFlags(2, Fields[j].Index, vFlags, Mask);
                                       }
                                   }
                             }
                         }
                         if (chg && (Mask & 1) != 0) Fields[ObjIndex].RD3Change(2);
                         if (chg && (Mask & 67108864) != 0) {// superactive
                             Fields[ObjIndex].RD3Change(54);
                         }
                         // Flags are stored only after the change checks above, which read chg and
                         // Mask and not the stored value.
                         Fields[ObjIndex].Flags = i;
                     }
                     break;
        }
        // The role mask is applied after every change. A bit set here that the role forbids is
        // cleared again at once.
        EnableRoleFlags(ObjType, ObjIndex);
        if (ObjType == 2 && ispre && Fields[ObjIndex].IdxPanel != -1) ispre2 = Fields[ObjIndex].IsPresent();
        if (PanelMode != -1) ispre = ispre1 || ispre2;
        // A full layout and redraw happen only in panel mode, for a static change to an object
        // that is present before or after it. A field change that skips this still gets its
        // caption redrawn.
        if (chg && PanelMode != -1 && !dyn && ispre) {
            CalcLayout();
            set_RD(true);
        } else if (ObjType == 2 && chg && PanelMode != -1) {
                Fields[ObjIndex].RDCaption = true;
        }
    }

    // Sets the role-dependant flags of a panel object
    public void SetRoleFlags(int ObjType, int ObjIndex, int vFlags, int Mask) {
        int i = 0;
        switch (ObjType) {
            case -1 : i = RoleFlags; break;
            case 0 : i = Pages[ObjIndex].RoleFlags; break;
            case 1 : i = Groups[ObjIndex].RoleFlags; break;
            case 2 : i = Fields[ObjIndex].RoleFlags; break;
        }
        i &= ~Mask;
        i |= vFlags;
        switch (ObjType) {
            case -1 : RoleFlags = i; break;
            case 0 : Pages[ObjIndex].RoleFlags = i; break;
            case 1 : Groups[ObjIndex].RoleFlags = i; break;
            case 2 : Fields[ObjIndex].RoleFlags = i; break;
        }
        // DesignFlags == -1 means no snapshot yet, so the first call records the current Flags.
        // Later calls restore Flags from that snapshot before the role mask is reapplied. This
        // lets bits that an earlier role removed come back, and it also drops any SetFlags changes
        // made since the snapshot.
        switch (ObjType) {
            case -1 : if (DesignFlags == -1) DesignFlags = Flags;
                      else
                      Flags = DesignFlags; 
                      break;
            case 0 : if (Pages[ObjIndex].DesignFlags == -1) Pages[ObjIndex].DesignFlags = Pages[ObjIndex].Flags;
                      else
                      Pages[ObjIndex].Flags = Pages[ObjIndex].DesignFlags;
                     break;
            case 1 : if (Groups[ObjIndex].DesignFlags == -1) Groups[ObjIndex].DesignFlags = Groups[ObjIndex].Flags;
                     else 
                     Groups[ObjIndex].Flags = Groups[ObjIndex].DesignFlags; 
                     break;
            case 2 : if (Fields[ObjIndex].DesignFlags == -1) Fields[ObjIndex].DesignFlags = Fields[ObjIndex].Flags;
                     else 
                     Fields[ObjIndex].Flags = Fields[ObjIndex].DesignFlags;
                     break;
        }
        EnableRoleFlags(ObjType, ObjIndex);
        if (PanelMode != -1) {
            // Uses the panel's own visible bit whatever ObjType was changed.
            set_Visible((Flags & 2) != 0); // Visible
            CalcLayout();
        }
    }

    /**
     * Clears masked bits that RoleFlags lacks. Role flags can only remove bits, never add them.
     * Example: Flags 3, RoleFlags without bit 2 gives 1. The panel masks visible plus four higher
     * bits; pages, groups and fields mask bits 1 and 2.
     */
    private void EnableRoleFlags(int ObjType, int ObjIndex) {
        int i = 0;
        int j = 0;
        int Mask = 0;
        switch (ObjType) {
            case -1 : Mask = 2+2097152+4194304+8388608+16777216; break;
            default : Mask = 1+2; break;
        }
        switch (ObjType) {
            case -1 : i = Flags; break;
            case 0 : i = Pages[ObjIndex].Flags; break;
            case 1 : i = Groups[ObjIndex].Flags; break;
            case 2 : i = Fields[ObjIndex].Flags; break;
        }
        switch (ObjType) {
            case -1 : j = i & RoleFlags; break;
            case 0 : j = i & Pages[ObjIndex].RoleFlags; break;
            case 1 : j = i & Groups[ObjIndex].RoleFlags; break;
            case 2 : j = i & Fields[ObjIndex].RoleFlags; break;
        }
        i &= ~Mask;
        i |= (j & Mask);
        switch (ObjType) {
            case -1 : Flags = i; break;
            // Only pages and groups are notified here. Panel and field flags change without an
            // RD3Change call.
            case 0 : Pages[ObjIndex].Flags = i; Pages[ObjIndex].RD3Change(2); break;
            case 1 : Groups[ObjIndex].Flags = i; Groups[ObjIndex].RD3Change(2); break;
            case 2 : Fields[ObjIndex].Flags = i; break;
        }
    }


    // Sets the header size of a panel object
    public void SetHeaderSize(int ObjType, int ObjIndex, int PropType, int NewSize) {
        // ObjType 0 is ignored. Group header sizes change without an RD3Change call.
        switch (ObjType) {
            case -1 : HeaderSize = NewSize;
                      RD3Change(5);
                      break;
            case 1 : if (PropType == 0) 
                        Groups[ObjIndex].HeaderWidth = NewSize;
                     else
                        Groups[ObjIndex].HeaderHeight = NewSize;
                     break;
            case 2 : Fields[ObjIndex].SetHeaderSize(PropType, NewSize); break;
        }
    }

   // Sets the header position of a panel object
   public void SetHeaderPos(int ObjType, int ObjIndex, int PropType, int NewPos) {
       // Only groups have a header position; other object types are ignored.
       switch (ObjType) {
          case 1 : //GROUP object
               if (PropType == 0) { //LIST header
                  Groups[ObjIndex].ListHdrPos = NewPos;
                  Groups[ObjIndex].RD3Change(15);
               } else {	//FORM header
                  Groups[ObjIndex].FormHdrPos = NewPos;
                  Groups[ObjIndex].RD3Change(14);
               }
               break;
          default : break;
       }
    }


    // Gets the image of a panel object
    public String GetImage(int ObjType, int ObjIndex, int PropType) {
        String ret = "";
        switch (ObjType) {
            case -1 : ret = iImage; break;
            case 0 : ret = Pages[ObjIndex].Image; break;
            case 1 : ret = Groups[ObjIndex].Image; break;
            case 2 : ret = Fields[ObjIndex].Image; break;
        }
        return ret;
    }

    // Sets the image of a panel object
    public void SetImage(int ObjType, int ObjIndex, int PropType, String Image) {
        SetImage(ObjType, ObjIndex, PropType, Image, false);
    }

    public void SetImage(int ObjType, int ObjIndex, int PropType, String Image, boolean UseHilight) {
        // A change to a query-bound field redraws the whole panel, while an unbound field only
        // redraws its caption.
        if (!GetImage(ObjType, ObjIndex, PropType).equals(Image))
            if (ObjType != 2) set_RD(true);
            else if (Fields[ObjIndex].IdxPanel == -1) Fields[ObjIndex].RDCaption = true;
            else set_RD(true);
        switch (ObjType) {
            case -1 : iImage = Image;
                      RD3FrameChange(6);
                      break;
            case 0 : Pages[ObjIndex].Image = Image;
                     Pages[ObjIndex].RD3Change(3);
                     break;
            case 1 : Groups[ObjIndex].Image = Image;
                     Groups[ObjIndex].RD3Change(3);
                     break;
            case 2 : Fields[ObjIndex].Image = Image;
                     Fields[ObjIndex].UseHilight = UseHilight;
                     Fields[ObjIndex].RD3Change(7);
                     Fields[ObjIndex].RD3Change(55);
                     break;
        }
    }

    public int ImageResizeMode(int FldIdx) {
        return Fields[FldIdx].ImageResMode;
    }

    public void set_ImageResizeMode(int FldIdx, int ResMode) {
        // Notifies only on a real change.
        if (Fields[FldIdx].ImageResMode != ResMode) {
            Fields[FldIdx].ImageResMode = ResMode;
            Fields[FldIdx].RD3Change(66);
        }
    }

    public void SetIMDB(IMDBObj vIMDB, String MstTblCode) {
        SetIMDB(vIMDB, MstTblCode, true);
    }

    public void SetIMDB(IMDBObj vIMDB, String MstTblCode, boolean bUseIMDB) {
        int i;
        IMDB = vIMDB;
        UseIMDB = bUseIMDB;
        MstTblIndex = IMDB.TblByCode(MstTblCode, MainFrm);
        mMstTblIndex = MstTblIndex;
        // Skipped when the master table code is not found (-1) or while InitStatus is 5 or 6. Only
        // row 0 is reset. Example: with 4 columns, columns 0 to 2 are cleared and column 3 keeps
        // its value.
        if (MstTblIndex > -1 && InitStatus != 5 && InitStatus != 6)
            for (i = 0; i < IMDB.TblNumField(MstTblIndex) - 1; i++) { // clears every column but the last
                IMDB.set_Value(MstTblIndex, i, 0, new IDVariant());
            }
    } 
  
    public void SetDOIMDB(IMDBObj vIMDB) {
        // Query 0 is skipped; only queries from index 1 get the new IMDB.
        for(int i = 1; i < Queries.length; i++) {
            if (Queries[i].IDColl != null) Queries[i].IDColl.set_imdb(vIMDB);
	    if (Queries[i].Document != null) Queries[i].Document.SetMainFrm(MainFrm, vIMDB);
	}
    }

    // if QueryType == -1 -> this will be set in the AIQuery Property
    public void SetQuery(int QueryIndex, int QueryType, StringBuffer Text, int FldIndex, String guid) {
        // The AI query text and field are kept apart from the regular texts. The guid is stored
        // only for QueryType 0. Text must not be null.
        if (QueryType == -1) {
            Queries[QueryIndex].AIQuery = Text.toString();
            Queries[QueryIndex].AIFieldIndex = FldIndex;
        } else {
            Queries[QueryIndex].SetText(QueryType, Text.toString());
            Queries[QueryIndex].FieldIndex = FldIndex;
            if (QueryType == 0) {
                Queries[QueryIndex].iGuid = guid;
            }
        }
    }

    public void SetQueryText(int QueryIndex, int QueryType, String Text) {
        Queries[QueryIndex].SetText(QueryType, Text);
    }

    public String GetQueryText(int QueryIndex, int QueryType) {
        return Queries[QueryIndex].Text[QueryType];
    }

    public void SetQueryDB(int QueryIndex, IDConnection DB, int DBType) {
        Queries[QueryIndex].DB = DB;
        Queries[QueryIndex].DBType = DBType;
    }

    public void SetQueryLKE(int QueryIndex, int FldIdx, String DBCode) {
        Queries[QueryIndex].AddLKEParam(FldIdx, DBCode);
        for (int i = 0; i < Fields.length; i++) {
            PField f = Fields[i];
            // Fields bound to this query whose data type is class 1 are switched to type 5.
            if (f.IdxPanel == QueryIndex && Glb.ClassDT(f.DataType) == 1) f.DataType = 5;
        }
    }

    public void SetQueryIMDB(int QueryIndex, int IMDBDataSource, int IMDBPrimaryTable) {
        Queries[QueryIndex].IMDBDataSource = IMDBDataSource;
        Queries[QueryIndex].IMDBPrimaryTable = IMDBPrimaryTable;
        // Frame notifications are sent only when a value actually changes. Mobile clients keep
        // their lock settings.
        if (!MainFrm.IsMobile()) {
            if (iLocked) { 
                RD3FrameChange(4);
                iLocked = false;
            }
            if (Lockable) {
                Lockable = false;                
                RD3FrameChange(5); // Lockable 
            }
        }
        if (ShowInfoMessages) {
            set_ShowInfoMessages(false);
        }
    }

    public void SetQueryVisibleColumn(int QueryIndex, String DBCode) {
        Queries[QueryIndex].AddVisibleColumn(DBCode);
    }

    public void SetQueryHeaderColumn(int QueryIndex, String DBCode, String Header) {
        Queries[QueryIndex].AddHeaderColumn(DBCode, Header);
    }

    public void SetQueryDecodeColumn(int QueryIndex, int ColumnIndex) {
        Queries[QueryIndex].SetDecodeColumn(ColumnIndex);
    }
}
