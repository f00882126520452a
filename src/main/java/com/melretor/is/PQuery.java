/*
 * Runs and pages through the data behind one query of a panel, reading from one of three sources:
 * a document collection when IsDO is set, a table of Parent.IMDB when IMDBDataSource is above -1,
 * or otherwise the cached rowset RS executed on DB. FindData builds and runs the search, FillPanel
 * copies up to Parent.NumRows records from the current position into the panel field buffers, and
 * UpdateRecords and DeleteRecord write edits back to the same source. Lookups are run by the
 * panel's other queries, which DoUpdateLookups and RefreshQuery reach from index 1 upward;
 * PrepareLookup turns their ~~name~~ placeholders into ? markers, and the values are bound through
 * RSParam in LookupParams order. QueryOK marks whether placeholders are prepared, and
 * LastPreparedQueryIndex records which Text entry is loaded in RS, so most methods prepare again
 * before executing. Blob fields are served through BlobCache entries that pair a row bookmark with
 * a random BlobNum handed to the client.
 */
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
import com.melretor.doc.DOMDObj;
import com.melretor.doc.DOMDProp;
import javax.sql.rowset.RowSetMetaDataImpl;
import com.melretor.IDRecordset;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import com.melretor.XMLNode;
import java.io.File;
import java.util.Enumeration;
import java.util.Arrays;
import com.melretor.doc.DOMDLinkedDoc;
import java.util.Iterator;

final public class PQuery implements Serializable
{
  /**
   * Same value as the literal 1000 offset that GetLKEValues adds to multiselection row values and
   * GetLKERow subtracts again.
   */
  static final int LKE_OLDSEL_OFFSET = 1000;

  /**
   * Row cap handed to IDColl.MaxRows by a document-mode FindData when MaxRows is 0 or negative, so
   * an unrestricted search loads at most 500 documents.
   */
  static final int MAX_COLL_ROWS = 500;

  /**
   * Owning panel. Almost every method reaches fields, buffers, events, IMDB and MainFrm through
   * it, so it must be set before any data method runs.
   */
  public IDPanel Parent;

  /**
   * Position of this query within the panel. The fields whose IdxPanel equals this value are the
   * ones a lookup query fills, and they also supply the text an editable lookup searches for.
   */
  public int Index;

  /**
   * Index into Parent.bFields of the single field fed by this query, or -1. With a field set,
   * lookup results supply a code from column 1 and a description from the decode column; with -1,
   * each field whose IdxPanel equals Index receives one column.
   */
  int FieldIndex = -1;

  // pointer to DB connection
  IDConnection DB;

  /**
   * Database type code. Glb.ClassDB groups it into a class that picks the date literal format, the
   * case-folding function and soundex support when criteria are written, and IDL.LikeEscape uses
   * it for escape clauses.
   */
  int DBType;

  /**
   * Table index in Parent.IMDB that replaces the rowset as data source, or -1. Most methods test
   * IsDO first, then this value, and fall back to RS, so document mode wins when both are set.
   */
  int IMDBDataSource = -1;

  /**
   * DeleteRecord and UpdateRecords add and delete rows on this table, while reading and
   * positioning go through IMDBDataSource.
   */
  int IMDBPrimaryTable = -1; // to identify the Primary table of the IMDB that is loaded from DB

  /**
   * Taken by the first filtered FindData and copied back into the data table before later filters,
   * so each new QBE filter starts from the full row set instead of narrowing the previous result.
   */
  IMDBTable IMDBOrigTable = null; // copy of the unfiltered IMDB table

  /**
   * Key under which each SQL statement of this query and its parameters are logged in DTTObj;
   * AddQuery, AddParameter and EndQuery all pass it.
   */
  String iGuid;

  /**
   * Field initializers, including the one that creates RS, run before this body, so RS already
   * exists when its back-reference to this query is set here.
   */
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

  /**
   * Which Text entry PrepareLookup last loaded into RS: 0 for plain lookups and value sources, 1
   * for auto-lookups and editable lookups. ClearLookupBuffer and a disabled target field set it to
   * -1, which matches neither, so the next call prepares again.
   */
  int LastPreparedQueryIndex = 0;

  /**
   * Filled by FindData with the assembled where text ending in CRLF; PrepareLastWhereClause then
   * replaces its ? markers with literal parameter values. Document mode stores the collection's
   * clause prefixed with "where ", or an empty string.
   */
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

  /**
   * Panel rows waiting for an editable-lookup refresh. AddLKERow adds each row once, and UpdateLKE
   * processes and empties the list. It is created together with LKEParams, so it stays null until
   * AddLKEParam runs.
   */
  LinkedList LKERows = null;
  /**
   * Panel row used by the last database editable-lookup search.
   */
  int LastLKERow = 0;
  /**
   * Attempt number (0 to 4) that produced the last editable-lookup rows. GetLKEValues shows extra
   * non-visible columns only when it is 4 or more, the attempt on which AddLKEQBE also searches
   * result columns.
   */
  int LastLKETry = 0;

  // unbound field data
  LinkedList UnboundData = new LinkedList();

  /**
   * Document property indexes passed in order to IDColl.SortBy before a document search; filled by
   * AddDOSortCriteria.
   */
  LinkedList DOSortCriteria = null;

  /**
   * When true, editable lookups take their parameter values from each field's LastQBE text, and
   * never clear or restore field values when they find nothing or exactly one record.
   */
  public boolean QBEComboQuery = false;

  /**
   * Rowset holding the records picked in a multiselection combo. Its columns are cloned from RS in
   * SQL mode or built from document metadata in document mode, and GetLKEValues lists its rows
   * before the search results.
   */
  IDCachedRowSet LkeMS = null;

  /**
   * Cached IsMultiSelect answer: -2 not yet computed, -1 true, 0 false. IsMultiSelect never
   * recomputes it once set.
   */
  int iIsMultiSelect = -2;

  /**
   * Column codes shown in combo lists, in display order. They also limit which result columns
   * AddLKEQBE searches on its last attempt.
   */
  public LinkedList VisibleColumns = null;
  /**
   * Maps a column code to its header text. GetLKEValues matches codes ignoring case, while
   * GetValueSource looks them up exactly.
   */
  public HashMap HeaderColumns = null;
  /**
   * Column codes in the order they were registered with AddHeaderColumn. GetLKEValues reorders its
   * shown columns by this list and drops any column not in it.
   */
  LinkedList OrderColumns = null;

  /**
   * 1-based result column holding the description shown in combos; 0 means the last column of the
   * rowset.
   */
  int DecodeColumn = 0;

  /**
   * With 0, result columns outside VisibleColumns can still be shown by GetLKEValues; any other
   * value limits display to VisibleColumns.
   */
  public int VisibilityColumnsMode = 0;

  /**
   * One PQueryParam per ~~TABLE.FIELD~~ placeholder of Text[0] to Text[2], in text order.
   * UpdateParam copies their current values into RSParam so that positions match the ? markers.
   */
  LinkedList QueryParameters = new LinkedList();

  // number of QBE parameters at the end of RSParam
  int NumQBEParameters = 0;

  /**
   * Entries created by GetBlobFromCache. FindData and RefreshQuery empty it because each entry is
   * keyed by a bookmark of the previous result.
   */
  LinkedList BlobCache = new LinkedList();

  /**
   * Positional values bound to the ? markers of the RS command. In a panel search the placeholder
   * values come first and the NumQBEParameters QBE values appended by GetQBE sit at the end;
   * lookup methods clear and rebuild it in LookupParams order.
   */
  LinkedList RSParam = new LinkedList();

  /**
   * When true, GetLKEValues stops after maxLKE rows and appends the "more values" entry if further
   * rows exist.
   */
  public boolean LkeRSLimitedBySystem = false;

  /**
   * Panel command of the last FindData, before DB.ApplySubstitutions; RefreshQuery rebuilds RS
   * from it when MaxRows has changed since.
   */
  String LastSQL = "";

  /**
   * Current document: the row shown in document mode, or the lookup document that a lookup query
   * fills and loads.
   */
  public IDDocument Document;
  /**
   * Template whose properties carry the QBE criteria for LoadCollectionBE; a non-null template is
   * what makes a document search reload IDColl.
   */
  public IDDocument DocTempl;
  /**
   * Filled with the same criteria as DocTempl and passed to IDColl.FilterDocs, which narrows the
   * loaded collection without reloading it.
   */
  public IDDocument DocFilter;

  /**
   * Document collection that provides the rows in document mode; when null, Document alone stands
   * for a single row.
   */
  public IDCollection IDColl;

  /**
   * IDColl.UpdateCount() taken when the panel was last filled or the collection emptied;
   * CollIsModified compares the live count against it.
   */
  int CollUpdCount = 0;

  // if we used document to store query data
  public boolean IsDO = false;
  // if we keep document in the query that also acts as a Master for other queries
  public boolean IsMasterDO = false;

  /**
   * Row count in document mode. FindData and FillPanel refresh it and UpdateRecords increments it
   * when it creates a document; RecordCount returns it instead of asking the collection.
   */
  public int LastRC = 0;

  /**
   * Rowset column indexes queued by SortBy, highest priority first. The array is allocated once
   * with 32 slots and reused after InitSort.
   */
  int[] SortColumns = null;

  boolean[] SortAscending = null;

  /**
   * Number of queued sort keys; 0 makes StartSort do nothing.
   */
  int NumSort = 0;

  /**
   * Sort permutation: entry i holds the 1-based rowset row shown at position i+1, so [3,1,2] shows
   * row 3 first. Null means rows appear in rowset order. All Goto methods and RSEOF go through it.
   */
  int[] LookupRows = null;

  /**
   * 1-based position within LookupRows, used while LookupRows is set; a value past its length
   * means end of data.
   */
  int CursorPos = 0;

  /**
   * Lookup parameter saved by ExtendLookup before switching to a linked document, and restored
   * when the extension is removed.
   */
  PLookupParam PreviousLookupParam = null;

  PLookupParam PreviousLkeParam = null;

  /**
   * Document saved by ExtendLookup. While it is non-null, lookups fill fields with the linked
   * document's name, and UpdateDoLKE writes typed text into all row-describing properties.
   */
  IDDocument PreviuosDocument = null;

  /**
   * FindData appends Text[0] to Text[5] in index order, treating entry 2 as the where part and
   * entry 4 as the having part. PrepareParam reads entries 0 to 2, and PrepareLookup reads entry 0
   * or 1.
   */
  void SetText(int PropType, String s)
  {
    Text[PropType] = s;
  }

  /**
   * Runs the panel search and leaves the source on its first record, returning false when a
   * BeforeFind handler cancels or the database reports an error. EmptyRS keeps the structure but
   * loads nothing: document mode skips loading, and SQL mode replaces the where part with "where
   * 0=1" and runs without parameters. The document branch returns true even after a load error,
   * which it reports through FireDBError.
   */
  boolean FindData(WebEntryPoint webEntry, boolean EmptyRS)
  {
    IDVariant Cancel = new IDVariant();
    String SQL = "";
    boolean ok = true;

    // Event handlers can set Cancel. Nothing has changed yet at this point, so a cancel leaves the
    // previous result in place.
    Parent.FireBeforeFind(Cancel);

    if (Cancel.isTrue()) {
      webEntry.DTTObj.AddMsg(3, "", 89, "PQuery.FindData", //$NON-NLS-1$
          "Panel " + Parent.GetDTTCaption() + ": find data canceled"); //$NON-NLS-1$ //$NON-NLS-2$
      return false;
    }

    // Document branch: unless EmptyRS, reload the collection through DocTempl; then filter it
    // through DocFilter, position on the first document and cache the count in LastRC.
    if (IsDO) {
      String qbe;
      PField f;
      int fidx;

      if (DocTempl != null) {
        // The collection is emptied even for EmptyRS, so an empty search really shows no rows.
        IDColl.Clear();
        if(!EmptyRS) {
          DocTempl.Clear();

          NumQBEParameters = 0;

          // Each master field's last QBE text becomes the template property value. Empty texts are
          // set too, which clears stale criteria from the previous search.
          for (int i = 0; i < Parent.UMaster(); i++) {
            f = Parent.bMaster(i);
            qbe = f.LastQBE;
            fidx = f.GetDOIdx(DocTempl);

            if ((!f.QBELike || f.HasConcept("DO_ID") || (f.Flags & 0x800000) != 0) && qbe.length() > 0)
              qbe = "\u00a7" + qbe;
            // Named fields are set by code. Other fields need a positive property index; a field
            // with no property in this template is left out of the search.
            if (f.IsNamed)
              DocTempl.SetNamedPropertyValue(f.Code, new IDVariant(qbe));
            else if (fidx > 0)
              DocTempl.SetPropByIndex(fidx, new IDVariant(qbe));

            if (qbe != null && qbe.length() > 0)
              NumQBEParameters++;
          }

          // MaxRows 0 means unlimited to the caller, but the collection is still capped at
          // MAX_COLL_ROWS.
          if (MaxRows > 0)
            IDColl.MaxRows = MaxRows;
          else
            IDColl.MaxRows = MAX_COLL_ROWS;

          // The DOSortCriteria order is applied before loading, so the back end returns documents
          // in that order.
          if (DOSortCriteria != null) {
            IDColl.ClearSort();
            for (ListIterator ii = DOSortCriteria.listIterator(); ii.hasNext();) {
              Integer i = (Integer) ii.next();
              IDColl.SortBy(i);

            }

          }

          try {
            LastWhereClause = ""; //$NON-NLS-1$

            // Brings RSParam up to date with the placeholder values before they are written into
            // the back-end where text.
            if (!QueryOK)
              UpdateParam(false);

          // insert values into back-end query string & execute query
            String wc = Text[2];

            // Text[2] serves here as an extra back-end filter for the collection, with each ?
            // replaced by a literal value instead of being bound.
            if (null != wc) {
              StringBuffer wc1 = new StringBuffer(wc);
              boolean flInsideConst;

              int pstart = 0;
              // Each RSParam value replaces the next ? outside single-quoted literals, and pstart
              // resumes the scan at the start of the inserted text. For "a = ? and b = '?' and c =
              // ?" with values 5 and 7, the first marker becomes 5, the quoted ? is skipped, and
              // the marker after c becomes 7. Extra values are ignored once no marker remains.
              for (ListIterator pos = RSParam.listIterator(); pos.hasNext();) {
                IDVariant par = (IDVariant) pos.next();

                flInsideConst = false;
                int p;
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

                if (p < wc1.length()) {
                  wc1 = wc1.deleteCharAt(p);
                  int fmt = 1;
                  // Type 3 values take a date format chosen from the database class of the
                  // template's metadata, type 5 values take format 0, and every other type takes
                  // format 1. PrepareLastWhereClause makes the same choice from the panel's
                  // DBType.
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

            // Loads IDColl from the back end using the template criteria plus the literal where
            // text built above.
            DocTempl.LoadCollectionBE(IDColl, true, 0, wc);

            IDVariant WC = new IDVariant();
            IDVariant OC = new IDVariant();
            IDVariant AL = new IDVariant();

            // The clauses are read back only to fill LastWhereClause; the collection is already
            // loaded.
            DocTempl.GetQBEClauses(IDColl, true, WC, OC, AL);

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

      // DocFilter runs even when DocTempl is null or EmptyRS is set, so a collection that is not
      // reloaded can still be narrowed in memory.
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

      // The position is 1 even for an empty collection; FillPanel stops on IsEof rather than on
      // the count.
      ActualPosition = 1;
      if (IDColl != null) {
        IDColl.MoveFirst();
      }

      // apply the panel's sort criteria to the collection
      if (IDColl != null && IDColl.Count() > 1 && Parent.SortingList != null && Parent.SortingList.size() > 0)
        try {
          // Sorting is skipped for zero or one document, and a sort failure is ignored so the
          // search still succeeds.
          EnableSorting(Parent.SortingList);
          GotoFirst();
        }
        catch (SQLException s) {

        }

      if (IDColl != null) {
        // The count is read with UIMode on, and the previous mode is put back afterwards.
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

      // Cached entries point at documents of the previous result, so they are dropped.
      BlobCache.clear();

      return true;
    }

    // In-memory branch: no SQL is run. The table is optionally filtered and then positioned on its
    // first row.
    if (IMDBDataSource > -1) {
      // Panel flag 0x1000000 turns on QBE filtering of the in-memory table; without it the table
      // is shown as it is.
      if ((Parent.Flags & 0x1000000) != 0) {

        // Parallel lists: FldIdx.get(k) is the table column matched by criterion FldQBE.get(k).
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

        // A stored copy is written back when the table is unmodified or still filtered, so the new
        // filter starts from all rows. Otherwise (the first search, or edits made to an unfiltered
        // table) the current content becomes the new copy.
        if (IMDBOrigTable != null && (!Parent.IMDB.TblModified(IMDBDataSource, 1) || Parent.IMDB.Table(IMDBDataSource).IsFiltered)) {
          Parent.IMDB.TblTruncate(IMDBDataSource);
          Parent.IMDB.Table(IMDBDataSource).CopyFrom(IMDBOrigTable, true);
        }
        else {
          IMDBOrigTable = new IMDBTable(Parent.IMDB);
          IMDBOrigTable.CopyFrom(Parent.IMDB.Table(IMDBDataSource), true);
        }

        // Without criteria the table keeps all the rows restored above.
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

    // SQL branch: refresh the placeholder parameters, append the QBE parameters, assemble the
    // statement from Text, then execute it on RS.
    if (!QueryOK)
      UpdateParam(false);

    // remove the QBE parameters of the previous query
    while (NumQBEParameters > 0) {
      // The QBE values of the previous search sit at the end of RSParam and are removed so GetQBE
      // can append fresh ones. UpdateParam may already have rebuilt RSParam and set the counter to
      // 0.
      RSParam.removeLast();
      NumQBEParameters--;
    }

    // build full query command
    int i;
    // Where parameters are appended before having parameters, which matches the order of their ?
    // markers in the assembled text.
    String Where = GetQBE(0);
    String Having = GetQBE(1);
    // Every part ends with CRLF. A non-empty QBE where is joined to Text[2] with "and (...)", or
    // starts its own "where (...)" when Text[2] is empty; the having part follows the same rule.
    for (i = 0; i < 6; i++)
      switch (i) {
        case 2:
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

    // Replaces any ~~TABLE.FIELD~~ still present in the assembled text with the literal value of
    // the current master row.
    PrepareParam(true, z);
    // apply table substitution to SQL, remembering the original command

    SQL = z.stringValue();
    // oldSQL keeps the command before table substitution. The finally block puts it back into RS,
    // so later calls apply HandleTableSubst to unsubstituted text.
    String oldSQL = SQL;
    SQL = Parent.MainFrm.HandleTableSubst(SQL, 0);


    try {
      ActualPosition = 0;
      // The statement and its parameters are logged before execution; a failure while logging
      // parameters does not stop the search.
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

      // Any of panel flags 0x400000, 0x200000 or 0x800000 makes the rowset updatable, which
      // UpdateRecords and DeleteRecord need in order to write rows back.
      if ((Parent.Flags & (0x400000 | 0x200000 | 0x800000)) == 0)
        RS.setConcurrency(ResultSet.CONCUR_READ_ONLY);
      else
        RS.setConcurrency(ResultSet.CONCUR_UPDATABLE);

      LastSQL = SQL;

      // DB.MaxRows is set only for this execution and reset to 0 once it succeeds.
      DB.MaxRows = MaxRows;
      RS.setCommand(DB.ApplySubstitutions(SQL));
      RS.setMaxRows(MaxRows);

      InitConnection();

      // With EmptyRS no parameters are bound, because the where part that held the markers was
      // replaced.
      if (EmptyRS)
        RS.execute(new LinkedList(), DB);
      else
        RS.execute(RSParam, DB);

      webEntry.DTTObj.AddDBDataSource(RS, new StringBuffer( SQL));

      webEntry.DTTObj.EndQuery(iGuid);
      DB.MaxRows = 0;

      // move cursor to first row (if any) & assure cursor resync
      if (LookupRows != null) {
        // A sort permutation of the old result no longer fits the new rows.
        LookupRows = null;
        CursorPos = 1;
      }

      // StartSort builds a new permutation when sort keys are queued, and GotoFirst then honours
      // it.
      if (!RSEOF()) {
        StartSort();
        GotoFirst();
      }

      BlobCache.clear();
      // Unbound values belong to the rows of the old result.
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
      // Runs on success and on failure alike.
      if (!SQL.equals(oldSQL)) {
        try {
          RS.setCommand(DB.ApplySubstitutions(oldSQL));
        }//end try
        catch (SQLException sqlex) {
          //we cannot throw from finally
        }//end catch
      }//end if
    }

    // Runs even after an error, turning the markers in LastWhereClause into literals for display.
    PrepareLastWhereClause();

    // UpdateDynRows receives -1 from RecordCount if the rowset did not open.
    Parent.UpdateDynRows(RecordCount());
    return ok;
  }

	  
	/*******************************************************************************
	 * GetQBE: costruisce i criteri QBE con parametri per un PreparedStatement
	 *******************************************************************************/
	private String GetQBE( int nr)
		{
		// Builds the QBE condition for the where part (nr 0, fields without flag 0x8000) or the
		// having part (nr 1, fields with it). Each field's text is split on GetQBESep into
		// alternatives joined with "or", and fields are joined with "and". Example: if GetQBESep
		// returned ";", the text "10:20;30" on a field with Expr x, ClassDT other than 2 and 3,
		// and DataType other than 6 and 8 gives "((x between ? and ?) or (x = ?))" and appends 10,
		// 20 and 30 to RSParam.
		String QBEString="";
		// PAN_LIKECONTAINS adds a leading wildcard as well as a trailing one, so like searches
		// match anywhere in the value instead of only at its start.
		int LikeMode=Parent.MainFrm.ParamsObj().PanelsLikeMode;
		for (int i=0; i<Parent.UMaster(); i++) 
			{
			PField f=Parent.bMaster(i);
			
			boolean UseLike=true;
			// Fields not marked QBELike, or with flag 0x800000, compare with equality operators
			// instead of like.
			if (!f.QBELike || (f.Flags & 0x800000)!=0) 
				UseLike=false;
			
			String Text;
			// For a single-criterion field with flag 0x800000, the stored value is used instead of
			// the typed text. It is prefixed with "=" so it matches exactly and is not split,
			// while "." and "!" keep their special meaning.
			if (!f.iMultiCriteria && (f.Flags & 0x800000)!=0)
				{
				Text=f.bValues(0).Value.stringValue();
				if (Text.length()>0 && !Text.equals(".") && !Text.equals("!"))
			   Text="="+Text;		
				}
			else
				Text=f.bValues(0).Text;
			
			// Fields that belong to the other clause are skipped.
			if (!(nr==0 && (f.Flags&0x8000)==0 || nr==1 && (f.Flags&0x8000)!=0))	
				continue;
			
			if (Text.length()>0)
				{
				String CplxCri="";
				int p1=-1,p2=-1; boolean init=true;
				// p2 marks the end of the previous alternative and p1 the next separator. The loop
				// runs at least once and stops after the last alternative. Text beginning with "="
				// is never split, so "=a;b" is one exact value.
				while (p1>=0 || init)
				{
				init=false;
				if (Text.charAt(0)!='=')
					p1=Text.indexOf(f.GetQBESep(),p1+1);
				String Cri;
				if (p1>=0)
					Cri=Text.substring(p2+1,p1);
				else
					Cri=Text.substring(p2+1);
				   
				String sqlcri="";
				String par[]=new String[2]; par[0]=""; par[1]="";
				if (Cri.length()>0)
					{
					// DO_ID fields: "." and "!" test for null; a 21-character criterion starting
					// with "#" or "=" compares the remaining 20 characters with "<>" or "=";
					// anything else is an exact match on the whole text.
					if (f.HasConcept("DO_ID"))
						{
	 				if (Cri.equals("."))
		 				sqlcri="not "+f.Expr+" is null";
	 				else if (Cri.equals("!"))
		 				sqlcri=f.Expr+" is null";
	 				else if (Cri.charAt(0)=='#' && Cri.length()==21)
	  				{
	  				sqlcri=f.Expr+" <> ?";
	  				par[0]=Cri.substring(1);
		  			}
	 				else if (Cri.charAt(0)=='=' && Cri.length()==21)
	  				{
	  				sqlcri=f.Expr+" = ?";
	  				par[0]=Cri.substring(1);
		  			}
					else
		 				{
	  				sqlcri=f.Expr+" = ?";
	  				par[0]=Cri;
		 				}
				  }	
				else
				   {
					// ">" and "<" give an inclusive bound unless QBETrueLessThan asks for strict
					// comparison, so ">5" becomes "x >= ?" bound to 5 by default. On DataType 8 or
					// 6, a partially typed date that ParsePartialDate recognises becomes a full
					// date bound instead.
					if (Cri.length()>1 && Cri.charAt(0)=='>')
						{
						if (Parent.MainFrm.ParamsObj().QBETrueLessThan)
		   				sqlcri=f.Expr+" > ?";
		   			else
		   				sqlcri=f.Expr+" >= ?";
						par[0]=Cri.substring(1);
						if (f.DataType==8 || f.DataType==6)
							{
							IDVariant d=IDL.ParsePartialDate(Parent.MainFrm, par[0], 
							                         Parent.MainFrm.ParamsObj().QBETrueLessThan ? 1 : 0);
							if (d.Type!=0)
								{
								sqlcri=f.Expr+" >= ?";
								par[0]=d.stringValue();
								}
							}   				
						}
					if (Cri.length()>1 && Cri.charAt(0)=='<')
						{
						if (Parent.MainFrm.ParamsObj().QBETrueLessThan)
		   				sqlcri=f.Expr+" < ?";
		   			else
		   				sqlcri=f.Expr+" <= ?";
						par[0]=Cri.substring(1);
						if (f.DataType==8 || f.DataType==6)
							{
							IDVariant d=IDL.ParsePartialDate(Parent.MainFrm, par[0], 
							                         Parent.MainFrm.ParamsObj().QBETrueLessThan ? 0 : 1);
							if (d.Type!=0)
								{
								sqlcri=f.Expr+" < ?";
								par[0]=d.stringValue();
								}
							}
						}
					// "." alone means "is not null", and "!" alone means "is null".
					if (Cri.length()==1 && Cri.charAt(0)=='.')
						sqlcri=f.Expr+" is not null";
					if (Cri.length()==1 && Cri.charAt(0)=='!')
						sqlcri=f.Expr+" is null";
					// "#" negates the rest of the text. Like fields of ClassDT 3 get "not like",
					// built with the same wildcard, mask and case rules as the positive like
					// below. Other fields get "<>", and date fields with a recognised partial date
					// exclude its whole range with "< ? or >= ?".
					if (Cri.length()>1 && Cri.charAt(0)=='#')
						{
						Cri=Cri.substring(1);
						if (UseLike && Glb.ClassDT(f.DataType)==3)
							{
							//Return a LIKE criteria
							Cri=Cri.replace('%','*');
							// A "%" typed by the user is treated as "*". Without any wildcard, and
							// without flag 0x800000, "abc" becomes "abc*" (or "*abc*" in contains
							// mode), later sent as "abc%" or "%abc%".
							if ((f.Flags & 0x800000)==0 &&
									Cri.indexOf("*")==-1)													// senza asterischi
								Cri=(LikeMode==Glb.PAN_LIKECONTAINS ? "*" : "")+Cri+ "*";
							int mldb=0;
							// A ">" or "<" display mask folds only the pattern to upper or lower
							// case. Otherwise the database class picks lcase or lower and the
							// pattern is lower-cased. When the field is longer than mldb
							// characters (2000, 4000 or 8000 depending on class and DB.Unicode),
							// the function is dropped and the pattern is used as typed.
							String msk=Parent.VS.Mask(f.VisualStyle);
							if (msk.equals(">"))
								{
								sqlcri="(";
								par[0]=Cri.toUpperCase();
								}
							else
								{
								if (msk.equals("<"))
									{
									sqlcri="(";
									par[0]=Cri.toLowerCase();
									}
								else
									{
									switch (Glb.ClassDB(DBType))
										{
										case 65: 	sqlcri="lcase(";
										   				par[0]=Cri.toLowerCase();break;
										case 408:
										case 12288:
										case 16384:
										case 32768:
										case 65536:	sqlcri="lower(";
																par[0]=Cri.toLowerCase(); 
																mldb=DB.Unicode ? 4000 : 8000; break;
										case 3590: sqlcri="lower(";
																par[0]=Cri.toLowerCase();
																mldb=2000; break;
										default:				sqlcri="(";
																par[0]=Cri;
												}
									if (mldb>0 && f.MaxLength>mldb)
										{
										sqlcri="(";
										par[0]=Cri;
										}
									}
								}
							IDVariant pattern=new IDVariant(par[0]);
							IDVariant escape=new IDVariant();
							// LikeEscape may rewrite the pattern and supply an escape clause that
							// goes right after the ? marker.
							IDL.LikeEscape(DBType,pattern,escape);
							par[0]=pattern.stringValue().replace('*','%');
							sqlcri=sqlcri+f.Expr+")"+" not like ?"+escape.stringValue();
							}
						else
							{
							sqlcri=f.Expr+" <> ?";
							par[0]=Cri;
							if (f.DataType==8 || f.DataType==6)
								{
								IDVariant date0=IDL.ParsePartialDate(Parent.MainFrm, par[0],0);
								IDVariant date1=IDL.ParsePartialDate(Parent.MainFrm, par[0],1);
								if (date0.Type!=0)
									{
									sqlcri=f.Expr+" < ? or "+f.Expr+" >= ?";
									par[0]=date0.stringValue();
			   					par[1]=date1.stringValue();
									}
								}
							}
						}
					// "=" forces an exact match on the rest of the text, overriding the like and
					// range handling.
					if (Cri.length()>1 && Cri.charAt(0)=='=')
						{
						sqlcri = f.Expr+" = ?";
						par[0]=Cri.substring(1);
						}
					else
						{
						// soundex
						if (Glb.ClassDT(f.DataType)==3 && Cri.length()>1 && 
												Cri.charAt(Cri.length()-1)=='&')
							{
								// A trailing "&" on a ClassDT 3 field asks for a soundex match.
								// Database classes 65, 32 and 16384 get no soundex; instead the
								// "&" becomes a trailing "*" for the like path below.
								if (Glb.ClassDB(DBType)!=65 &&
										Glb.ClassDB(DBType)!=32 &&
										Glb.ClassDB(DBType)!=16384)
									{
									sqlcri="soundex("+f.Expr+") = soundex(?)";
									par[0]=Cri.substring(0,Cri.length()-1);
									}
								else
									{
									Cri=Cri.substring(0,Cri.length()-1)+"*";
									}								
							}
						// Controlla NUM1:NUM2 (anche date)
						if (sqlcri.length()==0)
							{
							// A colon marks a range. For ClassDT 2 fields the text is first tried
							// as dates. Other fields split at the first colon into between, >= or
							// <=, so "10:" gives ">= 10" and ":20" gives "<= 20".
							int p=Cri.indexOf(":");
							if (p>=0)
							   {
							   boolean Handled=false;
							   if (Glb.ClassDT(f.DataType)==2)
							   	{
									Handled=true;
									IDVariant date0=IDL.ParsePartialDate(Parent.MainFrm, Cri.substring(0,p), 0);
									IDVariant date1=IDL.ParsePartialDate(Parent.MainFrm, Cri.substring(p+1), 1);
									boolean partialDate=date0.Type!=0 || date1.Type!=0;
									// Without "/" or "-", and without a recognised partial date,
									// the colons may be part of times, so the split is at the
									// middle colon of an odd count above 2: "8:00:9:00" has three
									// colons and splits at the second into "8:00" and "9:00". A
									// single colon sets nothing here, and the text falls through
									// to the plain criterion.
									if (Cri.indexOf('/')==-1 && Cri.indexOf('-')==-1 && partialDate==false)
										{
										// Controlla DATA1:DATA2 (senza slash)
										LinkedList dp=new LinkedList();
										for (int pp1=0; pp1<Cri.length(); pp1++) 
										   if (Cri.charAt(pp1)==':') 
										   	dp.add(new Integer(pp1));
										if (dp.size()>2 && dp.size()%2==1)
											{
											p=((Integer)dp.get((dp.size()-1)/2)).intValue();
											String par0=Cri.substring(0,p);
											String par1=Cri.substring(p+1);
											if (par0.length()>0 && par1.length()>0)
												{
		   									sqlcri=f.Expr+" between ? and ?";
												par[0]=par0;
				   							par[1]=par1;
												}
						  				else if (par0.length()>0)
						  					{
		   									sqlcri=f.Expr+" >= ?";
												par[0]=par0;												
						  					}
						  				else if (par1.length()>0)
						  					{
		   									sqlcri=f.Expr+" <= ?";
												par[0]=par1;												
						  					}
											}
										}
									else
										{
										// Formato date: controlla solo il ':' esatto
										int pp1=p+1;
										// Starting after the first colon, p moves to the last
										// colon found before the first "/" or "-", so the split
										// falls between the two dates.
										for (; pp1<Cri.length(); pp1++)
											{
											if (Cri.charAt(pp1)==':') 
											   p=pp1;
										   else
										   	{
										   	if (Cri.charAt(pp1)=='/' || Cri.charAt(pp1)=='-')
										   		break;
										   	}
										   }
										if (pp1<=Cri.length()) 
										   {
					   					String par0=Cri.substring(0,p);
		   							String par1=Cri.substring(p+1);
			   						// Each side that ParsePartialDate recognises becomes a date
			   						// bound, with an exclusive upper end (< date1). Sides it does
			   						// not recognise are bound as typed, and an empty side leaves
			   						// that end open.
			   						if (par0.length()>0 && par1.length()>0)
				   						{
				   						if (date0.Type==0)
				   							{
				   							if (date1.Type==0)
				   								{
			   									// tutti i campi = qualsiasi tipo
				   								sqlcri=f.Expr+" between ? and ?";
				   								par[0]=par0;
				   								par[1]=par1;
			   									}
					   						else
			   									{
			   									// solo il campo 2 = data/datetime
			   									sqlcri=f.Expr+" >= ?";
			   									par[0]=par0;
					   							sqlcri=sqlcri+" and "+f.Expr+" < ?";
						   						par[1]=date1.stringValue();										
				   								}
				   							}
				   						else
				   							{
			   								if (date1.Type==0)
			   									{
			   									// solo il campo 1 = data/datetime
			   									sqlcri=f.Expr+" >= ?";
			   									par[0]=date0.stringValue();
			   									sqlcri=sqlcri+" and "+f.Expr+" <= ?";
					   							par[1]=par1;
				   								}
			   								else
			   									{
			   									// entrambi i campi = data/datetime
			   									sqlcri=f.Expr+" >= ?";
			   									par[0]=date0.stringValue();
				   								sqlcri=sqlcri+" and "+f.Expr+" < ?";
					   							par[1]=date1.stringValue();	
						   						}											
				   							}
				   						}
		  							else if (par0.length()>0)
		  								{
			   							sqlcri=f.Expr+" >= ?";
			   							if (date0.Type==0)
			   								par[0]=par0;
			   							else
			   								par[0]=date0.stringValue();
		  								}
					 					else if (par1.length()>0)
					 						{
			   							if (date1.Type==0)
					   						{
			   								sqlcri=f.Expr+" <= ?";
					   						par[0]=par1;												
			   								}
			   							else
			   								{
			   								sqlcri=f.Expr+" < ?";
			   								par[0]=date1.stringValue();
			   								}
					 						}
										   }
		  							}
									}
								// Generic range for fields other than ClassDT 2.
								if (!Handled)
									{
		  						String par0=Cri.substring(0,p);
		  						String par1=Cri.substring(p+1);
				  				if (par0.length()>0 && par1.length()>0)
				  					{
			   						sqlcri=f.Expr+" between ? and ?";
			   						par[0]=par0;
				   					par[1]=par1;
				  					}
		  						else if (par0.length()>0)
		  							{
		   							sqlcri=f.Expr+" >= ?";
		   							par[0]=par0;
		  							}
				  				else if (par1.length()>0)
				  					{
		   							sqlcri=f.Expr+" <= ?";
		   							par[0]=par1;
				  					}
				  			  }
							   }
							}
						//Se non passa nessuno dei criteri speciali, utilizza il criterio normale
						if (sqlcri.length()==0)
							{
							// Controllo con data Locale
		  				boolean TimePresent=Cri.indexOf(" ")>=0 && (Cri.indexOf(":")>=0 || Cri.indexOf(".")>=0);
							// Plain criterion. A date field with a recognised partial date matches
							// the half-open range [date0, date1). A DataType 8 value without a
							// time part (or DataType 6 on database class 65536) that converts to
							// type 3 matches the whole day, from the value to value+" 23:59:59".
							// Otherwise like fields of ClassDT 3 get a like pattern, and
							// everything else an equality.
							IDVariant date0=IDL.ParsePartialDate(Parent.MainFrm, Cri, 0);
							IDVariant date1=IDL.ParsePartialDate(Parent.MainFrm, Cri, 1);
			  			if ((f.DataType==8 || f.DataType==6) && date0.Type!=0)
							   {
							   sqlcri=f.Expr+" >= ? and "+f.Expr+" < ?";
							   par[0]=date0.stringValue();
							   par[1]=date1.stringValue();
							   }
							else if ((f.DataType==8 && !TimePresent) || 
							          (Glb.ClassDB(DBType)==65536 && f.DataType==6))
			  					{
								date0=new IDVariant(Cri,3);
								if (date0.Type!=0)
			  						{
			  						sqlcri=f.Expr+" between ? and ?";
			  						par[0]=Cri;
			  						par[1]=Cri+" 23:59:59";
			  						}
								else
			  						{
			  						sqlcri=f.Expr+" = ?";
			  						par[0]=Cri;
			  						}
								}
							else
								{
								if (UseLike && Glb.ClassDT(f.DataType)==3)
									{
									//Return a LIKE criteria
									Cri=Cri.replace('%','*');
									if ((f.Flags & 0x800000)==0 &&
											Cri.indexOf("*")==-1)													// senza asterischi
										Cri=(LikeMode==Glb.PAN_LIKECONTAINS ? "*" : "")+Cri+ "*";
				  				int mldb=0;
				  				String msk=Parent.VS.Mask(f.VisualStyle);
			  					if (msk.equals(">"))
			  						{
			  						sqlcri="(";
			  						par[0]=Cri.toUpperCase();
			  						}
			  					else
			  						{
				  					if (msk.equals("<"))
			  							{
			  							sqlcri="(";
			  							par[0]=Cri.toLowerCase();
			  							}
				  					else
				  						{
				  						switch (Glb.ClassDB(DBType))
				  							{
				  							case 65: 	sqlcri="lcase(";
				  												par[0]=Cri.toLowerCase();break;
				  							case 408:
				  							case 12288:
				  							case 16384:
				  							case 32768:
				  							case 65536:	sqlcri="lower(";
				  												par[0]=Cri.toLowerCase(); 
				  												mldb=DB.Unicode ? 4000 : 8000; break;
				  							case 3590: sqlcri="lower(";
				  												par[0]=Cri.toLowerCase();
				  												mldb=2000; break;
				  							default:				sqlcri="(";
				  												par[0]=Cri;
				  							}
				  						if (mldb>0 && f.MaxLength>mldb)
				  							{
				  							sqlcri="(";
				  							par[0]=Cri;
				  							}
				  						}
				  					}
				  				IDVariant pattern=new IDVariant(par[0]);
				  				IDVariant escape=new IDVariant();
								IDL.LikeEscape(DBType,pattern,escape);
				  				par[0]=pattern.stringValue().replace('*','%');
				  				sqlcri=sqlcri+f.Expr+")"+" like ?"+escape.stringValue();
									}
								else
									{
			  						sqlcri=f.Expr+" = ?";
			  						par[0]=Cri;
									}
								}
							}
						}
					}
				  }

				// Inserisce i parametri
				for (int np=0; np<par.length; np++)
				   if (par[np].length()>0)
			   		{
		  		   // Only non-empty values are bound. Each is trimmed and validated through the
		  		   // field's row-0 buffer, and that buffer's resulting Value is what gets bound.
		  		   // NumQBEParameters counts them so the next FindData can remove them.
		  		   f.bValues(0).Validate(par[np].trim());
				   RSParam.add(f.bValues(0).Value);
					NumQBEParameters++;
					}
		
				// Aggiunge alla stringa complessiva
				if (sqlcri.length()>0)
					{
				   // Alternatives of one field are ORed, each in its own parentheses.
				   if (CplxCri.length()>0)
				   	CplxCri=CplxCri+" or ";
					CplxCri=CplxCri+"("+sqlcri+")";
				   }
				p2=p1;
				}
				
			// Criteria of different fields are ANDed, with each field's group parenthesised once
			// more.
			if (CplxCri.length()>0)
				{
				if (QBEString.length()>0)
					QBEString=QBEString+" and ";
				QBEString=QBEString+"("+CplxCri+")";
		  		}
			}
	  	}
		return QBEString;
	  }
	  
	  
	/**
	 * Refreshes the panel and also clears the editable-lookup buffers.
	 */
	void FillPanel(WebEntryPoint w)
		{
		FillPanel(w,true);
	 	}
	  
  	  
	/**
	 * Clears every field buffer, then copies up to Parent.NumRows records, starting at the current
	 * source position, into rows 0 onward. It then refreshes lookups for all rows and pushes the
	 * active row into the master table. The caller positions the source first (for example with
	 * ScrollTo or FindData). With a null entry point only the clearing happens, which CloseData
	 * relies on.
	 */
	void FillPanel(WebEntryPoint w, boolean flLKE)
		{
		Parent.RD3Change(31);
		Parent.RD3Change(23);
	  
		// Prepara i campi
		int i;
		for (i=0; i<Parent.UFields(); i++)
			Parent.bFields(i).ClearBuffer(flLKE);
			
		// Senza entry point non legge i dati
		if (w==null)
		   return;
		
		try
			{
			if (IsDO)
			   {
				if (IDColl!=null)
					{
					// UIMode stays on for the whole fill and is switched off after the lookups.
					// The update count and row count taken here are what CollIsModified and
					// RecordCount compare against.
					IDColl.set_UIMode(true);
					CollUpdCount=IDColl.UpdateCount();
					LastRC=IDColl.Count();				
					}
				}
			 
			// Legge tutti i record possibili e riempie gli array
			for (int riga=0; riga<Parent.NumRows;) 
				{
				// riga advances only at the end of each pass, and each source has its own end
				// test. A document without a collection provides exactly one row, and an error
				// while testing the rowset for its end just stops the fill.
				if (IsDO)
				   {
				   if (IDColl!=null)
				   	{ if (IDColl.IsEof()) break; }
				   else
				   	{ if (Document==null || riga>0) break; }
		  			}
				else if (IMDBDataSource==-1)
				   { try { if (RSEOF()) break; } catch (Exception e) { break; } }
				else
				   { if (Parent.IMDB.Eof(IMDBDataSource,10)) break; }
		
				// Rimozione del traggiato dei messaggi d'errore 
				Parent.SetRowError(riga,"");
				
				// Esegue l'update counter
				if (IsDO)
				   {
				   // nr is the 0-based record index: at ActualPosition 11, panel row 2 shows
				   // record index 12. When the document's update count differs from the one cached
				   // for that record, its list and form caches are invalidated so the row is sent
				   // again.
				   int nr=GetAttRecNumber()+riga-1;
				   
				   // Legge il nuovo Document
				   if (IDColl!=null)
				   	Document=IDColl.GetAt();
			   	
				   int uc=Document.UpdateCount();
				   if (Parent.RD3UpdateCount!=null)
				   	{
				   	// Dopo l'ultimo FillPanel l'UpdateCount č stato cambiato: invalida i record
					 	if (nr>=Parent.RD3UpdateCount.length ||
							 Parent.RD3UpdateCount[nr]!=uc)
					 		{
					 		if (nr<Parent.RD3ListCache.length())
					 			Parent.RD3ListCache.set(nr,false);
							if (nr<Parent.RD3FormCache.length())
								Parent.RD3FormCache.set(nr,false);
							}
					 	if (nr<Parent.RD3UpdateCount.length)
					 		Parent.RD3UpdateCount[nr]=uc;
				   	}
				   Parent.set_RowUpdateCount(riga,uc);	      
					}
	  	 
				// Riempie il buffer master 1
				for (i=0; i<Parent.UMaster(); i++)
					if (IsDO)
				   	Parent.bMaster(i).SetDOBuffer(riga,Document,this);
			   	else if (IMDBDataSource>-1)
			   		Parent.bMaster(i).SetIMDBBuffer(riga,IMDBDataSource,this);
			   	else
			   		Parent.bMaster(i).SetBuffer(riga,RS,this);

				// Riporta gli errori del Document sulla riga
				if (IsDO)
			 		{
					// DumpDocErrors can move the collection cursor, so the position is saved and
					// put back before MoveNext.
					int ll=0;
					if (IDColl!=null)
						ll=IDColl.AbsolutePosition();
					Parent.DumpDocErrors(Document,riga,false,null);
					if (IDColl!=null)
						IDColl.set_AbsolutePosition(ll);
					}
				
				// Next
				if (IsDO)
					{
					if (IDColl!=null)
						IDColl.MoveNext();
					}
				else if (IMDBDataSource>-1)
					Parent.IMDB.TblMoveNext(IMDBDataSource,10);
				else
			  		GotoNext();
			  	
			  // aggiorna contesto
				riga++;
				}
			}
		catch (Exception e) {}
		
		// Lookups
		DoUpdateLookups(-1, w);
		// Lookups run only after all rows are in the buffers, because their parameters come from
		// those values. UpdateIMDB then copies the active row AttR into the master table and fires
		// OnChangeRow.
		UpdateIMDB(Parent.AttR, true, true, true);
		
		if (IsDO)
			if (IDColl!=null)
				IDColl.set_UIMode(false);
		   
		// Seleziona la riga corrente
		if (Parent.ShowMultipleSel() || IsDO)
			Parent.SetRDRowSel(-1,true);
		}

	 
	/**
	 * Document mode returns the cached LastRC, 1 for a single document, or 0. A rowset that is
	 * closed or fails returns -1. A rowset that cannot count its rows returns ActualPosition+100,
	 * so at position 40 the panel sees 140 and paging forward stays possible.
	 */
	public int RecordCount()
		{
		if (IsDO)
			{
			if (IDColl!=null)
				return LastRC;
			else if (Document!=null)
				return 1;
			else
				return 0;
			}
		if (IMDBDataSource>-1)
			return Parent.IMDB.TblNumRows(IMDBDataSource);
		else
			try
				{
				if (!RS.IsOpen())
					return -1;
				else
					if (RS.RecordCount()==-1)
						return ActualPosition+100;
					else
						return RS.RecordCount();
				}
			catch (Exception e)
				{
				return -1;
				}
		}
 
 
	/**
	 * 1-based position of the first record shown in the panel.
	 */
	public int GetAttRecNumber()
		{
		return ActualPosition;
		}


	/**
	 * Relative move; clamping is left to ScrollTo.
	 */
	void ScrollBy(int n)
		{
		ScrollTo(ActualPosition+n);
		}

		
	/**
	 * Sets ActualPosition to n, clamped between 1 and the record count, and moves the source
	 * there. In panel mode 1 with flag 0x800000, the position may go one past the last record and
	 * the source moves past its end. With 10 records, ScrollTo(15) gives 11 in that mode and 10
	 * otherwise; ScrollTo(0) gives 1, and so does any n when RecordCount is 0 or -1.
	 */
	void ScrollTo(int n)  
		{
		boolean flGoEof=false;
		boolean flEmpty=Parent.PanelMode==1 && (Parent.Flags&0x800000)!=0;
		ActualPosition=n;
		if (flEmpty)
			{
			if (ActualPosition>RecordCount())
				{
				ActualPosition=RecordCount()+1;
				flGoEof=true;
				}		 
			}
		else
			if (ActualPosition>RecordCount())
				ActualPosition=RecordCount();
		if (ActualPosition<1)
			ActualPosition=1;
			
		if (IsDO)
			{
			if (IDColl!=null)
				{
				IDColl.set_UIMode(true);
				if (flGoEof)
					{
					// MoveLast followed by MoveNext leaves the collection past its last document.
					IDColl.MoveLast();
					IDColl.MoveNext();
					}
				else
					IDColl.set_AbsolutePosition(ActualPosition);
				IDColl.set_UIMode(false);
				}
			}
		else if (IMDBDataSource>-1)
			{
			if (flGoEof)
				{
				Parent.IMDB.TblMoveLast(IMDBDataSource,10);
				Parent.IMDB.TblMoveNext(IMDBDataSource,10);
				}
			else
				{
				// The in-memory table is walked from its first row, one step per record.
				Parent.IMDB.TblMoveFirst(IMDBDataSource,10);	
				for (int i=1; i<ActualPosition; i++)
					Parent.IMDB.TblMoveNext(IMDBDataSource,10);
				}
			}
		else
			{
			try
				{
				if (flGoEof)
					{
					GotoLast();
			 		GotoNext();
			 		}
				else
					GotoAbsolute(ActualPosition);
		 		}
		 	catch (Exception e) {}
		  }
		}


    /**
     * Closes the rowset in SQL mode; in document mode with a template, empties the collection and
     * resets its update snapshot. Then FillPanel(null) clears the field buffers without reading.
     * Errors are ignored.
     */
    void CloseData() {
        try {
            if (IMDBDataSource == -1 && !IsDO)
                RS.Close();
            if (IsDO && DocTempl != null) {
                IDColl.Clear();
                CollUpdCount = IDColl.UpdateCount();
            }

            FillPanel(null);

        } catch (Exception e) {
        }
    }







    /**
     * Runs this lookup query for panel row riga, or for rows 0 to NumRows-1 when riga is -1.
     * Text[0] is prepared unless it is already the current query text.
     */
    void UpdateLookup(int riga, WebEntryPoint w) {
        int r1 = riga;
        int r2 = riga;
        if (riga == -1) {
            r1 = 0;
            r2 = Parent.NumRows - 1;
        }

        if (QueryOK == false || LastPreparedQueryIndex != 0)
            PrepareLookup(0);
        // In document mode each parameter is resolved once. A column of the master table is
        // swapped for the matching master field, and TblIdx becomes -1 so this is not redone. A
        // property name is turned into PropIdx and then emptied so the lookup is not repeated. A
        // missing property is logged, but the parameter stays.
        if (IsDO && Document != null) {
            String s;
            ListIterator jj = LookupParams.listIterator(0);
            while (jj.hasNext()) {
                PLookupParam p = (PLookupParam) jj.next();

                if (p.TblIdx == Parent.MstTblIndex) {
                    s = Parent.IMDB.FldCode(p.TblIdx, p.FldIdx);
                    p.TblIdx = -1;

                    for (int z = 0; z < Parent.UMaster(); z++) {
                        if (Parent.bMaster(z).Code.equals(s)) {
                            p.MstField = Parent.bMaster(z);
                            break;
                        }
                    }
                }

                if (p.PropIdx == -1 && p.PropName.length() > 0) {
                    p.PropIdx = Document.GetPropIndex(p.PropName);
                    if (p.PropIdx < 1)
                        p.PropIdx = Document.GetPropertyIndex(p.PropName);

                    if (p.PropIdx < 1)
                        Parent.MainFrm.DTTObj.AddMsg(2, ((IDPanel) Parent).iGuid, 100, "PQuery.UpdateLookup", "Cannot Find Document Property <" + p.PropName + " in document: " + Document);
                    p.PropName = "";
                }
            }
        }

        for (int i = r1; i <= r2; i++) {

            // In query status a parameter holding several values is looked up once per value
            PLookupParam pMultiCriteria = null;
            String[] values = null;

            // Only the first parameter whose text splits into more than one part drives the
            // per-value lookups. Each part is written temporarily into the field value or table
            // cell, and UpdateLookupRow runs with giro 0, 1, 2 and so on, so later passes append
            // to earlier ones. The original text and value are put back afterwards.
            if (Parent.Status() == 1) {
                ListIterator jj = LookupParams.listIterator(0);
                while (jj.hasNext()) {
                    PLookupParam p = (PLookupParam) jj.next();

                    if (p.Value == null) {
                        if (p.MstField != null) {
                            if (!p.MstField.iMultiCriteria && (p.MstField.Flags & 0x800000) != 0)
                                values = p.MstField.bValues(i).Value.stringValue().split(p.MstField.GetQBESep());
                            else
                                values = p.MstField.bValues(i).Text.split(p.MstField.GetQBESep());
                        } else {
                            String sep = ";";
                            // For a table column the separator is ";", except for data type 12
                            // with maximum length 20, which uses a space.
                            if (Parent.IMDB.GetFldDataType(p.TblIdx, p.FldIdx) == 12 && Parent.IMDB.GetFldMaxLength(p.TblIdx, p.FldIdx) == 20)
                                sep = " ";
                            values = Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0).stringValue().split(sep);
                        }

                        if (values.length > 1) {
                            pMultiCriteria = p;
                            break;
                        }
                    }

                }
            }
            if (pMultiCriteria == null) {

                UpdateLookupRow(i, w, -1);
            } else {
                IDVariant originalValue = null;
                String originalText = null;
                if (pMultiCriteria.MstField != null) {
                    originalText = pMultiCriteria.MstField.bValues(i).Text;
                    originalValue = new IDVariant(pMultiCriteria.MstField.bValues(i).Value);
                } else
                    originalValue = Parent.IMDB.Value(pMultiCriteria.TblIdx, pMultiCriteria.FldIdx, 0);
                for (int j = 0; j < values.length; j++) {
                    if (pMultiCriteria.MstField != null) {
                        pMultiCriteria.MstField.bValues(i).Value = new IDVariant(values[j], IDL.DataType2IDVariantType(pMultiCriteria.MstField.DataType));
                    } else
                        Parent.IMDB.set_Value(pMultiCriteria.TblIdx, pMultiCriteria.FldIdx, 0, new IDVariant(values[j]));
                    UpdateLookupRow(i, w, j);
                }
                if (pMultiCriteria.MstField != null) {
                    pMultiCriteria.MstField.bValues(i).Text = originalText;
                    pMultiCriteria.MstField.bValues(i).Value = originalValue;
                } else
                    Parent.IMDB.set_Value(pMultiCriteria.TblIdx, pMultiCriteria.FldIdx, 0, new IDVariant(originalValue));
            }
        }
    }

    /**
     * Fills the lookup target fields of row riga. giro -1 is a single lookup, 0 the first of
     * several values, and larger numbers append their result to what earlier passes wrote. SQL
     * mode keeps a cache of results per parameter set in LookupValues; document mode loads the
     * lookup document instead.
     */
    private void UpdateLookupRow(int riga, WebEntryPoint w, int giro) {
        boolean found;



        if (IsDO == false) {
            found = false;
            boolean ok = true;
            PLookupValue l = null;

            // Look for a cached lookup result with the same parameter values
            ListIterator ii = LookupValues.listIterator(0);
            // An entry matches when every stored parameter equals the current value at the same
            // position in LookupParams. The cache keeps growing until ClearLookupBuffer empties
            // it.
            while (ii.hasNext()) {
                l = (PLookupValue) ii.next();
                found = true;

                int j = 0;
                ListIterator jj = LookupParams.listIterator(0);
                while (jj.hasNext()) {
                    PLookupParam p = (PLookupParam) jj.next();

                    IDVariant v = (IDVariant) l.ParamList.get(j);
                    if (p.MstField != null) {
                        IDVariant vv = p.MstField.bValues(riga).Value;
                        if (v.equals(vv))
                            j++;

                        else {
                            found = false;
                            break;
                        }
                    } else {
                        IDVariant vv;
                        vv = Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0);

                        if (v.equals(vv))
                            j++;
                        else {
                            found = false;
                            break;
                        }
                    }
                }
                if (found) break;
            }

            if (found == false) {

                l = new PLookupValue();
                LookupValues.add(l);

                // RSParam is rebuilt in LookupParams order, which matches the order of the ?
                // markers produced by PrepareLookup; the same values are kept in the new cache
                // entry.
                RSParam.clear();
                ListIterator jj = LookupParams.listIterator(0);
                while (jj.hasNext()) {
                    PLookupParam p = (PLookupParam) jj.next();
                    IDVariant z;
                    if (p.MstField != null) {
                        z = new IDVariant(p.MstField.bValues(riga).Value);
                        RSParam.add(z);

                        l.ParamList.add(z);
                    } else {
                        z = new IDVariant(Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0));
                        RSParam.add(z);
                        l.ParamList.add(z);
                    }
                }

                // Table substitution mode 1 applies only while this query runs; the finally block
                // puts the original command back.
                String oldSQL = RS.getCommand();
                String newSQL = Parent.MainFrm.HandleTableSubst(oldSQL, 1);
                if (newSQL.equals(oldSQL) == false) {
                    try {
                        RS.setCommand(newSQL);
                    } catch (SQLException sqlex) {
                    }
                }
                ok = true;
                try {
                    w.DTTObj.AddQuery(iGuid, Parent.GetDTTCaption() + " - Update lookup (row " + (riga + 1) + ")", "Update Lookup query", 1536, RS.getCommand());
                    try {
                        int parIdx = 1;
                        Object ParValue;
                        ListIterator pos = RSParam.listIterator();
                        while (pos.hasNext()) {
                            ParValue = pos.next();
                            w.DTTObj.AddParameter(iGuid, Parent.Code, "Param " + parIdx++, (IDVariant) ParValue);
                        }
                    } catch (Exception e) {
                    }
                    InitConnection();
                    RS.execute(RSParam, DB);

                    w.DTTObj.AddDBDataSource(RS, new StringBuffer(RS.getCommand()));

                    w.DTTObj.EndQuery(iGuid);
                    // Only the first row is used, so a result of more than one row is logged.
                    if (RS.RecordCount() > 1)
                        w.DTTObj.AddMsg(2, "", 91, "PQuery.UpdateLookup",
                                "Panel " + Parent.GetDTTCaption() + ": the lookup query returned more than one records (Num Records = " + RS.RecordCount() + ")");



                    if (ok == true) {
                        // In query status, a multiselect combo needs LkeMS to have the same
                        // columns as the lookup result.
                        if (LkeMS == null && IsMultiSelect() && Parent.Status() == 1) {
                            LkeMS = new IDCachedRowSet();

                            LkeMS.setMetaData(RS.getMetaDataCloned());
                        }
                        if (RS.EOF() == false)
                            RS.MoveFirst();
                        if (RS.size() > 0) {
                            // With a target field, the entry stores column 1 as the code and the
                            // decode column as the description. Without one, a multiselect query
                            // stores every column, and other queries store one value per field of
                            // this query, in field order, each read from the field's own column.
                            if (FieldIndex > -1) {
                                l.ValueList.add(RS.Get(1));
                                l.ValueList.add(RS.Get(DecodeColumn > 0 ? DecodeColumn : RS.GetNumFields()));
                            } else {
                                if (IsMultiSelect()) {
                                    for (int i = 0; i < RS.GetNumFields(); i++) {
                                        l.ValueList.add(RS.Get(i + 1));
                                    }
                                }
                                for (int k = 0; k < Parent.UFields(); k++) {
                                    PField f = Parent.bFields(k);
                                    if (f.IdxPanel == Index) {
                                        if (IsMultiSelect()) {
                                            f.GetRSIdx(RS);

                                        } else
                                            l.ValueList.add(RS.Get(f.GetRSIdx(RS)));
                                    }
                                }
                            }
                        }
                        RS.Close();
                    }
                } catch (SQLException e) {
                    w.DTTObj.AddMsg(1, "", 158, "PQuery.UpdateLookup", "Panel " + Parent.GetDTTCaption() + " - Error: " + e.getMessage());
                    w.DTTObj.AddParameter("", "", "SQL", new IDVariant(RS.getCommand()));
                    ok = false;
                } finally {
                    if (newSQL.equals(oldSQL) == false) {
                        try {
                            RS.setCommand(oldSQL);
                        } catch (SQLException sqlex) {
                        }
                    }
                }
            }
            // The first pass empties LkeMS and each pass adds its row, so after a multi-value
            // lookup LkeMS holds one row per value.
            if (LkeMS != null && IsMultiSelect() && Parent.Status() == 1) {
                if (giro <= 0)
                    LkeMS.RemoveAllRows();
                if (l.ValueList.size() > 0)
                    LkeMS.AddRow(l.ValueList);
            }


            if (ok) {
                String old;
                IDVariant NewText;
                IDVariant NewValue;
                // An entry holding exactly two values (code and description) is written to the
                // target field. On appending passes the code is joined with the QBE separator and
                // the text with ComboNameSep: "1"/"One" followed by "2"/"Two" gives "1",
                // separator, "2" and "One", ComboNameSep, "Two". LastValue is kept from before the
                // append.
                if (FieldIndex > -1) {
                    if (l.ValueList.size() == 2) {
                        PField f = Parent.bFields(FieldIndex);

                        IDVariant LastValue = f.bValues(riga).LastValue;
                        NewValue = IDVariant.convertObject(l.ValueList.get(0));
                        NewText = IDVariant.convertObject(l.ValueList.get(1));
                        if (giro > 0) {
                            NewValue = new IDVariant(f.bValues(riga).Value.stringValue() + f.GetQBESep() + NewValue.stringValue());
                            NewText = new IDVariant(f.bValues(riga).Text + w.ComboNameSep + NewText.stringValue());
                        }
                        f.bValues(riga).SetAutoLookupValues(new IDVariant(NewValue), new IDVariant(NewText));

                        if (giro > 0)
                            f.bValues(riga).LastValue = new IDVariant(LastValue);

                        // Outside query status the sort field mirrors the decoded text, and when
                        // the panel's main query is SQL the value is also written into its rowset
                        // row.
                        if (f.SortFld != -1 && Parent.Status() != 1) {
                            Parent.bFields(f.SortFld).bValues(riga).SetNewValue(new IDVariant(NewText));
                            if (Parent.Queries[0].IsDO == false)
                                Parent.Queries[0].WriteUnboundValue(riga, Parent.bFields(f.SortFld));
                        }
                        // A disabled target field invalidates the prepared query, so the next
                        // lookup prepares its Text again.
                        if (f.IsEnabled(riga) == false)
                            LastPreparedQueryIndex = -1;




                    }
                } else {
                    // j walks ValueList in step with this query's fields, so their order must
                    // match the order used when the entry was filled. An empty entry (no record
                    // found) clears the fields instead.
                    int j = 0;
                    PField f;
                    for (int k = 0; k < Parent.UFields(); k++) {
                        f = Parent.bFields(k);
                        if (f.IdxPanel == Index) {
                            if (l.ValueList.size() > 0) {
                                old = f.bValues(riga).Text;

                                IDVariant LastValue = f.bValues(riga).LastValue;

                                if (IsMultiSelect()) {
                                    NewText = IDVariant.convertObject(l.ValueList.get(f.GetRSIdx(null) - 1));
                                } else {
                                    NewText = IDVariant.convertObject(l.ValueList.get(j));
                                }
                                if (giro > 0)
                                    NewText = new IDVariant(f.bValues(riga).Text + w.ComboNameSep + NewText.stringValue());
                                f.bValues(riga).SetValue(new IDVariant(NewText));
                                f.bValues(riga).OrgValue = new IDVariant(f.bValues(riga).Value);
                                if (giro > 0)
                                    f.bValues(riga).LastValue = new IDVariant(LastValue);

                                // RD3Change(0) is raised only when the visible text actually
                                // changed.
                                if (old.equals(f.bValues(riga).Text) == false)
                                    f.bValues(riga).RD3Change(0);
                                if (f.SortFld != -1 && Parent.Status() != 1) {
                                    old = Parent.bFields(f.SortFld).bValues(riga).Text;
                                    Parent.bFields(f.SortFld).bValues(riga).SetNewValue(new IDVariant(NewText));
                                    if (Parent.Queries[0].IsDO == false)
                                        Parent.Queries[0].WriteUnboundValue(riga, Parent.bFields(f.SortFld));
                                    if (old.equals(Parent.bFields(f.SortFld).bValues(riga).Text) == false)
                                        Parent.bFields(f.SortFld).bValues(riga).RD3Change(0);
                                }
                                j++;
                            } else {
                                old = f.bValues(riga).Text;
                                f.bValues(riga).SetValue(new IDVariant());

                                f.bValues(riga).OrgValue = new IDVariant();

                                if (old.equals(f.bValues(riga).Text) == false)
                                    f.bValues(riga).RD3Change(0);
                                if (f.SortFld != -1 && Parent.Status() != 1) {
                                    old = Parent.bFields(f.SortFld).bValues(riga).Text;

                                    Parent.bFields(f.SortFld).bValues(riga).SetNewValue(new IDVariant());

                                    if (Parent.Queries[0].IsDO == false)
                                        Parent.Queries[0].WriteUnboundValue(riga, Parent.bFields(f.SortFld));

                                    if (old.equals(Parent.bFields(f.SortFld).bValues(riga).Text) == false)
                                        Parent.bFields(f.SortFld).bValues(riga).RD3Change(0);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Document mode: the lookup document is cleared and its key properties are set from
            // the parameters. It is loaded only when the key is complete and at least one key
            // property came from a panel field.
            boolean InternalReferenceFound = false;
            boolean InternalPKFound = false;

            if (Document != null) {
                DOMDObj MD = Document.GetMD();
                Document.Clear();

                ListIterator jj = LookupParams.listIterator();
                while (jj.hasNext()) {
                    PLookupParam p = (PLookupParam) jj.next();

                    if (p.Value == null) {
                        IDVariant v;
                        if (p.MstField != null) {
                            v = p.MstField.bValues(riga).Value;
                            if (p.MstField.IsExtended && p.MstField.IDLista.length() > 0) {
                                int j = Document.GetPropertyIndex("DO_LISTID", true, true, true, true);

                                if (j > 0)
                                    Document.SetPropByIndex(j, new IDVariant(p.MstField.IDLista));
                            }
                        } else
                            v = Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0);
                        // Null values are not written. A value set from a panel field marks an
                        // internal reference, and one set on a key property marks an internal key.
                        if (p.PropIdx > 0 && v.Type != 0) {

                            Document.SetPropByIndex(p.PropIdx, v);
                            if (p.MstField != null) {
                                InternalReferenceFound = true;
                                if (MD.GetProp(p.PropIdx).PK)
                                    InternalPKFound = true;

                            }
                        }
                    } else {

                        Document.SetPropByIndex(p.PropIdx, p.Value);
                    }
                }
                // The key counts as complete when a DO_CODE property has a value, or when every
                // empty key property appears in the column list returned by GetMasterQuery.
                boolean FullPK = true;
                for (int i = 1; i <= MD.GetNumProp(); i++) {
                    DOMDProp mdp = MD.GetProp(i);
                    if ("DO_CODE".equals(mdp.Concept) && Document.GetPropByIndex(i).Type != 0) {
                        FullPK = true;
                        break;
                    }
                    if (FullPK && mdp.PK && Document.GetPropByIndex(i).Type == 0) {
                        String[] SQLText = new String[6];
                        LinkedList ColAss = new LinkedList();
                        Document.GetMasterQuery(SQLText, new IDVariant(), ColAss);

                        if (ColAss.indexOf(Integer.valueOf(mdp.Index)) == -1)
                            FullPK = false;
                    }
                }
                // When the document reports Updated, the constant parameter values are written
                // again before the lookup values are loaded.
                if (FullPK && InternalPKFound) {
                    if (Document.Updated()) {
                        jj = LookupParams.listIterator(0);
                        while (jj.hasNext()) {
                            PLookupParam p = (PLookupParam) jj.next();
                            if (p.Value != null && p.PropIdx > 0)
                                Document.SetPropByIndex(p.PropIdx, p.Value);
                        }
                    }
                    if (InternalReferenceFound)
                        Document.LoadLookupValues(true);
                } else {
                    // An incomplete key leaves the document empty. The warning is skipped in query
                    // status and for empty rows, where a missing key is expected.
                    Document.Clear();
                    boolean isEmptyRow = false;

                    if (Parent.IsDO() && Parent.Status() != 3)
                        isEmptyRow = Parent.GetDocument(riga) == null;
                    else
                        isEmptyRow = Parent.IsNewRow(riga) && !Parent.IsRowModified(riga);

                    if (Parent.Status() != 1 && isEmptyRow == false) {
                        w.DTTObj.AddMsg(2, "", 88, "PQuery.UpdateLookup", "Panel " + Parent.GetDTTCaption() + ": the lookup query was not performed for row " + (riga + 1) + " because the primary key is non complete.");
                    }
                }
                // The multiselect rowset gets one column per property that has a DBCode or IOTCode
                // and a data type other than 10, typed through the mapping below; data types the
                // mapping does not list keep their own number.
                if (IsMultiSelect() && Parent.Status() == 1) {
                    if (LkeMS == null) {
                        LkeMS = new IDCachedRowSet();
                        LinkedList cols = new LinkedList();
                        for (int i = 1; i <= MD.GetNumProp(); i++) {
                            DOMDProp mdp = MD.GetProp(i);
                            if (((mdp.DBCode != null && mdp.DBCode.length() > 0) ||
                                    mdp.IOTCode.length() > 0) && mdp.DataType != 10) {
                                cols.add(new Integer(i));
                            }
                        }
                        try {
                            RowSetMetaDataImpl RSMD = new RowSetMetaDataImpl();
                            RSMD.setColumnCount(cols.size());

                            // Map document property data types to JDBC column types
                            for (int i = 0; i < cols.size(); i++) {
                                DOMDProp mdp = MD.GetProp((Integer) cols.get(i));
                                RSMD.setColumnName(i + 1, mdp.ObjTag);
                                int dt = mdp.DataType;
                                switch (dt) {
                                    case 1:
                                        dt = java.sql.Types.INTEGER;
                                        break;
                                    case 2:
                                        dt = java.sql.Types.DOUBLE;
                                        break;
                                    case 3:
                                        dt = java.sql.Types.DECIMAL;
                                        break;

                                    case 4:
                                        dt = java.sql.Types.DECIMAL;
                                        break;

                                    case 5:
                                        dt = java.sql.Types.VARCHAR;
                                        break;

                                    case 6:
                                        dt = java.sql.Types.DATE;
                                        break;

                                    case 7:
                                        dt = java.sql.Types.DATE;
                                        break;

                                    case 8:
                                        dt = java.sql.Types.DATE;
                                        break;

                                    case 9:
                                        dt = java.sql.Types.VARCHAR;
                                        break;
                                    case 10:
                                        dt = java.sql.Types.BLOB;
                                        break;

                                    case 11:
                                        dt = java.sql.Types.BOOLEAN;
                                        break;

                                    case 12:
                                        dt = java.sql.Types.VARCHAR;
                                        break;

                                    default:
                                        break;
                                }
                                RSMD.setColumnType(i + 1, dt);
                            }


                            LkeMS.setMetaData(RSMD);
                        } catch (Exception e) {
                        }
                    } else if (giro <= 0)
                        LkeMS.RemoveAllRows();

                    // A row is added only when a panel field supplied a key, that is, when a real
                    // record was loaded.
                    if (InternalPKFound) {
                        LinkedList ValueList = new LinkedList();
                        for (int i = 1; i <= MD.GetNumProp(); i++) {
                            DOMDProp mdp = MD.GetProp(i);
                            if (((mdp.DBCode != null && mdp.DBCode.length() > 0) ||
                                    mdp.IOTCode.length() > 0) && mdp.DataType != 10) {
                                ValueList.add(Document.GetPropByIndex(i));
                            }
                        }
                        LkeMS.AddRow(ValueList);
                    }
                }
                // With a target field, the code and description come from the document's
                // auto-lookup values and are appended on later passes as in SQL mode.
                if (FieldIndex > -1) {
                    PField f = Parent.bFields(FieldIndex);
                    IDVariant LastValue = f.bValues(riga).LastValue;

                    IDVariant NewValue = Document.GetAutoLookupCode();
                    IDVariant NewText = Document.GetAutoLookupDescription();
                    if (giro > 0) {
                        NewValue = new IDVariant(f.bValues(riga).Value.stringValue() + f.GetQBESep() + NewValue.stringValue());
                        NewText = new IDVariant(f.bValues(riga).Text + w.ComboNameSep + NewText.stringValue());
                    }
                    f.bValues(riga).SetAutoLookupValues(new IDVariant(NewValue), new IDVariant(NewText));

                    if (giro > 0)
                        f.bValues(riga).LastValue = new IDVariant(LastValue);
                } else {
                    PField f;
                    for (int k = 0; k < Parent.UFields(); k++) {
                        f = Parent.bFields(k);
                        if (f.IdxPanel == Index) {
                            String old = f.bValues(riga).Text;
                            IDVariant LastValue = f.bValues(riga).LastValue;
                            // After ExtendLookup has switched to a linked document, only its name
                            // is shown. Otherwise SetDOBuffer fills the field and receives giro.
                            if (PreviuosDocument != null) {
                                f.bValues(riga).SetValue(new IDVariant((giro > 0 ? f.bValues(riga).Text + w.ComboNameSep : "") + Document.GetName()));

                            } else
                                f.SetDOBuffer(riga, Document, this, giro);
                            if (giro > 0)
                                f.bValues(riga).LastValue = new IDVariant(LastValue);

                            if (old.equals(Parent.bFields(k).bValues(riga).Text) == false)
                                Parent.bFields(k).bValues(riga).RD3Change(0);
                        }
                    }
                }
            }
        }
    }

    //
    private void PrepareLookup(int TxtIndex) {
        // Turns each ~~name~~ of Text[TxtIndex] into a ? marker and builds LookupParams in the
        // same order. A name like "T.F" (split at the last dot) refers to a table column, and a
        // plain name to a master field. For "c = ~~T.F~~ and d = ~~CODE~~", the first parameter
        // reads column F of table T and the second the field coded CODE. Text itself is not
        // changed; only RS gets the new command. Document mode just marks the query prepared.
        int p1;
        int p2;
        if (IsDO) {
            QueryOK = true;
            return;
        }

        LastPreparedQueryIndex = TxtIndex;
        LookupParams.clear();

        p1 = -1;
        String SQL = Text[TxtIndex];
        boolean ancora = true;
        // Replace each ~~name~~ placeholder with a ? parameter
        while (p1 >= 0 || ancora) {
            ancora = false;
            // After a replacement p1 points at the new ?, so the next search continues right after
            // it.
            p1 = SQL.indexOf("~~", p1 + 1);
            p2 = SQL.indexOf("~~", p1 + 1);
            if (p1 >= 0 && p2 >= 0) {
                String s = SQL.substring(p1 + 2, p2);
                SQL = SQL.substring(0, p1) + "?" + SQL.substring(p2 + 2);
                int pp = s.lastIndexOf(".");
                PLookupParam newpar = new PLookupParam();
                LookupParams.add(newpar);
                // The field index is looked up only when the table code resolves, and type, length
                // and scale are read only for a resolved column.
                if (pp >= 0) {
                    newpar.TblIdx = Parent.IMDB.TblByCode(s.substring(0, pp), Parent.MainFrm);
                    if (newpar.TblIdx > -1) {
                        newpar.FldIdx = Parent.IMDB.FldByCode(newpar.TblIdx, s.substring(pp + 1));
                    }
                    if (newpar.FldIdx > -1) {
                        newpar.DataType = Parent.IMDB.GetFldDataType(newpar.TblIdx, newpar.FldIdx);
                        newpar.MaxLength = Parent.IMDB.GetFldMaxLength(newpar.TblIdx, newpar.FldIdx);
                        newpar.vScale = Parent.IMDB.GetFldScale(newpar.TblIdx, newpar.FldIdx);
                    }
                } else {
                    for (int i = 0; i < Parent.UMaster(); i++) {
                        if (Parent.bMaster(i).Code.equals(s)) {
                            newpar.MstField = Parent.bMaster(i);
                            break;
                        }
                    }
                }
            }
        }
        try {
            RS.setCommand(DB.ApplySubstitutions(SQL));
        } catch (Exception e) {
        }

        QueryOK = true;
    }

    //
    boolean DeleteRecord(WebEntryPoint w) {
        // Deletes the record shown on panel row AttR, which is record ActualPosition+AttR. At
        // position 11 with AttR 2 that is record 13; with only 12 records the call returns false
        // without touching anything.
        boolean ok = true;
        Object DelBookmark = null;

        if (ActualPosition + Parent.AttR > RecordCount()) {
            return false;
        }

        if (IsDO) {
            IDDocument d = Parent.GetDocument();
            DelBookmark = d;
            IDVariant LockInfo = new IDVariant();
            // Document mode needs the lock. A master document is validated and saved at once,
            // while a non-master document without a collection is just detached from the panel.
            // The Deleted flag is cleared again on failure.
            boolean HasLock = d.GetLock(9999, "", LockInfo);
            if (HasLock) {
                d.set_Deleted(true);
                if (IsMasterDO) {
                    try {
                        ok = d.Validate(0, 9999, true);
                        if (ok) {
                            ok = d.SaveToDB();
                        }
                    } catch (Exception e) {
                        ok = false;
                    }
                    if (!ok) {
                        Parent.DumpDocErrors(d, Parent.AttR, false, null);
                        Parent.FireDBError(new IDVariant(true), new IDVariant(true), null, 3, d.GetFailedDoc());
                    }
                } else if (IDColl == null) {
                    Parent.SetDocument(null);
                }
                if (!ok) {
                    d.set_Deleted(false);
                } else {
                    RefreshAllLookups();
                }
                if (IDColl != null) {
                    // Deleted documents are purged only from template-loaded collections.
                    if (ok && DocTempl != null) {
                        IDColl.PurgeDeleted();
                    }
                    Parent.UpdateDynRows(RecordCount());
                }
            } else {
                d.ClearErrors();
                d.AddDocError(LockInfo.stringValue());
                Parent.DumpDocErrors(d, Parent.AttR, false, null);
                ok = false;
            }
        } else if (IMDBDataSource > -1) {
            // In-memory mode deletes through the primary table after synchronising its rows.
            IMDBAbsolutePosition(ActualPosition + Parent.AttR);
            DelBookmark = new Integer(Parent.IMDB.GetRowBookMark(IMDBDataSource, 10));
            Parent.IMDB.SynchronizeRows(IMDBDataSource, 10, 10);
            Parent.IMDB.TblDelete(IMDBPrimaryTable, 10);
        } else { // External DB source
            try {
                // GotoAbsolute maps the panel position through LookupRows, and the table name
                // tells acceptChanges where to write.
                GotoAbsolute(ActualPosition + Parent.AttR);
                DelBookmark = new Integer(RS.BookMark());
                RS.setTableName(DB.ApplySubstitutions(MstTableName));
                RS.deleteRow();
                InitConnection();
                RS.acceptChanges(DB.getConnection());
                // The permutation loses the deleted entry, and every rowset row after the deleted
                // one shifts down by one: with [3,1,2], deleting position 2 (rowset row 1) gives
                // [2,1].
                if (LookupRows != null) {
                    int delRow = ActualPosition + Parent.AttR - 1;
                    int[] OldLookupRows = LookupRows;
                    LookupRows = new int[OldLookupRows.length - 1];
                    System.arraycopy(OldLookupRows, 0, LookupRows, 0, delRow);
                    System.arraycopy(OldLookupRows, delRow + 1, LookupRows, delRow, OldLookupRows.length - delRow - 1);
                    // Fix the index also
                    for (int i = 0; i < LookupRows.length; i++) {
                        if (LookupRows[i] > OldLookupRows[delRow]) {
                            LookupRows[i]--;
                        }
                    }
                }
            } catch (SQLException s) {
                // Deleting failed for database
                ok = false;
                Parent.FireDBError(new IDVariant(true), new IDVariant(false), s, 3, null);
            }
            // If deleting failed, restore
            if (!ok) {
                try {
                    // After a failed delete the row is refreshed.
                    RS.refreshRow();
                } catch (Exception e) {
                }
            } else {
                if (IMDBDataSource == -1) {
                    RefreshAllLookups();
                }
                Parent.UpdateDynRows(RecordCount());
            }
            // Throw out cached blob
            if (ok) {
                // The cache entry of the deleted row is dropped and later bookmarks shift down by
                // one; ii-- keeps the loop on the entry that slid into the removed slot. Only the
                // rowset branch reaches this cleanup.
                for (int ii = 0; ii < BlobCache.size(); ii++) {
                    PBlobCache b = (PBlobCache) BlobCache.get(ii);
                    if (b.BookMark.equals(DelBookmark)) {
                        BlobCache.remove(ii--); // ii-- !!!
                    } else if (!IsDO && IMDBDataSource == -1 && ((Integer) b.BookMark).intValue() > ((Integer) DelBookmark).intValue()) {
                        b.BookMark = new Integer(((Integer) b.BookMark).intValue() - 1);
                    }
                }
            }
        }
        return ok;
    }

    //
    void RefreshAllLookups() {
        // Passes the master table name and the table of the document class to
        // MainFrm.RefreshAllLookups. The first document is read with the collection cursor saved
        // and restored, so the current row does not move.
        if (Parent.MainFrm == null) {
            return;
        }
        String DOTableName = "";
        if (IDColl != null && IDColl.Count() > 0) {
            int oldpos = IDColl.AbsolutePosition();
            IDColl.MoveFirst();
            IDDocument d = IDColl.GetAt();
            IDColl.set_AbsolutePosition(oldpos);
            if (d != null && d.GetMD() != null) {
                DOTableName = d.GetMD().DBCode;
            }
        } else if (Document != null && Document.GetMD() != null) {
            DOTableName = Document.GetMD().DBCode;
        }
        Parent.MainFrm.RefreshAllLookups(MstTableName, DOTableName);
    }

    //
    boolean RefreshQuery(WebEntryPoint w) {
        // Runs the current SQL again with the current RSParam, without rebuilding it, keeping the
        // sort keys and clearing the lookup caches. In-memory sources need nothing, and document
        // mode repeats FindData and then returns to the old position.
        boolean ok = true;
        String oldSQL, newSQL;

        if (IMDBDataSource > -1) {
            return true; // No SQL
        }

        if (IsDO) {
            if (DocTempl != null) {
                int oldpos = ActualPosition;
                FindData(w, false);
                ScrollTo(oldpos);
            }
            if (IDColl != null) {
                Parent.UpdateDynRows(RecordCount());
            }
            return true; // Nothing more to do for document sources
        }

        // Apply table substitutions for this refresh only, the original command is restored afterwards
        oldSQL = RS.getCommand();
        newSQL = Parent.MainFrm.HandleTableSubst(oldSQL, 0);
        if (newSQL.equals(oldSQL) == false) {
            try {
                RS.setCommand(newSQL);
            } catch (SQLException sqlex) {
            }
        }

        try {
            RS.close();
            InitConnection();
            // When MaxRows has changed since FindData, the command is rebuilt from LastSQL with
            // the new limit.
            if (LastSQL.length() > 0 && RS.getMaxRows() != MaxRows) {
                DB.MaxRows = MaxRows;
                RS.setCommand(DB.ApplySubstitutions(LastSQL));
                RS.setMaxRows(MaxRows);
            }

            w.DTTObj.AddQuery(iGuid, Parent.GetDTTCaption() + " - Refresh query", "Panel find data", 1536, RS.getCommand());
            try {
                int parIdx = 1;
                ListIterator pos = RSParam.listIterator();
                while (pos.hasNext()) {
                    IDVariant ParValue = (IDVariant) pos.next();
                    w.DTTObj.AddParameter(iGuid, Parent.Code, "Param " + (parIdx++), ParValue);
                }
            } catch (Exception e) {
            }

            RS.execute(RSParam, DB);
            if (LookupRows != null) {
                LookupRows = null;
                CursorPos = 1;
            }
            // Start immediately the sort, if required
            if (!RSEOF()) {
                StartSort();
                GotoFirst();
            }
            w.DTTObj.AddDBDataSource(RS, new StringBuffer(RS.getCommand()));
            w.DTTObj.EndQuery(iGuid);
            // Lookup caches of queries 1 and up are cleared, with the same selection
            // DoUpdateLookups uses, so the next fill queries them afresh.
            for (int i = 1; i < Parent.UQueries(); i++) {
                if (Parent.bQueries(i).FieldIndex == -1) {
                    Parent.bQueries(i).ClearLookupBuffer();
                } else {
                    if ((Parent.bFields(Parent.bQueries(i).FieldIndex).Flags & 0x800000) != 0) {
                        Parent.bQueries(i).ClearLookupBuffer();
                    }
                }
            }
            BlobCache.clear();
            ClearUnboundData();
        } catch (Exception s) {
            ok = false;
            // A null command means FindData never ran; other errors only make the method return
            // false.
            if (RS.getCommand() == null) {
                w.DTTObj.AddMsg(1, ((IDPanel) Parent).iGuid, 80,
                        "PQuery.RefreshQuery",
                        "Panel " + Parent.GetDTTCaption() + ": Recordset not initialized. Use FindData first.");
            }
        } finally {
            if (newSQL.equals(oldSQL) == false) {
                try {
                    RS.setCommand(oldSQL);
                } catch (SQLException sqlex) {
                }
            }
        }

        Parent.UpdateDynRows(RecordCount());

        return ok;
    }

    //
    void ClearLookupBuffer() {
        // Drops cached lookup results and forces the next lookup to prepare its text again.
        LookupValues.clear();
        LastPreparedQueryIndex = -1;
    }
    
    // Update Records to database
    boolean UpdateRecords(WebEntryPoint w)
    {
        // Writes every modified panel row back to the source. Panel row i maps to record ap+i, and
        // a row beyond the record count nr is an insert. The BeforeInsert/AfterInsert or
        // BeforeUpdate/AfterUpdate events fire for each row, and BeforeCommit/AfterCommit fire
        // around the loop. Returns false after any database error, and FireDBError decides whether
        // the loop continues.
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
        if( Cancel.isTrue() )
            {
            w.DTTObj.AddMsg(3, "", 92, "PQuery.UpdateRecords", 
                    "Panel " + Parent.GetDTTCaption() + ": update records canceled");
            return false;
            }
        int RowsUpdated = 0, RowsError = 0;
        RetVal = true;
        int ap = ActualPosition;
        int nr = RecordCount();
        if (IDColl != null)
            IDColl.set_UIMode(true);
        RowChanging:
        for(i = 0; i < Parent.NumRows; i++)
            {
            flInsertFalied = false;
            try
                {
                // Only existing records are navigated, the first with an absolute move and later
                // ones with next.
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
                // A row is written when any master value is Modified; a new row must also have
                // some non-empty text.
                for(j = 0; j < Parent.UMaster(); j++)
                    {
                    modif = modif || Parent.bMaster(j).bValues(i).Modified;
                    flRowEmpty = flRowEmpty &&
                        Parent.bMaster(j).bValues(i).Text.length() == 0;
                    }
                // With panel flag 0x200, an empty new document row still goes through the insert
                // path, with the first master field's Modified flag cleared.
                if (IsDO && ((Parent.Flags & 0x200) != 0) &&
                        flRowEmpty && ap+i > nr)
                	{
                	flRowEmpty = false;
                	Parent.bMaster(0).bValues(i).Modified = false;
                	}
                if ( modif && (!flRowEmpty || ap+i <= nr) )
                    {
                    Parent.ValidatingRow = i;
                    // The row's values are pushed into the master table before the events run, so
                    // handlers see them there.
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
                                // A create handler must add a document to the collection. An
                                // unchanged count marks the insert as failed, but the row is still
                                // processed.
                                oldIDCollCount = IDColl.Count();
                                Parent.FireCreateDocument(IDColl, MstTableName);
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
                                flInsertFalied = true;
                            	}
                            }
                    else if ( IMDBDataSource == -1 )
                        {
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
                            // Each master field with a PriIdx is linked to that column of the
                            // primary table.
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
                                    // Event handlers may have changed the master table, so a
                                    // differing value is logged and then copied into the row
                                    // buffer.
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
                        // An empty autoincrement field gets the value returned by AIQuery, and 1
                        // if that still leaves it empty.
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
                                aifld.bValues(i).SetNewValue(new IDVariant((long)1));
                                w.DTTObj.AddMsg(3, "", 96, "PQuery.UpdateRecords", 
                                        "Panel " + Parent.GetDTTCaption() + 
                                        ": empty autoincrement field substituted with 1");
                                }
                            }
                        // Start updating document
                        if ( IsDO )
                            {
                            // A failed insert leaves no document. Otherwise the row's document is
                            // locked and a transaction opened; without the lock no value is
                            // written.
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
                                // Data type 10 values are written to a rowset only as null, when
                                // their text is empty; otherwise they are left alone.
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
                                            // A property index below 1 is written by code, and
                                            // only for named fields.
                                            doidx = Parent.bMaster(j).GetDOIdx(Document);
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
                                            if( flInsert )
                                                oldv = new IDVariant();
                                            else
                                                oldv = RS.Get(f.GetRSIdx(RS));
                                            // Glb.GetTI turns the buffer value into the stored
                                            // form using the field's transformation, starting from
                                            // the old column value on updates. Unbound fields are
                                            // not written.
                                            vv = Glb.GetTI(oldv, f.bValues(i).Value, f.Transformation,f.TrFormat, f.TrOffset, f.MaxLength);
                                            if ( !Parent.bMaster(j).Unbound )
                                            	RS.Set(Parent.bMaster(j).GetRSIdx(RS), vv);
                                            }
                                        else
                                            Parent.IMDB.set_Value(IMDBDataSource, Parent.bMaster(j).GetIMDBIdx(), 10, Parent.bMaster(j).bValues(i).Value);
                                // An insert typed on a row more than one past the last record
                                // lands right after that record, so both rows are flagged. With ap
                                // 1 and 3 records, typing on row index 5 (ap+i = 6 > 4) places the
                                // record at row index 3.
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
                            // The rowset writes only through acceptChanges with the table name
                            // set. After an insert the cursor goes to the last row, where the new
                            // record sits.
                            RS.setTableName(DB.ApplySubstitutions(MstTableName));
                            if( flInsert )
                                RS.insertRow();
                            else
                                RS.updateRow();
                            RS.moveToCurrentRow();
                            InitConnection();                             
                            RS.acceptChanges(DB.getConnection());
                            if (flInsert)
                            {
                                NeedSort = true;
                                RS.MoveLast();
                            }
                            if( aifld != null && flInsert )
                                {
                                // Database types 128 and 256 read the last inserted value as type
                                // 16. A sequence code, when set, is used instead of the table and
                                // field.
                                dbt = DBType;
                                if ( dbt == 128 || dbt == 256 )
                                    dbt = 16;
                                if (SeqCode != null)
                                    liv = Glb.GetLIV(DB, dbt, DB.ApplySubstitutions(SeqCode),"");
                                else
                                    liv = Glb.GetLIV(DB, dbt, DB.ApplySubstitutions(MstTableName), aifld.Code);

                                // A positive value is written into the autoincrement column and
                                // recorded as its original value. On type 65536, a column type of
                                // 0 is set to INTEGER first.
                                if( liv.intValue() > 0 )
                                    {
                                    FldIdx = aifld.GetRSIdx(RS);
                                    if ( dbt == 65536 )
                                        {
                                        RSMD = (RowSetMetaDataImpl)RS.getMetaData();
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
                                // Stored values are read back into the master table and the field
                                // buffers through Glb.GetTD, so generated keys appear in the
                                // panel. The autoincrement field is flagged to be sent again.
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
                                // If reading back fails, the master table's modified marks are
                                // reset.
                                if ( Parent.MstTblIndex > -1 )
                                    Parent.IMDB.TblResetModified(Parent.MstTblIndex, -1);
                                }
                            } // Update memory and set original
                        if ( flInsert )
                            Parent.FireAfterInsert();
                        else
                            Parent.FireAfterUpdate();
                        RowsUpdated++;
                        // Document mode commits the transaction, validates the document and
                        // reports its errors on the row. Without the lock, the lock message
                        // becomes the document error.
                        if ( IsDO )
                            {
                            if ( Document != null )
                                {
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
                                if ( Document.Deleted() )
                                    Parent.ClearRD3Cache(ActualPosition+i);
                                }
                            else
                            if (flInsertFalied && ((Parent.Flags & 0x200) != 0) &&
                            		IDColl != null && IDColl.Parent() != null)
                            	{
                            	// A failed insert under a parent document, with panel flag 0x200,
                            	// checks the parent's lock and shows its message when the lock is
                            	// refused.
                            	IDVariant s = new IDVariant();
                            	if (!IDColl.Parent().GetLock(9999, "", s))
                            	    {
                            	    ((IDPanel)Parent).Parent.SetMessage(Parent, 3, s.stringValue(),
                            	            "", "VAL", Parent.NumRows>1?i+1:0, false);
                                    }
                            	}
                            }
                        } // cancel end
                    // Modified flags are cleared even when an event cancelled the row, so it is
                    // not retried; a database error skips this step.
                    for( j = 0; j < Parent.UMaster(); j++ )
                        Parent.bMaster(j).bValues(i).Modified = false;
                    } // row modified if end
                } // try end
            catch (SQLException s)
                {
                w.DTTObj.AddMsg(1, "", 97, "PQuery.UpdateRecords", 
                        "Panel " + Parent.GetDTTCaption() + ": DB error while updating records (Error = " + s.getMessage() + ")");
                RowsError++;
                RetVal = false;
                // Cancel starts true, so the loop stops unless the DBError handler sets it to
                // false.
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
            // After an error the rowset drops the pending changes of its current row.
            try
                {
                RS.moveToCurrentRow();
                RS.restoreOriginal();
                } // try end
            catch (SQLException s){}
            }
        try  // extend lookup rows to the new record count
            {
            // Inserted rows are appended to the end of the permutation in rowset order: length 5
            // with 7 records gains entries 6 and 7.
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
                // The cursor is put back on the first shown record, or on the last record if that
                // position no longer exists.
                RS.MoveLast();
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

        // AfterCommit is skipped only for a master document panel during a final update.
        if ( !IsDO || !IsMasterDO || !Parent.FinalUpdate )
            {
            w.DTTObj.AddMsg(3, ((IDPanel)Parent).iGuid, 59, "IDPanel.FireAfterCommit", 
                    "Panel " + Parent.GetDTTCaption() + ": Fire AfterCommit Event");
            ((IDPanel)Parent).Parent.AfterCommit(Parent, new IDVariant(RowsUpdated), new IDVariant(RowsError));
            }
        UpdateIMDB(Parent.AttR, true, false, false);
        // Other lookups are refreshed only after a non-IMDB save that changed rows.
        if( IMDBDataSource == -1 && RowsUpdated>0 )
            RefreshAllLookups();
        Parent.UpdateDynRows(RecordCount());
        return RetVal;
    }

    /**
     * Rebuilds row 0 of the panel's master table for panel row AttR. All its fields are emptied;
     * then, with flValues, they are filled from the source record and overlaid with the row's
     * buffer values, which therefore win. Returns whether the source record was available. bRepos
     * moves the source to that record first, and bNotify fires OnChangeRow.
     */
    boolean UpdateIMDB(int AttR, boolean flValues, boolean bNotify, boolean bRepos)
    {
        int i, idx;
        IDVariant      vv;
        boolean             oValues = flValues;
        PField   pf;

        // Without a master table nothing is copied, but a document panel still notifies.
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
            // No record is read when there is no document, no collection, the collection is at its
            // end, the rowset is empty or the row is past the record count.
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
                        // flValues goes false first, so a failed move leaves it false.
                        flValues = false;
                        GotoAbsolute(ActualPosition+AttR);
                        flValues = true;
                        }
                    catch (Exception s){}
        // The buffer overlay depends only on the caller's flValues, so it also runs when the
        // source record was missing.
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
        // Compares each ~~TABLE.FIELD~~ parameter with the master-table cell it names. When any
        // differs, RSParam is rebuilt from all current values and the QBE tail is dropped. Returns
        // true only if a rebuild happened and some parameter's table was modified (or
        // ForceModified is set). The first call after QueryOK went false prepares the text and
        // rebuilds RSParam whenever there are parameters. In-memory mode only reports whether the
        // data table changed.
        PQueryParam   pq;
        int            j;
        ListIterator       ii, jj;
        boolean             NewQuery, ModQuery;

        NewQuery = false;
        ModQuery = false;
        if( IMDBDataSource > -1 )
            return Parent.IMDB.TblModified(IMDBDataSource, 1) || ForceModified;
        if( !QueryOK )
            {
            PrepareParam();
            NewQuery = QueryParameters.size() > 0;
            }
        j = 0;
        for( ii = QueryParameters.listIterator(0); ii.hasNext(); )
            {
            pq = (PQueryParam) ii.next(); 
            // Unresolved parameters never change.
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
            RSParam.clear();
            NumQBEParameters = 0;
            for( jj = QueryParameters.listIterator(0); jj.hasNext(); )
                {
                pq = (PQueryParam) jj.next();
                RSParam.add(pq.AttValue);
                }
            }
        return NewQuery && ModQuery;
    }
    
    /**
     * Non-QBE preparation, which rewrites Text[0] to Text[2] in place.
     */
    private void PrepareParam()
    {
        PrepareParam(false, null);
    }
    
    // Replaces the ~~TABLE.FIELD~~ placeholders with "?" parameters, or with literal values in QBE mode
    private void PrepareParam(boolean flQBE, IDVariant SQL)
    {
        // Without flQBE, each ~~TABLE.FIELD~~ becomes ?, a PQueryParam holding the current value
        // is appended to QueryParameters, and the rewritten text is stored back. With flQBE the
        // text held in SQL is processed instead: resolved placeholders become SQL literals through
        // Glb.ToSql and unresolved ones stay. The result goes back into SQL, and the method
        // returns after the first non-null Text entry.
        PQueryParam pq;
        int         open,close,pp;
        String      SQLText,s;
        boolean     ancora;

        for (int i=0; i<=2; i++)
        {
            if (Text[i] != null)
            {
                open  = -1;
                close = -1;
                if (!flQBE)
                    SQLText = Text[i];
                else
                    SQLText = SQL.stringValue();

                ancora = true;
                while (ancora || (open>-1 && close>-1))
                {
                    ancora = false;
                    // After a replacement, open points at the ?, so the search goes on right after
                    // it; in QBE mode the search moves one character past the old opening.
                    open = SQLText.indexOf("~~",open+1);
                    close = SQLText.indexOf("~~", open + 1);
                    if (open<0 || close<0)
                        break;
                    s = SQLText.substring(open +2 ,close);
                    if (!flQBE)
                        SQLText = SQLText.substring(0, open) + "?" + SQLText.substring(close + 2);
                    pq = new PQueryParam();
                    if (!flQBE)
                        this.QueryParameters.add(pq);
                    pp = s.lastIndexOf(".");
                    if (pp>=0)
                    {
                        pq.TblIdx = this.Parent.IMDB.TblByCode(s.substring(0, pp), this.Parent.MainFrm);
                        if (pq.TblIdx>-1)
                            pq.FldIdx = this.Parent.IMDB.FldByCode(pq.TblIdx, s.substring(pp + 1));    
                    }
                    if (pq.FldIdx>-1)
                    {
                        pq.AttValue  = this.Parent.IMDB.Value(pq.TblIdx, pq.FldIdx, 0);
                        pq.DataType  = this.Parent.IMDB.GetFldDataType(pq.TblIdx, pq.FldIdx);
                        pq.MaxLength = this.Parent.IMDB.GetFldMaxLength(pq.TblIdx, pq.FldIdx);
                        pq.vScale    = this.Parent.IMDB.GetFldScale(pq.TblIdx, pq.FldIdx);
                        if (flQBE)
                            SQLText = SQLText.substring(0, open) + Glb.ToSql(pq.AttValue, DBType, DB) + SQLText.substring(close + 2);
                    }
                }
                if (!flQBE)
                    this.Text[i] = SQLText;
                else
                {
                    SQL.set(new IDVariant(SQLText));
                    this.QueryOK=true;
                    return;
                }
            }
        }
        // QueryOK true tells UpdateParam and FindData that the placeholders are already in RSParam
        // form.
        this.QueryOK=true;
    }

    /**
     * Returns the BlobNum for field FldIndex on the current record, reusing the entry with the
     * same field and bookmark. The bookmark is the document itself in document mode and the row
     * bookmark otherwise, so the caller must position the source first. A new entry gets a random
     * number from 1 to 1000000000, the byte size and the header-derived extension; a null value
     * gives size 0.
     */
    int GetBlobFromCache(int FldIndex, int RSIndex, int MaxSize)
    {  
        PBlobCache  b;
        Object      BookMark=null;
        ListIterator ii;
        IDVariant  blob;

        b = null;
        BookMark=null;
        if (this.IsDO)
        {
            if (this.IDColl!=null)
                BookMark = this.IDColl.GetAt();
            else
            if (this.Document!=null)
                BookMark = this.Document;
        }
        else
        if (this.IMDBDataSource > -1)
            BookMark = new Integer(this.Parent.IMDB.GetRowBookMark(this.IMDBDataSource,10));
        else
            try{BookMark = new Integer(this.RS.BookMark());}catch(SQLException s){}

        blob = null;
        if (this.IsDO)
        {
            if (RSIndex<1)
            {
                if (this.Parent.Fields[FldIndex].IsNamed)
                    blob = ((IDDocument)BookMark).GetNamedPropertyValue(this.Parent.Fields[FldIndex].Code);
                else
                    blob = new IDVariant();
            }
            else
                blob = ((IDDocument)BookMark).GetPropByIndex(RSIndex);
        }
        else
        if (this.IMDBDataSource > -1)
            blob = this.Parent.IMDB.Value(this.IMDBDataSource,RSIndex,10);
        else
            try{blob = this.RS.Get(RSIndex);}catch(SQLException s){}     
        
        ii = this.BlobCache.listIterator(0);
        while (ii.hasNext())
        {
            b = (PBlobCache) ii.next();
            if (b.FldIndex == FldIndex)
            {
                if (b.BookMark.equals(BookMark))
                {   
                    // An existing entry whose value has become null is marked empty but keeps its
                    // number.
                    if (blob.Type==0)
                    {
                        b.IsValid=0;
                        b.MimeType ="";
                        b.Size = 0;
                        b.ToDownload = false;
                    }
                    return b.BlobNum;
                }
            }
        }
        b = new PBlobCache();
        this.BlobCache.add(b);
        b.BlobNum = (int) (Math.random() * 1000000000) + 1;
        b.BookMark = BookMark;
        b.FldIndex = FldIndex;
        b.RSIndex  = RSIndex;
        b.Size     = -1;
        ByteArrayInputStream s=null;
        if (blob.Type!=0)
        {
            s=new ByteArrayInputStream((byte[])blob.Value);
            b.Size = s.available();
        }
        if (b.Size==-1)
            b.Size=0;

        // Blobs smaller than MaxSize are flagged for automatic transfer unless NativeBlob is on.
        // Without NativeBlob, the extension and MIME type come from the 16-byte header.
        b.ToDownload = (b.Size<MaxSize && !((IDPanel) this.Parent).Parent.MainFrm.ParamsObj().NativeBlob);
        if (!((IDPanel) this.Parent).Parent.MainFrm.ParamsObj().NativeBlob)
            this.GetMimeData(b,s);
        return b.BlobNum;
    }
    
    /**
     * FldIndex -1 matches any field, which the download, save, and upload paths use since they
     * only know the number.
     */
    PBlobCache GetBlobData(int FldIndex, int BlobNum)
    {
        ListIterator ii;
        PBlobCache   b;
        
        ii = this.BlobCache.listIterator(0);
        while (ii.hasNext())
        {
            b = (PBlobCache) ii.next();
            if (b.FldIndex == FldIndex || FldIndex==-1)
            {
                if (b.BlobNum==BlobNum)
                    return b;
            }
        }
        return null;
    }

    /**
     * Sends the blob named by BlobNum to the response. With AsText it writes the blob HTML-encoded
     * instead, or stores it in b.FileName when w is null. The value is read again at the stored
     * bookmark, which moves the in-memory table or rowset cursor. Returns false for an unknown
     * number, an empty or unrecognised blob, a cancel or an error.
     */
    boolean DownloadBlob(int BlobNum, WebEntryPoint w, boolean AsText)
    {
        PBlobCache              b;
        IDVariant               blob,Cancel,Inline,FileName,Extension,MimeType;
        ByteArrayInputStream    s;
        BufferedInputStream     bs;

        b = this.GetBlobData(-1,BlobNum);
        if (b==null)
            return false;
        if (b.IsValid==0)
            return false;
        try
        {
            blob = null;
            if (this.IsDO)
            {
                if (b.RSIndex<1)
                {
                    if (this.Parent.Fields[b.FldIndex].IsNamed)
                        blob = ((IDDocument)b.BookMark).GetNamedPropertyValue(this.Parent.Fields[b.FldIndex].Code);
                    else
                        blob = new IDVariant();
                }
                else
                    blob = ((IDDocument)b.BookMark).GetPropByIndex(b.RSIndex);
            }
            else
            if (this.IMDBDataSource > -1)
            {   
                this.Parent.IMDB.TblGoToAbsoluteRow(this.IMDBDataSource,10,((Integer)b.BookMark).intValue());
                blob = this.Parent.IMDB.Value(this.IMDBDataSource,b.RSIndex,10);
            }
            else
            {
                this.RS.absolute(((Integer)b.BookMark).intValue());
                blob = this.RS.Get(b.RSIndex);
            }
            s=new ByteArrayInputStream((byte[])blob.Value);
            // IsValid -1 means the header has not been checked yet.
            if (b.IsValid==-1)
                this.GetMimeData(b,s);

            if (b.IsValid!=1)
                return false; 

            // Without NativeBlob the 16-byte header is not part of the payload.
            if (!this.Parent.MainFrm.ParamsObj().NativeBlob) 
                s.skip(16); // Skip dell'header di 16 bytes per i dati BLOB

            Cancel   = new IDVariant();
            Inline   = new IDVariant((long) 1);
            FileName = new IDVariant(b.FileName);
            Extension= new IDVariant(b.Extension);
            MimeType = new IDVariant(b.MimeType);

            ((IDPanel) this.Parent).Parent.OnDownloadBlob(this.Parent, Cancel, new IDVariant(b.FldIndex),new IDVariant(b.Size), Extension,Inline,FileName,MimeType);
            // If the handler changed the extension but left the MIME type alone, the type follows
            // the new extension.
            if (!Extension.stringValue().equals(b.Extension))
                if (MimeType.stringValue().equals(b.MimeType))
                    MimeType = new IDVariant(this.Parent.MainFrm.GetMimeType(Extension.stringValue()));

            b.FileName  = FileName.stringValue();
            b.Extension = Extension.stringValue();
            b.MimeType  = MimeType.stringValue();

            // The download proceeds only when Cancel reads as false after the event.
            if (!Cancel.isFalse())
            {
                if (w!=null)
                    w.DTTObj.AddMsg(3, "", 99, "PQuery.DownloadBlob", "Panel " + this.Parent.GetDTTCaption() + ": blob download canceled");
                return false;
            }

            if (w!= null)
            {
                w.Response.setHeader("Cache-Control", "private");
                if (!AsText)
                    if (MimeType.stringValue().length() > 0)
                        w.Response.setContentType(MimeType.stringValue());
                // The file name gets the extension: an empty name becomes "documento.pdf" for
                // extension "pdf", "report" becomes "report.pdf", and "REPORT.PDF" is left as it
                // is.
                if (b.Extension.length()>0)
                {
                    if (b.FileName.length()==0)
                        b.FileName="documento."+b.Extension;
                    else
                    if (!b.FileName.toUpperCase().endsWith(("." + b.Extension).toUpperCase()))
                        b.FileName = b.FileName +"."+b.Extension;
                }
                // The upper-cased extension is looked up in "ZIP;RAR;BIN;". A hit, or Inline
                // false, sends the file as an attachment; otherwise it is sent inline.
                if ("ZIP;RAR;BIN;".indexOf(b.Extension.toUpperCase())>-1 || Inline.isFalse())
                    w.Response.setHeader("Content-Disposition","attachment;filename=\""+b.FileName + "\"");
                else
                    w.Response.setHeader("Content-Disposition", "inline;filename=\""    + b.FileName + "\"");
                w.DTTObj.AddMsg(3,"",157,"PQuery.DownloadBlob", "Panel "+this.Parent.GetDTTCaption() + ": about to download blob");
                w.DTTObj.AddParameter("","", "File Name", new IDVariant(b.FileName));
                w.DTTObj.AddParameter("","", "Mime Type", new IDVariant(MimeType));
                w.DTTObj.AddParameter("","", "Size"     , new IDVariant(b.Size));
                w.DTTObj.AddParameter("","", "Inline"   , Inline);
            }
            bs = new BufferedInputStream(s);
            if (!AsText)
            {
                // The remaining byte count, after the skipped header, is the content length.
                w.Response.setContentLength(bs.available());
                try {w.Response.setBufferSize(bs.available());} catch(Exception e) {}
            }

            // Text blobs from a Unicode database that start with bytes FF FE are decoded as
            // UTF-16; all others use the platform default charset.
            if (AsText)
            {
                byte[] buf = new byte[bs.available()];
                bs.read(buf, 0, bs.available());
                if (w != null)
                    if (this.DB!=null)
                       if (this.DB.Unicode && buf.length>2 && buf[0]==(byte)0xFF && buf[1]==(byte)0xFE)
                       {
                           w.WriteStr(Glb.HTMLEncode(new String(buf,"UTF-16")));
                       }
                       else
                           w.WriteStr(Glb.HTMLEncode(new String(buf)));
                    else
                       w.WriteStr(Glb.HTMLEncode(new String(buf)));
                else
                    if (this.DB!=null)
                        if (this.DB.Unicode && buf.length>2 && buf[0]==(byte)0xFF && buf[1]==(byte)0xFE)
                            b.FileName = new String(buf,"UTF-16");
                        else
                            b.FileName = new String(buf);
                    else
                        b.FileName = new String(buf);
            }
            else
            {
                // Binary data is copied to the output stream in 4096-byte chunks.
                byte[] buf = new byte[4096];
                int len;
                while ((len = bs.read(buf, 0, buf.length)) != -1)
                    w.OutStr.write(buf, 0, len);
            }
            bs.close();
            return true;
        }
        catch (Exception e)
        {
            w.DTTObj.AddException("", "PQuery.DownloadBlob", "Execption while handling blob download", e);
            return false;
        }
    }

    /**
     * Reads the 16-byte header: "BLOB" followed by the extension in bytes 4 to 15, ended by the
     * first zero byte, so "BLOB" + "pdf" + zeros gives "pdf". The stream is reset afterwards,
     * which for the byte streams passed here returns to the start. NativeBlob blobs have no header
     * and always count as "bin"; shorter or unmarked data leaves IsValid at 0.
     */
    void GetMimeData(PBlobCache b, InputStream s)
    {
        byte[]          v;
        StringBuffer    ext;
        int             i;

        if (this.Parent.MainFrm.ParamsObj().NativeBlob)
        {
            b.Extension="bin";
            b.IsValid = 1;
            return;
        }

        b.IsValid = 0;
        if (s==null)
            return;

        v = new byte[16];
        try
        {
            if (s.available()<16)
                return;
            s.read(v);
            s.reset();
        }
        catch (Exception e)
        {
            return;
        }

        if (v[0]==(byte) 'B' && v[1]==(byte)'L' && v[2]==(byte)'O'&& v[3]==(byte)'B')
        {
            ext=new StringBuffer();
            for (i = 4; i<16; i++)
                if (v[i]==0)
                    break;
                else
                    ext.append((char)v[i]);
            b.IsValid  = 1;
            b.Extension= ext.toString();
            b.MimeType = this.Parent.MainFrm.GetMimeType(b.Extension);
        }
        else
            this.Parent.MainFrm.DTTObj.AddMsg(1, "", 100, "PQuery.GetMimeData", "Panel " + this.Parent.GetDTTCaption() + ": unknown Blob type (header not found)");
    }

    /**
     * Writes the blob as HTML-encoded text into the response.
     */
    void WriteTextBlob(int BlobNum, WebEntryPoint w)
    {
        this.DownloadBlob(BlobNum,w,true);
    }

    /**
     * Writes the blob body to a file under the temp path, registers the file for cleanup and
     * stores a relative URL in b.FileName. Nothing happens for unknown or empty entries.
     */
    void SaveBlobFile(int BlobNum, WebEntryPoint w)
    {
        PBlobCache              b;
        IDVariant               blob;
        ByteArrayInputStream    s;

        b= this.GetBlobData(-1,BlobNum);
        if (b==null)
            return;
        if (b.IsValid==0)
            return;
        try
        {
            blob = null;
            if (this.IsDO)
            {
                if (b.RSIndex<1)
                {
                    if (this.Parent.Fields[b.FldIndex].IsNamed)
                        blob = ((IDDocument)b.BookMark).GetNamedPropertyValue(this.Parent.Fields[b.FldIndex].Code);
                    else
                        blob = new IDVariant();
                }
                else
                    blob = ((IDDocument)b.BookMark).GetPropByIndex(b.RSIndex);
            }
            else
            if (this.IMDBDataSource > -1)
            {
                this.Parent.IMDB.TblGoToAbsoluteRow(this.IMDBDataSource,10,((Integer)b.BookMark).intValue());
                blob = this.Parent.IMDB.Value(this.IMDBDataSource,b.RSIndex,10);
            }
            else
            {
                this.RS.absolute(((Integer)b.BookMark).intValue());
                blob = this.RS.Get(b.RSIndex);
            }
            s=new ByteArrayInputStream((byte[])blob.Value);
            b.FileName = Glb.SaveBlob(w, s, w.TempPath(),  "");
            w.TempFiles.add(b.FileName);
            if         (b.FileName.length()>0)
                b.FileName = Glb.ToRelativeUrl(this.Parent.MainFrm, b.FileName);
        }
        catch (Exception e)
        {
            w.DTTObj.AddException("", "PQuery.SaveBlobFile", "Execption while saving blob to file", e);
        }
    }

    /**
     * Clears the blob of a cache entry once a BeforeBlobUpdate handler allows it (the size is
     * passed as -1). Null is written into the document property, table cell or rowset column at
     * the entry's bookmark. On success the entry is marked empty; a database error is logged and
     * the entry is left untouched.
     */
    void DeleteBlob(WebEntryPoint w, PBlobCache b)
    {
        IDVariant Ext,Size,Cancel;

        Ext = new IDVariant(b.Extension);
        Size = new IDVariant((long) -1);
        Cancel = new IDVariant();
        w.DTTObj.AddMsg(3, ((IDPanel) this.Parent).iGuid, 48, "PQuery.DeleteBlob", "Panel " + this.Parent.GetDTTCaption() + ": Fire BeforeBlobUpdate Event");
        ((IDPanel) this.Parent).Parent.BeforeBlobUpdate(this.Parent, Cancel, new IDVariant(b.FldIndex), Size, Ext, new IDVariant(""));
        if (Cancel.isTrue())
        {
            w.DTTObj.AddMsg(3, "", 101, "PQuery.DeleteBlob", "Panel " + this.Parent.GetDTTCaption() + ": blob deletion canceled");
            return;
        }

        try
        {
            if (this.IsDO)
            {
                if (b.RSIndex<1)
                {
                    if (this.Parent.Fields[b.FldIndex].IsNamed)
                        ((IDDocument)b.BookMark).SetNamedPropertyValue(this.Parent.Fields[b.FldIndex].Code,new IDVariant());
                }
                else
                    ((IDDocument)b.BookMark).SetPropByIndex(b.RSIndex,new IDVariant());        
            }
            else
            if (this.IMDBDataSource > -1)
            {
                this.Parent.IMDB.TblGoToAbsoluteRow(this.IMDBDataSource,10,((Integer)b.BookMark).intValue());
                this.Parent.IMDB.set_Value(this.IMDBDataSource,b.RSIndex,10,new IDVariant());
            }
            else
            {
                this.InitConnection();
                this.RS.absolute(((Integer)b.BookMark).intValue());
                this.RS.setTableName(this.DB.ApplySubstitutions(this.MstTableName));
                this.RS.updateNull(b.RSIndex);
                this.RS.updateRow();
                this.RS.acceptChanges(this.DB.getConnection());
            }
            w.DTTObj.AddMsg(3, ((IDPanel) this.Parent).iGuid, 53, "PQuery.DeleteBlob", "Panel " + this.Parent.GetDTTCaption() + ": Fire AfterBlobUpdate Event");
            ((IDPanel) this.Parent).Parent.AfterBlobUpdate(this.Parent, new IDVariant(b.FldIndex), Size, Ext);
            b.IsValid    = 0;
            b.MimeType   = "";
            b.Size       = 0;
            b.ToDownload = false;
        }
        catch (SQLException s)
        {
            w.DTTObj.AddMsg(1, "", 90, "PQuery.DeleteBlob", "Panel " + this.Parent.GetDTTCaption() + ": Delete Blob error (Err=" + s.getMessage() + ")");
            s.printStackTrace(w.Out);
        }
    }


    /**
     * When its parameters have changed, runs the value-source query for row nRow, then lists its
     * rows as HTML option tags or as "vli" children of rd3node. AutoLookup uses Text[1] and skips
     * AutoLookup parameters; otherwise Text[0] is used. flPartial selects the first option whose
     * code starts with Value, and flCheckOnly only refreshes the rowset. Returns whether the query
     * was run again.
     */
    boolean GetValueSource(WebEntryPoint w ,int nRow, IDVariant Value,
            boolean flPartial, boolean AutoLookup, boolean flCheckOnly, XMLNode rd3node) {

        /* Prepare-it! */
        boolean NewQuery = false;
        if (AutoLookup) 
        { if ((!QueryOK) || (LastPreparedQueryIndex != 1))
          { PrepareLookup(1);
            NewQuery = true;}}
        else 
        { if ((!QueryOK) || (LastPreparedQueryIndex != 0))
          { PrepareLookup(0);
            NewQuery = true;}}


        // senza un valore da cercare non si esegue una ricerca parziale
        if (flPartial && (Value.stringValue().length() == 0))
            flPartial = false;

        // Document mode refills the lookup document from the parameters and loads the value source
        // into RS with VisibleColumns. A check-only call just reports a new query.
        if(IsDO)
        {
            if(Document != null)
            {
                if(flCheckOnly)
                    NewQuery = true;
                else
                {
                    Document.Clear();
                    ListIterator jj = LookupParams.listIterator(0); //costruzione parametri
                    while (jj.hasNext())
                    { PLookupParam p = (PLookupParam)jj.next();
                        if (AutoLookup && p.AutoLookup)
                          continue;
                        if (p.TblIdx == Parent.MstTblIndex) //cerco un field della tabella principale
                        {   String s = Parent.IMDB.FldCode(p.TblIdx, p.FldIdx);
                            p.TblIdx = -1;
                            for (int z=0; z<Parent.UMaster(); z++)
                            if (Parent.bMaster(z).Code.equals(s))
                            { p.MstField = Parent.bMaster(z);
                              break;
                            }
                        }
                        if ((p.PropIdx == -1) && (p.PropName.length() > 0)) //devo inizializzare la proprietà
                        { p.PropIdx = Document.GetPropIndex(p.PropName);
                          if (p.PropIdx < 1) p.PropIdx = Document.GetPropertyIndex(p.PropName);
                          p.PropName = "";}
                        IDVariant v;
                        if (p.MstField != null)        //valore si prende dal field
                          v = p.MstField.bValues(nRow).Value;
                        else
                        { if (p.Value != null)         //valore si prende dal valore preesistente
                            v = p.Value;
                          else
                            v = Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0);//rowindex standard 0
                        }
                        if (p.PropIdx > 0)
                          Document.SetPropByIndex(p.PropIdx, v);
                    }
                    try{
                    Document.LoadValueSource(RS, VisibleColumns);}
                    catch(Exception c){}
                }
            }

        }
    	else
        {
            // A different parameter count, or any changed value, triggers a new query. In query
            // status, fields without flag 0x00800000 are compared by their text, the same value
            // the rebuild below binds.
            if (LookupParams.size() != RSParam.size()) {NewQuery = true;}
            if (!NewQuery)
            {
                     // Verifico se i valori assegnati ai parametri sono cambiati
                     ListIterator lpi = LookupParams.listIterator();
                     ListIterator rsi = RSParam.listIterator();
                     while(lpi.hasNext() && !NewQuery)
                     {
                       PLookupParam p = (PLookupParam)lpi.next();
                       IDVariant rsv = (IDVariant)rsi.next();
                       if(p.MstField==null) // valori calcolati con un SQLColumnCode
                              NewQuery |= !(rsv.equals(Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0)));
                       else if(Parent.Status()==1 && (p.MstField.Flags & 0x00800000)==0)	// mInsert e GetFieldTextOnLookup non impostato
                              NewQuery |= !(rsv.equals(new IDVariant(p.MstField.bValues(nRow).Text)));
                       else
                              NewQuery |= !(rsv.equals(p.MstField.bValues(nRow).Value));
                     }
            }

                if (NewQuery)
                {
                  RSParam.clear();
                  String oldSQL = RS.getCommand();
                  // Table substitution mode 2 applies to this run only; the finally block puts the
                  // original command back.
                  String newSQL = Parent.MainFrm.HandleTableSubst(oldSQL, 2);
                  if (!newSQL.equals(oldSQL))
                  {
                    try {RS.setCommand(newSQL);}
                    catch (SQLException sqlex) {}
                  }

                  try 
                  {
                     ListIterator ii = LookupParams.listIterator(0);
                     while (ii.hasNext()) 
                     { PLookupParam p = (PLookupParam)ii.next();
                       if (p.MstField == null)
                         RSParam.add(Parent.IMDB.Value(p.TblIdx, p.FldIdx, 0));
                       else
                       {
                           if(Parent.Status()==1 && (p.MstField.Flags & 0x00800000)==0)	// mInsert in Lookup non attivo
                              RSParam.add(new IDVariant(p.MstField.bValues(nRow).Text));
                           else
                              RSParam.add(p.MstField.bValues(nRow).Value);
                       }
                     }
                     String name = Parent.GetDTTCaption()+" - Get value source";
                     w.DTTObj.AddQuery(iGuid, name, "Value Source Query", 1536, RS.getCommand());
                     int parIdx = 1;
                     ListIterator pos = RSParam.listIterator();
                     while (pos.hasNext()) 
                     { IDVariant ParValue = (IDVariant)pos.next();
                       w.DTTObj.AddParameter(iGuid, Parent.Code, "Param "+parIdx++,  ParValue);
                     }
                     InitConnection();
                     RS.execute(RSParam, DB);
                     if (!RS.EOF()) 
                       RS.next();

                     w.DTTObj.AddDBDataSource(RS, new StringBuffer(RS.getCommand()));

                     w.DTTObj.EndQuery(iGuid);
                  }
                  catch (Exception s) 
                  { w.DTTObj.AddMsg(1, "", 159, "PQuery.GetValueSource", "Panel "+Parent.GetDTTCaption()+" - Error: "+s.getMessage());
                    w.DTTObj.AddParameter("", "", "SQL", new IDVariant(RS.getCommand()));
                  }
                  finally
                  {
                    if (!newSQL.equals(oldSQL))
                    {
                      try {RS.setCommand(oldSQL);}
                      catch (SQLException sqlex) {}
                    }
                  }
                }
        }

        if (!flCheckOnly && RS.IsOpen()) 
        {
                /* Fill combo-box's items */
                try {
                    // nc is the description column: DecodeColumn, or the last column when
                    // DecodeColumn is 0.
                    int nc = DecodeColumn > 0 ? DecodeColumn : RS.GetNumFields();
                     boolean matched = false;
                     // The headers list only the visible columns present in the result, and a
                     // missing one is logged. "dcc" gives the 1-based position of the description
                     // column among VisibleColumns.
                     if(rd3node != null && HeaderColumns != null && VisibleColumns != null){
                        // se alcune colonne (le meno significative) sono state escluse dal result set
                        // considero solo le intestazioni delle colonne visibili
                        String headers = "";
                        for(int i=0; i<VisibleColumns.size(); i++){
                            String DBCode = (String)VisibleColumns.get(i);
                            if(RS.findColumn(DBCode) != -1){
                                headers += (headers.length()>0 ? "|" : "") + HeaderColumns.get(DBCode);
                            } else {
                               	 w.DTTObj.AddMsg(2, "", 159, "PQuery.GetValueSource", "Panel "+Parent.GetDTTCaption()+" - Column " + DBCode + " is not in the query's select list");
                            	 w.DTTObj.AddParameter("", "", "SQL", new IDVariant(RS.getCommand()));
                            }
                        }
                        rd3node.SetAttribute("hdr", headers);
                        // DATA SOURCE COLUMN
                        String dc = RS.GetName(nc);
                        for(int i=0; i<VisibleColumns.size(); i++){
                               if(((String)VisibleColumns.get(i)).equalsIgnoreCase(dc)){
                                       rd3node.SetAttribute("dcc", Integer.toString(i+1));
                                       break;
                               }
                        }

                     }

                     /* Possibly then add optional empty entry */
                     if(Parent.bFields(FieldIndex).IsComboOptional(nRow))
                        if(rd3node == null)
                            w.WriteStr("<option value=\"\">");
                        else {
                            XMLNode mynode = rd3node.AddNewElement("vli");
                            mynode.SetAttribute("txt","");
                            mynode.SetAttribute("val","");
                        }

                    while (!RS.EOF()) 
                    {
                                if(rd3node == null){
                                    w.WriteStr("<option value=\""+Glb.HTMLEncode(RS.Get(1).stringValue())+"\"");
                                    // Only the first match is marked selected. A partial match
                                    // compares the shorter of the two lengths, ignoring case:
                                    // Value "ab" against code "Abc" compares "Ab" with "ab" and
                                    // matches.
                                    if (!matched)
                                    	  if (flPartial && !AutoLookup)
                                    {
                                        String vv = RS.Get(1).stringValue();
                                        int z = vv.length();
                                        int zz = Value.stringValue().length();
                                        if (zz < z) z=zz;
                                        if (vv.substring(0, z).equalsIgnoreCase(Value.stringValue()))
                                        { w.WriteStr(" selected");
                                          matched = true;
                                        }
                                    }
                                    else if (RS.Get(1).equals(Value))
                                    { w.WriteStr(" selected");
                                      matched = true;
                                    }
                                    w.WriteStr(">"+Glb.HTMLEncode(RS.Get(nc).stringValue()));
                                }
                                else {
                                    XMLNode mynode = rd3node.AddNewElement("vli");
                                    // The text joins all visible columns present in the result
                                    // with "|", or is just the description column when there is no
                                    // visible column list.
                                    if(VisibleColumns != null){
                                        // DESCRIPTION
                                        String txt = "";
                                        for(int i=0; i<VisibleColumns.size(); i++){
                                            String DBCode = (String)VisibleColumns.get(i);
                                            if(RS.findColumn(DBCode) != -1){
                                                txt += (txt.length()>0 ? "|" : "") + RS.Get(DBCode).stringValue();
                                            }
                                        }
                                        mynode.SetAttribute("txt", txt);
                                    }else{
                                        mynode.SetAttribute("txt",RS.Get(nc).stringValue());
                                    }
                                    // VALUE
                                    mynode.SetAttribute("val",RS.Get(1).stringValue());
                                    // ICON, ENABLED, GROUPID
                                    IDVariant enab = new IDVariant(true);
                                    IDVariant icon = new IDVariant("");
                                    IDVariant group = new IDVariant("");
                                    // Optional ENABLED, ICON and GROUPID columns add "ena" "0" for
                                    // a disabled entry, plus "img" and "gru".
                                    if(RS.findColumn("ENABLED") != - 1) enab = RS.Get("ENABLED");
                                    if(RS.findColumn("ICON") != -1) icon = RS.Get("ICON");
                                    if(RS.findColumn("GROUPID") != -1) group = RS.Get("GROUPID");
                                    // valuta le info aggiuntive
                                    if(enab.Type != 0 && !enab.booleanValue()) 
                                        mynode.SetAttribute("ena", enab.booleanValue()?"-1":"0");
                                    if(icon.Type != 0 && !icon.stringValue().equals(""))
                                        mynode.SetAttribute("img", icon.stringValue());
                                    if(group.Type != 0 && !group.stringValue().equals(""))
                                        mynode.SetAttribute("gru", group.stringValue());
                                }
                        RS.MoveNext();
                    }
                    // The rowset is rewound so GetValueSourceValue can scan it again.
                    if (RS.RecordCount() > 0) 
                        RS.MoveFirst();
                 }
                 catch (Exception s) 
                 { w.DTTObj.AddMsg(1, "", 159, "PQuery.GetValueSource", "Panel "+Parent.GetDTTCaption()+" - Error while filling the ComboBox: "+s.getMessage());
                   w.DTTObj.AddParameter("", "", "SQL", new IDVariant(RS.getCommand()));
                 }
         }
        return(NewQuery);
        }
        

        
    
    /**
     * Recupera il valore relativo alla chiave passata usando i valori cached
     * della value source.
     * 
     * @param Value chiave da cercare nella prima colonna
     * @return il valore decodificato, o un valore vuoto se la chiave non è trovata
     */
    public IDVariant GetValueSourceValue(IDVariant Value)
    {
        // The scan starts at the current cursor, which GetValueSource leaves on the first row, and
        // returns the description column of the first row whose code equals Value. For type 5
        // codes the comparison also accepts text that is equal after trimming, so "  A " matches
        // "A". The cursor is rewound afterwards, and SQL errors give an empty value.
        boolean FoundValue = false;
        IDVariant Result = new IDVariant();

        try
        {
            if(RS.IsOpen())
            {
                while(!RS.EOF())
                {
                    if(RS.Get(1).equals(Value))
                    {
                        FoundValue = true;
                    }
                    else if(RS.Get(1).Type == 5 && Value.Type != 0 && RS.Get(1).stringValue().trim().equals(Value.stringValue().trim()))
                    {
                        FoundValue = true;
                    }

                    if(FoundValue)
                    {
                        Result = RS.Get(DecodeColumn > 0 ? DecodeColumn : RS.GetNumFields());
                        break;
                    }
                    RS.MoveNext();
                }
            
                if(RS.RecordCount() > 0) RS.MoveFirst();
            }
        }
        catch(java.sql.SQLException e)
        {}

        return Result;
    }
    

    // Ricalcola e ripopola le combo dipendenti
    void DoUpdateLookups(int riga, WebEntryPoint w) 
    {
      // Refreshes the lookups of queries 1 and up: every query without a target field, and those
      // whose target field has flag 0x00800000. Nothing runs while the panel disables lookups.
      if (Parent.DisableLookups) 
        return;
      for (int i = 1; i < Parent.UQueries(); i++)
      { if (Parent.bQueries(i).FieldIndex == -1)
          Parent.bQueries(i).UpdateLookup(riga, w);
        else if ((Parent.bFields(Parent.bQueries(i).FieldIndex).Flags & 0x00800000) != 0)
          Parent.bQueries(i).UpdateLookup(riga, w);
      }
    }


    /**
     * Applies the panel's sort fields. Document mode sorts the collection by property index times
     * SortMode, and returns false with no sort if a field has no property. In-memory and SQL modes
     * queue keys, with SortMode 1 meaning ascending and anything else descending, then sort. SQL
     * mode only builds LookupRows and does not reposition.
     */
    boolean EnableSorting(ArrayList SortingList)
    {
        boolean ok = true;

        if(IsDO)
        {
            if(IDColl != null)
            {
                IDColl.ClearSort();
                ListIterator i = SortingList.listIterator();
                while(i.hasNext())
                { PField f = (PField)i.next();
                  int idx = f.GetDOIdx(null);
                  if(idx < 0)
                  { IDColl.ClearSort();
                    return(false);}
                  IDColl.SortBy(idx*f.SortMode);}
                IDColl.EnableSort();
            }
            return ok;
        }

        /* Cache sorting requests */
        if (IMDBDataSource > -1) 
       	    Parent.IMDB.TblInitSort(IMDBDataSource);
        else 
            InitSort();

        ListIterator i = SortingList.listIterator();
        while (i.hasNext()) 
        { PField f = (PField)i.next();
          if (IMDBDataSource > -1) 
              Parent.IMDB.TblSortBy(IMDBDataSource, f.GetRSIMDBIdx(IMDBDataSource), f.SortMode == 1 /* asc */);
          else 
              SortBy(f.GetRSIdx(RS), f.SortMode == 1 /* asc */);
        }

        /* ...and now really request sort */
        if (IMDBDataSource > -1) 
            Parent.IMDB.TblStartSort(IMDBDataSource);
        else 
            StartSort();

        return(ok);
    }


    // BlobNum e' un indice in BlobCache
    boolean UploadBlob(int BlobNum, WebEntryPoint w, int MaxUploadSize)
    {
     boolean ok = false;
     PBlobCache b = GetBlobData(-1, BlobNum);
     if (b != null)
     { try
       { MultipartRequest m = new MultipartRequest(w.Request, w.TempPath(), MaxUploadSize);
         Enumeration files = m.getFileNames();
         while (files.hasMoreElements()) 
         { String name = (String)files.nextElement();
           String filename = m.getFileSystemName(name);
           // Entries without a saved file are skipped; the method returns after the first real
           // file.
           if (filename != null) 
           { m.getContentType(name);
             String oldFn = b.FileName;
             b.FileName = w.TempPath()+File.separator+filename;
             IDVariant Extension = new IDVariant();
             int p = filename.lastIndexOf('.');
             if (p > -1)
               Extension = new IDVariant(filename.substring(p+1));
             File f = new File(b.FileName);
             try
             {
                   /* Call the BeforeBlobUpdate event */
                   IDVariant Cancel = new IDVariant();
                   w.DTTObj.AddMsg(3, ((IDPanel)Parent).iGuid, 48, "PQuery.UploadBlob", "Panel "+Parent.GetDTTCaption()+": Fire BeforeBlobUpdate Event");
                   ((IDPanel)Parent).Parent.BeforeBlobUpdate(Parent, Cancel, new IDVariant(b.FldIndex), new IDVariant((int)f.length()), Extension, new IDVariant(filename));
                   if (Cancel.isFalse()) 
                   {
                      if(IsDO)
                      {
                          if(b.RSIndex < 1)     //salvataggio direttamente su una named field
                          {
                              if(Parent.Fields[b.FldIndex].IsNamed)
                              ((IDDocument)b.BookMark).SetNamedPropertyValue(Parent.Fields[b.FldIndex].Code, Glb.LoadBlob(Parent.MainFrm, new IDVariant(b.FileName)));
                          }
                          else
                            ((IDDocument)b.BookMark).SetPropByIndex(b.RSIndex, Glb.LoadBlob(Parent.MainFrm, new IDVariant(b.FileName)));
                      }
                      else if (IMDBDataSource > -1) 
                      { Parent.IMDB.TblGoToAbsoluteRow(IMDBDataSource, 10, (Integer)b.BookMark);
                        Parent.IMDB.set_Value(IMDBDataSource, b.RSIndex, 10, Glb.LoadBlob(Parent.MainFrm, new IDVariant(b.FileName)));
                      }
                      else 
                      { InitConnection();
                        // Rowset mode moves to the entry's bookmark and writes the file straight
                        // through the connection with Glb.LoadBlob.
                        RS.absolute((Integer)b.BookMark);
                        RS.setTableName(DB.ApplySubstitutions(MstTableName));
                        Glb.LoadBlob(w, RS, b.RSIndex, b.FileName, DB.getConnection());
                      }
                      b.IsValid = 1;
                      b.MimeType = w.GetMimeType(Extension.stringValue());
                      b.Size = (int)f.length()+ (((IDPanel)Parent).Parent.MainFrm.ParamsObj().NativeBlob ? 0 : 16);
                      b.Extension = Extension.stringValue();
                      b.ToDownload = b.Size < Parent.Fields[b.FldIndex].MaxAutoShowSize;
                      /* We can call the AfterBlobUpdate event */
                      w.DTTObj.AddMsg(3, ((IDPanel)Parent).iGuid, 53, "PQuery.UploadBlob", "Panel "+Parent.GetDTTCaption()+": Fire AfterBlobUpdate Event");
                      ((IDPanel)Parent).Parent.AfterBlobUpdate(Parent, new IDVariant(b.FldIndex), new IDVariant((int)f.length()), Extension);
                      w.DTTObj.AddMsg(3, ((IDPanel)Parent).iGuid, 84, "PQuery.UploadBlob", "Panel "+Parent.GetDTTCaption()+": blob successfully uploaded");
                      ok = true;
                      Parent.SetInfoMessage(w.RTCObj.GetConst("C3B4AFB6-764C-4D37-8783-F058E9718E88", "Il file è stato caricato."));
                      /* rename physical blob */
                           try {
                                 if (f.exists()) {
                                   File fc;
                                         do
                                     { filename = "BLOB" + (int)(Math.random() * Integer.MAX_VALUE);
                                       if (Extension.stringValue().length() > 0) filename += "." + Extension.stringValue();
                                       fc = new File(w.TempPath() + File.separator + filename);
                                     } while (fc.exists());
                                   f.renameTo(fc);
                                   b.FileName = fc.getAbsolutePath();
                                   w.TempFiles.add(b.FileName);
                                 }
                               }
                               catch (Exception e0) {}
                           b.FileName = Glb.ToRelativeUrl(Parent.MainFrm, b.FileName);
                           // dopo il primo file caricato non si processano gli altri
                           return(ok);
                   }
                   else
                   { w.DTTObj.AddMsg(3, "", 102, "PQuery.UploadBlob", "Panel "+Parent.GetDTTCaption()+": blob upload canceled");
                     // A cancelled upload still registers the saved file for cleanup and restores
                     // the previous file name.
                     w.TempFiles.add(b.FileName);
                     b.FileName = oldFn;
                   }
             }
             finally
             { try { File fl = new File(f.getAbsolutePath() + ".$$$");
                     fl.delete();
                   } catch (Exception einner) {}
             }
           }
         }
       }
       catch(Exception e)
       {
         w.DTTObj.AddMsg(1, ((IDPanel)Parent).iGuid, 84, "PQuery.UploadBlob", "Panel "+Parent.GetDTTCaption()+": blob not uploaded (Error = "+e.getMessage()+")");
         Parent.SetInfoMessage(2, w.RTCObj.GetConst("93D4A2C8-F406-4B9C-9D48-3B54247F2412", "Il file NON è stato caricato."), 2);
       }
     }
     return(ok);
    }

// *********************************************************************
// Methods
// *********************************************************************
	void PrepareLastWhereClause() {
		// Replaces each ? outside quotes in LastWhereClause with the SQL literal of its bound
		// value. Markers counted in Text[0]+Text[1] belong to earlier parts of the statement, so
		// their values are skipped: with one marker there and parameters 7 and 9, "where a = ?"
		// becomes "where a = " plus the literal of 9. Null values become NULL, and an exception
		// ends the substitution at that point.
		boolean flQ1 = false;
		boolean flQ2 = false;
		int i, k;

		try	{
			// replace the '?' placeholders of LastWhereClause with the parameter values
			Object [] params = RS.getParams();
			k = 0;

			// we scan the original query for the number of parameters
			String SQL = Text[ 0 ] + Text[ 1 ];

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
				// Single and double quotes each toggle only while the other kind is not open, so a
				// ? inside either kind of literal is not a marker.
				if ((!flQ2) && (LastWhereClause.charAt(i) == '\''))
					flQ1 = !flQ1;

				if ((!flQ1) && (LastWhereClause.charAt(i) == '"'))
					flQ2 = !flQ2;

				if ((!flQ1) && (!flQ2)) {
					if (LastWhereClause.charAt(i) == '?') {
						// is a param
						IDVariant v = IDVariant.convertObject( params[ k++ ] );
						int fmt = 1;

						if ( v == null ) {
							LastWhereClause = LastWhereClause.substring( 0, i ) + "NULL" + LastWhereClause.substring( i + 1 );
							continue;
						}

						// Same format choice as FindData's document branch, but taken from this
						// query's DBType.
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

						// i is not advanced, so the scan resumes at the start of the inserted
						// literal and its quotes are tracked.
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
	 * Moves the data table to 1-based row n by walking from the first row, so n = 3 means
	 * MoveFirst and two MoveNext. A row beyond the table leaves it on the last row and returns
	 * false, as does a query without an in-memory source.
	 */
	private boolean IMDBAbsolutePosition(int n) {
		n--;

		if(IMDBDataSource == -1)
			return false;	// finish

		int m = Parent.IMDB.TblNumRows(IMDBDataSource);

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
        // True when any lookup parameter read from a table column belongs to a modified table;
        // field parameters are not checked.
        ListIterator i = LookupParams.listIterator(0);

		while(i.hasNext()) {
			PLookupParam par = (PLookupParam)i.next();
			if((par.MstField == null) && (par.TblIdx > -1))
				if(Parent.IMDB.TblModified(par.TblIdx, 1))
					return true;
		}

		return false;
	}

	/**
	 * Opens DB through MainFrm when it is closed. Each execute and acceptChanges in this class
	 * runs after it.
	 */
	private void InitConnection() {
		if(!DB.IsOpen())
			Parent.MainFrm.OpenConnection(DB);
	}

	/**
	 * Moves to panel position r through LookupRows when r is within it, so r = 1 with [3,1,2]
	 * reaches rowset row 3; otherwise r is used directly as a rowset row. CursorPos follows in
	 * both cases.
	 */
	void GotoAbsolute(int r) throws SQLException {
		if((LookupRows == null) || (LookupRows.length < r))
			RS.absolute(r);
		else {
			RS.absolute(LookupRows[r - 1]);
		}
		CursorPos = r;
	}

	/**
	 * With a permutation, a step past its end leaves the rowset where it is, and only RSEOF
	 * reports the end.
	 */
	void GotoNext() throws SQLException {
		if(LookupRows == null)
			RS.MoveNext();
		else {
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

	/**
	 * With a permutation, end of data means CursorPos is past its last entry.
	 */
	boolean RSEOF() throws SQLException {
		if(LookupRows == null)
			return RS.EOF();
		else
			return CursorPos > LookupRows.length;
	}

	/**
	 * Clears the permutation and the queued keys; the key arrays themselves are kept.
	 */
	void InitSort() {
		LookupRows = null;
		NumSort = 0;
		CursorPos = 1;
	}

	/**
	 * Holds at most 32 keys; a 33rd call before InitSort throws ArrayIndexOutOfBoundsException.
	 */
	void SortBy(int ColIdx, boolean Ascending) {
		if(SortColumns == null) {
			SortColumns = new int[32];
			SortAscending = new boolean[32];
		}
		SortColumns[NumSort] = ColIdx;
		SortAscending[NumSort] = Ascending;
		NumSort++;
	}

	/**
	 * Sorts the row numbers 1 to size with SortRS and stores the result in LookupRows. Arrays.sort
	 * on objects is stable, so rows with equal keys keep rowset order. Without keys or rows
	 * nothing happens, and any earlier permutation stays in place.
	 */
	void StartSort() {
		if((NumSort == 0) || (RS.size() == 0))
			return;

		Integer[] a = new Integer[RS.size()];

		int i;

		for(i = 0; i < a.length; i++)
			a[i] = new Integer(i + 1);

		SortRS c = new SortRS(SortColumns, SortAscending, NumSort, Parent, RS);

		Arrays.sort(a, c);

		LookupRows = new int[RS.size()];

		for(i = 0; i < a.length; i++)
			LookupRows[i] = a[i].intValue();
	}

	/**
	 * Writes the buffer value of field Fld on panel row nRow straight into the matching source
	 * record. A rowset row is updated and set as its original row, while a table cell is set
	 * through GetRSIdx(null). Returns false on any error.
	 */
	boolean WriteUnboundValue( int nRow, PField Fld ) {
		boolean ok = true;

		try {
			if (IMDBDataSource > -1) {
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
				RS.updateRow();
				RS.setOriginalRow();
			}

		} catch (Exception e) {
			ok = false;
		}

		return ok;
	}

	/**
	 * FindData and RefreshQuery call it for each new result.
	 */
	public void ClearUnboundData() {
		UnboundData.clear();
	}

	/**
	 * Adds a parameter bound to column FldIdx of table TblIdx. In document mode PropName is
	 * resolved to a property index on first use, and AutoLookup parameters are skipped by
	 * auto-lookup value sources.
	 */
	public void AddLookupParam(int TblIdx, int FldIdx, String PropName,
			boolean AutoLookup) {
		PLookupParam newpar = new PLookupParam();

		newpar.TblIdx = TblIdx;
		newpar.FldIdx = FldIdx;
		newpar.PropName = PropName;
		newpar.AutoLookup = AutoLookup;

		LookupParams.add(newpar);
	}

	/**
	 * Adds a constant parameter; a non-null Value makes it a fixed property value in document
	 * lookups.
	 */
	public void AddLookupValue(String PropName, IDVariant Value) {
		PLookupParam newpar = new PLookupParam();

		newpar.PropName = PropName;
		newpar.Value = Value;

		LookupParams.add(newpar);
	}

	/**
	 * Registers field FldIdx as filled from result column DBCode by ActivateLKE. The first call
	 * creates both LKEParams and LKERows.
	 */
	void AddLKEParam(int FldIdx, String DBCode) {
		if(LKEParams == null) {
			LKEParams = new LinkedList();
			LKERows = new LinkedList();
		}

		PLookupParam newpar = new PLookupParam();

		newpar.FldIdx = FldIdx;
		newpar.PropName = DBCode;

		LKEParams.add(newpar);
	}

	/**
	 * Columns are shown in the order they are added.
	 */
	void AddVisibleColumn(String DBCode) {
		if(VisibleColumns == null) {
			VisibleColumns = new LinkedList();
		}

		VisibleColumns.add(DBCode);
	}

	/**
	 * Header for column DBCode. The registration order also becomes the display order in
	 * GetLKEValues.
	 */
	void AddHeaderColumn(String DBCode, String Header) {
		if(HeaderColumns == null) {
			HeaderColumns = new HashMap();
			OrderColumns = new LinkedList();
		}

		HeaderColumns.put(DBCode, Header);
		OrderColumns.add(DBCode);
	}

	/**
	 * 1-based description column; 0 selects the last column.
	 */
	void SetDecodeColumn(int ColumnIndex) {
		DecodeColumn = ColumnIndex;
    }

	/**
	 * LKERows must already exist, so AddLKEParam has to run first; duplicate rows are ignored.
	 */
	void AddLKERow(int r) {
		Integer i = new Integer(r);

		if(!LKERows.contains(i)) {
			LKERows.add(i);
		}
	}

	/**
	 * Runs the editable lookup for each queued row, then empties the queue. Returns true if any
	 * field text changed. Without LKE parameters nothing is queued and false is returned.
	 */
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

		LKERows.clear();
		return modif;
	}

	/**
	 * Document version of the editable lookup for row nRow. The lookup document gets fixed
	 * properties from constants, non-master table columns and panel fields not filled by this
	 * lookup, plus the typed values of changed fields. Document.GetLKE then fills RS, and its
	 * result is kept in LastLKETry. The outcome handling follows UpdateLKERow: null clears the
	 * fields, no rows restores them, one row is applied, and several rows are handed to the active
	 * field as a list.
	 */
	boolean UpdateDoLKE(WebEntryPoint w,  int nRow ) {
		if ( Document != null) {
			boolean nullv = false;
			boolean ripr = false;

			try {
				Document.Clear();

                // FixedProp tells GetLKE which properties are constraints rather than search text.
                LinkedList FixedProp = new LinkedList();

                // fill the document with values from the lookup parameters
                for ( ListIterator pos = LookupParams.listIterator() ; pos.hasNext() ; ) {
                    PLookupParam p = (PLookupParam) pos.next();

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
                            FixedProp.add( new Integer( p.PropIdx ) );
                        }

                    } else {
                        // Table columns are fixed only for tables other than Parent.mMstTblIndex;
                        // master values reach the document through MstField.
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
                            // A field filled by this lookup is not fixed, so its own typed text
                            // does not become a constraint.
                            for ( ListIterator posl = LKEParams.listIterator() ; posl.hasNext() ; ) {
                                PLookupParam l  = (PLookupParam)posl.next();
                                if (l.FldIdx == p.MstField.Index) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found && p.PropIdx > 0) {
                                IDVariant v;

                                // The value follows the query mode: LastQBE for QBE combos, the
                                // typed text in query status, and the stored value otherwise.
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
                	// Fields of this query whose value differs from the original hold the user's
                	// search text. After ExtendLookup, that text goes into every row-describing
                	// property of the linked class.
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

				// Without a document on the row, the last master document is passed as the caller.
				IDDocument callerdoc = Parent.GetDocument( nRow );

				// fall back to the last master document
				if ( callerdoc == null )
					callerdoc = Parent.LastMasterDocument;

				LastLKETry = Document.GetLKE( RS, vnullv, FixedProp, callerdoc );

				nullv = vnullv.isTrue();
				// Any returned row clears ripr. An exception leaves ripr set, which counts as no
				// rows found.
				if ( RS.RecordCount() > 0)
					ripr = false;
			} catch (Exception e) {
                ripr = true;
			}

            // If no record was found we pass a null value
            if ( ripr && w.ParamsObj().PanelInvalidLkeToNull) {
                // With PanelInvalidLkeToNull, a failed search is treated as an explicit null.
                ripr = false;
                nullv = true;
            }

			// the number of records found decides the action on the panel fields
			try {
                boolean sendAlways = false;

				// Existing multiselect rows force the list to be sent even for zero or one result.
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

                // With RD3 enabled, a field of this query having flag 0x2000000 also keeps a
                // single result as a list.
                if ( w.ParamsObj().UseRD3 ) {
                    // check whether a field of this query has RD3 active
                    for( int i = 0; i < Parent.UFields(); i++ ) {
                        if ( Parent.bFields( i ).IdxPanel == Index ) {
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
							// A value of "*" asks for the list, so the single row is attached to
							// the field and nothing is applied.
							if (Parent.bFields(i).bValues(nRow).Value.stringValue().equals("*")) {
								Parent.bFields(i).bValues(nRow).SetLkeRS(RS);
								return false;
							} else {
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

                // Several rows were attached above as a list on the field the panel reports as
                // active; false means no field text changed.
                return false;
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * SQL version of the editable lookup for row nRow. Parameters are bound for Text[1]'s
	 * placeholders; then up to five attempts add looser QBE through AddLKEQBE until rows are
	 * found. A GetLKE handler may fill RS itself, cancel, request null or skip the database. One
	 * row is applied to the fields, several are attached as a list to the active field, and none
	 * restores or nulls the fields.
	 */
	private boolean UpdateLKERow(WebEntryPoint w,int nRow) {
		boolean nullv,ripr;
		if (!QueryOK || LastPreparedQueryIndex!=1)
			PrepareLookup(1);
                // Aggiorna valori parametri
                RSParam.clear();
                ListIterator ii=LookupParams.listIterator(0);
                while (ii.hasNext()) {
                    PLookupParam p=(PLookupParam)ii.next();
                    if (p.MstField==null)
                        RSParam.add(Parent.IMDB.Value(p.TblIdx,p.FldIdx,0));
                    else if (QBEComboQuery)
                        RSParam.add(new IDVariant(p.MstField.LastQBE));
                    else {
                        // In query status the typed text is bound instead of the value.
                        if (Parent.Status()==1)
                            RSParam.add(new IDVariant(p.MstField.bValues(nRow).Text));
                        else
                            RSParam.add(p.MstField.bValues(nRow).Value);
                    }
                }
		int ntry=0;
		String osql=RS.getCommand();
		String oldSQL=osql;
		// Table substitution uses mode 3; osql holds the command each attempt starts from.
		String newSQL=Parent.MainFrm.HandleTableSubst(osql,3);
		if (!newSQL.equals(oldSQL)) {
			try {
				RS.setCommand(newSQL);
			} catch (SQLException sqlex) {
			}
			osql=newSQL;
		}
		nullv=false;
		ripr=false;
		int fldidx=-1;
                // maxLKE is the row limit of the first field filled by this query, or
                // MaxLookupRows when the query fills no field.
                int maxLKE=w.ParamsObj().MaxLookupRows;
		for (int i=0;i<Parent.UFields();i++) {
			if (Parent.bFields(i).IdxPanel==Index) {
				fldidx=Parent.bFields(i).Index;
                                maxLKE=Parent.bFields(i).maxLKERows;
				break;
			}
		}
		try {
			// Every attempt starts from the clean command and adds its own QBE; when no field has
			// typed text, the result is null.
			do {
				// Cerca
				RS.setCommand(DB.ApplySubstitutions(osql));
				// Aggiungi QBE
				if (!AddLKEQBE(ntry,nRow)) {
					nullv=true;
					break;
				}
				// Apri resultset
				String lsql="";
				if (!lsql.equals(RS.getCommand())) {
					lsql=RS.getCommand();
					if (RS.IsOpen())
						RS.Close();
					IDVariant bskip=new IDVariant();
					IDVariant bcancel=new IDVariant();
					IDVariant nullval=new IDVariant();
					// A handler that fills RS or cancels ends the attempts. nullval asks for a
					// null result, and bskip true skips the database for this attempt.
					Parent.FireGetLKE(RS,new IDVariant(ntry),nullval,bskip,bcancel,new IDVariant(fldidx));
                                        LkeRSLimitedBySystem=w.ParamsObj().PanelLimitOnGetSmartLookup;
					if (bcancel.isTrue() || RS.RecordCount()>0)
						break;
					if (nullval.isTrue()) {
						nullv=true;
						break;
					}
					if (bskip.isFalse()) {
						w.DTTObj.AddQuery(iGuid,Parent.GetDTTCaption()+" - Update LKE","Editable Lookup Query",1536,lsql);
                                                int parIdx=1;
						for (ListIterator pos=RSParam.listIterator();pos.hasNext();) {
							IDVariant ParValue=(IDVariant)pos.next();
							w.DTTObj.AddParameter(iGuid,Parent.Code,"Param "+(parIdx++),ParValue);
						}
                                                // One row more than maxLKE is read, so with maxLKE
                                                // 50 up to 51 rows arrive and GetLKEValues can tell
                                                // that more exist.
                                                RS.setMaxRows(maxLKE+1);
                                                LkeRSLimitedBySystem=true;
                                                InitConnection();
                                                RS.execute(RSParam,DB);
						w.DTTObj.AddDBDataSource(RS,new StringBuffer(lsql));
						w.DTTObj.EndQuery(iGuid);
                                        LastLKERow=nRow;
                                        LastLKETry=ntry;
                                }
				}
				// Attempts 0 to 4 run while nothing is found.
				ntry++;
			} while (RS.RecordCount()==0 && ntry<5);
			if (RS.RecordCount()==0)
				ripr=true;
		} catch (SQLException s) {
			// Errors on attempt 4 or later are logged at level 2, earlier ones at level 1.
			w.DTTObj.AddMsg(ntry>3?2:1,"",173,"PQuery.UpdateLKE","Panel "+Parent.GetDTTCaption()+": Update LKE error ("+s.getMessage()+")");
			ripr=true;
		} finally {
			if (!newSQL.equals(oldSQL))
				osql=oldSQL;
		}
                if (ripr && w.ParamsObj().PanelInvalidLkeToNull) {
                    ripr=false;
                    nullv=true;
                }
		try {
			// RS goes back to the command without QBE, so later preparation sees it clean.
			RS.setCommand(DB.ApplySubstitutions(osql));
		} catch(SQLException s) {
		}
                // Se c'è comunque una lookup maestro/dettaglio attiva
                boolean sendAlways=false;
                if (LkeMS!=null && LkeMS.RecordCount()>0)
                    sendAlways=true;
		// Attiva e ritorna risultato
		if (nullv && !QBEComboQuery) {
			for (int i=0;i<Parent.UFields();i++) {
				if (Parent.bFields(i).IdxPanel==Index) {
					Parent.bFields(i).bValues(nRow).SetValue(new IDVariant(""));
					Parent.bFields(i).bValues(nRow).RDField=true;
				}
			}
			return ActivateLKE(nRow,true);
		}
		// Nothing found: the fields get back their original values and are marked to be sent
		// again.
		if (!sendAlways && ripr && !QBEComboQuery) {
			for (int i=0;i<Parent.Fields.length;i++) {
				if (Parent.bFields(i).IdxPanel==Index) {
					Parent.bFields(i).bValues(nRow).SetValue(Parent.bFields(i).bValues(nRow).OrgValue);
					Parent.bFields(i).bValues(nRow).RDField=true;
				}
			}
			return false;
		}
                // Controlla se c'è un RD3 attivo per il Lke
                boolean IsRD3Active=false;
                if (w.ParamsObj().UseRD3) {
                    for (int i=0;i<Parent.UFields();i++) {
                            if (Parent.bFields(i).IdxPanel==Index)
                                IsRD3Active|=(Parent.bFields(i).Flags&0x2000000)!=0;
                    }
                }
                if (!sendAlways && RS.RecordCount()==1 && !IsRD3Active && !QBEComboQuery) {
			try {
				RS.MoveFirst();
			} catch(SQLException s) {
			}
			boolean modif=ActivateLKE(nRow,false);
			for (int i=0;i<Parent.UFields();i++) {
				if (Parent.bFields(i).IdxPanel==Index) {
                                        if (Parent.bFields(i).bValues(nRow).Value.stringValue().equals("*")) {
                                            Parent.bFields(i).bValues(nRow).SetLkeRS(RS);
                                            return false;
                                        }
					if (!modif)
						Parent.bFields(i).bValues(nRow).SetValue(Parent.bFields(i).bValues(nRow).OrgValue);
                                        Parent.bFields(i).bValues(nRow).SetLkeRS(null);
				}
			}
			return modif;
		}
                // The active field gets RS as its list, so the user chooses among several matches.
                Parent.bFields(((IDPanel)Parent).Parent.IdxFieldActived).bValues(nRow).SetLkeRS(RS);
                return false;
	}

	private boolean ActivateLKE(int nRow,boolean nullv) {
		return ActivateLKE(nRow,nullv,-1);
        }
	/**
	 * Copies the current RS row into every LKE field, reading the column named by the field's
	 * PropName, and returns true when any text changed. nullv empties the fields instead. giro
	 * above 0 appends to the existing text with the QBE separator and marks the field
	 * multi-criteria, so "A" followed by row value "B" becomes "A", separator, "B".
	 */
	private boolean ActivateLKE(int nRow,boolean nullv,int giro) {
		boolean modif=false;
                for (ListIterator i=LKEParams.listIterator();i.hasNext();) {
                    PLookupParam l=(PLookupParam)i.next();
			try {
				PField f=Parent.bFields(l.FldIdx);
                                f.iMultiCriteria=false;
				if (nullv) {
					// SetNewText receives true as its second argument outside query status.
					modif|=f.bValues(nRow).SetNewText("",Parent.Status()!=1);
				}
				else {
		                        IDVariant LastValue=f.bValues(nRow).LastValue;
					String value=giro<=0&&(f.Flags&0x800000)!=0?f.bValues(nRow).Value.stringValue():f.bValues(nRow).Text;
					String NewText=(giro>0?value+f.GetQBESep():"")+RS.Get(l.PropName).stringValue();
					modif|=f.bValues(nRow).SetNewText(NewText,Parent.Status()!=1);
                                        if (giro>0) {
                                            f.bValues(nRow).LastValue=new IDVariant(LastValue);
                                            f.iMultiCriteria=true;
                                        }
				}
			} catch(SQLException s) {
			}
		}
		return modif;
	}

	/**
	 * Adds to the RS command a condition built from this query's fields whose typed text differs
	 * from the original value, and returns false when there is none. Text without "*" at either
	 * end is matched exactly on attempt 0, as a prefix on attempt 1, and anywhere from attempt 2.
	 * Fields are ANDed up to attempt 2 and ORed afterwards, so "ab" on a ClassDT 3 field gives an
	 * equality, then like "ab%", then like "%ab%".
	 */
	private boolean AddLKEQBE(int ntry,int nRow) {
		boolean ris=false;
		try {
			String qbe="";
			String cri="";
			for (int i=0;i<Parent.Fields.length;i++) {
				if (Parent.bFields(i).IdxPanel==Index) {
					String v=Parent.bFields(i).bValues(nRow).Text;
					if (v.length()>0 && !Parent.bFields(i).bValues(nRow).Value.equals(Parent.bFields(i).bValues(nRow).OrgValue)) {
						boolean ugu=false;
						ris=true;
						v=v.replace('%','*');
						if (v.charAt(0)!='*' && v.charAt(v.length()-1)!='*') {
							if (ntry==0)
								ugu=true;
							else {
                                                            if (ntry==1)
                                                                v=v+"*";
                                                            else
                                                                v="*"+v+"*";
							}
						}
						if (ugu) {
							// Exact matches write the value as a literal formatted by data class.
							// Dates use the database-specific format, and on database type 4096
							// with AS400 dates, DataType 8 gets format 8.
							switch (Glb.ClassDT(Parent.bFields(i).DataType)) {
								case 1:
									cri=IDL.CSql(new IDVariant(v),1,DB);
									break;
								case 3:
									cri=IDL.CSql(new IDVariant(v),0,DB);
									break;
								case 2:
									int fmt=3;
									if (Glb.ClassDB(DBType)==65)
									    fmt=2;
									else {
									    if (Glb.ClassDB(DBType)==3590 || Glb.ClassDB(DBType)==16384)
										fmt=4;
									    else if (Glb.ClassDB(DBType)==65536) {
										    fmt=6;
                                                                                } 
										else if (DBType==4096 && DB.UseAS400Date)
											fmt=(Parent.bFields(i).DataType==8?8:7);
									}
									 cri=IDL.CSql(new IDVariant(v),fmt,DB);
									break;
							}
							cri=Parent.bFields(i).Expr+" = "+cri;
						}
						else {
							// Like matches fold case the way GetQBE does, but also convert the
							// column to text with a database-specific function.
							String msk=Parent.VS.Mask(Parent.bFields(i).VisualStyle);
							IDVariant valore;
							if (msk.equals(">")) { // Upper case
								cri="((";
								valore=new IDVariant(v.toUpperCase());
							}
							else if (msk.equals("<")) { // Lower case
								cri="((";
								valore=new IDVariant(v.toLowerCase());
							}
							else {
								valore=new IDVariant(v.toLowerCase());
								switch (Glb.ClassDB(DBType)) {
									case 65:
										cri="lcase(cstr('' & ";
										break;
									case 12288:
										cri="lower(char(";
										break;
									case 408:
										cri="lower(convert("+((DB.Unicode)?"nvarchar(4000)":"varchar(8000)")+", ";
										break;
									case 3590:
										cri="lower(to_char(";
										break;
									case 16384:
									case 32768:
									case 65536:
										cri="lower((";
										break;
									default:
										cri="((";
										valore=new IDVariant(v);
										break;
								}
							}
							IDVariant escape=new IDVariant();
							IDL.LikeEscape(DBType,valore,escape);
							valore=new IDVariant(valore.stringValue().replace('*','%'));
							cri=cri+Parent.bFields(i).Expr+")) like "+IDL.CSql(valore,0,DB)+escape.stringValue();
						}
						if (qbe.length()>0) {
						    if (ntry>2)
							qbe+=" or ";
						    else
							qbe+=" and ";
						}
						qbe+=cri;
					}
				}
			}
			// From attempt 4 on, the typed text is also searched in every result column listed in
			// VisibleColumns that is not itself the code of a typed field. The rowset is executed
			// first if it is closed, so its column names are known.
			if (ntry > 3) {
				if (!RS.IsOpen()) {
					InitConnection();
					RS.execute(RSParam,DB);
				}
                                // Aggiungi condizioni campi informativi
				for (int i=1;i<=RS.GetNumFields();i++) {
                                        boolean ok=false;
                                        if (VisibleColumns!=null) {
                                            for (int j=0;j<VisibleColumns.size();j++) {
                                                if (((String)VisibleColumns.get(j)).compareToIgnoreCase(RS.GetName(i))==0) {
                                                    ok=true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!ok && VisibilityColumnsMode==0) {
					    ListIterator it=LKEParams.listIterator();
					    while (it.hasNext()) {
						PLookupParam l=(PLookupParam)it.next();
						if (l.PropName.compareToIgnoreCase(RS.GetName(i))==0) {
						    ok=false;
						    break;
						}
					    }
                                        }
                                        if (ok) {
						for (int j=0;j<Parent.Fields.length;j++) {
							if (Parent.bFields(j).IdxPanel==Index) {
                                                                String v=Parent.bFields(j).bValues(nRow).Text;
								if (v.length() > 0 && !Parent.bFields(j).bValues(nRow).Value.equals(Parent.bFields(j).bValues(nRow).OrgValue)) {
									if (Parent.bFields(j).Code.compareToIgnoreCase(RS.GetName(i))==0) {
										// Campo già nel qbe
										ok=false;
										break;
									}
								}
							}
						}
					}
					if (ok) {
						for (int j=0;j<Parent.Fields.length;j++) {
							if (Parent.bFields(j).IdxPanel==Index) {
								String v=Parent.bFields(j).bValues(nRow).Text;
								if (v.length()>0 && !Parent.bFields(j).bValues(nRow).Value.equals(Parent.bFields(j).bValues(nRow).OrgValue)) {
									ris=true;
									v=v.replace('%','*');
									if (v.charAt(0)!='*' && v.charAt(v.length()-1)!='*') 
									    v="*"+v+"*";
									String msk=Parent.VS.Mask(Parent.bFields(j).VisualStyle);
									IDVariant valore;
									if (msk.equals(">")) { // Upper case
										cri="((";
										valore=new IDVariant(v.toUpperCase());
									}
									else if (msk.equals("<")) { // Lower case
										cri="((";
										valore=new IDVariant(v.toLowerCase());
									}
									else {
										valore=new IDVariant(v.toLowerCase());
										switch (Glb.ClassDB(DBType)) {
											case 65:
												cri="lcase(cstr('' & ";
												break;
											case 12288:
												cri="lower(char(";
												break;
											case 408:
												cri="lower(convert("+((DB.Unicode)?"nvarchar(4000)":"varchar(8000)")+", ";
												break;
											case 3590:
												cri="lower(to_char(";
												break;
											case 16384:
											case 32768:
											case 65536:
												cri="lower((";
												break;
											default:
												cri="((";
												valore=new IDVariant(v);
												break;
										}
									}
									IDVariant escape=new IDVariant();
									IDL.LikeEscape(DBType,valore,escape);
									valore=new IDVariant(valore.stringValue().replace('*','%'));
									cri=cri+RS.GetAlias(i)+RS.GetName(i)+")) like "+IDL.CSql(valore,0,DB)+escape.stringValue();
									if (qbe.length()>0)
										qbe+=" or ";
									qbe+=cri;
								}
							}
						}
					}
				}
			}
			// The condition joins an existing "where " with "and", or else starts a where. It goes
			// before the first lowercase "order by" or "group by", or at the end: "select a from t
			// order by a" with "x = 1" gets " where x = 1" ahead of "order by a".
			if (ris) {		
				String SQL=RS.getCommand();
				int pob=SQL.indexOf("order by");
				int pgb=SQL.indexOf("group by");
				int pwh=SQL.indexOf("where ");
				if (pwh>0) 
					qbe=" and ("+qbe+")";
				else
					qbe=" where "+qbe;
				int Pos=32767;
				if (pob>0 && pob<Pos) 
					Pos=pob;
				if (pgb>0 && pgb<Pos)
					Pos=pgb;
				if (Pos>=SQL.length())
					Pos=SQL.length();
				SQL=SQL.substring(0,Pos)+" "+qbe+" "+SQL.substring(Pos);
				RS.setCommand(DB.ApplySubstitutions(SQL));
			}
		} catch (SQLException s) {
		}
		return ris;
	}

	/**
	 * Lists the editable-lookup results without real values.
	 */
	void GetLKEValues(WebEntryPoint w,boolean flMore,PValue value,XMLNode rd3node) {
		GetLKEValues(w,flMore,value,rd3node,false);
	}
	/**
	 * Writes the choice list for an editable-lookup value as HTML options or "vli" nodes:
	 * multiselect rows first, then search rows, then the special entries LKEPLUS, LKENULL, LKEPREC
	 * and LKEMORE. Column selection decides which columns form each entry's text. The local RS is
	 * the rowset attached to value and hides the field RS throughout the method.
	 */
	void GetLKEValues(WebEntryPoint w,boolean flMore,PValue value,XMLNode rd3node,boolean sendRealValue) {
		// Write all lookup values, followed by the null and original value entries
		try {
			int maxLKE = w.ParamsObj().MaxLookupRows;
			for (int i = 0;i < Parent.UFields();i++) if (Parent.bFields(i).IdxPanel == this.Index) {
				maxLKE = Parent.bFields(i).maxLKERows;
				break;
			}
			IDVariant flOrgValue = value.OrgValue;
			String cText = value.Text.toLowerCase();
			IDCachedRowSet RS = value.GetLkeRS();
			IDCachedRowSet RSQ = RS;
			// When the attached rowset is closed, columns come from LkeMS.
			if (!RS.IsOpen() && LkeMS != null) RSQ = LkeMS;
			// Outside query status, previous multiselection rows are dropped.
			if (LkeMS != null && Parent.Status() != 1) LkeMS.RemoveAllRows();
			LinkedList c = new LinkedList();
			// A column listed in VisibleColumns is always shown; with mode 0, so is one matching
			// the code of a field with flags 0x60000. Other non-parameter columns, from attempt 4
			// on, are shown only if some row contains the typed text ignoring case, and never when
			// the text is "*".
			for (int i = 1;i <= RSQ.GetNumFields();i++) {
				boolean ok = false;
				boolean check = true;
				if (VisibleColumns != null) {
					for (int j = 0;j < VisibleColumns.size();j++)
						if (((String)VisibleColumns.get(j)).compareToIgnoreCase(RSQ.GetName(i)) == 0) {
							// se c'é nella lista di quelle visibili
							ok = true;
							check = false;
							break;
						}
				}
				if (!ok && VisibilityColumnsMode == 0) {
					// se non c'é e la modalità tutte c'é sempre...
					ok = true;
					ListIterator it = LKEParams.listIterator();
					while (it.hasNext()) {
						PLookupParam l = (PLookupParam)it.next();
						if (l.PropName.compareToIgnoreCase(RSQ.GetName(i)) == 0) {
							// se c'é anche nei parametri allora non si fanno vedere (è nelle colonne visibili dal panel di lookup)
							ok = false;
							break;
						}
					}
					if (ok) {
						// se non c'é tra i parametri ed è al quarto giro si fa vedere se tra quelli compilabili nel panel di lookup
						ok = LastLKETry >= 4;
						for (int j = 0;j < Parent.Fields.length;j++) {
							PField fld = Parent.bFields(j);
							if (fld.IdxPanel > -1 && (fld.Flags&0x60000) != 0) {
								if (fld.Code.compareToIgnoreCase(RSQ.GetName(i)) == 0) {
									ok = true;
									check = false;
									break;
								}
							}
						}
					}
				}
				if (check) {
					// non è stato settato tutte o in alternativa e abbiamo messo false
					if (cText.equals("*")) ok = false;
				}
				if (ok) {
					if (!check) {
						// in aggiunta alle colonne o in alternativa
						c.add(new Integer(i));
					} else {
						// se usiamo tutte le colonne allora controlliamo
						if (RS.IsOpen()) {
							int nrow = 1;
							RS.MoveFirst();
							while (!RS.EOF() && (!LkeRSLimitedBySystem || nrow <= maxLKE)) {
								if (RS.Get(i).stringValue().toLowerCase().indexOf(cText) > -1) {
									c.add(new Integer(i));
									break;
								}
								RS.MoveNext();
								nrow++;
							}
						}
					}
				}
			}
			// riordiniamo le colonne per gestire la parametrizzazione d'interfaccia
			if (OrderColumns != null) {
				// OrderColumns reorders the chosen columns and drops those not in it.
				LinkedList oc = c;
				c = new LinkedList();
				for (int i = 0;i < OrderColumns.size();i++) {
					int idx = RSQ.findColumn((String)OrderColumns.get(i));
					if (idx > 0 && oc.indexOf(new Integer(idx)) != -1) c.add(new Integer(idx));
				}
			}
			// Headers come from HeaderColumns, matched ignoring case, or else from the UI name of
			// the matching document property. "dcc" gives the 1-based position, among shown
			// columns, of the column bound to the value's field.
			if (rd3node != null && (VisibleColumns != null || c.size() >= 2)) {
				// componiamo l'intestazione
				String headers = "";
				for (int i = 0;i < c.size();i++) {
					String DBCode = RSQ.GetName(((Integer)c.get(i)).intValue());
					String Header = "";
					search: {
						if (HeaderColumns != null) {
							for (Iterator DBCodes = HeaderColumns.keySet().iterator();DBCodes.hasNext();) {
								String dbc = (String)DBCodes.next();
								if (dbc.compareToIgnoreCase(DBCode) == 0) {
									Header = (String)HeaderColumns.get(dbc);
									break search;
								}
							}
						}
					}
					if (Header.length() == 0 && Document != null) {
						DOMDObj md = Document.GetMD();
						for (int j = 1;j <= md.GetNumProp();j++) {
							DOMDProp mdp = md.GetProp(j);
							if (mdp.ObjTag.compareToIgnoreCase(DBCode) == 0) {
								Header = mdp.UIName;
								break;
							}
						}
					}
					headers = headers + (headers.length() > 0 ? "|" : "") + Header;
				}
				rd3node.SetAttribute("hdr", headers);
				int dc = value.Parent.GetRSIdx(RS);
				for (int i = 0;i < c.size();i++) {
					if (((Integer)c.get(i)).intValue() == dc) {
						rd3node.SetAttribute("dcc",Integer.toString(i + 1));
						break;
					}
				}
			}
			if (rd3node != null && LkeMS != null && LkeMS.RecordCount() > 0) {
				LkeMS.MoveFirst();
				while (!LkeMS.EOF()) {
					XMLNode mynode = rd3node.AddNewElement("vli");
					String txt = "";
					for (int i = 0;i < c.size();i++) txt += ((i > 0 ? "|" : "") + LkeMS.Get(RS.GetName(((Integer)c.get(i)).intValue())).stringValue());
					mynode.SetAttribute("txt", txt);
					// Multiselection rows are sent as "LKE" plus 1000 (or the lookup row count, when
					// larger) plus their bookmark, so bookmark 3 becomes "LKE1003". GetLKERow relies
					// on this offset to tell them apart from plain lookup rows.
					mynode.SetAttribute("val", "LKE" + (Math.max(1000, RS.RecordCount()) + LkeMS.BookMark()));
					IDVariant icon = new IDVariant("");
					if (LkeMS.findColumn("ICON") != -1) icon = LkeMS.Get("ICON");
					if (icon.Type != 0 && !icon.stringValue().equals("")) mynode.SetAttribute("img", icon.stringValue());
					if (sendRealValue) {
						String clientVal = "";
						for (ListIterator ilke = LKEParams.listIterator();ilke.hasNext();) {
							PLookupParam lkp = (PLookupParam)ilke.next();
							PField fLke = Parent.bFields(lkp.FldIdx);
							String val = LkeMS.Get(lkp.PropName).stringValue();
							clientVal += (clientVal.length() > 0 ? "||" : "") + fLke.GetRD3Ident() + "#" + val;
						}
						mynode.SetAttribute("rval", clientVal);
					}
					LkeMS.MoveNext();
				}
			}
			// i distinct che già sono nella multiselection non vanno
			int nrow = 1;
			if (RS.IsOpen() && RS.RecordCount() > 0) RS.MoveFirst();
			while (RS.IsOpen() && !RS.EOF() && (!LkeRSLimitedBySystem || nrow <= maxLKE)) {
				StringBuffer b = new StringBuffer(1000);
				String v;
				if (rd3node != null && (VisibleColumns != null || c.size() >= 2)) {
					for (int i = 0;i < c.size();i++) {
						v = RS.Get(((Integer)c.get(i)).intValue()).stringValue();
						if (i > 0) b.append("|");
						b.append(v);
					}
				} else {
					LinkedList l = c;
					for (ListIterator it = l.listIterator();it.hasNext();) {
						int z = ((Integer)it.next()).intValue();
						IDVariant v2 = RS.Get(z);
						if (v2.Type != 0) {
							if (b.length() > 0) b.append(" : ");
							b.append(v2.stringValue());
						}
					}
				}
				if (rd3node == null) {
					w.WriteStr("<option value=\"LKE" + RS.BookMark() + "\">");
					w.WriteStr(Glb.HTMLEncode(b.toString()));
				} else {
					// controlliamo se é già stato visualizzato
					boolean found = false;
					if (LkeMS != null) {
						LkeMS.MoveFirst();
						while (!LkeMS.EOF()) {
							boolean matchs = true;
							for (int i = 0;i < RS.GetNumFields();i++) {
								String colName = RS.GetName(i + 1);
								if (!LkeMS.Get(colName).equals(RS.Get(colName))) {
									matchs = false;
									break;
								}
							}
							if (matchs) {
								found = true;
								break;
							}
							LkeMS.MoveNext();
						}
					}
					if (!found) {
						XMLNode mynode = rd3node.AddNewElement("vli");
						mynode.SetAttribute("txt", b.toString());
						mynode.SetAttribute("val", "LKE" + RS.BookMark());
						IDVariant enab = new IDVariant(true);
						IDVariant icon = new IDVariant("");
						IDVariant group = new IDVariant("");
						if (RS.findColumn("ENABLED") != -1) enab = RS.Get("ENABLED");
						if (RS.findColumn("ICON") != -1) icon = RS.Get("ICON");
						if (RS.findColumn("GROUPID") != -1) group = RS.Get("GROUPID");
						if (enab.Type != 0 && !enab.booleanValue()) mynode.SetAttribute("ena", enab.booleanValue() ? "-1" : "0");
						if (icon.Type != 0 && !icon.stringValue().equals("")) mynode.SetAttribute("img", icon.stringValue());
						if (group.Type != 0 && !group.stringValue().equals("")) mynode.SetAttribute("gru", group.stringValue());
						if (LKEParams != null && LKEParams.size() > 0) {
							String clientVal = "";
							boolean isCurrVal = true;
							for (ListIterator ilke = LKEParams.listIterator();ilke.hasNext();) {
								PLookupParam lkp = (PLookupParam)ilke.next();
								PField fLke = Parent.bFields(lkp.FldIdx);
								IDVariant RSval = RS.Get(lkp.PropName);
								if (sendRealValue) {
									String val = RSval.stringValue();
									clientVal += (clientVal.length() > 0 ? "||" : "") + fLke.GetRD3Ident() + "#" + val;
								} else {
									PValue vLke = fLke.bValues(fLke.Parent.AttR);
									if (!RSval.equals(vLke.Value)) {
										isCurrVal = false;
										break;
									}
								}
							}
							if (sendRealValue) {
								mynode.SetAttribute("rval", clientVal);
							} else if (isCurrVal) {
								mynode.SetAttribute("lkes", "-1");
							}
						}
					}
				}
				RS.MoveNext();
				nrow++;
			}
			if (LkeRSLimitedBySystem && nrow == maxLKE + 1 && !RS.EOF()) {
				// abbiamo inserito il maxrows, es 2001
				String MoreValues = w.RTCObj.GetConst("9618341E-082A-41a8-B0E8-7A28BA7EF2BD", "(altri valori...)");
				if (rd3node == null) {
					w.WriteStr("<option value=\"LKEPLUS\" disabled>"+MoreValues+"</option>");
				} else {
					XMLNode mynode = rd3node.AddNewElement("vli");
					mynode.SetAttribute("txt", MoreValues);
					mynode.SetAttribute("val", "LKEPLUS");
					mynode.SetAttribute("ena", "0");
				}
			}
			if (!sendRealValue) {
				// Special LKENULL entry
				if (rd3node == null) {
					w.WriteStr("<option value=\"LKENULL\">-");
				} else {
					XMLNode mynode = rd3node.AddNewElement("vli");
					mynode.SetAttribute("txt", "-");
					mynode.SetAttribute("val", "LKENULL");
				}
				if (flOrgValue.Type != 0) {
					if (rd3node == null) {
						w.WriteStr("<option value=\"LKEPREC\">(" + Glb.HTMLEncode(flOrgValue.toString()) + ")");
					} else {
						if (!IsMultiSelect() || Parent.Status() != 1) {
							XMLNode mynode = rd3node.AddNewElement("vli");
							mynode.SetAttribute("txt", "(" + flOrgValue + ")");
							mynode.SetAttribute("val", "LKEPREC");
						}
					}
				}
			}
			if (flMore) {
				if (rd3node == null) {
					w.WriteStr("<option value=\"LKEMORE\">...");
				} else {
					XMLNode mynode = rd3node.AddNewElement("vli");
					mynode.SetAttribute("txt", "...");
					mynode.SetAttribute("val", "LKEMORE");
				}
			}
		} catch (SQLException ex) {
		}
	}
	boolean GetLKERow(int r,int nRow,boolean nullv,IDCachedRowSet RSV, int giro) {
		// Values up to 1000, or up to the row count of the lookup rowset RSV when larger, address
		// RSV. Larger values address LkeMS after removing that offset, so 1003 selects LkeMS row 3.
		if (r <= Math.max(1000, RSV.RecordCount())) {
			RS.CopyFrom(RSV);
		} else {
			// ce se le abbiamo spostate nella multiselection
			RS.CopyFrom(LkeMS);
			r -= Math.max(1000, RSV.RecordCount());
		}
		try {
			if (r == -1)
				{ // no row selected: position before the first row
				RS.MoveFirst();
				RS.MovePrevious();
			} else
				RS.absolute(r);
		} catch (SQLException ex) {
		}
		return ActivateLKE(nRow,nullv,giro);
	}
	public void ValidateLookup(int r) {
		ValidateLookup(r,null);
	}
	public void ValidateLookup(int r,IDDocument Doc) {
		if (this.FieldIndex > -1) return; // don't validate LKE
		PField pf = this.GetMstField();
		if (pf != null && pf.IsExtended && pf.IDLista.length() == 0) return; // don't validate Linked Lookups
		boolean wasnull = false;
		boolean nullvis = false;
		boolean nullobb = false;
		int numfld = 0;
		PField errfld = null;
		String capfld = null;
		for (ListIterator it = LookupParams.listIterator();it.hasNext();) {
			PLookupParam l = (PLookupParam)it.next();
			if (l.MstField != null) {
				if (l.MstField.bValues(r).Value.Type == 0) {
					wasnull = true;
					if (l.MstField.IsVisible(r)) nullvis = true;
					else if ((l.MstField.Flags&0x4000) == 0) nullobb = true;
				}
				if (l.MstField.IsVisible(r)) {
					errfld = l.MstField;
					numfld++;
					capfld = (capfld == null ? "" : capfld + ", ") + l.MstField.Header;
				}
			}
		}
		String errMsg;
		if (wasnull && (nullvis || !nullobb)) return;
		boolean wasdec = false;
		for (int i = 0;i < Parent.Fields.length;i++) 
			if (Parent.bFields(i).IdxPanel == Index && Parent.bFields(i).bValues(r).Value.Type != 0) {
				wasdec = true;
				break;
			}
		if (!wasdec && numfld == 0 && Parent.bQueries(0).IsDO) wasdec = true;
		if (wasdec) return;

		for (int i = 0;i < Parent.Fields.length;i++) {
			if (Parent.bFields(i).IdxPanel == this.Index && (Parent.bFields(i).Flags&0x4000) == 0) { // Check All mandatory fields
				if (Parent.bFields(i).bValues(r).Value.Type == 0) {
					switch(numfld) {
					case 0:
						errMsg = Parent.MainFrm.RTCObj.GetConst("A61E8784-7812-44E2-9001-937ED881302F", "E' necessario inserire un valore");
						break;
					case 1:
						errMsg = IDL.FormatMessage(new IDVariant(Parent.MainFrm.RTCObj.GetConst("4431C58E-5256-4339-9F77-905513EC5117", "Il codice inserito nel campo |1 non esiste")), new IDVariant(capfld)).stringValue();
						break;
					default:
						errMsg = IDL.FormatMessage(new IDVariant(Parent.MainFrm.RTCObj.GetConst("8093940E-606E-4A4F-BB7F-65137D090C1B","I codici inseriti nei campi |1 non corrispondono")),new IDVariant(capfld)).stringValue();
						break;
					}
					if (Doc != null) {
						// we're validating a document, attach the message to the current property
						LinkedList c = new LinkedList();
						GetRelevantDocProp(c,Doc);
						int doidx = ((Integer)c.getFirst()).intValue();
						if (doidx == 0) Doc.AddDocError(errMsg);
						else if (Doc.GetPropError(doidx) == null) Doc.SetPropError(doidx,errMsg);
					} else {
						if (errfld == null) errfld = Parent.bFields(i);
						if (Parent.CanAddErrMsg(r,2)) errfld.Values[r].SetError(errMsg, 1);
						if (Parent.CanAddErrMsg(r,1)) {
							((IDPanel)Parent).Parent.SetMessage(errfld, 3, errfld.Values[r].GetErrorText(), "", "VAL", Parent.NumRows > 1 ? r + 1 : 0, false);
							if (((IDPanel)Parent).Parent.FocusPriority == 0) Parent.SetInput(r, errfld.Index, 1, false);
						}
						Parent.MainFrm.DTTObj.AddMsg(2, Parent.bFields(i).iGuid, 180, "PQuery.ValidateLookup", "Panel " + Parent.GetDTTCaption() + ": error for field " + Parent.bFields(i).GetDTTCaption() + " at row " + (r + 1) + " - " + errfld.Values[r].GetErrorText());
					}
				}
			}
		}
	}
	boolean CollIsModified() {
		if (IDColl != null && CollUpdCount != IDColl.UpdateCount()) return(true);
		return(false);
	}
	public PField GetMstField() {
		return(LookupParams.size() > 0 ? ((PLookupParam)LookupParams.get(0)).MstField : null);
	}
	public void GetRelevantDocProp(LinkedList c,IDDocument d) {
		// fills the list with lookup property (only one I think...)
		c.clear();
		if (LKEParams != null) {
			for (ListIterator i = LKEParams.listIterator();i.hasNext();) {
				PLookupParam p = (PLookupParam)i.next();
				if (p.FldIdx >= 0) c.add(new Integer(Parent.bFields(p.FldIdx).GetDOIdx(d)));
			}
		}
	}
	public void AddDOSortCriteria(int idx) {
		if (DOSortCriteria == null) DOSortCriteria = new LinkedList();
		DOSortCriteria.add(new Integer(idx));
	}
	public void ExtendLookup(DOMDLinkedDoc ld) {
		if (ld != null) {
			// updates the current lookup source definition, adding current DO extension
			if (PreviuosDocument == null) {
				if (LKEParams.size() > 0) PreviousLkeParam = (PLookupParam)LKEParams.getFirst();
				PreviousLookupParam = (PLookupParam)LookupParams.getFirst();
				PreviuosDocument = Document;
				LookupParams.clear();
				LKEParams.clear();
				PLookupParam newpar = new PLookupParam();
				newpar.TblIdx = PreviousLookupParam.TblIdx;
				newpar.FldIdx = PreviousLookupParam.FldIdx;
				newpar.MstField = PreviousLookupParam.MstField;
				newpar.PropName = "";
				newpar.PropIdx = ld.GetDstProp(0);
				newpar.AutoLookup = false;
				LookupParams.add(newpar);

				Document = Document.CreateDocument(ld.GetDocumentClass());
				DOMDObj md = Document.GetMD();
				DOMDProp pd = md.GetProp(ld.GetDstProp(0));
				AddLKEParam(this.GetMstField().Index,pd.ObjTag);
				LookupValues.clear();
				UpdateLookup(-1,Parent.MainFrm);
			}
		} else if (PreviousLookupParam != null) {
			// restore standard lookup source definition
			LookupParams.clear();
			LookupParams.add(PreviousLookupParam);
			PreviousLookupParam = null;
			Document = PreviuosDocument;
			PreviuosDocument = null;
			LKEParams.clear();
			if (PreviousLkeParam != null) LKEParams.add(PreviousLkeParam);
			PreviousLkeParam = null;
			LookupValues.clear();
		}
	}
	public void OnValueChange(int row,int colidx,IDVariant NewValue) {
		if (Parent != null) {
			// Mirror value change to the parent panel
			if (LookupRows != null && row < LookupRows.length) {
				for (int i = 0;i < LookupRows.length;i++) {
					if (LookupRows[i] - 1 == row) {
						row = i;
						break;
					}
				}
			}
			Parent.OnValueChange(row, colidx, NewValue);
		}
	}
	boolean IsMultiSelect() {
		if (iIsMultiSelect != -2) return iIsMultiSelect == -1;
		iIsMultiSelect = 0; // per evitare di rintrare nel for
		if (LKEParams == null) return false;
		if (!Parent.MainFrm.ParamsObj().UseRD3) return false;
		for (int k = 0;k < Parent.UFields();k++) {
			PField lf = Parent.bFields(k);
			if (lf.IdxPanel == this.Index && lf.MultiSelectionComboBox()) {
				iIsMultiSelect = -1;
				return true;
			}
		}
		return false;
	}
}
