/*
 * Implements, as static routines, how documents are loaded from and saved to a relational
 * database, validated, copied, locked and converted to and from XML or JSON DOM trees. Most
 * database entry points first hand the work to a remote web service when the document has one,
 * then to a service connector, and only otherwise build SQL locally from the property metadata
 * (DOMDObj/DOMDProp) of the document's class and its base classes. The SQL builders share
 * GetDOBase, GetPropExpr, GetFromList, HandleServiceFilters and GetNaturalSort, and each finished
 * statement is offered to the document's OnSQLQuery hook, which may return an extra condition,
 * before it runs. Loading suspends document events while properties are filled and ends with
 * SetOriginal, whose snapshot SaveDocToDB later compares against so that only changed columns are
 * updated. Properties and collections are addressed by 1-based index throughout.
 */
package com.melretor.doc;
import com.melretor.DTTEngine;
import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLDoc;
import com.melretor.is.Glb;
import com.melretor.is.RTCEngine;
import com.melretor.is.WebEntryPoint;
import com.melretor.ws.IDWebService;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import com.melretor.IDL;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.sql.rowset.RowSetMetaDataImpl;
import com.melretor.XMLNode;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import com.melretor.GUID;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import org.w3c.dom.NamedNodeMap;
import com.melretor.is.IDPanel;
import com.melretor.is.PQuery;

/**
 * Every method is static and receives the document it works on as an argument; the class keeps no
 * state apart from the constants below.
 */
public class MDOInit implements java.io.Serializable {

    /**
     * Error codes written into exception and trace text as "ERR <code>: ...". Some throws below
     * spell the number literally instead of using these names (for example "ERR -100003" for
     * DOERR_OBJNOTDEF), so finding every use takes a search for both forms.
     */
    public final static int DOERR_PROPNOTFOUND = -100000;
    public final static int DOERR_COLLNOTFOUND = -100001;
    public final static int DOERR_NODBCONN = -100002;
    public final static int DOERR_OBJNOTDEF = -100003;
    public final static int DOERR_OBJNOTFOUND = -100004;
    public final static int DOERR_OBJMULDEF = -100005;
    public final static int DOERR_NOCLASS = -100006;
    public final static int DOERR_NOSERV = -100100;
    public final static int DOERR_NOFRM = -100101;
    public final static int DOERR_NOHLP = -100102;
    public final static int DOERR_BADDOM = -100103;
    public final static int DOERR_NOLOCK = -100201;

    /**
     * Single-bit flags combined in DOMDObj.Services. Most tests below use the literal value rather
     * than these names: 0x10 is SERV_DOMAIN, 0x20 SERV_USERINFO, 0x40 SERV_LOCKING, 0x80
     * SERV_LDELETE and 0x200 SERV_SYNC. Renumbering a flag here therefore does not change those
     * tests.
     */
    public static final int SERV_DOCID = 1;
    public static final int SERV_EXTSCHEMA = 2;
    public static final int SERV_ATTACH = 4;
    public static final int SERV_COMMENT = 8;
    public static final int SERV_DOMAIN = 16;
    public static final int SERV_USERINFO = 32;
    public static final int SERV_LOCKING = 64;
    public static final int SERV_LDELETE = 128;
    public static final int SERV_FACTORY = 256;
    public static final int SERV_SYNC = 512;
    public static final int SERV_WEBAPI = 1024;

    private static final int MAX_COLL_ROWS = 500;

    /**
     * Query kinds passed as the second argument of OnSQLQuery and AfterSQLQuery so handlers can
     * tell which statement they are seeing. Several calls pass the bare number (2L, 3L, 7L, 8L),
     * and SaveDocToDB maps save phases 1, 2 and 3 to 4, 5 and 6.
     */
    public static final int QRY_LOADFROMDB = 1;
    public static final int QRY_LOADCOLLECTION = 2;
    public static final int QRY_LOADCOLLECTIONBE = 3;
    public static final int QRY_INSERT = 4;
    public static final int QRY_UPDATE = 5;
    public static final int QRY_DELETE = 6;
    public static final int QRY_LOADVALUESOURCE = 7;
    public static final int QRY_LOADSMARTLOOKUP = 8;
    public static final int QRY_LOADVALUELIST = 9;

    /**
     * Returns the trace engine of the main frame when it implements IWebEntryPoint and null
     * otherwise. Every trace call in this class checks for null first, so documents without a web
     * entry point run untraced. The instanceof test alone already rejects a null frame.
     */
    private static DTTEngine GetDTT(IDDocument Doc) {
        Object w = Doc.GetMainFrm();
        if (w != null && w instanceof IWebEntryPoint) {
            return ((IWebEntryPoint) w).getDTTObj();
        } else {
            return null;
        }
    }

    /**
     * Same lookup as GetDTT, for the engine that InternalValidate asks for localized message text;
     * null leaves the built-in message in place.
     */
    private static RTCEngine GetRTC(IDDocument Doc) {
        Object w = Doc.GetMainFrm();
        if (w != null && w instanceof IWebEntryPoint) {
            return ((IWebEntryPoint) w).getRTCObj();
        } else {
            return null;
        }
    }

    /**
     * Unlike GetDTT this needs the concrete WebEntryPoint class, because SyncObject is a field of
     * that class. Any other frame yields null, and synchronization bookkeeping is then skipped.
     */
    private static SyncService GetSyncObj(IDDocument Doc) {
        Object w = Doc.GetMainFrm();
        if (w != null && w instanceof WebEntryPoint) {
            return ((WebEntryPoint) w).SyncObject;
        } else {
            return null;
        }
    }

    /**
     * Besides taking the snapshot, this clears the Updated and Inserted flags, so afterwards an
     * inserted document looks exactly like one loaded from the database. With ChildLevel 1 the
     * direct children are snapshotted with level 0, meaning only their own properties; each level
     * down subtracts one.
     */
    public static void SetOriginal(IDDocument Doc, int ChildLevel) {
        // This method is used to remember that the current doc's content is
        // the content as loaded from the db: it will be used while updating the db
        // to decide which fields have changed
        DOMDObj MD = Doc.GetMD();

        Doc.ResetOrigValues();

        // Recording the current parent and collection is what lets RestoreOriginal put the
        // document back if it is moved to another collection before the restore.
        Doc.set_OldParent(Doc.Parent());
        Doc.set_OldParentCollection(Doc.ParentCollection());

        Doc.set_Updated(false);
        Doc.set_Inserted(false);
        if (ChildLevel > 0) {  // save also all the children
            for (int i = 1; i <= MD.GetNumColl(); i++) {
                ListIterator it = Doc.GetCollByIndex(i).GetCollection().listIterator();
                while (it.hasNext()) {
                    IDDocument d = (IDDocument) it.next();
                    d.SetOriginal(ChildLevel - 1);
                }
                // Deleted children are purged only after the iterator has finished with the list,
                // so the list is not modified while it is being walked.
                Doc.GetCollByIndex(i).PurgeDeleted();
            }
        }
    }

    /**
     * Undoes every change made since the last SetOriginal, down ChildLevel levels. Events are
     * stopped for the whole restore, so no change handlers fire for the values that are put back.
     */
    public static void RestoreOriginal(IDDocument Doc, int ChildLevel) {
        // This method is used to restore the document's content as previously saved with a
        // SetOriginal
        Doc.StopEvents();
        DOMDObj MD = Doc.GetMD();
        // Only properties whose current value differs from the snapshot are written back, and each
        // such write marks the UI as modified so bound views refresh.
        for (int i = 1; i <= MD.GetNumProp(); i++) { // restore all the porperties
            if (!Doc.GetPropOrigValue(i).equals(Doc.GetPropByIndex(i))) {
                Doc.SetUIModified();
                Doc.SetPropDirect(i, Doc.GetPropOrigValue(i));
            }
        }
        Doc.ResetOrigValues();

        // A document moved to another collection since the snapshot is added back to the
        // collection recorded then. An exception from Add is swallowed, and the document then
        // stays where it is now.
        if (Doc.OldParentCollection() != null && Doc.OldParentCollection() != Doc.ParentCollection()) {
            try {
                Doc.OldParentCollection().Add(Doc);
            } catch (Exception e) {
                // ignored
            }
        }

        Doc.set_Updated(false);
        // A document inserted after the snapshot has no saved state to return to, so restoring it
        // means flagging it deleted. The parent's PurgeDeleted call at the end of its own restore
        // loop then drops it from the collection.
        if (Doc.Inserted()) {
            Doc.set_Deleted(true);   // allora la cancello, visto che non doveva essere inserita
        } else {
            Doc.set_Deleted(false);
        }
        Doc.set_Inserted(false);
        if (ChildLevel > 0) {  // the same for all the children
            for (int i = 1; i <= MD.GetNumColl(); i++) {
                // The children are walked over a copy of the list, because restoring a child may
                // re-add it to a collection or flag it for purging, which would otherwise alter
                // the list being iterated.
                LinkedList cl = new LinkedList(Doc.GetCollByIndex(i).GetCollection());
                ListIterator it = cl.listIterator();
                while (it.hasNext()) {
                    IDDocument d = (IDDocument) it.next();
                    d.RestoreOriginal(ChildLevel - 1);
                }
                Doc.GetCollByIndex(i).PurgeDeleted();
            }
        }
        // Errors raised by the discarded edits no longer apply, so they are cleared before events
        // resume.
        Doc.ClearErrors();
        Doc.StartEvents();

    }

    /**
     * Convenience form that loads as a normal read rather than as a lookup.
     */
    public static void LoadFromDB(IDDocument Doc, int ChildLevel) throws Exception {
        LoadFromDB(Doc, ChildLevel, false);
    }

    /**
     * Loads the document's own row, unless it is already loaded, and then its child collections
     * down ChildLevel levels. IsLookup only changes the query type passed to table substitution in
     * GetFromList (1 instead of 0). Failing to identify exactly one row raises an exception
     * carrying one of the DOERR codes.
     */
    public static void LoadFromDB(IDDocument Doc, int ChildLevel, boolean IsLookup) throws Exception {

        // An inserted document has no row yet, so the call is refused with a trace warning instead
        // of an exception.
        if (Doc.Inserted()) {
            if (GetDTT(Doc) != null) {
                GetDTT(Doc).AddMsg(2, "", 208, "DO.LoadFromDB", Doc.GetName(1) + ": cannot load an inserted document");
            }
            return;
        }
        
        DOMDObj MD = Doc.GetMD();

        IDWebService remote = Doc.GetRemote();

        // In remote mode the document, without its children, is serialized and the server performs
        // the load. The returned XML replaces the local contents through LoadFromXML, which clears
        // the document first.
        if (remote != null) {
            // remote execution
            String XMLDoc = SaveToXML(Doc, false, "", 0, null, null, true);
            IDVariant XMLDocRes = new IDVariant("");
            String ClassName;
            MD.RemoteType.substring(0, MD.RemoteType.indexOf("."));
            // The class name is the part of RemoteType after its first dot; for RemoteType
            // "Svc.Order" the server is asked to run LoadFromDB on "Order".
            ClassName = MD.RemoteType.substring(MD.RemoteType.indexOf(".") + 1);
            remote.ID_DOExecute(XMLDoc, "LoadFromDB", ClassName, new Object[]{new Integer(ChildLevel)}, true, XMLDocRes);

            LoadFromXML(Doc, XMLDocRes.stringValue(), false);
            return;
        }

        IOTConnector connector = Doc.GetServiceConnector();
        if (connector != null) {
            connector.LoadFromDB(Doc, ChildLevel);
            return;
        }

        // BeforeLoad can set skip to stop the whole load, children included.
        IDVariant skip = new IDVariant();
        Doc.BeforeLoad(skip);
        if (skip.isTrue()) {
            return;
        }

        // An already loaded document skips its own query and goes straight to its collections.
        // Calling LoadFromDB again with a larger ChildLevel therefore only fetches the missing
        // levels below.
        if (!Doc.Loaded()) {
            // GetDOBase returns the class chain with the root base class first; GetPropExpr and
            // GetFromList rely on that order.
            LinkedList DocMD = GetDOBase(MD);

            // A connection set on the class metadata takes precedence over the one the document
            // reaches through its main frame.
            IDConnection DBObj = MD.DBObj;
            if (DBObj == null) {
                DBObj = Doc.GetDBObj();
            }

            LinkedList ColAss = new LinkedList();
            String Alias = "";
            IDVariant vAlias = new IDVariant();

            // GetMasterQuery may fill six SQL fragments. The code here treats slot 0 as the select
            // part, slot 2 as the where part and slot 5 as the order clause. All slots start
            // empty, so an empty slot 0 after the call means there is no master query and the
            // statement is generated from the metadata.
            String[] SQLText = new String[6];
            StringBuffer WhereClause = new StringBuffer();           // compone l'identificatore di record da cercare in DB
            for (int i = 0; i < 6; i++) {
                SQLText[i] = "";
            }
            Doc.GetMasterQuery(SQLText, vAlias, ColAss);
            if (vAlias.stringValue().length() > 0) {
                Alias = vAlias.stringValue() + ".";
            }
            String k = "";
            boolean pkdef = true;
            int npk = 0;
            // Builds the row identifier from the primary key properties as "(expr=value) and
            // (expr=value)", with expressions from GetPropExpr and values rendered by Glb.ToSql;
            // keys ID=5 and LINE=2 give two parenthesized equalities joined by "and". A key with
            // an empty value (Type 0, the empty value throughout this class) stops the loop and
            // switches to the value match below.
            for (int i = 1; i <= MD.GetNumProp(); i++) {
                DOMDProp mdp = MD.GetProp(i);
                if (mdp.PK) {
                    npk++;
                    IDVariant v = Doc.GetPropByIndex(i);
                    if (v.Type == 0) {
                        pkdef = false;
                        break;
                    }

                    String z=GetPropExpr(mdp, Doc, DocMD);
                    WhereClause.append(k + "(" + z + "=" + Glb.ToSql(v, MD.GetDBType(), DBObj, mdp.IsUnicode) + ")");
                    k = " and ";
                }
            }
            // A class with no key property at all also falls back to matching on values.
            if (npk == 0) {
                pkdef = false;
            }
            if (!pkdef) {
                // no usable primary key: identify the record by every valued column
                WhereClause = new StringBuffer();
                k = "";
                // pkdef turns true as soon as one term is added; if no column-bound property holds
                // a value it stays false.
                for (int i = 1; i <= MD.GetNumProp(); i++) {
                    DOMDProp mdp = MD.GetProp(i);
                    if (mdp.DBCode != null && mdp.DBCode.length() > 0) {
                        IDVariant v = Doc.GetPropByIndex(i);
                        if (v.Type != 0) {
                          
                            String z=GetPropExpr(mdp, Doc, DocMD);

                            WhereClause.append(k + "(" + z + "=" + Glb.ToSql(v, MD.GetDBType(), DBObj, mdp.IsUnicode) + ")");
                            k = " and ";
                            pkdef = true;
                        }
                    }
                }
            }

            // Without any condition the query would match every row, so a class bound to a
            // connection rejects a document with no valued column. Without a connection execution
            // continues, and the load is only traced as skipped further down.
            if (DBObj != null && !pkdef) {
                throw new Exception("ERR " + DOERR_OBJNOTDEF + ": " + MD.ObjTag + " Nessun campo valorizzato");
            }

            boolean WCPresent = false;
            StringBuffer SQL;
            String OrderClause = "";
            // Master query path: slots 0 to 4 are copied in order, and slot 5 is held back as the
            // order clause so the extra condition from OnSQLQuery can still be appended before it.
            // The row identifier is spliced in right after slot 2, with "where" when slot 2 is
            // empty or "and" when it already holds a where clause.
            if (SQLText[0].length() > 0) {
                SQL = new StringBuffer();
                for (int i = 0; i < 6; i++) {
                    if (i != 5) {
                        SQL.append(SQLText[i]);
                    }
                    if (i == 5 && OrderClause.length() == 0) {
                        OrderClause = SQLText[i];
                    }
                    if (i == 2) {
                        if (WhereClause.length() > 0) {
                            if (SQLText[i].length() == 0) {
                                SQL.append(" where ");
                            } else {
                                SQL.append(" and ");
                            }
                            SQL.append(WhereClause);
                        }
                        if (SQLText[i].length() > 0 || WhereClause.length() > 0) {
                            WCPresent = true;
                        }
                    }
                }
            } else {
                // Generated path: the select list holds every property bound to a column except
                // record-packed ones (UseRecord). Those have no column of their own and are
                // unpacked later by LoadDocProp from their record property.
                SQL = new StringBuffer("select ");
                int j = 0;
                for (int i = 1; i <= MD.GetNumProp(); i++) {
                    DOMDProp mdp = MD.GetProp(i);

                    if (mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)) {
                        if (j > 0) {
                            SQL.append(", ");
                        }
                        j++;
                        // The raw column is selected (applyTI false) because LoadDocProp applies
                        // the transformation in Java with Glb.GetTD when it reads the row.
                        SQL.append(GetPropExpr(mdp, Doc, DocMD, false));
                    }

                }

                // GetFromList appends " from ..." with one table per class level. It returns the
                // join conditions that tie a derived table's key to its base table, and these
                // conditions are put in front of the key terms.
                String jc = GetFromList(Doc.GetMainFrm(), DocMD, SQL, IsLookup ? 1 : 0);
                if (jc.length() > 0) {
                    if (WhereClause.length() == 0) {
                        WhereClause.append(jc);
                    } else {
                        jc = jc + " and ";
                        WhereClause.insert(0, jc);
                    }

                }

                // Existing terms are wrapped in parentheses before the service filter is added, so
                // an "or" inside them cannot combine with the filter: "A or B" becomes "(A or B)
                // and F".
                k = HandleServiceFilters(Doc);
                if (k.length() > 0) {
                    if (WhereClause.length() == 0) {
                        WhereClause.append(k);
                    } else {
                        WhereClause.insert(0, "(");
                        WhereClause.append(") and " + k);
                    }
                }
                if (WhereClause.length() > 0) {

                    SQL.append(" where " + WhereClause);
                    WCPresent = true;
                }
            }

            IDVariant AddWC = new IDVariant();
            // Handlers receive a copy of the SQL and the query kind. Only the third argument is
            // read back, as a condition to add with "where" or "and" depending on whether a where
            // clause is already present.
            Doc.OnSQLQuery(new IDVariant(SQL.toString()), new IDVariant((long) QRY_LOADFROMDB), AddWC);

            if (AddWC.stringValue().length() > 0) {
                if (!WCPresent) {
                    SQL.append(" where ");
                } else {
                    SQL.append(" and ");
                }
                SQL.append(AddWC);
                SQL.append(" ");
            }
            // The held-back order clause is appended only when the statement does not already
            // contain "order by", which it can get from the master query fragments or from the
            // extra condition.
            if ((SQL.indexOf("order by") == -1) && (OrderClause.length() > 0)) {
                SQL.append(OrderClause);
            }

            IDCachedRowSet RS;
            if (DBObj != null) {

                if (GetDTT(Doc) != null) {
                    GetDTT(Doc).AddQuery("DO.LoadFromDB", Doc.GetName(1) + ": loading", "DO.LoadFromDB", 1536, SQL.toString());
                }

                try {
                    // AfterSQLQuery is raised on both outcomes, with the row set on success or the
                    // error message on failure. After tracing, the exception is rethrown so the
                    // caller sees the database error.
                    RS = DBObj.OpenRS(SQL);
                    if (GetDTT(Doc) != null) {
                        GetDTT(Doc).AddDBDataSource(RS, SQL);
                    }
                    if (GetDTT(Doc) != null) {
                        GetDTT(Doc).EndQuery("DO.LoadFromDB");
                    }
                    Doc.AfterSQLQuery(new IDVariant(SQL.toString()), new IDVariant((long) QRY_LOADFROMDB), RS, new IDVariant());
                } catch (Exception e) {
                    Doc.AfterSQLQuery(new IDVariant(SQL.toString()), new IDVariant((long) QRY_LOADFROMDB), null, new IDVariant(e.getMessage()));
                    if (GetDTT(Doc) != null) {
                        GetDTT(Doc).AddMsg(1, "", 201, "DO.LoadFromDB", Doc.GetName(1) + ": DB error while loading document: " + e);
                    }
                    throw e;
                }
                if (!RS.EOF()) {
                    RS.MoveFirst();
                }
                // No row is an error, except while the sync service is synchronizing. In that case
                // a missing record is accepted, and the method returns with the document still
                // unloaded and no snapshot taken.
                if (RS.RecordCount() <= 0) {
                    boolean Syncing = false;
                    if (Doc.GetMainFrm() instanceof WebEntryPoint) {
                        Syncing = ((WebEntryPoint) Doc.GetMainFrm()).SyncObject.IsSynchronizing;
                    }
                    if (Syncing) {
                        return;
                    } else {
                        throw new Exception("ERR " + DOERR_OBJNOTFOUND + ": " + MD.ObjTag + " Object not found");
                    }
                }
                // More than one row means the values used do not identify a single record, which
                // can happen when the fallback matched on non-key values.
                if (RS.RecordCount() > 1) {
                    throw new Exception("ERR " + DOERR_OBJMULDEF + ": " + MD.ObjTag + " Can not identify the object");
                }
                // Events are stopped only once the row is known to be valid; they are restarted
                // after AfterLoad below.
                Doc.StopEvents();

                LoadDocProp(Doc, ColAss, RS);

            } else {
                if (GetDTT(Doc) != null) {
                    GetDTT(Doc).AddMsg(3, "", 210, "DO.LoadFromDB", Doc.GetName(1) + " (" + MD.ObjTag + "): not loaded because the class is not linked to a DB table");
                }
            }
            // The snapshot is taken right after the row is copied, so changes made by AfterLoad
            // and later edits count as modifications against the database values.
            Doc.SetOriginal();
        }
        // cycling through collections

        boolean[] WasLoaded = new boolean[MD.GetNumColl() + 1];  // primo elemento indice 1
        // Remembers which collections were loaded before the children are fetched, so an already
        // loaded document can report to AfterLoad just the collections this call loaded. The array
        // has one extra slot so it can be indexed by collection number, which starts at 1.
        for (int i = 1; i <= MD.GetNumColl(); i++) {
            WasLoaded[i] = Doc.GetCollByIndex(i).Loaded();
        }
        // ndl is true when at least one non-transient collection was still unloaded before this
        // call.
        boolean ndl = Doc.LoadChildrenFromDB(ChildLevel);
        // On a first load AfterLoad gets FALSE, meaning a full load. On a document that was
        // already loaded, AfterLoad(TRUE, list) is raised only if some collection was newly
        // loaded, and nothing is raised otherwise.
        if (!Doc.Loaded()) {
            Doc.set_Loaded(true);
            Doc.AfterLoad(IDVariant.FALSE);
            Doc.MarkAsChanged();
            Doc.StartEvents();
        } else if (ndl) {
            IDArray arr = new IDArray();
            for (int i = 1; i <= MD.GetNumColl(); i++) {
                if (!WasLoaded[i] && Doc.GetCollByIndex(i).Loaded()) {
                    arr.add_Object(Doc.GetCollByIndex(i));
                }
            }
            Doc.AfterLoad(IDVariant.TRUE, arr);
            Doc.MarkAsChanged();
        }
    }

    /**
     * Passes every non-transient collection to LoadCollectionFromDB with the same ChildLevel, even
     * collections already loaded, because that method uses the level to load deeper below existing
     * children. Returns true when at least one of those collections was unloaded beforehand, which
     * LoadFromDB uses to decide whether to raise a partial AfterLoad. ChildLevel 0 does nothing
     * and returns false.
     */
    public static boolean LoadChildrenFromDB(IDDocument Doc, int ChildLevel) throws Exception {
        DOMDObj MD = Doc.GetMD();

        boolean ris = false;

        if (ChildLevel > 0) { // starts with children
            for (int i = 1; i <= MD.GetNumColl(); i++) {
                if (!MD.GetColl(i).Transient) {
                    if (!Doc.GetCollByIndex(i).Loaded()) {
                        ris = true;
                    }
                    Doc.LoadCollectionFromDB(ChildLevel, i);
                }
            }
        }
        return ris;
    }


	/**
	 * Carica dal DB la collezione di indice <code>idx</code> del documento
	 */
	static public void LoadCollectionFromDB(IDDocument Doc, int ChildLevel, int idx) throws Exception {
		// Loads collection idx of Doc or, if it is already loaded and ChildLevel is positive,
		// loads its existing non-inserted members further down. The query is driven by a scratch
		// instance of the child class (DummyDoc). That instance supplies the metadata, the
		// connection and the hooks BeforeLoadCollection, OnSQLQuery and AfterSQLQuery before any
		// real child exists.
		IDCollection c = Doc.GetCollByIndex(idx);
		// A collection of an inserted parent cannot have rows in the database yet, so the load is
		// refused with a warning.
		if (c.Parent() != null && c.Parent().Inserted()) {
			if (GetDTT(c.Parent()) != null)
				GetDTT(c.Parent()).AddMsg(2, "", 208, "DO.LoadCollectionFromDB",
						c.Parent().GetName(1) + ": cannot load a collection belonging to an inserted document");
			return;
		}
		if (!c.Loaded()) {
			// The collection is emptied before loading, so stale or newly added members are not
			// mixed with the database rows.
			c.Clear();

			DOMDObj MD1 = Doc.GetMD();
			DOMDColl MDC = MD1.GetColl(idx);
			// Child creation first goes through the document's own factory. When that returns null
			// the application object of the main frame is asked instead, which requires the main
			// frame to be an IWebEntryPoint.
			IDDocument DummyDoc = Doc.CreateDocument(MDC.ChildrenName);
			if (DummyDoc == null)
				DummyDoc = ((IWebEntryPoint) Doc.GetMainFrm()).GetApplication().CreateDocument(MDC.ChildrenName);
			DOMDObj MD2 = DummyDoc.GetMD();
			IDConnection DBObj = MD2.DBObj;

			// documento remoto: il caricamento viene eseguito dal web service
			IDWebService remote = Doc.GetRemote();
			if (remote != null) {
				String XMLDoc = SaveToXML(Doc, false, "", 0, null, null, true);
				IDVariant XMLDocRes = new IDVariant("");
				String ns = MD1.RemoteType.substring(0, MD1.RemoteType.indexOf("."));
				String ClassName = MD1.RemoteType.substring(MD1.RemoteType.indexOf(".") + 1);
				remote.ID_DOExecute(XMLDoc, "LoadCollectionFromDB", ClassName,
						new Object[] { new Integer(ChildLevel), new Integer(idx) }, true, XMLDocRes);
				// The server answers with the whole parent and its collections. The reply is
				// loaded into a scratch copy, and only the collections the server marked loaded
				// are copied over, leaving Doc's own properties untouched. If that route throws,
				// the reply is loaded into Doc itself, replacing its contents.
				try {
					DummyDoc = Doc.CreateDocument(Doc.TypeName());
					LoadFromXML(DummyDoc, XMLDocRes.stringValue(), false);
					for (int idxColl = 1; idxColl <= MD1.GetNumColl(); idxColl++) {
						IDCollection remoteColl = DummyDoc.GetCollByIndex(idxColl);
						if (remoteColl.Loaded()) {
							IDCollection docColl = Doc.GetCollByIndex(idxColl);
							docColl.Clear();
							docColl.AddAll(remoteColl, true);
							docColl.set_Loaded(remoteColl.Loaded());
						}
					}
				} catch (Exception ex) {
					LoadFromXML(Doc, XMLDocRes.stringValue(), false);
				}
				return;
			}

			// se presente, il caricamento viene delegato al connettore del servizio
			IOTConnector connector = Doc.GetServiceConnector();
			if (connector != null) {
				connector.LoadCollectionFromDB(Doc, ChildLevel, idx);
				return;
			}

			// The child class's own connection wins; otherwise the one reachable from the scratch
			// child is used.
			if (DBObj == null)
				DBObj = DummyDoc.GetDBObj();
			IDVariant skip = new IDVariant();
			// The hook runs on the scratch child and receives the real parent and collection;
			// setting skip leaves the collection empty and unloaded.
			DummyDoc.BeforeLoadCollection(Doc, c, skip);
			if (skip.isTrue())
				return;
			LinkedList DocMD = GetDOBase(MD2);
			LinkedList ColAss = new LinkedList();
			String Alias = "";
			IDVariant vAlias = new IDVariant();

			String[] SQLText = new String[6];
			StringBuffer WhereClause = new StringBuffer();
			IDVariant SQLVS = new IDVariant();
			// GetValueSource may supply a complete SQL text for this collection. When it does, all
			// generation below is skipped, including the OnSQLQuery extra condition and the sort,
			// and the text runs unchanged.
			Doc.GetValueSource(SQLVS, ColAss, c, DummyDoc);
			StringBuffer SQL = new StringBuffer(SQLVS.stringValue());
			boolean WCPresent = false;
			if (SQLVS.stringValue().length() == 0) {
				for (int i = 0; i < 6; i++)
					SQLText[i] = "";
				DummyDoc.GetMasterQuery(SQLText, vAlias, ColAss);
				if (vAlias.stringValue().length() > 0)
					Alias = vAlias.stringValue() + ".";
				// The collection's own sort criteria are computed first. The master query order
				// (slot 5) is used only when they give nothing, and the natural sort only when
				// neither does.
				String OrderClause = GetCollSort(DummyDoc, c, MD2.GetDBType(), MD2, Alias);
				String k = "";
				// Each PKColl/FKColl pair links a parent key to a child column: the child column
				// must equal the parent's current value. With PKColl ["ID"], FKColl ["ORDER_ID"]
				// and parent ID 7 the clause is "(<ORDER_ID expr>=7)", with the value formatted by
				// Glb.ToSql.
				for (int i = 1; i <= MDC.PKColl.size(); i++) {
					int p1 = MD1.GetPropIndex((String) MDC.PKColl.get(i - 1));
					int p2 = MD2.GetPropIndex((String) MDC.FKColl.get(i - 1));
					DOMDProp mdp = MD2.GetProp(p2);
					IDVariant v = Doc.GetPropByIndex(p1);
					// Without the parent key value no child rows can be selected, so the load
					// fails rather than returning an unfiltered collection.
					if (v.Type == 0)
						throw new Exception("ERR -100003: " + MD1.ObjTag + " PK Non Definita");
					WhereClause.append(
							k + "(" + GetPropExpr(mdp, DummyDoc, DocMD) + "=" + Glb.ToSql(v, MD2.GetDBType(), DBObj, mdp.IsUnicode) + ")");
					k = " and ";
				}
				if (SQLText[0].length() > 0) {
					SQL = new StringBuffer();
					for (int i = 0; i < 6; i++) {
						if (i != 5)
							SQL.append(SQLText[i]);
						if (i == 5 && OrderClause.length() == 0)
							OrderClause = SQLText[i];
						if (i == 2) {
							if (WhereClause.length() > 0) {
								if (SQLText[i].length() == 0)
									SQL.append(" where ");
								else
									SQL.append(" and ");
								SQL.append(WhereClause);
							}
							if (WhereClause.length() > 0 || SQLText[i].length() > 0)
								WCPresent = true;
						}
					}
				} else {
					// Same generated select and join handling as in LoadFromDB, using the child
					// class metadata and the scratch child for the database expressions.
					SQL = new StringBuffer("select ");
					int j = 0;
					for (int i = 1; i <= MD2.GetNumProp(); i++) {
						DOMDProp mdp = MD2.GetProp(i);
						if (mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)) {
							if (j > 0)
								SQL.append(", ");
							j++;
							SQL.append(GetPropExpr(mdp, DummyDoc, DocMD, false));
						}
					}
					String jc = GetFromList(Doc.GetMainFrm(), DocMD, SQL, 0);
					if (jc.length() > 0) {
						if (WhereClause.length() == 0)
							WhereClause.append(jc);
						else {
							jc += " and ";
							WhereClause.insert(0, jc);
						}
					}
					k = HandleServiceFilters(DummyDoc);
					if (k.length() > 0) {
						if (WhereClause.length() == 0)
							WhereClause.append(k);
						else {
							WhereClause.insert(0, "(");
							WhereClause.append(") and " + k);
						}
					}
					if (WhereClause.length() > 0) {
						SQL.append(" where " + WhereClause);
						WCPresent = true;
					}
				}
				// richiama l'apposito evento
				IDVariant AddWC = new IDVariant();
				// Kind 2 is QRY_LOADCOLLECTION.
				DummyDoc.OnSQLQuery(new IDVariant(SQL.toString()), new IDVariant(2L), AddWC);
				if (AddWC.stringValue().length() > 0) {
					if (!WCPresent)
						SQL.append(" where ");
					else
						SQL.append(" and ");
					SQL.append(AddWC);
					SQL.append(" ");
				}
				// aggiungi ORDER BY della collezione
				if (SQL.indexOf("order by") == -1)
					if (OrderClause.length() > 0)
						SQL.append(OrderClause);
					else
						SQL.append(GetNaturalSort(DummyDoc, Alias));
			}
			if (DBObj != null) {
				// The connection is asked for one row more than the collection limit. The extra
				// row never becomes a document, but it makes RecordCount exceed MaxRows, which
				// sets HasMoreElements. With MaxRows 50, up to 51 rows are fetched, 50 documents
				// are built, and HasMoreElements is true if the 51st row came back.
				if (c.MaxRows > 0)
					DBObj.MaxRows = c.MaxRows + 1;
				if (GetDTT(Doc) != null)
					GetDTT(Doc).AddQuery("DODB", Doc.TypeName() + ": loading " + MDC.ChildrenName, "DO.LoadCollectionFromDB",
							1536, SQL.toString());
				IDCachedRowSet RS;
				try {
					RS = DBObj.OpenRS(SQL);
					if (GetDTT(Doc) != null)
						GetDTT(Doc).AddDBDataSource(RS, SQL);
					if (GetDTT(Doc) != null)
						GetDTT(Doc).EndQuery("DODB");
					DummyDoc.AfterSQLQuery(new IDVariant(SQL.toString()), new IDVariant(2L), RS, new IDVariant());
				} catch (Exception e) {
					// la query e' fallita: all'evento viene passato il messaggio di errore
					DummyDoc.AfterSQLQuery(new IDVariant(SQL.toString()), new IDVariant(2L), null, new IDVariant(e.getMessage()));
					if (GetDTT(Doc) != null)
						GetDTT(Doc).AddMsg(1, "", 201, "DO.LoadCollectionFromDB",
								Doc.TypeName() + ": DB error while loading " + MDC.ChildrenName + ": " + e);
					throw e;
				}
				int nr = 0;
				// The parent's events are held while its collection fills and restarted once the
				// loop is done, so the parent sees one change instead of one per row.
				if (c.Parent() != null)
					c.Parent().StopEvents();
				// Reserves ten percent above the row count: 100 rows reserve 110 slots.
				c.EnsureCapacity((int) (RS.RecordCount() * 1.1));
				if (!RS.EOF())
					RS.MoveFirst();
				while (!RS.EOF()) {
					// Each row becomes a child that is added to the collection before its
					// properties are read, so it already has its parent when its own children are
					// loaded. Its snapshot is taken before AfterLoad, and events restart only
					// after everything is set.
					IDDocument d = Doc.CreateDocument(MDC.ChildrenName);
					c.Add(d);
					d.StopEvents();
					LoadDocProp(d, ColAss, RS);
					d.SetOriginal();
					// With ChildLevel 1 the new children get LoadChildrenFromDB(0), which loads
					// nothing more; each extra level loads one more generation.
					if (ChildLevel > 0)
						d.LoadChildrenFromDB(ChildLevel - 1);
					d.set_Loaded(true);
					d.AfterLoad(IDVariant.FALSE);
					d.MarkAsChanged();
					d.StartEvents();
					RS.MoveNext();
					nr++;
					// With MaxRows 0, nr is already 1 at the first check, so it never equals the
					// limit and every row is loaded.
					if (nr == c.MaxRows)
						break;
				}
				c.set_Loaded(true);
				c.HasMoreElements = RS.RecordCount() > c.MaxRows && c.MaxRows > 0;
				if (c.Parent() != null)
					c.Parent().StartEvents();
			} else {
				// A class without a connection yields an empty collection that is still marked
				// loaded, so it is not queried again.
				c.set_Loaded(true);
				c.HasMoreElements = false;
			}
		} else if (ChildLevel > 0) {
			// For a collection that is already loaded, LoadFromDB on each member skips the
			// member's own query, because the member is loaded, and goes straight to its
			// collections with one level less. Inserted members are passed over, since they have
			// nothing in the database.
			ListIterator ii = c.GetCollection().listIterator();
			while (ii.hasNext()) {
				IDDocument d = (IDDocument) (ii.next());
				if (!d.Inserted())
					d.LoadFromDB(ChildLevel - 1);
			}
		}
	}

	/**
	 *  Restituisce la clausola order by coerente con i criteri di ordinamento definiti per la collezione.
	 */
	static private String GetCollSort(IDDocument Doc, IDCollection Coll, int DBType, DOMDObj MD, String Alias) {
		// Builds " order by ..." from up to 16 sort slots of the collection. A slot holds a
		// 1-based property index, negated for descending order, or 0 when unused; slots [3, -5]
		// give " order by <expr of 3>, <expr of 5> desc". Properties without a database expression
		// are skipped, and an empty string comes back when no slot applies.
		String OrderClause = "";
		LinkedList DocMD = GetDOBase(MD);
		for (int i = 1; i <= 16; i++) {
			int j = Coll.GetSortCriteria(i);
			if (j != 0) {
				DOMDProp mdp = MD.GetProp(Math.abs(j));
				String DBExpr = GetPropExpr(mdp, Doc, DocMD);
				if (DBExpr.length() > 0) {
					if (OrderClause.length() == 0)
						OrderClause = " order by ";
					else
						OrderClause += ", ";
					OrderClause += DBExpr;
					if (j < 0)
						OrderClause += " desc";
				}
			}
		}
		return OrderClause;
	}

	/**
	 *  Carica direttamente dal DB la collezione <code>c</code> del documento
	 */
	static public void LoadCollectionDirect(IDDocument Doc, IDCollection c, int ChildLevel, boolean CheckTransient)
			throws Exception {
		// Locates c among Doc's collections by identity and loads it; a collection that does not
		// belong to Doc is ignored, and CheckTransient true leaves transient collections alone.
		// The partial AfterLoad is raised on the parent only when this call turned the collection
		// from unloaded to loaded and the parent's events are not frozen.
		DOMDObj MD = Doc.GetMD();
		for (int i = 1; i <= MD.GetNumColl(); i++)
			if (Doc.GetCollByIndex(i) == c) {
				if (!CheckTransient || !MD.GetColl(i).Transient) {
					boolean WasLoaded = c.Loaded();
					LoadCollectionFromDB(Doc, ChildLevel, i);
					if (c.Loaded() && !WasLoaded && c.Parent() != null &&
							!c.Parent().FreezeEvents()) { // e' stata caricata dal DB
						IDArray arr = new IDArray();
						arr.add_Object(c);
						c.Parent().AfterLoad(IDVariant.TRUE, arr);
						c.Parent().MarkAsChanged();
					}
				}
				break;
			}
	}

	/**
	 * Carica la collezione di oggetti dal row-set <code>RS</code>
	 */
	static public void LoadCollectionRS(IDDocument Doc, IDCollection Coll, IDCachedRowSet RS, int ChildLevel) throws Exception {
		// Builds one document of Doc's own class per row of a row set supplied by the caller.
		// LoadDocProp is given a null column map, so each property is matched by column name,
		// ObjTag first and DBCode second, and the row set may have any column order. Any exception
		// is traced and swallowed; the collection then keeps the documents added so far and is not
		// marked loaded.
		DOMDObj MD = Doc.GetMD();
		Coll.set_MainFrm(Doc.GetMainFrm());
		Coll.set_imdb(Doc.GetIMDB());
		Coll.EnsureCapacity((int) (RS.RecordCount() * 1.1));
		if (!RS.EOF()) {
			RS.MoveFirst();
		}
		try {
			while (!RS.EOF()) {
				IDDocument d = Doc.CreateDocument(Doc.TypeName());
				d.StopEvents();
				Coll.Add(d);
				LoadDocProp(d, null, RS);
				d.SetOriginal();
				// ChildLevel 1 loads nothing below the new documents; ChildLevel 2 loads their
				// collections.
				d.LoadChildrenFromDB(ChildLevel - 1);
				d.set_Loaded(true);
				d.AfterLoad(IDVariant.FALSE);
				d.MarkAsChanged();
				d.StartEvents();
				RS.MoveNext();
			}
			Coll.set_Loaded(true);
		} catch (Exception s) {
			if (GetDTT(Doc) != null)
				GetDTT(Doc).AddException("", "DO.LoadCollectionRS", Doc.TypeName() + ": Can't load collection from RS", s);
		}
	}

    /**
     * Loads a DO collection from the DB using a SQL SELECT query built from the values of the document
     * (query-by-example). Child collections are loaded according to ChildLevel.
     *
     * @param Doc elements of this type will be loaded
     * @param Coll destination collection
     * @param UseQBE true to filter with the QBE expressions of the properties; else filter by equality on the
     * properties that have a value
     * @param ChildLevel 0=do not load children, 1=children since here 2=grandchildren of all the loaded collections etc.
     * @param WC Where clause (without 'where') to be used in addition to the clauses generated with QBE, or null
     * @param PreCount If true, ignore ChildLevel and do not load data (SQL is 'select count(*)...')
     * @return the count of objects that were loaded, if PreCount=false; else the number of objects that would be
     * loaded
     */
    public static int LoadCollectionBE(IDDocument Doc, IDCollection Coll, boolean UseQBE, int ChildLevel, String WC, boolean PreCount) throws Exception {
        // The clause-building rules are those of LoadFromDB with the example values as filter. The
        // caller's WC and the OnSQLQuery condition are inserted before any "group by", and the
        // sort falls back from collection criteria to the master query order to the natural sort.
        IDCachedRowSet RS = null;
        int nr = 0;
        DOMDObj MD = Doc.GetMD();

        // When in multi tier with web services, forward the call to the server
        IDWebService remote = Doc.GetRemote();
        // Remote mode ships both the example document and the current collection. The returned
        // collection XML replaces Coll, and its size is returned; a null WC is sent as an empty
        // string.
        if (remote != null) {
            String XMLDoc = SaveToXML(Doc, false, "", 0, null, null, true);
            String ModName, ClassName;
            ModName = MD.RemoteType.substring(0, MD.RemoteType.indexOf("."));
            ClassName = MD.RemoteType.substring(MD.RemoteType.indexOf(".") + 1);
            String XMLColl = Doc.SaveCollectionToXML(Coll, false, "", ChildLevel);
            IDVariant XMLCollRes2 = new IDVariant("");
            remote.ID_DOExecute(XMLDoc, "LoadCollectionBE", ClassName, new Object[]{XMLColl, new Boolean(UseQBE), new Integer(ChildLevel), WC == null ? "" : WC} , true, XMLCollRes2);
            Doc.LoadCollectionFromXML(Coll, XMLCollRes2.stringValue(), false);
            return Coll.Count();
        }
        IOTConnector connector = Doc.GetServiceConnector();
        if (connector != null) {
            return connector.LoadCollectionBE(Doc, Coll, UseQBE, ChildLevel);
        }
        //LOCAL

        Coll.set_MainFrm(Doc.GetMainFrm());
        // Giving the collection the document's main frame and in-memory database lets the
        // documents created below reach the same connection and services.
        Coll.set_imdb(Doc.GetIMDB());

        IDVariant skip = new IDVariant();
        // BeforeLoadCollection is raised with a null parent document; setting skip returns the
        // current count without touching the collection.
        Doc.BeforeLoadCollection(null, Coll, skip);
        if (skip.isTrue()) {
            return Coll.Count();
        }

        // Build a query to get the rows, according to the values of the properties
        IDConnection DBObj = MD.DBObj;
        if (DBObj == null) {
            DBObj = Doc.GetDBObj();
        }

        LinkedList DocMD = MDOInit.GetDOBase(MD);         // MetaData to be used for this Document

        LinkedList ColAss = new LinkedList();     // Initialize the list of the col alias assigned to any document alias
        String Alias = "";

        IDVariant vAlias = new IDVariant();
        String[] SQLText = new String[6];
        StringBuffer WhereClause = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            SQLText[i] = "";
        }
        Doc.GetMasterQuery(SQLText, vAlias, ColAss);
        if (vAlias.stringValue().length() > 0) {
            Alias = vAlias.stringValue() + ".";
        }

        String OrderClause = GetCollSort(Doc, Coll, MD.GetDBType(), MD, Alias);

        String k = "";
        // Now handle user data
        for (int i = 1; i <= MD.GetNumProp(); i++) {
            // Every property with a database expression can contribute one term. In QBE mode its
            // text goes through the criterion rules; otherwise a non-empty value becomes an
            // equality. Terms are joined with "and", each in its own parentheses.
            DOMDProp mdp = MD.GetProp(i);

            String DBExpr = GetPropExpr(mdp, Doc, DocMD);
            // Filter according to current value
            if (DBExpr.length() > 0) {
                IDVariant v = Doc.GetPropByIndex(i);
                if (UseQBE) {
                    String qbe = "";
                    // Document-ID properties bypass GetQBEFilter. After an optional leading
                    // section sign is dropped, "." means not null and "!" means null. A
                    // 21-character value starting with '#', '>' or ':' compares the 20 characters
                    // after the prefix with "<>", ">" or ">="; a value without spaces is an
                    // equality, and a space-separated list becomes an IN list.
                    if ("DO_ID".equals(mdp.Concept)) {
                        if (v.stringValue().length() > 0) {
                            String vv = v.stringValue();
                            if (vv.length() > 0 && vv.charAt(0) == '§') {
                                vv = vv.substring(1);
                            }
                            if (vv.equals(".")) {
                                qbe = "(not " + DBExpr + " is null)";
                            } else if (vv.equals("!")) {
                                qbe = "(" + DBExpr + " is null)";
                            } else if (vv.charAt(0) == '#' && vv.length() == 21) {
                                qbe = "(" + DBExpr + " <> " + Glb.ToSql(new IDVariant(vv.substring(1)), MD.GetDBType(), DBObj, mdp.IsUnicode) + ")";
                            } else if (vv.charAt(0) == '>' && vv.length() == 21) {
                                qbe = "(" + DBExpr + " > " + Glb.ToSql(new IDVariant(vv.substring(1)), MD.GetDBType(), DBObj, mdp.IsUnicode) + ")";
                            } else if (vv.charAt(0) == ':' && vv.length() == 21) {
                                qbe = "(" + DBExpr + " >= " + Glb.ToSql(new IDVariant(vv.substring(1)), MD.GetDBType(), DBObj, mdp.IsUnicode) + ")";
                            } else if (vv.indexOf(' ') == -1) {  // la stringa e' un valore singolo
                                qbe = "(" + DBExpr + "=" + Glb.ToSql(new IDVariant(vv), MD.GetDBType(), DBObj, mdp.IsUnicode) + ")";
                            } else {  // valori multipli separati da spazi, tipo 12 357 789
                                // "A B C" becomes "(expr IN (a,b,c))", each element formatted by
                                // Glb.ToSql. StringToVariant produces this space-separated form
                                // when it converts a ';'-separated list of GUIDs in QBE mode.
                                String[] vvs = vv.split(" ");
                                qbe = "(" + DBExpr + " IN (";
                                for (int ii = 0; ii < vvs.length; ii++) {
                                    qbe += (ii > 0 ? "," : "") + Glb.ToSql(new IDVariant(vvs[ii]), MD.GetDBType(), DBObj, mdp.IsUnicode);
                                }
                                qbe += "))";
                            }
                        }
                    } else {
                        // Other properties go through GetQBEFilter. The web entry point, when
                        // present, supplies the panel settings for strict comparisons and like
                        // matching; null means the defaults.
                        com.melretor.is.WebEntryPoint w = Doc.GetMainFrm() instanceof com.melretor.is.WebEntryPoint ? (com.melretor.is.WebEntryPoint) Doc.GetMainFrm() : null;
                        qbe = GetQBEFilter(DBExpr, mdp.DataType, mdp.MaxLength, MD.GetDBType(), v.stringValue(), mdp.Mask, mdp.IsUnicode, DBObj, w);
                    }
                    if (qbe.length() > 0) {
                        WhereClause.append(k + "(" + qbe + ")");
                        k = " and ";
                        qbe = "";
                    }
                } else {
                    if (v.Type != 0) {
                        WhereClause.append(k + "(" + DBExpr + "=" + Glb.ToSql(v, MD.GetDBType(), DBObj, mdp.IsUnicode) + ")");
                        k = " and ";
                    }
                }
            }
        }

        // From here the statement is assembled as in LoadFromDB, with the PreCount variations
        // noted below.
        boolean WCPresent = false;
        StringBuffer SQL;
        if (SQLText[0].length() > 0) {
            SQL = new StringBuffer();
            for (int i = 0; i < 6; i++) {
                // For a count, the master query's select fragment is replaced by "select count(*)
                // " and its order clause is ignored, since a single count needs no sorting. The
                // from, where and other fragments are kept.
                if (PreCount && i == 0) {  // Substitute "select count" to "select"
                    SQL.append("select count(*) ");
                } else if (i != 5) {
                    SQL.append(SQLText[i]);
                }
                if (i == 5 && OrderClause.length() == 0 && !PreCount) {
                    OrderClause = SQLText[i];
                }
                if (i == 2) {
                    if (WhereClause.length() > 0) {
                        if (SQLText[i].length() == 0) {
                            SQL.append(" where ");
                        } else {
                            SQL.append(" and ");
                        }
                        SQL.append(WhereClause);
                    }
                    if (WhereClause.length() > 0 || SQLText[i].length() > 0) {
                        WCPresent = true;
                    }
                }
            }
        } else {
            SQL = new StringBuffer("select ");
            // A count selects only count(*), so the property columns are left out while the from
            // list and filters stay the same.
            if (PreCount) {
                SQL.append("count(*) ");
            } else {
                int j = 0;
                for (int i = 1; i <= MD.GetNumProp(); i++) {
                    DOMDProp mdp = MD.GetProp(i);
                    if (mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)) {
                        if (j > 0) {
                            SQL.append(", ");
                        }
                        j++;
                        SQL.append(GetPropExpr(mdp, Doc, DocMD, false));
                    }
                }
            }

            String jc = GetFromList(Doc.GetMainFrm(), DocMD, SQL, 0);
            if (jc.length() > 0) {
                if (WhereClause.length() == 0) {
                    WhereClause.append(jc);
                } else {
                    jc += " and ";
                    WhereClause.insert(0, jc);
                }
            }

            // Handle custom service filters
            k = HandleServiceFilters(Doc);
            if (k.length() > 0) {
                if (WhereClause.length() == 0) {
                    WhereClause.append(k);
                } else {
                    WhereClause.insert(0, "(");
                    WhereClause.append(") and " + k);
                }
            }

            if (WhereClause.length() > 0) {
                SQL.append(" where " + WhereClause);
                WCPresent = true;
            }
        }
        // Handle the WC passed by the caller
        if (WC != null && WC.length() > 0) {
            // The caller's condition is spliced in before "group by" when there is one, so it
            // filters rows instead of landing after the grouping; otherwise it is appended.
            // "where" or "and" is chosen by whether a where clause already exists.
            if (!WCPresent) {
                WC = " where " + WC + " ";
            } else {
                WC = " and " + WC + " ";
            }
            int p = SQL.indexOf("group by");
            if (p != -1) {
                SQL.insert(p, WC);
            } else {
                SQL.append(WC);
            }
            SQL.append(" ");
            WCPresent = true;  // evitiamo di infilarci dopo gli eventuali from inseriti dal from list ...
        }
        // Now estensions can add a WC
        IDVariant AddWC = new IDVariant();
        // Kind 3 is QRY_LOADCOLLECTIONBE; the extra condition is placed by the same group-by rule
        // as the caller's WC.
        Doc.OnSQLQuery(new IDVariant(SQL.toString()), new IDVariant(3L), AddWC);
        if (AddWC.stringValue().length() > 0) {
            String AddSQL;
            if (!WCPresent) {
                AddSQL = " where ";
            } else {
                AddSQL = " and ";
            }
            AddSQL += AddWC + " ";
            int p = SQL.indexOf("group by");
            if (p != -1) {
                SQL.insert(p, AddSQL);
            } else {
                SQL.append(AddSQL);
            }

        }

        // Counts are left unsorted. Otherwise the collection sort is used, or the master query
        // order when the collection has no criteria, and failing both the natural sort.
        if (SQL.indexOf("order by") == -1 && !PreCount) {
            if (OrderClause.length() == 0) {
                SQL.append(GetNaturalSort(Doc, Alias));
            } else {
                SQL.append(OrderClause);
            }
        }

        if (DBObj != null) {
            if (Coll.MaxRows > 0) {
                DBObj.MaxRows = Coll.MaxRows + 1;
            }
            if (GetDTT(Doc) != null) {
                GetDTT(Doc).AddQuery("DODB", Doc.TypeName() + ": Loading Collection By Example ", "DO.LoadCollectionBE", 1536, SQL.toString());
            }

            // Try to get at least the identifier of every object from the DB
            try {
                RS = DBObj.OpenRS(SQL);
                if (GetDTT(Doc) != null) {
                    GetDTT(Doc).AddDBDataSource(RS, SQL);
                }
                if (GetDTT(Doc) != null) {
                    GetDTT(Doc).EndQuery("DODB");
                }
                Doc.AfterSQLQuery(new IDVariant(SQL.toString()), new IDVariant(3L), RS, new IDVariant());
            } catch (Exception e) {
                Doc.AfterSQLQuery(new IDVariant(SQL.toString()), new IDVariant(3L), null, new IDVariant(e.getMessage()));
                if (GetDTT(Doc) != null) {
                    GetDTT(Doc).AddMsg(1, "", 201, "DO.LoadCollectionBE", Doc.TypeName() + ": DB error while loading collection: " + e);
                }
                throw e;
            }

            // In count mode the first column of the first row is returned and no documents are
            // created; an empty result counts as 0.
            if (PreCount) {
                if (!RS.EOF()) {
                    RS.MoveFirst();
                    return RS.Get(1).intValue();
                } else {
                    return 0;
                }
            }

            nr = 0;

            Coll.EnsureCapacity((int) (RS.RecordCount() * 1.1));

            // Create all the Documents
            if (!RS.EOF()) {
                RS.MoveFirst();
            }
            try {
                IDDocument d;
                while (!RS.EOF()) {
                    // Each row follows the same sequence as in LoadCollectionFromDB: create with
                    // events stopped, add, load properties, snapshot, load children, mark loaded,
                    // AfterLoad(FALSE), mark changed, restart events.
                    d = Doc.CreateDocument(Doc.TypeName());

                    d.StopEvents();
                    Coll.Add(d);

                    LoadDocProp(d, ColAss, RS);    // Load the whole object base

                    // Initialize the original properties of the object (to figure if at update all properties have to be considered or only the modified ones)
                    d.SetOriginal();

                    // Load child collections if requested
                    d.LoadChildrenFromDB(ChildLevel - 1);
                    d.set_Loaded(true);
                    d.AfterLoad(IDVariant.FALSE);
                    // After all this calls some props may be changed: ignore them
                    d.MarkAsChanged(); // let's mark as changed also the newly created object!!
                    d.StartEvents();

                    RS.MoveNext();
                    nr++;
                    // MaxRows 0 means no limit, because nr is at least 1 when it is compared.
                    if (nr == Coll.MaxRows) {
                        break;
                    }
                }
                Coll.set_Loaded(true);
                Coll.HasMoreElements = RS.RecordCount() > Coll.MaxRows && Coll.MaxRows > 0;

            } // It is easy to get if Loading Collection by Example goes wrong: let's help the developer adding an exception message
            catch (Exception s) {
                // The exception is traced and rethrown; documents already added stay in Coll, and
                // the collection is not marked loaded.
                if (GetDTT(Doc) != null) {
                    GetDTT(Doc).AddException("", "DO.LoadCollectionBE", Doc.TypeName() + ": Exception while loading a collection BE", s);
                }

                throw s;
            }

        } else {
            if (GetDTT(Doc) != null) {
                GetDTT(Doc).AddMsg(3, "", 210, "DO.LoadCollectionBE", Doc.GetName(1) + " (" + MD.ObjTag + "): collection not loaded because the class is not linked to a DB table");
            }
            // A class without a connection yields a loaded empty collection, so it is not queried
            // again.
            Coll.set_Loaded(true);
            Coll.HasMoreElements = false;
        }
        return Coll.Count();
    }

    /**
     * Computes, without running a query, the where clause, order clause and alias that a
     * query-by-example over Doc would use, and returns them through WC, OC and AL. The property
     * terms follow LoadCollectionBE, but the from-list join conditions and the service filters are
     * not added, and document-ID properties accept only the ".", "!", '#', single and
     * space-separated forms. AL's incoming value is kept unless the master query supplies an
     * alias, which is then returned with a trailing dot.
     */
    public static void GetQBEClauses(IDDocument Doc, IDCollection Coll, boolean UseQBE, IDVariant WC, IDVariant OC, IDVariant AL) {

        String OrderClause = "";
        StringBuffer WhereClause = new StringBuffer();
        String Alias = AL.stringValue();

        // Build a query to get the rows, according to the values of the properties
        DOMDObj MD = Doc.GetMD();
        IDConnection DBObj = MD.DBObj;

        if (DBObj == null) {
            DBObj = Doc.GetDBObj(false);
        }

        LinkedList DocMD = MDOInit.GetDOBase(MD);         // MetaData to be used for this Document

        LinkedList ColAss = new LinkedList();     // Initialize the list of the col alias assigned to any document alias

        IDVariant vAlias = new IDVariant();
        String[] SQLText = new String[6];
        for (int i = 0; i < 6; i++) {
            SQLText[i] = "";
        }
        Doc.GetMasterQuery(SQLText, vAlias, ColAss);
        if (vAlias.stringValue().length() > 0) {
            Alias = vAlias.stringValue() + ".";
        }


        // Handle user data
        if (Coll != null) {
            // Without a collection there are no sort criteria, so only the master query order or
            // the natural sort can apply.
            OrderClause = GetCollSort(Doc, Coll, MD.GetDBType(), MD, Alias);
        }

        String k = "";
        // Now handle user data
        for (int i = 1; i <= MD.GetNumProp(); i++) {
            DOMDProp mdp = MD.GetProp(i);

            String DBExpr = GetPropExpr(mdp, Doc, DocMD);
            // Filter according to current value
            if (DBExpr.length() > 0) {
                IDVariant v = Doc.GetPropByIndex(i);

                if (UseQBE) {
                    String qbe = "";
                    if ("DO_ID".equals(mdp.Concept)) {
                        if (v.stringValue().length() > 0) {
                            String vv = v.stringValue();
                            if (vv.length() > 0 && vv.charAt(0) == '§') {
                                vv = vv.substring(1);
                            }
                            if (vv.equals(".")) {
                                qbe = "(not " + DBExpr + " is null)";
                            } else if (vv.equals("!")) {
                                qbe = "(" + DBExpr + " is null)";
                            } else if (vv.charAt(0) == '#' && vv.length() == 21) {
                                qbe = "(" + DBExpr + " <> " + Glb.ToSql(new IDVariant(vv.substring(1)), MD.GetDBType(), DBObj, mdp.IsUnicode) + ")";
                            } else if (vv.indexOf(' ') == -1) {  // la stringa e' un valore singolo
                                qbe = "(" + DBExpr + "=" + Glb.ToSql(new IDVariant(vv), MD.GetDBType(), DBObj, mdp.IsUnicode) + ")";
                            } else {  // valori multipli separati da spazi, tipo 12 357 789
                                String[] vvs = vv.split(" ");
                                qbe = "(" + DBExpr + " IN (";
                                for (int ii = 0; ii < vvs.length; ii++) {
                                    qbe += (ii > 0 ? "," : "") + Glb.ToSql(new IDVariant(vvs[ii]), MD.GetDBType(), DBObj, mdp.IsUnicode);
                                }
                                qbe += "))";
                            }

                        }
                    } else {
                        com.melretor.is.WebEntryPoint w = Doc.GetMainFrm() instanceof com.melretor.is.WebEntryPoint ? (com.melretor.is.WebEntryPoint) Doc.GetMainFrm() : null;
                        qbe = GetQBEFilter(DBExpr, mdp.DataType, mdp.MaxLength, MD.GetDBType(), v.stringValue(), mdp.Mask, mdp.IsUnicode, DBObj, w);
                    }
                    if (qbe.length() > 0) {
                        WhereClause.append(k + "(" + qbe + ")");
                        k = " and ";
                        qbe = "";
                    }
                } else {
                    if (v.Type != 0) {
                        WhereClause.append(k + "(" + DBExpr + "=" + Glb.ToSql(v, MD.GetDBType(), DBObj, mdp.IsUnicode) + ")");
                        k = " and ";
                    }
                }
            }
        }

        // Add the where clause of the master query, without its leading " where"
        if (SQLText[2].length() > 0) {
            if (WhereClause.length() > 0) {
                WhereClause.append(" and ");
            }
            // For a slot 2 of " where A=1" the appended text is " A=1".
            WhereClause.append(SQLText[2].substring(6));
        }

        WC.set(new IDVariant(WhereClause.toString()));

        // Unlike LoadCollectionBE, a master query order takes precedence over the collection's
        // sort criteria here; the natural sort is the last fallback.
        if (SQLText[5].length() > 0) {
            OrderClause = SQLText[5];
        } else if (OrderClause.length() == 0) {
            OrderClause = GetNaturalSort(Doc, Alias);
        }

        OC.set(new IDVariant(OrderClause));
        AL.set(new IDVariant(Alias));
    }
	
	/** Translate query criterion into a filter fragment
	 *
	 *  This routine is used to process GUI based queries.
	 *
	 *  Syntax:
	 *  - criteria separated by ';' are ored, unless the text starts with '='
	 *  - a leading section sign disables like matching for text fields
	 *  - '>' and '<' compare against the value that follows
	 *  - '#' means not equal (not like for text fields)
	 *  - '=' means equal
	 *  - '!' converted to 'is null'
	 *  - '.' converted to 'is not null'
	 *  - 'a:b' is a range, either bound may be omitted
	 *  - For text fields a trailing '&' means soundex equals
	 *
	 * @param Mask ">" upper cases the pattern, "<" lower cases it
	 * @param Text query criteria
	 * @param FldCode column name (SQL)
	 */
	static String GetQBEFilter(String FldCode,int DataType,int MaxLength,int DBType,
						String Text,String Mask,int IsUnicode,IDConnection DBO,WebEntryPoint w) {
		// Each criterion is first turned into SQL with "?" placeholders and up to two values in
		// par; the values are then formatted for the data class and spliced in. Criteria results
		// are or-ed, each in parentheses, so "a;b" on a text field yields two like conditions
		// joined by "or", with the database's case folding applied.
		String CplxCri="",Cri,sqlcri,par0,par1;
		int p1=-1,p2=-1,mldb,np,pp,p,np2;
		boolean QBETrueLT,Handled,UseLike,PartialDate;
		String[] par=new String[2];
		IDVariant d0,d1,pattern,escape;
		int LikeMode;
		java.util.LinkedList<Integer> dp;

	
		// The leading section sign is consumed before the split on ';', so it disables like
		// matching for every criterion in the text.
		UseLike=true;
		if (Text.length()>0)
			if (Text.charAt(0)=='\u00a7') {
				Text=Text.substring(1);
				UseLike=false;
			}
		// With QBETrueLessThan, ">" and "<" compare strictly; otherwise they include the bound
		// (">=", "<="). Without a web entry point the inclusive form is used.
		QBETrueLT=w!=null?w.ParamsObj().QBETrueLessThan:false;
		// Empty text produces no condition, which callers treat as no filter on this property.
		if (Text.length()==0)
			return "";
		// The like mode decides whether a pattern without wildcards gets a leading "*" as well as
		// a trailing one.
		LikeMode=w!=null?w.ParamsObj().PanelsLikeMode:Glb.PAN_LIKESTARTS;
		// p2 holds the position of the previous ';' (starting at -1) and p1 the next one, and each
		// pass takes the text between them, so "a;b" is handled as "a" then "b". When the text
		// starts with "=", p1 is never advanced and stays -1. The whole text is then one
		// criterion, and any ';' in it is part of the value.
		do {
			if (Text.charAt(0)!='=')
				p1=Text.indexOf(";",p1+1);
			if (p1>=0)
				Cri=Text.substring(p2+1,p1);
			else
				Cri=Text.substring(p2+1);
			sqlcri="";
			par[0]="";
			par[1]="";
			// An empty criterion, such as the one between the two separators of "a;;b", adds
			// nothing.
			if (Cri.length()>0) {
				if (Cri.length()>1 && Cri.charAt(0)=='>') {
					if (QBETrueLT)
						sqlcri=FldCode+" > ?";
					else
						sqlcri=FldCode+" >= ?";
					par[0]=Cri.substring(1);
					// For data types 6 and 8 the bound is offered to IDL.ParsePartialDate. When it
					// returns a value, the comparison becomes ">=" that value, replacing the text
					// the user typed.
					if (DataType==8 || DataType==6) {
						d0=IDL.ParsePartialDate(w,par[0],QBETrueLT?1:0);
						if (!(d0.Type==0)) {
							sqlcri=FldCode+" >= ?";
							par[0]=d0.stringValue();
						}
					}
				}
				// For data types 6 and 8, "<" becomes a strict "<" against the value
				// ParsePartialDate returns. The parser is asked with mode 0 when strict
				// comparisons are on and with mode 1 otherwise.
				if (Cri.length()>1 && Cri.charAt(0)=='<') {
					if (QBETrueLT)
						sqlcri=FldCode+" < ?";
					else
						sqlcri=FldCode+" <= ?";
					par[0]=Cri.substring(1);
					if (DataType==8 || DataType==6) {
						d0=IDL.ParsePartialDate(w,par[0],QBETrueLT?0:1);
						if (!(d0.Type==0)) {
							sqlcri=FldCode+" < ?";
							par[0]=d0.stringValue();
						}
					}
				}
				// "." and "!" are recognised only as the whole criterion, so ".5" is not read as
				// "is not null".
				if (Cri.length()==1 && Cri.charAt(0)=='.')
					sqlcri=FldCode+" is not null";
				if (Cri.length()==1 && Cri.charAt(0)=='!')
					sqlcri=FldCode+" is null";
				// "#" negates. Text fields with like matching get "not like" on a pattern, and
				// other fields get "<>". Date types whose value ParsePartialDate accepts get "< a
				// or >= b", where a and b are its results for modes 0 and 1.
				if (Cri.length()>1 && Cri.charAt(0)=='#') {
					Cri=Cri.substring(1);
					if (UseLike && Glb.ClassDT(DataType)==3) {
						// Both "%" and "*" are accepted as wildcards. A pattern without one gets a
						// trailing "*", plus a leading one in contains mode, so "abc" becomes
						// "abc*" or "*abc*".
						Cri=Cri.replace('%','*');
						if (Cri.indexOf("*")==-1)
							Cri=(LikeMode==Glb.PAN_LIKECONTAINS?"*":"")+Cri+"*";
						mldb=0;
						// A ">" mask upper-cases the pattern and a "<" mask lower-cases it,
						// without wrapping the column in a function. Otherwise the database class
						// chooses a lower-casing function and the pattern is lowered to match;
						// unknown classes compare as typed.
						if (Mask!=null && Mask.equals(">")) {
							sqlcri="(";
							par[0]=Cri.toUpperCase();
						}else if (Mask!=null && Mask.equals("<")) {
							sqlcri="(";
							par[0]=Cri.toLowerCase();
						}else
							switch (Glb.ClassDB(DBType)) {
								case 65:
									sqlcri="lcase(";
									par[0]=Cri.toLowerCase();
									break;
								case 408: case 12288: case 16384: case 32768: case 65536:
									sqlcri="lower(";
									par[0]=Cri.toLowerCase();
									// mldb is the column length above which the lower-casing
									// wrapper is dropped: 4000 or 8000 depending on whether the
									// connection is Unicode, or 2000. A longer column keeps the
									// pattern as typed, with no function around it.
									mldb=DBO.Unicode?4000:8000;
									break;
								case 3590:
									sqlcri="lower(";
									par[0]=Cri.toLowerCase();
									mldb=2000;
									break;
								default:
									sqlcri="(";
									par[0]=Cri;
									break;
							}
						if (mldb>0 && MaxLength>mldb) {
							sqlcri="(";
							par[0]=Cri;
						}
						// Wildcards are kept as "*" while IDL.LikeEscape processes the pattern and
						// become "%" only afterwards; any escape clause it returns is appended
						// after the placeholder.
						pattern=new IDVariant(par[0]);
						escape=new IDVariant();
						IDL.LikeEscape(DBType,pattern,escape);
						par[0]=pattern.stringValue().replace('*','%');
						sqlcri=sqlcri+FldCode+") not like ?"+escape.stringValue();
					}else {
						// Without like matching, "#abc" is a plain inequality.
						sqlcri=FldCode+" <> ?";
						par[0]=Cri;
						if (DataType==8 || DataType==6) {
							d0=IDL.ParsePartialDate(w,par[0],0);
							d1=IDL.ParsePartialDate(w,par[0],1);
							if (!(d0.Type==0)) {
								sqlcri=FldCode+" < ? or "+FldCode+" >= ?";
								par[0]=d0.stringValue();
								par[1]=d1.stringValue();
							}
						}
					}
				}
				// "=" gives exact equality with the rest of the text; every other form continues
				// with the checks in the else branch.
				if (Cri.length()>1 && Cri.charAt(0)=='=') {
					sqlcri=FldCode+" = ?";
					par[0]=Cri.substring(1);
				}else {
					// A trailing "&" on text fields asks for a soundex match. For database classes
					// 65, 32 and 16384 it is turned into a trailing "*" and handled as a like
					// pattern below; elsewhere it becomes soundex(column) = soundex(value).
					if (Glb.ClassDT(DataType)==3 && Cri.length()>1 && Cri.charAt(Cri.length()-1)=='&')
						if (Glb.ClassDB(DBType)==65 || Glb.ClassDB(DBType)==32 || Glb.ClassDB(DBType)==16384) {
							Cri=Cri.substring(0,Cri.length()-1)+"*";
						}else {
							sqlcri="soundex("+FldCode+") = soundex(?)";
							par[0]=Cri.substring(0,Cri.length()-1);						
						}
					// A ":" with no operator set so far is a range: "a:b" becomes between, "a:" a
					// lower bound and ":b" an upper bound.
					if (sqlcri.length()==0 && ((p=Cri.indexOf(":"))>=0)) {
						Handled=false;
						// Date and time values may contain ":" themselves, so date-class fields
						// pick the range separator more carefully and mark the criterion handled.
						if (Glb.ClassDT(DataType)==2) { // Date:Date
							Handled=true;
							d0=IDL.ParsePartialDate(w,Cri.substring(0,p),0);
							d1=IDL.ParsePartialDate(w,Cri.substring(p+1),1);
							PartialDate=(d0.Type!=0 || d1.Type!=0);
							// For "1/1/20 10:00:2/1/20" the first ":" is at 9. The scan moves p to
							// the ":" at 12 and stops at the "/" at 14, giving "1/1/20 10:00" and
							// "2/1/20".
							if (Cri.indexOf('/')!=-1 || Cri.indexOf('-')!=-1 || PartialDate) {
								// the range separator is the last ':' before the next date separator
								for (np2=p+1;np2<Cri.length();np2++)
									if (Cri.charAt(np2)==':')
										p=np2;
									else if (Cri.charAt(np2)=='/' || Cri.charAt(np2)=='-')
										break;
								if (np2<=Cri.length()) {
									par0=Cri.substring(0,p);
									par1=Cri.substring(p+1);
									if (par0.length()>0 && par1.length()>0) {  // date:date
										// Two plain dates use between. When ParsePartialDate
										// expands either side, the range becomes ">= start" plus
										// "<= end" for an unparsed end, or "< value" for a parsed
										// one.
										if (d0.Type==0 && d1.Type==0) {
											sqlcri=FldCode+" between ? and ?";
											par[0]=par0;
											par[1]=par1;
										}else {
											sqlcri=FldCode+" >= ?";
											if (d0.Type==0)
												par[0]=par0;
											else
												par[0]=d0.stringValue();
											if (d1.Type==0) {
												sqlcri=sqlcri+" and "+FldCode+" <= ?";
												par[1]=par1;
											}else {
												sqlcri=sqlcri+" and "+FldCode+" < ?";
												par[1]=d1.stringValue();
											}
										}
									}else if (par0.length()>0) {
										sqlcri=FldCode+" >= ?";
										if (d0.Type==0)
											par[0]=par0;
										else
											par[0]=d0.stringValue();
									}else if (par1.length()>0) {
										if (d1.Type==0) {
											sqlcri=FldCode+" <= ?";
											par[0]=par1;
										}else {
											sqlcri=FldCode+" < ?";
											par[0]=d1.stringValue();
										}
									}
								}
							}else {  // split at the middle ':' of an odd number of them
								// Without date separators the split is at the middle ":" of an odd
								// count greater than two: "10:00:11:00" has ":" at 2, 5 and 8 and
								// splits at 5 into "10:00" and "11:00". Any other count leaves
								// sqlcri empty, so the whole text falls through to the
								// single-value handling below.
								dp=new java.util.LinkedList<Integer>();
								for (np2=0;np2<Cri.length();np2++)
									if (Cri.charAt(np2)==':')
										dp.add(new Integer(np2));
								if (dp.size()>2 && (dp.size() % 2)==1) {
									p=dp.get((dp.size()-1)/2).intValue();
									par0=Cri.substring(0,p);
									par1=Cri.substring(p+1);
									if (par0.length()>0 && par1.length()>0) {  // date:date
										sqlcri=FldCode+" between ? and ?";
										par[0]=par0;
										par[1]=par1;
									}else if (par0.length()>0) {
										sqlcri=FldCode+" >= ?";
										par[0]=par0;
									}else if (par1.length()>0) {
										sqlcri=FldCode+" <= ?";
										par[0]=par1;
									}
								}
							}
						}
						// Non-date fields split at the first ":".
						if (!Handled) {
							par0=Cri.substring(0,p);
							par1=Cri.substring(p+1);
							if (par0.length()>0 && par1.length()>0) {
								sqlcri=FldCode+" between ? and ?";
								par[0]=par0;
								par[1]=par1;
							}else if (par0.length()>0) {
								sqlcri=FldCode+" >= ?";
								par[0]=par0;
							}else if (par1.length()>0) {
								sqlcri=FldCode+" <= ?";
								par[0]=par1;
							}
						}
					}
					if (sqlcri.length()==0) {
						// TimePresent detects a time part, as in "12/05/2020 10:30", from a space
						// together with ":" or ".".
						boolean TimePresent=(Cri.indexOf(" ")>=0 && (Cri.indexOf(":")>=0 || Cri.indexOf(".")>=0));
						d0=IDL.ParsePartialDate(w,Cri,0);
						d1=IDL.ParsePartialDate(w,Cri,1);
						// Date types whose text ParsePartialDate accepts match the half-open range
						// between its two results. DataType 8 without a time part, and type 6 on
						// database class 65536, match the whole day from the date to 23:59:59 when
						// the text converts to type 3, and fall back to text equality otherwise.
						if ((DataType==8 || DataType==6) && !(d0.Type==0)) {
							sqlcri=FldCode+" >= ? and "+FldCode+" < ?";
							par[0]=d0.stringValue();
							par[1]=d1.stringValue();
						}else if ((DataType==8 && !TimePresent) || (Glb.ClassDB(DBType)==65536 && DataType==6)) {
							d0=new IDVariant(Cri,3);
							if (!(d0.Type==0)) { // the whole day
								sqlcri=FldCode+" between ? and ?";
								par[0]=Cri;
								par[1]=Cri+" 23:59:59";
							}else { // Search for a specific character string
								sqlcri=FldCode+" = ?";
								par[0]=Cri;
							}
						}else if (UseLike && Glb.ClassDT(DataType)==3) {
							// Same pattern rules as the "#" branch, producing like instead of not
							// like.
							Cri=Cri.replace('%','*');
							if (Cri.indexOf("*")==-1)
								Cri=(LikeMode==Glb.PAN_LIKECONTAINS?"*":"")+Cri+"*";
							mldb=0;
                            if (Mask!=null && Mask.equals(">")) {
								sqlcri="(";
								par[0]=Cri.toUpperCase();
							}else if (Mask!=null && Mask.equals("<")) {
								sqlcri="(";
								par[0]=Cri.toLowerCase();
							}else
								switch (Glb.ClassDB(DBType)) {
									case 65:
										sqlcri="lcase(";
										par[0]=Cri.toLowerCase();
										break;
									case 408: case 12288: case 16384: case 32768: case 65536:
										sqlcri="lower(";
										par[0]=Cri.toLowerCase();
										mldb=DBO.Unicode?4000:8000;
										break;
									case 3590:
										sqlcri="lower(";
										par[0]=Cri.toLowerCase();
										mldb=2000;
										break;
									default:
										sqlcri="(";
										par[0]=Cri;
										break;
								}
							if (mldb>0 && MaxLength>mldb) {
								sqlcri="(";
								par[0]=Cri;
							}
							pattern=new IDVariant(par[0]);
							escape=new IDVariant();
							IDL.LikeEscape(DBType,pattern,escape);
							par[0]=pattern.stringValue().replace('*','%');
							sqlcri=sqlcri+FldCode+") like ?"+escape.stringValue();
						}else {
							sqlcri=FldCode+" = ?";
							par[0]=Cri;
						}
					}
				}
				// Each value is formatted for SQL by IDL.CSql according to the data class and
				// database class, then replaces the next "?" after the previous substitution. pp
				// moves past the inserted text, so a "?" inside a value is never taken for a
				// placeholder. The loop stops once no placeholder is left, so an unused second
				// value is ignored.
				pp=0;
				for (np=0;np<par.length;np++) {
					switch (Glb.ClassDT(DataType)) {
						case 1:
							par[np]=IDL.CSql(new IDVariant(par[np]),1,DBO,IsUnicode);
							break;
						case 2:
							switch (Glb.ClassDB(DBType)) {
								case 65:
									par[np]=IDL.CSql(new IDVariant(par[np]),2,DBO,IsUnicode);
									break;
								case 3590: case 16384:
									par[np]=IDL.CSql(new IDVariant(par[np]),4,DBO,IsUnicode);
									break;
								case 12288:
									// The format depends on the database class and, for DBType
									// 4096, on the connection's UseAS400Date setting.
									if (DBType==4096 && DBO.UseAS400Date)
										par[np]=IDL.CSql(new IDVariant(par[np]),DataType==8?8:7,DBO,IsUnicode);
									else
										par[np]=IDL.CSql(new IDVariant(par[np]),3,DBO,IsUnicode);
									break;
								case 65536:
									par[np]=IDL.CSql(new IDVariant(par[np]),6,DBO,IsUnicode);
									break;
								default:
									par[np]=IDL.CSql(new IDVariant(par[np]),3,DBO,IsUnicode);
									break;
							}
							break;
						case 3:
							par[np]=IDL.CSql(new IDVariant(par[np]),0,DBO,IsUnicode);
							break;
					}
					pp=sqlcri.indexOf("?",pp);
					if (pp<0)
						break;
					sqlcri=sqlcri.substring(0,pp)+par[np]+sqlcri.substring(pp+1);
					pp=pp+par[np].length();
				} // for par
				// Criteria that yielded no SQL are skipped rather than producing an empty "()".
				if (sqlcri.length()>0) {
					if (CplxCri.length()>0)
						CplxCri=CplxCri+" or ";
					CplxCri=CplxCri+"("+sqlcri+")";
				}
			} // Cri.length>0
			p2=p1;
		}while(p1>=0);

		return CplxCri;
	}
	
	/**
	 * True when the document is flagged updated, inserted or deleted, or when, down ChildLevel
	 * levels, any document in its collections is; the search stops at the first hit.
	 */
	public static boolean IsModified(IDDocument Doc, int ChildLevel) {
		DOMDObj MD;

		if (Doc.Updated() || Doc.Inserted() || Doc.Deleted())
			return true;
		else {
			MD=Doc.GetMD();

			if (ChildLevel>0)
				for (int i=1;i<=MD.GetNumColl();i++) {
					java.util.LinkedList<?> c=Doc.GetCollByIndex(i).GetCollection();
					java.util.ListIterator<?> e=c.listIterator();
					while (e.hasNext())
						if (((IDDocument)e.next()).IsModified(ChildLevel-1))
							return true;
				}
		}
		return false;
	}

	/**
	 * A document counts as deleted when it or any ancestor is flagged deleted.
	 */
	public static boolean DocIsDeleted(IDDocument Doc) {
		if (Doc.Deleted())
			return true;
		if (Doc.Parent()!=null)
			return Doc.Parent().DocIsDeleted();
		return false;
	}
	
	/**
	 * Empties every property and collection, takes a snapshot of the empty state and resets all
	 * status flags, so the document reads as empty, unloaded and unmodified. OnClear runs after
	 * the reset.
	 */
	public static void Clear(IDDocument Doc) {
		DOMDObj MD;

		MD=Doc.GetMD();

		for (int i=1;i<=MD.GetNumProp();i++)
			Doc.SetPropDirect(i,new IDVariant());

		for (int i=1;i<=MD.GetNumColl();i++)
			Doc.GetCollByIndex(i).Clear();

		Doc.SetOriginal();
		Doc.set_Loaded(false);
		Doc.set_Inserted(false);
		Doc.set_Deleted(false);
		Doc.set_Updated(false);
		Doc.ClearErrors();

		Doc.OnClear();
	}

	/**
	 * Checks run in this order: pending changes are processed and old errors cleared. OnValidate
	 * may then cancel, which fails validation, or set skip, which bypasses the built-in checks but
	 * not the children. Next comes InternalValidate unless the document is deleted, and any error
	 * fails validation. Children are validated down ChildLevel levels, and the first invalid one
	 * stops the walk.
	 */
	public static boolean Validate(IDDocument Doc, int Reason, int ChildLevel, boolean Master) {
		DOMDObj MD;
		IDVariant Cancel=new IDVariant(),skip=new IDVariant();

		Doc.ProcessChange(true);

		Doc.ClearErrors(true);
		Doc.LastFailedCheck=null;

		IDVariant r=new IDVariant(Reason);
		// The reason code passed to Validate reaches the handler unchanged; on Cancel the
		// document's current errors are written to the trace.
		Doc.OnValidate(r,Cancel,skip);
		if (Cancel.isTrue()) {
			if(GetDTT(Doc) != null)
			   GetDTT(Doc).AddMsg(2,"",204,"DO.Validate",Doc.GetName(1)+": invalidated by custom event");
			if(GetDTT(Doc) != null)
			   GetDTT(Doc).AddMsgToken("","ERR",GetDocErrors(Doc));
			return false;
		}
		// Deleted documents skip InternalValidate, but errors they already carry still fail them.
		if (skip.isFalse()) {
			if (!Doc.Deleted())
				Doc.InternalValidate(Reason,Cancel);
			if (Cancel.isTrue()) {
				if(GetDTT(Doc) != null)
				   GetDTT(Doc).AddMsg(2,"",205,"DO.Validate",Doc.GetName(1)+": internally invalidated");
				if(GetDTT(Doc) != null)
				   GetDTT(Doc).AddMsgToken("","ERR",GetDocErrors(Doc));
				return false;
			}
			if (Doc.HasErrors()) {
				if(GetDTT(Doc) != null)
				   GetDTT(Doc).AddMsg(2,"",205,"DO.Validate",Doc.GetName(1)+": document has errors");
				if(GetDTT(Doc) != null)
				   GetDTT(Doc).AddMsgToken("","ERR",GetDocErrors(Doc));
				return false;
			}
		}
		
		MD=Doc.GetMD();

		if (ChildLevel>0)
			for (int i=1;i<=MD.GetNumColl();i++) {
				java.util.LinkedList<?> c=Doc.GetCollByIndex(i).GetCollection();
				java.util.ListIterator<?> e=c.listIterator();
				while (e.hasNext())
					if(!((IDDocument)e.next()).Validate(Reason,ChildLevel-1,false))
						return false;
			}

		return true;
	}

	// collects the document and its owned children to save; referenced children go to CollRef
	private static void LoadDocToSave(IDDocument Doc, LinkedList CollSave, LinkedList CollRef, int ChildLevel) {
		// The result is in pre-order: a parent always precedes its descendants. SaveToDB relies on
		// this to insert parents first and, walking the list backwards, to delete children first.
		IDDocument d;
		IDCollection IDColl;
		java.util.LinkedList<?> Coll;
		java.util.ListIterator<?> li;
		DOMDObj MD;
		boolean IsRef;
		// A document that is both inserted and deleted never reached the database.
		boolean OnlyMemory=(Doc.Inserted() && Doc.Deleted());

		CollSave.add(Doc);

		if (ChildLevel>0) {
			MD=Doc.GetMD();

			for (int i=1;i<=MD.GetNumColl();i++) {
				IDColl=Doc.GetCollByIndex(i);
				Coll=IDColl.GetCollection();

				li=Coll.listIterator();

				while (li.hasNext()) {
					d=(IDDocument)li.next();

					// A member whose ParentCollection is another collection only appears here by
					// reference; it is reported, but neither saved nor descended into through this
					// parent.
					IsRef=(d.ParentCollection()!=IDColl);
					if (IsRef) {
						CollRef.add(d);
						continue;
					}
					
					if (OnlyMemory && d.Inserted())
						d.set_Deleted(true);  // a parent that exists only in memory takes its inserted children with it
					
					LoadDocToSave(d,CollSave,CollRef,ChildLevel-1);
				}
			}
		}
	}

    /**
     * Saves Doc and its owned descendants down ChildLevel levels in four passes over the pre-order
     * list from LoadDocToSave. Phase 0 runs only BeforeSave, phase 1 inserts, phase 2 updates, and
     * phase 3, walking backwards, deletes. The first failure stops the remaining work, and the
     * result is false.
     */
    public static boolean SaveToDB(IDDocument Doc, int ChildLevel, boolean ReValidate) throws Exception {
        DOMDObj MD = Doc.GetMD();

        // remote document: the save is executed by the web service
        IDWebService remote = Doc.GetRemote();
        if (remote != null) {
            // Remote mode sends the tree down to ChildLevel; the server's Boolean result is
            // returned, and its copy of the document replaces the local one.
            String XMLDoc = SaveToXML(Doc, false, "", ChildLevel, null, null, true);
            IDVariant XMLDocRes = new IDVariant("");
            MD.RemoteType.substring(0, MD.RemoteType.indexOf("."));
            String ClassName = MD.RemoteType.substring(MD.RemoteType.indexOf(".") + 1);
            Boolean Res = (Boolean) remote.ID_DOExecute(XMLDoc, "SaveToDB", ClassName, new Object[]{new Integer(ChildLevel), new Boolean(ReValidate)}, true, XMLDocRes);

            LoadFromXML(Doc, XMLDocRes.stringValue(), false);
            return Res;
        }

        boolean ok = true;
        boolean TransOpened = false;
        // Parent key values are copied into the children's foreign-key properties before
        // validation and SQL generation, so children of a parent whose key changed are saved with
        // the new value.
        ReconnectFK(Doc, ChildLevel);

        if (ReValidate && !Doc.Validate(0, ChildLevel)) {
            if (GetDTT(Doc) != null) {
                GetDTT(Doc).AddMsg(2, "", 202, "DO.SaveToDB", Doc.GetName(1) + ": error while validating document");
            }
            if (GetDTT(Doc) != null) {
                GetDTT(Doc).AddMsgToken("", "ERR", GetDocErrors(Doc));
            }
            return false;
        }

        IDConnection DBObj = MD.DBObj;
        if (DBObj == null) {
            DBObj = Doc.GetDBObj();
        }
        // open a transaction only if none is already active
        if (DBObj != null && DBObj.TransCount == 0) {
            // TransOpened records that this call owns the transaction. Only the call that began it
            // commits or rolls back, so a save nested in an outer transaction leaves that decision
            // to the outer caller.
            DBObj.BeginTrans();
            TransOpened = true;
        }

        try {
        LinkedList DocToSave = new LinkedList();
        LinkedList DocReferenced = new LinkedList();
        LoadDocToSave(Doc, DocToSave, DocReferenced, ChildLevel);
        for (ListIterator li = DocReferenced.listIterator(); li.hasNext();) {
            IDDocument d = (IDDocument) li.next();
            if (d.IsModified() && GetDTT(Doc) != null) {
                GetDTT(Doc).AddMsg(2, "", 207, "DO.SaveToDB", d.GetName(1) + "</b> is a referenced document and won't be saved");
            }
        }
        // Phase 0 issues no SQL, since SaveDocToDB acts only in phases 1 to 3, but it runs each
        // BeforeSave, and those handlers may change the tree. That is why the list is rebuilt
        // before the real phases.
        for (ListIterator li = DocToSave.listIterator(); li.hasNext();) {
            IDDocument d = (IDDocument) li.next();
            if (SaveDocToDB(d, 0, DBObj) == false) {
                ok = false;
                break;
            }
        }
        // reload the document list before the following phases
        DocToSave = new LinkedList();
        DocReferenced = new LinkedList();
        LoadDocToSave(Doc, DocToSave, DocReferenced, ChildLevel);
        // Pre-order puts each parent's insert before the inserts of its children.
        for (ListIterator li = DocToSave.listIterator(); li.hasNext();) {
            IDDocument d = (IDDocument) li.next();
            if (ok) {
                if (SaveDocToDB(d, 1, DBObj) == false) {
                    ok = false;
                    break;
                }
            }
        }
        for (ListIterator li = DocToSave.listIterator(); li.hasNext();) {
            IDDocument d = (IDDocument) li.next();
            if (ok) {
                if (SaveDocToDB(d, 2, DBObj) == false) {
                    ok = false;
                    break;
                }
            }
        }
        // last phase runs in reverse order
        for (ListIterator li = DocToSave.listIterator(DocToSave.size()); li.hasPrevious();) {
            IDDocument d = (IDDocument) li.previous();
            if (ok) {
                if (SaveDocToDB(d, 3, DBObj) == false) {
                    ok = false;
                    break;
                }
            }
        }
        // AfterSave handlers run only after every statement has succeeded, and flags are reset
        // only if none of them cancels. A cancel makes the call return false and, when this call
        // owns the transaction, rolls it back.
        if (ok) {
            ok = AfterSaveDoc(Doc, ChildLevel);
        }
        if (ok) {
            AfterSaveReset(Doc, ChildLevel);
        }
        } catch (Exception e) {
            // On an exception the owned transaction is rolled back and the exception propagates.
            // Document flags are left as they were, so the same changes can be saved again.
            if (TransOpened) {
                DBObj.RollbackTrans();
            }
            throw e;
        }

        // When false is returned without an exception the flags also stay unchanged; the database
        // side is undone only if this call opened the transaction.
        if (TransOpened) {
            if (ok) {
                DBObj.CommitTrans();
            } else {
                DBObj.RollbackTrans();
            }
        }

        return ok;
    }

    /**
     * Post-save step for one document and its owned descendants. It records a synchronization
     * variation when SERV_SYNC is set and then raises AfterSave, whose Cancel makes the whole save
     * fail. Documents with a service connector skip all of this. Exceptions are traced, stored as
     * document errors and reported as false.
     */
    private static boolean AfterSaveDoc(IDDocument Doc, int ChildLevel) {
        IOTConnector connector = Doc.GetServiceConnector();
        if (connector != null) {
            return true;
        }

        try {
            DOMDObj MD = Doc.GetMD();
            if ((MD.Services & 0x200) != 0) {
                SyncService ss = GetSyncObj(Doc);
                if (ss != null) {
                    ss.AddVariation(Doc, false);
                }
            }

            IDVariant Cancel = new IDVariant();
            Doc.AfterSave(Cancel);
            if (Cancel.isTrue()) {
                return false;
            }

            if (ChildLevel > 0) {
                for (int i = 1; i <= MD.GetNumColl(); i++) {
                    IDCollection dc = Doc.GetCollByIndex(i);
                    LinkedList c = dc.GetCollection();
                    for (ListIterator it = c.listIterator(); it.hasNext();) {
                        IDDocument d = (IDDocument) it.next();
                        if (d.ParentCollection() == dc) {
                            if (AfterSaveDoc(d, ChildLevel - 1) == false) {
                                return false;
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            if (GetDTT(Doc) != null) {
                GetDTT(Doc).AddMsg(1, "", 201, "DO.SaveToDB", Doc.GetName(1) + ": DB error after saving document: " + e);
            }
            Doc.AddDocError(e.toString());
            return false;
        }
    }

    /**
     * Resets flags after a successful save, children first, so each parent purges its collections
     * after they have been reset. A newly inserted document becomes loaded with all its
     * collections marked loaded, since everything they could contain is already in memory. The
     * snapshot is retaken with level 0 because the children have already taken their own.
     */
    private static void AfterSaveReset(IDDocument Doc, int ChildLevel) {
        DOMDObj MD = Doc.GetMD();
        if (ChildLevel > 0) {
            for (int i = 1; i <= MD.GetNumColl(); i++) {
                IDCollection dc = Doc.GetCollByIndex(i);
                LinkedList c = dc.GetCollection();
                for (ListIterator it = c.listIterator(); it.hasNext();) {
                    IDDocument d = (IDDocument) it.next();
                    if (d.ParentCollection() == dc) {
                        AfterSaveReset(d, ChildLevel - 1);
                    }
                }
            }
        }
        Doc.ClearErrors();
        if (Doc.Inserted()) {
            Doc.set_Loaded(true);
            for (int i = 1; i <= MD.GetNumColl(); i++) {
                Doc.GetCollByIndex(i).set_Loaded(true);
            }
        }
        if (ChildLevel > 0) {
            for (int i = 1; i <= MD.GetNumColl(); i++) {
                Doc.GetCollByIndex(i).PurgeDeleted();
            }
        }
        Doc.SetOriginal(0);
        Doc.set_Inserted(false);

        // check web: update lookups from entry point
        if (Doc.GetMainFrm() instanceof WebEntryPoint) {
            // drop the cached lookup of this document
            Doc.GetLookupCache().remove(Doc.GetDNA().stringValue());

            // The refresh entry is the class name and table joined by "|", with an empty table
            // part for a class without a table. It is added to the entry point's RefreshLookups
            // only once.
            String ClassName = Doc.getClass().getName();
            String TableName = Doc.GetMD().DBCode;
            String entry = ClassName + "|" + (TableName != null ? TableName : "");
            WebEntryPoint w = (WebEntryPoint) Doc.GetMainFrm();
            if (!w.RefreshLookups.contains(entry)) {
                w.RefreshLookups.add(entry);
            }
        }
    }

	/**
	 * Save the changes of the given document to the database, using the given DB
	 * connection.
	 * 
	 * @param Doc
	 *            Document to save.
	 * @param Phase
	 *            Indicates whether the document is being inserted (1), updated
	 *            (2), or deleted (3).
	 * @param DBObj
	 *            Database connection to use.
	 * @return <CODE>True</CODE> when the document was successfully saved,
	 *         <CODE>False</CODE>when it was not saved.
	 * @throws Exception
	 *             Document could not be saved.
	 */
	public static boolean SaveDocToDB(IDDocument Doc, int Phase, IDConnection DBObj) throws Exception {
		// For one document, runs the statements its flags call for in the given phase, one per
		// class level from GetDOBase. Returns false on cancel or failure and true otherwise,
		// including when nothing needed to be written.
		IOTConnector connector = Doc.GetServiceConnector();
		if (connector != null)
			return connector.SaveDocToDB(Doc, Phase);
		IDVariant skip = new IDVariant();
		IDVariant Cancel = new IDVariant();
		IDVariant ph = new IDVariant(Phase);
		try {
			// BeforeSave runs in every phase, including 0. An exception from it becomes a document
			// error and a false result instead of propagating.
			Doc.BeforeSave(skip, Cancel, ph);
		} catch (Exception ex) {
			if (GetDTT(Doc) != null)
				GetDTT(Doc).AddMsg(1, "", 201, "DO.SaveToDB",
						Doc.GetName(1) + ": exception in Before Save event: " + ex);
			Doc.AddDocError(ex.toString());
			return false;
		}
		// Cancel fails the save, while skip only suppresses the SQL below and still returns true.
		if (Cancel.isTrue())
			return false;
		// For inserts and updates the class levels are processed from the root base class down,
		// and for deletes from the most derived class up. A base row therefore exists before the
		// derived row that extends it and is deleted after it.
		LinkedList DocMD = GetDOBase(Doc.GetMD(), Doc.Deleted() == false);
		DOMDObj MD;
		StringBuffer SQL;
		boolean UseSeq, IdeIns, Syncing = false;
		IWebEntryPoint w = null;
		int AutoCounter, CreaUserIdx, CreaTimeIdx, AutLevelIdx, LastUserIdx, LastTimeIdx;
		boolean needcounter;
		IDVariant CounterValue = new IDVariant();
		if (Doc.GetMainFrm() instanceof WebEntryPoint)
			Syncing = ((WebEntryPoint) Doc.GetMainFrm()).SyncObject.IsSynchronizing;
		for (ListIterator it = DocMD.listIterator(); it.hasNext();) {
			int i;
			MD = (DOMDObj) it.next();
			DOMDProp mdp;
			StringBuffer WhereClause = new StringBuffer();
			String z, k;
			IDVariant vnew, vold;
			// For these database kinds a generated counter is supplied by a sequence expression
			// written into the insert, instead of being read back after the insert.
			UseSeq = (Glb.ClassDB(MD.GetDBType()) == 3590 || MD.GetDBType() == 4096);
			boolean DummySQL = false;
			boolean BlobChanged = false;
			IdeIns = false;
			needcounter = false;
			AutoCounter = 0;
			// The schema prefix is added only when the save runs on a connection other than the
			// document's own.
			String TblCode = MD.DBCode;
			if (Doc.GetDBObj() != DBObj)
				TblCode = MD.DBSchema + TblCode;
			// SQL runs only when the document has a pending change, is not both inserted and
			// deleted, skip is not set, and the phase matches the change. Inserts run in phase 1,
			// updates of non-inserted documents in phase 2, and deletes of non-inserted documents
			// in phase 3. A document both inserted and updated is written once, by the insert.
			if (((Doc.Updated() || Doc.Inserted() || Doc.Deleted()) && !(Doc.Deleted() && Doc.Inserted()))
					&& skip.isFalse() && ((Phase == 1 && Doc.Inserted() && Doc.Deleted() == false)
							|| (Phase == 2 && Doc.Deleted() == false && Doc.Inserted() == false)
							|| (Phase == 3 && Doc.Deleted() && Doc.Inserted() == false))) {
				if (Doc.GetMainFrm() instanceof IWebEntryPoint) {
					w = (IWebEntryPoint) Doc.GetMainFrm();
					// With SERV_USERINFO, creation user, time and authorization level are stamped
					// on insert, and last user and time on every write. While synchronizing
					// nothing is stamped, so values received from the other side are kept.
					if ((MD.Services & 0x20) != 0 && Syncing == false) {
						if (Doc.Inserted()) {
							CreaUserIdx = Doc.GetPropertyIndex("DO_CREAUSER", false, true);
							CreaTimeIdx = Doc.GetPropertyIndex("DO_CREATIME", false, true);
							AutLevelIdx = Doc.GetPropertyIndex("DO_AUTLEVEL", false, true);
							if (CreaUserIdx > 0)
								Doc.SetPropDirect(CreaUserIdx, w.UserName());
							if (CreaTimeIdx > 0)
								Doc.SetPropDirect(CreaTimeIdx, IDL.Now());
							if (AutLevelIdx > 0)
								Doc.SetPropDirect(AutLevelIdx, new IDVariant(w.getRolObj().glbAutLevel));
						}
						LastUserIdx = Doc.GetPropertyIndex("DO_LASTUSER", false, true);
						LastTimeIdx = Doc.GetPropertyIndex("DO_LASTTIME", false, true);
						if (LastUserIdx > 0)
							Doc.ChangePropDirect(LastUserIdx, w.UserName(), true);
						if (LastTimeIdx > 0)
							Doc.ChangePropDirect(LastTimeIdx, IDL.Now(), true);
					}
				}

				for (i = 1; i <= MD.GetNumProp(); i++) {
					mdp = MD.GetProp(i);
					// A record-packed property is merged into the property its TrFormat names
					// before the SQL is built. RecordIdxProp is looked up on first use and then
					// kept in the property metadata.
					if (UseRecord(mdp)) {
						if (mdp.RecordIdxProp == 0)
							mdp.RecordIdxProp = Doc.GetPropertyIndex(mdp.TrFormat, false, false, true, false);
						if (mdp.RecordIdxProp > 0)
							Doc.ChangePropDirect(mdp.RecordIdxProp,
									Glb.GetTI(Doc.GetPropByIndex(mdp.RecordIdxProp), Doc.GetPropByIndex(i),
											mdp.Transformation, mdp.TrFormat, mdp.TrOffset, mdp.MaxLength),
									true);
					}
				}
				SQL = new StringBuffer();
				if (Doc.Deleted()) {
					SQL.append("delete from " + TblCode);
				} else if (Doc.Inserted()) {
					SQL.append("insert into " + TblCode);
					// Insert column list: a property bound to a column contributes unless it is
					// record-packed. The values loop below applies the same tests in the same
					// order, so columns and values stay paired.
					k = " (";
					for (i = 1; i <= MD.GetNumProp(); i++) {
						mdp = MD.GetProp(i);
						if (mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)) {
							// A counter declared past the inherited properties needs a generated
							// value when it is empty or when not synchronizing. A value kept
							// during synchronization on database class 408 requires
							// identity_insert around the statement.
							if (mdp.Counter == true && i > MD.BaseProps) {
								if (IDL.IsNull(Doc.GetPropByIndex(i)) || Syncing == false)
									needcounter = true;
								if (Glb.ClassDB(MD.GetDBType()) == 408 && needcounter == false)
									IdeIns = true;
								AutoCounter = i;
							}
							// A generated counter is omitted from the columns unless a sequence
							// supplies it.
							if (i == AutoCounter && needcounter && !UseSeq) {
								if (i <= MD.BaseProps && mdp.PK == true) {
									SQL.append(k + MD.GetFieldConversion(i));
									k = ", ";
								}
							} else {
								// Own properties use their DBCode; inherited ones go through
								// GetFieldConversion, which returns null when that base column is
								// not stored in this table.
								z = null;
								if (i > MD.BaseProps)
									z = mdp.DBCode;
								else
									z = MD.GetFieldConversion(i);
								if (z != null) {
									// DataType 10 columns are never part of the insert. A
									// non-empty value sets BlobChanged, and the value is written
									// afterwards through an updatable row set.
									if (mdp.DataType == 10)
										BlobChanged |= Doc.GetPropByIndex(i).Type != 0;
									else {
										// An empty property is left out unless it is the generated
										// counter, is not nullable or has a default.
										if ((i == AutoCounter && needcounter) || Doc.GetPropByIndex(i).Type != 0
												|| mdp.Nullable == false || mdp.HasDefault)
										{
											SQL.append(k + z);
											k = ", ";
										}
									}
								}
							}
						}
					}
					SQL.append(") values");
					k = " (";
					for (i = 1; i <= MD.GetNumProp(); i++) {
						boolean ok = i > MD.BaseProps;
						if (ok == false)
							ok = MD.GetFieldConversion(i) != null;
						if (ok) {
							mdp = MD.GetProp(i);
							if (mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)
									&& mdp.DataType != 10) {
								if (i == AutoCounter && needcounter) {
									// Sequence-based counters put the next sequence value directly
									// into the values list.
									if (UseSeq) {
										if (Glb.ClassDB(MD.GetDBType()) == 3590)
											SQL.append(k + MD.SequenceCode + ".nextval");
										if (MD.GetDBType() == 4096)
											SQL.append(k + "ZZ_NEXT('" + TblCode.toUpperCase() + "')");
										k = ", ";
									} else if (i <= MD.BaseProps && mdp.PK == true) {
										SQL.append(k + Glb.ToSql(CounterValue, MD.GetDBType(), DBObj, mdp.IsUnicode));
										k = ", ";
									}
								} else if (Doc.GetPropByIndex(i).Type != 0 || mdp.Nullable == false
										|| mdp.HasDefault) {
									// Values are converted for storage by Glb.GetTI according to
									// the property's transformation. DataType 3 and 4 values are
									// rounded to vScale decimals, and extended-schema values are
									// converted to type 5 before formatting.
									vnew = Glb.GetTI(new IDVariant(), Doc.GetPropByIndex(i), mdp.Transformation,
											mdp.TrFormat, mdp.MaxLength, mdp.TrOffset);
									if (vnew.Type != 0
											&& (mdp.DataType == 3 || mdp.DataType == 4))
										vnew = IDL.Round(vnew, new IDVariant(mdp.vScale));
									if (mdp.ExtPropIdx > 0 && vnew.Type != 0)
										vnew.changeType(5);
									SQL.append(k + Glb.ToSql(vnew, MD.GetDBType(), DBObj, mdp.IsUnicode));
									k = ", ";
								}
							}
						}
					}
					SQL.append(")");
				} else if (Doc.Updated()) {
					// DummySQL stays true until a changed column is found; if none is found no
					// update runs, though changed DataType 10 columns are still written below.
					// Only properties after BaseProps are compared.
					SQL.append("update " + TblCode);
					k = " set ";
					DummySQL = true;
					for (i = MD.BaseProps + 1; i <= MD.GetNumProp(); i++) {
						mdp = MD.GetProp(i);
						if (mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)) {
							vnew = Doc.GetPropByIndex(i);
							vold = Doc.GetPropOrigValue(i);
							if (vnew.Type != 0
									&& (mdp.DataType == 3 || mdp.DataType == 4))
								vnew = IDL.Round(vnew, new IDVariant(mdp.vScale));
							// The comparison happens after rounding, so a value that differs from
							// the original only beyond vScale decimals is not written.
							if (!vnew.equals(vold)) {
								z = null;
								if (i > MD.BaseProps)
									z = mdp.DBCode;
								else
									z = MD.GetFieldConversion(i);
								if (z != null) {
									if (mdp.DataType == 10)
										BlobChanged = true;
									else {
										vnew = Glb.GetTI(new IDVariant(), vnew, mdp.Transformation, mdp.TrFormat,
												mdp.MaxLength, mdp.TrOffset);
										if (mdp.ExtPropIdx > 0 && vnew.Type != 0)
											vnew.changeType(5);
										SQL.append(k + z + "=" + Glb.ToSql(vnew, MD.GetDBType(), DBObj, mdp.IsUnicode));
										k = ", ";
										DummySQL = false;
									}
								}
							}
						}
					}
				}
				// Updates and deletes locate the row by the original key values, so a row whose
				// key was edited is still found. A missing original key aborts with
				// DOERR_OBJNOTDEF.
				if ((Doc.Deleted() || Doc.Updated()) && !Doc.Inserted()) {
					k = " where ";
					for (i = 1; i <= MD.GetNumProp(); i++) {
						mdp = MD.GetProp(i);
						if (mdp.PK == true && mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)) {
							z = null;
							if (i > MD.BaseProps)
								z = GetTIExpr("", mdp, true, MD.GetDBType());
							else
								z = MD.GetFieldConversion(i);
							if (z != null) {
								vold = Doc.GetPropOrigValue(i);
								if (vold.Type == 0)
									throw new Exception("ERR -100003: " + MD.ObjTag + " PK Non Definita");
								WhereClause.append(k + z + "=" + Glb.ToSql(vold, MD.GetDBType(), DBObj, mdp.IsUnicode));
								k = " and ";
							}
						}
					}
					SQL.append(WhereClause);
				}
				if (DBObj != null && MD.DBCode != null) {
					if (DummySQL == false) {
						int t = 0;
						// Phases 1, 2 and 3 map to QRY_INSERT, QRY_UPDATE and QRY_DELETE.
						switch (Phase) {
						case 1:
							t = 4;
							break;
						case 2:
							t = 5;
							break;
						case 3:
							t = 6;
							break;
						}

						try {
							try {
								// The extra-condition argument is a throwaway here: anything a
								// handler sets in it is not used for writes.
								Doc.OnSQLQuery(new IDVariant(SQL.toString()), new IDVariant(t), new IDVariant());
								if (GetDTT(Doc) != null) {
									GetDTT(Doc).AddQuery("DO.SaveToDB",
											Doc.GetName(1) + ": "
													+ ((Phase == 1) ? "Inserting" : ((Phase == 2) ? "Updating" : "Deleting")),
											"DO.SaveToDB", 512, SQL.toString());
								}
								// identity_insert is switched on only for the statement that
								// carries an explicit counter value, and the finally block
								// switches it off whatever happens.
								if (IdeIns)
									DBObj.Execute("set identity_insert " + TblCode + " on");
								DBObj.Execute(SQL);
								Doc.AfterSQLQuery(new IDVariant(SQL.toString()), new IDVariant(t), null,
										new IDVariant());
							} catch (SQLException s) {
								// With SERV_LDELETE a failed physical delete becomes a logical
								// one: the DO_LDELETE column is set to 'S' with the same where
								// clause, and HandleServiceFilters later hides such rows by
								// requiring 'N'. For a class without that property the failure is
								// swallowed and the save continues as if the delete had succeeded.
								if ((MD.Services & 0x80) != 0 && Doc.Deleted()) {
									Doc.AfterSQLQuery(new IDVariant(SQL.toString()), new IDVariant(t), null,
											new IDVariant(s.getMessage()));
									int LDIdx = Doc.GetPropertyIndex("DO_LDELETE", false, true);
									if (LDIdx > 0) {
										String LDfld = MD.GetProp(LDIdx).DBCode;
										SQL = new StringBuffer(
												"update " + TblCode + " set " + LDfld + " = 'S' " + WhereClause);
										if (GetDTT(Doc) != null)
											GetDTT(Doc).AddMsg(3, "", 203, "DO.SaveToDB",
													Doc.GetName(1) + ": logically deleting");
										if (GetDTT(Doc) != null)
											GetDTT(Doc).AddMsgToken("", "SQL", SQL);
										Doc.OnSQLQuery(new IDVariant(SQL.toString()),
												new IDVariant(6L), new IDVariant());
										DBObj.Execute(SQL);
										Doc.AfterSQLQuery(new IDVariant(SQL.toString()),
												new IDVariant(6L), null, new IDVariant());
									}
								} else
									throw s;
							}
							if (GetDTT(Doc) != null)
								GetDTT(Doc).EndQuery("DO.SaveToDB");

							// After an insert, a generated counter is read back with Glb.GetLIV
							// and stored in the document. ReconnectChildren then pushes it into
							// the children's foreign keys before they are inserted later in the
							// same phase. An explicit value kept during synchronization instead
							// moves the database's generator past it, so a value of 120 makes the
							// next generated value start at 121.
							if (AutoCounter > MD.BaseProps) {
								String AITable = "", AIField = "";
								if (Glb.ClassDB(MD.GetDBType()) != 3590
										&& Glb.ClassDB(MD.GetDBType()) != 16384) {
									AITable = TblCode;
									AIField = MD.GetProp(AutoCounter).DBCode;
								} else
									AITable = MD.SequenceCode;
								if (needcounter) {
									CounterValue = Glb.GetLIV(DBObj, MD.GetDBType(), AITable, AIField);
									Doc.SetPropByIndex(AutoCounter, CounterValue);
									Doc.ReconnectChildren(9999);
								} else {
									if (Glb.ClassDB(MD.GetDBType()) == 3590) {
										DBObj.Execute("drop sequence " + MD.SequenceCode);
										DBObj.Execute("create sequence " + MD.SequenceCode + " start with "
												+ (Doc.GetPropByIndex(AutoCounter).intValue() + 1) + " nocache");
									} else if (MD.GetDBType() == 4096) {
										CounterValue = Glb.GetLIV(DBObj, MD.GetDBType(), TblCode, MD.GetProp(AutoCounter).DBCode);
										if (CounterValue.equals(Doc.GetPropByIndex(AutoCounter)) == false) {
											DBObj.Execute("update ZZ_SEQUENCE set ZZ_VAL = "
													+ Doc.GetPropByIndex(AutoCounter).intValue() + " where ZZ_SEQ = '" + TblCode + "'");
										}
									} else if (MD.GetDBType() == 8192) {
										DBObj.Execute("alter table " + TblCode + " alter column "
												+ MD.GetProp(AutoCounter).DBCode + " restart with "
												+ (Doc.GetPropByIndex(AutoCounter).intValue() + 1));
									} else if (Glb.ClassDB(MD.GetDBType()) == 16384) {
										DBObj.Execute("alter sequence " + MD.SequenceCode + " restart with "
												+ (Doc.GetPropByIndex(AutoCounter).intValue() + 1));
									}
								}
							}
							// cancellazione degli attachment e dei commenti
							if (Doc.Deleted() && (MD.Services & 4) != 0
									&& Phase == 3)
								DeleteAttachments(Doc, 9999);
							if (Doc.Deleted() && (MD.Services & 8) != 0
									&& Phase == 3)
								DeleteComments(Doc, 9999);
						} catch (Exception e) {
							// Any failure is reported to AfterSQLQuery and traced. Outside
							// synchronization, HandleSaveException tries to turn it into a
							// readable document error through the class's check queries. Returning
							// false makes SaveToDB roll back its own transaction.
							Doc.AfterSQLQuery(new IDVariant(SQL.toString()), new IDVariant(t), null,
									new IDVariant(e.getMessage()));
							if (GetDTT(Doc) != null)
								GetDTT(Doc).AddMsg(1, "", 201, "DO.SaveToDB",
										Doc.GetName(1) + ": DB error while saving document: " + e);
							if (Syncing == false)
								HandleSaveException(Doc, Phase, e, DBObj);
							else
								Doc.AddDocError(e.toString());
							return false;
						} finally {
							if (IdeIns)
								DBObj.Execute("set identity_insert " + TblCode + " off");
						}
					}

					// DataType 10 values are written by reselecting the key and those columns,
					// setting the values in the row set and pushing the row back through the JDBC
					// connection. The key value comes from the current value for an inserted
					// document and from the original otherwise.
					if (BlobChanged) {
						StringBuffer SelectList = new StringBuffer();
						Hashtable BlobFields = new Hashtable();
						WhereClause = new StringBuffer();
						for (i = 1; i <= MD.GetNumProp(); i++) {
							mdp = MD.GetProp(i);
							if (mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)) {
								z = null;
								if (i > MD.BaseProps)
									z = GetTIExpr("", mdp, true, MD.GetDBType());
								else
									z = MD.GetFieldConversion(i);
								if (z != null && (mdp.PK || mdp.DataType == 10)) {
									SelectList.append(SelectList.length() == 0 ? "select " : ", ");
									SelectList.append(z);
									if (mdp.PK) {
										IDVariant val;
										if (Doc.Inserted())
											val = Doc.GetPropByIndex(i);
										else
											val = Doc.GetPropOrigValue(i);
										if (val.Type == 0)
											throw new Exception("ERR -100003: " + MD.ObjTag + " PK Non Definita");
										WhereClause.append(WhereClause.length() == 0 ? " where " : " and ");
										WhereClause
												.append(z + "=" + Glb.ToSql(val, MD.GetDBType(), DBObj, mdp.IsUnicode));
									} else
										BlobFields.put(new Integer(i), z);
								}
							}
						}
						try {
							IDCachedRowSet RS = DBObj.OpenRS(SelectList + " from " + TblCode + WhereClause);
							RS.MoveFirst();
							RowSetMetaDataImpl RSMD = (RowSetMetaDataImpl) RS.getMetaData();
							for (Enumeration iBlobFields = BlobFields.keys(); iBlobFields.hasMoreElements();) {
								Integer ik = (Integer) iBlobFields.nextElement();
								String ColName = (String) BlobFields.get(ik);
								// Quoted column names are unquoted so the row set can find them.
								// Depending on the database class, the first and last characters
								// are stripped when the name starts with a backtick, a double
								// quote or "["; "[PHOTO]" becomes "PHOTO".
								if (Glb.ClassDB(DBObj.DBType) != 408 && Glb.ClassDB(DBObj.DBType) != 65) {
									if (Glb.ClassDB(DBObj.DBType) == 32768) {
										if (ColName.substring(0, 1).equals("`"))
											ColName = ColName.substring(1, ColName.length() - 1);
									} else if (ColName.substring(0, 1).equals("\""))
										ColName = ColName.substring(1, ColName.length() - 1);
								} else {
									if (ColName.substring(0, 1).equals("["))
										ColName = ColName.substring(1, ColName.length() - 1);
								}
								// On this database class a column reported with type 0 is given
								// type 2004, the value of java.sql.Types.BLOB, before its value is
								// set.
								if (Glb.ClassDB(DBObj.DBType) == 65536) {
									int RSIndex = RS.findColumn(ColName);
									if (RSMD.getColumnType(RSIndex) == 0)
										RSMD.setColumnType(RSIndex, 2004);
								}
								RS.Set(ColName, Doc.GetPropByIndex(ik.intValue()));
							}
							// The table name used by acceptChanges goes through the connection's
							// substitutions.
							RS.setTableName(DBObj.ApplySubstitutions(TblCode));
							RS.updateRow();
							RS.acceptChanges(DBObj.getConnection());
						} catch (Exception e) {
							throw e;
						}
					}
				} else {
					if (GetDTT(Doc) != null)
						GetDTT(Doc).AddMsg(3, "", 210, "DO.SaveToDB",
								Doc.GetName(1) + " (" + MD.ObjTag + "): not saved because the class is not linked to a DB table");
				}
			}
		}
		return true;
	}

/**
 * The shorter SaveToXML overloads fill in defaults down the chain: flRemote false, Format 0,
 * CrossLanguage false and SaveNulls false.
 */
public static String SaveToXML(IDDocument Doc, boolean SaveToFile, String FileName, int ChildLevel, Document XmlObj,Element XmlParent) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveToXML(Doc, SaveToFile, FileName, ChildLevel, XmlObj, XmlParent, false);
}
public static String SaveToXML(IDDocument Doc, boolean SaveToFile, String FileName, int ChildLevel, Document XmlObj,Element XmlParent, boolean flRemote) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveToXML(Doc, SaveToFile, FileName, ChildLevel, XmlObj, XmlParent, flRemote, 0);
}
public static String SaveToXML(IDDocument Doc, boolean SaveToFile, String FileName, int ChildLevel, Document XmlObj,Element XmlParent, boolean flRemote, int Format) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveToXML(Doc, SaveToFile, FileName, ChildLevel, XmlObj, XmlParent, flRemote, Format, false);
}
public static String SaveToXML(IDDocument Doc, boolean SaveToFile, String FileName, int ChildLevel, Document XmlObj,Element XmlParent, boolean flRemote, int Format, boolean CrossLanguage) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveToXML(Doc, SaveToFile, FileName, ChildLevel, XmlObj, XmlParent, flRemote, Format, CrossLanguage, false);
}
/**
 * Writes one element per document, with properties as attributes or child elements and child
 * documents as nested elements. A top-level call (XmlObj null) creates the DOM, reconnects foreign
 * keys across the whole tree and returns the text or the file name. A nested call appends to
 * XmlParent and returns null. Format 1 produces JSON through XMLDoc.
 */
public static String SaveToXML(IDDocument Doc, boolean SaveToFile, String FileName, int ChildLevel, Document XmlObj,Element XmlParent, boolean flRemote, int Format, boolean CrossLanguage, boolean SaveNulls) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	boolean CreaXml=false;
	if (XmlObj==null)
	{
		CreaXml=true;
		XmlObj=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		ReconnectFK(Doc,9999);
	}
	DOMDObj MD=Doc.GetMD();

	IOTConnector connector = Doc.GetServiceConnector();

	// The element is named after the class tag, after the connector code when there is a service
	// connector, or after the class part of RemoteType for remote calls.
	IDVariant IntName=new IDVariant(connector==null?MD.ObjTag:MD.IOTCode);

	if(flRemote && (MD.RemoteType!=null && MD.RemoteType.indexOf(".")!=-1)) {
		IntName = new IDVariant(MD.RemoteType.substring(MD.RemoteType.indexOf(".")+1));
	}

	IDVariant ExtName=new IDVariant(IntName);

	// OnSaveXMLObj may rename the element. An empty name leaves out the document and its children,
	// and a top-level call then returns the text of an empty DOM.
	Doc.OnSaveXMLObj(IntName,ExtName);
	if (ExtName.stringValue().length()>0)
	{
		Element XMLEl;
		if (Format==1&&CreaXml) XMLEl=XmlObj.createElement("Root_JSON");
		else XMLEl=XmlObj.createElement(ExtName.stringValue());
		if (CreaXml) XmlObj.appendChild(XMLEl);
		else XmlParent.appendChild(XMLEl);
		// Status flags are written as attributes, either "true"/"false" or, in cross-language
		// mode, "-1"/"0". Each goes through OnSaveXMLProp, so a handler can rename or drop it.
		if(connector==null) {
			HashMap<String, Boolean> status = new HashMap<>();
			status.put("do_updated", Doc.Updated());
			status.put("do_inserted", Doc.Inserted());
			status.put("do_deleted", Doc.Deleted());
			status.put("do_loaded", Doc.Loaded());
			for (String k : status.keySet()) {
				IntName=new IDVariant(k);
				ExtName=new IDVariant(IntName);
				IDVariant UseElem=new IDVariant();
				IDVariant v=new IDVariant(CrossLanguage?(status.get(k)?"-1":"0"):status.get(k)+"");
				Doc.OnSaveXMLProp(IntName,ExtName,v,UseElem);
				if (ExtName.stringValue().length()>0)
					XMLEl.setAttribute(ExtName.stringValue(), v.stringValue());
			}
		}
		else {
			if(connector.ServiceType==2) {
				if(connector.ODataVersion <= 2) {
					Element XMLElMD = XmlObj.createElement("__metadata");
					XMLElMD.setAttribute("type", MD.ODataNamespace + "." + MD.IOTCode);
					XMLEl.appendChild(XMLElMD);
				} else if(connector.ODataVersion == 3) {
					XMLEl.setAttribute("odata.type", MD.ODataNamespace + "." + MD.IOTCode);
				} else if(connector.ODataVersion == 4) {
					XMLEl.setAttribute("AAAAAAAAAodata.type", MD.ODataNamespace + "." + MD.IOTCode);
				}
			}
		}
		// In remote mode convertValue stays true while every written value survives ConvertVariant
		// unchanged. If one would change, do_conv="0" is written, and LoadXMLNode then loads
		// values without converting them.
		boolean convertValue = true;
		HashMap complexTypeNodes = new HashMap();
		for (int i = 1; i <= MD.GetNumProp(); i++)
		{
			DOMDProp mdp=MD.GetProp(i);
			IDVariant v=new IDVariant(Doc.GetPropByIndex(i));
			// Empty properties are written only with SaveNulls or for a service connector.
			if (v.Type != 0 || SaveNulls || connector!=null)
			{
        // unchanged properties of an updated document are not sent to the service
        if(connector !=null && (connector.ServiceType == 1 || connector.ServiceType == 2) && 
         Doc.Updated() && Doc.GetPropOrigValue(i).equals(Doc.GetPropDirect(i)))
          continue;
				// OnSaveXMLProp may rename a property, drop it with an empty name, change its
				// value, or ask for a child element instead of an attribute.
				IntName=new IDVariant(connector==null?mdp.ObjTag:mdp.IOTCode);
				ExtName=new IDVariant(IntName);
				IDVariant UseElem=new IDVariant();
				Doc.OnSaveXMLProp(IntName,ExtName,v,UseElem);
				if (ExtName.stringValue().length()>0)
				{
					// Cross-language output uses VariantToString: dates in a fixed yyyy-MM-dd
					// HH:mm:ss pattern, document IDs as GUIDs and empty values as a marker.
					if(CrossLanguage) {
						v=new IDVariant(VariantToString(Doc.GetMainFrm(), v, mdp));
					} else if(connector!=null) {
            v=new IDVariant(connector.VariantToString(v, mdp));
					}
					if (UseElem.isTrue())
					{
						Element XmlChild=XmlObj.createElement(ExtName.stringValue());
						XmlChild.appendChild(XmlObj.createTextNode(v.stringValue()));
						XMLEl.appendChild(XmlChild);
					}
					else {
						// OData properties whose code contains "/" are written as structured
						// values. A GeographyPoint pair is emitted once, from its Longitude half,
						// as a Location element; link properties are skipped; other paths become
						// nested elements.
						if(connector!=null && connector.ServiceType==2 && mdp.IOTCode.indexOf("/")!=-1) {
							if(mdp.ODataType.equals("GeographyPoint")) {
								if(mdp.IOTCode.endsWith("/Longitude")) {
									IDVariant latValue = Doc.GetPropByIndex(MD.GetIOTCodeIndex(mdp.IOTCode.replaceAll("/Longitude", "/Latitude")));
									Element loc = XmlObj.createElement("Location");
									XMLEl.appendChild(loc);
									if(v.Type!=0 && latValue.Type!=0) {
										loc.setAttribute("type", "Point");
										Element coordinates = XmlObj.createElement("coordinates");
										loc.appendChild(coordinates);
										Text c = XmlObj.createTextNode(v.stringValue());
										coordinates.appendChild(c);
										c = XmlObj.createTextNode(Doc.GetPropByIndex(MD.GetIOTCodeIndex(mdp.IOTCode.replaceAll("/Longitude", "/Latitude"))).stringValue());
										coordinates.appendChild(c);
										Element crs = XmlObj.createElement("crs");
										loc.appendChild(crs);
										crs.setAttribute("type", "name");
										Element properties = XmlObj.createElement("properties");
										crs.appendChild(properties);
										properties.setAttribute("name","EPSG:4326");
									}
								}
							} else if(mdp.ODataType.equals("link")) {
								// link properties are not written
							} else {
								// complex type: nest the value under one element per path segment
								String[] complexParents = mdp.IOTCode.split("/");
								// Each path prefix gets one element, cached in complexTypeNodes,
								// and the last segment becomes an attribute, so "Address/City" and
								// "Address/Zip" share one Address element with City and Zip
								// attributes.
								Element lastXmlPar = XMLEl;
								for(int j=0; j<complexParents.length-1; j++) {
									String complexParent = "";
									for(int k=0; k<=j; k++) complexParent += ((k==0)?"":"/") + complexParents[k];
									Element xmlPar = (Element)complexTypeNodes.get(complexParent);
									if(xmlPar==null) {
										xmlPar = XmlObj.createElement(complexParents[j]);
										complexTypeNodes.put(complexParent, xmlPar);
										lastXmlPar.appendChild(xmlPar);
									}
									lastXmlPar=xmlPar;
								}
								lastXmlPar.setAttribute(complexParents[complexParents.length-1], v.stringValue());
							}
						} else {
							// When writing JSON, text properties whose value XMLDoc.isJSONnumber
							// accepts get the "$asString$" prefix.
							if(Format==1&&Glb.ClassDT(mdp.DataType)==3&&XMLDoc.isJSONnumber(v.stringValue())) {
								v=new IDVariant("$asString$"+v.stringValue());
							}
							XMLEl.setAttribute(ExtName.stringValue(), v.stringValue());
						}
					}
					if(flRemote && convertValue) {
						IDVariant vConv = new IDVariant(v);
						ConvertVariant(vConv, mdp);

						if(!vConv.equals(v)) convertValue=false;
					}
				}
			}
			if(connector==null) {
				// An original value that differs from the current one is written under "<tag>_O".
				// LoadXMLNode reads it back into the original value, so the receiver can tell what
				// changed.
				v=new IDVariant(Doc.GetPropOrigValue(i));
				if (!v.equals(Doc.GetPropDirect(i)))
				{
					IntName=new IDVariant(mdp.ObjTag+"_O");
					ExtName=new IDVariant(IntName);
					IDVariant UseElem=new IDVariant();
					Doc.OnSaveXMLProp(IntName,ExtName,v,UseElem);
					if (ExtName.stringValue().length()>0)
					{
						if(CrossLanguage) {
							v=new IDVariant(VariantToString(Doc.GetMainFrm(), v, mdp));
						}
						if (UseElem.isTrue())
						{
							Element XmlChild=XmlObj.createElement(ExtName.stringValue());
							XmlChild.appendChild(XmlObj.createTextNode(v.stringValue()));
							XMLEl.appendChild(XmlChild);
						}
						else {
							if(Format==1&&Glb.ClassDT(mdp.DataType)==3&&XMLDoc.isJSONnumber(v.stringValue())) {
								v=new IDVariant("$asString$"+v.stringValue());
							}
							XMLEl.setAttribute(ExtName.stringValue(), v.stringValue());

						}
					}
				}
			}
		}
		if(!convertValue)
			XMLEl.setAttribute("do_conv","0");

		// extra values supplied by the document, until it repeats a name or returns none
		boolean Ancora=false;
		LinkedList ce=new LinkedList();
		// The document can supply extra values through OnSaveXMLProp called with empty names. ce
		// holds the names already written, and the loop ends on an empty name or a repeated one,
		// so a handler that keeps returning the same name writes it once.
		do
		{
			Ancora=false;
			IntName=new IDVariant();
			ExtName=new IDVariant();
			IDVariant UseElem=new IDVariant();
			IDVariant v=new IDVariant();
			Doc.OnSaveXMLProp(IntName,ExtName,v,UseElem);
			if (ExtName.stringValue().length()>0)
			{
				Ancora=true;
				ListIterator it=ce.listIterator();
				while (it.hasNext())
				{
					String s=(String) it.next();
					if (s.equals(ExtName.stringValue()))
					{
						Ancora=false;
						break;
					}
				}
				if (Ancora)
				{
					ce.add(ExtName.stringValue());
					if (UseElem.isTrue())
					{
						Element XmlChild=XmlObj.createElement(ExtName.stringValue());
						XmlChild.appendChild(XmlObj.createTextNode(v.stringValue()));
						XMLEl.appendChild(XmlChild);
					}
					else XMLEl.setAttribute(ExtName.stringValue(), v.stringValue());
				}
			}
		} while (Ancora);
		// Document errors go into Doc_Errors as Err1, Err2 and so on. Property errors go into
		// Prop_Errors as Err<property index>, which LoadXMLNode parses back into the index.
		if (Doc.HasErrors())
		{
			LinkedList e=new LinkedList();
			Doc.GetDocErrors(e);
			if (e.size()>0)
			{
				Element XmlChild=XmlObj.createElement("Doc_Errors");
				XMLEl.appendChild(XmlChild);
				for (int i=0;i<e.size();i++)
					XmlChild.setAttribute("Err"+String.valueOf(i+1),(String) e.get(i));
			}
			Element XmlChild=null;
			for(int i=1;i<=MD.GetNumProp();i++)
			{
				DOMDProp mdp=MD.GetProp(i);
				String Err=Doc.GetPropError(mdp.Index);
				if (Err!=null)
				{
					if (XmlChild==null)
					{
						XmlChild=XmlObj.createElement("Prop_Errors");
						XMLEl.appendChild(XmlChild);
					}
					XmlChild.setAttribute("Err"+String.valueOf(i),Err);
				}
			}
		}
		// Children are written recursively under this element with one level less. In JSON each
		// child is marked JSON_ISARRAYCHILD, and an empty collection with SaveNulls is marked
		// "~~EMPTY~~" under its children name.
		if (ChildLevel>0)
			for (int i = 1; i <= MD.GetNumColl(); i++)
			{
				LinkedList c=Doc.GetCollByIndex(i).GetCollection();
				ListIterator it=c.listIterator();
				while (it.hasNext())
				{
					IDDocument d=(IDDocument) it.next();
					SaveToXML(d, SaveToFile, FileName, ChildLevel-1, XmlObj, XMLEl, flRemote, Format, CrossLanguage, SaveNulls);
					if (Format==1) ((Element)XMLEl.getLastChild()).setAttribute("JSON_ISARRAYCHILD", "1");
				}
				if (c.size()==0&&SaveNulls&&Format==1) XMLEl.setAttribute(MD.GetColl(i).ChildrenName, "~~EMPTY~~");
			}
	}
	// Without a file name, a temporary file prefixed with the class tag is created in the main
	// frame's temp path, or in the system default directory when there is no main frame.
	if (CreaXml)
	{
		XMLDoc XmlDoc=new XMLDoc(XmlObj);
		if (connector!=null&&connector.ServiceType==2) XmlDoc.FromJSON=true;
		if (SaveToFile)
		{
			if (FileName.length()==0) {
				File tempPath=null;
				if(Doc.GetMainFrm()!=null) {
					tempPath = new File(((IWebEntryPoint)Doc.GetMainFrm()).TempPath()+File.separator);
				}
				FileName=File.createTempFile(MD.ObjTag+"_",Format==0?".xml":".json",tempPath).getAbsolutePath();
			}
			XmlDoc.Save(FileName,Format);
			return FileName;
		}
		else return XmlDoc.SaveToString(Format);
	}
	return null;
}
/**
 * Defaults mirror SaveToXML: Format 0, CrossLanguage false and SaveNulls false.
 */
public static String SaveCollectionToXML(IDDocument Doc, IDCollection Coll, boolean SaveToFile, String FileName, int ChildLevel) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveCollectionToXML(Doc, Coll, SaveToFile, FileName, ChildLevel, 0);
}
public static String SaveCollectionToXML(IDDocument Doc, IDCollection Coll, boolean SaveToFile, String FileName, int ChildLevel, int Format) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveCollectionToXML(Doc, Coll, SaveToFile, FileName, ChildLevel, Format, false);
}
public static String SaveCollectionToXML(IDDocument Doc, IDCollection Coll, boolean SaveToFile, String FileName, int ChildLevel, int Format, boolean CrossLanguage) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	return SaveCollectionToXML(Doc, Coll, SaveToFile, FileName, ChildLevel, Format, CrossLanguage, false);
}
/**
 * Writes every member under one root named IDCollection (Root_JSON for JSON), which carries
 * do_loaded. Members are visited with the collection's own cursor, so the cursor is left at the
 * end afterwards.
 */
public static String SaveCollectionToXML(IDDocument Doc, IDCollection Coll, boolean SaveToFile, String FileName, int ChildLevel, int Format, boolean CrossLanguage, boolean SaveNulls) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
{
	Document XmlObj=DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	Element XMLEl;
	if (Format==1) XMLEl=XmlObj.createElement("Root_JSON");
	else XMLEl=XmlObj.createElement("IDCollection");
	XMLEl.setAttribute("do_loaded", CrossLanguage?(Coll.Loaded()?"-1":"0"):Coll.Loaded()+"");
	XmlObj.appendChild(XMLEl);

	Coll.MoveFirst();

	while (!Coll.IsEof())
	{
		IDDocument d=Coll.GetAt();
		SaveToXML(d, false, "", ChildLevel, XmlObj, XMLEl, false, Format, CrossLanguage, SaveNulls);
		if (Format==1) ((Element)XMLEl.getLastChild()).setAttribute("JSON_ISARRAYCHILD", "1");
		Coll.MoveNext();
	}

	XMLDoc XmlDoc=new XMLDoc(XmlObj);
	if (SaveToFile)
	{
		if (FileName.length()==0) {
			File tempPath=null;
			if(Coll.MainFrm()!=null) {
				tempPath = new File(((IWebEntryPoint)Coll.MainFrm()).TempPath()+File.separator);
			}
			FileName=File.createTempFile("IDCollection_",Format==0?".xml":".json",tempPath).getAbsolutePath();
		}
		XmlDoc.Save(FileName,Format);
		return FileName;
	}
	else return XmlDoc.SaveToString(Format);
}
/**
 * Defaults: Format 0, not cross-language.
 */
public static boolean LoadFromXML(IDDocument Doc, String FileOrXml, boolean LoadFromFile)
{
	return LoadFromXML(Doc, FileOrXml, LoadFromFile, 0);
}
public static boolean LoadFromXML(IDDocument Doc, String FileOrXml, boolean LoadFromFile, int Format)
{
	return LoadFromXML(Doc, FileOrXml, LoadFromFile, Format, false);
}
/**
 * Replaces the document's contents from XML text or a file. The document is cleared before
 * parsing, so a parse failure leaves it empty, and events stay stopped until the end. The first
 * element node is loaded as the document itself. Any exception yields false, and an input without
 * nodes yields true.
 */
public static boolean LoadFromXML(IDDocument Doc, String FileOrXml, boolean LoadFromFile, int Format, boolean CrossLanguage)
{
	try
	{
		Doc.StopEvents();
		Doc.Clear();
		XMLDoc XmlDoc=new XMLDoc();
		boolean ok=true;
		if (LoadFromFile) XmlDoc.Load(FileOrXml,Format);
		else ok=XmlDoc.LoadFromString(FileOrXml,Format);
		if (ok)
		{
			ok=true;
			if (XmlDoc.HasNextNode())
			{
				XMLNode XmlNode=XmlDoc.GetNextNode();
				while (XmlNode!=null && XmlNode.GetNode().getNodeType()!=Node.ELEMENT_NODE)
					XmlNode=XmlDoc.GetNextNode();
				ok=LoadXMLNode(Doc,XmlNode.GetNode(),true, CrossLanguage);
			}
		}
		return ok;
	}
	catch (Exception e)
	{
		return false;
	}
	finally
	{
		Doc.StartEvents();
	}
}
/**
 * IncludeMe true means the node is expected to be the document's own element.
 */
public static boolean LoadXMLNode(IDDocument Doc, Node XmlNode, boolean IncludeMe)
{
	return LoadXMLNode(Doc,XmlNode, IncludeMe, false);
}
public static boolean LoadXMLNode(IDDocument Doc, Node XmlNode, boolean IncludeMe, boolean CrossLanguage)
{
	return LoadXMLNode(Doc, XmlNode, IncludeMe, CrossLanguage, "");
}

/**
 * Turns a save failure into a document error. The check queries of the class, then of each base
 * class, are run when applicable to the phase, and the first whose result meets its expectation is
 * applied and ends the search. Check queries that fail are traced and skipped. When none matches,
 * a generic check holding the exception becomes LastFailedCheck.
 */
public static void HandleSaveException(IDDocument Doc, int Phase, Exception ex, IDConnection DBObj)
{
	for (DOMDObj MD=Doc.GetMD();MD!=null;MD=MD.BaseMD)
	{
		ListIterator qq=MD.QueryList.listIterator();
		while (qq.hasNext())
		{
			DOMDQuery q=(DOMDQuery) qq.next();
			if (!q.CanByApplied(Doc, Phase))continue;
			String SQL=q.GetSQL(Doc, DBObj);
			if (SQL.length()==0) continue;
			if(GetDTT(Doc)!=null) GetDTT(Doc).AddQuery("DO.HandleSaveException", Doc.GetName(1)+": handling save exception", "DO.LoadFromDB", 1536, SQL);
	    try
	    {
	    	IDCachedRowSet RS=DBObj.OpenRS(SQL);
	    	if(GetDTT(Doc)!=null) GetDTT(Doc).AddDBDataSource(RS, new StringBuffer(SQL));
	    	if(GetDTT(Doc)!=null) GetDTT(Doc).EndQuery("DO.HandleSaveException");
	      // A query that needs a record matches when it finds none, and one that needs none
	      // matches when it finds one. "&&" binds tighter than "||", so this reads (EOF and
	      // NeedRecord) or (not EOF and not NeedRecord).
	      if (RS.EOF()&&q.NeedRecord||!RS.EOF()&&!q.NeedRecord)
	      {
	      	q.ApplyTo(Doc,ex,SQL);
	      	return;
	      }
	    }
	    catch (Exception e)
	    {
	    	if(GetDTT(Doc)!=null) GetDTT(Doc).AddMsg(1, "", 201, "DO.HandleSaveException", Doc.GetName(1)+": DB error while checking document: "+e);
	    }
		}
	}
	DOMDQuery fq=new DOMDQuery();
	fq.OrgEx=ex;
	Doc.LastFailedCheck=fq;
	Doc.AddDocError(ex.toString());
}
  /**
   * Loads one element into Doc. An element is treated as the document itself when its name equals
   * the class tag (or OData code) and IncludeMe is true, when it is a JSON root, or when it sits
   * inside an OData complex type. An element named after a collection creates a child document,
   * and any other element is ignored. ComplexParent holds the slash path of the enclosing
   * complex-type elements.
   */
  static public boolean LoadXMLNode(IDDocument Doc, Node XmlNode, boolean IncludeMe, boolean CrossLanguage, String ComplexParent) {
    DOMDObj MD = Doc.GetMD();
    IOTConnector connector = Doc.GetServiceConnector();
    String sIntName = connector==null? MD.ObjTag: MD.IOTCode;;
    String sExtName = XmlNode.getNodeName();
    if (sExtName.equals("Root_JSON")) {
      sExtName = sIntName;
    } else if (XmlNode.getAttributes().getNamedItem("JSON_IGNORENAME") != null) {
      // The marker attribute is removed so the attribute loop below does not try to load it as a
      // property.
      XmlNode.getAttributes().removeNamedItem("JSON_IGNORENAME");
      sExtName = sIntName;
    } else if (ComplexParent.length() > 0) {
      sExtName = sIntName;
    }
    IDVariant ExtName = new IDVariant(sExtName),
      IntName = sIntName.equals(sExtName) && IncludeMe ? new IDVariant(ExtName) :
      new IDVariant();
    if (IntName.stringValue().length() == 0) {
      for (int i = 1; i <= MD.GetNumColl(); i++) {
        if (MD.GetColl(i).ChildrenName.equals(sExtName)) {
          IntName = new IDVariant(ExtName);
          break;
        }
      }

    }
    IDVariant Cancel = new IDVariant();
    // OnLoadXMLObj may rename or cancel the element. It is not raised for complex-type
    // sub-elements, which belong to the document already being loaded.
    if (ComplexParent.length() == 0) {
      Doc.OnLoadXMLObj(IntName, ExtName, Cancel);
      if (Cancel.isTrue()) {
        return false;
      }
    }

    boolean convertValues = true;
    sIntName = IntName.stringValue();
    if (sIntName.length() > 0) {
      if (sIntName.equals(connector==null? MD.ObjTag: MD.IOTCode) && IncludeMe) {
        if (connector==null) {
          NamedNodeMap nn = XmlNode.getAttributes();; 
          if (nn != null) {
            // Status flags are restored from the attributes SaveToXML writes; in cross-language
            // mode only "-1" means true.
            Node n = nn.getNamedItem("do_updated");
            if (n != null)
              Doc.set_Updated(CrossLanguage ? n.getNodeValue().equals("-1") :
                              (new Boolean(n.getNodeValue())).booleanValue());
            n = nn.getNamedItem("do_inserted");
            if (n != null)
              Doc.set_Inserted(CrossLanguage ? n.getNodeValue().equals("-1") :
                               (new Boolean(n.getNodeValue())).booleanValue());
            n = nn.getNamedItem("do_deleted");
            if (n != null)
              Doc.set_Deleted(CrossLanguage ? n.getNodeValue().equals("-1") :
                              (new Boolean(n.getNodeValue())).booleanValue());
            n = nn.getNamedItem("do_loaded");
            if (n != null)
              Doc.set_Loaded(CrossLanguage ? n.getNodeValue().equals("-1") :
                             (new Boolean(n.getNodeValue())).booleanValue());
            n = nn.getNamedItem("do_conv");
            if (n != null && n.getNodeValue().equals("0")) {
                // values are stored without type conversion
		convertValues=false;
            }
          }
        }
        // Each attribute is matched to a property by tag. Inside a complex type the name is
        // prefixed with the path, so City inside Address matches "Address/City", and a "_O" suffix
        // means the value is the property's original.
        for (int i = 0; i < XmlNode.getAttributes().getLength(); i++) {
          Node XmlAttr = XmlNode.getAttributes().item(i);
          sExtName = XmlAttr.getNodeName();
          sIntName = "";
          if (ComplexParent.length() > 0) {
            sExtName = ComplexParent + "/" + sExtName;
          }


          // "_O" attributes hold the original value of the property
          if (XmlAttr.getNodeName().endsWith("_O")) {
            sExtName = sExtName.substring(0,sExtName.length()-2);
          }
          for (int j = 1; j <= MD.GetNumProp(); j++) {
            DOMDProp mdp = MD.GetProp(j);
            if ((connector==null? mdp.ObjTag: mdp.IOTCode).equals(sExtName)) {
              sIntName = sExtName;
              break;
            }
          }
          IDVariant v = new IDVariant(XmlAttr.getNodeValue());
          Cancel = new IDVariant();
          IntName = new IDVariant(sIntName);
          ExtName = new IDVariant(sExtName);
          // OnLoadXMLProp may rename or cancel; the name it returns is the one matched against
          // properties next.
          Doc.OnLoadXMLProp(IntName, ExtName, v, new IDVariant(), Cancel);
          if (Cancel.isTrue())
            return false;

          sIntName = IntName.stringValue();
          for (int j = 1; j <= MD.GetNumProp(); j++) {
            DOMDProp mdp = MD.GetProp(j);
            if ((connector==null? mdp.ObjTag: mdp.IOTCode).equals(sIntName)) {
              if (CrossLanguage) {
                v = StringToVariant(Doc.GetMainFrm(), v.stringValue(),
                                    mdp);
              } else if (connector != null) {
                v = connector.StringToVariant(v.stringValue(), mdp);
              }
              // Conversion is skipped when the writer flagged do_conv="0".
              if (convertValues) ConvertVariant(v, mdp);
              // An empty current value without a matching "_O" attribute gets an empty string as
              // its original value.
              if (v.Type==0 && !XmlAttr.getNodeName().endsWith("_O") && XmlNode.getAttributes().getNamedItem(sIntName+"_O") == null) {
                Doc.SetPropOrigValue(j, new IDVariant(""));
              }
              if (XmlAttr.getNodeName().endsWith("_O")) {
                Doc.SetPropOrigValue(j, v);
              } else {
                Doc.SetPropDirect(j, v);
              }
              break;
            }
          }
        }

        // An OData Point element fills the GeographyPoint properties from its coordinates
        // children, the first coordinate to Longitude and the second to Latitude, and handling of
        // the element ends there.
        if (connector != null && connector.ServiceType == 2 &&
            ComplexParent.length() > 0 && XmlNode.getAttributes().getNamedItem("type") != null &&
            XmlNode.getAttributes().getNamedItem("type").getNodeValue().equals("Point")) {
          for (int i = 1; i <= MD.GetNumProp(); i++) {
            DOMDProp mdp = MD.GetProp(i);
            if (mdp.ODataType.equals("GeographyPoint")) {
              ArrayList coords = new ArrayList();
              for (int j = 0; j < XmlNode.getChildNodes().getLength(); j++) {
                Node c = XmlNode.getChildNodes().item(j);
                if (c.getNodeName().equals("coordinates")) {
                  coords.add(c.getChildNodes().item(0).getNodeValue());
                }
              }
              IDVariant v = null;
              if (mdp.IOTCode.equals(ComplexParent + "/Longitude")) {
                v = new IDVariant((String) coords.get(0));
              } else if (mdp.IOTCode.equals(ComplexParent + "/Latitude")) {
                v = new IDVariant((String) coords.get(1));
              }
              Doc.SetPropDirect(i, v);
            }

          }

          return true;
        }

        // Child elements whose first non-blank content is text or CDATA are properties written as
        // elements; the rest are error blocks, complex-type parts or child documents.
        for (int i = 0; i < XmlNode.getChildNodes().getLength(); i++) {
          boolean IsAttr = false;
          Node XmlChild = XmlNode.getChildNodes().item(i);
          if (XMLNode.IsEmptyTextNode(XmlChild)) continue;
          if (XmlChild.hasChildNodes()) {
             Node XmlChildFirstGoodChild = null;
            for (int i1 = 0; i1 < XmlChild.getChildNodes().getLength();
                 i1++) {
              Node XmlChild1 = XmlChild.getChildNodes().item(i1);
              if (!XMLNode.IsEmptyTextNode(XmlChild1)) {
                XmlChildFirstGoodChild = XmlChild1;
                break;
              }
            }
            if (XmlChildFirstGoodChild != null &&
                (XmlChildFirstGoodChild.getNodeType() == 3 /*TEXT_NODE*/ ||
                XmlChildFirstGoodChild.getNodeType() == 4 /*CDATA_SECTION_NODE*/)) {
              IsAttr = true;
              sExtName = XmlChild.getNodeName();
              sIntName = "";
              for (int j = 1; j <= MD.GetNumProp(); j++) {
                DOMDProp mdp = MD.GetProp(j);
                if ((connector==null? mdp.ObjTag: mdp.IOTCode).equals(sExtName)) {
                  sIntName = sExtName;
                  break;
                }
              }
              IDVariant v = new IDVariant(XmlChildFirstGoodChild.
                                          getNodeValue());
              Cancel = new IDVariant();
              IntName = new IDVariant(sIntName);
              ExtName = new IDVariant(sExtName);
              Doc.OnLoadXMLProp(IntName, ExtName, v, new IDVariant(), Cancel);
              if (Cancel.isTrue())
                return false;

              sIntName = IntName.stringValue();

              for (int j = 1; j <= MD.GetNumProp(); j++) {
                DOMDProp mdp = MD.GetProp(j);
                if ((connector==null? mdp.ObjTag: mdp.IOTCode).equals(sIntName)) {
                  if (CrossLanguage) {
                    v = StringToVariant(Doc.GetMainFrm(), v.stringValue(),
                                        mdp);
                    if (v.Type==0) {
                      Doc.SetPropOrigValue(j, new IDVariant(""));
                    }

                  } else if (connector != null) {
                    v = connector.StringToVariant(v.stringValue(), mdp);
                  }
                  if (convertValues) ConvertVariant(v, mdp);
                  Doc.SetPropDirect(j, v);
                  break;
                }
              }
            }
          }
          if (!IsAttr) {
            boolean Handled = false;
            if (XmlChild.getNodeName().equals("Doc_Errors")) {
              for (int ii = 0; ii < XmlChild.getAttributes().getLength();
                   ii++) {
                Node Attr = XmlChild.getAttributes().item(ii);
                Doc.AddDocError(Attr.getNodeValue());
              }
              Handled = true;
            }
            if (!Handled && XmlChild.getNodeName().equals("Prop_Errors")) {
              for (int ii = 0; ii < XmlChild.getAttributes().getLength();
                   ii++) {
                Node Attr = XmlChild.getAttributes().item(ii);
                // "Err12" is turned back into property index 12.
                Doc.SetPropError( (new Integer(Attr.getNodeName().substring(3))).intValue(),
                  Attr.getNodeValue());
              }
              Handled = true;
            }
            if (!Handled && connector!=null && connector.ServiceType==2) {
              Handled = LoadXMLNode(Doc,  XmlChild,  IncludeMe,  CrossLanguage, (ComplexParent.length()>0?ComplexParent+"/":"")+XmlChild.getNodeName());
            }
            if (!Handled) {
              // Other elements are loaded with IncludeMe false, so they become child documents
              // when named after a collection and are ignored otherwise. A false result from that
              // load stops this load too.
              boolean ok = LoadXMLNode(Doc, XmlChild, false, CrossLanguage);
              if (!ok) {
                return false;
              }
            }
          }
        }

        //Enable Sort
        for (int i = 1; i <= MD.GetNumColl(); i++) {
          // Sorting is enabled on the collections once all children are in place.
          Doc.GetCollByIndex(i).EnableSort();
        }

      } else {
        for (int i = 1; i <= MD.GetNumColl(); i++) {
          if (MD.GetColl(i).ChildrenName.equals(sIntName)) {
            // The child document is added, and its collection marked loaded, before its content is
            // read, so it already has its parent while loading.
            IDDocument DocChild = Doc.CreateDocument(sIntName);
            if (DocChild == null) {
              DocChild = ( (IWebEntryPoint) (Doc.GetMainFrm())).GetApplication().
                  CreateDocument(sIntName);
            }
            try {
              IDCollection c = Doc.GetCollByIndex(i);
              c.Add(DocChild);
              c.set_Loaded(true);
            } catch (Exception e) {
            }
            boolean ok = LoadXMLNode(DocChild, XmlNode, true, CrossLanguage);
            if (!ok)
              return false;
            break;
          }
        }
      }
    }
    return true;
  }
  static public boolean LoadCollectionFromXML(Object MainFrm, IDCollection Coll, String FileOrXml,
      boolean LoadFromFile) {
		return LoadCollectionFromXML( MainFrm,  Coll,  FileOrXml,
      LoadFromFile, 0);
  	}
  
  static public boolean LoadCollectionFromXML(Object MainFrm, IDCollection Coll, String FileOrXml,
      boolean LoadFromFile, int Format) {
		return LoadCollectionFromXML( MainFrm,  Coll,  FileOrXml,
      LoadFromFile, Format, false);
  	}
  /**
   * Loads Coll from XML text or a file. Input without nodes leaves Coll untouched and returns
   * true; any exception returns false.
   */
  static public boolean LoadCollectionFromXML(Object MainFrm, IDCollection Coll, String FileOrXml,
      boolean LoadFromFile, int Format, boolean CrossLanguage) {
    try {
      XMLDoc XmlDoc = new XMLDoc();
      if (LoadFromFile)
        XmlDoc.Load(FileOrXml, Format);
      else if (!XmlDoc.LoadFromString(FileOrXml, Format))
        return false;
      if (!XmlDoc.HasNextNode())
        return true;
      XMLNode XmlNode = XmlDoc.GetNextNode();
      return LoadCollXMLNode(MainFrm, Coll, XmlNode.GetNode(), CrossLanguage);
    }
    catch (Exception e) {
      return false;
    }
  }

  static public boolean LoadCollXMLNode(Object MainFrm, IDCollection Coll,
                                      Node XmlNode) throws Exception {
		return LoadCollXMLNode( MainFrm,  Coll,
XmlNode, false);
  	}
  /**
   * Accepts a root named IDCollection, a JSON root or one marked JSON_IGNORENAME; any other root
   * returns false. Each child node that is not blank text becomes a document, created by the main
   * frame from the node name, loaded and then added, so Coll may receive documents of several
   * classes.
   */
  static public boolean LoadCollXMLNode(Object MainFrm, IDCollection Coll,
                                      Node XmlNode, boolean CrossLanguage) throws
      Exception {
    String sExtName = XmlNode.getNodeName();
    if (sExtName.equals("Root_JSON"))
      sExtName = "IDCollection";
    else if (XmlNode.getAttributes().getNamedItem("JSON_IGNORENAME")!=null) {
      XmlNode.getAttributes().removeNamedItem("JSON_IGNORENAME");
      sExtName = "IDCollection";
    }
    if (sExtName.equals("IDCollection")) {
      NamedNodeMap nn = XmlNode.getAttributes();
      if (nn != null) {
        Node n = nn.getNamedItem("do_loaded");
        if (n != null)
          Coll.set_Loaded(CrossLanguage ? n.getNodeValue().equals("-1") :
                         (new Boolean(n.getNodeValue())).booleanValue());
      }
      for (int i = 0; i < XmlNode.getChildNodes().getLength(); i++) {
        Node c = XmlNode.getChildNodes().item(i);
        if (XMLNode.IsEmptyTextNode(c))
          continue;
        IDDocument d = ( (IWebEntryPoint) MainFrm).CreateDocument(c.getNodeName());
        LoadXMLNode(d, c, true, CrossLanguage);
        Coll.Add(d);
      }
      return true;
    }
    return false;
  }
  /**
   * Coerces a value loaded from text to the type the property's DataType calls for; an empty value
   * needs nothing. Returns false when a non-empty value came out empty.
   */
  static public boolean ConvertVariant(IDVariant v, DOMDProp mdp) {
    if (v.Type == 0)
      return true;
    switch (mdp.DataType) {
      case 1:
        v.changeType(1);
        break;
      case 2:
        v.changeType(2);
        break;
      case 3:
      case 4:
        v.changeType(4);
        break;
      case 5:
      case 9:
      case 12:
        v.changeType(5);
        break;
      case 6:
      case 7:
      case 8:
        v.changeType(3);
        break;
      case 10:
        v.changeType(6);
        break;
      case 11:
        v.changeType(1);
        break;
      default:
        ;
    }
    return v.Type != 0;
  }
  static public String VariantToString(Object w, IDVariant v) {
		return VariantToString( w, v, null);
  	} 
  /**
   * Text form used for cross-language exchange. Empty values become "~~IOTNULL~~", which
   * StringToVariant maps back. Type 3 values use the pattern yyyy-MM-dd HH:mm:ss, cut to the date
   * for DataType 6 or to the time for 7. Type 6 goes through Glb.SaveBlob, and document IDs become
   * GUIDs.
   */
  static public String VariantToString(Object w, IDVariant v, DOMDProp mdp) {
    switch (v.Type) {
      case 0:
        return "~~IOTNULL~~";
      case 3: {
        SimpleDateFormat f = new SimpleDateFormat();
        f.applyPattern("yyyy-MM-dd HH:mm:ss");
        if (mdp != null && mdp.DataType == 6)
            f.applyPattern("yyyy-MM-dd");
        if (mdp != null && mdp.DataType == 7)
            f.applyPattern("HH:mm:ss");
        return f.format(v.dateValue());
      }
      case 6:
        return Glb.SaveBlob(w, v, new IDVariant(), new IDVariant(), true).
            stringValue();
      case 5:
      {
        if (mdp != null && "DO_ID".equals(mdp.Concept))
          return GUID.DocID2GUID(v.stringValue());
        break;
      }
      default:
        ;
    }
    return v.stringValue();
  }
  static public IDVariant StringToVariant(Object w, String v, DOMDProp mdp) {
		return StringToVariant( w, v,  mdp, false );
  	}
  /**
   * Reverse of VariantToString. In QBE mode "." and "!" pass through unchanged, and a
   * ';'-separated list of GUIDs becomes space-separated document IDs, the form LoadCollectionBE
   * turns into an IN list: "g1;g2" gives "id1 id2".
   */
  static public IDVariant StringToVariant(Object w, String v, DOMDProp mdp, boolean qbe) {
    if (qbe && (v.equals(".") || v.equals("!")))
      return new IDVariant(v);
    if (v.equals("~~NULL~~") || v.equals("~~IOTNULL~~"))
      return new IDVariant();
    if (mdp.DataType == 10)
      return v.length() > 0 ? new IDVariant(Glb.LoadBlob(w, v)) : new IDVariant();
    if ("DO_ID".equals(mdp.Concept) && v.length()>0) {
      if (qbe) {// in case of a Range the GUIDs have to be converted
        String vvs[] = v.split(";");
        for (int i=0;i<vvs.length;i++) {
          vvs[i] = GUID.GUID2DocID(vvs[i]);
        }
        v = "";
        for (int i=0;i<vvs.length;i++) {
          v+= (v.length()>0?" ":"")+vvs[i];
        }
      	return new IDVariant(v);
      } else {
        return new IDVariant(GUID.GUID2DocID(v));
      }
    }
    return new IDVariant(v);
  }
  static public void ReconnectFK(IDDocument Doc, int ChildLevel) {
    DOMDObj MD = Doc.GetMD();
    for (int i = 1; i <= MD.GetNumColl(); i++) {
      DOMDColl MDC = MD.GetColl(i);
      IDCollection c = Doc.GetCollByIndex(i);
      for (ListIterator it = c.GetCollection().
           listIterator(); it.hasNext(); ) {
        IDDocument d = (IDDocument) it.next();
        for (int j = 0; j < MDC.FKColl.size(); j++) {
          d.SetPropByIndex(d.GetPropIndex( (String) MDC.FKColl.get(j)),
                              Doc.GetPropByIndex(Doc.GetPropIndex( (
              String) MDC.PKColl.get(j)))
 );
        }
        if (ChildLevel > 1) {
          ReconnectFK(d, ChildLevel - 1);
        }
      }
    }
  }
  static public String ToString(IDDocument Doc) {
    return Doc.GetName(3);
  }
  public static void LoadLookupValues(IDDocument Doc,boolean cacheWhenNotLoaded) {
  	HashMap iLookupCache = Doc.GetLookupCache();
  	IDDocument docCache = null;
    DOMDObj mdoc = Doc.GetMD();
    boolean pkdef = false;
    for (int i=1;i<=mdoc.GetNumProp();i++) {
      if (mdoc.GetProp(i).PK && Doc.GetPropByIndex(i).Type!=0)
        pkdef = true;
    }
 	if (iLookupCache!=null) {
    	if (pkdef) {
  	    	docCache = (IDDocument)iLookupCache.get(Doc.GetDNA().stringValue());
  	    } else { // search for a doc in cache which matches on all filled properties so use this cache
  	    	
  	        Iterator it = iLookupCache.entrySet().iterator();
    	    while (it.hasNext()) {
    	    	IDDocument d = (IDDocument)((Map.Entry)it.next()).getValue();
	    	    for (int i=1;i<=mdoc.GetNumProp();i++) {
    	        	IDVariant v = Doc.GetPropByIndex(i);
    		    	if (v.Type!=0) {
	                	if (!v.equals(d.GetPropByIndex(i))) {
    	            		docCache = null;
			            	break;
	        	        }
	        	    	docCache = d;
	        	    }
    	        }
    	    }
    	}
	    if (docCache!= null && (docCache.Loaded() || cacheWhenNotLoaded)) {
    	    Doc.CopyFrom(docCache);
        	Doc.SetOriginal();
    		Doc.set_Loaded(docCache.Loaded());
        	return;
        }
    }
  	IDVariant skip = new IDVariant();
    IDVariant Cancel = new IDVariant();
    Doc.BeforeLookup(skip,Cancel);
    if (Cancel.isTrue()) return;
    if (skip.isFalse()) try{
		Doc.LoadFromDB(0, true);
	}catch (Exception s) {};
    Doc.AfterLookup();
    if (iLookupCache != null) {
    	if (Doc.Loaded() || cacheWhenNotLoaded) {
    		IDDocument d = Doc.GetCopy();
    		d.set_Loaded(Doc.Loaded());
	    	iLookupCache.put(d.GetDNA().stringValue(), d);
    	}
    }
  
  }

  public static void CopyFrom(IDDocument Doc, IDDocument Src, int ChildLevel) {
    DOMDObj MD = Doc.GetMD();
    for (int i=1;i<=MD.GetNumProp();i++) {
      Doc.ChangePropDirect(i,new IDVariant(Src.GetPropByIndex(i)),true);
    }
    Doc.set_Updated(Src.Updated());
    Doc.set_Inserted(Src.Inserted());
    Doc.set_Deleted(Src.Deleted());
    if (ChildLevel>0) {
    	for (int i=1;i<=MD.GetNumColl();i++) {
    		IDCollection cs = Src.GetCollByIndex(i);
    		IDCollection cd = Doc.GetCollByIndex(i);
    		cd.Clear();
    		ListIterator it = cs.GetCollection().listIterator();
    	    while (it.hasNext()) {
    	    	 IDDocument d = (IDDocument)it.next();
    	    	 IDDocument cp = Doc.CreateDocument(d.GetMD().ObjTag);
    	    	 try{
    	    	    	cd.Add(cp);
    	    	 }catch (Exception e) {};
    	    	 cp.CopyFrom(d,ChildLevel-1);
  	    	 }
    	}
    }
  }
public static IDDocument
GetCopy (IDDocument Doc)
{
	DOMDObj MD = Doc.GetMD ();
	IDDocument d = Doc.CreateDocument (MD.ObjTag);
	d.SetMainFrm (Doc.GetMainFrm (), Doc.GetIMDB ());

	CopyFrom (d, Doc, 9999);
	return d;
}

public static void
LoadValueSource (IDDocument Doc, IDCachedRowSet RS, LinkedList VisibleColumns)
throws Exception
{
 	DOMDProp mdp;
	String SQLText[] = new String [6], SQLTmp1, SQLTmp2;
	IDVariant vAlias = new IDVariant ();
	LinkedList ColAss = new LinkedList ();
	StringBuffer SQL;
	int i, j;
 	String k, OrderClause;
	LinkedList DocMD;
 	boolean WCPresent, ok;
	IDConnection DBObj;
	IDVariant AddWC;
	IDCachedRowSet RSL;

	DOMDObj MD = Doc.GetMD ();
	
    IDWebService remote = Doc.GetRemote ();
	if (remote != null)
	{
		String XMLDoc = SaveToXML(Doc, false, "", 0, null, null, true);
		IDVariant XMLDocRes = new IDVariant ("");
		MD.RemoteType.substring(0 , MD.RemoteType.indexOf(".") );
		String ClassName = MD.RemoteType.substring(MD.RemoteType.indexOf(".")+1);
		StringBuffer Params = new StringBuffer();
		if (VisibleColumns != null)
		{
			for (i=0;i < VisibleColumns.size(); i++)
				Params.append( (i > 0? "|" : "") + VisibleColumns.get(i));
				
		}		
		String DataSetXML = (String)remote.ID_DOExecute(XMLDoc, "LoadValueSource", ClassName, new Object [] {Params.toString()}, false, XMLDocRes);
		RS.LoadFromXML(DataSetXML);
		return ;
	}
	
	
	IOTConnector connector = Doc.GetServiceConnector ();
	if (connector != null) 
	{
		connector.LoadValueSource (Doc, RS, VisibleColumns);
		return;
	}
	
	RS.PrepareForValueSource ();

	IDVariant skip = new IDVariant ();
	Doc.OnGetValueSource (RS, skip);
	if (skip.isTrue ())
	{
	 	try
		{
		 	if (!RS.EOF ())
	 	 		RS.MoveFirst ();
		}
		catch (SQLException s)
		{}
		return;
	}

	DocMD = GetDOBase (MD);
	SQL = new StringBuffer ("select ");
	// The first column is always the key
	DBObj = MD.DBObj;
	if (DBObj == null)
		DBObj = Doc.GetDBObj ();
	for (i = 1; i <= MD.GetNumProp  (); i++)
	{
		mdp = MD.GetProp (i);
		if (!mdp.PK)
			continue;
		SQL.append (GetPropExpr (mdp, Doc, DocMD)); 
		if (mdp.DBCode.compareToIgnoreCase (mdp.ObjTag) != 0)
			SQL.append (" as " + mdp.ObjTag);
		break;
	}
	for (j = 1; j <= MD.GetNumProp  (); j++)
	{
		mdp = MD.GetProp (j);
		ok = false;
		if (VisibleColumns != null)
		{
			for (ListIterator pos = VisibleColumns.listIterator(); pos.hasNext(); )
			{
				String DBCode = (String) pos.next ();
				if (mdp.ObjTag.compareToIgnoreCase (DBCode) == 0)
				{
					ok = true;
					break;
				}
			}
		}
		else
			ok = mdp.DescribeRow;
		if (ok)
		{
			SQL.append (", ");
			SQL.append (GetPropExpr (mdp, Doc, DocMD));
			if (mdp.DBCode.compareToIgnoreCase(mdp.ObjTag) != 0)
				SQL.append (" as " + mdp.ObjTag);
			if (mdp.DescribeRow && VisibleColumns == null)
				break;
		}
	}
	WCPresent = false;
	k = " where ";
	OrderClause = "";
	// First check MasterQuery 
	for (i = 0; i < 6; i++)
		SQLText [i] = "";
	Doc.GetMasterQuery(SQLText, vAlias, ColAss);
	
	if (SQLText [0].length () > 0)
	{
		SQL.append (" ");
		for (j = 1; j < 6; j++)           
		{
			if (j == 5)
				OrderClause = SQLText [j];
			else
				SQL.append (SQLText [j]);
			if (j == 2)
			{
				if (SQLText [j].length () > 0)
				{
					WCPresent = true;
					k = " and ";
				}
			}
		}
	}
	else
	{
		// Add the from list; the returned join conditions go into the where clause
		SQLTmp1 = GetFromList (Doc.GetMainFrm (), DocMD, SQL, 2);
		if (SQLTmp1.length () > 0)
		{
			SQL.append (k);
			SQL.append (SQLTmp1);
			WCPresent = true;
			k = " and ";
		}
	}
	for (j = 1; j <= MD.GetNumProp  (); j++)
	{
		mdp = MD.GetProp (j);
		IDVariant v = Doc.GetPropByIndex (j);
		if (v.Type != 0)
		{
			WCPresent = true;
			SQL.append (k + GetPropExpr (mdp, Doc, DocMD) + " = " + Glb.ToSql (v, MD.GetDBType (), DBObj, mdp.IsUnicode));
			k = " and "; 
		}
	}
	
	if (SQLText [0].length () == 0) // Service filters only apply without a master query
	{
		SQLTmp2 = HandleServiceFilters (Doc);
		if (SQLTmp2.length () > 0)
		{
			WCPresent = true;
			SQL.append (k + SQLTmp2);
		}
	}
	/* Allow users to change the SQL */
	AddWC = new IDVariant ();
	Doc.OnSQLQuery (new IDVariant (SQL.toString ()), new IDVariant (7L), AddWC);
	if (AddWC.stringValue ().length () > 0)
	{
	 	/* Check if we have already a where Clause */
		if (!WCPresent)
			SQL.append (" where ");
		else
			SQL.append (" and ");
		SQL.append (AddWC);
		SQL.append (" ");
	}
	// If there is already a sort clause leave it, otherwise add the master query order or the natural sort
	if (SQL.indexOf ("order by") == -1)
	{
		if (OrderClause.length () > 0)
			SQL.append (OrderClause);
		else
			SQL.append (GetNaturalSort (Doc, ""));
	}
	if (DBObj != null)
	{
		try
		{
			RSL = DBObj.OpenRS (SQL);
			Doc.AfterSQLQuery (new IDVariant (SQL.toString ()), new IDVariant (7L), RSL, new IDVariant ());
			if (!RSL.EOF ())
				RSL.MoveFirst ();
			RS.CopyFrom (RSL);
			if (GetDTT (Doc) != null)
				GetDTT (Doc).AddQuery ("DOVS", Doc.GetName (1)+": loading value source", "DO.LoadValueSource", 1536, SQL.toString ());

			if (GetDTT (Doc) != null)
				GetDTT (Doc).AddDBDataSource (RS, SQL);
			
			if (GetDTT (Doc) != null)
				GetDTT (Doc).EndQuery ("DOVS");

		}
		catch (SQLException s)
		{
			Doc.AfterSQLQuery (new IDVariant (SQL.toString ()), new IDVariant (7L), null, new IDVariant (s.getMessage ()));
			if (GetDTT (Doc) != null)
				GetDTT (Doc).AddException ("", "DO.LoadValueSource", Doc.TypeName ()+": Exception while loading a value source", s);
		}
	}
}



public static void
AddValueSourceRow (IDCachedRowSet RS, IDVariant Code, IDVariant Description) 
{
	RS.AddValueSourceRow (Code.Value, Description.Value);
}

public static IDVariant
GetAutoLookupCode (IDDocument Doc)
{
	DOMDObj MD = Doc.GetMD ();

	for (int i = 1; i <= MD.GetNumProp (); i++)
	{
		if (MD.GetProp (i).PK)
			return Doc.GetPropByIndex (i);
	}
	return new IDVariant ();
}

public static IDVariant
GetAutoLookupDescription (IDDocument Doc)
{
	DOMDObj MD = Doc.GetMD ();
	IDVariant s = new IDVariant ();

	for (int i = 1; i <= MD.GetNumProp (); i++)
	{
		if (MD.GetProp (i).DescribeRow)
		{
		 	if (s.stringValue ().length () > 0)
		 		s = IDL.Add (s, new IDVariant (" - "));
			s = IDL.Add (s, Doc.GetPropByIndex (i));
		}
	}
	return s;
}

public static IDVariant
SerializeDocument (IDDocument Doc, boolean ToRemote , int ChildLevel)
{
	return null;
}

private static IDVariant SerializeCollection (IDCollection Coll, boolean ToRemote, int ChildLevel) {
	return null;
}

public static void
DeserializeDocument (IDDocument Doc, IDVariant Src, boolean FromRemote)
{
}

private static void DeserializeCollection (IDCollection Coll, IDVariant Src, boolean FromRemote, String ChildrenName)
{
}

public static int GetLKE (IDDocument Doc, IDCachedRowSet RS, IDVariant nullv, LinkedList FixedProp, IDDocument CallerDoc) throws Exception
{
	DOMDObj MD = Doc.GetMD ();
    IDWebService remote = Doc.GetRemote ();
	if (remote != null)
	{
		String XMLDoc = SaveToXML(Doc, false, "", 0, null, null, true);
		IDVariant XMLDocRes = new IDVariant ("");
		MD.RemoteType.substring(0 , MD.RemoteType.indexOf(".") );
		String ClassName = MD.RemoteType.substring(MD.RemoteType.indexOf(".")+1);
		String FixedPropXML = "";
		for (int i=0; FixedProp != null && i < FixedProp.size(); i++)
			FixedPropXML += ((Integer)FixedProp.get(i)).intValue () + ",";
		Object [] MultiRes = (Object [])remote.ID_DOExecute(XMLDoc, "GetLKE",ClassName, new Object [] {FixedPropXML}, false, XMLDocRes);
		int Res = ((Integer)MultiRes[0]).intValue();
		nullv.set (new IDVariant(((Integer)MultiRes[1]).intValue()));
		String XMLRS = (String)MultiRes[2];
		RS.LoadFromXML(XMLRS);	
		return Res;
	}

	
	IOTConnector connector = Doc.GetServiceConnector ();
	if (connector != null) 
		return connector.GetLKE (Doc, RS, nullv, FixedProp, CallerDoc);
		
	int ntry;
	IDVariant bskip, bcancel;
	String SQL, osql;
	int i, maxLookupRows;
	IDConnection DBObj;
	IDCachedRowSet RSL;

	DBObj = MD.DBObj;

	ntry = -1;
	osql = null; 
 	bskip = new IDVariant ();
	bcancel = new IDVariant ();
	do
	{
		// Each try lets OnGetLKE fill the rows first; cancel stops without
		// querying the database, skip avoids the query for this try.
		// At least 5 tries are made (more while skip is set) as long as
		// nullv stays false.
		ntry++;
		if (RS.IsOpen ())
			RS.Close ();
	 	Doc.OnGetLKE (RS, new IDVariant (ntry), nullv, bskip, bcancel, CallerDoc);
        if (RS.pQuery != null) {
            if (Doc.GetMainFrm () instanceof com.melretor.is.WebEntryPoint) {
                RS.pQuery.LkeRSLimitedBySystem = ((com.melretor.is.WebEntryPoint) Doc.GetMainFrm ()).ParamsObj().PanelLimitOnGetSmartLookup;
            } else
                RS.pQuery.LkeRSLimitedBySystem = false;
        }
		if (bcancel.isTrue ())
			return ntry;
		if (RS.RecordCount () > 0)
			return ntry;
		if (bskip.isFalse ())
		{
			if (DBObj == null)
				DBObj = Doc.GetDBObj ();
			SQL = GetLKEQbe (Doc, ntry, nullv, MD.GetDBType (), FixedProp, DBObj, RS.pQuery);
			if (nullv.isFalse ())
			{
			 	if (!SQL.equals (osql))
			 	{
					if (SQL.length () > 0)
					{
						if (DBObj != null)
						{
							if (RS.IsOpen ())
								RS.Close ();
							maxLookupRows = 30;
							if (Doc.GetMainFrm () instanceof com.melretor.is.WebEntryPoint)
								maxLookupRows = ((com.melretor.is.WebEntryPoint)Doc.GetMainFrm ()).ParamsObj().MaxLookupRows;
							DBObj.MaxRows = maxLookupRows + 1;
							
							if (RS.pQuery != null)
							{
							 	if (RS.pQuery.Parent != null)
							 	{
							 		for (i = 0; i < RS.pQuery.Parent.UFields(); i++)
							 		{
							 			if (RS.pQuery.Parent.bFields(i).IdxPanel == RS.pQuery.Index)
							 			{
							 				DBObj.MaxRows = RS.pQuery.Parent.bFields(i).maxLKERows + 1;
							 				break;
							 			}
							 		}
							 	}
                                RS.pQuery.LkeRSLimitedBySystem = true;
							}
							osql = SQL;
						 	try
							{
								if (GetDTT (Doc) != null)
									GetDTT(Doc).AddQuery( "DOLKE", Doc.GetName (1)+": Update LKE", "Editable Lookup Query", 1536, SQL.toString ());
								RSL = DBObj.OpenRS (SQL);
								if (GetDTT (Doc) != null)
									GetDTT (Doc).AddDBDataSource (RSL, new StringBuffer(SQL));
								if (GetDTT (Doc) != null)
									GetDTT (Doc).EndQuery ("DOLKE");

								Doc.AfterSQLQuery (new IDVariant (SQL.toString ()), new IDVariant (8L), RSL, new IDVariant ());
								if (!RSL.EOF ())
									RSL.MoveFirst ();
								RS.CopyFrom (RSL);
							}
							catch (SQLException s)
							{
								Doc.AfterSQLQuery (new IDVariant (SQL.toString ()), new IDVariant (8L), null, new IDVariant (s.getMessage ()));
								if (GetDTT (Doc) != null)
									GetDTT (Doc).AddException ("", "DO.GetLKE", Doc.TypeName ()+": Exception while loading a smart lookup", s);
							}
					
							if (RS.RecordCount () > 0)
								return ntry;
						}
					}
				}
			}
		}
		if (ntry > 100)
		{
			if (GetDTT (Doc) != null)
		 		GetDTT (Doc).AddMsg (1, "", 169, "DO.GetLKE", Doc.GetName (1)+": Too many Smart Lookup tries. Did you forget to set Cancel to TRUE?");
			return ntry;
		}
	}
	while ((ntry < 5 || bskip.isTrue ()) && nullv.isFalse ());
	return ntry;
}
	
    // ntry 0: values without wildcards are matched exactly
    // ntry 1: values without wildcards are matched as prefixes
    // ntry 2 and more: values without wildcards are matched anywhere in the field
    // ntry 3 and more: criteria are joined with "or" instead of "and"
    // ntry 4 and more: the values are also searched in the other eligible properties
	private static String GetLKEQbe(IDDocument Doc, int ntry, IDVariant nullv, int DBType, LinkedList FixedProp, IDConnection DBO, PQuery pQuery) throws Exception{
		HashMap ListedProps=(pQuery==null || pQuery.Parent.MainFrm.ParamsObj().LKEDOAllProperties)?null:pQuery.HeaderColumns;
		LinkedList VisibleProps=(pQuery==null)?null:pQuery.VisibleColumns;
		DOMDObj MD=Doc.GetMD();
		StringBuffer SQL=new StringBuffer("select ");
		String qbe="";
		int j=0;
		LinkedList DocMD=GetDOBase(MD);
		for(int i=1; i<=MD.GetNumProp(); i++){
			DOMDProp mdp=MD.GetProp(i);
			if(mdp.DBCode==null || mdp.DBCode.length()<=0 || mdp.DataType==10)
				continue;
			boolean skipProp=false;
			if(ListedProps!=null && !mdp.PK && !"DO_CODE".equals(mdp.Concept)){
				skipProp=true;
				Iterator listedPropTags=ListedProps.keySet().iterator();
				while(listedPropTags.hasNext()){
					String tag=(String)listedPropTags.next();
					if(tag.compareToIgnoreCase(mdp.ObjTag)==0){
						skipProp=false;
						break;
					}
				}
			}
			if(skipProp)
				continue;
			if(j>0)
				SQL.append(", ");
			j++;
			SQL.append(GetPropExpr(mdp,Doc,DocMD));
			if(mdp.DBCode.compareToIgnoreCase(mdp.ObjTag)!=0)
				SQL.append(" as "+mdp.ObjTag);
		}
		String OrderClause="";
		LinkedList ColAss=new LinkedList();
		IDVariant vAlias=new IDVariant();
		String [] SQLText=new String[6];
		for(int i=0; i<6; i++)
			SQLText[i]="";
		Doc.GetMasterQuery(SQLText,vAlias,ColAss);
		if(SQLText[0].length()>0){
			SQL.append(" ");
			boolean WCPresent=false;
			for(int i=1; i<6; i++){
				if(i==5)
					OrderClause=SQLText[i];
				else
					SQL.append(SQLText[i]);
				if(i==2 && SQLText[i].length()>0)
					WCPresent=true;
			}
			SQL.append((!WCPresent)?" where ":" and ");
		}else{
			String jc=GetFromList(Doc.GetMainFrm(),DocMD,SQL,3);
			SQL.append(" where ");
			if(jc.length()>0){
				SQL.append(jc);
				SQL.append(" and ");
			}
		}
		nullv.set(IDVariant.TRUE);
		if(FixedProp!=null){
			qbe="";
			for(ListIterator ii=FixedProp.listIterator(); ii.hasNext(); ){
				int vv=((Integer)ii.next()).intValue();
				DOMDProp mdp=MD.GetProp(vv);
				String v=Doc.GetPropByIndex(vv).stringValue();
				if(v.length()>0){
					if(mdp.DBCode.length()==0)
						return "";
					String cri="";
					switch(Glb.ClassDT(mdp.DataType)){
						case 1: cri=IDL.CSql(new IDVariant(v),1,DBO,mdp.IsUnicode); break;
						case 2:
							int fmt=3;
							if(Glb.ClassDB(DBType)==65)
								fmt=2;
							else if(Glb.ClassDB(DBType)==3590 || Glb.ClassDB(DBType)==16384)
								fmt=4;
							else if(Glb.ClassDB(DBType)==65536)
								fmt=6;
							else if(DBType==4096 && DBO.UseAS400Date)
								fmt=(mdp.DataType==8)?8:7;
							cri=IDL.CSql(new IDVariant(v),fmt,DBO,mdp.IsUnicode);
							break;
						case 3: cri=IDL.CSql(new IDVariant(v),0,DBO,mdp.IsUnicode); break;
					}
					cri=GetPropExpr(mdp,Doc,DocMD)+" = "+cri;
					if(qbe.length()>0)
						qbe=qbe+" and ";
					qbe=qbe+cri;
				}
			}
			if(qbe.length()>0){
				SQL.append("("+qbe+") and ");
				qbe="";
			}
		}
		else
			FixedProp=new LinkedList();
		for(int i=1; i<=MD.GetNumProp(); i++){
			String v=Doc.GetPropByIndex(i).stringValue();
			DOMDProp mdp=MD.GetProp(i);
			boolean skipProp=false;
			if(ListedProps!=null){
				skipProp=true;
				Iterator listedPropTags=ListedProps.keySet().iterator();
				while(listedPropTags.hasNext()){
					String tag=(String)listedPropTags.next();
					if(tag.compareToIgnoreCase(mdp.ObjTag)==0){
						skipProp=false;
						break;
					}
				}
			}
			if(skipProp)
				continue;
			for(ListIterator ii=FixedProp.listIterator(); ii.hasNext(); ){
				int vv=((Integer)ii.next()).intValue();
				if(vv==i){
					v="";
					break;
				}
			}
			if(mdp.DBCode.length()==0 && v.length()>0){
				v="";
				nullv.set(IDVariant.FALSE);
			}
			if(v.length()>0){
				boolean ugu=false;
				nullv.set(IDVariant.FALSE);
				v=v.replace('%','*');
				if(v.charAt(0)!='*' && v.charAt(v.length()-1)!='*'){
					if(ntry==0)
						ugu=true;
					else if(ntry==1)
						v=v+"*";
					else
						v="*"+v+"*";
				}
				String cri=null;
				if(ugu){
					switch(Glb.ClassDT(mdp.DataType)){
						case 1: cri=IDL.CSql(new IDVariant(v),1,DBO,mdp.IsUnicode); break;
						case 2:
							int  fmt=3;
							if(Glb.ClassDB(DBType)==65)
								fmt=2;
							else if(Glb.ClassDB(DBType)==3590 || Glb.ClassDB(DBType)==16384)
								fmt=4;
							else if(Glb.ClassDB(DBType)==65536)
								fmt=6;
							else if(DBType==4096 && DBO.UseAS400Date)
								fmt=(mdp.DataType==8)?8:7;
							cri=IDL.CSql(new IDVariant(v),fmt,DBO,mdp.IsUnicode);
							break;
						case 3: cri=IDL.CSql(new IDVariant(v),0,DBO,mdp.IsUnicode); break;
					}
					cri=GetPropExpr(mdp,Doc,DocMD)+" = "+cri;
				}else{
					IDVariant valore;
					if(mdp.Mask!=null && mdp.Mask.equals(">")){
						valore=new IDVariant(v.toUpperCase());
						cri="((";
					}else if(mdp.Mask!=null && mdp.Mask.equals("<")){
						valore=new IDVariant(v.toLowerCase());
						cri="((";
					}else{
						valore=new IDVariant(v.toLowerCase());
						switch(Glb.ClassDB(DBType)){
							case 65: cri="lcase(cstr('' & "; break;
							case 408: cri="lower(convert("; cri=cri+((DBO.Unicode)?"nvarchar(4000)":"varchar(8000)")+", "; break;
							case 3590: cri="lower(to_char("; break;
							case 12288: cri="lower(char("; break;
							case 16384: case 32768: case 65536: cri="lower((";  break;
							default: cri="((";valore=new IDVariant(v);
						}
					}
					IDVariant escape=new IDVariant();
					IDL.LikeEscape(DBType,valore,escape);
					valore=new IDVariant(valore.stringValue().replace('*','%'));
					cri=cri+GetPropExpr(mdp,Doc,DocMD)+")) like "+IDL.CSql(valore,0,DBO,mdp.IsUnicode)+escape.stringValue();
				}
				if(qbe.length()>0){
					if(ntry>2)
						qbe=qbe+" or ";
					else
						qbe=qbe+" and ";
				}
				qbe=qbe+cri;
			}
		}
		if(ntry>3){
			for(j=1; j<=MD.GetNumProp(); j++){
				DOMDProp mdp=MD.GetProp(j);
				boolean ok=false;
				if(VisibleProps!=null){
					for(int k=0; k<VisibleProps.size(); k++){
						if(((String)VisibleProps.get(k)).compareToIgnoreCase(mdp.ObjTag)==0){
							ok=true;
							break;
						}
					}
				}
				if(!ok && (pQuery!=null && pQuery.VisibilityColumnsMode==0)) {
					ok=true;
					for(ListIterator ii=FixedProp.listIterator(); ii.hasNext(); ){
						int vv=((Integer)ii.next()).intValue();
						if(vv==j){
							ok=false;
							break;
						}
					}
					if(ok){
						if(ListedProps!=null){
							ok=false;
							Iterator listedPropTags=ListedProps.keySet().iterator();
							while(listedPropTags.hasNext()){
								String tag=(String)listedPropTags.next();
								if(tag.compareToIgnoreCase(mdp.ObjTag)==0){
									ok=true;
									break;
								}
							}
						}
						else
							ok=(Glb.ClassDT(mdp.DataType)==3 && mdp.MaxLength>4 && !mdp.PK && !mdp.FK);
					}
				}
				if(ok && Doc.GetPropByIndex(j).stringValue().length()>0)
					ok=false;
				if(ok && mdp.DBCode.length()==0)
					ok=false;
				if(ok){
					for(int i=1; i<=MD.GetNumProp(); i++){
						String v=Doc.GetPropByIndex(i).stringValue();
						DOMDProp mdp2=MD.GetProp(i);
						for(ListIterator ii=FixedProp.listIterator(); ii.hasNext(); ){
							int vv=((Integer)ii.next()).intValue();
							if(vv==i){
								v="";
								break;
							}
						}
						if(v.length()>0){
							nullv.set(IDVariant.FALSE);
							String cri;
							v=v.replace('%','*');
							if(v.charAt(0)!='*' && v.charAt(v.length()-1)!='*'){
								v="*"+v+"*";
							}
							IDVariant valore;
							if(mdp2.Mask!=null && mdp2.Mask.equals(">")){
								valore=new IDVariant(v.toUpperCase());
								cri="((";
							}else if(mdp2.Mask!=null && mdp2.Mask.equals("<")){
								valore=new IDVariant(v.toLowerCase());
								cri="((";
							}else{
								valore=new IDVariant(v.toLowerCase());
								switch(Glb.ClassDB(DBType)){
									case 65: cri="lcase(cstr('' & "; break;
									case 408: cri="lower(convert("; cri=cri+((DBO.Unicode)?"nvarchar(4000)":"varchar(8000)")+", "; break;
									case 3590: cri="lower(to_char("; break;
									case 12288: cri="lower(char("; break;
									case 16384: case 32768: case 65536: cri="lower((";  break;
									default: cri="((";valore=new IDVariant(v);
								}
							}
							IDVariant escape=new IDVariant();
							IDL.LikeEscape(DBType,valore,escape);
							valore=new IDVariant(valore.stringValue().replace('*','%'));
							cri=cri+GetPropExpr(mdp,Doc,DocMD)+")) like "+IDL.CSql(valore,0,DBO,mdp.IsUnicode)+escape.stringValue();
							if(qbe.length()>0){
								if(ntry>2)
									qbe=qbe+" or ";
								else
									qbe=qbe+" and ";
							}
							qbe=qbe+cri;
						}
					}
				}
			}
		}
		if(qbe.length()==0)
			return "";
		SQL.append("("+qbe+")");
		if(SQLText[0].length()==0){
			String wc=HandleServiceFilters(Doc);
			if(wc.length()>0)
				SQL.append(" and "+wc);
		}
		IDVariant AddWC=new IDVariant();
		Doc.OnSQLQuery(new IDVariant(SQL.toString()),new IDVariant(8L),AddWC);
		if(AddWC.stringValue().length()>0){
			SQL.append(" and ");
			SQL.append(AddWC);
			SQL.append(" ");
		}
		if(SQL.indexOf("order by")==-1){
			if(OrderClause.length()>0)
				SQL.append(OrderClause);
			else
				SQL.append(GetNaturalSort(Doc,""));
		}
		return SQL.toString();
	}

	// Checks the property values of the document and marks the invalid ones with an error
	public static void InternalValidate (IDDocument Doc, int Reason, IDVariant bError) {
		DOMDObj MD=Doc.GetMD();
		IDVariant v;
		String e=null;
		if(Doc.Deleted()) return;
		for (int i=1 ; i<=MD.GetNumProp(); i++) {
			DOError doe=Doc.GetPropDOError(i);
			if(doe!=null && doe.ErrType==1)
				continue;
			DOMDProp mdp=MD.GetProp(i);
			v=Doc.GetPropByIndex(i);
			if (v.Type==0){
				if(!mdp.Nullable && !mdp.Counter) {
					// a missing value is allowed when it is filled from a counter of a parent document
					boolean IsError=true;
					IDDocument dp=Doc.Parent();
					IDCollection cp=Doc.ParentCollection();
					String NameToFind=mdp.ObjTag;
					while (dp!=null && cp!=null && IsError && cp.Parent()==dp && cp.Index>0) {
						DOMDObj sdp=dp.GetMD();
						DOMDColl mdc=sdp.GetColl(cp.Index);
						boolean Ancora=false;
						for (int j=0; j<mdc.PKColl.size(); j++) {
							String nmfk=(String)mdc.FKColl.get(j);
							String nmpk=(String)mdc.PKColl.get(j);
							if (nmfk!=null && nmfk.equals(NameToFind)) {
								Ancora=true;
								int pp=sdp.GetPropIndex(nmpk);
								DOMDProp mpp=sdp.GetProp(pp);
								if (mpp.Counter)
									IsError=false;
								cp=dp.ParentCollection();
								dp=dp.Parent();
								NameToFind=nmpk;
								break;
							}
						}
						if(!Ancora)
							break;
					}
					if (IsError) {
						bError.set(IDVariant.TRUE);
						e="E' necessario inserire un valore";
						RTCEngine RTCObj=GetRTC(Doc);
						if(RTCObj!=null)
							e=RTCObj.GetConst("A61E8784-7812-44E2-9001-937ED881302F",e);
						if(GetDTT(Doc)!=null)
							GetDTT(Doc).AddMsg(2,"",206,"DO.InternalValidate",Doc.GetName(1)+": "+mdp.UIName+" cannot be null");
						Doc.SetPropError(i, e);
					}
				}
			} else {
				switch (Glb.ClassDT(mdp.DataType)) {
				case 1:
				case 5:
					if (!IDL.IsNumber(v)) {
						bError.set(IDVariant.TRUE);
						e="[|1] non è un numero";
						String z=v.stringValue();
						if (z.length()>40)
							z=z.substring(0,37)+"...";
						RTCEngine RTCObj=GetRTC(Doc);
						if(RTCObj!=null)
							e=RTCObj.GetConst("D435495C-D17A-46F0-A73E-FD231C22A9B4",e);
						e=(IDL.FormatMessage(new IDVariant(e),new IDVariant(z))).stringValue();
						if(GetDTT(Doc)!=null)
							GetDTT(Doc).AddMsg(2,"",206,"DO.InternalValidate",Doc.GetName(1)+": "+mdp.UIName+" is not a number value");
						Doc.SetPropError(i, e);
					}
					break;
				case 2: if (!IDL.IsDate(v)) {
						bError.set(IDVariant.TRUE);
						e="[|1] non è una data";
						String z=v.stringValue();
						if (z.length()>40)
							z=z.substring(0,37)+"...";
						RTCEngine RTCObj=GetRTC(Doc);
						if(RTCObj!=null)
							e=RTCObj.GetConst("D93EF94D-866A-4CC5-AE35-020FDD80C7D5",e);
						e=(IDL.FormatMessage(new IDVariant(e),new IDVariant(z))).stringValue();
						if(GetDTT(Doc)!=null)
							GetDTT(Doc).AddMsg(2,"",206,"DO.InternalValidate",Doc.GetName(1)+": "+mdp.UIName+" is not a date value");
						Doc.SetPropError(i, e);
					}
					break;
				case 3: if ((v.stringValue().length())>mdp.MaxLength) {
						bError.set(IDVariant.TRUE);
						e="[|1] è troppo lungo; sono consentiti al massimo |2 caratteri";
						String z=v.stringValue();
						if (z.length()>40)
							z=z.substring(0,37)+"...";
						RTCEngine RTCObj=GetRTC(Doc);
						if(RTCObj!=null)
							e=RTCObj.GetConst("0A52C2C4-2943-43C0-8254-7706B8E7E090",e);
						e = (IDL.FormatMessage(new IDVariant(e),new IDVariant(z),new IDVariant(mdp.MaxLength))).stringValue();
						if(GetDTT(Doc)!=null)
							GetDTT(Doc).AddMsg(2,"",206,"DO.InternalValidate",Doc.GetName(1)+": "+mdp.UIName+" is too long");
						Doc.SetPropError(i, e);
					}
					if( (mdp.DataType==12) && ( (v.stringValue().length())<mdp.MaxLength) )
						Doc.SetPropDirect(i, IDL.FillLR(v,new IDVariant(mdp.MaxLength),new IDVariant(" "),false));
					break;
				}
			}
		}
		Object oUIPanel=Doc.UIPanel;
		if(oUIPanel==null && Doc.ParentCollection()!=null)
			oUIPanel=Doc.ParentCollection().UIPanel;
		if(oUIPanel!=null){
			IDPanel pan=(IDPanel)oUIPanel;
			int vr=(pan.bQueries(0).IDColl!=null)?pan.bQueries(0).IDColl.FindDoc(Doc)-pan.bQueries(0).GetAttRecNumber():0;
			if(vr>=0 && vr<pan.NumRows)
				for(int j=1; j<pan.UQueries(); j++)
					pan.bQueries(j).ValidateLookup(vr,Doc);
		}
	}


	public static IDVariant GetNewDocID(){
		String newDocID = new GUID().toAscii85();
		if(newDocID.contains("\\")) return GetNewDocID();
		return new IDVariant(newDocID);
	}
	
	public static IDVariant GetDocID(IDDocument Doc){
		DOMDObj MD=Doc.GetMD();
		for(;MD!=null;MD=MD.BaseMD){
			if(MD.DocIDIdx>0)
				return Doc.GetPropByIndex(MD.DocIDIdx);
		}
		MD=Doc.GetMD();
		StringBuffer s=new StringBuffer(Doc.TypeName());
		for(int j=1; j<=MD.GetNumProp(); j++){
			if(MD.GetProp(j).PK){
				s.append(":");
				s.append(Doc.GetPropByIndex(j));
			}
		}
		return new IDVariant(s.toString());
	}
    /**
     * Called just after an object is created
     * 
     * @param Doc
     *            - The current document
     * @throws Exception
     */
    public static void Init (IDDocument Doc) throws Exception
    {
        IWebEntryPoint w = null;
        if (Doc.GetMainFrm() instanceof IWebEntryPoint)
            w = (IWebEntryPoint) Doc.GetMainFrm();

        // loop through all base docs
        for (DOMDObj MD = Doc.GetMD(); MD != null; MD = MD.BaseMD)
        {
            if (MD.DocIDIdx > 0)
                Doc.SetPropDirect(MD.DocIDIdx, GetNewDocID());

            // Setto la company e il domino se previsti
            if ((MD.Services & 0x10) != 0 && w != null)
            {
                int CompanyIdx = Doc.GetPropertyIndex("DO_COMPANY", false, true);
                int DomainIdx = Doc.GetPropertyIndex("DO_DOMAIN", false, true);
                if (CompanyIdx < 1 || DomainIdx < 1)
                    throw new Exception("ERR -100103: Cannot find domain properties");
                else
                {
                    Doc.SetPropDirect(CompanyIdx, new IDVariant(w.getRolObj().glbCompanyID));
                    Doc.SetPropDirect(DomainIdx, new IDVariant(w.getRolObj().glbDomainID));
                }
            }
        }

        Doc.SetOriginal();
        Doc.set_Inserted(true);

        Doc.OnInit();
    }

    /**
     * Called during object creation, before Init
     * 
     * @param Doc
     *            - The current document
     */
    public static void Initialize (IDDocument Doc)
    {
        DOMDObj MD = Doc.GetMD();
        int i;

        // initizalize collections
        for (i = 1; i <= MD.GetNumColl(); i++)
        {
            IDCollection MDC = Doc.GetCollByIndex(i);
            MDC.set_Parent(Doc);
            MDC.Index = i;
            MDC.set_Visible(MD.GetColl(i).Visible);
            MDC.MaxRows = 0;
        }

        // initialize properties
        for (i = 1; i <= MD.GetNumProp(); i++)
            Doc.SetPropDirect(i, new IDVariant());
    }

    /**
     * Called before the destruction of the object
     * 
     * @param Doc
     *            - The current document
     */
    public static void Terminate (IDDocument Doc)
    {
        try
        {
            ReleaseLock(Doc, 9999);
        }
        catch (Exception e)
        {}
    }

    /**
     * Returns the name of the document
     * 
     * @param Doc
     *            - The current document
     * @param NameType
     *            - Type of the name requested
     * @param CallerCollection
     * @param FormIndex
     * @param FrameIndex
     * @return
     */
    public static String GetName (IDDocument Doc, int NameType, IDCollection CallerCollection, int FormIndex,
            int FrameIndex)
    {
        IDVariant Name = new IDVariant();
        Name = GetAutoLookupDescription(Doc);

        // Returns the description of the document prefixed by the type
        if (NameType == 1)
        {
            DOMDObj MD = Doc.GetMD();
            Name.set(new IDVariant(MD.UIName + " " + Name));
        }

        if (NameType == 2)
        {
            DOMDObj MD = Doc.GetMD();
            Name.set(new IDVariant(MD.UIName + " <span class=\"DO\">" + Name + "</span>"));
        }

        Doc.OnGetName(Name, new IDVariant(NameType), CallerCollection, new IDVariant(FormIndex), new IDVariant(
                FrameIndex));

        return Name.stringValue();
    }

    /**
     * Returns the tooltip of the document
     * 
     * @param Doc
     * @param TipType
     * @param CallerCollection
     * @param FormIndex
     * @param FrameIndex
     * @return
     */
    public static String GetTooltip (IDDocument Doc, int TipType, IDCollection CallerCollection, int FormIndex,
            int FrameIndex)
    {
        IDVariant Tooltip = new IDVariant();
        Doc.OnGetTooltip(Tooltip, new IDVariant(TipType), CallerCollection, new IDVariant(FormIndex), new IDVariant(
                FrameIndex));

        return Tooltip.stringValue();
    }

    /**
     * Returns the icon for the document
     * 
     * @param Doc
     *            - The current Document
     * @param IconType
     *            - Identify the cases in which the method is called
     * 
     * @return
     */
    public static String GetIcon (IDDocument Doc, int IconType, IDCollection CallerCollection, int FormIndex,
            int FrameIndex)
    {
        DOMDObj MD = Doc.GetMD();
        IDVariant Icon = new IDVariant(MD.ObjIcon);

        Doc.OnGetIcon(Icon, new IDVariant(IconType), CallerCollection, new IDVariant(FormIndex), new IDVariant(
                FrameIndex));
        return Icon.stringValue();
    }

    /**
     * Returns true if the current document may have children
     * 
     * @param Doc
     *            - The current document
     * @return
     */
    public static boolean MayHaveChildren (IDDocument Doc)
    {
        IDVariant ris = new IDVariant();

        DOMDObj MD = Doc.GetMD();
        // run through all collections of the document
        for (int i = 1; i <= MD.GetNumColl(); i++)
        {// get i-collection
            IDCollection c = Doc.GetCollByIndex(i);
            // if the collection is not empty, if this document has already been
            // saved (or is not being loaded), and
            // if the collection is visible
            if ((c.Count() > 0 || !Doc.Inserted() && !c.Loaded()) && c.Visible())
            {// this document may have children
                ris.set(true);
                break;
            }
        }// end for
        Doc.OnMayHaveChildren(ris);
        return ris.isTrue();
    }

    /**
     * Performs the full duplication of a document
     * 
     * @param Doc
     *            - The current document
     * @param ChildLevel
     *            - Duplication depth level
     * @param ParentColl
     *            - Destination parent-collection
     * @param MasterDoc
     *            - Flag to indicate the master copy
     * @param flAddCopy
     *            - Add " (copia)" to avoid duplication of key values
     * @return the duplicated document
     */
    public static IDDocument Duplicate (IDDocument Doc, int ChildLevel, IDCollection ParentColl, boolean MasterDoc,
            boolean flAddCopy)
    {
        DOMDObj MD = Doc.GetMD();
        IDDocument dsrc = null;

        if (MasterDoc)
        {
            IDDocument dcopy = Doc.CreateDocument(MD.ObjTag);
            dcopy.SetMainFrm(Doc.GetMainFrm(), Doc.GetIMDB());
            CopyFrom(dcopy, Doc, ChildLevel);
            if (ParentColl != null)
            {
                try
                {
                    ParentColl.Add(dcopy, Doc);
                }
                catch (Exception e)
                {}

                if (Doc.Parent() != null)
                    Doc.Parent().ReconnectChildren(9999);
            }

            dsrc = Doc;
            Doc = dcopy;

            if (flAddCopy)
            {
                // Add '(copy)'
                int ip = -1, lu = -1;

                // Look for a property describing the row with 8 characters less
                for (int i = 1; i <= MD.GetNumProp(); i++)
                    if (MD.GetProp(i).DescribeRow)
                        if (MD.GetProp(i).MaxLength > lu)
                            if (MD.GetProp(i).MaxLength >= Doc.GetPropByIndex(i).stringValue().length() + 8)
                            {
                                ip = i;
                                lu = MD.GetProp(i).MaxLength;
                            }

                if (ip > 0)
                    Doc.SetPropByIndex(ip, IDL.Add(Doc.GetPropByIndex(ip), new IDVariant(" (" + "copia" + ")")));
            }
        }

        Doc.set_Inserted(true);

        // Converte il DOCID
        for (; MD != null; MD = MD.BaseMD)
            if (MD.DocIDIdx > 0)
                Doc.SetPropByIndex(MD.DocIDIdx, GetNewDocID());

        MD = Doc.GetMD();

        Doc.OnDuplicate(dsrc);

        for (int i = 1; i <= MD.GetNumColl(); i++)
        {
            MD.GetColl(i);
            IDCollection c = Doc.GetCollByIndex(i);
            ListIterator it = c.GetCollection().listIterator();
            while (it.hasNext())
            {
                IDDocument d = (IDDocument) it.next();
                if (ChildLevel > 0)
                    Duplicate(d, ChildLevel - 1, null, false, false);
            }
        }

        return Doc;
    }

    /**
     * @param Doc
     *            - The current document
     * @param coll
     *            - the collection where the loaded documents are added
     **/
    public static void LoadChildren (IDDocument Doc, IDCollection coll)
    {
        LoadChildren(Doc, coll, "", 9999);
    }

    /**
     * @param Doc
     *            - The current document
     * @param ChildrenType
     *            - Is used when we only want to load some type of document
     * @param coll
     *            - the collection where the loaded documents are added
     **/
    public static void LoadChildren (IDDocument Doc, IDCollection coll, String ChildrenType)
    {
        LoadChildren(Doc, coll, ChildrenType, 9999);
    }

    /**
     * @param Doc
     *            - The current document
     * @param ChildrenType
     *            - Is used when we only want to load some type of document
     * @param coll
     *            - the collection where the loaded documents are added
     * @param ChildLevel
     *            - the depth at which we want the hierarchy loaded
     **/
    public static void LoadChildren (IDDocument Doc, IDCollection coll, String ChildrenType, int ChildLevel)
    {
        DOMDObj MD = null;
        IDCollection IDColl = null;
        // Add the Document to the list of documents that have been loaded
        if (ChildrenType.length() == 0 || ChildrenType.equals(Doc.TypeName()))
            try
            {
                coll.Add(Doc, null, true, false);
            }
            catch (Exception e)
            {}

        if (ChildLevel > 0)
        {
            MD = Doc.GetMD();
            // Get the collection
            for (int i = 1; i <= MD.GetNumColl(); i++)
                Doc.GetCollByIndex(i).LoadChildren(coll, ChildrenType, ChildLevel - 1);
        }
    }

    /**
     * @param DestDoc
     *            is the destination document (it may be just given form the users)
     * @param SrcDoc
     *            is the source document
     * @param ShiftKey
     *            true if the shift key button has been pressed
     * @param AltKey
     *            true if the ALT key ha been pressed
     * @param ControlKey
     *            true if the Control key has been pressed
     **/
    public static IDDocument StandardDrop (IDDocument SrcDoc, IDDocument DestDoc, boolean ShiftKey, boolean AltKey,
            boolean ControlKey)
    {
        // protection from autoring
        if (DestDoc.IsChildOf(SrcDoc))
            return null;

        // Check whethere the destination documet can have SrcDoc in one of its collections
        boolean ThisAdopt = CanAdopt(DestDoc, SrcDoc) != null;

        // Check whethere the destination document's parent can have SrcDoc in one of its collections
        boolean ParentAdopt = false;

        IDDocument RefDoc = null;
        if (DestDoc.Parent() != null)
            ParentAdopt = CanAdopt(DestDoc.Parent(), SrcDoc) != null;

        if (!ThisAdopt && !ParentAdopt)
            return null;

        // set the new destination document
        IDDocument newpar = null;

        if (ParentAdopt && (ShiftKey || !ThisAdopt))
        {
            newpar = DestDoc.Parent();
            RefDoc = DestDoc;
        }
        else
            newpar = DestDoc;

        IDDocument NewChild = null;
        if (ControlKey)
            NewChild = SrcDoc.Duplicate();
        else
            NewChild = SrcDoc;

        IDCollection newcoll = CanAdopt(newpar, NewChild);
        if (newcoll != null)
        {
            try
            {
                newcoll.Add(NewChild, RefDoc, RefDoc == null);
            }
            catch (Exception e)
            {}
        }

        return NewChild;
    }

    /**
     * This function test if a document can become the parents of another docuement, i.e. it has a collection of that type
     * 
     * @param Doc
     *            for wich the test is made
     * @param NewChild
     *            the document wich we want to put inside a collection of Doc
     * @return the collection in which we can put the NewChild, null otherwise
     */
    public static IDCollection CanAdopt (IDDocument Doc, IDDocument NewChild)
    {
        DOMDObj MD = Doc.GetMD();
        for (int i = 1; i <= MD.GetNumColl(); i++)
        {
            DOMDColl MDC = MD.GetColl(i);
            if (MDC.ChildrenName.equals(NewChild.TypeName()))
                return Doc.GetCollByIndex(i);
        }
        return null;
    }

    /**
     * The index of a property, by various parameters
     * 
     * @param Doc
     *            - the current document
     * @param Name
     *            - the property code
     * @param ByName
     *            - user defined name from ontology
     * @param ByConcept
     *            - the Concept of the property
     * @param ByDBCode
     *            - property code in the database
     * @param ByCode
     *            - property code in the document
     * @param ByIOTCode
     *            - property code in the database when through IOT
     * @return the index of the property
     */
    public static int GetPropertyIndex (IDDocument Doc, String Name, boolean ByName, boolean ByConcept,
            boolean ByDBCode, boolean ByCode, boolean ByIOTCode)
    {
        DOMDObj MD = Doc.GetMD();
        for (int i = 1; i <= MD.GetNumProp(); i++)
        {
            DOMDProp MDP = MD.GetProp(i);
            if (Name.equals(MDP.GUID))
                return i;
            if (ByName && Name.equals(MDP.Name))
                return i;
            if (ByConcept && Name.equals(MDP.Concept))
                return i;
            if (ByCode && Name.equals(MDP.ObjTag))
                return i;
            if (ByDBCode && Name.equals(MDP.DBCode))
                return i;
            if (ByIOTCode && Name.equals(MDP.IOTCode))
                return i;

            if (MDP.ExtPropIdx > 0 && (MD.Services & 2) != 0)
            {
                try
                {
                    MDP = Doc.GetExtProp(MDP.ExtPropIdx);
                }
                catch (Exception e)
                {
                    if (GetDTT(Doc) != null)
                        GetDTT(Doc)
                                .AddException(
                                        "",
                                        "DO.GetPropertyIndex",
                                        Doc.TypeName() + ": Exception while getting the extended property schema for property "
                                                + MDP.ExtPropIdx, e);
                }

                if (MDP != null)
                {
                    if (Name.equals(MDP.GUID))
                        return i;
                    if (ByName && Name.equals(MDP.Name))
                        return i;
                    if (ByConcept && Name.equals(MDP.Concept))
                        return i;
                    if (ByCode && Name.equals(MDP.ObjTag))
                        return i;
                    if (ByDBCode && Name.equals(MDP.DBCode))
                        return i;
                }
            } // if (MDP.ExtPropIdx > 0)
        } // for properties
        return 0;
    }

    /**
     * Returns the properties of the document obtained by schema extended
     * 
     * @param Doc
     *            - the current document
     * @param ExtPropIdx
     *            - de extended properties index
     * @throws Exception
     */
    public static DOMDProp GetExtProp (IDDocument Doc, int ExtPropIdx) throws Exception
    {
        DOMDObj Schema = Doc.GetExtSchema();

        if (Schema != null && ExtPropIdx > 0 && ExtPropIdx <= Schema.GetNumProp())
            return Schema.GetProp(ExtPropIdx);

        return null;
    }

    /**
     * Returns the Schema
     * 
     * @param Doc
     *            - the current document
     * @throws Exception
     */
    public static DOMDObj GetExtSchema (IDDocument Doc) throws Exception
    {
        DOMDObj MD = Doc.GetMD();
        IDVariant SchemaName = new IDVariant(MD.ObjTag);

        // Define the name of the schema
        Doc.GetSchemaName(SchemaName);
        DOMDObj Schema = null;

        String sSchema = SchemaName.stringValue();
        HashMap iSchemaCache = Doc.GetSchemaCache();
        if (iSchemaCache.containsKey(sSchema))
            Schema = (DOMDObj) iSchemaCache.get(SchemaName.stringValue());
        else
        {
            // Load Schema
            Schema = LoadSchema(Doc, SchemaName);
            iSchemaCache.put(sSchema, Schema);
        }

        return Schema;
    }

    /**
     * Load the Schema of the current document
     * 
     * @param Doc
     *            - the current document
     * @param SchemaName
     *            - the name of the schema
     * @return
     * @throws Exception
     */
    public static DOMDObj LoadSchema (IDDocument Doc, IDVariant SchemaName) throws Exception
    {
        DOMDObj MD = Doc.GetMD();

        IDConnection DBObj = MD.DBObj;
        if (DBObj == null)
            DBObj = Doc.GetDBObj();
        if (DBObj == null)
            throw new Exception("ERR -100002: " + MD.ObjTag + " Non connesso al DB");

        try
        {
            // OPEN the schema RS
            String SQL = "select * from DO_SCHEME where DO_CODE = " + IDL.Quote(SchemaName);
            IDCachedRowSet RS = DBObj.OpenRS(SQL);
            if (RS.RecordCount() != 1)
                return null;

            RS.MoveFirst();
            DOMDObj Schema = new DOMDObj();
            Schema.ObjTag = SchemaName.stringValue();
            Schema.UIName = RS.Get("DO_DESCRIPTION").stringValue();

            // Defines the schema
            SQL = "select * from DO_PROPSCHEME where DO_SCHEMAID = " + IDL.Quote(RS.Get("DO_SCHEMAID"))
                    + " order by DO_SEQ";
            IDCachedRowSet RSP = DBObj.OpenRS(SQL);

            DOMDProp MDP;

            Schema.SetNumProp(RSP.RecordCount());
            if (!RSP.EOF())
                RSP.MoveFirst();
            int i = 0;
            while (!RSP.EOF())
            {
                MDP = new DOMDProp();
                i++;
                Schema.SetProp(i, MDP);
                MDP.ObjTag = RSP.Get("DO_CODE").stringValue();
                MDP.Name = RSP.Get("DO_CODE").stringValue();
                MDP.UIName = RSP.Get("DO_DESCRIPTION").stringValue();
                MDP.Concept = RSP.Get("DO_CONCEPT").stringValue();
                MDP.MaxLength = RSP.Get("DO_MAXLEN").intValue();
                MDP.Mask = RSP.Get("DO_MASK").stringValue();
                MDP.IDList = RSP.Get("DO_LISTID").stringValue();
                MDP.DTString = RSP.Get("DO_DATATYPE").stringValue();
                MDP.DataType = 5;
                if (MDP.DTString.equals("NM"))
                    MDP.DataType = 4;
                if (MDP.DTString.equals("DT"))
                    MDP.DataType = 8;

                try
                {
                    MDP.Nullable = RSP.Get("DO_NULLABLE").stringValue().equals("Y");
                    MDP.ReadOnly = RSP.Get("DO_READONLY").stringValue().equals("Y");
                    MDP.Lookup = RSP.Get("DO_LOOKUP").stringValue();
                    String dl = RSP.Get("DO_LNKDOC").stringValue();
                    if (dl.length() > 0)
                    {
                        IDDocument d = Doc.CreateDocument(dl);
                        if (d != null)
                        {
                            // Link only documents with a single primary key property
                            int PKI = -1;
                            DOMDObj MDL = d.GetMD();
                            for (int j = 1; j <= MDL.GetNumProp(); j++)
                            {
                                DOMDProp MDPL = MDL.GetProp(j);
                                if (MDPL.PK)
                                {
                                    if (PKI != -1)
                                    {
                                        PKI = -1;
                                        break;
                                    }
                                    PKI = j;
                                }
                            }

                            if (PKI > -1)
                            {
                                DOMDLinkedDoc ldoc = new DOMDLinkedDoc(dl, 1);
                                ldoc.SetLinkedProp(0, i, PKI);
                                MDP.LinkedDoc = ldoc;
                            }
                        }
                    }
                }
                catch (Exception e)
                {}

                RSP.MoveNext();
            }

            return Schema;
        }
        catch (SQLException s)
        {
            if (GetDTT(Doc) != null)
                GetDTT(Doc).AddException("", "DO.LoadSchema", Doc.TypeName() + ": Can't load schema", s);
            return null;
        }
    }

    /**
     * Set the "loaded" status
     * 
     * @param Doc
     *            - the current document
     * @param ChildLevel
     * @param flStatus
     */
    public static void SetLoaded (IDDocument Doc, int ChildLevel, boolean flStatus)
    {
        Doc.set_Loaded(flStatus);
        if (ChildLevel > 0)
        {
            DOMDObj MD = Doc.GetMD();
            for (int i = 1; i <= MD.GetNumColl(); i++)
            {
                IDCollection CD = Doc.GetCollByIndex(i);
                CD.set_Loaded(flStatus);
                ListIterator ii = CD.GetCollection().listIterator();
                while (ii.hasNext())
                {
                    IDDocument d = (IDDocument) ii.next();
                    d.SetLoaded(ChildLevel - 1, flStatus);
                }
            }
        }
    }

    /**
     * Set the "inserted" status
     * 
     * @param Doc
     *            - the current document
     * @param ChildLevel
     * @param flStatus
     */
    public static void SetInserted (IDDocument Doc, int ChildLevel, boolean flStatus)
    {
        Doc.set_Inserted(flStatus);
        if (ChildLevel > 0)
        {
            DOMDObj MD = Doc.GetMD();
            for (int i = 1; i <= MD.GetNumColl(); i++)
            {
                IDCollection CD = Doc.GetCollByIndex(i);
                CD.set_Loaded(flStatus);
                ListIterator ii = CD.GetCollection().listIterator();
                while (ii.hasNext())
                {
                    IDDocument d = (IDDocument) ii.next();
                    d.SetInserted(ChildLevel - 1, flStatus);
                }
            }
        }
    }

    /**
     * Get the natural ordering column, order by the DO_SEQUENCE property if it exists, or use the DO_CODE, the DO_DATE
     * or the DO_NAME
     * 
     * @param Doc
     *            - the current document
     * @param Alias
     *            - The alias which prefix the DBCode of the MasterMaterial Table
     * @return
     */
    public static String GetNaturalSort (final IDDocument Doc, final String Alias)
    {
        DOMDObj MD = Doc.GetMD();
        int i = 0;
        String p = "";
        for (int j = 0; j < 4; j++)
        {
            switch (j)
            {
            case 0: // DO_SEQUENCE
                p = "DO_SEQUENCE";
                break;
            case 1: // DO_CODE
                p = "DO_CODE";
                break;
            case 2: // DO_DATE
                p = "DO_DATE";
                break;
            case 3: // DO_ NAME
                p = "DO_NAME";
                break;
            }

            i = Doc.GetPropertyIndex(p);
            if (i > 0)
            {
                if (MD.GetProp(i).DBCode != null && MD.GetProp(i).DBCode.length() != 0)
                    break;
                else
                    i = 0;
            }
        }

        if (i > 0)
            return " order by " + Alias + MD.GetProp(i).DBCode;
        else
            return "";
    }

    /**
     * Returns a string concatenating all the errors present in the current document
     * 
     * @param Doc
     *            - the current document
     * @return
     */
    public static String GetDocErrors (IDDocument Doc)
    {
        return GetDocErrors(Doc, 9999);
    }

    /**
     * @param Doc
     *            - the current document
     * @param ChildrenLevel
     * @return
     */
    public static String GetDocErrors (IDDocument Doc, int ChildrenLevel)
    {
        String s = "";
        String e = "";
        LinkedList c = new LinkedList();

        DOMDObj MD = Doc.GetMD();

        s += "*** " + Doc.GetName(1) + "\n";

        for (int i = 1; i <= MD.GetNumProp(); i++)
        {
            e = Doc.GetPropError(i);
            if (e != null && e.length() > 0)
                s += MD.GetProp(i).UIName + " (" + Doc.GetPropByIndex(i) + "): " + e + "\n";
        }

        ListIterator ii;

        Doc.GetDocErrors(c);
        for (ii = c.listIterator(); ii.hasNext();)
            s += ((String) ii.next()) + "\n";

        if (ChildrenLevel > 0)
        {
            for (int i = 1; i <= MD.GetNumColl(); i++)
                for (ii = Doc.GetCollByIndex(i).GetCollection().listIterator(); ii.hasNext();)
                    s += GetDocErrors(((IDDocument) ii.next()), ChildrenLevel - 1);
        }

        return s;
    }

    /**
     * Return the the errors in the document from the error tree
     * 
     * @param Doc
     *            - the current document
     * @param DocList
     *            - a list that will return the errors
     */
    public static void GetDocErrorList (IDDocument Doc, LinkedList DocList)
    {
        GetDocErrorList(Doc, DocList, 9999);
    }

    /**
     * @param Doc
     *            - the current document
     * @param DocList
     *            - a list that will return the errors
     * @param ChildrenLevel
     */
    public static void GetDocErrorList (IDDocument Doc, LinkedList DocList, int ChildrenLevel)
    {

        if (Doc.HasErrors())
            DocList.add(Doc);

        if (ChildrenLevel > 0)
        {
            DOMDObj MD = Doc.GetMD();

            for (int i = 1; i <= MD.GetNumColl(); i++)
                for (ListIterator ii = Doc.GetCollByIndex(i).GetCollection().listIterator(); ii.hasNext();)
                    GetDocErrorList(((IDDocument) ii.next()), DocList, ChildrenLevel - 1);
        }
    }

    /**
     * Check whether a service has been activated
     * 
     * @param d
     *            - the current document
     * @param s
     *            - the service flags to check
     * @throws Exception
     */
    public static void VerifyService (IDDocument d, int s) throws Exception
    {
        DOMDObj MD = d.GetMD();
        if ((MD.Services & s) == 0)
            throw new Exception("ERR -100100: [" + d.TypeName() + "] Servizio non attivo");
        if (d.GetDocHelper() == null)
            throw new Exception("ERR -100102: [" + d.TypeName() + "] Document helper non attivo");
    }

    public static void EditAttachments (IDDocument d) throws Exception
    {
        VerifyService(d, 12);
        d.GetDocHelper().OpenAttachmentForm(d);
    }

    public static boolean ShowAttachment (IDDocument d, String Code) throws Exception
    {
        IDVariant ris = new IDVariant();
        VerifyService(d, 4);
        d.GetDocHelper().ShowAttachment(d, new IDVariant(Code), ris);
        return ris.booleanValue();
    }

    public static String GetAttachment (IDDocument d, String Code) throws Exception
    {
        IDVariant ris = new IDVariant();
        VerifyService(d, 4);
        d.GetDocHelper().GetAttachment(d, new IDVariant(Code), ris);
        return ris.stringValue();
    }

    public static String SetAttachment (IDDocument d, String AttType, String AttFile, String AttCode,
            String AttDescription) throws Exception
    {
        IDVariant ris = new IDVariant();
        VerifyService(d, 4);
        d.GetDocHelper().SetAttachment(d, new IDVariant(AttType), new IDVariant(AttFile), new IDVariant(AttCode),
                new IDVariant(AttDescription), ris);
        return ris.stringValue();
    }
	private static void DeleteAttachments(IDDocument d, int ChildLevel) 
	{
		DOMDObj	MD = d.GetMD();
		if ((MD.Services & 4) != 0) {
			if (d.GetDocHelper() != null) {
				d.GetDocHelper().DeleteAttachments(d);
			}
		}
		if (ChildLevel > 0) {
			for (int i = 1; i <= MD.GetNumColl(); i++) {
				IDCollection	CD = d.GetCollByIndex(i);
				for (ListIterator ii = CD.GetCollection().listIterator(); ii.hasNext(); ) {
					IDDocument dd = (IDDocument) ii.next();
					DeleteAttachments(dd, ChildLevel -1);
				}
			}
		}
	}
	
	public static String GetComment(IDDocument d, String Code, String Lang, String ComType) throws Exception
	{
		IDVariant	ris = new IDVariant();
		VerifyService(d, 8);
		d.GetDocHelper().GetComment(d, new IDVariant(Code), new IDVariant(Lang), new IDVariant(ComType), ris);
		return ris.stringValue();
	}
	
	public static String SetComment(IDDocument d, String ComType, String ComLang, String ComText, String ComCode) throws Exception
	{
		IDVariant	ris = new IDVariant();
		VerifyService(d, 8);
		d.GetDocHelper().SetComment(d, new IDVariant(ComType), new IDVariant(ComLang), new IDVariant(ComText), 
				                       new IDVariant(ComCode), ris);
		return ris.stringValue();
	}
	
	private static void DeleteComments(IDDocument d, int ChildLevel) 
	{
		DOMDObj	MD = d.GetMD();
		if ((MD.Services & 8) != 0) {
			if (d.GetDocHelper() != null) {
				d.GetDocHelper().DeleteComments(d);
			}
		}
		if (ChildLevel > 0) {
			for (int i = 1; i <= MD.GetNumColl(); i++) {
				IDCollection	CD = d.GetCollByIndex(i);
				for (ListIterator ii = CD.GetCollection().listIterator(); ii.hasNext(); ) {
					IDDocument dd = (IDDocument) ii.next();
					DeleteComments(dd, ChildLevel -1);
				}
			}
		}
	}
	
	private static String HandleServiceFilters(IDDocument d) throws Exception
	{
		try {
			IWebEntryPoint w = (IWebEntryPoint)d.GetMainFrm();
			String		SQL = new String();
			String		SQL1 = new String();
			String		SQL2 = new String();
			String		SQL3 = new String();
			DOMDObj	MD = d.GetMD();
			if ((MD.Services & 0x10) != 0) {
				int		CompanyIdx = d.GetPropertyIndex("DO_COMPANY", false, true);
				int		DomainIdx = d.GetPropertyIndex("DO_DOMAIN", false, true);
				int		ScopeIdx = d.GetPropertyIndex("DO_SCOPE", false, true);
				if (CompanyIdx < 1 || DomainIdx < 1 || ScopeIdx < 1)
					throw new Exception("ERR -100103: Cannot find domain properties");
				String	CompanyFld = MD.GetProp(CompanyIdx).DBCode;
				String	DomainFld = MD.GetProp(DomainIdx).DBCode;
				String	ScopeFld = MD.GetProp(ScopeIdx).DBCode;
				if (CompanyFld.length() == 0 || DomainFld.length() == 0 || ScopeFld.length() == 0) 
					throw new Exception("ERR -100103: Cannot find domain fields");
				if (w == null) 
					throw new Exception("ERR -100103: Framework object not set");
				String	CompanyID = w.getRolObj().glbCompanyID;
				String	DomainID = w.getRolObj().glbDomainID;
				if (CompanyID.length() > 0 || DomainID.length() > 0) {
					SQL1 = "(";
					// quotes are doubled so the IDs stay inside their SQL literals
					if (CompanyID.length() > 0)
						SQL1 = SQL1 + "(" + CompanyFld + " = '" + CompanyID.replace("'", "''") + "' or " + ScopeFld + " < 30)";
					if (DomainID.length() > 0)
						SQL1 = SQL1 + (SQL1.length()>1?" and ":"") + "(" + DomainFld + " = '" + DomainID.replace("'", "''") + "' or " + ScopeFld + " < 20)";
					SQL1 = SQL1 + ")";
				}
			}
			if ((MD.Services & 0x20) != 0) {
				int		AutLevelIdx = d.GetPropertyIndex("DO_AUTLEVEL", false, true);
				if (AutLevelIdx < 1)
					throw new Exception("ERR -100103: Cannot find authorization level property");
				String	AutLevelFld = MD.GetProp(AutLevelIdx).DBCode;
				if (AutLevelFld.length() == 0) 
					throw new Exception("ERR -100103: Cannot find authorization level field");
				if (w == null) 
					throw new Exception("ERR -100103: Framework object not set");
				int		AutLevel = w.getRolObj().glbAutLevel;
				SQL2 = "(" + AutLevelFld + " <= " + AutLevel + ")";
			}
			if ((MD.Services & 0x80) != 0) {
				int		LDIdx = d.GetPropertyIndex("DO_LDELETE", false, true);
				if (LDIdx < 1)
					throw new Exception("ERR -100103: Cannot find logical deletion property");
				String	LDfld = MD.GetProp(LDIdx).DBCode;
				if (LDfld.length() == 0) 
					throw new Exception("ERR -100103: Cannot find logical deletion field");
				SQL3 = "(" + LDfld + " = 'N')";
			}
			SQL = SQL1;
			if (SQL2.length() > 0)
				SQL = (SQL.length() == 0?"":SQL + " and ")+ SQL2;
			if (SQL3.length() > 0)
				SQL = (SQL.length() == 0?"":SQL + " and ") + SQL3;
			return SQL;
		}
		catch (ClassCastException cc) {}
		return "";
	}

	public static boolean GetLock(IDDocument Doc, int ParentLevel, String UserInfo, IDVariant LockInfo) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
	{
		if (Doc.Inserted())
			return true;
		if (Doc.Locked()) 
			return true;
		DOMDObj MD = Doc.GetMD();
		if ((MD.Services & 0x40) != 0) {
			IDWebService	remote = Doc.GetRemote();
			if (remote != null) {
				String XMLDoc = SaveToXML(Doc, false, "", 9999, null, null, true);
				IDVariant	XMLDocRes = new IDVariant("");
				// fails when RemoteType has no service prefix
				MD.RemoteType.substring(0, MD.RemoteType.indexOf("."));
				String	ClassName = MD.RemoteType.substring(MD.RemoteType.indexOf(".")+1);
				return ((Boolean) remote.ID_DOExecute(XMLDoc, "GetLock", ClassName, new Object[]{new Integer(ParentLevel), UserInfo, LockInfo.stringValue()}, true, XMLDocRes)).booleanValue();
			}
			else {
				if (Doc.GetDocHelper() != null) {
					IDVariant	ris = new IDVariant(IDVariant.TRUE);
					Doc.GetDocHelper().GetLock(Doc, new IDVariant(UserInfo), LockInfo, ris);
					if (ris.isTrue()) 
						Doc.set_Locked(true);
					return ris.isTrue();
				}
				else 
					return false;
			}
		}
		if (ParentLevel > 0 && Doc.Parent() != null) {
			return Doc.Parent().GetLock(ParentLevel-1, UserInfo, LockInfo);
		}
		else
			return true;
	}
	
	public static boolean ReleaseLock(IDDocument Doc, int ParentLevel) throws ParserConfigurationException, IOException, TransformerConfigurationException, TransformerException
	{
		DOMDObj MD = Doc.GetMD();
		if ((MD.Services & 0x40) != 0) {
			IDWebService	remote = Doc.GetRemote();
			if (remote != null) {
				String XMLDoc = SaveToXML(Doc, false, "", 9999, null, null, true);
				IDVariant	XMLDocRes = new IDVariant("");
				// fails when RemoteType has no service prefix
				MD.RemoteType.substring(0, MD.RemoteType.indexOf("."));
				String	ClassName = MD.RemoteType.substring(MD.RemoteType.indexOf(".")+1);
				return ((Boolean) remote.ID_DOExecute(XMLDoc, "ReleaseLock", ClassName, new Object[]{new Integer(ParentLevel)}, true, XMLDocRes)).booleanValue();
			}
			else {
				if (!Doc.Locked())
					return false;
				if (Doc.GetDocHelper() != null) {
					Doc.set_Locked(false);
					Doc.GetDocHelper().ReleaseLock(Doc);
					return true;
				}
				else
					return false;
			}
		}
		if (ParentLevel > 0 && Doc.Parent() != null && Doc.ParentCollection() != null) {
			return Doc.Parent().ReleaseLock(ParentLevel-1);
		}
		else
			return true;
	}

	private static void LoadDocProp(IDDocument d, LinkedList ColAss, IDCachedRowSet RS) throws SQLException
	{
		DOMDObj MD = d.GetMD();
		int j = 0;
		int c = 0;
		if (ColAss != null)
			c = ColAss.size();
		if (c == 0) {
			for (int i=1; i<=MD.GetNumProp(); i++) {
				DOMDProp	mdp = MD.GetProp(i);
				IDVariant vv = null;
				boolean	ok = false;
				if (ColAss == null) {
					int colIndex = RS.findColumn(mdp.ObjTag);
					if (colIndex == -1 && mdp.DBCode != null && mdp.DBCode.length() > 0) 
						colIndex = RS.findColumn(mdp.DBCode);
					if (colIndex != -1) {
						try {
							vv = RS.Get(colIndex);
							ok = true;
						}
						catch (Exception ee) {}
					}
				}
				else {
					if (mdp.DBCode != null && mdp.DBCode.length() > 0) {
						try {
							vv = RS.Get(j+1);
							ok = true;
						}
						catch (Exception e) {}
					}
				}
				if (ok) {
					if (mdp.Transformation < 2) {
						d.SetPropDirect(i, vv);
						j++;
					}
					else {
						if (!UseRecord(mdp)) {
							d.SetPropDirect(i, Glb.GetTD(vv, mdp.Transformation, mdp.TrFormat, mdp.TrOffset, mdp.MaxLength));
							j++;
						}
					}
				}
			}
		}
		else {			
			for (ListIterator i=ColAss.listIterator(); i.hasNext(); ) {
				Integer	v = (Integer) i.next();
				int	vv = (v.intValue());
				DOMDProp	mdp = MD.GetProp(vv);
				if (mdp.Transformation < 2) {
					d.SetPropDirect(vv, RS.Get(j+1));
					j++;
				}
				else {
					if (!UseRecord(mdp)) {
						d.SetPropDirect(vv, Glb.GetTD(RS.Get(j+1), mdp.Transformation, mdp.TrFormat, mdp.TrOffset, mdp.MaxLength));
						j++;
					}
				}
			}
		}
		for (int i=1; i<=MD.GetNumProp(); i++) {
			DOMDProp	mdp = MD.GetProp(i);
			if (UseRecord(mdp)) {
				if (mdp.RecordIdxProp == 0)
					mdp.RecordIdxProp = d.GetPropertyIndex(mdp.TrFormat, false, false, true, false);
				if (mdp.RecordIdxProp > 0) 
					d.SetPropDirect(i, Glb.GetTD(d.GetPropByIndex(mdp.RecordIdxProp), mdp.Transformation, mdp.TrFormat, mdp.TrOffset, mdp.MaxLength));
			}
		}
		if ((MD.Services & 0x40) != 0) {
			int LoadTimeIdx = d.GetPropertyIndex("DO_LOADTIME", false, true);
			if (LoadTimeIdx > 0) 
				d.SetPropDirect(LoadTimeIdx, IDL.Now());
		}
	}

	private static String GetTIExpr(String Alias, DOMDProp mdp, boolean bLike, int DBType)
	{
		if (mdp.Transformation < 2 || (mdp.Transformation == 2 && bLike)) {
			return Alias + mdp.DBCode;
		}
		else {
			String	s = "";
			if (Glb.ClassDB(DBType) == 408)
				s = "dbo.";
			s += "GetTD";
			switch (Glb.ClassDT(mdp.DataType)) {
				case 1:
					s += "N";
					break;
				case 2:
					s += "D";
					break;
				default:
					s += "C";
					break;
			}
			s += "(" + Alias;
			if (UseRecord(mdp))
				s += mdp.TrFormat;
			else {
				if (DBType == 4096)
					s += "CHAR(";
				s += mdp.DBCode;
				if (DBType == 4096)
					s += ")";
			}
			s += "," + mdp.Transformation + ",'" + mdp.TrFormat + "'," + mdp.TrOffset + "," + mdp.MaxLength + ")";
			return s;
		}
	}

	private static boolean UseRecord(DOMDProp mdp)
	{
		return (mdp.Transformation == 6 || mdp.Transformation == 3);
	}

	private static LinkedList GetDOBase(DOMDObj DS)
	{
		return GetDOBase(DS, true);
	}
	
	private static LinkedList GetDOBase(DOMDObj DS, boolean dir)
	{
		LinkedList	DocMD = new LinkedList();
		while (DS != null) {
			if (dir)
				DocMD.add(0, DS);
			else
				DocMD.add(DS);
			DS = DS.BaseMD;
		}
		return DocMD;
	}
	
	private static String GetPropExpr(DOMDProp mdp, IDDocument Doc, LinkedList DocMD)
	{
		return GetPropExpr(mdp, Doc,  DocMD, true);
	}

	private static String GetPropExpr(DOMDProp mdp, IDDocument Doc, LinkedList DocMD, boolean applyTI)
	{
		String	ris = Doc.GetDBExpr(mdp.Index);
		if (ris.length() == 0 && mdp.DBCode != null && mdp.DBCode.length() > 0) {
			int	imd = 0;
			DOMDObj	d = (DOMDObj) DocMD.get(0);
			while (d.GetNumProp() < mdp.Index) d = (DOMDObj) DocMD.get(++imd);
			String	alias = (DocMD.size()==1)?"":d.DBCode + ".";
			if (applyTI)
				ris = GetTIExpr(alias, mdp, true, d.GetDBType());
			else
				ris = alias + mdp.DBCode;
		}
		return ris;
	}

	private static String GetFromList(Object MainFrm, LinkedList DocMD, StringBuffer SQL, int QryType)
	{
		IWebEntryPoint w = MainFrm instanceof IWebEntryPoint?(IWebEntryPoint) MainFrm:null;
		int				imd = 0;
		DOMDObj		d = (DOMDObj) DocMD.get(imd);
		StringBuffer	jc = new StringBuffer();
		boolean	addFrom = true;
		for (imd = 0; imd < DocMD.size(); imd++) {
			d = (DOMDObj) DocMD.get(imd);
			if (d.DBCode != null && d.DBCode.length() > 0) {
				String	code = d.DBCode;
				if (d.TableSubst && w != null) {
					if (imd == 0)
						code = w.TableSubst("", "", d.DBCode, 0, QryType);
					else 
						code = w.TableSubst(((DOMDObj) DocMD.get(imd-1)).DBCode, "inner join", d.DBCode, 0, QryType);
					if (code.equals(d.DBCode) == false)
						code += " " + d.DBCode;
				}
				if (addFrom) {
					SQL.append(" from " + code);
					addFrom = false;
				}
				else
					SQL.append(", " + code);
			}
		}
		if (DocMD.size()>1) {
			for (int ji=1; ji<DocMD.size(); ji++) {
				DOMDObj	jd = (DOMDObj) DocMD.get(ji);
				if (jd.DBCode != null && jd.DBCode.length() > 0) {
					imd = 0;
					d = (DOMDObj) DocMD.get(imd);
					for (int i=1; i<=jd.GetNumProp(); i++) {
						DOMDProp mdp = jd.GetProp(i);
						if (mdp.PK && i <= jd.BaseProps && mdp.DBCode != null && mdp.DBCode.length() > 0) {
							String	z = jd.GetFieldConversion(i);
							if (z != null) {
								while (d.GetNumProp() < i) d = (DOMDObj) DocMD.get(++imd);		
								if (jc.length() > 0)
									jc.append(" and ");
								jc.append(jd.DBCode);
								jc.append(".");
								jc.append(z);
								jc.append(" = ");
								jc.append(d.DBCode);
								jc.append(".");
								jc.append(mdp.DBCode);
							}
						}
					}
				}
			}
		}
		return jc.toString();
	}

	public static IDDocument GetLinkedDocument(IDDocument Doc, boolean flCache, String Doc1, String Doc2, String Doc3, String Doc4, String Doc5)
	{
		DOMDObj		MD = Doc.GetMD();
		DTTEngine	dtt = GetDTT(Doc);
		//
		int		np = -1;
		try {
			np = Integer.parseInt(Doc1);
		}
		catch (Exception e) {}
		if (np == -1) {
			for (int i=1; i<=MD.GetNumProp(); i++) {
				DOMDProp	MDP = MD.GetProp(i);
				if (MDP.LinkedDoc != null && MDP.LinkedDoc.GetDocumentClass().equals(Doc1)) {
					np = i;
					break;
				}
			}
		}
		else
			Doc1 = MD.GetProp(np).Name;
		//
		if (np == -1) {
			if (dtt != null) 
				dtt.AddMsg(2, "", 209, "DO.GetLinkedDocument", Doc.GetName(1) + ": cannot find the linked document requested (" + Doc1 + ")");
			return null;
		}
		DOMDLinkedDoc	LDM = MD.GetProp(np).LinkedDoc;
		if (LDM == null) {
			if (dtt != null) 
				dtt.AddMsg(2, "", 209, "DO.GetLinkedDocument", Doc.GetName(1) + ": no linked document cannot defined for property " + MD.GetProp(np).Name);
			return null;
		}		
		IDDocument	LD = Doc.CreateDocument(LDM.GetDocumentClass());
		if (LD == null) {
			if (dtt != null) 
				dtt.AddMsg(2, "", 209, "DO.GetLinkedDocument", Doc.GetName(1) + ": cannot create the linked document requested (" + LDM.GetDocumentClass() + ")");
			return null;
		}		
		for (int i=0; i<LDM.GetNumProp(); i++) 
			LD.SetPropByIndex(LDM.GetSrcProp(i), Doc.GetPropByIndex(LDM.GetDstProp(i)));
		if (flCache)
			LD.LoadLookupValues();
		else {
			try {
				LD.LoadFromDB(0);
			}
			catch (Exception e) {}
		}
		if (LD.Loaded() == false) {
			if (dtt != null) 
				dtt.AddMsg(2, "", 209, "DO.GetLinkedDocument", Doc.GetName(1) + ": cannot load the linked document (see previous messages)");
			return null;
		}
		if (Doc2 == null)
			return LD;
		else {
			if (dtt != null) 
				dtt.AddMsg(3, "", 209, "DO.GetLinkedDocument", Doc.GetName(1) + ": " + Doc1 + " linked document loaded. Now searching for the next one (" + Doc2 + ")");
			return GetLinkedDocument(LD, flCache, Doc2, Doc3, Doc4, Doc5, null);
		}
	}
	
	public static void ReleasePendingLocks(IWebEntryPoint MainFrm)
	{
		try {
			MainFrm = MainFrm.GetApplication();
			LinkedList locks = (LinkedList)MainFrm.getClass().getField("PendingLocks").get(MainFrm);
			synchronized(locks) {
				if (locks.size() > 0) {
					MainFrm.getDTTObj().AddMsg(3, "", 1, "MainFrm.ReleasePendingLocks", "Release of " + locks.size() + " pending locks");
					for (int i=0; i<locks.size(); i++) {
						IDDocument doc = IDDocument.GetFromDNA((IDVariant)locks.get(i), true, 0, MainFrm, MainFrm.getIMDB(), false);
						doc.set_Locked(true);
						MDOInit.Terminate(doc);
					}
					locks.clear();
				}
			}
		}
		catch (Exception e) {}	
	}
	
	public static boolean ResumeDocSync(IDDocument Doc)
	{
		if ((Doc.GetMD().Services & 0x200) != 0) {
			SyncService ss = GetSyncObj(Doc);
			if (ss != null)
				return ss.ResumeDocSync(Doc);
		}
		return true;
	}

}
