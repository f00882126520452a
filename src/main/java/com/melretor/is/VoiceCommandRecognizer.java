package com.melretor.is;

import com.melretor.XMLNode;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base of the voice command recognizers. A subclass fills CommandList in its constructor (one
 * command per index), scores a spoken sentence in EvaluateCommand and runs its best command in
 * ExecuteCommand, returning the sentence to say.
 */
public abstract class VoiceCommandRecognizer implements Serializable
{
	/**
	 * The order must match the children of the recognizer's XML node, because Init assigns them by
	 * position.
	 */
	public ArrayList<VoiceCommand> CommandList = new ArrayList<VoiceCommand>();
	
	/**
	 * Reads the recognizer's CommandRecognizer node of WEB-INF/voice_&lt;lang&gt;.xml: its children
	 * describe the commands in the order of CommandList.
	 */
	public void Init(XMLNode node)
	{
		int i = 0;
		// Children past the end of CommandList are ignored. If there are fewer children, the
		// remaining commands keep an empty Name and have no patterns, so they always score 0.
		while (node.HasNextNode() && i < CommandList.size())
		{
			XMLNode n = node.GetNextNode();
			CommandList.get(i).Init(n);
			i++;
		}
	}
	
	/**
	 * Called first by the subclasses: the targets chosen for the previous sentence are dropped,
	 * so that each command's Param is set again only when it matches this one. The base class
	 * recognizes nothing by itself and scores 0.
	 */
	public float EvaluateCommand(WebEntryPoint w, ArrayList<VoiceWord> list)
	{
		// Param is cleared for every command, not only for the one chosen last.
		for (VoiceCommand cmd : CommandList)
			cmd.Param = null;
		return 0;
	}
	
	/**
	 * Runs the command chosen by the last EvaluateCommand and returns the answer to say.
	 */
	public abstract String ExecuteCommand(WebEntryPoint w);
}
