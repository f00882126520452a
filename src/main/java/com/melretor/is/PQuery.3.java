package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

import sun.jdbc.rowset.RowSetMetaDataImpl;

public final class PQuery implements Serializable {
    public IDPanel Parent;
    public int Index;



    /**
     * -1 means results go to the panel fields of this query. Any other value names the single
     * auto-lookup field that receives a code and a description.
     */
    int FieldIndex = -1;

    IDConnection DB;
    int IMDBDataSource = -1;


    String iGuid;

    IDCachedRowSet RS = new IDCachedRowSet();

    boolean QueryOK;
    int LastPreparedQueryIndex = 0;



    /**
     * Cache of lookup results, one entry per distinct combination of parameter values.
     */
    LinkedList LookupValues = new LinkedList();

    LinkedList LookupParams = new LinkedList();


    IDCachedRowSet LkeMS = null;
    /**
     * 0 means the description is taken from the last result column.
     */
    int DecodeColumn = 0;
    LinkedList RSParam = new LinkedList();


    public IDDocument Document;
    public IDDocument DocTempl;
    public IDCollection IDColl;
    int CollUpdCount = 0;
    public boolean IsDO = false;
    IDDocument PreviuosDocument = null;


    /**
     * Errors are ignored. RS is closed only for database-backed, non-document queries. Document
     * queries with a template clear the collection and record its update count afterwards.
     */
    void CloseData() {
        try {
            if (IMDBDataSource == -1 && !IsDO)
                RS.Close();
            if (IsDO && DocTempl != null) {
                IDColl.Clear();
                CollUpdCount = IDColl.UpdateCount();
            }

            FillPanel(null);

        } catch (Exception e) {
        }
    }







    /**
     * A riga of -1 means every row from 0 to NumRows - 1. With no rows nothing is looked up.
     */
    void UpdateLookup(int riga, WebEntryPoint w) {
        int r1 = riga;
        int r2 = riga;
        if (riga == -1) {
            r1 = 0;
            r2 = Parent.NumRows - 1;
        }

        // The lookup is prepared again when the last query failed or a different query index was
        // prepared.
        if (QueryOK == false || LastPreparedQueryIndex != 0)
            PrepareLookup(0);
        if (IsDO && Document != null) {
            String s;
            ListIterator jj = LookupParams.listIterator(0);
            while (jj.hasNext()) {
                PLookupParam p = (PLookupParam) jj.next();

                // A parameter tied to the master table is rebound once to the master panel field
                // with the same code. TblIdx is set to -1 even when no field matches, so this
                // lookup runs only once.
                if (p.TblIdx == Parent.MstTblIndex) {
                    s = Parent.IMDB.FldCode(p.TblIdx, p.FldIdx);
                    p.TblIdx = -1;

                    for (int z = 0; z < Parent.UMaster(); z++) {
                        if (Parent.bMaster(z).Code.equals(s)) {
                            p.MstField = Parent.bMaster(z);
                            break;
                        }
                    }
                }

                // The property index is resolved once. PropName is emptied even on failure, so a
                // missing property is reported only once and PropIdx stays below 1.
                if (p.PropIdx == -1 && p.PropName.length() > 0) {
                    p.PropIdx = Document.GetPropIndex(p.PropName);
                    if (p.PropIdx < 1)
                        p.PropIdx = Document.GetPropertyIndex(p.PropName);

                    if (p.PropIdx < 1)
                        Parent.MainFrm.DTTObj.AddMsg(2, ((IDPanel) Parent).iGuid, 100, "PQuery.UpdateLookup", "Cannot Find Document Property <" + p.PropName + " in document: " + Document);
                    p.PropName = "";
                }
            }
        }

        for (int i = r1; i <= r2; i++) {

            // In query status a parameter holding several values is looked up once per value
            PLookupParam pMultiCriteria = null;
            String[] values = null;

            // Only the first parameter whose current value splits into more than one part drives
            // the repeated lookup. Other parameters keep their single value. An empty string
            // splits into one part, so it never triggers repetition.
            if (Parent.Status() == 1) {
                ListIterator jj = LookupParams.listIterator(0);
                while (jj.hasNext()) {
                    PLookupParam p = (PLookupParam) jj.next();

                    if (p.Value == null) {
                        if (p.MstField != null) {
                            // When the field is not multi-criteria and has flag 0x800000, the
                            // stored value is split instead of the displayed text.
                            if (!p.MstField.iMultiCriteria && (p.MstField.Flags & 0x800000) != 0)
                                values = p.MstField.bValues(i).Value.stringValue().split(p.MstField.GetQBESep());
                            else
                                values = p.MstField.bValues(i).Text.split(p.MstField.GetQBESep());
                        } else {
                            String sep = ";";
                            // Fields with data type 12 and maximum length 20 are split on a space
                            // instead of ";".
                            if (Parent.IMDB.GetFldDataType(p.TblIdx, p.FldIdx) == 12 && Parent.IMDB.GetFldMaxLength(p.TblIdx, p.FldIdx) == 20)
                                sep = " ";
                            values = Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0).stringValue().split(sep);
                        }

                        if (values.length > 1) {
                            pMultiCriteria = p;
                            break;
                        }
                    }

                }
            }
            if (pMultiCriteria == null) {

                UpdateLookupRow(i, w, -1);
            } else {
                // The original text and value are saved, each split value is written in turn for
                // one lookup round, and the originals are restored afterwards. The round number j
                // becomes giro: round 0 resets the results and later rounds append to them.
                IDVariant originalValue = null;
                String originalText = null;
                if (pMultiCriteria.MstField != null) {
                    originalText = pMultiCriteria.MstField.bValues(i).Text;
                    originalValue = new IDVariant(pMultiCriteria.MstField.bValues(i).Value);
                } else
                    originalValue = Parent.IMDB.Value(pMultiCriteria.TblIdx, pMultiCriteria.FldIdx, 0);
                for (int j = 0; j < values.length; j++) {
                    if (pMultiCriteria.MstField != null) {
                        pMultiCriteria.MstField.bValues(i).Value = new IDVariant(values[j], IDL.DataType2IDVariantType(pMultiCriteria.MstField.DataType));
                    } else
                        Parent.IMDB.set_Value(pMultiCriteria.TblIdx, pMultiCriteria.FldIdx, 0, new IDVariant(values[j]));
                    UpdateLookupRow(i, w, j);
                }
                if (pMultiCriteria.MstField != null) {
                    pMultiCriteria.MstField.bValues(i).Text = originalText;
                    pMultiCriteria.MstField.bValues(i).Value = originalValue;
                } else
                    Parent.IMDB.set_Value(pMultiCriteria.TblIdx, pMultiCriteria.FldIdx, 0, new IDVariant(originalValue));
            }
        }
    }

    /**
     * giro is -1 for a single lookup, 0 for the first of several values, and above 0 for each
     * further value, whose results are appended.
     */
    private void UpdateLookupRow(int riga, WebEntryPoint w, int giro) {
        boolean found;



        if (IsDO == false) {
            found = false;
            boolean ok = true;
            PLookupValue l = null;

            // Look for a cached lookup result with the same parameter values
            ListIterator ii = LookupValues.listIterator(0);
            // A cached entry matches only when every lookup parameter equals the entry's ParamList
            // value at the same position. With no lookup parameters the inner loop never runs, so
            // the first cached entry matches. With an empty cache, found stays false and the query
            // runs.
            while (ii.hasNext()) {
                l = (PLookupValue) ii.next();
                found = true;

                int j = 0;
                ListIterator jj = LookupParams.listIterator(0);
                while (jj.hasNext()) {
                    PLookupParam p = (PLookupParam) jj.next();

                    IDVariant v = (IDVariant) l.ParamList.get(j);
                    if (p.MstField != null) {
                        IDVariant vv = p.MstField.bValues(riga).Value;
                        if (v.equals(vv))
                            j++;

                        else {
                            found = false;
                            break;
                        }
                    } else {
                        IDVariant vv;
                        vv = Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0);

                        if (v.equals(vv))
                            j++;
                        else {
                            found = false;
                            break;
                        }
                    }
                }
                if (found) break;
            }

            if (found == false) {

                // The new entry is added to the cache before the query runs. Its ParamList is
                // built in the same order as LookupParams, which the cache match depends on.
                l = new PLookupValue();
                LookupValues.add(l);

                RSParam.clear();
                ListIterator jj = LookupParams.listIterator(0);
                while (jj.hasNext()) {
                    PLookupParam p = (PLookupParam) jj.next();
                    IDVariant z;
                    if (p.MstField != null) {
                        z = new IDVariant(p.MstField.bValues(riga).Value);
                        RSParam.add(z);

                        l.ParamList.add(z);
                    } else {
                        z = new IDVariant(Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0));
                        RSParam.add(z);
                        l.ParamList.add(z);
                    }
                }

                // Table substitution applies only to this execution. The finally block restores
                // the old command so RS keeps its unsubstituted SQL.
                String oldSQL = RS.getCommand();
                String newSQL = Parent.MainFrm.HandleTableSubst(oldSQL, 1);
                if (newSQL.equals(oldSQL) == false) {
                    try {
                        RS.setCommand(newSQL);
                    } catch (SQLException sqlex) {
                    }
                }
                ok = true;
                try {
                    w.DTTObj.AddQuery(iGuid, Parent.GetDTTCaption() + " - Update lookup (row " + (riga + 1) + ")", "Update Lookup query", 1536, RS.getCommand());
                    try {
                        int parIdx = 1;
                        Object ParValue;
                        ListIterator pos = RSParam.listIterator();
                        while (pos.hasNext()) {
                            ParValue = pos.next();
                            w.DTTObj.AddParameter(iGuid, Parent.Code, "Param " + parIdx++, (IDVariant) ParValue);
                        }
                    } catch (Exception e) {
                    }
                    InitConnection();
                    RS.execute(RSParam, DB);

                    w.DTTObj.AddDBDataSource(RS, new StringBuffer(RS.getCommand()));

                    w.DTTObj.EndQuery(iGuid);
                    // Extra records only cause a warning, and the first record is used.
                    if (RS.RecordCount() > 1)
                        w.DTTObj.AddMsg(2, "", 91, "PQuery.UpdateLookup",
                                "Panel " + Parent.GetDTTCaption() + ": the lookup query returned more than one records (Num Records = " + RS.RecordCount() + ")");



                    if (ok == true) {
                        // LkeMS is created on the first multi-select lookup in query status, using
                        // a clone of RS's metadata.
                        if (LkeMS == null && IsMultiSelect() && Parent.Status() == 1) {
                            LkeMS = new IDCachedRowSet();

                            LkeMS.setMetaData(RS.getMetaDataCloned());
                        }
                        if (RS.EOF() == false)
                            RS.MoveFirst();
                        if (RS.size() > 0) {
                            // In auto-lookup mode ValueList gets exactly two items: the code from
                            // column 1 and the description from DecodeColumn, or from the last
                            // column when DecodeColumn is 0. For example, with 3 columns and
                            // DecodeColumn 0, the description comes from column 3.
                            if (FieldIndex > -1) {
                                l.ValueList.add(RS.Get(1));
                                l.ValueList.add(RS.Get(DecodeColumn > 0 ? DecodeColumn : RS.GetNumFields()));
                            } else {
                                // In multi-select mode every column is stored, and the field loop
                                // only calls GetRSIdx without adding anything. Readers must then
                                // index ValueList by the field's column (see GetRSIdx(null) - 1
                                // below). Otherwise there is one value per panel field, in field
                                // order.
                                if (IsMultiSelect()) {
                                    for (int i = 0; i < RS.GetNumFields(); i++) {
                                        l.ValueList.add(RS.Get(i + 1));
                                    }
                                }
                                for (int k = 0; k < Parent.UFields(); k++) {
                                    PField f = Parent.bFields(k);
                                    if (f.IdxPanel == Index) {
                                        if (IsMultiSelect()) {
                                            f.GetRSIdx(RS);

                                        } else
                                            l.ValueList.add(RS.Get(f.GetRSIdx(RS)));
                                    }
                                }
                            }
                        }
                        // RS is closed after reading, so the results survive only in the cache
                        // entry.
                        RS.Close();
                    }
                } catch (SQLException e) {
                    w.DTTObj.AddMsg(1, "", 158, "PQuery.UpdateLookup", "Panel " + Parent.GetDTTCaption() + " - Error: " + e.getMessage());
                    w.DTTObj.AddParameter("", "", "SQL", new IDVariant(RS.getCommand()));
                    ok = false;
                } finally {
                    if (newSQL.equals(oldSQL) == false) {
                        try {
                            RS.setCommand(oldSQL);
                        } catch (SQLException sqlex) {
                        }
                    }
                }
            }
            // Rows accumulate across the rounds of one multi-value lookup. The first round, or a
            // single lookup, empties LkeMS first.
            if (LkeMS != null && IsMultiSelect() && Parent.Status() == 1) {
                if (giro <= 0)
                    LkeMS.RemoveAllRows();
                if (l.ValueList.size() > 0)
                    LkeMS.AddRow(l.ValueList);
            }


            if (ok) {
                String old;
                IDVariant NewText;
                IDVariant NewValue;
                if (FieldIndex > -1) {
                    // Auto-lookup fields are updated only when exactly a code and a description
                    // were cached.
                    if (l.ValueList.size() == 2) {
                        PField f = Parent.bFields(FieldIndex);

                        IDVariant LastValue = f.bValues(riga).LastValue;
                        NewValue = IDVariant.convertObject(l.ValueList.get(0));
                        NewText = IDVariant.convertObject(l.ValueList.get(1));
                        // Later rounds append to what earlier rounds wrote. For example, codes A
                        // then B give value "A" + QBE separator + "B", and the texts are joined
                        // with ComboNameSep.
                        if (giro > 0) {
                            NewValue = new IDVariant(f.bValues(riga).Value.stringValue() + f.GetQBESep() + NewValue.stringValue());
                            NewText = new IDVariant(f.bValues(riga).Text + w.ComboNameSep + NewText.stringValue());
                        }
                        f.bValues(riga).SetAutoLookupValues(new IDVariant(NewValue), new IDVariant(NewText));

                        // On appended rounds LastValue is put back to its value from before this
                        // round.
                        if (giro > 0)
                            f.bValues(riga).LastValue = new IDVariant(LastValue);

                        // The sort field mirrors the text only outside query status. It is written
                        // to unbound storage when query 0 is not document-based.
                        if (f.SortFld != -1 && Parent.Status() != 1) {
                            Parent.bFields(f.SortFld).bValues(riga).SetNewValue(new IDVariant(NewText));
                            if (Parent.Queries[0].IsDO == false)
                                Parent.Queries[0].WriteUnboundValue(riga, Parent.bFields(f.SortFld));
                        }
                        // Setting LastPreparedQueryIndex to -1 makes the next UpdateLookup call
                        // PrepareLookup again, because it re-prepares whenever the index is not 0.
                        if (f.IsEnabled(riga) == false)
                            LastPreparedQueryIndex = -1;




                    }
                } else {
                    int j = 0;
                    PField f;
                    for (int k = 0; k < Parent.UFields(); k++) {
                        f = Parent.bFields(k);
                        if (f.IdxPanel == Index) {
                            if (l.ValueList.size() > 0) {
                                old = f.bValues(riga).Text;

                                IDVariant LastValue = f.bValues(riga).LastValue;

                                if (IsMultiSelect()) {
                                    // The field's column number is 1-based, hence the -1.
                                    NewText = IDVariant.convertObject(l.ValueList.get(f.GetRSIdx(null) - 1));
                                } else {
                                    NewText = IDVariant.convertObject(l.ValueList.get(j));
                                }
                                if (giro > 0)
                                    NewText = new IDVariant(f.bValues(riga).Text + w.ComboNameSep + NewText.stringValue());
                                f.bValues(riga).SetValue(new IDVariant(NewText));
                                // OrgValue takes the looked-up value, so it becomes the row's
                                // baseline.
                                f.bValues(riga).OrgValue = new IDVariant(f.bValues(riga).Value);
                                if (giro > 0)
                                    f.bValues(riga).LastValue = new IDVariant(LastValue);

                                // Change notification fires only when the visible text actually
                                // differs.
                                if (old.equals(f.bValues(riga).Text) == false)
                                    f.bValues(riga).RD3Change(0);
                                if (f.SortFld != -1 && Parent.Status() != 1) {
                                    old = Parent.bFields(f.SortFld).bValues(riga).Text;
                                    Parent.bFields(f.SortFld).bValues(riga).SetNewValue(new IDVariant(NewText));
                                    if (Parent.Queries[0].IsDO == false)
                                        Parent.Queries[0].WriteUnboundValue(riga, Parent.bFields(f.SortFld));
                                    if (old.equals(Parent.bFields(f.SortFld).bValues(riga).Text) == false)
                                        Parent.bFields(f.SortFld).bValues(riga).RD3Change(0);
                                }
                                j++;
                            } else {
                                // An empty lookup result clears the field and its sort field.
                                old = f.bValues(riga).Text;
                                f.bValues(riga).SetValue(new IDVariant());

                                f.bValues(riga).OrgValue = new IDVariant();

                                if (old.equals(f.bValues(riga).Text) == false)
                                    f.bValues(riga).RD3Change(0);
                                if (f.SortFld != -1 && Parent.Status() != 1) {
                                    old = Parent.bFields(f.SortFld).bValues(riga).Text;

                                    Parent.bFields(f.SortFld).bValues(riga).SetNewValue(new IDVariant());

                                    if (Parent.Queries[0].IsDO == false)
                                        Parent.Queries[0].WriteUnboundValue(riga, Parent.bFields(f.SortFld));

                                    if (old.equals(Parent.bFields(f.SortFld).bValues(riga).Text) == false)
                                        Parent.bFields(f.SortFld).bValues(riga).RD3Change(0);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            boolean InternalReferenceFound = false;
            boolean InternalPKFound = false;

            if (Document != null) {
                DOMDObj MD = Document.GetMD();
                // The document is cleared and refilled from the parameters for each row. Fixed
                // parameter values are set without checks.
                Document.Clear();

                ListIterator jj = LookupParams.listIterator();
                while (jj.hasNext()) {
                    PLookupParam p = (PLookupParam) jj.next();

                    if (p.Value == null) {
                        IDVariant v;
                        if (p.MstField != null) {
                            v = p.MstField.bValues(riga).Value;
                            if (p.MstField.IsExtended && p.MstField.IDLista.length() > 0) {
                                int j = Document.GetPropertyIndex("DO_LISTID", true, true, true, true);

                                if (j > 0)
                                    Document.SetPropByIndex(j, new IDVariant(p.MstField.IDLista));
                            }
                        } else
                            v = Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0);
                        // Only values that are not empty and have a resolved property are set.
                        // Only values from master fields count as internal references or internal
                        // primary-key parts.
                        if (p.PropIdx > 0 && v.Type != 0) {

                            Document.SetPropByIndex(p.PropIdx, v);
                            if (p.MstField != null) {
                                InternalReferenceFound = true;
                                if (MD.GetProp(p.PropIdx).PK)
                                    InternalPKFound = true;

                            }
                        }
                    } else {

                        Document.SetPropByIndex(p.PropIdx, p.Value);
                    }
                }
                // The key counts as complete as soon as a DO_CODE property holds a value.
                // Otherwise every empty primary-key property must appear among the column
                // associations returned by GetMasterQuery, or the document is not loaded.
                boolean FullPK = true;
                for (int i = 1; i <= MD.GetNumProp(); i++) {
                    DOMDProp mdp = MD.GetProp(i);
                    if ("DO_CODE".equals(mdp.Concept) && Document.GetPropByIndex(i).Type != 0) {
                        FullPK = true;
                        break;
                    }
                    if (FullPK && mdp.PK && Document.GetPropByIndex(i).Type == 0) {
                        String[] SQLText = new String[6];
                        LinkedList ColAss = new LinkedList();
                        Document.GetMasterQuery(SQLText, new IDVariant(), ColAss);

                        if (ColAss.indexOf(Integer.valueOf(mdp.Index)) == -1)
                            FullPK = false;
                    }
                }
                // Loading needs a complete key with at least one key part taken from a master
                // field. If the document reports changes, fixed values are applied again first.
                if (FullPK && InternalPKFound) {
                    if (Document.Updated()) {
                        jj = LookupParams.listIterator(0);
                        while (jj.hasNext()) {
                            PLookupParam p = (PLookupParam) jj.next();
                            if (p.Value != null && p.PropIdx > 0)
                                Document.SetPropByIndex(p.PropIdx, p.Value);
                        }
                    }
                    if (InternalReferenceFound)
                        Document.LoadLookupValues(true);
                } else {
                    Document.Clear();
                    boolean isEmptyRow = false;

                    // An empty row is one with no document for document-based panels not in status
                    // 3, or a new, unmodified row otherwise. The warning is skipped for empty rows
                    // and in query status.
                    if (Parent.IsDO() && Parent.Status() != 3)
                        isEmptyRow = Parent.GetDocument(riga) == null;
                    else
                        isEmptyRow = Parent.IsNewRow(riga) && !Parent.IsRowModified(riga);

                    if (Parent.Status() != 1 && isEmptyRow == false) {
                        w.DTTObj.AddMsg(2, "", 88, "PQuery.UpdateLookup", "Panel " + Parent.GetDTTCaption() + ": the lookup query was not performed for row " + (riga + 1) + " because the primary key is non complete.");
                    }
                }
                if (IsMultiSelect() && Parent.Status() == 1) {
                    if (LkeMS == null) {
                        LkeMS = new IDCachedRowSet();
                        LinkedList cols = new LinkedList();
                        // This column filter must stay identical to the one used when building
                        // rows below, or row width and column count will differ.
                        for (int i = 1; i <= MD.GetNumProp(); i++) {
                            DOMDProp mdp = MD.GetProp(i);
                            if (((mdp.DBCode != null && mdp.DBCode.length() > 0) ||
                                    mdp.IOTCode.length() > 0) && mdp.DataType != 10) {
                                cols.add(new Integer(i));
                            }
                        }
                        // If building the metadata fails, the error is ignored and LkeMS keeps no
                        // metadata.
                        try {
                            RowSetMetaDataImpl RSMD = new RowSetMetaDataImpl();
                            RSMD.setColumnCount(cols.size());

                            // Map document property data types to JDBC column types
                            for (int i = 0; i < cols.size(); i++) {
                                DOMDProp mdp = MD.GetProp((Integer) cols.get(i));
                                RSMD.setColumnName(i + 1, mdp.ObjTag);
                                int dt = mdp.DataType;
                                switch (dt) {
                                    case 1:
                                        dt = java.sql.Types.INTEGER;
                                        break;
                                    case 2:
                                        dt = java.sql.Types.DOUBLE;
                                        break;
                                    case 3:
                                        dt = java.sql.Types.DECIMAL;
                                        break;

                                    case 4:
                                        dt = java.sql.Types.DECIMAL;
                                        break;

                                    case 5:
                                        dt = java.sql.Types.VARCHAR;
                                        break;

                                    case 6:
                                        dt = java.sql.Types.DATE;
                                        break;

                                    case 7:
                                        dt = java.sql.Types.DATE;
                                        break;

                                    case 8:
                                        dt = java.sql.Types.DATE;
                                        break;

                                    case 9:
                                        dt = java.sql.Types.VARCHAR;
                                        break;
                                    case 10:
                                        dt = java.sql.Types.BLOB;
                                        break;

                                    case 11:
                                        dt = java.sql.Types.BOOLEAN;
                                        break;

                                    case 12:
                                        dt = java.sql.Types.VARCHAR;
                                        break;

                                    // Unmapped data types are used unchanged as the column type.
                                    default:
                                        break;
                                }
                                RSMD.setColumnType(i + 1, dt);
                            }


                            LkeMS.setMetaData(RSMD);
                        } catch (Exception e) {
                        }
                    } else if (giro <= 0)
                        LkeMS.RemoveAllRows();

                    // A row is added only when a key part came from a master field.
                    if (InternalPKFound) {
                        LinkedList ValueList = new LinkedList();
                        for (int i = 1; i <= MD.GetNumProp(); i++) {
                            DOMDProp mdp = MD.GetProp(i);
                            if (((mdp.DBCode != null && mdp.DBCode.length() > 0) ||
                                    mdp.IOTCode.length() > 0) && mdp.DataType != 10) {
                                ValueList.add(Document.GetPropByIndex(i));
                            }
                        }
                        LkeMS.AddRow(ValueList);
                    }
                }
                if (FieldIndex > -1) {
                    PField f = Parent.bFields(FieldIndex);
                    IDVariant LastValue = f.bValues(riga).LastValue;

                    IDVariant NewValue = Document.GetAutoLookupCode();
                    IDVariant NewText = Document.GetAutoLookupDescription();
                    if (giro > 0) {
                        NewValue = new IDVariant(f.bValues(riga).Value.stringValue() + f.GetQBESep() + NewValue.stringValue());
                        NewText = new IDVariant(f.bValues(riga).Text + w.ComboNameSep + NewText.stringValue());
                    }
                    f.bValues(riga).SetAutoLookupValues(new IDVariant(NewValue), new IDVariant(NewText));

                    if (giro > 0)
                        f.bValues(riga).LastValue = new IDVariant(LastValue);
                } else {
                    PField f;
                    for (int k = 0; k < Parent.UFields(); k++) {
                        f = Parent.bFields(k);
                        if (f.IdxPanel == Index) {
                            String old = f.bValues(riga).Text;
                            IDVariant LastValue = f.bValues(riga).LastValue;
                            // With PreviuosDocument set, the field gets the document name,
                            // appended on later rounds. Otherwise SetDOBuffer fills it, taking
                            // giro into account.
                            if (PreviuosDocument != null) {
                                f.bValues(riga).SetValue(new IDVariant((giro > 0 ? f.bValues(riga).Text + w.ComboNameSep : "") + Document.GetName()));

                            } else
                                f.SetDOBuffer(riga, Document, this, giro);
                            if (giro > 0)
                                f.bValues(riga).LastValue = new IDVariant(LastValue);

                            if (old.equals(Parent.bFields(k).bValues(riga).Text) == false)
                                Parent.bFields(k).bValues(riga).RD3Change(0);
                        }
                    }
                }
            }
        }
    }








}
