/*
 * Holds a new IMDBObj together with the main frame and two shared state fields.
 */
package com.melretor.ia;

import com.melretor.IMDBObj;

public class ImdbInit
{
  public IMDBObj IMDB=new IMDBObj();
  public WebEntryPoint MainFrm;
	public int LastActiveForm=0;
	public boolean SuppressMenu;
  public ImdbInit(WebEntryPoint p)
  {
    MainFrm=p;
  }
}
