/*
 * Counts down a timer that calls WebEntryPoint.TimerTickCB with its Index, either after more than
 * MilliSec milliseconds when Interval is 0 or on a schedule of whole Interval seconds. It fires
 * only while both activated and enabled, and it disables itself once its tick budget runs out.
 */
package com.melretor.svc;

//======================================================================
public final class ATimer {
	public int NumTicks;
	public int AttTicks;
	public int Interval;
	public long MilliSec;
	public long LastMilliSec;
	public long LastTick;
	public long NextTick;
	public boolean InitialEnabled = false;
	public String Code;
	public String iGuid;
	public int IdxForm;
	public int Index;

	boolean iEnabled = false;
	boolean iPermanent = false;
	boolean iActive = false;

	public boolean Active() {
		return iActive;
	}
	
	public void set_Active(boolean b) {
		iActive = b;
		if (b && InitialEnabled) {
			set_bEnabled(true);
		}
	}

	public boolean bEnabled() {
		return iEnabled && Active();
	}

	public void set_bEnabled(boolean b) {
		iEnabled = b;
		// The budget is reloaded only when it is spent. With NumTicks 0, AttTicks stays 0, drops
		// below zero on the first tick and never reaches 0 again, so the timer keeps firing.
		if (iEnabled && AttTicks==0 && NumTicks>0) AttTicks=NumTicks;
	}

	public boolean bPermanent() {
		return iPermanent;
	}

	public void set_bPermanent(boolean b) {
		iPermanent = b;
	}

	public void Tick(WebEntryPoint w) {
		long dNow,AttMilliSec;
		boolean bTicked = false;

		if (iActive && iEnabled){
			if(Interval==0){
				AttMilliSec = System.currentTimeMillis();
				if ((AttMilliSec - LastMilliSec)>MilliSec){
					LastMilliSec  = AttMilliSec;
					bTicked = true;
					w.TimerTickCB(Index);
				}
			} else {
				dNow=System.currentTimeMillis ();
				if (dNow > NextTick){
					LastTick = dNow;
					// A NextTick of 0 fires at once and anchors the schedule to now. The loop
					// below then skips missed periods: NextTick 10000, Interval 2 and now 13500
					// give 14000.
					if (NextTick == 0) NextTick = dNow;
					while (NextTick <= dNow) NextTick += 1000 * Interval;
					bTicked = true;
					w.TimerTickCB(Index);
				}
			}
		} else {
			return;
		}

		if( bTicked ){
			AttTicks--;
			if (AttTicks==0)  set_bEnabled(false);
		}
	}
}
