/*
 * Represents one synonym group: any one of its words satisfies the group, and an optional group
 * may go unmatched.
 */
package com.melretor.is;

import java.io.Serializable;
import java.util.ArrayList;

public class VoiceWordList implements Serializable
{
	public ArrayList<VoiceWord> WList;
	public boolean optional=false;
    public VoiceWordList()
    {
		WList = new ArrayList<VoiceWord>();
		optional=false;
	}
}
