/*
 * Splits and builds delimited text with quoted fields. setString loads the text and resets the
 * cursor p. next() reads one field after the cursor, and Count walks every field and then restores
 * the cursor. addToken appends a formatted field to the same text buffer, quoting strings and
 * doubling any quote inside them.
 */
package com.melretor;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public class StringTokenizer implements Serializable {
  
  private String str;
  private char delim;
  private char quote;
  /**
   * Index of the last delimiter consumed; -1 before the first field.
   */
  private int p;
  public boolean UseDecimalDot = true;
  
  public StringTokenizer() {
    str = "";
    delim = ',';
    quote = '"';
    p = -1;
    stok = false;
  }
  
  public void setString(IDVariant Str) {
    setString(Str, new IDVariant(","), new IDVariant("\""));
  }
  
  public void setString(IDVariant Str, IDVariant Delim) {
    setString(Str, Delim, new IDVariant("\""));
  }
  
  /**
   * True once a token has been added, so an empty first token still gets a delimiter: adding an
   * empty value and then "x" gives ,"x".
   */
  private boolean stok ;
  public void setString(IDVariant Str, IDVariant Delim, IDVariant Quote) {
    str = Str.stringValue();
    p = -1;
    // An empty delimiter or quote keeps the previous character.
    if (Delim.stringValue().length()>0) 
      delim = Delim.stringValue().charAt(0);
    if (Quote.stringValue().length()>0) 
      quote = Quote.stringValue().charAt(0);
    stok = str.length() > 0;
  }
  
  public boolean hasNext() {
    // A trailing delimiter ends the scan: "a," yields one field, not two.
    return (p+1 < str.length());
  }
  
  public boolean allowSpaces = false;
  /**
   * Trims spaces (unless allowSpaces is set) and one outer quote from each side, then collapses
   * doubled quotes. For example, the text "a""b" with a space on each side, followed by ",x",
   * gives a"b first.
   */
  public IDVariant next() {
    int p1 = p+1;
    boolean inQuote = false;
    boolean wasQuoted = false;
    while (p1 < str.length()) {
      if (str.charAt(p1) == quote) { inQuote = !inQuote; wasQuoted = true; }
      if ((!inQuote) && (str.charAt(p1) == delim)) break;
      p1++;
    }
    int p2 = p+1;
    int p3 = p1-1;
    p = p1;
    
    if (delim != ' ') {
      while (p2 < str.length()) {
        if (str.charAt(p2) == quote) { p2++; break; }
        if (str.charAt(p2) == ' ' && (!allowSpaces)) p2++;
        else break;
      }
      while (p3 >= 0 && str.length()>0) {
        if (str.charAt(p3) == quote) { p3--; break; }
        if (str.charAt(p3) == ' ' && (!allowSpaces)) p3--;
        else break;
      }
    }
    
    StringBuffer sb = null;
    if (p3+1 > p2) sb = new StringBuffer(str.substring(p2,p3+1));
    else sb = new StringBuffer();
    
    // collapse doubled quotes
    p2 = 1;
    while (p2 < sb.length()-1) {
      if ((sb.charAt(p2) == quote) && (sb.charAt(p2+1) == quote))
        sb.deleteCharAt(p2);
      p2++;
    }
    // An empty unquoted field gives a default variant, while a quoted "" gives an empty string.
    if ((sb.length() == 0) && (!wasQuoted)) 
      return new IDVariant();
    else 
      return new IDVariant(sb.toString());
  }
  
  public void addToken(IDVariant t) {
    if (str.length()>0 || stok) str += delim;
    stok = true;
    int i;
    
    // Type: 0 = empty, 5 = string, 3 = date/time, 2 and 4 = decimal numbers
    if (t.Type == 0) return;
    else if (t.Type == 5) {
      StringBuffer ris = new StringBuffer(t.stringValue());
      for (i=0; i<ris.length();i++)
        if (ris.charAt(i)==quote) ris.insert(i++, quote);
      ris.insert(0, quote);
      ris.append(quote);
      str += ris.toString();
    }
    else if (t.Type == 3) {
      SimpleDateFormat f = new SimpleDateFormat();
      f.applyPattern("yyyy-MM-dd HH:mm:ss");
      String d = f.format(t.dateValue());
      
      // A midnight time is dropped; a 1899-12-30 date is dropped, leaving only the time, or "" if
      // there was none.
      if (d.substring(11, 19).equals("00:00:00"))
        d = d.substring(0, 10);
      
      if(d.substring(0,10).equals("1899-12-30")) {
        if(d.length() > 10)
          d = d.substring(11, 19);
        else
          d="";
      }
      
      str += d;
    }
    else if (t.Type == 2 || t.Type == 4) {
    String z = t.stringValue();
    
    // With UseDecimalDot false, 3.5 is written as 3,5.
    if (UseDecimalDot == false)
      z = z.replace('.', ',');
    
    str += z;
    }
    else 
      str += t.stringValue();
  }
  
  public IDVariant getString() { 
    return new IDVariant(str); 
  }
  
  public IDVariant Count() {
    int pt = p;
    p = -1;
    int cont = 0;
    while (this.hasNext()) {
      cont++;
      next();
    }
    // The cursor is restored, so counting does not disturb iteration.
    p = pt;
    return new IDVariant(cont);
  }
  
}
