/*
 * Plain runtime settings with defaults; a MAX_TIMERS of 0 leaves TimerHandler with an empty timer
 * array.
 */
package com.melretor.svc;

//====================================================================
public class Params {

	public int MAX_TIMERS = 0;
	public int ICDebug = 0;
	public int DemoMode = 0;
	public boolean UseDecimalDot = false;
	public boolean NativeBlob = false;
  
}
