/*
 * Wraps a HashMap whose keys are the raw Value objects of IDVariant keys and whose values are
 * IDVariant, IDArray, IDMap or other stored objects. Native Java data entering through the HashMap
 * constructor or Wrap is converted recursively into these wrapper types, and booleans become the
 * shared IDVariant.TRUE and FALSE constants. The typed getters copy or replace values so callers
 * cannot alter the shared constants, and ToJSON walks the same structure to write it out.
 */
package com.melretor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class IDMap implements Serializable {
	private HashMap tbl=new HashMap();
	
	public IDMap() {
		
	}
	
	@SuppressWarnings("unchecked")
	public IDMap(HashMap hm) {
		Iterator i=hm.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			tbl.put(key, Wrap(hm.get(key)));
		}
	}
	
	public int Size() {
		return tbl.size();
	}
	
	@SuppressWarnings("unchecked")
	public boolean ContainsKey(IDVariant Key) {
		return tbl.containsKey(Key.Value);
	}
	
	@SuppressWarnings("unchecked")
	public static IDMap FromEnum(IDVariant[] values, IDVariant[] strings) {
		IDMap m = new IDMap();
		for (int i = 0; i < values.length; i++) {
			m.set_Value(values[i], (i < strings.length ? strings[i]
					: new IDVariant()));
		}
		return m;
	}

	public HashMap GetNative() {
		// Returns the internal table itself, so changes made through it act on this map.
		return tbl;
	}
	
	@SuppressWarnings("unchecked")
	public IDArray GetKeys() {
		IDArray arr = new IDArray();
		Iterator i = tbl.keySet().iterator();
		while (i.hasNext())
			arr.add_Value(IDVariant.convertObject(i.next()));
		return arr;
	}
	
	@SuppressWarnings("unchecked")
	public void set_Value(IDVariant Key, IDVariant value) {
		// Stores a copy, so later changes to value do not reach the map.
		this.tbl.put(Key.Value, new IDVariant(value));
	}

	@SuppressWarnings("unchecked")
	public IDVariant get_Value(IDVariant Key) {
		Object v = tbl.get(Key.Value);
		if (v == null) {
			v = new IDVariant();
		}
		// The shared boolean constants are copied so a caller that modifies the result cannot
		// change them for everyone. Missing keys, and entries that are not IDVariant, read as an
		// empty IDVariant.
		if (v == IDVariant.TRUE || v == IDVariant.FALSE) {
			v = new IDVariant((IDVariant) v);
		}
		if (v instanceof IDVariant) {
			return (IDVariant) v;
		}
		return new IDVariant();
	}
	
	@SuppressWarnings("unchecked")
	public void Remove(IDVariant Key) {
		tbl.remove(Key.Value);
	}
	@SuppressWarnings("unchecked")
	public void Clear() {
		tbl.clear();
	}
	//==============================================================
	@SuppressWarnings("unchecked")
	public void set_Object(IDVariant Key,Object value) {
		tbl.put(Key.Value,value);
	}
	
	public Object get_Object(IDVariant Key) {
		return tbl.get(Key.Value);
	}
	
	public void set_Boolean(IDVariant Key,boolean value) {
		set_Object(Key,Wrap(value));
	}
	
	public static Object Wrap(Object obj) {
		if (obj instanceof IDArray) return obj;
		if (obj instanceof IDMap) return obj;
		if (obj instanceof IDVariant) return obj;
		if (obj instanceof Object[]) return new IDArray((Object[])obj);
		if (obj instanceof HashMap) return new IDMap((HashMap)obj);
		if (obj instanceof Boolean) return ((Boolean)obj).booleanValue() ? IDVariant.TRUE : IDVariant.FALSE;
		IDVariant v = IDVariant.convertObject(obj); 
		// strings enclosed in "?" are kept as they are
		if (v.Type == 5) {
			if (v.stringValue().startsWith("?") && v.stringValue().endsWith("?"))
				return obj;
		}
		return v;
	}
	
	// Maps the stored value's variant type to a data type code
	public static int GetDataType(Object v) {
		// Non-IDVariant entries give 13 and the shared boolean constants give 11; otherwise the
		// variant Type is mapped, for example 3 gives 8 and 4 gives 3, and unlisted types give 0.
		// A boolean stored through set_Value is a copy rather than the constant, so it goes
		// through the Type switch instead.
		int dt = 13;
		if (!(v instanceof IDVariant))
			return dt;
		if (v == IDVariant.TRUE || v == IDVariant.FALSE) {
			dt = 11;
		} else {
			switch (((IDVariant) v).Type) {
			case 1:
				dt = 1;
				break;
			case 2:
				dt = 2;
				break;
			case 3:
				dt = 8;
				break;
			case 4:
				dt = 3;
				break;
			case 5:
				dt = 5;
				break;
			case 6:
				dt = 10;
				break;
			default:
				dt = 0;
				break;
			}
		}
		return dt;
	}

	public IDVariant GetDataType(IDVariant Key) {
		// Looks the key up by its string form, so it finds only entries whose stored key equals
		// that String.
		return new IDVariant(GetDataType(tbl.get(Key.stringValue())));
	}
	
	public StringBuilder ToJSON(StringBuilder sb) {
		sb.append("{");
		boolean first=true;
		// Keys appear in HashMap iteration order. Values that are not IDMap, IDArray or IDVariant,
		// such as ?-delimited strings or objects from set_Object, are written as null.
		Iterator i=tbl.keySet().iterator();
		while (i.hasNext()) {
			if (!first) sb.append(",");
			first=false;
			Object key=i.next();
			sb.append("\"").append(XMLDoc.SafeJSON(String.valueOf(key))).append("\":");
			Object obj=tbl.get(key);
			if (obj instanceof IDMap) ((IDMap)obj).ToJSON(sb);
			else if (obj instanceof IDArray) ((IDArray)obj).ToJSON(sb);
			else if (obj instanceof IDVariant) ((IDVariant)obj).ToJSON(sb);
			else sb.append("null");
		}
		sb.append("}");
		return sb;
	}
}
