/*
 * Holds an SQL command text, an ordered list of IDVariant parameters and optionally a JDBC
 * PreparedStatement that can be reused while the command stays the same. SetCommand drops the
 * cached statement when the new text differs from IntCmd, and Close releases it. toString renders
 * the command and its numbered parameters as text.
 */
package com.melretor;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

public final class IDPreparedStatement implements Serializable { 

	PreparedStatement IntPS = null;
	
	LinkedList Parameters = new LinkedList();
	String Cmd = null;
	String IntCmd = null;

	public boolean AutoClose = false;
	public int MaxRows = 0;

//--------------------------------------------------------------------------------------
	public IDPreparedStatement() {
	}
//--------------------------------------------------------------------------------------
	public IDPreparedStatement(boolean ac) {
		AutoClose = ac;
	}
//--------------------------------------------------------------------------------------
	public IDPreparedStatement(PreparedStatement p) {
		IntPS = p;
	}
//--------------------------------------------------------------------------------------
	public void ClearParameters() {
		this.Parameters.clear();
	}
//--------------------------------------------------------------------------------------
	public void AddParameter(IDVariant p) {
		this.Parameters.add(p);
	}
//--------------------------------------------------------------------------------------	
	public void SetCommand(String sql) {
		Cmd = sql;
		// test if it will be able to reuse this object
		if (IntPS != null && IntCmd != null) {
			if (!IntCmd.equals(Cmd)) {
				try {
					IntPS.close();
				} catch (SQLException e) {/* ignore */
				}
				IntPS = null;
			}
		}
	}
//--------------------------------------------------------------------------------------	
	public String GetCommand() {
		return Cmd;
	}
//--------------------------------------------------------------------------------------
	public int ParameterCount() {
		return this.Parameters.size();
	}
//--------------------------------------------------------------------------------------	
	public IDVariant GetParameter(int ParIdx) {
		// Indices are 0-based, while toString labels the first parameter Par1. An index past the
		// end of the list throws, so SetParameter can only replace parameters that were already
		// added.
		return (IDVariant)this.Parameters.get(ParIdx);
	}
//--------------------------------------------------------------------------------------
	public void SetParameter(int ParIdx,IDVariant NewValue) {
		this.Parameters.set(ParIdx, NewValue);
	}
//--------------------------------------------------------------------------------------	
	public void Close() {
		if (IntPS != null)
			try {
				IntPS.close();
			} catch (Exception e) {}
		// Set to null even when close throws, so a later Close or SetCommand does not touch it
		// again.
		IntPS = null;
	}
//--------------------------------------------------------------------------------------
	public String toString() {
		String s = this.Cmd + "\n";
		int i = 0;
		ListIterator pos = this.Parameters.listIterator();
		while (pos.hasNext()) {
			i++;
			IDVariant ParValue = (IDVariant)pos.next();
			s = s + "Par" + i + " = " + ParValue + "\n";
		}
		return s+"\n";
	}
//--------------------------------------------------------------------------------------
}
