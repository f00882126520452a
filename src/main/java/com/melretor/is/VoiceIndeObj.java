/*
 * Holds one serializable tree node: its identifiers, name and type, its child nodes and the
 * vocabulary words attached to it.
 */
package com.melretor.is;

import java.io.Serializable;
import java.util.ArrayList;

public class VoiceIndeObj implements Serializable
{
	public String GUID="";
	public String Name="";
	public int Type=0;
	public String ParentGuid="";
	public String CustomData="";//for spec. use

	public ArrayList<VoiceIndeObj> Children = new ArrayList<VoiceIndeObj>();
	public ArrayList<VoiceWord> Words = new ArrayList<VoiceWord>();
}
