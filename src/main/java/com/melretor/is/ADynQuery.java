/*
 * Holds one parameterised SQL query and its cached row set for a WebFrame, which may be bound to a
 * parent report. SetQuery stores the text and, when there is no parent report, PrepareParam turns
 * each ~~TABLE.FIELD~~ token into a ? placeholder with a PQueryParam source; with a parent report
 * this happens in UpdateParam instead. UpdateParam reads current values from IMDB tables or report
 * data sources and fills RSParam only when something changed. FindData then executes the query
 * with RSParam, and SelectRow copies a fetched row into the IMDB table given by IMDBTable.
 */
package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.idre.CReport;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

public final class ADynQuery implements java.io.Serializable{
    String     SQL;					// The main string for this query
    IDConnection	ConnDB;
    public IDCachedRowSet	    RS;
    /**
     * Index of the IMDB table filled by SelectRow; -1 makes SelectRow do nothing.
     */
    public int				IMDBTable =-1;
    public String           iGuid;
    public CReport          ParentRep =null;        // parent report, if any
    public WebFrame         Parent = null;
    /**
     * Values bound to the ? placeholders in order; rebuilt by UpdateParam.
     */
    LinkedList				RSParam = new LinkedList();
    LinkedList				QueryParameters = new LinkedList(); //list of PQueryParam


    public ADynQuery (WebFrame pParent) {
        RS = new IDCachedRowSet();
        Parent =pParent;
    }
    
    public void	SetQuery(String SQLText,IDConnection CN,WebEntryPoint w){
        SQL = SQLText;
        ConnDB = CN;
        try {
            // A failure to set read-only concurrency is ignored, so the query text is still
            // stored.
            RS.setConcurrency(ResultSet.CONCUR_READ_ONLY);
        } catch(Exception Ex){
        }
        if (ParentRep==null)
            PrepareParam(Parent.Parent.IMDB, w);
    }

    /**
     * Scans SQL for pairs of ~~ markers, replacing each pair and its text with ? and appending one
     * PQueryParam per token, so parameter positions match placeholder order; once the tokens are
     * replaced, later calls find none and add nothing.
     */
    private void PrepareParam(IMDBObj IMDB, WebEntryPoint w) {

        int tokenStart = -1;
        int tokenEnd = -1;
        boolean ancora = true;

        // replaces each ~~TABLE.FIELD~~ token with a ? parameter
        while (ancora || ((tokenStart > -1) && (tokenEnd > -1))) {
            // ancora only forces the first pass; after that the loop runs while both markers were
            // found.
            ancora = false;
            // The search resumes just after the previous start, which after a replacement is the
            // inserted ?; for example ID=~~ORD.ID~~ becomes ID=? with token text ORD.ID.
            tokenStart = SQL.indexOf("~~", tokenStart + 1);
            tokenEnd = SQL.indexOf("~~", tokenStart + 1);
            if ((tokenStart < 0) || (tokenEnd < 0))
                continue;

            String s = SQL.substring(tokenStart + 2, tokenEnd);
            SQL = SQL.substring(0, tokenStart) + "?" + SQL.substring(tokenEnd + 2);
            PQueryParam pq = new PQueryParam();
            QueryParameters.add(pq);
            int pp = s.lastIndexOf(".");
            // A token without a dot still adds a parameter but resolves no source here.
            if (pp >= 0) {
                int i;
                int NewRepIdx = 0;
                try {
                    // A numeric prefix above zero is taken as a report id; anything else,
                    // including a non-number, is looked up as a table code.
                    i = Integer.parseInt(s.substring(0, pp));
                    NewRepIdx = i;
                } catch (Exception e) {
                }
                if (NewRepIdx > 0) {
                    pq.RepIdx = NewRepIdx;
                    CReport Rep = (ParentRep == null) ? null : (CReport) ParentRep.Parent.Parent.FindObjByID(pq.RepIdx);
                    if (Rep != null)
                        pq.FldIdx = Rep.DSE.GetFldIdx(s.substring(pp + 1));
                } else {
                    pq.TblIdx = IMDB.TblByCode(s.substring(0, pp),w);
                    if (pq.TblIdx > -1)
                        pq.FldIdx = IMDB.FldByCode(pq.TblIdx, s.substring(pp + 1));
                }
            }
            // A resolved field gets its current value plus its data type, maximum length and
            // scale, taken from the report's data source or from IMDB.
            if (pq.FldIdx > -1) {
                pq.AttValue = new IDVariant();
                if (pq.RepIdx > -1) {
                    CReport Rep = (CReport) ParentRep.Parent.Parent.FindObjByID(pq.RepIdx);
                    Rep.DSE.GetFieldValue(pq.AttValue, pq.FldIdx);
                    IDVariant DT = new IDVariant();
                    IDVariant ML = new IDVariant();
                    IDVariant SC = new IDVariant();
                    Rep.DSE.GetFldParam(pq.FldIdx, DT, ML, SC);
                    pq.DataType = DT.intValue();
                    pq.MaxLength = ML.intValue();
                    pq.vScale = SC.intValue();
                } else {
                    pq.DataType = IMDB.GetFldDataType(pq.TblIdx, pq.FldIdx);
                    pq.MaxLength = IMDB.GetFldMaxLength(pq.TblIdx, pq.FldIdx);
                    pq.vScale = IMDB.GetFldScale(pq.TblIdx, pq.FldIdx);
                }
            }
        }
    }
    
    /**
     * Returns true when ForceModified is set or any parameter value differs from the stored one,
     * and only then refills RSParam in placeholder order; otherwise RSParam is left empty.
     */
    public boolean UpdateParam(WebEntryPoint w,boolean ForceModified) {
        boolean NewQuery = ForceModified;
        if (ParentRep!=null)
            PrepareParam(Parent.Parent.IMDB, w);
        ListIterator ii = QueryParameters.listIterator(0);

        while (ii.hasNext()) {
            PQueryParam pq = (PQueryParam) ii.next();
            if ((pq.RepIdx>-1) && (pq.FldIdx>-1)) {
                CReport Rep = (CReport)ParentRep.Parent.Parent.FindObjByID(pq.RepIdx);    
                IDVariant t = new IDVariant();
                Rep.DSE.GetFieldValue(t,pq.FldIdx);
                // A change counts unless both the old and the new value have Type 0.
                if ((t.compareTo(pq.AttValue)!=0) && (!((pq.AttValue.Type==0) && (t.Type==0)))) {
                    pq.AttValue = t;
                    NewQuery = true;
                }
            }
            // Table-sourced values are compared only when row 0 of the table is marked modified or
            // the refresh is forced.
            if ((pq.TblIdx>-1) && (pq.FldIdx>-1)) {
                //accede alla tabella e vede gli attributi	
                if ((Parent.Parent.IMDB.TblModified(pq.TblIdx,0) || ForceModified) && 
                        !Parent.Parent.IMDB.Value(pq.TblIdx,pq.FldIdx,0).equals(pq.AttValue)) {
                    pq.AttValue = Parent.Parent.IMDB.Value(pq.TblIdx,pq.FldIdx,0);
                    NewQuery = true;
                }
            }
        }
        RSParam.clear();
        if (NewQuery) {
            ListIterator jj = QueryParameters.listIterator(0);
            while (jj.hasNext()) {
                PQueryParam pq = (PQueryParam) jj.next();
                RSParam.add(pq.AttValue);
            }
        }
        return NewQuery;
    }
    
    /**
     * Runs the query with the current RSParam, logging the query, its parameters and the result
     * set to DTTObj; it returns false after logging an SQLException, and other exceptions
     * propagate.
     */
    public boolean FindData(WebEntryPoint w,String Name)
    {
        String oldSQL = SQL;
        // Table substitutions apply only to this execution: the finally block puts back the SQL
        // with its ? placeholders for the next call.
        SQL = w.HandleTableSubst(SQL,0);
        try {
            if (ConnDB.IsOpen()==false)
                w.OpenConnection(ConnDB);
            w.DTTObj.AddQuery(iGuid, Name +" - Find data",Name+" find data",1536,SQL);
            // A failure while logging parameters does not stop the query.
            try {
                int parIdx=1;
                for(ListIterator pos=RSParam.listIterator(); pos.hasNext();)
                {
                    IDVariant ParValue =(IDVariant)pos.next(); 
                    w.DTTObj.AddParameter(iGuid,iGuid, "Param "+parIdx++, ParValue);
                }
            }
            catch(Exception E1){}
            RS.setCommand(ConnDB.ApplySubstitutions(SQL));
            RS.execute(RSParam, ConnDB );
            // The cursor is moved to the first row only when the result is not empty.
            if (RS.EOF()==false){
                RS.MoveFirst();
            }
            w.DTTObj.AddDBDataSource(RS,new StringBuffer(SQL));
            w.DTTObj.EndQuery(iGuid);
            return true;
        }
        catch (SQLException s) {
            w.DTTObj.AddMsg(1,"", 156,Name + " - Find data", Name + " - Error: "+s.getMessage());
            w.DTTObj.AddParameter("","","SQL", new IDVariant(SQL));
            return false;
        }
        finally{
            if (SQL.equals(oldSQL)==false)
                SQL=oldSQL;
        }
    }

    /**
     * Builds a key by concatenating the current row's values of the columns named in PKColumns, or
     * of every column when the list is empty; columns are 1-based, and an exception returns
     * whatever was built so far.
     */
    String GetHashKey(LinkedList PKColumns) {
        StringBuffer s = new StringBuffer();
        try {
	        for (int i = 1; i <= RS.GetNumFields(); i++) {
	            //se il campo è primary key o tutti quelli che ci sono perchè RS non è stato riaperto
	            if (PKColumns.isEmpty()) 
	                s.append(RS.Get(i).stringValue());
	            else if (PKColumns.contains(RS.GetName(i)))
	                s.append(RS.Get(i).stringValue());
	        }
        } catch (Exception e) {
        }
        return s.toString();
    }
    
    public void	SelectRow(int nRow,IMDBObj IMDB,WebEntryPoint w){ // Reads a row from RS
        if (IMDBTable==-1)
            return;
        // Field i of IMDBTable row 0 takes RS column i+1; all fields are first reset with
        // changeType(0), so an SQLException leaves the fields not yet copied in their reset state.
        for (int i=0;i<IMDB.TblNumField(IMDBTable);i++)
            IMDB.Value(IMDBTable,i,0).changeType(0);
        try {
            RS.absolute(nRow);
            for (int i=0;i<IMDB.TblNumField(IMDBTable);i++)
              IMDB.set_Value(IMDBTable,i,0,RS.Get(i+1) );
        }	
        catch (SQLException s) {                
        }
    }

}
