/*
 * Builds a report layout (page templates, boxes, spans, reports and sections) from numeric object
 * IDs and then reads and changes their properties, with nearly all real work forwarded to a CBook.
 * The Init methods store each object in ObjMap at the ID the caller gives, while side tables link
 * the same IDs to names, codes and GUIDs. After ResetBook and a rebuild, CalcBookNewIDs matches
 * GUIDs so that callers can keep using the old IDs; accessors such as BoxRect and SpanText
 * translate them through GetOldID2NewID and treat 0 as "no such object". While the book fires a
 * formatting event, property accessors work on the runtime image from Book.GetFormattingObj, and
 * setters snapshot it through AObjectChanged and raise the RD flag. On the server side, changes
 * reach the parent book through RD3Change codes and by removing pages from its RD3PageCache, and
 * events go to whichever parent is set.
 */
package com.melretor.idre;
import com.melretor.IDConnection;
import com.melretor.IMDBObj;
import com.melretor.is.OBook;
import com.melretor.is.WebEntryPoint;
import java.awt.Dimension;
import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import com.melretor.IDRemoteConnection;
import com.melretor.IDVariant;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import com.melretor.is.AGraph;
import javax.swing.ImageIcon;
import com.melretor.is.WebForm;
import java.util.ListIterator;
import com.melretor.IDCachedRowSet;
import com.melretor.XMLNode;
import java.awt.Graphics;

/**
 * Serializable facade built from either a server-side or an applet-side OBook through the matching
 * constructor. Which of the two parents is set decides where RD3 notifications and the Fire_*
 * events go.
 */
public final class CIDREObj implements Serializable{
    /**
     * Server-side owner. SetScrollMode, set_CacheSize, set_FixedWidth, set_FixedHeight and
     * SetCommandEnabled call it without a null check, so on an applet-built object they throw
     * NullPointerException.
     */
    public OBook ParentS = null; //linked CALC book (Server side)
    /**
     * Applet-side owner, null for server-built objects. InitGDI with a zero window handle calls
     * Realize on it, and the Fire_* methods call it first when it is set.
     */
    public com.melretor.ia.OBook ParentA = null; //linked CALC book (Applet side)

    /**
     * Engine state that most methods forward to. Both constructors set Book.Parent to this object
     * before anything else runs.
     */
    public CBook Book = new CBook();

    /**
     * Object table. Slot N holds the CMastro, CRptBox, CRptSpan, CReport or CSection whose current
     * ID is N. Each Init method first grows the list to N+1 with IDREGlb.SetArraySize and then
     * sets the slot. Accessors cast the slot to the type they expect, so passing a section ID to a
     * box accessor fails with ClassCastException rather than returning a default.
     */
    ArrayList ObjMap = new ArrayList();
    /**
     * GUID of each current object ID, filled by SetRTCGuid. CalcBookNewIDs matches it against
     * OldGUIDMap, GetRTCID searches it, and its size is the object count reported by
     * GetNumObjects.
     */
    ArrayList GUIDMap = new ArrayList();
    /**
     * Name of each object ID, set by SetObjName and read by GetObjName. Most of the log messages
     * below use it to name the object they refer to.
     */
    ArrayList NameMap = new ArrayList();
    /**
     * Code-to-ID map, kept in step with Index2CodeMap by SetObjCode. Both hold current IDs, so
     * codes never go through the old-to-new translation.
     */
    Hashtable<String, Integer> Code2IndexMap = new Hashtable<String, Integer>(); //a Map represented by a Hashtable
    ArrayList Index2CodeMap = new ArrayList();
    /**
     * Snapshot of GUIDMap taken at the first ResetBook. While it is null, GetOldID2NewID and
     * GetNewID2OldID return their argument unchanged.
     */
    ArrayList OldGUIDMap = null;
    /**
     * Translation tables filled by CalcBookNewIDs. OldID2NewIDArray[old] is the current ID of the
     * object with the same GUID, or 0 when that GUID no longer exists; NewID2OldIDArray holds the
     * reverse mapping.
     */
    ArrayList OldID2NewIDArray = new ArrayList();
    ArrayList NewID2OldIDArray = new ArrayList();


    /**
     * Default currency, float, date and time masks, public and set together by SetDefaultMasks.
     */
    public String CurrencyMsk = "";
    public String FloatMsk = "";
    public String DateMsk = "";
    public String TimeMsk = "";

    /**
     * Scroll settings changed through SetScrollMode. A real change of ScrollDir, ForceSnap or
     * OptimizeDOM sends RD3Change code 10, 11 or 12 in that order of fields.
     */
    public boolean ForceSnap = true;
    public boolean OptimizeDOM = false;
    public int ScrollDir = 0;

    /**
     * Set by the server-side InitBook, while IsApplet is set by the applet one.
     * SetSpanValueListItem reads both to decide whether item images are stored with
     * set_ServletImage or set_AppletImage.
     */
    boolean IsServlet = false; //running as servlet
    boolean IsApplet = false; //applet
    /**
     * Backing field of RD() and set_RD(). Every runtime setter that changes a value raises it.
     */
    boolean iRD = false;

    /**
     * Server constructor: links the parent and, when that parent has a Parent of its own, gives
     * the book the same MainFrm. With a null w the book keeps its default MainFrm.
     */
    public CIDREObj(com.melretor.is.OBook w) {
        ParentS = w;
        Book.Parent = this;
        if (w != null && w.Parent != null)
        {
            Book.MainFrm = w.Parent.MainFrm;
        }
    }
    /**
     * Applet constructor. ParentS stays null, so server-only notifications in the Fire_* methods
     * are skipped, and the methods that use ParentS without a null check cannot be called.
     */
    public CIDREObj(com.melretor.ia.OBook w) {
        ParentA = w;
        Book.Parent = this;
    }

    //======================= BOOK SERVER SIDE ============================
    public Object FindObjByID(int ObjID)
    {
        // Returns null for an ID past the end of the table. A negative ID reaches ArrayList.get
        // and throws IndexOutOfBoundsException.
        if (ObjID>ObjMap.size()-1) return null;
        return ObjMap.get(ObjID);
    }

    /**
     * Maps an ID from before the last rebuild to the current ID of the object with the same GUID.
     * Example: with OldID2NewIDArray [0, 0, 1], old ID 2 gives 1 and old ID 1 gives 0. The
     * accessors read 0 as "no such object" and answer with their default value.
     */
    public int GetOldID2NewID(int OldID)
    {
        // No translation happens until ResetBook has taken the old GUID snapshot and
        // CalcBookNewIDs has filled the table. So on a book that was never rebuilt, IDs come back
        // unchanged, and right after ResetBook, before CalcBookNewIDs, they also pass through.
        if (OldGUIDMap == null || OldID2NewIDArray.size() <= 0)
            return OldID;

        // Old IDs past the end of the table map to 0, the same answer a vanished object gets.
        if (OldID > OldID2NewIDArray.size()-1) return 0;

        return ((Integer)OldID2NewIDArray.get(OldID)).intValue();
    }

    /**
     * Reverse of GetOldID2NewID, from a current ID back to the ID the same object had before the
     * rebuild. It has the same pass-through rule and also gives 0 for IDs past the end.
     */
    public int GetNewID2OldID(int NewID)
    {
        if (OldGUIDMap == null || NewID2OldIDArray.size() <= 0)
            return NewID;

        if (NewID > NewID2OldIDArray.size()-1) return 0;

        return ((Integer)NewID2OldIDArray.get(NewID)).intValue();
    }

    
    /**
     * Empties every ID table and the book's page, template, report and image lists so that the
     * Init methods can rebuild the layout from scratch. The translation tables are replaced with
     * empty lists, so IDs pass through untranslated until CalcBookNewIDs runs.
     */
    public void ResetBook()
    {
        ObjMap.clear();
        // The old GUIDs are captured only on the first reset, because OldGUIDMap is never set back
        // to null. After several rebuilds, old IDs are therefore always those of the very first
        // layout.
        if ( OldGUIDMap==null){
            OldGUIDMap=new ArrayList(GUIDMap);
        }
        GUIDMap.clear();
        NameMap.clear();
        Code2IndexMap.clear();
        Index2CodeMap.clear();
        OldID2NewIDArray=new ArrayList();
        NewID2OldIDArray=new ArrayList();
        // Replacing the page list and clearing PrintingPage makes GetPageNumber and the refresh
        // methods see no page in preview until printing starts again.
        Book.PagesList=new ArrayList();
        Book.PE.PrintingPage=null;
        Book.MastroList=new ArrayList();
        Book.ReportsList=new ArrayList();
        Book.ImagesPath=new ArrayList();
    } 
    
    // matches the old object ids to the new ones through their GUIDs
    public void CalcBookNewIDs() {
        // Needs ResetBook to have run first, because OldGUIDMap starts null, and SetRTCGuid to
        // have refilled GUIDMap. Both tables are cleared, and because their sizes are then 0, the
        // fill loops pad each one with a 0 for every slot.
        OldID2NewIDArray.clear();
        for (int i = OldID2NewIDArray.size(); i < OldGUIDMap.size(); i++) {
            OldID2NewIDArray.add(new Integer(0));
        }
        NewID2OldIDArray.clear();
        for (int i = NewID2OldIDArray.size(); i < GUIDMap.size(); i++) {
            NewID2OldIDArray.add(new Integer(0));
        }
        int OldID, NewID;
        String Guid;
        // Example: OldGUIDMap [g0, gA, gB] and GUIDMap [g0, gB, gC] give OldID2NewIDArray [0, 0,
        // 1]. gA is gone, so old ID 1 maps to 0, and gB moved from slot 2 to slot 1, so
        // NewID2OldIDArray[1] becomes 2.
        for (OldID = 0; OldID < OldGUIDMap.size(); OldID++) {
            Guid = (String) OldGUIDMap.get(OldID);
            NewID = 0;
            // Each old GUID is found by a linear scan, so the cost grows with the product of the
            // two table sizes. A match at slot 0 leaves NewID at 0, the same value an unmatched
            // GUID gets, so the scan goes on in that case.
            for (int j = 0; j < GUIDMap.size() && NewID == 0; j++) {
                if (((String) GUIDMap.get(j)).equals(Guid)) {
                    NewID = j;
                }
            }
            OldID2NewIDArray.set(OldID, new Integer(NewID));
            // Slot 0 of the reverse table is written by every old ID that maps to 0 and keeps the
            // last one written.
            NewID2OldIDArray.set(NewID, new Integer(OldID));
        }        
    }    
    
    /**
     * Server-side setup: copies units, flags, name and the in-memory database into the book, loads
     * the server visual style list with the book as its Parent, and marks the object as a servlet
     * for SetSpanValueListItem.
     */
    public void InitBook(int UM,int Flags,String BookName,IMDBObj IMDB,com.melretor.is.VisAttrList VisualStyleList)
    {
        Book.UM = UM;
        Book.Flags = Flags;
        Book.Name = BookName;
        Book.IMDB = IMDB;
        Book.VisualStyleList.set_VisualStyleList(VisualStyleList);
        Book.VisualStyleList.Parent = Book;
        IsServlet = true;
    }

    /**
     * Applet-side version of InitBook that takes the applet style list type and marks the object
     * as an applet instead of a servlet.
     */
    public void InitBook(int UM, int Flags, String BookName, IMDBObj IMDB,com.melretor.ia.VisAttrList VisualStyleList)
    {
        Book.UM = UM;
        Book.Flags = Flags;
        Book.Name = BookName;
        Book.IMDB = IMDB;
        Book.VisualStyleList.set_VisualStyleList(VisualStyleList);
        Book.VisualStyleList.Parent = Book;
        // the applet has no DTT: a disabled one, as the book logs through it
        Book.DTTObj = new com.melretor.DTTEngine();
        IsApplet = true;
    }
    /**
     * Creates the GDI print engine for the given window handle and links it to the book. A zero
     * handle asks the applet parent to realize a preview window titled with the book name, so
     * ParentA must be set in that case.
     */
    public void InitGDI(int hWnd)
    {
        Book.PE = new CPEGDI(hWnd);
        Book.PE.Parent = Book;
        if (hWnd==0) ParentA.Realize(null, 1,"Book " + Book.Name+" preview");
        if ((Book.Flags & 0x200000) != 0);
    }

    /**
     * Creates the HTML print engine. SetSize and SetHTMLValidate cast Book.PE to CPEHTML, so they
     * need this engine to be in place.
     */
    public void InitHTML()
    {
        Book.PE = new CPEHTML();
        Book.PE.Parent = Book;
    }

    public int FrIndex()
    {
        return Book.FrIndex;
    }

    public void set_FrIndex(int newVal)
    {
        Book.FrIndex=newVal;
    }

    public void ProcessRequest(WebEntryPoint w, boolean flData)
    {
        Book.ProcessRequest( w, flData);
    }
    
    /**
     * Prints pages FromPage to ToPage. When a server book prints to destination 0 or 1 with RD3 on
     * and the client cache already holds ToPage, the page cache is put back to its state before
     * printing, and a level-3 message notes that the page will not be sent.
     */
    public void PrintBook(int FromPage, int ToPage)
    {
        boolean flRD3ClientHasThePage=false;
        try
        {
            if (Book.PrintDestination<=1 && ParentS != null && ParentS.MainFrm.ParamsObj().UseRD3 && ParentS.RD3PageCache.containsKey(new Integer(ToPage)))
                flRD3ClientHasThePage = true;
            // Copy of the cache as it was before printing. It is put back only in the case flagged
            // above; otherwise the cache keeps whatever printing left in it.
            Hashtable oldRD3PageCache = null;
            if (ParentS != null)
            {
                oldRD3PageCache = (Hashtable)ParentS.RD3PageCache.clone();
                oldRD3PageCache.putAll(ParentS.RD3PageCache);
            }
            Book.PrintPages(FromPage, ToPage);
            if (flRD3ClientHasThePage)
            {
                // Putting back the old cache keeps ToPage listed as present on the client side.
                ParentS.RD3PageCache = oldRD3PageCache;
                if (Book.DTTObj.Level > 0) Book.DTTObj.AddMsg(3, GetRTCGuid(0),570,"CIDREObj.PrintBook","Book "+ GetObjName(0) + ": the page " + ToPage + " is already available on client side -> skipping send");
            }
        }
        catch (Exception ex)
        {
            // Errors are logged at level 1 with the exception message and rethrown wrapped in
            // RuntimeException, so callers see an unchecked exception whatever the cause was.
            if (Book.DTTObj.Level > 0) Book.DTTObj.AddMsg(1, GetRTCGuid(0),423,"CIDREObj.PrintBook","Book "+ GetObjName(0) + ": Error while printing book (Msg = "+ex.getMessage() + ")");
            throw new RuntimeException(ex);
        }
    }

    /**
     * Starts a multi-part PDF: forces the print destination to 3, replaces any earlier
     * multi-document engine with a new CPEPDF linked to the book, and opens its document. An empty
     * OutputFile keeps the engine's own file name, which CloseMultiPDF fills in when it is still
     * empty.
     */
    public void OpenMultiPDF(String OutputFile)
    {
        if (Book.MultiplePE != null) Book.MultiplePE = null;
        if (Book.PrintDestination != 3) Book.PrintDestination = 3;
        Book.MultiplePE = new com.melretor.idre.CPEPDF();
        Book.MultiplePE.Parent = Book;
        if (OutputFile.length()!=0) ((CPEPDF)Book.MultiplePE).PDFFileName = OutputFile;
        Book.MultiplePE.StartDocument();
    }
    /**
     * Closes the document opened by OpenMultiPDF and returns the book's web file name with
     * backslashes turned into slashes. It returns an empty string when no multi-document is open.
     */
    public String CloseMultiPDF()
    {
        String PdfFileName;
        if (Book.MultiplePE!=null)
        {
            PdfFileName = ((CPEPDF)Book.MultiplePE).PDFFileName;
            if (PdfFileName.length() == 0)
            {
                // With no name given, random names of the form "PDF<n>.pdf" in the book's temp dir
                // are drawn until one is not an existing readable file. The chosen path is
                // registered with AddToTempFiles and handed to the engine before EndDocument
                // writes it.
                SecureRandom rnd = new SecureRandom();
                do
                {
                    String FileName = "PDF" + rnd.nextInt(Integer.MAX_VALUE) + ".pdf";
                    PdfFileName = Book.GetTempDir() + File.separator + FileName;
                } while ((new File(PdfFileName)).canRead()==true);
                Book.AddToTempFiles(PdfFileName);
                ((CPEPDF)Book.MultiplePE).PDFFileName = PdfFileName;
            }
            ((CPEPDF)Book.MultiplePE).EndDocument();
            // Clearing MultiplePE lets a later OpenMultiPDF start fresh and makes a second
            // CloseMultiPDF return an empty string.
            Book.MultiplePE = null;
            return GetWebFileName();
        }
        else return "";
    }

    /**
     * Applies the three scroll settings, sending one RD3Change for each setting whose value
     * actually changes, so calling it with the current values sends nothing. It needs ParentS
     * whenever a value changes.
     */
    public void SetScrollMode(int dir, boolean forcesnap, boolean optimize){
        if (dir!=ScrollDir){
            ScrollDir = dir;
            ParentS.RD3Change(10);
        }
        if (forcesnap!=ForceSnap){
            ForceSnap = forcesnap;
            ParentS.RD3Change(11);
        }
        if (optimize!=OptimizeDOM){
            OptimizeDOM = optimize;
            ParentS.RD3Change(12);
        }
    }
    /**
     * Resizes the HTML preview area. A 10-pixel margin is taken off each dimension and the rest is
     * converted to the book's units; example: 810x610 pixels becomes 800x600 before conversion.
     */
    public void SetSize(int PixWidth, int PixHeight)
    {
        int p;
        APage pg;
        Dimension PgSize = new Dimension(PixWidth-10,PixHeight-10);
        Book.ConvertFromPixelToPhysical(PgSize, Book.UM);
        // Nothing happens unless the converted size differs from the engine's current size, so
        // repeated calls with the same size cost nothing.
        if (((CPEHTML)Book.PE).Width != PgSize.width || ((CPEHTML)Book.PE).Height != PgSize.height)
        {
            ((CPEHTML)Book.PE).Width = PgSize.width;
            ((CPEHTML)Book.PE).Height = PgSize.height;
            // The whole book is refreshed at most once, as soon as any page has a FitMode other
            // than 1, as the log text states. The break stops the loop so the other pages do not
            // trigger more refreshes.
            for (p = 0; p < Book.PagesList.size(); p++)
            {
                pg = (APage) Book.PagesList.get(p);
                if (pg != null && pg.FitMode != 1)
                {
                    if (Book.DTTObj.Level > 0) Book.DTTObj.AddMsg(3, GetRTCGuid(0),424,"CIDREObj.SetSize","Book "+ GetObjName(0) + ": content size changed and page '"+GetObjName(pg.ParentMastro.MastroID)+"' has FitMode != NONE -> Refreshing book's content using new dimensions");
                    RefreshBook(1,-1);
                    break;
                }
            }

        }
    }
    public boolean IsPrinting()
    {
        return Book.IsPrinting;
    }

    public void set_IsPrinting(boolean newVal)
    {
        Book.IsPrinting=newVal;
    }

     public String PrinterName()
    {
        return Book.PrinterName;
    }

     public void set_PrinterName(String newVal)
    {
        Book.PrinterName=newVal;
    }

    public String OutputFileName()
    {
        return Book.OutputFileName;
    }

    public void set_OutputFileName(String newVal)
    {
        Book.OutputFileName=newVal;
        Book.AutoOutFileName=false;
    }
    /**
     * Example: "tmp\a.pdf" is returned as "tmp/a.pdf", the slash form used in URLs.
     */
    public String GetWebFileName()
    {
        return Book.WebFileName.replace('\\','/');
    }

    public String Bookmark()
    {
        return Book.Bookmark;
    }

    public void set_Bookmark(String newVal)
    {
        Book.Bookmark=newVal;
    }

    public int CacheSize()
    {
        return Book.CacheSize();
    }

    /**
     * Changes the cache size and notifies the parent with RD3Change(7) only when the value
     * actually differs; it needs ParentS in that case.
     */
    public void set_CacheSize(int newVal)
    {
        if (Book.CacheSize() != newVal){
            Book.set_CacheSize(newVal);
            ParentS.RD3Change(7);
        }
    }

    /**
     * Returns the fixed width in caller units. The book stores it in its internal unit and
     * converts it on the way out, so a value read back may differ in rounding from the one set.
     */
    public double FixedWidth()
    {
        return Book.ConvertFromInternalValue(Book.FixedWidth);
    }

    /**
     * Stores the width converted to the internal unit and always notifies the parent with
     * RD3Change(8), even when the value did not change. It needs ParentS.
     */
    public void set_FixedWidth(double newVal)
    {
        Book.FixedWidth=Book.ConvertToInternalValue(newVal);
        ParentS.RD3Change(8);
    }

    public double FixedHeight()
    {
        return Book.ConvertFromInternalValue(Book.FixedHeight);
    }

    /**
     * Height version of set_FixedWidth, notifying with RD3Change(9) on every call.
     */
    public void set_FixedHeight(double newVal)
    {
        Book.FixedHeight = Book.ConvertToInternalValue(newVal);
        ParentS.RD3Change(9);
    }

    

     //============================= BOOK =====================================
    public void RefreshBook(int FromPage, int ToPage)
    {
        // Refreshes the page range and, when a page was showing in preview, formats again from
        // page 1 up to that page so the preview can stay on it. The shown page number is read
        // before RefreshPages, because the refresh can clear it.
        int ActualPage = -1;
        if (Book.PE!=null && Book.PE.PrintingPage!=null) ActualPage = Book.PE.PrintingPage.PageNum;

        Book.RefreshPages(FromPage, ToPage);
        if (ActualPage != -1)
        {
            if (Book.DTTObj.Level > 0) Book.DTTObj.AddMsg(3, GetRTCGuid(0),425,"CIDREObj.RefreshBook","Book "+ GetObjName(0) + ": Book refresh done. The book was showing page "+ActualPage+" in preview -> Reformatting up to that page");
            Book.PrintPages(1, ActualPage);
            // If the book ends on a different page than before, the server parent is told to
            // delete ActualPage on the client side. If it ends with no page at all (number 0), the
            // RD flag and RD3 changes 4, 2 and 3 are raised.
            if (ParentS != null && GetPageNumber() != ActualPage)
                ParentS.RD3DeletePage = ActualPage; //we have to delete pages on client side
            if (GetPageNumber() == 0)
            {
                set_RD(true);
                if (ParentS != null)
                {
                    ParentS.RD3Change(4);
                    ParentS.RD3Change(2);
                    ParentS.RD3Change(3);
                }
            }
        }
    }

    /**
     * Runs again the queries of top-level reports only; sub-reports, those with a ParentBox, are
     * left out. Each query is refreshed without reprinting, then the book is refreshed once from
     * page 1 and only the page in preview, if any, is formatted again.
     */
    public void RefreshQuery()
    {
        int CurrPage;
        CReport rep;

        for (int s = 0; s < Book.ReportsList.size(); s++)
        {
            rep = (CReport) Book.ReportsList.get(s);
            if (rep.ParentBox == null) ReportRefreshQuery(rep.ReportID, false);
        }

        CurrPage=-1;
        // Needs a print engine; Book.PE is dereferenced here without a null check.
        if (Book.PE.PrintingPage!=null) CurrPage=Book.PE.PrintingPage.PageNum;

        Book.RefreshPages(1);
        if (CurrPage!=-1)
        {
            if (Book.DTTObj.Level > 0) Book.DTTObj.AddMsg(3, GetRTCGuid(0),569,"CIDREObj.RefreshQuery","Book "+ GetObjName(0) + ": The book was showing page "+CurrPage+" in preview -> Reformatting up to that page");
            Book.PrintPages(CurrPage, CurrPage);
        }
    }

    public String Render(WebEntryPoint w, PrintWriter RespWriter)
    {
        return Book.Render( w, RespWriter);
    }

    /**
     * Short form that does not force the modified state.
     */
    public void UpdateBook()
    {
        UpdateBook(false);
    }

    /**
     * Skips the update for a server book that is invisible, collapsed or not exposed, and marks it
     * WasHidden instead. This log call writes its message without checking the trace level first.
     */
    public void UpdateBook(boolean ForceModified)
    {
        if (ParentS!=null && (!ParentS.Visible || ParentS.Collapsed || !ParentS.Exposed()))
        {
            ParentS.WasHidden = true;
            Book.DTTObj.AddMsg(3, GetRTCGuid(0),72,"CIDREObj.UpdateBook","Book "+ GetObjName(0) + ": update not performed (the book is either invisible, collapsed or not exposed)");
            return;
        }

        Book.Update(ForceModified);
    }

    public String GetName()
    {
        return Book.Name;
    }

    /**
     * Bit 0x200000 of Book.Flags holds the hide-border setting.
     */
    public boolean HideBorder()
    {
        return (Book.Flags&0x200000)!=0;
    }

    /**
     * Sets or clears that bit; example with Flags 0x200001: false gives 0x000001. Only a real
     * change raises the RD flag and, on the server, RD3Change(5).
     */
    public void set_HideBorder(boolean newVal)
    {
        int Flags = Book.Flags;
        if (newVal) Flags|=0x200000; else Flags&=~0x200000;
        if (Book.Flags!=Flags){
            Book.Flags=Flags;
            set_RD(true);
            if (ParentS!=null) ParentS.RD3Change(5);
        }
    }

    /**
     * Sets or clears the bits of cmd in EnabledCommands. Example: EnabledCommands 0b0101, cmd
     * 0b0100 and st false give 0b0001. A change marks the caption for redraw and sends
     * RD3Change(6), which needs ParentS.
     */
    public void SetCommandEnabled(int cmd, boolean st)
    {
        int olde = Book.EnabledCommands;
        Book.EnabledCommands = (Book.EnabledCommands&~cmd)|(st?cmd:0);
        if (olde!=Book.EnabledCommands){
            ParentS.set_RDCaption(true);
            ParentS.RD3Change(6);
        }
    }

    /**
     * True when any bit of cmd is enabled, so a cmd with several bits is true as soon as one of
     * them is on.
     */
    public boolean IsCommandEnabled(int cmd)
    {
        return (Book.EnabledCommands&cmd)!=0;
    }

    public void SetZoom(int ZoomLevel)
    {
        // Zoom level is kept by the print engine, so both zoom methods need Book.PE to be set.
        Book.PE.SetZoomLevel( ZoomLevel);
    }

    public int GetZoom()
    {
        return Book.PE.ZoomLevel;
    }

    public int PrintDestination()
    {
        return Book.PrintDestination;
    }

    /**
     * Destination 4 is stored as 3. When the destination changes, pages are refreshed from page 1
     * before the new value is stored, so the refresh still runs under the old destination.
     */
    public void set_PrintDestination(int newVal)
    {
        if (newVal == 4) newVal=3;
        if (Book.PrintDestination!=newVal){
            Book.RefreshPages(1);
        }
        Book.PrintDestination=newVal;
    }

    public int GetTotalPagesNumber()
    {
        return Book.TotalPagesNumber;
    }

    public boolean GetTotalPagesNumberConf()
    {
        return Book.TotalPagesNumberConf;
    }

 
    
    /**
     * Creates a page template with the given layout, adds it to the book's template list and
     * stores it in ObjMap at MastroIdx. InitMastroBox then attaches boxes to it by that ID.
     */
    public void InitMastro(int MastroIdx,int PageType,int Width,int Height,int UM,int Orientation,int FitMode)
    {
        CMastro mastro = new CMastro();
        mastro.MastroID = MastroIdx;
        mastro.PageType = PageType;
        mastro.Width = Width;
        mastro.Height = Height;
        mastro.UM = UM;
        mastro.Orientation = Orientation;
        mastro.FitMode = FitMode;
        mastro.Parent = Book;

        Book.MastroList.add(mastro);
        IDREGlb.SetArraySize(ObjMap, MastroIdx + 1);
        ObjMap.set(MastroIdx, mastro);
    }
    /**
     * Short form with no colors (-1), no font modifiers and alignment 1.
     */
    public void InitMastroBox(int MastroIdx, int BoxIdx,int X,int Y,int Width,int Height,int Interline,int HorizResize,int VertResize,int VisAttrIdx,int Flags, int FontHeight, String ToolTip, int Stretch, int VisProp)
    {
        InitMastroBox(MastroIdx,BoxIdx,X,Y,Width,Height,Interline,HorizResize,VertResize,VisAttrIdx,Flags, FontHeight, ToolTip, Stretch, VisProp,   -1, -1, "", 1);
    }
    /**
     * Adds a box to the page template at MastroIdx, which must already exist. PSection stays null
     * for boxes on a page template, while InitReportBox sets it for section boxes.
     */
    public void InitMastroBox(int MastroIdx,int BoxIdx,int X,int Y,int Width,int Height,int Interline,int HorizResize,int VertResize,int VisAttrIdx,int Flags, int FontHeight, String ToolTip, int Stretch, int VisProp, int BackColor, int ForeColor, String FontMod, int Alignment)
    {
        CMastro mastro =  (CMastro) FindObjByID(MastroIdx);
        CRptBox box = new CRptBox();
        box.BoxID = BoxIdx;
        box.XPos = X;
        box.YPos = Y;
        box.Width = Width;
        box.Height = Height;
        box.Interline = Interline;
        box.HRsz = HorizResize;
        box.VRsz = VertResize;
        box.VisAttrIdx = VisAttrIdx;
        // FontHeight is narrowed to short, so values above 32767 wrap around.
        box.FontHeight=(short)FontHeight;
        box.InitFlags(Flags);
        box.ToolTip = ToolTip;
        box.Stretch = Stretch;
        box.VisProp = VisProp;
        box.SetBackColor( BackColor);
        box.SetForeColor( ForeColor);
        box.SetFontMod( FontMod);
        box.Alignment = Alignment;
        box.PMastro = mastro;
        box.PSection = null;
        
        mastro.BoxList.add(box);
        IDREGlb.SetArraySize(ObjMap, BoxIdx + 1);
        ObjMap.set(BoxIdx, box);
    }

    /**
     * Short form with no colors (-1) and empty font modifiers and mask.
     */
    public void InitBoxSpan(int BoxIdx,int SpanIdx,int VisAttrIdx,int DataType,int MaxLen,int Scale,int Flags, String ToolTip, String Text, int Stretch)
    {
        InitBoxSpan(BoxIdx, SpanIdx,VisAttrIdx, DataType, MaxLen, Scale, Flags, ToolTip, Text, Stretch , -1, -1, "", "");
    }
    /**
     * Adds a span to the box at BoxIdx, which must already exist. Colors and font modifiers left
     * at -1 or empty are taken from the box when the box has them, and an empty Mask leaves the
     * span's own default mask.
     */
    public void InitBoxSpan(int BoxIdx,int SpanIdx,int VisAttrIdx,int DataType,int MaxLen,int Scale,int Flags, String ToolTip, String Text, int Stretch , int BackColor, int ForeColor, String FontMod, String Mask)
    {
        CRptBox box =  (CRptBox) FindObjByID(BoxIdx);
        CRptSpan span = new CRptSpan();
        span.SpanID = SpanIdx;
        span.Text = Text;
        span.VisAttrIdx = VisAttrIdx;
        span.DataType = DataType;
        span.MaxLen = MaxLen;
        span.Scale = Scale;
        span.InitFlags( Flags);
        span.ToolTip = ToolTip;
        span.Stretch = Stretch;
        //apply eventual span-specific colors or set the Box ones
        if (BackColor != -1) span.BackColor = BackColor; else if (box.GetBackColor() != -1) span.BackColor = box.GetBackColor();
        // Example: ForeColor -1 with a box fore color of 255 gives the span 255; with both at -1
        // the span keeps its own default.
        if (ForeColor != -1) span.ForeColor = ForeColor; else if (box.GetForeColor() != -1) span.ForeColor = box.GetForeColor();
        if (! FontMod.equals("")) span.FontMod = FontMod; else if (box.GetFontMod().length() > 0) span.FontMod = box.GetFontMod();
        if (! Mask.equals("")) span.Mask = Mask;
        span.Parent = box ;
        box.SpanList.add(span);
        IDREGlb.SetArraySize(ObjMap, SpanIdx+1);
        ObjMap.set(SpanIdx, span);
    }

    /**
     * Creates a top-level report; ParentBox stays null until SetSubReportBox links it into a box.
     * The report has no data source until SetReportQuery or SetReportQueryDO runs.
     */
    public void InitReport(int RepIdx, int Flags)
    {
        CReport report = new CReport();
        report.ReportID = RepIdx;
        report.InitFlags( Flags);
        report.Parent =  Book;
        report.ParentBox = null;
        Book.ReportsList.add(report);
        IDREGlb.SetArraySize(ObjMap, RepIdx+1);
        ObjMap.set(RepIdx, report);
    }

    /**
     * Server-side data source setup. IMDBTable -1 selects a database source built from the
     * connection and SQL text, while any other value selects an in-memory table by index. The
     * source gets the report as Parent and the caller's iGuid.
     */
    public void  SetReportQuery(int ReportIdx,IDConnection Connection, int IMDBTable, String SQL, String iGuid)
    {
        CReport report = (CReport) FindObjByID(ReportIdx);
        CDSEBase NewDSE = null;
        if (IMDBTable==-1)
        {
            NewDSE = new CDSEDB();
            ((CDSEDB)NewDSE).ConnectionS = Connection;
            ((CDSEDB)NewDSE).SQLstr = SQL;
        }
        else
        {
            NewDSE = new CDSEIMDB();
            ((CDSEIMDB)NewDSE).IMDBTable = IMDBTable;
        }
        report.DSE = NewDSE;
        NewDSE.Parent = report;
        NewDSE.iGuid = iGuid;
    }

	/**
	 * Record count of the report's data source; 0 when the ID no longer maps or the report has no
	 * source.
	 */
	public int GetReportTotalRecords(int ReportIdx) {
		ReportIdx = GetOldID2NewID(ReportIdx);

		if (ReportIdx == 0) {
			return 0;
		}

		CReport report = (CReport) FindObjByID(ReportIdx);

		if (report.DSE != null) {
			return report.DSE.GetNumRecords();
		} else {
			return 0;
		}
	}

	/**
	 * Applet-side version of SetReportQuery that stores the remote connection. Unlike the server
	 * form it sets no iGuid.
	 */
	public void SetReportQuery(int ReportIdx, IDRemoteConnection Connection, int IMDBTable, String SQL) {
		CReport report = (CReport) FindObjByID(ReportIdx);
		CDSEBase NewDSE = null;

		if (IMDBTable == -1) {
			NewDSE = new CDSEDB();
			((CDSEDB) NewDSE).ConnectionA = Connection;
			((CDSEDB) NewDSE).SQLstr = SQL;
		} else {
			NewDSE = new CDSEIMDB();
			((CDSEIMDB) NewDSE).IMDBTable = IMDBTable;
		}

		report.DSE = NewDSE;
		NewDSE.Parent = report;
	}

	/**
	 * Gives the report a document-oriented source of the given document class. The column, sort
	 * and where-clause methods below cast report.DSE to CDSEDO, so this must run before them.
	 */
	public void SetReportQueryDO(int ReportIdx, String DocClass, boolean Master, String iGuid) {
		CDSEDO NewDSE = new CDSEDO();
		CReport report = (CReport) FindObjByID(ReportIdx);

		report.DSE = NewDSE;
		NewDSE.Parent = report;
		NewDSE.iGuid = iGuid;
		NewDSE.SetDocumentClass(DocClass);
		NewDSE.Master = Master;
	}

	public void AddReportQueryColumnDO(int ReportIdx, String ColName) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		((CDSEDO) report.DSE).AddQueryColumn(ColName);
	}

	public void AddReportOrderByColumnDO(int ReportIdx, int PropIdx) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		((CDSEDO) report.DSE).AddSortColumn(PropIdx);
	}

	/**
	 * Storing a new clause also resets WCOK, so a true value left from the previous clause is not
	 * carried over.
	 */
	public void SetReportWhereClauseDO(int ReportIdx, String WC) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		((CDSEDO) report.DSE).WC = WC;
		((CDSEDO) report.DSE).WCOK = false;
	}

	/**
	 * Only for document-oriented reports; other reports get log code 572 and are left unchanged.
	 * After the document is set, the query runs again, with reprinting only for top-level reports.
	 */
	public void set_ReportDocument(int ReportIdx, IDDocument doc) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		if (!(report.DSE instanceof CDSEDO)) {
			if (Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(0), 572, "CIDREObj.set_ReportDocument", "Report " + GetObjName(ReportIdx) + ": report is not DocumentOriented");
			}
			return;
		}
		((CDSEDO) report.DSE).SetQueryDocument(doc);
		ReportRefreshQuery(ReportIdx, report.ParentBox == null);
	}

	/**
	 * Returns null, with log code 572, when the report's source is not document-oriented.
	 */
	public IDDocument ReportDocument(int ReportIdx) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		if (!(report.DSE instanceof CDSEDO)) {
			if (Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(0), 572, "CIDREObj.ReportDocument", "Report " + GetObjName(ReportIdx) + ": report is not DocumentOriented");
			}
			return null;
		}
		return ((CDSEDO) report.DSE).GetDocument();
	}

	/**
	 * Collection version of set_ReportDocument, with the same type check, log code and refresh
	 * rule.
	 */
	public void set_ReportCollection(int ReportIdx, IDCollection col) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		if (!(report.DSE instanceof CDSEDO)) {
			if (Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(0), 572, "CIDREObj.set_ReportCollection", "Report " + GetObjName(ReportIdx) + ": report is not DocumentOriented");
			}
			return;
		}
		((CDSEDO) report.DSE).SetQueryCollection(col);
		ReportRefreshQuery(ReportIdx, report.ParentBox == null);
	}

	/**
	 * Returns the source's IDColl field directly, or null with log code 572 for reports that are
	 * not document-oriented.
	 */
	public IDCollection ReportCollection(int ReportIdx) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		if (!(report.DSE instanceof CDSEDO)) {
			if (Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(0), 572, "CIDREObj.ReportCollection", "Report " + GetObjName(ReportIdx) + ": report is not DocumentOriented");
			}
			return null;
		}
		return ((CDSEDO) report.DSE).IDColl;
	}

	/**
	 * Links a report into a box in both directions. RefreshQuery then skips the report, because
	 * its ParentBox is set.
	 */
	public void SetSubReportBox(int ReportIdx, int ParentBoxIdx) {
		CReport report = (CReport) FindObjByID(ReportIdx);
		CRptBox ParentBox = (CRptBox) FindObjByID(ParentBoxIdx);

		ParentBox.SubReport = report;
		report.ParentBox = ParentBox;
	}

	/**
	 * Reads the design-time report directly, without ID translation or formatting images.
	 */
	public boolean ReportFreezed(int ReportIdx) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		return report.Freezed;
	}

	public void set_ReportFreezed(int ReportIdx, boolean newVal) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		report.Freezed = newVal;
	}

	/**
	 * Creates a section of a report whose data source already exists. For SecType 3 or 5 the
	 * source registers DBFieldName as a group and returns its 0-based level, so a report without
	 * DSE throws NullPointerException here.
	 */
	public void InitSection(int ReportIdx, int SectionIdx, int Height, int NumCol, int ColSpace, int SecType, int VisAttrIdx, int Flags, String DBFieldName) {
		CReport report = (CReport) FindObjByID(ReportIdx);
		CSection sec = new CSection();

		sec.SectionID = SectionIdx;
		sec.Height = Height;
		sec.NumCol = NumCol;
		sec.ColSpace = ColSpace;
		sec.SectType = SecType;
		sec.VisAttrIdx = VisAttrIdx;
		sec.InitFlags(Flags);
		sec.DBFieldName = DBFieldName;

		if ((SecType == 3) || (SecType == 5)) {
			sec.GroupLevel = report.DSE.AddGroup(sec.DBFieldName);
		}

		sec.Parent = report;
		report.SectionsList.add(sec);
		IDREGlb.SetArraySize(ObjMap, SectionIdx + 1);
		ObjMap.set(SectionIdx, sec);
	}

	/**
	 * Registers the section's group again. When the report's ReInitGroups is set, the first call
	 * clears the flag and the group name list, so later calls rebuild the groups from scratch. The
	 * group is keyed on the section's own DBFieldName.
	 */
	public void AddReportGroup(int SectionIdx, String DBFieldName) {
		CSection sec = (CSection) FindObjByID(SectionIdx);

		if (sec.Parent.ReInitGroups) {
			sec.Parent.ReInitGroups = false;
			sec.Parent.DSE.GroupStringArray.clear();
		}
		sec.GroupLevel = sec.Parent.DSE.AddGroup(sec.DBFieldName);
	}

	/**
	 * Makes the section draw into a box. It must run before InitReportBox for that section,
	 * because the box takes its page template from RendersInto.
	 */
	public void SetSectionRendersInto(int SectionIdx, int ParentBoxIdx) {
		CSection section = (CSection) FindObjByID(SectionIdx);
		CRptBox ParentBox = (CRptBox) FindObjByID(ParentBoxIdx);

		section.RendersInto = ParentBox;
	}

	/**
	 * Short form with no colors (-1), no font modifiers and alignment 1.
	 */
	public void InitReportBox(int SectionIdx, int BoxIdx, int X, int Y, int Width, int Height, int Interline, int HorizResize, int VertResize, int VisAttrIdx, int Flags, int FontHeight, String ToolTip, int Stretch,
			int VisProp) {
		InitReportBox(SectionIdx, BoxIdx, X, Y, Width, Height, Interline, HorizResize, VertResize, VisAttrIdx, Flags, FontHeight, ToolTip, Stretch, VisProp, -1, -1, "", 1);
	}

	/**
	 * Adds a box to a section. PMastro comes from the box the section renders into, or stays null
	 * when SetSectionRendersInto was not called first.
	 */
	public void InitReportBox(int SectionIdx, int BoxIdx, int X, int Y, int Width, int Height, int Interline, int HorizResize, int VertResize, int VisAttrIdx, int Flags, int FontHeight, String ToolTip, int Stretch,
			int VisProp, int BackColor, int ForeColor, String FontMod, int Alignment) {
		CSection section = (CSection) FindObjByID(SectionIdx);
		CRptBox box = new CRptBox();

		box.BoxID = BoxIdx;
		box.XPos = X;
		box.YPos = Y;
		box.Width = Width;
		box.Height = Height;
		box.Interline = Interline;
		box.HRsz = HorizResize;
		box.VRsz = VertResize;
		box.VisAttrIdx = VisAttrIdx;
		box.FontHeight = (short) FontHeight;
		box.InitFlags(Flags);
		box.ToolTip = ToolTip;
		box.Stretch = Stretch;
		box.VisProp = VisProp;

		box.SetBackColor(BackColor);
		box.SetForeColor(ForeColor);
		box.SetFontMod(FontMod);
		box.Alignment = Alignment;

		box.PMastro = section.RendersInto != null ? section.RendersInto.PMastro : null;

		box.PSection = section;
		section.BoxList.add(box);
		IDREGlb.SetArraySize(ObjMap, BoxIdx + 1);
		ObjMap.set(BoxIdx, box);
	}

	/**
	 * Sets a box image by path. Paths are kept once each in Book.ImagesPath, and the box stores a
	 * 1-based index into that list, with 0 meaning no image.
	 */
	public void SetBoxImage(int BoxIdx, ImageIcon Image, String ImagePath) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0)
			return;

		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		ARptBox imgbox = null;
		int ImgIdx = 0;

		if (Book.FormattingObj != null) {
			imgbox = (ARptBox) Book.GetFormattingObj(box);
		}

		// Example: with ImagesPath ["a.png", "b.png"], path "b.png" gives index 2, "c.png" is
		// appended and gets 3, and an empty path gives 0.
		if (!ImagePath.equals("")) {
			ImgIdx = 0;
			for (int i = 0; i < Book.ImagesPath.size(); i++) {
				String Act = (String) Book.ImagesPath.get(i);

				if (Act.compareTo(ImagePath) == 0) {
					ImgIdx = i + 1;
					break;
				}
			}

			if (ImgIdx == 0) {
				Book.ImagesPath.add(ImagePath);
				ImgIdx = Book.ImagesPath.size();
			}
		}

		// The runtime image is tried first. A box outside the formatting object gets the
		// design-time index, and a box inside it without an image is left alone.
		if (imgbox != null) {
			// The index is compared as a short, the type ImageIdx holds.
			if (imgbox.ImageIdx != (short) ImgIdx) {
				AObjectChanged(imgbox);
				imgbox.ImageIdx = (short) ImgIdx;
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(box.BoxID), 426, "CIDREObj.SetBoxImage",
						"Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.ImageIdx = (short) ImgIdx;
		}
	}

	/**
	 * Chains two design-time boxes directly, with no ID translation; both IDs must be current box
	 * IDs.
	 */
	public void SetBoxNextBox(int BoxIdx, int NextBoxIdx) {
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		CRptBox nextbox = (CRptBox) FindObjByID(NextBoxIdx);

		box.NextBox = nextbox;
	}

	/**
	 * Attaches a graph and points its query at the report of the box's section, so the box must
	 * belong to a section; a page box has no PSection and throws NullPointerException.
	 */
	public void SetBoxGraph(int BoxIdx, AGraph g) {
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);

		box.SubGraph = g;
		box.SubGraph.QueryObj.ParentRep = box.PSection.Parent;
	}

	/**
	 * Appends a value-list item to a span. With a runtime image the item goes on the image's list
	 * and the shown value is recomputed; otherwise the design-time span gets it and is listed once
	 * in Book.ChangedObj.
	 */
	public void SetSpanValueListItem(int SpanIdx, String Name, String Description, IDVariant Value, Object Image, String ImagePath, int VisIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;

		CRptSpan span = (CRptSpan) FindObjByID(SpanIdx);
		CRptSpanValItem NewVal = new CRptSpanValItem();

		NewVal.Name = Name;
		NewVal.Value.set(Value);
		NewVal.Description = Description;
		NewVal.VisualStyle = VisIdx;

		// The image is stored in the form of the side the book was set up for by InitBook.
		if (IsServlet) {
			NewVal.Image.set_ServletImage(Image);
		}
		if (IsApplet) {
			NewVal.Image.set_AppletImage(Image);
		}
		NewVal.ImagePath = ImagePath;

		ARptSpan imgspan = null;

		if (Book.FormattingObj != null) {
			imgspan = (ARptSpan) Book.GetFormattingObj(span);
		}
		if (imgspan != null) {
			AObjectChanged(imgspan);
			if (imgspan.ValueList == null) {
				imgspan.ValueList = new ArrayList<CRptSpanValItem>();
			}
			imgspan.ValueList.add(NewVal);
			// SetNewValue runs only once the list is long enough for ValueSourceIdx; example:
			// ValueSourceIdx 2 triggers it when the list reaches 3 items.
			if (imgspan.ValueSourceIdx < imgspan.ValueList.size()) {
				imgspan.SetNewValue(imgspan.Value);
			}
			set_RD(true);
		} else if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 427, "CIDREObj.SetSpanValueListItem",
						"Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the object that fired the event -> Changing object's design time property");
			}
			if (span.ValueList == null) {
				span.ValueList = new ArrayList<CRptSpanValItem>();
			}
			span.ValueList.add(NewVal);
			// The contains check keeps the span listed only once, however many items are added.
			if (!Book.ChangedObj.contains(span)) {
				Book.ChangedObj.add(span);
			}
		}
	}

	/**
	 * Reads a field of the report's current record. When the source is closed or at end of file,
	 * an empty variant is returned and log code 428 is written.
	 */
	public IDVariant GetReportColumn(int ReportIdx, String FieldName) {
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return new IDVariant();

		CReport report = (CReport) FindObjByID(ReportIdx);
		int FldIdx = report.DSE.GetFldIdx(FieldName);

		IDVariant v = new IDVariant();

		if (report.DSE.IsOpen() && !report.DSE.IsEof()) {
			report.DSE.GetFieldValue(v, FldIdx);
		} else {
			if (Book.DTTObj.Level > 0)
				Book.DTTObj.AddMsg(2, GetRTCGuid(report.ReportID), 428, "CIDREObj.GetReportColumn", "Report " + GetObjName(report.ReportID)
						+ ": Report's DataSource is closed or in EOF -> Can't read report's column value");

			v.set(new IDVariant());
		}

		return v;
	}

	/**
	 * Computes an aggregate of FieldName at the section's group level through the report's data
	 * source. An ID that no longer maps gives an empty variant.
	 */
	public IDVariant GetAggrFunct(int FunctType, int SectionIdx, String FieldName) {
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return new IDVariant();

		CSection section = (CSection) FindObjByID(SectionIdx);
		IDVariant Value = new IDVariant();

		section.Parent.DSE.GetAggrFunct(FunctType, section.GroupLevel, FieldName, Value);

		return Value;
	}

	/**
	 * The page being formatted takes precedence over the page in preview; the result is 0 when
	 * there is neither.
	 */
	public int GetPageNumber() {
		int NumPage = 0;

		if (Book.FormattingPage != null) {
			NumPage = Book.FormattingPage.PageNum;
		} else if (Book.PE.PrintingPage != null) {
			NumPage = Book.PE.PrintingPage.PageNum;
		}

		return NumPage;
	}

	/*
	 * Returns the page number of the last cached page, or 0 when no page is cached.
	 */
	public int GetLastCachedPage() {
		APage LastPage = Book.GetLastCachedPage();

		if (LastPage != null) {
			return LastPage.PageNum;
		} else {
			return 0;
		}
	}

	/**
	 * Rectangle value of a page template. There is no IsChildOfFormattingObj test here, so when no
	 * image is found the design value is always returned, with log 573 during an event.
	 */
	public double MastroRect(int MastroIdx, int RectIdx) {
		MastroIdx = GetOldID2NewID(MastroIdx);

		if (MastroIdx == 0) {
			return 0;
		}

		CMastro mastro = (CMastro) FindObjByID(MastroIdx);
		APage imgmastro = null;

		if (Book.FormattingObj != null) {
			imgmastro = (APage) Book.GetFormattingObj(mastro);
		}
		if (imgmastro != null) {
			return imgmastro.GetRect(RectIdx);
		} else {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(mastro.MastroID), 573, "CIDREObj.MastroRect",
						"Page " + GetObjName(mastro.MastroID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return mastro.GetRect(RectIdx);
		}
	}

	/**
	 * Writes a page rectangle value to the runtime page while it is being formatted, otherwise to
	 * the template. Neither path calls AObjectChanged or set_RD.
	 */
	public void set_MastroRect(int MastroIdx, int RectIdx, double newVal) {
		MastroIdx = GetOldID2NewID(MastroIdx);

		if (MastroIdx == 0) {
			return;
		}

		CMastro mastro = (CMastro) FindObjByID(MastroIdx);
		APage imgmastro = null;

		if (Book.FormattingObj != null) {
			imgmastro = (APage) Book.GetFormattingObj(mastro);
		}
		if (imgmastro != null) {
			imgmastro.SetRect(RectIdx, newVal);
		} else {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(mastro.MastroID), 429, "CIDREObj.set_MastroRect",
						"Page " + GetObjName(mastro.MastroID)
								+ ": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
			}
			mastro.SetRect(RectIdx, newVal);
		}
	}

	/**
	 * Same lookup as MastroRect, for Orientation; 0 when the ID no longer maps.
	 */
	public int MastroOrientation(int MastroIdx) {
		MastroIdx = GetOldID2NewID(MastroIdx);

		if (MastroIdx == 0) {
			return 0;
		}

		CMastro mastro = (CMastro) FindObjByID(MastroIdx);
		APage imgmastro = null;

		if (Book.FormattingObj != null) {
			imgmastro = (APage) Book.GetFormattingObj(mastro);
		}
		if (imgmastro != null) {
			return imgmastro.Orientation;
		} else {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(mastro.MastroID), 574, "CIDREObj.MastroOrientation",
						"Page " + GetObjName(mastro.MastroID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return mastro.Orientation;
		}
	}

	/**
	 * Same write rule as set_MastroRect, for Orientation, with log code 430 for a design-time
	 * write during an event.
	 */
	public void set_MastroOrientation(int MastroIdx, int newVal) {
		MastroIdx = GetOldID2NewID(MastroIdx);

		if (MastroIdx == 0) {
			return;
		}

		CMastro mastro = (CMastro) FindObjByID(MastroIdx);
		APage imgmastro = null;

		if (Book.FormattingObj != null) {
			imgmastro = (APage) Book.GetFormattingObj(mastro);
		}
		if (imgmastro != null) {
			imgmastro.Orientation = newVal;
		} else {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(mastro.MastroID), 430, "CIDREObj.set_MastroOrientation",
						"Page " + GetObjName(mastro.MastroID)
								+ ": Changing properties while a formatting event is firing but the object is not inside the object that fired the event -> Changing object's design time property");
			}
			mastro.Orientation = newVal;
		}
	}

	/**
	 * Same lookup as MastroRect, for FitMode. SetSize relies on this value, because any page with
	 * FitMode other than 1 triggers a full refresh there.
	 */
	public int MastroFitMode(int MastroIdx) {
		MastroIdx = GetOldID2NewID(MastroIdx);

		if (MastroIdx == 0) {
			return 0;
		}

		CMastro mastro = (CMastro) FindObjByID(MastroIdx);
		APage imgmastro = null;

		if (Book.FormattingObj != null) {
			imgmastro = (APage) Book.GetFormattingObj(mastro);
		}
		if (imgmastro != null) {
			return imgmastro.FitMode;
		} else {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(mastro.MastroID), 575, "CIDREObj.MastroFitMode",
						"Page " + GetObjName(mastro.MastroID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return mastro.FitMode;
		}
	}

	/**
	 * Same write rule as set_MastroRect, for FitMode, with log code 431.
	 */
	public void set_MastroFitMode(int MastroIdx, int newVal) {
		MastroIdx = GetOldID2NewID(MastroIdx);

		if (MastroIdx == 0) {
			return;
		}

		CMastro mastro = (CMastro) FindObjByID(MastroIdx);
		APage imgmastro = null;

		if (Book.FormattingObj != null) {
			imgmastro = (APage) Book.GetFormattingObj(mastro);
		}
		if (imgmastro != null) {
			imgmastro.FitMode = newVal;
		} else {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(mastro.MastroID), 431, "CIDREObj.set_MastroFitMode",
						"Page " + GetObjName(mastro.MastroID)
								+ ": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
			}
			mastro.FitMode = newVal;
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	//Rects
	public double BoxRect(int BoxIdx, int RectIdx) {
		// Like the other Box accessors, first resolves the caller's ID through GetOldID2NewID and
		// returns 0 when it no longer maps. During a formatting event Book.GetFormattingObj gives
		// the runtime ARptBox, whose rectangle is read; otherwise the design-time value is
		// returned, with log 576 when an event is active and tracing is on.
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return 0; 
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		// Runtime image of the box while a formatting event is firing
		ARptBox imgbox = null;
		// GetFormattingObj is called only while some object is being formatted, so outside events
		// imgbox stays null.
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);

		if (imgbox != null) {
			return imgbox.GetRect(RectIdx);
		}
		// A box inside the object being formatted but without an image of its own gets 0 instead
		// of its design value.
		if (!Book.IsChildOfFormattingObj(box) ) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 576, "CIDREObj.BoxRect", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.GetRect(RectIdx);
		}
		return 0;
	}
	
	/**
	 * Write version of BoxRect. With a runtime image, a different value first goes through
	 * AObjectChanged so the copy before the change is kept, then it is written and set_RD(true) is
	 * raised; an equal value changes nothing. Outside the formatting object the design rectangle
	 * is changed instead.
	 */
	public void set_BoxRect(int BoxIdx, int RectIdx, double newVal) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return; 
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);

		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);

		if (imgbox != null) {
			// AObjectChanged must come before SetRect so the recorded copy holds the old
			// rectangle.
			if (imgbox.GetRect(RectIdx) != newVal) {
				AObjectChanged(imgbox);
				imgbox.SetRect(RectIdx, newVal);
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 432, "CIDREObj.set_BoxRect", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.SetRect(RectIdx, newVal);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	//Box properties
	public boolean BoxVisible(int BoxIdx) {
		// Same three-way lookup as BoxRect, on the visibility flag; false when the ID no longer
		// maps or the box is inside the formatting object without an image.
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return false;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		// Flag 65536 holds the visibility
		if (imgbox != null) {
			return imgbox.GetFlag(65536);
		}
		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 577, "CIDREObj.BoxVisible", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.GetFlag(65536);
		}
		return false;
	}
	
	/**
	 * Same write rule as set_BoxRect, for the visibility bit, with log code 433.
	 */
	public void set_BoxVisible(int BoxIdx, boolean newVal) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return; 
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			if (imgbox.GetFlag(65536) != newVal) {
				AObjectChanged(imgbox);
				imgbox.SetFlag(65536, newVal);
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 433, "CIDREObj.set_BoxVisible", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.SetFlag(65536, newVal);
		}
	}
	
	/**
	 * Interline read through the same lookup as BoxRect, 0 by default, log 578.
	 */
	public int BoxInterline(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return 0;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			return imgbox.Interline;
		}
		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 578, "CIDREObj.BoxInterline", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.Interline;
		}
		return 0;
	}
	
	/**
	 * Writes Interline under the set_BoxRect rule. An equal value leaves RD and the RD3 snapshot
	 * untouched.
	 */
	public void set_BoxInterline(int BoxIdx, int newVal) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		
		if (BoxIdx == 0) return; 
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);

		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			if (imgbox.Interline != newVal) {
				AObjectChanged(imgbox);
				imgbox.Interline = newVal;
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg(  2, GetRTCGuid(box.BoxID), 434, "CIDREObj.set_BoxInterline", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.Interline = newVal;
		}
	}
	
	/**
	 * Visual style index; 0 when the ID no longer maps or when a box inside the formatting object
	 * has no image.
	 */
	public int BoxVisualStyle(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return 0;
		
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);

		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			return imgbox.VisAttrIdx;
		}

		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 579, "CIDREObj.BoxVisualStyle", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.VisAttrIdx;
		}
		return 0;
	}
	
	/**
	 * The runtime style is compared and set as a short, while the design-time call gets the int. A
	 * runtime value equal to newVal after narrowing counts as unchanged.
	 */
	public void set_BoxVisualStyle(int BoxIdx, int newVal) {
			BoxIdx = GetOldID2NewID(BoxIdx);
			if (BoxIdx == 0) return; 
			
			CRptBox box = (CRptBox) FindObjByID(BoxIdx);

			ARptBox imgbox = null;
			if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
			
			if (imgbox != null) {
				if (imgbox.VisAttrIdx != (short)newVal) {
					AObjectChanged(imgbox);
					imgbox.SetVisualStyle((short)newVal);
					set_RD(true);
				}
			} else if (!Book.IsChildOfFormattingObj(box)) {
				if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
					Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 435, "CIDREObj.set_BoxVisualStyle", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				}
				box.SetVisualStyle(newVal);
			}
		}
	
	/**
	 * Tooltip text; empty string by default, log 580 for a design-time read during an event.
	 */
	public String BoxToolTip(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return "";
		
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);

		if (imgbox != null) {
			return imgbox.ToolTip;
		}
		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 580, "CIDREObj.BoxToolTip", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.ToolTip;
		}
		return "";
	}
	
	/**
	 * The image's ToolTip must be non-null, because equals is called on it; a null newVal counts
	 * as a change.
	 */
	public void set_BoxToolTip(int BoxIdx, String newVal) {
			BoxIdx = GetOldID2NewID(BoxIdx);
			if (BoxIdx == 0) return; 
			
			CRptBox box = (CRptBox) FindObjByID(BoxIdx);
			
			ARptBox imgbox = null;
			if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);

			if (imgbox != null) {
				if (!imgbox.ToolTip.equals(newVal)) {
					AObjectChanged(imgbox);
					imgbox.ToolTip = newVal;
					set_RD(true);
				}
			} else if (!Book.IsChildOfFormattingObj(box)) {
				if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
					Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 436, "CIDREObj.set_BoxToolTip", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				}
				box.ToolTip = newVal;
			}
		}
	
	/**
	 * Tests flag bit FlagIdx of the box, runtime or design as chosen in BoxRect; false by default.
	 */
	public boolean BoxFlag(int BoxIdx, int FlagIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return false;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			return imgbox.GetFlag(FlagIdx);
		}

		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 581, "CIDREObj.BoxFlag", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.GetFlag(FlagIdx);
		}
		
		return false;
	}
		
	/**
	 * Sets one flag bit; FlagIdx is the bit value itself, as with 65536 for visibility. Log code
	 * 437 marks a design-time write during an event.
	 */
	public void set_BoxFlag(int BoxIdx, int FlagIdx, boolean newVal) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return; 
		
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			if (imgbox.GetFlag(FlagIdx) != newVal) {
				AObjectChanged(imgbox);
				imgbox.SetFlag(FlagIdx, newVal);
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 437, "CIDREObj.set_BoxFlag", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.SetFlag(FlagIdx, newVal);
		}
	}
	
	/**
	 * Stretch value, with -1 as the default when nothing can be read.
	 */
	public int BoxStretch(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return -1;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);

		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			return imgbox.Stretch;
		}
		if (!Book.IsChildOfFormattingObj(box)) {	
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 582, "CIDREObj.BoxStretch", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.Stretch;
		}
		return -1;
	}
	
	/**
	 * Same write rule as set_BoxRect, for Stretch, log 438.
	 */
	public void set_BoxStretch(int BoxIdx, int newVal) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return; 
		
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			if (imgbox.Stretch != newVal) {
				AObjectChanged(imgbox);
				imgbox.Stretch = newVal;
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 438, "CIDREObj.set_BoxStretch", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.Stretch = newVal;
		}
	}
	
	/**
	 * Rotation is stored as an int and returned as a double; -1 when nothing can be read.
	 */
	public double BoxRotation(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return -1;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			return imgbox.Rotation;
		}

		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 583, "CIDREObj.BoxRotation", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.Rotation;
		}
		return -1;
	}
	
	/**
	 * The cast to int truncates toward zero: 45.7 is stored as 45 and -10.9 as -10.
	 */
	public void set_BoxRotation(int BoxIdx, double newVal) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return; 
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			if (imgbox.Rotation != newVal) {
				AObjectChanged(imgbox);
				imgbox.Rotation = (int)newVal;
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 439, "CIDREObj.set_BoxRotation", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.Rotation = (int)newVal;
		}
	}
	
	/**
	 * Background color, -2 by default, so a missing box can be told apart from -1, the value the
	 * short InitMastroBox form passes for no color.
	 */
	public int BoxBackgroundColor(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return -2;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			return imgbox.GetBackColor();
		}

		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 584, "CIDREObj.BoxBackgroundColor", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.GetBackColor();
		}
		return -2;
	}

	/**
	 * Same write rule as set_BoxRect, for the background color, going through SetBackColor on both
	 * paths; log 464.
	 */
	public void set_BoxBackgroundColor(int BoxIdx, int newCol) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		if (imgbox != null) {
			if (imgbox.GetBackColor() != newCol) {
				AObjectChanged(imgbox);
				imgbox.SetBackColor(newCol);
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 464, "CIDREObj.set_BoxBackgroundColor", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.SetBackColor(newCol);
		}
	}

	/**
	 * Foreground color, -2 by default like BoxBackgroundColor; log 585.
	 */
	public int BoxForegroundColor(int BoxIdx) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return -2;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			return imgbox.GetForeColor();
		}

		if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 585, "CIDREObj.BoxForegroundColor", "Box " + GetObjName(box.BoxID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return box.GetForeColor();
		}
		return -2;
	}

	/**
	 * Same write rule for the foreground color through SetForeColor; log 473.
	 */
	public void set_BoxForegroundColor(int BoxIdx, int newCol) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0) return;
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		
		ARptBox imgbox = null;
		if (Book.FormattingObj != null) imgbox = (ARptBox)Book.GetFormattingObj(box);
		
		if (imgbox != null) {
			if (imgbox.GetForeColor() != newCol) {
				AObjectChanged(imgbox);
				imgbox.SetForeColor(newCol);
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if (Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg( 2, GetRTCGuid(box.BoxID), 473, "CIDREObj.set_BoxForegroundColor", "Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.SetForeColor(newCol);
		}
	}

   // Reads and writes a value to a box property. If we are inside a formatting event for this box read and write
   // to the attached ARptBox object, otherwise read and write from design time
   public int BoxAlignment( int BoxIdx )
   {
      // The default -1 covers both a stale ID and a box inside the formatting object that has no
      // image. Log code 586 marks a design-time read during an event.
      int Ret=-1;

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return -1;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.Alignment;
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret=-1;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                586, "CIDREObj.BoxAlignment",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=box.Alignment;
      }

      return Ret;
   }

   /**
    * Writes the alignment, with snapshot and RD on a real change; a box inside the formatting
    * object without an image is left unchanged.
    */
   public void set_BoxAlignment( int BoxIdx, int newVal )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         if ( imgbox.Alignment != newVal )
         {
            AObjectChanged( imgbox );
            imgbox.Alignment=newVal;
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( box ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                474, "CIDREObj.set_BoxAlignment",
                "Box "+GetObjName( box.BoxID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         box.Alignment=newVal;
      }
   }
   /**
    * Vertical alignment, read like BoxAlignment and using the same log code 586.
    */
   public int BoxVAlignment( int BoxIdx )
   {
      int Ret=-1;

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return -1;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.VAlignment;
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret=-1;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                586, "CIDREObj.BoxVAlignment",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=box.VAlignment;
      }

      return Ret;
   }
   /**
    * Same write rule as set_BoxAlignment, for VAlignment, also using log code 474.
    */
   public void set_BoxVAlignment( int BoxIdx, int newVal )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         if ( imgbox.VAlignment != newVal )
         {
            AObjectChanged( imgbox );
            imgbox.VAlignment=newVal;
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( box ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                474, "CIDREObj.set_BoxVAlignment",
                "Box "+GetObjName( box.BoxID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         box.VAlignment=newVal;
      }
   }

   /**
    * Font modifiers read through GetFontMod, empty by default; log 587.
    */
   public String BoxFontModifiers( int BoxIdx )
   {
      String Ret="";

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return "";
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.GetFontMod();
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret="";
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                587, "CIDREObj.BoxFontModifiers",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=box.GetFontMod();
      }

      return Ret;
   }
   /**
    * Compared with equals on the image's value, so a null newVal counts as a change and is passed
    * on to SetFontMod.
    */
   public void set_BoxFontModifiers( int BoxIdx, String newVal )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         if ( !imgbox.GetFontMod().equals( newVal ) )
         {
            AObjectChanged( imgbox );
            imgbox.SetFontMod( newVal );
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( box ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                475, "CIDREObj.set_BoxFontModifiers",
                "Box "+GetObjName( box.BoxID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         box.SetFontMod( newVal );
      }
   }

   /**
    * Sub-forms exist only on runtime images. Outside a formatting event, null is returned and log
    * 465 names the event that may read it: the section's Before/AfterFormatting for section boxes,
    * or the page's OnFormatting for page boxes.
    */
   public WebForm BoxSubForm( int BoxIdx )
   {
      WebForm Ret=null;

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return null;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.GetSubForm();
      else
      {
         if ( Book.DTTObj.Level > 0 )
         {
            if ( box.PSection != null )
               Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                   465, "CIDREObj.BoxSubForm",
                   "Box "+GetObjName( box.BoxID )+
                   ": The sub-form property can be read only inside BeforeFormatting or AfterFormatting of the section that contains this box" );
            else
               Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                   465, "CIDREObj.BoxSubForm",
                   "Box "+GetObjName( box.BoxID )+
                   ": The sub-form property can be read only inside OnFormatting event of the page that contains this box" );
         }
      }

      return Ret;
   }

   /**
    * Puts a form into the runtime box. It is refused with log 466 when the box already holds a
    * graph or a sub-report, and with log 467 outside a formatting event. Unlike the other setters
    * it calls neither AObjectChanged nor set_RD.
    */
   public void set_BoxSubForm( int BoxIdx, final WebForm f )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         if ( box.SubGraph != null )
         {
            if ( Book.DTTObj.Level > 0 )
               Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                   466, "CIDREObj.set_BoxSubForm", "Box "+GetObjName( box.BoxID )+": This box contains a graph thus you can't insert a form into it" );
         }
         else
         {
            if ( box.SubReport != null )
            {
               if ( Book.DTTObj.Level > 0 )
                  Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                      466, "CIDREObj.set_BoxSubForm", "Box "+GetObjName( box.BoxID )+": This box contains a sub-report thus you can't insert a form into it" );
            }
            else
            {
               // Identity test rather than equals, so only a different form object triggers
               // SetSubForm.
               if ( imgbox.SubForm != f )
                  imgbox.SetSubForm( f );
            }
         }
      }
      else
      {
         if ( Book.DTTObj.Level > 0 )
         {
            if ( box.PSection != null )
               Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                   467, "CIDREObj.set_BoxSubForm", "Box "+GetObjName( box.BoxID )+": SubForm can be set only inside BeforeFormatting or AfterFormatting of the section that contains this box" );
            else
               Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                   467, "CIDREObj.set_BoxSubForm", "Box "+GetObjName( box.BoxID )+": SubForm can be set only inside OnFormatting event of the page that contains this box" );
         }
      }
   }

   /**
    * Whole VisProp bit mask, -1 by default; the two-argument overload tests bits within it.
    */
   public int BoxVisProp( int BoxIdx )
   {
      int Ret=-1;

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return -1;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.VisProp;
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret=-1;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                588, "CIDREObj.BoxVisProp",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=box.VisProp;
      }

      return Ret;
   }
   /**
    * True when any bit of PropIdx is set in VisProp. Here the default is true, not false, for
    * stale IDs and for boxes with no image inside the formatting object.
    */
   public boolean BoxVisProp( int BoxIdx, int PropIdx )
   {
      boolean Ret=true;

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return true;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=( imgbox.VisProp & PropIdx ) != 0;
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret=true;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                588, "CIDREObj.BoxVisProp",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=( box.VisProp & PropIdx ) != 0;
      }

      return Ret;
   }
   /**
    * Sets or clears the PropIdx bits. Example: VisProp 0b1010, PropIdx 0b0010 and false give
    * 0b1000; true applied to 0b1000 gives 0b1010 back.
    */
   public void set_BoxVisProp( int BoxIdx, int PropIdx, boolean newVal )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         // The new mask is computed first, so an unchanged result skips the snapshot and the RD
         // flag.
         int newPropVal=( imgbox.VisProp & ~PropIdx ) | ( newVal ? PropIdx : 0 );
         if ( imgbox.VisProp != newPropVal )
         {
            AObjectChanged( imgbox );
            imgbox.VisProp=newPropVal;
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( box ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                439, "CIDREObj.set_BoxVisProp",
                "Box "+GetObjName( box.BoxID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         box.VisProp=( box.VisProp & ~PropIdx ) | ( newVal ? PropIdx : 0 );
      }
   }

   /**
    * Badge text, empty by default; log 589.
    */
   public String BoxBadge( int BoxIdx )
   {
      String Ret="";

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return "";
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.Badge;
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret="";
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                589, "CIDREObj.BoxBadge",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=box.Badge;
      }

      return Ret;
   }
   /**
    * Same write rule as set_BoxToolTip, for Badge, using log code 439.
    */
   public void set_BoxBadge( int BoxIdx, String newVal )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         if ( !imgbox.Badge.equals( newVal ) )
         {
            AObjectChanged( imgbox );
            imgbox.Badge=newVal;
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( box ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                439, "CIDREObj.set_BoxBadge",
                "Box "+GetObjName( box.BoxID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         box.Badge=newVal;
      }
   }

   /**
    * Class name text, empty by default; uses log code 589 like BoxBadge.
    */
   public String BoxClassName( int BoxIdx )
   {
      String Ret="";

      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return "";
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null ) Ret=imgbox.ClassName;
      else if ( Book.IsChildOfFormattingObj( box ) ) Ret="";
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                589, "CIDREObj.BoxClassName",
                "Box "+GetObjName( box.BoxID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=box.ClassName;
      }

      return Ret;
   }
   /**
    * Same write rule for ClassName; the image's ClassName must be non-null for the equals test.
    */
   public void set_BoxClassName( int BoxIdx, String newVal )
   {
      BoxIdx=GetOldID2NewID( BoxIdx );
      if ( BoxIdx == 0 ) return;
      CRptBox box=(CRptBox)FindObjByID( BoxIdx );

      // Try to get the Formatting object associated with this box
      ARptBox imgbox=null;
      if ( Book.FormattingObj != null )
         imgbox=(ARptBox)Book.GetFormattingObj( box );
      if ( imgbox != null )
      {
         if ( !imgbox.ClassName.equals( newVal ) )
         {
            AObjectChanged( imgbox );
            imgbox.ClassName=newVal;
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( box ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( box.BoxID ),
                439, "CIDREObj.set_BoxClassName",
                "Box "+GetObjName( box.BoxID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         box.ClassName=newVal;
      }
   }

   /**
    * Span version of the box lookups: the runtime ARptSpan while formatting, the design-time span
    * outside the formatting object, and empty text for a span inside it without an image; log 590.
    */
   public String SpanText( int SpanIdx )
   {
      String Ret="";

      SpanIdx=GetOldID2NewID( SpanIdx );
      if ( SpanIdx == 0 ) return "";
      CRptSpan span=(CRptSpan)FindObjByID( SpanIdx );

      // Try to get the Formatting object associated with this span
      ARptSpan imgspan=null;
      if ( Book.FormattingObj != null )
         imgspan=(ARptSpan)Book.GetFormattingObj( span );
      if ( imgspan != null ) Ret=imgspan.Text;
      else if ( Book.IsChildOfFormattingObj( span ) ) Ret="";
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( span.SpanID ),
                590, "CIDREObj.SpanText",
                "Box "+GetObjName( span.SpanID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=span.Text;
      }

      return Ret;
   }
   /**
    * Writes text under the same rule, taking the snapshot before the change; log 440.
    */
   public void set_SpanText( int SpanIdx, String newVal )
   {
      SpanIdx=GetOldID2NewID( SpanIdx );
      if ( SpanIdx == 0 ) return;
      CRptSpan span=(CRptSpan)FindObjByID( SpanIdx );

      // Try to get the Formatting object associated with this span
      ARptSpan imgspan=null;
      if ( Book.FormattingObj != null )
         imgspan=(ARptSpan)Book.GetFormattingObj( span );
      if ( imgspan != null )
      {
         if ( !imgspan.Text.equals( newVal ) )
         {
            AObjectChanged( imgspan );
            imgspan.Text=newVal;
            set_RD( true );
         }
      }
      else if ( Book.IsChildOfFormattingObj( span ) ) return;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( span.SpanID ),
                440, "CIDREObj.set_SpanText",
                "Span "+GetObjName( span.SpanID )+": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property" );
         }
         span.Text=newVal;
      }
   }

   /**
    * Value exists only on the runtime span. Outside an event, or with no image, a new empty
    * IDVariant is returned; otherwise the image's own IDVariant object is returned.
    */
   public IDVariant SpanValue( int SpanIdx )
   {
      IDVariant Ret=new IDVariant();

      SpanIdx=GetOldID2NewID( SpanIdx );
      if ( SpanIdx == 0 ) return Ret;
      CRptSpan span=(CRptSpan)FindObjByID( SpanIdx );

      // Try to get the Formatting object associated with this span
      if ( Book.FormattingObj != null )
      {
         ARptSpan imgspan=(ARptSpan)Book.GetFormattingObj( span );
         if ( imgspan != null ) Ret=imgspan.Value;
      }

      return Ret;
   }
   /**
    * Writes only to a runtime span, through SetNewValue. Outside a formatting event the call does
    * nothing and logs nothing.
    */
   public void set_SpanValue( int SpanIdx, IDVariant newVal )
   {
      SpanIdx=GetOldID2NewID( SpanIdx );
      if ( SpanIdx == 0 ) return;
      CRptSpan span=(CRptSpan)FindObjByID( SpanIdx );

      // Try to get the Formatting object associated with this span
      if ( Book.FormattingObj != null )
      {
         ARptSpan imgspan=(ARptSpan)Book.GetFormattingObj( span );
         if ( imgspan != null )
         {
            if ( !imgspan.Value.equals( newVal ) )
            {
               AObjectChanged( imgspan );
               imgspan.SetNewValue( newVal );
               set_RD( true );
            }
         }
      }
   }

   /**
    * Visibility flag read with the usual span lookup; false by default, log 591.
    */
   public boolean SpanVisible( int SpanIdx )
   {
      boolean Ret=false;

      SpanIdx=GetOldID2NewID( SpanIdx );
      if ( SpanIdx == 0 ) return false;
      CRptSpan span=(CRptSpan)FindObjByID( SpanIdx );

      // Try to get the Formatting object associated with this span
      ARptSpan imgspan=null;
      if ( Book.FormattingObj != null )
         imgspan=(ARptSpan)Book.GetFormattingObj( span );
      // 268435456 is the span's visibility flag
      if ( imgspan != null ) Ret=imgspan.GetFlag( 268435456 );
      else if ( Book.IsChildOfFormattingObj( span ) ) Ret=false;
      else
      {
         if ( Book.FormattingType != 0 &&
              Book.DTTObj.Level > 0 )
         {
            Book.DTTObj.AddMsg( 2, GetRTCGuid( span.SpanID ),
                591, "CIDREObj.SpanVisible",
                "Box "+GetObjName( span.SpanID )+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property" );
         }
         Ret=span.GetFlag( 268435456 );
      }

      return Ret;
   }

	/**
	 * Same write rule for the visibility bit. A span inside the formatting object with no image is
	 * left alone, and log 441 marks design-time writes during an event.
	 */
	public void set_SpanVisible(int SpanIdx, boolean newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (imgspan.GetFlag(268435456) != newVal) {
				AObjectChanged(imgspan);
				imgspan.SetFlag(268435456, newVal);
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 441,	"CIDREObj.set_SpanVisible", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.SetFlag(268435456, newVal);
	    	}
		}
	}

	/**
	 * Reads bit 536870912 of the span flags through the usual lookup; false by default.
	 */
	public boolean SpanEnabled(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return false;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.GetFlag(536870912);
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 592,	"CIDREObj.SpanEnabled", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.GetFlag(536870912);
		}
		return false;
	}

	/**
	 * Same write rule for bit 536870912, with log code 442.
	 */
	public void set_SpanEnabled(int SpanIdx, boolean newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (imgspan.GetFlag(536870912) != newVal) {
				AObjectChanged(imgspan);
				imgspan.SetFlag(536870912, newVal);
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 442,	"CIDREObj.set_SpanEnabled", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.SetFlag(536870912, newVal);
	    	}
		}
	}

	/**
	 * Reads bit 1073741824 of the span flags through the usual lookup; false by default.
	 */
	public boolean SpanActive(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return false;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.GetFlag(1073741824);
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 593,	"CIDREObj.SpanActive", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.GetFlag(1073741824);
		}
		return false;
	}

	/**
	 * Same write rule for bit 1073741824, with log code 443.
	 */
	public void set_SpanActive(int SpanIdx, boolean newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (imgspan.GetFlag(1073741824) != newVal) {
				AObjectChanged(imgspan);
				imgspan.SetFlag(1073741824, newVal);
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 443,	"CIDREObj.set_SpanActive", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.SetFlag(1073741824, newVal);
	    	}
		}
	}

	/**
	 * Style index, 0 by default; log 594.
	 */
	public int SpanVisualStyle(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return 0;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.VisAttrIdx;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 594,	"CIDREObj.SpanVisualStyle", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.VisAttrIdx;
		}
		return 0;
	}

	/**
	 * VisAttrIdx is narrowed to short, so the comparison and both stores use the short value of
	 * newVal.
	 */
	public void set_SpanVisualStyle(int SpanIdx, int newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (imgspan.VisAttrIdx != (short)newVal) {
				AObjectChanged(imgspan);
				imgspan.VisAttrIdx = (short)newVal;
				// Reapply the current value so it is refreshed with the new style
				if (imgspan.Value.Type != 0)
					imgspan.SetNewValue(imgspan.Value);
				// Set the style again after the value has been reapplied
				imgspan.VisAttrIdx = (short)newVal;
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 444,	"CIDREObj.set_SpanVisualStyle", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.VisAttrIdx = (short)newVal;
			}
		}
	}

	/**
	 * Tooltip text, empty by default; log 595.
	 */
	public String SpanToolTip(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return "";
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.ToolTip;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 595,	"CIDREObj.SpanToolTip", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.ToolTip;
		}
		return "";
	}

	/**
	 * Same write rule for ToolTip; the image's ToolTip must be non-null for the equals test.
	 */
	public void set_SpanToolTip(int SpanIdx, String newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (!imgspan.ToolTip.equals(newVal)) {
				AObjectChanged(imgspan);
				imgspan.ToolTip = newVal;
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 445,	"CIDREObj.set_SpanToolTip", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.ToolTip = newVal;
	    	}
		}
	}

	/**
	 * Stretch value, -1 by default; log 596.
	 */
	public int SpanStretch(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return -1;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.Stretch;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 596,	"CIDREObj.SpanStretch", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.Stretch;
		}
		return -1;
	}

	/**
	 * Same write rule for Stretch; log 446.
	 */
	public void set_SpanStretch(int SpanIdx, int newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (imgspan.Stretch != newVal) {
				AObjectChanged(imgspan);
				imgspan.Stretch = newVal;
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 446,	"CIDREObj.set_SpanStretch", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.Stretch = newVal;
	    	}
		}
	}

	/**
	 * Background color, -2 by default like the box version; log 597.
	 */
	public int SpanBackgroundColor(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return -2;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.BackColor;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 597,	"CIDREObj.SpanBackgroundColor", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.BackColor;
		}
		return -2;
	}

	/**
	 * Span colors are plain fields, set directly instead of through SetBackColor as on boxes; log
	 * 468.
	 */
	public void set_SpanBackgroundColor(int SpanIdx, int newCol) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
	    	if (imgspan.BackColor != newCol) {
	    		AObjectChanged(imgspan);
	        	imgspan.BackColor = newCol;
	        	set_RD(true);
	    	}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 468,	"CIDREObj.set_SpanBackgroundColor", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.BackColor = newCol;
	    	}
		}
	}

	/**
	 * Foreground color, -2 by default; log 598.
	 */
	public int SpanForegroundColor(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return -2;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.ForeColor;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 598,	"CIDREObj.SpanForegroundColor", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.ForeColor;
		}
		return -2;
	}

	/**
	 * Same write rule for ForeColor; log 469.
	 */
	public void set_SpanForegroundColor(int SpanIdx, int newCol) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
	    	if (imgspan.ForeColor != newCol) {
	    		AObjectChanged(imgspan);
	        	imgspan.ForeColor = newCol;
	        	set_RD(true);
	    	}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 469,	"CIDREObj.set_SpanForegroundColor", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.ForeColor = newCol;
	    	}
		}
	}

	/**
	 * Font modifiers, empty by default; log 599.
	 */
	public String SpanFontModifiers(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return "";
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.FontMod;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 599,	"CIDREObj.SpanFontModifiers", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.FontMod;
		}
		return "";
	}

	/**
	 * Same write rule for FontMod; log 470.
	 */
	public void set_SpanFontModifiers(int SpanIdx, String newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (!imgspan.FontMod.equals(newVal)) {
				AObjectChanged(imgspan);
				imgspan.FontMod = newVal;
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 470,	"CIDREObj.set_SpanFontModifiers", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.FontMod = newVal;
	    	}
		}
	}

	/**
	 * Display mask, empty by default; log 600.
	 */
	public String SpanMask(int SpanIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return "";
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null)
			return imgspan.Mask;
		if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 600,	"CIDREObj.SpanMask", "Box " + GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			return span.Mask;
		}
		return "";
	}

	/**
	 * Design-time writes only store the mask; only the runtime path applies the current value
	 * again under the new mask.
	 */
	public void set_SpanMask(int SpanIdx, String newVal) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0) {
			return;
		}
		ARptSpan imgspan = null;
		CRptSpan span = (CRptSpan)FindObjByID(SpanIdx);
		if (Book.FormattingObj != null)
			imgspan = (ARptSpan)Book.GetFormattingObj(span);
		if (imgspan != null) {
			if (!imgspan.Mask.equals(newVal)) {
				AObjectChanged(imgspan);
				imgspan.Mask = newVal;
				// Reapply the current value so it is refreshed with the new mask
				if (imgspan.Value.Type != 0)
					imgspan.SetNewValue(imgspan.Value);
				set_RD(true);
			}
		}
		else {
			if (!Book.IsChildOfFormattingObj(span)) {
				if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0))
					Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 471,	"CIDREObj.set_SpanMask", "Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
				span.Mask = newVal;
			}
		}
	}

    /**
     * Watermark text through the usual span lookup, empty by default; log 601.
     */
    public String SpanWatermark(int SpanIdx) {
      SpanIdx = this.GetOldID2NewID(SpanIdx);
        if(SpanIdx == 0) {
            return "";
        }
        CRptSpan span = (CRptSpan) this.FindObjByID(SpanIdx);
        ARptSpan imgspan = null;
        if(Book.FormattingObj != null) {
            imgspan = (ARptSpan) Book.GetFormattingObj(span);
        }
        if(imgspan != null) {
            return imgspan.Watermark;
        }
        if(!Book.IsChildOfFormattingObj(span)) {
            if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(span.SpanID), 601, "CIDREObj.SpanWatermark", "Box " + this.GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
            }
            return span.Watermark;
        }
        return "";
    }

    /**
     * Same write rule for Watermark; log 472.
     */
    public void set_SpanWatermark(int SpanIdx, String newVal) {
      SpanIdx = this.GetOldID2NewID(SpanIdx);
        if(SpanIdx == 0) {
            return;
        }
        CRptSpan span = (CRptSpan) this.FindObjByID(SpanIdx);
        ARptSpan imgspan = null;
        if(Book.FormattingObj != null) {
            imgspan = (ARptSpan) Book.GetFormattingObj(span);
        }
        if(imgspan != null) {
            if(!imgspan.Watermark.equals(newVal)) {
               this.AObjectChanged(imgspan);
                imgspan.Watermark = newVal;
                this.set_RD(true);
            }
        } else if(!Book.IsChildOfFormattingObj(span)) {
            if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(span.SpanID), 472, "CIDREObj.set_SpanWatermark", "Span " + this.GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
            }
            span.Watermark = newVal;
        }
    }

    /**
     * Class name through the usual span lookup, empty by default, using log code 601 like
     * SpanWatermark.
     */
    public String SpanClassName(int SpanIdx) {
      SpanIdx = this.GetOldID2NewID(SpanIdx);
        if(SpanIdx == 0) {
            return "";
        }
        CRptSpan span = (CRptSpan) this.FindObjByID(SpanIdx);
        ARptSpan imgspan = null;
        if(Book.FormattingObj != null) {
            imgspan = (ARptSpan) Book.GetFormattingObj(span);
        }
        if(imgspan != null) {
            return imgspan.ClassName;
        }
        if(!Book.IsChildOfFormattingObj(span)) {
            if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(span.SpanID), 601, "CIDREObj.SpanClassName", "Box " + this.GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
            }
            return span.ClassName;
        }
        return "";
    }

    /**
     * Same write rule for ClassName, using log code 472.
     */
    public void set_SpanClassName(int SpanIdx, String newVal) {
      SpanIdx = this.GetOldID2NewID(SpanIdx);
        if(SpanIdx == 0) {
            return;
        }
        CRptSpan span = (CRptSpan) this.FindObjByID(SpanIdx);
        ARptSpan imgspan = null;
        if(Book.FormattingObj != null) {
            imgspan = (ARptSpan) Book.GetFormattingObj(span);
        }
        if(imgspan != null) {
            if(!imgspan.ClassName.equals(newVal)) {
               this.AObjectChanged(imgspan);
                imgspan.ClassName = newVal;
                this.set_RD(true);
            }
        } else if(!Book.IsChildOfFormattingObj(span)) {
            if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(span.SpanID), 472, "CIDREObj.set_SpanClassName", "Span " + this.GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
            }
            span.ClassName = newVal;
        }
    }

    /**
     * Replaces the value list with a new empty one. On a runtime span the snapshot and the RD flag
     * are taken even when the list was already empty, since no comparison is made.
     */
    public void EmptySpanValueList(int SpanIdx) {
      SpanIdx = this.GetOldID2NewID(SpanIdx);
        if(SpanIdx == 0) {
            return;
        }
        CRptSpan span = (CRptSpan) this.FindObjByID(SpanIdx);
        ARptSpan imgspan = null;
        if(Book.FormattingObj != null) {
            imgspan = (ARptSpan) Book.GetFormattingObj(span);
        }
        if(imgspan != null) {
            this.AObjectChanged(imgspan);
            imgspan.ValueList = new ArrayList<>();
            this.set_RD(true);
        } else if(!Book.IsChildOfFormattingObj(span)) {
            if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(span.SpanID), 447, "CIDREObj.EmptySpanValueList", "Span " + this.GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
            }
            span.ValueList = new ArrayList<>();
        }
    }

    /**
     * Section height. FormattingType 1 reads the live ASectionState, types 3 and 4 the built
     * ASection. Other types, such as 2 set by ShowDragBox, or a missing image fall back to the
     * design value, with log 602 during any event.
     */
    public double SectionHeight(int SectionIdx) {
      SectionIdx = this.GetOldID2NewID(SectionIdx);
        if(SectionIdx == 0) {
            return 0;
        }
        CSection sec = (CSection) this.FindObjByID(SectionIdx);
        //Note: if inside a formatting event the method will return the height that the ObjectState would return
        if(Book.FormattingObj != null) {
            if(Book.FormattingType == 1) {
                ASectionState imgsec = (ASectionState) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    return imgsec.GetHeight();
                }
            } else if(Book.FormattingType == 3 || Book.FormattingType == 4) {
                ASection imgsec = (ASection) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    return imgsec.GetHeight();
                }
            }
        }
        if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
            Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 602, "CIDREObj.SectionHeight", "Section " + this.GetObjName(sec.SectionID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
        }
        return sec.GetHeight();
    }

    /**
     * Type 1 writes the state directly, without snapshot or RD; types 3 and 4 take the snapshot
     * and raise RD only on a real change. Otherwise the design height changes, with log 448 for
     * type 4 and 449 for other events.
     */
    public void set_SectionHeight(int SectionIdx, double newVal) {
      SectionIdx = this.GetOldID2NewID(SectionIdx);
        if(SectionIdx == 0) {
            return;
        }
        CSection sec = (CSection) this.FindObjByID(SectionIdx);
        if(Book.FormattingObj != null) {
            if(Book.FormattingType == 1) {
                // Change ObjectState
                ASectionState imgsec = (ASectionState) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    imgsec.SetHeight(newVal);
                    return;
                }
            } else if(Book.FormattingType == 3 || Book.FormattingType == 4) {
                // Change the Section
                ASection imgsec = (ASection) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    if(!(imgsec.GetHeight() == newVal)) {
                       this.AObjectChanged(imgsec);
                        imgsec.SetHeight(newVal);
                        this.set_RD(true);
                    }
                    return;
                }
            }
        }
        if(Book.DTTObj.Level > 0) {
            if(Book.FormattingObj != null && Book.FormattingType == 4) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 448, "CIDREObj.set_SectionHeight", "Section " + this.GetObjName(sec.SectionID) + ": Changing Height during AfterFormatting event is not allowed -> Changing section's design time property");
            } else if(Book.FormattingType != 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 449, "CIDREObj.set_SectionHeight", "Section " + this.GetObjName(sec.SectionID) + ": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
            }
        }
        // Change the Section
        sec.SetHeight(newVal);
    }

    /**
     * Visibility bit 65536, read through the same type switch as SectionHeight; false for a stale
     * ID.
     */
    public boolean SectionVisible(int SectionIdx) {
      SectionIdx = this.GetOldID2NewID(SectionIdx);
      if(SectionIdx == 0) {
          return false;
      }
        CSection sec = (CSection) this.FindObjByID(SectionIdx);
        //Note: if inside a formatting event the method will return the Visible that the ObjectState would return
        if(Book.FormattingObj != null) {
            if(Book.FormattingType == 1) {
                ASectionState imgsec = (ASectionState) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    return imgsec.GetFlag(65536);
                }
            } else if(Book.FormattingType == 3 || Book.FormattingType == 4) {
                ASection imgsec = (ASection) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    return imgsec.GetFlag(65536);
                }
            }
        }
        if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
            Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 603, "CIDREObj.SectionVisible", "Section " + this.GetObjName(sec.SectionID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
        }
        return sec.GetFlag(65536);
    }

    /**
     * Same write rule as set_SectionHeight, for the visibility bit; log 450 for type 4, 451
     * otherwise.
     */
    public void set_SectionVisible(int SectionIdx, boolean newVal) {
      SectionIdx = this.GetOldID2NewID(SectionIdx);
        if(SectionIdx == 0) {
            return;
        }
        CSection sec = (CSection) this.FindObjByID(SectionIdx);
        if(Book.FormattingObj != null) {
            if(Book.FormattingType == 1) {
                // Change ObjectState
                ASectionState imgsec = (ASectionState) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    imgsec.SetFlag(65536, newVal);
                    return;
                }
            } else if(Book.FormattingType == 3 || Book.FormattingType == 4) {
                // Change the Section
                ASection imgsec = (ASection) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    if(!(imgsec.GetFlag(65536) == (newVal))) {
                       this.AObjectChanged(imgsec);
                        imgsec.SetFlag(65536, newVal);
                        this.set_RD(true);
                    }
                    return;
                }
            }
        }
        if(Book.DTTObj.Level > 0) {
            if(Book.FormattingObj != null && Book.FormattingType == 4) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 450, "CIDREObj.set_SectionVisible", "Section " + this.GetObjName(sec.SectionID) + ": Changing Visibility during AfterFormatting event is not allowed -> Changing section's design time property");
            } else if(Book.FormattingType != 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 451, "CIDREObj.set_SectionVisible", "Section " + this.GetObjName(sec.SectionID) + ": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
            }
        }
        // Change the Section
        sec.SetFlag(65536, newVal);
    }

    /**
     * Show-children bit 8388608, read through the same type switch. Types 3 and 4 take separate
     * branches that read it the same way.
     */
    public boolean SectionShowChildren(int SectionIdx) {
      SectionIdx = this.GetOldID2NewID(SectionIdx);
        if(SectionIdx == 0) {
            return false;
        }
        CSection sec = (CSection) this.FindObjByID(SectionIdx);
        //Note: if inside a formatting event the method will return the ShowChildren flag that the ObjectState would return
        if(Book.FormattingObj != null) {
            if(Book.FormattingType == 1) { // As->ObjectState
            	ASectionState imgsecStat = (ASectionState) Book.GetFormattingObj(sec);
                if(imgsecStat != null) {
                    return imgsecStat.GetFlag(8388608);
                }
            } else if(Book.FormattingType == 3) { // As->BeforeFormatingSection
               ASection imgsec = (ASection) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    return imgsec.GetFlag(8388608);
                }
            } else if(Book.FormattingType == 4) {
                ASection imgsec = (ASection) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    return imgsec.GetFlag(8388608);
                }
            }
        }
        if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
            Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 604, "CIDREObj.SectionShowChildren", "Section " + this.GetObjName(sec.SectionID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
        }
        return sec.GetFlag(8388608);
	}

    /**
     * Changes the show-children bit and also keeps it in a PermSectionState stored in the report's
     * PermStatesList. Type 1 stores it for the current data position with PageNum -1. Type 3
     * stores it for this record's DSE position on the image's page, then formats the current page
     * again. Type 4 and all other cases change the design value.
     */
    public void set_SectionShowChildren(int SectionIdx, boolean newVal) {
      SectionIdx = this.GetOldID2NewID(SectionIdx);
        if(SectionIdx == 0) {
            return;
        }
        CSection sec = (CSection) this.FindObjByID(SectionIdx);
        if(Book.FormattingObj != null) {
            if(Book.FormattingType == 1) {
                // Change ObjectState
                ASectionState imgsecStat = (ASectionState) Book.GetFormattingObj(sec);
                if(imgsecStat != null) {
                    PSectionState NewPerm;

                    imgsecStat.SetFlag(8388608, newVal);
                    // An existing permanent state for this image is reused; otherwise one is
                    // created from the image's current flags.
                    NewPerm = sec.Parent.GetPermanentState(imgsecStat);
                    if(NewPerm == null) {
                        NewPerm                   = new PSectionState();
                        sec.Parent.PermStatesList.add(NewPerm);
                        NewPerm.SectionID         = sec.SectionID;
                        NewPerm.DSECurrentPosition = sec.Parent.DSE.GetCurrentPosition();
                        NewPerm.Flags             = imgsecStat.GetFlags();
                        NewPerm.PageNum           = -1; // Not located yet
                    }
                    NewPerm.SetFlag(8388608, newVal);
                    return;
                }
            }
            if(Book.FormattingType == 3) {
                // Change the Section
                ASection imgsec = (ASection) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    PSectionState NewPerm;

                    // The lookup key is the parent section's ID together with the DSE position of
                    // this record.
                    NewPerm = imgsec.ParentSection.Parent.GetPermanentState(imgsec.ParentSection.SectionID, imgsec.DSEPosition);
                    if(NewPerm == null) {
                        NewPerm                   = new PSectionState();
                        imgsec.ParentSection.Parent.PermStatesList.add(NewPerm);
                        NewPerm.SectionID         = imgsec.ParentSection.SectionID;
                        NewPerm.DSECurrentPosition = imgsec.DSEPosition;
                        NewPerm.Flags             = imgsec.GetFlags();
                        NewPerm.PageNum           = imgsec.Parent.PageNum;            // Located
                    }
                    NewPerm.SetFlag(8388608, newVal);
                    // Remove any other saved PermState
                    if(Book.PE.PrintingPage != null) {
                        int CurrPage = Book.PE.PrintingPage.PageNum;

                        // GH_PageNum, when set, replaces the printing page as the page to restart
                        // from.
                        if(NewPerm.GH_PageNum != -1) {
                            CurrPage = NewPerm.GH_PageNum;
                        }
                        // For a group header carrying flag 33554432, saved states of the same
                        // section and header position that are unplaced or on later pages are
                        // removed from every report's list.
                        if(sec.SectType == 3 && sec.GetFlag(33554432)) {
                            for(int r = 0; r < Book.ReportsList.size(); r++) {
                                CReport rep = (CReport) Book.ReportsList.get(r);
                                ListIterator pos = rep.PermStatesList.listIterator();
                                while(pos.hasNext()) {
                                    PSectionState ps = (PSectionState) pos.next();

                                    if((ps.PageNum == -1 || ps.PageNum > CurrPage) && ps.SectionID == sec.SectionID && ps.GH_DSECurrentPosition == NewPerm.GH_DSECurrentPosition) {
                                        pos.remove();
                                    }
                                }
                            }
                        }
                        // Refreshes from the chosen page and formats just that page again, so the
                        // preview shows the new state.
                        Book.RefreshPages(CurrPage);
                        Book.PrintPages(CurrPage, CurrPage);
                    }
                    return;
                }
            } else if(Book.FormattingType == 4) {
            }
        }
        if(Book.DTTObj.Level > 0) {
            if(Book.FormattingObj != null && Book.FormattingType == 4) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 452, "CIDREObj.set_SectionShowChildren", "Section " + this.GetObjName(sec.SectionID) + ": Changing ShowChildren flag during AfterFormatting event is not allowed -> Changing section's design time property");
            } else if(Book.FormattingType != 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 453, "CIDREObj.set_SectionShowChildren", "Section " + this.GetObjName(sec.SectionID) + ": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
            }
        }
        // Change the Section
        if(!(sec.GetFlag(8388608) == (newVal))) {
            // A design-time change removes every saved state of this section from all reports, so
            // no per-record state from before the change remains.
            sec.SetFlag(8388608, newVal);
            int r;
            for(r = 0; r < Book.ReportsList.size(); r++) {
                CReport rep = (CReport) Book.ReportsList.get(r);
                ListIterator pos = rep.PermStatesList.listIterator();
                while(pos.hasNext()) {
                    PSectionState ps = (PSectionState) pos.next();

                    if(ps.SectionID == sec.SectionID) {
                        pos.remove();
                    }
                }
            }
        }
    }

    /**
     * Any flag bit of the section, read through the same type switch as SectionHeight; false for a
     * stale ID, log 605.
     */
    public boolean SectionFlag(int SectionIdx, int FlagIdx) {
      SectionIdx = this.GetOldID2NewID(SectionIdx);
        if(SectionIdx == 0) {
            return false;
        }
        CSection sec = (CSection) this.FindObjByID(SectionIdx);
        //Note: if inside a formatting event the method will return the flag that the ObjectState would return
        if(Book.FormattingObj != null) {
            if(Book.FormattingType == 1) {
                ASectionState imgsec = (ASectionState) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    return imgsec.GetFlag(FlagIdx);
                }
            } else if(Book.FormattingType == 3 || Book.FormattingType == 4) {
                ASection imgsec = (ASection) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    return imgsec.GetFlag(FlagIdx);
                }
            }
        }
        if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
            Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 605, "CIDREObj.SectionFlag", "Section " + this.GetObjName(sec.SectionID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
        }
        return sec.GetFlag(FlagIdx);
    }

    /**
     * Same write rule as set_SectionHeight, for one flag bit, with log 454 for type 4 and 455
     * otherwise.
     */
    public void set_SectionFlag(int SectionIdx, int FlagIdx, boolean newVal) {
      SectionIdx = this.GetOldID2NewID(SectionIdx);
        if(SectionIdx == 0) {
            return;
        }
        CSection sec = (CSection) this.FindObjByID(SectionIdx);
        if(Book.FormattingObj != null) {
            if(Book.FormattingType == 1) {
                // Change ObjectState
                ASectionState imgsec = (ASectionState) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    imgsec.SetFlag(FlagIdx, newVal);
                    return;
                }
            } else if(Book.FormattingType == 3 || Book.FormattingType == 4) {
                // Change the Section
                ASection imgsec = (ASection) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    if(!(imgsec.GetFlag(FlagIdx) == (newVal))) {
                       this.AObjectChanged(imgsec);
                        imgsec.SetFlag(FlagIdx, newVal);
                        this.set_RD(true);
                    }
                    return;
                }
            }
        }
        if(Book.DTTObj.Level > 0) {
            if(Book.FormattingObj != null && Book.FormattingType == 4) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 454, "CIDREObj.set_SectionFlag", "Section " + this.GetObjName(sec.SectionID) + ": Changing flag during AfterFormatting event is not allowed -> Changing section's design time property");
            } else if(Book.FormattingType != 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 455, "CIDREObj.set_SectionFlag", "Section " + this.GetObjName(sec.SectionID) + ": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
            }
        }
        // Change the Section
        sec.SetFlag(FlagIdx, newVal);
    }

    /**
     * Visual style index through the same type switch; 0 for a stale ID, log 606.
     */
    public int SectionVisualStyle(int SectionIdx) {
      SectionIdx = this.GetOldID2NewID(SectionIdx);
      if(SectionIdx == 0) {
          return 0;
      }
        CSection sec = (CSection) this.FindObjByID(SectionIdx);
        //Note: if inside a formatting event the method will return the visual style that the ObjectState would return
        if(Book.FormattingObj != null) {
            if(Book.FormattingType == 1) {
                ASectionState imgsec = (ASectionState) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    return imgsec.VisAttrIdx;
                }
            } else if(Book.FormattingType == 3 || Book.FormattingType == 4) {
                ASection imgsec = (ASection) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    return imgsec.VisAttrIdx;
                }
            }
        }
        if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
            Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 606, "CIDREObj.SectionVisualStyle", "Section " + this.GetObjName(sec.SectionID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
        }
        return sec.VisAttrIdx;
    }

	public void set_SectionVisualStyle(int SectionIdx, int newVal)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Set property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
				{
					imgsec.VisAttrIdx = (int)newVal;
					return;
				}
			}
			else if (Book.FormattingType == 3 ||
				Book.FormattingType == 4)//Post image change
			{
				ASection imgsec = (ASection)Book.GetFormattingObj(sec);
				if (imgsec != null)
				{
					if (imgsec.VisAttrIdx != (int)newVal)//Check if this proprty is changing
					{
						AObjectChanged(imgsec);//Save change
						imgsec.VisAttrIdx = (int)newVal;
						set_RD(true);
					}
					return;
				}
			}
		}

		// Log 456 when an AfterFormatting event has no image for this section, 457 during any
		// other event; the design value is changed in both cases.
		if (Book.DTTObj.Level > 0)
		{
			if (Book.FormattingObj != null && Book.FormattingType == 4)//Post image change without obj
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 456, "CIDREObj.set_SectionVisualStyle", "Section "+GetObjName(sec.SectionID)+
					": Changing VisualStyle during AfterFormatting event is not allowed -> Changing section's design time property");
			else if (Book.FormattingType != 0)//Another live image change
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 457, "CIDREObj.set_SectionVisualStyle", "Section "+GetObjName(sec.SectionID)+
					": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
		}

		sec.VisAttrIdx = (int)newVal;//Set design time property
	}

	/**
	 * Returns the 1-based group level, while the stored GroupLevel is 0-based. Example: a stored 0
	 * gives 1. The same value is returned inside and outside formatting events.
	 */
	public int SectionGroupLevel(int SectionIdx)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return 0;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		if (Book.FormattingObj != null)
		{
		}

		return sec.GroupLevel + 1;
	}

	/**
	 * Moves a group section to another 1-based level. It is refused, with log 458, during any
	 * formatting event, and out-of-range levels are ignored without a message.
	 */
	public void set_SectionGroupLevel(int SectionIdx, int newVal)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		if (Book.FormattingObj != null)
		{
			//Changing GroupLevel not allowed while a formatting event is firing
			if (Book.DTTObj.Level > 0)
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 458, "CIDREObj.set_SectionGroupLevel", "Section "+GetObjName(sec.SectionID)+": Changing of GroupLevel property is not is not allowed during a formatting event -> Skipping operation");
			return;
		}

		if (sec.Parent.DSE.GroupArray.size() == 0 && sec.Parent.DSE.GroupStringArray.size() > 0)
		{//GroupArray not built yet -> build it from GroupStringArray
			sec.Parent.DSE.CreateGroups();
		}

		newVal--;//Change 1-BasedIndex value to 0-BasedIndex
		// Example: with 3 groups, newVal 3 becomes 2 and is accepted, while 4 becomes 3 and 0
		// becomes -1, both ignored.
		if (newVal < 0 || newVal >= sec.Parent.DSE.GroupArray.size())
			return;

		//Change GroupLevel property for sections
		if (sec.GroupLevel != newVal)
		{
			int oldGroupLevel = sec.GroupLevel;
			String oldGroupFieldName = (String)sec.Parent.DSE.GroupStringArray.get(oldGroupLevel);
			int oldFieldIdx = ((Integer)sec.Parent.DSE.GroupArray.get(oldGroupLevel)).intValue();

			// Example with groups [A, B, C] at levels 0 to 2, moving A's section to level 2:
			// another section grouped on A also goes to 2, B's sections drop from 1 to 0 and C's
			// from 2 to 1. Then A is removed from both group arrays and put back at index 2,
			// giving [B, C, A].
			for (int s = 0; s < sec.Parent.SectionsList.size(); s++)
			{
				CSection othersec = (CSection)sec.Parent.SectionsList.get(s);

				if ((othersec.SectType == 3 || othersec.SectType == 5) && othersec != sec)
				{
					if (othersec.DBFieldName.equals(sec.DBFieldName))
					{//Same grouping field -> same group level
						othersec.GroupLevel = newVal;
					}
					else
					{
						if (othersec.GroupLevel <= Math.max(sec.GroupLevel, newVal) &&
							othersec.GroupLevel >= Math.min(sec.GroupLevel, newVal))
						{
							if (newVal > sec.GroupLevel)//Moving section to deeper level -> group level of sections between this and the new group have to be lowered
								othersec.GroupLevel--;
							else//Moving section to higher level -> sections between this and the old group level have to get higher group level
								othersec.GroupLevel++;
						}
					}
				}
			}

			sec.GroupLevel = newVal;

			//GroupStringArray and GroupArray have to be updated
			sec.Parent.DSE.GroupStringArray.remove(oldGroupLevel);
			sec.Parent.DSE.GroupArray.remove(oldGroupLevel);
			sec.Parent.DSE.GroupStringArray.add(newVal, oldGroupFieldName);
			sec.Parent.DSE.GroupArray.add(newVal, new Integer(oldFieldIdx));

			//Reorder sections according to group levels
			for (int s = 0; s < sec.Parent.SectionsList.size(); s++)
			{
				// Group headers (type 3) are swapped until their levels increase in list order;
				// each swap restarts the scan from the start through s = -1, then break.
				CSection sec1 = (CSection)sec.Parent.SectionsList.get(s);
				if (sec1.SectType == 3)
				{
					for (int s2 = s; s2 < sec.Parent.SectionsList.size(); s2++)
					{
						CSection sec2 = (CSection)sec.Parent.SectionsList.get(s2);
						if (sec2.SectType == 3)
						{
							if (sec1.GroupLevel > sec2.GroupLevel)
							{//Swap sections
								sec.Parent.SectionsList.set(s, sec2);
								sec.Parent.SectionsList.set(s2, sec1);
								s = -1;
								break;
							}
						}
					}
				}
			}

			//Reorder sections according to group levels
			for (int s = 0; s < sec.Parent.SectionsList.size(); s++)
			{
				// Group footers (type 5) are ordered the other way, with the highest level first,
				// using the same swap-and-restart loop.
				CSection sec1 = (CSection)sec.Parent.SectionsList.get(s);
				if (sec1.SectType == 5)
				{
					for (int s2 = s; s2 < sec.Parent.SectionsList.size(); s2++)
					{
						CSection sec2 = (CSection)sec.Parent.SectionsList.get(s2);
						if (sec2.SectType == 5)
						{
							if (sec1.GroupLevel < sec2.GroupLevel)
							{//Swap sections
								sec.Parent.SectionsList.set(s, sec2);
								sec.Parent.SectionsList.set(s2, sec1);
								s = -1;
								break;
							}
						}
					}
				}
			}

			// OrderGroups runs last, after both group arrays and the section list are updated.
			sec.Parent.DSE.OrderGroups();
		}
	}

	/**
	 * Column count, returned as long. Types 1, 3 and 4 read the image; otherwise the design value
	 * is returned, with log 607 during an event.
	 */
	public long SectionColumns(int SectionIdx)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return 0;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Get property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.NumCol;
			}
			else if (Book.FormattingType == 3 ||
				Book.FormattingType == 4)
			{
				ASection imgsec = (ASection)Book.GetFormattingObj(sec);
				if (imgsec != null)//Post image change
					return imgsec.NumCol;
			}
		}

		if (Book.FormattingType != 0)//Another live image change
		{
			if (Book.DTTObj.Level > 0)
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 607, "CIDREObj.SectionColumns", "Section "+GetObjName(sec.SectionID)+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
		}

		return sec.NumCol;
	}

	/**
	 * Only type 1 writes the live state. During types 3 and 4 the design value is changed instead,
	 * with log 459 for type 4 and 460 otherwise.
	 */
	public void set_SectionColumns(int SectionIdx, int newVal)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Set property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = null;
				imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
				{
					imgsec.NumCol = (int)newVal;
					return;
				}
			}
			else if (Book.FormattingType == 4 ||
				Book.FormattingType == 3)
			{
			}
		}

		if (Book.DTTObj.Level > 0)
		{
			if (Book.FormattingObj != null && Book.FormattingType == 4)//Post image change without obj
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 459, "CIDREObj.set_SectionColumns", "Section "+GetObjName(sec.SectionID)+
					": Changing ColumnNumber during AfterFormatting event is not allowed -> Changing section's design time property");
			else if (Book.FormattingType != 0)//Another live image change
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 460, "CIDREObj.set_SectionColumns", "Section "+GetObjName(sec.SectionID)+
					": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
		}

		sec.NumCol = (int)newVal;
	}

	/**
	 * Column spacing through the same type switch; 0.0 for a stale ID, log 608.
	 */
	public double SectionColSpace(int SectionIdx)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return 0.0;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Get property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.GetColSpace();
			}
			else if (Book.FormattingType == 3 ||
				Book.FormattingType == 4)//Post image change
			{
				ASection imgsec = (ASection)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.GetColSpace();
			}
		}

		if (Book.FormattingType != 0)//Another live image change
		{
			if (Book.DTTObj.Level > 0)
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 608, "CIDREObj.SectionColSpace", "Section "+GetObjName(sec.SectionID)+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
		}

		return sec.GetColSpace();
	}

	/**
	 * Same write rule as set_SectionColumns, for the column spacing; log 461 or 462.
	 */
	public void set_SectionColSpace(int SectionIdx, double newVal)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Set property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
				{
					imgsec.SetColSpace((double)newVal);
					return;
				}
			}
			else if (Book.FormattingType == 4 ||
				Book.FormattingType == 3)
			{
			}
		}

		if (Book.DTTObj.Level > 0)
		{
			if (Book.FormattingObj != null && Book.FormattingType == 4)//Post image change without obj
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 461, "CIDREObj.set_SectionColSpace", "Section "+GetObjName(sec.SectionID)+
					": Changing ColumnSpace during AfterFormatting event is not allowed -> Changing section's design time property");
			else if (Book.FormattingType != 0)//Another live image change
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 462, "CIDREObj.set_SectionColSpace", "Section "+GetObjName(sec.SectionID)+
					": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
		}

		sec.SetColSpace((double)newVal);
	}

	/**
	 * Class name through the same type switch; empty for a stale ID.
	 */
	public String SectionClassName(int SectionIdx)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return "";
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Get property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.ClassName;
			}
			else if (Book.FormattingType == 3 ||
				Book.FormattingType == 4)//Post image change
			{
				ASection imgsec = (ASection)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.ClassName;
			}
		}

		if (Book.FormattingType != 0)//Another live image change
		{
			if (Book.DTTObj.Level > 0)
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 608, "CIDREObj.SectionClassName", "Section "+GetObjName(sec.SectionID)+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
		}

		return sec.ClassName;
	}

	/**
	 * Type 1 writes the state directly; types 3 and 4 take the snapshot and raise RD only on a
	 * real change; otherwise the design value changes.
	 */
	public void set_SectionClassName(int SectionIdx, String newVal)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Set property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
				{
					imgsec.ClassName = newVal;
					return;
				}
			}
			else if (Book.FormattingType == 3 ||
				Book.FormattingType == 4)//Post image change
			{
				ASection imgsec = (ASection)Book.GetFormattingObj(sec);
				if (imgsec != null)
				{
					// Null-aware test: a null image ClassName with a non-null newVal counts as a
					// change, and null to null does not.
					if ((imgsec.ClassName != null && !imgsec.ClassName.equals(newVal)) || (imgsec.ClassName == null && newVal != null))//Check if this proprty is changing
					{
						AObjectChanged(imgsec);//Save change
						imgsec.ClassName = newVal;
						set_RD(true);
					}
					return;
				}
			}
		}

		if (Book.DTTObj.Level > 0)
		{
			if (Book.FormattingObj != null && Book.FormattingType == 4)//Post image change without obj
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 456, "CIDREObj.set_SectionClassName", "Section "+GetObjName(sec.SectionID)+
					": Changing ClassName during AfterFormatting event is not allowed -> Changing section's design time property");
			else if (Book.FormattingType != 0)//Another live image change
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 457, "CIDREObj.set_SectionClassName", "Section "+GetObjName(sec.SectionID)+
					": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
		}

		sec.ClassName = newVal;
	}

	/**
	 * Y position exists only on images. Outside an event, or when no image is found, 0.0 is
	 * returned.
	 */
	public double GetSectionYPos(int SectionIdx)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return 0.0;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Get property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.GetYPos();
			}
			else if (Book.FormattingType == 3 ||
				Book.FormattingType == 4)//Post image change
			{
				ASection imgsec = (ASection)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.GetYPos();
			}
		}

		if (Book.FormattingType != 0)//Another live image change
		{
			if (Book.DTTObj.Level > 0)
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 609, "CIDREObj.GetSectionYPos", "Section "+GetObjName(sec.SectionID)+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
		}

		return 0.0;
	}

	/**
	 * Reprint can be set only on a live state during FormattingType 1. In every other case nothing
	 * changes, and log 463 is written when there is no formatting object or the type is 4.
	 */
	public void SetSectionReprint(int SectionIdx, boolean newVal)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Set property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
					imgsec.Reprint = newVal;
			}
			else if (Book.FormattingType == 4 ||
				Book.FormattingType == 3)
			{
			}
		}

		if (Book.DTTObj.Level > 0)
		{
			if (Book.FormattingObj == null || Book.FormattingType == 4)
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 463, "CIDREObj.SetSectionReprint", "Section "+GetObjName(sec.SectionID)+
					": Reprint can only be called during BeforeFormatting event -> Skipping operation");
		}
	}

	/**
	 * Report visibility, read from bit 131072 of the design-time report; false for a stale ID.
	 */
	public boolean ReportVisible(int ReportIdx)
	{
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return false;
		CReport rep = (CReport)FindObjByID(ReportIdx);

		if (rep != null)
			return rep.GetFlag(131072);//Visible flag
		return false;
	}

	public void set_ReportVisible(int ReportIdx, boolean newVal)
	{
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return;
		CReport rep = (CReport)FindObjByID(ReportIdx);

		if (rep != null)
			rep.SetFlag(131072, (boolean)newVal);//Visible flag
	}

	/**
	 * Row limit of the report's data source; the report must have a source, since DSE is used
	 * without a null check.
	 */
	public int ReportMaxRows(int ReportIdx)
	{
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return 0;
		CReport rep = (CReport)FindObjByID(ReportIdx);

		if (rep != null)
			return rep.DSE.MaxRows;
		return 0;
	}

	/**
	 * Sets the row limit on the report's data source; the report must have one.
	 */
	public void set_ReportMaxRows(int ReportIdx, int newVal)
	{
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return;
		CReport rep = (CReport)FindObjByID(ReportIdx);

		if (rep != null)
			rep.DSE.MaxRows = (int)newVal;
	}

	public void ReportRefreshQuery(int ReportIdx)
	{
		ReportRefreshQuery(ReportIdx, true);
	}

	/**
	 * Closes the source, binds the database parameters again, and marks the total page count as
	 * unconfirmed. With flReprint the book is refreshed from page 1 and the page in preview is
	 * formatted again.
	 */
	public void ReportRefreshQuery(int ReportIdx, boolean flReprint)
	{
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return;
		CReport rep = (CReport)FindObjByID(ReportIdx);

		rep.DSE.Close(true);
		if (rep.DSE instanceof CDSEDB)
			((CDSEDB)rep.DSE).UpdateParam(true);
		if (Book.DTTObj.Level > 0)
			Book.DTTObj.AddMsg(3, GetRTCGuid(rep.ReportID), 568, "CIDREObj.ReportRefreshQuery", "Report "+GetObjName(rep.ReportID)+": Refreshing report's query");

		Book.TotalPagesNumberConf = false;
		if (flReprint)//Perform the reprint operation
		{
			int CurrPage = -1;
			if (Book.PE.PrintingPage != null)
				CurrPage = Book.PE.PrintingPage.PageNum;
			Book.RefreshPages(1);

			if (CurrPage != -1)
			{
				if (Book.DTTObj.Level > 0)
					Book.DTTObj.AddMsg(3, GetRTCGuid(rep.ReportID), 569, "CIDREObj.ReportRefreshQuery", "Report "+GetObjName(rep.ReportID)+": The book was showing page "+CurrPage+" in preview -> Reformatting up to that page");
				Book.PrintPages((int)CurrPage, (int)CurrPage);
			}
		}
	}

	public void SetReportWhereClause(int ReportIdx, String WhereClause)
	{
		SetReportWhereClause(ReportIdx, WhereClause, "");
	}

	public void SetReportWhereClause(int ReportIdx, String WhereClause, String OrderByClause)
	{
		SetReportWhereClause(ReportIdx, WhereClause, OrderByClause, true);
	}

	/**
	 * ReportIdx -1 targets the first report in ReportsList, which must not be empty. Only database
	 * sources merge the clauses; the report's query then runs again with reprinting.
	 */
	public void SetReportWhereClause(int ReportIdx, String WhereClause, String OrderByClause, boolean flReplaceOrderBy)
	{
		CReport report;
		if (ReportIdx == -1)//Use the first report
		{
			report = (CReport)Book.ReportsList.get(0);
			ReportIdx = report.ReportID;
		}
		else
		{
			ReportIdx = GetOldID2NewID(ReportIdx);
			if (ReportIdx == 0)
				return;
			report = (CReport)FindObjByID(ReportIdx);
		}
		if (report != null && report.DSE instanceof CDSEDB)
		{
			((CDSEDB)report.DSE).MergeWhereClause(WhereClause, OrderByClause, flReplaceOrderBy);
			ReportRefreshQuery(ReportIdx);
		}
	}

	/**
	 * Forwards the section choice to the report; false for a stale ID.
	 */
	public boolean ReportSelectSection(int ReportIdx, int SectionIdx, IDVariant RecNumOrHash)
	{
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return false;
		CReport rep = (CReport)FindObjByID(ReportIdx);

		if (rep != null)
			return rep.SelectSection(SectionIdx, RecNumOrHash);
		return false;
	}

	/**
	 * Stores the name at the current ID with no translation, while GetObjName translates old IDs;
	 * the list grows to fit.
	 */
	public void SetObjName(int ObjIdx, String Name)
	{
		IDREGlb.SetArraySize(NameMap, ObjIdx + 1);
		NameMap.set(ObjIdx, Name);
	}

   /**
    * Empty string for IDs past the end of the list.
    */
   public String GetObjName(int ObjIdx)
   {
      ObjIdx=GetOldID2NewID(ObjIdx);
      String NameStr="";
      if(ObjIdx<NameMap.size())
         NameStr=(String)NameMap.get(ObjIdx);
      return NameStr;
   }

   /**
    * A code registered again points to the new ID, while the old ID keeps its entry in
    * Index2CodeMap.
    */
   public void SetObjCode(int ObjIdx,String Code)
   {
      Code2IndexMap.put(Code,new Integer(ObjIdx));
      IDREGlb.SetArraySize(Index2CodeMap,ObjIdx+1);
      Index2CodeMap.set(ObjIdx,Code);
   }
   
   public String GetObjCode(int ObjIdx)
   {
      ObjIdx=GetOldID2NewID(ObjIdx);
      String CodeStr="";
      if(ObjIdx<Index2CodeMap.size())
         CodeStr=(String)Index2CodeMap.get(ObjIdx);
      return CodeStr;
   }
   
   /**
    * Looks up by current ID, untranslated. The code must have been registered: Hashtable.get gives
    * null for an unknown key, and unboxing that null throws NullPointerException.
    */
   public Object GetObjByCode(String Code)
   {
   	int ObjIdx= Code2IndexMap.get(Code).intValue();
      Object Obj=FindObjByID(ObjIdx);
      return Obj;
   }

   /**
    * Stores the GUID at the current ID; CalcBookNewIDs needs these refilled after ResetBook.
    */
   public void SetRTCGuid(int ObjIdx,String Guid)
   {
      IDREGlb.SetArraySize(GUIDMap,ObjIdx+1);
      GUIDMap.set(ObjIdx,Guid);
   }

   /**
    * Empty string when the translated ID is past the end of the GUID list.
    */
   public String GetRTCGuid(int ObjIdx)
   {
     ObjIdx=GetOldID2NewID(ObjIdx);
     String GuidStr="";
     if(ObjIdx<GUIDMap.size())
        GuidStr=(String)GUIDMap.get(ObjIdx);
     return GuidStr;
   }

   // returns -1 if the GUID does not exist
   // the object index is returned if the GUID exists
   public int GetRTCID(String Guid)
   {
      // Linear search returning the first matching current ID, with no old-ID translation.
      for(int i=0;i<GUIDMap.size();i++)
         if(((String)GUIDMap.get(i)).equals(Guid))
            return i;
      return -1;
   }
  
   /**
    * Merges newVal under Mask. For the book: Flags 0b1100, Mask 0b0110 and newVal 0b0010 give
    * 0b1010. For boxes, spans, reports and sections Mask is passed to SetFlag as the flag to set,
    * and it is set when any masked bit of newVal is on.
    */
   public void SetFlags(int ObjIdx,int newVal,int Mask)
   {
      ObjIdx=GetOldID2NewID(ObjIdx);
      if(ObjIdx==0) return;
      Object o=FindObjByID(ObjIdx);
      if(o instanceof CBook)
         ((CBook)o).Flags=((CBook)o).Flags & ~Mask | newVal & Mask;
      if(o instanceof CRptBox)
         ((CRptBox)o).SetFlag(Mask,(newVal & Mask)!=0);
      if(o instanceof CRptSpan)
         ((CRptSpan)o).SetFlag(Mask,(newVal&Mask)!=0);
      if(o instanceof CReport)
         ((CReport)o).SetFlag(Mask,(newVal &Mask)!=0);
      if(o instanceof CSection)
         ((CSection)o).SetFlag(Mask,(newVal& Mask)!=0);
   }

   public int GetNumObjects()
   {
      return GUIDMap.size();               
   }

   /**
    * Type codes: 0 book, 1 page template, 2 box, 3 span, 4 report, 5 section, -1 anything else. A
    * stale ID also gives 0.
    */
   public int GetObjType(int ObjIdx)
   {
      ObjIdx=GetOldID2NewID(ObjIdx);
      if(ObjIdx==0) return 0;
      Object o=FindObjByID(ObjIdx);
      int ObjType=-1;
      if(o instanceof CBook)
         ObjType=0;
      if(o instanceof CMastro)
         ObjType=1;
      if(o instanceof CRptBox)
         ObjType=2;
      if(o instanceof CRptSpan)
         ObjType=3;
      if(o instanceof CReport)
         ObjType=4;
      if(o instanceof CSection)
         ObjType=5;
      return ObjType;
   }

   /**
    * Passes the masked flags to the object's SetRoleFlag; page templates and other types are
    * ignored.
    */
   public void SetRoleFlags(int ObjIdx,int Flags,int Mask)
   {
      ObjIdx=GetOldID2NewID(ObjIdx);
      if(ObjIdx==0) return;
      Object obj=FindObjByID(ObjIdx);

      if(obj instanceof CRptBox)
         ((CRptBox)obj).SetRoleFlag(Flags & Mask);
      if(obj instanceof CRptSpan)
         ((CRptSpan)obj).SetRoleFlag(Flags & Mask);
      if(obj instanceof CReport)
         ((CReport)obj).SetRoleFlag(Flags & Mask);
      if(obj instanceof CSection)
         ((CSection)obj).SetRoleFlag(Flags & Mask);
   }

   /**
    * Overwrites the template's size, units, orientation and fit mode in place; its boxes are not
    * touched.
    */
   public void  UpdateMastro(int MastroIdx,int Width,int Height,int UM,int Orientation,int FitMode)
   {
	   MastroIdx= GetOldID2NewID(MastroIdx);
      if(MastroIdx==0) return;
      CMastro mastro=(CMastro)FindObjByID(MastroIdx);
      mastro.Width=Width;
      mastro.Height=Height;
      mastro.UM=UM;
      mastro.Orientation=Orientation;
      mastro.FitMode=FitMode;
   }


   /**
    * Overwrites a box's geometry and display settings in place. VisAttrIdx 0 keeps the current
    * style, and only the flag bits in FlagsMask are replaced: flags 0b0110, FlagsMask 0b0011 and
    * Flags 0b0001 give 0b0101.
    */
   public void UpdateRptBox(int BoxIdx,int X,int Y,int Width,int Height,int Interline,
                                int HorizResize,int VertResize,int VisAttrIdx,int Flags,int FlagsMask,String ToolTip,
                                int Stretch,int VisProp)
   {
      // change boxinfo
			BoxIdx=GetOldID2NewID(BoxIdx);
      if(BoxIdx==0) return;
      CRptBox box=(CRptBox)FindObjByID(BoxIdx);
      box.XPos=X;
      box.YPos=Y;
      box.Width=Width;
      box.Height=Height;
      box.Interline=Interline;
      box.HRsz=HorizResize;
      box.VRsz=VertResize;
      box.Stretch=Stretch;
      box.VisProp=VisProp;
      if(VisAttrIdx!=0)
         box.VisAttrIdx=VisAttrIdx;
      box.InitFlags(box.GetFlags()&~FlagsMask|Flags&FlagsMask);
      box.InitFlags(box.GetFlags());
      box.ToolTip=ToolTip;
   }


   /**
    * Span version of UpdateRptBox, with the same VisAttrIdx 0 and FlagsMask rules; text and data
    * type are overwritten as given.
    */
   public void UpdateRptSpan(int SpanIdx,int VisAttrIdx,int DataType,int MaxLen,
                           int Scale,int Flags,int FlagsMask,String ToolTip,String Text,int Stretch)
   {
      SpanIdx=GetOldID2NewID(SpanIdx);
      if(SpanIdx==0) return;
      // change Spaninfo
      CRptSpan span=(CRptSpan)FindObjByID(SpanIdx);
      if(VisAttrIdx!=0)
      	span.VisAttrIdx=VisAttrIdx;
      span.DataType=DataType;
      span.MaxLen=MaxLen;
      span.Scale=Scale;
      span.Stretch=Stretch;
      span.InitFlags(span.GetFlags()&~FlagsMask|Flags&FlagsMask);
      span.InitFlags(span.GetFlags());
      span.ToolTip=ToolTip;
      span.Text=Text;
   }


   /**
    * Replaces only the report flag bits selected by FlagsMask.
    */
   public void UpdateReport(int ReportIdx,int Flags,int FlagsMask)
   {
      ReportIdx=GetOldID2NewID(ReportIdx);
      if(ReportIdx==0) return;
      // change Reportinfo
      CReport report=(CReport)FindObjByID(ReportIdx);
      report.InitFlags(report.GetFlags()&~FlagsMask|Flags&FlagsMask);
      report.InitFlags(report.GetFlags());
   }

   /**
    * Changes the in-memory table index of a report backed by an in-memory table when IMDBTable is
    * not -1; other source types keep their settings.
    */
   public void UpdateReportQuery(int ReportIdx,IDCachedRowSet RS,int IMDBTable)
   {
      ReportIdx= GetOldID2NewID(ReportIdx);
      if(ReportIdx==0) return;
      // change Reportinfo
      CReport report=(CReport)FindObjByID(ReportIdx);
      if(IMDBTable!=-1)
         if(report.DSE instanceof CDSEIMDB)
            ((CDSEIMDB)report.DSE).IMDBTable=IMDBTable;

      if(RS!=null && report.DSE instanceof CDSEDB)
      {
      }
   }

   /**
    * Section version of UpdateRptBox. For a section that renders into no box, bit 0x10000 (65536,
    * the bit SectionVisible reads) is first cleared from Flags, so it ends up off whenever
    * FlagsMask includes it.
    */
   public void UpdateSection(int SectionIdx,int Height,int NumCol,int ColSpace,int VisAttrIdx,int Flags,int FlagsMask)
   {
      SectionIdx=GetOldID2NewID(SectionIdx);
      if(SectionIdx==0) return;
      // change section
      CSection sec=(CSection)FindObjByID(SectionIdx);
      sec.Height=Height;
      sec.NumCol=NumCol;
      sec.ColSpace=ColSpace;
      if(VisAttrIdx!=0)
         sec.VisAttrIdx=VisAttrIdx;
      if(sec.RendersInto==null)
         Flags &= ~0x10000;
      sec.InitFlags(sec.GetFlags()&~FlagsMask|Flags&FlagsMask);
      sec.InitFlags(sec.GetFlags());
   }

   
   public boolean RD()
   {
      return iRD;
   }
   
   /**
    * Besides storing the flag, marks the section or section state being formatted as PageChanged;
    * Fire_OnAfterFormattingSection reads that mark. Other kinds of formatting objects are not
    * marked.
    */
   public void set_RD(boolean newVal)
   {
      iRD=newVal;
      if(Book.FormattingObj!=null)
      {
          
      	   if(Book.FormattingObj instanceof ASectionState)
                 ((ASectionState)Book.FormattingObj).PageChanged=true;
            if(Book.FormattingObj instanceof ASection)
                 ((ASection)Book.FormattingObj).PageChanged=true;
      }
   }

   /**
    * Paints only with the GDI engine; with the HTML engine or no engine it does nothing.
    */
   public void OnPaint(Graphics g)
   {
      if(Book.PE!=null && Book.PE instanceof CPEGDI)
         ((CPEGDI)Book.PE).OnPaint(g);
   }
   

   /**
    * Like the other event forwarders, calls whichever parents are set, the applet one first and
    * then the server one.
    */
   public void Fire_OnFormattingPage(int PageID)
   {
    	if(ParentA!=null)
   		ParentA.Fire_OnFormattingPage(PageID);
    	if(ParentS!=null)
   		ParentS.Fire_OnFormattingPage(PageID);
   }

   public void Fire_OnFormattingSection(int SectionID)
   {
    	if(ParentA!=null)
   		ParentA.Fire_OnFormattingSection(SectionID);
    	if(ParentS!=null)
   		ParentS.Fire_OnFormattingSection(SectionID);
   }

   /**
    * After the server event, a section whose page changed has that page removed from RD3PageCache
    * and RD3Changed raised. The cast expects the formatting object to be an ASection.
    */
   public void Fire_OnAfterFormattingSection(int SectionID)
   {
    	if(ParentA!=null)
   		ParentA.Fire_OnAfterFormattingSection(SectionID);
    	if(ParentS!=null)
    	{
      	ParentS.Fire_OnAfterFormattingSection(SectionID);
      	
        if(Book.FormattingObj!=null && Book.FormattingPage!=null)
           	if(((ASection)Book.FormattingObj).PageChanged)
         	{
            	ParentS.RD3PageCache.remove(new Integer(Book.FormattingPage.PageNum));
            	ParentS.RD3Changed=true;
         	}
    	}
   }

   public void Fire_OnChangingSpan(int SpanIdx,IDVariant OldVal,IDVariant NewVal,IDVariant Cancel)
   {
    	if(ParentA!=null)
   		ParentA.Fire_OnChangingSpan(SpanIdx,OldVal,NewVal,Cancel);
    	if(ParentS!=null)
   		ParentS.Fire_OnChangingSpan(SpanIdx,OldVal,NewVal,Cancel);
   }

   /**
    * The indexes are wrapped in IDVariant for both parents.
    */
   public void Fire_OnBoxDrop(int SrcBoxIdx,int DstBoxIdx) 
   {
    	if(ParentA!=null)
   		ParentA.Fire_OnBoxDrop(new IDVariant(SrcBoxIdx),new IDVariant(DstBoxIdx));
    	if(ParentS!=null)
   		ParentS.Fire_OnBoxDrop(new IDVariant(SrcBoxIdx),new IDVariant(DstBoxIdx));
   }

   public void Fire_OnBoxTransform(int BoxIdx,double NewX,double NewY,
                                    double NewW,double NewH,IDVariant Cancel)
   {
    	if(ParentA!=null)
   		ParentA.Fire_OnBoxTransform(new IDVariant(BoxIdx),new IDVariant(NewX),new IDVariant(NewY),new IDVariant(NewW),new IDVariant(NewH),Cancel);
    	if(ParentS!=null)
   		ParentS.Fire_OnBoxTransform(new IDVariant(BoxIdx),new IDVariant(NewX),new IDVariant(NewY),new IDVariant(NewW),new IDVariant(NewH),Cancel);
   }

   public void Fire_OnConnecting(IDConnection DBConn)
   {
    	if(ParentA!=null)
   		ParentA.Fire_OnConnecting(DBConn);
    	if(ParentS!=null)
   		ParentS.Fire_OnConnecting(DBConn);
   }

   /**
    * The applet parent receives only the ID, while the server parent also gets the box name.
    */
   public void Fire_Activated(int ObjID,String BoxName)
   {
    	if(ParentA!=null)
   		ParentA.Fire_Activated(ObjID);
    	if(ParentS!=null)
   		ParentS.Fire_Activated(ObjID,BoxName);
   }

   public void Fire_OnIMDBUpdate(int ReportIdx)
   {
    	if(ParentA!=null)
   		ParentA.Fire_OnIMDBUpdate(ReportIdx);
    	if(ParentS!=null)
   		ParentS.Fire_OnIMDBUpdate(ReportIdx);
   }

   /**
    * Preview event exists only on the server side.
    */
   public void Fire_OnPreview()
   {
     if(ParentS!=null)
     	ParentS.Fire_OnPreview();
   }

   /**
    * Points the book's formatting context at the drag source box's section (type 3) or page (type
    * 2), and moves the data sources to that box's record, so the accessors called next act on its
    * runtime images. The context is left set on return.
    */
   public void ShowDragBox()
   {
      if(Book.DDSrcBox!=null)
      {
         if(Book.DDSrcBox.ParentSect!=null)
         {
            Book.FormattingObj=Book.DDSrcBox.ParentSect;
            Book.FormattingType=3; // section
         }
         else
            if(Book.DDSrcBox.ParentPage!=null)
            {
               Book.FormattingObj=Book.DDSrcBox.ParentPage;
               Book.FormattingType=2; // page
            }
         Book.MoveDSEPositions(Book.DDSrcBox);
  
      }
   }


   /**
    * Same as ShowDragBox, for the drop target box.
    */
   public void ShowDropBox()
   {
      if(Book.DDDstBox!=null)
      {
         if(Book.DDDstBox.ParentSect!=null)
         {
            Book.FormattingObj=Book.DDDstBox.ParentSect;
            Book.FormattingType=3; // section
         }
         else
            if(Book.DDDstBox.ParentPage!=null)
            {
               Book.FormattingObj=Book.DDDstBox.ParentPage;
               Book.FormattingType=2; // page
            }
         Book.MoveDSEPositions(Book.DDDstBox);
            
      }
   }

   /**
    * Needs the HTML engine from InitHTML, since Book.PE is cast to CPEHTML.
    */
   public void SetHTMLValidate(int BrowserClass,int ValidType)
   {
      ((CPEHTML)Book.PE).BrowserClass=BrowserClass;
      ((CPEHTML)Book.PE).ValidType=ValidType;
   }

   public void SetDefaultMasks(String pCurrencyMsk,String pFloatMsk,String pDateMsk,String pTimeMsk)
   {
      CurrencyMsk=pCurrencyMsk;
      FloatMsk=pFloatMsk;
      DateMsk=pDateMsk;
      TimeMsk=pTimeMsk;
   }
   
   public boolean RD3RenderDifference(XMLNode mynode, XMLNode pnode, boolean fulltree)
   {
      return Book.RD3RenderDifference(mynode, pnode, fulltree);
   }
   
   /**
    * Returns true, meaning send, when no RD3 page was sent yet or the last page sent is a
    * different one.
    */
   public boolean RD3ResendPage(int pg)
   {
      if(Book.PE==null || Book.PE.LastRD3Page==null)
         return true;

      return Book.PE.LastRD3Page.PageNum!=pg;      
   }
   
   /**
    * -1 when there is no engine or no page has been sent yet.
    */
   public int GetLastRD3Page()
   {
      if(Book.PE!=null && Book.PE.LastRD3Page!=null) return Book.PE.LastRD3Page.PageNum;
      return -1;
   }
   
   /**
    * Forgets the last page sent. The multi-page array, if present, is replaced with an empty one
    * sized to the current cache size.
    */
   public void RD3ResetLastPage()
   {
      if(Book.PE!=null)
      {
         Book.PE.LastRD3Page=null;
         if(Book.PE.LastRD3MultiPages!=null)
            Book.PE.LastRD3MultiPages=new APage[Book.CacheSize()];
      }
   }
   
   public ARptSpan RD3FindSpan(String spanid)
   {
      return Book.RD3FindSpan(spanid);
   }
   
   public ARptBox RD3FindBox(String boxid)
   {
      return Book.RD3FindBox(boxid);
   }
   
   /**
    * Runtime box only: null outside a formatting event, for stale IDs, or when the box has no
    * image.
    */
   public ARptBox FindBox(int BoxIdx)
   {
	BoxIdx=GetOldID2NewID(BoxIdx);
      if(BoxIdx==0) return null;
      CRptBox box=(CRptBox)FindObjByID(BoxIdx);
      ARptBox imgbox=null;
      if(Book.FormattingObj!=null)
         imgbox=(ARptBox)Book.GetFormattingObj(box);
      return imgbox;
   }

   /**
    * Runtime span only, with the same null cases as FindBox.
    */
   public ARptSpan FindSpan(int SpanIdx)
   {
      SpanIdx=GetOldID2NewID(SpanIdx);
      if(SpanIdx==0) return null;
      CRptSpan span=(CRptSpan)FindObjByID(SpanIdx);
      ARptSpan imgspan=null;
      if(Book.FormattingObj!=null)
         imgspan=(ARptSpan)Book.GetFormattingObj(span);
      return imgspan;
   }

   /**
    * Moves the data sources to the record of a runtime box and returns the design ID of the box it
    * was built from. Inside a section, a box without DSEPositions uses those of the first sibling
    * box that has them; page boxes, or sections where no box has positions, leave the sources
    * where they are.
    */
   public int MoveDSEToBox(ARptBox box)
   {
      int bid=box.ParentRptBox.BoxID;
      if(box.ParentSect!=null)
      {
         ARptBox bb=box;
         if(bb.DSEPositions==null)
         {
            ListIterator rbi=box.ParentSect.BoxList.listIterator();
            ARptBox rb;
            while(rbi.hasNext())
            {
               rb=(ARptBox)rbi.next();
               if(rb.DSEPositions!=null)
               {
                  bb=rb;
                  break;
               }
            }
         }
         if(bb.DSEPositions!=null)
         {
            // set DSE to the first box that has a dataset...
            Book.MoveDSEPositions(bb);
         }
      }
      return bid;
   }
   
   /**
    * Null for stale IDs. There is no type check, so a non-report ID throws ClassCastException.
    */
   public CReport GetReportByIndex(int ReportIdx)
   {
	   ReportIdx=GetOldID2NewID(ReportIdx);
      if(ReportIdx==0) return null;
      return (CReport)FindObjByID(ReportIdx);
   }
   
   /**
    * RD3 identifier of an object's runtime image; empty outside a formatting event, for stale IDs,
    * or for objects without an image.
    */
   public String GetRD3ID(int ObjIdx)
   {
	   ObjIdx=GetOldID2NewID(ObjIdx);
      if(ObjIdx==0) return "";
      Object o=FindObjByID(ObjIdx);
      if(o==null) return "";
      Object oA=null;
      if(Book.FormattingObj!=null)
         oA=Book.GetFormattingObj(o);
      if(oA==null) return "";
      if(oA instanceof ARptBox) return ((ARptBox)oA).GetRD3Ident();
      if(oA instanceof ARptSpan) return ((ARptSpan)oA).GetRD3Ident();
      if(oA instanceof ASection) return ((ASection)oA).GetRD3Ident();
      if(oA instanceof ASectionState) return ((ASectionState)oA).GetRD3Ident();
      return "";
   }
   
   /**
    * Stores, once per RD3 identifier and page, a copy of a runtime box, span or section taken
    * before its first change, then removes that page from the server cache. Every setter calls it
    * before changing the object, so the copy holds the old values.
    */
   void AObjectChanged(Object o)
   {
	   // Only FormattingType 3 records changes; in other events the setters still change the
	   // image, but no copy is stored.
	   if(Book.FormattingType!=3) return; // only while formatting a section
	   
	   String ID;
	   APage objPage=null;
	   if(o instanceof ARptBox)
	   {
		   ID=((ARptBox)o).GetRD3Ident();
		   objPage=((ARptBox)o).GetPage();
	   }
	   else if(o instanceof ARptSpan)
	   {
		   ID=((ARptSpan)o).GetRD3Ident();
		   objPage=((ARptSpan)o).Parent.GetPage();
	   }
	   else if(o instanceof ASection)
	   {
		   ID=((ASection)o).GetRD3Ident();
		   objPage=((ASection)o).GetPage();
	   }
	   else
		   return;
	   
	   // A later change to the same object keeps the first copy, which therefore still holds the
	   // state before any change.
	   if(objPage.RD3ChangedObjects==null)
		   objPage.RD3ChangedObjects=new Hashtable<>();
	   else if(objPage.RD3ChangedObjects.get(ID)!=null) return; // already set..	   
	   
	   Object ocopy=null;
	   if(o instanceof ARptBox)
	   {
		   ocopy=new ARptBox();
		   ((ARptBox)ocopy).CopyFrom((ARptBox)o,false,false);		   
	   }
	   else if(o instanceof ARptSpan)
	   {
		   ocopy=new ARptSpan();
		   ((ARptSpan)ocopy).CopyFrom((ARptSpan)o);		   
	   }
	   else if(o instanceof ASection)
	   {
		   ocopy=new ASection();
		   ((ASection)ocopy).CopyFrom((ASection)o);
	   }
	   objPage.RD3ChangedObjects.put(ID, ocopy);
	   
	   // Runs only when a copy was just stored; on the server the page leaves RD3PageCache and
	   // RD3Changed is raised.
	   if(ParentS!=null)
	   {
        	ParentS.RD3PageCache.remove(Integer.valueOf(objPage.PageNum));
        	ParentS.RD3Changed=true;
	   }
   }
}
