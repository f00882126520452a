package com.melretor.is;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.Rect;
import com.melretor.doc.DOError;
import com.melretor.doc.DOMDColl;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

public final class IDPanel extends WebFrame implements Serializable {

  public int                              Flags       = 0;

  public int                              NumRows     = 0;

  public int                              AttR        = 0;                     
  PField[]                                Fields;

  PQuery[]                                Queries;

  PField[]                                MasterFields;

  public int                              ValidatingRow = -1;

  
  IDDocument                              LastExtDoc = null;
  DOMDObj                                 LastExtSchema = null;

  
  IDDocument                              LastMasterDocument = null;
  public int                              MasterPanelIdx = 0;
  public String                           MasterPanelCode = null;
  public int                              iDetailCollection = -1;

  
  void AdjustExtProp() {
    int i = 0;
    int j = 0;
    DOMDObj MD = null;
    DOMDObj MS = null;
    DOMDProp MDP = null;
    DOMDProp MDE = null;
    PField pf = null;
    boolean nascondi = false;    
    boolean nasconditutto = false;
    
    IDDocument d = GetDocument(0);
    if (d == null) 
      d = Queries[0].DocTempl;
    if (d != null) {
      MD = d.GetMD();
      // When bit 0x2 of the services is clear, or there is neither a document nor a template,
      // every extended field is hidden below.
      if ((MD.Services & 0x00000002) == 0)
        nasconditutto = true;
    } else
      nasconditutto = true;
    
    if (!nasconditutto)
      try {
        MS = d.GetExtSchema();
      } catch (Exception e) {
        MainFrm.DTTObj.AddException(iGuid, "Panel.AdjustExtProp", "Can't get Extended Schema", e);
      }
    
    // The early return relies on these two references. LastExtSchema keeps the last non-null
    // schema, because a null MS never overwrites it.
    boolean DocWasEqual = (LastExtDoc == d);
    boolean SchemaWasEqual = (LastExtSchema == MS);
    
    if (DocWasEqual && SchemaWasEqual)
      return;
    
    LastExtDoc = d;
    if (MS != null)
      LastExtSchema = MS;
    
    // No extension service: hide every extended field
    if (nasconditutto) {      
      for (i = 0; i < Fields.length; i++) {
        if (Fields[i].IdxPanel == 0) {
          if (Fields[i].IsExtended) 
            SetFlags(2, i, 0, 2);
        } else if (Fields[i].IdxPanel > 0) {          
          pf = Queries[Fields[i].IdxPanel].GetMstField();
          if (pf != null && pf.IsExtended) {
            SetFlags(2, i, 0, 2);
            Fields[i].ExtendLookup(null, false);
          }
        }
      }
      return;
    }

    
    for (i = 0; i < Fields.length; i++) 
      if (Fields[i].IdxPanel == 0) {
        // Property indexes start at 1, so zero or less means the field is not bound to a document
        // property.
        j = Fields[i].GetDOIdx(d);        
        if (j>0) { 
          MDP = MD.GetProp(j);
          if (MDP.ExtPropIdx > 0) {            
            nascondi = true;            
            Fields[i].IsExtended = true;

            // ExtPropIdx must lie in 1..GetNumProp() of the extended schema. Otherwise the field
            // is marked extended and hidden, with no schema metadata applied.
            if (MS != null && MDP.ExtPropIdx <= MS.GetNumProp()) {
              MDE = MS.GetProp(MDP.ExtPropIdx);

              // Only the "DO" data type keeps the field hidden; any other extended type shows it.
              nascondi = MDE.DTString.equals("DO");

              Fields[i].AbbrHeaderForm = MDE.UIName;
              Fields[i].AbbrHeaderList = MDE.UIName;
              Fields[i].Header = MDE.UIName;
              Fields[i].RD3Change(8);
              Fields[i].RD3Change(28);
              Fields[i].RD3Change(16);                          
              Fields[i].IDLista = MDE.IDList;

              // On mobile the value list is loaded from the database
              if (MainFrm.IsMobile() && !MDE.IDList.equals("") && !SchemaWasEqual) {                
                Fields[i].IDLista = "";
                ClearValueList(i);
                
                IDConnection DBObj = MD.DBObj;
                if (DBObj == null)
                  DBObj = d.GetDBObj();

                if (DBObj != null) {
                  String SQL = "";
                  try {
                    SQL =  "select DO_CODE, DO_DESCRIPTION from DO_VALUES where DO_LISTID = " + IDL.Quote(new IDVariant(MDE.IDList));

                    IDVariant AddWC = new IDVariant();

                    // OnSQLQuery may return an extra condition in AddWC, which is joined with
                    // "and" before the order clause.
                    d.OnSQLQuery(new IDVariant(SQL), new IDVariant(9L), AddWC);

                    if (AddWC.stringValue().length() > 0) {
                      SQL += " and ";
                      SQL += AddWC;
                    }

                    SQL += " order by DO_SEQ";

                    IDCachedRowSet RS = DBObj.OpenRS(SQL);
                    d.AfterSQLQuery(new IDVariant(SQL), new IDVariant(9L), RS, new IDVariant());
                    int n = RS.RecordCount();
                    int c = 0;                    
                    
                    if (!RS.EOF())
                      RS.MoveFirst();
                    while (!RS.EOF()) {
                      c++;
                      // The last argument is true for every item but the last. With 3 rows it is
                      // true, true, false.
                      SetValueListItem(i, RS.Get("DO_CODE"), RS.Get("DO_DESCRIPTION").stringValue(), "", "", -1, c < n);
                      RS.MoveNext();
                    }
                    
                  } catch (Exception e) {
                    // On failure AfterSQLQuery still runs, with a null rowset and the error
                    // message.
                    d.AfterSQLQuery(new IDVariant(SQL), new IDVariant(9L), null, new IDVariant(e.getMessage()));
                    MainFrm.DTTObj.AddMsg(1, iGuid, 61, "IDPanel.AdjustExtProp","Panel " + GetDTTCaption() + ": cannot load value list for extended properties. Error is " + e.toString());
                  }
                }
              } else if (MainFrm.IsMobile() && MDE.IDList.equals(""))
                ClearValueList(i);

              // Mask 16385 covers bits 16384 and 1. 16384 is set for nullable properties. Bit 1 is
              // cleared only for a read-only property of a document that is not inserted. For
              // example, nullable, read-only and existing gives 16384.
              SetFlags(2, i, (MDE.Nullable ? 16384 : 0) | (MDE.ReadOnly && !d.Inserted() ? 0 : 1), 16385);

              if (MDE.MaxLength > 0) {
                Fields[i].MaxLength = MDE.MaxLength;
                Fields[i].RD3Change(13);
              }

              Fields[i].DataType = MDE.DataType;
              Fields[i].RD3Change(12);

              if (MDE.Mask != null  && MDE.Mask.length() > 0) {
                Fields[i].Mask = MDE.Mask;
                Fields[i].RD3Change(62);
              }
            }

            if (nascondi)
              Fields[i].IDLista = "";
          
            // Under mask 2, clearing bit 2 hides the field and setting it shows it, as in the
            // no-service branch.
            SetFlags(2, i, nascondi ? 0 : 2, 2);
        
            // Bit 16777216 is cleared when the extended property has a Lookup and set otherwise.
            if (MDE != null && MDE.Lookup != null && MDE.Lookup.length() > 0)
              SetFlags(2, i, 0, 16777216); 
            else
              SetFlags(2, i, 16777216, 16777216);
          }
        }
      } else if (Fields[i].IdxPanel > 0) {          
        pf = Queries[Fields[i].IdxPanel].GetMstField();
        if (pf != null && pf.IsExtended) {
          nascondi = true;
          MDE = null;
          j = pf.GetDOIdx(d);

          if (j>0 && MS != null) {
            MDP = MD.GetProp(j);
            if (MDP.ExtPropIdx > 0 && MDP.ExtPropIdx <= MS.GetNumProp()) {
              MDE = MS.GetProp(MDP.ExtPropIdx);
            }
          }
          
          // A master field with its own value list keeps this lookup field visible.
          if (pf.IDLista.length()>0)
            nascondi = false;
          
          if (MDE != null && MDE.LinkedDoc != null) {
            nascondi = false;
            
            Rect rt = Fields[i].GetValueRect(1, 0);
            Rect rf = pf.GetValueRect(1, 0);
            boolean flOverlap = false;
            
            // The lookup field overlaps the master field on the same line
            if (rt.Top == rf.Top && rt.Height == rf.Height && (Fields[i].Flags & 0x100000) != 0)   
              flOverlap = true;
                  
            Fields[i].ExtendLookup(MDE.LinkedDoc, flOverlap | Fields[i].flLookupExtended);
          } else
            Fields[i].ExtendLookup(null, false);

          
          if (MDE != null && MDE.Lookup != null && MDE.Lookup.length() > 0)
            SetFlags(2, i, 0, 16777216); 
          else
            SetFlags(2, i, 16777216, 16777216);

          
          // Mask 3 sets visibility in bit 2 and copies bit 1 from the master field's flags.
          SetFlags(2, i, (nascondi ? 0 : 2) | (pf.Flags & 1), 3);
        }
      }
  }
  
  
  public boolean HasFocus() {
    if (Parent == null)
      return false;
    // The panel has focus only when the text before the first "C" is exactly "F" followed by
    // FrIndex.
    int p = Parent.ActiveElement.indexOf("C");
    if (p >= 0) {
    
      if (Parent.ActiveElement.substring(0, p).equals("F" + FrIndex))
        return true;
    }
    return false;
  }
    
  
  private void SearchForMasterPanel() {
    boolean force = false;
    // A pending MasterPanelCode is resolved once to a frame index and then cleared. The check that
    // follows is forced even if the master document is unchanged.
    if (MasterPanelCode != null) {
      force = true;
      IDPanel p = Parent.SearchPanel(MasterPanelCode);
      if (p != null) {
        MasterPanelIdx = p.FrIndex;
        MasterPanelCode = null;
      }
    }
    if (MasterPanelIdx > 0)
      CheckMasterDocument(force);
  }
  
  
  public void CheckMasterDocument(boolean force) {
    IDPanel p = (IDPanel) Parent.Frames[MasterPanelIdx].Content;
    IDDocument d = p.GetDocument();
    // The detail collection is rebound only when the master's document changes or force is set.
    if   (d != LastMasterDocument || force) {
      LastMasterDocument = d;
      if (d == null) {
        SetQueryDocument(0, null, false);
      } else {
        IDCollection mc = null;
        // At -1, the collection is found by matching ChildrenName against the main table of query
        // 0. Collection indexes start at 1.
        if (iDetailCollection == -1) {
          DOMDObj MD = d.GetMD();
          for (int i = 1; i <= MD.GetNumColl(); i++) {
            DOMDColl MDC = MD.GetColl(i);
            if (MDC.ChildrenName.equals(Queries[0].MstTableName)) {
              mc = d.GetCollByIndex(i);
              break;
            }
          }
        } else {
          mc = d.GetCollByIndex(iDetailCollection);
        }
        if (mc != null) {
          // Sorting is reset and rebuilt from the query's criteria before the collection is
          // loaded.
          mc.ClearSort();
          if (Queries[0].DOSortCriteria != null) {
            ListIterator ii = Queries[0].DOSortCriteria.listIterator();
            while (ii.hasNext()) {
              Integer zi = (Integer) ii.next();
              mc.SortBy(zi);
            }
          }
          try {
            // Inserted documents are not loaded. If loading changed the update count, the master
            // panel is redrawn. Load exceptions are ignored, and the collection is still bound.
            if (!d.Inserted()) {
              int uc = d.UpdateCount();
              d.LoadCollectionDirect(mc, 0, true);
              if (d.UpdateCount() != uc)
                p.UpdatePanel(MainFrm);
            }
          } catch (Exception e) {
          }
          SetQueryCollection(0, mc);
        }
      }
      // The detail panel takes the lock state of its master.
      set_Locked(p.Locked());
    }
  }
  
  
  public void SetDetailCollection(IDVariant CollIdx) {
    if (iDetailCollection != CollIdx.intValue()) {
      iDetailCollection = CollIdx.intValue();
      if (MasterPanelIdx == 0 && MasterPanelCode != null)
        SearchForMasterPanel();
      CheckMasterDocument(true);
    }
  }
  
  
  
  public void DumpDocErrors(IDDocument Doc, int nRow, boolean Children,
      LinkedList NoCollList) {
    
    
    int i = 0, doidx = 0;
    DOError edo = null;
    String e = null, ee = null, v = null;
    LinkedList c = new LinkedList();
    LinkedList qp = new LinkedList();
    LinkedList pp = new LinkedList();
    ListIterator ii;
    boolean ok = false;
    
      if (Doc.HasErrors(true)) {
        // ValidatingRow points at nRow while errors are written and is restored at the end.
        int ov = ValidatingRow;
        ValidatingRow = nRow;
        for (i = 0; i < Fields.length; i++) {
          if (Fields[i].IdxPanel == 0) {
            doidx = Fields[i].GetDOIdx(Doc);
            if (doidx > -1 && (Fields[i].Flags & 0x60000) != 0) {
              // pp records every property already reported through a field, so the row-level pass
              // skips it.
              pp.add(new Integer(doidx));
              edo = Doc.GetPropDOError(doidx);
              if (edo != null && (edo.ErrType == 1 || ! edo.Ack))
                SetFieldErrorText(Fields[i].Index, edo.Text, edo.ErrType, edo.Shown, edo);
            }
          }
          if (Fields[i].IdxPanel > 0) {            
            // qp makes each lookup query report once, even when several fields share it.
            ok = qp.indexOf(new Integer(Fields[i].IdxPanel)) == -1;
            if (ok) {
              Queries[Fields[i].IdxPanel].GetRelevantDocProp(c, Doc);
              ee = "";
              // et keeps the smallest error type among the merged texts; 9999 is only the starting
              // value.
              int et = 9999;
              ii = c.listIterator();
              boolean AllShown = true;
              while (ii.hasNext()) {
                Integer ii1 = (Integer) ii.next();
                edo = Doc.GetPropDOError(ii1);
                pp.add(ii1);
                if (edo != null) {
                  AllShown &= edo.Shown;
                  // A repeated text is added once; texts are joined with " - ".
                  if (!ee.contains(edo.Text)) {
                    if (ee.length() > 0)
                      ee += " - ";
                    ee += edo.Text;
                    if (edo.ErrType < et)
                      et = edo.ErrType;
                  }
                }
              }
              if (ee.length() > 0) {
                // Show the error on the most visible field of the same lookup
                int BestFieldIndex = i;
                // Visible weighs 4, enabled 2 and a clear 0x4000 flag 1. A field that is only
                // visible (4) beats one that is enabled with the flag clear (3). Ties keep the
                // earlier field.
                int BestFieldScore = Fields[i].IsVisible(nRow) ? 4 : 0;
                BestFieldScore += Fields[i].IsEnabled(nRow) ? 2 : 0;
                BestFieldScore += (Fields[i].Flags & 0x4000) == 0 ? 1 : 0;

                for (int k = i + 1; k < Fields.length; k++) {
                  if (Fields[k].IdxPanel == Fields[BestFieldIndex].IdxPanel) {
                    int FieldScore = Fields[k].IsVisible(nRow) ? 4 : 0;
                    FieldScore += Fields[k].IsEnabled(nRow) ? 2 : 0;
                    FieldScore += (Fields[k].Flags & 0x4000) == 0 ? 1 : 0;
                    if (FieldScore > BestFieldScore) {
                      BestFieldIndex = k;
                      BestFieldScore = FieldScore;
                    }
                  }
                }
                boolean MsgSet = SetFieldErrorText(Fields[BestFieldIndex].Index, ee, et, AllShown);
                // Errors are marked shown only when the message was actually set.
                if (MsgSet) {
                  ii = c.listIterator();
                  while (ii.hasNext()) {
                    Integer ii1 = (Integer) ii.next();
                    edo = Doc.GetPropDOError(ii1);
                    if (edo != null)
                      edo.Shown = true;
                  }
                }
              }
              qp.add(new Integer(Fields[i].IdxPanel));
            }
          }
        }

        c.clear();
        DOMDObj MD = Doc.GetMD();
        e = "";
          for (i = 1; i <= MD.GetNumProp(); i++) {
            // Properties not reported through a field go into the row error. Only types 1 and 2
            // not yet shown are taken, and they are then marked shown.
            ok = pp.indexOf(new Integer(i)) == -1;
            if (ok) {
              edo = Doc.GetPropDOError(i);
              if (edo != null && (edo.ErrType == 1 || edo.ErrType == 2) && !edo.Shown) {
                if (e.length() > 0)
                  e += ", ";
                e += "<b>" + MD.GetProp(i).UIName + "</b>: " + edo.Text;
                edo.Shown = true;
              }
            }
          }

        c.clear();
        // Document-level errors come after the property errors.
        Doc.GetDocErrors(c);
        i = 0;
        ii = c.listIterator();
        while (ii.hasNext()) {
          v = (String) ii.next();
          if (e.length() > 0)
            e += ", ";
          e += v;
        }
        if (e.length() > 0)
          SetRowError(ValidatingRow, e);
        ValidatingRow = ov;
      }
    if (Children)
      DumpChildrenError(Doc, true, NoCollList);
  }

  
  public void DumpCollErrors(IDCollection Coll, boolean Children,
      IDDocument OnlyDoc, LinkedList NoCollList) {
    
    
    int i = 0, ap = 0;
    IDDocument d = null;
    String e = null, v = null;
    LinkedList c = null;
    ListIterator ii;
    
    // ap is the collection index of the first grid row. Documents inside the NumRows window report
    // on their grid row; others go to a message with a 1-based position.
    ap = ActualPosition() - AttR - 1;
    // Deleted documents are scanned too; the setting is reset at the end.
    Coll.set_ShowDeleted(true);
    Coll.MoveFirst();
    for (i = 0; !Coll.IsEof(); Coll.MoveNext(), i++) {
      d = Coll.GetAt();
      if (OnlyDoc == null || OnlyDoc == d) {
        if (d.HasErrors()) {
          if (i >= ap && i < ap + NumRows)
            DumpDocErrors(d, i - ap, false, NoCollList);
          else {
            c = new LinkedList();
            d.GetDocErrors(c);
            e = "";
            ii = c.listIterator();
            while (ii.hasNext()) {
              v = (String) ii.next();
              if (e.length() > 0)
                e += "\n";

              e += d.GetName(1) + v;
            }
            if (e.length() > 0) {
              Parent.SetMessage(this, 3, e, "", "DOC", i + 1, false);
            }
          }
        }

        if (Children)
          DumpChildrenError(d, true, NoCollList);
      }
    }
    Coll.set_ShowDeleted(false);
  }

  
  public void DumpChildrenError(IDDocument Doc, boolean Root,
      LinkedList NoCollList) {
    int i;
    DOMDObj MD = Doc.GetMD();
    LinkedList ce = null;
    String v = null, e = null;
    DOError edo = null;
    
    // The root's own errors are left to the caller; only its children are scanned.
    if (!Root && Doc.HasErrors()) {
      for (i = 1; i <= MD.GetNumProp(); i++) {
        edo = Doc.GetPropDOError(i);
        if (edo != null && !edo.Shown) {
          e = edo.Text;
          boolean errShown = false;
          if (Doc.ParentCollection() != null) {
              // Look for a detail panel that shows the parent collection
              IDPanel detPan = null;
              // Frame 0 is skipped. The first detail panel bound to the same collection receives
              // the error.
              for (int fidx = 1; fidx < Parent.Frames.length; fidx++) {
                if (Parent.Frames[fidx].Content != null && Parent.Frames[fidx].Content instanceof IDPanel) {
                  IDPanel p = (IDPanel) Parent.Frames[fidx].Content;
                  if (p.MasterPanelIdx > 0 && p.pCollection() == Doc.ParentCollection()) {
                    detPan = p;
                    break;
                  }
                }
              }
              if (detPan != null) {
                int iPos = Doc.ParentCollection().FindDoc(Doc);
                int ov = detPan.ValidatingRow;
                int detPos = detPan.ActualPosition() - detPan.AttR;
                // The error goes on a field only when the document lies within the detail panel's
                // visible rows. Otherwise it falls back to a general message.
                if (iPos >= detPos && iPos <= detPos + detPan.NumRows - 1) {
                  detPan.ValidatingRow = iPos - detPos;
                  for (int fldIdx = 0; fldIdx < detPan.UFields(); fldIdx++) {
                    if (detPan.bFields(fldIdx).IdxPanel == 0) {
                      int doidx = detPan.bFields(fldIdx).GetDOIdx(Doc);
                      if (doidx > -1 && (detPan.bFields(fldIdx).Flags & 0x60000) != 0) {
                        if (doidx == i && (edo.ErrType == 1 || ! edo.Ack)) {
                          detPan.SetFieldErrorText(detPan.bFields(fldIdx).Index, edo.Text, edo.ErrType, edo.Shown, edo);
                          detPan.SetRDRowSel(detPan.ValidatingRow, true);
                          errShown = true;
                          break;
                        }
                      }
                    }
                  }
                  detPan.ValidatingRow = ov;
                }
              }
            }          
          
          // ErrType 1 becomes message type 3; any other type becomes 2.
          if (! errShown)
            Parent.SetMessage(MD.GetProp(i), edo.ErrType == 1 ? 3 : 2, e, "", "VAL", 0, false);
          
          edo.Shown = true;
        }
      }

      ce = new LinkedList();
      Doc.GetDocErrors(ce);
      e = "";
      ListIterator ii = ce.listIterator();
      while (ii.hasNext()) {
        v = (String) ii.next();
        if (e.length() > 0)
          e += "\n";
        e += v;
      }
      if (e.length() > 0) {
        int nrow = 0;
        if (Doc.ParentCollection() != null) {
          nrow = Doc.ParentCollection().FindIndex(Doc);
        }
        Parent.SetMessage(Doc, 3, e, "", "DOC", nrow, false);
      }
    }

    for (i = 1; i <= MD.GetNumColl(); i++) {
      IDCollection c = Doc.GetCollByIndex(i);
      boolean NoCol = NoCollList != null && NoCollList.contains(c);
      c.set_ShowDeleted(true);
      c.MoveFirst();
      while (!c.IsEof()) {
        IDDocument d = c.GetAt();
        // For collections in NoCollList, only deleted or hidden documents are searched.
        if (!NoCol || d.Deleted() || d.Hidden()) {
          DumpChildrenError(d, false, NoCollList);
        }
        c.MoveNext();
      }
      c.set_ShowDeleted(false);
    }
  }
  
  
  
  public void DumpDOErrors() {
    DumpDOErrors(null, false);
  }

  
  
  public void DumpDOErrors(IDDocument Doc) {
    DumpDOErrors(Doc, false);
  }

  
  
  public void DumpDOErrors(IDDocument Doc, boolean FlChildren) {
    // With RD3, this panel's temporary messages are removed first.
    if (MainFrm.ParamsObj().UseRD3)
      Parent.RemovePanelTempMsg(this);
    // A collection-bound panel reports its documents. Otherwise only the single document reports,
    // and only when Doc is null or that document.
    if (Queries[0].IDColl != null) {
      
      DumpCollErrors(Queries[0].IDColl, true, Doc, null);
    } else if (Queries[0].Document != null && (Doc == null || Doc == Queries[0].Document))
      
      DumpDocErrors(Queries[0].Document, AttR, FlChildren, null);
  }
  
  
  public boolean HasQBE() {
    return HasQBE(true);
  }
  
  
  public boolean HasQBE(boolean ExcludeVL) {
    for (int i = 0; i < MasterFields.length; i++) {
      String a = MasterFields[i].bValues(0).Text;
      // With ExcludeVL, criteria in fields that have a value list don't count.
      if (a.length() > 0 && (MasterFields[i].ValueList.size() == 0 || ! ExcludeVL))
        return true;
    }
    return false;
  }
  
  public void OpenAttachmentForm() {
    try {
      IDDocument d = GetDocument();
      if (d != null && MainFrm.DocHelper != null)
        MainFrm.DocHelper.OpenAttachmentForm(d);
    } catch (Exception e) {}
  }
  
  public void AddDOSortCriteria(int idx) {
    Queries[0].AddDOSortCriteria(idx);
  }
  
  
  public void SetCmdIdx(WebEntryPoint MainFrm, int FldIdx, int CmdIdx) {
    Fields[FldIdx].CmdIdx = CmdIdx;
    // The tooltip is taken from the command only for fields with IdxPanel -1.
    if (Fields[FldIdx].IdxPanel == -1) {
      Fields[FldIdx].Tooltip = MainFrm.CmdObj.CmdLin[CmdIdx].ToolTip;
      Fields[FldIdx].RD3Change(9);
    }
  }
  
  
  public boolean IsIMDB() {
    // -1 means no in-memory data source.
    return Queries[0].IMDBDataSource > -1; 
  }
  
  
  public boolean IsDO() {
    return Queries[0].IsDO;
  }

  public void SetFieldEditor(int FldIndex, int Editor) {
    // Only a real change marks the field and the panel for redraw.
    if (Editor != Fields[FldIndex].EditorType) {
      Fields[FldIndex].EditorType = Editor;
      Fields[FldIndex].RD3Change(46);
      set_RD(true);
      if (MainFrm.ParamsObj().UseIDEditor)
        Fields[FldIndex].setFieldEditor();
    }
  }
}
