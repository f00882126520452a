/*
 * Matches the words of a spoken request, held as VoiceWord lists, to the VoiceParameter slots of a
 * command. Each recognized value is appended to the slot's text list, and each consumed word is
 * recorded as a key in the shared usedWordsForFields map. checkFieldsText walks the words with a
 * moving cursor and leaves the list intact, while checkParametersText removes consumed words from
 * the caller's list; both fill slots in list order, each slot starting where the previous one
 * stopped. Date slots go through CheckDateTime, which parses date and time phrases read through
 * w.RTCObj.GetConst, with Italian defaults, and deletes the words it used. checkValueListFields
 * matches words to value-list entries by shrinking prefixes.
 */
package com.melretor.is;

import com.melretor.IDL;
import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serializable holder for one command parameter; the static methods fill its text list from
 * recognized words.
 */
public class VoiceParameter implements Serializable{

	/**
	 * Returns how many fields received at least one value. A non-null vp.Obj must be a PField,
	 * since it is cast without a check.
	 */
	public static int checkFieldsText(WebEntryPoint w, ArrayList<VoiceWord> uw, ArrayList<VoiceParameter> fields, HashMap<String,Float> usedWordsForFields, boolean range) {
		// Cursor into uw shared by all fields: each field starts where the previous one stopped,
		// and uw itself is never modified here.
		int startWord = 0;		
		int res = 0;
		// One flag per field, so a field that takes several words is still counted once in the
		// result.
		boolean[] fieldsFound = new boolean[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			VoiceParameter vp = fields.get(i);
			int length = vp.Length; //solo per stringhe
			while (startWord < uw.size()) {
				VoiceWord vw = (VoiceWord)uw.get(startWord);
				if (vp.Type == 6 || vp.Type == 8) {
					IDVariant date = new IDVariant();
					// CheckDateTime removes the words it consumes from the list it gets, so it
					// receives a copy; the size drop gives the words used, e.g. 5 words in and 3
					// left means 2 consumed.
					ArrayList<VoiceWord> al = new ArrayList<VoiceWord>(uw.subList(startWord, uw.size()));
					int alSize = al.size();
					if (vp.Type == 8)
						date = CheckDateTime(w, al, true, range);
					else
					if (vp.Type == 6)
						date = CheckDateTime(w, al, false, range);
					if (date.Type != 0) {
						int numWords = alSize - al.size();
						VoiceWord v = new VoiceWord();
						v.Word = date.stringValue();
						vp.text.add(v);
						for (int k = 0; k < numWords; k++) {
							usedWordsForFields.put((String)uw.get(startWord + k).Word, 1F);
						}		
						fieldsFound[i] = true;
						startWord += numWords;
					}
					// A date field makes one attempt only, at the current position; on a miss the
					// field stays empty and the cursor does not move.
					break;
				}
				else {
					if(null != vp.Obj){
						PField f = (PField) vp.Obj;
						if (f.ValueList.size() > 0) //VALUE LIST
						{
							boolean found = false;
							ListIterator<PVLItem> ie = f.ValueList.listIterator();
							while ( ie.hasNext() ) {
								PVLItem v = ie.next();
								// Only the item name is lowercased, so the spoken word must
								// already be lowercase to match; the stored value, not the spoken
								// name, goes into text.
								if ( v.Name.toLowerCase().equals(vw.Word) ) {
									VoiceWord tvw = new VoiceWord();
									tvw.Word = v.Value.stringValue();
									vp.text.add(tvw);
									startWord++;
									usedWordsForFields.put((String)vw.Word, 1F);
									fieldsFound[i] = true;
									found = true;
									break;
								}
							}
							// On a value-list hit the field is done; on a miss control falls
							// through to the numeric or text rules below, using the same word.
							if ( found ) break;
						}
						else
						if ( (f.Flags & 0x800000) != 0 )
						{
							if ( (null != f.QueryValueSource) && (null != f.QueryValueSource.RS) ) //FIELD QUERY
							{
								try
								{
									boolean found = false;
									// Column 1 holds the code written into text; the decode column
									// (DecodeColumn, or the last column when it is 0 or less)
									// holds the text compared with the word. Any exception from
									// the record set is swallowed and the field goes on to the
									// rules below.
									for ( f.QueryValueSource.RS.MoveFirst(); !f.QueryValueSource.RS.EOF(); f.QueryValueSource.RS.MoveNext() )
									{
										IDVariant code = f.QueryValueSource.RS.Get(1);
										IDVariant decode = f.QueryValueSource.RS.Get( (f.QueryValueSource.DecodeColumn > 0) ? f.QueryValueSource.DecodeColumn : f.QueryValueSource.RS.GetNumFields() );
										if ( decode.stringValue().toLowerCase().equals(vw.Word) )
										{
											VoiceWord tvw = new VoiceWord();
											tvw.Word = code.stringValue();
											vp.text.add(tvw);
											startWord++;
											usedWordsForFields.put((String)vw.Word, 1F);
											fieldsFound[i] = true;
											found = true;
											break;
										}
									}
									if ( found ) break;
								}
								catch (Exception e)
								{ }
							}
						}
					}
					// Numeric types take at most one word, and only if it is all digits; either
					// way the field ends here.
					if (vp.Type == 4 || vp.Type == 3 || vp.Type == 2 || vp.Type == 1) {
						if (vw.Word.matches("\\d+") ){
							vp.text.add(vw);
							startWord++;
							usedWordsForFields.put((String)vw.Word, 1F);
							fieldsFound[i] = true;
						}
						break;
					}
					else {
						// Text fields keep taking words while the sum of their lengths fits in
						// Length, spaces not counted: with Length 10, words of 3, 4 and 4 letters
						// leave 7, 3 and -1, so the first two are taken. A field without Obj has
						// no limit and takes every remaining word.
						length -= vw.Word.length();
						if (null == vp.Obj || length >= 0) {
							vp.text.add(vw);
							startWord++;
							usedWordsForFields.put((String)vw.Word, 1F);									
							fieldsFound[i] = true;
						}
						else
							break;
					}
				}
			}
			// Stops early once the map holds as many distinct words as uw has entries; since keys
			// are words, repeated words and keys present before the call shift when this holds.
			if (usedWordsForFields.size() == uw.size() ) {
				for (int j = 0; j < fieldsFound.length; j++)
					if (fieldsFound[j] == true)
						res++;
				return res;
			}
		}
		for (int j = 0; j < fieldsFound.length; j++) {
			if (fieldsFound[j] == true) {
				res++;
			}
		}
		return res;
	}
	
	/**
	 * Same matching as checkFieldsText, but consumed words are removed from uw, so the caller's
	 * list keeps only unmatched ones. The result counts words taken rather than fields filled: a
	 * text field taking three words adds 3. A PField with IdxPanel above 0 and neither value list
	 * nor query flag takes the current word as is.
	 */
	public static int checkParametersText(WebEntryPoint w, ArrayList<VoiceWord> uw, ArrayList<VoiceParameter> fields, HashMap<String,Float> usedWordsForFields, boolean range) {
		int fieldsFound = 0;		
		// Never advanced: consumed words are removed, so the next candidate is always at index 0.
		int startWord = 0;
		for (int i = 0; i < fields.size(); i++) {
			VoiceParameter vp = fields.get(i);
			int length = vp.Length;
			while (startWord < uw.size()) {
				VoiceWord vw = (VoiceWord)uw.get(startWord);
				if (vp.Type == 6 || vp.Type == 8) {
					IDVariant date = new IDVariant();
					ArrayList<VoiceWord> al = new ArrayList<VoiceWord>(uw.subList(startWord, uw.size()));
					int alSize = al.size();
					if (vp.Type == 8)
						date = CheckDateTime(w, al, true, range);
					else
					if (vp.Type == 6)
						date = CheckDateTime(w, al, false, range);
					if (date.Type != 0) {
						int numWords = alSize - al.size();
						VoiceWord v = new VoiceWord();
						v.Word = date.stringValue();
						vp.text.add(v);
						for (int k = 0; k < numWords; k++) {
							usedWordsForFields.put((String)uw.get(startWord + k).Word, 1F);
						}		
						fieldsFound++;
						// Removing at the same index numWords times drops the words the date used,
						// since each removal shifts the rest left.
						for (int k = 0; k < numWords; k++) {
							uw.remove(startWord);
						}
					}
					break;
				}
				else {
					if(null != vp.Obj){
						PField f = (PField) vp.Obj;
						if (f.ValueList.size() > 0) //VALUE LIST
						{
							boolean found = false;
							ListIterator<PVLItem> ie = f.ValueList.listIterator();
							while ( ie.hasNext() ) {
								PVLItem v = ie.next();
								if ( v.Name.toLowerCase().equals(vw.Word) ) {
									VoiceWord tvw = new VoiceWord();
									tvw.Word = v.Value.stringValue();
									vp.text.add(tvw);
									usedWordsForFields.put((String)vw.Word, 1F);
									fieldsFound++;
									uw.remove(startWord);
									found = true;
									break;
								}
							}
							if ( found ) break;
						}
						else
						if ( (f.Flags & 0x800000) != 0 )
						{
							if ( (null != f.QueryValueSource) && (null != f.QueryValueSource.RS) ) //FIELD QUERY
							{
								try
								{
									boolean found = false;
									for ( f.QueryValueSource.RS.MoveFirst(); !f.QueryValueSource.RS.EOF(); f.QueryValueSource.RS.MoveNext() )
									{
										IDVariant code = f.QueryValueSource.RS.Get(1);
										IDVariant decode = f.QueryValueSource.RS.Get( (f.QueryValueSource.DecodeColumn > 0) ? f.QueryValueSource.DecodeColumn : f.QueryValueSource.RS.GetNumFields() );
										if ( decode.stringValue().toLowerCase().equals(vw.Word) )
										{
											VoiceWord tvw = new VoiceWord();
											tvw.Word = code.stringValue();
											vp.text.add(tvw);
											usedWordsForFields.put((String)vw.Word, 1F);									
											fieldsFound++;
											uw.remove(startWord);
											found = true;
											break;
										}
									}
									if ( found ) break;
								}
								catch (Exception e)
								{ }
							}
						}		
						else
						if (f.IdxPanel > 0)
						{ //field definito nel panel on line
							// Takes exactly one word, whatever its type or length, and ends the
							// field.
							vp.text.add(vw);
							usedWordsForFields.put((String)vw.Word, 1F);									
							fieldsFound++;
							uw.remove(startWord);
							break;
						}
					}
					if (vp.Type == 4 || vp.Type == 3 || vp.Type == 2 || vp.Type == 1)
					{						
						if (vw.Word.matches("\\d+") ){
							vp.text.add(vw);
							usedWordsForFields.put((String)vw.Word, 1F);									
							fieldsFound++;
							uw.remove(startWord);
						}							
						break;
					}
					else
					{						
						if(null != vp.Obj){
							length -= vw.Word.length();
							if(length < 0)
							{
								break;
							}								
						}						
						// Reached when the field has no Obj or is still within budget; the loop
						// continues with the new head of uw.
						vp.text.add(vw);
						usedWordsForFields.put((String)vw.Word, 1F);									
						fieldsFound++;
						uw.remove(startWord);						
					}						
				}
			}
			// uw shrinks as words are taken, so this compares the map with the words still left.
			if (usedWordsForFields.size() == uw.size() ) {
				return fieldsFound;
			}
		}
		return fieldsFound;
	}
	
	/**
	 * Tries patterns on the first words of uw from longest to shortest. Three words: numeric date,
	 * day-monthname-year, meal phrases. Two words: day-monthname in the current year, day-part
	 * phrases; for ranges, a month name with a year. One word: relative day names and weekday
	 * names; for ranges, a bare year. When a date is found and checkTime is set, following words
	 * add hour and minutes. Used words are removed from the front; an empty IDVariant (Type 0)
	 * means no match and removes nothing. uw must hold a word, as the first is read before the
	 * try.
	 */
	private static IDVariant CheckDateTime(WebEntryPoint w, ArrayList<VoiceWord> uw, boolean checkTime, boolean range) {		
		IDVariant date = new IDVariant();		
		String d = "";
		// h stays -1 until some phrase or word sets an hour; only then is a time attached to the
		// date.
		int h = -1;
		int m = 0;
		// Number of leading words the date itself used; time words are looked for after them.
		int dateWords = 0;
		int remove = 0;
		
		// Joins up to the first three words; the two-word and one-word checks rebuild d later.
		if (uw.size() > 2)
			d = (String)uw.get(0).Word + " " + (String)uw.get(1).Word + " " + (String)uw.get(2).Word;
		else
		if (uw.size() > 1)
			d = (String)uw.get(0).Word + " " + (String)uw.get(1).Word;
		else
			d = (String)uw.get(0).Word;

		try {
			// Without an entry point the constants cannot be read, so the method falls to the
			// catch and returns an empty value.
			if (w == null)
				throw new Exception();
			//cerco i formati dd mm(num) yyyy oppure dd mmm(scritto) yyyy
			Pattern p = Pattern.compile("^(\\d{1,2}) (\\d{1,2}) (\\d{4})$");
			Matcher mc = p.matcher(d);			
			if (mc.matches()) {
			    String dd = mc.group(1);
			    String mm = mc.group(2);
			    String yyyy = mc.group(3);
			    // dateWords is set only when ToDate returns a non-empty value, so a failed
			    // conversion leaves the other patterns to try.
			    date = IDL.ToDate(new IDVariant(yyyy), new IDVariant(mm), new IDVariant(dd));
			    if (date.Type != 0)
			    	dateWords = 3;
			}
			if (date.Type == 0) {
				// Month names come as a semicolon list, the i-th entry giving month i+1.
				String months = w.RTCObj.GetConst("6C93863C-7064-4b28-B645-C9090C3F499F", "gennaio;febbraio;marzo;aprile;maggio;giugno;luglio;agosto;settembre;ottobre;novembre;dicembre", false);
				String[] m1 = months.split(";");
				p = Pattern.compile("^(\\d{1,2}) ([a-zA-Z]{3,}) (\\d{4})$");
				mc = p.matcher(d);			
				if (mc.matches()) {
				    String dd = mc.group(1);
				    String mmmm = mc.group(2);
				    String yyyy = mc.group(3);	
				    for (int i = 0; i < m1.length; i++) {
						if (mmmm.compareToIgnoreCase(m1[i]) == 0) {
							date = IDL.ToDate(new IDVariant(yyyy), new IDVariant(i+1), new IDVariant(dd));
							dateWords = 3;
							break;
						}
					}
				}
				if (date.Type == 0) {
					//cerco le diciture oggi/domani/ieri a pranzo/cena
					if (d.compareToIgnoreCase(w.RTCObj.GetConst("C0D8B22A-5086-46d7-883A-A42D82EB990C", "Oggi a pranzo", false)) == 0) {
						date = IDL.Today();
						h = 13;
					}
					else if (d.compareToIgnoreCase(w.RTCObj.GetConst("077367FC-69A2-4472-859C-FD3F07466C6D", "Domani a pranzo", false)) == 0) {
						date = IDL.Today();
						date = IDL.DateAdd(new IDVariant("d"), new IDVariant(1L), date);
						h = 13;
					}
					else if (d.compareToIgnoreCase(w.RTCObj.GetConst("290B93C4-7283-408f-9660-072111AC9165", "Ieri a pranzo", false)) == 0) {
						date = IDL.Today();
						date = IDL.DateAdd(new IDVariant("d"), new IDVariant(-1L), date);
						h = 13;
					}
					else if (d.compareToIgnoreCase(w.RTCObj.GetConst("9E621F0E-B5B7-4192-AB30-E8A28915DA43", "Oggi a cena", false)) == 0) {
						date = IDL.Today();
						h = 19;
					}
					else if (d.compareToIgnoreCase(w.RTCObj.GetConst("66FCDFFC-C464-4f2f-978D-6D4C9B307A49", "Domani a cena", false)) == 0) {
						date = IDL.Today();
						date = IDL.DateAdd(new IDVariant("d"), new IDVariant(1L), date);
						h = 19;
					}
					else if (d.compareToIgnoreCase(w.RTCObj.GetConst("82DD9B5A-B5B7-4f6a-8B8A-5FABE0FE6E2B", "Ieri a cena", false)) == 0) {
						date = IDL.Today();
						date = IDL.DateAdd(new IDVariant("d"), new IDVariant(-1L), date);
						h = 19;
					}
					if (date.Type != 0)
				    	dateWords = 3;
				}				
			}
			if (date.Type == 0 && uw.size() > 1) {
				//cerco il formato dd mmm(scritto)			
				d = (String)uw.get(0).Word + " " + (String)uw.get(1).Word;
				String months = w.RTCObj.GetConst("6C93863C-7064-4b28-B645-C9090C3F499F", "gennaio;febbraio;marzo;aprile;maggio;giugno;luglio;agosto;settembre;ottobre;novembre;dicembre", false);
				String[] m1 = months.split(";");
				p = Pattern.compile("^(\\d{1,2}) ([a-zA-Z]{3,})$");
				mc = p.matcher(d);			
				if (mc.matches()) {
				    String dd = mc.group(1);
				    String mmmm = mc.group(2);
				    // The year comes from today, and the loop does not stop at a match, so if two
				    // month entries equal the word the later one decides.
				    for (int i = 0; i < m1.length; i++) {
						if (mmmm.compareToIgnoreCase(m1[i]) == 0) {
							date = IDL.Year(IDL.Today());
							date = IDL.ToDate(date, new IDVariant(i+1), new IDVariant(dd));
							dateWords = 2;
						}
					}
				}
				if (date.Type == 0 && uw.size() > 1) {	
					//cerco le diciture domani/ieri mattina/pomeriggio/sera			
					 if (d.compareToIgnoreCase(w.RTCObj.GetConst("BAE43B12-D843-46f4-9F60-31FC7974347F", "Domani mattina", false)) == 0) {
						date = IDL.Today();
						date = IDL.DateAdd(new IDVariant("d"), new IDVariant(1L), date);
						h = 9;
					}
					else if (d.compareToIgnoreCase(w.RTCObj.GetConst("BE25E89E-3F76-4cd4-9BC9-8D059C9945B3", "Domani pomeriggio", false)) == 0) {
						date = IDL.Today();
						date = IDL.DateAdd(new IDVariant("d"), new IDVariant(1L), date);
						h = 16;
					}
					else if (d.compareToIgnoreCase(w.RTCObj.GetConst("0E538D26-6318-4dc5-869E-A5166C8B13B5", "Domani sera", false)) == 0) {
						date = IDL.Today();
						date = IDL.DateAdd(new IDVariant("d"), new IDVariant(1L), date);
						h = 20;
					}
					else if (d.compareToIgnoreCase(w.RTCObj.GetConst("441631F4-4B94-48ca-8FE1-767CF43007EA", "Ieri mattina", false)) == 0) {
						date = IDL.Today();
						date = IDL.DateAdd(new IDVariant("d"), new IDVariant(-1L), date);
						h = 9;
					}
					else if (d.compareToIgnoreCase(w.RTCObj.GetConst("E4914180-83F9-4895-BA68-B37CFA60976BYester", "Ieri pomeriggio", false)) == 0) {
						date = IDL.Today();
						date = IDL.DateAdd(new IDVariant("d"), new IDVariant(-1L), date);
						h = 16;
					}
					else if (d.compareToIgnoreCase(w.RTCObj.GetConst("E394214C-EC9E-47cf-B143-9E67162A0A67", "Ieri sera", false)) == 0) {
						date = IDL.Today();
						date = IDL.DateAdd(new IDVariant("d"), new IDVariant(-1L), date);
						h = 20;
					}
					else if (d.compareToIgnoreCase(w.RTCObj.GetConst("AAA0F015-FE06-44b1-9039-6C5658824BF0", "Oggi pomeriggio", false)) == 0) {
						date = IDL.Today();
						h = 16;
					}
					if (date.Type != 0)
				    	dateWords = 2;
				}				
			}
			if (date.Type == 0 && range) {
				//solo per range, mm(scritto) yyyy
				p = Pattern.compile("^([a-zA-Z]{3,}) (\\d{4})$");
				mc = p.matcher(d);					
				if (mc.matches()) {
				    String mmm = mc.group(1);
				    String yyyy = mc.group(2);			
				    String months = w.RTCObj.GetConst("6C93863C-7064-4b28-B645-C9090C3F499F", "gennaio;febbraio;marzo;aprile;maggio;giugno;luglio;agosto;settembre;ottobre;novembre;dicembre", false);
					String[] m1 = months.split(";");
					String smonths = w.RTCObj.GetConst("FC8AF728-7517-4b68-B213-80CAE61F3D90", "gen;feb;mar;apr;mag;giu;lug;ago;set;ott;nov;dic",false);
				    String[] m2 = smonths.split(";");
				    for (int i = 0; i < m1.length; i++) {
						if (mmm.compareToIgnoreCase(m1[i]) == 0) {
							// For ranges, a month name with a year gives a text value like "gen
							// 2024" instead of a real date. It returns early, removing the two
							// words used.
							date = new IDVariant(m2[i] + " " + yyyy);
							remove = 2;
							for (int k = 0; (k < remove) && (uw.size() > 0); k++)
								uw.remove(0);
							return date;
						}
					}	
				}
			}
			if (date.Type == 0) {
				//parsing parole: oggi, domani ieri			
				d = (String)uw.get(0).Word;
				if (d.compareToIgnoreCase(w.RTCObj.GetConst("982BE4E3-A288-4AD4-A4D6-426F4E62BEDB", "Oggi", false)) == 0)
					date = IDL.Today();
				else if (d.compareToIgnoreCase(w.RTCObj.GetConst("A4E7F53D-043D-435F-8089-E1C6495A13B0", "Domani", false)) == 0) {
					date = IDL.Today();
					date = IDL.DateAdd(new IDVariant("d"), new IDVariant(1L), date);
				}
				else if (d.compareToIgnoreCase(w.RTCObj.GetConst("8052BA86-1C6A-4268-BABA-28CA9E6F94E7", "Ieri", false)) == 0) {
					date = IDL.Today();
					date = IDL.DateAdd(new IDVariant("d"), new IDVariant(-1L), date);
				}
				else if (d.compareToIgnoreCase(w.RTCObj.GetConst("8F8B2466-F044-421a-936D-839548839BE8", "Domattina", false)) == 0) {
					date = IDL.Today();
					date = IDL.DateAdd(new IDVariant("d"), new IDVariant(1L), date);
					h = 9;
				}
				else if (d.compareToIgnoreCase(w.RTCObj.GetConst("C34E97EA-C397-4673-8C15-0156997D887C", "Stasera", false)) == 0) {
					date = IDL.Today();
					h = 20;
				}
				if (date.Type != 0)
			    	dateWords = 1;
			}
			if (date.Type == 0) {
				//lunedì, martedì, mercoledì, giovedì, venerdì sabato e domenica
				String days = w.RTCObj.GetConst("88A4709F-64ED-440f-A757-B24F3FD844B5", "lunedì;martedì;mercoledì;giovedì;venerdì;sabato;domenica", false);
				String[] d1 = days.split(";");
				for (int k = 0; k < d1.length; k++) {
					if (d.compareToIgnoreCase(d1[k]) == 0) {
						//indice del giorno convertito nel valore di WeekDay (domenica = 1)
						int wd = (k + 1) % 7 + 1;
						// The search starts from tomorrow, so naming today's weekday yields the
						// same day next week; e.g. venerdì has k 4, giving wd 5 % 7 + 1 = 6.
						date = IDL.Today();
						date = IDL.DateAdd(new IDVariant("d"), new IDVariant(1L), date);
						while (IDL.WeekDay(date).intValue() != wd) {
							date = IDL.DateAdd(new IDVariant("d"), new IDVariant(1L), date);
						}
						dateWords = 1;
					}
				}
			}
			// For ranges, a bare four-digit year is returned as text. The return comes before time
			// parsing and removes only the year word, when it matches.
			if (date.Type == 0 && range) {
				//solo per range, cerco il formato yyyy
				p = Pattern.compile("^\\d{4}$");
				mc = p.matcher(d);			
				if (mc.matches()) {
				     date = new IDVariant(d);			
				     remove = 1;
				}
				// With range set, this return happens whether or not the year matched, so an
				// unmatched range input yields an empty value and removes nothing.
				for (int k = 0; (k < remove) && (uw.size() > 0); k++)
					uw.remove(0);
				return date;
			}
		}
		catch (Exception e) {}

		// Time parsing starts at the first word after the date; j ends as the index of the last
		// word used for the time, or of the last date word if none was used.
		m = 0;
		//j: prima parola dopo quelle della data, poi ultima parola usata per l'ora
		int j = dateWords;
		int last = dateWords - 1;
		if (date.Type != 0) {
			remove = dateWords;
			if (checkTime) {
				int end = 7;
				// Scans at most up to index 6: the first number from 1 to 24 becomes the hour, the
				// next number from 1 to 59 the minutes, and a second number ends the scan. For
				// domani alle 10 e mezza the date uses one word, alle and e are skipped, 10 sets
				// h, mezza sets m to 30, so last is 4.
				for (; j < end && uw.size() > j; j++) {
					String s = (String)uw.get(j).Word;
					if (s.matches("\\d+"))
					{
						int n = Integer.parseInt(s);
						if (h == -1 && n > 0 && n < 25) {
							h = n;
							last = j;
							if (end + 3 < 7) {
								end += 3;
							}
						}
						else if (h > -1) {
							if (n > 0 && n < 60) {
								m = Integer.parseInt(s);
								last = j;
							}
							break;
						}
					}
					else if (h > -1) {
						String quarters = w.RTCObj.GetConst("02E6E6DB-A8AC-4B61-BE3D-9BE0BF43F136", "mezza;mezzo",false);
						String[] q = quarters.split(";");
						if (s.compareToIgnoreCase(q[0]) == 0 || s.compareToIgnoreCase(q[1]) == 0) {
							last = j;
							m = 30;
						}
						else if (s.compareToIgnoreCase(w.RTCObj.GetConst("1915FE8C-5502-4E12-A4DA-3DD44671FE12", "quarto", false)) == 0) {
							last = j;
							m = 15;
						}
					}
					else {
						String mornings = w.RTCObj.GetConst("71F53B7F-A10B-4d0c-AE44-147652F0B521", "mattina;mattino", false);
						String[] d1 = mornings.split(";");
						if (d1[0].equals(".") || s.compareToIgnoreCase(d1[0])==0 || s.compareToIgnoreCase(d1[1])==0 || s.compareToIgnoreCase(w.RTCObj.GetConst("6B6CAD7E-F5C8-4dc5-8748-6D81663E3623", "notte", false)) == 0) {
							last = j;
							h = 9;				
						}
						else if (s.compareToIgnoreCase(w.RTCObj.GetConst("24C7769D-63BF-4745-99DA-3EDF71DD3492", "Mezzogiorno", false)) == 0) {
							last = j;
							h = 12;
						}
						else if (s.compareToIgnoreCase(w.RTCObj.GetConst("E5CCDBF5-52F0-4FDD-AC2B-4CC7BDC94045", "Mezzanotte", false)) == 0) {
							last = j;
							h = 0;
						}
						else if (s.compareToIgnoreCase(w.RTCObj.GetConst("0E263FC9-6C43-4908-A989-A00DCE0DD8CF", "Pranzo", false)) == 0) {
							last = j;
							h = 13;
						}
						else if (s.compareToIgnoreCase(w.RTCObj.GetConst("5CC2D3D5-146D-47cd-9D3E-2DE5734F9926", "Cena", false)) == 0) {
							last = j;
							h = 19;
						}			
					}
				}					
			}
		}
		j = last;
		if (h > -1) {
			// Hours 1 to 5 are read as afternoon unless a morning or night word appears anywhere
			// in uw, so domani alle 3 gives 15; the whole list is searched, not only the time
			// words.
			if (h >= 1 && h <= 5) {
				boolean found = false;
				for (int i = 0; i < uw.size(); i++) {
					String mornings = w.RTCObj.GetConst("71F53B7F-A10B-4d0c-AE44-147652F0B521", "mattina;mattino", false);
					String[] d1 = mornings.split(";");
					String t = (String)uw.get(i).Word;
					if (d1[0].equals(".") || t.compareToIgnoreCase(d1[0]) == 0 || t.compareToIgnoreCase(d1[1]) == 0 || t.compareToIgnoreCase(w.RTCObj.GetConst("6B6CAD7E-F5C8-4dc5-8748-6D81663E3623", "notte", false)) == 0) {
						if (i > j)
							j = i;
						found = true;
						break;
					}
				}	
				if (!found)
					h += 12;
			}
			else {				
				// Other hours get 12 added only when an afternoon or evening word follows the last
				// time word: domani 8 sera gives 20, and j moves to sera so it is removed too.
				boolean found = false;
				for (int i = j + 1; i < uw.size(); i++) {
					String t = (String)uw.get(i).Word;
					if (t.compareToIgnoreCase(w.RTCObj.GetConst("F638DEAE-25A4-4137-8085-77CD8D65D2DE", "pomeriggio", false)) == 0 ||
							t.compareToIgnoreCase(w.RTCObj.GetConst("91C4A319-E729-42a3-AD77-D16C45515E3F", "sera",false)) == 0) {
						found = true;
						if (i > j)
							j = i;
						break;
					}
				}
				if (found) {
					h += 12;
				}
			}
			// Rebuilds the value on the same day with the derived hour and minutes and seconds 0.
			date = IDL.DateTimeEx(IDL.Year(date), IDL.Month(date), IDL.Day(date), new IDVariant(h), new IDVariant(m), new IDVariant(0L));
			// Removes every word up to the last one used for the date or time, so in the example
			// above 5 words go.
			remove = j + 1;
		}
		for (int k = 0; (k < remove) && (uw.size() > 0); k++)
			uw.remove(0);
		return date;
	}
	
	// returns the number of matches found
	public static int checkValueListFields(WebEntryPoint w, ArrayList<VoiceWord> unknownWords, ArrayList<VoiceParameter> fields, HashMap<String,Float> usedWordsForFields ) {
		int fieldsFound = 0;
		boolean found;
		ArrayList<VoiceWord> unkWords = new ArrayList<VoiceWord>();
		unkWords.addAll( unknownWords );
		for (VoiceParameter field : fields ) {
			PField f = (PField)field.Obj;
			if (f.ValueList.size() > 0) {
				for ( ListIterator<PVLItem> ie = f.ValueList.listIterator(); ie.hasNext(); ) {
					found = false;
					PVLItem v = ie.next();
					String vlName = v.Name.toLowerCase();
					for (int i=0; i<unkWords.size(); i++ ) {
						VoiceWord vw = unkWords.get(i);
						String vWord = vw.Word.toLowerCase();
						int cut = 2;
						// Tries shorter prefixes of the word, cutting 2, then 3, then 4 more
						// letters; e.g. 12 letters gives 10, 7, 3 and stops at 3. Words of three
						// letters or fewer never match. On a hit the prefix, not the item value,
						// goes into text.
						while ( vWord.length() > 3 ) { // lookup a vlName by a correct wordpart
							if ( !vlName.contains(vWord) ) {
								vWord = vWord.substring(0, Math.max(0, vWord.length()-cut));
								++cut;
							} else {
								field.text.add(new VoiceWord(vWord) );
								usedWordsForFields.put((String)vw.Word, 1F);
								unkWords.remove(i);
								++fieldsFound;
								found = true;
								break;
							}
						}
						if ( found )
							break;
					}
					if ( found ) {
						// After a hit the item list restarts from its beginning with the remaining
						// words; each hit removes one word from the copy, so the loop ends.
						ie = f.ValueList.listIterator();
					}
				}
			}
		}
		return fieldsFound;
	}

	/**
	 * When it holds a PField the matchers use its value list, query source, panel index and the
	 * Length budget; when null, a text parameter takes every remaining word.
	 */
	public Object Obj = null;
	
	public String Name = "";
	
	public String Description = "";
	
	/**
	 * Read by the matchers: 8 parses a date with time words, 6 a date only, 1 to 4 take a single
	 * all-digit word, anything else is free text.
	 */
	public int Type = -1;
	
	/**
	 * Character budget for text parameters that have Obj, spaces not counted.
	 */
	public int Length = -1;
	
	public boolean Descriptive = false;
	
	/**
	 * Values found for this parameter; the matchers only append, so repeated calls accumulate
	 * entries.
	 */
	public ArrayList<VoiceWord> text = new ArrayList<VoiceWord>();
}
