/*
 * Collects trace data for each session ID, plus a shared list of named events, and writes
 * everything out on request as one XML TRACE document. Callers wrap each request in BeginRequest
 * and EndRequest and finish with EndSession; each forwards to the matching TraceSession, and
 * BeginRequest creates it on first use. SaveToXML takes a snapshot of the sessions and retries
 * those not yet written for about 30 seconds. It then writes the rest in running form, adds and
 * clears the events, and returns the text. The time of that call drives the staleness check in
 * BeginRequest.
 */
package com.melretor.is;

import com.melretor.IDVariant;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TraceManager {
	/**
	 * Maps each session ID to its TraceSession. A terminated session whose ID comes back is moved
	 * to the ID plus a random suffix.
	 */
	Hashtable SessionsData = new Hashtable();
	ArrayList Events = new ArrayList();
	int PollingTime = 0;
	String SessionsToDTT;
	/**
	 * Time of the last SaveToXML. Epoch zero means none yet, which keeps the staleness check off.
	 */
	Date LastIDMTime = new Date(0);
	public TraceManager() 
	{
		super();
		this.SessionsToDTT = "";
	}

	public void Update(int PolTime, String SessList) {
		PollingTime = PolTime;
		SessionsToDTT = SessList;
	}
	
	
	public void ResetStat(String SessionID)
	{
		TraceSession sd = null;
		synchronized(SessionsData) {
			sd = (TraceSession)SessionsData.get(SessionID);
		}
		if(sd != null)
			sd.ResetStat();
		else
			System.err.println("[TraceManager::ResetStat] Can't find Session with ID = " + SessionID);
	}
	/**
	 * True when the session has a DTT object with tracing on and its user name contains, ignoring
	 * case, any comma-separated entry. For example, "ADM,OPS" matches "admin01". An empty list
	 * gives false.
	 */
	boolean MustCollectDTT(TraceSession Sess)
	{
		if( "".equals(SessionsToDTT) || Sess.DTTObj == null || !Sess.DTTObj.TraceEnabled)
			return false;
		String[] sl = SessionsToDTT.split(",");
		for( int i = 0; i < sl.length; i++)
			if(Sess.UserName.toUpperCase().indexOf(sl[i].toUpperCase()) != -1) {
				return true;
			}
		return false;
	}

	public void BeginRequest(String SessionID, WebEntryPoint w)
	{
		try {
		TraceSession sd = null;
		synchronized(SessionsData) {
			sd = (TraceSession)SessionsData.get(SessionID);
			// A terminated record with the same ID is kept under a random suffix, so the next
			// report still includes it, and a fresh record starts.
			if(sd != null && sd.Terminated) {
				SessionsData.put(SessionID + "_" + (new Random()).nextLong(), sd);
				sd = null;
			}
			if(sd == null) {
				sd = new TraceSession();
				sd.SessionID = SessionID;
				sd.StartTime = new Date();
				SessionsData.put(SessionID, sd);
				sd.ResetStat();
			}
		}
		sd.BeginRequest(w);
		// Fires when no report has come for more than five polling periods, in whole minutes; for
		// example, PollingTime 2 needs over 10 minutes. Sessions with status 0 and tracing on stop
		// DTT collection, and terminated ones lose their DTT object.
		if(PollingTime > 0 && LastIDMTime.getTime() != 0 && (((new Date()).getTime() - LastIDMTime.getTime()) / 60000) > PollingTime * 5) {
			synchronized(SessionsData) {
				Iterator pos = SessionsData.keySet().iterator();
				while(pos.hasNext()) {
					String sid = (String) pos.next();
					sd = (TraceSession)SessionsData.get(sid);
					if(sd.Status == 0 && sd.DTTObj.TraceEnabled) {
						sd.DTTObj.DTTStarted = false;
					}
					if(sd.Terminated) {
						sd.DTTObj = null;
					}
				}
			}
		}
		} catch(Exception e) {
			
		}
	}
	public void EndRequest(String SessionID) 
	{
		try {
			TraceSession sd = null;
			synchronized(SessionsData) {
				sd = (TraceSession)SessionsData.get(SessionID);
			}
			if(sd != null)
				sd.EndRequest();
			else
				System.err.println("[TraceManager::EndRequest] Can't find Session with ID = " + SessionID);
		} catch(Exception e) {
		
		}
	}
	public void EndSession(String SessionID) 
	{
		try {
			TraceSession sd = null;
			synchronized(SessionsData) {
				sd = (TraceSession)SessionsData.get(SessionID);
			}
			if(sd != null)
				sd.EndSession();
		} catch(Exception e) {
		
		}
	}
	/**
	 * Events wait in the list until the next SaveToXML writes and clears them.
	 */
	public void TraceEvent(IDVariant Name, IDVariant Description, boolean SendMail) {
		TraceEvent te = new TraceEvent();
		te.Date = new Date();
		te.Name = Name.stringValue();
		te.Description = Description.stringValue();
		te.SendMail = SendMail;
		synchronized(Events) {
			Events.add(te);
		}
	}

	public void TraceError(String SessionID, Exception e)
	{
		TraceSession sd = null;
		synchronized(SessionsData) {
			sd = (TraceSession)SessionsData.get(SessionID);
		}
		if(sd != null)
			sd.TraceError(e);
		else
			System.err.println("[TraceManager::TraceError] Can't find Session with ID = " + SessionID);
	}

	public String SaveToXML(HttpServletRequest req, boolean FullDebug) throws Exception {
		LastIDMTime = new Date();
		ArrayList sessions = new ArrayList();
		synchronized(SessionsData) {
			Iterator pos = SessionsData.keySet().iterator();
			while(pos.hasNext()) {
				String sid = (String) pos.next();
				TraceSession sd = (TraceSession)SessionsData.get(sid);
				sessions.add(sd);
			}
		}
		Document xmld = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = xmld.createElement("TRACE");
		xmld.appendChild(root);
		// AllocMem holds the JVM's free memory, and AvailDisk the free space of the web
		// application's root directory.
		root.setAttribute("AllocMem", Runtime.getRuntime().freeMemory() + "");
		root.setAttribute("AvailDisk", (new File(req.getSession().getServletContext().getRealPath(""))).getFreeSpace() + "");
		// WORK FINCHE' SONO TUTTI FERMI, POI DI CORSA SALVA CIO' CHE STA GIRANDO
		Date StartTimeout = new Date();
		while(true) {
			if(sessions.size() == 0)
				break;
			for ( int i = 0; i < sessions.size(); i++) {
				TraceSession sd = (TraceSession)sessions.get(i);
				boolean forceDebug = !FullDebug && MustCollectDTT(sd);
				// True means the session was written, so it leaves the pending list. A terminated
				// session also leaves SessionsData for good.
				if(sd.SaveToXML(xmld, root, FullDebug || forceDebug)) {
					sessions.remove(sd);
					// Keeps the index on the element that moved into the removed slot.
					i--;
					if(sd.Terminated) {
						sd.DTTObj = null;
						synchronized(SessionsData) {
							SessionsData.values().remove(sd);
						}
					}
				}
			}
			if(sessions.size() == 0) {
				break;
			}
			// After more than 30 whole seconds, the sessions still pending are written in running
			// form instead.
			if(((new Date()).getTime() - StartTimeout.getTime()) / 1000 > 30) {
				// Salva l'esecuzione
				for (int i = 0 ; i < sessions.size(); i++) {
					((TraceSession)sessions.get(i)).SaveToXMLRunning(xmld,root);
				}
				break;
			}
			Thread.sleep(25);
		}
		// Events come after all sessions and are then cleared, so each event appears in exactly
		// one report.
		for( int i = 0; i < Events.size(); i++) {
			((TraceEvent)Events.get(i)).SaveToXML(xmld, root);
		}
		Events.clear();
		StringWriter b = new StringWriter();
		StreamResult XMLres = new StreamResult(b);
		Transformer XMLtrans = TransformerFactory.newInstance().newTransformer();
		XMLtrans.transform(new DOMSource(xmld), XMLres);
		return b.toString();
	}
}
