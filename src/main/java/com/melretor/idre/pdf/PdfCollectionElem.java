package com.melretor.idre.pdf;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * PdfCollectionElem class. Holds a single item of an array or dictionary,
 * stored as a wrapper object: a float item contains a Float object etc.
 */

public final class PdfCollectionElem implements Serializable{
    
    /**
     * Tags for what Value holds: Integer, Float, String, PdfObject, or byte[] with ValueLen.
     */
    public static final int VAL_NULL=0;
    public static final int VAL_INT=1;
    public static final int VAL_FLOAT=2;
    public static final int VAL_STRING=3;
    public static final int VAL_PDFOBJ=4;
    public static final int VAL_BYTEBUFF=5;
    
    
    public int Type;
    public Object Value;
    public int ValueLen;
    
    /**
     * Constructor - initilizes properties
     */
    public PdfCollectionElem(){
        Type=VAL_NULL;
        Value=null;
        // -1 marks that no length applies. Only VAL_BYTEBUFF sets ValueLen.
        ValueLen=-1;
    }
    
    
    /**
     * Set INT value in the array
     *
     * @param  NewValue copy of value to be set
     */
    public void SetData(int NewValue){
        Type = VAL_INT;
        Value = new Integer(NewValue);
    }
    
    /**
     * Set FLOAT value in the array
     *
     * @param  NewValue copy of value to be set
     */
    
    public void SetData(float NewValue){
        Type = VAL_FLOAT;
        Value = new Float(NewValue);
    }
    
    /**
     * Set STRING value in the array
     *
     * @param  NewValue string to be set
     */
    public void SetData(String NewValue){
        Type = VAL_STRING;
        // Stores a fresh String copy. A null NewValue throws here.
        Value = new String(NewValue);
    }
    
    /**
     * Set PDF object containing value in the array
     *
     * @param  NewValue pointer to PdfObject to be set
     */
    public void SetData(PdfObject NewValue){
        Type = VAL_PDFOBJ;
        Value = NewValue;
    }
    
    /**
     * Set buffer containing values
     *
     * @param  NewValue - buffer containing values
     * @param  Len - length of the buffer
     */
    public void SetData(byte[] NewValue, int Len){
        Type = VAL_BYTEBUFF;
        Value = NewValue;
        ValueLen = Len;
    }
    
    /**
     * Takes over NewValue's content and clears NewValue.Value, but NewValue.Type stays as it was.
     * Reading it afterwards through a typed getter or WriteData casts null.
     */
    public void SetData(PdfCollectionElem NewValue){ // Moves data
        Type = NewValue.Type;
        Value= NewValue.Value;
        ValueLen = NewValue.ValueLen;
        NewValue.Value=null;
    }
    
    public void WriteData(ByteArrayOutputStream ar){
        // VAL_NULL falls through with s empty and writes nothing.
        String s="";
        switch(Type){
            case VAL_INT:
                s=((Integer) Value).toString();
                break;
                
            case VAL_FLOAT:
                
                /* 
                 *  US locale so that the formatted float number always
                 *  uses the dot as decimal separator
                 */
                
                Locale engLoc = new Locale("en","US");
                DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(engLoc);
                // Always two decimals, for example 3.14159f becomes "3.14" and 2f becomes "2.00".
                df.applyPattern("0.00");
                s=df.format(((Float) Value).floatValue()) ;
                break;
                
            case VAL_STRING:
                s=(String) Value;
                break;
                
            case VAL_PDFOBJ:
                PdfObject o= (PdfObject) Value;
                // The object is reformatted on every write so its Data reflects its current
                // content.
                o.FormatObject();
                ar.write((byte[]) o.Data,0,o.DataSize);
                return;
                
            case VAL_BYTEBUFF:
                ar.write((byte[]) Value,0,ValueLen);
                return;
                
            default:
        }
        // The byte count comes from the encoded text, so multi-byte characters are written whole.
        byte[] sb = s.getBytes();
        ar.write(sb,0,sb.length);
    }

    /**
     * Turns this element into a PdfArray in place, with the old value as its first item, and
     * returns that array. For VAL_NULL the array starts empty. For an element already holding a
     * PdfArray, the old array is nested as one item.
     */
    public PdfArray ChangeToArray(){
        // Save old value
        int OldType = Type;
        int OldValueInt = 0;
        float OldValueFloat = 0.0f;
        String OldValueStr = "" ;
        PdfObject OldValueObj = null;
        byte[] OldValueBuff = null;
        int OldValueBuffLen = 0;
        
        // The old value is saved before SetData below overwrites Value and Type.
        switch(OldType){
            case VAL_INT:
                OldValueInt = ((Integer) Value).intValue();
                break;
                
            case VAL_FLOAT:
                OldValueFloat = ((Float) Value).floatValue();
                break;
                
            case VAL_STRING:
                OldValueStr = (String) Value;
                break;
                
            case VAL_PDFOBJ:
                OldValueObj = (PdfObject) Value;
                break;
                
            case VAL_BYTEBUFF:
                OldValueBuff = (byte[]) Value;
                OldValueBuffLen = ValueLen;
                break;
                
            default:
                break;
        }
        
        // Create new value
        if (OldType!=VAL_PDFOBJ && OldType!=VAL_STRING)
            Value=null;
        PdfArray NewValue = new PdfArray();
        SetData(NewValue);
        switch(OldType){
            case VAL_INT:
                // Goes through the Add overloads, so the new one-item array cannot hold a
                // duplicate.
                NewValue.Add(OldValueInt);
                break;
                
            case VAL_FLOAT:
                NewValue.Add(OldValueFloat);
                break;
                
            case VAL_STRING:
                NewValue.Add(OldValueStr);
                break;
                
            case VAL_PDFOBJ:
                NewValue.Add(OldValueObj);
                break;
                
            case VAL_BYTEBUFF:
                NewValue.Add(OldValueBuff,OldValueBuffLen);
                break;

            default:
                break;
        }
        
        return NewValue;
    }
    
    /**
     * A type mismatch is only logged. The cast then throws ClassCastException, or
     * NullPointerException when Value is null.
     */
    int intValue(){
        if(Type != VAL_INT)
            System.err.println("[PdfCollectionElem::intValue] wrong type ("+Type+")");
        return ((Integer) Value).intValue();
    }
    
    float floatValue(){
        if(Type != VAL_FLOAT)
            System.err.println("[PdfCollectionElem::floatValue] wrong type ("+Type+")");
        return ((Float) Value).floatValue();
    }
    
    String stringValue(){
        if(Type != VAL_STRING)
            System.err.println("[PdfCollectionElem::stringValue] wrong type ("+Type+")");
        return (String) Value;
    }
    
    PdfObject pdfObjectValue(){
        if(Type != VAL_PDFOBJ)
            System.err.println("[PdfCollectionElem::pdfObjectValue] wrong type ("+Type+")");
        return (PdfObject) Value;
    }
}
