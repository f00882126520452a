/*
 * Holds the HTML prefix, separator-image suffix and command separator for a zone.
 */
package com.melretor.is;

import java.io.Serializable;

class TBZone implements Serializable
{
	String Prefix = "";
	String Suffix = "&nbsp;<img align=absmiddle src=\"images/sep.gif\" alt=\"\">";
	String CmdSep = "";		
}
