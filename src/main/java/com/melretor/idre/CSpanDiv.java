package com.melretor.idre;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;

public final class CSpanDiv implements Serializable {
    short   DataType;
    short   Riga;
    short   TextHeight;
    int     TextWidth;
    short   TextAscent;
    short   TextLineGap;          //distanza minima tra una riga e l'altra
    String  Text = "";
    Point   Point;
    ARptSpan   Span;
    ArrayList   CharPos;           // Suddivisione caratteri
    short   JustSpace;            // Valore per incremento spazi
    short   DelSpaces;            // Numero di caratteri spazio da eliminare
    short   DelSpacesWidth;       // Larghezza degli spazi da eliminare

    //Restituisce le parti di testo che stanno in Width
    public String GetText(int Width) {
    	int w;

    	if (Width < 0) return "";
    	// Two units of slack, so text that just fits is not cut.
    	Width += 2; // +2 serve ad assicurarsi tutta la larghezza

    	if (this.TextWidth > Width) {
    		w = 0;
    		for (int i = 0; i < Text.length(); i++) {
    			w += ((Integer) CharPos.get(i)).intValue();
    			// Returns the prefix before the first character that overflows, e.g. widths 5,5,5
    			// with Width 10 (12 after slack) gives the first two characters.
    			if (w > Width) return Text.substring(0, i);
    		}
    	}
    	return this.Text;
    }
    
	public CSpanDiv() {
		this.DataType = 0;
		TextHeight = 0;
		TextWidth = 0;
		TextAscent = 0;
		TextLineGap = 0;
		Point = new Point(0, 0);
		Span = null;
		Riga = 0;
		CharPos = new ArrayList();
		JustSpace = 0;
		DelSpaces = 0;
		DelSpacesWidth = 0;
	}
}
