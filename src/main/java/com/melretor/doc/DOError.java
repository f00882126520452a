/*
 * Serializable error record holding a type code, message text, two display flags and a property
 * index.
 */
package com.melretor.doc;

import java.io.Serializable;

public class DOError implements Serializable
{
 public int		ErrType		=0;
 public String	Text		="";
 public boolean	Ack			=false;
 public boolean	Shown		=false;
 public int		PropIdx		=0;
}
