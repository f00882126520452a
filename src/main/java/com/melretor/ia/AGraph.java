/*
 * A graph frame filled either from a parameterised SQL query or from a table of the in-memory
 * database. IMDBDataSource -1 selects the query path. GraphicServer draws under GraphCode, and
 * SelectPoint copies the chosen point's data into QueryObj.IMDBTable.
 */
package com.melretor.ia;

import com.melretor.IDRemoteConnection;
import com.melretor.IMDBObj;

public final class AGraph extends WebFrame{
    ADynQuery QueryObj = new ADynQuery();
	String[] ColLabels;
	public int IMDBDataSource = -1;
	public String GraphCode = "";
	public int FrIndex = 0;
	public AGraph(WebForm p) {
	}

	public void SetQuery( StringBuffer SQL,IDRemoteConnection CN, WebEntryPoint w) {
		QueryObj.SetQuery(SQL.toString(),CN,w);
	}
	public void SetIMDBTable(int TblIdx) {
		QueryObj.IMDBTable = TblIdx;
	}

	public void SetNumCol(int Num) {
		ColLabels = new String[Num];
	}

	/**
	 * Num is 1-based, so column 1 is stored at index 0; SetNumCol must run first.
	 */
	public void SetColLabel(int Num, String  Label) {
		ColLabels[Num-1] = Label;
	}
	
	public void UpdateGraph(WebEntryPoint w) {
		if(IMDBDataSource == -1) {
			UpdateGraphDB(w);
		}
		else {
			UpdateGraphIMDB(w);
		}
	}	
	/**
	 * Redraws only when no open result set exists or a bound parameter changed; any exception
	 * clears the graph.
	 */
	private void UpdateGraphDB(WebEntryPoint w) {
	    GraphicServer GS= new GraphicServer();
		boolean Requery=false,NewQuery=false;
		
		try {
	        if(QueryObj.RS == null || !QueryObj.RS.IsOpen()) {
	            Requery=true;
	        }
	        NewQuery = QueryObj.UpdateParam(w.IwImdb.IMDB,Requery);
	        Requery = Requery || NewQuery;
		    if(Requery) {
		        if(QueryObj.FindData(w)) {
		        	GS.GetGraphRS(GraphCode,QueryObj.RS,ColLabels);
		        }
		    }
		} catch (Exception e) {
			GS.ClearGraph(GraphCode);
		}

	}
	/**
	 * Redraws only when the source table is marked modified.
	 */
	private void UpdateGraphIMDB(WebEntryPoint w) {
		boolean Requery=false;
	    GraphicServer GS= new GraphicServer();
	    IMDBObj IMDB = w.IwImdb.IMDB;
	  
	    if(IMDB.TblModified(IMDBDataSource,0)) {
	        Requery=true;
	    }
	    if(Requery) {
	        GS.GetGraphIMDB(GraphCode,IMDB,IMDBDataSource,ColLabels);
	    }
	}
	/**
	 * On the table path it steps nPoint rows from the first, so point 0 is the first row, then
	 * copies every field by position into row 0 of the target table; the two tables must share
	 * field order.
	 */
	public void SelectPoint(int nPoint, IMDBObj IMDB, WebEntryPoint w) {
		int i=0,j;
		
		if(IMDBDataSource == -1 ) {
			QueryObj.SelectRow(nPoint,IMDB,w);
		}
		else {
			j = QueryObj.IMDBTable;
			IMDB.TblMoveFirst(IMDBDataSource,0);
			for(;i < nPoint;i++) {
				IMDB.TblMoveNext(IMDBDataSource,0);
			}
			for(i=0;i < IMDB.TblNumField(IMDBDataSource);i++) {
				IMDB.set_Value(j,i,0, IMDB.Value(IMDBDataSource,i, 0));
			}
		}
	}

	
}
