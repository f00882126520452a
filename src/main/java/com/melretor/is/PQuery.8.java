package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Lookup query of a panel. Rows are read either from RS or, when IMDBDataSource is not -1, from an
 * IMDB table; every navigation and write method branches on that.
 */
final public class PQuery implements java.io.Serializable {
// *********************************************************************
// Members
// *********************************************************************
	public IDPanel Parent;

	public int Index;
	IDConnection DB;		// Open query use this database connection
	int DBType;
	int IMDBDataSource = -1;	// -1 = no, else IMDB tbl index
	String[] Text = new String[6];	// sql clauses
	IDCachedRowSet RS = new IDCachedRowSet();

	String LastWhereClause = "";	// clause with user params
	int ActualPosition;		// Position in WebRecordSet (To extract values from DataSet if IMDBDataSource != -1)
	LinkedList LookupParams = new LinkedList();
	LinkedList LKEParams = null;
	LinkedList LKERows = null;	// Rows to update
	int LastLKETry = 0;
	LinkedList UnboundData = new LinkedList();
	public boolean QBEComboQuery = false;	// Used with Combo Fields
	IDCachedRowSet LkeMS = null;	// when not empty, the LKE result is always sent to the field

	//	DBCodes of the visible columns
    public LinkedList VisibleColumns = null;

	//	DBCode ==> Table Column HEADER
    public HashMap HeaderColumns = null;

	// order of columns (for access in order)
	LinkedList OrderColumns = null;

	int DecodeColumn = 0;		// nro of column to extract in color mode (0 = normal mode)
	public IDDocument Document;		// only for DO querys
	public boolean IsDO = false;	// is a DO Query
	int[] SortColumns = null;
	boolean[] SortAscending = null;
	int NumSort = 0;
	int [] LookupRows = null;	// Map WebRS index to user see (for sorted links)
	int CursorPos = 0;		// Cursor Pos for access links
	IDDocument PreviuosDocument = null;

// *********************************************************************
// Methods
// *********************************************************************
	void PrepareLastWhereClause() {
		// Quote state: a quote of one kind is ignored while inside the other kind, so '?' inside
		// either literal is not a parameter.
		boolean flQ1 = false;
		boolean flQ2 = false;
		int i, k;

		try	{
			// replace the '?' placeholders of LastWhereClause with the parameter values
			Object [] params = RS.getParams();
			k = 0;

			// we scan the original query for the number of parameters
			String SQL = Text[ 0 ] + Text[ 1 ];

			// The query's own '?' placeholders come first in RS.getParams(), so the WHERE
			// parameters start at index k. For example, two placeholders in Text[0]+Text[1] mean
			// the first '?' here takes params[2].
			for (int j = 0; j < SQL.length(); j++) {
				if ((!flQ2) && (SQL.charAt(j) == '\''))
					flQ1 = !flQ1;
				if ((!flQ1) && (SQL.charAt(j) == '"'))
					flQ2 = !flQ2;
				if ((!flQ1) && (!flQ2) && (SQL.charAt(j) == '?'))
					k++;
			}

			flQ1 = false;
			flQ2 = false;

			i = 0;
			while (i<LastWhereClause.length()) {
				if ((!flQ2) && (LastWhereClause.charAt(i) == '\''))
					flQ1 = !flQ1;

				if ((!flQ1) && (LastWhereClause.charAt(i) == '"'))
					flQ2 = !flQ2;

				if ((!flQ1) && (!flQ2)) {
					// i is not advanced after a replacement, so scanning resumes at the first
					// character of the inserted text and its quotes update the quote state.
					if (LastWhereClause.charAt(i) == '?') {
						// is a param
						IDVariant v = IDVariant.convertObject( params[ k++ ] );
						int fmt = 1;

						if ( v == null ) {
							LastWhereClause = LastWhereClause.substring( 0, i ) + "NULL" + LastWhereClause.substring( i + 1 );
							continue;
						}

						switch ( v.Type ) {
							case 3:		// date
									if ( Glb.ClassDB( DBType ) == 65 )
										fmt = 2;
									else if ( Glb.ClassDB( DBType ) == 3590 || Glb.ClassDB( DBType ) == 16384 )
										fmt = 4;
									else if ( Glb.ClassDB( DBType ) == 65536 )
										fmt = 6;
									else if ( DBType == 4096 && DB.UseAS400Date )
										fmt = 7;
									else
										fmt = 3;
									break;
							case 5:
									fmt = 0;
									break;
						}

						// fmt is 1 unless the type is 5 (fmt 0) or 3, where the database class
						// picks the value.
						LastWhereClause = LastWhereClause.substring( 0, i ) + IDL.CSql( v, fmt, DB ) + LastWhereClause.substring( i + 1 );
						// rescan from the start of the inserted text
						continue;
					}
				}

				i++;
			}
		} catch ( Exception e ) {
		}
 	}

	/**
	 * n is 1-based. For example, n = 3 moves to the first row, then calls TblMoveNext twice. The
	 * cost grows with n.
	 */
	private boolean IMDBAbsolutePosition(int n) {
		n--;

		if(IMDBDataSource == -1)
			return false;	// finish

		int m = Parent.IMDB.TblNumRows(IMDBDataSource);

		// When past the end, the table is left on its last row and false is returned.
		if(m <= n) {
			Parent.IMDB.TblMoveLast(IMDBDataSource, 10);
			return false;
		}

		Parent.IMDB.TblMoveFirst(IMDBDataSource, 10);
		for(int i=0; i<n; i++)
			Parent.IMDB.TblMoveNext(IMDBDataSource, 10);

		return true;
	}

	/*
	 * Check parameters from IMDB that have modifications
	 */
	boolean CheckIMDBLookupParam() {
        ListIterator i = LookupParams.listIterator(0);

		while(i.hasNext()) {
			PLookupParam par = (PLookupParam)i.next();
			// Only parameters bound to an IMDB table, not to a panel field, are checked.
			if((par.MstField == null) && (par.TblIdx > -1))
				if(Parent.IMDB.TblModified(par.TblIdx, 1))
					return true;
		}

		return false;
	}

	private void InitConnection() {
		if(!DB.IsOpen())
			Parent.MainFrm.OpenConnection(DB);
	}

	/**
	 * r is a 1-based display position. When a sort is active, LookupRows maps it to the RS row.
	 * Positions beyond LookupRows fall back to the raw RS row.
	 */
	void GotoAbsolute(int r) throws SQLException {
		if((LookupRows == null) || (LookupRows.length < r))
			RS.absolute(r);
		else {
			RS.absolute(LookupRows[r - 1]);
		}
		CursorPos = r;
	}

	void GotoNext() throws SQLException {
		if(LookupRows == null)
			RS.MoveNext();
		else {
			// Past the end, RS is not moved; RSEOF reports the end from CursorPos alone.
			CursorPos++;
			if(CursorPos <= LookupRows.length)
				RS.absolute(LookupRows[CursorPos - 1]);
		}
	}

	void GotoFirst() throws SQLException {
		if(LookupRows == null)
			RS.MoveFirst();
		else
			GotoAbsolute(1);
	}

	void GotoLast() throws SQLException {
		if(LookupRows == null)
			RS.MoveLast();
		else
			GotoAbsolute(LookupRows.length);
	}

	boolean RSEOF() throws SQLException {
		if(LookupRows == null)
			return RS.EOF();
		else
			return CursorPos > LookupRows.length;
	}

	/**
	 * SortColumns is kept and only NumSort is reset, so the next SortBy calls overwrite it from
	 * slot 0.
	 */
	void InitSort() {
		LookupRows = null;
		NumSort = 0;
		CursorPos = 1;
	}

	void SortBy(int ColIdx, boolean Ascending) {
		if(SortColumns == null) {
			// Fixed capacity: at most 32 SortBy calls may follow each InitSort.
			SortColumns = new int[32];
			SortAscending = new boolean[32];
		}
		SortColumns[NumSort] = ColIdx;
		SortAscending[NumSort] = Ascending;
		NumSort++;
	}

	void StartSort() {
		if((NumSort == 0) || (RS.size() == 0))
			return;

		Integer[] a = new Integer[RS.size()];

		int i;

		// Sorts 1-based RS row numbers, not rows. After sorting, LookupRows[i] is the RS row shown
		// at position i+1. For example, a = {3,1,2} shows RS row 3 first.
		for(i = 0; i < a.length; i++)
			a[i] = new Integer(i + 1);

		SortRS c = new SortRS(SortColumns, SortAscending, NumSort, Parent, RS);

		Arrays.sort(a, c);

		LookupRows = new int[RS.size()];

		for(i = 0; i < a.length; i++)
			LookupRows[i] = a[i].intValue();
	}

	boolean WriteUnboundValue( int nRow, PField Fld ) {
		boolean ok = true;

		try {
			if (IMDBDataSource > -1) {
				// The target row is ActualPosition + nRow in both sources.
				IMDBAbsolutePosition( ActualPosition + nRow );
			} else {
				GotoAbsolute( ActualPosition + nRow );
			}

			if (IMDBDataSource == -1) {
				RS.Set( Fld.GetRSIdx( RS ), Fld.bValues( nRow ).Value );
			} else {
				Parent.IMDB.set_Value( IMDBDataSource, Fld.GetRSIdx( null ), 10, Fld.bValues( nRow ).Value );
			}

			if (IMDBDataSource == -1) {
				// Only the RS path commits the row and makes it the original row. The IMDB path
				// writes the value directly.
				RS.updateRow();
				RS.setOriginalRow();
			}

		} catch (Exception e) {
			ok = false;
		}

		return ok;
	}

	public void ClearUnboundData() {
		UnboundData.clear();
	}

	public void AddLookupParam(int TblIdx, int FldIdx, String PropName,
			boolean AutoLookup) {
		PLookupParam newpar = new PLookupParam();

		newpar.TblIdx = TblIdx;
		newpar.FldIdx = FldIdx;
		newpar.PropName = PropName;
		newpar.AutoLookup = AutoLookup;

		LookupParams.add(newpar);
	}

	public void AddLookupValue(String PropName, IDVariant Value) {
		PLookupParam newpar = new PLookupParam();

		newpar.PropName = PropName;
		newpar.Value = Value;

		LookupParams.add(newpar);
	}

	void AddLKEParam(int FldIdx, String DBCode) {
		// LKERows is created only here, so AddLKERow needs a prior AddLKEParam.
		if(LKEParams == null) {
			LKEParams = new LinkedList();
			LKERows = new LinkedList();
		}

		PLookupParam newpar = new PLookupParam();

		newpar.FldIdx = FldIdx;
		newpar.PropName = DBCode;

		LKEParams.add(newpar);
	}

	void AddVisibleColumn(String DBCode) {
		if(VisibleColumns == null) {
			VisibleColumns = new LinkedList();
		}

		VisibleColumns.add(DBCode);
	}

	void AddHeaderColumn(String DBCode, String Header) {
		if(HeaderColumns == null) {
			HeaderColumns = new HashMap();
			OrderColumns = new LinkedList();
		}

		HeaderColumns.put(DBCode, Header);
		OrderColumns.add(DBCode);
	}

	void SetDecodeColumn(int ColumnIndex) {
		DecodeColumn = ColumnIndex;
    }

	void AddLKERow(int r) {
		Integer i = new Integer(r);

		// Integer compares by value, so a row is queued at most once.
		if(!LKERows.contains(i)) {
			LKERows.add(i);
		}
	}

	boolean UpdateLKE(WebEntryPoint w ) {
		if (LKEParams == null)
			return false;

		boolean modif = false;

		ListIterator i = LKERows.listIterator();

		while(i.hasNext()) {
			Integer j = (Integer) i.next();

			if(IsDO)
				modif |= UpdateDoLKE( w, j.intValue() );
			else
				modif |= UpdateLKERow( w, j.intValue() );
		}

		// The queue is emptied after one pass, whatever the results.
		LKERows.clear();
		return modif;
	}

	boolean UpdateDoLKE(WebEntryPoint w,  int nRow ) {
		if ( Document != null) {
			boolean nullv = false;
			boolean ripr = false;

			try {
				Document.Clear();

                LinkedList FixedProp = new LinkedList();

                // fill the document with values from the lookup parameters
                for ( ListIterator pos = LookupParams.listIterator() ; pos.hasNext() ; ) {
                    PLookupParam p = (PLookupParam) pos.next();

                    // The property index is resolved once. PropName is then emptied, so a failed
                    // resolution is never retried.
                    if ( p.PropIdx == -1 && p.PropName.length() > 0 ) {
                        // resolve prop index for DO Query
                        p.PropIdx = Document.GetPropIndex( p.PropName );
                        if( p.PropIdx < 1 ){
                        	p.PropIdx = Document.GetPropertyIndex(p.PropName);
                        }
                        p.PropName = "";
                    }

                    if ( p.Value != null ) {
                        //	Value defined

                        if ( p.PropIdx > 0 ) {
                            Document.SetPropByIndex(p.PropIdx, p.Value );
                            // FixedProp lists the properties set from parameters and is passed to
                            // GetLKE with them.
                            FixedProp.add( new Integer( p.PropIdx ) );
                        }

                    } else {
                        if ( p.TblIdx != Parent.mMstTblIndex && p.TblIdx > -1 && p.FldIdx > -1 && p.PropIdx > 0 ) {
                            //	not with query over master
                            IDVariant v = Parent.IMDB.Value( p.TblIdx, p.FldIdx, 0 );
                            Document.SetPropByIndex(p.PropIdx, v );
                            FixedProp.add( new Integer( p.PropIdx ) );
                        }

                        if (p.MstField != null) {
                            //	The parameter refers to a field of the panel
                            // validates if the field is not in the LKE Params

                            boolean found = false;
                            for ( ListIterator posl = LKEParams.listIterator() ; posl.hasNext() ; ) {
                                PLookupParam l  = (PLookupParam)posl.next();
                                // A panel field that is itself an LKE parameter is not copied into
                                // the document.
                                if (l.FldIdx == p.MstField.Index) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found && p.PropIdx > 0) {
                                IDVariant v;

                                if (QBEComboQuery)
                                    v = new IDVariant(p.MstField.LastQBE);
                                else
                                    if (Parent.Status() == 1 )
                                        v = new IDVariant(p.MstField.bValues(nRow).Text);
                                    else
                                        v = p.MstField.bValues(nRow).Value;

                                Document.SetPropByIndex(p.PropIdx, v);
                                FixedProp.add(new Integer(p.PropIdx));
                            }

                            if (p.MstField.IsExtended && p.MstField.IDLista.length() > 0) {
                                int j;
                                 j = Document.GetPropertyIndex("DO_LISTID", true, true, true, true);
                                 if(j > 0){
                                	 Document.SetPropByIndex(j, new IDVariant(p.MstField.IDLista));
                                	 FixedProp.add(new Integer(j));
                                }
                            }
                        }
                    }
                }

                //	fill the document with the modified values from the panel
                for (int i=0; i<Parent.UFields(); i++)	{
                	// Only fields of this query whose value differs from OrgValue are copied into
                	// the document.
                	if (Parent.bFields(i).IdxPanel == Index &&
                				! Parent.bFields(i).bValues(nRow).Value.equals( Parent.bFields(i).bValues(nRow).OrgValue )) {

                		//	found some modified field
                		if (PreviuosDocument != null ) {
                			//	set every property of the metadata that describes the row
                			DOMDObj md = Document.GetMD();
                			int j = 1;
                			while (j <= md.GetNumProp()) {
                				if (md.GetProp(j).DescribeRow == true) {
                					Document.SetPropByIndex( j, Parent.bFields(i).bValues(nRow).Value );
                				}
                				j++;
                			}
                		}
                		else if (Parent.bFields(i).GetDOIdx(Document) > 0)
                			Document.SetPropByIndex( Parent.bFields(i).GetDOIdx(Document), Parent.bFields(i).bValues(nRow).Value );
                	}
				}

				nullv = false;

				//	get the lookup result of the document into RS
				ripr = true;

				IDVariant vnullv = new IDVariant( nullv );

				IDDocument callerdoc = Parent.GetDocument( nRow );

				// fall back to the last master document
				if ( callerdoc == null )
					callerdoc = Parent.LastMasterDocument;

				LastLKETry = Document.GetLKE( RS, vnullv, FixedProp, callerdoc );

				nullv = vnullv.isTrue();
				if ( RS.RecordCount() > 0)
					ripr = false;
			} catch (Exception e) {
                ripr = true;
			}

            // If no record was found we pass a null value
            if ( ripr && w.ParamsObj().PanelInvalidLkeToNull) {
                ripr = false;
                nullv = true;
            }

			// the number of records found decides the action on the panel fields
			try {
                boolean sendAlways = false;

				// A non-empty LkeMS skips the restore and single-record branches, so the result
				// always goes to the active field.
				if( LkeMS != null && LkeMS.RecordCount() > 0 )
					sendAlways = true;

				//	no records / null value
				if ( nullv && ! QBEComboQuery) {
					for (int i=0; i<Parent.UFields(); i++)
						if (Parent.bFields(i).IdxPanel == Index) {
							Parent.bFields(i).bValues(nRow).SetValue( new IDVariant("") );
							Parent.bFields(i).bValues(nRow).RDField = true;
						}

					return ActivateLKE( nRow, true );
				}

				//	no records: restore the original values
				if (! sendAlways && ripr && !QBEComboQuery) {

					for (int i=0; i<Parent.UFields(); i++)
						if (Parent.bFields(i).IdxPanel == Index) {
							Parent.bFields(i).bValues(nRow).SetValue( Parent.bFields(i).bValues(nRow).OrgValue );
							Parent.bFields(i).bValues(nRow).RDField = true;
						}

					return false;
				}

                boolean IsRD3Active = false;

                if ( w.ParamsObj().UseRD3 ) {
                    // check whether a field of this query has RD3 active
                    for( int i = 0; i < Parent.UFields(); i++ ) {
                        if ( Parent.bFields( i ).IdxPanel == Index ) {
                            // Any field of this query with bit 0x2000000 set disables the
                            // single-record shortcut.
                            IsRD3Active |= ( Parent.bFields( i ).Flags & 0x2000000 ) != 0;
                        }
                    }
                }

				//	only one record
				if ( !sendAlways && RS.RecordCount() == 1 && !IsRD3Active && !QBEComboQuery) {
					RS.MoveFirst();
					boolean modif = ActivateLKE( nRow, false );

					for (int i=0; i<Parent.UFields(); i++) {
						if (Parent.bFields(i).IdxPanel == Index) {
							// A field value of "*" keeps RS attached to the field and returns
							// false, even after ActivateLKE.
							if (Parent.bFields(i).bValues(nRow).Value.stringValue().equals("*")) {
								Parent.bFields(i).bValues(nRow).SetLkeRS(RS);
								return false;
							} else {
								// When ActivateLKE changed nothing, fields return to OrgValue.
								if (!modif)
									Parent.bFields(i).bValues(nRow).SetValue( Parent.bFields(i).bValues(nRow).OrgValue );

								Parent.bFields(i).bValues(nRow).SetLkeRS(null);
							}
                        }
                    }
					return modif;
				}

                //	more than one record
                Parent.bFields(((IDPanel)Parent).Parent.IdxFieldActived).bValues(nRow).SetLkeRS(RS);

                return false;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}
}
