/*
 * Holds the metadata of one document class: property and collection descriptors, database and
 * service settings, a list of check queries, tag values and field-name conversions. Property and
 * collection positions are one-based and continue after those of an optional base object, so the
 * first BaseProps positions belong to BaseMD and the object's own entries follow. Lookups by tag,
 * database code or IoT code search the local list first and then fall back to BaseMD. SetNumProp
 * and SetNumColl must run before any other call on those lists, because the arrays start out null.
 */
package com.melretor.doc;

import com.melretor.IDConnection;
import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;

final public class DOMDObj implements Serializable
{
public String ObjTag;			//ID
public String ObjGUID;
public String ObjIcon;			//NOME ICONA
public String DBCode;			//CODE
public String SequenceCode;
public String RemoteType;
public String UIName;
public String FormName;
public String Concept;
public int    Services				=0;

public int		 BaseProps			=0;
public int		 BaseColls			=0;

/**
 * Own properties only, stored zero-based; a public position equals the array slot plus one plus
 * BaseProps.
 */
DOMDProp[]		PropList;
DOMDColl[]		CollList;
public DOMDObj	BaseMD				=null;

public int	DocIDIdx			=0;
public boolean				NotifyOnChange				=false;
public boolean				FastResync					=false;
public boolean				TableSubst					=false;

public transient IDConnection DBObj;
public   	int				DBType				=0;
public		String			DBSchema;

private HashMap			TagMap				=null;
private HashMap			FieldMap			=null;

LinkedList		QueryList			=new LinkedList();

// Web API support
public String WebApiMethods					="";
public String ServiceEndpoint				=null;

// IoT support
public String   IOTCode						="";
public String   IOTMethods					="";

// OData support
public String ODataEntitySet	= "";
public String ODataNamespace	= "";
public boolean ODataWithEtag	= false;

public void SetNumProp(int n)
{
  PropList = new DOMDProp[n];
}

public int GetNumProp()
{
  // Counts inherited and own properties together, e.g. 3 base and 2 own give 5.
  return PropList.length + BaseProps;
}

public void  SetProp(int n, DOMDProp MDP)
{
  // n is the one-based local position, without the BaseProps offset that GetProp applies.
  PropList[n - 1] = MDP;
}

public DOMDProp GetProp(int n)
{
  // Positions up to BaseProps go unchanged to the base object: with BaseProps 3, GetProp(2) is
  // delegated while GetProp(5) reads PropList[1]. Positions outside both ranges return null.
  if (BaseMD != null && n - BaseProps < 1)
	return BaseMD.GetProp(n);

  n = n - BaseProps;

  if (n < 1 || n > PropList.length)
	return null;

  return PropList[n - 1];
}

public int GetPropIndex(String PropName)
{
  // Returns the global position, so a match in slot 0 with 3 base properties yields 4; entries
  // with a null ObjTag are skipped, and -1 means neither this object nor any base has the tag.
  for (int i = 0; i < PropList.length; i++)
    if (PropList[i].ObjTag != null && PropList[i].ObjTag.equals(PropName))
      return (i + 1 + BaseProps);

  if (BaseMD != null)
    return BaseMD.GetPropIndex(PropName);

  return -1;
}

public int GetDBCodeIndex(String DBCode)
{
  for (int i = 0; i < PropList.length; i++)
    if (PropList[i].DBCode != null && PropList[i].DBCode.equals(DBCode))
      return (i + 1 + BaseProps);

  if (BaseMD != null)
    return BaseMD.GetDBCodeIndex(DBCode);

  return -1;
}

// IoT support

public int GetIOTCodeIndex(String IOTCode)
{
  for (int i = 0; i < PropList.length; i++)
    if (PropList[i].IOTCode != null && PropList[i].IOTCode.equals(IOTCode))
      return (i + 1 + BaseProps);

  if (BaseMD != null)
    return BaseMD.GetIOTCodeIndex(IOTCode);

  return -1;
}

public void SetNumColl(int n)
{
  CollList = new DOMDColl[n];
}

public int GetNumColl()
{
  return CollList.length + BaseColls;
}

public void SetColl(int n, DOMDColl MDC)
{
  CollList[n - 1] = MDC;
}

public DOMDColl GetColl(int n)
{
  // Same offset rule as GetProp, counted with BaseColls.
  if(BaseMD!=null && n-BaseColls<1) return BaseMD.GetColl(n);

  n=n - BaseColls;

  if (n < 1 || n > CollList.length)
	return null;

  return CollList[n - 1];
}

public synchronized void SetTag(IDVariant tag, IDVariant valore)
{
  // The map is created on first use and keyed by the tag's string value, so two tags with equal
  // strings overwrite each other.
  if (TagMap == null)
    TagMap = new HashMap();

  TagMap.put(tag.stringValue(), valore);
}

public synchronized IDVariant GetTag(IDVariant tag)
{
  if (TagMap != null)
  {
	IDVariant v = (IDVariant) TagMap.get(tag.stringValue());

	if (v != null)
	  return v;
  }

  // A missing tag yields a new empty IDVariant rather than null.
  return new IDVariant();
}

public int GetDBType()
{
  // Only a positive DBType counts as set; zero or below falls back to the base chain, ending at 0.
  if (DBType > 0)
	return DBType;

  if (BaseMD != null)
	return BaseMD.GetDBType();

  return 0;
}

public void AddQuery(String ID, String Tag, String Query, String MsgText, int QryType)
{
  DOMDQuery q = new DOMDQuery();

  q.ID = ID;
  q.Tag = Tag;
  q.Query = Query;
  q.MsgText = MsgText;
  q.QryType = QryType;
  // Init derives NeedRecord and splits DocDipName out of MsgText, so it has to run after those
  // fields are filled.
  q.Init();

  QueryList.add(q);
}

public int GetNumQueries()
{
  return QueryList.size();
}

public DOMDQuery GetQuery(int n)
{
  // Queries are numbered from 1 in insertion order; anything outside that range gives null.
  if (n < 1 || n > QueryList.size())
	return null;

  return (DOMDQuery) QueryList.get(n - 1);
}

public void AddFieldConversion(int Idx, String FieldName)
{
  if (FieldMap == null)
    FieldMap = new HashMap();

  // One name per index; a later call with the same Idx replaces the earlier name.
  FieldMap.put(new Integer(Idx), FieldName);
}

public String GetFieldConversion(int Idx)
{
  // Null both when no conversion was ever added and when Idx has none.
  if(FieldMap == null)
    return null;

  return (String) FieldMap.get(new Integer(Idx));
}
}
