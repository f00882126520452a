package com.melretor.ia;

import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;

/**
 * Field of an applet panel: design data (rectangles per panel mode, flags, header), one PValue per
 * screen row, and the Swing editing of the focus cell through the panel's shared editor controls
 * (CtrlEdit, CtrlArea, CtrlCombo, CtrlDate). Rect[0] is the list rectangle (for list columns the
 * first value row), Rect[1] the form rectangle.
 */
public final class PField {
	IDPanel Parent;
	int Index;

	String Code = "";
	String Expr = "";
	String Header = "";
	String Tooltip = "";
	String Image = "";
	String LastQBE = "";

	int DataType;
	int MaxLength;
	int vScale;
	int Flags;
	int RoleFlags = -1;
	int VisualStyle;
	int Page = -1;
	int Group = -1;
	int IdxPanel = -1;			// 0 master query, >0 lookup query, -1 no query (label or button)
	int PriIdx = -1;
	int MstCol = -1;			// Index in the panel's PresentFields
	int SubFrame = 0;
	int SortMode = 0;			// 0 none, 1 ascending, -1 descending
	int MaxAutoShowSize = 50 * 1024;
	int MaxUploadSize = 10 * 1024 * 1024;
	int NumEditRow = 1;			// Rows of the editor in use (1 single line)

	int[] NumRow = { 1, 1 };
	int[] HResMode = new int[2];
	int[] VResMode = new int[2];
	int[] HeaderSize = new int[2];

	Rectangle[] Rect = { new Rectangle(), new Rectangle() };
	JComponent SubFramePanel = null;
	PVLItem LastQBEPos = null;

	boolean Unbound = false;
	boolean IsOracleBlob = false;
	boolean DontSave = false;			// The next MemoInput drops the editor content (ESC)
	boolean LastMemoWasCancelled = false;
	boolean Abbreviato = false;			// The header is shown abbreviated

	LinkedList ValueList = new LinkedList();
	PValue[] Values = new PValue[0];

	int RSIdx = -1;
	int ImdbIdx = -2;
	ImageIcon ObjImage = null;
	String AbbrHeader = "";
	PQuery QueryValueSource = null;		// Lookup query whose values are shown in CtrlCombo
	int VSStartIdx = -1;				// Combo position selected when the list was opened
	int VSWidth = 0;					// Width the value source list needs
	int EditRow = -1;					// Row of the editor control

	// ---------------------------------------------------------------------------------------
	// Data
	// ---------------------------------------------------------------------------------------

	public PValue bValues(int i) {
		return Values[i];
	}

	void set_BuffSize(int n) {
		PValue[] nValues = new PValue[n];
		for (int i = 0; i < n; i++) {
			if (i < Values.length && Values[i] != null)
				nValues[i] = Values[i];
			else {
				nValues[i] = new PValue();
				nValues[i].Parent = this;
			}
		}
		Values = nValues;
	}

	void ClearBuffer() {
		for (int i = 0; i < Values.length; i++)
			Values[i].Clear();
	}

	void SetBuffer(int riga, IDCachedRowSet RS, PQuery q) {
		// Resolves and caches RSIdx first; the later GetRSIdx(null) calls only read it.
		GetRSIdx(RS);
		if (DataType == Glb.DT_DOC_OLE) {
			Values[riga].SetValue(new IDVariant(q.GetBlobFromCache(RS, Index, GetRSIdx(null), MaxAutoShowSize)));
		}
		else {
			try {
				Values[riga].SetValue(RS.Get(GetRSIdx(null)));
			} catch (SQLException s) {
			}
			WidenMaxLength(riga);
		}
		Values[riga].SetOriginal();
		RoundScale(riga);
	}

	void SetIMDBBuffer(int riga, int IMDBDataSource, PQuery q) {
		// GetRSIMDBIdx caches the IMDB column in RSIdx, read back by GetRSIdx(null).
		GetRSIMDBIdx(IMDBDataSource);
		if (DataType == Glb.DT_DOC_OLE) {
			Values[riga].SetValue(new IDVariant(q.GetBlobFromCache(q.RS, Index, GetRSIdx(null), MaxAutoShowSize)));
		}
		else {
			Values[riga].SetValue(Parent.IMDB.Value(IMDBDataSource, GetRSIdx(null), 10));
			WidenMaxLength(riga);
		}
		Values[riga].SetOriginal();
	}

	/**
	 * Widens MaxLength so the loaded text fits; for numbers a leading minus and the decimal point
	 * are not counted ("-123.45" counts 5).
	 */
	private void WidenMaxLength(int riga) {
		String t = Values[riga].Text;
		if (t.length() <= MaxLength)
			return;
		if (Glb.ClassDT(DataType) == Glb.DTC_NUMBER) {
			int vmax = t.length();
			if (t.startsWith("-"))
				vmax--;
			if (t.indexOf(".") != -1)
				vmax--;
			if (vmax > MaxLength)
				MaxLength = vmax;
		}
		else
			MaxLength = t.length();
	}

	// Decimal values are rounded to vScale digits (HALF_DOWN), after SetOriginal.
	private void RoundScale(int riga) {
		if (Values[riga].Value.Type == IDVariant.DECIMAL && vScale > 0)
			Values[riga].Value.Value = ((BigDecimal)Values[riga].Value.Value).setScale(vScale, BigDecimal.ROUND_HALF_DOWN);
	}

	int GetRSIdx(IDCachedRowSet RS) {
		// IDCachedRowSet.findColumn ignores case, so one lookup finds the column.
		if (RS != null && RSIdx == -1) {
			try {
				RSIdx = RS.findColumn(Code);
			} catch (SQLException s) {
			}
		}
		if (RS != null && RSIdx != -1)
			RS.setColUnbound(RSIdx, Unbound);
		return RSIdx;
	}

	int GetRSIMDBIdx(int IMDBDataSource) {
		if (RSIdx == -1)
			RSIdx = Parent.IMDB.FldByCode(IMDBDataSource, Code);
		return RSIdx;
	}

	int GetIMDBIdx() {
		// Resolved once; -1 when the panel has no master table.
		if (ImdbIdx == -2) {
			if (Parent.MstTblIndex > -1)
				ImdbIdx = Parent.IMDB.FldByCode(Parent.MstTblIndex, Code);
			else
				ImdbIdx = -1;
		}
		return ImdbIdx;
	}

	/**
	 * Copies the master IMDB table value into the current row; returns true when the row value
	 * changed and became modified.
	 */
	boolean UpdateField() {
		int r = Parent.AttR;
		if (r < 0 || r >= Values.length || GetIMDBIdx() < 0)
			return false;
		IDVariant v = Parent.IMDB.Value(Parent.MstTblIndex, ImdbIdx, 0);
		if (v.equals(Values[r].Value))
			return false;
		boolean omodif = Values[r].SetNewValue(v);
		if ((Flags & 0x800000) != 0) {
			// Only the first query bound to this field refreshes its description.
			for (int i = 0; i < Parent.UQueries(); i++) {
				if (Parent.bQueries(i).FieldIndex == Index) {
					Parent.bQueries(i).UpdateLookup(r);
					break;
				}
			}
		}
		if (Unbound && Values[r].Modified && Parent.Status() != 1)
			Parent.Queries[0].WriteUnboundValue(r, this);
		InvalidateField(r);
		return omodif;
	}

	void AddVLItem(IDVariant Value, String Name, String Description, String Image) {
		PVLItem v = new PVLItem();
		v.Value = Value;
		v.Name = Name;
		v.Description = Description;
		v.Image = Image;
		if (Image != null && Image.length() > 0)
			v.ImageObj = Parent.MainFrm.LoadImage("images/" + Image);
		ValueList.add(v);
	}

	// ---------------------------------------------------------------------------------------
	// State
	// ---------------------------------------------------------------------------------------

	boolean ListList() {
		return (Flags & 0x10000) != 0;
	}

	boolean Optional() {
		return (Flags & 0x4000) != 0;
	}

	// The field takes part in an auto-lookup: it shows the description of its value and a typed
	// text is looked up with its query.
	boolean AutoLookup() {
		return (Flags & 0x800000) != 0;
	}

	boolean IsPresent() {
		return Present(Parent.PanelMode);
	}

	/**
	 * Present in the given panel mode: page and group shown, field visible, on the current page
	 * and enabled for the mode (0x20000 list, 0x40000 form).
	 */
	boolean Present(int mode) {
		if (!Shown())
			return false;
		if (Page > -1 && Parent.PanelPage != Page)
			return false;
		if (mode == 0)
			return (Flags & 0x20000) != 0;
		return (Flags & 0x40000) != 0;
	}

	// Page and group shown, field visible
	private boolean Shown() {
		if (Page != -1 && (Parent.bPages(Page).Flags & 2) == 0)
			return false;
		if (Group != -1 && (Parent.bGroups(Group).Flags & 2) == 0)
			return false;
		return (Flags & 2) != 0;
	}

	boolean IsVisible(int nRow) {
		if (!Shown())
			return false;
		// -1 means no per-row override
		if (nRow < Values.length && Values[nRow].Visible != -1)
			return Values[nRow].Visible == 1;
		return true;
	}

	/**
	 * Whether the cell can be edited. FlColor skips the record-availability checks, so a cell can
	 * be drawn as enabled where editing is not allowed.
	 */
	boolean IsEnabled(int nRow, boolean FlColor) {
		if (IdxPanel != 0)
			return false;
		if (!IsVisible(nRow))
			return false;
		if (Parent.Status() == 1)
			return (Parent.Flags & 0x1000000) != 0 && nRow == 0;	// only the first row holds search values
		int n = Parent.Queries[0].RecordCount();
		int m = Parent.Queries[0].GetAttRecNumber() + nRow;
		if (m > n && (Parent.Flags & 0x800000) == 0 && !FlColor)
			return false;	// no new records
		if (m <= n && (Parent.Flags & 0x200000) == 0 && !FlColor)
			return false;	// no updates
		if (DataType == Glb.DT_DOC_OLE && (m > n || Parent.Status() != 2) && !FlColor)
			return false;	// blobs only on saved records, outside editing
		if (Unbound && m > n && !FlColor)
			return false;
		if (Page != -1 && (Parent.bPages(Page).Flags & 1) == 0)
			return false;
		if (Group != -1 && (Parent.bGroups(Group).Flags & 1) == 0)
			return false;
		if ((Flags & 1) == 0)
			return false;
		if (nRow < Values.length && Values[nRow].Enabled != -1)
			return Values[nRow].Enabled == 1;
		return true;
	}

	int GetVisualStyle(int nRow) {
		if (nRow >= 0 && nRow < Values.length && Values[nRow].VisualStyle != -1)
			return Values[nRow].VisualStyle;
		return VisualStyle;
	}

	private int CtrlType(int nRow) {
		return Parent.VS.ControlType(GetVisualStyle(nRow));
	}

	// Hyperlink style (visual flag 0x200000), activable field (0x1000) or a button with no query.
	boolean CanHyperLink(int nRow) {
		if ((Parent.VS.Flags(GetVisualStyle(nRow)) & 0x200000) != 0)
			return true;
		if ((Flags & 0x1000) != 0)
			return true;
		return IdxPanel == -1 && Parent.VS.ControlType(VisualStyle) == 6;
	}

	boolean CanActivate() {
		int nRow = IdxPanel == -1 ? 0 : Parent.AttR;
		boolean e = IdxPanel == -1 ? (Flags & 1) != 0 : IsEnabled(nRow, true);
		if ((Flags & 0x1000000) != 0 && !e)
			return false;
		return (Parent.VS.Flags(GetVisualStyle(nRow)) & 0x200000) != 0 || (Flags & 0x1000) != 0;
	}

	/**
	 * Fires CellActivated for the current row; an uncancelled hyperlink opens its address (the
	 * header for fields with no query, the cell text otherwise). Without flForce only hyperlinks
	 * and buttons are activated. Returns whether the field was activated.
	 */
	boolean Activate(boolean flForce) {
		int nRow = IdxPanel == -1 ? 0 : Parent.AttR;
		if (!flForce && !CanHyperLink(nRow))
			return false;
		IDVariant Cancel = new IDVariant();
		Parent.FireCellActivated(new IDVariant(Index), Cancel);
		if (Cancel.isFalse() && (Parent.VS.Flags(GetVisualStyle(nRow)) & 0x200000) != 0) {
			String url = IdxPanel == -1 ? Header : Values[nRow].Text;
			if (url.indexOf("://") > 0) {
				try {
					Parent.MainFrm.getAppletContext().showDocument(new URL(url), "_blank");
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Dynamic properties
	// ---------------------------------------------------------------------------------------

	void SetVisualStyle(int NewValue) {
		// A bound field being validated gets a per-row style.
		if (Parent.ValidatingRow != -1 && IdxPanel != -1)
			Values[Parent.ValidatingRow].VisualStyle = NewValue;
		else
			VisualStyle = NewValue;
		InvalidateField();
	}

	// Mask bit 2 selects visibility and bit 1 enabled, for the row being validated.
	void SetDynFlags(int vFlags, int Mask) {
		if ((Mask & 2) != 0)
			Values[Parent.ValidatingRow].Visible = (vFlags & 2) != 0 ? 1 : 0;
		if ((Mask & 1) != 0)
			Values[Parent.ValidatingRow].Enabled = (vFlags & 1) != 0 ? 1 : 0;
	}

	void ResetDynProp(int nRow) {
		Values[nRow].ClearDynProp();
	}

	// ---------------------------------------------------------------------------------------
	// Geometry
	// ---------------------------------------------------------------------------------------

	void SetRect(int PropType, Rectangle r, int hr, int vr) {
		Rect[PropType] = r;
		HResMode[PropType] = hr;
		VResMode[PropType] = vr;
	}

	void SetHeaderSize(int PropType, int s) {
		HeaderSize[PropType] = s;
	}

	/**
	 * Applies a panel size change in the current mode: resize mode 2 moves the field, 3 stretches
	 * it. List columns are laid out by the panel. In list mode the fields beside the list follow
	 * the list width change (oxl), elsewhere the whole change (ox).
	 */
	void Resize(int oxl, int oy, int ox) {
		int mode = Parent.PanelMode;
		boolean ok;
		if (mode == 0)
			ok = (Flags & 0x20000) != 0 && (Flags & 0x10000) == 0;
		else
			ok = (Flags & 0x40000) != 0;
		if (!ok)
			return;
		int dx = mode == 0 ? oxl : ox;
		if (HResMode[mode] == 2)
			Rect[mode].x += dx;
		if (HResMode[mode] == 3)
			Rect[mode].width += dx;
		if (VResMode[mode] == 2)
			Rect[mode].y += oy;
		if (VResMode[mode] == 3)
			Rect[mode].height += oy;
	}

	private boolean IsVertHeader(int mode) {
		return (Flags & (mode == 0 ? 0x200000 : 0x400000)) != 0;
	}

	private boolean IsHeaderHidden(int mode) {
		return (Flags & (mode == 0 ? 0x80000 : 0x100000)) != 0;
	}

	// List columns have their header on the panel's header row; other fields have it on the left
	// (or on top, when vertical) of their rectangle. A hidden header gives an empty rectangle.
	Rectangle GetHeaderRect(int mode) {
		if (mode == 0 && ListList())
			return new Rectangle(Rect[0].x, Parent.ListRect.y, Rect[0].width, Parent.HeaderSize);
		if (IdxPanel == -1)
			return new Rectangle(Rect[mode]);
		if (IsHeaderHidden(mode))
			return new Rectangle(Rect[mode].x, Rect[mode].y, 0, 0);
		Rectangle r = new Rectangle(Rect[mode]);
		if (IsVertHeader(mode))
			r.height = HeaderSize[mode];
		else
			r.width = HeaderSize[mode];
		return r;
	}

	// List rows are stacked by the row height plus the style's row offset; other values give up
	// the header size plus a 4 pixel gap.
	Rectangle GetValueRect(int mode, int nRow) {
		Rectangle r = new Rectangle(Rect[mode]);
		if (mode == 0 && ListList()) {
			r.height = Parent.MaxHRow;
			r.y += nRow * (Parent.MaxHRow + Parent.VS.RowOffset(VisualStyle));
			return r;
		}
		if (IdxPanel == -1 || IsHeaderHidden(mode))
			return r;
		if (IsVertHeader(mode)) {
			r.height -= HeaderSize[mode] + 4;
			r.y += HeaderSize[mode] + 4;
		}
		else {
			r.width -= HeaderSize[mode] + 4;
			r.x += HeaderSize[mode] + 4;
		}
		return r;
	}

	/**
	 * Recomputes the header text for the current mode, abbreviated when it does not fit (Abbreviato
	 * then makes the tooltip show the full header), and places the sub-frame.
	 */
	void AdjustHeader() {
		int mode = Parent.PanelMode;
		AbbrHeader = Header;
		if (mode >= 0 && Header.length() > 0 && (IdxPanel == -1 || !IsHeaderHidden(mode))) {
			Rectangle r = GetHeaderRect(mode);
			boolean single = (mode == 0 && ListList()) || !IsVertHeader(mode) && NumRow[mode] < 2;
			AbbrHeader = Parent.VS.AdjustTextToRect(Header, r, VisualStyle, HdrFont(mode), single, Parent);
		}
		Abbreviato = !AbbrHeader.equals(Header);
		AdjustSubFrame();
	}

	// The sub-frame occupies the value area of the field and is shown only while the field is.
	void AdjustSubFrame() {
		if (SubFramePanel == null)
			return;
		boolean vis = Parent.PanelMode >= 0 && IsPresent();
		if (vis) {
			Rectangle r = GetValueRect(Parent.PanelMode, 0);
			Point z = Parent.GetScrollPosition();
			r.translate(-z.x, -z.y);
			if (!r.equals(SubFramePanel.getBounds()))
				SubFramePanel.setBounds(r);
		}
		if (SubFramePanel.isVisible() != vis)
			SubFramePanel.setVisible(vis);
	}

	// ---------------------------------------------------------------------------------------
	// Painting
	// ---------------------------------------------------------------------------------------

	private int HdrFont(int mode) {
		return (mode == 0 && ListList()) ? 2 : 3;
	}

	void Paint(Graphics g) {
		int mode = Parent.PanelMode;
		if ((Image.length() > 0) && (ObjImage == null)) {
			ObjImage = Parent.MainFrm.LoadImage("images/" + Image);
			// A failed load clears Image so it is not retried on every paint.
			if (ObjImage == null)
				Image = "";
		}
		AdjustSubFrame();
		if (IdxPanel == -1) {
			PaintStatic(g);
			return;
		}
		if (!IsHeaderHidden(mode) || (mode == 0 && ListList()))
			PaintHeader(g, mode);
		if (SubFrame > 0)
			return;
		if (mode == 0 && ListList()) {
			for (int i = 0; i < Values.length; i++)
				PaintValue(g, GetValueRect(0, i), i);
		}
		else if (Parent.AttR < Values.length)
			PaintValue(g, GetValueRect(mode, 0), Parent.AttR);
	}

	// A field with no query is a label, or a button when its style is a button (control type 6).
	private void PaintStatic(Graphics g) {
		Rectangle r = new Rectangle(Rect[Parent.PanelMode]);
		boolean btn = Parent.VS.ControlType(VisualStyle) == 6;
		int brd = btn ? ((Parent.PressedButton == this) ? 0x106 : 6) : -1;
		Parent.VS.DrawObject(g, r, VisualStyle, btn ? 10 : -1, ObjImage, brd, AbbrHeader, 3, 1,
				false, btn ? 4 : 256 + 3, false, false, null, null, false);
	}

	private void PaintHeader(Graphics g, int mode) {
		Rectangle r = GetHeaderRect(mode);
		if (r.width <= 0 || r.height <= 0)
			return;
		boolean list = mode == 0 && ListList();
		// A numeric header over a list column is right aligned, like its values.
		int aln = 256 + (list ? 2 : 3);
		if (list && Glb.ClassDT(DataType) == Glb.DTC_NUMBER && ValueList.size() == 0 && !AutoLookup())
			aln = 4;
		Parent.VS.DrawObject(g, r, VisualStyle, list ? 7 : -1, ObjImage, list ? 2 : -1, AbbrHeader,
				HdrFont(mode), list ? 3 : 13, IsVertHeader(mode) && !list, aln, false, false, null, null, false);
		if (list && SortMode != 0)
			Parent.VS.DrawArrow(g, r, null, SortMode == -1, aln != 4);
	}

	/**
	 * Draws one value: background by state (14 search row, 9 current editable row, 5 alternate
	 * row, 4 normal; 16 and 15 read-only), then the value as text, check box, option buttons or
	 * blob; cells in error get a red frame.
	 */
	private void PaintValue(Graphics g, Rectangle r, int nRow) {
		if (!IsVisible(nRow))
			return;
		PValue v = Values[nRow];
		int vs = GetVisualStyle(nRow);
		boolean list = Parent.PanelMode == 0 && ListList();
		boolean enabled = IsEnabled(nRow, true);
		boolean current = list && nRow == Parent.AttR && Parent.NumRows > 1;
		int col;
		if (Parent.Status() == 1 && nRow == 0)
			col = 14;
		else if (enabled)
			col = current ? 9 : ((list && (nRow % 2) == 1) ? 5 : 4);
		else
			col = current ? 16 : 15;
		int brd = list ? 1 : 6;
		// The editor control covers the cell, so only the background is drawn under it.
		if (Parent.CtrlUsed != null && Parent.FocusField == this && nRow == EditRow) {
			Parent.VS.DrawObject(g, r, vs, col, null, brd, null, 1, 1, false, 0, false, false, null, null, false);
			return;
		}
		int ct = Parent.VS.ControlType(vs);
		boolean pushed = Parent.PressedButton == this && nRow == Parent.AttR;
		if (DataType == Glb.DT_DOC_OLE) {
			PaintBlob(g, r, nRow, vs, col, brd);
		}
		else if (ValueList.size() > 0 && (ct == 4 || ct == 5)) {
			Parent.VS.DrawObject(g, r, vs, ct == 5 ? 10 : col, null, brd | (pushed ? 0x100 : 0), v.Text, 1, 1,
					false, 256 + 1, false, false, v.ValueListIndex, ValueList, false);
		}
		else {
			String txt = v.Text;
			if ((Parent.VS.Flags(vs) & 0x10000) != 0)
				txt = txt.replaceAll(".", "*");	// password
			else if (Parent.Status() != 1 && v.ValueListIndex == null && !AutoLookup())
				txt = Parent.VS.ApplyMask(vs, v.Value, txt);
			int aln = (Glb.ClassDT(DataType) == Glb.DTC_NUMBER && ValueList.size() == 0 && !AutoLookup()) ? 4 : 2;
			boolean ok = Parent.VS.DrawObject(g, r, vs, col, null, brd, txt, 1, 1, false, aln, true, true,
					v.ValueListIndex, null, false);
			v.Abbreviato = !ok;
			if (ValueList.size() > 0 && enabled && nRow == Parent.AttR && Parent.FocusField == this) {
				Rectangle rc = new Rectangle(r.x + r.width - 16, r.y + 1, 15, Math.min(r.height - 2, 18));
				Parent.VS.DrawCombo(g, rc);
			}
		}
		if (v.IsError) {
			g.setColor(Color.red);
			g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		}
		if (Parent.FocusField == this && nRow == Parent.AttR && Parent.HasFocus && Parent.CtrlUsed == null)
			Parent.VS.DrawFocusRect(g, new Rectangle(r.x + 1, r.y + 1, r.width - 3, r.height - 3), vs, 1);
	}

	// Blobs show their image inline, otherwise their extension and size. Small blobs are fetched
	// once for showing.
	private void PaintBlob(Graphics g, Rectangle r, int nRow, int vs, int col, int brd) {
		PBlobCache b = Parent.Queries[0].GetBlobData(Index, Values[nRow].Value.intValue());
		String txt = "";
		ImageIcon img = null;
		if (b != null) {
			if (b.ToDownload && !b.Downloading && !b.Downloaded) {
				b.ToDownload = false;
				b.Downloading = true;
				Parent.Queries[0].DownloadBlob(b);
			}
			if (b.InLine)
				img = b.BlobImage;
			else if (b.getSize() > 0)
				txt = (b.getExtension().length() > 0 ? b.getExtension().toUpperCase() + " " : "") + ((b.getSize() + 1023) / 1024) + " KB";
		}
		Parent.VS.DrawObject(g, r, vs, col, img, brd, txt, 1, 1, false, 256 + 1, false, false, null, null, false);
	}

	void InvalidateField() {
		Rectangle r = new Rectangle(Rect[Math.max(Parent.PanelMode, 0)]);
		if (Parent.PanelMode == 0 && ListList()) {
			r.y = Parent.ListRect.y;
			r.height = Parent.ListRect.height;
		}
		Repaint(r);
	}

	void InvalidateField(int nRow) {
		if (Parent.PanelMode == 0 && ListList())
			Repaint(GetValueRect(0, nRow));
		else
			InvalidateField();
	}

	private void Repaint(Rectangle r) {
		Point z = Parent.GetScrollPosition();
		Parent.repaint(r.x - z.x - 1, r.y - z.y - 1, r.width + 3, r.height + 3);
	}

	// ---------------------------------------------------------------------------------------
	// Editing
	// ---------------------------------------------------------------------------------------

	/**
	 * Gives the focus to row nRow of the field: the editable cell gets the editor that fits it
	 * (combo for value lists, text area for multi-row fields, edit box otherwise); check boxes,
	 * option buttons, blobs and read-only cells are handled by the panel itself. An open value
	 * source list on the same row is kept.
	 */
	void SetFocus(int nRow) {
		if (QueryValueSource != null && Parent.CtrlUsed == Parent.CtrlCombo && EditRow == nRow)
			return;
		HideEditControls();
		EditRow = nRow;
		NumEditRow = 1;
		int mode = Parent.PanelMode;
		int vs = GetVisualStyle(nRow);
		int ct = Parent.VS.ControlType(vs);
		if (QueryValueSource != null) {
			ShowValueSource(nRow);
		}
		else if (!IsEnabled(nRow, false) || DataType == Glb.DT_DOC_OLE || (ValueList.size() > 0 && (ct == 4 || ct == 5))) {
			Parent.requestFocusInWindow();
		}
		else if (ValueList.size() > 0 && ct != 2) {
			Parent.CtrlCombo.setEnabled(false);
			Parent.CtrlCombo.removeAllItems();
			for (ListIterator i = ValueList.listIterator(); i.hasNext(); )
				Parent.CtrlCombo.addItem(i.next());
			// An empty entry lets optional fields and search criteria be cleared.
			if (Optional() || Parent.Status() == 1)
				Parent.CtrlCombo.addItem("");
			int pos = Values[nRow].ValueListIndex != null ? ValueList.indexOf(Values[nRow].ValueListIndex) : -1;
			if (pos == -1 && (Optional() || Parent.Status() == 1))
				pos = ValueList.size();
			Parent.CtrlCombo.setSelectedIndex(pos);
			Parent.CtrlCombo.setEnabled(true);
			VSStartIdx = pos;
			ShowControl(Parent.CtrlCombo, nRow);
		}
		else {
			boolean multi = NumRow[Math.max(mode, 0)] > 1 || DataType == Glb.DT_DOC_TEXT;
			Parent.TxtDoc.limit = (Glb.ClassDT(DataType) == Glb.DTC_CHAR && MaxLength > 0 && Parent.Status() != 1) ? MaxLength : 0;
			if (multi) {
				Parent.CtrlArea.setText(Values[nRow].Text);
				Parent.CtrlArea.setCaretPosition(0);
				NumEditRow = Math.max(2, NumRow[Math.max(mode, 0)]);
				ShowControl(Parent.ScrollArea, nRow);
				Parent.CtrlUsed = Parent.CtrlArea;
				Parent.CtrlArea.requestFocusInWindow();
			}
			else {
				Parent.CtrlEdit.setText(Values[nRow].Text);
				Parent.CtrlEdit.selectAll();
				boolean right = Glb.ClassDT(DataType) == Glb.DTC_NUMBER && !AutoLookup();
				Parent.CtrlEdit.setHorizontalAlignment(right ? SwingConstants.RIGHT : SwingConstants.LEFT);
				ShowControl(Parent.CtrlEdit, nRow);
			}
		}
		InvalidateField(nRow);
	}

	// Places c over the value of row nRow, with the field's font and edit colours, and focuses it.
	private void ShowControl(JComponent c, int nRow) {
		int vs = GetVisualStyle(nRow);
		JComponent ed = c == Parent.ScrollArea ? Parent.CtrlArea : c;
		ed.setFont(Parent.VS.Font(vs, 1));
		ed.setBackground(Parent.VS.GetEditColor(vs));
		Color fc = Parent.VS.GetColor(vs, 1);
		if (fc != null)
			ed.setForeground(fc);
		c.setVisible(true);
		Parent.CtrlUsed = ed;
		AdjustEditControl();
		ed.requestFocusInWindow();
	}

	// Keeps the editor over its cell after scrolling or a layout change.
	void AdjustEditControl() {
		JComponent c = Parent.CtrlUsed;
		if (c == null || c == Parent.CtrlDate || EditRow < 0)
			return;
		if (c == Parent.CtrlArea)
			c = Parent.ScrollArea;
		Rectangle r = GetValueRect(Math.max(Parent.PanelMode, 0), (Parent.PanelMode == 0 && ListList()) ? EditRow : 0);
		Point z = Parent.GetScrollPosition();
		r.translate(-z.x, -z.y);
		r.grow(-1, -1);
		if (c == Parent.CtrlCombo && QueryValueSource != null)
			r.width = Math.max(r.width, VSWidth);
		c.setBounds(r);
		c.revalidate();
	}

	private void HideEditControls() {
		Parent.CtrlEdit.setVisible(false);
		Parent.ScrollArea.setVisible(false);
		Parent.CtrlCombo.setVisible(false);
		if (Parent.CtrlDatePopup != null) {
			Parent.CtrlDatePopup.hide();
			Parent.CtrlDatePopup = null;
		}
		Parent.CtrlUsed = null;
	}

	/**
	 * Whether the arrow key leaves the editor: at the start or end of the text for left and
	 * right, on the first or last line for up and down. Lists and the calendar keep the keys.
	 */
	boolean EditBoundary(int VKDir) {
		JComponent c = Parent.CtrlUsed;
		if (c == null)
			return true;
		if (c == Parent.CtrlCombo || c == Parent.CtrlDate)
			return VKDir == java.awt.event.KeyEvent.VK_LEFT || VKDir == java.awt.event.KeyEvent.VK_RIGHT;
		javax.swing.text.JTextComponent t = (javax.swing.text.JTextComponent)c;
		int p = t.getCaretPosition();
		int len = t.getDocument().getLength();
		switch (VKDir) {
			case java.awt.event.KeyEvent.VK_LEFT:	return p == 0;
			case java.awt.event.KeyEvent.VK_RIGHT:	return p >= len;
			case java.awt.event.KeyEvent.VK_UP:
				return c instanceof JTextField || t.getText().lastIndexOf('\n', p - 1) == -1;
			case java.awt.event.KeyEvent.VK_DOWN:
				return c instanceof JTextField || t.getText().indexOf('\n', p) == -1;
		}
		return true;
	}

	/**
	 * Stores the editor content into row nRow and hides the editor; returns true when the cell
	 * changed. With flValidate a change fires ValidateCell, and a cancel there restores the old
	 * value and sets LastMemoWasCancelled, so the focus stays on the cell. flCancel drops the
	 * editor content, as DontSave does once (ESC in a list or calendar).
	 */
	boolean MemoInput(int nRow, boolean flValidate, boolean flCancel) {
		LastMemoWasCancelled = false;
		JComponent c = Parent.CtrlUsed;
		if (c == null || nRow != EditRow || nRow >= Values.length)
			return false;
		// A value source list still open was not chosen from yet: it stays.
		if (c == Parent.CtrlCombo && QueryValueSource != null && Parent.CtrlCombo.isPopupVisible() && !DontSave && !flCancel)
			return false;
		boolean drop = DontSave || flCancel || !IsEnabled(nRow, false) && QueryValueSource == null;
		DontSave = false;
		String text = c == Parent.CtrlArea ? Parent.CtrlArea.getText() : Parent.CtrlEdit.getText();
		int pos = Parent.CtrlCombo.getSelectedIndex();
		HideEditControls();
		PQuery vsq = QueryValueSource;
		QueryValueSource = null;
		if (drop)
			return false;
		PValue v = Values[nRow];
		IDVariant oldValue = new IDVariant(v.Value);
		String oldText = v.Text;
		PVLItem oldPos = v.ValueListIndex;
		boolean wasModified = v.Modified;
		if (c == Parent.CtrlCombo) {
			if (pos == VSStartIdx)
				return false;
			if (vsq != null) {
				IDVariant v1 = new IDVariant(), v2 = new IDVariant();
				// Past the rows is the empty entry of optional fields.
				if (pos < 0 || !vsq.GetValueSourceAt(pos, v1, v2)) {
					v1 = new IDVariant();
					v2 = new IDVariant("");
				}
				if (AutoLookup())
					v.SetNewAutoLookupValues(v1, v2);
				else
					v.SetNewValue(v1);
			}
			else
				v.SetNewPosition(pos >= 0 && pos < ValueList.size() ? (PVLItem)ValueList.get(pos) : null);
		}
		else if (c == Parent.CtrlDate) {
			java.util.Date d = Parent.CtrlDate.getDate();
			v.SetNewValue(d != null ? new IDVariant(d) : new IDVariant());
		}
		else if (text.equals(oldText) && !v.NotValidated) {
			return false;
		}
		else if (AutoLookup() && text.length() > 0) {
			if (!DoAutoLookup(nRow, text, oldValue))
				return false;
		}
		else {
			v.SetNewText(text, Parent.Status() != 1);
		}
		boolean modif = v.NotValidated || !v.Value.equals(oldValue) || !v.Text.equals(oldText);
		if (!modif)
			return false;
		if (Unbound && v.Modified && Parent.Status() != 1)
			Parent.Queries[0].WriteUnboundValue(nRow, this);
		if (flValidate && IdxPanel == 0 && Parent.Status() != 1) {
			IDVariant Cancel = new IDVariant();
			v.ClearError();
			int vr = Parent.ValidatingRow;
			Parent.ValidatingRow = nRow;
			Parent.FireValidateCell(new IDVariant(Index), new IDVariant(true), Cancel, new IDVariant(wasModified),
					new IDVariant(Parent.IsRowModified(nRow)), new IDVariant(Parent.IsNewRow()));
			Parent.ValidatingRow = vr;
			if (Cancel.isTrue()) {
				v.Value = oldValue;
				v.Text = oldText;
				v.ValueListIndex = oldPos;
				v.NotValidated = false;
				v.Modified = wasModified;
				LastMemoWasCancelled = true;
				InvalidateField(nRow);
				return false;
			}
			// Text the handler did not turn into a valid value is an error of the cell.
			if (v.NotValidated) {
				v.IsError = true;
				v.ErrorText = "Valore non valido";
			}
		}
		InvalidateField(nRow);
		return true;
	}

	/**
	 * Looks the typed text up with the second text of the field's query: one match sets value
	 * and description, several open the list of matches on the cell, none keeps the old value.
	 * Returns whether the value was set.
	 */
	private boolean DoAutoLookup(int nRow, String text, IDVariant oldValue) {
		PQuery q = null;
		for (int i = 0; i < Parent.UQueries() && q == null; i++) {
			if (Parent.bQueries(i).FieldIndex == Index)
				q = Parent.bQueries(i);
		}
		PValue v = Values[nRow];
		if (q == null) {
			v.SetNewText(text, false);
			return true;
		}
		// The query reads its parameter from the row: the typed text stands in for the value.
		String oldText = v.Text;
		v.Value = new IDVariant(text);
		v.Text = text;
		boolean ok = q.GetValueSource(nRow, true);
		v.Value = oldValue;
		v.Text = oldText;
		int n = 0;
		try {
			n = ok ? q.RS.size() : 0;
		} catch (Exception e) {
		}
		if (n == 1) {
			IDVariant v1 = new IDVariant(), v2 = new IDVariant();
			try {
				q.RS.MoveFirst();
				v1 = q.RS.Get(1);
				v2 = q.RS.Get(q.RS.GetNumFields());
			} catch (SQLException s) {
				return false;
			}
			v.SetNewAutoLookupValues(v1, v2);
			return true;
		}
		if (n > 1) {
			QueryValueSource = q;
			LastMemoWasCancelled = true;	// the focus stays here, where SetFocus opens the list
		}
		return false;
	}

	/**
	 * Shows the values of query q for the current row in the combo (double click or lookup
	 * command on the field).
	 */
	void EnableValueSource(PQuery q) {
		int nRow = Parent.AttR;
		if (!IsEnabled(nRow, false) || !q.GetValueSource(nRow, false))
			return;
		QueryValueSource = q;
		Parent.FocusField = this;
		HideEditControls();
		EditRow = nRow;
		ShowValueSource(nRow);
	}

	private void ShowValueSource(int nRow) {
		PQuery q = QueryValueSource;
		InitComboListener();
		VSWidth = q.FillValueSource(Parent.CtrlCombo, Values[nRow].Value, Values[nRow].Text, GetVisualStyle(nRow), Optional());
		if (VSWidth == 0) {
			QueryValueSource = null;
			return;
		}
		VSStartIdx = Parent.CtrlCombo.getSelectedIndex();
		ShowControl(Parent.CtrlCombo, nRow);
		Parent.CtrlCombo.showPopup();
	}

	/**
	 * A user choice in the combo (not the selection made while filling it, done with the combo
	 * disabled) or a day picked in the calendar commits the focus cell.
	 */
	private void InitComboListener() {
		if (Parent.CtrlCombo.getClientProperty(PField.class) != null)
			return;
		final IDPanel p = Parent;
		p.CtrlCombo.putClientProperty(PField.class, Boolean.TRUE);
		p.CtrlCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (p.CtrlCombo.isEnabled() && p.CtrlUsed == p.CtrlCombo && p.FocusField != null && !p.CtrlCombo.isPopupVisible())
					p.SetInput(p.AttR, p.AttC, false, true);
			}
		});
		p.CtrlDate.getDayChooser().addPropertyChangeListener("day", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (p.CtrlUsed == p.CtrlDate && p.FocusField != null)
					p.SetInput(p.AttR, p.AttC, false, true);
			}
		});
	}

	/**
	 * Double click on the focus cell: dates open the calendar, lists open their drop-down and
	 * blobs are opened. Returns whether the field handled it.
	 */
	boolean OnDoubleClick() {
		int nRow = Parent.AttR;
		if (DataType == Glb.DT_DOC_OLE) {
			OnBlobCommand(0x2000);
			return true;
		}
		if (!IsEnabled(nRow, false))
			return false;
		if (Parent.CtrlUsed == Parent.CtrlCombo) {
			Parent.CtrlCombo.showPopup();
			return true;
		}
		if (DataType == Glb.DT_DATE || DataType == Glb.DT_DATETIME) {
			InitComboListener();
			Parent.MemoInput(false);
			Parent.FocusField = this;
			HideEditControls();
			EditRow = nRow;
			java.util.Date d = Values[nRow].Value.Type == IDVariant.NULL ? new java.util.Date() : Values[nRow].Value.dateValue();
			Parent.CtrlDate.setDate(d);
			Rectangle r = GetValueRect(Parent.PanelMode, (Parent.PanelMode == 0 && ListList()) ? nRow : 0);
			Point z = Parent.GetScrollPosition();
			Point s = Parent.getLocationOnScreen();
			Parent.CtrlDatePopup = PopupFactory.getSharedInstance().getPopup(Parent, Parent.CtrlDate,
					s.x + r.x - z.x, s.y + r.y + r.height - z.y);
			Parent.CtrlDatePopup.show();
			Parent.CtrlUsed = Parent.CtrlDate;
			Parent.CtrlDate.requestFocusInWindow();
			return true;
		}
		return false;
	}

	/**
	 * Click (or space with a null event) on the focus cell: check boxes toggle, option buttons
	 * take the clicked item (the next one from the keyboard). Returns whether the value changed.
	 */
	boolean mouseReleased(MouseEvent e) {
		int nRow = Parent.AttR;
		if (nRow >= Values.length || ValueList.size() == 0 || !IsEnabled(nRow, false))
			return false;
		PValue v = Values[nRow];
		int ct = CtrlType(nRow);
		PVLItem NewPos = null;
		if (ct == 4) {
			NewPos = (PVLItem)ValueList.get(v.ValueListIndex == ValueList.get(0) ? 1 : 0);
		}
		else if (ct == 5) {
			if (e == null) {
				int i = ValueList.indexOf(v.ValueListIndex);
				NewPos = (PVLItem)ValueList.get((i + 1) % ValueList.size());
			}
			else {
				Point p = e.getPoint();
				Point z = Parent.GetScrollPosition();
				p.translate(z.x, z.y);
				for (ListIterator i = ValueList.listIterator(); i.hasNext() && NewPos == null; ) {
					PVLItem it = (PVLItem)i.next();
					if (it.Rect != null && it.Rect.contains(p))
						NewPos = it;
				}
			}
		}
		if (NewPos == null || NewPos == v.ValueListIndex)
			return false;
		v.SetNewPosition(NewPos);
		InvalidateField(nRow);
		return true;
	}

	/**
	 * Blob commands on the current row: 0x400 saves the blob to a file, 0x800 deletes it, 0x1000
	 * loads a new one from a file (up to MaxUploadSize), 0x2000 opens it.
	 */
	void OnBlobCommand(int CmdIdx) {
		int nRow = Parent.AttR;
		PBlobCache b = Parent.Queries[0].GetBlobData(Index, Values[nRow].Value.intValue());
		if (b == null)
			return;
		JFileChooser fc = new JFileChooser();
		boolean modif = false;
		try {
			switch (CmdIdx) {
				case 0x400:
					if (b.Downloaded && b.getFile().length() > 0 && fc.showSaveDialog(Parent) == JFileChooser.APPROVE_OPTION)
						Glb.CopyFile(fc.getSelectedFile().getPath(), b.getFile());
					break;
				case 0x800:
					b.Update(null);
					modif = true;
					break;
				case 0x1000:
					if (fc.showOpenDialog(Parent) == JFileChooser.APPROVE_OPTION) {
						File f = fc.getSelectedFile();
						if (f.length() > MaxUploadSize)
							Parent.MainFrm.ErrObj.ShowMessage("Blob", 0, "Il file supera la dimensione massima di " + (MaxUploadSize / 1024) + " KB", "", "", Code, false, false);
						else {
							b.Update(f);
							modif = true;
						}
					}
					break;
				case 0x2000:
					if (b.Downloaded && b.getFile().length() > 0)
						Desktop.getDesktop().open(new File(b.getFile()));
					break;
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		if (modif) {
			Values[nRow].Modified = true;
			Parent.SetModified();
			Parent.InvalidatePanel();
		}
	}
}
