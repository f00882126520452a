/*
 * Holds one traced request as a list of DTTItem records and turns it into HTML views, a
 * per-procedure timing table, XML snapshots, database rows, text exports and generated test code.
 * Items are pushed newest-first by Add while the request runs; EndRequest then reverses them to
 * oldest-first, which is the order Render, CheckDiff and the other readers expect. StackTrace is
 * filled by EnterProc and emptied by ExitProc to spot runaway recursion. ScanProcs builds the
 * Procs table once, and RenderProcs, ProcSize and ProcCommand all read it. CheckDiff aligns this
 * request with another one through the index pairs from GetDiffVector and inserts placeholder
 * items where one side has items the other lacks.
 */
package com.melretor;

import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DTTRequest implements Serializable {

	/**
	 * Newest-first while recording (Add inserts at index 0); oldest-first after EndRequest,
	 * LoadFromDB or LoadSnapshot.
	 */
	LinkedList Items = new LinkedList(); // Items contains items
	/**
	 * Procedure GUIDs with the most recent entry at index 0, so ExitProc removes the innermost
	 * matching call first.
	 */
	LinkedList StackTrace = new LinkedList(); // calls stack
	/**
	 * Maps a procedure GUID to one aggregated type 1 DTTItem; filled only by ScanProcs.
	 */
	HashMap Procs = new HashMap(); // list of procedures
	int ID;
	String Name;
	String Description;
	/**
	 * Lowest MsgType seen so far, so a smaller value is more severe: GetIcon maps 1, 2 and 3 to
	 * stop, warn and info.
	 */
	int State;
	int Condition;
	String HelpHTML;
	boolean HelpHide;
	DTTHelpItem HelpItem;
	DTTHelpItem HelpVerItem;
	Date StartTime;
	long StartTicks;
	int ElapsedTime;
	/**
	 * Priority of the current Name; SetName only replaces it with a strictly higher one.
	 */
	int NamePriority;
	/**
	 * One of the REQ_ constants, set by CheckDiff; REQ_MISSING overrides REQ_DIFFERS, never the
	 * reverse.
	 */
	int Matches;
	int RequestID;
	/**
	 * Cache for HasBP: -1 not computed yet, 0 no breakpoint, 1 at least one.
	 */
	int iHasBP = -1;
	/**
	 * Deepest IndLevel among the items; Render uses it to shrink the indentation step.
	 */
	int MaxIndLevel;
	/**
	 * Guards ScanProcs so Procs is built only once per request.
	 */
	boolean ProcsScanned = false;

	public final static int PRI_NONE = 0;
	public final static int PRI_ITEM = 10;
	public final static int PRI_DATA = 30;
	public final static int PRI_CMD = 50;

	public final static int REQ_MATCHES = 0;
	public final static int REQ_DIFFERS = 1;
	public final static int REQ_MISSING = 2;

	public final static int REQ_ACTIVE = 1;
	public final static int REQ_PASSIVE = 2;

    public DTTRequest(){
        Matches = REQ_MATCHES;
        HelpHide=false;
    }

	/**
	 * The warning and error finder links appear only while State is 2 or 1. The two select boxes
	 * submit on change, offering the levels 0 to MsgLevel and 0 to Level of the engine with the
	 * current choice preselected.
	 */
	void RenderCaption(WebEntryPoint w, boolean flRefreshDetails,boolean flTest) {
        w.WriteStr("<script src=\"dtt.js\" type=\"text/javascript\"></script><script type=\"text/javascript\">");

        w.WriteStr("function rotateView() {");
        w.WriteStr(" gf(window.parent.parent.frames,'Detail').location.href=\""+w.UrlFor(Glb.ITEM_DTT, "ROTATE", true)+ID+"\";");
        w.WriteStr("}");

        w.WriteStr("</script></head>");

        if(flRefreshDetails)w.WriteStr("<body onload=\"javascript:refreshdetails();ItemsCount="+Items.size()+"\">");
        else w.WriteStr("<body onload=\"ItemsCount="+Items.size()+"\">");

		// Display ReqID, Name and Elapsed Time
		w.WriteStr("<table class=\"ReqHdr\"><tr><td>Request ID: " + ID + " - Name: " + Glb.HTMLEncode(Name,false,true) +
			" - Elapsed: " + ElapsedTime + "ms" +
			"</td><td>");
		// State 1 (error) shows both finders, State 2 only the warning finder, and State 3 or
		// higher shows neither.
		if (State <= 2) {
			w.WriteStr("<a href=\"javascript:findit('warn')\"><img title=\"Find the warning\" src=\"dttimg/twarn.gif\"></a>&nbsp;");
			if (State == 1)
				w.WriteStr("<a href=\"javascript:findit('stop')\"><img title=\"Find the error\" src=\"dttimg/tstop.gif\"></a>&nbsp;");
		}
		if (w.DTTObj.BreakPoints.size() > 0)
			w.WriteStr("<a href=\"javascript:findit('brkpt')\"><img title=\"Find the next breakpoint\" src=\"dttimg/command.gif\"></a>&nbsp;");

		if(flTest)
			w.WriteStr("<a href=\"javascript:rotateView()\"><img title=\"Rotate frames\" src=\"dttimg/rotate.gif\"></a>&nbsp;");

		w.WriteStr("<a href=\"javascript:showall('block')\"><img title=\"Show all notes\" src=\"dttimg/showall.gif\"></a>");
		w.WriteStr("&nbsp;<a href=\"javascript:showall('none')\"><img title=\"Hide all notes\" src=\"dttimg/hideall.gif\"></a>");
		w.WriteStr("&nbsp;<a href=\"javascript:expall(true)\"><img title=\"Expand all blocks\" src=\"dttimg/expall.gif\"></a>");
		w.WriteStr("&nbsp;<a href=\"javascript:expall(false)\"><img title=\"Compress all blocks\" src=\"dttimg/cmpall.gif\"></a>");
		w.WriteStr("&nbsp;&nbsp;<a href=\"" + w.UrlFor(Glb.ITEM_DTT, "RECUR") + "\"><img title=\"" +
			(w.DTTObj.ShowRecurr ? "Hide" : "Show") + " recurrent events\" src=\"dttimg/trecur" + (w.DTTObj.ShowRecurr ? "h" : "") + ".gif\"></a>");

		// Display the filters
		w.WriteStr("</td><td><form class=\"DttFlt\" method=post action=\"" + w.UrlFor(Glb.ITEM_DTT, "FORM") + "\">");
		w.WriteStr("<select class=\"DttFlt\" title=\"Filter Messages\" onchange=\"this.form.submit()\" name=\"FLTMSG\">");
		// Levels above 4 still get an option element, just with no label text.
		for (int i = 0; i <= w.DTTObj.MsgLevel; i++) {
			w.WriteStr("<option value=\"" + i + "\"" + (w.DTTObj.ShowMsgLevel == i ? " selected>" : ">"));
			switch (i) {
				case 0:
					w.WriteStr("None");
					break;
				case 1:
					w.WriteStr("Error");
					break;
				case 2:
					w.WriteStr("Warning");
					break;
				case 3:
					w.WriteStr("Info");
					break;
				case 4:
					w.WriteStr("Verbose");
					break;
			}
		}
		w.WriteStr("</select>&nbsp;");
		w.WriteStr("<select class=\"DttFlt\" title=\"Filter Items\" onchange=\"this.form.submit()\" name=\"FLTIT\">");
		for (int i = 0; i <= w.DTTObj.Level; i++) {
			w.WriteStr("<option value=\"" + i + "\"" + (w.DTTObj.ShowLevel == i ? " selected>" : ">"));
			switch (i) {
				case 0:
					w.WriteStr("None");
					break;
				case 1:
					w.WriteStr("Exceptions");
					break;
				case 2:
					w.WriteStr("Procedures");
					break;
				case 3:
					w.WriteStr("Ctrl Blocks");
					break;
				case 4:
					w.WriteStr("Queries");
					break;
				case 5:
					w.WriteStr("Statements");
					break;
			}
		}
		w.WriteStr("</select>&nbsp;");
		w.WriteStr("</form></td></tr></table></body></html>");
	}

	/**
	 * Walks the items in stored order and writes each one that survives the level, message,
	 * recurrence and visibility filters. It passes a running display index, an indentation step
	 * and the count of still-open div tags to DTTItem.Render, then closes the divs of finished
	 * blocks. CheckReq only chooses the body tag that adds the scroll handler.
	 */
	void Render(WebEntryPoint w, boolean ShowTime, String Preidx, DTTRequest CheckReq) {
		int i = 0;		// Display index
		int c = 0;		// Loop counter index
		int idx = 0;
		DTTItem it = null;
		DTTItem it2 = null;
		DTTItem chkit = null;
		DTTItem previt = null;
		int indsize = 0;
		IDVariant extra = new IDVariant("");
		IDVariant LastTick = new IDVariant(0L);
		boolean flNullItem = false;
		boolean flFiltered = false;
		int oldForceCbp = 0;
		String RecurrFltGUID = "";
		DTTItem nextit = null;
		int OpenDiv = 0; // Count how many nested DIV can be still open
		int j = 0;

		if (CheckReq == null)
			w.WriteStr("<body>");
		else w.WriteStr("<body onscroll=\"javascript:onBodyScroll()\">");

		// Example: MaxIndLevel 50 passes the 20 and 40 thresholds but not 80, so each level
		// indents by 4.
		indsize = 16; i = 0; // Indentation depends on maxindlevel
		if (MaxIndLevel > 20) indsize = 8;
		if (MaxIndLevel > 40) indsize = 4;
		if (MaxIndLevel > 80) indsize = 3;
		if (MaxIndLevel > 120) indsize = 2;
		if (MaxIndLevel > 200) indsize = 1;

		RecurrFltGUID = "";
		ListIterator pos = Items.listIterator();
		while (pos.hasNext()) {
			it = (DTTItem) pos.next();
			c++; flFiltered = false;

			// Filter items based on visibility and level
			if (it.ItemType != 100) {
				if (it.ItemType != 48 && it.ItemType != 50) {
					if (it.Level() > w.DTTObj.ShowLevel) flFiltered = true;
				} else { // Messages are filtered by message type and by object type
					if (it.MsgType > w.DTTObj.ShowMsgLevel) flFiltered = true;
					if (w.DTTObj.IsMsgHidden(it.ObjType)) flFiltered = true;
				}
				if (it.ItemType == 200) flFiltered = true; // Type 200 items are never shown
			}
			// A type -1 placeholder wraps the item it stands for in ObjValue.Value, so the filter
			// is run again against the wrapped item.
			if (it.ItemType == -1) { // Check contained item
				DTTItem pit = (DTTItem) it.ObjValue.Value;
				if (pit.ItemType != 100) {
					if (pit.ItemType != 48 && pit.ItemType != 50) {
						if (pit.Level() > w.DTTObj.ShowLevel) flFiltered = true;
					} else { // Messages are filtered by message type and by object type
						if (pit.MsgType > w.DTTObj.ShowMsgLevel) flFiltered = true;
						if (w.DTTObj.IsMsgHidden(pit.ObjType)) flFiltered = true;
					}
				}
				if (pit.ItemType == 200) flFiltered = true; // Type 200 items are never shown
			}
			// With recurrent events hidden, a type 1 item with ObjType 1 is suppressed and its
			// GUID remembered. Every later item is dropped until the type 2 item with the same
			// GUID and ObjType 1, which is itself dropped and ends the skipping.
			if (!flFiltered && !w.DTTObj.ShowRecurr) { // Filter recurrent items
				if (!RecurrFltGUID.equals("")) {
					if (it.ItemType == 2 &&
							it.ObjGuid.equals(RecurrFltGUID) && it.ObjType == 1) RecurrFltGUID = "";
					flFiltered = true;
				} else if (it.ItemType == 1 && it.ObjType == 1) {
					RecurrFltGUID = it.ObjGuid; flFiltered = true;
				}
			}
			if (!flFiltered) {
				if (previt != null && !it.Visible && previt.Visible) {
				}
				flFiltered = !it.Visible;
			}
			if (!flFiltered) {
				// i counts only shown items, so the display index passed to the item skips the
				// filtered ones.
				i++; flNullItem = false;
				oldForceCbp = it.ForceCbp;
				// Placeholders are drawn as the item they wrap, with ForceCbp set to -1 for this
				// call only; the saved value is put back after rendering.
				if (it.ItemType == -1 && it.IndLevel != -999) {
					it = (DTTItem) it.ObjValue.Value;
					oldForceCbp = it.ForceCbp;
					it.ForceCbp = -1;
					flNullItem=true;
				}

				// For type 3 items, the next stored item is peeked at and the iterator is stepped
				// back so the main loop still visits it.
				if(it.ItemType==3&&pos.hasNext()) {
					nextit=(DTTItem) pos.next();
					pos.previous();
				}else nextit=null;

				OpenDiv = it.Render(w, Preidx, i, indsize, extra, ShowTime, LastTick, flNullItem, previt, nextit, OpenDiv);

				// Closing items close all the </div> tags still open since their matching start item
				if (it.ItemType == 6 || it.ItemType == 2 || it.ItemType == 9 || it.ItemType == 23)
				{
					// Searches from the start up to the current item for the latest opening item
					// that matches it. Type 6 needs type 3 with the same GUID and level, type 2
					// needs type 1 with the same GUID at an equal or shallower level, and types 9
					// and 23 need a shallower item of the listed types.
					DTTItem LastIt = null; // Find the start item matching this...
					ListIterator li = Items.listIterator();
					while (li.hasNext()) {
						it2 = (DTTItem) li.next();
						if (it.ItemType == 6 && it2.ItemType == 3 &&
							it2.ObjGuid.equals(it.ObjGuid) && it2.IndLevel == it.IndLevel) LastIt = it2;
						if (it.ItemType == 2 && it2.ItemType == 1 &&
							it2.ObjGuid.equals(it.ObjGuid) && it2.IndLevel <= it.IndLevel) LastIt = it2;
						if(it.ItemType == 9 &&
							(
								it2.ItemType == 13 ||
								it2.ItemType == 17 ||
								it2.ItemType == 27 ||
								it2.ItemType == 24
							)
							&&
							it2.IndLevel < it.IndLevel
						)
						{
							LastIt = it2;
						}
						if (it.ItemType == 23 &&
								(it2.ItemType == 13 ||
								it2.ItemType == 17 ||
								it2.ItemType == 27) &&
								it2.IndLevel < it.IndLevel)
							LastIt = it2;
						if (it2 == it) break;
					}
					if (LastIt != null) {

						// Example: LastIt.NumOpenDiv 2 and OpenDiv 5 close three divs for type 6
						// (j = 2, 3, 4), leaving OpenDiv 2. For type 9 LastJ is 3, so two divs
						// close and OpenDiv ends at 3.
						int LastJ = OpenDiv -1
								 - ((it.ItemType == 9 ||
								it.ItemType == 23) ?
								1 : 0); // Types 9 and 23 leave their last </div> open
						for (j = LastIt.NumOpenDiv; j<=LastJ;j++){
							w.WriteStr("</div>");
							OpenDiv--;
						}
					}
				}
				else if(it.ItemType==14||
					it.ItemType==18||
					it.ItemType==28||
					it.ItemType==26){

					// These item types each close exactly one div.
					w.WriteStr("</div>");
					OpenDiv--;
				}
				it.ForceCbp = oldForceCbp;
			}
			previt = it;
		}
		w.WriteStr("</body></html>");
	}

	long GetTickCount() {
		return System.currentTimeMillis();
	}

	/**
	 * Starts the clock and resets the name priority so any later SetName call wins. State 3 is the
	 * least severe value, which Add and EndRequest can only lower.
	 */
	void InitRequest(int vID) {
		ID = vID;
		Name = "Request " + ID;
		StartTime = new Date(System.currentTimeMillis());
		StartTicks = GetTickCount();
		NamePriority = PRI_NONE;
		Condition = 1;
		State = 3; // Init to INFO
	}

	/**
	 * Fixes the elapsed milliseconds, then reverses Items into oldest-first order while recording
	 * the deepest IndLevel and the most severe MsgType.
	 */
	void EndRequest() {
		ElapsedTime = (int) (GetTickCount() - StartTicks);
		LinkedList NewItems = new LinkedList();

		// scan the list to identify the max ind level and to calculate the request state from child content
		ListIterator pos = Items.listIterator();
		while (pos.hasNext()) {
			DTTItem it = (DTTItem) pos.next();
			if (it.IndLevel > MaxIndLevel) MaxIndLevel = it.IndLevel;
			if (it.MsgType < State) State = it.MsgType;
			NewItems.add(0, it);
		}
		Items = NewItems; // Reversed: items are now stored in oldest->newest order
	}

	/**
	 * Example: a name set with PRI_DATA (30) survives a later call with PRI_ITEM (10) and also one
	 * with PRI_DATA, since equal priority is ignored too.
	 */
	void SetName(String NewName, String NewDescription, int Priority) {
		if (Priority <= NamePriority) return;
		Name = NewName; Description = NewDescription;
		NamePriority = Priority; // Adopt new name for request with higher priority
	}

	void Add(DTTItem AttItem) {
		Items.add(0, AttItem);
		if (AttItem.MsgType < State) State = AttItem.MsgType;
	}

	/**
	 * The GUID is pushed before counting, so the count includes this call. With MaxStackLoops 3
	 * the fourth nested entry of the same GUID returns false; the GUID stays on the stack even
	 * then. A limit of 0 or less disables the check.
	 */
	boolean EnterProc(String Guid, DTTEngine Parent) {
		int NumCalls = 0;

		// Push the guid in front of vector
		StackTrace.add(0, Guid);

		// Loop detection logic: Count Guid in vector
		NumCalls = 0;
		ListIterator pos = StackTrace.listIterator();
		while (pos.hasNext()) {
			if(((String) pos.next()).equals(Guid)) NumCalls++;
		}

		// Exceeding call limit
		if (Parent.MaxStackLoops > 0 && NumCalls > Parent.MaxStackLoops) return false;
		return true;
	}

	/**
	 * Removes only the first match, which is the most recent push because EnterProc inserts at the
	 * front.
	 */
	void ExitProc(String Guid) {
		// Remove the guid from the vector
		ListIterator pos = StackTrace.listIterator();
		while (pos.hasNext()) {
			if(((String) pos.next()).equals(Guid)) {
				pos.remove();
				return;
			}
		}

		// Program never should reach this return point
		System.err.println("[DTTRequest::ExitProc] Guid " + Guid + " not found!!!");
	}

	String GetIcon() {
		return GetIcon(0);
	}

	/**
	 * An empty request always gets the empty icon, whatever its State. States outside 1 to 3 yield
	 * an empty string.
	 */
	String GetIcon(int icontype) {
		// Return the appropiate icon for current request state
		if (Items.size() == 0) return "empty.gif";
		switch (State) {
			case 1: return "stop.gif";
			case 2: return "warn.gif";
			case 3: return "info.gif";
		}
		return "";
	}

	/**
	 * Does nothing when the engine has no session (SessionID below 1). Otherwise it inserts the
	 * request row, reads the new key back with a second query into RequestID, and then hands this
	 * request to each item's SaveToDB.
	 */
	void SaveToDB(DTTEngine Parent) throws SQLException {
		if (Parent.SessionID < 1) return;

		IDCachedRowSet RS = null;

		Parent.SQLReqInsert.ClearParameters();
		Parent.SQLReqInsert.AddParameter(new IDVariant(Name));
		Parent.SQLReqInsert.AddParameter(new IDVariant(Description));
		Parent.SQLReqInsert.AddParameter(new IDVariant(State));
		Parent.SQLReqInsert.AddParameter(new IDVariant(StartTime));
		Parent.SQLReqInsert.AddParameter(new IDVariant(ElapsedTime));
		Parent.SQLReqInsert.AddParameter(new IDVariant(Parent.SessionID));

		Parent.DB.ExecuteIDPS(Parent.SQLReqInsert, false);
		RS = Parent.DB.ExecuteIDPS(Parent.SQLGetReqID, true);

		if (!RS.EOF()) RS.MoveFirst();
		RequestID = RS.Get(1).intValue();

		ListIterator pos = Items.listIterator();
		while (pos.hasNext()) {
			DTTItem it = (DTTItem) pos.next();
			it.SaveToDB(Parent, this, null);
		}
	}

	/**
	 * Expects the request row's columns in this order: ID, name, description, state, start time,
	 * elapsed time. Items are appended in the order the item query returns them, and MaxIndLevel
	 * is recomputed because Render depends on it.
	 */
	void LoadFromDB(DTTEngine Parent, IDCachedRowSet RS) throws SQLException {
		ID = RS.Get(1).intValue();
		Name = RS.Get(2).stringValue();
		Description = RS.Get(3).stringValue();
		State = RS.Get(4).intValue();
		StartTime = RS.Get(5).dateValue();
		ElapsedTime = RS.Get(6).intValue();

		// Load all items
		Parent.SQLItemLoad.ClearParameters();
		Parent.SQLItemLoad.AddParameter(new IDVariant(ID));
		IDCachedRowSet ItemRS = Parent.DB.ExecuteIDPS(Parent.SQLItemLoad, true);
		if (!ItemRS.EOF()) ItemRS.MoveFirst();
		if (ItemRS.RecordCount() > 0) {
			while (!ItemRS.EOF()) {
				DTTItem it = new DTTItem();
				it.LoadFromDB(Parent, this, null, ItemRS);
				Items.add(it);
				ItemRS.MoveNext();
			}
		}

		MaxIndLevel = 0;
		ListIterator pos = Items.listIterator();
		while (pos.hasNext()) {
			DTTItem it = (DTTItem) pos.next();
			if (it.IndLevel > MaxIndLevel) MaxIndLevel = it.IndLevel;
		}
	}

	/**
	 * The HelpVerifyItem is written only together with a HelpItem, so both are expected to be set
	 * at the same time.
	 */
	public void TakeSnapshot(Document XMLdoc, org.w3c.dom.Element XMLtopel) {
		DTTItem it;

		org.w3c.dom.Element XMLel = XMLdoc.createElement("Request");
		XMLtopel.appendChild(XMLel);
		XMLel.setAttribute("Name", Name);
		XMLel.setAttribute("Description", Description == null ? "" : Description);
		XMLel.setAttribute("State", State + "");
		XMLel.setAttribute("StartTime", DateToStr(StartTime));
		XMLel.setAttribute("ElapsedTime", ElapsedTime + "");
		XMLel.setAttribute("HelpHTML", HelpHTML == null ? "" : HelpHTML);
		XMLel.setAttribute("HelpHide", HelpHide + "");
		if(HelpItem!=null) {
			HelpItem.TakeSnapshot(XMLdoc,XMLel,"HelpItem");
			HelpVerItem.TakeSnapshot(XMLdoc,XMLel,"HelpVerifyItem");
		}

		ListIterator pos = Items.listIterator();
		while (pos.hasNext()) {
			it = (DTTItem) pos.next();
			it.TakeSnapshot(XMLdoc, XMLel);
		}
	}

	/**
	 * Reads back the attributes written by TakeSnapshot. Only element children named HelpItem,
	 * HelpVerifyItem or Item are used, and Items are appended in document order.
	 */
	void LoadSnapshot(org.w3c.dom.Element XMLtopel) {
		DTTItem it;

		Name = XMLtopel.getAttribute("Name");
		Description = XMLtopel.getAttribute("Description");
		State = new IDVariant(XMLtopel.getAttribute("State")).intValue();
		StartTime = StrToDate(XMLtopel.getAttribute("StartTime"));
		ElapsedTime = new IDVariant(XMLtopel.getAttribute("ElapsedTime")).intValue();
		HelpHTML = new IDVariant(XMLtopel.getAttribute("HelpHTML")).stringValue();
		HelpHide = new IDVariant(XMLtopel.getAttribute("HelpHide")).intValue()!=0;

		// Parse all child nodes
		Node XMLel;
		for (int i = 0; XMLtopel.getChildNodes().getLength() > 0 && i < XMLtopel.getChildNodes().getLength(); i++) {
			XMLel = XMLtopel.getChildNodes().item(i);

			if (XMLel.getNodeType() == Node.ELEMENT_NODE) {
                if(XMLel.getNodeName().equals("HelpItem")){
                    HelpItem = new DTTHelpItem();
                    HelpItem.LoadSnapshot((org.w3c.dom.Element) XMLel);
                }
	            else if(XMLel.getNodeName().equals("HelpVerifyItem")){
	                HelpVerItem = new DTTHelpItem();
	                HelpVerItem.LoadSnapshot((org.w3c.dom.Element) XMLel);
	            }
	            else if(XMLel.getNodeName().equals("Item")){
					it = new DTTItem();
					it.LoadSnapshot((org.w3c.dom.Element) XMLel,null);
					Items.add(it);
				}
			}
		}

		MaxIndLevel = 0;
		ListIterator pos = Items.listIterator();
		while (pos.hasNext()) {
			it = (DTTItem) pos.next();
			if (it.IndLevel > MaxIndLevel) MaxIndLevel = it.IndLevel;
		}
	}

	/**
	 * Concatenates each item's generated test code in stored order. When no type 200 item with an
	 * ObjType other than 40 is present and this is not the first request, a refresh click is added
	 * so the script still does something.
	 */
	String RenderTestCode(DTTEngine Engine, WebEntryPoint w) {
		DTTItem it;
		String s = "";
		boolean AlmenoUnClick = false;

		// Render all items (slow)
		ListIterator pos = Items.listIterator();
		while (pos.hasNext()) {
			it = (DTTItem) pos.next();

			s += it.RenderTestCode(Engine, w);
			if (it.ItemType == 200 && it.ObjType != 40) AlmenoUnClick = true;
		}

		// If no click was recorded, insert a Refresh
		if (!AlmenoUnClick && ID > 1)
			s += "    ClickObjectByName('refx');\r\n";
		return s;
	}

	/**
	 * Applies the common-subsequence pairs to both lists. oi and oj count the placeholders already
	 * inserted on each side, so the stored indexes are shifted to match the grown lists. A pair
	 * whose shifted indexes differ means the shorter side lacks the items in between, and
	 * placeholders are inserted there. A pair that lines up is compared in depth and both items
	 * are flagged when they differ.
	 */
	void CheckDiff(DTTRequest chkreq) {
		DTTItem it = null, cit = null;
		int i = 0, j = 0, k = 0, oi = 0, oj = 0;
		LinkedList diff;
		IDVariant v;

		diff = GetDiffVector(chkreq);

		// Find matches inside connected segments. This may include diffs on same procs (forced)
		ListIterator pos = diff.listIterator();
		while (pos.hasNext()) {
			v = (IDVariant) pos.next();
			// Example: the pair 5000003 decodes to i = 5 and j = 3. Items 3 and 4 get placeholders
			// inserted at positions 3 and 4 of chkreq, and oj grows by 2 so later pairs stay
			// aligned.
			i = v.intValue() / 1000000 + oi;
			j = v.intValue() % 1000000 + oj;

			if (i != j) { // Misaligned indexes: some items are missing on one side
				if (i > j) { // Item added
					// Form the substring to insert as diff
					for (k = j; k <= i - 1; k++) {
						DTTItem kit = ((DTTItem) Items.get(k));
						it = new DTTItem();
						it.ItemType  = -1;
						it.MsgType  = 2;
						it.ObjGuid  = kit.ObjGuid;
						// Non-printable items are marked with IndLevel -999
						if (!kit.IsPrintable()) it.IndLevel = -999;
						else if (kit.ItemType  == 1 && kit.IndLevel == 1) it.IndLevel = -1;
						it.ObjValue.Type = 6; // Hold object ref
						it.ObjValue.Value = kit;
						chkreq.Items.add(k, it);
						Matches = REQ_MISSING;
						// ForceCbp 6 marks the original item as present on one side only; ForceCbp
						// 1 marks an item that differs from its partner.
						kit.ForceCbp = 6;
						it = null;
					}
					oj = oj + i - j;
				} else { // Same as the other way
					for (k = i; k <= j - 1; k++) {
						DTTItem ckit = ((DTTItem) chkreq.Items.get(k));
						it = new DTTItem();
						it.ItemType  = -1;
						it.MsgType  = 2;
						it.ObjGuid  = ckit.ObjGuid;
						if (!ckit.IsPrintable()) it.IndLevel = -999;
						else if (ckit.ItemType  == 1 && ckit.IndLevel == 1) it.IndLevel = -1;
						it.ObjValue.Type = 6; // Hold object ref
						it.ObjValue.Value = ckit;
						Items.add(k, it);
						Matches = REQ_MISSING;
						ckit.ForceCbp = 6;
						it = null;
					}
					oi = oi + j - i;
				}
			} else {
				// Here items are supposed "same" but with some difference
				it = (DTTItem) Items.get(i);
				cit = (DTTItem) chkreq.Items.get(j);

				// Check in deep
				if (!it.IsReallyTheSame(cit)) {
					// Force diff, set status
					it.ForceCbp = 1;
					cit.ForceCbp = 1;
					if (Matches == REQ_MATCHES) Matches = REQ_DIFFERS;
				}
				it = null; cit = null;
			}
		}
		diff = null; // Remove LCS vector, not needed any longer
	}

	// This routine permits the comparison of two ordered sequences of items by finding
	// a common subsequence. In mathematical terms:
	// An LCS of the sequences <a1, a2, ..., am> and <b1, b2, ..., bn>.
	// is a sequence <s1, s2,..., sk> that is a subsequence of both
	// <a1, a2,...,am> and <b1, b2,...,bn>
	//
	// To preserve alignment a Longest Common Subsequence is sought. The method uses dynamic
	// programming with O(m*n) memory / time complexity
	// Matching index pairs are packed as i*1000000 + j
	LinkedList GetDiffVector(DTTRequest chkreq) {
		// LCSMatrix[i][j] holds the length of the longest common subsequence of this list from i
		// and chkreq's list from j. Row m and column n stay zero as the empty-suffix base case.
		DTTItem it = null, cit = null;
		int[][] LCSMatrix = null;
		LinkedList results = null;
		int i = 0, j = 0, m = 0, n = 0;

		m = Items.size(); n = chkreq.Items.size();
		LCSMatrix = new int[m + 1][n + 1];

		for (i = m - 1; i >= 0; i--) {
			for (j = n - 1; j >= 0; j--) {
				it = (DTTItem) Items.get(i);
				cit = (DTTItem) chkreq.Items.get(j);

				if (it.Equals(cit)) LCSMatrix[i][j] = LCSMatrix[i + 1][j + 1] + 1;
				else LCSMatrix[i][j] = LCSMatrix[i + 1][j] > LCSMatrix[i][j + 1] ? LCSMatrix[i + 1][j] : LCSMatrix[i][j + 1];
			}
		}

		// Find (any) longest common subsequence
		results = new LinkedList();
		i = 0; j = 0;
		// Walks forward greedily, taking equal items as a pair and otherwise stepping the side
		// whose suffix keeps the longer LCS. Example: [x, y] against [y] gives the single pair
		// 1*1000000+0. The packing assumes both lists hold fewer than a million items.
		while (i < m && j < n) {
			it = (DTTItem) Items.get(i);
			cit = (DTTItem) chkreq.Items.get(j);

			if (it.Equals(cit)) {
				results.add(new IDVariant(i * 1000000 + j));
				i++; j++;
			} else if (LCSMatrix[i + 1][j] >= LCSMatrix[i][j + 1]) {
				i++;
			} else {
				j++;
			}
		}
		return results;
	}

	// The method writes all the DTTItem GUIDs to a pre-opened file
	void DumpGUIDsToFile(FileOutputStream outf) throws IOException {
		DTTItem it = null;

		// Dump all items
		ListIterator pos = Items.listIterator();
		while (pos.hasNext()) {
			it = (DTTItem) pos.next();
			it.DumpGUIDsToFile(outf);
		}
	}

	/**
	 * Output format example: 05-03-2020 14:07:09:123, with day first and milliseconds after a
	 * colon.
	 */
	static String DateToStr(java.util.Date value) {
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS");
		String res = df.format(value);

		// Suppress nill time
		if (res.length() > 11 && res.substring(11).equals("00:00:00")) res = res.substring(0, 10);
		return res;
	}

	/**
	 * An unparseable string gives the epoch date instead of an exception, after a message on
	 * standard error.
	 */
	static java.util.Date StrToDate(String value) {
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS");
		java.util.Date res;
		try {
			res = df.parse(value);
		} catch (ParseException e) {
			System.err.println("[DTTRequest::StrToDate] Can't convert " + value + " to Date");
			res = new java.util.Date(0L); // Always return something
		}
		return res;
	}

    /**
     * sItemIdx is a 1-based position in Items; a non-numeric value counts as 0. Every item after
     * that position is changed until the next item at the same IndLevel. When expanding without
     * flAll, only direct children (one level deeper, or two for type 5 items) are shown, while
     * collapsing hides every deeper item.
     */
    void ExpandItem(String sItemIdx,boolean flVisible, boolean flAll){
		DTTItem it;
		int ItemIdx=0,IndLevel;

		try{ItemIdx = Integer.parseInt(sItemIdx);}catch(Exception e){ItemIdx=0;}

		ListIterator i = Items.listIterator();
		int c=0;

		IndLevel=0;
		while(i.hasNext()){
			it = (DTTItem)i.next();
			if(++c==ItemIdx)IndLevel=it.IndLevel;
			if(c>ItemIdx){
				if(it.IndLevel==IndLevel)break;
				if(flAll?false:(it.IndLevel!=IndLevel+(it.ItemType==5?2:1))&&flVisible)continue;
				it.Visible=flVisible;
			}
		}
	}

    /**
     * Aggregates type 1 items into one Procs entry per GUID, numbering them by first appearance in
     * ItemID and taking Visible and Collect from the global table when it has the GUID (otherwise
     * both true). sp is the stack of open procedures. Entering a nested call credits the caller's
     * net time up to that tick and pauses it, and a type 2 exit adds exit minus entry to the total
     * and net times. Example: A enters at 100, B at 130 and exits at 150, A exits at 170, giving A
     * a total of 70 and a net of 50.
     */
    void ScanProcs(HashMap GlbProcs){
    	DTTItem it,pr,gp,lp;
    	ListIterator li;
    	LinkedList sp = new LinkedList();
    	int cp=0;

    	if(!ProcsScanned){
	    	ProcsScanned=true;
	    	li = Items.listIterator();

	    	while(li.hasNext()){
	    		it=(DTTItem)li.next();

	    		if(it.ItemType==1){
	    			pr=(DTTItem)Procs.get(it.ObjGuid);
	    			if(pr==null){
	    				pr=new DTTItem();
	    				pr.ItemType=1;
	    				pr.ObjGuid=it.ObjGuid;
	    				pr.ObjName=it.ObjName;
	    				pr.ObjValue=it.ObjValue;
	    				// ObjType 3 is stored as 4 in the aggregated entry.
	    				pr.ObjType=it.ObjType==3?4:it.ObjType;
	    				pr.ObjDescription=it.ObjDescription;
	    				pr.TickCount=it.TickCount;
	    				pr.NetTickCount=it.TickCount;
	    				pr.RecordCount=1;
	    				pr.ItemID=cp++;
	    				gp=(DTTItem)GlbProcs.get(it.ObjGuid);
	    				if(gp==null){
	    				    pr.Visible=true;
	    				    pr.Collect=true;
	    				}
	    				else{
	    				    pr.Visible=gp.Visible;
	    				    pr.Collect=gp.Collect;
	    				}
	    				Procs.put(pr.ObjGuid,pr);
	    			}
	    			else{
	    				pr.RecordCount++;
	    				if(pr.TickCount==0)pr.TickCount=it.TickCount;
	    				pr.NetTickCount=it.TickCount;
	    			}
	    			if(sp.size()>0){
	    				lp=(DTTItem)sp.getLast();
	    				lp.TotalNetTickCount+=it.TickCount-lp.NetTickCount;
	    				lp.NetTickCount=0;
	    			}
	    			sp.add(pr);
	    		}
	    		if(it.ItemType==2){
	    			pr=(DTTItem)Procs.get(it.ObjGuid);
	    			if(pr!=null){
	    				// A closing item with a positive TotalTickCount is also counted as a call
	    				// and pushed, using that value as its start tick.
	    				if(it.TotalTickCount>0){
	        				pr.RecordCount++;
	        				if(pr.TickCount==0)pr.TickCount=it.TotalTickCount;
	        				pr.NetTickCount=it.TotalTickCount;
			    			if(sp.size()>0){
			    				lp=(DTTItem)sp.getLast();
			    				lp.NetTickCount=0;
			    			}
			    			sp.add(pr);
	    				}
	    				pr.TotalTickCount+=it.TickCount-pr.TickCount;
	    				pr.TickCount=0;
	    				pr.TotalNetTickCount+=it.TickCount-pr.NetTickCount;
	    			}
	    			// Pops until the matching GUID, which also discards any unmatched inner
	    			// entries. The new top's net timer then resumes from this exit tick.
	    			while(sp.size()>0){
	    				lp=(DTTItem)sp.removeLast();
	    				if(lp.ObjGuid.equals(it.ObjGuid)){
	    					if(sp.size()>0){
	    						lp=(DTTItem)sp.getLast();
                                lp.NetTickCount=it.TickCount;
	    					}
	    					break;
	    				}
	    			}
	    		}
	    	}
    	}
    }

    /**
     * Lists the procedures in ItemID order by searching the values once per index, which costs a
     * number of steps that grows with the square of the procedure count.
     */
    void RenderProcs(WebEntryPoint w,HashMap GlbProcs){
    	DTTItem pr;

    	ScanProcs(GlbProcs);
    	w.WriteStr("<table cellspacing=0 cellpadding=0 class=\"ProcTable\">");
    	w.WriteStr("<tr><td class=\"ProcHdr\">Method Name</td><td class=\"ProcHdr\" style=\"text-align:right\">Time</td>");
    	w.WriteStr("<td class=\"ProcHdr\" style=\"text-align:right\">Time Total</td><td class=\"ProcHdr\" style=\"text-align:right\">Call Count</td>");
    	w.WriteStr("<td class=\"ProcHdr\" style=\"text-align:center\"><a onclick=\"parent.ReqRef.setTimeout('location.reload(false)',200);\" href=\""+w.UrlFor(Glb.ITEM_DTT,"RESPRC"+ID)+"\"><img alt=\"WARNING: Click to reset all methods status!\" src=\"dttimg/mno.gif\" border=0></a></td></tr>");

    	java.util.Collection c=Procs.values();

    	for(int cp=0;cp<Procs.size();cp++){
    		for(Iterator li = c.iterator();li.hasNext();){
	    		pr=(DTTItem)li.next();
	    		if(pr.ItemID==cp){
	    			pr.RenderProc(w,ID);
	    			break;
	    		}
    		}
    	}
    }

    /**
     * cmd must be a three-letter command followed by a 36-character GUID, at least 39 characters
     * in total, or substring throws. VIS toggles the entry's visibility and then recomputes Items.
     * An item whose global entry is hidden stays visible itself, but every later item is hidden
     * until one at its level or shallower appears. Hiding is decided from GlbProcs, not from
     * Procs. COL only toggles Collect.
     */
    void ProcCommand(String cmd,HashMap GlbProcs){
        DTTItem it,pr;
        ListIterator li;
        String c=cmd.substring(0,3);
        String g=cmd.substring(3,39);
        boolean b;

        pr=(DTTItem)Procs.get(g);
        if(pr!=null){
	        if(c.equals("VIS")){
	            pr.Visible=!pr.Visible;
	            b=true;
	            boolean e=false;
	            int il = 0;
	            li = Items.listIterator();
	            while(li.hasNext()){
	                it=(DTTItem)li.next();
	                if(b){
	                    if(it.ItemType==1||it.ItemType==2){
	                        DTTItem p=(DTTItem)GlbProcs.get(it.ObjGuid);
	                        if(p!=null&&!p.Visible) {
	                            b=false;
	                            il=it.IndLevel;
	                            e=true;
	                        }
	                    }
	                }else{
	                    if(it.IndLevel<=il)b=true;
	                }
	                it.Visible=b||e;
	                e=false;
	            }
	        }
	        if(c.equals("COL")){
	            pr.Collect=!pr.Collect;
	        }
        }
    }

    boolean HasBP(WebEntryPoint w){
    	return HasBP(w,false);
    }

    /**
     * Scans Items only when the cache is unset or flForce is true, and stops at the first item
     * whose FindBP returns non-zero.
     */
    boolean HasBP(WebEntryPoint w,boolean flForce){
    	ListIterator li;
    	DTTItem it;

    	if(iHasBP==-1||flForce){
	    	li=Items.listIterator();
	    	while(li.hasNext()){
	    		it =(DTTItem) li.next();
	    		if(it.FindBP(w,it)!=0) {
	    			iHasBP=1;
	    			return true;
	    		}
	    	}
	    	iHasBP=0;
    	}
    	return iHasBP!=0;
    }

    /**
     * Example: 5 procedures give 5*20+32 = 132; 14 give 312, which is capped at 300.
     */
    int ProcSize(HashMap GlbProcs){
    	ScanProcs(GlbProcs);
    	int n = Procs.size()*20+32;
    	if(n>300)n=300;
    	return n;
    }

    /**
	 * The method saves the messages to disk (is sort of a simplified text export)
	 */
	public void SaveToFile(int Level,String DTTFileName){

		// Level 4 keeps only type 13 and 19 items. Otherwise every item is kept except hidden
		// placeholders and types 100, 200 and 4.
		boolean OnlyQuery=Level==4;

		LinkedList ItemsToBePrinted=new LinkedList();
		ListIterator li = Items.listIterator();

		while(li.hasNext()){

			DTTItem it =(DTTItem) li.next();

			if (it.ItemType  ==  -1 && it.IndLevel  ==  -999 || it.ItemType  == 100 || it.ItemType  == 200 || it.ItemType==4
					|| OnlyQuery && (it.ItemType!=13 && it.ItemType!=19))
				continue;

			ItemsToBePrinted.add(it);
		}

		// Nothing is written, not even the header, when no item qualifies.
		if(ItemsToBePrinted.size()==0)return;

		IDVariant LastTick = new IDVariant(0L);

		try {
			// Opens the file in append mode so each saved request adds a block. The header is
			// padded with dashes to 80 characters, and one LastTick is shared by all items so each
			// can report time relative to the previous one. An IOException ends the export without
			// any report.
			FileOutputStream fos = new FileOutputStream (DTTFileName,true);
			PrintStream ps = new PrintStream(fos);
			StringBuffer sb=new StringBuffer("\n-------- ReqID: "+ID+" - Name: "+Name+" - Time: "+new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new java.util.Date())+" ");
			for(int i=sb.length();i<80;i++)sb.append("-");
			ps.println(sb);

			li = ItemsToBePrinted.listIterator();
			while(li.hasNext()){
				DTTItem it =(DTTItem) li.next();
				it.SaveToFile(ps,LastTick,OnlyQuery);
			}
			fos.close();
		} catch (IOException e) {
		}
	}
}
