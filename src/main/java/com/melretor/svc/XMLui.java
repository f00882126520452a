package com.melretor.svc;

import com.melretor.idre.CIDREObj;

public class XMLui {

	// Return codes as in is.XMLui: 0 loaded, 1 failure during load (the book is reset),
	// 2 unparsable, 3 no root element, 4 no Book or Libro element.
	public static int LoadFromXML(CIDREObj BookObj, WebEntryPoint MainFrm, String FileName, boolean OpenConn)
	{
		return com.melretor.is.XMLui.LoadFromXML(BookObj, MainFrm, MainFrm.VisualStyleList, FileName, OpenConn);
	}
}
