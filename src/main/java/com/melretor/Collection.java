/*
 * Wraps a LinkedList behind index-based accessors for adding, reading, counting and trimming
 * elements; GetNative returns the same list instance, so changes through either side are visible
 * to both.
 */
package com.melretor;

import java.io.Serializable;
import java.util.LinkedList;

public class Collection implements Serializable
{

  private LinkedList coll = null;

  public Collection()
  {
    coll = new LinkedList();
  }

  public Collection(LinkedList c)
  {
    coll = c;
  }

  public LinkedList GetNative()
  {
    return coll;
  }

  public void Add(Object Obj)
  {
    coll.add(Obj);
  }

  public Object Get(int Index)
  {
    return coll.get(Index);
  }

  public String GetString(int Index)
  {
    return (String)coll.get(Index);
  }

  public int GetInteger(int Index)
  {
    return (Integer)coll.get(Index);
  }

  /**
   * Throws on an empty list, since the index computed is then -1.
   */
  public void RemoveLast()
  {
    coll.remove(coll.size() - 1);
  }

  public void Clear()
  {
    coll.clear();
  }

  public int Count()
  {
    return coll.size();
  }


}
