package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.Rect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

public final class PField implements Serializable
{
	IDPanel Parent;						//Pannello di appartenenza

	int Index;							//Indice attuale

	int VisualStyle;					//Indice sul visual styles di panel
	int Flags;

	int DesignFlags = 0xFFFFFFFF;
	int RoleFlags = 0xFFFFFFFF;

	String Image = "";
	int ImageResMode = 1;

	String Header = "";
	String AbbrHeaderList = "";
	String AbbrHeaderForm = "";
	String Tooltip = "";
	public String iGuid;

	int Page;
	int Group;

	public int IdxPanel = -1;

	String Expr;
	String Code = "";

	int DataType;
	int MaxLength;
	int vScale;							// Virtual scale

	int iVisualFlags;					//Campo flags custom

	LinkedList ValueList = new LinkedList();

	//Caratteristiche vista griglia (lista)
	int ListLeft;
	int ListTop;
	int ListWidth;
	int ListHeight;

	//Frame normale
	int FormLeft;
	int FormTop;
	int FormWidth;
	int FormHeight;

	int FormNumRow;						//Numero righe in form
	int ListNumRow;						//Numero righe in lista

	public Rect DesignListRect;
	public Rect DesignFormRect;

	int SortMode;
	int SortFld = -1;
	String LastQBE = "";
	PVLItem[] LastQBEPos = new PVLItem[0];

	boolean QBEEnabled = true;

	/**
	 * 50 * 1024 = 51200.
	 */
	int MaxAutoShowSize = 50 * 1024;
	int MaxUploadSize = 10 * 1024 * 1024;					//10 MB
	boolean BlobNewWindow = true;

	boolean MultiUpload = false;
	int MaxUploadFiles = 0;
	String UploadExtensions = "";
	String UploadDescription = "";

	int MstCol;

	int SubFrame = 0;
	int CmdIdx = 0;

	int HResMode[] = new int[2];
	int VResMode[] = new int[2];
	int HeaderSize[] = new int[2];
	PValue[] Values = new PValue[0];

	int RSIdx = -1;
	int ImdbIdx = -2;
	int PriIdx = -1;
	int HadCombo = -1;

	PQuery QueryValueSource;			//Query di valori associati al campo

	boolean Unbound = false;

	boolean CauseValidation = true;

	boolean IsNamed = false;			//Se campo con nome

	boolean IsExtended = false;

	String IDLista = "";

	int EditorType = 0;

	String ActImg = null;
	int ActWidth = -9999;

	boolean RDCaption = false;			//Il caption deve essere visibile in RD

	//Transform

	int Transformation = 0;
	String TrFormat = "";
	int TrOffset = 0;

	public boolean QBELike = true;
	boolean flLookupExtended = false;

	int[] PosDimPerc;

	Hashtable CellSubForms;
	ArrayList FontList;
	ArrayList ColorList;
	ArrayList TokenList;
	boolean iShowEditorToolbar = true;
	int iToolCommandEnabled = -1;

	String iDefaultFormatting = "";
	public ArrayList GroupIntervals = new ArrayList();
	public int GroupAggregation = 0;
	public IDVariant GroupAggrLabel = null;		// Group Aggregation Column Label

	public int GroupDirection = 0;
	public int ForeColor = -2;
	public int BackColor = -2;
	public String FontMod = "";
	public String Mask = "";
	public int Alignment = -1;
	protected int AggregateOfField = -1;
	protected int AggregateFunction = 1;

	private boolean RD3Changed = false;
	private BitArray RD3PropChg = new BitArray(81);

	protected boolean UseHilight = false;

	protected boolean UserChangedField = false;
	protected boolean CalculateMask = true;

	public int ClickEventDef = 7;
	public int ChangeEventDef = 3;

	protected boolean iMultiSelectionComboBox = true;

	protected String iQBESep = null;

	protected boolean iMultiCriteria = false;

	public int GroupVS = -1;

	protected boolean useTextSelection = false;
	protected boolean sendSelection = false;
	protected int selStart = -1;
	protected int selEnd = -1;
	protected String iWaterMark = "";

	public String iBadge = "";

	public String iClassName;

	public int maxLKERows = 30;

	public String QBEComboFilterValue = null;

	public String QBEFilterPopup = null;

	public boolean iRowBreakBefore = false;

	public String CustomElementCls;
	public String FieldCode;

	public boolean IsActive()
{
	return (Flags & 0x2000000) != 0;
}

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
				pv.RD3Change(0);
				}
			}
		}

	CustomElementCls = classname;
	FieldCode = code;
	}

	public CustomElement GetCustomElem()
{
	// Fields never switched to a custom content class have no per-row element, so null is
	// returned.
	if (CustomElementCls == null)
		return null;

	// Reads the row being validated when one is set (-1 means none), otherwise the current row
	// AttR.
	return Values[Parent.ValidatingRow == -1 ? Parent.AttR : Parent.ValidatingRow].iCustomElement;
}

	Rect FldRect(int PropType)
{
	// A new Rect is built on each call, so callers may change it freely.
	Rect r = new Rect();

	if (PropType == 0)
		{
		r.Left = ListLeft;
		r.Top = ListTop;
		r.Width = ListWidth;
		r.Height = ListHeight;

		// In list mode, fields outside the grid move right by 20 px when the row selector is
		// shown. For example, ListLeft 100 gives Left 120.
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

	void set_FldRect(int PropType, Rect r)
{
	if (PropType == 0)
		{
		ListLeft = r.Left;
		ListTop = r.Top;
		ListWidth = r.Width;
		ListHeight = r.Height;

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

public boolean IsPresent()
{
	return IsPresent(true);
}

	boolean IsPresent(boolean flCheckVisible)
{
	// Order matters: a hidden page or group hides the field even if the field itself is visible.
	if (Page != -1 && (Parent.bPages(Page).Flags & 2) == 0)							//Pagina non presente
		return false;

	if (Group != -1 && (Parent.bGroups(Group).Flags & 2) == 0)						//Gruppo non presente
		return false;

	if (flCheckVisible && (Flags & 2) == 0)							//Campo invisibile
		return false;

	if (Page > -1 && Parent.PanelPage != Page)
		return false;

	// The field must also be enabled for the current mode: bit 0x20000 in list, 0x40000 in form.
	// If neither bit is set, the field is not present.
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

	void SetRect(int PropType, Rect r, int hr, int vr)
{
	set_FldRect(PropType, r);

	// PropType is an index into these two-slot arrays, so only 0 (list) and 1 (form) are valid.
	HResMode[PropType] = hr;
	VResMode[PropType] = vr;

	if (PropType == 0)
		{
		RD3Change(24);
		RD3Change(25);
		// The caller's Rect object itself is kept as the design rect.
		DesignListRect = r;
		}

	if (PropType == 1)
		{
		RD3Change(36);
		RD3Change(37);
		DesignFormRect = r;
		}
}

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

	void SetVisualStyle(int NewValue)
{
	// A bound field being validated gets a per-row style, and the field-wide style is left
	// unchanged.
	if (Parent.ValidatingRow != -1 && IdxPanel != -1)
		Values[Parent.ValidatingRow].VisualStyle = NewValue;
	else
		{
		// An unchanged style returns early, so no change is sent.
		if (VisualStyle == NewValue)
			return;

		// Style 0 counts as control type 1.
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

	void SetDynFlags(int vFlags, int Mask)
{
	// Both branches index Values by ValidatingRow, so a row must be under validation. Mask bit 2
	// selects visibility and bit 1 selects enabled.
	if ((Mask & 2) > 0)
		{
		Values[Parent.ValidatingRow].Visible = (vFlags & 2) != 0 ? (byte)1 : 0;

		// Presence is checked while ignoring the field's own visible flag, so a redraw is
		// requested whenever the field could show.
		if (IsPresent(false))
			Parent.set_RD(true);
		}
	if ((Mask & 1) > 0)
		Values[Parent.ValidatingRow].Enabled = (vFlags & 1) != 0 ? (byte)1 : 0;
}

public int GetDynFlags()
{
	int i = Flags;

	// Visible and enabled bits are cleared from Flags using the last per-row state. For example,
	// Flags 3 with LastVisible 0 gives 1.
	if (Values[Parent.ValidatingRow].LastVisible == 0)
		i &= ~2;

	if (Values[Parent.ValidatingRow].LastEnabled == 0)
		i &= ~1;

	return i;
}

	void AddVLItem(IDVariant Value, String Name, String Description, String Image, int VisIdx)
{
	PVLItem v = new PVLItem();

	v.Name = Name;
	v.Description = Description;
	v.Image = Image;
	v.Value = Value;
	v.VisIdx = VisIdx;

	// Items keep insertion order, and duplicates are not checked.
	ValueList.add(v);
}

	private boolean IsVertHeader(int PanelMode)
{
	if (PanelMode == 0)
		return (Flags & 0x200000) != 0;
	else
		return (Flags & 0x400000) != 0;
}

	private boolean IsHeaderHidden(int PanelMode)
{
	if (PanelMode == 0)
		return (Flags & 0x80000) != 0;
	else
		return (Flags & 0x100000) != 0;
}

	Rect GetHeaderRect(int PanelMode)
{
	Rect r = new Rect();

	// A grid column's header sits on the panel's header row and follows horizontal scrolling
	// through LeftOffs.
	if (PanelMode == 0 && (Flags & 0x10000) != 0)
		{
		r.Left = ListLeft - Parent.LeftOffs;
		r.Top = Parent.ListTop;
		r.Width = ListWidth;
		r.Height = Parent.HeaderSize;
		return r;
		}

	// With the header hidden, an empty Rect is returned.
	if (!IsHeaderHidden(PanelMode))
		{
		r = FldRect(PanelMode);

		// A vertical header sits above the value and takes its height; otherwise it sits to the
		// left and takes its width.
		if (IsVertHeader(PanelMode))
			r.Height = HeaderSize[PanelMode];
		else
			r.Width = HeaderSize[PanelMode];
		}

	return r;
}

	Rect GetValueRect(int PanelMode, int nRow)
{
	Rect r = FldRect(PanelMode);

	if (PanelMode == 0 && (Flags & 0x10000) != 0)
		{
		// Grid rows are stacked by row height plus row offset. For example, nRow 2, MaxHRow 20 and
		// OffsetRow 2 move Top down by 44.
		r.Top += nRow * (Parent.MaxHRow + Parent.OffsetRow());
		r.Left -= Parent.LeftOffs;
		return r;
		}

	// The value area gives up the header size plus a 4 px gap. For example, Height 60 with
	// HeaderSize 20 becomes Height 36 with Top moved down by 24.
	if (!IsHeaderHidden(PanelMode))
		if (IsVertHeader(PanelMode))
			{
			r.Height = r.Height - HeaderSize[PanelMode] - 4;
			r.Top = r.Top + HeaderSize[PanelMode] + 4;
			}
		else
			{
			r.Width = r.Width - HeaderSize[PanelMode] - 4;
			r.Left = r.Left + HeaderSize[PanelMode] + 4;
			}

	return r;
}

	void Render(WebEntryPoint w, WebForm pForm, int nRow, int AttR)
{	
	// IdxPanel -1 marks a non-data field, which is drawn as static text, and only for row 0.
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

	if (CmdIdx > 0 && AttR == 0)
		{
		int fk = w.CmdObj.CmdLin[CmdIdx].FKNum;

		if (w.UseRD && fk > 0)
			{
			// The script tags are left out when RDStatus is 2.
			if (w.RDStatus != 2)
				w.Out.print("<script>if (!StdFKInit) InitStdFK();");

			// This registers the function key so that it maps to this field's element id on row 0.
			w.Out.print("window.parent.frames['Main'].CstFK[" + fk + "]='A" + Parent.FrIndex + "C" + Index + "R0';");

			if (w.RDStatus != 2)
				w.Out.print("</script>");
			}
		}
}

	void RenderForm(WebEntryPoint w, WebForm pForm, int nRow, boolean onlyhdr)
{
	Rect r;
	int c, cgrad;
	int vsi = GetVisualStyle(nRow);

	boolean multirow;

	// A multi-row field may wrap its header; a single-row field gets nowrap.
	if (Parent.PanelMode == 0)
		multirow = ListNumRow > 1;
	else
		multirow = FormNumRow > 1;

	if (!IsHeaderHidden(Parent.PanelMode))
		{
		r = GetHeaderRect(Parent.PanelMode);

		//Sempre render come div

		w.WriteStr("<div id=\"F" + Parent.FrIndex + "H" + Index + "\" style=\"" + Parent.VS.GetWebRect(vsi, Parent.PanelMode == 1 ? 4 : 2, r, 0, w.BrowserClass) + ";" + HdrFormStyle(nRow));
		c = Parent.VS.Color(vsi, 17);
		cgrad = Parent.VS.GradCol(vsi, 17);

		// A gradient is used only when a gradient colour is set and BrowserClass is not 2.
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

		if (!w.ParamsObj().ShowFieldImageInValue && Image.length() > 0)
			w.WriteStr(";background-image:url(images/" + Image + ")");

		w.WriteStr(";" + GetHeaderAlignStyle(vsi));
		if (!multirow)
			w.WriteStr(";white-space:nowrap");
		w.WriteStr(HandleNNStyle());
		w.WriteStr("\" class=VSH" + vsi);
		w.WriteStr(" title=\"" + Glb.HTMLEncode(Tooltip) + "\"");
		w.WriteStr(">");

		if (Parent.PanelMode == 0)
			w.WriteStr(Glb.HTMLEncode(AbbrHeaderList, false, true));
		else
			w.WriteStr(Glb.HTMLEncode(AbbrHeaderForm, false, true));

		GetBlobCaption(w, r, nRow);
		w.WriteStr("</div>");
		}

	// onlyhdr skips drawing the value.
	if (!onlyhdr)
		{
		r = GetValueRect(Parent.PanelMode, 0);
		RenderValue(w, nRow, Parent.PanelMode == 1, r);
		}
}

}
