package com.melretor.idre.pdf;

import com.melretor.idre.CFloatRect;
import com.melretor.idre.pdf.images.Bitmap;
import com.melretor.idre.pdf.images.Gif;
import com.melretor.idre.pdf.images.Jpeg;
import com.melretor.idre.pdf.images.PdfImage;
import com.melretor.idre.pdf.images.Png;
import com.melretor.idre.pdf.images.Tiff;
import com.melretor.idre.pdf.images.Wmf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.SimpleTimeZone;

import javax.imageio.ImageIO;

/**
 * Builds a PDF in memory as a flat list of numbered objects, then writes header, body,
 * cross-reference table and trailer in one pass on Save. Drawing calls act on the current page and
 * its current graphic state, so pages must be added before drawing on them.
 */
public final class PdfDocument implements Serializable {
	
	
	// Some common page sizes, in points
	public static final CDblSize PAGE_LETTER = new CDblSize(612,792);
	public static final CDblSize PAGE_LEGAL = new CDblSize(612,1008);
	public static final CDblSize PAGE_A0 = new CDblSize(2380,3368);
	public static final CDblSize PAGE_A1 = new CDblSize(1684,2380);
	public static final CDblSize PAGE_A2 = new CDblSize(1190,1684);
	public static final CDblSize PAGE_A3 = new CDblSize(842,1190);
	public static final CDblSize PAGE_A4 = new CDblSize(595,842);
	public static final CDblSize PAGE_A5 = new CDblSize(421,595);
	public static final CDblSize PAGE_B0 = new CDblSize(2836,4008);
	public static final CDblSize PAGE_B1 = new CDblSize(2004,2836);
	public static final CDblSize PAGE_B2 = new CDblSize(1418,2004);
	public static final CDblSize PAGE_B3 = new CDblSize(1002,1418);
	public static final CDblSize PAGE_B4 = new CDblSize(709,1002);
	public static final CDblSize PAGE_B5 = new CDblSize(501,709);
	public static final CDblSize PAGE_11X17 = new CDblSize(792,1224);


	/**
	 * This returns a copy of the size passed in with width and height swapped; the size passed in,
	 * e.g. one of the shared constants above, is left as it is. For example, a 595 x 842 size
	 * gives 842 x 595.
	 */
	public static final CDblSize LANDSCAPE(CDblSize Src) {  // returns the source size turned in landscape orientation
		Src = new CDblSize(Src.cx, Src.cy);
		double temp = Src.cx;
		Src.cx = Src.cy;
		Src.cy = temp;
		return(Src);
	}

	

	
	// Strings to use with SetPreference
	public static final String VP_HIDETOOLBAR = "/HideToolbar";    
	public static final String VP_HIDEMENUBAR = "/HideMenubar"; 
	public static final String VP_FITWINDOW = "/FitWindow";      
	public static final String VP_CENTERWINDOW = "/CenterWindow";  


	// Strings to use to set document information
	public static final String DI_TITLE = "/Title";
	public static final String DI_AUTHOR = "/Author";
	public static final String DI_SUBJECT = "/Subject";
	public static final String DI_KEYWORDS = "/Keywords";
	public static final String DI_CREATOR = "/Creator";
	public static final String DI_PRODUCER = "/Producer";
	



    public static final String CR = "\n"; // End of line

	public static final int CR_LEN = CR.length();
	
    public PdfDictionary CurrPage;
	public PdfFont CurrFont;
	public double  CurrFontHeight;

	public PdfGraphics CurrGraphState;

	LinkedList ExtGRStates = new LinkedList();  // Map user-defined alpha values to ExtGState objects

	
	public PdfDictionary DocCatalog;
	public PdfDictionary DocOutlines;
	PdfDictionary LastOutlineObj;
	public PdfDictionary DocInfo;
	public PdfDictionary Trailer = new PdfDictionary();
	public PdfDictionary DocPages;
	public float         Version;  


	private long LastXREFPos;

	
	private int LastID;

	
	private LinkedList Children = new LinkedList();
	
	private HashMap AddedImages = new HashMap();  // images already added to the document


	public PdfDocument() {
		Version        = 1.3f;  
		LastXREFPos    = -1;
		CurrPage       = null;
		CurrFont       = null;
		CurrFontHeight = -1;
		CurrGraphState = null;
		LastID         = 0;    

		DocOutlines    = null;
		LastOutlineObj = null;

		//+++  Initialization:
		
		// 1.  Create the document catalog
		DocCatalog = new PdfDictionary();
		AddChild(DocCatalog);

		// 2.  Create the document pages node and make it child of the document catalog
		DocPages = new PdfDictionary();
		AddChild(DocPages);
		DocPages.Add("/Type","/Pages");

		PdfArray kids = new PdfArray();
		kids.Doc = this;
		DocPages.Add("/Kids",kids);
		DocPages.Add("/Count",0);

		DocCatalog.Add("/Type","/Catalog");
		DocCatalog.Add("/Pages",DocPages,true);
		DocCatalog.Add("/PageMode","/UseNone");

		// 3.  Create the info node
		DocInfo = new PdfDictionary();
		AddChild(DocInfo);

		// 4.  Create the file trailer
		Trailer.Add("/Info",DocInfo,true);  
	}



	/**
	 * IDs are given out in order starting at 1, and Children keeps that same order. WriteXref
	 * depends on this, because it writes one entry per child in list order and assumes entry n
	 * belongs to object n. Objects must be added only through this method.
	 */
	public void AddChild(PdfObject NewObj) {
		NewObj.ID = ++LastID;
		NewObj.Doc = this;
		Children.add(NewObj);
	}

    /**
     * Gets the pdf object with the given ID. 
     * @param ID
     * @return PdfObject with id.
     */
    public PdfObject GetObjectByID(int ID) {
		for (ListIterator pos = Children.listIterator(); pos.hasNext();) {
			PdfObject o = (PdfObject)pos.next();
			if (o.ID == ID) return o;
		}
		return null;
	}



    /**
     * Saves PDF to file. 
     * @param FileName
     * @return The success value.
     */
    public int Save(String FileName) {

		//+++  Add creation time
		SimpleDateFormat sdf = new SimpleDateFormat("'D:'yyyyMMddHHmmss");
		String DateTime = sdf.format(new Date(System.currentTimeMillis()));

		DecimalFormat df = new DecimalFormat("00");
		// The raw offset is in milliseconds and is written as +HH'mm. For example, 19800000 ms
		// gives 19800 s, 5 hours and 1800 s, so the result is "+05'30". A zero offset is not
		// greater than 0, so it comes out as "-00'00". Daylight saving time is not included.
		String Locale = (SimpleTimeZone.getDefault().getRawOffset()>0?"+":"-")+
						df.format(Math.abs(SimpleTimeZone.getDefault().getRawOffset() / 1000) / 3600 ) +"'"+
						df.format(Math.abs(SimpleTimeZone.getDefault().getRawOffset() / 1000) % 3600 / 60 );
		
		DocInfo.Add("/CreationDate","("+DateTime+Locale+")");

		//+++  Add end of root object of outlines (if exists)


		if (DocOutlines!=null && LastOutlineObj!=null) DocOutlines.Add("/Last",LastOutlineObj,true);

		//+++ Create file
		try {
			//+++  Format the objects
			for (ListIterator pos = Children.listIterator(); pos.hasNext();) {

				PdfObject obj = (PdfObject)pos.next();
				obj.FormatObject();
			}
			
			FileOutputStream ar = new FileOutputStream(new File(FileName));
          
			//+++  Write header
			WriteHeader(ar);

			//+++  Write body
			for (ListIterator pos = Children.listIterator(); pos.hasNext();) {

				PdfObject obj = (PdfObject)pos.next();
				obj.Save(ar);
			}

			//+++  Write xref
			WriteXref(ar);

			//+++  Write trailer
			WriteTrailer(ar);
          
			ar.close();
			ar = null;

          
		} catch (IOException e) {
			System.err.println("[PdfDocument::Save] File error");
			e.printStackTrace(System.err);
			return(1);
		} catch (Exception e) {
			System.err.println("[PdfDocument::Save] Generic error");
			e.printStackTrace(System.err);
			return(2);
		}
		

		return(0);
	}



	/**
	 * The version is printed from a float, so 1.3f gives "%PDF-1.3".
	 */
	public void WriteHeader(FileOutputStream ar) throws IOException
	{
		// Header
		ar.write(("%PDF-"+Version+CR).getBytes());
		
		// Binary comment
		ar.write('%');
		ar.write(226);
		ar.write(227);
		ar.write(207);
		ar.write(211);
		ar.write(CR.getBytes());
	}



	/**
	 * The offset taken here is the byte position where "xref" starts, and WriteTrailer writes it
	 * after startxref. It must be read before anything is written to the table.
	 */
	public void WriteXref(FileOutputStream ar) throws IOException
	{
		ar.flush();
		LastXREFPos = ar.getChannel().position();

		ar.write((new String("xref"+CR)).getBytes());
		// The subsection covers objects 0 to LastID. Entry 0 is the required free entry, so there
		// are LastID+1 entries, which matches /Size in the trailer.
		ar.write((new String("0 " + (LastID+1) + CR)).getBytes());
		// Every entry is exactly 20 bytes, including the two-character CRLF line end. A ten-digit
		// offset plus the generation plus the flag makes up that fixed width, so this layout has
		// to stay as it is.
		ar.write(("0000000000 65536 f\r\n").getBytes());

		DecimalFormat df = new DecimalFormat("0000000000");
		
		// Each entry uses the PosOnFile recorded for its object. This only works after the body
		// has been written, which is why Save calls this method after the body loop.
		for (ListIterator pos = Children.listIterator(); pos.hasNext();) {

			PdfObject obj = (PdfObject)pos.next();
			ar.write((new String(df.format(obj.PosOnFile)+" 00000 n\r\n")).getBytes());
		}
	}


	public void WriteTrailer(FileOutputStream ar) throws IOException
	{
		// This counts the free entry 0 as well as objects 1..LastID.
		Trailer.Add("/Size",(int)LastID+1);
		Trailer.Add("/Root", DocCatalog.GetIndirectRef());

		//+++ Trailer
		ar.write("trailer\n".getBytes());
		Trailer.FormatObject();
		ar.write(Trailer.Data,0,Trailer.DataSize);

		ar.write(("\nstartxref\n"+LastXREFPos+"\n").getBytes());
		ar.write("%%EOF\n".getBytes());
	}





	// Sets the preference for viewer application

     /**
      * Sets the preference for viewer application. 
      * @param PrefID
      */
     public void SetPreference(String PrefID)
	 {
		 SetPreference(PrefID,true);
	 }



     /**
      * Sets the preference for viewer application.. 
      * @param PrefID
      * @param Value
      */
     public void SetPreference(String PrefID, boolean Value)
	 {
		PdfDictionary ViewPref = null;

		// The viewer preferences dictionary is created the first time it is needed and stored
		// directly inside the catalog, not as a separate numbered object.
		PdfCollectionElem el = DocCatalog.Get("/ViewerPreferences");  // Look if the elem already exists
		if (el==null) {
			ViewPref = new PdfDictionary();
			ViewPref.Doc = this;
			el = DocCatalog.Add("/ViewerPreferences",ViewPref);
		} else ViewPref = (PdfDictionary)el.Value;


		el = ViewPref.Get(PrefID);
		// An existing key is overwritten, so calling this again with the same PrefID changes the
		// value instead of adding a duplicate entry.
		if (el!=null) el.Value  = new String(Value ? "true" : "false");
		else ViewPref.Add(PrefID,(Value ? "true" : "false"));
	}



	//  Sets document information

     /**
      * Sets document information. 
      * @param InfoID
      * @param Value
      */
     public void SetDocumentInfo(String InfoID, String Value) {

		// Format the value...
		Value = "("+PdfObject.AdaptString(Value)+")";
		PdfCollectionElem el = DocInfo.Get(InfoID);
		if (el!=null) el.Value = Value;
		else DocInfo.Add(InfoID,Value);
	}



	//  Adds item to the resource collection of the specified page with the specified name.
	public PdfDictionary AddToResource(PdfDictionary Page, String DictName, String ResName) {
		return AddToResource(Page,DictName,ResName,null,true);
	}


	public PdfDictionary AddToResource(PdfDictionary Page, String DictName, String ResName, PdfObject ResObj) {
		return AddToResource(Page,DictName,ResName,ResObj,true);
	}


	/**
	 * When ResObj is null, DictName is treated as an array of names, as with /ProcSet. Otherwise
	 * it is a dictionary that maps ResName to ResObj. An entry that already exists must be of the
	 * matching kind, or the cast will fail. The method returns the page's /Resources dictionary.
	 */
	public PdfDictionary AddToResource(PdfDictionary Page, String DictName, String ResName, PdfObject ResObj, boolean flRef) {

		PdfDictionary Res = null;
		PdfArray ArrResObj = null;
		PdfDictionary DictResObj = null;

		PdfCollectionElem el = Page.Get("/Resources");
		if (el==null) {
			Res = new PdfDictionary();
			Res.Doc = this;
			Page.Add("/Resources",Res);
		} else Res = (PdfDictionary)el.Value;

		el = Res.Get(DictName);
		if (el==null) {
			if (ResObj!=null) {
				DictResObj = new PdfDictionary();
				DictResObj.Doc = this;
				Res.Add(DictName,DictResObj);
			} else {
				ArrResObj = new PdfArray();
				ArrResObj.Doc = this;
				Res.Add(DictName,ArrResObj);
			}
		} else {
			if (ResObj!=null) DictResObj = (PdfDictionary)el.Value;
			else ArrResObj = (PdfArray)el.Value;
		}

		if (ResObj!=null) DictResObj.Add(ResName,ResObj,flRef);
		else ArrResObj.Add(ResName);

		return(Res);
	}




     /**
      * Adds a new page to the PDF Document. 
      * @param PageSize
      * @return int
      */
     public int AddPage(CDblSize PageSize) {
		return AddPage(PageSize.cx, PageSize.cy);
	}

	
    /**
     * Adds a new page to the PDF Document. 
     * @param PageWidth
     * @param PageHeight
     * @return int
     */
    public int AddPage(double PageWidth, double PageHeight) {

		//+++ Create the new page
		CurrPage = new PdfDictionary();
		AddChild(CurrPage);

		//+++ Add dictionary parameters
		CurrPage.Add("/Type","/Page");
		CurrPage.Add("/Parent",DocPages,true);

		PdfArray mb = new PdfArray();
		mb.Doc = this;
		mb.Add(0,false);
		mb.Add(0,false);
		mb.Add((float)PageWidth,false);
		mb.Add((float)PageHeight,false);
		CurrPage.Add("/MediaBox",mb);

		PdfCollectionElem kidsel = DocPages.Get("/Kids");
		PdfCollectionElem nkids = DocPages.Get("/Count");
		// /Count has to be kept equal to the number of /Kids, so the two are updated together.
		nkids.Value = new Integer(((Integer)nkids.Value).intValue()+1);
		((PdfArray)kidsel.Value).Add(CurrPage,true);

		// Sets current graphic state to null
		CurrGraphState = null;

		return CurrPage.ID;
	}



	//+++  Font related methods ++++++++++++++++++++++++++++++++++++++

	//  Adds a font to the document by its base font name
	public int AddFont(String Font) {

		PdfFont fnt = GetFont(Font);
		if (fnt!=null) CurrFont = fnt;
		else {
			PdfFont NewObj = new PdfFont();
			NewObj.Init(Font);
			NewObj.AddToDoc(this,false);
			CurrFont=NewObj;
		}
		return CurrFont.ID;
	}


	//  Adds a font file to the document, optionally embedded
	
	public int AddFont(String FntPath, boolean Embedded) {

		// Create a font object
		PdfFont NewObj = new PdfFont();
		NewObj.Init(FntPath,Embedded);

		PdfFont fnt = GetFont(NewObj.BaseFont);
		if (fnt!=null) CurrFont = fnt;
		else {
			NewObj.AddToDoc(this,Embedded);
			CurrFont=NewObj;
		}
		
		return CurrFont.ID;
	}



	public int AddFont(PdfFont Fnt, boolean Embedded) {

		PdfFont fnt = GetFont(Fnt.BaseFont);
		if (fnt!=null) CurrFont = fnt;
		else {
			Fnt.AddToDoc(this,Embedded);
			CurrFont=Fnt;
		}

		return(CurrFont.ID);  
	}

	
	
	public PdfFont GetFont(String vBaseFont) {

		PdfObject po;
		
		for (ListIterator pos = Children.listIterator(); pos.hasNext();) {
			po = (PdfObject)pos.next();
			if (po instanceof PdfFont) {
				// The search is linear over all objects. The first font that matches is returned.
				if (((PdfFont)po).IsSameFont(vBaseFont)) return((PdfFont)po);
			}
		}

		return null;
	}


	//+++  End of font related methods +++++++++++++++++++++++++++++++++++



	//+++  ExtGStates methods  ++++++++++++++++++++++++++++++++++++++++++++

	
	public PdfDictionary GetExtGS(double Alpha) {

		PdfDictionary ext;
		
		for (ListIterator pos = ExtGRStates.listIterator(); pos.hasNext();) {
			ext = (PdfDictionary)pos.next();
			PdfCollectionElem el = ext.Get("/Type");

			// element type 3 holds a name, type 2 a float
			if (el!=null && el.Type==3) {
				if (el.stringValue().equals("/ExtGState")) {
					el = ext.Get("/ca");
					if (el!=null && el.Type==2) {
						// The stored /ca value is a float, so the double is narrowed to float
						// before the exact comparison. Otherwise 0.3 would never equal the stored
						// 0.3f.
						float fAlpha = (float)Alpha;
						if (el.floatValue()==fAlpha)  return(ext);
					}
				}
			}			
		}
		return null;
	}

	//+++  End of ExtGStates methods  +++++++++++++++++++++++++++++++++++

	 
	
	 /**
	  * Creates a new graphic state. 
	  * @return The PdfGraphic object.
	  */
	 public PdfGraphics NewGraphicState() {

		 // This returns null when there is no current page. Callers that store the result in
		 // CurrGraphState then have no state to draw into.
		 if (CurrPage==null) return(null);
		 
		 //+++ Simply add the object to the document
		 PdfGraphics gr = new PdfGraphics();
		 AddChild(gr);
		 gr.ParentPage = CurrPage;

		 //+++ Get the contents field of the current page and add the object
		 PdfArray cont = null;
		 PdfCollectionElem el = CurrPage.Get("/Contents");
		 if (el==null) {
			 cont = new PdfArray();
			 cont.Doc = this;
			 CurrPage.Add("/Contents",cont);
		 } else cont = (PdfArray)el.Value;
		 
		 // Each graphic state becomes one more content stream of the page, in the order they are
		 // created.
		 cont.Add(gr,true);

		 //+++  Insert the procedure set in the resources of the current page
		 AddToResource(CurrPage,"/ProcSet","/PDF");
		 
		 return(gr);
	 }

	
    /**
     * Adds a new image, on specified position in the current page.
     * @param ImgPath
     * @param x
     * @param y
     * @return int
     */
	public int AddImage(String ImgPath, double x, double y) {
		
		// -1 for width or height means "size from pixels", and -9999 means "leave the image's
		// Param as it is".
		return AddImage(ImgPath,x,y,-1,-1,-9999,null);
		
	}
	

    /**
     * Adds a new image, on specified position in the current page.
     * @param ImgPath
     * @param x
     * @param y
     * @param w
     * @return int
     */
    public int AddImage(String ImgPath, double x, double y, double w) {
		
		return AddImage(ImgPath,x,y,w,-1,-9999,null);
		
	}
	

    /**
     * Adds a new image, on specified position in the current page.
     * @param ImgPath
     * @param x
     * @param y
     * @param w
     * @param h
     * @return int
     */
    public int AddImage(String ImgPath, double x, double y, double w, double h) {
		
		return AddImage(ImgPath,x,y,w,h,-9999,null);

	}	
	
	
    /**
     * Adds a new image, on specified position in the current page.
     * @param ImgPath
     * @param x
     * @param y
     * @param w
     * @param h
     * @param Param
     * @return int
     */
    public int AddImage(String ImgPath, double x, double y, double w, double h, int Param) {
		
		return AddImage(ImgPath,x,y,w,h,Param,null);

	}	
	
	
    /**
     * Adds a new image, on specified position in the current page.
     * @param ImgPath
     * @param x
     * @param y
     * @param w
     * @param h
     * @param Param
     * @param ClipRect
     * @return int
     */
    public int AddImage(String ImgPath, double x, double y, double w, double h, int Param, CFloatRect ClipRect) {
		// Images are cached by the exact path string, so the same file is embedded only once.
		// Different spellings of the same path are treated as different images.
		PdfImage pdfim = (PdfImage)AddedImages.get(ImgPath); 
		if(pdfim==null) {
			FileInputStream in;
			try {
			    try {
			        in = new FileInputStream(new File(ImgPath));
			    }
			    catch (FileNotFoundException e){
			        in = new FileInputStream(new File("Images/"+ImgPath));
			    }
				BufferedInputStream bs = new BufferedInputStream(in);
			
				// The whole file is read into memory, with its size taken from the channel.
				int FileSize = (int)in.getChannel().size();
				byte[] pvData = new byte[FileSize];
				bs.read(pvData);
				bs.close();
				pdfim = AddImage(pvData,FileSize,Param);
				if(pdfim!=null) {
				    AddedImages.put(ImgPath,pdfim); 
				} else {
		            System.err.println("  [PdfDocument::AddImage] Image "+ImgPath+" not added");
				}
			} catch (FileNotFoundException e2) {
				System.err.println("[PdfDocument::AddImage] Exception while adding image " + ImgPath);
				// Only a file missing from both locations returns -1 at this point. A read error
				// leaves pdfim null, which returns -1 further down.
				return -1;
			} catch (IOException e3) {
				System.err.println("[PdfDocument::AddImage] Exception while reading image " + ImgPath);
			}
		}
		if(pdfim!=null)
		    return AddImage(pdfim,x,y,w,h,ClipRect);
		else
		    return -1;
	}
	




    /**
     * Creates an image object from the given image file data.
     * @param DataPixels
     * @param DataPixelsSize
     * @return PdfImage
     */
    public static PdfImage AddImage(byte[] DataPixels, int DataPixelsSize) {
		return AddImage(DataPixels,DataPixelsSize,-9999);
	}

    /**
     * Creates an image object from the given image file data.
     * @param DataPixels
     * @param DataPixelsSize
     * @param Param
     * @return PdfImage
     */
    public static PdfImage AddImage(byte[] DataPixels, int DataPixelsSize, int Param) {

		PdfImage ImgData = null;
		
		// The format is chosen from the file's leading signature bytes. Data with no known
		// signature returns null.
		if (DataPixels[0]=='G' && DataPixels[1]=='I' && DataPixels[2]=='F') {
			
			ImgData = new Gif();
		} else if (DataPixels[0]==(byte)0xFF && DataPixels[1]==(byte)0xD8 ) {
	          
			ImgData = new Jpeg();
		} else if ( DataPixels[0]==(byte)0x89 && DataPixels[1]=='P' && DataPixels[2]=='N' && DataPixels[3]=='G') {
			// PNG Images:
			try {
			    // sometimes, they have transparency but JPG doesn't like it so we create an wrapper image for it with white instead of transparency
				// black alpha channel -> 0 -> transparent -> white
				BufferedImage img = ImageIO.read (new ByteArrayInputStream (DataPixels));
				// Any PNG that is not opaque is drawn over a white background, so transparent
				// areas become white.
				if(img.getColorModel().getTransparency()!=Transparency.OPAQUE) {
				    int w = img.getWidth();
				    int h = img.getHeight();
				    BufferedImage image2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				    Graphics2D g = image2.createGraphics();
					g.setColor(Color.WHITE);
					g.fillRect(0, 0, w, h);
					g.drawRenderedImage(img, null);
					g.dispose();
			
					img = image2;
				}
				
                ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
                boolean bmp = true;
                // The pixels are encoded again as BMP, or as JPEG if no BMP writer is available,
                // which loses quality. The original PNG data is used only if both fail.
                boolean success = ImageIO.write(img, "bmp", outBuf);
                if(!success) {
                    bmp = false;
                    outBuf.reset();
                    success = ImageIO.write(img, "jpg", outBuf);
                    System.err.println("[PdfDocument::AddImage] Error; cannot convert to BMP format, switching to JPG (Quality loss, try using java 1.6 or installing jai-imageio jar");
                }
                if(success) {
                    DataPixels = outBuf.toByteArray();
                    DataPixelsSize = DataPixels.length;
                    if(bmp)
                        ImgData = new Bitmap();
                    else
                        ImgData = new Jpeg();
                } else {
                    System.err.println("[PdfDocument::AddImage] Error; cannot convert neither to JPG and BMP format");
                    ImgData = new Png();
                }
			} catch (IOException e) {
                e.printStackTrace(System.err);
				ImgData = new Png();
			}
		} else if ( DataPixels[0]==(byte)0xd7 && DataPixels[1]==(byte)0xcd ) {

			// In this case we probably have an Placeable Windows Metafile
			ImgData = new Wmf();
			
		} else if ( DataPixels[0]=='B' && DataPixels[1]=='M' ) {

			ImgData = new Bitmap();

		} else if ( DataPixels[0]=='M' && DataPixels[1]=='M' && DataPixels[2]==0 && DataPixels[3]==0x2a ||
                    DataPixels[0]=='I' && DataPixels[1]=='I' && DataPixels[2]==0x2a && DataPixels[3]==0 ) {

			// TIFF, big or little endian
			ImgData = new Tiff();
		} else return(null);

		
		
		// Set some optional parameters
		if (Param!=-9999)     ImgData.Param = Param;
		
		// Any failure inside Init gives null instead of an exception.
		try {
		    ImgData.Init(DataPixels,DataPixelsSize);
		}
		catch(Exception e) {
            e.printStackTrace(System.err);
		    ImgData = null;
		}
		
		return(ImgData);
	}

	
    /**
     * Adds a new image, on specified position in the current page.
     * @param ImgData
     * @param x
     * @param y
     * @param w
     * @param h
     * @return int
     */
    public int AddImage(PdfImage ImgData, double x, double y, double w, double h) {
	    return AddImage(ImgData, x, y, w, h, null);
	}
    /**
     * Adds a new image, on specified position in the current page.
     * @param ImgData
     * @param x
     * @param y
     * @param w
     * @param h
     * @param ClipRect
     * @return int
     */
    public int AddImage(PdfImage ImgData, double x, double y, double w, double h, CFloatRect ClipRect) {

		// The first time, the image object is added to the document
		if (ImgData.ID==-1) AddChild(ImgData);
				
		//+++ Look if there is the Contents field in the current page
		PdfArray cont = null;
		PdfCollectionElem el = CurrPage.Get("/Contents");
		if (el==null) {
			cont = new PdfArray();
			cont.Doc = this;
			CurrPage.Add("/Contents",cont);
		} else cont = (PdfArray)el.Value;

		//+++ create state object and add its reference to the contents array.
		if (CurrGraphState==null) CurrGraphState= NewGraphicState();
		cont.Add(CurrGraphState,true);
		
		//+++ insert the procedure set in the resources of the current page
		PdfDictionary res = AddToResource(CurrPage,"/ProcSet","/PDF");

		//+++ Insert the image color space
		switch (ImgData.ColorSpace) {
			case 1:
				AddToResource(CurrPage,"/ProcSet","/ImageB");
				break;
			case 3:
				if (ImgData.Palette!=null) AddToResource(CurrPage,"/ProcSet","/ImageI");
				else AddToResource(CurrPage,"/ProcSet","/ImageC");
				break;
			case 4:
				AddToResource(CurrPage,"/ProcSet","/ImageC");
				break;
		}

		//+++ Add the image resource object
		String Name = "/Image"+ImgData.ID;
		el = res.Get("/XObject");
		if (el!=null) {
			PdfObject Val = (PdfObject)el.Value;
			((PdfDictionary)Val).Add(Name,ImgData,true);
		} else {
			PdfDictionary Xobj = new PdfDictionary();
			Xobj.Add(Name,ImgData,true);
			res.Add("/XObject",Xobj);
		}

		// If necessary, calculate the dimensions of the image
		if (h ==-1) h = (double)ImgData.Height / (double)96 * 72;
		if (w ==-1) w = (double)ImgData.Width  / (double)96 * 72;

		// Any other negative height is measured downward from y, so y becomes the lower edge after
		// this step.
		if (h<0) {
			h = -h;
			y -= h;
		}

		CurrGraphState.AddImage(x,y,ImgData,w,h,ClipRect);

		return(ImgData.ID);
	}





	// Adds an item to the document outline.  If there is no outline attached
	// to the document, the method automatically creates and attaches it.  This
	// is done by creating some objects and inserting them in the DocOutlines
	// PdfDictionary object.  When the file is saved, and the End of document
	// outlines if found, the object is updated.  If the outline is already
	// created we simply have to create a new entry, insert it in
	// DocOutlines, and store it in the end of document outlines object

	public void AddOutline(String Title) {
		
		// First of all, check if the outline is alredy created
		if (DocOutlines == null) {
			DocOutlines = new PdfDictionary();
			DocOutlines.Add("/Type","/Outlines");
			AddChild(DocOutlines);
			DocCatalog.Add("/Outlines",DocOutlines,true);
		}

		// Create the new entry...
		PdfDictionary NewOutline = new PdfDictionary();
		AddChild(NewOutline);

		// If this is the first outline, we have to add additional infos
		// (first child)
		if (LastOutlineObj==null) DocOutlines.Add("/First",NewOutline,true);
		else LastOutlineObj.Add("/Next",NewOutline,true); 

		LastOutlineObj = NewOutline;

		LastOutlineObj.Add("/Title","("+PdfObject.AdaptString(Title)+")");
		LastOutlineObj.Add("/Parent",DocOutlines,true);
		// A destination of null null null keeps the viewer's current position and zoom when it
		// jumps to the page.
		LastOutlineObj.Add("/Dest","["+CurrPage.GetIndirectRef()+" /XYZ null null null]");
	}

	// Graphic functions ++++++++++++++++++++++++++++++++++++++++++++++++

	 
	 
	 /**
	  * Sets the thickness of the line used to stroke paths of the graphic.
	  * @param w
	  */
	 public void SetLineWidth(double w) {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetLineWidth(w);
	 }

	 
     /**
      * Sets the style of the stroke end of a line.
      * @param c
      */
     public void SetLineCap(int c) {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetLineCap(c);
	 }

	 
	 
	 /**
	  * Specifies the shape to be used at the corners of paths that are stroked.
	  * @param lj
	  */
	 public void SetLineJoin(int lj) {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetLineJoin(lj);
	 }

	 
	 
	 /**
	  * Sets the maximum length of the mitered join of two segments of the line.
	  * @param ml
	  */
	 public void SetLineMiterLimit(double ml) {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetLineMiterLimit(ml);
	 }

	 

	 /**
	  * Sets the line dash pattern for the current line when stroking paths.
	  * @param phase
	  */
	 public void SetLineDashPattern(int phase)
	 {
		 SetLineDashPattern(phase,-1,-1);
	 }


     /**
      * Sets the line dash pattern for the current line when stroking paths. 
      * @param phase
      * @param on
      */
     public void SetLineDashPattern(int phase, double on)
	 {
		 SetLineDashPattern(phase,on,-1);
	 }

	 
     /**
      * Sets the line dash pattern for the current line when stroking paths. 
      * @param phase
      * @param on
      * @param off
      */
     public void SetLineDashPattern(int phase, double on, double off)
	 {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetLineDashPattern(phase,on,off);
	 }

	 

     /**
      * Sets the color to be used for stroking operations as RGB.
      * @param r
      * @param g
      * @param b
      */
     public void SetLineColor(int r, int g, int b) {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetLineColor(r,g,b);
	 }

	 


	public void SetLineColor(int gr) {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetLineColor(gr);
	 }


   /**
    * Sets the color to be used for fill operations as RGB.
    * @param r
    * @param g
    * @param b
    */
   public void SetFillColor(int r, int g, int b) {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetFillColor(r,g,b);
	 }


    /**
     * Sets the color to be used for fill operations. 
     * @param g
     */
    public void SetFillColor(int g) {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetFillColor(g);
	 }


    /**
     * Sets a gradient fill for the succeeding filling operations. 
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     * @param Start
     * @param End
     */
    public void SetFillGradient(double x0, double y0, double x1, double y1, int Start, int End) {
		// Colors are packed as 0x00BBGGRR. For example, 0x0000FF is pure red, giving (255,0,0).
		SetFillGradient(x0, y0, x1, y1,
						Start & 0xFF, (Start>>8) & 0xFF, (Start>>16) & 0xFF,
						End & 0xFF, (End>>8) & 0xFF, (End>>16) & 0xFF);
	}

    	 
    /**
     * Sets a gradient fill for the succeeding filling operations. 
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     * @param r1
     * @param g1
     * @param b1
     * @param r2
     * @param g2
     * @param b2
     */
    public void SetFillGradient(double x0, double y0, double x1, double y1, int r1, int g1, int b1, int r2, int g2, int b2) {

        PdfArray Coords;
        
    	// Create an interpolation function between two colors
		PdfDictionary Funct = new PdfDictionary();
		AddChild(Funct);

		// Function type 2 with /N 1 blends linearly from C0 at 0 to C1 at 1.
		Funct.Add("/FunctionType",2);
		
		// Specify function domain
		PdfArray Domain = new PdfArray();
		Domain.Add(0);
		Domain.Add(1);
		Funct.Add("/Domain",Domain);

		// Initial color
		PdfArray C0 = new PdfArray();
		C0.Add(r1/255.0f,false);
		C0.Add(g1/255.0f,false);
		C0.Add(b1/255.0f,false);
		Funct.Add("/C0",C0);

		// Final color
		PdfArray C1 = new PdfArray();
		C1.Add(r2/255.0f,false);
		C1.Add(g2/255.0f,false);
		C1.Add(b2/255.0f,false);
		Funct.Add("/C1",C1);

		Funct.Add("/N",1.0f);
		
		// Create the shading object
		PdfDictionary Shading = new PdfDictionary();
		AddChild(Shading);
		// Shading type 2 is axial: the color changes along the line from (x0,y0) to (x1,y1).
		Shading.Add("/ShadingType",2);
		Shading.Add("/ColorSpace","/DeviceRGB");
		Shading.Add("/Function",Funct,true);

		// Create the coords
		Coords = new PdfArray();
		Coords.Add((float)x0,false);  Coords.Add((float)y0,false);
		Coords.Add((float)x1,false);  Coords.Add((float)y1,false);
		Shading.Add("/Coords",Coords);

		// Create a pattern using the function
		PdfDictionary Pattern = new PdfDictionary();
		AddChild(Pattern);
		Pattern.Add("/Type","/Pattern");
		Pattern.Add("/PatternType",2);
		Pattern.Add("/Shading",Shading,true);

		// Set the currently active pattern, and use the initial color as fill color
		if (CurrGraphState==null) CurrGraphState=NewGraphicState();
		CurrGraphState.SetFillPattern(Pattern);
		// This uses the same 0x00BBGGRR packing as the int overload above.
		CurrGraphState.CurrState.FillColorRGB = (b1 << 16) | (g1 << 8) | r1;
		
		// Add the pattern into resources
		String pname = "/P"+Pattern.ID;
		AddToResource(CurrPage,"/Pattern",pname,Pattern);
	}

    	 
    /**
     * Closes the currently active fill gradient. 
     */
    public void CloseFillGradient() {
		if (CurrGraphState==null) CurrGraphState=NewGraphicState();
		CurrGraphState.CloseFillPattern();
		// Packed colors are never negative, so -1 cannot match any real color.
		CurrGraphState.CurrState.FillColorRGB = -1;  // Arbitrary invalid color
	 }


    	 
    /**
     * Sets the color to be used for stroking and filling operations as RGB.
     * @param r
     * @param g
     * @param b
     */
    public void SetColor(int r, int g, int b) {
		 SetLineColor(r,g,b);
		 SetFillColor(r,g,b);
	 }

	 
    /**
     * Sets the color to be used for stroking and filling operations. 
     * @param g
     */
    public void SetColor(int g) {
		 SetLineColor(g);
		 SetFillColor(g);
	 }


    	 
    /**
     * Sets the text rendering mode. 
     * @param mode
     */
    public void SetTextMode(int mode)
	 {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetTextMode(mode);
	 }



    	 
	 public void SetTextFont(PdfFont Font, double FontHeight)
	 {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetTextFont(Font,FontHeight);
	 }



    	 
	 public void SetTextPosition(double x, double y)
	 {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetTextPosition(x,y);
	 }


    	 

    /**
     * Rotates any item inserted from now. 
     * @param a
     * @param x
     * @param y
     */
    public void SetRotation(double a, double x, double y)
	 {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.SetRotation(a,x,y);
	 }


    	 
    /**
     * Undoes any rotation made with SetRotation. 
     */
    public void UndoRotation()
	 {
		 if (CurrGraphState == null) CurrGraphState = NewGraphicState();
		 CurrGraphState.UndoRotation();
	 }




    /**
     * Adds text to the current page on the current position. See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc)
     * @param txt
     */
    public void AddText(String txt) {
		AddText(txt,-1,-1,-1,-1,-1,-1,false,false,-1,100,0,0,100);
	 }


    /**
     * Adds text to the current page on the current position. See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc)
     * @param txt
     * @param X
     */
    public void AddText(String txt, double X) {
		AddText(txt,X,-1,-1,-1,-1,-1,false,false,-1,100,0,0,100);
	 }


    /**
     * See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc)
     * @param txt
     * @param X
     * @param Y
     */
    public void AddText(String txt, double X, double Y) {
		AddText(txt,X,Y,-1,-1,-1,-1,false,false,-1,100,0,0,100);
	 }


    //  See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc)
    /**
     *  
     * @param txt
     * @param X
     * @param Y
     * @param Width
     */
    public void AddText(String txt, double X, double Y, double Width) {
		AddText(txt,X,Y,Width,-1,-1,-1,false,false,-1,100,0,0,100);
	 }


    //  See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc)
    /**
     *  
     * @param txt
     * @param X
     * @param Y
     * @param Width
     * @param Height
     */
    public void AddText(String txt, double X, double Y, double Width, double Height) {
		AddText(txt,X,Y,Width,Height,-1,-1,false,false,-1,100,0,0,100);
	 }



    //  See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc)
    /**
     *  
     * @param txt
     * @param X
     * @param Y
     * @param Width
     * @param Height
     * @param TextMode
     */
    public void  AddText(String txt, double X, double Y, double Width, double Height, int TextMode) {
		AddText(txt,X,Y,Width,Height,TextMode,-1,false,false,-1,100,0,0,100);
	 }


    //  See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc)
    /**
     *  
     * @param txt
     * @param X
     * @param Y
     * @param Width
     * @param Height
     * @param TextMode
     * @param FontID
     */
    public void AddText(String txt, double X, double Y, double Width, double Height, int TextMode, int FontID) {
		AddText(txt,X,Y,Width,Height,TextMode,FontID,false,false,-1,100,0,0,100);
	 }



    //  See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc)
    /**
     *  
     * @param txt
     * @param X
     * @param Y
     * @param Width
     * @param Height
     * @param TextMode
     * @param FontID
     * @param flForceBold
     */
    public void AddText(String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold) {
		AddText(txt,X,Y,Width,Height,TextMode,FontID,flForceBold,false,-1,100,0,0,100);
	 }

    /**
     * See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc) 
     * @param txt
     * @param X
     * @param Y
     * @param Width
     * @param Height
     * @param TextMode
     * @param FontID
     * @param flForceBold
     * @param flForceItalic
     */
    public void AddText(String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic) {
		AddText(txt,X,Y,Width,Height,TextMode,FontID,flForceBold,flForceItalic,-1,100,0,0,100);
	 }


    //  See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc)
    /**
     *  
     * @param txt
     * @param X
     * @param Y
     * @param Width
     * @param Height
     * @param TextMode
     * @param FontID
     * @param flForceBold
     * @param flForceItalic
     * @param EmptySpace
     */
    public void AddText(String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace) {
		AddText(txt,X,Y,Width,Height,TextMode,FontID,flForceBold,flForceItalic,EmptySpace,100,0,0,100);
	 }

    
    //  See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc)
    /**
     *  
     * @param txt
     * @param X
     * @param Y
     * @param Width
     * @param Height
     * @param TextMode
     * @param FontID
     * @param flForceBold
     * @param flForceItalic
     * @param EmptySpace
     * @param Alpha
     * @param LettSpc
     */
    public void AddText(String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc) {
		AddText(txt,X,Y,Width,Height,TextMode,FontID,flForceBold,flForceItalic,EmptySpace,Alpha,LettSpc,0,100);
	 }
    
     
     /**
      * See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc) 
      * @param txt
      * @param X
      * @param Y
      * @param Width
      * @param Height
      * @param TextMode
      * @param FontID
      * @param flForceBold
      * @param flForceItalic
      * @param EmptySpace
      * @param Alpha
      * @param LettSpc
      * @param WordSpc
      */
     public void AddText(String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc) {
    	AddText(txt,X,Y,Width,Height,TextMode,FontID,flForceBold,flForceItalic,EmptySpace,Alpha,LettSpc,WordSpc,100);
     }

     
     /**
      * See AddText (String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc) 
      * @param txt
      * @param X
      * @param Y
      * @param Width
      * @param Height
      * @param TextMode
      * @param FontID
      * @param flForceBold
      * @param flForceItalic
      * @param EmptySpace
      * @param Alpha
      * @param LettSpc
      * @param WordSpc
      * @param HorizontalScaling
      */
     public void AddText(String txt, double X, double Y, double Width, double Height, int TextMode, int FontID, boolean flForceBold, boolean flForceItalic, double EmptySpace, int Alpha, int LettSpc, int WordSpc, int HorizontalScaling) {

		// If the height is not specified, uses the current font height as default

		if (Height==-1) Height = CurrFontHeight;
		if (CurrGraphState==null) CurrGraphState=NewGraphicState();

		CurrGraphState.AddText(txt,X,Y,Width,Height,TextMode,FontID,flForceBold,flForceItalic,EmptySpace,Alpha,LettSpc,WordSpc,HorizontalScaling);
		CurrFontHeight = Height;
	 }
	 


    //+++ Add some predefined shapes
	 public void AddRectangle(double x, double y, double cx, double cy) {
		 AddRectangle(x,y,cx,cy,false,100);
	 }

	 
    /**
     *  
     * @param x
     * @param y
     * @param cx
     * @param cy
     * @param flFill
     */
    public void AddRectangle(double x, double y, double cx, double cy, boolean flFill) {
		 AddRectangle(x,y,cx,cy,flFill,100);
	 }

	 
    /**
     *  
     * @param x
     * @param y
     * @param cx
     * @param cy
     * @param flFill
     * @param Alpha
     */
    public void AddRectangle(double x, double y, double cx, double cy, boolean flFill, int Alpha) {
		if (CurrGraphState==null) CurrGraphState= NewGraphicState();
		CurrGraphState.AddRectangle(x,y,cx,cy,flFill,Alpha);
	 }


	 
    /**
     *  
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param x3
     * @param y3
     * @param x4
     * @param y4
     */
    public void AddBezier(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
		 AddBezier(x1,y1,x2,y2,x3,y3,x4,y4,false);
	 }



	public void AddBezier(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4, boolean flFill) {
		if (CurrGraphState==null) CurrGraphState= NewGraphicState();
		CurrGraphState.AddBezier(x1,y1,x2,y2,x3,y3,x4,y4,flFill);
	 }


	public void AddCircle(double x, double y, double r) {
		AddCircle(x,y,r,false);
	}


	public void AddCircle(double x, double y, double r, boolean flFill) {
		 if (CurrGraphState==null) CurrGraphState=NewGraphicState();
		 CurrGraphState.AddCircle(x,y,r,flFill);
	}


	 
    /**
     *  
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     */
    public void AddLine(double x1, double y1, double x2, double y2) {
		if (CurrGraphState==null) CurrGraphState= NewGraphicState();
		CurrGraphState.AddLine(x1,y1,x2,y2);
	 }

	 
    //+++ Other methods ++++++++++++++++++++++++++++++++++++++++++++++++++++
    /**
     *  
     * @param X
     * @param Y
     * @param Width
     * @param Height
     * @param Url
     */
    public void AddLink(double X, double Y, double Width, double Height, String Url) {
		
		//+++  Begin creating the object
		PdfDictionary hlink = new PdfDictionary();
		AddChild(hlink);
		
		//+++  Add the required parameters
		hlink.Add("/Type","/Annot");
		hlink.Add("/Subtype","/Link");
		hlink.Add("/BS","<< /W 0 >>");  // Make the boundary to be invisible

		// Add the rectangle
		PdfArray rect = new PdfArray();
		hlink.Add("/Rect", rect);
		// The rectangle is given as lower-left and upper-right corners in points, so Width and
		// Height should be positive for a normal box.
		rect.Add((float)X);  
		rect.Add((float)Y);  
		rect.Add((float)(X+Width));
		rect.Add((float)(Y+Height));

		//+++  Add the action associated with the link
		PdfDictionary act = new PdfDictionary();
		hlink.Add("/A",act);
		act.Add("/Type","/Action");
		act.Add("/S","/URI");
		act.Add("/URI","("+PdfObject.AdaptString(Url)+")");
		
		// Add the link to the annotations of the current page
		PdfArray annots = null;
		PdfCollectionElem el = CurrPage.Get("/Annots");
		if (el==null) {
			annots = new PdfArray();
			annots.Doc = this;
			CurrPage.Add("/Annots",annots);
		} else annots = (PdfArray)el.Value;

		annots.Add(hlink,true);
	}


}
