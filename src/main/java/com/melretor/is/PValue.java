package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

//--------------------------------------------------------------
//  Classe per la gestione dei valori dei campi
//--------------------------------------------------------------
public final class PValue implements Serializable {

    IDVariant  Value = new IDVariant(),        // Valore attuale
			   OrgValue = new IDVariant(),     // Valori iniziali
               LastValue = new IDVariant();    // Ultimo valore
	String Text = "",        		           // Testo attuale
		   LastText = "",                      // Ultimo testo
		   Mask = "";        			       // Maschera
    boolean NotValidated;                      // Valore non validato
	boolean Modified;                          // Valori modificati
	boolean LastModified;                      // Ultimo status di modifica
	boolean CheckEmpty;				 	       // Forza un valore vuoto del check
    PField  Parent; 				  	       // Campo a cui e' associato
    int Index;                                 // Posizione nel campo
	PVLItem ValueListIndexes[] = new PVLItem[0];  // Indici della lista valori
	boolean Uploading;                         // Flag di upload
	private String ErrorText = "";             // Testo di errore
	private int ErrorType = 0;                 // Tipo di errore
	private boolean ErrorAck = false;          // Errore ricevuto
		
    // Attributi dinamici
    int Enabled = -1, Visible = -1, VisualStyle = -1;
    boolean DynText = false;
	String  Tooltip = "";
	int     ForeColor = -2, BackColor = -2; // -2: non modificato
	String  FontMod = "";
	String  DynMask = "";
	int Alignment = -1; // -1: non modificato
	String Badge = "";
	
	// Valori precedenti
	int LastEnabled = 0, LastVisible = 0, LastVisualStyle = 0;
	String LastTooltip = "";
	int LastForeColor = -2, LastBackColor = -2;
	String LastFontMod = "";
	String LastMask = "";
	int LastAlignment = -1;			     	// -1: non modificato
	String LastBadge = "";
	String LastRDText = "";                     // Ultimo testo inviato al client (per async)
    boolean  RDField = false,                   // Necessita l'invio al client
		     RDEnabled = false,                 // Necessita l'invio al client del valore abilitato
		     RDDynChanged = false;              // Attributi dinamici variati
    IDCachedRowSet LkeRS = null;               // RowSet con risultato lookup
 	public CustomElement iCustomElement;       // Custom Element
	
	// Valori per RD3
    private boolean RD3Changed = false;
    private BitArray RD3PropChg = new BitArray(16);

	//--------------------------------------------------------------
    // Costruttore
    //--------------------------------------------------------------
    public PValue(PField field, int index) {
	    ErrorType = 0;               // Errore normale
		Parent = field;
		Index = index;

        if (Parent.CustomElementCls != null) 
            iCustomElement = new CustomElement(this, Parent.CustomElementCls);
    }

	//--------------------------------------------------------------
	// Imposta il resultset del lookup
	//--------------------------------------------------------------
    protected void SetLkeRS(IDCachedRowSet rs) {
		if (rs == null)
			LkeRS = null;
		else {
			LkeRS = new IDCachedRowSet();
			LkeRS.CopyFrom(rs);
		}
		RD3Change(9);
		RDField = true;
	}	

	//--------------------------------------------------------------
	// Ritorna il resultset del lookup
	//--------------------------------------------------------------
	protected IDCachedRowSet GetLkeRS() {
		return LkeRS;	
	}	

	//--------------------------------------------------------------
	// Trova e compone i tokens della data dipendentemente dalla maschera
	//--------------------------------------------------------------
	String GetToken(String sText, String sMask, String Token) {
		int p = sMask.indexOf(Token);

		// A token is returned only if the text at the mask position differs from the token itself;
		// an unfilled slot still showing "yyyy" or "mm" yields "" instead of the placeholder
		// letters.
		if (p != -1 && sText.length() >= p + Token.length() && !sText.substring(p, p + Token.length()).equals(Token))
			return sText.substring(p, p + Token.length());

		return "";
	}

	//--------------------------------------------------------------
	// Esamina il testo inserito (mascherato) e inizializza il valore
	//--------------------------------------------------------------
	boolean SetNewText(String NewText, boolean flValidate) {
        String OldNewText = NewText;
		StringBuffer ris = new StringBuffer();
		int j = 0;
		
		if (Mask.length() > 0 && flValidate) {
			switch (Glb.ClassDT(Parent.DataType)) {
				case 1:
					StringBuffer b = new StringBuffer(NewText);
					int p;
					// Cancella il separatore delle migliaia
					while (true) {
						// The separator to strip is the one not used as decimal point; with
						// UseDecimalDot false, "1.234,5" loses its dots, then the comma becomes a
						// dot, giving "1234.5".
						if (!Parent.Parent.MainFrm.ParamsObj().UseDecimalDot)
							p = b.indexOf(".");
						else
							p = b.indexOf(",");
						if (p == -1) break;
						b.deleteCharAt(p);
					}
					// Only the first comma is turned into a dot, so the stored text always uses
					// '.' as decimal separator whatever the display settings.
					p = b.indexOf(",");
					if (p > -1)
						b.setCharAt(p, '.');
					NewText = b.toString();
				break;

				case 2:
                    String ss;
							
					// Data
					if (Parent.DataType == 6 || Parent.DataType == 8) {
						ss = GetToken(NewText, Mask, "yyyy");
						if (ss.length() > 0)
							ris.append(ss + "-");
						else {
							ss = GetToken(NewText, Mask, "yy");
							ris.append(ss + "-");
						}
						ris.append(GetToken(NewText, Mask, "mm") + "-");
						ris.append(GetToken(NewText, Mask, "dd") + " ");
					}
					// Orario
					if (Parent.DataType == 7 || Parent.DataType == 8) {
						ss = GetToken(NewText, Mask, "hh");
						if (ss.length() > 0)
							ris.append(ss + ":");
						ss = GetToken(NewText, Mask, "nn");
						if (ss.length() > 0)
							ris.append(ss);
						ss = GetToken(NewText, Mask, "ss");
						if (ss.length() > 0)
							ris.append(":" + ss);
					}
					// "-- " is what the date branch builds when no date token matched, so it is
					// treated as empty rather than handed to ToDateTime.
					if (ris.length() != 0 && !ris.toString().equals("-- ")) {
						IDVariant v = new IDVariant(ris.toString());
						v = IDL.ToDateTime(v, new IDVariant(Mask));
						NewText = IDL.Format(v, new IDVariant(Mask), Parent.Parent.MainFrm).stringValue();
					} else
						NewText = "";
				break;

				case 3:

					// Casi speciali che convertono in Maiuscolo/Minuscolo
					if (Mask.equals(">")) {
						NewText = NewText.toUpperCase();
						break;
					} else if (Mask.equals("<")) {
						NewText = NewText.toLowerCase();
						break;
					}

					//Multi-campo (la maschera e' interetta lato client) salta
					// ma solo se e' abilitato!
					if (Parent.IdxPanel > 0 && Parent.IsEnabled(Index)) break;

					// Mette sotto forma di maschera il testo valorizzato
					int m = Math.min(NewText.length(), Mask.length());
					// Only positions whose mask character is a placeholder (A, a, #, &, %) are
					// kept and '_' fill characters are dropped; mask "##-##" with text "12-3_"
					// gives "123".
					for (int jj = 0; jj < m; jj++) {
						if ("Aa#&%".indexOf(Mask.charAt(jj)) >= 0) {
							if (NewText.charAt(jj) != '_') 
								ris.append(NewText.charAt(jj));
						}
					}
					NewText = ris.toString();
				break;
			}
		}

		// Salva l'ultimo valore di testo
		LastText = NewText;

		// Interroga le opzioni di scelta
		NotValidated = false;
		// Validation runs only when the raw incoming text differs from the current Text, or for a
		// multi-panel field still showing "*", so resubmitting the same text changes nothing.
		if (!OldNewText.equals(Text) || 
				(Parent.IdxPanel > 0 && Text.equals("*"))) {
			boolean vv = Validate(NewText);
			// On a failed validation with flValidate set, Text stays unchanged and NotValidated is
			// raised; without flValidate the text is accepted even if it did not convert.
			if (flValidate && !vv) {
				NotValidated = flValidate;
			} else {
				Text = NewText;
				Modified = true;
				LastModified = true;
				RD3Change(0);
			}
		}
	    // Returns the cumulative Modified flag, not whether this call changed anything.
	    return Modified;
	}	

	//--------------------------------------------------------------
	// Imposta un campo booleano check
	//--------------------------------------------------------------
	boolean SetCheck(String Active, boolean flValidate) {
        PVLItem v; 
		// Any non-empty Active selects the first ValueList item; empty selects the second and
		// marks CheckEmpty so IsEmptyValue reports empty. ValueList must hold at least two items.
		if (Active.length() > 0) 
			v = (PVLItem) Parent.ValueList.get(0);
		else { 
			CheckEmpty = true;
			v = (PVLItem) Parent.ValueList.get(1);
		}
        return SetNewValue(v.Value);
	}	
	
	//--------------------------------------------------------------
	// Imposta il valore
	//--------------------------------------------------------------
	boolean Validate(String TextValue) {
		// 5 is the default target type for data types not listed in the switch below, such as 5
		// and 12.
		int NewType = 5;

        // The previous value is snapshotted before any branch, so even an empty text that nulls
        // the value keeps the prior one in LastValue.
        LastValue = new IDVariant(Value);
		// Testo vuoto -> Valore nullo
		if (TextValue.length() == 0) {
			Value = new IDVariant();
            ValueListIndexes = new PVLItem[0];
            return true;
		}

		switch (Parent.DataType) {
			case 1: NewType = 1; break;
			case 2: NewType = 2; break;
			case 3:
			case 4: NewType = 4; break;
			case 6:
			case 7:
			case 8: NewType = 3; break;
			
			case 5:
			case 12:

			    // Rimuove spazi a inizio e fine stringa per i campi STRING non a lista 
			    if (TextValue.length() > 0 && Parent.ValueList.size() == 0 
						&& Parent.DataType == 5 &&
                    (Character.isWhitespace(TextValue.charAt(TextValue.length() - 1)) ||
                     Character.isWhitespace(TextValue.charAt(0)))) {
                    StringBuffer s = new StringBuffer(TextValue);
                    while (s.length() > 0 && Character.isWhitespace(s.charAt(s.length() - 1))) 
                        s.delete(s.length() - 1, s.length());
                    while (s.length() > 0 && Character.isWhitespace(s.charAt(0))) 
                        s.delete(0, 1);
					TextValue = s.toString();
				}

				// Tronca se troppo lunga (limite in riferimento alla lunghezza
				// reale del campo nel Database)
				if (Parent.MaxLength > 0 && TextValue.length() > Parent.MaxLength && 
								Parent.Parent.Status() != 1 && Parent.IdxPanel == 0) 
					TextValue = TextValue.substring(0, Parent.MaxLength);
		}

		// Fuori dal QBE, con una maschera impostata, ricalcola il
		// valore a partire dalla maschera
        String val = TextValue;
        // Rebuilds date text from the mask tokens as "yyyy-mm-dd hh:nn:ss" only outside QBE, so
        // query criteria text is kept verbatim.
        if (Parent.Parent.Status() != 1 && Mask.length() > 0 && Glb.ClassDT(Parent.DataType) == 2) {
            StringBuffer ris = new StringBuffer();
            String ss;
            // Data
		    if (Parent.DataType == 6 || Parent.DataType == 8) {
		        ss = GetToken(TextValue, Mask, "yyyy");
		        if (ss.length() > 0) 
		            ris.append(ss + "-"); 
		        else {
		            ss = GetToken(TextValue, Mask, "yy");
		            ris.append(ss + "-"); 
		        }
		        ris.append(GetToken(TextValue, Mask, "mm")+"-"); 
		        ris.append(GetToken(TextValue, Mask, "dd")+" "); 
		    } 
		    // Orario 
		    if (Parent.DataType == 7 || Parent.DataType == 8) {
		        ss = GetToken(TextValue, Mask, "hh");
		        if (ss.length() > 0) 
		            ris.append(ss + ":"); 
		        ss = GetToken(TextValue, Mask, "nn");
		        if (ss.length() > 0) 
		            ris.append(ss); 
		        ss = GetToken(TextValue, Mask, "ss");
		        if (ss.length() > 0) 
		            ris.append(":" + ss); 
		    } 
		    if (ris.length() != 0 && !ris.toString().equals("-- ")) {
		        val = ris.toString();
		    }
        }        
		Value = new IDVariant(val);

		// Fuori dal QBE, se e' presente una maschera, forza una data  
		if (NewType == 3 && (Parent.Parent.Status() != 1 && 
				(Mask.length() > 0 || Parent.Mask.length() > 0))) {
			Value = IDL.ToDateTime(Value, new IDVariant(Mask.length() > 0 ? Mask : Parent.Mask));
		} else
			Value.changeType(NewType);

		// Salva il valore della chiave se e' disponibile
		SearchValueList();
    
        // Type 0 is treated as failure, so a conversion that leaves the value typeless makes
        // validation fail.
        return Value.Type != 0;
	}
	
	//--------------------------------------------------------------
	// Clear del valore
	//--------------------------------------------------------------
	void Clear() {
		Clear(true);
	}

	//--------------------------------------------------------------
	// Clear del valore
	//--------------------------------------------------------------
	void Clear(boolean flLKE) {
		Value = new IDVariant();
		OrgValue = new IDVariant();
		LastValue = new IDVariant();
		LastVisualStyle = 0;
		// The text change is notified only if the value was modified, since an unmodified value
		// has nothing new to send.
		if (Modified) RD3Change(0);
		Text = "";
		NotValidated = false;
		Modified = false;
		LastModified = false;
		ValueListIndexes = new PVLItem[0];
		Uploading = false;
		CheckEmpty = false;
		// Passing false keeps the lookup rowset, letting callers clear the value without losing
		// loaded lookup data.
		if (flLKE && LkeRS != null) {
			RD3Change(0); 
			LkeRS = null;
		}
		ErrorAck = false;
		ClearError();
		ClearDynProp();
		if (iCustomElement != null) iCustomElement.Clear();
	}

	//--------------------------------------------------------------
	// Memorizza il valore "giusto" 
	//--------------------------------------------------------------
	void SetOriginal() {
		OrgValue = new IDVariant(Value);
		LastValue = new IDVariant(Value);
	}

	//--------------------------------------------------------------
	// Clear dell'errore relativo al compo
	//--------------------------------------------------------------
	void ClearError() {
		// Client messages and row selection are touched only when an error was actually set, so
		// clearing a clean value is free.
		if (ErrorType != 0) {
			RDField = true;
			((IDPanel)Parent.Parent).Parent.ClearMessages(Parent, null, 
				Parent.Parent.NumRows > 1 ? Parent.Parent.ValidatingRow + 1: 0); 
			RD3Change(1); 
			RD3Change(2);			
			// Deseleziona la riga in errore
            int ActualPosition = Parent.Parent.Queries[0].GetAttRecNumber()-1;
			Parent.Parent.SetRDRowSel(ActualPosition+Index, true);
		}
		ErrorType = 0;
        ErrorText = "";
	}	

	//--------------------------------------------------------------
	// Imposta l'errore del campo (se presente lo sposta in testa) 
	//  ErrTyp: normale, errore ack. o warning ack. 
	//--------------------------------------------------------------
	public boolean SetError(String ErrTxt, int ErrTyp) {
		// Refresh flags are raised only when type or text really change, so repeating the same
		// error sends nothing new.
		if (ErrorType != ErrTyp || !ErrTxt.equals(ErrorText)) {
			RDField = true;
			RD3Change(2);
			RD3Change(1);
			if (Parent.Group != -1) {
                PGroup grp = Parent.Parent.Groups[Parent.Group];
				if (grp.ExpandOnError)
                    grp.set_Collapsed(false);
			}
		}	
		ErrorType = ErrTyp;
        ErrorText = ErrTxt;
        // For types other than 1 the caller learns whether the user already acknowledged it; type
        // 1 errors never count as acknowledged.
        if (ErrTyp != 1) return ErrorAck;
        return false;
	}	           

	//--------------------------------------------------------------
	// Imposta l'acknowledge dell'errore
	//--------------------------------------------------------------
	public void SetAck(boolean b) {
		// Only types 2 and 3 can be acknowledged; acknowledging also clears the error.
		if (ErrorType == 3 || ErrorType == 2) {
			ErrorAck = b;
			if (b) ClearError();
		}
	}
    
    //--------------------------------------------------------------
    // Ritorna l'errore 
    //--------------------------------------------------------------
    public String GetErrorText() {
        return ErrorText;
    }

    //--------------------------------------------------------------
    // Ritorna il flag di errore (per il client)
    //--------------------------------------------------------------
    public boolean IsError() {
        // Type 2 counts as an error until acknowledged; type 3 never does here, it only surfaces
        // through GetErrorType.
        return ErrorType == 1 || 
            			(ErrorType == 2 && 
            						!ErrorAck);
    }

	//--------------------------------------------------------------
	// Ritorna il tipo corretto di errore (per il client)
	//--------------------------------------------------------------
	public int GetErrorType() {
		if (ErrorAck && (ErrorType == 3 || ErrorType == 2))
			return 0;
		else 
			return ErrorType;	  
	}

	//--------------------------------------------------------------
	// ClearDynProp
	//--------------------------------------------------------------
	void ClearDynProp() {
		// A dynamic visibility change affects the panel layout, so the panel is flagged for redraw
		// before the reset.
		if (Visible != -1 && Parent.IsPresent(false))
            Parent.Parent.set_RD(true);
		DynText = false;
		Enabled = -1;
		Visible = -1;
		VisualStyle = -1;
		Tooltip = "";
		BackColor = -2;
		ForeColor = -2;
		FontMod = "";
		Alignment = -1;
		DynMask = "";
		Badge = "";
		// After resetting, the visual style falls back to the one tied to the first matched
		// value-list item.
		if (ValueListIndexes.length > 0)
			VisualStyle = ((PVLItem)ValueListIndexes[0]).VisIdx;
	}	

	//--------------------------------------------------------------
	// Imposta v= valore
	//--------------------------------------------------------------
	void SetValue(IDVariant v) {
		String old = Text;
		// LastValue holds the same reference, not a copy as in Validate.
		LastValue = Value;
		Value = v;
		SearchValueList();
		NotValidated = false;
		Text = v.stringValue();
		// SetValue does not set Modified; it only notifies a text change if the value was already
		// modified.
		if (Modified && !Text.equals(old)) RD3Change(0);
	}	

	//--------------------------------------------------------------
	// Imposta il nuovo VALORE (tipato)
	//--------------------------------------------------------------
	boolean SetNewValue(IDVariant v) {
		LastValue = Value;
		NotValidated = false;
			
		// Setting an equal value leaves Text, Modified and the value-list indexes untouched.
		if (Value.equals(v))
			return Modified;
		String old = Text;
		Value = v;
		SearchValueList();
		Text = v.stringValue();
		if (!Text.equals(old)) RD3Change(0);
		Modified = true;
		LastModified = true;
        return Modified;
	}
	
	//--------------------------------------------------------------
	// Ritorna l'indice/gli indici corrispondenti dai dati della query Lookup
	//--------------------------------------------------------------
	boolean SearchValueList() {
		ValueListIndexes = new PVLItem[0];
		LinkedList a = new LinkedList(); 
		// Scandisce tutta la lookup list per cercare la chiave del record corrente
		ListIterator i = Parent.ValueList.listIterator(0);

		// Nel caso di M-S-E la lista ValueList risulta contenere più
		// di un valore (tipicamente 2) quindi shattiamo (tokenizziamo)
		// il contenuto del campo 'Value'
		String[] values = Value.stringValue().split(Parent.GetQBESep());
	
		while (i.hasNext()) {
			PVLItem v = (PVLItem) i.next();
			for (int j = 0; j < values.length; j++) {				
				if (v.Value.equals(new IDVariant(values[j]))) {
					a.add(v);
					// Attiva anche i colori...
					if (v.VisIdx != -1) VisualStyle = v.VisIdx;
				}
			}
		}
		if (a.size() > 0) {
			ValueListIndexes = new PVLItem[a.size()];
			for (int j = 0; j < a.size(); j++) {				
				ValueListIndexes[j] =(PVLItem) a.get(j); 
			}	
			return true;
		}
		return false;
	}

	//--------------------------------------------------------------
	// Ritorna la stringa con il valore derivato da ValueList 
	//--------------------------------------------------------------
	public String GetComboName() {
		String txt = "";
		for (int i = 0; i < ValueListIndexes.length; i++) {
            PVLItem v = ValueListIndexes[i];
			txt = txt + (txt.length() > 0 ?	Parent.Parent.MainFrm.ComboNameSep : "") + v.Name;
		}
		return txt;
	}

	//--------------------------------------------------------------
	// Imposta Value, Text
	//--------------------------------------------------------------
	void SetAutoLookupValues(IDVariant vKey, IDVariant vName) {
		// A null key always replaces the value; an equal key keeps the existing instance.
		if (vKey == null || !vKey.equals(Value)) {
			LastValue = Value;
			Value = new IDVariant(vKey);
		}
		Text = vName.stringValue();
    }	

	//--------------------------------------------------------------
	// Imposta il nuovo VALORE (tipato) della AutoLoolup list ed 
	//  interroga le opzioni di scelta
	//--------------------------------------------------------------
	boolean SetNewAutoLookupValue(String vText) {
		IDVariant OldValue = Value;
		NotValidated = false;

		// Validate's result is ignored; only a change in the resulting Value counts.
		Validate(vText);
			
		if (Value.equals(OldValue))
			return Modified;
			
		LastValue = OldValue;
		Text = Value.stringValue();
		Modified = true;
		LastModified = true;
			
        return Modified;
	}	

	//--------------------------------------------------------------
	// Ritorna il flag corrispondente al valore vuoto nel campo
	//--------------------------------------------------------------
	boolean IsEmptyValue() {
		if (!CheckEmpty && Text.length() != 0) {
			return false;
		}
		return true;
	}
	
    //--------------------------------------------------------------
    // Salva le proprietà dinamiche come Last
    //--------------------------------------------------------------
	public void SaveDynProp() {

		// Stays true until ResetRD, so several saves between renders accumulate.
		RDDynChanged = RDDynChanged || WasDynChanged();
		
		if (Visible != LastVisible) RD3Change(4);
		if (Enabled != LastEnabled) RD3Change(3);
		if (VisualStyle != LastVisualStyle) RD3Change(5);
		if (!Tooltip.equals(LastTooltip)) RD3Change(6);
		if (BackColor != LastBackColor) RD3Change(10);
		if (ForeColor != LastForeColor) RD3Change(11);
		// A changed dynamic mask also resends the text, since the displayed text depends on the
		// mask.
		if (!DynMask.equals(LastMask)) { RD3Change(13); RD3Change(0); }
		if (!FontMod.equals(LastFontMod)) RD3Change(12);
		if (Alignment != LastAlignment) RD3Change(14);
		if (!Badge.equals(LastBadge)) RD3Change(15);
		
		LastEnabled = Enabled;
		LastVisible = Visible;
		LastVisualStyle = VisualStyle;
		LastTooltip = Tooltip;
		LastBackColor = BackColor;
		LastForeColor = ForeColor;
		LastMask = DynMask;
		LastAlignment = Alignment;
		LastFontMod = FontMod;
		LastBadge = Badge;
    }

    //--------------------------------------------------------------
    // Controlla se gli attributi dinamici sono stati modificati
    //--------------------------------------------------------------
	private boolean WasDynChanged() {        	
		if (LastVisualStyle != VisualStyle ||
		    LastEnabled != Enabled ||
		    LastVisible != Visible ||
		    !LastTooltip.equals(Tooltip) ||
		    LastBackColor != BackColor ||
		    LastForeColor != ForeColor ||
		    !LastMask.equals(DynMask) ||
		    LastAlignment != Alignment ||
		    !LastFontMod.equals(FontMod) ||
		    !LastBadge.equals(Badge)) return true;

		return false;
	}	

	//--------------------------------------------------------------
	// Resetta i flag relativi allo stato del campo
	//--------------------------------------------------------------
	public void ResetRD() {
		RDField = false;
		RDDynChanged = false;
		LastModified = false;
	}	

	//--------------------------------------------------------------
    // Gestione RD3
    //--------------------------------------------------------------
    //--------------------------------------------------------------
    // Ritorna l'indetificativo 
    //--------------------------------------------------------------
    public String GetRD3Ident() {
    	int x = Parent.Parent.bQueries(0).GetAttRecNumber();
    	// Record number 0 (no current record) and status 1 both fall back to 1, so the id row is
    	// Index+1 there.
    	if (x == 0 || Parent.Parent.Status() == 1) x = 1;
        return GetRD3Name() + ":" + (Index+x) + ":" + Parent.Index + ":" +
        					Parent.Parent.FrIndex + ":" + 
        					((IDPanel)Parent.Parent).Parent.FormIdx;
    }
    
    //--------------------------------------------------------------
    // Ritorna il nome nel documento XML 
    //--------------------------------------------------------------
    public String GetRD3Name() {
		return "val";
    }

    //--------------------------------------------------------------
    //  Imposta il flag di modifica di una proprieta'
    //--------------------------------------------------------------
    protected void RD3Change(int idx) {
        RD3Change(idx, true);
    }

    //--------------------------------------------------------------
    //  Imposta il flag di modifica a 1 o 0 per un certo attributo
    // IDX: indice della proprieta'
    //  0 = testo
    //  1 = errore
    //  2 = tipo errore
    //  3 = enabled
    //  4 = visibility
    //  5 = visual style
    //  6 = tooltip
    //  7 = numero di ordine nella query
    //  8 = stato di errore della riga
    //  9 = valori della lookup
    // 10 = background color
    // 11 = foreground color
    // 12 = font style
    // 13 = maschera dinamica
    // 14 = allineamento
    // 15 = badge
    //--------------------------------------------------------------
    protected void RD3Change(int idx, boolean value) {
        RD3PropChg.set(idx, value);
        RD3Changed = true;
    }

    //--------------------------------------------------------------
    //  Resetta il flag RD3Changed
    //--------------------------------------------------------------
    protected void RD3ResetChange() {
        RD3Changed = false;
    }

    //--------------------------------------------------------------
    //  Legge il flag di modifica a 1 o 0 per un certo attributo
    //--------------------------------------------------------------
    protected boolean GetRD3Changed(int idx) {
        return RD3PropChg.get(idx);
    }

    //--------------------------------------------------------------
    //  Invia le differenze dell'oggetto al client (async)
    // Ritorna true se ci sono differenze, false se non ce ne sono 
    //--------------------------------------------------------------
    protected boolean RD3RenderDifferences(XMLNode pnode, boolean fulltree) {
        
        // Update STL value source (se il campo ha un collegamento STL)
        if ((Parent.Flags & 0x800000) != 0) {
            // The source query is looked up once and cached on the field.
            if (Parent.QueryValueSource == null)
            	for (int j = 0; j < Parent.Parent.UQueries(); j++) {
            	if (Parent.Parent.bQueries(j).FieldIndex == Parent.Index) {
            		Parent.QueryValueSource = Parent.Parent.bQueries(j);
            		break;
            	}
            }           	
            // update dei valori solo se necessario
            if (!fulltree && Parent.IsEnabled(Index) && Parent.QueryValueSource != null) {
            	// For the active row the value source is always resent; for others only when
            	// GetValueSource reports a change.
            	if (Index == Parent.Parent.AttR ||
            		Parent.QueryValueSource.GetValueSource(Parent.Parent.MainFrm, Index, new IDVariant(""), 
            				false, true, true, null)) 
            		RD3Change(9);
            }
            // Abbassamento del flag use-previous-query per update master lato CS
            if (fulltree && !Parent.IsEnabled(Index) && Parent.QueryValueSource != null && 
            		Parent.QueryValueSource.LastPreparedQueryIndex == 0)
            	Parent.QueryValueSource.LastPreparedQueryIndex = -1;
        }  
        
        // Crea il nodo del field
        XMLNode mynode = null;
        if (fulltree) {
            mynode = pnode.AddNewElement(GetRD3Name());
        }
        // Se non lo ho ancora creato
        if (mynode == null && RD3Changed) {
            mynode = pnode.AddNewElement("chg");
        }
        if (mynode != null)
            mynode.SetAttribute("id", GetRD3Ident());
            
        // Scandisce i valori in RD3change e invia quelli variati 
        boolean diff = RD3Changed;
        // fulltree sends every property; afterwards all change bits are cleared so the next delta
        // starts fresh.
        if (fulltree || RD3Changed) {
            for (int i = 0; i < RD3PropChg.length(); i++) {
                if (RD3PropChg.get(i) || fulltree) {
                    SetRD3Property(i, mynode, fulltree);
                }
            }        	
            RD3Changed = false;
            RD3PropChg.set(0, RD3PropChg.length(), false);
        }
        
        // CustomElement
        if (iCustomElement != null) {
        	if (iCustomElement.RD3NewObj) {
                iCustomElement.RD3RenderDifferences(mynode, true);
                iCustomElement.RD3NewObj = false;
        	} else {
                // In delta mode the custom element writes under the panel node since no value node
                // may exist.
                XMLNode pn = fulltree ? mynode : pnode;
                iCustomElement.RD3RenderDifferences(pn, fulltree);
        	}
        }
        return diff;
    }
        
    //--------------------------------------------------------------
    // Imposta la proprieta' del client (server -> client)
    //--------------------------------------------------------------
    private void SetRD3Property(int idx, XMLNode t, boolean nodef) {

        switch (idx) {
            case 0: // Testo
        	    String s = Text;
        	    PBlobCache b = null;

                if (Parent.DataType == 10) {
                	if (Uploading) {
                		t.SetAttribute("mim", "upload");
                		// Size text picks a unit by threshold with integer division: 1536 bytes
                		// shows "1 KB", 3 MB shows "3 MB".
                		if (Parent.MaxUploadSize < 1024) {
                			s = Parent.MaxUploadSize + " byte";
                		} else if (Parent.MaxUploadSize < 1024*1024) {
                			s = (Parent.MaxUploadSize/1024) + " KB";
                		} else {
                			s = (Parent.MaxUploadSize/(1024*1024)) + " MB";
                		}
                		IDVariant sm = Parent.Parent.MainFrm.RTCObj.
            				GetConst("BAA77E7E-38E7-44C5-A3DD-243896EA653E", new IDVariant("Scegli un documento da caricare (max dim. |1):"), true);
                		s = IDL.FormatMessage(sm,
        								new IDVariant(s), null, null, 
        								null, null, null).stringValue();
                	} else {
	            	    if (!IDL.IsNull(Value))
	    					b = Parent.Parent.bQueries(0).GetBlobData(Parent.Index, Value.intValue());
	                	// Blobs of 16 bytes or less are shown as empty.
	                	if (b != null && b.Size > 16) {
	                        String fn = Integer.toString(Parent.Parent.FrIndex);
	                        // The frame index is zero-padded to two digits so it concatenates
	                        // unambiguously with the blob number.
	                        if (fn.length() < 2) fn = "0"+fn;
	                        String frm = "";
	                        if (((IDPanel)Parent.Parent).Parent.ParentSuf != null || 
	                        	((IDPanel)Parent.Parent).Parent.ParentBox != null)
	                        	frm = "form_"+((IDPanel)Parent.Parent).Parent.FormIdx+":";
	    					t.SetAttribute("url", Parent.Parent.MainFrm.UrlForEnc(Glb.ITEM_BLOB, frm+fn+b.BlobNum));
	                        t.SetAttribute("mty", b.MimeType);
	                        if (b.ToDownload) {
	                        	if (b.MimeType.length() > 3 && b.MimeType.substring(0, 4).equals("text")) {
	                        		t.SetAttribute("mim", "text");
	    			    			Parent.Parent.bQueries(0).WriteTextBlob(b.BlobNum, null);
	    			    			s = b.FileName;
	                        	} else {
	                        		if (b.FileName.length() == 0)
	                        			Parent.Parent.bQueries(0).SaveBlobFile(b.BlobNum, Parent.Parent.MainFrm);
	                        		if (b.MimeType.length() > 4 && b.MimeType.substring(0, 5).equals("image")) {
	                        			// Immagini
	                            		t.SetAttribute("mim", "image");
	    			        			s = b.FileName;
	                            	} else {
	                            		// Altri documenti
	                            		t.SetAttribute("mim", b.MimeType);
	    			        			s = b.FileName;
	                            	}
	                        	}
	                        } else {
	                        	t.SetAttribute("mim", "size");
	                        	s = "";
	                    		if (b.Size < 1024) {
	                    			s = b.Size + " byte";
	                    		} else if (b.Size < 1024*1024) {
	                    			s = (b.Size/1024) + " KB";
	                    		} else {
	                    			s = (b.Size/(1024*1024)) + " MB";
	                    		}
	                    		IDVariant sm = Parent.Parent.MainFrm.RTCObj.
                    				GetConst("B1AC743E-369F-4F50-A80C-F0ABE2850DDF", new IDVariant("Click per aprire il documento (|1)"), true);
	                    		s = IDL.FormatMessage(sm, new IDVariant(s), null, null, 
	                    								null, null, null).stringValue();
	                       		s = "<img style=\"border:none\" src=\"images/blob.gif\" alt=\"\"> " + s;
	                        }
	                	} else {
	                		t.SetAttribute("mim", "empty");
	                		s = "";
	                	}
	                } // else !Uploading
                } else {
                	// Imposta il testo in base al fieldstyle di visualizzazione o all'attributo dinamico
                	// in caso di stl imposta il testo solo se non è un BLOB 
                	int VStyle = (VisualStyle == -1) ? Parent.VisualStyle : VisualStyle;
                	boolean notSupportIndeterminate = Parent.Parent.MainFrm.BrowserInfo(false) == 1 && Parent.Parent.MainFrm.BrowserInfo(true) < 10 ||
                			Parent.Parent.MainFrm.BrowserInfo(false) == 3 && Parent.Parent.MainFrm.BrowserInfo(true) < 6;
                	// In QBE mode an empty check-style list shows "---" as an indeterminate state,
                	// except on browsers identified by BrowserInfo as not supporting it.
                	if (Parent.Parent.Status() == 1 && s.length() == 0 && !notSupportIndeterminate &&
                								Parent.ValueList != null && Parent.ValueList.size() > 0 && 
                								Parent.Parent.VS.ControlType(VStyle) == 4) {               	
	                	t.SetAttribute("txt", "---");
	                    break;                		
                	}
                	// With nodef, an empty text attribute is omitted; the client keeps its
                	// default.
                	if (s.length() == 0 && nodef) break;

	                // Masked formatting applies to plain fields without value list or value
	                // source, or to multi-criteria fields in QBE.
	                if (((Parent.Flags & 0x800000) == 0 &&
	                     (Parent.ValueList == null || Parent.ValueList.size() <= 0)) || 
	                	 (Parent.Parent.Status() == 1 && Parent.iMultiCriteria)) {	                

	                		int vsi = (VisualStyle == -1) ? Parent.VisualStyle : VisualStyle;

	                        boolean IsPassword = (Parent.Parent.VS.Flags(vsi) & 0x10000) != 0;
	                        if (IsPassword) {

	                            if (s.length() > 0)
	                                s = "********";
	                        } else {
	                            // Test sulla attributo Mask dinamica: e' rilevante? Se non e' rilevante forzo
	                            // la maschera VisualStyle cosi' preservo il funzionamento attuale con la lista

	                            // Recupera la maschera
	                            String msk = Parent.Parent.VS.Mask(vsi);
	                            boolean VSMask = true;

	                            // The dynamic mask overrides the field mask, which overrides the
	                            // visual style mask; VSMask tells GetClientMask whether the style
	                            // mask is used.
	                            if (!DynMask.equals("")) {
	                                msk = DynMask;
	                                VSMask = false;
	                            } else if (!Parent.Mask.equals("")) {
	                                msk = Parent.Mask;
	                                VSMask = false;
	                            }
	                            // A mask of "=" and editor type 1 both keep the raw text.
	                            if (!msk.equals("=") && Parent.EditorType != 1)
	                            {
		                            IDVariant vText = new IDVariant();
		                            IDVariant vMask = new IDVariant();
		                            IDVariant vMaskType = new IDVariant();
		                            Parent.GetClientMask(vText, vMask, Value, msk, Text, vMaskType, DynText, VSMask);	
		                            s = vText.stringValue();
	                            }
	                        }
	                        
	        				if (Parent.Parent.MainFrm != null) {
	        		        	int br = Parent.Parent.MainFrm.BrowserClass;
		        				if (br == 2 || br == 2)
		        					s = s.replaceAll("\r\n", "\n"); // Normalizza le newline per i controlli TEXTAREA
	        				}
	                } else {
	                	// List and source fields send the raw value so the client can match it
	                	// against keys; decimals use ',' when the dot setting is off.
	                	s = Value.toString(); // Value contiene il valore originario del database
	                	if (!Parent.Parent.MainFrm.UseDecimalDot() && (Value.Type == 4 || Value.Type == 2)) {
							s = s.replace('.', ',');
	                	}
	                }
                }
                t.SetAttribute("txt", s);
                break;
                
            case 1: // Testo di errore
                if (ErrorText.length() == 0 && nodef) break;
                t.SetAttribute("err", ErrorText);
                break;
                
            case 2: // Tipo di errore
                if (GetErrorType() == 0 && nodef) break;
                t.SetAttribute("ety", Integer.toString(GetErrorType()));
                break;
                
            case 3: // Valore enabled [-1: non modificato, 0: disabled, 1: enabled]
                if (Enabled == -1 && nodef) break;
                t.SetAttribute("ena", Integer.toString(Enabled));
                break;
                
            case 4: // Valore visibilita' (e presenza) [-1: non modificato, 0: non presente, 1: presente]
                if (Visible == -1 && nodef) break;
                t.SetAttribute("vis", Integer.toString(Visible));
                break;
                
            case 5: // VisualStyle [-1: non modificato, 0..n: columnspec richiesto]
                if (VisualStyle == -1 && nodef) break;
                // Visual style -1 is sent as is; other indexes are mapped through GetTrueIdx.
                t.SetAttribute("sty", Integer.toString(VisualStyle == -1 ? VisualStyle : 
                			Parent.Parent.MainFrm.VisualStyleList.GetTrueIdx(VisualStyle)));
                break;
                
            case 6: // Tooltip
                if (Tooltip.length() == 0 && nodef) break;
                t.SetAttribute("tip", Tooltip);
                break;
                
            case 7: // Numero di ordine nella query 
                int x = Parent.Parent.bQueries(0).GetAttRecNumber();
                if (x == 0 || Parent.Parent.Status() == 1) x = 1;                
            	t.SetAttribute("idx", Integer.toString(x+Index));
                break;
                
            case 8: // Stato di errore della riga
                // Row state is emitted only by the first field so each row reports it once.
                if (Parent.Index != 0) break;
            	boolean iserr = Parent.Parent.IsRowInError(Index) ? 
                            Parent.Parent.CanAddErrMsg(Index, 2) : false;
                boolean ismod = false, isins = false;
                if (!iserr) {
                    if (Parent.Parent.Status() == 3)     
                        ismod = Parent.Parent.IsRowModified(Index);
                    else {
                    	IDDocument d = Parent.Parent.GetDocument(Index);
                    	if (d != null) ismod = d.IsModified();
                    }                        
                }
                if (Parent.Parent.Status() != 3) {                    
                	IDDocument d = Parent.Parent.GetDocument(Index);
                	if (d != null) isins = d.Inserted();
                }
                int rst = 0;
                // rst: 0 normal, 1 error, 2 modified, 3 error on inserted row, 4 modified inserted
                // row.
                if (iserr) rst = isins ? 3 : 1;
                else if (ismod) rst = isins ? 4 : 2;
            	t.SetAttribute("rse", Integer.toString(rst));
            	IDCollection c = Parent.Parent.Queries[0].IDColl;
            	if (nodef && c != null && c.UIMode() && 
            		Parent.Parent.EnableMultipleSel() &&
            		(Parent.Parent.Flags & 0x80000) != 0) {
            		IDDocument d = Parent.Parent.GetDocument(Index);
                    if (d != null) {
                        RD3Event ev = Parent.Parent.MainFrm.RD3AddEvent("mulsel", Parent.Parent.GetRD3Ident());
                        ev.SetAttribute("row", Integer.toString(Parent.Parent.Queries[0].GetAttRecNumber()+Index));
                        ev.SetAttribute("value", (d.Selected() ? "1" : "0"));
                        ev.CanSendInFulltree = true;
                	}
                }
                break;

			case 9: // Ritorna l'array di valori per campi lookup o stl 
	            IDCachedRowSet rs = null; 
	            int vltype = 0;
				if (LkeRS != null) {
					rs = LkeRS;
					vltype = 1;
				}
				// A value-source link overrides a lookup rowset.
				if ((Parent.Flags & 0x800000) != 0) vltype = 2;
				// Controlla l'esistenza di una lookup per il campo...
				if (vltype == 0 && !nodef) {
		        	for (int j = 0; j < Parent.Parent.UQueries(); j++) {
		            	if (Parent.Parent.bQueries(j).FieldIndex == Parent.Index) {
		            		Parent.QueryValueSource = Parent.Parent.bQueries(j);
		            		vltype = 3;
		            		break;
	            		}
		        	}
	            }    
				// vltype 3 can only be found when nodef is false, i.e. outside a full tree render.
				if (vltype == 0 && nodef) break;
				XMLNode vn = t.AddNewElement("vls");
				vn.SetAttribute("typ", Integer.toString(vltype));
				switch (vltype) {
					case 1:	
						Parent.Parent.bQueries(Parent.IdxPanel).GetLKEValues(Parent.Parent.MainFrm, 
								Parent.CanActivate(Index), this, vn);
						break;
					case 2:
						Parent.QueryValueSource.GetValueSource(Parent.Parent.MainFrm, Index, Value, 
								Glb.ClassDT(Parent.DataType) == 3, Parent.IsEnabled(Index), 
								false, vn);
						break;
					case 3:
						// Da usare quando i dati originano da un'altra query (non necessariamente collegata): 
						// non aggiorna i contenuti della query e visualizza solo i dati come sono all'interno;
						// passa sempre anche l'attuale valore ma non lo aggiunge se gia' presente nella query
						// utilizzata
						Parent.QueryValueSource.GetValueSource(Parent.Parent.MainFrm, Index, Value, 
								Glb.ClassDT(Parent.DataType) == 3, false, 
								false, vn);
						// The query found here is not kept as the field's value source.
						Parent.QueryValueSource = null;
						break;
				}
				break;

            case 10: // Background color
                if (BackColor == -2 && nodef) break;
                // -2 means unchanged and is sent as an empty color to reset the client.
                t.SetAttribute("bkc", BackColor == -2 ? "" : Glb.GetWebColor(BackColor));
                break;

            case 11: // Foreground color
                if (ForeColor == -2 && nodef) break;
                t.SetAttribute("frc", ForeColor == -2 ? "" : Glb.GetWebColor(ForeColor));
                break;

            case 12: // Font modifier
                if (FontMod.length() == 0 && nodef) break;
            	t.SetAttribute("ftm", FontMod);
                break;

            case 13: // Maschera dinamica
                if (DynMask.length() == 0 && nodef) break;
                t.SetAttribute("msk", DynMask);
                break;

            case 14: // Allineamento [-1: non modificato]
                if (Alignment == -1 && nodef) break;
                t.SetAttribute("aln", Integer.toString(Alignment));
                break;

            case 15: // Badge
                if (Badge.length() == 0 && nodef) break;
                t.SetAttribute("bdg", Badge);
                break;

        }
    }
}
