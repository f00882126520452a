/*
 * Serves report rows from an in-memory table whose number is kept in IMDBTable, reached through
 * Parent.Parent.IMDB. Field indexes passed to most methods are 1-based and are shifted by one to
 * the table's 0-based columns; GetFieldName instead passes its index through unchanged. Row moves
 * go to the table cursor, and two flags let MovePrevious report a position before the first row.
 * Open raises the table update event, rewinds the table and opens the base source, then writes
 * debug entries when debugging is active; UpdateIMDB closes the source when the table has changed.
 */
package com.melretor.idre;

import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;

import java.io.ByteArrayInputStream;

public class CDSEIMDB extends CDSEBase implements java.io.Serializable {

    /**
     * Table number used in every IMDB call; -1 until set.
     */
    int IMDBTable;
    boolean IsBOF;
    boolean IsFirstRow;

    public CDSEIMDB() {
        IMDBTable = -1;
        IsBOF = false;
        IsFirstRow = false;
    }

    @Override
    public boolean Open() {
        // The report ID is converted with GetNewID2OldID before the update event is raised.
        int tID = Parent.Parent.Parent.GetNewID2OldID(Parent.ReportID);

        Parent.Parent.Parent.Fire_OnIMDBUpdate(tID);

        // Rewinds before the base open so that reading starts at the first row.
        MoveFirst();

        super.Open();

        // Debug records are written only when the debug level is above 0, and an empty table adds
        // a warning.
        if (Parent.Parent.DTTObj.Level > 0) {
            Parent.Parent.DTTObj.AddQuery(iGuid, ((Parent.ParentBox != null) ? ("Sub-Report '") : ("Report '")) + Parent.Parent.Parent.GetObjName(Parent.ReportID)
                    + "' loading data from IMDB", "CDSEIMDB.FindData", 0x600, "");
            Parent.Parent.DTTObj.AddIMDBDataSource(IMDBTable, (Parent.Parent.Parent.ParentS != null) ? Parent.Parent.Parent.ParentS.Parent.IMDB : null);
            Parent.Parent.DTTObj.EndQuery(iGuid);

            if (Parent.Parent.IMDB.TblNumRows(IMDBTable) == 0) {
                Parent.Parent.DTTObj.AddMsg(2, iGuid, 0x1A6, "CDSEIMDB.Open", "Report '" + Parent.Parent.Parent.GetObjName(Parent.ReportID)
                        + "': the query returned NO data");
            }
        }
        return true;
    }

    @Override
    public void Close(boolean flRefresh) {
        super.Close(flRefresh);
        MoveFirst();
    }

    @Override
    public boolean IsEof() {
        // Because && binds tighter than ||, this is (row limit reached) or (table at end); for
        // example, with MaxRows 100 the source reports EOF at position 101 even if more rows
        // exist.
        return (MaxRows > 0) && (GetCurrentPosition() == (MaxRows + 1)) || Parent.Parent.IMDB.Eof(IMDBTable, 10);
    }

    @Override
    public int GetFldIdx(String DBFieldName) {
        // Adds one to the 0-based column from FldByCode, so the -1 that GetRowId treats as not
        // found becomes 0 here.
        return Parent.Parent.IMDB.FldByCode(IMDBTable, DBFieldName) + 1;
    }

    @Override
    public String FieldName(int FieldIdx) {
        return Parent.Parent.IMDB.FldCode(IMDBTable, FieldIdx - 1);
    }

    @Override
    public void GetFldParam(int FldIdx, IDVariant DataType, IDVariant MaxLength, IDVariant Scale) {
        DataType.set(new IDVariant(Parent.Parent.IMDB.GetFldDataType(IMDBTable, FldIdx - 1)));
        MaxLength.set(new IDVariant(Parent.Parent.IMDB.GetFldMaxLength(IMDBTable, FldIdx - 1)));
        Scale.set(new IDVariant(Parent.Parent.IMDB.GetFldScale(IMDBTable, FldIdx - 1)));
    }

    @Override
    public void GetFieldValue(IDVariant ris, int FldIdx) {
        ris.set(Parent.Parent.IMDB.Value(IMDBTable, FldIdx - 1, 10));
    }

    @Override
    public void SetFieldValue(int FieldIdx, IDVariant Value) {
        Parent.Parent.IMDB.set_Value(IMDBTable, FieldIdx - 1, 10, Value);
    }

    @Override
    public void GetBlobContent(int FldIdx, MyImage Image, IDVariant Text, boolean IsNative) {
        // Cleared first, so a value that is not a blob returns empty text.
        Text.set(new IDVariant(""));

        IDVariant blob = Parent.Parent.IMDB.Value(IMDBTable, FldIdx - 1, 10);
        // only blob values carry content
        if (blob.Type != 6) {
            return;
        }
        ByteArrayInputStream iis = new ByteArrayInputStream((byte[]) blob.Value);
        // Wraps the bytes in a stream and hands them to the base overload.
        GetBlobContent(iis, Image, Text, IsNative, true);
    }

    @Override
    public void GetWEBBlobContent(int FldIdx, IDVariant Text, IDVariant MimeType, boolean flDownloadAlways, boolean IsNative) {
        // Both outputs are cleared, so a value that is not a blob returns empty text and an empty
        // MIME type.
        Text.set(new IDVariant(""));
        MimeType.set(new IDVariant(""));

        IDVariant blob = Parent.Parent.IMDB.Value(IMDBTable, FldIdx - 1, 10);
        if (blob.Type != 6) {
            return;
        }
        ByteArrayInputStream iis = new ByteArrayInputStream((byte[]) blob.Value);
        GetWEBBlobContent(iis, Text, MimeType, flDownloadAlways, IsNative, true);
    }

    @Override
    public boolean UpdateIMDB(boolean ForceModified) {
        if (Parent.Freezed) {
            IWebEntryPoint w = (IWebEntryPoint) (Parent.Parent.MainFrm);
            if (w.getDTTObj() != null) {
                w.getDTTObj().AddMsg(3, iGuid, 0x47, "CDSEIMDB.UpdateIMDB", "Report " + Parent.Parent.Parent.GetObjName(Parent.ReportID)
                        + ": update not performed (the report is freezed)");
            }
            return false;
        }
        boolean Mod = Parent.Parent.IMDB.TblModified(IMDBTable, 1) || ForceModified;

        if (Mod && IsOpen()) {
            Close();
        }
        return Mod;
    }

    @Override
    public void MoveFirst() {
        Parent.Parent.IMDB.TblMoveFirst(IMDBTable, 10);
        IsFirstRow = true;
        IsBOF = false;
    }

    @Override
    public void MoveLast() {
        Parent.Parent.IMDB.TblMoveLast(IMDBTable, 10);
        IsFirstRow = false;
        IsBOF = false;
    }

    @Override
    public void MoveNext() {
        Parent.Parent.IMDB.TblMoveNext(IMDBTable, 10);
        IsFirstRow = false;
        IsBOF = false;
    }

    @Override
    public void MovePrevious() {
        // stepping back from the first row only marks BOF
        if ((IsBOF == false) && (IsFirstRow == true)) {
            IsFirstRow = false;
            IsBOF = true;
        } else {
            Parent.Parent.IMDB.TblMovePrev(IMDBTable, 10);
            IsFirstRow = false;
            IsBOF = false;
        }
    }

    @Override
    public int RecordCount() {
        return Parent.Parent.IMDB.TblNumRows(IMDBTable);
    }

    @Override
    public int ColumnCount() {
        return Parent.Parent.IMDB.TblNumField(IMDBTable);
    }

    @Override
    public String GetFieldName(int FldIdx) {
        // Takes a 0-based column, unlike FieldName and GetFldIdx; CDSEGroup pairs GetFieldName(i)
        // with GetFieldValue(i + 1).
        return Parent.Parent.IMDB.FldCode(IMDBTable, FldIdx);
    }

    /**
     * Adds each group field as a sort key in level order, converting it to a 0-based column, so
     * that rows of one group come out next to each other as CDSEGroup expects; the cursor is
     * rewound after sorting.
     */
    @Override
    public boolean SortRecords() {
        Parent.Parent.IMDB.TblInitSort(IMDBTable);

        for (int f = 0; f < GroupArray.size(); f++) {
            Parent.Parent.IMDB.TblSortBy(this.IMDBTable, ((Integer) GroupArray.get(f)).intValue() - 1, true);
        }

        Parent.Parent.IMDB.TblStartSort(IMDBTable);
        MoveFirst();
        return true;
    }

    /**
     * Uses the value of the HASH column as the row ID when that column exists, and otherwise falls
     * back to the base class.
     */
    @Override
    public String GetRowId() {
        int hashIdx = Parent.Parent.IMDB.FldByCode(IMDBTable, "HASH");

        if (hashIdx != -1) {
            return Parent.Parent.IMDB.Value(IMDBTable, hashIdx, 10).stringValue();
        }

        return super.GetRowId();
    }
}
