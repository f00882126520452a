package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IMDBTable;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

final public class PQuery implements Serializable
{
  static final int LKE_OLDSEL_OFFSET = 1000;

  /**
   * Default document cap for a collection load when MaxRows is 0.
   */
  static final int MAX_COLL_ROWS = 500;

  public IDPanel Parent;

  public int Index;

  int FieldIndex = -1;

  // pointer to DB connection
  IDConnection DB;

  int DBType;

  int IMDBDataSource = -1;

  int IMDBPrimaryTable = -1; // to identify the Primary table of the IMDB that is loaded from DB

  IMDBTable IMDBOrigTable = null; // copy of the unfiltered IMDB table

  String iGuid;

  PQuery()
  {
    RS.pQuery = this;
  }

  // query text components indices
  String[] Text = new String[6];

  // pointer to DataSet generated after Execute Query
  IDCachedRowSet RS = new IDCachedRowSet();

  // indicates either Query is up to date or field parameters were modified and
  // any changing info must be updated next time (binding values updated)
  boolean QueryOK;

  int LastPreparedQueryIndex = 0;

  String LastWhereClause = "";

  // name of master table
  String MstTableName;

  //sequence primari key select code
  String SeqCode;

  // index of auto-incrementing field
  int AIFieldIndex = -1;

  // Query executed from within AddNew operation
  String AIQuery;

  // last query's MaxRows value
  int MaxRows = 0;

  // actual position in the record set (starting with 1)
  int ActualPosition;

  // look up values. This includes both values queried &
  // their default values (if data is empty as yet)
  LinkedList LookupValues = new LinkedList();

  // look up query parameters
  LinkedList LookupParams = new LinkedList();

  // look up parameters
  LinkedList LKEParams = null;

  LinkedList LKERows = null;
  int LastLKERow = 0;
  int LastLKETry = 0;

  // unbound field data
  LinkedList UnboundData = new LinkedList();

  LinkedList DOSortCriteria = null;

  public boolean QBEComboQuery = false;

  IDCachedRowSet LkeMS = null;

  int iIsMultiSelect = -2;

  public LinkedList VisibleColumns = null;
  public HashMap HeaderColumns = null;
  LinkedList OrderColumns = null;

  int DecodeColumn = 0;

  public int VisibilityColumnsMode = 0;

  LinkedList QueryParameters = new LinkedList();

  // number of QBE parameters at the end of RSParam
  int NumQBEParameters = 0;

  LinkedList BlobCache = new LinkedList();

  LinkedList RSParam = new LinkedList();

  public boolean LkeRSLimitedBySystem = false;

  String LastSQL = "";

  public IDDocument Document;
  public IDDocument DocTempl;
  public IDDocument DocFilter;

  public IDCollection IDColl;

  int CollUpdCount = 0;

  // if we used document to store query data
  public boolean IsDO = false;
  // if we keep document in the query that also acts as a Master for other queries
  public boolean IsMasterDO = false;

  public int LastRC = 0;

  int[] SortColumns = null;

  boolean[] SortAscending = null;

  int NumSort = 0;

  int[] LookupRows = null;

  int CursorPos = 0;

  PLookupParam PreviousLookupParam = null;

  PLookupParam PreviousLkeParam = null;

  IDDocument PreviuosDocument = null;

  void SetText(int PropType, String s)
  {
    Text[PropType] = s;
  }

  /**
   * Runs the panel's search through one of three paths: the document collection when IsDO is set,
   * the in-memory table when IMDBDataSource is set, otherwise SQL on DB. Returns false when the
   * BeforeFind handler cancels or the SQL path fails.
   */
  boolean FindData(WebEntryPoint webEntry, boolean EmptyRS)
  {
    IDVariant Cancel = new IDVariant();
    String SQL = "";
    boolean ok = true;

    Parent.FireBeforeFind(Cancel);

    if (Cancel.isTrue()) {
      webEntry.DTTObj.AddMsg(3, "", 89, "PQuery.FindData", //$NON-NLS-1$
          "Panel " + Parent.GetDTTCaption() + ": find data canceled"); //$NON-NLS-1$ //$NON-NLS-2$
      return false;
    }

    if (IsDO) {
      String qbe;
      PField f;
      int fidx;

      if (DocTempl != null) {
        IDColl.Clear();
        if(!EmptyRS) {
          DocTempl.Clear();

          NumQBEParameters = 0;

          for (int i = 0; i < Parent.UMaster(); i++) {
            f = Parent.bMaster(i);
            qbe = f.LastQBE;
            fidx = f.GetDOIdx(DocTempl);

            if ((!f.QBELike || f.HasConcept("DO_ID") || (f.Flags & 0x800000) != 0) && qbe.length() > 0)
              qbe = "\u00a7" + qbe;
            if (f.IsNamed)
              DocTempl.SetNamedPropertyValue(f.Code, new IDVariant(qbe));
            else if (fidx > 0)
              DocTempl.SetPropByIndex(fidx, new IDVariant(qbe));

            if (qbe != null && qbe.length() > 0)
              NumQBEParameters++;
          }

          // A MaxRows of 0 caps the collection at MAX_COLL_ROWS, which is 500 documents.
          if (MaxRows > 0)
            IDColl.MaxRows = MaxRows;
          else
            IDColl.MaxRows = MAX_COLL_ROWS;

          if (DOSortCriteria != null) {
            IDColl.ClearSort();
            for (ListIterator ii = DOSortCriteria.listIterator(); ii.hasNext();) {
              Integer i = (Integer) ii.next();
              IDColl.SortBy(i);

            }

          }

          try {
            // Cleared first, so a failed load leaves no stale clause behind.
            LastWhereClause = ""; //$NON-NLS-1$

            if (!QueryOK)
              UpdateParam(false);

          // insert values into back-end query string & execute query
            String wc = Text[2];

            if (null != wc) {
              StringBuffer wc1 = new StringBuffer(wc);
              boolean flInsideConst;

              int pstart = 0;
              for (ListIterator pos = RSParam.listIterator(); pos.hasNext();) {
                IDVariant par = (IDVariant) pos.next();

                flInsideConst = false;
                int p;
                // Looks for the next '?' that is outside a single-quoted constant. The search
                // resumes where the last value was inserted, with quote tracking reset, so a '?'
                // inside an inserted quoted value is skipped.
                for (p = pstart; true; p++) {
                  if (p < wc1.length()) {
                    if (wc1.charAt(p) == '\'') {
                      flInsideConst = !flInsideConst;
                    }
                    else if ((wc1.charAt(p) == '?') && (!flInsideConst)) {
                      pstart = p;
                      break;
                    }
                  }
                  else {
                    break;
                  }
                }

                // When parameters outnumber placeholders, the extra parameters are ignored. When
                // placeholders outnumber parameters, the leftover '?' stay in the clause.
                if (p < wc1.length()) {
                  wc1 = wc1.deleteCharAt(p);
                  int fmt = 1;
                  // The literal format depends on the parameter type. Type 3 takes its format from
                  // the document's database class, type 5 uses format 0, and every other type uses
                  // format 1.
                  switch (par.Type) {
                    case 3:
                    {
                      int DocDBType = DocTempl.GetMD().GetDBType();
                      if ((Glb.ClassDB(DocDBType) == 65))
                        fmt = 2;
                      else if ((Glb.ClassDB(DocDBType) == 3590)
                          || (Glb.ClassDB(DocDBType) == 16384))
                           fmt = 4;
                      else if (Glb.ClassDB(DocDBType) == 65536)
                        fmt = 6;
                      else if (DocDBType == 4096
                               && DB.UseAS400Date)
                        fmt = 7;
                      else
                        fmt = 3;
                      break;
                    }
                    case 5:
                    {
                      fmt = 0;
                      break;
                    }
                  }
                  wc1 = wc1.insert(p, IDL.CSql(par, fmt, DB));
                }
                else {
                  break;
                }
              }
              wc = wc1.toString();
            }

            DocTempl.LoadCollectionBE(IDColl, true, 0, wc);

            IDVariant WC = new IDVariant();
            IDVariant OC = new IDVariant();
            IDVariant AL = new IDVariant();

            DocTempl.GetQBEClauses(IDColl, true, WC, OC, AL);

            // The "where " prefix is added only when the collection reports a non-empty clause.
            LastWhereClause = WC.stringValue().length() > 0 ? "where "
                + WC.stringValue() : "";

          }

          catch (Exception e) {
            // NOTIFY USER
            webEntry.DTTObj.AddMsg(1, "", 90, "PQuery.FindData", //$NON-NLS-1$
                "Panel " + Parent.GetDTTCaption() + ": Find data error (" + e.getMessage() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
            ok = false;
            ActualPosition = 0;
            Parent.FireDBError(new IDVariant(true), new IDVariant(false), e, 1, null);
          }

        }
      }

      if (IDColl != null && DocFilter != null) {
        DocFilter.Clear();
        for (int i = 0; i < Parent.UMaster(); i++) {
          f = Parent.bMaster(i);
          qbe = f.LastQBE;
          fidx = f.GetDOIdx(DocFilter);

          if ((!f.QBELike || f.HasConcept("DO_ID") || (f.Flags & 0x800000) != 0) && qbe.length() > 0)
            qbe = "\u00a7" + qbe;
          if (f.IsNamed)
            DocFilter.SetNamedPropertyValue(f.Code, new IDVariant(qbe));
          else if (fidx > 0)
            DocFilter.SetPropByIndex(fidx, new IDVariant(qbe));
        }
        IDColl.FilterDocs(DocFilter, true);
      }

      // The position is set to 1 even when the collection is empty.
      ActualPosition = 1;
      if (IDColl != null) {
        IDColl.MoveFirst();
      }

      // apply the panel's sort criteria to the collection
      if (IDColl != null && IDColl.Count() > 1 && Parent.SortingList != null && Parent.SortingList.size() > 0)
        try {
          EnableSorting(Parent.SortingList);
          GotoFirst();
        }
        catch (SQLException s) {

        }

      if (IDColl != null) {
        // The count is read with UI mode switched on, and the previous mode is restored
        // afterwards.
        boolean WasUI = IDColl.UIMode();
        if (!WasUI)
          IDColl.set_UIMode(true);
        LastRC = IDColl.Count();
        if (!WasUI)
          IDColl.set_UIMode(false);
      }
      else if (Document != null)
        LastRC = 1;
      else
        LastRC = 0;

      BlobCache.clear();

      return true;
    }

    if (IMDBDataSource > -1) {
      if ((Parent.Flags & 0x1000000) != 0) {

        ArrayList FldIdx = new ArrayList();
        ArrayList FldQBE = new ArrayList();
        String qbe;
        PField f;

        for (int i = 0; i < Parent.UMaster(); i++) {
          f = Parent.bMaster(i);
          qbe = f.LastQBE;

          if ((!f.QBELike || f.HasConcept("DO_ID") || (f.Flags & 0x800000) != 0) && qbe.length() > 0)
            qbe = "\u00a7" + qbe;
          if (qbe.length() > 0) {
            FldIdx.add(new Integer(f.GetIMDBIdx()));
            FldQBE.add(new IDVariant(qbe));
          }
        }

        // The table is restored from the saved unfiltered copy when it is unmodified or already
        // filtered. Otherwise the current content becomes the new unfiltered copy. The filter is
        // then applied to that content.
        if (IMDBOrigTable != null && (!Parent.IMDB.TblModified(IMDBDataSource, 1) || Parent.IMDB.Table(IMDBDataSource).IsFiltered)) {
          Parent.IMDB.TblTruncate(IMDBDataSource);
          Parent.IMDB.Table(IMDBDataSource).CopyFrom(IMDBOrigTable, true);
        }
        else {
          IMDBOrigTable = new IMDBTable(Parent.IMDB);
          IMDBOrigTable.CopyFrom(Parent.IMDB.Table(IMDBDataSource), true);
        }

        if (FldIdx.size() > 0) {
          Parent.IMDB.TblFilter(IMDBDataSource, FldIdx, FldQBE, 10, true, Parent.MainFrm);
        }
      }

      Parent.IMDB.TblMoveFirst(IMDBDataSource, 10);

      ActualPosition = 1;
      Parent.UpdateDynRows(RecordCount());
      BlobCache.clear();
      return true;
    }

    if (!QueryOK)
      UpdateParam(false);

    // remove the QBE parameters of the previous query
    while (NumQBEParameters > 0) {
      RSParam.removeLast();
      NumQBEParameters--;
    }

    // build full query command
    int i;
    String Where = GetQBE(0);
    String Having = GetQBE(1);
    // Every part of Text is followed by CRLF. Part 2 takes the WHERE criteria and part 4 the
    // HAVING criteria. For example, Text[2] "where a=1" with criteria "b=2" gives "where
    // a=1\r\nand (b=2)\r\n".
    for (i = 0; i < 6; i++)
      switch (i) {
        case 2:
          // With EmptyRS, "where 0=1" replaces the whole clause, so no rows are fetched. Any
          // placeholders in Text[2] are dropped as well, which is why the statement runs with an
          // empty parameter list.
          if(!EmptyRS) {
            if (Where.length() == 0)
              LastWhereClause = Text[i] + "\r\n"; //$NON-NLS-1$
            else if (Text[i].length() == 0)
              LastWhereClause = "where (" + Where + ")" + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            else
              LastWhereClause = Text[i] + "\r\n" + "and (" + Where + ")" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
              + "\r\n"; //$NON-NLS-1$

            SQL += LastWhereClause;
          }
          else
            SQL += "where 0=1\r\n"; //$NON-NLS-1$
          break;

        case 4:
          if (Having.length() == 0)
            SQL += Text[i] + "\r\n"; //$NON-NLS-1$
          else if (Text[i].length() == 0)
            SQL += "having (" + Having + ")" + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          else
            SQL += Text[i] + "\r\n" + "and (" + Having + ")" + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
          break;

        default:
          SQL += Text[i] + "\r\n"; //$NON-NLS-1$
      }

    // insert values into back-end query string & execute query
    IDVariant z = new IDVariant(SQL); //$NON-NLS-1$

    PrepareParam(true, z);
    // apply table substitution to SQL, remembering the original command

    SQL = z.stringValue();
    // The rowset keeps the command text from before table substitution. The substituted text is
    // used only for logging and execution, and the finally block puts the original back.
    String oldSQL = SQL;
    SQL = Parent.MainFrm.HandleTableSubst(SQL, 0);


    try {
      ActualPosition = 0;
      webEntry.DTTObj.AddQuery(iGuid, Parent.GetDTTCaption()
          + " - Find data", "Panel find data",  //$NON-NLS-1$ //$NON-NLS-2$
          1536, SQL);
      // add parameters into DTT for later reexecution
      try {
        int parIdx = 1;
        for (ListIterator pos = RSParam.listIterator(); pos.hasNext();) {
          IDVariant ParValue = (IDVariant) pos.next();
          webEntry.DTTObj.AddParameter(iGuid, Parent.Code,
              "Param " + (parIdx++), ParValue); //$NON-NLS-1$
        }
      }
      catch (Exception e) {
      }

      // The rowset is opened updatable only when at least one of the three panel flags is set.
      // Otherwise it is read-only.
      if ((Parent.Flags & (0x400000 | 0x200000 | 0x800000)) == 0)
        RS.setConcurrency(ResultSet.CONCUR_READ_ONLY);
      else
        RS.setConcurrency(ResultSet.CONCUR_UPDATABLE);

      LastSQL = SQL;

      // The row limit on DB applies to this execution only and is reset to 0 once the query has
      // finished.
      DB.MaxRows = MaxRows;
      RS.setCommand(DB.ApplySubstitutions(SQL));
      RS.setMaxRows(MaxRows);

      InitConnection();

      if (EmptyRS)
        RS.execute(new LinkedList(), DB);
      else
        RS.execute(RSParam, DB);

      webEntry.DTTObj.AddDBDataSource(RS, new StringBuffer( SQL));

      webEntry.DTTObj.EndQuery(iGuid);
      DB.MaxRows = 0;

      // move cursor to first row (if any) & assure cursor resync
      if (LookupRows != null) {
        LookupRows = null;
        CursorPos = 1;
      }

      // Sorting and the move to the first row run only when the result has rows.
      if (!RSEOF()) {
        StartSort();
        GotoFirst();
      }

      BlobCache.clear();
      ClearUnboundData();
      ActualPosition = 1;

    }

    // SQL exception occurred
    catch (SQLException s) {
      // NOTIFY USER
      webEntry.DTTObj.AddMsg(1, "", 90, "PQuery.FindData", //$NON-NLS-1$
          "Panel " + Parent.GetDTTCaption() + ": Find data error (" + s.getMessage() + ")");
      ok = false;
      ActualPosition = 0;
      Parent.FireDBError(new IDVariant(true), new IDVariant(false), s, 1, null);

    } finally {
      if (!SQL.equals(oldSQL)) {
        try {
          RS.setCommand(DB.ApplySubstitutions(oldSQL));
        }//end try
        catch (SQLException sqlex) {
          //we cannot throw from finally
        }//end catch
      }//end if
    }

    // Runs after both success and failure, so LastWhereClause is always post-processed.
    PrepareLastWhereClause();

    Parent.UpdateDynRows(RecordCount());
    return ok;
  }
}
