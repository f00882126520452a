package com.melretor.idre.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * PdfArray class.
 */
public final class PdfArray extends PdfObject implements Serializable{
    // Array elements
    ArrayList ObjArray;
    
    public PdfArray(){
        ObjArray = new ArrayList();
    }
    
    /**
     * Rebuilds Data as "[ a b c ]", a single space between items. Every item is written through
     * WriteData, so any nested PdfObject is reformatted first. An empty array comes out as "[  ]".
     */
    public void FormatObject(){
        try {
            Data=null;
            ByteArrayOutputStream ar = new ByteArrayOutputStream();
            
            String s="[ ";
            ar.write(s.getBytes(),0,s.length());
            // The loop casts each item to PdfCollectionElem, so only PdfCollectionElem entries may
            // go into ObjArray.
            for (int i=0;i<ObjArray.size();i++){
                if (i>0) ar.write(' ');
                PdfCollectionElem obj =(PdfCollectionElem) ObjArray.get(i);
                obj.WriteData(ar);
            }
            s=" ]";
            ar.write(s.getBytes(),0,s.length());
            ar.close();
            DataSize = ar.size();
            Data = ar.toByteArray();
            ar = null;
        }
        catch (IOException e){}
        // The base class runs after Data and DataSize are set, so it sees the new bytes. If an
        // IOException is swallowed it still runs, with Data null.
        super.FormatObject();
    }
    
    // Destruction
    public void RemoveAll(){
        ObjArray.clear();
        // ObjArray is left null, so any later Add, Get or FormatObject throws a
        // NullPointerException.
        ObjArray = null;
    }
    
    /**
     * Adds an integer item to the list of elements of the array
     *
     * @param  Value int to be added
     *
     * @param  flCheckNoDouble check if value is already in the array
     *
     * @return PdfCollectionElem item added
     */
    public PdfCollectionElem Add(int Value){
        return Add(Value,true,false);
    }
    public PdfCollectionElem Add(int Value,boolean flCheckNoDouble){
        return Add(Value,flCheckNoDouble,false);
    }
    /**
     * When flCheckNoDouble is set, an equal int already in the array is returned and nothing is
     * added. The check compares only against VAL_INT items, so 1 and 1.0f can sit side by side.
     * flAddFirst inserts at index 0 instead of appending.
     */
    public PdfCollectionElem Add(int Value, boolean flCheckNoDouble,boolean flAddFirst){
        if (flCheckNoDouble){
            for (int i=0;i<ObjArray.size();i++){
                PdfCollectionElem el = (PdfCollectionElem) ObjArray.get(i);
                if (el.Type==PdfCollectionElem.VAL_INT){
                    if (((Integer) el.Value).intValue()==Value) return el;
                }
            }
        }
        PdfCollectionElem NewElem = new PdfCollectionElem();
        NewElem.SetData(Value);
        if (flAddFirst) ObjArray.add(0,NewElem);
        else ObjArray.add(NewElem);
        return NewElem;
    }
    
    
    
    /**
     * Adds a string item to the list of elements of the array
     *
     * @param  Value String to be added
     *
     * @param  flCheckNoDouble check if value is already in the array
     *
     * @return PdfCollectionElem item added
     */
    public PdfCollectionElem Add(String Value){
        return Add(Value,true,false);
    }
    public PdfCollectionElem Add(String Value, boolean flCheckNoDouble){
        return Add(Value,flCheckNoDouble,false);
    }
    /**
     * Duplicate detection uses String.equals on VAL_STRING items only, and indirect references are
     * stored as strings too. A null Value with flCheckNoDouble set throws if any string item
     * exists.
     */
    public PdfCollectionElem Add(String Value, boolean flCheckNoDouble, boolean flAddFirst){
        if (flCheckNoDouble){
            for (int i=0;i<ObjArray.size();i++){
                PdfCollectionElem el =(PdfCollectionElem) ObjArray.get(i);
                if (el.Type==PdfCollectionElem.VAL_STRING){
                    if (((String) el.Value).equals(Value)) return el;
                }
            }
        }
        PdfCollectionElem NewElem = new PdfCollectionElem();
        NewElem.SetData(Value);
        if (flAddFirst) ObjArray.add(0,NewElem);
        else ObjArray.add(NewElem);
        return NewElem;
    }
    
    /**
     * Adds a float item to the list of elements of the array
     *
     * @param  Value float to be added
     *
     * @param  flCheckNoDouble check if value is already in the array
     *
     * @return PdfCollectionElem item added
     */
    public PdfCollectionElem Add(float Value){
        return Add(Value,true,false);
    }
    public PdfCollectionElem Add(float Value,boolean flCheckNoDouble){
        return Add(Value,flCheckNoDouble,false);
    }
    /**
     * Floats are compared with ==, so 0.1f and 0.10000001f count as different even though both
     * print as 0.10.
     */
    public PdfCollectionElem Add(float Value, boolean flCheckNoDouble,boolean flAddFirst){
        if (flCheckNoDouble){
            for (int i=0;i<ObjArray.size();i++){
                PdfCollectionElem el = (PdfCollectionElem) ObjArray.get(i);
                if (el.Type==PdfCollectionElem.VAL_FLOAT){
                    if (((Float) el.Value).floatValue()==Value) return el;
                }
            }
        }
        PdfCollectionElem NewElem = new PdfCollectionElem();
        NewElem.SetData(Value);
        if (flAddFirst) ObjArray.add(0,NewElem);
        else ObjArray.add(NewElem);
        return NewElem;
    }
    
    
    /**
     * Adds a PDF item to the list of elements of the array. The default is that cross references
     * are not used.
     *
     * @param  Value PdfObject to be added
     *
     * @return PdfCollectionElem item added
     */
    
    public PdfCollectionElem Add(PdfObject Value){
        // Defaults to storing the object inline, not as a reference, with the duplicate check on.
        return Add(Value,false,true,false);
    }
    
   /**
     * Adds a PDF object to the list of elements of the array.
     *
     * @param  Value PdfObject to be added
     *
     * @param  flRef whether to use cross references or not
     *
     * @return PdfCollectionElem item added
     */
    
    public PdfCollectionElem Add(PdfObject Value, boolean flRef){
        return Add(Value, flRef, true,false);
    }

    /**
     * Adds a PDF object to the list of elements of the array.
     *
     * @param  Value PdfObject to be added
     *
     * @param  flRef whether to use cross references or not
     *
     * @param  flCheckNoDouble check if value is already in the array
     *
     * @return PdfCollectionElem item added
     */
    
    public PdfCollectionElem Add(PdfObject Value, boolean flRef, boolean flCheckNoDouble){
       return Add(Value, flRef, flCheckNoDouble,false);
    }
    
    /**
     * With flRef set, the object is stored as its GetIndirectRef() string and duplicates are found
     * by equal reference text. Otherwise the object itself is stored and duplicates are found by
     * identity (==), not by content.
     */
    public PdfCollectionElem Add(PdfObject Value, boolean flRef, boolean flCheckNoDouble, boolean flAddFirst){
        if (flCheckNoDouble){
            for (int i=0;i<ObjArray.size();i++){
                PdfCollectionElem el = (PdfCollectionElem) ObjArray.get(i);
                if (flRef){
                    if (el.Type==PdfCollectionElem.VAL_STRING){
                        if (((String) el.Value).equals(Value.GetIndirectRef()))
                            return el;
                    }
                }
                else {
                    if (el.Type==PdfCollectionElem.VAL_PDFOBJ){
                        if ((PdfObject) el.Value==Value)
                            return el;
                    }
                }
            }
        }
        
        PdfCollectionElem NewElem = new PdfCollectionElem();
        if (flRef) NewElem.SetData(Value.GetIndirectRef());
        else NewElem.SetData(Value);
        if (flAddFirst) ObjArray.add( 0,NewElem);
        else ObjArray.add( NewElem);
        return NewElem;
    }
    
    /**
     * Adds a byte array item to the list of elements of the array
     *
     * @param  Value byte array to be added
     *
     * @param  ValueLen byte array length
     *
     * @return PdfCollectionElem item added
     */
    
    public PdfCollectionElem Add(byte[] Value, int ValueLen){
        // Always appended, with no duplicate check. Only the first ValueLen bytes are written out
        // later.
        PdfCollectionElem NewElem = new PdfCollectionElem();
        NewElem.SetData(Value,ValueLen);
        ObjArray.add(NewElem);
        return NewElem;
    }

    
    // Get: retrieves a string item from the array
    // param: String Value to be found
    // return value: PdfCollectionElem item found
    
    public PdfCollectionElem Get(String Value){
        // Returns the first string item equal to Value, or null. Items of other types are never
        // matched.
        for (int i=0;i<ObjArray.size();i++){
            PdfCollectionElem el =(PdfCollectionElem) ObjArray.get(i);
            if (el.Type==PdfCollectionElem.VAL_STRING){
                if (((String) el.Value).equals(Value)) return el;
            }
        }
        return null;
    }
    
}
