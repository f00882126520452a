package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.Rect;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import com.melretor.idre.CDSEDO;
import com.melretor.idre.CIDREObj;
import com.melretor.idre.CReport;
import java.io.Serializable;
import java.util.ArrayList;

//Listview panel class
public final class IDPanel extends WebFrame implements Serializable
{
  int iStatus=0;
  public int Flags=0;
  public int PanelMode=-1;
  public int NumRows=0;
  public int PanelPage=0;
  public boolean ShowStatusbar=true;
  public int DynamicRows=0;
  public boolean DynamicHeight=false;
  public int AttR=0;
  PField[] Fields;
  PQuery[] Queries;
  ArrayList SortingList=new ArrayList<>();
  String[] RowErrors;
  public int ValidatingRow=-1;
  String IndText="";
  int EnabledCommands=-1;
  int ExtendedEnabledCommands=-1;
  int iFixedCols=0;
  IMDBObj IMDB;
  CIDREObj MyBook=null;
  int[] iRowUpdateCount;

  /**
   * Process print button
   * Simply call print of the attached book
   * In this case we have to allow a caller to do something in a Print event
   */
  public void PrintBook(WebEntryPoint w)
  {
    // Without a book the OnPrint event is not fired.
    if (MyBook==null)
      return;
    String OC;
    IDVariant Cancel=new IDVariant();
    IDVariant Dest=new IDVariant(3L);
    IDVariant SetWC=new IDVariant(true);

    if (MainFrm!=null)
        MainFrm.DTTObj.AddMsg(3,iGuid,68, "IDPanel.PrintBook","Panel "+GetDTTCaption()+": Fire OnPrint Event");
    //do not use main frame event handler here!
    Parent.OnPrint( this,  Cancel, Dest,SetWC);
    if (Cancel.isFalse())
    {
       MyBook.set_PrintDestination(Dest.intValue());
       boolean WasSet=false;
       //builds where clause

      if (Queries[0].IsDO)
      {
         CReport Rep=(CReport)MyBook.Book.ReportsList.get(0);
         if ((Rep.DSE instanceof CDSEDO) &&((CDSEDO)Rep.DSE).MstTableName.equals(Queries[0].MstTableName))
         {
            //may be DocObj, DOColl or DOC
            if (Queries[0].IDColl!=null)
               MyBook.set_ReportCollection(Rep.GetID(),Queries[0].IDColl);
            else MyBook.set_ReportDocument(Rep.GetID(),Queries[0].Document);
            WasSet=true;
         }
      }

      if (!WasSet)
      {
      	String WC;
        // Drops the first six characters of the stored clause. A clause of six characters or less
        // gives an empty filter.
        if (SetWC.isTrue()&&Queries[0].LastWhereClause.length()>6)
      		WC=Queries[0].LastWhereClause.substring(6);
        else WC="";
        OC=SetWC.isTrue()?SortingListStr():"";
        MyBook.SetReportWhereClause(-1,WC,OC, false /*AppendFixRep*/);
      }
      // Destination 3, the default set above, prints to a file and opens it in a new window.
      if (Dest.intValue()==3)
      {
          MyBook.PrintBook(1,-1);
          w.set_RedirectTo(new IDVariant(MyBook.GetWebFileName()));
          w.set_RedirectNewWindow(true);
      }   
      else 
      {
	        // Margins in form layout: with UseRD3 they are 10, or 16 if the border shows;
	        // otherwise 8 if the border is hidden, else 0. For example, an 800x600 form with RD3
	        // and a visible border gives 784x584.
	        if (Dest.intValue()==1 && Parent.FormWidth>0 && Parent.FormHeight>0)
	        {  int mrg;
	           if(MainFrm.iParamsObj.UseRD3)
		           {mrg=MyBook.HideBorder()?0:6;
			           mrg+=10;
		           }
	           else mrg=
			         MyBook.HideBorder()?8:0; 
	           MyBook.SetSize(Parent.FormWidth-mrg,Parent.FormHeight-mrg);
	        }
	        MyBook.PrintBook(1, 1);
      }	
    }
    else
      if (MainFrm!=null)
          MainFrm.DTTObj.AddMsg(3,iGuid,88, "IDPanel.PrintBook","Panel "+GetDTTCaption()+": print canceled");
  }
  
  public String GetDTTCaption()
  {
    return toString();
  }
  
  public String DecodeStatus(int Status)
  {
    switch (Status)
    {
     case 1: return ("QBE");
     case 2: return ("Data");
     case 3: return ("Updated");
    }
     return (""+Status);
  }
  
  String DecodeCommand(int CmdIdx)
  {
    switch (CmdIdx) { 
      // Command 1 is labelled by the layout: Form when PanelMode is 0, otherwise List.
      case 1: return(PanelMode==0?"Form":"List");
      case 2:  return("Search");
      case 4:  return("Find");
      case 8:  return("Insert");
      case 16:  return("Delete");
      case 32:  return("Cancel");
      case 64:  return("Re-query");
      case 128:  return("Update");
      case 256:  return("Duplicate");
      case 16384:  return("Print");
      case 32768:  return("Group");
      case 1073741824:  return("Navigate");
      case 131072:  return("Export");
    }
      
    return (""+CmdIdx);
  }
  
  //method to trace frame in DTT
  void DTTTrace(WebEntryPoint MainFrm)
  { final String PREFIX="Panel."; 
    //we trace information about item layout panel and fields
    String s="",ext="",rerr="";
    int r,r1,r2,fl;
    boolean DumpData;
     
    if (MainFrm.DTTObj.AddTraceItem(iGuid,4,PREFIX+"Render",""))
    {
      s=Parent.Frames[FrIndex].Caption;
      //State and caption    
      if (!this.IndText.equals("")&&this.ShowStatusbar&&!Collapsed)
        s+=": "+IndText;
	  ext="NF="+Fields.length+" LAY="+PanelMode+" U="+(((Flags&0x200000)!=0)?-1:0)+" D="+(((Flags&0x400000)!=0)?-1:0)+" I="+(((Flags&0x800000)!=0)?-1:0)+" S="+(((Flags&0x1000000)!=0)?-1:0)+" L="+((Locked())?-1:0)+" ST="+iStatus+" NR="+Queries[0].RecordCount()+" AP="+Queries[0].GetAttRecNumber()+" AR="+AttR+" PG="+PanelPage+" V="+((Visible)?-1:0)+" C="+((Collapsed)?-1:0)+" E="+((Exposed()?-1:0));
      if (PanelMode==1)
         {Rect br=GetBoundRect(); ext+=" TW="+br.Width+" TH="+br.Height;}
      
      //errors
      for (rerr=" ERR=",r=0;r<NumRows;r++) rerr+=RowErrors[r]+"§";

     MainFrm.DTTObj.AddTraceToken(iGuid,7,PREFIX+"Caption",s,ext+rerr);
     
     //records and values for all or current 
     r1=0; r2=NumRows; DumpData=true;
     // Only the active row is dumped when the setting is 1 or in form layout. Otherwise rows run
     // from 0 to min(NumRows, setting)-1; for example, 10 rows with a setting of 4 gives rows 0 to
     // 3.
     if (MainFrm.DTTObj.TraceRecToDump==1 ||
         (MainFrm.DTTObj.TraceRecToDump>1&&PanelMode==1) 
        )
       { r1=AttR; r2=AttR; if (IsPanelFixActiveRowWhenScrolled()&&(AttR<0||AttR>=NumRows)) DumpData=false;}
     else if (MainFrm.DTTObj.TraceRecToDump>1) r2=(r2<MainFrm.DTTObj.TraceRecToDump?r2:MainFrm.DTTObj.TraceRecToDump)-1;
     
     if (DumpData&&MainFrm.DTTObj.TraceRecToDump>0)
      for (r=r1;r<=r2;r++)
      {
      	for (fl=0;fl<Fields.length;fl++)
          {
            ext="E="+((Fields[fl].IsEnabled(r))?-1:0)+" V="+((Fields[fl].IsVisible(r))?-1:0)+" P="+((Fields[fl].IsPresent())?-1:0)+" VS="+Fields[fl].GetVisualStyle(r)+" PI="+Fields[fl].IdxPanel; 
            if (Fields[fl].IsVisible(r)&&PanelMode==1)
            { Rect rec=Fields[fl].GetValueRect(PanelMode,AttR);
              ext+=" X="+rec.Left+" Y="+rec.Top+" H="+rec.Height+" W="+rec.Width;
              if (Fields[fl].IdxPanel!=-1&&(Fields[fl].Flags&0x100000)==0)
                { rec=Fields[fl].GetHeaderRect(PanelMode);
                  ext+=" HX="+rec.Left+" HY="+rec.Top+" HH="+rec.Height+" HW="+rec.Width;
                }
            }
            if (Fields[fl].bValues(r).IsError()) ext+=" ERR="+Fields[fl].bValues(r).GetErrorText();
            // Fields of DataType 10 are traced as the text BLOB instead of their value.
            MainFrm.DTTObj.AddTraceToken(iGuid,8, Fields[fl].IdxPanel==-1?Fields[fl].Header:PanelMode==0?Fields[fl].AbbrHeaderList:Fields[fl].AbbrHeaderForm,Fields[fl].DataType==10 ? new IDVariant("BLOB") : Fields[fl].bValues(r).Value, ext);
          }
      }
    }
  }

  //DOM methods
   public void SetQueryDocument(int QryIndex,IDDocument Document,boolean MasterPanel) 
   { int OldR=AttR;
   
     // Only query 0 is bound to the panel. A pending update is cancelled when the document
     // changes, and the old document or collection stops pointing to this panel.
     if (QryIndex==0)
     { if (Status()==3&&Queries[QryIndex].Document!=Document) 
          CancelUpdate(MainFrm);
       if (Status()==2)
         set_Status(1); 
       SaveQBE(3);
       if (Queries[QryIndex].IDColl!=null)
          Queries[QryIndex].IDColl.UIPanel=null;
       if (Queries[QryIndex].Document!=null)
          Queries[QryIndex].Document.UIPanel=null;
     }
     
     // Document and collection are exclusive: setting one clears the other and the template.
     Queries[QryIndex].Document=Document;
     Queries[QryIndex].IDColl=null;
     Queries[QryIndex].DocTempl=null; 
     if (QryIndex==0) 
     { if (Queries[QryIndex].Document!=null)
          Queries[QryIndex].Document.UIPanel=this;
       RD3Change(51);
       if (MasterPanel!=Queries[0].IsMasterDO)
         RD3Change(35);
       Queries[0].IsMasterDO=MasterPanel;
       // A non-master panel loses locking (except on mobile) and info messages.
       if (!MasterPanel)
       // il doc non serve a nulla...
       { if (Lockable&&!MainFrm.IsMobile())
           {Lockable=false; RD3FrameChange(5);} 
         if (ShowInfoMessages) set_ShowInfoMessages(false); 
       }
       else if (Document!=null) iImage=Document.GetIcon(); // sarebbe da salvare quello del primo doc, in teoria
     }
       
     if (Document!=null)  Document.set_UIBound(true); 
     // The query is reloaded, and the old row is kept if it still fits the panel.
     if (QryIndex==0) 
       { FindData(MainFrm,false,false);
         // mantieni la vecchia posizione
         if (OldR>=0&&OldR<NumRows)  AttR=OldR;    
       }
   } 

  public void  SetQueryCollection(int QryIndex,IDCollection IDColl)
  {
    this.SetQueryCollection(QryIndex, IDColl, false);
  }
  
  public void SetQueryCollection(int QryIndex,IDCollection IDColl,boolean MasterPanel)
  {  int i,OldR=AttR,PanelTopRow=Queries[QryIndex].GetAttRecNumber();
     IDDocument oldDocTempl;
     
     if (QryIndex==0)
     { if (Status()==3&&Queries[QryIndex].IDColl!=IDColl) 
            CancelUpdate(MainFrm);
       if (Status()==2)
        set_Status(1);    
       SaveQBE(3);
       if (Queries[QryIndex].IDColl!=null)
         Queries[QryIndex].IDColl.UIPanel=null;
       if (Queries[QryIndex].Document!=null)
         Queries[QryIndex].Document.UIPanel=null;
     }
     Queries[QryIndex].IDColl=IDColl;
     // IDColl must not be null here.
     IDColl.set_ShowDeleted(false);
     IDColl.set_UIBound(true);
     // The template survives only for a master panel on query 0, where it is put back at the end.
     // Otherwise it stays cleared.
     oldDocTempl=Queries[QryIndex].DocTempl;
     Queries[QryIndex].DocTempl=null;
     Queries[QryIndex].Document=null;
     if (MasterPanel!=Queries[0].IsMasterDO)
         RD3Change(35);
     Queries[QryIndex].IsMasterDO=MasterPanel;
     if (QryIndex==0)
     {
       if (Queries[QryIndex].IDColl!=null)
         Queries[QryIndex].IDColl.UIPanel=this;    

       RD3Change(51);
       if (!MasterPanel)
       // il doc non serve a nulla...
       { if (Lockable&&!MainFrm.IsMobile()) 
            {Lockable=false;RD3FrameChange(5);}  
         if (ShowInfoMessages) set_ShowInfoMessages(false); 
         // A panel with flag 0x1000000 and no filter document gets one built from the master
         // class. If creation fails, DocFilter stays null and the failure is logged.
         if (((Flags&0x1000000)!=0) && Queries[0].DocFilter==null)
		 // mi creo docfilter al volo
		 {  IDDocument nd = MainFrm.CreateDocument(Queries[0].MstTableName);
		       if (nd==null)
		       {
	   				MainFrm.DTTObj.AddMsg(1,iGuid,192, "IDPanel.SetQueryCollection","Panel "+GetDTTCaption()+": cannot create DocFilter class "+Queries[0].MstTableName);
		       }
		       else 
		       {  nd.Clear();
		          nd.SetMainFrm(MainFrm,IMDB);
		       }
		   Queries[0].DocFilter=(IDDocument)nd;    
		 }      
       }
       // FindData reports whether it moved the position. The old row is restored only when it did
       // not.
       boolean spostato=FindData(MainFrm,false,true);
       // mantieni la vecchia posizione
       if (OldR>=0&&OldR<NumRows&&!spostato) 
       { AttR=OldR;
        // Keep the active row inside the new collection by moving the top row back. For example,
        // with Count 25, NumRows 10, PanelTopRow 20 and AttR 7, 27 is past 25, so the top row
        // becomes 16 and AttR becomes 9. With Count 5 the top row clamps to 1 and AttR to 4.
        if (IDColl.Count()>0&&(PanelTopRow+AttR>IDColl.Count()))
          {PanelTopRow=IDColl.Count()-NumRows+1; 
           if (PanelTopRow<1) { PanelTopRow=1; AttR=IDColl.Count()-1;}
           else AttR=NumRows-1;
          }
       }
       UpdateDynRows(Queries[0].RecordCount());
 
       if (!spostato)
       {
         // Mobile, bootstrap and fluid panels scroll to record 1, then grow the dynamic rows so
         // the old top row is still shown and select it by 0-based index.
         if (MainFrm.IsMobile()||MainFrm.IsBootstrap()||IsFluidPanel())
              { ScrollRecTo(1,MainFrm); 
                if (DynamicRows<PanelTopRow)
                  SetDynRows(PanelTopRow,DynamicHeight);
                set_SelectedRow(PanelTopRow-1);
              }
         else ScrollRecTo(PanelTopRow,MainFrm); 
       }
       if (SortingList.size()!=0) 
        {EnableSorting();
        }
       if (SortingList.size()==0&&IDColl.Count()>0)
       {
        IDCollection col = IDColl;
    	col.MoveFirst();
    	IDDocument doc = col.GetAt();

		// crea la stringa ORDER BY  sulla base della collection
		String OB="";
		DOMDObj MD=doc.GetMD();
		// SortCriteria ends at the first 0. The absolute value is the property index and the sign
		// gives the direction, so {3,-5,0} gives "<tag of 3> asc, <tag of 5> desc". MoveFirst
		// leaves the collection on its first record.
		for (i=0;i<col.SortCriteria.length&&col.SortCriteria[i]!=0;i++)
		{
			DOMDProp MDp=MD.GetProp(Math.abs(col.SortCriteria[i]));
			OB+=(OB.length()==0?"":", ")+MDp.ObjTag+(col.SortCriteria[i]>0?" asc":" desc");

		}
		if (OB.length()>0) 
			 /* pannello SetSort  */ set_SortingListStr(OB);
       }
      SetRDRowSel(-1,true);
     }
     if (QryIndex==0&&MasterPanel) 
     { Queries[QryIndex].DocTempl=oldDocTempl;
       RD3Change(51);  
    }
    
  } 
  
  public void SetDocumentClass(int QryIndex,String DocClass)
  { IDDocument nd; 
     
    Queries[QryIndex].MstTableName=DocClass;
    Queries[QryIndex].IsDO=true;
    Queries[QryIndex].MaxRows=0; // di default tutti  
    try
    {  nd = MainFrm.CreateDocument(DocClass);
       if (nd==null)
       {
	   				MainFrm.DTTObj.AddMsg(1,iGuid,192, "IDPanel.SetDocumentClass","Panel "+GetDTTCaption()+": cannot create DocTemplate class "+DocClass);
       }
       else 
       {  nd.Clear();
          nd.SetMainFrm(MainFrm,IMDB);
       }
    	// Query 0 gets an empty collection plus the template. Other queries get the document
    	// itself, marked as not inserted. If creation failed, the template or document is null.
    	if (QryIndex==0)
    	 { Queries[QryIndex].Document=null; 
    	   Queries[QryIndex].IDColl=new IDCollection();
    	   Queries[QryIndex].IDColl.set_UIBound(true);
    	   Queries[QryIndex].IDColl.set_MainFrm(MainFrm);
    	   Queries[QryIndex].IDColl.set_imdb(IMDB);
    	   Queries[QryIndex].DocTempl=(IDDocument)nd; 
    	   Queries[QryIndex].IsMasterDO=true;
    	   Queries[QryIndex].IDColl.UIPanel=this;
    	   RD3Change(51);    	   
    	 }
    	else
    	 { Queries[QryIndex].Document=(IDDocument)nd;
    	   nd.set_Inserted(false);
    	 }
    }
    catch (Exception Err) { MainFrm.DTTObj.AddException(iGuid,"Panel.SetDocumentClass","Can't set document class",Err);  }
  }
 
 public void SetDOWhereClause(String wc)
  	{	Queries[0].Text[2]=wc;  //non gestito gruppo join
 	}
 	
public  IDDocument GetDocument()
 {
 	// per default torna il document del record corrente
 	return GetDocument(-1);
 }    
  
 public IDDocument GetDocument(int r)
  { IDDocument d=null;
	// -1 means the row being validated, or the active row when none is.
	if(r==-1) if (ValidatingRow!=-1) r=ValidatingRow;
			else r=AttR;

  
   if (Queries[0].IDColl!=null)
   {
	  // z is the 1-based absolute position of screen row r. For example, top record 11 and row 2
	  // give position 13. A row past RecordCount yields null.
	  int z=Queries[0].GetAttRecNumber()+r;
	  if (z<=Queries[0].RecordCount())
	   {	boolean WasUI=Queries[0].IDColl.UIMode();
	 	// UI mode is switched on only for the positioning read, then put back as it was.
	 	if (!WasUI)	Queries[0].IDColl.set_UIMode(true);
	    Queries[0].IDColl.set_AbsolutePosition(z);
	    d=(IDDocument)Queries[0].IDColl.GetAt();
	  	if (!WasUI) Queries[0].IDColl.set_UIMode(false);
	   }
   }  
   else if (r==0) d=Queries[0].Document;
   return d;
  }
  public void SetDocument(IDDocument NewValue)
  { SetQueryDocument(0,NewValue,false);
  }
   //paramentri di lookup x il prossimo campo da aggiungere
   public void  AddLookupParam(int QryIndex,int TblIdx,int FldIdx, String PropName) 
   {
   	AddLookupParam(QryIndex,TblIdx,FldIdx,PropName,false);
   }
   
   public void  AddLookupParam(int QryIndex,int TblIdx,int FldIdx, String PropName, boolean AutoLookup)
   {
   	Queries[QryIndex].AddLookupParam(TblIdx,FldIdx,PropName,AutoLookup);
   }
   
   public void AddLookupValue(int QryIndex,String PropName,IDVariant Value)
   {
   	Queries[QryIndex].AddLookupValue(PropName,Value);
   }
   
   public void SetLookupDocument(IDDocument Document) 
   {  String cs;
        if (Document==null) return;
   
		cs= Document.TypeName();
    	// Query 0 is skipped; every other query of the same class receives the document.
    	for (int i=1;i<Queries.length;i++)
			if (Queries[i].IsDO&&Queries[i].MstTableName.equals(cs))
			{ Queries[i].IsDO=true;
			  Queries[i].Document=Document;
			}   
   }

   // properties (sort of) for VB, where there is no overloading
      public IDDocument pDocument()
      {
         return GetDocument();
      }
   
       public void set_pDocument(IDDocument d)
      { SetDocument(d);
      }
      
      public IDCollection pCollection()
      {  return Queries[0].IDColl;
      }
      
      public void set_pCollection(IDCollection c)
      {  SetQueryCollection(0,c);
      }

     public IDVariant FieldValue(int FldIndex) 
      { return new IDVariant(Fields[FldIndex].bValues(AttR).Value);
      }
      
     public void set_FieldValue(int FldIndex,IDVariant NewValue) 
     { if (Fields[FldIndex].UpdateField(NewValue))
      { SetModified(MainFrm);
        ReValidate();
      }
     }

     // recupera e setta il numero di Row Inserted Updated Deleted a l'indice della riga
     public int RowUpdateCount(int i) {return iRowUpdateCount[i];}
     /**
      * The index must be within iRowUpdateCount.
      */
     public void set_RowUpdateCount(int i,int n) {iRowUpdateCount[i]=n;}
    
     //public method to enable/disable buttons
     public void SetCommandEnabled(int cmd,boolean st)
     { int olde=cmd>0?EnabledCommands:ExtendedEnabledCommands;
       // A positive cmd sets bits in EnabledCommands, a negative one in ExtendedEnabledCommands by
       // its absolute value. Both masks start at -1, so all commands start enabled.
       if (cmd>0)  EnabledCommands=(EnabledCommands&~cmd)|(st?cmd:0);
       else ExtendedEnabledCommands=(ExtendedEnabledCommands&~Math.abs(cmd))|(st?Math.abs(cmd):0);
       // Redraw only when a mask actually changed.
       if ((cmd>0&&olde!=EnabledCommands)||(cmd<0&&olde!=ExtendedEnabledCommands))
       { set_RDCaption(true); // per tapbar
         if (cmd>0) RD3Change(33);
         else 	RD3Change(55); 
       }
     }
     public boolean IsCommandEnabled(int cmd)
     { if (cmd>0) return ((EnabledCommands&cmd)!=0);
       else return ((ExtendedEnabledCommands&Math.abs(cmd))!=0);
     }
     
	// colonne congelate
     public int FixedCols() {return iFixedCols;}
     public void set_FixedCols(int n)
     {
	     // Setting the same count again causes no redraw.
	     if (iFixedCols!=n) 
	     { 
	     	set_RD(true);
	     	iFixedCols=n;
 			RD3Change(27);
     	}
     }
}
