/*
 * Holds one page master of a book: its page settings, its size in internal units and an ordered
 * list of report boxes. Sizes are converted to and from caller units through the parent book.
 * Boxes can be fetched by list position or by code, and IsChildOf checks whether an object is the
 * master itself, one of its boxes or a span of one of those boxes.
 */
package com.melretor.idre;

import com.melretor.IDVariant;

import java.util.ArrayList;

public final class CMastro implements java.io.Serializable {

    int MastroID;
    CBook Parent;
    int PageType;
    int Width;
    int Height;
    int UM;
    int Orientation;
    int FitMode;
    /**
     * Boxes in list order; bBox uses these positions when given a numeric index.
     */
    ArrayList BoxList = new ArrayList();

    public CMastro() {
        MastroID = 0;
        Parent = null;
        PageType = 1;
        Width = 0;
        Height = 0;
        UM = 1;
        Orientation = 1;
        FitMode = 1;
    }

    public int GetID() {
        return MastroID;
    }

    public CBook GetBook() {
        return Parent;
    }

    /**
     * Number of boxes, returned as a variant.
     */
    public IDVariant UBox() {
        return new IDVariant(BoxList.size());
    }

    /**
     * An out-of-range index, an unknown code or any other variant type returns null; codes are
     * looked up through the book's parent instead of this list, so the box found need not be in
     * BoxList.
     */
    public CRptBox bBox(IDVariant IndexOrCode) {
        // numeric values are list indexes, string values are box codes
        if (IndexOrCode.Type == 1) {
            return ((IndexOrCode.intValue() >= 0) && (IndexOrCode.intValue() < BoxList.size())) ? (CRptBox) BoxList.get(IndexOrCode.intValue()) : null;
        } else if (IndexOrCode.Type == 5) {
            return Parent.Parent.Code2IndexMap.containsKey(IndexOrCode.stringValue()) ? (CRptBox) Parent.Parent.FindObjByID(((Integer) Parent.Parent.Code2IndexMap.get(IndexOrCode
                    .stringValue())).intValue()) : null;
        } else {
            return null;
        }
    }

    /**
     * Only index 3 (width) and index 4 (height) are stored, after conversion to internal units;
     * any other index is ignored.
     */
    public void SetRect(int RectIdx, double newVal) {
        switch (RectIdx) {
            case 3:
                Width = Parent.ConvertToInternalValue(newVal);
                break;
            case 4:
                Height = Parent.ConvertToInternalValue(newVal);
                break;
            default:
                break;
        }
    }

    /**
     * Indexes other than 3 and 4 return 0.0.
     */
    public double GetRect(int RectIdx) {
        switch (RectIdx) {
            case 3:
                return Parent.ConvertFromInternalValue(Width);
            case 4:
                return Parent.ConvertFromInternalValue(Height);
            default:
                return 0.0;
        }
    }

    /**
     * Searches one level below the boxes only, that is the spans held directly in each box's
     * SpanList.
     */
    public boolean IsChildOf(Object Cobj) {
        if (Cobj == this) {
            return true;
        }

        for (int b = 0; b < BoxList.size(); b++) {
            CRptBox box = (CRptBox) BoxList.get(b);
            if (box == Cobj) {
                return true;
            } else {
                for (int sp = 0; sp < box.SpanList.size(); sp++) {
                    CRptSpan span = (CRptSpan) box.SpanList.get(sp);
                    if (span == Cobj) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
