/*
 * Loads a report book from an XML file into a CIDREObj by walking the DOM: the book element, then
 * its master pages with their boxes, then its reports with their sections and boxes, where a box
 * can hold spans and nested reports. A Host gives the loader visual style indexes, in-memory table
 * lookups, database queries and exception logging, and AppHost provides these from an
 * IWebEntryPoint plus a VisAttrList. Each loaded object takes the next number from the static
 * counter GlobID as its runtime ID and is then registered under its GUID, so later GUID references
 * can be turned into IDs. Box-to-next-box links are gathered during the walk and resolved only
 * after every object is loaded. The root element's name picks English ("Book") or Italian
 * ("Libro") element and attribute names.
 */
package com.melretor.is;

import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.idre.CIDREObj;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLui implements Serializable {
	/**
	 * Last runtime ID handed out; LoadFromXML resets it to 0 and the Load* methods pre-increment
	 * it, all while holding the XMLui class lock.
	 */
	static int GlobID;

	/**
	 * What the loader needs from the application that owns the book: its visual styles, its
	 * in-memory database and its connections. The server runtimes (is, svc) go through AppHost;
	 * the applet supplies its own (ia.XMLui).
	 */
	public interface Host {
		/**
		 * Called by LoadBook right after BookObj.ResetBook and before any object is registered
		 * under its GUID.
		 */
		void InitBook(CIDREObj BookObj, int UM, int Flags, String Name);
		/**
		 * Maps a visual style GUID to a style index; LoadSpan treats results of zero or less as
		 * having no style for value-list items.
		 */
		int GetVS(String Guid);
		/**
		 * Used only for reports whose SQL starts with '_', passing the text after that character
		 * as the table code.
		 */
		int TblByCode(String TblCode);
		/**
		 * Used for every report whose SQL does not start with '_'.
		 */
		void SetReportQuery(CIDREObj BookObj, int RepID, String DBName, String SQL, boolean OpenConn, String Guid);
		/**
		 * Receives any exception thrown while the book is being built, after parsing has already
		 * succeeded.
		 */
		void AddException(String Proc, String Msg, Exception E);
	}

	/**
	 * Host for an application that implements IWebEntryPoint and keeps its styles in an
	 * is.VisAttrList.
	 */
	static class AppHost implements Host {
		IWebEntryPoint MainFrm;
		VisAttrList VisualStyleList;

		AppHost(IWebEntryPoint w, VisAttrList vs) { MainFrm = w; VisualStyleList = vs; }

		public void InitBook(CIDREObj BookObj, int UM, int Flags, String Name) {
			// SetMainFrm runs after InitBook so it acts on the book as InitBook left it.
			BookObj.InitBook(UM,Flags,Name,MainFrm.getIMDB(),VisualStyleList);
			BookObj.Book.SetMainFrm(MainFrm);
		}

		public int GetVS(String Guid) { return VisualStyleList.GetVS(Guid); }

		public int TblByCode(String TblCode) { return MainFrm.getIMDB().TblByCode(TblCode, MainFrm); }

		public void SetReportQuery(CIDREObj BookObj, int RepID, String DBName, String SQL, boolean OpenConn, String Guid) {
			// When OpenConn is true, the connection is opened before the query is attached; -1 is
			// passed as the in-memory table index because this query targets a database.
			IDConnection DB = MainFrm.GetDBByName(DBName);
			if (OpenConn) MainFrm.OpenConnection(DB);
			BookObj.SetReportQuery(RepID, DB, -1, SQL, Guid);
		}

		public void AddException(String Proc, String Msg, Exception E) {
			MainFrm.getDTTObj().AddException("",Proc,Msg,E);
		}
	}

	/**
	 * Uses the entry point's own VisualStyleList as the style source.
	 */
	public static int LoadFromXML(CIDREObj BookObj, WebEntryPoint MainFrm, String FileName, boolean OpenConn)
	{
		return LoadFromXML(BookObj, MainFrm, MainFrm.VisualStyleList, FileName, OpenConn);
	}

	// Used by svc.XMLui, whose WebEntryPoint also keeps an is.VisAttrList.
	public static int LoadFromXML(CIDREObj BookObj, IWebEntryPoint MainFrm, VisAttrList VisualStyleList, String FileName, boolean OpenConn)
	{
		// Wraps the entry point and style list in an AppHost so that the Host-based loader does
		// all the work.
		return LoadFromXML(BookObj, new AppHost(MainFrm, VisualStyleList), FileName, OpenConn);
	}

	/**
	 * Returns 0 on success, 1 when building the book throws (exception logged, book reset), 2 when
	 * the file cannot be opened or parsed, 3 when the document has no top node, and 4 when no Book
	 * or Libro element is found; for 2 to 4 the book is not touched at all.
	 */
	public static int LoadFromXML(CIDREObj BookObj, Host MainFrm, String FileName, boolean OpenConn)
	{
		Node						xmldoc;
		Document 					XMLdoc;

		try {
			// Open the XML file into the DOM document object, without resolving external entities
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// setFeature throws ParserConfigurationException if the parser does not support a
			// feature, which the catch below turns into return code 2.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			XMLdoc = factory.newDocumentBuilder().parse(new File(FileName));
			xmldoc = null;
			// Takes the first element child of the document node, skipping leading comments or
			// processing instructions.
			for (int i=0; i < XMLdoc.getChildNodes().getLength(); i++) {
				xmldoc = XMLdoc.getChildNodes().item(i);
				if (xmldoc.getNodeType()==Node.ELEMENT_NODE) break;
			}
			if (xmldoc==null) return 3; /* Document is not XML */
			/* locate the first book */
			xmldoc = LocateFirstBook(xmldoc);
			if (xmldoc==null) return 4; /* Document is not valid */
		} catch(Exception E) { return 2; /* Document is not loadable */ }

		// Do Book Reset
		if (BookObj.ParentS != null) {
			// The page cache and last page are reset only when the book is attached to a parent.
			BookObj.ParentS.RD3ResetPageCache();
			BookObj.RD3ResetLastPage();
		}
		// A set TotalPagesNumberConf flag is cleared and, if there is a parent, RD3Change(4)
		// notifies it.
		if (BookObj.Book.TotalPagesNumberConf) {
			BookObj.Book.TotalPagesNumberConf = false;
			if (BookObj.ParentS != null) BookObj.ParentS.RD3Change(4);
		}

		try {
			// Do Book Load
			synchronized (XMLui.class) {
			GlobID = 0;
			// The last argument fixes the naming language for the whole load: true for a "Book"
			// root, false for a "Libro" root.
			LoadBook(BookObj, MainFrm, (Element)xmldoc, OpenConn, xmldoc.getNodeName().equals("Book"));
			}
		} catch(Exception E) {
			MainFrm.AddException("XMLui.LoadFromXML","Error while loading book from XML",E);

			// Resetting drops whatever part of the book was built before the failure.
			BookObj.ResetBook();
			return 1;
		}
		return 0;
	}

	/**
	 * Depth-first pre-order search returning the first node named Book or Libro, or null; for
	 * <Root><Meta/><Libro/></Root> it searches Meta and its children first, then returns Libro.
	 */
	private static Node LocateFirstBook(Node XMLtopel)
	{
		Node	XMLEl,XMLres;

		if (XMLtopel.getNodeName().equals("Book") || XMLtopel.getNodeName().equals("Libro")) return XMLtopel;
		for (int i=0; i < XMLtopel.getChildNodes().getLength(); i++) {
			XMLEl = XMLtopel.getChildNodes().item(i);
			XMLres = LocateFirstBook(XMLEl);
			if (XMLres!=null) return XMLres;
		}
		return null;
	}

	private static void LoadBook(CIDREObj BookObj, Host MainFrm, Element XMLElBook, boolean OpenConn, boolean engXML)
	{
		int				UM,Flags;
		Node			XMLEl;
		String			Guid,Name,Code;
		ArrayList BoxNextBox;

		// The book itself takes the current value of GlobID (0 after the reset) without
		// incrementing, so the first master page or report gets ID 1.
		int MyID = GlobID;

		Guid = XMLElBook.getAttribute("GUID");
		Name = XMLElBook.getAttribute(engXML ? "Name" : "Nome");
		Code = XMLElBook.getAttribute(engXML ? "Code" : "Codice");
		UM = (new IDVariant(XMLElBook.getAttribute(engXML ? "UOM" : "UM"))).intValue();
		Flags = (new IDVariant(XMLElBook.getAttribute("ObjFlags"))).intValue();

		// ResetBook must run before InitBook so no earlier content remains; the GUID, name and
		// code are then registered under ID 0.
		BookObj.ResetBook(); MainFrm.InitBook(BookObj,UM,Flags,Name);
		BookObj.SetRTCGuid(MyID,Guid); BookObj.SetObjName(MyID,Name); BookObj.SetObjCode(MyID,Code);

		BoxNextBox = new ArrayList(); // each entry: source box GUID followed by next box GUID

		for (int i=0; i < XMLElBook.getChildNodes().getLength(); i++) {
			XMLEl = XMLElBook.getChildNodes().item(i);
			// Master pages are loaded in a first pass, so they and their boxes get lower IDs than
			// any top-level report and are registered before reports are read.
			if ((XMLEl.getNodeType()==Node.ELEMENT_NODE) && ( XMLEl.getNodeName().equals(engXML ? "Masterpage" : "PaginaMastro"))) 
				LoadMastro(BookObj, MainFrm, (Element)XMLEl, BoxNextBox, OpenConn, engXML);
		}
		for (int i=0; i < XMLElBook.getChildNodes().getLength(); i++) {
			XMLEl = XMLElBook.getChildNodes().item(i);
			// Second pass: top-level reports get ParentBoxID -1.
			if ((XMLEl.getNodeType()==Node.ELEMENT_NODE) && ( XMLEl.getNodeName().equals("Report"))) 
				LoadReport(BookObj, MainFrm, (Element)XMLEl, -1, BoxNextBox, OpenConn, engXML);
		}
			// Resolved only now because a box may name a next box that comes later in the
			// document; each entry is source GUID then target GUID, e.g. a 72-character entry
			// splits into two 36-character GUIDs.
			for (int i=0;i<BoxNextBox.size();i++) {
				String Link = (String)BoxNextBox.get(i);
				// The split at 36 relies on box GUIDs being 36 characters long, the same length
				// LoadBox requires of the target.
				String src = Link.substring(0,36),dst = Link.substring(36);
				int srcID = BookObj.GetRTCID(src),dstID = BookObj.GetRTCID(dst);
				BookObj.SetBoxNextBox(srcID,dstID);
			}
			
			// Runs once all objects and next-box links exist.
			BookObj.CalcBookNewIDs();
	}

	private static void LoadMastro(CIDREObj BookObj, Host MainFrm, Element XMLElMst, ArrayList BoxNextBox, boolean OpenConn, boolean engXML)
	{
		int				PageType,Width,Height,UM,Orientation,FitMode;
		Node			XMLEl;
		String			Guid,Name,Code;

		// Pre-increment gives each object a unique ID; GlobID is static, so LoadFromXML runs one
		// load at a time on it.
		GlobID++; int MyID = GlobID;

		Guid = XMLElMst.getAttribute("GUID");
		Name = XMLElMst.getAttribute(engXML ? "Name" : "Nome");
		Code = XMLElMst.getAttribute(engXML ? "Code" : "Codice");
		PageType = (new IDVariant(XMLElMst.getAttribute(engXML ? "Type" : "Tipo"))).intValue();
		// If the language-specific size attribute is missing, the short name "Dim" (and "Dim_1"
		// for height) is read instead, in both languages.
		Width = (new IDVariant((XMLElMst.hasAttribute(engXML ? "Size" : "Dimensione")?
					XMLElMst.getAttribute(engXML ? "Size" : "Dimensione"):XMLElMst.getAttribute("Dim")))).intValue();
		Height = (new IDVariant((XMLElMst.hasAttribute(engXML ? "Size_1" : "Dimensione_1")?
				XMLElMst.getAttribute(engXML ? "Size_1" : "Dimensione_1"):XMLElMst.getAttribute("Dim_1")))).intValue();
		UM = (new IDVariant(XMLElMst.getAttribute(engXML ? "UOM" : "UM"))).intValue();
		Orientation = (new IDVariant(XMLElMst.getAttribute(engXML ? "Orientation" : "Orientamento"))).intValue();
		FitMode = (new IDVariant(XMLElMst.getAttribute(engXML ? "Fitmode" : "Adattamento"))).intValue();

		// Each object is initialized under its ID first and only then given its GUID, name and
		// code, the same order used by every loader here.
		BookObj.InitMastro(MyID,PageType,Width,Height,UM,Orientation,FitMode);
		BookObj.SetRTCGuid(MyID,Guid); BookObj.SetObjName(MyID,Name); BookObj.SetObjCode(MyID,Code);
		for (int i=0; i < XMLElMst.getChildNodes().getLength(); i++) {
			XMLEl = XMLElMst.getChildNodes().item(i);
			// Boxes under a master page are loaded with IsMastroBox true and the master page's ID
			// as parent.
			if ((XMLEl.getNodeType()==Node.ELEMENT_NODE) && ( XMLEl.getNodeName().equals("Box"))) 
				LoadBox(BookObj, MainFrm, (Element)XMLEl, MyID, true, BoxNextBox, OpenConn, engXML);
		}
	}

	private static void LoadBox(CIDREObj BookObj, Host MainFrm, Element XMLElBox, int ParentID, boolean IsMastroBox, ArrayList BoxNextBox, boolean OpenConn, boolean engXML)
	{
		String			Guid,Name,Code;
		int				x,y,Width,Height,Interline,HorizResize,VertResize,Alignment,FontHeight,Flags;
		int				Stretch,BackColor,ForeColor,VisAttrIDx,VisProp;
		Node			XMLEl;
		String			FontMod,VisAttr;
		String			Tooltip,ImagePath,NextBox;

		GlobID++; int MyID = GlobID;

		Guid = XMLElBox.getAttribute("GUID");
		Name = XMLElBox.getAttribute(engXML ? "Name" : "Nome");
		Code = XMLElBox.getAttribute(engXML ? "Code" : "Codice");
		// Rect through Rect_3 (or Rett through Rett_3) hold x, y, width and height in that order.
		x = (new IDVariant(XMLElBox.getAttribute(engXML ? "Rect" : "Rett"))).intValue();
		y = (new IDVariant(XMLElBox.getAttribute(engXML ? "Rect_1" : "Rett_1"))).intValue();
		Width = (new IDVariant(XMLElBox.getAttribute(engXML ? "Rect_2" : "Rett_2"))).intValue();
		Height = (new IDVariant(XMLElBox.getAttribute(engXML ? "Rect_3" : "Rett_3"))).intValue();
		Interline = (new IDVariant(XMLElBox.getAttribute(engXML ? "Interline" : "Interlinea"))).intValue();
		HorizResize = (new IDVariant(XMLElBox.getAttribute(engXML ? "HorizontalResizeMode" : "Ridimensorizzontale"))).intValue();
		VertResize = (new IDVariant(XMLElBox.getAttribute(engXML ? "VerticalResizeMode" : "Ridimensverticale"))).intValue();
		VisAttr = XMLElBox.getAttribute("VisualStyle1");
		VisAttrIDx = MainFrm.GetVS(VisAttr);
		Flags = (new IDVariant(XMLElBox.getAttribute("ObjFlags"))).intValue();
		FontHeight = (new IDVariant(XMLElBox.getAttribute("FontHeight"))).intValue();
		Tooltip = XMLElBox.getAttribute(engXML ? "Description" : "Descrizione");
		ImagePath = XMLElBox.getAttribute("ImagePath");
		NextBox = XMLElBox.getAttribute(engXML ? "NextBox" : "Boxsuccessivo");
		// Missing attributes get defaults: Stretch 1, VisProp all 32 bits set (0xffffffff, which
		// is -1 as an int), both colors -1, Alignment 1.
		Stretch = (!XMLElBox.hasAttribute(engXML ? "StretchMode" : "Adattamentoimmagine") ? 1 : 
						(new IDVariant(XMLElBox.getAttribute(engXML ? "StretchMode" : "Adattamentoimmagine"))).intValue());
		VisProp = (!XMLElBox.hasAttribute(engXML ? "VisualFlags" : "ProprietVisuali") ? 0xffffffff : 
						(new IDVariant(XMLElBox.getAttribute(engXML ? "VisualFlags" : "ProprietVisuali"))).intValue());
		BackColor = (!XMLElBox.hasAttribute(engXML ? "BackColor" : "Coloredisfondo") ? -1 : 
						(new IDVariant(XMLElBox.getAttribute(engXML ? "BackColor" : "Coloredisfondo"))).intValue());
		ForeColor = (!XMLElBox.hasAttribute(engXML ? "TextColor" : "Coloredeltesto") ? -1 : 
					(new IDVariant(XMLElBox.getAttribute(engXML ? "TextColor" : "Coloredeltesto"))).intValue());
		FontMod = XMLElBox.getAttribute(engXML ? "Fontmodifiers" : "Modificatorifont");
		Alignment = (!XMLElBox.hasAttribute(engXML ? "Alignment" : "Allineamento") ? 1 : 
						(new IDVariant(XMLElBox.getAttribute(engXML ? "Alignment" : "Allineamento"))).intValue());

		if (IsMastroBox) {
			BookObj.InitMastroBox(ParentID,MyID,x,y,Width,Height,Interline,HorizResize,VertResize,VisAttrIDx,Flags,FontHeight,Tooltip, Stretch, VisProp, BackColor, ForeColor, FontMod, Alignment);
		} else {
			BookObj.InitReportBox(ParentID,MyID,x,y,Width,Height,Interline,HorizResize,VertResize,VisAttrIDx,Flags,FontHeight,Tooltip, Stretch, VisProp, BackColor, ForeColor, FontMod, Alignment);
		}
		// An image is set only when ImagePath is non-empty.
		if (!ImagePath.equals("")) BookObj.SetBoxImage(MyID,null,ImagePath);

		BookObj.SetRTCGuid(MyID,Guid); BookObj.SetObjName(MyID,Name); BookObj.SetObjCode(MyID,Code);

		// Only a 36-character NextBox value is recorded, so empty or other-length values create no
		// link; the entry is the box GUID followed by the target GUID.
		if (NextBox.length()==36) BoxNextBox.add(Guid+NextBox);

		for (int i=0; i < XMLElBox.getChildNodes().getLength(); i++) {
			XMLEl = XMLElBox.getChildNodes().item(i);
			if (XMLEl.getNodeType()==Node.ELEMENT_NODE) {
				// Spans and nested reports take this box's ID as their parent; a nested report is
				// then tied to the box through SetSubReportBox.
				if (XMLEl.getNodeName().equals("Span")) LoadSpan(BookObj, MainFrm, (Element)XMLEl, MyID, engXML);
				else if (XMLEl.getNodeName().equals("Report")) LoadReport(BookObj, MainFrm, (Element)XMLEl, MyID, BoxNextBox, OpenConn, engXML);
			}
		}
	}

	private static void LoadSpan(CIDREObj BookObj, Host MainFrm, Element XMLElSpan, int ParentID, boolean engXML)
	{
		String			Guid,Name,Code;
		int				Flags;
		int				MaxLen,vScale,DataType,VisAttrIDx;
		int				Stretch,BackColor,ForeColor;
		String 			Mask;
		String			FontMod,VisAttr;
		String			Tooltip,Text;

		GlobID++; int MyID = GlobID;

		Guid = XMLElSpan.getAttribute("GUID");
		Name = XMLElSpan.getAttribute(engXML ? "Name" : "Nome");
		Code = XMLElSpan.getAttribute(engXML ? "Code" : "Codice");
		VisAttr = XMLElSpan.getAttribute("VisualStyle1");
		VisAttrIDx = MainFrm.GetVS(VisAttr);
		DataType = (new IDVariant(XMLElSpan.getAttribute(engXML ? "Datatype" : "TipoDati"))).intValue();
		// Falls back to the "MaxLen" attribute when the language-specific name is absent.
		MaxLen = (new IDVariant(XMLElSpan.hasAttribute(engXML ? "MaxLength" : "LunghezzaMassima")?
				XMLElSpan.getAttribute(engXML ? "MaxLength" : "LunghezzaMassima"):XMLElSpan.getAttribute("MaxLen"))).intValue();
		vScale = (new IDVariant(XMLElSpan.getAttribute(engXML ? "Decimalplaces" : "NumeroDecimali"))).intValue();
		Flags = (new IDVariant(XMLElSpan.getAttribute("ObjFlags"))).intValue();
		// ToolTip and Text use the same attribute names in both languages.
		Tooltip = XMLElSpan.getAttribute("ToolTip");
		Text = XMLElSpan.getAttribute("Text");
		Stretch = (!XMLElSpan.hasAttribute(engXML ? "StretchMode" : "Adattamentoimmagine") ? 1 : 
				(new IDVariant(XMLElSpan.getAttribute(engXML ? "StretchMode" : "Adattamentoimmagine"))).intValue());
		BackColor = (!XMLElSpan.hasAttribute(engXML ? "BackColor" : "Coloredisfondo") ? -1 : 
					(new IDVariant(XMLElSpan.getAttribute(engXML ? "BackColor" : "Coloredisfondo"))).intValue());
		ForeColor = (!XMLElSpan.hasAttribute(engXML ? "TextColor" : "Coloredeltesto") ? -1 : 
					(new IDVariant(XMLElSpan.getAttribute(engXML ? "TextColor" : "Coloredeltesto"))).intValue());
		FontMod = XMLElSpan.getAttribute(engXML ? "Fontmodifiers" : "Modificatorifont");
		Mask = XMLElSpan.getAttribute(engXML ? "Mask" : "Maschera");

		BookObj.InitBoxSpan(ParentID,MyID,VisAttrIDx,DataType,MaxLen,vScale,Flags, Tooltip, Text, Stretch, BackColor, ForeColor, FontMod, Mask);
		BookObj.SetRTCGuid(MyID,Guid); BookObj.SetObjName(MyID,Name); BookObj.SetObjCode(MyID,Code);

		// Value-list items come from numbered attributes ValueSrcName0, ValueSrcName1 and so on,
		// stopping at the first missing index; with names 0, 1 and 3 only items 0 and 1 are
		// loaded.
		for (int i=0; i < Short.MAX_VALUE; i++) {
			if (!XMLElSpan.hasAttribute("ValueSrcName"+i)) break;
			String ValueName = XMLElSpan.getAttribute("ValueSrcName"+i);
			IDVariant ValueValue = new IDVariant(XMLElSpan.getAttribute("ValueSrcValue"+i));
			String ValueDescr = XMLElSpan.getAttribute("ValueSrcDescr"+i);
			String ImagePath = XMLElSpan.getAttribute("ValueSrcImg"+i);
			String ValueVisAttr = XMLElSpan.getAttribute("ValueSrcVis"+i);
			int ValueVisAttrIDx = MainFrm.GetVS(ValueVisAttr);
			// A style index of zero or less is stored as -1.
			if (ValueVisAttrIDx<=0) ValueVisAttrIDx = -1;
			BookObj.SetSpanValueListItem(MyID,ValueName,ValueDescr,ValueValue,null,ImagePath,ValueVisAttrIDx);
		}
	}

	private static void LoadReport(CIDREObj BookObj, Host MainFrm, Element XMLElRep, int ParentBoxID, ArrayList BoxNextBox, boolean OpenConn, boolean engXML)
	{
		String			Guid,Name,Code,SQLstr;
		int				Flags;
		String			DBName;
		Node			XMLEl;

		GlobID++; int MyID = GlobID;

		Guid = XMLElRep.getAttribute("GUID");
		Name = XMLElRep.getAttribute(engXML ? "Name" : "Nome");
		Code = XMLElRep.getAttribute(engXML ? "Code" : "Codice");
		Flags = (new IDVariant(XMLElRep.getAttribute("ObjFlags"))).intValue();
		SQLstr = XMLElRep.getAttribute("SQL");
		DBName = XMLElRep.getAttribute("DBName");
		// Replace the GUID following "~~" with the object's runtime ID
		if (SQLstr.indexOf("~~")!=-1) {
			int tildePos = SQLstr.indexOf("~~");
			String SQLstrNew = SQLstr.substring(tildePos+2);
			if (SQLstrNew.length()>36 && SQLstrNew.charAt(36)=='.') {
				int ID = BookObj.GetRTCID(SQLstrNew.substring(0,36));
				// The "~~" marker is kept; only the 36-character GUID is swapped for the decimal
				// ID.
				SQLstrNew = SQLstr.substring(0,tildePos+2)+ID+SQLstr.substring(tildePos+2+36);
				SQLstr = SQLstrNew;
			}
		}
		BookObj.InitReport(MyID,Flags);
		// A leading '_' marks an in-memory table code, e.g. "_CUST" looks up "CUST"; an empty SQL
		// attribute makes charAt(0) throw, which LoadFromXML reports as code 1.
		if (SQLstr.charAt(0) == '_') {
			int ImdbIdx = MainFrm.TblByCode(SQLstr.substring(1));
			BookObj.SetReportQuery(MyID,(IDConnection)null,ImdbIdx,"",Guid);
		} else {
			MainFrm.SetReportQuery(BookObj, MyID, DBName, SQLstr, OpenConn, Guid);
		}
		// Top-level reports pass -1 and are not tied to a box.
		if (ParentBoxID != -1) BookObj.SetSubReportBox(MyID,ParentBoxID);

		BookObj.SetRTCGuid(MyID,Guid); BookObj.SetObjName(MyID,Name); BookObj.SetObjCode(MyID,Code);

		for (int i=0; i < XMLElRep.getChildNodes().getLength(); i++) {
			XMLEl = XMLElRep.getChildNodes().item(i);
			// Sections are matched as "Section" or "Sezione" depending on the language.
			if ((XMLEl.getNodeType()==Node.ELEMENT_NODE) && ( XMLEl.getNodeName().equals(engXML ? "Section" : "Sezione"))) 
				LoadSection(BookObj, MainFrm, (Element)XMLEl, MyID, BoxNextBox, OpenConn, engXML);
		}
	}

	private static void LoadSection(CIDREObj BookObj, Host MainFrm, Element XMLElSec, int ParentID, ArrayList BoxNextBox, boolean OpenConn, boolean engXML)
	{
		String			Guid,Name,Code;
		int				NumCol,ColSpace,SecType,Height,Flags,VisAttrIDx;
		Node			XMLEl;
		String			VisAttr,DBFieldName,RendersIntoGUID;

		GlobID++; int MyID = GlobID;

		Guid = XMLElSec.getAttribute("GUID");
		Name = XMLElSec.getAttribute(engXML ? "Name" : "Nome");
		Code = XMLElSec.getAttribute(engXML ? "Code" : "Codice");
		Height = (new IDVariant(XMLElSec.getAttribute(engXML ? "Height" : "Altezza"))).intValue();
		NumCol = (new IDVariant(XMLElSec.getAttribute(engXML ? "columns" : "colonne"))).intValue();
		ColSpace = (new IDVariant(XMLElSec.getAttribute(engXML ? "Columnsdistance" : "Distanzatracolonne"))).intValue();
		SecType = (new IDVariant(XMLElSec.getAttribute(engXML ? "Type" : "Tipo"))).intValue();
		VisAttr = XMLElSec.getAttribute("VisualStyle1");
		VisAttrIDx = MainFrm.GetVS(VisAttr);
		Flags = (new IDVariant(XMLElSec.getAttribute("ObjFlags"))).intValue();
		DBFieldName = XMLElSec.getAttribute("DBFieldName");
		RendersIntoGUID = XMLElSec.getAttribute(engXML ? "Linkedto" : "Collegatoa");

		BookObj.InitSection(ParentID,MyID,Height,NumCol,ColSpace,SecType,VisAttrIDx,Flags,DBFieldName);
		// A report group is added only for section types 3 and 5, and only when DBFieldName is
		// non-empty.
		if ((SecType==3 || SecType==5) && DBFieldName.length()>0) BookObj.AddReportGroup(MyID,DBFieldName);
		BookObj.SetRTCGuid(MyID,Guid); BookObj.SetObjName(MyID,Name); BookObj.SetObjCode(MyID,Code);
		// Unlike next-box links, this GUID is resolved at once, so the linked object must already
		// have been loaded earlier in the document.
		if (!RendersIntoGUID.equals("")) {
			int RendersIntoID = BookObj.GetRTCID(RendersIntoGUID);
			BookObj.SetSectionRendersInto(MyID,RendersIntoID);
		}

		for (int i=0; i < XMLElSec.getChildNodes().getLength(); i++) {
			XMLEl = XMLElSec.getChildNodes().item(i);
			// Section boxes are loaded with IsMastroBox false and the section's ID as parent, so
			// they go through InitReportBox.
			if ((XMLEl.getNodeType()==Node.ELEMENT_NODE) && ( XMLEl.getNodeName().equals("Box"))) 
				LoadBox(BookObj, MainFrm, (Element)XMLEl, MyID, false, BoxNextBox, OpenConn, engXML);
		}
	}
}
