package com.melretor.idre;

import com.melretor.IDArray;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.idre.pdf.PdfDocument;
import com.melretor.is.Glb;

import java.awt.Dimension;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

public final class CPEPDF
        extends CPEBase
        implements Serializable {
    public PdfDocument MyPDF;
    public String       PDFFileName;
    float               PageSizeX;
    float               PageSizeY;
    boolean             IsFirstPage = true;

    /**
     * Constructor.
     */
    public CPEPDF() {
        super();
        PDFFileName = "";
        BlobInFile = true;
        MyPDF = new PdfDocument();
        MyPDF.SetPreference("/FitWindow");
    }

    public boolean StartDocument() {
        // During precounting nothing is written to the PDF, so the document info and font setup
        // are skipped.
        if (Parent.IsPrecounting) return true;
        //Init Info Dictionary
        MyPDF.SetDocumentInfo("/Title", Parent.Name);
        MyPDF.SetDocumentInfo("/Producer", "IDRE Pro-Gamma");
        IDArray keys = Parent.PDFDocInfo.GetKeys();
        for (int i = 0; i < keys.Size(); i++) {
            String k = keys.get_Value(new IDVariant(i)).stringValue();
            String v = Parent.PDFDocInfo.get_Value(new IDVariant(k)).stringValue();
            // Info keys must be uppercase; any unknown key is reported as message 625 and then
            // ignored.
            if (k.equals("TITLE"))
                MyPDF.SetDocumentInfo("/Title", v);
            else if (k.equals("AUTHOR"))
                MyPDF.SetDocumentInfo("/Author", v);
            else if (k.equals("SUBJECT"))
                MyPDF.SetDocumentInfo("/Subject", v);
            else if (k.equals("KEYWORDS"))
                MyPDF.SetDocumentInfo("/Keywords", v);
            else if (k.equals("CREATOR"))
                MyPDF.SetDocumentInfo("/Creator", v);
            else if (k.equals("PRODUCER"))
                MyPDF.SetDocumentInfo("/Producer", v);
            else
                Parent.DTTObj.AddMsg(2,
                    Parent.Parent.GetRTCGuid(0),
                    625,
                    "CPEPDF.StartDocument",
                    "Wrong PDF Document Info value: " + k);
        }
        //If a BOOK has to be printed with several reports, we should ask for the different fonts here
        Parent.VisualStyleList.ResetFonts(Parent.MultiplePE == this ? 2 : 1);
        //Init it before pages are added
        IsFirstPage = true;
        // In a book made of several reports the first page flag of the shared engine is reset as
        // well, so each report adds its outline from its own first page.
        if (Parent.MultiplePE != null) ((CPEPDF) Parent.MultiplePE).IsFirstPage = true;
        return true;
    }

    public void PrintPage(APage Pg) {
        super.PrintPage(Pg);
        CreateAllSpanDiv();
        // Orientation 1 keeps width and height as they are; any other value swaps them, which
        // gives a landscape page.
        if (Pg.Orientation == 1) {
            PageSizeX = FromPhysicalToPoints(Pg.Width);
            PageSizeY = FromPhysicalToPoints(Pg.Height);
        }
        else {
            PageSizeX = FromPhysicalToPoints(Pg.Height);
            PageSizeY = FromPhysicalToPoints(Pg.Width);
        }
        MyPDF.AddPage(PageSizeX, PageSizeY);
        //Add Outline to TOC only if we are printing a BOOK, a bookmark was entered, and only from the first page of every report
        if ((Parent.MultiplePE == this) && (Parent.Bookmark != null) && (Parent.Bookmark.length() > 0) && IsFirstPage) MyPDF.AddOutline(Parent.Bookmark);
        RenderPage();
        DeleteAllSpanDiv();
        IsFirstPage = false;
    }

    public boolean EndDocument() {
        if (Parent.IsPrecounting) return true;
        if (PDFFileName.length() == 0) {
            //Should create tempfile
            PDFFileName = Parent.Name + ".pdf";
            Parent.WebFileName = "temp/" + PDFFileName;
            Parent.OutputFileName = Parent.GetTempDir() + File.separator + PDFFileName;
        }
        else {
            Parent.OutputFileName = PDFFileName;
            Parent.WebFileName = PDFFileName;
            //If OutputFileName is inside the temp dir, make the web file name relative to temp
            StringBuffer TempFileName = new StringBuffer(Parent.WebFileName.toUpperCase());
            StringBuffer TempBaseDir = new StringBuffer(Parent.GetTempDir().toUpperCase() + File.separator);
            while (TempFileName.indexOf("\\") > -1) TempFileName.setCharAt(TempFileName.indexOf("\\"), '/');
            while (TempBaseDir.indexOf("\\") > -1) TempBaseDir.setCharAt(TempBaseDir.indexOf("\\"), '/');
            // The comparison ignores case and treats \ and / as the same, so a file placed in the
            // temp dir is served through the temp path.
            if (TempFileName.indexOf(TempBaseDir.toString()) == 0) Parent.WebFileName = "temp/" + Parent.WebFileName.substring(TempBaseDir.length());
        }
        // Save returns 0 on success, and any other code is reported as a failure.
        return MyPDF.Save(Parent.OutputFileName) == 0;
    }

    public void PrintBox(ARptBox Box) {
        double BoxLeft = FromPhysicalToPoints(Box.XPos);
        double BoxTop = FromPhysicalToPoints(Box.YPos);
        double BoxRight = FromPhysicalToPoints(Box.XPos + Box.Width);
        double BoxBottom = FromPhysicalToPoints(Box.YPos + Box.Height);
        //'Inplace' box may be adapted to the section
        if ((Box.ParentSect != null) && (Box.ParentRptBox != null)) {
            CRect SectRect = new CRect(0, 0, 0, 0);
            SectRect.setLeft(Box.ParentSect.MastroBox.XPos + Box.ParentSect.XPos);
            SectRect.setRight(SectRect.left() + Box.ParentSect.MastroBox.Width);
            SectRect.setTop(Box.ParentSect.MastroBox.YPos + Box.ParentSect.YPos);
            SectRect.setBottom(SectRect.top() + Box.ParentSect.Height);
            // In a multi column section only the first column width is usable: with width 1000, 3
            // columns and a column space of 50 the right edge becomes left + (1000 - 2*50)/3 =
            // left + 300.
            if (Box.ParentSect.NumCol > 1) SectRect.setRight(SectRect.left() + (Box.ParentSect.MastroBox.Width - (Box.ParentSect.NumCol - 1) * Box.ParentSect.ColSpace) / Box.ParentSect.NumCol);
            // Clipping to the section rectangle is applied only to unrotated boxes; a rotated box
            // keeps its own edges and is only checked for being empty.
            if (Box.Rotation == 0.0) {
                CRect r = Box.GetRect();
                if (SectRect.top() > r.top()) BoxTop = FromPhysicalToPoints(SectRect.top());
                if (SectRect.bottom() < r.bottom()) BoxBottom = FromPhysicalToPoints(SectRect.bottom());
                if (SectRect.left() > r.left()) BoxLeft = FromPhysicalToPoints(SectRect.left());
                if (SectRect.right() < r.right()) BoxRight = FromPhysicalToPoints(SectRect.right());
            }
            // Clipping to the section can leave an empty or inverted rectangle when the box lies
            // wholly outside it; such a box is skipped entirely, including its spans and the base
            // class drawing.
            if ((BoxLeft >= BoxRight) || (BoxTop >= BoxBottom)) return;
        }
        // PDF page space has its origin at the bottom left with y growing upward, while report
        // coordinates grow downward, so both edges are flipped against the page height; after this
        // BoxTop is numerically greater than BoxBottom.
        BoxTop = PageSizeY - BoxTop;
        BoxBottom = PageSizeY - BoxBottom;
        IDVariant TopPadding = new IDVariant(0L);
        IDVariant LeftPadding = new IDVariant(0L);
        IDVariant BottomPadding = new IDVariant(0L);
        IDVariant RightPadding = new IDVariant(0L);
        Box.GetPaddings(TopPadding, LeftPadding, BottomPadding, RightPadding, this);
        //For boxes that contain images, adjust border to image dimension
        if ((Box.ImageIdx != 0) || (Box.GraphFile != null)) {
            int BorderType = Parent.VisualStyleList.BorderType(Box.VisAttrIdx, 1);
            if (BorderType != 9) Parent.VisualStyleList.GetBorderWidths(Box.VisAttrIdx, TopPadding, LeftPadding, BottomPadding, RightPadding, Parent.UM, this);
        }
        int BackColor = Parent.VisualStyleList.Color(Box.VisAttrIdx, 4);
        int BackGradColor = Parent.VisualStyleList.GradCol(Box.VisAttrIdx, 4);
        int BackGradDir = Parent.VisualStyleList.GradDir(Box.VisAttrIdx, 4);
        int BackOpacity = Parent.VisualStyleList.Opacity(Box.VisAttrIdx, 4);
        //In alternate rows mode back color may be the one of the alternate one
        if ((Box.ParentSect != null) && (Box.ParentSect.ParentSection.SectType == 4) && (Box.ParentSect.DSEPosition % 2 == 0)) {
            int BackColorAlt = Parent.VisualStyleList.Color(Box.VisAttrIdx, 5);
            int BackGradColorAlt = Parent.VisualStyleList.GradCol(Box.VisAttrIdx, 5);
            int BackGradDirAlt = Parent.VisualStyleList.GradDir(Box.VisAttrIdx, 5);
            int BackOpacityAlt = Parent.VisualStyleList.Opacity(Box.VisAttrIdx, 5);
            if (BackColorAlt != -1) {
                BackColor = BackColorAlt;
                if (BackGradColorAlt != -1) {
                    BackGradColor = BackGradColorAlt;
                    BackGradDir = BackGradDirAlt;
                }
                else if (BackOpacityAlt < 100) BackOpacity = BackOpacityAlt;
            }
        }
        //Rewrite back color if it was specified at runtime
        if (Box.GetBackColor() != -1) {
            BackColor = Box.GetBackColor();
            // A runtime back color always wins and cancels any gradient and opacity taken from the
            // visual style.
            BackGradColor = -1;
            BackGradDir = -2;
            BackOpacity = 100;
        }
        //Fill the background of the box, may be gradient and with opacity
        if (Box.Rotation != 0.0) MyPDF.SetRotation(Box.Rotation, (BoxLeft + ((BoxRight - BoxLeft) / 2)), (BoxBottom + ((BoxTop - BoxBottom) / 2)));
        if (BackColor != -1) {
            if (BackGradColor != -1) {
                if (BackGradDir == 2) MyPDF.SetFillGradient(BoxLeft, (BoxTop + BoxBottom) / 2.0, BoxRight, (BoxTop + BoxBottom) / 2.0, BackColor, BackGradColor);
                else MyPDF.SetFillGradient((BoxLeft + BoxRight) / 2.0, BoxTop, (BoxLeft + BoxRight) / 2.0, BoxBottom, BackColor, BackGradColor);
            }
            else MyPDF.SetFillColor((BackColor & 0xFF), ((BackColor & 0xFF00) >> 8), ((BackColor & 0xFF0000) >> 16));
            MyPDF.SetLineWidth(0.5);
            // The rectangle is passed as left, bottom with a positive width and height, because
            // the edges are already flipped to PDF space.
            MyPDF.AddRectangle(BoxLeft, BoxBottom, BoxRight - BoxLeft, BoxTop - BoxBottom, true, BackOpacity);
            // Every gradient opened by SetFillGradient must be closed after the fill so it does
            // not bleed into later drawing.
            if (BackGradColor != -1) MyPDF.CloseFillGradient();
        }
        //Draw all borders
        DrawBorder(Box.VisAttrIdx, BoxLeft, BoxTop, BoxRight, BoxBottom);
        //We should draw an image in the image box. The image may be specified with an index into the image list or with its file name
        if ((Box.ImageIdx != 0) || (Box.GraphFile != null)) if ((Box.ImageIdx == 0) || ((Parent.ImagesPath.size() >= Math.abs(Box.ImageIdx)) && (Parent.ImagesPath.get(Math.abs(Box.ImageIdx) - 1) != null))) {
            String ImgPath;
            if (Box.ImageIdx != 0) ImgPath = Glb.ToAbsolutePath((IWebEntryPoint) Parent.MainFrm, CBook.AdaptWebFileName((String) Parent.ImagesPath.get(Math.abs(Box.ImageIdx) - 1)));
            else ImgPath = Box.GraphFile;
            if (ImgPath.length() > 0) {
                IDVariant ImgLeft = new IDVariant(BoxLeft, 2);
                IDVariant ImgRight = new IDVariant(BoxRight, 2);
                IDVariant ImgTop = new IDVariant(BoxTop, 2);
                IDVariant ImgBottom = new IDVariant(BoxBottom, 2);
                CFloatRect ClipRect = new CFloatRect((float) ImgLeft.dblValue(), (float) ImgBottom.dblValue(), (float) ImgRight.dblValue(), (float) ImgTop.dblValue());
                // HandleStretch may change the four image edges to fit the chosen stretch mode,
                // while the clip rectangle keeps the original box edges so the image never draws
                // outside the box.
                HandleStretch(Box.GetStretch(this), Box, null, ImgPath, BoxLeft, BoxTop, BoxRight, BoxBottom, ImgLeft, ImgTop, ImgRight, ImgBottom);
                MyPDF.AddImage(ImgPath, ImgLeft.dblValue(), ImgTop.dblValue(), (ImgRight.dblValue() - ImgLeft.dblValue()), (ImgBottom.dblValue() - ImgTop.dblValue()), -9999, ClipRect);
            }
        }
        //Print each box span
        for (int sp = 0; sp < Box.Spans.size(); sp++) {
            ARptSpan span = (ARptSpan) Box.Spans.get(sp);
            // Only spans carrying flag 268435456 are rendered here; the same flag is required
            // again when printing the span divs below.
            if ((span != null) && span.GetFlag(268435456)) {
                //If Image object is != null the current span contains an image
                if (span.Image.ServletImage() != null) {
                    int BorderType = Parent.VisualStyleList.BorderType(Box.VisAttrIdx, 1);
                    if (BorderType != 9) Parent.VisualStyleList.GetBorderWidths(Box.VisAttrIdx, TopPadding, LeftPadding, BottomPadding, RightPadding, Parent.UM, this);
                    IDVariant ImgLeft = new IDVariant((BoxLeft + FromPhysicalToPoints(LeftPadding.intValue())), 2);
                    IDVariant ImgRight = new IDVariant((BoxRight - FromPhysicalToPoints(RightPadding.intValue())), 2);
                    IDVariant ImgTop = new IDVariant((BoxTop - FromPhysicalToPoints(TopPadding.intValue())), 2);
                    IDVariant ImgBottom = new IDVariant((BoxBottom + FromPhysicalToPoints(BottomPadding.intValue())), 2);
                    CFloatRect ClipRect = new CFloatRect((float) ImgLeft.dblValue(), (float) ImgBottom.dblValue(), (float) ImgRight.dblValue(), (float) ImgTop.dblValue());
                    HandleStretch(span.GetStretch(this), Box, span.Image.ServletImage(), "", BoxLeft, BoxTop, BoxRight, BoxBottom, ImgLeft, ImgTop, ImgRight, ImgBottom);
                    if (span.Text.length() > 0) MyPDF.AddImage(Glb.ToAbsolutePath((IWebEntryPoint) Parent.MainFrm, span.Text), ImgLeft.dblValue(), ImgTop.dblValue(), (ImgRight.dblValue() - ImgLeft.dblValue()), (ImgBottom.dblValue() - ImgTop.dblValue()), -9999, ClipRect);
                    else MyPDF.AddImage(span.Image.ServletImage(), ImgLeft.dblValue(), ImgTop.dblValue(), (ImgRight.dblValue() - ImgLeft.dblValue()), (ImgBottom.dblValue() - ImgTop.dblValue()), ClipRect);
                }
                int CtrlType = Parent.VisualStyleList.ControlType(span.VisAttrIdx);
                //Not sure if image has to be loaded in alternative list, but we do
                ArrayList ValList = span.ValueList;
                if (ValList == null) ValList = span.ParentRptSpan.ValueList;
                if ((ValList != null) && (ValList.size() != 0)) {
                    int SpanBackColor = Parent.VisualStyleList.Color(span.VisAttrIdx, 4);
                    if ((Box.ParentSect != null) && (Box.ParentSect.ParentSection.SectType == 4) && (Box.ParentSect.DSEPosition % 2 == 0)) SpanBackColor = Parent.VisualStyleList.Color(span.VisAttrIdx, 5);
                    if (span.BackColor != -1) SpanBackColor = span.BackColor;
                    // A span color equal to the box color is dropped so the same background is not
                    // painted twice.
                    if (SpanBackColor == BackColor) SpanBackColor = -1;
                    //predefinite option/check list boxes have to be rendered in a different way
                    if (CtrlType == 5) {
                        RenderOption(span, SpanBackColor, BoxLeft, BoxTop, BoxRight, BoxBottom, LeftPadding.intValue(), TopPadding.intValue(), RightPadding.intValue(), BottomPadding.intValue());
                        // Option and check lists render the whole box, undo the rotation and then
                        // return, so later spans, span divs and the base class call are all
                        // skipped for this box.
                        if (Box.Rotation != 0.0) MyPDF.UndoRotation();
                        return;
                    }
                    else if (CtrlType == 4) {
                        RenderCheck(span, SpanBackColor, BoxLeft, BoxTop, BoxRight, BoxBottom, LeftPadding.intValue(), TopPadding.intValue(), RightPadding.intValue(), BottomPadding.intValue());
                        if (Box.Rotation != 0.0) MyPDF.UndoRotation();
                        return;
                    }
                    else if ((CtrlType != 3) && (CtrlType != 1) && (CtrlType != 2)) continue;
                    //Draw background
                    if (SpanBackColor != -1) {
                        MyPDF.SetColor(SpanBackColor & 0xFF, (SpanBackColor & 0xFF00) >> 8, (SpanBackColor & 0xFF0000) >> 16);
                        MyPDF.SetLineWidth(0.5);
                        MyPDF.AddRectangle(BoxLeft, BoxTop, BoxRight - BoxLeft, BoxBottom - BoxTop, true);
                    }
                    //For boxes that contain a combo or multi lined list, draw the rectangle
                    DrawBorder(span.VisAttrIdx, BoxLeft, BoxTop, BoxRight, BoxBottom);
                }
            }
        }
        //All span div lists are printed here
        LinkedList TheList = Box.SpanDivList;
        // When the box has no span div list of its own, the list built by CreateAllSpanDiv for
        // this page is used.
        if (TheList == null) TheList = (LinkedList) SpanDivMap.get(Box);
        if (TheList != null) {
            //I printed span values like images, so I must be sure I do not print it twice.
            LinkedList PrintedValueSourcesImages = new LinkedList();
            for (ListIterator pos = TheList.listIterator(); pos.hasNext();) {
                CSpanDiv SpanDiv = (CSpanDiv) (pos.next());
                //Do only print spans that have a non empty text or value control (may be an image control)
                if (((SpanDiv.Text.length() == 0) && (SpanDiv.Span.ValueSourceIdx == -1)) || (!SpanDiv.Span.GetFlag(268435456))) continue;
                //Check vertical fit. SpanDiv spanning several pages must not be printed twice!
                double SpanBottom = BoxTop - FromPhysicalToPoints(SpanDiv.Point.y);
                // A div whose baseline falls below the box bottom belongs to a later page and is
                // skipped here, so a div that spans several pages is not printed twice.
                if (SpanBottom < BoxBottom) continue;
                // with mime types differents from images or text the text printed is applied to a field
                if (SpanDiv.Span.MimeType.length() > 0) {
                    String MimeType = SpanDiv.Span.MimeType;
                    if (MimeType.indexOf('/') != -1) MimeType = MimeType.substring(0, MimeType.indexOf('/'));
                    // Only image and text mime types, or none, are printed as text; any other
                    // major type is skipped.
                    if ((!MimeType.equals("image")) && (!MimeType.equals("text"))) continue;
                }
                //Process value sources images, if any
                if ((SpanDiv.Span.ValueSourceIdx != -1) && ((Parent.VisualStyleList.Flags(SpanDiv.Span.VisAttrIdx) & 0x80000) != 0)) {
                    //If Image has not been printed yet
                    if (PrintedValueSourcesImages.indexOf(SpanDiv.Span) == -1) {
                        //Not sure if image has to be loaded in alternative list, but we do
                        ArrayList ValList = SpanDiv.Span.ValueList;
                        if (ValList == null) ValList = SpanDiv.Span.ParentRptSpan.ValueList;
                        CRptSpanValItem SpanValItem = (CRptSpanValItem) ValList.get(SpanDiv.Span.ValueSourceIdx);
                        //Load image if necessary
                        if ((SpanValItem != null) && (SpanValItem.Image.ServletImage() == null) && (SpanValItem.ImagePath.length() > 0)) {
                            SpanValItem.Image.LoadServletImage(Glb.ToAbsolutePath((IWebEntryPoint) Parent.MainFrm, CBook.AdaptWebFileName(SpanValItem.ImagePath)));
                        }
                        if ((SpanValItem != null) && (SpanValItem.Image.ServletImage() != null)) {
                            // Image pixels are taken at 96 per inch and turned into points at 72
                            // per inch, so a 96 pixel high image is 72 points high.
                            float h = FromPointsToPhysical(SpanValItem.Image.height() * 72.0f / 96.0f);
                            float w = FromPointsToPhysical(SpanValItem.Image.width() * 72.0f / 96.0f);
                            // Add a gap to have a little more space between value and image
                            int ImgGap = 100;
                            if (Parent.UM == 2) {
                                ImgGap = 254;
                            }
                            float ImgLeft = SpanDiv.Point.x + Box.XPos - w - ImgGap + LeftPadding.intValue();
                            float ImgTop = SpanDiv.Point.y + Box.YPos - SpanDiv.TextAscent + (SpanDiv.TextHeight - h) / 2;
                            // The image is placed to the left of the text but never starts before
                            // the left edge of the box.
                            if (ImgLeft < Box.XPos) ImgLeft = Box.XPos;
                            double ImgRight = ImgLeft + w;
                            double ImgBottom = ImgTop + h;
                            ImgLeft = FromPhysicalToPoints((int) ImgLeft);
                            ImgRight = FromPhysicalToPoints((int) ImgRight);
                            ImgTop = PageSizeY - FromPhysicalToPoints((int) ImgTop);
                            ImgBottom = PageSizeY - FromPhysicalToPoints((int) ImgBottom);
                            String ImgPath = ((CRptSpanValItem) ValList.get(SpanDiv.Span.ValueSourceIdx)).ImagePath;
                            if (ImgPath.length() > 0) {
                                MyPDF.AddImage(Parent.GetBaseDir() + "/" + CBook.AdaptWebFileName(ImgPath), ImgLeft, ImgTop, ImgRight - ImgLeft, ImgBottom - ImgTop);
                            }
                            else MyPDF.AddImage(SpanValItem.Image.ServletImage(), ImgLeft, ImgTop, ImgRight - ImgLeft, ImgBottom - ImgTop);
                        }
                        PrintedValueSourcesImages.add(SpanDiv.Span);
                    }
                }
                //In alternate rows mode the span back color may be the alternate one
                int SpanBackColor = Parent.VisualStyleList.Color(SpanDiv.Span.VisAttrIdx, 4);
                if ((Box.ParentSect != null) && (Box.ParentSect.ParentSection.SectType == 4) && (Box.ParentSect.DSEPosition % 2 == 0)) SpanBackColor = Parent.VisualStyleList.Color(SpanDiv.Span.VisAttrIdx, 5);
                if (SpanDiv.Span.BackColor != -1) SpanBackColor = SpanDiv.Span.BackColor;
                if (SpanBackColor == BackColor) SpanBackColor = -1;
                //If span has a background color, draw the rect
                if (SpanBackColor != -1) {
                    double RectLeft = BoxLeft + FromPhysicalToPoints(SpanDiv.Point.x + LeftPadding.intValue());
                    double RectWidth = FromPhysicalToPoints(SpanDiv.TextWidth) + 0.5;
                    // When the box border type is 9 the top padding is added here, because in that
                    // case the padding was not included in the div position.
                    double RectTop = BoxTop - FromPhysicalToPoints(SpanDiv.Point.y - SpanDiv.TextAscent + ((Parent.VisualStyleList.BorderType(Box.VisAttrIdx, 1) == 9) ? TopPadding.intValue() : 0));
                    double RectHeigth = -FromPhysicalToPoints(SpanDiv.TextHeight);
                    MyPDF.SetColor(SpanBackColor & 0xFF, (SpanBackColor & 0xFF00) >> 8, (SpanBackColor & 0xFF0000) >> 16);
                    MyPDF.SetLineWidth(0.5);
                    MyPDF.AddRectangle(RectLeft, RectTop, RectWidth, RectHeigth, true);
                }
                int TextColor = Parent.VisualStyleList.Color(SpanDiv.Span.VisAttrIdx, 1);
                if (SpanDiv.Span.ForeColor != -1) TextColor = SpanDiv.Span.ForeColor;
                MyPDF.SetColor(TextColor & 0xFF, (TextColor & 0xFF00) >> 8, (TextColor & 0xFF0000) >> 16);
                //Print text
                MyFont Font = (MyFont) Parent.VisualStyleList.Font(SpanDiv.Span.VisAttrIdx, 1, SpanDiv.Span.FontMod, Parent.MultiplePE == this ? 2 : 1);
                //in case font is not embedded, virtuality should be verified: bold and/or italics may be simulated using PDF style
                if ((Font.ServletFont() != null) && (Font.ServletFont().ID == -1)) {
                    //Retrieve embedding flag and augment the embedded font pool (Do it ONLY now, after that you are sure it will be rendered)
                    boolean flEmbedded = (Parent.VisualStyleList.Flags(SpanDiv.Span.VisAttrIdx) & 0x400000) != 0;
                    Font.ServletFont().ID = MyPDF.AddFont(Font.ServletFont(), flEmbedded);
                }
                double TextLeft = BoxLeft + FromPhysicalToPoints(SpanDiv.Point.x + LeftPadding.intValue());
                double TextTop = BoxTop - FromPhysicalToPoints(SpanDiv.Point.y + ((Parent.VisualStyleList.BorderType(Box.VisAttrIdx, 1) == 9) ? TopPadding.intValue() : 0));
                // Bold or italic is simulated by the PDF style only when the requested style is
                // missing from the loaded font.
                boolean SimBold = Font.Bold && (!Font.ServletFont().IsBold);
                boolean SimItalic = Font.Italic && (!Font.ServletFont().IsItalic);
                // The text is cut to the width still available to the right of the div start
                // within the box.
                String Text = SpanDiv.GetText(FromPointsToPhysical((float)(BoxRight - BoxLeft)) - SpanDiv.Point.x);
                //remove possible ending linefeed
                Text = RemoveEOLandLF(Text);
                if (Text.length() == 0) continue;
                MyPDF.AddText(Text, TextLeft, TextTop, 0.5, Font.Size, -1, Font.ServletFont().ID, SimBold, SimItalic, (SpanDiv.JustSpace != 0) ? FromPhysicalToPoints(SpanDiv.JustSpace) : -1.0f, 100, Font.LetterSpacing, Font.WordSpacing, Font.HorizontalScale <= 0 ? 100 : Font.HorizontalScale);
                //Underline and strikethrough
                if (Font.Underline) {
                    MyPDF.SetLineWidth(0.5);
                    // The underline is drawn 0.15 of the font size below the baseline, while the
                    // strikeout line is drawn 0.25 above it, each over the text width plus its
                    // justification space.
                    MyPDF.AddLine(TextLeft, TextTop - Font.Size * 0.15, TextLeft + FromPhysicalToPoints(SpanDiv.TextWidth + SpanDiv.JustSpace), TextTop - Font.Size * 0.15);
                }
                if (Font.StrikeOut) {
                    MyPDF.SetLineWidth(0.5);
                    MyPDF.AddLine(TextLeft, TextTop + Font.Size * 0.25, TextLeft + FromPhysicalToPoints(SpanDiv.TextWidth + SpanDiv.JustSpace), TextTop + Font.Size * 0.25);
                }
                //If this box span contains a (valid) hyperlink  = a valid web address http://<address> or https://<address>, create the link on it
                if ((Parent.VisualStyleList.Flags(SpanDiv.Span.VisAttrIdx) & 0x200000) != 0) {
                    String val = SpanDiv.Span.Value.stringValue();
                    boolean valIsHyperlink = val.toLowerCase().startsWith("http://") || val.toLowerCase().startsWith("https://");
                    //We cannot add a link with no specified target or if we could only use directly the text we should use directly value
                    boolean textIsHyperlink = SpanDiv.Text.toLowerCase().startsWith("http://") || SpanDiv.Text.toLowerCase().startsWith("https://");
                    // A link is added only when the value is an http or https address and the
                    // shown text is not already that very same address.
                    if (valIsHyperlink && (!textIsHyperlink || !val.equals(SpanDiv.Text))) MyPDF.AddLink(TextLeft, TextTop - Font.Size * 0.15, FromPhysicalToPoints(SpanDiv.TextWidth + SpanDiv.JustSpace), Font.Size + Font.Size * 0.15, val);
                }
            }
        }
        // The base class drawing comes before the rotation is undone, so whatever it draws is
        // rotated as well.
        super.PrintBox(Box);
        if (Box.Rotation != 0.0) MyPDF.UndoRotation();
    }

    public void DrawBorder(int VisAttrIdx,
                           double Left,
                           double Top,
                           double Right,
                           double Bottom) {
        int BorderType = Parent.VisualStyleList.BorderType(VisAttrIdx, 1);
        // Border type 1 means no border; type 9 means each side has its own width, color and
        // style, and any other type uses one color and 0.5 point lines for all sides.
        if (BorderType == 1) return;
        else if (BorderType == 9) {
            for (int brdkind = 1; brdkind <= 4; brdkind++) {
                // Side widths are stored in quarter points, so a width of 4 gives a 1 point line.
                float BrdWidth = Parent.VisualStyleList.CBorWidth(VisAttrIdx, brdkind) / 4.0f;
                int BrdColor = Parent.VisualStyleList.CBorColor(VisAttrIdx, brdkind);
                int BrdType = Parent.VisualStyleList.CBorType(VisAttrIdx, brdkind);
                // A side with zero width or no color is not drawn.
                if ((BrdWidth == 0) || (BrdColor == -1)) continue;
                //Set border line style (solid or dashed,in the latter case it may be dotted, dashed line or double line with space gap
                switch (BrdType) {
                    case 1:
                        MyPDF.SetLineDashPattern(0);
                        break;
                    case 2:
                        MyPDF.SetLineDashPattern(0, 1 * BrdWidth);
                        break;
                    case 3:
                        MyPDF.SetLineDashPattern(0, 5 * BrdWidth);
                        break;
                    case 4:
                        MyPDF.SetLineDashPattern(0);
                        // For a double border each line takes one third of the width, and the
                        // second line is drawn two line widths further inside, leaving a gap of
                        // one line width between them.
                        BrdWidth /= 3;
                        break;
                    default:
                        // An unknown side style skips that side altogether, without changing the
                        // line width or color.
                        continue;
                }
                MyPDF.SetLineWidth(BrdWidth);
                MyPDF.SetLineColor((BrdColor & 0xFF), ((BrdColor & 0xFF00) >> 8), ((BrdColor & 0xFF0000) >> 16));
                switch (brdkind) {
                    //Top edge
                    case 1:
                        // Lines are moved half their width toward the inside, so the stroke stays
                        // entirely inside the box.
                        MyPDF.AddLine(Left, Top - BrdWidth / 2, Right, Top - BrdWidth / 2);
                        if (BrdType == 4) MyPDF.AddLine(Left, Top - 2 * BrdWidth - BrdWidth / 2, Right, Top - 2 * BrdWidth - BrdWidth / 2);
                        break;
                    //Right edge
                    case 2:
                        MyPDF.AddLine(Right - BrdWidth / 2, Top, Right - BrdWidth / 2, Bottom);
                        if (BrdType == 4) MyPDF.AddLine(Right - 2 * BrdWidth - BrdWidth / 2, Top, Right - 2 * BrdWidth - BrdWidth / 2, Bottom);
                        break;
                    //Bottom edge
                    case 3:
                        MyPDF.AddLine(Left, Bottom + BrdWidth / 2, Right, Bottom + BrdWidth / 2);
                        if (BrdType == 4) MyPDF.AddLine(Left, Bottom + 2 * BrdWidth + BrdWidth / 2, Right, Bottom + 2 * BrdWidth + BrdWidth / 2);
                        break;
                    //Left edge
                    case 4:
                        MyPDF.AddLine(Left + BrdWidth / 2, Top, Left + BrdWidth / 2, Bottom);
                        if (BrdType == 4) MyPDF.AddLine(Left + 2 * BrdWidth + BrdWidth / 2, Top, Left + 2 * BrdWidth + BrdWidth / 2, Bottom);
                        break;
                }
            }
            // The dash pattern is reset so that later drawing is solid again.
            MyPDF.SetLineDashPattern(0);
        }
        // Usual box: all 4 sides equal style
        else {
            int BorderColor = Parent.VisualStyleList.Color(VisAttrIdx, 11);
            MyPDF.SetLineDashPattern(0);
            MyPDF.SetLineWidth(0.5);
            MyPDF.SetLineColor((BorderColor & 0xFF), ((BorderColor & 0xFF00) >> 8), ((BorderColor & 0xFF0000) >> 16));
            switch (BorderType) {
                //Top
                case 2:
                    MyPDF.AddLine(Left, Top, Right, Top);
                    break;
                //Sides
                case 3:
                    MyPDF.AddLine(Left, Top, Left, Bottom);
                    MyPDF.AddLine(Right, Top, Right, Bottom);
                    break;
                //3D, Rect and Shadow maped onto this case...
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Border types 4 to 8 all draw a plain rectangle; any type outside 2 to 8
                    // draws nothing.
                    MyPDF.AddRectangle(Left, Top, Right - Left, Bottom - Top);
                    break;
            }
        }
    }

    void RenderOption(ARptSpan span,
                      int BackColor,
                      double BoxLeft,
                      double BoxTop,
                      double BoxRight,
                      double BoxBottom,
                      double LeftPadding,
                      double TopPadding,
                      double RightPadding,
                      double BottomPadding) {
        MyFont Font = (MyFont) Parent.VisualStyleList.Font(span.VisAttrIdx, 1, span.FontMod, Parent.MultiplePE == this ? 2 : 1);
        //in case font is not embedded, virtuality should be verified: bold and/or italics may be simulated using PDF style
        if ((Font.ServletFont() != null) && (Font.ServletFont().ID == -1)) {
            //Retrieve embedding flag and augment the embedded font pool (Do it ONLY now, after that you are sure it will be rendered)
            boolean flEmbedded = (Parent.VisualStyleList.Flags(span.VisAttrIdx) & 0x400000) != 0;
            Font.ServletFont().ID = MyPDF.AddFont(Font.ServletFont(), flEmbedded);
        }
        int TextColor = Parent.VisualStyleList.Color(span.VisAttrIdx, 1);
        if (span.ForeColor != -1) TextColor = span.ForeColor;
        ArrayList ValList;
        //Not sure if text has to be loaded in alternative list, but we do
        ValList = span.ValueList;
        if (ValList == null) ValList = span.ParentRptSpan.ValueList;
        // The list is laid out vertically when at least two font heights fit in the box, and
        // horizontally otherwise.
        boolean IsMultiRow = ((BoxTop - BoxBottom) / Font.Height) >= 2;
        //Draw background
        if (BackColor != -1) {
            MyPDF.SetColor(BackColor & 0xFF, (BackColor & 0xFF00) >> 8, (BackColor & 0xFF0000) >> 16);
            MyPDF.SetLineWidth(0.5);
            MyPDF.AddRectangle(BoxLeft, BoxTop, BoxRight - BoxLeft, BoxBottom - BoxTop, true);
            //restore black color
            MyPDF.SetColor(0, 0, 0);
        }
        //Now draw options
        double OptRadius = 4;    //self defined
        double OptTop = BoxTop - OptRadius - 2;
        double OptLeft = BoxLeft;
        // A value list must be present here; the caller only renders options when the list is non
        // null and not empty.
        for (int val = 0; val < ValList.size(); val++) {
            CRptSpanValItem ValItem = (CRptSpanValItem) ValList.get(val);
            double TextWidth = FromPhysicalToPoints(Font.GetStringWidth(ValItem.Name, null, this));
            //If the cell has a color I have to erase the "empty circle" of the others
            if (BackColor != -1) {
                //Draw empty circle
                MyPDF.SetColor(0xFF, 0xFF, 0xFF);
                MyPDF.AddCircle(OptLeft + OptRadius + 2, OptTop, OptRadius, true);
                MyPDF.SetColor(0, 0, 0);
            }
            //Draw empty circle
            MyPDF.AddCircle(OptLeft + OptRadius + 2, OptTop, OptRadius);
            //If option is selected fill circle
            if (ValItem.Value.equals(span.Value)) MyPDF.AddCircle(OptLeft + OptRadius + 2, OptTop, OptRadius - 2, true);
            MyPDF.SetColor(TextColor & 0xFF, (TextColor & 0xFF00) >> 8, (TextColor & 0xFF0000) >> 16);
            MyPDF.AddText(ValItem.Name, OptLeft + OptRadius * 2 + 2 + 2, OptTop - 2, -1.0, -1.0, -1, Font.ServletFont().ID);
            //Multiline list
            if (IsMultiRow) OptTop -= (Font.Height + Font.LineGap);
                //one row list
            else OptLeft += TextWidth + OptRadius * 2 + 2 + 4 + 4;
        }
    }

    void RenderCheck(ARptSpan span,
                     int BackColor,
                     double BoxLeft,
                     double BoxTop,
                     double BoxRight,
                     double BoxBottom,
                     double LeftPadding,
                     double TopPadding,
                     double RightPadding,
                     double BottomPadding) {
        double ChkSize = 10.0;    // Checkbox size
        // The checkbox is centered horizontally in the box, and its size is fixed at 10 points.
        double chkLeft = BoxLeft + (BoxRight - BoxLeft - ChkSize) / 2.0;
        //Draw background
        if (BackColor != -1) {
            MyPDF.SetColor(BackColor & 0xFF, (BackColor & 0xFF00) >> 8, (BackColor & 0xFF0000) >> 16);
            MyPDF.SetLineWidth(0.5);
            MyPDF.AddRectangle(BoxLeft, BoxTop, BoxRight - BoxLeft, BoxBottom - BoxTop, true);
        }
        DrawBorder(span.VisAttrIdx, BoxLeft, BoxTop, BoxRight, BoxBottom);
        //Calculate border size to approx checkbox position
        int BorderType = Parent.VisualStyleList.BorderType(span.VisAttrIdx, 1);
        if (BorderType != 1) {
            IDVariant TopBrdWidth = new IDVariant(0L);
            IDVariant LeftBrdWidth = new IDVariant(0L);
            IDVariant BottomBrdWidth = new IDVariant(0L);
            IDVariant RightBrdWidth = new IDVariant(0L);
            Parent.VisualStyleList.GetBorderWidths(span.VisAttrIdx, TopBrdWidth, LeftBrdWidth, BottomBrdWidth, RightBrdWidth, Parent.UM, this);
            BoxLeft += FromPhysicalToPoints(LeftBrdWidth.intValue()) + 1.0f;
            BoxTop -= FromPhysicalToPoints(TopBrdWidth.intValue()) + 1.0f;
        }
        //Draw white background to hide the back color
        if (BackColor != -1) {
            MyPDF.SetColor(0xFF, 0xFF, 0xFF);
            MyPDF.AddRectangle(chkLeft, BoxTop, ChkSize, -ChkSize, true);
            MyPDF.SetColor(0, 0, 0);
        }
        // Checkbox frame
        MyPDF.SetLineWidth(0.8);
        //Draw light gray borders
        MyPDF.SetLineColor(0xB0, 0xB0, 0xB0);
        //this way I know that the outer border of the rect. has light gray pixels
        MyPDF.AddLine(chkLeft - 0.4, BoxTop, chkLeft + ChkSize + 0.4, BoxTop);
        MyPDF.AddLine(chkLeft, BoxTop + 0.4, chkLeft, BoxTop - ChkSize + 0.4);
        MyPDF.SetLineColor(0x80, 0x80, 0x80);
        //this way I can see a very bad shadow
        MyPDF.AddLine(chkLeft + 0.4, BoxTop - 0.8, chkLeft + ChkSize - 0.4, BoxTop - 0.8);
        MyPDF.AddLine(chkLeft + 0.8, BoxTop - 0.8, chkLeft + 0.8, BoxTop - ChkSize + 0.4);
        MyPDF.SetLineColor(0xE0, 0xE0, 0xE0);
        //this way the upper and left side are curved
        MyPDF.AddLine(chkLeft - 0.4, BoxTop - ChkSize, chkLeft + ChkSize + 0.4, BoxTop - ChkSize);
        MyPDF.AddLine(chkLeft + ChkSize, BoxTop - ChkSize, chkLeft + ChkSize, BoxTop + 0.4);
        //Draw scaled marker if checked, else nothing
        if (span.ValueSourceIdx == 0) {
            MyPDF.SetLineWidth(1.2);
            MyPDF.SetLineColor(0, 0, 0);
            MyPDF.AddLine(chkLeft + ChkSize * 3.0 / 10.0, BoxTop - ChkSize / 2.0, chkLeft + ChkSize * 5.0 / 10.0, BoxTop - ChkSize * 8.0 / 10.0);
            MyPDF.AddLine(chkLeft + ChkSize * 5.0 / 10.0, BoxTop - ChkSize * 8.0 / 10.0, chkLeft + ChkSize * 7.0 / 10.0, BoxTop - ChkSize * 3.0 / 10.0);
        }
    }

    public Dimension GetPageSize() {
        return new Dimension(0, 0);
    }

    float GetBorderSize() {
        return 2.0f;
    }
}
