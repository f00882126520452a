/*
 * Renders report pages as absolutely sized HTML. RenderPage wraps each page in a bookpage div
 * sized from the page dimensions. PrintBox turns each box into a positioned div holding its
 * background, image and spans; depending on style and span flags, spans are written as text,
 * links, images or form inputs. PrintBoxEnd writes the closing tag for the div that PrintBox
 * leaves open. Every fragment goes through WriteHTML, which streams to RespWriter when set and
 * otherwise fills HTMLBuffer. Stored lengths are divided by DivFactor into mm (UM 1) or inches,
 * and ProcessRequest walks the page's boxes so one of them can handle an incoming request.
 */
package com.melretor.idre;

import com.melretor.IDVariant;
import com.melretor.is.Glb;
import com.melretor.is.PField;
import com.melretor.is.WebEntryPoint;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;

/**
 * PrintBox reads the DivFactor and UMstr fields that RenderPage sets just before it calls the base
 * rendering, so boxes are printed with the current page's units.
 */
public final class CPEHTML extends CPEBase implements Serializable {

  int Width = 0;              // width of page
  int Height = 0;             // height of page

  /**
   * Divisor from stored units to output units, reset by RenderPage for each page: 100 for mm and
   * 1000 for inches, so 21000 prints as 210.00mm.
   */
  double  DivFactor = 100;	
  String UMstr ="mm"; //Unit of measure: mm or in

	/**
	 * Collects output only while RespWriter is null, starting with room for 10240 characters.
	 */
	StringBuffer HTMLBuffer=new StringBuffer(10240);
	WebEntryPoint MainFrm;
	/**
	 * When non-null, WriteHTML prints straight to it and HTMLBuffer stays untouched.
	 */
	PrintWriter RespWriter =null;

  /**
   * A value of 2 makes RenderCombo and RenderCheck use their wrapped layout whatever the box
   * height.
   */
  int BrowserClass = 0;	  
  
  int ValidType = 0;    // Modello di pagina
    
  public		CPEHTML()			{BlobInFile=true;  CanScroll = true; AbsPosition=false;}
  
  public void PrintPage(APage Pg) {
		// Destination 1 fires the preview event first; set_RD(true) is called in every case before
		// the base printer runs.
		if (Parent.PrintDestination == 1)
  		Parent.Parent.Fire_OnPreview();
  	Parent.Parent.set_RD(true);
    super.PrintPage(Pg);
  }


	public boolean RenderPage(){
		if (PrintingPage==null) return false;
		
		// The US locale fixes the decimal separator to a dot, which CSS lengths require whatever
		// the server locale.
		DecimalFormat df=(DecimalFormat)DecimalFormat.getInstance(Locale.US);
		// UM 1 prints millimetres with two decimals; any other value prints inches with three.
		if (Parent.UM==1) {
			DivFactor = 100;
	  	UMstr ="mm";
			df.applyPattern("0.00");
		} else {
			DivFactor = 1000;
	  	UMstr ="in";
			df.applyPattern("0.000");
		}
	
		int PageWidth=PrintingPage.Width;
		int PageHeigth=PrintingPage.Height;
		// Orientation 2 swaps the sides: a 21000 x 29700 page in mm mode becomes 297.00mm wide and
		// 210.00mm high.
		if (PrintingPage.Orientation == 2) {
			PageHeigth=PrintingPage.Width ;
			PageWidth=PrintingPage.Height ;
		} 

		// Parent flag 0x200000 appends a zero-width white border to the page div.
		String html="<div class=bookpage style=\"width:"+df.format((float)PageWidth/DivFactor)+UMstr+";height:"+df.format((float)PageHeigth/DivFactor)+UMstr+(((Parent.Flags & 0x200000) != 0)?";border:solid white 0px":"")+"\">";	
		
		WriteHTML(html);
			
	  super.RenderPage();	// disegna contenuto della pagina
			
  	// The page div is closed only after the base rendering, so all box markup written meanwhile
  	// lands inside it.
  	WriteHTML("</div>");
  	
  	return true;
	}


  public void PrintBox			(ARptBox Box) {
		
		String html="";
		// Only the number pattern is chosen here; the DivFactor and UMstr fields are used as
		// RenderPage left them.
		DecimalFormat df=(DecimalFormat)DecimalFormat.getInstance(Locale.US);
		
		if (Parent.UM==1){  df.applyPattern("0.00");  }
		else       { df.applyPattern("0.000"); }
		
		
		CRect r=	new CRect(Box.GetRect()) ;
		MyFont fnt = (MyFont) Parent.VisualStyleList.Font(Box.VisAttrIdx,1);		
		// A horizontal scale below 100 widens the box so the compressed text still fits. Width
		// 5000 at scale 50 becomes 10000. A scale of 0 or the default -1 is treated as no scaling.
		if (fnt.HorizontalScale > 0   &&  fnt.HorizontalScale < 100) { 
			r.setWidth((int)(r.width  * 100f / fnt.HorizontalScale)); 
		}
		
		String ToolTip = "" ;
		if (Box.ToolTip.length() > 0 ) {
			ToolTip = "title=\""+HTMLEncode(Box.ToolTip)+"\" ";
		}
		
		// The alternate background applies only to rows with an even DSEPosition in a section of
		// type 4. Style slot 5 must also differ from slot 4 in colour, gradient colour, gradient
		// direction or opacity.
		String SecAlternateBackColor="";
		if (Box.ParentSect != null  &&  Box.ParentSect.ParentSection.SectType==4  &&
				Box.ParentSect.DSEPosition % 2 == 0 
				&& (Parent.VisualStyleList.Color(Box.VisAttrIdx,5) != Parent.VisualStyleList.Color(Box.VisAttrIdx,4)
						||Parent.VisualStyleList.GradCol(Box.VisAttrIdx,5) !=Parent.VisualStyleList.GradCol(Box.VisAttrIdx,4)
						||Parent.VisualStyleList.GradDir(Box.VisAttrIdx,5) !=Parent.VisualStyleList.GradDir(Box.VisAttrIdx,4)
						||Parent.VisualStyleList.Opacity(Box.VisAttrIdx,5) !=Parent.VisualStyleList.Opacity(Box.VisAttrIdx,4))
				) { 	
			int BackCol = Parent.VisualStyleList.Color(Box.VisAttrIdx,5);
			if (BackCol!=-1) {
				int BackGradCol = Parent.VisualStyleList.GradCol(Box.VisAttrIdx,5);
				int BackGradDir = Parent.VisualStyleList.GradDir(Box.VisAttrIdx,5);
				int BackOpacity = Parent.VisualStyleList.Opacity(Box.VisAttrIdx,5);
		
				// Colours keep red in the low byte: 0x0000FF gives red ff, green 00 and blue 00,
				// so #ff0000. Each byte is padded to two hex digits.
				if (BackGradDir==1||BackGradCol==-1) {
					// Sfondo a tinta unita, con eventuale trasparenza
					SecAlternateBackColor = "background-color:#"+((BackCol&0xFF)<0x10?"0":"")+Integer.toHexString(BackCol&0xFF)+((BackCol&0xFF00)>>8<0x10?"0":"")+Integer.toHexString((BackCol&0xFF00)>>8)+((BackCol&0xFF0000)>>16<0x10?"0":"")+Integer.toHexString((BackCol&0xFF0000)>>16)+";";
					if (BackOpacity < 100) SecAlternateBackColor += "filter: Alpha(opacity=" + BackOpacity + ");";
				}
				else {
					// A gradient writes start and end colours in the same byte order; direction 2
					// maps to GradientType 1 and any other direction to 0.
					SecAlternateBackColor += "filter: progid:DXImageTransform.Microsoft.Gradient(GradientType="+(BackGradDir==2?1:0)+",StartColorStr=#"+((BackCol&0xFF)<0x10?"0":"")+Integer.toHexString(BackCol&0xFF)+((BackCol&0xFF00)>>8<0x10?"0":"")+Integer.toHexString((BackCol&0xFF00)>>8)+((BackCol&0xFF0000)>>16<0x10?"0":"")+Integer.toHexString((BackCol&0xFF0000)>>16)+",EndColorStr=#"+((BackGradCol&0xFF)<0x10?"0":"")+Integer.toHexString(BackGradCol&0xFF)+((BackGradCol&0xFF00)>>8<0x10?"0":"")+Integer.toHexString((BackGradCol&0xFF00)>>8)+((BackGradCol&0xFF0000)>>16<0x10?"0":"")+Integer.toHexString((BackGradCol&0xFF0000)>>16)+");";
				}
			} else SecAlternateBackColor="";
		}
		
		int NumRows = 0;
		// Rounds height over font height: 900 / 400 = 2.25, plus 0.5, truncates to 2. It stays 0
		// without a parent box or a positive font height; exactly 1 later forces nowrap.
		if (Box.ParentRptBox != null  &&  Box.ParentRptBox.FontHeight > 0) { // Calcolo il numero di righe del box
			NumRows = (int)(0.5	+ ((double)Box.Height / (double)Box.ParentRptBox.FontHeight));
		}
		
		int BorderType = Parent.VisualStyleList.BorderType(Box.VisAttrIdx,1);
		int Padding = 0;
		if (BorderType != 1  &&  BorderType != 9  &&  Box.ImageIdx == 0) {
			// Padding solo per i box senza bordo singolo e senza immagine
			Padding = 100; // un millimetro
			// In inch mode the padding is 254 thousandths, written as 0.254in.
			if (Parent.UM==2)  Padding = 254;
		}

		int BoxAlign = Parent.VisualStyleList.Alignment(Box.VisAttrIdx,1);

		// Alignment 1 becomes right-aligned (4) for a box whose only span has a numeric data
		// class. A non-empty value list on that span or its parent span sets 2 instead.
		if (BoxAlign == 1  &&  Box.Spans.size() == 1  &&  Box.Spans.get(0) != null  &&  IDREGlb.ClassDT(((ARptSpan)Box.Spans.get(0)).ParentRptSpan.DataType) == 1) {
			// Se c'e' un solo span numerico nel box, allineo a destra
			BoxAlign = 4;
			ARptSpan span = (ARptSpan)Box.Spans.get(0);
			ArrayList ValList = span.ValueList;
			if (ValList == null) ValList = span.ParentRptSpan.ValueList;
			if (ValList != null  &&  ValList.size() > 0) BoxAlign = 2; // con lista valori non allineo a destra
		}

		String ActiveKey = "";
		String BoxID = "";
		// Active markers are written only when RDStatus is non-zero. Flags 8388608, 16777216 and
		// 33554432 add A, O and T, and any marker also gives the div an id built from FrIndex and
		// the box HTML name.
		if (Box.ParentRptBox != null  &&  MainFrm.RDStatus != 0) {
			if (Box.GetFlag( 8388608)) ActiveKey += "A";
			if (Box.GetFlag( 16777216)) ActiveKey += "O";
			if (Box.GetFlag( 33554432)) ActiveKey += "T";
			if (ActiveKey.length() != 0) {
				BoxID = " id=\"F"+Parent.FrIndex+Box.GetHTMLName()+"\"";
				ActiveKey = " isactive=\""+ActiveKey+"\"";
			}
			// A hyperlinked subgraph replaces the id with a name attribute; the isactive marker is
			// kept.
			if (Box.ParentRptBox.SubGraph != null  &&  Box.ParentRptBox.SubGraph.Hyperlink()) BoxID = " name=\"F"+Parent.FrIndex+Box.GetHTMLName()+"\"";
		}
		// The div is shifted 0.08 units up and left and grown by 0.16 units in each direction.
		// Flag 67108864 adds another 0.6 to the height and makes the div scroll vertically.
		// Padding goes on the right for right-aligned boxes and on the left otherwise.
		html="<div"+BoxID+" " + ToolTip +"class=VSV"+Box.VisAttrIdx+" style=\""+SecAlternateBackColor+"left:"+df.format(((float)r.x /DivFactor)-0.08f)+UMstr+";top:"+df.format(((float)r.y /DivFactor)-0.08f)+UMstr+";width:"+df.format(((float)r.width /DivFactor)+0.16f)+UMstr+";height:"+df.format(((float)r.height /DivFactor)+0.16f+(Box.GetFlag(67108864)?0.6f:0f))+UMstr
		+ ((Padding > 0)?";padding-"+(BoxAlign == 4?"right":"left")+":"+df.format((float)Padding/DivFactor)+UMstr:"")
		+ (BoxAlign == 4?";text-align:right":"")
		+ (Box.GetFlag(67108864)?";overflow-y:auto":"")
		+ (Box.Interline != 0 ? ";line-height:"+Box.Interline+"pt" : "")
		+ (NumRows == 1?";white-space:nowrap":"")
		+"\""+ActiveKey+">";	
			
		WriteHTML(html);

		IDVariant TopPadding = new IDVariant(0L);
		IDVariant LeftPadding = new IDVariant(0L);
		IDVariant BottomPadding = new IDVariant(0L);
		IDVariant RightPadding = new IDVariant(0L);

		// Only border type 9 supplies inner paddings; other boxes keep all four at zero, so images
		// start from the box edges.
		if (BorderType == 9) {
			Box.GetPaddings(TopPadding, LeftPadding, BottomPadding, RightPadding, this);
		}								

		if (Box.ImageIdx != 0  ||  Box.GraphFile != null) {
			String ImgPath = "";
				
			if (Box.ImageIdx != 0) {
				// ImageIdx is 1-based and its sign is ignored: both -3 and 3 pick ImagesPath entry
				// 2.
				ImgPath = CBook.AdaptWebFileName((String)Parent.ImagesPath.get(Math.abs(Box.ImageIdx)-1));
			} else if (Box.GraphFile != null) ImgPath=Glb.ToRelativeUrl(MainFrm,Box.GraphFile);
  		
			if (ImgPath.length() > 0) {
				// Image bounds start as the box interior in box-relative coordinates: left and top
				// at the paddings, right and bottom at the size minus the paddings.
				IDVariant ImgLeft = new IDVariant(LeftPadding.intValue(), 2);
				IDVariant ImgRight = new IDVariant(r.width - RightPadding.intValue(), 2);
				IDVariant ImgTop = new IDVariant(TopPadding.intValue(), 2);
				IDVariant ImgBottom = new IDVariant(r.height - BottomPadding.intValue(), 2);
				// HandleStretch receives the box extent and the four bound IDVariants, and the
				// bounds are read back from those same objects right after.
				HandleStretch(Box.GetStretch(this), Box, null, Glb.ToAbsolutePath(MainFrm,ImgPath), r.x, r.y, r.x+r.width, r.y+r.height, ImgLeft, ImgTop, ImgRight, ImgBottom);
				boolean flGraphClick = (Box.GraphClickMap != null && Box.GraphClickMap.length()>0);

				// When right or bottom is -1 after stretching, only left and top are written, so
				// the image keeps its natural size.
				if (ImgRight.dblValue() != -1  &&  ImgBottom.dblValue() != -1) {
						html="<img style=\"position:absolute;left:"+df.format(ImgLeft.dblValue()/DivFactor)+UMstr+";top:"+df.format(ImgTop.dblValue()/DivFactor)+UMstr+";width:"+df.format(((double)(ImgRight.dblValue()-ImgLeft.dblValue())/DivFactor)+0.16f)+UMstr+";height:"+df.format(((double)(ImgBottom.dblValue()-ImgTop.dblValue())/DivFactor)+0.16f)+UMstr+((flGraphClick)?";border:none":"")+"\""+
											" src=\""	+ImgPath+"\""+" alt=\""+((Box.ToolTip.length() > 0) ? HTMLEncode(Box.ToolTip) : "")+"\""+
											( flGraphClick? (" usemap=\"#"+Box.GetHTMLName()+"\""): "")+
											">";
				} else {
					html="<img style=\"position:absolute;left:"+df.format(ImgLeft.dblValue()/DivFactor)+UMstr+";top:"+df.format(ImgTop.dblValue()/DivFactor)+UMstr+((flGraphClick)?";border:none":"")+"\""+
										" src=\""+ImgPath+"\""+" alt=\""+((Box.ToolTip.length() > 0) ? HTMLEncode(Box.ToolTip) : "")+"\""+
										( flGraphClick? (" usemap=\"#"+Box.GetHTMLName()+"\""): "")+
										">";
				}
				
				WriteHTML(html);

				// The click map markup follows the img that refers to it through usemap with the
				// box HTML name.
				if (flGraphClick){
					WriteHTML(Glb.HTMLEncode(Box.GraphClickMap,true,true));
				}
			}
		} else {
			// A box without an image still gets tsubmit.gif stretched over its whole area when its
			// section has flag 16777216 and the box has flag T or A.
			if (Box.ParentSect != null  &&  Box.ParentSect.GetFlag(16777216)  &&  (Box.GetFlag(33554432) || Box.GetFlag(8388608))) {
				html="<img style=\"position:absolute;left:0"+UMstr+";top:0"+UMstr+";width:"+df.format(((float)r.width /DivFactor)+0.16f)+UMstr+";height:"+df.format(((float)r.height /DivFactor)+0.16f)+UMstr+"\" src=\"images/tsubmit.gif\" alt=\""+((Box.ToolTip.length() > 0) ? HTMLEncode(Box.ToolTip) : "")+"\">";
				WriteHTML(html);
			}
		}

		for (int sp=0; sp <Box.Spans.size(); sp++) {
			ARptSpan span=(ARptSpan)Box.Spans.get(sp);
			// Only spans with flag 268435456 are written. Spans with empty text are written only
			// when they also carry flag 536870912, the form-field branch below.
			if (span != null  &&  span.GetFlag(268435456)   &&  (span.Text.length()!=0 || span.GetFlag(536870912))){  

	  		String URL = "";
	  		// A hyperlink style makes the span tooltip the link target. Otherwise the span tooltip
	  		// replaces ToolTip, which then also applies to later spans and to the image input
	  		// written after the loop.
	  		if ((Parent.VisualStyleList.Flags(span.VisAttrIdx) & 0x200000) != 0)
          URL = span.ToolTip;
  		  else {
					if (span.ToolTip.length() > 0)
						ToolTip = "title=\"" + HTMLEncode(span.ToolTip) + "\" ";
				}

	  		String SpanAlternateBackColor="";
				// Spans repeat the even-row rule but compare only the plain colour, so they never
				// get gradients or opacity.
				if (Box.ParentSect != null  &&  Box.ParentSect.ParentSection.SectType == 4  &&  Box.ParentSect.DSEPosition%2 == 0 ) { 
					if (Parent.VisualStyleList.Color(span.VisAttrIdx,5) != Parent.VisualStyleList.Color(span.VisAttrIdx,4)) {
						int BackCol = Parent.VisualStyleList.Color(span.VisAttrIdx,5);
						if (BackCol!=-1) {
							SpanAlternateBackColor = "background-color:#"+((BackCol&0xFF)<0x10?"0":"")+Integer.toHexString(BackCol&0xFF)+((BackCol&0xFF00)>>8<0x10?"0":"")+Integer.toHexString((BackCol&0xFF00)>>8)+((BackCol&0xFF0000)>>16<0x10?"0":"")+Integer.toHexString((BackCol&0xFF0000)>>16)+";";
						} else SpanAlternateBackColor="";
					}
				}

	  		ArrayList ValList=span.ValueList;
				// A span without its own value list falls back to its parent span's list; the
				// later branches read ValList through this fallback.
				if (ValList == null) ValList = span.ParentRptSpan.ValueList;
			  
				if (span.MimeType.length() > 0 ) {
          // Check for image or text MIME type and load them into page
  		  	String MimeType = span.MimeType;
  		  	// Only the major type counts: image/png becomes image.
  		  	if (MimeType.indexOf('/') != -1 ) MimeType = MimeType.substring(0, MimeType.indexOf('/'));

  		  	// Image and text content is embedded only when the span is not hyperlink-styled; every
  		  	// other MIME case becomes a link to the document.
  		  	if (((Parent.VisualStyleList.Flags(span.VisAttrIdx) & 0x200000) == 0)  &&  (MimeType.equals("image") || MimeType.equals("text") )	 ) {
							if (MimeType.equals("image")) {
								String ImgPath = CBook.AdaptWebFileName(span.Text);

          	 		// Same bounds and stretching as box images, but using the span's stretch mode
          	 		// and the span text as the image path.
          	 		IDVariant ImgLeft = new IDVariant(LeftPadding.intValue(), 2);
								IDVariant ImgRight = new IDVariant(r.width - RightPadding.intValue(), 2);
								IDVariant ImgTop = new IDVariant(TopPadding.intValue(), 2);
								IDVariant ImgBottom = new IDVariant(r.height - BottomPadding.intValue(), 2);
								HandleStretch(span.GetStretch(this), Box, null, Glb.ToAbsolutePath(MainFrm,ImgPath), r.x, r.y, r.x+r.width, r.y+r.height, ImgLeft, ImgTop, ImgRight, ImgBottom);																		
								
								if ( ImgRight.dblValue() != -1  &&  ImgBottom.dblValue() != -1) {
										html="<img style=\"position:absolute;left:"+df.format(ImgLeft.dblValue()/DivFactor)+UMstr+";top:"+df.format(ImgTop.dblValue()/DivFactor)+UMstr+";width:"+df.format((ImgRight.dblValue()-ImgLeft.dblValue())/DivFactor)+UMstr+";height:"+df.format((ImgBottom.dblValue()-ImgTop.dblValue())/DivFactor)+UMstr+"\""+ToolTip+"src=\""+HTMLEncode(span.Text)+"\""+" alt=\"\">";
								} else {
									html="<img style=\"position:absolute;left:"+df.format(ImgLeft.dblValue()/DivFactor)+UMstr+";top:"+df.format(ImgTop.dblValue()/DivFactor)+UMstr+"\""+ToolTip+"src=\""+HTMLEncode(span.Text)+"\""+" alt=\"\">";
								}
							} else {
								String val = span.Text;
								// A mask of = writes the text as it is; any other mask
								// HTML-encodes it, using the CRLF variant for line breaks.
								if (!Parent.VisualStyleList.Mask(span.VisAttrIdx).equals("=")) { 
									val=HTMLEncode(span.Text,true);  
								}
								html=(PField.EncodeMultiLineSpaces(val));
							}
							WriteHTML(html);

  		  	} else {
  		  		// Link al documento
							String text = MainFrm.RTCObj.GetConst("2CF05E47-C7D3-4ab9-BE4C-D3B337E336D0","Click per aprire il documento",true);
							// ValidType 1 opens the link in the same window; otherwise it uses a
							// target named new. Without a span tooltip, the localized caption from
							// RTCObj is the link text.
							html = "<a href=\""+HTMLEncode(span.Text)+"\""+((ValidType==1)?"":" target=new")+">"+HTMLEncode(span.ToolTip.length() == 0 ? text : span.ToolTip) + "</a>";
  		  		WriteHTML(html);
  		  	}
				} else {
     			String SpanImg = "";
					// The value list image is looked up only when ValueSourceIdx is not -1 and
					// style flag 0x80000 is set. In that case ValList must be non-null and contain
					// that index; a null item there has no image.
					if (span.ValueSourceIdx != -1  &&  (Parent.VisualStyleList.Flags(span.VisAttrIdx) & 0x80000) != 0	) {
						if (ValList.get(span.ValueSourceIdx) != null && ((CRptSpanValItem)ValList.get(span.ValueSourceIdx)).ImagePath.length() > 0) {
							SpanImg = "<img align=absmiddle src=\"" + HTMLEncode(CBook.AdaptWebFileName(((CRptSpanValItem)ValList.get(span.ValueSourceIdx)).ImagePath)) + "\" alt=\"\"> ";
						}
					}
  					  				
				  	if (span.GetFlag(536870912)){
				  		
				  		int CtrlType = -1;
			    		boolean Rendered = false;

			    		// Choice controls need a non-empty value list: control type 5 gives radio
			    		// buttons, 4 a checkbox, and 3 or 1 a select. Anything else falls through
			    		// to a text field.
			    		if (ValList!=null && ValList.size()>0) {
			    			CtrlType = Parent.VisualStyleList.ControlType(span.VisAttrIdx);
		    				if (CtrlType == 5) {
		    					RenderOption(span,SecAlternateBackColor,df);
		    					Rendered = true;
		    				}
		    				else if (CtrlType == 4) {
		    					RenderCheck(span,SecAlternateBackColor,df);
		    					Rendered = true;
		    				}
		    				else if (CtrlType == 3 || CtrlType == 1) {
		    					RenderCombo(span,SecAlternateBackColor,df);
		    					Rendered = true;
		    				}
		    			}
			    					    		
			    		if (!Rendered) {		    		
					    	// More than one row uses a textarea, whose text is written after the
					    	// attributes. A single row puts the value inside the input tag at
					    	// once.
					    	if ( NumRows > 1  ) {
					    		WriteHTML("<textarea");
									if  (ValidType == 1) {
										WriteHTML(" rows=1 cols=1");
    							}
					    	} else {
					    		String val = span.Text;
									if (!Parent.VisualStyleList.Mask(span.VisAttrIdx).equals("=")) { 
										val=HTMLEncode(span.Text);  
									}
									html="<input value=\""+PField.EncodeMultiLineSpaces(val)+"\""; 
									WriteHTML(html);
					    	}
					    	
			    	  // The field name is F, FrIndex, the box HTML name, S and SpanID. The
			    	  // calendar script below addresses the field by the same name, so both must
			    	  // change together.
			    	  html=" name=F"+Parent.FrIndex+Box.GetHTMLName()+"S"+span.ParentRptSpan.SpanID +" " + ToolTip + "class=VSV"+span.VisAttrIdx+" style=\"padding-top:0"+UMstr+";padding-left:"+df.format((float)Padding/DivFactor)+UMstr+";"+SecAlternateBackColor+"left:0"+UMstr+";top:0"+UMstr+";width:"+df.format((float)r.width /DivFactor)+UMstr+";height:"+df.format((float)r.height /DivFactor)+UMstr+((NumRows>1)?";overflow:auto":"")+"\"";
							WriteHTML(html);
							
							// maxlength solo se il numero massimo di caratteri non e' 0
							// e lo span non ha una lista valori
							if (span.MaxLen > 0 && span.ParentRptSpan.ValueList.size() == 0 && (NumRows <=1 )) {
							  html = " maxlength=" + span.MaxLen;
							  WriteHTML(html);
							}
							
		      		if (span.GetFlag(1073741824)) {
	  						// With RDStatus 0, any change submits the form at once; otherwise the
	  						// field is only tagged isactive.
	  						if (MainFrm.RDStatus==0)	WriteHTML(" onchange=\"SubmitForm();this.form.submit();\"");
	  						else  WriteHTML(" isactive=\"\"");
	  					}
							
                            String sText=span.Text;
                            IDVariant vText=new IDVariant();
                            IDVariant vMask=new IDVariant();
                            IDVariant vMaskType=new IDVariant();
				            String msk = Parent.VisualStyleList.Mask(span.VisAttrIdx);  
                            // A real mask lets GetClientMask produce the client-side text and
                            // mask. A non-empty mask adds focus, blur and keydown handlers that
                            // pass the mask and its type to the page scripts.
                            if (!msk.equals("=")) {
                               span.GetClientMask(vText,vMask,span.Value,msk,span.Text,vMaskType);	
                               sText=vText.stringValue();
  		             		
				 		 		if (vMask.stringValue().length()>0) {
	 		     	   		WriteHTML(" onblur=\"umc(event)\" onfocus=\"mc('"+vMask		+"','"+vMaskType+"', event)\" onkeydown=\"return hk(event)\"");
								}
							 }
				 			
					    	// The textarea body is HTML-encoded unless the mask is =, matching how
					    	// the single-row value is treated.
					    	if (NumRows>1) {
					    		if (msk.equals("=")) {
					    			html = ">"+PField.EncodeMultiLineSpaces(sText)+"</textarea>";
					    		}
					    		else {
					    			html = ">"+PField.EncodeMultiLineSpaces(HTMLEncode(sText))+"</textarea>";
					    		}

					    		WriteHTML(html);
					    	} else {
					    		WriteHTML(">");
  					// Disegno il button solo se e' DATE o DATETIME
					    		if ( span.ParentRptSpan.DataType == 8 || span.ParentRptSpan.DataType == 6) {
					    			// The 11-point calendar icon sits one output unit in from the
					    			// left when the box is right-aligned. Otherwise it sits its
					    			// own width plus one unit in from the right, and it is centred
					    			// vertically.
					    			int l = (BoxAlign == 4 ?  (int)DivFactor : (int)((float)r.width - FromPointsToPhysical(11.0F) - DivFactor));
					    			int t = (r.height - FromPointsToPhysical(11.0F)) / 2;
					    			WriteHTML("<span id=SA"+Parent.FrIndex+Box.GetHTMLName()+"S"+span.ParentRptSpan.SpanID+" style=\"position:absolute;overflow:hidden;left:"+df.format((float)l/DivFactor)+UMstr+";top:"+df.format((float)t/DivFactor)+UMstr+"\">");		  
					    			// The calendar uses the client mask when there is one, else
					    			// the default date mask from the parameters.
					    			WriteHTML("<a href=\"javascript:ShowCalendar(document.theform.F"+Parent.FrIndex+Box.GetHTMLName()+"S"+span.ParentRptSpan.SpanID+", '"+(vMask.stringValue().length() == 0 ? MainFrm.ParamsObj().DefaultDateMask : vMask.stringValue())+"')\">");
					    			WriteHTML("<img style=\"border:none\" src=\"images/aeda.gif\" alt=\"\">");
					    			WriteHTML("</a>");
					    			WriteHTML("</span>");
					    		}	 
					    	}	 
			    		}
				  } else {
				  	 String val = span.Text;
             if (!Parent.VisualStyleList.Mask(span.VisAttrIdx).equals("=")) {							
						  val=HTMLEncode(span.Text,true);  
             }
	 				 // Read-only spans become a styled span, optionally wrapped in a link and
	 				 // preceded by the value-list image.
	 				 html="<span "+ToolTip+"class=VSV"+span.VisAttrIdx
				  +  (SpanAlternateBackColor.length() == 0 ? "" : " style=\""+SpanAlternateBackColor+"\"" )
				  +">" 
				  +(URL.length() == 0 ? "" : "<a href=\""+HTMLEncode(URL)+"\">")
				  +SpanImg+PField.EncodeMultiLineSpaces(val)
				  +(URL.length() == 0 ? "" : "</a>")
				  +"</span>";
				  
				   	WriteHTML(html);
				  }
				}//End Mimetype					
			}//if (span.GetFlag
    }//EndFor
    
    // Input immagine per i box con stile hyperlink
		if (Box.ParentRptBox != null &&	(Parent.VisualStyleList.Flags(Box.VisAttrIdx) & 0x200000) != 0) {	
			// A hyperlink-styled box gets an image submit input named after the box and covering
			// all of it, carrying the last tooltip set above.
			html=	"<input type=image name=F"+Parent.FrIndex+Box.GetHTMLName()+" style=\"position:absolute;left:0mm;top:0mm;width:"+df.format((float)r.width /DivFactor)+UMstr+";height:"+df.format((float)r.height /DivFactor)+UMstr+"\" src=\"images/tsubmit.gif\" "+ToolTip+">";
			WriteHTML(html);
		}
		
		// The base printing runs while this box's div is still open.
		super.PrintBox(Box); 
	}
	
	public void PrintBoxEnd(ARptBox Box) {
		// Closes the div PrintBox opened; without this call, following boxes would nest inside it.
		WriteHTML("</div>");
	}
	
	public boolean ProcessRequest(WebEntryPoint w,boolean flData){
		if (PrintingPage != null) {
			// Master boxes are asked first, then section boxes in list order, and the first box
			// returning true ends the search. With no page, the result is false.
			for (int b=0; b<PrintingPage.MastroBoxes.size(); b++) {
				ARptBox box=(ARptBox)PrintingPage.MastroBoxes.get(b);
				if (box.ProcessRequest(w,Parent,flData)) return true;
			}
	
			for (ListIterator pos = PrintingPage.Sections.listIterator();  pos.hasNext(); ) {
				ASection sec=(ASection)pos.next();	

				for (int b=0; b<sec.BoxList.size(); b++) {
					ARptBox box=(ARptBox)sec.BoxList.get(b);
					if (box.ProcessRequest(w,Parent,flData)) return true;
				}
			}
		}	
		return false;
	}

	public Dimension GetPageSize(){
		// Wraps the Width and Height fields, which start at 0.
		return (new Dimension(Width,Height));
	}
	
	public String HTMLEncode(String s){
    return HTMLEncode(s, false);
  }

	public String HTMLEncode(String s, boolean flCRLF){
    return Glb.HTMLEncode(s, flCRLF);
  }

	void RenderCombo(ARptSpan span, String BackColor, DecimalFormat df) {
		CRect r=new CRect(span.Parent.GetRect());

		// These locals shadow the unit fields, so combos derive their units from Parent.UM
		// themselves.
		String UMstr = "";
		int DivFactor;
		double MaxIEHeight;
		if (Parent.UM == 1) {
			DivFactor = 100;
			UMstr = "mm";
			MaxIEHeight = 500;
		} else {
			DivFactor = 1000;
			UMstr ="in";
			MaxIEHeight = 200;
		}
		String html;
		// A box taller than MaxIEHeight (5.00mm or 0.200in), or BrowserClass 2, wraps the select
		// in a div 0.4 units smaller and caps the select height. Height 800 in mm mode gives a
		// 7.60mm div and a 5.00mm select.
		if ( r.height > MaxIEHeight || BrowserClass == 2 ) {
			String html1 ="<div class=VSV"+span.VisAttrIdx+" style=\""+BackColor+"left:0"+UMstr+";top:0"+UMstr+";width:"+df.format((double)r.width /DivFactor-0.4)+UMstr+";height:"+df.format((double)r.height /DivFactor-0.4)+UMstr+"\">";
			WriteHTML(html1);
			html1="<select name=F"+Parent.FrIndex+span.Parent.GetHTMLName()+"S"+span.ParentRptSpan.SpanID +" class=VSV"+span.VisAttrIdx+" style=\""+BackColor+"left:0"+UMstr+";top:0"+UMstr+";width:"+df.format((double)r.width /DivFactor)+UMstr+";height:"+df.format((MaxIEHeight)/DivFactor)+UMstr+"\">";
			WriteHTML(html1);
		} else {
	  	html="<select name=F"+Parent.FrIndex+span.Parent.GetHTMLName()+"S"+span.ParentRptSpan.SpanID +" class=VSV"+span.VisAttrIdx+" style=\""+BackColor+"left:0"+UMstr+";top:0"+UMstr+";width:"+df.format((double)r.width /DivFactor)+UMstr+";height:"+df.format((double)r.height /DivFactor)+UMstr+"\">";
			WriteHTML(html);
		}
			ArrayList ValList = span.ValueList;
			if (ValList == null) ValList = span.ParentRptSpan.ValueList;
			for (int val=0; val < ValList.size(); val++) {
				CRptSpanValItem ValItem = (CRptSpanValItem)ValList.get(val);
				// The option at ValueSourceIdx is preselected; an index of -1 selects none.
				html="<option value=\"" + HTMLEncode(ValItem.Value.stringValue()) + "\"" + (val == span.ValueSourceIdx ? " selected" : "") + ">" + HTMLEncode(ValItem.Name);
				WriteHTML(html);
			}
			WriteHTML("</select>");
			if ( r.height > MaxIEHeight || BrowserClass == 2 ) {
				WriteHTML("</div>");
			}
	}
	
	void RenderOption(ARptSpan span, String BackColor, DecimalFormat df) {
		CRect r=new CRect(span.Parent.GetRect());
 		String UMstr="";
		int DivFactor;
		if (Parent.UM==1) {
			DivFactor=100;
	  	UMstr="mm";
		} else {
			DivFactor=1000;
	  	UMstr="in";
		}
	  String html="<span class=VSV"+span.VisAttrIdx+" style=\"padding:0px;"+BackColor+"left:0"+UMstr+";top:0"+UMstr+";width:"+df.format((double)r.width /DivFactor)+UMstr+";height:"+df.format((double)r.height /DivFactor)+UMstr+"\">";
		WriteHTML(html);
		ArrayList ValList=span.ValueList;
		if (ValList == null) ValList = span.ParentRptSpan.ValueList;
		// Calcolo quante righe posso mettere nel Box
		int NumRows = r.height / span.Parent.ParentRptBox.FontHeight;
		for (int val=0; val < ValList.size(); val++) {
			CRptSpanValItem ValItem = (CRptSpanValItem)ValList.get(val);
			String TooltipStr = "";
	  	// Style flag 0x40000 shows each item's description as its tooltip.
	  	if ((Parent.VisualStyleList.Flags(span.VisAttrIdx) & 0x40000) != 0) {
				TooltipStr = " title=\""+HTMLEncode(ValItem.Description)+"\"";
			}
  		// A radio is checked when its value equals the span value.
  		html="<input type=\"radio\" value=\""+HTMLEncode(ValItem.Value.stringValue())+"\" name=F"+Parent.FrIndex+span.Parent.GetHTMLName()+"S"+span.ParentRptSpan.SpanID
  		+ (ValItem.Value.equals(span.Value) ? " checked" : "")
  		+ TooltipStr+">"
  		+	"<span style=\"position:relative;top:-2px;\"" +TooltipStr+">"
  		+ HTMLEncode(ValItem.Name) +"&nbsp;</span>"
  		+ ((NumRows>1) ? "<BR>" : "");
  		WriteHTML(html);
		}
		WriteHTML("</span>");
	}
	
	void RenderCheck(ARptSpan span, String BackColor, DecimalFormat df) {
		CRect r=new CRect(span.Parent.GetRect());
		String UMstr = "";
		int DivFactor;
		double MaxIEHeight;

		if (Parent.UM == 1) {
			DivFactor = 100;
			UMstr = "mm";
			MaxIEHeight = 500;
		} else {
			DivFactor = 1000;
			UMstr ="in";
			MaxIEHeight = 200;
		}

		String html;
		if (  r.height > MaxIEHeight || BrowserClass == 2 ) {
			String html1 ="<div class=VSV"+span.VisAttrIdx+" style=\""+BackColor+"left:0"+UMstr+";top:0"+UMstr+";width:"+((double)r.width /DivFactor-0.4)+UMstr+";height:"+((double)r.height /DivFactor-0.4)+UMstr+"\">";
			WriteHTML(html1);
			// With BrowserClass 2 the checkbox is shifted to -1 on both axes, and its height uses
			// MaxIEHeight.
			html1 = "<input type=\"checkbox\" name=F"+Parent.FrIndex+span.Parent.GetHTMLName()+"S"+span.ParentRptSpan.SpanID +" style=\"position:absolute;border:0px;background-color:transparent;left:"+((BrowserClass == 2)? -1 : 0)+UMstr+";top:"+((BrowserClass == 2)? -1 : 0)+UMstr+";width:"+((double)r.width /DivFactor)+UMstr+";height:"+((MaxIEHeight)/DivFactor)+UMstr+"\"";
			WriteHTML(html1);

		} else {
	  	html = "<input type=\"checkbox\" name=F"+Parent.FrIndex+span.Parent.GetHTMLName()+"S"+span.ParentRptSpan.SpanID +" class=VSV"+span.VisAttrIdx+" style=\""+BackColor+"left:0"+UMstr+";top:0"+UMstr+";width:"+((double)r.width /DivFactor)+UMstr+";height:"+((double)r.height /DivFactor)+UMstr+"\"";
			WriteHTML(html);
		}

		// ValueSourceIdx indexes the value list elsewhere, so 0 here means the first item is
		// current.
		if (span.ValueSourceIdx == 0){
			WriteHTML(" checked");  
		}

    // The tooltip is written only when it is non-empty and style flag 0x40000 is set, before the
    // tag is closed.
    if (span.ToolTip.length()>0) {
    	if ((Parent.VisualStyleList.Flags(span.VisAttrIdx) & 0x40000) != 0) {
    		html = " title=\""+HTMLEncode(span.ToolTip)+"\"";
				WriteHTML(html);
	    }
	 	}
		WriteHTML(">");
		if ( r.height > MaxIEHeight || BrowserClass == 2 ) {
			WriteHTML("</div>");
		}
	}

	void WriteHTML(String html) {
		if (RespWriter != null)
			RespWriter.print(html);
		else
		HTMLBuffer.append(html);
	}
}
