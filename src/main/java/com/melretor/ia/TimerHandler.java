/*
 * Keeps the timers in a 1-based array sized from Glb.MAX_TIMERS and passes each indexed property
 * read or write to the ATimer in that slot. It also relays ticks and activation to every timer.
 * Slot 0 is never used, and when MAX_TIMERS is zero or less the array stays empty and both loops
 * do nothing.
 */
package com.melretor.ia;

public class TimerHandler
{
    public ATimer[] Timers = new ATimer[0];
    WebEntryPoint MainFrm;
    
    public TimerHandler(WebEntryPoint p)
    {
    	MainFrm = p;
    	
    	if(Glb.MAX_TIMERS > 0)
        	Timers = new ATimer[Glb.MAX_TIMERS+1];
    }
    
    public void set_Enabled(int idx,boolean bEnabled)
    {
        Timers[idx].set_bEnabled(bEnabled);
    }
    public boolean Enabled(int idx)
    {
        return(Timers[idx].bEnabled());
    }
    public void set_NumTicks(int idx,int Tick)
    {
         Timers[idx].NumTicks=Tick;
    }
    public int NumTicks(int idx)
    {
        return(Timers[idx].NumTicks);
    }
    public void set_Interval(int idx,int nSec)
    {
         Timers[idx].Interval=nSec;
    }
    public int Interval(int idx)
    {
        return(Timers[idx].Interval);
    }
    public void ActivateTimers(int idx,boolean b)
    {
        // Only timers whose IdxForm equals idx change. Slots from 1 up are used with no null
        // check, so they must all hold a timer first.
        for (int i=1;i<Timers.length; i++) 
            if (Timers[i].IdxForm == idx)
                Timers[i].set_Active(b);
        
    }
    
    public void Tick(WebEntryPoint w)
    {
      for (int i=1;i<Timers.length; i++) 
            Timers[i].Tick(w);
        
    }

 }
