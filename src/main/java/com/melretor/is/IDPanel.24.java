package com.melretor.is;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.VBFiles;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.util.ListIterator;

/** Represent a WebRundown Panel
 */
public final class IDPanel extends WebFrame implements Serializable
{

    /** Panel status (2: ready for use) */
    int iStatus = 0;
    public int NumRows = 0;

    public int DynamicRows = 0; //>0 to specify the number of rows in a dynamic panel
    public boolean DynamicHeight = false; //dynamic panel without scrollbars
    int OrgDynRows = 0;  //Original dynamic rows value


    public int AttR = 0; //last index of received attribute
    public VisAttrList VS;

    int MaxRowsOrg = 0;

    public int[] FormTabOrder;
    public int[] ListTabOrder;

    private boolean RD3ChangeListVis = false; //client has changed List Layout

    /** Visual flags; changes are sent with RD3Change(52) */
    public int iVisualFlags = 0x0;

    public int iUseListQBE = 0;  //automatically filter while typing in list

    public int iSearchBoxMobileFld = -1; //field used by the search box, -1 for automatic choice

    /**
     * After deserialization the cached blob files may be gone from disk. Every valid blob cache
     * entry referenced by a non-null value of a data type 10 field is checked and saved again when
     * missing.
     */
    public void afterSerializeRead()
    {
        for (int i = 0; i < Fields.length; i++)
        {
            if (Fields[i].DataType == 10)
            {
                for (int nRow = 0; nRow < NumRows; nRow++)
                {
                    PField pf = Fields[i];
                    if (!IDL.IsNull(pf.Values[nRow].Value))
                    {
                        PBlobCache b = bQueries(0).GetBlobData(pf.Index, pf.Values[nRow].Value.intValue());
                        if (b != null && b.IsValid != 0)
                        {
                            String bPath = Glb.ToAbsolutePath(MainFrm, b.FileName);
                            //If the file does no longer exist, it is saved again
                            if (!VBFiles.FileExists(new IDVariant(bPath)))
                               bQueries(0).SaveBlobFile(b.BlobNum, MainFrm);
                        }
                    }
                }
            }
        }
    }


    //New fields are added to the end
    PField[] Fields;
    PPage[] Pages;
    PGroup[] Groups;
    PQuery[]  Queries;
    public int ValidatingRow = -1; //row being validated, -1 if none

    IMDBObj IMDB;
    int MstTblIndex = 0;

    /************************* PUBLIC SECTION ********************************/

    public boolean IsFluidPanel() {return FluidPanel;};

    public int AddField(String Header, String FldCode, int DataType, int MaxLength, int Scale,
                                          int Flags, int NumRows, int VisualStyle, int QueryIndex, int GroupIdx, int PageIdx)
    {
    // The new field's index is the old array length. It is also the index used for the table field
    // and the tab order, and it is returned.
    int i = Fields.length;
        PField[] f = new PField[i + 1];
        System.arraycopy(Fields, 0, f, 0, i);
        Fields = f;
        if (IsAdvTabOrderEnabled())
        {
            /*Grow tab order arrays to make room for the new field*/
            if (FormTabOrder != null)
            {
                int[] fto = new int[UFields() + 2];
                // Existing entries keep their positions and the new trailing slots stay zero. The
                // insertion loops below rely on those zeros.
                System.arraycopy(FormTabOrder, 0, fto, 0, FormTabOrder.length);
                FormTabOrder = fto;
            }
            if (ListTabOrder != null)
            {
                int[] lto = new int[UFields() + 2];
                System.arraycopy(ListTabOrder, 0, lto, 0, ListTabOrder.length);
                ListTabOrder = lto;
            }
        }
        Fields[i] = new PField();
        Fields[i].Index = i;
        Fields[i].Parent = this;
        Fields[i].set_MultiSelectionComboBox(MainFrm.ParamsObj().MultiSelectionComboBox);
        set_Header(2, i, Header);
        SetFieldPage(i, PageIdx, GroupIdx);
        SetFlags(2, i, Flags, -1);
        SetNumRow(2, i, 0, NumRows); //NumRow is also Form NumRow
        SetNumRow(2, i, 1, NumRows);
        SetFieldPanel(i, QueryIndex, FldCode, FldCode, DataType, MaxLength, Scale, -13997);
        if (VisualStyle == -1)
            VisualStyle = MainFrm.VisualStyleList.GetVS("2CBA05B9-623A-11D4-BDF0-301B4CC10101");
        set_VisualStyle(2, i, VisualStyle);
        //Struttura

        IMDB.TblDelete(MstTblIndex, 0);
        //The table may already have a field at this index: reuse it
        if (i >= IMDB.TblNumField(MstTblIndex))
        {
            int tblidx = IMDB.add_TblField(MstTblIndex);
            IMDB.set_FldCode(MstTblIndex, tblidx, FldCode);
            IMDB.SetFldParams(MstTblIndex, tblidx, DataType, MaxLength, Scale);
        }
        else
        {
            IMDB.set_FldCode(MstTblIndex, i, FldCode);
            IMDB.SetFldParams(MstTblIndex, i, DataType, MaxLength, Scale);
        }
        // Recreates the row deleted above, now with the new field included.
        IMDB.TblAddNew(MstTblIndex, 0);

        if (IsAdvTabOrderEnabled())
        {
            //The new field is inserted before the first field (after position 0) that is
            //neither visible nor enterable in list, shifting the following ones
            boolean findFistInvisible = false;
            int actListIdx = 0, LstIdx = 0;
            if (ListTabOrder != null)
            {
                // Once the new field takes a slot, each later entry moves one place down: the
                // value displaced from the previous slot is written here and this slot's old value
                // is carried on. The old value of the last slot is not kept.
                for (int li = 0; li < ListTabOrder.length; li++)
                {
                    if (findFistInvisible)
                    {
                        actListIdx = ListTabOrder[li];
                        ListTabOrder[li] = LstIdx;
                        LstIdx = actListIdx;
                    }
                    // Position 0 is never replaced, so the field first in tab order stays first
                    // even when it is hidden in list.
                    if (((Fields[ListTabOrder[li]].Flags & 0x20000) == 0) && ((Fields[ListTabOrder[li]].Flags & 0x40000) == 0) && !findFistInvisible && li > 0)
                    {
                        LstIdx = ListTabOrder[li];
                        ListTabOrder[li] = i;
                        findFistInvisible = true;
                    }
                }
                if (!findFistInvisible)
                {
                    // no such field: put the new one into the first free slot after position 0
                    for (int li = 1; li < ListTabOrder.length; li++)
                    {
                        // A zero entry counts as a free slot, because the grown array is padded
                        // with zeros. Position 0 is skipped since field 0 can legitimately sit
                        // there.
                        if (ListTabOrder[li] == 0)
                        {
                            ListTabOrder[li] = i;
                            break;
                        }
                    }
                }
            }
            findFistInvisible = false;
            actListIdx = 0;
            LstIdx = 0;
            if (FormTabOrder != null)
            {
                for (int li = 0; li < FormTabOrder.length; li++)
                {
                    if (findFistInvisible)
                    {
                        actListIdx = FormTabOrder[li];
                        FormTabOrder[li] = LstIdx;
                        LstIdx = actListIdx;
                    }
                    // Same insertion as the list order, applied to the form tab order. The flags
                    // are still the list visibility and enterability bits.
                    if (((Fields[FormTabOrder[li]].Flags & 0x20000) == 0) && ((Fields[FormTabOrder[li]].Flags & 0x40000) == 0) && !findFistInvisible && li > 0)
                    {
                        LstIdx = FormTabOrder[li];
                        FormTabOrder[li] = i;
                        findFistInvisible = true;
                    }
                }
                if (!findFistInvisible)
                {
                    // no such field: put the new one into the first free slot after position 0
                    for (int li = 1; li < FormTabOrder.length; li++)
                    {
                        if (FormTabOrder[li] == 0)
                        {
                            FormTabOrder[li] = i;
                            break;
                        }
                    }
                }
            }
        }

        return i;
    }

    /** returns the index of new group */
    public int AddGroup(int ObjType, String Header, int Flags, int VisualStyle)
    {
        int i = -1;
        // ObjType 1 adds a group and 0 adds a page. Any other value adds nothing and returns -1.
        switch ( ObjType ) {
        case 1:
            i = Groups.length;
            PGroup[] g = new PGroup[i + 1];
            System.arraycopy(Groups, 0, g, 0, i);
            Groups = g;
            Groups[i] = new PGroup();
            Groups[i].Index = i;
            Groups[i].Parent = this;
            Groups[i].set_Collapsible(MainFrm.ParamsObj().UseCollapsableGroups);
            set_Header(1, i, Header);
            SetFlags(1, i, Flags, -1);
            set_VisualStyle(1, i, VisualStyle);
            break;
        case 0:
            i = Pages.length;
            PPage[] p = new PPage[i + 1];
            System.arraycopy(Pages, 0, p, 0, i);
            Pages = p;
            Pages[i] = new PPage();
            Pages[i].Index = i;
            Pages[i].Parent = this;
            set_Header(0, i, Header);
            SetFlags(0, i, Flags, -1);
            set_VisualStyle(0, i, VisualStyle);
            break;
        default:
            break;
        }
        return i;
    }

    /* Handles the search box text by running the search */
    @Override
    void OnSearchBox(String txt)
    {
        IDVariant skip = IDVariant.FALSE;
        if (skip == IDVariant.FALSE)
            this.DoSearch(txt);
    }

    public void DoSearch(String txt)
    {

        // Filters are set between PanelCommand(2) and PanelCommand(4), which applies them
        // together.
        this.PanelCommand(2);
        // An out-of-range field index means automatic choice. The first field with flags 0x20000
        // and 0x10000, data class 3 and no "=" mask gets the filter. If no field matches, no
        // filter is set.
        if (iSearchBoxMobileFld < 0 || iSearchBoxMobileFld >= Fields.length)
        {
            for (int i = 0; i < Fields.length; i++)
            {
                PField f = Fields[i];
                boolean isHtml = ("=".equals(VS.Mask(f.VisualStyle)) || ("=".equals(f.Mask)));
                if  (((f.Flags & 0x20000) != 0 && (f.Flags & 0x10000) != 0 &&  Glb.ClassDT(f.DataType) == 3 && !isHtml))
                {
                    set_QBEFilter(i, txt, false);
                    break;
                }

            }
        }
        else
            set_QBEFilter(iSearchBoxMobileFld, txt, false);
        this.PanelCommand(4);
    }

    public void set_SearchBoxMobileFld(int f)
    {
        iSearchBoxMobileFld = f;
    }

    public int SearchBoxMobileFld()
    {
        return iSearchBoxMobileFld;
    }

    //Increase DynamicRows
    public void RD3MoreRows()
    {
        if (Status() == 2 && Queries[0].RecordCount() > DynamicRows)
        {
            // Grows in steps of the original dynamic row count, for example 20 + 10 = 30. It
            // applies only while the query has more records than are shown.
            int n = DynamicRows + OrgDynRows;
            SetDynRows(n, DynamicHeight);
        }
    }

    public boolean VisualFlag(int flag)
    {
        return (iVisualFlags & flag) != 0;
    }

    public void set_VisualFlag(int flag, boolean value)
    {
        // RD3Change(52) is sent only when the bit really changes. With flags 0x5, setting 0x4 to
        // true sends nothing.
        if ((iVisualFlags & flag) != (value ? flag : 0))
        {
            iVisualFlags = (iVisualFlags & ~(flag)) | (value ? flag : 0);
            RD3Change(52);
        }
    }

    /** Read the Badge, using the one of the validating row if any */
    public String Badge(int FldIdx)
    {
        // While a row is being validated, the badge of a field bound to a query comes from that
        // row. A null or empty row badge falls back to the field's own badge.
        if (ValidatingRow != -1 && Fields[FldIdx].IdxPanel != -1)
        {
            String s = Fields[FldIdx].bValues(ValidatingRow).LastBadge;
            if (s == null || s.length() == 0)
                s = Fields[FldIdx].iBadge;
            return s;
        }
        else
            return Fields[FldIdx].iBadge;
    }

    /** Set the Badge */
    public void set_Badge(int FldIdx, String NewBadge)
    {
        Fields[FldIdx].SetBadge(NewBadge);
    }

    /** Allows to read the FldClassName property */
    public String FldClassName(int FldIdx)
    {
        return Fields[FldIdx].ClassName();
    }

    /** Allows to set the FldClassName property */
    public void set_FldClassName(int FldIdx, String NewClass)
    {
        Fields[FldIdx].set_ClassName(NewClass);
    }

    /** Allows to read the GrpClassName property */
    public String GrpClassName(int GrpIdx)
    {
        return Groups[GrpIdx].ClassName();
    }

    /** Allows to set the GrpClassName property */
    public void set_GrpClassName(int GrpIdx, String NewClass)
    {
        Groups[GrpIdx].set_ClassName(NewClass);
    }

    /** Allows to read the MaxLKERows property */
    public IDVariant MaxLKERows(int FldIdx)
    {
        return new IDVariant(Fields[FldIdx].maxLKERows);
    }

    /** Allows to set the MaxLKERows property */
    public void set_MaxLKERows(int FldIdx, IDVariant newVal)
    {
        Fields[FldIdx].maxLKERows = newVal.intValue();
    }

    /** Read the Field Aggregate Function */
    public int FieldAggregateFunction(int FldIdx)
    {
        return Fields[FldIdx].AggregateFunction;
    }

    /** Set the Field Aggregate Function */
    public void set_FieldAggregateFunction(int FldIdx, int Funct)
    {
        Fields[FldIdx].AggregateFunction = Funct;
    }

    /** Refer this field to field for Multi Query sum */
    public void SetSumField(int FieldSumIdx, int FieldMQIdx)
    {
        Fields[FieldSumIdx].AggregateOfField = FieldMQIdx;
    }


    /* Updates the fields that show an aggregate of another field */
    private void UpdateAggregateFields()
    {
        for(int i = 0; i < Fields.length;++i)
        {
            PField f = Fields[i];
            // A non-negative AggregateOfField marks a field that shows the aggregate of another
            // field.
            if (f.AggregateOfField >= 0)
             set_FieldText(f.Index,GetFieldAggregate(f.AggregateOfField,f.AggregateFunction).stringValue());
        }
    }



    public void RD3ListQBE(int fieldIndex, String newQBE) throws Exception
    {
        if (iStatus != 2 || !UseListQBEEnabled()) return;
        int oldListQBE = iUseListQBE;
        // Restored right after the call, so the caller's setting is unchanged whatever the
        // outcome.
        iUseListQBE = 0; //This prevents updating the query twice when using Panel Command
        PanelCommand(2);
        iUseListQBE = oldListQBE;

        /*Aggiornamento QBE nei campi di lookup*/
        if (Fields[fieldIndex].IdxPanel > 0 && Queries[Fields[fieldIndex].IdxPanel].LKEParams != null)
        {
        	try {
	            PField lkeF = Fields[fieldIndex];
	            ListIterator ilke = Queries[lkeF.IdxPanel].LKEParams.listIterator();
	
	            while (ilke.hasNext())
	            {
	                PLookupParam lkp = (PLookupParam) ilke.next();
	                PField linkedField = Fields[lkp.FldIdx];
	                String fldQBE = "";
	                String locQBE;
	
	                int startIndex = 0;
	                while (newQBE.indexOf(linkedField.GetRD3Ident() + "#", startIndex) > -1)
	                {
	                    locQBE = "";
	                    int fldPos = newQBE.indexOf(linkedField.GetRD3Ident() + "#", startIndex);
	                    int idxLength = linkedField.GetRD3Ident().length() + 1;
	
	                    // A field's segment in newQBE runs from "ident#" up to the first "||fld"
	                    // or "@#@", or to the end of the string. For example, in "F1#abc||fldF2#x"
	                    // the segment for ident F1 is "abc".
	                    int pos1 = newQBE.indexOf("||fld", fldPos);
	                    int pos2 = newQBE.indexOf("@#@", fldPos);
	                    if (pos1 == -1 && pos2 == -1)
	                    {
	                        locQBE = newQBE.substring(fldPos + idxLength);
	                    }
	                    else if (pos1 == -1)
	                    {
	                        locQBE = newQBE.substring(fldPos + idxLength, pos2);
	                    }
	                    else if (pos2 == -1)
	                    {
	                        locQBE = newQBE.substring(fldPos + idxLength, pos1);
	                    }
	                    else
	                    if (pos1 < pos2)
	                    {
	                        locQBE = newQBE.substring(fldPos + idxLength, pos1);
	                    }
	                    else if (pos2 < pos1)
	                    {
	                        locQBE = newQBE.substring(fldPos + idxLength, pos2);
	                    }
	                    // Empty segments are dropped. Repeated references to the same field are
	                    // joined with that field's QBE separator.
	                    if (locQBE.length() > 0)
	                        fldQBE += (fldQBE.length() == 0 ? "" : linkedField.GetQBESep()) + locQBE;
	
	                    startIndex = fldPos + idxLength; //continue searching after this reference
	
	                }
	
	                set_QBEFilter(lkp.FldIdx, fldQBE); //aggiornamento QBE de campo riferito

                    // The filter above has already been set with the bare ";". Only the text
                    // copied into the lookup queries gets "; ".
                    if (linkedField.GetQBESep().equals(";"))
                        fldQBE = fldQBE.replace(";", "; ");

	                // Query 0 is skipped. Only lookup queries whose parameters refer to the linked
	                // field are updated, through the first of their fields visible in row AttR.
	                for (int iq = 1; iq < Queries.length; iq++)
	                {
	                    boolean okqry = false; //la query contiene il field mastro
	                    ListIterator jj = Queries[iq].LookupParams.listIterator(0);
	                    while (jj.hasNext())
	                    {
	                        PLookupParam lp = (PLookupParam) jj.next();
	                        if (lp.MstField == linkedField)
	                            okqry = true;
	                    }
	                    if (okqry)
	                    {
	                        for (int ff = 0; ff < Fields.length; ff++)
	                        {
	                            PField qf = Fields[ff];
	                            if (qf.IdxPanel == iq && qf.IsVisible(AttR, false))
	                            {
	                                qf.bValues(AttR).Value = new IDVariant(fldQBE); //trucchetto per memorizzare direttamente nel field
	                                Queries[iq].UpdateLookup(-1,MainFrm);
	                                break;
	                            }
	                        }
	                    }
	                }
	            }
        	} catch (Exception e) {
        		// Closes the PanelCommand(2) bracket opened above before the exception propagates.
        		PanelCommand(4);
        		throw (e);
        	}
        }
        else
        {
            set_QBEFilter(fieldIndex,newQBE);
        }

        PanelCommand(4);

    }

    public void RD3ClearAllListQBE()
    {
        if (iStatus != 2 || !UseListQBEEnabled()) return;
        int oldListQBE = iUseListQBE;
        iUseListQBE = 0; //This prevents updating the query twice when using Panel Command
        PanelCommand(2);
        iUseListQBE = oldListQBE;
        // Runs between the opening and closing panel commands, so the cleared filters are applied
        // in one requery.
        PanelCommand(32);
        PanelCommand(4);
        // The notification is sent only after the command is closed, and only for fields with flag
        // 0x10000.
        for (int i = 0; i < UFields(); i++)
        {
            if ((bFields(i).Flags&(0x10000)) != 0)
                bFields(i).RD3Change(77);
        }

    }

    //Loads more rows by raising Queries[0].MaxRows
    private void LoadMoreRows()
    {
        if (Queries[0] == null) return;
        if (this.Status() == 3) return;
        if (this.LoadingPolicy() == 0)
            return;
        if (Status() == 2 && Queries[0].IsDO)
        {
            /* if document is modified do not load more rows */
            boolean isdomod = false;
            if (Queries[0].IDColl != null)
                isdomod = Queries[0].IDColl.IsModified();
            else
            {
                IDDocument Doc = GetDocument();
                if (Doc != null)
                    isdomod = Doc.IsModified();
            }
            // Requerying would replace rows of a modified document, so loading stops here.
            if (isdomod) return;
        }

        int maxRows = (IsDO() && Queries[0].IDColl != null)
                ? Queries[0].IDColl.MaxRows : Queries[0].MaxRows;

        // A limit of 0 means nothing was truncated, so there is nothing more to load.
        if (maxRows > 0)
        {
            // For a document collection more rows exist only when HasMoreElements is set.
            // Otherwise a record count equal to the limit means the limit was reached.
            if ((IsDO() ? Queries[0].IDColl != null && Queries[0].IDColl.HasMoreElements : Queries[0].RecordCount() == maxRows))
            {
                // The first limit seen is kept and added on each call, so a starting limit of 50
                // grows to 100, then 150.
                if (MaxRowsOrg == 0)
                    MaxRowsOrg = maxRows;
                Queries[0].MaxRows = maxRows + MaxRowsOrg; //just raise
                RefreshQuery(MainFrm);
            }
        }
    }



    public boolean FluidPanel = false;

    /** Enable/disable fluid list mode */
    public void set_FluidList(boolean NewValue)
    {
        // With BrowserInfo() equal to 1, fluid mode is always off.
        if (MainFrm.BrowserInfo() == 1)
        {
            NewValue = false;
        }
        if (this.FluidPanel != NewValue)
        {
            this.FluidPanel = NewValue;
            this.RD3Change(57);

            // Fluid mode needs dynamic rows. When none are set it starts with 30 rows.
            if (DynamicRows == 0)
            {
                //without dynamic rows a default number of rows is set
                SetDynRows(30, false);
            }
        }
    }

    /** Returns true when fluid list mode enabled */
    public boolean FluidList()
    {
        return this.FluidPanel;
    }

    public boolean HasListVisibilityControl()
    {
        for (int i = 0; i < Fields.length; i++)
        {
            // True when at least one field shown in list lets the user toggle its list visibility.
            if ((Fields[i].Flags & 0x20000) != 0
                    && (Fields[i].Flags & 0x10000) > 0 && Fields[i].VisualFlag(4096))
                return true;
        }
        return false;
    }

    public void RD3FldChangedShowList(PField fld, boolean showInList)
    {
        // Acts only when the field allows the user to control its list visibility (flag 4096) and
        // the requested state differs from the current one.
        if ((fld.VisualFlag(8192) != showInList) && (fld.VisualFlag(4096)))
        {
            MainFrm.DTTObj.SetRequestName("Change List Layout", "Panel " + GetDTTCaption() + " changed list layout", 30);

            RD3ChangeListVis = true;
            fld.set_VisualFlag(8192, showInList);
            fld.UserChangedField = true;

            // isFinal is false here, since this comes from a single client change.
            FireOnFieldListVisibilityChanged(fld.Index, showInList, false);
        }
    }

    public void FireOnFieldListVisibilityChanged(int fld, boolean newValue, boolean isFinal)
    {
        if (this.MainFrm != null)
        {
            MainFrm.DTTObj.AddMsg(3, this.iGuid, 199, "IDPanel.FireOnFieldListVisibilityChanged", "Panel " + GetDTTCaption() + ": Fire OnFieldListVisibilityChanged Event");
        }

        this.Parent.OnFieldListVisibilityChanged(this, new IDVariant(fld), new IDVariant(newValue), new IDVariant(isFinal));
    }
}
