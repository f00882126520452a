package com.melretor.doc;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.XMLDoc;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;
import com.melretor.ws.IDWebService;
import java.io.Serializable;
import java.util.LinkedList;

/**
 * Provides class initialization and instantiation services to the IDDocument class.
 */
public class MDOInit implements Serializable {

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
        IDCachedRowSet RS = null;
        int nr = 0;
        DOMDObj MD = Doc.GetMD();

        // When in multi tier with web services, forward the call to the server
        IDWebService remote = Doc.GetRemote();
        // In multi-tier mode, the server performs the load and its result replaces the collection.
        // A null WC is sent as an empty string.
        if (remote != null) {
            String XMLDoc = SaveToXML(Doc, false, "", 0, null, null, true);
            String ModName, ClassName;
            ModName = MD.RemoteType.substring(0, MD.RemoteType.indexOf("."));
            // RemoteType is expected to contain a '.'; the class name is everything after the
            // first one.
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
        Coll.set_imdb(Doc.GetIMDB());

        IDVariant skip = new IDVariant();
        Doc.BeforeLoadCollection(null, Coll, skip);
        // A handler may set skip to bypass the load entirely; the collection is returned as it is.
        if (skip.isTrue()) {
            return Coll.Count();
        }

        // Build a query to get the rows, according to the values of the properties
        IDConnection DBObj = MD.DBObj;
        // The connection of the class metadata takes precedence over the document's own
        // connection.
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
        // A non-empty alias is used as a column prefix, so it gets a trailing '.'.
        if (vAlias.stringValue().length() > 0) {
            Alias = vAlias.stringValue() + ".";
        }

        String OrderClause = GetCollSort(Doc, Coll, MD.GetDBType(), MD, Alias);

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
                            // The leading '§' marker is dropped before the value is interpreted,
                            // so "§!" is treated the same as "!".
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
                                // Space-separated values become an IN list; for example, "12 357
                                // 789" gives (expr IN (12,357,789)).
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
                    // Without QBE, only properties whose variant Type is not 0 are filtered, by
                    // plain equality.
                    if (v.Type != 0) {
                        WhereClause.append(k + "(" + DBExpr + "=" + Glb.ToSql(v, MD.GetDBType(), DBObj, mdp.IsUnicode) + ")");
                        k = " and ";
                    }
                }
            }
        }

        boolean WCPresent = false;
        StringBuffer SQL;
        if (SQLText[0].length() > 0) {
            SQL = new StringBuffer();
            for (int i = 0; i < 6; i++) {
                // In count mode, part 0 (the select list) is replaced by count(*). Part 5 (the
                // order) is never appended inline; it is kept aside as a fallback order clause.
                if (PreCount && i == 0) {  // Substitute "select count" to "select"
                    SQL.append("select count(*) ");
                } else if (i != 5) {
                    SQL.append(SQLText[i]);
                }
                if (i == 5 && OrderClause.length() == 0 && !PreCount) {
                    OrderClause = SQLText[i];
                }
                // The generated filters follow part 2. They start with " where" when the master
                // query has no where part, and with " and" otherwise.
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
            if (PreCount) {
                SQL.append("count(*) ");
            } else {
                int j = 0;
                for (int i = 1; i <= MD.GetNumProp(); i++) {
                    DOMDProp mdp = MD.GetProp(i);
                    // Only properties with a DB code that are not handled by UseRecord appear in
                    // the select list.
                    if (mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)) {
                        if (j > 0) {
                            SQL.append(", ");
                        }
                        j++;
                        SQL.append(GetPropExpr(mdp, Doc, DocMD, false));
                    }
                }
            }

            // GetFromList appends the FROM list to SQL and returns join conditions. These are
            // placed before the property filters.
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
                    // The existing conditions are parenthesized so that the service filter applies
                    // to all of them.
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
            if (!WCPresent) {
                WC = " where " + WC + " ";
            } else {
                WC = " and " + WC + " ";
            }
            // The caller's clause must go before "group by" or it would land outside the WHERE
            // part. The match is case-sensitive and finds only the lowercase text.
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
        // The extension receives a copy of the SQL text, so it cannot rewrite the query. It can
        // only return an extra condition in AddWC, which is then joined with "where" or "and".
        Doc.OnSQLQuery(new IDVariant(SQL.toString()), new IDVariant(3L), AddWC);
        if (AddWC.stringValue().length() > 0) {
            if (!WCPresent) {
                SQL.append(" where ");
            } else {
                SQL.append(" and ");
            }
            int p = SQL.indexOf("group by");
            if (p != -1) {
                SQL.insert(p, AddWC + " ");
            } else {
                SQL.append(AddWC + " ");
            }

        }

        // An order clause is added only if the SQL has none, and never for a count query. The
        // natural sort is used when neither the collection nor the master query supplies one.
        if (SQL.indexOf("order by") == -1 && !PreCount) {
            if (OrderClause.length() == 0) {
                SQL.append(GetNaturalSort(Doc, Alias));
            } else {
                SQL.append(OrderClause);
            }
        }

        if (DBObj != null) {
            if (Coll.MaxRows > 0) {
                // One extra row is fetched beyond MaxRows so that HasMoreElements can tell whether
                // more rows exist. For example, MaxRows 50 fetches up to 51.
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
                // The error is traced and then rethrown, so the caller still sees the failure.
                throw e;
            }

            if (PreCount) {
                // The count is read from column 1 of the first row; an empty result counts as 0.
                if (!RS.EOF()) {
                    RS.MoveFirst();
                    return RS.Get(1).intValue();
                } else {
                    return 0;
                }
            }

            nr = 0;

            // Capacity is reserved 10% above the row count; for example, 200 rows reserves 220
            // slots.
            Coll.EnsureCapacity((int) (RS.RecordCount() * 1.1));

            // Create all the Documents
            if (!RS.EOF()) {
                RS.MoveFirst();
            }
            try {
                IDDocument d;
                while (!RS.EOF()) {
                    d = Doc.CreateDocument(Doc.TypeName());

                    // Events stay stopped while properties and children load, so the loading
                    // itself does not fire change handlers.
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
                    // nr is at least 1 here, so a MaxRows of 0 or less never stops the loop.
                    if (nr == Coll.MaxRows) {
                        break;
                    }
                }
                Coll.set_Loaded(true);
                // HasMoreElements is true only when a limit is set and the DB returned more rows
                // than the limit allows.
                Coll.HasMoreElements = RS.RecordCount() > Coll.MaxRows && Coll.MaxRows > 0;

            } // It is easy to get if Loading Collection by Example goes wrong: let's help the developer adding an exception message
            catch (Exception s) {
                if (GetDTT(Doc) != null) {
                    GetDTT(Doc).AddException("", "DO.LoadCollectionBE", Doc.TypeName() + ": Exception while loading a collection BE", s);
                }

                throw s;
            }

        } else {
            if (GetDTT(Doc) != null) {
                GetDTT(Doc).AddMsg(3, "", 210, "DO.LoadCollectionBE", Doc.GetName(1) + " (" + MD.ObjTag + "): collection not loaded because the class is not linked to a DB table");
            }
            Coll.set_Loaded(true);
            Coll.HasMoreElements = false;
        }
        return Coll.Count();
    }

    /**
     * Builds the where clause (without "where"), the order clause and the alias of a QBE load
     * without running it. The results go into WC, OC and AL. Coll may be null, in which case no
     * collection sort is used.
     */
    public static void GetQBEClauses(IDDocument Doc, IDCollection Coll, boolean UseQBE, IDVariant WC, IDVariant OC, IDVariant AL) {

        String OrderClause = "";
        StringBuffer WhereClause = new StringBuffer();
        String Alias = AL.stringValue();

        // Build a query to get the rows, according to the values of the properties
        DOMDObj MD = Doc.GetMD();
        IDConnection DBObj = MD.DBObj;

        if (DBObj == null) {
            // The false argument is passed through to GetDBObj; the connection is only used to
            // format literal values.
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
            // This assumes part 2 starts with exactly six characters, " where". For example, "
            // where a=1" yields " a=1", which is then joined to the generated filters with "and".
            WhereClause.append(SQLText[2].substring(6));
        }

        WC.set(new IDVariant(WhereClause.toString()));

        // Here the master query's order clause wins over the collection sort. LoadCollectionBE
        // does the opposite and uses part 5 only when the collection sort is empty.
        if (SQLText[5].length() > 0) {
            OrderClause = SQLText[5];
        } else if (OrderClause.length() == 0) {
            OrderClause = GetNaturalSort(Doc, Alias);
        }

        OC.set(new IDVariant(OrderClause));
        AL.set(new IDVariant(Alias));
    }

}
