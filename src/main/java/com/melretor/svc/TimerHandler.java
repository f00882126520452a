/*
 * Owns the array of ATimer objects and forwards per-index calls to them. It activates all timers
 * of one form together and ticks every timer in index order, each tick calling back into the given
 * WebEntryPoint. Slot 0 is never used.
 */
package com.melretor.svc;

//======================================================================
public class TimerHandler {
	public ATimer[] Timers = new ATimer[0];
	WebEntryPoint MainFrm;

	//====================================================================
	public TimerHandler(WebEntryPoint p) {
		this.MainFrm = p;
		
		if (this.MainFrm.ParamsObj().MAX_TIMERS > 0) {
			// Sized MAX_TIMERS + 1 so timers occupy indices 1 to MAX_TIMERS. The slots start null,
			// and each must hold an ATimer before ActivateTimers or Tick, which dereference all of
			// them.
			this.Timers = new ATimer[this.MainFrm.ParamsObj().MAX_TIMERS + 1];
		}
	}

	//====================================================================
	public void set_Enabled(int idx, boolean bEnabled) {
		// Indices are not checked, so idx must name a filled slot from 1 to MAX_TIMERS.
		Timers[idx].set_bEnabled(bEnabled);
	}

	//====================================================================
	public boolean Enabled(int idx) {
		return Timers[idx].bEnabled();
	}

	//====================================================================
	public void set_NumTicks(int idx, int Tick) {
		Timers[idx].NumTicks = Tick; 
	}

	//====================================================================
	public int NumTicks(int idx) {
		return Timers[idx].NumTicks; 
	}

	//====================================================================
	public void set_Interval(int idx, int nSec) {
		Timers[idx].Interval = nSec;
	}

	//====================================================================
	public int Interval(int idx) {
		return Timers[idx].Interval;
	}

	//====================================================================
	public void ActivateTimers(int idx, boolean b) {
		for (int i = 1; i < Timers.length; i++) {
			if (Timers[i].IdxForm == idx) {
				Timers[i].set_Active(b);
			}
		}
	}

	//====================================================================
	public void Tick(WebEntryPoint w) {
		
	    for (int i = 1; i < Timers.length; i++) {
	    	Timers[i].Tick(w);
	    }

	}

}
