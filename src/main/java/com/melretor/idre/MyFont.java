/*
 * Describes a text font in one of two forms and measures text with it. The first constructor
 * parses a name, styles and size string into a PdfFont and scales that font's per-unit metrics by
 * the size. The second wraps an AWT Font and reads its metrics through a Graphics context. Each
 * constructor sets only one of FontS and FontA, and GetCharacterPlacement and GetStringWidth
 * follow whichever is present, turning each character's width in points into a physical unit
 * through the caller's FromPointsToPhysical. Ascent, LineGap and Height are fixed once the
 * constructor finishes.
 */
package com.melretor.idre;

import com.melretor.idre.pdf.PdfFont;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.ArrayList;

public final class MyFont implements Serializable
{
  String            Name          = "";
  boolean           Bold          = false;
  boolean           Italic        = false;
  boolean           Underline     = false;
  boolean           StrikeOut     = false;
  boolean           EmbedFont     = false;
  boolean           UnicoFont     = false;
  float             Size          = 0f;
  float             Ascent        = 0f;                                  // distance from the baseline to the top of the bounding rectangle
  float             Height        = 0f;                                  // = ascent + linegap (distance between the baseline of two adjacent line of text)
  float             LineGap       = 0f;                                  // recommended space between two adjacent line of text
  /**
   * LetterSpacing and WordSpacing are hundredths of a point: any nonzero value adds value / 100 to
   * each character, WordSpacing to spaces only. HorizontalScale is a percentage applied only when
   * it is positive and not 100.
   */
  int               LetterSpacing = -1;
  int               WordSpacing = -1;
  int               HorizontalScale = -1;

  /**
   * Exactly one of these two is set by the constructors; the width methods branch on which one.
   */
  com.melretor.idre.pdf.PdfFont FontS         = null;
  Font              FontA         = null;

  /**
   * Expects at least two commas: "MyFace,BU,10.5" gives Name "MyFace", Bold and Underline true,
   * and Size 10.5. Without a comma, indexOf returns -1 and substring throws.
   */
  MyFont(String FullFontName, final boolean vEmbedFont, final boolean vUnicoFont)
  {
    this.FontS = null;
    this.FontA = null;
    this.Name = FullFontName.substring(0, FullFontName.indexOf(",")); // the "Name" part

    FullFontName = FullFontName.substring(FullFontName.indexOf(",") + 1); // start of the Style part
    final String Styles = FullFontName.substring(0, FullFontName.indexOf(",")); // the "Style" part
    this.EmbedFont = vEmbedFont;
    this.UnicoFont = vUnicoFont;
    // Letters are found anywhere in the style part, so "UB" equals "BU"; only uppercase letters
    // count.
    this.Bold = (Styles.indexOf("B") != -1);
    this.Italic = (Styles.indexOf("I") != -1);
    this.Underline = (Styles.indexOf("U") != -1);
    this.StrikeOut = (Styles.indexOf("S") != -1);
    FullFontName = FullFontName.substring(FullFontName.indexOf(",") + 1); // the value part

    // An unparsable size is only printed, which leaves Size at 0 and therefore Ascent, LineGap and
    // Height at 0.
    try
    {
      final Float FltSize = new Float(FullFontName);
      this.Size = FltSize.floatValue();
    }
    catch (final NumberFormatException e)
    {
      System.err.println("[MyFont::<Init>] NumberFormatException: " + e.getMessage());
    }
    this.FontS = com.melretor.idre.pdf.PdfFont.getFont(this.Name, this.Bold, this.Italic);
    this.FontS.iIsUnicode = this.UnicoFont;
    // The PdfFont metrics are multiplied by Size; with Size 10, ascent 0.8, descent -0.2 and
    // leading 0.1, this gives Ascent 8, LineGap 2 + 1 = 3 and Height 11.
    this.Ascent  = this.FontS.getAscent()  * this.Size;
    this.LineGap = -this.FontS.getDescent() * this.Size + this.FontS.getLeading() * this.Size;
    this.Height  = this.Ascent + this.LineGap;
  }

  /**
   * AWT getHeight already includes the descent, so here Height equals Ascent plus descent plus
   * LineGap, and LineGap holds only the leading.
   */
  MyFont(final Font Font1, final Graphics GraphObj)
  {
    this.FontA = Font1;
    this.Name = this.FontA.getFontName();
    this.Size = this.FontA.getSize();
    this.Bold = this.FontA.isBold();
    this.Italic = this.FontA.isItalic();
    this.Underline = false;
    this.StrikeOut = false;
    final FontMetrics fm = GraphObj.getFontMetrics(this.FontA);
    this.Height = fm.getHeight();
    this.Ascent = fm.getAscent();
    this.LineGap = fm.getLeading();
  }

  public PdfFont ServletFont()
  {
    return this.FontS;
  }

  public Font AppletFont()
  {
    return this.FontA;
  }

  /**
   * Clears CharPos and adds one Integer per character for the first StrLen characters, so StrLen
   * must not exceed TextLine's length; when neither font form is set, the list stays empty.
   */
  public void GetCharacterPlacement(final String TextLine, final int StrLen, final ArrayList CharPos, final Graphics GraphObj, CPEBase Parent)
  {
    CharPos.clear();

    if (this.FontS != null)
    {
      for (int i = 0; i < StrLen; i++)
      {
        // Glyph widths are per 1000 units of font size, so a width of 500 at Size 12 is 6 points;
        // the kerning value for the pair is scaled by Size alone.
        float attw = FontS.GetCharWidth(TextLine.charAt(i)) / 1000f * this.Size;
        if (i > 0)
          attw += this.FontS.GetKerning(TextLine.charAt(i - 1), TextLine.charAt(i)) * this.Size;

        // Continuing the example, a scale of 80 makes 6 points into 4.8, and a LetterSpacing of 50
        // then adds 0.5, for 5.3.
        if ((this.HorizontalScale > 0) && (this.HorizontalScale != 100))
          attw = attw * this.HorizontalScale / 100f;
          
        if (this.LetterSpacing != 0)
          attw += this.LetterSpacing / 100f;

        if ((this.WordSpacing != 0) && (TextLine.charAt(i) == ' '))
          attw += this.WordSpacing / 100f;

        // Applied only when Parent is a CPEHTML with a nonzero stretch; a stretch of 10 multiplies
        // the width by 1.1.
        if (Parent != null && Parent instanceof CPEHTML && Parent.Parent.HtmlFontHStretch != 0)
          attw *= 1 + Parent.Parent.HtmlFontHStretch / 100f;

        CharPos.add(new Integer(Parent.FromPointsToPhysical(attw)));
      }
    }
    else
    {
      if (this.FontA != null)
      {
        final FontMetrics fm = GraphObj.getFontMetrics(this.FontA);
        for (int i = 0; i < StrLen; i++)
        {
          // The advance of character i is the width of the first i + 1 characters minus the width
          // of the first i, so any spacing the metrics apply between neighbours lands in the later
          // character.
          final float attw = (float) fm
              .getStringBounds(TextLine, 0, i + 1, GraphObj)
              .getWidth() - (float) fm.getStringBounds(TextLine, 0, i, GraphObj).getWidth();
          CharPos.add(new Integer(Parent.FromPointsToPhysical(attw)));
        }
      }
    }
  }

  /**
   * Sums per-character physical widths of the whole string using the same per-character steps as
   * GetCharacterPlacement; an empty string gives 0.
   */
  public int GetStringWidth(final String Str, final Graphics GraphObj, CPEBase Parent)
  {
    int wid = 0;

    if (this.FontS != null)
    {
      for (int i = 0; i < Str.length(); i++)
      {
        float attw = FontS.GetCharWidth(Str.charAt(i)) / 1000f * this.Size;
        if (i > 0)
          attw += this.FontS.GetKerning(Str.charAt(i - 1), Str.charAt(i)) * this.Size;

        if ((this.HorizontalScale > 0) && (this.HorizontalScale != 100))
          attw = attw * HorizontalScale / 100f;

        if (this.LetterSpacing != 0)
          attw += this.LetterSpacing / 100f;

        if ((this.WordSpacing != 0) && (Str.charAt(i) == ' '))
          attw += this.WordSpacing / 100f;
          
        // Each converted width is an int, so fractions are dropped per character and the total is
        // the sum of those ints rather than one conversion of the total.
        wid += Parent.FromPointsToPhysical(attw);
      }
    }
    // Not an else, but because each constructor leaves one of the two font forms null, only one of
    // the two loops runs.
    if (this.FontA != null)
    {
      final FontMetrics fm = GraphObj.getFontMetrics(this.FontA);
      for (int i = 0; i < Str.length(); i++)
      {
        final float attw = (float) fm
            .getStringBounds(Str, 0, i + 1, GraphObj)
            .getWidth() - (float) fm.getStringBounds(Str, 0, i, GraphObj).getWidth();
        wid += Parent.FromPointsToPhysical(attw);
      }
    }

    return wid;
  }

  /**
   * Forwards to the PdfFont; for an AWT-based font nothing happens.
   */
  public void Reset()
  {
    if (this.FontS != null)
      this.FontS.Reset();
  }

  /**
   * Builds a multi-line description of the name, styles, metrics and whichever font form is
   * present.
   */
  public String toString()
  {
    final StringBuffer sb = new StringBuffer();

    sb.append("Name = " + this.Name + ",");
    sb.append(this.Bold ? "B" : "");
    sb.append(this.Italic ? "I" : "");
    sb.append(", " + this.Size);

    sb.append("\nHeight = " + this.Height);
    sb.append("\nAscent = " + this.Ascent);
    sb.append("\nLineGap = " + this.LineGap);

    sb.append("\nEMBED = " + this.EmbedFont);
    sb.append("\nUNICODE = " + this.UnicoFont);

    if (this.FontS != null)
    {
      sb.append("\nServlet");
      sb.append("   FontName = " + this.FontS.FontName);
      sb.append("   FontPath = " + this.FontS.FontPath);
      sb.append("   FamilyName = " + this.FontS.FamilyName);
      sb.append("   FullName = " + this.FontS.FullName);
      sb.append("   IsBold = " + this.FontS.IsBold);
      sb.append("   IsItalic = " + this.FontS.IsItalic);
    }

    if (this.FontA != null)
    {
      sb.append("\nApplet");
      sb.append("   IsBold = " + this.FontA.isBold());
      sb.append("   IsItalic = " + this.FontA.isItalic());
    }

    return sb.toString();
  }

}
