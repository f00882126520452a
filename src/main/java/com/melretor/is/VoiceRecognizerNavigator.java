/*
 * Scores a spoken utterance against fourteen navigation commands that act on on-screen panels and
 * books, remembers the best-scoring one in bestCmd, and later carries it out. EvaluateCommand runs
 * one evaluator per command. Each evaluator gets a base score and the leftover unknown words from
 * command.Match, then picks a target (panel, page, row or book) from
 * entryPoint.VoiceObj.FindOnScreen by matching those words. It averages the target score with the
 * base score and stores the target in command.Param. ExecuteCommand must run only after an
 * evaluation has set bestCmd, because it dispatches on bestCmd.Index and casts bestCmd.Param to
 * the type that command's evaluator stored; every step also writes trace messages to
 * entryPoint.DTTObj.
 */
package com.melretor.is;

import com.melretor.IDL;
import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class VoiceRecognizerNavigator extends VoiceCommandRecognizer
    implements Serializable
{
	/**
	 * Each constant is a position in CommandList and equals the Index the constructor gives the
	 * command there, so CommandList.get(VRN_X).Index == VRN_X; EvaluateCommand and ExecuteCommand
	 * both rely on this mapping.
	 */
	private static int VRN_GOTOP = 0;
	private static int VRN_GOBOTTOM = 1;
	private static int VRN_GOUP = 2;
	private static int VRN_GODOWN = 3;
	private static int VRN_GOLIST = 4;
	private static int VRN_GODETAIL = 5;
	private static int VRN_GOTOPAGE = 6;
	private static int VRN_GOTOROW = 7;
	private static int VRN_GOTOFIELD = 8;	
	private static int VRN_GONEXT = 9;
	private static int VRN_GOPREV = 10;
	private static int VRN_GOFIRST = 11;
	private static int VRN_GOLAST = 12;
	private static int VRN_GOTOPAGEBOOK = 13;
	
	

	/**
	 * Winner of EvaluateCommand, read by ExecuteCommand and by every Execute helper; it is
	 * replaced only when some evaluator returns a score above the running maximum, and its Param
	 * holds an IDPanel, PPage, OBook or a two-element list depending on its Index.
	 */
	VoiceCommand bestCmd = null;
	
	public VoiceRecognizerNavigator()
	{
		super();
		
		// Creates exactly fourteen commands with Index 0..13, one per VRN_ constant, so every
		// constant above is a valid index into CommandList.
		for (int i = 0; i < 14; i++)
		{
			VoiceCommand cmd = new VoiceCommand();
			cmd.Index = i;
			CommandList.add(cmd);
		}
	}

	 
	/* (non-Javadoc)
	 * @see com.melretor.is.VoiceCommandRecognizer#EvaluateCommand(com.melretor.is.WebEntryPoint, java.util.ArrayList)
	 */
	@Override
	public float EvaluateCommand(WebEntryPoint entryPoint, ArrayList<VoiceWord> spokenWords)
	{
		// The base class evaluation runs first; everything below only reads CommandList and its
		// commands.
		super.EvaluateCommand(entryPoint, spokenWords);

		float score = 0, maxScore = 0;
				
		// Indices 0..5 are VRN_GOTOP through VRN_GODETAIL, which share the panel-targeting scorer
		// EvaluateGo; because the test is a strict greater-than, a tie keeps the earlier command.
		for (int i = 0; i < 6; i++)
		{
			VoiceCommand command = CommandList.get(i);
			score = EvaluateGo(entryPoint, spokenWords, command);
			if (score > maxScore) { maxScore = score; bestCmd = command; }
		}

		// Page and row commands each have their own scorer, so they are compared one at a time
		// against the running maximum.
		score = EvaluateGotopageCommand(entryPoint, spokenWords);			
		if (score > maxScore) { maxScore = score; bestCmd = CommandList.get(VRN_GOTOPAGE); }

		score = EvaluateGotoRowCommand(entryPoint, spokenWords);			
		if (score > maxScore) { maxScore = score; bestCmd = CommandList.get(VRN_GOTOROW); }
		
		// Covers VRN_GONEXT through VRN_GOLAST (9..12); VRN_GOTOPAGEBOOK is excluded by the strict
		// bound and needs the page-number scorer below.
		for (int i = VRN_GONEXT; i < VRN_GOTOPAGEBOOK; i++)
		{
			VoiceCommand command = CommandList.get(i);
			score = EvaluateGoBookCommand(entryPoint, spokenWords, command);
			if (score > maxScore) { maxScore = score; bestCmd = CommandList.get(i); }			
		}

		score = EvaluateGoToPageBookCommand(entryPoint, spokenWords);			
		if (score > maxScore) { maxScore = score; bestCmd = CommandList.get(VRN_GOTOPAGEBOOK); }
		
		// The field search runs only when no other command reached 1.0. For example, a best score
		// of 0.8 lets a field match above 0.8 take over, while a best score of 1.0 skips the field
		// scorer entirely.
		if (maxScore < 1.0f)
		{
			score = EvaluateGotoFieldCommand(entryPoint, spokenWords);			
			if (score > maxScore) { maxScore = score; bestCmd = CommandList.get(VRN_GOTOFIELD); }
		}

		if (bestCmd != null)
		{
			entryPoint.DTTObj.AddMsg(4, "", 1003, "VoiceRecognizerNavigator.EvaluateCommand", 
				"VoiceRecognizerNavigator: the best command is \"" + bestCmd.Name + "\"");
			entryPoint.DTTObj.AddParameter("", "", "score", maxScore);
		}

		// Zero when no evaluator produced a positive score.
		return maxScore;		
	}

	
	private float EvaluateGo(WebEntryPoint entryPoint, ArrayList<VoiceWord> spokenWords, VoiceCommand command)
	{
		float score;
		// Shared by the six movement and view commands; the command passed in decides which panels
		// survive the layout and flag filter.
		entryPoint.DTTObj.AddMsg(4, "", 1004, "VoiceRecognizerNavigator.EvaluateGo", 
			"Command " + command.Name + ": evaluate command.");
		
		ArrayList<VoiceWord> unknownWords = new ArrayList<VoiceWord>();
		// unknownWords starts empty and is read afterwards, so Match fills it with the spoken
		// words it did not use; those leftovers are what identify the target panel.
		score = command.Match(entryPoint, spokenWords, unknownWords);
		entryPoint.DTTObj.AddParameter("", "", "command score", score);
		
		if (score > 0)
		{
			// GOLIST gets 0 and every other command gets 1; the filter below removes panels whose
			// Layout() already equals this value.
			int layout = -1;
			if (command.Index == VRN_GOLIST)
				layout = 0;
			else layout = 1;
			// Same panel query value as the page, row and field evaluators use.
			ArrayList<Object> panels = entryPoint.VoiceObj.FindOnScreen(2621440);
			entryPoint.DTTObj.AddMsg(4, "", 1005, "VoiceRecognizerNavigator.EvaluateGo", 
               "Command " + command.Name + ": " + panels.size() + " panels found on screen.");
			
			// remove panels that have the wrong layout
			for (int i = 0; i < panels.size();)
			{
				IDPanel pan = (IDPanel)panels.get(i);
				boolean toRemove = false;
				if(pan.Layout() == layout)
					toRemove = true;
				else if(pan.Status() != 2)				
					toRemove = true;
				else if(pan.GetNumRows() == 0)
					toRemove = true;
				else if(command.Index == VRN_GODETAIL && layout == 1 && (pan.Flags & 0x40000) == 0)
					toRemove = true;
				else if(command.Index == VRN_GOLIST && layout == 0 && (pan.Flags & 0x80000) == 0)
					toRemove = true;
				
				if (toRemove)
				{					
					entryPoint.DTTObj.AddParameter("", "", "panel", ((IDPanel)panels.get(i)).GetDTTCaption() + " (removed)");
					panels.remove(pan);
				}
				else
				{					
					entryPoint.DTTObj.AddParameter("", "", "panel", ((IDPanel)panels.get(i)).GetDTTCaption());
					i++;
				}
			}

			IDPanel bestPanel = null;
			float maxScore = 0;
			boolean foundPanel = false;
			float panelScore;
			for(int i = 0; i < panels.size(); i++)
			{
				IDPanel pan = (IDPanel)panels.get(i);				
				
				// The unknown-word count does not change inside this loop, so either every panel
				// takes this branch or none does.
				if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) // no unknown words found
				{
					entryPoint.DTTObj.AddMsg(4, "", 1006, "VoiceRecognizerNavigator.EvaluateGo", 
						"Command " + command.Name + ": no unknown words found.");				
					if (pan.HasFocus()) 
					{
						// A focused panel wins at once when no words are left over; a base score
						// of 0.6 becomes (0.6 + 1) / 2 = 0.8.
						score = (score + 1.0f) / 2;
						entryPoint.DTTObj.AddMsg(4, "", 1007, "VoiceRecognizerNavigator.EvaluateGo", 
							"Command " + command.Name + ": " + pan.GetDTTCaption()+ " is the target panel");
						entryPoint.DTTObj.AddParameter("", "", "score", score);						
						command.Param = pan;
						return score;																
					}
					else
					{
						// The first unfocused panel becomes the candidate, and a second one clears
						// it so an ambiguous command picks nothing; a focused panel met later
						// still returns immediately.
						if (!foundPanel)
						{
							bestPanel = pan;
							foundPanel = true;
						}
						else // if more than one panel without unknown words --> the command is too vague
						{
							bestPanel = null;
						}
					}
					continue;
				}
				
				entryPoint.DTTObj.AddMsg(4, "", 1008, "VoiceRecognizerNavigator.EvaluateGo", 
					"Command " + command.Name + ": " + unknownWords.size() + " unknown words found");
				for (int j = 0; j < unknownWords.size(); j++)
					entryPoint.DTTObj.AddParameter("", "", "unknown word", unknownWords.get(j).Word);
				
				VoiceIndeObj indeObj = entryPoint.VoiceObj.FindIndeObjByGuid(pan.iGuid);
				HashMap<String,Float> usedWords = new HashMap<String,Float>();
				// MatchWordList fills usedWords with float values that are summed below as the
				// panel's per-word match weights.
				VoiceHandler.MatchWordList(indeObj.Words, unknownWords, usedWords);				
				
				// Matched words give factor 1. Without a match, a lone panel also gets 1, a
				// focused panel gets 0.3, and any other panel gets 0, so it is skipped.
				float panFactor = 0;
				if (usedWords.size() == 0)                  // no match was found with panel
				{
					if (panels.size() == 1)                 // if there are not other panels onscreen, we accept unknown words (only one word is unknown)
						panFactor = 1.0f;
					else if (pan.HasFocus())                // we accept it if this panel is infocus
						panFactor = 0.3f;
				}
				else panFactor = 1.0f;
				
				if (panFactor == 0) continue;
				
				panelScore = 0;
				for (String key : usedWords.keySet())
					panelScore = panelScore + usedWords.get(key);
				// The score is (sum of weights / n) * (factor * matched / n), with n the count of
				// non-language unknown tokens; n is non-zero here, as the zero case was handled
				// above. With n = 2 and one match at 0.9, the score is 0.45 * 0.5 = 0.225.
				panelScore = panelScore / VoiceHandler.NotLanguageTokens(unknownWords);
				panelScore = panelScore * (panFactor * usedWords.size() / VoiceHandler.NotLanguageTokens(unknownWords));

				if (panelScore > maxScore)
				{
					maxScore = panelScore;
					bestPanel = pan;
				}				
			}
			
			if (bestPanel != null)
			{
				// The final score averages the base and panel scores, so a base of 0.8 and a panel
				// score of 0.225 give 0.5125.
				score = (maxScore + score) / 2;
				entryPoint.DTTObj.AddMsg(4, "", 1009, "VoiceRecognizerNavigator.EvaluateGo", 
						"Command " + command.Name + ": the panel \"" + bestPanel.GetDTTCaption() + "\" is the target panel");
				entryPoint.DTTObj.AddParameter("", "", "score", score);
				command.Param = bestPanel;
				return score;				
			}
			else
				entryPoint.DTTObj.AddMsg(4, "", 1010, "VoiceRecognizerNavigator.EvaluateGo", 
					"Command " + command.Name + ": no target panel found");			
		}
		
		entryPoint.DTTObj.AddMsg(4, "", 1011, "VoiceRecognizerNavigator.EvaluateGo", 
			"Command " + command.Name + " is not the right command.");
		// Logged as a long zero, matching the other zero-score trace entries.
		entryPoint.DTTObj.AddParameter("", "", "score", 0L);		
		return 0;
	}


	private float EvaluateGotopageCommand(WebEntryPoint entryPoint, ArrayList<VoiceWord> spokenWords)
	{
		

		VoiceCommand command = CommandList.get(VRN_GOTOPAGE);
		float score;
		// The page command needs leftover words to name the page, so a command with nothing left
		// over scores 0.
		entryPoint.DTTObj.AddMsg(4, "", 1012, "VoiceRecognizerNavigator.EvaluateGotoPageCommand", 
			"Command " + command.Name + ": evaluate command.");
		
		ArrayList<VoiceWord> unknownWords = new ArrayList<VoiceWord>();
		score = command.Match(entryPoint, spokenWords, unknownWords);
		entryPoint.DTTObj.AddParameter("", "", "command score", score);
		if (score > 0)
		{			
			// Returns early before any panel lookup when no non-language token is left.
			if (VoiceHandler.NotLanguageTokens(unknownWords) == 0)  // no unknown words found
			{
				entryPoint.DTTObj.AddMsg(4, "", 1013, "VoiceRecognizerNavigator.EvaluateGotoPageCommand", 
					"Command " + command.Name + ": no unknown words found. This is not the right command.");
				entryPoint.DTTObj.AddParameter("", "", "score", 0L);					
				return 0;
			}
			
			entryPoint.DTTObj.AddMsg(4, "", 1014, "VoiceRecognizerNavigator.EvaluateGotoPageCommand", 
				"Command " + command.Name + ": " + unknownWords.size() + " unknown words found");
			for (int j = 0; j < unknownWords.size(); j++)
				entryPoint.DTTObj.AddParameter("", "", "unknown word", unknownWords.get(j).Word);

			ArrayList<Object> panels = entryPoint.VoiceObj.FindOnScreen(2621440);
			entryPoint.DTTObj.AddMsg(4, "", 1015, "VoiceRecognizerNavigator.EvaluateGotoPageCommand", 
				"Command " + command.Name + ": " + panels.size() + " panels found on screen.");			

			// remove panels without PPages
			for (int i = 0; i < panels.size();)
			{
				IDPanel pan = (IDPanel)panels.get(i);

				if (pan.Pages.length <= 0) {					
	 				entryPoint.DTTObj.AddParameter("", "", "panel", ((IDPanel)panels.get(i)).GetDTTCaption() + " (removed)");
	 				panels.remove(pan);
				} else {
					entryPoint.DTTObj.AddParameter("", "", "panel", ((IDPanel)panels.get(i)).GetDTTCaption());	
					i++;
				}
			}
			
			float maxScore = 0;
			PPage bestPage = null;
			float pageScore;
			for (int i = 0; i < panels.size(); i++)
			{
				IDPanel pan = (IDPanel)panels.get(i);				
	
				VoiceIndeObj indeObjPan = entryPoint.VoiceObj.FindIndeObjByGuid(pan.iGuid);
				HashMap<String,Float> usedWordsForPanel = new HashMap<String,Float>();
				VoiceHandler.MatchWordList(indeObjPan.Words, unknownWords, usedWordsForPanel);

				// Unlike EvaluateGo, an unmatched panel among several still gets a factor: 0.3
				// when focused and 0.1 otherwise, so the pages of every remaining panel are
				// scored.
				float panFactor = 0;
				if (usedWordsForPanel.size() == 0)
				{
					if (panels.size() == 1)
						panFactor = 1.0f;
					else
					{
						if (pan.HasFocus())
							panFactor = 0.3f;    // the bonus for having focus
						else
							panFactor = 0.1f;
					}
				}
				else panFactor = 1.0f;
				
				if (panFactor != 0)
				{
					entryPoint.DTTObj.AddMsg(4, "", 1016, "VoiceRecognizerNavigator.EvaluateGotoPageCommand", 
						"Command " + command.Name + ": found " + pan.Pages.length + " pages of the panel " + pan.GetDTTCaption() + ".");
					entryPoint.DTTObj.AddParameter("", "", "panel factor", panFactor);

					for (int j = 0; j < pan.Pages.length; j++)
					{						
						HashMap<String, Float> usedWordsForPage = new HashMap<String,Float>();						
						
						// Each page has its own indexing object, found by the page's iGuid and
						// matched against the same unknown words.
						VoiceIndeObj indeObjPage = entryPoint.VoiceObj.FindIndeObjByGuid(pan.Pages[j].iGuid);						
						VoiceHandler.MatchWordList(indeObjPage.Words, unknownWords, usedWordsForPage);

						//Add the entries from the panel that were found in the panel caption
						usedWordsForPage.putAll(usedWordsForPanel);
						
						pageScore = 0;
						for (String key : usedWordsForPage.keySet())
							pageScore += usedWordsForPage.get(key);
						
						pageScore = pageScore / VoiceHandler.NotLanguageTokens(unknownWords);
						pageScore = pageScore * (panFactor * usedWordsForPage.size() / VoiceHandler.NotLanguageTokens(unknownWords));
						
						entryPoint.DTTObj.AddParameter("", "", pan.Pages[j].Header, pageScore);

						if (pageScore > maxScore)
						{
							maxScore = pageScore;
							bestPage = pan.Pages[j];
						}						
					}
				}
			}
			
			// bestPage stays null unless some page scored above zero; Param then holds the PPage
			// itself, which ExecuteGotopageCommand reads back.
			if (bestPage != null)
			{
				score = (score + maxScore) / 2;					
				entryPoint.DTTObj.AddMsg(4, "", 1017, "VoiceRecognizerNavigator.EvaluateGotoPageCommand", 
					"Command " + command.Name + ": the page \"" + bestPage.Header + "\" is the target page.");
				entryPoint.DTTObj.AddParameter("", "", "score", score);
				command.Param = bestPage;
				return score;				
			}
			else
				entryPoint.DTTObj.AddMsg(4, "", 1018, "VoiceRecognizerNavigator.EvaluateGotoPageCommand", 
					"Command " + command.Name + ": no target panel found.");	
			entryPoint.DTTObj.AddParameter("", "", "score", score);
		}
		
		entryPoint.DTTObj.AddMsg(4, "", 1019, "VoiceRecognizerNavigator.EvaluateGotoPageCommand", 
			"Command " + command.Name + " is not the right command.");
		entryPoint.DTTObj.AddParameter("", "", "score", score);		
		return 0;
	}


	private float EvaluateGotoRowCommand(WebEntryPoint entryPoint, ArrayList<VoiceWord> spokenWords)
	{
		// Stays -1 unless a digit-only unknown token is found; only values above zero lead to a
		// panel search.
		int rowNum = -1;

		VoiceCommand command = CommandList.get(VRN_GOTOROW);
		float score;
		entryPoint.DTTObj.AddMsg(4, "", 1020, "VoiceRecognizerNavigator.EvaluateGotoRowCommand", 
			"Command " + command.Name + ": evaluate command.");
		
		ArrayList<VoiceWord> unknownWords = new ArrayList<VoiceWord>();
		score = command.Match(entryPoint, spokenWords, unknownWords);
		entryPoint.DTTObj.AddParameter("", "", "command score", score);
		if (score > 0)
		{			
			if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) // no unknown words found
			{
				entryPoint.DTTObj.AddMsg(4, "", 1021, "VoiceRecognizerNavigator.EvaluateGotoRowCommand", 
					"Command " + command.Name + ": no unknown words found.");
				entryPoint.DTTObj.AddParameter("", "", "score", 0L);					
				return 0;
			}
			
			entryPoint.DTTObj.AddMsg(4, "", 1022, "VoiceRecognizerNavigator.EvaluateGotoRowCommand", 
				"Command " + command.Name + ": " + unknownWords.size() + " unknown words found.");
			for (int i = 0; i < unknownWords.size(); i++)
				entryPoint.DTTObj.AddParameter("", "", "Unknown word", unknownWords.get(i).Word);
			
			// The first non-language token made only of digits becomes the row number. A digit
			// string too large for an int makes Integer.parseInt throw NumberFormatException.
			for (int i = 0; i < unknownWords.size(); i++)
			{
				VoiceWord vw = unknownWords.get(i);				
				if (!vw.LanguageToken && vw.Word.matches("\\d+"))
				{
					entryPoint.DTTObj.AddMsg(4, "", 1023, "VoiceRecognizerNavigator.EvaluateGotoRowCommand", 
						"Command " + command.Name + ": row number found: " + unknownWords.get(i).Word);					
					rowNum = Integer.parseInt(vw.Word);
					break;
				}
			}
			
			// A row number of 0, or none at all, skips the panel search and falls through to the
			// zero-score exit below.
			if (rowNum > 0)
			{
				ArrayList<Object> panels = entryPoint.VoiceObj.FindOnScreen(2621440);
				entryPoint.DTTObj.AddMsg(4, "", 1024, "VoiceRecognizerNavigator.EvaluateGotoRowCommand", 
					"Command " + command.Name + ": " + panels.size() + " panels found on screen.");
				
				// remove panels in form layout and panels without enough rows
				for (int i = 0; i < panels.size();)
				{
					IDPanel pan = (IDPanel)panels.get(i);
					boolean toRemove = false;
					
					if(pan.Layout() == 1)
						toRemove = true;
					else if(pan.Status() != 2)				
						toRemove = true;
					else if(pan.GetNumRows() < rowNum)
						toRemove = true;
					
					if (toRemove)
					{					
						entryPoint.DTTObj.AddParameter("", "", "panel", ((IDPanel)panels.get(i)).GetDTTCaption() + " (removed)");
						panels.remove(pan);
					}
					else
					{					
						entryPoint.DTTObj.AddParameter("", "", "panel", ((IDPanel)panels.get(i)).GetDTTCaption());
						i++;
					}
				}
				
				float maxScore = 0;
				IDPanel bestPanel = null;
				float panScore;
				for (int i = 0; i < panels.size(); i++)
				{
					IDPanel pan = (IDPanel)panels.get(i);

					VoiceIndeObj indeObjPan = entryPoint.VoiceObj.FindIndeObjByGuid(pan.iGuid);
					HashMap<String,Float> usedWords = new HashMap<String,Float>();
					VoiceHandler.MatchWordList(indeObjPan.Words, unknownWords, usedWords);
					
					float panFactor = 0;
					if (usedWords.size() == 0)  // no match was found with panel
					{						
						if (panels.size() == 1) // if there are not other panels onscreen, we accept unknown words (only one word is unknown)
							panFactor = 1.0f;
						else if (pan.HasFocus())      // we accept it if this panel is infocus
							panFactor = 0.3f;
					}
					else panFactor = 1.0f;
					
					if (panFactor == 0) continue;
					
					// The row number counts as one more matched word with weight 1. For example,
					// with unknown tokens "3" and a panel name matched at 1.0, n = 2 and the score
					// is 2 / 2 * (1 * 2 / 2) = 1.0.
					usedWords.put("NumRow", new Float(1));
					
					panScore = 0;
					for (String key : usedWords.keySet())
						panScore = panScore + usedWords.get(key);
					
					panScore = panScore / VoiceHandler.NotLanguageTokens(unknownWords);
					panScore = panScore * (panFactor * usedWords.size() / VoiceHandler.NotLanguageTokens(unknownWords));
						
					if (panScore > maxScore)
					{
						maxScore = panScore;
						bestPanel = pan;
					}				
				}
				
				if (bestPanel != null)
				{
					score = (score + maxScore) / 2;					
					entryPoint.DTTObj.AddMsg(4, "", 1025, "VoiceRecognizerNavigator.EvaluateGotoRow", 
						"Command " + command.Name + ": the panel \"" + bestPanel.GetDTTCaption() + "\" is the target panel.");
					entryPoint.DTTObj.AddParameter("", "", "score", score);										
					// Param becomes [panel, Integer row]; ExecuteGotoFieldCommand and
					// ExecuteCommand read it by position.
					ArrayList<Object> pars = new ArrayList<Object>();
					pars.add(bestPanel);
					pars.add(new Integer(rowNum));
					command.Param = pars;
					return score;				
				}
				
				entryPoint.DTTObj.AddMsg(4, "", 1026, "VoiceRecognizerNavigator.EvaluateGotoRowCommand", 
					"Command " + command.Name + ": no target panel found");	
				entryPoint.DTTObj.AddParameter("", "", "score", 0L);
				return 0;
			}			
		}
		
		entryPoint.DTTObj.AddMsg(4, "", 1027, "VoiceRecognizerNavigator.EvaluateGotoRowCommand", 
			"Command " + command.Name + " is not the right command.");
		entryPoint.DTTObj.AddParameter("", "", "score", score);		
		return 0;
	}


	private float EvaluateGotoFieldCommand(WebEntryPoint entryPoint, ArrayList<VoiceWord> spokenWords)
	{
		VoiceCommand command = CommandList.get(VRN_GOTOFIELD);
		float score;		
		entryPoint.DTTObj.AddMsg(4, "", 1028, "VoiceRecognizerNavigator.EvaluateGotoFieldCommand", 
			"Command " + command.Name + ": evaluate command.");	
		
		// Remembers a panel that had focus when the screen was scanned, so that SetInput can be
		// called on it on either exit.
		IDPanel focusPan = null;
		
		ArrayList<VoiceWord> unknownWords = new ArrayList<VoiceWord>();
		// Unlike the other evaluators, a zero base score does not stop the field search; a field
		// match can still give half its score.
		score = command.Match(entryPoint, spokenWords, unknownWords);
		
		if (VoiceHandler.NotLanguageTokens(unknownWords) == 0)  // no unknown words found
		{
			entryPoint.DTTObj.AddMsg(4, "", 1029, "VoiceRecognizerNavigator.EvaluateGotoFieldCommand", 
				"Command " + command.Name + ": no unknown words found. This is not the right command.");
			entryPoint.DTTObj.AddParameter("", "", "command score", 0L);	
			return 0;
		}

		ArrayList<Object> panels = entryPoint.VoiceObj.FindOnScreen(2621440);
		entryPoint.DTTObj.AddMsg(4, "", 1030, "VoiceRecognizerNavigator.EvaluateGotoFieldCommand", 
			"Command " + command.Name + ": " + panels.size() + " panels found on screen.");
		
		// remove panels with the wrong status or without rows, remembering the focused one
		for (int i = 0; i < panels.size();)
		{
			IDPanel pan = (IDPanel)panels.get(i);
			
			// Recorded before the removal test, so a focused panel is remembered even if it is
			// then removed; if several report focus, the last one scanned is kept.
			if (pan.HasFocus()) focusPan = pan;
			
			boolean toRemove = false;
			
			// Only panels with Status() 2 and at least one row can hold a target field.
			if (pan.Status() != 2) toRemove = true;
			else if (pan.GetNumRows() <= 0)                       { toRemove = true; }

			if (toRemove) {
				entryPoint.DTTObj.AddParameter("", "", "panel", pan.GetDTTCaption() + " (removed)");
				panels.remove(pan);
			} else {
				entryPoint.DTTObj.AddParameter("", "", "panel", pan.GetDTTCaption());	
				i++;
			}
		}

		int bestRow = -1;
		IDPanel bestPanel = null;
		float maxScore = 0;
		float rowScore;		
		for (int i = 0; i < panels.size(); i++)
		{
			IDPanel pan = (IDPanel)panels.get(i);

			VoiceIndeObj indeObjPan = entryPoint.VoiceObj.FindIndeObjByGuid(pan.iGuid);
			
			HashMap<String,Float> usedWordsForPanel = new HashMap<String,Float>();
			float panFactor = 0;
			
			// A panel without an indexing object keeps factor 0 and is skipped.
			if(indeObjPan != null) {			
				VoiceHandler.MatchWordList(indeObjPan.Words, unknownWords, usedWordsForPanel);

				
				if(usedWordsForPanel.size() == 0)  // if no match was found
				{				
					if(panels.size() == 1)
						panFactor = 1.0f; // if there are not other panels onscreen, we accept unknown words (only one word is unknown)
					else if(pan.HasFocus() && pan.HasFocus())
						panFactor = 0.3f;
				}
				else panFactor = 1.0f; // at least one word was found in the panel
			}
			
			if (panFactor != 0)
			{
				HashMap<String,Float> usedWordsForRow = new HashMap<String,Float>();
				// FindField returns [Integer row, Float score], with row -1 when no field matched,
				// and fills usedWordsForRow with the matched words.
				ArrayList<Object> result = VoiceHandler.FindField(pan, unknownWords, usedWordsForRow);
				
				Integer row = (Integer)result.get(0);
				if (row == -1) // we didn't find the word
				{					
					entryPoint.DTTObj.AddMsg(4, "", 1031, "VoiceRecognizerNavigator.EvaluateGotoFieldCommand", 
						"Command " + command.Name + ": no row found.");
					entryPoint.DTTObj.AddParameter("", "", "panel", pan.GetDTTCaption());
					entryPoint.DTTObj.AddParameter("", "", "score", 0L);
					continue;
				}
				rowScore = (Float)result.get(1);
				// FindField's score is used as it is and only scaled by factor * matched / n. For
				// example, with a score of 0.9, one of two tokens matched, and factor 1, the
				// result is 0.45.
				rowScore = rowScore * (panFactor * usedWordsForRow.size() / VoiceHandler.NotLanguageTokens(unknownWords));
				
				if (rowScore > maxScore)
				{					
					bestRow = row;
					bestPanel = pan;
					maxScore = rowScore;
				}				
			}
		}

		// bestRow is set only together with bestPanel, so bestPanel is non-null inside this
		// branch.
		if (bestRow != -1)
		{
			score = (score + maxScore) / 2;
			entryPoint.DTTObj.AddMsg(4, "", 1032, "VoiceRecognizerNavigator.EvaluateGotoFieldCommand", 
				"Command " + command.Name + ": the panel \"" + bestPanel.GetDTTCaption() + "\" is the target page.");
			entryPoint.DTTObj.AddParameter("", "", "score", score);			
			ArrayList<Object> params = new ArrayList<Object>();
			params.add(bestPanel);
			params.add(new Integer(bestRow));
			command.Param = params;
			// SetInput runs on the remembered focused panel on both exits, whether or not a field
			// was found.
			if (focusPan != null)
				focusPan.SetInput();
			return score;
		}

		entryPoint.DTTObj.AddMsg(4, "", 1033, "VoiceRecognizerNavigator.EvaluateGotoFieldCommand", 
			"Command " + command.Name + " is not the right command.");	
		entryPoint.DTTObj.AddParameter("", "", "score", 0L);
		if (focusPan != null)
			focusPan.SetInput();
		return 0;
	}


	/**
	 * Shared by next, previous, first and last; targets books rather than panels and matches words
	 * against the book name.
	 */
	private float EvaluateGoBookCommand(WebEntryPoint entryPoint, ArrayList<VoiceWord> spokenWords, VoiceCommand command)
	{
		float score;
		entryPoint.DTTObj.AddMsg(4, "", 1034, "VoiceRecognizerNavigator.EvaluateGoBook", 
			"Command " + command.Name + ": evaluate command.");	
		
		ArrayList<VoiceWord> unknownWords = new ArrayList<VoiceWord>();
		score = command.Match(entryPoint, spokenWords, unknownWords);
		entryPoint.DTTObj.AddParameter("", "", "command score", score);
		
		if (score > 0)
		{
			// Book query value, also used by EvaluateGoToPageBookCommand.
			ArrayList<Object> books = entryPoint.VoiceObj.FindOnScreen(1118208);
			entryPoint.DTTObj.AddMsg(4, "", 1035, "VoiceRecognizerNavigator.EvaluateGoBook", 
				"Command " + command.Name + ": " + books.size() + " books found on screen.");
			
			OBook bestBook = null;
			float maxScore = 0;
			float bookScore;
			
		
			for (int i = 0; i < books.size(); i++)
			{
				OBook book = (OBook) books.get(i);
				
				// With no unknown words only a lone book on screen is accepted; with several books
				// the method returns 0 at once, skipping the closing trace messages. With no books
				// the loop never runs and the zero exit at the end is reached.
				if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) // no unknown words found
				{
					entryPoint.DTTObj.AddMsg(4, "", 1036, "VoiceRecognizerNavigator.EvaluateGoBook", 
						"Command " + command.Name + ": no unknown words found.");				
					
					if(books.size() == 1)
					{
						score = (score + 1.0f) / 2;
						entryPoint.DTTObj.AddMsg(4, "", 1037, "VoiceRecognizerNavigator.EvaluateGoBook", 
							"Command " + command.Name + ": " + book.BookObj.GetName() + " is the target panel");
						entryPoint.DTTObj.AddParameter("", "", "score", score);						
						command.Param = book;
						return score;				
					}
					else return 0;
				}
				
				entryPoint.DTTObj.AddMsg(4, "", 1038, "VoiceRecognizerNavigator.EvaluateGoBook", 
					"Command " + command.Name + ": " + unknownWords.size() + " unknown words found");
				for (int j = 0; j < unknownWords.size(); j++)
					entryPoint.DTTObj.AddParameter("", "", "unknown word", unknownWords.get(j).Word);
	
				HashMap<String,Float> usedWords = new HashMap<String,Float>();
				
				// Words come from tokenizing the book's name, not from an indexing object as for
				// panels.
				ArrayList<VoiceWord> words = VoiceHandler.TokenizeString(book.BookObj.GetName());
				VoiceHandler.MatchWordList(words, unknownWords, usedWords);				
				
				// Books get no focus bonus: an unmatched book is accepted only when it is the only
				// one on screen.
				float bookFactor = 0;
				if (usedWords.size() == 0) // no match was found with book
				{
					if (books.size() == 1) // if there are not other books onscreen, we accept uknown words (only one word is unknown)
						bookFactor = 1.0f;
				}
				else bookFactor = 1.0f;
				
				if (bookFactor == 0) continue;
				
				bookScore = 0;
				for (String key : usedWords.keySet())
					bookScore = bookScore + usedWords.get(key);

				// Same formula as the panel scorers. For example, with n = 1 and a single match of
				// 0.7, the score is 0.7 * 1 = 0.7.
				bookScore = bookScore / VoiceHandler.NotLanguageTokens(unknownWords);
				bookScore = bookScore * (bookFactor * usedWords.size() / VoiceHandler.NotLanguageTokens(unknownWords));
					
				if (bookScore > maxScore)
				{
					maxScore = bookScore;
					bestBook = book;
				}				
			}
			
			if (bestBook != null)
			{
				score = (maxScore + score) / 2;
				entryPoint.DTTObj.AddMsg(4, "", 1039, "VoiceRecognizerNavigator.EvaluateGo", 
					"Command " + command.Name + ": the book \"" + bestBook.BookObj.GetName() + "\" is the target book");
				entryPoint.DTTObj.AddParameter("", "", "score", score);
				command.Param = bestBook;
				return score;				
			}
			else
				entryPoint.DTTObj.AddMsg(4, "", 1040, "VoiceRecognizerNavigator.EvaluateGo", 
					"Command " + command.Name + ": no target book found");			
		}
		
		entryPoint.DTTObj.AddMsg(4, "", 1041, "VoiceRecognizerNavigator.EvaluateGo", 
			"Command " + command.Name + " is not the right command.");
		entryPoint.DTTObj.AddParameter("", "", "score", 0L);	
		return 0;
	}


	private float EvaluateGoToPageBookCommand(WebEntryPoint entryPoint, ArrayList<VoiceWord> spokenWords)
	{
		// Stays -1 unless a digit-only unknown token is found; values of 0 or below end in the
		// zero-score exit.
		int pageNum = -1;
		
		VoiceCommand command = CommandList.get(VRN_GOTOPAGEBOOK);
		float score;
		entryPoint.DTTObj.AddMsg(4, "", 1042, "VoiceRecognizerNavigator.GoToPageBookCommand", 
			"Command " + command.Name + ": evaluate command.");	
		
		ArrayList<VoiceWord> unknownWords = new ArrayList<VoiceWord>();
		score = command.Match(entryPoint, spokenWords, unknownWords);
		entryPoint.DTTObj.AddParameter("", "", "command score", score);
		
		if (score > 0)
		{
			if (VoiceHandler.NotLanguageTokens(unknownWords) == 0) // no unknown words found
			{
				entryPoint.DTTObj.AddMsg(4, "", 1043, "VoiceRecognizerNavigator.GoToPageBookCommand", 
					"Command " + command.Name + ": no unknown words found.");
				entryPoint.DTTObj.AddParameter("", "", "score", 0L);					
				return 0;
			}
			
			entryPoint.DTTObj.AddMsg(4, "", 1044, "VoiceRecognizerNavigator.GoToPageBookCommand", 
				"Command " + command.Name + ": " + unknownWords.size() + " unknown words found.");
			for (int i = 0; i < unknownWords.size(); i++)
				entryPoint.DTTObj.AddParameter("", "", "Unknown word", unknownWords.get(i).Word);

			// Takes the first non-language, digit-only token as the page number; an out-of-range
			// digit string makes parseInt throw.
			for (int i = 0; i < unknownWords.size(); i++)
			{
				VoiceWord vw = unknownWords.get(i);				
				if (!vw.LanguageToken && vw.Word.matches("\\d+"))
				{
					entryPoint.DTTObj.AddMsg(4, "", 1045, "VoiceRecognizerNavigator.GoToPageBookCommand", 
						"Command " + command.Name + ": page number found: " + unknownWords.get(i).Word);
					pageNum = Integer.parseInt(vw.Word);
					break;
				}
			}
			
			if (pageNum > 0)
			{
				ArrayList<Object> books = entryPoint.VoiceObj.FindOnScreen(1118208);
				entryPoint.DTTObj.AddMsg(4, "", 1046, "VoiceRecognizerNavigator.GoToPageBookCommand", 
					"Command " + command.Name + ": " + books.size() + " books found on screen.");
				
				float maxScore = 0;
				OBook bestBook = null;
				float bookScore;
				for (int i = 0; i < books.size(); i++)
				{
					OBook book = (OBook) books.get(i);

					HashMap<String,Float> usedWords = new HashMap<String,Float>();					
					ArrayList<VoiceWord> words = VoiceHandler.TokenizeString(book.BookObj.GetName());
					// The book name is tokenized and matched the same way as in
					// EvaluateGoBookCommand.
					VoiceHandler.MatchWordList(words, unknownWords, usedWords);
	
					float bookFactor = 0;
					if (usedWords.size() == 0) // no match was found with book
					{
						if (books.size() == 1) // if there are not other books onscreen, we accept uknown words (only one word is unknown)
							bookFactor = 1.0f;
					}
					else bookFactor = 1.0f;					
					
					if (bookFactor == 0) continue;

					//Add the pagenumber as known matching word
					usedWords.put("PageNum", 1.0f);
					
					bookScore = 0;
					for (String key : usedWords.keySet())
						bookScore = bookScore + usedWords.get(key);
					
					bookScore = bookScore / VoiceHandler.NotLanguageTokens(unknownWords);
					bookScore = bookScore * (bookFactor * usedWords.size() / VoiceHandler.NotLanguageTokens(unknownWords));
						
					if (bookScore > maxScore)
					{
						maxScore = bookScore;
						bestBook = book;
					}				
				}
				
				if (bestBook != null)
				{
					score = (score + maxScore) / 2;					
					entryPoint.DTTObj.AddMsg(4, "", 1047, "VoiceRecognizerNavigator.GoToPageBookCommand", 
						"Command " + command.Name + ": the book \"" + bestBook.BookObj.GetName() + "\" is the target book.");
					entryPoint.DTTObj.AddParameter("", "", "score", score);					
					// Param becomes [book, Integer page], which ExecuteGoToPageBookCommand and
					// ExecuteCommand read by position.
					ArrayList<Object> pars = new ArrayList<Object>();					
					pars.add(bestBook);
					pars.add(Integer.valueOf(pageNum));
					command.Param = pars; 				
					return score;				
				}
				
				entryPoint.DTTObj.AddMsg(4, "", 1048, "VoiceRecognizerNavigator.GoToPageBookCommand", 
					"Command " + command.Name + ": no target book found");	
				entryPoint.DTTObj.AddParameter("", "", "score", 0L);
				return 0;
			}			
		}
		
		entryPoint.DTTObj.AddMsg(4, "", 1049, "VoiceRecognizerNavigator.GoToPageBookCommand", 
			"Command " + command.Name + " is not the right command.");
		entryPoint.DTTObj.AddParameter("", "", "score", score);		
		return 0;
	}
	
	
	@Override
	public String ExecuteCommand(WebEntryPoint entryPoint)
	{
		// Dispatches on bestCmd.Index, runs the matching action, and returns bestCmd.Description
		// formatted with the target's caption or name, plus the row or page number where there is
		// one. bestCmd must be non-null and its Param must have the type stored by its evaluator.
		if (bestCmd.Index == VRN_GOTOP) { ExecuteGotopCommand(); return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(((IDPanel)bestCmd.Param).GetDTTCaption())).stringValue(); }
		else if (bestCmd.Index == VRN_GOBOTTOM) { ExecuteGobottomCommand(); return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(((IDPanel)bestCmd.Param).GetDTTCaption())).stringValue(); }
		else if (bestCmd.Index == VRN_GOUP) { ExecuteGoupCommand(); return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(((IDPanel)bestCmd.Param).GetDTTCaption())).stringValue(); }
		else if (bestCmd.Index == VRN_GODOWN) { ExecuteGodownCommand(); return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(((IDPanel)bestCmd.Param).GetDTTCaption())).stringValue(); }
		else if (bestCmd.Index == VRN_GOLIST) { ExecuteGolistCommand(); return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(((IDPanel)bestCmd.Param).GetDTTCaption())).stringValue(); }
		else if (bestCmd.Index == VRN_GODETAIL) { ExecuteGodetailCommand(); return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(((IDPanel)bestCmd.Param).GetDTTCaption())).stringValue(); }
		else if (bestCmd.Index == VRN_GOTOPAGE) { ExecuteGotopageCommand(); PPage page = (PPage)bestCmd.Param; return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(page.Header), new IDVariant(page.Parent.GetDTTCaption())).stringValue(); }
		else if (bestCmd.Index == VRN_GOTOROW) { ExecuteGotoRowCommand(); IDPanel pan = (IDPanel)((ArrayList)bestCmd.Param).get(0); Integer rowNum = (Integer)((ArrayList)bestCmd.Param).get(1); return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(rowNum.intValue()), new IDVariant(pan.GetDTTCaption())).stringValue(); }		
		else if (bestCmd.Index == VRN_GOTOFIELD) { ExecuteGotoFieldCommand(); IDPanel pan = (IDPanel)((ArrayList)bestCmd.Param).get(0); Integer rowNum = (Integer)((ArrayList)bestCmd.Param).get(1); return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(rowNum.intValue()), new IDVariant(pan.GetDTTCaption())).stringValue(); }
		else if (bestCmd.Index == VRN_GONEXT) { ExecuteGoNextCommand(); OBook param = (OBook)bestCmd.Param; return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(param.BookObj.GetName())).stringValue(); }
		else if (bestCmd.Index == VRN_GOPREV) { ExecuteGoPrevCommand(); OBook param = (OBook)bestCmd.Param; return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(param.BookObj.GetName())).stringValue(); }
		else if (bestCmd.Index == VRN_GOFIRST) { ExecuteGoFirstCommand(); OBook param = (OBook)bestCmd.Param; return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(param.BookObj.GetName())).stringValue(); }
		else if (bestCmd.Index == VRN_GOLAST) { ExecuteGoLastCommand(); OBook param = (OBook)bestCmd.Param; return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(param.BookObj.GetName())).stringValue(); }
		else if (bestCmd.Index == VRN_GOTOPAGEBOOK) { ExecuteGoToPageBookCommand(); ArrayList<Object> param = (ArrayList)bestCmd.Param;  OBook book = (OBook)param.get(0); int pageNumber =  (Integer)param.get(1);
								// Arguments are the page number first, then the book name,
								// mirroring the row and field messages.
								return IDL.FormatMessage(new IDVariant(bestCmd.Description), new IDVariant(pageNumber), new IDVariant(book.BookObj.GetName())).stringValue(); }
		
		// Reached only if bestCmd.Index matches none of the fourteen constants.
		return "";
	}			

	private void ExecuteGotopCommand()
	{
		IDPanel pan = (IDPanel)bestCmd.Param;
		// The parent's FocusPriority is forced to 0 only while this PanelCommand runs, and is
		// restored afterwards.
		int savedPriority = pan.Parent.FocusPriority;
		pan.Parent.FocusPriority = 0;
		pan.PanelCommand(1073741824, 0, true);
		pan.Parent.FocusPriority = savedPriority;
	}
	
	/**
	 * Uses the same first PanelCommand argument as the top, up and down commands; only the second
	 * argument differs among the four.
	 */
	private void ExecuteGobottomCommand()
	{
		((IDPanel)bestCmd.Param).PanelCommand(1073741824, 1, true);
	}
	
	private void ExecuteGoupCommand()
	{
		((IDPanel)bestCmd.Param).PanelCommand(1073741824, 3, true);
	}

	private void ExecuteGodownCommand()
	{
		((IDPanel)bestCmd.Param).PanelCommand(1073741824, 2, true);
	}

	/**
	 * Makes the same call as ExecuteGodetailCommand; the two commands differ only in which panels
	 * EvaluateGo let through as targets.
	 */
	private void ExecuteGolistCommand()
	{
		((IDPanel)bestCmd.Param).PanelCommand(1, 0, true);
	}

	
	private void ExecuteGodetailCommand()
	{
		((IDPanel)bestCmd.Param).PanelCommand(1, 0, true);
	}
	
	private void ExecuteGotopageCommand()
	{
		// Param is the PPage chosen by EvaluateGotopageCommand; switching is done through its
		// parent panel using the page's Index.
		PPage page = (PPage)bestCmd.Param;
		IDPanel panel = page.Parent;
		panel.set_Page(page.Index);					
	}
	
	private void ExecuteGotoRowCommand()
	{
		// Row and field commands store the same [panel, Integer row] Param, so one implementation
		// serves both.
		ExecuteGotoFieldCommand();		
	}

	
	private void ExecuteGotoFieldCommand()
	{
		ArrayList<Object> param = (ArrayList<Object>)bestCmd.Param; 
		IDPanel panel = (IDPanel)param.get(0);
		Integer rowNumber = (Integer)param.get(1);

		// Unlike ExecuteGotopCommand, the FocusPriority set here is not restored.
		panel.Parent.FocusPriority = 0;
		panel.set_ActualPosition(rowNumber);
		// For a panel showing grouping, the first row is selected and ForceSendPosition is set
		// after the position is changed.
		if(panel.IsShowingGrouping())  // grouped panel: select the first row and force sending the position
		{
			panel.set_SelectedRow(0);
			panel.ForceSendPosition = true;
		}	
		
		panel.SetInput();
	}
	
	private void ExecuteGoNextCommand()
	{
		OBook param = (OBook)bestCmd.Param;
		// The four book moves differ only in BookCommand's second argument: 3 here, then 2, 0 and
		// 1.
		param.BookCommand(2, 3);
	}
	
	private void ExecuteGoPrevCommand()
	{
		OBook param = (OBook)bestCmd.Param;
		param.BookCommand(2, 2);
	}
	
	private void ExecuteGoFirstCommand()
	{
		OBook param = (OBook)bestCmd.Param;
		param.BookCommand(2, 0);
	}
	
	private void ExecuteGoLastCommand()
	{
		OBook param = (OBook)bestCmd.Param;
		param.BookCommand(2, 1);
	}
	
	private void ExecuteGoToPageBookCommand()
	{
		ArrayList<Object> param = (ArrayList<Object>) bestCmd.Param;
		OBook book = (OBook)param.get(0);
		int pageNumber = (Integer)param.get(1);
		
		// Uses the four-argument BookCommand with false and the page number taken from the second
		// Param element.
		book.BookCommand(2, 4, false, pageNumber);
	}
}
