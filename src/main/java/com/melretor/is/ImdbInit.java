/*
 * Bundles the WebEntryPoint given to the constructor with a freshly created IMDBObj and a
 * SuppressMenu flag.
 */
package com.melretor.is;

import com.melretor.IMDBObj;

import java.io.Serializable;

public class ImdbInit implements Serializable {

    public WebEntryPoint MainFrm;
    public IMDBObj IMDB = new IMDBObj();
    public boolean SuppressMenu;

    public ImdbInit(WebEntryPoint mf) {
        MainFrm = mf;
    }

    public void AppendTo(Object Dst) {

    }

}
