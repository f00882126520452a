package com.melretor.idre;
import com.melretor.IDConnection;
import com.melretor.IMDBObj;
import com.melretor.is.OBook;
import com.melretor.is.WebEntryPoint;

import java.awt.Dimension;
import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

public final class CIDREObj implements Serializable{
    public OBook ParentS = null; //linked CALC book (Server side)
    public com.melretor.ia.OBook ParentA = null; //linked CALC book (Applet side)

    public CBook Book = new CBook();

    ArrayList ObjMap = new ArrayList();
    ArrayList GUIDMap = new ArrayList();
    ArrayList NameMap = new ArrayList();
    Hashtable<String, Integer> Code2IndexMap = new Hashtable<String, Integer>(); //a Map represented by a Hashtable
    ArrayList Index2CodeMap = new ArrayList();
    ArrayList OldGUIDMap = null;
    ArrayList OldID2NewIDArray = new ArrayList();
    ArrayList NewID2OldIDArray = new ArrayList();


    public String CurrencyMsk = "";
    public String FloatMsk = "";
    public String DateMsk = "";
    public String TimeMsk = "";

    public boolean ForceSnap = true;
    public boolean OptimizeDOM = false;
    public int ScrollDir = 0;

    boolean IsServlet = false; //running as servlet
    boolean IsApplet = false; //applet
    boolean iRD = false;

    public CIDREObj(com.melretor.is.OBook w) {
        ParentS = w;
        Book.Parent = this;
        // MainFrm is copied only when the server book has a Parent.
        if (w != null && w.Parent != null)
        {
            Book.MainFrm = w.Parent.MainFrm;
        }
    }
    public CIDREObj(com.melretor.ia.OBook w) {
        ParentA = w;
        Book.Parent = this;
    }

    //======================= BOOK SERVER SIDE ============================
    public Object FindObjByID(int ObjID)
    {
        // Ids beyond the map give null; a negative id throws.
        if (ObjID>ObjMap.size()-1) return null;
        return ObjMap.get(ObjID);
    }

    public int GetOldID2NewID(int OldID)
    {
        // Until an old snapshot and a mapping exist, ids pass through unchanged; an id beyond the
        // table gives 0.
        if (OldGUIDMap == null || OldID2NewIDArray.size() <= 0)
            return OldID;

        if (OldID > OldID2NewIDArray.size()-1) return 0;

        return ((Integer)OldID2NewIDArray.get(OldID)).intValue();
    }

    public int GetNewID2OldID(int NewID)
    {
        if (OldGUIDMap == null || NewID2OldIDArray.size() <= 0)
            return NewID;

        if (NewID > NewID2OldIDArray.size()-1) return 0;

        return ((Integer)NewID2OldIDArray.get(NewID)).intValue();
    }

    
    public void ResetBook()
    {
        ObjMap.clear();
        // Only the first reset keeps a snapshot of GUIDMap; later resets keep that first snapshot
        // as the old ids.
        if ( OldGUIDMap==null){
            OldGUIDMap=new ArrayList(GUIDMap);
        }
        GUIDMap.clear();
        NameMap.clear();
        Code2IndexMap.clear();
        Index2CodeMap.clear();
        // The id tables are replaced with new lists, not cleared.
        OldID2NewIDArray=new ArrayList();
        NewID2OldIDArray=new ArrayList();
        Book.PagesList=new ArrayList();
        Book.PE.PrintingPage=null;
        Book.MastroList=new ArrayList();
        Book.ReportsList=new ArrayList();
        Book.ImagesPath=new ArrayList();
    } 
    
    // matches the old object ids to the new ones through their GUIDs
    public void CalcBookNewIDs() {
        // Both tables are rebuilt with one zero per GUID, sized to the old and new GUID lists.
        // OldGUIDMap must already be set, as ResetBook does.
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
        // A GUID that is not found and a GUID found at index 0 both give NewID 0, and every such
        // old id is also written into slot 0 of NewID2OldIDArray.
        for (OldID = 0; OldID < OldGUIDMap.size(); OldID++) {
            Guid = (String) OldGUIDMap.get(OldID);
            NewID = 0;
            // The search stops at the first match only when it sits above index 0; a match at
            // index 0 leaves NewID at 0, so scanning goes on.
            for (int j = 0; j < GUIDMap.size() && NewID == 0; j++) {
                if (((String) GUIDMap.get(j)).equals(Guid)) {
                    NewID = j;
                }
            }
            OldID2NewIDArray.set(OldID, new Integer(NewID));
            NewID2OldIDArray.set(NewID, new Integer(OldID));
        }        
    }    
    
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

    public void InitBook(int UM, int Flags, String BookName, IMDBObj IMDB,com.melretor.ia.VisAttrList VisualStyleList)
    {
        Book.UM = UM;
        Book.Flags = Flags;
        Book.Name = BookName;
        Book.IMDB = IMDB;
        Book.VisualStyleList.Parent = Book;
        IsApplet = true;
    }
    public void InitGDI(int hWnd)
    {
        Book.PE = new CPEGDI(hWnd);
        Book.PE.Parent = Book;
        // A zero hWnd needs the applet-side parent, since ParentA is used.
        if (hWnd==0) ParentA.Realize(null, 1,"Book " + Book.Name+" preview");
        if ((Book.Flags & 0x200000) != 0);
    }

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
    
    public void PrintBook(int FromPage, int ToPage)
    {
        boolean flRD3ClientHasThePage=false;
        try
        {
            // Checked before printing, because PrintPages may change the cache for ToPage.
            if (Book.PrintDestination<=1 && ParentS != null && ParentS.MainFrm.ParamsObj().UseRD3 && ParentS.RD3PageCache.containsKey(new Integer(ToPage)))
                flRD3ClientHasThePage = true;
            Hashtable oldRD3PageCache = null;
            // The cache is copied before PrintPages so it can be put back when the client already
            // holds the page.
            if (ParentS != null)
            {
                oldRD3PageCache = (Hashtable)ParentS.RD3PageCache.clone();
                oldRD3PageCache.putAll(ParentS.RD3PageCache);
            }
            Book.PrintPages(FromPage, ToPage);
            if (flRD3ClientHasThePage)
            {
                ParentS.RD3PageCache = oldRD3PageCache;
                if (Book.DTTObj.Level > 0) Book.DTTObj.AddMsg(3, GetRTCGuid(0),570,"CIDREObj.PrintBook","Book "+ GetObjName(0) + ": the page " + ToPage + " is already available on client side -> skipping send");
            }
        }
        catch (Exception ex)
        {
            if (Book.DTTObj.Level > 0) Book.DTTObj.AddMsg(1, GetRTCGuid(0),423,"CIDREObj.PrintBook","Book "+ GetObjName(0) + ": Error while printing book (Msg = "+ex.getMessage() + ")");
            // The error is logged first, then rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(ex);
        }
    }

    public void OpenMultiPDF(String OutputFile)
    {
        if (Book.MultiplePE != null) Book.MultiplePE = null;
        // Several books can only be joined into one PDF, so destination 3 is forced.
        if (Book.PrintDestination != 3) Book.PrintDestination = 3;
        Book.MultiplePE = new com.melretor.idre.CPEPDF();
        Book.MultiplePE.Parent = Book;
        // With an empty name the PDF engine keeps its own name; a null name throws.
        if (OutputFile.length()!=0) ((CPEPDF)Book.MultiplePE).PDFFileName = OutputFile;
        Book.MultiplePE.StartDocument();
    }
    public String CloseMultiPDF()
    {
        String PdfFileName;
        if (Book.MultiplePE!=null)
        {
            PdfFileName = ((CPEPDF)Book.MultiplePE).PDFFileName;
            if (PdfFileName.length() == 0)
            {
                do
                {
                    // The random number lies between 0 and 2147483646; a new name is drawn while a
                    // readable file of that name exists.
                    String FileName = "PDF" + (int) (Math.random() * 2147483647.0) + ".pdf";
                    PdfFileName = Book.GetTempDir() + File.separator + FileName;
                } while ((new File(PdfFileName)).canRead()==true);
                Book.AddToTempFiles(PdfFileName);
                ((CPEPDF)Book.MultiplePE).PDFFileName = PdfFileName;
            }
            ((CPEPDF)Book.MultiplePE).EndDocument();
            Book.MultiplePE = null;
            // The result comes from Book.WebFileName, not from the PDF name chosen above.
            return GetWebFileName();
        }
        else return "";
    }

    public void SetScrollMode(int dir, boolean forcesnap, boolean optimize){
        // Each changed setting sends its own change code (10, 11, 12). ParentS must not be null.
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
    public void SetSize(int PixWidth, int PixHeight)
    {
        int p;
        APage pg;
        Dimension PgSize = new Dimension(PixWidth-10,PixHeight-10);
        Book.ConvertFromPixelToPhysical(PgSize, Book.UM);
        // The cast needs InitHTML to have set the engine. Pixel sizes lose 10 pixels on each axis
        // before conversion.
        if (((CPEHTML)Book.PE).Width != PgSize.width || ((CPEHTML)Book.PE).Height != PgSize.height)
        {
            ((CPEHTML)Book.PE).Width = PgSize.width;
            ((CPEHTML)Book.PE).Height = PgSize.height;
            for (p = 0; p < Book.PagesList.size(); p++)
            {
                pg = (APage) Book.PagesList.get(p);
                // One refresh covers the whole book, so the loop stops at the first page whose
                // FitMode is not 1.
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
    public String GetWebFileName()
    {
        // Backslashes become forward slashes, e.g. "tmp\a.pdf" gives "tmp/a.pdf".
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

    public void set_CacheSize(int newVal)
    {
        if (Book.CacheSize() != newVal){
            Book.set_CacheSize(newVal);
            ParentS.RD3Change(7);
        }
    }

    public double FixedWidth()
    {
        return Book.ConvertFromInternalValue(Book.FixedWidth);
    }

    public void set_FixedWidth(double newVal)
    {
        // Stored in internal units; the getter converts back.
        Book.FixedWidth=Book.ConvertToInternalValue(newVal);
        ParentS.RD3Change(8);
    }

    public double FixedHeight()
    {
        return Book.ConvertFromInternalValue(Book.FixedHeight);
    }

    public void set_FixedHeight(double newVal)
    {
        Book.FixedHeight = Book.ConvertToInternalValue(newVal);
        ParentS.RD3Change(9);
    }

    

     //============================= BOOK =====================================
    public void RefreshBook(int FromPage, int ToPage)
    {
        int ActualPage = -1;
        // The preview page is taken before the refresh so the book can be formatted again up to
        // that same page.
        if (Book.PE!=null && Book.PE.PrintingPage!=null) ActualPage = Book.PE.PrintingPage.PageNum;

        Book.RefreshPages(FromPage, ToPage);
        if (ActualPage != -1)
        {
            if (Book.DTTObj.Level > 0) Book.DTTObj.AddMsg(3, GetRTCGuid(0),425,"CIDREObj.RefreshBook","Book "+ GetObjName(0) + ": Book refresh done. The book was showing page "+ActualPage+" in preview -> Reformatting up to that page");
            Book.PrintPages(1, ActualPage);
            // When the page number has changed, the client is told to drop the page it was
            // showing.
            if (ParentS != null && GetPageNumber() != ActualPage)
                ParentS.RD3DeletePage = ActualPage; //we have to delete pages on client side
            // Page 0 means nothing is printed any more, so a full redraw is requested.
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

    public void RefreshQuery()
    {
        int CurrPage;
        CReport rep;

        // Only reports with no ParentBox are queried here.
        for (int s = 0; s < Book.ReportsList.size(); s++)
        {
            rep = (CReport) Book.ReportsList.get(s);
            if (rep.ParentBox == null) ReportRefreshQuery(rep.ReportID, false);
        }

        CurrPage=-1;
        if (Book.PE.PrintingPage!=null) CurrPage=Book.PE.PrintingPage.PageNum;

        // Unlike RefreshBook, this needs Book.PE to be set.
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

    public void UpdateBook()
    {
        UpdateBook(false);
    }

    public void UpdateBook(boolean ForceModified)
    {
        // A hidden book is not updated but marked WasHidden; this message is logged at any trace
        // level.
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

    public boolean HideBorder()
    {
        return (Book.Flags&0x200000)!=0;
    }

    public void set_HideBorder(boolean newVal)
    {
        int Flags = Book.Flags;
        // Bit 0x200000 of Flags hides the border; HideBorder reads the same bit.
        if (newVal) Flags|=0x200000; else Flags&=~0x200000;
        if (Book.Flags!=Flags){
            Book.Flags=Flags;
            set_RD(true);
            if (ParentS!=null) ParentS.RD3Change(5);
        }
    }

    public void SetCommandEnabled(int cmd, boolean st)
    {
        int olde = Book.EnabledCommands;
        // cmd is a bit mask: with EnabledCommands 0b0110, cmd 0b0010 and st false, the result is
        // 0b0100.
        Book.EnabledCommands = (Book.EnabledCommands&~cmd)|(st?cmd:0);
        // Only a real change redraws the caption and notifies the client.
        if (olde!=Book.EnabledCommands){
            ParentS.set_RDCaption(true);
            ParentS.RD3Change(6);
        }
    }

    public boolean IsCommandEnabled(int cmd)
    {
        return (Book.EnabledCommands&cmd)!=0;
    }

    public void SetZoom(int ZoomLevel)
    {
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

    public void set_PrintDestination(int newVal)
    {
        // Destination 4 is stored as 3. Pages are refreshed before the new value is stored, so
        // RefreshPages still sees the old destination.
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
        // Mastros, boxes, spans and reports share one id space in ObjMap, which grows so the index
        // is valid.
        IDREGlb.SetArraySize(ObjMap, MastroIdx + 1);
        ObjMap.set(MastroIdx, mastro);
    }
    public void InitMastroBox(int MastroIdx, int BoxIdx,int X,int Y,int Width,int Height,int Interline,int HorizResize,int VertResize,int VisAttrIdx,int Flags, int FontHeight, String ToolTip, int Stretch, int VisProp)
    {
        // -1 colours, an empty FontMod and alignment 1 act as defaults.
        InitMastroBox(MastroIdx,BoxIdx,X,Y,Width,Height,Interline,HorizResize,VertResize,VisAttrIdx,Flags, FontHeight, ToolTip, Stretch, VisProp,   -1, -1, "", 1);
    }
    public void InitMastroBox(int MastroIdx,int BoxIdx,int X,int Y,int Width,int Height,int Interline,int HorizResize,int VertResize,int VisAttrIdx,int Flags, int FontHeight, String ToolTip, int Stretch, int VisProp, int BackColor, int ForeColor, String FontMod, int Alignment)
    {
        // The mastro must already be registered under MastroIdx by InitMastro.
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

    public void InitBoxSpan(int BoxIdx,int SpanIdx,int VisAttrIdx,int DataType,int MaxLen,int Scale,int Flags, String ToolTip, String Text, int Stretch)
    {
        InitBoxSpan(BoxIdx, SpanIdx,VisAttrIdx, DataType, MaxLen, Scale, Flags, ToolTip, Text, Stretch , -1, -1, "", "");
    }
    public void InitBoxSpan(int BoxIdx,int SpanIdx,int VisAttrIdx,int DataType,int MaxLen,int Scale,int Flags, String ToolTip, String Text, int Stretch , int BackColor, int ForeColor, String FontMod, String Mask)
    {
        // The box must already be registered under BoxIdx.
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
        if (ForeColor != -1) span.ForeColor = ForeColor; else if (box.GetForeColor() != -1) span.ForeColor = box.GetForeColor();
        if (! FontMod.equals("")) span.FontMod = FontMod; else if (box.GetFontMod().length() > 0) span.FontMod = box.GetFontMod();
        // An empty mask keeps the span's default mask.
        if (! Mask.equals("")) span.Mask = Mask;
        span.Parent = box ;
        box.SpanList.add(span);
        IDREGlb.SetArraySize(ObjMap, SpanIdx+1);
        ObjMap.set(SpanIdx, span);
    }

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

    public void  SetReportQuery(int ReportIdx,IDConnection Connection, int IMDBTable, String SQL, String iGuid)
    {
        CReport report = (CReport) FindObjByID(ReportIdx);
        CDSEBase NewDSE = null;
        // Table -1 selects a database query; any other value reads an IMDB table and ignores the
        // connection and SQL.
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
}
