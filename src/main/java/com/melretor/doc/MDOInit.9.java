package com.melretor.doc;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.XMLDoc;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;
import com.melretor.ws.IDWebService;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

public class
MDOInit
implements java.io.Serializable
{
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
		// ClassName is the text after the first dot of RemoteType.
		String ClassName = MD.RemoteType.substring(MD.RemoteType.indexOf(".")+1);
		StringBuffer Params = new StringBuffer();
		if (VisibleColumns != null)
		{
			// Visible columns are joined with "|": A and B give "A|B".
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
	// OnGetValueSource may fill RS itself and set skip. The database is then not queried, and RS
	// is only moved to its first row.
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
	// Only the first key property is selected. The break skips any further key properties.
	for (i = 1; i <= MD.GetNumProp  (); i++)
	{
		mdp = MD.GetProp (i);
		if (!mdp.PK)
			continue;
		SQL.append (GetPropExpr (mdp, Doc, DocMD)); 
		// The alias keeps every result column named by ObjTag even when DBCode differs.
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
				// With a column list, each property whose ObjTag matches a listed name, ignoring
				// case, is selected. Without one, only the first DescribeRow property is added
				// after the key.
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
	// SQLText[0] flags a master query. Slots 1 to 4 are appended in order, slot 2 is its where
	// text, and slot 5 is held back as the order clause so extra conditions come before it.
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
	// Every property holding a value (Type not 0) adds an equality filter joined by the current
	// keyword.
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
			// Rewinding before the copy makes RS start at the first row.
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
			// A failed query is reported and not rethrown, so RS keeps whatever it held before.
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
	// With no key property an empty value is returned.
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
		 	// Descriptions are joined with " - ": "Rossi" and "Mario" give "Rossi - Mario".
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
		for (int i=0; i < FixedProp.size(); i++)
			FixedPropXML += ((Integer)FixedProp.get(i)).intValue () + ",";
		Object [] MultiRes = (Object [])remote.ID_DOExecute(XMLDoc, "GetLKE",ClassName, new Object [] {FixedPropXML}, false, XMLDocRes);
		// The remote result holds the try count, the nullv value as an integer and the row set
		// XML, in that order.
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

	// Starting at -1 makes the first try passed to OnGetLKE number 0.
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
		// The row set is closed before each try, so rows found after OnGetLKE were supplied by the
		// handler on this try.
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
			 	// The database is queried only when this try builds SQL text different from the
			 	// last query run, so repeated text costs no second query.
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
							// The limit is one above the allowed row count: with the default of 30
							// the query may return 31 rows.
							DBObj.MaxRows = maxLookupRows + 1;
							
							if (RS.pQuery != null)
							{
							 	if (RS.pQuery.Parent != null)
							 	{
							 		for (i = 0; i < RS.pQuery.Parent.UFields(); i++)
							 		{
							 			if (RS.pQuery.Parent.bFields(i).IdxPanel == RS.pQuery.Index)
							 			{
							 				// A panel field whose IdxPanel matches this query's
							 				// index replaces that limit with its own maxLKERows
							 				// plus one.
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
		// While skip stays set, only this check ends the loop: it returns after tries 0 to 101.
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

}
