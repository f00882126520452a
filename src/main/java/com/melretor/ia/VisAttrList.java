package com.melretor.ia;

import com.melretor.IDL;
import com.melretor.IDVariant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Visual Attribute list */
public final class VisAttrList
{
	/** List of visual attributes */
	VisAttrObj[] iVisAttrObj;
	LinkedList WordList = new LinkedList();
	LinkedList OrgList = new LinkedList();
	String DummyWords = "The$Of$In$To$And$Or$Di$Delle$Della$Dello$Degli$Il$Lo$La$I$Gli$Le$E$";
	String Vocali = "AEIOUaeiou\u00C0\u00C1\u00C8\u00C9\u00CC\u00CD\u00D2\u00D3\u00D9\u00DA\u00E0\u00E1\u00E8\u00E9\u00EC\u00ED\u00F2\u00F3\u00F9\u00FA";
	ImageIcon Radio = null;

	/** Get Size */
	public int Size()
	{
		return iVisAttrObj.length;
	}
	/** Set Size */
	public void set_Size(int Value)
	{
		// One extra slot is allocated because indices are 1-based; slot 0 is never filled by the
		// loops here, so Size() returns the count plus one.
		iVisAttrObj = new VisAttrObj[Value+1];
	}
	/** Get VisualAttribute (Index is 1 based) */
	public VisAttrObj VisualAttribute(int IndVA)
	{
		return iVisAttrObj[IndVA];
	}
	/** Set VisualAttribute */
	public void set_VisualAttribute(int IndVA, VisAttrObj Value)
	{
		iVisAttrObj[IndVA] = Value;
	}
	/** Get Derived */
	public VisAttrObj Derived(int IndVA)
	{
		return iVisAttrObj[IndVA].Derived();
	}
	/** Set Derived */
	public void set_Derived(int IndVA, VisAttrObj Value)
	{
		iVisAttrObj[IndVA].set_Derived(Value);
	}
	/** Get Alignment */
	public int Alignment(int IndVA, int Index)
	{
		// Only the low byte of Index is used, so callers may pass an index that still carries flag
		// bits above 0xff.
		return iVisAttrObj[IndVA].Alignment(Index &0xff);
	}
	/** Set Alignment */
	public void set_Alignment(int IndVA, int Index, int Value)
	{
		iVisAttrObj[IndVA].set_Alignment(Index, Value);
	}
	/** ControlType */
	public int ControlType(int IndVA)
	{
		return iVisAttrObj[IndVA].ControlType();
	}
	/** Set ControlType */
	public void set_ControlType(int IndVA, int Value)
	{
		iVisAttrObj[IndVA].set_ControlType(Value);
	}
	/** Get Mask */
	public String Mask(int IndVA)
	{
		return iVisAttrObj[IndVA].Mask();
	}
	/** Set Mask */
	public void set_Mask(int IndVA, String Value)
	{
		iVisAttrObj[IndVA].set_Mask(Value);
	}
	/** Get RowOffset */
	public int RowOffset(int IndVA)
	{
		return iVisAttrObj[IndVA].RowOffset();
	}
	/** Set RowOffset */
	public void set_RowOffset(int IndVA, int Value)
	{
		iVisAttrObj[IndVA].set_RowOffset(Value);
	}
	/** BorderType */
	public int BorderType(int IndVA, int Index)
	{
		return iVisAttrObj[IndVA].BorderType(Index);
	}
	/** Set BorderType */
	public void set_BorderType(int IndVA, int Index, int Value)
	{
		iVisAttrObj[IndVA].set_BorderType(Index, Value);
	}
	/** Color */
	public int Color(int IndVA, int Index)
	{
		return iVisAttrObj[IndVA].Color(Index);
	}
	/** Set Color */
	public void set_Color(int IndVA, int Index, int Value)
	{
		iVisAttrObj[IndVA].set_Color(Index, Value);
	}
	/** Get Font */
	public Font Font(int IndVA, int Index)
	{
		return iVisAttrObj[IndVA].Font(Index);
	}
	/** Set Font */
	public void set_Font(int IndVA, int Index, Font Value)
	{
		iVisAttrObj[IndVA].set_Font(Index, Value);
	}
	/** FontFlags */
	public int FontFlags(int IndVA, int Index)
	{
		return iVisAttrObj[IndVA].FontFlags(Index);
	}
	/** Set FontFlags */
	public void set_FontFlags(int IndVA, int Index, int Value)
	{
		iVisAttrObj[IndVA].set_FontFlags(Index, Value);
	}
	/** Get Flags */
	public int Flags(int IndVA)
	{
		return iVisAttrObj[IndVA].Flags();
	}
	/** Set Flags */
	public void set_Flags(int IndVA, int Value)
	{
		iVisAttrObj[IndVA].set_Flags(Value);
	}
	/** Get CBorColor */
	public int CBorColor(int IndVA, int Index)
	{
		return iVisAttrObj[IndVA].CBorColor(Index);
	}
	/** Set CBorColor */
	public void set_CBorColor(int IndVA, int Index, int Value)
	{
		iVisAttrObj[IndVA].set_CBorColor(Index, Value);
	}
	/** Get CBorWidth */
	public int CBorWidth(int IndVA, int Index)
	{
		return iVisAttrObj[IndVA].CBorWidth(Index);
	}
	/** Set CBorWidth */
	public void set_CBorWidth(int IndVA, int Index, int Value)
	{
		iVisAttrObj[IndVA].set_CBorWidth(Index, Value);
	}
	/** Get CBorPadding */
	public int CBorPadding(int IndVA, int Index)
	{
		return iVisAttrObj[IndVA].CBorPadding(Index);
	}
	/** Set CBorPadding */
	public void set_CBorPadding(int IndVA, int Index, int Value)
	{
		iVisAttrObj[IndVA].set_CBorPadding(Index, Value);
	}
	/** Get CBorType */
	public int CBorType(int IndVA, int Index)
	{
		return iVisAttrObj[IndVA].CBorType(Index);
	}
	/** Set CBorType */
	public void set_CBorType(int IndVA, int Index, int Value)
	{
		iVisAttrObj[IndVA].set_CBorType(Index, Value);
	}

	/** Get index of visual attribute found by Guid (0 on failure) */
	public int GetVS(String g)
	{
		if(g.length()==0) return 0;
		// Starts at 1 because slot 0 is unused; a return of 0 therefore always means "not found",
		// and an empty guid is never matched.
		for(int i=1;i<iVisAttrObj.length;i++)
		if(g.equals(iVisAttrObj[i].iGuid)) return i;
		return 0;
	}
	/** Get color encoded by index */
	public Color GetColor(int IndVA,int Index)
	{
		int g = Color(IndVA,Index);
		// -1 is the "no colour" marker; callers must check for null before calling setColor.
		if(g==-1) return null; //null (no color)
		// Stored colour ints keep red in the low byte and blue in bits 16-23; the red and blue
		// bytes are swapped for java.awt.Color, which wants red high. Example: 0x0000FF (red as
		// stored) becomes 0xFF0000. Any alpha byte is dropped.
		g = ((g&0xff)<<16) | (g&0xff00) | ((g&0xff0000)>>16);
		Color c = new Color(g);
		return c;
	}
	/** Standard Borders */
	public void DrawBorder(Graphics g,Rectangle r,int Border,Color c,boolean flHalfBrd,boolean flGroup)
	{
		switch(Border&0xff)
		{
			case  2: // Upper and lower
				g.setColor(c); 
				if(!flHalfBrd||flGroup) g.drawLine(r.x,r.y,r.x+r.width,r.y);
				if(!flGroup) g.drawLine(r.x,r.y+r.height,r.x+r.width,r.y+r.height);
				break;
			case  3: // Sides
				g.setColor(c);
				g.drawLine(r.x,r.y,r.x,r.y+r.height);
				g.drawLine(r.x+r.width,r.y,r.x+r.width,r.y+r.height);
				break;
			case  4: // Box
				g.setColor(c); 
				g.drawRect(r.x,r.y,r.width,r.height);
				break;
			case 5: // 3D-1
				g.draw3DRect(r.x,r.y,r.width,r.height,false); 
				g.draw3DRect(r.x+1,r.y+1,r.width-2,r.height-2,false);
				break;
			case  6: // 3D-2
				g.draw3DRect(r.x,r.y,r.width,r.height,true); 
				g.draw3DRect(r.x+1,r.y+1,r.width-2,r.height-2,true);
				break;
			case  7: // 3D-3
				g.draw3DRect(r.x,r.y,r.width,r.height,true); 
				g.draw3DRect(r.x+1,r.y+1,r.width-2,r.height-2,false);
				break;
			case  8: // 3D-4
				g.draw3DRect(r.x,r.y,r.width,r.height,false); 
				g.draw3DRect(r.x+1,r.y+1,r.width-2,r.height-2,true);
				break;
		}//End of switch
	}//End of method DrawBorder
	/** Draws an Object (background / image / border / text) in the region of interest r with the following parameters:
	 * @param g Graphics
	 * @param r Rectangle
	 * @param VSIndex index of visual style
	 * @param IdxColor visualstyle color index (-1 no background)
	 * @param Image if <i>null</i> no image is drawn
	 * @param BorderIdx visualstyle border index -1 = no border / 0x100 and 0x200 special codes
	 * @param Text text to draw or <i>null</i> (no text)
	 * @param IdxFont visualstyle font index
	 * @param TextColor visual style color index for text
	 * @param TxtVert if <i>true</i> (bottom-to-top text mode) otherwise normal (left-to-right)
	 * @param aln alignment (if >255 the visual style alignment with index aln-256 is used)
	 * @param flAutoAln if <i>true</i> compute the alignment automatically based on default alignment and visual style alignment
	 * @param DrawAbbr if <i>false</i> the text result is always <i>true</i>; otherwise the method returns <i>true</i> only if the text can be drawn without using abbreviations
	 * @param ListItem if not <i>null</i> this presentation values list item provides the text value to draw
	 * @param ValueList if not <i>null</i> the visual style control type defines if this list has multiple items that must be drawn 
	 * @param TileImage if <i>true</i> the image is replicated during painting
	 * @return <i>false</i> if the text cannot be drawn without abbreviations (only if <i>DrawAbbr</i> is <i>true</i>)
	 */
	boolean DrawObject(Graphics g,Rectangle r,int VSIndex,int IdxColor,ImageIcon Image, int BorderIdx, String Text, int IdxFont, int TextColor, boolean TxtVert, int aln, boolean flAutoAln, boolean DrawAbbr, PVLItem ListItem, LinkedList ValueList, boolean TileImage){
		Rectangle OrgClip = g.getClipBounds();	//Save Clipping Area
		int b = -1;
		// Only the low byte selects the border index; bits 0x100 and 0x200 are flags read
		// separately below.
		if (BorderIdx != -1)
			b = BorderType(VSIndex,BorderIdx&0xff);
		// The pressed look needs both border type 6 and the 0x100 code in BorderIdx; it is then
		// drawn as the sunken type 5, and the image and text are moved one pixel down and right.
		boolean flPressed = (((b == 6)&&((BorderIdx&0x100)>0)));	//Pressed button (special code 0x100)
		boolean flHalfBrd = (((BorderIdx&0x200)>0));				//Half border (Upper or Lower) Special code 0x200
		if (flPressed)
			b = 5;													//Convert bottone to a simple border
		// An alignment above 255 is an index into the style's alignments, offset by 256; for
		// example 257 reads the style's alignment 1.
		if (aln >255)
			aln = Alignment(VSIndex,aln - 256);

		//Draw Background 
		if (IdxColor!=-1){
			Color c = GetColor(VSIndex,IdxColor);			
			if (c!=null){
				g.setColor(c);						//Draw color
				g.fillRect(r.x,r.y,r.width,r.height);
			}
		}
		//Draw Image
		if (Image!=null){
			Rectangle ri = new Rectangle(r);
			// The image area is shrunk by the border width on both sides, so b1 and b2 are
			// subtracted twice. A 3D border (width 2) on a 20x10 rectangle leaves 16x6.
			int b1 = GetBorderWidth(b,1);
			int b2 = GetBorderWidth(b,2);
			ri.x += b1;
			ri.width -= b1;
			ri.width -= b1;
			ri.y += b2;
			ri.height -= b2;
			ri.height -= b2;
			if(flPressed){
				ri.x++;
				ri.y++;
				ri.width--;
				ri.height--;
			}
			// The clip is narrowed only while the image draws and is restored at once, so a large
			// or tiled image cannot paint over the border.
			g.clipRect(ri.x,ri.y,ri.width,ri.height);		
			DrawImage(g,ri,Image,TileImage);
			g.setClip(OrgClip);
		}
		//Draw Border
		if(b!=-1){
			Color c = GetColor(VSIndex,11);					//Border color (index 11)
			// A border index of 5 is treated as a group: only the top line of an upper/lower
			// border is drawn.
			DrawBorder(g,r,b,c,flHalfBrd,(BorderIdx&0xff)==5);		//Flat border corresponds to a group
		}
		boolean ok = true;
		int CtrlType = ControlType(VSIndex);
		//Draw check
		if (ValueList!=null&&CtrlType==4){						
			Rectangle ri = new Rectangle(r);
			ok = VSDrawCheck(g,ri,VSIndex,TextColor,aln,ListItem,ValueList,BorderIdx != -1 && (BorderIdx&0x100) > 0);
			return ok; 		
		}
		//Draw Option buttons
		if (ValueList!=null&&CtrlType==5){						
			Rectangle ri = new Rectangle(r);
			// A background index of 10 tells VSDrawOption to store each button rectangle in its
			// item.
			ok = VSDrawOption(g,ri,VSIndex,IdxFont,TextColor,ListItem,ValueList,IdxColor==10,BorderIdx != -1 && (BorderIdx&0x100) > 0);
			return ok; 		
		}
		//Draw Text
		if(Text!=null){									
			Rectangle ri = new Rectangle(r);
			if(flPressed){
				ri.x++;
				ri.y++;
			}
			ok = VSDrawText(g,ri,VSIndex,Text,IdxFont,TextColor,TxtVert,aln,flAutoAln,DrawAbbr,ListItem);
			// VSDrawText and DrawText narrow the clip, so it must be restored here or later
			// painting on this Graphics stays clipped.
			g.setClip(OrgClip);
		}
		return ok;
	}
	/**
	 * flType 1 gives the vertical inset (top and bottom), 2 gives the horizontal inset (sides).
	 * Unknown types give 0.
	 */
	int GetBorderWidth(int BorderType,int flType){
		switch (BorderType) {
		case 2: // Upper and lower
			return (flType == 1) ? 1 : 0;
		case 3: // Sides
			return (flType == 2) ? 1 : 0;
		case 4: // Box
			return 1;
		case 5: // 3D borders
		case 6:
		case 7:
		case 8:
			return 2;
		}
		return 0;
	}//End of method GetBorderWidth
	/** Draws an image */
	void DrawImage(Graphics g,Rectangle r,ImageIcon Image,boolean flTiling){
		if(Image == null)
			return;
		int x = Image.getIconWidth();
		int y = Image.getIconHeight();
		if (!flTiling){			//One Image
			// An image larger than the area is not centred; it is pinned to the top-left corner
			// and clipped by the caller.
			int dx = (r.width - x)/2;
			int dy = (r.height - y)/2;
			if(dx < 0)
				dx = 0;
			if(dy < 0)
				dy = 0;
			r.x += dx;
			r.y += dy;
		}
		for (int ox=0;ox < r.width;ox += x){
			 for (int oy=0;oy < r.height;oy += y){
				 g.drawImage(Image.getImage(),ox + r.x,oy+r.y,Image.getImageObserver());
				 // Without tiling, or with a zero or negative icon size, only one copy is drawn;
				 // the size check stops the step of 0 from looping forever.
				 if (!flTiling || x <=0 || y <= 0)
					 break;
			 }
			 if (!flTiling || x <=0 || y <= 0)
				 return;
		}
	}//End of method DrawImage
	/** Draw text at an edit control position */
	boolean VSDrawText(Graphics g,Rectangle r,int VSIndex,String Text,int IdxFont,int IdxColor,boolean TxtVert,int aln,boolean flAutoAln,boolean DrawAbbr,PVLItem ListItem){
		boolean ok = false;
		int ff = FontFlags(VSIndex,IdxFont);
		Font f = Font(VSIndex,IdxFont);				//Font
		g.setFont(f);								//Associate Font
		Graphics2D g2 = (Graphics2D)g;
		AffineTransform OldTr = null;	
		Color c = GetColor(VSIndex,IdxColor);
		if (c!=null)
			g.setColor(c);							//Text color

		//Determina Allineamento
		int AlignType = GetAlignment(VSIndex,1,aln,flAutoAln);

		//Disegna Immagine se presente
		if (ListItem!=null&&ListItem.ImageObj!=null&&(Flags(VSIndex)& (1<<19))!=0){
			Rectangle r2 = new Rectangle(r);
			r2.y += 2;
			r2.x += 3;
			r2.width -= 6;
			r2.height -= 4;
			int x = ListItem.ImageObj.getIconWidth();	//Largezza immagine
			int y = ListItem.ImageObj.getIconHeight();	//Altezza immagine
			if (y < r2.height){
				r2.y += (r2.height-y)/2;
				r2.height = y;
			}		
			// The image is aligned on its own only when neither value nor name text is shown
			// beside it and it is narrower than the area.
			if ((Flags(VSIndex)&(1<<18))==0&&(Flags(VSIndex)&(1<<17))==0&&r2.width>x){		//Image and text
				//Allineamento
				 if (AlignType==1){							//Centra
					r2.x += (r2.width - x)/2;
					r2.width = x;
				}
				if (AlignType==2){						//Right
					r2.x += (r2.width - x);
					r2.width = x;
				}
			}
			//Disegna Immagine
			Rectangle OrgClip = g.getClipBounds();
			g.setClip(r2);
			g.drawImage(ListItem.ImageObj.getImage(),r2.x,r2.y,ListItem.ImageObj.getImageObserver());
			g.setClip(OrgClip);
			// The text area starts after the image plus a 3 pixel gap. If it becomes negative, the
			// width is clamped to 0 and x is moved back by the overflow.
			r.x += x+3;
			r.width -= x-3;
			if(r.width<0){
				r.x += r.width;
				r.width = 0;
			}
		}//End of if Image present
		
		String DText = Text;
		String VText = "";
		if (ListItem!=null){
			//Add value and/or name from presentation values list
			if ((Flags(VSIndex)&(1<<17))!=0)
				VText = Text;
			if ((Flags(VSIndex)&(1<<18))!=0){
				if(VText.length()>0&&ListItem.Name.length()>0)
					VText += " - ";
				VText += ListItem.Name;
				// When the name is shown the text is always left-aligned.
				AlignType = 0;
			}
			DText = VText;
		}		
		// The line height is the font height less 1, but never below 8, so n below cannot be
		// divided by a tiny height.
		int h = g.getFontMetrics().getHeight()-1;
		if (h<8)
			h = 8;

		Rectangle r1 = new Rectangle(r);
		r1.y += 2;
		r1.x += 3;
		r1.width -= 6;
		r1.height -= 4;

		// The height is cut down to whole lines and centred. Example: a height of 40 with h=13
		// gives 3 lines (39) and an offset of 0; with h=12 it gives 36 and an offset of 2.
		int n = r1.height/h;
		int htot = n*h;
		int o = (r1.height-htot)/2;
		if (htot!=0){
			r1.y += o;
			r1.height = htot;
		}
		// For vertical text the drawing is rotated -90 degrees about the device origin, and the
		// rectangle is mapped into rotated space by swapping x/y and width/height with a sign
		// flip.
		if (TxtVert){
			OldTr = g2.getTransform();							//Get Font units transform
			AffineTransform at = new AffineTransform();
			at.setToIdentity();									//Set identity transform
			at.rotate(Math.toRadians(-90));						//Set rotation
			at.translate(-OldTr.getTranslateY(),OldTr.getTranslateX());	//Set standard origin
			g2.setTransform(at);
			r1.y = -r1.y;
			int z = r1.x;
			r1.x = r1.y;
			r1.y = z;
			z = r1.width;
			r1.width = r1.height;
			r1.height = z;
			r1.x -= r1.width;
		}
		// Fewer than two whole lines forces single-row drawing.
		ok = DrawText(g,DText,r1,AlignType,n<2,false,ff);
		if (TxtVert)
			g2.setTransform(OldTr);
		// When abbreviations are not being checked, the result always reports success.
		if(!DrawAbbr)
			ok = true;
		return ok;
	}//End of method VSDrawText
	/** Draws (or calculate) text in the given rectangle
	 * @param g graphice
	 * @param Text text to draw
	 * @param r rectangle to draw the text
	 * @param AlnType alignment
	 * @param SingleRow single row text (only one row is drawn)
	 * @param flCalcOnly if <i>true</i> then no drawing takes place but just text bounds are computed
	 * @param ff font flags (currently only underline)
	 * @return <i>true</i> if the text fits the rectangle (or is empty) otherwise <i>false</i>
	 */
	boolean DrawText(Graphics g,String Text,Rectangle r,int AlnType,boolean SingleRow,boolean flCalcOnly,int ff){
		if (Text==null||Text.length()==0)
			return true;
		FontMetrics fm = g.getFontMetrics();
		int h = fm.getAscent();
		// The clip set here is left in place; callers must restore it.
		if (!flCalcOnly)
			g.clipRect(r.x,r.y,r.width,r.height);
		boolean NotAbbr = false;
		if (SingleRow){									//Single Row
			int w = fm.stringWidth(Text);				//Determina larghezza del testo
			int x = r.x;
			switch(AlnType){
				case 1:
					x = r.x+(r.width-w)/2;				//Allinea a Centrato
					break;
				case 2:
					x = r.x+r.width-w;					//Allinea a destra
					break;
			}
			if (!flCalcOnly)
				g.drawString(Text,x,r.y+h);				//Disegna Testo
			// The underline is drawn even when flCalcOnly is true, since only drawString is
			// guarded.
			if((ff&1)!=0)									//Underline
				g.drawLine(x,r.y+h+1,x+w,r.y+h+1);
			// Text exactly as wide as the rectangle counts as not fitting.
			return (w < r.width);
		}
		else{
			float drawPosY = 0;
			// Areas narrower than 8 pixels draw nothing in multi-row mode and always report that
			// the text does not fit.
			if (r.width>=8){
				Hashtable map = new Hashtable(); 
				map.put(TextAttribute.FONT,g.getFont());
				AttributedString theString = new AttributedString(Text,map);
				AttributedCharacterIterator paragraph = theString.getIterator(); 
				int paragraphStart = paragraph.getBeginIndex();
				int paragraphEnd = paragraph.getEndIndex();
				// A fresh FontRenderContext without antialiasing or fractional metrics is used for
				// measuring, so the line breaks may differ slightly from how the Graphics renders.
				LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph,new FontRenderContext(null,false,false));
				float formatWidth = r.width;
			    lineMeasurer.setPosition(paragraphStart);
			    TextLayout layout  = null;
			    // Lines are laid out until the text runs out or the height is used up; the last
			    // line may poke past r.height and is cut by the clip.
			    while((lineMeasurer.getPosition() < paragraphEnd)&&(drawPosY<r.height)){
			      float drawPosX = 0;
			      layout = lineMeasurer.nextLayout(formatWidth);
			      drawPosY += layout.getAscent();
			      int w = (int)layout.getAdvance();
					switch(AlnType){
						case 1:
							drawPosX = ((formatWidth-w)/2);				//Allinea a Centrato
							break;
						case 2:
							drawPosX = (formatWidth-w);					//Allinea a destra
							break;
					}
			      if (!flCalcOnly)
			    	  layout.draw((Graphics2D)g,drawPosX+r.x,drawPosY+r.y);
					if((ff&1)!=0)									//Underline
						g.drawLine((int)drawPosX+r.x,(int)drawPosY+r.y+1,(int)drawPosX+r.x+w,(int)drawPosY+r.y+1);
			      drawPosY += layout.getDescent() + layout.getLeading();
			    }
			    // The trailing descent and leading of the last line are removed, so a fit test
			    // compares only up to that line's baseline.
			    if(layout!=null)
					drawPosY -= layout.getDescent() + layout.getLeading();
				// The text fits only if all characters were laid out and the used height is within
				// the rectangle.
				NotAbbr = lineMeasurer.getPosition()>=paragraphEnd&&drawPosY<=r.height;	//Testo entata nella finestra
			}
			return (NotAbbr&&r.width >= 8);
		}
	}//End of method DrawText
	/** Drive the alignment type based on a default value and visual style specifications (0 left, 1 center, 2 right) */
	int GetAlignment(int VisStyle, int AlnIdx, int DefAln, boolean flAutoAln){
		int a = DefAln;
		int v = VisStyle;
		int ai = AlnIdx;
		if (ai >= 256)
			ai -= 256;
		// The style alignment is used only when asked for or when no default (value below 1) is
		// given.
		if (flAutoAln || (DefAln < 1))
			a = Alignment(v,ai);
		while (true){
			switch (a){
			// Style value 1 is replaced by the default when that is above 1, otherwise by 2, and
			// is then mapped again. Since 2 falls to default, 1 with no usable default returns
			// left (0).
			case 1:			//Replaced by the default alignment, then evaluated again
				if (DefAln > 0 && DefAln != 1)
					a = DefAln;
				else
					a = 2;
				continue;
			// Style 3 maps to centre (1) and 4 to right (2); anything else is left (0).
			case 3:
				return 1;
			case 4:
				return 2;
			default:
				return 0;
			}
		}
	}
	/** Applies a mask to a value */
	public String ApplyMask(int VisStyle, IDVariant Value, String Text){
		String m = Mask(VisStyle);						//Get Mask
		if (m ==null||m.length()==0)
			return Text;
		// An empty or null mask returns the given text unchanged; otherwise the text argument is
		// ignored and Value is formatted.
		return IDL.Format(Value,new IDVariant(m),null).stringValue();
	}//End of method ApplyMask
	/** Get edit background color according to well defined priority */
	Color GetEditColor(int VisStyle){
		// Fallback order for the edit background is style colours 10, 9, 4, 6, then white, so the
		// result is never null.
		Color c = GetColor(VisStyle,10);						//Background del control
		if (c==null)
			c = GetColor(VisStyle,9);
		if (c==null)							//Background vista foglio
			c = GetColor(VisStyle,4);
		if (c==null)							//Background barra rulega
			c = GetColor(VisStyle,6);
		if (c==null)							//Bianco
			c = Color.white;
		return c;
	}//End of method GetEditColor
	/** Get Font Height */
	int GetFontHeight(int VisStyle, int FontIdx, IDPanel p){
		return p.getFontMetrics(Font(VisStyle,FontIdx)).getHeight();
	}
	/** GradCol */
	public int GradCol(int IndVA, int Index)
	{
		return iVisAttrObj[IndVA].GradCol(Index);
	}
	/** Set GradCol */
	public void set_GradCol(int IndVA, int Index, int Value)
	{
		iVisAttrObj[IndVA].set_GradCol(Index, Value);
	}
	/** GradDir */
	public int GradDir(int IndVA, int Index)
	{
		return iVisAttrObj[IndVA].GradDir(Index);
	}
	/** Set GradDir */
	public void set_GradDir(int IndVA, int Index, int Value)
	{
		iVisAttrObj[IndVA].set_GradDir(Index, Value);
	}
	/** Opacity */
	public int Opacity(int IndVA, int Index)
	{
		return iVisAttrObj[IndVA].Opacity(Index);
	}
	/** Set Opacity */
	public void set_Opacity(int IndVA, int Index, int Value)
	{
		iVisAttrObj[IndVA].set_Opacity(Index, Value);
	}
	/** Get string width */
	int GetStringWidth(int VisStyle, int FontIdx, String str, IDPanel p){
		return p.getFontMetrics(Font(VisStyle,FontIdx)).stringWidth(str);
	}
	/** Draws a triangle for combo boxes */
	void DrawTriangle(Graphics g, Rectangle r1, Color c)
	{
		g.setColor(c);
		int [] xp = new int[3];
		int [] yp = new int[3];
		xp[0] = r1.x+r1.width+1;
		yp[0] = r1.y;
		xp[1] = r1.x+r1.width+1;
		yp[1] = r1.y+5;
		xp[2] = r1.x+r1.width-4;
		yp[2] = r1.y;
		g.fillPolygon(xp,yp,3);
	}//End of DrawTriangle
	/** Draws a combo box button */
	void DrawCombo(Graphics g, Rectangle r)
	{
		g.setColor(UIManager.getColor("Button.background"));
		g.fill3DRect(r.x, r.y, r.width, r.height, true);
		g.setColor(new Color(128, 128, 128));
		int[] xp = new int[3];
		int[] yp = new int[3];
		xp[0] = r.x + r.width / 2 - 3;
		yp[0] = r.y + r.height / 2 - 2;
		xp[1] = r.x + r.width / 2 + 5;
		yp[1] = r.y + r.height / 2 - 2;
		xp[2] = r.x + r.width / 2 + 1;
		yp[2] = r.y + r.height / 2 + 2;
		g.fillPolygon(xp, yp, 3);
	}
	/** Adjust text so that it fits a given rectangle. 
	 * Return the abbreviated text if so is needed 
	 * <b>N.B.: overwrites the rectangle!!</b> */
	String AdjustTextToRect(String Text, Rectangle r, int VSIndex, int IdxFont, boolean flSingleRow, IDPanel p)
	{
		//Associate graphics to the given box (if not visible return the original text)
		Graphics g = p.getGraphics();
		if (g==null)
			return Text;
		g.setFont(Font(VSIndex,IdxFont));

		//Adjust Text
		//Keep away from the border
		r.x += 3;
		r.y += 2;
		r.width -= 6;
		r.height -= 4;

		//Compute height of text
		FontMetrics fm = g.getFontMetrics();
		int fh = fm.getHeight();
		// The height is raised to at least one font line, so at least a single row is always
		// tried.
		if (r.height<fh)
			r.height = fh;
		int nAttempt = 0;
		boolean Ancora = true;
		// At most 16 tries: first dummy words are removed, then one word is abbreviated per try
		// until Abbrevia can do no more.
		while (Ancora&&nAttempt<16){
			//Compute text bounds
			boolean ok = DrawText(g,Text,r,0,flSingleRow,true,0);
			if (ok)
				break;
			//Text cannot fit --> try with abbreviations/eliminations
			switch(++nAttempt){
				case 1:					//Prima passata: elimina parole inutili
					GetWordList(Text);
					DeleteDummyWords();
					Text = BuildFromList();
					break;
				default:
					Ancora = Abbrevia();
					Text = BuildFromList();
			}
		}
		return Text;
	}//End of method AdjustTextToRect

	/** Builds a list of the words that make up the given text */
	void GetWordList(String Text){
		int last = -1;
		while(WordList.size()>0){
			WordList.removeLast();
		}
		while(OrgList.size()>0){
			OrgList.removeLast();
		}
		boolean flWord = false;
		int i = 0;
		for(i=0;i<Text.length();i++){
			char c = Text.charAt(i);
			// Dots count as separators, so original dots are not kept; a dot seen later in a word
			// marks an abbreviation made here.
			if (c==' '||c=='\t'||c=='\r'||c=='\n'||c=='.'){	//Separatore
				if(flWord)
						WordList.add(new StringBuffer(Text.substring(last,i)));
				flWord = false;
			}
			else{										//Carattere parola
				if(!flWord)
					last = i;
				flWord = true;
			}
		}
		if(flWord)
			WordList.add(new StringBuffer(Text.substring(last,i)));
		//Store the original word lengths
		ListIterator pos = WordList.listIterator();
		while(pos.hasNext()){
			StringBuffer buf = (StringBuffer)pos.next();
			OrgList.add(new Integer(buf.length()));
		}
	}//End of GetWordList
	/** Builds a string from array of words */
	String BuildFromList(){
		StringBuffer buf = new StringBuffer();
		ListIterator pos = WordList.listIterator();
		while(pos.hasNext()){
			StringBuffer r = (StringBuffer)pos.next();
			buf.append(r);
			if(pos.hasNext())
				buf.append(' ');		
		}
		return buf.toString();
	}//End of method BuildFromList
	/** Delete common words from list */
	void DeleteDummyWords(){
			ListIterator p1 = WordList.listIterator();
			ListIterator p2 = OrgList.listIterator();
			while(p1.hasNext()){ 
					StringBuffer g = (StringBuffer)p1.next();
					Integer i = (Integer)p2.next();
					StringBuffer r = new StringBuffer(g.toString());		
					// A word never ends with a space here, since spaces split words; the '$'
					// suffix makes indexOf match only whole words, e.g. "Of$" but not "Off$". The
					// match is case-sensitive.
					if (r.charAt(r.length()-1)==' ')
						r.delete(r.length()-1,r.length());
					r.append('$');
					if(DummyWords.indexOf(r.toString())>-1){
						p1.remove();
						p2.remove();
					}
				}					
	}//End of method DeleteDummyWords
	/** Separate words and possible abbreviate one of them (returns false if not successful) */
	boolean Abbrevia(){
			StringBuffer jj = null;
			int pn = 0;
			double jm = 0;
			ListIterator p1 = WordList.listIterator();
			ListIterator p2 = OrgList.listIterator();
			int c = 0;
			// The word chosen is the one with the highest current-to-original length ratio, i.e.
			// the least shortened so far, counting only words longer than 3 characters, not
			// counting a final dot.
			while(p1.hasNext()){
				StringBuffer r = (StringBuffer)p1.next();
				Integer ll = (Integer)p2.next();
				int lorg = ll.intValue();
				int l = r.length();
				if (r.charAt(r.length()-1)=='.')
					--l;								//Skip final dot (it is also an abbreviation!!)
				if (l>3 && lorg>0){
					double ja = ((double)l/(double)lorg);	//il rapporto tra lunghezza normale, lunghezza ridotta
					if (ja>jm){
						jm = ja;
						jj = r;
						pn = c;
					}
				}
				++c;
			}//La terza passata serve a trasformare parole di tre o due caratteri
			// If no long word is left, words of 2 or 3 characters are considered as well.
			if (jj==null){
					jm = 0;
					c = 0;
					p1 = WordList.listIterator();
					p2 = OrgList.listIterator();
					while(p1.hasNext()){
						StringBuffer r = (StringBuffer)p1.next();
						Integer ll = (Integer)p2.next();
						int lorg = ll.intValue();
						int l = r.length();
						if (r.charAt(r.length()-1)=='.')
							--l;								//Skip final dot (it is also an abbreviation!!)
						if (l>1&&lorg>0){
							double ja = ((double)l/(double)lorg);	//il rapporto tra lunghezza normale, lunghezza ridotta
							if (ja>jm){
								jm = ja;
								jj = r;
								pn = c;
							}
						}
						++c;
					}
			}
			if (jj==null)
				return false;
			StringBuffer r = jj;
			boolean abbr = false;
			if (r.charAt(r.length()-1)=='.'){
				abbr = true;
				r.delete(r.length()-1,r.length());
			}
			// Short words lose every vowel after the first letter. If there is none, the last
			// letter goes instead. A dot is then added, e.g. "Casa" becomes "Cs.".
			if (r.length()<5){									//Parola corta, elimina vocale centrale
				int i = 1;
				c = 0;
				while(i<r.length()){		
					int p = Vocali.indexOf(r.charAt(i));
					if(p>-1){
						r.delete(i,i+1);
						++c;
					}
					else
						++i;
				}
				if(c==0&&r.length()>1)
					r.delete(r.length()-1,r.length());
				r.append('.');
			}
			else{										//Parola lunga
				int i1,i2;
				if(!abbr){										//Non abbreviata	
					// Long words are cut right after the consonant nearest the middle, looking
					// outward on both sides, e.g. "Quantity" (length 8) checks 't' at index 4 and
					// becomes "Quant.".
					i1 = r.length()/2;
					i2 = r.length()/2;
					boolean Ancora = true;
					// If every character is a vowel, the loop ends when both ends are reached and
					// the word keeps its length.
					while(Ancora){
						Ancora = false;
						int p = Vocali.indexOf(r.charAt(i1));
						if(p==-1){
							// r is replaced by a new buffer here, so the list entry must be set
							// explicitly before returning.
							r = new StringBuffer(r.substring(0,i1+1));
							r.append('.');
							WordList.set(pn,r);
							return true; 
						}
						p = Vocali.indexOf(r.charAt(i2));
						if(p==-1){
							r = new StringBuffer(r.substring(0,i2+1));
							r.append('.');
							WordList.set(pn,r);
							return true; 
						}
						if(i1>0){
							--i1;
							Ancora = true;
						}
						if(i2<r.length()-1){
							++i2;
							Ancora = true;
						}
					}
				}
				else{										//Abbreviata
					// Already abbreviated words lose one more character, then any trailing vowels,
					// keeping at least the first character.
					r.delete(r.length()-1,r.length());
					i1 = r.length()-1;
					while(i1>0&&Vocali.indexOf(r.charAt(i1))>-1)
						--i1;
					r = new StringBuffer(r.substring(0,i1+1));
					r.append('.');
				}
			}
			WordList.set(pn,r);
			return true;
	}//End of method Abbrevia
	/** Draw arrow for columns */
	void DrawArrow(Graphics g,Rectangle r1,Color col,boolean flUp,boolean flRight){
		if (col==null)
			col = new Color(192,192,192);
		Color Dark = new Color(128,128,128);
		Color Light = new Color(224,224,224);
		int [] xp = new int[3];
		int [] yp = new int[3];
		if (flRight)
			xp[0] = r1.x+r1.width-10;
		else
			xp[0] = r1.x+2;
		yp[0] = r1.y+(r1.height/2-4);
		xp[1] = xp[0]+8;
		yp[1] = yp[0];
		xp[2] = xp[0]+4;
		yp[2] = yp[0]+9;
		if (flUp){
			// For an upward arrow each point is mirrored about the rectangle's vertical middle.
			yp[0] = r1.y+r1.height-(yp[0]-r1.y);
			yp[1] = r1.y+r1.height-(yp[1]-r1.y);
			yp[2] = r1.y+r1.height-(yp[2]-r1.y);
		}
		g.setColor(col);
		g.fillPolygon(xp,yp,3);
		g.setColor(Light);
		g.drawPolyline(xp,yp,2);
		g.setColor(Dark);		
		g.drawLine(xp[0],yp[0],xp[2],yp[2]);	//Inner line	
	}
	/** Draws a check box */
	boolean VSDrawCheck(Graphics g,Rectangle r,int VSIndex, int IdxColor,int aln,PVLItem ListItem,LinkedList ValueList,boolean pushed ){
		boolean ok = false;
		if (aln==-1)								//Keep default alignment (center) for check boxes
			aln = 3;
		int c = -1;
		if (ListItem!=null){
			c = 0;
			ListIterator i = ValueList.listIterator();
			while(i.hasNext()){
				// The item's position in ValueList gives the state: 0 is checked, 1 unchecked, 2
				// or more checked and greyed. With no item, or an item not in the list, the box is
				// tristate.
				if (ListItem==i.next())
					break;
				++c;
			}
		}
		boolean checked = false;
		boolean tristate = false;
		if (c==0)
			checked = true;
		if (c==-1)
			tristate = true;
		if (c>1){
			checked = true;
			tristate = true;
		}
		Rectangle r2 = GetCheckRect(r,aln);
		// A pushed box is filled with the border colour (style index 11); a tristate box is filled
		// light grey.
		if (pushed||tristate){
			if (pushed){
				Color c1 = GetColor(VSIndex,11);
				if (c1!=null)
					g.setColor(c1);		//Border color
			}
			else
				g.setColor(Color.lightGray);
			g.fillRect(r2.x,r2.y,r2.width,r2.height);
		}
		//Draw border
		g.setColor(Color.gray);
		g.drawLine(r2.x,r2.y,r2.x+r2.width,r2.y);
		g.drawLine(r2.x,r2.y,r2.x,r2.y+r2.height);
		g.setColor(Color.white);
		g.drawLine(r2.x+r2.width,r2.y,r2.x+r2.width,r2.y+r2.height);
		g.drawLine(r2.x+r2.width,r2.y+r2.height,r2.x,r2.y+r2.height);
		g.setColor(Color.darkGray);
		g.drawLine(r2.x+1,r2.y+1,r2.x+r2.width-2,r2.y+1);
		g.drawLine(r2.x+1,r2.y+1,r2.x+1,r2.y+r2.height-2);
		g.setColor(Color.lightGray);
		g.drawLine(r2.x+r2.width-1,r2.y+1,r2.x+r2.width-1,r2.y+r2.height-1);
		g.drawLine(r2.x+r2.width-1,r2.y+r2.height-1,r2.x+1,r2.y+r2.height-1);

		if(checked){	//Draw check
			Color c1 = GetColor(VSIndex,IdxColor);
			if (c1!=null)
				g.setColor(c1);
			g.drawLine(r2.x+3,r2.y+5,r2.x+5,r2.y+7);
			g.drawLine(r2.x+5,r2.y+7,r2.x+9,r2.y+3);
			g.drawLine(r2.x+3,r2.y+6,r2.x+5,r2.y+8);
			g.drawLine(r2.x+5,r2.y+8,r2.x+9,r2.y+4);
			g.drawLine(r2.x+3,r2.y+7,r2.x+5,r2.y+9);
			g.drawLine(r2.x+5,r2.y+9,r2.x+9,r2.y+5);
		}
		return ok;
	}
	/** Compute 13*13 square */
	Rectangle GetCheckRect(Rectangle r,int aln){
		Rectangle r2 = new Rectangle(r);
		r2.x += 3;
		r2.y += 2;
		r2.width -= 6;
		r2.height -= 4;
		//Center vertically
		if (r2.height > 13){
			r2.y += (r2.height-13)/2;
			r2.height = 13;
		}
		// Alignment 4 puts the box at the right edge; every other
		// value centres it.
		if (aln==4){					//Right						
			r2.x = r2.x+r2.width-13;
			r2.width = 13;
		}
		else{						//Centered
			r2.x += (r2.width-13)/2;
			r2.width = 13;
		}
		--r2.width;
		--r2.height;
		return r2;
	}//End of method GetCheckRect
	/** Draw Option button */
	boolean VSDrawOption(Graphics g,Rectangle r,int VSIndex,int IdxFont, int IdxColor,PVLItem ListItem,LinkedList ValueList,boolean flMemoRect,boolean pushed ){
		boolean ok = false;
		Font f = Font(VSIndex,IdxFont);
		g.setFont(f);
		r.y += 2;
		r.x += 3;
		r.width -= 6;
		r.height -= 4;

		FontMetrics fm = g.getFontMetrics();
		int h = fm.getHeight();
		// With one line of height the buttons run left to right; otherwise they stack one per line
		// starting 3 pixels down.
		int NumRow = r.height/h;				//Number of row of buttons
		int coord;
		if (NumRow==1)							//Only one row s left to right
			coord = r.x;
		else
			coord = r.y+3;
		ListIterator pos = ValueList.listIterator();
		while(pos.hasNext()){
			PVLItem v = (PVLItem)pos.next();	
			Rectangle rc = new Rectangle(r);	//Item Rectangle 
			if (NumRow==1)
				rc.x = coord;
			else{
				rc.y = coord;
				rc.height = h;
			}
			Rectangle rb = new Rectangle(rc);
			//Compute Button Rectangle
			int bottom = rc.y+fm.getAscent()+4;
			rb.y = bottom-13;
			rb.height = 13;
			rb.width = 13;
			//Do we need to fill the button???
			if (pushed&&v.HasFocus){ 
				Color c1 = GetColor(VSIndex,11);
				if (c1!=null)
					g.setColor(c1);
				g.fillOval(rb.x,rb.y,rb.width-1,rb.height-1);
			}
			//Draw Button
			if(Radio!=null)
				g.drawImage(Radio.getImage(),rb.x,rb.y,Radio.getImageObserver());
			//Draw check if needed
			Color c1 = GetColor(VSIndex,IdxColor); //Color of check
			if (c1!=null)
				g.setColor(c1);
			if (v==ListItem){
				g.drawLine(rb.x+5,rb.y+4,rb.x+5,rb.y+7);
				g.drawLine(rb.x+6,rb.y+4,rb.x+6,rb.y+7);

				g.drawLine(rb.x+4,rb.y+5,rb.x+7,rb.y+5);
				g.drawLine(rb.x+4,rb.y+6,rb.x+7,rb.y+6);
			}
			if(flMemoRect)		//Save Button Rectangle
				v.Rect = rb;

			rc.x = rb.x+rb.width+3;
			//Draw String
			g.drawString(v.Name, rc.x, rc.y+fm.getAscent());
			int l = SwingUtilities.computeStringWidth(fm,v.Name);
			if(flMemoRect)
				v.Rect.width += 3+l;
			if(NumRow==1)	//Next on same row
				coord = rc.x+l+6;	
			else{
				coord = rc.y+rc.height+fm.getDescent()+fm.getLeading()+3;
			}
		}//End of while loop---"Draw option buttons" 
		return ok;
	}
	/** Draws focus rect */
	void DrawFocusRect(Graphics g,Rectangle r,int VSIndex,int IdxColor){
		Color c = GetColor(VSIndex,IdxColor);
		if(c!=null)
			g.setColor(c);
		//Draw Focus Rectangle
		Graphics2D g2 = (Graphics2D)g;
		Stroke s = g2.getStroke();
		// A zero-length dash with a square cap draws single dots every 3 pixels, giving a dotted
		// focus frame.
		float[]dash = { 0.0f,3.0f };
		g2.setStroke(new BasicStroke(1.0f,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER,1,dash,0));
		g2.drawRect(r.x,r.y,r.width,r.height);
		g2.setStroke(s);
	}
	/** Shows demo text for visual attribute */
	void ShowDemoText(Graphics g,String Text,int VSIndex,Rectangle r){
		Rectangle OrgClip = g.getClipBounds();
		g.setColor(Color.BLUE);		//Background (aWT color)
		g.fillRect(r.x,r.y,r.width,r.height);
		g.setColor(Color.YELLOW);
		g.setFont(Font(VSIndex,1));
		DrawText(g,Text,r,1,true,false,0);//Single Row and centered
		g.setClip(OrgClip);
	}
}
