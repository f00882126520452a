package com.melretor.idre;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.is.OBook;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;

// this class represents the report structure with all its dependent objects like databases and queries
public final class CIDREObj implements Serializable
{
   public OBook ParentS=null;
   public com.melretor.ia.OBook ParentA=null;

   public CBook Book= new CBook();
   ArrayList GUIDMap= new ArrayList();
   ArrayList NameMap= new ArrayList();
   Hashtable<String, Integer> Code2IndexMap= new Hashtable<String, Integer>();
   ArrayList Index2CodeMap= new ArrayList();

   public String CurrencyMsk="";
   public String FloatMsk="";
   public String DateMsk="";
   public String TimeMsk="";

   
   boolean iRD=false;

   public String GetObjName(int ObjIdx)
   {
      // The index is remapped before lookup. An index past the end gives "".
      ObjIdx=GetOldID2NewID(ObjIdx);
      String NameStr="";
      if(ObjIdx<NameMap.size())
         NameStr=(String)NameMap.get(ObjIdx);
      return NameStr;
   }

   public void SetObjCode(int ObjIdx,String Code)
   {
      // Reusing a code points it at the new index, while the old index still lists that code in
      // Index2CodeMap.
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
   
   public Object GetObjByCode(String Code)
   {
   	// An unknown code makes get return null, and intValue then throws NullPointerException.
   	int ObjIdx= Code2IndexMap.get(Code).intValue();
      Object Obj=FindObjByID(ObjIdx);
      return Obj;
   }

   public void SetRTCGuid(int ObjIdx,String Guid)
   {
      IDREGlb.SetArraySize(GUIDMap,ObjIdx+1);
      GUIDMap.set(ObjIdx,Guid);
   }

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
      // Linear scan that returns the first matching index.
      for(int i=0;i<GUIDMap.size();i++)
         if(((String)GUIDMap.get(i)).equals(Guid))
            return i;
      return -1;
   }
  
   public void SetFlags(int ObjIdx,int newVal,int Mask)
   {
      ObjIdx=GetOldID2NewID(ObjIdx);
      // Index 0 is never changed here; the update methods below skip it the same way.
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

   public int GetObjType(int ObjIdx)
   {
      ObjIdx=GetOldID2NewID(ObjIdx);
      // Index 0 reports 0, as a book does. An object of none of these types gives -1. If several
      // checks match, the last one decides.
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
      // A VisAttrIdx of 0 keeps the box's current visual attribute.
      if(VisAttrIdx!=0)
         box.VisAttrIdx=VisAttrIdx;
      box.InitFlags(box.GetFlags()&~FlagsMask|Flags&FlagsMask);
      box.InitFlags(box.GetFlags());
      box.ToolTip=ToolTip;
   }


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


   public void UpdateReport(int ReportIdx,int Flags,int FlagsMask)
   {
      ReportIdx=GetOldID2NewID(ReportIdx);
      if(ReportIdx==0) return;
      // change Reportinfo
      CReport report=(CReport)FindObjByID(ReportIdx);
      report.InitFlags(report.GetFlags()&~FlagsMask|Flags&FlagsMask);
      report.InitFlags(report.GetFlags());
   }

   public void UpdateReportQuery(int ReportIdx,IDCachedRowSet RS,int IMDBTable)
   {
      ReportIdx= GetOldID2NewID(ReportIdx);
      if(ReportIdx==0) return;
      // change Reportinfo
      CReport report=(CReport)FindObjByID(ReportIdx);
      // The value -1 leaves the table unchanged. The table is set only on an IMDB data source.
      if(IMDBTable!=-1)
         if(report.DSE instanceof CDSEIMDB)
            ((CDSEIMDB)report.DSE).IMDBTable=IMDBTable;

      if(RS!=null && report.DSE instanceof CDSEDB)
      {
      }
   }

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
      // Bit 0x10000 is always cleared for a section with no RendersInto, whatever the caller
      // passes.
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
    * Flags the page of the object currently being formatted as changed.
    * Fire_OnAfterFormattingSection relies on this flag to discard its cached RD3 page.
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

   public void OnPaint(Graphics g)
   {
      if(Book.PE!=null && Book.PE instanceof CPEGDI)
         ((CPEGDI)Book.PE).OnPaint(g);
   }
   

   public void Fire_OnFormattingPage(int PageID)
   {
    	// ParentA is always notified before ParentS, and both are notified when both are set.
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

   public void Fire_OnAfterFormattingSection(int SectionID)
   {
    	if(ParentA!=null)
   		ParentA.Fire_OnAfterFormattingSection(SectionID);
    	if(ParentS!=null)
    	{
      	ParentS.Fire_OnAfterFormattingSection(SectionID);
      	
        // This runs after the handlers have been notified, so a PageChanged set by them through
        // set_RD is seen. The page's RD3 cache entry is then discarded and the change is flagged.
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

   public void Fire_Activated(int ObjID,String BoxName)
   {
    	// BoxName reaches only ParentS.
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

   public void Fire_OnPreview()
   {
     if(ParentS!=null)
     	ParentS.Fire_OnPreview();
   }

   public void ShowDragBox()
   {
      // The section takes precedence over the page (FormattingType 3 vs 2). If the box has
      // neither, FormattingObj keeps its previous value, but the DSE positions are still moved.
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
    * Book.PE must be a CPEHTML here, otherwise the cast throws.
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
   
   public boolean RD3ResendPage(int pg)
   {
      // Resends when no page was sent yet or when the last sent page differs from pg.
      if(Book.PE==null || Book.PE.LastRD3Page==null)
         return true;

      return Book.PE.LastRD3Page.PageNum!=pg;      
   }
   
   public int GetLastRD3Page()
   {
      // -1 means no RD3 page has been sent.
      if(Book.PE!=null && Book.PE.LastRD3Page!=null) return Book.PE.LastRD3Page.PageNum;
      return -1;
   }
   
   public void RD3ResetLastPage()
   {
      if(Book.PE!=null)
      {
         Book.PE.LastRD3Page=null;
         // The multi-page array is replaced with an empty one sized by CacheSize only if it
         // already existed. When it is null it stays null.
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
   
   public ARptBox FindBox(int BoxIdx)
   {
	BoxIdx=GetOldID2NewID(BoxIdx);
      if(BoxIdx==0) return null;
      CRptBox box=(CRptBox)FindObjByID(BoxIdx);
      ARptBox imgbox=null;
      // Returns the formatting-time counterpart of the box, or null when nothing is being
      // formatted.
      if(Book.FormattingObj!=null)
         imgbox=(ARptBox)Book.GetFormattingObj(box);
      return imgbox;
   }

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

   public int MoveDSEToBox(ARptBox box)
   {
      // The returned ID always comes from ParentRptBox, so that field must be non-null, even when
      // no DSE is moved.
      int bid=box.ParentRptBox.BoxID;
      if(box.ParentSect!=null)
      {
         ARptBox bb=box;
         // If this box holds no DSE positions, the first box in the same section that does is used
         // instead. If none does, nothing is moved. Boxes outside a section never move the DSE.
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
   
   public CReport GetReportByIndex(int ReportIdx)
   {
	   ReportIdx=GetOldID2NewID(ReportIdx);
      if(ReportIdx==0) return null;
      return (CReport)FindObjByID(ReportIdx);
   }
   
   public String GetRD3ID(int ObjIdx)
   {
	   ObjIdx=GetOldID2NewID(ObjIdx);
      // Gives "" for index 0, an unknown object, no formatting object, or an unsupported type.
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
   
   void AObjectChanged(Object o)
   {
	   // Changes are tracked only while a section is being formatted (FormattingType 3). Page
	   // formatting (type 2) and any other state are ignored.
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
	   
	   // Only the first change of an object within a page is recorded. The copy stored at that
	   // point is kept, and later calls for the same ID on the same page return here without
	   // replacing it. The object must belong to a page, since objPage is dereferenced without a
	   // check.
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
	   
	   // Drops the cached RD3 rendering of the page so it gets rebuilt. The key is boxed from
	   // PageNum to match the Integer keys removed elsewhere.
	   if(ParentS!=null)
	   {
        	ParentS.RD3PageCache.remove(Integer.valueOf(objPage.PageNum));
        	ParentS.RD3Changed=true;
	   }
   }
}
