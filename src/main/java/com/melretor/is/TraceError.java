/*
 * Serializable record of one traced error, written as an ERROR element carrying a day-first
 * timestamp and the message.
 */
package com.melretor.is;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TraceError implements Serializable {
	Date Date;
	String Message;
	
	public TraceError() {
	}
	
	public boolean SaveToXML(Document xdoc, Element root) 
	{
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Element xerr = xdoc.createElement("ERROR");
		root.appendChild(xerr);
		xerr.setAttribute("Date", df.format(this.Date));
		xerr.setAttribute("Message", this.Message);
		return true;
	}
}
