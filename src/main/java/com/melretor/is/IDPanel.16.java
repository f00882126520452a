package com.melretor.is;

import com.melretor.GUID;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.Rect;
import com.melretor.StringTokenizer;
import com.melretor.doc.IDDocument;
import com.melretor.doc.MDOInit;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Panel shown as a list (PanelMode 0) or a form (PanelMode 1). It lays out its fields on resize,
 * aggregates column values and exports rows to CSV.
 */
public final class IDPanel extends WebFrame implements Serializable {
    public int Flags = 0;			// panel flags
    public int PanelMode = -1;		// 0 = List, 1 = Form
    public int NumRows = 0;			// # rows
    public int MaxHRow = 0;			// row height used to round the vertical resize of the list
    public int PanelPage = 0;		// current page active in this Panel

    /**
     * True while ExportData moves the current row, and reset both when the export ends and when it
     * fails.
     */
    boolean DisableNotification = false;

    //metadata
    public int ListLeft = 0;        // left of the list
    public int ListTop = 0;         // top of the list
    public int ListWidth = 0;       // width of the list
    public int ListHeight = 0;      // height of the list
    public int AttR = 0;            // Current Attribute Record (0=normal);

    int VListResizeMode = 0;			// 2 MOVE 3 STRETCHV
    int HListResizeMode = 0;			// 2 MOVE 3 STRETCHH
    int LastColumnStretched = 0;		// last FIELD updated on resize (used in STRETCHH)
    int LastResizeWidth = 0;			// width calced at the ResizeForm/List, used for understanding if some resize was covered
    int LastResizeHeight = 0;			// height calced at the ResizeForm/List, used for understanding if some resize was covered
    int LastDeltaY = 0;					// vertical delta not yet applied, carried to the next ResizeList

    PField[] Fields;
    PPage[] Pages;
    PQuery[] Queries;
    IMDBObj IMDB;
    public VisAttrList VS;
    public String QBETipText = "";
    public IDVariant ExportLabel = new IDVariant();

// used when stretching the OBJECTS on the form
    public void ResizeForm(int ox, int oy, int MaxWidth, int MaxHeight) {
        // Resizes the form layout. The sx/sy growth already covered by the previous resize is
        // taken off a positive ox/oy so it is not applied twice.
        PanelMode = 1;
        Rect r = GetBoundRect(true);
        // Growth since LastResizeWidth/Height is clamped at 0, so a smaller bound rect never makes
        // ox/oy larger.
        int sx = r.Width - LastResizeWidth;
        int sy = r.Height - LastResizeHeight;
        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;
        // Example: ox=30 with sx=12 already covered moves the fields by 18. With sx=40 the result
        // is clamped to 0 and nothing moves.
        if (ox > 0 && sx > 0) {
            ox -= sx;
            if (ox < 0) ox = 0;
        }
        if (oy > 0 && sy > 0) {
            oy -= sy;
            if (oy < 0) oy = 0;
        }
        if (ox != 0 || oy != 0) {
            for (int i = 0; i < Fields.length; i++) {
                Fields[i].Resize(ox, oy, 1);
            }
        }
        // finally we adjust the correct size on size min/max area
        int sxo = sx;
        int syo = sy;
        r = GetBoundRect(true);
        // This only acts when shrinking (ox or oy below 0). If the bounds still exceed
        // MaxWidth/MaxHeight by more than they did before, the fields get a second Resize for the
        // difference.
        sx = r.Width - MaxWidth;
        sy = r.Height - MaxHeight;
        int dx = 0;
        if (ox < 0 && sx > sxo)
            dx = sx - sxo;
        int dy = 0;
        if (oy < 0 && sy > syo)
            dy = sy - syo;
        if (dx > 0 || dy > 0) {
            for (int i = 0; i < Fields.length; i++) {
                Fields[i].Resize(dx, dy, 1);
            }
        }

    }

// Applies the resize ox/oy to the list and its fields.
// MaxWidth and MaxHeight are the max dimension of the container.
    public void ResizeList(int ox, int oy, int MaxWidth, int MaxHeight) {
        // PanelPage is changed during a horizontal stretch and is restored from OldPage at the
        // end.
        PanelMode = 0;
        int OldPage = PanelPage;
        Rect r = GetBoundRect(true);
        // The vertical remainder that was not applied last time is added back before anything
        // else, so rounding to whole rows doesn't lose pixels over many resizes.
        oy += LastDeltaY;
        LastDeltaY = 0;
        // Same covered-growth rule as in ResizeForm: growth already taken since
        // LastResizeWidth/Height is taken off positive deltas.
        int sx = r.Width - LastResizeWidth;
        int sy = r.Height - LastResizeHeight;
        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;
        if (ox > 0 && sx > 0) {
            ox -= sx;
            if (ox < 0) ox = 0;
        }
        if (oy > 0 && sy > 0) {
            oy -= sy;
            if (oy < 0) oy = 0;
        }
        // correct oy if MaxHRow is >0
        if (MaxHRow > 0) {
            // oy is snapped to whole rows of MaxHRow + OffsetRow(), and the remainder goes to
            // LastDeltaY. With a step of 22, oy=50 applies 44 and carries 6.
            if (oy > 0) {
                LastDeltaY = oy % (MaxHRow + OffsetRow());
                oy -= LastDeltaY;
            }
            // Shrinking rounds down to the next whole row and carries the excess forward as a
            // positive amount. With a step of 22, oy=-50 gives a carry of 16 and oy=-66 (three
            // rows), and the next call adds the 16 back.
            if (oy < 0) {
                LastDeltaY = (-oy) % (MaxHRow + OffsetRow());
                LastDeltaY = MaxHRow + OffsetRow() - LastDeltaY;
                oy -= LastDeltaY;
            }
        }

        if ((Flags & 0x20000) != 0)
            if (FixedCols() == 0) MaxWidth += 18;

        // fox is the horizontal delta actually passed to the fields. A stretch can lower it when
        // the columns can't absorb all of ox.
        int fox = ox;
        if (ox != 0) {
            // Step 1: update the moved/stretched Panel
            if (HListResizeMode == 2) { // move
                ListLeft += ox;
                RD3Change(19);
            }

            if (HListResizeMode == 3) { // stretch
                int oxl = ox;
                ListWidth += oxl;
                RD3Change(21);

                // Spread this deltaX between all the fields in the panel
                int lcs = -1;
                // Determinate the page priority ...
                int j = 0;
                int i = 0;
                int pmax = -1;
                int dmax = 0;
                // The page whose fields have both flags 0x20000 and 0x10000 and the largest sum of
                // ListWidth gets the delta first. Ties go to the lower page. If every sum is 0,
                // pmax stays -1.
                for (j = 0; j < Pages.length; j++) {
                    int pd = 0;
                    for (i = 0; i < Fields.length; i++) {
                        if (Fields[i].Page == j &&
                                (Fields[i].Flags & 0x20000) != 0 &&
                                (Fields[i].Flags & 0x10000) != 0)
                            pd += Fields[i].ListWidth;
                    }
                    if (pd > dmax) {
                        pmax = j;
                        PanelPage = j;
                        dmax = pd;
                    }
                }
                //pmax is the page with the largest total list width
                fox = oxl;
                boolean Ancora = true;
                // The delta is spread one pixel at a time over the fields that accept it. The loop
                // stops when oxl reaches 0 or a whole pass changes nothing.
                while (oxl != 0 && Ancora) {
                    Ancora = false;
                    for (i = 0; i < Fields.length; i++) {
                        // The pass starts at LastColumnStretched, so repeated small resizes don't
                        // always widen the same first column. A value equal to Fields.length wraps
                        // through the modulo.
                        j = (i + LastColumnStretched) % Fields.length;
                        PField f = Fields[j];
                        if (f.CanResizeList(oxl, pmax)) {
                            Ancora = true;
                            lcs = j;
                            if (oxl > 0) {
                                f.ListWidth++;
                                f.RD3Change(21);
                                oxl--;
                            } else {
                                f.ListWidth--;
                                f.RD3Change(21);
                                oxl++;
                            }
                        }
                        if (oxl == 0) break;
                    }
                }
                if (lcs > -1) LastColumnStretched = lcs + 1;
                if (!Ancora) { // recupero il delta X non utilizzato
                    // Whatever no field could take is removed from ListWidth and from fox.
                    // Example: ox=10 with only 7 pixels absorbed leaves the list 7 wider and moves
                    // the fields by 7.
                    fox -= oxl;
                    ListWidth -= oxl;
                    RD3Change(21);
                }
                // calcola la distribuzione ora, ricalcolando il delta per le altre
                // pagine.
                int pc = 0;
                // Fields with Page -1 appear on every page, so their width counts toward each
                // page's total.
                for (i = 0; i < Fields.length; i++) {
                    if (Fields[i].Page == -1 && (Fields[i].Flags & 0x20000) != 0 && (Fields[i].Flags & 0x10000) != 0)
                        pc += Fields[i].ListWidth; // contribution on every page
                }
                for (j = 0; j < Pages.length; j++) {
                    if (j != pmax) {
                        int pd = 0;
                        for (i = 0; i < Fields.length; i++) {
                            if (Fields[i].Page == j && (Fields[i].Flags & 0x20000) != 0 &&
                                    (Fields[i].Flags & 0x10000) != 0)
                                pd += Fields[i].ListWidth;
                        }
                        // calc the diff in range
                        oxl = ListWidth - (pd + pc);
                        // Each other page is then resized toward the new ListWidth minus its own
                        // width and the shared width. This uses the same pixel-by-pixel loop, and
                        // Ancora carries over from the previous loop.
                        while (oxl != 0 && Ancora) {
                            Ancora = false;
                            for (i = 0; i < Fields.length; i++) {
                                PField f = Fields[i];
                                if (f.Page == j) {
                                    if (f.CanResizeList(oxl, j)) {
                                        Ancora = true;
                                        if (oxl > 0) {
                                            f.ListWidth++;
                                            f.RD3Change(21);
                                            oxl--;
                                        } else {
                                            f.ListWidth--;
                                            f.RD3Change(21);
                                            oxl++;
                                        }
                                    }
                                    if (oxl == 0) break;
                                }
                            }
                        }
                    }
                }
            } // if HListResizeMode
        } // if ox!=0
        // Questo codice permette il resize/move delle Fields in base
        // alla modifica della List
        if (oy != 0) {
            if (VListResizeMode == 2) { // move
                ListTop += oy;
                // Moving the list vertically also moves the list position of the fields that have
                // both 0x20000 and 0x10000 set.
                for (int i = 0; i < Fields.length; i++) {
                    if ((Fields[i].Flags & 0x20000) != 0 &&
                            (Fields[i].Flags & 0x10000) != 0) {
                        Fields[i].ListTop += oy;
                    }
                }
                RD3Change(20);
            }

            if (VListResizeMode == 3) { // stretch
                ListHeight += oy;
                RD3Change(22);
            }
        }

        // Update the form objects
        if (fox != 0 || oy != 0) {
            // Fields are resized by fox, the delta actually applied, not by the requested ox.
            for (int i = 0; i < Fields.length; i++) {
                Fields[i].Resize(fox, oy, 0);
            }
        }

        // Recalc the layout after the changes above
        CalcLayout();

        // finally we adjust the correct size on size min/max area
        int sxo = sx;
        int syo = sy;
        // The bounds are checked after CalcLayout, so the max-area correction sees the final
        // layout. It follows the same rule as ResizeForm but uses Resize mode 0.
        r = GetBoundRect(true);
        sx = r.Width - MaxWidth;
        sy = r.Height - MaxHeight;
        int dx = 0;
        if (ox < 0 && sx > sxo)
            dx = sx - sxo;
        int dy = 0;
        if (oy < 0 && sy > syo)
            dy = sy - syo;
        if (dx > 0 || dy > 0) {
            for (int i = 0; i < Fields.length; i++) {
                Fields[i].Resize(dx, dy, 0);
            }
        }
        PanelPage = OldPage;
    }

// Funzioni per aggregare i valori della colonna.
    public IDVariant GetFieldSum(int FldIdx) {
        return GetFieldAggregate(FldIdx, 1);
    }

    /**
     * Funct: 1 sum, 2 average, 3 sum of squared deviations from the average, 4 its square root, 5
     * min, 6 max, 7 max minus min. Values with Type 0 are left out, so the average divides by the
     * count of non-empty values. No values, or an unknown Funct, returns an empty IDVariant.
     */
    public IDVariant GetFieldAggregate(int FldIdx, int Funct) {
        ArrayList<IDVariant> values = GetFieldValues(FldIdx);
        if (values.isEmpty())
            return new IDVariant();
        IDVariant aggr = new IDVariant();
        switch (Funct) {
            // Sum
            case 1:
                for (IDVariant v : values) {
                    aggr = IDL.Add(aggr, v);
                }
                break;
            // Avg
            case 2:
                // Each nested aggregate reads the column values again, so Funct 4 walks the data
                // several times.
                aggr = IDL.Div(GetFieldAggregate(FldIdx, 1), new IDVariant(values.size()));
                break;
            // Sum of the squared deviations from the average
            case 3:
                IDVariant avg = GetFieldAggregate(FldIdx, 2);
                for (IDVariant v : values) {
                    aggr = IDL.Add(aggr, IDL.Pow(IDL.Sub(v, avg), new IDVariant(2L)));
                }
                break;
            // Square root of case 3
            case 4:
                aggr = IDL.Sqrt(GetFieldAggregate(FldIdx, 3));
                break;
            // Min
            case 5:
                // Min and max compare as doubles, so the result is always a double whatever the
                // column type.
                aggr = new IDVariant(Double.MAX_VALUE);
                for (IDVariant v : values) {
                    aggr = new IDVariant(Math.min(aggr.dblValue(), v.dblValue()));
                }
                break;
            // Max
            case 6:
                aggr = new IDVariant(-Double.MAX_VALUE);
                for (IDVariant v : values) {
                    aggr = new IDVariant(Math.max(aggr.dblValue(), v.dblValue()));
                }
                break;
            // Range
            case 7:
                aggr = IDL.Sub(GetFieldAggregate(FldIdx, 6), GetFieldAggregate(FldIdx, 5));
                break;
        }
        return aggr;
    }


    /**
     * Returns the non-empty values of one column. A failure is logged and gives an empty list, so
     * aggregates then return an empty value.
     */
    public ArrayList GetFieldValues(int FldIdx) {
        ArrayList values = new ArrayList();

        try {
            // Only fields with IdxPanel 0, with a data type of class 1 and a Status() of 2 or 3
            // are read. Otherwise the list is empty.
            if (Fields[FldIdx].IdxPanel == 0 && Glb.ClassDT(Fields[FldIdx].DataType) == 1 &&
                    (Status() == 2 || Status() == 3)) { // must be DataDriven (IdxPanel==0)

                int i = 0;
                int tidx = Queries[0].IMDBDataSource;
                int Pos = 0;
                // In Status 3 the rows from ActualPosition up to ActualPosition+NumRows are
                // skipped in the data source. They are read from the field's row buffers at the
                // end instead, so values on screen are counted once.
                int ActualPosition = Queries[0].GetAttRecNumber() - 1;

                if (Queries[0].IsDO) {
                    int pidx = Fields[FldIdx].GetDOIdx(null);

                    if (Queries[0].IDColl == null) {
                        // case of a single document
                        IDDocument d = GetDocument();
                        if (d != null) {
                            // With a single document, a value is read only in Status 2.
                            if (Status() == 2) {
                                IDVariant v = d.GetPropByIndex(pidx);
                                if (v.Type != 0)
                                    values.add(v);
                            }
                        }
                    } else {
                        // case of a doccollection
                        Queries[0].IDColl.set_UIMode(true);
                        Queries[0].IDColl.MoveFirst();
                        while (!Queries[0].IDColl.IsEof()) {
                            if (!(Status() == 3 && i >= ActualPosition && i < ActualPosition + NumRows)) {
                                IDDocument d = Queries[0].IDColl.GetAt();
                                IDVariant v = d.GetPropByIndex(pidx);
                                if (v.Type != 0)
                                    values.add(v);
                            }
                            Queries[0].IDColl.MoveNext();
                            i++;
                        }
                        Queries[0].IDColl.set_UIMode(false);
                    }
                } else if (tidx > -1) {
                    // imdb version
                    int pidx = Fields[FldIdx].GetIMDBIdx();

                    IMDB.TblMoveFirst(tidx, 10);
                    while (!IMDB.Eof(tidx, 10)) {
                        if (!(Status() == 3 && i >= ActualPosition && i < ActualPosition + NumRows)) {
                            IDVariant v = IMDB.Value(tidx, pidx, 10);
                            if (v.Type != 0)
                                values.add(v);
                        }
                        IMDB.TblMoveNext(tidx, 10);
                        i++;
                    }
                } else {
                    int pidx = Fields[FldIdx].GetRSIdx(Queries[0].RS);

                    Pos = Queries[0].RS.getRow();
                    if (Pos > 0) Queries[0].RS.MoveFirst(); // the position is restored at the end

                    while (!Queries[0].RS.EOF()) {
                        if (!(Status() == 3 && i >= ActualPosition && i < ActualPosition + NumRows)) {
                            IDVariant v = Queries[0].RS.Get(pidx);
                            if (v.Type != 0)
                                values.add(v);
                        }
                        Queries[0].RS.MoveNext();
                        i++;
                    }
                    if (Pos > 0) Queries[0].RS.absolute(Pos);
                }
                // Buffer rows 0..NumRows-1 stand for the visible window that was skipped above.
                if (Status() == 3) {
                    for (i = 0; i < NumRows; i++) {
                        IDVariant v = Fields[FldIdx].bValues(i).Value;
                        if (v.Type != 0)
                            values.add(v);
                    }
                }
            }
        } catch (Exception e) {
            MainFrm.DTTObj.AddException(iGuid, "Panel.GetFieldValues", "Can't get Field Value (" + FldIdx + ")", e);
            return new ArrayList();
        }

        return values;
    }

    // Supporto per il WEB
    public String GetWebStyleColor() {
        // BrowserClass 2 always gets a plain background color, with no gradient or opacity. A
        // gradient is used when BackGradColor() is not -1.
        String s;
        if (MainFrm.BrowserClass != 2 && BackGradColor() != -1)
            s = Glb.GetWebGradient(BackColor(), BackGradColor(), BackGradDir());
        else {
            s = "background-color:" + Glb.GetWebColor(BackColor());
            if (MainFrm.BrowserClass != 2 && Opacity() < 100)
                s += ";" + Glb.GetWebOpacity(Opacity());
        }
        return s;
    }

    // Fornisce il Code del Field o una stringa vuota.
    public String GetFieldCode(int FldIdx) {
        // Indexes outside 0..UFields()-1 return "" instead of failing. The same holds for
        // GetFieldDBCode.
        if (FldIdx >= 0 && FldIdx < UFields()) {
            return bFields(FldIdx).Code;
        } else
            return "";
    }

    public String GetFieldDBCode(int FldIdx) {
        if (FldIdx >= 0 && FldIdx < UFields()) {
            return bFields(FldIdx).Expr;
        } else
            return "";
    }

    /**
     * A field with IdxPanel -1 answers from flag bit 1 whatever RowNum is. Other fields are asked
     * per row. Out of range gives false.
     */
    public boolean GetFieldEnabled(int FldIdx, int RowNum) {
        if (FldIdx >= 0 && FldIdx < UFields()) {
            PField f = bFields(FldIdx);
            if (f.IdxPanel == -1)
                return (f.Flags & 1) != 0;
            else
                return f.IsEnabled(RowNum);
        } else
            return false;
    }

    public boolean GetFieldPK(int FldIdx) {
        if (FldIdx >= 0 && FldIdx < UFields()) {
            PField f = bFields(FldIdx);
            // Out of range gives false.
            return (f.Flags & 0x0800) != 0; // primary key flag
        } else
            return false;
    }

    public void GotoAbsolute(int r) throws SQLException {
        Queries[0].GotoAbsolute(r);
    }

    public void GotoNext() throws SQLException {
        Queries[0].GotoNext();
    }

    public void GotoFirst() throws SQLException {
        Queries[0].GotoFirst();
    }

    public void GotoLast() throws SQLException {
        Queries[0].GotoLast();
    }

    public boolean RSEOF() throws SQLException {
        return Queries[0].RSEOF();
    }

    public void RefreshFields() {
        // Clearing RSIdx makes each field look up its column index again before the scroll back to
        // row 0 reloads it.
        for (int i = 0; i < Fields.length; i++)
            Fields[i].RSIdx = -1;
        ScrollRecTo(0, MainFrm);
    }

    public boolean IsContentModified() {
        // The collection is checked first, then the single document, and only when neither exists
        // Status() 3. A clean panel still reports modified if any panel shown in a sub-frame is
        // modified. SubFrame 0 means none.
        boolean b = false;
        if (Queries[0].IDColl != null)
            b = Queries[0].IDColl.IsModified();
        else if (Queries[0].Document != null)
            b = Queries[0].Document.IsModified();
        else
            b = Status() == 3;
        if (!b)
            for (int i = 0; i < Fields.length; i++) {
                if (Fields[i].SubFrame != 0 && Parent.Frames[Fields[i].SubFrame].Content instanceof IDPanel) {
                    IDPanel p = (IDPanel) (IDPanel) Parent.Frames[Fields[i].SubFrame].Content;
                    b = p.IsContentModified();
                    if (b) return b;
                }
            }
        return b;
    }

    public boolean IsContentInError() {
        // Errors are looked for in the same nested panels, stopping at the first one found.
        boolean b = IsPanelInError();
        if (!b)
            for (int i = 0; i < Fields.length; i++) {
                if (Fields[i].SubFrame != 0 && Parent.Frames[Fields[i].SubFrame].Content instanceof IDPanel) {
                    IDPanel p = (IDPanel) (IDPanel) Parent.Frames[Fields[i].SubFrame].Content;
                    b = p.IsContentInError();
                    if (b) return b;
                }
            }
        return b;
    }


    public void ReleaseLock() {
        if (Queries[0].IDColl != null) {
            LinkedList c = Queries[0].IDColl.GetCollection();
            ListIterator li = c.listIterator();
            while (li.hasNext()) {
                IDDocument d = (IDDocument) li.next();
                d.ReleaseLock();
            }
        } else if (Queries[0].Document != null) {
            Queries[0].Document.ReleaseLock();
        }
    }

    public String ExportData() {
        return ExportData(true, true);
    }

    public String ExportData(boolean flOpen, boolean flUser) {
        return ExportData(flOpen, flUser, null);
    }
    /**
     * Export data in CSV format, returns the file location.
     * ListSep is , if UseDecimalDot param is true, else ;
     * Optionally it can be opened.
     */
    
    public String ExportData(boolean flOpen, boolean flUser, String encoding){
        // When flUser is false, OnPanelCommand gets command 131072 first. If the handler sets
        // Cancel, nothing is written and "" is returned.
        if(!flUser){
            IDVariant Cancel = new IDVariant();
            if(MainFrm!=null)
                MainFrm.DTTObj.AddMsg(3, iGuid, 63, "IDPanel.OnPanelCommand", "Panel "+GetDTTCaption()+": received command "+DecodeCommand(131072)+"; fire OnPanelCommand event"+(flUser ? " (USER operation)":""));
            Parent.OnPanelCommand(this, new IDVariant(131072L),Cancel,new IDVariant(flUser));
            if(Cancel.isTrue()) {
                if(MainFrm!=null)
                    MainFrm.DTTObj.AddMsg(3, iGuid, 77, "IDPanel.OnPanelCommand", "Panel "+GetDTTCaption()+": command canceled");
                return "";
            }
        }
        
        StringTokenizer st = new StringTokenizer();
        st.UseDecimalDot = Parent.MainFrm.ParamsObj().UseDecimalDot;		
        // The separator is ";" when numbers use a decimal comma, so decimals don't split columns.
        IDVariant ListSep = new IDVariant(st.UseDecimalDot ? "," : ";");
        
        try {	
            if(MainFrm==null) return "";
            // Save the current position, restored at the end
            int r = ActualPosition();
            int ar = AttR;
            // The file name comes from a new document id, so each export writes a new file in
            // TempPath().
            String fn = GUID.DocID2GUID(MDOInit.GetNewDocID().stringValue())+".csv";
            String ft = MainFrm.TempPath() + File.separator + fn;
            // An explicit encoding wins. Otherwise UTF-8 is used when ExportUTF8 is set, and
            // without either FileWriter uses the platform default.
            if((encoding == null || encoding.equals("")) && MainFrm.ParamsObj().ExportUTF8){
                encoding = "UTF-8";
            }
            PrintWriter pw;
            if(encoding != null && encoding.length()>0){
                pw = new PrintWriter(
                    new BufferedWriter(
                        new OutputStreamWriter(
                            new FileOutputStream(ft),
                            encoding
                        )
                    )
                );
            } else {
                pw = new PrintWriter(new BufferedWriter(new FileWriter(ft)));
            }
            // With a null ExportLabel the title line is the caption, two separators and
            // QBETipText. An empty label writes no title line.
            if(IDL.IsNull(ExportLabel))
                pw.println(GetDTTCaption() + ListSep.stringValue() + ListSep.stringValue() + QBETipText );
            else if(!ExportLabel.stringValue().equals("")) {
                pw.println(ExportLabel.stringValue());
            }
            
            // Header row
            st.setString(new IDVariant(),ListSep);
            for(int j=0;j<Fields.length;j++)
            {
                int colIdx = GetTabOrderFieldIdx(j,PanelMode);
                
                // This column filter must stay the same as the one in the row loop, or headers and
                // values no longer line up.
                if (!(Fields[colIdx].IdxPanel<0 ||
                    Fields[colIdx].DataType == 10 || 
                    !Fields[colIdx].IsVisible(AttR,false) || 
                    (HasListVisibilityControl() && Fields[colIdx].VisualFlag(8192)) || 
                    (VS.Flags(Fields[colIdx].VisualStyle) & 0x10000) != 0))
                {
                    st.addToken(new IDVariant(Fields[colIdx].Header));
                }
            }
            
            pw.println(st.getString());
            DisableNotification=true;
            // Rows are numbered from 1, and each is made current so that bValues(AttR) reads it.
            for(int i=1; i <= Queries[0].RecordCount();i++)
            {
                // with multiple selection shown, only the selected rows are exported
                if(EnableMultipleSel() && ShowMultipleSel() && !IsRowSelected(i))
                    continue;
                st.setString(new IDVariant(),ListSep);
                set_ActualPosition(i);
                for(int j=0;j<Fields.length;j++)
                {
                    IDVariant txt;
                    int colIdx = GetTabOrderFieldIdx(j,PanelMode);
                    if (!(Fields[colIdx].IdxPanel<0 ||
                        Fields[colIdx].DataType == 10 ||
                        !Fields[colIdx].IsVisible(AttR,false) ||
                        (HasListVisibilityControl() && Fields[colIdx].VisualFlag(8192)) ||
                        (VS.Flags(Fields[colIdx].VisualStyle) & 0x10000) != 0))
                    {
                        // Fields with flag 0x800000 export their displayed Text. Other fields
                        // export the value, masked unless the mask is "=" or EditorType is 1.
                        if((Fields[colIdx].Flags & 0x800000)==0){
                            PValue val = Fields[colIdx].bValues(AttR);
                            txt = val.Value;
                            boolean VSMask = true;
                            String msk = VS.Mask(Fields[colIdx].VisualStyle);
                            if (!Fields[colIdx].Mask.equals("")){
                                msk = Fields[colIdx].Mask;
                                VSMask=false;
                            }
                            if(!msk.equals("=") && Fields[colIdx].EditorType != 1){
                                IDVariant vText  = new IDVariant();
                                IDVariant vMask  = new IDVariant();
                                IDVariant vMaskType = new IDVariant();			
                                Fields[colIdx].GetClientMask(vText, vMask, val.Value, msk, val.Text, vMaskType,val.DynText,VSMask);
                                txt = vText;
                            }
                            // check if this value is a visual valueList in this case we must 
                            // render the Text of the valueList index.
                            if(Fields[colIdx].VisualFlag(256) && val.ValueListIndexes.length>0){
                                txt = new IDVariant(val.ValueListIndexes[0].Name);
                            }
                            
                            //Checking for Big Numbers
                            // check is the value is number or string
                            if ( IDL.IsNumber(txt) && Glb.ClassDT(Fields[colIdx].DataType) == 3 && txt.Type == 5){
                                // Integers stored as strings are given a trailing tab when they
                                // are longer than 8 characters and above 100000000, or when they
                                // have a leading zero such as "0123". The tab keeps the cell from
                                // being read as a plain number, so the digits are kept.
                                boolean fixBigNumber = false;
                                String txtValue = txt.stringValue();
                                // number with more than 8 digits above 100.000.000
                                if(txtValue.length()>8 && txt.longValue()>100000000l){
                                    fixBigNumber = true;
                                }
                                // number written with leading zeros
                                else if(txtValue.length()>1 && txtValue.charAt(0) == '0' && txtValue.charAt(1) != '.' && txtValue.charAt(1) != ','){
                                    if(IDL.IsNumber(new IDVariant(txtValue.substring(1)))){
                                        fixBigNumber = true;
                                    }
                                }
                                if(fixBigNumber){
                                    // add tab char at the end
                                    txt = new IDVariant(txtValue+"\t");
                                }
                            }							
                        } else {
                            // Use the field's text
                            txt = new IDVariant(Fields[colIdx].bValues(AttR).Text);
                        }
                        if(txt.stringValue().startsWith("=")){
                            // a leading '=' would be read as a formula
                            txt = new IDVariant("=\""+txt+"\"");
                        }
                        st.addToken(txt);
                    }
                }
                pw.println(st.getString());
            }
            pw.close();
            DisableNotification=false;
            // The row that was current when the export began is made current again.
            set_ActualPosition(r-ar);
            Parent.FocusPriority = 0;
            set_ActualPosition(r);
            // With flOpen the file is registered among the temp files and the browser is sent to
            // temp/<name> in a new window.
            if(flOpen){
                MainFrm.TempFiles.add(ft);
                MainFrm.set_RedirectTo(new IDVariant("temp/"+fn));
                MainFrm.set_RedirectNewWindow(true);
            }
            // Returns the full path. The result is "" on cancel, when MainFrm is null, or on
            // failure.
            return ft;
        }
        catch(Exception e)
        {
            MainFrm.DTTObj.AddException(iGuid,"Panel.ExportData", "Can't Export data",e);
            DisableNotification=false;
        }
        return "";
    } 

}
