/*
 * Lays out one report box for a page and renders its changes. FormatPage and SplitSubBox take the
 * part of this box's text divs, or of its sub-report sub-sections, that fits in the space left on
 * the mastro box, move it into a new printed box, and leave the rest here for the next call.
 * Spans, SpanDivList and SubSections are therefore state that those calls use up across pages, and
 * CopyFrom moves SubSections instead of duplicating them. GetHTMLName and GetRD3Ident build keys
 * from DSE positions up the box/section chain, and ProcessRequest, GetBoxByID and the RD3 methods
 * route requests with them. HandleHTML parses span text whose mask is "=" and turns it into
 * several formatted spans.
 */
package com.melretor.idre;

import com.melretor.IDCachedRowSet;
import com.melretor.IDMap;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IMDBTable;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import com.melretor.is.BitArray;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;
import com.melretor.is.WebForm;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import org.w3c.dom.Element;

public final class ARptBox implements Serializable
{
	ASection         ParentSect;          // Section that contains the box

	APage            ParentPage;		  // Page that contains the box when it has no parent section

	/**
	 * Positions and sizes are kept in internal units: SetRect and GetRect convert through the
	 * book, and GetRect() turns them into a rectangle whose right edge is XPos + Width (XPos 10,
	 * Width 50 gives 60).
	 */
	int              XPos, YPos, Width, Height;
	/**
	 * VRsz 3 lets the box grow: HandleVertResize only enlarges Height when it is 3, FormatPage
	 * trims a split printed box to its last line when it is 3, and FormatSubReport removes the
	 * height limit when it is 3.
	 */
	short            HRsz, VRsz;
	short VisAttrIdx; // Visual Style index
	short ImageIdx; // Background image idx (1-based, sign ignored) 0=none image
	/**
	 * Copied by CopyFrom along with the other attributes; nothing else in this class reads it.
	 */
	short LastColumnUsed;
	int Interline;		// Interline space
	/**
	 * GetStretch maps the value 1 to 3 for the PDF and HTML engines; SetRD3Property skips 1 when
	 * only non-default values are written.
	 */
	int Stretch;		// 1 = Not specified
	/**
	 * Starts at -1. HasHyperLink tests bit 0x20, and SetRD3Property writes it as "vfl" unless it
	 * is -1.
	 */
	int VisProp;
	double Rotation;
	/**
	 * Private so that reads go through GetFlag and GetFlags and writes through SetFlag, which all
	 * mask bit 0x10000 by the parent's role flag.
	 */
	private int Flags;
	CRptBox ParentRptBox;
	/**
	 * BackColor and ForeColor use -1 as "not set"; SetRD3Property writes an empty string for -1
	 * and skips it when only non-default values are wanted.
	 */
	private int BackColor;
	private int ForeColor;
	/**
	 * The setters for the box style, colors and font mod rewrite every span whose value equals the
	 * box's current value before they change the box's own value.
	 */
	private String FontMod;
	int Alignment;
	int VAlignment;
	String Badge;
	String ClassName;
	/**
	 * On a mastro box, YFilledPos is the vertical space already used on the page. Every fit test
	 * in FormatPage and SplitSubBox adds it to the content's bottom edge and compares the sum with
	 * the mastro box's Height.
	 */
	int YFilledPosPrev;
	int YFilledPos;

	String ToolTip;
	/**
	 * Slots may be null. A box and its printed copy keep the same index for the same span, because
	 * FormatPage sizes PrintedBox.Spans to Spans.size() and moves spans slot by slot.
	 */
	ArrayList Spans = new ArrayList();

	LinkedList SpanDivList = null; // Used to rewrite the page
	LinkedList SubSections = null; // Given by SubBooks
	int[]          DSEPositions = null; // Used in AJAX, it holds all hierarchy positions (idx-box idx-section idx-box ...)

	String GraphFile = null; // Contains the file name of the generated image

	String GraphClickMap = null; // Contains the HTML image map

	IDCachedRowSet GraphRS = null; // It contains data for doing hyperlink using AJAX
	com.melretor.IMDBTable GraphIMDB = null; // It contains data for doing hyperlink using AJAX


	/**
	 * SetSubForm also sets the form's ParentBox, so assign through SetSubForm rather than
	 * directly.
	 */
	public WebForm           SubForm = null;

	/**
	 * Cache filled on the first GetRD3Ident call. CopyFrom copies it, so a printed copy keeps the
	 * ident of the box it came from.
	 */
	String                   RD3IdentName    = null;
	/**
	 * 0x07 is the default; RD3RenderDifference emits the "clk" attribute only when the value
	 * differs from it.
	 */
	public int ClickEventDef = 0x07;

	/**
	 * The defaults (-1 for colors, style and VisProp, 1 for stretch, alignment and resize, empty
	 * strings) are the values SetRD3Property treats as defaults and leaves out of full renders.
	 */
	public ARptBox()
	{
		ParentSect = null;
		ParentPage = null;
		ParentRptBox = null;
		XPos = 0;
		YPos = 0;
		Width = 0;
		Height = 0;
		HRsz = 1;
		VRsz = 1;
		Interline = 0;
		VisAttrIdx = -1;
		Flags = 0;
		VisProp = -1;
		YFilledPos = 0;
		YFilledPosPrev = 0;
		ImageIdx = 0;
		ToolTip = "";
		LastColumnUsed = 0;
		Stretch = 1;
		ClassName = "";
		ForeColor = -1;
		BackColor = -1;
		FontMod = "";
		Badge = "";
		Alignment = 1;
		VAlignment = 1;
	}

	/** Return the box's boundaries */
	public CRect GetRect()
	{
		return new CRect(XPos, YPos, XPos + Width, YPos + Height);
	}

	/**
	 * Goes through the parent section's owner when the design box sits in a section, otherwise
	 * through the mastro. ParentRptBox must be set before this is called.
	 */
	public CBook GetParentBook()
	{
		if (ParentRptBox.PSection != null)
			return ParentRptBox.PSection.Parent.Parent;
		else
			return ParentRptBox.PMastro.Parent;
	}

	/**
	 * This function is used to format a page-box. A page-box is a final box
	 * given to a FinalFormatter (a PE). A FinalBox contains SpanDiv-s.
	 * SpanDiv-s are like Spans, the difference is that they have the Point
	 * field set : the Point tell you the top-left of the SpanDiv
	 @return Returns the part FormatedBox or NULL is nothing has been formated
	 */
	public ARptBox FormatPage(ARptBox MastroBox, ARptBox NextBox)
	{
		ARptBox PrintedBox;

		// the RD3 ident names the server form: an applet book (no ParentS) has none
		if (GetParentBook().Parent.ParentS != null) GetRD3Ident();

		PrintedBox = null;

		// Divs are prepared only once, and only when a next box is given. Later calls reuse the
		// divs still left in SpanDivList from earlier pages.
		if ((NextBox != null) && (SpanDivList == null)) {
			SpanDivList = ParentRptBox.PSection.Parent.Parent.PE.PrepareDivList(this);
		}

		if (SpanDivList != null) {
			IDVariant TopPadding = new IDVariant(0L);
			IDVariant LeftPadding = new IDVariant(0L);
			IDVariant BottomPadding = new IDVariant(0L);
			IDVariant RightPadding = new IDVariant(0L);
			// The four IDVariants are output parameters filled from the box's visual style.
			GetPaddings(TopPadding, LeftPadding, BottomPadding, RightPadding);

			// The printed copy takes the attributes but no spans (flCopySpans is false), so it
			// starts with only the divs moved into it below.
			PrintedBox = new ARptBox();
			PrintedBox.CopyFrom(this, false);
			PrintedBox.SpanDivList = new LinkedList();

			// The lower limit is either the box's own bottom on the page or the page bottom,
			// whichever is smaller. For example, YFilledPos 100, YPos 20, Height 50 and mastro
			// Height 150 give min(170, 150) = 150.
			int MaxHeight = Math.min(MastroBox.YFilledPos + YPos + Height, MastroBox.Height);
			ListIterator pos = SpanDivList.listIterator();
			while (pos.hasNext()) {
				CSpanDiv sd = (CSpanDiv)pos.next();
				// The div's lower edge on the page, with paddings added: YFilledPos 100 + YPos 20
				// + top padding 2 + Point.y 12 + TextHeight 10 - TextAscent 8 + bottom padding 2 =
				// 138, which is at most 150, so this div moves to the printed box and is removed
				// here.
				if (MastroBox.YFilledPos + YPos + TopPadding.intValue() + sd.Point.y + sd.TextHeight - sd.TextAscent + BottomPadding.intValue() <= MaxHeight) {
					PrintedBox.SpanDivList.add(sd);
					pos.remove();
				}
				else {
					// The first div that does not fit ends the loop, so divs move strictly in
					// order. With VRsz 3, the printed height is cut to the bottom of the last div
					// that was moved.
					if ((PrintedBox.SpanDivList.size() > 0) && (PrintedBox.VRsz == 3)) {
						sd = (CSpanDiv)PrintedBox.SpanDivList.getLast();
						PrintedBox.Height = TopPadding.intValue() + sd.Point.y + sd.TextHeight - sd.TextAscent;
					}
					break;
				}
			}
			// A keep-together box cannot be split: push everything back
			if ((PrintedBox.SpanDivList.size() > 0) && (SpanDivList.size() > 0) && (GetFlag(524288))) {
				// Walking backwards with addFirst puts the divs back in their original order,
				// ahead of the divs that never moved.
				pos = PrintedBox.SpanDivList.listIterator(PrintedBox.SpanDivList.size());
				while (pos.hasPrevious()) {
					CSpanDiv sd = (CSpanDiv)pos.previous();
					SpanDivList.addFirst(sd);
				}
				PrintedBox.SpanDivList.clear();
			}
			// After a real split, the remaining divs are shifted so that the first one starts at
			// the top. The box moves down and shrinks by the same amount.
			if ((PrintedBox.SpanDivList.size() > 0) && (SpanDivList.size() > 0)) {
				// Remove top useless space
				CSpanDiv sd = (CSpanDiv)SpanDivList.getFirst();
				// For example, a first remaining div with Point.y 40 and TextAscent 8 gives MinY
				// 32: every div moves up 32, YPos grows by 32 and Height drops by 32.
				int MinY = sd.Point.y - sd.TextAscent;
				pos = SpanDivList.listIterator();
				while (pos.hasNext()) {
					sd = (CSpanDiv)pos.next();
					sd.Point.y -= MinY;
				}
				YPos += MinY;
				Height -= MinY;
			}

			// OldSpans lists the spans still referenced by the remaining divs, NewSpans those
			// referenced by printed divs, and CommonSpans those referenced on both sides, which
			// means the span's text was cut by the page break.
			LinkedList OldSpans = new LinkedList();
			LinkedList NewSpans = new LinkedList();
			LinkedList CommonSpans = new LinkedList();
			pos = SpanDivList.listIterator();
			while (pos.hasNext()) {
				CSpanDiv sd = (CSpanDiv)pos.next();
				if (OldSpans.indexOf(sd.Span) == -1) {
					OldSpans.add(sd.Span);
				}
			}
			pos = PrintedBox.SpanDivList.listIterator();
			while (pos.hasNext()) {
				CSpanDiv sd = (CSpanDiv)pos.next();
				if (NewSpans.indexOf(sd.Span) == -1) {
					NewSpans.add(sd.Span);
				}
				if ((OldSpans.indexOf(sd.Span) != -1) && (CommonSpans.indexOf(sd.Span) == -1)) {
					CommonSpans.add(sd.Span);
				}
			}

			// The printed span array is sized to match so that each index refers to the same span
			// in both boxes.
			IDREGlb.SetArraySize(PrintedBox.Spans, Spans.size());
			for (int sp = 0;sp < Spans.size();sp++) {
				if (Spans.get(sp) != null) {
					// A span with no remaining divs moves whole to the printed box, and its slot
					// here becomes null.
					if ((OldSpans.indexOf(Spans.get(sp)) == -1) && (CommonSpans.indexOf(Spans.get(sp)) == -1)) {
						PrintedBox.Spans.set(sp, Spans.get(sp));
						((ARptSpan)(PrintedBox.Spans.get(sp))).Parent = PrintedBox;
						Spans.set(sp, null);
					}
					else if (CommonSpans.indexOf(Spans.get(sp)) != -1) {
						// A span cut across the break is duplicated. Each side's Text is then
						// rebuilt from only the divs on that side.
						PrintedBox.Spans.set(sp, new ARptSpan());
						((ARptSpan)(PrintedBox.Spans.get(sp))).CopyFrom(((ARptSpan)(Spans.get(sp))));
						((ARptSpan)(PrintedBox.Spans.get(sp))).Parent = PrintedBox;

						// Split the text contained in each span
						((ARptSpan)(Spans.get(sp))).Text = "";
						// Rebuilds the remaining text from the remaining divs. A div with empty
						// text adds "\n", so line breaks survive the rebuild.
						pos = SpanDivList.listIterator();
						while (pos.hasNext()) {
							CSpanDiv spdiv = (CSpanDiv)pos.next();
							if (spdiv.Span == ((ARptSpan)(Spans.get(sp)))) {
								// Spaces trimmed at the break are put back on the div text. The
								// counters are then zeroed so that a later pass does not append
								// them again.
								if (spdiv.DelSpaces > 0) {
									StringBuffer sp1 = new StringBuffer();
									for (int i = 0;i < spdiv.DelSpaces;i++) {
										sp1.append(' ');
									}
									spdiv.Text = spdiv.Text + sp1.toString();
									spdiv.DelSpacesWidth = 0;
									spdiv.DelSpaces = 0;
								}
								((ARptSpan)(Spans.get(sp))).Text = ((ARptSpan)(Spans.get(sp))).Text + (spdiv.Text.length() != 0 ? spdiv.Text : "\n");
							}
						}
						((ARptSpan)(PrintedBox.Spans.get(sp))).Text = "";
						// The printed divs still point at the original span object, so they are
						// matched by their shared ParentRptSpan rather than by identity.
						pos = PrintedBox.SpanDivList.listIterator();
						while (pos.hasNext()) {
							CSpanDiv spdiv = (CSpanDiv)pos.next();
							if (spdiv.Span.ParentRptSpan == ((ARptSpan)(PrintedBox.Spans.get(sp))).ParentRptSpan) {
								if (spdiv.DelSpaces > 0) {
									StringBuffer sp2 = new StringBuffer();
									for (int i = 0;i < spdiv.DelSpaces;i++) {
										sp2.append(' ');
									}
									spdiv.Text = spdiv.Text + sp2.toString();
									spdiv.DelSpacesWidth = 0;
									spdiv.DelSpaces = 0;
								}
								((ARptSpan)(PrintedBox.Spans.get(sp))).Text = ((ARptSpan)(PrintedBox.Spans.get(sp))).Text + (spdiv.Text.length() != 0 ? spdiv.Text : "\n");
								// Each matching printed div is repointed to the printed copy, so later passes
								// over PrintedBox no longer touch the span that stays here.
								spdiv.Span = ((ARptSpan)(PrintedBox.Spans.get(sp)));
							}
						}
					}
				}
			}
		}
		else if ((SubSections != null) && (!GetFlag(524288)) && (ParentRptBox.PSection != null) && (!ParentRptBox.PSection.GetFlag(524288))) {
			// It's a box for a sub-report that is not keep-together
			CBook book = GetParentBook();
			// Verbose trace messages here and throughout the class are written only at MsgLevel 4
			// or higher.
			if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
				book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 485, "ARptBox.FormatPage", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": Sub-report can split -> Calculating what can be placed on the page");
				book.DTTObj.AddParameter("", "", "Number of sub-sections", SubSections.size());
			}

			// The copy keeps the spans but not the sub-sections. It collects fitting sub-sections
			// in its own list and starts at height 0, growing as they are added.
			PrintedBox = new ARptBox();
			PrintedBox.CopyFrom(this, true, false);	// Partial print the sub-report
			PrintedBox.SubSections = new LinkedList();
			PrintedBox.Height = 0;
			boolean flSplitted = false;
			ListIterator pos = SubSections.listIterator();
			while (pos.hasNext()) {
				ASection ss = (ASection)pos.next();
				// The fit test uses the design box's YPos (ParentRptBox.YPos), not this box's
				// YPos, together with the sub-section's offset and height.
				if (MastroBox.YFilledPos + ParentRptBox.YPos + ss.YPos + ss.Height <= MastroBox.Height) {
					pos.remove();	
					PrintedBox.SubSections.add(ss);
					ss.MastroBox = PrintedBox;
					// The printed height is the bottom of the last fitting sub-section, and this
					// box's YPos is moved just below it.
					PrintedBox.Height = ss.YPos + ss.Height;
					YPos = PrintedBox.YPos + PrintedBox.Height;

					if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
						book.AddVerboseMsg(book.Parent.GetRTCGuid(ss.ParentSection.SectionID), 486, "ARptBox.FormatPage", "Sub-Section " + book.Parent.GetObjName(ss.ParentSection.SectionID) + ": Sub-Section formatted successfully");
						book.DTTObj.AddParameter("", "", "Section YPos", book.InternalUnitToString(ss.YPos));
						book.DTTObj.AddParameter("", "", "Section Height", book.InternalUnitToString(ss.Height));
					}
				}
				else {
					// The last possible format on this box is done -> split
					// section if possible
					if (!flSplitted) {
						// Only the first sub-section that does not fit is offered to
						// SplitSubSection. If the split empties its BoxList, the sub-section is
						// dropped, and the next sub-sections are retried against the space that is
						// left.
						flSplitted = true;
						if (ss.SplitSubSection(MastroBox, PrintedBox)) {
							if (ss.BoxList.size() == 0)
								pos.remove();
							continue;
						}
						else if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
							book.AddVerboseMsg(book.Parent.GetRTCGuid(ss.ParentSection.SectionID), 487, "ARptBox.FormatPage", "Sub-Section " + book.Parent.GetObjName(ss.ParentSection.SectionID) + ": Sub-Section can't be placed on the box and can NOT be split -> Storing in the cache for next page");
							book.DTTObj.AddParameter("", "", "Section YPos", book.InternalUnitToString(ss.YPos));
							book.DTTObj.AddParameter("", "", "Section Height", book.InternalUnitToString(ss.Height));
							book.DTTObj.AddParameter("", "", "MastroBox Height", book.InternalUnitToString(MastroBox.Height));
							book.DTTObj.AddParameter("", "", "Box YPos", book.InternalUnitToString(ParentRptBox.YPos));
						}
					}
					// A sub-section that stays is moved up by the printed height so that it sits
					// relative to the remaining part. For example, printed height 80 and ss.YPos
					// 100 give 20.
					ss.YPos -= PrintedBox.Height;
				}
			}

			// Runs only when the sub-report is really split. Each conditional top-of-group section
			// that is not already the parent of the first remaining sub-section is formatted again
			// so that its header repeats at the top of the rest.
			if (PrintedBox.SubSections.size() > 0 && SubSections.size() > 0) {
				// Roll-Back the ghost header (conditional "Top of Group") if
				// needed
				int NewSecIdx = 0;
				pos = ParentRptBox.SubReport.SectionsList.listIterator();
				while (pos.hasNext()) {
					CSection sec = (CSection)pos.next();
					if (sec.SectType == 3 && sec.GetFlag(33554432) && ((ASection)SubSections.get(0)).ParentSection != sec) {
						MyBoolean HasRollBacked = new MyBoolean(false);
						MyBoolean CanRollBack = new MyBoolean(false);
						MyBoolean Reprint = new MyBoolean(true);

						// The temporary box has YFilledPos 0 and an unlimited Height, so the
						// header always fits and is formatted in full.
						ARptBox tmpBox = new ARptBox();
						tmpBox.CopyFrom(this, false, false);
						tmpBox.YFilledPos = 0;
						tmpBox.YFilledPosPrev = 0;
						tmpBox.Height = Integer.MAX_VALUE;

						sec.FormatPage(null,null,true,HasRollBacked,CanRollBack,Reprint, tmpBox);

						// Insert the new header before the remaining sub-sections
						ASection newGH = (ASection)tmpBox.SubSections.get(0);
						tmpBox.SubSections.clear();
						// The new header takes the first remaining sub-section's position, and
						// every remaining sub-section moves down by the header's height.
						newGH.YPos = ((ASection)SubSections.get(0)).YPos;
						ListIterator pos1 = SubSections.listIterator();
						while (pos1.hasNext()) {
							ASection sec1 = (ASection)pos1.next();
							sec1.YPos += newGH.Height;
						}
						// NewSecIdx increases for each header inserted, so several repeated
						// headers keep the order of the sections list.
						SubSections.add(NewSecIdx++, newGH);
						Height += newGH.Height;
					}
				}
			}

			Height -= YPos;	// The height is only the inside report height

			// A null list is what later calls test: FormatPage only enters the sub-report branch
			// when SubSections is not null.
			if (SubSections.size() == 0)
				SubSections = null;		// Do not substitute by clear()
			// If no sub-section fitted, null is returned, and all of the content stays here for
			// the next page.
			if ((PrintedBox.SubSections != null) && (PrintedBox.SubSections.size() == 0))
				PrintedBox = null;
			if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
				if (PrintedBox != null) {
					book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 488, "ARptBox.FormatPage", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": Sub-Report has been partially formatted");
				}
				else {
					book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 489, "ARptBox.FormatPage", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": Sub-Report has NOT been formatted -> All sub-sections are kept in cache for next page");
				}
			}
			return PrintedBox;
		}
		else {
			// Plain copy: spans are duplicated and any sub-sections are moved to the printed box.
			PrintedBox = new ARptBox();
			PrintedBox.CopyFrom(this);
		}

		// Final test that the whole printed box fits in the space left on the mastro box.
		if (MastroBox.YFilledPos + PrintedBox.YPos + PrintedBox.Height <= MastroBox.Height) {
			// Every spans are formated
			if (NextBox != null) {
				// Copy the position to the next box
				IDREGlb.SetArraySize(NextBox.Spans, Spans.size());
				// The spans are handed to the next box and re-parented, so the next box continues
				// with the same span objects. Their slots here become null.
				for (int s1 = 0;s1 < Spans.size();s1++) {
					if (Spans.get(s1) != null) {
						NextBox.Spans.set(s1, Spans.get(s1));
						((ARptSpan)(NextBox.Spans.get(s1))).Parent = NextBox;
						Spans.set(s1, null);
					}
				}
			}
			else if ((SpanDivList == null) || (SpanDivList.size() == 0)) {
				// With nothing left to print, each slot is cleared but the list keeps its size.
				for (int s1 = 0;s1 < Spans.size();s1++) {
					Spans.set(s1, null);
				}
			}

			// Divs remain but none were moved, so nothing is returned for this page.
			if ((SpanDivList != null) && (PrintedBox.SpanDivList != null) && (SpanDivList.size() > 0) && (PrintedBox.SpanDivList.size() == 0)) {
				PrintedBox = null;	// There is left something to diplay
			}
		}
		else {
			if (SpanDivList != null) {
				// Push back the non printed span-div back to the current formatting
				// ARptBox
				for (int s1 = 0;s1 < PrintedBox.Spans.size();s1++) {
					if (PrintedBox.Spans.get(s1) != null) {
						if (Spans.get(s1) != null) {
							((ARptSpan)(Spans.get(s1))).Text = ((ARptSpan)(PrintedBox.Spans.get(s1))).Text + ((ARptSpan)(Spans.get(s1))).Text;
						}
						else {
							Spans.set(s1, PrintedBox.Spans.get(s1));
							((ARptSpan)(Spans.get(s1))).Parent = this;
						}
						PrintedBox.Spans.set(s1, null);
					}
				}
			}

			CBook book = GetParentBook();
			if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
				if (SpanDivList != null)
					book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 492, "ARptBox.FormatPage", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": No spans formatted -> no space available on the page (Content = " + DumpContent() + ")");
				else
					book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 493, "ARptBox.FormatPage", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": No spans formatted -> KeepTogether flag set and space available on the page is not enough (Content = " + DumpContent() + ")");
				book.DTTObj.AddParameter("", "", "Space Left On Page", book.InternalUnitToString(MastroBox.Height - (MastroBox.YFilledPos + YPos)));
				book.DTTObj.AddParameter("", "", "Box Left", book.InternalUnitToString(XPos));
				book.DTTObj.AddParameter("", "", "Box Top", book.InternalUnitToString(YPos));
				book.DTTObj.AddParameter("", "", "Box Width", book.InternalUnitToString(Width));
				book.DTTObj.AddParameter("", "", "Box Height", book.InternalUnitToString(Height));
			}
			return null;
		}

		// Retun the formatted result
		CBook book = GetParentBook();
		if ((book != null) && (book.DTTObj.MsgLevel >= 4) && (PrintedBox != null)) {
			// The message depends on IsCompleted, which reports whether any span is still pending.
			if ((Spans.size() != 0) && !IsCompleted()) {
				book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 491, "ARptBox.FormatPage", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": Partially formatted -> " + PrintedBox.Spans.size() + " span formatted and " + Spans.size() + " left in cache for next formatting cycle (Formatted Content = " + PrintedBox.DumpContent() + ", Content left in cache = " + DumpContent() + ")");
			}
			else {
				book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 490, "ARptBox.FormatPage", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": Formatted completely (Content = " + PrintedBox.DumpContent() + ")");
			}
			book.DTTObj.AddParameter("", "", "Box Left", book.InternalUnitToString(PrintedBox.XPos));
			book.DTTObj.AddParameter("", "", "Box Top", book.InternalUnitToString(PrintedBox.YPos));
			book.DTTObj.AddParameter("", "", "Box Width", book.InternalUnitToString(PrintedBox.Width));
			book.DTTObj.AddParameter("", "", "Box Height", book.InternalUnitToString(PrintedBox.Height));
		}
		return PrintedBox;
	}

	/**
	 * Split a big sub-box into 2 pieces, one for this page the other will go in
	 * OutSect
	 @return false if the box can't be split
	 */
	protected boolean SplitSubBox(ARptBox MastroBox, ASection OutSect, int OffsTop)
	{
		// The book is taken from the mastro box because this box's own parents may describe a
		// sub-report.
		CBook book = MastroBox.GetParentBook();
		// If KEEPTOGETHER is on then the box cannot be split
		if (GetFlag(524288)) {
			if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
				book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 494, "ARptBox.SplitSubBox", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": Box has KeepTogether flag set thus can NOT be divided -> This sub-box will remain a single piece");
			}
			return false;
		}

		// Same algorithm as the sub-report branch of FormatPage, but the offset also includes
		// OffsTop, the target section's YPos and this box's YPos.
		if (SubSections != null) {
			ARptBox newbox = new ARptBox();
			newbox.SubSections = new LinkedList();
			// With flCopySubSections false, CopyFrom leaves newbox.SubSections alone, so the list
			// created just above survives the copy.
			newbox.CopyFrom(this, false, false);
			newbox.Height = 0;
			boolean flSplitted = false;
			ListIterator pos = SubSections.listIterator();
			while (pos.hasNext()) {
				ASection ss = (ASection)pos.next();
				// For example, YFilledPos 50, OffsTop 10, OutSect.YPos 5, YPos 0, ss.YPos 20 and
				// ss.Height 30 give 115, so the sub-section fits when the mastro box is at least
				// 115 high.
				if (MastroBox.YFilledPos + OffsTop + OutSect.YPos + YPos + ss.YPos + ss.Height <= MastroBox.Height) {
					pos.remove();
					newbox.SubSections.add(ss);
					ss.MastroBox = newbox;
					newbox.Height = ss.YPos + ss.Height;

					if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
						book.AddVerboseMsg(book.Parent.GetRTCGuid(ss.ParentSection.SectionID), 495, "ARptBox.SplitSubBox", "Sub-Section " + book.Parent.GetObjName(ss.ParentSection.SectionID) + ": Sub-Section formatted successfully");
						book.DTTObj.AddParameter("", "", "Section YPos", book.InternalUnitToString(ss.YPos));
						book.DTTObj.AddParameter("", "", "Section Height", book.InternalUnitToString(ss.Height));
					}
				}
				else {
					// The last possible format on this box is done -> split
					// section if possible
					if (!flSplitted) {
						// As in FormatPage, only the first sub-section that does not fit is
						// offered for splitting. Unlike FormatPage, the trace message is also
						// written after a failed split.
						flSplitted = true;
						if (ss.SplitSubSection(MastroBox, newbox)) {
							if (ss.BoxList.size() == 0)
								pos.remove();
							continue;
						}
					}

					if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
						book.AddVerboseMsg(book.Parent.GetRTCGuid(ss.ParentSection.SectionID), 496, "ARptBox.SplitSubBox", "Sub-Section " + book.Parent.GetObjName(ss.ParentSection.SectionID) + ": Sub-Section can't be placed on the box and can NOT be split -> Storing in the cache for next page");
						book.DTTObj.AddParameter("", "", "Section YPos", book.InternalUnitToString(ss.YPos));
						book.DTTObj.AddParameter("", "", "Section Height", book.InternalUnitToString(ss.Height));
						book.DTTObj.AddParameter("", "", "MastroBox Height", book.InternalUnitToString(MastroBox.Height));
						book.DTTObj.AddParameter("", "", "Box YPos", book.InternalUnitToString(YPos));
					}
					ss.YPos -= newbox.Height;
				}
			}
			// The moved piece becomes a box of OutSect. OutSect's height ends at that box's
			// bottom, and this box shrinks by the moved height and restarts at YPos 0.
			if (newbox.SubSections.size() > 0) {
				OutSect.BoxList.add(newbox);
				OutSect.Height = newbox.YPos + newbox.Height;
				newbox.ParentSect = OutSect;
				Height -= newbox.Height;
				YPos = 0;

				if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
					book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 497, "ARptBox.SplitSubBox", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": Box has been split in 2 parts (SubSections formatted = " + newbox.SubSections.size() + ", SubSections that remains in cache = " + SubSections.size() + ")");
				}
				return true;
			}
			else if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
				book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 498, "ARptBox.SplitSubBox", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": Box has NOT been split (meybe the box is too short to contain sub-sections)");
			}
		}
		else if (SpanDivList != null) {
			// The box is part of a sub-report

			int oldYFilledPos = MastroBox.YFilledPos;
			// The fill position is raised for the time of the call so that FormatPage measures
			// from the section's offset. It is restored right after, whether or not anything was
			// printed.
			MastroBox.YFilledPos += OffsTop + OutSect.YPos; // Temporary position used while formatting
			// With NextBox null, FormatPage does not prepare divs again; it splits the SpanDivList
			// already held here.
			ARptBox bp = FormatPage(MastroBox, null);

			MastroBox.YFilledPos = oldYFilledPos;
			if (bp != null) {
				OutSect.BoxList.add(bp);
				OutSect.Height = bp.YPos + bp.Height;
				bp.ParentSect = OutSect;

				if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
					book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 497, "ARptBox.SplitSubBox", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": Box has been split in 2 parts (SpanDiv formatted = " + bp.SpanDivList.size() + ", SpanDiv that remains in cache = " + SpanDivList.size() + ")");
				}

				// True only when nothing is left. A partial split adds bp to OutSect but still
				// returns false.
				if (IsCompleted()) {
					// Every span (including current box) are formatted
					return true;
				}
			}
			else if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
				book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 498, "ARptBox.SplitSubBox", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": Box has NOT been split (meybe the box is too short to contain span divs)");
			}
		}
		return false;
	}

	/*
	 * Copy all Spans
	 * @param	Src	The box to copy
	 */
	public void CopyFrom(ARptBox Src)
	{
		// The one-argument form copies spans and moves sub-sections.
		CopyFrom(Src, true, true);
	}

	/*
	 * Copy all Spans
	 * @param	Src	The box to copy
	 * @param	flCopySpans If true the function copy all existing spans, otherwhise no spans are copied (usefull if callers are interested in only a part of the box)
	 */
	public void CopyFrom(ARptBox Src, boolean flCopySpans)
	{
		CopyFrom(Src, flCopySpans, true);
	}

	/*
	 * Copy all Spans
	 * @param	Src	The box to copy
	 * @param	flCopySpans If true the function copy all existing spans, otherwhise no spans are copied (usefull if callers are interested in only a part of the box)
	 * @param 	flCopySubSections If false the function doesn't copy sub-sections. If true the sub-sections are moved (and not copied)
	 */
	public void CopyFrom(ARptBox Src, boolean flCopySpans, boolean flCopySubSections)
	{
		// Parents, graph data, the SubForm and the strings are shared by reference; only spans and
		// DSEPositions are duplicated.
		ParentSect = Src.ParentSect;
		ParentPage= Src.ParentPage;
		ParentRptBox = Src.ParentRptBox;
		XPos = Src.XPos;
		YPos = Src.YPos;
		Width = Src.Width;
		Height = Src.Height;
		HRsz = Src.HRsz;
		VRsz = Src.VRsz;
		Interline = Src.Interline;
		VisAttrIdx = Src.VisAttrIdx;
		ImageIdx = Src.ImageIdx;
		YFilledPos = Src.YFilledPos;
		// GetFlags masks bit 0x10000 using the source's role flag, so the copy receives the flags
		// after that mask.
		InitFlags(Src.GetFlags());
		ToolTip = Src.ToolTip;
		Stretch = Src.Stretch;
		VisProp = Src.VisProp;
		Rotation = Src.Rotation;
		BackColor = Src.BackColor;
		ForeColor = Src.ForeColor;
		Alignment = Src.Alignment;
		VAlignment = Src.VAlignment;
		FontMod = Src.FontMod;
		Badge = Src.Badge;
		LastColumnUsed = Src.LastColumnUsed;
		GraphFile = Src.GraphFile;
		GraphClickMap = Src.GraphClickMap;
		GraphRS = Src.GraphRS;
		GraphIMDB = Src.GraphIMDB;
		RD3IdentName = Src.RD3IdentName;
		ClickEventDef = Src.ClickEventDef;
		SubForm = Src.SubForm;
		ClassName = Src.ClassName;

		if (flCopySubSections) {
			// This array is moved
			SubSections = null;
			// After the move the source has no sub-sections. Each moved section's MastroBox is
			// repointed to this box, so the sections report to their new owner.
			SubSections = Src.SubSections;
			Src.SubSections = null;
			if (SubSections != null) {
				ListIterator pos = SubSections.listIterator();
				while (pos.hasNext()) {
					ASection Sec = (ASection)pos.next();
					Sec.MastroBox = this;
				}
			}
		}


		if (flCopySpans) {
			IDREGlb.SetArraySize(Spans, Src.Spans.size());
			for (int s = 0;s < Src.Spans.size();s++) {
				if (Src.Spans.get(s) != null) {
					// Each non-null span is copied with ARptSpan.CopyFrom and re-parented to this
					// box. A null source slot is skipped.
					Spans.set(s, new ARptSpan());
					((ARptSpan)(Spans.get(s))).CopyFrom((ARptSpan)(Src.Spans.get(s)));
					((ARptSpan)(Spans.get(s))).Parent = this;
				}
			}
		}

		// Cleared first so that a source without positions leaves this box without positions,
		// rather than keeping stale ones.
		if (DSEPositions != null)
			DSEPositions = null;
		if (Src.DSEPositions != null) {
			DSEPositions = new int[Src.DSEPositions.length];
			for (int i = 0;i < Src.DSEPositions.length;i++) {
				DSEPositions[i] = Src.DSEPositions[i];
			}
		}
	}

	/*
	 * Check if all spans are formatted or not -> It demands the caller to pass
	 * through all the span array. If there is no more SpanS, it means that we
	 * reach the end of the box by going over all spans
	 @return true if all spans are formatted
	 */
	public boolean IsCompleted()
	{
		// A non-null span that still carries flag 268435456 counts as pending. Any remaining
		// sub-section also means the box is not finished.
		for (int s = 0;s < Spans.size();s++) {
			if ((Spans.get(s) != null) && (((ARptSpan)(Spans.get(s))).GetFlag(268435456)))
				return false;
		}
		if (SubSections != null && SubSections.size() != 0) {
			return false;
		}
		return true;
	}

	// Check if all Spans of the box are allocated without free space in the middle
	public boolean IsFullyPrinted()
	{
		// Check for box rules
		if (GetFlag(524288)) {
			// It's a keep-together box
			return true;
		}

		// Looks for a non-null span directly followed by a null slot. [A, null, B] and [A, B,
		// null] return false; [null, A] returns true.
		for (int s = 0;s < Spans.size() - 1;s++) {
			if ((Spans.get(s) != null) && (Spans.get(s + 1) == null))
				return false;
		}
		return true;
	}

	/*
	 * Remove the spans that are not flagged or have an empty value
	 */
	public void DeleteNullSpans()
	{
		ARptSpan sp;
		// Slots are assumed non-null here. A removed span is dropped from the list, and s is
		// stepped back so the element shifted into its index is checked next.
		for (int s = 0;s < Spans.size();s++) {
			sp = (ARptSpan)Spans.get(s);
			boolean remove = false;
			// A span is removed when it lacks flag 268435456, when its text is empty and its value
			// type is 0, or when its value type is 5 and its string is empty.
			if (!sp.GetFlag(268435456)) {
				remove = true;
			}
			else if ((sp.Text != null) && (sp.Text.length() == 0) && (sp.Value.Type == 0)) {
				remove = true;
			}
			else if (sp.Value.Type == 5 && sp.Value.stringValue().length() == 0) {
				remove = true;
			}
			
			if (remove) {
				Spans.remove(s);
				s--;
			}
		}
	}

	/*
	 * Check if all text word of all Spans is zero
	 @return true if it's the case
	 */
	public boolean IsZero()
	{
		// True when every non-null span reports IsZero; an empty list also gives true.
		for (int s = 0;s < Spans.size();s++) {
			if ((Spans.get(s) != null) && (!((ARptSpan)(Spans.get(s))).IsZero()))
				return false;
		}
		return true;
	}

	/**
	 * Check if all spans are empty and all subs-sections
	 @return true if it's the case
	 */
	public boolean IsEmpty()
	{
		// Empty only when every non-null span is empty and, recursively, every sub-section is
		// empty.
		for (int s = 0;s < Spans.size();s++) {
			if ((Spans.get(s) != null) && (!((ARptSpan)(Spans.get(s))).IsEmpty()))
				return false;
		}

		if (SubSections != null) {
			// check recursively for sub-sections
			ListIterator pos = SubSections.listIterator();
			while (pos.hasNext()) {
				ASection sec = (ASection)pos.next();
				if (!sec.IsEmpty())
					return false;
			}
		}
		return true;
	}

	/*
	 * Set a box rectangle
	 * @param	RectIdx	Rect index to set (1 = X, 2 = Y, 3 = width, 4 = height)
	 * @param	newVal	New rect value
	 */
	public void SetRect(int RectIdx, double newVal)
	{
		CBook book = null;
		if (ParentRptBox.PSection != null)
			book = ParentRptBox.PSection.Parent.Parent;
		else
			book = ParentRptBox.PMastro.Parent;

		// Values are converted from the book's units into internal units. Indices outside 1 to 4
		// change nothing.
		switch(RectIdx) {
			case 1:
				XPos = book.ConvertToInternalValue(newVal);
				break;

			case 2:
				YPos = book.ConvertToInternalValue(newVal);
				break;

			case 3:
				Width = book.ConvertToInternalValue(newVal);
				break;

			case 4:
				Height = book.ConvertToInternalValue(newVal);
				break;
		}
	}

	/**
	 * Get a box rectangle
	 @param	 RectIdx		Rect index to get (1 = X, 2 = Y, 3 = width, 4 = height)
	 @return	 The requested value
	 */
	public double GetRect(int RectIdx)
	{
		CBook book = null;
		if (ParentRptBox.PSection != null)
			book = ParentRptBox.PSection.Parent.Parent;
		else
			book = ParentRptBox.PMastro.Parent;

		switch(RectIdx) {
			case 1:
				return book.ConvertFromInternalValue(XPos);

			case 2:
				return book.ConvertFromInternalValue(YPos);

			case 3:
				return book.ConvertFromInternalValue(Width);

			case 4:
				return book.ConvertFromInternalValue(Height);
		}
		// Indices outside 1 to 4 return 0.
		return 0;
	}

	/*
	 * Set a box Flag
	 * @param	vFlags	Flags to set
	 */
	public void InitFlags(int vFlags)
	{
		Flags = vFlags;
	}

	/**
	 * Get all box Flags
	 @return	That's the job
	 */
	public int GetFlags()
	{
		// Returns the raw flags except bit 0x10000, which is cleared unless the parent's role flag
		// has bit 2.
		int r = Flags;
		if ((ParentRptBox.RoleFlag & 2) == 0) {
			// Flag 0x10000 is kept only when role flag 2 is set
			r &= (~0x10000);
		}
		return r;
	}

	/*
	 * Get a box Flag
	 * @param	FlagIdx	Flag to get
	 @return	true if the flag is on
	 */
	public boolean GetFlag(int FlagIdx)
	{
		// Flag 65536 reads false whenever the parent's role flag lacks bit 2, even if the bit is
		// stored.
		if (FlagIdx == 65536 && (ParentRptBox.RoleFlag & 2) == 0) {
			return false;
		}

		// A box with a single span flagged 536870912 is considered keep-together
		if (FlagIdx == 524288 && (Flags & FlagIdx) == 0 && Spans != null && Spans.size() == 1 &&
				Spans.get(0) != null && ((ARptSpan)Spans.get(0)).GetFlag(536870912)) {
			return true;
		}
		// Any other index is a plain bit test, so a mask with several bits is true if any one of
		// them is set.
		return (Flags & FlagIdx) != 0;
	}

	/*
	 * Set a box Flag
	 * @param	FlagIdx	Flag to set
	 * @param	newVal	Flag new value
	 */
	public void SetFlag(int FlagIdx, boolean newVal)
	{
		// The masking step also runs when setting other flags, so a stored 0x10000 bit is cleared
		// by any SetFlag call while role bit 2 is off.
		if (newVal)
			Flags |= FlagIdx;
		else
			Flags &= (~FlagIdx);
		if ((ParentRptBox.RoleFlag & 2) == 0) {
			// Flag 0x10000 is kept only when role flag 2 is set
			Flags &= (~0x10000);
		}
	}

	public WebForm GetSubForm()
	{
		return SubForm;
	}

	public void SetSubForm(WebForm f)
	{
		SubForm = f;
		if (f != null) {
			f.ParentBox = this;

			// Unfold the sub-form now if it has no frames yet
			if (f.Frames == null)
				f.SetSubMainFrm(f.MainFrm, f.MainFrm.IMDB);
		}
	}

	/**
	 * Get visually style
	 @return	visually style for the box
	 */
	public short GetVisualStyle()
	{
		// Returns the stored index; -1 is the constructor default.
		return VisAttrIdx;
	}

	/*
	 * Set visual style for the box
	 * @param	newVal	The box new visual style
	 */
	public void SetVisualStyle(short newVal)
	{
		CBook book = GetParentBook();
		// Set all Span's attributes with the box . 
		for (int s = 0;s < Spans.size();s++) {
			ARptSpan span = (ARptSpan)Spans.get(s);
			// Only spans still using the box's current style follow the change; spans with their
			// own style keep it. Each changed span is reported before it is modified.
			if ((span != null) && (span.VisAttrIdx == VisAttrIdx)) {
				book.Parent.AObjectChanged(span);
				span.VisAttrIdx = newVal;
			}
		}
		VisAttrIdx = newVal;
	}

	/**
	 * Get Back Color
	 @return	back color
	 */
	public int GetBackColor()
	{
		return BackColor;
	}

	/*
	 * Set Back Color
	 * @param	newCol	Color to set
	 */
	public void SetBackColor(int newCol)
	{
		CBook book = GetParentBook();
		for (int s = 0;s < Spans.size();s++) {
			ARptSpan span = (ARptSpan)Spans.get(s);
			// Same rule as SetVisualStyle: only spans whose color equals the box's old color
			// follow the new one.
			if ((span != null) && (span.BackColor == BackColor)) {
				book.Parent.AObjectChanged(span);
				span.BackColor = newCol;
			}
		}
		BackColor = newCol;
	}

	/**
	 * Get Fore Color
	 @return	fore color
	 */
	public int GetForeColor()
	{
		return ForeColor;
	}

	/*
	 * Set Fore Color
	 * @param	newCol	Color to set
	 */
	public void SetForeColor(int newCol)
	{
		// Spans whose fore color equals the box's old fore color are reported as changed and take
		// the new color.
		CBook book = GetParentBook();
		for (int s = 0;s < Spans.size();s++) {
			ARptSpan span = (ARptSpan)Spans.get(s);
			if ((span != null) && (span.ForeColor == ForeColor)) {
				book.Parent.AObjectChanged(span);
				span.ForeColor = newCol;
			}
		}
		ForeColor = newCol;
	}

	/**
	 * Get Font Mod
	 @return	Font mod
	 */
	public String GetFontMod()
	{
		return FontMod;
	}

	/*
	 * Set Font Mod for the box
	 * @param	newVal	The box new font mod
	 */
	public void SetFontMod(String newVal)
	{
		CBook book = GetParentBook();
		for (int s = 0;s < Spans.size();s++) {
			ARptSpan span = (ARptSpan)Spans.get(s);
			// Only spans whose font mod equals the box's old one are updated; span FontMod must
			// not be null here.
			if ((span != null) && (span.FontMod.equals(FontMod))) {
				book.Parent.AObjectChanged(span);
				span.FontMod = newVal;
			}
		}
		FontMod = newVal;
	}

	/**
	 * Format the sub-report contained in the box
	 @param	 MaxToFill
	 @return	 the height used by the sub-report
	 */
	public int FormatSubReport(int MaxToFill)
	{
		// Without flag 65536, the box's own Height is returned and nothing is formatted.
		if (!GetFlag(65536))
			return Height;

		boolean FixedHeight;

		if (ParentRptBox.SubReport != null) {
			YFilledPosPrev = 0;
			YFilledPos = 0;

			// Extend the box to the max limit while formatting
			int oldh = Height;
			FixedHeight = false;
			// Height is made unlimited while formatting when VRsz is 3, or when flag 67108864 is
			// set and the page engine can scroll. The scroll case also fixes the returned height.
			if (VRsz == 3 || (GetFlag(67108864) && ParentRptBox.PSection.Parent.Parent.PE.CanScroll)) {
				Height = Integer.MAX_VALUE;
				if (GetFlag(67108864) && ParentRptBox.PSection.Parent.Parent.PE.CanScroll)
					FixedHeight = true;
			}
			// Formats only when no sub-sections are cached, so repeated calls reuse the earlier
			// result. Height is then restored.
			if (SubSections == null || SubSections.size() == 0)
				ParentRptBox.SubReport.FormatSubReport(this);
			Height = oldh;

			if (!FixedHeight) {
				int hf = 0;
				ASection s = null;
				if (SubSections != null) {
					s = (ASection)SubSections.getLast();
				}
				if (s != null)
					hf = s.YPos + s.Height;
				// The used height is the bottom of the last sub-section. For example, the last one
				// at YPos 120 with Height 30 gives 150; with no sub-sections the result is 0.
				return hf;
			}
			else {
				// A scrollable box reports its fixed height however much content it holds.
				return Height;
			}
		}
		return Height;
	}

	/**
	 * Creates image for Chart boxes
	 @return	 true if the Image is already generated or is new generated
	 */
	public boolean FormatGraph()
	{
		// A generated file is kept: once GraphFile is non-empty, later calls return true without
		// redrawing.
		if (ParentRptBox.SubGraph != null) {
			if ((GraphFile != null) && (GraphFile.length() > 0))
				return true;
			// Converts the box's physical size to pixels for the chart.
			Dimension BoxSize = new Dimension(Width, Height);
			ParentRptBox.PSection.Parent.Parent.ConvertFromPhysicalToPixel(BoxSize);
			ParentRptBox.SubGraph.Width = BoxSize.width;
			ParentRptBox.SubGraph.Height = BoxSize.height;
			// An FrIndex of -1 is passed to the chart as 99.
			ParentRptBox.SubGraph.FrIndex = (ParentRptBox.PSection.Parent.Parent.FrIndex == -1?99:ParentRptBox.PSection.Parent.Parent.FrIndex);
			ParentRptBox.SubGraph.UpdateGraph((WebEntryPoint)ParentRptBox.PSection.Parent.Parent.MainFrm);
			GraphFile = ParentRptBox.SubGraph.getGraphFile();
			
			boolean rd3 = false;
			String code = GetHTMLName();
			// In RD3 mode the image map is named after the RD3 ident plus ":map"; if reading that
			// setting throws, the HTML name is used.
			try{
				if (ParentRptBox.PMastro.Parent.Parent.ParentS != null)
					rd3 = ParentRptBox.PMastro.Parent.Parent.ParentS.MainFrm.ParamsObj().UseRD3;
				code = rd3?GetRD3Ident()+":map":GetHTMLName();
			}
			catch(Exception e){
				code = GetHTMLName();
			}
			GraphClickMap = ParentRptBox.SubGraph.libraryObj.getImageMap(code);
			// For hyperlinked charts, the map's handler names and ident are rewritten to target
			// this box. A copy of the chart's data is kept so that a later click can restore it.
			if (ParentRptBox.SubGraph.Hyperlink()) {
				GraphClickMap = GraphClickMap.replaceAll("IWGraphClick", "IWForm");
				GraphClickMap = GraphClickMap.replaceAll(ParentRptBox.SubGraph.GetRD3Ident(), GetRD3Ident());
				if (ParentRptBox.SubGraph.IMDBDataSource == -1) {
					GraphRS = new IDCachedRowSet();
					GraphRS.CopyFrom(ParentRptBox.SubGraph.QueryObj.RS);
				}
				else {
					IMDBObj IMDB = ParentRptBox.PSection.Parent.Parent.Parent.ParentS.Parent.MainFrm.IMDB;
					GraphIMDB = new IMDBTable(IMDB);
					GraphIMDB.CopyFrom(IMDB.Table(ParentRptBox.SubGraph.IMDBDataSource));
				}
			}

			CBook book = GetParentBook();
			if ((book != null) && (book.DTTObj.MsgLevel >= 4)) {
				book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentRptBox.BoxID), 499, "ARptBox.FormatGraph", "Box " + book.Parent.GetObjName(ParentRptBox.BoxID) + ": Box Graph has been formatted");
				book.DTTObj.AddParameter("", "", "Box Width", book.InternalUnitToString(ParentRptBox.SubGraph.Width));
				book.DTTObj.AddParameter("", "", "Box Height", book.InternalUnitToString(ParentRptBox.SubGraph.Height));
				book.DTTObj.AddParameter("", "", "Graph file name", GraphFile);
			}
			return true;
		}
		return false;
	}

	// Eventually adjust the vertical size of a box to the length of the data
	public void HandleVertResize()
	{
		// The page engine rebuilds the divs every time; without divs the height is left alone.
		SpanDivList = ParentRptBox.PSection.Parent.Parent.PE.PrepareDivList(this);
		if (SpanDivList == null)
			return;

		// NewHeight becomes the lowest text bottom among the divs.
		int NewHeight = 0;
		ListIterator pos = SpanDivList.listIterator();
		while (pos.hasNext()) {
			CSpanDiv sd = (CSpanDiv)pos.next();
			NewHeight = Math.max(NewHeight, sd.Point.y + sd.TextHeight - sd.TextAscent);
		}

		// The box never shrinks
		IDVariant TopPadding = new IDVariant(0L);
		IDVariant LeftPadding = new IDVariant(0L);
		IDVariant BottomPadding = new IDVariant(0L);
		IDVariant RightPadding = new IDVariant(0L);
		GetPaddings(TopPadding, LeftPadding, BottomPadding, RightPadding);

		// For example, a lowest bottom of 90 with paddings 5 and 5 gives 100, which replaces
		// Height only when VRsz is 3 and Height is below 100.
		NewHeight += TopPadding.intValue() + BottomPadding.intValue();
		if (VRsz == 3 && NewHeight > Height) {
			Height = NewHeight;
		}
	}

	/**
	 * Delete recursively all span div
	 */
	public void DeleteAllSpanDiv()
	{
		// Clears this box's divs and, through every sub-section box, the divs of nested boxes.
		SpanDivList = null;
		if (SubSections != null) {
			// Check recursively in sub-sections
			ListIterator pos = SubSections.listIterator();
			while (pos.hasNext()) {
				ASection Sec = (ASection)pos.next();
				for (int b = 0;b < Sec.BoxList.size();b++) {
					((ARptBox)Sec.BoxList.get(b)).DeleteAllSpanDiv();
				}
			}
		}
	}

	/*
	 * Create recursively all span div for all box
	 * @param	PE		The calling PE
	 * @param	SpanDivMap After running this function, SpanDivMap maps box and spandiv list.
	 */
	public void CreateAllSpanDiv(CPEBase PE, Map SpanDivMap)
	{
		// Only boxes for which the engine returns a div list are added to the map; sub-section
		// boxes are visited recursively.
		LinkedList TheList = PE.PrepareDivList(this);
		if (TheList != null) {
			SpanDivMap.put(this, TheList);
		}
		if (SubSections != null) {
			// Check recursively in sub-sections
			ListIterator pos = SubSections.listIterator();
			while (pos.hasNext()) {
				ASection Sec = (ASection)pos.next();
				for (int b = 0;b < Sec.BoxList.size();b++) {
					((ARptBox)Sec.BoxList.get(b)).CreateAllSpanDiv(PE, SpanDivMap);
				}
			}
		}
	}

	void GetPaddings(IDVariant TopPadding, IDVariant LeftPadding, IDVariant BottomPadding, IDVariant RightPadding)
	{
		GetPaddings(TopPadding, LeftPadding, BottomPadding, RightPadding, null);
	}

	void GetPaddings(IDVariant TopPadding, IDVariant LeftPadding, IDVariant BottomPadding, IDVariant RightPadding, CPEBase PE)
	{
		// The book comes from the engine if one is given, otherwise from the design box, and last
		// from the parent section.
		CBook book = null;
		if (PE != null)
			book = PE.Parent;
		else if (ParentRptBox != null) {
			if (ParentRptBox.PSection != null)
				book = ParentRptBox.PSection.Parent.Parent;
			else
				book = ParentRptBox.PMastro.Parent;
		}
		else if (ParentSect != null)
			book = ParentSect.ParentSection.Parent.Parent;

		book.VisualStyleList.GetPaddings(VisAttrIdx, TopPadding, LeftPadding, BottomPadding, RightPadding, (book != null?book.UM:-1), PE);
	}

	// ********************************************************************************
	// AJAX Hyperlink Extension
	// ********************************************************************************
	/**
	 * Store DSE positions in array in case AJAX hyperlink is needed. It's call
	 * durion Formatting
	 */
	public void LogDSEpositions()
	{
		// Positions are stored only if the box can receive a request: it has a hyperlink, a
		// hyperlinked chart, one of the flags 8388608, 16777216 or 33554432, or a span with flag
		// 536870912.
		boolean LogPos = false;

		CBook book = null;
		if (ParentRptBox.PSection != null)
			book = ParentRptBox.PSection.Parent.Parent;
		else
			book = ParentRptBox.PMastro.Parent;

		// Check all possible cases when AJAX hyperlink is needed
		if (HasHyperLink())
			LogPos = true;
		if ((ParentRptBox.SubGraph != null) && (ParentRptBox.SubGraph.Hyperlink()))
			LogPos = true;
		if (!LogPos && (GetFlag(8388608) || GetFlag(16777216) || GetFlag(33554432)))
			LogPos = true;
		if (!LogPos) {
			// AJAX hyperlink is needed also if any span is flagged
			boolean flAtLeastOneSpanEnab = false;
			for (int s = 0;s < Spans.size();s++) {
				ARptSpan span = (ARptSpan)Spans.get(s);
				if ((span != null) && (span.GetFlag(536870912))) {
					LogPos = true;
					break;
				}
			}
		}

		if (LogPos == false)
			return;

		// Log positions from the top parent to the end in the array
		CRptBox CurrBox = ParentRptBox;
		// Walking up from this box and inserting at index 0 leaves the outermost position first.
		// Two levels give [outer position, inner position].
		ArrayList tmp = new ArrayList();
		while (CurrBox != null) {
			// Reads the DSE's current position, so this must run while the data source is still on
			// the row being formatted.
			tmp.add(0, new Integer(CurrBox.PSection.Parent.DSE.GetCurrentPosition()));
			CurrBox = CurrBox.PSection.Parent.ParentBox;
		}
		DSEPositions = new int[tmp.size()];
		for (int i = 0;i < tmp.size();i++) {
			DSEPositions[i] = ((Integer)tmp.get(i)).intValue();
		}
	}

	/*
	 * When an AJAX hyperlink is submitted or on reload this functions is called
	 * @return Return a key from DSE positions in which each index is separed by and 'R' and each box by an 'B'
	 */
	public String GetHTMLName()
	{
		String HTMLName = "B" + ParentRptBox.BoxID;
		if ((ParentRptBox.PSection != null) && (DSEPositions != null)) {
			CRptBox CurrBox = ParentRptBox;
			// DSEPositions is outermost-first while the walk goes from this box upward, so the
			// array is read from its end. For example, BoxID 5, positions [3, 7] and parent box 2
			// give "B5R7B2R3".
			int idx = DSEPositions.length - 1;
			while (CurrBox != null) {
				HTMLName += "R" + DSEPositions[idx--];
				CurrBox = CurrBox.PSection.Parent.ParentBox;
				if (CurrBox != null)
					HTMLName += "B" + CurrBox.BoxID;
			}
			return HTMLName;
		}
		else
			return HTMLName;
	}

	/**
	 * The AJAX engine calls this function when form is submitted
	 @param	 w
	 @param	 Book
	 @param	 flData
	 @return	 true if the book has been printed again
	 */
	public boolean ProcessRequest(WebEntryPoint w, CBook Book, boolean flData)
	{
		String HTMLName = GetHTMLName();

		if (flData) {
			// Management of all find values of all spans
			for (int sp = 0;sp < Spans.size();sp++) {
				ARptSpan span = (ARptSpan)Spans.get(sp);
				if (span == null)
					continue;
				if (span.GetFlag(536870912)) {
					// A span field is named "F" + frame index + box HTML name + "S" + span ID. A
					// span is processed only if it carries flag 536870912.
					String SpanName = "F" + Book.FrIndex + HTMLName + "S" + span.ParentRptSpan.SpanID;
					IDVariant NewValue = new IDVariant(w.GetParameter(SpanName));
					// A value is skipped when the incoming variant has type 0, or when the span's
					// value has type 0 and the incoming string is empty.
					if ((span.Value.Type == 0 && NewValue.stringValue().equals("")) || (NewValue.Type == 0)) {
						continue;
					}
					span.ProcessRequest(NewValue);

					// A span handler can set AbortProcessReq, which ends the whole request at
					// once.
					if (Book.AbortProcessReq)
						return true;
				}
			}
		}
		else if (HasHyperLink() || ((ParentRptBox.SubGraph != null) && (ParentRptBox.SubGraph.Hyperlink()))) {
			// Miscellaneous management of the box
			String BoxName = "F" + Book.FrIndex + HTMLName + ".x";
			// The box counts as clicked when a parameter named after the box plus ".x" is present.
			if (w.GetParameter(BoxName) != null) {
				// Hyperlink fire
				if ((ParentRptBox.SubGraph != null) && (ParentRptBox.SubGraph.Hyperlink())) {
					// Restore the PSection DSE in order
					// to have the IMDB in the same state
					// for graph hyperlink event execution
					ParentRptBox.PSection.Parent.Parent.MoveDSEPositions(this);
					// The DSE positions and the saved chart data are restored first, so the click
					// event sees the same state that was rendered.
					if (GraphRS != null)
						ParentRptBox.SubGraph.QueryObj.RS.CopyFrom(GraphRS);
					else
						w.IMDB.Table(ParentRptBox.SubGraph.IMDBDataSource).CopyFrom(GraphIMDB);
					// Get the click params and fire the event
					String WCE = w.iwrd_wce;
					// The click code comes from iwrd_wce, or else from the WCE request parameter;
					// its first two characters are dropped before firing.
					if (WCE == null || WCE.length() == 0)
						WCE = w.Request.getParameter("WCE");
					if (WCE != null && WCE.length() > 2)
						ParentRptBox.SubGraph.FireGraphClick(WCE.substring(2), w);
					return true;
				}
				else {
					Book.BoxActivated(this);
					return true;
				}
			}
		}

		// Nested boxes are tried depth-first, and the first one that handles the request ends the
		// search.
		if (SubSections != null) {
			// Compute recursively in sub-sections
			ListIterator pos = SubSections.listIterator();
			while (pos.hasNext()) {
				ASection sec = (ASection)pos.next();
				for (int b = 0;b < sec.BoxList.size();b++) {
					ARptBox box = (ARptBox)sec.BoxList.get(b);
					if (box.ProcessRequest(w, Book, flData))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the ARptBox with a given AJAXID
	 @return	 Return the ARptBox represented by the given AJAXID
	 */
	ARptBox GetBoxByID(String ID)
	{
		ARptBox rb;
		// Matches on GetHTMLName, so the DSE positions must have been logged for the ID to include
		// row indexes.
		if (GetHTMLName().equals(ID)) {
			return this;
		}
		else if ((SubSections == null) || (SubSections.size() == 0)) {
			return null;
		}

		ARptBox sb;
		// Check recursively in sub-sections
		ListIterator pos = SubSections.listIterator();
		while (pos.hasNext()) {
			ASection sec = (ASection)pos.next();
			for (int b = 0;b < sec.BoxList.size();b++) {
				sb = (ARptBox)sec.BoxList.get(b);
				rb = sb.GetBoxByID(ID);
				if (rb != null)
					return rb;
			}
		}
		return null;
	}

	// Get Stretch value
	public int GetStretch(CPEBase PE)
	{
		// Only the value 1 is mapped: PDF and HTML engines get 3, and other engines get 1
		// unchanged.
		if (Stretch == 1) {
			if (PE instanceof CPEPDF) {
				return 3;
			}
			else if (PE instanceof CPEHTML){
				return 3;
			}
		}
		return Stretch;
	}
	
	APage GetPage()
	{
		// A box placed directly on a page answers for itself; otherwise the page is found through
		// the parent section.
		if (ParentPage != null)
			return ParentPage;
			
		return ParentSect.GetPage();
	}
	
	// Some uniq ident for an AReptBox
	public String GetRD3Ident()
	{
		// Built once and cached, so later moves of the data source do not change it.
		if (RD3IdentName == null) {
			RD3IdentName = "box:B" + ParentRptBox.BoxID;
			if (ParentRptBox.PSection != null) {
				CRptBox CurrBox = ParentRptBox;
				while (CurrBox != null && CurrBox.PSection.Parent != null) {
					// Type 4 sections use the DSE row ID and other sections use the current
					// position. For example, BoxID 5, position 3, no outer box, frame index 1 and
					// form index 2 give "box:B5R3:1:2".
					RD3IdentName += "R" + (CurrBox.PSection.SectType == 4 ? CurrBox.PSection.Parent.DSE.GetRowId() : CurrBox.PSection.Parent.DSE.GetCurrentPosition()+"");
					CurrBox = CurrBox.PSection.Parent.ParentBox;
					if (CurrBox != null)
						RD3IdentName += "B" + CurrBox.BoxID;
				}
			}
			else if (ParentPage != null){
				RD3IdentName += "P" + ParentPage.PageNum; 
			}
			// The frame and form indexes are appended in both the section case and the page case,
			// so the mastro's book must belong to a server form.
			RD3IdentName += ":" + ParentRptBox.PMastro.Parent.FrIndex + ":" + ParentRptBox.PMastro.Parent.Parent.ParentS.Parent.FormIdx;
		}
		return RD3IdentName;
	}

	// RD3 only
	protected boolean RD3RenderDifference(XMLNode pnode, boolean fulltree, APage lastRD3Page)
	{
		APage ParentPage = GetPage();
		// Registers this box under its ident so that the next render can compare against it.
		ParentPage.RD3ObjMap.put(GetRD3Ident(), this);
	
		// In full-tree mode there is no change mask, because every property is written.
		BitArray RD3PropChg = fulltree ? null : new BitArray(RD3PROP_COUNT);
		IDVariant vRD3Inserted = new IDVariant();
		
		boolean RD3Changed = fulltree;
		if (!RD3Changed) {
			// If the page records changed objects, only boxes found there are compared. Otherwise
			// the whole previous page is compared by ident.
			if (ParentPage.RD3ChangedObjects != null) {
				// ChangedObjects case - check if we have this object recorded in the Changed hashmap
				ARptBox oldMe = (ARptBox) ParentPage.RD3ChangedObjects.get(GetRD3Ident());
				if (oldMe != null) {
					RD3Changed = CalcRD3Difference(oldMe, RD3PropChg, vRD3Inserted);
				}
			}
			else if (lastRD3Page != null && lastRD3Page.RD3ObjMap != null){
				// ChangedPage case - do a full compare
				RD3Changed = CalcRD3Difference((ARptBox) lastRD3Page.RD3ObjMap.get(GetRD3Ident()), RD3PropChg, vRD3Inserted);
				// Also check whether we should consider this object changed due to a changed sub report
				if (!RD3Changed && lastRD3Page.RD3ChangedObjects != null && lastRD3Page.RD3ChangedObjects.get(GetRD3Ident()) != null) {
					// A box marked as changed on the previous page is treated as changed in every
					// property.
					RD3Changed = true;
					RD3PropChg.setAll(true);
				}
			}
		}
		
		XMLNode mynode = null;

		if (fulltree) {
			mynode = pnode.AddNewElement("box");			
		}
		if (vRD3Inserted.isTrue()) {
			// A new box is written as "ins" with its parent's ident and the ident of the next
			// sibling as "previd", which is empty for the last one. All of its properties are
			// marked.
			mynode = pnode.AddNewElement("ins");
			if (ParentSect!=null) {
				mynode.SetAttribute("parid", ParentSect.GetRD3Ident());
				int pos = ParentSect.BoxList.indexOf(this);
				mynode.SetAttribute("previd", pos == ParentSect.BoxList.size() - 1 ? "" : ((ARptBox) ParentSect.BoxList.get(pos + 1)).GetRD3Ident());
			}
			else {
				mynode.SetAttribute("parid", ParentPage.GetRD3Ident());
				int pos = ParentPage.MastroBoxes.indexOf(this);
				mynode.SetAttribute("previd", pos == ParentPage.MastroBoxes.size() - 1 ? "" : ((ARptBox) ParentPage.MastroBoxes.get(pos + 1)).GetRD3Ident());
			}
			RD3Changed = true;
			RD3PropChg.setAll(true);
		}
		// A box that changed but was neither fully rendered nor inserted gets a "chg" node.
		if (mynode == null && RD3Changed) {
			mynode = pnode.AddNewElement("chg");
		}
		
		if (mynode != null) {
			mynode.SetAttribute("id", GetRD3Ident());
		}
		
		// In full-tree mode every property is written, with nodef true; otherwise only the flagged
		// properties are written, with nodef false.
		if (fulltree || RD3Changed) {
			for(int i=0; i<RD3PROP_COUNT; i++) {
				if (fulltree || RD3PropChg.get(i)) {
					SetRD3Property(i, mynode, fulltree);
				}			
			}
		}
		
		if ((fulltree || vRD3Inserted.isTrue()) && ClickEventDef != 0x7) {
			mynode.SetAttribute("clk", Integer.toString(ClickEventDef));
		}

		boolean diff = RD3Changed;
		// Children go under this box's node in full-tree mode, and under the parent node when only
		// differences are rendered.
		XMLNode pn = fulltree ? mynode : pnode;
		
		for(int b = 0; b<Spans.size(); b++) {
			ARptSpan span = (ARptSpan) Spans.get(b);
			if (span != null)
				diff |= span.RD3RenderDifference(pn, fulltree, lastRD3Page);
		}

		if (SubSections != null) {
			ASection oldsec = null;
			for(int b = 0; b<SubSections.size(); b++) {
				ASection sec = (ASection) SubSections.get(b);			
				diff |= sec.RD3RenderDifference(pn, fulltree, lastRD3Page);
				
				// Optimization for consecutive overlapping sections in the same box
				if (fulltree && sec.GetFlag(16777216) && oldsec != null && oldsec.GetFlag(16777216) && (sec.MastroBox == oldsec.MastroBox)) {
					// In a full render, two consecutive sub-sections that both have flag 16777216
					// and the same mastro box cause the last "sec" node to be marked with "ohd".
					Element lastnd = (Element) pn.GetNode().getLastChild();
					if (lastnd.getNodeName().equals("sec")) {
						lastnd.setAttribute("ohd", "1");
					}
				}
				oldsec = sec;
			}			
		}

		// A changed SubForm is rendered again as a full tree
		if (!fulltree && RD3PropChg.get(RD3PROP_SUBFORM)) {
			// A changed SubForm flips the render to full-tree mode under this box's node, with
			// "csf" set to tell whether a form is now attached.
			fulltree = true;
			pn = mynode;
			
			mynode.SetAttribute("csf", SubForm != null ? "1":"0");
			diff = true;
		}
		// The result is true if this box, any span, any sub-section or the sub-form changed.
		if (SubForm !=null)
			diff |= SubForm.RD3RenderDifferences(pn, fulltree);

		return diff;
	}

	private boolean CalcRD3Difference(ARptBox oldMe, BitArray RD3PropChg, IDVariant RD3Inserted)
	{
		// With no earlier version, the box counts as inserted and changed.
		if (oldMe == null) {
			RD3Inserted.set(true);
			return true;	
		}

		VisAttrList VisualStyleList = null;
		if(ParentPage!=null)
			VisualStyleList = ParentPage.ParentMastro.Parent.VisualStyleList;
		else if(ParentSect!=null){
			if(ParentSect.Parent!=null)
			  VisualStyleList = ParentSect.Parent.ParentMastro.Parent.VisualStyleList;
			else
			  VisualStyleList = ParentSect.ParentSection.Parent.Parent.VisualStyleList;
		}

		// Each property index gets its own bit, and the result is true if any bit is set.
		RD3PropChg.set(RD3PROP_XPOS, oldMe.XPos != XPos);
		RD3PropChg.set(RD3PROP_YPOS, oldMe.YPos != YPos);
		RD3PropChg.set(RD3PROP_WIDTH, oldMe.Width != Width);
		// Height is also flagged when editability changes, because the row count written with the
		// height depends on CanBeEdited.
		RD3PropChg.set(RD3PROP_HEIGHT, oldMe.Height != Height || oldMe.CanBeEdited() != CanBeEdited());
		RD3PropChg.set(RD3PROP_STYLE, oldMe.VisAttrIdx != VisAttrIdx);
		RD3PropChg.set(RD3PROP_IMAGE, oldMe.ImageIdx != ImageIdx);
		RD3PropChg.set(RD3PROP_INTER, oldMe.Interline != Interline);
		RD3PropChg.set(RD3PROP_AUTOSIZE, oldMe.Stretch != Stretch);		
		RD3PropChg.set(RD3PROP_VISIBLE, oldMe.GetFlag(65536) != GetFlag(65536));
		RD3PropChg.set(RD3PROP_DRAGABLE, oldMe.GetFlag(8388608) != GetFlag(8388608));
		RD3PropChg.set(RD3PROP_DROPABLE, oldMe.GetFlag(16777216) != GetFlag(16777216));
		RD3PropChg.set(RD3PROP_TRANSFORMABLE, oldMe.GetFlag(33554432) != GetFlag(33554432));
		RD3PropChg.set(RD3PROP_SCROLLABLE, oldMe.GetFlag(67108864) != GetFlag(67108864));

		// String properties are compared with null handling: null against non-null counts as a
		// change.
		RD3PropChg.set(RD3PROP_TOOLTIP, (oldMe.ToolTip == null) != (ToolTip == null) || (oldMe.ToolTip != null && !oldMe.ToolTip.equals(ToolTip)));
		RD3PropChg.set(RD3PROP_GRAPHFILE, (oldMe.GraphFile == null) != (GraphFile == null) || (oldMe.GraphFile != null && !oldMe.GraphFile.equals(GraphFile)));
		RD3PropChg.set(RD3PROP_GRAPHMAP, (oldMe.GraphClickMap == null) != (GraphClickMap == null) || (oldMe.GraphClickMap != null && !oldMe.GraphClickMap.equals(GraphClickMap)));

		RD3PropChg.set(RD3PROP_ACTVAL, oldMe.CanClick() != CanClick());
		RD3PropChg.set(RD3PROP_VISPROP, oldMe.VisProp != VisProp);
		// SubForm is compared by reference, so a different form object counts as changed.
		RD3PropChg.set(RD3PROP_SUBFORM, oldMe.SubForm != SubForm);
		RD3PropChg.set(RD3PROP_BGCOLOR, oldMe.BackColor != BackColor);
		RD3PropChg.set(RD3PROP_FGCOLOR, oldMe.ForeColor != ForeColor);
		RD3PropChg.set(RD3PROP_ALIGN, oldMe.Alignment != Alignment);
		RD3PropChg.set(RD3PROP_VALIGN, oldMe.VAlignment != VAlignment);
		RD3PropChg.set(RD3PROP_FONTMOD, (oldMe.FontMod == null) != (FontMod == null) || (oldMe.FontMod != null && !oldMe.FontMod.equals(FontMod)));
		RD3PropChg.set(RD3PROP_BADGE, (oldMe.Badge == null) != (Badge == null) || (oldMe.Badge != null && !oldMe.Badge.equals(Badge)));
		RD3PropChg.set(RD3PROP_CLASS, (oldMe.ClassName == null) != (ClassName == null) || (oldMe.ClassName != null && !oldMe.ClassName.equals(ClassName)));
		
		for (int i=0; i<RD3PROP_COUNT; i++)
		{
			if (RD3PropChg.get(i))
				return true;
		}
		return false;
	}

	/**
	 * Indexes into the change mask. SetRD3Property switches on them, and RD3PROP_COUNT must stay
	 * one past the highest.
	 */
	private static final int RD3PROP_XPOS = 0;	
	private static final int RD3PROP_YPOS = 1;
	private static final int RD3PROP_WIDTH = 2;
	private static final int RD3PROP_HEIGHT = 3;
	private static final int RD3PROP_STYLE = 4;
	private static final int RD3PROP_IMAGE = 5;
	private static final int RD3PROP_INTER = 6;	
	private static final int RD3PROP_AUTOSIZE = 7;
	private static final int RD3PROP_VISIBLE = 8;
	private static final int RD3PROP_DRAGABLE = 9;
	private static final int RD3PROP_DROPABLE = 10;
	private static final int RD3PROP_TRANSFORMABLE = 11;
	private static final int RD3PROP_SCROLLABLE = 12;
	private static final int RD3PROP_TOOLTIP = 13;
	private static final int RD3PROP_GRAPHFILE = 14;
	private static final int RD3PROP_GRAPHMAP = 15;
	private static final int RD3PROP_ACTVAL = 16;
	private static final int RD3PROP_VISPROP = 17;
	private static final int RD3PROP_SUBFORM = 18;
	private static final int RD3PROP_BGCOLOR = 19;
	private static final int RD3PROP_FGCOLOR = 20;
	private static final int RD3PROP_ALIGN = 21;
	private static final int RD3PROP_FONTMOD = 22;
	private static final int RD3PROP_BADGE = 23;
	private static final int RD3PROP_CLASS = 24;
	private static final int RD3PROP_VALIGN = 25;
	private static final int RD3PROP_COUNT = 26;
	
	private void SetRD3Property(int idx, XMLNode t, boolean nodef)
	{
		switch (idx)
		{
			case RD3PROP_XPOS:
				// With nodef true, values equal to their defaults are left out of the node.
				if (XPos != 0 || !nodef) // skip 0 if we want pure diffs
					t.SetAttribute("xp", Integer.toString(XPos));
				break;

			case RD3PROP_YPOS:
				if (YPos != 0 || !nodef)
					t.SetAttribute("yp", Integer.toString(YPos));
				break;

			case RD3PROP_WIDTH:
				t.SetAttribute("wid", Integer.toString(Width));
				break;

			case RD3PROP_HEIGHT:
				t.SetAttribute("hei", Integer.toString(Height));
				// For example, Height 250 and FontHeight 100 give 2 rows when the box is editable
				// (truncated) and 3 otherwise (2.5 + 0.5 = 3.0). With no font height the count
				// stays 0.
				int NumRows= 0;
		        if (ParentRptBox!=null&&ParentRptBox.FontHeight>0){
		        	if (CanBeEdited())
						NumRows = (int)((double)Height/ParentRptBox.FontHeight);
		        	else
		        		NumRows = (int)((double)Height/ParentRptBox.FontHeight + 0.5);
		        }
				if (NumRows != 1 || !nodef)
					t.SetAttribute("num", Integer.toString(NumRows));
				break;

			case RD3PROP_STYLE:
				// The style is written as the index that the visual style list reports as true.
				t.SetAttribute("sty", Integer.toString(GetParentBook().VisualStyleList.GetTrueIdx(VisAttrIdx)));
				break;

			case RD3PROP_IMAGE:
				if (ImageIdx != 0 || !nodef) {
					if (ImageIdx == 0)
							t.SetAttribute("img", "");
					else {
						// ImageIdx is 1-based and its sign is ignored, so -2 and 2 both read
						// ImagesPath entry 1. A value of 0 writes an empty image.
						String ImgPath = CBook.AdaptWebFileName((String)ParentRptBox.PMastro.Parent.ImagesPath.get(Math.abs(ImageIdx) - 1));
						t.SetAttribute("img", ImgPath);
					}
				}
				break;
				
			case RD3PROP_INTER:
				if (Interline != 0 || !nodef)
					t.SetAttribute("int", Integer.toString(Interline));
				break;
				
			case RD3PROP_AUTOSIZE:
				if (Stretch != 1 || !nodef)
					t.SetAttribute("str", Integer.toString(Stretch));
				break;
				
			case RD3PROP_VISIBLE:
				// Visible is the default: written only when off or when all values are wanted
				if ((Flags & 0x10000) == 0 || !nodef)
					t.SetAttribute("vis", (Flags & 0x10000) != 0 ? "1" : "0");
				break;
				
			// These flags are written as "1" or "0". Under nodef they appear only when set, while
			// the visible flag appears only when cleared.
			case RD3PROP_DRAGABLE:
				if ((Flags & 0x800000) != 0 || !nodef)
					t.SetAttribute("dra", (Flags & 0x800000) != 0 ? "1" : "0");
				break;
				
			case RD3PROP_DROPABLE:
				if ((Flags & 0x1000000) != 0 || !nodef)
					t.SetAttribute("dro", (Flags & 0x1000000) != 0 ? "1" : "0");
				break;
				
			case RD3PROP_TRANSFORMABLE:
				if ((Flags & 0x2000000) != 0 || !nodef)
					t.SetAttribute("tra", (Flags & 0x2000000) != 0 ? "1" : "0");
				break;

			case RD3PROP_SCROLLABLE:
				if ((Flags & 0x4000000) != 0 || !nodef)
					t.SetAttribute("scr", (Flags & 0x4000000) != 0 ? "1" : "0");
				break;

			
			// String data
			case RD3PROP_TOOLTIP:
				// ToolTip must not be null here.
				if (ToolTip.length() != 0 || !nodef)
					t.SetAttribute("tip", ToolTip);
				break;

			case RD3PROP_GRAPHFILE:
				// The graph file is written as a URL relative to the web entry point, and only for
				// boxes that sit in a section.
				if ((GraphFile != null && GraphFile.length() != 0 || !nodef) && (ParentRptBox.PSection != null)) {
					WebEntryPoint w = (WebEntryPoint)ParentRptBox.PSection.Parent.Parent.MainFrm;
					t.SetAttribute("grf", GraphFile != null ? Glb.ToRelativeUrl(w, GraphFile) : "");
				}
				break;
				
			case RD3PROP_GRAPHMAP:
				if (GraphClickMap != null && GraphClickMap.length() != 0 || !nodef)
					t.SetAttribute("grm", GraphClickMap != null ? GraphClickMap :  "");
				break;

			// "act" follows CanClick, not HasHyperLink, so a single clickable control span also
			// makes the box active.
			case RD3PROP_ACTVAL:
				boolean cc = CanClick();
				if (cc || !nodef)
					t.SetAttribute("act", cc ? "1" : "0");
				break;
				
			case RD3PROP_VISPROP:
				if (VisProp != -1 || !nodef)
					t.SetAttribute("vfl", Integer.toString(VisProp));
				break;
				
			// A color of -1 is written as an empty string when defaults are wanted; other colors
			// go through Glb.GetWebColor.
			case RD3PROP_BGCOLOR:
				if (BackColor != -1 || !nodef)
					t.SetAttribute("bkc", BackColor == -1 ? "" : Glb.GetWebColor(BackColor));
				break;

			case RD3PROP_FGCOLOR:
				if (ForeColor != -1 || !nodef)
					t.SetAttribute("frc", ForeColor == -1 ?  "" : Glb.GetWebColor(ForeColor));
				break;

			case RD3PROP_ALIGN:
				if (Alignment != 1 || !nodef)
					t.SetAttribute("aln", Integer.toString(Alignment));
				break;

			case RD3PROP_FONTMOD:
				if (FontMod != null && FontMod.length() != 0 || !nodef)
					t.SetAttribute("ftm", FontMod == null ?  "" : FontMod);
				break;
			case RD3PROP_BADGE:
				if (Badge != null && Badge.length() != 0 || !nodef)
					t.SetAttribute("bdg", Badge == null ?  "" : Badge);
				break;
			case RD3PROP_CLASS:
				if (ClassName != null && ClassName.length() != 0 || !nodef)
					t.SetAttribute("cln", ClassName == null ?  "" : ClassName);
				break;
			case RD3PROP_VALIGN:
				if (VAlignment != 1 || !nodef)
					t.SetAttribute("valn", Integer.toString(VAlignment));
				break;
		}
	}

	public void RD3GraphClick(String key)
	{
		WebEntryPoint w = (WebEntryPoint)ParentRptBox.PSection.Parent.Parent.MainFrm;
		if ((ParentRptBox.SubGraph != null) && (ParentRptBox.SubGraph.Hyperlink())) {
			// As in ProcessRequest, the DSE positions and chart data are restored before the click
			// key is fired.
			ParentRptBox.PSection.Parent.Parent.MoveDSEPositions(this);
			if (GraphRS != null)
				ParentRptBox.SubGraph.QueryObj.RS.CopyFrom(GraphRS);
			else
				w.IMDB.Table(ParentRptBox.SubGraph.IMDBDataSource).CopyFrom(GraphIMDB);
			ParentRptBox.SubGraph.FireGraphClick(key, w);
		}
	}

	public void RD3Activate()
	{
		ParentRptBox.PMastro.Parent.BoxActivated(this);
	}

	public void RD3Drop(ARptBox box)
	{
		ParentRptBox.PMastro.Parent.BoxDrop(box, this);
	}

	public void RD3Transform(double x, double y, double w, double h)
	{
		CBook b = ParentRptBox.PMastro.Parent;
		// The book records this box as the drag source before the event fires.
		b.DDSrcBox = this;

		// Set position indeces
		b.MoveDSEPositions(this);
		
		if (b.DTTObj.Level > 0) {
			b.DTTObj.AddMsg(3, b.Parent.GetRTCGuid(ParentRptBox.BoxID), 415, "ARptBox.RD3Transform", "Box " + b.Parent.GetObjName(ParentRptBox.BoxID) + ": Box transformed -> Fire OnBoxTransform event");
		}
		
		IDVariant Cancel = new IDVariant(false);
		b.FormattingObj = ParentSect;
		b.FormattingType = 3;
		// FormattingObj and FormattingType are set only while the event runs and are reset
		// afterward. The Cancel value is not read after the event.
		b.Parent.Fire_OnBoxTransform(ParentRptBox.BoxID, x, y, w, h, Cancel);
		b.FormattingType = 0;
		b.FormattingObj = null;
	}

	public int GetIndex()
	{
		return ParentRptBox.BoxID;
	}

	public boolean CanClick()
	{
		CBook book = GetParentBook();
		// Check for the cases if the whole box has click
		if (Spans.size() == 1) {
			// A lone span whose control type is 6 decides clickability through its flag 536870912.
			ARptSpan sp = (ARptSpan)Spans.get(0);
			if ((sp != null) && book.VisualStyleList.ControlType(sp.VisAttrIdx) == 6) {
				return sp.GetFlag(536870912);
			}
		}

		// Otherwise clickability is the hyperlink test. With VisProp at its default of -1 every
		// bit is set, so HasHyperLink returns true.
		return HasHyperLink();
	}

	public boolean CanBeEdited()
	{
		// A box is editable only when it holds exactly one non-null span whose control type is 1
		// or 2 and which carries flag 536870912.
		if (Spans == null || Spans.size() != 1)
			return false;

		ARptSpan sp = (ARptSpan)Spans.get(0);
		if (sp == null)
			return false;
		
		CBook book = GetParentBook();
		
		if ((book.VisualStyleList.ControlType(sp.VisAttrIdx) == 1) || (book.VisualStyleList.ControlType(sp.VisAttrIdx) == 2)) {
			return sp.GetFlag(536870912);
		}

		return false;
	}

	/** Used by trace : get string from spans **/
	String DumpContent()
	{
		// The text starts with a quote. Once the text exceeds 50 characters, it is cut to 50,
		// counting the quote, and "...'" is appended.
		String s = "'";
		for (int i = 0;i < Spans.size();i++) {
			ARptSpan sp = (ARptSpan)Spans.get(i);
			if (sp != null) {
				s += sp.Text;
				if (s.length() > 50)
					return s.substring(0, 50) + "...'";
			}
		}
		return s + "'";
	}

	/** Return True if it contains a hyperlink**/
	boolean HasHyperLink()
	{
		// True when VisProp has bit 0x20 or the box's visual style has flag 0x200000.
		if ((VisProp & 0x20) != 0)
			return true;

		if ((GetParentBook().VisualStyleList.Flags(VisAttrIdx) & 0x200000) != 0)
			return true;
		return false;
	}

	public String GetToolTip()
	{
		return ToolTip;
	}

	/**	Returns inner text of the report box
	 @return	 String of concatenated span(s) texts
	 */
	public String GetInnerText()
	{
		// Each non-null span's text is followed by one space, including the last one.
		StringBuilder text = new StringBuilder();
		for (Object span : Spans) {
			if (span == null)
				continue;
			text.append(((ARptSpan) span).Text);
			text.append(" ");
		}
		return text.toString();
	}
	
	// Create new ARptSpans with the HTML formats into the given box
	public void HandleHTML(CDSEBase DSE)
	{
	    // Only in HTML output
		CBook book = (ParentRptBox.PSection != null ? ParentRptBox.PSection.Parent.Parent : ParentRptBox.PMastro.Parent);
		// Only destination 3 is handled; for any other destination the spans are left as they are.
		if (book.PrintDestination != 3){
			return;
		}

		XMLDoc doc = new XMLDoc();
		for (int s = 0; s < Spans.size(); s++) {
			ARptSpan span = (ARptSpan) Spans.get(s);
			if (span == null) 
				continue;

			// A mask on the span overrides the style's mask, and only the mask "=" marks text to
			// parse as HTML.
			String msk = book.VisualStyleList.Mask(span.VisAttrIdx);
			if (!span.Mask.equals(""))
				msk = span.Mask;
			
			if (msk.equals("=")) {
				// The text is wrapped in a DIV so that the fragment has a single root for the XML
				// loader.
				String HTML = "<DIV>" + CleanUpHTML(span.Text) + "</DIV>";
				// Text that fails to load is reported as a warning and the span stays unchanged.
				if (!doc.LoadFromString(HTML, 0)) {
					book.DTTObj.AddItem(2, 10, book.Parent.GetRTCGuid(span.ParentRptSpan.SpanID), 0, "ARptBox.HandleHTML", "Span " + book.Parent.GetObjName(span.ParentRptSpan.SpanID) + ": Invalid HTML text (" + Glb.HTMLEncode(span.Text, true, true) + ")");
				}
				else {
					XMLNode node = doc.GetRootNode();
					// The span is removed before parsing and replaced at the same index by the
					// spans built from its text.
					Spans.remove(s);	// span is dead after this
					ArrayList SpanList = new ArrayList();
					IDMap Attributes = new IDMap();
					// The bold and italic counters start at 0 and both colors at -1, which means
					// no color.
					Attributes.set_Object(new IDVariant("B"), new IDVariant(0L));
					Attributes.set_Object(new IDVariant("I"), new IDVariant(0L));
					Attributes.set_Value(new IDVariant("Back"), new IDVariant(-1L));
					Attributes.set_Value(new IDVariant("Fore"), new IDVariant(-1L));
					CreateSpanFromHTML(span, DSE, node, SpanList, Attributes);
					// After the increment on the next loop pass, s points just past the inserted
					// spans.
					Spans.addAll(s, SpanList);
					// The index jumps past the inserted spans, which take the removed span's place, so they
					// are not parsed again.
					s += SpanList.size() - 1;
				}
			}
		}		
	}

	private static String CleanUpHTML(String HTML)
	{
		// Clean up html tags
		HTML = HTML.replaceAll("<br>", "<br/>");
		// Line breaks become self-closing and non-breaking spaces become plain spaces, so the XML
		// parser accepts them; only all-lower and all-upper forms are replaced.
		HTML = HTML.replaceAll("<BR>", "<br/>");
		HTML = HTML.replaceAll("<wbr>", "");
		HTML = HTML.replaceAll("<WBR>", "");
		HTML = HTML.replaceAll("&nbsp;", " ");
		HTML = HTML.replaceAll("&NBSP;", " ");
		
		// A leading META tag is eliminated before being loaded into doc
		if (HTML.length() > 5 && HTML.substring(0, 5).compareToIgnoreCase("<META") == 0) {
			// Drops everything up to the first '>' when the text starts with a META tag.
			HTML = HTML.substring(HTML.indexOf(">") + 1); // Leave out leading <META .../>
		}
		
		// Remove any <img ...> tag
		int pimg = HTML.indexOf("<img ");
		if (pimg == -1)
			pimg = HTML.indexOf("<IMG ");

		// Removes image tags one at a time, starting from the lowercase form. The loop stops if a
		// tag has no closing '>'.
		while (pimg != -1) {
			int pimg2 = HTML.indexOf(">", pimg);
			if (pimg2 == -1)
				break;
			HTML = HTML.substring(0, pimg) + HTML.substring(pimg2 + 1);
			pimg = HTML.indexOf("<img ");
			if (pimg == -1)
				pimg = HTML.indexOf("<IMG ");
		}

		return HTML;
	}

	private static void AddSpanText(ARptSpan span, CDSEBase DSE, ArrayList SpanList, String Text)
	{
		// Text is appended to the last span when that span has text, so a line break joins the run
		// before it and keeps its format.
		ARptSpan prevSpan = (SpanList.size() > 0 ? (ARptSpan)SpanList.get(SpanList.size() - 1) : null);
		if ((prevSpan != null) && (prevSpan.Text != null))
			prevSpan.Text += Text;
		else {
			// Otherwise a new span is cloned from the design span's format. A lone "\n" is stored
			// as " \n".
			ARptSpan newSpan = span.ParentRptSpan.GetARptSpan(DSE); // Clone the format
			newSpan.Text = (Text.equals("\n") ? " " : "") + Text;	// a new line is preceded by a space
			SpanList.add(newSpan);
		}
	}

	private static void CreateSpanFromHTML(ARptSpan span, CDSEBase DSE, XMLNode Node1, ArrayList SpanList, IDMap Attributes)
	{
		XMLNode prevNode = null;
		XMLNode chNode = null;
		// Walks the children of Node1. Attributes carries the bold and italic depth and the colors
		// of the enclosing elements.
		while (Node1.HasNextNode()) {
			prevNode = chNode;
			chNode = Node1.GetNextNode();

			String chNodeName = chNode.Name();
			// STYLE and SCRIPT elements are skipped along with all of their content.
			if (chNodeName.compareToIgnoreCase("STYLE") == 0 || chNodeName.compareToIgnoreCase("SCRIPT") == 0) {
				continue;
			}
			
			if (chNodeName.compareToIgnoreCase("BR") == 0) {
				AddSpanText(span, DSE, SpanList, "\n");
				continue;
			}				

			// A child that has children of its own is treated as a container. A child without
			// children, including an empty element, goes to the text branch.
			if (chNode.HasNextNode()) {
				IDVariant oldB = Attributes.get_Value(new IDVariant("B"));
				IDVariant oldI = Attributes.get_Value(new IDVariant("I"));
				IDVariant oldBack = Attributes.get_Value(new IDVariant("Back"));
				IDVariant oldFore = Attributes.get_Value(new IDVariant("Fore"));

				// Bold and italic are counters, so nested tags stay bold until the outermost one
				// closes.
				if (chNodeName.compareToIgnoreCase("B") == 0 || chNodeName.compareToIgnoreCase("STRONG") == 0) {
					Attributes.set_Value(new IDVariant("B"),new IDVariant(Attributes.get_Value(new IDVariant("B")).intValue() + 1));
				}
				
				if (chNodeName.compareToIgnoreCase("I") == 0) {
					Attributes.set_Value(new IDVariant("I"),new IDVariant(Attributes.get_Value(new IDVariant("I")).intValue() + 1));
				}
				
				while (chNode.HasNextAttribute()){
					IDVariant attrName = new IDVariant();
					IDVariant attrValue = new IDVariant();
					chNode.GetNextAttribute(attrName, attrValue);
					if (attrName.stringValue().compareToIgnoreCase("STYLE") == 0)
						ColorsFromHTMLStyle(attrValue.stringValue(), Attributes);
					// A FONT color attribute is turned into "COLOR:value" so that it goes through
					// the same CSS parsing as a style attribute.
					if ((chNodeName.compareToIgnoreCase("FONT") == 0) && (attrName.stringValue().compareToIgnoreCase("COLOR") == 0))
						ColorsFromHTMLStyle(attrName.stringValue()+":"+attrValue.stringValue(), Attributes);
				}

				// A paragraph gets a leading line break unless it is the first child or follows
				// another P or BR.
				if (chNodeName.compareToIgnoreCase("P") == 0 && prevNode != null && prevNode.Name().compareToIgnoreCase("P") != 0 && prevNode.Name().compareToIgnoreCase("BR") != 0) {
					// NewLine before paragraph
					// If previous Tag is not P
					AddSpanText(span, DSE, SpanList, "\n");
				}
				
				CreateSpanFromHTML(span, DSE, chNode, SpanList, Attributes);
				
				if (chNodeName.compareToIgnoreCase("P") == 0) {
					// NewLine after paragraph
					AddSpanText(span, DSE, SpanList, "\n");
				}
				
				// The saved values are restored so that formatting from this element does not leak
				// into its following siblings.
				Attributes.set_Value(new IDVariant("B"), oldB);
				Attributes.set_Value(new IDVariant("I"), oldI);				
				Attributes.set_Value(new IDVariant("Back"), oldBack);
				Attributes.set_Value(new IDVariant("Fore"), oldFore);
			}
			else if (chNode.GetNode().getTextContent().length() > 0) {
				// Produce a span, checking if it would be merged with a previous span
				boolean B = Attributes.get_Value(new IDVariant("B")).intValue() > 0;
				// Bold and italic are active when their counters are above 0.
				boolean I = Attributes.get_Value(new IDVariant("I")).intValue() > 0;
				int Back = Attributes.get_Value(new IDVariant("Back")).intValue();
				int Fore = Attributes.get_Value(new IDVariant("Fore")).intValue();

				ARptSpan prevSpan = (SpanList.size() > 0 ? (ARptSpan)SpanList.get(SpanList.size() - 1) : null);
	
				if (prevSpan != null) {
					// A text run is merged into the previous span only if bold, italic and both
					// colors all match; otherwise it starts a new span.
					if ((prevSpan.FontMod.indexOf("B") != -1) != B)
						prevSpan = null;
					else if ((prevSpan.FontMod.indexOf("I") != -1) != I)
						prevSpan = null;
					else if (prevSpan.BackColor != Back)
						prevSpan = null;
					else if (prevSpan.ForeColor != Fore)
						prevSpan = null;
				}

				String txt = chNode.GetNode().getNodeValue();
				if (txt != null) {
					// Newlines inside text nodes are removed; line breaks come only from BR and P.
					txt = txt.replaceAll("\n", "");

					if (prevSpan != null)
						prevSpan.Text += txt;
					else {
						ARptSpan newSpan = span.ParentRptSpan.GetARptSpan(DSE); // Clone the format
						newSpan.Text = txt;
						// The font mod is built from the flags, giving "", "B", "I" or "BI".
						newSpan.FontMod = (B?"B":"") + (I?"I":"");
						newSpan.BackColor = Back;
						newSpan.ForeColor = Fore;
						SpanList.add(newSpan);
					}
				}
			}
		}
	}

	/**
	 * Keys are upper case because ColorsFromHTMLStyle upper-cases the value before the lookup.
	 * Values are "#" hex strings that the same method converts.
	 */
	private static HashMap HTMLColors = new HashMap(16);
	static {
	    HTMLColors.put("BLACK", "#000000");
	    HTMLColors.put("NAVY", "#000080");
	    HTMLColors.put("DARKBLUE", "#00008B");
	    HTMLColors.put("MEDIUMBLUE", "#0000CD");
	    HTMLColors.put("BLUE", "#0000FF");
	    HTMLColors.put("DARKGREEN", "#006400");
	    HTMLColors.put("GREEN", "#008000");
	    HTMLColors.put("TEAL", "#008080");
	    HTMLColors.put("DARKCYAN", "#008B8B");
	    HTMLColors.put("DEEPSKYBLUE", "#00BFFF");
	    HTMLColors.put("DARKTURQUOISE", "#00CED1");
	    HTMLColors.put("MEDIUMSPRINGGREEN", "#00FA9A");
	    HTMLColors.put("LIME", "#00FF00");
	    HTMLColors.put("SPRINGGREEN", "#00FF7F");
	    HTMLColors.put("AQUA", "#00FFFF");
	    HTMLColors.put("CYAN", "#00FFFF");
	    HTMLColors.put("MIDNIGHTBLUE", "#191970");
	    HTMLColors.put("DODGERBLUE", "#1E90FF");
	    HTMLColors.put("LIGHTSEAGREEN", "#20B2AA");
	    HTMLColors.put("FORESTGREEN", "#228B22");
	    HTMLColors.put("SEAGREEN", "#2E8B57");
	    HTMLColors.put("DARKSLATEGRAY", "#2F4F4F");
	    HTMLColors.put("DARKSLATEGREY", "#2F4F4F");
	    HTMLColors.put("LIMEGREEN", "#32CD32");
	    HTMLColors.put("MEDIUMSEAGREEN", "#3CB371");
	    HTMLColors.put("TURQUOISE", "#40E0D0");
	    HTMLColors.put("ROYALBLUE", "#4169E1");
	    HTMLColors.put("STEELBLUE", "#4682B4");
	    HTMLColors.put("DARKSLATEBLUE", "#483D8B");
	    HTMLColors.put("MEDIUMTURQUOISE", "#48D1CC");
	    HTMLColors.put("INDIGO", "#4B0082");
	    HTMLColors.put("DARKOLIVEGREEN", "#556B2F");
	    HTMLColors.put("CADETBLUE", "#5F9EA0");
	    HTMLColors.put("CORNFLOWERBLUE", "#6495ED");
	    HTMLColors.put("REBECCAPURPLE", "#663399");
	    HTMLColors.put("MEDIUMAQUAMARINE", "#66CDAA");
	    HTMLColors.put("DIMGRAY", "#696969");
	    HTMLColors.put("DIMGREY", "#696969");
	    HTMLColors.put("SLATEBLUE", "#6A5ACD");
	    HTMLColors.put("OLIVEDRAB", "#6B8E23");
	    HTMLColors.put("SLATEGRAY", "#708090");
	    HTMLColors.put("SLATEGREY", "#708090");
	    HTMLColors.put("LIGHTSLATEGRAY", "#778899");
	    HTMLColors.put("LIGHTSLATEGREY", "#778899");
	    HTMLColors.put("MEDIUMSLATEBLUE", "#7B68EE");
	    HTMLColors.put("LAWNGREEN", "#7CFC00");
	    HTMLColors.put("CHARTREUSE", "#7FFF00");
	    HTMLColors.put("AQUAMARINE", "#7FFFD4");
	    HTMLColors.put("MAROON", "#800000");
	    HTMLColors.put("PURPLE", "#800080");
	    HTMLColors.put("OLIVE", "#808000");
	    HTMLColors.put("GRAY", "#808080");
	    HTMLColors.put("GREY", "#808080");
	    HTMLColors.put("SKYBLUE", "#87CEEB");
	    HTMLColors.put("LIGHTSKYBLUE", "#87CEFA");
	    HTMLColors.put("BLUEVIOLET", "#8A2BE2");
	    HTMLColors.put("DARKRED", "#8B0000");
	    HTMLColors.put("DARKMAGENTA", "#8B008B");
	    HTMLColors.put("SADDLEBROWN", "#8B4513");
	    HTMLColors.put("DARKSEAGREEN", "#8FBC8F");
	    HTMLColors.put("LIGHTGREEN", "#90EE90");
	    HTMLColors.put("MEDIUMPURPLE", "#9370DB");
	    HTMLColors.put("DARKVIOLET", "#9400D3");
	    HTMLColors.put("PALEGREEN", "#98FB98");
	    HTMLColors.put("DARKORCHID", "#9932CC");
	    HTMLColors.put("YELLOWGREEN", "#9ACD32");
	    HTMLColors.put("SIENNA", "#A0522D");
	    HTMLColors.put("BROWN", "#A52A2A");
	    HTMLColors.put("DARKGRAY", "#A9A9A9");
	    HTMLColors.put("DARKGREY", "#A9A9A9");
	    HTMLColors.put("LIGHTBLUE", "#ADD8E6");
	    HTMLColors.put("GREENYELLOW", "#ADFF2F");
	    HTMLColors.put("PALETURQUOISE", "#AFEEEE");
	    HTMLColors.put("LIGHTSTEELBLUE", "#B0C4DE");
	    HTMLColors.put("POWDERBLUE", "#B0E0E6");
	    HTMLColors.put("FIREBRICK", "#B22222");
	    HTMLColors.put("DARKGOLDENROD", "#B8860B");
	    HTMLColors.put("MEDIUMORCHID", "#BA55D3");
	    HTMLColors.put("ROSYBROWN", "#BC8F8F");
	    HTMLColors.put("DARKKHAKI", "#BDB76B");
	    HTMLColors.put("SILVER", "#C0C0C0");
	    HTMLColors.put("MEDIUMVIOLETRED", "#C71585");
	    HTMLColors.put("INDIANRED", "#CD5C5C");
	    HTMLColors.put("PERU", "#CD853F");
	    HTMLColors.put("CHOCOLATE", "#D2691E");
	    HTMLColors.put("TAN", "#D2B48C");
	    HTMLColors.put("LIGHTGRAY", "#D3D3D3");
	    HTMLColors.put("LIGHTGREY", "#D3D3D3");
	    HTMLColors.put("THISTLE", "#D8BFD8");
	    HTMLColors.put("ORCHID", "#DA70D6");
	    HTMLColors.put("GOLDENROD", "#DAA520");
	    HTMLColors.put("PALEVIOLETRED", "#DB7093");
	    HTMLColors.put("CRIMSON", "#DC143C");
	    HTMLColors.put("GAINSBORO", "#DCDCDC");
	    HTMLColors.put("PLUM", "#DDA0DD");
	    HTMLColors.put("BURLYWOOD", "#DEB887");
	    HTMLColors.put("LIGHTCYAN", "#E0FFFF");
	    HTMLColors.put("LAVENDER", "#E6E6FA");
	    HTMLColors.put("DARKSALMON", "#E9967A");
	    HTMLColors.put("VIOLET", "#EE82EE");
	    HTMLColors.put("PALEGOLDENROD", "#EEE8AA");
	    HTMLColors.put("LIGHTCORAL", "#F08080");
	    HTMLColors.put("KHAKI", "#F0E68C");
	    HTMLColors.put("ALICEBLUE", "#F0F8FF");
	    HTMLColors.put("HONEYDEW", "#F0FFF0");
	    HTMLColors.put("AZURE", "#F0FFFF");
	    HTMLColors.put("SANDYBROWN", "#F4A460");
	    HTMLColors.put("WHEAT", "#F5DEB3");
	    HTMLColors.put("BEIGE", "#F5F5DC");
	    HTMLColors.put("WHITESMOKE", "#F5F5F5");
	    HTMLColors.put("MINTCREAM", "#F5FFFA");
	    HTMLColors.put("GHOSTWHITE", "#F8F8FF");
	    HTMLColors.put("SALMON", "#FA8072");
	    HTMLColors.put("ANTIQUEWHITE", "#FAEBD7");
	    HTMLColors.put("LINEN", "#FAF0E6");
	    HTMLColors.put("LIGHTGOLDENRODYELLOW", "#FAFAD2");
	    HTMLColors.put("OLDLACE", "#FDF5E6");
	    HTMLColors.put("RED", "#FF0000");
	    HTMLColors.put("FUCHSIA", "#FF00FF");
	    HTMLColors.put("MAGENTA", "#FF00FF");
	    HTMLColors.put("DEEPPINK", "#FF1493");
	    HTMLColors.put("ORANGERED", "#FF4500");
	    HTMLColors.put("TOMATO", "#FF6347");
	    HTMLColors.put("HOTPINK", "#FF69B4");
	    HTMLColors.put("CORAL", "#FF7F50");
	    HTMLColors.put("DARKORANGE", "#FF8C00");
	    HTMLColors.put("LIGHTSALMON", "#FFA07A");
	    HTMLColors.put("ORANGE", "#FFA500");
	    HTMLColors.put("LIGHTPINK", "#FFB6C1");
	    HTMLColors.put("PINK", "#FFC0CB");
	    HTMLColors.put("GOLD", "#FFD700");
	    HTMLColors.put("PEACHPUFF", "#FFDAB9");
	    HTMLColors.put("NAVAJOWHITE", "#FFDEAD");
	    HTMLColors.put("MOCCASIN", "#FFE4B5");
	    HTMLColors.put("BISQUE", "#FFE4C4");
	    HTMLColors.put("MISTYROSE", "#FFE4E1");
	    HTMLColors.put("BLANCHEDALMOND", "#FFEBCD");
	    HTMLColors.put("PAPAYAWHIP", "#FFEFD5");
	    HTMLColors.put("LAVENDERBLUSH", "#FFF0F5");
	    HTMLColors.put("SEASHELL", "#FFF5EE");
	    HTMLColors.put("CORNSILK", "#FFF8DC");
	    HTMLColors.put("LEMONCHIFFON", "#FFFACD");
	    HTMLColors.put("FLORALWHITE", "#FFFAF0");
	    HTMLColors.put("SNOW", "#FFFAFA");
	    HTMLColors.put("YELLOW", "#FFFF00");
	    HTMLColors.put("LIGHTYELLOW", "#FFFFE0");
	    HTMLColors.put("IVORY", "#FFFFF0");
	    HTMLColors.put("WHITE", "#FFFFFF");
	}	

	// Extract Fore and Back colors from CSS style
	private static void ColorsFromHTMLStyle(String style, IDMap Attributes)
	{
		// Each ';'-separated declaration is split at its first ':'. Names and values are trimmed
		// and upper-cased.
		String[] styles = style.split(";");
		for (int i=0; i<styles.length; i++) {
			int p = styles[i].indexOf(":");
			if (p != -1) {
				String name = styles[i].substring(0, p).trim().toUpperCase();
				String value = styles[i].substring(p + 1).trim().toUpperCase();
				String key = null;
				// Only background-color sets "Back" and color sets "Fore"; other properties are
				// ignored.
				if (name.equals("BACKGROUND-COLOR"))
					key = "Back";
				else if (name.equals("COLOR"))
					key = "Fore";
				else
					continue;
				
				// For rgb() and rgba(), the prefix and the last character are stripped and the
				// parts are split on commas. Alpha, if present, is ignored.
				if ((value.length() > 5) && (value.substring(0,  4).equals("RGB(") || value.substring(0,5).equals("RGBA("))) {
					value = value.substring(value.substring(0, 4).equals("RGB(") ? 4 : 5);
					value = value.substring(0,  value.length() - 1);
					String[] rgb = value.split(",");
					// The components are packed red-lowest: rgb(16,32,48) gives 16 | 32<<8 |
					// 48<<16 = 0x302010. Integer.decode also accepts "0x" components.
					if (rgb.length >= 3) {
						Attributes.set_Value(new IDVariant(key), new IDVariant(Integer.decode(rgb[0].trim()).intValue() | (Integer.decode(rgb[1].trim()).intValue() << 8) | (Integer.decode(rgb[2].trim()).intValue() << 16)));
					}
				}
				else {
				    // A value that does not start with '#' is looked up as a color name. An
				    // unknown name gives null and leaves the attribute unchanged.
				    if (value.charAt(0) != '#')
				    	value = (String)HTMLColors.get(value);
				    if (value != null && value.charAt(0) == '#') {
				    	// Hex values are swapped from RGB to BGR. For example, "#102030" gives
				    	// 0x302010, the same value as rgb(16,32,48) above.
				    	int col = Integer.decode(value).intValue();
				    	// RGB to BGR conversion
						Attributes.set_Value(new IDVariant(key), new IDVariant(((col & 0xFF) << 16) | (col & 0xFF00) | ((col & 0xFF0000) >> 16)));
				    }
				}
			}
		}
	}	
}
