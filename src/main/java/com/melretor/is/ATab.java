/*
 * Holds one tab's content frame, caption, icon, tooltip, style and badge, and writes its state
 * into XML nodes. RD3Change marks a property index dirty. RD3RenderDifference then writes either a
 * full "tab" element or a "chg" element with only the dirty properties, and clears the marks.
 */
package com.melretor.is;

import com.melretor.XMLNode;

import java.io.Serializable;

/**
 * La ATab rappresenta un tab: il frame contenuto ({@link AFrame}),
 * l'intestazione, l'icona, il tooltip, lo stile visuale e il badge.
 * @see AFrame
 */

class ATab implements Serializable
{
  /**
   * Flag del tab.
   */
  int Flags; 

  /**
   * Tab source AFrame.
   */
  AFrame Content; 

  /**
   * Id of the visual style of the tab.
   */
  int Style;

  /**
  * Path to the icon
   */
  String Image; 

  /**
   * Tab header text.
   */
  String Header;

  /**
   * Tab tooltip
   */
  String Tooltip; 

  /**
   * Tab badge
   */
  String Badge;

  /**
   * Set when any property is marked, and cleared after rendering.
   */
  private boolean RD3Changed;
  /**
   * One bit per property index 0 to 5 handled by SetRD3Property.
   */
  private BitArray RD3PropChg;
  public boolean RD3NewObj;
  public boolean RD3DelObj;

  /**
   * Defaults here count as unset, so a full render leaves out empty strings and style 0.
   */
  ATab()
  {
    Flags = 0;
    Style = 0;
    Image = "";
    Header = "";
    Tooltip = "";
    Badge = "";
    RD3Changed = false;
    RD3PropChg = new BitArray(6);
    RD3NewObj = false;
    RD3DelObj = false;
  }

  public String GetRD3Ident()
  {
    // Keeps the content's identifier from its first ':' onward under the "tab" prefix, e.g.
    // "frm:12" becomes "tab:12". The identifier must contain ':'.
    String id = Content.GetRD3Ident();
    int p = id.indexOf(':');
    return GetRD3Name() + id.substring(p);
  }

  public String GetRD3Name()
  {
    return "tab";
  }

  protected void RD3Change(int idx) { RD3Change(idx, true); }

  protected void RD3Change(int idx, boolean value)
  {
    RD3PropChg.set(idx, value);
    RD3Changed = true;
  }

  /**
   * The return value reports only whether a change was pending. A full render of an unchanged tab
   * writes the element but returns false.
   */
  public boolean RD3RenderDifference(XMLNode pnode, boolean fulltree, WebEntryPoint w)
  {
    XMLNode mynode = null;

    if (fulltree)
      mynode = pnode.AddNewElement(GetRD3Name());
    if (mynode == null && RD3Changed)
      mynode = pnode.AddNewElement("chg");
    if (mynode != null)
      mynode.SetAttribute("id", GetRD3Ident());
    boolean diff = RD3Changed;
    if (fulltree || RD3Changed)
    {
      for (int i = 0; i < RD3PropChg.length(); i++)
        if (RD3PropChg.get(i) || fulltree)
          SetRD3Property(i, mynode, fulltree, w);
      RD3Changed = false;
      RD3PropChg.set(0, RD3PropChg.length(), false);
    }
    return diff;
  }

  public void SetRD3Property(int idx, XMLNode t, boolean nodef, WebEntryPoint w)
  {
    switch (idx)
    {
    case 0:
      // The content link is written on every full render, with no default check.
      t.SetAttribute("con", Content.GetRD3Ident());
      break;
    case 1:
      if (Image.length() > 0 || !nodef)
        t.SetAttribute("img", Image);
      break;
    case 2:
      if (Header.length() > 0 || !nodef)
        t.SetAttribute("cap", Header);
      break;
    case 3:
      if (Tooltip.length() > 0 || !nodef)
        t.SetAttribute("tip", Tooltip);
      break;
    case 4:
      // The style index is mapped through the visual style list before being written.
      if (Style != 0 || !nodef)
        t.SetAttribute("sty", Integer.toString(w.VisualStyleList.GetTrueIdx(Style)));
      break;
    case 5:
      if (Badge.length() > 0 || !nodef)
        t.SetAttribute("bdg", Badge);
      break;
    }
  }
};
