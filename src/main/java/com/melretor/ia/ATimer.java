/*
 * Tracks a timer's enabled, active and countdown state. When polled through Tick, it fires the
 * tick callback on its form, or on the entry point if the form is absent. With Interval 0 it
 * counts MilliSec from LastMilliSec; otherwise NextTick moves forward in whole steps of Interval
 * seconds.
 */
package com.melretor.ia;

public final class ATimer
	{
	public int IdxForm;   // index object form
	public int Index;     // index object in form
	public String Code;
	public int NumTicks;
	public int AttTicks;
	public int Interval;
	public long MilliSec;
	public long LastMilliSec;
	public long LastTick,NextTick;
    public boolean InitialEnabled;
	boolean iEnabled=false;
	boolean iPermanent=false;
	boolean iActive=false;

	public boolean Active(){return iActive;}
	public void set_Active(boolean b){iActive=b;
			if(b) set_bEnabled(InitialEnabled);}


	/**
	 * The timer counts as enabled only while it is also active.
	 */
	public boolean bEnabled(){return iEnabled && Active();}

	public void set_bEnabled(boolean b)
		{
		iEnabled=b;
		// if we want a countdown
		if(iEnabled && AttTicks==0 && NumTicks>0) AttTicks=NumTicks;
		// A permanent timer keeps its schedule when re-enabled instead of restarting from now.
		if(iEnabled && !iPermanent)
			{
			LastMilliSec=System.currentTimeMillis();
			LastTick=LastMilliSec;
			NextTick=LastMilliSec+1000*Interval;
			}
		}

	public boolean bPermanent(){return iPermanent;}

	public void set_bPermanent(boolean b){iPermanent=b;}
	
	public void Tick(WebEntryPoint w)
		{
		long AttMilliSec;
		boolean bTicked=false;
		WebForm ObjForm=null;
		if(!iActive || !iEnabled)return;

		if(Interval==0)
			{
			AttMilliSec=System.currentTimeMillis();
			if(AttMilliSec-LastMilliSec>MilliSec)
				{
				LastMilliSec=AttMilliSec;
				bTicked=true;
				// An IdxForm of 0 or a form that cannot be found sends the tick to the entry point
				// instead.
				if(IdxForm>0)ObjForm=w.GetForm(IdxForm,0,false);
				if(ObjForm==null)
					w.TimerTickCB(Index);
				else
					ObjForm.TimerTickCB(Index);					
				}				
			} // Fire Timer
		else
			{
			long dNow=System.currentTimeMillis();
			if(dNow>NextTick)
				{
				LastTick=dNow;				
				if(NextTick==0) NextTick=dNow;
				// This skips missed periods: with Interval 2, NextTick 10000 and now 15500,
				// NextTick becomes 16000 and only one tick fires.
				while(NextTick<=dNow)
					NextTick+=1000*Interval;
				bTicked=true;
				if(IdxForm>0)ObjForm=w.GetForm(IdxForm,0,false);
				if(ObjForm==null)
					w.TimerTickCB(Index);
				else
					ObjForm.TimerTickCB(Index);					
				}
			} // Interval Timer
		if(bTicked)
			{
			AttTicks--;

			// check if the countdown has expired
			if(AttTicks==0)set_bEnabled(false);
			}
		}

	}
