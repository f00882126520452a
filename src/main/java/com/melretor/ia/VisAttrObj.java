/*
 * Stores the visual attributes of one object in 1-based arrays and falls back to a chain of
 * inherited attribute objects. Each getter returns the object's own value unless it still holds
 * the "unset" marker. In that case it asks iDerived, which may in turn ask its own iDerived. The
 * constructor writes the markers: -1 for most values, -2 for colours and custom border colours,
 * null for fonts and a separate flag for the mask. Writing a marker back through a setter makes
 * that attribute inherit again.
 */
package com.melretor.ia;

import java.awt.Font;

/**
 * <p>Descrizione: Classe che definisce gli attributi visuali di un oggetto.</p>
 */

public final class VisAttrObj
{
  public static final int MAX_FONTS=3;
  static final int MAX_COLORS=17;
  static final int MAX_BORDERS=6;
  static final int MAX_ALIGNMENTS=3;
  static final int MAX_CUSTBORDERS=4;

  /**
   * Every array has one slot more than its MAX constant because indices run from 1 to MAX and slot
   * 0 is left unused: iAlignment has 4 slots for MAX_ALIGNMENTS of 3.
   */
  int[] iAlignment = new int[4];
  int iControlType;
  String iMask;
  /**
   * The mask has its own flag because set_Mask(null) is a real assignment that must stop
   * inheritance, so a null iMask alone cannot mean unset.
   */
  boolean iMaskAssigned;
  int iRowOffset;
  int[] iBorderType = new int[7];
  /**
   * Colours use -2 as the unset marker, so -1 can be stored and returned as an ordinary colour
   * value.
   */
  int[] iColor = new int[18];
  Font[] iFont = new Font[4];
  int[] iFontFlags = new int[4];
  int iFlags;
  public String iGuid = "";
  int[] CustColor = new int[5];
  int[] CustWidth = new int[5];
  int[] CustType = new int[5];
  int[] CustPadding = new int[5];

  int[] iGradCol = new int[18];
  int[] iGradDir = new int[18];
  int[] iOpacity = new int[18];

  /**
   * When this is null, every getter returns its own value, marker included.
   */
  VisAttrObj iDerived;

  public VisAttrObj()
  {
    iControlType = -1;
    iMaskAssigned = false;
    iRowOffset = -1;
    iFlags = -1;

    for(int i = 1; i <= MAX_ALIGNMENTS; i++)
    {
      iAlignment[i] = -1;
    }

    for(int i = 1; i <= MAX_BORDERS; i++)
    {
      iBorderType[i] = -1;
    }

    for(int i = 1; i <= MAX_COLORS; i++)
    {
      iColor[i] = -2;
    }

    for(int i = 1; i <= MAX_FONTS; i++)
    {
      iFontFlags[i] = -1;
    }

    for(int i = 1; i <= MAX_CUSTBORDERS; i++)
    {
      CustColor[i] = -2;
      CustWidth[i] = -1;
      CustType[i] = -1;
      CustPadding[i] = -1;
    }

    for(int i = 1; i <= MAX_COLORS; i++)
    {
      iGradCol[i] = -1;
      // GradDir starts at 2 and Opacity at 100, not at their -1 marker, so these two inherit only
      // after a setter writes -1.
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
  }

  /**
   * For example, a child with iAlignment[2] of -1 and a parent with 3 returns 3. Without a parent
   * it returns -1.
   */
  public int Alignment(int Index)
  {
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
  }

  public String Mask()
  {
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

  public Font Font(int Index)
  {
    // A null font is the unset marker, so a font is inherited only while this slot holds no Font.
    if(iFont[Index] == null)
    {
      if(iDerived != null)
        return iDerived.Font(Index);
    }
    return iFont[Index];
  }

  public void set_Font(int Index, Font Value)
  {
    iFont[Index] = Value;
  }

  public int FontFlags(int Index)
  {
    if(iFontFlags[Index] == -1)
    {
      if(iDerived != null)
        return iDerived.FontFlags(Index);
    }
    return iFontFlags[Index];
  }

  public void set_FontFlags(int Index, int Value)
  {
    iFontFlags[Index] = Value;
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
  }

  /**
   * Custom border colours share the -2 marker with iColor, while width, type and padding use -1.
   */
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

}
