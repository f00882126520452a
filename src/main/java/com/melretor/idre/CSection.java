package com.melretor.idre;

import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A section of a report. It keeps the design-time layout, and in FormatPage it decides when and
 * how its boxes are formatted onto pages.
 */
public final class CSection implements Serializable
{
	int SectionID;  // Section ID
	CReport Parent; // Parent context
	int NumCol; // Number of columns
	int ColSpace; // Column spacing
	int SectType; // Section type
	int Height; // Section's height (internal units)
	int VisAttrIdx; // Index into the report visual attributes array
	String ClassName; // Section class name
	private int Flags; // Section flags
	String DBFieldName; // database field for grouping
	int GroupLevel; // group level of this section
	CRptBox RendersInto; // Box in which this section renders
	ArrayList BoxList = new ArrayList(); // internal boxes
	int RoleFlag; // Working role flags
	int GH_DSEPos; // DSE position of the group header if GH and ShowOnNewPage
	int GH_PageNum; // Page number to be used when printing the
	// section if GH and ShowOnNewPage
	CSection()
	{
		SectionID = 0;
		Parent = null;
		RendersInto = null;
		GroupLevel = (-1);
		DBFieldName = "";
		RoleFlag = (-1);
		GH_DSEPos = (-1);
		GH_PageNum = (-1);
		ClassName = "";
	}

	// / <summary>
	// / Returns the section identifier.
	// / </summary>
	// / <return>The section identifier</return>
	// / <remarks>Read only property</remarks>
	public int GetID()
	{
		return SectionID;
	}

	// / <summary>
	// / The book in which this section has been defined.
	// / </summary>
	// / <remarks>Read only property</remarks>
	public CBook GetBook()
	{
		return Parent.Parent;
	}

	// / <summary>
	// / The number of boxes in the section.
	// / </summary>
	// / <remarks>Read only property</remarks>
	public IDVariant UBox()
	{
		return new IDVariant(BoxList.size());
	}

	// / <summary>
	// / Gets the Nth box object (IndexOrCode = 0 for First one).
	// / If the parameter is a string then this function will look for a
	// box object with a code equal to the specified one.
	// / </summary>
	// / <param name="IndexOrCode">Box position index (zero based) or the code
	// of the box</param>
	// / <return>the box object</return>
	public CRptBox bBox(IDVariant IndexOrCode)
	{
		// Type 1 is treated as an index and type 5 as a code looked up in the book's code map. Any
		// other type, or an index out of range, returns null.
		if (IndexOrCode.Type == 1)
		{
			return IndexOrCode.intValue() >= 0 && IndexOrCode.intValue() < BoxList.size() ? (CRptBox) BoxList.get(IndexOrCode.intValue()) : null;
		}
		else if (IndexOrCode.Type == 5 && Parent.Parent.Parent.Code2IndexMap.containsKey(IndexOrCode.stringValue()))
		{
			return (CRptBox) Parent.Parent.Parent.FindObjByID(Parent.Parent.Parent.Code2IndexMap.get(IndexOrCode.stringValue()).intValue());
		}
		else
			return null;
	}

	// / <summary>
	// / Height of the section.
	// / </summary>
	// / <remarks>Value in the measure unit of the book.</remarks>
	void SetHeight(double newVal)
	{
		CBook book = Parent.Parent;
		Height = book.ConvertToInternalValue(newVal);
	}

	void SetColSpace(double newVal)
	{
		CBook book = Parent.Parent;
		ColSpace = book.ConvertToInternalValue(newVal);
	}

	double GetHeight()
	{
		CBook book = Parent.Parent;
		return book.ConvertFromInternalValue(Height);
	}

	double GetColSpace()
	{
		CBook book = Parent.Parent;
		return book.ConvertFromInternalValue(ColSpace);
	}

	// Returns the mastro where this section continues after PrevPage
	// (null if the section will not be printed anymore)
	CMastro GetNextMastro(AReportState RepState, APage PrevPage, ADSEState NewDSEState)
	{
		ASectionState MyState;
		MyState = null;
		if (RepState != null)
			MyState = RepState.GetState(this);

		if (RendersInto == null)
		{ // This section does not render anywhere => skip
			if (Parent.Parent.DTTObj.MsgLevel >= 4)
			{
				Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 525, "CSection.GetNextMastro",
						"Section " + Parent.Parent.Parent.GetObjName(SectionID)
								+ ": Section does not render anywhere. Skipping...");
			}
			return null;
		}
		if (PrevPage == null)
		{ // Start of report
			if (Parent.Parent.DTTObj.MsgLevel >= 4)
			{
				Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 526, "CSection.GetNextMastro", "Section "
						+ Parent.Parent.Parent.GetObjName(SectionID) + ": Section asks for box '" + Parent.Parent.Parent.GetObjName(RendersInto.BoxID) + "' that is in page '"
						+ Parent.Parent.Parent.GetObjName(RendersInto.PMastro.MastroID) + "' (first page)");
			}
			return RendersInto.PMastro;
		}
		CRptBox MyBox;
		MyBox = SearchMyCurrentBox(PrevPage.ParentMastro);
		if (MyBox == null || MyBox.NextBox == null)
		{ // This section has not been printed anywhere before or
			// it is printed here but there's no chaining in this mastro
			if (Parent.Parent.DTTObj.MsgLevel >= 4)
			{
				Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 527, "CSection.GetNextMastro", "Section "
						+ Parent.Parent.Parent.GetObjName(SectionID) + ": Section was previously printed into box '"
						+ (((MyBox != null)) ? Parent.Parent.Parent.GetObjName(MyBox.BoxID) : "???")
						+ "' but this box does NOT continue in any other box (NextBox=NULL) -> this section will not be printed anymore");
			}
			return null;
		}

		LinkedList BoxVisited;
		BoxVisited = new LinkedList();
		BoxVisited.add(MyBox);
		// The chain is walked only while the box stays in the previous page's mastro; the first
		// box in another mastro is where the section continues.
		while (MyBox.PMastro == PrevPage.ParentMastro)
		{
			MyBox = MyBox.NextBox;
			if (MyBox == null)
			{
				if (Parent.Parent.DTTObj.MsgLevel >= 4)
				{
					Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 528, "CSection.GetNextMastro", "Section "
							+ Parent.Parent.Parent.GetObjName(SectionID) + ": Box chain ended. This section will not be printed anymore");
				}
				return null;
			}
			else if (BoxVisited.indexOf(MyBox) != -1)
			{
				if (Parent.Parent.DTTObj.MsgLevel >= 4)
				{
					Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 529, "CSection.GetNextMastro", "Section "
							+ Parent.Parent.Parent.GetObjName(SectionID) + ": Section will continue into box '"
							+ Parent.Parent.Parent.GetObjName(MyBox.BoxID) + "'");
				}
				return MyBox.PMastro;
			}
			else
			{
				BoxVisited.add(MyBox);
			}
		}
		if (Parent.Parent.DTTObj.MsgLevel >= 4)
		{
			Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 530, "CSection.GetNextMastro", "Section "
					+ Parent.Parent.Parent.GetObjName(SectionID) + ": Section will continue into box '"
					+ Parent.Parent.Parent.GetObjName(MyBox.BoxID) + "'");
		}
		return MyBox.PMastro;
	}

	// / Searches for the current box that this section is using in the page
	// PrevMastro
	// / @param PrevMastro Previous mastro (the one to search in)
	// / @return NULL if no box found, otherwise found box
	CRptBox SearchMyCurrentBox(CMastro PrevMastro)
	{
		// With no previous mastro the search starts at the first box, RendersInto.
		if (PrevMastro == null)
			return RendersInto;

		CRptBox BoxFound;
		BoxFound = RendersInto;
		LinkedList BoxVisited;
		BoxVisited = new LinkedList();
		// BoxVisited guards against NextBox cycles; a repeated box or the end of the chain returns
		// null, meaning the section never used PrevMastro.
		while (BoxFound.PMastro != PrevMastro)
		{
			BoxFound = BoxFound.NextBox;
			if (BoxFound == null || BoxVisited.indexOf(BoxFound) != -1)
				return null;
			BoxVisited.add(BoxFound);
		}
		return BoxFound;
	}

	// / <summary>
	// / Checks if the section has been completed in the last report page.
	// / </summary>
	// / <param name="PrevRepState">the previous report state. <b>null</b> if none
	// has been created for this report yet.</param>
	boolean IsCompleted(AReportState PrevRepState, AReportState NextRepState)
	{
		// If the previous report position is different than the new one
		// => the section was completely printed
		if (PrevRepState != null && NextRepState != null && PrevRepState.DSEState.ActualPosition != NextRepState.ParentReport.DSE.GetCurrentPosition())
			return true;
		// The section is complete if it was not printed at all or
		// if there is no more data in all boxes that were previously printed
		ASectionState PrevSecState;
		PrevSecState = (PrevRepState != null) ? PrevRepState.GetState(this) : null;
		// The section is complete when it had no state on the previous page, or when all its box
		// states were used up. A section with no boxes and an empty state list is not counted as
		// complete.
		return (PrevSecState == null || (PrevSecState.BoxStates.size() == 0 && BoxList.size() != 0));
	}

	// / <summary>
	// / Checks if the section wants to be printed in the last report page.
	// / </summary>
	// / <param name="PrevRepState">the previous report state. <b>null</b> if none
	// has been created for this report yet.</param>
	boolean WantToPrint(AReportState PrevRepState, ADSEState NewDSEState)
	{
		boolean AlreadyPrinted;
		// checks if we already printed the section for
		// this DSE position
		AlreadyPrinted = (NewDSEState != null && (PrevRepState != null && PrevRepState.GetState(this) == null) && PrevRepState.DSEState.ActualPosition == NewDSEState.ActualPosition);
		// A section that renders nowhere is never printed
		if (RendersInto == null)
			return false;
		// Some times we can't skip sections based on
		// the DSEState.HideGroupLevel flag if this section is
		// a group header or detail
		if (AlreadyPrinted && PrevRepState != null && PrevRepState.DSEState.HideGroupLevel != (-1) && SectType != 2 && SectType != 6
				&& (GroupLevel > PrevRepState.DSEState.HideGroupLevel || SectType == 4 || (GroupLevel == PrevRepState.DSEState.HideGroupLevel && SectType == 5)))
		{
			AlreadyPrinted = false;
		}
		if (SectType == 4)
		{ // Details should be printed once for every DSE position
			if (AlreadyPrinted)
				return false;
			else
				return (Parent.DSE.IsOpen() && Parent.DSE.GetNumRecords() > 0 && !Parent.DSE.IsEof());
		}
		else if (SectType == 2 || SectType == 6)
		{ // These sections are not printed by this method
			return false;
		}
		else if (NewDSEState == null && Parent.ParentBox == null)
		{ // If the DSE is not changed and it is
			// not a computed section
			return false;
		}
		else
		{
			boolean IsMyTime;
			IsMyTime = Parent.DSE.IsMyGroupTime(GroupLevel, (SectType == 1 || SectType == 3),
					NewDSEState);
			// Types 1 and 7 always print when the DSE is closed or has no records, so they still
			// appear on an empty report.
			if ((SectType == 1 || SectType == 7)
					&& (!Parent.DSE.IsOpen() || Parent.DSE.RecordCount() == 0))
			{
				IsMyTime = true; // Always print these sections if there are no records
			}

			if (AlreadyPrinted)
			{ // Group headers, trailers, etc. should be printed once for every
				// group change
				return false;
			}
			else
				return IsMyTime;
		}
	}

	// / <summary>
	// / Creates formatter objects for this section and requests for them a new
	// page in the first free box. This method also removes formatter objects
	// from the section if they have not been used.
	// / </summary>
	// / <param name="PrevPage">Previous page in this report (null if it is the
	// first one)</param>
	// / <param name="NextPage">Current page that we are trying to fill</param>
	// / <param name="FirstLoop">TRUE the first time we process the section for
	// this page</param>
	// / <param name="HasRollBacked">Set to TRUE if previous sections in the page
	// were rolled back because they had the KeepWithNextSection flag set.</param>
	// / <param name="CanRollBack">Tells whether previous printed sections can be
	// rolled back when this section does not fit in the page.</param>
	// / <param name="Reprint">Set to TRUE if the report must be reprinted</param>
	// / <param name="Container">The box that contains this section, <b>null</b>
	// if the section is directly in the page</param>
	// / <return>false after the section has been laid out in the available
	// mastro boxes, true if it was skipped, hidden, completely printed or
	// rolled back.</return>
	boolean FormatPage(APage PrevPage, APage NextPage, boolean FirstLoop, MyBoolean HasRollBacked, MyBoolean CanRollBack, MyBoolean Reprint, ARptBox Container)
	{
		boolean CheckKeepNext;
		AReportState PrevRepState;
		ASectionState PrevState;
		PrevRepState = null;
		PrevState = null;
		if (PrevPage != null)
		{
			PrevRepState = PrevPage.GetState(Parent);
			if (PrevRepState != null)
				PrevState = PrevRepState.GetState(this);
		}
		AReportState NextRepState;
		NextRepState = (NextPage != null) ? NextPage.GetState(Parent) : null;
		boolean WillPrint;
		// Types 2 and 6, and type 3 with flag 33554432, print on the first loop of each page, but
		// only when the report allows PH/PF on this page (PrevRepState.PrintPHPF) or this is the
		// first page.
		WillPrint = (FirstLoop && (SectType == 2 || SectType == 6 || (SectType == 3 && GetFlag(33554432))) && (PrevRepState == null || PrevRepState.PrintPHPF));
		if (WillPrint && Parent.Parent.DTTObj.MsgLevel >= 4)
		{
			Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 531, "CSection.FormatPage",
					"Section " + Parent.Parent.Parent.GetObjName(SectionID) + ": Wants to print (first request for this page)");
		}
		// At the last DSE record, a repeating group header is kept only if some detail section is
		// still pending or wants to print. Without this check a lone header would end every page.
		if (WillPrint && FirstLoop && SectType == 3 && GetFlag(33554432) && NextRepState != null
				&& NextRepState.DSEState.ActualPosition == Parent.DSE.RecordCount())
		{
			// If this is a GH section and we are printing it because the
			// ShowNewPage flag is set we must check
			// that there is a detail section in the book that has not been
			// completely printed (or printed for this DSE position)
			// otherwise the GH will be added to the end of every page without
			// the detail.
			boolean DetailWillPrint;
			DetailWillPrint = false;
			ADSEState NewDSEState;
			NewDSEState = (NextRepState != null) ? NextRepState.DSEState : null;
			for (int s = 0; s < Parent.SectionsList.size(); s++)
			{
				CSection sec;
				sec = (CSection) Parent.SectionsList.get(s);

				if (sec.SectType == 4)
				{
					// If this section is not fully printed or wants to be
					// printed in this page then the GH will print too
					if ((!sec.IsCompleted(PrevRepState, NextRepState))
							|| (PrevRepState != null && sec.WantToPrint(PrevRepState, NewDSEState)))
					{
						DetailWillPrint = true;
						break; // abort search
					}
				}
			}
			if (!DetailWillPrint)
			{
				if (Parent.Parent.DTTObj.MsgLevel >= 4)
				{
					Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 532, "CSection.FormatPage",
							"Section " + Parent.Parent.Parent.GetObjName(SectionID)
									+ ": Section is GH and it has ShowOnNewPage flag set but all details have been already printed before -> Skipping");
				}
				WillPrint = false;
			}
		}
		if (!WillPrint && PrevRepState != null)
		{
			// If the section was not completely printed in
			// the previous page we must continue to print it
			WillPrint = WillPrint | !(IsCompleted(PrevRepState, NextRepState));
			if (WillPrint && Parent.Parent.DTTObj.MsgLevel >= 4)
			{
				Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 533, "CSection.FormatPage",
						"Section " + Parent.Parent.Parent.GetObjName(SectionID)
								+ ": Section did NOT want to be printed but it was partially printed on previous page -> Printing section");
			}
		}
		if (!WillPrint)
			WillPrint = WillPrint | WantToPrint(PrevRepState, (NextRepState != null) ? NextRepState.DSEState : null);
		if (WillPrint)
		{
			if (Parent.Parent.DTTObj.MsgLevel >= 4)
			{
				Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 534, "CSection.FormatPage",
						"Section " + Parent.Parent.Parent.GetObjName(SectionID) + ": Section wants to print something on the page");
			}
			int NumBox;
			LinkedList ASectionsList;
			ASection MySecImage;
			ASectionState NewSecState;
			NewSecState = GetASectionState(NextRepState);
			LinkedList MastroBoxesList;
			MastroBoxesList = new LinkedList();
			// If we are in a sub-report (Container) the container is the only
			// mastro box to use
			if (Container != null)
			{
				MastroBoxesList.add(Container);
			}
			else
			{
				FindMastroBoxesInThisPage(MastroBoxesList, NextPage);
			}

			// If the section was formatted in the previous page and has been
			// not printed we reuse the cached state
			if (PrevState != null && Container == null
					&& PrevRepState.DSEState.ActualPosition == NextRepState.DSEState.ActualPosition)
			{

				if (Parent.Parent.DTTObj.MsgLevel >= 4)
				{
					Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 538, "CSection.FormatPage",
							"Section " + Parent.Parent.Parent.GetObjName(SectionID)
									+ ": Section was previously formatted -> Retrieving instance from cache");
				}
				NewSecState.CopyFrom(PrevState);
				GH_PageNum = NewSecState.GH_PageNum;
			}
			else
			{
				if (Parent.Parent.DTTObj.MsgLevel >= 4)
				{
					Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 535, "CSection.FormatPage",
							"Section " + Parent.Parent.Parent.GetObjName(SectionID)
									+ ": Creating a new instance from design time section");
				}
				// This section is completely new => create instances for every
				// visible box
				for (int b = 0; b < BoxList.size(); b++)
				{
					// Only boxes visible at design time get a runtime state.
					if ((((CRptBox) BoxList.get(b)).GetFlag(65536)))
					{
						ARptBox rb;
						rb = ((CRptBox) BoxList.get(b)).GetARptBox(Parent.DSE);
						NewSecState.BoxStates.add(rb);
					}
				}
				if (Parent.Parent.DTTObj.MsgLevel >= 4)
				{
					Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 536, "CSection.FormatPage",
							"Section " + Parent.Parent.Parent.GetObjName(SectionID)
									+ ": Fire OnBeforeFormatting event");
				}
				if (MastroBoxesList.size() > 0)
					NewSecState.MastroBox = (ARptBox) MastroBoxesList.getFirst();
				else
					NewSecState.MastroBox = null;

				// Fire the before formatting event with the section state
				Parent.Parent.FormattingObj = NewSecState;
				Parent.Parent.FormattingType = 1;
				Parent.FormattingObj = NewSecState;
				int tID = Parent.Parent.Parent.GetNewID2OldID(SectionID);
				Parent.Parent.Parent.Fire_OnFormattingSection(tID);
				Parent.Parent.FormattingType = 0;
				Parent.Parent.FormattingObj = null;
				for (int i = 0; i < NewSecState.BoxStates.size(); i++)
				{
					ARptBox box;
					box = (ARptBox) NewSecState.BoxStates.get(i);
					box.HandleHTML(Parent.DSE);
				}
				// Remove null spans from the boxes
				for (int i = 0; i < NewSecState.BoxStates.size(); i++)
				{
					ARptBox box;
					box = (ARptBox) NewSecState.BoxStates.get(i);
					if (!(box.GetFlag(524288)))
						box.DeleteNullSpans();
				}

				Reprint.set(NewSecState.Reprint);
				// The section should still be visible after the
				// before formatting event
				if (!NewSecState.GetFlag(65536))
				{
					NewSecState = null;
					if (Parent.Parent.DTTObj.MsgLevel >= 4)
					{
						Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 537, "CSection.FormatPage",
								"Section " + Parent.Parent.Parent.GetObjName(SectionID)
										+ ": Section has been hidden during OnBeforeFormatting event. Skipping...");
					}
					return true; // Abort printing of this section
				}
				// Log the current DSE position as starting position for every
				// visible box in the section
				ListIterator pos1;
				pos1 = NewSecState.BoxStates.listIterator();
				while (pos1.hasNext())
				{
					ARptBox bx;
					bx = (ARptBox) pos1.next();
					if ((bx.GetFlag(65536)))
					{
						bx.LogDSEpositions();
					}
				}
				// Remember the bottom border to detect later changes
				NewSecState.PrevBottomBorder = NewSecState.GetBottomBorder();
			}
			if (NewSecState.GetFlag(262144))
			{
				// Fill all mastro boxes in the current page
				if (Parent.Parent.DTTObj.MsgLevel >= 4)
				{
					Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 539, "CSection.FormatPage",
							"Section " + Parent.Parent.Parent.GetObjName(SectionID)
									+ ": Flag NewPageBefore set -> filling all boxes in the current page (except PH or PF if they are in a box different from mine)");
				}
				FillAllReportsMastros(NextPage, true);
			}

			MySecImage = null;
			// If the section has no space left in the box and no part has been
			// printed in this page then mark this flag to true
			CheckKeepNext = false;
			ListIterator pos;
			pos = MastroBoxesList.listIterator();
			while (pos.hasNext())
			{
				ARptBox MastroBox;
				MastroBox = (ARptBox) pos.next();
				// Start from a clean state for every mastro box
				NewSecState.Reset();
				NewSecState.MastroBox = MastroBox;
				NewSecState.Arrange();
				if (Parent.Parent.DTTObj.MsgLevel >= 4)
				{
					Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 540, "CSection.FormatPage",
							"Section " + Parent.Parent.Parent.GetObjName(SectionID)
									+ ": Formatting Sub-Reports or Sub-Graphs");
				}
				// Format sub-reports and sub-graphs first so that their
				// height is known
				ListIterator pos1;
				pos1 = NewSecState.BoxStates.listIterator();
				while (pos1.hasNext())
				{
					ARptBox bs;
					bs = (ARptBox) pos1.next();
					int MaxToFill;
					// FormatGraph returning false means the box holds a sub-report that must be
					// laid out here. It gets the largest space left in any mastro box, and never
					// less than its own design height.
					if (!(bs.FormatGraph()))
					{
						// The space available is the maximum left
						// in the mastro boxes
						MaxToFill = 0;
						ListIterator pos2;
						pos2 = MastroBoxesList.listIterator();
						while (pos2.hasNext())
						{
							ARptBox mastrobox;
							mastrobox = (ARptBox) pos2.next();
							MaxToFill = Math.max(
									MaxToFill,
									mastrobox.Height - mastrobox.YFilledPos - bs.YPos
											- NewSecState.PrevBottomBorder);
						}

						// The height can't be less than what is needed by the box
						if (MaxToFill < bs.Height)
							MaxToFill = bs.Height;
						int hfilled;
						hfilled = bs.FormatSubReport(MaxToFill);
						// If the sub-report needs more space
						// the box grows accordingly.
						if (hfilled > bs.Height)
							bs.Height = hfilled;
					}
				}

				pos1 = NewSecState.BoxStates.listIterator();
				while (pos1.hasNext())
				{
					ARptBox bs;
					bs = (ARptBox) pos1.next();
					// Boxes with flag 524288 are resized only if their
					// vertical resize mode is 3
					if (bs.VRsz == 3 || !(bs.GetFlag(524288)))
						bs.HandleVertResize();
				}

				// Adjust the section height after all the sub-reports or
				// sub-graphs computed their height
				int NewBottomBorder;
				NewBottomBorder = NewSecState.GetBottomBorder();

				// The section height should be increased
				// if the bottom border has been reduced
				if (NewBottomBorder < NewSecState.PrevBottomBorder)
				{
					int PrevH;
					PrevH = NewSecState.Height;
					NewSecState.Height = NewSecState.Height + (NewSecState.PrevBottomBorder - NewBottomBorder);
					if (Parent.Parent.DTTObj.MsgLevel >= 4)
					{
						Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 541, "CSection.FormatPage",
								"Section " + Parent.Parent.Parent.GetObjName(SectionID)
										+ ": Bottom border has changed. Fixing it (PreviousHeight = "
										+ Parent.Parent.InternalUnitToString(PrevH) + ", NewHeight = "
										+ Parent.Parent.InternalUnitToString(NewSecState.Height) + ")");
					}
				}
				// Overlayed sections start from the previous filling position
				if (NewSecState.GetFlag(16777216))
				{
					MastroBox.YFilledPos = MastroBox.YFilledPosPrev;
				}

				// If the last section in this mastro box uses a different
				// number of columns, close its row before placing this one
				if (Container != null)
					ASectionsList = Container.SubSections;
				else
					ASectionsList = NextPage.Sections;
				ASection LastSect;
				LastSect = null;
				if (ASectionsList != null)
				{
					pos1 = ASectionsList.listIterator(ASectionsList.size());
					while (pos1.hasPrevious())
					{
						ASection sec;
						sec = (ASection) pos1.previous();
						if (sec.MastroBox == NewSecState.MastroBox)
						{
							LastSect = sec;
							break;
						}
					}
				}
				// A column count of 0 in the state means the design NumCol is used. When it
				// differs from the previous section in the same box, the open row is closed first.
				if ((LastSect != null && LastSect.NumCol != ((NewSecState.NumCol != 0) ? NewSecState.NumCol : NumCol))
						&& LastSect.MastroBox.LastColumnUsed > 0)
				{ // Mark the last used column to 0 so that next sections will
					// start from the first column
					LastSect.MastroBox.LastColumnUsed = 0;
					if (LastSect.MastroBox.YFilledPos < LastSect.MastroBox.Height)
					{
						// Clip the last section to the space left
						if (LastSect.MastroBox.YFilledPos + LastSect.Height > LastSect.MastroBox.Height)
							LastSect.Height = LastSect.MastroBox.Height - LastSect.MastroBox.YFilledPos;
						LastSect.MastroBox.YFilledPos = LastSect.MastroBox.YFilledPos + LastSect.Height;
						LastSect.MastroBox.YFilledPosPrev = LastSect.MastroBox.YFilledPos;
					}
				}

				MySecImage = GetASection(NewSecState);
				MySecImage.Parent = NextPage;
				NumBox = 0;
				pos1 = NewSecState.BoxStates.listIterator();
				while (pos1.hasNext())
				{
					ARptBox bs;
					bs = (ARptBox) pos1.next();
					boolean UseBox;
					UseBox = true;
					if (!(bs.GetFlag(65536)))
					{
						if (Parent.Parent.DTTObj.MsgLevel >= 4)
						{
							Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(bs.ParentRptBox.BoxID), 542, "CSection.FormatPage",
									"Box " + Parent.Parent.Parent.GetObjName(bs.ParentRptBox.BoxID) + ": Box is invisible -> Skipping");
						}
						UseBox = false;
					}
					if ((bs.GetFlag(2097152)) && (bs.IsZero()))
					{
						if (Parent.Parent.DTTObj.MsgLevel >= 4)
						{
							Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(bs.ParentRptBox.BoxID), 543, "CSection.FormatPage",
									"Box " + Parent.Parent.Parent.GetObjName(bs.ParentRptBox.BoxID)
											+ ": Box has OmitIfZero flag set and it is ZERO -> Skipping");
						}
						UseBox = false;
					}

					if (Parent.Parent.IsPrinting && !(bs.GetFlag(262144)))
					{
						if (Parent.Parent.DTTObj.MsgLevel >= 4)
						{
							Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(bs.ParentRptBox.BoxID), 544, "CSection.FormatPage",
									"Box " + Parent.Parent.Parent.GetObjName(bs.ParentRptBox.BoxID)
											+ ": Box has ShowWhenPrinted flag set and the book is printing -> Skipping");
						}
						UseBox = false;
					}
					if (!Parent.Parent.IsPrinting && !(bs.GetFlag(131072)))
					{
						if (Parent.Parent.DTTObj.MsgLevel >= 4)
						{
							Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(bs.ParentRptBox.BoxID), 545, "CSection.FormatPage",
									"Box " + Parent.Parent.Parent.GetObjName(bs.ParentRptBox.BoxID)
											+ ": Box has ShowWhenPreviewed flag set and the book is shown in preview -> Skipping");
						}
						UseBox = false;
					}
					// Omit the box if it is equal to its previous instance
					if (bs.GetFlag(4194304) && ASectionsList != null)
					{
						ARptBox PrevBox;
						PrevBox = null;
						ASection sec;
						ListIterator pos2;
						pos2 = ASectionsList.listIterator(ASectionsList.size());
						while (pos2.hasPrevious())
						{
							sec = (ASection) pos2.previous();
							for (int b = 0; b < sec.BoxList.size(); b++)
							{
								if (((ARptBox) sec.BoxList.get(b)).ParentRptBox == bs.ParentRptBox)
								{
									PrevBox = (ARptBox) sec.BoxList.get(b);
									break;
								}
							}
							if (PrevBox != null)
								break;
						}
						if (PrevBox != null)
						{
							// Compare the flagged spans with those of the
							// previous instance.
							// If one of them is different then do not omit
							// the box!
							int sp;
							for (sp = 0; sp < bs.Spans.size(); sp++)
							{
								ARptSpan span;
								span = (ARptSpan) bs.Spans.get(sp);
								if (span.GetFlag(268435456))
								{
									if (PrevBox.Spans.get(sp) != null && (!(span.Value.equals(((ARptSpan) PrevBox.Spans.get(sp)).Value))))
										break;
								}
							}
							// sp reaches the size only when no flagged span differed.
							if (sp == bs.Spans.size())
							{
								if (Parent.Parent.DTTObj.MsgLevel >= 4)
								{
									Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(bs.ParentRptBox.BoxID), 546,
											"CSection.FormatPage",
											"Box " + Parent.Parent.Parent.GetObjName(bs.ParentRptBox.BoxID)
													+ ": Box has OmitDuplicate flag set and the previous instance was exactly equal to me -> Skipping");
								}
								UseBox = false;
							}
						}
					}
					// Boxes that should not be used are removed from
					// the box states list
					if (!UseBox)
					{
						bs = null;
						// Boxes that are not used are dropped from the state, so they are never
						// carried to later pages.
						pos1.remove();
					}
					else
					{ // Find the state of the next box in the chain
						ARptBox NextBox;
						NextBox = null;
						if (bs.ParentRptBox.NextBox != null)
						{
							ListIterator pos2;
							pos2 = NewSecState.BoxStates.listIterator();
							while (pos2.hasNext())
							{
								ARptBox b;
								b = (ARptBox) pos2.next();
								if (b.ParentRptBox == bs.ParentRptBox.NextBox)
								{
									NextBox = b;
									break;
								}
							}
						}
						ARptBox bp;
						// The next box in the chain receives whatever does not fit here.
						bp = bs.FormatPage(MastroBox, NextBox);
						if (bp != null)
						{
							bp.ParentSect = MySecImage;
							MySecImage.BoxList.set(NumBox++, bp);
							// Completed boxes leave the state. A partial box with VRsz 3 restarts
							// at zero height, so its rest grows from nothing on the next page.
							if (bs.IsCompleted())
							{
								bs = null;
								pos1.remove();
							}
							else if (bs.VRsz == 3)
							{ // The remaining part restarts with zero height
								bs.Height = 0;
								if (bs.SubSections != null)
									NewSecState.Height = NewSecState.GetBottomBorder() + NewSecState.PrevBottomBorder;
							}
						}
					}
				} // end foreach ARptBox
				// The image array is trimmed to the boxes actually formatted. NumBox is 0 when
				// nothing fit.
				IDREGlb.SetArraySize(MySecImage.BoxList, NumBox);

				// At the top of an empty mastro box print first the
				// group headers with the ShowOnNewPage flag set
				if (MastroBox.YFilledPos == 0)
				{
					for (int s = 0; s < Parent.SectionsList.size(); s++)
					{
						CSection sec;
						sec = (CSection) Parent.SectionsList.get(s);

						if (sec == this)
							break; // !!!!!
						if (sec.SectType == 3 && sec.GetFlag(33554432))
						{
							LinkedList MastroBoxes;
							MastroBoxes = new LinkedList();
							sec.FindMastroBoxesInThisPage(MastroBoxes, NextPage);
							if (MastroBoxes.contains(MastroBox))
							{
								if (Parent.Parent.DTTObj.MsgLevel >= 4)
								{
									Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(sec.SectionID), 547, "CSection.FormatPage",
											"Section " + Parent.Parent.Parent.GetObjName(sec.SectionID)
													+ ": Section is a GH and has ShowOnNewPage flag set -> Printing it now");
								}
								sec.FormatPage(PrevPage, NextPage, true, HasRollBacked, CanRollBack, Reprint, Container);
							}
						}
					}
					// Adjust the YPos so that it is positioned after the
					// group headers
					MySecImage.YPos = MastroBox.YFilledPos;
				}
				boolean skipFormatted;
				skipFormatted = false;
				// Sections other than types 1, 2 and 6 wait while a section of a lower type is
				// still pending on this page. Their boxes are put back, sorted by BoxID, and the
				// split span text is joined again.
				if (NextRepState != null &&
					 SectType != 1 && SectType != 2 && SectType != 6)
				{
					// If a section of a lower type is still pending in this page
					// this section is not printed now
					for (int i = 0; i < NextRepState.SectionStates.size(); i++)
					{
						ASectionState ss;
						ss = (ASectionState) NextRepState.SectionStates.get(i);

						if ((ss.ParentSection.SectType != 2 && ss.ParentSection.SectType != 6
								&& ss.ParentSection.SectType < SectType))
						{
							if (Parent.Parent.DTTObj.MsgLevel >= 4)
							{
								Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 571, "CSection.FormatPage",
										"Section " + Parent.Parent.Parent.GetObjName(SectionID)
												+ ": Section was formatted but will NOT be printed in this page at this moment because section '" + Parent.Parent.Parent.GetObjName(ss.ParentSection.SectionID)
												+ "' was not completely printed on this page.");
							}
							// Move the section boxes back into the section
							// state, ordered by box ID
							for (int b = 0; b < MySecImage.BoxList.size(); b++)
							{
								ARptBox bx;
								bx = (ARptBox) MySecImage.BoxList.get(b);

								int idx;
								idx = 0;
								ListIterator pos2;
								pos2 = NewSecState.BoxStates.listIterator();
								while (pos2.hasNext())
								{
									ARptBox bx2;
									bx2 = (ARptBox) pos2.next();
									if (bx.ParentRptBox.BoxID < bx2.ParentRptBox.BoxID)
										break;
									idx++;
								}
								// idx is the first position whose BoxID is greater, so BoxStates
								// stays in ascending BoxID order.
								NewSecState.BoxStates.add(idx, bx);
							}
							MySecImage.BoxList.clear();
							// Join the spans of chained boxes
							ListIterator p;
							p = NewSecState.BoxStates.listIterator(NewSecState.BoxStates.size());
							while (p.hasPrevious())
							{
								ARptBox box;
								box = (ARptBox) p.previous();
								// Boxes with a sub-report restart from the
								// first column
								if ((box.ParentRptBox.SubReport != null))
									box.LastColumnUsed = 0;

								ARptBox NextBox;
								NextBox = null;
								if (box.ParentRptBox.NextBox != null)
								{
									ListIterator p2;
									p2 = NewSecState.BoxStates.listIterator();
									while (p2.hasNext())
									{
										ARptBox b;
										b = (ARptBox) p2.next();
										if (b.ParentRptBox == box.ParentRptBox.NextBox)
										{
											NextBox = b;
											break;
										}
									}
									// Text joining
									for (int sp = 0; sp < NextBox.Spans.size(); sp++)
									{
										if (NextBox.Spans.get(sp) != null)
										{
											if (box.Spans.get(sp) != null)
											{ // Join this span with the next
												StringBuilder builder = new StringBuilder();
												ARptSpan span;
												span = (ARptSpan) box.Spans.get(sp);
												span.Text = builder.append(span.Text).append(((ARptSpan) NextBox.Spans.get(sp)).Text).toString();
											}
											else
											{
												box.Spans.set(sp, (ARptSpan) NextBox.Spans.get(sp));
												((ARptSpan) box.Spans.get(sp)).Parent = box;
											}
											// The moved span is cleared in the next box so its
											// text is not printed twice.
											NextBox.Spans.set(sp, null);
										}
									}
								}
							}
							MySecImage = null; // The MySecImage object has not
							// been added to the next page
							CheckKeepNext = true;
							skipFormatted = true;
							break;
						}
					}
				}
				if (!skipFormatted)
				{
					// The image is placed only when the mastro box has room and nothing, or no
					// box, was laid out.
					if ((MastroBox.Height - MastroBox.YFilledPos > 0)
							&& (!(MySecImage.ContainsBoxes()) || NumBox == 0))
					{
						// The section is fully printed only when the image says so and no box
						// state is left over.
						if (MySecImage.IsFullyPrinted() && NewSecState.BoxStates.size() <= 0)
						{
							// Clip the section to the mastro box
							if (MastroBox.YFilledPos + MySecImage.Height > MastroBox.Height)
							{
								MySecImage.Height = MastroBox.Height - MastroBox.YFilledPos;
								// We need to ignore the height of a table image
								if (!MySecImage.GetFlag(524288) && MySecImage.BoxList.size() == 1)
								{
									ARptBox box;
									box = (ARptBox) MySecImage.BoxList.get(0);
									if (!box.GetFlag(524288))
									{
										// For a single box with sub-sections that ended shorter
										// than the clip, the height becomes the box height plus
										// the design bottom border. The clipped full height is not
										// used.
										if (box.SubSections != null && box.SubSections.size() > 0 && box.Height < MySecImage.Height)
										{
											int BottomBorder;
											BottomBorder = MySecImage.ParentSection.Height - box.ParentRptBox.Height;
											MySecImage.Height = box.Height + BottomBorder;
										}
									}
								}
							}
							// Flag 2097152 (HideIfEmpty) drops an empty section, but the page
							// still counts as having printed for the report.
							if ((MySecImage.GetFlag(2097152)) && (MySecImage.IsEmpty()))
							{
								NewSecState = null;
								MySecImage = null;
								if (Parent.Parent.DTTObj.MsgLevel >= 4)
								{
									Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 554, "CSection.FormatPage",
											"Section " + Parent.Parent.Parent.GetObjName(SectionID)
													+ ": Section is empty and it has the HideIfEmpty flag set -> Skipping");
								}

								// Record the first page where the report
								// printed something
								if (NextRepState != null && NextRepState.PrintedSomething == 0)
								{
									NextRepState.PrintedSomething = (NextPage != null) ? NextPage.PageNum : -1;
								}

								return true;
							}
							MastroBox.YFilledPosPrev = MastroBox.YFilledPos;

							// ArrangeColumn returning true closes the row. The filled position
							// then advances by the tallest section in the row, going back through
							// earlier sections to the one at XPos 0.
							if (MySecImage.ArrangeColumn())
							{
								int MaxH;
								MaxH = MySecImage.Height;
								if (MySecImage.XPos != 0 && ASectionsList != null)
								{
									pos1 = ASectionsList.listIterator(ASectionsList.size());
									while (pos1.hasPrevious())
									{
										ASection sec;
										sec = (ASection) pos1.previous();
										if (sec.MastroBox == MySecImage.MastroBox)
										{
											// Use the maximum height of the
											// sections in the current row
											MaxH = Math.max(MaxH, sec.Height);
											if (sec.XPos == 0)
												break;
										}
										else
											break;
									}
								}
								if (Parent.Parent.DTTObj.MsgLevel >= 4 && MySecImage.Height != MaxH)
								{
									Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 555, "CSection.FormatPage",
											"Section " + Parent.Parent.Parent.GetObjName(SectionID)
													+ ": Section has ColumnNumber!=1 -> Adapting MastroBox filling state to the maximum heigth of other sections in the current \"row\"");
									Parent.Parent.DTTObj.AddParameter("", "", "Section Height", Parent.Parent.InternalUnitToString(MySecImage.Height));
									Parent.Parent.DTTObj.AddParameter("", "", "\"Row\" Height", Parent.Parent.InternalUnitToString(MaxH));
								}
								MastroBox.YFilledPos = MastroBox.YFilledPos + MaxH;
							}
							if (!(MySecImage.GetFlag(16777216)))
							{
								MastroBox.YFilledPosPrev = MastroBox.YFilledPos;
							}

							NewSecState = null;
							PSectionState ps;
							// The section has been printed so store the page
							// number in the permanent state if not set yet
							if (SectType == 3 && MySecImage.GetFlag(8388608))
							{
								// For group headers with flag 8388608, only the first page the
								// header appeared on is recorded.
								ps = Parent.GetPermanentState(SectionID, Parent.DSE.GetCurrentPosition());
								if (ps != null && ps.PageNum == (-1))
								{
									ps.PageNum = MySecImage.Parent.PageNum;
								}
							}
							if (SectType == 3 && GetFlag(33554432) && NextRepState != null)
							{
								// GH_PageNum changes only at a real group change, so a repeated
								// header keeps the page where its group began.
								if (Parent.DSE.IsMyGroupTime(GroupLevel, true, NextRepState.DSEState))
									GH_PageNum = MySecImage.Parent.PageNum;
								MySecImage.GH_PageNum = GH_PageNum;
								PSectionState MyPS;
								MyPS = Parent.GetPermanentState(SectionID, Parent.DSE.GetCurrentPosition(), false);
								if (MyPS != null)
								{
									MyPS.PageNum = MySecImage.Parent.PageNum;
									MyPS.GH_PageNum = MySecImage.GH_PageNum;
								}
								else
								{
									Parent.Parent.DTTObj.AddMsg(2, Parent.Parent.Parent.GetRTCGuid(SectionID), 100, "CSection.FormatPage", "Section '"
											+ Parent.Parent.Parent.GetObjName(SectionID) + "': Can't locate the PermanentState for a GH with ShowNewPage set");
								}
							}
							// The MySecImage has been positioned correctly and
							// we can fire
							// the after formatting event and put the section in
							// the Next page
							if (Parent.Parent.DTTObj.MsgLevel >= 4)
							{
								Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 556, "CSection.FormatPage",
										"Section " + Parent.Parent.Parent.GetObjName(SectionID)
												+ ": Fire OnAfterFormatting event");
							}
							Parent.Parent.FormattingObj = MySecImage;
							Parent.Parent.FormattingType = 4;
							int tID = Parent.Parent.Parent.GetNewID2OldID(SectionID);
							Parent.Parent.Parent.Fire_OnAfterFormattingSection(tID);
							Parent.Parent.FormattingType = 0;
							Parent.Parent.FormattingObj = null;
							Parent.FormattingObj = null;
							// Record the first page where the report printed
							// something
							if (NextRepState != null && NextRepState.PrintedSomething == 0)
							{
								NextRepState.PrintedSomething = (NextPage != null) ? NextPage.PageNum : -1;
							}
							if (Parent.Parent.DTTObj.MsgLevel >= 4)
							{
								Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 557, "CSection.FormatPage",
										"Section " + Parent.Parent.Parent.GetObjName(SectionID) + ": Adding section to the page");
								Parent.Parent.DTTObj.AddParameter("", "", "Section YPos", Parent.Parent.InternalUnitToString(MySecImage.YPos));
								Parent.Parent.DTTObj.AddParameter("", "", "Section Height", Parent.Parent.InternalUnitToString(MySecImage.Height));
							}
							if (Container != null)
							{
								if (Container.SubSections == null)
								{
									Container.SubSections = new LinkedList();
								}
								Container.SubSections.add(MySecImage);
							}
							else
								NextPage.Sections.add(MySecImage);

							// Remove the group filtering when this section
							// closes or shows the hidden level
							if (NextRepState != null && NextRepState.DSEState.HideGroupLevel != (-1))
							{
								boolean RemoveFilter;
								RemoveFilter = false;
								if (SectType == 5 && GroupLevel >= NextRepState.DSEState.HideGroupLevel)
								{
									RemoveFilter = true;
									if (Parent.Parent.DTTObj.MsgLevel >= 4)
									{
										Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 558, "CSection.FormatPage",
												"Section " + Parent.Parent.Parent.GetObjName(SectionID)
														+ ": ShowChildren of one of previous GH sections is False, " +
														" this is a GF and its level is equal to the GH level -> Remove filtering. From now on sections will be shown");
									}
								}
								else if (SectType == 3)
								{ // Group header
									if (MySecImage.GetFlag(8388608) && GroupLevel >= NextRepState.DSEState.HideGroupLevel)
									{
										RemoveFilter = true;
										if (Parent.Parent.DTTObj.MsgLevel >= 4)
										{
											Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 559, "CSection.FormatPage",
													"Section " + Parent.Parent.Parent.GetObjName(SectionID)
															+ ": ShowChildren of one of previous GH sections is False, " +
															" this is a GH and its level is equal to the GH level -> Remove filtering. From now on sections will be shown");
										}
									}
									else if (!(MySecImage.GetFlag(8388608))
											&& GroupLevel > NextRepState.DSEState.HideGroupLevel)
									{
										RemoveFilter = true;
										if (Parent.Parent.DTTObj.MsgLevel >= 4)
										{
											Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 560, "CSection.FormatPage",
													"Section " + Parent.Parent.Parent.GetObjName(SectionID)
															+ ": ShowChildren of one of previous GH sections is False, " +
															" my level is equal to the GH level -> Remove filtering. From now on sections will be shown");
										}
									}
								}
								if (RemoveFilter)
									NextRepState.DSEState.HideGroupLevel = (-1);
							}
							// A group header without flag 8388608 hides the sections below its
							// level from now on.
							if (NextRepState != null && SectType == 3 && !(MySecImage.GetFlag(8388608)))
							{
								// The ShowChildren flag is FALSE: hide the
								// sections below this group level
								NextRepState.DSEState.HideGroupLevel = GroupLevel;
								if (Parent.Parent.DTTObj.MsgLevel >= 4)
								{
									Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 561, "CSection.FormatPage",
											"Section '"+Parent.Parent.Parent.GetObjName(SectionID) +": Section has ShowChildren flag set to False -> Adding filtering. From now on all sections with level below "+ GroupLevel + " will be hidden");
								}
							}

							if (MySecImage.GetFlag(131072))
							{
								// Fill all mastro boxes in the current page
								if (Parent.Parent.DTTObj.MsgLevel >= 4)
								{
									Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 562, "CSection.FormatPage",
											"Section " + Parent.Parent.Parent.GetObjName(SectionID)
													+ ": Flag NewPageBefore set -> Filling all boxes in the current page (except for PH or PF if they are in a box different from mine)");
								}
								FillAllReportsMastros(NextPage);
							}
							CanRollBack.set(true);
							// Flag 67108864 moves the section to the bottom of the mastro box and
							// fills that box. Such a section cannot be rolled back.
							if (MySecImage.GetFlag(67108864))
							{
								MySecImage.YPos = MastroBox.Height - MySecImage.Height;
								MastroBox.YFilledPos = MastroBox.Height;
								if (!(MySecImage.GetFlag(16777216)))
								{
									MastroBox.YFilledPosPrev = MastroBox.YFilledPos;
								}
								if (Parent.Parent.DTTObj.MsgLevel >= 4)
								{
									Parent.Parent.AddVerboseMsg(
											Parent.Parent.Parent.GetRTCGuid(SectionID),
											563,
											"CSection.FormatPage",
											"Section "
													+ Parent.Parent.Parent.GetObjName(SectionID)
													+ ": Flag ShowBottomBox set -> Moving the section to the bottom of the Mastro box (YPos = "
													+ Parent.Parent.InternalUnitToString(MySecImage.YPos)
													+ ", MastroBoxHeight = "
													+ Parent.Parent.InternalUnitToString(MastroBox.Height) + ")");
								}
								CanRollBack.set(false); // A section moved to the
								// bottom can't be rolled back
							}
							return true;
						} // Section completed
						else if (MySecImage.GetFlag(524288))
						{
							// The KeepTogether flag is set and the section is
							// not fully printed in this mastrobox:
							// move its boxes back into the section state
							for (int b = 0; b < MySecImage.BoxList.size(); b++)
							{
								ARptBox bx;
								bx = (ARptBox) MySecImage.BoxList.get(b);

								int idx;
								idx = 0;
								ListIterator pos2;
								pos2 = NewSecState.BoxStates.listIterator();
								while (pos2.hasNext())
								{
									ARptBox bx2;
									bx2 = (ARptBox) pos2.next();
									if (bx.ParentRptBox.BoxID < bx2.ParentRptBox.BoxID)
										break;
									idx++;
								}
								NewSecState.BoxStates.add(idx, bx);
							}
							MySecImage.BoxList.clear();
							// Join the spans of chained boxes
							ListIterator p;
							p = NewSecState.BoxStates.listIterator(NewSecState.BoxStates.size());
							while (p.hasPrevious())
							{
								ARptBox box;
								box = (ARptBox) p.previous();
								// Boxes with a sub-report restart from the
								// first column
								if ((box.ParentRptBox.SubReport != null))
									box.LastColumnUsed = 0;

								ARptBox NextBox;
								NextBox = null;
								if (box.ParentRptBox.NextBox != null)
								{
									ListIterator p2;
									p2 = NewSecState.BoxStates.listIterator();
									while (p2.hasNext())
									{
										ARptBox b;
										b = (ARptBox) p2.next();
										if (b.ParentRptBox == box.ParentRptBox.NextBox)
										{
											NextBox = b;
											break;
										}
									}
									// Text joining
									for (int sp = 0; sp < NextBox.Spans.size(); sp++)
									{
										if (NextBox.Spans.get(sp) != null)
										{
											if (box.Spans.get(sp) != null)
											{ // Join this span with the next
												StringBuilder builder = new StringBuilder();
												ARptSpan span;
												span = (ARptSpan) box.Spans.get(sp);
												span.Text = builder.append(span.Text).append(((ARptSpan) NextBox.Spans.get(sp)).Text).toString();
											}
											else
											{
												box.Spans.set(sp, (ARptSpan) NextBox.Spans.get(sp));
												((ARptSpan) box.Spans.get(sp)).Parent = box;
											}
											NextBox.Spans.set(sp, null);
										}
									}
								}
							}
							if (Parent.Parent.DTTObj.MsgLevel >= 4)
							{
								Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 548, "CSection.FormatPage",
										"Section " + Parent.Parent.Parent.GetObjName(SectionID)
												+ ": Section was partially printed but it can't be split (KeepTogether flag set). Trying next box in the box chain");
							}
							MySecImage = null;
							CheckKeepNext = true;
						}
						else
						{
							if (Parent.Parent.DTTObj.MsgLevel >= 4)
							{
								Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 549, "CSection.FormatPage",
										"Section " + Parent.Parent.Parent.GetObjName(SectionID) + ": Section has been partially printed");
							}
							// A partial section fills what is left of the box, and the rest stays
							// in NewSecState.
							MySecImage.Height = MastroBox.Height - MastroBox.YFilledPos; // Section
							// overflows box => Fill the box
							if ((MySecImage.GetFlag(2097152))
									&& (MySecImage.IsEmpty() && NewSecState.IsEmpty()))
							{
								// Both the printed part and the remaining
								// part are empty
								NewSecState = null;
								MySecImage = null;
								if (Parent.Parent.DTTObj.MsgLevel >= 4)
								{
									Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 550, "CSection.FormatPage",
											"Section " + Parent.Parent.Parent.GetObjName(SectionID)
													+ ": Section is empty and it has the HideIfEmpty flag set -> Skipping");
								}

								// Record the first page where the report
								// printed something
								if (NextRepState != null && NextRepState.PrintedSomething == 0)
								{
									NextRepState.PrintedSomething = (NextPage != null) ? NextPage.PageNum : -1;
								}
								return true;
							}
							// The section has been partially printed so store
							// the page number in the permanent state if not set yet
							if (SectType == 3 && MySecImage.GetFlag(8388608))
							{
								PSectionState ps;
								ps = Parent.GetPermanentState(SectionID, Parent.DSE.GetCurrentPosition());
								if (ps != null && ps.PageNum == (-1))
								{
									ps.PageNum = MySecImage.Parent.PageNum;
								}
							}
							if (SectType == 3 && GetFlag(33554432) && NextRepState != null)
							{
								if (Parent.DSE.IsMyGroupTime(GroupLevel, true, NextRepState.DSEState))
									GH_PageNum = MySecImage.Parent.PageNum;
								MySecImage.GH_PageNum = GH_PageNum;
								PSectionState MyPS;
								MyPS = Parent.GetPermanentState(SectionID, Parent.DSE.GetCurrentPosition(), false);
								if (MyPS != null)
								{
									MyPS.PageNum = MySecImage.Parent.PageNum;
									MyPS.GH_PageNum = MySecImage.GH_PageNum;
								}
								else
								{
									Parent.Parent.DTTObj.AddMsg(2, Parent.Parent.Parent.GetRTCGuid(SectionID), 100, "CSection.FormatPage", "Section '"
											+ Parent.Parent.Parent.GetObjName(SectionID) + "': Can't locate the PermanentState for a GH with ShowNewPage set");
								}
							}
							// The MySecImage has been positioned correctly and
							// we can fire
							// the after formatting event and put the section in
							// the Next page
							if (Parent.Parent.DTTObj.MsgLevel >= 4)
							{
								Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 551, "CSection.FormatPage",
										"Section " + Parent.Parent.Parent.GetObjName(SectionID)
												+ ": Fire OnAfterFormatting event");
							}
							Parent.Parent.FormattingObj = MySecImage;
							Parent.Parent.FormattingType = 4;
							int tID = Parent.Parent.Parent.GetNewID2OldID(SectionID);
							Parent.Parent.Parent.Fire_OnAfterFormattingSection(tID);
							Parent.Parent.FormattingType = 0;
							Parent.Parent.FormattingObj = null;
							Parent.FormattingObj = null;
							// Record the first page where the report printed
							// something
							if (NextRepState != null && NextRepState.PrintedSomething == 0)
							{
								NextRepState.PrintedSomething = (NextPage != null) ? NextPage.PageNum : -1;
							}
							if (Parent.Parent.DTTObj.MsgLevel >= 4)
							{
								Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 552, "CSection.FormatPage",
										"Section " + Parent.Parent.Parent.GetObjName(SectionID) + ": Adding section to the page");
								Parent.Parent.DTTObj.AddParameter("", "", "Section YPos", Parent.Parent.InternalUnitToString(MySecImage.YPos));
								Parent.Parent.DTTObj.AddParameter("", "", "Section Height", Parent.Parent.InternalUnitToString(MySecImage.Height));
							}
							if (Container != null)
							{
								if (Container.SubSections == null)
								{
									Container.SubSections = new LinkedList();
								}
								Container.SubSections.add(MySecImage);
							}
							else
								NextPage.Sections.add(MySecImage);
							// If the Section has Overlay flag set the remaining
							// part is not kept in the cache
							if ((MySecImage.GetFlag(16777216)))
							{
								if (Parent.Parent.DTTObj.MsgLevel >= 4)
								{
									Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 553, "CSection.FormatPage",
											"Section " + Parent.Parent.Parent.GetObjName(SectionID)
													+ ": Section has Overlay flag set but it has been partially printed. Remaining part will NOT be printed anymore -> removing it from cache");
								}
								MastroBox.YFilledPosPrev = MastroBox.YFilledPos;
								MastroBox.YFilledPos = MastroBox.Height;
								NewSecState = null;
								return true; // No more printing for this section!!!!!
							}
							CanRollBack.set(false);

							// The remaining boxes are moved up by the smallest YPos, and the
							// height drops to match. Example: height 500, border 20, MinY 200
							// gives 500-20-(200-20)=300.
							int MinY;
							MinY = java.lang.Integer.MAX_VALUE;
							pos1 = NewSecState.BoxStates.listIterator();
							while (pos1.hasNext())
							{
								ARptBox bs;
								bs = (ARptBox) pos1.next();
								MinY = Math.min(MinY, bs.YPos);
							}
							// Move the remaining boxes to the top
							pos1 = NewSecState.BoxStates.listIterator();
							while (pos1.hasNext())
							{
								ARptBox bs;
								bs = (ARptBox) pos1.next();
								bs.YPos = bs.YPos - MinY;
							}
							// Recompute the height so that it only takes the
							// remaining space to print
							NewSecState.Height = NewSecState.Height - NewSecState.PrevBottomBorder;
							NewSecState.Height = NewSecState.Height - (MinY - NewSecState.PrevBottomBorder);
							NewSecState.SavedHeight = NewSecState.Height;

							if (!MySecImage.ArrangeColumn())
								continue;
						}
					}
					else
					{
						if (Parent.Parent.DTTObj.MsgLevel >= 4)
						{
							Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 564, "CSection.FormatPage",
									"Section " + Parent.Parent.Parent.GetObjName(SectionID)
											+ ": Section has not been printed. Trying next box in the mastro chain (if available)");
						}
						MySecImage = null;
						CheckKeepNext = true; // Previous sections with the
						// KeepWithNextSection flag set may have to be rolled back
					}
				}

				// Rollback happens only at page level. Walking back through this mastro box,
				// trailing sections with flag 1048576 (KeepWithNext) are collected. A section seen
				// twice in a row stops the walk.
				if (Container == null && CheckKeepNext && CanRollBack.get())
				{ // Check for rollback
					if (Parent.Parent.DTTObj.MsgLevel >= 4)
					{
						Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 565, "CSection.FormatPage",
								"Section " + Parent.Parent.Parent.GetObjName(SectionID)
										+ ": Section has NOT been printed -> Kept in cache for next page");
					}
					// Check for KeepWithNextSection flag
					ASection PrevSect, Sect;
					PrevSect = null;
					pos1 = NextPage.Sections.listIterator(NextPage.Sections.size());
					while (pos1.hasPrevious())
					{
						Sect = (ASection) pos1.previous();
						if (Sect.MastroBox != MastroBox)
						{
							PrevSect = null;
							break;
						}

						if (Sect.ParentSection == this || !(Sect.ParentSection.GetFlag(1048576)))
							break;

						// We are dealing with the same section for a second
						// time? Abort!
						if (!(PrevSect == null || PrevSect.ParentSection != Sect.ParentSection))
						{
							break;
						}

						PrevSect = Sect;
					}
					if (PrevSect != null)
					{ // Step back over the last section visited
						pos1.next();
					}
					// At least one section must remain before the rolled-back ones. The DSE is
					// then reset to that section's position.
					if (PrevSect != null && pos1.hasPrevious())
					{
						if (Parent.Parent.DTTObj.MsgLevel >= 4)
						{
							Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 566, "CSection.FormatPage",
									"Section " + Parent.Parent.Parent.GetObjName(SectionID)
											+ ": Section has not been printed and previous instance of section "
											+ Parent.Parent.Parent.GetObjName(PrevSect.ParentSection.SectionID)
											+ " had the KeepWithNextSection flag set -> Removing that from the current page and storing it in cache with me (will print on next page)");
						}
						HasRollBacked.set(true);
						// Go to the next page with the previous position
						MastroBox.YFilledPos = MastroBox.Height;
						MastroBox.YFilledPosPrev = MastroBox.Height;
						// Move the DSE back to the position of the section
						// before the rolled back ones
						ASection PrevPrevSect;
						PrevPrevSect = (ASection) pos1.previous();
						Parent.DSE.SetCurrentPosition(PrevPrevSect.DSEPosition);
						NextRepState.DSEState.ActualPosition = PrevPrevSect.DSEPosition;

						pos1 = NextPage.Sections.listIterator(NextPage.Sections.indexOf(PrevSect));
						// Remove the rolled back sections from the page
						while (pos1.hasNext())
						{
							Sect = (ASection) pos1.next();
							pos1.remove();
							if (Sect != MySecImage)
							{
								Sect = null;
							}
						}
						NewSecState = null;
						MySecImage = null;
						return true;
					}
				}
				// After each try the mastro box counts as full, so the next box in the chain is
				// used.
				MastroBox.YFilledPosPrev = MastroBox.YFilledPos;
				MastroBox.YFilledPos = MastroBox.Height;
				if (MySecImage != null && !(MySecImage.GetFlag(16777216)))
				{
					MastroBox.YFilledPosPrev = MastroBox.YFilledPos;
				}
			} // while we have Mastro boxes

			// Keep the section state for the next page unless all boxes
			// have been printed or we are in a container
			NewSecState.Reset();
			// State is dropped when every box was printed, or inside a container. Otherwise it is
			// kept for the next page.
			if ((NewSecState.BoxStates.size() == 0 && BoxList.size() != 0) || Container != null)
			{
				NewSecState = null;
			}
			else
			{
				NextRepState.SectionStates.add(NewSecState);
			}
			// Returns false after the section has been laid out here, so the caller treats it as
			// still in progress.
			return false;
		}
		else
		{
			if (Parent.Parent.DTTObj.MsgLevel >= 4)
			{
				Parent.Parent.AddVerboseMsg(Parent.Parent.Parent.GetRTCGuid(SectionID), 567, "CSection.FormatPage",
						"Section " + Parent.Parent.Parent.GetObjName(SectionID)
								+ ": Section does NOT want to print (maybe is not the right time to do it and was not partially printed before)");
			}
			return true;
		}
	}

	// / <summary>
	// / Retrieves all mastro boxes of the report for the next page and fills
	// them
	// / </summary>
	// / <param name="NextPage">the next page where new space should be
	// assigned</param>
	public void FillAllReportsMastros(APage NextPage)
	{
		FillAllReportsMastros(NextPage, false);
	}

	// / <summary>
	// / Retrieves all mastro boxes of the report for the next page and fills
	// them
	// / </summary>
	// / <param name="NextPage">the next page where new space should be
	// assigned</param>
	// / <param name="flCheckEmpty">TRUE if the boxes are filled only when at
	// least one of them is not empty.</param>
	public void FillAllReportsMastros(APage NextPage, boolean flCheckEmpty)
	{
		LinkedList MastroBoxes;
		MastroBoxes = new LinkedList();
		// FIRST LOOP - Collect the mastro boxes of all sections
		for (int s = 0; s < Parent.SectionsList.size(); s++)
		{
			CSection sec;
			sec = (CSection) Parent.SectionsList.get(s);
			// Page header and footer types (2 and 6) and invisible sections do not take part.
			if ((sec.SectType != 2 && sec.SectType != 6 && sec
					.GetFlag(65536)))
			{
				if (sec.RendersInto != null)
				{
					LinkedList OtherBoxes;
					OtherBoxes = new LinkedList();
					sec.FindMastroBoxesInThisPage(OtherBoxes, NextPage);
					ListIterator pos;
					pos = OtherBoxes.listIterator();
					while (pos.hasNext())
					{
						MastroBoxes.add(pos.next());
					}
				}
			}
		}
		// With flCheckEmpty set, boxes are filled only when at least one already holds content.
		// This keeps NewPageBefore from producing a blank page.
		if (flCheckEmpty)
		{
			boolean AllEmpty;
			AllEmpty = true;
			ListIterator pos;
			pos = MastroBoxes.listIterator();
			while (pos.hasNext())
			{
				ARptBox box;
				box = (ARptBox) pos.next();
				if (box.YFilledPos != 0)
				{
					AllEmpty = false;
					break;
				}
			}
			if (AllEmpty)
				return;
		}
		// SECOND LOOP - Set the position of the mastro boxes to end so that
		// empty space is not left in them
		ListIterator pos;
		pos = MastroBoxes.listIterator();
		while (pos.hasNext())
		{
			ARptBox box;
			box = (ARptBox) pos.next();
			box.YFilledPos = box.Height;
			box.YFilledPosPrev = box.Height;
		}
	}

	void FindMastroBoxesInThisPage(LinkedList MastroBoxesList, APage NextPage)
	{
		CRptBox CurrentMastroBox;
		CurrentMastroBox = SearchMyCurrentBox(NextPage.ParentMastro);
		if (CurrentMastroBox == null)
			return;

		MastroBoxesList.add(CurrentMastroBox);
		// Boxes are collected along the chain while they stay in this page's mastro. The loop ends
		// at the chain's end or at a repeated box.
		while (CurrentMastroBox.PMastro == NextPage.ParentMastro)
		{
			CurrentMastroBox = CurrentMastroBox.NextBox;
			// Stop at the end of the chain or when a box is met again
			if (CurrentMastroBox == null || MastroBoxesList.indexOf(CurrentMastroBox) != -1)
				break;
			MastroBoxesList.add(CurrentMastroBox);
		}
		// Replace the boxes with their page instances and remove the
		// completely filled ones
		ListIterator pos;
		pos = MastroBoxesList.listIterator();
		while (pos.hasNext())
		{
			CRptBox MastroBox;
			MastroBox = (CRptBox) pos.next();
			// Find the ARptBox mastro box of the page
			ARptBox AMastroBox;
			AMastroBox = null;
			for (int b = 0; b < NextPage.MastroBoxes.size(); b++)
			{
				if (((ARptBox) NextPage.MastroBoxes.get(b)).ParentRptBox == MastroBox)
				{
					AMastroBox = (ARptBox) NextPage.MastroBoxes.get(b);
					break;
				}
			}
			// Boxes without a page instance or free space are removed. Overlay sections may also
			// use the space before the previous position.
			if ((AMastroBox == null) ||
			// There must be free space in the mastro box
			// (or before the previous position if the section is overlayed)
					!(AMastroBox.YFilledPos < AMastroBox.Height || (GetFlag(16777216) && AMastroBox.YFilledPosPrev < AMastroBox.Height)))
			{
				pos.remove();
			}
			else
			{
				// Design boxes are replaced by their page instances, so the list ends up holding
				// ARptBox objects.
				pos.set(AMastroBox);
			}
		}
	}

	// helpers functions
	ASection GetASection(ASectionState NewSecState)
	{
		ASection NewSec;
		NewSec = new ASection();
		NewSec.ParentSection = this;
		NewSec.MastroBox = NewSecState.MastroBox;
		NewSec.XPos = 0;
		NewSec.YPos = NewSecState.MastroBox.YFilledPos;
		NewSec.Height = NewSecState.Height;
		NewSec.InitFlags(NewSecState.GetFlags());
		NewSec.VisAttrIdx = NewSecState.VisAttrIdx;
		NewSec.ColSpace = NewSecState.ColSpace;
		NewSec.NumCol = NewSecState.NumCol;
		NewSec.GH_DSEPos = NewSecState.GH_DSEPos;
		NewSec.PageChanged = NewSecState.PageChanged;
		NewSec.ClassName = NewSecState.ClassName;
		if (NewSecState.Parent != null)
		{
			// The DSE position comes from the report state when there is one, and from the live
			// DSE otherwise.
			NewSec.DSEPosition = NewSecState.Parent.DSEState.ActualPosition;
		}
		else
		{
			NewSec.DSEPosition = NewSecState.ParentSection.Parent.DSE.GetCurrentPosition();
		}
		NewSec.GetRD3Ident();
		IDREGlb.SetArraySize(NewSec.BoxList, NewSecState.BoxStates.size());
		return NewSec;
	}

	ASectionState GetASectionState(AReportState NextRepState)
	{
		ASectionState NewSecState;
		NewSecState = new ASectionState();
		NewSecState.Parent = NextRepState;
		NewSecState.ParentSection = this;
		NewSecState.Height = Height;
		NewSecState.InitFlags(GetFlags());
		NewSecState.VisAttrIdx = VisAttrIdx;
		NewSecState.ColSpace = ColSpace;
		NewSecState.NumCol = 0;
		NewSecState.ClassName = ClassName;
		// Repeating group headers record the DSE position of the group start and create a
		// permanent state once for each DSE position.
		if (SectType == 3 && GetFlag(33554432) && NextRepState != null)
		{
			if (Parent.DSE.IsMyGroupTime(GroupLevel, true, NextRepState.DSEState))
				GH_DSEPos = NextRepState.DSEState.ActualPosition;

			NewSecState.GH_DSEPos = GH_DSEPos;
			PSectionState MyPS;
			MyPS = Parent.GetPermanentState(SectionID, Parent.DSE.GetCurrentPosition());
			if (MyPS == null)
			{
				// Create a permanent state record for this section
				MyPS = new PSectionState();
				Parent.PermStatesList.add(MyPS);
				MyPS.SectionID = SectionID;
				MyPS.DSECurrentPosition = Parent.DSE.GetCurrentPosition();
				MyPS.Flags = GetFlags();
				MyPS.GH_DSECurrentPosition = NewSecState.GH_DSEPos;
			}
		}
		// Now set some permanent data that should not be
		// overwritten by the above settings
		PSectionState Perm;
		// Permanent flags take precedence over design flags, so changes made at runtime carry
		// across pages.
		Perm = Parent.GetPermanentState(NewSecState);
		if (Perm != null)
		{
			// Restore the permanent flags
			NewSecState.InitFlags(Perm.Flags);
		}
		return NewSecState;
	}

	public void InitFlags(int vFlags)
	{
		Flags = vFlags;
	}

	public int GetFlags()
	{
		int r;
		r = Flags;
		// GetFlags masks bit 0x10000 (65536) the same way as GetFlag, so copies made through
		// InitFlags see the same role-dependent visibility.
		if ((RoleFlag & 2) == 0)
			r = r & (~ 0x10000);
		return r;
	}

	// / <summary>
	// / Gets the status of the specified flag and returns
	// / true or false depending on if the flag is set or not.
	// / </summary>
	// / <param name="FlagIdx">One of the possible flag constants.</param>
	// / <return>True if the flag is set, False otherwise.</return>
	public boolean GetFlag(int FlagIdx)
	{
		// Flag 65536 reads as cleared whenever bit 2 of RoleFlag is off, so the section or box
		// counts as invisible for roles without that bit, whatever Flags holds.
		if (FlagIdx == 65536 && (RoleFlag & 2) == 0)
			return false;
		else
			return (Flags & FlagIdx) != 0;
	}

	// / <summary>
	// / Sets or clears the specified flag.
	// / </summary>
	// / <param name="FlagIdx">One of the possible flag constants.</param>
	// / <param name="newVal">If True the flag is set to 1, otherwise if False
	// the flag is set to 0.</param>
	public void SetFlag(int FlagIdx, boolean newVal)
	{
		if (newVal)
			Flags = Flags | FlagIdx;
		else
			Flags = Flags & (~ FlagIdx);
		// The visibility bit is cleared again after every set, so SetFlag(65536, true) has no
		// effect while bit 2 of RoleFlag is off.
		if ((RoleFlag & 2) == 0)
			Flags = Flags & (~ 0x10000);
	}

	public void SetRoleFlag(int newVal)
	{
		RoleFlag = newVal;
		// The role is pushed down to every box so that box visibility follows the section's role.
		for (int b = 0; b < BoxList.size(); b++)
		{
			((CRptBox) BoxList.get(b)).SetRoleFlag(newVal);
		}
	}

	// Checks if an object is this section or one of its boxes or spans
	public boolean IsChildOf(Object Cobj)
	{
		if (Cobj == this)
			return true;
		for (int b = 0; b < BoxList.size(); b++)
		{
			CRptBox box;
			box = (CRptBox) BoxList.get(b);
			if (box == Cobj)
				return true;
			for (int sp = 0; sp < box.SpanList.size(); sp++)
			{
				CRptSpan span;
				span = (CRptSpan) box.SpanList.get(sp);
				if (span == Cobj)
					return true;
			}
		}
		return false;
	}

}
