/*
 * Wraps a report book object (BookObj) as a frame of a web form: it writes the book's HTML
 * container, toolbar and preview table, turns posted toolbar buttons or RD3 toolbar commands into
 * BookCommand calls, and passes book events on to the parent form with itself as sender.
 * BookCommand first fires OnBookCommand on Parent, which may cancel. It then works out a page
 * range, reprints it through BookObj and marks the frame or form for redraw. On the RD3 path,
 * RD3Change records changed property indexes in RD3PropChg and sets RD3Changed.
 * RD3RenderDifferences turns those into attributes on a "chg" XML node, clears them, and tracks
 * pages already sent in RD3PageCache, which RD3ResetPageCache trims. BookObj is not set by the
 * constructor, so it must be assigned before almost any other method runs.
 */
package com.melretor.is;

import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.idre.APage;
import com.melretor.idre.ARptBox;
import com.melretor.idre.CIDREObj;
import com.melretor.idre.CReport;

import javax.servlet.http.HttpServletRequest;

public final class OBook extends WebFrame implements java.io.Serializable
{
	/**
	 * The book engine object this frame displays; nearly every method dereferences it, so it must
	 * be assigned after construction.
	 */
	public CIDREObj BookObj;
	public boolean ShowToolbar;
	public boolean ShowStatusBar;
	/**
	 * Page number seen by the last Render; it starts at 0, so the first render records the page
	 * without emitting a pan-scroll reset.
	 */
	int LastPage;
	public WebForm Parent;
	/**
	 * Identifier passed to every DTTObj message, test and help call made by this frame.
	 */
	public String iGuid = "";
	/**
	 * When true, RD3EndRequest calls UpdateBook once the frame is visible, expanded and exposed,
	 * then clears it so the update runs once.
	 */
	public boolean WasHidden = false;

	//RD3 variables
	public boolean RD3Changed = false;
	/**
	 * One bit per property index 0 to 12, each matching a case of SetRD3Property; a set bit means
	 * that attribute must be resent.
	 */
	public BitArray RD3PropChg = new BitArray(13);
	/**
	 * Keys are the page numbers sent to the client; the stored value is always Boolean true, so
	 * only the keys matter.
	 */
	public java.util.Hashtable RD3PageCache = new java.util.Hashtable();
	/**
	 * Page to report as deleted; -1 means none. RD3RenderDifferences sends it once as "dgp" and
	 * resets it to -1.
	 */
	public int RD3DeletePage = -1;
	/**
	 * Bitmask sent as "tck" only in a full tree and only when it is not 7; when bit 1 is clear,
	 * BookCommand always flags page number and totals for resending.
	 */
	public int ToolbarEventDef = 7;
	/**
	 * Sent as the "cpa" attribute in a full tree when not null.
	 */
	public String ChangePageAnimationDef = null;

	/**
	 * Starts visible and expanded with toolbar and status bar shown; BookObj stays null here.
	 */
	public OBook(WebForm par)
	{
		super(par);
		LastPage = 0;
		Parent = par;
		Visible = true;
		Collapsed = false;
		ShowToolbar = true;
		ShowStatusBar = true;
	}

	/**
	 * Caption commands exist exactly when the toolbar is shown, which drives the colspan chosen in
	 * RenderPreview.
	 */
	public boolean HasCaptionCommands() {return ShowToolbar;}

	public void Render(WebEntryPoint w, WebForm pForm)
	{
		// The container id is "PC" plus the frame index; the onscroll pan handler is left out when
		// HtmlConstraints is 1.
		w.WriteStr("<div id=PC" + BookObj.FrIndex() + (w.ParamsObj().HtmlConstraints == 1 ? "" : " onscroll=\"javascript:panscr()\"") + " class=bookcont");
		if (pForm.PreviewBook == null)
		{
			// With a hidden border both sizes shrink by 8 px, the same offset Resize uses, e.g.
			// Width 400 and Height 300 give 392 by 292.
			int ox = BookObj.HideBorder() ? 8 : 0;
			int oy = BookObj.HideBorder() ? 8 : 0;
			w.WriteStr(" style=\"width:" + (Width - ox) + "px;height:" + (Height - oy) + "px");
			if (BookObj.HideBorder())
				w.WriteStr(";background-color:white;border-style:hidden;border-width:0px;padding:0px");
			w.WriteStr(GetShowScrollbarStyle() + "\"");
		}
		else if (ShowScrollbar != 3)
			w.WriteStr(" style=\"" + GetShowScrollbarStyle() + "\"");
		w.WriteStr(">");

		// When RDStatus is 2 or help generation is active, BookObj.Render receives a null stream
		// instead of w.Out.
		if (w.RDStatus == 2 || w.DTTObj.HelpGenerationActive)
			w.WriteStr(BookObj.Render(w, null));
		else
			w.WriteStr(BookObj.Render(w, w.Out));
		w.WriteStr("</div>");

		// A page change since the last render triggers ResetPanScr in the response, except when no
		// page had been recorded yet.
		if (LastPage != BookObj.GetPageNumber()) //resets the pan scroll function if the book moves to another page
		{
			if (LastPage > 0)
        		w.Out.print("ResetPanScr(" + BookObj.FrIndex() + ");");
			LastPage = BookObj.GetPageNumber();
		}
	}

	public void RenderCaption(WebEntryPoint w, WebForm pForm)
	{
		String imal = "";
		if (!ShowToolbar)
			return;
		int FrIndex = BookObj.FrIndex();
		// Small icons ("_sm.gif") are used only outside preview and only when the frame asks for
		// them; the same suffix adds "-small" to the CSS class.
		String s = pForm.PreviewBook == null ? (pForm.Frames[FrIndex].UseSmallIcon(w) ? "_sm.gif" : ".gif") : ".gif";
		imal = (w.ParamsObj().HtmlConstraints == 1 ? 
				"class=\"abm toolbar-button" + (s.equals("_sm.gif") ? "-small" : "") + "\"" : 	
				"align=absmiddle class=\"toolbar-button" + (s.equals("_sm.gif") ? "-small" : "") + "\"");
		// Navigation buttons appear when command 2 is enabled; their names, e.g. "next3" for frame
		// 3, are what ProcessRequest reads back as "next3.x".
		if (BookObj.IsCommandEnabled(2)) 
		{
			w.WriteStr("&nbsp;&nbsp;");
			w.WriteStr("<img "+imal+" src=\"images/sep.gif\" alt=\"\" style=\"background-image:none\">");
			w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,"top") + "type=image " + imal + " name=top"+FrIndex+" title=\"" + w.RTCObj.GetConst("146D7307-76B5-4252-A762-B9CBF88F7C57","Vai all'inizio", true) + "\" src=\"images/top"+s+"\"> ");			
			w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,"prev") + "type=image " + imal + " name=prev"+FrIndex+" title=\"" + w.RTCObj.GetConst("3948B6AB-6CC2-487B-BFC7-43E3703F8409","Pagina precedente", true) + "\" src=\"images/prev"+s+"\"> ");			
			w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,"next") + "type=image " + imal + " name=next"+FrIndex+" title=\"" + w.RTCObj.GetConst("3B623495-689F-4581-B23B-EA5DE94FDC90","Pagina successiva", true) + "\" src=\"images/next"+s+"\"> ");			
			w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,"bottom") + "type=image " + imal + " name=bottom"+FrIndex+" title=\"" + w.RTCObj.GetConst("E86FAD7D-D471-4BAB-A551-B7D348CF8F20","Vai alla fine", true) + "\" src=\"images/bottom"+s+"\">&nbsp;&nbsp;&nbsp;");
		}
		// The print button appears when command 1 is enabled and is read back by ProcessRequest as
		// "print" plus the frame index.
		if (BookObj.IsCommandEnabled(1))
		{
			w.WriteStr("<img "+imal+" src=\"images/sep.gif\" alt=\"\" style=\"background-image:none\">");
			w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,"print") + "type=image " + imal + " name=print"+FrIndex+" title=\"" + w.RTCObj.GetConst("F4DD1CE8-BF24-43AF-9753-1302DFDFE68E","Crea un file PDF per la stampa", true) + "\" src=\"images/print"+s+"\">");					
		}	
		  
	}

	/**
	 * Builds the preview table: a caption row with a collapse button named "col" plus the frame
	 * index, which ProcessRequest checks to close the preview, followed by the book content.
	 */
	public void RenderPreview(WebEntryPoint w, WebForm pForm)
	{
		int FrIndex = BookObj.FrIndex();
		String imal = w.ParamsObj().HtmlConstraints == 1 ? "class=abm" : "align=absmiddle";
		String sm = ".gif";
		boolean HasCC=false;
		w.WriteStr("<table cellspacing=0 class=FrmTable>");
		w.WriteStr("<tr class=FrmCaption><td class=FrmCaptionTitle>");
		w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,"col") + "type=image "+imal+" name=col" + FrIndex + " title=\"" + w.RTCObj.GetConst("F947D8CD-BBBB-408A-8BCD-F8FE88172649","Nascondi il riquadro", true) + "\" src=\"images/collapse" + sm + "\"> ");
		String s = GetCaption(BookObj.GetName(), w);

		HasCC=HasCaptionCommands();

		w.WriteStr(s);
		if (HasCC)
			{
			RenderCaption(w, pForm);
			w.WriteStr("</td></tr>");
			}
		// The content cell spans two columns when the caption row holds the toolbar.
		w.WriteStr("<tr><td colspan="+(HasCC ? "2" : "1")+" class=FrmContent>");
		Render(w, pForm);
		w.WriteStr("</td></tr>");
		w.WriteStr("</table>");
	}

	/**
	 * Image inputs post name.x coordinates, so a non-empty "<button><FrIndex>.x" parameter means
	 * that button was clicked.
	 */
	public void ProcessRequest(WebEntryPoint w, WebForm pForm, HttpServletRequest r, boolean flData)
	{
		int FrIndex = BookObj.FrIndex();
		String s;
		if (pForm.PreviewBook != null)
		{
			s = w.GetParameter("col" + FrIndex + ".x");
			if (s != null && s.length() > 0) 
			{
				// Closing the preview clears PreviewBook, redraws the form and returns at once, so
				// BookObj.ProcessRequest is not called for this request.
				pForm.PreviewBook = null;
				pForm.SetRD();
    			w.DTTObj.AddMsg(3,"",110,"ABook.ProcessRequest","Book "+BookObj.GetName()+": preview closed");
    			w.DTTObj.SetRequestName("Book Close Preview","Book "+BookObj.GetName()+": preview closed",50);
    			w.DTTObj.AddTestItem(iGuid,70,"Book "+BookObj.GetName()+" preview closed","","col");
    			w.DTTObj.AddHelpItem(0,0,0,0,"Chiudi la preview del book "+BookObj.GetName());
				return; 
			}
		}
		// Toolbar buttons are read only when flData is false; more than one found in the same
		// request would run each command in turn.
		if (! flData)
		{
			s = w.GetParameter("top" + FrIndex + ".x");
			if (s != null && s.length() > 0) 
			{
    			w.DTTObj.SetRequestName("Book First Page","Book "+BookObj.GetName()+": Go to first page",50);
    			w.DTTObj.AddTestItem(iGuid,70,"Book go to first","","top");
    			w.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone TOP nella toolbar del book");
				BookCommand(2, 0, true);
			}
			s = w.GetParameter("bottom" + FrIndex + ".x");
			if (s != null && s.length() > 0) 
			{
    			w.DTTObj.SetRequestName("Book Last Page","Book "+BookObj.GetName()+": Go to last page",50);
    			w.DTTObj.AddTestItem(iGuid,70,"Book go to last","","bottom");
    			w.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone BOTTOM nella toolbar del book");
				BookCommand(2, 1, true);
			}
			s = w.GetParameter("next" + FrIndex + ".x");
			if (s != null && s.length() > 0) 
			{
    			w.DTTObj.SetRequestName("Book Next Page","Book "+BookObj.GetName()+": Go to next page",50);
    			w.DTTObj.AddTestItem(iGuid,70,"Book go to next","","next");
    			w.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone NEXT nella toolbar del book");
				BookCommand(2, 3, true);
			}
			s = w.GetParameter("prev" + FrIndex + ".x");
			// Previous is ignored on page 1, so the page number never drops below 1 from this
			// path.
			if (s != null && s.length() > 0 && BookObj.GetPageNumber() > 1) 
			{
    			w.DTTObj.SetRequestName("Book Previous Page","Book "+BookObj.GetName()+": Go to previous page",50);
    			w.DTTObj.AddTestItem(iGuid,70,"Book go to prev","","prev");
    			w.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone PREVIOUS nella toolbar del book");
				BookCommand(2, 2, true);
			}
			s = w.GetParameter("print" + FrIndex + ".x");
			if (s != null && s.length() > 0)
			{
    			w.DTTObj.SetRequestName("Book Print","Book "+BookObj.GetName()+": printing to PDF file",50);
    			w.DTTObj.AddTestItem(iGuid,70,"Book print","","print");
    			w.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone PRINT nella toolbar del book");				
				BookCommand(1, 0, true);
			}
		}
		// Every request that does not close the preview is handed on to the book engine.
		BookObj.ProcessRequest(w, flData);
	}

	public String GetCaption(String SrcCaption, WebEntryPoint w)
	{
		// With the status bar shown and the frame expanded, |1 and |2 in the page template become
		// the current page and the total; e.g. page 3 of an unconfirmed total of 10 fills |2 with
		// "10+".
		if (ShowStatusBar && !Collapsed)
		{
				return Glb.HTMLEncode(SrcCaption,false, true)+":&nbsp;<span class=PanInd>" + 
										IDL.FormatMessage(w.RTCObj.GetConst("44F06A32-2D4F-41F5-805A-151C0C38BF1E", new IDVariant("Pagina |1 di |2"), true), new IDVariant(BookObj.GetPageNumber()), new IDVariant(BookObj.GetTotalPagesNumber() + (BookObj.GetTotalPagesNumberConf() ? "" :"+")), null, null, null, null) + "</span>";
		}
		else
		    return Glb.HTMLEncode(SrcCaption,false,true);
	}

	public void ResetRD()
	{
		// Clears the frame's redraw flag and the book's own, since RD reports true if either is
		// set.
		super.ResetRD();
		BookObj.set_RD(false);
	}

	// ritorna true se l'oggetto e' cambiato od e' figlio e deve rispondere agli eventi
	public boolean RD()
	{
		if (BookObj.RD() || super.RD())
			return true;
		else
			return false;
	}

	/**
	 * Applies the same 8 px hidden-border offset as Render, so the book area matches the container
	 * div.
	 */
	public void Resize(int NewWidth, int NewHeight)
	{
		int ox = BookObj.HideBorder() ? 8 : 0;
		int oy = BookObj.HideBorder() ? 8 : 0;
		super.Resize(NewWidth, NewHeight);
		BookObj.SetSize(NewWidth - ox, NewHeight - oy);
	}

	public void InitDefMasks()
	{
		// Passes the main form's default currency, float, date and time masks to the book.
		BookObj.SetDefaultMasks(Parent.MainFrm.ParamsObj().DefaultCurrencyMask, Parent.MainFrm.ParamsObj().DefaultFloatMask, Parent.MainFrm.ParamsObj().DefaultDateMask, Parent.MainFrm.ParamsObj().DefaultTimeMask);
	}

	/**
	 * Each Fire_ method forwards a book engine event to the parent form, adding this frame as the
	 * sender.
	 */
	public void Fire_OnFormattingPage(int PageID)
	{
    	Parent.OnFormattingPage(this, PageID);
	}
	
	public void Fire_OnFormattingSection(int SectionID)
	{
    	Parent.OnFormattingSection(this, SectionID);
	}
	
	public void Fire_OnAfterFormattingSection(int SectionID)
	{
    	Parent.OnAfterFormattingSection(this, SectionID);
	}

	public void Fire_OnChangingSpan(int SpanIdx, IDVariant OldVal, IDVariant NewVal, IDVariant Cancel)
	{
    	Parent.OnChangingSpan(this, SpanIdx, OldVal, NewVal, Cancel);
	}

	public void Fire_OnBoxDrop(IDVariant SrcBoxIdx, IDVariant DstBoxIdx)
	{
	    Parent.OnBoxDrop(this, SrcBoxIdx, DstBoxIdx);
	}

	public void Fire_OnBoxTransform(IDVariant BoxIdx, IDVariant NewX, IDVariant NewY, IDVariant NewW, IDVariant NewH, IDVariant Cancel)
	{
    	Parent.OnBoxTransform(this, BoxIdx, NewX, NewY, NewW, NewH, Cancel);
	}

	public void Fire_OnConnecting(IDConnection DBConn)
	{
		Parent.OnConnecting(this, DBConn);
	}

	public void Fire_Activated(int ObjID, String BoxName)
	{
    	Parent.Activated(this, ObjID, BoxName);
	}

	public void Fire_OnIMDBUpdate(int ReportIdx)
	{
    	Parent.OnIMDBUpdate(this, ReportIdx);
	}
	
	public void Fire_OnPreview()
	{
		// When the form is not already in preview, RD3 property 14 of the parent form is flagged
		// before OnPreview fires.
		if (Parent.PreviewBook==null) 
		{
			Parent.RD3Change(14);
		}
    	Parent.OnPreview(this);
	}
	
	/**
	 * The shorter overloads default CmdType and pag to 0 and flUser to false.
	 */
	public boolean BookCommand(int CmdIdx)
	{
		return BookCommand(CmdIdx, 0, false, 0);
	}

	public boolean BookCommand(int CmdIdx, int CmdType)
	{
		return BookCommand(CmdIdx, CmdType, false, 0);
	}

	public boolean BookCommand(int CmdIdx, int CmdType, boolean flUser)
	{
		return BookCommand(CmdIdx, CmdType, flUser, 0);
	}

	public boolean BookCommand(int CmdIdx, int CmdType, boolean flUser , int pag)
	{
		// -2 means no reprint; both values stay -2 unless a navigate or print case sets them.
		int NewFromPage = -2, NewToPage = -2;
		IDVariant Cancel = new IDVariant();
		MainFrm.DTTObj.AddMsg(3,iGuid,63,"Book.OnBookCommand","Book "+BookObj.GetName()+": received command "+DecodeCommand(CmdIdx)+"; fire OnBookCommand event"+(flUser ? " (USER operation)" : ""));
		// Handlers signal cancellation by setting Cancel true, in which case nothing runs and
		// false is returned.
		Parent.OnBookCommand(this, new IDVariant(CmdIdx), Cancel, new IDVariant(flUser));
		if (Cancel.isTrue())
		{
    		MainFrm.DTTObj.AddMsg(3,iGuid,77,"Book.OnBookCommand","Book "+BookObj.GetName()+": command canceled");
			return false;
		}

		switch (CmdIdx)
		{
			case 2: // navigate
				switch (CmdType)
				{
					case 0: // first page
						NewFromPage = 1;
						NewToPage = 1;
						break;
					case 1: // last page
						// Last page starts from the last cached page, or 1 when none is cached,
						// and passes -1 as the end page, as the print case does with PrintBook(1,
						// -1).
						NewFromPage = BookObj.GetLastCachedPage();
						if (NewFromPage == 0)
							NewFromPage = 1;
						NewToPage = -1;
						break;
					case 2: // previous page
						// Page number minus one, e.g. page 5 gives 4; the caller decides whether
						// page 1 is allowed.
						NewFromPage = BookObj.GetPageNumber() - 1;
						NewToPage = NewFromPage;
						break;
					case 3: // next page
						// Page number plus one, e.g. page 5 gives 6; no upper bound is checked
						// here.
						NewFromPage = BookObj.GetPageNumber() + 1;
						NewToPage = NewFromPage;
						break;
					case 4: // go to page
						NewFromPage = pag;
						NewToPage = NewFromPage;
						break;
				}
				break;
			case 1: // print
				// The current page is set as the range, so the book is reprinted on screen after
				// the PDF is produced.
				NewFromPage = BookObj.GetPageNumber();
				NewToPage = NewFromPage;
				// Destination 3 must be set before PrintBook(1, -1) and restored to 1 afterwards,
				// so the reprint below goes back to the normal destination; the browser is
				// redirected in a new window to the generated file.
				BookObj.set_PrintDestination(3);
				BookObj.PrintBook(1, -1);
				MainFrm.RedirectTo().set(new IDVariant(BookObj.GetWebFileName()));
				MainFrm.DTTObj.AddMsg(3,"",111,"Book.OnBookCommand","Book "+BookObj.GetName()+": printed to file "+BookObj.GetWebFileName());
				MainFrm.set_RedirectNewWindow(true);
				BookObj.set_PrintDestination(1);
				break;
			case 4: // export
				// ExportData() passes flUser true, so OnBookCommand is not fired a second time;
				// the page range stays -2 and nothing is reprinted.
				ExportData();
				break;
		}
		// An unknown CmdIdx or CmdType leaves the range at -2, so nothing is reprinted but true is
		// still returned.
		if (NewFromPage > -2 && NewToPage > -2)
		{
			BookObj.PrintBook(NewFromPage, NewToPage);
		    // A book with frame index above 0 redraws only this frame; otherwise the whole parent
		    // form is marked.
		    if (BookObj.Book.FrIndex > 0)
		    {
		    	set_RD(true);
		    }
		    else
		    	Parent.SetRD();
		    // Page number, total and total-confirmed flags are resent when something has already
		    // changed or when bit 1 of ToolbarEventDef is clear; with the default 7 only the first
		    // applies.
		    if (RD3Changed || (ToolbarEventDef&1)==0) //se c'è stato un cambio o se il server ha deciso di ricostruire gli eventi della treelbar
		    {
		    	RD3Change(2);//pagina
		    	RD3Change(3);//totale pagine
		    	RD3Change(4);//totale conforme alla versione server
		    }
		}
		return true;
	}
	
	/**
	 * Text for log messages; an unknown command index is returned as its digits.
	 */
	String DecodeCommand(int CmdIdx)
	{
		switch(CmdIdx)
		{
			case 2:
				return "Navigate";
			case 1:
				return "Print";
			case 4:
				return "Export";
			default:
				return "" + CmdIdx;
		}
	}

	public String ExportData()
	{
		return ExportData(true, true);
	}

	//	exports the data of the first top-level master report of the book that is not suppressed from printing
	public String ExportData(boolean flOpen, boolean flUser)
	{
		//	check if we can export
		if (!flUser)
		{
			// When the export does not come from the user, OnBookCommand is fired with command 4
			// so a handler can cancel it, and "" is returned on cancel.
			IDVariant Cancel = new IDVariant();
			if (MainFrm != null) MainFrm.DTTObj.AddMsg(3,iGuid,63,"Book.OnBookCommand","Book "+BookObj.GetName()+": received command "+DecodeCommand(4)+"; fire OnBookCommand event");
			Parent.OnBookCommand(this, new IDVariant(4L), Cancel, new IDVariant(false));
			if (Cancel.isTrue())
			{
				if (MainFrm != null) MainFrm.DTTObj.AddMsg(3,iGuid,77,"Book.OnBookCommand","Book "+BookObj.GetName()+": command canceled");
				return "";
			}
		}
		// Exports the first report that has no parent box, has flag 131072 set and flag 262144
		// clear, returning its result; "" when no report qualifies.
		for (int r = 0; r < BookObj.Book.ReportsList.size(); r++)
		{
			CReport rp = (CReport)BookObj.Book.ReportsList.get(r);
			if (rp.ParentBox != null || !rp.GetFlag(131072) || rp.GetFlag(262144))
				continue;
			return rp.ExportData(MainFrm, flOpen);
		}
		return "";
	}
    
	/**
	 * Identifier shared by RD3 nodes and events, e.g. "book:2:5" for frame 2 of form 5.
	 */
	public String GetRD3Ident() {return GetRD3Name()+":"+BookObj.FrIndex()+":"+Parent.FormIdx;}
	public String GetRD3Name() {return "book";}
	
	public void RD3Change(int idx) {RD3Change(idx, true);}
	
	/**
	 * Passing false clears the property bit but still sets RD3Changed.
	 */
	public void RD3Change(int idx, boolean value)
	{
		RD3PropChg.set(idx, value);
		RD3Changed = true;
	}
	
	protected com.melretor.XMLNode RD3RenderDifferences(com.melretor.XMLNode mynode, com.melretor.XMLNode pnode, boolean fulltree) 
	{
		// The frame index is refreshed from the book before the base class builds the node.
		FrIndex = BookObj.FrIndex();
		// The change flag is captured before the base call, so the result is returned if the book
		// changed even when the base adds nothing.
		boolean diff = RD3Changed;

		com.melretor.XMLNode retval = super.RD3RenderDifferences(mynode, pnode, fulltree);

		if (mynode==null) mynode=retval;

		diff |= (retval != null);

		// If neither caller nor base supplied a node but the book changed, a new "chg" node with
		// this frame's identifier is created under pnode.
		if (mynode == null && RD3Changed)
		{
			mynode = pnode.AddNewElement("chg");
			mynode.SetAttribute("id", GetRD3Ident());
			retval = mynode;
		}
		// Toolbar event mask and page animation are sent only in a full tree and only when they
		// differ from their defaults.
		if (fulltree)
 		{
 			if (ToolbarEventDef != 7) 
 				mynode.SetAttribute("tck", Integer.toString(ToolbarEventDef));  // bit a 1 per abilitare casistica che comprende pag iniziale e finale, pagina precedente e successiva, posizionamento su pagina
 			if (ChangePageAnimationDef != null)
 				mynode.SetAttribute("cpa", ChangePageAnimationDef);
 		}
		if (fulltree || RD3Changed)
		{
			boolean flReallyChanged = false;
			// A full tree writes every property, letting SetRD3Property skip default values; an
			// incremental pass writes only the flagged ones.
			for(int i = 0; i < 13; i++)
			{
				if (RD3PropChg.get(i) || fulltree)
				{
					flReallyChanged = true;
					SetRD3Property(i, mynode, fulltree);
				}
			}
			// All pending bits are cleared once written, so each change is sent once.
			RD3PropChg.set(0, RD3PropChg.length(), false);
			
			if (RD3DeletePage != -1)
			{
				mynode.SetAttribute("dgp", Integer.toString(RD3DeletePage));
				RD3DeletePage = -1;
				flReallyChanged = true;
			}
			
			// An incremental pass that wrote nothing removes the empty node from pnode.
			if (!fulltree && !flReallyChanged)
			{
				pnode.RemoveNode(mynode);
				mynode = null;
			}
		}
		if (fulltree || RD3Changed)
		{
			int pg = BookObj.GetPageNumber();

			// With a one-page cache, a page already sent is not resent; if the printing page
			// differs from the last RD3 page, it becomes the last one and its object map is built
			// against a throwaway node so nothing reaches pnode.
			if (RD3PageCache.containsKey(new Integer(pg)) && !fulltree && BookObj.Book.CacheSize()==1)
			{
				if (BookObj.Book.PE.PrintingPage!=null && BookObj.Book.PE.LastRD3Page!=null)
					if (BookObj.Book.PE.LastRD3Page.PageNum!=pg)
					{
						BookObj.Book.PE.LastRD3Page = BookObj.Book.PE.PrintingPage;
						if (BookObj.Book.PE.LastRD3Page.RD3ObjMap==null)
							BookObj.Book.PE.LastRD3Page.RD3RenderDifference(new com.melretor.XMLDoc().AddNewElement("dummy"), false, null);	
					}
			}
			else
			{
				//	se la cache è ad 1 e la pagina va rispedita al client, viene inviata per intero
				if (BookObj.Book.CacheSize() == 1 && !fulltree && BookObj.RD3ResendPage(pg))
					fulltree = true;
				
				// A page is recorded in the cache only when the book reports that it rendered it.
				if (BookObj.RD3RenderDifference(mynode, pnode, fulltree))
					RD3PageCache.put(new Integer(pg), new Boolean(true));
				
				// moves the deletions of sections, boxes and spans to the top of the rd3 node
				if (BookObj.Book.CacheSize() != 1 && pnode != null && "rd3".equals(pnode.Name()) && pnode.HasNextNode())
				{
					// Matching nodes are collected first and moved afterwards; an id such as
					// "box:12" matches on its first three characters, and each match is placed
					// before the first child of its parent.
					java.util.ArrayList al = new java.util.ArrayList();
					while(pnode.HasNextNode())
					{
						com.melretor.XMLNode n = pnode.GetNextNode();
						if (n.Name() != null && n.Name().equals("del"))
						{
							String id = n.GetAttribute("id");
							if (id != null && id.length() >= 3)
							{
								id = id.substring(0, 3);
								if (id.equals("sec") || id.equals("box") || id.equals("spn"))
									al.add(n);
							}
						}
					}
					for(int i = 0; i < al.size(); i++)
					{
						com.melretor.XMLNode n = (com.melretor.XMLNode)al.get(i);
						n.GetNode().getParentNode().insertBefore(n.GetNode(), n.GetNode().getParentNode().getFirstChild());
					}
				}
			}
		}
		
		// In incremental passes, forms embedded in the book render their own differences, and any
		// change they report makes this call return its node.
		if (!fulltree)
		{
			java.util.LinkedList al = new java.util.LinkedList();
			BookObj.Book.GetSubForm(al);
			java.util.ListIterator pos = al.listIterator();
			while (pos.hasNext())
			{
				WebForm wf = (WebForm)pos.next();
				diff |= wf.RD3RenderDifferences(pnode, fulltree);
			}
		}

		// Cleared after all rendering, so changes flagged during this pass are not carried into
		// the next.
		RD3Changed = false;
		return diff ? retval : null;
	}
	
	/**
	 * When nodef is true, attributes with default values are skipped: toolbar and status bar
	 * shown, enabled commands -5, cache size 1, fixed width and height 0, scroll direction 0, snap
	 * forced and DOM optimisation off; page number, totals, total confirmation and border are
	 * always written.
	 */
	private void SetRD3Property(int idx, com.melretor.XMLNode t, boolean nodef)
	{
		switch (idx)
		{
			case 0: //toolbar
				if (nodef && ShowToolbar) break;
				t.SetAttribute("stb", ShowToolbar ? "1" : "0"  ); 
				break;
			case 1: //status bar
				if (nodef && ShowStatusBar) break;
				t.SetAttribute("ssb",   ShowStatusBar ? "1" : "0");
				break;
			case 2: //pagina corrente
				t.SetAttribute("pag", Integer.toString(BookObj.GetPageNumber()));
				break;
			case 3: //numero totale pagine
				t.SetAttribute("ptt", Integer.toString( BookObj.GetTotalPagesNumber()));
				break;
			case 4: //conf totale pagine
				t.SetAttribute("pcf", BookObj.GetTotalPagesNumberConf() ? "1" : "0"  );
				break;
			case 5: //hide border
				t.SetAttribute("hib", BookObj.HideBorder() ? "1" : "0" );
				break;
			case 6: //comandi abilitati nel book
				if (nodef && BookObj.Book.EnabledCommands == -5) break;
				t.SetAttribute("enc", Integer.toString(BookObj.Book.EnabledCommands));
				break;
			case 7: //dimensione della cache
				if (nodef && BookObj.Book.CacheSize()==1) break;
				t.SetAttribute("csz", Integer.toString( BookObj.Book.CacheSize() ));
				break;
			case 8: //larghezza massima book
				if (nodef && BookObj.Book.FixedWidth == 0) break;
				t.SetAttribute("fiw", Integer.toString(BookObj.Book.FixedWidth));
				break;
			case 9: //altezza massima book
				if (nodef && BookObj.Book.FixedHeight == 0) break;
				t.SetAttribute("fih", Integer.toString(BookObj.Book.FixedHeight));
				break;
			case 10: //direzione scroll
				if (nodef && BookObj.ScrollDir == 0) break;
				t.SetAttribute("scd", Integer.toString(BookObj.ScrollDir));
				break;
			case 11: //force snap del book
				if (nodef && BookObj.ForceSnap) break;
				t.SetAttribute("fsn", BookObj.ForceSnap ? "1" : "0");
				break;
			case 12: //optimize DOM
				if (nodef && !BookObj.OptimizeDOM) break;
				t.SetAttribute("opt", BookObj.OptimizeDOM ? "1" : "0");
				break;
		}
	}
	
	public void RD3ResetPageCache() {RD3ResetPageCache(false);}
	
	public void RD3ResetPageCache(boolean removeAll)
	{
		boolean flSendEvt = true;
		// No event is sent when the cache holds just the book's last RD3 page.
		if (RD3PageCache.size() == 1 && RD3PageCache.containsKey(new Integer(BookObj.GetLastRD3Page())))
			flSendEvt = false;
		if (BookObj.Book.CacheSize() != 1 && !removeAll)
		{
			APage[] pgList = BookObj.Book.PE.LastRD3MultiPages;
			// The range comes from the first and last entries of the multi-page list; an empty end
			// counts as 0 and makes the whole cache clear.
			int from = pgList[0] == null ? 0 : pgList[0].PageNum;
			int to = pgList[pgList.length - 1] == null ? 0 : pgList[pgList.length - 1].PageNum;
			if (from > 0 && to > 0)
			{
				// Pages outside the range are dropped, then the listed pages themselves, e.g. list
				// 4 to 6 with cache {1,4,5,6,9} leaves it empty.
				for (java.util.Enumeration pos = RD3PageCache.keys(); pos.hasMoreElements(); )
				{
					int pg = ((Integer)pos.nextElement()).intValue();
					if ((pg < from || pg > to))
						RD3PageCache.remove(new Integer(pg));
				}
				for (int i = 0; i < pgList.length; i++)
					if (pgList[i] != null)
						RD3PageCache.remove(new Integer(pgList[i].PageNum));
			}
			else
				RD3PageCache.clear();
			if (flSendEvt)
			{
				// The "rcache" event carries from and to only when they are positive.
				RD3Event ev = MainFrm.RD3AddEvent("rcache", GetRD3Ident());
				if (from > 0) ev.SetAttribute("from", Integer.toString(from));
				if (to > 0) ev.SetAttribute("to", Integer.toString(to));
			}
		}
		else
		{
			// A single-page cache, or removeAll, clears everything and sends the event without a
			// range.
			RD3PageCache.clear();
			if (flSendEvt)
				MainFrm.RD3AddEvent("rcache", GetRD3Ident());
		}
		// Forces the next RD3RenderDifferences pass to run the page-content step.
		RD3Changed = true;
	}

	/**
	 * Maps RD3 toolbar command names to BookCommand calls as user operations; "goto" passes pag as
	 * the target page, and unknown names do nothing.
	 */
	protected void RD3ToolbarHandler(String command, int pag)
	{
		if (command.equals("top"))
		{
			MainFrm.DTTObj.SetRequestName("Book First Page","Book "+BookObj.GetName()+": Go to first page",50);
			MainFrm.DTTObj.AddTestItem(iGuid,70,"Book go to first","","top");
			MainFrm.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone TOP nella toolbar del book");
			BookCommand(2, 0, true);
		}
		else if (command.equals("bottom"))
		{
			MainFrm.DTTObj.SetRequestName("Book Last Page","Book "+BookObj.GetName()+": Go to last page",50);
			MainFrm.DTTObj.AddTestItem(iGuid,70,"Book go to last","","bottom");
			MainFrm.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone BOTTOM nella toolbar del book");
			BookCommand(2, 1, true);
		}
		else if (command.equals("prev"))
		{
			MainFrm.DTTObj.SetRequestName("Book Previous Page","Book "+BookObj.GetName()+": Go to previous page",50);
			MainFrm.DTTObj.AddTestItem(iGuid,70,"Book go to prev","","prev");
			MainFrm.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone PREVIOUS nella toolbar del book");
			BookCommand(2, 2, true);
		}
		else if (command.equals("next"))
		{
			MainFrm.DTTObj.SetRequestName("Book Next Page","Book "+BookObj.GetName()+": Go to next page",50);
			MainFrm.DTTObj.AddTestItem(iGuid,70,"Book go to next","","next");
			MainFrm.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone NEXT nella toolbar del book");
			BookCommand(2, 3, true);
		}
		else if (command.equals("print"))
		{
			MainFrm.DTTObj.SetRequestName("Book Print","Book "+BookObj.GetName()+": printing to PDF file",50);
			MainFrm.DTTObj.AddTestItem(iGuid,70,"Book print","","print");
			MainFrm.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone PRINT nella toolbar del book");
			BookCommand(1, 0, true);
		}
		else if (command.equals("csv"))
		{
			MainFrm.DTTObj.SetRequestName("Book Export","Book "+BookObj.GetName()+": exporting to CSV file",50);
			MainFrm.DTTObj.AddTestItem(iGuid,70,"Book export","","csv");
			MainFrm.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone EXCEL nella toolbar del book");
			BookCommand(4, 0, true);
		}
		else if (command.equals("goto"))
		{
			MainFrm.DTTObj.SetRequestName("Goto Page","Book "+BookObj.GetName()+": going to page "+pag,50);
			BookCommand(2, 4, true, pag);
		}
	}
	
	//properties
	
	public boolean ShowTool() {return ShowToolbar;}
	
	/**
	 * Setters flag the matching property bit, 0 for toolbar and 1 for status bar, so the client
	 * gets the new value.
	 */
	public void set_ShowTool(boolean sht) { ShowToolbar = sht; RD3Change(0);}
	
	public boolean ShowStatus() {return ShowStatusBar;}
	
	public void set_ShowStatus(boolean shs) { ShowStatusBar = shs; RD3Change(1);}
	
	/**
	 * Only a real change updates the parent's frame descriptor and flags its property 2 (3 for
	 * height) and marks this frame for redraw.
	 */
	public void set_Width(int w)
	{
		if (Width != w)
		{
			set_RD(true);
			Parent.Frames[BookObj.FrIndex()].Width = w;
			Parent.Frames[BookObj.FrIndex()].RD3Change(2);
			Width = w;
		}
	}
	
	public void set_Height(int h)
	{
		if (Height != h)
		{
			set_RD(true);
			Parent.Frames[BookObj.FrIndex()].Height = h;
			Parent.Frames[BookObj.FrIndex()].RD3Change(3);
			Height = h;
		}
	}
	
	protected void RD3Resize(int w, int h, String t)
	{
		// Width minus ox plus 6 gives Width+10 with a hidden border and Width otherwise, e.g. 400
		// becomes 410 or stays 400; a hidden frame keeps its book size.
		int ox = BookObj.HideBorder() ? -4 : 6; 
		int oy = BookObj.HideBorder() ? -4 : 6;
		super.RD3Resize(w, h, t);
		if (Visible)
		{
			BookObj.SetSize(Width - ox + 6, Height - oy + 6);
		}
	}
	
	protected void RD3EndRequest()
	{
		// Each embedded form's frames finish the request; panels are marked for validation only
		// when this book's form is the active one.
		java.util.LinkedList al = new java.util.LinkedList();
		BookObj.Book.GetSubForm(al);
		java.util.ListIterator pos = al.listIterator();
		while (pos.hasNext())
		{
			WebForm wf = (WebForm)pos.next();
			for(int i = 0; i < wf.Frames.length; i++)
			{
				if (wf.Frames[i] != null && wf.Frames[i].Content != null)
				{
					if (Parent == MainFrm.ActiveForm() && wf.Frames[i].Content instanceof IDPanel)
						((IDPanel)wf.Frames[i].Content).RD3Validate = true;
					wf.Frames[i].Content.RD3EndRequest(); 	
				}
			}
		}
		// A book skipped while hidden, collapsed or not exposed gets its deferred update here, the
		// first time it can be seen.
		if (WasHidden && Visible && !Collapsed && Exposed())
		{
			MainFrm.DTTObj.AddMsg(3,iGuid,72,"OBook.UpdateBook","Book"+BookObj.GetName()+": update performed for the first time (the book was either invisible, collapsed or not exposed)");
			BookObj.UpdateBook(WasHidden);
			WasHidden = false;
		}
	}

	//Gestione eventi RD3
	
//	Eventi MouseClick e MouseDoubleClick sul book

	boolean RD3RawClick(int btn, int x, int y, int xb, int yb, boolean dbl, com.melretor.XMLNode node)
	{
		// par4 holds the clicked element's id; only ids starting "box:" are looked up, and the
		// data source moves to that box.
		String boxid = node.GetAttribute("par4");
		// Stays -1 when no box was hit; otherwise it is the index MoveDSEToBox returns.
		int bid = -1;
		ARptBox box = null;
		
		if (boxid.startsWith("box:"))
			box = BookObj.RD3FindBox(boxid);
		
		if (box != null)
			bid = BookObj.MoveDSEToBox(box);

		IDVariant cancel = new IDVariant();

		if (MainFrm != null)
		{
			String n = dbl ? "OnMouseDoubleClick" : "OnMouseClick";
			MainFrm.DTTObj.SetRequestName(n,"Book"+BookObj.GetName()+" "+n,10);
			MainFrm.DTTObj.AddMsg(3,iGuid,205,"Book."+n,"Book "+BookObj.GetName()+": firing event "+n);
		}

		if (dbl)
			Parent.OnMouseDoubleClick(this, new IDVariant(btn), new IDVariant(x), new IDVariant(y), new IDVariant(xb), new IDVariant(yb), new IDVariant(bid), cancel);
		else
			Parent.OnMouseClick(this, new IDVariant(btn), new IDVariant(x), new IDVariant(y), new IDVariant(xb), new IDVariant(yb), new IDVariant(bid), cancel);
		
		// True when a handler cancelled the click.
		return cancel.isTrue();
	}
	
	void GenericDrag(XMLNode node, Object dropobj)
	{
		// par1 carries the mouse button, obn the dragged box id and oid the drop target id.
		int button = Integer.parseInt(node.GetAttribute("par1"));
		String dragid = node.GetAttribute("obn");
		String dropid = node.GetAttribute("oid");
		
		ARptBox box = MainFrm.RD3FindBox(dragid);
		BookObj.MoveDSEToBox(box);	
		// The active document and property are cleared before the drag event fires.
		MainFrm.ActivedDocument = null;
		MainFrm.ActivedProperty = null;
		MainFrm.DTTObj.AddMsg(3,iGuid,210,"OBook.OnGenericDrag","Book "+BookObj.GetName()+": firing event OnGenericDrag");

		// The drag handler fills draginfo, which is then handed unchanged to the drop target.
		IDVariant draginfo = new IDVariant();
		Parent.OnGenericDrag(this, draginfo, new IDVariant(button), new IDVariant(box.GetIndex()));

		if (dropobj instanceof WebFrame)
		{
			WebFrame wf = (WebFrame)dropobj;
			// A drop id starting "tab" on a frame inside a tabbed view sends the drop to the
			// OTabView at the frame's TabIdx; other frames get it directly.
			if (dropid.startsWith("tab") && wf.Parent != null && wf.FrIndex > -1 && wf.Parent.Frames[wf.FrIndex].InTabbed && wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx] != null)
			{
				OTabView tw = (OTabView)wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx].Content;
				tw.GenericDrop(node, draginfo);
			}
			else
				wf.GenericDrop(node, draginfo);
		}
		// A drop on a command goes to the command object.
		if (dropobj instanceof ACommand)
	    	MainFrm.CmdObj.GenericDrop((ACommand)dropobj, draginfo);
	}
	
	void GenericDrop(XMLNode node, IDVariant draginfo)
	{
		// par4 and par5 are parsed as decimal drop coordinates, par1 as the button, and par2 and
		// par3 as integer offsets.
		double x = Double.parseDouble(node.GetAttribute("par4"));
		double y = Double.parseDouble(node.GetAttribute("par5"));
		int button = Integer.parseInt(node.GetAttribute("par1"));
		int xb = Integer.parseInt(node.GetAttribute("par2"));
		int yb = Integer.parseInt(node.GetAttribute("par3"));
		String dropid = node.GetAttribute("oid");
		ARptBox box = MainFrm.RD3FindBox(dropid);

		if (box != null)
			BookObj.MoveDSEToBox(box);

		MainFrm.DTTObj.SetRequestName("Generic Drop","Book "+BookObj.GetName()+" Generic Drop",50);
		MainFrm.DTTObj.AddMsg(3,iGuid,210,"OBook.OnGenericDrop","Book "+BookObj.GetName()+": firing event OnGenericDrop");
		
		IDVariant cancel = new IDVariant();

		// The box index is -1 when the drop id matches no box; the cancel value is not checked
		// afterwards.
		Parent.OnGenericDrop(this, draginfo, cancel, new IDVariant(button), new IDVariant(x), new IDVariant(y), new IDVariant(xb), new IDVariant(yb), new IDVariant(box != null ? box.GetIndex() : -1));
		
	}
}
