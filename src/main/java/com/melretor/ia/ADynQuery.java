/*
 * Runs a SQL query whose parameters are fields of the in-memory database. SetQuery stores the text
 * and turns each ~~TABLE.FIELD~~ marker into a "?" bound to that field. UpdateParam compares the
 * fields with the last values used and builds the positional parameter list when a new query is
 * needed. FindData then opens the result set. SelectRow and GetHashKey read from that result set,
 * so they need FindData to have succeeded first.
 */
package com.melretor.ia;

import com.melretor.IDCachedRowSet;
import com.melretor.IDRemoteConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

public final class ADynQuery {
	String SQL;
	IDRemoteConnection ConnDB;
	IDCachedRowSet RS;
	int IMDBTable = -1;
	LinkedList RSParam = new LinkedList();
	LinkedList QueryParameters = new LinkedList();
	
	public void SetQuery( String SQLText, IDRemoteConnection CN, WebEntryPoint w) {
		SQL = SQLText;
		ConnDB = CN;
		PrepareParam(w.IwImdb.IMDB,w);
	}
	// Replaces each ~~TABLE.FIELD~~ placeholder with "?" and records the bound IMDB field
	private void PrepareParam(IMDBObj IMDB, WebEntryPoint w) {
        int p1=-1;
        int p2=-1;
        boolean ancora=true;
        String s;
		// Each pass finds the next marker pair after the previous position; for example "ID =
		// ~~T.F~~" becomes "ID = ?". Scanning continues from the "?" just inserted until no pair
		// remains.
		while ( ancora || (p1>-1 && p2>-1)) {
			PQueryParam pq;
			ancora=false;
	        p1 = SQL.indexOf("~~",p1 + 1) ;
	        p2 = SQL.indexOf("~~",p1 + 1 );
	        if(p1>=0 && p2 >=0) {
	        	s = SQL.substring( p1+2,p2);
	        	SQL = SQL.substring(0,p1) + "?" + SQL.substring(p2 +2);
	        	
	        	pq = new PQueryParam();
				QueryParameters.add(pq);
				
				int pp;
	        	pp = s.indexOf( "." );
	        	if(pp >= 0) {
	        		pq.TblIdx = IMDB.TblByCode(s.substring(0,pp),null);
	    			if(pq.TblIdx > -1 ) {
	    				pq.FldIdx = IMDB.FldByCode(pq.TblIdx,s.substring(pp+1));
	    			}
	        	}
	
	        	// Type, length and scale are copied only when both codes resolved.
	        	if(pq.FldIdx > -1) {
					pq.AttValue = new IDVariant();
					pq.DataType = IMDB.GetFldDataType(pq.TblIdx,pq.FldIdx);
					pq.MaxLength = IMDB.GetFldMaxLength(pq.TblIdx,pq.FldIdx);
					pq.vScale = IMDB.GetFldScale(pq.TblIdx,pq.FldIdx);
	        	}
	        }
        }
	}
	/**
	 * Returns true if forced, or if any bound field whose table was modified now differs from its
	 * cached value, which is then updated.
	 */
	public boolean UpdateParam(IMDBObj IMDB, boolean ForceModified ) {
		ListIterator ii;
		PQueryParam pq;
		boolean NewQuery;
		
		NewQuery = ForceModified;
		if(QueryParameters.size()>0) {
			ii = QueryParameters.listIterator(0);
			while (ii.hasNext()) {
				pq  = ((PQueryParam)(ii.next()));
				if(pq.TblIdx > -1 && pq.FldIdx > -1) {
					if((IMDB.TblModified(pq.TblIdx,0) || ForceModified)) {
						if(!IMDB.Value(pq.TblIdx,pq.FldIdx,0).equals(pq.AttValue) ) {
							pq.AttValue = IMDB.Value(pq.TblIdx,pq.FldIdx,0);
							NewQuery = true;
						}
					}
				}
			}
		}
		// RSParam is refilled in marker order, so the nth value binds to the nth "?"; when no new
		// query is needed it is left empty.
		RSParam.clear();
		if(NewQuery) {
			ListIterator jj = QueryParameters.listIterator(0);
			while (jj.hasNext()) {
				pq  = ((PQueryParam)(jj.next()));
				RSParam.add(pq.AttValue);
			}
		}
		return NewQuery;
	}
	public boolean FindData(WebEntryPoint w) {
		try {
			// On SQLException the trace is printed and false returned, leaving RS as it was.
			RS = ConnDB.OpenRS(SQL, RSParam);
			if(!RS.EOF()) {
				RS.MoveFirst();		// select position on first row
			}
			return true;
		} 
		catch (SQLException e) {
			e.printStackTrace(System.err);
			return false;
		}
	}
	
	/**
	 * Blanks every field of row 0 of the target table first, so a failed positioning or read
	 * leaves it empty; column i+1 of the row set goes to field i.
	 */
	public void SelectRow(int nRow, IMDBObj IMDB, WebEntryPoint w) {
		int i;
		
		if(IMDBTable == -1 ) return;
		for(i=0;i < IMDB.TblNumField(IMDBTable); i++) {
			IMDB.Value(IMDBTable,i, 0).changeType(0);
		}
		try {
			RS.absolute(nRow);
			for(i=0;i < IMDB.TblNumField(IMDBTable); i++) {
				IMDB.set_Value(IMDBTable,i, 0, RS.Get(i+1));
			}
	    } catch (SQLException s) {
	     };
	}
	 /**
	  * Concatenates the string value of each column of the current row; any exception ends the
	  * loop and returns what was built so far.
	  */
	 String GetHashKey() {
		 StringBuffer s = new StringBuffer();

		 try {
			 for(int i=1; i <= RS.GetNumFields(); i++) {
				 s.append(RS.Get(i).stringValue());
			 }
		 }
		 catch (Exception e) {
		
		 }
		 return s.toString();
	}
}
