package com.melretor.doc;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Metadata for one child collection; PKColl and FKColl always start as empty lists.
 */
public final class DOMDColl implements Serializable
{
 public int			Index;
 public String		ChildrenName;
 public String			Name;
 public LinkedList 		PKColl					=new LinkedList();
 public LinkedList 		FKColl					=new LinkedList();
 public boolean			Transient				=false; // true if it's a transient collection
 public boolean			Visible					=false; // true if it should be shown in gui
 public String 			IOTData					="";
 public String 			IOTCode					="";
 public boolean 		IOTMultiplicityNM		=false;
}
