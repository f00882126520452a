/*
 * Runs a report's SQL query and serves its rows, fields and blobs to the report engine through the
 * CDSEBase interface. Query text may hold "~~token~~" placeholders; PrepareParam turns them into
 * "?" markers bound to fields of other reports or to table fields, and UpdateParam refreshes their
 * values into RSParam. FindData runs the query once, over either the ConnectionS or the
 * ConnectionA connection, into the shared RS row set. Navigation goes straight through RS, or
 * through the LookupRows index once SortRecords has built a sorted order. MergeWhereClause changes
 * SQLstr before a query runs, and UpdateIMDB closes RS when a parameter changes so that the next
 * Open runs the query again.
 */
package com.melretor.idre;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDRemoteConnection;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.ia.OBook;

import java.io.InputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

public class CDSEDB extends CDSEBase implements Serializable {
   /**
    * Query text; after PrepareParam each "~~token~~" in it has become a "?" marker.
    */
   String SQLstr = "";
   /**
    * Query text saved by the first MergeWhereClause call, so that later merges start again from it
    * and clauses do not pile up.
    */
   String OldSQLstr = null;
   IDCachedRowSet RS;

   IDConnection ConnectionS = null;
   IDRemoteConnection ConnectionA = null;

   boolean QueryOK;
   /**
    * CQueryParam entries in the order their "?" markers appear in SQLstr; RSParam holds their
    * current values in the same order for binding.
    */
   LinkedList QueryParameters = new LinkedList(); // Lista di CQueryParam
   LinkedList RSParam = new LinkedList();

   int[] SortColumns = null;
   boolean[] SortAscending = null;
   int NumSort = 0;
   /**
    * Maps a sorted position (index i for position i+1) to a 1-based row number in RS; null means
    * RS is walked in its own order.
    */
   int[] LookupRows = null;
   /**
    * 1-based position within LookupRows; used only while LookupRows is not null.
    */
   int CursorPos = 0;

   public CDSEDB() {
      super();
      RS = new IDCachedRowSet();
      QueryOK = false;
   }

   /**
    * Calls the base Open only if the query ran, so a failed query leaves the data source unopened.
    */
   public boolean Open() {
      boolean ok = FindData();
      if (ok)
          super.Open();
      return ok;
   }

   public void Close(boolean flRefresh) {
      // A refresh closes RS, so the next FindData runs the query again instead of reusing the open
      // row set; otherwise the cursor just goes back to the first row.
      super.Close(flRefresh);
      if (flRefresh)
          try {
             RS.Close();
          } catch (SQLException e) {
          }
      if (RS.IsOpen())
          MoveFirst();
   }

   /**
    * Out-of-range positions park RS before the first or after the last row, so EOF/BOF checks
    * fire, and CursorPos is left as the caller set it (MoveNext already increments it). For
    * example, with 3 sorted rows, r = 4 moves RS after the last row, and IsEof sees CursorPos 4 >
    * 3.
    */
   void GotoAbsolute(int r) {
      try {
         if (r <= 0) {
            RS.MoveFirst();
            RS.MovePrevious();
         } else if (r > LookupRows.length) {
            RS.MoveLast();
            RS.MoveNext();
         } else {
            RS.absolute(LookupRows[r - 1]);
            CursorPos = r;
         }
      } catch (SQLException exc) {
      }
   }

   /**
    * When no sort is active, EOF also holds once the position passes MaxRows, so a row limit ends
    * the walk; a failed position read counts as EOF.
    */
   public boolean IsEof() {
      if (LookupRows == null)
         try {
            return MaxRows > 0 && GetCurrentPosition() == MaxRows + 1 || RS.EOF();
         } catch (SQLException e) {
            return true;
         }
      // Sorted walk: EOF when CursorPos has moved past the lookup table or past the MaxRows limit.
      return MaxRows > 0 && CursorPos == MaxRows + 1 || CursorPos > LookupRows.length;
   }

   /**
    * Returns true at once when RS is already open, so the query runs only after Close(true) or on
    * first use.
    */
   public boolean FindData() {
      String oldSQL;
      boolean ok = true;
      if (RS.IsOpen())
          return ok;
      oldSQL = null;
      try {
         // Placeholders are parsed only once per text; MergeWhereClause clears QueryOK when the
         // text still holds "~~" tokens.
         if (!QueryOK)
            UpdateParam(false);
         // The copy is taken after placeholder parsing, so the finally block restores the "?" form
         // without any table substitution.
         oldSQL = SQLstr;
         if (Parent.Parent.Parent.ParentS != null)
             SQLstr = Parent.Parent.Parent.ParentS.MainFrm.HandleTableSubst(SQLstr, 0);
         if (ConnectionS != null) {
            if (Parent.Parent.DTTObj.Level > 0) {
               Parent.Parent.DTTObj.AddQuery(
                  iGuid,
                  (Parent.ParentBox != null ? "Sub-Report '" : "Report '") + Parent.Parent.Parent.GetObjName(Parent.ReportID)
                     + "' loading data from DB",
                  "CDSEDB.FindData",
                  1536,
                  SQLstr);
               try {
                  IDVariant ParValue;
                  int parIdx = 1;
                  // The loop's update clause logs each bound value after it is read, numbering
                  // them "Param 1", "Param 2" and so on in binding order.
                  for (ListIterator pos = RSParam.listIterator(); pos.hasNext(); Parent.Parent.DTTObj.AddParameter(
                     "",
                     "",
                     "Param " + parIdx++,
                     ParValue))
                     ParValue = (IDVariant) pos.next();
               } catch (Exception ex) {
               }
            }
            if (!ConnectionS.IsOpen())
               Parent.Parent.Parent.Fire_OnConnecting(ConnectionS);
            // MaxRows caps the rows fetched, and an updatable concurrency lets SetFieldValue write
            // through RS.
            RS.setMaxRows(MaxRows);
            RS.setConcurrency(ResultSet.CONCUR_UPDATABLE);
            RS.setCommand(ConnectionS == null ? SQLstr : ConnectionS.ApplySubstitutions(SQLstr));
            RS.execute(RSParam, ConnectionS);
            if (Parent.Parent.DTTObj.Level > 0) {
               Parent.Parent.DTTObj.AddDBDataSource(RS, new StringBuffer(RS.getCommand()));
               Parent.Parent.DTTObj.EndQuery(iGuid);
            }
         }
         if (ConnectionA != null) {
            ((OBook) Parent.Parent.Parent.ParentA).Parent.MainFrm.SetWaitCursor(2);
            // With the ConnectionA connection the row set object itself is replaced by the one it
            // returns.
            RS = ConnectionA.OpenRS(SQLstr, RSParam);
         }
         if (!RS.EOF())
             MoveFirst();
         if (Parent.Parent.DTTObj.Level > 0 && RS.RecordCount() == 0)
            Parent.Parent.DTTObj.AddMsg(
               2,
               iGuid,
               420,
               "CDSEDB.FindData",
               "Report '" + Parent.Parent.Parent.GetObjName(Parent.ReportID) + "': the query returned NO data");
      } catch (Exception e) {
         // Any failure is logged with the command text and makes FindData, and so Open, return
         // false.
         if (Parent.Parent.DTTObj.Level > 0) {
            Parent.Parent.DTTObj.AddMsg(
               1,
               "",
               421,
               "CDSEDB.FindData",
               "Report '" + Parent.Parent.Parent.GetObjName(Parent.ReportID) + "' - Error: " + e.getMessage());
            Parent.Parent.DTTObj.AddParameter("", "", "SQL", new IDVariant(RS.getCommand()));
         }
         ok = false;
      } finally {
         // Puts back the text from before table substitution, so substitution is applied again on
         // each run rather than stored in SQLstr.
         if (oldSQL != null && !SQLstr.equals(oldSQL))
             SQLstr = oldSQL;
      }
      return ok;
   }

   /**
    * Returns -1 when the column is not found; callers such as GetFieldValue and GetFldParam treat
    * -1 as no field.
    */
   public int GetFldIdx(String DBFieldName) {
      int index;
      try {
         index = RS.findColumn(DBFieldName);
      } catch (Exception e) {
         return -1;
      }
      return index;
   }

   public String FieldName(int FieldIdx) {
      try {
         return RS.GetName(FieldIdx);
      } catch (SQLException e) {
         return null;
      }
   }

   public void GetFldParam(int FldIdx, IDVariant DataType, IDVariant MaxLength, IDVariant Scale) {
      if (FldIdx == -1)
         return;
      try {
         ResultSetMetaData mt = RS.getMetaData();
         if (mt != null) {
            // Metadata columns are 1-based, so the field index used here is shifted by one.
            DataType.set(new IDVariant(IDL.Type2DT(mt.getColumnType(FldIdx + 1))));
            MaxLength.set(new IDVariant(mt.getColumnDisplaySize(FldIdx + 1)));
            Scale.set(new IDVariant(mt.getScale(FldIdx + 1)));
         }
      } catch (SQLException e) {
         return;
      }
   }

   public void GetFieldValue(IDVariant ris, int FldIdx) {
      // An unknown field shows as "???" instead of a value, and a read error yields an empty
      // variant.
      if (FldIdx == -1)
         ris.set(new IDVariant("???"));
      else
         try {
            ris.set(RS.Get(FldIdx));
         } catch (SQLException e) {
            ris.set(new IDVariant());
         }
   }

   public void SetFieldValue(int FieldIdx, IDVariant Value) {
      try {
         RS.Set(FieldIdx, Value);
      } catch (SQLException e) {
      }
   }

   /**
    * Text is cleared first, so the caller gets an empty string when neither a Blob nor a binary
    * stream can be read from the column.
    */
   public void GetBlobContent(int FldIdx, MyImage Image, IDVariant Text, boolean IsNative) {
      Text.set(new IDVariant(""));
      InputStream is = null;
      try {
         is = RS.getBlob(FldIdx).getBinaryStream();
      } catch (Exception ex) {
      }
      if (is == null)
         try {
            is = RS.getBinaryStream(FldIdx);
         } catch (Exception ex) {
         }
      if (is == null)
         return;
      else
         GetBlobContent(is, Image, Text, IsNative, ConnectionS != null && ConnectionS.Unicode);
   }

   public void GetWEBBlobContent(int FldIdx, IDVariant Text, IDVariant MimeType, boolean flDownloadAlways, boolean IsNative) {
      Text.set(new IDVariant(""));
      MimeType.set(new IDVariant(""));
      InputStream is = null;
      try {
         is = RS.getBlob(FldIdx).getBinaryStream();
      } catch (Exception ex) {
      }
      if (is == null)
         try {
            is = RS.getBinaryStream(FldIdx);
         } catch (Exception ex) {
         }
      if (is == null)
         return;
      else
         GetWEBBlobContent(is, Text, MimeType, flDownloadAlways, IsNative, ConnectionS != null && ConnectionS.Unicode);
   }

   /**
    * On first use this parses the placeholders, and any parameter found counts as a new query.
    * Report-linked values are always re-read; table-linked ones only when the table is marked
    * modified or ForceModified is set. A value counts as changed when it compares unequal and the
    * two are not both of type 0. The result is true only when some value changed and some linked
    * parameter was checked.
    */
   public boolean UpdateParam(boolean ForceModified) {
      boolean NewQuery = false;
      boolean ModQuery = false;
      if (!QueryOK) {
         PrepareParam();
         NewQuery = QueryParameters.size() > 0;
      }
      int j = 0;
      for (ListIterator pos = QueryParameters.listIterator(); pos.hasNext(); j++) {
         CQueryParam par = (CQueryParam) pos.next();
         if (par.RepIdx > -1) {
            if (par.FldIdx > -1) {
               CReport Rep = (CReport) Parent.Parent.Parent.FindObjByID(par.RepIdx);
               IDVariant t = new IDVariant();
               Rep.DSE.GetFieldValue(t, par.FldIdx);
               ModQuery = true;
               if (t.compareTo(par.AttValue) != 0 && (par.AttValue.Type != 0 || t.Type != 0)) {
                  par.AttValue = t;
                  NewQuery = true;
               }
            }
         }
         if (par.TblIdx > -1) {
            if (par.FldIdx > -1) {
               if (Parent.Parent.IMDB.TblModified(par.TblIdx, 1) || ForceModified) {
                  IDVariant t = new IDVariant(Parent.Parent.IMDB.Value(par.TblIdx, par.FldIdx, 0));
                  // The assignment sets ModQuery as part of the test and is always true, so only
                  // the comparison decides.
                  if ((ModQuery = true) && (t.compareTo(par.AttValue) != 0 && (par.AttValue.Type != 0 || t.Type != 0))) {
                     par.AttValue = t;
                     NewQuery = true;
                  }
               }
            }
         }
      }

      if (NewQuery) {
         // Rebuilt in QueryParameters order so that each value matches the position of its "?"
         // marker.
         RSParam.clear();
         j = 0;
         for (ListIterator pos = QueryParameters.listIterator(); pos.hasNext(); j++) {
            CQueryParam par = (CQueryParam) pos.next();
            RSParam.add(par.AttValue);
         }

      }
      return NewQuery && ModQuery;
   }

   /**
    * Replaces each "~~token~~" pair with "?" and records a parameter for it. For example, "where
    * id = ~~12.CODE~~" becomes "where id = ?", with RepIdx 12 and the CODE field index of report
    * 12. A token whose part before the last dot is not a positive integer is looked up as a table
    * code in IMDB instead. The search goes on from just after the inserted "?", because the text
    * shrinks with each replacement.
    */
   public void PrepareParam() {
      int p1 = -1;
      int p2 = -1;
      QueryParameters.clear();
      do {
         p1 = SQLstr.indexOf("~~", p1 + 1);
         p2 = SQLstr.indexOf("~~", p1 + 1);
         if (p1 > -1 && p2 > -1) {
            String s = SQLstr.substring(p1 + 2, p2);
            SQLstr = SQLstr.substring(0, p1) + "?" + SQLstr.substring(p2 + 2);
            CQueryParam newpar = new CQueryParam();
            QueryParameters.add(newpar);
            int pp = s.lastIndexOf('.');
            if (pp > -1) {
               int NewRepIdx = 0;
               try {
                  Integer i = new Integer(s.substring(0, pp));
                  NewRepIdx = i.intValue();
               } catch (Exception e) {
               }
               if (NewRepIdx > 0) {
                  newpar.RepIdx = NewRepIdx;
                  CReport Rep = (CReport) Parent.Parent.Parent.FindObjByID(newpar.RepIdx);
                  if (newpar.RepIdx > -1)
                     newpar.FldIdx = Rep.DSE.GetFldIdx(s.substring(pp + 1));
               } else {
                  IWebEntryPoint mainFrm = null;
                  if (Parent.Parent.Parent.ParentS != null)
                      mainFrm = Parent.Parent.Parent.ParentS.MainFrm;
                  newpar.TblIdx = Parent.Parent.IMDB.TblByCode(s.substring(0, pp), mainFrm);
                  if (newpar.TblIdx > -1)
                     newpar.FldIdx = Parent.Parent.IMDB.FldByCode(newpar.TblIdx, s.substring(pp + 1));
               }
            }
            // The starting value and the type, length and scale come from the linked report's
            // current row or from row 0 of the table.
            if (newpar.FldIdx > -1)
               if (newpar.RepIdx > -1) {
                  CReport Rep = (CReport) Parent.Parent.Parent.FindObjByID(newpar.RepIdx);
                  Rep.DSE.GetFieldValue(newpar.AttValue, newpar.FldIdx);
                  IDVariant DT = new IDVariant();
                  IDVariant ML = new IDVariant();
                  IDVariant SC = new IDVariant();
                  Rep.DSE.GetFldParam(newpar.FldIdx, DT, ML, SC);
                  newpar.DataType = DT.intValue();
                  newpar.MaxLength = ML.intValue();
                  newpar.Scale = SC.intValue();
               } else {
                  newpar.AttValue.set(Parent.Parent.IMDB.Value(newpar.TblIdx, newpar.FldIdx, 0));
                  newpar.DataType = Parent.Parent.IMDB.GetFldDataType(newpar.TblIdx, newpar.FldIdx);
                  newpar.MaxLength = Parent.Parent.IMDB.GetFldMaxLength(newpar.TblIdx, newpar.FldIdx);
                  newpar.Scale = Parent.Parent.IMDB.GetFldScale(newpar.TblIdx, newpar.FldIdx);
               }
         }
      } while (p1 > -1 && p2 > -1);
      QueryOK = true;
   }

   /**
    * A frozen report is never refreshed: a message is logged and false is returned.
    */
   public boolean UpdateIMDB(boolean ForceModified) {
      if (Parent.Freezed) {
         IWebEntryPoint w = (IWebEntryPoint) Parent.Parent.MainFrm;
         if (w.getDTTObj() != null)
            w.getDTTObj().AddMsg(3, iGuid, 71, "CDSEDB.UpdateIMDB",
                                 "Report " + Parent.Parent.Parent.GetObjName(Parent.ReportID) +
                                  ": update not performed (the report is freezed)");
         return false;
      }
      else {
         boolean Mod = UpdateParam(ForceModified);
         // Closing with refresh makes the next Open run the query again with the new parameter
         // values.
         if (Mod && RS.IsOpen())
             Close(true);
         return Mod;
      }
   }

   public void MoveFirst() {
      try {
         if (LookupRows == null)
            RS.MoveFirst();
         else
            GotoAbsolute(1);
      } catch (SQLException ex) {
      }
   }

   public void MoveLast() {
      try {
         if (LookupRows == null)
            RS.MoveLast();
         else
            GotoAbsolute(LookupRows.length);
      } catch (SQLException ex) {
      }
   }

   public void MoveNext() {
      try {
         if (LookupRows == null)
            RS.MoveNext();
         else
            GotoAbsolute(++CursorPos);
      } catch (SQLException ex) {
      }
   }

   public void MovePrevious() {
      try {
         if (LookupRows == null)
            RS.MovePrevious();
         else
            GotoAbsolute(--CursorPos);
      } catch (SQLException ex) {
      }
   }

   public int RecordCount() {
      return RS.RecordCount();
   }

   public int ColumnCount() {
      try {
         return RS.GetNumFields();
      } catch (SQLException e) {
      }
      return 0;
   }

   /**
    * Sorts ascending on each group column, in group order, so that grouped rows come together;
    * with no groups the natural order is kept.
    */
   public boolean SortRecords() {
      if (GroupStringArray.size() == 0)
         return true;
      InitSort();
      for (int f = 0; f < GroupStringArray.size(); f++) {
         Integer N = (Integer) GroupArray.get(f);
         SortBy(N.intValue(), true);
      }

      StartSort();
      MoveFirst();
      return true;
   }

   void InitSort() {
      LookupRows = null;
      NumSort = 0;
      CursorPos = 1;
   }

   void SortBy(int ColIdx, boolean Ascending) {
      if (SortColumns == null) {
         // Room for 32 sort keys; NumSort must stay below 32.
         SortColumns = new int[32];
         SortAscending = new boolean[32];
      }
      SortColumns[NumSort] = ColIdx;
      SortAscending[NumSort] = Ascending;
      NumSort++;
   }

   void StartSort() {
      // With no keys or no rows LookupRows stays null, as set by InitSort, and navigation uses RS
      // directly.
      if (NumSort == 0 || RS.size() == 0)
         return;
      // Sorts 1-based row numbers with the SortRS comparator instead of moving rows, then stores
      // the result as the lookup table.
      Integer a[] = new Integer[RS.size()];
      for (int i = 0; i < a.length; i++)
         a[i] = new Integer(i + 1);

      SortRS c = new SortRS(SortColumns, SortAscending, NumSort, RS);
      Arrays.sort(a, c);
      LookupRows = new int[RS.size()];

      for (int i = 0; i < a.length; i++)
         LookupRows[i] = a[i].intValue();

   }

   /**
    * Always starts again from OldSQLstr. The first top-level " WHERE " (outside parentheses)
    * decides between adding " and ..." and " where ...". The new condition goes before the first "
    * GROUP BY " or " ORDER BY " found, whichever comes first, or at the end. For example, "select
    * a from t where x=1 order by a" with "y=2" gives "select a from t where x=1 and y=2 order by
    * a".
    */
   public void MergeWhereClause(String WhereClause, String OrderByClause, boolean flReplaceOrderBy) {
      if (OldSQLstr == null)
         OldSQLstr = SQLstr;
      SQLstr = OldSQLstr;
      if (WhereClause.length() > 0 || OrderByClause.length() > 0) {
         String TempSQLstr = SQLstr.toUpperCase();
         int pgb = -1;
         int pwh = -1;
         int pob = -1;
         int level = 0;
         for (int idxs = 0; idxs < TempSQLstr.length(); idxs++) {
            String ss = TempSQLstr.substring(idxs, idxs + 1);
            if (ss.equals("("))
               level++;
            if (ss.equals(")"))
               level--;
            // Matching is done on an upper-case copy, so keywords are found in any case, while
            // positions stay valid for SQLstr.
            if (level == 0 && idxs <= TempSQLstr.length() - 7 && TempSQLstr.substring(idxs, idxs + 7).equals(" WHERE ")) {
               pwh = idxs;
               break;
            }
         }

         pgb = TempSQLstr.indexOf(" GROUP BY ");
         pob = TempSQLstr.indexOf(" ORDER BY ");
         if (WhereClause.length() > 0) {
            if (pwh > 0)
               WhereClause = " and " + WhereClause;
            else
               WhereClause = " where " + WhereClause;
            int PosWC = 0x7fffffff;
            if (pob > 0 && pob < PosWC)
               PosWC = pob;
            if (pgb > 0 && pgb < PosWC)
               PosWC = pgb;
            if (PosWC != 0x7fffffff) {
               SQLstr = SQLstr.substring(0, PosWC) + WhereClause + SQLstr.substring(PosWC);
               if (pgb > 0)
                  pgb += WhereClause.length();
               if (pob > 0)
                  pob += WhereClause.length();
            } else {
               SQLstr += WhereClause;
            }
         }
         if (OrderByClause.length() > 0) {
            OrderByClause = " order by " + OrderByClause;
            // An existing ORDER BY is cut and replaced only when flReplaceOrderBy is set;
            // otherwise the new order is dropped and the old one kept.
            if (pob == -1)
               SQLstr += OrderByClause;
            else
            if (flReplaceOrderBy)
               SQLstr = SQLstr.substring(0, pob) + OrderByClause;
         }
      }
      // Forces placeholders to be parsed again, since the restored text may still hold "~~"
      // tokens.
      if (SQLstr.indexOf("~~") != -1)
         QueryOK = false;
   }

   /**
    * A HASH column, when present, identifies the row; otherwise the base row id is used.
    */
   public String GetRowId() {
      try {
         int hashIdx = RS.findColumn("HASH");
         if (hashIdx != -1)
            return RS.Get("HASH").stringValue();
      } catch (Exception exc) {
      }
      return super.GetRowId();
   }
}
