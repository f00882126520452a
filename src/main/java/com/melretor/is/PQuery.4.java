package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

public final class PQuery implements Serializable {

    public IDPanel Parent;              // Owner panel
    IDConnection DB;              // DB connection
    //
    int IMDBDataSource = -1;    // Index of internal DB table, if it is -1: Data from external DB
    int IMDBPrimaryTable = -1;  // Sub-set of IMDBDataSource: Index of table where data should be written (-1: Read only)
    //
    String iGuid;               // Query log GUID
    String[] Text = new String[6];      // Text components
    //
    IDCachedRowSet RS = new IDCachedRowSet();  // SQL data source, opened recordset
    boolean QueryOK;            // Query processed succesfully
    int LastPreparedQueryIndex = 0; // Index in Text for last index prepared in PrepareLookup
    String MstTableName;        // Primary table name
    int MaxRows = 0;            // Maximum number of rows to fetch
    //
    int ActualPosition;         // Actual record number in AbsolutePosition
    // Runtime
    @SuppressWarnings("unchecked")
    LinkedList LookupValues = new LinkedList();    // Lookup values
    @SuppressWarnings("unchecked")
    LinkedList LookupParams = new LinkedList();    // PLookupParam to prepare value
    @SuppressWarnings("unchecked")
    LinkedList BlobCache = new LinkedList();    // PBlobCache for BLOBs
    @SuppressWarnings("unchecked")
    LinkedList RSParam = new LinkedList();      // Query parameter values
    String LastSQL = "";   // Last SQL command
    public IDDocument Document; // Queried document
    public IDDocument DocTempl; // Document template
    public IDCollection IDColl;   // Document collection
    public boolean IsDO = false;  // True when data comes from documents
    public boolean IsMasterDO = false;
    int LookupRows[] = null;  // Row index map, null when not used
    int CursorPos = 0; // Cursor position

    //
    private void PrepareLookup(int TxtIndex) {
        int p1;
        int p2;
        // Document sources use no SQL, so there is nothing to prepare.
        if (IsDO) {
            QueryOK = true;
            return;
        }

        LastPreparedQueryIndex = TxtIndex;
        LookupParams.clear();

        p1 = -1;
        String SQL = Text[TxtIndex];
        boolean ancora = true;
        // Replace each ~~name~~ placeholder with a ? parameter
        while (p1 >= 0 || ancora) {
            ancora = false;
            p1 = SQL.indexOf("~~", p1 + 1);
            p2 = SQL.indexOf("~~", p1 + 1);
            if (p1 >= 0 && p2 >= 0) {
                String s = SQL.substring(p1 + 2, p2);
                // The next search starts just after the inserted "?", so the replaced text is
                // never scanned again.
                SQL = SQL.substring(0, p1) + "?" + SQL.substring(p2 + 2);
                int pp = s.lastIndexOf(".");
                PLookupParam newpar = new PLookupParam();
                LookupParams.add(newpar);
                // A dotted name resolves to a table and field of the internal DB; an undotted name
                // is matched against the master field codes, and if none matches MstField stays
                // unset.
                if (pp >= 0) {
                    newpar.TblIdx = Parent.IMDB.TblByCode(s.substring(0, pp), Parent.MainFrm);
                    if (newpar.TblIdx > -1) {
                        newpar.FldIdx = Parent.IMDB.FldByCode(newpar.TblIdx, s.substring(pp + 1));
                    }
                    if (newpar.FldIdx > -1) {
                        newpar.DataType = Parent.IMDB.GetFldDataType(newpar.TblIdx, newpar.FldIdx);
                        newpar.MaxLength = Parent.IMDB.GetFldMaxLength(newpar.TblIdx, newpar.FldIdx);
                        newpar.vScale = Parent.IMDB.GetFldScale(newpar.TblIdx, newpar.FldIdx);
                    }
                } else {
                    for (int i = 0; i < Parent.UMaster(); i++) {
                        if (Parent.bMaster(i).Code.equals(s)) {
                            newpar.MstField = Parent.bMaster(i);
                            break;
                        }
                    }
                }
            }
        }
        try {
            RS.setCommand(DB.ApplySubstitutions(SQL));
        } catch (Exception e) {
        }

        QueryOK = true;
    }

    //
    boolean DeleteRecord(WebEntryPoint w) {
        boolean ok = true;
        Object DelBookmark = null;

        // ActualPosition + AttR is the one-based row to delete; past the last record there is
        // nothing to delete.
        if (ActualPosition + Parent.AttR > RecordCount()) {
            return false;
        }

        if (IsDO) {
            IDDocument d = Parent.GetDocument();
            DelBookmark = d;
            IDVariant LockInfo = new IDVariant();
            boolean HasLock = d.GetLock(9999, "", LockInfo);
            if (HasLock) {
                d.set_Deleted(true);
                if (IsMasterDO) {
                    try {
                        ok = d.Validate(0, 9999, true);
                        if (ok) {
                            ok = d.SaveToDB();
                        }
                    } catch (Exception e) {
                        ok = false;
                    }
                    if (!ok) {
                        Parent.DumpDocErrors(d, Parent.AttR, false, null);
                        Parent.FireDBError(new IDVariant(true), new IDVariant(true), null, 3, d.GetFailedDoc());
                    }
                } else if (IDColl == null) {
                    Parent.SetDocument(null);
                }
                // A failed save or validation must not leave the document marked as deleted.
                if (!ok) {
                    d.set_Deleted(false);
                } else {
                    RefreshAllLookups();
                }
                if (IDColl != null) {
                    if (ok && DocTempl != null) {
                        IDColl.PurgeDeleted();
                    }
                    Parent.UpdateDynRows(RecordCount());
                }
            } else {
                d.ClearErrors();
                d.AddDocError(LockInfo.stringValue());
                Parent.DumpDocErrors(d, Parent.AttR, false, null);
                ok = false;
            }
        } else if (IMDBDataSource > -1) {
            IMDBAbsolutePosition(ActualPosition + Parent.AttR);
            DelBookmark = new Integer(Parent.IMDB.GetRowBookMark(IMDBDataSource, 10));
            Parent.IMDB.SynchronizeRows(IMDBDataSource, 10, 10);
            Parent.IMDB.TblDelete(IMDBPrimaryTable, 10);
        } else { // External DB source
            try {
                GotoAbsolute(ActualPosition + Parent.AttR);
                DelBookmark = new Integer(RS.BookMark());
                RS.setTableName(DB.ApplySubstitutions(MstTableName));
                RS.deleteRow();
                InitConnection();
                RS.acceptChanges(DB.getConnection());
                if (LookupRows != null) {
                    // Zero-based index of the deleted row in LookupRows, while ActualPosition +
                    // AttR is one-based.
                    int delRow = ActualPosition + Parent.AttR - 1;
                    int[] OldLookupRows = LookupRows;
                    LookupRows = new int[OldLookupRows.length - 1];
                    System.arraycopy(OldLookupRows, 0, LookupRows, 0, delRow);
                    System.arraycopy(OldLookupRows, delRow + 1, LookupRows, delRow, OldLookupRows.length - delRow - 1);
                    // Fix the index also
                    for (int i = 0; i < LookupRows.length; i++) {
                        if (LookupRows[i] > OldLookupRows[delRow]) {
                            LookupRows[i]--;
                        }
                    }
                }
            } catch (SQLException s) {
                // Deleting failed for database
                ok = false;
                Parent.FireDBError(new IDVariant(true), new IDVariant(false), s, 3, null);
            }
            // If deleting failed, restore
            if (!ok) {
                try {
                    RS.refreshRow();
                } catch (Exception e) {
                }
            } else {
                if (IMDBDataSource == -1) {
                    RefreshAllLookups();
                }
                Parent.UpdateDynRows(RecordCount());
            }
            // Throw out cached blob
            if (ok) {
                for (int ii = 0; ii < BlobCache.size(); ii++) {
                    PBlobCache b = (PBlobCache) BlobCache.get(ii);
                    if (b.BookMark.equals(DelBookmark)) {
                        // Steps back so the element that shifted into slot ii is not skipped.
                        BlobCache.remove(ii--); // ii-- !!!
                    } else if (!IsDO && IMDBDataSource == -1 && ((Integer) b.BookMark).intValue() > ((Integer) DelBookmark).intValue()) {
                        // Row bookmarks after the deleted row move down by one, so bookmark 6
                        // becomes 5 when 5 is deleted.
                        b.BookMark = new Integer(((Integer) b.BookMark).intValue() - 1);
                    }
                }
            }
        }
        return ok;
    }

    //
    void RefreshAllLookups() {
        if (Parent.MainFrm == null) {
            return;
        }
        String DOTableName = "";
        if (IDColl != null && IDColl.Count() > 0) {
            // Only the first document is read to get the table code; the collection position is
            // restored afterwards.
            int oldpos = IDColl.AbsolutePosition();
            IDColl.MoveFirst();
            IDDocument d = IDColl.GetAt();
            IDColl.set_AbsolutePosition(oldpos);
            if (d != null && d.GetMD() != null) {
                DOTableName = d.GetMD().DBCode;
            }
        } else if (Document != null && Document.GetMD() != null) {
            DOTableName = Document.GetMD().DBCode;
        }
        Parent.MainFrm.RefreshAllLookups(MstTableName, DOTableName);
    }

    //
    boolean RefreshQuery(WebEntryPoint w) {
        boolean ok = true;
        String oldSQL, newSQL;

        if (IMDBDataSource > -1) {
            return true; // No SQL
        }

        if (IsDO) {
            if (DocTempl != null) {
                int oldpos = ActualPosition;
                FindData(w, false);
                ScrollTo(oldpos);
            }
            if (IDColl != null) {
                Parent.UpdateDynRows(RecordCount());
            }
            return true; // Nothing more to do for document sources
        }

        // Apply table substitutions for this refresh only, the original command is restored afterwards
        oldSQL = RS.getCommand();
        newSQL = Parent.MainFrm.HandleTableSubst(oldSQL, 0);
        if (newSQL.equals(oldSQL) == false) {
            try {
                RS.setCommand(newSQL);
            } catch (SQLException sqlex) {
            }
        }

        try {
            RS.close();
            InitConnection();
            // Rebuilds the command from LastSQL when the row limit has changed since it was last
            // set.
            if (LastSQL.length() > 0 && RS.getMaxRows() != MaxRows) {
                DB.MaxRows = MaxRows;
                RS.setCommand(DB.ApplySubstitutions(LastSQL));
                RS.setMaxRows(MaxRows);
            }

            w.DTTObj.AddQuery(iGuid, Parent.GetDTTCaption() + " - Refresh query", "Panel find data", 1536, RS.getCommand());
            try {
                int parIdx = 1;
                ListIterator pos = RSParam.listIterator();
                while (pos.hasNext()) {
                    IDVariant ParValue = (IDVariant) pos.next();
                    w.DTTObj.AddParameter(iGuid, Parent.Code, "Param " + (parIdx++), ParValue);
                }
            } catch (Exception e) {
            }

            RS.execute(RSParam, DB);
            // The refreshed rowset has a new order, so the old row map no longer applies.
            if (LookupRows != null) {
                LookupRows = null;
                CursorPos = 1;
            }
            // Start immediately the sort, if required
            if (!RSEOF()) {
                StartSort();
                GotoFirst();
            }
            w.DTTObj.AddDBDataSource(RS, new StringBuffer(RS.getCommand()));
            w.DTTObj.EndQuery(iGuid);
            // Starts at 1, so the query at index 0 is skipped. Lookup buffers are cleared for
            // queries that have no field, and for those whose field has flag 0x800000 set.
            for (int i = 1; i < Parent.UQueries(); i++) {
                if (Parent.bQueries(i).FieldIndex == -1) {
                    Parent.bQueries(i).ClearLookupBuffer();
                } else {
                    if ((Parent.bFields(Parent.bQueries(i).FieldIndex).Flags & 0x800000) != 0) {
                        Parent.bQueries(i).ClearLookupBuffer();
                    }
                }
            }
            BlobCache.clear();
            ClearUnboundData();
        } catch (Exception s) {
            ok = false;
            // A null command means the recordset was never opened.
            if (RS.getCommand() == null) {
                w.DTTObj.AddMsg(1, ((IDPanel) Parent).iGuid, 80,
                        "PQuery.RefreshQuery",
                        "Panel " + Parent.GetDTTCaption() + ": Recordset not initialized. Use FindData first.");
            }
        } finally {
            if (newSQL.equals(oldSQL) == false) {
                try {
                    RS.setCommand(oldSQL);
                } catch (SQLException sqlex) {
                }
            }
        }

        // Runs on failure too, so the dynamic row count always follows RecordCount.
        Parent.UpdateDynRows(RecordCount());

        return ok;
    }

    //
    void ClearLookupBuffer() {
        // LastPreparedQueryIndex -1 matches no index in Text.
        LookupValues.clear();
        LastPreparedQueryIndex = -1;
    }
}
