/*
 * Builds a PDF page content stream by appending operator lines, encoded as cp1252 bytes, to a
 * buffer that grows as needed. Setters compare each value with CurrState and emit an operator only
 * when it changes, so methods that emit Q reset that cache. AddText assembles a whole BT…ET text
 * block and records every font it uses, and AddRectangle moves a cursor that AddText uses when no
 * position is given. FormatObject must run after drawing: it fixes /Length to the bytes written
 * and adds the recorded fonts to ParentPage's resources.
 */
package com.melretor.idre.pdf;

import com.melretor.idre.CFloatRect;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;

public final class PdfGraphics extends PdfObject implements Serializable {

  public final static int LINE_CAP_BUTTCAP = 0;
  public final static int LINE_CAP_ROUND = 1;
  public final static int LINE_CAP_SQUARE = 2;

  public final static int LINE_JOIN_MITER = 0;
  public final static int LINE_JOIN_ROUND = 1;
  public final static int LINE_JOIN_BEVEL = 2;

  /**
   * Values are PDF text rendering modes written with the Tr operator, for example 2 fills and
   * strokes and 7 only adds the glyphs to the clip path.
   */
  public final static int TEXT_FILL = 0;
  public final static int TEXT_STRO = 1;
  public final static int TEXT_FILL_STRO = 2;
  public final static int TEXT_NONE = 3;
  public final static int TEXT_FILL_CLIP = 4;
  public final static int TEXT_STRO_CLIP = 5;
  public final static int TEXT_FILL_STRO_CLIP = 6;
  public final static int TEXT_CLIP = 7;

  PdfDictionary ParentPage;
  /**
   * Locale.US makes the decimal separator a period, which PDF number syntax requires; the
   * constructor sets the two-decimal pattern, so 1.005 and 1.004 both print with two decimals.
   */
  DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
  /**
   * Fonts used by AddText, kept without duplicates, and registered as /F<ID> page resources in
   * FormatObject.
   */
  LinkedList Fonts = new LinkedList();
  /**
   * A text cursor that AddRectangle adds to and that AddText reads and clears when called without
   * an explicit position.
   */
  double CursTx, CursTy;

  /**
   * The last emitted graphics parameters; setters skip output when the value is unchanged.
   */
  t_GRState CurrState = new t_GRState();
  /**
   * Count of bytes used in Data, while DataSize is its capacity until FormatObject trims it.
   */
  private int CurrentLen;

  public PdfGraphics() {
    CursTy = 0;
    CursTx = 0;
    ParentPage = null;
    HasStream = true;
    CurrentLen = 0;
    CurrState.Reset();
    df.applyPattern( "0.00" );
    }

  /**
   * Appends Str as one line: a newline separator goes in first unless the buffer is still empty.
   */
  public void Add(String Str) {
    // A DataSize of -1 means no buffer exists yet; it starts at 200 bytes, or larger if the first
    // string needs more.
    if ( DataSize == -1 ) {
      DataSize = 200;
      if ( Doc.CR_LEN + Str.length() > DataSize ) DataSize = Doc.CR_LEN + Str.length() + 10;
      Data = new byte[DataSize];
      }
    if ( Doc.CR_LEN + CurrentLen + Str.length() > DataSize ) {
      // Growth doubles the capacity or takes the exact need, whichever is larger, e.g. capacity
      // 200, 190 used, CR_LEN 1 and a 30-char string need 221, so 400 is allocated.
      DataSize = Math.max( DataSize * 2, Doc.CR_LEN + CurrentLen + Str.length() );
      byte OldPtr[] = Data;
      Data = new byte[DataSize];
      for (int i=0; i<CurrentLen; i++) Data[i] = OldPtr[i];
      OldPtr = null;
      }

    try {
      if ( CurrentLen > 0 ) {
        for (int i=0; i<Doc.CR_LEN; i++) Data[i + CurrentLen] = "\n".getBytes("cp1252")[i];
        CurrentLen += Doc.CR_LEN;
        }

      // Index i of the encoded bytes matches character i because cp1252 writes one byte per
      // character.
      for (int i=0; i<Str.length(); i++) Data[i + CurrentLen] = Str.getBytes("cp1252")[i];
      CurrentLen += Str.length();
      }
    catch (UnsupportedEncodingException e) {
      System.err.println( "PdfGraphics::Add - Unsupported encoding" );
      }
    }

  public void FormatObject() {
    // The stream length becomes the bytes actually written, not the spare capacity.
    DataSize = CurrentLen;

    if ( Dict == null ) {
      Dict = new PdfDictionary();
      Dict.Doc = Doc;
      }

    PdfCollectionElem el = Dict.Get( "/Length" );
    if ( el == null ) el = Dict.Add( "/Length", 0 );
    el.Value = new Integer( DataSize );

    // Font resource names /F<ID> match the Tf operators AddText writes; ParentPage must be set
    // when any font was used, and it is reformatted so its resource changes are kept.
    if ( Fonts.size() > 0 ) {
      ListIterator pos = Fonts.listIterator();
      while ( pos.hasNext() ) {
        PdfFont f = (PdfFont)pos.next();
        String fontID = "/F" + f.ID;
        Doc.AddToResource( ParentPage, "/Font", fontID, f );
        }
      Doc.AddToResource( ParentPage, "/ProcSet", "/Text" );
      ParentPage.FormatObject();
      }
    super.FormatObject();
    }

  /**
   * Reuses the document's ExtGState for this alpha or creates one with fill (/ca) and stroke (/CA)
   * opacity, then lists it as /GS<ID> in the resources of Doc.CurrPage.
   */
  public PdfDictionary AddExtGS(double Alpha) {
    PdfDictionary ExtGState = Doc.GetExtGS( Alpha );

    if ( ExtGState == null ) {
      ExtGState = new PdfDictionary();
      ExtGState.Add( "/Type", "/ExtGState" );
      ExtGState.Add( "/ca", (float)Alpha );
      ExtGState.Add( "/CA", (float)Alpha );
      Doc.AddChild( ExtGState );
      Doc.ExtGRStates.add( ExtGState );
      }
    String stname = "/GS" + ExtGState.ID;
    Doc.AddToResource( Doc.CurrPage, "/ExtGState", stname, ExtGState );
    return ExtGState;
    }

  public void SetLineWidth(double w) {
    if ( CurrState.LineWidth != w ) {
      CurrState.LineWidth = w;
      Add( df.format( w ) + " w" );
      }
    }

  public void SetLineCap(int c) {
    if ( CurrState.LineCap != c ) {
      CurrState.LineCap = c;
      Add( c + " J" );
      }
    }

  public void SetLineJoin(int lj) {
    if ( CurrState.LineJoin != lj ) {
      CurrState.LineJoin = lj;
      Add( lj + " j" );
      }
    }

  public void SetLineMiterLimit(double ml) {
    if ( CurrState.LineMiterLimit != ml ) {
      CurrState.LineMiterLimit = ml;
      Add( df.format( ml ) + " M" );
      }
    }

  /**
   * An on or off length of -1 leaves it out, e.g. phase 0, on 3, off -1 gives "[3.00] 0 d", and
   * both -1 gives "[] 0 d", a solid line.
   */
  public void SetLineDashPattern(int phase, double on, double off) {
    if ( CurrState.DashPhase != phase || CurrState.DashOn != on || CurrState.DashOff != off ) {
      CurrState.DashPhase = phase;
      CurrState.DashOn = on;
      CurrState.DashOff = off;

      String s,s1;
      if ( on != -1 ) {
        if ( off != -1 ) s = "[" + df.format( on ) + " " + df.format( off );
        else s = "[" + df.format( on );
        }
      else s = "[";
      s1 = "] " + phase + " d";
      Add( s + s1 );
      }
    }

  public void SetLineColor(int r, int g, int b) {
    // The packed RGB value is only a cache key; components divide by 256, so 128 prints 0.50 and
    // 255 prints 1.00.
    if ( CurrState.LineColorRGB != ( r << 16 | g << 8 | b ) ) {
      CurrState.LineColorRGB = r << 16 | g << 8 | b;
      CurrState.LineColorGray = -1;
      Add( df.format( r/256.0 ) + " " + df.format( g/256.0 ) + " " + df.format( b/256.0 ) + " RG" );
      }
    }

  public void SetLineColor(int gr) {
    if ( CurrState.LineColorGray != gr ) {
      CurrState.LineColorGray = gr;
      // Clearing the RGB cache to -1 makes the next RGB call emit again, since gray replaced the
      // stroke colour.
      CurrState.LineColorRGB = -1;
      Add( df.format( gr/256.0 ) + " G" );
      }
    }

  public void SetFillColor(int r, int g, int b) {
    // The fill key packs blue high and red low, unlike the stroke key, but it is only compared
    // with itself.
    if ( CurrState.FillColorRGB != ( b << 16 | g << 8 | r ) ) {
      CurrState.FillColorRGB = b << 16 | g << 8 | r;
      CurrState.FillColorGray = -1;
      Add( df.format( r/256.0 ) + " " + df.format( g/256.0 ) + " " + df.format( b/256.0 ) + " rg" );
      }
    }

  public void SetFillColor(int gr) {
    if ( CurrState.FillColorGray != gr ) {
      CurrState.FillColorGray = gr;
      CurrState.FillColorRGB = -1;
      Add( df.format( gr/256.0 ) + " g" );
      }
    }

  public void SetFillPattern(PdfDictionary Pattern) {
    // Saves state, selects the Pattern colour space and sets pattern /P<ID>; CloseFillPattern must
    // follow to restore it.
    Add( "q\n/Pattern cs\n/P"+Pattern.ID+" scn" );
    }

  public void CloseFillPattern() {
    Add( "Q" );
    // After Q the graphics state differs from the cached values, so the cache is reset and later
    // setters emit again.
    CurrState.Reset();
    }

  public void SetColor(int r, int g, int b) {
    SetLineColor( r, g, b );
    SetFillColor( r, g, b );
    }

  public void SetColor(int gr) {
    SetLineColor( gr );
    SetFillColor( gr );
    }

  public void SetTextMode(int m) {
    if ( CurrState.TextMode != m ) {
      CurrState.TextMode = m;
      Add( m + " Tr" );
      }
    }

  public void SetTextFont(PdfFont Font, double FontHeight) {
    String s = "/F" + Font.ID + " " + df.format( FontHeight ) + " Tf";
    // The key is the full operator, so a change of either font or size emits a new Tf.
    if ( !CurrState.TextFont.equals( s ) ) {
      CurrState.TextFont = s;
      Add( s );
      }
    }

  public void SetTextPosition(double x, double y) {
    Add( df.format( x ) + " " + df.format( y ) + " Td" );
    }

  /**
   * Always pushes state with q, so every call needs an UndoRotation; the three cm operators move
   * to (x,y), rotate by a degrees and move back, e.g. 90 degrees gives "0.00 1.00 -1.00 0.00 0 0
   * cm".
   */
  public void SetRotation(double a, double x, double y) {
    Add( "q" );
    if ( CurrState.Rotation != a ) {
      CurrState.Rotation = a;
      double alpha = CurrState.Rotation * Math.PI/(double)180.0;
      float cos = (float)Math.cos( alpha );
      float sin = (float)Math.sin( alpha );

      Add( "1 0 0 1 " + df.format( x ) + " " + df.format( y ) + " cm" );
      Add( df.format( cos ) + " " + df.format( sin ) + " " + df.format( -sin ) + " " + df.format( cos ) + " 0 0 cm" );
      Add( "1 0 0 1 " + df.format( -x ) + " " + df.format( -y ) + " cm" );
      }
    }

  public void UndoRotation() {
    Add( "Q" );
    CurrState.Reset();
    }

  /**
   * The shorter overloads fill in defaults: EmptySpace -1 for no justification, Alpha 100, letter
   * and word spacing 0 and horizontal scale 100.
   */
  public void AddText(String txt, double x, double y, double w, double h, int tm, int FontID) {
    AddText( txt, x, y, w, h, tm, FontID, false, false, -1, 100, 0, 0, 100 );
    }

  public void AddText(String txt, double x, double y, double w, double h, int tm, int FontID, boolean flForceBold) {
    AddText( txt, x, y, w, h, tm, FontID, flForceBold, false, -1, 100, 0, 0, 100 );
    }

  public void AddText(String txt, double x, double y, double w, double h, int tm, int FontID, boolean flForceBold, boolean flForceItalic) {
    AddText( txt, x, y, w, h, tm, FontID, flForceBold, flForceItalic, -1, 100, 0, 0, 100 );
    }

  public void AddText(String txt, double x, double y, double w, double h, int tm, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace) {
    AddText( txt, x, y, w, h, tm, FontID, flForceBold, flForceItalic, EmptySpace, 100, 0, 0, 100 );
    }

  public void AddText(String txt, double x, double y, double w, double h, int tm, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc) {
    AddText( txt, x, y, w, h, tm, FontID, flForceBold, flForceItalic, EmptySpace, Alpha, LettSpc, 0, 100 );
    }

  public void AddText(String txt, double x, double y, double w, double h, int tm, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc) {
    AddText( txt, x, y, w, h, tm, FontID, flForceBold, flForceItalic, EmptySpace, Alpha, LettSpc, WordSpc, 100 );
    }

  public void AddText(String txt, double x, double y, double w, double h, int tm, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc, int HorizScale) {
    StringBuffer s = new StringBuffer("BT");
    // A height of -1 takes the document's current font height.
    if ( h == -1 ) h = Doc.CurrFontHeight;

    double Tx = 0;
    double Ty = 0;

    if ( x != -1 && y != -1 ) {
      String s1 = "\n" + df.format( x ) + " " + df.format( y ) + " Td";
      Tx = x;
      Ty = y;
      s.append( s1 );
      }
    else if ( CursTx != 0 || CursTy - h != 0 ) {
      String s1 = "\n" + df.format( CursTx ) + " " + df.format( CursTy - h ) + " Td";
      s.append( s1 );
      Tx = CursTx;
      Ty = CursTy - h;
      CursTx = CursTy = 0;
      }

    if ( w != -1 && CurrState.LineWidth != w ) {
      CurrState.LineWidth = w;
      String s1 = "\n" + df.format( w ) + " w";
      s.append( s1 );
      }

    if ( tm != -1 && CurrState.TextMode != tm ) {
      CurrState.TextMode = tm;
      String s1 = "\n" + tm + " Tr";
      s.append( s1 );
      }

    PdfFont fnt = null;
    if ( FontID != -1 ) {
      PdfObject po = Doc.GetObjectByID( FontID );
      // An ID naming a non-font object leaves fnt null, and the text is then written without a Tf.
      if ( po instanceof PdfFont ) fnt = (PdfFont)po;
      }
    else fnt = Doc.CurrFont;

    if ( fnt != null ) {
      if ( !Fonts.contains( fnt ) ) Fonts.add( fnt );
      String s1 = "\n/F" + fnt.ID + " " + df.format( h ) + " Tf";
      if ( !CurrState.TextFont.equals( s1 ) ) {
        CurrState.TextFont = s1;
        s.append( s1 );
        }
      }

    if ( flForceBold ) {
      // Fake bold uses fill-and-stroke mode with a line width of h/30, e.g. 0.40 for h 12; both
      // are restored from CurrState after the text.
      s.append( "\n" + df.format( h/(double)30.0 ) + " w" );
      s.append( "\n2 Tr" );
      }

    if ( flForceItalic ) {
      // Fake italic sets a text matrix with horizontal shear 0.21256 at the start point; an
      // identity matrix at the same point follows the text.
      s.append( "\n1 0 0.21256 1 " + df.format( Tx ) + " " + df.format( Ty ) + " Tm" );
      }

    if ( EmptySpace > 0 && HorizScale != 100 ) {
      // Tz scaling also scales Tc and Tw, so the gap is enlarged to compensate, e.g. 10 at scale
      // 80 becomes 12.5.
      EmptySpace = EmptySpace / HorizScale * 100;
      }

    if ( EmptySpace > 0 ) {
      int NumSpc = 0;
      int NumCh = 0;
      boolean StartCount = false;
      // Counting runs backwards and starts at the last non-space character, so trailing spaces are
      // ignored, e.g. "ab cd  " gives one space and five characters.
      for (int i=txt.length()-1; i>=0; i--) {
        if ( txt.charAt( i )!= ' ' ) StartCount = true;
        if ( StartCount ) {
          if ( txt.charAt( i ) == ' ' ) NumSpc++;
          NumCh++;
          }
        }

      double WordSpacing = -1;
      double CharSpacing = -1;

      if ( NumSpc > 0 ) {
        // Glyph widths are in thousandths of the font size, e.g. width 250 at h 12 gives a 3.0
        // space; a 15 gap is then five spaces, and with 2 spaces and 11 characters gives Tw 3.00
        // and Tc 0.90.
        double SpcWidth = fnt == null ? 0 : (double)fnt.GetCharWidth( (int)' ' )/(double)1000 * h;
        // If the gap exceeds four spaces, 40% goes to word spacing and 60% to character spacing,
        // to avoid wide gaps between words. Without a font the whole gap goes to word spacing.
        if ( fnt != null && (double)EmptySpace/SpcWidth > 4 ) {
          WordSpacing = ((double)EmptySpace * 0.40)/(double)NumSpc;
          CharSpacing = ((double)EmptySpace * 0.60)/(double)(NumCh-1);
          }
        else {
          WordSpacing = (double)EmptySpace/(double)NumSpc;
          }
        }
      else CharSpacing = (double)EmptySpace/(double)(NumCh-1);

      // WordSpc and LettSpc are in hundredths of a unit and add to any justification spacing, e.g.
      // LettSpc 50 adds 0.50.
      if ( WordSpc != 0 ) WordSpacing =  ( WordSpacing == -1 ? 0 : WordSpacing ) + WordSpc/100.0F;
      if ( LettSpc != 0 ) CharSpacing =  ( CharSpacing == -1 ? 0 : CharSpacing ) + LettSpc/100.0F;

      if ( WordSpacing != -1 ) s.append( "\n" + df.format( WordSpacing ) + " Tw" );
      if ( CharSpacing != -1 ) s.append( "\n" + df.format( CharSpacing ) + " Tc" );
      }
    else {
      if ( WordSpc != 0 ) s.append( "\n" + df.format( WordSpc/100.0F ) + " Tw" );
      if ( LettSpc != 0 ) s.append( "\n" + df.format( LettSpc/100.0F ) + " Tc" );
      }

    if ( HorizScale != 100 ) s.append( "\n" + HorizScale + " Tz" );

    // Without a font the text is written as single bytes in the font the page already uses.
    if ( fnt == null || !fnt.IsUnicode() ) {
      s.append( "\n(" + AdaptString( txt ) + ")Tj" );
      }
    else {
      //add encoding
      s.append( "\n(" );
      for (int ii=0; ii<txt.length(); ii++) {
        char ch = txt.charAt( ii );
        // Each character is mapped through the font's encoding table to a glyph number written as
        // two bytes, high then low; characters without an entry are left out and reported.
        PdfFont.t_Glyph gl = (PdfFont.t_Glyph)fnt.EncodingTable.get( new Integer( ch ) );
        if ( gl != null ) {
          String s1 = "" + (char)PdfFont.WinAnsiEncode( gl.glyph >> 8 ) + (char)PdfFont.WinAnsiEncode( gl.glyph & 0xFF );
          s.append( PdfObject.AdaptString( s1 ) );
          }
        else {
          System.err.println( "[PdfGraphics::AddText] Can't find encoding for glyph '" + ch + "' (" + (int)ch + ")" );
          }
        }
      s.append( ")Tj" );
      }

    if ( flForceBold ) {
      s.append( "\n" + df.format( CurrState.LineWidth ) + " w" );
      s.append( "\n" + CurrState.TextMode + " Tr" );
      }
    if ( flForceItalic ) s.append( "\n1 0 0 1 " + df.format( Tx ) + " " + df.format( Ty ) + " Tm" );

    // Any EmptySpace other than -1 resets both spacing operators, otherwise only those that were
    // set are reset.
    if ( EmptySpace != -1 ) s.append( "\n0 Tc\n0 Tw" );
    else {
      if ( WordSpc != 0 ) s.append( "\n0 Tw" );
      if ( LettSpc != 0 ) s.append( "\n0 Tc" );
      }
    if ( HorizScale != 100 ) s.append( "\n100 Tz" );
    s.append( "\nET" );

    Add( s.toString() );

    // The font is given the text it rendered.
    if ( fnt != null ) fnt.AddedText( txt );
    }

  public void AddRectangle(double x, double y, double cx, double cy) {
    AddRectangle( x, y, cx, cy, false, 100 );
    }

  public void AddRectangle(double x, double y, double cx, double cy, boolean flFill) {
    AddRectangle( x, y, cx, cy, flFill, 100 );
    }

  public void AddRectangle(double x, double y, double cx, double cy, boolean flFill, int Alpha) {
    // Alpha is a percentage, e.g. 50 selects an ExtGState with opacity 0.5, and the q/Q pair
    // limits it to this rectangle.
    if ( Alpha < 100 ) {
      PdfDictionary ExtGState = AddExtGS( Alpha / (double)100.0 );
      Add( "q\n/GS" + ExtGState.ID + " gs" );
      }
    // "f" fills the rectangle and "s" closes and strokes it.
    String s = df.format( x ) + " " + df.format( y ) + " " + df.format( cx ) + " " + df.format( cy ) + " re" + "\n" + ( flFill ? "f" : "s" );
    Add( s );

    if ( Alpha < 100 ) {
      Add( "Q" );
      }

    // The cursor accumulates, so rectangles drawn without AddText between them add up their
    // offsets.
    CursTx += x;
    CursTy += y + cy;
    }

  public void AddBezier(double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4) {
    AddBezier( x1, y1, x2, y2, x3, y3, x4, y4, false );
    }

  public void AddBezier(double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4, boolean flFill) {
    // The curve starts with a moveto at the first point, with the second and third as control
    // points and the fourth as end point.
    String s = df.format( x1 ) + " " + df.format( y1 ) + " m" + "\n" +
           df.format( x2 ) + " " + df.format( y2 ) + " " +
           df.format( x3 ) + " " + df.format( y3 ) + " " +
           df.format( x4 ) + " " + df.format( y4 ) + " c" + "\n";
    // "b" closes, fills and strokes the path, "s" closes and strokes, so both join the end point
    // back to the start.
    if ( flFill ) s += "b";
    else s += "s";
    Add( s );
    }

  /**
   * Control-point distance for approximating a quarter circle with one cubic Bezier, 4/3(√2−1) of
   * the radius.
   */
  static double KAPPA = 0.5522847498;

  public void AddCircle(double x, double y, double r) {
    AddCircle( x, y, r, false );
    }

  /**
   * Four cubic arcs run from the left point over the top, right and bottom back to the left; with
   * r 10 each control point sits 5.52 from its end point.
   */
  public void AddCircle(double x, double y, double r, boolean flFill) {
    StringBuffer s = new StringBuffer();
    String s1 = "";

    s1 = df.format( x - r ) +" "+ df.format( y ) + " m" + "\n";
    s.append( s1 );

    s1 = df.format( x - r ) +" "+ df.format( y + KAPPA * r ) +" "+ df.format( x - KAPPA * r ) +" "+ df.format( y + r ) +" "+ df.format( x ) +" "+ df.format( y + r ) +" c" +"\n";
    s.append( s1 );

    s1 = df.format( x + KAPPA * r ) +" "+ df.format( y + r ) +" "+ df.format( x + r ) +" "+ df.format( y + KAPPA * r ) +" "+ df.format( x + r ) +" "+ df.format( y ) +" c" +"\n";
    s.append( s1 );

    s1 = df.format( x + r ) +" "+ df.format( y - KAPPA * r ) +" "+ df.format( x + KAPPA * r ) +" "+ df.format( y - r ) +" "+ df.format( x ) +" "+ df.format( y - r ) +" c" +"\n";
    s.append( s1 );

    s1 = df.format( x - KAPPA * r ) +" "+ df.format( y - r ) +" "+ df.format( x - r ) +" "+ df.format( y - KAPPA * r ) +" "+ df.format( x - r ) +" "+ df.format( y ) +" c"  +"\n";
    s.append( s1 );

    if ( flFill ) s.append( "b" );
    else s.append( "s" );

    Add( s.toString() );
    }

  public void AddLine(double x1, double y1, double x2, double y2) {
    // "S" strokes the open path without closing it.
    String s = df.format( x1 ) + " " + df.format( y1 ) +" m"+"\n" +
                df.format( x2 ) +" "+ df.format( y2 ) +" l" +"\n"+"S";
    Add( s );
    }

  public void AddImage(double x, double y, PdfObject ImgData, double w, double h, CFloatRect ClipRect) {
    if ( ClipRect != null ) {
      // The clip rectangle uses right-left and bottom-top as width and height; "W n" sets the clip
      // without painting, and the final Q drops it.
      String s = "q\n" + df.format( ClipRect.left() ) + " " + df.format( ClipRect.top() ) + " " +
              df.format( ClipRect.right() - ClipRect.left() ) + " " + df.format( ClipRect.bottom() - ClipRect.top() ) + " re\n" + "W n";
      Add( s );
      }

    // The cm maps the unit square onto a w by h area at (x, y), and the image XObject is named
    // /Image followed by its ID; the inner q/Q undoes the matrix.
    String s = "q\n" + df.format( w ) + " 0 0 " + df.format( h ) + " " + df.format( x ) + " " + df.format( y ) + " cm" + "\n" +  "/Image" + ImgData.ID + " Do" +"\n"+"Q";
    Add( s );
    if ( ClipRect != null ) {
      Add( "Q" );
      }
    }
  }
