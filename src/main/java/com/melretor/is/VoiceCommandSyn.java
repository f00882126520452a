/*
 * Builds synonym groups from the values of the nodes returned by GetNextNode and scores a spoken
 * command against them. Init splits each value on semicolons into groups and each group on commas
 * into words, with "*" marking a group optional. Match pairs each command word with the first
 * still-unmatched group holding a similar word, collects the rest as unknown words, and returns
 * the share of counted groups matched, or 0 when a required group is missed.
 */
package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.StringTokenizer;
import com.melretor.XMLNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class VoiceCommandSyn implements Serializable
{
	ArrayList<VoiceWordList> WordsGroup = new ArrayList<VoiceWordList>();
	
	public void Init(XMLNode node)
	{

		XMLNode n;
		n = node.GetNextNode();

		while (n!=null)
		{
			StringTokenizer wordTok;
			wordTok = new StringTokenizer();
			wordTok.setString(new IDVariant(n.Value()), new IDVariant(";"));
				
			while (wordTok.hasNext())
			{
				String tk;
				tk = wordTok.next().stringValue();
				// Braces are stripped, so "{a,b}" yields the words a and b.
				tk = tk.replaceAll("\\{","");
				tk = tk.replaceAll("\\}","");
				
				VoiceWordList synList;
				synList = new VoiceWordList();
				StringTokenizer synTok;
				synTok = new StringTokenizer();
				synTok.setString(new IDVariant(tk), new IDVariant(","));
				while (synTok.hasNext())
				{
					String token;
					token = synTok.next().stringValue().trim();
					
					// "*" marks the group as optional
					if (token.equals("*"))
					{
						synList.optional = true;
						continue;
					}
					
					VoiceWord vw;
					vw = new VoiceWord(token);
					synList.WList.add(vw);

				}
				

				WordsGroup.add(synList);
			}
			n = node.GetNextNode();
		}
	}

	public float Match(WebEntryPoint MainFrm, ArrayList<VoiceWord> cmd, ArrayList<VoiceWord> unknownWordsArray)
	{
		

		boolean firstFound = false;
		float score=0;
		boolean groupsOk[] = new boolean[WordsGroup.size()];


		Iterator<VoiceWord> itq = cmd.iterator();
		while (itq.hasNext())
		{
			VoiceWord cmdWord = itq.next();
		
			if (cmdWord.LanguageToken)
			{
				unknownWordsArray.add(cmdWord);
				continue;
			}

			boolean found = false;
			for (int i=0; i<WordsGroup.size(); i++)
			{
				// Each group can be matched by only one command word, so later words try the
				// remaining groups.
				if (groupsOk[i]) continue;
				VoiceWordList vwl = WordsGroup.get(i);

				Iterator<VoiceWord> itw = vwl.WList.iterator();
				while (itw.hasNext())
				{
					VoiceWord w = itw.next();

					if (cmdWord.isEqual(w)>0)
					{
						// The first time group 0 matches, the unknown words gathered so far are
						// discarded, including language tokens.
						if (!firstFound)
							if (i==0)
							{
								firstFound = true;
								unknownWordsArray.clear();
							}

						MainFrm.DTTObj.AddParameter("","","\""+cmdWord.Word+"\"", 1L);
						score++;
						groupsOk[i] = true;
						found = true;
						break;
					}

				}

				if (groupsOk[i]) break;
			}

			if (!found)
			{
				MainFrm.DTTObj.AddParameter("","","\""+cmdWord.Word+"\"", 0L);
				unknownWordsArray.add(cmdWord);
			}
		}
		
		// A missing non-optional group invalidates the match; missing optional groups don't count
		int tot = WordsGroup.size();
		for (int i=0; i<groupsOk.length; i++)
		{
			if (groupsOk[i]==false)
			{
				if (WordsGroup.get(i).optional==false)
				{
					score = 0;
					break;
				}
					
				tot--;
			}
		}
		
		// For example, with three groups where the last is optional and the first two matched, tot
		// is 2 and the score is 1.0. If tot is 0, the score is left at 0.
		if (tot > 0)
			score = (float)((float)score/(float)tot);
		
		MainFrm.DTTObj.AddParameter("","","synonym score",score);

		return score;
	}}
