/*
 * Represents one check query of a document class and turns it into SQL and error messages. Init,
 * run once the fields are filled, sets NeedRecord from QryType and splits a display name off the
 * message. CanByApplied maps each query type to the save phases it belongs to, GetSQL replaces
 * each ~~Name~~ marker with the document's value as a SQL literal, and ApplyTo builds the error
 * text, attaches it to a property or to the document and stores a copy in Doc.LastFailedCheck.
 */
package com.melretor.doc;

import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.is.Glb;
import com.melretor.is.RTCEngine;
import com.melretor.is.WebEntryPoint;

import java.io.Serializable;

public final class DOMDQuery implements Serializable
{
public String ID;
public String Tag;
public String Query;
public String MsgText;
public int	  QryType;
public boolean NeedRecord;
public String DocDipName;
public Exception	OrgEx;

public void Init()
{
	//NeedRecord attribute default
	switch(QryType)
	{
		// Only type 3 sets true; the other known types set false, and an unknown type keeps the
		// current value.
		case 1: NeedRecord = false; break;
		case 2: NeedRecord = false; break;
		case 3: NeedRecord = true; break;
		case 4: NeedRecord = false; break;
		default: break;
	}

	// Calcolo del display name del documento
	int p1 = MsgText.indexOf("§");
	// The § must follow at least one character: "Order§Duplicate code" gives DocDipName "Order"
	// and MsgText "Duplicate code", while a leading § leaves MsgText whole.
	if(p1 > 0)
	{
		DocDipName = MsgText.substring(0, p1);
		MsgText = MsgText.substring(p1 + 1);
	}
	else
		DocDipName = "";
}

public boolean CanByApplied(IDDocument Doc, int Phase)
{
	switch(QryType)
	{
		// Type 1 applies only in phase 1, types 2 and 3 in phases 1 and 2, type 4 only in phase 3.
		case 1: return Phase == 1;
		case 2: return Phase == 2 || Phase == 1;
		case 3: return Phase == 2 || Phase == 1;
		case 4: return Phase == 3;
		default: return false;
	}
}

public String GetSQL(IDDocument Doc, IDConnection DBO)
{
	String s = Query;
	int p1, p2, idx;
	boolean almostOne = false;
	DOMDObj MD = Doc.GetMD();

	while(true)
	{
		// Each pass handles the first pair of ~~ markers; the loop stops when fewer than two
		// remain or the name is not a property (index 0), leaving later markers in the text.
		p1 = s.indexOf("~~");
		p2 = s.indexOf("~~", p1+1);
		if(p1 == -1 || p2 == -1)
			break;

		idx = Doc.GetPropertyIndex(s.substring(p1+2, p2));
		if(idx != 0)
		{
			IDVariant v = Doc.GetPropByIndex(idx);
			// A value whose Type is 0 is written as a null test instead of a literal.
			if(v.Type == 0)
			{
			  // 408: database class that cannot compare a null foreign key
			  if(Glb.ClassDB(DBO.DBType) == 408 &&
			     MD.GetProp(idx).FK)
			    return "";
			  else
			  {
				// Cuts one character before the marker as well, so "A=~~X~~" becomes "A is NULL ",
				// then rescans from the start.
				s = s.substring(0, p1-1) + " is NULL " + s.substring(p2 + 2);
				continue;
			  }
			}
			else
			  almostOne = true;

			s = s.substring(0, p1) + Glb.ToSql(v, MD.GetDBType(), DBO) + s.substring(p2 + 2);
		}
		else
			break;
	}

	// Empty unless at least one marker was filled with a non-null value.
	return almostOne? s : "";
}

public void ApplyTo(IDDocument Doc, Exception Ex, String SQL)
{
	String s = MsgText;
	int p1, p2, idx;

	int propidx = -1;
	DOMDObj MD = Doc.GetMD();
	String ps, z;
	RTCEngine re = null;
	String MsgFmt = "";

	try
	{
		// A WebEntryPoint main frame supplies the RTCEngine used for message constants; any
		// failure here leaves re null and the built-in texts in place.
		Object o = Doc.GetMainFrm();
		if(o instanceof WebEntryPoint)
			re = ((WebEntryPoint) o).RTCObj;
	}
	catch(Exception e)
	{}

	switch(QryType)
	{

		case 1:
		// The |1 and |2 markers stay in the format for IDL.FormatMessage, which receives the
		// expanded text and DocDipName in that order.
		case 2: MsgFmt = "Impossibile salvare il documento perchè ne esiste già un altro con gli stessi dati identificativi (|1)"; break;
		case 3: MsgFmt = "Impossibile salvare il documento perchè esso si riferisce ad un altro documento |2 non presente nel database (|1)"; break;
		case 4: MsgFmt = "Impossibile cancellare il documento perchè ci sono altri documenti |2 che si riferiscono ad esso"; break;
	}
	if(re != null)
		switch(QryType)
		{
			case 1:
			case 2:
				MsgFmt = re.GetConst("9B598652-135D-4680-9968-BD32EA55636B", MsgFmt);
				break;
			case 3:
				MsgFmt = re.GetConst("D06AED6A-84E2-4474-B0DC-AEF9B4A7F572", MsgFmt);
				break;
			case 4:
				MsgFmt = re.GetConst("0B41D50A-1EAD-484B-B1B7-97F4FE484017", MsgFmt);
				break;
		}

	// Leggo tutte le proprietà fra "~~"
	while(true)
	{
		p1 = s.indexOf("~~");
		p2 = s.indexOf("~~", p1+1);
		if(p1 == -1 || p2 == -1)
			break;

		ps = s.substring(p1+2, p2);
		boolean UIName = false;
		// A leading ! asks for the property's UI name instead of its value, and such markers do
		// not count toward the error property; an empty name between markers throws
		// StringIndexOutOfBoundsException here.
		if(ps.charAt(0) == '!')
		{
			UIName = true;
			ps = ps.substring(1);
		}
		idx = Doc.GetPropertyIndex(ps);

		if(idx == 0)
			break;

		// Se nel messaggio ne appare una sola, la uso per la proprietà in errore
		if(!UIName && QryType != 4)
		{
			// propidx stays -1 with no value markers, holds the index when exactly one appears and
			// becomes -2 for two or more; type 4 never sets it, so delete errors always go to the
			// document.
			if(propidx == -1)
				propidx = idx;
			else
				propidx = -2;
		}

		if(UIName)
		{
			DOMDProp MDP = MD.GetProp(idx);
			z = MDP.UIName;
		}
		else
			z = Doc.GetPropByIndex(idx).toString();

		s = s.substring(0, p1) + z + s.substring(p2 + 2);
	}

	z = IDL.FormatMessage(new IDVariant(MsgFmt), new IDVariant(s), new IDVariant(DocDipName)).toString();

	// Exactly one value marker pins the message on that property; otherwise it becomes a
	// document-level error.
	if(propidx > 0)
		Doc.SetPropError(propidx, z);
	else
		Doc.AddDocError(z);
	// The copy carries the SQL that was run, the formatted message and the causing exception; Init
	// is not called, so NeedRecord and DocDipName are copied as they are.
	DOMDQuery q = new DOMDQuery();

	q.Query = SQL;
	q.Tag = Tag;
	q.ID = ID;
	q.NeedRecord = NeedRecord;
	q.MsgText = z;
	q.QryType = QryType;
	q.DocDipName = DocDipName;
	q.OrgEx = Ex;
	Doc.LastFailedCheck = q;
}
}
