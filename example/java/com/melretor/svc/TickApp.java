package com.melretor.svc;

// The example's batch application (svc.BatchStart, BatchStartTest): one timer of 100 ms that asks
// to exit on its second tick.
public class TickApp extends WebEntryPoint {
	/**
	 * Static, so the count and flag are shared by all instances.
	 */
	static int Ticks = 0;
	static boolean Terminated = false;

	public void init() {
		iParamsObj = new Params();
		iParamsObj.MAX_TIMERS = 1;
		TimerObj = new TimerHandler(this);
		ATimer t = new ATimer();
		t.Index = 1;
		t.MilliSec = 100;
		t.InitialEnabled = true;
		// Slot 1 matches t.Index and MAX_TIMERS = 1.
		TimerObj.Timers[1] = t;
		TimerObj.ActivateTimers(0, true);
	}

	public void TimerTickCB(int TimerIdx) {
		Ticks++;
		// The test is == 2, so ExitApp runs once, about 200 ms after start.
		if (Ticks == 2) ExitApp("");
	}

	public void TerminateApp() {
		Terminated = true;
	}
}
