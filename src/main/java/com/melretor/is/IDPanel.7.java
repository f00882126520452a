package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.Rect;
import com.melretor.doc.IDDocument;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

public final class IDPanel extends WebFrame implements Serializable {
   int iStatus=0;              // Panel status
   public int Flags=0;         // Frame options
   public int PanelMode=-1;
                               // Panel mode (input or print)
   public int NumRows=0;       // How many rows to display
   public int MaxHRow=0;       // Maximum hight of a row to display
   public boolean ShowRowSelector=true;
                               // show row selector column
   public int  ListTop=0;      // Top posizion of row pannel (input mode list)
   public int  AttR=0;         // Current selected row
   PField Fields[];            // Panel fields
   PPage Pages[];              // Panel pages
   PQuery Queries[];           // Fields lks
   int InfoPriority=0;         // Information priority (bindings)
   Rect BoundRect;
   boolean AutoSaveSamFl=false;
   boolean NeedAutoSave=false;
   public VisAttrList VS;
   boolean WasHidden=false;    // true if the panel was hidden and still has to be updated
   /* RD interface scrollbar */
   boolean RDScrollbar=false;
   StringBuffer ScrollTip=new StringBuffer();
   int ScrollPos=-1;
   public boolean AllowMasterPanelNav = true; // set to false to block navigation while the master document is modified

  /****************************************** METHODS *************************************************/

   private void RenderScrollbar() {
    Rect r=new Rect();
    r.Left=ScrollPos;
    r.Top=ListTop-1;
    r.Width=24;

    // Calculate scroll bar height
    int hh=0;
    for (int i=0;i<Fields.length;i++) {
      if (Fields[i].IsPresent() && (Fields[i].Flags & 0x20000)!=0 && (Fields[i].Flags & 0x10000)!=0) {
          Rect fldr=Fields[i].GetValueRect(PanelMode,0);
          hh=fldr.Top-ListTop;
          break;          // the first matching field gives the offset from the list top
      }
    }
    // The height spans the offset, every row and the gaps between rows, plus 2. For example,
    // hh=20, MaxHRow=18, NumRows=10 and OffsetRow()=2 give 20+180+18+2=220 pixels.
    r.Height=hh+MaxHRow*NumRows+OffsetRow()*(NumRows-1)+2;

    MainFrm.WriteStr("<div id=PSA"+FrIndex+" class=PanelScrollBar onscroll=\"Scrolla("+FrIndex+","+(Parent.Docked ? "true" : "false")+")\" style=\"left:"+r.Left+"px;top:"+r.Top+"px;height:"+r.Height+"px;\">");
    MainFrm.WriteStr("<div id=PSB"+FrIndex+" class=PanelScrollCnt></div></div>");
    // The same UpdateScrollbar call is written in both cases. When RDStatus is 2 it goes inside a
    // comment tagged scr instead of a script block.
    if (MainFrm.RDStatus!=2)
      MainFrm.WriteStr("<script>"+UpdateScrollbar(true)+"</script>");
    else
      MainFrm.WriteStr("<!--scr>"+UpdateScrollbar(true)+"-->");
   }



   String UpdateScrollbar(boolean Tips) {

    // Only panels with flag 0x20000 in PanelMode 0 get a call. Others get an empty string, so
    // callers can append the result without checking.
    if ((Flags & 0x20000)!=0 && PanelMode==0) {
     // Count records and get current record position from query 0
     int nr=0;
     boolean isdomod=false;
       if (Queries[0]!=null && Queries[0].IsDO) {
        if (Queries[0].IDColl!=null)
          isdomod=Queries[0].IDColl.IsModified();
        else {
          IDDocument Doc=GetDocument();
          if (Doc!=null)
           isdomod=Doc.IsModified();
        }
       }
       // nr stays 0 unless the panel is in status 2. With AllowMasterPanelNav false it also stays
       // 0 while the master document is modified, so the scrollbar then reports no records.
       boolean CanNavigate = iStatus == 2 && (AllowMasterPanelNav || !Queries[0].IsMasterDO || !isdomod); // browse status of the panel
       if (CanNavigate)
        nr=Queries[0].RecordCount();
       // Calculate scroll bar height
       int hh=0;
       for (int i=0;i<Fields.length;i++) {
         if (Fields[i].IsPresent() && (Fields[i].Flags & 0x20000)!=0 && (Fields[i].Flags & 0x10000)!=0) {
             Rect fldr=Fields[i].GetValueRect(PanelMode,0);
             hh=fldr.Top-ListTop;
             break;          // the first matching field gives the offset from the list top
         }
       }
      // When Tips is false, '.' is sent in place of the tip text.
      return "UpdateScrollBar("+FrIndex+","+nr+","+Queries[0].ActualPosition+","+NumRows+","+MaxHRow+","+hh+","+(Tips ? Glb.JSEncode(ScrollTip.toString()) : "'.'")+");";
     }
    return "";
   }

  public void SetModified(WebEntryPoint w) {
   if (iStatus==2)
    set_Status(3);
   if ((Flags & 0x2000000)!=0) {
    // AutoSaveSamFl is true only while UpdateRecords runs in the auto-save step. This keeps the
    // save's own changes from requesting another save.
    if (iStatus==3 && !AutoSaveSamFl)
     NeedAutoSave=true;
   }
   // The loop starts at 1 because query 0 is the panel's own record source. Only queries with
   // FieldIndex -1 are refreshed here.
   for (int i=1;i<UQueries();i++)
    if (Queries[i].FieldIndex==-1)
      Queries[i].UpdateLookup(-1,w);
  }

  @Override
  public void ProcessRequest(WebEntryPoint w, WebForm Parent, HttpServletRequest r, boolean flData) {
   boolean modif=false;
   boolean checkmodif=false; // set to true when at least one field with control type 4 changes
   boolean bSendOnSelect=false;

   // This is reset first so that only changes made during this request can trigger the auto-save
   // at the end.
   NeedAutoSave=false;
   if (flData) {
    InfoPriority=0; // Clear priority in case of new data
    int i;
    for (i=0;i<Fields.length;i++) {
      boolean imodif=Fields[i].ProcessRequest(w,Parent,r);
      if (imodif) {
       if (!checkmodif && VS.ControlType(Fields[i].VisualStyle)==4)
        checkmodif=true;
      }
      // The |= lets every field process its input even after an earlier field reported a change.
      modif|=imodif;
    }

    for (i=1;i<Queries.length;i++)
     if (Queries[i].UpdateLKE(w))
      modif=true;

    if (modif) {
     // check each row to see if anything has really changed;
     // unmodified rows past the last record are cleared
     if (checkmodif && (iStatus!=3) && (Flags & 0x800000)!=0) {
      boolean trulymodif=true;
      int m=Queries[0].GetAttRecNumber();
      int n=Queries[0].RecordCount();
      int j;
      for (i=0;i<NumRows;i++) {
        boolean omodif=IsRowModified(i);
        trulymodif|=omodif;
        if (!omodif && i+m>n)
         for (j=0;j<Fields.length;j++)
          Fields[j].bValues(i).Clear();
      }
      if (!trulymodif)
       modif=false;
     }
    }

    if (modif)
     SetModified(w);

    ReValidate();

    // The row selected before this request. It is compared at the end to decide whether the
    // current record must be reloaded.
    int oRow=AttR;

    if (ShowRowSelector) {  // search a radio button selection
      String p;
      if (w.ParamsObj().UseFastRowSelector) {
       // one selector button per row
       for (int j=0;j<NumRows;j++) {
        if (w.GetParameter("S"+FrIndex+"R"+j+".x")!=null) {
          AttR=j;
          SetInput();
          // set request name and add help..
          //
          boolean IsLookup=false;
          if (Parent!=null)
            if (Parent.OpenAs!=0)
              if (Parent.CloseOnSelection) {
              // close the window after selection
              w.DTTObj.SetRequestName("Lookup Selection","Lookup "+GetDTTCaption()+" closed",50);
              w.DTTObj.AddTestItem(iGuid,35,"Lookup "+GetDTTCaption()+" selection","",j);
              w.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(j+1)+" nel pannello "+GetDTTCaption());
              IsLookup=true;
            }

          if (!IsLookup) {
           w.DTTObj.SetRequestName("Row Selection","Panel"+GetDTTCaption()+" SelRow",50);
           w.DTTObj.AddTestItem(iGuid,30,"Panel "+GetDTTCaption()+" row selected","",AttR);
           w.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(AttR+1)+" del pannello "+GetDTTCaption());
          }
          bSendOnSelect=true;
          AcknowledgeWarnings();
          break; // found
        }
       }
      }
      else { // single selector parameter
       p=w.GetParameter("S"+FrIndex);
       if (p!=null && p.length()>0) {
        // The first character of the value is skipped and the rest is read as the row index.
        AttR=Integer.parseInt(p.substring(1));
        SetInput();
        // set request name and add help..
        //
        w.DTTObj.SetRequestName("Row Selection","Panel"+GetDTTCaption()+" SelRow",50);
        w.DTTObj.AddTestItem(iGuid,30,"Panel "+GetDTTCaption()+" row selected","",AttR);
        w.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(AttR+1)+" del pannello "+GetDTTCaption());
        bSendOnSelect=true;
       }
      }
     // Internal error control
     if (AttR>=NumRows || AttR<0)
      AttR=0;
    }

    if (EnableMultipleSel()) {
      // Multiple selection
      if (ShowMultipleSel()) {
       boolean AtLeastOne=false;
       for (int j=0;j<NumRows;j++)
        { // chk sel received -- look if there is a change
          String s=w.GetParameter("CHK"+FrIndex+"R"+j);
          if (s!=null) {
            boolean NVal=s.length()>0;
            if (RD3MultiSel(j,NVal))
              AtLeastOne=true;
          }
       }
       // One change-selection event covers all rows whose check box changed, not one event per
       // row.
       if (AtLeastOne) {
        IDVariant Canc=new IDVariant(0L);
        FireOnChangeSelection(-1,false,true,true,Canc);
       }
      }
      if (w.GetParameter("chks"+FrIndex+".x")!=null) { // toggle
       RD3PanelCommand("seltog");
       set_RD(true);
      }
      if (w.GetParameter("chkn"+FrIndex+".x")!=null) { // none
       RD3PanelCommand("selnone");
      }
      if (w.GetParameter("chka"+FrIndex+".x")!=null) { // all
       RD3PanelCommand("selall");
      }
    }

    int j;
    if (!bSendOnSelect)
     if (Parent.ActiveElement.length()>5) { // minimum is F?C?R?
      // For example, with FrIndex 3 and ActiveElement "F3C2R5", the text after the first R gives
      // row 5. The text between C and R gives field 2.
      if (Parent.ActiveElement.substring(0,("F"+FrIndex+"C").length()).equals("F"+FrIndex+"C")) { // this panel needs row change
       int m=Parent.ActiveElement.indexOf("R");
       if (m>0) {
        try {
         j=Integer.parseInt(Parent.ActiveElement.substring(m+1));
         if (j>=0 && j<NumRows && j!=AttR) {
          // Row can be changed if fields are readonly (i.e. IO fields)
          int n=Parent.ActiveElement.indexOf("C");
          n=Integer.parseInt(Parent.ActiveElement.substring(n+1,m));
          if (n>=0 && n<Fields.length)
           if (Fields[n].IsReadOnly(Fields[n].VisualStyle,AttR)) {
            AttR=j;
            w.DTTObj.SetRequestName("Row Selection","Panel"+GetDTTCaption()+" SelRow due to Cursor change",30);
            w.DTTObj.AddTestItem(iGuid,30,"Panel "+GetDTTCaption()+" row selected by pressing ENTER onto the field "+Fields[n].GetDTTCaption(),"",AttR);
            w.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(AttR+1)+" del pannello "+GetDTTCaption()+" premendo ENTER sul campo "+Fields[n].GetDTTCaption());
           }
         }
        } catch (NumberFormatException nfe) { }
       }
      }
     }

    boolean fine=false;
    // The first activation button found selects its row. fine stops the outer loop as well.
    for (i=0;i<Fields.length && !fine;i++)
     for (j=0;j<NumRows;j++)
      // field activation also selects the row
      if (Fields[i].CanActivate(j) && Fields[i].IdxPanel!=-1) {
       if (w.GetParameter("A"+FrIndex+"C"+i+"R"+j+".x")!=null) {
        AttR=j;
        w.DTTObj.SetRequestName("Row Selection","Panel"+GetDTTCaption()+" SelRow due to field activation",30);
        fine=true;
        break;
       }
      }
    // The current record is reloaded when the row changed or values were modified.
    if (oRow != AttR || modif) {
     w.DTTObj.AddMsg(3,iGuid,37,"IDPanel.ProcessRequest","Panel "+GetDTTCaption()+": selected Row = "+(AttR+1));
     Queries[0].UpdateIMDB(AttR,true,true,true);
    }
    if (bSendOnSelect) {
      FireOnSelectingRow();
    }
   }

   if (WasHidden && !flData) { // panels that are not exposed, invisible or collapsed at the beginning of the document must be updated when something is requested
    w.DTTObj.AddMsg(3,iGuid,72,"IDPanel.UpdatePanel","Panel "+GetDTTCaption()+": update performed for the first time (the panel was either invisible, collapsed or not exposed)");
    UpdatePanel(w);
    WasHidden=false;
   }

   if (!flData) {
    ReValidate();

     // Panel Commands
     if (w.GetParameter("lck"+FrIndex+".x")!=null)
        RD3PanelCommand("lock");
     if (w.GetParameter("unl"+FrIndex+".x")!=null)
        RD3PanelCommand("unlock");
     if (w.GetParameter("top"+FrIndex+".x")!=null)
        RD3PanelCommand("top");
     if (w.GetParameter("bottom"+FrIndex+".x")!=null)
        RD3PanelCommand("bottom");
     if (w.GetParameter("next"+FrIndex+".x")!=null)
        RD3PanelCommand("next");
     if (w.GetParameter("prev"+FrIndex+".x")!=null)
        RD3PanelCommand("prev");
     if (w.iwrd_wce.startsWith("PAN"+FrIndex+":MOV"))
      if (PanelCommand(1073741824,4,true)) {
       ScrollRecTo(Integer.parseInt(w.iwrd_wce.substring(("PAN"+FrIndex+":MOV").length())),w);
       RDScrollbar=false;
      }
      else
       RDScrollbar=true;
     if (w.GetParameter("find"+FrIndex+".x")!=null)
        RD3PanelCommand("find");
     if (w.GetParameter("search"+FrIndex+".x")!=null)
        RD3PanelCommand("search");
     if (w.GetParameter("delete"+FrIndex+".x")!=null)
        RD3PanelCommand("delete");
     if (w.GetParameter("refresh"+FrIndex+".x")!=null)
        RD3PanelCommand("refresh");
     if (w.GetParameter("cancel"+FrIndex+".x")!=null)
        RD3PanelCommand("cancel");
     if (w.GetParameter("save"+FrIndex+".x")!=null)
        RD3PanelCommand("save");
     if (w.GetParameter("insert"+FrIndex+".x")!=null)
        RD3PanelCommand("insert");
     if (w.GetParameter("dupl"+FrIndex+".x")!=null)
        RD3PanelCommand("dupl");
     if (w.GetParameter("print"+FrIndex+".x")!=null)
        RD3PanelCommand("print");
     if (w.GetParameter("csv"+FrIndex+".x")!=null)
        RD3PanelCommand("csv");
     if (w.GetParameter("att"+FrIndex+".x")!=null)
        RD3PanelCommand("attach");
     if (w.GetParameter("list"+FrIndex+".x")!=null)
        RD3PanelCommand("list");

     // Custom commands
     int ik;
     // Commands 0-7 use bits 262144<<icc, so command 3 is 2097152. Commands 8-15 use -1, -2, -4
     // and so on down to -128. Command icc reads parameter "cc"+(icc+1)+FrIndex.
     for (int icc=0;icc<16;icc++) {
      ik=0;
      if (icc>=8)
       switch (icc) {
        case 8 : ik=-1;break;
        case 9 : ik=-2;break;
        case 10 : ik=-4;break;
        case 11 : ik=-8;break;
        case 12 : ik=-16;break;
        case 13 : ik=-32;break;
        case 14 : ik=-64;break;
        case 15 : ik=-128;break;
       }
      else
       ik=262144<<icc;
      if (IsCommandEnabled(ik))
       if (CustomCommands[icc]!=null)
        if (w.GetParameter("cc"+(icc+1)+FrIndex+".x")!=null) {
         w.DTTObj.SetRequestName("Command "+CustomCommands[icc].Caption,"Panel "+GetDTTCaption()+": custom command "+CustomCommands[icc].Caption,50);
         w.DTTObj.AddTestItem(iGuid,32,"Panel "+GetDTTCaption()+" toolbar action","","cc"+(icc+1));
         w.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone "+CustomCommands[icc].Caption+" nella toolbar del pannello "+GetDTTCaption()+" ("+CustomCommands[icc].ToolTip+")");
         PanelCommand(ik,0,true);
        }
     }

     // Page change
     //
     int i;
     // Only the first page button found is honoured.
     for (i=0;i<Pages.length;i++)
      if (w.GetParameter("page"+FrIndex+"_"+i+".x")!=null) {
       w.DTTObj.SetRequestName("Change Page","Panel "+GetDTTCaption()+": go to page "+Pages[i].Header,50);
       set_Page(i);
       w.DTTObj.AddTestItem(Pages[i].iGuid,33,"Panel "+GetDTTCaption()+" change page","");
       w.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone CHANGE-PAGE nella toolbar del pannello "+GetDTTCaption());
       break;
      }

     for (i=0;i<Fields.length;i++)
      if (Fields[i].DataType==10 && Status()==2) {
       if (w.GetParameter("delblob"+FrIndex+"_"+i+".x")!=null) {
        RD3PanelCommand("delblob"+i);
        break;
       }
       else
       if (w.GetParameter("uplblob"+FrIndex+"_"+i+".x")!=null) {
        RD3PanelCommand("upload"+i);
        break;
       }
      }
      else {
       String p=w.GetParameter("sort"+FrIndex+"_"+i+".x"); // image index selected
       if (p!=null && p.length()>0) {
        int yp=0;
        try {
         // The click's Y point is 0 when it is missing or not a number.
         yp=Integer.parseInt(w.GetParameter("sort"+FrIndex+"_"+i+".y")); // Y point selected
        } catch (java.lang.Exception e) { }
        RD3Sort(i,yp);
       }
      }

     boolean fine=false;
     for (i=0;i<Fields.length && !fine;i++)
      for (int j=0;j<NumRows;j++)
       if (Fields[i].CanActivate(j))
        if (w.GetParameter("A"+FrIndex+"C"+i+"R"+j+".x")!=null) {
         w.DTTObj.SetRequestName("Activate Field","Panel "+GetDTTCaption()+": field "+Fields[i].GetDTTCaption()+" activated for row"+(j+1),50);
         w.DTTObj.AddTestItem(Fields[i].iGuid,41,"Panel field "+Fields[i].GetDTTCaption()+" activation","",j+"act");
         w.DTTObj.AddHelpItem(0,0,0,0,"Attiva il campo "+Fields[i].GetDTTCaption()
              +(Layout() == 1 ? "" : " della riga "+(j+1))+" nel panello "+GetDTTCaption());
         Fields[i].Activate(j);
         // the user is surely on this field so we can say that he actually activates it
         if (j<Fields[i].UValues()) // only if the field is actually loaded
          Fields[i].bValues(j).RDField=true;
         fine=true;
         break;
        }
    if (Parent.OpenAs!=0)
      if (Parent.CloseOnSelection) {
        for (int j=0;j<NumRows;j++) {
         if (w.GetParameter("S"+FrIndex+"R"+j+".x")!=null) {
          // close the window after selection
          w.DTTObj.SetRequestName("Lookup Selection","Lookup "+GetDTTCaption()+" closed",50);
          // With the fast row selector, the data pass already recorded these test and help items.
          if (!w.ParamsObj().UseFastRowSelector) {
            w.DTTObj.AddTestItem(iGuid,35,"Lookup "+GetDTTCaption()+" selection","",j);
            w.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(j+1)+" nel pannello "+GetDTTCaption());
          }
          MainFrm.UnloadForm(Parent.FormIdx,true);
          break;
         }
        }
      }
   }

   // Auto-save runs after all commands of the request have been handled. AutoSaveSamFl is raised
   // around UpdateRecords so SetModified does not set NeedAutoSave again.
   if (NeedAutoSave) {
    AutoSaveSamFl=true;
    if (MainFrm!=null) {
     MainFrm.DTTObj.AddMsg(3,iGuid,165,"IDPanel.SetStatus","Panel "+GetDTTCaption()+": Auto Saving");
    }
    UpdateRecords(MainFrm,true);
    AutoSaveSamFl=false;
    NeedAutoSave=false;
   }
   UpdateIndicator(false);

   // Sub-frames are processed last and receive the same flData.
   for (int i=0;i<Fields.length;i++)
    if (Fields[i].SubFrame>0)
     Parent.Frames[Fields[i].SubFrame].ProcessRequest(w,r,flData);
  }
//-----------------------

  public Rect GetBoundRect() { return GetBoundRect(false); }



  public Rect GetBoundRect(boolean recalc) {
   // The stored rectangle is used only when it has a positive size and no recalculation is asked
   // for. Otherwise the extent is measured again from the fields.
   if (BoundRect!=null && BoundRect.Width>0 && BoundRect.Height>0 && !recalc)
    return BoundRect;
   Rect r=new Rect();
   Rect rf=new Rect();
   for (int i=0;i<Fields.length;i++)
    if (Fields[i].IsPresent()) {
     // The last row is measured because it reaches furthest down.
     rf=Fields[i].GetValueRect(PanelMode,NumRows-1);
     if (rf.Left+rf.Width>r.Width)
      r.Width=rf.Left+rf.Width;
     if (rf.Top+rf.Height>r.Height)
      r.Height=rf.Top+rf.Height;
     rf=Fields[i].GetHeaderRect(PanelMode);
     if (rf.Left+rf.Width>r.Width)
      r.Width=rf.Left+rf.Width;
     if (rf.Top+rf.Height>r.Height)
      r.Height=rf.Top+rf.Height;
    }
// leave room for the RD scrollbar
    if (PanelMode==0 && (Flags & 0x20000)!=0) {
      // For example, ScrollPos=300 makes the width at least 318, so 326 is returned after the
      // 8-pixel margin.
      int minw=ScrollPos+18;
      if (r.Width<minw)
        r.Width=minw;
    }
    r.Width+=8;
    r.Height+=8;
   return r;
  }



}
