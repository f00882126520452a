package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDVariant;
import com.melretor.StringTokenizer;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class VoiceHandler implements Serializable
{
	static final int OT_FORM = 0x210000;		// Form
	static final int OT_PANEL = 0x280000;		// Panel
	static final int OT_CMD = 0x230000;			// Command
	static final int OT_CMDSET = 0x220000;      // Command set
	static final int OT_PROC = 0x130000;      // Procedural library
	static final int OT_FUNCTION = 0x8000000; // Procedural function
	static final int OT_PFIELD = 0x290000;		// Panel field
	static final int OT_PAGES = 0x2A0000;		// Pages
	static final int OT_PARAM = 0x150000;		// Parameter
	static final int OT_BOOK = 0x111000;
	
	public WebEntryPoint MainFrm ;	// reference to the main web entrypoint object
	public boolean iListening = false;
	public boolean Skip = false;
	public String iResponse = "";
	public String iSay = "";
	public boolean iCanSpeak = true;
	
	/*
	 *  Classe interna per rappresentare una punteggiatura. La puntegiatura può essere a destra
	 *  o a sinistra.
	 */
	public class VoicePunctuation
	{
		static final int SINGLE = 0;
		static final int DOUBLE = 1;
		static final int RIGHT = 2;
		static final int LEFT = 3;
		
		public String Description = "";	// Descrizione della punteggiatura
		public String Symbol = "";		// Simbolo
		public int Type = -1;			// Tipo. E' un carattere singolo o doppio?
	}
	
	// Classe che contiene tutti i token di linguaggio
	ArrayList<VoiceWord> LanguageTokens;
	
	// Punctuation
	ArrayList<VoicePunctuation> Punct;
	
	// Mappa di tutti gli oggetti di IS
	HashMap<String,VoiceIndeObj> objMap;

	// Command recognizers
	ArrayList<VoiceCommandRecognizer> ComRecList;
	
	// Flag che indica l'esecuzione di un comando
	boolean VoiceCommandExecuted = false;
	
	// Dirty flag
	private boolean RD3Changed = false;
	// Property flags
	private BitArray RD3PropChg = new BitArray(3);
	
	//
	// Costruttore
	//
	public VoiceHandler(WebEntryPoint frm)
	{
		LanguageTokens = new ArrayList<VoiceWord>();
		Punct = new ArrayList<VoicePunctuation>();
		objMap = new HashMap<String,VoiceIndeObj>();
		ComRecList = new ArrayList<VoiceCommandRecognizer>(3);
		MainFrm = frm;
	}
	
	public void Init()
	{
		// Non fare nulla se non è abilitata la voce
		if(!MainFrm.ParamsObj().EnableVoice)
			return;
		// Crea l'oggetto che esegue comandi di navigazioni
		VoiceRecognizerNavigator vrn = new VoiceRecognizerNavigator();
		ComRecList.add(vrn);
		// Crea l'oggetto che esegue comandi di azioni
		VoiceRecognizerAction vra = new VoiceRecognizerAction();
		ComRecList.add(vra);
		try
		{
			// Leggi i file XML
			String lang = MainFrm.GetAppLanguage().toLowerCase();
				
			// The command file name depends on the application language in lower case; any failure
			// reading either file is only logged, leaving the handler with whatever was loaded so
			// far.
			ReadCommandXML(MainFrm.RealPath + "/WEB-INF/voice_" + lang + ".xml");
			LoadXml(MainFrm.RealPath + "/WEB-INF/prjVoice.xml");
		}
		catch (Exception e)
		{
			MainFrm.DTTObj.AddException("","VoiceHandler.Init","Exception while reading XML language file", e);
		}
	}

	public boolean Listening() { return iListening; }
	/**
	 * Only a real change marks property 0 for the next render.
	 */
	public void set_Listening(boolean newValue) { if (newValue != iListening) { iListening = newValue; RD3Change(0); } }
	
	public boolean CanSpeak() { return iCanSpeak; }
	public void set_CanSpeak(boolean newValue) { iCanSpeak = newValue; }
	
	public void SetResponse(String resp) { iResponse = resp; RD3Change(1); }
	
	/**
	 * When speech is disabled the text is dropped and no change is flagged.
	 */
	public void Say(String txt) { if (iCanSpeak) { iSay = txt; RD3Change(2); } }

	public boolean HandleVoice(XMLNode node)
	{
		// Forza l'esecuzione di un comando
		VoiceCommandExecuted = true;
		
    String operation = node.GetAttribute("par1");
    String text = node.GetAttribute("par2");
    
    // "lst" only records the listening state from the client and does not mark it for
    // re-rendering; "txt" first lets the application handle the command and runs the built-in
    // matching only when Skip was not set during OnCommand.
    if (operation.equals("lst"))
    {
    	iListening = text.equals("1");
    }
    else
    if (operation.equals("txt"))
    {
    	// Skip is reset before the event so a flag left from a previous command cannot suppress
    	// this one.
    	Skip = false;
    	MainFrm.UrlParams.put("text", text);		// Metti il comando riconosciuto in UrlParams
    	MainFrm.OnCommand(new IDVariant("VOICE"));	// Notifica il comando
    	
    	// Se il comando non è stato segnalato come gestito (Skip), lo gestisci tu.
    	if (!Skip)
    	{
        // Analizza il testo
        String result = Matching(text);
        // Se c'è una risposta, impostala
        if (result.length()>0)
        	SetResponse(result);
        // Di' quello che vuoi dire
        Say(result);
    	}
    }
		
		return true;
	}
	
	
	/**
	 * Read the command XML containing command patterns and language token to support voice.
	 * @param filePath the fully qualified filename
	 * @throws Exception
	 */

	void ReadCommandXML(String filePath) throws Exception
	{
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		String xml= "";
		
		String line = reader.readLine();
		while (line != null)
		{
			// Lines are joined without separators, so line breaks inside values are lost.
			xml = xml + line;
			line = reader.readLine();
		}
		reader.close();
		XMLDoc cmdXml = new XMLDoc();

		if (cmdXml.LoadFromString(xml, -1))
		{
			XMLNode rootNode = cmdXml.GetRootNode();
			if (rootNode != null)
			{
				while (rootNode.HasNextNode())
				{
					XMLNode node = rootNode.GetNextNode();
					if (node != null)
					{
						if (node.Name().equals("LanguageTokens"))
						{
							// We found the LanguageTokens list.
							String tokens = node.Value();
							StringTokenizer st = new StringTokenizer();
							st.setString(new IDVariant(tokens), new IDVariant(","));
							while(st.hasNext())
							{
								String word = st.next().stringValue();
								word = word.trim().toLowerCase();
								VoiceWord vw = new VoiceWord(word);
								vw.LanguageToken = true;
								LanguageTokens.add(vw);
							}							
						}
						else if (node.Name().equals("Punctuation"))
						{
							while (node.HasNextNode())
							{
								VoicePunctuation vPun = new VoicePunctuation();
								XMLNode mark = node.GetNextNode();
								
								// Any type other than "single" is taken as a paired mark.
								if (mark.GetAttribute("type").equals("single"))
									vPun.Type = VoicePunctuation.SINGLE;
								else
									vPun.Type = VoicePunctuation.DOUBLE;
									
								while (mark.HasNextNode())
								{
									XMLNode n = mark.GetNextNode();
									
									if (n.Name().equals("Desc"))
										vPun.Description = n.Value();
									else if (n.Name().equals("Symbol"))										
											vPun.Symbol = n.Value();
								}
								Punct.add(vPun);
							}
						}
						else if (node.Name().equals("CommandRecognizer"))
						{
							// Add the command recognizer to the list
							int cont = 0;
							// Every remaining sibling after the first CommandRecognizer node is
							// handed, in order, to the next recognizer in ComRecList, so this
							// element must come last and there may be no more siblings than
							// recognizers created in Init, or get() throws.
							while (node != null)
							{
								VoiceCommandRecognizer vcr = ComRecList.get(cont);
								vcr.Init(node);
								cont++;
								node = rootNode.GetNextNode();
							}
						}
					}
				}
			}
		}
	}
	
	
	void LoadXml(String filePath) throws Exception
	{
		XMLDoc xmlDoc = new XMLDoc();
		XMLNode rootNode = null;
		
		xmlDoc.Load(filePath);

		// The first node may be the XML declaration; the real root is the next one. Each child of
		// the root describes one object.
		if (xmlDoc.HasNextNode())
		{
			rootNode = xmlDoc.GetNextNode();
			// Skip the xml declaration node
			if (rootNode.Name().equals("xml"))
				rootNode = xmlDoc.GetNextNode();
			// Loop while there are children:
			while (rootNode.HasNextNode())
			{
				VoiceIndeObj indeObj = new VoiceIndeObj();
				XMLNode obj = rootNode.GetNextNode();
				String Description = "";
				String Title = "";
				// Loop while there are object's attributes:
				while (obj.HasNextNode())
				{
					XMLNode n = obj.GetNextNode();
					
					if (n.Name().equalsIgnoreCase("guid"))
						indeObj.GUID = n.Value();
					else if (n.Name().equalsIgnoreCase("name"))
						indeObj.Name = n.Value();
					else if (n.Name().equalsIgnoreCase("description"))
						Description = n.Value();
					else if (n.Name().equalsIgnoreCase("title"))
						Title = n.Value();
					else if (n.Name().equalsIgnoreCase("type"))
						indeObj.Type = Integer.valueOf(n.Value());
					else if (n.Name().equalsIgnoreCase("parentguid"))
						indeObj.ParentGuid = n.Value();
					else if (n.Name().equalsIgnoreCase("customdata"))
						indeObj.CustomData = n.Value();
											}
				// Add a new mapped object
				objMap.put(indeObj.GUID, indeObj);
				/*
				 * Ok, we have the object loaded, now we have to fill the words
				 * collection of the object itself. Words are in name,
				 * description and title.
				 */
				String[] words = {indeObj.Name, Description, Title}; 
				for (int i=0; i<words.length; i++)
				{
					int ic = (int) i;
					if (words[ic] != null)
					{
						// Let's tokenize our string
						StringTokenizer stok = new StringTokenizer();
						stok.setString(new IDVariant(words[ic]), new IDVariant(" "));
						// Let's separate all the words in the string
						while(stok.hasNext())
						{
							boolean found = false;
							String token = stok.next().stringValue();
							// Remove every punctuation
							token = token.replaceAll("\\p{Punct}", "");
							// Is this a word in the list?
							VoiceWord foundWord = null;
							Iterator<VoiceWord> it = indeObj.Words.iterator();
							VoiceWord w;
							while (it.hasNext())
							{
								w = it.next();
								if (w.Word.toLowerCase().equals(token.toLowerCase()))
								{
									found = true;
									foundWord = w;
									break;
								}
							}
							// No, add it.
							if (!found)
							{
								VoiceWord vcw = new VoiceWord();
								vcw.Word = token;
								vcw.LanguageToken = IsLanguageToken(vcw);
								vcw.Occurrences = 1;
								// If the word is NOT a word of language, assign some weight
								if(!vcw.LanguageToken)
								{
									// Weights for new words: name words get 1 only when the object
									// has no title, description words 0, title words 1. Language
									// tokens keep the default weight.
									switch(ic)
									{
										// A word in name were found
										case 0:
											if (Title != null)
											{
												vcw.Weight = (Title.length() == 0 ? (float)1 : (float)0);
											}
											break;
										// A word in description were found
										case 1:
											vcw.Weight = (float)0.0;
											break;
										// A word in title were found
										case 2:
											vcw.Weight = (float)1.0;
											break;
									}
								}
								indeObj.Words.add(vcw);
							}
							// Yes, so add occurrences
							else
							{
								foundWord.Occurrences++;
								// If the word is NOT a word of language, assign some more weight
								if(!foundWord.LanguageToken)
								{
									switch(ic)
									{
										// A word in name were found
										case 0:
											// A repeated word can only raise its weight to 1,
											// never lower it, and description occurrences leave it
											// unchanged.
											if (Title.length() == 0)
												foundWord.Weight = (float)1;
											break;
										// A word in title were found
										case 2:
											foundWord.Weight = (float)1;
											break;
									}
								}
							}
						}
					}
				}
				// If the object is a child, put it to the parent's children collection.
				VoiceIndeObj parentObj = objMap.get(indeObj.ParentGuid);
				if (parentObj != null)
				{
					parentObj.Children.add(indeObj);
				}
			}
		}
	}
	
	public String Matching(String command)
	{
		// Un comando è stato chiamato.
		VoiceCommandExecuted = true;
		MainFrm.DTTObj.AddMsg(4, "", 1000, "VoiceHandler.Matching", "User command is \"" + command + "\"");
		MainFrm.DTTObj.SetRequestName("Voice Command", command, 50);
		
		// Comando vuoto: non capito
		if (command.length() <= 0)
			return MainFrm.RTCObj.GetConst("B8F316D0-A8C1-408e-978A-B097F9D9DECA", "Mi dispiace, non ho capito.", false);
		// Lista delle parole del comando
		ArrayList<VoiceWord> commandWords = new ArrayList<VoiceWord>();
		//
		// Questo è il trattamento della punteggiatura nel comando riconosciuto
		//
		command = command.replaceAll("'", " ");
		int idx;
		HashMap<String, Integer> doublePunct = new HashMap<String, Integer>();
		// Per ogni punteggiatura nota
		for (VoicePunctuation p : Punct)
		{
			// Cerca nel testo
			idx = command.indexOf(" " + p.Description + " ");
			// indexOf needs the description surrounded by spaces, so a description at the very
			// start or end of the command is not replaced.
			while (idx > -1)
			{
				String rep = p.Symbol;
				
				// Punteggiatura singola non @ (la @ è doppia anche se singola "@")!
				if ((p.Type == VoicePunctuation.SINGLE) && (!p.Symbol.equals("@")))
				{
					// A single mark replaces every occurrence at once and leaves the loop; the "@"
					// sign is handled with the paired logic even when it is listed as single.
					command = command.replace(" " + p.Description + " ", p.Symbol + " ");
					break;
				}
				// Punteggiatura doppia
				else
				{
					// Se non trovo HashMap, inserisco
					if ((doublePunct.get(p.Symbol) == null) || (doublePunct.get(p.Symbol) == VoicePunctuation.LEFT))
					{
						StringBuilder sb = new StringBuilder();
						sb.append(command.substring(0,idx+1));
						int space = command.indexOf(" ", idx+1);
						sb.append(p.Symbol);
						sb.append(command.substring(space+1));
						command = sb.toString();
						doublePunct.put(p.Symbol, VoicePunctuation.RIGHT);
					}
					// Se trovo HashMap, e' la chiusura. Elimino.
					else if ((doublePunct.get(p.Symbol) != null) && (doublePunct.get(p.Symbol) == VoicePunctuation.RIGHT))
					{
						StringBuilder sb = new StringBuilder();
						sb.append(command.substring(0,idx));
						int space = command.indexOf(" ", idx+1);
						sb.append(p.Symbol);
						sb.append(command.substring(space));
						command = sb.toString();
						doublePunct.put(p.Symbol, VoicePunctuation.LEFT);
					}
				}
				// The search restarts at idx because the replaced text is shorter, so the next
				// match can only be at or after idx.
				idx = command.indexOf(" " + p.Description + " ", idx);
			}
		}

		// Trasforma " 1 000 000 000 " in " 1000000000 "
		for (int i=0; i<command.length()-3; i++)
		{
			if ((command.substring(i,i+1).matches("\\d")) && (command.substring(i+1,i+2).equals(" ")) && (command.substring(i+2,i+3).matches("\\d+")))
			{
				command = command.substring(0,i+1) + command.substring(i+2);
			}
		}		
		// Tokenizza e riempi i token di riconoscimento
		StringTokenizer st = new StringTokenizer();
		st.setString(new IDVariant(command), new IDVariant(" "));
		while(st.hasNext())
		{
			VoiceWord vcw = new VoiceWord();
			String s = st.next().stringValue();
			if (s.length() > 0)
			{
				vcw.Word = s.replaceAll("\\p{Punct}", "");
				// Verifica se la parola corrente è una parola del linguaggio
				for (VoiceWord vc : LanguageTokens)
				{
					if (vc.Word.equalsIgnoreCase(vcw.Word))
					{
						MainFrm.DTTObj.AddParameter("","", "language token",vc.Word);
						vcw.LanguageToken = true;
						break;
					}
				}
				// Aggiungi la parola
				commandWords.add(vcw);
			}
		}
		
		// Per ogni command recognizer
		float maxScore = (float)0.0;
		VoiceCommandRecognizer bestVcr = null;
		for (int i=0; i<ComRecList.size(); i++)
		{
			VoiceCommandRecognizer vr = ComRecList.get(i);
			float score = vr.EvaluateCommand(MainFrm, commandWords);
			// Scegli un vincitore tra tutti i command recognizer
			if (score > maxScore)
			{
				maxScore = score;
				bestVcr = vr;
			}
		}
		// Se c'è, Esegui il comando
		if (bestVcr != null)
		{
			// Se il punteggio è troppo basso, segnala all'utente 
			if (maxScore < 0.4)
			{
				MainFrm.DTTObj.AddMsg(4, "", 1001, "VoiceHandler.Matching", "Score too low");
				MainFrm.DTTObj.AddParameter("","","Score: ", maxScore);
				return MainFrm.RTCObj.GetConst("B8F316D0-A8C1-408e-978A-B097F9D9DECA", "Mi dispiace, non ho capito.", false);
			}
			else
			{
				return bestVcr.ExecuteCommand(MainFrm);
			}
		}
		// No!
		else
		{
			MainFrm.DTTObj.AddMsg(4, "", 1002, "VoiceHandler.Matching", "Command not recognized");
			return MainFrm.RTCObj.GetConst("B8F316D0-A8C1-408e-978A-B097F9D9DECA", "Mi dispiace, non ho capito.", false);
		}
	}

	public VoiceIndeObj FindIndeObjByGuid(String guid)
	{
		for (VoiceIndeObj indeObj : objMap.values())
		{
			if (indeObj.GUID.equals(guid))
				return indeObj;
		}
		return null;
	}
	
	public ArrayList<VoiceIndeObj> FindIndeObjByType(int type)
	{
		ArrayList<VoiceIndeObj> obj = new ArrayList<VoiceIndeObj>();
		for (VoiceIndeObj indeObj : objMap.values())
		{
			if (indeObj.Type == type)
				obj.add(indeObj);
		}
		return obj;
	}

	public ArrayList<Object> FindOnScreen(int type)
	{
		ArrayList<Object> panels = new ArrayList<Object>();
		ArrayList<WebForm> f = GetActiveForms(MainFrm);
		for (WebForm form:f)
		{
			// Frame 0 is skipped; only visible, expanded and exposed frames of the active forms
			// are considered.
			for (int i=1; i<form.Frames.length; i++)
			{
				WebFrame currFrame = form.Frames[i].Content;
				if ((currFrame != null) &&
						(currFrame.Visible) &&
						(!currFrame.Collapsed) &&
						(currFrame.Exposed()))
				{
					switch(type)
					{
						case OT_BOOK:
							if (currFrame instanceof OBook)
								panels.add(currFrame);
						break;
						case OT_PANEL:
							if (currFrame instanceof IDPanel)
								panels.add(currFrame);
						break;
					}
				}
			}
		}
		return panels;
	}
	
	ArrayList<VoiceIndeObj> FindInCustomData(String s)
	{
		ArrayList<VoiceIndeObj> list = new ArrayList<VoiceIndeObj>();
		// Scansiona tutti gli oggetti mappati
		for (VoiceIndeObj indeObj : objMap.values())
		{
			// Se i dati custom dell'oggetto corrispondono, aggiungilo al risultato
			if ((indeObj.CustomData != null) && (indeObj.CustomData.equals(s)))
				list.add(indeObj);
		}
		// Restituisci il risultato
		return list;
	}
	
	//
	// Eseguito un test di similarità tra il comando e il contenuto
	// di tutte le colonne del panel
	//
	public static ArrayList<Object> FindField(IDPanel panel, ArrayList<VoiceWord> list, HashMap<String,Float> usedWords)
	{
		int rowNum = -1;
		float maxScore = (float) 0.0;
		ArrayList<PField>fieldsList = new ArrayList<PField>(Arrays.asList(panel.Fields));
		int ap = panel.ActualPosition();
		int ar = panel.AttR;
		
		if (panel.IsShowingGrouping())
			panel.set_SelectedRow(0);
		// Disable notification and set the actual position at the top
		// of the panel (using relative offset from top)
		panel.DisableNotification = true;
		
		// Let's loop rows in the panel, from current actual/position to the end. If the row
		// has not been found, then restart from zero and reach the initial actual position.
		for(int round=0; round<2; round++)
		{
			int i = 1;
			int rc = panel.Queries[0].RecordCount();
			// Walks every row exactly once starting just after the current position and wrapping:
			// with rc=5 and ap=3 the rows visited are 4, 5, 1, 2, 3. The formula (r%rc)+1 keeps r
			// in 1..rc.
			for (int r=(rc>0 ? (ap%rc)+1 : 1); i<=rc; i++,r=(r%rc)+1)
			{
				panel.set_ActualPosition(r);
				ArrayList<VoiceWord> rowWords = new ArrayList<VoiceWord>();
				// For every field, add all the words to rowWords.
				for (int j=0; j<fieldsList.size(); j++)
				{
					PField currField = (PField) fieldsList.get(j);
					if( 
							(currField.IdxPanel >= 0) &&
							(currField.DataType != 10) && // money fields are skipped
							(currField.IsVisible(panel.AttR, false)) &&
							((panel.VS.Flags(currField.VisualStyle) & 0x10000) == 0) &&
							((round != 0) || ((currField.Flags & 0x2000) != 0))
						)
					{
						ArrayList<VoiceWord> vw = TokenizeString(currField.bValues(panel.AttR).Value.stringValue().toLowerCase());
						rowWords.addAll(vw);
					}
				}
				// Do the matching between CURRENT ObjWords and rowWords
				HashMap<String, Float> usedValueWords = new HashMap<String, Float>();
				VoiceHandler.MatchWordList(rowWords, list, usedValueWords);
				// Score is the number of distinct command words matched in this row divided by the
				// command words that are not language tokens, e.g. 2 matched out of 4 gives 0.5.
				// If every word is a language token the divisor is zero and the float result is
				// NaN or infinity.
				float score = ((float)usedValueWords.size()/NotLanguageTokens(list));
				// Strictly greater, so on ties the earliest visited row keeps the win and
				// usedWords holds only the winning row's matches.
				if (score > maxScore)
				{
					usedWords.clear();
					usedWords.putAll(usedValueWords);
					maxScore = score;
					rowNum = r;
				}
			}
			if (maxScore==1)
				break;
		}
		// Restore panel position and row selection
		panel.set_ActualPosition(ap - ar);
		panel.Parent.FocusPriority = 0;
		panel.set_ActualPosition(ap);
		if (panel.IsShowingGrouping())
			panel.set_SelectedRow(ar);
		panel.DisableNotification = false;
		// The access to this list is like that:
		// res.get(0) is an Integer (found row number, or -1)
		// res.get(1) is a Float (maximum score achieved during searching)
		ArrayList<Object> result = new ArrayList<Object>();
		result.add(rowNum);
		result.add(maxScore);
		return result;
	}
	
	public static ArrayList<Integer> FindFieldsForSelection(IDPanel panel, ArrayList<VoiceWord> list, HashMap<String,Float> usedWords)
	{
		ArrayList<Integer> rows = new ArrayList<Integer>();
		
		ArrayList<PField>fieldsList = new ArrayList<PField>(Arrays.asList(panel.Fields));
		int ap = panel.ActualPosition();
		int ar = panel.AttR;
		
		if (panel.IsShowingGrouping())
			panel.set_SelectedRow(0);
		// Disable notification and set the actual position at the top
		// of the panel (using relative offset from top)
		panel.DisableNotification = true;
		// Let's loop rows in the panel, from current actual/position to the end. If the row
		// has not been found, then restart from zero and reach the initial actual position.
		int i = 1;
		int rc = panel.Queries[0].RecordCount();
		// Same wrap-around walk as FindField but in one pass; every row whose visible flagged
		// fields match at least one command word is collected.
		for (int r=(rc>0 ? (ap%rc)+1 : 1); i<=rc; i++,r=(r%rc)+1)
		{
			panel.set_ActualPosition(r);
			ArrayList<VoiceWord> rowWords = new ArrayList<VoiceWord>();
			// For every field, add all the words to rowWords.
			for (int j=0; j<fieldsList.size(); j++)
			{
				PField currField = (PField) fieldsList.get(j);
				if( 
						(currField.IdxPanel >= 0) &&
						(currField.DataType != 10) && // money fields are skipped
						(currField.IsVisible(panel.AttR, false)) &&
						((panel.VS.Flags(currField.VisualStyle) & 0x10000) == 0) && 
						((currField.Flags & 0x2000) != 0)
					)
				{
					ArrayList<VoiceWord> vw = TokenizeString(currField.bValues(panel.AttR).Value.stringValue().toLowerCase());
					rowWords.addAll(vw);
				}
					
			}
			// Do the matching between CURRENT ObjWords and rowWords
			HashMap<String, Float> map = new HashMap<String, Float>();
			VoiceHandler.MatchWordList(rowWords, list, map);
			if (map.size()>0)
			{
				rows.add(r);
				// Matches of all selected rows are merged into usedWords, so a later row can
				// overwrite the weight of a word already matched.
				usedWords.putAll(map);
			}
		}
		// Restore panel position and row selection
		panel.set_ActualPosition(ap - ar);
		panel.Parent.FocusPriority = 0;
		panel.set_ActualPosition(ap);
		if (panel.IsShowingGrouping())
			panel.set_SelectedRow(ar);
		panel.DisableNotification = false;
		
		return rows;
	}
	
	public ArrayList<VoiceIndeObj> FindIndeObjChildren(String parentGuid, int parentType, int childrenType)
	{
		ArrayList<VoiceIndeObj> obj = new ArrayList<VoiceIndeObj>();
		for (VoiceIndeObj indeObj : objMap.values())
		{
			if (indeObj.Type == childrenType)
			{
				// Let's search the parent guid
				String pGuid = indeObj.ParentGuid; 
				VoiceIndeObj parent = FindIndeObjByGuid(pGuid);
				// Walks up the whole ancestor chain, but pGuid is the direct parent's GUID, so a
				// match needs the direct parent to equal parentGuid while some ancestor has
				// parentType.
				while (parent != null)
				{
					if (parent.Type == parentType)
						if (pGuid.equals(parentGuid))
						{
							obj.add(indeObj);
							break;
						}
					// Go to next parent in parent chain
					parent = FindIndeObjByGuid(parent.ParentGuid);
				}
			}
		}
		return obj;
	}

	/*******************
	 * Static Methods
	 *******************/

	//
	// Tokenize a string inserting every slice in that into an array of VoiceWord.
	// The words are stripped of punctuation. No other modification is done to the words.
	//
	public static ArrayList<VoiceWord> TokenizeString(String s)
	{
		ArrayList<VoiceWord> r = new ArrayList<VoiceWord>();
		// Let's tokenize our string
		StringTokenizer stok = new StringTokenizer();
		stok.setString(new IDVariant(s), new IDVariant(" "));
		// Let's separate all the words in the string
		while(stok.hasNext())
		{
			String token = stok.next().stringValue();
			// Remove every punctuation
			token = token.replaceAll("\\p{Punct}", "");
			VoiceWord w = new VoiceWord();
			w.Word = token;
			r.add(w);
		}
		return r;
	}

	//
	// Count the words in the list that are not language tokens
	//
	public static int NotLanguageTokens(ArrayList<VoiceWord> list)
	{
		int n = 0;
		for (VoiceWord word: list)
			if (!word.LanguageToken)
				n++;
		return n;
	}

	//
	// Verifica se la parola corrente è una parola del linguaggio
	//
	boolean IsLanguageToken(VoiceWord word)
	{
		for (VoiceWord vc : LanguageTokens)
		{
			if (vc.isEqual(word) > (float)0.0)
				return true;
		}
		return false;
	}
	
	//
	// Compara una lista di parole contro un'altre.
	// Le parole che corrispondono nella lista UnknownWord vengono aggiunte alla mappa e
	// NON devono essere usate da altre funzioni.
	// E' compito del CHIAMANTE di cancellare le parole mandando una nuova lista con solo le 
	// parole non usate.
	// 
	public static void MatchWordList(ArrayList<VoiceWord> words, ArrayList<VoiceWord> unknownWords, HashMap<String,Float> map)
	{
		float objScore = (float) 0.0;
		for (VoiceWord objWord : words)
		{
			if (objWord.LanguageToken)
				continue;
			for (VoiceWord unkWord : unknownWords)
			{
				if (unkWord.LanguageToken)
					continue;
				// Any positive similarity counts; the stored value is the object word's weight,
				// not the similarity.
				float s = objWord.isEqual(unkWord);
				if (s > 0)
				{
					objScore = objWord.Weight; //for now no calculation!
					if (map != null)
						map.put(unkWord.Word, objScore);
				}
			}
		}
	}

	//
	// Compara una lista di parole contro un'altre.
	// Se c'è una parola uguale nella lista UnknownWord, la cancella e restituisce il numero di cancellazioni.
	// Se la parola dell'oggetto è una parola di linguaggio la ignoriamo (scemo chi l'ha messa in un oggetto)
	// 
	public static int MatchDeleteWordList(ArrayList<VoiceWord> words, ArrayList<VoiceWord> unknownWords)
	{
		int c=0;
		for (VoiceWord objWord : words)
		{
			if (objWord.LanguageToken) continue;
			int i=0;
			// The index advances only when nothing is removed, because remove shifts the next word
			// into position i.
			while (i<unknownWords.size())
			{
				VoiceWord unkWord = (VoiceWord) unknownWords.get(i);
				if (unkWord.LanguageToken) { i++; continue; }
				float s = objWord.isEqual(unkWord);
				if (s > 0)
				{
					unknownWords.remove(i);
					c++;
				}
				else
					i++;
			}
		}
		return c;
	}
	
	//
	// Controlla se i parametri in fields sono presenti o manca qualcosa...
	// Restituisce il numero di campi trovati, tutti quelli per cui devono essere
	// indicati e si conoscono i nomi
	//
	public static int TestInsert(WebEntryPoint w, ArrayList<VoiceWord> unknownWords, ArrayList<VoiceParameter> fields, HashMap<String,Float> usedWords, boolean range)
	{
		int numFields = 0;
		ArrayList<Integer> f = new ArrayList<Integer>();
		ArrayList<VoiceParameter> vpList = new ArrayList<VoiceParameter>();
		for (int i=0; i<fields.size(); i++)
		{
			VoiceParameter vp = fields.get(i);
			ArrayList<VoiceWord> fieldName = TokenizeString(vp.Name);
			ArrayList<VoiceWord> fieldDesc = TokenizeString(vp.Description);
			// Scansiona un parametro
			for (int j=0; j<unknownWords.size(); j++)
			{
				VoiceWord unkW = unknownWords.get(j);
				// Si tratta di almeno 0,5
				if (usedWords.get(unkW.Word) == null)
				{
					// The first word of a parameter name must match with more than 0.5, the
					// following ones with any non-zero similarity and not yet used.
					if (unkW.isEqual(fieldName.get(0)) > 0.5)
					{
						// Controlla le parole successive del nome del parametro
						int h=1;
						int us = unknownWords.size();
						while ((h<fieldName.size()) && (j+h<us) &&
								(fieldName.get(h).isEqual(unknownWords.get(j+h)) != 0) &&
								(usedWords.get(unknownWords.get(j+h).Word) == null))
							h++;
						// Ho controllato tutto tutta la lunghezza del nome del parametro
						if (h==fieldName.size())
						{
							// Aggiungi il nome del campo trovato.
							f.add(j);
							// f records the command word position where the name starts.
							j += h;
							// Aggiungi il parametro trovato
							vpList.add(vp);
							// Mi segno le parole digerite
							for (h=0; h<fieldName.size(); h++)
								usedWords.put(fieldName.get(h).Word.toLowerCase(), (float) 1);
							// Ho aggiunto un campo
							numFields++;
							// Abbandona la scansione delle word alla ricerca del nome campo
							break;
						}
					}
					// Controlla se è una parola che ha a che fare con la descrizione
					else
					{
						boolean found = false;
						// Cerca nella descrizione del campo
						int h=0;
						while (h<fieldDesc.size())
						{
							if (unkW.isEqual(fieldDesc.get(h)) == (float) 1)
							{
								// Aggiungi il nome del campo trovato.
								f.add(j);
								j++;
								// Aggiungi il parametro trovato
								vpList.add(vp);
								// Mi segno la parola digerita
								usedWords.put(fieldDesc.get(h).Word.toLowerCase(), (float) 1);
								// Ho aggiunto un campo
								numFields++;
								found = true;
								// Abbandona la scansione delle word alla ricerca del nome campo
								break;
							}
							h++;
						}
						if (found)
							// Passa al prossimo parametro
							break;
					}
				}
			}
		}
		// Se ho trovato qualcosa.
		if (f.size() > 0)
		{
			// Cerco l'ultima posizione
			int lastField = 0;
			int pos=0;
			// Finds the highest recorded position and the index of its entry.
			for (int k=0; k<f.size(); k++)
			{
				if (f.get(k) >= lastField)
				{
					lastField = f.get(k);
					pos = k;
				}
			}
			if (pos < 0)
				pos = 0;
			int nameLength = TokenizeString(vpList.get(pos).Name.trim()).size();
			// Se l'ultima posizione è l'ultima word del comando... va beh... manca l'ultimo parametro...
			if (unknownWords.size() == lastField+nameLength)
			{
				// Ogni parametro prende le parole che precedono il suo nome
				int start = 0;
				for (int i=0; i<f.size(); i++)
				{
					VoiceParameter vp = vpList.get(i);
					int end = f.get(i);
					// Da inizio a fine meno l'ultimo significativo!
					ArrayList<VoiceWord> al = new ArrayList<VoiceWord>();
					for (int j=start; j<end; j++)
					{
						al.add(unknownWords.get(j));
					}
					// Se NON si tratta di comando sulla selezione
					// togli l'ultima parola se è una parola del linguaggio
					if ((al.size()-1 >= 0) && (vp.Obj != null) && (al.get(al.size()-1).LanguageToken))
						al.remove(al.size()-1);
					ArrayList<VoiceParameter> vpa = new ArrayList<VoiceParameter>();
					vpa.add(vp);
					VoiceParameter.checkParametersText(w, al, vpa, usedWords, range);
					// Il prossimo valore parte dopo il nome del campo
					ArrayList<VoiceWord> fieldName = TokenizeString(vp.Name);
					start = f.get(i) + fieldName.size();
				}
				return numFields;
			}
			else
			{
				// Ogni parametro prende le parole fino al parametro successivo
				for (int i=0; i<f.size(); i++)
				{
					VoiceParameter vp = vpList.get(i);
					ArrayList<VoiceWord> fieldName = TokenizeString(vp.Name);
					int start = f.get(i) + fieldName.size();
					int end = 0;
					if ((i+1) >= f.size())
						end = unknownWords.size();
					else
						end = f.get(i+1);
					
					// Da inizio a fine meno l'ultimo significativo!
					ArrayList<VoiceWord> al = new ArrayList<VoiceWord>();
					for (int j=start; j<end; j++)
					{
						al.add(unknownWords.get(j));
					}
					// Se NON si tratta di comando sulla selezione
					if ((al.size() > 0) && (vp.Obj != null) && (al.get(al.size()-1).LanguageToken))
						al.remove(al.size()-1);
					ArrayList<VoiceParameter> vpa = new ArrayList<VoiceParameter>();
					vpa.add(vp);
					VoiceParameter.checkParametersText(w, al, vpa, usedWords, range);
				}				
				// I parametri con descrizione...
				int st = 0;
				int firstField = f.get(0);
				// Words before the first found name are offered to descriptive parameters still
				// without text.
				if (firstField > 0)
				{
					ArrayList<VoiceWord> al = new ArrayList<VoiceWord>();
					for (int j=st; j<firstField; j++)
					{
						al.add(unknownWords.get(j));
					}
					if (NotLanguageTokens(al) > 0)
					{
						for (int i=0; i<fields.size(); i++)
						{
							VoiceParameter vp = fields.get(i);
							if ((vp.Descriptive) && (vp.text.size() == 0))
							{
								ArrayList<VoiceParameter> vpa = new ArrayList<VoiceParameter>();
								vpa.add(vp);
								int insertedWords = VoiceParameter.checkParametersText(w, al, vpa, usedWords, range);
								st = insertedWords;
							}
						}
					}
				}
			}
		}
		return numFields;
	}

	//
	// Cerca i nomi o le descrizioni dei parametri in fields tra le parole del comando.
	// Restituisce la lista dei parametri trovati, togliendo dalle parole quelle usate
	// per riconoscerli
	//
	public static ArrayList<VoiceParameter> CheckFieldsName(WebEntryPoint w, ArrayList<VoiceWord> unknownWords, ArrayList<VoiceParameter> fields, HashMap<String,Float> usedWords, boolean range)
	{
		int numFields = 0;
		ArrayList<Integer> f = new ArrayList<Integer>();
		ArrayList<VoiceParameter> vpList = new ArrayList<VoiceParameter>();

		for (int i=0; i<fields.size(); i++)
		{
			VoiceParameter vp = fields.get(i);
			ArrayList<VoiceWord> fieldName = TokenizeString(vp.Name);
			ArrayList<VoiceWord> fieldDesc = TokenizeString(vp.Description);
			// Scansiona un parametro
			for (int j=0; j<unknownWords.size(); j++)
			{
				VoiceWord unkW = unknownWords.get(j);
				// Si tratta di almeno 0,5
				if (usedWords.get(unkW.Word) == null)
				{
					if (unkW.isEqual(fieldName.get(0)) > 0.5)
					{
						// Controlla le parole successive del nome del parametro
						int h=1;
						int us = unknownWords.size();
						while ((h<fieldName.size()) && (j+h<us) &&
								(fieldName.get(h).isEqual(unknownWords.get(j+h)) != 0) &&
								(usedWords.get(unknownWords.get(j+h).Word) == null))
							h++;
						// Ho controllato tutto tutta la lunghezza del nome del parametro
						if (h==fieldName.size())
						{
							// Aggiungi il nome del campo trovato.
							f.add(i);
							// Aggiungi il parametro trovato
							vpList.add(vp);
							// Mi segno le parole digerite
							for (h=0; h<fieldName.size(); h++)
								usedWords.put(fieldName.get(h).Word.toLowerCase(), (float) 1);
							// Ho aggiunto un campo
							numFields++;
							// Togli le parole del nome del campo e abbandona la scansione
							for (int k=0; k<h; k++)
								unknownWords.remove(j);
							break;
						}
					}
					// Controlla se è una parola che ha a che fare con la descrizione
					else
					{
						boolean found = false;
						// Cerca nella descrizione del campo
						int h=0;
						while (h<fieldDesc.size())
						{
							if (unkW.isEqual(fieldDesc.get(h)) == (float) 1)
							{
								// Aggiungi il nome del campo trovato.
								f.add(j);
								// Aggiungi il parametro trovato
								vpList.add(vp);
								// Mi segno la parola digerita
								usedWords.put(fieldDesc.get(h).Word.toLowerCase(), (float) 1);
								// Ho aggiunto un campo
								numFields++;
								found = true;
								// Abbandona la scansione delle word alla ricerca del nome campo
								unknownWords.remove(j);
								break;
							}
							h++;
						}
						if (found)
							// Passa al prossimo parametro
							break;
					}
				}
			}
		}
		return vpList;
	}
	
	public ArrayList<WebForm> GetActiveForms(WebEntryPoint w)
	{
		ArrayList<WebForm> res = new ArrayList<WebForm>();
		WebForm actForm = w.ActiveForm();
		if (actForm != null)
			res.add(actForm);
		// In zone layout one visible selected form per zone is added; otherwise docked forms on
		// the stack are added. The active form may therefore appear twice.
		if (w.UseZones())
		{
			// Zonal layout
			LinkedList<ScreenZone> zones = w.screenZones;
			for (ScreenZone sz:zones)
			{
				int idx = sz.SelectedForm();
				IDArray forms = sz.GetForms();
				for (int i=0; i<forms.Size(); i++)
				{
					WebForm f = (WebForm) forms.get_Object(new IDVariant(i));
					if ((f.FormIdx == idx) && (f.Visible))
					{
						res.add(f);
						break;
					}
				}
			}
		}
		else
		{
			ListIterator i = w.StackForm.listIterator();
			while (i.hasNext())
			{
				WebForm f = (WebForm) i.next();
				if (f.Docked)
					res.add(f);
			}
		}
		return res;
	}

	public String GetRD3Ident()
	{
		return GetRD3Name();
	}
	
	private String GetRD3Name()
	{
		return "voice";
	}

	protected void RD3Change(int idx)
	{
		RD3Change(idx, true);
	}

	protected void RD3Change(int idx, boolean value)
	{
		RD3PropChg.set(idx, value);
		RD3Changed = true;
	}

	public boolean RD3RenderDifferences(XMLNode pnode, boolean fulltree)
	{
		XMLNode mynode = null;
		if (fulltree)
			mynode = pnode.AddNewElement(GetRD3Name());
		if ((mynode == null) && (RD3Changed))
			mynode = pnode.AddNewElement("chg");
		if (mynode != null)
			mynode.SetAttribute("id", GetRD3Ident());
		boolean diff = RD3Changed;
		// On a full render every property is written, but SetRD3Property omits default values;
		// after rendering all change flags are cleared.
		if (fulltree || RD3Changed)
		{
			for (int i=0; i<RD3PropChg.length(); i++)
			{
				if (RD3PropChg.get(i) || fulltree)
					SetRD3Property(i, mynode, fulltree);
			}
			RD3Changed = false;
			RD3PropChg.set(0, RD3PropChg.length(), false);
		}
		// Voice enabled
		if (fulltree && MainFrm.ParamsObj().EnableVoice)
			mynode.SetAttribute("ena", "1");
		return diff;
	}

	public void SetRD3Property(int idx, XMLNode t, boolean nodef)
	{
		switch (idx)
		{
		case 0			: // Listening
			// With nodef set, false, empty response or empty text are default values and are not
			// written.
			if ((!iListening) && (nodef)) break;
			t.SetAttribute("lst", iListening ? "1" : "0");
			break;
		case 1			: // Response
			if ((iResponse.length() == 0) && (nodef)) break;
			t.SetAttribute("rsp", iResponse);
			break;
		case 2			: // Say
			if ((iSay.length() == 0) && (nodef)) break;
			t.SetAttribute("say", iSay);
			break;
		}
	}
}
