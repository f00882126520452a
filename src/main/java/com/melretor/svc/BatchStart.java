package com.melretor.svc;

//======================================================================
// Starts a batch application: java com.melretor.svc.BatchStart <application class>
// The class extends svc.WebEntryPoint and has a public no-argument constructor. Its timers tick
// every 50 ms until it calls ExitApp.
public class BatchStart {

	public static void main(String[] args) throws Exception {
		WebEntryPoint w = (WebEntryPoint)Class.forName(args[0]).getDeclaredConstructor().newInstance();
		w.init();
		while (!w.Unloading) {
			w.TimerObj.Tick(w);
			Thread.sleep(50);
		}
		w.destroy();
	}
}
