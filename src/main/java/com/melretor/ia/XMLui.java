package com.melretor.ia;

import com.melretor.idre.CIDREObj;

public class XMLui {

	// Return codes as in is.XMLui: 0 loaded, 1 failure during load (the book is reset),
	// 2 unparsable, 3 no root element, 4 no Book or Libro element.
	public static int LoadFromXML(CIDREObj BookObj, final WebEntryPoint MainFrm, String FileName, boolean OpenConn)
	{
		// Loading itself runs in is.XMLui; this Host gives it the applet's database list and
		// visual styles.
		return com.melretor.is.XMLui.LoadFromXML(BookObj, new com.melretor.is.XMLui.Host() {
			public void InitBook(CIDREObj BookObj, int UM, int Flags, String Name) {
				BookObj.InitBook(UM,Flags,Name,MainFrm.IMDB,MainFrm.VisualStyleList);
			}

			public int GetVS(String Guid) { return MainFrm.VisualStyleList.GetVS(Guid); }

			// The applet has no components, so table codes are matched as written.
			public int TblByCode(String TblCode) { return MainFrm.IMDB.TblByCode(TblCode, null); }

			// The applet reaches its databases through remote connections, which need no opening.
			public void SetReportQuery(CIDREObj BookObj, int RepID, String DBName, String SQL, boolean OpenConn, String Guid) {
				// The connection is looked up by database name; OpenConn and Guid play no part
				// here.
				BookObj.SetReportQuery(RepID, MainFrm.GetDBByName(DBName), -1, SQL);
			}

			public void AddException(String Proc, String Msg, Exception E) {
				System.err.println(Proc+": "+Msg);
				E.printStackTrace(System.err);
			}
		}, FileName, OpenConn);
	}
}
