/*
 * Holds one laid-out section on a page: its position, height, column settings, flags and the list
 * of boxes placed in it. Sections nest: a box's SubSections hold further sections whose MastroBox
 * points back to that box, and Parent is set only on sections placed directly on a page. Size
 * getters and setters convert between internal units and the book's units through
 * ParentSection.Parent.Parent. During layout, SplitSubSection moves the boxes that still fit into
 * a new section. The RD3 methods give each section a cached identity and write XML nodes
 * describing it, either in full or as changes against an earlier rendering.
 */
package com.melretor.idre;

import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.is.BitArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

public final class ASection implements Serializable {

    int YPos;
    int XPos;
    ARptBox MastroBox;
    int Height;
    /**
     * Defaults to -1 in the constructor; SetRD3Property maps it through the book's style list
     * before writing it.
     */
    int VisAttrIdx;
    int ColSpace;
    int NumCol;
    int DSEPosition;
    int GH_DSEPos;
    int GH_PageNum;
    boolean PageChanged;
    /**
     * Entries may be null: ContainsBoxes and IsEmpty skip null entries, while IsFullyPrinted
     * treats a null entry as not printed.
     */
    ArrayList<ARptBox> BoxList = new ArrayList<>();
    CSection ParentSection;
    /**
     * Null for sections nested inside a box; GetPage then walks up through MastroBox to find the
     * page.
     */
    APage Parent;
    String ClassName;
    /**
     * Private so that every read and write of bit 0x10000 goes through the RoleFlag checks in
     * GetFlags, GetFlag and SetFlag; InitFlags is the only setter that skips them.
     */
    private int Flags;

    public ASection() {
        Parent = null;
        ParentSection = null;
        MastroBox = null;
        XPos = 0;
        YPos = 0;
        Height = 0;
        Flags = 0;
        DSEPosition = -1;
        VisAttrIdx = -1;
        ColSpace = 0;
        NumCol = 0;
        PageChanged = false;
        ClassName = "";
        GH_DSEPos = -1;
        GH_PageNum = -1;
    }

    /**
     * Copies scalars and references only; BoxList and the cached RD3IdentName are not copied, so
     * the copy starts with its own empty box list and computes its own identity.
     */
    public void CopyFrom(ASection Src) {
        Parent = Src.Parent;
        ParentSection = Src.ParentSection;
        XPos = Src.XPos;
        YPos = Src.YPos;
        Height = Src.Height;
        Flags = Src.Flags;
        VisAttrIdx = Src.VisAttrIdx;
        ColSpace = Src.ColSpace;
        NumCol = Src.NumCol;
        MastroBox = Src.MastroBox;
        DSEPosition = Src.DSEPosition;
        GH_DSEPos = Src.GH_DSEPos;
        GH_PageNum = Src.GH_PageNum;
        PageChanged = Src.PageChanged;
        ClassName = Src.ClassName;
    }

    /**
     * ParentSection and its chain up to the book must already be set, because the unit conversion
     * comes from the book.
     */
    public void SetHeight(double newVal) {
        CBook book = ParentSection.Parent.Parent;
        Height = book.ConvertToInternalValue(newVal);
    }

    public double GetHeight() {
        CBook book = ParentSection.Parent.Parent;
        return book.ConvertFromInternalValue(Height);
    }

    public double GetColSpace() {
        CBook book = ParentSection.Parent.Parent;
        return book.ConvertFromInternalValue(ColSpace);
    }

    public double GetYPos() {
        CBook book = ParentSection.Parent.Parent;
        return book.ConvertFromInternalValue(YPos);
    }

    /**
     * Returns false as soon as a box reports flag 0x10000; an empty list gives true.
     */
    public boolean ContainsBoxes() {
        for (int b = 0; b < BoxList.size(); b++) {
            if (BoxList.get(b) != null) {
                if (BoxList.get(b).GetFlag(0x10000)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * All three box scans return true for an empty BoxList.
     */
    public boolean IsFullyPrinted() {
        for (int b = 0; b < BoxList.size(); b++) {
            if (BoxList.get(b) == null || !BoxList.get(b).IsFullyPrinted()) {
                return false;
            }
        }
        return true;
    }

    public boolean IsEmpty() {
        for (int b = 0; b < BoxList.size(); b++) {
            if (BoxList.get(b) != null && !BoxList.get(b).IsEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new box on every call from this section's geometry. The width is one column: with
     * MastroBox.Width 1000, NumCol 3 and ColSpace 50 it is (1000 - 2*50)/3 = 300.
     */
    public ARptBox GetAsARptBox() {
        ARptBox MeAsBox = new ARptBox();

        MeAsBox.XPos = XPos;
        MeAsBox.YPos = YPos;
        MeAsBox.Height = Height;
        // The division is done in double, so NumCol 0 does not throw; the cast turns the infinite
        // or NaN result into Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
        MeAsBox.Width = (int) (((double) (MastroBox.Width - ((NumCol - 1) * ColSpace))) / NumCol);
        MeAsBox.VisAttrIdx = (short) VisAttrIdx;
        // Uses GetFlag, so the flag is copied only when ParentSection's RoleFlag has bit 0x2.
        if (GetFlag(0x10000)) {
            MeAsBox.InitFlags(0x10000);
        }
        MeAsBox.ParentSect = this;

        return MeAsBox;
    }

    /**
     * Matches the section's own ParentSection, then each box's ParentRptBox, then each span's
     * ParentRptSpan. If nothing matches, the search moves up to the section that owns MastroBox;
     * it never goes down into sub-sections.
     */
    public Object FindObject(Object Cobj) {
        ARptBox box;
        int b, sp;

        if (Cobj == ParentSection) {
            return this;
        }
        for (b = 0; b < BoxList.size(); b++) {
            box = BoxList.get(b);
            if (box.ParentRptBox == Cobj) {
                return box;
            }
            for (sp = 0; sp < box.Spans.size(); sp++) {
                if (((ARptSpan) box.Spans.get(sp)).ParentRptSpan == Cobj) {
                    return box.Spans.get(sp);
                }
            }
        }
        if (MastroBox != null) {
            if (MastroBox.ParentSect != null) {
                return MastroBox.ParentSect.FindObject(Cobj);
            }
        }
        return null;
    }

    public void InitFlags(int vFlags) {
        Flags = vFlags;
    }

    /**
     * With RoleFlag lacking bit 0x2, stored Flags of 0x10001 are reported as 0x1.
     */
    public int GetFlags() {
        int r = Flags;
        if ((ParentSection.RoleFlag & 0x2) == 0)
        {
            r &= ~0x10000;
        }
        return r;
    }

    public boolean GetFlag(int FlagIdx) {
        if (FlagIdx == 0x10000 && (ParentSection.RoleFlag & 0x2) == 0)
        {
            return false;
        }
        return (Flags & FlagIdx) != 0;
    }

    /**
     * The final mask runs after every change, so bit 0x10000 can never stay set while RoleFlag
     * lacks bit 0x2, even when SetFlag(0x10000, true) is called.
     */
    public void SetFlag(int FlagIdx, boolean newVal) {
        if (newVal) {
            Flags |= FlagIdx;
        } else {
            Flags &= ~FlagIdx;
        }

        if ((ParentSection.RoleFlag & 0x2) == 0) {
            Flags &= ~0x10000;
        }

    }

    /**
     * Gives the section the X position of the next free column in MastroBox and advances the
     * shared counter. It returns true when the counter wraps. With width 300 and ColSpace 50,
     * column 1 gives XPos 350; after column 2 (XPos 700), with NumCol 3 the counter goes back to 0
     * and the call returns true.
     */
    public boolean ArrangeColumn() {
        int ColWidth = (int) (((double) (MastroBox.Width - ((NumCol - 1) * ColSpace))) / NumCol);
        XPos = (MastroBox.LastColumnUsed) * (ColWidth + ColSpace);

        MastroBox.LastColumnUsed++;
        if (MastroBox.LastColumnUsed >= NumCol) {
            MastroBox.LastColumnUsed = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Assumes the chain of MastroBox.ParentSect links eventually reaches a section whose Parent is
     * set.
     */
    public APage GetPage() {
        APage ParentPage;
        ASection sec;
        if (Parent != null) {
            return Parent;
        }
        ParentPage = null;
        sec = this;
        while (ParentPage == null) {
            sec = sec.MastroBox.ParentSect;
            ParentPage = sec.Parent;
        }
        return ParentPage;
    }

    /**
     * The MastroBox parameter hides the field of the same name inside this method. Boxes that fit
     * below MastroBox's filled area move into a new section, which is attached to OutBox. Boxes
     * that don't fit stay here, shifted up, so that this section holds the remainder.
     */
    protected boolean SplitSubSection( ARptBox MastroBox, ARptBox OutBox) {
        ASection NewSubSection;
        ARptBox sb;
        int b;
        int h;
        boolean flSplitted;
        ListIterator pos;
        CBook book = ParentSection.Parent.Parent;

        // The log message calls flag 0x80000 KeepTogether; while it is set, the section is never
        // divided.
        if (GetFlag(0x80000)) {
            if (book != null && book.DTTObj.MsgLevel >= 4) {
                book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentSection.SectionID), 500, "ASection.SplitSubSection",
                        "Section "
                        + book.Parent.GetObjName(ParentSection.SectionID)
                        + ": Section has KeepTogether flag set thus can NOT be divided -> This sub-section will remain a single piece");
            }
            return false;
        }

        NewSubSection = new ASection();
        NewSubSection.CopyFrom(this);
        // The new section starts empty and grows as boxes are moved into it; its YPos is kept from
        // this section.
        NewSubSection.Height = 0;

        flSplitted = false;
        for (pos = BoxList.listIterator(); pos.hasNext();) {
            sb = (ARptBox) pos.next();
            // The test adds up the absolute bottom of the box. For example, YFilledPos 100,
            // OutBox.YPos 20, section YPos 10, box YPos 30 and Height 40 give 200, which fits a
            // MastroBox Height of 250.
            if (MastroBox.YFilledPos + OutBox.YPos + YPos + sb.YPos + sb.Height <= MastroBox.Height) {
                // The sub-box fits: move it into the new sub-section
                pos.remove();
                NewSubSection.BoxList.add(sb);
                sb.ParentSect = NewSubSection;
                // The height becomes the bottom of the box moved last, not the largest bottom seen
                // so far.
                NewSubSection.Height = sb.YPos + sb.Height;

                if (book != null) {
                    if (book.DTTObj.MsgLevel >= 4) {
                        book.AddVerboseMsg(book.Parent.GetRTCGuid(sb.ParentRptBox.BoxID), 501, "ASection.SplitSubSection",
                                "Sub-Box "
                                + book.Parent.GetObjName(sb.ParentRptBox.BoxID)
                                + ": Sub-Box formatted successfully");
                        book.DTTObj.AddParameter("", "", "Box XPos", book.InternalUnitToString(sb.XPos));
                        book.DTTObj.AddParameter("", "", "Box YPos", book.InternalUnitToString(sb.YPos));
                        book.DTTObj.AddParameter("", "", "Box Width", book.InternalUnitToString(sb.Width));
                        book.DTTObj.AddParameter("", "", "Box Height", book.InternalUnitToString(sb.Height));
                    }
                }
                continue;
            }
            else {
                if (!flSplitted) {
                    // Splitting is tried for each box that doesn't fit, until a box that had
                    // sub-sections has been tried.
                    flSplitted = (sb.SubSections != null && sb.SubSections.size() > 0);
                    if (sb.SplitSubBox( MastroBox, NewSubSection, OutBox.YPos)) {
                        // A box whose split left no sub-sections behind has been fully placed and
                        // is dropped from the remainder; either way the shift below is skipped.
                        if (sb.SubSections == null || sb.SubSections.size() == 0) {
                            pos.remove();
                        }
                        continue;
                    }
                }
                if (book != null) {
                    if (book.DTTObj.MsgLevel >= 4) {
                        book.AddVerboseMsg(book.Parent.GetRTCGuid(sb.ParentRptBox.BoxID), 502, "ASection.SplitSubSection",
                                "Sub-Box "
                                + book.Parent.GetObjName(sb.ParentRptBox.BoxID)
                                + ": Sub-Box can't be placed on the box and can NOT be split -> Storing in the cache for next page");
                        book.DTTObj.AddParameter("", "", "Box YPos", book.InternalUnitToString(sb.YPos));
                        book.DTTObj.AddParameter("", "", "Box Height", book.InternalUnitToString(sb.Height));
                        book.DTTObj.AddParameter("", "", "MastroBox Height", book.InternalUnitToString(MastroBox.Height));
                        book.DTTObj.AddParameter("", "", "Section YPos", book.InternalUnitToString(YPos));
                    }
                }
            }
            // The box stays in this section, so its Y is made relative to the part that remains
            // after the moved height.
            sb.YPos -= NewSubSection.Height;
        }

        if (NewSubSection.BoxList.size() > 0) {
            OutBox.SubSections.add(NewSubSection);
            NewSubSection.MastroBox = OutBox;

            // OutBox grows to the bottom of the new section, measured in OutBox's coordinates.
            OutBox.Height = NewSubSection.YPos + NewSubSection.Height;

            // The remainder's height is the largest bottom among the boxes that stayed. It is 0
            // when none stayed.
            for (b = 0, h=0; b < BoxList.size(); b++) {
                sb = (ARptBox) BoxList.get(b);
                h = Math.max(h, (sb.YPos + sb.Height));
            }
            Height = h;
            // The remainder starts again at the top of wherever it is placed next.
            YPos = 0;

            if (book != null) {
                if (book.DTTObj.MsgLevel >= 4) {
                    book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentSection.SectionID), 503, "ASection.SplitSubSection",
                            "Section "
                            + book.Parent.GetObjName(ParentSection.SectionID)
                            + ": Section has been split in 2 parts (SubBoxes formatted = "
                            + NewSubSection.BoxList.size()
                            + ", SubBoxes that remains in cache = "
                            + BoxList.size()
                            + ")");
                }
            }

            return true;
        } else {
            if (book != null) {
                if (book.DTTObj.MsgLevel >= 4) {
                    book.AddVerboseMsg(book.Parent.GetRTCGuid(ParentSection.SectionID), 504, "ASection.SplitSubSection",
                            "Section "
                            + book.Parent.GetObjName(ParentSection.SectionID)
                            + ": Section has NOT been split (meybe the section is too short to contain sub-boxes)");
                }
            }
            return false;
        }
    }

    /**
     * Filled on the first call to GetRD3Ident and never cleared, so later changes to position or
     * parents do not alter the identity.
     */
    String RD3IdentName = null;

    /**
     * Builds "sec:S<SectionID>R<row>", where row is the DSE row id for SectType 4 and the current
     * position otherwise. For nested sections it adds ":" and, per enclosing level, "R<row>" and
     * "B<BoxID>". It ends with ":<FrIndex>:<FormIdx or 0>"; SectionID 7 at position 3 with no
     * parent box gives "sec:S7R3:" followed by those two indexes.
     */
    public String GetRD3Ident() {
        if (RD3IdentName == null) {
            RD3IdentName = "sec:S" + ParentSection.SectionID + "R" + (ParentSection.SectType == 4 ? ParentSection.Parent.DSE.GetRowId() : (ParentSection.Parent.DSE.GetCurrentPosition() + ""));
            if (ParentSection.Parent.ParentBox != null) {
                RD3IdentName += ":";
                CRptBox CurrBox = ParentSection.Parent.ParentBox;
                while (CurrBox != null && CurrBox.PSection.Parent != null) {
                    RD3IdentName += "R" + (CurrBox.PSection.SectType == 4 ? CurrBox.PSection.Parent.DSE.GetRowId() : (CurrBox.PSection.Parent.DSE.GetCurrentPosition() + ""));
                    CurrBox = CurrBox.PSection.Parent.ParentBox;
                    if (CurrBox != null) {
                        RD3IdentName += ("B" + CurrBox.BoxID);
                    }
                }
            }
            RD3IdentName += ":" + MastroBox.ParentRptBox.PMastro.Parent.FrIndex + ":"
                    + (MastroBox.ParentRptBox.PMastro.Parent.Parent.ParentS != null ? MastroBox.ParentRptBox.PMastro.Parent.Parent.ParentS.Parent.FormIdx : 0);
        }
        return RD3IdentName;
    }

    /**
     * Registers this section in the page's object map, decides whether it is new or changed,
     * writes a "sec", "ins" or "chg" node, and then recurses into its boxes. It returns true if
     * this section or any box below it produced a difference.
     */
    protected boolean RD3RenderDifference(com.melretor.XMLNode pnode, boolean fulltree, APage lastRD3Page) {
        final int RD3Props = 12;

        APage ParentPage = GetPage();
        ParentPage.RD3ObjMap.put(GetRD3Ident(), this);

        ASection oldMe;
        // Only needed in diff mode; in full-tree mode every property is written, so no change bits
        // are kept.
        BitArray RD3PropChg = fulltree ? null : new BitArray(RD3Props);
        IDVariant vRD3Inserted = new IDVariant();

        boolean RD3Changed = fulltree;

        if (!RD3Changed) {
            // When the page already holds a map of changed objects, only sections listed there are
            // compared. A section missing from that map counts as unchanged.
            if (ParentPage.RD3ChangedObjects != null) {
                oldMe = (ASection) ParentPage.RD3ChangedObjects.get(GetRD3Ident());
                if (oldMe != null) {
                    RD3Changed = CalcRD3Difference(oldMe, RD3PropChg, vRD3Inserted);
                }
            } else {
                if (lastRD3Page != null && lastRD3Page.RD3ObjMap != null) {
                    RD3Changed = CalcRD3Difference((ASection) lastRD3Page.RD3ObjMap.get(GetRD3Ident()), RD3PropChg, vRD3Inserted);

                    // An object marked changed on the last page is resent in full even if its
                    // values match.
                    if (!RD3Changed && lastRD3Page.RD3ChangedObjects != null && lastRD3Page.RD3ChangedObjects.get(GetRD3Ident()) != null) {
                        RD3Changed = true;
                        RD3PropChg.setAll(true);
                    }
                }
            }
        }

        XMLNode mynode = null;
        if (fulltree) {
            mynode = pnode.AddNewElement("sec");
        }
        // In full-tree mode this flag is never set, so RD3PropChg is never touched while it is
        // null.
        if (vRD3Inserted.isTrue()) {
            mynode = pnode.AddNewElement("ins");

            if (ParentSection.Parent.ParentBox != null) {
                mynode.SetAttribute("parid", MastroBox.GetRD3Ident());

                int pos = MastroBox.SubSections.indexOf(this);
                // previid names the following sibling in the box's SubSections, or is empty when
                // this section is the last one.
                mynode.SetAttribute("previd", (pos == MastroBox.SubSections.size() - 1) ? "" : ((ASection) MastroBox.SubSections.get(pos + 1)).GetRD3Ident());
            } else {
                mynode.SetAttribute("parid", ParentPage.GetRD3Ident());

                ASection nextsec = null;
                int pos = ParentPage.Sections.indexOf(this);
                // Among page sections, only later sections sharing the same MastroBox count as the
                // next sibling.
                for (int i = pos + 1; i < ParentPage.Sections.size() && nextsec == null; i++) {
                    ASection s = (ASection) ParentPage.Sections.get(i);
                    if (s.MastroBox == MastroBox) {
                        nextsec = s;
                    }
                }
                mynode.SetAttribute("previd", nextsec != null ? nextsec.GetRD3Ident() : "");
            }

            RD3Changed = true;
            RD3PropChg.setAll(true);
        }

        if (mynode == null && RD3Changed) {
            mynode = pnode.AddNewElement("chg");
        }

        if (mynode != null) {
            mynode.SetAttribute("id", GetRD3Ident());
        }

        if (fulltree || RD3Changed) {
            for (int i = 0; i < RD3Props; i++) {
                // The fulltree test comes first, so the null bit array is never read in full-tree
                // mode.
                if (fulltree || RD3PropChg.get(i)) {
                    SetRD3Property(i, mynode, fulltree);
                }
            }
        }

        boolean diff = RD3Changed;

        // Child boxes nest under this node only in full-tree mode; diff nodes are written flat
        // under the caller's node.
        XMLNode pn = fulltree ? mynode : pnode;

        for (int b = 0; b < BoxList.size(); b++) {
            ARptBox box = BoxList.get(b);
            diff |= box.RD3RenderDifference( pn, fulltree, lastRD3Page);
        }

        return diff;
    }

    /**
     * A missing old object marks an insert and returns early without setting any bits; the caller
     * then sets them all. Bit i matches case i of SetRD3Property.
     */
    boolean CalcRD3Difference(ASection oldMe, BitArray RD3PropChg, IDVariant RD3Inserted) {
        if (oldMe == null) {
            RD3Inserted.set(true);
            return true;
        }

        RD3PropChg.set(0, oldMe.XPos != XPos);
        RD3PropChg.set(1, oldMe.YPos != YPos);
        // Bit 2 covers every input of the column-width formula, so it is set when width, column
        // count or spacing changes.
        RD3PropChg.set(2, oldMe.MastroBox.Width != MastroBox.Width | oldMe.NumCol != NumCol | oldMe.ColSpace != ColSpace);
        RD3PropChg.set(3, oldMe.Height != Height);
        RD3PropChg.set(4, oldMe.VisAttrIdx != VisAttrIdx);
        RD3PropChg.set(5, oldMe.GetFlag(0x10000) != GetFlag(0x10000));
        RD3PropChg.set(6, oldMe.NumCol != NumCol);
        RD3PropChg.set(7, oldMe.ColSpace != ColSpace);
        RD3PropChg.set(8, !oldMe.MastroBox.GetRD3Ident().equals(MastroBox.GetRD3Ident()));
        RD3PropChg.set(9, oldMe.DSEPosition != DSEPosition);
        RD3PropChg.set(10, oldMe.GetFlag(0x1000000) != GetFlag(0x1000000));
        // Compares names safely when either side is null: a change of null to non-null, or a
        // change of text, both set the bit.
        RD3PropChg.set(11, (oldMe.ClassName == null ? 1 : 0) != (this.ClassName == null ? 1 : 0) || (oldMe.ClassName != null && !oldMe.ClassName.equals(this.ClassName)));

        for (int i = 0; i < 12; i++) {
            if (RD3PropChg.get(i)) {
                return true;
            }

        }
        return false;
    }

    /**
     * When nodef is true, values equal to their defaults are left out: xp and yp 0, sty for index
     * 0, vis when the bit is set, col 1, csp 0, ovr when clear, and an empty or null cln. wid,
     * hei, mas and rec are always written.
     */
    private void SetRD3Property(int idx, XMLNode t, boolean nodef) {
        switch (idx) {
            case 0:
                if (!(XPos == 0 && nodef)) {
                    t.SetAttribute("xp", Integer.toString(XPos));
                }
                break;
            case 1:
                if (!(YPos == 0 && nodef)) {
                    t.SetAttribute("yp", Integer.toString(YPos));
                }
                break;
            case 2:
                // Same column-width formula as GetAsARptBox and ArrangeColumn; all three must stay
                // in step.
                int w = (int) (((double) (MastroBox.Width - ((NumCol - 1) * ColSpace))) / NumCol);
                t.SetAttribute("wid", Integer.toString(w));
                break;
            case 3:
                t.SetAttribute("hei", Integer.toString(Height));
                break;
            case 4:
                if (!(VisAttrIdx == 0 && nodef)) {
                    t.SetAttribute("sty", Integer.toString(ParentSection.Parent.Parent.VisualStyleList.GetTrueIdx(VisAttrIdx)));
                }
                break;
            case 5:
                // Reads the Flags field directly, so the RoleFlag masking done by GetFlag does not
                // apply to the written value.
                if (!((Flags & 0x10000) != 0 && nodef))
                {
                    t.SetAttribute("vis", ((Flags & 0x10000) != 0) ? "1" : "0");
                }
                break;
            case 6:
                if (!(NumCol == 1 && nodef)) {
                    t.SetAttribute("col", Integer.toString(NumCol));
                }
                break;
            case 7:
                if (!(ColSpace == 0 && nodef)) {
                    t.SetAttribute("csp", Integer.toString(ColSpace));
                }
                break;
            case 8:
                t.SetAttribute("mas", MastroBox.GetRD3Ident());
                break;
            case 9:
                t.SetAttribute("rec", Integer.toString(DSEPosition));
                break;
            case 10:
                if (!((Flags & 0x1000000) == 0 && nodef))
                {
                    t.SetAttribute("ovr", ((Flags & 0x1000000) != 0) ? "1" : "0");
                }
                break;
            case 11:
                if (((ClassName != null && ClassName.length() != 0) || !nodef)) {
                    t.SetAttribute("cln", (ClassName == null) ? "" : ClassName);
                }
                break;
        }

    }

    /**
     * Depth-first search by identity over this section's boxes and, recursively, their
     * sub-sections; the first match wins and null means none.
     */
    protected ARptBox RD3FindBox(String boxid) {
        for (int b = 0; b < BoxList.size(); b++) {
            ARptBox box = BoxList.get(b);

            if (box.GetRD3Ident().equals(boxid)) {
                return box;
            }

            if (box.SubSections != null) {
                for (int ss = 0; ss < box.SubSections.size(); ss++) {
                    ASection se = (ASection) box.SubSections.get(ss);

                    ARptBox thebox = se.RD3FindBox(boxid);
                    if (thebox != null) {
                        return thebox;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Appends without clearing the list. A box with a non-null SubSections list is not added
     * itself; only the boxes inside its sub-sections are added, and nothing is added when that
     * list is empty.
     */
    public void GetBoxesList(ArrayList<ARptBox> boxes) {
        for (Object box : BoxList) {
            LinkedList subSections = ((ARptBox) box).SubSections;
            if (subSections != null) {
                for (Object subSec : subSections) {
                    ((ASection) subSec).GetBoxesList(boxes);
                }
            } else {
                boxes.add((ARptBox) box);
            }
        }
    }


}
