/*
 * Keeps a paginated report book: formatted pages are cached in PagesList by page number, and
 * missing pages are built on demand by asking the reports which master page comes next. The
 * finished pages go to the print engine in PE, and also to MultiplePE when it is set. PrintPages
 * drives the page loop, while FormatPage walks forward from the nearest cached page by calling
 * CreateNextPage. RefreshPages and Update drop cached pages so that they are rebuilt.
 * FormattingObj and FormattingType are set around each event firing so handlers can reach the
 * object being formatted, and are reset to null and 0 afterwards. Web requests for drop, resize
 * and activation find boxes in the cached pages, move report data sources with MoveDSEPositions
 * and fire events on Parent, and a change of UpdateCount during an event marks the request
 * aborted.
 */
package com.melretor.idre;

import com.melretor.DTTEngine;
import com.melretor.IDMap;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLNode;
import com.melretor.is.WebEntryPoint;

import java.awt.Dimension;
import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;

public final class CBook implements Serializable {
    
    /**
     * Owner used for logging GUIDs, object names, ID mapping and firing events; several methods
     * also check Parent.ParentS before notifying it of page changes.
     */
    public CIDREObj Parent;//pointer to CIDREObj object
    
    // Data Members
    String Name;
    /**
     * Unit of measure: 1 selects millimetres with an internal unit of 1/100 mm, and any other
     * value is treated as inches with 1/1000 inch by the conversion methods, although
     * ConvertFromPhysicalToPixel handles only 1 and 2.
     */
    int UM;
    /**
     * Bit 0x100000 makes PrintPages precount the whole book before printing the requested range.
     */
    int Flags;
    VisAttrList VisualStyleList = new VisAttrList();
    IMDBObj IMDB;
    /**
     * Master pages addressed by index through bMastro; UMastro reports the count.
     */
    ArrayList MastroList = new ArrayList();
    /**
     * Reports consulted in list order by CreateNextPage; top-level entries are those whose
     * ParentBox is null.
     */
    public ArrayList ReportsList = new ArrayList();
    /**
     * Box IDs coming from web requests must contain "F"+FrIndex, and GetABoxByID strips that many
     * leading characters before searching.
     */
    public int FrIndex;
    public Object MainFrm = null;
    public DTTEngine DTTObj = null;
    /**
     * Object exposed to event handlers through GetFormattingObj and IsChildOfFormattingObj;
     * FormattingType tells how to cast it: 1 ASectionState, 2 APage, 3 or 4 ASection, and 0 means
     * nothing is being formatted.
     */
    Object FormattingObj;
    int FormattingType;
    /**
     * Page under construction in CreateNextPage; GetSubForm includes it even before it is stored
     * in PagesList.
     */
    APage FormattingPage;
    /**
     * Current print engine; PrintPages swaps in a temporary engine for destinations 2 and 3 and
     * restores this one before returning.
     */
    public CPEBase PE;
    /**
     * Optional second engine that receives the same pages and the same resets as PE.
     */
    CPEBase MultiplePE;
    /**
     * Destination 3 routes printing through a temporary CPEPDF engine and 2 through a temporary
     * CPEGDI engine, while other values use PE as it is.
     */
    int PrintDestination;
    String OutputFileName;
    /**
     * True when OutputFileName was generated by PrintPages; such a name is discarded and generated
     * again on the next PDF print.
     */
    boolean AutoOutFileName;
    /**
     * Relative path "temp/" plus the generated PDF name, kept alongside OutputFileName.
     */
    String WebFileName;
    String PrinterName;
    /**
     * True while PrintPages has a temporary engine in place; it also makes FormatPage free every
     * passed page instead of keeping every tenth one.
     */
    boolean IsPrinting;
    /**
     * Highest page number known to exist so far; it is the final count only while
     * TotalPagesNumberConf is true.
     */
    int TotalPagesNumber;
    /**
     * Set when FormatPage returns null because the book has ended; cleared when trailing pages are
     * dropped or the book is updated.
     */
    public boolean TotalPagesNumberConf;
    /**
     * True during the precount pass of PrintPages: pages are formatted but not shown, and
     * RefreshPages leaves the page count untouched.
     */
    boolean IsPrecounting;
    String Bookmark = null;
    public int FixedWidth = 0;
    public int FixedHeight = 0;
    /**
     * Range of the current PrintPages call after it has been widened to the cache interval; -1
     * while unset.
     */
    int PrintingFromPage;
    int PrintingToPage;

    /**
     * Page cache indexed by page number minus one; a null entry is a page that was freed or never
     * formatted, and FormatPage rebuilds it from the nearest earlier non-null entry.
     */
    ArrayList PagesList = new ArrayList();
    ArrayList ImagesPath = new ArrayList();
    /**
     * Source and destination boxes of the drag and drop being handled; ProcessRequest resets both
     * at the start of each request.
     */
    ARptBox DDSrcBox, DDDstBox;
    /**
     * Incremented by RefreshPages and Update; ProcessRequest compares it before and after an event
     * to detect that the book was rebuilt.
     */
    int UpdateCount;
    /**
     * Set by ProcessRequest when an event handler refreshed or updated the book during the
     * request.
     */
    boolean AbortProcessReq;
    public int HtmlFontHStretch = 0;
    public IDMap PDFDocInfo = new IDMap();
    public int EnabledCommands = -5;

    /**
     * Emptied after every RD3RenderDifference call.
     */
    protected ArrayList ChangedObj = new ArrayList();

    /**
     * Starts in millimetres with no engine, no cached pages and unset page ranges; PE stays null
     * until assigned, and methods such as PrintPages and RefreshPages use it directly.
     */
    public CBook() {
        Parent = null;
        Name = "";
        UM = 1;
        Flags = 0;
        PE = null;
        MultiplePE = null;
        FormattingObj = null;
        FormattingType = 0;
        FormattingPage = null;
        PrintDestination = 0;
        FrIndex = -1;
        IsPrinting = false;
        TotalPagesNumber = 0;
        TotalPagesNumberConf = false;
        IsPrecounting = false;
        OutputFileName = "";
        AutoOutFileName = false;
        WebFileName = "";
        PrinterName = "";
        PrintingFromPage = -1;
        PrintingToPage = -1;
        DDSrcBox = null;
        DDDstBox = null;
        UpdateCount = 0;
        AbortProcessReq = false;
    }
    
    /**
     * Also caches the entry point's DTT engine; DTTObj is used for logging by PrintPages,
     * FormatPage and other methods, so it must be set before they run.
     */
    public void SetMainFrm(IWebEntryPoint w){
        MainFrm = w;
        DTTObj = w.getDTTObj();
    }
    
    public IDVariant UMastro() {
        return new IDVariant(MastroList.size());
    }
    
    /**
     * Type 1 is an integer index, bounds-checked so that an out-of-range index yields null; Type 5
     * is a code string resolved through Parent.Code2IndexMap and Parent.FindObjByID; any other
     * type yields null. Example: index 2 with three masters returns the third one, and index 3
     * returns null.
     */
    public CMastro bMastro(IDVariant IndexOrCode) {
        if (IndexOrCode.Type == 1) {
            return (IndexOrCode.intValue() >= 0 && IndexOrCode.intValue() < MastroList.size() ? (CMastro)MastroList.get(IndexOrCode.intValue()) : null);
        } else if (IndexOrCode.Type == 5 && Parent.Code2IndexMap.containsKey(IndexOrCode.stringValue())) {
            return (CMastro)Parent.FindObjByID(Parent.Code2IndexMap.get(IndexOrCode.stringValue()));
        } else {
            return null;
        }
    }
    
    public IDVariant UReport() {
        return new IDVariant(ReportsList.size());
    }
    
    /**
     * Same lookup as bMastro, but over ReportsList, and an object found by code is cast to
     * CReport.
     */
    public CReport bReport(IDVariant IndexOrCode) {
        if (IndexOrCode.Type == 1) {
            return (IndexOrCode.intValue() >= 0 && IndexOrCode.intValue() < ReportsList.size() ? (CReport)ReportsList.get(IndexOrCode.intValue()) : null);
        } else if (IndexOrCode.Type == 5 && Parent.Code2IndexMap.containsKey(IndexOrCode.stringValue())) {
            return (CReport)Parent.FindObjByID(Parent.Code2IndexMap.get(IndexOrCode.stringValue()));
        } else {
            return null;
        }
    }

    public void AddVerboseMsg(String ObjGuid, int ObjType, String ObjName, String ObjDescription) {
        AddVerboseMsg(ObjGuid, ObjType, ObjName, ObjDescription, new IDVariant(""));
    }
    
    /**
     * Messages go out at level 4, the same level that FormatPage and CreateNextPage test with
     * MsgLevel >= 4 before calling this.
     */
    public void AddVerboseMsg(String ObjGuid, int ObjType, String ObjName, String ObjDescription, Object ObjValue) {
        DTTObj.AddMsg(4, ObjGuid, ObjType, ObjName, ObjDescription, ObjValue);
    }
    
    /**
     * Example: with UM 1 and Value 1234, ConvertFromInternalValue gives 12.34 and the result is
     * "12.34 mm"; with UM 2 the same value gives 1.234, which is formatted as "1.23 inch".
     */
    public String InternalUnitToString(int Value) {
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);//force usage of "." char for decimals
        df.applyPattern("0.00");
        return df.format(ConvertFromInternalValue(Value)) + (UM == 1 ? " mm" : " inch");
    }
    
    /**
     * Values other than 1 and 2, including 3 for PDF, map to device 0; PrintPages then sets its
     * own device on the temporary engine.
     */
    public int GetPEDevice() {
        switch (PrintDestination) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }
    
    /**
     * A ToPage of -1 prints until no more pages come.
     */
    public boolean PrintPages(int FromPage) {
        return PrintPages(FromPage, -1);
    }
    
    /**
     * FromPage and ToPage are one-based, and ToPage -1 means until the book ends. Each page is
     * formatted through FormatPage, TotalPagesNumber is raised as pages appear, pages are shown
     * unless precounting, and the loop stops at ToPage or when FormatPage returns null, which
     * confirms the total count. Returns false when the engine cannot start the document or when
     * the precount pass fails.
     */
    public boolean PrintPages(int FromPage, int ToPage) {
        boolean ret;
        CPEBase OldPE = null;
        
        if (DTTObj.Level>0) {
            DTTObj.AddMsg(3, Parent.GetRTCGuid(0), 401, "CBook.PrintPages",
                "Book "+Name+": Printing from "+(FromPage <= 1 ? "beginning" : "page "+FromPage)+" to "+(ToPage == -1 ? "end" : "page "+ToPage));
        }

        //Do a precount of the whole document first when the precount flag is set
        if( ((Flags&0x100000)!=0) && !IsPrecounting && !TotalPagesNumberConf ) {
            if (DTTObj.Level>0) {
                DTTObj.AddMsg(3, Parent.GetRTCGuid(0), 402, "CBook.PrintPages",
                    "Book "+Name+": Precount flag active -> start precounting...");
            }
            // The recursive call formats the whole book with IsPrecounting set, so nothing is
            // shown. RefreshPages(1) then clears the cache, but because IsPrecounting is still
            // true it keeps the counted TotalPagesNumber. The TotalPagesNumberConf flag set by
            // that pass stops the precount from running again.
            IsPrecounting = true;
            boolean firstPass = PrintPages(1, -1);
            RefreshPages(1);
            IsPrecounting = false;
            if( !firstPass ) return false;
            
            if( DTTObj.Level>0 ) {
                DTTObj.AddMsg(3, Parent.GetRTCGuid(0), 403, "CBook.PrintPages",
                    "Book "+Name+": Precount complete (Total Pages = "+TotalPagesNumber+") -> Restart printing from "+(FromPage <= 1 ? "beginning" : "page "+FromPage)+" to "+(ToPage == -1 ? "end" : "page "+ToPage));
            }
        }
        
        ret = true;
        // Pages below 1 are clamped so that FromPage-1 is always a valid index.
        if (FromPage < 1) {
            FromPage = 1;
        }
        // The caller's ToPage is kept because pages are shown only up to it, even when the range
        // is widened for caching.
        int oldToPage = ToPage;
        // Widen the requested range to the page cache interval
        if( CacheSize()!=1 && ToPage!=-1 ) {
            // Example: with a cache size of 3 and ToPage 5, the interval is 4..6, so pages 4 to 6
            // are formatted while only pages up to 5 are shown.
            IDVariant vFrom = new IDVariant(0L), vTo = new IDVariant(0L);
            GetPageIntervals(ToPage, vFrom, vTo);
            FromPage = vFrom.intValue();
            ToPage = vTo.intValue();
        }
        
        // For destinations 2 and 3 the engine set here is the one restored at the end, and it is
        // left with Device 1 after the swap below.
        PE.Device = GetPEDevice();
        if (MultiplePE!=null) {
            MultiplePE.Device = GetPEDevice();
        }
        
        // PDF destination: a new CPEPDF takes the place of PE for this call only, and IsPrinting
        // marks the swap so that it is undone at the end.
        if (PrintDestination == 3) {
            IsPrinting = true;
            OldPE = PE;
            OldPE.Device = 1;
            PE = new CPEPDF();
            PE.Parent = this;
            
            // An HTML engine produces the PDF as a file whose name may be generated here; a GDI
            // engine keeps blobs in memory instead.
            if (OldPE instanceof CPEHTML) {
                PE.Device = 3;
                
                //an automatically generated output file name is generated again each time
                if( !OutputFileName.equals("") && AutoOutFileName ) {
                    OutputFileName = "";
                }
                
                if( OutputFileName.length() == 0 ) {
                    AutoOutFileName = true;
                    String FileName;
                    SecureRandom rnd = new SecureRandom();
                    // Names are drawn until no readable file with that name exists in the temp
                    // directory, and the chosen path is then registered through AddToTempFiles.
                    do {
                        FileName = "PDF" + rnd.nextInt(Integer.MAX_VALUE) + ".pdf"; //computed each time, in case this name is already chosen
                        WebFileName = "temp/" + FileName;
                        OutputFileName = GetTempDir()+File.separator+FileName;
                    } while( (new File(OutputFileName)).canRead() );
                    AddToTempFiles(OutputFileName);
                    if( DTTObj.Level>0 ) {
                        DTTObj.AddMsg(3, Parent.GetRTCGuid(0), 404, "CBook.PrintPages",
                                "Book "+Name+": Printing book to PDF using random file name");
                        DTTObj.AddParameter("", "", "Output File Name", new IDVariant(OutputFileName));
                    }
                } else {
                    if( DTTObj.Level>0 ) {
                        DTTObj.AddMsg(3, Parent.GetRTCGuid(0), 405, "CBook.PrintPages",
                                "Book "+Name+": Printing book to PDF");
                        DTTObj.AddParameter("", "", "Output File Name", new IDVariant(OutputFileName));
                    }
                }
            } else if (OldPE instanceof CPEGDI) {
                PE.BlobInFile = false; //Blobs are kept in memory
            }
            
            ((CPEPDF) PE).PDFFileName = OutputFileName;
        } else if (PrintDestination == 2) {
            // Printer destination: a new CPEGDI with Device 2 is used for this call only.
            IsPrinting = true;
            OldPE = PE;
            OldPE.Device = 1;
            PE = new CPEGDI(0L);
            PE.Parent = this;
            PE.Device = 2;
        }
        
        // The stored range is the widened interval, not the range the caller passed.
        PrintingFromPage = FromPage;
        PrintingToPage = ToPage;
        
        if( PE.StartDocument() ) {
            if (DTTObj.Level>0) {
                DTTObj.AddWhile(Parent.GetRTCGuid(0), "Book "+Name+".Print"+(IsPrecounting ? " (pre-counting)" : ""), "");
            }
            // LoggedLoops is raised to MaxLoopCycles for the page loop and restored after it;
            // CheckLoop is consulted only when the DTT level is above 0, otherwise only the breaks
            // below end the loop.
            int OldLoggedLoops = DTTObj.LoggedLoops;
            DTTObj.LoggedLoops = DTTObj.MaxLoopCycles;
            int np = FromPage;
            APage pg = null;
            while (DTTObj.Level <= 0 || DTTObj.CheckLoop(Parent.GetRTCGuid(0), np-FromPage+1)) {
                // np is one-based, while FormatPage takes a zero-based index.
                pg = FormatPage(np-1);
                if( pg != null ) {
                    int OldTotPg = TotalPagesNumber;
                    // TotalPagesNumber only grows here, and each change is reported to ParentS
                    // with RD3Change(3).
                    TotalPagesNumber = Math.max(TotalPagesNumber, np);
                    if( Parent!=null && Parent.ParentS != null && OldTotPg != TotalPagesNumber ) {
                        Parent.ParentS.RD3Change(3);
                    }
                    // Multiple scrolling of pages start --
                    if( !IsPrecounting && ( CacheSize() == 1 || np <= oldToPage ) ) {
                        ShowPage(pg);
                    }
                    np++;
                } else {
                    // A null page means the book has ended, so the current count is final and
                    // ParentS is told with RD3Change(4).
                    TotalPagesNumberConf = true;
                    if( Parent!=null && Parent.ParentS != null ) {
                        Parent.ParentS.RD3Change(4);
                    }
                }
                // Multiple scrolling of pages end --
                if( ToPage != -1 && np > ToPage ) {
                    break;
                }
                if( pg == null ) break; //no more pages
            }
            DTTObj.LoggedLoops = OldLoggedLoops;
            if (DTTObj.Level>0) {
                // np-FromPage is the number of pages produced by the loop.
                DTTObj.EndWhile(Parent.GetRTCGuid(0), "Book "+Name, "", np-FromPage);
            }
            
            PE.EndDocument();
        } else {
            ret = false;
            DTTObj.AddMsg(2, Parent.GetRTCGuid(0), 400, "CBook.PrintPages",
                    "Book "+Name+": Can't start the document");
        }
        
        // Puts back the engine that was active before a destination swap, dropping the temporary
        // one.
        if (IsPrinting) {
            IsPrinting = false;
            PE=null;
            PE = OldPE;
        }
        
        return (ret);
    }

    // This method may be used to request page cache reset
    public void RefreshPages(int FromPage) {
        RefreshPages(FromPage, -1);
    }
    /**
     * Nulls cached pages FromPage..ToPage, which are one-based, with -1 or a value past the cache
     * meaning the last cached page. The list is not shrunk, so a later FormatPage call rebuilds
     * these pages from an earlier cached one.
     */
    public void RefreshPages(int FromPage, int ToPage) {
        if( DTTObj.Level>0 ) {
            DTTObj.AddMsg(3, Parent.GetRTCGuid(0), 406, "CBook.RefreshPages",
                "Book "+Name+": Deleting pages from "+(FromPage <= 1 ? "beginning" : "page "+FromPage)+" to "+(ToPage == -1 ? "end" : "page "+ToPage));
        }
        
        // Counting refreshes lets ProcessRequest notice that an event handler rebuilt the book.
        UpdateCount++;
        if (FromPage < 1) FromPage = 1;
        if (ToPage == -1 || ToPage > PagesList.size()) ToPage = PagesList.size();
        for (int pn = FromPage-1; pn < ToPage; pn++) {
            PagesList.set(pn, null);
        }
        // update Total Pages number and RD3 flag
        if (!IsPrecounting) {
            // Walks back from the end over null entries, so TotalPagesNumber ends at the number of
            // the last page still cached. Example: the cache [p1, p2, null, null] gives 2. Any
            // trailing null clears TotalPagesNumberConf, because the end of the book has to be
            // found again.
            boolean atLeastOne = false;
            int oldTotPg = TotalPagesNumber;
            TotalPagesNumber = PagesList.size();
            while (TotalPagesNumber > 0) {
                if (PagesList.get(TotalPagesNumber-1) == null) {
                    if (TotalPagesNumberConf && Parent!=null && Parent.ParentS != null) {
                        Parent.ParentS.RD3Change(4);
                    }
                    TotalPagesNumberConf = false;
                } else {
                    atLeastOne = true;
                    break;
                }
                TotalPagesNumber--;
            }
            if (!atLeastOne) TotalPagesNumber = 0;
            if( Parent!=null && Parent.ParentS != null && oldTotPg != TotalPagesNumber ) {
                Parent.ParentS.RD3Change(3);
            }
        }
        // Rebuilding from the first page requires every report to start its data source again, so
        // open data sources are closed, passing whether the report has a ParentBox.
        if (FromPage==1) {
            for (int r = 0; r < ReportsList.size(); r++) {
                CReport rep = (CReport)ReportsList.get(r);
                if (rep.DSE.IsOpen()) {
                    rep.DSE.Close(rep.ParentBox != null);
                }
            }
        }
        // The engines and the ParentS page cache are reset on every refresh, not only on a refresh
        // from page 1.
        PE.Reset();
        if (MultiplePE!=null) {
            MultiplePE.Reset();
        }
        if (Parent!=null && Parent.ParentS != null) {
            Parent.ParentS.RD3ResetPageCache();
        }
    }
    
    /**
     * Returns the page at zero-based index NumPage, taken from the cache when present. Otherwise
     * it finds the nearest earlier cached page, or -1 when there is none, and creates each
     * following page in turn with CreateNextPage, storing them in PagesList. Returns null when the
     * book ends before NumPage. Pages passed on the way may be freed to save memory.
     */
    public APage FormatPage(int NumPage) {
        if (DTTObj.MsgLevel >= 4) {
            AddVerboseMsg(Parent.GetRTCGuid(0), 465, "CBook.FormatPage", "Book "+Name+": Start formatting page "+(NumPage+1));
        }
        
        //If the page has already been printed, return it
        if( (NumPage <= PagesList.size()-1) && PagesList.get(NumPage) != null ) {
            if (DTTObj.MsgLevel >= 4) {
                AddVerboseMsg(Parent.GetRTCGuid(0), 466, "CBook.FormatPage",
                    "Book "+Name+": Page "+(NumPage+1)+" has been already printed. Retrieving it from cache");
            }
            return (APage)PagesList.get(NumPage);
        }
        
        //Look for the greatest index <= NumPage with a page already printed
        if (NumPage != 0) {
            if (DTTObj.MsgLevel >= 4) {
                AddVerboseMsg(Parent.GetRTCGuid(0), 467, "CBook.FormatPage",
                    "Book "+Name+": Page "+(NumPage+1)+" was not printed before. Looking for a good starting point");
            }
        }
        int i;
        // The search starts at NumPage capped at the last list index; i stays -1 when nothing
        // earlier is cached, so creation starts with the first page and no previous page.
        for (i = Math.min(NumPage, PagesList.size()-1); i >= 0; i--) {
            if (PagesList.get(i) != null) {
                if (DTTObj.MsgLevel >= 4) {
                    AddVerboseMsg(Parent.GetRTCGuid(0), 468, "CBook.FormatPage",
                        "Book "+Name+": Found page "+(i+1)+" in cache: starting from here");
                }
                break;
            }
        }
        if (NumPage != 0 && i<0) {
            if (DTTObj.MsgLevel >= 4) {
                AddVerboseMsg(Parent.GetRTCGuid(0), 469, "CBook.FormatPage",
                    "Book "+Name+": Starting point not found -> start from beginning");
            }
        }

        // Only for screen and printer destinations: look for sub-reports whose parent box and section can split
        boolean CanSplitSubRep = false;
        if( PrintDestination == 0 || PrintDestination == 1 ) {
            for(int r = 0; r < ReportsList.size(); r++ ) {
                CReport rep = (CReport) ReportsList.get(r);
                // A sub-report qualifies when its parent box and that box's section both lack flag
                // 524288; if any does, the freeing below is skipped.
                if( rep.ParentBox != null && !rep.ParentBox.GetFlag(524288) && rep.ParentBox.PSection != null && !rep.ParentBox.PSection.GetFlag(524288) ) {
                    CanSplitSubRep = true;
                    break;
                }
            }
        }
        
        // Grows the list so that slots up to NumPage exist before set is used on them.
        if( NumPage >= PagesList.size() ) {
            IDREGlb.SetArraySize(PagesList, NumPage + 1);
        }

        APage OutputPage = null;
        // Example: for NumPage 5 with index 2 cached, the pages at indices 3, 4 and 5 are each
        // created from their predecessor; the loop stops early when CreateNextPage returns null.
        for( int j = i; j < NumPage; j++ ) {
            PagesList.set( j+1, CreateNextPage( (j==-1)?null:(APage)PagesList.get(j) ) );
            OutputPage = (APage) PagesList.get( j+1 );
            if( OutputPage == null ) break;
                        
            // Free pages outside the cache, keeping every tenth page unless printing
            if( ( CacheSize() == 1 || NumPage-i >= CacheSize() ) && j>-1 &&
                ( IsPrinting || j%10!=0 ) &&
                !CanSplitSubRep ) {
                
                // Reached when the cache size is 1 or the walk spans at least a cache's worth of
                // pages, j is a real predecessor, and either printing is under way or j is not a
                // multiple of ten, so indices 0, 10, 20 stay as restart points. The engine's
                // reference to the page is cleared together with the cache entry.
                if( PE.PrintingPage == PagesList.get( j ) ) PE.PrintingPage = null;
                PagesList.set( j, null); //delete page from cache so that the pages can be freed by GC
                if (DTTObj.MsgLevel >= 4) {
                    AddVerboseMsg(Parent.GetRTCGuid(0), 470, "CBook.FormatPage",
                        "Book "+Name+": Deleting page "+(j+1)+" in order to save memory");
                }
            }
        }

        // With a cache size of 1, the page the engine last printed is also dropped after new pages
        // are created, unless its number is 1, 11, 21 and so on, or sub-reports can split.
        if( OutputPage != null && PE.PrintingPage!= null ) {
            if( (PE.PrintingPage.PageNum-1)%10!=0 && !CanSplitSubRep ) {
                //Delete the printing page unless it is a tenth page or sub-reports can split
                if( CacheSize() == 1 ) { //delete printingpage from cache
                    int DelIdx = PE.PrintingPage.PageNum-1;
                    PE.PrintingPage = null;
                    if( PagesList.get(DelIdx) != null ) {
                        PagesList.set( DelIdx, null ); //delete page from cache so that the pages can be freed by GC
                        if (DTTObj.MsgLevel >= 4) {
                            AddVerboseMsg(Parent.GetRTCGuid(0), 471, "CBook.FormatPage",
                                "Book "+Name+": Deleting page "+(DelIdx+1)+" in order to save memory");
                        }
                    }
                }
            }
        }
        return OutputPage;
    }
    
    /**
     * Builds the page after PrevPage, which is null for the first page, or returns null when no
     * report wants another page. Reports are first asked for a next master given PrevPage; if none
     * answers, the open data sources of reports that have printed nothing yet are probed. The
     * chosen master becomes an APage that is sized, passed to the OnFormattingPage event, arranged
     * and then filled by each report.
     */
    public APage CreateNextPage(APage PrevPage) {
        CMastro NextMastro = null;
        if (DTTObj.MsgLevel >= 4) {
            AddVerboseMsg(Parent.GetRTCGuid(0), 472, "CBook.CreateNextPage",
                "Book "+Name+": Looking for a report that needs to print something and asking him which page it needs");
        }
        // --- Check if a report wants to print ---
        for (int r = 0; r < ReportsList.size(); r++) {
            CReport rep = (CReport)ReportsList.get(r);
            // Only top-level reports with flag 131072 and without the auxiliary flag 262144 are
            // asked, and the first one that returns a master wins, so list order sets priority.
            if (rep.ParentBox==null && rep.GetFlag(131072) && !rep.GetFlag(262144)) {
                NextMastro = rep.GetNextMastro(PrevPage);
                if (NextMastro != null) {
                    if (DTTObj.MsgLevel >= 4) {
                        AddVerboseMsg(Parent.GetRTCGuid(rep.ReportID), 473, "CBook.CreateNextPage",
                            "Report "+Parent.GetObjName(rep.ReportID)+": Report asks for a new page of type '"+Parent.GetObjName(NextMastro.MastroID)+"'");
                    }
                    break;
                }
            }
        }
        if (NextMastro == null) {
            // Maybe there is a report that was never started
            for (int r = 0; r < ReportsList.size(); r++) {
                CReport rep = (CReport)ReportsList.get(r);
                if (rep.ParentBox==null && rep.GetFlag(131072) && !rep.GetFlag(262144)) {
                    AReportState PrevRepState = (PrevPage!=null ? PrevPage.GetState(rep) : null);
                    // A report is probed when its data source is open and it has no state on the
                    // previous page, printed nothing there, or has a PrintedSomething value
                    // greater than that page's number.
                    if (rep.DSE.IsOpen() && (PrevRepState == null || PrevRepState.PrintedSomething==0 || PrevRepState.PrintedSomething>PrevPage.PageNum)) {
                        // The cursor is saved and restored on every path, so probing leaves the
                        // report's data source where it was; it is rewound to 0 only for a report
                        // that has printed nothing.
                        int oldPos = rep.DSE.GetCurrentPosition();
                        if (PrevRepState == null || PrevRepState.PrintedSomething==0) {
                            rep.DSE.SetCurrentPosition(0);
                        }
                        if (!rep.DSE.IsEof()) {
                            NextMastro = rep.GetNextMastro(null);
                            if (NextMastro != null) {
                                if (DTTObj.MsgLevel >= 4) {
                                    AddVerboseMsg(Parent.GetRTCGuid(rep.ReportID), 473, "CBook.CreateNextPage",
                                        "Report "+Parent.GetObjName(rep.ReportID)+": Book was finished but report was never started and asks for a new page of type '"+Parent.GetObjName(NextMastro.MastroID)+"'");
                                }
                                rep.DSE.SetCurrentPosition(oldPos);
                                break;
                            }
                        }
                        rep.DSE.SetCurrentPosition(oldPos);
                    }
                }
            }
        }
        if (NextMastro == null) {
            if (DTTObj.MsgLevel >= 4) {
                AddVerboseMsg(Parent.GetRTCGuid(0), 474, "CBook.CreateNextPage",
                    "Book "+Name+": No report wants to print anything. Done printing");
            }
            return null;//Exit Formatpage with a null return value
        }
        APage NextPage = new APage(NextMastro);
        FormattingPage = NextPage;
        
        // Page numbers are one-based and continue from the previous page.
        NextPage.PageNum = (PrevPage != null ? PrevPage.PageNum + 1 : 1);
        
        //page size of the print engine, swapped for landscape pages
        Dimension PgSize = PE.GetPageSize();
        // For orientation 2 the engine's width and height are swapped; when the engine reports a
        // 0x0 size, the master's own size is used instead.
        if( NextPage.Orientation==2 ) {
            int t = PgSize.width; PgSize.width = PgSize.height; PgSize.height = t;
        }
        if( PgSize.width == 0 && PgSize.height == 0 ) {
            PgSize = new Dimension(NextPage.Width, NextPage.Height);
        }
        
        // FitMode 2 fits the width and FitMode 3 fits the whole page, as the log text shows.
        if( NextPage.FitMode >= 2) {
            Dimension oldPageSize = new Dimension(NextPage.Width, NextPage.Height);
            
            if (DTTObj.MsgLevel >= 4) {
                AddVerboseMsg(Parent.GetRTCGuid(NextPage.ParentMastro.MastroID), 475, "CBook.CreateNextPage",
                    "Page "+Parent.GetObjName(NextPage.ParentMastro.MastroID)+": FitMode = "+(NextPage.FitMode == 3 ? "Page" : "Width")+" -> handling "+(NextPage.FitMode == 3 ? "page" : "horizontal")+" resize");
            }

            //the page is resized only when the difference exceeds this amount
            int DueMM = 200;
            // 200 internal units are 2 mm in millimetre mode; for inches the threshold becomes
            // (int)(200/2.54) = 78, or 0.078 inch, which is about the same length.
            if( UM == 2 ) {
                DueMM = (int)(DueMM/2.54);
            }

            // For an HTML engine in width-fit mode on a non-mobile client, 24 pixels are converted
            // to internal units and subtracted. Example in millimetres: 24/96*1000 = 250, and
            // 250*2.54 = 635, which is 6.35 mm.
            int ScrollBarsSize = 0;
            boolean IsMobile = (MainFrm instanceof WebEntryPoint && ((WebEntryPoint)MainFrm).IsMobile());
            if( PE!=null && PE instanceof CPEHTML && NextPage.FitMode == 2 && !IsMobile ) {
                // leave room for a 24 pixel scroll bar
                Dimension ss = new Dimension(24, 0);
                ConvertFromPixelToPhysical(ss, UM);
                ScrollBarsSize = ss.width;
            }

            // In portrait only the width is refitted, and in landscape only the height, and only
            // when it differs from the engine size by more than DueMM; in fit-to-page mode the
            // other dimension follows, without the scroll bar allowance.
            if( NextPage.Orientation == 1 && Math.abs(NextPage.Width - PgSize.width) > DueMM ) {
                NextPage.Width = PgSize.width - ScrollBarsSize;
            }
            if( NextPage.Orientation == 2 && Math.abs(NextPage.Height - PgSize.height) > DueMM ) {
                NextPage.Height = PgSize.height - ScrollBarsSize;
            }
            // Check also the other direction only for fit to page mode
            if( NextPage.FitMode == 3 ) {
                if( NextPage.Orientation == 1 && Math.abs(NextPage.Height - PgSize.height) > DueMM ) {
                    NextPage.Height = PgSize.height;
                }
                if( NextPage.Orientation == 2 && Math.abs(NextPage.Width - PgSize.width) > DueMM ) {
                    NextPage.Width = PgSize.width;
                }
            }

            if (DTTObj.MsgLevel >= 4) {
                if (oldPageSize.width != NextPage.Width) {
                    AddVerboseMsg(Parent.GetRTCGuid(NextPage.ParentMastro.MastroID), 476, "CBook.CreateNextPage",
                        "Page "+Parent.GetObjName(NextPage.ParentMastro.MastroID)+": Width changed from "+InternalUnitToString(oldPageSize.width)+" to "+InternalUnitToString(NextPage.Width));
                }
                if (oldPageSize.height != NextPage.Height) {
                    AddVerboseMsg(Parent.GetRTCGuid(NextPage.ParentMastro.MastroID), 476, "CBook.CreateNextPage",
                        "Page "+Parent.GetObjName(NextPage.ParentMastro.MastroID)+": Heigth changed from "+InternalUnitToString(oldPageSize.height)+" to "+InternalUnitToString(NextPage.Height));
                }
            }
        }
        
        if (DTTObj.MsgLevel >= 4) {
            AddVerboseMsg(Parent.GetRTCGuid(NextPage.ParentMastro.MastroID), 477, "CBook.CreateNextPage",
                "Page "+Parent.GetObjName(NextPage.ParentMastro.MastroID)+": Fire OnFormatting event");
        }
        FormattingObj = NextPage;
        FormattingType = 2;
        // The event receives the old-style ID of the master while the new page is the formatting
        // object, so handlers can reach its objects through GetFormattingObj.
        int tID = Parent.GetNewID2OldID(NextPage.ParentMastro.MastroID);
        Parent.Fire_OnFormattingPage(tID);
        
        FormattingType = 0;
        FormattingObj = null;
        
        //create all page boxes
        NextPage.Arrange();
        
        // In case we need to grow Masterboxes for scrolling
        HashMap BoxHeights = new HashMap();
        // Master boxes with flag 67108864 on an engine that can scroll get unlimited height while
        // the reports fill them; their saved heights are restored after formatting.
        for (int b = 0; b < NextPage.MastroBoxes.size(); b++) {
            ARptBox box = (ARptBox)NextPage.MastroBoxes.get(b);
            if( box.GetFlag(67108864) && PE.CanScroll ) {
                //save Height of box
                BoxHeights.put(box, new Integer(box.Height));
                box.Height = Integer.MAX_VALUE;//extend height so to take up all the space.
            }
        }

        for (int r = 0; r < ReportsList.size(); r++) {
            CReport report = (CReport)ReportsList.get(r);
            // Each top-level report with flag 131072 formats its part of the page in list order.
            // Auxiliary ones with flag 262144 close their data source and lose their state on the
            // previous page, so they start over on every page.
            if (report.ParentBox==null && report.GetFlag(131072)) {
                // Auxiliary reports are closed and their state on the previous page is dropped
                if( report.GetFlag(262144) ) {
                    report.DSE.Close();
                    if( PrevPage != null && PrevPage.GetState(report) != null ) {
                        ListIterator pos = PrevPage.ReportStates.listIterator();
                        while(pos.hasNext()) {
                            AReportState rs = (AReportState)pos.next();
                            if( rs.ParentReport == report ) {
                                pos.remove();
                                break;
                            }
                        }
                    }
                }
                    
                if( !report.DSE.IsOpen() ) {
                    if (DTTObj.MsgLevel >= 4) {
                        AddVerboseMsg(Parent.GetRTCGuid(report.ReportID), 478, "CBook.CreateNextPage",
                            "Report "+Parent.GetObjName(report.ReportID)+": Opening data source");
                    }
                    report.OpenDSE();
                } else {
                    if (DTTObj.MsgLevel >= 4) {
                        AddVerboseMsg(Parent.GetRTCGuid(report.ReportID), 479, "CBook.CreateNextPage",
                            "Report "+Parent.GetObjName(report.ReportID)+": Data source was already open");
                    }
                }
                // A report with flag 65536 and an empty data source adds nothing to the page.
                if( report.GetFlag(65536) && report.DSE.GetNumRecords()==0 ) {
                    if (DTTObj.MsgLevel >= 4) {
                        AddVerboseMsg(Parent.GetRTCGuid(report.ReportID), 480, "CBook.CreateNextPage",
                            "Report "+Parent.GetObjName(report.ReportID)+": HideIfEmpty flag set and data source is empty -> skipping report");
                    }
                } else {
                    if (DTTObj.MsgLevel >= 4) {
                        AddVerboseMsg("", 0, "", "---------- Report "+Parent.GetObjName(report.ReportID)+" ----------");
                    }
                    report.FormatPage(PrevPage, NextPage);
                }
            }
        }
        NextPage.RotateSections(null);
        // Cleared before the heights are restored, so GetSubForm stops adding this page.
        FormattingPage = null;
        // In case we needed to grow Masterboxes for scrolling: Restore orig hgt
        for (int b = 0; b < NextPage.MastroBoxes.size(); b++) {
            ARptBox box = (ARptBox)NextPage.MastroBoxes.get(b);
            if( box.GetFlag(67108864) && PE.CanScroll ) {
                // Restore original height of box
                if( BoxHeights.get(box)!=null ) {
                    box.Height = (Integer)BoxHeights.get(box);
                }
            }
        }

        if (NextPage.Sections.size()==0) {//a page without sections is not returned
            NextPage = null;
        }
        
        return NextPage;
    }
    
    /**
     * RD3Change(2) is signalled only when the page differs by number from the engine's last
     * rendered page, or when either of them is null; both engines then print the page.
     */
    public void ShowPage(APage Pg) {
        if( Parent!=null && Parent.ParentS != null && (PE.LastRD3Page == null || Pg == null || PE.LastRD3Page.PageNum != Pg.PageNum ) ) {
            Parent.ParentS.RD3Change(2);
        }
        PE.PrintPage(Pg);
        if( MultiplePE!=null ) MultiplePE.PrintPage(Pg);
    }
    
    ////// FormattingObj propery's routines
    public Object GetFormattingObj(Object CObj) {
        // Delegates FindObject to the formatting object, cast according to FormattingType; returns
        // null when nothing is being formatted.
        switch (FormattingType) {
            case 1:  return(((ASectionState)FormattingObj).FindObject(CObj));
            case 2:  return(((APage)FormattingObj).FindObject(CObj));
            case 3:  return(((ASection)FormattingObj).FindObject(CObj));
            case 4:  return(((ASection)FormattingObj).FindObject(CObj));
            default: return(null);
        }
    }
    
    public boolean IsChildOfFormattingObj(Object CObj) {
        // Tests the design-time parent of the formatting object: the section for a section state
        // or a section, and the master for a page.
        switch (FormattingType) {
            case 1:  return(((ASectionState)FormattingObj).ParentSection.IsChildOf(CObj));
            case 2:  return(((APage)FormattingObj).ParentMastro.IsChildOf(CObj));
            case 3:  return(((ASection)FormattingObj).ParentSection.IsChildOf(CObj));
            case 4:  return(((ASection)FormattingObj).ParentSection.IsChildOf(CObj));
            default: return(false);
        }
    }
    
    /**
     * Asks each top-level report's data source whether its IMDB data changed. If any did, it
     * empties the page cache and reprints from page 1 up to the page currently shown, or page 1 if
     * none is shown, so the display stays on the same page. Nothing happens when no query changed.
     */
    public void Update(boolean ForceModified) {
        int ActualPage, OldPgCount;
        
        if( DTTObj.Level>0 ) {
            DTTObj.AddMsg(3, Parent.GetRTCGuid(0), 407, "CBook.Update", "Book "+Name+": IMDB is changed");
        }
        
        UpdateCount++;

        boolean Upd = false;
        //First update reports DataSources
        for (int r = 0; r < ReportsList.size(); r++) {
            CReport rep = (CReport)ReportsList.get(r);
            // The loop does not stop at the first change, so UpdateIMDB is called on every
            // qualifying report.
            if (rep.ParentBox==null && rep.GetFlag(131072) && rep.DSE.UpdateIMDB(ForceModified)) {
                if( DTTObj.Level>0 ) {
                    DTTObj.AddMsg(3, Parent.GetRTCGuid(rep.ReportID), 408, "CBook.Update", "Report "+Parent.GetObjName(rep.ReportID)+": Query has changed.");
                }
                Upd = true;
            }
        }
        if( !Upd ) {
            if( DTTObj.Level>0 ) {
                DTTObj.AddMsg(3, Parent.GetRTCGuid(0), 409, "CBook.Update", "Book "+Name+": None of reports query have changed. Skipping update");
            }
            return;
        }
        
        ActualPage = -1;
        if( PE!=null && PE.PrintingPage!=null ) {
            ActualPage = PE.PrintingPage.PageNum;
            if( DTTObj.Level>0 ) {
                DTTObj.AddMsg(3, Parent.GetRTCGuid(0), 410, "CBook.Update", "Book "+Name+": Page "+ActualPage+" was shown at the moment. Updating book from beginning to this page");
            }
        }
        OldPgCount = PagesList.size();
        // Unlike RefreshPages, this empties the list instead of nulling entries, so
        // TotalPagesNumber and its confirmation are reset by hand.
        PagesList.clear();
        if( Parent!=null && Parent.ParentS != null ) {
            Parent.ParentS.RD3ResetPageCache();
            Parent.ParentS.RD3Change(2);
            Parent.ParentS.RD3Change(3);
            Parent.ParentS.RD3Change(4);
        }
        PE.PrintingPage = null;
        TotalPagesNumber = 0;
        TotalPagesNumberConf = false;
        
        if( ActualPage == -1 ) ActualPage = 1; //always print up to ActualPage number
        
        PrintPages(1, ActualPage);
        
        // When pages existed before but the reprint left none, Parent.set_RD(true) is called.
        if( OldPgCount != 0 ) {
            if (PagesList.size() == 0 || (PagesList.size() == 1 && (APage)PagesList.get(0) == null))
                Parent.set_RD(true);
        }
    }

    /**
     * Needs PE to be a CPEHTML engine. Its HTMLBuffer is emptied, filled by RenderPage and
     * returned as a string, and MainFrm is set only while rendering.
     */
    public String Render(WebEntryPoint w, PrintWriter RespWriter){
        String ret = "";
        ((CPEHTML)PE).MainFrm = w;
        ((CPEHTML)PE).HTMLBuffer.setLength(0);//empty buffer
        ((CPEHTML)PE).RespWriter = RespWriter;
        PE.RenderPage(); //fills HTMLBuffer
        ((CPEHTML)PE).MainFrm = null;
        ret = ((CPEHTML)PE).HTMLBuffer.toString();
        return ret;
    }

    /**
     * The engine sees the request first. When it returns false and flData is false, only a drag
     * and drop given by DDDstID is handled; otherwise a resize given by DDTrID is looked for. If
     * an event handler changed UpdateCount, AbortProcessReq is set; otherwise a drop, or a
     * cancelled resize, calls Parent.set_RD(true).
     */
    public void ProcessRequest(WebEntryPoint w, boolean flData) {
        String vDstID, vSrcID;
        AbortProcessReq = false;
        int OldUpdCnt = UpdateCount;
        DDSrcBox = null; DDDstBox = null;

        if( !PE.ProcessRequest(w, flData) && !flData ) {
            vDstID = w.GetParameter("DDDstID");
            if( vDstID != null ) { // is a Drag&Drop?
                vSrcID = w.GetParameter("DDSrcID");
                DDSrcBox = GetABoxByID(vSrcID);
                DDDstBox = GetABoxByID(vDstID);
                BoxDrop(DDSrcBox, DDDstBox);
                if( UpdateCount != OldUpdCnt ) AbortProcessReq = true;
                else Parent.set_RD(true);
                return;
            }
            return;
        }
        String vBoxID = w.GetParameter("DDTrID");
        if( vBoxID != null ) { // is a Resize?
            String vNewX = w.GetParameter("DDNewX");
            String vNewY = w.GetParameter("DDNewY");
            String vNewW = w.GetParameter("DDNewW");
            String vNewH = w.GetParameter("DDNewH");
            ARptBox Box = GetABoxByID(vBoxID);
            if( Box != null ) {
                // Boxes whose role flag lacks bit 1 are not transformed.
                if( (Box.ParentRptBox.RoleFlag&1)==0 ) return;
                double fNewX = 0, fNewY = 0, fNewW = 0, fNewH = 0;
                // Each missing parameter defaults to the box's current value converted by
                // ConvertFromInternalValue, so given and default values share those units.
                if( vNewX != null ) fNewX = Double.parseDouble(vNewX); else fNewX = ConvertFromInternalValue(Box.XPos);
                if( vNewY != null ) fNewY = Double.parseDouble(vNewY); else fNewY = ConvertFromInternalValue(Box.YPos);
                if( vNewW != null ) fNewW = Double.parseDouble(vNewW); else fNewW = ConvertFromInternalValue(Box.Width);
                if( vNewH != null ) fNewH = Double.parseDouble(vNewH); else fNewH = ConvertFromInternalValue(Box.Height);
                // Report data sources are moved to the positions stored in the box before the
                // event, so handlers see those records.
                MoveDSEPositions(Box);
                // For moving (X,Y) the positions of the parent sections and mastro boxes are subtracted
                ARptBox b = Box;
                // Only coordinates sent in the request are made relative: each level subtracts the
                // parent section's offset and then the offset of that section's master box,
                // walking outward until a box has no ParentSect. Example: X 50 in a section at 10
                // inside a master box at 5 gives 35.
                while( b.ParentSect!=null ) {// subtract MastroBox & ParentSec X, Y
                    if( vNewX != null ) fNewX -= ConvertFromInternalValue(b.ParentSect.XPos);
                    if( vNewY != null ) fNewY -= ConvertFromInternalValue(b.ParentSect.YPos);
                    b = b.ParentSect.MastroBox;
                    if( vNewX != null ) fNewX -= ConvertFromInternalValue(b.XPos);
                    if( vNewY != null ) fNewY -= ConvertFromInternalValue(b.YPos);
                }
                // Handlers can set Cancel, and the section is exposed as formatting object type 3
                // while the event runs.
                IDVariant Cancel = new IDVariant(false);
                FormattingObj = Box.ParentSect;
                FormattingType = 3;
                Parent.Fire_OnBoxTransform(Box.ParentRptBox.BoxID, fNewX, fNewY, fNewW, fNewH, Cancel);
                FormattingType = 0;
                FormattingObj = null;
                if( UpdateCount != OldUpdCnt ) AbortProcessReq = true;
                else if( Cancel.isTrue() ) Parent.set_RD(true);
            }
            return;
        }
    }
      
    /**
     * Searches every cached page, master boxes first and then section boxes, returning the first
     * match from GetBoxByID. Freed pages are skipped, so a box on a freed page is not found. The
     * ID must contain "F"+FrIndex, and that many leading characters are removed: with FrIndex 2,
     * "F2x" becomes "x".
     */
    ARptBox GetABoxByID(String ID) {
        APage pg;
        ARptBox rb, mb, sb;
        ASection sec;
        String FID = "F" + FrIndex;
        if( ID.indexOf(FID) < 0 ) return null;
        ID = ID.substring(FID.length());
        for(int p=0;p<PagesList.size();p++) {
            pg = (APage) PagesList.get(p);
            if( pg==null ) continue; //page removed from cache
            for(int b=0; b<pg.MastroBoxes.size(); b++ ) {
                mb = (ARptBox) pg.MastroBoxes.get(b);
                rb = mb.GetBoxByID(ID);
                if( rb!=null ) return rb;
            }
            ListIterator pos = pg.Sections.listIterator() ;
            while(pos.hasNext()){
                sec = (ASection)pos.next();
                for(int b=0; b<sec.BoxList.size(); b++ ) {
                    sb = (ARptBox) sec.BoxList.get(b);
                    rb = sb.GetBoxByID(ID);
                    if( rb!=null ) return rb;
                }
            }
        }
        return null;
    }

    // Internal values are 1/100 mm for millimeters and 1/1000 inch for inches
    public int ConvertToInternalValue(double RealValue) {
        // Example with UM 1: 2.5 mm becomes 250; fractions below one internal unit are truncated
        // toward zero.
        return (int)(RealValue * (UM==1 ? 100 : 1000));
    }
    public double ConvertFromInternalValue(int InternalValue) {
        return (double)InternalValue / (UM==1 ? 100 : 1000);
    }
    /**
     * Pixels become thousandths of an inch, and with UseUM 1 are multiplied by 2.54 into
     * hundredths of a millimetre; each step truncates, and the given Dimension is changed in place
     * and returned.
     */
    public Dimension ConvertFromPixelToPhysical(Dimension PixSize, int UseUM) {// 96 pixels per inch
        PixSize.width = (int)(PixSize.width / 96F * 1000);
        PixSize.height = (int)(PixSize.height / 96F * 1000);
        if (UseUM == 1) {
            PixSize.width = (int)(PixSize.width * 2.54);
            PixSize.height = (int)(PixSize.height * 2.54);
        }
        return PixSize;
    }
    /**
     * Reverse conversion at 96 pixels per inch, changing the argument in place. Example with UM 1:
     * 2540, which is 25.4 mm, gives 1 inch and so 96 pixels. A UM other than 1 or 2 yields 0x0.
     */
    public Dimension ConvertFromPhysicalToPixel(Dimension PysSize) {
        float w = 0.0f, h = 0.0f;
        if (UM == 1) {
            w = PysSize.width/100F/25.4F;
            h = PysSize.height/100F/25.4F;
        } else if (UM == 2) {
            w = PysSize.width/1000F;
            h = PysSize.height/1000F;
        }
        PysSize.width = (int)(w * 96F);
        PysSize.height = (int)(h * 96F);
        return PysSize;
    }
    
    /**
     * For a box inside a section, sets each enclosing report's data source cursor, from the
     * outermost report inward, to the matching entry of box.DSEPositions. Nested reports with a
     * ParentBox are closed, refreshed and reopened first, so their rows follow the outer report's
     * new position; this relies on the outer levels being processed first. Boxes without a section
     * are left alone.
     */
    void MoveDSEPositions(ARptBox box) {
        if( box.ParentSect!=null ) {
            CRptBox CurrBox = box.ParentRptBox;
            ArrayList BoxesChain = new ArrayList();//chain of boxes from the outermost report
            while(CurrBox!=null) {
              // Inserting at 0 puts the outermost level first, so index i of the chain pairs with
              // DSEPositions[i].
              BoxesChain.add(0, CurrBox);
              CurrBox = CurrBox.PSection.Parent.ParentBox;
            }
            for(int i = 0; i < BoxesChain.size(); i++) {
                CurrBox = (CRptBox)BoxesChain.get(i);
                if (CurrBox.PSection.Parent.ParentBox !=null) {
                    CurrBox.PSection.Parent.DSE.Close();
                    CurrBox.PSection.Parent.DSE.UpdateIMDB(true);
                    CurrBox.PSection.Parent.DSE.Open();
                }
                CurrBox.PSection.Parent.DSE.SetCurrentPosition( box.DSEPositions[i] );
            }
        }
    }

    /**
     * Fires Activated for a box unless its role flag lacks bit 1. A box in a section first moves
     * the data sources to its positions and exposes the section as type 3, while a box placed
     * directly on a page exposes the page as type 2. The formatting object is cleared afterwards.
     */
    public void BoxActivated(ARptBox box) {
        DTTObj.SetRequestName("Activate Box", "Book "+Name+": box "+box.ParentRptBox.BoxID+" activated", 50);
        
        if( (box.ParentRptBox.RoleFlag&1)==0 ) {
            if (DTTObj.Level>0) {
                DTTObj.AddMsg(3, Parent.GetRTCGuid(box.ParentRptBox.BoxID), 411, "CBook.BoxActivated",
                    "Box "+Parent.GetObjName(box.ParentRptBox.BoxID)+": Box has been activated but a Role item prevent the box to be ENABLED -> skipping activation");
            }
            return;
        }
        
        if (DTTObj.Level>0) {
            DTTObj.AddMsg(3, Parent.GetRTCGuid(box.ParentRptBox.BoxID), 412, "CBook.BoxActivated",
                "Box "+Parent.GetObjName(box.ParentRptBox.BoxID)+": Box has been activated -> Activating object connected with the box");
        }

        if( box.ParentSect != null ) {
            MoveDSEPositions(box);
            FormattingObj = box.ParentSect;
            FormattingType = 3;
            int tID = Parent.GetNewID2OldID(box.ParentRptBox.BoxID);
            Parent.Fire_Activated(tID, box.GetHTMLName());
            FormattingType = 0;
            FormattingObj = null;
        } else {
            FormattingObj = box.ParentPage;
            FormattingType = 2;
            int tID = Parent.GetNewID2OldID(box.ParentRptBox.BoxID);
            Parent.Fire_Activated(tID, box.GetHTMLName());
            FormattingType = 0;
            FormattingObj = null;
        }
    }
    
    /**
     * The file is recorded only when the book belongs to a ParentS; otherwise nothing is tracked.
     */
    public void AddToTempFiles(String FileName) {
        if (Parent.ParentS!=null) {
            Parent.ParentS.Parent.MainFrm.TempFiles.add(FileName);
        }
    }
    
    /**
     * Falls back to the process working directory when the book is not attached to a ParentS.
     */
    public String GetBaseDir(){
        if (Parent.ParentS!=null) {
            return Parent.ParentS.Parent.MainFrm.RealPath;
        } else {
            return System.getProperty("user.dir");
        }
    }
    
    /**
     * Same fallback as GetBaseDir; PrintPages places generated PDF files here.
     */
    public String GetTempDir(){
        if (Parent.ParentS!=null) {
            return Parent.ParentS.Parent.MainFrm.TempPath();
        } else {
            return System.getProperty("user.dir");
        }
    }
    
    /**
     * Returns the highest-numbered page still cached, or null when the cache is empty or every
     * entry has been freed.
     */
    public APage GetLastCachedPage() {
        for( int i = PagesList.size()-1 ; i>=0; i-- ) {
            if( PagesList.get(i) != null ) {
                return (APage)(PagesList.get(i));
            }
        }
        return null;
    }

    /**
     * Example: "logo.png" becomes "images/logo.png", while any name containing a slash or
     * backslash is returned unchanged.
     */
    public static String AdaptWebFileName(String FileName) { // Adapts a file name to be used by the web browser (add path if necessary)
        if (FileName.indexOf('/') == -1 && FileName.indexOf('\\') == -1) {
            return ("images/"+FileName);
        }
        return (FileName);
    }

    /**
     * Delegates to the engine and then clears the changed objects, whatever the result.
     */
    protected boolean RD3RenderDifference( XMLNode mynode, XMLNode pnode, boolean fulltree ) {
        boolean ok = PE.RD3RenderDifference(mynode, pnode, fulltree);
        ChangedObj.clear();
        return ok;
    }
    
    protected ARptSpan RD3FindSpan( String spanid ) {
        return PE.RD3FindSpan( spanid );
    }

    protected ARptBox RD3FindBox( String boxid ) {
        return PE.RD3FindBox( boxid );
    }

    // Fires the OnBoxDrop event when both boxes are enabled by their role
    protected void BoxDrop(ARptBox SrcBox, ARptBox DstBox) {
        // A drop with either box unresolved is ignored.
        if (SrcBox == null || DstBox == null) return;
        DDSrcBox = SrcBox; DDDstBox = DstBox;
        
        // When both roles are missing, only the source is named in the log.
        if( (DDSrcBox.ParentRptBox.RoleFlag&1)==0 || (DDDstBox.ParentRptBox.RoleFlag&1)==0 ) {
            if (DTTObj.Level>0) {
                String badRole="";
                if( (DDSrcBox.ParentRptBox.RoleFlag&1)==0 ) badRole="source";
                else if( (DDDstBox.ParentRptBox.RoleFlag&1)==0 ) badRole="destination";
                
                DTTObj.AddMsg(3, Parent.GetRTCGuid(SrcBox.ParentRptBox.BoxID), 413, "CBook.BoxDrop",
                    "Box "+Parent.GetObjName(SrcBox.ParentRptBox.BoxID)+": Box has been dropped onto box "+Parent.GetObjName(DstBox.ParentRptBox.BoxID)+" but "+badRole+" box's Role prevent the box to handle the operation > Skipping");
            }
            return;
        }
        
        // Only the destination box's data positions are applied, and that box's section or page
        // becomes the formatting object for the event.
        MoveDSEPositions(DDDstBox);
        if( DDDstBox.ParentSect != null ) {
            FormattingObj = DDDstBox.ParentSect;
            FormattingType = 3;
        } else {
            FormattingObj = DDDstBox.ParentPage;
            FormattingType = 2;
        }
        
        if (DTTObj.Level>0) {
            DTTObj.AddMsg(3, Parent.GetRTCGuid(SrcBox.ParentRptBox.BoxID), 414, "CBook.BoxDrop",
                "Box "+Parent.GetObjName(SrcBox.ParentRptBox.BoxID)+": Box has been dropped onto box "+Parent.GetObjName(DstBox.ParentRptBox.BoxID)+" -> Fire OnBoxDrop event");
        }
        Parent.Fire_OnBoxDrop(Parent.GetNewID2OldID(DDSrcBox.ParentRptBox.BoxID), Parent.GetNewID2OldID(DDDstBox.ParentRptBox.BoxID));
        
        FormattingType = 0;
        FormattingObj = null;
    }

    /**
     * Collects into al the sub-forms of boxes on cached pages and on the page being formatted and,
     * while a section state is formatted, of its box states. Each new sub-form is added before
     * recursing into it, so the contains check lists each one once and stops endless recursion
     * through shared sub-forms.
     */
    public void GetSubForm(LinkedList al) {
        // A copy is walked so that FormattingPage can be appended without touching PagesList.
        LinkedList pList = new LinkedList(PagesList);
        
        // The FormattingPage should be in pList
        if(FormattingPage!=null&&!pList.contains(FormattingPage)) pList.add(FormattingPage);
        
        for( int p=0; p<pList.size(); p++ ) {
            APage pg = (APage) pList.get(p);
            if( pg!=null ) {
                for( int b=0; b<pg.MastroBoxes.size(); b++ ) {
                    ARptBox box = (ARptBox) pg.MastroBoxes.get(b);
                    if( box.SubForm!=null && !al.contains(box.SubForm) ) {
                        al.add(box.SubForm);
                        box.SubForm.GetSubForm(al);
                    }
                }
                for( int s=0; s<pg.Sections.size(); s++ ) {
                    ASection sec = (ASection) pg.Sections.get(s);
                    for( int b=0; b<sec.BoxList.size(); b++ ) {
                        ARptBox box = (ARptBox) sec.BoxList.get(b);
                        if( box.SubForm!=null && !al.contains(box.SubForm)) {
                            al.add(box.SubForm);
                            box.SubForm.GetSubForm(al);
                        }
                    }
                }
            }
        }
        // Also check the boxes of the section state being formatted
        if( FormattingType==1 && FormattingObj!=null) {
            ASectionState sec = (ASectionState) FormattingObj;
            for( int b=0; b<sec.BoxStates.size(); b++ ) {
                ARptBox box = (ARptBox) sec.BoxStates.get(b);
                // Box states count only when the sub-form's FormIdx exceeds 65536.
                if( box.SubForm!=null && box.SubForm.FormIdx>65536 && !al.contains(box.SubForm)) {
                    al.add(box.SubForm);
                    box.SubForm.GetSubForm(al);
                }
            }
        }
    }

    /**
     * Only HTML engines have a page cache size; any other engine, or none, gives 1, which makes
     * FormatPage free pages eagerly and PrintPages show every formatted page.
     */
    public int CacheSize() {
        if( PE != null && PE instanceof CPEHTML ) return PE.CacheSize;
        else return 1;
    }

    /**
     * Ignored for engines that are not HTML. LastRD3MultiPages is reallocated to the new size,
     * keeping the leading entries, so going from size 5 to 3 keeps entries 0 to 2.
     */
    public void set_CacheSize( int newValue ) {
        if( PE != null && PE instanceof CPEHTML ) {
            // Save CacheSize
            PE.CacheSize = newValue;
            // Reallocate LastRD3MultiPages
            APage[] old = PE.LastRD3MultiPages;
            PE.LastRD3MultiPages = new APage[ PE.CacheSize ];
            if( old!=null ) {
                for( int i=0; i<Math.min( old.length, PE.CacheSize ); i++ ) PE.LastRD3MultiPages[i] = old[i];
            }
        }
    }

    /**
     * Puts into From and To a window of CacheSize pages around pgNum, centred for odd sizes and
     * with one extra page ahead for even sizes. Example with size 4: page 5 gives 4..7. Page 1
     * gives -1..3, then 0..3, shifted to 1..4. With a confirmed total of 6, page 6 gives 3..6.
     * With a confirmed total of 2, the window is 1..2.
     */
    void GetPageIntervals(int pgNum, IDVariant From, IDVariant To) {
        int minCache, maxCache;

        // Multiple scrolling of pages
        int csize = CacheSize();//If Csize = even we will have 1 more page ahead or behind (Csize /2 + 1)
        minCache = pgNum - csize/2;
        maxCache = pgNum + csize/2;
        if( csize % 2 == 0 ) minCache++;
        // Handles TotPages
        if( TotalPagesNumberConf && TotalPagesNumber < csize ) {
            minCache = 1;
            maxCache = TotalPagesNumber;
        } else {
            // Handles TotPages
            if( TotalPagesNumberConf && pgNum > TotalPagesNumber - csize ) {
                maxCache = TotalPagesNumber;
                minCache = Math.max( maxCache - csize + 1, 1 );
            }
            // Handles Min
            if( minCache <= 0 ) {
                maxCache += (-minCache+1);
                minCache += (-minCache+1);
            }
        }
        From.set( new IDVariant(minCache) );
        To.set( new IDVariant(maxCache) );
    }
     
    /**
     * Zero-based lookup that prints the page through PrintPages when it is not cached, and a cache
     * size above 1 may widen the range printed. Null is returned when printing did not change the
     * engine's current page number, which is how the end of the book shows up here.
     */
    public APage getPage(int pageNum) {
        APage page = null;
        if( pageNum < PagesList.size() ) {
            page = (APage) PagesList.get(pageNum);
        }
        if(page == null) {
            int currPage = (PE.PrintingPage != null ? PE.PrintingPage.PageNum : -1);
            PrintPages(pageNum+1, pageNum+1);
            if(PE.PrintingPage == null || PE.PrintingPage.PageNum == currPage){
                return null;
            }
            page = (APage) PagesList.get(pageNum);
        }
        return page;
    }
}
