/*
 * Holds an array of IMDBTable objects and forwards each row, cursor, field, sort, link and
 * modification request to the table chosen through Table(). When a Master object is set, Table()
 * swaps any local table that is not Initialized() for the master's table at the same index, so a
 * child object can read tables it never filled. Modification state is a bit mask with one bit per
 * ModIdx, both here and in each table. AppendTables merges another object's table references into
 * this array and records in the static FilledTo the largest length reached. Table and field codes
 * resolve to indexes, and a table code may carry a component namespace before a '$'.
 */
package com.melretor;

import com.melretor.is.WebEntryPoint;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;

public final class IMDBObj implements Serializable {
    /**
     * The last value passed to set_Version, which Reset replays; it stays 0 until set_Version
     * runs.
     */
    private int LastV = 0;
    /**
     * Bit k set means the object is modified for ModIdx k.
     */
    int IsModified = 0;

    private IMDBTable[] Tables;

    IMDBObj Master = null;

	/**
	 * Shared by all instances and only ever grows; the ofs == 0 branch of AppendTables uses it as
	 * the minimum array length.
	 */
	public static int FilledTo = 0;

    public IMDBTable Table(int Idx) {
        // A null slot is returned as it is, and only a non-null table that is not initialized is
        // redirected. Tables must already be sized by set_DBSize, and Idx must be in range.
        if (Master != null && Tables[Idx] != null && !Tables[Idx].Initialized()) return Master.Table(Idx);
        return Tables[Idx];
    }

    public int DBSize() {
        return Tables.length;
    }

    public void set_DBSize(int newSize) {
        // A different size discards every existing table and creates empty ones owned by this
        // object, while the same size keeps the contents.
        if (Tables == null || Tables.length != newSize) {
            Tables = new IMDBTable[newSize];
            for (int i = 0; i < newSize; i++)
                Tables[i] = new IMDBTable(this);
        }
    }

    public int TblNumField(int TblIdx) {
        return Table(TblIdx).NumFields;
    }

    public void set_TblNumField(int TblIdx, int newSize) {
        Table(TblIdx).SetNumFields(newSize);
    }

    public IDVariant Value(int TblIdx, int FldIdx, int CurIdx) {
        return Value(TblIdx, FldIdx, CurIdx, 0);
    }

    public IDVariant Value(int TblIdx, int FldIdx, int CurIdx, int DesiredType) {
        IDVariant v = Table(TblIdx).GetValue(FldIdx, CurIdx);
        // Conversion happens only when a type is requested and the value is not of type 0, so a
        // type-0 value comes back unconverted.
        if (DesiredType != 0 && v.Type != 0)
            v.changeType(DesiredType);
        return v;
    }

    public void set_Value(int TblIdx, int FldIdx, int CurIdx, IDVariant newValue) {
        Table(TblIdx).PutValue(newValue, FldIdx, CurIdx);
    }

    public void TblAddNew(int TblIdx, int CurIdx) {
        Table(TblIdx).AddNew(CurIdx);
    }

    public void TblDelete(int TblIdx, int CurIdx) {
        Table(TblIdx).Delete(CurIdx);
    }

    public void TblTruncate(int TblIdx) {
        Table(TblIdx).Truncate();
    }

    public void TblFilter(int TblIdx, ArrayList FldIdx, ArrayList FldQBE, int CurIdx, boolean flUseQBE, WebEntryPoint w) {
    	Table(TblIdx).FilterRows(FldIdx, FldQBE, CurIdx, flUseQBE, w);
    }

    public void TblMoveFirst(int TblIdx, int CurIdx) {
        Table(TblIdx).MoveFirst(CurIdx);
    }

    public void TblMoveLast(int TblIdx, int CurIdx) {
        Table(TblIdx).MoveLast(CurIdx);
    }

    public void TblMoveNext(int TblIdx, int CurIdx) {
        Table(TblIdx).MoveNext(CurIdx);
    }

    public void TblMovePrev(int TblIdx, int CurIdx) {
        Table(TblIdx).MovePrev(CurIdx);
    }

    public int TblNumRows(int TblIdx) {
        return Table(TblIdx).NumRows;
    }

    public boolean Eof(int TblIdx, int CurIdx) {
        return Table(TblIdx).IsEof(CurIdx);
    }

    public boolean TblGoToAbsoluteRow(int TblIdx, int CurIdx, int BookMark) {
        return Table(TblIdx).Absolute(CurIdx, BookMark);
    }

    public int GetRowBookMark(int TblIdx, int CurIdx) {
        return Table(TblIdx).AttPos[CurIdx].RowBookMark;
    }

    public void TblStartSort(int TblIdx) {
        Table(TblIdx).StartSort();
    }

    public void TblInitSort(int TblIdx) {
        Table(TblIdx).InitSort();
    }

    public void TblSortBy(int TblIdx, int FldIdx, boolean Ascending) {
        Table(TblIdx).SortBy(FldIdx, Ascending);
    }

    public IDVariant TblIdentityValue(int TblIdx) {
        return new IDVariant(Table(TblIdx).IdentityValue);
    }

    public void set_TblIdentityValue(int TblIdx, int newVal) {
        Table(TblIdx).IdentityValue = newVal;
    }

    public int TblIdentityField(int TblIdx) {
        return Table(TblIdx).IdentityField;
    }

    public void set_TblIdentityField(int TblIdx, int newFld) {
        Table(TblIdx).IdentityField = newFld;
    }

    public void TblLinkRow(int TblIdxTo, int CurIdxTo, int TblIdxFrom, int CurIdxFrom) {
        Table(TblIdxTo).LinkRow(CurIdxTo, Table(TblIdxFrom), CurIdxFrom);
    }

    public void TblLinkField(int TblIdxTo, int FldIdxTo, int CurIdxTo,
                             int TblIdxFrom, int FldIdxFrom, int CurIdxFrom) {
        Table(TblIdxTo).LinkField(FldIdxTo, CurIdxTo, Table(TblIdxFrom), FldIdxFrom, CurIdxFrom);
    }

    public boolean IsModified(int ModIdx) {
        // ModIdx 2 gives k = 4, so IsModified = 6 (binary 110) returns true. Java shifts use only
        // the low five bits, so ModIdx should stay between 0 and 31.
        int k = (1 << ModIdx);
        return ((IsModified & k) != 0);
    }

    public boolean TblModified(int TblIdx, int ModIdx) {
        return Table(TblIdx).GetModified(ModIdx, Tables);
    }

    public void SetModified() {
        // -1 has all 32 bits set, so IsModified(ModIdx) then reports true for every index.
        IsModified = -1;
    }

    public void ResetModified(int ModIdx) {
        ResetModified(ModIdx, true);
    }

    public void ResetModified(int ModIdx, boolean alsoTables) {
        int k = (1 << ModIdx);
        // For IsModified = 7 and ModIdx 1, k = 2 and the result is 5.
        IsModified = (IsModified & ~k);
        if (alsoTables) {
            // The loop goes through Table(i), so with a master set it also resets the master's
            // tables that stand in for uninitialized local slots.
            for (int i = 0; i < Tables.length; i++)
                if (Table(i) != null) Table(i).ResetModified(ModIdx);
        }
    }

    public void ResetAllModified(int Status) {
        // Status is stored as the whole mask, so 0 clears every bit and -1 sets them all.
        IsModified = Status;
        for (int i = 0; i < Tables.length; i++)
            if (Table(i) != null) Table(i).ResetAllModified(Status);
    }

    public void TblResetModified(int TblIdx, int ModIdx) {
        Table(TblIdx).ResetModified(ModIdx);
    }

    public void TblSetModified(int TblIdx, int ModIdx) {
        Table(TblIdx).SetModified(ModIdx);
    }

    public String TblCode(int TblIdx) {
        return Table(TblIdx).Code;
    }

    public void set_TblCode(int TblIdx, String newCode) {
        Table(TblIdx).Code = newCode;
    }

    public String FldCode(int TblIdx, int FldIndex) {
        return Table(TblIdx).FieldDef(FldIndex).Code;
    }

    public void set_FldCode(int TblIdx, int FldIndex, String newVal) {
        Table(TblIdx).FieldDef(FldIndex).Code = newVal;
    }

	public int TblByCode(String TblCode, IWebEntryPoint w) {
		int startIdx = 0;
		// A code such as "cmp$ORDERS" is split: the search starts at the offset of component "cmp"
		// and looks for "ORDERS". If that component is not found, the prefix is still dropped and
		// the search starts at 0. With w null the code is compared unchanged, '$' included.
		if (TblCode.indexOf('$') != -1 && w != null) {
			IWebEntryPoint main = w.GetApplication();
			String cmpName = TblCode.substring(0, TblCode.indexOf('$'));
			WebEntryPoint cmp = main.GetCompFromNameSpace(cmpName);
			if (cmp != null) {
				startIdx = cmp.IMDBOffset();
			}
			TblCode = TblCode.substring(TblCode.indexOf('$') + 1);
		}
		// The first table at or after startIdx with a matching code wins, and -1 means none
		// matched.
		for (int i = startIdx; i < Tables.length; i++) {
			if (Table(i) != null) if (Table(i).Code.equals(TblCode)) return (i);
		}
		return (-1);
	}

    public int FldByCode(int TblIndex, String FldCode) {
        // The first matching field index is returned, or -1 if there is none.
        for (int i = 0; i < Table(TblIndex).NumFields; i++)
            if (Table(TblIndex).FieldDef(i).Code.equals(FldCode)) return (i);
        return -1;
    }

    public void SetFldParams(int TblIdx, int FldIdx, int DataType, int MaxLength, int Scale) {
        IMDBFieldDef fd = Table(TblIdx).FieldDef(FldIdx);
        fd.DataType = DataType;
        fd.MaxLength = MaxLength;
        fd.Scale = Scale;
    }

    public int GetFldDataType(int TblIdx, int FldIdx) {
        return Table(TblIdx).FieldDef(FldIdx).DataType;
    }

    public int GetFldMaxLength(int TblIdx, int FldIdx) {
        return Table(TblIdx).FieldDef(FldIdx).MaxLength;
    }

    public int GetFldScale(int TblIdx, int FldIdx) {
        return Table(TblIdx).FieldDef(FldIdx).Scale;
    }

    public void SynchronizeRows(int TblIdx, int CursorIdx, int SrcCurIdx) {
        Table(TblIdx).SynchronizeRows(CursorIdx, SrcCurIdx);
    }

    public int Version() {
        // Returns IMDBTable.licenseState(), not the LastV stored by set_Version.
        return IMDBTable.licenseState();
    }

    public void set_Version(int newVal) {
        LastV = newVal;
        IMDBTable.verifyLicense(Tables, newVal);
    }

	public void Reset() {
		// Repeats the check that set_Version made, using the value it last stored.
		IMDBTable.verifyLicense(Tables, LastV);
	}

    public void SetMaster(IMDBObj mst) {
        Master = mst;
    }

    public String getDebugInfo(int detailLevel, String extra) throws SQLException {
    	String s = "";
    	String f = null;
    	// extra is either "TABLE" or "TABLE.FIELD", split at the first dot; the table lookup
    	// passes no entry point, so a '$' namespace is not resolved. If the table or field is not
    	// found, an empty string is returned.
    	int p = extra.indexOf('.');
    	if (p > -1) {
    		f = extra.substring(p + 1);
    		extra = extra.substring(0, p);
    	}
    	int idx = TblByCode(extra, null);
    	if (idx >= 0) {
    		if (f != null) {
    			int fx = FldByCode(idx, f);
    			if (fx > -1) {
        			IDVariant v = Value(idx, fx, 0);
        			if (v != null) {
        				s = v.getDebugInfo(detailLevel, "");
        			}
    			}
    		} else {
    			// Level 1 returns the recordset's own dump, and any other level returns a summary
    			// with the row count and the position of cursor 0.
    			if (detailLevel == 1) {
	    			s = Table(idx).GetRecordset().getDebugInfo(1, "");
    			} else {
        			int ap = 0;
        			if (Table(idx).AttPos[0] != null) {
            			// Bookmarks are converted to a 1-based position, so bookmark 4 is reported
            			// as position 5, and a missing cursor 0 reports 0.
            			ap = Table(idx).AttPos[0].RowBookMark + 1;
        			}
    				s = "<recordset count=\"" + TblNumRows(idx) + "\" position=\"" + ap + "\" />";
    			}
    		}
    	}
    	return s;
    }
    
    public void AppendTables(IMDBObj iobj, int ofs) {
    	// ofs!=0 indica di partire da li e aggiungere da li
    	if (ofs == 0) {
	    	IMDBTable[] oldTables = Tables;
	    	Tables = new IMDBTable[Math.max(oldTables.length, IMDBObj.FilledTo) + iobj.Tables.length];
	    	System.arraycopy(oldTables, 0, Tables, 0, oldTables.length);
	    	System.arraycopy(iobj.Tables, 0, Tables, Tables.length - iobj.Tables.length, iobj.Tables.length);
			for (int i = Tables.length - iobj.Tables.length; i < Tables.length; i++) {
				// The merged tables are the same objects as in iobj, and this object becomes their
				// parent.
				Tables[i].Parent = IMDBObj.this;
			}
    	} else {
	    	IMDBTable[] oldTables = Tables;
			// With ofs set, incoming tables from ofs onward overwrite the same indexes here. For
			// example, 4 old tables, 6 incoming and ofs 4 give length 6, with slots 4–5 taken from
			// iobj.
			Tables = new IMDBTable[Math.max(iobj.Tables.length, oldTables.length)];
			System.arraycopy(oldTables, 0, Tables, 0, oldTables.length);
	    	System.arraycopy(iobj.Tables, ofs, Tables, ofs, iobj.Tables.length - ofs );
			for (int i = ofs; i < iobj.Tables.length; i++) {
				Tables[i].Parent = IMDBObj.this;
			}
    	}
		IMDBObj.FilledTo = Math.max(IMDBObj.FilledTo, Tables.length);
    }

	public int add_TblField(int TblIdx) {
		return Table(TblIdx).AddField();
	}

	public boolean IsMasterTable(int TblIdx) {
        // This is true exactly when Table() would read this slot from the master: a master is set
        // and the local table is not initialized.
        if (Master != null && !Tables[TblIdx].Initialized()) return true;
        return false;
	}
}
