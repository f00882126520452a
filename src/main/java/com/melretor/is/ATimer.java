package com.melretor.is;

import com.melretor.XMLNode;

import java.io.Serializable;

/**
* Class that implements the Timer object.
*/
public final class ATimer implements Serializable {
	/** Form */
	public int IdxForm;
	/** Object index */
	public int Index;
	/** Object code */
	public String Code;
	/** Object's GUID */
	public String iGuid;
	/** Number of ticks (specified in Designer) */
	public int NumTicks;
	/** Remaining number of ticks */
	public int AttTicks;
	/** Interval (in seconds) */
	public int Interval;
	/** Interval (in ms), used when Interval is 0 */
	public long MilliSec;
	/** Last milliseconds */
	public long LastMilliSec;
	/** Last tick */
	public long LastTick;
	/** Next tick */
	public long NextTick;
	/** Initial enabled status */
	public boolean InitialEnabled = false;
	/** Is session server side ? */
	public boolean ServerSession = false;
	/** Is timer enabled ? */
	boolean iEnabled = false;
	/** Is permanent ? */
	boolean iPermanent = false;
	/** Is active ? */
	boolean iActive = false;
	/** Is changed ? (RD3 only) */
	private boolean RD3Changed = false;
	/** is this a new object ? (RD3, when sending to browser) */
	boolean RD3NewObj = false;
	/** Bitmask showing which of the property fields has changed */
	private BitArray RD3PropChg = new BitArray(4);
	/** Definition of tick event */
	public int TickEventDef = 7;

	/**
	* Copy all properties from the given object.
	* @param src Source timer
	*/
	void CopyFrom(ATimer src) {
		// Copies the timing and state fields only; the RD3 change flags, the property bitmask and
		// TickEventDef keep the values of this object.
		IdxForm = src.IdxForm;
		Index = src.Index;
		Code = src.Code;
		iGuid = src.iGuid;
		NumTicks = src.NumTicks;
		AttTicks = src.AttTicks;
		Interval = src.Interval;
		MilliSec = src.MilliSec;
		LastMilliSec = src.LastMilliSec;
		LastTick = src.LastTick;
		NextTick = src.NextTick;
		InitialEnabled = src.InitialEnabled;
		ServerSession = src.ServerSession;
		iEnabled = src.iEnabled;
		iPermanent = src.iPermanent;
		iActive = src.iActive;
	}

	/**
	* Get property Active.
	* @return True if timer is active
	*/
	public boolean Active() {
		return iActive;
	}

	/**
	* Set property Active
	* @param Value True if timer is active
	*/
	public void set_Active(boolean Value) {
		// Property slot 3 is the "ena" attribute, so a change of Active is sent to the client as a
		// change of enabled status.
		if(iActive != Value)
			RD3Change(3);
		iActive = Value;
		// Activating re-applies InitialEnabled, which also restarts the countdown; deactivating
		// leaves iEnabled as it is, and bEnabled() hides it through Active().
		if(Value && InitialEnabled)
			set_bEnabled(true);
	}

	/**
	* Get property bEnabled.
	* @return True if timer is enabled
	*/
	public boolean bEnabled() {
		return (iEnabled && Active());
	}

	/**
	* Set property bEnabled
	* @param Value True if timer is enabled
	*/
	public void set_bEnabled(boolean Value) {
		if(iEnabled != Value)
			RD3Change(3);
		iEnabled = Value;
		// A timer that reached zero ticks is re-armed with the full count on enable; NumTicks 0
		// leaves AttTicks at 0, so the decrement in Tick goes negative and never reaches 0 again,
		// and the timer never disables itself.
		if(iEnabled && (AttTicks == 0) && (NumTicks > 0))
			AttTicks = NumTicks;
		// Permanent timers keep their previous schedule when re-enabled; others restart from now,
		// e.g. Interval 5 gives NextTick = now + 5000.
		if(iEnabled && !iPermanent) {
			LastMilliSec = LastTick = System.currentTimeMillis();
			NextTick = LastTick + 1000 * Interval;
		}
	}

	/**
	* Get property bPermanent.
	* @return True if timer is permanent
	*/
	public boolean bPermanent() {
		return iPermanent;
	}

	/**
	* Set property bPermanent
	* @param Value True if timer is permanent
	*/
	public void set_bPermanent(boolean Value) {
		iPermanent = Value;
	}

	/**
	* Process timer
	* @param w WebEntryPoint owning the timer
	*/
	public void Tick(WebEntryPoint w) {
		boolean bTicked = false;
		WebForm ObjForm = null;

		if(!iActive)
			return;
		if(!iEnabled)
			return;
		// Interval 0 selects the millisecond mode, measured from LastMilliSec against MilliSec.
		if(Interval == 0) {
                        long AttMilliSec = System.currentTimeMillis();
               		// The comparison is strict, so with MilliSec 500 a tick fires only after more
               		// than 500 ms have passed.
               		if ((AttMilliSec - LastMilliSec) > MilliSec) {
                                LastMilliSec = AttMilliSec;
				bTicked = true;
				if (IdxForm > 0)
					ObjForm = w.GetForm(IdxForm, 0, false);
				w.DTTObj.AddMsg(3, iGuid, 34, "ATimer.Tick", "Timer " + Code + " expired");
				if (ObjForm == null)
					w.TimerTickCB(Index);
				else
					ObjForm.TimerTickCB(Index);
			}
		} else {
			long dNow = System.currentTimeMillis();
			if (dNow > NextTick) {
				LastTick = dNow;
				// NextTick 0 means no schedule yet, so the first tick counts from now.
				if (NextTick == 0)
					NextTick = dNow;
				// Skips every missed interval so that one call fires at most one tick: with
				// Interval 2, NextTick 1000 and dNow 6500, NextTick becomes 7000. With Interval 0
				// this branch is never reached, so the loop always ends.
				while (NextTick <= dNow)
					NextTick += 1000 * Interval;
				bTicked = true;
				if (IdxForm > 0)
					ObjForm = w.GetForm(IdxForm, 0, false);
				// A form index that no longer resolves to a form falls back to the entry point's
				// callback.
				if (ObjForm == null)
					w.TimerTickCB(Index);
				else
					ObjForm.TimerTickCB(Index);
			}
		}
		if(bTicked) {
			AttTicks--;
			// Only the exact count 0 stops the timer.
			if(AttTicks == 0)
				set_bEnabled(false);
		}
	}

	/**
	* Get RD3 identifier, used for matching with Client. Will return a
	* string like tim:3.
	* @return RD3 identifier
	*/
	public String GetRD3Ident() {
		return GetRD3Name() + ":" + Index;
	}

	/**
	* Get RD3 name. For a Timer it always returns "tim".
	* @return RD3 name (tim)
	*/
	private String GetRD3Name() {
		return "tim";
	}

	/**
	* Signal a change in a property in RD3.
	* @param idx Property index
	*/
	protected void RD3Change(int idx) {
		RD3Change(idx, true);
	}

	/**
	* Signal a change in a property in RD3.
	* @param idx Property index
	* @param value True if it has changed
	*/
	protected void RD3Change(int idx, boolean value) {
		// Marks the object changed even when value is false.
		RD3PropChg.set(idx, value);
		RD3Changed = true;
	}

	/**
	* Process timer in RD3 mode.
	* @param w WebEntryPoint owning the timer
	*/
	protected void RD3Tick(WebEntryPoint w) {
		// Unlike Tick, no timing or tick countdown is done here; the client paces the ticks.
		WebForm ObjForm = null;

		if(!iActive)
			return;
		if(!iEnabled)
			return;
		if (IdxForm > 0)
			ObjForm = w.GetFormByIndex(IdxForm, w.GetLiveForms());
		if (ObjForm == null)
			w.TimerTickCB(Index);
		else
			ObjForm.TimerTickCB(Index);
	}

	/**
	* Render the changed properties (or the full object) into the given node.
	* @param pnode XMLNode
	* @param fulltree If full tree
	* @return True if something had changed
	*/
	protected boolean RD3RenderDifferences(XMLNode pnode, boolean fulltree) {
		XMLNode mynode = null;

		if(fulltree)
			mynode = pnode.AddNewElement(GetRD3Name());
		// A full tree renders under the "tim" element; otherwise a "chg" element is added only
		// when something changed, and mynode stays null when nothing did.
		if((mynode == null) && RD3Changed)
			mynode = pnode.AddNewElement("chg");
		if(mynode != null)
			mynode.SetAttribute("id", GetRD3Ident());
		boolean diff = RD3Changed;
		if(fulltree || RD3Changed) {
                		// In full-tree mode every property is written, and nodef=true leaves out
                		// the default ones; in change mode only the flagged ones are written, and
                		// defaults are included.
                		for(int i = 0;i < RD3PropChg.length();i++)
                        		if(RD3PropChg.get(i) || fulltree)
                                		SetRD3Property(i, mynode, fulltree);
				RD3Changed = false;
				// Clears all flags after rendering so that the next diff reports only later
				// changes.
				RD3PropChg.set(0, RD3PropChg.length(), false);
		}
		// 7 is the default tick event definition and is not sent.
		if(fulltree && TickEventDef != 7)
			mynode.SetAttribute("tke", Integer.toString(TickEventDef));
		return diff;
	}

	/**
	* Set a property in RD3. 
	* @param idx Index of the property.
	* @param node XML node to set a property on
	* @param nodef True if default values are to be skipped.
	*/
	public void SetRD3Property(int idx, XMLNode node, boolean nodef) {
		switch(idx) {
	case 0:
			if((IdxForm == 0) && nodef)
				break;
			node.SetAttribute("frm", Integer.toString(IdxForm));
			break;
	case 1:
			if((NumTicks == 0) && nodef)
				break;
			node.SetAttribute("num", Integer.toString(NumTicks));
			break;
	case 2:
			// The client always gets milliseconds: Interval 3 with MilliSec 0 gives "3000".
			if(MilliSec == 0) {
				node.SetAttribute("int", Integer.toString(Interval * 1000));
			} else
				node.SetAttribute("int", Long.toString(MilliSec));
			break;
	case 3:
			if(!bEnabled() && nodef)
				break;
			node.SetAttribute("ena", bEnabled() ? "1" : "0");
			break;
		}
	}
}
