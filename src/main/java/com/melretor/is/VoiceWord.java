/*
 * Represents a word with a case-insensitive fuzzy similarity test, which is used when matching
 * command words against synonym groups.
 */
package com.melretor.is;

import java.io.Serializable;

public class VoiceWord implements Serializable
{
	public String Word="";
	public boolean LanguageToken=false;
	public float Weight=1;
	public int Occurrences=0;

	public VoiceWord()
	{
		
	}
	public VoiceWord(String w)
	{
		Word=w;
	}
	
	public float isEqual(VoiceWord w)
	{
		
		if (w.Word.toLowerCase().equals(this.Word.toLowerCase()))
			return 1;
		
		String s1 = w.Word.toLowerCase();
		String s2 = this.Word.toLowerCase();
		int l, tot;
		
		if (s1.length() > s2.length())
		{
			l =s2.length();
			tot = s1.length();
		}else
		{
			l =s1.length();
			tot = s2.length();
		}
		// Length of the common prefix
		int cont=0;
		for (cont=0; cont<l; cont++)
		{
			if (s1.charAt(cont) != s2.charAt(cont)) break;
		}
		
		// For example, "play" against "playing" shares 4 characters out of 7, which gives about
		// 0.57. A ratio of one half or less returns 0.
		float score = (float)((float)cont/(float)tot); 
		
		if (cont==0 || score<=0.5) return 0;
		
		return score;
	}
}
