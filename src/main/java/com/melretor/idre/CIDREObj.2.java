package com.melretor.idre;

import com.melretor.IDRemoteConnection;
import com.melretor.IDVariant;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import com.melretor.is.AGraph;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * Entry point that reaches report objects by integer ID; sections and boxes are stored in ObjMap
 * at the index equal to their ID.
 */
public final class CIDREObj implements Serializable {

	public int GetReportTotalRecords(int ReportIdx) {
		// IDs pass through GetOldID2NewID first; a result of 0 means there is no object, and the
		// method returns its neutral value.
		ReportIdx = GetOldID2NewID(ReportIdx);

		if (ReportIdx == 0) {
			return 0;
		}

		CReport report = (CReport) FindObjByID(ReportIdx);

		// DSE stays null until a query is set, so a report with no query counts 0 records.
		if (report.DSE != null) {
			return report.DSE.GetNumRecords();
		} else {
			return 0;
		}
	}

	public void SetReportQuery(int ReportIdx, IDRemoteConnection Connection, int IMDBTable, String SQL) {
		CReport report = (CReport) FindObjByID(ReportIdx);
		CDSEBase NewDSE = null;

		// An IMDBTable of -1 selects a database source built from Connection and SQL; any other
		// value is an in-memory table index, and SQL is ignored.
		if (IMDBTable == -1) {
			NewDSE = new CDSEDB();
			((CDSEDB) NewDSE).ConnectionA = Connection;
			((CDSEDB) NewDSE).SQLstr = SQL;
		} else {
			NewDSE = new CDSEIMDB();
			((CDSEIMDB) NewDSE).IMDBTable = IMDBTable;
		}

		// Replaces any earlier data source; the back link lets the source reach its report.
		report.DSE = NewDSE;
		NewDSE.Parent = report;
	}

	public void SetReportQueryDO(int ReportIdx, String DocClass, boolean Master, String iGuid) {
		CDSEDO NewDSE = new CDSEDO();
		CReport report = (CReport) FindObjByID(ReportIdx);

		// Parent and iGuid are assigned before SetDocumentClass runs; keep this order.
		report.DSE = NewDSE;
		NewDSE.Parent = report;
		NewDSE.iGuid = iGuid;
		NewDSE.SetDocumentClass(DocClass);
		NewDSE.Master = Master;
	}

	/**
	 * The report must already have a document-oriented source from SetReportQueryDO, or the cast
	 * throws.
	 */
	public void AddReportQueryColumnDO(int ReportIdx, String ColName) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		((CDSEDO) report.DSE).AddQueryColumn(ColName);
	}

	public void AddReportOrderByColumnDO(int ReportIdx, int PropIdx) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		((CDSEDO) report.DSE).AddSortColumn(PropIdx);
	}

	/**
	 * WCOK is cleared each time WC changes.
	 */
	public void SetReportWhereClauseDO(int ReportIdx, String WC) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		((CDSEDO) report.DSE).WC = WC;
		((CDSEDO) report.DSE).WCOK = false;
	}

	public void set_ReportDocument(int ReportIdx, IDDocument doc) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		// A report that is not document-oriented is left unchanged; the message is logged only
		// when DTTObj.Level is above 0.
		if (!(report.DSE instanceof CDSEDO)) {
			if (Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(0), 572, "CIDREObj.set_ReportDocument", "Report " + GetObjName(ReportIdx) + ": report is not DocumentOriented");
			}
			return;
		}
		((CDSEDO) report.DSE).SetQueryDocument(doc);
		// The second argument is true only for a top-level report, one that is not a subreport
		// inside a box.
		ReportRefreshQuery(ReportIdx, report.ParentBox == null);
	}

	public IDDocument ReportDocument(int ReportIdx) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		if (!(report.DSE instanceof CDSEDO)) {
			if (Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(0), 572, "CIDREObj.ReportDocument", "Report " + GetObjName(ReportIdx) + ": report is not DocumentOriented");
			}
			return null;
		}
		return ((CDSEDO) report.DSE).GetDocument();
	}

	public void set_ReportCollection(int ReportIdx, IDCollection col) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		if (!(report.DSE instanceof CDSEDO)) {
			if (Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(0), 572, "CIDREObj.set_ReportCollection", "Report " + GetObjName(ReportIdx) + ": report is not DocumentOriented");
			}
			return;
		}
		((CDSEDO) report.DSE).SetQueryCollection(col);
		ReportRefreshQuery(ReportIdx, report.ParentBox == null);
	}

	public IDCollection ReportCollection(int ReportIdx) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		if (!(report.DSE instanceof CDSEDO)) {
			if (Book.DTTObj.Level > 0) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(0), 572, "CIDREObj.ReportCollection", "Report " + GetObjName(ReportIdx) + ": report is not DocumentOriented");
			}
			return null;
		}
		return ((CDSEDO) report.DSE).IDColl;
	}

	public void SetSubReportBox(int ReportIdx, int ParentBoxIdx) {
		CReport report = (CReport) FindObjByID(ReportIdx);
		CRptBox ParentBox = (CRptBox) FindObjByID(ParentBoxIdx);

		// Links both ways, so the box finds its subreport and the report finds its host box.
		ParentBox.SubReport = report;
		report.ParentBox = ParentBox;
	}

	public boolean ReportFreezed(int ReportIdx) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		return report.Freezed;
	}

	public void set_ReportFreezed(int ReportIdx, boolean newVal) {
		CReport report = (CReport) FindObjByID(ReportIdx);

		report.Freezed = newVal;
	}

	public void InitSection(int ReportIdx, int SectionIdx, int Height, int NumCol, int ColSpace, int SecType, int VisAttrIdx, int Flags, String DBFieldName) {
		CReport report = (CReport) FindObjByID(ReportIdx);
		CSection sec = new CSection();

		sec.SectionID = SectionIdx;
		sec.Height = Height;
		sec.NumCol = NumCol;
		sec.ColSpace = ColSpace;
		sec.SectType = SecType;
		sec.VisAttrIdx = VisAttrIdx;
		sec.InitFlags(Flags);
		sec.DBFieldName = DBFieldName;

		// Section types 3 and 5 register a group on the data source, so the report's DSE must be
		// set before these sections are created.
		if ((SecType == 3) || (SecType == 5)) {
			sec.GroupLevel = report.DSE.AddGroup(sec.DBFieldName);
		}

		sec.Parent = report;
		report.SectionsList.add(sec);
		// Grows ObjMap so index SectionIdx exists before it is set.
		IDREGlb.SetArraySize(ObjMap, SectionIdx + 1);
		ObjMap.set(SectionIdx, sec);
	}

	public void AddReportGroup(int SectionIdx, String DBFieldName) {
		CSection sec = (CSection) FindObjByID(SectionIdx);

		// The first call after ReInitGroups is raised empties the group list, so groups are
		// rebuilt from scratch.
		if (sec.Parent.ReInitGroups) {
			sec.Parent.ReInitGroups = false;
			sec.Parent.DSE.GroupStringArray.clear();
		}
		sec.GroupLevel = sec.Parent.DSE.AddGroup(sec.DBFieldName);
	}

	public void SetSectionRendersInto(int SectionIdx, int ParentBoxIdx) {
		CSection section = (CSection) FindObjByID(SectionIdx);
		CRptBox ParentBox = (CRptBox) FindObjByID(ParentBoxIdx);

		section.RendersInto = ParentBox;
	}

	public void InitReportBox(int SectionIdx, int BoxIdx, int X, int Y, int Width, int Height, int Interline, int HorizResize, int VertResize, int VisAttrIdx, int Flags, int FontHeight, String ToolTip, int Stretch,
			int VisProp) {
		// Short form with defaults: BackColor and ForeColor -1, FontMod "", Alignment 1.
		InitReportBox(SectionIdx, BoxIdx, X, Y, Width, Height, Interline, HorizResize, VertResize, VisAttrIdx, Flags, FontHeight, ToolTip, Stretch, VisProp, -1, -1, "", 1);
	}

	public void InitReportBox(int SectionIdx, int BoxIdx, int X, int Y, int Width, int Height, int Interline, int HorizResize, int VertResize, int VisAttrIdx, int Flags, int FontHeight, String ToolTip, int Stretch,
			int VisProp, int BackColor, int ForeColor, String FontMod, int Alignment) {
		CSection section = (CSection) FindObjByID(SectionIdx);
		CRptBox box = new CRptBox();

		box.BoxID = BoxIdx;
		box.XPos = X;
		box.YPos = Y;
		box.Width = Width;
		box.Height = Height;
		box.Interline = Interline;
		box.HRsz = HorizResize;
		box.VRsz = VertResize;
		box.VisAttrIdx = VisAttrIdx;
		// Narrowed to short; values outside the short range wrap.
		box.FontHeight = (short) FontHeight;
		box.InitFlags(Flags);
		box.ToolTip = ToolTip;
		box.Stretch = Stretch;
		box.VisProp = VisProp;

		box.SetBackColor(BackColor);
		box.SetForeColor(ForeColor);
		box.SetFontMod(FontMod);
		box.Alignment = Alignment;

		// The box takes its page from the box its section renders into, so SetSectionRendersInto
		// must run before the section's boxes are created.
		box.PMastro = section.RendersInto != null ? section.RendersInto.PMastro : null;

		box.PSection = section;
		section.BoxList.add(box);
		IDREGlb.SetArraySize(ObjMap, BoxIdx + 1);
		ObjMap.set(BoxIdx, box);
	}

	public void SetBoxImage(int BoxIdx, ImageIcon Image, String ImagePath) {
		BoxIdx = GetOldID2NewID(BoxIdx);
		if (BoxIdx == 0)
			return;

		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		ARptBox imgbox = null;
		int ImgIdx = 0;

		// While a formatting event is active, the change goes to the formatted image of the box
		// instead of its design-time copy.
		if (Book.FormattingObj != null) {
			imgbox = (ARptBox) Book.GetFormattingObj(box);
		}

		// ImgIdx is a 1-based position in Book.ImagesPath, and 0 means no image. With
		// ["a.png","b.png"], "b.png" gives 2; a new "c.png" is appended and gives 3. An empty path
		// gives 0.
		if (!ImagePath.equals("")) {
			ImgIdx = 0;
			for (int i = 0; i < Book.ImagesPath.size(); i++) {
				String Act = (String) Book.ImagesPath.get(i);

				if (Act.compareTo(ImagePath) == 0) {
					ImgIdx = i + 1;
					break;
				}
			}

			if (ImgIdx == 0) {
				Book.ImagesPath.add(ImagePath);
				ImgIdx = Book.ImagesPath.size();
			}
		}

		if (imgbox != null) {
			// The box is marked as changed, and RD is set, only when the index actually differs.
			// AObjectChanged runs before the value is overwritten.
			if (imgbox.ImageIdx != (short) ImgIdx) {
				AObjectChanged(imgbox);
				imgbox.ImageIdx = (short) ImgIdx;
				set_RD(true);
			}
		} else if (!Book.IsChildOfFormattingObj(box)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(box.BoxID), 426, "CIDREObj.SetBoxImage",
						"Box " + GetObjName(box.BoxID) + ": Changing properties while a formatting event is firing but the object is not inside the one that fired the event -> Changing object's design time property");
			}
			box.ImageIdx = (short) ImgIdx;
		}
	}

	public void SetBoxNextBox(int BoxIdx, int NextBoxIdx) {
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);
		CRptBox nextbox = (CRptBox) FindObjByID(NextBoxIdx);

		box.NextBox = nextbox;
	}

	public void SetBoxGraph(int BoxIdx, AGraph g) {
		CRptBox box = (CRptBox) FindObjByID(BoxIdx);

		box.SubGraph = g;
		// g must not be null. Its query is tied to the report that owns the box's section.
		box.SubGraph.QueryObj.ParentRep = box.PSection.Parent;
	}

	public void SetSpanValueListItem(int SpanIdx, String Name, String Description, IDVariant Value, Object Image, String ImagePath, int VisIdx) {
		SpanIdx = GetOldID2NewID(SpanIdx);
		if (SpanIdx == 0)
			return;

		CRptSpan span = (CRptSpan) FindObjByID(SpanIdx);
		CRptSpanValItem NewVal = new CRptSpanValItem();

		NewVal.Name = Name;
		NewVal.Value.set(Value);
		NewVal.Description = Description;
		NewVal.VisualStyle = VisIdx;

		// The image is stored for each mode whose flag is set. With both flags false, no image is
		// stored.
		if (IsServlet) {
			NewVal.Image.set_ServletImage(Image);
		}
		if (IsApplet) {
			NewVal.Image.set_AppletImage(Image);
		}
		NewVal.ImagePath = ImagePath;

		ARptSpan imgspan = null;

		if (Book.FormattingObj != null) {
			imgspan = (ARptSpan) Book.GetFormattingObj(span);
		}
		// As with box images, a formatted span gets the item. The design-time span is changed only
		// when it is outside the formatting object.
		if (imgspan != null) {
			AObjectChanged(imgspan);
			if (imgspan.ValueList == null) {
				imgspan.ValueList = new ArrayList<CRptSpanValItem>();
			}
			imgspan.ValueList.add(NewVal);
			// The current value is re-applied only when ValueSourceIdx is below the new list size.
			if (imgspan.ValueSourceIdx < imgspan.ValueList.size()) {
				imgspan.SetNewValue(imgspan.Value);
			}
			set_RD(true);
		} else if (!Book.IsChildOfFormattingObj(span)) {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(span.SpanID), 427, "CIDREObj.SetSpanValueListItem",
						"Span " + GetObjName(span.SpanID) + ": Changing properties while a formatting event is firing but the object is not inside the object that fired the event -> Changing object's design time property");
			}
			if (span.ValueList == null) {
				span.ValueList = new ArrayList<CRptSpanValItem>();
			}
			span.ValueList.add(NewVal);
			// Each span is listed in ChangedObj at most once.
			if (!Book.ChangedObj.contains(span)) {
				Book.ChangedObj.add(span);
			}
		}
	}

	public IDVariant GetReportColumn(int ReportIdx, String FieldName) {
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return new IDVariant();

		CReport report = (CReport) FindObjByID(ReportIdx);
		int FldIdx = report.DSE.GetFldIdx(FieldName);

		IDVariant v = new IDVariant();

		// A column is read only on an open source that is not at EOF; otherwise an empty variant
		// is returned.
		if (report.DSE.IsOpen() && !report.DSE.IsEof()) {
			report.DSE.GetFieldValue(v, FldIdx);
		} else {
			if (Book.DTTObj.Level > 0)
				Book.DTTObj.AddMsg(2, GetRTCGuid(report.ReportID), 428, "CIDREObj.GetReportColumn", "Report " + GetObjName(report.ReportID)
						+ ": Report's DataSource is closed or in EOF -> Can't read report's column value");

			v.set(new IDVariant());
		}

		return v;
	}

	public IDVariant GetAggrFunct(int FunctType, int SectionIdx, String FieldName) {
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return new IDVariant();

		CSection section = (CSection) FindObjByID(SectionIdx);
		IDVariant Value = new IDVariant();

		// The section's GroupLevel selects the grouping level that is aggregated.
		section.Parent.DSE.GetAggrFunct(FunctType, section.GroupLevel, FieldName, Value);

		return Value;
	}

	public int GetPageNumber() {
		int NumPage = 0;

		// The page being formatted takes precedence over the page being printed; 0 when neither
		// exists.
		if (Book.FormattingPage != null) {
			NumPage = Book.FormattingPage.PageNum;
		} else if (Book.PE.PrintingPage != null) {
			NumPage = Book.PE.PrintingPage.PageNum;
		}

		return NumPage;
	}

	/*
	 * Returns the page number of the last cached page, or 0 when no page is cached.
	 */
	public int GetLastCachedPage() {
		APage LastPage = Book.GetLastCachedPage();

		if (LastPage != null) {
			return LastPage.PageNum;
		} else {
			return 0;
		}
	}

	public double MastroRect(int MastroIdx, int RectIdx) {
		MastroIdx = GetOldID2NewID(MastroIdx);

		if (MastroIdx == 0) {
			return 0;
		}

		CMastro mastro = (CMastro) FindObjByID(MastroIdx);
		APage imgmastro = null;

		// The same pattern is used by all page getters and setters below: the formatted page image
		// if present, otherwise the design-time page, with a message when a formatting event is
		// active.
		if (Book.FormattingObj != null) {
			imgmastro = (APage) Book.GetFormattingObj(mastro);
		}
		if (imgmastro != null) {
			return imgmastro.GetRect(RectIdx);
		} else {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(mastro.MastroID), 573, "CIDREObj.MastroRect",
						"Page " + GetObjName(mastro.MastroID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return mastro.GetRect(RectIdx);
		}
	}

	public void set_MastroRect(int MastroIdx, int RectIdx, double newVal) {
		MastroIdx = GetOldID2NewID(MastroIdx);

		if (MastroIdx == 0) {
			return;
		}

		CMastro mastro = (CMastro) FindObjByID(MastroIdx);
		APage imgmastro = null;

		if (Book.FormattingObj != null) {
			imgmastro = (APage) Book.GetFormattingObj(mastro);
		}
		if (imgmastro != null) {
			imgmastro.SetRect(RectIdx, newVal);
		} else {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(mastro.MastroID), 429, "CIDREObj.set_MastroRect",
						"Page " + GetObjName(mastro.MastroID)
								+ ": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
			}
			mastro.SetRect(RectIdx, newVal);
		}
	}

	public int MastroOrientation(int MastroIdx) {
		MastroIdx = GetOldID2NewID(MastroIdx);

		if (MastroIdx == 0) {
			return 0;
		}

		CMastro mastro = (CMastro) FindObjByID(MastroIdx);
		APage imgmastro = null;

		if (Book.FormattingObj != null) {
			imgmastro = (APage) Book.GetFormattingObj(mastro);
		}
		if (imgmastro != null) {
			return imgmastro.Orientation;
		} else {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(mastro.MastroID), 574, "CIDREObj.MastroOrientation",
						"Page " + GetObjName(mastro.MastroID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return mastro.Orientation;
		}
	}

	public void set_MastroOrientation(int MastroIdx, int newVal) {
		MastroIdx = GetOldID2NewID(MastroIdx);

		if (MastroIdx == 0) {
			return;
		}

		CMastro mastro = (CMastro) FindObjByID(MastroIdx);
		APage imgmastro = null;

		if (Book.FormattingObj != null) {
			imgmastro = (APage) Book.GetFormattingObj(mastro);
		}
		if (imgmastro != null) {
			imgmastro.Orientation = newVal;
		} else {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(mastro.MastroID), 430, "CIDREObj.set_MastroOrientation",
						"Page " + GetObjName(mastro.MastroID)
								+ ": Changing properties while a formatting event is firing but the object is not inside the object that fired the event -> Changing object's design time property");
			}
			mastro.Orientation = newVal;
		}
	}

	public int MastroFitMode(int MastroIdx) {
		MastroIdx = GetOldID2NewID(MastroIdx);

		if (MastroIdx == 0) {
			return 0;
		}

		CMastro mastro = (CMastro) FindObjByID(MastroIdx);
		APage imgmastro = null;

		if (Book.FormattingObj != null) {
			imgmastro = (APage) Book.GetFormattingObj(mastro);
		}
		if (imgmastro != null) {
			return imgmastro.FitMode;
		} else {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(mastro.MastroID), 575, "CIDREObj.MastroFitMode",
						"Page " + GetObjName(mastro.MastroID) + ": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
			}
			return mastro.FitMode;
		}
	}

	public void set_MastroFitMode(int MastroIdx, int newVal) {
		MastroIdx = GetOldID2NewID(MastroIdx);

		if (MastroIdx == 0) {
			return;
		}

		CMastro mastro = (CMastro) FindObjByID(MastroIdx);
		APage imgmastro = null;

		if (Book.FormattingObj != null) {
			imgmastro = (APage) Book.GetFormattingObj(mastro);
		}
		if (imgmastro != null) {
			imgmastro.FitMode = newVal;
		} else {
			if ((Book.FormattingType != 0) && (Book.DTTObj.Level > 0)) {
				Book.DTTObj.AddMsg(2, GetRTCGuid(mastro.MastroID), 431, "CIDREObj.set_MastroFitMode",
						"Page " + GetObjName(mastro.MastroID)
								+ ": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
			}
			mastro.FitMode = newVal;
		}
	}

	public CBook Book = new CBook();
	ArrayList ObjMap = new ArrayList();
	boolean IsServlet = false;
	boolean IsApplet = false;
}
