/*
 * Owns an entry point's timer array and passes property changes, activation, ticking and RD3
 * rendering to each ATimer. Most loops start at index 1. A form index above 65536 stands for a
 * form instance. OpenMultipleForm copies the timers of the base form, found from the low 16 bits,
 * into new slots. Deactivating such an instance through ActivateTimers clears those copies.
 * Ticking runs the timers whose ServerSession flag matches the entry point, and rendering covers
 * only the timers without that flag.
 */
package com.melretor.is;

import com.melretor.XMLNode;

import java.io.Serializable;

public class TimerHandler implements Serializable
{	
	public ATimer[] Timers = new ATimer[0];
	public WebEntryPoint MainFrm;
	public TimerHandler(WebEntryPoint p) 
	{ 
		MainFrm = p; 
		if (p.ParamsObj().MAX_TIMERS > 0)
			Timers = new ATimer[p.ParamsObj().MAX_TIMERS + 1];
	}
	public void AppendTo(TimerHandler Dst)
	{
	}
	/**
	 * These accessors require idx to name a filled slot. Setting the interval also resets MilliSec
	 * to zero.
	 */
	public void set_Enabled(int idx, boolean bEnabled)	{ Timers[idx].set_bEnabled(bEnabled);	 }
	public boolean Enabled(int idx)	{  return Timers[idx].bEnabled();	 }
	public void set_NumTicks(int idx, int Tick) {  Timers[idx].NumTicks = Tick; Timers[idx].RD3Change(1); }
	public int NumTicks(int idx) { return Timers[idx].NumTicks; }
	public void set_Interval(int idx, int nSec) { Timers[idx].Interval = nSec; Timers[idx].MilliSec = 0; Timers[idx].RD3Change(2); }
	public int Interval(int idx) { return Timers[idx].Interval; }
	
	public void ActivateTimers(int idx, boolean b)
	{
		for(int i=1; i<Timers.length; i++)
			if (Timers[i]!= null && Timers[i].IdxForm == idx)
			{
				if(MainFrm != null) {
					MainFrm.DTTObj.AddMsg(3,Timers[i].iGuid,35,"TimerHandler.ActivateTimer", "Timer " + Timers[i].Code + (b ? " activated" : " deactivated"));
				}
				Timers[i].set_Active(b);
			}
		if (idx > 65536 && ! b)
			CloseMultipleForm(idx);
	}
	public void Tick(WebEntryPoint w)
	{
		if (w.ParamsObj().UseRD3)
			return; // disabled with RD3
		for(int i=1; i<Timers.length; i++)
			if (Timers[i] != null && Timers[i].ServerSession == MainFrm.IsServerSession())
			{
				Timers[i].Tick(w);
			}
	}
	/**
	 * Static, so every handler shares it; it is passed to Glb.GetObjects along with the count
	 * needed.
	 */
	public static int FilledTo = 0;
	public int OpenMultipleForm(int formidx)
	{
		int bfidx = formidx & 0xffff;
		int first = 0, num = 0;
		for (int i=1; i<Timers.length; i++)
			if (Timers[i]!= null && Timers[i].IdxForm == bfidx)
			{
				if (first == 0)
					first = i;
				num++;
			}
		if (num == 0)
			return 0;
		
		// A result of 0 means no place was found, so the array grows by num and the copies go at
		// the old end. Example: length 6 with base-form timers at 2 and 3 gives num 2. The array
		// becomes length 8, the copies go to 6 and 7, and the method returns 4.
		int ns = Glb.GetObjects(Timers, num, FilledTo);
		if (ns == 0)
		{
				ns = Timers.length;
				ATimer[] temp = new ATimer[ns + num];
				System.arraycopy(Timers, 0, temp, 0, Timers.length);
				Timers = temp;
		}
		// The copies assume the base form's timers sit in consecutive slots starting at first.
		for (int i=0; i<num; i++)
		{
			Timers[ns + i] = new ATimer();
			Timers[ns + i].CopyFrom(Timers[first+i]);
			Timers[ns + i].IdxForm = formidx;
			Timers[ns + i].Index = ns + i; 
		}
		// Adding this offset to a base timer's index gives the index of its copy.
		return ns - first;
	}

	public void CloseMultipleForm(int formidx)
	{
		for (int i=1; i<Timers.length; i++)
			if (Timers[i]!= null && Timers[i].IdxForm == formidx)
				Timers[i] = null;
	}
	private String GetRD3Name() { return "tmh"; }
	/**
	 * In diff mode, an ins element under tmh is made only if some timer is new. New timers render
	 * in full under it, and the others write their differences straight into pnode. Returns only
	 * whether an existing timer changed.
	 */
	public boolean RD3RenderDifferences(XMLNode pnode, boolean fulltree , int idxform) 
	{
		if (Timers.length == 0)
			return false;
		XMLNode mynode = null;
		if (!fulltree)
		{
			for(int i=0; i<Timers.length;i++)
				if (Timers[i]!=null && Timers[i].RD3NewObj)
				{
					mynode = pnode.AddNewElement("ins");
					mynode.SetAttribute("parid", GetRD3Name());
					break;
				}
		}
		else
			mynode = pnode.AddNewElement(GetRD3Name());
		boolean diff = false;
		XMLNode pn = fulltree ? mynode : pnode;
		for(int i=1; i< Timers.length; i++)
			if (Timers[i]!=null && (idxform<= 0 || Timers[i].IdxForm == idxform))
			if (!Timers[i].ServerSession)
			{
				if (Timers[i].RD3NewObj)
				{
					Timers[i].RD3RenderDifferences(mynode, true);
					// Clearing the flag keeps the next diff from inserting this timer again.
					Timers[i].RD3NewObj = false;
				}
				else
					diff |= Timers[i].RD3RenderDifferences(pn, fulltree);
			}
		return diff;
	}
}
