package com.melretor.idre.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * PdfDictionary class.
 */
public class PdfDictionary extends PdfObject implements Serializable{
    
    // dictionary elements
    public HashMap Dictionary;
    
    public PdfDictionary(){
        Dictionary = new HashMap();
    }
    
    public void FormatObject(){
        try {
            Data=null;
            ByteArrayOutputStream ar = new ByteArrayOutputStream();
            
            // << ...>>
            String s="<< ";
            ar.write(s.getBytes(),0,s.length());
            
            // Get dictionary keys
            Set c = Dictionary.keySet();
            // HashMap iteration order is unspecified, so key order in the output can vary between
            // runs. Keys are written verbatim and must already carry their leading "/".
            Iterator pos = c.iterator();
            while (pos.hasNext()) {
                String Key = (String) pos.next();
                PdfCollectionElem el = (PdfCollectionElem) Dictionary.get(Key);
                
                s= Key+ " ";
                ar.write(s.getBytes(),0,s.length());
                
                el.WriteData(ar);
                // Writes PdfDocument.CR_LEN bytes of a one-char string, which assumes CR_LEN is at
                // most 1.
                ar.write(("\n").getBytes(),0,PdfDocument.CR_LEN);
            }
             
            // end of the dictionary
            s=">>";
            ar.write(s.getBytes(),0,s.length());
            ar.close();
            DataSize = ar.size();
            Data = ar.toByteArray();
            ar = null;
        }
        catch (IOException e){}
        super.FormatObject();
    }
    
    
    /**
     * Removal of all items of the dictionary
     *
     */
    public void RemoveAll(){
        Dictionary.clear();
    }
    
    
    
    // Add: Adds an item to the dictionary
    // param1: Key string to be added
    
    // param2: Value int to be added
    // param3: flCheckNoDouble check if value is already in the array
    // return value: PdfCollectionElem item added
    
    public PdfCollectionElem Add(String Key, int Value){
        return Add(Key,Value,true);
    }
    public PdfCollectionElem Add(String Key, int Value, boolean flCheckNoDouble){
        // Reuses an existing key. A different value on a key that already has a value turns the
        // entry into an array via ChangeToArray.
        PdfCollectionElem el =Get(Key);
        if (flCheckNoDouble){
            if (el!=null && el.Type==PdfCollectionElem.VAL_INT){
                if (((Integer) el.Value).intValue()==Value) return el;
            }
        }
        if (el==null){
            el = new PdfCollectionElem();
            el.SetData(Value);
            Dictionary.put(Key, el);
        }
        else if (el.Value instanceof PdfArray) {
            ((PdfArray) el.Value).Add(Value,flCheckNoDouble);
        }
        else {
            // If el already holds a PdfArray, ChangeToArray nests that array inside a new one
            // instead of appending to it, so an existing array is appended to above.
            PdfArray Arr = el.ChangeToArray();
            Arr.Add(Value);
        }
        // Returns the dictionary entry, which after conversion holds the array, not the item just
        // added.
        return el;
    }
    
    
    
    // Add: Adds an item to the dictionary
    // param1: Key string to be added
    // param2: Value float to be added
    // param3: flCheckNoDouble check if value is already in the array
    // return value: PdfCollectionElem item added
    
    public PdfCollectionElem Add(String Key, float Value){
        return Add(Key,Value,true);
    }
    
    public PdfCollectionElem Add(String Key, float Value, boolean flCheckNoDouble){
        PdfCollectionElem el =Get(Key);
        if (flCheckNoDouble){
            if (el!=null && el.Type==PdfCollectionElem.VAL_FLOAT){
                // Equal-float check against a single VAL_FLOAT value; an existing array checks
                // its own items when the value is appended to it.
                if (((Float) el.Value).floatValue()==Value) return el;
            }
        }
        if (el==null){
            el = new PdfCollectionElem();
            el.SetData(Value);
            Dictionary.put(Key, el);
        }
        else if (el.Value instanceof PdfArray) {
            ((PdfArray) el.Value).Add(Value,flCheckNoDouble);
        }
        else {
            PdfArray Arr = el.ChangeToArray();
            Arr.Add(Value);
        }
        return el;
    }
    
    
    /**
     * Adds an item to the dictionary
     *
     * @param Key String value to be added
     *
     * @param Value String to be added
     *
     * @return PdfCollectionElem object added
     */
    public PdfCollectionElem Add(String Key, String Value){
        return Add(Key,Value,true);
    }
    public PdfCollectionElem Add(String Key, String Value, boolean flCheckNoDouble){
        PdfCollectionElem el =Get(Key);
        if (flCheckNoDouble){
            if (el!=null && el.Type==PdfCollectionElem.VAL_STRING){
                if (((String) el.Value).equals(Value)) return el;
            }
        }
        if (el==null){
            el = new PdfCollectionElem();
            el.SetData(Value);
            Dictionary.put(Key, el);
        }
        else if (el.Value instanceof PdfArray) {
            ((PdfArray) el.Value).Add(Value,flCheckNoDouble);
        }
        else {
            PdfArray Arr = el.ChangeToArray();
            Arr.Add(Value);
        }
        return el;
    }
    
    /**
     * Adds an object of type pdf to the dictionary
     *
     * @param Key String representation of the object to be added
     *
     * @param Value PdfObject representation of the object to be added
     *
     * @return PdfCollectionElem object added
     */
    public PdfCollectionElem Add(String Key, PdfObject Value){
        return  Add(Key,Value, false, true);
    }
    
    public PdfCollectionElem Add(String Key, PdfObject Value, boolean flRef){
        return  Add(Key,Value, flRef, true);
    }
    
    /**
     * An existing array gets the value appended. An existing nested dictionary gets it added under
     * the same Key inside it. Any other existing value is converted to an array first.
     */
    public PdfCollectionElem Add(String Key, PdfObject Value,
    boolean flRef, boolean flCheckNoDouble){
        PdfCollectionElem el =Get(Key);
        if (flCheckNoDouble){
            if (flRef){
                if (el!=null && el.Type==PdfCollectionElem.VAL_STRING){
                    if (((String) el.Value).equals(Value.GetIndirectRef()))
                        return el;
                }
            }
            else {
                if (el!=null && el.Type==PdfCollectionElem.VAL_PDFOBJ){
                    if ((PdfObject) el.Value==Value)
                        return el;
                }
            }
        }
        if (el==null){
            el = new PdfCollectionElem();
            if (flRef) el.SetData(Value.GetIndirectRef());
            else el.SetData(Value);
            Dictionary.put(Key,el);
        }
        else if (el.Value instanceof PdfArray) {
            if (flRef) ((PdfArray) el.Value).Add(Value.GetIndirectRef(),flCheckNoDouble);
            else ((PdfArray) el.Value).Add(Value,flCheckNoDouble);
        }
        else if (el.Value instanceof PdfDictionary) {
            ((PdfDictionary) el.Value).Add(Key,Value, flRef, flCheckNoDouble);
        }
        else {
            PdfArray Arr = el.ChangeToArray();
            // When flRef is set, the indirect reference is appended instead of the object.
            if (flRef) Arr.Add(Value.GetIndirectRef());
            else Arr.Add(Value);
        }
        
        return el;
    }
    public void Add(PdfDictionary NewDict){
        Add(NewDict,true);
    }
    /**
     * Copies every entry of NewDict into this dictionary through the typed Add overloads, so equal
     * values merge and differing ones become arrays. When flMove is set, PdfObjects are shared,
     * not copied, and NewDict is emptied afterwards.
     */
    public void Add(PdfDictionary NewDict, boolean flMove){
        // Add All Items of NewDict
        
        // Get dictionary keys
        Set c = NewDict.Dictionary.keySet();
        Iterator pos = c.iterator();
        while (pos.hasNext()) {
            String Key = (String) pos.next();
            PdfCollectionElem el = (PdfCollectionElem) NewDict.Dictionary.get(Key);
            switch(el.Type){
                case PdfCollectionElem.VAL_INT:
                    Add(Key,(el.intValue()));
                    break;
                    
                case PdfCollectionElem.VAL_FLOAT:
                    Add(Key,(el.floatValue()));
                    break;
                    
                case PdfCollectionElem.VAL_STRING:
                    Add(Key,(el.stringValue()));
                    break;
                    
                case PdfCollectionElem.VAL_PDFOBJ:
                    if (flMove){
                        Add(Key,el.pdfObjectValue());
                        el.Type=PdfCollectionElem.VAL_NULL;
                        el.Value=null;
                    }
                    else {
                        PdfObject pobj = el.pdfObjectValue();
                        // When copying without moving, only a PdfArray of ints, floats and strings
                        // can be duplicated. Nested objects and byte buffers are logged and
                        // skipped.
                        if ( pobj instanceof  PdfArray){
                            PdfArray NewArr = new PdfArray();
                            Add(Key,NewArr);
                            for (int i=0;i<((PdfArray) pobj).ObjArray.size();i++){
                                PdfCollectionElem e =(PdfCollectionElem) ((PdfArray) pobj).ObjArray.get(i);
                                if (e.Type==PdfCollectionElem.VAL_INT){
                                    NewArr.Add(e.intValue(),false);
                                }
                                else if (e.Type==PdfCollectionElem.VAL_FLOAT){
                                    NewArr.Add(e.floatValue(),false);
                                }
                                else if (e.Type==PdfCollectionElem.VAL_STRING){
                                    NewArr.Add(e.stringValue(),false);
                                }
                                else {
                                    System.err.println("[PdfDictionary::Add] Can't add a PdfObject contained in an array");
                                }
                            }
                        }
                        else {
                            System.err.println("[PdfDictionary::Add] Don't know how to move a PdfObject between two dictionaries");
                        }
                    }
                    break;
                default:
                    // VAL_BYTEBUFF and VAL_NULL entries are silently skipped.
                    break;
                    
            }
        }
        if (flMove) NewDict.RemoveAll();
    }
 
    /**
     * Retrieval of items from the dictionary
     *
     * @param Key String value of the key to be retrivied
     *
     * @return PdfCollectionElem element
     */
    
    public PdfCollectionElem Get(String Key){
        // Returns null for an absent key, and callers rely on that to create the entry.
        return (PdfCollectionElem) Dictionary.get(Key);
    }

}
