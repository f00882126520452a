package com.melretor.is;
import com.melretor.XMLNode;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.IDDocument;
import com.melretor.idre.CIDREObj;
import java.io.Serializable;

public final class IDPanel extends WebFrame implements Serializable  {

  // Variables
  int iStatus=0;
  public int Flags=0;
  public int PanelMode=-1;
  public int NumRows=0;
  public int MaxHRow=0;
  public int PanelPage=0;
  public int HeaderSize=0;
  public boolean ShowToolbar=true;
  public boolean ShowStatusbar=true;
  public boolean ShowRowSelector=true;
  /**
   * 203: Makes room for the group label rows at the same condition as case 2. For example, 3
   * labels with MaxHRow 20 add 60 to lhe.
   */
  public int DynamicRows=0;
  public boolean DynamicHeight=false;

  boolean DisableChangeRow = false;
  public int ListLeft=0;
  public int ListTop=0;
  public int ListWidth=0;
  public int ListHeight=0;
  public int AttR=0;
  int VListResizeMode=0;
  int HListResizeMode=0;
  int iVisualStyle=0;

  PQuery[] Queries;
  int EnabledCommands=-1;
  int ExtendedEnabledCommands=-1;
  public boolean ConfirmDelete=true;
  public boolean HighlightDelete=true;

  CIDREObj MyBook=null;
  public String QBETip="";

  public boolean ActivateRightClick=false;

  public PListGroup GroupRoot;
  public boolean SendPositions=false;
  public boolean ForceSendPosition=false;

  // RD3 Members
  protected BitArray RD3ListCache=null;
  protected BitArray RD3FormCache=null;
  protected int[] RD3UpdateCount=null;

  private boolean RD3ChangeSel=false;
  private int BlockingCommands=213204;

  protected boolean ReorderColumn=false;
  protected boolean ResizeColumn=false;

  public boolean TooltipOnEachRow;

  public int iVisualFlags=0;
  public int iUseListQBE=0;
  public boolean FluidPanel=false;
  public int DesignListHeight=-100; // if -100 ListHeight is used

  /**
   * Writes one property, chosen by idx, as an attribute on t. When nodef is true, a value equal to
   * its default is left out. For most cases that default is the value tested in the skip
   * condition.
   */
  private void SetRD3Property(int idx, XMLNode t, boolean nodef)
  {
   switch (idx) {

      case 0:
        if (PanelMode==0 && nodef) break;
        t.SetAttribute("mod",Integer.toString(PanelMode));
        break;

      case 1:
        t.SetAttribute("sta",Integer.toString(iStatus));
        if (Queries[0]!=null && Queries[0].IsDO) {
          boolean isdomod=false;
          boolean cansave=true;
          if (Queries[0].IDColl!=null)     isdomod=Queries[0].IDColl.IsModified();
          else {
            IDDocument Doc=GetDocument();
            if (Doc!=null) isdomod=Doc.IsModified();
          }
          // cansave is only asked for when the document is modified. An unmodified document always
          // counts as savable.
          if (isdomod) cansave=CanSaveMasterDoc();
          if (!nodef || isdomod) t.SetAttribute("dom",(isdomod ? "1":"0"));
          // csa is written only when nodef is false or saving is not allowed.
          if (nodef && cansave) break;
          t.SetAttribute("csa",(cansave ? "1":"0"));
        }
        break;

      case 2: {
        int numR=NumRows;
        if (MainFrm.IsMobile() && IsShowingGrouping()) {
          if (Queries[0].RecordCount()==NumRows) {
            int numLabels = GroupRoot.getLabelNumber();
            numR+=numLabels;
          }
        }
        t.SetAttribute("num",Integer.toString(numR));
        break;
      }

      case 3:
        // A MaxHRow of 0 is sent as 20.
        t.SetAttribute("mhr",Integer.toString(MaxHRow!=0 ? MaxHRow:20));
        break;

      case 4:
        if (PanelPage==0 && nodef) break;
        t.SetAttribute("pag",Integer.toString(PanelPage));
        break;

      case 5:
        t.SetAttribute("hds",Integer.toString(HeaderSize));
        break;

      case 6:
        if (ShowRowSelector && nodef) break;
        t.SetAttribute("srs", (ShowRowSelector ? "1":"0"));
        break;

      case 7:
        if (!ShowMultipleSel(false) && nodef) break;
        t.SetAttribute("sms", (ShowMultipleSel(false) ? "1":"0"));
        break;

      case 8:
        if (EnableMultipleSel() && nodef) break;
        t.SetAttribute("ems",(EnableMultipleSel() ? "1":"0"));
        break;

      case 9:
        if (DynamicRows==0 && nodef) break;
        t.SetAttribute("dyr",Integer.toString(DynamicRows));
        break;

      case 10:
        if (!DynamicHeight && nodef) break;
        t.SetAttribute("dyh",(DynamicHeight ? "1":"0"));
        break;

      case 11:
        if ((Flags & 0x20000)!=0 && nodef) break;
        t.SetAttribute("hsc",((Flags & 0x20000)!=0 ? "1":"0"));
        break;

      case 12:
        if ((Flags & 0x80000)!=0 && nodef) break;
        t.SetAttribute("hli",((Flags & 0x80000)!=0 ? "1":"0"));
        break;

      case 13:
        if ((Flags & 0x40000)!=0 && nodef) break;
        t.SetAttribute("hfo",((Flags & 0x40000)!=0 ? "1":"0"));
        break;

      case 14:
        if ((Flags & 0x200000)!=0 && nodef) break;
        t.SetAttribute("upd",((Flags & 0x200000)!=0 ? "1":"0"));
        break;

      case 15:
        if ((Flags & 0x400000)!=0 && nodef) break;
        t.SetAttribute("del",((Flags & 0x400000)!=0 ? "1":"0"));
        break;

      case 16:
        if ((Flags & 0x800000)!=0 && nodef) break;
        t.SetAttribute("ins",((Flags & 0x800000)!=0 ? "1":"0"));
        break;

      case 17:
        if ((Flags & 0x1000000)!=0 && nodef) break;
        t.SetAttribute("sea",((Flags & 0x1000000)!=0 ? "1":"0"));
        break;

      case 18:
        if ((Flags & 0x2000)!=0 && nodef) break;
        t.SetAttribute("sor",((Flags & 0x2000)!=0 ? "1":"0"));
        break;

      case 19:
        if (ListLeft==0 && nodef) break;
        t.SetAttribute("lle",Integer.toString(ListLeft));
        break;

      case 20:
        if (ListTop==0 && nodef) break;
        t.SetAttribute("lto",Integer.toString(ListTop));
        break;

      case 21:
        t.SetAttribute("lwi",Integer.toString(ListWidth));
        break;

      case 22: {
        int lhe=ListHeight;
        if(IsFluidPanel() && DesignListHeight!=-100)
          lhe=DesignListHeight;

        if (MainFrm.IsMobile() && IsShowingGrouping()) {
          if (Queries[0].RecordCount() == NumRows) {
            int numLabels = GroupRoot.getLabelNumber();
            lhe += numLabels*MaxHRow;
          }
        }
        t.SetAttribute("lhe",Integer.toString(lhe));
        break;
      }
      case 23:
        // While grouping is shown, the active row is not sent unless positions are sent or forced.
        // Otherwise it is written when nonzero, or always when nodef is false.
        if (!(IsShowingGrouping() && !SendPositions && !ForceSendPosition) && (AttR!=0 || !nodef)) {
          t.SetAttribute("atr",Integer.toString(AttR));
          if (ForceSendPosition) t.SetAttribute("ftr", "1");
        }
        break;

      case 24:
        if (VListResizeMode==3 && nodef) break;
        t.SetAttribute("vre",Integer.toString(VListResizeMode));
        break;

      case 25:
        if (HListResizeMode==3 && nodef) break;
        t.SetAttribute("hre",Integer.toString(HListResizeMode));
        break;

      case 26:
        t.SetAttribute("sty",Integer.toString(MainFrm.VisualStyleList.GetTrueIdx(iVisualStyle)));
        break;

      case 27:
        if (FixedCols()==0 && nodef) break;
        t.SetAttribute("fix",Integer.toString(FixedCols()));
        break;

      case 28:
        if (QBETip.length()==0 && nodef) break;
        t.SetAttribute("qtp",QBETip);
        break;

      case 29:
        if (ShowToolbar && nodef) break;
        t.SetAttribute("stb",(ShowToolbar ? "1":"0"));
        break;

      case 30:
        if (ShowStatusbar && nodef) break;
        t.SetAttribute("ssb",(ShowStatusbar ? "1":"0"));
        break;

      case 31: {
        if (!(IsShowingGrouping() && !SendPositions && !ForceSendPosition)) {
          int p=Queries[0].GetAttRecNumber();
          // A position of 0, or status 1, is reported as 1. Since 1 is the default, it is then
          // left out under nodef.
          if (p==0 || Status()==1) p=1;
          if (p!=1 || !nodef) t.SetAttribute("acp",Integer.toString(p));
        }
        break;
      }

      case 32:
        if (Queries[0].RecordCount()!=-1 || !nodef) {
          t.SetAttribute("tot",Integer.toString(Queries[0].RecordCount()));
          if (Queries[0].IDColl!=null) t.SetAttribute("mor",(Queries[0].IDColl.HasMoreElements ? "1":"0"));
        }
        break;

      case 33:
        {
          int ec=EnabledCommands;
          if (IsDO()) {
            IDDocument Doc=GetDocument();
            DOMDObj MD=(Doc!=null ? Doc.GetMD():null);
            // Clears 0x40 when the query is not the master DO. Clears 0x10000 unless there is a
            // document whose MD has a service bit in 0xfc and which is not inserted. MD is read
            // only after Doc is known to be non-null.
            if (!Queries[0].IsMasterDO) ec&=~0x40;
            if (Doc==null || (MD.Services & 0xfc)==0 || Doc.Inserted())
              ec&=~0x10000;
          } else
            ec&=~0x10000;
          // -1 is the default here, so a mask with no bits cleared is omitted under nodef.
          if (ec!=-1 || !nodef) t.SetAttribute("enc",Integer.toString(ec));
          break;
        }

      case 34:
        if (MyBook!=null || !nodef) t.SetAttribute("bok",(MyBook!=null ? "1":"0"));
        break;

      case 35: {
        boolean mst=(Queries[0]!=null && Queries[0].IsDO & Queries[0].IsMasterDO);
        if (mst || !nodef) t.SetAttribute("mst",(mst ? "1":"0"));
        break;
      }

      case 36: {
        boolean b=IsAdvTabOrderEnabled();
        if (b || !nodef) t.SetAttribute("ata",(b ? "1":"0"));
        break;
      }

      case 37: {
        boolean b=ActivateRightClick;
        if (b || !nodef) t.SetAttribute("arc",(b ? "1":"0"));
        break;
      }

      case 38: {
        boolean b=ShowInfoMessages;
        if (b || !nodef) t.SetAttribute("inf",(b ? "1":"0"));
        break;
      }

      case 39: {
        boolean flSingleDoc=IsDO() && Queries[0].IsMasterDO && Queries[0].IDColl==null;
        if (flSingleDoc || !nodef) t.SetAttribute("sdo",(flSingleDoc ? "1":"0"));
        break;
      }

      case 40:
        if (ConfirmDelete && nodef) break;
        t.SetAttribute("cde",(ConfirmDelete ? "1":"0"));
        break;

      case 41:
        t.SetAttribute("cbk",Integer.toString(BlockingCommands));
        break;

      case 42:
        if (!ReorderColumn && nodef) break;
        t.SetAttribute("rcl",(ReorderColumn ? "1":"0"));
        break;

      case 43:
        if (!ResizeColumn && nodef) break;
        t.SetAttribute("rsc",(ResizeColumn ? "1":"0"));
        break;

      case 44:
        // The group tree is serialized only when grouping is enabled and shown
        if (GroupingEnabled() && ShowGroups()) {
          if (GroupRoot!=null)  GroupRoot.RD3RenderDifference(t);
        }
        break;

      case 45:
        if (!GroupingEnabled() && nodef) break;
        t.SetAttribute("grn", (GroupingEnabled() ? "1":"0"));
        break;

      case 46:
        if (!ShowGroups() && nodef) break;
        t.SetAttribute("sgr", (ShowGroups() ? "1":"0"));
        break;

      case 47:
        if (HighlightDelete && nodef) break;
        t.SetAttribute("hde",(HighlightDelete ? "1":"0"));
        break;

      case 48:
        if (!SelectAllOnlyVisible() && nodef) break;
        t.SetAttribute("sov",(SelectAllOnlyVisible() ? "1":"0"));
        break;

      case 49:
        if (!TooltipOnEachRow && nodef) break;
        t.SetAttribute("tor",(TooltipOnEachRow ? "1":"0"));
        break;

      case 50:
        if (!EnableInsertWhenLocked() && nodef) break;
        t.SetAttribute("eil",(EnableInsertWhenLocked() ? "1":"0"));
        break;

      case 51:
        if (Queries[0].DocTempl==null && nodef) break;
        t.SetAttribute("hdt",(Queries[0].DocTempl!=null ? "1":"0"));
        break;

      case 52:
        if (iVisualFlags==0 && nodef) break;
        t.SetAttribute("vfl",Integer.toString(iVisualFlags));
        break;

      case 53:
        if (LoadingPolicy()==1 && nodef) break;
        t.SetAttribute("lpl",Integer.toString(LoadingPolicy()));
        break;

      case 54:
        if (PullToRefresh() && nodef) break;
        t.SetAttribute("pre",(PullToRefresh() ? "1":"0"));
        break;

      case 55: {
        int ec=ExtendedEnabledCommands;
        if (ec!=-1 || !nodef) t.SetAttribute("eec",Integer.toString(ec));
        break;
      }

      case 56:
        if (!UseListQBEEnabled() && nodef) break;
        t.SetAttribute("lqb", Integer.toString(iUseListQBE));
        break;

      case 57:
        if (!FluidPanel && nodef) break;
        t.SetAttribute("pfp",(FluidPanel ? "1":"0"));
        break;
    }
  }

  public void ResetRD3Cache()
  {
    MainFrm.RD3AddEvent("rcache",GetRD3Ident());

    if (Status()==1) {
      RD3ListCache=new BitArray(1);
      RD3FormCache=new BitArray(1);
    } else {
      // The caches are sized for the loaded records plus one page of rows. In status 1 they hold a
      // single entry.
      RD3ListCache=new BitArray(Queries[0].RecordCount()+NumRows);
      RD3FormCache=new BitArray(Queries[0].RecordCount()+NumRows);
    }

    // Per-record update counts exist only for collection-backed queries with RD3 in use. Otherwise
    // the array keeps its earlier value.
    if (Queries[0].IDColl!=null && MainFrm.ParamsObj().UseRD3)
      RD3UpdateCount=new int[Queries[0].RecordCount()];

    RD3Change(32); // change speciale: dopo aver messo a false la cache
  }

  public void ClearRD3Cache()
  { ResetRD3Cache(); }

  /**
   * Clears from the 1-based row from through the end of the list cache.
   */
  public void ClearRD3Cache(int from)
  { ClearRD3Cache(from,RD3ListCache.length()); }

  public void ClearRD3Cache(int from, int to)
  {
    // from is 1-based and to is inclusive. For example, from=3, to=5 clears indices 2, 3 and 4.
    for (int i=from-1; i<to; i++) {
      RD3ListCache.set(i,false);
      RD3FormCache.set(i,false);
    }

    RD3Event Ev=MainFrm.RD3AddEvent("rcache",GetRD3Ident());
    Ev.SetAttribute("from",Integer.toString(from));
    Ev.SetAttribute("to",Integer.toString(to));

    if (RD3UpdateCount!=null) {
      // The update counts may be shorter than the caches, so to is clamped before they are reset.
      if (to>RD3UpdateCount.length) to=RD3UpdateCount.length;
      for (int i=from-1; i<to; i++) RD3UpdateCount[i]=0;
    }
  }

  // Eventi

  protected void RD3Scroll(int ap)
  {
    // Moves the panel so that ap is the first shown record, then reports the new active row and
    // position. If the panel is near the end of what is loaded, more rows are fetched.
    int ar=AttR;
    if (PanelCommand(1073741824,4,true)) {

      // DisableChangeRow is held for the whole scroll. It is cleared only on the fixed-active-row
      // path below.
      if (PanelMode==0 && IsPanelFixActiveRowWhenScrolled())
        DisableChangeRow = true;

      int oldAP=Queries[0].ActualPosition;

      ScrollRecTo(ap,MainFrm);

      int newAP=Queries[0].ActualPosition;

      if (PanelMode==0 && IsPanelFixActiveRowWhenScrolled()) {
        // Shifts AttR against the scroll so the same record stays active. For example, AttR 7 with
        // a scroll from 10 to 15 becomes 2.
        AttR-=newAP-oldAP;
        RD3Change(23,false);
        // The record is updated only when it is still on the page and the position really moved.
        if(AttR>=0 && AttR<NumRows && newAP!=oldAP)
          Queries[0].UpdateIMDB(AttR,true, true,true);

        DisableChangeRow = false;
      }
    }
    if (AttR==ar) RD3Change(23,false);
    // The one-argument form is used when the position reached differs from the one requested.
    if (Queries[0].ActualPosition!=ap) RD3Change(31); else RD3Change(31,false);

    // Input is set only when the panel has no focus and the active row is visible.
    if (!HasFocus() && AttR>=0 && AttR<NumRows) {
      SetInput();
    }
    // Near the end of the loaded rows: fetch more
    if (Queries[0].ActualPosition+NumRows>=Queries[0].RecordCount()) LoadMoreRows();
  }

  /**
   * Handles a row selection: it selects the row and records the test and help items. When the
   * parent is a lookup that closes on selection, it then unloads the form.
   */
  protected void RD3RowSel(int row,int absrow)
  {
    // Called before the selection is applied.
    RD3EndRequest();

    set_SelectedRow(row);

    if (IsShowingGrouping() && GroupRoot!=null) {
      // With grouping, absrow-row gives the first row of the page. If that is not positive, the
      // page starts at 1 and AttR takes the offset. For example, row 5 and absrow 3 give AttR 2.
      int pos=absrow-row;
      if (pos<=0) {
        AttR=(row+pos)-1;
        pos=1;
      }

      set_ActualPosition(pos); //Actual position is the number of the current page's first row
      RD3Change(31,false);
      RD3Change(23,false);
    }

    // DTT
    boolean IsLookup=false;
    if (Parent!=null && Parent.OpenAs!=0 && Parent.CloseOnSelection) {
      MainFrm.DTTObj.SetRequestName("Lookup Selection","Lookup "+GetDTTCaption()+" closed",50);
      MainFrm.DTTObj.AddTestItem(iGuid,35,"Lookup "+GetDTTCaption()+" selection","",row);
      MainFrm.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(row+1)+" nel pannello "+GetDTTCaption());
      IsLookup=true;
    } // Lookup

    if (!IsLookup) {
      MainFrm.DTTObj.SetRequestName("Row Selection","Panel"+GetDTTCaption()+" SelRow",50);
      MainFrm.DTTObj.AddTestItem(iGuid,30,"Panel "+GetDTTCaption()+" row selected","",AttR);
      MainFrm.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(AttR+1)+" del pannello "+GetDTTCaption());
    }

    AcknowledgeWarnings();
    FireOnSelectingRow();

    // The form is unloaded only after FireOnSelectingRow, so the handler still runs while the form
    // is loaded.
    if (Parent!=null && Parent.OpenAs!=0 && Parent.CloseOnSelection)
      MainFrm.UnloadForm(Parent.FormIdx,true);
  }

  /**
   * Sets the multi-selection of one row to check. It returns true only when the state actually
   * changed, and in that case also marks RD3ChangeSel.
   */
  protected boolean RD3MultiSel(int row,boolean check)
  {
    boolean ris=false;
    // With grouping shown, row is used as it stands. Otherwise it is offset by the active record
    // number.
    if (IsShowingGrouping()) {
      if(IsRowSelected((row))!=check) {
        RD3ChangeSel=true;
        ris=true;
        SetRowSelected(check,(row));
        MainFrm.DTTObj.SetRequestName("Row Multi-Selection","Panel "+GetDTTCaption()+" row multi-selection",30);
        MainFrm.DTTObj.AddTestItem(iGuid,30,"Panel "+GetDTTCaption()+" "+row+" record selected","",row);
        MainFrm.DTTObj.AddHelpItem(0,0,0,0,(check ? "Seleziona":"Deseleziona")+" la riga "+(row)+" del pannello "+GetDTTCaption()+" usando il check accanto alla riga stessa");
      }
      return ris;
    }

    if(IsRowSelected((Queries[0].GetAttRecNumber()+row))!=check) {
      RD3ChangeSel=true;
      ris=true;
      SetRowSelected(check,(Queries[0].GetAttRecNumber()+row));
      MainFrm.DTTObj.SetRequestName("Row Multi-Selection","Panel "+GetDTTCaption()+" row multi-selection",30);
      MainFrm.DTTObj.AddTestItem(iGuid,30,"Panel "+GetDTTCaption()+" "+(row+1)+" row selected","",row);
      MainFrm.DTTObj.AddHelpItem(0,0,0,0,(check ? "Seleziona":"Deseleziona")+" la riga "+(row+1)+" del pannello "+GetDTTCaption()+" usando il check accanto alla riga stessa");
    }

    return ris;
  }

}
