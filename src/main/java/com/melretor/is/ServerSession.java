/*
 * Runs one named session on its own thread. It either reuses the given entry point or creates a
 * new one, handles one first request, then repeats a pass every 50 ms until Stop sets the
 * unloading flag. Each pass runs timers, one pending inter-session message, the IMDB update and
 * database cleanup. Messages cross threads through iResult, which is both the lock and the state:
 * SendMessage stores 0, HandleMessage marks -1 while it works, then stores the outcome. When the
 * parent holds a TraceManager attribute, each pass is bracketed by its begin and end calls.
 */
package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDVariant;

import java.util.ArrayList;

class  ServerSession implements Runnable 
{
	public String SessionName = "";
	WebEntryPoint MainFrm;
	boolean Unloading = false;
	Thread th;

	String iMessage;
	IDArray iArgs;
	String iFromSessionName = "";
	/**
	 * Shared with senders, because SendMessage returns this same object; it must not be replaced,
	 * only changed through set.
	 */
	IDVariant iResult = new IDVariant();

	/**
	 * A query string equal to the marker makes w itself the session's entry point. Any other
	 * value, null included, creates a new entry point with CreateWEP and gives it the query
	 * string.
	 */
	public ServerSession(WebEntryPoint w, String Name, String QueryString)
	{
		SessionName = Name;
		if(QueryString != null && QueryString.equals("\u00a7"))
			MainFrm = w;
		else
		{
			MainFrm = (WebEntryPoint)w.CreateWEP();
			MainFrm.SessionQueryString = QueryString;
		}
		MainFrm.SessionName = SessionName;
	}
	public void Start()
	{
		th = new Thread(this);
		th.start();
	}
	/**
	 * Without Kill the loop ends only after the current pass, when Unloading is next checked. Kill
	 * also interrupts the thread, so the sleep throws; the inner catch logs that, and the loop
	 * then exits at its check.
	 */
	public void Stop(boolean Kill)
	{
		Unloading = true;
		if(Kill)
			th.interrupt();
	}
	public void run()
	{
		Init();
	}
	void Init()
	{
		TraceManager tm = null;
		try {
			synchronized(MainFrm.Parent()) {
				tm = (TraceManager)MainFrm.Parent().getAttribute("$TraceManager$");
			}
			if(tm != null) {
				tm.BeginRequest("SS-" + SessionName, MainFrm);
			}
			// The first request runs with null arguments, before any ticking starts.
			MainFrm.HandleRequest(null, null);
			if(tm != null) {
				tm.EndRequest("SS-" + SessionName);
			}

			while(!Unloading)
			{
				try {
					if(tm != null) {
						tm.BeginRequest("SS-" + SessionName, MainFrm);
					}
					MainFrm.DTTObj.AddRequest(MainFrm);
					MainFrm.DTTObj.SetRequestName("Session Tick", "Server Session Tick", 10);
					MainFrm.TimerObj.Tick(MainFrm);
					HandleMessage();
					MainFrm.UpdateIMDBState();
					MainFrm.CloseAllDBConnections();

					// Passes that logged nothing are cancelled rather than ended.
					if(MainFrm.DTTObj.IsEmptyRequest())
						MainFrm.DTTObj.CancelRequest();
					else
						MainFrm.DTTObj.EndRequest();

					if(tm != null) {
						tm.EndRequest("SS-" + SessionName);
					}
					Thread.sleep(50);									
				} 
				catch (Exception e) 
				{
					MainFrm.DTTObj.AddException("","ServerSession.Init","Exception during Init: ", e);
				}
			}
		} 
		catch (Exception e) 
		{
			MainFrm.DTTObj.AddException("","ServerSession.Init","Exception during Init (2): ", e);
		} 
		finally 
		{
			// Runs however the loop ends, releasing the entry point and closing the trace session.
			MainFrm.valueUnbound(null);
			if(tm != null) {
				tm.EndSession("SS-" + SessionName);
			}
		}
	}
	/**
	 * Only one message can be outstanding. If iResult's type is not 0, the call is refused with a
	 * new IDVariant. Otherwise the message is stored and the shared iResult, now 0, is returned so
	 * the sender can watch for the outcome.
	 */
	public IDVariant SendMessage(String FromSessionName, String Msg, IDArray Args)
	{
		synchronized(iResult)
		{
			if (iResult.Type!=0)
				return new IDVariant();
			iMessage=Msg;
			iArgs=Args;
			iFromSessionName = FromSessionName;
			iResult.set(new IDVariant((long)  0 ));
			return iResult;
		}
	}
	
	public float GetProgress(boolean Abort)
	{
		return MainFrm.ProgrBar.GetProgress(Abort);
	}
	
	public void SetLowPriority()
	{
		SetLowPriority(true);
	}
	
	public void SetLowPriority(boolean low) 
	{
		th.setPriority(low ? Thread.MIN_PRIORITY : Thread.NORM_PRIORITY);
	}
	
	void HandleMessage()
	{
		synchronized(iResult)
		{
			// Goes on only if iResult still holds the queued 0 and a message exists. Writing -1
			// under the lock claims the message, so it is handled once.
			if( iResult.Type!=1 || !iResult.equals(new IDVariant((long)  0 )) || iMessage==null ) return;			
			iResult.set(new IDVariant((long)  -1 ));
		}
		IDVariant res = new IDVariant();
		MainFrm.DTTObj.SetRequestName("Session Message " + iMessage, "Handle Session Message " + iMessage, 50);
		try{
			if (iMessage.equals(Glb.ITEM_DTT))
			{
				java.util.ArrayList args=iArgs.GetNative();
				MainFrm.DTTObj.Render((WebEntryPoint)(args.get(0)),((IDVariant)(args.get(1))).stringValue());
				res = new IDVariant((long)  1 );
			}
			else
			{
				MainFrm.DTTObj.AddMsg(3,"",400,"MainFrm.OnSessionMessage","Firing OnSessionMessage event");
				MainFrm.DTTObj.AddParameter("","","SessionName", iFromSessionName);
				MainFrm.DTTObj.AddParameter("","","Message",iMessage);
				MainFrm.DTTObj.AddParameter("","","Parameters.Count",iArgs.Size());
				MainFrm.DTTObj.AddParameter("","","Result",res);
				MainFrm.OnSessionMessage(new IDVariant(iFromSessionName),new IDVariant(iMessage),iArgs,res);
				// A handler that leaves res at type 0 counts as success, 1. An exception gives 2.
				if(res.Type == 0)
					res = new IDVariant((long)  1 );
			}
		}catch (Exception e) {
			res = new IDVariant((long)  2 );
			MainFrm.DTTObj.AddException("" ,"MainFrm.OnSessionMessage","Exception while handling message",e);
		}
		synchronized(iResult)
		{
			if( iResult.equals(new IDVariant((long)  -1 ) )) // store the result only if nobody else changed it meanwhile
				iResult.set(res);
		}
	}
}
