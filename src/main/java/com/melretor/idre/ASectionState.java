package com.melretor.idre;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A formatted section.
 *
 * <p>
 * A section is contained by a {@link AReportState formatted report} and corresponds to a
 * {@link CSection logic section}.<br>
 * A section is filled with one or more {@link ARptBox formatted boxes}.
 * </p>
 */
public final class ASectionState implements Serializable {

   AReportState Parent;
   /**
    * The logic-level section
    */
   CSection ParentSection;
   /**
    * The reference box used to determine position and width of the formatted section.
    */
   ARptBox MastroBox;
   /**
    * The section height.
    */
   int Height;
   /**
    * The flag values.
    */
   private int Flags;
   int VisAttrIdx;
   /**
    * The section's column space.
    */
   int ColSpace;
   /**
    * The section's column count. In case of adapts to size, its value could be
    * modified in {@link #Arrange()}.
    */
   int NumCol;
   /**
    * The section's height before adaption to new parents's size. This can be used in
    * {@link #Reset()} to restore the height before adaption to new parent's size.
    */
   int SavedHeight;
   /**
    * Copy of the box's internal position and width before adaption to new parents's size.
    * This can be used in {@link #Reset()} to restore box's internal position and width before
    * adaption to new parent's size.
    */
   LinkedList SavedBoxStates;
   int PrevBottomBorder;
   boolean Reprint;
   int GH_DSEPos;
   int GH_PageNum;
   boolean PageChanged;
   String ClassName;
   /**
    * The formatted boxes of the section.
    */
   LinkedList BoxStates;

   String RD3IdentName;

   /**
    * Initializes the element and its fields.
    */
   public ASectionState() {
      BoxStates = new LinkedList();
      SavedBoxStates = new LinkedList();

      Parent = null;
      ParentSection = null;
      MastroBox = null;
      Flags = 0;
      VisAttrIdx = -1;
      Height = 0;
      ColSpace = 0;
      NumCol = 0;
      SavedHeight = -1;
      PrevBottomBorder = 0;
      Reprint = false;
      PageChanged = false;
      ClassName = "";
      RD3IdentName = null;
      GH_DSEPos = -1;
      GH_PageNum = -1;
   }

   /**
    * Copies data from a {@link ASectionState} element to <it>this</it> element.<br>
    * Note that {@link #Parent} is not copied.
    *
    * @param Src a {@link ASectionState} element, source of copy.
    */
   public void CopyFrom(ASectionState Src) {
      ParentSection = Src.ParentSection;
      MastroBox = Src.MastroBox;
      Height = Src.Height;
      InitFlags(Src.GetFlags());
      VisAttrIdx = Src.VisAttrIdx;
      NumCol = Src.NumCol;
      ColSpace = Src.ColSpace;
      PrevBottomBorder = Src.PrevBottomBorder;
      PageChanged = Src.PageChanged;
      ClassName = Src.ClassName;

      // Flags copied from Src are overridden by the permanent state when one exists; this call
      // requires Parent and its ParentReport to be set before copying, since Parent itself is
      // never copied.
      PSectionState Perm = Parent.ParentReport.GetPermanentState(this);
      if(Perm!=null) {
         InitFlags(Perm.Flags);
      }

      // Only boxes with flag 0x10000 set are cloned into this section, so BoxStates is appended
      // to, never cleared, and boxes without that flag are dropped.
      ListIterator pos = Src.BoxStates.listIterator();
      while(pos.hasNext()) {
         ARptBox oldbox = (ARptBox) pos.next();
         if(oldbox.GetFlag(65536)) {
            ARptBox newbox = new ARptBox();
            newbox.CopyFrom(oldbox);
            BoxStates.add(newbox);
         }
      }
   }

   /**
    * Tells whether formatted section is empty i.e. without any content
    *
    * @return boolean - <b>true</b> if is an empty section, <b>false</b> otherwise
    */
   public boolean IsEmpty() {
      ListIterator pos = BoxStates.listIterator();
      while(pos.hasNext()) {
         ARptBox box = (ARptBox) pos.next();
         if(!box.IsEmpty()) {
            return false;
         }
      }
      return true;
   }

   /**
    * Returns the AObject corresponding to the logical object passed in input.
    *
    * @param Cobj Object - Logical object
    *
    * @return Object
    */
   public Object FindObject(Object Cobj) {
      if(Cobj == ParentSection) {
         return this;
      }
      ListIterator pos = BoxStates.listIterator();
      while(pos.hasNext()) {
         ARptBox box = (ARptBox) pos.next();
         if(box.ParentRptBox == Cobj) {
            return box;
         }

         for(int sp = 0; sp < box.Spans.size(); sp++) {
            ARptSpan span = (ARptSpan) box.Spans.get(sp);
            if(span == null) {
               continue;
            }
            if(span.ParentRptSpan == Cobj) {
               return (ARptSpan) box.Spans.get(sp);
            }
         }
      }
      // Walks outward through enclosing reports via their parent boxes, asking each outer report's
      // formatting object in turn; the walk stops at the first outer report that has no formatting
      // object.
      for(CReport rep = ParentSection.Parent;rep.ParentBox != null;rep = rep.ParentBox.PSection.Parent) {
         CReport parReport = rep.ParentBox.PSection.Parent;
         if(parReport.FormattingObj == null) {
            break;
         }
         Object obj = parReport.FormattingObj.FindObject(Cobj);
         if(obj != null) {
            return obj;
         }
      }
      return null;
   }

   /**
    * Method to store Section's height
    *
    * @param newVal section's height value, <b> expressed in user's measure unit</b>
    */
   public void SetHeight(double newVal) {
      CBook book = ParentSection.Parent.Parent;
      Height = book.ConvertToInternalValue(newVal);
   }

   /**
    * Method to store Section's column space
    *
    * @param newVal section's column space value, <b> expressed in user's measure unit</b>
    */
   public void SetColSpace(double newVal) {
      CBook book = ParentSection.Parent.Parent;
      ColSpace = book.ConvertToInternalValue(newVal);
   }

   /**
    * {@link #GetHeight() <u>Getter method</u>} for the member {@link #Height}.<br>
    * Resulting value is expressed in user's measure unit.
    *
    * @return the value of member {@link #Height}
    */
   public double GetHeight() {
      CBook book = ParentSection.Parent.Parent;
      return book.ConvertFromInternalValue(Height);
   }

   /**
    * {@link #GetColSpace()} <u>Getter method</u> for the member {@link #ColSpace}.<br>
    * Resulting value is expressed in user's measure unit.
    *
    * @return the value of member {@link #ColSpace}
    */
   public double GetColSpace() {
      CBook book = ParentSection.Parent.Parent;
      return book.ConvertFromInternalValue(ColSpace);
   }

   /**
    * <u>Getter</u> method for the {@link ARptBox#YFilledPos} of {@link #MastroBox}.<br>
    * Resulting value is expressed in user's measure unit.
    *
    * @return the <i>y</i> position of the content in the section, expressed in user's measure unit, or -1 if there is no mastro box
    */
   public double GetYPos() {
      CBook book = ParentSection.Parent.Parent;
      return ((MastroBox != null) ? book.ConvertFromInternalValue(MastroBox.YFilledPos) : -1);
   }

   /**
    * Initializes the member {@link #Flags} with values passed as parameter.
    *
    * @param vFlags the source container
    */
   public void InitFlags(int vFlags) {
      Flags = vFlags;
   }

   /**
    * Getter for flags i.e. the member {@link #Flags}.
    *
    * @return the flags values
    */
   public int GetFlags() {
      int r = Flags;
      // Sections whose RoleFlag lacks bit 2 never expose flag 0x10000, even if it is stored in
      // Flags (for example via InitFlags).
      if((ParentSection.RoleFlag & 2) == 0) {
         r &= (~0x10000);
      }
      return r;
   }

   /**
    * Returns the value of the corresponding bit in {@link #Flags} member.
    *
    * @param FlagIdx bit mask
    *
    * @return the value of indexed bit
    */
   public boolean GetFlag(int FlagIdx) {
      // Flag 0x10000 is never reported for sections without role bit 2
      if((FlagIdx == 65536) && ((ParentSection.RoleFlag & 2) == 0)) {
         return false;
      }
      return ((Flags & FlagIdx) != 0);
   }

   /**
    * Sets / resets a bit of {@link #Flags status flags}, given bit mask and value to store.
    *
    * @param FlagIdx  The bit mask in {@link #Flags}
    * @param newVal   The value to store.
    */
   public void SetFlag(int FlagIdx, boolean newVal) {
      if(newVal) {
         Flags |= FlagIdx;
      }
      else {
         Flags &= (~FlagIdx);
      }

      // Without role bit 2, flag 0x10000 must always be cleared
      if((ParentSection.RoleFlag & 2) == 0) {
         Flags &= (~0x10000);
      }
   }

   /**
    * Returns distance from the bottom of the contained content (or <it>Height</it> if none) to the section bottom.
    *
    * @return int - the distance expressed in <b>internal</b> unit
    */
   public int GetBottomBorder() {
      // Only boxes with flag 0x10000 count toward the content bottom; with none, MaxBottom stays 0
      // and the full Height is returned.
      int MaxBottom = 0;
      ListIterator pos = BoxStates.listIterator();
      while(pos.hasNext()) {
         ARptBox box = (ARptBox) pos.next();
         if(!box.GetFlag(65536)) {
            continue;
         }
         MaxBottom = Math.max(MaxBottom, box.YPos + box.Height);
      }
      return Height - MaxBottom;
   }

   /**
    * Adapts the section's content to the width of {@link #MastroBox}, saving the previous
    * layout so that {@link #Reset()} can restore it.
    */
   public void Arrange() {
      // Cleared first so Reset never restores boxes saved by an earlier Arrange, even when this
      // call returns early.
      SavedBoxStates.clear();

      // A column count of 0 means not yet set and is taken from the logic section.
      if(NumCol == 0) {
         NumCol = ParentSection.NumCol;
      }

      // Return when no boxes
      if(BoxStates.size() == 0) {
         return;
      }

      SavedHeight = Height;
      ListIterator pos = BoxStates.listIterator();
      while(pos.hasNext()) {
         ARptBox box = (ARptBox) pos.next();
         ARptBox newbox = new ARptBox();
         // Snapshot of each box's layout, matched back in Reset by ParentRptBox.
         newbox.CopyFrom(box, false, false);
         SavedBoxStates.add(newbox);
      }

      CBook book = ParentSection.Parent.Parent;
      // Design-time column width: e.g. width 1000, 2 columns, space 100 gives (1000-100)/2 = 450.
      int OrigColWidth = (int)((double)(ParentSection.RendersInto.Width - (ParentSection.NumCol-1)*ParentSection.ColSpace)/(double)ParentSection.NumCol);
      // Current column width from the mastro box using this section's own column count and space;
      // NumCol must not be 0 here.
      int NewColWidth = (int)((double)(MastroBox.Width - (NumCol-1)*ColSpace)/(double)NumCol);

      // Columns shrunk by more than 20%: reduce the column count
      if(((OrigColWidth-NewColWidth)*100/OrigColWidth > 20) && (ParentSection.NumCol==NumCol) && (ParentSection.ColSpace==ColSpace)) {
         // How many design-width columns fit: e.g. width 700, space 100, original column 450 gives
         // 800/550 = 1 column, never less than 1.
         int NewNumCol = (MastroBox.Width+ColSpace)/(OrigColWidth+ColSpace);
         if(NewNumCol<1) {
            NewNumCol = 1;
         }
         if((NumCol!=NewNumCol) && (book.DTTObj.MsgLevel >= 4)) {
            book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentSection.SectionID), 650, "ASectionState.Arrange","Section " + book.Parent.GetObjName(ParentSection.SectionID) + ": Section width is smaller than design time by more than 20% -> Suppressing columns (from " + NumCol + " to " + NewNumCol + ", OrigColWidth = " + book.InternalUnitToString(OrigColWidth) + ", NewColWidth = " + book.InternalUnitToString(NewColWidth) + ")");
         }
         NumCol = NewNumCol;
      }

      // Recomputed because NumCol may have just changed.
      NewColWidth = (int)((double)(MastroBox.Width - (NumCol-1)*ColSpace)/(double)NumCol);

      // Positive when columns got narrower, negative when wider; an unchanged width needs no
      // rearranging.
      int MissingWidth = OrigColWidth - NewColWidth;
      if(MissingWidth == 0) {
         return;
      }

      if(book.DTTObj.MsgLevel >= 4) {
         book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentSection.SectionID), 505, "ASectionState.Arrange","Section " + book.Parent.GetObjName(ParentSection.SectionID) + ": Section width is different from design time -> Adapting section's content -> DeltaWidth = " + book.InternalUnitToString(MissingWidth));
      }

      // The arranger works on an ArrayList copy of the box references, so the boxes themselves are
      // moved in place.
      ArrayList BoxList = new ArrayList();
      for(int b = 0; b < BoxStates.size(); b++) {
         BoxList.add(BoxStates.get(b));
      }

      CBoxArranger BoxArranger = new CBoxArranger();
      BoxArranger.BookObj = book;
      BoxArranger.Init(BoxList, MissingWidth, 0, new CRect(0, 0, NewColWidth, Height));

      // Grid size is 100 internal units, or 254 when the book's UM is 2.
      int GridSize = 100;
      if(ParentSection.Parent.Parent.UM == 2) {
         GridSize = 254;
      }

      BoxArranger.Arrange(GridSize);
      BoxArranger.Apply(true);
   }

   /**
    * Restores the height and box layout saved by {@link #Arrange()}.
    */
   public void Reset() {
      // SavedHeight stays -1 until Arrange has run with at least one box, so only a saved height
      // is restored.
      if(SavedHeight > -1) {
         Height = SavedHeight;
      }

      ListIterator pos = BoxStates.listIterator();
      while(pos.hasNext()) {
         ARptBox box = (ARptBox) pos.next();
         if(box.SpanDivList != null) {
            box.SpanDivList = null;
         }

         ListIterator pos1 = SavedBoxStates.listIterator();
         while(pos1.hasNext()) {
            ARptBox savedbox = (ARptBox) pos1.next();
            // Boxes are paired with their snapshot by shared ParentRptBox; boxes without a
            // snapshot keep their arranged geometry.
            if(savedbox.ParentRptBox ==  box.ParentRptBox) {
               box.Width = savedbox.Width;
               box.XPos = savedbox.XPos;
               // Vertical position and height are restored only when section flag 0x80000 is set;
               // width and X are always restored.
               if (GetFlag(524288)) {
                  box.Height = savedbox.Height;
                  box.YPos = savedbox.YPos;
               }
               break;
            }
         }
      }

      SavedBoxStates.clear();
   }

   /**
    * Builds (once) and returns an identifier of this section instance, made of the section id,
    * the rows of the containing reports and the form indexes.
    */
   public String GetRD3Ident() {
      // Computed once and cached; later row or position changes in the data source do not change
      // the identifier.
      if (RD3IdentName == null) {
         // Sections of SectType 4 are identified by row id, others by the data source's current
         // position.
         RD3IdentName = "sec:S" + ParentSection.SectionID + "R" + ((ParentSection.SectType == 4) ? (ParentSection.Parent.DSE.GetRowId()) : ParentSection.Parent.DSE.GetCurrentPosition() + "");
         if (ParentSection.Parent.ParentBox != null) {
            RD3IdentName += ":";
            CRptBox CurrBox = ParentSection.Parent.ParentBox;
            // Appends the row marker of each enclosing report, each followed by the id of the box
            // that hosts it, from the innermost outwards.
            while (CurrBox != null && CurrBox.PSection.Parent != null) {
               RD3IdentName += "R" + ((CurrBox.PSection.SectType == 4) ? (CurrBox.PSection.Parent.DSE.GetRowId()) : CurrBox.PSection.Parent.DSE.GetCurrentPosition() + "");
               CurrBox = CurrBox.PSection.Parent.ParentBox;
               if (CurrBox != null) {
                  RD3IdentName += "B" + CurrBox.BoxID;
               }
            }
         }

         // Requires MastroBox and its parent chain to be set when the identifier is first built.
         RD3IdentName += ":" + MastroBox.ParentRptBox.PMastro.Parent.FrIndex + ":" + MastroBox.ParentRptBox.PMastro.Parent.Parent.ParentS.Parent.FormIdx;
      }

      return RD3IdentName;
   }
}
