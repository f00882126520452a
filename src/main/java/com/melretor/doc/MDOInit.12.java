package com.melretor.doc;

import com.melretor.DTTEngine;
import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.is.Glb;
import com.melretor.ws.IDWebService;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Static helpers behind document services, chosen by bits of DOMDObj.Services: 4 attachments, 8
 * comments, 0x10 company/domain filter, 0x20 authorization level, 0x40 locking and load time, 0x80
 * logical deletion, 0x200 sync.
 */
public class MDOInit implements Serializable
{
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
	
	/**
	 * Builds the extra WHERE text for the filter services, joined with " and ". Example: CompanyID
	 * "A", no DomainID, no other bits gives "((CF = 'A' or SF < 30))". Returns "" when no bit
	 * applies or the main form is not an IWebEntryPoint.
	 */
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
		// New or already locked documents need no further lock.
		if (Doc.Inserted())
			return true;
		if (Doc.Locked()) 
			return true;
		DOMDObj MD = Doc.GetMD();
		if ((MD.Services & 0x40) != 0) {
			IDWebService	remote = Doc.GetRemote();
			if (remote != null) {
				// Remote locking sends the whole document as XML; the class name is the text after
				// the first dot, so "Svc.Order" gives "Order".
				String XMLDoc = SaveToXML(Doc, false, "", 9999, null, null, true);
				IDVariant	XMLDocRes = new IDVariant("");
				// fails when RemoteType has no service prefix
				MD.RemoteType.substring(0, MD.RemoteType.indexOf("."));
				String	ClassName = MD.RemoteType.substring(MD.RemoteType.indexOf(".")+1);
				return ((Boolean) remote.ID_DOExecute(XMLDoc, "GetLock", ClassName, new Object[]{new Integer(ParentLevel), UserInfo, LockInfo.stringValue()}, true, XMLDocRes)).booleanValue();
			}
			else {
				if (Doc.GetDocHelper() != null) {
					// Starts TRUE, so a helper that leaves the result alone grants the lock; the
					// flag is set only on success.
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
		// Without a lock service the request moves up to the parent while ParentLevel stays above
		// zero.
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
				// A local release of a document not locked here reports false.
				if (!Doc.Locked())
					return false;
				if (Doc.GetDocHelper() != null) {
					// The flag is cleared before the helper runs, so it stays cleared even if the
					// helper throws.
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

	/**
	 * With ColAss null, columns are matched by ObjTag, then DBCode. With an empty list they are
	 * read in order, one per property with a DBCode. Otherwise ColAss lists property indexes in
	 * column order. j counts columns consumed.
	 */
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
						// Record-based properties take no column; they are filled from another
						// property in the loop below.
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
		// Runs after all columns are read, since the source property must already hold its value.
		for (int i=1; i<=MD.GetNumProp(); i++) {
			DOMDProp	mdp = MD.GetProp(i);
			if (UseRecord(mdp)) {
				// 0 means not yet resolved; the found index is kept in the shared metadata for
				// later loads.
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

	/**
	 * Returns the bare column when no transformation applies, else a call such as
	 * GetTDC(T.COL,4,'X',0,10) for alias "T.", column COL, transformation 4, format X, offset 0,
	 * length 10.
	 */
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
			// Record-based transformations read the column named in TrFormat instead of the
			// property's own.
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
	
	/**
	 * With dir true the deepest base comes first and the given object last, the order the index
	 * walks below rely on.
	 */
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

	/**
	 * Property indexes run through the base chain in order, so the owning table is the first whose
	 * GetNumProp reaches the index. A single-table chain gets no alias.
	 */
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

	/**
	 * Appends the FROM list to SQL and returns the join conditions linking each derived table's
	 * key fields to the owning table; "" for a single table.
	 */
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
					// A substituted table keeps the original name as its alias.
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
						// Only key properties inherited from a base with a field conversion
						// produce a join term.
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

	/**
	 * Doc1 is either a property index or a linked document class. Doc2..Doc5 continue the chain,
	 * each step loading from the previous result. Any failure logs a message and returns null.
	 */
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
		// Copies the key values from the source document into the new one before loading.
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
	
	/**
	 * Releases every lock queued on the application object's PendingLocks list. Any exception
	 * stops the loop and the list is then not cleared.
	 */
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
						// Marked locked so Terminate treats the rebuilt document as holding the
						// lock.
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
		// Documents without the sync service, or with no sync object, count as resumed.
		if ((Doc.GetMD().Services & 0x200) != 0) {
			SyncService ss = GetSyncObj(Doc);
			if (ss != null)
				return ss.ResumeDocSync(Doc);
		}
		return true;
	}
}
