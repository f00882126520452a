/*
 * Describes one document property: its identity, database code, key and link flags, nullability,
 * display and editing flags, data type and size, formatting hints, transformation settings and IoT
 * and OData codes. Extra tag values live in a map created on first write and keyed by the tag's
 * string form; reading a missing tag returns an empty IDVariant instead of null.
 */
package com.melretor.doc;

import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.HashMap;

public final class  DOMDProp implements Serializable
{

public int		Index							=0;

public String	ObjTag;
public String		DBCode									="";

public int		RemoteIndex						=0;

public boolean	PK								=false;
public boolean	FK								=false;

/**
 * Names the other document class and the paired property indexes for this link; null when the
 * property has no link.
 */
public DOMDLinkedDoc		LinkedDoc				=null;

public boolean 	Nullable						=true;
public boolean	Counter							=false;
public boolean	DescribeRow						=false;

public boolean	Transient						=false; // true if it's a transient property
public boolean	Visible							=false; // true if it should be shown in gui
public boolean  ReadOnly						=false; // true if it is not editable in gui
public boolean	HasDefault						=false;
public int     	IsUnicode						=0;
public int		DataType						=0;
public int		MaxLength						=0;
public int 		vScale							=0;
public String 		Name;
public String 		UIName;
public String 		GUID;
public String		Concept;
public int     ExtPropIdx                       =0;
public String Mask;
public String	IDList;
public String	Lookup;
public String 		DTString;
public String Domain;
public String Group;

public int		Transformation					=0;

public String		TrFormat					=null;
public int     	TrOffset 					=0;

public int		RecordIdxProp					=0;

private HashMap			TagMap					=null;

public String			IOTData					="";
public String 			IOTCode					="";
public String 		ODataType					="";

    /**
     * Synchronized so that concurrent first writes cannot each create a separate map and lose
     * values.
     */
    public synchronized void SetTag(IDVariant tag, IDVariant valore)
{
	if(TagMap==null) TagMap=new HashMap();
	TagMap.put(tag.stringValue(),valore);
}

public synchronized IDVariant GetTag(IDVariant tag)
{
	if(TagMap!=null)
	{
		IDVariant 									v=(IDVariant)TagMap.get(tag.stringValue());
		if(v!=null) return v;
	}
	return new IDVariant();
}
}
