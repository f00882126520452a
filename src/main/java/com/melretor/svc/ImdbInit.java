/*
 * Holds the entry point, an IMDBObj created with this object, and the last active form number. The
 * base index is fixed at 0, and SetBaseIndex and AppendTo accept arguments but change nothing.
 */
package com.melretor.svc;

//=====================================================================
public class ImdbInit {
	public WebEntryPoint MainFrm;

	public com.melretor.IMDBObj IMDB = new com.melretor.IMDBObj();
	public int LastActiveForm = 0;

	public boolean SuppressMenu;
	
	//==================================================================================
	public ImdbInit(WebEntryPoint p) {
		this.MainFrm = p;
	}

	//==================================================================================
	public int GetBaseIndex() {
		return 0;
	}

	//==================================================================================
	public void SetBaseIndex(int newIndex) { }

  //==================================================================================
	public void AppendTo(Object Dst) { }

}
