package com.melretor.idre;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Property accessors take an object ID that may be old. Each first maps it through GetOldID2NewID,
 * where 0 means no object. While a formatting event runs, they read or write the formatting image
 * of the object given by Book.GetFormattingObj. Otherwise they use the design-time object.
 */
public final class CIDREObj implements Serializable
{
    public CBook            Book = new CBook(); // book

    public String SpanWatermark(int SpanIdx) {
      // An ID that maps to 0 gets an empty string without any lookup.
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
        // A span that is inside the formatting object but has no image of its own is neither read
        // nor warned about, and gives an empty string. Only spans outside it fall back to the
        // design-time value.
        if(!Book.IsChildOfFormattingObj(span)) {
            if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(span.SpanID), 601, "CIDREObj.SpanWatermark", "Box " + this.GetObjName(span.SpanID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
            }
            return span.Watermark;
        }
        return "";
    }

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
            // Change tracking runs only when the value really differs. AObjectChanged is called
            // before the field is overwritten, so anything it takes from imgspan still holds the
            // old value. set_RD(true) follows the assignment.
            if(!imgspan.Watermark.equals(newVal)) {
               this.AObjectChanged(imgspan);
                imgspan.Watermark = newVal;
                this.set_RD(true);
            }
        } else if(!Book.IsChildOfFormattingObj(span)) {
            if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(span.SpanID), 472, "CIDREObj.set_SpanWatermark", "Span " + this.GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
            }
            // The design-time path assigns without AObjectChanged or set_RD, even when the value
            // is the same.
            span.Watermark = newVal;
        }
    }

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
            // The list is replaced, not cleared, so any code still holding the old list keeps its
            // items. Tracking and set_RD run every time, even if the list was already empty.
            imgspan.ValueList = new ArrayList<>();
            this.set_RD(true);
        } else if(!Book.IsChildOfFormattingObj(span)) {
            if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(span.SpanID), 447, "CIDREObj.EmptySpanValueList", "Span " + this.GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
            }
            span.ValueList = new ArrayList<>();
        }
    }

    public double SectionHeight(int SectionIdx) {
      SectionIdx = this.GetOldID2NewID(SectionIdx);
        if(SectionIdx == 0) {
            return 0;
        }
        CSection sec = (CSection) this.FindObjByID(SectionIdx);
        //Note: if inside a formatting event the method will return the height that the ObjectState would return
        if(Book.FormattingObj != null) {
            // Type 1 images are ASectionState; types 3 and 4 are ASection. Any other type, or a
            // missing image, falls through to the design-time section.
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
        // Unlike the span accessors there is no IsChildOfFormattingObj check. Any miss during a
        // non-zero FormattingType logs the warning when DTTObj.Level is above 0.
        if(Book.FormattingType != 0 && Book.DTTObj.Level > 0) {
            Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 602, "CIDREObj.SectionHeight", "Section " + this.GetObjName(sec.SectionID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
        }
        return sec.GetHeight();
    }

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
                    // A type 1 state image is changed without AObjectChanged or set_RD, and
                    // whether the value differs is not checked.
                    imgsec.SetHeight(newVal);
                    return;
                }
            } else if(Book.FormattingType == 3 || Book.FormattingType == 4) {
                // Change the Section
                ASection imgsec = (ASection) Book.GetFormattingObj(sec);
                if(imgsec != null) {
                    // Exact double comparison: only a bit-identical height skips the change
                    // tracking.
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
            // With a formatting object and type 4 the message says the change is not allowed, but
            // the design-time height below is still changed. Every other non-zero type gets the
            // generic message 449.
            if(Book.FormattingObj != null && Book.FormattingType == 4) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 448, "CIDREObj.set_SectionHeight", "Section " + this.GetObjName(sec.SectionID) + ": Changing Height during AfterFormatting event is not allowed -> Changing section's design time property");
            } else if(Book.FormattingType != 0) {
                Book.DTTObj.AddMsg(2, this.GetRTCGuid(sec.SectionID), 449, "CIDREObj.set_SectionHeight", "Section " + this.GetObjName(sec.SectionID) + ": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
            }
        }
        // Change the Section
        sec.SetHeight(newVal);
    }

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
                    // 65536 is the flag read and written as visibility by SectionVisible and
                    // set_SectionVisible on images and design-time sections alike.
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
                    // As with height, a type 1 state image is set directly and nothing is tracked.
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
                    // Types 3 and 4 read the same flag from the ASection image; they are split
                    // only to match the setter, which treats them differently.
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
                    // The state image alone does not carry the change: the permanent state record
                    // of the parent report is also updated, and a new one is created when the
                    // report has none for this state. Its PageNum of -1 marks it as not yet placed
                    // on a page.
                    NewPerm = sec.Parent.GetPermanentState(imgsecStat);
                    if(NewPerm == null) {
                        NewPerm                   = new PSectionState();
                        sec.Parent.PermStatesList.add(NewPerm);
                        NewPerm.SectionID         = sec.SectionID;
                        NewPerm.DSECurrentPosition = sec.Parent.DSE.GetCurrentPosition();
                        // Flags are copied after the image's flag was set, so a new record starts
                        // from the updated flags. The SetFlag below covers records that already
                        // existed.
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

                    // Here the permanent state is keyed by the parent section's ID and the image's
                    // DSE position. A new record gets the page of the image's parent, so it counts
                    // as already located.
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

                        // CurrPage is the page being printed, unless the record keeps a group
                        // header page (GH_PageNum other than -1), in which case that page wins.
                        if(NewPerm.GH_PageNum != -1) {
                            CurrPage = NewPerm.GH_PageNum;
                        }
                        // Only for sections with SectType 3 and flag 33554432: records of this
                        // section in every report with the same GH_DSECurrentPosition are dropped
                        // when they are unlocated (-1) or lie after CurrPage. Records on CurrPage
                        // and earlier pages stay.
                        if(sec.SectType == 3 && sec.GetFlag(33554432)) {
                            for(int r = 0; r < Book.ReportsList.size(); r++) {
                                CReport rep = (CReport) Book.ReportsList.get(r);
                                ListIterator pos = rep.PermStatesList.listIterator();
                                while(pos.hasNext()) {
                                    PSectionState ps = (PSectionState) pos.next();

                                    if((ps.PageNum == -1 || ps.PageNum > CurrPage) && ps.SectionID == sec.SectionID && ps.GH_DSECurrentPosition == NewPerm.GH_DSECurrentPosition) {
                                        // Removal goes through the iterator, so the walk over
                                        // PermStatesList can go on after an element is dropped.
                                        pos.remove();
                                    }
                                }
                            }
                        }
                        // Pages are refreshed from CurrPage and then only that one page is printed
                        // again, so the new flag shows at once.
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
     * FlagIdx is passed through as given, so any flag value, including 65536 and 8388608 used
     * above, can be read this way.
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
                    // Setting a flag on a type 1 state image does not touch permanent states,
                    // unlike set_SectionShowChildren.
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
                    // Gives the index of the visual attribute, not a style object. An unmapped ID
                    // gives 0.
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

} // CIDREObj
