/*
 * Gives a cursor-style view of a JDBC ResultSet. Every way of opening it moves straight to the
 * first row and keeps an end-of-data flag, so EOF can be read without calling the driver. Get
 * converts column values through IDVariant, while Set, AddNew, Update, Delete and CancelUpdate
 * edit rows in place. The Inserting flag records whether the cursor is on the insert row, so
 * Update knows whether to insert or update. Close releases both the result set and the statement
 * that produced it.
 */
package com.melretor;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class IDRecordset implements Serializable {

	private ResultSet IntRes = null;
	private boolean Inserting = false;
	private boolean IsEof = false;
//--------------------------------------------------------------------------------------
	public IDRecordset() {
	}
//--------------------------------------------------------------------------------------
	public IDRecordset(ResultSet r) throws SQLException {
		IntRes = r;
		// An empty result makes EOF true at once; otherwise the cursor stands on the first row.
		IsEof=!IntRes.next();
	}
//--------------------------------------------------------------------------------------
	public void Open(StringBuffer SQL, IDConnection DB) throws SQLException {
		IntRes = DB.OpenRSJ(SQL.toString());
		Inserting = false;
		IsEof=!IntRes.next();
	}
	
//--------------------------------------------------------------------------------------
	public void Open(StringBuffer SQL, IDConnection DB, boolean ReadOnly) throws SQLException {
		// With ReadOnly false the result set is opened through OpenRSU. JDBC needs an updatable
		// result set for updateRow, insertRow and deleteRow, which the row-editing methods below
		// call.
		if (ReadOnly) IntRes = DB.OpenRSJ(SQL.toString());
		else		  IntRes = DB.OpenRSU(SQL.toString());
		Inserting = false;
		IsEof=!IntRes.next();
	}
//--------------------------------------------------------------------------------------
	public boolean EOF() throws SQLException {
		// Only opening and MoveNext change this flag; MovePrev, MoveFirst and MoveLast leave it as
		// it was.
		return IsEof;
	}
	//--------------------------------------------------------------------------------------
	public boolean Eof() throws SQLException {
		return EOF();
	}
//--------------------------------------------------------------------------------------
	public IDVariant Get(String FldCode) throws SQLException {
		return Get(FldCode, 0);
	}

	//--------------------------------------------------------------------------------------
	public IDVariant Get(String FldCode, int DesiredType) throws SQLException {
		Object o = IntRes.getObject(FldCode);
		IDVariant v = IDVariant.convertObject(o);
		// DesiredType 0 means no conversion, and a value whose Type is 0 is returned without
		// changeType.
		if (DesiredType != 0 && v.Type != 0)
			v.changeType(DesiredType);
		return v;
	}
//--------------------------------------------------------------------------------------
	public IDVariant Get(int FldIdx) throws SQLException {
		return Get(FldIdx, 0);
	}

	//--------------------------------------------------------------------------------------
	public IDVariant Get(int FldIdx, int DesiredType) throws SQLException {
		Object o = IntRes.getObject(FldIdx);
		IDVariant v = IDVariant.convertObject(o);
		if (DesiredType != 0 && v.Type != 0)
			v.changeType(DesiredType);
		return v;
	}
//--------------------------------------------------------------------------------------
	public void Close() throws SQLException {
		// The statement is fetched before the result set is closed, because JDBC rejects calls on
		// a closed result set.
		Statement s=IntRes.getStatement();
		IntRes.close();
		s.close();
		Inserting = false;
	}
//--------------------------------------------------------------------------------------
	public void Update() throws SQLException {
		// After AddNew, the Set values are inserted as a new row; otherwise they overwrite the
		// current row.
		if (Inserting)
			IntRes.insertRow();
		else
			IntRes.updateRow();
		Inserting = false;
	}
//--------------------------------------------------------------------------------------
	public void Delete() throws SQLException {
		IntRes.deleteRow();
		Inserting = false;
	}
//--------------------------------------------------------------------------------------
	public void Set(String FldCode, IDVariant v) throws SQLException {
		// Writes only into the row buffer; nothing reaches the database until Update.
		IntRes.updateObject(FldCode, v.Value);
	}
	//--------------------------------------------------------------------------------------
	public void Set(int FldIdx, IDVariant v) throws SQLException {
		IntRes.updateObject(FldIdx, v.Value);
	}
//--------------------------------------------------------------------------------------
	public void MoveNext() throws SQLException {
		IsEof=!IntRes.next();
		Inserting = false;
	}
//--------------------------------------------------------------------------------------
	public void MovePrev() throws SQLException {
		IntRes.previous();
		Inserting = false;
	}
//--------------------------------------------------------------------------------------
	public void MoveLast() throws SQLException {
		IntRes.last();
		Inserting = false;
	}
//--------------------------------------------------------------------------------------
	public void MoveFirst() throws SQLException {
		IntRes.first();
		Inserting = false;
	}
//--------------------------------------------------------------------------------------
	public void AddNew() throws SQLException {
		// Moves to JDBC's insert row. The driver remembers the previous position, and
		// moveToCurrentRow in CancelUpdate returns to it.
		IntRes.moveToInsertRow();
		Inserting = true;
	}
//--------------------------------------------------------------------------------------	
	public void CancelUpdate() throws SQLException {
		// cancelRowUpdates is skipped on the insert row, where JDBC would throw. moveToCurrentRow
		// leaves the insert row and has no effect otherwise.
		if (!Inserting)
			IntRes.cancelRowUpdates();
		IntRes.moveToCurrentRow();
		Inserting = false;
	}
//--------------------------------------------------------------------------------------
}
