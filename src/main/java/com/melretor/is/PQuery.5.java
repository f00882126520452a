package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDRecordset;
import com.melretor.IDVariant;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

import sun.jdbc.rowset.RowSetMetaDataImpl;

/**
 * Holds the data source of a panel: a cached rowset, an IMDB table or a document collection. It
 * reads from and writes to that source.
 */
public final class PQuery implements Serializable
{
    public IDPanel          Parent;
    IDConnection            DB;         // Connection to database
    int                     DBType;     // DBType of database
    /**
     * -1 means the panel is not fed by an IMDB table.
     */
    int                     IMDBDataSource = -1; // IMDB Table index
    int                     IMDBPrimaryTable = -1; // IMDB Master Table index
    IDCachedRowSet          RS = new IDCachedRowSet();
    boolean                 QueryOK;    // True if query is still OK
    String                  MstTableName;// Name of master table
    String                  SeqCode;    // Sequence code for master table
    int                     AIFieldIndex = -1; // Auto increment field index
    String                  AIQuery;    // Query for auto increment field
    /**
     * 1-based position of the record in the panel's first row.
     */
    int                     ActualPosition; // Position of the first shown row
    LinkedList              QueryParameters = new LinkedList(); // QueryParameters
    int                     NumQBEParameters=0;                 // # of QBE parameters in the SQL Statement
    LinkedList              RSParam = new LinkedList();         // Query parameters

    // Document specific fields
    public IDDocument       Document;
    public IDCollection     IDColl;
    public boolean          IsDO = false;
    public boolean          IsMasterDO = false;
    public int              LastRC = 0;
    int[] LookupRows=null;
    
    // Update Records to database
    boolean UpdateRecords(WebEntryPoint w)
    {
        int i, j, k, dbt, oldIDCollCount;
        IDVariant              Cancel = new IDVariant();
        IDVariant vv, oldv, liv;
        boolean flRowEmpty, RetVal, flInsert, flInsertFalied, modif;
        boolean HasLock = false;
        RowSetMetaDataImpl RSMD;
        IDRecordset rsai;
        PField f = null, aifld=null;
        int FldIdx,idx,doidx,irs;
        boolean NeedSort=false;
        IDVariant        LockInfo = new IDVariant();

        // Fire BeforeCommit event
        w.DTTObj.AddMsg(3, ((IDPanel)Parent).iGuid, 58, "IDPanel.FireBeforeCommit", 
                "Panel " + Parent.GetDTTCaption() + ": Fire BeforeCommit Event");
        ((IDPanel)Parent).Parent.BeforeCommit(Parent, Cancel);
        // A cancel in BeforeCommit stops the commit before any row is written.
        if( Cancel.isTrue() )
            {
            w.DTTObj.AddMsg(3, "", 92, "PQuery.UpdateRecords", 
                    "Panel " + Parent.GetDTTCaption() + ": update records canceled");
            return false;
            }
        int RowsUpdated = 0, RowsError = 0;
        RetVal = true;
        // ap and nr are read once, before the loop, so every row is judged against the record
        // count from before any insert. Row i maps to 1-based position ap+i, and any row past nr
        // is an insert even after earlier rows were added.
        int ap = ActualPosition;
        int nr = RecordCount();
        // The collection is in UI mode only while rows are written, and is switched back after the
        // loop.
        if (IDColl != null)
            IDColl.set_UIMode(true);
        RowChanging:
        for(i = 0; i < Parent.NumRows; i++)
            {
            flInsertFalied = false;
            try
                {
                // Only rows backed by an existing record move the cursor. The first row jumps to
                // its absolute position and later rows step forward, so the shown rows must be
                // consecutive records.
                if (ap+i <= nr)
                    {
                    if ( i == 0 )
                        {
                        if ( IsDO )
                            {
                            if (IDColl != null)
                                IDColl.set_AbsolutePosition(ActualPosition + i);
                            }
                        else
                        if ( IMDBDataSource > -1 )
                            IMDBAbsolutePosition(ActualPosition + i);
                        else
                            GotoAbsolute(ActualPosition + i);
                        }
                    else
                        if (IsDO)
                            {
                            if (IDColl != null)
                                IDColl.MoveNext();
                            }
                        else
                        if ( IMDBDataSource > -1)
                            Parent.IMDB.TblMoveNext(IMDBDataSource, 10);
                        else
                            GotoNext();
                    }
                modif = false;
                // Check if row is modified
                flRowEmpty = true;
                for(j = 0; j < Parent.UMaster(); j++)
                    {
                    modif = modif || Parent.bMaster(j).bValues(i).Modified;
                    flRowEmpty = flRowEmpty &&
                        Parent.bMaster(j).bValues(i).Text.length() == 0;
                    }
                // In a document panel with flag 0x200, a fully empty new row is not treated as
                // empty, so it still goes through the insert path.
                if (IsDO && ((Parent.Flags & 0x200) != 0) &&
                        flRowEmpty && ap+i > nr)
                	{
                	flRowEmpty = false;
                	Parent.bMaster(0).bValues(i).Modified = false;
                	}
                // A modified row is written unless it is a new row with every field empty. An
                // existing row is written even when all its fields were cleared.
                if ( modif && (!flRowEmpty || ap+i <= nr) )
                    {
                    Parent.ValidatingRow = i;
                    // Copies row i into the IMDB master table before the Before events fire, so
                    // their handlers see the edited values.
                    Parent.bQueries(0).UpdateIMDB(i, true, false, false);

                    // Cancel = TRUE -> insert/update was canceled
                    Cancel = new IDVariant();
                    if ( ap+i > nr )
                        {
                        flInsert = true;
                        Parent.FireBeforeInsert(Cancel);
                        if ( Cancel.isFalse() )
                        {
                        if ( IsDO )
                        {
                        if ( IDColl != null )
                            try
                            {
                                oldIDCollCount = IDColl.Count();
                                Parent.FireCreateDocument(IDColl, MstTableName);
                                // If the collection did not grow, the handler added no document.
                                // The insert is marked failed and later steps write no properties.
                                if (IDColl.Count() == oldIDCollCount)
                                    {
                                    w.DTTObj.AddMsg(2, "", 98,
                                            "PQuery.UpdateRecords",
                                            "Panel " + Parent.GetDTTCaption() + 
                                            ": Can't add new children");
                                    flInsertFalied = true;                                	
                                    }
                                else	
                                    LastRC++;
                                }
                            catch (Exception e)
                                {
                                w.DTTObj.AddException("", "PQuery.UpdateRecords",
                                        "Execption while creating document", e);
                            	}
                            }
                    else if ( IMDBDataSource == -1 )
                        {
                        // Moving to the last row first makes it the row remembered by
                        // moveToInsertRow, so moveToCurrentRow below returns there.
                        RS.MoveLast();
                        RS.moveToInsertRow();
                        }
                    else
                    {
                    // New data > select the Master Table
                    Parent.IMDB.TblAddNew(IMDBPrimaryTable, 10);
                    // Activate the Data Table for editing
                    Parent.IMDB.TblAddNew(IMDBDataSource, 10);
                    // Now link this new record with the current master
                    Parent.IMDB.TblLinkRow(IMDBDataSource, 10, IMDBPrimaryTable, 10);
                    // Link linked fields in the data table
                    for ( k = 0; k < Parent.UMaster(); k++ )
                        if ( Parent.bMaster(k).PriIdx > -1 )
                            {
                            Parent.IMDB.TblLinkField(IMDBDataSource, 
                                    Parent.bMaster(k).GetIMDBIdx(), 
                                    10, IMDBPrimaryTable,
                                    Parent.bMaster(k).PriIdx, 10);
                            } 
                    	}
                    }
                        else
                        {
                        w.DTTObj.AddMsg(3, "", 93, "PQuery.UpdateRecords", 
                                "Panel " + Parent.GetDTTCaption() + ": insert canceled");
                        }
                    }
                    else // update
                        {
                        flInsert = false;
                        Parent.FireBeforeUpdate(Cancel);
                        if ( Cancel.isTrue() )
                            {
                            w.DTTObj.AddMsg(3, "", 94, "PQuery.UpdateRecords", 
                                    "Panel " + Parent.GetDTTCaption() + ": update canceled");
                            }
                        }
                    if ( Cancel.isFalse() )
                        {
                        // First copy data from IMDB, maybe changed
                        if ( Parent.MstTblIndex > -1 &&
                             Parent.IMDB.TblModified(Parent.MstTblIndex, 1))
                            for ( j = 0; j < Parent.UMaster(); j++ )
                                if ( Parent.bMaster(j).IdxPanel == 0 && (idx = Parent.bMaster(j).GetIMDBIdx()) > -1 )
                                    {
                                    if (Parent.bMaster(j).bValues(i).Value.compareTo(Parent.IMDB.Value(Parent.MstTblIndex, idx, 0)) != 0)
                                        {
                                        w.DTTObj.AddMsg(3, "", 95, "PQuery.UpdateRecords", 
                                            "Panel " + Parent.GetDTTCaption() + ": field value changed from " +
                                            Parent.bMaster(j).bValues(i).Value.toString() + " to " + 
                                            Parent.IMDB.Value(Parent.MstTblIndex, idx, 0).toString());
                                        }
                                    Parent.bMaster(j).bValues(i).SetNewValue(
                                            Parent.IMDB.Value(Parent.MstTblIndex, idx, 0));
                                    }
                        // Auto increment field needs a forced value
                        if ( AIFieldIndex > -1 )
                            aifld = Parent.bFields(AIFieldIndex);
                        // The auto-increment value is fetched only when a query exists and the
                        // field is still null. The first column of the first result row is used.
                        // If there is no row or the query fails, 1 is substituted.
                        if ( aifld != null && AIQuery.length() > 0 &&
                             IDL.IsNull( aifld.bValues(i).Value) )
                            {
                            try
                                {
                                if ( !DB.IsOpen() )
                                    w.OpenConnection(DB);
                                rsai = DB.OpenRSR(AIQuery);
                                if ( !rsai.EOF() )
                                    aifld.bValues(i).SetNewValue(rsai.Get(1));
                                rsai.Close();
                                } // try end
                            catch (SQLException s)
                                {
                                w.DTTObj.AddException("", "PQuery.UpdateRecords", 
                                        "Execption while updating autoincrement field", s);
                                }
                            if ( IDL.IsNull( aifld.bValues(i).Value) )
                                {
                                // The substituted value is traced so an empty query result can be
                                // spotted.
                                aifld.bValues(i).SetNewValue(new IDVariant((long)1));
                                w.DTTObj.AddMsg(3, "", 96, "PQuery.UpdateRecords", 
                                        "Panel " + Parent.GetDTTCaption() + 
                                        ": empty autoincrement field substituted with 1");
                                }
                            }
                        // Start updating document
                        if ( IsDO )
                            {
                            // A failed insert leaves no document and no lock, so the property
                            // writes and transaction steps below are skipped.
                            if (flInsertFalied)
                            	{
                            	Document = null;
                            	HasLock = false;
                            	}
                            else
                            	{
	                            if ( IDColl != null )
	                                Document = IDColl.GetAt();
	                            if ( Document != null )
	                                {
	                                // LockInfo receives the lock failure text, which becomes the
	                                // document error when HasLock is false. Properties are written
	                                // only while the lock is held.
	                                HasLock = Document.GetLock(9999, "", LockInfo); 
	                                if ( HasLock )
	                                    Document.BeginTrans();
	                                } 
                                }
                        	}
                        // Now update the data in the recordset
                        boolean refreshNewRow = false;
                        for(j = 0; j < Parent.UMaster(); j++)
                            {
                            if ( Parent.bMaster(j).bValues(i).Modified )
                                {
                                // With no IMDB data source, a type 10 field is written only when
                                // empty, as null. Non-empty values of that type are not written,
                                // in document mode as well.
                                if ( Parent.bMaster(j).DataType == 10 && IMDBDataSource == -1 )
                                    {
                                    // An empty value is written as null
                                    if ( Parent.bMaster(j).bValues(i).Text.length() <= 0 )
                                        RS.Set(Parent.bMaster(j).GetRSIdx(RS), new IDVariant());
                                    }
                                else
                                    if ( IsDO )
                                        {
                                        if ( Document != null && HasLock )
                                            {
                                            doidx = Parent.bMaster(j).GetDOIdx(Document);
                                            // An index below 1 means no indexed property. The
                                            // value is then set by name, and only for named
                                            // fields.
                                            if ( doidx < 1 )
                                                {
                                                if ( Parent.bMaster(j).IsNamed )
                                                    Document.SetNamedPropertyValue(
                                                        Parent.bMaster(j).Code, Parent.bMaster(j).bValues(i).Value);
                                                }
                                            else
                                                Document.SetPropByIndex( doidx,Parent.bMaster(j).bValues(i).Value);
                                            }
                                        }
                                    else
                                        if ( IMDBDataSource == -1 )
                                            {
                                            f = Parent.bMaster(j);
                                            // An insert has no old value, so an empty variant is
                                            // passed to the transformation. Unbound fields are
                                            // transformed but never stored in the rowset.
                                            if( flInsert )
                                                oldv = new IDVariant();
                                            else
                                                oldv = RS.Get(f.GetRSIdx(RS));
                                            vv = Glb.GetTI(oldv, f.bValues(i).Value, f.Transformation,f.TrFormat, f.TrOffset, f.MaxLength);
                                            if ( !Parent.bMaster(j).Unbound )
                                            	RS.Set(Parent.bMaster(j).GetRSIdx(RS), vv);
                                            }
                                        else
                                            Parent.IMDB.set_Value(IMDBDataSource, Parent.bMaster(j).GetIMDBIdx(), 10, Parent.bMaster(j).bValues(i).Value);
                                // RecordCount() here is still the count before insertRow. A new
                                // row typed below the first blank row lands elsewhere on screen.
                                // Example: ap=1 with 3 records and the user types in row index 5:
                                // ap+i=6 > 4, so both screen row 5 and screen row 3+1-1=3 must be
                                // redrawn.
                                if( flInsert )
                                    if ( ap+i > RecordCount()+1 && !IsDO)
                                        {
                                        // The new row is not right after the last record
                                        refreshNewRow = true;
                                        }
                                }
                            }
                            if (refreshNewRow)
                            	{
                            	// Refresh both the edited row and the row where the new record lands
                            	for(int tk=0; tk<Parent.Fields.length; tk++)
                            		{
                            		f = Parent.Fields[tk];
                            		if (i<f.Values.length)
                            			f.Values[i].RD3Change(0);
                            	    int newRow = RecordCount()+1-ap;
                            		if (newRow<f.Values.length && newRow >= 0)
                                        f.Values[newRow].RD3Change(0);
                            		}
                        	    }

                        // Now update the recordset
                        if ( IMDBDataSource == -1 && !IsDO )
                            {
                            // The table name goes through connection substitutions before
                            // insertRow or updateRow uses it.
                            RS.setTableName(DB.ApplySubstitutions(MstTableName));
                            if( flInsert )
                                RS.insertRow();
                            else
                                RS.updateRow();
                            // The rowset must leave the insert row before acceptChanges sends
                            // changes through the connection.
                            RS.moveToCurrentRow();
                            InitConnection();                             
                            RS.acceptChanges(DB.getConnection());
                            if (flInsert)
                            {
                                // NeedSort marks that records were added, so LookupRows gets
                                // extended after the loop.
                                NeedSort = true;
                                RS.MoveLast();
                            }
                            if( aifld != null && flInsert )
                                {
                                // DB types 128 and 256 are handled as 16 when reading the last
                                // inserted value.
                                dbt = DBType;
                                if ( dbt == 128 || dbt == 256 )
                                    dbt = 16;
                                // A sequence code, when set, replaces the table and field name in
                                // the lookup.
                                if (SeqCode != null)
                                    liv = Glb.GetLIV(DB, dbt, DB.ApplySubstitutions(SeqCode),"");
                                else
                                    liv = Glb.GetLIV(DB, dbt, DB.ApplySubstitutions(MstTableName), aifld.Code);

                                // Only a positive generated value is stored. Marking it original
                                // keeps it from counting as a pending change.
                                if( liv.intValue() > 0 )
                                    {
                                    FldIdx = aifld.GetRSIdx(RS);
                                    if ( dbt == 65536 )
                                        {
                                        RSMD = (RowSetMetaDataImpl)RS.getMetaData();
                                        // A column reported as java.sql.Types.NULL (0) is retyped
                                        // to INTEGER before the generated value is stored.
                                        if ( RSMD.getColumnType(FldIdx) == 0 )
                                            RSMD.setColumnType(FldIdx, java.sql.Types.INTEGER);
                                        }
                                    RS.Set(FldIdx, liv);
                                    RS.setOriginalValue(FldIdx);
                                    }
                                } // autoincrement if end
                            } // RS update if end
                        // Now update IMDB from recordset
                        if ( IMDBDataSource == -1 && !IsDO )
                            {
                            try
                                {
                                // Written values are read back from the rowset into the IMDB and
                                // into the row, then marked original so the row is no longer
                                // modified. The auto-increment field is redrawn to show its new
                                // value.
                                for(j = 0; j < Parent.UFields(); j++)
                                    {
                                    f = Parent.bFields(j);
                                    if ( f.IdxPanel == 0 && f.DataType != 10 )
                                        {
                                        idx = f.GetIMDBIdx();
                                        irs = f.GetRSIdx(RS);
                                        if ( idx > -1 && irs > -1 )
                                            {
                                            vv = Glb.GetTD(RS.Get(irs), f.Transformation, f.TrFormat, f.TrOffset, f.MaxLength);
                                            Parent.IMDB.set_Value(Parent.MstTblIndex, idx, 0, vv);
                                            f.bValues(i).SetValue(vv);
                                            f.bValues(i).SetOriginal();
                                            if (f.Index == AIFieldIndex)
                                                f.bValues(i).RD3Change(0);
                                            }
                                        }
                                    }
                                } // try end
                            catch (Exception e)
                                {
                                w.DTTObj.AddException("", "PQuery.UpdateRecords", 
                                        "Execption while updating IMDB field from RS one", e);
                                // On a failure, the master table's modified flags are reset.
                                if ( Parent.MstTblIndex > -1 )
                                    Parent.IMDB.TblResetModified(Parent.MstTblIndex, -1);
                                }
                            } // Update memory and set original
                        if ( flInsert )
                            Parent.FireAfterInsert();
                        else
                            Parent.FireAfterUpdate();
                        RowsUpdated++;
                        if ( IsDO )
                            {
                            if ( Document != null )
                                {
                                // A locked document commits, is validated and shows its errors on
                                // row i. An unlocked one shows only the lock message.
                                if ( HasLock )
                                    {
                                    Document.EndTrans();
                                    Document.Validate(1, 0, true);
                                    Parent.DumpDocErrors(Document, i, false, null);
                                    }
                                else
                                    {
                                    Document.ClearErrors();
                                    Document.AddDocError(LockInfo.stringValue());
                                    }
                                // A deleted document's cached row is cleared.
                                if ( Document.Deleted() )
                                    Parent.ClearRD3Cache(ActualPosition+i);
                                }
                            else
                            if (flInsertFalied && ((Parent.Flags & 0x200) != 0) &&
                            		IDColl != null && IDColl.Parent() != null)
                            	{
                            	IDVariant s = new IDVariant();
                            	if (!IDColl.Parent().GetLock(9999, "", s))
                            	    {
                            	    ((IDPanel)Parent).Parent.SetMessage(Parent, 3, s.stringValue(),
                            	            "", "VAL", Parent.NumRows>1?i+1:0, false);
                                    }
                            	}
                            }
                        } // cancel end
                    // Modified is cleared for every processed row, including ones whose insert or
                    // update was canceled, so they are not written again on the next commit unless
                    // edited. A row that threw an SQLException skips this and keeps its flags.
                    for( j = 0; j < Parent.UMaster(); j++ )
                        Parent.bMaster(j).bValues(i).Modified = false;
                    } // row modified if end
                } // try end
            catch (SQLException s)
                {
                // A DB error counts the row as failed and makes the method return false. Cancel
                // starts as true, so unless the DBError handler clears it, the remaining rows are
                // skipped.
                w.DTTObj.AddMsg(1, "", 97, "PQuery.UpdateRecords", 
                        "Panel " + Parent.GetDTTCaption() + ": DB error while updating records (Error = " + s.getMessage() + ")");
                RowsError++;
                RetVal = false;
                Cancel = new IDVariant(true);
                // DatabaseError
                Parent.FireDBError(Cancel, new IDVariant(false), s, 2, null);
                if ( Cancel.isTrue() )
                    {
                    w.DTTObj.AddMsg(3, "", 98, "PQuery.UpdateRecords", 
                            "Panel " + Parent.GetDTTCaption() + ": update operation interrupted after a DB error");
                    break RowChanging;
                    }
                } // try catch if end
            }
        if (IDColl != null)
            IDColl.set_UIMode(false);
        Parent.ValidatingRow = -1;
        
        // if there was an error restore Original values
        if ( !RetVal && IMDBDataSource == -1 && !IsDO )
            {
            try
                {
                RS.moveToCurrentRow();
                RS.restoreOriginal();
                } // try end
            catch (SQLException s){}
            }
        try  // extend lookup rows to the new record count
            {
            // New lookup entries map index k to record k+1. Example: 3 old entries and 5 records
            // give old0, old1, old2, 4, 5.
            if ( NeedSort && LookupRows != null && LookupRows.length < RecordCount() )
                {
                k = LookupRows.length;
                int[] OldLookupRows = LookupRows;
                LookupRows = new int[RecordCount()];
                System.arraycopy(OldLookupRows, 0, LookupRows, 0, k);
                for(k = k; k < LookupRows.length; k++)
                    {
                    LookupRows[k] = k + 1;
                    }
                }
            // Go back to actual record
            if( RS != null && IMDBDataSource == -1 && !IsDO)
                {
                RS.MoveLast();
                // If the first shown position no longer exists, the cursor is left on the last
                // record.
                if ( ActualPosition <= RecordCount() )
                    {
                    RS.MoveFirst();
                    GotoAbsolute(ActualPosition);
                    }
                else
                    GotoLast();
                }
            } // try end
        catch (SQLException s){}

        // AfterCommit is skipped only for a master document panel during its final update.
        if ( !IsDO || !IsMasterDO || !Parent.FinalUpdate )
            {
            w.DTTObj.AddMsg(3, ((IDPanel)Parent).iGuid, 59, "IDPanel.FireAfterCommit", 
                    "Panel " + Parent.GetDTTCaption() + ": Fire AfterCommit Event");
            ((IDPanel)Parent).Parent.AfterCommit(Parent, new IDVariant(RowsUpdated), new IDVariant(RowsError));
            }
        // Reloads the IMDB master table for the active row AttR after all writes.
        UpdateIMDB(Parent.AttR, true, false, false);
        // Lookups are refreshed only when a row was written to the rowset or a document.
        if( IMDBDataSource == -1 && RowsUpdated>0 )
            RefreshAllLookups();
        // Dynamic rows follow the record count after inserts.
        Parent.UpdateDynRows(RecordCount());
        return RetVal;
    }

    /**
     * Clears the IMDB master table, then fills it from the current record and from the panel
     * values of row AttR. flValues asks for record values, bNotify fires OnChangeRow and bRepos
     * moves to ActualPosition+AttR first. Returns true only when record values were available.
     */
    boolean UpdateIMDB(int AttR, boolean flValues, boolean bNotify, boolean bRepos)
    {
        int i, idx;
        IDVariant      vv;
        boolean             oValues = flValues;
        PField   pf;

        // With no master table, a document panel may still be notified, and the method returns
        // false.
        if ( Parent.MstTblIndex == -1 )
            {
            if ( IsDO && bNotify )
                Parent.FireOnChangeRow();
            return false;
            } // IMDB select if end
        if( Parent.IMDB == null ) return false;
        // Initialize values
        for( i = 0; i < Parent.IMDB.TblNumField(Parent.MstTblIndex); i++)
            Parent.IMDB.set_Value(Parent.MstTblIndex, i, 0, new IDVariant());
        // Then get master values and update IMDB
        if ( IsDO )
            {
            if ( Document == null )
                flValues = false;
            if ( IDColl == null )
                flValues = false;
            if ( IDColl != null && IDColl.IsEof() )
                flValues = false;
            }
        else
        if ( IMDBDataSource == -1 && RS.size() == 0 )
            flValues = false;
        else
            if ( ActualPosition + AttR > RecordCount() )
                {
                flValues = false;
                }

        if ( flValues && bRepos)
            if ( IsDO )
                {
                if ( IDColl != null )
                    IDColl.set_AbsolutePosition(ActualPosition+AttR);
                }
            else
                if ( IMDBDataSource > -1 )
                    {
                    if( !IMDBAbsolutePosition(ActualPosition+AttR) )
                        flValues = false;
                    }
                else
                    try
                        {
                        // flValues stays false if GotoAbsolute throws.
                        flValues = false;
                        GotoAbsolute(ActualPosition+AttR);
                        flValues = true;
                        }
                    catch (Exception s){}
        // The original flag is tested here, so panel values are copied even when no record could
        // be read.
        if ( oValues )
            {
            if ( IDColl != null )
                Document = IDColl.GetAt();
            if ( flValues )
                for(i = 0; i < Parent.UMaster(); i++ )
                    {
                    pf = Parent.bMaster(i);
                    if ( (idx = pf.GetIMDBIdx()) > -1 )
                        if ( IsDO )
                            {
                            if ( Document != null && pf.GetDOIdx(Document) > 0 )
                                Parent.IMDB.set_Value(Parent.MstTblIndex, idx, 0,
                                        Document.GetPropByIndex( pf.GetDOIdx(Document)));
                            }
                        else
                        if ( IMDBDataSource > -1 )
                            Parent.IMDB.set_Value(Parent.MstTblIndex, idx, 0,
                                Parent.IMDB.Value(IMDBDataSource,
                                        pf.GetRSIMDBIdx(IMDBDataSource), 10));
                        else
                            try
                                {
                                vv = RS.Get(pf.GetRSIdx(RS));
                                vv = Glb.GetTD(vv, pf.Transformation,
                                    pf.TrFormat, pf.TrOffset, pf.MaxLength);
                                Parent.IMDB.set_Value(Parent.MstTblIndex, idx, 0, vv);
                                }
                            catch (SQLException s){}
                    }
            // Panel values for row AttR are written last and override the record values just
            // loaded.
            for(i = 0; i < Parent.UMaster(); i++ )
                if ( (idx = Parent.bMaster(i).GetIMDBIdx()) > -1 )
                    if ( AttR >= 0 && AttR < Parent.NumRows )
                        Parent.IMDB.set_Value(Parent.MstTblIndex, idx, 0,
                                Parent.bMaster(i).bValues(AttR).Value);
            }
        if ( bNotify )
            Parent.FireOnChangeRow();
        return flValues;
    }

    // Query building
    // Update query according to changed values in filter panel
    boolean UpdateParam(boolean ForceModified)
    {
        PQueryParam   pq;
        int            j;
        ListIterator       ii, jj;
        boolean             NewQuery, ModQuery;

        NewQuery = false;
        ModQuery = false;
        // With an IMDB data source, a requery depends only on that table being modified or
        // ForceModified.
        if( IMDBDataSource > -1 )
            return Parent.IMDB.TblModified(IMDBDataSource, 1) || ForceModified;
        if( !QueryOK )
            {
            PrepareParam();
            // A newly prepared query counts as new only if it has parameters.
            NewQuery = QueryParameters.size() > 0;
            }
        j = 0;
        for( ii = QueryParameters.listIterator(0); ii.hasNext(); )
            {
            pq = (PQueryParam) ii.next(); 
            // Only parameters bound to an IMDB field are checked. Any modified bound table sets
            // ModQuery, but only a changed value sets NewQuery.
            if( pq.TblIdx > -1 && pq.FldIdx > -1 &&
                (Parent.IMDB.TblModified(pq.TblIdx, 1) || ForceModified) )
                {
                ModQuery = true;
                if( !(Parent.IMDB.Value(pq.TblIdx, pq.FldIdx, 0).equals(pq.AttValue)) )
                    {
                    pq.AttValue = Parent.IMDB.Value(pq.TblIdx, pq.FldIdx, 0);
                    NewQuery = true;
                    }
                } // parameter modified if end
            j++;
            } // Parameter for end
        // Rebuild recordset parameters if the query changed
        if( NewQuery )
            {
            // RSParam is rebuilt in QueryParameters order, and the QBE count restarts at 0.
            RSParam.clear();
            NumQBEParameters = 0;
            for( jj = QueryParameters.listIterator(0); jj.hasNext(); )
                {
                pq = (PQueryParam) jj.next();
                RSParam.add(pq.AttValue);
                }
            }
        // Returns true only when a parameter value changed and a bound table was modified or
        // forced.
        return NewQuery && ModQuery;
    }
    
    private void PrepareParam()
    {
        PrepareParam(false, null);
    }
}
