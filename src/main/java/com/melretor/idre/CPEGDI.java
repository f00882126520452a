/*
 * Renders report pages onto a Swing component through Java2D, as the on-screen preview. OnPaint
 * makes a fresh Graphics2D copy in dc and calls RenderPage, which sizes the host component,
 * applies the zoom, paints the white page and then hands off to the base class. The base class
 * calls back into PrintBox for each box, and PrintBox uses DrawBorder and RenderImage. Every
 * drawing method uses the shared dc, so each one works only after OnPaint has set it. Span layouts
 * are rebuilt lazily, when RefreshSpanDiv is set, for example by SetZoomLevel.
 */
package com.melretor.idre;

import com.melretor.IDVariant;
import com.melretor.ia.OBook;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.ImageIcon;

public class CPEGDI extends CPEBase implements Serializable
{
/** GDI DC for the Page. */
	Graphics2D dc = null;
	/**
	 * Margin in screen pixels around the page. OnPaint offsets the drawing by it, and RenderPage
	 * and GetPageSize add or remove it twice per axis.
	 */
	int BorderWidth = 15;
	int BorderHeight = 15;
	
public CPEGDI()
{
}
/**
 * The handle argument is ignored; this only clears the drawing context, the page and the device.
 */
public CPEGDI(long hWnd)
{
	dc = null;
	PrintingPage = null;
	Device = 0;
}
public void OnPaint(Graphics g)
 {
	 // A new copy of the component's Graphics is taken on every paint, so the translate and the
	 // zoom scale applied below never build up across repaints.
	 dc = (Graphics2D)g.create();
	 // The border margin is skipped when flag bit 0x200000 of Parent.Flags is set. RenderPage
	 // tests the same bit to fill the whole area instead of drawing a framed page.
	 if ((Parent.Flags&0x200000)==0)
		dc.translate(BorderWidth, BorderHeight);
	 RenderPage();	
}
/** Inits the printer in order to print the Report. */
public boolean StartDocument() {
	// Nothing needs preparing for on-screen output, so starting and ending a document always
	// succeed.
	return true; 
}
public boolean EndDocument() {
	boolean ok = true;
	return ok; 
}
public void PrintPage(APage Pg) {
	// Shows the preview window and brings it to the front before the base class prints the page
	// into it.
	if (Parent.Parent.ParentA.Preview!=null) {
		if (!Parent.Parent.ParentA.Preview.isVisible()) {
			Parent.Parent.ParentA.Preview.setVisible(true);
		}
		Parent.Parent.ParentA.Preview.toFront();
	}
	super.PrintPage(Pg);
	Parent.Parent.ParentA.UpdateToolbar();
	// The page has just changed, so the span layout is rebuilt at once and not left to the next
	// RenderPage.
	if (PrintingPage!=null) CreateAllSpanDiv();
	Parent.Parent.ParentA.repaint();
}
public boolean RenderPage() {
	float MastroWidth , MastroHeight;
	Insets insets;
	int ClientWidth,ClientHeight;
	if (PrintingPage!=null)	{
		// Width and height swap unless Orientation is 1. Both are converted to screen pixels
		// through FromPhysicalToPoints.
		MastroWidth = FromPhysicalToPoints(PrintingPage.Orientation==1 ? PrintingPage.Width : PrintingPage.Height);
		MastroHeight = FromPhysicalToPoints(PrintingPage.Orientation==1 ? PrintingPage.Height : PrintingPage.Width);
		insets = Parent.Parent.ParentA.getInsets();
		ClientWidth = Parent.Parent.ParentA.getWidth() - insets.left - insets.right;
	    ClientHeight = Parent.Parent.ParentA.getHeight() - insets.top - insets.bottom;
	
	    // The preferred size is the zoomed page plus both margins, so scrollbars follow the zoom.
	    // For example, a 600x800 pixel page at zoom 150 gives 930x1230. The pixel size is cast to
	    // int before the multiply, and the division by 100 is integer division.
	    Parent.Parent.ParentA.setPreferredSize(new Dimension((int)MastroWidth*ZoomLevel/100+2*BorderWidth, (int)MastroHeight*ZoomLevel/100+2*BorderHeight));
		// The scale is applied after the translate from OnPaint, so the margin itself is not
		// zoomed.
		dc.scale((float)ZoomLevel/100, (float)ZoomLevel/100);
		dc.setColor(Color.white);
		if ((Parent.Flags&0x200000)!=0) {
			// With the flag set, a large fixed area is painted white and no page frame is drawn.
			dc.fillRect(0,0,10000,10000);
		} else {
			dc.fillRect(0,0,(int)MastroWidth,(int)MastroHeight);
			dc.setColor(Color.black);
			dc.drawRect(0,0,(int)MastroWidth,(int)MastroHeight);
		}
	}
	// RefreshSpanDiv is cleared only after the rebuild, so a zoom change is applied once, on the
	// first paint that has a page.
	if (PrintingPage!=null && RefreshSpanDiv)
	{
		CreateAllSpanDiv();
		RefreshSpanDiv = false;
	}
	if (!super.RenderPage()) return false;
	return true;
}
public void Reset() {
	super.Reset();
	DeleteAllSpanDiv();
}
public void PrintBox(ARptBox Box)
 {
	// The clip held on entry is restored after each span's text is drawn with a narrower clip.
	Rectangle oldClip = dc.getClipBounds();
	IDVariant TopPadding;
	IDVariant LeftPadding;
	IDVariant BottomPadding;
	IDVariant RightPadding;
	CFloatRect r = new CFloatRect(FromPhysicalToPoints(Box.XPos),
        					 	  FromPhysicalToPoints(Box.YPos),
        					 	  FromPhysicalToPoints(Box.XPos+Box.Width),
        					 	  FromPhysicalToPoints(Box.YPos+Box.Height));
	// Boxes that do not touch the current clip are skipped entirely, including their borders and
	// base-class handling.
	if (!oldClip.intersects( new Rectangle((int)r.left(), (int)r.top(), (int)r.width, (int)r.height)))
		return; // return if outside the clip area   
	TopPadding =  new IDVariant(0L); 
    LeftPadding =  new IDVariant(0L);
    BottomPadding =  new IDVariant(0L);
    RightPadding =  new IDVariant(0L);

    // Paddings stay zero for image boxes and are read from the box only when it has no image.
    if (Box.ImageIdx==0)
	    Box.GetPaddings(TopPadding, LeftPadding, BottomPadding, RightPadding);

    // Color slot 4 is the normal background. Slot 5 replaces it for boxes in sections of SectType
    // 4 at an even DSEPosition. A value of -1 means no fill.
    int BackColor = Parent.VisualStyleList.Color( Box.VisAttrIdx,4 );
	if (Box.ParentSect!=null && Box.ParentSect.ParentSection.SectType==4 && Box.ParentSect.DSEPosition%2==0)
		BackColor = Parent.VisualStyleList.Color( Box.VisAttrIdx,5 );
	if( BackColor != -1 )
	{
		// Colors are stored with red in the low byte, then green, then blue. For example, 0x0000FF
		// gives pure red.
		dc.setColor(new Color(BackColor&0xff, (BackColor&0xff00)>>8, (BackColor&0xff0000)>>16));
		dc.fillRect((int)r.left(), (int)r.top(), (int)r.width, (int)r.height);
		dc.drawRect((int)r.left(), (int)r.top(), (int)r.width, (int)r.height);
	}	
    DrawBorder(Box, r); 
 	
	if (Box.ImageIdx!=0) {
		// ImageIdx is 1-based, and its sign is dropped before it indexes ImagesPath. The image is
		// loaded again on every paint.
		int Index = Math.abs(Box.ImageIdx)-1;
		MyImage Img = new MyImage();
		Img.LoadAppletImage(CBook.AdaptWebFileName((String)Parent.ImagesPath.get(Index)), ((OBook)Parent.Parent.ParentA).Parent.MainFrm);
		RenderImage(Img.AppletImage(), r);
	}
    // Render the images of the spans
	for (int sp=0;sp<Box.Spans.size();sp++) 
	{ 
		ARptSpan span = (ARptSpan) Box.Spans.get(sp);
		if (span!=null && span.GetFlag(268435456) && span.Image.AppletImage()!=null) {
			CFloatRect r1 = new CFloatRect(r); 
            // Height and width come out in physical units, but only their ratio is used below, so
            // the unit cancels.
            float h = (float)FromPointsToPhysical(span.Image.height()*72.0f/96.0f);
            float w = (float)FromPointsToPhysical(span.Image.width()*72.0f/96.0f);

			// preserve Aspect Ratio
            float Asp = h/w;
            float NewHeight = r1.width*Asp;
            float NewWidth = r1.height/Asp;
			// If fitting to the box width would make the image too tall, it is fitted to the
			// height and centered horizontally; otherwise it is centered vertically. For example,
			// a square image in a 200x100 box gives width 100 and x moved right by 50.
			if (NewHeight > r1.height) {
                r1.width = NewWidth;
				r1.x += (r.width - r1.width)/2.0f;
			} else {
				r1.height = NewHeight;
				r1.y += (r.height - r1.height)/2.0f;
			}
			RenderImage(span.Image.AppletImage(), r1);
		}
	}    
	LinkedList TheList = Box.SpanDivList;
	// When the box holds no span list of its own, the list is looked up in SpanDivMap by box.
	if (TheList==null)
		TheList = (LinkedList)SpanDivMap.get(Box);
	if( TheList != null )
		{
    	CSpanDiv SpanDiv;
       	MyFont TheFont;
		ListIterator pos;
		// If the list contains more than one SpanDiv from the same span,
		// then the ValueSources are saved in this list to prevent it to be inserted
		// on each appearing SpanDiv
		LinkedList PrintedValueSourcesImages = new LinkedList();
	    pos = TheList.listIterator();
		while (pos.hasNext())
		{ 
			SpanDiv = (CSpanDiv)pos.next();
		    // Only span pieces with text whose span has flag 268435456 set are drawn.
		    if (SpanDiv.Text.length()!=0 && SpanDiv.Span.GetFlag(268435456)) {
				// Render Images of SpanValItemList
				if (SpanDiv.Span.ValueSourceIdx!=-1 &&
			    	(Parent.VisualStyleList.Flags(SpanDiv.Span.VisAttrIdx) &  0x80000) != 0) {
					if (PrintedValueSourcesImages.indexOf(SpanDiv.Span)==-1) {
						ArrayList ValList = SpanDiv.Span.ValueList;
						if (ValList==null) ValList = SpanDiv.Span.ParentRptSpan.ValueList;
						CRptSpanValItem SpanValItem = (CRptSpanValItem)ValList.get(SpanDiv.Span.ValueSourceIdx);
						if (SpanValItem!=null && SpanValItem.Image.AppletImage()==null && SpanValItem.ImagePath.length()>0)
							SpanValItem.Image.LoadAppletImage(CBook.AdaptWebFileName(SpanValItem.ImagePath), ((OBook)Parent.Parent.ParentA).Parent.MainFrm);
						if (SpanValItem!=null && SpanValItem.Image.AppletImage()!=null) {
                            float h = (float)FromPointsToPhysical(SpanValItem.Image.height()*72.0f/96.0f);
                            float w = (float)FromPointsToPhysical(SpanValItem.Image.width()*72.0f/96.0f);
							float ImgLeft, ImgTop;
							int ImgGap = 100;
							if (Parent.UM==2)
								ImgGap = 254;
							// The value-list image sits to the left of the text, with a gap in
							// physical units that is larger when Parent.UM is 2, and its bottom
							// edge lies on the top of the text line.
							ImgLeft = SpanDiv.Point.x+Box.XPos-w-ImgGap;
							ImgTop = SpanDiv.Point.y+Box.YPos-SpanDiv.TextAscent-h;
							CFloatRect r1 = new CFloatRect(ImgLeft, ImgTop, ImgLeft+w, ImgTop+h);
							r1.setLeft(FromPhysicalToPoints(((int)r1.left() + LeftPadding.intValue())));
					    	r1.setWidth (FromPhysicalToPoints((int)r1.width));
					    	r1.setTop (FromPhysicalToPoints((int)r1.bottom() + TopPadding.intValue()));
					    	r1.setHeight (FromPhysicalToPoints((int)r1.height));
							RenderImage(SpanValItem.Image.AppletImage(), r1);
						}
						PrintedValueSourcesImages.add(SpanDiv.Span);
					}
				}
		        int SpanBackColor = Parent.VisualStyleList.Color( SpanDiv.Span.VisAttrIdx,4 );
		        if (Box.ParentSect!=null && Box.ParentSect.ParentSection.SectType==4 && Box.ParentSect.DSEPosition%2==0)
					SpanBackColor = Parent.VisualStyleList.Color( SpanDiv.Span.VisAttrIdx,5 );
				int TextColor = Parent.VisualStyleList.Color(SpanDiv.Span.VisAttrIdx, 1);
		        // A span background equal to the box background is not painted again.
		        if (SpanBackColor==BackColor) SpanBackColor = -1;
				TheFont = (MyFont)Parent.VisualStyleList.Font( SpanDiv.Span.VisAttrIdx,1);
				// print the background of the spanDiv.
				if (SpanBackColor!=-1) {
				    dc.setColor(new Color(SpanBackColor&0xff, (SpanBackColor&0xff00)>>8, (SpanBackColor&0xff0000)>>16));
				    // The rectangle starts at the text top, which is the baseline in Point.y minus
				    // the ascent, and spans the text height plus the line gap.
				    dc.drawRect((int)(r.left()+FromPhysicalToPoints(SpanDiv.Point.x + LeftPadding.intValue())),
				    			(int)(r.top()+FromPhysicalToPoints(SpanDiv.Point.y-SpanDiv.TextAscent + TopPadding.intValue())),
				    			(int)FromPhysicalToPoints(SpanDiv.TextWidth),
				    			(int)FromPhysicalToPoints(SpanDiv.TextHeight+SpanDiv.TextLineGap));
				    dc.fillRect((int)(r.left()+FromPhysicalToPoints(SpanDiv.Point.x + LeftPadding.intValue())),
    			    			(int)(r.top()+FromPhysicalToPoints(SpanDiv.Point.y-SpanDiv.TextAscent + TopPadding.intValue())),
	    		    			(int)FromPhysicalToPoints(SpanDiv.TextWidth),
		    		    		(int)FromPhysicalToPoints(SpanDiv.TextHeight+SpanDiv.TextLineGap));
				}
				// apply the text color.
				dc.setColor(new Color(TextColor&0xff, (TextColor&0xff00)>>8, (TextColor&0xff0000)>>16));
				float PosX =(float)(r.left()+FromPhysicalToPoints(SpanDiv.Point.x + LeftPadding.intValue()));
				// PosY is the baseline, because drawString places text by its baseline.
				float PosY = (float)(r.top()+FromPhysicalToPoints(SpanDiv.Point.y + TopPadding.intValue()));
				dc.setFont(TheFont.FontA);
				// Text is clipped to the box, one pixel larger on each axis and never wider than
				// the incoming clip, so long text does not spill into nearby boxes.
				Rectangle newClip = new Rectangle((int)r.left(), (int)r.top(), (int)r.width+1, (int)r.height+1);
				if (oldClip!=null)
					newClip = newClip.intersection(oldClip);
				dc.setClip(newClip);
				dc.drawString(RemoveEOLandLF(SpanDiv.Text), PosX, PosY);
				dc.setClip(oldClip);
			    if (TheFont.StrikeOut) {
			    	java.awt.font.LineMetrics lm = TheFont.FontA.getLineMetrics(SpanDiv.Text, dc.getFontRenderContext());
					// The line runs from PosX across the span's text width, at the font's
					// strikethrough offset from the baseline. Underline below works the same way
					// with the underline offset.
					dc.drawLine((int)PosX, (int)(PosY+lm.getStrikethroughOffset()), (int)(PosX+FromPhysicalToPoints(SpanDiv.TextWidth)), (int)(PosY+lm.getStrikethroughOffset()));
			    }
			    if (TheFont.Underline) {
			    	java.awt.font.LineMetrics lm = TheFont.FontA.getLineMetrics(SpanDiv.Text, dc.getFontRenderContext());
					dc.drawLine((int)PosX, (int)(PosY+lm.getUnderlineOffset()), (int)(PosX+FromPhysicalToPoints(SpanDiv.TextWidth)), (int)(PosY+lm.getUnderlineOffset()));
			    }
			}
		}
    }
	// The base class handling runs after this class has drawn the box.
	super.PrintBox(Box);
 }
/** Draws the border of the box using Graphics2D. */
public void DrawBorder( ARptBox Box, CFloatRect r) {
	// Type 1 draws nothing and returns before the stroke reset at the end. Type 9 draws each side
	// with its own settings. Other types use one color and a 1-pixel stroke.
	int BorderType =  Parent.VisualStyleList.BorderType( Box.VisAttrIdx, 1 ); 
	if( BorderType == 1 ) return;
	if (BorderType == 9) {
 		// Sides are handled in this order: 1 is top, 2 is right, 3 is bottom and 4 is left. A side
 		// with zero width or color -1 is skipped.
 		for (int brdkind=1; brdkind<=4; brdkind++) {
 			// Stored widths are quartered, so a stored 12 gives a 3-pixel stroke.
 			float BrdWidth = ((float)Parent.VisualStyleList.CBorWidth( Box.VisAttrIdx, brdkind))/4;
 			int BrdColor = Parent.VisualStyleList.CBorColor( Box.VisAttrIdx, brdkind);
 			int BrdType = Parent.VisualStyleList.CBorType( Box.VisAttrIdx, brdkind);
			if (BrdWidth == 0 || BrdColor == -1) continue; 
 			// A single dash length means the dashes and the gaps are equal. Type 2 uses the stroke
 			// width for it and type 3 uses five times that.
 			float[] dash = { 0.0f };
 			switch (BrdType) {
 				case 1:
 					dc.setStroke(new BasicStroke(BrdWidth,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1000f));
 					break;
 				case 2 :
 					dash[0] = BrdWidth;
 					dc.setStroke(new BasicStroke(BrdWidth,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1000f, dash, 0f));
 					break;
 				case 3 :
 					dash[0] = BrdWidth*5;
 					dc.setStroke(new BasicStroke(BrdWidth,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1000f, dash, 0f));
 					break;
 				case 4 :
 					// Type 4 draws two thin lines, each a third of the width, set 2 widths apart.
 					// With a width of 3 the lines are 1 pixel wide, at 0.5 and 2.5 inside the
 					// edge.
 					BrdWidth /= 3;
 					dc.setStroke(new BasicStroke(BrdWidth,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1000f));
 					break;
 				default: 
 					// Unknown side types are skipped without drawing.
 					continue;
 			}
 			dc.setColor(new java.awt.Color(BrdColor&0xff, (BrdColor&0xff00)>>8, (BrdColor&0xff0000)>>16));
 			switch (brdkind) {
 				case 1:
 					// Each line is inset by half its width, so the stroke stays inside the box.
 					dc.drawLine((int)r.left(), (int)(r.top()+BrdWidth/2), (int)r.right(), (int)(r.top()+BrdWidth/2));
 					if (BrdType==4)  
 						dc.drawLine((int)r.left(), (int)(r.top()+2*BrdWidth+BrdWidth/2), (int)r.right(), (int)(r.top()+2*BrdWidth+BrdWidth/2));
 	 				break;
 				case 2:
 					dc.drawLine((int)(r.right()-BrdWidth/2), (int)r.top(), (int)(r.right()-BrdWidth/2), (int)r.bottom());
 					if (BrdType==4)  
 						dc.drawLine((int)(r.right()-2*BrdWidth-BrdWidth/2), (int)r.top(), (int)(r.right()-2*BrdWidth-BrdWidth/2), (int)r.bottom());
 					break;
 				case 3:
 					dc.drawLine((int)r.left(), (int)(r.bottom()-BrdWidth/2), (int)r.right(), (int)(r.bottom()-BrdWidth/2));
 					if (BrdType==4)  
 						dc.drawLine((int)r.left(), (int)(r.bottom()-2*BrdWidth-BrdWidth/2), (int)r.right(), (int)(r.bottom()-2*BrdWidth-BrdWidth/2));
 					break;
 				case 4:
 					dc.drawLine((int)(r.left()+BrdWidth/2), (int)r.top(), (int)(r.left()+BrdWidth/2), (int)r.bottom());
 					if (BrdType==4)  
 						dc.drawLine((int)(r.left()+2*BrdWidth+BrdWidth/2), (int)r.top(), (int)(r.left()+2*BrdWidth+BrdWidth/2), (int)r.bottom());
 					break;
 			}
 		}
	} else {
		// Color slot 11 is the border color, and -1 means no border. Type 2 draws only the top
		// edge, type 3 draws the left and right edges, and types 4 to 8 draw the full rectangle.
		int BorderColor = Parent.VisualStyleList.Color( Box.VisAttrIdx, 11 );
 		if( BorderColor != -1 ) {
			dc.setColor(new java.awt.Color(BorderColor&0xff, (BorderColor&0xff00)>>8, (BorderColor&0xff0000)>>16));
			dc.setStroke(new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1000f));
		 	switch (BorderType) {
				case 2:			  
		 			dc.drawLine((int)r.left(), (int)r.top(), (int)r.right(), (int)r.top());
		 			break;
		 		case 3:			  
	 				dc.drawLine((int)r.left(), (int)r.top(), (int)r.left(), (int)r.bottom());
					dc.drawLine((int)r.right(), (int)r.top(), (int)r.right(), (int)r.bottom());
					break;
				case 4: 		  
				case 5:   		  
				case 6:   
				case 7:  
				case 8:  
		 			dc.drawRect((int)r.left(), (int)r.top(), (int)r.width, (int)r.height);
					break;
		 	}
 		}
 	}
	// Resets the stroke to 1 pixel so that later drawing is not dashed or thick.
	dc.setStroke(new BasicStroke(1f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_MITER,1000f));
 }
public void SetZoomLevel(int newZoomLevel)
{
	// An unchanged zoom returns early, so no span rebuild or repaint is triggered.
	if (newZoomLevel==ZoomLevel) return;
	super.SetZoomLevel(newZoomLevel);
	// The span layout depends on the zoom, so it is flagged to be rebuilt on the next RenderPage.
	RefreshSpanDiv = true;
	Parent.Parent.ParentA.repaint();// force scrollbar recalc and repaint
	Parent.Parent.ParentA.UpdateToolbar();
}
public Dimension GetPageSize() {
// The component size, minus the border on both sides, is turned into physical units. For example,
// a width of 630 becomes 600 pixels, which is 450 points, passed to the base conversion.
Dimension PgSize = Parent.Parent.ParentA.getSize(null);
	PgSize.width -= BorderWidth*2;
	PgSize.height -= BorderHeight*2;
	PgSize.width = FromPointsToPhysical(PgSize.width);
	PgSize.height = FromPointsToPhysical(PgSize.height);
	return PgSize;
}
public float FromPhysicalToPoints( int mminch )
{
	float Points = super.FromPhysicalToPoints(mminch);
	// Base points are scaled by 96/72 into screen pixels, so 72 points become 96.
	return ((float)Points/72)*96;
}
public int FromPointsToPhysical( float pixel )
{
	// The inverse of FromPhysicalToPoints: 96 pixels become 72 points before the base conversion.
	float Points = ((float)pixel/96)*72;
	return super.FromPointsToPhysical(Points);
}
public void RenderImage(ImageIcon Img, CFloatRect ImgRect) {
	// The image is stretched to the rectangle's whole-pixel bounds, with fractions cut off.
	dc.drawImage (Img.getImage(), (int)ImgRect.left(), (int)ImgRect.top(), (int)ImgRect.width, (int)ImgRect.height, Img.getImageObserver());
}
}
