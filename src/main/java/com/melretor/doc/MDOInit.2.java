package com.melretor.doc;
import com.melretor.IDArray;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLDoc;
import com.melretor.is.Glb;
import com.melretor.ws.IDWebService;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * metadati degli oggetti interfaccia
 */
public class MDOInit implements java.io.Serializable {


	/**
	 * Carica dal DB la collezione di indice <code>idx</code> del documento
	 */
	static public void LoadCollectionFromDB(IDDocument Doc, int ChildLevel, int idx) throws Exception {
		IDCollection c = Doc.GetCollByIndex(idx);
		// A collection whose parent is only inserted has no rows in the DB yet, so loading is
		// refused with a message.
		if (c.Parent() != null && c.Parent().Inserted()) {
			if (GetDTT(c.Parent()) != null)
				GetDTT(c.Parent()).AddMsg(2, "", 208, "DO.LoadCollectionFromDB",
						c.Parent().GetName(1) + ": cannot load a collection belonging to an inserted document");
			return;
		}
		if (!c.Loaded()) {
			c.Clear();

			DOMDObj MD1 = Doc.GetMD();
			DOMDColl MDC = MD1.GetColl(idx);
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
				// RemoteType must be in the form "namespace.Class". It is split at the first dot.
				String ns = MD1.RemoteType.substring(0, MD1.RemoteType.indexOf("."));
				String ClassName = MD1.RemoteType.substring(MD1.RemoteType.indexOf(".") + 1);
				remote.ID_DOExecute(XMLDoc, "LoadCollectionFromDB", ClassName,
						new Object[] { new Integer(ChildLevel), new Integer(idx) }, true, XMLDocRes);
				// The reply is read into a fresh document, and only its loaded collections are
				// copied into Doc. If that fails, the whole reply is loaded into Doc.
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

			if (DBObj == null)
				DBObj = DummyDoc.GetDBObj();
			IDVariant skip = new IDVariant();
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
			Doc.GetValueSource(SQLVS, ColAss, c, DummyDoc);
			StringBuffer SQL = new StringBuffer(SQLVS.stringValue());
			boolean WCPresent = false;
			// A non-empty value source is used as the query text unchanged. No PK filter and no
			// collection sort are added to it.
			if (SQLVS.stringValue().length() == 0) {
				for (int i = 0; i < 6; i++)
					SQLText[i] = "";
				DummyDoc.GetMasterQuery(SQLText, vAlias, ColAss);
				if (vAlias.stringValue().length() > 0)
					Alias = vAlias.stringValue() + ".";
				String OrderClause = GetCollSort(DummyDoc, c, MD2.GetDBType(), MD2, Alias);
				String k = "";
				// PKColl and FKColl are paired by position, parent key to child key. A parent key
				// of Type 0 aborts the load.
				for (int i = 1; i <= MDC.PKColl.size(); i++) {
					int p1 = MD1.GetPropIndex((String) MDC.PKColl.get(i - 1));
					int p2 = MD2.GetPropIndex((String) MDC.FKColl.get(i - 1));
					DOMDProp mdp = MD2.GetProp(p2);
					IDVariant v = Doc.GetPropByIndex(p1);
					if (v.Type == 0)
						throw new Exception("ERR -100003: " + MD1.ObjTag + " PK Non Definita");
					WhereClause.append(
							k + "(" + GetPropExpr(mdp, DummyDoc, DocMD) + "=" + Glb.ToSql(v, MD2.GetDBType(), DBObj, mdp.IsUnicode) + ")");
					k = " and ";
				}
				if (SQLText[0].length() > 0) {
					SQL = new StringBuffer();
					// Part 2 is the where part of the master query, and the PK filter is appended
					// after it. Part 5 is used only as a fallback order clause, so the collection
					// sort takes precedence.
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
							// The existing conditions are parenthesized so that an "or" inside
							// them cannot escape the service filter.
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
				DummyDoc.OnSQLQuery(new IDVariant(SQL.toString()), new IDVariant(2L), AddWC);
				// The extra condition from the event is joined with "where" or "and", depending on
				// whether a where clause is already present.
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
					// The event and the trace are notified first, then the error is rethrown to
					// the caller.
					throw e;
				}
				int nr = 0;
				// Parent events stay off during the bulk load and are restarted after the loop.
				if (c.Parent() != null)
					c.Parent().StopEvents();
				// Leaves 10% headroom, for example 110 slots for 100 records.
				c.EnsureCapacity((int) (RS.RecordCount() * 1.1));
				if (!RS.EOF())
					RS.MoveFirst();
				while (!RS.EOF()) {
					IDDocument d = Doc.CreateDocument(MDC.ChildrenName);
					c.Add(d);
					d.StopEvents();
					LoadDocProp(d, ColAss, RS);
					d.SetOriginal();
					// Children are loaded one level less deep than this collection.
					if (ChildLevel > 0)
						d.LoadChildrenFromDB(ChildLevel - 1);
					d.set_Loaded(true);
					d.AfterLoad(IDVariant.FALSE);
					d.MarkAsChanged();
					d.StartEvents();
					RS.MoveNext();
					nr++;
					// The loop stops at MaxRows. When MaxRows is 0, nr is already 1 here, so there
					// is no limit.
					if (nr == c.MaxRows)
						break;
				}
				c.set_Loaded(true);
				// True only when a limit is set and the source had more rows than the limit. With
				// MaxRows 0 the collection is never marked as truncated.
				c.HasMoreElements = RS.RecordCount() > c.MaxRows && c.MaxRows > 0;
				if (c.Parent() != null)
					c.Parent().StartEvents();
			} else {
				// Without a connection the collection is marked loaded and empty, so no further
				// load is attempted.
				c.set_Loaded(true);
				c.HasMoreElements = false;
			}
		} else if (ChildLevel > 0) {
			ListIterator ii = c.GetCollection().listIterator();
			while (ii.hasNext()) {
				IDDocument d = (IDDocument) (ii.next());
				// Inserted children have nothing in the DB to reload.
				if (!d.Inserted())
					d.LoadFromDB(ChildLevel - 1);
			}
		}
	}

	/**
	 *  Restituisce la clausola order by coerente con i criteri di ordinamento definiti per la collezione.
	 */
	static private String GetCollSort(IDDocument Doc, IDCollection Coll, int DBType, DOMDObj MD, String Alias) {
		String OrderClause = "";
		LinkedList DocMD = GetDOBase(MD);
		// At most 16 criteria are used. A negative value means descending order on the property at
		// its absolute index.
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
		DOMDObj MD = Doc.GetMD();
		for (int i = 1; i <= MD.GetNumColl(); i++)
			if (Doc.GetCollByIndex(i) == c) {
				if (!CheckTransient || !MD.GetColl(i).Transient) {
					boolean WasLoaded = c.Loaded();
					LoadCollectionFromDB(Doc, ChildLevel, i);
					// AfterLoad is fired only if this call did the load and the parent's events
					// are not frozen.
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
				// With ChildLevel 0, the value -1 is passed down.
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

}
