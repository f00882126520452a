/*
 * Keeps a registry of server sessions by name and passes start, stop, message, progress and
 * priority calls to the right session. Every access to the Hashtable happens inside a block
 * synchronized on it. Because Java monitors are reentrant, the nested GetSessionByName calls
 * inside those blocks cannot deadlock. An unknown name is not an error: it gives false, a new
 * empty IDVariant, -1 progress, or does nothing.
 */
package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;

import java.util.Enumeration;
import java.util.Hashtable;

public class ServerSessionManager 
{
	Hashtable ServerSessions = new Hashtable();

	ServerSession GetSessionByName(String SessionName)
	{
		synchronized(ServerSessions)
		{
			return (ServerSession)ServerSessions.get(SessionName);
		}
	}
	public boolean StartSession(WebEntryPoint w, String SessionName)
	{
		return StartSession(w, SessionName, "");
	}
	/**
	 * The session is built from the entry point GetApplication returns, not from w. A name that is
	 * already registered returns false. The check and the insert share one lock, so two callers
	 * cannot both create the same name.
	 */
	public boolean StartSession(WebEntryPoint w, String SessionName, String QueryString)
	{
		IWebEntryPoint main = w.GetApplication();
		// checks what kind of application 
		if (!(main instanceof WebEntryPoint))
		{
			main.getDTTObj().AddMsg(1,"",444,"ServerSessionManager.StartSession","Can't start a session from something that is not a web application");
			return false;
		}
		
		synchronized(ServerSessions)
		{
			ServerSession ss = GetSessionByName(SessionName);
			if(ss != null)
				return false;
			ss = new ServerSession((WebEntryPoint)main, SessionName, QueryString);
			ServerSessions.put(SessionName, ss);
			ss.Start();
			return true;
		}
	}
	public boolean EndSession(String SessionName)
	{
		return EndSession(SessionName, false);
	}
	/**
	 * Stopping only flags the session. Its entry stays until RemoveSession, so ExistsSession stays
	 * true and StartSession with that name keeps failing.
	 */
	public boolean EndSession(String SessionName, boolean Kill)
	{
		synchronized(ServerSessions)
		{
			ServerSession ss = GetSessionByName(SessionName);
			if(ss != null)
			{
				ss.Stop(Kill);
				return true;
			}
			return false;
		}
	}
	/**
	 * Kills every session but leaves all of them registered. The key enumeration stays valid
	 * because EndSession never changes the table.
	 */
	public void Terminate()
	{
		synchronized(ServerSessions)
		{
			Enumeration names = ServerSessions.keys();
			while(names.hasMoreElements()) 
			{
				EndSession((String)names.nextElement(), true);
			}
		}
	}
	public void RemoveSession(String SessionName)
	{
		synchronized(ServerSessions)
		{
			ServerSessions.remove(SessionName);
		}
	}
	public boolean ExistsSession(String SessionName)
	{
		return GetSessionByName(SessionName) != null;
	}
	public IDVariant SendMessage(String FromSessionName, String ToSessionName, String Msg, IDArray Args)
	{
		ServerSession ss = GetSessionByName(ToSessionName);
		if(ss != null)
			return ss.SendMessage(FromSessionName, Msg, Args);
		return new IDVariant();
	}
	public float GetProgress(String SessionName)
	{
		return GetProgress(SessionName, false);
	}
	public float GetProgress(String SessionName, boolean Abort) 
	{
		ServerSession ss = GetSessionByName(SessionName);
		if(ss != null)
			return ss.GetProgress(Abort);
		// -1 tells the caller that no session has that name.
		return -1;
	}
	public void SetLowPriority(String SessionName)
	{
		SetLowPriority(SessionName, true);
	}
	public void SetLowPriority(String SessionName, boolean low)
	{
		ServerSession ss = GetSessionByName(SessionName);
		if(ss != null)
			ss.SetLowPriority(low);
	}
}
