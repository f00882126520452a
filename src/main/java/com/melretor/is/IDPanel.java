package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.Rect;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.IDDocument;
import com.melretor.idre.CIDREObj;
import java.io.Serializable;
import java.util.ArrayList;
import com.melretor.IDCachedRowSet;
import com.melretor.doc.IDCollection;
import com.melretor.IDConnection;
import com.melretor.doc.DOMDProp;
import java.util.LinkedList;
import java.util.ListIterator;
import javax.servlet.http.HttpServletRequest;
import com.melretor.IDL;
import com.melretor.doc.DOError;
import com.melretor.idre.CDSEDO;
import com.melretor.idre.CReport;
import com.melretor.doc.DOMDColl;
import com.melretor.StringTokenizer;
import com.melretor.GUID;
import com.melretor.doc.MDOInit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import com.melretor.XMLNode;
import com.melretor.IDPreparedStatement;
import com.melretor.XMLDoc;
import com.melretor.VBFiles;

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

	/**
	 * Returns false when the command is cancelled or refused, and true once it has been
	 * dispatched. The OnPanelCommand handler runs before any check, so it can cancel every
	 * command.
	 */
	public boolean PanelCommand(int CmdIdx, int CmdType, boolean flUser) {
		IDVariant Cancel = new IDVariant();

		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(
					3,
					iGuid,
					63,
					"IDPanel.OnPanelCommand",
					"Panel " + GetDTTCaption() + ": received command " + DecodeCommand(CmdIdx) + "; fire OnPanelCommand event" + (flUser ? " (USER operation)" : ""));
		
		Parent.OnPanelCommand(this, new IDVariant(CmdIdx), Cancel, new IDVariant(flUser));

		if (Cancel.isTrue()) {
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 77,
						"IDPanel.OnPanelCommand", "Panel " + GetDTTCaption()
								+ ": command canceled");
			return false;
		}
		
		// Navigation is blocked while the master document has changes
		if (CmdIdx == 1073741824 && !AllowMasterPanelNav && Queries[0] != null && Queries[0].IsDO && Queries[0].IsMasterDO) {
			boolean isdomod = false;
			
			// The collection's modified flag takes precedence. The single document is only checked
			// when there is no collection.
			if (Queries[0].IDColl != null)
				isdomod = Queries[0].IDColl.IsModified();
			else
			{
				IDDocument Doc = GetDocument();
				
				if (Doc != null)
					isdomod = Doc.IsModified();
			}
			
			if (isdomod) {
				if (MainFrm != null)
					MainFrm.DTTObj.AddMsg(2, iGuid, 77,
							"IDPanel.OnPanelCommand", "Panel " + GetDTTCaption()
									+ ": can't navigate (master document has changed and AllowMasterPanelNav parameter is false)");
				return false;
			}
		}

		switch (CmdIdx) {
		
		case 1:
			// Toggles between list (0) and form (1) layout.
			set_Layout(PanelMode == 0 ? 1 : 0);
			SendPositions = true;
			break;

		case 2:
			// QBE status cannot be entered while list QBE is active.
			if (UseListQBEEnabled()) {
				if (MainFrm != null)
					MainFrm.DTTObj.AddMsg(2, iGuid, 78,
							"IDPanel.PanelCommand", "Panel " + GetDTTCaption()
									+ ": can't go into QBE status beacause listQBE <> NO");
				return false;
			}
			if (this.Queries[0].IsDO && Queries[0].IsMasterDO && Queries[0].DocTempl == null)
				SetDocumentClass(0, Queries[0].MstTableName);

			// Restores the original max rows before entering QBE.
			if (MaxRowsOrg > 0)
				SetMaxRows(MaxRowsOrg);

			EnterQBE();
			SetInput();
			
			SendPositions = true;
			break;

		case 4:
			FindData(MainFrm, false, false);
			SetInput();
			SendPositions = true;

			break;

		case 8:
			GoInsertRecord(MainFrm);
			SendPositions = true;
			break;

		case 16:
			if (EnableMultipleSel() && ShowMultipleSel())
				MultipleDelete(MainFrm);
			else
				DeleteRecord(MainFrm);

			SendPositions = false;

			if (GroupingEnabled() && ShowGroups() && GroupRoot != null && Status() != 1)
				RefreshGrouping(false);

			break;

		case 32:
			// Captured before CancelUpdate, which may discard the inserted state this test relies
			// on.
			boolean wasinserting = IsNewRow(AttR);
			if (!wasinserting && Queries[0].IsDO){
				IDDocument d = GetDocument(AttR);
				if (d != null)
					wasinserting = d.Inserted();
			}
			
			CancelUpdate(MainFrm);
			
			if (iLockable() && MainFrm.IsMobile() && (Status() == 2)) {
				set_Locked(true);
				
				// A cancelled insert on mobile also returns to list layout when flag 0x10000 is
				// set.
				if (wasinserting && (Flags & 0x10000) != 0)
					set_Layout(0);
			}
			
			SendPositions = false;
			break;

		case 64:
			RefreshQuery(MainFrm);
			
			if (GroupingEnabled() && ShowGroups() && GroupRoot != null && Status() != 1)
				RefreshGrouping(false);

			SendPositions = false;
			break;

		case 128:
			UpdateRecords(MainFrm);

			if (iLockable() && MainFrm.IsMobile() && (Status() == 2)) {
				set_Locked(true);
			}

			SendPositions = false;
			break;

		case 256:
			if (EnableMultipleSel() && ShowMultipleSel()) {
				int numSelectedRows = 0;
				if (!IsDO()) {
					for (int r = 0; r < SelectedRows.length; r++)
						numSelectedRows += SelectedRows[r] ? 1 : 0;
				} else {
					// count the selected documents
					IDCollection c = Queries[0].IDColl;
					if (c != null) {
						// UI mode is switched on only while walking the collection and is switched
						// off again afterwards.
						c.set_UIMode(true);
						c.MoveFirst();
						while (c.GetAt() != null) {
							IDDocument d = c.GetAt();
							numSelectedRows += (d.Selected() ? 1 : 0);
							c.MoveNext();
						}
						c.set_UIMode(false);
					}
				}

				// With RD3 and no row selected, nothing is duplicated.
				if (numSelectedRows == 0 && MainFrm.ParamsObj().UseRD3) {
					SendPositions = true;
					break;
				}

				MultipleDuplicate(MainFrm);
			} else
				DuplicateRecord(MainFrm);

			SendPositions = true;
			break;

		case 16384:
			PrintBook(MainFrm);
			SendPositions = false;
			break;

		case 32768:
			this.HandleGrouping();
			break;

		case 65536:
			this.OpenAttachmentForm();
			SendPositions = false;
			break;

		case 131072: {
			if (EnableMultipleSel() && ShowMultipleSel()) {
				int numSelectedRows = 0;
				if (!IsDO()) {
					for (int r = 0; r < SelectedRows.length; r++)
						numSelectedRows += SelectedRows[r] ? 1 : 0;
				} else {
					// count the selected documents
					IDCollection c = Queries[0].IDColl;
					if (c != null) {
						c.set_UIMode(true);
						c.MoveFirst();
						while (c.GetAt() != null) {
							IDDocument d = c.GetAt();
							numSelectedRows += (d.Selected() ? 1 : 0);
							c.MoveNext();
						}
						c.set_UIMode(false);
					}
				}
				// With RD3 and no row selected, nothing is exported.
				if (numSelectedRows == 0 && MainFrm.ParamsObj().UseRD3) {
					SendPositions = false;
					break;
				}
			}
			ExportData();
			SendPositions = false;
		}
			break;

		case 1073741824:
		
			switch (CmdType) {		
			
			case 0:
				ScrollRecTo(0, MainFrm);

				SetInput(0, FocusedColumn(), 1, false);
				SendPositions = true;
				break;

			case 1:
				// In form layout, scrolls to the last record. In list layout, puts it on the last
				// row: 50 records and NumRows 10 gives ScrollRecTo(41), showing 41..50.
				if (PanelMode == 1)
					ScrollRecTo(Queries[0].RecordCount(), MainFrm);
				else {
					ScrollRecTo(Queries[0].RecordCount() - NumRows + 1, MainFrm);
					SetInput(NumRows - 1, FocusedColumn(), 1, false);
				}


				SendPositions = true;
				
				LoadMoreRows();
				break;

			case 2:
				// The page step keeps one row of overlap: NumRows 10 moves 9, NumRows 1 moves 1.
				int mn = NumRows - (NumRows > 1 ? 1 : 0);

				int ap = Queries[0].ActualPosition;
				int nr = Queries[0].RecordCount();
				
				// Clamps to the last page. ap 35, mn 9, NumRows 10, nr 50 gives 54 > 50, so it
				// scrolls to 41.
				if (ap + mn + NumRows > nr) {
					ScrollRecTo(nr - NumRows + 1, MainFrm);
					if (PanelMode == 0 && AttR != (NumRows - 1) && ap > nr - NumRows)
						SetInput(NumRows - 1, FocusedColumn(), 1, false);
				} else {
					if (mn > 0)
						ScrollRecBy(mn, MainFrm);
				}
				
				// Keep the selected row inside the visible rows
				if (IsPanelFixActiveRowWhenScrolled() && PanelMode == 0 && (AttR < 0))
					set_SelectedRow(0);
				else if (IsPanelFixActiveRowWhenScrolled() && PanelMode == 0 && (AttR >= NumRows))
					set_SelectedRow(NumRows - 1);
				
				SendPositions = true;
				
				// Loads more rows once the visible window reaches the end of the loaded records.
				if (Queries[0].ActualPosition + NumRows >= Queries[0].RecordCount())
					LoadMoreRows();

				break;

			case 3:
				mn = NumRows - (NumRows > 1 ? 1 : 0);
				ap = Queries[0].ActualPosition;
				ScrollRecBy(-mn, MainFrm);
				// ap 1 means the panel was already on the first page, so input moves to row 0
				// instead.
				if (PanelMode == 0 && AttR > 0 && ap == 1)
					SetInput(0, FocusedColumn(), 1, false);

				// Keep the selected row inside the visible rows
				if (IsPanelFixActiveRowWhenScrolled() && PanelMode == 0 && (AttR < 0))
					set_SelectedRow(0);
				else if (IsPanelFixActiveRowWhenScrolled() && PanelMode == 0 && (AttR >= NumRows))
					set_SelectedRow(NumRows - 1);
				
				SendPositions = true;
				
				break;
			}

			break;
		}
			
		return true;
	}

	public void SetInput(){
		SetInput(-1, -1, 1, true, false);
	}
	
	public void SetInput(int NewRow, int NewCol, int Prio) {
		SetInput(NewRow, NewCol, Prio, true, false);
	}
	
	public void SetInput(int NewRow, int NewCol, int Prio, boolean FlSkipDisabled) {
		SetInput(NewRow, NewCol, Prio, FlSkipDisabled, false);
	}

	public void SetInput(int NewRow, int NewCol, int Prio, boolean FlSkipDisabled, boolean flForce) {

		// Priority 2 or higher can still set input on a panel that is hidden, collapsed or not
		// exposed.
		if (Prio < 2 && (!Visible || Collapsed || !Exposed())) // Cannot set Input on a hidden panel
			return;

		if (Parent == null) // No parent form
			return;

		// A higher priority wins. An equal priority wins only for the same row, unless flForce is
		// set.
		if (flForce || Prio > Parent.FocusPriority || (Prio == Parent.FocusPriority && NewRow == AttR)) {
			
			if (NewRow == -1)
				NewRow = AttR; // Default value
			
			if (NewRow < 0 || NewRow >= NumRows)
				return;
			
			// With no column given, the first field in tab order is used, and disabled fields are
			// always skipped.
			if (NewCol == -1) {
				NewCol = GetTabOrderFieldIdx(0,PanelMode);
				
				if (!FlSkipDisabled) FlSkipDisabled = true; // Also skip disabled fields, if user has not specified option
			}
				
			if (FlSkipDisabled) { // Skip over Disabled Fields
				
				int i = NewCol;
				int j = -1;
				boolean cf = false;
				for (  ; i < Fields.length; i++) {
					
					int i1 = i;
					// NewCol is already a field index. Only the following positions are mapped
					// through the advanced tab order.
					if (IsAdvTabOrderEnabled() && i != NewCol)
						i1 = GetTabOrderFieldIdx(i, PanelMode);
					
					if (Fields[i1].IsPresent() && (Fields[i1].IsEnabled(NewRow) || Fields[i1].IsEnabledButton() && PanelMode != 0 && !MainFrm.IsMobile())) {
						NewCol = i1;
						cf = true;
						break;
					}
					// Remembers the first present field with an empty value list, used as the last
					// fallback.
					if (Fields[i1].IsPresent() && Fields[i1].ValueList.size() == 0 && j == -1) // Present ReadOnly
						j = i1;
				}
				
				// just ReadOnly Editinstyle
				if (!cf)
					for (i = 0; i < Fields.length; i++) {
						int i1 = GetTabOrderFieldIdx(i, PanelMode);
						if (Fields[i1].IsPresent() && Fields[i1].IsVisible(NewRow) && Fields[i1].IsReadOnly(Fields[i1].VisualStyle, NewRow)) {
							NewCol = i;
							cf = true;
							break;
						}
					}
				
				// just ReadOnly Editstyle
				if (!cf && j > -1)
					NewCol = j;
				
			}

			Parent.FocusPriority = Prio;
			
			boolean canfocus = true;
			// is there an element in error?
			if (Prio == 1 && Prio == Parent.FocusPriority && NewRow == AttR) {
				String actel = Parent.ActiveElement;
				// ActiveElement has the form "F<frame>C<field>R<row>", e.g. "F2C5R0". Focus stays
				// on a field of this frame that shows an error. Any parsing failure leaves
				// canfocus true.
				if (actel.length() > 5 && actel.startsWith("F")) {
					int p1 = actel.indexOf("C");
					int p2 = actel.indexOf("R");
					try {
						int fridx = Integer.parseInt(actel.substring(1,p1));
						int fldidx = Integer.parseInt(actel.substring(p1+1,p2));
						int rownr = Integer.parseInt(actel.substring(p2+1));
						IDPanel p = (IDPanel)Parent.Frames[fridx].Content;
						PField fld = p.bFields(fldidx);
						PValue val = fld.bValues(rownr);
						if (val.GetErrorType() != 0 && fridx == FrIndex)
							canfocus = false;
					} catch (Exception e) {};
				}
			}
			if (canfocus)
				Parent.ActiveElement = "F"+FrIndex+"C"+NewCol+"R"+NewRow;
			set_SelectedRow(NewRow);
		}
	}

	public void UpdatePanel(WebEntryPoint w) {
		boolean modif = false;
		boolean CanAgg;
		int i;

		if (IMDB == null) {
			return;
		}

		if (Freezed) // Panel is freezed; skip update
		{
			w.DTTObj.AddMsg(3, iGuid, 71, "IDPanel.UpdatePanel", "Panel " + GetDTTCaption() + ": update not performed (the panel is freezed)");
			return;
		}

		// With flag 0x100 a hidden panel is not updated. WasHidden is passed to UpdateParam on the
		// next update.
		if ((Flags & 0x100) != 0 && (!Visible || Collapsed || !Exposed())) {
			WasHidden = true;
			w.DTTObj.AddMsg(
					3,
					iGuid,
					72,
					"IDPanel.UpdatePanel",
					"Panel " + GetDTTCaption()
							+ ": update not performed (the panel is either invisible, collapsed or not exposed)");
			return;
		}

		int n = Queries[0].RecordCount();
		// m is the record number of the active row. For example, GetAttRecNumber 11 and AttR 2
		// give 13, which lies past the last record when n is 12.
		int m = Queries[0].GetAttRecNumber() + AttR;

		// Can the master fields be updated on the selected row?
		CanAgg = (iStatus == 1);
		// Flag 0x800000 allows master fields to update a row past the end, and 0x200000 allows
		// them to update an existing row.
		CanAgg |= (m > n && (Flags & 0x800000) != 0); 
		CanAgg |= (m <= n && (Flags & 0x200000) != 0); 
		// DO Alternative
		if (!CanAgg && IsDO() && GetDocument(AttR) != null)
			CanAgg = CanAgg || (GetDocument(AttR).Inserted() && (Flags & 0x800000) != 0);
		if (CanAgg) 
		{
			if (MstTblIndex > -1 && IMDB.TblModified(MstTblIndex, 1)) {
				
				if (UseIMDB) {
				
					for (i = 0; i < MasterFields.length; i++) {
						boolean imodif = MasterFields[i].UpdateField();
						modif = modif || imodif;
					}
	
					if (modif) {
						SetRDRowSel(AttR, true);
						SetModified(w);
						FireOnChangeRow();
						// auto save
						if (Status() == 3 && (Flags & 0x2000000) != 0 && !AutoSaveSamFl) {
							// Prevents a nested auto-save while UpdateRecords runs.
							AutoSaveSamFl = true;
							if (MainFrm != null)
								MainFrm.DTTObj.AddMsg(3,	iGuid, 165, "IDPanel.SetStatus", "Panel " + GetDTTCaption() + ": Auto Saving");
							UpdateRecords(MainFrm, true); 
							AutoSaveSamFl = false;
						} else {
							ReValidate();
						}
					}
	
				}
			} 
		}
		else
			w.DTTObj.AddMsg(3, iGuid, 73, "IDPanel.UpdatePanel", "Panel " + GetDTTCaption()
							+ ": the selected row is not updateable; skipping IMDB check");

		boolean CheckLookups = true;
		
		int AttRow = 0;
		// Re-query the panel when its parameters have changed
		if ((iStatus == 1 || iStatus == 2) && UseIMDB) {

			if (Queries[0].UpdateParam(WasHidden)) {
				AttRow = Queries[0].GetAttRecNumber();

				// Remembers the position, then closes the data and finds again with the new
				// parameters.
				Queries[0].CloseData();
				RDScrollbar = true;
				
				SaveQBE(2);
				boolean wasQBEFORM = false;
				// Flag 0x10000 is cleared only for the duration of FindData and restored
				// afterwards.
				if ((Flags & 0x10000) != 0) {
					wasQBEFORM = true;
					Flags &= ~0x10000;
				}
				boolean spostato = FindData(w, false, true);
				// Lookups are not rechecked after a requery.
				CheckLookups = false;
				if (wasQBEFORM)
					Flags |= 0x10000;

				if (SortingList.size() > 0)
					EnableSorting();
				
				// If FindData did not reposition, the previous position is restored.
				if (!spostato)
					ScrollRecTo(AttRow, w);
			}
		}
		
		
		
		if (Queries[0].CollIsModified()) {
			set_Status(2);
			RD3Change(1);
			ResetRD3Cache();
			n = Queries[0].RecordCount();
			int ap = Queries[0].ActualPosition;
			Queries[0].BlobCache.clear();
			ScrollRecBy(0, MainFrm);
			// If the record count changed, scrolls back to the old position and resizes the
			// dynamic rows.
			if (Queries[0].RecordCount() != n) {
				ResetRD3Cache();
				ScrollRecTo(ap, MainFrm);
				UpdateDynRows(Queries[0].RecordCount());
			}
		} else { // Check for IDDocument (autopage / update due to another panel)
			boolean refresh = false;
			for (int r = 0; r < NumRows; r++){
				IDDocument Doc = GetDocument(r);
				if (Doc != null && Doc.UpdateCount() != RowUpdateCount(r)){
					refresh = true;
					// The caches are indexed by zero-based record number, hence the - 1.
					RD3ListCache.set(Queries[0].GetAttRecNumber() + r - 1, false);
					RD3FormCache.set(Queries[0].GetAttRecNumber() + r - 1, false);
					for (int f=0; f<Fields.length; f++)
						if (Fields[f].IsNamed)
							Fields[f].Values[r].RD3Change(0);
				}
			}
			if (refresh) {
				set_Status(2);
				RD3Change(1);
				Queries[0].BlobCache.clear();
				ScrollRecBy(0, MainFrm);
			}
		}
		
		SearchForMasterPanel();
		
		if (CheckLookups && UseIMDB) {
			// Queries[0] is skipped. One DoUpdateLookups(-1) covers all lookups, so the loop stops
			// at the first change.
			for (i = 1; i < Queries.length; i++) {
				// Update lookups if the IMDB parameters have changed
				if (Queries[i].FieldIndex == -1) {
					if (Queries[i].CheckIMDBLookupParam()) {
						Queries[0].DoUpdateLookups(-1, w);
						break;
					}
				} else if ((Fields[Queries[i].FieldIndex].Flags & 0x800000) > 0) {
	
					if (Queries[i].CheckIMDBLookupParam()) {
						Queries[0].DoUpdateLookups(-1, w);
						break;
					}
				}
			}
		}

		if (InitStatus == 1 && iStatus == 1 && (Flags & 0x10000) != 0 && PanelMode == 0 && ! MainFrm.IsMobile()) {
			set_Layout(1);
		}

		// The initial status is handled once, then reset to 1.
		if (InitStatus != 1 && iStatus == 1) {
			String StrState = "";

			switch (InitStatus) {
			case 2:
				StrState = "Find Data";
				break;
			case 3:
				StrState = "Insert";
				break;
			case 4:
				StrState = "New Row";
				break;
			case 5:
				StrState = "Set Values & Find";
				break;
			case 6:
				StrState = "Set Values & Find Always";
				break;
			}

			w.DTTObj.AddMsg(3, iGuid, 74, "IDPanel.UpdatePanel", "Panel " + GetDTTCaption()
					+ ": handling Initial Status (" + StrState + ")");

			switch (InitStatus) {
			case 2:
				FindData(MainFrm, false, false);
				
				
				if (iStatus == 2 && (Flags & 0x10000) != 0 && PanelMode == 0 && Queries[0].RecordCount() == 1 && !MainFrm.IsMobile() && !MainFrm.IsBootstrap()) 
					set_Layout(1);

				break;

			case 3:
			case 4:
				GoInsertRecord(MainFrm);
				set_Locked(false);
				break;

			case 5:
				if (HasQBE())
					FindData(MainFrm, false, false);
				break;
				
			case 6:
				FindData(MainFrm, false, false);
				SaveQBE(3);
				break;
			}

			InitStatus = 1;

			if ((MainFrm.IsMobile() || MainFrm.IsBootstrap() || IsFluidPanel()) && PanelMode == 0 && (Flags & 0x40000) > 0 && (Flags & 0x100000) > 0) {
				set_Layout(1);
			}
		}

		UpdateIndicator(false);
		UpdateAggregateFields();

		if (!IsDO()){
			boolean[] old = SelectedRows;
			// NumRows extra slots leave room for rows past the last record. Old selections are
			// copied up to the shorter length.
			SelectedRows = new boolean[Queries[0].RecordCount() + NumRows];
	  		for (i = 0; i < Math.min(old == null?0:old.length, SelectedRows.length); i++)
	  			SelectedRows[i] = old[i];
	  		
	  		// The multiple selection is resent when its size or any value changed.
	  		if (MainFrm.ParamsObj().UseRD3 && !RD3Sendmulti) {
	  			if (old == null || old.length != SelectedRows.length)
	  				RD3Sendmulti = true;
	  			else
		  			for (i = 0; i < SelectedRows.length && !RD3Sendmulti; i++)
		  				RD3Sendmulti |= SelectedRows[i] != old[i];
	  		}
		}
		
		// With list QBE, the next update runs as "Find Data". An unlimited master query is capped
		// at 10000 rows.
		if (UseListQBEEnabled() && InitStatus == 1 && iStatus == 1) {
			InitStatus = 2;
			
			if (!IsDO() && Queries[0].MaxRows == 0)
				SetMaxRows(10000);
		}
	}


	public IDCachedRowSet MasterRS() {
		return Queries[0].RS;
	}

	/**
	 * Replacing the row set resets the position and the selection. Grouping takes precedence over
	 * sorting.
	 */
	public void set_MasterRS(IDCachedRowSet NewRS) {
		Queries[0].RS = NewRS;
		UpdateDynRows(Queries[0].RecordCount());
		set_Status(2);
		ScrollRecTo(0, MainFrm);  
		SelectedRows = new boolean[Queries[0].RecordCount() + NumRows];
		Queries[0].LookupRows = null;
		if (MainFrm.ParamsObj().UseRD3)
			RD3Sendmulti = true;
		if (GroupingEnabled() && ShowGroups() && GroupingList.size() > 0)
			RefreshGrouping(true);
		else if (SortingList.size() > 0)
			EnableSorting();
		
		ResetRD3Cache();
	}

	public IDVariant GetWhereClause() {
		return new IDVariant(Queries[0].LastWhereClause);
	}

	/**
	 * Type 0 is pages, 1 is groups and 2 is fields. Any other type returns "".
	 */
	public String Header(int ObjType, int ObjIndex) {
		switch (ObjType) {
		case 0:
			return Pages[ObjIndex].Header;
		case 1:
			return Groups[ObjIndex].Header;
		case 2:
			return Fields[ObjIndex].Header;
		}
		return "";
	}

    // Sets the caption of a panel object
    public void set_Header(int ObjType, int ObjIndex, String NewValue) {
        // The comparison must run before the assignment. A field only marks its caption dirty,
        // while other objects redraw the whole panel.
        if (!Header(ObjType, ObjIndex).equals(NewValue))
            if (ObjType != 2) set_RD(true);
            else Fields[ObjIndex].RDCaption = true;
        switch (ObjType) {
            case 0 : Pages[ObjIndex].Header = NewValue;
                     Pages[ObjIndex].RD3Change(4);
                     break;
            case 1 : Groups[ObjIndex].Header = NewValue;
                     Groups[ObjIndex].RD3Change(4);
                     break;
            case 2 : Fields[ObjIndex].Header = NewValue;
                     // Setting the header also overwrites both abbreviated headers, so
                     // SetAbbrHeader must run afterwards to keep a distinct value.
                     Fields[ObjIndex].AbbrHeaderForm = NewValue;
                     Fields[ObjIndex].AbbrHeaderList = NewValue;
                     Fields[ObjIndex].RD3Change(8);
                     Fields[ObjIndex].RD3Change(28);
                     Fields[ObjIndex].RD3Change(16);
                     break;
        }
    }


    // Gets the visibility of a field
    public boolean FieldVisible(int ObjIndex, int Row) {
        return (Fields[ObjIndex].IsVisible(Row) && Fields[ObjIndex].IsPresent());
    }

    // Sets the abbreviated header of a panel object
    public void SetAbbrHeader(int ObjType, int ObjIndex, int PropType, String NewValue) {
        if (PropType == 0) {
            Fields[ObjIndex].AbbrHeaderList = NewValue;
            Fields[ObjIndex].RD3Change(16);
        } else {
            Fields[ObjIndex].AbbrHeaderForm = NewValue;
            Fields[ObjIndex].RD3Change(28);
        }
    }


    // Gets the tool-tip of a panel object
    public String ToolTip(int ObjType, int ObjIndex) {
        String ret = "";
        switch (ObjType) {
            case 0 : ret = Pages[ObjIndex].Tooltip; break;
            case 1 : ret = Groups[ObjIndex].Tooltip; break;
            // A row tooltip that is null or empty falls back to the field's tooltip.
            case 2 : if (ValidatingRow != -1 && Fields[ObjIndex].IdxPanel != -1) {
                    ret = Fields[ObjIndex].bValues(ValidatingRow).LastTooltip;
                    if (ret == null || ret.length() == 0) ret = Fields[ObjIndex].Tooltip;
                } else
                    ret = Fields[ObjIndex].Tooltip;
                break;
        }
        return ret;
    }

    // Sets the tool-tip of a panel object
    public void set_ToolTip(int ObjType, int ObjIndex, String NewValue) {
        // Compares against the effective tooltip (the row tooltip during validation). A row-level
        // write marks nothing for redraw.
        if (!ToolTip(ObjType, ObjIndex).equals(NewValue))
            if (ObjType != 2) set_RD(true);
            else if (ValidatingRow == -1 || Fields[ObjIndex].IdxPanel == -1)
                Fields[ObjIndex].RDCaption = true;
        switch (ObjType) {
            case 0 : Pages[ObjIndex].Tooltip = NewValue;
                     Pages[ObjIndex].RD3Change(5);
                     break;
            case 1 : Groups[ObjIndex].Tooltip = NewValue;
                     Groups[ObjIndex].RD3Change(5);
                     break;
            case 2 : if (ValidatingRow != -1 && Fields[ObjIndex].IdxPanel != -1)
                        Fields[ObjIndex].Values[ValidatingRow].Tooltip = NewValue;
                     else {
                        Fields[ObjIndex].Tooltip = NewValue;
                        Fields[ObjIndex].RD3Change(9);
                     }
                     break;
        }
    }


    // Gets the visual style of a panel object
    public int VisualStyle(int ObjType, int ObjIndex) {
        int ret = 0;
        switch (ObjType) {
            case -1 : ret = iVisualStyle; break;
            case 0 : ret = Pages[ObjIndex].VisualStyle; break;
            case 1 : ret = Groups[ObjIndex].VisualStyle; break;
            case 2 : if (ValidatingRow != -1 && Fields[ObjIndex].IdxPanel != -1) {
                        ret = Fields[ObjIndex].bValues(ValidatingRow).LastVisualStyle;
                        // A row style of -1 or 0 counts as unset and falls back to the field's
                        // style.
                        if (ret == -1 || ret == 0) ret = Fields[ObjIndex].VisualStyle;
                     } else ret = Fields[ObjIndex].VisualStyle;
                     break;
        }
        return ret;
    }

    // Sets the visual style of a panel object
    public void set_VisualStyle(int ObjType, int ObjIndex, int NewValue) {
        if (VisualStyle(ObjType, ObjIndex) != NewValue)
            if (ObjType != 2) set_RD(true);
            else {
                // During validation the panel is not redrawn. Only unbound fields mark their
                // caption.
                if (ValidatingRow == -1) set_RD(true);
                if (Fields[ObjIndex].IdxPanel == -1) Fields[ObjIndex].RDCaption = true;
            }
        switch (ObjType) {
            case -1 : iVisualStyle = NewValue;
                      RD3Change(26);
                      break;
            case 0 : Pages[ObjIndex].VisualStyle = NewValue;
                     Pages[ObjIndex].RD3Change(1);
                     break;
            case 1 : Groups[ObjIndex].VisualStyle = NewValue;
                     Groups[ObjIndex].RD3Change(1);
                     break;
            case 2 : Fields[ObjIndex].SetVisualStyle(NewValue);
                     break;
        }
    }

    public void SetFieldPage(int FldIndex, int Page, int Group) {
        Fields[FldIndex].Page = Page;
        Fields[FldIndex].Group = Group;
        Fields[FldIndex].RD3Change(10);
        Fields[FldIndex].RD3Change(11);
    }

    public void SetFieldQBEEnabled(int FldIndex, boolean Enabled) {
        Fields[FldIndex].QBEEnabled = Enabled;
        Fields[FldIndex].RD3Change(53);
    }

    public void SetFieldActive(int FldIndex, boolean Active) {
        SetFlags(2, FldIndex, Active ? 33554432 : 0, 33554432);
    }

    public void SetFieldSuperActive(int FldIndex, boolean SuperActive) {
        SetFlags(2, FldIndex, SuperActive ? 67108864 : 0, 67108864);
    }

    public void SetFieldSort(int FldIndex, int SortIdx) {
        Fields[FldIndex].SortFld = SortIdx;
        // Links the two fields in both directions, so SortIdx must also be a valid field index.
        Fields[SortIdx].SortFld = FldIndex;
    }

    public void SetFieldPrimaryIndex(int FldIndex, int pi) {
        Fields[FldIndex].PriIdx = pi;
    }

    public void SetFieldPanel(int FldIndex, int PanelIndex, String FldExpr, String FldCode, int vDataType, 
                               int vMaxLength, int vScale, int vProp) {
        // A null or empty code or expression keeps the value already there.
        if (FldCode != null && FldCode.length()>0)   Fields[FldIndex].Code = FldCode;
        Fields[FldIndex].DataType = vDataType;
        if (FldExpr != null && FldExpr.length()>0) Fields[FldIndex].Expr = FldExpr;
        Fields[FldIndex].MaxLength = vMaxLength;
        Fields[FldIndex].vScale = vScale;
        Fields[FldIndex].IdxPanel = PanelIndex;
        Fields[FldIndex].iVisualFlags = vProp;
        Fields[FldIndex].RD3Change(13);
        Fields[FldIndex].RD3Change(12);
        Fields[FldIndex].RD3Change(56);
        // Bit 4 of vProp turns on superactive. When bit 16 is clear, any activator is removed.
        if ((vProp & 4) > 0) // superactive
            SetFieldSuperActive(FldIndex, true);
        if ((vProp & 16) == 0)
            SetFieldActivator(FldIndex, -1);
        Fields[FldIndex].maxLKERows = MainFrm.ParamsObj().MaxLookupRows;
    }

    public void SetFieldUnbound(int FldIdx, boolean Unbound) {
        Fields[FldIdx].Unbound = Unbound;
        // Validation is always switched off, even when Unbound is false. Call SetFieldValidation
        // afterwards to turn it back on.
        Fields[FldIdx].CauseValidation = false;
    }

    public void SetFieldValidation(int FldIdx, boolean Validation) {
        Fields[FldIdx].CauseValidation = Validation;
    }

    public void SetFieldTransformation(int FldIdx, int Transformation, String TrFormat, int TrOffset) {
        Fields[FldIdx].Transformation = Transformation;
        Fields[FldIdx].TrFormat = TrFormat;
        Fields[FldIdx].TrOffset = TrOffset;
    }

    public void SetSubFrame(int FldIndex, int FrameIndex) {
        Fields[FldIndex].SubFrame = FrameIndex;
        Fields[FldIndex].RD3Change(40);
    }

    public void SetSubForm(int FldIndex, WebForm newForm, boolean IsStatic, int Layout, int RowNumber) {
        Fields[FldIndex].SetSubForm(newForm, IsStatic, Layout, RowNumber);
    }

    public WebForm GetSubForm(int FldIndex, boolean IsStatic, int RowNumber) {
        return Fields[FldIndex].GetSubForm(IsStatic, RowNumber);
    }

    public void SetFieldCustomContentCls(int FldIdx, String code, String classname) {
        Fields[FldIdx].SetCustomContentCls(code, classname);
    }


     // Gets the flags of a panel object
    public int GetFlags(int ObjType, int ObjIndex) {
        int i = 0;
        switch (ObjType) {
            case -1 : i = Flags; break;
            case 0 : i = Pages[ObjIndex].Flags; break;
            case 1 : i = Groups[ObjIndex].Flags; break;
            case 2 : if (ValidatingRow != -1 && Fields[ObjIndex].IdxPanel != -1) 
                        i = Fields[ObjIndex].GetDynFlags(); 
                     else 
                         i = Fields[ObjIndex].Flags;
                     break;
        }
        return i;
    }

    // Sets the flags of a panel object
    public void SetFlags(int ObjType, int ObjIndex, int vFlags, int Mask) {
        int i = 0;
        boolean chg = false;
        boolean dyn = false;
        boolean ispre1 = true;
        boolean ispre2 = true;
        boolean ispre = (PanelMode != -1);
        
        if (ObjType == 2) { 
            // While a row is being validated and the field is bound to a panel query, the change
            // goes to that row's dynamic flags and not to the field's own Flags.
            dyn = ((ValidatingRow != -1 && Fields[ObjIndex].IdxPanel != -1)); 
            // Presence is sampled before and after the change (see ispre2). A field that appears
            // or disappears therefore still forces a layout pass.
            if (ispre && Fields[ObjIndex].IdxPanel != -1) ispre1 = Fields[ObjIndex].IsPresent();
        }
         
        switch (ObjType) {
            case -1 : i = Flags; break;
            case 0 : i = Pages[ObjIndex].Flags; break;
            case 1 : i = Groups[ObjIndex].Flags; break;
            case 2 : if (dyn) 
                         i = Fields[ObjIndex].GetDynFlags(); 
                     else 
                         i = Fields[ObjIndex].Flags;
                     break;
        }
        if ((i & Mask) != vFlags) chg = true;
        i &= ~Mask;
        i |= vFlags;
        switch (ObjType) {
            case -1 : Flags = i;
                      if (chg && ((Mask & 2097152) != 0)) RD3Change(14);
                      if (chg && ((Mask & 4194304) != 0)) RD3Change(15);
                      if (chg && ((Mask & 8388608) != 0)) RD3Change(16);
                      if (chg && ((Mask & 8192) != 0)) RD3Change(18);
                      if (chg && ((Mask & 16777216) != 0)) RD3Change(17);
                      if (chg && ((Mask & 131072) != 0))
                         RD3Change(11);
                      
                      break;
            case 0 : Pages[ObjIndex].Flags = i;
                     Pages[ObjIndex].RD3Change(2);
                     break;
            case 1 : Groups[ObjIndex].Flags = i;
                     Groups[ObjIndex].RD3Change(2);
                     break;
            case 2 : 
                     if (dyn) 
                        Fields[ObjIndex].SetDynFlags(vFlags, Mask);
                     else {
                         if (chg && (Mask & 2) != 0) { // visible
                             Fields[ObjIndex].RD3Change(1);
                             if (Fields[ObjIndex].AggregateOfField == -1) { // if not aggregate sub field
                                   // Visibility is copied to every sub-field whose
                                   // AggregateOfField is this field's Index. The recursion stops
                                   // after one level because sub-fields never have
                                   // AggregateOfField == -1. The call passes Fields[j].Index as an
                                   // array index, so Index must equal the array position.
                                   for (int j = 0; j < Fields.length; j++) { // if field is aggregate mirror in sub fields
                                       if (Fields[j].AggregateOfField == Fields[ObjIndex].Index) {
                                            SetFlags(2, Fields[j].Index, vFlags, Mask);
                                       }
                                   }
                             }
                         }
                         if (chg && (Mask & 1) != 0) Fields[ObjIndex].RD3Change(2);
                         if (chg && (Mask & 67108864) != 0) {// superactive
                             Fields[ObjIndex].RD3Change(54);
                         }
                         // Flags are stored only after the change checks above, which read chg and
                         // Mask and not the stored value.
                         Fields[ObjIndex].Flags = i;
                     }
                     break;
        }
        // The role mask is applied after every change. A bit set here that the role forbids is
        // cleared again at once.
        EnableRoleFlags(ObjType, ObjIndex);
        if (ObjType == 2 && ispre && Fields[ObjIndex].IdxPanel != -1) ispre2 = Fields[ObjIndex].IsPresent();
        if (PanelMode != -1) ispre = ispre1 || ispre2;
        // A full layout and redraw happen only in panel mode, for a static change to an object
        // that is present before or after it. A field change that skips this still gets its
        // caption redrawn.
        if (chg && PanelMode != -1 && !dyn && ispre) {
            CalcLayout();
            set_RD(true);
        } else if (ObjType == 2 && chg && PanelMode != -1) {
                Fields[ObjIndex].RDCaption = true;
        }
    }

    // Sets the role-dependant flags of a panel object
    public void SetRoleFlags(int ObjType, int ObjIndex, int vFlags, int Mask) {
        int i = 0;
        switch (ObjType) {
            case -1 : i = RoleFlags; break;
            case 0 : i = Pages[ObjIndex].RoleFlags; break;
            case 1 : i = Groups[ObjIndex].RoleFlags; break;
            case 2 : i = Fields[ObjIndex].RoleFlags; break;
        }
        i &= ~Mask;
        i |= vFlags;
        switch (ObjType) {
            case -1 : RoleFlags = i; break;
            case 0 : Pages[ObjIndex].RoleFlags = i; break;
            case 1 : Groups[ObjIndex].RoleFlags = i; break;
            case 2 : Fields[ObjIndex].RoleFlags = i; break;
        }
        // DesignFlags == -1 means no snapshot yet, so the first call records the current Flags.
        // Later calls restore Flags from that snapshot before the role mask is reapplied. This
        // lets bits that an earlier role removed come back, and it also drops any SetFlags changes
        // made since the snapshot.
        switch (ObjType) {
            case -1 : if (DesignFlags == -1) DesignFlags = Flags;
                      else
                      Flags = DesignFlags; 
                      break;
            case 0 : if (Pages[ObjIndex].DesignFlags == -1) Pages[ObjIndex].DesignFlags = Pages[ObjIndex].Flags;
                      else
                      Pages[ObjIndex].Flags = Pages[ObjIndex].DesignFlags;
                     break;
            case 1 : if (Groups[ObjIndex].DesignFlags == -1) Groups[ObjIndex].DesignFlags = Groups[ObjIndex].Flags;
                     else 
                     Groups[ObjIndex].Flags = Groups[ObjIndex].DesignFlags; 
                     break;
            case 2 : if (Fields[ObjIndex].DesignFlags == -1) Fields[ObjIndex].DesignFlags = Fields[ObjIndex].Flags;
                     else 
                     Fields[ObjIndex].Flags = Fields[ObjIndex].DesignFlags;
                     break;
        }
        EnableRoleFlags(ObjType, ObjIndex);
        if (PanelMode != -1) {
            // Uses the panel's own visible bit whatever ObjType was changed.
            set_Visible((Flags & 2) != 0); // Visible
            CalcLayout();
        }
    }

    /**
     * Clears masked bits that RoleFlags lacks. Role flags can only remove bits, never add them.
     * Example: Flags 3, RoleFlags without bit 2 gives 1. The panel masks visible plus four higher
     * bits; pages, groups and fields mask bits 1 and 2.
     */
    private void EnableRoleFlags(int ObjType, int ObjIndex) {
        int i = 0;
        int j = 0;
        int Mask = 0;
        switch (ObjType) {
            case -1 : Mask = 2+2097152+4194304+8388608+16777216; break;
            default : Mask = 1+2; break;
        }
        switch (ObjType) {
            case -1 : i = Flags; break;
            case 0 : i = Pages[ObjIndex].Flags; break;
            case 1 : i = Groups[ObjIndex].Flags; break;
            case 2 : i = Fields[ObjIndex].Flags; break;
        }
        switch (ObjType) {
            case -1 : j = i & RoleFlags; break;
            case 0 : j = i & Pages[ObjIndex].RoleFlags; break;
            case 1 : j = i & Groups[ObjIndex].RoleFlags; break;
            case 2 : j = i & Fields[ObjIndex].RoleFlags; break;
        }
        i &= ~Mask;
        i |= (j & Mask);
        switch (ObjType) {
            case -1 : Flags = i; break;
            // Only pages and groups are notified here. Panel and field flags change without an
            // RD3Change call.
            case 0 : Pages[ObjIndex].Flags = i; Pages[ObjIndex].RD3Change(2); break;
            case 1 : Groups[ObjIndex].Flags = i; Groups[ObjIndex].RD3Change(2); break;
            case 2 : Fields[ObjIndex].Flags = i; break;
        }
    }


    // Sets the header size of a panel object
    public void SetHeaderSize(int ObjType, int ObjIndex, int PropType, int NewSize) {
        // ObjType 0 is ignored. Group header sizes change without an RD3Change call.
        switch (ObjType) {
            case -1 : HeaderSize = NewSize;
                      RD3Change(5);
                      break;
            case 1 : if (PropType == 0) 
                        Groups[ObjIndex].HeaderWidth = NewSize;
                     else
                        Groups[ObjIndex].HeaderHeight = NewSize;
                     break;
            case 2 : Fields[ObjIndex].SetHeaderSize(PropType, NewSize); break;
        }
    }

   // Sets the header position of a panel object
   public void SetHeaderPos(int ObjType, int ObjIndex, int PropType, int NewPos) {
       // Only groups have a header position; other object types are ignored.
       switch (ObjType) {
          case 1 : //GROUP object
               if (PropType == 0) { //LIST header
                  Groups[ObjIndex].ListHdrPos = NewPos;
                  Groups[ObjIndex].RD3Change(15);
               } else {	//FORM header
                  Groups[ObjIndex].FormHdrPos = NewPos;
                  Groups[ObjIndex].RD3Change(14);
               }
               break;
          default : break;
       }
    }


    // Gets the image of a panel object
    public String GetImage(int ObjType, int ObjIndex, int PropType) {
        String ret = "";
        switch (ObjType) {
            case -1 : ret = iImage; break;
            case 0 : ret = Pages[ObjIndex].Image; break;
            case 1 : ret = Groups[ObjIndex].Image; break;
            case 2 : ret = Fields[ObjIndex].Image; break;
        }
        return ret;
    }

    // Sets the image of a panel object
    public void SetImage(int ObjType, int ObjIndex, int PropType, String Image) {
        SetImage(ObjType, ObjIndex, PropType, Image, false);
    }

    public void SetImage(int ObjType, int ObjIndex, int PropType, String Image, boolean UseHilight) {
        // A change to a query-bound field redraws the whole panel, while an unbound field only
        // redraws its caption.
        if (!GetImage(ObjType, ObjIndex, PropType).equals(Image))
            if (ObjType != 2) set_RD(true);
            else if (Fields[ObjIndex].IdxPanel == -1) Fields[ObjIndex].RDCaption = true;
            else set_RD(true);
        switch (ObjType) {
            case -1 : iImage = Image;
                      RD3FrameChange(6);
                      break;
            case 0 : Pages[ObjIndex].Image = Image;
                     Pages[ObjIndex].RD3Change(3);
                     break;
            case 1 : Groups[ObjIndex].Image = Image;
                     Groups[ObjIndex].RD3Change(3);
                     break;
            case 2 : Fields[ObjIndex].Image = Image;
                     Fields[ObjIndex].UseHilight = UseHilight;
                     Fields[ObjIndex].RD3Change(7);
                     Fields[ObjIndex].RD3Change(55);
                     break;
        }
    }

    public int ImageResizeMode(int FldIdx) {
        return Fields[FldIdx].ImageResMode;
    }

    public void set_ImageResizeMode(int FldIdx, int ResMode) {
        // Notifies only on a real change.
        if (Fields[FldIdx].ImageResMode != ResMode) {
            Fields[FldIdx].ImageResMode = ResMode;
            Fields[FldIdx].RD3Change(66);
        }
    }

    public void SetIMDB(IMDBObj vIMDB, String MstTblCode) {
        SetIMDB(vIMDB, MstTblCode, true);
    }

    public void SetIMDB(IMDBObj vIMDB, String MstTblCode, boolean bUseIMDB) {
        int i;
        IMDB = vIMDB;
        UseIMDB = bUseIMDB;
        MstTblIndex = IMDB.TblByCode(MstTblCode, MainFrm);
        mMstTblIndex = MstTblIndex;
        // Skipped when the master table code is not found (-1) or while InitStatus is 5 or 6. Only
        // row 0 is reset. Example: with 4 columns, columns 0 to 2 are cleared and column 3 keeps
        // its value.
        if (MstTblIndex > -1 && InitStatus != 5 && InitStatus != 6)
            for (i = 0; i < IMDB.TblNumField(MstTblIndex) - 1; i++) { // clears every column but the last
                IMDB.set_Value(MstTblIndex, i, 0, new IDVariant());
            }
    } 
  
    public void SetDOIMDB(IMDBObj vIMDB) {
        // Query 0 is skipped; only queries from index 1 get the new IMDB.
        for(int i = 1; i < Queries.length; i++) {
            if (Queries[i].IDColl != null) Queries[i].IDColl.set_imdb(vIMDB);
	    if (Queries[i].Document != null) Queries[i].Document.SetMainFrm(MainFrm, vIMDB);
	}
    }

    // if QueryType == -1 -> this will be set in the AIQuery Property
    public void SetQuery(int QueryIndex, int QueryType, StringBuffer Text, int FldIndex, String guid) {
        // The AI query text and field are kept apart from the regular texts. The guid is stored
        // only for QueryType 0. Text must not be null.
        if (QueryType == -1) {
            Queries[QueryIndex].AIQuery = Text.toString();
            Queries[QueryIndex].AIFieldIndex = FldIndex;
        } else {
            Queries[QueryIndex].SetText(QueryType, Text.toString());
            Queries[QueryIndex].FieldIndex = FldIndex;
            if (QueryType == 0) {
                Queries[QueryIndex].iGuid = guid;
            }
        }
    }

    public void SetQueryText(int QueryIndex, int QueryType, String Text) {
        Queries[QueryIndex].SetText(QueryType, Text);
    }

    public String GetQueryText(int QueryIndex, int QueryType) {
        return Queries[QueryIndex].Text[QueryType];
    }

    public void SetQueryDB(int QueryIndex, IDConnection DB, int DBType) {
        Queries[QueryIndex].DB = DB;
        Queries[QueryIndex].DBType = DBType;
    }

    public void SetQueryLKE(int QueryIndex, int FldIdx, String DBCode) {
        Queries[QueryIndex].AddLKEParam(FldIdx, DBCode);
        for (int i = 0; i < Fields.length; i++) {
            PField f = Fields[i];
            // Fields bound to this query whose data type is class 1 are switched to type 5.
            if (f.IdxPanel == QueryIndex && Glb.ClassDT(f.DataType) == 1) f.DataType = 5;
        }
    }

    public void SetQueryIMDB(int QueryIndex, int IMDBDataSource, int IMDBPrimaryTable) {
        Queries[QueryIndex].IMDBDataSource = IMDBDataSource;
        Queries[QueryIndex].IMDBPrimaryTable = IMDBPrimaryTable;
        // Frame notifications are sent only when a value actually changes. Mobile clients keep
        // their lock settings.
        if (!MainFrm.IsMobile()) {
            if (iLocked) { 
                RD3FrameChange(4);
                iLocked = false;
            }
            if (Lockable) {
                Lockable = false;                
                RD3FrameChange(5); // Lockable 
            }
        }
        if (ShowInfoMessages) {
            set_ShowInfoMessages(false);
        }
    }

    public void SetQueryVisibleColumn(int QueryIndex, String DBCode) {
        Queries[QueryIndex].AddVisibleColumn(DBCode);
    }

    public void SetQueryHeaderColumn(int QueryIndex, String DBCode, String Header) {
        Queries[QueryIndex].AddHeaderColumn(DBCode, Header);
    }

    public void SetQueryDecodeColumn(int QueryIndex, int ColumnIndex) {
        Queries[QueryIndex].SetDecodeColumn(ColumnIndex);
    }
	
	/**
	 * Sets the query columns visibility mode
	 * 
	 * @param QueryIndex
	 *            查询索引
	 * @param Mode
	 *            visibility columns mode
	 */
	public void SetQueryVisibilityColumnsMode(int QueryIndex, int Mode) {
		Queries[QueryIndex].VisibilityColumnsMode = Mode;
	}

	/**
	 * Sets the panel master table name
	 * 
	 * @param QueryIndex
	 *            查询索引
	 * @param MstTableName
	 *            master table name
	 */
	public void SetMasterTable(int QueryIndex, String MstTableName) {
		Queries[QueryIndex].MstTableName = MstTableName;
	}

	/**
	 * Sets the panel master table sequence name
	 * 
	 * @param SeqCode
	 *            sequence code
	 */
	public void SetMasterTableSequence(String SeqCode) {
		Queries[0].SeqCode = SeqCode;
	}

	/**
	 * Sets the panel maximum rows
	 * @param MaxRows 最大记录数
	 */
	public void SetMaxRows(int MaxRows) {
		Queries[0].MaxRows = MaxRows;
		// Resetting MaxRowsOrg makes the new limit count as the original maximum.
		MaxRowsOrg = 0;
	}
	
	/**
	 * Gets the panel master table name
	 * 
	 * @param QueryIndex
	 *            查询索引
	 * @return MstTableName
	 */
	public String GetMasterTable(int QueryIndex) {
		return Queries[QueryIndex].MstTableName;
	}

	/**
	 * 获取主面板，没有主面板时返回null
	 * 
	 * @return IDPanel
	 */
	public IDPanel GetMasterPanel() {
		// Index 0 means no master panel, so frame 0 can never act as one.
		if (MasterPanelIdx != 0)
			return (IDPanel) Parent.Frames[MasterPanelIdx].Content;
		else
			return null;
	}

	/**
	 * 设置面板、列表、组或字段的矩形
	 * @param ObjType -2 面板，-1 列表，1 组，2 字段
	 * @param ObjIndex	组或字段索引
	 * @param PropType	模式0列表1表单
	 * @param Left		左
	 * @param Top		上
	 * @param Width		宽
	 * @param Height	高
	 * @param vHResMode 横向缩放模式
	 * @param vVResMode 纵向缩放模式
	 */
	public void SetRect(int ObjType, int ObjIndex, int PropType, int Left, int Top, int Width, int Height, int vHResMode, int vVResMode) {
		Rect r = new Rect();
		r.Left = Left;
		r.Width = Width;
		r.Height = Height;
		r.Top = Top;
		// Any other ObjType builds the rectangle and drops it.
		switch (ObjType) {
		case -2:
			BoundRect = r;
			LastResizeHeight = r.Height;
			LastResizeWidth = r.Width;
			break;
		case -1:
			ListLeft = r.Left;
			ListTop = r.Top;
			ListWidth = r.Width;
			ListHeight = r.Height;
			HListResizeMode = vHResMode;
			VListResizeMode = vVResMode;
			RD3Change(19);
			RD3Change(20);
			RD3Change(21);
			RD3Change(22);
			RD3Change(25);
			RD3Change(24);
			break;
		case 1:
			Groups[ObjIndex].set_GrpRect(PropType, r);
			break;
		case 2:
			Fields[ObjIndex].SetRect(PropType, r, vHResMode, vVResMode);
			break;
		}
	}

	/**
	 * Sets the size of the page, group, field or query array
	 * @param ObjType 0 页、1 组、2 字段、3 查询
	 * @param Size 大小
	 */
	public void SetSize(int ObjType, int Size) {
		switch (ObjType) {
		case 0:
			// Replaces the whole array, so previously created objects are dropped.
			Pages = new PPage[Size];
			break;
		case 1:
			Groups = new PGroup[Size];
			break;
		case 2:
			Fields = new PField[Size];
			break;
		case 3:
			Queries = new PQuery[Size];
			break;
		}

		for (int i = 0; i < Size; i++) {
			switch (ObjType) {
			case 0:
				Pages[i] = new PPage();
				Pages[i].Index = i;
				Pages[i].Parent = this;
				break;
			case 1:
				Groups[i] = new PGroup();
				Groups[i].Index = i;
				Groups[i].Parent = this;
				Groups[i].set_Collapsible(MainFrm.ParamsObj().UseCollapsableGroups);
				break;
			case 2:
				Fields[i] = new PField();
				Fields[i].Index = i;
				Fields[i].Parent = this;
				Fields[i].set_MultiSelectionComboBox(MainFrm.ParamsObj().MultiSelectionComboBox);
				break;
			case 3:
				Queries[i] = new PQuery();
				Queries[i].Index = i;
				Queries[i].Parent = this;
				break;
			}
		}
		// Default max rows on mobile
		if (MainFrm.IsMobile() && ObjType == 3) {
			// Requires Size of at least 1, or this index throws.
			Queries[0].MaxRows = 1000;
		}
	}

	/** 
	 * Sets the Master row name.
	 * @param Index -1 主表名
	 * @param Value 名称
	 */
	public void set_SetString(int Index, String Value) {
		// Other indexes are ignored.
		if (Index == -1) {
			MasterRowName = Value;
		}
	}
	
	/**
	获取字段的设计位置坐标
	@param ObjIndex 字段索引
	@param PanMode 0 列表，其他为表单
	@param RType 0-Left 1-Top 2-Width 3-Height
	@return IDVariant
	*/
	public IDVariant get_FieldDesignRect(int ObjIndex, int PanMode, int RType) {
		PField f = Fields[ObjIndex];
		Rect chosenRect;
		// Any nonzero PanMode selects the form rectangle.
		if (PanMode == 0)
			chosenRect = f.DesignListRect;
		else
			chosenRect = f.DesignFormRect;
		// An RType outside 0-3 returns this empty variant.
		IDVariant ret = new IDVariant();
		switch (RType) {
		case 0:
			ret = new IDVariant(chosenRect.Left);
			break;
		case 1:
			ret = new IDVariant(chosenRect.Top);
			break;
		case 2:
			ret = new IDVariant(chosenRect.Width);
			break;
		case 3:
			ret = new IDVariant(chosenRect.Height);
			break;
		}
		return ret;
	}
	
	/**
	 * Adds a value list item to a field.
	 */
	public void SetValueListItem(int FldIndex, IDVariant Value, String Name, String Description, String Image,
			int VisIdx) {
		SetValueListItem(FldIndex, Value, Name, Description, Image, VisIdx, false);
	}
	
	public void SetValueListItem(int FldIndex, IDVariant Value, String Name, String Description, String Image,
			int VisIdx, boolean SkipUpdate) {
		Fields[FldIndex].AddVLItem(Value, Name, Description, Image, VisIdx);
		Fields[FldIndex].RD3Change(41);
		Fields[FldIndex].set_RD(true);
		// When SkipUpdate is false, every existing row is matched again against the value list
		// after each item is added.
		if (!SkipUpdate) {
			for (int i = 0; i < NumRows; i++) {
				Fields[FldIndex].bValues(i).SearchValueList();
			}
		}
	}

	/**
	 * Clears all value list items
	 * @param FldIndex 字段索引
	 */
	public void ClearValueList(int FldIndex) {
		Fields[FldIndex].ValueList = new LinkedList();
		Fields[FldIndex].set_RD(true);
		Fields[FldIndex].RD3Change(41);
		for (int i = 0; i < NumRows; i++) {
			// Clears each row's matched items so no row refers to a removed item.
			Fields[FldIndex].bValues(i).ValueListIndexes = new PVLItem[0];
		}
	}
	
	/**
	 * 设置字段在列表或表单中的行数
	 * @param ObjType 对象类型
	 * @param ObjIndex 字段索引
	 * @param PropType 0 列表，其他为表单
	 * @param NumRow 行数
	 */
	public void SetNumRow(int ObjType, int ObjIndex, int PropType, int NumRow) {
		if (PropType == 0) {
			Fields[ObjIndex].ListNumRow = NumRow;
			Fields[ObjIndex].RD3Change(23);
		} else {
			Fields[ObjIndex].FormNumRow = NumRow;
			Fields[ObjIndex].RD3Change(35);
		}
	}

	/**
	 * Shows or hides the row selector
	 * @param flag boolean flag
	 */
	public void SetRowSelector(boolean flag) {
		ShowRowSelector = flag;
		RD3Change(6);
		// The row selector width shifts every list field, so the layout is recalculated at once.
		CalcLayout();
	}

	/**
	获取字段个数
	@return int
	*/
	public int UFields() {
		return Fields.length;
	}

	/**
	获取查询个数
	@return int
	*/
	public int UQueries() {
		return Queries.length;
	}

	/**
	获取页个数
	@return int
	*/
	public int UPages() {
		return Pages.length;
	}

	/**
	获取组个数
	@return int
	*/
	public int UGroups() {
		return Groups.length;
	}

	/**
	获取主表字段个数
	@return int
	*/
	public int UMaster() {
		return MasterFields.length;
	}

	/**
	获取字段
	@param i
	@return PField
	*/
	public PField bFields(int i) {
		return Fields[i];
	}

	/**
	获取查询
	@param i
	@return PQuery
	*/
	public PQuery bQueries(int i) {
		return Queries[i];
	}

	/**
	获取主表字段
	@param i
	@return PField
	*/
	public PField bMaster(int i) {
		return MasterFields[i];
	}

	/**
	获取组
	@param i
	@return PGroup
	*/
	public PGroup bGroups(int i) {
		return Groups[i];
	}

	/**
	获取页
	@param i
	@return PPage
	*/
	public PPage bPages(int i) {
		return Pages[i];
	}

	/**
	 * Recalculates the panel layout
	 */
	public void CalcLayout() {
		boolean FirstTime = false;
		int w, i, NewSize;
		int g = -1; // the last group
		if (PanelMode == -1) {
			// calculate for the first time. we need to calculate
			// certain information
			FirstTime = true;
			// PanelMode becomes 1 when flags 0x40000 and 0x100000 are both set, or when 0x80000 is
			// clear. Otherwise it becomes 0.
			if (((Flags & 0x40000) > 0 && (Flags & 0x100000) > 0) || (Flags & 0x80000) == 0) {
				PanelMode = 1;
			} else {
				PanelMode = 0;
			}

			set_Visible((Flags & 2) != 0);

			for (i = 0; i < Fields.length; i++) {
			  PField f = Fields[i];
			  f.QBELike = MainFrm.ParamsObj().PanelsLikeSearch && Glb.ClassDT(f.DataType) == 3;

		      // DO members without a DB code keep their QBE setting
			  if (Queries[0] != null && Queries[0].IsDO && f.IdxPanel==0) {
			      int doidx = f.GetDOIdx(Queries[0].DocTempl);

			      if (doidx > 0) {
			  DOMDProp mdp = Queries[0].DocTempl.GetMD().GetProp(doidx);
			  // Skips the lookup checks below, so the field keeps the QBELike value from the panel
			  // parameter.
			  if (mdp.DBCode==null || mdp.DBCode.length()==0)
				  continue;
			      }
			  }

			  // Check if the QBE field is member of lookup table
			if (f.IdxPanel==0) {
			         if (((f.Flags & 0x800000) != 0) || f.ValueList.size() > 0) {
						f.QBELike = false;
			         }
			         else {
			    		// Query 0 is skipped. A field that is the FieldIndex of any other query
			    		// loses QBELike.
			    		for (int j = 1; j<UQueries(); j++) {
							if (bQueries(j).FieldIndex == f.Index)
								f.QBELike = false;
			    		}
			         }
			}
			// The lookup parameters of a lookup field don't use QBE like
			else if (f.IdxPanel>0 && (f.Flags & 1) != 0 && Queries[f.IdxPanel].LKEParams!=null) {
			  ListIterator ilke = Queries[f.IdxPanel].LKEParams.listIterator();
			  while (ilke.hasNext()) {
					Fields[((PLookupParam)ilke.next()).FldIdx].QBELike = false;
			  }
			}
		  }

		  // Groups are shown only when the panel has a sorting list.
		  if (GroupingEnabled() && ShowGroups() && SortingList.size() > 0) {
		    // Don't set this for panels with no sorting
		    set_ShowGroups(true);
		  }
		}

		// calculate each control layout
		FirstListFld = null;
		LastListFld = null;

		int oldhrow = MaxHRow;
		MaxHRow = 0;
		// List field positions start after the 20-pixel row selector when it is shown.
		w = (ShowRowSelector ? 20 : 0);

		// 以列表模式计算列表字段的位置和最大行高
		int op = PanelMode;
		// Forced to list mode so GetTabOrderFieldIdx returns list tab order. It must be restored
		// before the row count below, which tests PanelMode.
		PanelMode = 0;

		for (i = 0; i < Fields.length; i++) {
			int i1 = GetTabOrderFieldIdx(i, PanelMode);
			if (Fields[i1].IsPresent()) {
				if ((Fields[i1].Flags & 0x20000) != 0) {
					if ((Fields[i1].Flags & 0x10000) > 0) {
						// 是列表上使用的字段
						int l = Fields[i1].ListWidth;
						Fields[i1].ListLeft = w+ ListLeft;
						w += l;
						// After the loop this is the right edge of the last list field.
						ScrollPos = w + ListLeft;
						if (Fields[i1].ListHeight > MaxHRow)
							MaxHRow = Fields[i1].ListHeight;
						if (Fields[i1].Group != -1) {
							if (Fields[i1].Group != g) {
								// 刚开始一个新组
								Groups[Fields[i1].Group].ListLeft = Fields[i1].ListLeft - (ShowRowSelector ? 20 : 0);
								g = Fields[i1].Group;
							}
						}
						if (Fields[i1].IdxPanel != -1) {
						    if (null == FirstListFld) FirstListFld = Fields[i1];
						    LastListFld = Fields[i1];
						}
					}
				}
			}
		}

		if (oldhrow != MaxHRow) {
			RD3Change(3);
		}
		PanelMode = op;

		// 重新计算列表中的行数
		int oldnum = NumRows;
		// NumRows restarts at 1 and is grown below. A nonzero count is kept only in list mode when
		// no list field set a row height.
		if (NumRows == 0 || PanelMode == 1 || MaxHRow > 0)
			NumRows = 1;
		if (MaxHRow > 0) {
			for (i = 0, NewSize = 0; i < Fields.length; i++) {
				int searchOffset = 0;

				if (!MainFrm.IsBootstrap() && !MainFrm.IsMobile() && !IsFluidPanel() && UseListQBERow()) {
					// 如果使用查找行，则为其留出足够的空间
					searchOffset = MaxHRow;
				}

				NewSize = 1;
				if (PanelMode == 0
						&& (Fields[i].Flags & 0x20000) != 0
						&& Fields[i].IdxPanel >= 0
						&& (Fields[i].Flags & 0x10000) != 0) {
					// Example: with ListHeight 300, the field at the list top, no search row,
					// MaxHRow 20 and OffsetRow() 2, this gives (300 - 0 - 20) / 22 + 1 = 13 rows.
					NewSize = ((ListHeight - ((Fields[i].ListTop - ListTop) + searchOffset) - MaxHRow) / (MaxHRow + OffsetRow())) + 1;

					// A field placed too low for even one row gives zero or a negative count, so
					// at least one row is kept.
					NewSize = NewSize > 1 ? NewSize : 1;
				}


				// The list gets as many rows as the field that fits the most.
				NumRows = (NumRows > NewSize) ? NumRows : NewSize;
			}
		}
		if (oldnum != NumRows)
			RD3Change(2);

		// calculate arrays size
		for (i = 0; i < Fields.length; i++)
			Fields[i].set_BuffSize(NumRows);

		// Existing row errors are kept. New rows get an empty string, and rows beyond NumRows are
		// dropped.
		String[] iRowErrors = new String[NumRows];
		for (i = 0; i < NumRows; i++) {
			if (RowErrors != null && i < RowErrors.length && RowErrors[i] != null)
				iRowErrors[i] = RowErrors[i];
			else
				iRowErrors[i] = "";
		}

		RowErrors = iRowErrors;

		// Existing selection flags are kept, and new rows start unselected.
		boolean[] iRDRowSel = new boolean[NumRows];
		for (i = 0; i < NumRows; i++) {
			if (RDRowSel != null && i < RDRowSel.length)
				iRDRowSel[i] = RDRowSel[i];
		}
		RDRowSel = iRDRowSel;

		// Reallocated only when the row count changes. Then every count is reset to -1 and the old
		// counts are lost.
		if (iRowUpdateCount == null || iRowUpdateCount.length != NumRows) {
			iRowUpdateCount = new int[NumRows];
			for (i = 0; i < NumRows; i++) {
				iRowUpdateCount[i] = -1;
			}
		}

		// The active row is moved back to the first row when it no longer fits in the list.
		if (AttR >= NumRows && !IsPanelFixActiveRowWhenScrolled()) {
			AttR = 0;
			if (DynamicRows > 0)
				Queries[0].UpdateIMDB(AttR, true, true, true);
		}
		// construct master field list
		int n, m;
		// Counting pass, so both arrays can be sized exactly before the filling pass.
		for (i = 0, n = 0, m = 0; i < Fields.length; i++) {
			if (Fields[i].IsPresent() && Fields[i].IdxPanel == 0)
				n++;
			if (Fields[i].IdxPanel == 0)
				m++;
		}
		MasterFields = new PField[m];
		PresentFields = new PField[n];

		for (i = 0, n = 0, m = 0; i < Fields.length; i++) {
			Fields[i].UpdateSubFrame();
			if (Fields[i].IsPresent() && Fields[i].IdxPanel == 0) {
				PresentFields[n] = Fields[i];
				// MstCol is the field's position in PresentFields, not in Fields.
				Fields[i].MstCol = n;
				n++;
			}
			if (Fields[i].IdxPanel == 0) {
				MasterFields[m] = Fields[i];
				m++;
			}
			if (Fields[i].Group > -1) {
				// assign page to the group
				Groups[Fields[i].Group].Page = Fields[i].Page;
			}
		}

		if (iStatus == 0) {
			if(Parent != null && Parent.OpenAs != 0)
				Parent.CloseOnSelection = isSimpleList();
			
			// Automatic dynamic rows are set only if no dynamic row count is already set.
			if (DynamicRows == 0 && MainFrm.ParamsObj().AutoDynRows > 0
					&& (isSimpleList() || MainFrm.IsMobile() || MainFrm.IsBootstrap() || IsFluidPanel())) {
				SetDynRows(MainFrm.ParamsObj().AutoDynRows, !MainFrm.IsBootstrap() && !IsFluidPanel());
			}

			int oi = InitStatus;
			// During UpdatePanel, iStatus is 1 so a nested CalcLayout skips this block. InitStatus
			// is 1 only for that call and is then restored.
			if (InitStatus == 5 || InitStatus == 6) {

				InitStatus = 1;
				iStatus = 1;

				UpdatePanel(MainFrm);

				iStatus = 0;

				SaveQBE(1);
			}
			InitStatus = oi;

			EnterQBE();
		}
		UpdateIndicator(false);
	}
	
	/**
	 * Renders the caption bar of the panel: collapse and lock buttons, caption text,
	 * QBE tip and the toolbar commands, each in its zone.
	 */
	public void RenderCaption2(WebEntryPoint w, WebForm Parent, boolean IsTabbed, int CaptionToolbarPos, String SrcCaption) {
		// Eleven buffers, but only indexes 1 to 10 are written out; index 0 only supplies the
		// outer wrapper from TBZones[0].
		StringBuffer[] Zones = new StringBuffer[11];
		// The small-icon choice sets both the image suffix here and the "-small" CSS class in
		// imal.
		String s = Parent.Frames[FrIndex].UseSmallIcon(w) ? "_sm.gif" : ".gif";
		// When HtmlConstraints is 1, the "abm" class is used instead of the align attribute.
		String imal = w.ParamsObj().HtmlConstraints == 1 ? "class=\"abm toolbar-button"
				+ ((s.equals("_sm.gif")) ? "-small" : "") + "\"" : "align=absmiddle class=\"toolbar-button"
				+ ((s.equals("_sm.gif")) ? "-small" : "") + "\"";

		int ZonesCount = 11;
		int i;
		for (i = 0; i < ZonesCount; i++) {
			Zones[i] = new StringBuffer();
		}

        // Tabbed panels never get a collapse or expand button.
        if (!IsTabbed && Collapsable) {
            if (Collapsed) {
                // CommandZones slots 32 to 36 hold the fixed caption items: collapse, lock,
                // caption text, caption toolbar (35) and QBE tip.
                AppendToZone(Zones, CommandZones[32], 
                        "<input " + w.DTTObj.GetDTTID(iGuid, "exp") + "type=image " + imal + " name=exp" + FrIndex + " title=\""
                                + w.RTCObj.GetConst("07F7A1CE-D5F3-415C-B18B-221D2A53B11B", "Mostra il riquadro", true)
                                + "\" src=\"images/expand" + s + "\"> ");
            } else {
                AppendToZone(Zones, CommandZones[32],
                        "<input " + w.DTTObj.GetDTTID(iGuid, "col") + "type=image " + imal + " name=col" + FrIndex + " title=\""
                          + w.RTCObj.GetConst("F947D8CD-BBBB-408A-8BCD-F8FE88172649", "Nascondi il riquadro", true)
                          + "\" src=\"images/collapse" + s + "\"> ");
            }
        }
        if (Lockable) {
            // A locked panel shows the lock image named "unl", so a click unlocks it; an unlocked
            // panel shows "unlk" named "lck".
            if (Locked()) {
                AppendToZone(Zones, CommandZones[33], 
                        "<input "+w.DTTObj.GetDTTID(iGuid, "lock") + "type=image " + imal + " name=unl" + FrIndex + " title=\""
                                +MainFrm.RTCObj.GetConst("CC63539D-2E1F-46CB-AEF9-F1DD14EEFDBA", "Permetti di modificare i dati", true)
                                + "\" src=\"images/lock" + s + "\">");
            } else {
                AppendToZone(Zones, CommandZones[33],
                        "<input " + w.DTTObj.GetDTTID(iGuid, "lock") + "type=image " + imal
                                + " name=lck" + FrIndex + " title=\""
                                + MainFrm.RTCObj.GetConst("47E3DDC3-8074-42FD-9388-5227AF374A5D", "Blocca i dati", true)
                                + "\" src=\"images/unlk" + s + "\">");
            }
        }

        AppendToZone(Zones, CommandZones[34], GetCaption(SrcCaption, w));
        
        // The QBE tip icon appears only in status 2, with a non-empty tip and a visible status
        // bar.
        if (Status() == 2 && QBETip.length() > 0 && ShowStatusbar) {
        	AppendToZone(Zones, CommandZones[36], 
        			"&nbsp;<img id=QBET"+FrIndex+" src=\"images/qbef.gif\""+" "+imal+" onmouseover=\"ShowTip("+FrIndex+","+Glb.JSEncode2(QBETip)+");\" onmouseout=\"HideTip("+FrIndex+")\" alt=\"\" style=\"background-image:none;\">");        	
        }

        // When collapsed, with the toolbar hidden, or with no caption commands, none of the
        // command buttons are rendered.
        if (HasCaptionCommands() && !Collapsed && ShowToolbar) {
			IDDocument Doc = null;
			DOMDObj MD=null;
			boolean isdomod = false;
			boolean cansave = true;
			if (Queries[0] != null && Queries[0].IsDO) {
				Doc = GetDocument();
				if (Doc != null)
					MD=Doc.GetMD();
				// With an IDColl, its modified state is used and cansave stays true;
				// CanSaveMasterDoc is consulted only for a modified document without one.
				if (Queries[0].IDColl != null) {
					isdomod = Queries[0].IDColl.IsModified();
				} else {
					if (Doc != null)
						isdomod = Doc.IsModified();
					if (isdomod)
						cansave = CanSaveMasterDoc();
				}
			}
			// Navigation needs status 2, and a modified master document blocks it unless
			// AllowMasterPanelNav is set.
			boolean CanNavigate = iStatus == 2 && 
					(AllowMasterPanelNav || !(Queries[0].IsMasterDO && isdomod)); 

			// All four paging buttons share command 1073741824 and appear only when there are more
			// records than NumRows or the position is past the first.
			IDVariant v = new IDVariant(IsCommandEnabled(1073741824) && CanNavigate && (Queries[0].RecordCount() > NumRows || Queries[0].GetAttRecNumber()>1));
			// The default goes to OnRenderToolbar first, and whatever v holds after the call
			// decides whether the button is drawn.
			Parent.OnRenderToolbar(this,new IDVariant(1073741824L), v);
			if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(1073741824),
						"<input " + w.DTTObj.GetDTTID(iGuid, "top") + "type=image " + imal + " name=top" + FrIndex + " title=\""
							+w.RTCObj.GetConst("E94579CB-4078-4A7d-803F-55E270FCACCD", "Vai all\'inizio", true)
							+"\" src=\"images/top" + s + "\"> ");
				AppendToZone(Zones, GetCommandZones(1073741824),
						"<input " + w.DTTObj.GetDTTID(iGuid, "prev") + "type=image " + imal + " name=prev" + FrIndex + " title=\""
							+w.RTCObj.GetConst("6980AD68-ED7B-4072-AA7B-0D6E0601E0D3", "Pagina precedente",true)
							+"\" src=\"images/prev" + s + "\"> ");
				AppendToZone(Zones, GetCommandZones(1073741824),
						"<input " + w.DTTObj.GetDTTID(iGuid, "next") + "type=image " + imal + " name=next" + FrIndex + " title=\""
							+w.RTCObj.GetConst("1E96B37D-935E-490B-9D33-BB8644B53528", "Pagina successiva",true)
							+"\" src=\"images/next" + s + "\"> ");
				AppendToZone(Zones, GetCommandZones(1073741824),
						"<input " + w.DTTObj.GetDTTID(iGuid, "bottom") + "type=image " + imal + " name=bottom" + FrIndex + " title=\""
							+w.RTCObj.GetConst("45ED1144-48EE-4B32-852C-91FCCDF88930", "Vai alla fine",true)
							+"\" src=\"images/bottom" + s + "\">&nbsp;&nbsp;&nbsp;");
			}
			
			v = new IDVariant(IsCommandEnabled(2) && CanNavigate && ((Flags & 0x1000000) > 0));
			Parent.OnRenderToolbar(this,new IDVariant(2L), v);
			if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(2),
						"<input " + w.DTTObj.GetDTTID(iGuid, "search") + "type=image " + imal + " name=search"+FrIndex+" title=\""
								+w.RTCObj.GetConst("27745E44-6434-4FD9-97FD-8A38D1B51D57", "Cerca i dati tramite i criteri di ricerca",true)
								+"\" src=\"images/search" + s + "\"> ");
			}
			
			// Find is offered only in status 1; search (above) needs CanNavigate. Both require
			// flag 0x1000000.
			v = new IDVariant(IsCommandEnabled(4) && iStatus == 1 && ((Flags & 0x1000000) > 0));
			Parent.OnRenderToolbar(this,new IDVariant(4L), v);
	    	if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(4),
						"<input " + w.DTTObj.GetDTTID(iGuid, "find") + "type=image " + imal + " name=find" + FrIndex
								+ " title=\""
								+ w.RTCObj.GetConst("B5D47A63-66DA-49F6-BF37-0D5762173EDE",
										"Trova i dati nel database", true)
								+ "\" src=\"images/find" + s + "\"> ");
			}

	    	// PanelMode 0 needs flag 0x40000 and mode 1 needs 0x80000, so any other mode, such as
	    	// the default -1, never shows the toggle.
	    	v = new IDVariant(IsCommandEnabled(1) &&
	    			(iStatus != 1 || (Flags & 0x10000) == 0) &&
	    			(iStatus == 1 || CanNavigate) && 
	    			((PanelMode == 0 && ((Flags & 0x40000) > 0)) || (PanelMode == 1 && ((Flags & 0x80000) > 0))));
	    	Parent.OnRenderToolbar(this,new IDVariant(1L), v);
	    	if (v.isTrue()) {
	    		// Only the seattle theme varies the icon by layout: "list" when Layout() is 1,
	    		// otherwise "listf".
	    		if (MainFrm.ParamsObj().Theme.equals("seattle"))
	    			AppendToZone(Zones, GetCommandZones(1), 
	    					"<input "+w.DTTObj.GetDTTID(iGuid, "list")+"type=image " + imal + " name=list" + FrIndex + " title=\"" +
	    							w.RTCObj.GetConst("2652029A-73A8-4CB0-BF89-3D0820FEF165", "Visualizza la lista o il dettaglio", true)
									+ "\" src=\"images/" + (Layout()==1?"list":"listf") + s + "\"> ");
	    		else	    		
	    			AppendToZone(Zones, GetCommandZones(1), 
	    					"<input "+w.DTTObj.GetDTTID(iGuid, "list")+"type=image " + imal + " name=list" + FrIndex + " title=\"" +
	    							w.RTCObj.GetConst("2652029A-73A8-4CB0-BF89-3D0820FEF165", "Visualizza la lista o il dettaglio", true)
									+ "\" src=\"images/list" + s + "\"> ");
	    	}

			// Cancel is always offered in status 1 or when the document is modified; in status 3
			// it needs flag 0x200000 or 0x800000.
			v = new IDVariant(IsCommandEnabled(32) && ((iStatus==3 && ((Flags&0x200000)>0 || 
					(Flags & 0x800000) > 0)) || iStatus == 1 || isdomod));
			Parent.OnRenderToolbar(this,new IDVariant(32L), v);
	    	if (v.isTrue()) {				
				AppendToZone(Zones, GetCommandZones(32),
						"<input " + w.DTTObj.GetDTTID(iGuid, "cancel") + "type=image " + imal + " name=cancel" + FrIndex
								+ " title=\""
								+ w.RTCObj.GetConst("198FC43B-3EFC-4326-9E28-3077DD5C4107", "Annulla le modifiche", true)
								+ "\" src=\"images/cancel" + s + "\"> ");
	    	}

			// For document queries, refresh requires a DocTempl.
			v = new IDVariant(IsCommandEnabled(64) && (iStatus == 3 || iStatus == 2) 
	    			&& (!Queries[0].IsDO || Queries[0].DocTempl != null));
			Parent.OnRenderToolbar(this,new IDVariant(64L), v);
			if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(64),
						"<input " + w.DTTObj.GetDTTID(iGuid, "refresh") + "type=image " + imal + " name=refresh" + FrIndex
								+ " title=\""
								+ w.RTCObj.GetConst("BF8E9457-11AB-4EAA-889E-9477F2380097", "Ricarica i dati dal database", true)
								+ "\" src=\"images/refresh" + s + "\"> ");
			}

			v = new IDVariant(IsCommandEnabled(16) && !Locked() && iStatus == 2 && ((Flags & 0x400000) > 0));
			Parent.OnRenderToolbar(this,new IDVariant(16L), v);
			if (v.isTrue()) {
				String x="<input "+w.DTTObj.GetDTTID(iGuid, "delete")+"type=image " + imal + " name=delete" + FrIndex + " title=\""
					+w.RTCObj.GetConst("3C3FA079-82BB-4F79-8352-A38E00BE0E4C", "Cancella la riga selezionata", true)
					+ "\" src=\"images/delete" + s + "\"";
				// With RDStatus 0 the confirmation is an inline window.confirm; otherwise the text
				// goes into the isactive attribute.
				if (ConfirmDelete) {
					if (MainFrm.RDStatus == 0) {
						x+= " onclick=\"return window.confirm('"
							+w.RTCObj.GetConst("8B4A3A38-94D6-4FB0-AC8C-E954025FFE75", "Confermi la cancellazione?", true)
							+"');\"";
					} else {
						x+=" isactive=\""
								+w.RTCObj.GetConst("8B4A3A38-94D6-4FB0-AC8C-E954025FFE75", "Confermi la cancellazione?", true)+"\"";
					}
				}
				x+=">";
				AppendToZone(Zones, GetCommandZones(16), x);
			}

			// Insert is still allowed when locked if EnableInsertWhenLocked is set, or for a
			// document query that has neither a Document nor an IDColl.
			v = new IDVariant(IsCommandEnabled(8) && (!Locked() || EnableInsertWhenLocked() || (Queries[0].IsDO && Queries[0].Document == null && Queries[0].IDColl == null)) && 
					(iStatus == 1 || CanNavigate) && ((Flags & 0x800000) > 0));
			Parent.OnRenderToolbar(this,new IDVariant(8L), v);
	    	if (v.isTrue()) {
	    		AppendToZone(Zones, GetCommandZones(8),
						"<input "+w.DTTObj.GetDTTID(iGuid, "insert")+"type=image " +imal+" name=insert"+FrIndex+" title=\""
							+w.RTCObj.GetConst("894F3A97-E470-4524-AC63-6761FF30FEC8", "Vai ad una riga vuota per inserire un nuovo dato",true)
							+"\" src=\"images/new" +s+"\"> ");
			}

			v = new IDVariant(IsCommandEnabled(256) && !Locked() &&  CanNavigate && ((Flags & 0x800000) > 0));
			Parent.OnRenderToolbar(this,new IDVariant(256L), v);
	    	if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(256),
						"<input " + w.DTTObj.GetDTTID(iGuid, "dupl") + "type=image " + imal + " name=dupl" + FrIndex + " title=\""
								+ w.RTCObj.GetConst("CABC5476-EF69-4F9D-AC4A-11B26625A963", "Duplica la riga", true)
								+ "\" src=\"images/dupl" + s + "\"> ");
			}

			// A modified document enables save outside status 2 or 3, but only if cansave held.
			v = new IDVariant(IsCommandEnabled(128) && !Locked() && (((iStatus == 3 || iStatus == 2)
					&&  ((Flags & 0x200000)!=0 || (Flags & 0x800000) > 0)) || (isdomod&&cansave)));
			Parent.OnRenderToolbar(this,new IDVariant(128L), v);
	    	if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(128),
						"<input " + w.DTTObj.GetDTTID(iGuid, "save") + "type=image " + imal + " name=save" + FrIndex + " title=\""
								+ w.RTCObj.GetConst("2769ADE5-2860-4F74-907C-57F84D893EAE", "Registra le modifiche",true)
								+ "\" src=\"images/update" + s + "\"> ");
			}

			v = new IDVariant(IsCommandEnabled(16384) && MyBook!=null && CanNavigate);
			Parent.OnRenderToolbar(this,new IDVariant(16384L), v);
	    	if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(16384),
						"<input " + w.DTTObj.GetDTTID(iGuid, "print") + "type=image " + imal + " name=print" + FrIndex + " title=\""
								+ w.RTCObj.GetConst("AAE29D7E-7545-4115-9945-5CD74D125325", "Stampa il report", true)
								+ "\" src=\"images/print" + s + "\"> ");
			}
	    	
			v = new IDVariant(IsCommandEnabled(131072) && CanNavigate && PanelMode == 0);
			Parent.OnRenderToolbar(this,new IDVariant(131072L), v);
	    	if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(131072),
						"<input " + w.DTTObj.GetDTTID(iGuid, "csv") + "type=image " + imal + " name=csv" + FrIndex + " title=\""
								+ w.RTCObj.GetConst("58C9F7B6-E6E6-4BAB-B184-2D0C18569BF8", "Esporta i dati in Excel", true)
								+ "\" src=\"images/csv" + s + "\"> ");
			}

			// The Doc check short-circuits before MD is read; attachments need a service bit in
			// 0xfc and a document that is not newly inserted.
			v = new IDVariant(IsCommandEnabled(65536) && Doc != null
					&& ((MD.Services & 0xfc)!=0) && !Doc.Inserted());
			Parent.OnRenderToolbar(this,new IDVariant(65536L), v);
	    	if (v.isTrue()) {
				AppendToZone(Zones, GetCommandZones(65536),
						"<input " + w.DTTObj.GetDTTID(iGuid, "att") + "type=image " + imal + " name=att" + FrIndex + " title=\""
								+ w.RTCObj.GetConst("677C7F88-80DD-4483-9003-1268B5852F5C", "Gestisci Allegati", true)
								+ "\" src=\"images/clip" + s + "\"> ");
			}

			// Custom commands 1-8 use shifted positive flags, 9-16 use negative codes
			for (int icc=0; icc<16; icc++) {
				int ik = 0;
				if (icc>=8) {
					switch (icc) {
					case 8: ik = -1; break;
					case 9: ik = -2; break;
					case 10: ik = -4; break;
					case 11: ik = -8; break;
					case 12: ik = -16; break;
					case 13: ik = -32; break;
					case 14: ik = -64; break;
					case 15: ik = -128; break;
					}
				} else {
					// Commands 1 to 8 use 262144 shifted left by the index: icc 0 gives 262144,
					// icc 7 gives 33554432. Commands 9 to 16 use -1 through -128.
					ik= 262144<<icc;
				}
				if (IsCommandEnabled(ik) && CustomCommands[icc] != null) {
					// The name appends the frame index straight after the command number: cc3 in
					// frame 12 gives "cc312".
					AppendToZone(Zones, GetCommandZones(ik), 
							"<input "+w.DTTObj.GetDTTID(iGuid, "cc"+(icc+1))+"type=image " +imal + " name=cc" +(icc+1)+FrIndex + " title=\""
								+ CustomCommands[icc].ToolTip + "\" src=\"images/" + CustomCommands[icc].Image + s + "\"> ");
				}
			}
		}

		w.WriteStr(TBZones[0].Prefix);
		for (i = 1; i <= 10; i++) {
        	// Empty zones are skipped, except the caption-toolbar zone when CaptionToolbarPos is
        	// 1, which is always emitted.
        	if (Zones[i].length() > 0 || (CaptionToolbarPos == 1 && i == CommandZones[35])) {
	            w.WriteStr(TBZones[i].Prefix);
	            w.WriteStr(Zones[i].toString());
	            if (CaptionToolbarPos==1 && i == CommandZones[35])
	            	w.CmdObj.RenderCaptionToolbar(Parent.FormIdx, FrIndex, false);
	            w.WriteStr(TBZones[i].Suffix);
			}
		}
		w.WriteStr(TBZones[0].Suffix);
	}

	@Override
	public void RenderCaption(WebEntryPoint w, WebForm Parent) {
		IDDocument Doc = null;
		DOMDObj MD = null;
		boolean isdomod = false;
		boolean cansave = true;
		// Small icons use the "_sm.gif" suffix, e.g. "images/top_sm.gif" instead of
		// "images/top.gif".
		String s = Parent.Frames[FrIndex].UseSmallIcon(w) ? "_sm.gif" : ".gif";
		// With HtmlConstraints 1 the icons are aligned by the "abm" class rather than the align
		// attribute.
		String imal = w.ParamsObj().HtmlConstraints == 1 ? "class=abm" : "align=absmiddle";

		if (!this.ShowToolbar)
			return;
		//document state: is it modified and can it be saved?
		if (Queries[0] != null)
			if (Queries[0].IsDO) {
				Doc = GetDocument();
				if (Doc != null)
					MD = Doc.GetMD();
				if (Queries[0].IDColl != null)
					isdomod = Queries[0].IDColl.IsModified();
				else {
					if (Doc != null)
						isdomod = Doc.IsModified();
					if (isdomod)
						cansave = CanSaveMasterDoc();
				}
			}

		boolean flSep = false; //to see if any button has been painted

		MainFrm.WriteStr("&nbsp;");

		//record navigator (top + prev + next + bottom)
		if (IsCommandEnabled(1073741824) && iStatus == 2
		        && (Queries[0].RecordCount() > NumRows || Queries[0].GetAttRecNumber() > 1)) {
			MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "top") + "type=image " + imal + " name=top" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("E94579CB-4078-4A7d-803F-55E270FCACCD", "Vai all'inizio", true) + "\" src=\"images/top" + s + "\"> ");
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "prev") + "type=image " + imal + " name=prev" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("6980AD68-ED7B-4072-AA7B-0D6E0601E0D3", "Pagina precedente", true) + "\" src=\"images/prev" + s + "\"> ");
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "next") + "type=image " + imal + " name=next" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("1E96B37D-935E-490B-9D33-BB8644B53528", "Pagina successiva", true) + "\" src=\"images/next" + s + "\"> ");
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "bottom") + "type=image " + imal + " name=bottom" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("45ED1144-48EE-4B32-852C-91FCCDF88930", "Vai alla fine", true) + "\" src=\"images/bottom" + s + "\">&nbsp;&nbsp;&nbsp;");
		}

		//search
		if (IsCommandEnabled(2) && iStatus == 2 && (Flags & 0x1000000) > 0) {
			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "search") + "type=image " + imal + " name=search" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("27745E44-6434-4FD9-97FD-8A38D1B51D57", "Cerca i dati tramite i criteri di ricerca", true) + "\" src=\"images/search" + s + "\"> ");
		}

		//find
		if (IsCommandEnabled(4) && iStatus == 1 && (Flags & 0x1000000) > 0) {
			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "find") + "type=image " + imal + " name=find" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("B5D47A63-66DA-49F6-BF37-0D5762173EDE", "Trova i dati nel database", true) + "\" src=\"images/find" + s + "\"> ");
		}

		//list
		if (IsCommandEnabled(1)
		        && (iStatus != 1 || (Flags & 0x10000) == 0)
		        && iStatus != 3
		        && ((PanelMode == 0 && (Flags & 0x40000) > 0) || (PanelMode == 1 && (Flags & 0x80000) > 0))) {
			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "list") + "type=image " + imal + " name=list" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("2652029A-73A8-4CB0-BF89-3D0820FEF165", "Visualizza la lista o il dettaglio", true) + "\" src=\"images/list" + s + "\"> ");
		} //if

		//cancel (also shown when the document has pending changes)
		if (IsCommandEnabled(32)
		        && ((iStatus == 3 && ((Flags & 0x200000) > 0 || (Flags & 0x800000) > 0))
		                || (iStatus == 1 || isdomod))) {

			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "cancel") + "type=image " + imal + " name=cancel" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("198FC43B-3EFC-4326-9E28-3077DD5C4107", "Annulla le modifiche", true) + "\" src=\"images/cancel" + s + "\"> ");
		} //if

		//refresh
		if (IsCommandEnabled(64) && (iStatus == 3 || iStatus == 2) && (!Queries[0].IsDO || Queries[0].DocTempl != null)) {
			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "refresh") + "type=image " + imal + " name=refresh" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("BF8E9457-11AB-4EAA-889E-9477F2380097", "Ricarica i dati dal database", true) + "\" src=\"images/refresh" + s + "\"> ");
		} //if

		//delete
		if (IsCommandEnabled(16)
		        && !Locked()
		        && iStatus == 2
		        && (Flags & 0x400000) > 0) {
			// Delete always writes its own separator and does not set flSep.
			MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "delete") + "type=image " + imal + " name=delete" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("3C3FA079-82BB-4F79-8352-A38E00BE0E4C", "Cancella la riga selezionata", true) + "\" src=\"images/delete" + s + "\"");

			// The img tag is left open so the confirmation attribute can be added before the
			// closing ">".
			if (ConfirmDelete==true) {
				// With RDStatus 0 the browser confirm runs inline; otherwise the text is passed in
				// the isactive attribute.
				if (MainFrm.RDStatus==0)
					MainFrm.WriteStr(" onclick=\"return window.confirm('"
						+ w.RTCObj.GetConst("8B4A3A38-94D6-4FB0-AC8C-E954025FFE75", "Confermi la cancellazione?", true)
						+ "');\"");
				else
					MainFrm.WriteStr(" isactive=\""
					    + w.RTCObj.GetConst("8B4A3A38-94D6-4FB0-AC8C-E954025FFE75", "Confermi la cancellazione?", true)
					    + "\"");
			}
			MainFrm.WriteStr(">");
		}

		//insert
		flSep = false;
		if (IsCommandEnabled(8)
		        && (!Locked() ||
		                (Queries[0].IsDO && Queries[0].Document == null && Queries[0].IDColl == null))
		        && (iStatus == 1 || iStatus == 2)
		        && (Flags & 0x800000) > 0) {
			MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
			flSep = true;
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "insert") + "type=image " + imal + " name=insert" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("894F3A97-E470-4524-AC63-6761FF30FEC8", "Vai ad una riga vuota per inserire un nuovo dato", true) + "\" src=\"images/new" + s + "\"> ");
		} //if

		//duplicate
		if (IsCommandEnabled(256)
		        && !Locked() && iStatus == 2 && (Flags & 0x800000) > 0) {
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "dupl") + "type=image " + imal + " name=dupl" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("CABC5476-EF69-4F9D-AC4A-11B26625A963", "Duplica la riga", true) + "\" src=\"images/dupl" + s + "\"> ");
		} //if

		//update (also shown when the document has pending changes that can be saved)
		if (IsCommandEnabled(128)
		        && !Locked()
		        && (((iStatus == 3 || iStatus == 2)
		                && ((Flags & 0x200000) > 0 || (Flags & 0x800000) > 0))
		                || (isdomod && cansave))) {
			if (!flSep)
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "save") + "type=image " + imal + " name=save" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("2769ADE5-2860-4F74-907C-57F84D893EAE", "Registra le modifiche", true) + "\" src=\"images/update" + s + "\"> ");
		} //if

		//print
		flSep = false;
		if (IsCommandEnabled(16384) && MyBook != null && iStatus == 2) {
			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "print") + "type=image " + imal + " name=print" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("AAE29D7E-7545-4115-9945-5CD74D125325", "Stampa il report", true) + "\" src=\"images/print" + s + "\"> ");
		} //if

		//csv
		if (IsCommandEnabled(131072) && iStatus == 2 && PanelMode == 0) {
			if (!flSep) {
				MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
				flSep = true;
			}
			MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "csv") + "type=image " + imal + " name=csv" + FrIndex + " title=\""
			        + w.RTCObj.GetConst("58C9F7B6-E6E6-4BAB-B184-2D0C18569BF8", "Esporta i dati in Excel", true) + "\" src=\"images/csv" + s + "\"> ");
		} //if

		//attachment
        if (IsCommandEnabled(65536) && Doc!=null && (MD.Services & 0xfc)!=0 && !Doc.Inserted()) {
          if (!flSep) {
            MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
            flSep = true;
          }
          MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid,"att") + "type=image " + imal + " name=att" + FrIndex + " title=\""
                + w.RTCObj.GetConst("677C7F88-80DD-4483-9003-1268B5852F5C","Gestisci Allegati",true) + "\" src=\"images/clip"+s+"\"> ");
        }

		// Custom commands start a new separator group.
		flSep = false;

		// custom commands
		for (int icc = 0; icc < 16; icc++) {
			int ik = 0;
			switch (icc) {
			// Commands 0..7 use the keys 262144 << icc, e.g. icc 3 gives 2097152; commands 8..15
			// use the negative keys -1, -2, -4 ... -128.
			default:
				ik = 262144 << icc;
				break;
			case 8:
				ik = -1;
				break;
			case 9:
				ik = -2;
				break;
			case 10:
				ik = -4;
				break;
			case 11:
				ik = -8;
				break;
			case 12:
				ik = -16;
				break;
			case 13:
				ik = -32;
				break;
			case 14:
				ik = -64;
				break;
			case 15:
				ik = -128;
				break;
			} //switch

			if (IsCommandEnabled(ik) && CustomCommands[icc] != null) {
				if (!flSep) {
					MainFrm.WriteStr("<img " + imal + " src=\"images/sep.gif\" alt=\"\">");
					flSep = true;
				}
				// The button name is "cc", then the 1-based command number, then FrIndex, e.g. icc
				// 2 in frame 5 gives "cc35".
				MainFrm.WriteStr("<input " + w.DTTObj.GetDTTID(iGuid, "cc" + (icc + 1)) + "type=image " + imal + " name=cc" + (icc + 1) + FrIndex + " title=\"" + CustomCommands[icc].ToolTip
				        + "\" src=\"images/" + CustomCommands[icc].Image + s + "\"> ");
			} //if
		} //for
	} //RenderCaption

	@Override
	public void Render(WebEntryPoint w, WebForm Parent) {
		Rect r = new Rect();
		int SBOffs = 0;
		int i, j, k, grw;
		int np = 0;
		int npp = 0;
		DTTTrace(w);

		r = GetBoundRect();
		//page tabs
		if (Pages.length > 0) {
			MainFrm.WriteStr("<table class=PanPages cellspacing=0><tr>");
			for (i = 0; i < Pages.length; i++) {
				Pages[i].Render(w, Parent);
				// Only pages with flag 2 count toward the tab total and the line break.
				if ((Pages[i].Flags & 2) != 0) {
					np++;
					npp++;
				}
				// A new tab row starts after every NumPagPerLine counted pages; 0 keeps them all
				// on one row.
				if (NumPagPerLine > 0 && NumPagPerLine == npp) {
					npp = 0;
					MainFrm.WriteStr("</tr><tr>");
				}
			} //for
			// The filler cell takes the width left by the tabs, 60 px each when UPages() > 5, else
			// 110. E.g. width 800 with 3 pages gives 470 px and colspan 13.
			MainFrm.WriteStr("<td style=\"width:" + (r.Width - (UPages() > 5 ? 60 : 110) * np) + "px\" class=PPExt></td></tr><tr><td colspan="
			        + (4 * np + 1) + ">");
		} //if

		// The scrollbar drawn by RenderScrollbar below has the same condition; the outer div is
		// widened by 18 px for it.
		if (PanelMode == 0 && FixedCols() > 0 && (Flags & 0x20000) != 0)
			SBOffs = 18;

		MainFrm.WriteStr("<div id=PC" + FrIndex + (MainFrm.ParamsObj().HtmlConstraints == 1 ? "" : " onscroll=\"javascript:panscr()\"") + " style=\""+GetWebStyleColor()+";overflow:auto;position:relative;width:" + (r.Width + SBOffs) + "px;height:" + r.Height
		        + "px"+GetShowScrollbarStyle()+"\"");
		
		if (ActivateRightClick)
			MainFrm.WriteStr(" oncontextmenu=\"javascript:RightClk(-1, false, event)\"");

		if (this.IsAdvTabOrderEnabled())
			MainFrm.WriteStr(" advtab=true");
		// actrow is omitted only when HtmlConstraints is 1 and RDStatus is 0.
		if (MainFrm.RDStatus!=0 || MainFrm.ParamsObj().HtmlConstraints != 1)
		  MainFrm.WriteStr(" actrow=" + AttR);
		MainFrm.WriteStr(">");


		//list border
		if (PanelMode == 0 && VS.BorderType(iVisualStyle, 1) != 1) {
			int TruePanW = 0;
			int TruePanH = 0;
			//real width of the panel (sum of the widths of the visible list fields)
			for (i = 0; i < Fields.length; i++) {
				int i1 = GetTabOrderFieldIdx(i, PanelMode);
				// Only present fields with both 0x20000 and 0x10000 count. The height comes from
				// the first one, measured at the last row: its bottom minus ListTop.
				if (Fields[i1].IsPresent() && (Fields[i1].Flags & 0x20000) != 0 && (Fields[i1].Flags & 0x10000) != 0) {
					Rect fldr = Fields[i1].GetValueRect(PanelMode, NumRows - 1);
					TruePanW += fldr.Width;
					if (TruePanH == 0)
						TruePanH = fldr.Top + fldr.Height - ListTop;
				} //if
			} //for
			//with fixed columns the width is measured from the first list field
			if (FixedCols()!=0) {
				Rect r1=FirstListFld.GetValueRect(0,NumRows-1);
        // With fixed columns the width runs from the first list field to the panel's right edge,
        // less 2 px.
        TruePanW = r.Width-r1.Left-2;
      }

			//adapt the rectangle to the browser
			if (w.BrowserClass != 0) {
				VisAttrObj v = VS.VisualAttribute(iVisualStyle);
				if (v != null) {
					Rect r1 = new Rect();
					r1.Left = 0;
					r1.Top = 0;
					r1.Width = TruePanW;
					r1.Height = TruePanH;
					v.AdaptWebRect(1, r1, 0, w.BrowserClass, "", false, true);
					TruePanW = r1.Width;
					TruePanH = r1.Height;
				} //if
			} //if
      
			// The border is moved 20 px right when the row selectors take that space; 1 px is
			// added to each size.
			w.WriteStr("<div style=\"position:absolute;left:"+(ListLeft+(ShowRowSelector?20:0))+"px;top:"+ListTop+"px;width:"+(TruePanW+1)+"px;height:"+(TruePanH+1)+"px;"+ 
          Glb.WebBorderStyle(VS.BorderType(iVisualStyle,1),false)+";border-color:"+
          Glb.GetWebColor(VS.Color(iVisualStyle,11))+"\">");
			w.WriteStr("</div>");
		}

		if (ShowRowSelector) {
			if (PanelMode == 0) {
				for (i = 0; i < Fields.length; i++) {
					if ((Fields[i].Flags & 0x10000) != 0 && Fields[i].IsPresent()) {
						if (ShowMultipleSel())
							Fields[i].RenderSelCheck(w, Parent, AttR, -1);
						else
							Fields[i].RenderSelector(w, Parent, AttR, -1);
						// Only the first present list field draws the selector column.
						break;
					}
				} //for
			} //if
			else
				Fields[0].RenderFakeSelector(w, 0);
		}

		if (FixedCols() != 0 && PanelMode != 1) {
			int ik = 0;
			// The first iFixedCols present list fields are drawn outside the scrollable div.
			// Fields that are not present list fields are also drawn in this pass.
			for (i = 0, k=0; i < Fields.length; i++) {
				int i1 = GetTabOrderFieldIdx(i, PanelMode);
				boolean ok = true;
				if ((Fields[i1].Flags & 0x10000) != 0 && Fields[i1].IsPresent()) {
					if (k < iFixedCols)
						k++;
					else {
						// ik is a tab-order position, not an index into Fields.
						if (ik==0)
							ik = i; // index of the first non-fixed field
						ok = false; // non-fixed fields are rendered in the scrollable area

					}
				}
				if (ok)
					for (j = 0; j < NumRows; j++)
						Fields[i1].Render(w, Parent, AttR, j);
			}
			// Flags are cleared so groups are drawn once for the fixed part and, after the second
			// reset, again for the scrollable part.
			for (i = 0; i < Groups.length; i++)
				Groups[i].AlreadyRendered = false;
			for (i=0; i<ik; i++) {
				int i1 = GetTabOrderFieldIdx(i, PanelMode);
				if (Fields[i1].Group != -1 && !Groups[Fields[i1].Group].AlreadyRendered) {
					grw=0;
					for (j=i; j<ik; j++) {
						if (Fields[j].Group==Fields[i].Group)
							grw+=Fields[j].ListWidth;
					}
					Groups[Fields[i1].Group].Render(w, Parent, -1, grw);
					Groups[Fields[i1].Group].AlreadyRendered = true;
				}
			}

			//scrollable area for the non-fixed columns
			Rect r1 = Fields[GetTabOrderFieldIdx(ik, PanelMode)].GetValueRect(0, NumRows - 1);
			// The div starts at the first non-fixed column and reaches 18 px below the last row's
			// bottom.
			MainFrm.WriteStr("<div id=SA" + FrIndex + (MainFrm.ParamsObj().HtmlConstraints == 1 ? "" : " onscroll=\"SAScroll()\"") + " style=\"border-left: 1px dotted #c0c0c0;border-right: 1px dotted #c0c0c0;" + ";overflow:auto;position:absolute;top:0px;left:" + r1.Left + "px;width:" + (r.Width-r1.Left-(MainFrm.ParamsObj().HtmlConstraints == 1 ?2:0))
			        + "px;height:" + (r1.Top + r1.Height + 18) + "px\">");
			ScrollPos = r.Width+r.Left;
			for (i = 0; i < Groups.length; i++)
				Groups[i].AlreadyRendered = false;
			// While LeftOffs is set, positions are taken relative to the scrollable div. E.g.
			// ListLeft 300 with LeftOffs 250 gives 50.
			LeftOffs = r1.Left;
			for (i = ik; i < Fields.length; i++) {
				int i1 = GetTabOrderFieldIdx(i, PanelMode);
				if ((Fields[i1].Flags & 0x10000) != 0 && Fields[i1].IsPresent()) {
					if (Fields[i1].Group != -1 && !Groups[Fields[i1].Group].AlreadyRendered) {
						grw=0;
						for (j=ik; j<Fields.length; j++) {
							if (Fields[j].Group==Fields[i].Group)
								grw+=Fields[j].ListWidth;
						}
						Groups[Fields[i1].Group].Render(w, Parent, Fields[i].ListLeft - LeftOffs, grw);
						Groups[Fields[i1].Group].AlreadyRendered = true;
					}
					for (j = 0; j < NumRows; j++) {
						Fields[i1].Render(w, Parent, AttR, j);
					}
				}
			}
			LastLeftOffs = LeftOffs;
			// LeftOffs must go back to 0 so later renders use panel coordinates; LastLeftOffs
			// keeps the value used.
			LeftOffs = 0;
			MainFrm.WriteStr("</div>");
		} //if(FixedCols()!=0)
		else {
			for (i = 0; i < Groups.length; i++)
				Groups[i].AlreadyRendered = false;
			// Rows are the outer loop, so a group is drawn before the first field of it met in row
			// 0.
			for (j = 0; j < NumRows; j++)
				for (i = 0; i < Fields.length; i++) {
					int i1 = GetTabOrderFieldIdx(i, PanelMode);
					if (Fields[i1].Group != -1 && !Groups[Fields[i1].Group].AlreadyRendered) {
						Groups[Fields[i1].Group].Render(w, Parent);
						Groups[Fields[i1].Group].AlreadyRendered = true;
					} //if
					Fields[i1].Render(w, Parent, AttR, j);
				} //for
			// render the groups that have not been rendered with their fields
			for (i = 0; i < Groups.length; i++) {
				if (!Groups[i].AlreadyRendered)
					Groups[i].Render(w, Parent);
			} //for
		} //else

		if ((Flags & 0x20000) != 0 && PanelMode == 0)
			RenderScrollbar();
		MainFrm.WriteStr("<div id=PSC"+FrIndex+" class=PanelScrollTips></div>");
		MainFrm.WriteStr("</div>");

		if (Pages.length > 0)
			MainFrm.WriteStr("</td></tr></table>");

		// FinalUpdate is cleared after every full render.
		this.FinalUpdate = false;
	}

  /****************************************** METHODS *************************************************/

   private void RenderScrollbar() {
    Rect r=new Rect();
    r.Left=ScrollPos;
    r.Top=ListTop-1;
    r.Width=24;

    // Calculate scroll bar height
    int hh=0;
    for (int i=0;i<Fields.length;i++) {
      if (Fields[i].IsPresent() && (Fields[i].Flags & 0x20000)!=0 && (Fields[i].Flags & 0x10000)!=0) {
          Rect fldr=Fields[i].GetValueRect(PanelMode,0);
          hh=fldr.Top-ListTop;
          break;          // the first matching field gives the offset from the list top
      }
    }
    // The height spans the offset, every row and the gaps between rows, plus 2. For example,
    // hh=20, MaxHRow=18, NumRows=10 and OffsetRow()=2 give 20+180+18+2=220 pixels.
    r.Height=hh+MaxHRow*NumRows+OffsetRow()*(NumRows-1)+2;

    MainFrm.WriteStr("<div id=PSA"+FrIndex+" class=PanelScrollBar onscroll=\"Scrolla("+FrIndex+","+(Parent.Docked ? "true" : "false")+")\" style=\"left:"+r.Left+"px;top:"+r.Top+"px;height:"+r.Height+"px;\">");
    MainFrm.WriteStr("<div id=PSB"+FrIndex+" class=PanelScrollCnt></div></div>");
    // The same UpdateScrollbar call is written in both cases. When RDStatus is 2 it goes inside a
    // comment tagged scr instead of a script block.
    if (MainFrm.RDStatus!=2)
      MainFrm.WriteStr("<script>"+UpdateScrollbar(true)+"</script>");
    else
      MainFrm.WriteStr("<!--scr>"+UpdateScrollbar(true)+"-->");
   }



   String UpdateScrollbar(boolean Tips) {

    // Only panels with flag 0x20000 in PanelMode 0 get a call. Others get an empty string, so
    // callers can append the result without checking.
    if ((Flags & 0x20000)!=0 && PanelMode==0) {
     // Count records and get current record position from query 0
     int nr=0;
     boolean isdomod=false;
       if (Queries[0]!=null && Queries[0].IsDO) {
        if (Queries[0].IDColl!=null)
          isdomod=Queries[0].IDColl.IsModified();
        else {
          IDDocument Doc=GetDocument();
          if (Doc!=null)
           isdomod=Doc.IsModified();
        }
       }
       // nr stays 0 unless the panel is in status 2. With AllowMasterPanelNav false it also stays
       // 0 while the master document is modified, so the scrollbar then reports no records.
       boolean CanNavigate = iStatus == 2 && (AllowMasterPanelNav || !Queries[0].IsMasterDO || !isdomod); // browse status of the panel
       if (CanNavigate)
        nr=Queries[0].RecordCount();
       // Calculate scroll bar height
       int hh=0;
       for (int i=0;i<Fields.length;i++) {
         if (Fields[i].IsPresent() && (Fields[i].Flags & 0x20000)!=0 && (Fields[i].Flags & 0x10000)!=0) {
             Rect fldr=Fields[i].GetValueRect(PanelMode,0);
             hh=fldr.Top-ListTop;
             break;          // the first matching field gives the offset from the list top
         }
       }
      // When Tips is false, '.' is sent in place of the tip text.
      return "UpdateScrollBar("+FrIndex+","+nr+","+Queries[0].ActualPosition+","+NumRows+","+MaxHRow+","+hh+","+(Tips ? Glb.JSEncode(ScrollTip.toString()) : "'.'")+");";
     }
    return "";
   }

  public void SetModified(WebEntryPoint w) {
   if (iStatus==2)
    set_Status(3);
   if ((Flags & 0x2000000)!=0) {
    // AutoSaveSamFl is true only while UpdateRecords runs in the auto-save step. This keeps the
    // save's own changes from requesting another save.
    if (iStatus==3 && !AutoSaveSamFl)
     NeedAutoSave=true;
   }
   // The loop starts at 1 because query 0 is the panel's own record source. Only queries with
   // FieldIndex -1 are refreshed here.
   for (int i=1;i<UQueries();i++)
    if (Queries[i].FieldIndex==-1)
      Queries[i].UpdateLookup(-1,w);
  }

  @Override
  public void ProcessRequest(WebEntryPoint w, WebForm Parent, HttpServletRequest r, boolean flData) {
   boolean modif=false;
   boolean checkmodif=false; // set to true when at least one field with control type 4 changes
   boolean bSendOnSelect=false;

   // This is reset first so that only changes made during this request can trigger the auto-save
   // at the end.
   NeedAutoSave=false;
   if (flData) {
    InfoPriority=0; // Clear priority in case of new data
    int i;
    for (i=0;i<Fields.length;i++) {
      boolean imodif=Fields[i].ProcessRequest(w,Parent,r);
      if (imodif) {
       if (!checkmodif && VS.ControlType(Fields[i].VisualStyle)==4)
        checkmodif=true;
      }
      // The |= lets every field process its input even after an earlier field reported a change.
      modif|=imodif;
    }

    for (i=1;i<Queries.length;i++)
     if (Queries[i].UpdateLKE(w))
      modif=true;

    if (modif) {
     // check each row to see if anything has really changed;
     // unmodified rows past the last record are cleared
     if (checkmodif && (iStatus!=3) && (Flags & 0x800000)!=0) {
      boolean trulymodif=true;
      int m=Queries[0].GetAttRecNumber();
      int n=Queries[0].RecordCount();
      int j;
      for (i=0;i<NumRows;i++) {
        boolean omodif=IsRowModified(i);
        trulymodif|=omodif;
        if (!omodif && i+m>n)
         for (j=0;j<Fields.length;j++)
          Fields[j].bValues(i).Clear();
      }
      if (!trulymodif)
       modif=false;
     }
    }

    if (modif)
     SetModified(w);

    ReValidate();

    // The row selected before this request. It is compared at the end to decide whether the
    // current record must be reloaded.
    int oRow=AttR;

    if (ShowRowSelector) {  // search a radio button selection
      String p;
      if (w.ParamsObj().UseFastRowSelector) {
       // one selector button per row
       for (int j=0;j<NumRows;j++) {
        if (w.GetParameter("S"+FrIndex+"R"+j+".x")!=null) {
          AttR=j;
          SetInput();
          // set request name and add help..
          //
          boolean IsLookup=false;
          if (Parent!=null)
            if (Parent.OpenAs!=0)
              if (Parent.CloseOnSelection) {
              // close the window after selection
              w.DTTObj.SetRequestName("Lookup Selection","Lookup "+GetDTTCaption()+" closed",50);
              w.DTTObj.AddTestItem(iGuid,35,"Lookup "+GetDTTCaption()+" selection","",j);
              w.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(j+1)+" nel pannello "+GetDTTCaption());
              IsLookup=true;
            }

          if (!IsLookup) {
           w.DTTObj.SetRequestName("Row Selection","Panel"+GetDTTCaption()+" SelRow",50);
           w.DTTObj.AddTestItem(iGuid,30,"Panel "+GetDTTCaption()+" row selected","",AttR);
           w.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(AttR+1)+" del pannello "+GetDTTCaption());
          }
          bSendOnSelect=true;
          AcknowledgeWarnings();
          break; // found
        }
       }
      }
      else { // single selector parameter
       p=w.GetParameter("S"+FrIndex);
       if (p!=null && p.length()>0) {
        // The first character of the value is skipped and the rest is read as the row index.
        AttR=Integer.parseInt(p.substring(1));
        SetInput();
        // set request name and add help..
        //
        w.DTTObj.SetRequestName("Row Selection","Panel"+GetDTTCaption()+" SelRow",50);
        w.DTTObj.AddTestItem(iGuid,30,"Panel "+GetDTTCaption()+" row selected","",AttR);
        w.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(AttR+1)+" del pannello "+GetDTTCaption());
        bSendOnSelect=true;
       }
      }
     // Internal error control
     if (AttR>=NumRows || AttR<0)
      AttR=0;
    }

    if (EnableMultipleSel()) {
      // Multiple selection
      if (ShowMultipleSel()) {
       boolean AtLeastOne=false;
       for (int j=0;j<NumRows;j++)
        { // chk sel received -- look if there is a change
          String s=w.GetParameter("CHK"+FrIndex+"R"+j);
          if (s!=null) {
            boolean NVal=s.length()>0;
            if (RD3MultiSel(j,NVal))
              AtLeastOne=true;
          }
       }
       // One change-selection event covers all rows whose check box changed, not one event per
       // row.
       if (AtLeastOne) {
        IDVariant Canc=new IDVariant(0L);
        FireOnChangeSelection(-1,false,true,true,Canc);
       }
      }
      if (w.GetParameter("chks"+FrIndex+".x")!=null) { // toggle
       RD3PanelCommand("seltog");
       set_RD(true);
      }
      if (w.GetParameter("chkn"+FrIndex+".x")!=null) { // none
       RD3PanelCommand("selnone");
      }
      if (w.GetParameter("chka"+FrIndex+".x")!=null) { // all
       RD3PanelCommand("selall");
      }
    }

    int j;
    if (!bSendOnSelect)
     if (Parent.ActiveElement.length()>5) { // minimum is F?C?R?
      // For example, with FrIndex 3 and ActiveElement "F3C2R5", the text after the first R gives
      // row 5. The text between C and R gives field 2.
      if (Parent.ActiveElement.substring(0,("F"+FrIndex+"C").length()).equals("F"+FrIndex+"C")) { // this panel needs row change
       int m=Parent.ActiveElement.indexOf("R");
       if (m>0) {
        try {
         j=Integer.parseInt(Parent.ActiveElement.substring(m+1));
         if (j>=0 && j<NumRows && j!=AttR) {
          // Row can be changed if fields are readonly (i.e. IO fields)
          int n=Parent.ActiveElement.indexOf("C");
          n=Integer.parseInt(Parent.ActiveElement.substring(n+1,m));
          if (n>=0 && n<Fields.length)
           if (Fields[n].IsReadOnly(Fields[n].VisualStyle,AttR)) {
            AttR=j;
            w.DTTObj.SetRequestName("Row Selection","Panel"+GetDTTCaption()+" SelRow due to Cursor change",30);
            w.DTTObj.AddTestItem(iGuid,30,"Panel "+GetDTTCaption()+" row selected by pressing ENTER onto the field "+Fields[n].GetDTTCaption(),"",AttR);
            w.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(AttR+1)+" del pannello "+GetDTTCaption()+" premendo ENTER sul campo "+Fields[n].GetDTTCaption());
           }
         }
        } catch (NumberFormatException nfe) { }
       }
      }
     }

    boolean fine=false;
    // The first activation button found selects its row. fine stops the outer loop as well.
    for (i=0;i<Fields.length && !fine;i++)
     for (j=0;j<NumRows;j++)
      // field activation also selects the row
      if (Fields[i].CanActivate(j) && Fields[i].IdxPanel!=-1) {
       if (w.GetParameter("A"+FrIndex+"C"+i+"R"+j+".x")!=null) {
        AttR=j;
        w.DTTObj.SetRequestName("Row Selection","Panel"+GetDTTCaption()+" SelRow due to field activation",30);
        fine=true;
        break;
       }
      }
    // The current record is reloaded when the row changed or values were modified.
    if (oRow != AttR || modif) {
     w.DTTObj.AddMsg(3,iGuid,37,"IDPanel.ProcessRequest","Panel "+GetDTTCaption()+": selected Row = "+(AttR+1));
     Queries[0].UpdateIMDB(AttR,true,true,true);
    }
    if (bSendOnSelect) {
      FireOnSelectingRow();
    }
   }

   if (WasHidden && !flData) { // panels that are not exposed, invisible or collapsed at the beginning of the document must be updated when something is requested
    w.DTTObj.AddMsg(3,iGuid,72,"IDPanel.UpdatePanel","Panel "+GetDTTCaption()+": update performed for the first time (the panel was either invisible, collapsed or not exposed)");
    UpdatePanel(w);
    WasHidden=false;
   }

   if (!flData) {
    ReValidate();

     // Panel Commands
     if (w.GetParameter("lck"+FrIndex+".x")!=null)
        RD3PanelCommand("lock");
     if (w.GetParameter("unl"+FrIndex+".x")!=null)
        RD3PanelCommand("unlock");
     if (w.GetParameter("top"+FrIndex+".x")!=null)
        RD3PanelCommand("top");
     if (w.GetParameter("bottom"+FrIndex+".x")!=null)
        RD3PanelCommand("bottom");
     if (w.GetParameter("next"+FrIndex+".x")!=null)
        RD3PanelCommand("next");
     if (w.GetParameter("prev"+FrIndex+".x")!=null)
        RD3PanelCommand("prev");
     if (w.iwrd_wce.startsWith("PAN"+FrIndex+":MOV"))
      if (PanelCommand(1073741824,4,true)) {
       ScrollRecTo(Integer.parseInt(w.iwrd_wce.substring(("PAN"+FrIndex+":MOV").length())),w);
       RDScrollbar=false;
      }
      else
       RDScrollbar=true;
     if (w.GetParameter("find"+FrIndex+".x")!=null)
        RD3PanelCommand("find");
     if (w.GetParameter("search"+FrIndex+".x")!=null)
        RD3PanelCommand("search");
     if (w.GetParameter("delete"+FrIndex+".x")!=null)
        RD3PanelCommand("delete");
     if (w.GetParameter("refresh"+FrIndex+".x")!=null)
        RD3PanelCommand("refresh");
     if (w.GetParameter("cancel"+FrIndex+".x")!=null)
        RD3PanelCommand("cancel");
     if (w.GetParameter("save"+FrIndex+".x")!=null)
        RD3PanelCommand("save");
     if (w.GetParameter("insert"+FrIndex+".x")!=null)
        RD3PanelCommand("insert");
     if (w.GetParameter("dupl"+FrIndex+".x")!=null)
        RD3PanelCommand("dupl");
     if (w.GetParameter("print"+FrIndex+".x")!=null)
        RD3PanelCommand("print");
     if (w.GetParameter("csv"+FrIndex+".x")!=null)
        RD3PanelCommand("csv");
     if (w.GetParameter("att"+FrIndex+".x")!=null)
        RD3PanelCommand("attach");
     if (w.GetParameter("list"+FrIndex+".x")!=null)
        RD3PanelCommand("list");

     // Custom commands
     int ik;
     // Commands 0-7 use bits 262144<<icc, so command 3 is 2097152. Commands 8-15 use -1, -2, -4
     // and so on down to -128. Command icc reads parameter "cc"+(icc+1)+FrIndex.
     for (int icc=0;icc<16;icc++) {
      ik=0;
      if (icc>=8)
       switch (icc) {
        case 8 : ik=-1;break;
        case 9 : ik=-2;break;
        case 10 : ik=-4;break;
        case 11 : ik=-8;break;
        case 12 : ik=-16;break;
        case 13 : ik=-32;break;
        case 14 : ik=-64;break;
        case 15 : ik=-128;break;
       }
      else
       ik=262144<<icc;
      if (IsCommandEnabled(ik))
       if (CustomCommands[icc]!=null)
        if (w.GetParameter("cc"+(icc+1)+FrIndex+".x")!=null) {
         w.DTTObj.SetRequestName("Command "+CustomCommands[icc].Caption,"Panel "+GetDTTCaption()+": custom command "+CustomCommands[icc].Caption,50);
         w.DTTObj.AddTestItem(iGuid,32,"Panel "+GetDTTCaption()+" toolbar action","","cc"+(icc+1));
         w.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone "+CustomCommands[icc].Caption+" nella toolbar del pannello "+GetDTTCaption()+" ("+CustomCommands[icc].ToolTip+")");
         PanelCommand(ik,0,true);
        }
     }

     // Page change
     //
     int i;
     // Only the first page button found is honoured.
     for (i=0;i<Pages.length;i++)
      if (w.GetParameter("page"+FrIndex+"_"+i+".x")!=null) {
       w.DTTObj.SetRequestName("Change Page","Panel "+GetDTTCaption()+": go to page "+Pages[i].Header,50);
       set_Page(i);
       w.DTTObj.AddTestItem(Pages[i].iGuid,33,"Panel "+GetDTTCaption()+" change page","");
       w.DTTObj.AddHelpItem(0,0,0,0,"Premi il bottone CHANGE-PAGE nella toolbar del pannello "+GetDTTCaption());
       break;
      }

     for (i=0;i<Fields.length;i++)
      if (Fields[i].DataType==10 && Status()==2) {
       if (w.GetParameter("delblob"+FrIndex+"_"+i+".x")!=null) {
        RD3PanelCommand("delblob"+i);
        break;
       }
       else
       if (w.GetParameter("uplblob"+FrIndex+"_"+i+".x")!=null) {
        RD3PanelCommand("upload"+i);
        break;
       }
      }
      else {
       String p=w.GetParameter("sort"+FrIndex+"_"+i+".x"); // image index selected
       if (p!=null && p.length()>0) {
        int yp=0;
        try {
         // The click's Y point is 0 when it is missing or not a number.
         yp=Integer.parseInt(w.GetParameter("sort"+FrIndex+"_"+i+".y")); // Y point selected
        } catch (java.lang.Exception e) { }
        RD3Sort(i,yp);
       }
      }

     boolean fine=false;
     for (i=0;i<Fields.length && !fine;i++)
      for (int j=0;j<NumRows;j++)
       if (Fields[i].CanActivate(j))
        if (w.GetParameter("A"+FrIndex+"C"+i+"R"+j+".x")!=null) {
         w.DTTObj.SetRequestName("Activate Field","Panel "+GetDTTCaption()+": field "+Fields[i].GetDTTCaption()+" activated for row"+(j+1),50);
         w.DTTObj.AddTestItem(Fields[i].iGuid,41,"Panel field "+Fields[i].GetDTTCaption()+" activation","",j+"act");
         w.DTTObj.AddHelpItem(0,0,0,0,"Attiva il campo "+Fields[i].GetDTTCaption()
              +(Layout() == 1 ? "" : " della riga "+(j+1))+" nel panello "+GetDTTCaption());
         Fields[i].Activate(j);
         // the user is surely on this field so we can say that he actually activates it
         if (j<Fields[i].UValues()) // only if the field is actually loaded
          Fields[i].bValues(j).RDField=true;
         fine=true;
         break;
        }
    if (Parent.OpenAs!=0)
      if (Parent.CloseOnSelection) {
        for (int j=0;j<NumRows;j++) {
         if (w.GetParameter("S"+FrIndex+"R"+j+".x")!=null) {
          // close the window after selection
          w.DTTObj.SetRequestName("Lookup Selection","Lookup "+GetDTTCaption()+" closed",50);
          // With the fast row selector, the data pass already recorded these test and help items.
          if (!w.ParamsObj().UseFastRowSelector) {
            w.DTTObj.AddTestItem(iGuid,35,"Lookup "+GetDTTCaption()+" selection","",j);
            w.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(j+1)+" nel pannello "+GetDTTCaption());
          }
          MainFrm.UnloadForm(Parent.FormIdx,true);
          break;
         }
        }
      }
   }

   // Auto-save runs after all commands of the request have been handled. AutoSaveSamFl is raised
   // around UpdateRecords so SetModified does not set NeedAutoSave again.
   if (NeedAutoSave) {
    AutoSaveSamFl=true;
    if (MainFrm!=null) {
     MainFrm.DTTObj.AddMsg(3,iGuid,165,"IDPanel.SetStatus","Panel "+GetDTTCaption()+": Auto Saving");
    }
    UpdateRecords(MainFrm,true);
    AutoSaveSamFl=false;
    NeedAutoSave=false;
   }
   UpdateIndicator(false);

   // Sub-frames are processed last and receive the same flData.
   for (int i=0;i<Fields.length;i++)
    if (Fields[i].SubFrame>0)
     Parent.Frames[Fields[i].SubFrame].ProcessRequest(w,r,flData);
  }
//-----------------------

  public Rect GetBoundRect() { return GetBoundRect(false); }



  public Rect GetBoundRect(boolean recalc) {
   // The stored rectangle is used only when it has a positive size and no recalculation is asked
   // for. Otherwise the extent is measured again from the fields.
   if (BoundRect!=null && BoundRect.Width>0 && BoundRect.Height>0 && !recalc)
    return BoundRect;
   Rect r=new Rect();
   Rect rf=new Rect();
   for (int i=0;i<Fields.length;i++)
    if (Fields[i].IsPresent()) {
     // The last row is measured because it reaches furthest down.
     rf=Fields[i].GetValueRect(PanelMode,NumRows-1);
     if (rf.Left+rf.Width>r.Width)
      r.Width=rf.Left+rf.Width;
     if (rf.Top+rf.Height>r.Height)
      r.Height=rf.Top+rf.Height;
     rf=Fields[i].GetHeaderRect(PanelMode);
     if (rf.Left+rf.Width>r.Width)
      r.Width=rf.Left+rf.Width;
     if (rf.Top+rf.Height>r.Height)
      r.Height=rf.Top+rf.Height;
    }
// leave room for the RD scrollbar
    if (PanelMode==0 && (Flags & 0x20000)!=0) {
      // For example, ScrollPos=300 makes the width at least 318, so 326 is returned after the
      // 8-pixel margin.
      int minw=ScrollPos+18;
      if (r.Width<minw)
        r.Width=minw;
    }
    r.Width+=8;
    r.Height+=8;
   return r;
  }
		
	public boolean FindData(WebEntryPoint w, boolean flEmpty, boolean flUpdate) {
		boolean spostato=false;
		if (iStatus!=1 && !flUpdate) {
			if (MainFrm!=null) MainFrm.DTTObj.AddMsg(2,iGuid,78,"IDPanel.FindData","Panel "+GetDTTCaption()+": can't find data (status <> QBE)");
			return spostato;
		}
		if (iStatus==1) SaveQBE(1);
		if (Queries[0].FindData(w,flEmpty)) {
			// If nothing matched a search with QBE parameters, the panel goes back to QBE. The
			// status is set to 2 first because EnterQBE only accepts status 2 or 0.
			if (QBEEmpty && Queries[0].RecordCount()==0 && !flUpdate && !flEmpty  && Queries[0].NumQBEParameters>0 ) {
				MainFrm.set_AlertMessage(new IDVariant(w.RTCObj.GetConst("D6CE2977-47A4-4BB4-BB6A-D28B1F5D63EB","Nessun dato trovato. Modificate i criteri di ricerca oppure premete F7 per inserire un nuovo dato")));
				iStatus=2;
				RD3Change(1);
				EnterQBE();
				RefreshDynProp();
				return spostato;
				}
			if (Queries[0].IMDBDataSource==-1 || iStatus==1) {
				// GetQBETips is read while the status is 1. The previous status is restored before
				// set_Status(2).
				int oldst=iStatus;iStatus=1;
				QBETip=GetQBETips(); QBETipText=GetQBETips(false); RD3Change(28); iStatus=oldst;
				}
			set_Status(2);
			Queries[0].FillPanel(w);
			RefreshScrollTips();
			  if ((MainFrm.IsMobile() || MainFrm.IsBootstrap() || IsFluidPanel()) && OrgDynRows>0 ) {
			  	int np=ActualPosition();
				// Clamped to the record count, so the dynamic row count is reset only when the
				// current position fits within the original number of rows.
				if (np>Queries[0].RecordCount()) np=Queries[0].RecordCount();
				if (np<=OrgDynRows) SetDynRows(OrgDynRows,DynamicHeight);
				}
			if (IsDO()) UpdateDynRows(Queries[0].RecordCount());
	        if (!IsDO()) {
	        	// One slot per record plus NumRows, so rows past the last record also have a slot.
	        	// For example, 10 records and NumRows 5 give 15 entries.
	        	SelectedRows= new boolean[Queries[0].RecordCount()+NumRows];
				if (MainFrm.ParamsObj().UseRD3) RD3Sendmulti=true;
	        	}
			// Captured before FireAfterFind and grouping, so the return value reports a move made
			// by the event handler or the regrouping.
			int OldR=AttR;int OldPos=ActualPosition();
			FireAfterFind(flEmpty ? 8 : 4);
			if (GroupingEnabled() && ShowGroups() && GroupingList.size()>0) 
				RefreshGrouping(true);
	        spostato=(OldR!=AttR || OldPos!=ActualPosition());
	        // Under flag 0x10000 the layout switches to 0 after a non-empty find. EnterQBE
	        // switches it back to 1 under the same flag.
	        if ((Flags & 0x10000)!=0 && !flEmpty && (Queries[0].RecordCount()>1 || MainFrm.IsMobile() || MainFrm.IsBootstrap() || IsFluidPanel())) set_Layout(0);
	        ReValidate();
	        ResetRD3Cache();
	        }
	    return spostato;
		}

	public void ScrollRecBy(int n, WebEntryPoint w) { ScrollRecBy(n,w,true,true); }

	public void ScrollRecBy(int n, WebEntryPoint w, boolean flCheckStatus) { ScrollRecBy(n,w,flCheckStatus,true); }
	
	public void ScrollRecBy(int n, WebEntryPoint w, boolean flCheckStatus,boolean flLKE) {
		// Outside DATA the scroll is skipped. In status 3 only RD3Change(31) is raised.
		if (flCheckStatus && !(iStatus==2)) {
			if (iStatus==3) RD3Change(31);
			}
		else {
			set_RDCaption(true);
			Queries[0].ScrollBy(n);
			Queries[0].FillPanel(w, flLKE);
			RDScrollbar=true;
			ReValidate();
			}
		}
	
	public void ScrollRecTo(int n, WebEntryPoint w) { ScrollRecTo(n,w,true); }

	public void ScrollRecTo(int n, WebEntryPoint w, boolean flCheckStatus) {
		if (flCheckStatus && !(iStatus==2)) {
			if (iStatus==3) RD3Change(31);
			}
		else {
			set_RDCaption(true);
			Queries[0].ScrollTo(n);
			Queries[0].FillPanel(w);
			RDScrollbar=true;
			ReValidate();
			}
		}
	
	@Override
	public String GetCaption(String SrcCaption, WebEntryPoint w) {
	    String s=Parent.Frames[FrIndex].UseSmallIcon(w)?"_sm.gif":".gif";
	    String imal=w.ParamsObj().HtmlConstraints==1 ? "class=abm" : "align=absmiddle";
	    StringBuffer c=new StringBuffer();
	    if (iImage.length()>0)  c.append("<img "+imal+
						" src=\"images/"+iImage+
						"\" alt=\"\">&nbsp;&nbsp;");
		c.append(Glb.HTMLEncode(SrcCaption, false, true));
	    if (IndText.length()>0 && ShowStatusbar && !Collapsed) {
	    	// The indicator class follows the status: 1 gives PanIndQbe, 3 gives PanIndUpd, and
	    	// anything else gives PanIndData.
	    	String ClsName="PanIndData";
	    	if (Status()==1) ClsName="PanIndQbe";
	    	if (Status()==3) ClsName="PanIndUpd";
	      c.append(":&nbsp;<span class="+ClsName+">"+Glb.HTMLEncode(IndText, false, true)+"</span>");
	      }
	    return c.toString();
	    }

	public void UpdateIndicator(boolean flEmpty) {
		IndText="";
		if (!flEmpty) {
			String imal=MainFrm.ParamsObj().HtmlConstraints==1 ? "class=abm" : "align=absmiddle";
			String InfoMsg="";
			switch (iStatus) {
				case 1:
					IndText=MainFrm.RTCObj.GetConst("B04012F8-21CC-45C3-9879-B32D52AF4061","Inserisci criteri di ricerca");
					InfoMsg=MainFrm.RTCObj.GetConst("ED702DCB-EEFD-42B0-BF49-02CF6B902BD4",
						"Inserisci nella riga evidenziata i criteri di ricerca, poi premi il tasto <img "+imal+" src=\"images/find_sm.gif\" alt=\"\"> per cercare i dati nel database.");
					break;
				case 2: {
					// m is the 1-based number of the current record: the first visible record plus
					// AttR. For example, 11 + 2 = 13. When n is -1 the total is unknown, so only
					// "Riga m" is shown.
					int n=Queries[0].RecordCount(); int m=Queries[0].GetAttRecNumber()+AttR;
					if (n==-1) IndText=IDL.FormatMessage(MainFrm.RTCObj.GetConst("156D9D40-97F9-461C-B8E5-347E75C471FB",new IDVariant("Riga |1")),new IDVariant(m),null,null,null,null,null).stringValue();
				  else {
					if (m<=n) {
						IndText=IDL.FormatMessage(MainFrm.RTCObj.GetConst("A681B53C-BE95-4FEC-8BBE-99A4C3C27576",new IDVariant("Riga |1 di |2")),new IDVariant(m),new IDVariant(n),null,null,null,null).stringValue();
						// The "+" means the collection still has more elements to load.
						if (Queries[0].IDColl!=null && Queries[0].IDColl.HasMoreElements) IndText+="+";
						}
					else { if ((Flags & 0x800000)!=0) IndText=MainFrm.RTCObj.GetConst("6ABFFB5D-2E2C-40EF-AD39-9FADA6B96563","Nuova Riga");
							else IndText=IDL.FormatMessage(MainFrm.RTCObj.GetConst("156D9D40-97F9-461C-B8E5-347E75C471FB",new IDVariant("Riga |1")),new IDVariant(m),null,null,null,null,null).stringValue();
						}
					}
				  if (Locked() && Lockable) InfoMsg=MainFrm.RTCObj.GetConst("12218460-A979-4AE4-A515-C2691BC5365E","Per modificare i dati visualizzati devi prima sbloccare il pannello premendo <img "+imal+" src=\"images/lock_sm.gif\" alt=\"\">.");
				  else {
						if (!Locked()) {
							if (m>n) InfoMsg=MainFrm.RTCObj.GetConst("5F525AD6-9B6B-422A-BE62-1AAF758DD5B5",
							"Puoi inserire una nuova riga scrivendo i dati direttamente qui. Per salvarli premi il tasto <img "+imal+" src=\"images/update_sm.gif\" alt=\"\">.");
							else {
								if (Parent.OpenAs!=0) {
									if (ShowRowSelector) {
										if (isSimpleList() && Parent.CloseOnSelection) InfoMsg=MainFrm.RTCObj.GetConst("76DF611E-651B-47E1-BD35-AF20C5C0A701",
												"Cliccando un tasto <img "+imal+" src=\"images/rs.gif\" alt=\"\"> riporterai i dati selezionati nella videata sottostante.");
										else if (Parent.VisualFlag(64)!=0) InfoMsg=MainFrm.RTCObj.GetConst("CAFC58E3-A710-4182-95C1-02790F6E2CB0",
											"Seleziona una riga premendo <img "+imal+" src=\"images/rs.gif\" alt=\"\">, poi premi <img "+imal+" src=\"images/myes_sm.gif\" alt=\"\"> per riportare i dati nella videata sottostante.");
										}
									else {
										if (isSimpleList() && Parent.CloseOnSelection) InfoMsg=MainFrm.RTCObj.GetConst("55EFD258-557A-476B-847A-75FD6513B9AB",
											"Facendo doppio click su una cella riporterai i dati selezionati nella videata sottostante.");
										else if (Parent.VisualFlag(64)!=0) InfoMsg=MainFrm.RTCObj.GetConst("CDB6D1ED-65FE-4E9C-AFC4-8420A0DA42AB",
											"Seleziona una riga posizionando il cursore su una cella, poi premi <img "+imal+" src=\"images/myes_sm.gif\" alt=\"\"> per riportare i dati nella videata sottostante.");
										}
									}
								else InfoMsg=IDL.FormatMessage(MainFrm.RTCObj.GetConst("C52DA618-C8C9-4FF0-A3A6-81445E3B054E",new IDVariant("Sono state trovate |1 righe; puoi scorrerle con i tasti freccia, oppure modificare i dati")), new IDVariant(n),null,null,null,null,null).stringValue();
								}
							}
						}
					// The info message is dropped when the parent already shows other messages.
					if (Parent.HasOtherMessages(this)) {
						if (MainFrm!=null) MainFrm.DTTObj.AddMsg(3,iGuid,41,"IDPanel.UpdateIndicator","Panel "+GetDTTCaption()+": hide info message "+InfoMsg);
						InfoMsg=""; 
						}
					break; }
				case 3:
					IndText=MainFrm.RTCObj.GetConst("C3123089-8533-472D-91BC-F394F71B4FEF","DATI MODIFICATI");
					InfoMsg=MainFrm.RTCObj.GetConst("4F66F26E-D6C9-471C-8C2C-B63B0BB83E31",
						"Hai modificato i dati visualizzati; se vuoi registrarli nel database premi <img "+imal+" src=\"images/update_sm.gif\" alt=\"\">, se vuoi annullare le modifiche premi <img "+imal+" src=\"images/cancel_sm.gif\" alt=\"\">.");
					break;
				}
			if (Queries[0].IsMasterDO) {
				if (Queries[0].IDColl==null) IndText="";
				boolean docmod=false;
				if (Queries[0].DocTempl!=null) 
					docmod=Queries[0].IDColl.IsModified();
				else {
					IDDocument Doc=GetDocument();
					if (Doc!=null) docmod=Doc.IsModified(); 
					}
				// The repaint happens only when the modified state changes. MasterDocMod keeps the
				// last state seen.
				if ((docmod!=MasterDocMod)) {
					MasterDocMod=docmod;
					set_RDCaption(true);
					RDScrollbar=true;
					RD3Change(1);
					SetRDRowSel(-1,true);
					}
				if (docmod && Queries[0].DocTempl!=null) {SetRDRowSel(-1,true); }
				if (docmod) {
					IndText=MainFrm.RTCObj.GetConst("C3123089-8533-472D-91BC-F394F71B4FEF","MODIFICATO");
					InfoMsg=MainFrm.RTCObj.GetConst("4F66F26E-D6C9-471C-8C2C-B63B0BB83E31",
						"Hai modificato i dati visualizzati; se vuoi registrarli nel database premi <img "+imal+" src=\"images/update_sm.gif\" alt=\"\">, se vuoi annullare le modifiche premi <img "+imal+" src=\"images/cancel_sm.gif\" alt=\"\">.");
					}
				}
			SetInfoMessage(InfoMsg, 0);
			}
		}

	public void EnterQBE() {
		// QBE can be entered only from status 2 or 0. Any other status is logged and ignored.
		if (iStatus!=2 && iStatus!=0) {
			if (MainFrm!=null) MainFrm.DTTObj.AddMsg(2,iGuid,42,"IDPanel.EnterQBE","Panel "+GetDTTCaption()+" status is not DATA (Current status = "+DecodeStatus(iStatus)+")");
			return;
			}
		if (Queries.length>0) {
			Queries[0].CloseData();
			RDScrollbar=true;
			if ((Flags & 0x10000)!=0) set_Layout(1);
			SaveQBE(2);
			// The current row goes back to the first one when the criteria row is shown.
			AttR=0;
			Queries[0].UpdateIMDB(0,true,true,true);
			set_Status(1);
			ResetRD3Cache();
			Queries[0].DoUpdateLookups(0,MainFrm);
			if (MainFrm.ParamsObj().UseRD3) Parent.RemovePanelTempMsg(this);
			}
		}

	public boolean DeleteRecord(WebEntryPoint w) { return DeleteRecord(w,false);}
	
	public boolean DeleteRecord(WebEntryPoint w, boolean flMultiple) {
		IDVariant Cancel=new IDVariant();
		// A delete needs status DATA, flag 0x400000, and a current row that is an existing record
		// rather than the empty row after the last one.
		boolean ok=true; if (!(iStatus==2) || (Flags & 0x400000)==0) ok=false;
		if (Queries[0].GetAttRecNumber()+AttR>Queries[0].RecordCount()) ok=false;
		if (ok) {
			if (MainFrm.ParamsObj().UseRD3) Parent.RemovePanelTempMsg(this);
			FireBeforeDelete(Cancel);
			if (Cancel.isTrue()) {
				if (MainFrm!=null)  MainFrm.DTTObj.AddMsg(3,iGuid,79,"IDPanel.DeleteRecord","Panel "+GetDTTCaption()+": record delete canceled");
				ok=false;
				}
			}
		if (ok && !Queries[0].DeleteRecord(w)) {
			ok=false;
			if (!IsDO()) Queries[0].RefreshQuery(w);
			else {
				IDDocument d=GetDocument();
				if (d!=null) DumpDocErrors(d,AttR,true,null);
				}
			}
		if (ok) {
			if (!IsDO()) {
				// The selection flags after the deleted record shift down by one and the last slot
				// is cleared. For example, deleting record 3 moves index 3 to 2, 4 to 3, and so
				// on.
				for(int i=Queries[0].GetAttRecNumber()+AttR-1;i<SelectedRows.length-1;i++) SelectedRows[i]=SelectedRows[i+1];
				SelectedRows[SelectedRows.length-1]=false;
				if (MainFrm.ParamsObj().UseRD3) RD3Sendmulti=true;
				}
			FireAfterDelete();
			ClearRD3Cache(Queries[0].GetAttRecNumber()+AttR);
			RD3Change(32);
			if (IsDO()) RD3Change(1);
			// Sorting, window adjustment and focus are done only for single deletes. For multiple
			// deletes n stays 0, so only a refresh scroll happens.
			if (!flMultiple && SortingList!=null && SortingList.size()>0) EnableSorting();
			int n=0;
			if (!flMultiple) {
				int ap=Queries[0].GetAttRecNumber();
				int nr=Queries[0].RecordCount();
				// If the visible window runs past the end, it scrolls back. For example, ap 8,
				// NumRows 5, nr 11 gives n = 11 - 13 + 1 = -1. Otherwise n is 0 and the call only
				// repaints.
				if (ap+NumRows>nr) n= nr-(ap+NumRows)+1;
				}
			ScrollRecBy(n,w);
			if (!flMultiple) {
				int ap=Queries[0].GetAttRecNumber();
				int nr=Queries[0].RecordCount();
				// At the top of the list with AttR at or past the record count, focus moves to row
				// nr-1.
				if (ap==1 && AttR>=nr) SetInput(nr-1,FocusedColumn(),1,false);
				SetInfoMessage(w.RTCObj.GetConst("3B24C9F0-A217-41B3-BC27-D02224BCE92E","La riga \u00e8 stata cancellata come richiesto."));
				if (!IsIMDB() && (!IsDO() || Queries[0].IsMasterDO)) MainFrm.SoundAction("play","delete");
				UpdateDynRows(Queries[0].RecordCount());
				}
			}
		return ok;
		}

	public void RefreshQuery(WebEntryPoint w) {
		boolean ok=true;
		// In QBE nothing is reloaded.
		if (iStatus==1) { if (MainFrm!=null) MainFrm.DTTObj.AddMsg(2,iGuid,80,"IDPanel.RefreshQuery","Panel "+GetDTTCaption()+": refresh not done (status = QBE)"); ok=false; }
		if (ok) {
			// The lock is released before the data is reread.
			ReleaseLock();
			}
		if (ok && MainFrm.ParamsObj().UseRD3) Parent.RemovePanelTempMsg(this);
		if (ok && Queries[0].RefreshQuery(w)) {
			set_Status(2);
			ResetRD3Cache();
			ScrollRecTo(Queries[0].GetAttRecNumber(),w);
			RefreshScrollTips();
			// The selection flags are rebuilt, because the number of records may have changed.
			if (!IsDO()) SelectedRows= new boolean[Queries[0].RecordCount()+NumRows];
			FireAfterFind(64);
			ReValidate();
			SetInfoMessage(w.RTCObj.GetConst("D6EBD0AE-8610-419F-B17C-6B89516A780F","I dati sono stati riletti dal database."));
			if (!IsDO() && MainFrm.ParamsObj().UseRD3) RD3Sendmulti=true;
			}
		else ok=false;
		}
	
	public void CancelUpdate(WebEntryPoint w) {
		// In QBE, cancelling clears the search criteria and leaves the data untouched.
		if (iStatus==1) {
			SaveQBE(3);
			Queries[0].DoUpdateLookups(0,MainFrm);
			Queries[0].UpdateIMDB(0,true,true,true);
			SetInfoMessage(w.RTCObj.GetConst("B9659CF1-1CF2-43f1-A8B8-BC093C796877","I criteri di ricerca sono stati azzerati"));
			return;
			}
		if (MainFrm.ParamsObj().UseRD3) Parent.RemovePanelTempMsg(this);
		// The collection or document is restored to its original values and its errors are
		// cleared. For a document, the caches are reset only if it was modified.
		if (Queries[0].IsDO) {
			if (Queries[0].IDColl!=null) {
				Queries[0].IDColl.RestoreOriginal();
				Queries[0].IDColl.ClearErrors();
				ResetRD3Cache();
				Queries[0].BlobCache.clear();
			} else {
				IDDocument d=GetDocument();
				if (d!=null) {
         			if (d.IsModified()) {
         				ResetRD3Cache();
        				Queries[0].BlobCache.clear();
        			}
					d.RestoreOriginal();
					d.ClearErrors();
					}
				}
			ReleaseLock();
			}
		int oldst=iStatus;
		RD3ClearLookups();
		// status forced to DATA only for the repaint scroll, then restored
		iStatus=2;
		ScrollRecBy(0,w,false);iStatus=oldst;
		set_Status(2);
		SetRDRowSel(-1,true);
		RD3Change(1);if (IsDO()) RD3Change(32);
		int ap=Queries[0].ActualPosition;int nr=Queries[0].RecordCount();
		if (ap>nr) ScrollRecBy(ap-nr,w,false); //otteniamo l'ultima riga
		SetInfoMessage(w.RTCObj.GetConst("DDF707E9-8BED-48E6-B60E-2FE128DAD5C9","Le modifiche ai dati sono state annullate"));
		UpdateDynRows(Queries[0].RecordCount());
		}
	
	public boolean UpdateRecords(WebEntryPoint w) { return UpdateRecords(w,false); }
	
	public boolean UpdateRecords(WebEntryPoint w,boolean AutoSave) {return UpdateRecords(w, AutoSave, null);}
	
	
	public boolean UpdateRecords (WebEntryPoint w, boolean AutoSave, java.util.LinkedList NoCollList)
		{
		boolean ok = true;
		boolean docerr = false;
		
		//Only if panel is not yet updated
		if (iStatus != 3)
			{
			//If panel does not change data no need to throw an update not done alert
			ok = Queries[0].IsDO;
            if (!ok && MainFrm != null)
                MainFrm.DTTObj.AddMsg( 2, iGuid, 81, "IDPanel.UpdateRecords", "Panel " + GetDTTCaption() + ": update not done (status <> UPDATED)");
            }
		
		// An explicit save, or any panel not backed by a DataObject, uses the Final error modes.
		// An autosave of a DataObject keeps the Edit modes. CanAddErrMsg reads this flag on the
		// topmost master panel.
		FinalUpdate = !AutoSave || !Queries[0].IsDO;
		
		ReValidate ();
		if (iStatus == 3 && IsPanelInError () && !Queries[0].IsDO) 
			{
			if (MainFrm != null) 
				MainFrm.DTTObj.AddMsg( 2, iGuid, 82, "IDPanel.UpdateRecords", "Panel " + GetDTTCaption() + ": update not done (panel is in error state)");
			ok = false;
			}
		if (MainFrm.ParamsObj().UseRD3 && Queries[0].IsMasterDO && !AutoSave) 
			Parent.RemovePanelTempMsg (this);
			
		if (ok) 
			{
			if (!Queries[0].UpdateRecords (w))
				ok = false;
			}

		// A detail panel's explicit save cascades to its master panel. The shared NoCollList is
		// created only when a collection is involved.
		if (!Queries[0].IsMasterDO && !AutoSave && MasterPanelIdx > 0)
			{
			 if (ok)
			 	{
			 	if (Queries[0].IDColl != null && NoCollList == null) 
			 		NoCollList = new java.util.LinkedList ();
			 	((IDPanel) Parent.Frames[MasterPanelIdx].Content).UpdateRecords (MainFrm,false, NoCollList);
			 	RD3Change (1);
			 	}
			 else 
			 	{
			 	if (Queries[0].IDColl != null)
			 		DumpCollErrors (Queries[0].IDColl, true, null, NoCollList);
			 	else
			 		DumpDocErrors (GetDocument(), AttR, true, NoCollList);
			 	}
			}
		else if (NoCollList != null)		//Update Master Document
			{
			IDVariant Cancel = new IDVariant ();
			if (MainFrm != null) 
				MainFrm.DTTObj.AddMsg( 3, iGuid, 63, "IDPanel.OnPanelCommand",
						 "Panel " + GetDTTCaption() + ": Updating Master Document -> Firing OnPanelCommand(PCM_UPDATE) event");
			Parent.OnPanelCommand (this, new IDVariant (128L), Cancel, new IDVariant (false));
			if (Cancel.isTrue ()) 
				{
				if (MainFrm != null) 
					MainFrm.DTTObj.AddMsg( 3, iGuid, 77, "IDPanel.OnPanelCommand", "Panel " + GetDTTCaption() + ": Updating Master Document canceled");
				return false;			
				}
			}
		
		
		if (Queries[0].IsMasterDO && !AutoSave && (Queries[0].DocTempl != null || CanSaveMasterDoc()))
			{
			IDDocument d = GetDocument ();
			if (Queries[0].DocTempl != null)
				ok = Queries[0].IDColl.Validate (0);
			else if (d != null) 
				{
				d.ReconnectChildren (9999);
				ok = d.Validate (0, 9999, true); 		//Launch Validation
				}
			else 		//No doc
				ok = false;
			
			Exception Ex = null;		
			// Exceptions from saving are kept in Ex so FireDBError can report them.
			if (ok) 
				try 
					{		
					if (Queries[0].DocTempl != null)
						{
						ok = Queries[0].IDColl.SaveToDB (9999, false);
						if (ok) 
							Queries[0].IDColl.PurgeDeleted ();
						}
					else
						ok = d.SaveToDB (9999, false); 
					if (ok) 
						{
						Queries[0].RefreshAllLookups ();
						ReleaseLock ();
						}
					w.DTTObj.AddMsg( 3, iGuid, 59, "IDPanel.FireAfterCommit", "Panel " + GetDTTCaption() + ": Fire AfterCommit After Document Saving");
					Parent.AfterCommit (this, new IDVariant (1L), new IDVariant (0L));
					}catch (Exception e) 
						{
						Ex = e;
						ok = false;
						}
			
			if (!ok) 
				{
				docerr = true;
				IDDocument lfc;
				if (Queries[0].DocTempl == null) 
					{
					DumpDocErrors (d, AttR, true, NoCollList);
					lfc = d.GetFailedDoc ();
					}
				else 
					{
				
					// If DumpCollErrors adds no message, the failing document is searched for,
					// brought on screen and dumped again. UIMode and position are saved first and
					// restored after the scan, so the search does not move the collection.
					int msgcount = Parent.Messages.size();
					DumpCollErrors (Queries[0].IDColl, true, null, NoCollList);
					lfc = Queries[0].IDColl.GetFailedDoc ();
					//No new message: move to the first document in error
					if (msgcount == Parent.Messages.size()) 
						if (AllowMasterPanelNav)
							{
							boolean wasUi = Queries[0].IDColl.UIMode ();
							int abspos = Queries[0].IDColl.AbsolutePosition ();
							Queries[0].IDColl.set_UIMode (true);
							Queries[0].IDColl.MoveFirst ();
							int idx = 0;
							boolean found = false;
							do {
								if (Queries[0].IDColl.IsEof ())
									break;
								IDDocument dc = Queries[0].IDColl.GetAt ();
								if (dc.HasErrors ()) 
									{
									found = true;
									break;
									}
								Queries[0].IDColl.MoveNext ();
								idx++;
							} while (true);
							Queries[0].IDColl.set_UIMode (wasUi);
							Queries[0].IDColl.set_AbsolutePosition (abspos);
							if (found) 
								{
								// idx is 0-based in the collection, while GetAttRecNumber is the
								// 1-based first visible record. With first record 11 and NumRows
								// 10, records 11 to 20 are visible, so idx 14 (record 15) lands on
								// row 4 without scrolling.
								if (idx + 1 < Queries[0].GetAttRecNumber () || idx + 1 >= Queries[0].GetAttRecNumber () + NumRows) 
									if (Layout () == 0  
									    && (MainFrm.IsMobile () || MainFrm.IsBootstrap() ||IsFluidPanel()))
										{
										SetDynRows (idx + 1, DynamicHeight);
										set_SelectedRow (idx );
										}
									else 
										{
										ScrollRecTo (idx + 1, MainFrm, false);
										set_SelectedRow (0);
										}
								else
									if (idx + 1 - Queries[0].GetAttRecNumber () != AttR) 
										set_SelectedRow (idx + 1 - Queries[0].GetAttRecNumber ());
								
								DumpCollErrors (Queries[0].IDColl, true, null, NoCollList);
								lfc = Queries[0].IDColl.GetFailedDoc ();
								}
							}
					}
							
				FireDBError (new IDVariant (true), new IDVariant (true),  Ex, 2, lfc);
				}
			
			
			}
		
			
			
		
		if (ok)
			{
			set_Status (2);
			ScrollRecBy(0, w, true, !AutoSave);
			if (!AutoSave && (!IsDO () || Queries[0].IsMasterDO))
				{
				SetInfoMessage (w.RTCObj.GetConst("F2967EE7-7E44-494E-851E-C92610167032", "Le modifiche ai dati sono state registrate nel database"));
				MainFrm.SoundAction ("play", "update");

				}
			} 
		else
			if (docerr || IsPanelInError ())
				{
				PField FirstErrorFld = null;
				boolean CurrPageHasErrors = false;
				int nErrRow = -1, nErrCol = -1;
				// The scan stops at the first error on the current page. The first error overall
				// is remembered so the panel can switch to its page.
				for (int i = 0; i < NumRows && !CurrPageHasErrors; i++)
					for (int j = 0; j < Fields.length && !CurrPageHasErrors; j++)
						if (Fields[j].bValues(i).IsError()) 
							{
							if (FirstErrorFld == null) 
								{
								FirstErrorFld = Fields[j];
								nErrCol = j;
								nErrRow = i;
								}
							if (Fields[j].Page == Page()) 
								CurrPageHasErrors = true;
							}
				
				if (!CurrPageHasErrors && FirstErrorFld != null && FirstErrorFld.Page != -1 && FirstErrorFld.Page != Page()) 
					{
					set_Page (FirstErrorFld.Page);
					// Focus moves only if the page change actually took effect.
					if (Page () == FirstErrorFld.Page)
						SetInput (nErrRow, nErrCol, 1);
					}
				
				if (CanAddErrMsg(-1, 0) && MainFrm != null)
					w.set_AlertMessage(new IDVariant(w.RTCObj.GetConst("2B8EC54C-226D-46B7-AF0B-47A1489AAAEC", "Impossibile salvare i dati. E' necessario prima correggere gli errori indicati nella barra dei messaggi.")));
				else  
					SetInfoMessage (w.RTCObj.GetConst("E785334F-B7B1-4BF9-9E32-8C3101DDB78C", "Non è stato possibile registrare i dati nel database per gli indicati motivi."));
				}
		
		// Runs after success or failure alike.
		SetRDRowSel (-1, true);
		RD3Change (32);
		
		return ok;
		}
	
	
	public void GoInsertRecord (WebEntryPoint w)
	    {  
	    boolean ok = true;
	    
	    if (iStatus == 3)
	        {
	        if (MainFrm != null)
                MainFrm.DTTObj.AddMsg( 2, iGuid, 83, "IDPanel.GoInsertRecord", "Panel " + GetDTTCaption() + ": insert not done (status = UPDATED)");
	        ok = false;
	        } 
	    
	    // Insert on a locked panel is allowed only when unlocking is permitted and succeeds.
	    if (ok && Locked()  && EnableInsertWhenLocked ())
	        {
	        set_Locked (false);
	        if (Locked()) 
	            {
    		    RD3FrameChange(4);
                if (MainFrm != null)
                    MainFrm.DTTObj.AddMsg( 2, iGuid, 83, "IDPanel.GoInsertRecord", "Panel " + GetDTTCaption() + ": insert not done (locked = true)");
	            ok = false;
	            }
	        }
	    
	    if (ok && iStatus == 1)
	        {
	        // A refresh may change InitStatus. A value of 4 is restored so the placeholder
	        // handling below still runs.
	        int oldInitSt = InitStatus;
	        FindData (w, true, false);			//Refresh
	        if (iStatus != 2)
	        	ok = false; 
	        if (oldInitSt != InitStatus && oldInitSt == 4)
	       		InitStatus = 4;
	        } 

	    if (ok)
	        {
	        if (((Flags & 0x10000) != 0) || MainFrm.IsBootstrap()) 
	        	set_Layout (1);		//Cambia layout
	        
	        if (MainFrm.IsMobile() || MainFrm.IsBootstrap() || IsFluidPanel())
	        	if (DynamicRows <= Queries[0].RecordCount())
	        		SetDynRows (Queries[0].RecordCount() + 1, DynamicHeight); 
	        
	        if (!MainFrm.IsMobile() && !MainFrm.IsBootstrap() && !IsFluidPanel() || Layout() == 1) 
	        	{
	        	if (MainFrm.ParamsObj().PanelInsertMaxScroll) 
					ScrollRecTo (Integer.MAX_VALUE, MainFrm);
	        	else
			        if (Queries[0].GetAttRecNumber ()+ NumRows -1 <= Queries[0].RecordCount())   //Se il record è incluso nella pagina, non c'è bisogno di scrollare
			        	ScrollRecTo (Queries[0].RecordCount() - NumRows + 2, MainFrm);
	        	}
	        
	        
	        // Row of the new record inside the page, clamped to 0 to NumRows - 1. In the example
	        // above this gives 25 - 17 + 1 = 9.
	        int r = Queries[0].RecordCount() - Queries[0].GetAttRecNumber() + 1;
	        if (r < 0) 
	            r = 0;
	        if (r > NumRows -1) 
	            r = NumRows - 1;
	        AttR = r;
	        Queries[0].UpdateIMDB(AttR, true, true, true);
	  
	        SetInput();

			if ((Flags & 0x200) != 0 ||  InitStatus == 4)
				{
				//Placeholder text: if validation leaves it untouched the row is reset
		        MasterFields[0].bValues(AttR).Modified = true;
		        MasterFields[0].bValues(AttR).Text = "§";
		        SetModified(w);
		        ReValidate ();
		        // If validation did not replace the placeholder, the row is treated as untouched.
		        // Without a DataObject it is no longer marked modified. With flag 0x2000000 it is
		        // autosaved immediately instead.
		        if (MasterFields[0].bValues(AttR).Text.equals("§"))
		        	{
		        	MasterFields[0].bValues(AttR).Text = "";
		        	if (!Queries[0].IsDO)
		        		MasterFields[0].bValues(AttR).Modified = false;
		        	else if ((Flags & 0x2000000) != 0)
		            	{
		            	// AutoSaveSamFl must be cleared again after the save, or later type 0
		            	// messages stay suppressed.
		            	AutoSaveSamFl = true;
		                if (MainFrm != null)
		                    MainFrm.DTTObj.AddMsg( 3, iGuid, 165, "IDPanel.SetStatus", "Panel " + GetDTTCaption() + ": Auto Saving");
		                UpdateRecords (MainFrm, true);
		                AutoSaveSamFl = false;
		                NeedAutoSave = false;
		            	} 
		        	}
				}
	        }
	    }
	
	
	public void DuplicateRecord (WebEntryPoint w)
	    {  
	    boolean ok = true;
	    IDVariant[] AttFieldValue = new IDVariant[UMaster ()]; 
	    
	    if (iStatus == 3)
	        {
	        if (MainFrm != null)
                MainFrm.DTTObj.AddMsg( 2, iGuid, 83, "IDPanel.DuplicateRecord", "Panel " + GetDTTCaption() + ": duplicate not done (status = UPDATED)");
	        ok = false;
	        } 
	    
	    if (IsNewRow())
	        {
            if (MainFrm != null)
                MainFrm.DTTObj.AddMsg( 2, iGuid, 83, "IDPanel.DuplicateRecord", "Panel " + GetDTTCaption() + ": duplicate not done (empty row selected)");
	        ok = false;
	        } 
	    
	    if (ok) 
	    	{
		    if (!Queries[0].IsDO)
		        {
		        
		        boolean flCopy = false;
		        for (int i = 0; i < UMaster (); i++)
		        	{
		            // Unbound and auto-increment fields start empty in the copy, so the duplicate
		            // does not reuse the source key.
		            if (!MasterFields[i].Unbound && MasterFields[i].Index != Queries[0].AIFieldIndex) 
		            	{
		            	// Only the first eligible field gets the suffix, and only if it still
		            	// fits: " (Copy)" is 7 characters. With MaxLength 20, a 13-character value
		            	// is the longest accepted.
		            	if (!flCopy && (MasterFields[i].Flags & 0x2000) != 0 && Glb.ClassDT(MasterFields[i].DataType) == 3 && MasterFields[i].MaxLength >= MasterFields[i].bValues(AttR).Value.stringValue().length() + 7)
		            		{
		            		flCopy = true;
		            		AttFieldValue[i] = IDL.Add(MasterFields[i].bValues(AttR).Value, new IDVariant(" (Copy)"));
		            		} 
		            	else 
		            		AttFieldValue[i] = MasterFields[i].bValues(AttR).Value;
		            	}	 
		            else 
		            	AttFieldValue[i] = new IDVariant ();
		        	}
		        if (MainFrm.ParamsObj().PanelInsertMaxScroll) 
					ScrollRecTo (Integer.MAX_VALUE, MainFrm);
			    else if (Queries[0].RecordCount() + 1 > NumRows)
			    	ScrollRecTo (Queries[0].RecordCount() - NumRows + 2, w);
				// The source values are taken before scrolling, because AttR is recomputed here
				// and then points at the new row.
				int r = Queries[0].RecordCount() - Queries[0].GetAttRecNumber() + 1;
				if (r < 0) 
				    r = 0;
				if (r > NumRows -1) 
				    r = NumRows - 1;
				AttR = r;
		        SetInput();
		        
		   
		        for (int i = 0; i < UMaster (); i++)
		            MasterFields[i].bValues(AttR).SetNewValue( AttFieldValue[i]);
		        
		        Queries[0].UpdateIMDB(AttR, true, true, true);
		        SetModified(w);
		        ReValidate ();
		        
		        SetRDRowSel (AttR, true);
		        }
		 	else       //E' un DataObject
		 		{
		        IDDocument d = GetDocument ();
		         if (Queries[0].IDColl != null && d != null)   
		             {
		             // Here duplication goes through the document. The new record follows the
		             // current one, so selection and scroll advance by one and LastRC grows by
		             // one.
		             ClearRD3Cache (Queries[0].GetAttRecNumber() + AttR);
		             d.Duplicate (9999, Queries[0].IDColl);
		             
		             SetRDRowSel (AttR + 1, true);
		             Queries[0].LastRC++;
		             RD3Change (32);
		             ScrollRecBy(1, MainFrm);
		             }
		         }
		 	}
	   } 

	
	public void FireDBError(IDVariant Cancel, IDVariant Skip, Exception Ex, int DBOper, IDDocument FailedDoc) {
		// The failed document's original exception replaces Ex.
		if (FailedDoc != null)
			Ex = FailedDoc.LastFailedCheck.OrgEx;
		String errMsg = "";
		int errCode = 0;
		int nativeErrNum = 0;
		if (Ex != null) {
			errMsg = Ex.getMessage();
			nativeErrNum = ErrorHandler.GetErrorNumber(Ex);
			if (Ex instanceof java.sql.SQLException) 
				errCode = ((java.sql.SQLException) Ex).getErrorCode();
		}
		
		MainFrm.DTTObj.AddMsg (1, iGuid, 60, "IDPanel.FireOnDBError", "Panel " + GetDTTCaption() + ": Fire OnDBError Event"); 
		Parent.OnDBError (this, Cancel, Skip, new IDVariant (errCode), new IDVariant (errMsg), new IDVariant (nativeErrNum), new IDVariant (DBOper), FailedDoc);

		// The built-in DB error handling runs only for SQL exceptions the OnDBError handler did
		// not skip.
		if (Skip.isFalse () && Ex instanceof java.sql.SQLException)
			Parent.DBError(this, Queries[0].DB, new IDVariant (Queries[0].DBType), new IDVariant (DBOper), (java.sql.SQLException)Ex);
	}

	
	@Override
	public boolean DownloadBlob (int BlobNum, WebEntryPoint w)
		{
		boolean ok = false;		
		int br = -1;
		// Looks for the visible row holding this blob number. br stays -1 when none matches.
		for (int i = 0; i < UMaster () && br == -1; i++)
        	if (MasterFields[i].DataType == 10)
        		for (int j = 0; j < NumRows; j++) 
        			if (MasterFields[i].bValues(j).Value.intValue() == BlobNum)
        				{
        				br = j;
        				break;
        				}
		// The buffer is moved to the blob's row only for the download, then moved back to AttR.
		if (br != AttR && br > -1)
			Queries[0].UpdateIMDB (br, true, false, false);		        		
		ok = Queries[0].DownloadBlob (BlobNum, w, false);
		if (br != AttR && br > -1)
			{
			Queries[0].UpdateIMDB (AttR, true, false, false);
			IMDB.TblResetModified (MstTblIndex, -1);
			}
		return ok;
		}
	
	
	
	
	public boolean CanAddErrMsg ()
		{ return CanAddErrMsg (-1, 1); }
	
	public boolean CanAddErrMsg (int nRow)
		{ return CanAddErrMsg (nRow, 1); }
	
	public boolean CanAddErrMsg (int nRow, int ntype)
		{
		boolean okmsg, ins;
		ins = IsNewRow (nRow);
		if (!ins && Queries[0].IsDO)
			{
			IDDocument d = GetDocument (nRow);
			if (d != null)
				ins = d.Inserted ();
			}
		IDPanel p = this;
		// Walks up to the root master panel. Every panel in the chain reports errors by the root's
		// save mode.
		while (p.MasterPanelIdx > 0)
			p = (IDPanel) Parent.Frames[p.MasterPanelIdx].Content;
		// During the autosave second pass, type 0 messages are suppressed.
		if (p.FinalUpdate)
			if (AutoSaveSamFl && ntype == 0)
				okmsg = false;
			else
				if (ins)
					okmsg = FinalInsErrorMode <= ntype;
				else
					okmsg = FinalUpdErrorMode <= ntype;
                
		
		else
			if (ins)
				okmsg = EditInsErrorMode <= ntype;
			else
				okmsg = EditUpdErrorMode <= ntype;
		
		return okmsg;
		}
	
	public boolean SetFieldErrorText (int ColIndex, String Text)
		{ return  SetFieldErrorText (ColIndex, Text, 1, false, null); }
	
	public boolean SetFieldErrorText (int ColIndex, String Text, int ErrTyp)
		{ return  SetFieldErrorText (ColIndex, Text, ErrTyp, false, null); }
	
	public boolean SetFieldErrorText (int ColIndex, String Text, int ErrTyp, boolean ForceNoMessage)
		{ return  SetFieldErrorText (ColIndex, Text, ErrTyp, ForceNoMessage, null); }
	
	public boolean SetFieldErrorText (int ColIndex, String Text, int ErrTyp, boolean ForceNoMessage, DOError SrcErr)
		{	
		// While a row is being validated, errors go to that row, not the active one.
		int r = ValidatingRow > -1 ? ValidatingRow :  AttR;
		boolean MsgSet = false;
		if (CanAddErrMsg (r, 2))
			if (!Fields[ColIndex].bValues(r).SetError(Text, ErrTyp))
				{
				if (CanAddErrMsg ())
				    {
				    if (!ForceNoMessage)
				        {
                        // ErrTyp 1 posts message type 3, and other types post type 2. The 1-based
                        // row number is given only for multi-row panels, otherwise 0.
                        Parent.SetMessage (Fields[ColIndex], ErrTyp == 1 ? 3 : 2, Text, "", "VAL", NumRows > 1 ? r + 1 : 0, false, SrcErr);
                        MsgSet = true;
				        }
				    if (Fields[ColIndex].IsPresent () && Fields[ColIndex].IsVisible (r))
				    	if (ErrTyp == 1 || ErrTyp == 2) 
				    		{
				    		// ValidatingRow is cleared while focusing the cell and then restored.
				    		int oldValRow = ValidatingRow;
				    		ValidatingRow = -1;
				    		SetInput (r, ColIndex, 1, false);
				    		ValidatingRow = oldValRow;
				    		}
				    }
				}
		// The row is marked whether or not a message was posted.
		RDRowSel[r] = true;
		return MsgSet;
		}
	
	
	public void SetErrorText (String Text)
		{  
		int r = ValidatingRow > -1 ? ValidatingRow :  AttR;
		// RowErrors is indexed by visible row, 0 to NumRows - 1.
		RowErrors[r] = Text;
		RDRowSel[r] = true;

		if (CanAddErrMsg ())
			Parent.SetMessage (this, 3, Text, "", "VAL", NumRows > 1 ? r + 1 : 0, false);
		}
	
	
	
	public void FireValidateCell (IDVariant ColIndex, IDVariant CellModified, IDVariant Cancel, IDVariant FldWasModified, IDVariant RowWasModified, IDVariant IsInsert)
		{
		
		if (MainFrm != null)
		    MainFrm.DTTObj.AddMsg( 3, iGuid, 65, "IDPanel.FireValidateCell", "Panel " + GetDTTCaption() + ": Fire ValidateCell Event");
		Parent.ValidateCell (this, ColIndex, CellModified, Cancel, FldWasModified, RowWasModified, IsInsert);
		}
	
	public void FireValidateRow (IDVariant Cancel)
		{  
		if (MainFrm != null)
		    MainFrm.DTTObj.AddMsg( 3, iGuid, 66, "IDPanel.FireValidateRow", "Panel " + GetDTTCaption() + ": Fire ValidateRow Event");
		
		Parent.ValidateRow (this, Cancel);	 	
		}
	
	
	public boolean IsRowInError (int nRow)
		{
		// Entries must not be null. An empty string means no row error.
		if (RowErrors[nRow].length() > 0)
			return true;
		else 
			for (int i = 0; i < Fields.length ; i++)
				if (Fields[i].bValues(nRow).IsError())
					return true;
		return false;
		}
	
	
	public boolean IsPanelInError ()
		{
		for (int i = 0; i < NumRows; i++)
			if (IsRowInError (i))
				return true;
		
		return false;
		}
	
	
	public String GetRowError (int nRow)
		{ 
		return RowErrors[nRow];
		}

	
	public void SetRowError (int nRow, String e)
	    {
	    boolean ok = true;
	    // An empty text, which clears the error, is always passed on. A non-empty one only if
	    // messages are allowed.
	    if (e.length () != 0)
	        ok = CanAddErrMsg ();
	    
		RowErrors[nRow] = e;
		if (ok)
		    Parent.SetMessage (this, 3, e, "", "VAL", NumRows > 1 ? nRow + 1 : 0, false);
	    }

	/** Revalidate panel rows **/
	public boolean ReValidate() {
		IDVariant Cancel = new IDVariant();
		boolean ReValidateRow;
		boolean EmptyRow = false;
		boolean ErrorRow = false;
		boolean omodif = false;
		int n = Queries[0].RecordCount();
		int m = Queries[0].GetAttRecNumber();
		int j;
		for (j = 0; j < Fields.length; j++)
			Fields[j].ResetDynProp();
		if ((iStatus == 3) && MainFrm.ParamsObj().UseRD3)
			Parent.RemovePanelTempMsg(this);
		if (MainFrm != null && !DisableNotification)
			MainFrm.DTTObj.AddMsg(3, iGuid, 69, "IDPanel.ReValidate", 
					"Panel " + this.GetDTTCaption() + ": Fire OnDynamicProperties Event for rows = 1 to " + NumRows);
		for (int i = 0; i < NumRows; i++) {
			// Each row is loaded into the IMDB before its cells and events run. AttR is loaded
			// back after the loop, and ValidatingRow returns to -1.
			Queries[0].UpdateIMDB(i, true, false, true);
			ValidatingRow = i;
			ReValidateRow = false;
			if (iStatus == 3) {
				// In status 3, a row that still carries an error is always validated again.
				ReValidateRow = (RowErrors[i].length() > 0);
				if (!ReValidateRow) {
					EmptyRow = true;
					for (j = 0; j < MasterFields.length; j++) {
						EmptyRow &= (MasterFields[j].bValues(i).Text.length() == 0);
						ReValidateRow |= (MasterFields[j].bValues(i).NotValidated || MasterFields[j].bValues(i).IsError()
								|| (MasterFields[j].bValues(i).Modified && !MasterFields[j].bValues(i).Value.equals(MasterFields[j].bValues(i).LastValue)));
					}
					// A row lies past the last record when the first shown record number plus the
					// row index exceeds the record count. Example: n=10, m=9 gives row 1 = 10
					// (existing) and row 2 = 11 (new). A new row is validated only if some master
					// field has text; an empty one has its errors dropped instead.
					if (m + ValidatingRow > n) {// new row
						ReValidateRow = !EmptyRow;
						if (EmptyRow) {
							RowErrors[i] = "";
							for (int ii = 0; ii < Fields.length; ii++)
								if (bFields(ii).IdxPanel != 0)
									bFields(ii).bValues(i).ClearError();
						}
					}
				}
			}
			if (ReValidateRow) {
				if (MainFrm != null)
					MainFrm.DTTObj.AddMsg(3, iGuid, 39, "IDPanel.ReValidate", 
							"Panel " + GetDTTCaption() + ": revalidating row " + (ValidatingRow + 1));
				// Whether the row had an error is captured before the error text is cleared.
				// Modified cells of such a row are then validated again even when their value
				// equals LastValue.
				ErrorRow = (RowErrors[i].length() > 0);
				RowErrors[i] = "";
				for (int ii = 0; ii < Fields.length; ii++)
					if (bFields(ii).IdxPanel != 0)
						bFields(ii).bValues(i).ClearError();
				for (j = 0; j < Fields.length; j++)
					if ((m + ValidatingRow > n) || Fields[j].bValues(i).NotValidated || Fields[j].bValues(i).IsError()
							|| (Fields[j].bValues(i).Modified && !Fields[j].bValues(i).Value.equals(Fields[j].bValues(i).LastValue))
							|| (Fields[j].bValues(i).Modified && ErrorRow))
						Fields[j].ValidateCell(ValidatingRow);
				for (j = 1; j < Queries.length; j++)
					Queries[j].ValidateLookup(i);
				FireValidateRow(Cancel);
				if (LastMasterDocument != null) {
					IDVariant s = new IDVariant();
					if (!LastMasterDocument.GetLock(9999, "", s))
						Parent.SetMessage(this, 3, s.toString(), "", "VAL", (NumRows > 1) ? (i + 1) : 0, false);
				}

				// Only master fields with IdxPanel 0 are written back. The return value tells
				// whether any of them changed.
				for (j = 0; j < UMaster(); j++)
					if (bMaster(j).IdxPanel == 0) {
						boolean imodif = bMaster(j).UpdateField(i);
						omodif = omodif || imodif;
					}
			}
			// Dynamic properties are fired and saved for every row, not only for the rows that
			// were validated again.
			if (!DisableNotification)
                Parent.DynamicProperties(this);
			for (j = 0; j < Fields.length; j++)
				Fields[j].bValues(i).SaveDynProp();
		}
		Queries[0].UpdateIMDB(AttR, true, false, true);
		ValidatingRow = -1;
		if (omodif)
			SetModified(MainFrm);
		return omodif;
	}

	public boolean IsRowModified(int nRow) {
		boolean modif = false, flRowEmpty = true;
		for (int j = 0; j < UMaster(); j++) {
			modif = modif || bMaster(j).bValues(nRow).Modified;
			flRowEmpty = flRowEmpty && (bMaster(j).bValues(nRow).IsEmptyValue());
			if (modif && !flRowEmpty)
				break; //if one column has been modified and the row is not empty we exit
		}
		// An empty row counts as unmodified even if some column is flagged as modified.
		return modif && !flRowEmpty; //the row is modified if at least one column has been modified and not all columns are empty
	}

	/** Fire CellActivated panel event **/
	public void FireCellActivated(IDVariant ColIndex, IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 44, "IDPanel.FireCellActivated", 
					"Panel " + this.GetDTTCaption() + ": Fire CellActivated Event (Current Row = " + (ValidatingRow + 1) + ", Column Index = " + (ColIndex.intValue() + 1) + ")");
        Parent.CellActivated(this, ColIndex, Cancel);
	}

	/** Fire BeforeFind panel event **/
	public void FireBeforeFind(IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 45, "IDPanel.FireBeforeFind",
					"Panel " + this.GetDTTCaption() + ": Fire BeforeFind Event");
		Parent.BeforeFind(this, Cancel);
	}

	/** Fire OnChangeRow panel event **/
	public void FireOnChangeRow() {
		if (!DisableNotification && !DisableChangeRow) {
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 46, "IDPanel.FireOnChangeRow", 
						"Panel " + GetDTTCaption() + ": Fire OnChangeRow Event");
			AdjustExtProp();
			// The caption is redrawn only when the current row differs from the one last rendered.
			if (AttR != RDRow)
				set_RDCaption(true);
			Parent.OnChangeRow(this);
			if (IsDO()) {
				RD3Change(33);
			}
		}
	}

	/** Fire BeforeUpdate master panel event **/
	public void FireBeforeUpdate(IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 47, "IDPanel.FireBeforeUpdate", 
					"Panel " + this.GetDTTCaption() + ": Fire BeforeUpdate Event");
		Parent.BeforeUpdate(this, Cancel);
	}

	/** Fire BeforeInsert master panel event **/
	public void FireBeforeInsert(IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 50, "IDPanel.FireBeforeInsert", 
					"Panel " + this.GetDTTCaption() + ": Fire BeforeInsert Event");
		Parent.BeforeInsert(this, Cancel);
	}

	/** Fire BeforeDelete master panel event **/
	public void FireBeforeDelete(IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 51, "IDPanel.FireBeforeDelete", 
					"Panel " + this.GetDTTCaption() + ": Fire BeforeDelete Event");
		Parent.BeforeDelete(this, Cancel);
	}

	/** Fire AfterFind panel event **/
	public void FireAfterFind(int CmdFind) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 56, "IDPanel.FireAfterFind", 
					"Panel " + this.GetDTTCaption() + ": Fire AfterFind Event");
		Parent.AfterFind(this, new IDVariant(CmdFind));
	}

	/** Fire OnSelectingRow panel event **/
	public void FireOnSelectingRow() {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 57, "IDPanel.FireOnSelectingRow", 
					"Panel " + GetDTTCaption() + ": Fire OnSelectingRow Event");
		Parent.OnSelectingRow(this);
	}

	/** Fire OnSorting panel event **/
	public void FireOnSorting(int FldIdx, IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 172, "IDPanel.FireOnSorting", 
					"Panel " + GetDTTCaption() + ": Fire OnSorting Event");
		Parent.OnSorting(this, new IDVariant(FldIdx), Cancel);
	}

	/** Fire OnChangeSelection panel event **/
	public void FireOnChangeSelection(int nRow, boolean NewVal, boolean Final, boolean bRepos, IDVariant Cancel) {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 190, "IDPanel.FireOnChangeSelection", 
					"Panel " + GetDTTCaption() + ": Fire OnChangeSelection " + (Final ? "final" : "") + " Event");
		int vr = ValidatingRow;
		// For a non-final change, the IMDB is moved to the row being selected, and ValidatingRow
		// points at it while the handler runs. nRow is an absolute record number. Example: nRow=15
		// with attached record 11 gives row 4. The current row and the previous ValidatingRow are
		// restored afterwards.
		if (!Final) {
			Queries[0].UpdateIMDB(nRow - Queries[0].GetAttRecNumber(), true, false, bRepos);
			ValidatingRow = (nRow - Queries[0].GetAttRecNumber());
		}
		Parent.OnChangeSelection(this, new IDVariant(NewVal), new IDVariant(Final), Cancel);
		if (!Final) {
			Queries[0].UpdateIMDB(AttR, true, false, bRepos);
			ValidatingRow = vr;
		}
	}

	/** Fire AfterUpdate master panel event **/
	public void FireAfterUpdate() {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 52, "IDPanel.FireAfterUpdate", 
					"Panel " + this.GetDTTCaption() + ": Fire AfterUpdate Event");
		Parent.AfterUpdate(this);
	}

	/** Fire AfterInsert master panel event **/
	public void FireAfterInsert() {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 54, "IDPanel.FireAfterInsert", 
					"Panel " + this.GetDTTCaption() + ": Fire AfterInsert Event");
		Parent.AfterInsert(this);
	}

	/** Fire AfterDelete master panel event **/
	public void FireAfterDelete() {
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 55, "IDPanel.FireAfterDelete", 
					"Panel " + this.GetDTTCaption() + ": Fire AfterDelete Event");
		Parent.AfterDelete(this);
	}

	/** Create a document through the main form **/
	public void FireCreateDocument(IDCollection IDColl, String ClassName) {
		MainFrm.CreateDocument(IDColl, ClassName);
	}

	/** Set Panel Status **/
	public void set_Status(int NewStatus) {
		int OldStatus = iStatus;
		iStatus = NewStatus;
		// Nothing happens unless the status really changes. The handler receives the old status.
		if (NewStatus != OldStatus) {
			set_RDCaption(true);
			RDScrollbar = true;
			RD3Change(1);
			// Any status other than 1 resets InitStatus to 1.
			if (NewStatus != 1)
				InitStatus = 1;
			// Groups are reset on the client when the panel enters status 1 with grouping shown.
			if (GroupingEnabled() && ShowGroups() && (iStatus == 1))
				MainFrm.RD3AddEvent("rstgrp",GetRD3Ident());
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 36, "IDPanel.SetStatus", 
						"Panel " + GetDTTCaption() + ": status changed from " + DecodeStatus(OldStatus) + " to " + DecodeStatus(NewStatus));
			Parent.OnChangeStatus(this, new IDVariant(OldStatus));
		}
	}
	
	/** Get Panel Status **/
	public int Status()  {
		return iStatus;
	}

	/** Get Panel Row Offset in pixels **/
	public int OffsetRow()  {
		return VS.RowOffset(iVisualStyle);
	}

	/** Get Panel Header Offset in pixels **/
	public int OffsetHeader()  {
		return VS.HeaderOffset(iVisualStyle);
	}

	/** Get Panel Back Color **/
	public int BackColor()  {
		return VS.Color(iVisualStyle, 6);
	}

	/** Get Panel Background Gradient Color **/
	public int BackGradColor()  {
		// Without a back color there is no gradient, so -1 is returned.
		return (BackColor() != -1) ? VS.GradCol(iVisualStyle, 6) : -1;
	}

	/** Get Panel Background Gradient Direction **/
	public int BackGradDir()  {
		return VS.GradDir(iVisualStyle, 6);
	}

	/** Get Panel Opacity **/
	public int Opacity()  {
		return VS.Opacity(iVisualStyle, 6);
	}

	/** Reset Sort List **/
	public void ResetSortList() {
		PField f;
		for (java.util.ListIterator i = SortingList.listIterator(0); i.hasNext();) {
			f = (PField)i.next();
			// A change is sent only for fields that were actually sorted. The linked SortFld field
			// is reset too.
			if (f.SortMode != 0)
				f.RD3Change(14);
			f.SortMode = 0;
			f.RDCaption = true;
			if (f.SortFld != -1) {
				if (Fields[f.SortFld].SortMode != 0)
					Fields[f.SortFld].RD3Change(14);
				Fields[f.SortFld].SortMode = 0;
				Fields[f.SortFld].RDCaption = true;
			}
		}
		SortingList.clear();
		ClearScrollTips();
	}

	/** Add a field to Sort List **/
	public void AddToSortList(int FldIdx, boolean Ascending) {
		boolean found = false;
		// A field with SortFld sorts through the field it points to. Only that target is kept in
		// the list, once, and fields with IdxPanel other than 0 are ignored. SortMode is 1 for
		// ascending and -1 for descending, set on both fields.
		PField fn = Fields[FldIdx];
		if (fn.SortFld != -1)
			fn = Fields[fn.SortFld];
		if (fn.IdxPanel != 0)
			return;
		if (SortingList.indexOf(fn) == -1)
			SortingList.add(fn);
		fn.RD3Change(14);
		fn.SortMode = Ascending ? 1 : -1;
		Fields[FldIdx].RD3Change(14);
		Fields[FldIdx].SortMode = Ascending ? 1 : -1;
	}

	/** Remove a field from Sort List **/
	public void RemoveFromSortList(int FldIdx) {
		PField fn = Fields[FldIdx];
		if (fn.SortFld != -1)
			fn = Fields[fn.SortFld];
		if (fn.IdxPanel != 0)
			return;
		if (SortingList.indexOf(fn) >= 0)
			SortingList.remove(fn);
		fn.RD3Change(14);
		fn.SortMode = 0;
		Fields[FldIdx].RD3Change(14);
		Fields[FldIdx].SortMode = 0;
	}

	/** Sort query using Sort Filter **/
	public void EnableSorting() {
		// Sorting is applied only in status 2.
		if (iStatus != 2)
			return;
		for (java.util.ListIterator i = SortingList.listIterator(0); i.hasNext();) {
			PField f = (PField)i.next();
			f.RDCaption = true;
			if (f.SortFld != -1)
				Fields[f.SortFld].RDCaption = true;
		}
		// Snapshots are taken before sorting, because the query sort can replace LookupRows and
		// reorder rows.
		boolean[] OldSelectedRows = SelectedRows != null ? SelectedRows.clone(): null;
		int[] OldLookupRows = Queries[0].LookupRows != null ? Queries[0].LookupRows.clone(): null;
            java.util.ArrayList tmp = new java.util.ArrayList();
            // Grouping fields go ahead of the user's sort fields so rows stay together by group.
            // SortingList is swapped only for the duration of the query sort and then restored, so
            // grouping fields never stay in the user's list.
            if (GroupingEnabled() && ShowGroups() && (Status() != 1) && (GroupingList.size() > 0)) {
                for (int ix = 0; ix < GroupingList.size(); ix++) {
                    PField f = (PField)GroupingList.get(ix);
                    if (f.SortFld != -1)
                        f = Fields[f.SortFld];
                    tmp.add(f);
                }
            }
            tmp.addAll(SortingList);

			java.util.ArrayList oldsl = SortingList;
			SortingList = tmp;
			if (Queries[0].EnableSorting(tmp)) {
				ScrollRecTo(Queries[0].GetAttRecNumber(), MainFrm);
				RefreshScrollTips();
				ResetRD3Cache();
			}
			SortingList = oldsl;
		// With an IMDB data source the previous selection cannot be carried across the sort, so it
		// is cleared and the whole multiple selection is resent.
		if (Queries[0].IMDBDataSource != -1) {
			SelectedRows = new boolean[SelectedRows.length];		
			if (MainFrm.ParamsObj().UseRD3)
				RD3Sendmulti=true;
		} else
			if (!IsDO()) {
				if (OldLookupRows != null) {
					SelectedRows = new boolean[SelectedRows.length];
					// Selection flags follow display positions, so they are remapped through the
					// lookup tables, whose entries are 1-based record numbers. First each old
					// position is mapped back to its record, then each new position picks that
					// record's flag. Example: LookupRows [3,1,2] means position 0 shows record 3.
					for (int j = 0; j < SelectedRows.length; j++)
						if (j < OldLookupRows.length)
							SelectedRows[OldLookupRows[j] - 1] = OldSelectedRows[j];
						else
							SelectedRows[j] = false;
				}
				if (Queries[0].LookupRows != null) {
					OldSelectedRows = (boolean[])SelectedRows.clone();
					for (int j = 0; j < SelectedRows.length; j++)
						if (j < Queries[0].LookupRows.length)
							SelectedRows[j] = OldSelectedRows[Queries[0].LookupRows[j] - 1];
						else
							SelectedRows[j] = false;
				}
				if (MainFrm.ParamsObj().UseRD3)
					RD3Sendmulti=true;
			}
	}

	/** Save/Load/Clear QBE status **/
	private void SaveQBE(int nOper) {
		String SaveQBEcriteria = "";
		switch (nOper) {
			case 1:
				SaveQBEcriteria = "Saving";
				break;
			case 2:
				SaveQBEcriteria = "Loading";
				break;
			case 3:
				SaveQBEcriteria = "Clearing";
				break;
		}
		if (MainFrm != null)
			MainFrm.DTTObj.AddMsg(3, iGuid, 38, "IDPanel.SaveQBE", 
					"Panel " + GetDTTCaption()
							+ ": " + SaveQBEcriteria + " QBE criteria");
		for (int i = 0; i < UMaster(); i++)
			switch (nOper) {
				case 1:
					// Fields with flag 0x800000 that are not multi-criteria keep the value rather
					// than the text. Load passes the same condition, so the filter is restored in
					// the same form.
					if (((MasterFields[i].Flags & 0x800000) != 0) && !MasterFields[i].iMultiCriteria)
						MasterFields[i].LastQBE = MasterFields[i].bValues(0).Value.stringValue();
					else
						MasterFields[i].LastQBE = MasterFields[i].bValues(0).Text;
					MasterFields[i].LastQBEPos = MasterFields[i].bValues(0).ValueListIndexes;
					break;
				case 2:
					MasterFields[i].bValues(0).SetNewText(MasterFields[i].LastQBE, ((MasterFields[i].Flags & 0x800000) != 0) && !MasterFields[i].iMultiCriteria);
					MasterFields[i].bValues(0).ValueListIndexes = MasterFields[i].LastQBEPos;
					break;
				case 3:
					MasterFields[i].LastQBE = "";
					MasterFields[i].LastQBEPos = new PVLItem[0];
					MasterFields[i].iMultiCriteria = false;
					// Row 0 is cleared only while the panel is in status 1, where it holds the QBE
					// input.
					if (iStatus == 1)
						MasterFields[i].bValues(0).Clear();
					QBETip = "";
					QBETipText = "";
					RD3Change(28);
					break;
			}
	}

	/** Looks up QBE filter **/
	public String QBEFilter(int  FldIdx)  {
		return Fields[FldIdx].LastQBE;
	}

	/** Modify QBE filter **/
	public void set_QBEFilter(int  FldIdx, String NewQBEFlt) { 
		set_QBEFilter(FldIdx,NewQBEFlt,true);
	}
	public void set_QBEFilter(int  FldIdx, String NewQBEFlt, boolean sendSearch) {
		Fields[FldIdx].LastQBE = NewQBEFlt;
		Fields[FldIdx].RD3Change(77);
		// In status 1, row 0 holds the QBE input, so the text is shown there and pushed to the
		// IMDB.
		if (iStatus == 1) {
			Fields[FldIdx].bValues(0).SetNewText(NewQBEFlt, false);
			Queries[0].UpdateIMDB(0, true, false, false);
		}
		// Multi-criteria needs a non-empty filter that does not start with '=' (unless the field
		// has the DO_ID concept) and a separator after the first character. Example with ';':
		// "a;b" is multi, ";a" is not.
		if ((NewQBEFlt.length() != 0) && ((NewQBEFlt.charAt(0) != '=') || Fields[FldIdx].HasConcept("DO_ID")))
			Fields[FldIdx].iMultiCriteria = (NewQBEFlt.indexOf(Fields[FldIdx].GetQBESep()) > 0);
		else
			Fields[FldIdx].iMultiCriteria = false;
		// On mobile, only the first field carrying both flags with data type class 3 is
		// considered. The search event is sent only when that field is the one being edited.
		if (MainFrm.IsMobile() && sendSearch)
			for(int i=0;i<Fields.length;i++){
				PField f = Fields[i];
				if ((f.Flags&0x20000) != 0 && (f.Flags&0x10000) != 0 && Glb.ClassDT(f.DataType) == 3) {
					if (FldIdx==i) {
						RD3Event ev = MainFrm.RD3AddEvent("searchval", GetRD3Ident());
						ev.SetAttribute("val", NewQBEFlt);
					}
					return;
					}
				}
	}

    public void UploadBlob(WebEntryPoint w, WebForm Parent, HttpServletRequest r) {
        String fieldID = r.getParameter("WCE");
        // Only the first field that is uploading or matches the WCE request parameter receives the
        // blob. Its cell value supplies the blob number.
        for (int i = 0; i < Fields.length; i++)
            if (Fields[i].bValues(AttR).Uploading || Fields[i].GetRD3Ident().equals(fieldID)) {
                Queries[0].UploadBlob(Fields[i].bValues(AttR).Value.intValue(), w, Fields[i].MaxUploadSize);
                Fields[i].bValues(AttR).Uploading = false;
                Fields[i].bValues(AttR).RD3Change(0);
                break;
            }
	}

	/** Set Blob Automatic show size **/
    public void SetFieldBlobSize(int FldIdx, int MaxAutoShowSize, int MaxUploadSize, boolean NewWindow) {
        Fields[FldIdx].MaxAutoShowSize = MaxAutoShowSize;
        // A size of 0, or one above the request limit, becomes the limit. MaxRequestSize is in KB,
        // so 2048 gives 2,097,152 bytes.
        if (MaxUploadSize == 0 || MaxUploadSize > 1024 * MainFrm.ParamsObj().MaxRequestSize) {
            MaxUploadSize = 1024 * MainFrm.ParamsObj().MaxRequestSize;
            if (MainFrm != null)
                MainFrm.DTTObj.AddMsg(2, iGuid, 197, "PField.SetBlobSize",
                        "Field " + Fields[FldIdx].GetDTTCaption() + ": MaxUploadSize set to MaxRequestSize = " + MainFrm.ParamsObj().MaxRequestSize + "KB");
        }
        Fields[FldIdx].MaxUploadSize = MaxUploadSize;
        Fields[FldIdx].BlobNewWindow = NewWindow;
    }

	/** Add Upload Extension Filter **/
	public void SetFieldBlobExtensions(int  FldIdx, String Extensions, String Description)  {
		Fields[FldIdx].UploadExtensions = Extensions;
		Fields[FldIdx].UploadDescription = Description;
	}

    /** MultiUpload **/
    public void SetFieldMultiUpload(int FldIdx, int MaxFiles, int MaxSize) {
        // Multi-upload is set only on fields with IdxPanel -1.
        if (Fields[FldIdx].IdxPanel == -1) {
            Fields[FldIdx].MultiUpload = true;
            Fields[FldIdx].MaxUploadFiles = MaxFiles;
            if (MaxSize == 0 || MaxSize > 1024 * MainFrm.ParamsObj().MaxRequestSize) {
                // The message is logged only for an explicit size over the limit, not for 0.
                if ((MainFrm != null) && (MaxSize > 0))
                    MainFrm.DTTObj.AddMsg(2, iGuid, 197, "PField.SetMultiUpload",
                            "Field " + Fields[FldIdx].GetDTTCaption() + ": MaxSize set to MaxRequestSize = " + MainFrm.ParamsObj().MaxRequestSize + "KB");
                MaxSize = 1024 * MainFrm.ParamsObj().MaxRequestSize;
            }
            Fields[FldIdx].MaxUploadSize = MaxSize;
        }
    }

	/** Looks up MaxLength of field **/
	public int MaxLength(int FldIdx) {
		return Fields[FldIdx].MaxLength;
	}

    public void set_MaxLength(int FldIdx, int NewLength) {
        // The panel is flagged for redraw only when the length changes. The new length is stored
        // and signalled either way.
        if (MaxLength(FldIdx) != NewLength)
            set_RD(true);
        Fields[FldIdx].MaxLength = NewLength;
        Fields[FldIdx].RD3Change(13);
    }

    public String FieldText(int FldIdx) {
        // Fields with IdxPanel -1 are header fields, and their text is the caption. The row being
        // validated takes precedence over the active row, and a row that is not validated yet
        // returns its last text.
        if (Fields[FldIdx].IdxPanel == -1)
            return Fields[FldIdx].Header;
        else if (ValidatingRow == -1)
            return Fields[FldIdx].bValues(AttR).Text;
        else {
            if (Fields[FldIdx].bValues(ValidatingRow).NotValidated)
                return Fields[FldIdx].bValues(ValidatingRow).LastText;
            else
                return Fields[FldIdx].bValues(ValidatingRow).Text;
        }
    }

    public void set_FieldText(int FldIdx, String NewText) {
        if (Fields[FldIdx].IdxPanel == -1) {
            // A header caption is flagged for redraw only when it really changes.
            if (!Fields[FldIdx].Header.equals(NewText)) {
                Fields[FldIdx].Header = NewText;
                Fields[FldIdx].RDCaption = true;
                Fields[FldIdx].RD3Change(8);
            }
        } else if (ValidatingRow == -1) {
            Fields[FldIdx].bValues(AttR).Text = NewText;
            Fields[FldIdx].bValues(AttR).RD3Change(0);
        } else {
            // A change made during validation is marked as dynamic text for that row.
            Fields[FldIdx].bValues(ValidatingRow).DynText = true;
            Fields[FldIdx].bValues(ValidatingRow).Text = NewText;
            Fields[FldIdx].bValues(ValidatingRow).RD3Change(0);
        }
    }

    public void set_FieldCode(int FldIdx, String NewCode) {
        Fields[FldIdx].Code = NewCode;
    }

    public boolean HasCaptionCommands() {
        return this.ShowToolbar;
    }

    // returns an IDVariant containing the value of the field called by Code
    // in the MasterRow. If field not present, returns an empty IDVariant
    public IDVariant Value(String Code) {
        if (MstTblIndex > -1) {
            int FldIdx = IMDB.FldByCode(MstTblIndex, Code);
            if (FldIdx > -1)
                return IMDB.Value(MstTblIndex, FldIdx, 0);
        }
        return new IDVariant();
    }

    // sets the value of the field called by Code in the MasterRow
    // if field code not present, does nothing
    public void set_Value(String Code, IDVariant NewValue) {
        if (MstTblIndex > -1) {
            int FldIdx = IMDB.FldByCode(MstTblIndex, Code);
            if (FldIdx > -1) {
                IMDB.set_Value(MstTblIndex, FldIdx, 0, NewValue);
            }
        }
    }

    public IDVariant OrgValue(int idx) {
        if (ValidatingRow == -1)
            return Fields[idx].bValues(AttR).OrgValue;
        else
            return Fields[idx].bValues(ValidatingRow).OrgValue;
    }

    public void UpdateDynRows(int n) {

        // With dynamic rows off, or PanelMode 1, the heights recorded on the first dynamic pass
        // are put back. Nothing is restored if no dynamic pass has run yet, because
        // OriginalListHeight is still 0.
        if (this.DynamicRows == 0 || this.PanelMode == 1) {
            // restore the original sizes
            if (OriginalListHeight > 0 && BoundRect != null) {
                ListHeight = OriginalListHeight;
                BoundRect.Height = OriginalBoundHeight;
                RD3Change(22);
                Parent.Frames[FrIndex].RD3Change(3);
            }
            if (DynamicHeight && Parent != null && Parent.Frames[FrIndex].OriginalHeight > 0) {
                Parent.Frames[FrIndex].FixedHeight = Parent.Frames[FrIndex].OriginalHeight;
            }
            return;
        }
        if (DesignListHeight == -100 && IsFluidPanel())
            DesignListHeight = ListHeight;
        if (n > -1) {
            // Flag 0x800000 asks for one row beyond the record count. On mobile and Bootstrap this
            // extra row is then dropped depending on the lock state and PanelMode.
            boolean toadd = (Flags & 0x800000) != 0;
            if (MainFrm.IsMobile()) {
                if ((Flags & 0x40000) == 0)
                    toadd &= !this.Locked();
                else if (iLockable()) {
                    if (this.PanelMode == 0 && (Flags & 0x40000) != 0)
                        toadd = false;
                }
            }
            if (MainFrm.IsBootstrap()) {
                if (this.PanelMode == 0)
                    toadd = false;
            }
            if (toadd) {
                // When the extra row would go past the DynamicRows cap, mobile and fluid panels
                // raise the cap by one. Passing update=false keeps SetDynRows from calling back
                // into this method.
                if (DynamicRows == n) {
                    if (MainFrm.IsMobile() || IsFluidPanel()) {
                        SetDynRows(n + 1, this.DynamicHeight, false);
                    }
                }
                n++;
            }
            // n is clamped to 1..DynamicRows after the extra row is added, so the extra row never
            // goes past the cap. At least one row is always shown, even with zero records.
            if (n > DynamicRows)
                n = DynamicRows;
            if (n < 1)
                n = 1;
            LastDynRows = n;
        } else {
            if (LastDynRows > 0)
                n = LastDynRows;
            else
                n = NumRows;
        }
        // Redraw flags are raised only when the row count changes, or on the first pass, when no
        // original height has been recorded yet.
        if (n != NumRows || OriginalListHeight == 0) {
            set_RD(true);
            RD3Change(22);
            RD3Change(2);
            Parent.Frames[FrIndex].RD3Change(3);
        }
        // The original sizes are captured only once, on the first pass, and before ListHeight is
        // overwritten below. The restore branch at the top of this method depends on them, so this
        // block must stay ahead of the ListHeight assignment.
        if (OriginalListHeight == 0 && BoundRect != null) {
            OriginalListHeight = ListHeight;
            OriginalBoundHeight = BoundRect.Height;
        }
        // The list height is header plus one leading gap plus n rows of (row height plus gap) plus
        // header offset. For example, HeaderSize 20, OffsetRow() 1, n 3, MaxHRow 18 and
        // OffsetHeader() 2 give 20 + 1 + 3*19 + 2 = 80.
        ListHeight = HeaderSize + OffsetRow() + n * (MaxHRow + OffsetRow()) + OffsetHeader();
        // The QBE row takes one more row height, but only on desktop panels that are not fluid.
        if (!MainFrm.IsBootstrap() && !MainFrm.IsMobile() && !IsFluidPanel() && UseListQBERow()) {
            ListHeight += MaxHRow;
        }
        CalcLayout();
        if (this.DynamicHeight && Parent != null) {
            // The frame's FixedHeight is saved only once, before it is first overwritten, so the
            // restore branch at the top can put it back.
            if (Parent.Frames[FrIndex].OriginalHeight == 0)
                Parent.Frames[FrIndex].OriginalHeight = Parent.Frames[FrIndex].FixedHeight;
            // The frame gets 24 px of padding below the list, plus 12 when UseRD3 is on, plus 4
            // more unless the theme is "seattle". For example, ListTop 10 and ListHeight 80 give
            // 114, or 130 with RD3 on another theme.
            Parent.Frames[FrIndex].FixedHeight = this.ListTop + this.ListHeight + 24;
            if (MainFrm.ParamsObj().UseRD3) {
                Parent.Frames[FrIndex].FixedHeight += 12;
                if (!MainFrm.ParamsObj().Theme.equals("seattle"))
                    Parent.Frames[FrIndex].FixedHeight += 4;
            }
            Parent.Frames[FrIndex].Height = Parent.Frames[FrIndex].FixedHeight;
            if (BoundRect != null)
                BoundRect.Height = this.ListTop + this.ListHeight + 24;

        }
    }

    public void SetDynRows(int n, boolean f) {
        SetDynRows(n, f, true);
    }

    public void SetDynRows(int n, boolean f, boolean update) {
        if (DynamicRows != n) {
            DynamicRows = n;
            DynamicHeight = f;
            // OrgDynRows keeps the first value assigned through this method. It stays 0 if that
            // value was 0.
            if (OrgDynRows == 0)
                OrgDynRows = DynamicRows;
            set_RD(true);
            RD3Change(9);
            RD3Change(10);
            if (update) {
                // Rows are recomputed and the view re-scrolled only when Status() is 2, the data
                // state named in set_ActualPosition's message.
                if (Status() == 2) {
                    UpdateDynRows(Queries[0].RecordCount());
                    ScrollRecTo(Queries[0].GetAttRecNumber(), MainFrm);
                }
            }
            // Any positive DynamicRows forces VListResizeMode to 1, and that change gets its own
            // redraw.
            if (this.DynamicRows > 0 && VListResizeMode != 1) {
                VListResizeMode = 1;
                RD3Change(24);
            }
        }
    }

    public int FindField(String FieldName) {
        return FindField(FieldName, -999);
    }

    // returns a Field index by looking its code: if IdxPanel = -999 doesn't
    // check panel index
    // otherwise checks if panel index is matching
    // IdxPanel == -999 check only field code
    // IdxPanel == -1 returns field index for header field with code
    // IdxPanel > -1 returns field index for field with code in panel index
    // IdxPanel
    // returns -1 if field not found
    public int FindField(String FieldName, int IdxPanel) {
        if (FieldName == null)
            return -1;
        // The first match wins. IdxPanel -999 matches any panel, and -1 matches only header
        // fields.
        for (int i = 0; i < Fields.length; i++)
            if ((Fields[i].Code.equals(FieldName)) && (IdxPanel == -999 || Fields[i].IdxPanel == IdxPanel))
                return i;
        return -1;
    }

    public String FieldCode(int MstFieldIndex) {
        return bMaster(MstFieldIndex).Code;
    }

    public boolean IsNewRow() {
        return IsNewRow(-1);
    }

    public boolean IsNewRow(int nrow) {
        int z = nrow;
        // When no row is given, the row being validated takes precedence over the active row.
        if (z == -1)
            z = this.ValidatingRow;
        if (z == -1)
            z = this.AttR;

        int n = Queries[0].RecordCount();
        // The record number of the row is the first visible record number plus the zero-based row.
        // It counts as new when it exceeds RecordCount. For example, 8 + 3 = 11 > 10.
        int m = Queries[0].GetAttRecNumber() + z;
        return (m > n);
    }

    public void set_Visible(boolean v) {
        // The panel can be made visible only when RoleFlags has bit 2 set. The default of -1 has
        // every bit set.
        v = v && ((RoleFlags & 2) != 0);
        if (Visible != v) {
            super.set_Visible(v);
            set_RD(true);
            // if a field has a subpanel make it visible too.
            for (int i = 0; i < Fields.length; i++) {
                // Visibility is passed on to the subpanel frame of every field that has one.
                if (Fields[i].SubFrame > 0) {
                    this.Parent.Frames[Fields[i].SubFrame].Content.set_Visible(v);
                }
            }
            if (this.Parent != null && this.Parent.Frames[FrIndex].InTabbed
                    && Parent.Frames[this.Parent.Frames[FrIndex].TabIdx] != null)
                ((OTabView) (this.Parent.Frames[this.Parent.Frames[FrIndex].TabIdx]).Content).ChangeItemVisibility(
                        FrIndex, MainFrm);

        }
    }

    public void set_Collapsed(boolean c) {

        if (Collapsed != c) {
            super.set_Collapsed(c);
            // Super may keep the old state. Subpanels are changed only when the change actually
            // took effect.
            if (Collapsed == c) {
                set_RD(true);
                for (int i = 0; i < Fields.length; i++) {
                    if (Fields[i].SubFrame > 0) {
                        this.Parent.Frames[Fields[i].SubFrame].Content.set_Collapsed(c);
                    }
                }
            }
        }
    }

    public  Rect GetContentSize() {
        Rect d = new Rect(), rf = new Rect();
        for (int i = 0; i < Fields.length; i++) {
            if (Fields[i].IsPresent()) {
                rf = Fields[i].GetValueRect(PanelMode, 0);
                if (rf.Left + rf.Width > d.Width)
                    d.Width = rf.Left + rf.Width;
                if (rf.Top + rf.Height > d.Height)
                    d.Height = rf.Top + rf.Height;
                rf = Fields[i].GetHeaderRect(PanelMode);
                if (rf.Left + rf.Width > d.Width)
                    d.Width = rf.Left + rf.Width;
                if (rf.Top + rf.Height > d.Height)
                    d.Height = rf.Top + rf.Height;
            }
        }
        // A 4 px margin is added. The result never shrinks below the previous BoundRect and
        // replaces it, so BoundRect can only grow.
        d.Width += 4;
        d.Height += 4;
        if (BoundRect != null) {
            if (d.Height < BoundRect.Height)
                d.Height = BoundRect.Height;
            if (d.Width < BoundRect.Width)
                d.Width = BoundRect.Width;
        }
        BoundRect = d;
        return d;
    }

    public boolean Locked() {
        if (Queries[0].IsDO) {
            if (Queries[0].Document == null && Queries[0].IDColl == null)
                return true;
        }
        return iLocked;
    }

    public void set_Locked(boolean v) {
        if (v == iLocked)
            return;

        IDVariant Cancel = new IDVariant();
        if (MainFrm != null)
            MainFrm.DTTObj.AddMsg(
                    3,
                    iGuid,
                    67,
                    "IDPanel.SetLocked",
                    "Panel " + GetDTTCaption() + ": " + (v ? "locking" : "unlocking") + "; fire OnChangeLocking event");
        // The OnChangeLocking handler can veto the change by setting Cancel. It runs before any
        // check below, so it fires even when the lock or unlock is later refused.
        Parent.OnChangeLocking(this, new IDVariant(v), Cancel);

        if (Cancel.isTrue()) {
            if (MainFrm != null)
                MainFrm.DTTObj
                        .AddMsg(3, iGuid, 40, "IDPanel.SetLocked",
                                "Panel " + GetDTTCaption() + ": " + (v ? "locking" : "unlocking") + " canceled");

            return;
        }

        boolean IsDO = Queries[0].IsDO;
        if (IsDO) {
            // A document panel with neither a Document nor an IDColl can only be locked. Locked()
            // reports such a panel as locked whatever iLocked holds.
            if (Queries[0].Document == null && Queries[0].IDColl == null) {
                if (!v) {
                    if (MainFrm != null)
                        MainFrm.DTTObj.AddMsg(3, iGuid, 40, "IDPanel.SetLocked",
                                "Panel " + GetDTTCaption() + ": cannot unlock a NULL document panel");

                    return;
                }
            }
            if (v) {
                IDDocument Doc = GetDocument();
                if (Doc != null && Doc.IsModified()) {
                    if (MainFrm != null)
                        MainFrm.DTTObj.AddMsg(3, iGuid, 85, "IDPanel.SetLocked",
                                "Panel " + GetDTTCaption() + ": can't be locked (document is modified!)");
                    return;
                }
            }
            // Locking or unlocking the master document panel carries over to every other
            // non-master document panel on the form, except on mobile. The v == iLocked check at
            // the top of each call ends the recursion.
            if (Queries[0].IsMasterDO && !MainFrm.IsMobile()) {
                // if panel is the master document lock / unlock the other
                // document panels of the same form
                for (int i = 0; i < Parent.Frames.length; i++) {
                    if (Parent.Frames[i] != null && Parent.Frames[i].Content != null && Parent.Frames[i].Content != this
                            && Parent.Frames[i].Content instanceof IDPanel) {
                        IDPanel p = (IDPanel) Parent.Frames[i].Content;
                        if (p.Queries[0].IsDO && !p.Queries[0].IsMasterDO) {
                            p.set_Locked(v);
                        }
                    }
                }
            }
        } else {
            // Unlocking a panel that is not a document panel first locks every other lockable
            // panel. It stops with no change if CanBeUnlocked() refuses.
            if (!v) {
                if (!CanBeUnlocked()) {
                    if (MainFrm != null)
                        MainFrm.DTTObj
                                .AddMsg(
                                        3,
                                        iGuid,
                                        85,
                                        "IDPanel.SetLocked",
                                        "Panel "
                                                + GetDTTCaption()
                                                + ": can't be unlocked (there is an UPDATED panel that can't be locked)");
                    return;
                }
                // if panel is NOT document - lock other panels
                for (int i = 0; i < Parent.Frames.length; i++) {
                    if (Parent.Frames[i] != null && Parent.Frames[i].Content != null && Parent.Frames[i].Content != this
                            && Parent.Frames[i].Content instanceof IDPanel) {
                        IDPanel p = (IDPanel) Parent.Frames[i].Content;
                        if (p.Lockable)
                            p.set_Locked(true);
                    }
                }
            }
        }
        // The new state is stored only after every check and cascade has passed. Any early return
        // above leaves iLocked unchanged.
        iLocked = v;
        set_RD(true);
        RD3FrameChange(4);
        if ((Flags & 0x10000) != 0 && MainFrm.IsBootstrap() && (Flags & 0x40000) != 0 && PanelMode == 0)
            set_Layout(1);
        // The visible row count can depend on Locked(), so the rows are recomputed after the state
        // changes.
        UpdateDynRows(this.Queries[0].RecordCount());

        // show Locked/Unlocked message
        if (Lockable)
        {
            // When HtmlConstraints is 1, the image is aligned through a CSS class instead of the
            // align attribute.
            String imal = MainFrm.ParamsObj().HtmlConstraints == 1 ? "class=abm"
                    : "align=absmiddle";
            if (Locked()) {
                SetInfoMessage(MainFrm.RTCObj.GetConst(
                        "5D4E319E-B352-4196-AC50-1EA42CE3BC70",
                        "Ora NON è possibile modificare i dati, premi il tasto <img " + imal
                                + " src=\"images/lock_sm.gif\" alt=\"\"> per modificarli."));
            } else {
                SetInfoMessage(MainFrm.RTCObj.GetConst(
                        "12862811-7F29-4CDE-A9A3-EF9C3A2A669F",
                        "Ora è possibile modificare i dati, premi il tasto <img " + imal
                                + " src=\"images/unlk_sm.gif\" alt=\"\"> per bloccare il pannello."));
            }
        }
    }

    public String toString() {
        // Panels in frame 0 use MasterRowName, and all others use their frame caption.
        if (this.FrIndex > 0) {
            return this.Parent.Frames[FrIndex].Caption;
        }
        return MasterRowName;
    }

    boolean isSimpleList() {
        if (this.PanelMode == 1) {
            return false;
        }
        for (int i = 0; i < this.Fields.length; i++)
            if (Fields[i].IsPresent() && (Fields[i].Flags & 0x10000) == 0) {
                if (Fields[i].IdxPanel > -1) {
                    return false;
                }
            }
        return true;
    }

    void SetInfoMessage(String Text) {
        SetInfoMessage(Text, 1);
    }

    void SetInfoMessage(String Text, int Priority) {
        if (ShowInfoMessages) {
            SetInfoMessage(1, Text, Priority);
        } else {
            MainFrm.DTTObj.AddMsg(3, iGuid, 86, "IDPanel.SetInfoMessage", "Panel "
                    + GetDTTCaption() + ": can't add info message (Panel.ShowInfoMessage = FALSE)");
            MainFrm.DTTObj.AddParameter(iGuid, iGuid, "Message", new IDVariant(Text));
        }
    }

    public void SetInfoMessage(int Type, String Text, int Priority) {
        // A message with lower priority than the current one is ignored. Empty text at equal or
        // higher priority always resets the message and the stored priority, even when the panel
        // is hidden. Non-empty text is shown only on a visible, expanded, exposed panel.
        if ((Text != null && !Text.equals("")) || this.InfoPriority > Priority) {
            if (Visible && !Collapsed && Exposed() && this.InfoPriority <= Priority) {
                this.InfoPriority = Priority;
                this.Parent.SetMessage(this, Type, Text, "", "INFO", 0, false);
            }
        } else {
            this.InfoPriority = Priority;
            this.Parent.SetMessage(this, Type, Text, "", "INFO", 0, false);
        }
    }

    public int ActualPosition() {
        return ActualPosition(false);
    }

    public int ActualPosition(boolean VCE) {
        return Queries[0].GetAttRecNumber() + this.AttR;
    }

    public void set_ActualPosition(int n) {
        set_ActualPosition(false, n);
    }

    public void set_ActualPosition(boolean VCE, int n) {
        int m, nr = -1;
        if (Status() != 2) {
            if (MainFrm != null) {
                MainFrm.DTTObj.AddMsg(2, "", 160, "IDPanel.ActualPosition", "Panel "
                        + GetDTTCaption() + " - Cannot set Actual Position while Status != DATA");
            }
            return;
        }
        if (VCE)
            ForceSendPosition = true;

        if (IsShowingGrouping() && !DisableLookups) {
            ScrollRecTo(n, MainFrm);
            return;
        }

        m = Queries[0].GetAttRecNumber();
        // A target outside the visible window is scrolled into view first. The new row index is
        // then taken relative to the new first record.
        if (n < m || n >= m + this.NumRows) {
            ScrollRecTo(n, MainFrm);
            set_RDCaption(true);
            nr = n - Queries[0].GetAttRecNumber();
            if (AttR >= this.NumRows)
                nr = this.NumRows - 1;
        } else if (n - m != AttR) {
            nr = n - m;
            // UpdateIMDB is called while AttR still holds the previously selected row, before
            // set_SelectedRow moves it.
            Queries[0].UpdateIMDB(AttR, true, true, false);
        }
        if (nr > -1) {
            set_SelectedRow(nr);
        }

    }

    public int SelectedRow() {
        return SelectedRow(false);
    }

    public int SelectedRow(boolean VCE) {
        return this.AttR;
    }

    public void set_SelectedRow(int nr) {
        set_SelectedRow(false, nr);
    }

    public void set_SelectedRow(boolean VCE, int nr) {
        int oldr = AttR;
        this.AttR = nr;
        // An out-of-range row falls back to 0 unless the panel keeps its active row when scrolled.
        // In that case nothing below runs except the redraw flag.
        if (!IsPanelFixActiveRowWhenScrolled() && (this.AttR >= this.NumRows || AttR < 0)) {
            this.AttR = 0;
        }
        if (this.AttR >= 0 && this.AttR < this.NumRows) {
            if (this.AttR != oldr && ValidatingRow == -1)
                Queries[0].UpdateIMDB(this.AttR, true, true, true);
            if (AttR != oldr) { // only if really changed
                // Focus priority is reset only when it is 1 or lower, so a higher pending priority
                // survives a row change.
                if (Parent.FocusPriority <= 1)
                    Parent.FocusPriority = 0;
                this.SetInput();
            }
        }
        RD3Change(23);
        if (VCE)
            ForceSendPosition = true;
    }

    public int GetValidatingRow() {
        return ValidatingRow;
    }

    public int GetNumRows() {
        return Queries[0].RecordCount();
    }

    public IDVariant GetValueAt(int FldIdx, int NRow) {
        // NRow is 1-based, while bValues is indexed from 0.
        return Fields[FldIdx].bValues(NRow - 1).Value;
    }

    public IDVariant GetLastValue(int FldIdx) {
        return Fields[FldIdx].bValues(ValidatingRow == -1 ? AttR : ValidatingRow).LastValue;
    }

    public IDVariant GetOrgValue(int FldIdx) {
        return Fields[FldIdx].bValues(ValidatingRow == -1 ? AttR : ValidatingRow).OrgValue;
    }

    boolean CanSaveMasterDoc() {
        for (int i = 0; i < Parent.Frames.length; i++) {
            if (Parent.Frames[i] != null && Parent.Frames[i].Content != null
                    && Parent.Frames[i].Content instanceof IDPanel) {
                IDPanel p = (IDPanel) Parent.Frames[i].Content;
                // Saving is refused while any other document panel has Status() 3.
                if (p != this && p.Queries[0].IsDO && p.Status() == 3)
                    return false;
            }
        }
        return true;
    }

    public boolean Exposed() {
        // A panel whose frame is no longer exposed drops its own exposed flag before super reports
        // the state.
        if (iExposed && !Parent.Frames[FrIndex].Exposed)
            iExposed = false;
        return super.Exposed();
    }

    public void set_Exposed(boolean l) {
        if (l && !Exposed()) {
            for (int i = 1; i < Parent.Frames.length; i++) {
                if (Parent.Frames[i] != null && Parent.Frames[i].Content != null
                        && Parent.Frames[i].Content instanceof IDPanel) {
                    if (Parent.Frames[i].Content != this && ((IDPanel) Parent.Frames[i].Content).HasFocus()) {
                        // When another panel holds focus but is not exposed, this panel takes
                        // input.
                        if (!Parent.Frames[i].Content.Exposed()) {
                            SetInput();
                        }
                        break;
                    }
                }
            }
        }
        super.set_Exposed(l);
        // if a field has a subpanel expose it too.
        for (int i = 0; i < Fields.length; i++) {
            if (Fields[i].SubFrame > 0 && Fields[i].IsPresent()) {
                // The frame flag of each subpanel is set before its content is told.
                this.Parent.Frames[Fields[i].SubFrame].Exposed = l;
                this.Parent.Frames[Fields[i].SubFrame].Content.set_Exposed(l);
            }
        }
    }

    public String GetRTCGuid(int ObjType, int ObjIndex) {
        switch (ObjType) {
            case 0:
                return Pages[ObjIndex].iGuid;

            case 1:
                return Groups[ObjIndex].iGuid;

            case 2:
                return Fields[ObjIndex].iGuid;

            default:
                return iGuid;

        }
    }

    public void SetRTCGuid(int ObjType, int ObjIndex, String NewValue) {
        switch (ObjType) {
            case 0:
                Pages[ObjIndex].iGuid = NewValue;
                break;

            case 1:
                Groups[ObjIndex].iGuid = NewValue;
                break;

            case 2:
                Fields[ObjIndex].iGuid = NewValue;
                break;

            default:
                iGuid = NewValue;
                break;
        }
    }

    public void SetBook(CIDREObj b) {
        MyBook = b;
    }

  /**
   * Process print button
   * Simply call print of the attached book
   * In this case we have to allow a caller to do something in a Print event
   */
  public void PrintBook(WebEntryPoint w)
  {
    // Without a book the OnPrint event is not fired.
    if (MyBook==null)
      return;
    String OC;
    IDVariant Cancel=new IDVariant();
    IDVariant Dest=new IDVariant(3L);
    IDVariant SetWC=new IDVariant(true);

    if (MainFrm!=null)
        MainFrm.DTTObj.AddMsg(3,iGuid,68, "IDPanel.PrintBook","Panel "+GetDTTCaption()+": Fire OnPrint Event");
    //do not use main frame event handler here!
    Parent.OnPrint( this,  Cancel, Dest,SetWC);
    if (Cancel.isFalse())
    {
       MyBook.set_PrintDestination(Dest.intValue());
       boolean WasSet=false;
       //builds where clause

      if (Queries[0].IsDO)
      {
         CReport Rep=(CReport)MyBook.Book.ReportsList.get(0);
         if ((Rep.DSE instanceof CDSEDO) &&((CDSEDO)Rep.DSE).MstTableName.equals(Queries[0].MstTableName))
         {
            //may be DocObj, DOColl or DOC
            if (Queries[0].IDColl!=null)
               MyBook.set_ReportCollection(Rep.GetID(),Queries[0].IDColl);
            else MyBook.set_ReportDocument(Rep.GetID(),Queries[0].Document);
            WasSet=true;
         }
      }

      if (!WasSet)
      {
      	String WC;
        // Drops the first six characters of the stored clause. A clause of six characters or less
        // gives an empty filter.
        if (SetWC.isTrue()&&Queries[0].LastWhereClause.length()>6)
      		WC=Queries[0].LastWhereClause.substring(6);
        else WC="";
        OC=SetWC.isTrue()?SortingListStr():"";
        MyBook.SetReportWhereClause(-1,WC,OC, false /*AppendFixRep*/);
      }
      // Destination 3, the default set above, prints to a file and opens it in a new window.
      if (Dest.intValue()==3)
      {
          MyBook.PrintBook(1,-1);
          w.set_RedirectTo(new IDVariant(MyBook.GetWebFileName()));
          w.set_RedirectNewWindow(true);
      }   
      else 
      {
	        // Margins in form layout: with UseRD3 they are 10, or 16 if the border shows;
	        // otherwise 8 if the border is hidden, else 0. For example, an 800x600 form with RD3
	        // and a visible border gives 784x584.
	        if (Dest.intValue()==1 && Parent.FormWidth>0 && Parent.FormHeight>0)
	        {  int mrg;
	           if(MainFrm.iParamsObj.UseRD3)
		           {mrg=MyBook.HideBorder()?0:6;
			           mrg+=10;
		           }
	           else mrg=
			         MyBook.HideBorder()?8:0; 
	           MyBook.SetSize(Parent.FormWidth-mrg,Parent.FormHeight-mrg);
	        }
	        MyBook.PrintBook(1, 1);
      }	
    }
    else
      if (MainFrm!=null)
          MainFrm.DTTObj.AddMsg(3,iGuid,88, "IDPanel.PrintBook","Panel "+GetDTTCaption()+": print canceled");
  }
  
  public String GetDTTCaption()
  {
    return toString();
  }
  
  public String DecodeStatus(int Status)
  {
    switch (Status)
    {
     case 1: return ("QBE");
     case 2: return ("Data");
     case 3: return ("Updated");
    }
     return (""+Status);
  }
  
  String DecodeCommand(int CmdIdx)
  {
    switch (CmdIdx) { 
      // Command 1 is labelled by the layout: Form when PanelMode is 0, otherwise List.
      case 1: return(PanelMode==0?"Form":"List");
      case 2:  return("Search");
      case 4:  return("Find");
      case 8:  return("Insert");
      case 16:  return("Delete");
      case 32:  return("Cancel");
      case 64:  return("Re-query");
      case 128:  return("Update");
      case 256:  return("Duplicate");
      case 16384:  return("Print");
      case 32768:  return("Group");
      case 1073741824:  return("Navigate");
      case 131072:  return("Export");
    }
      
    return (""+CmdIdx);
  }
  
  //method to trace frame in DTT
  void DTTTrace(WebEntryPoint MainFrm)
  { final String PREFIX="Panel."; 
    //we trace information about item layout panel and fields
    String s="",ext="",rerr="";
    int r,r1,r2,fl;
    boolean DumpData;
     
    if (MainFrm.DTTObj.AddTraceItem(iGuid,4,PREFIX+"Render",""))
    {
      s=Parent.Frames[FrIndex].Caption;
      //State and caption    
      if (!this.IndText.equals("")&&this.ShowStatusbar&&!Collapsed)
        s+=": "+IndText;
	  ext="NF="+Fields.length+" LAY="+PanelMode+" U="+(((Flags&0x200000)!=0)?-1:0)+" D="+(((Flags&0x400000)!=0)?-1:0)+" I="+(((Flags&0x800000)!=0)?-1:0)+" S="+(((Flags&0x1000000)!=0)?-1:0)+" L="+((Locked())?-1:0)+" ST="+iStatus+" NR="+Queries[0].RecordCount()+" AP="+Queries[0].GetAttRecNumber()+" AR="+AttR+" PG="+PanelPage+" V="+((Visible)?-1:0)+" C="+((Collapsed)?-1:0)+" E="+((Exposed()?-1:0));
      if (PanelMode==1)
         {Rect br=GetBoundRect(); ext+=" TW="+br.Width+" TH="+br.Height;}
      
      //errors
      for (rerr=" ERR=",r=0;r<NumRows;r++) rerr+=RowErrors[r]+"§";

     MainFrm.DTTObj.AddTraceToken(iGuid,7,PREFIX+"Caption",s,ext+rerr);
     
     //records and values for all or current 
     r1=0; r2=NumRows; DumpData=true;
     // Only the active row is dumped when the setting is 1 or in form layout. Otherwise rows run
     // from 0 to min(NumRows, setting)-1; for example, 10 rows with a setting of 4 gives rows 0 to
     // 3.
     if (MainFrm.DTTObj.TraceRecToDump==1 ||
         (MainFrm.DTTObj.TraceRecToDump>1&&PanelMode==1) 
        )
       { r1=AttR; r2=AttR; if (IsPanelFixActiveRowWhenScrolled()&&(AttR<0||AttR>=NumRows)) DumpData=false;}
     else if (MainFrm.DTTObj.TraceRecToDump>1) r2=(r2<MainFrm.DTTObj.TraceRecToDump?r2:MainFrm.DTTObj.TraceRecToDump)-1;
     
     if (DumpData&&MainFrm.DTTObj.TraceRecToDump>0)
      for (r=r1;r<=r2;r++)
      {
      	for (fl=0;fl<Fields.length;fl++)
          {
            ext="E="+((Fields[fl].IsEnabled(r))?-1:0)+" V="+((Fields[fl].IsVisible(r))?-1:0)+" P="+((Fields[fl].IsPresent())?-1:0)+" VS="+Fields[fl].GetVisualStyle(r)+" PI="+Fields[fl].IdxPanel; 
            if (Fields[fl].IsVisible(r)&&PanelMode==1)
            { Rect rec=Fields[fl].GetValueRect(PanelMode,AttR);
              ext+=" X="+rec.Left+" Y="+rec.Top+" H="+rec.Height+" W="+rec.Width;
              if (Fields[fl].IdxPanel!=-1&&(Fields[fl].Flags&0x100000)==0)
                { rec=Fields[fl].GetHeaderRect(PanelMode);
                  ext+=" HX="+rec.Left+" HY="+rec.Top+" HH="+rec.Height+" HW="+rec.Width;
                }
            }
            if (Fields[fl].bValues(r).IsError()) ext+=" ERR="+Fields[fl].bValues(r).GetErrorText();
            // Fields of DataType 10 are traced as the text BLOB instead of their value.
            MainFrm.DTTObj.AddTraceToken(iGuid,8, Fields[fl].IdxPanel==-1?Fields[fl].Header:PanelMode==0?Fields[fl].AbbrHeaderList:Fields[fl].AbbrHeaderForm,Fields[fl].DataType==10 ? new IDVariant("BLOB") : Fields[fl].bValues(r).Value, ext);
          }
      }
    }
  }

  //DOM methods
   public void SetQueryDocument(int QryIndex,IDDocument Document,boolean MasterPanel) 
   { int OldR=AttR;
   
     // Only query 0 is bound to the panel. A pending update is cancelled when the document
     // changes, and the old document or collection stops pointing to this panel.
     if (QryIndex==0)
     { if (Status()==3&&Queries[QryIndex].Document!=Document) 
          CancelUpdate(MainFrm);
       if (Status()==2)
         set_Status(1); 
       SaveQBE(3);
       if (Queries[QryIndex].IDColl!=null)
          Queries[QryIndex].IDColl.UIPanel=null;
       if (Queries[QryIndex].Document!=null)
          Queries[QryIndex].Document.UIPanel=null;
     }
     
     // Document and collection are exclusive: setting one clears the other and the template.
     Queries[QryIndex].Document=Document;
     Queries[QryIndex].IDColl=null;
     Queries[QryIndex].DocTempl=null; 
     if (QryIndex==0) 
     { if (Queries[QryIndex].Document!=null)
          Queries[QryIndex].Document.UIPanel=this;
       RD3Change(51);
       if (MasterPanel!=Queries[0].IsMasterDO)
         RD3Change(35);
       Queries[0].IsMasterDO=MasterPanel;
       // A non-master panel loses locking (except on mobile) and info messages.
       if (!MasterPanel)
       // il doc non serve a nulla...
       { if (Lockable&&!MainFrm.IsMobile())
           {Lockable=false; RD3FrameChange(5);} 
         if (ShowInfoMessages) set_ShowInfoMessages(false); 
       }
       else if (Document!=null) iImage=Document.GetIcon(); // sarebbe da salvare quello del primo doc, in teoria
     }
       
     if (Document!=null)  Document.set_UIBound(true); 
     // The query is reloaded, and the old row is kept if it still fits the panel.
     if (QryIndex==0) 
       { FindData(MainFrm,false,false);
         // mantieni la vecchia posizione
         if (OldR>=0&&OldR<NumRows)  AttR=OldR;    
       }
   } 

  public void  SetQueryCollection(int QryIndex,IDCollection IDColl)
  {
    this.SetQueryCollection(QryIndex, IDColl, false);
  }
  
  public void SetQueryCollection(int QryIndex,IDCollection IDColl,boolean MasterPanel)
  {  int i,OldR=AttR,PanelTopRow=Queries[QryIndex].GetAttRecNumber();
     IDDocument oldDocTempl;
     
     if (QryIndex==0)
     { if (Status()==3&&Queries[QryIndex].IDColl!=IDColl) 
            CancelUpdate(MainFrm);
       if (Status()==2)
        set_Status(1);    
       SaveQBE(3);
       if (Queries[QryIndex].IDColl!=null)
         Queries[QryIndex].IDColl.UIPanel=null;
       if (Queries[QryIndex].Document!=null)
         Queries[QryIndex].Document.UIPanel=null;
     }
     Queries[QryIndex].IDColl=IDColl;
     // IDColl must not be null here.
     IDColl.set_ShowDeleted(false);
     IDColl.set_UIBound(true);
     // The template survives only for a master panel on query 0, where it is put back at the end.
     // Otherwise it stays cleared.
     oldDocTempl=Queries[QryIndex].DocTempl;
     Queries[QryIndex].DocTempl=null;
     Queries[QryIndex].Document=null;
     if (MasterPanel!=Queries[0].IsMasterDO)
         RD3Change(35);
     Queries[QryIndex].IsMasterDO=MasterPanel;
     if (QryIndex==0)
     {
       if (Queries[QryIndex].IDColl!=null)
         Queries[QryIndex].IDColl.UIPanel=this;    

       RD3Change(51);
       if (!MasterPanel)
       // il doc non serve a nulla...
       { if (Lockable&&!MainFrm.IsMobile()) 
            {Lockable=false;RD3FrameChange(5);}  
         if (ShowInfoMessages) set_ShowInfoMessages(false); 
         // A panel with flag 0x1000000 and no filter document gets one built from the master
         // class. If creation fails, DocFilter stays null and the failure is logged.
         if (((Flags&0x1000000)!=0) && Queries[0].DocFilter==null)
		 // mi creo docfilter al volo
		 {  IDDocument nd = MainFrm.CreateDocument(Queries[0].MstTableName);
		       if (nd==null)
		       {
	   				MainFrm.DTTObj.AddMsg(1,iGuid,192, "IDPanel.SetQueryCollection","Panel "+GetDTTCaption()+": cannot create DocFilter class "+Queries[0].MstTableName);
		       }
		       else 
		       {  nd.Clear();
		          nd.SetMainFrm(MainFrm,IMDB);
		       }
		   Queries[0].DocFilter=(IDDocument)nd;    
		 }      
       }
       // FindData reports whether it moved the position. The old row is restored only when it did
       // not.
       boolean spostato=FindData(MainFrm,false,true);
       // mantieni la vecchia posizione
       if (OldR>=0&&OldR<NumRows&&!spostato) 
       { AttR=OldR;
        // Keep the active row inside the new collection by moving the top row back. For example,
        // with Count 25, NumRows 10, PanelTopRow 20 and AttR 7, 27 is past 25, so the top row
        // becomes 16 and AttR becomes 9. With Count 5 the top row clamps to 1 and AttR to 4.
        if (IDColl.Count()>0&&(PanelTopRow+AttR>IDColl.Count()))
          {PanelTopRow=IDColl.Count()-NumRows+1; 
           if (PanelTopRow<1) { PanelTopRow=1; AttR=IDColl.Count()-1;}
           else AttR=NumRows-1;
          }
       }
       UpdateDynRows(Queries[0].RecordCount());
 
       if (!spostato)
       {
         // Mobile, bootstrap and fluid panels scroll to record 1, then grow the dynamic rows so
         // the old top row is still shown and select it by 0-based index.
         if (MainFrm.IsMobile()||MainFrm.IsBootstrap()||IsFluidPanel())
              { ScrollRecTo(1,MainFrm); 
                if (DynamicRows<PanelTopRow)
                  SetDynRows(PanelTopRow,DynamicHeight);
                set_SelectedRow(PanelTopRow-1);
              }
         else ScrollRecTo(PanelTopRow,MainFrm); 
       }
       if (SortingList.size()!=0) 
        {EnableSorting();
        }
       if (SortingList.size()==0&&IDColl.Count()>0)
       {
        IDCollection col = IDColl;
    	col.MoveFirst();
    	IDDocument doc = col.GetAt();

		// crea la stringa ORDER BY  sulla base della collection
		String OB="";
		DOMDObj MD=doc.GetMD();
		// SortCriteria ends at the first 0. The absolute value is the property index and the sign
		// gives the direction, so {3,-5,0} gives "<tag of 3> asc, <tag of 5> desc". MoveFirst
		// leaves the collection on its first record.
		for (i=0;i<col.SortCriteria.length&&col.SortCriteria[i]!=0;i++)
		{
			DOMDProp MDp=MD.GetProp(Math.abs(col.SortCriteria[i]));
			OB+=(OB.length()==0?"":", ")+MDp.ObjTag+(col.SortCriteria[i]>0?" asc":" desc");

		}
		if (OB.length()>0) 
			 /* pannello SetSort  */ set_SortingListStr(OB);
       }
      SetRDRowSel(-1,true);
     }
     if (QryIndex==0&&MasterPanel) 
     { Queries[QryIndex].DocTempl=oldDocTempl;
       RD3Change(51);  
    }
    
  } 
  
  public void SetDocumentClass(int QryIndex,String DocClass)
  { IDDocument nd; 
     
    Queries[QryIndex].MstTableName=DocClass;
    Queries[QryIndex].IsDO=true;
    Queries[QryIndex].MaxRows=0; // di default tutti  
    try
    {  nd = MainFrm.CreateDocument(DocClass);
       if (nd==null)
       {
	   				MainFrm.DTTObj.AddMsg(1,iGuid,192, "IDPanel.SetDocumentClass","Panel "+GetDTTCaption()+": cannot create DocTemplate class "+DocClass);
       }
       else 
       {  nd.Clear();
          nd.SetMainFrm(MainFrm,IMDB);
       }
    	// Query 0 gets an empty collection plus the template. Other queries get the document
    	// itself, marked as not inserted. If creation failed, the template or document is null.
    	if (QryIndex==0)
    	 { Queries[QryIndex].Document=null; 
    	   Queries[QryIndex].IDColl=new IDCollection();
    	   Queries[QryIndex].IDColl.set_UIBound(true);
    	   Queries[QryIndex].IDColl.set_MainFrm(MainFrm);
    	   Queries[QryIndex].IDColl.set_imdb(IMDB);
    	   Queries[QryIndex].DocTempl=(IDDocument)nd; 
    	   Queries[QryIndex].IsMasterDO=true;
    	   Queries[QryIndex].IDColl.UIPanel=this;
    	   RD3Change(51);    	   
    	 }
    	else
    	 { Queries[QryIndex].Document=(IDDocument)nd;
    	   nd.set_Inserted(false);
    	 }
    }
    catch (Exception Err) { MainFrm.DTTObj.AddException(iGuid,"Panel.SetDocumentClass","Can't set document class",Err);  }
  }
 
 public void SetDOWhereClause(String wc)
  	{	Queries[0].Text[2]=wc;  //non gestito gruppo join
 	}
 	
public  IDDocument GetDocument()
 {
 	// per default torna il document del record corrente
 	return GetDocument(-1);
 }    
  
 public IDDocument GetDocument(int r)
  { IDDocument d=null;
	// -1 means the row being validated, or the active row when none is.
	if(r==-1) if (ValidatingRow!=-1) r=ValidatingRow;
			else r=AttR;

  
   if (Queries[0].IDColl!=null)
   {
	  // z is the 1-based absolute position of screen row r. For example, top record 11 and row 2
	  // give position 13. A row past RecordCount yields null.
	  int z=Queries[0].GetAttRecNumber()+r;
	  if (z<=Queries[0].RecordCount())
	   {	boolean WasUI=Queries[0].IDColl.UIMode();
	 	// UI mode is switched on only for the positioning read, then put back as it was.
	 	if (!WasUI)	Queries[0].IDColl.set_UIMode(true);
	    Queries[0].IDColl.set_AbsolutePosition(z);
	    d=(IDDocument)Queries[0].IDColl.GetAt();
	  	if (!WasUI) Queries[0].IDColl.set_UIMode(false);
	   }
   }  
   else if (r==0) d=Queries[0].Document;
   return d;
  }
  public void SetDocument(IDDocument NewValue)
  { SetQueryDocument(0,NewValue,false);
  }
   //paramentri di lookup x il prossimo campo da aggiungere
   public void  AddLookupParam(int QryIndex,int TblIdx,int FldIdx, String PropName) 
   {
   	AddLookupParam(QryIndex,TblIdx,FldIdx,PropName,false);
   }
   
   public void  AddLookupParam(int QryIndex,int TblIdx,int FldIdx, String PropName, boolean AutoLookup)
   {
   	Queries[QryIndex].AddLookupParam(TblIdx,FldIdx,PropName,AutoLookup);
   }
   
   public void AddLookupValue(int QryIndex,String PropName,IDVariant Value)
   {
   	Queries[QryIndex].AddLookupValue(PropName,Value);
   }
   
   public void SetLookupDocument(IDDocument Document) 
   {  String cs;
        if (Document==null) return;
   
		cs= Document.TypeName();
    	// Query 0 is skipped; every other query of the same class receives the document.
    	for (int i=1;i<Queries.length;i++)
			if (Queries[i].IsDO&&Queries[i].MstTableName.equals(cs))
			{ Queries[i].IsDO=true;
			  Queries[i].Document=Document;
			}   
   }

   // properties (sort of) for VB, where there is no overloading
      public IDDocument pDocument()
      {
         return GetDocument();
      }
   
       public void set_pDocument(IDDocument d)
      { SetDocument(d);
      }
      
      public IDCollection pCollection()
      {  return Queries[0].IDColl;
      }
      
      public void set_pCollection(IDCollection c)
      {  SetQueryCollection(0,c);
      }

     public IDVariant FieldValue(int FldIndex) 
      { return new IDVariant(Fields[FldIndex].bValues(AttR).Value);
      }
      
     public void set_FieldValue(int FldIndex,IDVariant NewValue) 
     { if (Fields[FldIndex].UpdateField(NewValue))
      { SetModified(MainFrm);
        ReValidate();
      }
     }

     // recupera e setta il numero di Row Inserted Updated Deleted a l'indice della riga
     public int RowUpdateCount(int i) {return iRowUpdateCount[i];}
     /**
      * The index must be within iRowUpdateCount.
      */
     public void set_RowUpdateCount(int i,int n) {iRowUpdateCount[i]=n;}
    
     //public method to enable/disable buttons
     public void SetCommandEnabled(int cmd,boolean st)
     { int olde=cmd>0?EnabledCommands:ExtendedEnabledCommands;
       // A positive cmd sets bits in EnabledCommands, a negative one in ExtendedEnabledCommands by
       // its absolute value. Both masks start at -1, so all commands start enabled.
       if (cmd>0)  EnabledCommands=(EnabledCommands&~cmd)|(st?cmd:0);
       else ExtendedEnabledCommands=(ExtendedEnabledCommands&~Math.abs(cmd))|(st?Math.abs(cmd):0);
       // Redraw only when a mask actually changed.
       if ((cmd>0&&olde!=EnabledCommands)||(cmd<0&&olde!=ExtendedEnabledCommands))
       { set_RDCaption(true); // per tapbar
         if (cmd>0) RD3Change(33);
         else 	RD3Change(55); 
       }
     }
     public boolean IsCommandEnabled(int cmd)
     { if (cmd>0) return ((EnabledCommands&cmd)!=0);
       else return ((ExtendedEnabledCommands&Math.abs(cmd))!=0);
     }
     
	// colonne congelate
     public int FixedCols() {return iFixedCols;}
     public void set_FixedCols(int n)
     {
	     // Setting the same count again causes no redraw.
	     if (iFixedCols!=n) 
	     { 
	     	set_RD(true);
	     	iFixedCols=n;
 			RD3Change(27);
     	}
     }

  
  void AdjustExtProp() {
    int i = 0;
    int j = 0;
    DOMDObj MD = null;
    DOMDObj MS = null;
    DOMDProp MDP = null;
    DOMDProp MDE = null;
    PField pf = null;
    boolean nascondi = false;    
    boolean nasconditutto = false;
    
    IDDocument d = GetDocument(0);
    if (d == null) 
      d = Queries[0].DocTempl;
    if (d != null) {
      MD = d.GetMD();
      // When bit 0x2 of the services is clear, or there is neither a document nor a template,
      // every extended field is hidden below.
      if ((MD.Services & 0x00000002) == 0)
        nasconditutto = true;
    } else
      nasconditutto = true;
    
    if (!nasconditutto)
      try {
        MS = d.GetExtSchema();
      } catch (Exception e) {
        MainFrm.DTTObj.AddException(iGuid, "Panel.AdjustExtProp", "Can't get Extended Schema", e);
      }
    
    // The early return relies on these two references. LastExtSchema keeps the last non-null
    // schema, because a null MS never overwrites it.
    boolean DocWasEqual = (LastExtDoc == d);
    boolean SchemaWasEqual = (LastExtSchema == MS);
    
    if (DocWasEqual && SchemaWasEqual)
      return;
    
    LastExtDoc = d;
    if (MS != null)
      LastExtSchema = MS;
    
    // No extension service: hide every extended field
    if (nasconditutto) {      
      for (i = 0; i < Fields.length; i++) {
        if (Fields[i].IdxPanel == 0) {
          if (Fields[i].IsExtended) 
            SetFlags(2, i, 0, 2);
        } else if (Fields[i].IdxPanel > 0) {          
          pf = Queries[Fields[i].IdxPanel].GetMstField();
          if (pf != null && pf.IsExtended) {
            SetFlags(2, i, 0, 2);
            Fields[i].ExtendLookup(null, false);
          }
        }
      }
      return;
    }

    
    for (i = 0; i < Fields.length; i++) 
      if (Fields[i].IdxPanel == 0) {
        // Property indexes start at 1, so zero or less means the field is not bound to a document
        // property.
        j = Fields[i].GetDOIdx(d);        
        if (j>0) { 
          MDP = MD.GetProp(j);
          if (MDP.ExtPropIdx > 0) {            
            nascondi = true;            
            Fields[i].IsExtended = true;

            // ExtPropIdx must lie in 1..GetNumProp() of the extended schema. Otherwise the field
            // is marked extended and hidden, with no schema metadata applied.
            if (MS != null && MDP.ExtPropIdx <= MS.GetNumProp()) {
              MDE = MS.GetProp(MDP.ExtPropIdx);

              // Only the "DO" data type keeps the field hidden; any other extended type shows it.
              nascondi = MDE.DTString.equals("DO");

              Fields[i].AbbrHeaderForm = MDE.UIName;
              Fields[i].AbbrHeaderList = MDE.UIName;
              Fields[i].Header = MDE.UIName;
              Fields[i].RD3Change(8);
              Fields[i].RD3Change(28);
              Fields[i].RD3Change(16);                          
              Fields[i].IDLista = MDE.IDList;

              // On mobile the value list is loaded from the database
              if (MainFrm.IsMobile() && !MDE.IDList.equals("") && !SchemaWasEqual) {                
                Fields[i].IDLista = "";
                ClearValueList(i);
                
                IDConnection DBObj = MD.DBObj;
                if (DBObj == null)
                  DBObj = d.GetDBObj();

                if (DBObj != null) {
                  String SQL = "";
                  try {
                    SQL =  "select DO_CODE, DO_DESCRIPTION from DO_VALUES where DO_LISTID = " + IDL.Quote(new IDVariant(MDE.IDList));

                    IDVariant AddWC = new IDVariant();

                    // OnSQLQuery may return an extra condition in AddWC, which is joined with
                    // "and" before the order clause.
                    d.OnSQLQuery(new IDVariant(SQL), new IDVariant(9L), AddWC);

                    if (AddWC.stringValue().length() > 0) {
                      SQL += " and ";
                      SQL += AddWC;
                    }

                    SQL += " order by DO_SEQ";

                    IDCachedRowSet RS = DBObj.OpenRS(SQL);
                    d.AfterSQLQuery(new IDVariant(SQL), new IDVariant(9L), RS, new IDVariant());
                    int n = RS.RecordCount();
                    int c = 0;                    
                    
                    if (!RS.EOF())
                      RS.MoveFirst();
                    while (!RS.EOF()) {
                      c++;
                      // The last argument is true for every item but the last. With 3 rows it is
                      // true, true, false.
                      SetValueListItem(i, RS.Get("DO_CODE"), RS.Get("DO_DESCRIPTION").stringValue(), "", "", -1, c < n);
                      RS.MoveNext();
                    }
                    
                  } catch (Exception e) {
                    // On failure AfterSQLQuery still runs, with a null rowset and the error
                    // message.
                    d.AfterSQLQuery(new IDVariant(SQL), new IDVariant(9L), null, new IDVariant(e.getMessage()));
                    MainFrm.DTTObj.AddMsg(1, iGuid, 61, "IDPanel.AdjustExtProp","Panel " + GetDTTCaption() + ": cannot load value list for extended properties. Error is " + e.toString());
                  }
                }
              } else if (MainFrm.IsMobile() && MDE.IDList.equals(""))
                ClearValueList(i);

              // Mask 16385 covers bits 16384 and 1. 16384 is set for nullable properties. Bit 1 is
              // cleared only for a read-only property of a document that is not inserted. For
              // example, nullable, read-only and existing gives 16384.
              SetFlags(2, i, (MDE.Nullable ? 16384 : 0) | (MDE.ReadOnly && !d.Inserted() ? 0 : 1), 16385);

              if (MDE.MaxLength > 0) {
                Fields[i].MaxLength = MDE.MaxLength;
                Fields[i].RD3Change(13);
              }

              Fields[i].DataType = MDE.DataType;
              Fields[i].RD3Change(12);

              if (MDE.Mask != null  && MDE.Mask.length() > 0) {
                Fields[i].Mask = MDE.Mask;
                Fields[i].RD3Change(62);
              }
            }

            if (nascondi)
              Fields[i].IDLista = "";
          
            // Under mask 2, clearing bit 2 hides the field and setting it shows it, as in the
            // no-service branch.
            SetFlags(2, i, nascondi ? 0 : 2, 2);
        
            // Bit 16777216 is cleared when the extended property has a Lookup and set otherwise.
            if (MDE != null && MDE.Lookup != null && MDE.Lookup.length() > 0)
              SetFlags(2, i, 0, 16777216); 
            else
              SetFlags(2, i, 16777216, 16777216);
          }
        }
      } else if (Fields[i].IdxPanel > 0) {          
        pf = Queries[Fields[i].IdxPanel].GetMstField();
        if (pf != null && pf.IsExtended) {
          nascondi = true;
          MDE = null;
          j = pf.GetDOIdx(d);

          if (j>0 && MS != null) {
            MDP = MD.GetProp(j);
            if (MDP.ExtPropIdx > 0 && MDP.ExtPropIdx <= MS.GetNumProp()) {
              MDE = MS.GetProp(MDP.ExtPropIdx);
            }
          }
          
          // A master field with its own value list keeps this lookup field visible.
          if (pf.IDLista.length()>0)
            nascondi = false;
          
          if (MDE != null && MDE.LinkedDoc != null) {
            nascondi = false;
            
            Rect rt = Fields[i].GetValueRect(1, 0);
            Rect rf = pf.GetValueRect(1, 0);
            boolean flOverlap = false;
            
            // The lookup field overlaps the master field on the same line
            if (rt.Top == rf.Top && rt.Height == rf.Height && (Fields[i].Flags & 0x100000) != 0)   
              flOverlap = true;
                  
            Fields[i].ExtendLookup(MDE.LinkedDoc, flOverlap | Fields[i].flLookupExtended);
          } else
            Fields[i].ExtendLookup(null, false);

          
          if (MDE != null && MDE.Lookup != null && MDE.Lookup.length() > 0)
            SetFlags(2, i, 0, 16777216); 
          else
            SetFlags(2, i, 16777216, 16777216);

          
          // Mask 3 sets visibility in bit 2 and copies bit 1 from the master field's flags.
          SetFlags(2, i, (nascondi ? 0 : 2) | (pf.Flags & 1), 3);
        }
      }
  }
  
  
  public boolean HasFocus() {
    if (Parent == null)
      return false;
    // The panel has focus only when the text before the first "C" is exactly "F" followed by
    // FrIndex.
    int p = Parent.ActiveElement.indexOf("C");
    if (p >= 0) {
    
      if (Parent.ActiveElement.substring(0, p).equals("F" + FrIndex))
        return true;
    }
    return false;
  }
    
  
  private void SearchForMasterPanel() {
    boolean force = false;
    // A pending MasterPanelCode is resolved once to a frame index and then cleared. The check that
    // follows is forced even if the master document is unchanged.
    if (MasterPanelCode != null) {
      force = true;
      IDPanel p = Parent.SearchPanel(MasterPanelCode);
      if (p != null) {
        MasterPanelIdx = p.FrIndex;
        MasterPanelCode = null;
      }
    }
    if (MasterPanelIdx > 0)
      CheckMasterDocument(force);
  }
  
  
  public void CheckMasterDocument(boolean force) {
    IDPanel p = (IDPanel) Parent.Frames[MasterPanelIdx].Content;
    IDDocument d = p.GetDocument();
    // The detail collection is rebound only when the master's document changes or force is set.
    if   (d != LastMasterDocument || force) {
      LastMasterDocument = d;
      if (d == null) {
        SetQueryDocument(0, null, false);
      } else {
        IDCollection mc = null;
        // At -1, the collection is found by matching ChildrenName against the main table of query
        // 0. Collection indexes start at 1.
        if (iDetailCollection == -1) {
          DOMDObj MD = d.GetMD();
          for (int i = 1; i <= MD.GetNumColl(); i++) {
            DOMDColl MDC = MD.GetColl(i);
            if (MDC.ChildrenName.equals(Queries[0].MstTableName)) {
              mc = d.GetCollByIndex(i);
              break;
            }
          }
        } else {
          mc = d.GetCollByIndex(iDetailCollection);
        }
        if (mc != null) {
          // Sorting is reset and rebuilt from the query's criteria before the collection is
          // loaded.
          mc.ClearSort();
          if (Queries[0].DOSortCriteria != null) {
            ListIterator ii = Queries[0].DOSortCriteria.listIterator();
            while (ii.hasNext()) {
              Integer zi = (Integer) ii.next();
              mc.SortBy(zi);
            }
          }
          try {
            // Inserted documents are not loaded. If loading changed the update count, the master
            // panel is redrawn. Load exceptions are ignored, and the collection is still bound.
            if (!d.Inserted()) {
              int uc = d.UpdateCount();
              d.LoadCollectionDirect(mc, 0, true);
              if (d.UpdateCount() != uc)
                p.UpdatePanel(MainFrm);
            }
          } catch (Exception e) {
          }
          SetQueryCollection(0, mc);
        }
      }
      // The detail panel takes the lock state of its master.
      set_Locked(p.Locked());
    }
  }
  
  
  public void SetDetailCollection(IDVariant CollIdx) {
    if (iDetailCollection != CollIdx.intValue()) {
      iDetailCollection = CollIdx.intValue();
      if (MasterPanelIdx == 0 && MasterPanelCode != null)
        SearchForMasterPanel();
      CheckMasterDocument(true);
    }
  }
  
  
  
  public void DumpDocErrors(IDDocument Doc, int nRow, boolean Children,
      LinkedList NoCollList) {
    
    
    int i = 0, doidx = 0;
    DOError edo = null;
    String e = null, ee = null, v = null;
    LinkedList c = new LinkedList();
    LinkedList qp = new LinkedList();
    LinkedList pp = new LinkedList();
    ListIterator ii;
    boolean ok = false;
    
      if (Doc.HasErrors(true)) {
        // ValidatingRow points at nRow while errors are written and is restored at the end.
        int ov = ValidatingRow;
        ValidatingRow = nRow;
        for (i = 0; i < Fields.length; i++) {
          if (Fields[i].IdxPanel == 0) {
            doidx = Fields[i].GetDOIdx(Doc);
            if (doidx > -1 && (Fields[i].Flags & 0x60000) != 0) {
              // pp records every property already reported through a field, so the row-level pass
              // skips it.
              pp.add(new Integer(doidx));
              edo = Doc.GetPropDOError(doidx);
              if (edo != null && (edo.ErrType == 1 || ! edo.Ack))
                SetFieldErrorText(Fields[i].Index, edo.Text, edo.ErrType, edo.Shown, edo);
            }
          }
          if (Fields[i].IdxPanel > 0) {            
            // qp makes each lookup query report once, even when several fields share it.
            ok = qp.indexOf(new Integer(Fields[i].IdxPanel)) == -1;
            if (ok) {
              Queries[Fields[i].IdxPanel].GetRelevantDocProp(c, Doc);
              ee = "";
              // et keeps the smallest error type among the merged texts; 9999 is only the starting
              // value.
              int et = 9999;
              ii = c.listIterator();
              boolean AllShown = true;
              while (ii.hasNext()) {
                Integer ii1 = (Integer) ii.next();
                edo = Doc.GetPropDOError(ii1);
                pp.add(ii1);
                if (edo != null) {
                  AllShown &= edo.Shown;
                  // A repeated text is added once; texts are joined with " - ".
                  if (!ee.contains(edo.Text)) {
                    if (ee.length() > 0)
                      ee += " - ";
                    ee += edo.Text;
                    if (edo.ErrType < et)
                      et = edo.ErrType;
                  }
                }
              }
              if (ee.length() > 0) {
                // Show the error on the most visible field of the same lookup
                int BestFieldIndex = i;
                // Visible weighs 4, enabled 2 and a clear 0x4000 flag 1. A field that is only
                // visible (4) beats one that is enabled with the flag clear (3). Ties keep the
                // earlier field.
                int BestFieldScore = Fields[i].IsVisible(nRow) ? 4 : 0;
                BestFieldScore += Fields[i].IsEnabled(nRow) ? 2 : 0;
                BestFieldScore += (Fields[i].Flags & 0x4000) == 0 ? 1 : 0;

                for (int k = i + 1; k < Fields.length; k++) {
                  if (Fields[k].IdxPanel == Fields[BestFieldIndex].IdxPanel) {
                    int FieldScore = Fields[k].IsVisible(nRow) ? 4 : 0;
                    FieldScore += Fields[k].IsEnabled(nRow) ? 2 : 0;
                    FieldScore += (Fields[k].Flags & 0x4000) == 0 ? 1 : 0;
                    if (FieldScore > BestFieldScore) {
                      BestFieldIndex = k;
                      BestFieldScore = FieldScore;
                    }
                  }
                }
                boolean MsgSet = SetFieldErrorText(Fields[BestFieldIndex].Index, ee, et, AllShown);
                // Errors are marked shown only when the message was actually set.
                if (MsgSet) {
                  ii = c.listIterator();
                  while (ii.hasNext()) {
                    Integer ii1 = (Integer) ii.next();
                    edo = Doc.GetPropDOError(ii1);
                    if (edo != null)
                      edo.Shown = true;
                  }
                }
              }
              qp.add(new Integer(Fields[i].IdxPanel));
            }
          }
        }

        c.clear();
        DOMDObj MD = Doc.GetMD();
        e = "";
          for (i = 1; i <= MD.GetNumProp(); i++) {
            // Properties not reported through a field go into the row error. Only types 1 and 2
            // not yet shown are taken, and they are then marked shown.
            ok = pp.indexOf(new Integer(i)) == -1;
            if (ok) {
              edo = Doc.GetPropDOError(i);
              if (edo != null && (edo.ErrType == 1 || edo.ErrType == 2) && !edo.Shown) {
                if (e.length() > 0)
                  e += ", ";
                e += "<b>" + MD.GetProp(i).UIName + "</b>: " + edo.Text;
                edo.Shown = true;
              }
            }
          }

        c.clear();
        // Document-level errors come after the property errors.
        Doc.GetDocErrors(c);
        i = 0;
        ii = c.listIterator();
        while (ii.hasNext()) {
          v = (String) ii.next();
          if (e.length() > 0)
            e += ", ";
          e += v;
        }
        if (e.length() > 0)
          SetRowError(ValidatingRow, e);
        ValidatingRow = ov;
      }
    if (Children)
      DumpChildrenError(Doc, true, NoCollList);
  }

  
  public void DumpCollErrors(IDCollection Coll, boolean Children,
      IDDocument OnlyDoc, LinkedList NoCollList) {
    
    
    int i = 0, ap = 0;
    IDDocument d = null;
    String e = null, v = null;
    LinkedList c = null;
    ListIterator ii;
    
    // ap is the collection index of the first grid row. Documents inside the NumRows window report
    // on their grid row; others go to a message with a 1-based position.
    ap = ActualPosition() - AttR - 1;
    // Deleted documents are scanned too; the setting is reset at the end.
    Coll.set_ShowDeleted(true);
    Coll.MoveFirst();
    for (i = 0; !Coll.IsEof(); Coll.MoveNext(), i++) {
      d = Coll.GetAt();
      if (OnlyDoc == null || OnlyDoc == d) {
        if (d.HasErrors()) {
          if (i >= ap && i < ap + NumRows)
            DumpDocErrors(d, i - ap, false, NoCollList);
          else {
            c = new LinkedList();
            d.GetDocErrors(c);
            e = "";
            ii = c.listIterator();
            while (ii.hasNext()) {
              v = (String) ii.next();
              if (e.length() > 0)
                e += "\n";

              e += d.GetName(1) + v;
            }
            if (e.length() > 0) {
              Parent.SetMessage(this, 3, e, "", "DOC", i + 1, false);
            }
          }
        }

        if (Children)
          DumpChildrenError(d, true, NoCollList);
      }
    }
    Coll.set_ShowDeleted(false);
  }

  
  public void DumpChildrenError(IDDocument Doc, boolean Root,
      LinkedList NoCollList) {
    int i;
    DOMDObj MD = Doc.GetMD();
    LinkedList ce = null;
    String v = null, e = null;
    DOError edo = null;
    
    // The root's own errors are left to the caller; only its children are scanned.
    if (!Root && Doc.HasErrors()) {
      for (i = 1; i <= MD.GetNumProp(); i++) {
        edo = Doc.GetPropDOError(i);
        if (edo != null && !edo.Shown) {
          e = edo.Text;
          boolean errShown = false;
          if (Doc.ParentCollection() != null) {
              // Look for a detail panel that shows the parent collection
              IDPanel detPan = null;
              // Frame 0 is skipped. The first detail panel bound to the same collection receives
              // the error.
              for (int fidx = 1; fidx < Parent.Frames.length; fidx++) {
                if (Parent.Frames[fidx].Content != null && Parent.Frames[fidx].Content instanceof IDPanel) {
                  IDPanel p = (IDPanel) Parent.Frames[fidx].Content;
                  if (p.MasterPanelIdx > 0 && p.pCollection() == Doc.ParentCollection()) {
                    detPan = p;
                    break;
                  }
                }
              }
              if (detPan != null) {
                int iPos = Doc.ParentCollection().FindDoc(Doc);
                int ov = detPan.ValidatingRow;
                int detPos = detPan.ActualPosition() - detPan.AttR;
                // The error goes on a field only when the document lies within the detail panel's
                // visible rows. Otherwise it falls back to a general message.
                if (iPos >= detPos && iPos <= detPos + detPan.NumRows - 1) {
                  detPan.ValidatingRow = iPos - detPos;
                  for (int fldIdx = 0; fldIdx < detPan.UFields(); fldIdx++) {
                    if (detPan.bFields(fldIdx).IdxPanel == 0) {
                      int doidx = detPan.bFields(fldIdx).GetDOIdx(Doc);
                      if (doidx > -1 && (detPan.bFields(fldIdx).Flags & 0x60000) != 0) {
                        if (doidx == i && (edo.ErrType == 1 || ! edo.Ack)) {
                          detPan.SetFieldErrorText(detPan.bFields(fldIdx).Index, edo.Text, edo.ErrType, edo.Shown, edo);
                          detPan.SetRDRowSel(detPan.ValidatingRow, true);
                          errShown = true;
                          break;
                        }
                      }
                    }
                  }
                  detPan.ValidatingRow = ov;
                }
              }
            }          
          
          // ErrType 1 becomes message type 3; any other type becomes 2.
          if (! errShown)
            Parent.SetMessage(MD.GetProp(i), edo.ErrType == 1 ? 3 : 2, e, "", "VAL", 0, false);
          
          edo.Shown = true;
        }
      }

      ce = new LinkedList();
      Doc.GetDocErrors(ce);
      e = "";
      ListIterator ii = ce.listIterator();
      while (ii.hasNext()) {
        v = (String) ii.next();
        if (e.length() > 0)
          e += "\n";
        e += v;
      }
      if (e.length() > 0) {
        int nrow = 0;
        if (Doc.ParentCollection() != null) {
          nrow = Doc.ParentCollection().FindIndex(Doc);
        }
        Parent.SetMessage(Doc, 3, e, "", "DOC", nrow, false);
      }
    }

    for (i = 1; i <= MD.GetNumColl(); i++) {
      IDCollection c = Doc.GetCollByIndex(i);
      boolean NoCol = NoCollList != null && NoCollList.contains(c);
      c.set_ShowDeleted(true);
      c.MoveFirst();
      while (!c.IsEof()) {
        IDDocument d = c.GetAt();
        // For collections in NoCollList, only deleted or hidden documents are searched.
        if (!NoCol || d.Deleted() || d.Hidden()) {
          DumpChildrenError(d, false, NoCollList);
        }
        c.MoveNext();
      }
      c.set_ShowDeleted(false);
    }
  }
  
  
  
  public void DumpDOErrors() {
    DumpDOErrors(null, false);
  }

  
  
  public void DumpDOErrors(IDDocument Doc) {
    DumpDOErrors(Doc, false);
  }

  
  
  public void DumpDOErrors(IDDocument Doc, boolean FlChildren) {
    // With RD3, this panel's temporary messages are removed first.
    if (MainFrm.ParamsObj().UseRD3)
      Parent.RemovePanelTempMsg(this);
    // A collection-bound panel reports its documents. Otherwise only the single document reports,
    // and only when Doc is null or that document.
    if (Queries[0].IDColl != null) {
      
      DumpCollErrors(Queries[0].IDColl, true, Doc, null);
    } else if (Queries[0].Document != null && (Doc == null || Doc == Queries[0].Document))
      
      DumpDocErrors(Queries[0].Document, AttR, FlChildren, null);
  }
  
  
  public boolean HasQBE() {
    return HasQBE(true);
  }
  
  
  public boolean HasQBE(boolean ExcludeVL) {
    for (int i = 0; i < MasterFields.length; i++) {
      String a = MasterFields[i].bValues(0).Text;
      // With ExcludeVL, criteria in fields that have a value list don't count.
      if (a.length() > 0 && (MasterFields[i].ValueList.size() == 0 || ! ExcludeVL))
        return true;
    }
    return false;
  }
  
  public void OpenAttachmentForm() {
    try {
      IDDocument d = GetDocument();
      if (d != null && MainFrm.DocHelper != null)
        MainFrm.DocHelper.OpenAttachmentForm(d);
    } catch (Exception e) {}
  }
  
  public void AddDOSortCriteria(int idx) {
    Queries[0].AddDOSortCriteria(idx);
  }
  
  
  public void SetCmdIdx(WebEntryPoint MainFrm, int FldIdx, int CmdIdx) {
    Fields[FldIdx].CmdIdx = CmdIdx;
    // The tooltip is taken from the command only for fields with IdxPanel -1.
    if (Fields[FldIdx].IdxPanel == -1) {
      Fields[FldIdx].Tooltip = MainFrm.CmdObj.CmdLin[CmdIdx].ToolTip;
      Fields[FldIdx].RD3Change(9);
    }
  }
  
  
  public boolean IsIMDB() {
    // -1 means no in-memory data source.
    return Queries[0].IMDBDataSource > -1; 
  }
  
  
  public boolean IsDO() {
    return Queries[0].IsDO;
  }

  public void SetFieldEditor(int FldIndex, int Editor) {
    // Only a real change marks the field and the panel for redraw.
    if (Editor != Fields[FldIndex].EditorType) {
      Fields[FldIndex].EditorType = Editor;
      Fields[FldIndex].RD3Change(46);
      set_RD(true);
      if (MainFrm.ParamsObj().UseIDEditor)
        Fields[FldIndex].setFieldEditor();
    }
  }
	

	/*
	 * Object types: -2 the panel itself, -1 the list, 1 Groups, 2 Fields
	 * 
	 * Rectangle parts: 0 Left, 1 Top, 2 Width, 3 Height
	 */
	public int ObjRect(int ObjType, int ObjIndex, int RType, int PanMode) {
		switch (ObjType) {
		case (-2): // The panel itself
			switch (RType) {
			case (2): {
				return (BoundRect != null ? BoundRect.Width
						: MainFrm.ParamsObj().UseRD3 ? Parent.Frames[FrIndex].Width : 0);
			}
			case (3): {
				return (BoundRect != null ? BoundRect.Height
						: MainFrm.ParamsObj().UseRD3 ? Parent.Frames[FrIndex].Height : 0);
			}
			}
			return 0;
		case (-1): // The list
			switch (RType) {
			case (0): {
				return ListLeft;
			}
			case (1): {
				return ListTop;
			}
			case (2): {
				return ListWidth;
			}
			case (3): {
				return ListHeight;
			}
			}
			return 0;
		case (1): // Groups
			switch (RType) {
			case (0): {
				return Groups[ObjIndex].GrpRect(PanMode).Left;
			}
			case (1): {
				return Groups[ObjIndex].GrpRect(PanMode).Top;
			}
			case (2): {
				return Groups[ObjIndex].GrpRect(PanMode).Width;
			}
			case (3): {
				return Groups[ObjIndex].GrpRect(PanMode).Height;
			}
			}
			return 0;
		case (2): // Fields
			switch (RType) {
			case (0): {
				return Fields[ObjIndex].FldRect(PanMode).Left;
			}
			case (1): {
				return Fields[ObjIndex].FldRect(PanMode).Top;
			}
			case (2): {
				return Fields[ObjIndex].FldRect(PanMode).Width;
			}
			case (3): {
				return Fields[ObjIndex].FldRect(PanMode).Height;
			}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Compares with the value ObjRect reports first, so an unchanged value returns before
	 * set_RD(true) marks the panel. Only the panel width/height, the list (mode 0 only), group and
	 * field rectangles are handled. In mode 0 with ShowRowSelector on, every group or field
	 * rectangle has 20 taken off Left just before it is stored: a Left of 120 is stored as 100.
	 */
	public void set_ObjRect(int ObjType, int ObjIndex, int RType, int PanMode, int NewValue) {
		int i, j, delta = 0;
		Rect r = new Rect();

		if (ObjRect(ObjType, ObjIndex, RType, PanMode) == NewValue)
			return;
		set_RD(true);
		switch (ObjType) {
		case (-2): // The panel itself
			switch (RType) {
			case (2): {
				if (BoundRect != null)
					BoundRect.Width = NewValue;
				if (MainFrm.ParamsObj().UseRD3) {
					Parent.Frames[FrIndex].Width = NewValue;
					Parent.Frames[FrIndex].RD3Change(2);
					// A frame whose MinWidth equals MaxWidth and is nonzero has its width pinned,
					// so both limits follow the new width.
					if (Parent.Frames[FrIndex].MinWidth == Parent.Frames[FrIndex].MaxWidth
							&& Parent.Frames[FrIndex].MinWidth != 0) {
						Parent.Frames[FrIndex].MinWidth = NewValue;
						Parent.Frames[FrIndex].MaxWidth = NewValue;
						Parent.Frames[FrIndex].RD3Change(4);
						Parent.Frames[FrIndex].RD3Change(6);
					}
				}
				;
				return;
			}
			case (3): {
				if (BoundRect != null)
					BoundRect.Height = NewValue;
				if (MainFrm.ParamsObj().UseRD3) {
					Parent.Frames[FrIndex].Height = NewValue;
					Parent.Frames[FrIndex].RD3Change(3);
					if (Parent.Frames[FrIndex].MinWidth == Parent.Frames[FrIndex].MaxWidth) {
						Parent.Frames[FrIndex].MinHeight = NewValue;
						Parent.Frames[FrIndex].MaxHeight = NewValue;
						Parent.Frames[FrIndex].RD3Change(5);
						Parent.Frames[FrIndex].RD3Change(7);
					}
				}
				;
				return;
			}
			}
			return;
		case (-1): // The list
			if (PanMode == 0) {
				switch (RType) {
				case (0): {
					ListLeft = NewValue;
					RD3Change(19);
					break;
				}
				// Moving the list top drags along every field that has both 0x20000 and 0x10000
				// set, by the same delta. With ListTop 40 set to 55, delta is 15 and such a
				// field's Top goes from 60 to 75.
				case (1): {
					delta = NewValue - ListTop;
					ListTop = NewValue;

					RD3Change(20);

					for (i = 0; i < Fields.length; i++) {
						if ((Fields[i].Flags & 0x20000) != 0
								&& (Fields[i].Flags & 0x10000) != 0) {
							r = Fields[i].FldRect(PanMode);
							r.Top += delta;
							Fields[i].set_FldRect(PanMode, r);
						}
					}

					// Each group holding at least one such field is shifted once; the break stops
					// a group from moving again for its other fields.
					for (i = 0; i < Groups.length; i++) {
						for (j = 0; j < Fields.length; j++) {
							if (Fields[j].Group == i && (Fields[j].Flags & 0x20000) != 0
									&& (Fields[j].Flags & 0x10000) != 0) {
								r = Groups[i].GrpRect(PanMode);
								r.Top += delta;
								if (PanMode == 0)
									r.Left -= (this.ShowRowSelector ? 20 : 0);
								;
								Groups[i].set_GrpRect(PanMode, r);
								break;
							}
						}
					}

					break;
				}
				case (3): {
					ListHeight = NewValue;
					RD3Change(22);
					break;
				}
				}
				// Runs for every RType in list mode, including ones the switch ignores.
				CalcLayout();
				ScrollRecBy(0, MainFrm);
			}
			break;
		case (1): // Group
			// In mode 0 a group's Left, Top or Width changes only if it holds a field with 0x20000
			// set and 0x10000 clear; Height always applies.
			boolean FirstFldNotList = false;
			if (PanMode == 0) {
				for (i = 0; i < Fields.length; i++)
					if (Fields[i].Group == ObjIndex && (Fields[i].Flags & 0x20000) != 0
							&& (Fields[i].Flags & 0x10000) == 0) {
						FirstFldNotList = true;
						break;
					}
			}
			if (PanMode == 1 || (PanMode == 0 && (FirstFldNotList || RType == 3))) {
				r = Groups[ObjIndex].GrpRect(PanMode);
				switch (RType) {
				case (0): {
					delta = NewValue - r.Left;
					r.Left = NewValue;
					break;
				}
				case (1): {
					delta = NewValue - r.Top;
					r.Top = NewValue;
					break;
				}
				case (2): {
					delta = NewValue - r.Width;
					r.Width = NewValue;
					break;
				}
				case (3): {
					delta = NewValue - r.Height;
					r.Height = NewValue;
					break;
				}
				}
				if (PanMode == 0)
					r.Left -= (this.ShowRowSelector ? 20 : 0);
				Groups[ObjIndex].set_GrpRect(PanMode, r);

				// Moving a group moves all its fields by the same delta, keeping their offsets
				// inside it.
				if (RType == 0 || RType == 1)
					for (int k = 0; k < Fields.length; k++) {
						if (Fields[k].Group == ObjIndex) {
							r = Fields[k].FldRect(PanMode);
							if (RType == 0)
								r.Left += delta;
							else
								r.Top += delta;
							if (PanMode == 0)
								r.Left -= (this.ShowRowSelector ? 20 : 0);
							Fields[k].set_FldRect(PanMode, r);
						}
					}
			}
			;
			break;
		case (2): // Field
			r = Fields[ObjIndex].FldRect(PanMode);
			switch (RType) {
			// For a field with both flags set in mode 0, Left, Top and Height are ignored and
			// delta stays 0; only Width applies.
			case (0): {
				if ((PanMode == 1) || (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
						&& (Fields[ObjIndex].Flags & 0x10000) == 0)) {
					delta = NewValue - r.Left;
					r.Left = NewValue;
				}
				;
				break;
			}
			case (1): {
				if ((PanMode == 1) || (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
						&& (Fields[ObjIndex].Flags & 0x10000) == 0)) {
					delta = NewValue - r.Top;
					r.Top = NewValue;
				}
				;
				break;
			}
			case (2): {
				delta = NewValue - r.Width;
				r.Width = NewValue;
				break;
			}
			case (3): {
				if ((PanMode == 1) || (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
						&& (Fields[ObjIndex].Flags & 0x10000) == 0)) {
					delta = NewValue - r.Height;
					r.Height = NewValue;
				}
				;
				break;
			}
			}
			if (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
					&& (Fields[ObjIndex].Flags & 0x10000) == 0)
				r.Left -= (this.ShowRowSelector ? 20 : 0);
			Fields[ObjIndex].set_FldRect(PanMode, r);

			// Widening such a field pushes every later field with both flags right by the width
			// delta. With Width 80 set to 100, a later field at Left 200 moves to 220.
			if (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
					&& (Fields[ObjIndex].Flags & 0x10000) != 0) {
				for (int k = ObjIndex + 1; k < Fields.length; k++) {
					if ((Fields[k].Flags & 0x20000) != 0
							&& (Fields[k].Flags & 0x10000) != 0) {
						r = Fields[k].FldRect(PanMode);
						r.Left += delta;
						Fields[k].set_FldRect(PanMode, r);
					}
				}
				// Groups are shifted only for a later field outside the changed field's own group,
				// and at most once each.
				for (int l = 0; l < Groups.length; l++)
					for (j = ObjIndex + 1; j < Fields.length; j++)
						if (Fields[j].Group == l) {
							if (Fields[ObjIndex].Group != l
									&& (Fields[j].Flags & 0x20000) != 0
									&& (Fields[j].Flags & 0x10000) != 0) {
								r = Groups[l].GrpRect(PanMode);
								r.Left += delta;
								if (PanMode == 0)
									r.Left -= (this.ShowRowSelector ? 20 : 0);
								Groups[l].set_GrpRect(PanMode, r);
								break;
							}
						}
			}

			// For fields with both flags in mode 0, the group changes by the same delta. Otherwise
			// the group only grows so that it still encloses the field; it never shrinks here.
			if (Fields[ObjIndex].Group != -1) { // Changing group rectangle
				r = Groups[Fields[ObjIndex].Group].GrpRect(PanMode);
				switch (RType) {
				case (0): {
					if (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
							&& (Fields[ObjIndex].Flags & 0x10000) != 0)
						r.Left += delta;
					else if (Fields[ObjIndex].FldRect(PanMode).Left < r.Left)
						r.Left = Fields[ObjIndex].FldRect(PanMode).Left;
					break;
				}
				case (1): {
					if (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
							&& (Fields[ObjIndex].Flags & 0x10000) != 0)
						r.Top += delta;
					else if (Fields[ObjIndex].FldRect(PanMode).Top < r.Top)
						r.Top = Fields[ObjIndex].FldRect(PanMode).Top;
					break;
				}
				case (2): {
					if (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
							&& (Fields[ObjIndex].Flags & 0x10000) != 0)
						r.Width += delta;
					else if (Fields[ObjIndex].FldRect(PanMode).Left + Fields[ObjIndex].FldRect(PanMode).Width > r.Left + r.Width)
						r.Width = Fields[ObjIndex].FldRect(PanMode).Left + Fields[ObjIndex].FldRect(PanMode).Width - r.Left;
					break;
				}
				case (3): {
					if (PanMode == 0 && (Fields[ObjIndex].Flags & 0x20000) != 0
							&& (Fields[ObjIndex].Flags & 0x10000) != 0)
						r.Height += delta;
					else if (Fields[ObjIndex].FldRect(PanMode).Top + Fields[ObjIndex].FldRect(PanMode).Height > r.Top + r.Height)
						r.Height = Fields[ObjIndex].FldRect(PanMode).Top + Fields[ObjIndex].FldRect(PanMode).Height - r.Top;
					break;
				}
				}
				if (PanMode == 0)
					r.Left -= (this.ShowRowSelector ? 20 : 0);
				Groups[Fields[ObjIndex].Group].set_GrpRect(PanMode, r);
			}
		}
	}

	public boolean EnableInsertWhenLocked() {
		return iEnableInsertWhenLocked;
	}

	public void set_EnableInsertWhenLocked(boolean NewValue) {
		if (iEnableInsertWhenLocked != NewValue) {
			iEnableInsertWhenLocked = NewValue;
			set_RD(true);
			RD3Change(50);
		}
	}

	public boolean EnableMultipleSel() {
		return iEnableMultipleSel;
	}

	/**
	 * Hides the selection before clearing the flag, because set_ShowMultipleSel does nothing once
	 * the panel is no longer enabled.
	 */
	public void set_EnableMultipleSel(boolean NewValue) {
		if (EnableMultipleSel() != NewValue) {
			if (!NewValue) 
				set_ShowMultipleSel(false);
			iEnableMultipleSel = NewValue;
			set_RD(true);
			RD3Change(8);
		}
	}

	public boolean ShowMultipleSel() {
		return ShowMultipleSel(true);
	}
	
	/**
	 * Always false when not enabled. When flCheckLayout is true, it is also false outside
	 * PanelMode 0.
	 */
	public boolean ShowMultipleSel(boolean flCheckLayout) {
		return (!EnableMultipleSel() || (flCheckLayout && PanelMode != 0)) ? false: iShowMultipleSel;
	}

	public void set_ShowMultipleSel(boolean NewValue) {
		set_ShowMultipleSel(NewValue, false);
	}

	public void set_ShowMultipleSel(boolean NewValue, boolean UserOperation) {
		if (EnableMultipleSel() && NewValue != ShowMultipleSel()) {
			IDVariant Cancel = new IDVariant(false);
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(3, iGuid, 63,
						"IDPanel.OnShowMultipleSelection", "Panel " + this.GetDTTCaption() + ": fire OnShowMultipleSelection event");
			// A handler can set Cancel to keep the old value. set_RD and RD3Change still run when
			// the change is cancelled.
			Parent.OnShowMultipleSelection(this, new IDVariant(NewValue), Cancel, new IDVariant(UserOperation));
			if (Cancel.isFalse()) {
				iShowMultipleSel = NewValue;
			} else {
				if (MainFrm != null)
					MainFrm.DTTObj.AddMsg(3, iGuid, 77,
							"IDPanel.OnShowMultipleSelection", "Panel " + this.GetDTTCaption() + ": ShowMultipleSelection canceled");
			}
			set_RD(true);
			RD3Change(7);
		}
	}

	public boolean ActiveMultipleSel() {
		if (!EnableMultipleSel() || PanelMode != 0)
			return false;
		return iActiveMultipleSel;
	}

	public void set_ActiveMultipleSel(boolean NewValue) {
		if (EnableMultipleSel() && NewValue != ActiveMultipleSel()) {
			iActiveMultipleSel = NewValue;
			set_RD(true);
		}
	}

	public boolean SelectAllOnlyVisible() {
		return iSelectAllOnlyVisible;
	}

	public void set_SelectAllOnlyVisible(boolean NewValue) {
		if (SelectAllOnlyVisible() != NewValue) {
			iSelectAllOnlyVisible = NewValue;
			RD3Change(48);
		}
	}

	public boolean IsRowSelected() {
		return IsRowSelected(-1);
	}

	/**
	 * NumRow is 1-based, and -1 means the current row. ValidatingRow, when set, replaces AttR. If
	 * the record number is below 1 during validation, NumRow stays -1 and the result is false. Any
	 * exception is logged and gives false.
	 */
	public boolean IsRowSelected(int NumRow) {
		try {
			if (NumRow == -1)
				if (ValidatingRow != -1) {
					if (Queries[0].GetAttRecNumber() >= 1)
						NumRow = Queries[0].GetAttRecNumber() + ValidatingRow;
				} else {
					NumRow = Queries[0].GetAttRecNumber() + AttR;
				}
			if (NumRow <= 0)
				return false;
			if (IsDO()) {
				if (NumRow <= Queries[0].RecordCount() && Queries[0].IDColl != null) {
					// UIMode is switched on only for the positioning and then restored to its
					// previous state.
					boolean WasUI = Queries[0].IDColl.UIMode();
					if (!WasUI)
						Queries[0].IDColl.set_UIMode(true);
					Queries[0].IDColl.set_AbsolutePosition(NumRow);
					IDDocument d = Queries[0].IDColl.GetAt();
					if (!WasUI)
						Queries[0].IDColl.set_UIMode(false);
					if (d != null)
						return d.Selected();
				}
				return false;
			} else {
				// SelectedRows holds row N at index N-1.
				return SelectedRows[NumRow-1];
			}
		} catch (Exception e) {
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(1, iGuid, 191,
						"IDPanel.IsRowSelected", "Panel " + this.GetDTTCaption() + ": can't read the "
								+ (NumRow != -1 ? "row " + NumRow : "current row") + " selected property - " + e.getMessage());
		}
		return false;
	}

	public void SetRowSelected(boolean sel) {
		SetRowSelected(sel, -1, true);
	}

	public void SetRowSelected(boolean sel, int NumRow) {
		SetRowSelected(sel, NumRow, true);
	}

	public void SetRowSelected(boolean sel, int NumRow, boolean rd3) {
		try {
			if (NumRow == -1) // current row
				if (ValidatingRow != -1) {
					if (Queries[0].GetAttRecNumber() >= 1)
						NumRow = Queries[0].GetAttRecNumber() + ValidatingRow;
				} else {
					NumRow = Queries[0].GetAttRecNumber() + AttR;
				}
			// No event and no change happen when the row already has the requested state.
			if (NumRow > 0 && IsRowSelected(NumRow) != sel) {
				
				IDVariant Cancel = new IDVariant(0L);
				FireOnChangeSelection(NumRow, sel, false, false, Cancel);
				if (Cancel.isFalse())
					if (IsDO()) {
						if (NumRow <= Queries[0].RecordCount() && Queries[0].IDColl != null) {
							boolean WasUI = Queries[0].IDColl.UIMode();
							if (!WasUI)
								Queries[0].IDColl.set_UIMode(true);
							Queries[0].IDColl.set_AbsolutePosition(NumRow);
							IDDocument d = Queries[0].IDColl.GetAt();
							if (!WasUI)
								Queries[0].IDColl.set_UIMode(false);
							if (d != null)
								d.set_Selected(sel);
						}
					} else {
						SelectedRows[(int)(NumRow-1)] = sel;

					}
				if(rd3){
					RD3Event ev = MainFrm.RD3AddEvent("mulsel", GetRD3Ident());
					ev.SetAttribute("row", Integer.toString(NumRow));
					// Reports the state actually left: when cancelled, the opposite of sel, which
					// is the unchanged value.
					ev.SetAttribute("value", (Cancel.isFalse() ? (sel ? "1" : "0") : (sel ? "0" : "1")));
				}
				// Marks the row for redraw only when it lies inside the NumRows rows shown from
				// the current record number.
				if(NumRow - Queries[0].GetAttRecNumber() >= 0 && NumRow - Queries[0].GetAttRecNumber()<NumRows)
					RDRowSel[NumRow - Queries[0].GetAttRecNumber()] = true;
			}
		} catch (Exception e) {
			if (MainFrm != null)
				MainFrm.DTTObj.AddMsg(1, iGuid, 192, "IDPanel.SetRowSelected",
						"Panel "+ this.GetDTTCaption()+": can't " + (sel?"select":"deselect")+" the "+(NumRow != -1 ? "row " + NumRow : "current row")+" - "+e.getMessage());
		}
	}
	/**
	 * sel 0 clears every row, 1 inverts each row, and any other value selects all.
	 */
	public void ChangeSelection(int sel){
		RD3Event ev = MainFrm.RD3AddEvent("mulsel", GetRD3Ident());
		ev.SetAttribute("row", "-1");
		ev.SetAttribute("value", Integer.toString(sel));
		
		for(int i = 1; i <= Queries[0].RecordCount(); i++){
			boolean value;
			switch (sel) {
			case 0:
				value = false;
				break;
			case 1:
				// Read before the row is changed, so each row flips exactly once.
				value = !IsRowSelected(i);
				break;

			default:
				value = true;
				break;
			}
			
			// With SelectAllOnlyVisible, only the displayed window is changed. ActualPosition 25,
			// AttR 4 and NumRows 10 give rows 21 to 30.
			if(!SelectAllOnlyVisible() || 
					(i >= ActualPosition() - AttR && i < (ActualPosition() - AttR + NumRows))){
				// Passes rd3 false so no per-row event is sent here. Only rows whose final state
				// differs from the requested one, because they were skipped or cancelled, get
				// their own event below.
				SetRowSelected(value,i, false);
			}
			if(value != IsRowSelected(i)){
				RD3Event evRow = MainFrm.RD3AddEvent("mulsel", GetRD3Ident());
				evRow.SetAttribute("row", Integer.toString(i));
				evRow.SetAttribute("value", IsRowSelected(i) ? "1" : "0");
			}
		}
		IDVariant Cancel = new IDVariant(0L);
		// A single OnChangeSelection with row -1 covers the whole bulk change.
		FireOnChangeSelection(-1, false, true, false, Cancel);
		
		SetRDRowSel(-1, true);
	}

	public void MultipleDelete(WebEntryPoint w) {
		int OldActPos = Queries[0].GetAttRecNumber();
		int OldAttR = AttR;
		if (IsDO()) {
			IDCollection c = Queries[0].IDColl;
			if (c != null) {
				if (MainFrm.ParamsObj().UseRD3) {
					Parent.RemovePanelTempMsg(this);
				}
				int i = 0;
				ListIterator it = c.GetCollection().listIterator();
				while (it.hasNext()) {
					IDDocument d = (IDDocument)it.next();
					if (d.Selected()) {
						Queries[0].UpdateIMDB(i, true, false, true);
						ValidatingRow = i;
						IDVariant Cancel = new IDVariant();
						FireBeforeDelete(Cancel);
						// A handler that sets Cancel to true keeps this document from being marked
						// deleted.
						if (Cancel.isTrue()) {
							if (MainFrm != null) MainFrm.DTTObj.AddMsg(3, iGuid, 79, "IDPanel.DeleteRecord", "Panel " + GetDTTCaption() + ": record delete canceled");
						}
						else {
							d.set_Deleted(true);
						}
					}
					// Counts every document, selected or not, so i stays the document's position
					// in the collection.
					i++;
				}
				ValidatingRow = -1;
				if (Queries[0].IsMasterDO) {
					boolean ok;
					try {
						ok = c.SaveToDB();
					}
					catch (Exception e) {
						ok = false;
					}
					if (ok) {
						if (Queries[0].DocTempl != null) c.PurgeDeleted();
					}
					else {
						//Salvataggio fallito: ripristina i documenti selezionati
						c.set_ShowDeleted(true);
						c.MoveFirst();
						while (c.GetAt() != null) {
							IDDocument d = c.GetAt();
							if (d.Selected()) d.set_Deleted(false);
							c.MoveNext();
						}
						c.set_ShowDeleted(false);
					}
				}
			}
			ScrollRecTo(OldActPos, w);
		}
		else {
			for (int i = 0; i < SelectedRows.length; i++) {
				if (SelectedRows[i]) {
					ScrollRecTo(i + 1, w);
					AttR = 0;
					Queries[0].UpdateIMDB(AttR, true, false, true);
					// After a successful delete the same index is checked again. ScrollRecTo(i +
					// 1) makes record i + 1 the first visible row, so AttR = 0 points at it.
					if (DeleteRecord(w, true)) i--;
				}
			}
		}
		if (SortingList != null && SortingList.size() > 0) EnableSorting();
		ClearRD3Cache();
		AttR = OldAttR;
		int ap = OldActPos;
		int nr = Queries[0].RecordCount();
		// Near the end, scroll back so the last page is full. With 20 records, 10 rows and old
		// position 15, it scrolls to record 11, showing records 11 to 20.
		if (ap + NumRows >= nr) OldActPos = nr - NumRows + 1;
		ScrollRecTo(OldActPos, w);
		ap = Queries[0].GetAttRecNumber();
		nr = Queries[0].RecordCount();
		// At the first record, if the remembered row is past the remaining records, input moves to
		// the last existing row. With 3 records and AttR 5, that is row 2.
		if (ap == 1 && AttR >= nr) SetInput(nr - 1, FocusedColumn(), 1, false);
		Queries[0].UpdateIMDB(AttR, true, false, true);
		SetInfoMessage(w.RTCObj.GetConst("108F1F2C-659E-4780-91F3-776EFC76C7F9", "Le righe selezionate sono state cancellate come richiesto."));
		if (!IsIMDB() && (!IsDO() || Queries[0].IsMasterDO)) MainFrm.SoundAction("play", "delete");
		UpdateDynRows(Queries[0].RecordCount());
	}

	public void MultipleDuplicate(WebEntryPoint w) {
		LinkedList RowsAttValues = new LinkedList();
		// Status 3 is reported as UPDATED; no duplicate is made in that status.
		if (Status() == 3) {
			if (MainFrm != null) MainFrm.DTTObj.AddMsg(2, iGuid, 193, "IDPanel.MultipleDuplicate", "Panel " + GetDTTCaption() + ": duplicate not done (status = UPDATED)");
			return;
		}
		if (!IsDO()) {
			//Raccoglie i valori dei campi delle righe selezionate
			int r;
			for (r = 0; r < SelectedRows.length; r++) {
				if (SelectedRows[r]) {
					LinkedList FieldValues = new LinkedList();
					RowsAttValues.add(FieldValues);
					boolean flCopy = false;
					// Exactly one value is stored per master field, in order, so index i matches
					// MasterFields[i] when the values are written back. Unbound and autoincrement
					// fields get an empty value.
					for (int i = 0; i < UMaster(); i++) {
						if (!MasterFields[i].Unbound && MasterFields[i].Index != Queries[0].AIFieldIndex) {
							Queries[0].ScrollTo(r + 1);
							IDVariant v;
							if (Queries[0].IMDBDataSource > -1) {
								v = IMDB.Value(Queries[0].IMDBDataSource, MasterFields[i].GetIMDBIdx(), 10);
							}
							else {
								try {
									v = Queries[0].RS.Get(MasterFields[i].GetRSIdx(Queries[0].RS));
								}
								catch (Exception e) {
									v = new IDVariant();
								}
							}
							//Il primo campo di testo adatto riceve il suffisso " (Copy)" se c'e' spazio
							if (!flCopy && (MasterFields[i].Flags & 0x2000) != 0 && Glb.ClassDT(MasterFields[i].DataType) == 3 && MasterFields[i].MaxLength >= v.stringValue().length() + 7) {
								flCopy = true;
								FieldValues.add(new IDVariant(v + " (Copy)"));
							}
							else {
								FieldValues.add(v);
							}
						}
						else {
							FieldValues.add(new IDVariant());
						}
					}
				}
			}
			if (MainFrm.ParamsObj().PanelInsertMaxScroll) {
				ScrollRecTo(Integer.MAX_VALUE, MainFrm);
			}
			else if (Queries[0].RecordCount() + RowsAttValues.size() > NumRows) {
				ScrollRecTo(Queries[0].RecordCount() + RowsAttValues.size() + 1 - NumRows, w);
			}
			else {
				ScrollRecTo(0, w);
			}
			// Row of the first empty line, measured from the first visible record and clamped to
			// 0..NumRows-1. With 8 records and record 2 first visible, records 2..8 fill rows
			// 0..6, so r = 7.
			r = Queries[0].RecordCount() - Queries[0].GetAttRecNumber() + 1;
			if (r < 0) r = 0;
			if (r > NumRows - 1) r = NumRows - 1;
			AttR = r;
			Queries[0].UpdateIMDB(AttR, true, true, true);
			SetInput();
			//Scrive i valori raccolti nelle righe nuove
			ListIterator pos = RowsAttValues.listIterator();
			r = 1;
			while (pos.hasNext()) {
				LinkedList FieldValues = (LinkedList)pos.next();
				int i = 0;
				ListIterator pos1 = FieldValues.listIterator();
				while (pos1.hasNext()) {
					IDVariant v = (IDVariant)pos1.next();
					MasterFields[i].bValues(AttR + r - 1).SetNewValue(v);
					i++;
				}
				// Stops when the last visible row has been filled but collected rows remain; the
				// panel has no further rows to write into.
				if (AttR + r - 1 != NumRows - 1 || RowsAttValues.size() == r) {
					r++;
					continue;
				}
				if (MainFrm != null) {
					MainFrm.DTTObj.AddMsg(2, iGuid, 194, "IDPanel.MultipleDuplicate", "Panel " + GetDTTCaption() + ": can't duplicate all rows because there are not enough empty rows in the panel (" + RowsAttValues.size() + " rows to be duplicated and only " + r + " duplicated)");
				}
				break;
			}
			Queries[0].UpdateIMDB(AttR, true, true, true);
			SetModified(w);
			ReValidate();
			return;
		}
		if (MainFrm.ParamsObj().PanelInsertMaxScroll) {
			ScrollRecTo(Integer.MAX_VALUE, MainFrm);
		}
		else {
			int selectedNum = 0;
			if (Queries[0].IDColl != null) {
				Queries[0].IDColl.set_UIMode(true);
				Queries[0].IDColl.MoveFirst();
				while (Queries[0].IDColl.GetAt() != null) {
					IDDocument dx = Queries[0].IDColl.GetAt();
					if (dx.Selected()) selectedNum++;
					Queries[0].IDColl.MoveNext();
				}
				Queries[0].IDColl.set_UIMode(false);
			}
			if (Queries[0].RecordCount() + selectedNum > NumRows) {
				ScrollRecTo(Queries[0].RecordCount() + selectedNum + 1 - NumRows, MainFrm);
			}
		}
		int r = Queries[0].RecordCount() - Queries[0].GetAttRecNumber() + 1;
		if (r < 0) r = 0;
		if (r > NumRows - 1) r = NumRows - 1;
		AttR = r;
		Queries[0].UpdateIMDB(AttR, true, true, true);
		SetInput();
		IDCollection c = Queries[0].IDColl;
		if (c != null) {
			c.set_UIMode(true);
			c.MoveFirst();
			while (c.GetAt() != null) {
				IDDocument d = c.GetAt();
				if (d.Selected()) {
					IDDocument dcopy = d.Duplicate(9999);
					try {
						c.Add(dcopy);
					}
					catch (Exception e) {
					}
				}
				c.MoveNext();
			}
			c.set_UIMode(false);
		}
	}

	public String SortingListStr() {
		//Ritorna la lista dell' ordinamento impostato
		StringBuffer s = new StringBuffer();
		PField f;

		for (ListIterator i = SortingList.listIterator(0); i.hasNext();) {
			f = (PField)i.next();
			if (f.SortMode != 0) {
				// Fields with SortMode 0 or a nonzero IdxPanel are left out. For example, the
				// result looks like "Code, Qty desc".
				if (f.IdxPanel != 0) continue;
				if (s.length() > 0) {
					s.append(", ");
				}
				s.append(f.Code + ((f.SortMode > 0) ? "" : " desc"));
			}
		}
		return (s.toString());
	}

	public void set_SortingListStr(String NewValue) {
		//Imposta nella lista l'ordinamento specificato dalla nuova stringa
		StringTokenizer st = new StringTokenizer();
		st.setString(new IDVariant(NewValue));
		ResetSortList();
		while (st.hasNext()) {
			String s = st.next().stringValue();
			boolean fl = true;
			// The " asc" or " desc" suffix is matched ignoring case; without a suffix the order is
			// ascending. Codes are matched exactly, codes with no match are ignored, and SortFld
			// takes the place of the field's own index.
			if ((s.length() >= 4) && (s.substring(s.length() - 4, s.length()).compareToIgnoreCase(" asc") == 0)) {
				fl = true;
				s = s.substring(0, s.length() - 4);
			}
			if ((s.length() >= 5) && (s.substring(s.length() - 5, s.length()).compareToIgnoreCase(" desc") == 0)) {
				fl = false;
				s = s.substring(0, s.length() - 5);
			}
			s = IDL.Trim(new IDVariant(s), true, true).stringValue();
			for (int i = 0; i < MasterFields.length; i++)
				if (MasterFields[i].Code.equals(s)) {
					int mIndex = MasterFields[i].Index;
					if (MasterFields[i].SortFld != -1) mIndex = MasterFields[i].SortFld;
					AddToSortList(mIndex, fl);
					break;
				}
		}
		EnableSorting();
	}

	public void AcknowledgeWarnings() {
		IDDocument d = GetDocument();

		if (Status() == 3 || d != null) {
			int vr = ValidatingRow;
			// While warnings are acknowledged, ValidatingRow points at the active row; it is then
			// restored.
			ValidatingRow = AttR;
			for (int i = 0; i < Fields.length; i++) {
				Fields[i].bValues(AttR).SetAck(true);
			}
			ValidatingRow = vr;
		}

		//se il panel è DO gestisco l'ack del documento
		if (d != null) d.AcknowledgeWarnings();
	}

	public int FocusedColumn() {
		//Calcola e restituisce la colonna attualmente selezionata
		int fc = -1;
		if (HasFocus()) {
			int m, n;
			m = Parent.ActiveElement.indexOf("R");
			n = Parent.ActiveElement.indexOf("C");
			if (m > 0 && n > 0) {
				try {
					// The column number lies between the first "C" and the first "R"; for example
					// "F1C12R3" gives 12. Neither letter may be the first character, and text that
					// is not a number leaves -1.
					fc = Integer.parseInt(Parent.ActiveElement.substring(n + 1, m));
				}
				catch (NumberFormatException nfe) {
				}
			}
		}
		return fc;
	}

	public boolean IsAdvTabOrderEnabled() {
		if (FormTabOrder != null && ListTabOrder != null) return true;
		return false;
	}

	public void SetTabOrder(int FldIndex, int TabOrder, int PanMode) {
		if (PanMode == 1) {
			// Arrays are indexed by tab position and hold field indexes. PanMode 1 means form; any
			// other value means list.
			if (FormTabOrder == null) FormTabOrder = new int[UFields() + 1];
			FormTabOrder[TabOrder] = FldIndex;
		}
		else {
			if (ListTabOrder == null) ListTabOrder = new int[UFields() + 1];
			ListTabOrder[TabOrder] = FldIndex;
		}
	}

	public int GetTabOrderFieldIdx(int FldIndex, int PanMode) {
		if (IsAdvTabOrderEnabled()) {
			if (PanMode == 1) return FormTabOrder[FldIndex];
			else return ListTabOrder[FldIndex];
		}
		else {
			return FldIndex;
		}
	}

	public int GetFieldIdxTabOrder(int FldIndex, int PanMode) {
		if (IsAdvTabOrderEnabled()) {
			int i = 0;
			// This is the inverse lookup. If the field is not found, the array length is returned.
			for (i = 0; i < (PanMode == 0 ? ListTabOrder.length : FormTabOrder.length); i++) {
				if ((PanMode == 0 ? ListTabOrder[i] : FormTabOrder[i]) == FldIndex) break;
			}
			return i;
		}
		else {
			return FldIndex;
		}
	}

	public void InitTabOrder() {
		int TabOrder;
		for (int layout = 0; layout <= 1; layout++) {
			TabOrder = 0;
			//Setta il primo field e quelli con i flag 0x20000 o 0x40000
			for (int i = 0; i < Fields.length; i++) {
				// The first field and fields with flag 0x20000 or 0x40000 come first. The
				// remaining fields follow in field order.
				if (i == 0 || (Fields[i].Flags & 0x20000) != 0 || (Fields[i].Flags & 0x40000) != 0) {
					SetTabOrder(Fields[i].Index, TabOrder++, layout);
				}
			}
			//Setta gli altri fields
			for (int i = 1; i < Fields.length; i++) {
				if ((Fields[i].Flags & 0x20000) == 0 && (Fields[i].Flags & 0x40000) == 0) {
					SetTabOrder(Fields[i].Index, TabOrder++, layout);
				}
			}
		}
	}

	public void VerifyTabOrder() {
		for (int layout = 0; layout <= 1; layout++) {
			//Ordina i campi secondo la tab order attuale, in coda gli invisibili
			ArrayList PflList = new ArrayList();
			ArrayList HiddenList = new ArrayList();
			for (int i = 0; i < Fields.length; i++) {
				if (i != 0 && (Fields[i].Flags & 0x20000) == 0 && (Fields[i].Flags & 0x40000) == 0) {
					HiddenList.add(Fields[i]);
				}
				else {
					int j;
					for (j = 0; j < PflList.size(); j++) {
						// Insertion keeps these fields in their current tab order.
						if (GetFieldIdxTabOrder(((PField)PflList.get(j)).Index, layout) > GetFieldIdxTabOrder(Fields[i].Index, layout)) break;
					}
					PflList.add(j, Fields[i]);
				}
			}
			PflList.addAll(HiddenList);
			//Risistema la tabOrder
			for (int c = 0; c < PflList.size(); c++) {
				SetTabOrder(((PField)PflList.get(c)).Index, c, layout);
			}
		}
	}

	public void MoveField(int FldIndex) {
		MoveField(FldIndex, -1, 0);
	}

	public void MoveField(int FldIndex, int BeforeFieldIndex) {
		MoveField(FldIndex, BeforeFieldIndex, 0);
	}

	public void MoveField(int FldIndex, int BeforeFieldIndex, int PanMode) {
		if (IsAdvTabOrderEnabled()) {
			int t1 = GetFieldIdxTabOrder(FldIndex, PanMode);
			int t2;
			if (BeforeFieldIndex == -1) t2 = (PanMode == 0 ? ListTabOrder.length : FormTabOrder.length) - 1;
			else t2 = GetFieldIdxTabOrder(BeforeFieldIndex, PanMode);

			// The field is already in place when it sits at the target slot or just before it.
			if (t1 == t2 || t1 == t2 - 1) return;

			//setta l'UserChangedField per i campi coinvolti nello spostamento
			Fields[ListTabOrder[t1]].UserChangedField = true;
			Fields[ListTabOrder[t2]].UserChangedField = true;

			//esegue lo shift dei campi nella TabOrder a seconda della posizione di partenza/destinazione
			if (t1 > t2) {
				for (int i = t1 - 1; i >= t2; i--) {
					if (PanMode == 0) {
						ListTabOrder[i + 1] = ListTabOrder[i];
						Fields[ListTabOrder[i + 1]].UserChangedField = true;
					}
					else FormTabOrder[i + 1] = FormTabOrder[i];
				}
			}
			else {
				for (int i = t1 + 1; i < t2; i++) {
					if (PanMode == 0) {
						ListTabOrder[i - 1] = ListTabOrder[i];
						Fields[ListTabOrder[i - 1]].UserChangedField = true;
					}
					else FormTabOrder[i - 1] = FormTabOrder[i];
				}
				t2--;
			}

			//inserisce il field nella taborder
			if (PanMode == 0) ListTabOrder[t2] = FldIndex;
			else FormTabOrder[t2] = FldIndex;

			//Ricalcola il layout e richiede il rendering di tutto
			CalcLayout();
			set_RD(true);
		}
		else {
			if (MainFrm != null) MainFrm.DTTObj.AddMsg(1, iGuid, 196, "IDPanel.MoveField", "Panel " + GetDTTCaption() + ": before moving fields you must enable advanced tab order!");
		}
	}

	public void SetFieldActivator(int FldIndex, int ActW) {
		SetFieldActivator(FldIndex, ActW, null);
	}

	public void SetFieldActivator(int FldIndex, int ActW, String ActImg) {
		// RD3Change is raised only when the value actually changes.
		if (!new IDVariant(Fields[FldIndex].ActImg).equals(new IDVariant(ActImg))) {
			Fields[FldIndex].ActImg = ActImg;
			Fields[FldIndex].RD3Change(43);
		}
		if (Fields[FldIndex].ActWidth != ActW) {
			Fields[FldIndex].ActWidth = ActW;
			Fields[FldIndex].RD3Change(42);
		}
	}

	public void SetFieldPercPosDim(int FldIndex, int LX, int LY, int FX, int FY, int LW, int LH, int LC, int FW, int FH, int FC) {
		Fields[FldIndex].PosDimPerc = new int[] {LX,LY,FX,FY,LW,LH,LC,FW,FH,FC};
	}

	@Override
	public void ResetRD() {
		super.ResetRD();
		// Records the row and status that were rendered, so RD and RenderDifference can detect
		// changes.
		RDRow = AttR;
		RDStatus = iStatus;
		int i;
		for (i = 0; i < Fields.length; i++) {
			Fields[i].ResetRD();
		}
		for (i = 0; i < RDRowSel.length; i++) {
			RDRowSel[i] = false;
		}
		RDScrollbar = false;
		RDScrolltips = false;
	}

	@Override
	public boolean RD() {
		//Il passaggio da/verso lo stato 1 richiede il ridisegno
		boolean bs = false;
		// Only a change into or out of status 1 forces a redraw here; other status changes rely on
		// iRD.
		if (iStatus != RDStatus && (iStatus == 1 || RDStatus == 1)) bs = true;
		return (iRD || bs) && Exposed();
	}

	@Override
	public void RenderDifference(WebEntryPoint w) {
		int k = 0;
		if (Exposed() && Visible && !Collapsed) {
			// When the active row has changed, both the old and the new row are redrawn.
			if (RDRow != AttR) {
				for (int i = 0; i < Fields.length; i++) {
					Fields[i].bValues(RDRow).RDField = true;
					Fields[i].bValues(AttR).RDField = true;
				}
				set_RDCaption(true);
				if (Queries[0].IsDO) SetRDRowSel(RDRow, true);
				MainFrm.Out.write("UpdateActRow(" + FrIndex + "," + AttR + ");");
			}
			int i;
			for (i = 0; i < Fields.length; i++) {
				LeftOffs = 0;
				int i1 = GetTabOrderFieldIdx(i, PanelMode);
				//Le colonne oltre quelle fisse usano l'offset di scorrimento
				if ((Fields[i1].Flags & 0x10000) != 0 && Fields[i1].IsPresent()) {
					k++;
					if (k > iFixedCols) LeftOffs = LastLeftOffs;
				}
				Fields[i1].RenderDifference(w, Parent);
			}
			LeftOffs = 0;
			if (ShowRowSelector && PanelMode == 0) {
				for (i = 0; i < Fields.length; i++) {
					if ((Fields[i].Flags & 0x10000) != 0 && Fields[i].IsPresent()) {
						for (int j = 0; j < RDRowSel.length; j++) {
							if (RDRowSel[j]) {
								w.ResIdx = 0;
								if (ShowMultipleSel()) {
									Fields[i].RenderSelCheck(w, Parent, AttR, j);
									w.SendRenderCmd("CHK" + FrIndex + "R" + j, "b");
								}
								else {
									Fields[i].RenderSelector(w, Parent, AttR, j);
									w.SendRenderCmd("S" + FrIndex + "R" + j, "b");
								}
							}
						}
						// The selector is drawn by the first present column with flag 0x10000
						// only.
						break;
					}
				}
			}
			if (RDScrollbar) MainFrm.Out.write(UpdateScrollbar(RDScrolltips));
			return;
		}
	}

	public void SetRDRowSel(int r, boolean b) {
		// This returns for form mode without RD3, or when there are no fields. Here && binds
		// tighter than ||.
		if (PanelMode == 1 && !MainFrm.ParamsObj().UseRD3 || Fields.length == 0) return;
		int r1, r2;
		//r == -1 indica tutte le righe
		if (r == -1) {
			r1 = 0;
			r2 = RDRowSel.length - 1;
		}
		else {
			r1 = r;
			r2 = r;
		}
		for (int i = r1; i <= r2 && i < RDRowSel.length; i++) {
			RDRowSel[i] = b;
			if (b) Fields[0].Values[i].RD3Change(8);
		}
	}

	@Override
	public void Resize(int NewWidth, int NewHeight) {
		boolean rd3 = MainFrm.ParamsObj().UseRD3;
		int OldMode = PanelMode;
		int OldNumRows = NumRows;
		Rect ob = GetBoundRect();
		// On the first call, the width delta is taken from the current bound rect and the height
		// delta is zero.
		if (LastResizeWidth == 0) {
			LastResizeWidth = ob.Width;
			LastResizeHeight = NewHeight;
		}
		//Spazio occupato dalle linguette delle pagine
		int py = 0;
		int px = 0;
		if (!rd3 && Pages.length > 0) {
			px = 4;
			py = 20;
			if (NumPagPerLine > 0 && Pages.length > NumPagPerLine) {
				// Each line of tabs takes 20 pixels. With 7 pages and 3 per line, floor(7/3) = 2,
				// which gives 40.
				py = (int)(20.0 * Math.floor((double)Pages.length / NumPagPerLine));
			}
		}
		if ((Flags & 0x40000) != 0) {
			ResizeForm(NewWidth - LastResizeWidth, NewHeight - LastResizeHeight, NewWidth - px, NewHeight - py);
		}
		if ((Flags & 0x80000) != 0) {
			ResizeList(NewWidth - LastResizeWidth, NewHeight - LastResizeHeight, NewWidth - px, NewHeight - py);
		}
		// Restores the mode from before the resize, so the layout is computed for it.
		PanelMode = OldMode;
		CalcLayout();
		for (int i = 0; i < Groups.length; i++) {
			Groups[i].Resize();
		}
		// A different row count needs new scroll tips and a re-fit of the visible records.
		if (NumRows != OldNumRows) {
			RefreshScrollTips();
			ScrollRecBy(0, MainFrm);
		}
		BoundRect = ob;
		BoundRect.Width += NewWidth - LastResizeWidth;
		BoundRect.Height += NewHeight - LastResizeHeight;
		LastResizeHeight = NewHeight;
		// The new size becomes the base for the next resize delta.
		LastResizeWidth = NewWidth;
		set_RD(true);
	}

// used when stretching the OBJECTS on the form
    public void ResizeForm(int ox, int oy, int MaxWidth, int MaxHeight) {
        // Resizes the form layout. The sx/sy growth already covered by the previous resize is
        // taken off a positive ox/oy so it is not applied twice.
        PanelMode = 1;
        Rect r = GetBoundRect(true);
        // Growth since LastResizeWidth/Height is clamped at 0, so a smaller bound rect never makes
        // ox/oy larger.
        int sx = r.Width - LastResizeWidth;
        int sy = r.Height - LastResizeHeight;
        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;
        // Example: ox=30 with sx=12 already covered moves the fields by 18. With sx=40 the result
        // is clamped to 0 and nothing moves.
        if (ox > 0 && sx > 0) {
            ox -= sx;
            if (ox < 0) ox = 0;
        }
        if (oy > 0 && sy > 0) {
            oy -= sy;
            if (oy < 0) oy = 0;
        }
        if (ox != 0 || oy != 0) {
            for (int i = 0; i < Fields.length; i++) {
                Fields[i].Resize(ox, oy, 1);
            }
        }
        // finally we adjust the correct size on size min/max area
        int sxo = sx;
        int syo = sy;
        r = GetBoundRect(true);
        // This only acts when shrinking (ox or oy below 0). If the bounds still exceed
        // MaxWidth/MaxHeight by more than they did before, the fields get a second Resize for the
        // difference.
        sx = r.Width - MaxWidth;
        sy = r.Height - MaxHeight;
        int dx = 0;
        if (ox < 0 && sx > sxo)
            dx = sx - sxo;
        int dy = 0;
        if (oy < 0 && sy > syo)
            dy = sy - syo;
        if (dx > 0 || dy > 0) {
            for (int i = 0; i < Fields.length; i++) {
                Fields[i].Resize(dx, dy, 1);
            }
        }

    }

// Applies the resize ox/oy to the list and its fields.
// MaxWidth and MaxHeight are the max dimension of the container.
    public void ResizeList(int ox, int oy, int MaxWidth, int MaxHeight) {
        // PanelPage is changed during a horizontal stretch and is restored from OldPage at the
        // end.
        PanelMode = 0;
        int OldPage = PanelPage;
        Rect r = GetBoundRect(true);
        // The vertical remainder that was not applied last time is added back before anything
        // else, so rounding to whole rows doesn't lose pixels over many resizes.
        oy += LastDeltaY;
        LastDeltaY = 0;
        // Same covered-growth rule as in ResizeForm: growth already taken since
        // LastResizeWidth/Height is taken off positive deltas.
        int sx = r.Width - LastResizeWidth;
        int sy = r.Height - LastResizeHeight;
        if (sx < 0) sx = 0;
        if (sy < 0) sy = 0;
        if (ox > 0 && sx > 0) {
            ox -= sx;
            if (ox < 0) ox = 0;
        }
        if (oy > 0 && sy > 0) {
            oy -= sy;
            if (oy < 0) oy = 0;
        }
        // correct oy if MaxHRow is >0
        if (MaxHRow > 0) {
            // oy is snapped to whole rows of MaxHRow + OffsetRow(), and the remainder goes to
            // LastDeltaY. With a step of 22, oy=50 applies 44 and carries 6.
            if (oy > 0) {
                LastDeltaY = oy % (MaxHRow + OffsetRow());
                oy -= LastDeltaY;
            }
            // Shrinking rounds down to the next whole row and carries the excess forward as a
            // positive amount. With a step of 22, oy=-50 gives a carry of 16 and oy=-66 (three
            // rows), and the next call adds the 16 back.
            if (oy < 0) {
                LastDeltaY = (-oy) % (MaxHRow + OffsetRow());
                LastDeltaY = MaxHRow + OffsetRow() - LastDeltaY;
                oy -= LastDeltaY;
            }
        }

        if ((Flags & 0x20000) != 0)
            if (FixedCols() == 0) MaxWidth += 18;

        // fox is the horizontal delta actually passed to the fields. A stretch can lower it when
        // the columns can't absorb all of ox.
        int fox = ox;
        if (ox != 0) {
            // Step 1: update the moved/stretched Panel
            if (HListResizeMode == 2) { // move
                ListLeft += ox;
                RD3Change(19);
            }

            if (HListResizeMode == 3) { // stretch
                int oxl = ox;
                ListWidth += oxl;
                RD3Change(21);

                // Spread this deltaX between all the fields in the panel
                int lcs = -1;
                // Determinate the page priority ...
                int j = 0;
                int i = 0;
                int pmax = -1;
                int dmax = 0;
                // The page whose fields have both flags 0x20000 and 0x10000 and the largest sum of
                // ListWidth gets the delta first. Ties go to the lower page. If every sum is 0,
                // pmax stays -1.
                for (j = 0; j < Pages.length; j++) {
                    int pd = 0;
                    for (i = 0; i < Fields.length; i++) {
                        if (Fields[i].Page == j &&
                                (Fields[i].Flags & 0x20000) != 0 &&
                                (Fields[i].Flags & 0x10000) != 0)
                            pd += Fields[i].ListWidth;
                    }
                    if (pd > dmax) {
                        pmax = j;
                        PanelPage = j;
                        dmax = pd;
                    }
                }
                //pmax is the page with the largest total list width
                fox = oxl;
                boolean Ancora = true;
                // The delta is spread one pixel at a time over the fields that accept it. The loop
                // stops when oxl reaches 0 or a whole pass changes nothing.
                while (oxl != 0 && Ancora) {
                    Ancora = false;
                    for (i = 0; i < Fields.length; i++) {
                        // The pass starts at LastColumnStretched, so repeated small resizes don't
                        // always widen the same first column. A value equal to Fields.length wraps
                        // through the modulo.
                        j = (i + LastColumnStretched) % Fields.length;
                        PField f = Fields[j];
                        if (f.CanResizeList(oxl, pmax)) {
                            Ancora = true;
                            lcs = j;
                            if (oxl > 0) {
                                f.ListWidth++;
                                f.RD3Change(21);
                                oxl--;
                            } else {
                                f.ListWidth--;
                                f.RD3Change(21);
                                oxl++;
                            }
                        }
                        if (oxl == 0) break;
                    }
                }
                if (lcs > -1) LastColumnStretched = lcs + 1;
                if (!Ancora) { // recupero il delta X non utilizzato
                    // Whatever no field could take is removed from ListWidth and from fox.
                    // Example: ox=10 with only 7 pixels absorbed leaves the list 7 wider and moves
                    // the fields by 7.
                    fox -= oxl;
                    ListWidth -= oxl;
                    RD3Change(21);
                }
                // calcola la distribuzione ora, ricalcolando il delta per le altre
                // pagine.
                int pc = 0;
                // Fields with Page -1 appear on every page, so their width counts toward each
                // page's total.
                for (i = 0; i < Fields.length; i++) {
                    if (Fields[i].Page == -1 && (Fields[i].Flags & 0x20000) != 0 && (Fields[i].Flags & 0x10000) != 0)
                        pc += Fields[i].ListWidth; // contribution on every page
                }
                for (j = 0; j < Pages.length; j++) {
                    if (j != pmax) {
                        int pd = 0;
                        for (i = 0; i < Fields.length; i++) {
                            if (Fields[i].Page == j && (Fields[i].Flags & 0x20000) != 0 &&
                                    (Fields[i].Flags & 0x10000) != 0)
                                pd += Fields[i].ListWidth;
                        }
                        // calc the diff in range
                        oxl = ListWidth - (pd + pc);
                        // Each other page is then resized toward the new ListWidth minus its own
                        // width and the shared width. This uses the same pixel-by-pixel loop, and
                        // Ancora carries over from the previous loop.
                        while (oxl != 0 && Ancora) {
                            Ancora = false;
                            for (i = 0; i < Fields.length; i++) {
                                PField f = Fields[i];
                                if (f.Page == j) {
                                    if (f.CanResizeList(oxl, j)) {
                                        Ancora = true;
                                        if (oxl > 0) {
                                            f.ListWidth++;
                                            f.RD3Change(21);
                                            oxl--;
                                        } else {
                                            f.ListWidth--;
                                            f.RD3Change(21);
                                            oxl++;
                                        }
                                    }
                                    if (oxl == 0) break;
                                }
                            }
                        }
                    }
                }
            } // if HListResizeMode
        } // if ox!=0
        // Questo codice permette il resize/move delle Fields in base
        // alla modifica della List
        if (oy != 0) {
            if (VListResizeMode == 2) { // move
                ListTop += oy;
                // Moving the list vertically also moves the list position of the fields that have
                // both 0x20000 and 0x10000 set.
                for (int i = 0; i < Fields.length; i++) {
                    if ((Fields[i].Flags & 0x20000) != 0 &&
                            (Fields[i].Flags & 0x10000) != 0) {
                        Fields[i].ListTop += oy;
                    }
                }
                RD3Change(20);
            }

            if (VListResizeMode == 3) { // stretch
                ListHeight += oy;
                RD3Change(22);
            }
        }

        // Update the form objects
        if (fox != 0 || oy != 0) {
            // Fields are resized by fox, the delta actually applied, not by the requested ox.
            for (int i = 0; i < Fields.length; i++) {
                Fields[i].Resize(fox, oy, 0);
            }
        }

        // Recalc the layout after the changes above
        CalcLayout();

        // finally we adjust the correct size on size min/max area
        int sxo = sx;
        int syo = sy;
        // The bounds are checked after CalcLayout, so the max-area correction sees the final
        // layout. It follows the same rule as ResizeForm but uses Resize mode 0.
        r = GetBoundRect(true);
        sx = r.Width - MaxWidth;
        sy = r.Height - MaxHeight;
        int dx = 0;
        if (ox < 0 && sx > sxo)
            dx = sx - sxo;
        int dy = 0;
        if (oy < 0 && sy > syo)
            dy = sy - syo;
        if (dx > 0 || dy > 0) {
            for (int i = 0; i < Fields.length; i++) {
                Fields[i].Resize(dx, dy, 0);
            }
        }
        PanelPage = OldPage;
    }

// Funzioni per aggregare i valori della colonna.
    public IDVariant GetFieldSum(int FldIdx) {
        return GetFieldAggregate(FldIdx, 1);
    }

    /**
     * Funct: 1 sum, 2 average, 3 sum of squared deviations from the average, 4 its square root, 5
     * min, 6 max, 7 max minus min. Values with Type 0 are left out, so the average divides by the
     * count of non-empty values. No values, or an unknown Funct, returns an empty IDVariant.
     */
    public IDVariant GetFieldAggregate(int FldIdx, int Funct) {
        ArrayList<IDVariant> values = GetFieldValues(FldIdx);
        if (values.isEmpty())
            return new IDVariant();
        IDVariant aggr = new IDVariant();
        switch (Funct) {
            // Sum
            case 1:
                for (IDVariant v : values) {
                    aggr = IDL.Add(aggr, v);
                }
                break;
            // Avg
            case 2:
                // Each nested aggregate reads the column values again, so Funct 4 walks the data
                // several times.
                aggr = IDL.Div(GetFieldAggregate(FldIdx, 1), new IDVariant(values.size()));
                break;
            // Sum of the squared deviations from the average
            case 3:
                IDVariant avg = GetFieldAggregate(FldIdx, 2);
                for (IDVariant v : values) {
                    aggr = IDL.Add(aggr, IDL.Pow(IDL.Sub(v, avg), new IDVariant(2L)));
                }
                break;
            // Square root of case 3
            case 4:
                aggr = IDL.Sqrt(GetFieldAggregate(FldIdx, 3));
                break;
            // Min
            case 5:
                // Min and max compare as doubles, so the result is always a double whatever the
                // column type.
                aggr = new IDVariant(Double.MAX_VALUE);
                for (IDVariant v : values) {
                    aggr = new IDVariant(Math.min(aggr.dblValue(), v.dblValue()));
                }
                break;
            // Max
            case 6:
                aggr = new IDVariant(-Double.MAX_VALUE);
                for (IDVariant v : values) {
                    aggr = new IDVariant(Math.max(aggr.dblValue(), v.dblValue()));
                }
                break;
            // Range
            case 7:
                aggr = IDL.Sub(GetFieldAggregate(FldIdx, 6), GetFieldAggregate(FldIdx, 5));
                break;
        }
        return aggr;
    }


    /**
     * Returns the non-empty values of one column. A failure is logged and gives an empty list, so
     * aggregates then return an empty value.
     */
    public ArrayList GetFieldValues(int FldIdx) {
        ArrayList values = new ArrayList();

        try {
            // Only fields with IdxPanel 0, with a data type of class 1 and a Status() of 2 or 3
            // are read. Otherwise the list is empty.
            if (Fields[FldIdx].IdxPanel == 0 && Glb.ClassDT(Fields[FldIdx].DataType) == 1 &&
                    (Status() == 2 || Status() == 3)) { // must be DataDriven (IdxPanel==0)

                int i = 0;
                int tidx = Queries[0].IMDBDataSource;
                int Pos = 0;
                // In Status 3 the rows from ActualPosition up to ActualPosition+NumRows are
                // skipped in the data source. They are read from the field's row buffers at the
                // end instead, so values on screen are counted once.
                int ActualPosition = Queries[0].GetAttRecNumber() - 1;

                if (Queries[0].IsDO) {
                    int pidx = Fields[FldIdx].GetDOIdx(null);

                    if (Queries[0].IDColl == null) {
                        // case of a single document
                        IDDocument d = GetDocument();
                        if (d != null) {
                            // With a single document, a value is read only in Status 2.
                            if (Status() == 2) {
                                IDVariant v = d.GetPropByIndex(pidx);
                                if (v.Type != 0)
                                    values.add(v);
                            }
                        }
                    } else {
                        // case of a doccollection
                        Queries[0].IDColl.set_UIMode(true);
                        Queries[0].IDColl.MoveFirst();
                        while (!Queries[0].IDColl.IsEof()) {
                            if (!(Status() == 3 && i >= ActualPosition && i < ActualPosition + NumRows)) {
                                IDDocument d = Queries[0].IDColl.GetAt();
                                IDVariant v = d.GetPropByIndex(pidx);
                                if (v.Type != 0)
                                    values.add(v);
                            }
                            Queries[0].IDColl.MoveNext();
                            i++;
                        }
                        Queries[0].IDColl.set_UIMode(false);
                    }
                } else if (tidx > -1) {
                    // imdb version
                    int pidx = Fields[FldIdx].GetIMDBIdx();

                    IMDB.TblMoveFirst(tidx, 10);
                    while (!IMDB.Eof(tidx, 10)) {
                        if (!(Status() == 3 && i >= ActualPosition && i < ActualPosition + NumRows)) {
                            IDVariant v = IMDB.Value(tidx, pidx, 10);
                            if (v.Type != 0)
                                values.add(v);
                        }
                        IMDB.TblMoveNext(tidx, 10);
                        i++;
                    }
                } else {
                    int pidx = Fields[FldIdx].GetRSIdx(Queries[0].RS);

                    Pos = Queries[0].RS.getRow();
                    if (Pos > 0) Queries[0].RS.MoveFirst(); // the position is restored at the end

                    while (!Queries[0].RS.EOF()) {
                        if (!(Status() == 3 && i >= ActualPosition && i < ActualPosition + NumRows)) {
                            IDVariant v = Queries[0].RS.Get(pidx);
                            if (v.Type != 0)
                                values.add(v);
                        }
                        Queries[0].RS.MoveNext();
                        i++;
                    }
                    if (Pos > 0) Queries[0].RS.absolute(Pos);
                }
                // Buffer rows 0..NumRows-1 stand for the visible window that was skipped above.
                if (Status() == 3) {
                    for (i = 0; i < NumRows; i++) {
                        IDVariant v = Fields[FldIdx].bValues(i).Value;
                        if (v.Type != 0)
                            values.add(v);
                    }
                }
            }
        } catch (Exception e) {
            MainFrm.DTTObj.AddException(iGuid, "Panel.GetFieldValues", "Can't get Field Value (" + FldIdx + ")", e);
            return new ArrayList();
        }

        return values;
    }

    // Supporto per il WEB
    public String GetWebStyleColor() {
        // BrowserClass 2 always gets a plain background color, with no gradient or opacity. A
        // gradient is used when BackGradColor() is not -1.
        String s;
        if (MainFrm.BrowserClass != 2 && BackGradColor() != -1)
            s = Glb.GetWebGradient(BackColor(), BackGradColor(), BackGradDir());
        else {
            s = "background-color:" + Glb.GetWebColor(BackColor());
            if (MainFrm.BrowserClass != 2 && Opacity() < 100)
                s += ";" + Glb.GetWebOpacity(Opacity());
        }
        return s;
    }

    // Fornisce il Code del Field o una stringa vuota.
    public String GetFieldCode(int FldIdx) {
        // Indexes outside 0..UFields()-1 return "" instead of failing. The same holds for
        // GetFieldDBCode.
        if (FldIdx >= 0 && FldIdx < UFields()) {
            return bFields(FldIdx).Code;
        } else
            return "";
    }

    public String GetFieldDBCode(int FldIdx) {
        if (FldIdx >= 0 && FldIdx < UFields()) {
            return bFields(FldIdx).Expr;
        } else
            return "";
    }

    /**
     * A field with IdxPanel -1 answers from flag bit 1 whatever RowNum is. Other fields are asked
     * per row. Out of range gives false.
     */
    public boolean GetFieldEnabled(int FldIdx, int RowNum) {
        if (FldIdx >= 0 && FldIdx < UFields()) {
            PField f = bFields(FldIdx);
            if (f.IdxPanel == -1)
                return (f.Flags & 1) != 0;
            else
                return f.IsEnabled(RowNum);
        } else
            return false;
    }

    public boolean GetFieldPK(int FldIdx) {
        if (FldIdx >= 0 && FldIdx < UFields()) {
            PField f = bFields(FldIdx);
            // Out of range gives false.
            return (f.Flags & 0x0800) != 0; // primary key flag
        } else
            return false;
    }

    public void GotoAbsolute(int r) throws SQLException {
        Queries[0].GotoAbsolute(r);
    }

    public void GotoNext() throws SQLException {
        Queries[0].GotoNext();
    }

    public void GotoFirst() throws SQLException {
        Queries[0].GotoFirst();
    }

    public void GotoLast() throws SQLException {
        Queries[0].GotoLast();
    }

    public boolean RSEOF() throws SQLException {
        return Queries[0].RSEOF();
    }

    public void RefreshFields() {
        // Clearing RSIdx makes each field look up its column index again before the scroll back to
        // row 0 reloads it.
        for (int i = 0; i < Fields.length; i++)
            Fields[i].RSIdx = -1;
        ScrollRecTo(0, MainFrm);
    }

    public boolean IsContentModified() {
        // The collection is checked first, then the single document, and only when neither exists
        // Status() 3. A clean panel still reports modified if any panel shown in a sub-frame is
        // modified. SubFrame 0 means none.
        boolean b = false;
        if (Queries[0].IDColl != null)
            b = Queries[0].IDColl.IsModified();
        else if (Queries[0].Document != null)
            b = Queries[0].Document.IsModified();
        else
            b = Status() == 3;
        if (!b)
            for (int i = 0; i < Fields.length; i++) {
                if (Fields[i].SubFrame != 0 && Parent.Frames[Fields[i].SubFrame].Content instanceof IDPanel) {
                    IDPanel p = (IDPanel) Parent.Frames[Fields[i].SubFrame].Content;
                    b = p.IsContentModified();
                    if (b) return b;
                }
            }
        return b;
    }

    public boolean IsContentInError() {
        // Errors are looked for in the same nested panels, stopping at the first one found.
        boolean b = IsPanelInError();
        if (!b)
            for (int i = 0; i < Fields.length; i++) {
                if (Fields[i].SubFrame != 0 && Parent.Frames[Fields[i].SubFrame].Content instanceof IDPanel) {
                    IDPanel p = (IDPanel) Parent.Frames[Fields[i].SubFrame].Content;
                    b = p.IsContentInError();
                    if (b) return b;
                }
            }
        return b;
    }


    public void ReleaseLock() {
        if (Queries[0].IDColl != null) {
            LinkedList c = Queries[0].IDColl.GetCollection();
            ListIterator li = c.listIterator();
            while (li.hasNext()) {
                IDDocument d = (IDDocument) li.next();
                d.ReleaseLock();
            }
        } else if (Queries[0].Document != null) {
            Queries[0].Document.ReleaseLock();
        }
    }

    public String ExportData() {
        return ExportData(true, true);
    }

    public String ExportData(boolean flOpen, boolean flUser) {
        return ExportData(flOpen, flUser, null);
    }
    /**
     * Export data in CSV format, returns the file location.
     * ListSep is , if UseDecimalDot param is true, else ;
     * Optionally it can be opened.
     */
    
    public String ExportData(boolean flOpen, boolean flUser, String encoding){
        // When flUser is false, OnPanelCommand gets command 131072 first. If the handler sets
        // Cancel, nothing is written and "" is returned.
        if(!flUser){
            IDVariant Cancel = new IDVariant();
            if(MainFrm!=null)
                MainFrm.DTTObj.AddMsg(3, iGuid, 63, "IDPanel.OnPanelCommand", "Panel "+GetDTTCaption()+": received command "+DecodeCommand(131072)+"; fire OnPanelCommand event"+(flUser ? " (USER operation)":""));
            Parent.OnPanelCommand(this, new IDVariant(131072L),Cancel,new IDVariant(flUser));
            if(Cancel.isTrue()) {
                if(MainFrm!=null)
                    MainFrm.DTTObj.AddMsg(3, iGuid, 77, "IDPanel.OnPanelCommand", "Panel "+GetDTTCaption()+": command canceled");
                return "";
            }
        }
        
        StringTokenizer st = new StringTokenizer();
        st.UseDecimalDot = Parent.MainFrm.ParamsObj().UseDecimalDot;		
        // The separator is ";" when numbers use a decimal comma, so decimals don't split columns.
        IDVariant ListSep = new IDVariant(st.UseDecimalDot ? "," : ";");
        
        try {	
            if(MainFrm==null) return "";
            // Save the current position, restored at the end
            int r = ActualPosition();
            int ar = AttR;
            // The file name comes from a new document id, so each export writes a new file in
            // TempPath().
            String fn = GUID.DocID2GUID(MDOInit.GetNewDocID().stringValue())+".csv";
            String ft = MainFrm.TempPath() + File.separator + fn;
            // An explicit encoding wins. Otherwise UTF-8 is used when ExportUTF8 is set, and
            // without either FileWriter uses the platform default.
            if((encoding == null || encoding.equals("")) && MainFrm.ParamsObj().ExportUTF8){
                encoding = "UTF-8";
            }
            PrintWriter pw;
            if(encoding != null && encoding.length()>0){
                pw = new PrintWriter(
                    new BufferedWriter(
                        new OutputStreamWriter(
                            new FileOutputStream(ft),
                            encoding
                        )
                    )
                );
            } else {
                pw = new PrintWriter(new BufferedWriter(new FileWriter(ft)));
            }
            // With a null ExportLabel the title line is the caption, two separators and
            // QBETipText. An empty label writes no title line.
            if(IDL.IsNull(ExportLabel))
                pw.println(GetDTTCaption() + ListSep.stringValue() + ListSep.stringValue() + QBETipText );
            else if(!ExportLabel.stringValue().equals("")) {
                pw.println(ExportLabel.stringValue());
            }
            
            // Header row
            st.setString(new IDVariant(),ListSep);
            for(int j=0;j<Fields.length;j++)
            {
                int colIdx = GetTabOrderFieldIdx(j,PanelMode);
                
                // This column filter must stay the same as the one in the row loop, or headers and
                // values no longer line up.
                if (!(Fields[colIdx].IdxPanel<0 ||
                    Fields[colIdx].DataType == 10 || 
                    !Fields[colIdx].IsVisible(AttR,false) || 
                    (HasListVisibilityControl() && Fields[colIdx].VisualFlag(8192)) || 
                    (VS.Flags(Fields[colIdx].VisualStyle) & 0x10000) != 0))
                {
                    st.addToken(new IDVariant(Fields[colIdx].Header));
                }
            }
            
            pw.println(st.getString());
            DisableNotification=true;
            // Rows are numbered from 1, and each is made current so that bValues(AttR) reads it.
            for(int i=1; i <= Queries[0].RecordCount();i++)
            {
                // with multiple selection shown, only the selected rows are exported
                if(EnableMultipleSel() && ShowMultipleSel() && !IsRowSelected(i))
                    continue;
                st.setString(new IDVariant(),ListSep);
                set_ActualPosition(i);
                for(int j=0;j<Fields.length;j++)
                {
                    IDVariant txt;
                    int colIdx = GetTabOrderFieldIdx(j,PanelMode);
                    if (!(Fields[colIdx].IdxPanel<0 ||
                        Fields[colIdx].DataType == 10 ||
                        !Fields[colIdx].IsVisible(AttR,false) ||
                        (HasListVisibilityControl() && Fields[colIdx].VisualFlag(8192)) ||
                        (VS.Flags(Fields[colIdx].VisualStyle) & 0x10000) != 0))
                    {
                        // Fields with flag 0x800000 export their displayed Text. Other fields
                        // export the value, masked unless the mask is "=" or EditorType is 1.
                        if((Fields[colIdx].Flags & 0x800000)==0){
                            PValue val = Fields[colIdx].bValues(AttR);
                            txt = val.Value;
                            boolean VSMask = true;
                            String msk = VS.Mask(Fields[colIdx].VisualStyle);
                            if (!Fields[colIdx].Mask.equals("")){
                                msk = Fields[colIdx].Mask;
                                VSMask=false;
                            }
                            if(!msk.equals("=") && Fields[colIdx].EditorType != 1){
                                IDVariant vText  = new IDVariant();
                                IDVariant vMask  = new IDVariant();
                                IDVariant vMaskType = new IDVariant();			
                                Fields[colIdx].GetClientMask(vText, vMask, val.Value, msk, val.Text, vMaskType,val.DynText,VSMask);
                                txt = vText;
                            }
                            // check if this value is a visual valueList in this case we must 
                            // render the Text of the valueList index.
                            if(Fields[colIdx].VisualFlag(256) && val.ValueListIndexes.length>0){
                                txt = new IDVariant(val.ValueListIndexes[0].Name);
                            }
                            
                            //Checking for Big Numbers
                            // check is the value is number or string
                            if ( IDL.IsNumber(txt) && Glb.ClassDT(Fields[colIdx].DataType) == 3 && txt.Type == 5){
                                // Integers stored as strings are given a trailing tab when they
                                // are longer than 8 characters and above 100000000, or when they
                                // have a leading zero such as "0123". The tab keeps the cell from
                                // being read as a plain number, so the digits are kept.
                                boolean fixBigNumber = false;
                                String txtValue = txt.stringValue();
                                // number with more than 8 digits above 100.000.000
                                if(txtValue.length()>8 && txt.longValue()>100000000l){
                                    fixBigNumber = true;
                                }
                                // number written with leading zeros
                                else if(txtValue.length()>1 && txtValue.charAt(0) == '0' && txtValue.charAt(1) != '.' && txtValue.charAt(1) != ','){
                                    if(IDL.IsNumber(new IDVariant(txtValue.substring(1)))){
                                        fixBigNumber = true;
                                    }
                                }
                                if(fixBigNumber){
                                    // add tab char at the end
                                    txt = new IDVariant(txtValue+"\t");
                                }
                            }							
                        } else {
                            // Use the field's text
                            txt = new IDVariant(Fields[colIdx].bValues(AttR).Text);
                        }
                        if(txt.stringValue().startsWith("=")){
                            // a leading '=' would be read as a formula
                            txt = new IDVariant("=\""+txt+"\"");
                        }
                        st.addToken(txt);
                    }
                }
                pw.println(st.getString());
            }
            pw.close();
            DisableNotification=false;
            // The row that was current when the export began is made current again.
            set_ActualPosition(r-ar);
            Parent.FocusPriority = 0;
            set_ActualPosition(r);
            // With flOpen the file is registered among the temp files and the browser is sent to
            // temp/<name> in a new window.
            if(flOpen){
                MainFrm.TempFiles.add(ft);
                MainFrm.set_RedirectTo(new IDVariant("temp/"+fn));
                MainFrm.set_RedirectNewWindow(true);
            }
            // Returns the full path. The result is "" on cancel, when MainFrm is null, or on
            // failure.
            return ft;
        }
        catch(Exception e)
        {
            MainFrm.DTTObj.AddException(iGuid,"Panel.ExportData", "Can't Export data",e);
            DisableNotification=false;
        }
        return "";
    }

    /**
     * Each tip is stored as "row:encodedTip|", e.g. "21:...|", so rows and tips can be split on
     * ':' and '|'. The RDScrolltips flag is set on every change, including clears.
     */
    public void AddScrollTip(int Row, String Tip) {
        ScrollTip.append(Row);
        ScrollTip.append(":");
        ScrollTip.append(Glb.HTMLEncode(Tip, false, true));
        ScrollTip.append("|");
        RDScrolltips = true;
    }

    public void ClearScrollTips() {
        ScrollTip = new StringBuffer();
        RDScrolltips = true;
    }

    public void RefreshScrollTips() {
        // Scroll tips are never built when UseRD3 is on.
        if (MainFrm.ParamsObj().UseRD3) return;
        if ((Flags & 0x20000) != 0) {
            // In PanelMode 1 there are no records to sample, so the rebuild is only marked as
            // pending in MustUpdateScrollTip and the old tips are kept.
            if (PanelMode == 1) {
                // no records exist when adding!
                MustUpdateScrollTip = true;
                return; // Don't rebuild scrolltips When creating new.
            }
            MustUpdateScrollTip = false;
            RDScrollbar = true;
            // A rate of 0 returns before clearing, so existing tips are left as they are.
            if (ScrollTipRate == 0) return; // disabled.
            ClearScrollTips();
            if (ScrollTipRate == 0) return; // no need to fill.
            // With no sorting fields, or when every record fits in the view, the tips stay cleared
            // and nothing is added.
            if ((SortingList.size() <= 0) || (Queries[0].RecordCount() <= NumRows)) return; // no need to fill!
            int rate = ScrollTipRate;
            // A rate of -1 means one tip per page minus one row. For example, with 10 rows and
            // 1000 records the rate starts at 9, giving 111 tips; that is over 50, so the rate
            // becomes 1000/50 = 20. The rate is capped at 50, so more than 2500 records can still
            // give more than 50 tips.
            if (rate == -1) {
                rate = (NumRows > 1) ? NumRows - 1 : 1;
                if ((int) (Queries[0].RecordCount() / rate) > 50) {
                    rate = (int) (Queries[0].RecordCount() / 50); // maximum is 50, even If the user requests more.
                    if (rate > 50) rate = 50;
                }
            }
            // The scan moves the current record. Position, AttR and focus priority are saved here
            // and restored after the loop.
            int r = ActualPosition();
            int ar = AttR;
            int op = Parent.FocusPriority;
            Parent.FocusPriority = 2;
            int i;
            // When a step covers a whole page, the last tip points at the first row of the final
            // full page, e.g. 100 records and 10 rows give 91. Otherwise it points at the last
            // record.
            int LastTip = Queries[0].RecordCount(); // the last tip points to Last row instead of first If under.. but inside real limits.
            if (rate >= (NumRows - 1)) {
                LastTip = Queries[0].RecordCount() - NumRows + 1;
            } // don't exceed total num of rows minus view size.
            boolean DoneLastTip = false; // avoid calculating the same record twice.
            // The loop runs until it has passed the record count and has also placed the last tip.
            // Steps that reach or pass LastTip are clamped to it.
            for (i = 1; (i <= Queries[0].RecordCount()) || !DoneLastTip; i += rate) {
                if (i >= LastTip) {
                    set_ActualPosition(LastTip);
                    DoneLastTip = true;
                } else set_ActualPosition(i);
                StringBuffer tip = new StringBuffer();
                PField f;
                ListIterator lf = SortingList.listIterator();
                while (lf.hasNext()) {
                    f = (PField) lf.next();
                    String hdr = "";
                    String txt = "";
                    // A field adds its own text only when it is visible or sorted. Otherwise hdr
                    // and txt stay empty unless a lookup below fills them.
                    if (f.IsVisible(AttR, false) || (f.SortFld != -1)) {
                        // Headers longer than 20 characters use the abbreviated list header
                        // instead.
                        if (f.Header.length() > 20)
                            hdr = f.AbbrHeaderList;
                        else hdr = f.Header;
                        // look If values are in VL, decode.
                        if (f.bValues(AttR).ValueListIndexes.length > 0)
                            txt = f.bValues(AttR).ValueListIndexes[0].Name;
                        else {
                            String msk = VS.Mask(f.VisualStyle);
                            txt = f.bValues(AttR).Text;
                            // A mask of "=" means the raw text is shown. Any other mask has
                            // GetClientMask write the formatted text into t.
                            if (!msk.equals("=")) {
                                IDVariant t = new IDVariant(txt);
                                IDVariant m = new IDVariant(msk);
                                f.GetClientMask(t, m, f.bValues(AttR).Value, msk, txt, new IDVariant(), f.bValues(AttR).DynText, true);
                                txt = t.toString();
                            }
                        }
                    }
                    // look If this field is dependent on another field in the panel, to get its text (may not be visible... Ex. cities).
                    PLookupParam lp;
                    PField ff, qf;
                    int iqf;
                    // Queries[0] is the panel's own query, the one whose RecordCount drives the
                    // scan. Lookup queries start at index 1.
                    for (int iq = 1; iq < Queries.length; iq++) {
                        // Is This query dependent on e field in the panel?
                        boolean okqry = true;
                        boolean okpar = false;
                        boolean okfld = false;
                        ListIterator llp = Queries[iq].LookupParams.listIterator();
                        while (llp.hasNext()) {
                            lp = (PLookupParam) llp.next();
                            okpar = false;
                            // Parameters without a MstField are ignored. Every other parameter
                            // must match a sorting field at or before f, because the scan stops at
                            // f. okfld requires that one of them is f itself.
                            if (lp.MstField != null) {
                                // do we have This MstField?
                                ListIterator lff = SortingList.listIterator();
                                while (lff.hasNext()) {
                                    ff = (PField) lff.next();
                                    if (lp.MstField == ff) {
                                        okpar = true;
                                        if (ff == f) okfld = true; // Is This query dependent on the current field?
                                    }
                                    if (ff == f) break; // don't get parameters Is after...
                                }
                                okqry &= okpar; // all params must exist in the sort/mst field list to add a "QBE Like" description.
                            }
                        }
                        // Only the first lookup query that qualifies is used. Its visible fields
                        // are appended after the field's own text, joined with " - ".
                        if (okqry && okfld) {
                            // we have all the fields needed to calculate it!
                            for (iqf = 0; iqf < Fields.length; iqf++) {
                                qf = (PField) Fields[iqf];
                                if (qf.IdxPanel == iq) {
                                    if (qf.IsVisible(AttR, false)) {
                                        if (hdr.length() == 0) { // If no visible or sort field in main panel, take FIRST "sub" field (ex. city).
                                            if (qf.Header.length() > 20)
                                                hdr = qf.AbbrHeaderList;
                                            else hdr = qf.Header;
                                        }
                                        if (txt.length() > 0) txt = txt + " - ";
                                        if (qf.bValues(AttR).ValueListIndexes.length > 0)
                                            txt = txt + (qf.bValues(AttR).ValueListIndexes)[0].Name;
                                        else txt = txt + qf.bValues(AttR).Text;
                                    }
                                }
                            }
                            break;
                        }
                    }

                    // A field with no text adds nothing to the tip, and a tip with no fields is
                    // not stored.
                    if (txt.length() > 0) {
                        // Cut too long strings.
                        if (txt.length() > 60) txt = txt.substring(0, 57) + "...";
                        if (hdr.length() > 30) hdr = hdr.substring(0, 27) + "...";
                        tip.append("<div><span class=PST1>");
                        tip.append(hdr);
                        tip.append("</span> <span class=PST2>");
                        tip.append(txt);
                        tip.append("</span></div>");
                    }
                }
                if (tip.length() > 0) {
                    // The row key is the position actually reached, so a clamped step is keyed by
                    // LastTip.
                    AddScrollTip(ActualPosition(), tip.toString());
                }
            }
            // go back to the original position
            ScrollRecTo(r - ar, MainFrm);
            DisableNotification = false;
            set_ActualPosition(r);
            Parent.FocusPriority = op;
        }
    } // RefreshScrollTips()

    /**
     * Returns QBE HTML tips for panel.
     */
     String GetQBETips() {
        // HTML output is the default.
        return GetQBETips(true);
    } // GetQBETips
    /**
     * Returns QBE tips for panel.
     */
     String GetQBETips(boolean UseHTML) {
        StringBuffer qt = new StringBuffer();
        // The buffer starts with "<table>". If nothing follows it, it is emptied at the end, so an
        // empty result is "" in both modes.
        if (UseHTML) qt.append("<table>");
        // Tips are produced only when Status() is 1. Each master field's LastQBE is split into
        // criteria counted by ncrit.
        if (Status() == 1) {
            for (int i = 0; i < UMaster(); i++) {
                PField f = MasterFields[i];
                String qbe = f.LastQBE;
                // For DO_ID fields the leading '=' and the comparison prefixes are not
                // interpreted. The criterion is always treated as an equality, and the raw value
                // is left out.
                boolean DocID = f.HasConcept("DO_ID"); // don't explain DO_ID
                String txt = "";
                String hdr = "";
                // Only visible fields get a header here. A field that ends with no header is
                // skipped, unless a lookup supplies one.
                if (f.IsVisible(0)) {
                    if (f.Header.length() > 20)
                        hdr = f.AbbrHeaderList;
                    else hdr = f.Header;
                }
                int ncrit = 0;
                while (qbe.length() > 0) {
                    String cri = qbe;
                    boolean ugu = false; // equality criterion
                    boolean tugu = false; // True ugu.
                    // A leading '=' on the first criterion takes the whole rest of LastQBE as one
                    // literal value, separators included, e.g. "=a" plus separator plus "b". tugu
                    // marks an explicit '=', which turns off range and like interpretation.
                    if ((qbe.charAt(0) == '=') && (qbe.length() != 1) && (ncrit == 0) && (!DocID)) {
                        ugu = true;
                        tugu = true;
                        cri = qbe.substring(1);
                        qbe = "";
                    } else {
                        int p1 = qbe.indexOf(f.GetQBESep());
                        if (p1 >= 0) {
                            cri = qbe.substring(0, p1);
                            qbe = qbe.substring(p1 + 1);
                        } else {
                            cri = qbe;
                            qbe = "";
                        }
                        // In later criteria a leading '=' is stripped the same way, but only from
                        // that single criterion.
                        if ((ncrit > 0) && (cri.length() > 1) && (cri.charAt(0) == '=')) {
                            ugu = true;
                            tugu = true;
                            cri = cri.substring(1);
                        }
                    }
                    // Successive criteria for one field are joined with the "oppure" constant.
                    if (txt.length() > 0) txt = txt + " " + MainFrm.RTCObj.GetConst("A3A75694-D0CE-479D-B528-F07FDEC0C0F5", "oppure") + " ";
                    // Maggiore di o uguale a Minore di o uguale a,
                    if ((cri.length() > 0) && (!ugu) && (!DocID)) {
                        ugu = true;
                        if ((cri.length() > 1) && (cri.charAt(0) == '>')) {
                            ugu = false;
                            // QBETrueLessThan selects the strict wording instead of the "or equal"
                            // one.
                            if (MainFrm.ParamsObj().QBETrueLessThan)
                                txt = txt + MainFrm.RTCObj.GetConst("03626A3B-2AF0-4173-ACB8-C14B88D40941", "è maggiore di");
                            else
                                txt = txt + MainFrm.RTCObj.GetConst("755EF020-4A09-4C36-8143-DB00D11D12E9", "è maggiore o uguale a");
                            txt = txt + ((UseHTML) ? " <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1))) + "</span>" : (" " + DecodeValueList(f, cri.substring(1))));
                        }
                        if ((cri.length() > 1) && (cri.charAt(0) == '<')) {
                            ugu = false;
                            if (MainFrm.ParamsObj().QBETrueLessThan)
                                txt = txt + MainFrm.RTCObj.GetConst("7E18E4CD-EEA8-45db-91B1-F15590AACCE8", "è minore di");
                            else
                                txt = txt + MainFrm.RTCObj.GetConst("255523FA-4C5A-4BA5-ABA1-6F2566681044", "è minore o uguale a");
                            txt = txt + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(1))));
                        }
                        if ((cri.length() == 1) && (cri.charAt(0) == '.')) {
                            ugu = false;
                            txt = txt + MainFrm.RTCObj.GetConst("E2A280F0-71A5-4FC8-8825-35C6CA4890F1", "ha un valore");
                        }
                        if ((cri.length() == 1) && (cri.charAt(0) == '!')) {
                            ugu = false;
                            txt = txt + MainFrm.RTCObj.GetConst("17A9DC7A-9763-49D8-98E5-0450C364ED11", "non ha un valore");
                        }
                        if ((cri.length() > 1) && (cri.charAt(0) == '#')) {
                            String t = "";
                            ugu = false;
                            t = MainFrm.RTCObj.GetConst("524DF288-90C3-45AE-9934-831D88F92FB1", "è diverso da") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(1))));
                            // For a '#' criterion on a QBELike field of data class 3, wildcards
                            // decide the wording. "*x" gives "non finisce per", "x*" gives "non
                            // comincia per", and "*x*" gives "non contiene". With no wildcard,
                            // PanelsLikeMode decides. '%' works like '*'.
                            if ((Glb.ClassDT(f.DataType) == 3) && f.QBELike) {
                                cri = cri.substring(1); // eat the #
                                if (MainFrm.ParamsObj().PanelsLikeMode == Glb.PAN_LIKESTARTS)
                                    t = MainFrm.RTCObj.GetConst("28784B70-22BB-46CE-AA32-F9557EF5F31C", "non comincia per") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                                else
                                    t = MainFrm.RTCObj.GetConst("5C7BF51B-0B50-40E5-83BA-BCBE1D0B0F6A", "non contiene") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                                // ignore first and last * / %
                                if (cri.length() > 0) {
                                    // look at first char.
                                    boolean b = false; // use inverse interpretation
                                    if ((cri.charAt(0) == '*') || (cri.charAt(0) == '%')) {
                                        t = MainFrm.RTCObj.GetConst("20E397D4-07A3-4718-B95A-A518C6FF8C4E", "non finisce per") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(1))));
                                        b = true;
                                    }
                                    // look at last char.
                                    if ((cri.length() > 1) && ((cri.charAt(cri.length() - 1) == '*') || (cri.charAt(cri.length() - 1) == '%'))) {
                                        // using inverse interpretation?
                                        if (b)
                                            t = MainFrm.RTCObj.GetConst("5C7BF51B-0B50-40E5-83BA-BCBE1D0B0F6A", "non contiene") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1, cri.length() - 1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(1, cri.length() - 1))));
                                        else
                                            t = MainFrm.RTCObj.GetConst("28784B70-22BB-46CE-AA32-F9557EF5F31C", "non comincia per") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(0, cri.length() - 1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(0, cri.length() - 1))));
                                    }
                                }
                            }
                            txt = txt + t;
                        }
                    }
                    // Range detection runs only for an implicit equality with exactly one ':'.
                    // "1:5" gives a "between" text, "1:" gives ">=", ":5" gives "<=", and ":"
                    // alone adds nothing. Two or more colons keep it an equality.
                    if (ugu && !tugu) {
                        String t = "";
                        t = MainFrm.RTCObj.GetConst("62D62032-E653-4712-A3E0-78DC03F01E95", "è uguale a") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                        // check If it's a range
                        int p1 = cri.indexOf(':');
                        int p2 = cri.indexOf(':', p1 + 1);
                        if ((p1 >= 0) && (p2 < 0)) {
                            // single ":" is only ok
                            String par1 = cri.substring(0, p1);
                            String par2 = cri.substring(p1 + 1);
                            if ((par1.length() > 0) && (par2.length() > 0)) {
                                txt = txt + MainFrm.RTCObj.GetConst("601AE10A-5A84-47C7-866F-63D00A647A4C", "è compreso fra");
                                txt = txt + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, par1)) + "</span>") : (" " + DecodeValueList(f, par1)));
                                txt = txt + MainFrm.RTCObj.GetConst("9FC92BC2-DF56-44DB-B89E-727D25C6812D", " e");
                                txt = txt + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, par2)) + "</span>") : (" " + DecodeValueList(f, par2)));
                            } else {
                                if (par1.length() > 0) {
                                    txt = txt + MainFrm.RTCObj.GetConst("755EF020-4A09-4C36-8143-DB00D11D12E9", "è maggiore o uguale a");
                                    txt = txt + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, par1)) + "</span>") : (" " + DecodeValueList(f, par1)));
                                } else {
                                    if (par2.length() > 0) {
                                        txt = txt + MainFrm.RTCObj.GetConst("255523FA-4C5A-4BA5-ABA1-6F2566681044", "è minore o uguale a");
                                        txt = txt + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, par2)) + "</span>") : (" " + DecodeValueList(f, par2)));
                                    }
                                }
                            }
                            ugu = false;
                        }
                    }
                    if (ugu || DocID) {
                        // A field without a value list but with flag 0x800000 is decoded through
                        // the query whose FieldIndex matches it. If no query matches, nothing is
                        // added.
                        if (f.ValueList.size() <= 0) {
                            if ((f.Flags & 0x800000) != 0) {
                                PQuery pq = null;
                                for (int ii = 0; ii < Queries.length; ii++) {
                                    if (Queries[ii].FieldIndex == f.Index) {
                                        pq = Queries[ii];
                                        break;
                                    }
                                }
                                if (pq != null)
                                    txt = txt + MainFrm.RTCObj.GetConst("62D62032-E653-4712-A3E0-78DC03F01E95", "è uguale a") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(pq.GetValueSourceValue(new IDVariant(cri)).toString()) + "</span>") : (" " + pq.GetValueSourceValue(new IDVariant(cri)).toString()));
                            } else {
                                String t = "";
                                t = MainFrm.RTCObj.GetConst("62D62032-E653-4712-A3E0-78DC03F01E95", "è uguale a");
                                if (f.IsVisible(0) && (!DocID)) t = t + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                                boolean deco = false;
                                // look If this field is dependent on another field in the panel, to get its text (may not be visible... Ex. cities).
                                PQuery pq;
                                PLookupParam lp;
                                PField ff, qf;
                                int iqf;
                                // The lookup check below matches parameters against all panel
                                // fields up to f, not against the sorting list.
                                for (int iq = 1; iq < Queries.length; iq++) {
                                    // Is This query dependent on e field in the panel?
                                    pq = Queries[iq];

                                    boolean okqry = true;
                                    boolean okpar = false;
                                    boolean okfld = false;
                                    ListIterator llp = pq.LookupParams.listIterator();
                                    while (llp.hasNext()) {
                                        lp = (PLookupParam) llp.next();
                                        okpar = false;
                                        if (lp.MstField != null) {
                                            // do we have This MstField?
                                            for (int lff = 0; lff < Fields.length; lff++) {
                                                ff = Fields[lff];
                                                if (lp.MstField == ff) {
                                                    okpar = true;
                                                    if (ff == f) okfld = true; // Is This query dependent on the current field?
                                                }
                                                if (ff == f) break; // don't get parameters Is after...
                                            }
                                            okqry &= okpar; // all params must exist in the sort/mst field list to add a "QBE Like" description.
                                        }
                                    }

                                    if (okqry && okfld) {
                                        // we have all the fields needed to calculate it!
                                        boolean trat = f.IsVisible(0) && (!DocID);
                                        for (iqf = 0; iqf < Fields.length; iqf++) {
                                            qf = Fields[iqf];
                                            if (qf.IdxPanel == iq) {
                                                if (qf.IsVisible(AttR, false)) {
                                                    t = t + (trat ? " - " : " ");
                                                    if (hdr.length() == 0) { // If no visible or sort field in main panel, take FIRST "sub" field (ex. city).
                                                        if (qf.Header.length() > 20)
                                                            hdr = qf.AbbrHeaderList;
                                                        else hdr = qf.Header;
                                                    }
                                                    if (qf.bValues(AttR).ValueListIndexes.length > 0) {
                                                        // decode from value list.
                                                        String text = "";
                                                        for (int j = 0; j < qf.bValues(AttR).ValueListIndexes.length; j++) {
                                                            PVLItem v = (qf.bValues(AttR).ValueListIndexes)[j];
                                                            // If several value list items match, the last one
                                                            // wins.
                                                            if (v.Value.equals(qf.bValues(AttR).Value)) text = v.Name;
                                                        }
                                                        t = t + ((UseHTML) ? ("<span>" + Glb.HTMLEncode(text) + "</span>") : text);
                                                    } else // use the text of the field
                                                    {
                                                        String value = qf.bValues(AttR).Text;
                                                        // handle multicriteria
                                                        if (f.iMultiCriteria) {
                                                            String[] vv = value.split(MainFrm.ComboNameSep);
                                                            value = (ncrit < vv.length) ? vv[ncrit] : "";
                                                        }
                                                        t = t + ((UseHTML) ? ("<span>" + Glb.HTMLEncode(value) + "</span>") : value);
                                                    }
                                                    trat = true;
                                                    deco = true; // avoid else.
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                                // Like wording is applied only when no lookup text was added and
                                // the '=' was not explicit.
                                if (!deco && !tugu) {
                                    // don't explore if using = !
                                    // Not linked to another field.
                                    if ((Glb.ClassDT(f.DataType) == 3) && f.QBELike && (cri.length() > 0)) {
                                        // check If it's not a "like" search.
                                        if (MainFrm.ParamsObj().PanelsLikeMode == Glb.PAN_LIKESTARTS)
                                            t = MainFrm.RTCObj.GetConst("7AF4A3F7-0A4B-4FE1-A585-60370C8C2B6A", "comincia per") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                                        else
                                            t = MainFrm.RTCObj.GetConst("550320A9-DFB1-4B60-B3C5-329E49D1DF3F", "contiene") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                                        // ignore first and last * / %
                                        // look at first char.
                                        boolean b = false; // use inverse interpretation
                                        if ((cri.charAt(0) == '*') || (cri.charAt(0) == '%')) {
                                            t = MainFrm.RTCObj.GetConst("379B2DB2-4FCA-4AD6-978C-410DAF5CD89D", "finisce per") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(1))));
                                            b = true;
                                        }
                                        // look at last char.
                                        if ((cri.length() > 1) && ((cri.charAt(cri.length() - 1) == '*') || (cri.charAt(cri.length() - 1) == '%'))) {
                                            // using inverse interpretation?
                                            if (b)
                                                t = MainFrm.RTCObj.GetConst("550320A9-DFB1-4B60-B3C5-329E49D1DF3F", "contiene") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(1, cri.length() - 1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(1, cri.length() - 1))));
                                            else
                                                t = MainFrm.RTCObj.GetConst("7AF4A3F7-0A4B-4FE1-A585-60370C8C2B6A", "comincia per") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri.substring(0, cri.length() - 1))) + "</span>") : (" " + DecodeValueList(f, cri.substring(0, cri.length() - 1))));
                                        }
                                    }
                                }
                                txt = txt + t;
                            }
                        } else {
                            // Fields with a value list show the decoded name of the value.
                            txt = txt + MainFrm.RTCObj.GetConst("62D62032-E653-4712-A3E0-78DC03F01E95", "è uguale a") + ((UseHTML) ? (" <span>" + Glb.HTMLEncode(DecodeValueList(f, cri)) + "</span>") : (" " + DecodeValueList(f, cri)));
                        }
                    }
                    ncrit++;
                }
                // A field is listed only when it has both a description and a header.
                if ((txt.length() > 0) && (hdr.length() > 0))
                    // ignore fields without visible description
                {
                    if (UseHTML) {
                        qt.append("<tr><td class=QBEF1>");
                        qt.append(hdr);
                        qt.append("</td><td class=QBEF2>");
                        qt.append(txt);
                        qt.append("</td></tr>");
                    } else {
                        // Plain-text form is "hdr : txt. " per field.
                        qt.append(hdr + " : ");
                        qt.append(txt + ". ");
                    }
                }
            }
        }
        if (UseHTML) {
            if (qt.length() > 7) // 7 = length of "<table>"
                qt.append("</table>");
            else qt.delete(0, qt.length()); // nothing but the opening tag.
        }
        return qt.toString();
    } // GetQBETips

    /**
     * Returns the name of the first value list item whose value, as a string, equals cri. With no
     * match it returns cri unchanged.
     */
    private String DecodeValueList(PField f, String cri) {
        ListIterator ie = f.ValueList.listIterator();
        PVLItem v;
        while (ie.hasNext()) {
            v = (PVLItem) ie.next();
            // cri value is always a string.
            if (v.Value.toString().equals(cri)) return v.Name; // shouldn't be more values!
        }
        return cri;
    } // DecodeValueList

    /**
     * Returns -1 for an index outside 0 to UFields()-1.
     */
    public int GetFieldPage(int FldIdx) {
        if ((FldIdx >= 0) && (FldIdx < UFields())) return bFields(FldIdx).Page;
        else return -1;
    }

    public String getDebugInfo(int detailLevel, String extra) {
        IDVariant v = null;
        int i = FindField(extra);
        // Only an index above zero gets a value. Otherwise the result is "".
        if (i > 0) {
            v = FieldValue(i);
        }
        if (v != null)
           return v.getDebugInfo(0, "");
        else
            return "";
    }

	/** Identifies the group to which the field belongs, or -1 if the index is out of range. */
	public int GetFieldGroup(int FldIdx) {
		if (FldIdx >= 0 && FldIdx < UFields())
			return bFields(FldIdx).Group;
		else
			return -1;
	}

	/** Identifies the IdxPanel of the field, or -2 if the index is out of range. */
	public int GetFieldIdxPanel(int FldIdx) {
		if (FldIdx >= 0 && FldIdx < UFields())
			return bFields(FldIdx).IdxPanel;
		else
			return -2;
	}

	/** Identifies the DataType of the field, or -1 if the index is out of range. */
	public int GetFieldDataType(int FldIdx) {
		if (FldIdx >= 0 && FldIdx < UFields())
			return bFields(FldIdx).DataType;
		else
			return -1;
	}

	/**
 * Internal.
 * Finds the document into the query and positions the panel on it.
 */
	public void FindDocument(IDDocument d) {
		if (Queries[0].IDColl != null) {
			// ShowHid is turned off only for the lookup and is put back before the panel is
			// repositioned.
			boolean oShowHid = Queries[0].IDColl.ShowHid;
			Queries[0].IDColl.ShowHid = false;
			int i = Queries[0].IDColl.FindDoc(d);
			Queries[0].IDColl.ShowHid = oShowHid;
			// Only a positive result is treated as a position in the result; anything else leaves
			// the panel where it is.
			if (i > 0) {
				Parent.FocusPriority = 0;
				set_ActualPosition(i); // i is now the position in the result
				SetInput();
			}
		}
	}

	/**
 * Searches for a record that has "c1" equal to v1 and positions into that record (if it exists). If there is no such
 * record the current record is unchanged. The search starts from the first record.

 * @param c1  c1.intValue() is the index of the panel field you wish to compare to v1.
 * @param v1  v1 is a IDVariant containing the value to search for.

 * @return IDVariant   If successful, the function returns the ActualPosition() of the record retrieved. Otherwise it returns 0.
 **/

	public IDVariant FindRecord(IDVariant c1, IDVariant v1) {
		return FindRecord(c1, v1, (IDVariant) null, (IDVariant) null, (IDVariant) null, (IDVariant) null,
				(IDVariant) null, (IDVariant) null, (IDVariant) null, (IDVariant) null);
	}

	/**
 * Searches for a record that has "c1" equal to v1 and "c2" equal to v2 and positions into that record
 * (if it exists). If there is no such record the current record is unchanged. The search starts from the first record.

 * @param c1  c1.intValue() is the index of the panel field you wish to compare to v1.
 * @param v1  v1 is a IDVariant containing the value to search for.
 * @param c2  c2.intValue() is the index of the panel field you wish to compare to v2.
 * @param v2  v2 is a IDVariant containing the value to search for.

 * @return IDVariant   If successful, the function returns the ActualPosition() of the record retrieved. Otherwise it returns 0.
 **/

	public IDVariant FindRecord(IDVariant c1, IDVariant v1, IDVariant c2, IDVariant v2) {
		return FindRecord(c1, v1, c2, v2, (IDVariant) null, (IDVariant) null, (IDVariant) null, (IDVariant) null,
				(IDVariant) null, (IDVariant) null);
	}

	/**
 * Searches for a record that has "c1" equal to v1, "c2" equal to v2 and "c3" equal to v3, positions into that
 * record (if it exists). If there is no such record the current record is unchanged. The search starts from the first record.

 * @param c1  c1.intValue() is the index of the panel field you wish to compare to v1.
 * @param v1  v1 is a IDVariant containing the value to search for.
 * @param c2  c2.intValue() is the index of the panel field you wish to compare to v2.
 * @param v2  v2 is a IDVariant containing the value to search for.
 * @param c3  c3.intValue() is the index of the panel field you wish to compare to v3.
 * @param v3  v3 is a IDVariant containing the value to search for.

 * @return IDVariant   If successful, the function returns the ActualPosition() of the record retrieved. Otherwise it returns 0.
 **/

	public IDVariant FindRecord(IDVariant c1, IDVariant v1, IDVariant c2, IDVariant v2, IDVariant c3, IDVariant v3) {
		return FindRecord(c1, v1, c2, v2, c3, v3, (IDVariant) null, (IDVariant) null, (IDVariant) null, (IDVariant) null);
	}

	/**
 * Searches for a record that has "c1" equal to v1, "c2" equal to v2, "c3" equal to v3 and "c4" equal to v4,
 * positions into that record (if it exists). If there is no such record the current record is unchanged.
 * The search starts from the first record.

 * @param c1  c1.intValue() is the index of the panel field you wish to compare to v1.
 * @param v1  v1 is a IDVariant containing the value to search for.
 * @param c2  c2.intValue() is the index of the panel field you wish to compare to v2.
 * @param v2  v2 is a IDVariant containing the value to search for.
 * @param c3  c3.intValue() is the index of the panel field you wish to compare to v3.
 * @param v3  v3 is a IDVariant containing the value to search for.
 * @param c4  c4.intValue() is the index of the panel field you wish to compare to v4.
 * @param v4  v4 is a IDVariant containing the value to search for.

 * @return IDVariant   If successful, the function returns the ActualPosition() of the record retrieved. Otherwise it returns 0.
 **/

	public IDVariant FindRecord(IDVariant c1, IDVariant v1, IDVariant c2, IDVariant v2, IDVariant c3, IDVariant v3,
			IDVariant c4, IDVariant v4) {
		return FindRecord(c1, v1, c2, v2, c3, v3, c4, v4, (IDVariant) null, (IDVariant) null);
	}

	/**
 * Searches for a record that has "c1" equal to v1, "c2" equal to v2, "c3" equal to v3, "c4" equal to v4 and "c5" equal
 * to v5, positions into that record (if it exists). If there is no such record the current record is unchanged.
 * The search starts from the first record.

 * @param c1  c1.intValue() is the index of the panel field you wish to compare to v1.
 * @param v1  v1 is a IDVariant containing the value to search for.
 * @param c2  c2.intValue() is the index of the panel field you wish to compare to v2.
 * @param v2  v2 is a IDVariant containing the value to search for.
 * @param c3  c3.intValue() is the index of the panel field you wish to compare to v3.
 * @param v3  v3 is a IDVariant containing the value to search for.
 * @param c4  c4.intValue() is the index of the panel field you wish to compare to v4.
 * @param v4  v4 is a IDVariant containing the value to search for.
 * @param c5  c5.intValue() is the index of the panel field you wish to compare to v5.
 * @param v5  v5 is a IDVariant containing the value to search for.

 * @return IDVariant   If successful, the function returns the ActualPosition() of the record retrieved. Otherwise it returns 0.
 **/

	public IDVariant FindRecord(IDVariant c1, IDVariant v1, IDVariant c2, IDVariant v2, IDVariant c3, IDVariant v3,
			IDVariant c4, IDVariant v4, IDVariant c5, IDVariant v5) {
		// The starting position and row offset are saved because the scan below moves the current
		// record; both are put back before the result is applied.
		int ap = ActualPosition();
		int ar = AttR;
		boolean found = false;
		int i;

		if (IsShowingGrouping())
			set_SelectedRow(0);
		DisableNotification = true;
		DisableLookups = true;
		// c1 must not be null and every index must be a valid Fields index; unlike GetFieldGroup,
		// no range check is made here. Lookups stay off during the scan unless a compared field
		// has IdxPanel > 0.
		if (Fields[c1.intValue()].IdxPanel > 0)
			DisableLookups = false;
		else if (c2 != null && Fields[c2.intValue()].IdxPanel > 0)
			DisableLookups = false;
		else if (c3 != null && Fields[c3.intValue()].IdxPanel > 0)
			DisableLookups = false;
		else if (c4 != null && Fields[c4.intValue()].IdxPanel > 0)
			DisableLookups = false;
		else if (c5 != null && Fields[c5.intValue()].IdxPanel > 0)
			DisableLookups = false;
		// Positions are 1-based. A null cN ends the conditions, so any later pairs are ignored
		// even if they are set (for example, c3 null skips c4 and c5).
		for (i = 1; i <= Queries[0].RecordCount(); i++) {
			set_ActualPosition(i);
			if (Fields[c1.intValue()].bValues(AttR).Value.equals(v1))
				if (c2 == null
						|| Fields[c2.intValue()].bValues(AttR).Value.equals(v2)
								&& (c3 == null
										|| Fields[c3.intValue()].bValues(AttR).Value.equals(v3)
												&& (c4 == null
														|| Fields[c4.intValue()].bValues(AttR).Value.equals(v4)
																&& (c5 == null || Fields[c5.intValue()].bValues(AttR).Value
																		.equals(v5)))))
					found = true;
			if (found)
				break;
		}
		// The panel first moves to ap - ar and then to ap so that the saved offset is used to
		// rebuild the starting position. For example, ap = 25 and ar = 3 gives a move to 22 and
		// then to 25.
		set_ActualPosition(ap - ar);
		Parent.FocusPriority = 0;
		set_ActualPosition(ap);
		if (IsShowingGrouping())
			set_SelectedRow(ar);
		DisableNotification = false;
		DisableLookups = false;
		if (found) {
			Parent.FocusPriority = 0;
			set_ActualPosition(i);
			if (IsShowingGrouping()) {
				set_SelectedRow(0);
				ForceSendPosition = true;
			}
			SetInput();
			return new IDVariant(i);
		}
		// The not-found result is a long zero, while the found result is built from an int.
		return new IDVariant(0l);
	}

	/**
	 * Tells whether the active row must stay fixed while the panel is scrolled. Requires
	 * <code>MainFrm.ParamsObj().PanelFixActiveRowWhenScrolled</code> and is never active for mobile, bootstrap,
	 * ionic or fluid panels.
	 */
	public boolean IsPanelFixActiveRowWhenScrolled() {
		if (!MainFrm.ParamsObj().PanelFixActiveRowWhenScrolled)
			return false;
		if (MainFrm.IsMobile() || MainFrm.IsBootstrap() || MainFrm.IsIonic() || IsFluidPanel())
			return false;
		return true;
	}

	protected void RD3Change(int idx) {
		RD3Change(idx, true);
	}

	// Marks a property as changed; for row count changes the row caches are resized too
	protected void RD3Change(int idx, boolean value) {
		RD3PropChg.set(idx, value);
		RD3Changed = true;
		// The row count has changed, so both caches are resized to the current number of rows.
		// This is 1 when Status() is 1; otherwise it is RecordCount() + NumRows, for example 40
		// records and 10 rows give 50. RD3FormCache is expected to exist whenever RD3ListCache
		// does.
		if ((idx == 2 || idx == 32) && RD3ListCache != null) {
			int nvalues = 1;
			if (Status() != 1)
				nvalues = Queries[0].RecordCount() + NumRows;
			// Shrinking keeps the first nvalues flags. Growing keeps every flag and leaves the new
			// rows unsent.
			if (RD3ListCache.length() > nvalues) {
				BitArray temp = new BitArray(nvalues);
				temp.or(RD3ListCache.get(0, nvalues));
				RD3ListCache = temp;
			}
			if (RD3ListCache.length() < nvalues) {
				BitArray temp = new BitArray(nvalues);
				temp.or(RD3ListCache);
				RD3ListCache = temp;
			}
			if (RD3FormCache.length() > nvalues) {
				BitArray temp = new BitArray(nvalues);
				temp.or(RD3FormCache.get(0, nvalues));
				RD3FormCache = temp;
			}
			if (RD3FormCache.length() < nvalues) {
				BitArray temp = new BitArray(nvalues);
				temp.or(RD3FormCache);
				RD3FormCache = temp;
			}
		}
		// RD3UpdateCount only grows with RecordCount(), never shrinks, and new entries start at
		// zero.
		if (idx == 32 && Queries[0].IDColl != null && MainFrm.ParamsObj().UseRD3) {
			if (RD3UpdateCount == null)
				RD3UpdateCount = new int[Queries[0].RecordCount()];
			else if (RD3UpdateCount.length < Queries[0].RecordCount()) {
				int[] temp = new int[Queries[0].RecordCount()];
				System.arraycopy(RD3UpdateCount, 0, temp, 0, RD3UpdateCount.length);
				RD3UpdateCount = temp;
			}
		}
	}

	@Override
	public String GetRD3Name() {
		return "pan";
	}

	/**
	 * "frame" yields the plain identifier. Any other obj except "toolbar" is appended as ":obj".
	 * For the toolbar, cmd is one command bit, and an unlisted cmd adds no suffix.
	 */
	public String GetRD3Ident(String obj, int cmd) {
		if (obj.equals("frame")) {
			return GetRD3Ident();
		} else {
			String suffix = "";
			if (!obj.equals("toolbar")) {
				suffix = obj;
			} else {
				switch (cmd) {
				case 1:
					suffix = "formlist";
					break;
				case 2:
					suffix = "search";
					break;
				case 4:
					suffix = "find";
					break;
				case 8:
					suffix = "new";
					break;
				case 16:
					suffix = "del";
					break;
				case 32:
					suffix = "cancel";
					break;
				case 64:
					suffix = "refresh";
					break;
				case 128:
					suffix = "save";
					break;
				case 256:
					suffix = "dupl";
					break;
				case 16384:
					suffix = "print";
					break;
				case 32768:
					suffix = "group";
					break;
				case 65536:
					suffix = "attach";
					break;
				case 131072:
					suffix = "csv";
					break;
				case 262144:
					suffix = "custom0";
					break;
				case 524288:
					suffix = "custom1";
					break;
				case 1048576:
					suffix = "custom2";
					break;
				case 2097152:
					suffix = "custom3";
					break;
				case 4194304:
					suffix = "custom4";
					break;
				case 8388608:
					suffix = "custom5";
					break;
				case 16777216:
					suffix = "custom6";
					break;
				case 33554432:
					suffix = "custom7";
					break;
				// custom8 to custom15 use negative values instead of further positive bits.
				case -1:
					suffix = "custom8";
					break;
				case -2:
					suffix = "custom9";
					break;
				case -4:
					suffix = "custom10";
					break;
				case -8:
					suffix = "custom11";
					break;
				case -16:
					suffix = "custom12";
					break;
				case -32:
					suffix = "custom13";
					break;
				case -64:
					suffix = "custom14";
					break;
				case -128:
					suffix = "custom15";
					break;
				case 1073741824:
					suffix = "top";
					break;
				}
			}
			return GetRD3Ident() + (suffix.length() > 0 ? ":" + suffix : "");
		}
	}

	@Override
	protected XMLNode RD3RenderDifferences(XMLNode mynode, XMLNode pnode, boolean fulltree) {
		DTTTrace(MainFrm);
		boolean diff = RD3Changed;
		if (fulltree)
			if (DynamicRows > 0 && (MainFrm.IsMobile() || MainFrm.IsBootstrap() || IsFluidPanel()) && PanelMode == 1
					&& NumRows == 1)
				OriginalListHeight = 0;
		// Row values are sent one row at a time only on partial updates; a full tree sends them
		// through the field rendering below.
		boolean FValues = !fulltree;
		XMLNode retval = super.RD3RenderDifferences(mynode, pnode, fulltree);
		if (mynode == null)
			mynode = retval;
		diff |= retval != null;
		// A node is created here only if the base class returned none but panel properties still
		// need to be written.
		if (mynode == null && RD3Changed) {
			mynode = pnode.AddNewElement("chg");
			mynode.SetAttribute("id", GetRD3Ident());
			retval = mynode;
		}
		if (fulltree || RD3Changed) {
			for (int i = 0; i < RD3PropChg.length(); i++) {
				if (RD3PropChg.get(i) || fulltree)
					SetRD3Property(i, mynode, fulltree);
			}
			RD3Changed = false;
			RD3PropChg.set(0, RD3PropChg.length(), false);
		}
		// Each event or animation attribute is written only when it differs from the initial value
		// of its field, so the client must use the same defaults.
		if (fulltree) {
			if (RowSelectEventDef != 7)
				mynode.SetAttribute("rck", Integer.toString(RowSelectEventDef));
			if (ScrollEventDef != 7)
				mynode.SetAttribute("sck", Integer.toString(ScrollEventDef));
			if (ToolbarEventDef != 7)
				mynode.SetAttribute("tck", Integer.toString(ToolbarEventDef));
			if (PageClickEventDef != 7)
				mynode.SetAttribute("pck", Integer.toString(PageClickEventDef));
			if (FocusEventDef != 1)
				mynode.SetAttribute("fed", Integer.toString(FocusEventDef));
			if (MouseOverEventDef != 1)
				mynode.SetAttribute("moe", Integer.toString(MouseOverEventDef));
			if (TextSelectionEventDef != 3)
				mynode.SetAttribute("tsk", Integer.toString(TextSelectionEventDef));
			int multiSel = MultiSelEventDef;
			// Bit 0x4 carries the active multiple selection. For example, 3 | 4 = 7 differs from
			// the default and is sent.
			if (iActiveMultipleSel)
				multiSel |= 0x4;
			if (multiSel != 3)
				mynode.SetAttribute("mse", Integer.toString(multiSel));
			if (ChangeLayoutAnimationDef != null)
				mynode.SetAttribute("cla", ChangeLayoutAnimationDef);
			if (QBETipAnimationDef != null)
				mynode.SetAttribute("qta", QBETipAnimationDef);
			// rvf is written only when true, and ssc and amp only when false, so they always carry
			// "1", "0" and "0".
			if (ResOnlyVisFlds)
				mynode.SetAttribute("rvf", ResOnlyVisFlds ? "1" : "0");
			if (MainFrm.RD3CanOWA && !IsIMDB() && Queries[0].MstTableName != null)
				mynode.SetAttribute("dsn", (IsDO() ? "DO" : "DB") + ":" + Queries[0].MstTableName);
			if ((Flags & 0x10000) > 0)
				mynode.SetAttribute("qbf", "1");
			if (Queries[0].IsDO)
				mynode.SetAttribute("ido", "1");
			if (!iSearchInContent)
				mynode.SetAttribute("ssc", iSearchInContent ? "1" : "0");
			if (!AllowMasterPanelNav)
				mynode.SetAttribute("amp", AllowMasterPanelNav ? "1" : "0");
		}
		int np, nr;
		// range of rows currently shown
		np = Queries[0].GetAttRecNumber() - 1;
		nr = NumRows;
		if (Status() == 1) {
			np = 0;
			nr = 1;
			if (RD3ListCache.length() == 0)
				nr = 0;
		}
		if (FValues) {
			boolean inv;
			inv = false;
			// inv becomes true when any shown row has not been sent yet in the current mode; a
			// negative np skips the check.
			for (int i = 0; i < nr && np >= 0 && !inv; i++) {
				if (PanelMode == 0)
					inv |= !RD3ListCache.get(np + i);
				else
					inv |= !RD3FormCache.get(np + i);
			}
			if (inv) {
				if (mynode == null) {
					mynode = pnode.AddNewElement("chg");
					mynode.SetAttribute("id", GetRD3Ident());
					retval = mynode;
				}
				for (int i = 0; i < Fields.length; i++) {
					PField f = Fields[i];
					if (PanelMode == 0) {
						// In list mode field 0 is always sent, even without the 0x20000 list flag.
						boolean flForce = (i == 0 && (f.Flags & 0x20000) == 0);
						if (flForce || (f.Flags & 0x20000) != 0 && f.IdxPanel >= 0) {
							XMLNode fn = mynode.AddNewElement("fvl");
							fn.SetAttribute("id", f.GetRD3Ident());
							for (int j = 0; j < nr; j++) {
								if (!RD3ListCache.get(np + j)) {
									boolean oldRS = false;
									if (flForce)
										oldRS = f.Values[j].GetRD3Changed(8);
									boolean oldVS = f.Values[j].GetRD3Changed(9);
									f.Values[j].RD3RenderDifferences(fn, true);
									if (flForce)
										f.Values[j].RD3Change(8, oldRS);
									if (oldVS)
										f.Values[j].RD3Change(9);
								}
							}
						}
					} else if ((f.Flags & 0x40000) != 0 && f.IdxPanel >= 0 && !RD3FormCache.get(np)) {
						XMLNode fn = mynode.AddNewElement("fvl");
						fn.SetAttribute("id", f.GetRD3Ident());
						boolean oldVS = f.Values[0].GetRD3Changed(9);
						f.Values[0].RD3RenderDifferences(fn, true);
						if (oldVS)
							f.Values[0].RD3Change(9);
					}
				}
				if (Queries[0].IsDO && EnableMultipleSel()) {
					if (Queries[0].IDColl != null)
						Queries[0].IDColl.set_UIMode(true);
					for (int j = 0; j < nr; j++) {
						if (!RD3ListCache.get(np + j)) {
							IDDocument d = GetDocument(j);
							if (d != null && (Flags & 0x80000) != 0) {
								RD3Event ev = MainFrm.RD3AddEvent("mulsel", GetRD3Ident());
								// Row numbers sent to the client are 1-based.
								ev.SetAttribute("row", Integer.toString(np + j + 1));
								ev.SetAttribute("value", d.Selected() ? "1" : "0"); // selected document
							}
						}
					}
					if (Queries[0].IDColl != null)
						Queries[0].IDColl.set_UIMode(false);
				}
			}
		}
		XMLNode pn;
		pn = fulltree ? mynode : pnode;
		if (fulltree && Queries[0].IDColl != null)
			Queries[0].IDColl.set_UIMode(true);
		// When there are more records than rows, the dynamic row count is raised and the list is
		// scrolled back to the top.
		if (MainFrm.RD3EnableOWA && Queries[0].RecordCount() > NumRows) {
			SetDynRows(1000, false);
			UpdateDynRows(Queries[0].RecordCount());
			ScrollRecTo(0, MainFrm);
		}
		int i;
		boolean flUpdRowSel = false;
		// flUpdRowSel is true if any row is selected; it is passed to field 0 only.
		for (i = 0; i < RDRowSel.length && !flUpdRowSel; i++)
			flUpdRowSel |= RDRowSel[i];
		for (i = 0; i < Fields.length; i++) {
			// Field 0 is always rendered. In list mode the other fields need 0x20000 and in form
			// mode they need 0x40000; any other field is rendered only in a full tree.
			if (PanelMode == 0 && (Fields[i].Flags & 0x20000) != 0 || i == 0) {
				diff |= Fields[i].RD3RenderDifference(pn, fulltree, flUpdRowSel && i == 0);
			} else if (PanelMode == 1 && (Fields[i].Flags & 0x40000) != 0)
				diff |= Fields[i].RD3RenderDifference(pn, fulltree, flUpdRowSel && i == 0);
			else if (fulltree)
				diff |= Fields[i].RD3RenderDifference(pn, fulltree, flUpdRowSel && i == 0);
		}
		if (fulltree && Queries[0].IDColl != null)
			Queries[0].IDColl.set_UIMode(false);
		for (i = 0; i < Pages.length; i++)
			diff |= Pages[i].RD3RenderDifference(pn, fulltree);
		for (i = 0; i < Groups.length; i++)
			diff |= Groups[i].RD3RenderDifference(pn, fulltree);
		// mark the shown rows as already sent
		if (diff && RD3ListCache != null) {
			for (int r = 0; r < nr && np >= 0; r++) {
				if (PanelMode == 1)
					RD3FormCache.set(np + r, true);
				else
					RD3ListCache.set(np + r, true);
			}
		}
		if ((RD3Sendmulti || (fulltree && !Queries[0].IsDO && iStatus != 1)) && EnableMultipleSel()
				&& (Flags & 0x80000) != 0)
			RD3SendMultiselection();
		FinalUpdate = false;
		// null tells the caller that nothing changed.
		return diff ? retval : null;
	}

  /**
   * Writes one property, chosen by idx, as an attribute on t. When nodef is true, a value equal to
   * its default is left out. For most cases that default is the value tested in the skip
   * condition.
   */
  private void SetRD3Property(int idx, XMLNode t, boolean nodef)
  {
   switch (idx) {

      case 0:
        if (PanelMode==0 && nodef) break;
        t.SetAttribute("mod",Integer.toString(PanelMode));
        break;

      case 1:
        t.SetAttribute("sta",Integer.toString(iStatus));
        if (Queries[0]!=null && Queries[0].IsDO) {
          boolean isdomod=false;
          boolean cansave=true;
          if (Queries[0].IDColl!=null)     isdomod=Queries[0].IDColl.IsModified();
          else {
            IDDocument Doc=GetDocument();
            if (Doc!=null) isdomod=Doc.IsModified();
          }
          // cansave is only asked for when the document is modified. An unmodified document always
          // counts as savable.
          if (isdomod) cansave=CanSaveMasterDoc();
          if (!nodef || isdomod) t.SetAttribute("dom",(isdomod ? "1":"0"));
          // csa is written only when nodef is false or saving is not allowed.
          if (nodef && cansave) break;
          t.SetAttribute("csa",(cansave ? "1":"0"));
        }
        break;

      case 2: {
        int numR=NumRows;
        if (MainFrm.IsMobile() && IsShowingGrouping()) {
          if (Queries[0].RecordCount()==NumRows) {
            int numLabels = GroupRoot.getLabelNumber();
            numR+=numLabels;
          }
        }
        t.SetAttribute("num",Integer.toString(numR));
        break;
      }

      case 3:
        // A MaxHRow of 0 is sent as 20.
        t.SetAttribute("mhr",Integer.toString(MaxHRow!=0 ? MaxHRow:20));
        break;

      case 4:
        if (PanelPage==0 && nodef) break;
        t.SetAttribute("pag",Integer.toString(PanelPage));
        break;

      case 5:
        t.SetAttribute("hds",Integer.toString(HeaderSize));
        break;

      case 6:
        if (ShowRowSelector && nodef) break;
        t.SetAttribute("srs", (ShowRowSelector ? "1":"0"));
        break;

      case 7:
        if (!ShowMultipleSel(false) && nodef) break;
        t.SetAttribute("sms", (ShowMultipleSel(false) ? "1":"0"));
        break;

      case 8:
        if (EnableMultipleSel() && nodef) break;
        t.SetAttribute("ems",(EnableMultipleSel() ? "1":"0"));
        break;

      case 9:
        if (DynamicRows==0 && nodef) break;
        t.SetAttribute("dyr",Integer.toString(DynamicRows));
        break;

      case 10:
        if (!DynamicHeight && nodef) break;
        t.SetAttribute("dyh",(DynamicHeight ? "1":"0"));
        break;

      case 11:
        if ((Flags & 0x20000)!=0 && nodef) break;
        t.SetAttribute("hsc",((Flags & 0x20000)!=0 ? "1":"0"));
        break;

      case 12:
        if ((Flags & 0x80000)!=0 && nodef) break;
        t.SetAttribute("hli",((Flags & 0x80000)!=0 ? "1":"0"));
        break;

      case 13:
        if ((Flags & 0x40000)!=0 && nodef) break;
        t.SetAttribute("hfo",((Flags & 0x40000)!=0 ? "1":"0"));
        break;

      case 14:
        if ((Flags & 0x200000)!=0 && nodef) break;
        t.SetAttribute("upd",((Flags & 0x200000)!=0 ? "1":"0"));
        break;

      case 15:
        if ((Flags & 0x400000)!=0 && nodef) break;
        t.SetAttribute("del",((Flags & 0x400000)!=0 ? "1":"0"));
        break;

      case 16:
        if ((Flags & 0x800000)!=0 && nodef) break;
        t.SetAttribute("ins",((Flags & 0x800000)!=0 ? "1":"0"));
        break;

      case 17:
        if ((Flags & 0x1000000)!=0 && nodef) break;
        t.SetAttribute("sea",((Flags & 0x1000000)!=0 ? "1":"0"));
        break;

      case 18:
        if ((Flags & 0x2000)!=0 && nodef) break;
        t.SetAttribute("sor",((Flags & 0x2000)!=0 ? "1":"0"));
        break;

      case 19:
        if (ListLeft==0 && nodef) break;
        t.SetAttribute("lle",Integer.toString(ListLeft));
        break;

      case 20:
        if (ListTop==0 && nodef) break;
        t.SetAttribute("lto",Integer.toString(ListTop));
        break;

      case 21:
        t.SetAttribute("lwi",Integer.toString(ListWidth));
        break;

      case 22: {
        int lhe=ListHeight;
        if(IsFluidPanel() && DesignListHeight!=-100)
          lhe=DesignListHeight;

        if (MainFrm.IsMobile() && IsShowingGrouping()) {
          if (Queries[0].RecordCount() == NumRows) {
            int numLabels = GroupRoot.getLabelNumber();
            lhe += numLabels*MaxHRow;
          }
        }
        t.SetAttribute("lhe",Integer.toString(lhe));
        break;
      }
      case 23:
        // While grouping is shown, the active row is not sent unless positions are sent or forced.
        // Otherwise it is written when nonzero, or always when nodef is false.
        if (!(IsShowingGrouping() && !SendPositions && !ForceSendPosition) && (AttR!=0 || !nodef)) {
          t.SetAttribute("atr",Integer.toString(AttR));
          if (ForceSendPosition) t.SetAttribute("ftr", "1");
        }
        break;

      case 24:
        if (VListResizeMode==3 && nodef) break;
        t.SetAttribute("vre",Integer.toString(VListResizeMode));
        break;

      case 25:
        if (HListResizeMode==3 && nodef) break;
        t.SetAttribute("hre",Integer.toString(HListResizeMode));
        break;

      case 26:
        t.SetAttribute("sty",Integer.toString(MainFrm.VisualStyleList.GetTrueIdx(iVisualStyle)));
        break;

      case 27:
        if (FixedCols()==0 && nodef) break;
        t.SetAttribute("fix",Integer.toString(FixedCols()));
        break;

      case 28:
        if (QBETip.length()==0 && nodef) break;
        t.SetAttribute("qtp",QBETip);
        break;

      case 29:
        if (ShowToolbar && nodef) break;
        t.SetAttribute("stb",(ShowToolbar ? "1":"0"));
        break;

      case 30:
        if (ShowStatusbar && nodef) break;
        t.SetAttribute("ssb",(ShowStatusbar ? "1":"0"));
        break;

      case 31: {
        if (!(IsShowingGrouping() && !SendPositions && !ForceSendPosition)) {
          int p=Queries[0].GetAttRecNumber();
          // A position of 0, or status 1, is reported as 1. Since 1 is the default, it is then
          // left out under nodef.
          if (p==0 || Status()==1) p=1;
          if (p!=1 || !nodef) t.SetAttribute("acp",Integer.toString(p));
        }
        break;
      }

      case 32:
        if (Queries[0].RecordCount()!=-1 || !nodef) {
          t.SetAttribute("tot",Integer.toString(Queries[0].RecordCount()));
          if (Queries[0].IDColl!=null) t.SetAttribute("mor",(Queries[0].IDColl.HasMoreElements ? "1":"0"));
        }
        break;

      case 33:
        {
          int ec=EnabledCommands;
          if (IsDO()) {
            IDDocument Doc=GetDocument();
            DOMDObj MD=(Doc!=null ? Doc.GetMD():null);
            // Clears 0x40 when the query is not the master DO. Clears 0x10000 unless there is a
            // document whose MD has a service bit in 0xfc and which is not inserted. MD is read
            // only after Doc is known to be non-null.
            if (!Queries[0].IsMasterDO) ec&=~0x40;
            if (Doc==null || (MD.Services & 0xfc)==0 || Doc.Inserted())
              ec&=~0x10000;
          } else
            ec&=~0x10000;
          // -1 is the default here, so a mask with no bits cleared is omitted under nodef.
          if (ec!=-1 || !nodef) t.SetAttribute("enc",Integer.toString(ec));
          break;
        }

      case 34:
        if (MyBook!=null || !nodef) t.SetAttribute("bok",(MyBook!=null ? "1":"0"));
        break;

      case 35: {
        boolean mst=(Queries[0]!=null && Queries[0].IsDO & Queries[0].IsMasterDO);
        if (mst || !nodef) t.SetAttribute("mst",(mst ? "1":"0"));
        break;
      }

      case 36: {
        boolean b=IsAdvTabOrderEnabled();
        if (b || !nodef) t.SetAttribute("ata",(b ? "1":"0"));
        break;
      }

      case 37: {
        boolean b=ActivateRightClick;
        if (b || !nodef) t.SetAttribute("arc",(b ? "1":"0"));
        break;
      }

      case 38: {
        boolean b=ShowInfoMessages;
        if (b || !nodef) t.SetAttribute("inf",(b ? "1":"0"));
        break;
      }

      case 39: {
        boolean flSingleDoc=IsDO() && Queries[0].IsMasterDO && Queries[0].IDColl==null;
        if (flSingleDoc || !nodef) t.SetAttribute("sdo",(flSingleDoc ? "1":"0"));
        break;
      }

      case 40:
        if (ConfirmDelete && nodef) break;
        t.SetAttribute("cde",(ConfirmDelete ? "1":"0"));
        break;

      case 41:
        t.SetAttribute("cbk",Integer.toString(BlockingCommands));
        break;

      case 42:
        if (!ReorderColumn && nodef) break;
        t.SetAttribute("rcl",(ReorderColumn ? "1":"0"));
        break;

      case 43:
        if (!ResizeColumn && nodef) break;
        t.SetAttribute("rsc",(ResizeColumn ? "1":"0"));
        break;

      case 44:
        // The group tree is serialized only when grouping is enabled and shown
        if (GroupingEnabled() && ShowGroups()) {
          if (GroupRoot!=null)  GroupRoot.RD3RenderDifference(t);
        }
        break;

      case 45:
        if (!GroupingEnabled() && nodef) break;
        t.SetAttribute("grn", (GroupingEnabled() ? "1":"0"));
        break;

      case 46:
        if (!ShowGroups() && nodef) break;
        t.SetAttribute("sgr", (ShowGroups() ? "1":"0"));
        break;

      case 47:
        if (HighlightDelete && nodef) break;
        t.SetAttribute("hde",(HighlightDelete ? "1":"0"));
        break;

      case 48:
        if (!SelectAllOnlyVisible() && nodef) break;
        t.SetAttribute("sov",(SelectAllOnlyVisible() ? "1":"0"));
        break;

      case 49:
        if (!TooltipOnEachRow && nodef) break;
        t.SetAttribute("tor",(TooltipOnEachRow ? "1":"0"));
        break;

      case 50:
        if (!EnableInsertWhenLocked() && nodef) break;
        t.SetAttribute("eil",(EnableInsertWhenLocked() ? "1":"0"));
        break;

      case 51:
        if (Queries[0].DocTempl==null && nodef) break;
        t.SetAttribute("hdt",(Queries[0].DocTempl!=null ? "1":"0"));
        break;

      case 52:
        if (iVisualFlags==0 && nodef) break;
        t.SetAttribute("vfl",Integer.toString(iVisualFlags));
        break;

      case 53:
        if (LoadingPolicy()==1 && nodef) break;
        t.SetAttribute("lpl",Integer.toString(LoadingPolicy()));
        break;

      case 54:
        if (PullToRefresh() && nodef) break;
        t.SetAttribute("pre",(PullToRefresh() ? "1":"0"));
        break;

      case 55: {
        int ec=ExtendedEnabledCommands;
        if (ec!=-1 || !nodef) t.SetAttribute("eec",Integer.toString(ec));
        break;
      }

      case 56:
        if (!UseListQBEEnabled() && nodef) break;
        t.SetAttribute("lqb", Integer.toString(iUseListQBE));
        break;

      case 57:
        if (!FluidPanel && nodef) break;
        t.SetAttribute("pfp",(FluidPanel ? "1":"0"));
        break;
    }
  }

  public void ResetRD3Cache()
  {
    MainFrm.RD3AddEvent("rcache",GetRD3Ident());

    if (Status()==1) {
      RD3ListCache=new BitArray(1);
      RD3FormCache=new BitArray(1);
    } else {
      // The caches are sized for the loaded records plus one page of rows. In status 1 they hold a
      // single entry.
      RD3ListCache=new BitArray(Queries[0].RecordCount()+NumRows);
      RD3FormCache=new BitArray(Queries[0].RecordCount()+NumRows);
    }

    // Per-record update counts exist only for collection-backed queries with RD3 in use. Otherwise
    // the array keeps its earlier value.
    if (Queries[0].IDColl!=null && MainFrm.ParamsObj().UseRD3)
      RD3UpdateCount=new int[Queries[0].RecordCount()];

    RD3Change(32); // change speciale: dopo aver messo a false la cache
  }

  public void ClearRD3Cache()
  { ResetRD3Cache(); }

  /**
   * Clears from the 1-based row from through the end of the list cache.
   */
  public void ClearRD3Cache(int from)
  { ClearRD3Cache(from,RD3ListCache.length()); }

  public void ClearRD3Cache(int from, int to)
  {
    // from is 1-based and to is inclusive. For example, from=3, to=5 clears indices 2, 3 and 4.
    for (int i=from-1; i<to; i++) {
      RD3ListCache.set(i,false);
      RD3FormCache.set(i,false);
    }

    RD3Event Ev=MainFrm.RD3AddEvent("rcache",GetRD3Ident());
    Ev.SetAttribute("from",Integer.toString(from));
    Ev.SetAttribute("to",Integer.toString(to));

    if (RD3UpdateCount!=null) {
      // The update counts may be shorter than the caches, so to is clamped before they are reset.
      if (to>RD3UpdateCount.length) to=RD3UpdateCount.length;
      for (int i=from-1; i<to; i++) RD3UpdateCount[i]=0;
    }
  }

  // Eventi

  protected void RD3Scroll(int ap)
  {
    // Moves the panel so that ap is the first shown record, then reports the new active row and
    // position. If the panel is near the end of what is loaded, more rows are fetched.
    int ar=AttR;
    if (PanelCommand(1073741824,4,true)) {

      // DisableChangeRow is held for the whole scroll. It is cleared only on the fixed-active-row
      // path below.
      if (PanelMode==0 && IsPanelFixActiveRowWhenScrolled())
        DisableChangeRow = true;

      int oldAP=Queries[0].ActualPosition;

      ScrollRecTo(ap,MainFrm);

      int newAP=Queries[0].ActualPosition;

      if (PanelMode==0 && IsPanelFixActiveRowWhenScrolled()) {
        // Shifts AttR against the scroll so the same record stays active. For example, AttR 7 with
        // a scroll from 10 to 15 becomes 2.
        AttR-=newAP-oldAP;
        RD3Change(23,false);
        // The record is updated only when it is still on the page and the position really moved.
        if(AttR>=0 && AttR<NumRows && newAP!=oldAP)
          Queries[0].UpdateIMDB(AttR,true, true,true);

        DisableChangeRow = false;
      }
    }
    if (AttR==ar) RD3Change(23,false);
    // The one-argument form is used when the position reached differs from the one requested.
    if (Queries[0].ActualPosition!=ap) RD3Change(31); else RD3Change(31,false);

    // Input is set only when the panel has no focus and the active row is visible.
    if (!HasFocus() && AttR>=0 && AttR<NumRows) {
      SetInput();
    }
    // Near the end of the loaded rows: fetch more
    if (Queries[0].ActualPosition+NumRows>=Queries[0].RecordCount()) LoadMoreRows();
  }

  /**
   * Handles a row selection: it selects the row and records the test and help items. When the
   * parent is a lookup that closes on selection, it then unloads the form.
   */
  protected void RD3RowSel(int row,int absrow)
  {
    // Called before the selection is applied.
    RD3EndRequest();

    set_SelectedRow(row);

    if (IsShowingGrouping() && GroupRoot!=null) {
      // With grouping, absrow-row gives the first row of the page. If that is not positive, the
      // page starts at 1 and AttR takes the offset. For example, row 5 and absrow 3 give AttR 2.
      int pos=absrow-row;
      if (pos<=0) {
        AttR=(row+pos)-1;
        pos=1;
      }

      set_ActualPosition(pos); //Actual position is the number of the current page's first row
      RD3Change(31,false);
      RD3Change(23,false);
    }

    // DTT
    boolean IsLookup=false;
    if (Parent!=null && Parent.OpenAs!=0 && Parent.CloseOnSelection) {
      MainFrm.DTTObj.SetRequestName("Lookup Selection","Lookup "+GetDTTCaption()+" closed",50);
      MainFrm.DTTObj.AddTestItem(iGuid,35,"Lookup "+GetDTTCaption()+" selection","",row);
      MainFrm.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(row+1)+" nel pannello "+GetDTTCaption());
      IsLookup=true;
    } // Lookup

    if (!IsLookup) {
      MainFrm.DTTObj.SetRequestName("Row Selection","Panel"+GetDTTCaption()+" SelRow",50);
      MainFrm.DTTObj.AddTestItem(iGuid,30,"Panel "+GetDTTCaption()+" row selected","",AttR);
      MainFrm.DTTObj.AddHelpItem(0,0,0,0,"Seleziona la riga "+(AttR+1)+" del pannello "+GetDTTCaption());
    }

    AcknowledgeWarnings();
    FireOnSelectingRow();

    // The form is unloaded only after FireOnSelectingRow, so the handler still runs while the form
    // is loaded.
    if (Parent!=null && Parent.OpenAs!=0 && Parent.CloseOnSelection)
      MainFrm.UnloadForm(Parent.FormIdx,true);
  }

  /**
   * Sets the multi-selection of one row to check. It returns true only when the state actually
   * changed, and in that case also marks RD3ChangeSel.
   */
  protected boolean RD3MultiSel(int row,boolean check)
  {
    boolean ris=false;
    // With grouping shown, row is used as it stands. Otherwise it is offset by the active record
    // number.
    if (IsShowingGrouping()) {
      if(IsRowSelected((row))!=check) {
        RD3ChangeSel=true;
        ris=true;
        SetRowSelected(check,(row));
        MainFrm.DTTObj.SetRequestName("Row Multi-Selection","Panel "+GetDTTCaption()+" row multi-selection",30);
        MainFrm.DTTObj.AddTestItem(iGuid,30,"Panel "+GetDTTCaption()+" "+row+" record selected","",row);
        MainFrm.DTTObj.AddHelpItem(0,0,0,0,(check ? "Seleziona":"Deseleziona")+" la riga "+(row)+" del pannello "+GetDTTCaption()+" usando il check accanto alla riga stessa");
      }
      return ris;
    }

    if(IsRowSelected((Queries[0].GetAttRecNumber()+row))!=check) {
      RD3ChangeSel=true;
      ris=true;
      SetRowSelected(check,(Queries[0].GetAttRecNumber()+row));
      MainFrm.DTTObj.SetRequestName("Row Multi-Selection","Panel "+GetDTTCaption()+" row multi-selection",30);
      MainFrm.DTTObj.AddTestItem(iGuid,30,"Panel "+GetDTTCaption()+" "+(row+1)+" row selected","",row);
      MainFrm.DTTObj.AddHelpItem(0,0,0,0,(check ? "Seleziona":"Deseleziona")+" la riga "+(row+1)+" del pannello "+GetDTTCaption()+" usando il check accanto alla riga stessa");
    }

    return ris;
  }

    // Esegue il comando della toolbar del pannello indicato per nome
    protected void RD3PanelCommand(String cmd) {
    	// The current request is ended before any command is handled, so an unknown command does
    	// nothing else.
    	this.RD3EndRequest();
	   	    
    	if (cmd.equals("lock")) {
       	    // The lock state is changed only when iStatus is 1 or 2. The redraw check below runs
       	    // in any status.
       	    if (this.iStatus == 2 || this.iStatus == 1)
       	    {
				MainFrm.DTTObj.SetRequestName("Lock Panel", "Panel " + this.GetDTTCaption() + ": locked", 50);
				MainFrm.DTTObj.AddTestItem(this.iGuid, 31, "Panel " + this.GetDTTCaption() + " locked", "", "lock");
				MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Blocca il pannello "+this.GetDTTCaption());
				
				this.set_Locked(true);
				this.set_RD(true);
				this.RD3FrameChange(4, false);
       	    }
     
       	    // With bit 0x0001 of ToolbarEventDef set, frame part 4 is changed again only if the
       	    // panel is still unlocked after the command. With the bit clear, it is changed only if
       	    // the panel is locked.
       	    if ((this.ToolbarEventDef & 0x0001) > 0) {
       	    	if (this.Locked() == false)
	     	        this.RD3FrameChange(4);
     	    }
     	    else {
      			if (this.Locked() == true) 
	      			this.RD3FrameChange(4);
     	    }     	    
     	} 

    	else if (cmd.equals("unlock")) {
       	    if (this.iStatus == 2 || this.iStatus == 1)
       	    {
				MainFrm.DTTObj.SetRequestName("Unlock Panel", "Panel " + this.GetDTTCaption() + ": unlocked", 50);
				MainFrm.DTTObj.AddTestItem(this.iGuid, 31, "Panel " + this.GetDTTCaption() + " unlocked", "", "lock");
				MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Sblocca il pannello "+this.GetDTTCaption());
				
				this.set_Locked(false);
				this.set_RD(true);
				this.RD3FrameChange(4, false);
       	    }
     
       	    // This mirrors the lock case. With bit 0x0001 set, frame part 4 is changed only if the
       	    // panel is still locked. With the bit clear, it is changed only if the panel is
       	    // unlocked.
       	    if ((this.ToolbarEventDef & 0x0001) > 0) {
       	    	if (this.Locked() == true)
	     	        this.RD3FrameChange(4);
     	    }
     	    else {
      			if (this.Locked() == false) 
	      			this.RD3FrameChange(4);
     	    }
     	} 

         else if (cmd.equals("top")) {
			MainFrm.DTTObj.SetRequestName("Go Top", "Panel " + this.GetDTTCaption() + ": go to top", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "top");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone TOP nella toolbar del pannello "+this.GetDTTCaption());
			
          	// The first argument 0x40000000 selects navigation. The second picks the target: 0 for
          	// top, 3 for previous, 2 for next, 1 for bottom.
          	this.PanelCommand(0x40000000, 0, true);
     	} 

         else if (cmd.equals("prev")) {
        	// This is the position expected after moving back one page. For example, position 21
        	// with NumRows 10 gives 12. When the move lands exactly there with the default toolbar
        	// setting and Status() 2, only parts 31 and 23 are redrawn.
        	int newr = this.ActualPosition()-this.NumRows+1;
  			MainFrm.DTTObj.SetRequestName("Previous Page", "Panel " + this.GetDTTCaption() + ": previous page", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "prev");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone PREVIOUS nella toolbar del pannello "+this.GetDTTCaption());
			
          	this.PanelCommand(0x40000000, 3, true);
    		if ((this.ToolbarEventDef == 7) && (this.ActualPosition() == newr) &&
    				(this.Status() == 2)) {
	        	this.RD3Change(31, false);
	        	this.RD3Change(23, false);
	        }
     	}

    	else if (cmd.equals("next")) {
        	// This is the position expected after moving forward one page. For example, position
        	// 21 with NumRows 10 gives 30.
        	int newr = this.ActualPosition()+this.NumRows-1;
    		MainFrm.DTTObj.SetRequestName("Next Page", "Panel " + this.GetDTTCaption() + ": next page", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "next");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone NEXT nella toolbar del pannello "+this.GetDTTCaption());
			        	
      		this.PanelCommand(0x40000000, 2, true);
			if ((this.ToolbarEventDef == 7) && (this.ActualPosition() == newr) &&
					(this.Status() == 2)) {
	        	this.RD3Change(31, false);
	        	this.RD3Change(23, false);
	        }
    	}

    	else if (cmd.equals("bottom")) {
    		MainFrm.DTTObj.SetRequestName("Go Bottom", "Panel " + this.GetDTTCaption() + ": go to bottom", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "bottom");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone BOTTOM nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x40000000, 1, true);
      	}

    	else if (cmd.equals("search")) {
    		MainFrm.DTTObj.SetRequestName("Search Data", "Panel " + this.GetDTTCaption() + ": search data", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "search");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone SEARCH nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00000002, 0, true);
    	}

        else if (cmd.equals("find")) {
    		MainFrm.DTTObj.SetRequestName("Find Data", "Panel " + this.GetDTTCaption() + ": find data", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "find");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone FIND nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00000004, 0, true);
       	}

    	else if (cmd.equals("list")) {
    		// The mode must be read before PanelCommand toggles it. It is compared afterwards to
    		// tell whether the switch really happened. The texts below also use the mode before
    		// the switch: 0 shows as LIST and any other value, including -1, as FORM.
    		int oldmode = this.PanelMode;
    		MainFrm.DTTObj.SetRequestName("Change panel mode",
    				"Panel " + this.GetDTTCaption() + ": mode change from " + (this.PanelMode == 0 ? "LIST" : "FORM") + " to " +
    				(this.PanelMode == 0 ? "FORM" : "LIST"), 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "list");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone FORM-LIST nella toolbar del pannello "+this.GetDTTCaption()+
					" (il pannello cambia stato in "+(this.PanelMode == 0 ? "FORM" : "LIST")+")");
			
      		this.PanelCommand(0x00000001, 0, true);
      		
      		if (this.ToolbarEventDef == 7) {
	        	// If the mode did not change, RD3Change(0) is called. If it did change,
	        	// RD3Change(2, false) is called only when the panel has no dynamic rows.
	        	if (this.PanelMode == oldmode)
	        		this.RD3Change(0);
	        	else if (this.DynamicRows == 0)
	        		this.RD3Change(2, false);
	        }
      	}

    	else if (cmd.equals("cancel")) {
			MainFrm.DTTObj.SetRequestName("Cancel Update", "Panel " + this.GetDTTCaption() + ": undo changes", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "cancel");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone UNDO nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00000020, 0, true);
      	}

    	else if (cmd.equals("refresh")) {
    		MainFrm.DTTObj.SetRequestName("Refresh Query", "Panel " + this.GetDTTCaption() + ": refresh query", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "refresh");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone REFRESH nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00000040, 0, true);
      	}

    	else if (cmd.equals("csv")) {
    		MainFrm.DTTObj.SetRequestName("Export Data", "Panel " + this.GetDTTCaption() + ": export", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "csv");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone EXCEL nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00020000, 0, true);
      	}

        else if (cmd.equals("save")) {
  			MainFrm.DTTObj.SetRequestName("Update Data", "Panel " + this.GetDTTCaption() + ": update data", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "save");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone UPDATE nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00000080, 0, true);
      	}

        else if (cmd.equals("delete")) {
    		MainFrm.DTTObj.SetRequestName("Delete Record", "Panel " + this.GetDTTCaption() + ": delete record", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "delete");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone DELETE nella toolbar del pannello "+this.GetDTTCaption());
			
	   		this.PanelCommand(0x00000010, 0, true);
      	}

        else if (cmd.equals("insert")) {
        	MainFrm.DTTObj.SetRequestName("Insert Row", "Panel " + this.GetDTTCaption() + ": go to new row", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "insert");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone NEW nella toolbar del pannello "+this.GetDTTCaption());
			
    		Boolean ok = this.PanelCommand(0x00000008, 0, true);
   			// This runs only when the insert returned false while the panel is locked but allows
   			// inserts when locked. In that case frame part 4 is changed.
   			if (this.Locked() && this.EnableInsertWhenLocked() && ok == false) {
	        	this.RD3FrameChange(4);
    		}
      	}

        else if (cmd.equals("dupl")) {
        	MainFrm.DTTObj.SetRequestName("Duplicate Row", "Panel " + this.GetDTTCaption() + ": duplicate record", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "dupl");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone DUPLICATE nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00000100, 0, true);
      	}

        else if (cmd.equals("print")) {
        	MainFrm.DTTObj.SetRequestName("Print Data", "Panel " + this.GetDTTCaption() + ": print", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "print");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone PRINT nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00004000, 0, true);
      	}

        else if (cmd.equals("group")) {
        	MainFrm.DTTObj.SetRequestName("Grouping", "Panel " + this.GetDTTCaption() + ": Handle Grouping", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "grouping");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone RAGGRUPPA nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00008000, 0, true);
      	}

        else if (cmd.equals("attach")) {
    		MainFrm.DTTObj.SetRequestName("Open Attachment Form", "Panel " + this.GetDTTCaption() + ": Open Attachment", 50);
			MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "att");
			MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone GRAFFETTA nella toolbar del pannello "+this.GetDTTCaption());
			
      		this.PanelCommand(0x00010000, 0, true);
      	}

    	else if (cmd.startsWith("delblob")) {
    		String imal;
    		int i = 0;
    		imal=MainFrm.ParamsObj().HtmlConstraints == 1 ? "class=abm" : "align=absmiddle";
    		// "delblob3" targets field 3. A non-numeric suffix makes parseInt throw, and an index
    		// outside Fields returns with nothing changed.
    		i = Integer.parseInt(cmd.substring(7));
    		if (i < 0 || i >= this.Fields.length)
    			return;
    		
			// The panel is flagged before the blob is deleted.
			this.set_RD(true);
			MainFrm.DTTObj.SetRequestName("Delete Blob", "Panel " + this.GetDTTCaption() + ": delete Blob", 50);
			this.Fields[i].DeleteBlob(MainFrm);
     		this.SetInfoMessage(MainFrm.RTCObj.GetConst("C2AC5078-2E12-4B35-AFCA-611D9EA24BB7",
     				"Il documento è stato cancellato."));
      	}

    	else if (cmd.startsWith("upload")) {
    		String imal;
    		int i = 0;
    		// The icon attribute depends on HtmlConstraints: 1 gives "class=abm", any other value
    		// gives "align=absmiddle".
    		imal=MainFrm.ParamsObj().HtmlConstraints == 1 ? "class=abm" : "align=absmiddle";
    		// "upload2" targets field 2, with the same parsing and range rules as delblob.
    		i = Integer.parseInt(cmd.substring(6));
    		if (i < 0 || i >= this.Fields.length)
    			return;
    		
    		MainFrm.DTTObj.SetRequestName("Upload Blob", "Panel " + this.GetDTTCaption() + ": upload Blob", 50);
     		this.Fields[i].EnterUploadMode(true);
     		this.SetInfoMessage(MainFrm.RTCObj.GetConst("D47E7A4C-A11A-4170-B5FC-F9A8AACD4B9A",
     			      "Indica nel campo il file da caricare sul server, poi premi ancora <img "+ imal+" src=\"images/upload.gif\" alt=\"\"> per confermare. Se lasci il campo vuoto, nessun file verrà caricato."));
       	}

    	else if (cmd.equals("seltog")) {
        	// This toggles the row selectors. When they are shown, it hides them and calls
        	// SetRDRowSel(-1, true). Otherwise it shows them.
        	if (this.ShowMultipleSel()) {
        		this.set_ShowMultipleSel(false, true);
          		this.SetRDRowSel(-1,true);
    	    	MainFrm.DTTObj.SetRequestName("Show row selectors", "Panel " + this.GetDTTCaption() + " show row selector", 50);
    	    	MainFrm.DTTObj.AddTestItem(this.iGuid, 36, "Panel " + this.GetDTTCaption() + " show row selectors", "", "chks");
    	    	MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Mostra i row selector del pannello "+this.GetDTTCaption()+" usando l'apposito comando");
        	}
        	else {
        		this.set_ShowMultipleSel(true, true);
   	    		MainFrm.DTTObj.SetRequestName("Hide row selectors", "Panel " + this.GetDTTCaption() + " hide row selector", 50);
    	    	MainFrm.DTTObj.AddTestItem(this.iGuid, 36, "Panel " + this.GetDTTCaption() + " hide row selectors", "", "chks");
    	    	MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Mostra i checkbox delle righe del pannello "+this.GetDTTCaption()+" usando l'apposito comando");
     		}
        }
		
        else if (cmd.equals("selnone")) {
        	this.ChangeSelection(0);
	    	MainFrm.DTTObj.SetRequestName("No rows selected", "Panel " + this.GetDTTCaption() + " MultiSelRow", 50);
	    	MainFrm.DTTObj.AddTestItem(this.iGuid, 36, "Panel " + this.GetDTTCaption() + " deselect all rows", "", "chkn");
	    	MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "De-seleziona tutte le righe del pannello "+this.GetDTTCaption()+" usando l'apposito comando");
        }
		
        else if (cmd.equals("selall")) {
        	this.ChangeSelection(2);
	    	MainFrm.DTTObj.SetRequestName("All rows selected", "Panel " + this.GetDTTCaption() + " MultiSelRow", 50);
	    	MainFrm.DTTObj.AddTestItem(this.iGuid, 36, "Panel " + this.GetDTTCaption() + " select all rows", "", "chka");
	    	MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Seleziona tutte le righe del pannello "+this.GetDTTCaption()+" usando l'apposito comando");
        }
		
    	else if (cmd.startsWith("cb")) {
            int icc = 0;
            int ik = 0;
      		// The suffix after "cb" is a zero-based command index, so "cb0" is the first custom
      		// command. A non-numeric suffix makes parseInt throw, and an index outside
      		// CustomCommands returns with nothing done.
      		icc = Integer.parseInt(cmd.substring(2));   // il comando è zero based
      		if (icc < 0 || icc >= CustomCommands.length)
      			return;
            // Indexes 8 to 15 map to negative powers of two, from -1 for "cb8" to -128 for "cb15".
            // Indexes 0 to 7 shift 0x40000 left, so "cb0" gives 0x40000 and "cb7" gives 0x2000000.
            // An index of 16 or more leaves ik at 0.
            if (icc>=8)
            	switch(icc) {
            		case (8): ik=-1;  	break;
            		case (9): ik=-2;   	break;
            		case (10): ik=-4;   break;
            		case (11): ik=-8;   break;
            		case (12): ik=-16;  break;
            		case (13): ik=-32; 	break;
            		case (14): ik=-64; 	break;
            		case (15): ik=-128; break;
            }
            else {
            	ik = 0x40000 << (icc);	
		    }              
        	if (this.IsCommandEnabled(ik)) {
                if (CustomCommands[icc] != null) {
             	    MainFrm.DTTObj.SetRequestName("Command " +CustomCommands[icc].Caption, "Panel " + this.GetDTTCaption() + ": custom command "+CustomCommands[icc].Caption, 50);
             	    // The test item is numbered from one, so "cb0" is recorded as "cc1".
             	    MainFrm.DTTObj.AddTestItem(this.iGuid, 32, "Panel " + this.GetDTTCaption() + " toolbar action", "", "cc"+(icc+1));
             	    MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Premi il bottone "+CustomCommands[icc].Caption+" nella toolbar del pannello "+GetDTTCaption()+" ("+CustomCommands[icc].ToolTip+")");

                	this.PanelCommand(ik, 0, true);
                	// Positions are not sent after a custom command has run. A null entry in
                	// CustomCommands skips the command and this reset as well.
                	this.SendPositions = false;
            	}
        	}
    	}
    }


	/**
	 * An index outside the range is ignored. A field with a negative IdxPanel is activated instead
	 * of sorted.
	 */
	protected void RD3Sort( int fldidx, int yp )
	{
		RD3EndRequest();

		if( fldidx < 0 || fldidx >= Fields.length )
			return;

		if( Fields[fldidx].IdxPanel < 0 )
		{
			MainFrm.DTTObj.SetRequestName( "Activate Field", "Panel "
				+ GetDTTCaption() + ": field "
				+ Fields[fldidx].GetDTTCaption() + " activated", 50 );
			MainFrm.DTTObj.AddTestItem( Fields[fldidx].iGuid,
				41, "Panel field "
				+ Fields[fldidx].GetDTTCaption()
				+ " activation", "", "0act" );
			MainFrm.DTTObj.AddHelpItem( 0, 0, 0, 0, "Attiva il campo "
				+ Fields[fldidx].GetDTTCaption()
				+ ( Layout() == 1 ? "" : " della riga 1 nel panello "
					+ GetDTTCaption() ) );

			Fields[fldidx].Activate( 0 );
			return;
		}

		boolean asc = false;

		// With header controls the direction comes from the click height. Otherwise a field whose
		// SortMode is 0 or less sorts ascending.
		if( MainFrm.ParamsObj().PanelsSortAlways
			|| UseListQBEHeader()
			|| HasListVisibilityControl() )
		{
			// Guardiamo solo la posizione dove è stato cliccato
			if( MainFrm.ParamsObj().Theme.equals( "classic" ) )
				asc = yp > 7;
			else
				asc = yp < 15;
		}
		else
			asc = Fields[fldidx].SortMode <= 0;

		IDVariant cancelsort = new IDVariant( false );
		// A handler can cancel the sort by setting cancelsort to true.
		FireOnSorting( fldidx, cancelsort );
		if( cancelsort.isFalse() )
		{
			if( GroupingEnabled() && ShowGroups() )
			{

				// A click at yp 10 or 20 moves the field from grouping to sorting.
				if( ( UseListQBEHeader() || HasListVisibilityControl() )
					&& ( yp == 10 || yp == 20 ) )
				{
					RemoveFromGroupingList( fldidx );
					AddToSortList( fldidx, asc );
				}
				else
				{
					// If shift key is not pressed, or ctrl is pressed without
					// listqbeheader and listvisiblitycontrol,
					// we reset the grouping list
					if( !MainFrm.ShiftKey()
						|| ( MainFrm.CtrlKey() && ( !UseListQBEHeader() && !HasListVisibilityControl() ) ) )
					{
						ResetGroupList();
					}

					if( MainFrm.CtrlKey() )
					{
						if( UseListQBEHeader() || HasListVisibilityControl() )
							RemoveFromSortList( fldidx );

						MainFrm.DTTObj.SetRequestName( "Reset Grouping", "Panel "
							+ GetDTTCaption() + ": reset grouping", 50 );
						MainFrm.DTTObj.AddTestItem( Fields[fldidx].iGuid,
							34, "Panel "
							+ GetDTTCaption()
							+ " reset grouping detected", "", "grouping" );
						MainFrm.DTTObj
							.AddHelpItem(
								0,
								0,
								0,
								0,
								"Premi il bottone SORT sul campo  "
								+ Fields[fldidx].GetDTTCaption()
								+ " nel pannello "
								+ GetDTTCaption()
								+ " tenendo premuto il tasto CTRL" );
						SendPositions = true;
					}
					else
					if( ( !UseListQBEHeader() && !HasListVisibilityControl() )
						|| yp != 2 )
					{
						if( UseListQBEHeader() || HasListVisibilityControl() )
							RemoveFromSortList( fldidx );

						AddToGroupingList( fldidx, asc );

						MainFrm.DTTObj.SetRequestName( "Group Data", "Panel "
							+ GetDTTCaption() + ": group data", 50 );
						MainFrm.DTTObj.AddTestItem( Fields[fldidx].iGuid,
							34, "Panel "
							+ GetDTTCaption()
							+ " grouping detected", "", "grouping" );
						MainFrm.DTTObj.AddHelpItem( 0, 0, 0, 0, "Premi il bottone SORT sul campo  "
							+ Fields[fldidx].GetDTTCaption()
							+ " nel pannello " + GetDTTCaption()
							+ ( MainFrm.ShiftKey() ? " tenendo premuto il tasto SHIFT" : "" ) );
					}
					else
					{
						RemoveFromGroupingList( fldidx );
					}

					RefreshGrouping( true );
				}
			}
			else
			{
				// Without shift the click replaces the sort list, and shift appends to it. Ctrl
				// without header controls always resets it.
				if( !MainFrm.ShiftKey()
					|| ( MainFrm.CtrlKey() && ( !UseListQBEHeader() && !HasListVisibilityControl() ) ) )
					ResetSortList();

				if( MainFrm.CtrlKey() )
				{
					if( UseListQBEHeader() || HasListVisibilityControl() )
						RemoveFromSortList( fldidx );

					MainFrm.DTTObj.SetRequestName( "Reset Sort", "Panel "
						+ GetDTTCaption() + ": reset sort", 50 );
					MainFrm.DTTObj.AddTestItem( Fields[fldidx].iGuid,
						34, "Panel "
						+ GetDTTCaption()
						+ " reset sort detected", "", "sort" );
					MainFrm.DTTObj
						.AddHelpItem(
							0,
							0,
							0,
							0,
							"Premi il bottone SORT sul campo  "
							+ Fields[fldidx].GetDTTCaption()
							+ " nel pannello "
							+ GetDTTCaption()
							+ " tenendo premuto il tasto CTRL" );
				}
				else
				{
					AddToSortList( fldidx, asc );

					MainFrm.DTTObj.SetRequestName( "Sort Data", "Panel "
						+ GetDTTCaption() + ": sort data", 50 );
					MainFrm.DTTObj.AddTestItem( Fields[fldidx].iGuid,
						34, "Panel " + GetDTTCaption()
						+ " sort detected", "", "sort" );
					MainFrm.DTTObj.AddHelpItem( 0, 0, 0, 0, "Premi il bottone SORT sul campo  "
						+ Fields[fldidx].GetDTTCaption()
						+ " nel pannello " + GetDTTCaption()
						+ ( MainFrm.ShiftKey() ? " tenendo premuto il tasto SHIFT"
							: "" ) );
				}

				EnableSorting();

				// A re-query happens only when the query is not fed from IMDB.
				if( RefreshOnSort && Queries[0].IMDBDataSource == -1 )
				{
					if( IsDO() )
					{
						// The collection is refreshed only when it is truncated and unmodified, so
						// unsaved edits are not discarded.
						if( Queries[0].IDColl != null
							&& ( Queries[0].MaxRows > 0 || Queries[0].IDColl.MaxRows > 0 )
							&& Queries[0].IDColl.HasMoreElements
							&& !Queries[0].IDColl.IsModified() )
						{
							// invalidiamo la collection
							RefreshQuery( MainFrm );
						}
					}
					else if( Queries[0].MaxRows > 0
						&& Queries[0].RecordCount() == Queries[0].MaxRows
						&& Status() == 2 )
					{
						String orderBy = SortingListStr();
						if( orderBy.length() > 0 )
							orderBy = " order by " + orderBy;
						Queries[0].SetText( 5, orderBy );
						EnterQBE();
						FindData( MainFrm, false, false );
					}
				}
			}
		}
	}


	protected void RD3SelectPage( String pageid )
	{
		RD3EndRequest();

		int old = Page();
		for( int i = 0; i < Pages.length; i++ )
		{
			if( Pages[i].GetRD3Ident().equals( pageid ) )
			{

				MainFrm.DTTObj.SetRequestName( "Change Page", "Panel "
					+ GetDTTCaption() + ": go to page "
					+ Pages[i].Header, 50 );
				set_Page( i );

				MainFrm.DTTObj.AddTestItem( Pages[i].iGuid,
					33, "Panel "
					+ GetDTTCaption() + " change page", "" );
				MainFrm.DTTObj.AddHelpItem( 0, 0, 0, 0, "Premi il bottone CHANGE-PAGE nella toolbar del pannello "
					+ GetDTTCaption() );

				// With PageClickEventDef 7, clicking the page already shown still marks change 4.
				// An unknown pageid changes nothing.
				if( PageClickEventDef == 7
					&& Page() == old )
					RD3Change( 4 );
				break;
			}
		}
	}


	protected boolean RD3ValChange( String id, String value )
	{
		// The id must contain at least three colons. The second segment is the row and the third
		// is the field index, so "x:13:2:y" gives nr=13, nf=2. A non-numeric segment makes
		// parseInt throw.
		int p1 = id.indexOf( ":" );
		int p2 = id.indexOf( ":", p1 + 1 );
		int p3 = id.indexOf( ":", p2 + 1 );
		int nr = Integer.parseInt( id.substring( p1 + 1, p2 ) );
		int nf = Integer.parseInt( id.substring( p2 + 1, p3 ) );

		// With Status 1 only row 0 is used. Otherwise the row becomes panel-relative: if
		// GetAttRecNumber is 11, row 13 becomes nr=2.
		if( Status() == 1 )
			nr = 0;
		else
			nr -= Queries[0].GetAttRecNumber();

		if( nf < 0 || nf >= Fields.length
			|| nr < 0 || nr >= Fields[nf].Values.length )
			return false;

		boolean modif = Fields[nf].ProcessRowChange( MainFrm, value, nr );
		if( modif )
		{
			RD3Validate = true;
			SetModified( MainFrm );
			RD3SendChange = true;
		}

		// When the stored text already equals the sent value and flag 0x4000000 is set, the change
		// is marked and then reset, so no change stays pending.
		if( Fields[nf].Values[nr].Text.equals( value )
			&& ( ( Fields[nf].Flags & 0x4000000 ) != 0 ) )
		{
			Fields[nf].Values[nr].RD3Change( 0, false );
			Fields[nf].Values[nr].RD3ResetChange();
		}

		// For a field with a positive IdxPanel, IdxFieldActived points at it only while the other
		// queries update their lookups. Any lookup change also triggers validation.
		if( Fields[nf].IdxPanel > 0 )
		{
			Parent.IdxFieldActived = nf;
			for( int i = 1; i < Queries.length; i++ )
				if( Queries[i].UpdateLKE( MainFrm ) )
				{
					RD3Validate = true;
					SetModified( MainFrm );
				}
			Parent.IdxFieldActived = 0;
		}

		return modif;
	}


	protected void RD3ValClick( String id )
	{
		RD3EndRequest();

		int p1 = id.indexOf( ":" );
		int p2 = id.indexOf( ":", p1 + 1 );
		int p3 = id.indexOf( ":", p2 + 1 );
		int nr = Integer.parseInt( id.substring( p1 + 1, p2 ) );
		int nf = Integer.parseInt( id.substring( p2 + 1, p3 ) );

		if( Status() == 1 )
			nr = 0;
		else
			nr -= Queries[0].GetAttRecNumber();

		if( nf < 0 || nf >= Fields.length
			|| nr < 0 || nr >= Fields[nf].Values.length )
			return;

		MainFrm.DTTObj.SetRequestName( "Activate Field", "Panel "
			+ GetDTTCaption() + ": field "
			+ Fields[nf].GetDTTCaption() + " activated for row"
			+ ( nr + 1 ), 50 );
		MainFrm.DTTObj.AddTestItem( Fields[nf].iGuid, 41,
			"Panel field " + Fields[nf].GetDTTCaption()
			+ " activation", "", ( nr ) + "act" );
		MainFrm.DTTObj.AddHelpItem( 0, 0, 0, 0, "Attiva il campo "
			+ Fields[nf].GetDTTCaption()
			+ ( Layout() == 1 ? "" : " della riga " + ( nr + 1 ) )
			+ " nel panello " + GetDTTCaption() );

		Fields[nf].Activate( nr );
	}


	@Override
	protected void RD3StartRequest()
	{
		RD3Validate = false;
		RD3ChangeSel = false;
		RD3ChangeListVis = false;
		NeedAutoSave = false;
		InfoPriority = 0;
		SendPositions = false;
		ForceSendPosition = false;
	}


	/**
	 * Most handlers call this first, so deferred work from the previous change is done before the
	 * new action. Flags are cleared at the end so each request starts clean.
	 */
	@Override
	protected void RD3EndRequest()
	{
		if( RD3Validate && IMDB != null )
		{
			// A second pass runs only when the first one reported a modification. The first result
			// alone decides whether the master table is marked modified.
			boolean omodif = ReValidate();
			if( omodif )
				ReValidate();

			if( omodif )
				IMDB.TblSetModified( MstTblIndex, 1 );
			else
				IMDB.TblResetModified( MstTblIndex, 1 );

			// The query is pushed back to IMDB only when property bit 23 changed or a value was
			// sent during this request.
			if( RD3PropChg.get( 23 ) || RD3SendChange )
			{
				Queries[0].UpdateIMDB( AttR, true, true, true );
			}
			RD3SendChange = false;
		}
		if( RD3ChangeSel )
		{
			IDVariant Canc = new IDVariant( 0L );
			FireOnChangeSelection( -1, false, true, true, Canc );
		}
		if( RD3ChangeListVis )
		{
			FireOnFieldListVisibilityChanged( -1, false, true );
		}
		// A panel that skipped updates while hidden gets its first UpdatePanel here. It counts as
		// hidden only when flag 0x100 is set and it is invisible, collapsed or not exposed.
		if( WasHidden )
		{
			boolean IsHidden = false;
			if( ( Flags & 0x100 ) != 0 && ( !Visible || Collapsed
				|| !( Exposed() ) ) )
				IsHidden = true;
			if( !IsHidden )
			{
				MainFrm.DTTObj
					.AddMsg( 3, iGuid, 72,
						"IDPanel.UpdatePanel", "Panel "
						+ GetDTTCaption()
						+ ": update performed for the first time (the panel was either invisible, collapsed or not exposed)" );
				UpdatePanel( MainFrm );
				WasHidden = false;
			}
		}
		if( NeedAutoSave )
		{
			// AutoSaveSamFl stays true only for the duration of this UpdateRecords call.
			AutoSaveSamFl = true;
			if( MainFrm != null )
				MainFrm.DTTObj
					.AddMsg( 3, iGuid, 165,
						"IDPanel.SetStatus", "Panel " + GetDTTCaption()
						+ ": Auto Saving" );
			UpdateRecords( MainFrm, true );
			AutoSaveSamFl = false;
			NeedAutoSave = false;
		}
        for ( int i=0; i <Fields.length; i++)
        {
            Fields[i].ClearLastValue();
        }
		RD3Validate = false;
		RD3ChangeSel = false;
		RD3ChangeListVis = false;
	}

	/**
	 * The parent's upload is reset only when the row actually changes.
	 */
	protected void RD3ChangeRow( int row, int absrow )
	{
		RD3EndRequest();

		if( AttR != row )
			Parent.ResetUpload();

		AttR = row;
		if( IsShowingGrouping() && GroupRoot != null )
		{
			// If shift on the left we want to position on the above Rows
			int pos = absrow - row;
			if( pos <= 0 )
			{
				AttR = row + pos - 1;
				pos = 1;
			}
			set_ActualPosition( pos );
			RD3Change( 31, false );
			RD3Change( 23, false );
		}
		MainFrm.DTTObj.SetRequestName( "Row Selection", "Panel"
			+ GetDTTCaption() + " SelRow due to Cursor change", 30 );
		MainFrm.DTTObj.AddTestItem( iGuid, 30, "Panel "
			+ GetDTTCaption() + " row selected", "", AttR );
		MainFrm.DTTObj.AddHelpItem( 0, 0, 0, 0, "Seleziona la riga " + ( AttR + 1 )
			+ " del pannello " + GetDTTCaption() );
		Queries[0].UpdateIMDB( AttR, true, true, true );
	}


	public boolean ShowTool()
	{
		return ShowToolbar;
	}


	public void set_ShowTool( boolean sht )
	{
		ShowToolbar = sht;
		RD3Change( 29 );
	}


	public boolean ShowStatus()
	{
		return ShowStatusbar;
	}


	public void set_ShowStatus( boolean shs )
	{
		ShowStatusbar = shs;
		RD3Change( 30 );
	}


	public String QbeTip()
	{
		return QBETip;
	}


	public void set_QbeTip( String tip )
	{
		QBETip = tip;
		QBETipText = tip;
		RD3Change( 28 );
	}


	public boolean ActivateRightClk()
	{
		return ActivateRightClick;
	}


	public void set_ActivateRightClk( boolean clk )
	{
		ActivateRightClick = clk;
		RD3Change( 37 );
	}


	/**
	 * Every bit in cmd is set or cleared together. For example, cmd 0x3 affects bits 0 and 1.
	 */
	public void SetCommandBlocking( int cmd, boolean blk )
	{
		if( blk )
			BlockingCommands |= cmd;
		else
			BlockingCommands &= ~cmd;
		RD3Change( 41 );
	}
	
	public boolean CanReorderColumn()
	{
		return ReorderColumn;
	}


	public void set_CanReorderColumn( boolean val )
	{
		ReorderColumn = val;
		RD3Change( 42 );
	}
	
	public boolean CanResizeColumn()
	{
		return ResizeColumn;
	}


	public void set_CanResizeColumn( boolean val )
	{
		ResizeColumn = val;
		RD3Change( 43 );
	}


	@Override
	protected void RD3Resize( int w, int h, String t )
	{
		if( t.equals( "top" ) )
		{
			ListTop = w;
			CalcLayout();
		}
		else if( t.equals( "height" ) )
		{
			int oAttR = AttR;
			// On a fluid panel the height goes to DesignListHeight, otherwise to ListHeight.
			if( this.IsFluidPanel() )
			{
				DesignListHeight = w;
			}
			else
			{
				ListHeight = w;
			}
			int n = NumRows;
			CalcLayout();
			if( n != NumRows )
			{
				PField f = null;
				// The uploading marker of the current row is kept across the re-scroll, but only
				// if CalcLayout left AttR unchanged and inside the new row count.
				if( AttR >= 0 && AttR < NumRows && AttR == oAttR )
				{
					for( int i = 0; i < Fields.length; i++ )
					{
						if( Fields[i].bValues( AttR ).Uploading )
							f = Fields[i];
					}
				}
				ScrollRecBy( 0, MainFrm );
				if( f != null )
					f.bValues( AttR ).Uploading = true;
			}
		}
		else if( t.equals( "listwidth" ) && this.IsFluidPanel() )
		{
			ListWidth = w;
		}
		else if( t.equals( "dynrows" ) )
			UpdateDynRows( w );
		else
			super.RD3Resize( w, h, t );
	}


	/**
	 * Marks every lookup value in the visible rows that has non-empty text as changed.
	 */
	private void RD3ClearLookups()
	{
		for( int i = 0; i < NumRows; i++ )
		{
			for( int j = 0; j < Fields.length; j++ )
			{
				if( ( Fields[j].IdxPanel > 0 )
					&& ( Fields[j].Values[i].Text.length() > 0 ) )
					Fields[j].Values[i].RD3Change( 0 );
			}
		}
	}


	/**
	 * row is an absolute index into the caches. Rows outside the visible window only have their
	 * cache bits cleared. Example: GetAttRecNumber 11 and NumRows 5 show rows 10..14, so row 12
	 * updates Values[2].
	 */
	public void OnValueChange( int row, int colidx, IDVariant NewValue )
	{
		if( RD3ListCache == null
			|| row < 0
			|| row >= RD3ListCache.length() )
			return;

		int ActualPosition = Queries[0].GetAttRecNumber() - 1;
		if( row < ActualPosition
			|| row >= ActualPosition + NumRows )
		{
			RD3ListCache.set( row, false );
			RD3FormCache.set( row, false );
			return;
		}

		for( int j = 0; j < Fields.length; j++ )
		{
			// RSIdx is compared with colidx after subtracting 1. Only the first matching field is
			// updated.
			if( Fields[j].RSIdx - 1 == colidx )
			{
				if( !Fields[j].Values[row - ActualPosition].Value.equals( NewValue ) )
				{
					Fields[j].Values[row - ActualPosition].SetValue( NewValue );
				}
				Fields[j].Values[row - ActualPosition].RD3Change( 0 );
				return;
			}
		}
	}


	/**
	 * Sends the smaller of the two sets. The row -1 event sets a baseline ("0" for none selected,
	 * "2" for all), then each exception follows with a row number based on 1. Example: 10 rows
	 * with 3 selected gives baseline 0 plus three events with value 1. On a tie, baseline 2 is
	 * sent and the unselected rows follow.
	 */
	private void RD3SendMultiselection()
	{
		int sel = 0;
		int unsel = 0;
		for( int j = 0; j < SelectedRows.length; j++ )
		{
			if( SelectedRows[j] )
				sel++;
			else
				unsel++;
		}

		boolean tosend = sel < unsel; /* True when fewer rows are selected than unselected */

		RD3Event ev = MainFrm.RD3AddEvent( "mulsel", GetRD3Ident() );
		ev.CanSendInFulltree = true;
		ev.SetAttribute( "row", "-1" );
		ev.SetAttribute( "value", tosend ? "0" : "2" );

		for( int j = 0; j < SelectedRows.length; j++ )
		{
			if( SelectedRows[j] == tosend )
			{
				RD3Event evn = MainFrm.RD3AddEvent( "mulsel", GetRD3Ident() );
				evn.CanSendInFulltree = true;
				int rw = j + 1; // Rebaso su 1
				evn.SetAttribute( "row", Integer.toString( rw ) );
				evn.SetAttribute( "value", SelectedRows[j] ? "1" : "0" );
			}
		}

		RD3Sendmulti = false;

	}


	@Override
	boolean RD3RawClick( int btn, int x, int y, int xb, int yb,
		boolean dbl, XMLNode node )
	{
		// Column and row come from the node's par4 and par5 attributes. Returns true when a
		// handler cancels the click.
		int c = Integer.parseInt( node.GetAttribute( "par4" ) );
		int r = Integer.parseInt( node.GetAttribute( "par5" ) );

		IDVariant cancel = new IDVariant();
		if( MainFrm != null )
		{
			String n = dbl ? "OnMouseDoubleClick" : "OnMouseClick";
			MainFrm.DTTObj.SetRequestName( n, "Panel"
				+ GetDTTCaption() + " " + n, 10 );
			MainFrm.DTTObj
				.AddMsg( 3, iGuid, 205, "IDPanel."
					+ n, "Panel " + GetDTTCaption()
					+ ": firing event " + n );
		}

		if( dbl )
			Parent.OnMouseDoubleClick( this, new IDVariant( btn ),
				new IDVariant( x ), new IDVariant( y ), new IDVariant( xb ), new IDVariant( yb ),
				new IDVariant( c ), new IDVariant( r ), cancel );
		else
			Parent.OnMouseClick( this, new IDVariant( btn ), new IDVariant( x ), new IDVariant( y ),
				new IDVariant( xb ), new IDVariant( yb ), new IDVariant( c ),
				new IDVariant( r ), cancel );
		return cancel.isTrue();
	}


	protected void RD3ReorderColumn( String sourceid, String targetid )
	{
		if( !IsAdvTabOrderEnabled() )
			InitTabOrder();
		PField source = null;
		PField target = null;
		for( int i = 0; i < Fields.length; i++ )
		{
			if( Fields[i].GetRD3Ident().equals( sourceid ) )
				source = Fields[i];
			if( Fields[i].GetRD3Ident().equals( targetid ) )
				target = Fields[i];
		}
		// An unknown source or target id makes the request do nothing.
		if( source != null && target != null )
		{
			// Positions are based on 1. Moving a column out of the fixed area shrinks it by one,
			// but never below 1. Moving one in grows it, but never beyond Fields.length - 1.
			// Example: 2 fixed columns, column 1 moved to 4, gives 1.
			int oldPosition = GetFieldIdxTabOrder( source.Index, 0 ) + 1;
			this.MoveField( source.Index, target.Index, 0 );
			int newposition = GetFieldIdxTabOrder( source.Index, 0 ) + 1;
			if( FixedCols() != 0 )
			{
				if( oldPosition <= iFixedCols )
				{
					if( newposition > iFixedCols )
						iFixedCols = iFixedCols > 1 ? iFixedCols - 1 : iFixedCols;
				}
				else if( newposition <= iFixedCols )
				{
					iFixedCols = iFixedCols >= Fields.length - 1 ? iFixedCols : iFixedCols + 1;
				}
			}
			if( MainFrm != null )
			{
				MainFrm.DTTObj.SetRequestName( "Column Reorder", "Column Reorder", 30 );
				MainFrm.DTTObj
					.AddMsg( 3, iGuid, 120,
						"IDPanel.OnReorderColum", "Panel "
						+ GetDTTCaption()
						+ ": Fire OnReorderColum Event" );
			}
			Parent.OnReorderColum( this, new IDVariant( source.Index ),
				new IDVariant( target.Index ) );
		}

	}


	protected void RD3ResizeColumn( int fieldidx, int newwidth )
	{
		if( fieldidx < 0 || fieldidx >= Fields.length )
			return;
		int oldwidth = Fields[fieldidx].ListWidth;
		// The event fires only if the stored width really changed. UserChangedField is set either
		// way.
		set_ObjRect( 2, fieldidx, 2, 0, newwidth );
		Fields[fieldidx].UserChangedField = true;
		if( oldwidth != Fields[fieldidx].ListWidth )
		{
			if( MainFrm != null )
			{
				MainFrm.DTTObj.SetRequestName( "Column Resize", "Column Resize", 30 );
				MainFrm.DTTObj
					.AddMsg( 3, iGuid, 121,
						"IDPanel.OnResizeColumn", "Panel "
						+ GetDTTCaption()
						+ ": Fire OnResizeColumn Event" );
			}
			Parent.OnResizeColum( this, new IDVariant( fieldidx ), new IDVariant( oldwidth ) );
		}
	}
													    // (dim0 index) in tabulation order

	// ---------------------------------------------------------------------------------------------------------------
	// PanelConfiguration
	// This method returns the XML structure that describes the panel layout
	// -------------------------------------------------------------------------------------------------------------

	public String PanelConfiguration()
	{
		String x;
		XMLDoc d;
		XMLNode r, z;
		PField f;

		d = new XMLDoc();
		r = d.AddNewElement("panel");
		r.SetAttribute("code", this.Code);
		r.SetAttribute("fcols", Integer.toString(iFixedCols));
		// The panel width is read from the parent's frame entry, not from this object.
		r.SetAttribute("width", Integer.toString(Parent.Frames[FrIndex].Width));
		r.SetAttribute("lwidth", Integer.toString(ListWidth));
		x = "";
		for (ListIterator it = SortingList.listIterator(); it.hasNext();)
		{
			f = (PField) it.next();
			if (x.length() > 0)
			{
				x += ",";
			}
			// Field 0 descending cannot be told apart from ascending as "-0", so Integer.MIN_VALUE
			// marks it. For example, index 3 ascending gives "3", descending gives "-3", and field
			// 0 descending gives "-2147483648".
			if ((f.Index == 0) && (f.SortMode != 1))
			{
				x += Integer.MIN_VALUE;
			}
			else
			{
				x += (f.SortMode == 1 ? "" : "-") + f.Index;
			}
		}
		r.SetAttribute("sort", x);

		for (int iGrp = 0; iGrp < Groups.length; iGrp++)
		{
			PGroup grp = Groups[iGrp];
			if (grp.Collapsible)
			{
				z = r.AddNewElement("group");
				z.SetAttribute("guid", grp.iGuid);
				z.SetAttribute("clp", grp.Collapsed ? "1" : "0");
			}
		}

		// calculate Tab Order
		int tbo = 0;
		boolean first = true; // the first field is always written
		for (int i = 0; i < Fields.length; i++)
		{
			// The same test is repeated in set_PanelConfiguration; fields that fail it are moved
			// to the end of the tab orders there, so both places must change together.
			if (first || ((Fields[i].Flags & 0x20000) != 0) || ((Fields[i].Flags & 0x40000) != 0))
			{
				f = Fields[i];
				z = r.AddNewElement("field");
				z.SetAttribute("code", f.Code);
				z.SetAttribute("idxpan", Integer.toString(f.IdxPanel));
				z.SetAttribute("lw", Integer.toString(f.ListWidth));
				z.SetAttribute("vis", ((f.Flags & 2) == 0) ? "0" : "1");
				if (IsAdvTabOrderEnabled())
				{
					z.SetAttribute("ftab", Integer.toString(GetFieldIdxTabOrder(f.Index, 1)));
					z.SetAttribute("ltab", Integer.toString(GetFieldIdxTabOrder(f.Index, 0)));
				}
				else
				{
					// Without advanced tab order, form and list get the same running number,
					// counting only the fields written here.
					z.SetAttribute("ftab", Integer.toString(tbo));
					z.SetAttribute("ltab", Integer.toString(tbo));
					tbo++;
				}
				z.SetAttribute("fil", f.VisualFlag(4096) ? "1" : "0");
				z.SetAttribute("sil", f.VisualFlag(8192) ? "1" : "0");
			}
			first = false;
		}

		return d.SaveToString();
	}

	/**
	 * Per-field data read from one <field> node. TabOrd[0] is the list order and TabOrd[1] the
	 * form order, matching iOrd below. Handled marks fields already placed in the current pass.
	 */
	class XMLFld
	{
		public PField Fld;
		public int FldIdx;
		public int ListWidth;
		public int TabOrd[] = new int[2];
		public String Visible;
		public boolean Handled = false;

	}

	// ---------------------------------------------------------------------------------------------------------------
	// SetPanelConfiguration
	// This method rebuilds the panel layout from the given xml configuration
	// -------------------------------------------------------------------------------------------------------------

	public boolean set_PanelConfiguration(String xmlconfiguration)
	{
		XMLDoc d;
		XMLNode r, z;
		String x;
		int idx;
		ArrayList XmlFields;
		XMLFld xmlf;
		String OnErrorStr;
		boolean FirstFld;

		try
		{
			// Check parameter
			if ((xmlconfiguration == null) || (xmlconfiguration.length() == 0))
			{
				MainFrm.DTTObj.AddMsg(1, iGuid, 170, "name", "Panel " + GetDTTCaption()
						+ ": SetPanelConfiguration: Parameter null or empty");
				return false;
			}

			d = new XMLDoc();
			d.LoadFromString(xmlconfiguration);

			if (!d.HasNextNode())
			{
				MainFrm.DTTObj.AddMsg(1, iGuid, 200, "name", "Panel " + GetDTTCaption()
						+ ": SetPanelConfiguration: Empty XML document");
				return false;
			}
			r = d.GetNextNode();
			// There may or may not be an XML declaration here.
			if ((r != null) && (r.Name().compareToIgnoreCase("xml") == 0))
			{
				// A leading xml declaration node is skipped; the next node must be <panel>.
				r = d.HasNextNode() ? d.GetNextNode() : null;
			}
			if ((r == null) || (r.Name().compareToIgnoreCase("panel") != 0))
			{

				MainFrm.DTTObj.AddMsg(1, iGuid, 200, "name", "Panel " + GetDTTCaption()
						+ ": SetPanelConfiguration: Missing Root node");
				return false;
			}
			x = r.GetAttribute("code");
			// The panel code is compared ignoring case.
			if ((x == null) || (x.compareToIgnoreCase(Code) != 0))
			{
				if (x == null)
				{
					OnErrorStr = "Panel " + GetDTTCaption() + ": SetPanelConfiguration: Missing CODE node";
				}
				else
				{
					OnErrorStr = "Panel " + GetDTTCaption() + ": SetPanelConfiguration: The given configuration is not for this panel (my code is " + Code
							+ ", the xml panel's code is " + x + ")";
				}
				MainFrm.DTTObj.AddMsg(1, iGuid, 180, "name", OnErrorStr);
				return false;
			}

			// creates an xml field list for this panel
			XmlFields = new ArrayList();
			while (r.HasNextNode())
			{
				z = r.GetNextNode();

				if (z.Name().compareToIgnoreCase("group") == 0)
				{
					// A group guid that matches no group is ignored. Group nodes then reach the
					// field check below and are skipped by it.
					x = z.GetAttribute("guid");
					for (int iG = 0; iG < Groups.length; iG++)
					{
						PGroup g = Groups[iG];
						if (g.iGuid.equals(x))
						{
							g.Collapsed = z.GetAttribute("clp").equals("1");
							break;
						}
					}
				}

				if (z.Name().compareToIgnoreCase("field") != 0)
				{
					continue;
				}
				x = z.GetAttribute("code");
				String tempIdxPan = z.GetAttribute("idxpan");
				// An empty idxpan passes -999 to FindField.
				idx = this.FindField(x, (tempIdxPan.length() > 0) ? Integer.parseInt(tempIdxPan) : -999);
				if (idx == -1)
				{
					// the field does not exist anymore: just inform the user and skip it
					if (x != null)
					{
						MainFrm.DTTObj.AddMsg(1, iGuid, 189, "name", "Panel " + GetDTTCaption()
								+ ": SetPanelConfiguration: the Field " + x + " does not exist anymore. Skipping field configuration...");
					}
					continue; // skips this field
				}
				// Store xmlf data
				try
				{
					xmlf = new XMLFld();
					// The entry is added before its attributes are parsed, but any parse error
					// returns false, so a partial entry is never used.
					XmlFields.add(xmlf);
					xmlf.Fld = Fields[idx];
					xmlf.FldIdx = idx;
					// A non-integer lw, ltab or ftab aborts the whole call. Group states and
					// visual flags already applied to earlier fields stay applied.
					xmlf.ListWidth = Integer.parseInt(z.GetAttribute("lw"));
					xmlf.TabOrd[0] = Integer.parseInt(z.GetAttribute("ltab"));
					xmlf.TabOrd[1] = Integer.parseInt(z.GetAttribute("ftab"));
					xmlf.Visible = z.GetAttribute("vis");
					if (!("".equals(z.GetAttribute("sil"))))
					{
						xmlf.Fld.set_VisualFlag(8192, "1".equals(z.GetAttribute("sil")));
					}
					if (!("".equals(z.GetAttribute("fil"))))
					{
						xmlf.Fld.set_VisualFlag(4096, "1".equals(z.GetAttribute("fil")));
					}
				}
				catch (Exception e)
				{
					MainFrm.DTTObj.AddMsg(1, iGuid, 189, "name", "Panel " + GetDTTCaption()
							+ ": SetPanelConfiguration: some of the Field " + x + " attributes are not integer");
					return false;
				}
			}

			// apply the FIELDS data - first the list then the form, updating ListTabOrder or FormTabOrder; dim 0
			// is for the list, dim 1 is for the form
			if (XmlFields.size() != Fields.length)
			{
				MainFrm.DTTObj.AddMsg(2, iGuid, 196, "name", "Panel " + GetDTTCaption()
						+ ": SetPanelConfiguration: the panel has a different number of fields with respect to the given configuration (FieldCount = "
						+ Fields.length + ", XML FieldCount = " + XmlFields.size() + ")");
			}
			if (XmlFields.size() > 0)
			{
				if (!IsAdvTabOrderEnabled())
				{
					InitTabOrder();
				}

				// Pass 0 rebuilds ListTabOrder and applies widths and visibility. Pass 1 only
				// rebuilds FormTabOrder, so Handled must be reset before it.
				for (int iOrd = 0; iOrd <= 1; iOrd++)
				{
					if (iOrd == 1)
					{
						for (idx = 0; idx < XmlFields.size(); idx++)
						{
							((XMLFld) XmlFields.get(idx)).Handled = false;
						}
					}

					int[] TabOrder = iOrd == 0 ? ListTabOrder : FormTabOrder;
					XMLFld CurrFldMoved, LastFldMoved = null;
					// Selection by smallest TabOrd; on ties the earlier XML node wins because the
					// comparison is strict. The first field picked keeps its current position, and
					// each later one is placed right after the previous one.
					do
					{
						// Find the minimum order XML field node to be handled (basically this is a sorting algorithm)
						CurrFldMoved = null;
						for (idx = 0; idx < XmlFields.size(); idx++)
						{
							xmlf = (XMLFld) XmlFields.get(idx);
							if (!xmlf.Handled)
							{
								if ((CurrFldMoved == null) || (xmlf.TabOrd[iOrd] < CurrFldMoved.TabOrd[iOrd]))
								{
									CurrFldMoved = xmlf;
								}
							}
						}
						if (CurrFldMoved == null)
						{
							break;
						}
						CurrFldMoved.Handled = true;

						// From the second field on, move the field right after the last moved one
						if (LastFldMoved != null)
						{
							// Remove from the old place
							int CurrTabOrd = GetFieldIdxTabOrder(CurrFldMoved.FldIdx, iOrd);
							int LastTabOrd = GetFieldIdxTabOrder(LastFldMoved.FldIdx, iOrd);
							// The positions from GetFieldIdxTabOrder are used as TabOrder indexes.
							// For example, with [0,1,2,3,x], placing field 1 after field 3 gives
							// [0,2,3,0,x] after removal, then [0,2,3,1,0] after insertion.
							for (idx = 0; idx < Fields.length - 1; idx++)
							{
								if (idx >= CurrTabOrd)
								{
									TabOrder[idx] = TabOrder[idx + 1];
								}
							}
							TabOrder[Fields.length - 1] = 0;
							// Add to new place
							if (LastTabOrd > CurrTabOrd)
							{
								LastTabOrd--;
							}
							for (idx = Fields.length - 1; idx >= 0; idx--)
							{
								if (idx >= LastTabOrd)
								{
									TabOrder[idx + 1] = TabOrder[idx];
								}
							}
							TabOrder[LastTabOrd + 1] = CurrFldMoved.FldIdx;

						}
						// Apply configuration to fields (don't touch page indexes)
						if (iOrd == 0) // list
						{
							set_ObjRect(2, CurrFldMoved.Fld.Index, 2, 0, CurrFldMoved.ListWidth);
							// An empty vis attribute leaves the field's visibility unchanged.
							if (CurrFldMoved.Visible.length() > 0)
							{
								SetFlags(2, CurrFldMoved.Fld.Index, CurrFldMoved.Visible.equals("1") ? 2 : 0, 2);
							}
						}
						LastFldMoved = CurrFldMoved;
					}
					while (true);
				}
				FirstFld = true;
				for (int iField = 0; iField < Fields.length; iField++)
				{
					// Fields that PanelConfiguration does not write are moved to the
					// second-to-last slot of both tab orders, after the reordered fields.
					if ((!FirstFld) && ((Fields[iField].Flags & 0x20000) == 0) && ((Fields[iField].Flags & 0x40000) == 0))
					{
						// Delete the field from the tab order list and put it back at the end
						idx = -1;
						for (int iTab = 0; iTab < this.ListTabOrder.length; iTab++)
						{
							if (ListTabOrder[iTab] == iField)
							{
								idx = ListTabOrder[iTab];
							}
							if (idx != -1)
							{
								if (iTab < ListTabOrder.length - 1)
								{
									ListTabOrder[iTab] = ListTabOrder[iTab + 1];
								}
							}

						}
						ListTabOrder[ListTabOrder.length - 2] = idx;
						idx = -1;
						for (int iTab = 0; iTab < this.FormTabOrder.length; iTab++)
						{
							if (FormTabOrder[iTab] == iField)
							{
								idx = FormTabOrder[iTab];
							}
							if (idx != -1)
							{
								if (iTab < FormTabOrder.length - 1)
								{
									FormTabOrder[iTab] = FormTabOrder[iTab + 1];
								}
							}
						}
						FormTabOrder[FormTabOrder.length - 2] = idx;

					}
					FirstFld = false;
				}
				// Layout is recalculated only when at least one XML field matched.
				CalcLayout();
			}

			try
			{
				// Reached after the field layout has been applied, so returning false here does
				// not undo it.
				this.iFixedCols = Integer.parseInt(r.GetAttribute("fcols"));
			}
			catch (Exception e)
			{
				MainFrm.DTTObj.AddMsg(1, iGuid, 198, "name", "Panel " + GetDTTCaption()
						+ ": SetPanelConfiguration: Invalid format while reading FixedColumns property from configuration");
				return false;
			}

			if (r.HasAttribute("sort")) // the sort attribute is optional
			{
				try
				{
					// The sort list is cleared before parsing. An empty "sort" leaves sorting
					// cleared without calling EnableSorting, and a bad entry returns false with
					// the list partly rebuilt.
					ResetSortList();
					if (r.GetAttribute("sort").length() > 0)
					{
						for (String s : r.GetAttribute("sort").split(","))
						{
							idx = Integer.parseInt(s);
							if (idx == Integer.MIN_VALUE)
							{
								this.AddToSortList(0, false);
							}
							else
							{
								// The sign gives the direction: zero or positive is ascending.
								this.AddToSortList(Math.abs(idx), idx >= 0);
							}
						}
						this.EnableSorting();
					}
				}
				catch (Exception e)
				{
					MainFrm.DTTObj.AddMsg(1, iGuid, 198, "name", "Panel " + GetDTTCaption()
							+ ": SetPanelConfiguration: Invalid format while reading SortCriterias property from configuration");
					return false;
				}
			}

			// read only if available
			if (r.HasAttribute("width"))
			{
				try
				{
					set_ObjRect(-2, 0, 2, 0, Integer.parseInt(r.GetAttribute("width")));
				}
				catch (Exception e)
				{
					MainFrm.DTTObj.AddMsg(1, iGuid, 198, "name", "Panel " + GetDTTCaption()
							+ ": SetPanelConfiguration: Invalid format while reading PanelWidth property from configuration");
					return false;
				}
			}

			if (r.HasAttribute("lwidth"))
			{
				try
				{
					this.ListWidth = Integer.parseInt(r.GetAttribute("lwidth"));
				}
				catch (Exception e)
				{
					MainFrm.DTTObj.AddMsg(1, iGuid, 198, "name", "Panel " + GetDTTCaption()
							+ ": SetPanelConfiguration: Invalid format while reading ListWidth property from configuration");
					return false;
				}
			}

			return true;
		}
		catch (Exception e)
		{
			MainFrm.DTTObj.AddMsg(1, iGuid, 210, "name", "Panel " + GetDTTCaption()
					+ ": SetPanelConfiguration: Generic error. Message = " + e.getMessage());
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// SaveRTCPanelConfiguration
	// This method saves the RTC panel layout of the fields and groups for the current language, group and user
	// -------------------------------------------------------------------------------------------------------------

	public void SaveRTCPanelConfiguration()
	{
		PField f;
		IDPreparedStatement CmdIns, CmdUpd;
		String SQLIns, SQLUpd;
		String parg;
		boolean confirm;

		// Without a main form the call silently does nothing.
		if (MainFrm == null)
			return;

		if (!MainFrm.RTCObj.Enabled)
		{
			MainFrm.DTTObj.AddMsg(2, iGuid, 211, "name", "Panel " + GetDTTCaption()
					+ ": SaveRTCPanelConfiguration - RTC not enabled");
			return;
		}

		CmdIns = new IDPreparedStatement();
		CmdUpd = new IDPreparedStatement();

		SQLIns = "insert into RTCU_PanelFields (";
		SQLIns += " RTC_Guid";
		SQLIns += ",RTC_Parent";
		SQLIns += ",RTC_Language";
		SQLIns += ",RTC_Group";
		SQLIns += ",RTC_User";
		SQLIns += ",RTC_Dim1";
		SQLIns += ",RTC_TabOrder1";
		SQLIns += ",RTC_TabOrder2";
		SQLIns += ",RTC_Visible";
		SQLIns += ",RTC_Hidden";
		SQLIns += ",RTC_CanHide";
		SQLIns += ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		SQLUpd = "update RTCU_PanelFields set ";
		SQLUpd += " RTC_Dim1 = ?";
		SQLUpd += ",RTC_TabOrder1 = ?";
		SQLUpd += ",RTC_TabOrder2 = ?";
		SQLUpd += ",RTC_Visible = ?";
		SQLUpd += ",RTC_Hidden = ?";
		SQLUpd += ",RTC_CanHide = ?";
		SQLUpd += " where RTC_Guid = ? AND RTC_Language  = ? AND RTC_Group  = ? AND RTC_User  = ?";

		CmdIns.SetCommand(SQLIns);
		CmdUpd.SetCommand(SQLUpd);

		MainFrm.OpenConnection(MainFrm.RTCObj.DB);
		confirm = false;
		try
		{
			MainFrm.RTCObj.DB.BeginTrans();

			// Save the configuration of the fields changed by the user: update the existing record, insert it if missing
			for (int i = 0; i < Fields.length; i++)
			{
				f = Fields[i];
				// Only fields changed by the user that have both flag bits set are saved. The
				// UserChangedField flag is cleared once the field is written.
				if (f.UserChangedField && ((f.Flags & 0x20000) != 0) && ((f.Flags & 0x10000) != 0))
				{
					CmdUpd.ClearParameters();
					// Parameter order must match the SET list, then the WHERE list. TabOrder1
					// holds the form order and TabOrder2 the list order.
					CmdUpd.AddParameter(new IDVariant(f.ListWidth)); // Dim1
					CmdUpd.AddParameter(new IDVariant(GetFieldIdxTabOrder(f.Index, 1))); // Tab form
					CmdUpd.AddParameter(new IDVariant(GetFieldIdxTabOrder(f.Index, 0))); // Tab list
					CmdUpd.AddParameter(new IDVariant(((f.Flags & 2) == 0) ? "N" : "Y")); // RTC_Visible
					CmdUpd.AddParameter(new IDVariant(f.VisualFlag(8192) ? "Y" : "N")); // RTC_Hidden
					CmdUpd.AddParameter(new IDVariant(f.VisualFlag(4096) ? "Y" : "N")); // RTC_CanHide
					CmdUpd.AddParameter(new IDVariant(f.iGuid));
					CmdUpd.AddParameter(new IDVariant(MainFrm.RolObj.glbLanguage));
					CmdUpd.AddParameter(new IDVariant(MainFrm.RolObj.glbGroup));
					CmdUpd.AddParameter(new IDVariant(MainFrm.RolObj.glbUserID));
					MainFrm.RTCObj.DB.ExecuteIDPS(CmdUpd, false);
					// This is an upsert: the row is inserted only when the update matched none.
					if (MainFrm.RTCObj.DB.RecordsAffected() == 0)
					{
						parg = "";
						// The parent row is the field's group if any, else its page, else the
						// panel itself.
						if (f.Group != -1)
						{
							parg = Groups[f.Group].iGuid;
						}
						else if (f.Page != -1)
						{
							parg = Pages[f.Page].iGuid;
						}
						else
						{
							parg = iGuid;
						}
						CmdIns.ClearParameters();
						CmdIns.AddParameter(new IDVariant(f.iGuid));
						CmdIns.AddParameter(new IDVariant(parg));
						CmdIns.AddParameter(new IDVariant(MainFrm.RolObj.glbLanguage));
						CmdIns.AddParameter(new IDVariant(MainFrm.RolObj.glbGroup));
						CmdIns.AddParameter(new IDVariant(MainFrm.RolObj.glbUserID));
						CmdIns.AddParameter(new IDVariant(f.ListWidth)); // Dim1
						CmdIns.AddParameter(new IDVariant(GetFieldIdxTabOrder(f.Index, 1))); // Tab form
						CmdIns.AddParameter(new IDVariant(GetFieldIdxTabOrder(f.Index, 0))); // Tab list
						CmdIns.AddParameter(new IDVariant(((f.Flags & 2) == 0) ? "N" : "Y")); // RTC_Visible
						CmdIns.AddParameter(new IDVariant(f.VisualFlag(8192) ? "Y" : "N")); // RTC_Hidden
						CmdIns.AddParameter(new IDVariant(f.VisualFlag(4096) ? "Y" : "N")); // RTC_CanHide
						MainFrm.RTCObj.DB.ExecuteIDPS(CmdIns, false);
					}

					f.UserChangedField = false;
				}
			}

			// Save Groups Configuration
			SQLIns = "insert into RTCU_PanelGroups (";
			SQLIns += " RTC_Guid";
			SQLIns += ",RTC_Parent";
			SQLIns += ",RTC_Language";
			SQLIns += ",RTC_Group";
			SQLIns += ",RTC_User";
			SQLIns += ",RTC_Collapsed";
			SQLIns += ") values (?, ?, ?, ?, ?, ?)";

			SQLUpd = "update RTCU_PanelGroups set ";
			SQLUpd += " RTC_Collapsed = ?";
			SQLUpd += " where RTC_Guid = ? AND RTC_Language  = ? AND RTC_Group  = ? AND RTC_User  = ?";

			// The same statement objects are reused for the group table; SetCommand replaces the
			// previous SQL.
			CmdIns.SetCommand(SQLIns);
			CmdUpd.SetCommand(SQLUpd);

			for (int iGrp = 0; iGrp < Groups.length; iGrp++)
			{
				PGroup g = Groups[iGrp];
				if (g.Collapsible)
				{
					CmdUpd.ClearParameters();
					CmdUpd.AddParameter(new IDVariant((g.Collapsed ? "Y" : "N"))); // Collapsed
					CmdUpd.AddParameter(new IDVariant(g.iGuid));
					CmdUpd.AddParameter(new IDVariant(MainFrm.RolObj.glbLanguage));
					CmdUpd.AddParameter(new IDVariant(MainFrm.RolObj.glbGroup));
					CmdUpd.AddParameter(new IDVariant(MainFrm.RolObj.glbUserID));
					MainFrm.RTCObj.DB.ExecuteIDPS(CmdUpd, false);
					if (MainFrm.RTCObj.DB.RecordsAffected() == 0)
					{
						CmdIns.ClearParameters();
						CmdIns.AddParameter(new IDVariant(g.iGuid));
						CmdIns.AddParameter(new IDVariant(iGuid));
						CmdIns.AddParameter(new IDVariant(MainFrm.RolObj.glbLanguage));
						CmdIns.AddParameter(new IDVariant(MainFrm.RolObj.glbGroup));
						CmdIns.AddParameter(new IDVariant(MainFrm.RolObj.glbUserID));
						CmdIns.AddParameter(new IDVariant((g.Collapsed ? "Y" : "N"))); // Collapsed
						MainFrm.RTCObj.DB.ExecuteIDPS(CmdIns, false);
					}
				}
			}

			// all done? otherwise roll back
			MainFrm.RTCObj.DB.CommitTrans();
			confirm = true;
			MainFrm.DTTObj.AddMsg(3, iGuid, 212, "name", "Panel " + GetDTTCaption()
					+ ": SaveRTCPanelConfiguration - RTC configuration saved");
		}
		catch (Exception e)
		{
			// A rollback failure is ignored so that the original error is the one logged.
			try
			{
				MainFrm.RTCObj.DB.RollbackTrans();
			}
			catch (SQLException ee)
			{
			}

			MainFrm.DTTObj.AddMsg(1, iGuid, 213, "name", "Panel " + GetDTTCaption()
					+ ": SaveRTCPanelConfiguration - error while saving RTC configuration (err=" + e.getMessage() + ")");
		}
		finally
		{
			// Runs on success and on failure, after commit or rollback.
			CmdIns.Close();
			CmdUpd.Close();
		}
		if (confirm)
		{
			// Fields are reloaded only after a successful commit.
			MainFrm.RTCObj.ReloadFields(Parent);
		}
	}
	
	@Override
	void GenericDrag(XMLNode node, Object dropobj) 
	{
		int button = Integer.parseInt(node.GetAttribute("par1"));
		String dragid = node.GetAttribute("obn");
		PField f = MainFrm.RD3FindField(dragid);
		
		//If multiple selection enabled and is active re-call generic drag helper
		//for every row selected on the panel
		if(EnableMultipleSel() && ShowMultipleSel())
		{

			//Multiple selection on a DO copy panel mode
			if(IsDO())
			{
				IDCollection c = Queries[0].IDColl;
				if (c != null)
				{
					//iterate the collection
					ListIterator it = c.GetCollection().listIterator();
					while (it.hasNext()) 
					{
						IDDocument d = (IDDocument)it.next();
						if(d.Selected())
							GenericDropHelper(node,f,dropobj,button,d);
					}
				}
			}
			else
			{
				//Normal multiselection
				int OldAttR = AttR;
				int OldActPos = Queries[0].GetAttRecNumber();
				boolean repos = true;
				// Each selected row i is brought to the top as record i+1 and attached as row 0
				// before firing, so the drag handler reads that row's values. Example: selected
				// index 4 means ScrollRecTo(5) with AttR 0.
				for(int i = 0; i<SelectedRows.length;i++)
					if(SelectedRows[i])
					{
						ScrollRecTo(i+1,MainFrm);
						AttR = 0;
						Queries[0].UpdateIMDB(AttR, true, false, true);
						// The original AttR and position go along so a drop on a panel can restore
						// them before the drop event fires.
						GenericDropHelper(node,f,dropobj,button,null,OldAttR,OldActPos);
						repos = false;
					}
				
				//When no row is attached reposition original position
				if(repos)
				{
					AttR = OldAttR;
					ScrollRecTo(OldActPos,MainFrm);
					Queries[0].UpdateIMDB(AttR, true, false, true);
				}
			}
		}
		else
			GenericDropHelper(node,f,dropobj,button,null);
	}	
	
	private void GenericDropHelper(XMLNode node, PField f, Object dropobj, int button,IDDocument sd)
	{
		GenericDropHelper(node,f,dropobj,button,sd,-1,-1);
	}
	
	private void GenericDropHelper(XMLNode node, PField f, Object dropobj, int button,IDDocument sd,int iAttR, int iActPos)
	{
		//Set as source of drag the given row if sd!=null (DO multiselection) or
		//the regular document (that could be null!)
		//MUST be the first line as MainFrm.ActivedProperty is used on event firing
		if(sd == null)
			sd = GetDocument();
				
		MainFrm.ActivedDocument = sd;
		if (MainFrm.ActivedDocument != null)
		{
			//Set also the Activeprop to get action info
			DOMDObj MD = MainFrm.ActivedDocument.GetMD();
			MainFrm.ActivedProperty = MD.GetProp(f.GetDOIdx(MainFrm.ActivedDocument));
		}		
		//Fire the drag event on the dragged panel
		MainFrm.DTTObj.AddMsg(3,iGuid,210,"IDPanel.OnGenericDrag","Panel "+GetDTTCaption()+": firing event OnGenericDrag");
		IDVariant draginfo = new IDVariant();

		Parent.OnGenericDrag(this, draginfo, new IDVariant(button), new IDVariant(f.Index));

		//Fire the drop event on the dropped object
		if (dropobj instanceof WebFrame) 
		{		
			WebFrame wf = (WebFrame)dropobj;
			String dropid = node.GetAttribute("oid");
			//continue tabbed pane case
			if(dropid.startsWith("tab") && wf.Parent != null &&  wf.FrIndex > -1 && wf.Parent.Frames[wf.FrIndex].InTabbed && wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx] != null)
			{
				OTabView tw = (OTabView)wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx].Content;
				tw.GenericDrop(node, draginfo);
			}
			else 
			{

				//Special case: dragging from a panel to a panel: change the focus to the dragged row
				//especially for subpanels to avoid woring with the actual panel row
				if (dropobj instanceof IDPanel && iAttR >= 0 && iActPos > 0)
				{
					AttR = iAttR;
					ScrollRecTo(iActPos, MainFrm);
					Queries[0].UpdateIMDB(AttR, true, false, true);
				}				
				wf.GenericDrop(node, draginfo);
			}
		}
		if (dropobj instanceof ACommand) 
		{
			MainFrm.CmdObj.GenericDrop((ACommand)dropobj, draginfo);
		}			
	}
	
	@Override
	void GenericDrop(XMLNode node, IDVariant draginfo) 
	{
		int x = Integer.parseInt(node.GetAttribute("par4"));
		int y = Integer.parseInt(node.GetAttribute("par5"));
		int button = Integer.parseInt(node.GetAttribute("par1"));
		int xb = Integer.parseInt(node.GetAttribute("par2"));
		int yb = Integer.parseInt(node.GetAttribute("par3"));
		String dropid = node.GetAttribute("oid");
		PField f = MainFrm.RD3FindField(dropid);
		
		// The list row is the number after ":lv" in the drop id, or -1 when the id has no such
		// part.
		int p = dropid.indexOf(":lv");
		int row = p == -1 ? -1 : Integer.parseInt(dropid.substring(p + 3));
		
		int col = f == null ? -1 : f.Index;
		MainFrm.DTTObj.SetRequestName("Generic Drop","Panel"+GetDTTCaption()+" Generic Drop",50);
		MainFrm.DTTObj.AddMsg(3,iGuid,210,"IDPanel.OnGenericDrop","Panel "+GetDTTCaption()+": firing event OnGenericDrop");
		IDVariant cancel = new IDVariant();
		
		//Synchronize with grouped panel
		IDDocument DropDoc = GetDocument(row);
		// With groups shown, par6 is an absolute record number. It replaces the row-based document
		// only when it is within RecordCount.
		if (node.GetAttribute("par6") != null && IsShowingGrouping() && Queries[0].IDColl != null)
		{
			int absRow = Integer.parseInt(node.GetAttribute("par6"));
			if(absRow <= Queries[0].RecordCount())
			{ 
				// Absolute positioning runs with UI mode on, and the previous mode is restored
				// afterwards.
				boolean WasUI = ((Queries[0].IDColl.UIMode()));
				if(!WasUI)
					Queries[0].IDColl.set_UIMode(true);
				
				Queries[0].IDColl.set_AbsolutePosition(absRow);
				DropDoc = Queries[0].IDColl.GetAt();
				if(!WasUI)
					Queries[0].IDColl.set_UIMode(false);
			}
		}
		Parent.OnGenericDrop(this, draginfo, cancel, new IDVariant(button), new IDVariant(x), new IDVariant(y), new IDVariant(xb), new IDVariant(yb), new IDVariant(col), new IDVariant(row),DropDoc);
	}	

	public void ResetGroupList()
	{
		//Ungroup the actuals
		for(int i = 0; i < GroupingList.size(); i++)
		{
			PField fn = (PField)GroupingList.get(i);
			//Find the related sort field
			PField sortFld = fn;
			// SortFld -1 means the field is its own sort field; otherwise sorting and grouping
			// state also live on Fields[SortFld].
			if(fn.SortFld != -1)
				sortFld = Fields[fn.SortFld];
			
			//Update graphically
			sortFld.SortMode = 0;
			sortFld.GroupDirection = 0;
			sortFld.RD3Change(14);
			fn.RD3Change(14);
			fn.SortMode = 0;
			fn.GroupDirection = 0;			
		}			
		GroupingList.clear();
	}
	
	public void AddToGroupingList(int fieldIdx,boolean ascending)
	{
		AddToGroupingList(fieldIdx,ascending,-1);
	}	
	
	public void AddToGroupingList(int fieldIdx, boolean ascending, int vs)
	{
		PField fn = Fields[fieldIdx];
		//Find the related sort field
		PField sortFld = fn;
		if(fn.SortFld != -1)
			sortFld = Fields[fn.SortFld];
		
		//If the sort field is not on the first panel then abort
		if(sortFld.IdxPanel != 0)
			return;
		
		//add to grouping list
		if(GroupingList.indexOf(fn) == -1)
			GroupingList.add(fn);
	
		//Update graphically
		sortFld.GroupDirection = ascending ? 1 : -1;
		fn.GroupVS = vs;
		fn.GroupDirection = ascending ? 1 : -1;			
	}
	
	public void RemoveFromGroupingList(int fieldIdx)
	{
		PField fn = Fields[fieldIdx];
		//Find the related sort field
		PField sortFld = fn;
		if(fn.SortFld != -1)
			sortFld = Fields[fn.SortFld];
		
		//If the sort field is not on the first panel then abort
		if(sortFld.IdxPanel != 0)
			return;

		if(GroupingList.indexOf(fn) >= 0)
			GroupingList.remove(fn);
		
		
		//Update graphically
		fn.RD3Change(14);
		fn.SortMode = 0;
		fn.GroupDirection = 0;

		Fields[fieldIdx].RD3Change(14);
		Fields[fieldIdx].SortMode = 0;
		Fields[fieldIdx].GroupDirection = 0;	
	}

	public boolean GroupingEnabled()
	{
		return iEnabledGrouping;
	}

	public void set_GroupingEnabled(boolean en)
	{

		iEnabledGrouping = en;
		RD3Change(45);
		
		// Disabling drops the group tree and list, tells the client to reset groups, and restores
		// sorting if sort fields remain.
		if(!en)
		{
			GroupRoot = null;
			ResetGroupList();
			MainFrm.RD3AddEvent("rstgrp", GetRD3Ident());
			ResetRD3Cache();
			//Reenable sorting when exiting grouping
			if(SortingList.size() > 0)
				EnableSorting();
		}
	}
	
	public boolean ShowGroups()
	{
		return iShowGroups;
	}
	
	public void set_ShowGroups(boolean sh)
	{
		// The flag and client change are kept even while grouping is disabled; only the list
		// transfer is skipped.
		iShowGroups = sh;
		RD3Change(46);		
		if(!GroupingEnabled())
			return;
		
		if(sh)
		{
			//just take the sortinglist fields and them to the 
			//grouping list
			ListIterator i = SortingList.listIterator(0);
			while (i.hasNext()) 
			{
				PField f = (PField) i.next();
				AddToGroupingList(f.Index,f.SortMode > 0);
			}
			SortingList.clear();
		}
		else
		{
			for(int i = 0; i < GroupingList.size(); i++)
			{
				PField fn = (PField)GroupingList.get(i);
				AddToSortList(fn.Index,fn.SortMode > 0);
			}
			GroupingList.clear();
		}
	}

	public void RefreshGrouping(boolean doSort)
	{
		// Grouping is rebuilt only when enabled, shown, and iStatus is 2.
		if(!GroupingEnabled() || !ShowGroups() || iStatus != 2)
			return;
		
		for(int i = 0; i < GroupingList.size(); i++)
		{
			PField fn = (PField)GroupingList.get(i);
					
			//Find the related sort field
			PField sortFld = fn;
			if(fn.SortFld != -1)
				sortFld = Fields[fn.SortFld];
			
			// Sorting follows the grouping order, so the groups come out as contiguous record
			// ranges.
			sortFld.SortMode = sortFld.GroupDirection;
			sortFld.RD3Change(14);
			fn.RD3Change(14);
			fn.SortMode = fn.GroupDirection;	
		}
		
		if(doSort)
			EnableSorting();			
		CreateGroups();
		ResetRD3Cache();
		MainFrm.RD3AddEvent("rstgrp", GetRD3Ident());
	}

	public void AddGroupInterval(int fldIdx, IDVariant min, IDVariant max, IDVariant label)
	{
		PField fn = Fields[fldIdx];
		PField sortFld = fn;
		if(fn.SortFld != -1)
			sortFld = Fields[fn.SortFld];
		
		if(sortFld.IdxPanel != 0)
			return;
		
		if(GroupingList.indexOf(fn) == -1)
			return;
		
		fn.AddGroupInterval(min, max, label);
	}

	public void ResetGroupIntervals(int fldIdx)
	{
		PField fn = Fields[fldIdx];
		if(GroupingList.indexOf(fn) == -1)
			return;
		fn.ResetGroupIntervals();
	}

	public boolean IsShowingGrouping() 
	{
		// Groups are displayed only in PanelMode 0 with a built tree, at least one grouping field,
		// and Status not 1.
		return GroupingEnabled() && GroupRoot != null && ShowGroups() && Status() != 1 && PanelMode == 0 && GroupingList.size() > 0;
	}

	public void SetGroupAggregation(int fldIdx, int aggr)
	{
		SetGroupAggregation(fldIdx,aggr,new IDVariant());
	}
	
	public void SetGroupAggregation(int fldIdx, int aggr, IDVariant label)
	{
		PField fn = Fields[fldIdx];
		fn.GroupAggregation = aggr;
		fn.GroupAggrLabel = label;
	}

	public void FireOnExpandingGroup(IDVariant expanded,IDVariant userOperation)
	{
		//Fire the expand event
		if(MainFrm != null)
			MainFrm.DTTObj.AddMsg(3,iGuid,57,"IDPanel.FireOnExpandingGroup","Panel "+GetDTTCaption()+": Fire FireOnExpandingGroup Event");
		Parent.OnExpandingGroup(this,expanded,userOperation);
	}

	public void HandleGrouping()
	{
		set_ShowGroups(!ShowGroups());
		//Reset with rstgroup and force the refresh
		if(!ShowGroups())
		{
			MainFrm.RD3AddEvent("rstgrp", GetRD3Ident());		
			ResetRD3Cache();	
			
			// The position is moved back by one page, the selected row is reset, and then the
			// original position is restored. Example: act 21, NumRows 10 gives 11 and then 21.
			int act = ActualPosition();
			set_ActualPosition(ActualPosition() - NumRows);
			set_SelectedRow(0);
			set_ActualPosition(act);
			RD3Change(23);
			RD3Change(31);
			SendPositions = true;
		} 
		else if(GroupRoot != null || GroupingList.size() > 0)
			RefreshGrouping(true);
	}
	
	public void RD3ExpandGroup(int expansionType,boolean expand)
	{
		if(!GroupingEnabled() || !ShowGroups() || GroupRoot == null)
			return;
		
		// The current record is passed as an absolute number: ActualPosition plus AttR.
		GroupRoot.RD3ExpandGroups(expansionType, expand, ActualPosition() + AttR);
	}

	public void CreateGroups()
	{
		PListGroup root = null;
		//Create the root group
		if(GroupingList.size() > 0)
		{
			root = new PListGroup(this);
			// The root covers every record, from 1 to GetNumRows.
			root.iStartingRecord = 1;
			root.iEndingRecord = GetNumRows();
			root.iExpanded = true;
		}
		
		if (root == null)
			return;
		
		//Save oldGroup stuff
		PListGroup oldRoot = GroupRoot;
		//Prepare the new group to be filled	
		GroupRoot = root;
		//Disable grouping events for populating the groups
		DisableNotification = true;
		//Do not search lookups on fields change
		DisableLookups = true;
		
		//Process all records
		int r = ActualPosition();
		int ar = AttR;
		set_SelectedRow(0);
		for(int i = 1; i <= Queries[0].RecordCount(); i++)
		{
			set_ActualPosition(i);
			root.GenerateGroups();
		}
		
		//because group are on records (groupPositions) 
		//these are corresponding
		set_ActualPosition(r - ar);
		set_SelectedRow(ar);
		
		//Reenable grouping events
		DisableNotification = false;
		DisableLookups = false;
		
		//Send the reset message!
		RD3Change(44);
		
		//Maintain old expanded and starting/last record values
		GroupRoot.MantainStatus(oldRoot);
	}	
		
	//Returns the field corresponding to the lookup used to decode fld
	//(current set with lookup)
	public PField GetDecodingField(PField fld) 
	{
	  // Index 0 is the main query; lookup queries start at 1.
	  for (int iq = 1; iq < Queries.length; iq++) 
	  {
	    // A query matches when every parameter with a master field refers to fld. A query with no
	    // such parameters also matches.
	    boolean okqry = true;
	    ListIterator llp = Queries[iq].LookupParams.listIterator();
	    while(llp.hasNext())
	    {
	    	PLookupParam lp = (PLookupParam)llp.next();
	    	boolean okpar=false;
	    	if(lp.MstField!=null) 
	    	{
	    		if(lp.MstField == fld)
	    			okpar=true;
	    		okqry &=okpar;
	    	}
	    }
	    if (okqry) 
	    {
	      // The first visible field of the matching query is returned; fld itself is returned when
	      // nothing matches.
	      for (int iqf = 0; iqf < Fields.length; iqf++) 
	      {
	        PField qf = Fields[iqf];
	        if (qf.IdxPanel == iq && qf.IsVisible(AttR, false)) 
	          return qf;
	      }
	    }
	  }
	  return fld;
	}
	
	public IDVariant ExportHeader() 
	{
		return ExportLabel;		
	}

	public void set_ExportHeader(IDVariant lab)
	{
		ExportLabel = lab;
	}
	  	
	// Called by rd3 when selection changes in a text field
	public void FieldTextSelectionChanged(int fieldIndex, int start, int end) 
	{
		PField f = Fields[fieldIndex];
		// The old selection is captured before it is overwritten, so the event receives both old
		// and new.
		IDVariant oldStart = new IDVariant(f.selStart);
		IDVariant oldEnd = new IDVariant(f.selEnd);
		f.selStart = start;
		f.selEnd = end;
		
		//Fire the event
		Parent.OnChangeTextSelection(this,new IDVariant(fieldIndex),oldStart,oldEnd);
	}

	public void OnRD3ClientFocus(int fldIndex, boolean gotFocus) 
	{
		Parent.OnFocus(this,new IDVariant(fldIndex),new IDVariant(gotFocus));
	}
	  	
	public void OnRD3ClientMouseOver(int fldIndex, int row) 
	{
		// Hovers outside the loaded rows are ignored.
		if(row < 0 || row >= NumRows)
			return;
		// The hovered row is loaded and ValidatingRow is set, so the style getters below read that
		// row during the event. The attached row is reloaded afterwards.
		ValidatingRow = row;
		if (row != AttR) 
			Queries[0].UpdateIMDB(row, true, false, false);
		Parent.OnMouseOver(this,new IDVariant(fldIndex),new IDVariant(row));
		ValidatingRow = -1;
		if (row != AttR) 
			Queries[0].UpdateIMDB(AttR, true, false, false);
	}

	public int BackgroundColor(int FldIdx) 
	{
		// A field with IdxPanel -1 has no per-row values. A per-row value of -1 (or an empty
		// string in the string getters) means no row override.
		if (ValidatingRow == -1 || Fields[FldIdx].IdxPanel == -1)
			return Fields[FldIdx].BackColor;
		else 
		{
			int i = Fields[FldIdx].bValues(ValidatingRow).LastBackColor;
			return (i == -1) ? Fields[FldIdx].BackColor : i;
		}
	}
	  	
	public void set_BackgroundColor(int FldIdx, int NewColor) 
	{
		Fields[FldIdx].SetBackgroundColor(NewColor);
	}
	  	
	public int ForegroundColor(int FldIdx) 
	{
		if (ValidatingRow == -1 || Fields[FldIdx].IdxPanel == -1)
			return Fields[FldIdx].ForeColor;
		else 
		{
			int i = Fields[FldIdx].bValues(ValidatingRow).LastForeColor;
			return (i == -1) ? Fields[FldIdx].ForeColor : i;
		}
	}
	  	
	public void set_ForegroundColor(int FldIdx, int NewColor) 
	{
		Fields[FldIdx].SetForegroundColor(NewColor);
	}
	  	
	public String FontModifiers(int FldIdx) 
	{
		if (ValidatingRow == -1 || Fields[FldIdx].IdxPanel == -1)
			return Fields[FldIdx].FontMod;
		else 
		{
			String s = Fields[FldIdx].bValues(ValidatingRow).LastFontMod;
			return (s == null || s.length() == 0) ? Fields[FldIdx].FontMod : s;
		}
	}
	  	
	public void set_FontModifiers(int FldIdx, String NewValue) 
	{
		Fields[FldIdx].SetFontModifiers(NewValue);
	}
	  	
	public String Mask(int FldIdx) 
	{
		if (ValidatingRow == -1 || Fields[FldIdx].IdxPanel == -1)
			return Fields[FldIdx].Mask;
		else 
		{
			String s = Fields[FldIdx].bValues(ValidatingRow).LastMask;
			return (s == null || s.length() == 0) ? Fields[FldIdx].Mask : s;
		}
	}
	  	
	public void set_Mask(int FldIdx, String NewMask) 
	{
		Fields[FldIdx].SetMask(NewMask);
	}
	  	
	public int Alignment(int FldIdx) 
	{
		if (ValidatingRow == -1 || Fields[FldIdx].IdxPanel == -1)
			return Fields[FldIdx].Alignment;
		else 
		{
			int i = Fields[FldIdx].bValues(ValidatingRow).LastAlignment;
			return (i == -1) ? Fields[FldIdx].Alignment : i;
		}
	}
	  	
	public void set_Alignment(int FldIdx, int NewValue) 
	{
		Fields[FldIdx].SetAlignment(NewValue);
	}
	  	
	public String Watermark(int FldIdx) 
	{
		return Fields[FldIdx].WaterMark();
	}
	  	
	public void set_Watermark(int FldIdx, String NewValue) 
	{
		Fields[FldIdx].set_WaterMark(NewValue);
	}
	
	public void FireGetLKE(IDCachedRowSet RS, IDVariant ntry, IDVariant nullv, IDVariant bskip, IDVariant bcancel, IDVariant fldindex )
	{
		Parent.OnGetLKE(this, RS, ntry, nullv, bskip, bcancel, fldindex);
	}
	
	public void OpenFieldComboBox(int FldIndex)
	{
		Fields[FldIndex].RD3Change(67);
		SetInput(-1, FldIndex, 2);
	}
	
	public void OpenFieldQBEFilterPopup(int FldIndex)
	{
		if(UseListQBEEnabled())
			Fields[FldIndex].RD3Change(79);
	}
	
	/**
	 * Wrapper method for the AddField method, without a page index.
	 */
	public int AddField(String Header, String FldCode
		   , int DataType, int MaxLength, int Scale
		   , int Flags, int NumRows, int VisualStyle
		   , int QueryIndex, int GroupIdx)
		{
			// A page index of -1 means the field is added without one.
			return AddField(Header, FldCode, DataType, MaxLength, Scale,
					Flags, NumRows, VisualStyle, QueryIndex, GroupIdx, -1);
		}

    /**
     * After deserialization the cached blob files may be gone from disk. Every valid blob cache
     * entry referenced by a non-null value of a data type 10 field is checked and saved again when
     * missing.
     */
    public void afterSerializeRead()
    {
        for (int i = 0; i < Fields.length; i++)
        {
            if (Fields[i].DataType == 10)
            {
                for (int nRow = 0; nRow < NumRows; nRow++)
                {
                    PField pf = Fields[i];
                    if (!IDL.IsNull(pf.Values[nRow].Value))
                    {
                        PBlobCache b = bQueries(0).GetBlobData(pf.Index, pf.Values[nRow].Value.intValue());
                        if (b != null && b.IsValid != 0)
                        {
                            String bPath = Glb.ToAbsolutePath(MainFrm, b.FileName);
                            //If the file does no longer exist, it is saved again
                            if (!VBFiles.FileExists(new IDVariant(bPath)))
                               bQueries(0).SaveBlobFile(b.BlobNum, MainFrm);
                        }
                    }
                }
            }
        }
    }

    /************************* PUBLIC SECTION ********************************/

    public boolean IsFluidPanel() {return FluidPanel;};

    public int AddField(String Header, String FldCode, int DataType, int MaxLength, int Scale,
                                          int Flags, int NumRows, int VisualStyle, int QueryIndex, int GroupIdx, int PageIdx)
    {
    // The new field's index is the old array length. It is also the index used for the table field
    // and the tab order, and it is returned.
    int i = Fields.length;
        PField[] f = new PField[i + 1];
        System.arraycopy(Fields, 0, f, 0, i);
        Fields = f;
        if (IsAdvTabOrderEnabled())
        {
            /*Grow tab order arrays to make room for the new field*/
            if (FormTabOrder != null)
            {
                int[] fto = new int[UFields() + 2];
                // Existing entries keep their positions and the new trailing slots stay zero. The
                // insertion loops below rely on those zeros.
                System.arraycopy(FormTabOrder, 0, fto, 0, FormTabOrder.length);
                FormTabOrder = fto;
            }
            if (ListTabOrder != null)
            {
                int[] lto = new int[UFields() + 2];
                System.arraycopy(ListTabOrder, 0, lto, 0, ListTabOrder.length);
                ListTabOrder = lto;
            }
        }
        Fields[i] = new PField();
        Fields[i].Index = i;
        Fields[i].Parent = this;
        Fields[i].set_MultiSelectionComboBox(MainFrm.ParamsObj().MultiSelectionComboBox);
        set_Header(2, i, Header);
        SetFieldPage(i, PageIdx, GroupIdx);
        SetFlags(2, i, Flags, -1);
        SetNumRow(2, i, 0, NumRows); //NumRow is also Form NumRow
        SetNumRow(2, i, 1, NumRows);
        SetFieldPanel(i, QueryIndex, FldCode, FldCode, DataType, MaxLength, Scale, -13997);
        if (VisualStyle == -1)
            VisualStyle = MainFrm.VisualStyleList.GetVS("2CBA05B9-623A-11D4-BDF0-301B4CC10101");
        set_VisualStyle(2, i, VisualStyle);
        //Struttura

        IMDB.TblDelete(MstTblIndex, 0);
        //The table may already have a field at this index: reuse it
        if (i >= IMDB.TblNumField(MstTblIndex))
        {
            int tblidx = IMDB.add_TblField(MstTblIndex);
            IMDB.set_FldCode(MstTblIndex, tblidx, FldCode);
            IMDB.SetFldParams(MstTblIndex, tblidx, DataType, MaxLength, Scale);
        }
        else
        {
            IMDB.set_FldCode(MstTblIndex, i, FldCode);
            IMDB.SetFldParams(MstTblIndex, i, DataType, MaxLength, Scale);
        }
        // Recreates the row deleted above, now with the new field included.
        IMDB.TblAddNew(MstTblIndex, 0);

        if (IsAdvTabOrderEnabled())
        {
            //The new field is inserted before the first field (after position 0) that is
            //neither visible nor enterable in list, shifting the following ones
            boolean findFistInvisible = false;
            int actListIdx = 0, LstIdx = 0;
            if (ListTabOrder != null)
            {
                // Once the new field takes a slot, each later entry moves one place down: the
                // value displaced from the previous slot is written here and this slot's old value
                // is carried on. The old value of the last slot is not kept.
                for (int li = 0; li < ListTabOrder.length; li++)
                {
                    if (findFistInvisible)
                    {
                        actListIdx = ListTabOrder[li];
                        ListTabOrder[li] = LstIdx;
                        LstIdx = actListIdx;
                    }
                    // Position 0 is never replaced, so the field first in tab order stays first
                    // even when it is hidden in list.
                    if (((Fields[ListTabOrder[li]].Flags & 0x20000) == 0) && ((Fields[ListTabOrder[li]].Flags & 0x40000) == 0) && !findFistInvisible && li > 0)
                    {
                        LstIdx = ListTabOrder[li];
                        ListTabOrder[li] = i;
                        findFistInvisible = true;
                    }
                }
                if (!findFistInvisible)
                {
                    // no such field: put the new one into the first free slot after position 0
                    for (int li = 1; li < ListTabOrder.length; li++)
                    {
                        // A zero entry counts as a free slot, because the grown array is padded
                        // with zeros. Position 0 is skipped since field 0 can legitimately sit
                        // there.
                        if (ListTabOrder[li] == 0)
                        {
                            ListTabOrder[li] = i;
                            break;
                        }
                    }
                }
            }
            findFistInvisible = false;
            actListIdx = 0;
            LstIdx = 0;
            if (FormTabOrder != null)
            {
                for (int li = 0; li < FormTabOrder.length; li++)
                {
                    if (findFistInvisible)
                    {
                        actListIdx = FormTabOrder[li];
                        FormTabOrder[li] = LstIdx;
                        LstIdx = actListIdx;
                    }
                    // Same insertion as the list order, applied to the form tab order. The flags
                    // are still the list visibility and enterability bits.
                    if (((Fields[FormTabOrder[li]].Flags & 0x20000) == 0) && ((Fields[FormTabOrder[li]].Flags & 0x40000) == 0) && !findFistInvisible && li > 0)
                    {
                        LstIdx = FormTabOrder[li];
                        FormTabOrder[li] = i;
                        findFistInvisible = true;
                    }
                }
                if (!findFistInvisible)
                {
                    // no such field: put the new one into the first free slot after position 0
                    for (int li = 1; li < FormTabOrder.length; li++)
                    {
                        if (FormTabOrder[li] == 0)
                        {
                            FormTabOrder[li] = i;
                            break;
                        }
                    }
                }
            }
        }

        return i;
    }

    /** returns the index of new group */
    public int AddGroup(int ObjType, String Header, int Flags, int VisualStyle)
    {
        int i = -1;
        // ObjType 1 adds a group and 0 adds a page. Any other value adds nothing and returns -1.
        switch ( ObjType ) {
        case 1:
            i = Groups.length;
            PGroup[] g = new PGroup[i + 1];
            System.arraycopy(Groups, 0, g, 0, i);
            Groups = g;
            Groups[i] = new PGroup();
            Groups[i].Index = i;
            Groups[i].Parent = this;
            Groups[i].set_Collapsible(MainFrm.ParamsObj().UseCollapsableGroups);
            set_Header(1, i, Header);
            SetFlags(1, i, Flags, -1);
            set_VisualStyle(1, i, VisualStyle);
            break;
        case 0:
            i = Pages.length;
            PPage[] p = new PPage[i + 1];
            System.arraycopy(Pages, 0, p, 0, i);
            Pages = p;
            Pages[i] = new PPage();
            Pages[i].Index = i;
            Pages[i].Parent = this;
            set_Header(0, i, Header);
            SetFlags(0, i, Flags, -1);
            set_VisualStyle(0, i, VisualStyle);
            break;
        default:
            break;
        }
        return i;
    }

    /* Handles the search box text by running the search */
    @Override
    void OnSearchBox(String txt)
    {
        IDVariant skip = IDVariant.FALSE;
        if (skip == IDVariant.FALSE)
            this.DoSearch(txt);
    }

    public void DoSearch(String txt)
    {

        // Filters are set between PanelCommand(2) and PanelCommand(4), which applies them
        // together.
        this.PanelCommand(2);
        // An out-of-range field index means automatic choice. The first field with flags 0x20000
        // and 0x10000, data class 3 and no "=" mask gets the filter. If no field matches, no
        // filter is set.
        if (iSearchBoxMobileFld < 0 || iSearchBoxMobileFld >= Fields.length)
        {
            for (int i = 0; i < Fields.length; i++)
            {
                PField f = Fields[i];
                boolean isHtml = ("=".equals(VS.Mask(f.VisualStyle)) || ("=".equals(f.Mask)));
                if  (((f.Flags & 0x20000) != 0 && (f.Flags & 0x10000) != 0 &&  Glb.ClassDT(f.DataType) == 3 && !isHtml))
                {
                    set_QBEFilter(i, txt, false);
                    break;
                }

            }
        }
        else
            set_QBEFilter(iSearchBoxMobileFld, txt, false);
        this.PanelCommand(4);
    }

    public void set_SearchBoxMobileFld(int f)
    {
        iSearchBoxMobileFld = f;
    }

    public int SearchBoxMobileFld()
    {
        return iSearchBoxMobileFld;
    }

    //Increase DynamicRows
    public void RD3MoreRows()
    {
        if (Status() == 2 && Queries[0].RecordCount() > DynamicRows)
        {
            // Grows in steps of the original dynamic row count, for example 20 + 10 = 30. It
            // applies only while the query has more records than are shown.
            int n = DynamicRows + OrgDynRows;
            SetDynRows(n, DynamicHeight);
        }
    }

    public boolean VisualFlag(int flag)
    {
        return (iVisualFlags & flag) != 0;
    }

    public void set_VisualFlag(int flag, boolean value)
    {
        // RD3Change(52) is sent only when the bit really changes. With flags 0x5, setting 0x4 to
        // true sends nothing.
        if ((iVisualFlags & flag) != (value ? flag : 0))
        {
            iVisualFlags = (iVisualFlags & ~(flag)) | (value ? flag : 0);
            RD3Change(52);
        }
    }

    /** Read the Badge, using the one of the validating row if any */
    public String Badge(int FldIdx)
    {
        // While a row is being validated, the badge of a field bound to a query comes from that
        // row. A null or empty row badge falls back to the field's own badge.
        if (ValidatingRow != -1 && Fields[FldIdx].IdxPanel != -1)
        {
            String s = Fields[FldIdx].bValues(ValidatingRow).LastBadge;
            if (s == null || s.length() == 0)
                s = Fields[FldIdx].iBadge;
            return s;
        }
        else
            return Fields[FldIdx].iBadge;
    }

    /** Set the Badge */
    public void set_Badge(int FldIdx, String NewBadge)
    {
        Fields[FldIdx].SetBadge(NewBadge);
    }

    /** Allows to read the FldClassName property */
    public String FldClassName(int FldIdx)
    {
        return Fields[FldIdx].ClassName();
    }

    /** Allows to set the FldClassName property */
    public void set_FldClassName(int FldIdx, String NewClass)
    {
        Fields[FldIdx].set_ClassName(NewClass);
    }

    /** Allows to read the GrpClassName property */
    public String GrpClassName(int GrpIdx)
    {
        return Groups[GrpIdx].ClassName();
    }

    /** Allows to set the GrpClassName property */
    public void set_GrpClassName(int GrpIdx, String NewClass)
    {
        Groups[GrpIdx].set_ClassName(NewClass);
    }

    /** Allows to read the MaxLKERows property */
    public IDVariant MaxLKERows(int FldIdx)
    {
        return new IDVariant(Fields[FldIdx].maxLKERows);
    }

    /** Allows to set the MaxLKERows property */
    public void set_MaxLKERows(int FldIdx, IDVariant newVal)
    {
        Fields[FldIdx].maxLKERows = newVal.intValue();
    }

    /** Read the Field Aggregate Function */
    public int FieldAggregateFunction(int FldIdx)
    {
        return Fields[FldIdx].AggregateFunction;
    }

    /** Set the Field Aggregate Function */
    public void set_FieldAggregateFunction(int FldIdx, int Funct)
    {
        Fields[FldIdx].AggregateFunction = Funct;
    }

    /** Refer this field to field for Multi Query sum */
    public void SetSumField(int FieldSumIdx, int FieldMQIdx)
    {
        Fields[FieldSumIdx].AggregateOfField = FieldMQIdx;
    }


    /* Updates the fields that show an aggregate of another field */
    private void UpdateAggregateFields()
    {
        for(int i = 0; i < Fields.length;++i)
        {
            PField f = Fields[i];
            // A non-negative AggregateOfField marks a field that shows the aggregate of another
            // field.
            if (f.AggregateOfField >= 0)
             set_FieldText(f.Index,GetFieldAggregate(f.AggregateOfField,f.AggregateFunction).stringValue());
        }
    }



    public void RD3ListQBE(int fieldIndex, String newQBE) throws Exception
    {
        if (iStatus != 2 || !UseListQBEEnabled()) return;
        int oldListQBE = iUseListQBE;
        // Restored right after the call, so the caller's setting is unchanged whatever the
        // outcome.
        iUseListQBE = 0; //This prevents updating the query twice when using Panel Command
        PanelCommand(2);
        iUseListQBE = oldListQBE;

        /*Aggiornamento QBE nei campi di lookup*/
        if (Fields[fieldIndex].IdxPanel > 0 && Queries[Fields[fieldIndex].IdxPanel].LKEParams != null)
        {
        	try {
	            PField lkeF = Fields[fieldIndex];
	            ListIterator ilke = Queries[lkeF.IdxPanel].LKEParams.listIterator();
	
	            while (ilke.hasNext())
	            {
	                PLookupParam lkp = (PLookupParam) ilke.next();
	                PField linkedField = Fields[lkp.FldIdx];
	                String fldQBE = "";
	                String locQBE;
	
	                int startIndex = 0;
	                while (newQBE.indexOf(linkedField.GetRD3Ident() + "#", startIndex) > -1)
	                {
	                    locQBE = "";
	                    int fldPos = newQBE.indexOf(linkedField.GetRD3Ident() + "#", startIndex);
	                    int idxLength = linkedField.GetRD3Ident().length() + 1;
	
	                    // A field's segment in newQBE runs from "ident#" up to the first "||fld"
	                    // or "@#@", or to the end of the string. For example, in "F1#abc||fldF2#x"
	                    // the segment for ident F1 is "abc".
	                    int pos1 = newQBE.indexOf("||fld", fldPos);
	                    int pos2 = newQBE.indexOf("@#@", fldPos);
	                    if (pos1 == -1 && pos2 == -1)
	                    {
	                        locQBE = newQBE.substring(fldPos + idxLength);
	                    }
	                    else if (pos1 == -1)
	                    {
	                        locQBE = newQBE.substring(fldPos + idxLength, pos2);
	                    }
	                    else if (pos2 == -1)
	                    {
	                        locQBE = newQBE.substring(fldPos + idxLength, pos1);
	                    }
	                    else
	                    if (pos1 < pos2)
	                    {
	                        locQBE = newQBE.substring(fldPos + idxLength, pos1);
	                    }
	                    else if (pos2 < pos1)
	                    {
	                        locQBE = newQBE.substring(fldPos + idxLength, pos2);
	                    }
	                    // Empty segments are dropped. Repeated references to the same field are
	                    // joined with that field's QBE separator.
	                    if (locQBE.length() > 0)
	                        fldQBE += (fldQBE.length() == 0 ? "" : linkedField.GetQBESep()) + locQBE;
	
	                    startIndex = fldPos + idxLength; //continue searching after this reference
	
	                }
	
	                set_QBEFilter(lkp.FldIdx, fldQBE); //aggiornamento QBE de campo riferito

                    // The filter above has already been set with the bare ";". Only the text
                    // copied into the lookup queries gets "; ".
                    if (linkedField.GetQBESep().equals(";"))
                        fldQBE = fldQBE.replace(";", "; ");

	                // Query 0 is skipped. Only lookup queries whose parameters refer to the linked
	                // field are updated, through the first of their fields visible in row AttR.
	                for (int iq = 1; iq < Queries.length; iq++)
	                {
	                    boolean okqry = false; //la query contiene il field mastro
	                    ListIterator jj = Queries[iq].LookupParams.listIterator(0);
	                    while (jj.hasNext())
	                    {
	                        PLookupParam lp = (PLookupParam) jj.next();
	                        if (lp.MstField == linkedField)
	                            okqry = true;
	                    }
	                    if (okqry)
	                    {
	                        for (int ff = 0; ff < Fields.length; ff++)
	                        {
	                            PField qf = Fields[ff];
	                            if (qf.IdxPanel == iq && qf.IsVisible(AttR, false))
	                            {
	                                qf.bValues(AttR).Value = new IDVariant(fldQBE); //trucchetto per memorizzare direttamente nel field
	                                Queries[iq].UpdateLookup(-1,MainFrm);
	                                break;
	                            }
	                        }
	                    }
	                }
	            }
        	} catch (Exception e) {
        		// Closes the PanelCommand(2) bracket opened above before the exception propagates.
        		PanelCommand(4);
        		throw (e);
        	}
        }
        else
        {
            set_QBEFilter(fieldIndex,newQBE);
        }

        PanelCommand(4);

    }

    public void RD3ClearAllListQBE()
    {
        if (iStatus != 2 || !UseListQBEEnabled()) return;
        int oldListQBE = iUseListQBE;
        iUseListQBE = 0; //This prevents updating the query twice when using Panel Command
        PanelCommand(2);
        iUseListQBE = oldListQBE;
        // Runs between the opening and closing panel commands, so the cleared filters are applied
        // in one requery.
        PanelCommand(32);
        PanelCommand(4);
        // The notification is sent only after the command is closed, and only for fields with flag
        // 0x10000.
        for (int i = 0; i < UFields(); i++)
        {
            if ((bFields(i).Flags&(0x10000)) != 0)
                bFields(i).RD3Change(77);
        }

    }

    //Loads more rows by raising Queries[0].MaxRows
    private void LoadMoreRows()
    {
        if (Queries[0] == null) return;
        if (this.Status() == 3) return;
        if (this.LoadingPolicy() == 0)
            return;
        if (Status() == 2 && Queries[0].IsDO)
        {
            /* if document is modified do not load more rows */
            boolean isdomod = false;
            if (Queries[0].IDColl != null)
                isdomod = Queries[0].IDColl.IsModified();
            else
            {
                IDDocument Doc = GetDocument();
                if (Doc != null)
                    isdomod = Doc.IsModified();
            }
            // Requerying would replace rows of a modified document, so loading stops here.
            if (isdomod) return;
        }

        int maxRows = (IsDO() && Queries[0].IDColl != null)
                ? Queries[0].IDColl.MaxRows : Queries[0].MaxRows;

        // A limit of 0 means nothing was truncated, so there is nothing more to load.
        if (maxRows > 0)
        {
            // For a document collection more rows exist only when HasMoreElements is set.
            // Otherwise a record count equal to the limit means the limit was reached.
            if ((IsDO() ? Queries[0].IDColl != null && Queries[0].IDColl.HasMoreElements : Queries[0].RecordCount() == maxRows))
            {
                // The first limit seen is kept and added on each call, so a starting limit of 50
                // grows to 100, then 150.
                if (MaxRowsOrg == 0)
                    MaxRowsOrg = maxRows;
                Queries[0].MaxRows = maxRows + MaxRowsOrg; //just raise
                RefreshQuery(MainFrm);
            }
        }
    }

    /** Enable/disable fluid list mode */
    public void set_FluidList(boolean NewValue)
    {
        // With BrowserInfo() equal to 1, fluid mode is always off.
        if (MainFrm.BrowserInfo() == 1)
        {
            NewValue = false;
        }
        if (this.FluidPanel != NewValue)
        {
            this.FluidPanel = NewValue;
            this.RD3Change(57);

            // Fluid mode needs dynamic rows. When none are set it starts with 30 rows.
            if (DynamicRows == 0)
            {
                //without dynamic rows a default number of rows is set
                SetDynRows(30, false);
            }
        }
    }

    /** Returns true when fluid list mode enabled */
    public boolean FluidList()
    {
        return this.FluidPanel;
    }

    public boolean HasListVisibilityControl()
    {
        for (int i = 0; i < Fields.length; i++)
        {
            // True when at least one field shown in list lets the user toggle its list visibility.
            if ((Fields[i].Flags & 0x20000) != 0
                    && (Fields[i].Flags & 0x10000) > 0 && Fields[i].VisualFlag(4096))
                return true;
        }
        return false;
    }

    public void RD3FldChangedShowList(PField fld, boolean showInList)
    {
        // Acts only when the field allows the user to control its list visibility (flag 4096) and
        // the requested state differs from the current one.
        if ((fld.VisualFlag(8192) != showInList) && (fld.VisualFlag(4096)))
        {
            MainFrm.DTTObj.SetRequestName("Change List Layout", "Panel " + GetDTTCaption() + " changed list layout", 30);

            RD3ChangeListVis = true;
            fld.set_VisualFlag(8192, showInList);
            fld.UserChangedField = true;

            // isFinal is false here, since this comes from a single client change.
            FireOnFieldListVisibilityChanged(fld.Index, showInList, false);
        }
    }

    public void FireOnFieldListVisibilityChanged(int fld, boolean newValue, boolean isFinal)
    {
        if (this.MainFrm != null)
        {
            MainFrm.DTTObj.AddMsg(3, this.iGuid, 199, "IDPanel.FireOnFieldListVisibilityChanged", "Panel " + GetDTTCaption() + ": Fire OnFieldListVisibilityChanged Event");
        }

        this.Parent.OnFieldListVisibilityChanged(this, new IDVariant(fld), new IDVariant(newValue), new IDVariant(isFinal));
    }

}
