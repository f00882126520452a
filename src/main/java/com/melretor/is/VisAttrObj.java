/*
 * Holds one web visual style as a set of property slots, each with a marker value that means
 * unset, and reads every slot through a getter that falls back to the style in iDerived. Setters
 * of the scalar properties, such as flags, offsets and mask, also call RD3Change, which records
 * the property in RD3PropChg and sets RD3Changed. RD3RenderDifferences later uses those marks to
 * write an XML node and then clears them. BorderWidth and BorderPadding turn border settings into
 * pixels, which AdaptWebRect subtracts from a rectangle. Index links these parts: it builds the
 * style's identifier, its class names and the der attribute of styles derived from it.
 */
package com.melretor.is;

import com.melretor.Rect;
import com.melretor.XMLNode;

import java.io.Serializable;

/**
 * Visual attributes of an object (web visual style). Each getter returns the style's own value
 * when set, otherwise asks iDerived; unset is -1, or -2 for colours. Fonts are strings
 * "name,style,size".
 */
public final class VisAttrObj implements Serializable
{
  /**
   * Each MAX constant is the highest valid 1-based index for its array, so an index of 0 or above
   * MAX is never initialised by the constructor.
   */
  public static final int MAX_FONTS=6;
  static final int MAX_COLORS=23;
  static final int MAX_BORDERS=6;
  static final int MAX_ALIGNMENTS=3;
  static final int MAX_CUSTBORDERS=4;

  /**
   * Alignment slots 1..3 hold -1 when unset; slot 0 is allocated but not used by the constructor.
   */
  int[] iAlignment = new int[MAX_ALIGNMENTS+1];
  int iControlType;
  String iMask;
  boolean iMaskAssigned;
  String iCursor;
  boolean iCursorAssigned;
  int iRowOffset;
  int iHeaderOffset;
  int[] iBorderType = new int[MAX_BORDERS+1];
  /**
   * Colour slots hold -2 when unset, so a stored -1 is returned as a real colour and is not
   * inherited.
   */
  int[] iColor = new int[MAX_COLORS+1];
  /**
   * Font slots start as null, and null means unset, so every font is inherited until set_Font
   * stores a string.
   */
  String[] iFont = new String[MAX_FONTS+1];
  public int iFlags;
  int iLetterSpacing;
  int iWordSpacing;
  int iHorizontalScale;
  public String iGuid = "";
  public int Index = 0;           // slot of the style in its VisAttrList
  boolean RD3NewObj = false;      // to be sent in full on the next render
  int[] CustColor = new int[MAX_CUSTBORDERS+1];
  int[] CustWidth = new int[MAX_CUSTBORDERS+1];
  int[] CustType = new int[MAX_CUSTBORDERS+1];
  int[] CustPadding = new int[MAX_CUSTBORDERS+1];

  /**
   * Gradient colour, direction and opacity share the colour indexes 1..23.
   */
  int[] iGradCol = new int[MAX_COLORS+1];
  int[] iGradDir = new int[MAX_COLORS+1];
  int[] iOpacity = new int[MAX_COLORS+1];

  /**
   * Parent style for inheritance; when null, a getter returns the unset marker itself, for example
   * -1 from ControlType.
   */
  VisAttrObj iDerived;

  // RD3
  private boolean RD3Changed = false;
  /**
   * One bit per property index up to RD3Glb.VIS_MAXPROP; a set bit means the property must be
   * written on the next differences render.
   */
  private BitArray RD3PropChg = new BitArray(RD3Glb.VIS_MAXPROP);

  public VisAttrObj()
  {
    iControlType = -1;
    iMaskAssigned = false;
    iCursorAssigned = false;
    iRowOffset = -1;
    iHeaderOffset = -1;
    iFlags = -1;
    iLetterSpacing = -1;
    iWordSpacing = -1;
    iHorizontalScale = -1;

    // Every array is 1-based, one slot longer than its MAX constant.
    for(int i = 1; i <= MAX_ALIGNMENTS; i++)
      iAlignment[i] = -1;

    for(int i = 1; i <= MAX_BORDERS; i++)
      iBorderType[i] = -1;

    // Colors use -2 as "unset" so that -1 can be stored as a real color value.
    for(int i = 1; i <= MAX_COLORS; i++)
      iColor[i] = -2;

    for(int i = 1; i <= MAX_CUSTBORDERS; i++)
    {
      CustColor[i] = -2;
      CustWidth[i] = -1;
      CustType[i] = -1;
      CustPadding[i] = -1;
    }

    // Gradient direction and opacity start with concrete values (2 and 100).
    for(int i = 1; i <= MAX_COLORS; i++)
    {
      iGradCol[i] = -1;
      iGradDir[i] = 2;
      iOpacity[i] = 100;
    }
  }

  public VisAttrObj Derived()
  {
    return iDerived;
  }

  public void set_Derived(VisAttrObj Value)
  {
    iDerived = Value;
    // Changing the parent is reported like any property, so the client receives the new der
    // reference.
    RD3Change(RD3Glb.VIS_DERIVED);
  }

  public int Alignment(int Index)
  {
    // Only the marker value defers to the parent; any other value, 0 included, is the style's own.
    if(iAlignment[Index] == -1)
    {
      if(iDerived != null)
        return iDerived.Alignment(Index);
    }
    return iAlignment[Index];
  }

  public void set_Alignment(int Index, int Value)
  {
    iAlignment[Index] = Value;
  }

  public int ControlType()
  {
    if(iControlType == -1)
    {
      if(iDerived != null)
        return iDerived.ControlType();
    }
    return iControlType;
  }

  public void set_ControlType(int Value)
  {
    iControlType = Value;
    RD3Change(RD3Glb.VIS_CONTROLTYPE);
  }

  public String Mask()
  {
    // A separate flag is used because null is a valid assigned mask.
    if(!iMaskAssigned)
    {
      if(iDerived != null)
        return iDerived.Mask();
    }
    return iMask;
  }

  public void set_Mask(String Value)
  {
    iMask = Value;
    iMaskAssigned = true;
    RD3Change(RD3Glb.VIS_MASK);
  }

  public String Cursor()
  {
    // As for the mask, null is a valid assigned cursor (browser default).
    if(!iCursorAssigned)
    {
      if(iDerived != null)
        return iDerived.Cursor();
    }
    return iCursor;
  }

  public void set_Cursor(String Value)
  {
    iCursor = Value;
    iCursorAssigned = true;
    RD3Change(RD3Glb.VIS_CURSOR);
  }

  public int RowOffset()
  {
    if(iRowOffset == -1)
    {
      if(iDerived != null)
        return iDerived.RowOffset();
    }
    return iRowOffset;
  }

  public void set_RowOffset(int Value)
  {
    iRowOffset = Value;
    RD3Change(RD3Glb.VIS_ROWOFFSET);
  }

  public int HeaderOffset()
  {
    if(iHeaderOffset == -1)
    {
      if(iDerived != null)
        return iDerived.HeaderOffset();
    }
    return iHeaderOffset;
  }

  public void set_HeaderOffset(int Value)
  {
    iHeaderOffset = Value;
    RD3Change(RD3Glb.VIS_HEADOFFSET);
  }

  public int BorderType(int Index)
  {
    if(iBorderType[Index] == -1)
    {
      if(iDerived != null)
        return iDerived.BorderType(Index);
    }
    return iBorderType[Index];
  }

  public void set_BorderType(int Index, int Value)
  {
    iBorderType[Index] = Value;
  }

  public int Color(int Index)
  {
    // With -2 as the unset marker, a colour set to -1 here stops the lookup and does not reach
    // iDerived.
    if(iColor[Index] == -2)
    {
      if(iDerived != null)
        return iDerived.Color(Index);
    }
    return iColor[Index];
  }

  public void set_Color(int Index, int Value)
  {
    iColor[Index] = Value;
  }

  public String Font(int Index)
  {
    // Fonts use null as the unset marker, so an empty string is an assigned font and is not
    // inherited.
    if(iFont[Index] == null)
    {
      if(iDerived != null)
        return iDerived.Font(Index);
    }
    return iFont[Index];
  }

  public void set_Font(int Index, String Value)
  {
    iFont[Index] = Value;
  }

  public int Flags()
  {
    if(iFlags == -1)
    {
      if(iDerived != null)
        return iDerived.Flags();
    }
    return iFlags;
  }

  public void set_Flags(int Value)
  {
    iFlags = Value;
    RD3Change(RD3Glb.VIS_FLAGS);
  }

  public int LetterSpacing()
  {
    if(iLetterSpacing == -1)
    {
      if(iDerived != null)
        return iDerived.LetterSpacing();
    }
    return iLetterSpacing;
  }

  public void set_LetterSpacing(int Value)
  {
    iLetterSpacing = Value;
    RD3Change(RD3Glb.VIS_LETTERSPACING);
  }

  public int WordSpacing()
  {
    if(iWordSpacing == -1)
    {
      if(iDerived != null)
        return iDerived.WordSpacing();
    }
    return iWordSpacing;
  }

  public void set_WordSpacing(int Value)
  {
    iWordSpacing = Value;
    RD3Change(RD3Glb.VIS_WORDSPACING);
  }

  public int HorizontalScale()
  {
    if(iHorizontalScale == -1)
    {
      if(iDerived != null)
        return iDerived.HorizontalScale();
    }
    return iHorizontalScale;
  }

  public void set_HorizontalScale(int Value)
  {
    iHorizontalScale = Value;
    RD3Change(RD3Glb.VIS_HORIZONTALSCALE);
  }

  public int CBorColor(int Index)
  {
    if (CustColor[Index] == -2)
    {
      if (iDerived != null)
        return iDerived.CBorColor(Index);
    }
    return CustColor[Index];
  }

  public void set_CBorColor(int Index, int Value)
  {
    CustColor[Index] = Value;
  }

  public int CBorWidth(int Index)
  {
    if (CustWidth[Index] == -1)
    {
      if (iDerived != null)
        return iDerived.CBorWidth(Index);
    }
    return CustWidth[Index];
  }

  public void set_CBorWidth(int Index, int Value)
  {
    CustWidth[Index] = Value;
  }

  public int CBorPadding(int Index)
  {
    if (CustPadding[Index] == -1)
    {
      if (iDerived != null)
        return iDerived.CBorPadding(Index);
    }
    return CustPadding[Index];
  }

  public void set_CBorPadding(int Index, int Value)
  {
    CustPadding[Index] = Value;
  }

  public int CBorType(int Index)
  {
    if (CustType[Index] == -1)
    {
      if (iDerived != null)
        return iDerived.CBorType(Index);
    }
    return CustType[Index];
  }

  public void set_CBorType(int Index, int Value)
  {
    CustType[Index] = Value;
  }

  public int GradCol(int Index)
  {
    if(iGradCol[Index] == -1)
    {
      if(iDerived != null)
        return iDerived.GradCol(Index);
    }
    return iGradCol[Index];
  }

  public void set_GradCol(int Index, int Value)
  {
    iGradCol[Index] = Value;
  }

  public int GradDir(int Index)
  {
    // The constructor starts directions at 2, so a direction is inherited only after set_GradDir
    // stores -1 explicitly.
    if(iGradDir[Index] == -1)
    {
      if(iDerived != null)
        return iDerived.GradDir(Index);
    }
    return iGradDir[Index];
  }

  public void set_GradDir(int Index, int Value)
  {
    iGradDir[Index] = Value;
  }

  public int Opacity(int Index)
  {
    // Opacity starts at 100, so like the gradient direction it reaches iDerived only after being
    // set to -1.
    if(iOpacity[Index] == -1)
    {
      if(iDerived != null)
        return iDerived.Opacity(Index);
    }
    return iOpacity[Index];
  }

  public void set_Opacity(int Index, int Value)
  {
    iOpacity[Index] = Value;
  }

  /**
   * Width in pixels of side s (1 left, 2 top, 3 right, 4 bottom) of border Index, as written by
   * Glb.WebBorderStyle; custom borders take their side width, given in quarter points.
   */
  int BorderWidth(int Index, int s)
  {
    // BorderType may come from a parent style, so a border inherited from iDerived also gives
    // widths here.
    switch (BorderType(Index))
    {
      case Glb.VISBRD_HORIZ:
        return s == 4 ? 1 : 0;
      case Glb.VISBRD_VERT:
        return s == 1 || s == 3 ? 1 : 0;
      case Glb.VISBRD_FRAME:
        return 1;
      case Glb.VISBRD_SUNKEN:
      case Glb.VISBRD_RAISED:
      case Glb.VISBRD_ETCHED:
      case Glb.VISBRD_BUMP:
        return 2;
      case Glb.VISBRD_CUSTOM:
        // For a custom border the side number s doubles as the custom border index 1..4.
        int w = CBorWidth(s);
        // Quarter points become pixels at 96 per 72 points; for example w = 6 gives 1.5 pt, then
        // 1.5 / 72 * 96 = 2 px, and w = 3 gives 1 px after rounding.
        return w > 0 ? (int)Math.round(w / 4.0 / 72.0 * 96.0) : 0;
    }
    return 0;
  }

  /**
   * Padding in pixels of side s of border Index: only custom borders carry one.
   */
  int BorderPadding(int Index, int s)
  {
    // Only custom borders carry padding, and a negative value, including the -1 unset marker,
    // counts as 0.
    if (BorderType(Index) != Glb.VISBRD_CUSTOM)
      return 0;
    int p = CBorPadding(s);
    return p > 0 ? p : 0;
  }

  /**
   * Adapts r for browsers that add padding and border outside the given size (browser classes
   * 1 and 2): the size shrinks by the padding and the border of border Index, so the box keeps
   * its outer size. Coordinates equal to -999 are unset and left alone.
   */
  public void AdaptWebRect(int Index, Rect r, int calcType, int browserClass, String optClassName, boolean getPadding, boolean getBorder)
  {
    // Any other browser class leaves r unchanged.
    if (browserClass != 1 && browserClass != 2)
      return;
    // Sums per side: left, top, right and bottom; rr is the right side.
    int l = 0, t = 0, rr = 0, b = 0;
    if (getBorder)
    {
      l += BorderWidth(Index, 1);
      t += BorderWidth(Index, 2);
      rr += BorderWidth(Index, 3);
      b += BorderWidth(Index, 4);
    }
    if (getPadding)
    {
      l += BorderPadding(Index, 1);
      t += BorderPadding(Index, 2);
      rr += BorderPadding(Index, 3);
      b += BorderPadding(Index, 4);
    }
    // For example a custom border one pixel wide with padding 3 on both sides gives l = rr = 4, so
    // a width of 100 becomes 92.
    if (r.Width != -999)
      r.Width -= l + rr;
    if (r.Height != -999)
      r.Height -= t + b;
  }

  // RD3

  public String GetRD3Name()
  {
    return "vis";
  }

  public String GetRD3Ident()
  {
    // The identifier has the form "vis:" followed by the slot, such as "vis:5", and is written as
    // the id attribute of the node.
    return GetRD3Name() + ":" + Index;
  }

  public void RD3Change(int idx)
  {
    // The bit stays set until RD3RenderDifferences clears it, so several changes to one property
    // between renders produce one attribute.
    RD3PropChg.set(idx, true);
    RD3Changed = true;
  }

  /**
   * Writes the style ("vis" on a full tree, "chg" when a property changed).
   * @return true if anything changed
   */
  public boolean RD3RenderDifferences(XMLNode pnode, boolean fulltree)
  {
    XMLNode mynode = null;
    // A full tree always creates a "vis" node, even when nothing has changed.
    if (fulltree)
      mynode = pnode.AddNewElement(GetRD3Name());
    // With no full tree and no change, mynode stays null and the property loop below is skipped.
    if (mynode == null && RD3Changed)
      mynode = pnode.AddNewElement("chg");
    if (mynode != null)
      mynode.SetAttribute("id", GetRD3Ident());
    // The result is taken before the flags are cleared, so a full tree render of an unchanged
    // style returns false.
    boolean diff = RD3Changed;
    if (fulltree || RD3Changed)
    {
      // On a full tree every property index is visited, so unset properties are filtered out by
      // SetRD3Property.
      for (int i = 0; i < RD3PropChg.length(); i++)
        if (RD3PropChg.get(i) || fulltree)
          SetRD3Property(i, mynode, fulltree);
      // Clearing both marks here makes the next call report only later changes.
      RD3Changed = false;
      RD3PropChg.set(0, RD3PropChg.length(), false);
    }
    return diff;
  }

  public void SetRD3Property(int idx, XMLNode t, boolean nodef)
  {
    // The style's own values are sent; inherited ones come from the derived style on the client.
    switch (idx)
    {
      case RD3Glb.VIS_CONTROLTYPE:
        // On a full tree only assigned values are written; on a change render the value is written
        // even when unset, so the client also learns that a property was cleared back to -1.
        if (iControlType != -1 || !nodef) t.SetAttribute("ctt", Integer.toString(iControlType));
        break;
      case RD3Glb.VIS_MASK:
        if (iMaskAssigned || !nodef) t.SetAttribute("msk", iMask == null ? "" : iMask);
        break;
      case RD3Glb.VIS_ROWOFFSET:
        if (iRowOffset != -1 || !nodef) t.SetAttribute("rof", Integer.toString(iRowOffset));
        break;
      case RD3Glb.VIS_FLAGS:
        if (iFlags != -1 || !nodef) t.SetAttribute("flg", Integer.toString(iFlags));
        break;
      case RD3Glb.VIS_LETTERSPACING:
        if (iLetterSpacing != -1 || !nodef) t.SetAttribute("lsp", Integer.toString(iLetterSpacing));
        break;
      case RD3Glb.VIS_WORDSPACING:
        if (iWordSpacing != -1 || !nodef) t.SetAttribute("wsp", Integer.toString(iWordSpacing));
        break;
      case RD3Glb.VIS_HORIZONTALSCALE:
        if (iHorizontalScale != -1 || !nodef) t.SetAttribute("hsc", Integer.toString(iHorizontalScale));
        break;
      case RD3Glb.VIS_DERIVED:
        // The parent is sent by its slot number, and 0 stands for no parent.
        if (iDerived != null || !nodef) t.SetAttribute("der", iDerived != null ? Integer.toString(iDerived.Index) : "0");
        break;
      case RD3Glb.VIS_CURSOR:
        if (iCursorAssigned || !nodef) t.SetAttribute("cur", iCursor == null ? "" : iCursor);
        break;
      case RD3Glb.VIS_HEADOFFSET:
        if (iHeaderOffset != -1 || !nodef) t.SetAttribute("hof", Integer.toString(iHeaderOffset));
        break;
      case RD3Glb.VIS_CLASSNAME:
        // Class names are derived from Index alone, so they are written on every call for this
        // property, unset or not.
        t.SetAttribute("cln", "VSV" + Index);
        break;
      case RD3Glb.VIS_CLASSHEADER:
        t.SetAttribute("clh", "VSH" + Index);
        break;
    }
  }
}
