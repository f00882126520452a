/*
 * Serializable holder that pairs a fresh IMDBObj with the given WebEntryPoint; its base-index and
 * append methods do nothing, and GetBaseIndex returns 0.
 */
package com.melretor.ws;

import com.melretor.IMDBObj;

import java.io.Serializable;

public class ImdbInit implements Serializable {
	public IMDBObj IMDB = new IMDBObj();
	public int GetBaseIndex() { return 0; }
	public void SetBaseIndex(int newIndex) { }
	public void AppendTo(Object Dst) { }

	public WebEntryPoint MainFrm;
	public ImdbInit(WebEntryPoint entryPoint) {
		this.MainFrm = entryPoint;
	}
}
