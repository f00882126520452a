/*
 * Describes a link to another document class as paired arrays of source and destination property
 * indexes, sized once by the constructor and then filled pair by pair; the name is set on its own.
 */
package com.melretor.doc;

import java.io.Serializable;

final public class DOMDLinkedDoc implements Serializable
{
 String		DocumentClass;
 String		Name;
 int			SrcProp[]				=null;
 int			DstProp[]				=null;

public DOMDLinkedDoc(String DocClass, int NumProp)
{
 DocumentClass				=DocClass;
 SrcProp					=new int[NumProp];
 DstProp					=new int[NumProp];
}

/**
 * idx is zero-based and must stay below the NumProp given to the constructor, or the array write
 * throws ArrayIndexOutOfBoundsException.
 */
public void SetLinkedProp(int idx, int src, int dst)
{
 SrcProp[idx]=src;
 DstProp[idx]=dst;
}

public void SetName(String name)
{
 Name=name;
}

public String GetDocumentClass()
{
 return DocumentClass;
}

public String GetName()
{
 return Name;
}

public int GetNumProp()
{
 return SrcProp.length;
}

public int GetSrcProp(int idx)
{
 return SrcProp[idx];
}

public int GetDstProp(int idx)
{
 return DstProp[idx];
}
}
