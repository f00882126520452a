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

public class MDOInit implements java.io.Serializable {

    /**
     * Error codes are negative and are embedded in exception text as "ERR <code>: ...".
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
     * The service flags are single bits and combine as a mask, e.g. SERV_DOCID | SERV_LOCKING =
     * 65.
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
     * The query kind is passed to OnSQLQuery and AfterSQLQuery so handlers can tell queries apart.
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
     * Returns null when the main form is not an IWebEntryPoint, so every trace call checks for
     * null first.
     */
    private static DTTEngine GetDTT(IDDocument Doc) {
        Object w = Doc.GetMainFrm();
        if (w != null && w instanceof IWebEntryPoint) {
            return ((IWebEntryPoint) w).getDTTObj();
        } else {
            return null;
        }
    }

    private static RTCEngine GetRTC(IDDocument Doc) {
        Object w = Doc.GetMainFrm();
        if (w != null && w instanceof IWebEntryPoint) {
            return ((IWebEntryPoint) w).getRTCObj();
        } else {
            return null;
        }
    }

    /**
     * Requires the concrete WebEntryPoint class, not just the interface.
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
     * ChildLevel is how many collection levels below this document are also marked. 0 means only
     * this document, and 2 means children and grandchildren.
     */
    public static void SetOriginal(IDDocument Doc, int ChildLevel) {
        // This method is used to remember that the current doc's content is
        // the content as loaded from the db: it will be used while updating the db
        // to decide which fields have changed
        DOMDObj MD = Doc.GetMD();

        Doc.ResetOrigValues();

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
                // PurgeDeleted runs after every child has been marked original, so deleted
                // children are discarded rather than kept as pending deletions.
                Doc.GetCollByIndex(i).PurgeDeleted();
            }
        }
    }

    public static void RestoreOriginal(IDDocument Doc, int ChildLevel) {
        // This method is used to restore the document's content as previously saved with a
        // SetOriginal
        Doc.StopEvents();
        DOMDObj MD = Doc.GetMD();
        for (int i = 1; i <= MD.GetNumProp(); i++) { // restore all the porperties
            // Only properties whose value differs from the saved one are written, so the UI is
            // flagged as modified only when something actually changes.
            if (!Doc.GetPropOrigValue(i).equals(Doc.GetPropByIndex(i))) {
                Doc.SetUIModified();
                Doc.SetPropDirect(i, Doc.GetPropOrigValue(i));
            }
        }
        Doc.ResetOrigValues();

        // A document moved to another collection goes back to the one it had at SetOriginal. A
        // failure to add it back is swallowed, so the rest of the restore still runs.
        if (Doc.OldParentCollection() != null && Doc.OldParentCollection() != Doc.ParentCollection()) {
            try {
                Doc.OldParentCollection().Add(Doc);
            } catch (Exception e) {
                // ignored
            }
        }

        Doc.set_Updated(false);
        // A document that was inserted since the last SetOriginal never existed in the database,
        // so undoing it means marking it deleted. The PurgeDeleted call on the parent's collection
        // then drops it.
        if (Doc.Inserted()) {
            Doc.set_Deleted(true);   // allora la cancello, visto che non doveva essere inserita
        } else {
            Doc.set_Deleted(false);
        }
        Doc.set_Inserted(false);
        if (ChildLevel > 0) {  // the same for all the children
            for (int i = 1; i <= MD.GetNumColl(); i++) {
                // The children are iterated over a copy because a child's RestoreOriginal can add
                // that child back to its old parent collection, which may be this very collection.
                // Changing the live list during iteration would break the iterator.
                LinkedList cl = new LinkedList(Doc.GetCollByIndex(i).GetCollection());
                ListIterator it = cl.listIterator();
                while (it.hasNext()) {
                    IDDocument d = (IDDocument) it.next();
                    d.RestoreOriginal(ChildLevel - 1);
                }
                Doc.GetCollByIndex(i).PurgeDeleted();
            }
        }
        Doc.ClearErrors();
        Doc.StartEvents();

    }

    public static void LoadFromDB(IDDocument Doc, int ChildLevel) throws Exception {
        LoadFromDB(Doc, ChildLevel, false);
    }

    public static void LoadFromDB(IDDocument Doc, int ChildLevel, boolean IsLookup) throws Exception {

        // An inserted document has no database row yet, so loading is refused with a trace message
        // instead of an exception.
        if (Doc.Inserted()) {
            if (GetDTT(Doc) != null) {
                GetDTT(Doc).AddMsg(2, "", 208, "DO.LoadFromDB", Doc.GetName(1) + ": cannot load an inserted document");
            }
            return;
        }
        
        DOMDObj MD = Doc.GetMD();

        IDWebService remote = Doc.GetRemote();

        // With a remote service, the document travels as XML and the remote result replaces its
        // content. ClassName is the text after the first dot of RemoteType, e.g. "App.Customer"
        // gives "Customer".
        if (remote != null) {
            // remote execution
            String XMLDoc = SaveToXML(Doc, false, "", 0, null, null, true);
            IDVariant XMLDocRes = new IDVariant("");
            String ClassName;
            MD.RemoteType.substring(0, MD.RemoteType.indexOf("."));
            ClassName = MD.RemoteType.substring(MD.RemoteType.indexOf(".") + 1);
            remote.ID_DOExecute(XMLDoc, "LoadFromDB", ClassName, new Object[]{new Integer(ChildLevel)}, true, XMLDocRes);

            LoadFromXML(Doc, XMLDocRes.stringValue(), false);
            return;
        }

        // A service connector takes over the whole load. BeforeLoad and the DB query are then
        // skipped.
        IOTConnector connector = Doc.GetServiceConnector();
        if (connector != null) {
            connector.LoadFromDB(Doc, ChildLevel);
            return;
        }

        IDVariant skip = new IDVariant();
        // BeforeLoad can cancel the load by setting skip to true.
        Doc.BeforeLoad(skip);
        if (skip.isTrue()) {
            return;
        }

        // The record itself is read only once. Later calls only load missing collections.
        if (!Doc.Loaded()) {
            LinkedList DocMD = GetDOBase(MD);

            IDConnection DBObj = MD.DBObj;
            if (DBObj == null) {
                DBObj = Doc.GetDBObj();
            }

            LinkedList ColAss = new LinkedList();
            String Alias = "";
            IDVariant vAlias = new IDVariant();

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
            // A primary key is used only if every PK property has a value. One empty key (Type 0)
            // drops the whole key match.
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
            if (npk == 0) {
                pkdef = false;
            }
            // The fallback can still leave pkdef false when no column has a value. That is an
            // error only when there is a DB connection.
            if (!pkdef) {
                // no usable primary key: identify the record by every valued column
                WhereClause = new StringBuffer();
                k = "";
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

            // Without a DB connection the query is built but never run, and a trace message is
            // written instead.
            if (DBObj != null && !pkdef) {
                throw new Exception("ERR " + DOERR_OBJNOTDEF + ": " + MD.ObjTag + " Nessun campo valorizzato");
            }

            boolean WCPresent = false;
            StringBuffer SQL;
            String OrderClause = "";
            // A custom master query comes in six parts. The generated key filter is joined after
            // part 2 with " where " if that part is empty, otherwise with " and ". Part 5 is held
            // back as the order clause.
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
                SQL = new StringBuffer("select ");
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

                // GetFromList appends the FROM list to SQL and returns the join conditions. These
                // go first, so the result reads "joins and key".
                String jc = GetFromList(Doc.GetMainFrm(), DocMD, SQL, IsLookup ? 1 : 0);
                if (jc.length() > 0) {
                    if (WhereClause.length() == 0) {
                        WhereClause.append(jc);
                    } else {
                        jc = jc + " and ";
                        WhereClause.insert(0, jc);
                    }

                }

                // An existing filter is parenthesised before the service filter is added, e.g. "(J
                // and K) and F".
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

            // OnSQLQuery may return an extra condition. WCPresent decides whether it is joined
            // with " where " or " and ".
            IDVariant AddWC = new IDVariant();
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
            // The check is case-sensitive, so a query containing "ORDER BY" still gets the order
            // clause appended.
            if ((SQL.indexOf("order by") == -1) && (OrderClause.length() > 0)) {
                SQL.append(OrderClause);
            }

            IDCachedRowSet RS;
            if (DBObj != null) {

                if (GetDTT(Doc) != null) {
                    GetDTT(Doc).AddQuery("DO.LoadFromDB", Doc.GetName(1) + ": loading", "DO.LoadFromDB", 1536, SQL.toString());
                }

                try {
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
                // No row is an error, except during synchronisation. In that case the method
                // returns with the document still not loaded and without calling SetOriginal.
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
                // More than one row means the filter did not identify a single record, which
                // happens with the all-valued-columns fallback.
                if (RS.RecordCount() > 1) {
                    throw new Exception("ERR " + DOERR_OBJMULDEF + ": " + MD.ObjTag + " Can not identify the object");
                }
                Doc.StopEvents();

                LoadDocProp(Doc, ColAss, RS);

            } else {
                if (GetDTT(Doc) != null) {
                    GetDTT(Doc).AddMsg(3, "", 210, "DO.LoadFromDB", Doc.GetName(1) + " (" + MD.ObjTag + "): not loaded because the class is not linked to a DB table");
                }
            }
            // The state just read becomes the baseline that later updates compare against.
            Doc.SetOriginal();
        }
        // cycling through collections

        boolean[] WasLoaded = new boolean[MD.GetNumColl() + 1];  // primo elemento indice 1
        for (int i = 1; i <= MD.GetNumColl(); i++) {
            WasLoaded[i] = Doc.GetCollByIndex(i).Loaded();
        }
        // ndl is true when at least one non-transient collection was not loaded before this call.
        boolean ndl = Doc.LoadChildrenFromDB(ChildLevel);
        // On a first load, AfterLoad gets FALSE. On a reload, AfterLoad gets TRUE only if some
        // collection was newly loaded, and it is passed only those collections.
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

    public static boolean LoadChildrenFromDB(IDDocument Doc, int ChildLevel) throws Exception {
        DOMDObj MD = Doc.GetMD();

        boolean ris = false;

        if (ChildLevel > 0) { // starts with children
            for (int i = 1; i <= MD.GetNumColl(); i++) {
                // Transient collections are never loaded from the database. Loaded collections are
                // still passed to LoadCollectionFromDB, but they do not count toward the return
                // value.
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

}
