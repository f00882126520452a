package com.melretor.idre;

import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.XMLNode;
import com.melretor.ia.OBook;
import com.melretor.idre.pdf.PdfDocument;
import com.melretor.idre.pdf.images.PdfImage;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

public class CPEBase implements Serializable {
  int ZoomLevel;
  int Device;
  boolean BlobInFile;
  CBook Parent;
  public APage PrintingPage;
  boolean RefreshSpanDiv;
  HashMap SpanDivMap; // CSpanDiv*
  boolean CanScroll; // Is it OK if page is bigger than pane?
  boolean AbsPosition;

  public CPEBase() {
    Parent = null;
    Device = 0;
    PrintingPage = null;
    ZoomLevel = 100;
    BlobInFile = false;
    RefreshSpanDiv = false;
    SpanDivMap = new HashMap();
    CanScroll = false;
    AbsPosition = true;
  }
  
  // RD3 incremental rendering: last rendered page
  public APage LastRD3Page = null;
  // Number of pages kept for the RD3 incremental rendering
  int CacheSize = 1;
  
  // Multiple pages incremental rendering
  public APage [] LastRD3MultiPages = null;
  

  //=========================================================================================================
  // StartDocument()
  //
  // Done only once at the beginning of the document
  //
  //=========================================================================================================
  //  PARAMETERS:  nothing
  //
  //    RETURN:  ok flag
  //
  public boolean StartDocument() {
    return true;
  }

  //=========================================================================================================
  // EndDocument()
  //
  // Done only once at the end of the document
  //
  //=========================================================================================================
  //  PARAMETERS:  nothing
  //
  //    RETURN:  ok flag
  //
  public boolean EndDocument() {
    return true;
  }

  //=========================================================================================================
  // PrintPage()
  //
  // Sets the page to be printed
  //
  //=========================================================================================================
  //  PARAMETERS:
  //    APage Pg: an APage containing the page to be printed.
  //
  //    RETURN:   nothing
  //
  public void PrintPage(APage Pg) {
    PrintingPage = Pg;
  }

  /**
   * Clears the shared map first, then the divs kept by every master box and every section box of
   * the current page.
   */
  public void DeleteAllSpanDiv() {
    SpanDivMap.clear();
    if (PrintingPage != null) {
      // Delete the divs of every box of the page
      for (int b = 0; b < PrintingPage.MastroBoxes.size(); b++) {
        ((ARptBox) PrintingPage.MastroBoxes.get(b)).DeleteAllSpanDiv();
      }
      ListIterator pos = PrintingPage.Sections.listIterator();
      while (pos.hasNext()) {
        ASection sec = (ASection) pos.next();
        for (int b = 0; b < sec.BoxList.size(); b++)
          ((ARptBox) sec.BoxList.get(b)).DeleteAllSpanDiv();
      }
    }
  }

  /**
   * PrintingPage must not be null. Invisible sections (flag 65536 not set) get no divs, but master
   * boxes always do.
   */
  public void CreateAllSpanDiv() {
    // The previous divs have to be destroyed
    DeleteAllSpanDiv();
    for (int b = 0; b < PrintingPage.MastroBoxes.size(); b++)
      ((ARptBox) PrintingPage.MastroBoxes.get(b)).CreateAllSpanDiv(this, SpanDivMap);
    ListIterator pos = PrintingPage.Sections.listIterator();
    while (pos.hasNext()) {
      ASection sec = (ASection) pos.next();
      if (!sec.GetFlag(65536))
        continue;
      for (int b = 0; b < sec.BoxList.size(); b++)
        ((ARptBox) sec.BoxList.get(b)).CreateAllSpanDiv(this, SpanDivMap);
    }
  }

  //=========================================================================================================
  // RenderPage()
  //
  // This routine is specialized in the Renderers back-end to do the work needed to the
  // conversion. This is the routine that call all the 'Print' routines for the graphics to be
  // printed.
  //=========================================================================================================
  //  PARAMETERS: nothing
  //
  //    RETURN:  ok flag
  //
  public boolean RenderPage() {
    // Boxes are printed in order: master box, then each of its visible sections, then their
    // visible boxes. A section is closed before the next one starts.
    if (PrintingPage != null) {
      for (int bm = 0; bm < PrintingPage.MastroBoxes.size(); bm++) {
        ARptBox mbox = (ARptBox) PrintingPage.MastroBoxes.get(bm);
        if (mbox.GetFlag(65536)) {
          PrintBox(mbox);
          ARptBox SecOvlToBeClosed = null;
          ListIterator pos = PrintingPage.Sections.listIterator();
          while (pos.hasNext()) {
            ASection sec = (ASection) pos.next();
            if (sec.MastroBox != mbox)
              continue;
            if (!sec.GetFlag(65536))
              continue;
            ARptBox sbox = sec.GetAsARptBox();
            // With AbsPosition, a section's coordinates are shifted by the master box offset and
            // the box coordinates by master box plus section. Box coordinates are restored after
            // printing.
            if (AbsPosition) {
              sbox.XPos += sec.MastroBox.XPos;
              sbox.YPos += sec.MastroBox.YPos;
            }
            boolean flPrintSec = true;
            // Consecutive overlapping sections (flag 16777216) are printed as a single section:
            // the first one is opened and stays open until a non-overlapping section or the end of
            // the master box.
            if (sec.GetFlag(16777216)) {
              if (SecOvlToBeClosed == null)
                SecOvlToBeClosed = sbox;
              else
                flPrintSec = false;
            }
            else {
              if (SecOvlToBeClosed != null) {
                PrintBoxEnd(SecOvlToBeClosed);
                SecOvlToBeClosed = null;
              }
            }
            if (flPrintSec) // an overlapping section that is not the first one
                            // is not printed
              PrintBox(sbox);
            for (int b = 0; b < sec.BoxList.size(); b++) {
              ARptBox box = (ARptBox) sec.BoxList.get(b);
              if (!box.GetFlag(65536)) // BOXF_VISIBLE
                continue;
              if (AbsPosition) {
                box.XPos += sec.MastroBox.XPos + sec.XPos;
                box.YPos += sec.MastroBox.YPos + sec.YPos;
                // Unrotated boxes whose origin falls outside the master box are skipped. Their
                // shift is undone before they are skipped.
                if (box.Rotation == 0.0) {
                  if (box.XPos < 0 || box.XPos > sec.MastroBox.XPos + sec.XPos + sec.MastroBox.Width || box.YPos < 0
                      || box.YPos > sec.MastroBox.YPos + sec.YPos + sec.MastroBox.Height) {
                    box.XPos -= sec.MastroBox.XPos + sec.XPos;
                    box.YPos -= sec.MastroBox.YPos + sec.YPos;
                    continue;
                  }
                }
              } else {
                if (box.Rotation == 0.0)
                  if (box.XPos < 0 || box.XPos > sec.MastroBox.Width || box.YPos < 0
                      || box.YPos > sec.MastroBox.Height)
                    continue;
              }
              PrintBox(box);
              PrintBoxEnd(box);
              if (AbsPosition) {
                box.XPos -= sec.MastroBox.XPos + sec.XPos;
                box.YPos -= sec.MastroBox.YPos + sec.YPos;
              }
            }
            if (flPrintSec) // an open overlapping section is closed later
              if (SecOvlToBeClosed == null)
                PrintBoxEnd(sbox);
            sbox = null;
          }
          if (SecOvlToBeClosed != null) {
            PrintBoxEnd(SecOvlToBeClosed);
            SecOvlToBeClosed = null;
          }
          PrintBoxEnd(mbox);
        }
      }
    }
    else
      RenderEmptyPage();
    return true;
  }

  //=========================================================================================================
  // Reset()
  //
  // This function is specialized in every engine.
  // Its implementation resets variables that have page scope.
  //=========================================================================================================
  //  PARAMETERS:  nothing
  //
  //    RETURN:  nothing
  //
  public void Reset() {
    PrintingPage = null;
  }

  //=========================================================================================================
  // RenderEmptyPage()
  //
  //=========================================================================================================
  //  PARAMETERS:  nothing
  //
  //    RETURN:  nothing
  //
  public void RenderEmptyPage() {

  }

  //=========================================================================================================
  // PrintBox()
  //
  // This routine print a box. It will be redefined in the specialized
  // form for every engine and will contain the real conversion code. The base
  // implementation prints the subsections of the box.
  //=========================================================================================================
  //  PARAMETERS:
  //    ARptBox Box: the box to be printed.
  //
  //    RETURN:   nothing
  //
  public void PrintBox(ARptBox Box) {
    // Print the subsections
    if (Box.SubSections != null) {
      ListIterator pos = Box.SubSections.listIterator();
      while (pos.hasNext()) {
        ASection sec = (ASection) pos.next();
        if (sec.MastroBox != Box)
          continue;
        if (!sec.GetFlag(65536))
          continue;
        ARptBox sbox = sec.GetAsARptBox();
        if (AbsPosition) {
          sbox.XPos += sec.MastroBox.XPos;
          sbox.YPos += sec.MastroBox.YPos;
        }
        PrintBox(sbox);
        for (int b = 0; b < sec.BoxList.size(); b++) {
          ARptBox box = (ARptBox) sec.BoxList.get(b);
          if (!box.GetFlag(65536)) // BOXF_VISIBLE
            continue;
          if (AbsPosition) {
            box.XPos += sec.MastroBox.XPos + sec.XPos;
            box.YPos += sec.MastroBox.YPos + sec.YPos;
            if (box.Rotation == 0.0) {
              if (box.XPos < 0 || box.XPos > sec.MastroBox.XPos + sec.XPos + sec.MastroBox.Width || box.YPos < 0
                  || box.YPos > sec.MastroBox.YPos + sec.YPos + sec.MastroBox.Height) {
                box.XPos -= sec.MastroBox.XPos + sec.XPos;
                box.YPos -= sec.MastroBox.YPos + sec.YPos;
                continue;
              }
            }
          } else {
            if (box.Rotation == 0.0)
              if (box.XPos < 0 || box.XPos > sec.MastroBox.Width || box.YPos < 0 || box.YPos > sec.MastroBox.Height)
                continue;
          }
          PrintBox(box);
          PrintBoxEnd(box);
          if (AbsPosition) {
            box.XPos -= sec.MastroBox.XPos + sec.XPos;
            box.YPos -= sec.MastroBox.YPos + sec.YPos;
          }
        }
        PrintBoxEnd(sbox);
        sbox = null;
      }
    }
  }

  public void PrintBoxEnd(ARptBox Box) {
  }

  public void SetZoomLevel(int newZoomLevel) {
    ZoomLevel = newZoomLevel;
  }

  public boolean ProcessRequest(WebEntryPoint w, boolean flData) {
    return true;
  }

  public Dimension GetPageSize() {
    Dimension Size = new Dimension(0, 0);
    return Size;
  }

  float GetBorderSize() {
    return (float) 3.0;
  }

  //---------------------
  // PrepareDivList()
  //
  // This routine build the divs for the given spans
  //---------------------
  public LinkedList PrepareDivList(ARptBox Box) {
    // Returns null for an invisible box or a box without spans; otherwise returns the divs, one
    // per piece of text, with positions relative to the box after padding.
    if (!Box.GetFlag(65536))
      return null;
    if (Box.Spans.size() == 0)
      return null;
    CSpanDiv NewSpanDiv;
    int tmHeight, tmAscent, tmLineGap;
    int oldTheListCnt;
    LinkedList TheList = new LinkedList();
    CRect BoxRect = Box.GetRect();
    IDVariant TopPadding = new IDVariant(0L), LeftPadding = new IDVariant(0L), BottomPadding = new IDVariant(0L), RightPadding = new IDVariant(
        0L);
    // Paddings apply only to boxes without an image.
    if (Box.ImageIdx == 0) {
      Box.GetPaddings(TopPadding, LeftPadding, BottomPadding, RightPadding);
    }
    BoxRect.Deflate(LeftPadding.intValue(), TopPadding.intValue(), RightPadding.intValue(), BottomPadding.intValue());
    int BoxAlign = Parent.VisualStyleList.Alignment(Box.VisAttrIdx, 1);
    int xpos = 0, riga = 0, i, x, ic;
    for (int sp = 0; sp < Box.Spans.size(); sp++) {
      ARptSpan SpanObj = (ARptSpan) Box.Spans.get(sp);
      if (SpanObj == null)
        continue;
      if (SpanObj.Image != null && !SpanObj.Image.IsEmpty())
        continue;
      if (!SpanObj.GetFlag(268435456))
        continue;
      ArrayList ValList = SpanObj.ValueList;
      if (ValList == null)
        ValList = SpanObj.ParentRptSpan.ValueList;
      if (ValList != null && ValList.size() > 0) {
        if (BoxAlign == 1)
          BoxAlign = 2;
      }
      // An active value image (style flag 0x80000) reserves its width at 96 dpi plus a gap of 100
      // units, or 254 with UM 2. Either gap is one millimetre in that unit.
      if (SpanObj.ValueSourceIdx != -1) {
        if ((Parent.VisualStyleList.Flags(SpanObj.VisAttrIdx) & 0x80000) != 0) {
          int ImgGap = 100; // gap after the value image
          if (Parent.UM == 2)
            ImgGap = 254;
          CRptSpanValItem SpanValItem = (CRptSpanValItem) ValList.get(SpanObj.ValueSourceIdx);
          if (SpanValItem != null && SpanValItem.ImagePath.length() > 0) {
            if (Parent.Parent.IsServlet && SpanValItem.Image.ServletImage() == null)
              SpanValItem.Image.LoadServletImage(Glb.ToAbsolutePath((IWebEntryPoint) Parent.MainFrm,
                  CBook.AdaptWebFileName(SpanValItem.ImagePath)));
            if (Parent.Parent.IsApplet && SpanValItem.Image.AppletImage() == null)
              SpanValItem.Image.LoadAppletImage(CBook.AdaptWebFileName(SpanValItem.ImagePath), ((OBook) Parent.Parent.ParentA).Parent.MainFrm);
          }
          if (SpanValItem != null)
            xpos += FromPointsToPhysical(SpanValItem.Image.width() / 96.0F * 72.0F) + ImgGap;
        }
      }
      if (Device == 3 && SpanObj.Text.length() > 0) {
        if (SpanObj.ParentRptSpan.FldIdx != -1) {
          if (SpanObj.ParentRptSpan.DataType == 10) {
            if (SpanObj.MimeType.length() > 0) {
              String MimeType = SpanObj.MimeType;
              // Only the part before the slash is compared, so a type like text/plain is handled
              // as text.
              if (MimeType.indexOf('/') != -1)
                MimeType = MimeType.substring(0, MimeType.indexOf('/'));
              if (MimeType.equals("image") && SpanObj.Image.IsEmpty()) {
                SpanObj.Image.LoadServletImage(Glb.ToAbsolutePath((IWebEntryPoint) Parent.MainFrm, SpanObj.Text));
                continue;
              }
              if (MimeType.equals("text")) {
                // read the file and insert the result in the Text member
                try {
                  File f = new File(Glb.ToAbsolutePath((IWebEntryPoint) Parent.MainFrm, SpanObj.Text));
                  FileInputStream fis = new FileInputStream(f);
                  // The whole file is read in one call, so its size must fit in an int array.
                  byte[] b = new byte[(int) f.length()];
                  fis.read(b, 0, b.length);
                  fis.close();
                  // A leading 0xFF 0xFE byte pair is taken as a UTF-16 byte order mark; any other
                  // file is decoded with the platform default charset.
                  if (b.length > 2 && b[0] == (byte) 0xff && b[1] == (byte) 0xfe) // Unicode
                    SpanObj.Text = new String(b, "UTF-16");
                  else {
                    SpanObj.Text = new String(b);
                  }
                  // set the mime type to empty, in case the same span is used in another location
                  // with a different MimeType
                  SpanObj.MimeType = "";
                  // here go on with the element management as if it were a regular text
                } catch (Exception e) {
                }
              }
            }
          }
        }
      }
      MyFont Font = (MyFont) Parent.VisualStyleList.Font(SpanObj.VisAttrIdx, 1, SpanObj.FontMod,
          Parent.MultiplePE == this ? 2 : 1);
      tmHeight = FromPointsToPhysical(Font.Height);
      tmAscent = FromPointsToPhysical(Font.Ascent);
      tmLineGap = FromPointsToPhysical(Font.LineGap);
      oldTheListCnt = TheList.size();
      String TextValue = SpanObj.Text;
      // Split the text at end of lines: all the eol combinations are converted to '\n'
      TextValue = TextValue.replaceAll("\r\n", "\n");
      TextValue = TextValue.replace('\r', '\n');
      while (TextValue.length() > 0) {
        int Interrupt = TextValue.indexOf('\n');
        // Get the string up to the interrupt
        String TextLine = TextValue;
        if (Interrupt != -1) {
          if (Interrupt == 0) {
            TextLine = "";
            TextValue = TextValue.substring(1);
          }
          else {
            // The line keeps its trailing '\n' so that ProcessLine can see that it ended with an
            // end of line and skip justification.
            TextLine = TextValue.substring(0, Interrupt + 1);
            TextValue = TextValue.substring(Interrupt + 1);
          }
        }
        else
          TextValue = ""; // nothing left
        // An empty line is turned into a div only when some div already exists, because it copies
        // the height, ascent and line gap of the last div.
        if (TextLine.compareTo("") == 0 && Interrupt != -1 && TheList.size() > 0) { // An empty line but not if it is the last one
          NewSpanDiv = new CSpanDiv();
          NewSpanDiv.Span = SpanObj;
          NewSpanDiv.Point = new Point(0, 0);
          NewSpanDiv.Riga = (short) riga;
          NewSpanDiv.Text = "";
          CSpanDiv LastDiv = (CSpanDiv) TheList.getLast();
          NewSpanDiv.TextHeight = LastDiv.TextHeight;
          NewSpanDiv.TextAscent = LastDiv.TextAscent;
          NewSpanDiv.TextLineGap = LastDiv.TextLineGap;
          TheList.add(NewSpanDiv);
          riga++;
          xpos = 0;
          continue;
        }
        while (TextLine.length() > 0) {
          NewSpanDiv = new CSpanDiv();
          NewSpanDiv.Span = SpanObj;
          Graphics GraphObj = null;
          if (Parent.Parent.ParentA != null)
            GraphObj = Parent.Parent.ParentA.getGraphics();
          Font.GetCharacterPlacement(TextLine, TextLine.length(), NewSpanDiv.CharPos, GraphObj, this);
          for (;;) {
            int WordLen = 0;
            ic = 0;
            for (; ic < TextLine.length(); ic++) {
              if (TextLine.charAt(ic) != '\r' && TextLine.charAt(ic) != '\n') {
                WordLen += ((Integer) NewSpanDiv.CharPos.get(ic)).intValue();
              }
              // The loop stops at the first character whose running width exceeds the space left
              // on the current line (box width minus xpos).
              if (WordLen > BoxRect.width - xpos)
                break;
            }
            // If every character fits, ic equals the line length and the whole remaining text goes
            // into one div.
            if (ic >= TextLine.length())
              break;
            // Go back to the last space
            for (i = ic - 1; i >= 0; i--) {
              if (IsWordBreak(TextLine.charAt(i)))
                break;
            }
            // With no break character before the overflow, a word that does not start the line is
            // moved whole to the next line by retrying with xpos at zero.
            if (i < 0) // Still not any break found; the word is not cutted
            {
              if (xpos != 0) // We are not at the beginning of line: go to a new line
              {
                riga++;
                xpos = 0;
                continue;
              }
              else
                i = ic - 1;
            }
            ic = i + 1;
            break;
          }
          // A cut at zero would leave TextLine unchanged and loop forever; taking at least one
          // character guarantees progress even when a single glyph is wider than the box.
          if (ic == 0)
            ic = 1; // As a precaution
          NewSpanDiv.Point = new Point(xpos, 0);
          NewSpanDiv.Riga = (short) riga;
          NewSpanDiv.Text = TextLine.substring(0, ic);
          NewSpanDiv.TextHeight = (short) tmHeight;
          NewSpanDiv.TextAscent = (short) tmAscent;
          NewSpanDiv.TextLineGap = (short) tmLineGap;
          if (TextLine.length() > 0)
            TextLine = TextLine.substring(ic);
          // Spaces after the cut are dropped so that the next line does not start with blanks.
          for (i = 0; i < TextLine.length(); i++) {
            if (TextLine.charAt(i) != ' ')
              break;
          }
          TextLine = TextLine.substring(i);
          NewSpanDiv.TextWidth = 0;
          // The width of the div is the sum of the widths of its characters, leaving out '\r' and
          // '\n', which take no space.
          for (i = 0; i < ic; i++) {
            if ((NewSpanDiv.Text.charAt(i) != '\r')
              && (NewSpanDiv.Text.charAt(i) != '\n'))
              NewSpanDiv.TextWidth += ((Integer) NewSpanDiv.CharPos.get(i)).intValue();
          }
          xpos += NewSpanDiv.TextWidth;
          TheList.add(NewSpanDiv);
        }
        // After an end of line the next div goes on a new line
        if (Interrupt != -1 && xpos != 0) {
          xpos = 0;
          riga++;
        }
      }
      // An unchanged list size means this span produced no text div, for example empty text or an
      // image span.
      if (TheList.size() == oldTheListCnt) { // This span has contributed no div to the list
        // if this span has a value but is not active make here a dummy div in default att
        // if this span has not a value just do nothing
        if (SpanObj.ValueSourceIdx != -1) {
          // A dummy span div will be added in the default attribute to allow to think
          // that we have printed the 'dummy' value. TextHeight and TextAscent have the
          // value of the previous div. If we do not find any previous div we assume that
          // the value was empty at the beginning of the box. In this case we use as Height
          // and Ascent the Height and the Ascent of the box.
          NewSpanDiv = new CSpanDiv();
          NewSpanDiv.Span = SpanObj;
          NewSpanDiv.Point = new Point(0, 0);
          NewSpanDiv.Riga = (short) riga;
          NewSpanDiv.Text = "";
          if (TheList.size() > 0) {
            CSpanDiv LastDiv = (CSpanDiv) TheList.get(TheList.size() - 1);
            NewSpanDiv.TextHeight = LastDiv.TextHeight;
            NewSpanDiv.TextAscent = LastDiv.TextAscent;
            NewSpanDiv.TextLineGap = LastDiv.TextLineGap;
          }
          else {
            if (SpanObj.Parent != null && SpanObj.Parent.ParentRptBox != null) { // The span was at the
                                                                                  // beginning of a
                                                                                  // box and became
                                                                                  // empty
              NewSpanDiv.TextHeight = SpanObj.Parent.ParentRptBox.FontHeight;
              // Ascent is set to the full font height here because there is no real glyph metric
              // to measure.
              NewSpanDiv.TextAscent = SpanObj.Parent.ParentRptBox.FontHeight;
              NewSpanDiv.TextLineGap = 0;
            }
            else { // The span is a dummy span inside an empty expression
              NewSpanDiv.TextHeight = (short) Box.Height;
              NewSpanDiv.TextAscent = (short) Box.Height;
              NewSpanDiv.TextLineGap = 0;
            }
          }
          TheList.add(NewSpanDiv);
        }
      }
    }
    // BoxAlign 1 is still unresolved. A single span whose data type class is 1 and that has no
    // value list becomes 4, which is right aligned by GetOffsetAlign; otherwise it becomes 2, left
    // aligned.
    if (BoxAlign == 1) {
      BoxAlign = 2;
      if (Box.Spans.size() == 1) {
        if (Box.Spans.get(0) != null && IDREGlb.ClassDT(((ARptSpan) Box.Spans.get(0)).ParentRptSpan.DataType) == 1) {
          BoxAlign = 4;
          ARptSpan span = (ARptSpan) Box.Spans.get(0);
          if (span.ValueList != null && span.ValueList.size() > 0 || span.ParentRptSpan.ValueList.size() > 0)
            BoxAlign = 2;
        }
      }
    }
    // An explicit box alignment always overrides the value derived from the style and spans.
    if (Box.Alignment != 1)
      BoxAlign = Box.Alignment;
    // Box.Interline is in points and is converted to hundredths of a millimetre, for example 12 pt
    // * 25.4 * 100 / 72 = 423. With UM 2 it is divided by 2.54, giving thousandths of an inch.
    int Interlinea = (int) ((float) Box.Interline * 25.4 * 100 / 72);
    if (Parent.UM == 2)
      Interlinea = (int) ((float) Interlinea / 2.54);
    // Offsets the riga of the items
    riga = 0;
    IDVariant ypos = new IDVariant(0L);
    ListIterator pos = TheList.listIterator();
    while (pos.hasNext()) {
      CSpanDiv SpanDivObj = (CSpanDiv) pos.next();
      // If the line of the div is different from the current line then we have changed line
      if (SpanDivObj.Riga != riga) {
        // Divs are built in line order, so a change of Riga means the previous line is complete
        // and can be laid out.
        ProcessLine(TheList, BoxRect.width, riga, ypos, BoxAlign, Interlinea);
        riga = SpanDivObj.Riga;
      }
    }
    // Process also the last line
    ProcessLine(TheList, BoxRect.width, riga, ypos, BoxAlign, Interlinea);
    // If the font is too big the text can not be put on the lines
    // because it can be higher than the box itself
    pos = TheList.listIterator();
    while (pos.hasNext()) {
      CSpanDiv SpanDivObj = (CSpanDiv) pos.next();
      // Only divs on the second line are checked. If the second line already falls below the box,
      // the text cannot fit on more than one line.
      if (SpanDivObj.Riga != 1)
        continue;
      if ((SpanDivObj.Point.y + SpanDivObj.TextHeight - SpanDivObj.TextAscent) > Box.Height) {
        // When VRsz is 3 the box is left with its overflowing lines; otherwise all divs are merged
        // onto line 0.
        if (Box.VRsz != 3)
        {
          // Put all the divs on a single line, restoring the deleted spaces
          x = -999;
          pos = TheList.listIterator();
          while (pos.hasNext()) {
            SpanDivObj = (CSpanDiv) pos.next();
            SpanDivObj.Riga = 0;
            // -999 marks that no div has been seen yet, so the first div keeps its x and the
            // following ones are placed one after another from it.
            if (x == -999)
              x = SpanDivObj.Point.x;
            else
              SpanDivObj.Point.x = x;
            SpanDivObj.JustSpace = 0;
            // The trailing spaces removed by ProcessLine are put back, because on a single line
            // they separate the words again.
            if (SpanDivObj.DelSpaces != 0) {
              for (i = 0; i < SpanDivObj.DelSpaces; i++) {
                SpanDivObj.Text = SpanDivObj.Text + ' ';
              }
              SpanDivObj.TextWidth += SpanDivObj.DelSpacesWidth;
            }
            x += SpanDivObj.TextWidth;
          }
          ypos.set(new IDVariant(0L));
          riga = 0;
          ProcessLine(TheList, BoxRect.width, riga, ypos, BoxAlign, Interlinea);
          // The list iterator was replaced inside the loop, so the outer scan has to stop here.
          break;
        }
      }
    }
    // Justify the text if necessary
    if (BoxAlign == 5) {
      pos = TheList.listIterator();
      while (pos.hasNext()) {
        CSpanDiv SpanDivObj = (CSpanDiv) pos.next();
        // riga now holds the last line. Its justification gap is removed and the divs to its right
        // move back, so the last line of a paragraph is not stretched.
        if (SpanDivObj.Riga == riga && SpanDivObj.Span.IsLastLineOfParagraph()) // For last line of the
                                                                                // paragraph don't
                                                                                // justify
        {
          ListIterator pos1 = TheList.listIterator();
          while (pos1.hasNext()) {
            CSpanDiv sp1 = (CSpanDiv) pos1.next();
            if (sp1.Riga != riga)
              continue;
            if (sp1.Point.x <= SpanDivObj.Point.x)
              continue;
            sp1.Point.x -= SpanDivObj.JustSpace;
          }
          SpanDivObj.JustSpace = 0;
        }
      }
    }
    // Vertical alignment, just move pieces to middle/bottom if necessary
    int BoxVAlign = Box.VAlignment;
    if ((BoxVAlign != 1) && (TheList.size() != 0)) {
      CSpanDiv first, last;
      first = (CSpanDiv) TheList.getFirst();
      last = (CSpanDiv) TheList.getLast();
      // Text height runs from the top of the first div (y minus ascent) to the bottom of the last
      // div (y minus ascent plus height).
      int TextHeight = last.Point.y - last.TextAscent + last.TextHeight - (first.Point.y - first.TextAscent);
      int TextOfs = 0;
      if (BoxVAlign == 2)
        TextOfs = (BoxRect.height - TextHeight) / 2;
      else if (BoxVAlign == 3)
        TextOfs = BoxRect.height - TextHeight;
      // A negative offset, when the text is taller than the box, is ignored so that the text keeps
      // its top alignment.
      if (TextOfs > 0) {
        pos = TheList.listIterator();
        while (pos.hasNext()) {
          CSpanDiv SpanDivObj = (CSpanDiv) pos.next();
          SpanDivObj.Point.y += TextOfs;
        }
      }
    }
    return TheList;
  }

  //------------------
  // ProcessLine()
  //
  // Computes the vertical position and the alignment of the divs of a line
  //------------------
  private void ProcessLine(LinkedList TheList, int BoxWidth, int riga, IDVariant ypos, int BoxAlign, int Interlinea) {
    int maxheight = 0, maxascent = 0, dx, i;
    int TotLineWidth = 0;
    // Get the height of the line
    CSpanDiv RightMost = null;
    ListIterator pos = TheList.listIterator();
    while (pos.hasNext()) {
      CSpanDiv sp = (CSpanDiv) pos.next();
      if (sp.Riga != riga)
        continue;
      maxheight = Math.max(maxheight, sp.TextHeight);
      maxascent = Math.max(maxascent, sp.TextAscent);
      TotLineWidth += sp.TextWidth;
      RightMost = sp;
    }
    if (RightMost != null) {
      // Trailing spaces on the rightmost div are trimmed so that right, centre and justified
      // alignment measure the visible text. The number of spaces removed and their width are kept
      // so PrepareDivList can restore them.
      if (RightMost.Text.length() > 0 && RightMost.Text.charAt(RightMost.Text.length() - 1) == ' ') {
        // Try to delete from the right the spaces
        int OldLen = RightMost.Text.length();
        for (i = RightMost.Text.length() - 1; i >= 0; i--) {
          if (RightMost.Text.charAt(i) != ' ')
            break;
        }
        RightMost.Text = RightMost.Text.substring(0, i + 1);
        int OldWidth = RightMost.TextWidth;
        RightMost.TextWidth = 0;
        for (i = 0; i < RightMost.Text.length(); i++) {
          if ((RightMost.Text.charAt(i) != '\r')
            && (RightMost.Text.charAt(i) != '\n'))
            RightMost.TextWidth += ((Integer) RightMost.CharPos.get(i)).intValue();
        }
        // Decrement accordingly the total line width
        TotLineWidth -= (OldWidth - RightMost.TextWidth);
        // Just write these values: if necessary, the spaces will be added
        // back to the text later
        RightMost.DelSpaces = (short) (OldLen - RightMost.Text.length());
        RightMost.DelSpacesWidth = (short) (OldWidth - RightMost.TextWidth);
      }
    }
    // If the line is terminated by a LF and its alignment is JUSTIFY don't justify it
    if (BoxAlign == 5 && RightMost != null && RightMost.Text.length() > 0) {
      // The line kept its '\n' from the split, so a line ended by the user is left aligned instead
      // of justified.
      if (RightMost.Text.charAt(RightMost.Text.length() - 1) == '\n') {
        BoxAlign = 2;
      }
    }
    // Distribute the box width among the divs of the line
    if (BoxAlign == 5 && TotLineWidth > 0) {
      pos = TheList.listIterator();
      while (pos.hasNext()) {
        CSpanDiv sp = (CSpanDiv) pos.next();
        if (sp.Riga != riga)
          continue;
        // Each div gets a share of the box width in proportion to its own width; JustSpace is that
        // share minus the div's real width. For example, with a box of 1000 and divs 200 and 300
        // wide, the first div's share is 400 and its gap is 200.
        sp.JustSpace = (short) (BoxWidth * sp.TextWidth / TotLineWidth);
        for (i = sp.Text.length() - 1; i >= 0; i--) {
          if (sp.Text.charAt(i) != '\r' && sp.Text.charAt(i) != '\n')
            sp.JustSpace -= ((Integer) sp.CharPos.get(i)).intValue();
        }
        ListIterator pos1 = TheList.listIterator();
        while (pos1.hasNext()) {
          CSpanDiv sp1 = (CSpanDiv) pos1.next();
          // Each gap pushes to the right all the divs of the line that start after this div.
          if (sp1.Riga == riga && sp1.Point.x > sp.Point.x)
            sp1.Point.x += sp.JustSpace;
        }
      }
    }
    // Adjust interline
    if (Interlinea > 0) {
      // A fixed interline replaces the font metrics. Without it, the first line moves down by its
      // ascent to reach the baseline, and each later line moves down by its full height.
      ypos.set(new IDVariant(ypos.intValue() + (int) Interlinea));
    }
    else {
      if (riga == 0) {
        ypos.set(new IDVariant(ypos.intValue() + (int) maxascent));
      }
      else {
        ypos.set(new IDVariant(ypos.intValue() + (int) maxheight));
      }
    }
    // Justify left position according to the alignment
    dx = GetOffsetAlign(BoxWidth, BoxAlign, TotLineWidth);
    // A line wider than the box would get a negative offset; it is clamped so the text starts at
    // the left edge.
    if (dx < 0)
      dx = 0; // With big fonts box height and width are bigger than text region
    pos = TheList.listIterator();
    while (pos.hasNext()) {
      CSpanDiv sp = (CSpanDiv) pos.next();
      if (sp.Riga != riga)
        continue;
      sp.Point.y = ypos.intValue();
      sp.Point.x += dx;
    }
  }

  //------------------------
  //  GetOffsetAlign()
  //
  // Returns the horizontal offset of a line for the given alignment
  //------------------------
  private int GetOffsetAlign(int BoxWidth, int BoxAlign, int TotLineWidth) {
    switch (BoxAlign) {
    case 2:
      return 0;
    case 3:
      return (BoxWidth - TotLineWidth) / 2;
    case 4:
      return BoxWidth - TotLineWidth;
    }
    return 0;
  }

  // =============================================================================================
  // IsWordBreak()
  //
  // This method returns if a char can be a word break during a word wrap. It depends on the target
  // browser.
  // =============================================================================================
  private boolean IsWordBreak(char ch) {
    if (ch == ' ')
      return true;
    if (ch == '-') {
      // When the BrowserClass is 2, a hyphen is not used as a break point, so the wrap stays in
      // step with how that browser breaks lines.
      if (Parent.MainFrm instanceof WebEntryPoint && ((WebEntryPoint) Parent.MainFrm).BrowserClass == 2)
        return false;
      else
        return true;
    }
    else
      return false;
  }

  //-----------------------
  // FromPhysicalToPoints()
  //
  // Converts a value in the physical unit of the book to points
  //-----------------------
  public float FromPhysicalToPoints(int mminch) {
    float PhysicalINCH;
    // With UM 1 the unit is hundredths of a millimetre, so 2540 gives 1 inch, which is 72 pt. Any
    // other UM is taken as thousandths of an inch.
    if (Parent.UM == 1)
      PhysicalINCH = (float) (mminch / 100.0F / 25.4);
    else
      PhysicalINCH = mminch / 1000.0F;
    return (PhysicalINCH * 72);
  }

  //-----------------------
  // FromPointsToPhysical()
  //
  // Converts a value in points to the physical unit of the book
  //-----------------------
  public int FromPointsToPhysical(float points) {
    float Inches;
    Inches = points / 72;
    // This is the inverse of FromPhysicalToPoints. For example, 72 pt gives 2540 with UM 1 and
    // 1000 otherwise; the result is truncated toward zero.
    if (Parent.UM == 1)
      return (int) (Inches * 25.4 * 100);
    else
      return (int) (Inches * 1000);
  }

  public String RemoveEOLandLF(String Text) {
    StringBuffer sb = new StringBuffer(Text.replace('\r', '\n'));
    int pos1 = sb.indexOf("\n");
    while (pos1 != -1) {
      sb.deleteCharAt(pos1);
      pos1 = sb.indexOf("\n");
    }
    return sb.toString();
  }

  /**
   * Handles the image stretch and returns the coordinates of the image box.
   * 
   * @param Stretch The stretch mode.
   * @param Box The rpt or app box corresponding to the image, with the right dimensions already set.
   * @param Pict The PDF img object, or null.
   * @param ImgPath The image path (Pict takes precedence if it is != null).
   * @param BoxLeft, BoxTop, BoxRight, BoxBottom, ImgLeft, ImgTop, ImgRight, ImgBottom The requested
   * coordinates for the object, which must be updated at the end of this method with the values to be used to
   * draw the image.
   */
  public void HandleStretch(int Stretch, ARptBox Box, PdfImage Pict, String ImgPath, double BoxLeft, double BoxTop,
                            double BoxRight, double BoxBottom, IDVariant ImgLeft, IDVariant ImgTop,
                            IDVariant ImgRight, IDVariant ImgBottom) {
    if (Stretch == 3) // No further processing needed
      return;
    // HTML-specific checks
    if (Stretch == 2 && this instanceof CPEHTML) {
      ImgRight.set(new IDVariant(-1L));
      ImgBottom.set(new IDVariant(-1L));
      return;
    }
    // Initialization
    boolean CreatedImage = false;
    // PDF image still not available
    if (Pict == null && ImgPath.length() > 0) {
      try {
        FileInputStream in = new FileInputStream(new File(ImgPath));
        BufferedInputStream bs = new BufferedInputStream(in);
        int FileSize = (int) in.getChannel().size();
        byte pvData[] = new byte [FileSize];
        bs.read(pvData);
        bs.close();
        Pict = PdfDocument.AddImage(pvData, pvData.length);
        CreatedImage = true;
      } catch (Exception e) {
        ((IWebEntryPoint) Parent.MainFrm).getDTTObj().AddException(Parent.Parent.ParentS.iGuid,
            "CPEBase::HandleStretch", "Book " + Parent.Parent.GetObjName(0) + "': Error while loading image", e);
        return;
      }
    }
    if (Pict != null) { // Image load failed: nothing to do
      int w = Pict.Width;
      int h = Pict.Height;
      // This is the aspect ratio as height over width. A zero image width gives infinity or NaN
      // here.
      float Asp = (float) h / w;
      // Native PDF case of proportional
      if (Stretch == 2 && this instanceof CPEPDF) {
        // Image sizes are taken as 96 dpi pixels and converted to points, so 96 px gives 72 pt.
        ImgRight.set(new IDVariant(ImgLeft.dblValue() + (w / 96.0 * 72.0)));
        // the PDF has the top of the page as y=0, so the bottom goes below the top
        ImgBottom.set(new IDVariant(ImgTop.dblValue() + (h / 96.0 * 72.0) * -1));
        return;
      }
      double NewHeight = (BoxRight - BoxLeft) * Asp;
      // In PDF, BoxBottom - BoxTop is negative because y grows upward, so it is negated to give a
      // positive width.
      double NewWidth = (BoxBottom - BoxTop) / Asp * (this instanceof CPEPDF ? -1 : 1);
      double Offset;
      // Adjust to fill the box
      if (NewHeight > (BoxBottom - BoxTop) * (this instanceof CPEPDF ? -1 : 1)) { // Vertical
        // overflow
        if (Stretch == 4) // Adjust width
        {
          ImgRight.set(new IDVariant(ImgLeft.dblValue() + NewWidth));
          // Adjust horizontal
          Offset = ((BoxRight - BoxLeft) - (ImgRight.dblValue() - ImgLeft.dblValue())) / 2;
          ImgLeft.set(new IDVariant(ImgLeft.dblValue() + Offset));
          ImgRight.set(new IDVariant(ImgRight.dblValue() + Offset));
        } else if (Stretch == 5) { // Adjust height
          ImgBottom.set(new IDVariant(ImgTop.dblValue() + NewHeight));
          // Adjust vertical
          Offset = ((BoxBottom - BoxTop) - (ImgBottom.dblValue() - ImgTop.dblValue())) / 2;
          ImgTop.set(new IDVariant(ImgTop.dblValue() + Offset));
          ImgBottom.set(new IDVariant(ImgBottom.dblValue() + Offset));
        }
      } else { // Horizontal overflow
        if (Stretch == 4) { // Adjust height
          ImgBottom.set(new IDVariant(ImgTop.dblValue() + NewHeight));
          // Adjust vertical
          Offset = ((BoxBottom - BoxTop) - (ImgBottom.dblValue() - ImgTop.dblValue())) / 2;
          ImgTop.set(new IDVariant(ImgTop.dblValue() + Offset));
          ImgBottom.set(new IDVariant(ImgBottom.dblValue() + Offset));
        } else if (Stretch == 5) { // Adjust width
          ImgRight.set(new IDVariant(ImgLeft.dblValue() + NewWidth));
          // Adjust horizontal
          Offset = ((BoxRight - BoxLeft) - (ImgRight.dblValue() - ImgLeft.dblValue())) / 2;
          ImgLeft.set(new IDVariant(ImgLeft.dblValue() + Offset));
          ImgRight.set(new IDVariant(ImgRight.dblValue() + Offset));
        }
      }
    }
    // This only clears the local reference; the caller's image object is not affected.
    if (CreatedImage) {
      Pict = null;
    }
  }
  
  // RD3 incremental rendering of the differences between the current and the last rendered pages
  protected boolean RD3RenderDifference(XMLNode mynode, XMLNode pnode, boolean fulltree) {
    boolean ok = false; // false = no difference
    // check the cache size: > 1 or = 1
    if (this.CacheSize != 1) {
      // before doing the difference, test if it is at least one page
      if (this.PrintingPage != null) {
        IDVariant vFrom = new IDVariant(0L);
        IDVariant vTo = new IDVariant(0L);
        Parent.GetPageIntervals(PrintingPage.PageNum, vFrom, vTo);
        // The page numbers from GetPageIntervals start at 1, and PagesList indexes start at 0.
        int iFrom = vFrom.intValue() - 1;
        int iTo = vTo.intValue() - 1;
        if (iTo >= Parent.PagesList.size())
          iTo = Parent.PagesList.size() - 1;
        APage [] oldLastRD3MultiPages = this.LastRD3MultiPages;
        // The new array keeps the old length, and each page is stored at i - iFrom. This assumes
        // the interval is no longer than the previous array, which must already have been
        // allocated.
        this.LastRD3MultiPages = new APage [oldLastRD3MultiPages.length];
        for (int i = iFrom; i <= iTo; i++) {
          APage pg = (APage)Parent.PagesList.get(i);
          if (pg == null)
            continue;
          // save into the last pages array
          this.LastRD3MultiPages[i - iFrom] = pg;
          // render only if not already rendered
          if (!Parent.Parent.ParentS.RD3PageCache.containsKey(new Integer(pg.PageNum))) {
            // check the difference between page n and old page n
            // if !fulltree, then look for the old page with the current page number
            APage lastRD3pg = null;
            // With fulltree the old pages are ignored, so every page is rendered as a new full
            // tree under mynode.
            if (!fulltree) {
              for (int j = 0; j < oldLastRD3MultiPages.length && lastRD3pg == null; j++)
                if (oldLastRD3MultiPages[j] != null && oldLastRD3MultiPages[j].PageNum == pg.PageNum)
                  lastRD3pg = oldLastRD3MultiPages[j];
            }
            if (lastRD3pg == null) {
              // new pages, full tree difference
              if (pg.RD3RenderDifference(mynode, true, null))
                ok = true; // true = difference
            }
            else { // existing pages
              ok |= pg.RD3RenderDifference(pnode, false, lastRD3pg);
            }
            Parent.Parent.ParentS.RD3PageCache.put(new Integer(pg.PageNum), new Boolean(true));
          }
        }
      }
      else {
        // clear last diff pages
        LastRD3MultiPages = new APage[CacheSize];
      }
    }
    else {
      // check for the difference only if PrintingPage is not null
      if (this.PrintingPage != null) {
        XMLNode pn = fulltree ? mynode : pnode;
        ok = this.PrintingPage.RD3RenderDifference(pn, fulltree, this.LastRD3Page); // true = difference
      }
    }
    // The current page becomes the base for the next diff, including when it is null.
    this.LastRD3Page = this.PrintingPage;
    return ok;
  }
  
  protected ARptSpan RD3FindSpan(String spanid) {
    return this.PrintingPage.RD3FindSpan(spanid);
  }
  
  protected ARptBox RD3FindBox(String boxid) {
    return this.PrintingPage.RD3FindBox(boxid);
  }
  
}
