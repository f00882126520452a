/*
 * Represents one column or static item of a panel: its list and form rectangles, flag bits,
 * captions, optional value list and an array of per-row PValue cells. Render leads to RenderForm,
 * RenderList or RenderStatic, and from there to RenderValue, which picks the check, option, combo,
 * blob or rich-editor renderer; ProcessRequest reads posted text back through ProcessRowChange.
 * SetBuffer, SetIMDBBuffer and SetDOBuffer load cells from a row set, an in-memory table or a
 * document, and ValidateCell checks them. Field-level changes are recorded as property indexes by
 * RD3Change and later written as XML attributes by RD3RenderDifference through SetRD3Property.
 * Much of the work depends on shared panel state: Parent.ValidatingRow decides whether a setter
 * targets one cell or the whole field, Parent.AttR is the current row, and Values must be sized by
 * set_BuffSize before any row-indexed call.
 */
package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.Rect;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import com.melretor.IDL;
import java.util.ListIterator;
import com.melretor.IDCachedRowSet;
import com.melretor.doc.IDDocument;
import javax.servlet.http.HttpServletRequest;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.DOMDProp;
import java.math.BigDecimal;
import java.sql.SQLException;
import com.melretor.XMLNode;
import com.melretor.doc.DOMDLinkedDoc;
import java.util.Arrays;

/**
 * One instance per panel column or static item; IdxPanel, Flags and the visual style decide which
 * rendering, input and validation paths below apply to it.
 */
public final class PField implements Serializable
{
	/**
	 * Nearly every method reads this panel for its visual styles (VS), status, current row (AttR),
	 * row being validated (ValidatingRow), queries, pages and groups, so it must be set before
	 * anything here is rendered, loaded or validated.
	 */
	IDPanel Parent;						//Pannello di appartenenza

	/**
	 * Position of the field inside the panel. It builds the HTML names F{FrIndex}C{Index}R{row}
	 * that ProcessRequest reads back, and it is compared with each query's FieldIndex to find the
	 * query that feeds this field.
	 */
	int Index;							//Indice attuale

	/**
	 * Field-wide style index. A PValue whose own VisualStyle is not -1 overrides it for that row
	 * (see GetVisualStyle), and SetVisualStyle treats style 0 as control type 1.
	 */
	int VisualStyle;					//Indice sul visual styles di panel
	/**
	 * Bit mask tested throughout. IsVisible and IsPresent read bit 2 as visibility and IsEnabled
	 * reads bit 1 as enablement. Bits 0x20000 and 0x40000 mark presence in list and form mode, and
	 * 0x10000 selects the per-row grid layout in list mode.
	 */
	int Flags;

	int DesignFlags = 0xFFFFFFFF;
	int RoleFlags = 0xFFFFFFFF;

	/**
	 * File name under images/, drawn as the background of the header, or of the value when
	 * ShowFieldImageInValue is set.
	 */
	String Image = "";
	/**
	 * Written to the client as irm only when it differs from this default of 1.
	 */
	int ImageResMode = 1;

	/**
	 * Header is the full caption, used as static text and in trace captions; the two abbreviations
	 * are what list and form headers actually display.
	 */
	String Header = "";
	String AbbrHeaderList = "";
	String AbbrHeaderForm = "";
	String Tooltip = "";
	/**
	 * Identifier passed to DTTObj for element ids, trace messages and recorded test items.
	 */
	public String iGuid;

	/**
	 * -1 means the field belongs to no page or group. Otherwise these index Parent.bPages and
	 * Parent.bGroups, whose bit 2 gates presence and whose bit 1 gates enablement.
	 */
	int Page;
	int Group;

	/**
	 * -1 marks a static field with no data and 0 binds the field to the panel's main query. A
	 * positive value binds it to Queries[IdxPanel], whose LKEParams must be set for the field to
	 * be enabled or to accept posted input.
	 */
	public int IdxPanel = -1;

	String Expr;
	/**
	 * Column, in-memory field or document property name that GetRSIdx, GetRSIMDBIdx and GetDOIdx
	 * use to locate the field's data.
	 */
	String Code = "";

	/**
	 * DataType 10 is treated as a blob everywhere below, and 6 and 8 get a calendar activator.
	 * Glb.ClassDT maps the type to class 1, 2 or 3, which GetClientMask handles as numeric, date
	 * and alphanumeric masks.
	 */
	int DataType;
	/**
	 * SetBuffer and its siblings raise this when loaded text is longer. It also sizes default
	 * integer masks and the padding of alphanumeric masks.
	 */
	int MaxLength;
	/**
	 * Decimal scale applied to loaded BigDecimal values, and the number of decimals kept in
	 * currency masks of type 3.
	 */
	int vScale;							// Virtual scale

	/**
	 * Bits read by VisualFlag. Bit 2 turns on automatic group labels, and set_VisualFlag notifies
	 * the panel when bit 4 or 16 changes.
	 */
	int iVisualFlags;					//Campo flags custom

	/**
	 * PVLItem entries in display order. When the list is not empty the value is drawn as a check
	 * box, radio group or combo according to the control type, and a check box treats the first
	 * entry as its checked value.
	 */
	LinkedList ValueList = new LinkedList();

	//Caratteristiche vista griglia (lista)
	int ListLeft;
	/**
	 * With ListLeft, these form the list-mode rectangle in pixels. FldRect adds 20 to the left
	 * edge when a row selector is shown; set_FldRect stores values without that shift.
	 */
	int ListTop;
	int ListWidth;
	int ListHeight;

	//Frame normale
	int FormLeft;
	/**
	 * With FormLeft, these form the form-mode rectangle; ExtendLookup swaps the left edge with the
	 * master field's.
	 */
	int FormTop;
	int FormWidth;
	int FormHeight;

	/**
	 * A count above 1 makes the value multi-row: a textarea instead of an input, wrapping allowed,
	 * and radio items on separate lines.
	 */
	int FormNumRow;						//Numero righe in form
	int ListNumRow;						//Numero righe in lista

	/**
	 * Last rectangles passed to SetRect for each layout.
	 */
	public Rect DesignListRect;
	public Rect DesignFormRect;

	/**
	 * 0 means unsorted. RenderList shows sortup.gif for -1 and sortdn.gif for any other non-zero
	 * value.
	 */
	int SortMode;
	/**
	 * -1 means the field has no sort column of its own; fields outside the main query are sortable
	 * only when this is set.
	 */
	int SortFld = -1;
	/**
	 * Last applied QBE text, sent as qbf when list QBE is enabled.
	 */
	String LastQBE = "";
	PVLItem[] LastQBEPos = new PVLItem[0];

	/**
	 * When false, row 0 is not editable in QBE status and gets no QBE background color.
	 */
	boolean QBEEnabled = true;

	/**
	 * Size limit of 50 KB passed to GetBlobFromCache when blob values are loaded.
	 */
	int MaxAutoShowSize = 50 * 1024;
	/**
	 * Shown to the user in upload mode, and sent as mus only when it differs from this 10 MB
	 * default.
	 */
	int MaxUploadSize = 10 * 1024 * 1024;					//10 MB
	/**
	 * True opens blob documents through the OpenDoc script; false uses a plain link.
	 */
	boolean BlobNewWindow = true;

	/**
	 * Upload options, written to the full client tree only when they differ from these defaults.
	 */
	boolean MultiUpload = false;
	int MaxUploadFiles = 0;
	String UploadExtensions = "";
	String UploadDescription = "";

	int MstCol;

	/**
	 * Index into the form's Frames of embedded content for a static field; 0 means none.
	 */
	int SubFrame = 0;
	/**
	 * Index into w.CmdObj.CmdLin of the command bound to this field, 0 meaning none. A bound
	 * command adds a function key mapping in Render and a confirmation event on activator buttons.
	 */
	int CmdIdx = 0;

	/**
	 * Each array is indexed by layout, 0 for list and 1 for form. In Resize, mode 2 moves the
	 * field and mode 3 stretches it; mode 1 is the default that is not written to the client.
	 */
	int HResMode[] = new int[2];
	int VResMode[] = new int[2];
	int HeaderSize[] = new int[2];
	/**
	 * One cell per displayed row, starting empty. set_BuffSize must size it before row-indexed
	 * methods such as GetVisualStyle are called.
	 */
	PValue[] Values = new PValue[0];

	/**
	 * Cached column index, -1 while unresolved. GetRSIdx, GetRSIMDBIdx and GetDOIdx all fill this
	 * same field, so the first source that resolves it fixes the index used afterwards.
	 */
	int RSIdx = -1;
	/**
	 * -2 means not looked up yet and -1 means the master table has no such field; see GetIMDBIdx.
	 */
	int ImdbIdx = -2;
	int PriIdx = -1;
	/**
	 * Row whose select list was written by the last render, or -1. ProcessRequest marks that row
	 * for redraw and resets this to -1.
	 */
	int HadCombo = -1;

	/**
	 * Set temporarily to the query whose FieldIndex matches this field while a value is rendered
	 * or traced, and usually reset to null right after.
	 */
	PQuery QueryValueSource;			//Query di valori associati al campo

	/**
	 * Unbound values are written back with WriteUnboundValue, and IsEnabled disables the field on
	 * new rows.
	 */
	boolean Unbound = false;

	/**
	 * When false, edits do not leave the cell Modified, so they cause no validation, and a locked
	 * panel no longer disables the field.
	 */
	boolean CauseValidation = true;

	/**
	 * Set by GetDOIdx when the field maps to a named document property instead of a regular one.
	 */
	boolean IsNamed = false;			//Se campo con nome

	boolean IsExtended = false;

	String IDLista = "";

	/**
	 * 1 selects the rich text editor drawn by RenderFCK; its text bypasses masks and HTML
	 * encoding.
	 */
	int EditorType = 0;

	/**
	 * Custom activator image and width. An ActWidth of -9999 means the ActImgWidth parameter is
	 * used.
	 */
	String ActImg = null;
	int ActWidth = -9999;

	/**
	 * RenderDifference re-renders the header while this is set, and ResetRD clears it.
	 */
	boolean RDCaption = false;			//Il caption deve essere visibile in RD

	//Transform

	int Transformation = 0;
	/**
	 * With Transformation 3 or 6, TrFormat names the column to read instead of Code. All three
	 * values are passed to Glb.GetTD when loading from a row set.
	 */
	String TrFormat = "";
	int TrOffset = 0;

	public boolean QBELike = true;
	/**
	 * Current extension state, so ExtendLookup swaps geometry only when the requested state
	 * differs.
	 */
	boolean flLookupExtended = false;

	/**
	 * Written as a comma-separated list without spaces in the pdp attribute.
	 */
	int[] PosDimPerc;

	/**
	 * Maps a PValue RD3 identifier to the ASubForm shown in that cell; SetSubFrame creates it on
	 * first use.
	 */
	Hashtable CellSubForms;
	/**
	 * Editor palettes built by setFieldEditor; they stay null until that runs.
	 */
	ArrayList FontList;
	ArrayList ColorList;
	ArrayList TokenList;
	boolean iShowEditorToolbar = true;
	/**
	 * Bit mask of enabled editor toolbar commands; -1 leaves every bit set.
	 */
	int iToolCommandEnabled = -1;

	String iDefaultFormatting = "";
	/**
	 * GroupInterval entries that GetGroupLabel searches in insertion order.
	 */
	public ArrayList GroupIntervals = new ArrayList();
	public int GroupAggregation = 0;
	public IDVariant GroupAggrLabel = null;		// Group Aggregation Column Label

	public int GroupDirection = 0;
	/**
	 * -2 means no field-level color; incremental updates then send bkc or frc as an empty string.
	 */
	public int ForeColor = -2;
	public int BackColor = -2;
	public String FontMod = "";
	public String Mask = "";
	/**
	 * -1 means no alignment override.
	 */
	public int Alignment = -1;
	/**
	 * Sent as aof only when 0 or greater.
	 */
	protected int AggregateOfField = -1;
	protected int AggregateFunction = 1;

	/**
	 * RD3Changed says whether any bit of RD3PropChg is set. Each of the 81 bits matches one case
	 * of SetRD3Property, and RD3RenderDifference clears both after writing.
	 */
	private boolean RD3Changed = false;
	private BitArray RD3PropChg = new BitArray(81);

	protected boolean UseHilight = false;

	/**
	 * Cleared by RD3Resize when the client resizes the list rectangle.
	 */
	protected boolean UserChangedField = false;
	/**
	 * Asks RD3RenderDifference to recompute every row's text and mask before sending. It is set
	 * when new cells are created or a mask changes.
	 */
	protected boolean CalculateMask = true;

	/**
	 * Defaults are not sent. RD3RenderDifference writes clk or chg only when a value differs, and
	 * an active field adds 4 to the change value.
	 */
	public int ClickEventDef = 7;
	public int ChangeEventDef = 3;

	protected boolean iMultiSelectionComboBox = true;

	/**
	 * Null until GetQBESep computes and caches it.
	 */
	protected String iQBESep = null;

	/**
	 * Set in QBE status when the typed text contains the separator after its first character,
	 * meaning several criteria were given.
	 */
	protected boolean iMultiCriteria = false;

	public int GroupVS = -1;

	/**
	 * Text selection state filled by set_TextSelection; both ends stay -1 while unset.
	 */
	protected boolean useTextSelection = false;
	protected boolean sendSelection = false;
	protected int selStart = -1;
	protected int selEnd = -1;
	protected String iWaterMark = "";

	public String iBadge = "";

	public String iClassName;

	public int maxLKERows = 30;

	/**
	 * Pending QBE combo request stored by ExecuteLISTQBECombo; SetRD3Property case 78 consumes it
	 * and then clears it.
	 */
	public String QBEComboFilterValue = null;

	public String QBEFilterPopup = null;

	public boolean iRowBreakBefore = false;

	/**
	 * Once CustomElementCls is set, GetCustomElem returns per-row custom elements.
	 */
	public String CustomElementCls;
	public String FieldCode;

	/**
	 * Tests bit 0x2000000. Active fields submit the form on change when RDStatus is 0 and carry an
	 * isactive attribute otherwise.
	 */
	public boolean IsActive()
{
	return (Flags & 0x2000000) != 0;
}

	/**
	 * Records the custom content class and code. The first time the class becomes
	 * CustomElementSubForm, each existing row without a custom element gets a new one, marked new
	 * and flagged for the next update. Later calls find CustomElementCls already set and only
	 * overwrite the two names. classname must not be null.
	 */
	public void SetCustomContentCls(String code, String classname)
{
	// Al primo passaggio a subform custom crea gli elementi custom per le righe esistenti
	if (CustomElementCls == null && classname.equals("CustomElementSubForm"))
		{
		for (int i = 0; i < Values.length; i++)
			{
			PValue pv = Values[i];

			if (pv.iCustomElement == null)
				{
				pv.iCustomElement = new CustomElement(pv, "CustomElementSubForm");
				pv.iCustomElement.RD3NewObj = true;
				// Flags property 0 of the cell so the new element is sent with its row.
				pv.RD3Change(0);
				}
			}
		}

	CustomElementCls = classname;
	FieldCode = code;
	}

	/**
	 * Returns the custom element of the row being validated, or of the current row when none is
	 * being validated. Returns null before a class has been set.
	 */
	public CustomElement GetCustomElem()
{
	if (CustomElementCls == null)
		return null;

	return Values[Parent.ValidatingRow == -1 ? Parent.AttR : Parent.ValidatingRow].iCustomElement;
}

	/**
	 * Returns a new Rect, so callers may change it without touching the stored coordinates.
	 * Example in list mode: ListLeft 100, bit 0x10000 clear and a row selector shown give Left
	 * 120.
	 */
	Rect FldRect(int PropType)
{
	Rect r = new Rect();

	if (PropType == 0)
		{
		r.Left = ListLeft;
		r.Top = ListTop;
		r.Width = ListWidth;
		r.Height = ListHeight;

		// Fields outside the grid layout shift right to leave the 20-pixel row selector column
		// free.
		if ((Flags & 0x10000) == 0 && Parent.ShowRowSelector)
			r.Left += 20;
		}
	else
		{
		r.Left = FormLeft;
		r.Top = FormTop;
		r.Width = FormWidth;
		r.Height = FormHeight;
		}

	return r;
}

	/**
	 * Stores a rectangle without the row selector shift and flags the four matching geometry
	 * properties for the next update.
	 */
	void set_FldRect(int PropType, Rect r)
{
	if (PropType == 0)
		{
		ListLeft = r.Left;
		ListTop = r.Top;
		ListWidth = r.Width;
		ListHeight = r.Height;

		// Indexes 19 to 22 are written as lle, lto, lwi and lhe by SetRD3Property; 31 to 34 below
		// are the form counterparts.
		RD3Change(19);
		RD3Change(20);
		RD3Change(21);
		RD3Change(22);
		}
	else
		{
		FormLeft = r.Left;
		FormTop = r.Top;
		FormWidth = r.Width;
		FormHeight = r.Height;

		RD3Change(31);
		RD3Change(32);
		RD3Change(33);
		RD3Change(34);
		}
}

/**
 * Checks presence, including the field's own visibility bit.
 */
public boolean IsPresent()
{
	return IsPresent(true);
}

	/**
	 * The checks run in order and the first failure returns false. The page and group must be
	 * shown, the field visible if asked, on the current panel page, and enabled for the current
	 * layout.
	 */
	boolean IsPresent(boolean flCheckVisible)
{
	if (Page != -1 && (Parent.bPages(Page).Flags & 2) == 0)							//Pagina non presente
		return false;

	if (Group != -1 && (Parent.bGroups(Group).Flags & 2) == 0)						//Gruppo non presente
		return false;

	if (flCheckVisible && (Flags & 2) == 0)							//Campo invisibile
		return false;

	// Fields with Page -1 appear on every page.
	if (Page > -1 && Parent.PanelPage != Page)
		return false;

	// PanelMode 0 is the list layout and needs bit 0x20000; any other mode is the form layout and
	// needs bit 0x40000.
	if (Parent.PanelMode == 0)
		{
		if ((Flags & 0x20000) > 0)
			return true;
		}
	else
		{
		if ((Flags & 0x40000) > 0)
			return true;
		}

	return false;
}

	/**
	 * Sets the rectangle and resize modes for one layout, flags the resize-mode properties and
	 * keeps the rectangle as the design rectangle.
	 */
	void SetRect(int PropType, Rect r, int hr, int vr)
{
	set_FldRect(PropType, r);

	HResMode[PropType] = hr;
	VResMode[PropType] = vr;

	if (PropType == 0)
		{
		RD3Change(24);
		RD3Change(25);
		DesignListRect = r;
		}

	if (PropType == 1)
		{
		RD3Change(36);
		RD3Change(37);
		DesignFormRect = r;
		}
}

	/**
	 * Flags lhs (26) for the list layout or fhs (38) for the form layout; any other PropType only
	 * stores the size.
	 */
	void SetHeaderSize(int PropType, int s)
{
	HeaderSize[PropType] = s;

	if (PropType == 0)
		RD3Change(26);

	if (PropType == 1)
		RD3Change(38);
}

	public void set_HdrSize(int PropType, int s)
{
	SetHeaderSize(PropType, s);
}

public int HdrSize(int PropType)
{
	return HeaderSize[PropType];
}

	/**
	 * During row validation of a data field, this only overrides the style of ValidatingRow.
	 * Otherwise it changes the field style. A new style of control type 7 switches the panel's
	 * field editor to 1, and leaving such a style switches it back to 0.
	 */
	void SetVisualStyle(int NewValue)
{
	if (Parent.ValidatingRow != -1 && IdxPanel != -1)
		Values[Parent.ValidatingRow].VisualStyle = NewValue;
	else
		{
		if (VisualStyle == NewValue)
			return;

		// Style 0 has no control type of its own, so it counts as type 1.
		int oldCT = 
			VisualStyle == 0 ? 
				1 : 
				Parent.VS.ControlType(VisualStyle);

		int newCT = 
			NewValue == 0 ? 
				1 : 
				Parent.VS.ControlType(NewValue);

		// Cambio editor quando si entra o si esce da un controllo custom element
		if (newCT == 7)
			Parent.SetFieldEditor(Index, 1);
		else if (oldCT == 7)
			Parent.SetFieldEditor(Index, 0);

		VisualStyle = NewValue;
		RD3Change(3);
		}
}

	/**
	 * Applies per-row dynamic flags to ValidatingRow, which must be a valid row. Mask bit 2
	 * selects visibility and bit 1 enablement, and vFlags gives the new state of each selected
	 * bit. Example: vFlags 0 with Mask 2 hides the cell and leaves enablement alone.
	 */
	void SetDynFlags(int vFlags, int Mask)
{
	if ((Mask & 2) > 0)
		{
		Values[Parent.ValidatingRow].Visible = (vFlags & 2) != 0 ? (byte)1 : 0;

		// A visibility change on a present field marks the whole panel for redraw.
		if (IsPresent(false))
			Parent.set_RD(true);
		}
	if ((Mask & 1) > 0)
		Values[Parent.ValidatingRow].Enabled = (vFlags & 1) != 0 ? (byte)1 : 0;
}

/**
 * Returns Flags with the visible and enabled bits cleared when the validating row was last drawn
 * hidden or disabled. Example: Flags 3 with LastVisible 0 gives 1.
 */
public int GetDynFlags()
{
	int i = Flags;

	if (Values[Parent.ValidatingRow].LastVisible == 0)
		i &= ~2;

	if (Values[Parent.ValidatingRow].LastEnabled == 0)
		i &= ~1;

	return i;
}

	/**
	 * Appends a value list entry. The order of calls is the display order, and the first entry is
	 * the checked value of a check box.
	 */
	void AddVLItem(IDVariant Value, String Name, String Description, String Image, int VisIdx)
{
	PVLItem v = new PVLItem();

	v.Name = Name;
	v.Description = Description;
	v.Image = Image;
	v.Value = Value;
	v.VisIdx = VisIdx;

	ValueList.add(v);
}

	/**
	 * True when the header sits above the value, so its size is a height; false when it sits to
	 * the left, so its size is a width. Bit 0x200000 applies to the list layout and 0x400000 to
	 * the form layout.
	 */
	private boolean IsVertHeader(int PanelMode)
{
	if (PanelMode == 0)
		return (Flags & 0x200000) != 0;
	else
		return (Flags & 0x400000) != 0;
}

	/**
	 * Bit 0x80000 hides the header in the list layout and 0x100000 in the form layout.
	 */
	private boolean IsHeaderHidden(int PanelMode)
{
	if (PanelMode == 0)
		return (Flags & 0x80000) != 0;
	else
		return (Flags & 0x100000) != 0;
}

	/**
	 * Returns the header rectangle for a layout, or an empty Rect when the header is hidden.
	 */
	Rect GetHeaderRect(int PanelMode)
{
	Rect r = new Rect();

	// Grid headers sit in the panel's header strip at Parent.ListTop, shifted left by LeftOffs and
	// spanning the full column width and the panel header height.
	if (PanelMode == 0 && (Flags & 0x10000) != 0)
		{
		r.Left = ListLeft - Parent.LeftOffs;
		r.Top = Parent.ListTop;
		r.Width = ListWidth;
		r.Height = Parent.HeaderSize;
		return r;
		}

	if (!IsHeaderHidden(PanelMode))
		{
		// Outside the grid, the header is cut from the field rectangle. Example: with a side
		// header, FormWidth 200 and HeaderSize 60, the header is 60 pixels wide at the field's
		// left edge.
		r = FldRect(PanelMode);

		if (IsVertHeader(PanelMode))
			r.Height = HeaderSize[PanelMode];
		else
			r.Width = HeaderSize[PanelMode];
		}

	return r;
}

	/**
	 * Returns the value rectangle for a row. A shown header is subtracted together with a 4-pixel
	 * gap.
	 */
	Rect GetValueRect(int PanelMode, int nRow)
{
	Rect r = FldRect(PanelMode);

	// Grid values stack by row. Example: ListTop 40, MaxHRow 20, OffsetRow() 2 and nRow 3 give Top
	// 40 + 3*22 = 106.
	if (PanelMode == 0 && (Flags & 0x10000) != 0)
		{
		r.Top += nRow * (Parent.MaxHRow + Parent.OffsetRow());
		r.Left -= Parent.LeftOffs;
		return r;
		}

	if (!IsHeaderHidden(PanelMode))
		if (IsVertHeader(PanelMode))
			{
			// Example: a top header with FormHeight 50 and HeaderSize 16 leaves a value 30 pixels
			// high, starting 20 pixels lower.
			r.Height = r.Height - HeaderSize[PanelMode] - 4;
			r.Top = r.Top + HeaderSize[PanelMode] + 4;
			}
		else
			{
			// Example: a side header with FormWidth 200 and HeaderSize 60 moves Left by 64 and
			// leaves Width 136.
			r.Width = r.Width - HeaderSize[PanelMode] - 4;
			r.Left = r.Left + HeaderSize[PanelMode] + 4;
			}

	return r;
}

	/**
	 * Renders the field for one row. Static fields (IdxPanel -1) are drawn once, on row 0, and
	 * need only page, group and layout presence. Grid fields in list mode are drawn for every row;
	 * other layouts draw header and value only when AttR is 0.
	 */
	void Render(WebEntryPoint w, WebForm pForm, int nRow, int AttR)
{	
	if (IdxPanel != -1 && !IsPresent())
		return;															//Campo non presente

	if (IdxPanel == -1)
		{
		if (AttR == 0 && IsPresent(false))								//Non campo dati: testo statico 
			RenderStatic(w, pForm);
		}
	else
		{
		if (Parent.PanelMode == 0 && (Flags & 0x10000) > 0)
			RenderList(w, pForm, nRow, AttR, false);
		else if (AttR == 0 && IsVisible(AttR))
			RenderForm(w, pForm, nRow, false);
		}

	// For a field bound to a command with a function key, the main frame's CstFK table maps that
	// key to the activator name A{FrIndex}C{Index}R0. Outside RDStatus 2 the statement gets its
	// own script block, which first calls InitStdFK when needed.
	if (CmdIdx > 0 && AttR == 0)
		{
		int fk = w.CmdObj.CmdLin[CmdIdx].FKNum;

		if (w.UseRD && fk > 0)
			{
			if (w.RDStatus != 2)
				w.Out.print("<script>if (!StdFKInit) InitStdFK();");

			w.Out.print("window.parent.frames['Main'].CstFK[" + fk + "]='A" + Parent.FrIndex + "C" + Index + "R0';");

			if (w.RDStatus != 2)
				w.Out.print("</script>");
			}
		}
}

	/**
	 * Draws a form-style header div with colors, gradient or opacity, image, alignment and
	 * required-field styling, then the value of row nRow unless onlyhdr is set.
	 */
	void RenderForm(WebEntryPoint w, WebForm pForm, int nRow, boolean onlyhdr)
{
	Rect r;
	int c, cgrad;
	int vsi = GetVisualStyle(nRow);

	boolean multirow;

	// More than one row in the current layout lets the header text wrap.
	if (Parent.PanelMode == 0)
		multirow = ListNumRow > 1;
	else
		multirow = FormNumRow > 1;

	if (!IsHeaderHidden(Parent.PanelMode))
		{
		r = GetHeaderRect(Parent.PanelMode);

		//Sempre render come div

		w.WriteStr("<div id=\"F" + Parent.FrIndex + "H" + Index + "\" style=\"" + Parent.VS.GetWebRect(vsi, Parent.PanelMode == 1 ? 4 : 2, r, 0, w.BrowserClass) + ";" + HdrFormStyle(nRow));
		// Color slot 17 is the header background. Browser class 2 never gets gradients or opacity.
		c = Parent.VS.Color(vsi, 17);
		cgrad = Parent.VS.GradCol(vsi, 17);

		if (w.BrowserClass != 2 && cgrad != -1)
			{
			w.WriteStr(";background-color:none;" + Glb.GetWebGradient(c, cgrad, Parent.VS.GradDir(vsi, 17)));
			}
		else
			{
			w.WriteStr(";background-color:" + Glb.GetWebColor(c));

			if (w.BrowserClass != 2 && Parent.VS.Opacity(vsi, 17) < 100)
				w.WriteStr(";" + Glb.GetWebOpacity(Parent.VS.Opacity(vsi, 17)));
			else
				w.WriteStr(";filter:none");
			}

		// The field image goes on the header only when it is not configured to appear in the
		// value.
		if (!w.ParamsObj().ShowFieldImageInValue && Image.length() > 0)
			w.WriteStr(";background-image:url(images/" + Image + ")");

		w.WriteStr(";" + GetHeaderAlignStyle(vsi));
		if (!multirow)
			w.WriteStr(";white-space:nowrap");
		w.WriteStr(HandleNNStyle());
		w.WriteStr("\" class=VSH" + vsi);
		w.WriteStr(" title=\"" + Glb.HTMLEncode(Tooltip) + "\"");
		w.WriteStr(">");

		// List mode shows the list abbreviation and any other mode the form abbreviation.
		if (Parent.PanelMode == 0)
			w.WriteStr(Glb.HTMLEncode(AbbrHeaderList, false, true));
		else
			w.WriteStr(Glb.HTMLEncode(AbbrHeaderForm, false, true));

		// For blob fields this adds the upload, delete and view buttons inside the header.
		GetBlobCaption(w, r, nRow);
		w.WriteStr("</div>");
		}

	if (!onlyhdr)
		{
		r = GetValueRect(Parent.PanelMode, 0);
		RenderValue(w, nRow, Parent.PanelMode == 1, r);
		}
}

	/**
	 * Renders a static field. A hidden one leaves an empty span with the same id, so later updates
	 * can fill it. A visible one draws a div holding either an embedded sub-frame or the formatted
	 * header text, with an optional clickable button over it.
	 */
	void RenderStatic(WebEntryPoint w, WebForm pForm) {
		if((Flags & 2) == 0) {
			if(SubFrame != 0)
				w.WriteStr("<span id=F" + pForm.FormIdx + "I" + SubFrame);
			else
				w.WriteStr("<span id=F" + Parent.FrIndex + "H" + Index);
			w.WriteStr(" style=\"" + Parent.VS.GetWebRect(VisualStyle, (Parent.PanelMode==0 ? 2 : 4), 1, 1, 0, 0, 2, w.BrowserClass) + "\"></span>");
		} else {
			boolean multirow = Parent.PanelMode == 0 ? ListNumRow > 1 : FormNumRow > 1;
			Rect r = FldRect(Parent.PanelMode);
			w.WriteStr("<div style=\"" + Parent.VS.GetWebRect(VisualStyle, (Parent.PanelMode==0 ? 1 : 6), r, 0, w.BrowserClass));
			if(Image.length() > 0)
				w.WriteStr(";background-image:url(images/" + Image + ")");
			// The embedded content's ShowScrollbar value of 0, 1 or 2 chooses hidden,
			// horizontal-only or vertical-only scrolling; any other value, or no content, gives
			// overflow:auto.
			if(SubFrame != 0) {
				String overflow = "";
				if(Parent.Parent.Frames[SubFrame].Content != null)
					switch(Parent.Parent.Frames[SubFrame].Content.ShowScrollbar) {
						case 0: overflow= ";overflow:hidden"; break;
						case 1: overflow= ";overflow-y:hidden;overflow-x:auto"; break;
						case 2: overflow= ";overflow-x:hidden;overflow-y:auto"; break;
					}
				if(overflow.length() == 0)
					overflow = ";overflow:auto";
				w.WriteStr(overflow);
			}
			if(!multirow)
				w.WriteStr(";white-space:nowrap");
			w.WriteStr("\" class=VSV" + VisualStyle);
			// The clickable button below carries its own tooltip
			if((SubFrame == 0) && ((VisFlags(0) & 0x200000) != 0) && ((Flags & 1) != 0))
				;
			else
				if(Tooltip.length() > 0)
					w.WriteStr(" title=\"" + Glb.HTMLEncode(Tooltip) + "\"");
			if(SubFrame != 0)
				w.WriteStr(" id=F" + pForm.FormIdx + "I" + SubFrame);
			else
				w.WriteStr(" id=F" + Parent.FrIndex + "H" + Index);
			w.WriteStr(">");
			if(SubFrame != 0) {
				// Embedded books, trees and graphs are sized to the div minus 12 pixels in width
				// and 24 in height, less 20 more when the frame header is shown; trees always lose
				// those 20. Example: r 300x200 with a visible header gives a book of 288x156.
				if(Parent.Parent.Frames[SubFrame].Content instanceof OBook) {
					((OBook)Parent.Parent.Frames[SubFrame].Content).Width = r.Width - 8 - 4;
					((OBook)Parent.Parent.Frames[SubFrame].Content).Height = r.Height - 24 - (!Parent.Parent.Frames[SubFrame].FrHidden ? 20 : 0);
				}
				if(Parent.Parent.Frames[SubFrame].Content instanceof ATree) {
					((ATree)Parent.Parent.Frames[SubFrame].Content).Width = r.Width - 8 - 4;
					((ATree)Parent.Parent.Frames[SubFrame].Content).Height = r.Height - 24 - 20;
				}
				if(Parent.Parent.Frames[SubFrame].Content instanceof AGraph) {
					// The size check lets us avoid updating the graph in case the size
					// was not changed at all.
					int newW = r.Width - 8 - 4;
					int newH = r.Height - 24 - (!Parent.Parent.Frames[SubFrame].FrHidden ? 20 : 0);
					if(((AGraph)Parent.Parent.Frames[SubFrame].Content).Width != newW ||
						   ((AGraph)Parent.Parent.Frames[SubFrame].Content).Height != newH) 	{
								  ((AGraph)Parent.Parent.Frames[SubFrame].Content).Width = newW;
								  ((AGraph)Parent.Parent.Frames[SubFrame].Content).Height = newH;
										((AGraph)Parent.Parent.Frames[SubFrame].Content).UpdateGraph(w, true); }
				}
				Parent.Parent.Frames[SubFrame].Render(w, pForm, false);
			} else {
				// Style bit 0x200000 together with an enabled field turns the label into a
				// transparent image button named A{FrIndex}C{Index}R0, carrying the bound
				// command's confirmation event when there is one.
				if((VisFlags(0) & 0x200000) != 0 && (Flags & 1) != 0) {
					String ce = CmdIdx > 0 ? w.CmdObj.CmdLin[CmdIdx].ConfirmationEvent(w) : "";
					w.WriteStr("<span style=\"position:absolute;" + Parent.VS.GetWebRect(VisualStyle, (Parent.PanelMode==0 ? 1 : 6), 0, 0, -999, -999, 2, w.BrowserClass) + "\">");
					w.WriteStr("<input " +  w.DTTObj.GetDTTID(iGuid, "0act") + "type=image " + ce);
					if(Tooltip.length() > 0)
						w.WriteStr(" title=\"" + Glb.HTMLEncode(Tooltip) + "\"");
					w.WriteStr(" name=A" + Parent.FrIndex + "C" + Index + "R0 src=\"images/tsubmit.gif\" style=\"" + Parent.VS.GetWebRect(VisualStyle, (Parent.PanelMode==0 ? 1 : 6), -999, -999, r.Width, r.Height, 1, w.BrowserClass) + "\">");
					w.WriteStr("</span>");
				}
				String sText;
				// The field style's mask formats the header text. A mask of = on row 0's style
				// keeps the text as raw HTML; otherwise it is HTML-encoded.
				if(Parent.VS.Mask(VisualStyle).length() > 0)
					sText = IDL.Format(new IDVariant(Header), new IDVariant(Parent.VS.Mask(VisualStyle)), w).stringValue();
				else
					sText = Header;
				int vsi = GetVisualStyle(0);
				if(!Parent.VS.Mask(vsi).equals("="))
					sText = Glb.HTMLEncode(sText, false, true);
				w.WriteStr(sText);
			}
			w.WriteStr("</div>");
		}
	}

	/**
	 * Draws the grid header with its sort controls, only for row 0 when the header is shown, then
	 * the value of the row passed as AttR unless onlyhdr is set. Here AttR is the row being drawn,
	 * as passed in by Render.
	 */
	void RenderList(WebEntryPoint w, WebForm pForm, int nRow, int AttR, boolean onlyhdr) {
		int vis = GetVisualStyle(nRow);
		int sw = 0, sh = 0;
		Rect r;
		boolean zo = false, ii = false;

		if(AttR == 0 && !IsHeaderHidden(Parent.PanelMode)) {
			r = GetHeaderRect(Parent.PanelMode);
			if(Group > -1) {
				// Multicolumn header, leave space between the Group header and the field header
				r.Top += Parent.bGroups(Group).ListHeight;
				r.Height -= Parent.bGroups(Group).ListHeight;
			}
			w.WriteStr("<div id=\"F" + Parent.FrIndex + "H" + Index + "\" style=\"" + Parent.VS.GetWebRect(vis, 2, r.Left, r.Top, r.Width+1, r.Height+1, 0, w.BrowserClass)); 
			if(!w.ParamsObj().ShowFieldImageInValue && Image.length() > 0)
				w.WriteStr(";background-image:url(images/" + Image +")");
			w.WriteStr(";" + GetHeaderAlignStyle(vis));
			// Browser class 2 gets the solid header color in place of a gradient.
			if(w.BrowserClass == 2 && Parent.VS.GradCol(vis, 7) != -1)
				w.WriteStr(";background-color:" + Glb.GetWebColor(Parent.VS.Color(vis, 7)));
			w.WriteStr(HandleNNStyle());
			w.WriteStr("\" class=VSH" + vis);
			w.WriteStr(" title=\"" + Glb.HTMLEncode(Tooltip) + "\">");
			w.WriteStr(Glb.HTMLEncode(AbbrHeaderList, false, true));
			// Blob upload, delete and view buttons go inside the header div before the sort
			// controls.
			GetBlobCaption(w, r, nRow);
			// Size of the sort indicator area
			if(w.ParamsObj().PanelsSortAlways) {
				// With PanelsSortAlways, a sort button sits in the header's corner: 7x14 in the
				// classic theme and 30x10 otherwise. Without it, the whole header is an invisible
				// sort button, and a 9x9 indicator image is added only when the field is sorted.
				if(w.ParamsObj().Theme.equals("classic")) {
					sw = 7; sh = 14;
				} else {
					sw = 30; sh = 10;
				}
			} else {
				if(SortMode != 0) {
					sw = 9; sh =9;
					zo =  true;
				}
				ii = true;
			}
			// Sorting is offered only when the panel allows it (bit 0x2000), the field is not a
			// blob, the panel status is 2, the field is on the main query or has a sort column,
			// and it is not a named property.
			if(((Parent.Flags & 0x2000) != 0) && DataType != 10 &&
						Parent.Status() == 2 && (IdxPanel == 0 || SortFld != -1) && !IsNamed) {
				if(ii)
					w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "sort") + "type=image " + (w.ParamsObj().HtmlConstraints == 1 ? "" : "tabindex=-1") + " name=sort" + Parent.FrIndex + "_" + Index + " src=\"images/tsubmit.gif\" " +
						"style=\"position:absolute;" + Parent.VS.GetWebRect(vis, 1, 0, 0, r.Width-1, r.Height-1, 1, w.BrowserClass) + "\">");
				// Example: classic theme, header 120x30, left aligned gives an indicator rectangle
				// at Left 113, Top 16, size 7x14. Right-aligned headers put it at Left 1.
				if(zo || !ii) {
					if(!IsRightAligned(-1, false))
						r.Left = r.Width - sw;
					else
						r.Left = 1;
					r.Width = sw;
					r.Top = r.Height - sh;
					r.Height = sh;
					w.WriteStr("<span style=\"position:absolute;" + Parent.VS.GetWebRect(vis, 1, r.Left, r.Top, r.Width-1, r.Height-1, 2, w.BrowserClass) + "\">");
					// SortMode -1 shows the up arrow and other non-zero values the down arrow.
					if(zo)
						w.WriteStr("<img zorder=-1 src=\"images/" + (SortMode==0 ? "sortno" : (SortMode==-1 ? "sortup" : "sortdn")) + ".gif\" alt=\"\">");
					else
						w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "sort") + "type=image " + (w.ParamsObj().HtmlConstraints == 1 ? "" : "tabindex=-1") + " name=\"sort" + Parent.FrIndex + "_" + Index + "\" " +
							"src=\"images/" + (SortMode==0 ? "sortno" : (SortMode==-1 ? "sortup" : "sortdn")) + ".gif\">");
					w.WriteStr("</span>");
				}
			}
			w.WriteStr("</div>");
		}
		if(!onlyhdr) {
			if((IsVisible(AttR))) {
				r = GetValueRect(Parent.PanelMode, AttR);
				RenderValue(w, AttR, false, r);
			}
		}
	}

	/**
	 * Writes the value control for a row at rectangle r, which it may adjust. Blob and rich-editor
	 * fields branch off early, and value-list fields become check boxes, radios or combos. The
	 * rest become an input, textarea, select, read-only input or div, followed by an activator
	 * icon and an error marker. Styling is inline or, when CanUseIDTag is true, a compact
	 * GetIDToken token with extra styles in sty.
	 */
	void RenderValue(WebEntryPoint w, int nRow, boolean flForm, Rect r) {
		// actimgw is the width reserved for the activator icon; actimgo shifts the control right
		// when the icon sits on its left.
		int actimgw= w.ParamsObj().ActImgWidth;
		int actimgo= 0;
		boolean showactimg= false, showdisabledact= false;
		String idt= "", sty= "";
		// Remembered so RenderDifference can detect a change in enabled state and redraw the cell.
		Values[nRow].RDEnabled= IsEnabled(nRow);
	   // When the panel's grid border type is not 1, border type 2 trims the outer cells: 1 pixel
	   // for browser class 0 and 2 otherwise, on the first field's left and the last field's
	   // right. Border type 3 trims the top of row 0 and the bottom of the last row.
	   if (!flForm && (Parent.VS.BorderType(Parent.VisualStyle(-1, 0), 1) != 1) ) {
	      if (Parent.VS.BorderType(GetVisualStyle(nRow), 1) == 2) {
				if (Parent.FirstListFld == this) {
					r.Left+= (Parent.MainFrm.BrowserClass == 0 ? 1 : 2);
					r.Width-= (Parent.MainFrm.BrowserClass == 0 ? 1 : 2);
				} if (Parent.LastListFld == this) r.Width-= (Parent.MainFrm.BrowserClass == 0 ? 1 : 2);
			} if (Parent.VS.BorderType(GetVisualStyle(nRow), 1) == 3) {
				if (nRow == 0) {r.Top++; r.Height--;}
				if (nRow == Parent.NumRows- 1) r.Height--;
			}
		}
        if (ActWidth != -9999) actimgw= ActWidth;
		// Keeps the configured signed width for icon sizing and naming after actimgw is zeroed
		// below.
		int actimgs= actimgw;
		int vsi= GetVisualStyle(nRow);
		boolean MultiRow= (flForm ? FormNumRow : ListNumRow) > 1;
		// The activator shows when the field can be activated and is enabled, or is disabled while
		// ShowDisabledFieldActivator is set and style bit 0x200000 is clear. It never shows on
		// extra QBE rows. Enabled date fields of types 6 and 8 also get one for the calendar when
		// HTML constraints or client rendering allow.
		showactimg= (CanActivate(nRow) && ((VisFlags(nRow) & 0x200000) == 0 && w.ParamsObj().ShowDisabledFieldActivator || IsEnabled(nRow, false))
			 && ((nRow == 0) || (Parent.Status() != 1)));//No activator buttons for additional rows
		showactimg= showactimg || (((DataType == 8) || (DataType == 6)) && IsEnabled(nRow, false) && ((w.ParamsObj().HtmlConstraints != 1) || w.UseRD && (w.RDStatus != 0)));
		// Lookup panel fields get the smart lookup icon unless that parameter is NO.
		if ( !showactimg && IdxPanel > 0 && !w.ParamsObj().SmartLookupIcon.equals("NO") && IsEnabled(nRow, false)) showactimg= true;
		// With ShowDisabledIcons, fields that could be activated still show an icon, drawn
		// disabled.
		if (!showactimg && w.ParamsObj().ShowDisabledIcons &&
			((CouldActivate(nRow)) || ((DataType == 8) || (DataType == 6)) || IdxPanel > 0 && !w.ParamsObj().SmartLookupIcon.equals("NO") && IsEnabled(nRow, false)) &&
			((nRow == 0) || (Parent.Status() != 1))) {showactimg= true; showdisabledact= true;}
		// A negative width reserves no space. Otherwise, a right-aligned value puts the icon on
		// its left unless RightAlignedIcons is set, and the control moves right by the icon width.
		if (actimgw < 0) {
			actimgw= 0;
		} else if (!w.ParamsObj().RightAlignedIcons && IsRightAligned(nRow, flForm)) actimgo= actimgw;
		if (!showactimg) {actimgw= 0; actimgo= 0;}
		// Blob and rich-editor cells write their own markup. Storing their text in LastRDText lets
		// RenderOnlyValue skip the cell later when nothing changed.
		if (DataType == 10) {
			RenderBlob(w, nRow, flForm, r);
         Values[nRow].LastRDText = GetRD2Text(nRow);
			return;
		} if (EditorType == 1 && IsEnabled(nRow) && Parent.Status() != 1) {
			RenderFCK(w, nRow, flForm, r);
         Values[nRow].LastRDText = GetRD2Text(nRow);
			return;
		} boolean RenderEdit= true;
		// Control type 2 keeps the text editor even with a value list; type 4 draws a check box, 5
		// radios, and any other type a combo.
		if (ValueList.size() > 0) {
			RenderEdit= false;
			switch (CtrlType(nRow)) {
			case 2:	RenderEdit= true; break;
			case 4:	RenderCheck(w, nRow, flForm, r); break;
			case 5:	RenderOption(w, nRow, flForm, r); break;
			default: RenderCombo(w, nRow, flForm, r); break;
			}
			Values[nRow].LastRDText= GetRD2Text(nRow);
		} if (RenderEdit) {
			IDVariant vText= new IDVariant(), vMask= new IDVariant(), vMaskType= new IDVariant();
			String sText;
			boolean qvs= false;
			boolean flPass= (Parent.VS.Flags(vsi) & 0x00010000) != 0;
			// Passwords are shown as asterisks of the same length, and ProcessRowChange treats an
			// all-asterisk post as unchanged.
			if (flPass) sText= IDL.Replicate(new IDVariant("*"), new IDVariant(Values[nRow].Text.length())).stringValue();
			else {
				boolean VSMask= true;
				String msk= Parent.VS.Mask(vsi);
				// Mask precedence is the row's dynamic mask, then the field mask, then the style
				// mask. VSMask stays true only for the style mask, which lets GetClientMask pad
				// alphanumeric masks. A mask of = or the rich editor keeps the raw text.
				if (! Values[nRow].DynMask.isEmpty()) {
					msk= Values[nRow].DynMask;
					VSMask= false;
				} else if (!Mask.isEmpty()) {
					msk= Mask;
					VSMask= false;
				} if (msk.equals("=") || EditorType == 1) sText= Values[nRow].Text;
				else {
					GetClientMask(vText, vMask, Values[nRow].Value, msk, Values[nRow].Text, vMaskType, Values[nRow].DynText, VSMask);
					sText= vText.stringValue();
					Values[nRow].Text= sText;
					Values[nRow].Mask= vMask.stringValue();
					// The > and < masks have already changed the text's case, so their client mask
					// is cleared and no mask handlers are attached.
					if (msk.equals(">")) vMask= new IDVariant();
					else if (msk.equals("<")) vMask= new IDVariant();

				}
			} if (!Parent.VS.Mask(vsi).equals("=") && EditorType != 1) sText= Glb.HTMLEncode(sText);
			Values[nRow].LastRDText= sText;
			// Masked values are always single-line inputs.
			if (vMask.stringValue().length() > 0) MultiRow= false;
			// Editable path: the field is enabled and does not have both bits 0x800000 and 0x1000
			// set.
			if (IsEnabled(nRow, false) && ((Flags & 0x800000) == 0 || (Flags & 0x1000) == 0)) {
				// A plain input or textarea is used unless this row must show a select list. That
				// happens for the current row while a value source is chosen, for auto-lookup
				// fields (bit 0x800000) except extra QBE rows, and for rows holding lookup
				// results.
				if (!(Parent.AttR == nRow && QueryValueSource != null) && ( (Parent.Status() == 1 && nRow > 0) || (Flags & 0x800000) == 0) && Values[nRow].GetLkeRS() == null) {
					if (MultiRow) w.WriteStr("<textarea " + w.DTTObj.GetDTTID(iGuid,nRow));
					else w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,nRow) + "type=\"" + (flPass ? "password" : "text") + "\" value=\"" + sText + "\" ");
                    // Active fields submit at once on change when RDStatus is 0. Otherwise a
                    // multi-row editor outside QBE limits its length through chklen.
                    if (IsActive()) {
                        if (Parent.MainFrm.RDStatus == 0) {
                            w.WriteStr(" onchange=\"SubmitForm();this.form.submit();\"");
                        } else w.WriteStr(" isactive=\"\"");
					} else if (MultiRow && Parent.Status() != 1) w.WriteStr(" onkeypress=\"chklen(" + MaxLength + ", event);\"");
					// On focus mc applies the client mask and mask type, on blur umc removes it,
					// and hk filters keys.
					if (vMask.stringValue().length() > 0) w.WriteStr(" onblur=\"umc(event)\" onfocus=\"mc('" + vMask + "','" + vMaskType + "', event)\" onkeydown=\"return hk(event)\"");
					w.WriteStr(" name=F" + Parent.FrIndex + "C" + Index + "R" + nRow);
					// With ID tags the style becomes a compact token from GetIDToken; the width
					// and left edge allow for the activator.
					if (w.CanUseIDTag()) idt= GetIDToken(1, vsi, (flForm ? 6:1), r.Left+ actimgo, r.Top, r.Width+ 1- actimgw, r.Height+ 1);
					else w.WriteStr(" class=VSV" + vsi + " style=\"" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r.Left+ actimgo, r.Top, r.Width+ 1- actimgw, r.Height+ 1, MultiRow ? 4 : 1, (w.BrowserSubClass == 1? 0 : w.BrowserClass)));
				} else if (Parent.AttR == nRow && QueryValueSource != null ||
					(Parent.Status() == 1 && nRow == 0 || Parent.Status() != 1) && (Flags & 0x800000) != 0 || Values[nRow].GetLkeRS() != null) {
					// Select lists never show an activator icon, so the space reserved for it is
					// released.
					showactimg= false;
					actimgo= 0;
					actimgw= 0;
					w.WriteStr("<select " + w.DTTObj.GetDTTID(iGuid,nRow));
					qvs= true;
                    if (IsActive()) {
						if (Parent.MainFrm.RDStatus == 0)
							w.WriteStr(" onchange=\"SubmitForm();this.form.submit();\""); // Combo
                        else w.WriteStr(" isactive=\"\"");
					} if (Parent.MainFrm.RDStatus != 2) w.WriteStr(" onkeypress=\"if(event.keyCode==13){SubmitForm();this.form.submit();return false;}\"");
					w.WriteStr(" name=F" + Parent.FrIndex + "C" + Index + "R" + nRow);
					// Auto-lookup selects get an explicit width; others pass -999 as the width.
					if (w.CanUseIDTag()) idt= GetIDToken(0, vsi, (flForm ? 6 : 1), r.Left + (flForm ? 0 : 1) + actimgo, r.Top + 1, (Flags & 0x800000) != 0 ? r.Width + ((flForm ? 1 : -1) - actimgw) : -999, r.Height, "Combo");
					else w.WriteStr(" class=VSV" + vsi + " style=\"z-index:1;" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r.Left+ (flForm ? 0 : 1)+ actimgo, r.Top+ 1, (Flags & 0x800000) > 0 ? r.Width + ((flForm ? 1 : -1)- actimgw) : -999, r.Height, 3, w.BrowserClass, "Combo"));
				}
			} else {
				// Disabled path. When IsReadOnly allows, a single-line value is a read-only input
				// that blocks key presses and drops; otherwise a div holds the text.
				if (IsReadOnly(vsi, nRow) && !MultiRow) {
					w.WriteStr("<input onkeydown=\"return idro(event)\" ondrop=\"return false;\" type=\"text\" value=\"" + sText + "\" ");
					w.WriteStr(" name=F" + Parent.FrIndex + "C" + Index + "R" + nRow);
					w.WriteStr(" id=F" + Parent.FrIndex + "C" + Index + "R" + nRow);
					if (w.CanUseIDTag()) idt= GetIDToken(1, vsi, (flForm ? 6:1), r.Left+ actimgo, r.Top, r.Width+ 1- actimgw, r.Height+ 1);
					else w.WriteStr(" class=VSV" + vsi + " style=\"" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r.Left+ actimgo, r.Top, r.Width+ 1- actimgw, r.Height+ 1, 1, w.BrowserClass));
				} else {
					w.WriteStr("<div id=F" + Parent.FrIndex + "C" + Index + "R" + nRow);
					if (w.CanUseIDTag()) idt= GetIDToken(2, vsi, (flForm ? 6:1), r.Left+ actimgo, r.Top, r.Width+ 1- actimgw, r.Height+ 1);
					else w.WriteStr(" class=VSV" + vsi + " style=\"" + (MultiRow ? "" : "white-space:nowrap;") + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r.Left+ actimgo, r.Top, r.Width+ 1- actimgw, r.Height+ 1, 0, w.BrowserClass));
				} if (w.ParamsObj().ShowFieldImageInValue && (Image.length() > 0)) {
					if (w.CanUseIDTag()) sty+= ";background-image:url(images/" + Image + ")";
					else w.WriteStr(";background-image:url(images/" + Image + ")");
				}
			} if (w.CanUseIDTag()) idt+= SelectBackColor(nRow, flForm, true);
			else w.WriteStr(";" + SelectBackColor(nRow, flForm));
         // The background, from SelectBackColor, and the error text style go into the token or the
         // inline style.
         if (w.CanUseIDTag()) sty+= HandleErrorText(nRow);
         else w.WriteStr(HandleErrorText(nRow));
			if (MultiRow) {
				if (w.CanUseIDTag()) idt+= "o";
				else w.WriteStr(";overflow:auto");
			} if (!qvs && AutoAlign(nRow) && Glb.ClassDT(DataType) == 1 && (Flags & 0x800000) == 0) {
				// Numeric values align right when the style uses automatic alignment, except in a
				// select or an auto-lookup field.
				if (w.CanUseIDTag()) idt+= "r";
				else w.WriteStr(";text-align:right");
			} if (Parent.PanelMode == 1 && Parent.VS.BorderType(vsi, 1) != Parent.VS.BorderType(vsi, 6)) {
				// In form mode, a form border type that differs from the style's grid border
				// overrides it.
				if (w.CanUseIDTag()) sty+= (";" + Glb.WebBorderStyle(Parent.VS.BorderType(vsi, 6), false));
	         else w.WriteStr(";" + Glb.WebBorderStyle(Parent.VS.BorderType(vsi, 6), false));
         }
			// The token ends with the §~ marker, and extra styles go into a separate style
			// attribute.
			if (w.CanUseIDTag()) {
				idt+= "§~";
				w.WriteStr(idt);
				if (!sty.equals("")) w.WriteStr(" style=\"" + sty + "\"");
			} else w.WriteStr("\"");
			if (Values[nRow].Tooltip.length() > 0) w.WriteStr(" title=\"" + Glb.HTMLEncode(Values[nRow].Tooltip) + "\"");
			if (IsEnabled(nRow, false) && ((Flags & 0x800000) == 0 || (Flags & 0x1000) == 0)) {
				// Rows with lookup results list those rows as options and remember this row in
				// HadCombo.
				if (Values[nRow].GetLkeRS() != null) {
                    if (!IsActive()) w.WriteStr(" isactive=\"R\"");
					w.WriteStr(">");
					Parent.bQueries(IdxPanel).GetLKEValues(w, CanActivate(nRow), Values[nRow], null);
					HadCombo= nRow;
					w.WriteStr("</select>");
				} else if (Parent.AttR == nRow && QueryValueSource != null || (Parent.Status() != 1 || nRow == 0) && (Flags & 0x800000) != 0) {
					w.WriteStr(">");
					// look up the query that feeds this field
					if (QueryValueSource == null) for (int i= 0; i < Parent.UQueries(); i++) if (Parent.bQueries(i).FieldIndex == Index) {QueryValueSource= Parent.bQueries(i); break;}
						// The feeding query is found by FieldIndex, used once and reset to null.
						// It writes the options only when it has no lookup parameters, passing the
						// value for auto-lookup fields and the text otherwise.
						if (QueryValueSource.LKEParams == null) {
							QueryValueSource.GetValueSource(w, nRow, ((Flags & 0x800000) != 0) ? Values[nRow].Value : new IDVariant(Values[nRow].Text), Glb.ClassDT(DataType) == 3, (Flags & 0x800000) != 0, false, null);
							Values[nRow].LastRDText = Values[nRow].Value.toString();
						} QueryValueSource= null;
						// Auto-lookup selects are not recorded in HadCombo.
						if ((Flags & 0x800000) == 0) HadCombo= nRow;
						w.WriteStr("</select>");
					} else {
						// maxlength is the mask length when masked, otherwise MaxLength; QBE and
						// multi-row fields get none.
						if (MaxLength > 0 && (Parent.Status() != 1) && !MultiRow) w.WriteStr(" maxlength=" + (vMask.stringValue().length()==0? MaxLength: vMask.stringValue().length()));
						if (MultiRow && w.ParamsObj().HtmlConstraints == 1) w.WriteStr(" rows=1 cols=1");
						if (Values[nRow].GetErrorText().length() > 0) w.WriteStr(" title=\"" + Glb.HTMLEncode(Values[nRow].GetErrorText()) + "\"");
						w.WriteStr(">");
						if (MultiRow) w.WriteStr("\n" + sText + "</textarea>");
					}
				} else { // disabled input
                    w.WriteStr(">");
					// Activatable fields with style bit 0x200000 and some text get a transparent
					// image button over the text, inset by 4 pixels, or by 26 for multi-row
					// values.
					if (CanActivate(nRow) && ((VisFlags(nRow) & 0x200000) != 0) && sText.length() > 0) {
						w.WriteStr("<span id=SA" + Parent.FrIndex + "C" + Index + "R" + nRow + " style=\"position:absolute;" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), 0, 0, -999, -999, 2, w.BrowserClass) + "\">");
						w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,nRow + "act") + "type=image name=A" + Parent.FrIndex + "C" + Index + "R" + nRow + " src=\"images/tsubmit.gif\" style=\"" + Parent.VS.GetWebRect(0, (flForm ? 6:1), -999, -999, r.Width - actimgw - (MultiRow ? 26 : 4), r.Height- 4, 1, w.BrowserClass) + "\">");
						w.WriteStr("</span>");
					} if (!IsReadOnly(vsi, nRow) || MultiRow) {
						// The div text keeps repeated or leading spaces and line breaks as &nbsp;
						// and <br>, unless the mask is = or the rich editor is used.
						String msk= Parent.VS.Mask(vsi);
						if (!msk.equals("=") && EditorType != 1) {
							sText= EncodeMultiLineSpaces(sText);
							sText= sText.replaceAll("\r\n", "<br>");
							sText= sText.replaceAll("\r", "<br>");
							sText= sText.replaceAll("\n", "<br>");
						} Values[nRow].LastRDText= sText;
						w.WriteStr(sText + "</div>");
					}
				}
			// Icon file names join a state letter with the side. The letter is p by default, d for
			// dates, the SmartLookupIcon value for lookup fields, and n when the field can be
			// activated, with d added in front when drawn disabled. Example: activatable, width
			// 16, not right aligned gives npr.gif, 17 pixels wide at the right edge.
			if (showactimg) {
				Rect r1= (Rect) r.clone();
				int idim= 8;
				int hdim= 8;
				String aim= "act.gif";
				String tim= "p";
				boolean disabled= showdisabledact;
				if (!CanActivate(nRow, false) && (!disabled || (Flags & 0x1000) == 0)) {
					if (((DataType == 8) || (DataType == 6))) {
						tim= "d";
					} if (IdxPanel > 0) tim= w.ParamsObj().SmartLookupIcon;
				} else tim= "n";
				if (disabled) tim= "d" + tim;
				// With a configured width the icon spans the cell height and uses a pl or pr
				// image; without one it is an 8x8 act.gif moved 1 pixel in.
				if (actimgs != 0) {
					idim= Math.abs(actimgs) + 1;
					hdim= r.Height+ 1;
					aim= tim + "pl.gif";
					if (IsRightAligned(nRow, flForm) && !w.ParamsObj().RightAlignedIcons) r1.Left--;
					else {
						r1.Left= r1.Left + r1.Width - idim;
						aim= tim + "pr.gif";
					}
				} else if (IsRightAligned(nRow, flForm) && !w.ParamsObj().RightAlignedIcons) ;
				else {
					r1.Left= r1.Left + r1.Width - idim;
				} if (actimgs == 0) { r1.Left++; r1.Top++; }
				if (ActImg != null) aim= ActImg;
				// A configured width of 1 or -1 gives idim 2, which draws the icon span at zero
				// size.
				if (idim == 2) { idim= 0; hdim= 0; }
				w.WriteStr("<span id=SA" + Parent.FrIndex + "C" + Index + "R" + nRow + " style=\"position:absolute;overflow:hidden;" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r1.Left+ 1, r1.Top, idim, hdim, 2, w.BrowserClass, "ActImg") + "\">");
				// Date fields that cannot be activated get a calendar link using the row mask, or
				// the default date mask when the row has none; it also tells the main frame to
				// include the calendar.
				if (((DataType == 8) || (DataType == 6)) && !CanActivate(nRow)) {
					if (!disabled) w.WriteStr("<a href=\"javascript:ShowCalendar(document." + (((IDPanel) (Parent)).Parent.Docked ? "dock" : "the") + "form.F" + Parent.FrIndex + "C" + Index + "R" + nRow + ", '" + (Values[nRow].Mask.length() == 0?w.ParamsObj().DefaultDateMask:Values[nRow].Mask) + "')\">");
					w.WriteStr("<img style=\"border:none\" src=\"images/" + aim + "\" alt=\"\">");
					if (!disabled) {w.WriteStr("</a>"); Parent.MainFrm.ShowCalendar= true;}
				} else w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,nRow + "act") + "type=image " + ((CmdIdx > 0) ? w.CmdObj.CmdLin[CmdIdx].ConfirmationEvent(w) : "") + (w.ParamsObj().HtmlConstraints == 1?"":" tabindex=-1" ) +
					" name=\"A" + Parent.FrIndex + "C" + Index + "R" + nRow + "\" src=\"images/" + aim + "\" " + (disabled ? "disabled" : "") + ">");
				w.WriteStr("</span>");
			}
		}
		// The error marker sits at the bottom right: a 5x5 image in the classic theme, otherwise a
		// span along the bottom edge classed Err for error type 1 and Warn for others.
		if (Values[nRow].GetErrorType() != 0 && Parent.CanAddErrMsg(nRow, 2)) {
			Rect r1= (Rect) r.clone();
			r1.Left= r1.Left + r1.Width - 6;
			r1.Top= r1.Top + r1.Height - 6;
			if (w.ParamsObj().Theme.equals("classic")) {
				w.WriteStr("<span id=SE" + Parent.FrIndex + "C" + Index + "R" + nRow + " style=\"position:absolute;" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r1.Left+ 1+ actimgo, r1.Top+ 1, 5, 5, 2, w.BrowserClass) + "\">");
				w.WriteStr("<img src=\"images/nn.gif\" alt=\"\">");
			} else w.WriteStr("<span id=SE" + Parent.FrIndex + "C" + Index + "R" + nRow + " class=" + (Values[nRow].GetErrorType() == 1?"Err":"Warn") + "Span style=\"" + Parent.VS.GetWebRect(vsi, (flForm ? 6:1), r.Left+ 3+ actimgo, r.Top+ r.Height- 2, r.Width- 4- actimgo, -999, 2, w.BrowserClass) + "\">");
			w.WriteStr("</span>");
		}
	}

	/**
	 * Draws a check box that is checked when the row's selected entry is the first ValueList
	 * entry, compared by reference.
	 */
	private void RenderCheck(WebEntryPoint w, int nRow, boolean flForm, Rect r) {
		int vsi = GetVisualStyle(nRow);

		// Cells up to 20 pixels high hold the check box directly. Taller cells, or browser class
		// 2, get a styled div with a 16x16 check box centred in it. Example: a 100x40 cell places
		// it at Left+42, Top+12.
		if (r.Height <= 20 && w.BrowserClass != 2) {

			// Scrivo il checkbox con le opportune rect
			w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, nRow) + "type=\"checkbox\" name=F" + Parent.FrIndex + "C"
					+ Index + "R" + nRow + " class=VSV" + vsi + " style=\""
					+ Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left, r.Top, r.Width + 1, r.Height + 1, 1,
							w.BrowserClass, "ChkBox"));

		} else {

			// Scrivo il contenitore del checkbox con le opportune rect
			w.WriteStr("<div class=VSV" + vsi + " style=\""
					+ Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left, r.Top, r.Width + 1, r.Height + 1, 0,
							w.BrowserClass));

		}

		w.WriteStr(";" + SelectBackColor(nRow, flForm));

		// Se i bordi del panel_mode sono differenti da quelli della griglia
		if (Parent.PanelMode == 1
				&& Parent.VS.BorderType(vsi, 1) != Parent.VS
						.BorderType(vsi, 6))
			w.WriteStr(";" + Glb.WebBorderStyle(Parent.VS.BorderType(vsi, 6), false));

		w.WriteStr("\"");

		if (r.Height > 20 || w.BrowserClass == 2) {
			w.WriteStr("></div>");

			if (r.Width > 16) {
				r.Left += (r.Width - 16) / 2;
				r.Width = 16;
			}
			if (r.Height > 16) {
				r.Top += (r.Height - 16) / 2;
				r.Height = 16;
			}

			// Scrivo il checkbox con le opportune rect
			w.WriteStr(
					"<input " + w.DTTObj.GetDTTID(iGuid, nRow) + "type=\"checkbox\" name=F" + Parent.FrIndex + "C"
							+ Index + "R" + nRow + " class=VSV" + vsi
							+ " style=\"border:0px;background-color:transparent;"
							+ Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left, r.Top, r.Width + 1, r.Height + 1, 1,
									w.BrowserClass)
							+ "\"");

		}

		if (Values[nRow].ValueListIndexes.length > 0 && Values[nRow].ValueListIndexes[0] == ValueList
				.getFirst())
			w.WriteStr(" checked");

		// Disabled check boxes cannot submit; active ones submit on click or carry isactive.
		if (!IsEnabled(nRow, false))
			w.WriteStr(" disabled");
		else if (IsActive())
			if (Parent.MainFrm.RDStatus == 0)
				w.WriteStr(" onclick=\"SubmitForm();this.form.submit();\"");
			else
				w.WriteStr(" isactive=\"\"");
		w.WriteStr(">");
	}

	/**
	 * Draws one radio per ValueList entry inside a styled span. All radios share the cell name, so
	 * the browser posts the Value of the selected one.
	 */
	private void RenderOption(WebEntryPoint w, int nRow, boolean flForm, Rect r) {

		int vsi = GetVisualStyle(nRow);
		boolean Enabled;
		boolean MultiRow;

		Enabled = IsEnabled(nRow, false);

		vsi = GetVisualStyle(nRow);

		if (flForm)
			MultiRow = (FormNumRow > 1);
		else
			MultiRow = (ListNumRow > 1);

		w.WriteStr("<span class=VSV" + vsi + " style=\"padding:0px;"
				+ Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left, r.Top, r.Width + 1, r.Height + 1, 2,
						w.BrowserClass, "Radio"));

		w.WriteStr(";" + SelectBackColor(nRow, flForm));

		// Se i bordi del panel_mode sono differenti da quelli della griglia
		if (Parent.PanelMode == 1
				&& Parent.VS.BorderType(vsi, 1) != Parent.VS
						.BorderType(vsi, 6))
			w.WriteStr(";" + Glb.WebBorderStyle(Parent.VS.BorderType(vsi, 6), false));

		w.WriteStr("\">");

		for (ListIterator i = ValueList.listIterator(0); i.hasNext();) {
			PVLItem v = (PVLItem) i.next();

			w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, nRow) + "type=radio value=\"" + v.Value + "\" name=F"
					+ Parent.FrIndex + "C" + Index + "R" + nRow);
			if (Values[nRow].ValueListIndexes.length > 0 && Values[nRow].ValueListIndexes[0] == v)
				w.WriteStr(" checked");
			if (!Enabled) {
				w.WriteStr(" disabled");
				if (Parent.IsNewRow(nRow))
					w.WriteStr(" style=\"visibility=hidden\"");
			} else if (IsActive())
				if (Parent.MainFrm.RDStatus == 0)
					w.WriteStr(" onclick=\"SubmitForm();this.form.submit();\"");
				else
					w.WriteStr(" isactive=\"\"");

			w.WriteStr("><span style=\"position:relative;top:-2px\"");
			if (v.Description != null && v.Description.length() > 0)
				w.WriteStr(" title=\"" + Glb.HTMLEncode(v.Description) + "\"");
			if (!Enabled && Parent.IsNewRow(nRow))
				w.WriteStr(" style=\"visibility=hidden\"");
			w.WriteStr(">" + Glb.HTMLEncode(v.Name) + "&nbsp;</span>");

			// Multi-row cells put each option on its own line.
			if (MultiRow)
				w.WriteStr("<br>");

		}

		w.WriteStr("</span>");

	}

	/**
	 * When enabled, writes a select with one option per entry. The selected entry is matched by
	 * reference, and entries with a VisIdx other than -1 are styled by it. When disabled, writes a
	 * div showing the selection through GetDisabledComboHtml.
	 */
	private void RenderCombo(WebEntryPoint w, int nRow, boolean flForm, Rect r) {

		int vsi = GetVisualStyle(nRow);

		if (IsEnabled(nRow, false)) {
			w.WriteStr("<select " + w.DTTObj.GetDTTID(iGuid, nRow));
			if (IsActive())
				if (Parent.MainFrm.RDStatus == 0)
					w.WriteStr(" onchange=\"SubmitForm();this.form.submit();\"");
				else
					w.WriteStr(" isactive=\"\"");
			if (Parent.MainFrm.RDStatus != 2)
				w.WriteStr(
						" onkeypress=\"if(event.keyCode==13){SubmitForm();this.form.submit();return false;}\"");

			w.WriteStr(" name=F" + Parent.FrIndex + "C" + Index + "R" + nRow + " class=VSV" + vsi + " style=\""
					+ Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left + (flForm ? 0 : 1), r.Top + 1,
							r.Width + (flForm ? 1 : -1), r.Height, 3, w.BrowserClass, "Combo"));
		} else {
			w.WriteStr("<div class=VSV" + vsi);
			if (Values[nRow].Tooltip.length() > 0)
				w.WriteStr(" title=\"" + Glb.HTMLEncode(Values[nRow].Tooltip) + "\"");
			w.WriteStr(" id=F" + Parent.FrIndex + "C" + Index + "R" + nRow);
			w.WriteStr(" style=\"" + Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left, r.Top, r.Width + 1,
					r.Height + 1, 0, w.BrowserClass));
		}

		w.WriteStr(";" + SelectBackColor(nRow, flForm));

		w.WriteStr("\">");

		if (IsEnabled(nRow, false)) {

			// An empty first option lets the user clear the value whenever IsComboOptional allows
			// it.
			if (IsComboOptional(nRow)) {
				w.WriteStr("<option value=\"\">");
			}
			for (ListIterator i = ValueList.listIterator(0); i.hasNext();) {
				PVLItem v = (PVLItem) i.next();

				w.WriteStr("<option value=\"" + Glb.HTMLEncode(v.Value.toString()) + "\"");

				if (Values[nRow].ValueListIndexes.length > 0 && Values[nRow].ValueListIndexes[0] == v)
					w.WriteStr(" selected");
				if (v.VisIdx != -1)
					w.WriteStr(" class=VSV" + v.VisIdx);
				w.WriteStr(">" + Glb.HTMLEncode(v.Name));

			}
			w.WriteStr("</select>");

		} else {
			w.WriteStr(GetDisabledComboHtml(nRow));

			w.WriteStr("</div>");
		}

	}

	/**
	 * Offers an empty choice when the field is optional (bit 0x4000), in QBE status, when the
	 * value is null (type 0), or when the value is not among the choices. Choices come from
	 * ValueList when it is not empty, else from column 1 of the value source query's rows; with
	 * neither, the result is false.
	 */
	public boolean IsComboOptional(int nRow) {
		if ((Flags & 0x4000) != 0)
			return true;
		if (Parent.Status() == 1)
			return true;
		if (Values[nRow].Value.Type == 0)
			return true;
		if (ValueList.size() > 0) {
			boolean found = false;
			for (ListIterator i = ValueList.listIterator(0); i.hasNext();) {
				if (Values[nRow].Value.equals(((PVLItem) i.next()).Value)) {
					found = true;
					break;
				}
			}
			return !found;
		} else if (QueryValueSource != null && QueryValueSource.RS != null) {
			boolean found = false;
			try {
				// The scan moves the query cursor, so it is put back on the first row afterwards;
				// read errors leave found false.
				QueryValueSource.RS.MoveFirst();
				while (!QueryValueSource.RS.EOF()) {
					if (Values[nRow].Value.equals(QueryValueSource.RS.Get(1))) {
						found = true;
						break;
					}
					QueryValueSource.RS.MoveNext();
				}
				QueryValueSource.RS.MoveFirst();
			} catch (Exception e) {
				// Gli errori di lettura della query vengono ignorati
			}
			return !found;
		}
		return false;
	}

	/**
	 * Builds the read-only combo content: an optional button for fields with style bit 0x200000,
	 * the entry image when style flag 0x80000 is set, and the entry name when 0x40000 is set.
	 * Returns an empty string when no entry is selected.
	 */
	public String GetDisabledComboHtml(int nRow) {

		StringBuffer s = new StringBuffer();
		int vsi = GetVisualStyle(nRow);
		PVLItem v;
		// The button size comes from the row 0 value rectangle, whatever the row.
		Rect r = GetValueRect(Parent.PanelMode, 0);

		// Cerca il valore effettivo in lista
		v = Values[nRow].ValueListIndexes.length > 0 ? Values[nRow].ValueListIndexes[0] : null;

		if (v != null) {

			// Se posso scrivere il submit
			if (CanActivate(nRow) && (VisFlags(nRow) & 0x200000) != 0) {
				s.append("<span style=\"position:absolute;"
						+ Parent.VS.GetWebRect(vsi, (Parent.PanelMode == 1 ? 6 : 1), 0, 0, -999,
								-999, 2, Parent.MainFrm.BrowserClass)
						+ "\">");
				s.append("<input " + Parent.MainFrm.DTTObj.GetDTTID(iGuid, nRow + "act") + "type=image name=A"
						+ Parent.FrIndex + "C" + Index + "R" + nRow + " src=\"images/tsubmit.gif\" style=\""
						+ Parent.VS.GetWebRect(vsi, (Parent.PanelMode == 1 ? 6 : 1), -999, -999,
								r.Width, r.Height, 1, Parent.MainFrm.BrowserClass)
						+ "\">");
				s.append("</span>");
			}

			// Scrivo l'immagine se c'e' e se e' definito il flag

			if (v.Image.length() > 0 && (VisFlags(nRow) & 0x80000) != 0) {
				s.append("<img src=\"images/" + v.Image + "\" align=top");
				if (Values[nRow].Tooltip.length() == 0 && v.Description != null && !v.Description.equals(""))
					s.append(" alt=\"" + Glb.HTMLEncode(v.Description) + "\"");
				s.append(">&nbsp; ");
			}

			if (v.Name.length() > 0 && (VisFlags(nRow) & 0x40000) != 0)
				s.append(Glb.HTMLEncode(v.Name));

		}

		return s.toString();

	}

	/**
	 * Adds blob buttons to a header. i is the width of the button strip: 44 for upload and delete,
	 * 66 with a view link too. A disabled field shows only the view link (22) or nothing.
	 */
	void GetBlobCaption(WebEntryPoint w, Rect r, int nRow) {
		int i;
		PBlobCache b = null;

		int vsi = GetVisualStyle(nRow);

		// Only blob fields outside QBE status have buttons.
		if (DataType != 10 || Parent.Status() == 1)
			return;

		i = 44;

		// Recupero i dati sul blob
		if (!IDL.IsNull(Values[nRow].Value))
			b = Parent.bQueries(0).GetBlobData(Index, Values[nRow].Value.intValue());

		if (b != null && b.IsValid > 0)
			i = 66;

		if (!IsEnabled(nRow, false)) {
			i = 0;
			if (b != null && b.IsValid > 0)
				i = 22;
		}

		if (i == 0)
			return;

		// With a side header (the vertical bit for this layout clear, see IsVertHeader) the strip
		// goes 20 pixels down at the left edge; with a top header it takes the right end. Example:
		// width 150 and i 66 give Left 84, Width 66.
		if ((Flags & (Parent.PanelMode == 1 ? 4194304
				: 2097152)) == 0) {
			r.Top = 20;
			r.Left = 0;
		} else {
			r.Top = 0;
			r.Left = r.Width - i;
			r.Width = i;
		}

		w.WriteStr("<span style=\"position:absolute;"
				+ Parent.VS.GetWebRect(vsi, (Parent.PanelMode == 1 ? 4 : 2), r.Left, r.Top,
						r.Width - 1, r.Height - 2, 2, w.BrowserClass)
				+ "\">");

		// renderizzo l'upload
		if (IsEnabled(nRow, false)) {
			// Panel command bits 1024 and 2048 allow upload and delete, and 8192 allows viewing.
			if (Parent.IsCommandEnabled(1024))
				w.WriteStr("<input type=image name=uplblob" + Parent.FrIndex + "_" + Index + " title=\""
						+ w.RTCObj.GetConst("169C7BE9-A5B4-40E7-AE1B-92B4FE344A5A", "Carica Documento", true)
						+ "\" src=\"images/upload.gif\">&nbsp;");

			// renderizzo il delete
			if (Parent.IsCommandEnabled(2048))
				w.WriteStr("<input type=image name=delblob" + Parent.FrIndex + "_" + Index + " title=\""
						+ w.RTCObj.GetConst("E98B1F3C-C3D2-4202-8AE6-539A2CF24551", "Cancella Documento", true)
						+ "\" src=\"images/delbl.gif\">");
		}

		// A documento
		if (b != null && b.IsValid > 0 && Parent.IsCommandEnabled(8192)) {
			if (i > 22)
				w.WriteStr("&nbsp;");

			// Blob URLs use the frame index padded to two digits, followed by the blob number.
			// Example: FrIndex 3 and BlobNum 17 give 0317.
			String fn = new Integer(Parent.FrIndex).toString();
			if (fn.length() < 2)
				fn = "0" + fn;

			if (BlobNewWindow)
				w.WriteStr("<a onclick=\"return OpenDoc('"
						+ w.UrlForEnc(Glb.ITEM_BLOB, fn + b.BlobNum) + "&.pdf','','');\" href=\"\">");
			else
				w.WriteStr("<a href=\"" + w.UrlForEnc(Glb.ITEM_BLOB, fn + b.BlobNum) + "&.pdf\">");

			w.WriteStr("<img style=\"border:none\" src=\"images/zoom.gif\" alt=\""
					+ w.RTCObj.GetConst("FAD9E562-D3CF-41C4-A548-F06997EC3C4A", "Visualizza Documento", true)
					+ "\"></a>");
		}

		w.WriteStr("</span>");

	}

	/**
	 * Draws a blob cell: a file chooser while Uploading, otherwise the blob content or a link to
	 * it.
	 */
	void RenderBlob(WebEntryPoint w, int nRow, boolean flForm, Rect r) {
		PBlobCache b = null;

		boolean MultiRow;

		int vsi = GetVisualStyle(nRow);

		if (flForm)
			MultiRow = (FormNumRow > 1);
		else
			MultiRow = (ListNumRow > 1);

		w.WriteStr("<div id=F" + Parent.FrIndex + "C" + Index + "R" + nRow + " class=VSV" + vsi + " style=\"");
		w.WriteStr(Parent.VS.GetWebRect(vsi, (flForm ? 6 : 1), r.Left, r.Top, r.Width + 1, r.Height + 1, 0,
				w.BrowserClass));

		w.WriteStr(";overflow:" + (MultiRow ? "auto" : "hidden") + ";" + SelectBackColor(nRow, flForm));

		// Se i bordi del panel_mode sono differenti da quelli della griglia
		if (Parent.PanelMode == 1
				&& Parent.VS.BorderType(vsi, 1) != Parent.VS
						.BorderType(vsi, 6))
			w.WriteStr(";" + Glb.WebBorderStyle(Parent.VS.BorderType(vsi, 6), false));

		w.WriteStr("\">");

		if (Values[nRow].Uploading) {

			String s;

			// The size limit is shown in whole units by integer division. Example: 10485760 gives
			// 10 MB and 1500 gives 1 KB.
			if (MaxUploadSize < 1024)
				s = MaxUploadSize + " byte";
			else if (MaxUploadSize < 1048576)
				s = (MaxUploadSize / 1024) + " KB";
			else
				s = (MaxUploadSize / 1048576) + " MB";

			w.WriteStr("<p style=\"padding:2px\">");

			// Disegno il file upload
			w.WriteStr(IDL
					.FormatMessage(
							w.RTCObj.GetConst("BAA77E7E-38E7-44C5-A3DD-243896EA653E",
									new IDVariant("Scegli un documento da caricare (max dim. |1):"), true),
							new IDVariant(s), null, null, null, null, null)
					.stringValue() + "<br><br>");

			String height = ((w.BrowserClass == 1) ? ";height:19px" : "");
			// The file input is named B followed by the cell value.
			w.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, nRow)
					+ "type=\"file\" class=VSV" + vsi
					+ " style=\"width:" + (r.Width - 10) + "px" + height + "\"" + " name=B"
					+ Values[nRow].Value + "></p>");

		} else {

			// Recupero i dati sul blob
			if (!IDL.IsNull(Values[nRow].Value))
				b = Parent.bQueries(0).GetBlobData(Index, Values[nRow].Value.intValue());

			// Blobs of 16 bytes or fewer draw nothing inside the div.
			if (b != null && b.Size > 16) {

				// Downloadable blobs show inline: text types are written into the cell, images as
				// an img, anything else in an iframe. Non-text blobs are first saved to a file
				// when they have no file name.
				if (b.ToDownload) {

					// flag permette di visualizzare o meno il contenuto
					// specifico
					// del
					// blob come un URL

					if ((b.MimeType.length() > 3) && (b.MimeType.substring(0, 4).equals("text"))) {

						w.WriteStr("<p style=\"padding:2px\">");
						Parent.bQueries(0).WriteTextBlob(b.BlobNum, w);
						w.WriteStr("</p>");

					} else {
						if (b.FileName.length() == 0)
							Parent.bQueries(0).SaveBlobFile(b.BlobNum, w);

						if (b.MimeType.length() > 4 && b.MimeType.substring(0, 5).equals("image"))
							w.WriteStr("<img src=\"" + b.FileName + "\" alt=\"\">");
						else
							w.WriteStr("<iframe height=\"100%\" width=\"100%\" "
									+ "frameborder=0 src=\"" + b.FileName + "\"></iframe>");
					}

				} else {
					// Other blobs show a link labelled with their size. Cells narrower than 100
					// pixels and on a single row show only the icon, with the message as alt text.
					String fn = new Integer(Parent.FrIndex).toString();
					if (fn.length() < 2)
						fn = "0" + fn;

					if (r.Width < 100 && !MultiRow)
						w.WriteStr("<div style=\"padding:0px;text-align:center\">");
					else
						w.WriteStr("<div style=\"padding:2px\">");

					if (BlobNewWindow)
						w.WriteStr("<a onclick=\"return OpenDoc('"
								+ w.UrlForEnc(Glb.ITEM_BLOB, fn + b.BlobNum) + "&.pdf','','');\" href=\"\">");
					else
						w.WriteStr("<a isactive=\"no\" href=\"" + w.UrlForEnc(Glb.ITEM_BLOB, fn + b.BlobNum)
								+ "&.pdf\">");

					String Msg = "";

					// Same integer rounding as the upload limit. Example: 2048 bytes give 2 KB.
					if (b.Size < 1024)
						Msg += b.Size + " byte";
					else if (b.Size < 1048576)
						Msg += (b.Size / 1024) + " KB";
					else
						Msg += (b.Size / 1048576) + " MB";

					Msg = IDL.FormatMessage(w.RTCObj.GetConst("B1AC743E-369F-4F50-A80C-F0ABE2850DDF",
							new IDVariant("Click per aprire il documento (|1)"), true), new IDVariant(Msg), null, null,
							null, null, null).stringValue();

					if (r.Width < 100 && !MultiRow) {

						w.WriteStr("<img style=\"border:none\" src=\"images/blob.gif\" alt=\"");

						w.WriteStr(Msg);
						w.WriteStr("\">");

					} else {

						String imal = (w.ParamsObj().HtmlConstraints) == 1 ? "class=abm"
								: "align=absmiddle";

						w.WriteStr("<img " + imal
								+ " style=\"border:none\" src=\"images/blob.gif\" alt=\"\"> ");

						w.WriteStr(Msg);

					}

					w.WriteStr("</a></div>");
				}
			}
		}

		w.WriteStr("</div>");

	}


    /**
     * Draws row selectors. theRow -1 draws the header controls and a selector for every row;
     * otherwise only theRow. The fast selector is an image button whose picture shows error or
     * modified state; the other kind is a radio named S{FrIndex}, checked on nRow.
     */
    void RenderSelector(WebEntryPoint w, WebForm pForm, int nRow, int theRow)
    {
        int vsi = GetVisualStyle(nRow);
        if (theRow == -1) {
            // Push button
            if (!w.ParamsObj().UseFastRowSelector) {
                Rect r = GetHeaderRect(Parent.PanelMode);
                r.Width = 20;
                r.Left -= 20;
                w.WriteStr("<span style=\"left:" + r.Left + "px;top:" + r.Top +
                        "px;width:" + (r.Width + 1) + "px;height:" + (r.Height + 1) + "px\" class=VSH" + vsi + ">");
                w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, nRow) +
                        "type=image name=select" + Parent.FrIndex + " title=\"Select Row\" src=\"images/select.gif\"> ");
                w.WriteStr("</span>");
            }

            // With multiple selection, a toolbar button switches to check-box selection.
            if (Parent.EnableMultipleSel())
                w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, "chks") +
                        "type=\"image\" name=chks" + Parent.FrIndex + " class=\"PanSelTlb\" style=\"" +
                        Parent.VS.GetWebRect(vsi, 0, Parent.ListLeft + 5, Parent.ListTop, -999, -999, 1, w.BrowserClass, "PanSelTlb") +
                        "\" src=\"images/pansel1.gif\" title=\"" + w.RTCObj.GetConst("25B0C66D-51F0-44BB-9B3E-B5C4604D4D0A", "Mostra i checkbox per la selezione multipla delle righe", true) +
                        "\">");
        }
        int r1, r2;
        if (theRow == -1) {
            r1 = 0; r2 = Parent.NumRows - 1;
        }
        else
            r1 = r2 = theRow;

        // Render a selector for each row
        for (int i = r1; i <= r2; i++) {
            Rect r = GetValueRect(Parent.PanelMode, i);
            if (w.ParamsObj().UseFastRowSelector) {
                String cs;
                String ccs = null;
                // Fast selectors sit 17 pixels left of the value and 4 pixels down: 11x11 with the
                // style class in the classic theme, 15x15 with class PanRS otherwise.
                if (w.ParamsObj().Theme.equals("classic")) {
                    cs = " class=VSV" + vsi;
                    r.Width = 11; r.Height = 11;
                    r.Left -= 17;
                    r.Top += 4;
                }
                else {
                    cs = " class=PanRS";
                    ccs= "PanRS";
                    r.Width = 15; r.Height = 15;
                    r.Left -= 17;
                    r.Top += 4;
                }
                // A row counts as modified according to the panel in status 3 and its document
                // otherwise. An error takes precedence and skips that check.
                boolean iserr = Parent.IsRowInError(i) && Parent.CanAddErrMsg(i, 2);
                boolean ismod = false;
                if (!iserr) {
                    if (Parent.Status() == 3) {
                        ismod = Parent.IsRowModified(i);
                    }
                    else {
                        IDDocument d = Parent.GetDocument(i);
                        if (d != null)
                            ismod = d.IsModified();
                    }
                }
                // Clean rows use a compact token when possible. Error and modified rows need the
                // image input with rse.gif or rsm.gif, plus the error text as title.
                if (w.CanUseIDTag() && !iserr && !ismod)
                    w.WriteStr(GetIDToken(3,
                            (ccs == null ? vsi : 0),
                            (Parent.PanelMode == 1) ? 6 : 1,
                            r.Left, r.Top, r.Width, r.Height, ccs)
                            + "S" + Parent.FrIndex + "R" + i + "§~");
                else
                    w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, i) +
                        "type=image src=\"images/rs" + (iserr ? "e" : (ismod ? "m" : "")) + ".gif\" " +
                        "name=S" + Parent.FrIndex + "R" + i + cs + " style=\"" +
                        Parent.VS.GetWebRect(vsi, (Parent.PanelMode == 1 ? 6 : 1),
                                r.Left, r.Top, r.Width, r.Height, 1, w.BrowserClass, ccs)+ "\"" +
                            (iserr && Parent.GetRowError(i).length() > 0 ?
                                    " title=\"" + Glb.HTMLEncode(Parent.GetRowError(i)) + "\"" : "") +
                            ">");
            }
            else {
                r.Width = 20;
                r.Left -= 20;
                w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, i) +
                        "type=radio name=S" + Parent.FrIndex + " class=VSV" + vsi + " style=\"" +
                        "left:" + r.Left + "px;top:" + r.Top + "px;width:" + (r.Width + 1) + "px;height:" + (r.Height + 1) + "px" +
                        (Parent.IsRowInError(i) ? ";background-color:red;color:yellow" : "") +
                        "\"" + (i == nRow ? " checked" : ""));
                if (Parent.GetRowError(i).length() > 0)
                    w.WriteStr(" title=\"" + Glb.HTMLEncode(Parent.GetRowError(i)) + "\"");
                w.WriteStr(" value=R" + i + ">");
            }
        }
    }

    /**
     * Draws multiple-selection check boxes: for theRow -1 the toolbar buttons and every row,
     * otherwise one row.
     */
    public void RenderSelCheck(WebEntryPoint w, WebForm pForm, int nRow, int theRow)
    {
        IDDocument d = null;
        int r1, r2;
        boolean chk, dis;
        if (theRow == -1) {
            r1 = 0;
            r2 = Parent.NumRows - 1;
        }
        else
            r1 = r2 = theRow;

        if (theRow == -1) {
            w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, "chks") +
                    "type=\"image\" name=chks" + Parent.FrIndex + " class=\"PanSelTlb\" style=\"left:" + (Parent.ListLeft + 5) + "px;" +
                    "top:" + Parent.ListTop + "px" + "\" src=\"images/pansel.gif\" title=\"" + w.RTCObj.GetConst("0396E047-4630-4059-B451-DE792393929F", "Mostra i bottoni per la selezione delle righe", true) +
                    "\">");

            // Select-all and deselect-all buttons are hidden when the header is shorter than 32
            // pixels.
            w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, "chka") +
                    "type=\"image\" name=chka" + Parent.FrIndex + " class=\"PanSelTlb\" style=\"left:" + (Parent.ListLeft + 5) + "px;" +
                    "top:" + (Parent.ListTop + 11) + "px" +
                    ((Parent.HeaderSize < 32) ? ";display:none" : "") +
                    "\" src=\"images/pansel1.gif\" title=\"" + w.RTCObj.GetConst("59DD9DD1-1E4E-47DF-B2B2-61A28E85D98F", "Seleziona tutte le righe", true) +
                    "\">");

            w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, "chkn") +
                    "type=\"image\" name=chkn" + Parent.FrIndex + " class=\"PanSelTlb\" style=\"left:" + (Parent.ListLeft + 5) + "px;" +
                    "top:" + (Parent.ListTop + 22) + "px" +
                    ((Parent.HeaderSize < 32) ? ";display:none" : "") +
                    "\" src=\"images/pansel0.gif\" title=\"" + w.RTCObj.GetConst("7A5319D1-4527-4248-8274-938516E162A0", "Deseleziona tutte le righe", true) +
                    "\">");
        }
        int r;
        //disegno la colonna
        for (int i = r1; i <= r2; i++) {
            Rect r0 = GetValueRect(Parent.PanelMode, i);
            //check se devono essere disabilitate
            chk = dis = false;
            // A check box is disabled for a document panel row without a document, in QBE status,
            // when the query's current record number is below 1, and for a new row not yet
            // modified.
            if (Parent.IsDO()) {
                d = Parent.GetDocument(i);
                if (d == null)
                    dis = true;
            }
            if ((Parent.Status() == 1) || (Parent.bQueries(0).GetAttRecNumber() < 1)) {
                dis = true;
            }
            else if (Parent.IsNewRow(i) && !Parent.IsRowModified(i))
                dis = true;
            // decidere lo stato di default del check box
            if (!dis) {
                if (Parent.IsDO() && (d != null)) {
                    if (d.Selected())
                        chk = true;
                }
                else {
                    // Rows without a document are looked up by absolute record number. Example:
                    // row 2 with GetAttRecNumber 41 checks record 43.
                    r = i + Parent.bQueries(0).GetAttRecNumber();
                    if (Parent.IsRowSelected(r))
                        chk = true;
                }
            }
            // Each check box is preceded by a hidden 1-pixel selector button for the row.
            this.RenderFakeSelector(w, i);
            w.WriteStr("<input " + w.DTTObj.GetDTTID(Parent.iGuid, i) +
                    "type=\"checkbox\" name=CHK" + Parent.FrIndex + "R" + i +
                    " class=\"PanSel" + (chk ? "Chk" : "") + "\"" +
                    " style=\"height:10px;left:" + Parent.ListLeft + "px;top:" + (r0.Top + (r0.Height - 10) / 2) + "px\"" +
                    (chk ? " checked" : "") +
                    ((dis) ? " disabled" : ""));
            // When multiple selection is active, a click submits at once or is flagged for the
            // client.
            if (Parent.ActiveMultipleSel()) {
                if (w.RDStatus == 0)
                    w.WriteStr(" onclick=\"SubmitForm();this.form.submit();\"");
                else
                    w.WriteStr(" isactive=\"\""); // per il client
            }
            w.WriteStr(">");
        }
    }

    /**
     * Resizes the cell array to n, keeping existing cells by index and creating PValue objects for
     * new slots. Example: 3 cells resized to 5 keeps 0 to 2 and creates 3 and 4; shrinking drops
     * the tail.
     */
    void set_BuffSize(int n)
    {
        PValue[] nValues = new PValue[n];
        for (int i = 0; i < n; i++) {
            if (i < Values.length && Values[i] != null)
                nValues[i] = Values[i];
            else {
                nValues[i] = new PValue(this, i);
                // New cells need their masks computed on the next update.
                CalculateMask = true;
            }
        }
        Values = nValues;
    }


    /**
     * Reads this field's posted values and applies them row by row through ProcessRowChange,
     * returning true if any row changed. Static, blob and absent fields, and lookup fields without
     * parameters, read nothing.
     */
    boolean ProcessRequest(WebEntryPoint w, WebForm pForm, HttpServletRequest r)
    {
        boolean modif = false, omodif = false;
        IDVariant v = new IDVariant();

        if (!IsPresent() || (IdxPanel < 0) || (DataType == 10))
            return false;
        if ((IdxPanel > 0) && Parent.Queries[IdxPanel].LKEParams == null)
            return false;
        // The row that last showed a select list is redrawn next time.
        if (HadCombo > -1) {
            Values[HadCombo].RDField = true;
            HadCombo = -1;    // inizializza x il prossimo giro
        }
        int r1 = 0, r2 = Parent.NumRows - 1;

        // In list mode outside the grid, only the current row is posted.
        if (Parent.PanelMode == 0 && (Flags & 0x10000) == 0)
            r1 = r2 = Parent.AttR;

        // scandisco le righe
        for (int i = r1; i <= r2; i++) {
            String s;
            // In RDStatus 2 a missing parameter skips the row; otherwise it reads as an empty
            // string, which can clear the value.
            if (w.RDStatus == 2) {
                v = new IDVariant(w.GetParameter("F" + Parent.FrIndex + "C" + Index + "R" + i));
                if (v.Type == 0)
                    continue;
                s = v.stringValue();
            }
            else { // ritorna null, non c'é parametro
                s = w.GetParameter("F" + Parent.FrIndex + "C" + Index + "R" + i);
            }
            if (s == null)
                s = "";
            // ProcessRowChange is called before the OR, so later rows are still processed after a
            // change is found.
            omodif = ProcessRowChange(w, s, i);
            modif = modif || omodif;
        }
        return modif;
    }

    /**
     * Applica al valore della riga i il testo s ricevuto dal browser.
     *
     * @return true se il valore della riga risulta modificato
     */
    protected boolean ProcessRowChange(WebEntryPoint w, String s, int i)
    {
        // Whitespace-only input for type 5 fields becomes empty.
        if (DataType == 5 && s.trim().length() == 0)
            s = s.trim();
        // olds keeps the text as posted for the recorded test item; wasempty lets an empty post
        // through even for passwords.
        boolean omodif = false; String olds = s; boolean wasempty = (s.length() == 0);

        // In QBE status, text with the separator after its first character holds several criteria;
        // empty text, or text starting with = on a field without the DO_ID concept, does not.
        // Disabled fields then ignore the post, as do fields with both bits 0x1000 and 0x800000
        // while UseRD3 is off.
        if (Parent.Status() == 1) {
            if (wasempty || (s.charAt(0) == '=' && !HasConcept("DO_ID")))
                iMultiCriteria = false;
            else
                iMultiCriteria = (s.indexOf(GetQBESep()) > 0);
        }
        // il campo deve essere abilitato
        if (!IsEnabled(i, false) || ((Flags & 0x1000) != 0 && (Flags & 0x800000) != 0 &&
                ! Parent.MainFrm.ParamsObj().UseRD3))
            return false;
        // Password text made only of asterisks is the unchanged placeholder and is dropped.
        // Example: **** leaves the password as it is, while an empty post clears it.
        boolean flPass = ((Parent.VS.Flags(GetVisualStyle(i)) & 0x10000) != 0);
        if (flPass) {
            // Se la stringa è composta solo da asterischi, allora  password non cambiata
            boolean pwdmask = true;
            for (int k = 0; k < s.length() && pwdmask; k++)
                pwdmask = (s.charAt(k) == '*');
            if (pwdmask)
                s = "";
        }

        // Lookup panels encode choices as LKE followed by NULL (reset), MORE (switch to
        // interactive lookup), PREC (restore the original value) or a ;-separated list of LKE{n}
        // row picks. NULL, MORE and PREC, and any successful pick, set s to null, so no text is
        // applied below.
        if ((IdxPanel > 0) && Parent.Queries[IdxPanel].LKEParams != null &&
                s.length() > 3 && s.substring(0, 3).equals("LKE")) {
            Values[i].RDField = true;
            s = s.substring(3);
            if (s.equals("NULL")) {
                // Lookup reset
                IDCachedRowSet LkeRS = Values[i].LkeRS;
                if (LkeRS != null) {
                    // If the reset modifies nothing, the cell gets back its original value and is
                    // flagged for update.
                    omodif = Parent.bQueries(IdxPanel).GetLKERow(-1, i, true, LkeRS, -1);
                    Values[i].SetLkeRS(null);
                    if (!omodif) {
                        Values[i].SetValue(Values[i].OrgValue);
                        Values[i].RD3Change(0);
                    }
                }
                s = null;
            }
            else if (s.equals("MORE")) {
                // Switch to interactive lookup
                Activate(i);
                Values[i].SetLkeRS(null);
                Values[i].RD3Change(0);
                s = null;
            }
            else if (!s.equals("PREC")) {
                // New selection
                String[] LKEs = ("LKE" + s).split(";");
                // Example: LKE3;LKE5 splits into LKE3 and LKE5, applied as picks 3 and 5 at
                // positions 0 and 1. A token without the LKE prefix refreshes the lookup and ends
                // the loop.
                for (int j = 0; j < LKEs.length; j++) {
                    s = LKEs[j];
                    if (!s.startsWith("LKE")) {
                        // Force a UpdateLookup
                        Parent.Queries[IdxPanel].UpdateLookup(0, w);
                        break;
                    }
                    try {
                        int z = Integer.parseInt(s.substring(3));
                        if (z > 0) {
                            IDCachedRowSet LkeRS = Values[i].LkeRS;
                            if (LkeRS != null) {
                                omodif = Parent.Queries[IdxPanel].GetLKERow(z, i, false, LkeRS, j);
                                if (!omodif) {
                                    Values[i].SetValue(Values[i].OrgValue);
                                    Values[i].RD3Change(0);
                                }
                            }
                            s = null;
                        }
                    }
                    catch (NumberFormatException n) { }
                }
                Values[i].SetLkeRS(null);
            }
            else {
                // Restore the previous value
                Values[i].SetValue(Values[i].OrgValue);
                Values[i].RD3Change(0);
                Values[i].SetLkeRS(null);
                s = null;
            }
        }
        // Text is applied unless it was consumed above or is a dropped password placeholder.
        if ((s != null) && (!flPass || s.length() > 0 || wasempty)) {
            boolean wasmodif = Values[i].Modified;
            // Check boxes in QBE status take --- as null, and an empty post also means null when
            // BrowserInfo reports family 1 below version 10 or family 3 below version 6. In status
            // 2 an empty post leaves a null value unset.
            if (CtrlType(i) == 4) {
                // Boolean o Triboolean
                boolean notSupportIndeterminate =
                            (Parent.MainFrm.BrowserInfo(false) == 1 && Parent.MainFrm.BrowserInfo(true) < 10) ||
                            (Parent.MainFrm.BrowserInfo(false) == 3 && Parent.MainFrm.BrowserInfo(true) < 6);
                if (Parent.Status() == 1 && (s.equals("---") || (s.length() == 0 && notSupportIndeterminate)))
                    omodif = Values[i].SetNewValue(new IDVariant());
                else if (Parent.Status() != 2 || s.length() != 0 || !IDL.IsNull(Values[i].Value))
                    omodif = Values[i].SetCheck(s, Parent.Status() != 1);
            }
            else if ((Flags & 0x800000) > 0 && (Parent.Status() != 1 || !iMultiCriteria))
                // Testo
                omodif = Values[i].SetNewAutoLookupValue(s);
            else
                omodif = Values[i].SetNewText(s, Parent.Status() != 1);
            // The first real change of a main query field is traced, recorded as a test item and
            // described as a help step. A change only in leading or trailing spaces, or a
            // value-list check box going from null to 0, does not count.
            if (!wasmodif && IdxPanel == 0 && !Values[i].Value.equals(Values[i].LastValue)) {
            	boolean IsReallyChanged = true;
            	//Valutiamo la possibilitaà che effettivamente il valore sia cambiato, ad esempio con
            	//differenze sul numero di spazi nella stringa.
            	if (Values[i].Value.Type == 5 && Values[i].LastValue.Type == 5 && Values[i].Value.stringValue().trim().equals(Values[i].LastValue.stringValue().trim())){
            		IsReallyChanged = false;
            	}
            	//Caso anomalo:
            	//un campo checkbox ha null anziché false come valore reale, ed il check richiede lo stesso valore
            	if (ValueList.size() > 0 && CtrlType(i) == 4 && Values[i].LastValue.Type==0 && Values[i].Value.intValue() ==  0 ){
            		IsReallyChanged = false;
            	} 
            	if (IsReallyChanged){
                w.DTTObj.AddMsg(3, "", 104, "PField.ProcessRequest",
                    "Row " + (Parent.AttR + 1) + " Field " + Parent.GetDTTCaption() + "." + GetDTTCaption() +
                    ": value changed from " +
                    Glb.HTMLEncode(Values[i].LastValue.toString(), true, false) +
                    " to " + Glb.HTMLEncode(Values[i].Value.toString(),
                    true, false) + " for row " + (i + 1) + (Unbound ? " (UNBOUND)" : ""));
                w.DTTObj.SetRequestName("Panel Modified", "Panel " + Parent.GetDTTCaption() + " modified", 30);
                w.DTTObj.AddTestItem(iGuid, 40, "Field " + GetDTTCaption() + " value changed", olds, i);

                // Auto-lookup fields describe the new value through the feeding query, found by
                // FieldIndex and released afterwards.
                if ((Flags & 0x800000) > 0) {
                    if (QueryValueSource == null) {
                        for (int i1 = 0; i1 < Parent.UQueries(); i1++)
                            if (Parent.bQueries(i1).FieldIndex == Index) {
                                QueryValueSource = Parent.bQueries(i1);
                                break;
                            }
                    }
                    w.DTTObj.AddHelpItem(0, 0, 0, 0, "Cambia il valore del campo " + GetDTTCaption() +
                            ((Tooltip != null && Tooltip.length() > 0) ? (" (" + Tooltip + ")") : "")
                            + " sulla la riga " + (i + 1) + " in " +
                            QueryValueSource.GetValueSourceValue(Values[i].Value));
                    QueryValueSource = null;
                }
                else if (ValueList.size() > 0 && Values[i].ValueListIndexes.length > 0) {
                    if (CtrlType(i) == 4)
                        w.DTTObj.AddHelpItem(0, 0, 0, 0, (Values[i].ValueListIndexes[0] == ValueList.getFirst() ? "Attiva" : "Disattiva")
                                + " il checkbox nel campo " + GetDTTCaption() +
                                ((Tooltip != null && Tooltip.length() > 0) ? (" (" + Tooltip + ")") : "")
                                + " sulla la riga " + (i + 1));
                    else
                        w.DTTObj.AddHelpItem(0, 0, 0, 0, "Cambia il valore del campo " + GetDTTCaption() +
                                ((Tooltip != null && Tooltip.length() > 0) ? (" (" + Tooltip + ")") : "")
                                + " sulla la riga " + (i + 1) + " in " +
                                Values[i].GetComboName());
                }
                else
                    w.DTTObj.AddHelpItem(0, 0, 0, 0, "Cambia il valore del campo " + GetDTTCaption() +
                            ((Tooltip != null && Tooltip.length() > 0) ? (" (" + Tooltip + ")") : "")
                            + " sulla la riga " + (i + 1) + " in " +
                            Values[i].Text);
            	}
            }
            // Unbound values are written back at once, outside QBE status.
            if (Unbound && Values[i].Modified && Parent.Status() != 1) {
                Parent.Queries[0].WriteUnboundValue(i, this);
            }
            // Se non devo generare le validazioni non considero il flag  FF_MODIFIED dei campi
            if (!CauseValidation && Values[i].Modified && Parent.Status() != 1) {
                Values[i].LastRDText = GetRD2Text(i);
                Values[i].Modified = false;
                omodif = false;
            }
            // Changes on lookup panels are queued as lookup rows and not reported as
            // modifications.
            if (IdxPanel > 0 && omodif) {
                // campi della zoom
                Parent.Queries[IdxPanel].AddLKERow(i);
                Values[i].LastRDText = GetRD2Text(i);
                Values[i].Modified = false;
                omodif = false;
            }
        }
        // A modified row is marked for redraw and its display text refreshed.
        if (omodif) {
            Parent.SetRDRowSel(i, true);
            Values[i].LastRDText = GetRD2Text(i);
        }
        return omodif;
    }

    /**
     * Clears every cell, pointing Parent.ValidatingRow at each row in turn so any code that reads
     * it during Clear sees that row, then restores the previous value.
     */
    void ClearBuffer(boolean flLKE) {
        int vr = Parent.ValidatingRow;
        for (int i = 0; i < Values.length; i++) {
            Parent.ValidatingRow = i;
            Values[i].Clear(flLKE);
        }
        Parent.ValidatingRow = vr;
    }

    /**
     * Loads row riga from a row set. The first GetRSIdx call resolves and caches the column, and
     * later calls pass null to reuse the cache.
     */
    void SetBuffer(int riga, IDCachedRowSet RS, PQuery q) {
        GetRSIdx(RS);
        if (DataType == 10) {
            Values[riga].SetValue(new IDVariant(q.GetBlobFromCache(Index, GetRSIdx(null), MaxAutoShowSize)));
            Values[riga].SetOriginal();
        } else {
            try {
                // A read error leaves the previous value in place.
                Values[riga].SetValue(Glb.GetTD(RS.Get(GetRSIdx(null)), Transformation, TrFormat, TrOffset, MaxLength));
            } catch (SQLException s) {
            }
            // MaxLength grows to fit loaded text. Numeric types do not count a leading minus or a
            // decimal point. Example: -123.45 with MaxLength 4 raises it to 5.
            if (Values[riga].Text.length() > MaxLength) {
                if (Glb.ClassDT(DataType) == 1) {
                    int vmax = Values[riga].Text.length();
                    if (Values[riga].Text.substring(0, 1).equals("-")) {
                        vmax--;
                    }
                    if (Values[riga].Text.indexOf(".") != -1) {
                        vmax--;
                    }
                    if (vmax > MaxLength) {
                        MaxLength = vmax;
                        RD3Change(13);
                    }
                } else {
                    MaxLength = Values[riga].Text.length();
                    RD3Change(13);
                }
            }
            Values[riga].SetOriginal();
        }
        // Decimal values are rounded to vScale with ties toward zero. Example: 2.345 with vScale 2
        // gives 2.34.
        if (Values[riga].Value.Type == 4 && vScale > 0) {
            Values[riga].Value.Value = ((BigDecimal) Values[riga].Value.Value).setScale(vScale, BigDecimal.ROUND_HALF_DOWN);
        }
    }

    /**
     * Same as SetBuffer but reads the in-memory table IMDBDataSource; the column is resolved by
     * Code and cached in RSIdx.
     */
    void SetIMDBBuffer(int riga, int IMDBDataSource, PQuery q) {
        GetRSIMDBIdx(IMDBDataSource);
        if (DataType == 10) {
            Values[riga].SetValue(new IDVariant(q.GetBlobFromCache(Index, GetRSIdx(null), MaxAutoShowSize)));
            Values[riga].SetOriginal();
        } else {
            Values[riga].SetValue(Parent.IMDB.Value(IMDBDataSource, GetRSIdx(null), 10));
            Values[riga].SetOriginal();
            if (Values[riga].Text.length() > MaxLength) {
                if (Glb.ClassDT(DataType) == 1) {
                    int vmax = Values[riga].Text.length();
                    if (Values[riga].Text.substring(0, 1).equals("-")) {
                        vmax--;
                    }
                    if (Values[riga].Text.indexOf(".") != -1) {
                        vmax--;
                    }
                    if (vmax > MaxLength) {
                        MaxLength = vmax;
                        RD3Change(13);
                    }
                } else {
                    MaxLength = Values[riga].Text.length();
                    RD3Change(13);
                }
            }
        }
    }

    /**
     * Loads from a document without combining with earlier text.
     */
    public void SetDOBuffer(int riga, IDDocument Document, PQuery q) {
        SetDOBuffer(riga, Document, q, -1);
    }
    /**
     * Loads row riga from a document. A property index below 1 means the field reads a named
     * property, or shows Code itself when not named.
     */
    public void SetDOBuffer(int riga, IDDocument Document, PQuery q, int giro) {
        int idx = GetDOIdx(Document);
        if (DataType == 10) {
            Values[riga].SetValue(new IDVariant(q.GetBlobFromCache(Index, GetRSIdx(null), MaxAutoShowSize)));
            Values[riga].RD3Change(0);
            Values[riga].SetOriginal();
        } else {
            IDVariant NewValue = null;
            if (idx < 1) {
                if (IsNamed) {
                    NewValue = Document.GetNamedPropertyValue(Code);
                } else {
                    NewValue = new IDVariant(Code);
                }
            } else {
                NewValue = Document.GetPropByIndex(idx);
            }
            // A giro above 0 appends the new value to the existing text with ComboNameSep.
            // Example: text A, separator - and value B give A-B.
            if (giro >0) NewValue = new IDVariant(Values[riga].Text + Parent.MainFrm.ComboNameSep + NewValue.stringValue());
            Values[riga].SetValue(NewValue);

            Values[riga].SetOriginal();
            if (Values[riga].Text.length() > MaxLength) {
                if (Glb.ClassDT(DataType) == 1) {
                    int vmax = Values[riga].Text.length();
                    if (Values[riga].Text.substring(0, 1).equals("-")) {
                        vmax--;
                    }
                    if (Values[riga].Text.indexOf(".") != -1) {
                        vmax--;
                    }
                    if (vmax > MaxLength) {
                        MaxLength = vmax;
                        RD3Change(13);
                    }
                } else {
                    MaxLength = Values[riga].Text.length();
                    RD3Change(13);
                }
            }
        }
    }

    /**
     * Returns the cached column index, resolving it from RS by name (TrFormat for transformations
     * 3 and 6, else Code), first as written and then upper-cased. A null RS returns the cache, -1
     * when unresolved. A resolved column is marked unbound when the field is.
     */
    int GetRSIdx(IDCachedRowSet RS) {
        String ac;
        if (Transformation == 3 ||
                Transformation == 6) {
            ac = TrFormat;
        } else {
            ac = Code;
        }
        if (RS != null && RSIdx == -1) {
            try {
                RSIdx = RS.findColumn(ac);
            } catch (SQLException s) {
            }

        }
        if (RS != null && RSIdx == -1) {
            try {
                RSIdx = RS.findColumn(ac.toUpperCase());
            } catch (SQLException s) {
            }
        }
        if (RS != null && RSIdx != -1) {
            RS.setColUnbound(RSIdx, Unbound);
        }
        return RSIdx;
    }

    /**
     * Resolves the column in an in-memory table once; the cache is shared with GetRSIdx.
     */
    int GetRSIMDBIdx(int IMDBDataSource) {
        if (RSIdx == -1) {
            RSIdx = Parent.IMDB.FldByCode(IMDBDataSource, Code);
        }
        return RSIdx;
    }

    public PValue bValues(int i) {
        return Values[i];
    }

    int UValues() {
        return Values.length;
    }

    /**
     * Looks this field up in the panel's master in-memory table once; the result is -1 when there
     * is no master table or no such field.
     */
    int GetIMDBIdx() {
        if (ImdbIdx == -2) {
            if (Parent.MstTblIndex > -1) {
                ImdbIdx = Parent.IMDB.FldByCode(Parent.MstTblIndex, Code);
            } else {
                ImdbIdx = -1;
            }
        }
        return ImdbIdx;
    }

    /**
     * Resolves the document property index once: first the regular property, then
     * GetPropertyIndex, then the named property definition. A typed named property switches the
     * field to named mode and copies its type, length, scale and caption, flagging each for
     * update.
     */
    public int GetDOIdx(IDDocument Document) {
        if (RSIdx == -1 && Document != null) {
            RSIdx = Document.GetPropIndex(Code);
            if (RSIdx < 1) {
                RSIdx = Document.GetPropertyIndex(Code);
            }
            if (RSIdx < 1) {
                // not a regular property: look for a named property definition
                DOMDProp mdp = Document.GetNamedPropertyDefinition(Code);
                // A named property with DataType 0 is ignored.
                if (mdp.DataType != 0) {
                    IsNamed = true;
                    DataType = mdp.DataType;
                    RD3Change(12);
                    if (mdp.MaxLength != 0) {
                        MaxLength = mdp.MaxLength;
                        vScale = mdp.vScale;
                        RD3Change(13);
                        RD3Change(47);
                    }
                    if (mdp.UIName != null && mdp.UIName.length() > 0) {
                        Header = mdp.UIName;
                        AbbrHeaderForm = mdp.UIName;
                        AbbrHeaderList = mdp.UIName;
                        RD3Change(8);
                        RD3Change(28);
                        RD3Change(16);
                    }
                }
            }
        }
        return RSIdx;
    }

    /**
     * Refreshes the current row from the master in-memory table.
     */
    boolean UpdateField() {
        return UpdateField(null);
    }

    /**
     * Sets NewValue on the current row.
     */
    boolean UpdateField(IDVariant NewValue) {
        return UpdateField(NewValue, Parent.AttR);
    }

    /**
     * Refreshes row r from the master in-memory table.
     */
    boolean UpdateField(int r) {
        return UpdateField(null, r);
    }

    /**
     * Sets a row's value, taken from NewValue or, when that is null, from the master in-memory
     * table. Returns false for a row out of range, a missing master field or an unchanged value;
     * otherwise returns whether the cell is left modified.
     */
    public boolean UpdateField(IDVariant NewValue, int AttR) {
        if (AttR < 0 || AttR >= Values.length) {
            return false;
        }
        IDVariant v;
        if (NewValue == null) {
            GetIMDBIdx();
            if (ImdbIdx < 0) {
                return false;
            }
            v = Parent.IMDB.Value(Parent.MstTblIndex, ImdbIdx, 0);
        } else {
            v = NewValue;
        }
        IDVariant v1 = Values[AttR].Value;
        if (!v.equals(v1)) {
            boolean omodif = Values[AttR].SetNewValue(v);
            // Auto-lookup fields also refresh the query that feeds them.
            if ((Flags & 0x800000) != 0) {
                for (int i = 0; i < Parent.UQueries(); i++) {
                    if (Parent.bQueries(i).FieldIndex == Index) {
                        Parent.bQueries(i).UpdateLookup(AttR, Parent.MainFrm);
                        break;
                    }
                }
            }
            if (Parent.MainFrm != null) {
                Parent.MainFrm.DTTObj.AddMsg(3, "",
                        103, "PField.UpdateField",
                        "Row " + (AttR + 1) + " Field " + Parent.GetDTTCaption() + "." + GetDTTCaption() +
                        ": value changed from " + v1.toString() + " to " + v.toString());
            }
            if (Unbound && Values[AttR].Modified && Parent.Status() != 1) {
                Parent.Queries[0].WriteUnboundValue(AttR, this);
            }
            // As in ProcessRowChange, a field that does not cause validation drops the
            // modification.
            if (!CauseValidation && Values[AttR].Modified && Parent.Status() != 1) {
                Values[AttR].Modified = false;
                omodif = false;
            }
            return omodif;
        }
        return false;
    }

    /**
     * Deletes the blob cached for the current row, if there is one, and flags the cell for update.
     */
    void DeleteBlob(WebEntryPoint w) {
        PBlobCache b = Parent.bQueries(0).GetBlobData(Index, Values[Parent.AttR].Value.intValue());
        if (b != null) {
            Parent.bQueries(0).DeleteBlob(w, b);
            Values[Parent.AttR].RD3Change(0);
        }
    }

    /**
     * Validates one cell of a main query field. It fires the panel's validate event when needed,
     * then flags a required empty value as an error, posts a message and may move focus to the
     * field.
     */
    void ValidateCell(int nRow) {
        IDVariant Cancel = new IDVariant();
        if (IdxPanel != 0) return;
        // These are read before ClearError, so the event still knows the earlier state.
        boolean NotValidated = Values[nRow].NotValidated;
        boolean IsError = Values[nRow].IsError();
        Values[nRow].ClearError();
        int n = Parent.bQueries(0).RecordCount();
        // m is the row's absolute record number, and m beyond RecordCount means a new row.
        // Example: 10 records, attribute record 9 and nRow 2 give m 11, a new row.
        int m = Parent.bQueries(0).GetAttRecNumber() + nRow;
        if (Values[nRow].Modified ||
                NotValidated || IsError || (m > n)) {
            Parent.FireValidateCell(
                    new IDVariant(Index),
                    new IDVariant(Values[nRow].Modified),
                    Cancel,
                    new IDVariant(Values[nRow].LastModified),
                    new IDVariant(true),
                    new IDVariant(m > n));
        }
        // The required check runs when the field is not optional (bit 0x4000), the value is null,
        // the field is enabled, the cell was not flagged NotValidated, and the panel is not a
        // document panel unless the field is extended.
        if ((Flags & 0x4000) == 0 && IDL.IsNull(Values[nRow].Value) &&
                IsEnabled(nRow, false) && !NotValidated && (!Parent.bQueries(0).IsDO || IsExtended)) {
            if (Parent.CanAddErrMsg(nRow, 2))
                Values[nRow].SetError(Parent.MainFrm.RTCObj.GetConst(
                        "A61E8784-7812-44E2-9001-937ED881302F",
                        "E' necessario inserire un valore"),
                        1);

            if (Parent.CanAddErrMsg(nRow)) {
                ((IDPanel) Parent).Parent.SetMessage(this, 3, Values[nRow].GetErrorText(), "",
                        "VAL", Parent.NumRows > 1 ? nRow + 1 : 0, false);
                // Focus moves to the field only when it is shown and the form's FocusPriority is
                // 0.
                if (IsPresent() && IsVisible(nRow)) {
                    if (((IDPanel) Parent).Parent.FocusPriority == 0) {
                        Parent.SetInput(nRow, Index, 1, false);
                    }
                }
            }

            Parent.MainFrm.DTTObj.AddMsg(2, iGuid,
                    181, "PField.ValidateCell",
                    "Panel " + Parent.GetDTTCaption() + ": error for field " + GetDTTCaption() + " at row " + (nRow + 1) + " - " + Values[nRow].GetErrorText());
        }
    }

    /**
     * A row style of -1 falls back to the field style.
     */
    int GetVisualStyle(int nRow) {
        if (Values[nRow].VisualStyle == -1) {
            return VisualStyle;
        } else {
            return Values[nRow].VisualStyle;
        }
    }

    public boolean IsVisible(int nRow) {
        return IsVisible(nRow, true);
    }

    /**
     * Page, group and field visibility bits must all be set. Then, with CheckDP, a row override of
     * 0 or 1 decides, while -1 keeps the field setting.
     */
    boolean IsVisible(int nRow, boolean CheckDP) {
        if (Page != -1 && (Parent.bPages(Page).Flags & 2) == 0) {
            return false;
        }
        if (Group != -1 && (Parent.bGroups(Group).Flags & 2) == 0) {
            return false;
        }
        if ((Flags & 2) == 0) {
            return false;
        }
        if (Values[nRow].Visible != -1 && CheckDP) {
            return Values[nRow].Visible == 1;
        } else {
            // Reached only with bit 2 set, so this returns true.
            return (Flags & 2) != 0;
        }
    }

    public boolean IsEnabled(int nRow) {
        return IsEnabled(nRow, false, false);
    }

    boolean IsEnabled(int nRow, boolean FlColor) {
        return IsEnabled(nRow, FlColor, false);
    }

    /**
     * Decides whether a row is editable. Static fields and lookup fields without parameters are
     * disabled unless flLookup. In QBE status only row 0 qualifies, with the panel QBE bit and
     * QBEEnabled. Otherwise record-state rules, the lock, page, group and field bits, and finally
     * the row override decide. FlColor skips the record-state rules; SelectBackColor passes it.
     */
    boolean IsEnabled(int nRow, boolean FlColor, boolean flLookup) {
        if (IdxPanel < 0 && !flLookup) {
            return false;
        }
        if (IdxPanel > 0 && !flLookup && Parent.Queries[IdxPanel].LKEParams == null) {
            return false;
        }
        if (IsVisible(nRow) == false) {
            return false;
        }
        if (Parent.Status() == 1) {
            return (Parent.Flags & 0x1000000) != 0
                    && (nRow == 0) && QBEEnabled;   // only the first row accepts search values
        } else {
            // Records beyond RecordCount are new. A new row needs panel bit 0x800000 and an
            // existing one 0x200000. On document panels, a missing document, or an inserted one
            // while the new-record bit is set, also passes.
            int n = Parent.bQueries(0).RecordCount();
            int m = Parent.bQueries(0).GetAttRecNumber() + nRow;

            if (m > n && (Parent.Flags & 0x800000) == 0 && !FlColor) {
                return false; //field is not available for New record
            }
            if (m <= n && (Parent.Flags & 0x200000) == 0 && !FlColor && (!Parent.IsDO() ||
                    (Parent.GetDocument(nRow) != null && (!Parent.GetDocument(nRow).Inserted() || (Parent.Flags & 0x800000) == 0)))) {
                return false; //field is not available for existing record
            }
            if (DataType == 10 && (m > n || Parent.iStatus != 2) && !FlColor) {
                return false; //BLOB fields are disabled when not editing or for new records
            }
            if (Unbound && m > n && !FlColor) {
                return false; // Unbound field not available for new records
            }
            // A locked panel disables the field only when the field causes validation.
            if (Parent.Locked()) {
                if (CauseValidation) {
                    return false;
                }
            }

            if (Page != -1 && (Parent.bPages(Page).Flags & 1) == 0) {
                return false;
            }

            if (Group != -1 && (Parent.bGroups(Group).Flags & 1) == 0) {
                return false;
            }

            if ((Flags & 1) == 0) {
                return false;
            }

            if (Values[nRow].Enabled == -1) {
                return (Flags & 1) != 0;
            } else {
                return Values[nRow].Enabled == 1;
            }
        }
    }

    /**
     * Only static fields count as buttons: true when the style's control type is 6, except when
     * bit 1 is clear and bit 0x1000000 is set.
     */
    public boolean IsEnabledButton() {
        if (IdxPanel >= 0) {
            return false;
        }

        if ((Flags & 1) == 0) {
            if ((Flags & 0x1000000) != 0) {
                return false;
            }
        }

        // this for button fields present in master data
        if (Parent.VS.ControlType(this.VisualStyle) == 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the dynamic per-row properties of every cell.
     */
    void ResetDynProp() {
        for (int i = 0; i < Values.length; i++) {
            Values[i].ClearDynProp();
        }
    }

    boolean CanActivate(int nRow) {
        return CanActivate(nRow, true);
    }

    /**
     * A field can be activated with style bit 0x200000, with bit 0x1000, or, when flVS is set and
     * the field is enabled, when a query feeds it and it is not auto-lookup. Bit 0x1000000 forbids
     * activation while not enabled. Enablement uses flLookup, so the static and lookup-parameter
     * checks are skipped.
     */
    boolean CanActivate(int nRow, boolean flVS) {
        boolean e = IsEnabled(nRow, false, true);

        if ((Flags & 0x1000000) != 0 && !e) {

            return false;
        }
        if ((VisFlags(nRow) & 0x200000) != 0) {
            return true;
        }
        if ((Flags & 0x1000) != 0) {
            return true;
        }
        if (e && flVS) {
            for (int i = 0; i < Parent.UQueries(); i++) {
                if (Parent.bQueries(i).FieldIndex == Index && (Flags & 0x800000) == 0) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Same test as CanActivate with no enablement requirement; RenderValue uses it to show
     * disabled activator icons.
     */
    boolean CouldActivate(int nRow) {
        if ((VisFlags(nRow) & 0x200000) != 0) {
            return true;
        }
        if ((Flags & 0x1000) != 0) {
            return true;
        }
        for (int i = 0; i < Parent.UQueries(); i++) {
            if (Parent.bQueries(i).FieldIndex == Index && (Flags & 0x800000) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a click on the activator. An enabled field fed by a query selects that query as
     * value source and flags the cell. Otherwise it records the activated document and property on
     * the main frame, then either opens an extended property's lookup form or fires the panel's
     * cell-activated event, redirecting to a URL for style bit 0x200000 when not cancelled.
     */
    void Activate(int nRow) {
        IDDocument d = null;
        DOMDObj MD = null;
        DOMDObj MS = null;
        DOMDProp MDP = null;
        PField pf = null;

        if (IsEnabled(nRow, false) && (Flags & 0x1000) == 0) {
            for (int i = 0; i < Parent.UQueries(); i++) {
                if (Parent.bQueries(i).FieldIndex == Index) {
                    QueryValueSource = Parent.bQueries(i);
                    Values[nRow].RD3Change(9);
                    return;
                }
            }
        }

        if (Parent.MainFrm != null) {
            Parent.MainFrm.ActivedDocument = null;
            Parent.MainFrm.ActivedProperty = null;
            Parent.MainFrm.ActivedExtProperty = null;
        }

        d = Parent.GetDocument(nRow);
        if (d != null && (Parent.MainFrm != null) && (IdxPanel >= 0)) {
            Parent.MainFrm.ActivedDocument = d;
            MD = d.GetMD();

            if (IdxPanel == 0) {
                // look into document
                // when I'm on `main query` panel
                if (GetDOIdx(d) > 0) {
                    MDP = MD.GetProp(GetDOIdx(d));
                    Parent.MainFrm.ActivedProperty = MDP;

                }
            } else {
                // look into master field of query lookup
                // when I'm on `lookup` panel
                pf = Parent.bQueries(IdxPanel).GetMstField();
                if (pf != null && pf.GetDOIdx(d) > 0) {
                    MDP = MD.GetProp(pf.GetDOIdx(d));
                    Parent.MainFrm.ActivedProperty = MDP;
                }
            }

            // A failure reading the extended schema is traced and leaves the extended property
            // unset.
            if (MDP != null && MDP.ExtPropIdx > 0) {
                try {
                    MS = d.GetExtSchema();
                } catch (Exception e) {
                    Parent.MainFrm.DTTObj.AddException(iGuid, "PField.Activate",
                            "Can't get Extended Schema", e);
                }

                DOMDProp MDE = MS != null ? MS.GetProp(MDP.ExtPropIdx) : null;

                if (MS != null) {
                    Parent.MainFrm.ActivedExtProperty = MDE;
                }
                if (MDE != null && MDE.Lookup != null && MDE.Lookup.length() > 0) {
                    Parent.MainFrm.Show(MDE.Lookup,
                            1,
                            ((IDPanel) Parent).Parent);
                    return;
                }
            }
        }

        IDVariant Cancel = new IDVariant();
        Parent.FireCellActivated(new IDVariant(Index), Cancel);

        if (Cancel.isFalse() && (VisFlags(nRow) & 0x200000) != 0) {
            // Default url link behaviour: redirect when the activation was not cancelled
            String url = "";
            // Static fields link to their header text and data fields to the row text. Only text
            // containing :// after its first character redirects, and the main frame's ShiftKey
            // state opens a new window.
            if (IdxPanel == -1) {
                url = Header;
            } else {
                url = Values[nRow].Text;
            }
            if (url.indexOf("://") > 0) {
                Parent.MainFrm.set_RedirectTo(new IDVariant(url));
                Parent.MainFrm.set_RedirectNewWindow(
                        ((IDPanel) Parent).Parent.MainFrm.ShiftKey());
            }

        }

    }

    /**
     * These helpers read one slot of the row's visual style: color, gradient color and direction,
     * opacity and font.
     */
    private int Colors(int IdxColor, int nRow) {
        return Parent.VS.Color(GetVisualStyle(nRow), IdxColor);
    }

    /**
     * No gradient is reported when the slot's base color is unset.
     */
    private int GradColor(int IdxColor, int nRow) {
        if (Colors(IdxColor, nRow) != -1) {
            return Parent.VS.GradCol(GetVisualStyle(nRow), IdxColor);
        } else {
            return -1;
        }
    }

    private int GradDir(int IdxColor, int nRow) {
        return Parent.VS.GradDir(GetVisualStyle(nRow), IdxColor);
    }

    private int Opacity(int IdxColor, int nRow) {
        return Parent.VS.Opacity(GetVisualStyle(nRow), IdxColor);
    }

    private String Fonts(int IdxColor, int nRow) {
        return Parent.VS.Font(GetVisualStyle(nRow), IdxColor);
    }


	//Private Read Visual Style Attribute
	private boolean AutoAlign(int nRow)
	{
		return Parent.VS.Alignment(GetVisualStyle(nRow), 1) == 1;
	}

	private int CtrlType(int nRow)
	{
		return Parent.VS.ControlType(GetVisualStyle(nRow));
	}

	private int VisFlags(int nRow)
	{
		return Parent.VS.Flags(GetVisualStyle(nRow));
	}

	/**
	 * Uses border slot 4 of the row style.
	 */
	private String HdrFormStyle(int nRow)
	{
		return Glb.WebBorderStyle(Parent.VS.BorderType(GetVisualStyle(nRow), 4), false);
	}


	private String SelectBackColor(int nRow, boolean flForm)
	{
		//Choose colors
		return SelectBackColor(nRow, flForm, false);
	}

	/**
	 * Chooses the cell background as CSS, or as a compact code when flIDTag is set. QBE row 0 uses
	 * slot 14. Editable rows use the highlight slot (9 in form or grid, 4 otherwise) on the
	 * current row of a multi-row list, and slot 5 on odd rows. Read-only rows use slot 16 or 15 on
	 * the current row, else slot 18 on odd rows when defined, else 15. Error type 1 then uses slot
	 * 22, and types 2 and 3 slot 23, when defined.
	 */
	private String SelectBackColor(int nRow, boolean flForm, boolean flIDTag)
	{
		//Choose colors
		int col = -1, colGrad = -1, colGradDir = -1, colOpacity = -1;
		int defcol = Colors(4, nRow), defcolGrad = GradColor(4, nRow), defcolGradDir = GradDir(4, nRow), defcolOpacity = Opacity(4, nRow);
		int HiLigh, HiLighGrad, HiLighGradDir, HiLighOpacity, HiLighRO, HiLighROGrad, HiLighROGradDir, HiLighROOpacity;
		if (flForm || (Flags & 0x10000) != 0)
		{
			HiLigh = Colors(9, nRow);
			HiLighGrad = GradColor(9, nRow);
			HiLighGradDir = GradDir(9, nRow);
			HiLighOpacity = Opacity(9, nRow);
			HiLighRO = Colors(16, nRow);
			HiLighROGrad = GradColor(16, nRow);
			HiLighROGradDir = GradDir(16, nRow);
			HiLighROOpacity = Opacity(16, nRow);
		}
		else
		{
			HiLigh = Colors(4, nRow);
			HiLighGrad = GradColor(4, nRow);
			HiLighGradDir = GradDir(4, nRow);
			HiLighOpacity = Opacity(4, nRow);
			HiLighRO = Colors(15, nRow);
			HiLighROGrad = GradColor(15, nRow);
			HiLighROGradDir = GradDir(15, nRow);
			HiLighROOpacity = Opacity(15, nRow);
		}
		if (nRow == 0 && Parent.Status() == 1 && QBEEnabled && (IdxPanel == 0 || (IdxPanel > 0 && IsEnabled(nRow, true))) )
		{
			col = Colors(14, nRow);
			colGrad = GradColor(14, nRow);
			colGradDir = GradDir(14, nRow);
			colOpacity = Opacity(14, nRow);
		}
		else if (!(IdxPanel == 0 || (IdxPanel > 0 && Parent.Queries[IdxPanel].LKEParams != null)) || IsEnabled(nRow, true)
				|| (Parent.Status() == 1 && nRow != 0) )
		{
			if (nRow == Parent.AttR && !flForm && Parent.NumRows > 1)	//Current Row forces highligh color when navigating
			{
				col = HiLigh;
				colGrad = HiLighGrad;
				colGradDir = HiLighGradDir;
				colOpacity = HiLighOpacity;
			}
			else
			{
				if ((nRow % 2) == 1 && !flForm)
				{
					col = Colors(5, nRow);	//Alternate Row -> Alternate colors
					colGrad = GradColor(5, nRow);
					colGradDir = GradDir(5, nRow);
					colOpacity = Opacity(5, nRow);
				}
			}
		}
		else if (!flForm && nRow == Parent.AttR)	//Current Row forces highligh color when navigating
		{
			col = HiLighRO;
			colGrad = HiLighROGrad;
			colGradDir = HiLighROGradDir;
			colOpacity = HiLighROOpacity;
		}
		else
		{
			if ((nRow % 2) == 1 && Colors(18, nRow) != -1)		//Alternate Row -> Alternate colors
			{
				col = Colors(18, nRow);
				colGrad = GradColor(18, nRow);
				colGradDir = GradDir(18, nRow);
				colOpacity = Opacity(18, nRow);
			}
			else
			{
				col = Colors(15, nRow);
				colGrad = GradColor(15, nRow);
				colGradDir = GradDir(15, nRow);
				colOpacity = Opacity(15, nRow);
			}
		}
		//Special Error Background colors
		int z = Values[nRow].GetErrorType();
		int csi = -1;
		switch(z)
		{
		case 1:
			csi = 22;
			break;
		case 2:
		case 3:
			csi = 23;
			break;
		}
		if (csi > 0)
		{
			int c = Colors(csi, nRow);
			if (c != -1)
			{
				col = Colors(csi, nRow);
				colGrad = GradColor(csi, nRow);
				colGradDir = GradDir(csi, nRow);
				colOpacity = Opacity(csi, nRow);
			}
		}
		// Values equal to the style defaults are dropped, leaving them to the style class.
		if (colOpacity == defcolOpacity) colOpacity = -1;
		if (col == defcol && colGrad == defcolGrad && colGradDir == defcolGradDir)
		{
			col = -1;
			colGrad = -1;
			colGradDir = -1;
		}
		// When color (1,10) of the global style list is set, a default gradient or partial opacity
		// is restated; if both end up set, the gradient is written.
		if (Parent.MainFrm.VisualStyleList.Color(1, 10) != -1)
		{
			if (colGrad == -1 && defcolGrad != -1)
			{
				col = defcol;	//Gradient takes precedence over transparency
				colGrad = defcolGrad;
				colGradDir = defcolGradDir;
			}
			if (colOpacity == -1 && defcolOpacity != -1 && defcolOpacity < 100)
			{
				col = defcol;
				colOpacity = defcolOpacity;
			}
		}
		// Browser class 2 gets neither gradients nor opacity, falling back to the default color
		// when only a gradient would have been set.
		if (Parent.MainFrm.BrowserClass == 2 && (colGrad != -1 || (colOpacity != -1 && colOpacity < 100)) )
		{
			if (col == -1 && defcolGrad != -1) col = defcol;
			colGrad = -1;	//No gradients for this browser class
			colOpacity = -1;	//No transparency for this browser class
		}
		if (!flIDTag)
		{
			if (col != -1)
			{
				if (colGrad != -1)
					return Glb.GetWebGradient(col, colGrad, colGradDir);
				else if (colOpacity != -1 && colOpacity < 100)
					return "background-color:" + Glb.GetWebColor(col) + ";" + Glb.GetWebOpacity(colOpacity);
				else
					return "background-color:" + Glb.GetWebColor(col) + ((defcolGrad != -1 || defcolOpacity < 100) ? ";filter:none" : "");
			}
			else
			{
				if (colGrad != -1)
					return Glb.GetWebGradient(col, colGrad, colGradDir);
				else if (colOpacity != -1 && colOpacity < 100)
					return Glb.GetWebOpacity(colOpacity);
			}
		}
		else
		{
			// Compact codes are f plus color, gradient color and 1 or 0 for direction 2; b plus
			// the first seven color characters, f and a two-digit opacity; or b plus color and fn.
			// Example: opacity 5 is written f05.
			if (col != -1)
			{
				if (colGrad != -1)
					return "f" + Glb.GetWebColor(col) + Glb.GetWebColor(colGrad) + ((colGradDir == 2) ? 1 : 0);
				else if (colOpacity != -1 && colOpacity < 100)
					return "b" + Glb.GetWebColor(col).substring(0, 7) + "f" + ((colOpacity < 10) ? "0" : "") + colOpacity;
				else
					return "b" + Glb.GetWebColor(col).substring(0, 7) + "fn";
			}
			else
			{
				if (colGrad != -1)
					return "f" + Glb.GetWebColor(col) + Glb.GetWebColor(colGrad) + ((colGradDir == 2) ? 1 : 0);
				else if (colOpacity != -1 && colOpacity < 100)
					return "f" + ((colOpacity < 10) ? "0" : "") + colOpacity;
			}
		}
		// An empty string means no override.
		return "";
	}

	/**
	 * Header alignment uses slot 3 in form style and slot 2 in the grid. Automatic alignment (1)
	 * right-aligns numeric headers that sit above their values or in the grid, unless the field is
	 * auto-lookup or has a value list.
	 */
	private String GetHeaderAlignStyle(int vis)
	{

		boolean flForm = (Parent.PanelMode == 1 || ((Flags & 0x10000) == 0) );
		boolean VertHdr = (Parent.PanelMode == 1 && (Flags & 0x400000) != 0) || (Parent.PanelMode == 0 && (Flags & 0x200000) != 0);
		int aln = Parent.VS.Alignment(vis, flForm ? 3 : 2);
		if (aln == 1 && (VertHdr || !flForm) && Glb.ClassDT(DataType) == 1 && (Flags & 0x800000) == 0 && ValueList.size() == 0)
			return Glb.WebTextAlign(4, 2);	//Right align number headers
		else
			return Glb.WebTextAlign(aln, 2);
	}

	/**
	 * nRow -1 reads the field style's header alignment and other rows their value alignment.
	 * Automatic alignment (1) resolves to 4 (right) for numeric fields that are not auto-lookup
	 * and to 2 otherwise.
	 */
	private boolean IsRightAligned(int nRow, boolean flForm)
	{
		int aln = 0;
		if (nRow == -1)
			aln = Parent.VS.Alignment(VisualStyle, flForm ? 3 : 2);
		else
			aln = Parent.VS.Alignment(GetVisualStyle(nRow), 1);
		if (aln == 1)
		{
			if (Glb.ClassDT(DataType) == 1 && (Flags & 0x800000) == 0)
				aln = 4;
			else
				aln = 2;
		}
		return (aln == 4);
	}

	public String toString()
	{
		return Header;
	}

	void GetClientMask(IDVariant vText, IDVariant vMask, IDVariant Value, String Mask, String Text, IDVariant vMaskType, boolean DynText, boolean VSMask)
	{
		//vMaskType Indicates the type of Mask ('D' - Date, 'N' - Numeric, 'A' - Alphanumeric)
		//Alpha masks, when VSMask = True, are padded with their last placeholder up to MaxLength
		//if DynText = true, the newly created Mask is NOT used to format the Text string.
		//'Text' always contains the Original text

		if (Parent.MainFrm.ParamsObj().UseClientMask)
		{
			// Client masks apply outside QBE to fields that are not auto-lookup. In QBE or on
			// auto-lookup fields they apply only when the mask is a non-empty part of =<>, such as
			// =, < or >; otherwise the text is sent with no mask.
			if ((Parent.Status() != 1 && (Flags & 0x800000) == 0) || ("=<>".indexOf(Mask) != -1 && Mask.length() != 0))
			{
				switch (Glb.ClassDT(DataType))
				{
				// Numeric masks: an explicit mask wins. Otherwise integers get MaxLength-1 # signs
				// followed by 0, floats the default float mask, and types 3 and 4 the currency
				// mask. Example: MaxLength 5 gives ####0.
				case 1:
					StringBuffer sMask;
					vMaskType.set(new IDVariant("N"));
					if (Mask.length() > 0) vMask.set(new IDVariant(Mask));
					else switch(DataType)
					{
					case 1:
						vMask.set(IDL.Add(IDL.Replicate(new IDVariant("#"), new IDVariant(MaxLength-1)), new IDVariant("0")));
						break;
					case 2:
						vMask.set(new IDVariant(Parent.MainFrm.ParamsObj().DefaultFloatMask));
						break;
					case 3:
						vMask.set(new IDVariant(Parent.MainFrm.ParamsObj().DefaultCurrencyMask));
						break;
					case 4:
						vMask.set(new IDVariant(Parent.MainFrm.ParamsObj().DefaultCurrencyMask));
						break;
					}
					if (vMask.stringValue().length() != 0)
					{
						//Adapt Mask
						sMask = new StringBuffer(vMask.stringValue());
						// The mask keeps MaxLength-vScale integer digits for currency type 3,
						// MaxLength for integers, and, for type 4, MaxLength minus the mask's own
						// decimals. Floats keep their mask unchanged, since both precisions stay
						// -1.
						int MaskPrecBefore = -1, MaskPrecAfter = -1, nci, mci, p;
						p = sMask.toString().indexOf(".");
						switch (DataType)
						{
						case 1:
							MaskPrecBefore = MaxLength;
							MaskPrecAfter = 0;
							break;
						case 3:
							MaskPrecBefore = MaxLength;
							MaskPrecAfter = vScale;
							break;
						case 4:
							MaskPrecBefore = MaxLength;
							if (p > -1) MaskPrecAfter = sMask.length() - p - 1;
							break;
						}

						//shorten precision before the comma
						mci = MaskPrecBefore - MaskPrecAfter;
						// Placeholders 0 and # are counted leftward from the point, and everything
						// before the one that completes the count is removed. Example: type 3,
						// MaxLength 10, vScale 2 and mask ###,###,###,##0.00000 keep 8 digits,
						// ##,###,##0, and the decimals below are cut to .00.
						nci = 0;
						if (mci > 0)
						{
							if (p == -1) p = sMask.length();
							for (int z = p - 1; z >= 0; z--)
							{
								if ((sMask.charAt(z) == '0') || (sMask.charAt(z) == '#'))
								{
									nci++;
									if (nci == mci)
									{
										if (z > 0) sMask.delete(0, z);
										break;
									}
								}
							}
						}

						//shorten precision after the comma
						p = sMask.toString().indexOf(".");
						// Decimals are cut to MaskPrecAfter placeholders, or removed together with
						// the point when that is 0.
						if (p > -1 && MaskPrecAfter >= 0)
						{
							mci = MaskPrecAfter;
							if (mci != 0)
							{
								nci = 0;
								for (int z = p + 1; z < sMask.length(); z++)
								{
									if ((sMask.charAt(z) == '0') || (sMask.charAt(z) == '#'))
									{
										nci++;
										if (nci == mci)
										{
											sMask.delete(z + 1, 9999);
											break;
										}
									}
								}
							}
							else sMask.delete(p, 9999);
						}
						vMask.set(new IDVariant(sMask.toString()));

						// The value is formatted with the adapted mask before the client copy is
						// changed.
						vText.set(IDL.Format(Value, vMask, Parent.MainFrm));
						// For the client, integer 0 placeholders become #, and without
						// UseDecimalDot commas and the point swap roles. Example: ##,###,##0.00
						// becomes ##.###.###,00.
						for (int z = 0; z < sMask.length(); z++)
						{
							if (sMask.charAt(z) == '.') break;
							if (sMask.charAt(z) == '0') sMask.setCharAt(z, '#');
						}
						if (!Parent.MainFrm.ParamsObj().UseDecimalDot)
						{
							p = sMask.indexOf(".");
							for (int z = 0; z < sMask.length(); z++)
								if (sMask.charAt(z) == ',') sMask.setCharAt(z, '.');
							if (p >= 0) sMask.setCharAt(p, ',');
						}
						vMask.set(new IDVariant(sMask.toString()));
					}
					else vText.set(new IDVariant(Text));
					break;
				// Dates use an explicit mask or the default date, time or date-time mask for type
				// 6, 7 or 8.
				case 2:
					vMaskType.set(new IDVariant("D"));
					if (Mask.length() > 0) vMask.set(new IDVariant(Mask));
					else
						switch(DataType)
						{
						case 6:
							vMask.set(new IDVariant(Parent.MainFrm.ParamsObj().DefaultDateMask));
							break;
						case 7:
							vMask.set(new IDVariant(Parent.MainFrm.ParamsObj().DefaultTimeMask));
							break;
						case 8:
							vMask.set(new IDVariant(Parent.MainFrm.ParamsObj().DefaultDateMask + " " + Parent.MainFrm.ParamsObj().DefaultTimeMask));
							break;
						}
					if (vMask.stringValue().length() != 0)
						vText.set(IDL.Format(Value, vMask, Parent.MainFrm));
					else vText.set(new IDVariant(Text));
					break;
				// Text masks: > and < change case. Other masks apply to static and main query
				// fields, and to lookup fields only when bit 1 is clear.
				case 3:
					vMaskType.set(new IDVariant("A"));
					sMask = new StringBuffer(Mask);
					if (Mask.equals(">"))
					{
						vText.set(new IDVariant(Text.toUpperCase()));
						vMask.set(new IDVariant(Mask));
					}
					else if (Mask.equals("<"))
					{
						vText.set(new IDVariant(Text.toLowerCase()));
						vMask.set(new IDVariant(Mask));
					}
					else if (Mask.length() > 0 && (IdxPanel <= 0 || (Flags & 1) == 0) )
					{
						//Get the mask
						int i, j;
						// Placeholders are A, a, &, # and %; any mask longer than MaxLength is
						// then cut to it.
						char l = sMask.charAt(sMask.length() - 1);
						if (VSMask)
							if (l == 'A' || l == 'a' || l == '&' || l == '#' || l == '%')
								while (sMask.length() < MaxLength)
									sMask.append(l);
						if (sMask.length() > MaxLength)
							sMask.delete(MaxLength, 9999);

						//Get the text for the mask
						StringBuffer sText = new StringBuffer(sMask.toString());
						// The text fills the mask: placeholders take the next text character, and
						// literals are kept and also consume a matching text character. Before the
						// first placeholder, a mismatch restarts from the start of the text.
						// Filling stops where the text runs out. Example: (###) ### with 555123 or
						// with (555) 123 gives (555) 123.
						j = 0;
						boolean skipinit = true;
						for (i = 0; i < sText.length(); i++)
						{
							char ss = sText.charAt(i);
							if ( ss == 'A' || ss == 'a' || ss == '&' || ss == '#' || ss == '%')
							{
								if (j < Text.length())
								{
									sText.setCharAt(i, Text.charAt(j));
									j++;
									skipinit = false;
								}
								else
								{
									sText.delete(i, 9999);	//There are no more characters in the Original field
									break;
								}
							}
							else
							{
								if (skipinit && j < Text.length())
								{
									if (sText.charAt(i) == Text.charAt(j)) j++;
									else
									{
										j = 0;
										skipinit = false;
									}
								}
								else if (!skipinit && j < Text.length())
								{
									if (sText.charAt(i) == Text.charAt(j)) j++;
								}
								else
								{
									sText.delete(i, 9999);	//There are no more characters in the Original field
									break;
								}
							}
						}
						vText.set(new IDVariant(sText.toString()));
						vMask.set(new IDVariant(sMask.toString()));
					}
					else vText.set(new IDVariant(Text));
					break;
				}
				if (DynText) vText.set(new IDVariant(Text));
			}
			else
			{
				vText.set(new IDVariant(Text));
				vMask.set(new IDVariant(""));
			}
		}
		else
		{
			// Without client masks the value is formatted on the server outside QBE, and no mask
			// is sent.
			if (Parent.Status() != 1 && Mask.length() > 0)
				vText.set(IDL.Format(Value, new IDVariant(Mask), Parent.MainFrm));
			else vText.set(new IDVariant(Text));
			vMask.set(new IDVariant(""));
		}

	}

	/**
	 * Prefers the full header, then the longer abbreviation; a tie returns the form abbreviation.
	 */
	public String GetDTTCaption()
	{
		if (!Header.equals("")) return Header;
		else
		{
			if (AbbrHeaderList.length() > AbbrHeaderForm.length()) return AbbrHeaderList;
			else return AbbrHeaderForm;
		}
	}

	String GetIDToken(int n, int vi, int vidx, int l, int t, int w, int h)
	{
		return GetIDToken(n, vi, vidx, l, t, w, h, null);
	}
	/**
	 * Builds the compact style token: a space, §~, the control kind n as a digit character, then
	 * the style and the adapted rectangle, each as two base-85 characters offset by 40. Example:
	 * 100 is 1*85 + 15 and encodes as )7.
	 */
	String GetIDToken(int n, int vi, int vidx, int l, int t, int w, int h, String clsName)
	{
		Rect r = new Rect();
		r.Left = l;
		r.Top = t;
		r.Width = w;
		r.Height = h;
		Parent.VS.AdaptWebRect(vi, vidx, r, 0, Parent.MainFrm.BrowserClass, clsName);
		return " \u00A7~"+(char)(n+48) + Int85(vi) + Int85(r.Left) + Int85(r.Top) + Int85(r.Width) + Int85(r.Height);
	}
	private String Int85(int n)
	{
		// Values of 7225 (85*85) or more, and negative values, are written as ((.
		if (n >= 7225 || n < 0) return "((";
		return "" + (char)((n / 85) + 40) + (char)((n % 85) + 40);
	}


	/**
	 * Keeps an embedded frame's exposure in step with the field's visibility and presence. The
	 * first time, it gives the frame a size 20 pixels smaller than the form rectangle in each
	 * direction.
	 */
	public void UpdateSubFrame()
	{
		if (SubFrame < 1 || (((IDPanel)Parent).Parent == null)) return;
		AFrame sf = ((IDPanel)Parent).Parent.Frames[SubFrame];
		sf.Exposed = (IsVisible(0) && IsPresent());
		if (sf.Width == 0)
		{
			sf.Width = FormWidth - 20;
			sf.Height = FormHeight - 20;
			sf.RD3Change(2);
			sf.RD3Change(3);
		}
		if (sf.Content != null) sf.Content.set_Exposed(IsVisible(0) && IsPresent());
	}


	/**
	 * With function keys or RD3, a data field whose bit 1 is set and whose style lacks bit
	 * 0x200000 counts as read-only, except on extra QBE rows and for lookup fields without
	 * parameters.
	 */
	boolean IsReadOnly(int vsi, int nRow)
	{
		if (Parent.MainFrm.ParamsObj().UseFK || Parent.MainFrm.ParamsObj().UseRD3)
		{
			if ((Flags & 1) == 0 || IdxPanel < 0) return false;
			if (Parent.Status() == 1 && nRow > 0) return false;
			if (IdxPanel > 0 && Parent.Queries[IdxPanel].LKEParams == null) return false;
			if ((Parent.VS.Flags(vsi) & 0x200000) == 0) return true;
		}
		return false;
	}
	
	/**
	 * Embeds the rich text editor page in an iframe. A random eight-digit instance name ties it to
	 * the hidden input that carries the cell text under the usual cell name.
	 */
	public void RenderFCK(WebEntryPoint w, int nRow, boolean flForm, Rect r)
	{				
		int	vsi	= GetVisualStyle(nRow);

		IDVariant v = IDL.Format(  new IDVariant(Math.random()*1000000000), new IDVariant("00000000"), w);

		w.WriteStr("<div id=FCKD class=VSV"+vsi+" style=\"left:"+r.Left+"px;top:"+r.Top+"px;width:"+(r.Width+1)+"px;height:"+(r.Height+1)+"px\">");
		w.WriteStr("<input id=FCK"+ v +" type=\"hidden\" value=\"" + Glb.HTMLEncode(bValues(nRow).Text) + "\"");		
		w.WriteStr(" name=F"+Parent.FrIndex+"C"+Index+"R"+nRow+">"); 
		w.WriteStr("<input id=\"FCK___Config\" type=\"hidden\" value=\"\">");			
		w.WriteStr("<iframe id=\"FCK___Frame\" src=\"/FCKeditor/editor/fckeditor.html?InstanceName=FCK"+ v +"&Toolbar=Default\" width=\"100%\" height=\"100%\" frameborder=\"no\" scrolling=\"no\"></iframe></div>");	
	}
	

	/// Renders a little fake selector button
	/** 
		\param w = (WebEntryPoint). Used to write the output and contains all the configuration constants.
		\param row = (int). The number of the row that contains this Field.
	*/		
	public void RenderFakeSelector(WebEntryPoint w, int row)
	{
		
		// The 1-pixel image button uses S{FrIndex}R{row}, the same name as a fast row selector.
		w.WriteStr("<input "+w.DTTObj.GetDTTID(((IDPanel)Parent).iGuid,0)+"type=image class=abm src=\"images/tsubmit.gif\"" +
				   " name=S"+Parent.FrIndex+"R"+row+ " style=\"left:1px;top:1px;width:1px;height:1px\">"); 
	}

	
	/// Renders the differences between the current fields situation and the previous one
	/** 
		\param w = (WebEntryPoint). Used to write the output and contains all the configuration constants.
		\param pForm = (WebForm). Used to access the data in all Fields, Values, etc. of the underlying form.
	*/	
	public void RenderDifference(WebEntryPoint w, WebForm pForm)
	{	
		boolean flForm = false;
					
		// Static fields are checked without the visibility bit and data fields with it.
		if(!IsPresent(IdxPanel != -1))
			return;
		
		if(IdxPanel != -1)
		{		
			int r1 = 0;
			int r2 = Values.length-1;
			
			// List mode outside the grid has only the current row, and flForm then names the cell
			// with Parent.RDRow.
			if ((Parent.PanelMode == 0)&&((Flags & 0x10000) == 0))
			{
				r1 = Parent.AttR;
				r2 = Parent.AttR;
				flForm = true;
			}		
			
			for(int i = r1; i<= r2; ++i)
			{				
				// A cell needs a full redraw when its dynamic properties changed or its enabled
				// state differs from the last render. For enabled auto-lookup fields it also does
				// when it is the current row, is null, shows new text, or GetValueSource returns
				// true.
				if(Values[i].RDDynChanged)
					Values[i].RDField = true;
				else 
				if(IsEnabled(i) != Values[i].RDEnabled)
					Values[i].RDField = true;
				else
				if(((Flags & 0x800000) != 0)&&(IsEnabled(i)))
				{
					if (QueryValueSource == null)
					{
						for (int j = 0; j < Parent.UQueries(); j++)
						{
							if (Parent.bQueries(j).FieldIndex == Index)
							{
								QueryValueSource = Parent.bQueries(j);
								break;
							}
						}
					}
					
					if (QueryValueSource != null)
					{
						if ((i == Parent.AttR)||(Values[i].Value.Type == 0)||
								(!GetRD2Text(i).equals(Values[i].LastRDText))||
								(QueryValueSource.GetValueSource(w, i, new IDVariant(""), false, true, true, null)))
						{
							Values[i].RDField = true;
						}
					}
				}
				
				// Visible cells that need no full redraw send only changed text; blob and
				// rich-editor cells are always re-rendered.
				if(Values[i].LastVisible != 0)
				{
					if((!Values[i].RDField)&&(DataType != 10)&&(EditorType == 0))
						RenderOnlyValue(w, i);
					else
					{							
						// ResIdx is reset before each chunk passed to SendRenderCmd.
						w.ResIdx = 0;
						
						Rect r = GetValueRect(Parent.PanelMode, i);	
						
						RenderValue(w, i, Parent.PanelMode == 1, r);
													
						if(EditorType == 1)
							w.SendRenderCmd("FCKD","b");
						else
							w.SendRenderCmd("F"+Parent.FrIndex+"C"+Index+"R"+(!flForm ? i : Parent.RDRow)+"","b");
					}
				}
			}
		}
		
		
		// Changed captions and blob headers are re-rendered header-only, then sent under the
		// sub-frame id or the header id.
		if((RDCaption)||(DataType == 10))
		{
				w.ResIdx = 0;
				
				if(IdxPanel == -1)
					RenderStatic(w, pForm);
				else 
				if((Parent.PanelMode == 0)&&((Flags & 0x10000) > 0))
					RenderList(w, pForm, 0, 0, true);	
				else
					RenderForm(w, pForm, Parent.AttR, true);
				
				if(SubFrame != 0)
					w.SendRenderCmd("F"+pForm.FormIdx+"I"+SubFrame,"b");	
				else
					w.SendRenderCmd("F"+Parent.FrIndex+"H"+Index,"b");		
		}
		
		// Releases any value source picked up above.
		QueryValueSource = null;
	}

	/// Resets RD (Render Difference).
	/** 
		Resets RD (Render Difference) of all PValue structures (if any) of this Field.
	*/	
	public void ResetRD()
	{
		if(IdxPanel != -1)		
			for(int i = 0; i<Values.length; ++i)
				Values[i].ResetRD();
		RDCaption = false;		
	}			

	/// Sets RD (Render Difference).
	/** 
		Sets RD (Render Difference) of all PValue structures (if any) of this Field.
	*/	
	public void set_RD(boolean b)
	{	
		if(!IsPresent())
			return;
		
		if(IdxPanel != -1)
			for(int i = 0; i<Values.length; ++i)
				Values[i].RDField = b;
	}			
	
	
	/// Renders only the differences of the way this Field is shown on the screen.
	/** 
		\param w = (WebEntryPoint). Used to write the output and contains all the configuration constants.
		\param nRow = (int). The index of the row of the value that has to be rendered.
	*/	
	public void RenderOnlyValue(WebEntryPoint w, int nRow)
	{
		// Compares with the text sent last. Fields with style bit 0x200000 that can be activated
		// re-render the whole value; others send only the encoded text with command a.
		String sText = GetRD2Text(nRow);
		
		if(!sText.equals(Values[nRow].LastRDText))
		{				
			if(((CanActivate(nRow))&&((VisFlags(nRow) & 0x200000) > 0)&&(sText.length() > 0)))
			{
				w.ResIdx = 0;
				
				Rect r = GetValueRect(Parent.PanelMode, nRow);						
				
				RenderValue(w, nRow,Parent.PanelMode == 1, r);							
				
				w.SendRenderCmd("F"+Parent.FrIndex+"C"+Index+"R"+nRow,"b");
			}
			else
			{
				w.ResIdx = 0;							
				
				w.WriteStr(Glb.HTMLEncodeRD2(sText));					
				w.SendRenderCmd("F"+Parent.FrIndex+"C"+Index+"R"+nRow,"a");
			}
			
			Values[nRow].LastRDText = sText;
		}
	}
	
    /// Gets the text of the Field, taking into account WebControl type, masks and passwords.
	/** 
		\return It returns the text of the Field, taking into account WebControl type, masks and passwords.
	*/	
	public String GetRD2Text(int nRow)
	{
		String	sText;
		IDVariant vText 	= new IDVariant();
		IDVariant vMask		= new IDVariant();
		IDVariant vMaskType = new IDVariant();
		
		boolean MultiRow;
		if(Parent.PanelMode == 0)
			MultiRow = ListNumRow > 1;
		else
			MultiRow = FormNumRow > 1;
		
		int	vsi	= GetVisualStyle(nRow);
				
		// Check boxes give on or no, and disabled value-list combos give their read-only HTML.
		// Enabled auto-lookup fields without bit 0x1000 give the raw value, and everything else
		// the masked or password text.
		int ct = CtrlType(nRow);
		if(ct == 4 && ValueList.size() > 0)
		{			
			if(Values[nRow].ValueListIndexes.length > 0 && Values[nRow].ValueListIndexes[0] == ValueList.get(0))
				sText = "on";
			else
				sText = "no";
		}
		else
			if((ValueList.size() > 0) && ((ct == 3) || (ct == 1)) && (!IsEnabled(nRow) ))
				sText = GetDisabledComboHtml(nRow);
		else
				if(IsEnabled(nRow) && ((Flags & 0x800000) != 0) && ((Flags & 0x1000) == 0))
					sText = Values[nRow].Value.toString();
		else
							
		{
			boolean flPass = (Parent.VS.Flags(vsi) & 0x10000) != 0;
			
			if(flPass)
				sText = IDL.Replicate(new IDVariant("*"), new IDVariant(Values[nRow].Text.length())).stringValue();
			else
			{
				String msk = Parent.VS.Mask(vsi);
				boolean	VSMask = true;

				if(!Values[nRow].DynMask.equals(""))
				{
					msk = Values[nRow].DynMask;
					VSMask = false;
				}
				else if(!Mask.equals(""))
				{
					msk = Mask;
					VSMask = false;
				}
								
				
				if(msk.equals("=") || (EditorType == 1))
					sText = Values[nRow].Text;
				else
				{
							 
					GetClientMask(vText, vMask, Values[nRow].Value, msk, Values[nRow].Text, vMaskType, Values[nRow].DynText, VSMask);
					sText  = vText.stringValue();
					
					// Store the computed text and mask in the value
					Values[nRow].Text = sText;
					Values[nRow].Mask = vMask.stringValue();		
				}
							
				
				// Disabled text shown in a div is HTML-encoded, with spaces and line breaks kept,
				// matching RenderValue's disabled path.
				if(!IsEnabled(nRow) && (!IsReadOnly(vsi, nRow) || MultiRow) && !msk.equals("=") && (EditorType != 1))
				{
					sText = Glb.HTMLEncode(sText);
					sText = EncodeMultiLineSpaces(sText);
					
					sText = sText.replaceAll("\r\n", "<br>");
					sText = sText.replaceAll("\r", "<br>");
					sText = sText.replaceAll("\n", "<br>");
				}
			}
		}			
		
		return sText;
	}
	
	/// Resizes the Field
	/**
        This function must be called when a form is resized; it resizes the field coordinates based upon the offsets provided.
        
		\param ox = (int). Offset of the x coordinate.
		\param oy = (int). Offset of the y coordinate.
        \param mode = (int). Panel Mode (0 = list, 1 = form).
        
	*/
	public void Resize(int ox, int oy, int mode)
	{
		boolean ok;
		
		// In list mode only present fields outside the grid move; in form mode, present fields.
		// Mode 2 moves by the offset and mode 3 stretches. Example: FormWidth 200, HResMode[1] 3
		// and ox 50 give 250.
		if(mode == 0)
			ok = ((Flags & 0x20000) != 0) && ((Flags & 0x10000) == 0);
		else
			ok = ((Flags & 0x40000) != 0);
		
		if(ok && (HResMode[mode] == 2))
		{
			if(mode == 0)
			{
				ListLeft += ox;
				RD3Change(19);
			}
			else
			{
				FormLeft +=ox;
				RD3Change(31);
			}
		}
		
		if(ok && (HResMode[mode] == 3))
		{
			if(mode == 0)
			{
				ListWidth += ox;
				RD3Change(21); 
			}
			else
			{
				FormWidth += ox;
				RD3Change(33);
			}
		}
		
		if(ok && (VResMode[mode] == 2))
		{
			if(mode == 0)
			{
				ListTop += oy;
				RD3Change(20); 
			}
			else
			{
				FormTop +=oy;
				RD3Change(32);
			}
		}
		
		if(ok && (VResMode[mode] == 3))
		{
			if(mode == 0)
			{
				ListHeight += oy;
				RD3Change(22); 
			}
			else
			{
				FormHeight += oy;
				RD3Change(34);
			}
		}
		
		// Embedded content gets the field size minus 20 in width and 38 in height.
		if((SubFrame != 0)&&( (VResMode[mode] == 3)||(HResMode[mode] == 3) ))
		{
			int fw=0, fh = 0;
			
			if(mode == 0)
			{
				fw = ListWidth - 20;
				fh = ListHeight - 38;
			}
			else
			{
				fw = FormWidth - 20;
				fh = FormHeight - 38;
			}

			((IDPanel)Parent).Parent.Frames[SubFrame].Content.Resize(fw, fh);
		}
	}
	
	public boolean CanResizeList(int oxl, int p) //oxl ->original x of the list
	{
		if((Page != -1)&&(Page != p))
			return(false);
		
		// Checking if the Field is visible
		if((Flags & 2) == 0)
			return(false);
		
		// Checking if the Field is visible in the list
		if((Flags & 0x20000) == 0)
			return(false);
		
		// Checking the multi-row flag
		if((Flags & 0x10000) == 0)
			return(false);
		
		// Checking if the horizontal resize mode is correct
		if(HResMode[0] != 3)
			return(false);
		
		// A field 48 pixels wide or less cannot shrink further.
		if(ListWidth <= 48 && oxl < 0)
			return(false);
		
		return(true);
	}
	
	/**
	 * Error type 1 uses color slot 20 and font 4, types 2 and 3 slot 21 and font 5; an unset color
	 * gives nothing.
	 */
	public String HandleErrorText(int nRow)
	{
		int et = Values[nRow].GetErrorType();
		int csi = -1, fsi = -1;//csi = color style index, fsi = index of the style to get the font
		if(et == 1)
		{
			csi = 20;
			fsi = 4;
		}
		if(et == 3 || et == 2)
		{
			csi = 21;
			fsi = 5;
		}
		if(csi > 0)
		{
			int col = Colors(csi, nRow);
			if(col != -1)
				return(";color:" + Glb.GetWebColor(col) +
						Glb.GetWebFont(Fonts(fsi, nRow)));			
		}
		return("");		
	}
	
	/**
	 * Editable required fields get color slot 19 and font 6: not optional, outside QBE, on a panel
	 * that allows editing or insertion, not locked, and with bit 1 set.
	 */
	public String HandleNNStyle()
	{
		//entering or not a new record
		if(((Flags & 0x4000) == 0)&&(Parent.Status() != 1)&&((Parent.Flags & 0x200000) != 0||(Parent.Flags & 0x800000) != 0)&& !Parent.Locked() && ((Flags & 1) != 0))
		{
			int col = Parent.VS.Color(VisualStyle, 19);
			String f = Parent.VS.Font(VisualStyle, 6);
			if(col != -1)
				return(";color:" + Glb.GetWebColor(col) +
						Glb.GetWebFont(f));
		}
		return("");
	}
	
	/** Encodes multiple spaces in a string
	 * 
	 * @param sText = the text to encode
	 * @return The encoded string
	 */
	public static String EncodeMultiLineSpaces( String sText )
	{
		// A space right after a non-space character is kept; any further space, or one at the
		// start of a line, becomes &nbsp;.
		StringBuffer sb = new StringBuffer(sText);
		// flConvertSpaces true means the next space must be encoded.
		boolean flLineBeginning = true, flConvertSpaces = true;
		
		for ( int i = 0; i < sb.length(); i++ )
		{
			char ch = sb.charAt( i );
			
			if ( ch == ' ' )
			{
				if ( !flConvertSpaces )
					flConvertSpaces = true;
				else
				{
					sb.deleteCharAt( i );
					sb.insert( i, "&nbsp;" );
					// The inserted "&nbsp;" is six characters, so skipping five here plus the
					// loop's increment resumes just after it. Example: "a   b" becomes "a
					// &nbsp;&nbsp;b", and "  x" becomes "&nbsp;&nbsp;x".
					i += 5;
				}
			}
			else
			{
				flLineBeginning = ( ch == '\r' || ch == '\n' );
				flConvertSpaces = flLineBeginning;
			}
		}
		
		return sb.toString();
	}
	
	/** Extend the lookup combo
	 * 
	 * @param ld Descriptor of the form that triggers the request
	 * @param flExtend True if the combo must be extended to occupy the master field
	 */
	public void ExtendLookup(DOMDLinkedDoc ld, boolean flExtend)
	{
		// Swaps the left edge, form header size and caption with the master field while keeping
		// this field's right edge. Example: this field at 300, 100 wide, and a master at 100 give
		// this field Left 100, Width 300, and move the master to 300. Calling again with the other
		// flag swaps back.
		PField mf = Parent.Queries[IdxPanel].GetMstField();
		
		if (mf != null && flLookupExtended != flExtend)
		{
			flLookupExtended =flExtend;
			
			int oFormLeft = FormLeft; 
			int oHeaderSize = HeaderSize[1];
			String cap = AbbrHeaderForm;
			
			FormWidth += FormLeft - mf.FormLeft;
			FormLeft = mf.FormLeft;
			HeaderSize[1] = mf.HeaderSize[1];
			AbbrHeaderForm = mf.AbbrHeaderForm;

			mf.FormLeft = oFormLeft;
			mf.HeaderSize[1] = oHeaderSize;
			mf.AbbrHeaderForm = cap;
			
			// Passes bit 0x100000, the form header-hidden bit read by IsHeaderHidden, as the mask,
			// with value 0 when extending.
			Parent.SetFlags(2, Index, flExtend ? 0 : 1048576, 1048576);
		}
		
		// The query is told every time, even when the geometry was already in the requested state.
		PQuery q = Parent.Queries[IdxPanel]; //Get the query
		
		q.ExtendLookup(ld);
	}

    ///  Enter Field upload mode 
    /**
     * Prepare the Field for upload
	*/
	public void EnterUploadMode() {
	    EnterUploadMode(true);
	}
	
    ///  Enter Field upload mode 
	public void EnterUploadMode(boolean flUpload) {
		// Blob fields only, and nothing happens when the current row is already in the requested
		// mode. Other uploads are reset before this panel becomes the uploading one.
		if (DataType != 10 || bValues(Parent.AttR).Uploading == flUpload) return;
		
		((IDPanel)Parent).Parent.ResetUpload();

        ((IDPanel)Parent).Parent.UploadingPanel = flUpload ? Parent : null;
        bValues(Parent.AttR).Uploading = flUpload;    

        bValues(Parent.AttR).RD3Change(0);
        
        ((IDPanel)Parent).Parent.SetRD();		
	}

	// ## RD3 ## //
	
	public String GetRD3Name() {
		return "fld";
	}
	
	/**
	 * Example: Index 2, FrIndex 1 and FormIdx 4 give fld:2:1:4.
	 */
	public String GetRD3Ident() {
		return GetRD3Name()
				+ ":" + Index + ":" + Parent.FrIndex + ":" + ((IDPanel)Parent).Parent.FormIdx;
	}
	
	/**
	 * Value idents end in :fv in form layout or :lv{row} in list layout, where an out-of-range row
	 * becomes the selected row. Caption idents end in :fc or :lc.
	 */
	public String GetRD3Ident(int row, boolean onCaption) {
	    if (!onCaption && IdxPanel != -1) {
	        if (Parent.Layout() == 1)
	            return GetRD3Ident() + ":fv";
	        else {
	            if (row < 0 || row >= Parent.NumRows)
	                row = Parent.SelectedRow();
	            return GetRD3Ident() + ":lv" + row;
	        }
	    }
	    else
	        return GetRD3Ident() + (Parent.Layout() == 1 ? ":fc" : ":lc");
	}
	
	protected void RD3Change(int idx) {
        RD3Change(idx, true);
    }

	/**
	 * Records a property index for the next incremental update; f false clears the bit but still
	 * marks the field changed.
	 */
	protected	void	RD3Change(int idx, boolean f)
    {
		RD3PropChg.set(idx, f);
    	RD3Changed = true;
    }

	/**
	 * Writes this field into the client tree under pnode, then its cells. In a full tree it is a
	 * fld element with the non-default properties; otherwise a chg element with only the flagged
	 * ones. Returns true when the field or any cell had changes.
	 */
	protected boolean RD3RenderDifference(XMLNode pnode, boolean fulltree, boolean flForce)
	{
		// In a full tree the first field is always forced, and everything is forced when
		// RD3CanOWA. Otherwise a field absent from both layouts (bits 0x60000) is skipped.
		if( !flForce && fulltree && Index == 0 ) flForce = true; //the first field of a form is full rendered by default
		if( !flForce && Parent.MainFrm.RD3CanOWA) flForce = true; 
		
		if( !flForce && (Flags & 0x60000) == 0 )
    		return(false);

    	// Masks are recomputed for every row before values are sent, outside QBE.
    	if( CalculateMask && Parent.Status() != 1 )
    	{
    		CalculateMask = false;
    		for(int nr = 0; nr < Values.length; ++nr )
    			GetRD2Text(nr); // computes the masks
    	}
    	
    	XMLNode mynode = null;
    	
    	if( fulltree )
    		mynode = pnode.AddNewElement(GetRD3Name());
    	
    	// mynode stays null only when the field is neither in a full tree nor changed, and then no
    	// property is written.
    	if(mynode == null && RD3Changed)
    		mynode = pnode.AddNewElement("chg");
    	
    	if(mynode!=null)							//the element starts with the id only
    		mynode.SetAttribute("id", GetRD3Ident());
        
    	boolean diff = RD3Changed;
    	
        if(fulltree || RD3Changed)
        {
        	for(int i = 0; i < RD3PropChg.length(); ++i)			//loop over all the properties
        	{
            	if(RD3PropChg.get(i) || fulltree)		//only the changed ones (all of them in full tree)
            		SetRD3Property(i, mynode, fulltree);
        	}
        	
        	// Flags are cleared after writing, so the next incremental update carries only new
        	// changes.
        	RD3Changed = false;
        	RD3PropChg.set(0, RD3PropChg.length(), false);
        }

        // Upload and event settings are part of the full tree only.
        if(fulltree) {
        	if(MultiUpload) mynode.SetAttribute("mup", MultiUpload?"1":"0");
        	if(MaxUploadSize != 10*1024*1024) mynode.SetAttribute("mus",Integer.toString(MaxUploadSize));
        	if(MaxUploadFiles != 0) mynode.SetAttribute("muf",Integer.toString(MaxUploadFiles));
        	if(UploadExtensions != null && !UploadExtensions.equals("")) mynode.SetAttribute("uex",UploadExtensions);
        	if(UploadDescription != null && !UploadDescription.equals("")) mynode.SetAttribute("uds",UploadDescription);
        	if(AggregateOfField >= 0) mynode.SetAttribute("aof", Integer.toString(AggregateOfField));
        	if( HasConcept("DO_ID") ) mynode.SetAttribute("cvs", " ");
        	
        	int chg = ChangeEventDef;
        	if( (Flags & 0x2000000) != 0 ) chg |= 4;
        	
        	if( ClickEventDef != 7 ) mynode.SetAttribute("clk", Integer.toString(ClickEventDef));
        	if( chg != 3 ) mynode.SetAttribute("chg", Integer.toString(chg));
        	if( Parent.MainFrm.RD3CanOWA && !Parent.IsIMDB() )
        	{
        		mynode.SetAttribute("dbc", Code);
        		if( (Flags & 0x800) != 0 ) mynode.SetAttribute("ipk", "1");
        	}
        }
        
        // Cells go under the field node in a full tree and directly under pnode for updates.
        XMLNode pn = fulltree ? mynode : pnode;
        
        // Cells are sent when forced or when the field is present in the current layout.
        boolean pr = flForce || (Parent.PanelMode == 0 && ((Flags & 0x20000) != 0)) ||
        			(Parent.PanelMode == 1 && ((Flags & 0x40000) != 0));
        
        if(IdxPanel > -1 && pr)			//only if the field holds values
        {
        	// A full tree in QBE status sends only row 0.
        	if(fulltree && Parent.Status() == 1)		// new record in full tree: only the current value
        		diff |= Values[0].RD3RenderDifferences(pn, fulltree);
        	else
        		for(int vi = 0; vi < Values.length; ++vi)			//normal case
        		{
        			PValue v = Values[vi];

        			diff |= v.RD3RenderDifferences(pn, fulltree);			
        		}
        }
        
    	return diff;
	}

	/**
	 * Writes property idx as an attribute of t. With nodef, used for full trees, a value equal to
	 * its default is left out; without it the value is always written.
	 */
	private void SetRD3Property(int idx, XMLNode t, boolean nodef) {
		switch (idx) {
		case 0: // idx
			t.SetAttribute("idx", Integer.toString(Index));
			break;
		case 1: // vis
			{ if (((Flags&2)==0) || !nodef) {
			t.SetAttribute("vis", (((Flags&2))!=0)?"1":"0") ;} }
			break;
		case 2: // ena
			{
			boolean e =((Flags&1)!=0);
			if ( ((IdxPanel>0) && (Parent.Queries[IdxPanel].LKEParams==null))) e =false;
			if (!e || !nodef) {
			t.SetAttribute("ena", e?"1":"0"); }
			break; }
		// The style is sent as its true index in the main frame's visual style list.
		case 3: // sty
			{t.SetAttribute("sty", Integer.toString( Parent.MainFrm.VisualStyleList.GetTrueIdx(VisualStyle)));}
			break;
		case 4: // lli
			{ if (((Flags&0x00010000)==0) || !nodef) {
			t.SetAttribute("lli", (((Flags&0x00010000))!=0)?"1":"0") ;}}
			break;
		case 5: // act
			{ if (((Flags&0x00001000)!=0) || !nodef) {
			t.SetAttribute("act", (((Flags&0x00001000))!=0)?"1":"0");} }
			break;
		case 6: // opt
			{if (((Flags&0x00004000)==0) || !nodef) {
			t.SetAttribute("opt",(((Flags&(1<<14))!=0)?"1":"0"));} }
			break;
		case 7: // img
			{if ( (Image.length()!=0) || !nodef) {
			t.SetAttribute("img", Image); }}
			break;
		case 8: // hdr
		{
			// A static field's caption is formatted with its mask, as in RenderStatic.
			String msk=Mask.equals("")?Parent.VS.Mask(VisualStyle):Mask;
			String hdr;
			if((msk.length()>0)&&(IdxPanel<0))
				hdr=IDL.Format(new IDVariant(Header),new IDVariant(msk),Parent.MainFrm).stringValue();
			else
				hdr=Header;
			
			if((hdr.length()!=0) || !nodef) {
				t.SetAttribute("hdr", hdr);
			}
		}
			break;
		case 9: // tip
			{if ((Tooltip.length()>0) || !nodef) {
			 t.SetAttribute("tip", Tooltip); }}
			break;
		case 10: // pag
			{if ((Page!=0) || !nodef) {

			t.SetAttribute("pag", Integer.toString(Page)) ;} }
			break;
		case 11: // gru
			{ if (!((Group==-1) && nodef)) {
			  // Groups are referenced by their RD3 ident; a field without a group writes nothing
			  // in either mode.
			  if (Group!=-1)
				t.SetAttribute("gru", ""+Parent.Groups[Group].GetRD3Ident() );}}
			break;
		case 12: // dat
			{t.SetAttribute("dat", Integer.toString(DataType ));}
			break;
		case 13: // max
			{if ((MaxLength!=255) || !nodef) {
			t.SetAttribute("max", Integer.toString(MaxLength) );} }
			break;

		// With list QBE enabled, gro repeats the sort mode for grouping fields while grouping is
		// shown, and is 0 otherwise.
		case 14: // smo
			{	if( (SortMode!=0) || !nodef) {
				t.SetAttribute("smo", Integer.toString(SortMode) );

				if(Parent.UseListQBEEnabled())	{
					if((Parent.GroupingList.indexOf(this)>=0) && Parent.GroupingEnabled() && Parent.ShowGroups())
						t.SetAttribute("gro", Integer.toString(SortMode) );
					else
					    t.SetAttribute("gro", "0");
				}
				}}
			break;

		case 15: // inl
			{if( ((Flags&0x00020000)==0) || !nodef) {
			t.SetAttribute("inl", ((Flags&0x00020000)!=0)?"1":"0" );} }
			break;
		case 16: //lih
			{if(  (AbbrHeaderList.length()!=0) || !nodef) {
			t.SetAttribute("lih",AbbrHeaderList ); }}
			break;
		case 17: // hdl
			{if(  ((Flags&0x00080000)!=0) || !nodef){
			// hdl, like hdf below, is 1 when the header is shown, that is when its hidden bit is
			// clear.
			t.SetAttribute("hdl",((Flags&0x00080000)==0)?"1":"0");}}
			break;
		case 18: // hla
			{if( ((Flags&0x00200000)!=0) || !nodef){
			t.SetAttribute("hla", ((Flags&0x00200000)!=0)?"1":"0" );} }
			break;
		case 19: // lle
			{if((ListLeft!=0) || !nodef) {
			t.SetAttribute("lle", Integer.toString(ListLeft) );} }
			break;
		case 20: // lto
			{if( (ListTop!=0) || !nodef) {
			t.SetAttribute("lto", Integer.toString(ListTop) );} }
			break;
		case 21: // lwi
			{if((ListWidth!=0) || !nodef) {
			t.SetAttribute("lwi", Integer.toString(ListWidth) );} }
			break;
		case 22: // lhe
			{if((ListHeight!=0) || !nodef) {
			t.SetAttribute("lhe", Integer.toString(ListHeight) );} }
			break;
		case 23: // lnr
			{if((ListNumRow!=0) || !nodef) {
			t.SetAttribute("lnr", Integer.toString(ListNumRow) );}}
			break;
		case 24: // lhr
			{if((HResMode[0]!=1) || !nodef) {
			t.SetAttribute("lhr",Integer.toString(HResMode[0]) );} }
			break;
		case 25: // lvr
			{if( (VResMode[0]!=1) || !nodef) {
			t.SetAttribute("lvr", Integer.toString(VResMode[0]) );} }
			break;
		case 26: // lhs
			{if((((HeaderSize[0]!=0)&&(((Flags&0x00020000)==0)||((Flags&0x00010000)==0))) || !nodef)) {
			t.SetAttribute("lhs",Integer.toString(HeaderSize[0]) ); }}
			break;
		case 27: // inf
			{if (((Flags&0x00040000)==0) || !nodef) {
			t.SetAttribute("inf",((Flags&0x00040000)!=0)?"1":"0" );} }
			break;
		case 28: // foh
			{ if((AbbrHeaderForm.length()!=0) || !nodef) {
				t.SetAttribute("foh",AbbrHeaderForm );}
				break; }
		case 29: // hdf
			{if(((Flags&0x00100000)!=0) || !nodef) {
			t.SetAttribute("hdf", ((Flags&0x00100000)==0)?"1":"0" );}
				break;}
		case 30: // hfa
			{if(((Flags&0x00400000)!=0) || !nodef) {
			t.SetAttribute("hfa", ((Flags&0x00400000)!=0)?"1":"0" );}
				break;}
		case 31: // fle
			{if((FormLeft!=0) || !nodef) {
			t.SetAttribute("fle",Integer.toString(FormLeft) );}
				break;}
		case 32: // fto
			{if((FormTop!=0) || !nodef) {
			t.SetAttribute("fto", Integer.toString(FormTop) );}
				break;}
		case 33: // fwi
			{if((FormWidth!=0) || !nodef) {
				t.SetAttribute("fwi", Integer.toString(FormWidth) );} }
				break;
		case 34: // fhe
			{if((FormHeight!=0) || !nodef) {
			t.SetAttribute("fhe", Integer.toString(FormHeight) );} }
			break;
		case 35: // fnr
			{if ((FormNumRow!=0) || !nodef) {
			t.SetAttribute("fnr",Integer.toString(FormNumRow) );} }
			break;
		case 36: // fhr
			{ if((HResMode[1]!=1) || !nodef) {
			t.SetAttribute("fhr",Integer.toString(HResMode[1]) );} }
			break;
		case 37: // fvr
			{ if ((VResMode[1]!=1) || !nodef) {
			t.SetAttribute("fvr",Integer.toString(VResMode[1]) );}}
			break;
		case 38: // fhs
			{if ((HeaderSize[1]!=0) || !nodef) {
			 t.SetAttribute("fhs",Integer.toString(HeaderSize[1]) );} }
			break;
		case 39: // idp
			{if ((IdxPanel!=0) || !nodef) {
			t.SetAttribute("idp", Integer.toString(IdxPanel) );}  }
			break;
		case 40: // sub
			{ if ((SubFrame!=0) || !nodef) {
			t.SetAttribute("sub", ((IDPanel)Parent).Parent.Frames[SubFrame].Content.GetRD3Ident() );}}
			break;
		case 41: // vls
			{
				// The value list is rewritten as a whole; an emptied list sends del=1.
				if ((ValueList.size()==0) && nodef) break;
				XMLNode vn = t.AddNewElement("vls");
		        if(ValueList.size()>0)
		        {
		            for( int pvlidx=0; pvlidx<ValueList.size(); pvlidx++ )
		    		{
		            	PVLItem vi = (PVLItem) ValueList.get(pvlidx);
		            	vi.RD3RenderDifference(vn, nodef, Parent.MainFrm);
		    		}
		        }
		        else vn.SetAttribute("del", "1");
			}
			break;
		case 42: // acw
			{ if((ActWidth!=-9999) || !nodef) {
				t.SetAttribute("acw", Integer.toString(ActWidth) );} }
			break;
		case 43: //aci
			{ if(((ActImg!=null) && !ActImg.equals("")) || !nodef) {
					 t.SetAttribute("aci", (ActImg!=null)?ActImg:"" );} }
			break;
		// Tab order is sent per layout, and only with advanced tab order.
		case 44: //lta, fta
			{ if(Parent.IsAdvTabOrderEnabled()) {
				   t.SetAttribute("lta", Integer.toString(Parent.GetFieldIdxTabOrder(Index, 0)));
				   t.SetAttribute("fta", Integer.toString(Parent.GetFieldIdxTabOrder(Index, 1)));
			} }
			break;
		case 45: //qvs
			{
				// qvs says whether a query feeds this field; auto-lookup fields send alo=1
				// instead.
				boolean qvs=false;

				if((Flags&0x00800000)==0) {
					for(int i=0; i<Parent.UQueries();i++) {
					   if(Parent.bQueries(i).FieldIndex==Index){
					  	 qvs=true;
					  	 break;
					   }
					}
				}
				else t.SetAttribute("alo", "1");
				if(qvs || !nodef) {
					t.SetAttribute("qvs", (qvs?"1":"0"));
				}
			}
			break;
		case 46: //edi
			{
				if((EditorType!=0) || !nodef) {
					   t.SetAttribute("edi", Integer.toString(EditorType));
			     }
			}
			break;
		case 47: //fsc
			{
				if( vScale!=0  || !nodef ) {
				    t.SetAttribute("fsc", Integer.toString(vScale));
			    }
			}
			break;
		case 48: //cmd
			{
				if( CmdIdx!=0  || !nodef ) {
				    t.SetAttribute("cmd", "cmd:"+CmdIdx);
			    }
			}
			break;
		case 49: //cva
			{
				if( !CauseValidation  || !nodef ) {
				    t.SetAttribute("cva", (CauseValidation?"1":"0"));
			    }
			}
			break;
		case 50: //acd
			{
				if(((Flags&0x01000000)==0) || !nodef ) {
				  t.SetAttribute("acd", (((Flags&0x01000000)==0)?"1":"0"));
			    }
			}
			break;

		case 51: //srt
			{
				boolean b=(IdxPanel==0 || this.SortFld!=-1) && DataType !=10;
				if(!b || !nodef) {
					  t.SetAttribute("srt", (b?"1":"0"));
			    }
			}
			break;
         case 52: //lke
		 {
				boolean e = (	(IdxPanel>0)&&Parent.Queries[IdxPanel].LKEParams!=null);
				if(e || !nodef) {
					  t.SetAttribute("lke", (e?"1":"0"));
			    }
		 }
		 	break;
		case 53:
			if (!QBEEnabled || !nodef)
				t.SetAttribute("qen", (QBEEnabled?"1":"0"));
			break;
		case 54: //sac
		 {
				boolean e =((Flags&0x04000000)!=0);
				if(e || !nodef) {
					  t.SetAttribute("sac", (e?"1":"0"));
			    }
		 }
		 	break;
		 case 55: //uhl
		 {
				if(UseHilight || !nodef) {
					  t.SetAttribute("uhl", (UseHilight?"1":"0"));
			    }
		 }
		 	break;
		 case 56: //vfl
		 {
				if(iVisualFlags!=-1  || !nodef) {
					  t.SetAttribute("vfl", Integer.toString(iVisualFlags));
			    }
		 }
		 	break;
		 case 57: //unb
		 {
				if( Unbound  || !nodef) {
					  t.SetAttribute("unb", (Unbound?"1":"0"));
			    }
		 }
		 	break;
		 case 58: //cms
		 {
				if( (!MultiSelectionComboBox())  || !nodef) {
					  t.SetAttribute("cms", (MultiSelectionComboBox()?"1":"0"));
			    }
		 }
		 	break;
		case 59: // bkc
			if (BackColor != -2 || !nodef)
				t.SetAttribute("bkc", BackColor == -2 ? "" : Glb.GetWebColor(BackColor));
			break;
		case 60: // frc
			if (ForeColor != -2 || !nodef)
				t.SetAttribute("frc", ForeColor == -2 ? "" : Glb.GetWebColor(ForeColor));
			break;
		case 61: // ftm
			if (FontMod.length() != 0 || !nodef)
				t.SetAttribute("ftm", FontMod );
			break;
		case 62: // msk
			if (Mask.length() != 0 || !nodef)
				t.SetAttribute("msk", Mask );
			break;
		case 63: // aln
			if (Alignment != -1 || !nodef)
				t.SetAttribute("aln", Integer.toString(Alignment));
			break;
		case 64: //uts
			if ((UseTextSelection()) || !nodef)
				t.SetAttribute("uts", (UseTextSelection()?"1":"0"));
			break;
		case 65: //wtm
			if (!iWaterMark.equals("") || !nodef)
				t.SetAttribute("wtm", iWaterMark);
			break;
		case 66: //irm
			if (ImageResMode != 1 || !nodef)
				t.SetAttribute("irm", Integer.toString(ImageResMode));
			break;
		case 67: //ocb
			if (!nodef)
				t.SetAttribute("ocb", "1");
			break;
		case 68: //bdg
			if (iBadge.length() != 0 || !nodef)
				t.SetAttribute("bdg", iBadge );
			break;
		case 69: // List of Colors
			{
				if (ColorList==null || (ColorList.size()==0 && nodef)) break;
				XMLNode cl = t.AddNewElement("cls");
				if (ColorList.size() > 0) {
					for(int colIdx=0; colIdx<ColorList.size(); colIdx++)
						cl.SetAttribute("col"+colIdx, ColorList.get(colIdx).toString());
				}
				else cl.SetAttribute("del", "1");
			}
			break;
		case 70: // List of Fonts
			{
				if (FontList==null || (FontList.size()==0 && nodef)) break;
				XMLNode fl = t.AddNewElement("fls");
		        if (FontList.size() > 0) {
		            for( int idxIt=0; idxIt<FontList.size(); idxIt++ ) {
		            	PVLItem fi = (PVLItem)FontList.get(idxIt);
		            	fi.RD3RenderDifference(fl, nodef, Parent.MainFrm);
		            }
				}
		        else
		        	fl.SetAttribute("del", "1");
		     }
			break;
		case 71: // List of Tokens
			{
				if (TokenList==null || (TokenList.size()==0 && nodef)) break;
				XMLNode tl = t.AddNewElement("tks");
			    if( TokenList.size()>0 ) {
				   for(int idxIt=0; idxIt<TokenList.size(); idxIt++ ) {
			           PVLItem vi = (PVLItem)TokenList.get(idxIt);
			           vi.RD3RenderDifference(tl, nodef, Parent.MainFrm);
				   }
				}
			    else tl.SetAttribute("del", "1");
		    }
			break;
		case 72: //uet
			if ((!ShowEditorToolbar()) || !nodef)
				t.SetAttribute("uet", (ShowEditorToolbar()?"1":"0"));
			break;
		case 73: //itc
			if (iToolCommandEnabled!=-1 || !nodef)
				t.SetAttribute("itc", Integer.toString(iToolCommandEnabled));
			break;
		case 74: // def
			if (!iDefaultFormatting.equals("") || !nodef)
			     t.SetAttribute("def", iDefaultFormatting);
			break;
		case 75: // cln=className
			if ((iClassName != null && iClassName.length()!=0) || !nodef)
			     t.SetAttribute("cln", iClassName == null ? "" : iClassName);
			break;
		case 76: // Position & Dimension as Percentage
			{
				if (PosDimPerc==null && nodef) break;
				// Example: {10, 20, 30, 40} is written as 10,20,30,40.
				String z = Arrays.toString(PosDimPerc).replaceAll(" ","");
				t.SetAttribute("pdp", z.substring(1, z.length()-1));
				break; 
			}			
		case 77: // Last Applied qbe query
			{
				if ((LastQBE==null || LastQBE.length()==0) && nodef) break;
				if(Parent.UseListQBEEnabled()) 
					t.SetAttribute("qbf", LastQBE == null ? "" : LastQBE);
				break; 
			}			
		case 78: // QBEFilter Popup
			{
				// Runs the pending QBE combo request, in incremental updates only. On lookup
				// panels a temporary cell holding the filter text replaces row 0 while the panel
				// is set to QBE status with this field active, and everything is restored
				// afterwards. vltype 1 is a lookup list, 2 auto-lookup, 3 a value source query,
				// and 0 writes nothing.
				if (nodef) break;
				PValue v = Values.length>0?Values[0]:null;
				PValue nval = new PValue(this, v.Index);						    
			    nval.Text = QBEComboFilterValue != null ? QBEComboFilterValue : "";
			    nval.Value = new IDVariant(nval.Text);			    			    
				int vltype=0;
				if( (IdxPanel>0) && (Parent.Queries[IdxPanel].LKEParams!=null) )
				{
					Values[0] = nval;
					int oldPanStatus = Parent.iStatus;
					int oldIDXFldActived = ((IDPanel)Parent).Parent.IdxFieldActived;
		   			Parent.iStatus = 1; //fake the status in order to consider the field as the active one
		   			((IDPanel)Parent).Parent.IdxFieldActived = Index;
		           	Parent.bQueries(IdxPanel).QBEComboQuery = true;		           			           	
		            Parent.bQueries(IdxPanel).AddLKERow( 0 );
		        	Parent.bQueries(IdxPanel).UpdateLKE( Parent.MainFrm );
		        	Parent.bQueries(IdxPanel).QBEComboQuery = false;
		        	Values[0] = v;
		        	Parent.iStatus = oldPanStatus;
		        	((IDPanel)Parent).Parent.IdxFieldActived = oldIDXFldActived;
		            vltype = 1;
				}
				if((Flags&0x00800000)!=0)
				    vltype = 2;
                if (vltype == 0) {
					for (int j=0; j<Parent.UQueries(); j++)
						if( Parent.bQueries(j).FieldIndex == Index )
						{
							QueryValueSource = Parent.bQueries(j);
							vltype = 3;
							break;
						}
				}
                if (vltype == 0) break;
                XMLNode vnl = t.AddNewElement("vnl");
                vnl.SetAttribute("typ", Integer.toString(vltype));
                vnl.SetAttribute("popup", QBEFilterPopup != null ? QBEFilterPopup : "");
                switch(vltype) {
                	case 1:
                		Parent.bQueries(IdxPanel).GetLKEValues(Parent.MainFrm, CanActivate(nval.Index), nval, vnl, true);
                		break;
                	case 2:                		
                		QueryValueSource.GetValueSource(Parent.MainFrm, nval.Index, new IDVariant(), Glb.ClassDT(DataType)==3, true, false, vnl);
                		break;
                	case 3:
                		QueryValueSource.GetValueSource(Parent.MainFrm, nval.Index, new IDVariant(), Glb.ClassDT(DataType)==3, false, false, vnl);
                		QueryValueSource = null;
                		break;
                }
                
                // The request is consumed once written.
                QBEFilterPopup = null;
                QBEComboFilterValue = null;
			}
			break;
		case 79: // old QBEFilterPopup
			{
				if (!nodef)
					t.SetAttribute("oqbf", "1");
				break; 
			}
		case 80: // fbr		
			if (iRowBreakBefore || !nodef)
				t.SetAttribute("fbr", iRowBreakBefore ? "1" : "0");
			break;
		}
	}	
	
	
	/// 
	/// Set field size and position from a resize element
	/// 
	///<param name = "node">resize element</param>
	protected void RD3Resize(XMLNode node) {
		// par1 to par4 are width, height, left and top. A list resize also clears
		// UserChangedField, and non-numeric attributes throw NumberFormatException.
		String t;
		t = node.GetAttribute("obn");
                if (t.equals("list")) {
                    ListWidth = Integer.parseInt(node.GetAttribute("par1"));
                    ListHeight = Integer.parseInt(node.GetAttribute("par2"));
                    ListLeft = Integer.parseInt(node.GetAttribute("par3"));
                    ListTop = Integer.parseInt(node.GetAttribute("par4"));
                    UserChangedField = false;
                }
                if (t.equals("form")) {
                    FormWidth = Integer.parseInt(node.GetAttribute("par1"));
                    FormHeight = Integer.parseInt(node.GetAttribute("par2"));
                    FormLeft = Integer.parseInt(node.GetAttribute("par3"));
                    FormTop = Integer.parseInt(node.GetAttribute("par4"));
                }
	}
	
	
	/// 
	/// Clear LastModified flag for all cell values
	/// 
        public void ClearLastValue(){
            // Static fields have no cells to clear.
            if (IdxPanel != -1)
                for (int i=0; i<Values.length; i++)
                    Values[i].LastModified=false;
        }
	
	/// 
	/// Get a bit flag indicating if the specified property is active
	/// 
	///<param name = "Flag">The flag to test.</param>
	public boolean VisualFlag(int Flag) {
                // True when any bit of Flag is set.
                return (iVisualFlags & Flag) != 0;
	}
        public void set_VisualFlag(int Flag, boolean Value) { 
	    // Only real changes are applied and flagged. Example: iVisualFlags 6 with Flag 4 set false
	    // gives 2 and tells the panel the field is no longer super active; clearing 16 resets its
	    // activator to -1.
	    if ((iVisualFlags & Flag) != (Value ? Flag : 0)) {
                iVisualFlags = (iVisualFlags & ~Flag) | (Value ? Flag : 0);
                RD3Change(56);
                if (Flag == 4)
                    Parent.SetFieldSuperActive(Index, Value);
                if (Flag == 16 && !Value)
                    Parent.SetFieldActivator(Index, -1);
            }
	}
        
        public boolean MultiSelectionComboBox(){
            return iMultiSelectionComboBox;
        }
        public void set_MultiSelectionComboBox(boolean value){
            if (iMultiSelectionComboBox != value) {
                iMultiSelectionComboBox = value;
                RD3Change(58);
	    }
        }
	
	/// 
	/// Checks if the field is bound to a given dataobject concept
	/// 
	///<param name = "Concept">The name of the concept.</param>
        public boolean HasConcept(String Concept) {
                // Outside document panels, DO_ID matches fields of type 12 and length 20. On
                // document panels only main query fields have concepts. The document comes from
                // the query template or is created by class name from this component's namespace,
                // then from the other components, with failures ignored.
                if (!Parent.IsDO())
                    return (Concept.equals("DO_ID") && DataType == 12 && MaxLength == 20);
	
                if (IdxPanel != 0)
                    return false;
                IDDocument d = Parent.bQueries(0).DocTempl;
                if (d == null) try {
                    Object obj = Class.forName((Parent.MainFrm.CompNameSpace!=null?Parent.MainFrm.CompNameSpace+".":"")+Parent.bQueries(0).MstTableName).newInstance();
                    if (obj instanceof IDDocument) d = (IDDocument) obj;
                    if (d!=null) d.SetMainFrm(Parent.MainFrm, Parent.IMDB);
                } catch (Exception e) {
                }	
                if (d == null) {
                    //  Look for the document class in the other components
                    WebEntryPoint cmp;
                    ListIterator pos = Parent.MainFrm.CompList.listIterator();
                    while (pos.hasNext()) {
                        cmp = (WebEntryPoint)pos.next();
                        try {
                            Object obj = Class.forName(cmp.CompNameSpace+"."+Parent.bQueries(0).MstTableName).newInstance();
                            if (obj instanceof IDDocument) d = (IDDocument) obj;
                            if (d!=null) {d.SetMainFrm(cmp, cmp.IMDB); break;}
                        } catch (Exception e) {}
                    }				
                }
                if ((d != null) && GetDOIdx(d) > 0)
                        return Concept.equals(d.GetMD().GetProp(GetDOIdx(d)).Concept);
                else
                        return false;
	}
        
        /**
         * Cached: a space for DO_ID fields and ; otherwise. ProcessRowChange uses it to detect
         * several QBE criteria.
         */
        public String GetQBESep() {
            if (iQBESep == null) {
                if (this.HasConcept("DO_ID"))
                    iQBESep = " ";
                else
                    iQBESep = ";";
            }
            return iQBESep;
        }
	
	/// 
	/// Sets a subform for static fields or one of the subforms of the grid for a dynamic field
	/// 
	///<param name = "NewForm">The subform to assign to this cell or field</param>
	///<param name = "IsStatic">True to use the title cell form or false to use a row.</param>
	///<param name = "Layout">For static field; list(0) or form(1) layout of the field to involve in the sub-form change; default = current visualization mode</param>
	///<param name = "RowNumber">For dynamic fields ; if != -1then will use the row form; if = -1 default is current row, for IsStatic = true default is the title subform</param>
	public void SetSubForm(WebForm newForm, boolean IsStatic, int Layout, int RowNumber) {	
	    //  Controllo che tipo di field è
	    if (IsStatic != (IdxPanel == -1)) {
                // A static field takes a label sub-form and a data field a cell sub-form; a
                // mismatch is traced and ignored.
                if (IdxPanel != -1)
                    Parent.MainFrm.DTTObj.AddMsg(2, iGuid, 78, "PField.SetSubForm", "Field "+Parent.GetDTTCaption()+"."+GetDTTCaption()+": can't add a sub-form inside a non-static field. Use the SetValueSubForm method instead");
                else
                    Parent.MainFrm.DTTObj.AddMsg(2, iGuid, 78, "PField.SetSubForm", "Field "+Parent.GetDTTCaption()+"."+GetDTTCaption()+": can't add a sub-form inside a static field. Use the SetLabelSubForm method instead");
                return;
	    }
            // Static fields default to the current layout; cell sub-forms default to the
            // validating or current row, as a 1-based number.
            if (IsStatic && Layout == -1)
                Layout    = Parent.PanelMode;
	    else if (!IsStatic && RowNumber == -1)
                RowNumber = (Parent.ValidatingRow>-1 ? Parent.ValidatingRow : Parent.AttR)+1;
            // A null form removes the sub-form.
            if (null == newForm) {
                //  Rimuovo il subform
                if (IsStatic) Parent.SetSubFrame(Index, 0);
                else SetSubFrame(RowNumber, null);
                return;
            }
            //  Cerco se il form è già inserito in un frame...
            AFrame fr; int i, oldRow;
            // A form already in a frame is reused instead of wrapped again. For cells, the row now
            // holding it is found through its custom element's SubForm property and cleared first.
            for (i = 1; i<((IDPanel)Parent).Parent.Frames.length; i++) {
                fr = ((IDPanel)Parent).Parent.Frames[i];
                if ((fr.Content instanceof ASubForm) && (((ASubForm)fr.Content).pSubForm == newForm)) {
                    if (!IsStatic) {
                        ASubForm suf = (ASubForm)fr.Content;
                        ////  Recupero la riga
                        oldRow = -1;
                        PValue pv; IDVariant pr;
                        for (int j = 0; j<Values.length; j++) {
                            pv = Values[j];
                            ////  Recupero l'elemento custom
                            pr = (IDVariant)pv.iCustomElement.Property("SubForm");
                            if (pr != null && pr.stringValue().equals(suf.GetRD3Ident())) {
                                oldRow = j+1;
                                break;
                            }
                        }
                        if (oldRow!=RowNumber) {
                            ////  Se era inserito su una riga precedente lo rimuovo
                            if (oldRow != -1) SetSubFrame(oldRow, null);
                            SetSubFrame(RowNumber, suf);
                        }
                    } else
                        Parent.SetSubFrame(Index, i);
                    return;
                }
            }
            //  Se il form non è ancora inserito
            AFrame[] oldFrames = ((IDPanel)Parent).Parent.Frames;
            ((IDPanel)Parent).Parent.Frames = new AFrame[oldFrames.length+1];
            // Otherwise the frame array grows by one hidden frame holding a new ASubForm sized to
            // the layout's rectangle.
            System.arraycopy(oldFrames, 0, ((IDPanel)Parent).Parent.Frames, 0, oldFrames.length);
            AFrame newFr = new AFrame(((IDPanel)Parent).Parent.Frames.length-1);
            ((IDPanel)Parent).Parent.Frames[((IDPanel)Parent).Parent.Frames.length-1] = newFr;
            newFr.Parent = ((IDPanel)Parent).Parent;
            newFr.FrHidden = true;
            newFr.RD3NewObj = true;
            ASubForm sf = new ASubForm(((IDPanel)Parent).Parent);
            newFr.Content = sf;
            sf.FrIndex = newFr.Index;
            sf.Height = ((Layout==0)?ListHeight:FormHeight);
            sf.Width = ((Layout==0)?ListWidth:FormWidth);
            sf.Init(newForm, newForm.MainFrm);
            if (IsStatic)
                Parent.SetSubFrame(Index, ((IDPanel)Parent).Parent.Frames.length-1);
            else 
                SetSubFrame(RowNumber, sf);					
	}
	
	/// 
	/// Gets the subforms assigned to a field or one of it's cells.
	/// 
	///<param name = "IsStatic">True to get the title subform or false to get the dynamic row subform.</param>
	///<param name = "RowNumber">The dynamic row subform postion; -1 means current row. It will be ignored if IsStatic is true or for static fields.</param>
	public WebForm GetSubForm(boolean IsStatic, int RowNumber) {
	    //  Controllo che tipo di field è
	    if (IsStatic != (IdxPanel == -1)) {
                if (IdxPanel != -1)
                    Parent.MainFrm.DTTObj.AddMsg(2, iGuid, 78, "PField.SetSubForm", "Field "+Parent.GetDTTCaption()+"."+GetDTTCaption()+": can't add a sub-form inside a non-static field. Use the GetValueSubForm method instead");
                else
                    Parent.MainFrm.DTTObj.AddMsg(2, iGuid, 78, "PField.SetSubForm", "Field "+Parent.GetDTTCaption()+"."+GetDTTCaption()+": can't add a sub-form inside a static field. Use the GetLabelSubForm method instead");
                return null;
	    }
	    // RowNumber is 1-based; -1 means the validating or current row.
	    if (!IsStatic && RowNumber == -1)
                RowNumber = (Parent.ValidatingRow>-1 ? Parent.ValidatingRow : Parent.AttR)+1;
	    AFrame fr = null;
            if (IsStatic) {
                if (SubFrame == 0) return null;
                fr = ((IDPanel)Parent).Parent.Frames[SubFrame];
            } else {
                if (RowNumber<1 || RowNumber>Parent.NumRows) return null;
                if (CellSubForms == null) return null;
                //  Recupero l'elemento custom
                PValue pv = Values[RowNumber-1];
                ASubForm sf = (ASubForm)CellSubForms.get(pv.GetRD3Ident());
                if (sf == null) return null;
                // Getting a cell sub-form also makes the row's custom element point at it.
                SetCustomContentCls("", "CustomElementSubForm");
                //  Recupero l'elemento custom
                IDVariant pr = (IDVariant)pv.iCustomElement.Property("SubForm");
                if (pr == null || !pr.stringValue().equals(sf.GetRD3Ident()))
                    pv.iCustomElement.set_Property("SubForm", new IDVariant(sf.GetRD3Ident()));
                fr = ((IDPanel)Parent).Parent.Frames[sf.FrIndex];
            }
            if ((fr!=null) && (fr.Content instanceof ASubForm))
                return ((ASubForm)fr.Content).GetIntForm();
            else
                return null;
	}		
	
	public void SetSubFrame(int RowNumber, ASubForm SubForm) {
            // RowNumber is 1-based. The row's custom element stores the sub-form ident, or an
            // empty value on removal, and CellSubForms maps the cell to the sub-form.
            SetCustomContentCls("", "CustomElementSubForm");
            PValue pv = Values[RowNumber-1];
            if (SubForm != null)
                pv.iCustomElement.set_Property("SubForm", new IDVariant(SubForm.GetRD3Ident()));
            else {
                pv.iCustomElement.set_Property("SubForm", new IDVariant());
            }
            if (SubForm != null) {
                if (CellSubForms == null) CellSubForms = new Hashtable();
                CellSubForms.put(pv.GetRD3Ident(), SubForm);
            } else
                if (CellSubForms != null) CellSubForms.remove(pv.GetRD3Ident());
	}
        
        /// 
	/// Group interval
	/// 
	class GroupInterval implements Serializable {
		/// 
		/// Min value
		/// 
		public IDVariant Min;
		
		/// 
		/// Max value
		/// 
		public IDVariant Max;
		
		/// 
		/// Associated label
		/// 
		public IDVariant Label;
		
		/// 
		/// Constructor
		/// 
		public GroupInterval(IDVariant min, IDVariant max, IDVariant label){
			Min = min;
			Max = max;
			Label = label;
		}
	}
	
	/// 
	/// Add a group interval
	/// 
	///<param name = "Min">The min value + timestamp, double or string value (included in interval)</param>
	///<param name = "Max">The max value + timestamp, double or string value (included in interval)</param>
	///<param name = "Label">The corresponding group label</param>
	public void AddGroupInterval(IDVariant min, IDVariant max, IDVariant label) {
		// Intervals are checked in insertion order, and both ends are inclusive.
		GroupInterval gi = new GroupInterval(min, max, label);
		GroupIntervals.add(gi);
	}
	
	/// 
	/// Resets all group intervals
	/// 
	public void ResetGroupIntervals() {	
		GroupIntervals.clear();
	}
	
	/// 
	/// Returns a group's interval label, if one is found in the GroupIntervals table
	/// *  if UseAutomaticLabels returns an automatic label for date fields and the initial letter for text fields
        ///  *  if UseAutomaticLabels returns numeric fields labels built as GRPLB:k (k= k-th group)
	/// 
	public IDVariant GetGroupLabel(IDVariant value, boolean lookup, PListGroup actGroup, Boolean LastField) {
		GroupInterval gi;
		int i;
		
		// The first interval containing value gives its label. Otherwise, with automatic labels on
		// the last grouping field, dates get relative labels (today, yesterday, tomorrow, then
		// years, months or weeks apart), text gets its upper-cased first letter or an empty
		// marker, and numbers get GRPLB:k labels. In any other case the value itself is returned.
		for (i=0; i<GroupIntervals.size(); i++) {
			gi  = (GroupInterval)GroupIntervals.get(i);
			if ((value.compareTo(gi.Min) >= 0) && (value.compareTo(gi.Max) <= 0))
				return gi.Label;
		}
		if (UseAutomaticLabels() && LastField) {
                    if ((DataType == 6) || (DataType == 8)) {
                        if (value.Type != 3)
                            return value;
                        //  Automatic date interval label
                        if (IDL.GetDate(value).equals(IDL.Today()))
                            return new IDVariant(Parent.MainFrm.RTCObj.GetConst("982BE4E3-A288-4AD4-A4D6-426F4E62BEDB", "Oggi", false));
                        else if (IDL.GetDate(value).equals(IDL.DateAdd(new IDVariant("d"), new IDVariant((long)-1), IDL.Today())))
                            return new IDVariant(Parent.MainFrm.RTCObj.GetConst("8052BA86-1C6A-4268-BABA-28CA9E6F94E7", "Ieri", false));
                        else if (IDL.GetDate(value).equals(IDL.DateAdd(new IDVariant("d"), new IDVariant((long)1), IDL.Today())))
                            return new IDVariant(Parent.MainFrm.RTCObj.GetConst("A4E7F53D-043D-435F-8089-E1C6495A13B0", "Domani", false));
                        else if (!IDL.Year(value).equals(IDL.Year(IDL.Today()))) {
                            // Example: a value two years back gives 2 followed by the localized
                            // plural years-ago text; future values use the localized ahead prefix.
                            int diff = IDL.Year(IDL.Today()).intValue() - IDL.Year(value).intValue();
                            if (diff > 0)
                                return new IDVariant(Integer.toString(diff) +  (diff == 1 ? Parent.MainFrm.RTCObj.GetConst("3E2037C7-3712-42C7-975A-12EC4F99C15F", " anno fa", false) : Parent.MainFrm.RTCObj.GetConst("1DFEBB1D-F287-4720-9919-EA6F53B67F4D", " anni fa", false)));
                            else {
                                diff = Math.abs(diff);
                                return new IDVariant(Parent.MainFrm.RTCObj.GetConst("794F8147-A11A-45BA-BA8E-BD91023786B1", "Fra ", false) + Integer.toString(diff) + (diff == 1 ? Parent.MainFrm.RTCObj.GetConst("1EB8E8FD-6881-4748-86A7-B9445B654575", " anno", false) : Parent.MainFrm.RTCObj.GetConst("585A5B58-FF3B-460D-ADDF-5509B131314E", " anni", false)));
                            }
                        } else if (!IDL.Month(value).equals(IDL.Month(IDL.Today()))) {
                            // Months are compared only when the year matches, and weeks only when
                            // the month matches too.
                            int diff = IDL.Month(IDL.Today()).intValue() - IDL.Month(value).intValue();
                            if (diff > 0)
                                return new IDVariant(Integer.toString(diff) +  (diff == 1 ? Parent.MainFrm.RTCObj.GetConst("7E17BDA7-3102-4781-9B37-60B94EFE8DE5", " mese fa", false) : Parent.MainFrm.RTCObj.GetConst("D354B2CC-3B66-4AA6-AEBA-3BB5A90C16C6", " mesi fa", false)));
                            else {
                                diff = Math.abs(diff);
                                return new IDVariant(Parent.MainFrm.RTCObj.GetConst("794F8147-A11A-45BA-BA8E-BD91023786B1", "Fra ", false) + Integer.toString(diff) + (diff == 1 ? Parent.MainFrm.RTCObj.GetConst("4EA2817C-F2F0-45AC-992F-466A670C5920", " mese", false) : Parent.MainFrm.RTCObj.GetConst("A1B47221-170D-4F68-85BF-E62D129F9D41", " mesi", false)));
                            }	
                        } else if (!IDL.Week(value).equals(IDL.Week(IDL.Today()))) {
                            int diff = IDL.Week(IDL.Today()).intValue() - IDL.Week(value).intValue();
                            if (diff > 0)
                                return new IDVariant(Integer.toString(diff) +  (diff == 1 ? Parent.MainFrm.RTCObj.GetConst("D6B70782-C74E-4F3A-B0DB-FCFFF3B198F7", " settimana fa", false) : Parent.MainFrm.RTCObj.GetConst("2D3E27ED-49E1-49FD-B088-2240F7D06260", " settimane fa", false)));
                            else {
                                diff = Math.abs(diff);
                                return new IDVariant(Parent.MainFrm.RTCObj.GetConst("794F8147-A11A-45BA-BA8E-BD91023786B1", "Fra ", false) + Integer.toString(diff) + (diff == 1 ? Parent.MainFrm.RTCObj.GetConst("58F52C18-8170-4126-9607-F7CE9B8BF763", " settimana", false) : Parent.MainFrm.RTCObj.GetConst("B6AC70E1-6090-44C6-9C14-CD4284590EB7", " settimane", false)));
                            }	
                        }
                    }
                    if (((DataType == 5) || (DataType == 12)) && !lookup) {
                        //  Automatic text initial label
                        return new IDVariant((value.stringValue().length()>0)?value.stringValue().substring(0,1).toUpperCase():"("+Parent.MainFrm.RTCObj.GetConst("5C9238CA-6E6E-4844-843D-7C49454664A1", "vuoto", true)+")");
                    }
                    // A numeric group closes after floor(rows/10) members. Example: with 95 rows,
                    // a value equal to the group's last stays in it, and a new value after 9
                    // members of GRPLB:3 gets GRPLB:4. A label that does not parse keeps the
                    // current one.
                    if (((DataType == 3) || (DataType == 2) || (DataType == 1) || (DataType == 4)) && !lookup) {
                        if (actGroup==null) {
                            return new IDVariant("GRPLB:1");
			} else {
                            int prgrp;
                            double card = Math.floor(Parent.GetNumRows()/10.0);
                            if (value.equals(actGroup.Last))
                                return actGroup.iLabel;
                            if (actGroup.Count() >= card) {
                                try {					
                                    prgrp = Integer.parseInt(actGroup.iLabel.stringValue().substring(6));
                                    return new IDVariant("GRPLB:"+(prgrp+1));							
				} catch (Exception e) {									
                                    return actGroup.iLabel;
				}
                            } else
                                return actGroup.iLabel;
			}
                    }
		}
		
		return value;
	}
	
	/// 
	/// Gets a bit flag indicating if the field uses automatic labels.
	/// 
	///<param>a value indicating the use of automatic labels</param>
	public boolean UseAutomaticLabels() {
		return ((iVisualFlags & 2) > 0);
	}
	
	/// 
	/// Sets the BackgroundColor of the current cell while a row is being validated,
	/// otherwise of the whole field.
	/// 
	/// void =(INTEGER NewValue)
	void SetBackgroundColor(int NewColor) {
            // During validation the color goes to that row; otherwise to the field, flagged only
            // on change. SetForegroundColor, SetFontModifiers, SetAlignment and SetBadge follow
            // the same rule.
            if (Parent.ValidatingRow!=-1 && IdxPanel!=-1)
                Values[Parent.ValidatingRow].BackColor = NewColor;
            else if (BackColor != NewColor) {
                BackColor = NewColor;
                RD3Change(59);
            }
	}
	
	/// 
	/// Sets the ForegroundColor (Forecolor) of the current cell while a row is being validated,
	/// otherwise of the whole field.
	/// 
	/// void =(INTEGER NewValue)
	void SetForegroundColor(int NewColor) {
            if (Parent.ValidatingRow!=-1 && IdxPanel!=-1)
                Values[Parent.ValidatingRow].ForeColor = NewColor;
            else if (ForeColor != NewColor) {
                ForeColor = NewColor;
                RD3Change(60);
            }
	}
        
        /// 
	/// Sets the FontModifiers of the current cell while a row is being validated,
	/// otherwise of the whole field.
	/// 
	/// void =(STRING NewValue)
	void SetFontModifiers(String NewValue) {
            if (Parent.ValidatingRow!=-1 && IdxPanel!=-1)
                Values[Parent.ValidatingRow].FontMod = NewValue;
            else if (!FontMod.equals(NewValue)) {
                FontMod = NewValue;
                RD3Change(61);
            }
	}
        
        /// 
	/// The value of this property alters the clientside mask of the current field.
        /// The usage of this property inside the validate method sets the mask only for the
        /// current cell.
	/// 
	/// void =(STRING NewValue)
	void SetMask(String NewValue) {
            // Masks also ask for recomputation, and a field mask change in a non-zero status
            // clears the panel's RD3 cache.
            if (Parent.ValidatingRow!=-1 && IdxPanel!=-1) {
                Values[Parent.ValidatingRow].DynMask = NewValue;
                this.CalculateMask = true;
            } else if (!Mask.equals(NewValue)) {
                Mask = NewValue;
                if (Parent.Status()>0)
                    Parent.ResetRD3Cache();
                RD3Change(62);
                this.CalculateMask=true;
            }
	}
        
        /// 
	/// The value of this property alters the Alignment of the current field.
        /// The usage of this property inside the validate method sets the alignment only for the
        /// current cell.
	/// 
	/// void =(INTEGER NewValue)
	void SetAlignment(int NewValue) {
            if (Parent.ValidatingRow!=-1 && IdxPanel!=-1)
                Values[Parent.ValidatingRow].Alignment = NewValue;
            else if (Alignment != NewValue) {
                Alignment = NewValue;
                RD3Change(63);
            }
	}
        
        public boolean UseTextSelection() {
            return useTextSelection;
        }
        public void set_UseTextSelection(boolean use) {
            useTextSelection = use;
        }
    
        public int SelStart(){
            return selStart;
        }
    
        public int SelEnd(){
            return selEnd;
        }

	/**
	 * Moves input focus to the field when the active element is not its current cell, then marks
	 * the selection to be sent.
	 */
	public void set_TextSelection(int start, int end) {
		selStart = start;
		selEnd = end;
		// select the text field if needed
		if (!Parent.Parent.ActiveElement.equals("F" + Parent.FrIndex
				+ "C" + Index + "R" + Parent.AttR))
			Parent.SetInput(-1, Index, 2, true, true);
		// mark for sending selection
		sendSelection = true;
	}

	public String WaterMark() {
		return iWaterMark;
	}

	public void set_WaterMark(String w) {
		iWaterMark = w;
		RD3Change(65);
	}

	public String ClassName() {
		return iClassName;
	}

	public void set_ClassName(String c) {
		iClassName = c;
		RD3Change(75);
	}

	// While a row is being validated, the badge goes to that row's value
	public void SetBadge(String NewValue) {
		if ((Parent.ValidatingRow != -1)
				&& (IdxPanel != -1))
			Values[Parent.ValidatingRow].Badge = NewValue;
		else if (!iBadge.equals(NewValue)) {
			iBadge = NewValue;
			RD3Change(68);
		}
	}

	/**
	 * Resets the editor palettes to 18 default colors, 8 default fonts and no tokens, flagging
	 * colors and fonts but not tokens.
	 */
	public void setFieldEditor() {
		ColorList = new ArrayList();
		ColorList.add("#FFFF00");
		ColorList.add("#00FF00");
		ColorList.add("#FF7200");
		ColorList.add("#00FFFF");
		ColorList.add("#FF00FF");
		ColorList.add("#0000FF");
		ColorList.add("#FF0000");
		ColorList.add("#000080");
		ColorList.add("#008080");
		ColorList.add("#008000");
		ColorList.add("#800080");
		ColorList.add("#800000");
		ColorList.add("#808000");
		ColorList.add("#808080");
		ColorList.add("#C0C0C0");
		ColorList.add("#000000");
		ColorList.add("#FFFFFF");
		ColorList.add("transparent");

		FontList = new ArrayList();
		PVLItem v;
		v = new PVLItem();
		v.Name = "Arial";
		v.Value = new IDVariant("Arial");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Times New Roman";
		v.Value = new IDVariant("Times New Roman");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Helvetica";
		v.Value = new IDVariant("Helvetica");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Tahoma";
		v.Value = new IDVariant("Tahoma");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Verdana";
		v.Value = new IDVariant("Verdana");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Courier New";
		v.Value = new IDVariant("Courier New");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Impact";
		v.Value = new IDVariant("Impact");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Georgia";
		v.Value = new IDVariant("Georgia");
		FontList.add(v);

		TokenList = new ArrayList();

		RD3Change(69); // ColorList
		RD3Change(70); // FontList
	}

	public void AddColor(int col) {
		AddColor(Glb.GetWebColor(col));
	}

	/**
	 * Palette edits apply only to rich-editor fields while UseIDEditor is set and are ignored
	 * otherwise. The lists must already exist; see setFieldEditor.
	 */
	public void AddColor(String col) {
		if (EditorType != 1
				|| !Parent.MainFrm.ParamsObj().UseIDEditor)
			return;
		ColorList.add(col);
		RD3Change(69); // ColorList
	}

	public void ClearColors() {
		if (EditorType != 1
				|| !Parent.MainFrm.ParamsObj().UseIDEditor)
			return;
		ColorList.clear();
		RD3Change(69);
	}

	public void AddFont(String fnt) {
		AddFont(fnt, fnt);
	}

	public void AddFont(String fnt, String fntname) {
		if (EditorType != 1
				|| !Parent.MainFrm.ParamsObj().UseIDEditor)
			return;

		PVLItem v = new PVLItem();
		v.Name = fntname;
		v.Value = new IDVariant(fnt);
		FontList.add(v);

		RD3Change(70); // FontList
	}

	public void ClearFonts() {
		if (EditorType != 1
				|| !Parent.MainFrm.ParamsObj().UseIDEditor)
			return;
		FontList.clear();
		RD3Change(70);
	}

	public void AddToken(String name, String value) {
		if (EditorType != 1
				|| !Parent.MainFrm.ParamsObj().UseIDEditor)
			return;

		PVLItem v = new PVLItem();
		v.Name = name;
		v.Value = new IDVariant(value);
		TokenList.add(v);

		RD3Change(71); // TokenList
	}

	public void ClearTokens() {
		if (EditorType != 1
				|| !Parent.MainFrm.ParamsObj().UseIDEditor)
			return;
		TokenList.clear();
		RD3Change(71);
	}

	public boolean ShowEditorToolbar() {
		return iShowEditorToolbar;
	}

	public void set_ShowEditorToolbar(boolean show) {
		iShowEditorToolbar = show;
		RD3Change(72);
	}

	public void SendEditorCommand(String command) {
		SendEditorCommand(command, "", true);
	}

	public void SendEditorCommand(String command, String value) {
		SendEditorCommand(command, value, true);
	}

	public void SendEditorCommand(String command, String value,
			boolean restoreSelection) {

		// Queues an edcmd event for this field with CMD, with RES -1 to restore the selection or 0
		// not to, and with VAL when the value is not empty.
		RD3Event ev = Parent.MainFrm.RD3AddEvent("edcmd", GetRD3Ident());
		ev.SetAttribute("CMD", command);
		ev.SetAttribute("RES", restoreSelection ? "-1" : "0");
		if (value.length() > 0)
			ev.SetAttribute("VAL", value);
	}

	public void SetToolbarCommandEnabled(int cmd, boolean st) {
		int olde = iToolCommandEnabled;
		// Example: iToolCommandEnabled 7 with cmd 2 disabled gives 5; it is flagged only on
		// change.
		iToolCommandEnabled = (iToolCommandEnabled & ~cmd) | (st ? cmd : 0);
		if (olde != iToolCommandEnabled)
			RD3Change(73);
	}

	public boolean IsToolbarCommandEnabled(int cmd) {
		return (iToolCommandEnabled & cmd) != 0;
	}

	public String DefaultFormatting() {
		return iDefaultFormatting;
	}

	public void set_DefaultFormatting(String def) {
		iDefaultFormatting = def;
		RD3Change(74);
	}

	public void ExecuteLISTQBECombo(String filterValue, String popupId) {
		// SetRD3Property case 78 carries out the request on the next incremental update.
		QBEComboFilterValue = filterValue;
		QBEFilterPopup = popupId;
		RD3Change(78);
	}
	public boolean RowBreakBefore() {
		return this.iRowBreakBefore;
	}
	public void set_RowBreakBefore(boolean val) {
		iRowBreakBefore = val;
		RD3Change(80);
	}

}
