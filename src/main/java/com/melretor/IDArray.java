/*
 * Keeps a growable list of mixed elements addressed by variant indices. Setters pad the list with
 * empty variants so any index can be written, getters turn empty slots into empty results, and
 * ToJSON writes the list recursively by delegating to nested maps, arrays and variants. Searches
 * return the index as a variant, or -1 when nothing matches.
 */
package com.melretor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class IDArray implements Serializable
{
    
    /**
     * Holds wrapped values from the array constructor, copied variants from set_Value and
     * add_Value, and raw objects from the Object methods.
     */
    private ArrayList arr=new ArrayList();
    
    public IDArray()
    {
    }
    
    public IDArray(Object [] a)
    {
        for(int i=0; i<a.length; i++)
        {
            arr.add(IDMap.Wrap(a[i]));
        }
    }
    
    public int Size()
    {
        return arr.size();
    }
    
    public ArrayList GetNative()
    {
        return arr;
    }
    
    /**
     * Pads first so the index exists: setting index 5 on a list of 2 adds empty variants at 2 to
     * 5, then replaces slot 5 with a copy of value.
     */
    public void set_Value(IDVariant Index, IDVariant value)
    {
        EnsureLength(Index.intValue()+1);
        arr.set(Index.intValue(),new IDVariant(value));
    }
    
    public IDVariant get_Value(IDVariant Index)
    {
        Object o=arr.get(Index.intValue());
        if(o==null)         return new IDVariant();
        // TRUE and FALSE are copied so the caller gets its own variant rather than those
        // instances.
        if(o==IDVariant.TRUE || o==IDVariant.FALSE) o=new IDVariant((IDVariant)o);
        if(o instanceof IDVariant)  return (IDVariant)o;
        // Objects that are not variants, such as maps, read as an empty variant; get_Object
        // returns them as they are.
        return new IDVariant();
    }
    
    public IDVariant add_Value(IDVariant value)
    {
        arr.add(new IDVariant(value));
        // The new element's index, which is the size before the add.
        return new IDVariant(Size()-1);
    }
    
    public void Remove(IDVariant Index)
    {
        arr.remove(Index.intValue());
    }
    
    public void Clear()
    {
        arr.clear();
    }
    
    public void set_Object(IDVariant Index, Object value)
    {
        EnsureLength(Index.intValue()+1);
        arr.set(Index.intValue(),value);
    }
    
    public Object get_Object(IDVariant Index)
    {
        Object o=arr.get(Index.intValue());
        if(o instanceof IDVariant)
        {
            // An empty variant is returned as null
            if(((IDVariant)o).Type==0) return null;
        }
        return o;
    }
    
    public IDVariant add_Object(Object value)
    {
        arr.add(value);
        return new IDVariant(Size()-1);
    }
    
    public void set_Boolean(IDVariant Index, boolean value)
    {
        set_Object(Index,IDMap.Wrap(value));
    }
    
    public IDVariant add_Boolean(boolean value)
    {
        return add_Object(IDMap.Wrap(value));
    }
    
    /**
     * Only grows the list; a length at or below the current size does nothing.
     */
    public void EnsureLength(int newLength)
    {
        for(int i=arr.size(); i<newLength; i++)
        {
            arr.add(new IDVariant());
        }
    }
    
    /**
     * Collections.sort needs every element to be mutually Comparable, or it throws
     * ClassCastException.
     */
    public void Sort()
    {
        Collections.sort(arr);
    }
    
    public IDVariant FindValue(IDVariant value, boolean CaseSensitive)
    {
        for(int i=0; i<arr.size(); i++)
        {
            Object o=arr.get(i);
            // Only variant elements are compared; other objects are skipped.
            if(o!=null && o instanceof IDVariant)
            {
                IDVariant v=(IDVariant)o;
                if(CaseSensitive && v.compareTo(value)==0)                       return new IDVariant(i);
                if(!CaseSensitive && v.CompareToIgnoreCase(value)==0)            return new IDVariant(i);
            }
        }
        return new IDVariant(-1L);
    }
    
    public IDVariant FindObject(Object value)
    {
        for(int i=0; i<arr.size(); i++)
        {
            Object o=arr.get(i);
            if(o!=null && o.equals(value))    return new IDVariant(i);
        }
        return new IDVariant(-1L);
    }
    
    public IDVariant GetDataType(IDVariant Index)
    {
        return new IDVariant(IDMap.GetDataType(arr.get(Index.intValue())));
    }
    
    public StringBuilder ToJSON(StringBuilder sb)
    {
        sb.append("[");
        for(int i=0; i<arr.size(); i++)
        {
            if(i>0) sb.append(",");
            Object obj=arr.get(i);
            // Anything that is not a map, array or variant, null included, is written as JSON
            // null.
            if(obj instanceof IDMap) ((IDMap)obj).ToJSON(sb);
            else if(obj instanceof IDArray) ((IDArray)obj).ToJSON(sb);
            else if(obj instanceof IDVariant) ((IDVariant)obj).ToJSON(sb);
            else sb.append("null");
        }
        sb.append("]");
        return sb;
    }
    
}
