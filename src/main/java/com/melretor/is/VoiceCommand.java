package com.melretor.is;

import com.melretor.XMLNode;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A voice command known to a recognizer. Index is its position in the recognizer's
 * CommandList; Name, Description and the sentence patterns come from the recognizer's node in
 * WEB-INF/voice_&lt;lang&gt;.xml:
 * <pre>
 * &lt;Command&gt;
 *   &lt;Name&gt;lock&lt;/Name&gt;
 *   &lt;Description&gt;Panel |1 locked&lt;/Description&gt;
 *   &lt;Syn&gt;{lock, block}; {panel, *}&lt;/Syn&gt;
 *   &lt;Syn&gt;...&lt;/Syn&gt;
 * &lt;/Command&gt;
 * </pre>
 * Each Syn is one way of saying the command (see VoiceCommandSyn). Param carries the target
 * chosen by the recognizer's evaluator until the command is executed.
 */
public class VoiceCommand implements Serializable
{
	/**
	 * Set by the recognizer that owns the command; Init does not read it.
	 */
	public int Index = 0;
	public String Name = "";
	public String Description = "";	// Message template for IDL.FormatMessage (|1, |2...)
	public Object Param = null;
	
	/**
	 * One entry per Syn node, kept in the order of the XML file.
	 */
	ArrayList<VoiceCommandSyn> Synonyms = new ArrayList<VoiceCommandSyn>();
	
	public void Init(XMLNode node)
	{
		// Children are read in order and unknown element names are skipped. A repeated Name or
		// Description keeps the last value.
		while (node.HasNextNode())
		{
			XMLNode n = node.GetNextNode();
			if (n.Name().equals("Name"))
				Name = n.Value();
			else if (n.Name().equals("Description"))
				Description = n.Value();
			else if (n.Name().equals("Syn"))
			{
				VoiceCommandSyn syn = new VoiceCommandSyn();
				syn.Init(n);
				Synonyms.add(syn);
			}
		}
	}
	
	/**
	 * Scores the spoken words against every pattern of the command and keeps the best one:
	 * unknownWordsArray receives the words that the best pattern did not use.
	 */
	public float Match(WebEntryPoint MainFrm, ArrayList<VoiceWord> cmd, ArrayList<VoiceWord> unknownWordsArray)
	{
		// bestUnknown starts as null so the first pattern is always taken, even with a score of 0.
		float bestScore = 0;
		ArrayList<VoiceWord> bestUnknown = null;
		for (VoiceCommandSyn syn : Synonyms)
		{
			ArrayList<VoiceWord> unknown = new ArrayList<VoiceWord>();
			float score = syn.Match(MainFrm, cmd, unknown);
			// A later pattern replaces the best one only with a strictly higher score, so on a tie
			// the earlier Syn wins.
			if (score > bestScore || bestUnknown == null)
			{
				bestScore = score;
				bestUnknown = unknown;
			}
		}
		// unknownWordsArray is appended to, not cleared. With no patterns, nothing is added and 0
		// is returned.
		if (bestUnknown != null)
			unknownWordsArray.addAll(bestUnknown);
		return bestScore;
	}
}
