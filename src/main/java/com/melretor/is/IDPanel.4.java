package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.Rect;
import com.melretor.doc.DOMDProp;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

public final class IDPanel extends WebFrame implements Serializable {

	/** 非0时CalcLayout不执行初始化部分*/
	int iStatus = 0;
	/** 面板标志位*/
	public int Flags = 0;
	/** 0		List<br>
		1		Form<br>
		-1	首次布局前
	*/
	public int PanelMode = -1;
	/** 列表的行数*/	
	public int NumRows = 0;
	/** 行中最多的网格高度，根据各字段自身高度计算*/
	public int MaxHRow = 0;
	public boolean ShowRowSelector = true;
	public int DynamicRows = 0;
	/** 初始化状态，为5或6时在布局中先填充面板*/
	public int InitStatus = 1;
	/** 所占空间坐标,纯列表部分*/
	public int ListLeft = 0, ListTop = 0, ListWidth = 0, ListHeight = 0;
	/** 当前行在网格中的位置*/
	public int AttR = 0;
	/** 列表纵向缩放模式*/
	int VListResizeMode = 0;
	/** 列表横向缩放模式*/
	int HListResizeMode = 0;
	int LastResizeWidth = 0, LastResizeHeight = 0;
	/** 面板的所有字段*/
	PField[] Fields;
	/** 页*/
	PPage[] Pages;
	/** 组*/
	PGroup[] Groups;
	/** 涉及的SQL查询*/
	PQuery[] Queries;
	/** 主查询中的字段*/
	PField[] MasterFields;
	/** 主查询中显示的字段*/
	PField[] PresentFields;
	/** 排序列表*/
	ArrayList SortingList = new ArrayList();
	/** 每行的错误消息*/
	String[] RowErrors;
	/** 行选择标志*/
	boolean[] RDRowSel = new boolean[0];
	/** 主表内部名称*/
	String MasterRowName = "";
	/** 面板的外框矩形*/
	Rect BoundRect;
	/** 主面板所在框架的索引，0表示没有主面板*/
	public int MasterPanelIdx = 0;
	/** 列表字段的右边界*/
	int ScrollPos = -1;
	/** 每行的更新计数*/
	int[] iRowUpdateCount;
	/** 原始最大记录数*/
	int MaxRowsOrg = 0;
	/** 列表中的第一个字段*/
	public PField FirstListFld = null;
	/** 列表中的最后一个字段*/
	public PField LastListFld = null;
	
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
}
