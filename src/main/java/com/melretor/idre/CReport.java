package com.melretor.idre;

import com.melretor.GUID;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.StringTokenizer;
import com.melretor.doc.MDOInit;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

public final class CReport implements Serializable {

    int ReportID = 0;
    public CRptBox ParentBox = null;	// Set only for subreports embedded in a box
    public CBook Parent = null;
    private int Flags = 0;
    public CDSEBase DSE = null;

    ArrayList SectionsList = new ArrayList();
    LinkedList PermStatesList = new LinkedList();	// Keep track of permanent section states across several page instances
    int RoleFlag = -1;	// Keeps track of report access role. Based on roles, report permissions changes

    public boolean ReInitGroups = true;

    // Formatting variables
    ASectionState FormattingObj = null;

    boolean Freezed = false; // Set from outside

    CReport() {
    }

    public int GetID() {
        return ReportID;
    }

    public CBook GetBook() {
        return Parent;
    }

    // *************************************************************************************************************************************************************
    // ***** SCRIPTED OBJECT INTERFACE *****
    // *************************************************************************************************************************************************************
    public IDVariant USection() { // Can return IDVariant
        return new IDVariant(SectionsList.size());
    }

    public CSection bSection(IDVariant IndexOrCode) { // Can return CSection
        if (IndexOrCode.Type == 1) {
            return (((IndexOrCode.intValue() >= 0) && (IndexOrCode.intValue() < SectionsList.size())) ? (CSection) SectionsList.get(IndexOrCode.intValue()) : null);
        } else if ((IndexOrCode.Type == 5) && Parent.Parent.Code2IndexMap.containsKey(IndexOrCode.stringValue())) {
            return (CSection) Parent.Parent.FindObjByID(Parent.Parent.Code2IndexMap.get(IndexOrCode.stringValue()));
        } else {
            return null;
        }
    }

// Function will return a Mastro if report is willing to print on that page, NULL if report is not printing.
    CMastro GetNextMastro(APage PrevPage) {
        // Open the DSE if it is not open
        if ((Parent.DTTObj.MsgLevel >= 4) && DSE.IsOpen()) {
            Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(ReportID), 510, "CReport.GetNextMastro", "Report " + Parent.Parent.GetObjName(ReportID) + ": Data source is already open. Using cached data");
        }
        // OpenDSE is reached only when the source is closed; if it fails without HideIfEmpty, the
        // report still goes on and asks its sections for a page with a closed source.
        if (!DSE.IsOpen() && !OpenDSE()) {
            // Flag 65536 on the report is HideIfEmpty; returning null means this report prints
            // nothing on the page.
            if (GetFlag(65536)) {   // Hide if empty applies both to 0 records and to a data source that can't be opened
                if (Parent.DTTObj.MsgLevel >= 4) {
                    Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(ReportID), 511, "CReport.GetNextMastro", "Report " + Parent.Parent.GetObjName(ReportID) + ": Can't open data source and HideIfEmpty flag set -> Skipping report");
                }
                return null;
            }
        } else if (DSE.IsOpen() && (DSE.RecordCount() == 0) && GetFlag(65536)) {
            if (Parent.DTTObj.MsgLevel >= 4) {
                Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(ReportID), 511, "CReport.GetNextMastro", "Report " + Parent.Parent.GetObjName(ReportID) + ": Report's query has no data and HideIfEmpty flag set -> Skipping report");
            }
            return null;
        }

        // Get previous state of report
        AReportState PrevState = null;
        if (PrevPage != null) {
            PrevState = (AReportState) PrevPage.GetState(this);
        }

        CMastro NextMastro = null;

        // Check first sections that are already printing a form, and ask the next form they need
        if (PrevState != null) {
            if (Parent.DTTObj.MsgLevel >= 4) {
                Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(ReportID), 512, "CReport.GetNextMastro", "Report " + Parent.Parent.GetObjName(ReportID) + ": Check if sections printed partially in previous page needs a particular page to be completed");
            }
            // Sections left incomplete on the previous page are served first, in list order, so a
            // split section continues before any new section can claim the page.
            for (int s = 0; s < SectionsList.size(); s++) {
                CSection sec = (CSection) SectionsList.get(s);
                if (!sec.IsCompleted(PrevState, null)) {

                    if (Parent.DTTObj.MsgLevel >= 4) {
                        Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(ReportID), 513, "CReport.GetNextMastro", "Section " + Parent.Parent.GetObjName(sec.SectionID) + ": Section was not fully printed in previous page. Asking which page it needs to continue");
                    }
                    NextMastro = sec.GetNextMastro(PrevState, PrevPage, null);

                    if (NextMastro != null) {
                        return NextMastro;
                    }

                }
            }
            if (Parent.DTTObj.MsgLevel >= 4) {
                Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(ReportID), 514, "CReport.GetNextMastro", "Report " + Parent.Parent.GetObjName(ReportID) + ": No page is needed by partially printed sections. Check if sections wants to print something");
            }
        } else if (Parent.DTTObj.MsgLevel >= 4) {
            Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(ReportID), 515, "CReport.GetNextMastro", "Report " + Parent.Parent.GetObjName(ReportID) + ": Check if any section wants to print something");
        }

        // Ask every section (inside the report) if they want to print.
        // The first section that requests a page wins
        ADSEState NewDSEState = null;
        if (DSE.IsOpen()) {
            // Next is asked with the previous page's data state to get the record the sections
            // will be tested against; on the first page the state passed is null.
            NewDSEState = DSE.Next((PrevState != null) ? ((AReportState) PrevState).DSEState : null, true);
        }

        for (int s = 0; (s < SectionsList.size()) && (NextMastro == null); s++) {
            CSection sec = (CSection) SectionsList.get(s);
            // The ternary binds after the OR: when the source is open with records, or a previous
            // state exists, MustPrint is false; only on a first page with no data are section
            // types 1, 2, 6 and 7 forced to print, so an empty report still shows its fixed
            // sections.
            boolean MustPrint = (DSE.IsOpen() && (DSE.RecordCount() != 0)) || (PrevState != null) ? false : ((sec.SectType == 1) || (sec.SectType == 2) || (sec.SectType == 7) || (sec.SectType == 6));
            if (MustPrint || sec.WantToPrint(PrevState, NewDSEState)) {
                NextMastro = sec.GetNextMastro(PrevState, PrevPage, NewDSEState);
            }
            if (NextMastro != null) {
                if (Parent.DTTObj.MsgLevel >= 4) {
                    Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(ReportID), 516, "CReport.GetNextMastro", "Section " + Parent.Parent.GetObjName(sec.SectionID) + ": Section requested a page of type '" + Parent.Parent.GetObjName(NextMastro.MastroID) + "'");
                }
                break;
            }
        }
        // The lookahead state is used only to decide which page is needed; FormatPage builds its
        // own state from the previous page.
        NewDSEState = null;
        return NextMastro;
    }
    
    void FormatPage(APage PrevPage, APage NextPage) {
        // Get previous state of report
        AReportState PrevState = null;
        if (PrevPage != null) {
            PrevState = (AReportState) PrevPage.GetState(this);
        }

        // Creates the new state that will be assigned to report_i_th in NextPage
        AReportState NewRepState = new AReportState();
        NewRepState.Parent = NextPage;
        NewRepState.ParentReport = this;
        NextPage.ReportStates.add(NewRepState);
        if (PrevState != null) {
            NewRepState.PrintedSomething = PrevState.PrintedSomething;
        }
        ADSEState NewDSEState = new ADSEState();
        (NewRepState).DSEState = NewDSEState;
        // If a state from previous page exists, the new State must point to the first record (which was not printed) of the previous state
        // Otherwise is the first page for this report and records must be printed starting from #1
        if (PrevState != null) {
            // Continuing reports restart from the record the previous page stopped at, not the one
            // after it, because that record was not printed yet.
            NewDSEState.CopyFrom(PrevState.DSEState);
            if (DSE.IsOpen()) {
                DSE.SetCurrentPosition(PrevState.DSEState.ActualPosition);
            }
        } else if (DSE.IsOpen()) {
            // Positions are 1-based: the first page of a report always starts at record 1.
            DSE.SetCurrentPosition(1);
        }

        boolean ancora = true;
        boolean FirstLoop = true;

        // Format every section inside report
        if (Parent.DTTObj.MsgLevel >= 4) {
            Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(ReportID), 517, "CReport.FormatPage", "Report " + Parent.Parent.GetObjName(ReportID) + ": Start formatting sections on the current page");
        }
        // CanRollBack is shared by every pass of the sections loop, so once a rollback has
        // happened it stays disabled for the rest of this page; this keeps a rollback from
        // repeating forever.
        MyBoolean CanRollBack = new MyBoolean(false);
        // If a section rolls back, the sections loop restarts from the first section with rollback disabled
        while (ancora) {
            // Start the sections loop
            for (int s = 0; s < SectionsList.size(); s++) {
                CSection sec = (CSection) SectionsList.get(s);
                
                if (Parent.DTTObj.MsgLevel >= 4) {
                    Parent.AddVerboseMsg("", 0, "", "-------------------- Section " + Parent.Parent.GetObjName(sec.SectionID) + " (RecNum = " + DSE.GetCurrentPosition() + " out of " + DSE.RecordCount() + ") --------------------");
                }
                if (!sec.GetFlag(65536)) {
                    if (Parent.DTTObj.MsgLevel >= 4) {
                        Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(sec.SectionID), 518, "CReport.FormatPage", "Section " + Parent.Parent.GetObjName(sec.SectionID) + ": Section is invisible. Skipping...");
                    }
                } // Consider ShowChildren for detail level sections
                else if (!((sec.SectType == 2) || (sec.SectType == 6)) && (NewDSEState.HideGroupLevel != -1) && ((sec.GroupLevel > NewDSEState.HideGroupLevel) || (sec.SectType == 4) || ((sec.GroupLevel == NewDSEState.HideGroupLevel) && (sec.SectType == 5)))) {
                    if (Parent.DTTObj.MsgLevel >= 4) {
                        Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(sec.SectionID), 519, "CReport.FormatPage", "Section " + Parent.Parent.GetObjName(sec.SectionID) + ": One previous section has ShowChildren flag set to False and I'm included into that section -> Skipping section");
                    }
                } else {
                    MyBoolean HasRollBacked = new MyBoolean(false);
                    MyBoolean Reprint = new MyBoolean(true);
                    boolean FullyPrinted = true;	// At the first cycle just to enter the while, then some sections will set it to false
                    int reprIdx = 0; //Counts the number of reprint and rollback applied on the same section

                    // The loop runs again only while the section both finished and asked for a
                    // reprint; an incomplete section ends it at once.
                    while (Reprint.get() && FullyPrinted) {	// Routine loops as long as reprint is requested within the same page. Will exit as soon as a complete or rollback is required
                        Reprint.set(false);	// Reprint is set to false before calling the formatpage. Inside the method, a section can set it to TRUE if a restart of the loop is required
                        FullyPrinted = sec.FormatPage(PrevPage, NextPage, FirstLoop, HasRollBacked, CanRollBack, Reprint, null);

                        if (FullyPrinted) {
                            if (Reprint.get() || reprIdx > 0) {
                                if (Parent.DTTObj.MsgLevel >= 4) {
                                    Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(sec.SectionID), 520, "CReport.FormatPage", "Section " + Parent.Parent.GetObjName(sec.SectionID) + ": Reprint requested -> Reformatting section");
                                }
                                //Add the index of reprint to the section identifier (the index is 0 if was not requested any reprint; is 1 if one reprint was requested)
                                if (reprIdx > 0) {
                                    StringBuilder builder = new StringBuilder();
                                    // This assumes the section just formatted appended its
                                    // instance at the end of NextPage.Sections.
                                    ASection section = (ASection) NextPage.Sections.get(NextPage.Sections.size() - 1);
                                    section.RD3IdentName = builder.append(section.RD3IdentName).append("-").append(reprIdx).toString();
                                }
                                reprIdx++;
                            }
                        }
                    } // The inner method routine loop has terminated

                    // Types 2 and 6 are left out so that a detail section never stops the record
                    // loop; only the other sections decide whether the page is complete.
                    if ((sec.SectType != 2) && (sec.SectType != 6)) {	// Keeps record if all the detail sections are printed completely
                        ancora &= FullyPrinted;
                    }	// FullyPrinted flag is meaningless for DETAIL section. Detail section prints whenever there is a record so there is no "all section printed completely" concept for a detail section

                    if (HasRollBacked.get()) {	// Break the section loop and repeat the sections cycle
                        ancora = true;	// Reset the "completely" flag
                        CanRollBack.set(false);	// A rollback has been executed repeat every section with no more RollBack
                        // After a rollback the for loop is left and the while restarts from the
                        // first section, because ancora was forced back to true.
                        break;	// Interrupt the loop and start back with the sections cycle
                    }
                }
            } // Termination of sections loop
            FirstLoop = false;
            // With a closed source there are no records to advance, so a single pass through the
            // sections is all that happens.
            ancora &= DSE.IsOpen();
            if (ancora) {
                DSE.Next(NewDSEState);	// Request a new record
                // ActualPosition is what the next page resumes from through CopyFrom and
                // SetCurrentPosition.
                NewDSEState.ActualPosition = DSE.GetCurrentPosition();	// Save the DSE position in the dynamic state
                if (DSE.IsEof()) {
                    if (Parent.DTTObj.MsgLevel >= 4) {
                        Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(ReportID), 521, "CReport.FormatPage", "Report " + Parent.Parent.GetObjName(ReportID) + ": Data source has no more records. Continue with other reports");
                    }
                    // When the data ends on this page, PrintPHPF is turned off in the new report
                    // state.
                    NewRepState.PrintPHPF = false;
                    ancora = false;	// ancora IS NOT VALID ANYMORE, has meaning only while records are being requested
                }
            }
        } // Close forms Cycle
        // A source position equal to the previous page's start, when the source is not at its end,
        // means no record was consumed on this page; a warning is logged because pagination could
        // then loop.
        if ((Parent.DTTObj.Level > 0) && (ParentBox == null) && (PrevPage != null) && (NextPage != null)) { //The test-case is valid only when there is no 'ParentBox'
            if (DSE.IsOpen() && !DSE.IsEof()) { //Test case ok: the DSE is open and not at its end
                int CurrPos = DSE.GetCurrentPosition();
                AReportState repSt = (AReportState) PrevPage.GetState(this);
                if ((repSt != null) && (CurrPos == repSt.DSEState.ActualPosition)) {
                    Parent.DTTObj.AddMsg(2, Parent.Parent.GetRTCGuid(0), 464, "CReport.FormatPage", "Report " + Parent.Parent.GetObjName(ReportID) + ": Report DataSource position did't change from previous page -> Maybe one of my sections can't print and a potential LOOP will be hit");
                }
            }
        }
    }

// Opens the data source and resolves the field index of every variable span
    boolean OpenDSE() {
        if (!DSE.Open()) {
            return false; // if the source can't be opened signal an error
        }

        // Whenever the DSE is opened all variable boxes must be initialized 
        for (int s = 0; s < SectionsList.size(); s++) {
            CSection sec = (CSection) SectionsList.get(s);
            for (int b = 0; b < sec.BoxList.size(); b++) {
                CRptBox box = (CRptBox) sec.BoxList.get(b);
                for (int sp = 0; sp < box.SpanList.size(); sp++) {
                    CRptSpan span = (CRptSpan) box.SpanList.get(sp);
                    // Only spans whose text starts with "::" and has at least one more character
                    // are field references; for "::Name" the lookup uses "Name".
                    if ((span.Text.length() > 2) && (span.Text.substring(0, 2).compareTo("::") == 0)) {
                        // Name of datasource field is stored from the third character to the end (because variable text start with ::)
                        span.FldIdx = DSE.GetFldIdx(span.Text.substring(2));
                    }
                }
            }
        }
        return true;
    }

    PSectionState GetPermanentState(ASectionState DynSecState) {
        return GetPermanentState(DynSecState, true);
    }

    PSectionState GetPermanentState(ASectionState DynSecState, boolean flLookForTrueGH) {
        return GetPermanentState(DynSecState.ParentSection.SectionID, DSE.GetCurrentPosition(), flLookForTrueGH);
    }

    PSectionState GetPermanentState(int SectID, int DSEPosition) {
        return GetPermanentState(SectID, DSEPosition, true);
    }

    /**
     * Permanent states are keyed by section ID together with data position; the first match in
     * list order is taken, and null comes back when there is none.
     */
    PSectionState GetPermanentState(int SectID, int DSEPosition, boolean flLookForTrueGH) {
        PSectionState ps = null;
        PSectionState PermState;
        for (ListIterator pos = PermStatesList.listIterator(); pos.hasNext();) {
            PermState = (PSectionState) pos.next();
            if ((PermState.DSECurrentPosition == DSEPosition) && (PermState.SectionID == SectID)) {
                ps = PermState;
                break;
            }
        }

        // If group header is hidden, it will point to sections that are executed before the group header (footer, and previous group header).
        // If those sections position in a page is near the end of the page, group header content will be printed on a new page
        // The problem is that group header contents will save current position in the same PState where group footer contents are saved
        // (a redirection to true position of group in the DSE is saved in GH_DSECurrentPosition)
        // So when footer section asks the PState to dependant sections, it wants to be redirected to the true group header PState in order to get true informations
        if (flLookForTrueGH && (ps != null) && (ps.GH_DSECurrentPosition != -1) && (ps.GH_DSECurrentPosition != DSEPosition)) {
            ps = GetPermanentState(SectID, ps.GH_DSECurrentPosition);
        }

        return ps;
    }

    /**
     * A subreport always starts again from record 1: the source is closed, its data refreshed with
     * UpdateIMDB, and reopened.
     */
    void FormatSubReport(ARptBox Container) {

        // Reopen the DSE from its first position
        if (DSE.IsOpen()) {
            DSE.Close();
        }
        DSE.UpdateIMDB(true);
        if (!OpenDSE()) {
            if (GetFlag(65536)) {   // Hide if empty applies both to 0 records and to a data source that can't be opened
                if (Parent.DTTObj.MsgLevel >= 4) {
                    Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(ReportID), 651, "CReport.FormatSubReport", "Report " + Parent.Parent.GetObjName(ReportID) + ": Can't open data source and HideIfEmpty flag set -> Skipping report");
                }
                return;
            }
        } else if (DSE.IsOpen() && (DSE.RecordCount() == 0) && GetFlag(65536)) {
            if (Parent.DTTObj.MsgLevel >= 4) {
                Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(ReportID), 651, "CReport.FormatSubReport", "Report " + Parent.Parent.GetObjName(ReportID) + ": Report's query has no data and HideIfEmpty flag set -> Skipping report");
            }
            return;
        }
        if (DSE.IsOpen()) {
            DSE.SetCurrentPosition(1);
        }
        boolean ancora = true;
        boolean FirstLoop = true;

        // Creates the new state that will be passed to sections during FormatPage
        ADSEState NewDSEState = new ADSEState();

        // Format every section inside report
        while (ancora) {

            // Start the sections loop
            for (int s = 0; s < SectionsList.size(); s++) {
                CSection sec = (CSection) SectionsList.get(s);

                if (Parent.DTTObj.MsgLevel >= 4) {
                    Parent.AddVerboseMsg("", 0, "", "-------------------- Sub-Section " + Parent.Parent.GetObjName(sec.SectionID) + " (RecNum = " + DSE.GetCurrentPosition() + " out of " + DSE.RecordCount() + ") --------------------");
                }
                if (!sec.GetFlag(65536)) {
                    if (Parent.DTTObj.MsgLevel >= 4) {
                        Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(sec.SectionID), 522, "CReport.FormatSubReport", "Sub-Section " + Parent.Parent.GetObjName(sec.SectionID) + ": Section is invisible. Skipping...");
                    }
                } else if (!((sec.SectType == 2) || (sec.SectType == 6)) && (NewDSEState.HideGroupLevel != -1) && ((sec.GroupLevel > NewDSEState.HideGroupLevel) || (sec.SectType == 4))) {
                    if (Parent.DTTObj.MsgLevel >= 4) {
                        Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(sec.SectionID), 523, "CReport.FormatSubReport", "Sub-Section " + Parent.Parent.GetObjName(sec.SectionID) + ": One previous sub-section has ShowChildren flag set to False and I'm included into that sub-section -> Skipping sub-section");
                    }
                } else {
                    MyBoolean HasRollBacked = new MyBoolean(false);
                    // Here CanRollBack is created false for each section, so subreport sections
                    // never roll back, and HasRollBacked is not checked.
                    MyBoolean CanRollBack = new MyBoolean(false);
                    MyBoolean Reprint = new MyBoolean(true);
                    boolean FullyPrinted = true;	// At the first cycle just to enter the while, then some sections will set it to false
                    int reprIdx = 0; //Counts the number of reprint and rollback applied on the same section

                    while (Reprint.get() && FullyPrinted) {	// Routine loops as long as reprint is requested within the same page. Will exit as soon as a complete or rollback is required
                        Reprint.set(false);	// Reprint is set to false before calling the formatpage. Inside the method, a section can set it to TRUE if a restart of the loop is required
                        FullyPrinted = sec.FormatPage(null, null, FirstLoop, HasRollBacked, CanRollBack, Reprint, Container);

                        if (FullyPrinted) {
                            if (Reprint.get() || reprIdx > 0) {
                                if (Parent.DTTObj.MsgLevel >= 4) {
                                    Parent.AddVerboseMsg(Parent.Parent.GetRTCGuid(sec.SectionID), 524, "CReport.FormatSubReport", "Sub-Section " + Parent.Parent.GetObjName(sec.SectionID) + ": Reprint requested -> Reformatting sub-section");
                                }
                                //Add the index of reprint to the section identifier (the index is 0 if was not requested any reprint; is 1 if one reprint was requested)
                                if (reprIdx > 0) {
                                    StringBuilder builder = new StringBuilder();
                                    // Reprinted instances are renamed on the last entry in the
                                    // container's SubSections rather than on page sections.
                                    ASection section = (ASection) Container.SubSections.get(Container.SubSections.size() - 1);
                                    section.RD3IdentName = builder.append(section.RD3IdentName).append("-").append(reprIdx).toString();
                                }
                                reprIdx++;// A new reprint has begun as specifed in the previous 'if', so a new section will be formatted
                            }
                        }
                    } // The inner method routine loop has terminated

                    if ((sec.SectType != 2) && (sec.SectType != 6)) {	// Keeps record if all the detail sections are printed completely
                        ancora &= FullyPrinted;
                    }	// FullyPrinted flag is meaningless for DETAIL section. Detail section prints whenever there is a record so there is no "all section printed completely" concept for a detail section

                }
            } // Termination of sections loop
            FirstLoop = false;
            ancora &= DSE.IsOpen();
            if (ancora) {
                DSE.Next(NewDSEState);	// Request a new record
                NewDSEState.ActualPosition = DSE.GetCurrentPosition();	// Save the DSE position in the dynamic state
                if (DSE.IsEof()) {
                    ancora = false;	// ancora IS NOT VALID ANYMORE, has meaning only while records are being requested
                }
            }
        } // Close forms Cycle
        NewDSEState = null;
    }

    public void InitFlags(int vFlags) {
        Flags = vFlags;
    }

    /**
     * Flag 0x20000 (131072) is hidden unless bit 2 of RoleFlag is set; GetFlag and SetFlag apply
     * the same rule. With the default RoleFlag of -1 every bit is set, so nothing is hidden.
     */
    public int GetFlags() {
        int r = Flags;
        if ((RoleFlag & 2) == 0) {
            r &= ~0x20000;
        }
        return r;
    }

    public boolean GetFlag(int FlagIdx) {
        if ((FlagIdx == 131072) && ((RoleFlag & 2) == 0)) {
            return false;
        }
        return (Flags & FlagIdx) != 0;
    }

    /*
    <p>Sets or clears the requested flag. Flag 0x20000 stays cleared when the role doesn't allow it.</p>
    @param FlagIdx The flag value to set.
    @param newVal True to set the flag, false to clear it.
    */
    public void SetFlag(int FlagIdx, boolean newVal) {
        if (newVal) {
            Flags |= FlagIdx;
        } else {
            Flags &= ~FlagIdx;
        }
        // Because of this, setting 0x20000 without the role leaves it cleared in Flags itself, not
        // just masked when read.
        if ((RoleFlag & 2) == 0) {
            Flags &= ~0x20000;
        }
    }

    /*
    <p>The same for the report and all its sections.</p>
    @param newVal The new role flag
    */
    public void SetRoleFlag(int newVal) {
        RoleFlag = newVal;
        // Change substructures accordingly
        for (int s = 0; s < SectionsList.size(); s++) {
            ((CSection) SectionsList.get(s)).SetRoleFlag(newVal);
        }
    }

// ****************************************************************************************************************************************************************
// ***** END REPORT INTERFACE *****
// ****************************************************************************************************************************************************************
    public String ExportData(WebEntryPoint w) {
        return ExportData(w, true);
    }

    public String ExportData(WebEntryPoint w, boolean flOpen) {
        return ExportData(w, flOpen, null);
    }

    /**
     * Writes every non-type-10 column of the source to a new CSV in the temp folder and returns
     * its full path, or "" on any exception.
     */
    public String ExportData(WebEntryPoint w, boolean flOpen, String encoding) {
        StringTokenizer st = new StringTokenizer();
        st.UseDecimalDot = w.ParamsObj().UseDecimalDot;
        // The column separator is the opposite of the decimal mark: "," with a decimal dot, ";"
        // otherwise, so that numbers never contain the separator.
        IDVariant ListSep = new IDVariant(st.UseDecimalDot ? "," : ";");

        try {
            String fn = GUID.DocID2GUID(MDOInit.GetNewDocID().stringValue()) + ".csv";
            String ft = w.TempPath() + File.separator + fn;
            PrintWriter pw;

            // A non-empty encoding, or ExportUTF8 being off, selects FileWriter with the platform
            // default charset; the encoding value itself is not used. UTF-8 is written only when
            // no encoding is given and ExportUTF8 is on.
            if (encoding != null && !encoding.equals("") || !w.ParamsObj().ExportUTF8) {
                pw = new PrintWriter(
                        new BufferedWriter(
                                new FileWriter(ft)));
            } else {
                pw = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(ft), "UTF-8")));
            }
            // A source opened here is closed again after the export; one that was already open is
            // left open.
            boolean wasOpen = DSE.IsOpen();
            if (!wasOpen) {
                DSE.Open();
            }

            // Print the field descriptions first
            st.setString(new IDVariant(), ListSep);
            for (int j = 0; j < DSE.GetNumColumns(); j++) {
                IDVariant DT = new IDVariant();
                IDVariant ML = new IDVariant();
                IDVariant SC = new IDVariant();
                DSE.GetFldParam(j + 1, DT, ML, SC);
                // Type 10 columns are skipped both in the header and in every row, so the columns
                // stay aligned.
                if (DT.intValue() != 10) {
                    st.addToken(new IDVariant(DSE.GetFieldName(j)));
                }
            }
            pw.println(st.getString());

            DSE.MoveFirst();
            // Then print all records in the dataset
            while (!DSE.IsEof()) {
                st.setString(new IDVariant(), ListSep);
                for (int j = 0; j < DSE.GetNumColumns(); j++) {
                    IDVariant DT = new IDVariant();
                    IDVariant ML = new IDVariant();
                    IDVariant SC = new IDVariant();
                    DSE.GetFldParam(j + 1, DT, ML, SC);
                    if (DT.intValue() != 10) {
                        IDVariant val = new IDVariant();
                        DSE.GetFieldValue(val, j + 1);
                        if (IDL.IsNumber(val) && (Glb.ClassDT(DT.intValue()) == 3) && (val.Type == 5))
                        {

                            String txtValue = val.stringValue();

                            // Big numbers and numbers with leading zeros get a trailing tab so they are kept as text
                            boolean fixBigNumber = false;
                            // Numeric text with more than 8 characters and a value over 100000000,
                            // or with a leading zero such as "0123", gets a trailing tab so a
                            // spreadsheet keeps it as text instead of rounding or dropping zeros.
                            // "0.5" and "0,5" are not changed.
                            if (txtValue.length() > 8 && val.longValue() > 100000000) {
                                fixBigNumber = true;
                            } else if ((txtValue.length() > 1) && (txtValue.charAt(0) == '0') && (txtValue.charAt(1) != '.') && (txtValue.charAt(1) != ',') && IDL.IsNumber(new IDVariant(txtValue.substring(1)))) {
                                fixBigNumber = true;
                            }
                            if (fixBigNumber) {
                                val = new IDVariant(txtValue + "\t");
                            }

                        }

                        // A value starting with "=" is wrapped as ="..." so spreadsheets treat it
                        // as literal text and not as a formula.
                        if (val.stringValue().startsWith("=")) {
                            val = new IDVariant("=\"" + val + "\"");
                        }

                        st.addToken(new IDVariant(val));
                    }
                }
                pw.println(st.getString());
                DSE.MoveNext();
            }
            pw.close();
            if (!wasOpen) {
                DSE.Close();
            } else {
                DSE.MoveFirst();
                int cr = DSE.GetCurrentPosition();
                for (int i = 1; i < cr; i++) {
                    DSE.MoveNext();
                }
            }

            // When flOpen is set, the file is registered as temporary and the browser is sent to
            // it in a new window.
            if (flOpen) {
                w.TempFiles.add(ft);
                w.set_RedirectTo(new IDVariant("temp/" + fn));
                w.set_RedirectNewWindow(true);
            }

            return ft;
        } catch (Exception e) {
            e.printStackTrace(System.err);
            return "";
        }
    }
// ****************************************************************************************************************************************************************
// ***** END SCRIPTED OBJECT *****
// ****************************************************************************************************************************************************************    

    boolean SelectSection(int SectionIdx, IDVariant RecNumOrHash) {
        CBook book = GetBook();
        int HashIdx = -1;

        // *** Reset section selection ***
        if ((RecNumOrHash.Type == 0) || ((RecNumOrHash.Type == 5) && (RecNumOrHash.stringValue().length() == 0)) || ((RecNumOrHash.Type == 1) && (RecNumOrHash.intValue() == 0))) {
            if (book.DTTObj.Level > 0) {
                book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 800, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": Removing section selection");
            }
            book.FormattingType = 0;
            book.FormattingObj = null;
            return true;
        }
        if (RecNumOrHash.Type == 1) {
            int numRec = RecNumOrHash.intValue();
            // An out-of-range record number also clears the selection and counts as success
            // instead of failing.
            if ((numRec < 0) || (numRec > DSE.RecordCount())) {
                if (book.DTTObj.Level > 0) {
                    book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 801, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": Removing section selection (record number " + numRec + " out of range 0-" + DSE.RecordCount() + ")");
                }
                book.FormattingType = 0;
                book.FormattingObj = null;
                return true;
            }
        } else if (RecNumOrHash.Type == 5) {
            // HASH values are read from the first column named exactly "HASH".
            for (int i = 0; (i < DSE.GetNumColumns()) && (HashIdx == -1); i++) {
                String name = DSE.GetFieldName(i);
                if (name.equals("HASH")) {
                    HashIdx = i;
                }
            }
            if (HashIdx == -1) {
                if (book.DTTObj.Level > 0) {
                    book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 802, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": Column HASH not found in the data source");
                }
                return false;
            }
        }

        // * Check if section is for a subreport
        if ((ParentBox != null) && ((book.FormattingObj == null) || !(book.FormattingObj instanceof ASection))) {
            if (book.DTTObj.Level > 0) {
                book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 803, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": You need to select the section that contains the sub-report before you can select a sub-report section");
            }
            return false;
        }

        // * Check that section belongs to this report
        CSection secToFind = null;
        for (int s = 0; (s < SectionsList.size()) && (secToFind == null); s++) {
            CSection sec = (CSection) SectionsList.get(s);
            if (sec.SectionID == SectionIdx) {
                secToFind = sec;
            }
        }
        if (secToFind == null) {
            if (book.DTTObj.Level > 0) {
                book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 804, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": Can't find section inside the report");
            }
            return false;
        }

        // * Look for a matching section instance
        int oldPos = DSE.GetCurrentPosition();
        if (ParentBox != null) {

            // * Locate sub-report box instance inside section
            ARptBox boxInstance = null;
            ASection parSec = (ASection) book.FormattingObj;
            for (int ib = 0; (ib < parSec.BoxList.size()) && (boxInstance == null); ib++) {
                ARptBox box = (ARptBox) parSec.BoxList.get(ib);
                if (box.ParentRptBox == ParentBox) {
                    boxInstance = box;
                }
            }
            if (boxInstance == null) {
                if (book.DTTObj.Level > 0) {
                    book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 805, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": Can't find an instance of my box inside the activated section");
                }
                return false;
            }

            // * Browse section
            for (int s = 0; s < boxInstance.SubSections.size(); s++) {
                ASection sec = (ASection) boxInstance.SubSections.get(s);
                if ((sec.ParentSection.SectionID == SectionIdx) && ((RecNumOrHash.Type != 1) || (sec.DSEPosition == RecNumOrHash.intValue()))) {
                    if (RecNumOrHash.Type == 5) {
                        DSE.SetCurrentPosition(sec.DSEPosition);
                        IDVariant val = new IDVariant();
                        // Field values are 1-based, field names 0-based
                        DSE.GetFieldValue(val, HashIdx + 1);
                        if (!val.equals(RecNumOrHash)) {
                            continue;
                        }
                    }

                    // Found
                    if (book.DTTObj.Level > 0) {
                        book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 806, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": Section for record " + sec.DSEPosition + " selected");
                    }
                    // For a subreport the source is reopened with refreshed data before
                    // positioning on the found record.
                    DSE.Close();
                    DSE.UpdateIMDB(true);
                    DSE.Open();
                    DSE.SetCurrentPosition(sec.DSEPosition);
                    book.FormattingObj = sec;
                    book.FormattingType = 3;
                    return true;
                }
            }
            if (book.DTTObj.Level > 0) {
                book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 807, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": The activated section does not contain the right sub-section instance");
            }
        } else {

            // * Browse the pages of the book
            for (int p = 0; p < book.PagesList.size(); p++) {
                APage pg = (APage) book.PagesList.get(p);
                if (pg == null) {
                    if (book.DTTObj.MsgLevel >= 4) {
                        book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 808, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": The page " + (p + 1) + " has not been printed yet");
                    }
                    continue; // pg=null signals that the page was not printed
                }
                // Only pages built from the master the section renders into are searched.
                if (pg.ParentMastro != secToFind.RendersInto.PMastro) {
                    if (book.DTTObj.MsgLevel >= 4) {
                        book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 809, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": The page " + pg.PageNum + " is not of the right type (section renders in a different page)");
                    }
                    continue;
                }

                if (book.DTTObj.MsgLevel >= 4) {
                    book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 810, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": Page " + pg.PageNum + " contains instances of requested section -> Checking if it contains the right instance");
                }

                // * Browse sub-sections
                for (int s = 0; s < pg.Sections.size(); s++) {
                    ASection sec = (ASection) pg.Sections.get(s);
                    if ((sec.ParentSection.SectionID == SectionIdx) && ((RecNumOrHash.Type != 1) || (sec.DSEPosition == RecNumOrHash.intValue()))) {
                        if (RecNumOrHash.Type == 5) {
                            DSE.SetCurrentPosition(sec.DSEPosition);
                            IDVariant val = new IDVariant();
                            // Field values are 1-based, field names 0-based
                            DSE.GetFieldValue(val, HashIdx + 1);
                            if (!val.equals(RecNumOrHash)) {
                                continue;
                            }
                        }
                        // Found
                        if (book.DTTObj.Level > 0) {
                            book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 806, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": Section for record " + sec.DSEPosition + " selected");
                        }
                        DSE.SetCurrentPosition(sec.DSEPosition);
                        book.FormattingObj = sec;
                        book.FormattingType = 3;
                        return true;
                    }
                }
                if (book.DTTObj.MsgLevel >= 4) {
                    book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 811, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": Page " + pg.PageNum + " does not contain the right section instance");
                }

            }
        }
        if (RecNumOrHash.Type == 5) {
            DSE.SetCurrentPosition(oldPos);
        }
        if (book.DTTObj.Level > 0) {
            book.DTTObj.AddMsg(3, book.Parent.GetRTCGuid(ReportID), 812, "CReport.SelectSection", "Report " + book.Parent.GetObjName(ReportID) + ": Can't locate the right section");
        }
        return false;
    }
}
