/*
 * Holds one node of a recorded execution trace and turns it into HTML, plain text, database rows,
 * XML and replay script. Render writes an item's bar, note popup and optional collapsible block
 * through a WebEntryPoint, building each part from GetName, GetTitle, GetNote, GetObjIcon and
 * FindBP. Items form a tree through SubItem, and SaveToDB, LoadFromDB, TakeSnapshot and
 * LoadSnapshot walk that tree recursively, parent before children. The IsReallyTheSame family
 * compares two trees and marks differing children by setting ForceCbp, which later rendering turns
 * into a background colour, so a comparison must run before rendering for its marks to show.
 */
package com.melretor;

import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One trace entry. ItemType selects how the methods below name, draw, store and compare it, and
 * SubItem holds its children (parameters, query results, panel fields and similar), or stays null
 * when there are none.
 */
class DTTItem implements Serializable
{
	/**
	 * Nesting depth of the entry. Rendering indents by indsize pixels for each level beyond the
	 * first, and an else (ItemType 5) is drawn one level shallower so it lines up with its if.
	 */
	int					IndLevel;
	/**
	 * Severity: 1 draws the stop icon and prints [ERR], 2 draws the warning icon and prints
	 * [WARN], and 3 or 4 draw the info icon. GetNote can raise it to 2 when a query child reports
	 * a slow run.
	 */
	int					MsgType;
	/**
	 * Kind of entry, switched on by most methods here. Comparison treats -1 as matching anything,
	 * IsPrintable excludes 4, -1 and 200, and only 200 produces replay script.
	 */
	int					ItemType;
	/**
	 * Identifier of the traced object, used for breakpoint matching, links, comparison and the
	 * GUID dump. When it is empty, Render draws no link around the object icon.
	 */
	String				ObjGuid			= "";
	/**
	 * Sub-kind whose meaning depends on ItemType: the procedure kind for 1, the query operation
	 * for 19, the UI object kind for 100, the message number for 48 and 50, and the replay action
	 * for 200.
	 */
	int					ObjType;
	String				ObjName			= "";
	String				ObjDescription	= "";
	/**
	 * Per-type payload: the qualifier prefix of a call, the SQL text of a query, an old, assigned
	 * or returned value, or a loop count.
	 */
	IDVariant			ObjValue		= new IDVariant();
	/**
	 * Row count. GetName appends it for record-set children of loops and queries, and RenderProc
	 * prints it in the procedure table.
	 */
	int					RecordCount;
	/**
	 * Time stamp of the entry. Render and SaveToFile print it, together with the gap since the
	 * previously printed entry.
	 */
	int					TickCount;
	/**
	 * Open toggle-div count passed into the last Render call, stored before any toggle of this
	 * item is counted.
	 */
	int					NumOpenDiv		= 0;
	/**
	 * Per-procedure switches drawn as yes/no images in RenderProc; clicking them sends the VIS or
	 * COL command for this GUID.
	 */
	boolean				Visible			= true;
	boolean				Collect			= true;
	/**
	 * Totals shown in the procedure table by RenderProc; nothing in this class fills them.
	 */
	int					TotalTickCount	= 0;
	int					NetTickCount	= 0;
	int					TotalNetTickCount	= 0;
	/**
	 * -1 makes Render look up the breakpoint index with FindBP; any other value is used directly
	 * as the Colors index. The comparison methods set it to 1 on mismatching children so they show
	 * yellow.
	 */
	int					ForceCbp		= -1;
	/**
	 * Database key of this item's row. SaveToDB reads it back only when the item has sub items,
	 * because it is needed only as the parent key for those children.
	 */
	int					ItemID;

	/**
	 * Child entries as a raw list of DTTItem. Null means no children, and every walk checks for
	 * null first; LoadSnapshot turns an empty list back into null.
	 */
	LinkedList			SubItem;
	/**
	 * Optional help record, written and read only by the XML snapshot methods.
	 */
	DTTHelpItem			HelpItem		= null;

	// -------------------------------------------------------------------------------------------------------------

	void RenderDots(WebEntryPoint w, int previtidx, int indsize, boolean ShowTime, int ReqID) {

		// Draws a placeholder row whose dot image links to an expand request. It uses the same
		// indent formula as Render so the dot lines up with real items, and adds 78 pixels for the
		// time columns when ShowTime is set.
		int il = IndLevel;
		if (ItemType == 5) il--;
		// Example: indsize 16 and IndLevel 3 give 16*2+4 = 36 pixels; an else at level 3 is
		// treated as level 2 and gets 20.
		int spw = indsize*(il-1)+4;

		w.WriteStr("<div class=\"ItemList\"><img align=\"absmiddle\" src=\"dttimg/empty.gif\">");
   		w.WriteStr("<span style=\"width:"+(spw + (ShowTime?78:0))+"px;display:inline-block\"></span>");
		// The command string passed to UrlFor carries the previous item index and the request id,
		// separated by the REF marker.
		w.WriteStr("<a href=\"" + w.UrlFor(Glb.ITEM_DTT,"EXPIT"+previtidx+"REF"+ReqID) + "\" title=\"click to expand\">") ;
		w.WriteStr("<img align=\"absmiddle\" src=\"dttimg/dot.gif\">");
		w.WriteStr("</a></div>");

	}
	// -------------------------------------------------------------------------------------------------------------

	int Render(WebEntryPoint w, String itidxspec, int itidx, int indsize, IDVariant extra, boolean ShowTime, IDVariant LastTick, boolean flNullItem, DTTItem previt, DTTItem nextit, int OpenDiv) {

		// Writes one item and returns the updated count of open toggle divs. The caller feeds that
		// count back on each call and must close the divs left open by toggled items. extra
		// carries a pending icon name and LastTick the previous time stamp from one call to the
		// next, so items must be rendered in order.
		DTTItem	par = null;
		boolean EnterIF = false, HasToggle = false;

		NumOpenDiv = OpenDiv;
		// Entries with type -1 and level -999 produce no output and leave the div count unchanged.
		if (ItemType == -1 && IndLevel == -999) return OpenDiv;

		// Find out if next element is "enter if"
		if (nextit != null) {
			// An if gets a toggle only when the next item is an enter-if, which means it has a
			// body to collapse.
			EnterIF = (nextit.ItemType == 4);
		}

		// Render toggle for items that must have it...
		if (ItemType == 1 || (ItemType == 3 && EnterIF) || ItemType == 5 ||
			   ItemType == 13 || ItemType == 17 || ItemType == 27 ||
			   ItemType == 24) {
			// Each toggled item opens a blk div at the end of this method, so the count rises
			// before anything is written.
			HasToggle = true;
			OpenDiv++;
		}

		// Skip "enter if"
		if (ItemType == 4) {
			// An enter-if draws nothing itself. It leaves enter.gif in extra so the next rendered
			// item shows that icon in front of its own, and it returns the count unchanged.
			extra.set(new IDVariant("enter.gif"));
			return OpenDiv;
		}

		int il = IndLevel;
		if (ItemType == 5) il--;
		int spw = indsize*(il-1)+4;
		// A pending icon takes 16 pixels of indent, so the spacer shrinks by that much but never
		// below zero: 36 becomes 20, and 4 becomes 0.
		if (!extra.toString().equals("")) {
			spw -= 16;
			if (spw<0) spw=0;
		}

		// Find out if item is breakpoint set
		int cbp;
		// FindBP gives a 1-based breakpoint index or 0. A nonzero value colours the bar through
		// Colors and names the icon brkpt.
		if (ForceCbp == -1) cbp = FindBP(w, this);
		else cbp = ForceCbp;

		// Render note
		String n = GetNote(flNullItem);

		// Separate procedure into blocks with horizontal lines
		if (itidx > 0 && ( ((ItemType == 1) && (IndLevel == 1)) || (ItemType == -1 && IndLevel == -1) ) ) w.WriteStr("<hr noshade color=\"gray\" size=1px>") ;

		// A null item still takes one line so the layout stays aligned, but it draws only an empty
		// image, and its note is written white on white so it keeps its space without showing
		// text.
		if (!flNullItem) {

			// Render item bar
			w.WriteStr("<div id=dblk"+itidx+" class=\""+GetItemClass()+"\" style=\""+(!n.equals("")?"border-left-color:blue;":"")+(cbp != 0?"background-color:"+Colors(cbp)+";":"")+"\">");

			// Render Time
			if (ShowTime) {
				// The first column is the raw time stamp. The second shows the gap only when it
				// exceeds 100: a stamp of 250 after 120 prints (130). LastTick then moves to 250
				// for the next item.
				w.WriteStr("<span class=\"ItemTime\" style=\"width:40px\">"+TickCount+"</span>");
				w.WriteStr("<span class=\"ItemTime\" style=\"width:40px\">");
				if ((TickCount - LastTick.intValue()) > 100) w.WriteStr("(" + (TickCount - LastTick.intValue()) + ")");
				w.WriteStr("&nbsp;&nbsp;</span>");
				LastTick.set(new IDVariant(TickCount));
			}

			// Render icon and link to note
			if (!n.equals("")) w.WriteStr("<a href=\"javascript:dt('it"+itidx+"')\">");
	   		// MsgType may have just been raised to 2 by the GetNote call above, so a slow query
	   		// gets the warning icon even though it was recorded without one.
	   		if (MsgType == 1 || MsgType == 2) 
	   			w.WriteStr("<img name=\""+(MsgType==2?"warn":"stop")+"\" align=\"absmiddle\" src=\"dttimg/"+GetIcon()+"\">");
	   		else
	   			w.WriteStr("<img "+(cbp != 0?"name=\"brkpt\" ":"")+"align=\"absmiddle\" src=\"dttimg/"+GetIcon()+"\">");
			if (!n.equals("")) w.WriteStr("</a>");
	   		w.WriteStr("<span style=\"width:"+spw+"px;display:inline-block\"></span>");
			// The pending icon is drawn once and then cleared, so only the first item after an
			// enter-if, else or case shows it.
			if (!extra.toString().equals("")) { 	// Render pending enter icon
				w.WriteStr("<img align=\"absmiddle\" src=\"dttimg/"+extra.toString()+"\">");
				extra.set(new IDVariant(""));
			}
			if (!ObjGuid.equals("")) w.WriteStr("<a href=\"pgid://" + ObjGuid + "\">") ;
	   		// Procedure icons are named proc plus the GUID, which is the name the findit call in
	   		// RenderProc looks for.
	   		w.WriteStr("<img "+(ItemType==1?"name=\"proc"+ObjGuid+"\"":"")+" align=\"absmiddle\" src=\"dttimg/"+GetObjIcon()+"\">");
			if (!ObjGuid.equals("")) w.WriteStr("</a>") ;
	   		// The toggle image calls de with the blk id of the div opened at the end of this
	   		// method, so the two ids must stay in step.
	   		if (HasToggle) w.WriteStr("<img id=tblk"+itidx+itidxspec+" style=\"cursor:hand\" onclick=\"de('blk"+itidx+"');\" align=\"absmiddle\" src=\"dttimg/cmp.gif\">");
			w.WriteStr("&nbsp;<span title=\""+GetTitle()+"\">"+GetName()+"</span></div>");
	   		if (!n.equals("")) {
		   		// The note popup is placed 42 pixels plus the item's indent plus 78 for the time
		   		// columns, so it starts under the item's label.
		   		w.WriteStr("<div id=\"it"+itidx+itidxspec+"\" style=\"left:"+(42+indsize*(il-1)+(ShowTime?78:0))+"px\" class=\"ItemNote\">");
				w.WriteStr("<table cellpadding=1 cellspacing=0 class=\"NoteTbl\">"+n+"</table></div>");
	   		}
		}
		else {	// Render line for empty item
			w.WriteStr("<div class=\"ItemList\" style=\""+(cbp != 0?"background-color:"+Colors(cbp)+";":"")+"\">");
	   		w.WriteStr("<img align=\"absmiddle\" src=\"dttimg/empty.gif\"></div>");
	   		if (!n.equals("")) {
		   		w.WriteStr("<div id=\"it"+itidx+itidxspec+"\" style=\"left:"+(42+indsize*(il-1)+(ShowTime?78:0))+"px\" class=\"ItemNote\">");
				w.WriteStr("<table cellpadding=1 cellspacing=0 class=\"NoteTbl\" style=\"background-color:white;color:white\">"+n+"</table></div>");
	   		}
		}

		// Render open toggle div
		if (HasToggle) w.WriteStr("<div id=blk"+itidx+itidxspec+" style=\"display:block\">");

		// An else or case also leaves enter.gif pending, so the first statement in its branch
		// shows the enter icon.
		if (ItemType == 5 || ItemType == 25) extra.set(new IDVariant("enter.gif"));

		return OpenDiv ;

	} // Render

	// -------------------------------------------------------------------------------------------------------------

	String GetIcon() {

		// Message icon from MsgType; 0 and any unlisted value give an empty name.
		switch (MsgType) {

			case 1: return "stop.gif";
			case 2: return "warn.gif";
			case 3:
			case 4: return "info.gif" ;
			default: break ;

		}

		return "";

	}

	// -------------------------------------------------------------------------------------------------------------

	String GetObjIcon() {

		// Object image chosen by ItemType and refined by ObjType for procedures (1), query
		// operations (19) and UI objects (100). Unmatched combinations break out of the switch and
		// give an empty name.
		switch (ItemType) {

			case 0: return "loopdet.gif";

			case 1:
				if (ObjType == 0) return "event.gif";
				if (ObjType == 1) return "event_recur.gif";
				if (ObjType == 2) return "funct.gif";
				if (ObjType == 3) return "proc.gif";
				if (ObjType == 4) return "stmt.gif";
				break;

			case 2: return "exit.gif";
			case 3: return "if.gif";
			case 4: return "enter.gif";
			case 5: return "else.gif";
			case 6: return "exit.gif";
			case 7: return "assign.gif";
			case 8: return "error.gif";
			case 9: return "break.gif";
			case 10: return "stop.gif";
			case 11: return "return.gif";
			case 12: return "stmt.gif";
			case 13: return "loop.gif";
			case 14: return "exit.gif";
			case 15: return "query.gif";
			case 16: return "query.gif";
			case 17: return "loop.gif";
			case 18: return "exit.gif";

			case 19:
				if (ObjType == 256) return "qrydel.gif";
				if (ObjType == 512) return "qryupd.gif";
				if (ObjType == 768) return "insval.gif";
				if (ObjType == 1024) return "insrow.gif";
				if (ObjType == 1280) return "selvar.gif";
				if (ObjType == 1536) return "query.gif";
				if (ObjType == 1792) return "query.gif";
				break;

			case 20: return "query.gif";
			case 23: return "cont.gif";
			case 24: return "switch.gif";
			case 25: return "case.gif";
			case 26: return "exit.gif";
			case 27: return "fori.gif";
			case 28: return "exit.gif";

			case 48: return "msg.gif";
			case 50: return "user.gif";

			case 100:
				if (ObjType == 1) return "cliapp.gif";
				if (ObjType == 2) return "form.gif";
				if (ObjType == 3) return "trace.gif";
				if (ObjType == 4) return "panel.gif";
				if (ObjType == 5) return "tree.gif";
				if (ObjType == 6) return "tabbed.gif";
				if (ObjType == 7) return "command.gif";
				if (ObjType == 8 || ObjType == 9 || ObjType == 10 || ObjType == 11) return "cmdset.gif";
				if (ObjType == 12) return "warn.gif";
				break;

		}

		return "";

	} // GetObjIcon

	// -------------------------------------------------------------------------------------------------------------

	String GetName() {
		// HTML form of the label, used by Render.
		return GetName(false);
    }

	// -------------------------------------------------------------------------------------------------------------

	String GetName(boolean txtfmt) {

		// Builds the label of the item. txtfmt true gives plain text for SaveToFile; false gives
		// HTML-encoded text in which most cases turn spaces into &nbsp; so the label does not
		// wrap.
		DTTItem p = null;
		String s = null;
		ListIterator pos;

		switch (ItemType) {

			case 0:
				return "LOOP DETECTED (BREAK after " + ObjValue.toString() + " loops - " + ObjDescription + ")";

			case 1:
			case 12:

				// Example: ObjValue "Lib", ObjName "Calc" and children valued 1 and 2 give
				// "Lib.Calc (1, 2)". An empty ObjValue drops the prefix and its dot.
				s = (ObjValue.toString().equals("") ? "" : ObjValue.toString() + ".") + ObjName;
				String v = " (";
				if (SubItem != null) {
					pos = SubItem.listIterator();
					while (pos.hasNext()) {
						p = (DTTItem)pos.next();
						s += v + p.ObjValue.toString();
						v = ", ";
					}
					// The closing parenthesis is added only for a non-empty list, so an empty
					// SubItem gives "Lib.Calc" with no brackets.
					s += (SubItem.size() > 0 ? ")" : "");
				}
				return txtfmt?s:Glb.HTMLEncode(s,true).replaceAll(" ", "&nbsp;") ;

			case 2: return "end";
			case 4: return "";
			case 5: return "else";
			case 6: return "end if";

			case 7:

				// Assignments show the name, then the last child's value in brackets. The HTML
				// form closes the label span Render opened and opens a blue one, which Render's
				// own closing </span> then ends.
				s = txtfmt?ObjName:Glb.HTMLEncode(ObjName);
				if (SubItem != null) {
					// The last sub item carries the assigned value.
					p  = (DTTItem)SubItem.get(SubItem.size()-1);
					if (txtfmt)
						s += "     ";
					else
						s+="</span><span style=\"color:blue\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" ;
					s += "[" + (txtfmt?p.ObjValue.toString():Glb.HTMLEncode(p.ObjValue.toString(),true).replaceAll(" ", "&nbsp;")) + "]";
				}
				return s;

			case 8:
				// Errors show name and description; the description is encoded with different
				// flags from the name.
				return (txtfmt?ObjName:Glb.HTMLEncode(ObjName))+": "+(txtfmt?ObjDescription:Glb.HTMLEncode(ObjDescription, false, true));

			case 9: return "break";

			case 10:
				// Example: ObjName "Calc", ObjValue 5 and description "bad input" give "(Calc) Err
				// 5: bad input".
				return "("+(txtfmt?ObjName:Glb.HTMLEncode(ObjName))+") Err "+(txtfmt?ObjValue.toString():Glb.HTMLEncode(ObjValue.toString(),true))+": "+(txtfmt?ObjDescription:Glb.HTMLEncode(ObjDescription, false, true));

			case 11:
				return "return "+(txtfmt?ObjValue.toString():Glb.HTMLEncode(ObjValue.toString(),true).replaceAll(" ", "&nbsp;"));

			case 13:
			case 19:

				// For loops and queries, each record-set child (type 15 or 16) appends its row
				// count, for example "Select orders (12 records)". Several such children append
				// several counts.
				s = txtfmt?ObjName:Glb.HTMLEncode(ObjName, false, true);
				if (SubItem != null) {
					pos = SubItem.listIterator();
					while (pos.hasNext()) {
						p = (DTTItem)pos.next();
						if (p.ItemType == 16 || p.ItemType == 15)
							s += " (" + p.RecordCount + " records)" ;
					}
				}
				return s;

			case 14: return "end loop ("+(txtfmt?ObjValue.toString():Glb.HTMLEncode(ObjValue.toString()))+" loops)";
			case 18: return "end while ("+(txtfmt?ObjValue.toString():Glb.HTMLEncode(ObjValue.toString()))+" loops)";
			case 23: return "continue";
			case 28: return "end loop ("+(txtfmt?ObjValue.toString():Glb.HTMLEncode(ObjValue.toString()))+" loops)";

			case 48:
			case 50:
				// Messages show ObjType passed through IDL.Format with the mask "000", then a dash
				// and the description.
				return IDL.Format(new IDVariant(ObjType), new IDVariant("000"), null).toString() + " - " + (txtfmt?ObjDescription:Glb.HTMLEncode(ObjDescription, false, false).replaceAll(" ", "&nbsp;"));

			case 100:
				// For UI objects the first child's value is appended in brackets, blue in the HTML
				// form.
				s = Glb.HTMLEncode(ObjName);
				if (SubItem != null) {
					if (txtfmt)
						s+="     ["+((DTTItem)SubItem.getFirst()).ObjValue.stringValue()+"]";
					else
						s+="</span><span style=\"color:blue\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;[" + Glb.HTMLEncode(((DTTItem)SubItem.getFirst()).ObjValue.stringValue(),true) +"]";
				}
				return s;
				
			default: return (txtfmt?ObjName:Glb.HTMLEncode(ObjName));

		}

	} // GetName

	// -------------------------------------------------------------------------------------------------------------

	String GetTitle() {

		// Tooltip text. Types 8 and 10 get none because GetName already puts their description in
		// the label, and messages show their number and name instead of the description.
		switch (ItemType) {

			case 8:
			case 10:
				return "";

			case 48:
			case 50:
				return "MsgID = " + ObjType+" - "+Glb.HTMLEncode(ObjName, false, true);

			default: break;

		}
		return Glb.HTMLEncode(ObjDescription, false, true);

	} // GetTitle

	// -------------------------------------------------------------------------------------------------------------

	String GetNote(boolean flNullItem) {

		// Builds the markup for the note popup, which Render places inside a NoteTbl table; an
		// empty result means no note and no blue border. flNullItem adds a white-on-white style to
		// the query divs.
		String		s = "";
		String 		Colors = "";
		DTTItem 	p;
		ListIterator pos;

		if (flNullItem) Colors = " style=\"background-color:white;color:white\"";

		switch (ItemType) {

			case 1:
			case 3:
			case 12:
			case 17:
			case 24:
			case 25:

				// Calls, ifs, statements, loops, switches and cases list every child as a name =
				// value row.
				s = "";
				if (SubItem != null) {
					pos = SubItem.listIterator();
					while (pos.hasNext()) {
						p = (DTTItem)pos.next();
						s += "<tr><td>"+Glb.HTMLEncode(p.ObjName)+"</td><td> = "+Glb.HTMLEncode(p.ObjValue.toString(),true).replaceAll(" ", "&nbsp;")+"</td></tr>";
					}
				}
				return s;

			case 7:

				// Assignments show the old value first, then only the type-22 children.
				s = "<tr><td>Old Value = " + Glb.HTMLEncode(ObjValue.toString(),true).replaceAll(" ", "&nbsp;") + "</td></tr>";
				if (SubItem != null) {
					pos = SubItem.listIterator();
					while (pos.hasNext()) {
						p = (DTTItem)pos.next();
						if (p.ItemType == 22) s += "<tr><td>"+Glb.HTMLEncode(p.ObjName)+" = "+Glb.HTMLEncode(p.ObjValue.toString(),true).replaceAll(" ", "&nbsp;")+"</td></tr>";
					}
				}
				return s;
				
			case 10:

				s = "";
				if (SubItem != null) {
					pos = SubItem.listIterator();
					while (pos.hasNext()) {
						p = (DTTItem)pos.next();
						// Errors list only the values of their type-21 children.
						if (p.ItemType == 21) s += "<tr><td>"+Glb.HTMLEncode(p.ObjValue.toString(),true).replaceAll(" ", "&nbsp;")+"</td></tr>";
					}
				}
				return s;
				
			case 13:
			case 19:
			case 27:
				// For a query the SQL text comes first when present; otherwise SQL carried by a
				// record-set child is shown further down.
				if (ItemType == 19) {
					if (!ObjValue.toString().equals("")) s += ("<div class=\"SQL\"" + (flNullItem?Colors:"")+">" + Glb.HTMLEncode(ObjValue.toString(),true).replaceAll(" ", "&nbsp;") + "<br></div>");
				}

				if (SubItem != null) {
					pos = SubItem.listIterator();
					while (pos.hasNext()) {
						p = (DTTItem)pos.next();
						if (p.ItemType == 20) {
							// Changes the item itself: MsgType stays 2 after this call, so the
							// warning icon and the [WARN] tag of later output reflect a slow
							// query.
							MsgType = 2 ;
							s += "<div class=\"Warn\"" + (flNullItem?Colors:"")+">Query took too long to execute: " + p.ObjValue.toString()+" ms</div>";
						}
						if (p.ItemType == 21) s += "<div class=\"SQL\"" + (flNullItem?Colors:"")+">" + Glb.HTMLEncode(p.ObjName) + " = " + Glb.HTMLEncode(p.ObjValue.toString(),true).replaceAll(" ", "&nbsp;") + "</div>";
						if (p.ItemType == 22) s += "<div class=\"SQL\"" + (flNullItem?Colors:"")+">" + Glb.HTMLEncode(p.ObjName) + " = " + Glb.HTMLEncode(p.ObjValue.toString(),true).replaceAll(" ", "&nbsp;") + "</div>";
						if (p.ItemType == 16 || p.ItemType == 15) {
							if (ObjValue.toString().equals("") && !p.ObjValue.toString().equals("")) s += ("<div class=\"SQL\"" + (flNullItem?Colors:"")+">" + Glb.HTMLEncode(p.ObjValue.toString(),true).replaceAll(" ", "&nbsp;") + "<br></div>");
							if (p.ItemType == 16) s += "<div class=\"SQL\"" + (flNullItem?Colors:"")+">IMDB Data Source<br></div>";
							// A result table is drawn only when the record-set child has more than
							// one row item; a single row item gives no table.
							if (p.SubItem != null && p.SubItem.size() > 1) {
								s += "<table class=\"SQLTbl\""+(flNullItem?Colors:"")+">";
								for (int i=0; i<p.SubItem.size(); i++) {
									String rec = ((DTTItem)p.SubItem.get(i)).ObjValue.toString();
									if (rec.length() > 0) {
										// Each record is a list of fields ending in a section-sign
										// separator. The trailing separator is dropped so it adds
										// no empty last cell, and each &#167; left in the encoded
										// text then becomes a cell break.
										if (rec.charAt(rec.length()-1) == '\u00A7') rec = rec.substring(0,rec.length()-1);
									}
									rec = Glb.HTMLEncode(rec).replaceAll(" ", "&nbsp;");
									rec = rec.replaceAll("&#167;","</td><td>");
									s += "<tr><td>"+rec+"</td></tr>";
								}
								s += "</table>";
							}
						}
					}
				}
				return s;

			case 48:
			case 50:

				s = "";
				if (SubItem != null) {
					pos = SubItem.listIterator();
					while (pos.hasNext()) {
						p = (DTTItem)pos.next();
						if (p.ItemType == 21) s += "<tr><td>"+Glb.HTMLEncode(p.ObjName)+" = "+Glb.HTMLEncode(p.ObjValue.toString(),true).replaceAll(" ", "&nbsp;")+"</td></tr>";
						// Type-49 children show their name, plus " = value" only when the value is
						// non-empty.
						if (p.ItemType == 49) {
							s += "<tr><td>"+Glb.HTMLEncode(p.ObjName);
							if (!p.ObjValue.toString().equals("")) s += " = "+Glb.HTMLEncode(p.ObjValue.toString(),true);
							s += "</td></tr>";
						}
					}
				}
				return s;

			case 100:
				if (SubItem != null) {
					// UI objects choose a renderer by ObjType. Types 3 and 7 and any unlisted type
					// return an empty note, as does an object with no children.
					switch (ObjType) {
						case 1: s = RenderGenTrace(); break;
						case 2: s = RenderGenTrace(); break;
						case 4: s = RenderPanelTrace(); break;
						case 5: s = RenderTreeTrace(); break;
						case 6: s = RenderGenTrace(); break;
						case 8: s = RenderCmdTrace(); break;
						case 9: s = RenderCmdTrace(); break;
						case 10: s = RenderCmdTrace(); break;
						case 11: s = RenderCmdTrace(); break;
						case 12: s = RenderGenTrace(); break;
					}
				}
				return s;
				
		}

		return "";

	} // GetNote

	// -------------------------------------------------------------------------------------------------------------

	int Level() {

		// 0: Non printable
		// 1: Main tree
		// 2: Call proc
		// 3: If, loop, error, recur. break;
		// 4: Query
		// 5: Assign

		switch (ItemType) {

			// Ranks item kinds into the categories listed above; types not named in the switch,
			// including -1 and 100, return 0.
			case 0:
			case 10:
				return 1;

			case 1:
			case 2:
				return 2;

			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 9:
			case 11:
			case 13:
			case 14:
			case 17:
			case 18:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
				return 3;

			case 19:
			case 20:
				return 4;

			case 7:
			case 12:
				return 5;

		}

		return 0;

	}

	// -------------------------------------------------------------------------------------------------------------

	int FindBP(WebEntryPoint w, DTTItem i) {

		// Returns the 1-based position of the first breakpoint GUID in w.DTTObj.BreakPoints that
		// equals this item's GUID or any child's GUID, or 0 if none matches. Example: breakpoints
		// g1, g2, g3 and a child with GUID g2 give 2, which Colors turns into lightgreen.
		DTTItem	s;
		String	v;
		int		cbp = 0;
		ListIterator pos, pos1;

		pos = w.DTTObj.BreakPoints.listIterator();
		while (pos.hasNext()) {
			v = (String)pos.next(); cbp++;
			if (i.ObjGuid.equals(v)) return cbp;
			if (i.SubItem != null) {
				pos1 = i.SubItem.listIterator();
				while (pos1.hasNext()) {
					s = (DTTItem)pos1.next();
					if (s.ObjGuid.equals(v)) return cbp;
				}
			}
		}

		return 0;

	}

	// -------------------------------------------------------------------------------------------------------------

	String RenderGenTrace() {

		// One table row per child, chosen by the child's ObjType; children of other types produce
		// no row. A child marked by comparison gets its Colors background on the text cells.
		String s="", t="", ColorString="";
		ListIterator pos;
		DTTItem p;

		pos = SubItem.listIterator();
		while (pos.hasNext()) {
			p = (DTTItem)pos.next();
			ColorString="";
			if (p.ForceCbp != -1) ColorString = " style=\"background-color:"+Colors(p.ForceCbp)+"\"";
			switch (p.ObjType) {
				case 1:
				case 4:
				case 6:
				case 11:

					// These rows use this item's own object icon, not the child's.
					s += "<tr><td><img src=\"dttimg/"+GetObjIcon()+"\"></td><td"+ColorString+">";
					s += Glb.HTMLEncode(p.ObjName) + "</td><td"+ColorString+">= " + Glb.HTMLEncode(p.ObjValue.stringValue()) + "</td></tr>";

					// Handle selected page
					t = p.GetExtToken("PG",false);
					// A PG token in the child's description adds a Page Selected row holding the
					// rest of the description.
					if (!t.equals("")) s += "<tr class=\"TraceToken\"><td></td><td>Page Selected</td><td"+ColorString+">= "+t+"</td></tr>";
					break;

				case 2:
				case 3:

					s += "<tr><td><img src=\"dttimg/indic.gif\"></td><td"+ColorString+">";
					s += Glb.HTMLEncode(p.ObjName) + "</td><td"+ColorString+">= " + Glb.HTMLEncode(p.ObjValue.stringValue()) + "</td></tr>";
					break;

				case 5:

					s += "<tr><td><img src=\"dttimg/msg.gif\"></td><td"+ColorString+">";
					s += Glb.HTMLEncode(p.ObjName) + "</td><td"+ColorString+">= " + Glb.HTMLEncode(p.ObjValue.stringValue()) + "</td></tr>";
					break;

				case 14:

					s += "<tr><td><img src=\"dttimg/stop.gif\"></td><td"+ColorString+">";
					s += Glb.HTMLEncode(p.ObjName) + "</td><td"+ColorString+">= " + Glb.HTMLEncode(p.ObjValue.stringValue()) + "</td></tr>";
					break;

				case 15:

					s += "<tr class=\"TraceToken\"><td></td><td"+ColorString+">";
					s += Glb.HTMLEncode(p.ObjName) + "</td><td"+ColorString+">= " + Glb.HTMLEncode(p.ObjValue.stringValue()) + "</td></tr>";
					break;

			}

		}

		return s;

	}

	// -------------------------------------------------------------------------------------------------------------

	String RenderPanelTrace() {

		// Renders a panel in two passes over the children. The child with ObjType 7 carries the
		// panel settings and is read only in the first pass, and ObjType 8 children are fields.
		// rendermode starts at -1 and is fixed by the first field: 1 for absolute layout, 0 for
		// row layout.
		int numfields=0;
		String sstatus="", rowerrors="", r="";
		int nrd=0,tw=0,th=0;

		String s="", ss="";
		DTTItem p=null;
		int cf=0;
		String ColorString="";
		String ColorStringStyle="";
		ListIterator pos;
		int rendermode=-1;

		// Loop twice: first pass for general info and labels, second pass for data values
		for (int giro=0; giro<2; giro++) {

			pos = SubItem.listIterator();
			fields:
			while (pos.hasNext()) {
				p = (DTTItem)pos.next();
				ColorString="";
				ColorStringStyle="";
				if (p.ForceCbp != -1) {
					ColorString = "background-color:"+Colors(p.ForceCbp);
					ColorStringStyle = " style=\""+ColorString+"\"";
				}

				switch (p.ObjType) {

					case 7:

						// Render General properties taking info from first item (PANCTL item)
						if (giro == 0) {

							numfields = new IDVariant(p.GetExtToken("NF",true)).intValue();
							// Row count from the field count: 7 children with NF=3 give (7-1)/3 =
							// 2 rows, and NF missing or 0 gives 0 rows.
							nrd = numfields > 0 ? (SubItem.size()-1)/numfields : 0;

							new IDVariant(p.GetExtToken("LAY",true)).intValue();
							boolean canupdate = new IDVariant(p.GetExtToken("U",true)).intValue() != 0;
							boolean candelete = new IDVariant(p.GetExtToken("D",true)).intValue() != 0;
							boolean caninsert = new IDVariant(p.GetExtToken("I",true)).intValue() != 0;
							boolean canselect = new IDVariant(p.GetExtToken("S",true)).intValue() != 0;
							boolean locked = new IDVariant(p.GetExtToken("L",true)).intValue() != 0;
							// Panel status 0 to 3 maps to NONE, QBE, DATA or UPDATED; any other
							// value leaves the status text empty.
							int pstatus = new IDVariant(p.GetExtToken("ST",true)).intValue();
							int totalrows = new IDVariant(p.GetExtToken("NR",true)).intValue();
							int AttR = new IDVariant(p.GetExtToken("AR",true)).intValue();
							int ap = new IDVariant(p.GetExtToken("AP",true)).intValue();
							int ppage = new IDVariant(p.GetExtToken("PG",true)).intValue();
							int Visible = new IDVariant(p.GetExtToken("V",true)).intValue();
							int Collapsed = new IDVariant(p.GetExtToken("C",true)).intValue();
							rowerrors = p.GetExtToken("ERR",false);
							tw = new IDVariant(p.GetExtToken("TW",true)).intValue();
							th = new IDVariant(p.GetExtToken("TH",true)).intValue();

							switch (pstatus) {
								case 0: sstatus="NONE"; break;
								case 1: sstatus="QBE"; break;
								case 2: sstatus="DATA"; break;
								case 3: sstatus="UPDATED"; break;
							}

							s += "<tr><td><img src=\"dttimg/panel.gif\"></td><td colspan=2"+ColorStringStyle+">";
							s += Glb.HTMLEncode(p.ObjValue.stringValue()) + "</td></tr>";

							// Read Only is shown only when update, insert and delete are all off;
							// otherwise each disabled right gets its own row.
							if (!canupdate && !caninsert && !candelete)
								s += "<tr><td></td><td"+ColorStringStyle+">Read Only</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;TRUE</td></tr>";
							else {
								if (!canupdate)
									s += "<tr><td></td><td"+ColorStringStyle+">Can Update</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;FALSE</td></tr>";
								if (!caninsert)
									s += "<tr><td></td><td"+ColorStringStyle+">Can Insert</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;FALSE</td></tr>";
								if (!candelete)
									s += "<tr><td></td><td"+ColorStringStyle+">Can Delete</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;FALSE</td></tr>";
								if (!canselect)
									s += "<tr><td></td><td"+ColorStringStyle+">Can Select</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;FALSE</td></tr>";
							}
							if (locked) s += "<tr><td></td><td"+ColorStringStyle+">Locked</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;TRUE</td></tr>";
							s += "<tr><td></td><td"+ColorStringStyle+">Status</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;"+sstatus+"</td></tr>";
							s += "<tr><td></td><td"+ColorStringStyle+">Num. Rows</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;"+totalrows+"</td></tr>";
							s += "<tr><td></td><td"+ColorStringStyle+">Actual Pos.</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;"+ap+"</td></tr>";
							// Selected row and page are stored 0-based and shown 1-based, so AR=0
							// prints 1.
							s += "<tr><td></td><td"+ColorStringStyle+">Selected Row</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;"+(AttR+1)+"</td></tr>";
							s += "<tr><td></td><td"+ColorStringStyle+">Selected Page</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;"+(ppage+1)+"</td></tr>";
							if (Visible==0) s += "<tr><td></td><td"+ColorStringStyle+">Visible</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;FALSE</td></tr>";
							if (Collapsed!=0) s += "<tr><td></td><td"+ColorStringStyle+">Collapsed</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;TRUE</td></tr>";

							int c=0;
							// Splits the ERR token on section signs and numbers the rows from 1,
							// skipping empty pieces but still counting them. Example: "a§§b§"
							// gives Error Row 1 a and Error Row 3 b. Text after the last separator
							// is not shown, because the loop stops when no separator is left.
							while (!rowerrors.equals("")) {
								c++;
								int pp = rowerrors.indexOf("\u00A7");
								if (pp == -1) break;
								r = rowerrors.substring(0,pp);
								rowerrors = rowerrors.substring(pp+1);
								if (!r.equals("")) s += ("<tr><td></td><td"+ColorStringStyle+">Error Row "+c+"</td><td class=\"TraceToken\""+ColorStringStyle+">&nbsp;"+Glb.HTMLEncode(r)+"</td></tr>") ;
							}
							
						}
						break;

					case 8:

						// Determine render mode
						if (rendermode == -1) {
							// The mode is fixed by the first field seen: a position token X= means
							// an absolute layout div sized by the panel's TW and TH tokens.
							if (p.ObjDescription.indexOf("X=") != -1) {
								rendermode = 1;
								s += "<tr><td colspan=3><br><div class=\"pantrc\" style=\"width:"+tw+"px;height:"+th+"px\">";
							}
							else {
								rendermode = 0;
								// In row layout the outer table is opened only for more than one
								// row; a single row is listed as plain note rows.
								if (nrd > 1) s += "<tr><td colspan=3><br><table cellpadding=3px cellspacing=0px style=\"border-collapse:collapse\">";
							}
						}

						// Get some info required both for single and multiple rows mode
						boolean en = new IDVariant(p.GetExtToken("E",true)).intValue() != 0;
						boolean vis = new IDVariant(p.GetExtToken("V",true)).intValue() != 0;
						boolean pres = new IDVariant(p.GetExtToken("P",true)).intValue() != 0;
						int vs = new IDVariant(p.GetExtToken("VS",true)).intValue();
						int pi = new IDVariant(p.GetExtToken("PI",true)).intValue();
						r = p.GetExtToken("ERR",false);

						// *** RENDER ABSOLUTE MODE ***
						if (rendermode == 1) {

							if (giro == 0) {
								// In absolute layout the first pass draws only fields that are
								// visible and present, as positioned divs; a header div is added
								// when its width and height are both nonzero.
								if (vis && pres) {

									int x = new IDVariant(p.GetExtToken("X",true)).intValue();
									int y = new IDVariant(p.GetExtToken("Y",true)).intValue();
									int w = new IDVariant(p.GetExtToken("W",true)).intValue();
									int h = new IDVariant(p.GetExtToken("H",true)).intValue();
									int xh = new IDVariant(p.GetExtToken("HX",true)).intValue();
									int yh = new IDVariant(p.GetExtToken("HY",true)).intValue();
									int wh = new IDVariant(p.GetExtToken("HW",true)).intValue();
									int hh = new IDVariant(p.GetExtToken("HH",true)).intValue();

									if (wh != 0 && hh != 0) {
										s += "<div class=\"panhdr\" style=\"left:"+xh+"px;top:"+yh+"px;width:"+wh+"px;height:"+hh+"px;"+ColorString+"\">";
										s += Glb.HTMLEncode(p.ObjName) + "</div>";
									}

									// The class suffix is npf for normal fields, dpf when
									// disabled, lpf when PI is positive and spf when PI is -1. The
									// PI tests come later and so override the disabled one, and a
									// PI of -1 shows the field name instead of its value.
									ss = "npf";
									if (!en) ss="dpf";
									if (pi > 0) ss="lpf";
									if (pi == -1) ss="spf";

									s += "<div title=\""+Glb.HTMLEncode(r)+"\" class=\"pan"+ss+"\" style=\"left:"+x+"px;top:"+y+"px;width:"+w+"px;height:"+h+"px;"+ColorString+"\">";
									s += Glb.HTMLEncode(pi==-1?p.ObjName:p.ObjValue.stringValue())+"</div>";

								}
							}
							else {
								// The second pass lists only the fields the layout skipped, hidden
								// or not present, as ordinary rows under the layout div.
								if (vis && pres) continue;
								ss = "pfldhid";
								s += "<tr><td"+ColorStringStyle+"><img src=\"dttimg/"+ss+".gif\"></td><td"+(!en?" class=\"DisPFld\"":"")+ColorStringStyle+">"+Glb.HTMLEncode(p.ObjName)+"</td><td"+ColorStringStyle+">";
								s += Glb.HTMLEncode(p.ObjValue.stringValue()) + "</td></tr>";
								if (!r.equals("")) s += ("<tr class=\"TraceToken\"><td></td><td>Error</td><td>&nbsp;"+Glb.HTMLEncode(r)+"</td></tr>") ;
							}

							// continue moves straight to the next child, so absolute mode never
							// reaches the row-layout code below.
							continue;

						}
						// *** RENDER SINGLE ROW MODE ***
						else if (nrd == 1) {

							// Render item
							ss = "pfield";
							// In single-row mode each field becomes one note row in the first
							// pass; hidden or absent fields get the hidden icon whatever their PI.
							if (pi > 0) ss = "pfldlook";
							if (pi == -1) ss = "pfldstat";
							if (!vis || !pres) ss = "pfldhid";

							s += "<tr><td><img src=\"dttimg/"+ss+".gif\"></td><td"+(!en?" class=\"DisPFld\"":"")+ColorStringStyle+">"+Glb.HTMLEncode(p.ObjName)+"</td><td"+ColorStringStyle+">";
							s += Glb.HTMLEncode(p.ObjValue.stringValue()) + "</td></tr>";
							if (!r.equals("")) s += ("<tr class=\"TraceToken\"><td></td><td>Error</td><td>&nbsp;"+Glb.HTMLEncode(r)+"</td></tr>") ;

							continue;
						}						
						// *** RENDER MULTIPLE ROWS MODE ***
						else {

							ss = "npf";
							if (!en) ss="dpf";
							if (pi > 0) ss="lpf";
							if (pi == -1) ss="spf";
							if (!vis || !pres) ss = "hpf";

							// cf counts the cells of the current row and starts a new table row at
							// 0. It is shared by both passes and is 0 again when the header pass
							// stops.
							if (cf == 0) s += "<tr>";
							
							if (giro == 0) {
								s += "<td class=\""+ss+"h\">"+Glb.HTMLEncode(p.ObjName)+"</td>";
							}
							else {
								s += ("<td class=\""+ss+"\" title=\""+Glb.HTMLEncode(r)+"\">"+ Glb.HTMLEncode(p.ObjValue.stringValue())+"</td>");
							}

							// Example with NF=3 and 7 children: the first pass writes 3 name cells
							// and then leaves the loop; the second pass writes 6 value cells in 2
							// rows.
							if (++cf == numfields) {
								cf = 0;
								s += "</tr>"; 
								// Header row is complete: stop the first pass
								if (giro == 0) break fields;
							}

						}
						break;

				} // switch (ObjType)

			} // While

			// Handle last row
			if (rendermode == 0 && nrd == 1) return s;
			// Single-row mode returned at the end of the first pass. Row layout closes its table
			// after the values pass, and absolute layout closes its div after the first pass so
			// hidden fields follow it as rows.
			if (rendermode == 0 && giro == 1) s += "</table></td></tr>";
			if (rendermode == 1 && giro == 0) s += "</div></td></tr>";
			
		} // For

		return s;

	} // RenderPanelTrace

	// -------------------------------------------------------------------------------------------------------------

	String RenderTreeTrace() {

		// Lists a tree object and its nodes. Node rows (ObjType 10) are indented 16 pixels per L
		// level and get the selnode class when S is 1; the tree row (ObjType 9) shows HIDDEN or
		// DISABLED from its V and E tokens.
		String s="", st="";
		ListIterator pos;
		DTTItem p;
		String ColorString="";

		pos = SubItem.listIterator();
		while (pos.hasNext()) {
			p = (DTTItem)pos.next();
			ColorString="";
			if (p.ForceCbp != -1) ColorString = " style=\"background-color:"+Colors(p.ForceCbp)+"\"";
			switch (p.ObjType) {
				case 10:

					// Get item info
					int l = new IDVariant(p.GetExtToken("L",true)).intValue();
					// Example: L=2 gives a 32-pixel spacer before the node text.
					int sel = new IDVariant(p.GetExtToken("S",true)).intValue();

					// Render item
					s+="<tr class=\"treetrc\"><td></td><td " + (sel == 1?"class=\"selnode\"":"") + ColorString+"><span style=\"width:" + l*16 + "\"></span>";
					s += Glb.HTMLEncode(p.ObjValue.stringValue()) + "</td><td></td></tr>";
					break;

				case 9:

					// Get info
					boolean en = new IDVariant(p.GetExtToken("E",true)).intValue() != 0;
					boolean vis = new IDVariant(p.GetExtToken("V",true)).intValue() != 0;

					// Render item
					if (!vis) st="&nbsp;HIDDEN";
					else if (!en) st="&nbsp;DISABLED";
					s += "<tr><td><img src=\"dttimg/tree.gif\"></td><td"+ColorString+">";
					s += Glb.HTMLEncode(p.ObjValue.stringValue()) + "</td><td class=\"TraceToken\""+ColorString+">"+st+"</td></tr>";
					break;

			}

		} // While SubItem

		return s;

	} // RenderTreeTrace

	// -------------------------------------------------------------------------------------------------------------

	String RenderCmdTrace() {

		// Lists only the command sets (ObjType 12) and commands (ObjType 13) that are hidden or
		// disabled. Children that are both enabled and visible are skipped, and hidden wins over
		// disabled in the status text.
		String s="", st="";
		ListIterator pos;
		DTTItem p;
		String ColorString="";

		pos = SubItem.listIterator();
		while (pos.hasNext()) {
			p = (DTTItem)pos.next();
			ColorString="";
			if (p.ForceCbp != -1) ColorString = " style=\"background-color:"+Colors(p.ForceCbp)+"\"";
			boolean en = new IDVariant(p.GetExtToken("E",true)).intValue() != 0;
			boolean vis = new IDVariant(p.GetExtToken("V",true)).intValue() != 0;
			if (!vis) st="HIDDEN";
			else if (!en) st="DISABLED";
			if (en && vis) continue;
			switch (p.ObjType) {

				case 12:
					s += "<tr><td><img src=\"dttimg/cmdset.gif\"></td><td"+ColorString+">";
					s += Glb.HTMLEncode(p.ObjValue.stringValue()) + "</td><td class=\"TraceToken\""+ColorString+">&nbsp;"+st+"</td></tr>";
					break;

				case 13:
					s += "<tr><td><img src=\"dttimg/command.gif\"></td><td"+ColorString+">";
					s += Glb.HTMLEncode(p.ObjValue.stringValue()) + "</td><td class=\"TraceToken\""+ColorString+">&nbsp;"+st+"</td></tr>";
					break;

			}

		}

		return s;

	} // RenderCmdTrace

	// -------------------------------------------------------------------------------------------------------------

	String GetExtToken(String tk, boolean sep) {

		// Returns the value after "tk=" at its first occurrence in ObjDescription, or an empty
		// string if there is none. With sep the value ends at the next space; without it the value
		// runs to the end. Example: with "NF=3 LAY=1 ERR=a b", NF gives "3" and ERR with sep false
		// gives "a b".
		int p2=-1;
		int p=ObjDescription.indexOf(tk+"=");

		if (p != -1) {

			if (sep) p2 = ObjDescription.indexOf(" ",p);
			if (p2 == -1) p2=ObjDescription.length();
			// The value starts just past the key and the equals sign, hence the extra 1.
			return ObjDescription.substring(p+tk.length()+1,p2);

		}

		return "";

	} // GetExtToken

	// -------------------------------------------------------------------------------------------------------------

	int Val(String ValStr) {
		try {
			// Parses a decimal integer; any failure, including a null or non-numeric string, gives
			// 0.
			return new Integer(ValStr).intValue();
		}
		catch (Exception e) {
			return 0;
		}
	}

	// -------------------------------------------------------------------------------------------------------------

	void SaveToDB(DTTEngine ParentEngine, DTTRequest ParentRequest, DTTItem ParentItem) throws SQLException {

		// Inserts this item and then its subtree through the engine's prepared statements. Parents
		// must be written first, because each child stores its parent's ItemID.
		DTTItem it;
		ListIterator pos;
		IDCachedRowSet	RS;

		// Nothing is stored without a positive request id, and that includes the children.
		if (ParentRequest.RequestID < 1) return;

		// Save current item
		ParentEngine.SQLItemInsert.ClearParameters();
		ParentEngine.SQLItemInsert.AddParameter(new IDVariant(IndLevel));
		ParentEngine.SQLItemInsert.AddParameter(new IDVariant(ItemType));
		ParentEngine.SQLItemInsert.AddParameter(new IDVariant(MsgType));
		ParentEngine.SQLItemInsert.AddParameter(new IDVariant(ObjGuid));
		ParentEngine.SQLItemInsert.AddParameter(new IDVariant(ObjType));
		// Name, description and value are cut to their first 250 characters before being bound.
		ParentEngine.SQLItemInsert.AddParameter(new IDVariant(ObjName.length() > 250?ObjName.substring(0, 250):ObjName));
		ParentEngine.SQLItemInsert.AddParameter(new IDVariant(ObjDescription.length() > 250?ObjDescription.substring(0, 250):ObjDescription));
		ParentEngine.SQLItemInsert.AddParameter(new IDVariant(ObjValue.toString().length() > 250?ObjValue.toString().substring(0, 250):ObjValue.toString()));
		ParentEngine.SQLItemInsert.AddParameter(new IDVariant(RecordCount));
		ParentEngine.SQLItemInsert.AddParameter(new IDVariant(TickCount));
		// Top-level items bind an empty variant as the parent key.
		if (ParentItem == null) ParentEngine.SQLItemInsert.AddParameter(new IDVariant());
		else ParentEngine.SQLItemInsert.AddParameter(new IDVariant(ParentItem.ItemID));
		ParentEngine.SQLItemInsert.AddParameter(new IDVariant(ParentRequest.RequestID));
		ParentEngine.DB.ExecuteIDPS(ParentEngine.SQLItemInsert, false);

		// Process sub items
		if (SubItem != null) {

			// Retrieve current ItemID
			RS = ParentEngine.DB.ExecuteIDPS(ParentEngine.SQLGetItemID, true);
			// The key of the row just inserted is read before any child is inserted, since a child
			// insert would make a later read refer to the child row.
			if (!RS.EOF()) RS.MoveFirst();
			// Column 1 of the result becomes this item's ItemID, which every child below binds as
			// its parent key.
			ItemID = RS.Get(1).intValue();

			// Save all sub items
			pos = SubItem.listIterator();
			while (pos.hasNext()) {
				it = (DTTItem)pos.next();
				it.SaveToDB(ParentEngine, ParentRequest, this);
			}

		}

	}

	// -------------------------------------------------------------------------------------------------------------

	void LoadFromDB(DTTEngine ParentEngine, DTTRequest ParentRequest, DTTItem Parent, IDCachedRowSet RS) throws SQLException {

		// Fills this item from the current row of RS, then loads and recursively fills its
		// children. The caller positions RS and advances it, and this method only moves its own
		// child result set.
		DTTItem it;
		IDCachedRowSet ItemRS;

		// Load item values
		IndLevel = RS.Get(2).intValue();
		ItemType = RS.Get(3).intValue();
		MsgType = RS.Get(4).intValue();
		ObjGuid = RS.Get(5).stringValue();
		ObjType = RS.Get(6).intValue();
		ObjName = RS.Get(7).stringValue();
		ObjDescription = RS.Get(8).stringValue();
		ObjValue = RS.Get(9);
		RecordCount = RS.Get(10).intValue();
		TickCount = RS.Get(11).intValue();

		// Load sub items
		ParentEngine.SQLSubItemLoad.ClearParameters();
		ParentEngine.SQLSubItemLoad.AddParameter(new IDVariant(ParentRequest.ID));
		// Column 1 is this row's key, used to select the rows that name it as parent.
		ParentEngine.SQLSubItemLoad.AddParameter(RS.Get(1));
		ItemRS = ParentEngine.DB.ExecuteIDPS(ParentEngine.SQLSubItemLoad, true);
		if (!ItemRS.EOF()) ItemRS.MoveFirst();
		// SubItem stays null when no child row comes back, matching the null-means-none rule.
		if (ItemRS.RecordCount() > 0) {
			SubItem = new LinkedList();
			while (!ItemRS.EOF()) {
				it = new DTTItem();
				it.LoadFromDB(ParentEngine, ParentRequest, this, ItemRS);
				SubItem.add(it);
				ItemRS.MoveNext();
			}
		}

	}

	// -------------------------------------------------------------------------------------------------------------

	void TakeSnapshot(Document XMLdoc, Element XMLtopel) {

		// Appends an Item element with this item's fields as attributes, then a HelpItem child if
		// present, then one nested Item per child in order. ItemID, ForceCbp, Visible, Collect and
		// the totals are not written.
		DTTItem it;
		ListIterator pos;

		// Store current item
		Element XMLel = XMLdoc.createElement("Item");
		XMLtopel.appendChild(XMLel);
		XMLel.setAttribute("Level", IndLevel+"");
		XMLel.setAttribute("Type", ItemType+"");
		XMLel.setAttribute("MsgType", MsgType+"");
		XMLel.setAttribute("Guid", ObjGuid);
		XMLel.setAttribute("ObjType", ObjType+"");
		XMLel.setAttribute("Name", ObjName);
		XMLel.setAttribute("Description", ObjDescription);
		XMLel.setAttribute("Value", ObjValue.stringValue());
		XMLel.setAttribute("RecordCount", RecordCount+"");
		// TickCount is stored under the attribute name Elapsed, which LoadSnapshot reads back.
		XMLel.setAttribute("Elapsed", TickCount+"");

		// Store help item
		if (HelpItem != null) HelpItem.TakeSnapshot(XMLdoc, XMLel, "HelpItem");

		// Process sub items
		if (SubItem != null) {

			// Save all sub items
			pos = SubItem.listIterator();
			while (pos.hasNext()) {
				it = (DTTItem)pos.next();
				it.TakeSnapshot(XMLdoc, XMLel);
			}

		}

	}

	// -------------------------------------------------------------------------------------------------------------

	void LoadSnapshot(Element XMLtopel, DTTItem Parent) {

		// Rebuilds this item from an Item element written by TakeSnapshot, recursing into nested
		// Item elements.
		DTTItem it;
		Node XMLel;

		// Load item values
		IndLevel = new IDVariant(XMLtopel.getAttribute("Level")).intValue();
		ItemType = new IDVariant(XMLtopel.getAttribute("Type")).intValue();
		MsgType = new IDVariant(XMLtopel.getAttribute("MsgType")).intValue();
		ObjGuid = XMLtopel.getAttribute("Guid");
		ObjType = new IDVariant(XMLtopel.getAttribute("ObjType")).intValue();
		ObjName = XMLtopel.getAttribute("Name");
		ObjDescription = XMLtopel.getAttribute("Description");
		ObjValue = new IDVariant(XMLtopel.getAttribute("Value"));
		RecordCount = new IDVariant(XMLtopel.getAttribute("RecordCount")).intValue();
		TickCount = new IDVariant(XMLtopel.getAttribute("Elapsed")).intValue();

		// Load sub items
		if (XMLtopel.getChildNodes().getLength() > 0) {

			// The list is created whenever the element has any child node, text included, and is
			// set back to null below if no Item was found.
			SubItem = new LinkedList();

			for (int i=0;i<XMLtopel.getChildNodes().getLength();i++) {

				XMLel = XMLtopel.getChildNodes().item(i);
				// Whitespace text between elements is skipped, so only element children are read.
				if (XMLel.getNodeType() != Node.ELEMENT_NODE) continue;

				// Load help item
				if (XMLel.getNodeName().equals("HelpItem")) {
					HelpItem = new DTTHelpItem();
					HelpItem.LoadSnapshot((Element)XMLel);
				}

				// Load sub item
				else if (XMLel.getNodeName().equals("Item")) {
					it = new DTTItem();
					it.LoadSnapshot((Element)XMLel, this);
					SubItem.add(it);
				}

			}
			// An element holding only a HelpItem or text keeps SubItem null, as the rest of the
			// class expects.
			if (SubItem.size() == 0) SubItem = null;

		}

	}

	// -------------------------------------------------------------------------------------------------------------

	String RenderTestCode(DTTEngine Engine, WebEntryPoint w) {

		// Emits one JavaScript replay statement, ending in CRLF, for a recorded step; items of any
		// type other than 200 give an empty string.
		if (ItemType != 200) return "";

		// Render step code
		String s = "", spar="";
		// A non-empty value whose Type is nonzero is appended to the GUID with a dash, so GUID g
		// and value 2 target "g-2".
		if (ObjValue.Type != 0 && ObjValue.stringValue().length()>0) spar = "-"+ObjValue.stringValue();
		switch (ObjType) {
			// Action 1 sets a value using the name; action 40 sets the description on the GUID
			// plus the suffix, and unlisted actions click that target.
			case 1: s += "    SetObjectValue('"+ObjGuid+"'," + Glb.JSEncode(ObjName) +");\r\n"; break;
			case 2: s += "    ClickObject('LOGIN');\r\n"; break;
			case 40: s += "    SetObjectValue(" + Glb.JSEncode(ObjGuid + spar) + "," + Glb.JSEncode(ObjDescription) + ");\r\n"; break;
			case 86: s += "    ClickObject('LOGOFF');\r\n"; break;
			case 87: {
				s += "    EndReplay();\r\n";
				// The end step chains to the next test session when one is set, adding -H while
				// help generation is active; otherwise the window closes only if no error messages
				// were collected.
				if (Engine.NextSessionID != -1) {
					s += "    document.getElementById('stepname').innerHTML = 'Loading next test...';\r\n";
               s += "    var NextURL = '"+w.UrlFor(Glb.ITEM_TEST,"CP", true)+"' + RunMode + '"+Engine.NextSessionID+(Engine.HelpGenerationActive?"-H":"")+"';\r\n";
               s += "    document.location.assign(NextURL);\r\n";
				}
				else s += "    if (ErrorMessages.length == 0) top.window.close();\r\n";
				break;
			}
			default: s += "    ClickObject(" + Glb.JSEncode(ObjGuid + spar) + ");\r\n";
		}

		return s;

	}

	// -------------------------------------------------------------------------------------------------------------

	boolean IsPrintable() {
		// Enter-if, separator (-1) and replay (200) items are excluded from printing; every other
		// type counts as printable.
		if (ItemType == 4 ||
			ItemType == -1 ||
			ItemType == 200) return false;
		return true;
	}

	// -------------------------------------------------------------------------------------------------------------

	public boolean Equals(DTTItem chkit) {

		// Shallow identity test on type, GUID and object kind only; names, values and children are
		// not compared.
		if (ItemType != chkit.ItemType) return false;
		if (!ObjGuid.equals(chkit.ObjGuid)) return false;
		if (ObjType != chkit.ObjType) return false;

		return true;

	}

	// -------------------------------------------------------------------------------------------------------------

	boolean IsReallyTheSame(DTTItem chkit) {

		// Deep comparison used after Equals-style matching. It returns false on the first
		// structural difference, such as a different type or child count, but marks every
		// mismatching child pair with ForceCbp 1 and keeps going, so both trees carry highlights
		// for Render.
		DTTItem	it,cit,subit,subcit;
		boolean Result = true;

		// A -1 entry on either side matches anything.
		if (ItemType == -1 || chkit.ItemType == -1) return true;

		if (ItemType != chkit.ItemType) return false;
		if (!ObjGuid.equals(chkit.ObjGuid)) return false;
		if (ObjType != chkit.ObjType) return false;

		switch (ItemType) {

			case 1:
			case 3:
			case 12:
			case 17:

				// The ObjType test repeats the check made above it.
				if (!(ObjName.equals(chkit.ObjName) && ObjValue.equals(chkit.ObjValue) && ObjType == chkit.ObjType)) return false;
				// One side having children and the other not is a structural difference and
				// returns at once.
				if (!((SubItem==null)==(chkit.SubItem==null))) return false;
				if (SubItem != null) {

					if (SubItem.size() != chkit.SubItem.size()) return false;
					for (int i=0; i<SubItem.size(); i++) {
						it = (DTTItem)SubItem.get(i);
						cit = (DTTItem)chkit.SubItem.get(i);
						// Each child pair must agree on type, name and value.
						if (it.ItemType != cit.ItemType || !it.ObjName.equals(cit.ObjName) || !it.ObjValue.equals(cit.ObjValue)) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
					}

				}
				break;

			case 7:

				if (!(ObjName.equals(chkit.ObjName) && ObjValue.equals(chkit.ObjValue))) return false;
				if (!((SubItem==null)==(chkit.SubItem==null))) return false;
				if (SubItem != null) {

					if (SubItem.size() != chkit.SubItem.size()) return false;
					for (int i=0; i<SubItem.size(); i++) {
						it = (DTTItem)SubItem.get(i);
						cit = (DTTItem)chkit.SubItem.get(i);
						// For assignments, type-22 children must also agree on name and value;
						// other child types are compared by type only.
						if (it.ItemType != cit.ItemType) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
						if (it.ItemType == 22 && (!it.ObjName.equals(cit.ObjName) || !it.ObjValue.equals(cit.ObjValue))) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
					}

				}
				break;

			case 10:

				// Errors fall through into the return and message checks below, so they also
				// compare value, object kind, description and children.
				if (!(ObjName.equals(chkit.ObjName) && ObjValue.equals(chkit.ObjValue))) return false;
				// No break here (same for case 11)

			case 11:

				if (!ObjValue.equals(chkit.ObjValue)) return false;
				// No break here (same for case 48, 50)

			case 48:
			case 50:

				// Messages compare name, value, kind and description, then type-21 and type-49
				// children by name and value.
				if (!(ObjName.equals(chkit.ObjName) && ObjValue.equals(chkit.ObjValue))) return false;
				if (ObjType != chkit.ObjType) return false;
				if (!ObjDescription.equals(chkit.ObjDescription)) return false;
				if (!((SubItem==null)==(chkit.SubItem==null))) return false;
				if (SubItem != null) {

					if (SubItem.size() != chkit.SubItem.size()) return false;
					for (int i=0; i<SubItem.size(); i++) {
						it = (DTTItem)SubItem.get(i);
						cit = (DTTItem)chkit.SubItem.get(i);
						if (it.ItemType != cit.ItemType) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
						if ((it.ItemType == 21 || it.ItemType == 49) && (!it.ObjName.equals(cit.ObjName) || !it.ObjValue.equals(cit.ObjValue))) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
					}

				}
				break;

			case 13:
			case 19:

				if (!ObjValue.equals(chkit.ObjValue)) return false;
				if (ObjType != chkit.ObjType) return false;
				if (!((SubItem==null)==(chkit.SubItem==null))) return false;
				if (SubItem != null) {

					if (SubItem.size() != chkit.SubItem.size()) return false;
					for (int i=0; i<SubItem.size(); i++) {
						it = (DTTItem)SubItem.get(i);
						cit = (DTTItem)chkit.SubItem.get(i);
						if (it.ItemType != cit.ItemType) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
						// For a loop, only the first child's value is compared regardless of its
						// type.
						if (ItemType == 13 && i == 0 && !it.ObjValue.equals(cit.ObjValue)) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
						if (it.ItemType == 20 && !it.ObjValue.equals(cit.ObjValue)) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
						if (it.ItemType == 21 && (!it.ObjName.equals(cit.ObjName) || !it.ObjValue.equals(cit.ObjValue))) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
						if (it.ItemType == 22 && (!it.ObjName.equals(cit.ObjName) || !it.ObjValue.equals(cit.ObjValue))) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
						// Record-set children compare their value and their row lists. A different
						// row count marks the pair and returns false at once; otherwise each
						// differing row is marked.
						if (it.ItemType == 16 || it.ItemType == 15) {
							if (!(it.ObjValue.equals(cit.ObjValue))) {
								it.ForceCbp = 1;
								cit.ForceCbp = 1;
								Result = false;
							}
							if (!((it.SubItem==null)==(cit.SubItem==null))) {
								it.ForceCbp = 1;
								cit.ForceCbp = 1;
								Result = false;
							}
							if (it.SubItem != null) {
								if (it.SubItem.size() != cit.SubItem.size()) {
									it.ForceCbp = 1;
									cit.ForceCbp = 1;
									return false;
								}
								for (int j=0; j<it.SubItem.size(); j++) {
									subit = (DTTItem)it.SubItem.get(j);
									subcit = (DTTItem)cit.SubItem.get(j);
									if (!subit.ObjValue.equals(subcit.ObjValue)) {
										subit.ForceCbp = 1;
										subcit.ForceCbp = 1;
										Result = false;
									}
								}
							}
						}
					}

				}
				break;

			// UI objects delegate to a comparer chosen by ObjType; unlisted kinds only check that
			// both sides have or lack children.
			case 100:
				if (!((SubItem==null)==(chkit.SubItem==null))) return false;
				if (SubItem != null) {
					switch (ObjType) {
						case 1: if (!IsReallyTheSameGen(chkit)) return false ; break;
						case 2: if (!IsReallyTheSameGen(chkit)) return false ; break;
						case 4: if (!IsReallyTheSamePanel(chkit)) return false ; break;
						case 5: if (!IsReallyTheSameTree(chkit)) return false ; break;
						case 6: if (!IsReallyTheSameGen(chkit)) return false ; break;
						case 8: if (!IsReallyTheSameCmd(chkit)) return false ; break;
						case 9: if (!IsReallyTheSameCmd(chkit)) return false ; break;
						case 10: if (!IsReallyTheSameCmd(chkit)) return false ; break;
						case 11: if (!IsReallyTheSameCmd(chkit)) return false ; break;
						case 12: if (!IsReallyTheSameGen(chkit)) return false ; break;
					}

				}
				break;

		}

		return Result;

	}

	// -------------------------------------------------------------------------------------------------------------

	boolean IsReallyTheSameGen(DTTItem chkit) {

		// Compares general UI object children pairwise. ObjTypes 1, 4, 6 and 11 must agree on
		// name, value and description; 2, 3, 5, 14 and 15 on name and value; others only on
		// ObjType.
		DTTItem it, cit;
		boolean Result = true;

		if (!((SubItem==null)==(chkit.SubItem==null))) return false;
		if (SubItem != null) {

			if (SubItem.size() != chkit.SubItem.size()) return false;
			for (int i=0; i<SubItem.size(); i++) {
				it = (DTTItem)SubItem.get(i);
				cit = (DTTItem)chkit.SubItem.get(i);
				if (it.ObjType != cit.ObjType) {
					it.ForceCbp = 1;
					cit.ForceCbp = 1;
						Result = false;
				}
				// The switch uses this side's ObjType even after a kind mismatch has been marked.
				switch (it.ObjType) {
					case 1:
					case 4:
					case 6:
					case 11:

						if (!(it.ObjName.equals(cit.ObjName) && it.ObjValue.equals(cit.ObjValue) && it.ObjDescription.equals(cit.ObjDescription))) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
						break;

					case 2:
					case 3:
					case 5:
					case 14:
					case 15:

						if (!(it.ObjName.equals(cit.ObjName) && it.ObjValue.equals(cit.ObjValue))) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
						break;

				} // Switch

			}

		}

		return Result;

	}

	// -------------------------------------------------------------------------------------------------------------

	boolean IsReallyTheSameTree(DTTItem chkit) {

		// Compares tree children pairwise. The tree entry (9) compares only its description, and
		// nodes (10) compare description and label value.
		DTTItem it, cit;
		boolean Result = true;

		if (!((SubItem==null)==(chkit.SubItem==null))) return false;
		if (SubItem != null) {

			if (SubItem.size() != chkit.SubItem.size()) return false;
			for (int i=0; i<SubItem.size(); i++) {
				it = (DTTItem)SubItem.get(i);
				cit = (DTTItem)chkit.SubItem.get(i);
				if (it.ObjType != cit.ObjType) {
					it.ForceCbp = 1;
					cit.ForceCbp = 1;
						Result = false;
				}
				switch (it.ObjType) {

					case 9:

						if (!it.ObjDescription.equals(cit.ObjDescription)) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
						break;
						
					case 10:

						// Compare only labels and indentation
						if (!(it.ObjDescription.equals(cit.ObjDescription) && it.ObjValue.equals(cit.ObjValue))) {
							it.ForceCbp = 1;
							cit.ForceCbp = 1;
							Result = false;
						}
						break;

				} // Switch

			}

		}

		return Result;

	}

	// -------------------------------------------------------------------------------------------------------------

	boolean IsReallyTheSameCmd(DTTItem chkit) {

		// Compares command children pairwise, marking a pair only when the values differ.
		DTTItem it, cit;
		boolean Result = true;

		if (!((SubItem==null)==(chkit.SubItem==null))) return false;
		if (SubItem != null) {

			if (SubItem.size() != chkit.SubItem.size()) return false;
			for (int i=0; i<SubItem.size(); i++) {
				it = (DTTItem)SubItem.get(i);
				cit = (DTTItem)chkit.SubItem.get(i);
				// The values are compared when the descriptions or kinds differ, or always for
				// kinds 12 and 13. Example: two kind-13 commands labelled Save and Saved are
				// marked even with equal descriptions, while two children of another kind with
				// equal descriptions and kinds are never marked.
				if ((!it.ObjDescription.equals(cit.ObjDescription) || it.ObjType != cit.ObjType || it.ObjType==12 || it.ObjType==13) &&
					 (!it.ObjValue.equals(cit.ObjValue))) {
						it.ForceCbp = 1;
						cit.ForceCbp = 1;
						Result = false;
				}
			}

		}

		return Result;

	}

	// -------------------------------------------------------------------------------------------------------------

	boolean IsReallyTheSamePanel(DTTItem chkit) {

		// Compares panel children pairwise. The settings entry (7) must match exactly; fields (8)
		// compare name, value, the E, V, P and VS tokens and the layout mode, but not position or
		// size.
		DTTItem it, cit;
		boolean Result = true;
		int	rendermode[] = new int[2];
		boolean en[] = new boolean[2], vis[] = new boolean[2], pres[] = new boolean[2];
		int vs[] = new int[2];

		if (!((SubItem==null)==(chkit.SubItem==null))) return false;
		if (SubItem != null) {

			rendermode[0] = -1; rendermode[1] = -1;
			if (SubItem.size() != chkit.SubItem.size()) return false;
			for (int i=0; i<SubItem.size(); i++) {
				it = (DTTItem)SubItem.get(i);
				cit = (DTTItem)chkit.SubItem.get(i);
				if (it.ObjType != cit.ObjType) {
					it.ForceCbp = 1;
					cit.ForceCbp = 1;
					Result = false;
				}
				switch (it.ObjType) {

					case 7:

						// Panel general properties
						if (it.ObjDescription.equals(cit.ObjDescription) && it.ObjValue.equals(cit.ObjValue)) continue;
						// continue skips this marking when the settings match, moving on to the
						// next child.
						it.ForceCbp = 1;
						cit.ForceCbp = 1;
						Result = false;
						break;
						
					case 8:

						// Panel field: position and size tokens are not compared
						en[0] = new IDVariant(it.GetExtToken("E",true)).intValue() != 0;
						// Each side fixes its own layout mode from its first field, the same test
						// RenderPanelTrace uses.
						vis[0] = new IDVariant(it.GetExtToken("V",true)).intValue() != 0;
						pres[0] = new IDVariant(it.GetExtToken("P",true)).intValue() != 0;
						vs[0] = new IDVariant(it.GetExtToken("VS",true)).intValue();
						if (rendermode[0] == -1) {
							if (it.ObjDescription.indexOf("X=") != -1) rendermode[0] = 1;
							else rendermode[0] = 0;
						}
						en[1] = new IDVariant(cit.GetExtToken("E",true)).intValue() != 0;
						vis[1] = new IDVariant(cit.GetExtToken("V",true)).intValue() != 0;
						pres[1] = new IDVariant(cit.GetExtToken("P",true)).intValue() != 0;
						vs[1] = new IDVariant(cit.GetExtToken("VS",true)).intValue();
						if (rendermode[1] == -1) {
							if (cit.ObjDescription.indexOf("X=") != -1) rendermode[1] = 1;
							else rendermode[1] = 0;
						}
						// Moving or resizing a field does not count as a difference; only the
						// compared tokens, name, value and layout mode do.
						if (it.ObjName.equals(cit.ObjName) && it.ObjValue.equals(cit.ObjValue) &&
							 rendermode[0] == rendermode[1] &&
							 en[0] == en[1] && vis[0] == vis[1] && pres[0] == pres[1] && 
							 vs[0] == vs[1]) continue;
						it.ForceCbp = 1;
						cit.ForceCbp = 1;
						Result = false;
						break;

				}

			}

		}

		return Result;

	}

	// -------------------------------------------------------------------------------------------------------------

	void DumpGUIDsToFile(FileOutputStream outf) throws IOException {

		// Take guid, if it exists...
		if (ObjGuid.length() > 0) {
			// Writes this item's GUID followed by CRLF, using the platform default charset. Items
			// with an empty GUID write nothing, and neither do UI objects (100) or replay steps
			// (200).
			if (
					ItemType != 100 &&
					ItemType != 200
				)
					outf.write((ObjGuid+"\r\n").getBytes());
		}

	} // DumpGUIDsToFile

	// -------------------------------------------------------------------------------------------------------------

	String Colors(int ColNum) {

		// Colour for a breakpoint or mismatch index from 1 to 8; any other index gives an empty
		// string.
		switch (ColNum) {

			case 1: return "yellow";
			case 2: return "lightgreen";
			case 3: return "orange";
			case 4: return "lightblue";
			case 5: return "pink";
			case 6: return "#FF4040";
			case 7: return "#CC6600";
			case 8: return "#D0D0D0";

		}

		return "";

	}

	// -------------------------------------------------------------------------------------------------------------

	void RenderProc(WebEntryPoint w, int ReqID) {

		// Writes one procedure-table row: collect and show toggles, an icon that scrolls to the
		// procedure's bar, the qualified name, then net time, total time and record count.
		w.WriteStr("<tr><td class=\"ProcItem\" title=\""+Glb.HTMLEncode(ObjDescription)+"\">");
		w.WriteStr("<a href=\"" + w.UrlFor(Glb.ITEM_DTT,"COL"+ObjGuid+ReqID)+"\"><img align=\"absmiddle\" alt=\"Collect debug data?\" src=\"dttimg/"+(Collect?"myes":"mno")+".gif\"></a>&nbsp;");
		// Before following the show toggle link, the row schedules a reload of ReqRef 200 ms
		// later.
		w.WriteStr("<a onclick=\"parent.ReqRef.setTimeout('location.reload(false)',200);\" href=\"" + w.UrlFor(Glb.ITEM_DTT,"VIS"+ObjGuid+ReqID)+"\"><img align=\"absmiddle\" alt=\"Show debug data?\" src=\"dttimg/"+(Visible?"myes":"mno")+".gif\"></a>&nbsp;");
		w.WriteStr("<img align=\"absmiddle\" style=\"cursor:hand\" onclick=\"findit('proc"+ObjGuid+"')\" src=\"dttimg/"+GetObjIcon()+"\">&nbsp;"+Glb.HTMLEncode(ObjValue+"."+ObjName));
		w.WriteStr("</td><td class=ProcTime>"+TotalNetTickCount+"</td><td class=ProcTime>"+TotalTickCount+"</td><td class=ProcTime>"+RecordCount+"</td><td class=ProcTool>&nbsp;</td></tr>");

	}

	// -------------------------------------------------------------------------------------------------------------

	String GetItemClass() {

		// CSS class for the item bar: queries, messages and user messages get their own class, and
		// everything else gets ItemList.
		switch (ItemType) {

			case 19:
				return "ItemQry";

			case 48:
				return "ItemMsg";
			case 50:
				return "ItemUser";

		}

		return "ItemList";

	}

	// -------------------------------------------------------------------------------------------------------------

	public void SaveToFile(PrintStream ps, IDVariant LastTick, boolean OnlyQuery) {

		// Writes one plain-text line: the time stamp right-aligned in 8 columns, the gap in 8
		// more, a severity tag and the indented label. Queries and loops add detail lines below.
		// LastTick links consecutive calls just as in Render.
		String rec="";
		int lasti;
		int spw;
		int il;
		String Indent;
		StringBuffer sb = new StringBuffer(TickCount+"");
		// Pads on the left: a stamp of 1234 prints four spaces and then 1234.
		for(int i=sb.length(); i<8; i++) sb.insert(0, ' ');
		ps.print(sb);
		// The gap is printed only when it exceeds 100, then padded on the right to 8 columns, so a
		// gap of 130 prints " (130)" and two spaces.
		if ((TickCount - LastTick.intValue()) > 100) {
			sb = new StringBuffer(" ("+(TickCount - LastTick.intValue())+")");
		} else {
			sb = new StringBuffer("");
		}
		for(int i=sb.length(); i<8; i++) sb.append(" ");
		ps.print(sb);
		LastTick.set(new IDVariant(TickCount));

		// Severity tags are padded to 8 characters so labels start in the same column; any MsgType
		// other than 1 or 2 prints [INFO].
		if (MsgType == 1)
			ps.print("[ERR]   ");
		else if (MsgType == 2)
			ps.print("[WARN]  ");
		else
			ps.print("[INFO]  ");

        Indent = "";
        // OnlyQuery drops the indent so query lines start flush after the tag.
        if (!OnlyQuery) {
            il = IndLevel;
            if (ItemType == 5) il--;
            // Uses a fixed 2 characters per level: IndLevel 3 gives 8 spaces, and an else at level
            // 3 gives 6.
            spw = 2*(il-1)+4;
            sb = new StringBuffer();
            for(int i=0; i<spw; i++) sb.append(" ");
            Indent = sb.toString();
        }
        
		ps.println(Indent + GetName(true));

		// Loops and queries print detail lines with 24 more spaces of indent.
		if (ItemType == 13 || ItemType == 19) {

			Indent += "                        ";
			if (ItemType == 19 && !ObjValue.stringValue().equals("")) {
				ps.println(Indent + "SQL = "+ObjValue.toString());
			}

			if (SubItem != null) {
				ListIterator pos = SubItem.listIterator();
				while (pos.hasNext()) {
					DTTItem p = (DTTItem)pos.next();
					if (p.ItemType == 20)
						ps.println(Indent + "Warning, query took too long to execute: " + p.ObjValue.toString() + " ms");
					if (p.ItemType == 21 || p.ItemType == 22)
						ps.println(Indent + p.ObjName + " = " + p.ObjValue.toString());
					if (p.ItemType == 16 || p.ItemType == 15) {
						if (ObjValue.toString().equals("") && !p.ObjValue.toString().equals("")) ps.println(Indent + p.ObjValue.toString());
						if (p.ItemType == 16) ps.println(Indent + "IMDB Data Source");
						if (p.SubItem != null && p.SubItem.size() > 1) {
							for (int i=0; i<p.SubItem.size(); i++) {

								rec = ((DTTItem)p.SubItem.get(i)).ObjValue.toString();
								sb = new StringBuffer();
								lasti = 0;
								// Each field ending in a section sign is printed 20 characters
								// wide. Shorter fields are padded on the left, and longer ones are
								// cut to 17 characters plus "...". Example: "Rome§" gives 16
								// spaces and Rome; text after the last separator is not printed.
								for (int ii=0; ii<rec.length(); ii++) {
									if (rec.charAt(ii) == '\u00A7') {
										// 21 or more characters become 17 plus three dots; exactly
										// 20 are printed unpadded.
										if (ii-lasti > 20) sb.append(rec.substring(lasti,lasti+17)+"...");
										else {
											for (int j = ii-lasti; j < 20; j++) sb.append(' ');
											sb.append(rec.substring(lasti,ii));
										}
										lasti = ii+1;
									}
								}
								ps.println(Indent + sb);
							}
						}
					}
				}
			}
		}

	} // SaveToFile

} // DTTItem
