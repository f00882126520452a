package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.Rect;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.IDDocument;
import com.melretor.idre.CIDREObj;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The panel keeps its own page, layout, list position and query-mode state. Most setters call
 * RD3Change with a property index only when the value really changes.
 */
final public class IDPanel extends WebFrame implements Serializable
{
	int iStatus = 0;
	public int Enabled = 1;
	public int Flags = 0;
	public int DesignFlags = -1;
	public int RoleFlags = -1;
	public int PanelMode = -1; // form (1), row/list (0)
	public int NumRows = 0; // number of access rows for the current
							// panel
	public int MaxHRow = 0;
	public int PanelPage = 0;
	public int HeaderSize = 0;
	public boolean ShowToolbar = true;
	public boolean ShowStatusbar = true;
	public boolean ShowRowSelector = true;
	public int DynamicRows = 0;
	public boolean DynamicHeight = false;
	public static final int EM_MSGBOX = 0;
	public static final int EM_MESSAGE = 1;
	public static final int EM_FIELD = 2;
	public static final int EM_NONE = 3;
	public boolean Freezed = false;
	public int InitStatus = 1;
	public int NumPagPerLine = 0;
	public boolean QBEEmpty = false;
	boolean DisableNotification = false;
	boolean DisableChangeRow = false;

	public static final int RT_LEFT = 0;
	public static final int RT_TOP = 1;
	public static final int RT_WIDTH = 2;
	public static final int RT_HEIGHT = 3;
	public int ListLeft = 0;
	public int ListTop = 0;
	public int ListWidth = 0;
	public int ListHeight = 0;
	int OriginalListHeight = 0;
	int OriginalBoundHeight = 0;
	int LastDynRows = 0;
	int OrgDynRows = 0;
	public int AttR = 0; //active row
	int ListP = 1;
	int ListR = 0;
	/**
	 * -1 means no dynamic row count has been saved. set_Layout restores it only when it is not -1.
	 */
	int ListDyn = -1;
	int VListResizeMode = 0;
	int HListResizeMode = 0;
	int LastColumnStretched = 0;
	int LastResizeWidth = 0;
	int LastResizeHeight = 0;

	int LastDeltaY = 0;
	int iVisualStyle = 0;
	PField[] Fields;
	PPage[] Pages;
	PGroup[] Groups;
	PQuery[] Queries;
	PField[] MasterFields;
	PField[] PresentFields;
	ArrayList SortingList = new ArrayList();
	String[] RowErrors;
	boolean[] RDRowSel = new boolean[0];
	public int ValidatingRow = -1;
	String IndText = "";
	String MasterRowName = "";
	int InfoPriority = 0;

	Rect BoundRect;

	boolean AutoSaveSamFl = false;
	boolean NeedAutoSave = false;
	int EnabledCommands = -1;
	int ExtendedEnabledCommands = -1;
	public boolean FinalUpdate = false;
	public int EditUpdErrorMode;
	public int EditInsErrorMode;
	public int FinalUpdErrorMode;
	public int FinalInsErrorMode;
	public boolean ConfirmDelete = true;
	public boolean HighlightDelete = true;
	int iFixedCols = 0;
	int LeftOffs = 0;
	int LastLeftOffs = 0;

	IMDBObj IMDB;
	int MstTblIndex = 0;
	int mMstTblIndex = 0;
	boolean MasterDocMod;

	IDDocument LastExtDoc = null;
	DOMDObj LastExtSchema = null;
	public boolean UseIMDB;
	public VisAttrList VS;

	CIDREObj MyBook = null;

	IDDocument LastMasterDocument = null;
	public int MasterPanelIdx = 0;

	public String MasterPanelCode = null;

	public int iDetailCollection = -1;
	boolean WasHidden = false;
	public int RDRow = -1;
	int RDStatus = 0;
	boolean RDScrollbar = false;
	boolean RDScrolltips = false;
	boolean MustUpdateScrollTip = false;
	StringBuffer ScrollTip = new StringBuffer();
	int ScrollPos = -1;
	public int ScrollTipRate = -1;
	public String QBETip = "";
	public String QBETipText = "";
	int[] iRowUpdateCount;
	public IDVariant ExportLabel = new IDVariant();
	boolean iEnableInsertWhenLocked = false;
	public boolean RefreshOnSort = false;
	int MaxRowsOrg = 0;
	boolean iEnableMultipleSel;
	boolean iShowMultipleSel;
	boolean iActiveMultipleSel;
	boolean[] SelectedRows;
	boolean iSelectAllOnlyVisible;

	public int[] FormTabOrder;

	public int[] ListTabOrder;

	public PField FirstListFld = null;
	public PField LastListFld = null;
	public boolean ActivateRightClick = false;
	public ArrayList GroupingList = new ArrayList();
	public boolean iEnabledGrouping = false;
	public boolean iShowGroups = false;
	public PListGroup GroupRoot;
	public boolean SendPositions = false;
	public boolean ForceSendPosition = false;
	public boolean DisableLookups = false;
	// RD3 stuff..
	private boolean RD3Changed = false;
	private BitArray RD3PropChg = new BitArray(58);
	protected BitArray RD3ListCache = null, RD3FormCache = null;
	protected int[] RD3UpdateCount = null;
	public int RowSelectEventDef = 7;
	public int ScrollEventDef = 7;
	public int ToolbarEventDef = 7;
	public int PageClickEventDef = 7;
	public int MultiSelEventDef = 3;
	public int FocusEventDef = 1;
	public int TextSelectionEventDef = 3;
	public int MouseOverEventDef = 1;

	public String ChangeLayoutAnimationDef = null;
	public String QBETipAnimationDef = null;

	public boolean RD3Validate = false;
	private boolean RD3ChangeSel = false;
	private boolean RD3SendChange = false;
	private boolean RD3Sendmulti = false;
	private boolean RD3ChangeListVis = false;
	private int BlockingCommands = 213204;
	protected boolean ReorderColumn = false;
	protected boolean ResizeColumn = false;
	public boolean TooltipOnEachRow;
	public boolean ResOnlyVisFlds = false;
	public int iVisualFlags = 0;
	public int iLoadingPolicy = 1;
	/**
	If true, "Pull to Refresh" action is supported for this panel.
	 */
	public boolean iPullToRefresh = true;
	public boolean iSearchInContent = true;
	/**
	QBE mode: 0 = standard, -1 = list header, -2 = list row.
	 */
	public int iUseListQBE = 0;
	public int iSearchBoxMobileFld = -1;
	public boolean FluidPanel = false;
	public int DesignListHeight = -100;

	public boolean AllowMasterPanelNav = true;

	/**
	 * Defaults come from the application parameters. Turning on list QBE forces QBEEmpty off. A
	 * lockable panel opened with a non-zero OpenAs starts unlocked, except on mobile.
	 */
	public IDPanel(WebEntryPoint entry, WebForm parent, int idx, String code)
	{
		super(parent);
		MainFrm = entry;
		Parent = parent;
		FrIndex = idx;
		Code = code;
		EditUpdErrorMode = entry.ParamsObj().EditUpdErrorMode;
		EditInsErrorMode = entry.ParamsObj().EditInsErrorMode;
		FinalUpdErrorMode = entry.ParamsObj().FinalUpdErrorMode;
		FinalInsErrorMode = entry.ParamsObj().FinalInsErrorMode;
		EnabledCommands = entry.ParamsObj().PanelCommandMask;
		ExtendedEnabledCommands = entry.ParamsObj().PanelExtendedCommandMask;
		iEnableMultipleSel = entry.ParamsObj().EnablePanelMultiSelection;
		iShowMultipleSel = entry.ParamsObj().ShowPanelMultiSelection;
		iActiveMultipleSel = entry.ParamsObj().ActivePanelMultiSelection;
		iSelectAllOnlyVisible = entry.ParamsObj().SelectAllOnlyVisible;
		ConfirmDelete = entry.ParamsObj().PanelConfirmDelete;
		QBEEmpty = entry.ParamsObj().PanelQBEEmpty;
		HighlightDelete = entry.ParamsObj().PanelHighlightDelete;
		TooltipOnEachRow = entry.ParamsObj().TooltipOnEachRow;
		iEnableInsertWhenLocked = entry.ParamsObj().PanelEnableInsertWhenLocked;
		iLoadingPolicy = entry.ParamsObj().LoadingPolicy;
		iPullToRefresh = entry.ParamsObj().PullToRefresh;
		RefreshOnSort = entry.ParamsObj().PanelRefreshOnSort;
		iUseListQBE = entry.ParamsObj().PanelListQBE;
		//if QBE in list is active
		if (iUseListQBE != 0)
			QBEEmpty = false;
		set_FluidList(entry.ParamsObj().PanelsRowHeightResize);
		if (parent.OpenAs != 0 && Lockable && !MainFrm.IsMobile())
			iLocked = false;
		AllowMasterPanelNav = entry.ParamsObj().AllowMasterPanelNav;
	}

	@Override
	public WebFrame SearchObject(String iCode)
	{
		// iCode must not be null. A match on either the code or the guid returns this panel.
		if (iCode.equals(Code) || iGuid != null && iGuid.equals(iCode))
			return (this);
		else
			return (null);
	}

	public void set_ShowInfoMessages(boolean value)
	{
		// Turning messages off also clears the message currently shown.
		if (ShowInfoMessages && !value)
			SetInfoMessage("");
		ShowInfoMessages = value;
		RD3Change(38);
	}

	public int Page()
	{
		return (PanelPage);
	}

	public void set_Page(int NewValue)
	{
		IDVariant Cancel = new IDVariant();
		// OnChangePage fires only when the page differs. Requesting the current page skips the
		// event but still recalculates layout and input.
		if (PanelPage != NewValue)
		{
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 61, "IDPanel.OnChangePage",
					"Panel " + GetDTTCaption() + ": active page changing to " + Pages[NewValue].Header + "; fire OnChangePage event");
			Parent.OnChangePage(this, new IDVariant(NewValue), Cancel);
		}
		if (Cancel.isFalse())
		{
			// The redraw flag is set only on a real page change.
			if (PanelPage != NewValue)
				set_RD(true);
			PanelPage = NewValue;
			RD3Change(4);
			CalcLayout();
			SetInput();
		}
		else
		{
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 75, "IDPanel.OnChangePage", "Panel " + GetDTTCaption() + ": page changing canceled");
		}
	}

	public void set_LoadingPolicy(int NewValue)
	{
		if (iLoadingPolicy != NewValue)
		{
			iLoadingPolicy = NewValue;
			RD3Change(53);
		}
	}

	public int LoadingPolicy()
	{
		return (iLoadingPolicy);
	}

	public void set_PullToRefresh(boolean NewValue)
	{
		if (iPullToRefresh != NewValue)
		{
			iPullToRefresh = NewValue;
			RD3Change(54);
		}
	}

	public boolean PullToRefresh()
	{
		return (iPullToRefresh);
	}

	public void set_SearchInContent(boolean NewValue)
	{
		// Unlike the other setters, this one records no RD3 change.
		if (iSearchInContent != NewValue)
		{
			iSearchInContent = NewValue;
		}
	}

	public boolean SearchInContent()
	{
		return (iSearchInContent);
	}

	public void set_UseListQBE(int NewValue)
	{
		int old = iUseListQBE;
		if (iUseListQBE != NewValue)
		{
			iUseListQBE = NewValue;
			RD3Change(56);
			// Only entering or leaving row mode (-2) recalculates the layout. Switching between
			// standard and header mode does not.
			if (old == -2 || NewValue == -2)
				CalcLayout();
		}
	}

	public int UseListQBE()
	{
		return (iUseListQBE);
	}

	public boolean UseListQBEEnabled()
	{
		// Mobile clients other than Ionic never get list QBE. Elsewhere it also needs Flags bit
		// 0x1000000.
		if (MainFrm.IsMobile() && !MainFrm.IsIonic())
			return false;
		return ((iUseListQBE != 0) && ((Flags & 0x1000000) > 0));
	}

	public boolean UseListQBEHeader()
	{
		return ((iUseListQBE == -1) && ((Flags & 0x1000000) > 0));
	}

	public boolean UseListQBERow()
	{
		return ((iUseListQBE == -2) && ((Flags & 0x1000000) > 0));
	}

	public int Layout()
	{
		return (PanelMode);
	}

	public void set_Layout(int NewValue)
	{
		IDVariant Cancel = new IDVariant();
		// A layout not defined at design time is rejected: list needs Flags bit 0x80000, form
		// needs bit 0x40000.
		if (NewValue == 0 && (Flags & 0x80000) == 0 || NewValue == 1 && (Flags & 0x40000) == 0)
		{
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(2, iGuid, 70, "IDPanel.Layout", "Panel " + GetDTTCaption() + ": can't change layout to "
						+ (NewValue == 1 ? "Form" : "List") + " because it has not been defined at design time");
			return;
		}
		// The change event fires only in status 1 or 2. In status 3 the change is only recorded
		// for RD3, and PanelMode stays the same.
		if ((iStatus == 2 || iStatus == 1) && PanelMode != NewValue)
		{
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 62, "IDPanel.OnChangeLayout",
					"Panel " + GetDTTCaption() + ": changing layout; fire OnChangeLayout event");
			Parent.OnChangeLayout(this, new IDVariant(NewValue), Cancel);
			if (Cancel.isFalse())
			{
				int ap;
				// save active record
				if (PanelMode == 0 && (iStatus == 2))
				{
					ListP = Queries[0].ActualPosition;
					ListR = AttR;
					ListDyn = DynamicRows;
					if (AttR > 0 || IsPanelFixActiveRowWhenScrolled() && AttR != 0)
					{
						// AttR is cleared before scrolling by its old value. The query position
						// then moves by that offset, and AttR ends at 0.
						int newAttR = AttR;
						AttR = 0;
						ScrollRecBy(newAttR, MainFrm);
					}
					AttR = 0;
					RD3Change(23);
				}
				PanelMode = NewValue;
				UpdateDynRows(-1);
				CalcLayout();
				RD3Change(0);
				ap = Queries[0].GetAttRecNumber();
				// On mobile, Bootstrap or fluid panels, going back to list restores the saved list
				// position instead of the form's record.
				if ((MainFrm.IsMobile() || MainFrm.IsBootstrap() || IsFluidPanel()) && NewValue == 0)
				{
					ap = ListP;
					AttR = ListR;
					if (ListDyn != -1)
						SetDynRows(ListDyn, DynamicHeight);
				}
				// restore active record
				if (PanelMode == 0 && iStatus == 2)
				{
					// This clamps the active record into the visible rows. Example: ListP=10,
					// NumRows=5, ap=17 gives AttR=4 and ap=13; ap=12 gives AttR=2 and ap=10.
					if (ap - ListP >= NumRows)
					{
						AttR = NumRows - 1;
						ap = ap - AttR;
					}
					else if (ap - ListP < 0)
					{
						AttR = 0;
					}
					else if (!MainFrm.IsMobile() && !MainFrm.IsBootstrap()&& !IsFluidPanel())
					{
						AttR = ap - ListP;
						ap = ListP;
					}
					// The position never goes past the last record. If it would, it is clamped
					// there and AttR returns to 0.
					if (ap > Queries[0].RecordCount())
					{
						ap = Queries[0].RecordCount();
						AttR = 0;
					}
					RD3Change(23);
				}
				Queries[0].ScrollTo(ap);
				UpdateDynRows(Queries[0].RecordCount());
				if (iStatus == 2)
				{
					Parent.ClearMessages(this, null, -1);
					for (int i = 0; i < Fields.length; i++)
						Parent.ClearMessages(Fields[i], null, -1);
					int old = Queries[0].RecordCount();
					Queries[0].FillPanel(MainFrm);
					// The record-count change is signalled only when refilling actually altered
					// the count.
					if (Queries[0].RecordCount() != old)
						RD3Change(32);
				}
				if (MustUpdateScrollTip)
					RefreshScrollTips();
				ReValidate();
				if (HasFocus())
					Parent.FocusPriority = 0;
				SetInput(-1, FocusedColumn(), 1, true);
				set_RD(true);
			}
			else
			{
				if (MainFrm != null)
					MainFrm.DTTObj.AddMsg(3, iGuid, 76, "IDPanel.OnChangeLayout",
						"Panel " + GetDTTCaption() + ": layout change canceled");
			}
		}
		else if (iStatus == 3 && PanelMode != NewValue)
		{
			RD3Change(31);
			RD3Change(23);
		}
	}

	/*
	 * Refresh the lookup buffer (note if both classname and tablename are null, all buffers are refreshed)
	 */
	public void RefreshLookup()
	{
		RefreshLookup(null, null);
	}

	public void RefreshLookup(String ClassName, String TableName)
	{
		if (DisableLookups)
			return;
		// Passing null for both names refreshes every lookup buffer.
		if (TableName == null && ClassName == null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 189, "IDPanel.RefreshLookup",
				"Panel " + GetDTTCaption() + ": refreshing all lookups");
		else
		{
			if (ClassName != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 189, "IDPanel.RefreshLookup",
					"Panel " + GetDTTCaption() + ": refreshing " + ClassName + " class lookups");
			if (TableName != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 189, "IDPanel.RefreshLookup",
					"Panel " + GetDTTCaption() + ": refreshing " + TableName + " table lookups");
		}
		// Index 0 is the panel's own query, so lookup queries start at 1. Class and table names
		// are both compared, ignoring case, with MstTableName.
		for (int i = 1; i < Queries.length; i++)
		{
			boolean ClearLook = false;
			if (ClassName == null && TableName == null)
				ClearLook = true;
			else if (ClassName != null && Queries[i].MstTableName != null && ClassName.compareToIgnoreCase(Queries[i].MstTableName) == 0)
				ClearLook = true;
			else if (TableName != null && Queries[i].MstTableName != null && TableName.compareToIgnoreCase(Queries[i].MstTableName) == 0)
				ClearLook = true;
			if (ClearLook)
				Queries[i].ClearLookupBuffer();
		}
		// The main query always updates its lookups, even when no buffer was cleared.
		Queries[0].DoUpdateLookups(-1, MainFrm);
	}

	public void RefreshDynProp()
	{
		ReValidate();
		if (MainFrm.ParamsObj().UseRD3)
		{
			int listLength = 1;
			// In status 1 the caches hold one bit. Otherwise they cover every record plus the
			// visible rows: 100 records and 10 rows give 110 bits.
			if (Status() != 1)
				listLength = Queries[0].RecordCount() + NumRows;
			RD3ListCache = new BitArray(listLength);
			RD3FormCache = new BitArray(listLength);
		}
	}

	public boolean PanelCommand(int CmdIdx)
	{
		// Shorthand with command type 0 and false as the third argument.
		return PanelCommand(CmdIdx, 0, false);
	}

	public boolean PanelCommand(int CmdIdx, int CmdType)
	{
		return PanelCommand(CmdIdx, CmdType, false);
	}

}
