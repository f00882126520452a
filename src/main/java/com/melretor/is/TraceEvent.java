/*
 * Record of one named event, saved as an EVENT element with a day-first timestamp and its name and
 * description. SendMail is written as -1 for true and 0 for false.
 */
package com.melretor.is;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TraceEvent {
	Date Date;
	String Name;
	String Description;
	boolean SendMail;
		
	public boolean SaveToXML(Document xdoc, Element root) {
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Element xevt = xdoc.createElement("EVENT");
		root.appendChild(xevt);
		xevt.setAttribute("Date", df.format(this.Date));
		xevt.setAttribute("Name", this.Name);
		xevt.setAttribute("Description", this.Description);
		xevt.setAttribute("SendMail", this.SendMail ? "-1" : "0");

		return true;
	}
}
