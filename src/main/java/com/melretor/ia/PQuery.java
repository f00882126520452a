/*
 * Runs one data query for an IDPanel, either the panel's own query or a lookup query bound to one
 * field, and moves rows between its source and the panel's row buffers. Rows come either from a
 * recordset opened through the remote connection, built from six SQL text parts plus
 * query-by-example criteria, or from an in-memory table when IMDBDataSource is set; most methods
 * branch on that choice. Parameter values taken from the in-memory database and from typed
 * criteria share RSParam. ActualPosition plus a panel row index picks the record, read through an
 * optional sorted index held in LookupRows. FindData opens the data before FillPanel copies it
 * into the panel, UpdateRecords writes edited rows back, and lookup and blob requests are queued
 * on the main frame and completed on later calls.
 */
package com.melretor.ia;

import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDRemoteConnection;
import com.melretor.IDVariant;

import java.awt.FontMetrics;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

/**
 * The panel reaches instances through bQueries(i); query 0 is the one UpdateRecords uses to copy a
 * row into the master in-memory table, and lookup refreshes only visit indices 1 and up.
 */
final class PQuery
{
	/**
	 * Owning panel: supplies the row count, master and plain fields, the in-memory database IMDB,
	 * the main frame and every event fired here.
	 */
	IDPanel Parent;
	/**
	 * Compared with each field's IdxPanel in UpdateLookup, so a panel lookup writes its result
	 * columns only into fields whose IdxPanel equals this value, in field order.
	 */
	int Index;
	// If FieldIndex = -1 this is a Panel (or Master) Query, otherwise it contains the index of the Field
	// this lookup query belongs to
	int FieldIndex = -1;
	/**
	 * Connection for OpenRS, UpdateRS and Execute; it reports failure through LastError, so
	 * callers check LastError after each call and rethrow it into their own catch block.
	 */
	IDRemoteConnection DB;
	/**
	 * Selects dialect-specific SQL in GetQBE and literal formats in PrepareLastWhereClause, and is
	 * passed on to FireDBError.
	 */
	int DBType;

	/**
	 * When greater than -1, index of the in-memory table that replaces RS as the row source.
	 */
	int IMDBDataSource = -1;
	// Index of the primary table in IMDB
	int IMDBPrimaryTable = -1;

	/**
	 * Table that receives deleteRow and UpdateRS and is named in the blob select and update
	 * statements.
	 */
	String MstTableName;
	/**
	 * Six SQL parts joined in index order by FindData, each followed by CRLF; part 2 receives the
	 * WHERE criteria and part 4 the HAVING ones. PrepareParam rewrites parts 0 to 2 in place, and
	 * PrepareLookup reads part 0 or 1.
	 */
	String[] Text = new String[6];
	IDCachedRowSet RS;
	/**
	 * Becomes true once PrepareParam or PrepareLookup has turned the ~~ markers into ?
	 * placeholders; while false, the next use parses again.
	 */
	boolean QueryOK;
	/**
	 * WHERE text of the last FindData; PrepareLastWhereClause then replaces its placeholders with
	 * SQL literals of the bound values.
	 */
	String LastWhereClause = "";

	/**
	 * When not -1, UpdateRecords fills a null value of this field before saving with the first
	 * column of AIQuery's first row, or with 1 if it is still null.
	 */
	int AIFieldIndex = -1;
	String AIQuery;
	/**
	 * One-based record number shown in panel row 0; panel row i is record ActualPosition + i, and
	 * positions past RecordCount are rows not yet inserted.
	 */
	int ActualPosition;

	/**
	 * Lookup requests, one PLookupValue per distinct tuple of parameter values, each keeping its
	 * result in ValueList once OutRS has arrived.
	 */
	LinkedList LookupValues = new LinkedList();
	/**
	 * One PLookupParam per ~~ marker of the lookup SQL, in placeholder order; each reads either a
	 * master field of the panel or a field of an in-memory table.
	 */
	LinkedList LookupParams = new LinkedList();
	/**
	 * For each recordset column, by zero-based position, the matching field index in the panel's
	 * master in-memory table; entries below 0 are skipped when copying. Built once and reused.
	 */
	LinkedList MasterFieldsIndex = new LinkedList();
	/**
	 * One PQueryParam per ~~ marker in SQL parts 0 to 2, in placeholder order, remembering the
	 * value last bound.
	 */
	LinkedList QueryParameters = new LinkedList();
	/**
	 * Count of criterion values GetQBE appended at the tail of RSParam, so the next FindData
	 * strips exactly those and keeps the query parameters in front.
	 */
	int NumQBEParameters = 0;
	int MaxRows = 0;

	/**
	 * Blob entries keyed by field index and recordset bookmark, each with the random number that
	 * the field buffer holds in place of the blob.
	 */
	LinkedList BlobCache = new LinkedList();
	/**
	 * Values bound to the placeholders: for a panel query the query parameters first, then the
	 * criterion values; for a lookup query the current lookup parameters.
	 */
	LinkedList RSParam = new LinkedList();
	/**
	 * SQL text of the last successful FindData, or the parsed lookup SQL; RefreshQuery and
	 * GetValueSource reopen it with RSParam.
	 */
	String LastSQL = "";

	/**
	 * Sort keys added by SortBy as recordset column indices with ascending flags; the arrays are
	 * created with room for 32 keys and NumSort counts those in use.
	 */
	int[] SortColumns = null;
	boolean[] SortAscending = null;
	int NumSort = 0;
	/**
	 * Sorted order built by StartSort: entry k - 1 is the recordset row number shown at logical
	 * position k; null means recordset order.
	 */
	int[] LookupRows = null;
	/**
	 * One-based logical position used while LookupRows is set; RSEOF reports the end once it
	 * passes the last entry.
	 */
	int CursorPos = 0;

	// Methods
	@Override
    protected void finalize()
	{
		ClearBlobCache();
	}

	/**
	 * PropType is the index into Text, so only 0 to 5 are valid; anything else throws
	 * ArrayIndexOutOfBoundsException.
	 */
	void SetText(int PropType, String s)
	{
		Text[PropType] = s;
	}

	boolean FindData(boolean EmptyRS)
	{
		IDVariant Cancel = new IDVariant();
		String Where, Having, SQL=""; boolean ok = true;
		// The BeforeFind handler can set Cancel to abort before any state changes.
		Parent.FireBeforeFind(Cancel);
		if (Cancel.isTrue())
		{
			return false;
		}
		// In-memory source: no SQL is built; the table is rewound and its first record becomes
		// panel row 0.
		if (IMDBDataSource>-1)
		{
			Parent.IMDB.TblMoveFirst(IMDBDataSource, 10);
			GetMasterFieldIndex();
			ActualPosition = 1;
			return true;
		}
		// The first run parses the parameters so RSParam holds the query parameter values before
		// criteria are added.
		if (!QueryOK)
		{
			UpdateParam(false);
		}
		// Drop the previous call's criterion values from the tail of RSParam, since GetQBE is
		// about to append fresh ones.
		while (NumQBEParameters>0)
		{
			RSParam.removeLast();
			NumQBEParameters--;
		}
		// WHERE criteria are gathered before HAVING ones, so their values enter RSParam in the
		// same order as their placeholders in the SQL.
		Where = GetQBE(0);
		Having = GetQBE(1);
		for (int i=0; i<6; i++)
		{
			switch (i)
			{
				case 2: // WHERE
				{
					if (!EmptyRS)
					{
						// With stored part "where a = 1" and criteria "((b = ?))" the clause
						// becomes "where a = 1", CRLF, "and (((b = ?)))"; with no stored part the
						// criteria open their own where.
						if (Where.length()==0)
						{
							LastWhereClause = Text[i] + "\r\n";
						} else if (Text[i].length()==0) {
							LastWhereClause = "where (" + Where + ")" + "\r\n";
						} else {
							LastWhereClause = Text[i] + "\r\n" + "and (" + Where + ")" + "\r\n";
						}
						SQL+=LastWhereClause;
					} else {
						// EmptyRS skips both the stored WHERE part and the criteria, and
						// LastWhereClause keeps its previous text.
						SQL+="where 0=1" + "\r\n";
					}
					break;
				}
				case 4: // HAVING
				{
					// Same combining rule as WHERE, but HAVING criteria are added even when
					// EmptyRS is set.
					if (Having.length()==0)
					{
						SQL+=Text[i] + "\r\n";
					} else if (Text[i].length()==0) {
						SQL+="having (" + Having + ")" + "\r\n";
					} else {
						SQL+=Text[i] + "\r\n" + "and (" + Having + ")" + "\r\n";
					}
					break;
				}
				default:
					SQL+=Text[i] + "\r\n";
					break;
			}
		}
		try
		{
			ActualPosition = 0;
			Parent.MainFrm.SetWaitCursor(2);
			// The row limit has to be on the connection before OpenRS.
			DB.MaxRows = MaxRows;
			if (EmptyRS)
			{
				RS = DB.OpenRS(SQL, new LinkedList());
			} else {
				RS = DB.OpenRS(SQL, RSParam);
			}
			// A new recordset invalidates any old sorted index, so it is dropped and the panel's
			// sort list reset.
			InitSort();
			Parent.ResetSortList();
			if (DB.LastError!=null)
			{throw DB.LastError;}
			LastSQL = SQL;

			// Move to the first row only when there is one; the blob cache is cleared because its
			// bookmarks belong to the old recordset.
			if (!RSEOF())
			{GotoFirst();}
			ClearBlobCache();
		} catch (Exception s) {
			ok = false; ActualPosition = 0; Parent.FireDBError(DB, DBType, 1, s);
		}
		// Panel row 0 becomes record 1 whether or not the open succeeded.
		ActualPosition = 1;
		GetMasterFieldIndex();
		PrepareLastWhereClause();
		return ok;
	}

	/**
	 * Builds criteria for WHERE (nr 0) or HAVING (nr 1) from the text in row 0 of each master
	 * field, appending each bound value to RSParam and counting it in NumQBEParameters. Fields
	 * with flag bit 0x8000 go to HAVING, the rest to WHERE. Alternatives split by ';' are joined
	 * with or, fields with and: "A;B" on a field X compared by equality gives "((X = ?) or (X =
	 * ?))".
	 */
	private String GetQBE(int nr)
	{
		String QBEString="", Text, Cri;
		String CplxCri, sqlcri;
		String[] par;
		boolean init, ok;
		boolean TimePresent;
		for (int i=0; i<Parent.UMaster(); i++)
		{
			// Flag bit 0x800000 chooses whether the criterion comes from the row-0 value's string
			// form or from its typed text.
			if ((Parent.bMaster(i).Flags&0x800000)>0)
			{
				Text = Parent.bMaster(i).bValues(0).Value.stringValue();
			} else {
				Text = Parent.bMaster(i).bValues(0).Text;
			}
			if (((nr==0) && ((Parent.bMaster(i).Flags&0x8000)==0)) || ((nr==1) && ((Parent.bMaster(i).Flags&0x8000)!=0)))
			{
				if (Text.length()>0)
				{
					CplxCri = "";
					int p1 = -1, p2 = -1; Cri="";
					init = true;
					// init forces a first pass although p1 starts at -1; p2 keeps the previous
					// separator, so each slice lies between two semicolons, and text starting with
					// '=' is never split.
					while ((p1>=0)||init)
					{
						init = false;
						if (Text.charAt(0)!='=')
						{
							p1 = Text.indexOf(";", p1 + 1);
						}
						if (p1>=0)
						{
							Cri = Text.substring(p2 + 1, p1);
						} else {
							Cri = Text.substring(p2 + 1);
						}
						ok = false;
						sqlcri = ""; par = new String[2]; par[0] = ""; par[1] = "";
						// Prefix rules take the text after the prefix: '>' gives >=, '<' gives <=,
						// '.' is not null, '!' is null, '#' gives <>, '=' gives equality and
						// bypasses every rule below.
						if (Cri.length()>0)
						{
							if (Cri.length()>0)
							{
								if (Cri.charAt(0)=='>')
								{
									sqlcri = Parent.bMaster(i).Expr + " >= ?";
									par[0] = Cri.substring(1);
								}
							}
							if (Cri.length()>0)
							{
								if (Cri.charAt(0)=='<')
								{
									sqlcri = Parent.bMaster(i).Expr + " <= ?";
									par[0] = Cri.substring(1);
								}
							}
							if (Cri.charAt(0)=='.')
							{
								sqlcri = Parent.bMaster(i).Expr + " is not null";
							}
							if (Cri.charAt(0)=='!')
							{
								sqlcri = Parent.bMaster(i).Expr + " is null";
							}
							if (Cri.charAt(0)=='#')
							{
								sqlcri = Parent.bMaster(i).Expr + " <> ?";
								par[0] = Cri.substring(1);
							}
							if (Cri.charAt(0)=='=')
							{
								sqlcri = Parent.bMaster(i).Expr + " = ?";
								par[0] = Cri.substring(1);
							} else {
								if ((Glb.ClassDT(Parent.bMaster(i).DataType)==3)&&(Cri.charAt(Cri.length() - 1)=='&'))
								{
									if ((DBType==1)||(DBType==64)||(DBType==32))
									{
										Cri = Cri.substring(0, Cri.length() - 1) + "*";
									} else {
										sqlcri = "soundex(" + Parent.bMaster(i).Expr + ") = soundex(?)";
										par[0] = Cri.substring(0, Cri.length()-1);
									}
								}
								if (sqlcri.length()==0)
								{
									// A colon makes a range: "10:20" gives "between ? and ?" bound
									// to 10 and 20.
									int p = Cri.indexOf(":");
									if (p>=0)
									{
										sqlcri = Parent.bMaster(i).Expr +" between ? and ?";
										par[0] = Cri.substring(0, p);
										par[1] = Cri.substring(p+1);
									}
								}
								if (sqlcri.length()==0)
								{
									// TimePresent needs a space plus ':' or '.'; a DataType 8
									// value d without it binds d and d followed by 23:59:59.
									TimePresent = (Cri.indexOf(" ")>=0)&&((Cri.indexOf(":")>=0)||(Cri.indexOf(".")>=0));
									if ((Parent.bMaster(i).DataType == 8)&&(!TimePresent))
									{
										sqlcri = Parent.bMaster(i).Expr + " between ? and ?";
										par[0] = Cri;
										par[1] = Cri + " 23:59:59";
									} else {
										// Text of a class-3 field without wildcard gets a trailing
										// '*', and '*' turns into '%': "abc" on field X with
										// DBType 2 gives "lower(X) like ?" bound to "abc%".
										if ((Glb.ClassDT(Parent.bMaster(i).DataType)==3)&&(Cri.indexOf("*")==-1)&&(Cri.indexOf("%")==-1))
										{
											Cri += "*";
										}
										if ((Glb.ClassDT(Parent.bMaster(i).DataType)==3)&&((Cri.indexOf("*")>=0)||(Cri.indexOf("%")>=0)))
										{
											Cri = Cri.replace('*', '%');
											int mldb = 0;
											switch (DBType)
											{
												case 1:
												case 64:
													sqlcri = "lcase(";
													par[0] = Cri.toLowerCase();
													break;
												case 2:
												case 4:
													sqlcri = "lower(";
													par[0] = Cri.toLowerCase();
													mldb = 2000;
													break;
												case 8:
												case 16:
												case 128:
													sqlcri = "lower(";
													par[0] = Cri.toLowerCase();
													mldb = 8000;
													break;
												default:
													sqlcri = "(";
													par[0] = Cri;
													break;
											}
											// Above MaxLength 2000 for DBType 2 and 4, or 8000 for
											// 8, 16 and 128, the lower-case wrapping is dropped
											// and the text is bound as typed.
											if ((mldb>0)&&(Parent.bMaster(i).MaxLength>mldb))
											{
												sqlcri = "("; par[0] = Cri;
											}
											sqlcri += Parent.bMaster(i).Expr + ") like ?";
										} else {
											sqlcri = Parent.bMaster(i).Expr + " = ?";
											par[0] = Cri;
										}
									}
								}
							}
							// Each non-empty value is trimmed and run through the field's row-0
							// Validate before its Value is appended, par[0] before par[1],
							// matching the two placeholders of a between.
							for (int np=0; np<par.length; np++)
							{
								if (par[np].length()>0)
								{
									Parent.bMaster(i).bValues(0).Validate(par[np].trim());
									RSParam.add(Parent.bMaster(i).bValues(0).Value);
									NumQBEParameters++;
								}
							}
							// A slice that yields no condition, such as an empty one between two
							// semicolons, adds nothing.
							if (sqlcri.length()>0)
							{
								if (CplxCri.length()>0)
								{
									CplxCri += " or ";
								}
								CplxCri += "("+sqlcri+")";
							}
						}
						p2 = p1;
					}
					if (CplxCri.length()>0)
					{
						if (QBEString.length()>0)
						{
							QBEString += " and ";
						}
						QBEString += "("+CplxCri+")";
					}
				}
			}
		}
		return QBEString;
	}

	/**
	 * Copies up to NumRows records from the current cursor position into the row buffers, so the
	 * caller must have placed the cursor at ActualPosition first. An exception stops the copy
	 * silently, leaving later rows cleared; lookups of all rows are then refreshed and the current
	 * row copied into the master in-memory table with notification.
	 */
	void FillPanel()
	{
		int i, riga;
		for (i=0; i<Parent.UFields(); i++)
		{
			Parent.bFields(i).ClearBuffer();
		}
		try
		{
			riga=0;
			while ((riga<Parent.NumRows)&&(IMDBDataSource==-1?(!RSEOF()):(!Parent.IMDB.Eof(IMDBDataSource, 10))))
			{
				for (i=0; i<Parent.UMaster(); i++)
				{
					if (IMDBDataSource>-1)
					{
						Parent.bMaster(i).SetIMDBBuffer(riga, IMDBDataSource, this);
					} else {
						Parent.bMaster(i).SetBuffer(riga, RS, this);
					}
				}
				Parent.UpdateDynProp(riga, true);
				if (IMDBDataSource>-1)
				{
					Parent.IMDB.TblMoveNext(IMDBDataSource, 10);
				} else {
					GotoNext();
				}
				riga++;
            }
		} catch (Exception e) {

		}
		DoUpdateLookups(-1);
		UpdateIMDB(Parent.AttR, true, true, true);
	}

	int RecordCount()
	{
		if (IMDBDataSource>-1)
		{
			return Parent.IMDB.TblNumRows(IMDBDataSource);
		} else {
			try
			{
				// When the recordset cannot tell its size (-1), report ActualPosition + 100 so
				// positions can keep moving forward: at position 1 that gives 101. An exception
				// gives -1.
				if (RS.RecordCount()==-1)
				{
					return ActualPosition +100;
				}
				return RS.RecordCount();
			} catch (Exception e) {
			}
			return -1;
		}
	}

	int GetAttRecNumber()
	{
		return ActualPosition;
	}

	void ScrollBy(int n)
	{
		ScrollTo(ActualPosition + n);
	}

	void ScrollTo(int n)
	{
		boolean flGoEof = false;
		// flEmpty holds when PanelMode is 1 and the panel has flag bit 0x800000; then one position
		// past the end is allowed and the cursor is placed after the last record. With 10 records,
		// n = 15 gives 10 normally and 11 here.
		boolean flEmpty = ((Parent.PanelMode == 1) && ((Parent.Flags & 0x800000)!=0));
		ActualPosition = n;
		if (flEmpty)
		{
			if (ActualPosition> RecordCount())
			{
				ActualPosition = RecordCount() + 1;
				flGoEof = true;
			}
		} else {
			if (ActualPosition > RecordCount()) {ActualPosition = RecordCount();}
		}
		// Also covers an empty source, where the clamp above yields 0.
		if (ActualPosition < 1) {ActualPosition = 1;}
		if (IMDBDataSource>-1)
		{
			if (flGoEof)
			{
				Parent.IMDB.TblMoveLast(IMDBDataSource, 10);
				Parent.IMDB.TblMoveNext(IMDBDataSource, 10);
			} else {
				// In-memory tables are reached by rewinding and stepping n - 1 times.
				Parent.IMDB.TblMoveFirst(IMDBDataSource, 10);
				for (int i=1; i<ActualPosition; i++)
				{
					Parent.IMDB.TblMoveNext(IMDBDataSource, 10);
				}
			}
		} else {
			// Navigation errors are ignored; ActualPosition keeps the clamped value.
			try
			{
			    if (flGoEof)
			    {
			    	GotoLast();
			    	GotoNext();
			    } else {
			    	GotoAbsolute(ActualPosition);
			    }
			} catch (Exception e) {
			}
		}
	}

	void CloseData()
	{
		try
		{
			if (IMDBDataSource==-1)
			{
				RS.Close();
			}
		} catch (Exception e) {
		}
		for (int i=0; i<Parent.Fields.length; i++)
		{
			Parent.Fields[i].ClearBuffer();
		}
	}

	/**
	 * Sets lookup results for one panel row, or every row when riga is -1, from LookupValues. A
	 * parameter tuple not yet seen becomes a new request at the front of the main frame's InQueue
	 * and leaves the row unchanged until a later call finds its OutRS filled.
	 */
	void UpdateLookup(int riga)
	{
		PLookupValue l = null;
		PLookupParam p = null;
		IDVariant v, vv;
		int InsertPoint = 0;
		boolean found, ok;
		int r1 = riga, r2 = riga;
		int j, k;
		if (riga==-1) {r1 = 0; r2 = Parent.NumRows-1;}
		if (!QueryOK) {PrepareLookup(0);}
		for (int i=r1; i<=r2; i++)
		{
			found = false; ok = true;
			ListIterator ii = LookupValues.listIterator(0);
			// Entries are compared parameter by parameter in LookupParams order; master-field
			// parameters use this row's value, in-memory ones row 0 of their table.
			while (ii.hasNext())
			{
				l = (PLookupValue) ii.next();
				found = true;
				j=0;
				ListIterator jj = LookupParams.listIterator(0);
				while (jj.hasNext())
				{
					p = (PLookupParam) jj.next();
					v = (IDVariant) l.ParamList.get(j);
					if (p.MstField!=null)
					{
						vv = p.MstField.bValues(i).Value;
						if (v.equals(vv))
						{
							j++;
						} else {
							found = false;
							break;
						}
					} else {
						vv = Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0);
						if (v.equals(vv))
						{
							j++;
						} else {
							found = false;
							break;
						}
					}
				}
				// Stop at the first matching entry so l refers to it.
				if (found) {break;}
			}
			if (!found)
			{
				l = new PLookupValue();
				LookupValues.add(l);
				// ParamList is filled in LookupParams order so later rows with the same values
				// match this entry.
				ListIterator jj = LookupParams.listIterator(0);
				while (jj.hasNext())
				{
					p = (PLookupParam) jj.next();
					if (p.MstField!=null)
					{
						IDVariant z = new IDVariant(p.MstField.bValues(i).Value);
						l.ParamList.add(z);
					} else {
						IDVariant z = new IDVariant(Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0));
						l.ParamList.add(z);
					}
				}
				l.DB = DB;
				l.SQL = LastSQL;
				l.SrcPanel = Parent;
				// Additions hold the queue's monitor; InsertPoint keeps several new requests of
				// one call in row order at the front.
				synchronized (Parent.MainFrm.adr.InQueue)
				{
					Parent.MainFrm.adr.InQueue.add(InsertPoint++, l);
				}
				ok = false;
			} else {
				ok = true;
				// A result has arrived: step onto its first row, keep the first and last columns
				// for a field lookup or one column per field of this panel index otherwise, then
				// drop OutRS so it is read only once.
				if (l.OutRS!=null)
				{
					try
					{
						if (!l.OutRS.EOF())
						{
							l.OutRS.next();
						}
						if (l.OutRS.size()>0)
						{
							if (FieldIndex>-1)
							{
								IDVariant v1 = l.OutRS.Get(1);
								l.ValueList.add(v1);
								IDVariant v2 = l.OutRS.Get(l.OutRS.GetNumFields());
								l.ValueList.add(v2);
							} else {
								for (k=0; k<Parent.UFields(); k++)
								{
									if (Parent.bFields(k).IdxPanel==Index)
									{
										IDVariant v1 = l.OutRS.Get(Parent.bFields(k).GetRSIdx(l.OutRS));
										l.ValueList.add(v1);
									}
								}
							}
						}
						l.OutRS = null;
					} catch (Exception e) {
						ok = false;
					}
				} else {
					// Without a pending result the entry is used only if it already holds values;
					// an empty list leaves the row untouched.
					ok = l.ValueList.size()>0;
				}
			}
			if (ok)
			{
				if (FieldIndex>-1)
				{
					// A field lookup is applied only when exactly two values were stored.
					if (l.ValueList.size()==2)
					{
						Parent.bFields(FieldIndex).bValues(i).SetAutoLookupValues((IDVariant) l.ValueList.get(0), (IDVariant) l.ValueList.get(1));
					}
				} else {
					j=0;
					for (k=0; k<Parent.UFields(); k++)
					{
						if (Parent.bFields(k).IdxPanel==Index)
						{
							if (l.ValueList.size()>0)
							{
								Parent.bFields(k).bValues(i).SetValue((IDVariant) l.ValueList.get(j));
								j++;
							} else {
								// A result with no rows sets every target field to an empty
								// IDVariant.
								Parent.bFields(k).bValues(i).SetValue(new IDVariant());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Turns Text[TxtIndex] into LastSQL, replacing each ~~name~~ with ? and adding one
	 * PLookupParam per marker; "TBL.FLD" names an in-memory table and field, any other name the
	 * master field with that Code. "... where k = ~~K~~" becomes "... where k = ?" bound to master
	 * field K. Text itself stays unchanged.
	 */
	private void PrepareLookup(int TxtIndex)
	{
		int p1=-1, p2;
		String s, SQL = "";
		LookupParams.clear();
		SQL = Text[TxtIndex];
		boolean ancora = true;
		while ((p1>=0)||ancora)
		{
			ancora = false;
			// After a replacement the next search starts just past the inserted ?, and the loop
			// ends when no further pair is found.
			p1 = SQL.indexOf("~~", p1 + 1);
			p2 = SQL.indexOf("~~", p1 + 1);
			if ((p1>=0)&&(p2>=0))
			{
				s = SQL.substring(p1+2, p2);
				SQL = SQL.substring(0, p1) + "?" + SQL.substring(p2+2);
				int pp = s.indexOf(".");
				PLookupParam newpar = new PLookupParam();
				LookupParams.add(newpar);
				if (pp>=0)
				{
					newpar.TblIdx = Parent.IMDB.TblByCode(s.substring(0, pp), null);
					if (newpar.TblIdx>-1)
					{
						newpar.FldIdx = Parent.IMDB.FldByCode(newpar.TblIdx, s.substring(pp+1));
					}
					if (newpar.FldIdx>-1)
					{
						newpar.DataType = Parent.IMDB.GetFldDataType(newpar.TblIdx, newpar.FldIdx);
						newpar.MaxLength = Parent.IMDB.GetFldMaxLength(newpar.TblIdx, newpar.FldIdx);
                        newpar.vScale = Parent.IMDB.GetFldScale(newpar.TblIdx, newpar.FldIdx);
					}
				} else {
					for (int i=0; i<Parent.UMaster(); i++)
					{
						if (Parent.bMaster(i).Code.equals(s))
						{
							newpar.MstField = Parent.bMaster(i);
							break;
						}
					}
				}
            }
        }
        LastSQL = SQL;
        QueryOK = true;
    }

    /**
     * Deletes the record under the panel's current row, ActualPosition + AttR; returns false when
     * that row is not a stored record or the delete fails.
     */
    boolean DeleteRecord()
    {
    	boolean ok = true;
        if (ActualPosition + Parent.AttR>RecordCount())
        {
            return false;
        }
        if (IMDBDataSource>-1)
        {
            IMDBAbsolutePosition(ActualPosition + Parent.AttR);
            Parent.IMDB.SynchronizeRows(IMDBDataSource, 10, 10);
        	Parent.IMDB.TblDelete(IMDBPrimaryTable, 10);
        } else {
            try
            {
                GotoAbsolute(ActualPosition + Parent.AttR);
                // The bookmark is read before deleting, because cache entries of that row are
                // removed after UpdateRS replaces RS.
                int z = RS.BookMark();
                RS.setTableName(MstTableName);
                RS.deleteRow();
                Parent.MainFrm.SetWaitCursor(1);
                RS = DB.UpdateRS(MstTableName, RS);
                if (DB.LastError!=null)
                {throw DB.LastError;}
                ListIterator ii = BlobCache.listIterator(0);
                while (ii.hasNext())
                {
                    PBlobCache b = (PBlobCache) ii.next();
                    if (b.BookMark==z)
                    {
                    	ii.remove();
                    }
                }
            } catch (Exception s) {
                ok = false; Parent.FireDBError(DB, DBType, 3, s);
            }
        }
        return ok;
    }

	/**
	 * Reopens LastSQL with the current RSParam, keeping ActualPosition; an in-memory source needs
	 * nothing. A failure returns false without firing an error event.
	 */
	boolean RefreshQuery()
	{
		boolean ok = true;
		if (IMDBDataSource>-1)
		{
			return true;
		} else {
			try
			{
				Parent.MainFrm.SetWaitCursor(1);
				RS = DB.OpenRS(LastSQL, RSParam);
				if (DB.LastError!=null)
				{throw DB.LastError;}
				// Index 0 is skipped; panel lookups are always cleared, field lookups only when
				// their field has flag bit 0x800000.
				for (int i=1; i<Parent.UQueries(); i++)
				{
					if (Parent.bQueries(i).FieldIndex==-1)
					{
						Parent.bQueries(i).ClearLookupBuffer();
					} else {
						if ((Parent.bFields(Parent.bQueries(i).FieldIndex).Flags & 0x800000)!=0)
						{
							Parent.bQueries(i).ClearLookupBuffer();
						}
					}
				}
				ClearBlobCache();
				// Reapply the existing sort keys to the new recordset.
				StartSort();
			} catch (Exception s) {
				ok = false;
			}
		}
		return ok;
	}

	void ClearLookupBuffer()
	{
		LookupValues.clear();
		// Field lookups also drop their recordset, so GetValueSource reopens it on next use.
		if (FieldIndex>-1) {RS = null;}
	}

	/**
	 * Saves every modified panel row in two passes: the first writes values into the recordset or
	 * in-memory table and sends all recordset changes in one UpdateRS, the second reads stored
	 * values back, fires AfterInsert or AfterUpdate and clears Modified flags. An exception stops
	 * both passes and goes to OnDBError, then to FireDBError unless cancelled. Returns false on
	 * cancel or error.
	 */
	boolean UpdateRecords()
	{
		IDVariant Cancel = new IDVariant();
		PField aifld = null;
		boolean flInsert;
		boolean modif, reallyModified, ok, NeedRefresh = false, NeedUpdate = false, NeedSort = false;
		PBlobCache TheBlob;
		LinkedList DeletedBMarks = new LinkedList();
		int j, k, ap, nr, idx, Irs;
		int RowsUpdated=0, RowsError=0;

		((IDPanel) Parent).Parent.BeforeCommit(Parent, Cancel);
		if (Cancel.isTrue()) {return false;}
		// ap and nr are fixed here: row i is an existing record when ap + i <= nr, else new. With
		// ap 8, nr 10 and 5 rows, rows 0 to 2 update and rows 3 and 4 insert.
		ap = ActualPosition;
		nr = RecordCount();
		// Per row: 0 nothing done, 1 inserted, 2 updated.
		int[] AfterEvents = new int[Parent.NumRows];
		ok = true;
		try
		{
			boolean flRowEmpty;
			for (int i=0; i<Parent.NumRows; i++)
			{
				if (ap+i<=nr)
				{
					// The cursor moves only over existing records, absolute for row 0 and one step
					// per later row, so it stays aligned with i.
					if (i==0)
					{
						if (IMDBDataSource>-1)
						{
							IMDBAbsolutePosition(ActualPosition+i);
						} else {
							GotoAbsolute(ActualPosition+i);
						}
					} else {
						if (IMDBDataSource>-1)
						{
							Parent.IMDB.TblMoveNext(IMDBDataSource, 10);
						} else {
							GotoNext();
						}
					}
				}
				modif = false;
				flRowEmpty = true;
				for (j=0; j<Parent.UMaster(); j++)
				{
					modif = (modif)||Parent.bMaster(j).bValues(i).Modified;
					flRowEmpty = flRowEmpty && (Parent.bMaster(j).bValues(i).Text.length()==0);
				}
				// A modified row is saved if it is a stored record or has some non-empty master
				// text; a modified but blank new row is skipped.
				if (modif&&(!flRowEmpty||(ap+i<=nr)))
				{
					Parent.ValidatingRow = i;
					// Query 0 copies this row into the master in-memory table before the events
					// run, without notification or repositioning.
					Parent.bQueries(0).UpdateIMDB(i, true, false, false);
					Cancel = new IDVariant();
					if (ap+i>nr)
					{
						Parent.FireBeforeInsert(Cancel);
						if (Cancel.isFalse())
						{
							if (IMDBDataSource==-1)
							{
								RS.moveToInsertRow();
							} else {
								// New in-memory rows are added to both the primary table and the
								// source table and linked, field by field for master fields with
								// PriIdx > -1.
								Parent.IMDB.TblAddNew(IMDBPrimaryTable, 10);
								Parent.IMDB.TblAddNew(IMDBDataSource, 10);
								Parent.IMDB.TblLinkRow(IMDBDataSource, 10, IMDBPrimaryTable, 10);
								for (k=0; k<Parent.UMaster(); k++)
								{
									if (Parent.bMaster(k).PriIdx>-1)
									{
										Parent.IMDB.TblLinkField(IMDBDataSource, Parent.bMaster(k).GetIMDBIdx(), 10, IMDBPrimaryTable, Parent.bMaster(k).PriIdx, 10);
									}
								}
							}
						}
						flInsert = true;
					} else {
						Parent.FireBeforeUpdate(Cancel);
						flInsert = false;
					}
					if (Cancel.isFalse())
					{
						// If the master in-memory table was modified, master fields of panel index
						// 0 take their values back from it before writing.
						if ((Parent.MstTblIndex>-1)&&(Parent.IMDB.TblModified(Parent.MstTblIndex, 1)))
						{
							for (j=0; j<Parent.UMaster(); j++)
							{
								if (Parent.bMaster(j).IdxPanel==0)
								{
									idx = Parent.bMaster(j).GetIMDBIdx();
									if (idx>-1)
									{
										Parent.bMaster(j).bValues(i).SetNewValue(Parent.IMDB.Value(Parent.MstTblIndex, idx, 0));
									}
								}
							}
						}
						if (AIFieldIndex>-1) {aifld = Parent.bFields(AIFieldIndex);}
						if ((aifld!=null)&&IDL.IsNull(aifld.bValues(i).Value))
						{
							try
							{
								IDCachedRowSet rsai = DB.OpenRS(AIQuery, null);
								if (!rsai.EOF())
								{
									rsai.MoveFirst();
									aifld.bValues(i).SetNewValue(rsai.Get(1));
								}
								rsai.Close();
							} catch (Exception s) {
								s.printStackTrace(System.err);
							}
							if (IDL.IsNull(aifld.bValues(i).Value))
							{
								// Rescue algorithm
								aifld.bValues(i).SetNewValue(new IDVariant((long) 1));
							}
						}
						reallyModified = false;
						for (j=0; j<Parent.UMaster(); j++)
						{
							if (Parent.bMaster(j).bValues(i).Modified)
							{
								// DataType 10 values hold a blob cache number; that blob is
								// written through UpdateBlob and does not count as a row
								// modification.
								if ((Parent.bMaster(j).DataType == 10)&&(IMDBDataSource==-1))
								{
									TheBlob = GetBlobData(Parent.bMaster(j).Index, Parent.bMaster(j).bValues(i).Value.intValue());
									if (TheBlob != null) {UpdateBlob(TheBlob);}
								} else {
									if (IMDBDataSource==-1)
									{
										RS.Set(Parent.bMaster(j).GetRSIdx(RS), Parent.bMaster(j).bValues(i).Value);
									} else {
										Parent.IMDB.set_Value(IMDBDataSource, Parent.bMaster(j).GetIMDBIdx(), 10, Parent.bMaster(j).bValues(i).Value);
									}
									reallyModified = true;
								}
							}
						}
						if (reallyModified)
						{
							if (IMDBDataSource==-1)
							{
								// Insert or update the cached row and leave the insert row; the
								// server is updated once after the loop.
								if (flInsert) {RS.insertRow();} else {RS.updateRow();}
								NeedUpdate = true;
								RowsUpdated++;
								RS.moveToCurrentRow();
								// For DBType 1, a column of the AIFieldIndex field still 0 after
								// insert marks the whole query for refresh at the end.
								if ((DBType==1)&&(aifld!=null))
								{
									if (RS.Get(aifld.GetRSIdx(RS)).intValue()==0)
									{
										NeedRefresh = true;
									}
								}
							}
						} else {
							if (RS!=null) {RS.moveToCurrentRow();}
						}
						// An event is recorded even when no column really changed, and any insert
						// causes a re-sort later.
						if (flInsert) {AfterEvents[i] = 1;} else {AfterEvents[i] = 2;}
						if (flInsert) {NeedSort = true;}
					}
				}
			}
			if (NeedUpdate)
			{
				Parent.MainFrm.SetWaitCursor(1);
				RS = DB.UpdateRS(MstTableName, RS);
				if (DB.LastError!=null)
				{throw DB.LastError;}
			}
			for (int i=0; i<Parent.NumRows; i++)
			{
				if (ap+i<=nr)
				{
					if (i==0)
					{
						if (IMDBDataSource>-1)
						{
							IMDBAbsolutePosition(ActualPosition+i);
						} else {
							GotoAbsolute(ActualPosition+i);
						}
					} else {
						if (IMDBDataSource>-1)
						{
							Parent.IMDB.TblMoveNext(IMDBDataSource, 10);
						} else {
							GotoNext();
						}
					}
				}
				if (AfterEvents[i]!=0)
				{
					// Skipped for in-memory sources and while a refresh is pending; fields of
					// panel index 0 other than DataType 10 are read back from the recordset into
					// the master in-memory table and the buffers, and marked original.
					if ((IMDBDataSource==-1)&&(!NeedRefresh))
					{
						try
						{
							for (j=0; j<Parent.UFields(); j++)
							{
								if ((Parent.bFields(j).IdxPanel==0)&&(Parent.bFields(j).DataType != 10))
								{
									if (Parent.bFields(j).IdxPanel == 0)
									{
										idx = Parent.bFields(j).GetIMDBIdx();
										Irs = Parent.bFields(j).GetRSIdx(null);
										if ((idx>-1)&&(Irs>-1))
										{
											Parent.IMDB.set_Value(Parent.MstTblIndex, idx, 0, RS.Get(Irs));
											Parent.bFields(j).bValues(i).SetValue(RS.Get(Irs));
											Parent.bFields(j).bValues(i).SetOriginal();
										}
									}
								}
							}
						} catch (Exception e) {
							// A failed read-back clears the master table's modified flags.
							if (Parent.MstTblIndex>-1)
							{
								Parent.IMDB.TblResetModified(Parent.MstTblIndex, -1);
							}
						}
					}
					if (AfterEvents[i]==1) {Parent.FireAfterInsert();} else {Parent.FireAfterUpdate();}
					for (j=0; j<Parent.UMaster(); j++)
					{
						Parent.bMaster(j).bValues(i).Modified = false;
					}
				}
            }
        } catch (Exception s) {
            // RowsError is at most 1; OnDBError may cancel the standard error report.
            ok = false; RowsError++; Cancel = new IDVariant(); ((IDPanel) Parent).Parent.OnDBError(Parent, Cancel);
            if (Cancel.isFalse())
            {
                Parent.FireDBError(DB, DBType, 2, s);
            }
        }
        Parent.ValidatingRow = -1;
        ((IDPanel) Parent).Parent.AfterCommit(Parent, new IDVariant(RowsUpdated), new IDVariant(RowsError));
        if (NeedRefresh)
        {
        	RefreshQuery();
        } else {
        	try
        	{
        		// Re-sort after inserts, then return to ActualPosition if it is within the count,
        		// else to the last record, and copy the current row into the master table without
        		// notification.
        		if (NeedSort) {StartSort();}
        		if ((RS!=null)&&(IMDBDataSource==-1))
        		{
        			RS.MoveLast();
        			if (ActualPosition<=RecordCount())
        			{
        				RS.MoveFirst();
        				GotoAbsolute(ActualPosition);
        			} else {
        				GotoLast();
        			}
        		}
        	} catch (SQLException s) {}
        	UpdateIMDB(Parent.AttR, true, false, false);
        }
        return ok;
	}

	/**
	 * Fills MasterFieldsIndex once and returns true while it is filled; false without a master
	 * in-memory table or without a recordset. Recordset columns NAME, ID against master fields ID
	 * (0) and NAME (1) give [1, 0].
	 */
	boolean GetMasterFieldIndex()
	{
		if (MasterFieldsIndex.size()>0) {return true;}
		if (Parent.MstTblIndex==-1) {return false;}
		if (IMDBDataSource>-1)
		{
			for (int i=0; i<Parent.IMDB.TblNumField(IMDBDataSource); i++)
			{
				MasterFieldsIndex.add(new Integer(i));
			}
		} else {
			if (RS==null) {return false;}
			try
			{
				for (int i=0; i<RS.GetNumFields(); i++)
				{
					int a = Parent.IMDB.FldByCode(Parent.MstTblIndex, RS.GetName(i));
					MasterFieldsIndex.add(new Integer(a));
				}
			} catch (SQLException s) {}
		}
		return true;
	}

	/**
	 * Clears row 0 of the master in-memory table; when flValues is passed true, fills it from
	 * record ActualPosition + AttR if one exists, then overlays master field values of panel row
	 * AttR. Returns true only if a stored record was copied. bRepos moves the cursor onto the
	 * record first, otherwise it must already be there.
	 */
	boolean UpdateIMDB(int AttR, boolean flValues, boolean bNotify, boolean bRepos)
	{
		int idx, i, a;
		boolean oValues = flValues;
		ListIterator ii;
		if (Parent.MstTblIndex==-1)
		{
			return false;
		}
		for (i=0; i<Parent.IMDB.TblNumField(Parent.MstTblIndex); i++)
		{
			Parent.IMDB.set_Value(Parent.MstTblIndex, i, 0, new IDVariant());
		}
		// No record is copied for an empty recordset, a row past the end or an empty column map;
		// the panel row's master values are still written, so a new row reaches the table too.
		if ((IMDBDataSource==-1)&&(RS!=null)&&(RS.size()==0))
		{
			flValues = false;
		} else if (ActualPosition+AttR> RecordCount()) {
			flValues = false;
		}
		if (MasterFieldsIndex.size()==0)
		{
			flValues = false;
		}
		if (flValues&&bRepos)
		{
			if (IMDBDataSource>-1)
			{
				if (!IMDBAbsolutePosition(ActualPosition+AttR))
				{flValues = false;}
			} else {
				flValues = false;
				try
				{
					GotoAbsolute(ActualPosition+AttR);
					flValues = true;
				} catch (SQLException s) {}
			}
		}
		if (oValues)
		{
			if (flValues)
			{
				ii = MasterFieldsIndex.listIterator(0);
				i = 0;
				while (ii.hasNext())
				{
					a = ((Integer) ii.next()).intValue();
                    if (a>-1)
                    {
                        if (IMDBDataSource>-1)
                        {
                            Parent.IMDB.set_Value(Parent.MstTblIndex, a, 0, Parent.IMDB.Value(IMDBDataSource, i, 10));
                        } else {
                        	try {
                        		// Recordset columns are one-based, hence i + 1 for list position
                        		// i.
                        		Parent.IMDB.set_Value(Parent.MstTblIndex, a, 0, RS.Get(i +1));
                        	} catch (SQLException s) {}
                        }
                    }
                    i++;
				}
			}
			for (i=0; i<Parent.UMaster(); i++)
			{
				idx = Parent.bMaster(i).GetIMDBIdx();
				if (idx>-1)
				{
					Parent.IMDB.set_Value(Parent.MstTblIndex, idx, 0, Parent.bMaster(i).bValues(AttR).Value);
				}
			}
		}
		if (bNotify) {Parent.FireOnChangeRow();}
		return flValues;
	}

	/**
	 * Returns true when a parameter's table was modified, or ForceModified is set, and some bound
	 * value changed, so the query needs rerunning. RSParam is rebuilt whenever a value changed,
	 * dropping any criterion values. For an in-memory source only the table's modified flag or
	 * ForceModified is reported.
	 */
	boolean UpdateParam(boolean ForceModified)
	{
		boolean NewQuery = false, ModQuery = false;
		int j;
		if (IMDBDataSource>-1) {return Parent.IMDB.TblModified(IMDBDataSource, 1)||ForceModified;}
		// The first parse counts as a change when parameters exist, filling RSParam even if no
		// table is modified; the result still stays false unless some table is modified.
		if (!QueryOK) {PrepareParam(); NewQuery = (QueryParameters.size()>0);}
		j = 0;
		ListIterator ii = QueryParameters.listIterator(0);
		while (ii.hasNext())
		{
			PQueryParam pq = (PQueryParam) ii.next();
			if ((pq.TblIdx>-1)&&(pq.FldIdx>-1)&&(Parent.IMDB.TblModified(pq.TblIdx, 1)||ForceModified))
			{
				ModQuery = true;
				// A modified table whose value moved from 5 to 7 stores 7 and triggers the
				// rebuild.
				if (!Parent.IMDB.Value(pq.TblIdx, pq.FldIdx, 0).equals(pq.AttValue))
				{
					pq.AttValue = Parent.IMDB.Value(pq.TblIdx, pq.FldIdx, 0); NewQuery = true;
				}
			}
			j++;
		}
		if (NewQuery)
		{
			RSParam.clear(); NumQBEParameters = 0;
			ListIterator jj = QueryParameters.listIterator(0);
			while (jj.hasNext())
			{
				PQueryParam pq = (PQueryParam) jj.next();
				RSParam.add(pq.AttValue);
			}
		}
		return NewQuery && ModQuery;
	}

	/**
	 * Rewrites SQL parts 0 to 2 in place, replacing each ~~TBL.FLD~~ marker with ? and recording
	 * its table, field, type and current value; the markers are gone afterwards, and QueryOK keeps
	 * it from running again.
	 */
	private void PrepareParam()
	{
		int p1, p2;
		String s;
		for (int i=0; i<=2; i++)
		{
			p1 = -1; p2 = -1;
			boolean ancora = true;
			while (ancora||((p1>-1)&&(p2>-1)))
			{
				ancora = false;
				p1 = Text[i].indexOf("~~", p1 + 1);
				p2 = Text[i].indexOf("~~", p1 + 1);
				if ((p1>=0)&&(p2>=0))
				{
					s = Text[i].substring(p1+2, p2);
					Text[i] = Text[i].substring(0, p1) + "?" + Text[i].substring(p2+2);
					PQueryParam pq = new PQueryParam();
					QueryParameters.add(pq);
					int pp = s.indexOf(".");
					if (pp>=0)
					{
						pq.TblIdx = Parent.IMDB.TblByCode(s.substring(0, pp), null);
						if (pq.TblIdx>-1)
						{
							pq.FldIdx = Parent.IMDB.FldByCode(pq.TblIdx, s.substring(pp+1));
						}
					}
					if (pq.FldIdx>-1)
					{
					   pq.AttValue = Parent.IMDB.Value(pq.TblIdx, pq.FldIdx, 0);
					   pq.DataType = Parent.IMDB.GetFldDataType(pq.TblIdx, pq.FldIdx);
					   pq.MaxLength = Parent.IMDB.GetFldMaxLength(pq.TblIdx, pq.FldIdx);
                       pq.vScale = Parent.IMDB.GetFldScale(pq.TblIdx, pq.FldIdx);
					}
				}
			}
		}
		QueryOK = true;
	}

	/**
	 * Returns the blob number for field FldIndex at RS's current bookmark, resetting and reusing
	 * an existing entry. Otherwise adds an entry numbered randomly from 1 to 1000000000, with Size
	 * read from column RSIndex; 0 < Size < MaxSize flags it for download, and Size 0 counts as
	 * downloaded.
	 */
	int GetBlobFromCache(IDCachedRowSet RS, int FldIndex, int RSIndex, int MaxSize)
	{
		ListIterator ii = BlobCache.listIterator(0);
		while (ii.hasNext())
		{
			PBlobCache b = (PBlobCache) ii.next();
			try
			{
				if ((b.FldIndex == FldIndex)&&(b.BookMark==RS.BookMark()))
				{
					b.Reset();
					return b.BlobNum;
				}
			} catch (SQLException s) {}
		}
		PBlobCache b = new PBlobCache();
		BlobCache.add(b);
		b.BlobNum = (int) (Math.random() * 1000000000) + 1;
		try {b.BookMark = RS.BookMark();} catch (SQLException s) {}
		b.FldIndex = FldIndex; b.RSIndex = RSIndex;
		b.Size = 0;
		try {b.Size = RS.Get(RSIndex).intValue();} catch (SQLException s) {}
		b.ToDownload = (b.Size<MaxSize)&&(b.Size>0); b.Downloaded = b.Size == 0;
		return b.BlobNum;
	}

	PBlobCache GetBlobData(int FldIndex, int BlobNum)
	{
		ListIterator ii = BlobCache.listIterator(0);
		while (ii.hasNext())
		{
			PBlobCache b = (PBlobCache) ii.next();
			// FldIndex -1 matches an entry of any field; null when no entry has that number.
			if (((b.FldIndex==FldIndex)||(FldIndex==-1))&&(b.BlobNum==BlobNum))
			{
				return b;
			}
		}
		return null;
	}

	/**
	 * Queues a request that reads the blob column back for the entry's row: RS moves to the
	 * bookmark and the statement is keyed on that row's other master values, e.g. "select PHOTO
	 * from T where ID = ? and NAME = ?". Values of Type 0, of the blob field itself, or of
	 * DataType 6, 7, 8, 9 or 10 are not used as keys.
	 */
	void DownloadBlob(PBlobCache b)
	{
		try
		{
			int i; String Key; IDVariant v; StringBuffer SQL = new StringBuffer();
			b.ParamList = new LinkedList();
			RS.absolute(b.BookMark);
			SQL = new StringBuffer("select ");
			SQL.append(Parent.Fields[b.FldIndex].Code);
			SQL.append(" from ");
			SQL.append(MstTableName);
			Key = " where ";
			for (i=0; i<Parent.MasterFields.length; i++)
			{
				v = RS.Get(Parent.MasterFields[i].GetRSIdx(RS));
				if ((v.Type != 0)&&(Parent.MasterFields[i].Index != b.FldIndex)&&(Parent.MasterFields[i].DataType != 9)&&(Parent.MasterFields[i].DataType != 10)&&(Parent.MasterFields[i].DataType != 8)&&(Parent.MasterFields[i].DataType != 6)&&(Parent.MasterFields[i].DataType != 7))
				{
					SQL.append(Key);
					SQL.append(RS.getMetaData().getColumnName(Parent.MasterFields[i].GetRSIdx(RS)));
					SQL.append(" = ?");
					b.ParamList.add(v); Key = " and ";
				}
			}
			b.DB = DB;
			b.SrcPanel = Parent;
	        b.SQL = SQL.toString();
	        b.Downloading = true;
	        // The request goes to the front of BlobInQueue under its monitor; SaveBlobFile later
	        // reads its OutRS.
	        synchronized (Parent.MainFrm.adr.BlobInQueue)
        	{
        		Parent.MainFrm.adr.BlobInQueue.add(0, b);
        	}
		} catch (Exception e) {
			e.printStackTrace(System.err);
        }
	}

	/**
	 * Writes OutRS column 1 to a file registered in the main frame's TempFiles, read as a Blob
	 * when possible, as a binary stream otherwise. Whether or not data was found, the entry ends
	 * marked downloaded and its request fields are released.
	 */
	void SaveBlobFile(PBlobCache b)
	{
		InputStream s = null;
		try
		{
			b.OutRS.MoveNext();
		} catch (Exception e) {
		}
		try {s = b.OutRS.getBlob(1).getBinaryStream(); b.IsBlob = true;} catch (Exception  e) {}
		if (s==null) {try {s = b.OutRS.getBinaryStream(1); b.IsBlob = false;} catch (Exception e) {}}
		if (s!=null)
		{
			// The header is checked before saving, while the stream is at its start.
			GetMimeData(b, s);
            b.FileName =  Glb.SaveBlob(s, null, null);
            b.ToDelete = true;
            b.InLine(b.FileName);
            Parent.MainFrm.TempFiles.add(b.FileName);
        }
        b.Downloading = false;
        b.Downloaded = true;
        b.SrcPanel = null;
        b.DB = null;
        b.OutRS = null;
        b.ParamList = null;
        b.SQL = null;
	}

	/**
	 * Sets IsValid to 1 and Extension only when at least 16 bytes are available and begin with the
	 * header; mark and reset leave the stream at its start for the save. Bytes "BLOB", "png", 0
	 * give "png"; at most 12 characters are taken.
	 */
	void GetMimeData(PBlobCache b, InputStream s)
	{
		b.IsValid = 0;
		byte[] v = new byte[16];
		try
		{
			if (s.available()<16) {return;}
			s.mark(16);
			s.read(v);
			s.reset();
		} catch (Exception e) {
			return;
		}
		// Header "BLOB" followed by the zero-terminated file extension
		if ((v[0]=='B')&&(v[1]=='L')&&(v[2]=='O')&&(v[3]=='B'))
		{
			StringBuffer ext = new StringBuffer();
			for (int i=4; i<16; i++)
			{
				if (v[i]==0) {break;}
				ext.append((char) v[i]);
			}
			b.IsValid = 1;
			b.Extension = ext.toString();
		}
	}

	/**
	 * Writes null into the blob column of the entry's row and accepts the change; on SQLException
	 * the entry stays as it was.
	 */
	void DeleteBlob(PBlobCache b)
	{
		try
		{
			// The bookmark is a recordset row number, so it is used directly, without passing
			// through LookupRows.
			RS.absolute(b.BookMark);
			RS.setTableName(MstTableName);
			RS.updateNull(b.RSIndex);
			RS.updateRow();
			RS.acceptChanges();
			b.clear();
		} catch (SQLException s) {
		}
	}

	/**
	 * Opens the lookup recordset for row nRow, binding each parameter to its in-memory value or to
	 * the master field's value in that row; while Status() is 1 the field's typed text is bound
	 * instead. AutoLookup parses SQL part 1 and clears QueryOK so the next normal call parses part
	 * 0 again. Returns false if building or opening throws.
	 */
	boolean GetValueSource(int nRow, boolean AutoLookup)
	{
		PLookupParam p;
		IDVariant v;
		boolean NewQuery; ListIterator ii, jj; boolean ok;
		if (AutoLookup)
		{
			PrepareLookup(1); QueryOK = false;
		} else {
			if (!QueryOK) {PrepareLookup(0);}
		}
		NewQuery = true;
		if (RSParam.size()==LookupParams.size())
		{
			ii = LookupParams.listIterator(0);
			jj = RSParam.listIterator(0);
			while (ii.hasNext()&&!NewQuery)
			{
				p = (PLookupParam) ii.next();
				v = (IDVariant) jj.next();
				if (p.MstField == null)
				{
					NewQuery = !v.equals(Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0));
				} else {
                	if (Parent.Status() == 1)
                    {
                        NewQuery = !v.equals(new IDVariant(p.MstField.bValues(nRow).Text));
                    } else {
                        NewQuery = !v.equals(p.MstField.bValues(nRow).Value);
                    }
                }
			}
		}
		ok = true;
		if (NewQuery||(RS==null))
		{
			// RSParam is rebuilt in LookupParams order to match the placeholders.
			RSParam.clear();
			try
			{
				ii = LookupParams.listIterator(0);
				while (ii.hasNext())
				{
					p = (PLookupParam) ii.next();
					if (p.MstField == null)
					{
						RSParam.add(Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0));
					} else {
                    	if (Parent.Status() == 1)
                        {
                        	RSParam.add(new IDVariant(p.MstField.bValues(nRow).Text));
                        } else {
                        	RSParam.add(p.MstField.bValues(nRow).Value);
                        }
                    }
				}
				Parent.MainFrm.SetWaitCursor(1);
				RS = DB.OpenRS(LastSQL, RSParam);
			} catch (Exception s) {
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Each UpdateLookup call puts its first new request at the front of InQueue, so walking rows
	 * from last to first leaves the lower rows' requests at the head. Queries run from last down
	 * to 1; field lookups only when their field has flag bit 0x800000.
	 */
	void DoUpdateLookups(int riga)
	{
		int r1 = riga, r2 = riga;
		if (riga==-1) {r1 = 0; r2 = Parent.NumRows-1;}
		for (int j=r2; j>=r1; j--)
		{
			for (int i=Parent.UQueries() - 1; i>0; i--)
			{
				if (Parent.bQueries(i).FieldIndex==-1)
				{
					Parent.bQueries(i).UpdateLookup(j);
				} else {
					if ((Parent.bFields(Parent.bQueries(i).FieldIndex).Flags & 0x800000)!=0)
					{
						Parent.bQueries(i).UpdateLookup(j);
					}
				}
			}
		}
	}

	/**
	 * Replaces the sort keys with those of SortingList in order, SortMode 1 meaning ascending, and
	 * sorts at once; the in-memory table sorts itself while a recordset gets a LookupRows index.
	 * Always returns true.
	 */
	boolean EnableSorting(LinkedList SortingList)
    {
        boolean ok = true;
        if (IMDBDataSource>-1)
        {
            Parent.IMDB.TblInitSort(IMDBDataSource);
        } else {
        	InitSort();
        }
	    ListIterator i = SortingList.listIterator();
		while (i.hasNext())
		{
			PField f = (PField) i.next();
			if (IMDBDataSource>-1)
			{
                Parent.IMDB.TblSortBy(IMDBDataSource, f.GetRSIMDBIdx(IMDBDataSource), f.SortMode==1);
			} else {
				SortBy(f.GetRSIdx(RS), f.SortMode==1);
			}
		}
        if (IMDBDataSource>-1)
        {
            Parent.IMDB.TblStartSort(IMDBDataSource);
        } else {
			StartSort();
		}
        return ok;
    }

	/**
	 * Replaces each ? outside double quotes in LastWhereClause with the IDL.CSql literal of the
	 * next recordset parameter: type 3 uses format 2 for DBType 1 or 64 and 3 otherwise, type 5
	 * format 0, anything else 1. An exception stops the substitution, leaving the clause partly
	 * replaced.
	 */
	void PrepareLastWhereClause()
	{
		int i, j;
		boolean flSkip;
		i = 0; j = 0;
		flSkip = false;
		try
		{
			IDVariant v; int fmt;
			Object[] params = RS.getParams();
			while (i<LastWhereClause.length())
			{
				if (LastWhereClause.charAt(i)=='"') {flSkip = !flSkip;}
				if (!flSkip)
				{
					if (LastWhereClause.charAt(i)=='?')
					{
						v = new IDVariant(params[j++].toString());
						if (v == null)
						{
							LastWhereClause = LastWhereClause.substring(0, i) + "NULL" + LastWhereClause.substring(i+1);
						} else {
							fmt = 1;
							switch (v.Type)
							{
							    case 3:
							    {
							        if ((DBType==1)||(DBType==64))
							        {
							        	fmt = 2;
							        } else {
							        	fmt = 3;
							        }
							    break;}
							    case 5: {fmt = 0; break;}
							    default:
							    	break;
							}
							LastWhereClause = LastWhereClause.substring(0, i) + IDL.CSql(v, fmt, null) + LastWhereClause.substring(i+1);
						}
					} else {
						i++;
					}
				} else {
					i++;
				}
			}
		} catch (Exception e) {
        }
	}

	/**
	 * n is one-based: with 5 rows, n 3 rewinds and steps twice and returns true, while n 6 moves
	 * to the last row and returns false. Without an in-memory source it returns false.
	 */
	private boolean IMDBAbsolutePosition(int n)
	{
		n--;
		int i, m;
		if (IMDBDataSource==-1) {return false;}
		m = Parent.IMDB.TblNumRows(IMDBDataSource);
		if (m<=n)
		{
			Parent.IMDB.TblMoveLast(IMDBDataSource, 10); return false;
		} else {
			Parent.IMDB.TblMoveFirst(IMDBDataSource, 10);
			for (i=0; i<n; i++)
			{
				Parent.IMDB.TblMoveNext(IMDBDataSource, 10);
			}
		}
		return true;
	}

	boolean CheckIMDBLookupParam()
	{
		PLookupParam par;
		ListIterator i = LookupParams.listIterator(0);
		while (i.hasNext())
		{
			par = (PLookupParam) i.next();
			if ((par.MstField==null)&&Parent.IMDB.TblModified(par.TblIdx, 1))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills the combo with the last column of each recordset row and selects the first row whose
	 * column 1 equals v, else the first whose text starts with TxtValue ignoring case, else none;
	 * Optional adds an empty item at the end. Returns the widest item's width plus the scroll bar
	 * width plus 16, so 120 and 17 give 153, or 0 when the recordset fails.
	 */
	int FillValueSource(JComboBox combo, IDVariant v, String TxtValue, int VisualStyle, boolean Optional)
	{
        boolean ok = true;
        int i = 0, j = 0, k, kk, nc, MaxWidth, w;
        String Value=""; FontMetrics fm;
        combo.removeAllItems();
        k = -1; kk = -1;
        i=0;
        MaxWidth = 0;
        fm = Parent.getFontMetrics(Parent.VS.Font(VisualStyle, 1));
        try
        {
        	nc = RS.GetNumFields();
        	if (RS.size()>0) {RS.MoveFirst();}
            while (!RS.EOF())
            {
                Value = "";
                try
                {
                    Value = RS.Get(nc).stringValue();
                    w = SwingUtilities.computeStringWidth(fm, Value);
                    if (w>MaxWidth) {MaxWidth = w;}
                    if ((kk==-1)&&(TxtValue.length()>0)&&(Value.length()>=TxtValue.length())&&(TxtValue.compareToIgnoreCase(Value.substring(0, TxtValue.length()))==0))
                    {
                        kk = i;
                    }
                    if ((k==-1)&&v.equals(RS.Get(1)))
                    {
                        k = i;
                    }
                } catch (Exception e) {
                }
                // A row whose value cannot be read is still added, as an empty string.
                combo.addItem(Value);
                i++;
                RS.MoveNext(); j++;
            }
            if (Optional) {combo.addItem("");}
            if (k==-1) {k = kk;}
            combo.setEnabled(false);
            // An index of -1 leaves the combo with no selection.
            combo.setSelectedIndex(k);
            combo.setEnabled(true);
        } catch (Exception e) {
            ok = false;
        }
        MaxWidth += Parent.VScrollBar.getWidth();
        MaxWidth += 16;
        return ok?MaxWidth:0;
    }

	boolean GetValueSourceAt(int Position, IDVariant v1, IDVariant v2)
	{
		boolean ok = true;
		try
		{
			// Position is zero-based, so row Position + 1 in the current order is read; v1 gets
			// column 1 and v2 column 2.
			GotoAbsolute(Position + 1);
			v1.set(RS.Get(1));
			v2.set(RS.Get(2));
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Moves to one-based logical row r, mapped through LookupRows when sorted, where r must lie
	 * between 1 and the row count.
	 */
	void GotoAbsolute(int r) throws SQLException
    {
        if (LookupRows==null)
        {
            RS.absolute(r);
        } else {
            RS.absolute(LookupRows[r-1]);
        }
        CursorPos = r;
    }

    void GotoNext() throws SQLException
    {
        if (LookupRows==null)
        {
            RS.MoveNext();
        } else {
			// In sorted order the cursor stays on the last row while CursorPos passes it, which
			// RSEOF then reports as the end.
			CursorPos++;
            if (CursorPos<=LookupRows.length)
            {
                RS.absolute(LookupRows[CursorPos - 1]);
            }
		}
    }

    void GotoFirst() throws SQLException
    {
        if (LookupRows==null)
        {
            RS.MoveFirst();
        } else {
            GotoAbsolute(1);
        }
    }

    void GotoLast() throws SQLException
    {
        if (LookupRows==null)
        {
            RS.MoveLast();
        } else {
            GotoAbsolute(LookupRows.length);
        }
    }

    boolean RSEOF() throws SQLException
    {
        if (LookupRows==null)
        {
        	return RS.EOF();
        }
        return (CursorPos > LookupRows.length);
    }

    void InitSort()
    {
    	// The key arrays are kept and overwritten by later SortBy calls; CursorPos 1 restarts
    	// sorted navigation at the top.
    	LookupRows = null; NumSort = 0; CursorPos = 1;
    }

    void SortBy(int ColIdx, boolean Ascending)
    {
    	if (SortColumns==null)
    	{
    		SortColumns = new int[32];
    		SortAscending = new boolean[32];
    	}
    	SortColumns[NumSort] = ColIdx; SortAscending[NumSort] = Ascending;
    	NumSort++;
    }

    void StartSort()
    {
    	// Without keys or rows the current LookupRows stays as it is.
    	if ((NumSort==0)||(RS.size()==0)) {return;}
    	Integer[] a = new Integer[RS.size()];
        for (int i=0; i<a.length; i++)
        {
        	a[i] = new Integer(i + 1);
        }
        SortRS c = new SortRS(SortColumns, SortAscending, NumSort, RS);
        // LookupRows lists one-based row numbers in the order SortRS gives them; a result of 2, 3,
        // 1 means logical row 1 shows recordset row 2.
        Arrays.sort(a, c);
        LookupRows = new int[RS.size()];
        for (int i=0; i<a.length; i++)
        {
        	LookupRows[i] = a[i].intValue();
        }
    }

	void ClearBlobCache()
	{
		BlobCache.clear();
	}

	/**
	 * Writes a blob entry's new content to the server for RS's current row, keyed on that row's
	 * other master values whose Type is not 0, excluding DataType 9. BeforeBlobUpdate may cancel
	 * and sees size -1 for a deleted blob that was not replaced; errors go to FireDBError with
	 * code 2.
	 */
	void UpdateBlob(PBlobCache b)
	{
		IDVariant Cancel = new IDVariant();
		IDVariant Ext = new IDVariant(b.Updated?b.NewExtension:b.Extension);
		IDVariant Size = new IDVariant((long) (b.Updated?b.NewSize:b.Deleted?-1:b.Size));
	    IDVariant FilePath = new IDVariant(b.Updated?b.NewFile:b.FileName);
	    ((IDPanel) Parent).Parent.BeforeBlobUpdate(Parent, Cancel, new IDVariant(b.FldIndex), Size, Ext, FilePath);
	    if (Cancel.isTrue()) {return;}
        try
        {
            int i; String Key; IDVariant v; LinkedList ParamList;
            StringBuffer SQL;
            byte[] Blob; ParamList = new LinkedList(); Blob = new byte[0];
            // IsOracleBlob fields select the column for update, others use an update with one
            // placeholder; the loaded bytes go to Execute either way and are empty unless the
            // entry was updated.
            if (Parent.Fields[b.FldIndex].IsOracleBlob)
            {
                SQL = new StringBuffer("select ");
                SQL.append(Parent.Fields[b.FldIndex].Code);
                SQL.append(" from ");
                SQL.append(MstTableName);
            } else {
                SQL = new StringBuffer("update ");
                SQL.append(MstTableName);
                SQL.append(" set ");
                SQL.append(Parent.Fields[b.FldIndex].Code);
                SQL.append(" = ? ");
            }
            if (b.Updated)
            {
                Blob = Glb.LoadBlob(b.NewFile);
            }
            Key = " where ";
            for (i=0; i<Parent.MasterFields.length; i++)
            {
            	if (Parent.MasterFields[i].Index!=b.FldIndex)
            	{
            		v = RS.Get(Parent.MasterFields[i].GetRSIdx(RS));
                    if ((v.Type!=0)&&((Parent.MasterFields[i].DataType != 9)))
                    {
                        SQL.append(Key);
                        SQL.append(RS.getMetaData().getColumnName(Parent.MasterFields[i].GetRSIdx(RS)));
                        SQL.append(" = ?");
                        ParamList.add(v);
                        Key = " and ";
                    }
            	}
            }
            if (Parent.Fields[b.FldIndex].IsOracleBlob)
            {
                SQL.append(" for update");
            }
            Parent.MainFrm.SetWaitCursor(1);
            DB.Execute(SQL.toString(), ParamList, Blob);
            if (DB.LastError!=null)
            {throw DB.LastError;}
            ((IDPanel) Parent).Parent.AfterBlobUpdate(Parent, new IDVariant(b.FldIndex), Size, Ext);
            // On success the pending file, size and extension become current and the flags reset;
            // a deleted entry is cleared first.
            if (b.Deleted) {b.clear();}
            b.FileName = b.NewFile;
            b.Size = b.NewSize;
            b.Extension = b.NewExtension;
            b.Updated = false;
            b.Deleted = false;
            b.ToDelete = false;
        } catch (Exception e) {
        	Parent.FireDBError(DB, DBType, 2, e);
        }
	}

	/**
	 * Writes one field value of panel row nRow straight into record ActualPosition + nRow, without
	 * UpdateRS or events; a recordset row is updated and then set as its original row. Returns
	 * false on any exception.
	 */
	boolean WriteUnboundValue(int nRow, PField Fld)
	{
		boolean ok = true;
        try
        {
            if (IMDBDataSource > -1)
            {
                IMDBAbsolutePosition(ActualPosition + nRow);
            } else {
                GotoAbsolute(ActualPosition + nRow);
            }
            if (IMDBDataSource==-1)
            {
                RS.Set(Fld.GetRSIdx(RS), Fld.bValues(nRow).Value);
            } else {
            Parent.IMDB.set_Value(IMDBDataSource, Fld.GetRSIdx(null), 10, Fld.bValues(nRow).Value);
            }
            if (IMDBDataSource==-1)
            {
                RS.updateRow();
                RS.setOriginalRow();
            }
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }
}
