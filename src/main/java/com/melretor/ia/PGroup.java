/*
 * Describes a field group on an IDPanel and works out and draws its frame. CalcRect, for the
 * panel's current mode, merges the rectangles of the present fields in this group. In mode 0 it
 * also decides whether the group belongs to the list part (InList 1) or not (-1), then adds
 * padding and header space. Paint draws the frame and header from the rectangle and InList left by
 * CalcRect, so CalcRect must run first for the current mode. Rect keeps one rectangle for each of
 * the two modes.
 */
package com.melretor.ia;

final class PGroup {
  IDPanel Parent;
  int Index;
  int VisualStyle;
  int Flags;
  int RoleFlags = -1;
  String Image = "";
  String Header = "";
  String Tooltip = "";
  /**
   * Both entries start null; set_GrpRect must fill Rect[mode] before CalcRect writes its fields.
   */
  java.awt.Rectangle[] Rect = new java.awt.Rectangle[2];
  int Page;
  /**
   * CalcRect and Paint pick entry 0 or 1 by list membership and mode, and the value chosen sets
   * the header offset.
   */
  int[] HdrPos = { 4, 4 };    // Position of header
    // depending by mode

  int HeaderHeight;
  int HeaderWidth;
  javax.swing.ImageIcon ObjImage = null;
  /**
   * Set to 1 when the group is in the list, -1 otherwise, and briefly 0 while CalcRect scans the
   * fields.
   */
  private int InList = 0;

  java.awt.Rectangle GrpRect(int PropType) {
    return Rect[PropType];
  }

  void set_GrpRect(int PropType, java.awt.Rectangle r) {
    Rect[PropType] = r;
  }

  // Calcola il rettangolo del gruppo come unione dei rettangoli dei suoi
  // campi, per la modalità corrente del pannello.
  //
  void CalcRect() {
    boolean flList = true;
    InList = 0;
    int fldCount = 0;
    int mode = Parent.PanelMode;
    if (mode == 0) {
      // In mode 0, any present field of this group with ListList true marks the group as a list
      // group.
      for (int i = 0; (i < Parent.Fields.length) && (InList == 0); i++) {
        PField f = Parent.Fields[i];
        if (f.IsPresent() && (f.Group == Index) && f.ListList())
          InList = 1;
      }
    }
    if (InList == 0)
      InList = -1;
    Rect[mode].x = 0;
    Rect[mode].y = 0;
    Rect[mode].width = 0;
    Rect[mode].height = 0;
    for (int i = 0; i < Parent.Fields.length; i++) {
      PField f = Parent.Fields[i];
      // In other modes every present field of the group counts; in mode 0 only fields on the same
      // side as InList count, meaning list fields when it is 1 and non-list fields when it is -1.
      if (f.IsPresent() && (f.Group == Index) &&
          ((mode != 0) ||
           ((!f.ListList() || (InList != -1))
            && (f.ListList() || (InList != 1))))) {
        fldCount++;
        // A width of 0 marks the rectangle as still empty, so the first counted field is copied
        // and the later ones are joined to it.
        if (Rect[mode].width == 0)
          Rect[mode] = new java.awt.Rectangle(f.Rect[mode]);
        else
          Rect[mode] = Rect[mode].union(f.Rect[mode]);
        if (mode == 0) {
          if (InList == 0)
            InList = f.ListList() ? 1 : -1;
          else if (f.ListList() && (InList == -1)
                   || (!f.ListList() && (InList == 1)))
            flList = false;
        }
      }
    }
    int fy = Parent.VS.GetFontHeight(VisualStyle, 3, Parent);
    int delta = 0;
    // The header space is fy + 8 for position 4, fy / 2 + 4 for position 2 and 0 otherwise; with a
    // font height of 12 that gives 20 or 10.
    int hPos = HdrPos[((InList != -1) && (mode != 1)) ? 0 : 1];
    if (hPos == 4)
      delta = fy + 8;
    if (hPos == 2)
      delta = (fy / 2) + 4;

    if ((InList != -1) && (mode != 1)) {
      // A list group becomes only a header strip at the top, capped at half the panel header size:
      // a delta of 20 with a HeaderSize of 30 gives a height of 15.
      delta = Math.min(delta, Parent.HeaderSize / 2);
      Rect[mode].y = 0;
      Rect[mode].height = delta;
    }
    else {
      Rect[mode].x -= 4;     // Padding verso gli altri oggetti
      Rect[mode].y -= 4;
      Rect[mode].width += 8;
      Rect[mode].height += 8;
      // The header space is added on the left for vertical groups and on top otherwise.
      if ((Flags & 4) != 0) {
        Rect[mode].x -= delta; // Riga verticale
        Rect[mode].width += delta;
      }
      else {
        Rect[mode].y -= delta; // Riga orizzontale
        Rect[mode].height += delta;
      }
    }
    // A group with no counted fields gets a zero rectangle, which Paint skips.
    if ((!flList) || (fldCount == 0)) {
      Rect[mode].x = 0;
      Rect[mode].y = 0;
      Rect[mode].width = 0;
      Rect[mode].height = 0;
    }
    // Se la stringa non inizia con spazio, lo aggiungo
    if ((Header.length() > 0) && (Header.charAt(0) != ' '))
      Header = " " + Header + " ";
  }

  boolean IsVisible() {
    return (Flags & 2) != 0;
  }


  // Disegna il gruppo con la sua testata
  //
  void Paint(java.awt.Graphics g) {
    int mode = Parent.PanelMode;
    // A zero rectangle means CalcRect found nothing to draw.
    if ((Rect[mode].width == 0) || (Rect[mode].height == 0))
      return;
    // Carica l'immagine se definita
    if ((Image.length() > 0) && (ObjImage == null)) {
      ObjImage = Parent.MainFrm.LoadImage("images/" + Image);
      if (ObjImage == null)
        Image = "";
    }
    // Disegna lo sfondo del gruppo
    java.awt.Rectangle r = new java.awt.Rectangle(Rect[mode]);
    int hPos = HdrPos[(mode != 0)
                       || (InList != 1) ? 1 : 0];

    // List groups in mode 0 use one set of drawing arguments, and other groups use another set
    // whose values depend on Vertical().
    if ((mode == 0) && (InList == 1))       // List
      Parent.VS.DrawObject(g, r, VisualStyle,
                           8, ObjImage,
                           3, null,
                           3,
                           3, false,
                           3, false, false,
                           null, null, true);
    else
      // Forma dell'oggetto
      Parent.VS.DrawObject(g, r, VisualStyle,
                           12, ObjImage,
                           5, null,
                           3,
                           13,
                           Vertical(),
                           Vertical() ? 3 : 2, false, false,
                           null, null, true);
    // La testata la disegno sulla cornice
    r.x++;
    r.y++;
    // The header offset follows hPos: with fy = 12, position 3 gives 20, position 2 gives 10 and
    // position 4 gives -2, or 0 for a list group.
    int delta = 0;
    int fy = Parent.VS.GetFontHeight(VisualStyle, 3, Parent);
    if (hPos == 3)
      delta = 8 + fy;
    if (hPos == 2)
      delta = 4 + (fy / 2);
    if (hPos == 4)
      delta = -2;
    if ((mode == 0) && (InList == 1) && (hPos == 4))
      delta = 0;
    // The header strip is fy + 6 thick and is moved left for a vertical group or up otherwise.
    if (Vertical()) {
      r.x -= delta;
      r.width = fy + 6;
    }
    else {
      r.y -= delta;
      r.height = fy + 6;
    }

    // Individuo l'allineamento
    int aln = Parent.VS.Alignment(VisualStyle,
                                  ((mode == 0) && (InList == 1) ?
                                  258 :
                                  259) & 0xff);
    // Stabilisce l'allineamento
    int ci;
    // An alignment of 1 becomes 3 for list groups, and becomes 3 or 2 for other groups depending
    // on Vertical().
    if ((mode == 0) && (InList == 1)) {
      ci = 3; // Colore caption border
      if (aln == 1)
        aln = 3;
    }
    else {
      ci = 13; // Colore items
      if (aln == 1)
        aln = Vertical() ? 3 : 2;
    }
    // Position 1 draws no header; the clip is saved here and restored after the text is drawn.
    if (hPos != 1) {
      java.awt.Rectangle OrgClip = g.getClipBounds();
      // The background colour 12, or colour 6 if 12 is absent, is painted behind the header text,
      // as wide as the string.
      if (hPos == 2) {
        // Colore di sfondo del testo
        int w = Parent.VS.GetStringWidth(VisualStyle, 3, Header, Parent);
        java.awt.Color c = Parent.VS.GetColor(VisualStyle, 12);
        if (c == null)
          c = Parent.VS.GetColor(VisualStyle, 6);
        if (c != null) {
          g.setColor(c);
          g.fillRect(r.x + 3, r.y + 2, w, fy);
        }
      }
      Parent.VS.VSDrawText(g, r, VisualStyle, Header,
                           3, ci,
                           Vertical(), aln, false, false, null);
      g.setClip(OrgClip);
    }
  }

  boolean Vertical() {
    return (Flags & 4) != 0;
  }
}
