/*
 * Shows and edits the rows of a master query either as a multi-row list (PanelMode 0) or as a
 * single-record form (PanelMode 1), painting its PField and PGroup children itself and hosting
 * shared Swing editors for the focused field. The panel moves through statuses kept in iStatus: 1
 * while QBE criteria are typed, 2 while browsing found records, 3 once the shown row holds edits,
 * with 0 before the first layout. Commands, keys and mouse clicks converge on SetInput, MemoInput
 * and the Queries[0] cursor, whose top record plus the slot AttR gives the current record. The
 * setters (SetSize, SetRect, SetFlags and others) configure it, and CalcLayout must then run to
 * build PresentFields, MasterFields and the row buffers that most other methods read. Page,
 * layout, command, status and validation events go to Parent, which can veto several of them.
 */
package com.melretor.ia;

import com.melretor.IDCachedRowSet;
import com.melretor.IDL;
import com.melretor.IDRemoteConnection;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.idre.CIDREObj;
import com.toedter.calendar.JCalendar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Popup;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

public final class IDPanel extends WebFrame implements ComponentListener, MouseInputListener, FocusListener, KeyListener, AdjustmentListener, MouseWheelListener, ChangeListener{

/**
 * Statuses used throughout: 0 before the first criteria entry, 1 while QBE criteria are typed, 2
 * while browsing found records, 3 once the displayed row has unsaved edits; set_Status is the
 * setter that also informs Parent.
 */
int iStatus = 0; // Stato corrente del panel
public String Code = "";
int Enabled = 1;
int Flags=0;
/**
 * RoleFlags starts with every bit set, so EnableRoleFlags leaves the panel's Flags untouched until
 * SetRoleFlags narrows this mask.
 */
int RoleFlags=-1;
/**
 * -1 means no layout has been computed yet: CalcLayout then picks list (0) or form (1) from Flags,
 * and SetFlags and SetRoleFlags request a relayout only once this is no longer -1.
 */
int PanelMode = -1;
/**
 * NumRows is the number of row slots visible at once, recomputed by CalcLayout and 1 in form mode;
 * MaxHRow is the tallest list column height, which is also the pitch unit for list rows.
 */
int NumRows = 0;
int MaxHRow = 0;
int HeaderSize=0;
public int FrIndex=0;

// Coordinate
Rectangle ListRect,BoundRect;

/**
 * AttR is the on-screen slot (0 to NumRows-1) holding the current row; the record number is
 * Queries[0].GetAttRecNumber()+AttR, and a result above RecordCount() denotes the empty slot after
 * the last record, which is where inserts happen.
 */
int AttR = 0;
/**
 * AttC indexes PresentFields, not Fields; the MstCol of each present field maps back the other
 * way.
 */
int AttC = 0;
PField FocusField = null;
Dimension LastSize=null;
/**
 * -9999 means not yet measured; the first stretching relayout stores the gap between the list's
 * right edge and the panel edge, which column stretching in CalcLayout then tries to preserve.
 */
int OffsList = -9999;
/**
 * Index in Fields where the next round of one-pixel column stretching starts, so extra width is
 * shared evenly over successive resizes instead of always landing on the first stretchable column.
 */
int LastColumnStretched=0;
PField PressedButton = null;
    /**
     * Resize modes for ListRect, set by SetRect with ObjType -1: in CalcLayout mode 2 shifts the
     * list by the size change and mode 3 stretches it.
     */
    int HResMode=0;
    int VResMode=0;
    int iVisualStyle=0;

// Liste
PField Fields[];
PPage Pages[];
PGroup Groups[];
PQuery Queries[];
/**
 * Both are rebuilt by CalcLayout: MasterFields holds every field with IdxPanel 0, PresentFields
 * only those that are also present in the current layout, in Fields order.
 */
PField MasterFields[];
PField PresentFields[];
/**
 * Fields in the order they were added as sort keys; the first element is the primary key, and
 * mouseReleased compares against it to decide whether a header click toggles or restarts sorting.
 */
LinkedList SortingList = new LinkedList();

boolean IsHandCursor = false;

/**
 * One error message per row slot, resized to NumRows by CalcLayout; an empty string means the row
 * has no row-level error, which IsRowInError relies on since it calls length() on each entry.
 */
String RowErrors[];

/**
 * While this is 0 or more, FieldText, set_FieldText, OrgValue, set_ToolTip, SetFlags and IsNewRow
 * act on that row instead of AttR; ValidateRow and UpdateDynProp set it around their Parent
 * callbacks and put it back to -1 afterwards.
 */
public int ValidatingRow = -1;
String IndText = "";
String MasterRowName = "";
WebEntryPoint MainFrm;
IMDBObj IMDB;
int MstTblIndex=0;
public VisAttrList VS;
/**
 * One document shared by the single-line and multi-line editors, so text typed in either is held
 * in the same place.
 */
CharLimitDocument TxtDoc = new CharLimitDocument();
JTextField CtrlEdit = new JTextField();
JTextArea CtrlArea = new JTextArea();
JScrollPane ScrollArea;
JComboBox CtrlCombo = new JComboBox();
JCalendar CtrlDate = new JCalendar();
Popup CtrlDatePopup=null;
/**
 * The editor component currently in use; focusGained skips its refresh when focus returns from it,
 * and Escape only discards input when it is the combo or the date picker.
 */
JComponent CtrlUsed=null;
/**
 * Re-entrancy guards: flInsideFocus for SetInput, flInsideMemoInput for MemoInput,
 * flInsideUpdatePanel for UpdatePanel; flRecalcLayout and flResetFocus defer a relayout and an
 * editor reset to the next paintComponent.
 */
boolean flInsideFocus = false;
boolean flInsideMemoInput = false;
boolean flInsideUpdatePanel = false;
boolean flRecalcLayout = false;
boolean  flIgnoreFocus = false;
public boolean flResetFocus = false;
/**
 * Results of the last HitTest, shared by the mouse handlers, OnDoubleClickEdit and getToolTipText;
 * HitPoint is in content coordinates, already shifted by the scroll position.
 */
Object ToolTipObj = null;
Object HitObject = null;
int HitFlags = 0;
int HitRow = 0;
Point HitPoint = null;
/**
 * HitFlags combines these bits: HIT_FIELD|HIT_VALUE is a value cell, HIT_FIELD|HIT_OBJECT a field
 * header or label, HIT_GROUP|HIT_OBJECT a group box.
 */
static final int HIT_FIELD = 1;
static final int HIT_GROUP = 2;
static final int HIT_OBJECT = 16;
static final int HIT_VALUE = 32;
/**
 * Command bitmasks rebuilt by OnSetFocus with the same bit values as PanelCommand's CmdIdx;
 * PanelCommand rejects a command whose bit is clear in either mask, so EnableState 0x48 allows
 * command 8 but not 16.
 */
int EnableState = -1;
int VisibleState = -1;
public boolean HasFocus=false;
boolean DebugFocus = false;
IDPanel ParentPanel=null;
JScrollBar HScrollBar = null;
JScrollBar VScrollBar = null;
JPanel ContHScrollBar = null;
JLabel ScrollIcon=null;
/**
 * Scroll metrics in pixels set by SetScrollSizes: total content size, page step and line step.
 */
Dimension m_totalDev;
Dimension m_pageDev;
Dimension m_lineDev;
boolean m_bInsideUpdate=false;
/**
 * Either flag makes UpdateBars return at once; m_bInsideUpdate also stops adjustmentValueChanged
 * from scrolling records while the code itself moves the vertical bar.
 */
boolean DeferUpdateBars = false;
boolean SBAdded = false;
/**
 * Action run once by UpdatePanel when it finds the panel in status 1: 2 runs a find, 3 or 4 starts
 * an insert (4 also pre-marks the row as modified in GoInsertRecord); 1 means nothing pending, and
 * set_Status to any status but 1 clears it.
 */
public int InitStatus = 1;
JTabbedPane tab = null;
public int PanelPage = 0;
/**
 * Set when UpdatePanel skips its work because the panel is hidden or in an unselected tab; the
 * next paintComponent reruns UpdatePanel.
 */
boolean WasHidden=false;
public boolean Freezed=false;
public boolean ShowToolbar=true;
public boolean ShowStatusbar=true;
CIDREObj MyBook=null;

	/**
	 * Builds the scroll bars and the shared editors; the bars are not added to any container here,
	 * because CalcLayout attaches them to the parent once the panel has one. The panel and each
	 * editor report keys to this panel, to Parent and to the entry point w, and focus changes to
	 * this panel.
	 */
	public IDPanel(WebEntryPoint w,WebForm p,int idx,String c)
	{
		MainFrm = w;
		Parent = p;
		FrIndex = idx;
                Code=c;
                this.setFocusable(true);
                this.setFocusCycleRoot(true);
		ContHScrollBar =new JPanel(new BorderLayout());
		ContHScrollBar.setVisible(false);
		ScrollIcon =new JLabel(w.ScrollIcon);
		ScrollIcon.setVisible(false);
		HScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
		HScrollBar.setVisible(false);
		VScrollBar = new JScrollBar(JScrollBar.VERTICAL);
		VScrollBar.setVisible(false);
		HScrollBar.addAdjustmentListener(this);
		VScrollBar.addAdjustmentListener(this);
		ContHScrollBar.add(HScrollBar,BorderLayout.CENTER);
		ContHScrollBar.add(ScrollIcon,BorderLayout.EAST);
		
		CtrlEdit.setBorder(null);
		CtrlEdit.setVisible(false);
		CtrlArea.setBorder(null);
		CtrlArea.setVisible(false);
		CtrlArea.setLineWrap(true);
		CtrlArea.setWrapStyleWord(true);
		CtrlCombo.setVisible(false);
		// The date picker is not added to the panel; it only gets a fixed size here.
		CtrlDate.setSize(new Dimension(200, 150));
		CtrlDate.setBorder(BorderFactory.createRaisedBevelBorder());
		// With no layout manager the editors keep whatever bounds the fields give them.
		setLayout(null);
		ScrollArea = new JScrollPane(CtrlArea);
		ScrollArea.setBorder(null);
		add(CtrlEdit);
		add(ScrollArea);
		add(CtrlCombo);
		addComponentListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		this.addFocusListener(this);
		this.addKeyListener(this);
		this.addKeyListener(Parent);
		this.addKeyListener(w);
		CtrlEdit.addKeyListener(this);
		CtrlEdit.addKeyListener(Parent);
		CtrlEdit.addKeyListener(w);
		CtrlEdit.addMouseListener(this);
		CtrlEdit.addFocusListener(this);
		CtrlEdit.setDocument(TxtDoc);
		CtrlArea.addKeyListener(this);
		CtrlArea.addKeyListener(Parent);
		CtrlArea.addKeyListener(w);
		CtrlArea.addFocusListener(this);
		CtrlArea.setDocument(TxtDoc);
		CtrlCombo.addKeyListener(this);
		CtrlCombo.addKeyListener(Parent);
		CtrlCombo.addKeyListener(w);
		CtrlCombo.addFocusListener(this);
		CtrlDate.addKeyListener(this);
		CtrlDate.addKeyListener(Parent);
		CtrlDate.addKeyListener(w);
		CtrlDate.addFocusListener(this);
		ToolTipManager.sharedInstance().registerComponent(this);
	}
        
        /**
         * Returns this panel only for an exact match with its own Code, otherwise null.
         */
        public WebFrame SearchObject(String iCode)
        {
            if(iCode.equals(Code)) return this;
            else return null;
        }
	
	//' Restituisce la pagina del Pages attiva
	public int Page(){
		// PanelPage is zero-based, so this returns the one-based page number.
		return PanelPage+1;
	}
	
	/**
	 * -1 is ignored; Parent is asked only when the page actually differs and may veto through
	 * Cancel. On acceptance the layout is recomputed and the tab strip, if any, is synchronised;
	 * since its index then equals PanelPage, stateChanged does not call back in.
	 */
	public void set_Page(int NewValue){
		if(NewValue==-1) return;
		IDVariant Cancel = new IDVariant();
		if( PanelPage != NewValue)	Parent.OnChangePage(this, new IDVariant(NewValue),Cancel);
		if( Cancel.isFalse())
		{
			PanelPage = NewValue;
			CalcLayout();
			if(tab!=null) tab.setSelectedIndex(PanelPage);
		}
	}
	
	//' Restituisce il panelMode del panel
	public int Layout(){
		return PanelMode;
	}
	
	//' Assegna un nuovo valore al panelMode
	public void set_Layout(int NewValue){
		// Switching happens only in status 1 or 2 and when the mode changes, and Parent may veto.
		// AttR is folded into the query cursor first, so with top record 10 and AttR 3
		// ScrollRecBy(3) makes record 13 the one the new mode shows; then the editor is committed
		// and AttR reset to 0. Exceptions from re-seating the cursor are swallowed, and
		// flResetFocus makes the next paint restore the editor.
		IDVariant Cancel = new IDVariant();
		if( (iStatus == 2 || iStatus == 1) && PanelMode != NewValue)
		{
			Parent.OnChangeLayout(this, new IDVariant(NewValue),Cancel);
			if( Cancel.isFalse())
			{
				PanelMode = NewValue;
				if( AttR > 0) //Passo da TABELLA a SCHEDA
				ScrollRecBy( AttR);
				MemoInput( false);
				AttR =0;
				CalcLayout();
				try{
					Queries[0].ScrollTo( Queries[0].GetAttRecNumber());
					if( iStatus == 2 ) Queries[0].FillPanel();
				}catch(Exception e){}
				flResetFocus = true;
			}
		}
	}
	
	/**
	 * Lookup queries start at index 1; their caches are cleared before the master query recomputes
	 * lookups, -1 meaning all rows.
	 */
	public void RefreshLookup(){
		for( int i=1;i<Queries.length;i++)
		Queries[i].ClearLookupBuffer();
		Queries[0].DoUpdateLookups(-1);
	}
	
	//' Lancia il comando specificato
	public boolean PanelCommand(int CmdIdx){
		// CmdIdx is a single command bit. Before the panel has a status, the command forces a
		// first layout and skips the enable check; otherwise both EnableState and VisibleState
		// must contain the bit. Parent may veto, and pending editor text is committed first; only
		// commands 1, 32 and 64 still run when that commit is cancelled.
		if(Status()==0) CalcLayout();
		else if((CmdIdx & EnableState)==0 || (CmdIdx & VisibleState )==0){
			System.err.println("Disabled Command");
			return false;
		}
		IDVariant Cancel = new IDVariant();
		Parent.OnPanelCommand(this,new IDVariant(CmdIdx),Cancel);
                if(Cancel.isTrue()) return false;
		if( !MemoInput(false) && CmdIdx != 1 && CmdIdx != 32 &&  CmdIdx != 64){
			System.err.println("MemoInput False");
			return false;
		}
		switch(CmdIdx){
			// Toggles between list (0) and form (1).
			case 1: 		set_Layout(PanelMode==0?1:0);
											break;
			case 2:	EnterQBE();
											  break;
			case 4: 				FindData( false, false);
			                                  break;
			case 8:  		GoInsertRecord();
											  break;
			case 16: 		 	DeleteRecord();
											  break;
			case 32: 			CancelUpdate();
		                                          break;
			case 64: 			RefreshQuery();
		                                          break;
			case 128: 				UpdateRecords();
			                                  break;
			case 256: 			DuplicateRecord();
			                                  break;
			case 512:					OnDoubleClickEdit(false);
											  break;
			// Commands 1024 to 8192 go to the current column's field, which receives the command
			// number itself.
			case 1024:
			case 2048:case 4096:
			case 8192:			PresentFields[AttC].OnBlobCommand(CmdIdx);
											  break;
			case 16384: // Print Command
				PrintBook();
		}
		return true;
	}
	
	/**
	 * Re-syncs the panel from the IMDB. With Flags bit 0x100 set it defers, marking WasHidden,
	 * while the panel is hidden, has zero height, or its container is not the selected tab of an
	 * enclosing JTabbedPane; paintComponent resumes it later.
	 */
	public void UpdatePanel(){
		boolean modif=false;
		boolean flSetFocus = false;
		if(Freezed) return;
		if((Flags & 0x100)!=0){
			Component ParentTab=getParent().getParent();
			Component SelTab=getParent();
			if(ParentTab instanceof JTabbedPane) SelTab=((JTabbedPane)ParentTab).getSelectedComponent();
			if(!isVisible() || getHeight()==0 || SelTab!=getParent()){
				WasHidden=true;
				return;
			}
		}
		// Prevents re-entry, for example through SetModified saving the row, whose ValidateRow
		// calls UpdatePanel again.
		if(flInsideUpdatePanel) return;
		flInsideUpdatePanel = true;
		int n = Queries[0].RecordCount();
		int m = Queries[0].GetAttRecNumber()+AttR;
		// Master fields pull IMDB values only when the master table changed and editing is allowed
		// for the current slot: an existing record (m <= n) needs bit 0x200000, the slot past the
		// end needs bit 0x800000, and status 1 needs neither. With n 10, m 11 requires 0x800000.
		if( ((m <= n) || (Flags & 0x800000)!=0 || iStatus==1)&&((m > n) || (Flags & 0x200000)!=0 || iStatus==1)&& MstTblIndex > -1 && IMDB.TblModified(MstTblIndex,1))
		{
			for(int i=0;i<MasterFields.length;i++){
				boolean imodif=MasterFields[i].UpdateField();
				modif = modif || imodif;
			}
			// A changed value puts the row into modified state, and the editor is committed with
			// Mod true so lookups and dynamic properties follow.
			if(modif)
                        {
				SetModified();
				flSetFocus = true;
				MemoInput(true);
			}
		}

		boolean CheckLookups=true;
		// When the master query reports changed parameters the search is rerun with the same
		// criteria: row 0 is cleared, refilled from LastQBE, FindData is forced through flUpdate,
		// and the cursor returns to the record number it had before.
		if((iStatus == 1 ||iStatus == 2) && Queries[0].UpdateParam(WasHidden)){
			int AttRow = Queries[0].GetAttRecNumber();
			MemoInput(false);
			Queries[0].CloseData();
			SaveQBE(3);
			SaveQBE(2);
			FindData( false, true);
			CheckLookups=false;
			flSetFocus = false;
			ScrollRecTo(AttRow);
		}

		// A lookup query is checked when it is tied to no field or to a field with flag bit
		// 0x800000; the first one reporting changed IMDB parameters triggers one full lookup
		// refresh for all rows.
		if(CheckLookups){
			for(int i=1;i<Queries.length;i++){
				if(Queries[i].FieldIndex==-1){
					if(Queries[i].CheckIMDBLookupParam()){
						Queries[0].DoUpdateLookups(-1);
						break;
					}
				}
				else if((Fields[Queries[i].FieldIndex].Flags & 0x800000)>0){
					if(Queries[i].CheckIMDBLookupParam()){
						Queries[0].DoUpdateLookups(-1);
						break;
					}
				}

			}
		}
		
		// A pending InitStatus action runs once the panel is in status 1, then is cleared.
		if(InitStatus!=1 && iStatus == 1){
			switch(InitStatus){
				case 2:	FindData(false,false); break;
				case 3:
				case 4:	GoInsertRecord();break;
			}
			InitStatus = 1;
		}
		// Focus is restored only when IMDB values changed the row and no re-find took place.
		if(flSetFocus) OnSetFocus();
		if(HasFocus) UpdateIndicator(false);
		flInsideUpdatePanel = false;
	}
	
	public IDCachedRowSet MasterRS(){
		return Queries[0].RS;
	}
	
	/**
	 * Installs an external row set as the master data, locates its master field index, switches to
	 * browsing and shows the first record.
	 */
	public void set_MasterRS(IDCachedRowSet NewRS) {
		Queries[0].RS = NewRS;
		Queries[0].GetMasterFieldIndex();
		set_Status(2);
		ScrollRecTo(0);
	}
	
	public IDVariant GetWhereClause(){
		return new IDVariant(Queries[0].LastWhereClause);
	}
	
	/**
	 * ObjType 0 is a page, 1 a group, 2 a field, and other types return an empty string; the other
	 * (ObjType, ObjIndex) accessors below use the same numbering, with -1 meaning the panel
	 * itself.
	 */
	public String Header(int ObjType,int ObjIndex){
		switch( ObjType ){
			case 0:		return Pages[ObjIndex].Header;
			case 1:		return Groups[ObjIndex].Header;
			case 2:		return Fields[ObjIndex].Header;
			default:
		}
		return "";
	}
	
	/**
	 * A field header is re-measured only once the panel has a status, i.e. after CalcLayout has
	 * run.
	 */
	public void set_Header(int ObjType,int ObjIndex, String NewValue){
		switch( ObjType ){
			case 0:		Pages[ObjIndex].Header = NewValue; break;
			case 1:		Groups[ObjIndex].Header = NewValue; break;
			case 2: {
									Fields[ObjIndex].Header = NewValue;
									if(iStatus!=0) Fields[ObjIndex].AdjustHeader();
								}
								break;
			default:
		}
	}
	
	public void SetAbbrHeader(int ObjType,int ObjIndex, int PropType, String NewValue){
	}
	
	public String ToolTip(int ObjType,int ObjIndex){
		switch( ObjType ){
			case 0:		return Pages[ObjIndex].Tooltip;
			case 1:		return Groups[ObjIndex].Tooltip;
			case 2:		return Fields[ObjIndex].Tooltip;
			default:
		}
		return "";
	}
	
	/**
	 * During row validation a field tooltip is set on that row's value only, leaving the field's
	 * default tooltip unchanged.
	 */
	public void set_ToolTip(int ObjType,int ObjIndex, String NewValue){
		switch( ObjType ){
		case 0:		Pages[ObjIndex].Tooltip = NewValue; break;
		case 1:		Groups[ObjIndex].Tooltip = NewValue; break;
		case 2:
			if( ValidatingRow > -1 )
				Fields[ObjIndex].Values[ValidatingRow].Tooltip = NewValue;
			else Fields[ObjIndex].Tooltip = NewValue;
			break;
		}
	}
	
	public int VisualStyle(int ObjType,int ObjIndex){
		switch( ObjType ){
			case -1:		return iVisualStyle;
			case 0:		return Pages[ObjIndex].VisualStyle;
			case 1:		return Groups[ObjIndex].VisualStyle;
			case 2:		return Fields[ObjIndex].VisualStyle;
			default:
		}
		return 0;
	}
	
	public void set_VisualStyle(int ObjType,int ObjIndex, int NewValue){
		switch( ObjType ){
		case -1:	iVisualStyle = NewValue; break;
		case 0:	Pages[ObjIndex].VisualStyle = NewValue; break;
		case 1:	Groups[ObjIndex].VisualStyle = NewValue; break;
		case 2:	Fields[ObjIndex].SetVisualStyle(NewValue); break;
		}
	}
	
	public void SetFieldPage(int FldIndex, int Page, int Group ){
		Fields[FldIndex].Page = Page;
		Fields[FldIndex].Group = Group;
	}
	
	public void SetFieldPanel(int FldIndex, int PanelIndex, String FldExpr, String FldCode, int vDataType, int vMaxLength, int vScale ){
		Fields[FldIndex].Code = FldCode;
		Fields[FldIndex].DataType = vDataType;
		Fields[FldIndex].Expr = FldExpr;
		Fields[FldIndex].MaxLength = vMaxLength;
		Fields[FldIndex].vScale = vScale;
		Fields[FldIndex].IdxPanel = PanelIndex;
	}
	
	public void SetFieldPrimaryIndex(int FldIndex, int pi ){
		Fields[FldIndex].PriIdx = pi;
	}
	
    public void SetSubFrame(int FldIndex, int FrameIndex ){
        Fields[FldIndex].SubFrame=FrameIndex;
    }
    
	/**
	 * Clears Mask, then ORs in vFlags. modified is true only when vFlags adds a bit the cleared
	 * value lacks, so pure clearing schedules no relayout: Flags 0b0110 with Mask 0b0011 and
	 * vFlags 0b0001 gives 0b0101 and true, while vFlags 0 with Mask 0b0010 gives 0b0100 and false.
	 * During validation bound fields get per-row flags through SetDynFlags instead.
	 */
	public void SetFlags(int ObjType,int ObjIndex, int vFlags, int Mask ){
		int i=0;
		switch( ObjType ){
			case -1:		i=Flags; break;
			case 0:		i=Pages[ObjIndex].Flags; break;
			case 1:		i=Groups[ObjIndex].Flags; break;
			case 2:		i=Fields[ObjIndex].Flags; break;
			default:
		}
		i &= ~Mask;
		boolean modified = (i != (i | vFlags));
		i |= vFlags;
		switch( ObjType ){
			case -1:		Flags=i ; break;
			case 0:		Pages[ObjIndex].Flags = i ; break;
			case 1:		Groups[ObjIndex].Flags = i ; break;
			case 2:		if((ValidatingRow == -1) || (Fields[ObjIndex].IdxPanel == -1))
							Fields[ObjIndex].Flags=i;
				    		else Fields[ObjIndex].SetDynFlags(vFlags,Mask);
									break;
		}
		// The role mask is reapplied after every change, and the relayout waits for the next paint
		// through flRecalcLayout.
		EnableRoleFlags(ObjType, ObjIndex);
		if(PanelMode != -1 && modified) flRecalcLayout = true;
	}
	
	/**
	 * Same clear-then-set rule as SetFlags, applied to the role mask that EnableRoleFlags ANDs
	 * into Flags; here there is no per-row branch for validation.
	 */
	public void SetRoleFlags(int ObjType,int ObjIndex, int vFlags, int Mask ){
		int i=0;
		switch( ObjType ){
		case -1 : 		i=RoleFlags; break;
		case 0:		i=Pages[ObjIndex].RoleFlags; break;
		case 1:		i=Groups[ObjIndex].RoleFlags; break;
		case 2:		i=Fields[ObjIndex].RoleFlags; break;
		}
		i &= ~Mask;
		boolean modified = (i != (i | vFlags));
		i |= vFlags;
		switch( ObjType ){
		case -1:		RoleFlags=i ; break;
		case 0:		Pages[ObjIndex].RoleFlags = i ; break;
		case 1:		Groups[ObjIndex].RoleFlags = i ; break;
		case 2:		Fields[ObjIndex].RoleFlags=i;	 break;
		}
		EnableRoleFlags(ObjType, ObjIndex);
		if(PanelMode != -1 && modified) flRecalcLayout = true;
	}
	
	/**
	 * Keeps the bits named by Mask in Flags only where RoleFlags has them too and leaves every
	 * other bit alone; the panel uses a wider mask, pages, groups and fields the low two bits.
	 * Field Flags 0b111 with RoleFlags 0b101 becomes 0b101. Because the result is written back, a
	 * bit removed here stays removed even if RoleFlags is widened later, until SetFlags sets it
	 * again.
	 */
	private void EnableRoleFlags(int ObjType,int ObjIndex){
		int i = 0;
		int j = 0;
		int Mask=0;
		switch( ObjType ){
			case -1: 		Mask=31457280; break;
			default:										            	 Mask = 3;
		}
		switch( ObjType ){
			case -1:		i=Flags; break;
			case 0:		i=Pages[ObjIndex].Flags; break;
			case 1:		i=Groups[ObjIndex].Flags; break;
			case 2:		i=Fields[ObjIndex].Flags; break;
			default:
		}
		switch( ObjType ){
			case -1:		j = i & RoleFlags ; break;
			case 0:		j = i & Pages[ObjIndex].RoleFlags ; break;
			case 1:		j = i & Groups[ObjIndex].RoleFlags ; break;
			case 2:		j = i & Fields[ObjIndex].RoleFlags;	 break;
			default:
		}
		i &= ~Mask;
		i |= j & Mask;
		switch( ObjType ){
			case -1:		Flags=i ; break;
			case 0:		Pages[ObjIndex].Flags = i ; break;
			case 1:		Groups[ObjIndex].Flags = i ; break;
			case 2:		Fields[ObjIndex].Flags=i;	 break;
			default:
		}
	}
	
	/**
	 * For groups PropType 0 sets the header width and any other value the height; fields interpret
	 * PropType themselves.
	 */
	public void SetHeaderSize(int ObjType,int ObjIndex, int PropType, int NewSize ){
		switch(ObjType){
			case -1:			HeaderSize=NewSize;break;
			case 1:			if(PropType==0) Groups[ObjIndex].HeaderWidth=NewSize;
									   	else Groups[ObjIndex].HeaderHeight=NewSize;
										break;
			case 2: 		Fields[ObjIndex].SetHeaderSize(PropType,NewSize); break;
		}
	}
	
	public void SetHeaderPos(int ObjType,int ObjIndex, int PropType, int NewPos ){
		switch(ObjType){
		case 1:			Groups[ObjIndex].HdrPos[PropType] = NewPos; break;
		}
	}
	
	public void SetImage(int ObjType,int ObjIndex, int PropType, String Image ){
		switch(ObjType){
		case 0:		Pages[ObjIndex].Image=Image; break;
		case 1:		Groups[ObjIndex].Image=Image; break;
		case 2: 		Fields[ObjIndex].Image=Image; break;
		}
	}
	
	/**
	 * MstTblIndex stays -1 when the table code is unknown, which turns off IMDB syncing in Value,
	 * set_Value, UpdatePanel and UpdateDynProp; otherwise row 0 of the table is reset by the loop
	 * below.
	 */
	public void SetIMDB(IMDBObj vIMDB, String MstTblCode,boolean UseIMDB){
		IMDB=vIMDB;
		MstTblIndex=IMDB.TblByCode(MstTblCode,null);
		if(MstTblIndex>-1){
			for( int i =0;i<IMDB.TblNumField(MstTblIndex)-1;i++ ) // Svuota la tabella
				IMDB.set_Value(MstTblIndex,i,0,new IDVariant());
		}
	}
	
	/**
	 * QueryType -1 stores the text and field in AIQuery and AIFieldIndex, which DuplicateRecord
	 * reads to skip that field; any other type goes to SetText and binds the query to FldIndex,
	 * where -1 means a lookup tied to no field.
	 */
	public void SetQuery(int QueryIndex,int QueryType,StringBuffer Text,int FldIndex)
	{
		if(QueryType==-1){
			Queries[QueryIndex].AIQuery=Text.toString();
			Queries[QueryIndex].AIFieldIndex=FldIndex;
		}
		else{
			Queries[QueryIndex].SetText(QueryType,Text.toString());
			Queries[QueryIndex].FieldIndex=FldIndex;
		}
	}
	
	public void SetQueryDB(int QueryIndex,IDRemoteConnection DB,int DBType){
		Queries[QueryIndex].DB=DB;
		Queries[QueryIndex].DBType=DBType;
	}
	
	public void SetQueryIMDB(int QueryIndex, int IMDBDataSource, int IMDBPrimaryTable) {
		Queries[QueryIndex].IMDBDataSource = IMDBDataSource;
		Queries[QueryIndex].IMDBPrimaryTable = IMDBPrimaryTable;
	}
	
	
	public void SetMasterTable(int QueryIndex,String MstTableName){
		Queries[QueryIndex].MstTableName=MstTableName;
	}
	
        public void SetMaxRows(int MaxRows){
            Queries[0].MaxRows=MaxRows;
        }
        
	public String GetMasterTable(int QueryIndex){
		return Queries[QueryIndex].MstTableName;
	}

	
	/**
	 * ObjType -2 sets BoundRect and -1 sets ListRect plus its resize modes; groups and fields use
	 * PropType to choose which of their rectangles to set.
	 */
	public void SetRect(int ObjType,int ObjIndex, int PropType, int Left, int Top, int Width, int Height,int vHResMode,int vVResMode){
		Rectangle r=new Rectangle(Left,Top,Width,Height);
		switch(ObjType){
			case -2:		BoundRect=r; break;
			case -1:  ListRect=r;
								HResMode=vHResMode;
								VResMode=vVResMode;
								break;
			case 1:			Groups[ObjIndex].set_GrpRect(PropType,r); break;
			case 2:		Fields[ObjIndex].SetRect(PropType,r,vHResMode,vVResMode);break;
		}
	}
	
	/**
	 * Replaces the whole array with fresh children that know their index and this panel,
	 * discarding earlier configuration of that kind; it must run before any setter that indexes
	 * the array.
	 */
	public void SetSize(int ObjType, int Size){
		switch(ObjType){
		case 0:		Pages = new PPage[Size]; break;
		case 1:		Groups = new PGroup[Size]; break;
		case 2:		Fields = new PField[Size]; break;
		case 3:		Queries = new PQuery[Size]; break;
		}
		for(int i=0;i<Size;i++){
			switch(ObjType){
			case 0:		Pages[i]=new PPage();
									Pages[i].Index=i;
									Pages[i].Parent=this;
									break;
			case 1:		Groups[i] = new PGroup();
									Groups[i].Index=i;
									Groups[i].Parent=this;
									break;
			case 2:		Fields[i] = new PField();
									Fields[i].Index=i;
									Fields[i].Parent=this;
									break;
			case 3:		Queries[i] = new PQuery();
									Queries[i].Index=i;
									Queries[i].Parent=this;
									break;
			}
		}
	}

    /**
     * Only index -1 is handled: it sets the row name shown in the status indicator.
     */
    public void set_SetString(int Index, String Value){
            if(Index==-1) MasterRowName=Value;
  }
	
	public void SetValueListItem(int FldIndex, IDVariant Value,String Name,String Description, String Image){
		Fields[FldIndex].AddVLItem(Value, Name, Description, Image);
	}
	
	public void SetNumRow(int ObjType,int ObjIndex,int PropType,int NumRow){
		Fields[ObjIndex].NumRow[PropType]=NumRow;
	}
	
	public int UFields(){
		return Fields.length;
	}
	
	public int UQueries(){
		return Queries.length;
	}
	
	public int UMaster(){
		return MasterFields.length;
	}
	
	public PField bFields(int i){
		return Fields[i];
	}
	
	public PQuery bQueries(int i){
		return Queries[i];
	}
	
	public PField bMaster(int i){
		return MasterFields[i];
	}
	
    public PGroup bGroups(int i){
            return Groups[i];
    }
    
    public PPage bPages(int i){
            return Pages[i];
    }

	
	public void CalcLayout(){
		CalcLayout(true);
	}
	
	/*Calcola la posizione dei vari elementi*/
	public void CalcLayout(boolean flCalcStrecthParams){
		// Recomputes geometry, row count and field lists from current flags and size. With
		// flCalcStrecthParams false the size-change deltas are ignored and LastSize is zeroed, so
		// the next call also starts without a delta.
		boolean FirstTime=false;
		if(PanelMode==-1){
			FirstTime=true;
			// On the first pass the form (1) is chosen when HasForm and flag 0x100000 are both set
			// or when HasList is clear; otherwise the list (0).
			if(((Flags & 0x40000)>0 && (Flags & 0x100000) >0) || ((Flags & 0x80000)==0)) PanelMode=1;
			else PanelMode=0;
		}
		// The scroll bars go into the parent's BorderLayout edges, which is why Realize wraps the
		// panel in a BorderLayout JPanel.
		if(!SBAdded && this.getParent()!=null){
			SBAdded = true;
			this.getParent().add(ContHScrollBar,BorderLayout.SOUTH);
			this.getParent().add(VScrollBar,BorderLayout.EAST);
		}
        int ox=0,oy=0;
        Dimension Total=new Dimension();
        Dimension TotSB=new Dimension();
		// Total is the client size with any visible scroll bars added back, so it measures the
		// full area.
		GetTrueClientSize(Total,TotSB);
		// Without SetRect for ObjType -2, the bounds default to the current content extent.
		if(BoundRect==null){
			Dimension m=GetContentSize();
			BoundRect=new Rectangle(0,0,m.width,m.height);
		}
		if(Total.width<=0) Total.width=BoundRect.width;
		if(Total.height<=0) Total.height=BoundRect.height;
		int nx=Total.width;
		int ny=Total.height;
		// ox and oy are the size change since the previous pass and stay 0 on the first one;
		// LastSize then refers to the same object as Total.
		if (LastSize!=null && LastSize.height>0){
			ox=nx-LastSize.width;
			oy=ny-LastSize.height;
		}
		LastSize=Total;
		if (!flCalcStrecthParams){
			ox=0;
			oy=0;
			LastSize.width=0;
			LastSize.height=0;
		}
		if(HResMode==2) ListRect.x+=ox;
		int fox=ox;
		// HResMode 3 shares the width change among list columns whose own horizontal mode is 3,
		// one pixel per column per round. Growth is skipped when the free space right of the list
		// is already under OffsList, and with a horizontal bar shown it is limited to the space
		// beyond OffsList.
		if(HResMode==3){
			boolean ancora=true;
			int oxl=ox;
			if(oxl>0){
				if(nx-VScrollBar.getWidth()-1-ListRect.x-ListRect.width<OffsList) oxl=0;
				if(HScrollBar.isVisible()){
					oxl=(nx-VScrollBar.getWidth()-1-ListRect.x-ListRect.width)-OffsList;
					if(oxl<0) oxl=0;
				}
			}
			int lcs=-1;
			fox=oxl;
			// Example: columns 1 and 3 stretchable, LastColumnStretched 0, oxl 3: the first round
			// widens 1 and 3, the second widens 1 and stops; LastColumnStretched becomes 2, so the
			// next growth starts at column 3. Shrinking skips columns already at width 0.
			while(oxl!=0 && ancora){
				ancora=false;
				for(int i=0;i<Fields.length && oxl!=0;i++){
					int j=(i+LastColumnStretched)%Fields.length;
					PField f=Fields[j];
					if(f.IsPresent() && f.ListList() && f.HResMode[0]==3 && (f.Rect[0].width>0 || oxl>0)){
						ancora=true;
						lcs=j;
						if(oxl>0){
							f.Rect[0].width++;
							oxl--;
						}
						else{
							f.Rect[0].width--;
							oxl++;
						}
					}
				}//For Fields
			}//While
			// When no column could take the change, fox is reduced by the remainder, so fields are
			// resized only by the absorbed amount.
			if(!ancora) fox-=oxl;
			if(lcs>-1) LastColumnStretched=lcs+1;
		}
		
		// Vertical mode 2 moves the list down by the height change, mode 3 makes it taller.
		if(VResMode==2)	ListRect.y+=oy;
		if(VResMode==3) ListRect.height+=oy;
		for(int i=0;i<Fields.length;i++)
			Fields[i].Resize(fox,oy,ox);
		MaxHRow=0;
		int w=0;
		// List columns (field flag 0x10000) are packed left to right from ListRect.x: widths 80
		// and 120 with ListRect.x 10 land at x 10 and 90 and make the list 200 wide.
		for(int i=0;i<Fields.length;i++)
		{
			PField f=Fields[i];
			if(f.IsPresent() && (f.Flags & 0x10000)!=0){
				int l = f.Rect[0].width;
				f.Rect[0].x=w+ListRect.x;
				w+=l;
				if(f.Rect[0].height > MaxHRow) MaxHRow=f.Rect[0].height;
			}
		}
		ListRect.width = w;
		// OffsList is measured once, on the first stretching pass after the first layout, with
		// TotSB.width+1 as its floor.
		if(OffsList==-9999 && !FirstTime && flCalcStrecthParams){
			OffsList=LastSize.width - ListRect.x - ListRect.width;
			if(OffsList<TotSB.width+1) OffsList=TotSB.width+1;
		}
		for(int i=0;i<Groups.length;i++){
			Groups[i].CalcRect();
		}
		
		Dimension Max=new Dimension();
		// Calcola la massima coordinata usata nel panel
		if( PanelMode == 0 ){
			Max.width = ListRect.x + ListRect.width - 1;
			Max.height = ListRect.y + ListRect.height - 1;
		}else{
			Max.width = 0;
			Max.height = 0;
		}
		for( int i =0;i<Fields.length;i++ ){
			PField f=Fields[i];
			if( f.IsPresent() ){
				Max.width=Math.max(Max.width,f.Rect[PanelMode].x + f.Rect[PanelMode].width - 1);
				Max.height=Math.max(Max.height,f.Rect[PanelMode].y + f.Rect[PanelMode].height - 1);
			}
		}
		for(int i=0;i<Groups.length;i++){
			PGroup f=Groups[i];
			if(f.IsVisible()){
				Max.width=Math.max(Max.width,f.Rect[PanelMode].x+f.Rect[PanelMode].width-1);
				Max.height=Math.max(Max.height,f.Rect[PanelMode].y+f.Rect[PanelMode].height-1);
			}
		}
		
		Max.width = (Math.max(Max.width, 8));
		Max.height = Math.max(Max.height, 8);
		if( PanelMode == 1 ){
			Max.width += 4;
			Max.height += 4;
		}
		SetScrollSizes(Max,new Dimension(0,0),new Dimension(0,0));
		// The first pass pins preferred, minimum and maximum size to BoundRect.
		if( FirstTime ){
			setPreferredSize(new Dimension(BoundRect.width,BoundRect.height));
			setMinimumSize(new Dimension(BoundRect.width,BoundRect.height));
			setMaximumSize(new Dimension(BoundRect.width,BoundRect.height));
		}
		for(int i=0;i<Fields.length;i++){
			PField f=Fields[i];
			f.AdjustHeader();
		}
		for(int i=0;i<Groups.length;i++){
			PGroup f=Groups[i];
		}
		// In form mode, or when list columns exist (MaxHRow > 0), NumRows restarts at 1 and grows
		// to the most rows any list column fits: (list bottom - column top - MaxHRow)/(MaxHRow +
		// row offset) + 1. A list ending at 200 with column top 20, MaxHRow 20 and offset 2 gives
		// 160/22 = 7, plus 1, so 8 rows.
		int OldNumRows = NumRows;
		if( (NumRows == 0 || PanelMode==1 || MaxHRow>0) ) NumRows = 1;
		if(MaxHRow>0){
			for( int i = 0; i<Fields.length;i++ ){
				PField f=Fields[i];
				int NewSize = 1;
				if( PanelMode == 0 && f.IdxPanel >= 0 && (f.Flags & 0x10000)!=0 && f.Present( PanelMode ) )
				{
					NewSize = (ListRect.y + ListRect.height - f.Rect[0].y - MaxHRow)/(MaxHRow + VS.RowOffset(f.VisualStyle))+1;
					NewSize = Math.max(1,NewSize);
				}
				NumRows = Math.max( NumRows, NewSize );
			}
		}
		// Every field buffer is resized to the row count, and RowErrors keeps messages for
		// surviving slots while new slots get an empty string.
		for( int i =0;i<Fields.length;i++ )
		{
			Fields[i].set_BuffSize( NumRows );
		}
		String iRowErrors[] = new String[NumRows];
		for( int i = 0;i<NumRows;i++)
		{
			if(RowErrors!=null && i < RowErrors.length && RowErrors[i]!=null)
				iRowErrors[i] = RowErrors[i];
			else iRowErrors[i]="";
		}
		RowErrors = iRowErrors;
		// The editor is committed before the field lists are rebuilt, and AttR falls back to slot
		// 0 when the row count shrank below it.
		MemoInput( false );
		if( AttR >= NumRows ) AttR = 0;
		int mstempl = 0;
		int m = 0;
		// Two passes: first count, then fill MasterFields and PresentFields and give each present
		// master field its column number MstCol; a group takes the page of the last field assigned
		// to it.
		for( int i = 0; i<Fields.length;i++){
			if( Fields[i].IsPresent() && Fields[i].IdxPanel == 0 ) mstempl++;
			if( Fields[i].IdxPanel == 0 ) m++;
			if( ! Fields[i].IsPresent() ) Fields[i].AdjustSubFrame();
		}
		MasterFields = new PField[m];
		PresentFields = new PField[mstempl];
		mstempl = 0;
		m = 0;
		for( int i = 0; i<Fields.length;i++){
			if( Fields[i].IsPresent() && Fields[i].IdxPanel == 0 ){
				PresentFields[mstempl] = Fields[i];
				Fields[i].MstCol = mstempl;
				mstempl++;
			}
			if( Fields[i].IdxPanel == 0 ) 		MasterFields[m++] = Fields[i];
			if( Fields[i].Group > -1 ) 			Groups[Fields[i].Group].Page = Fields[i].Page;
		}
		// Final step: bars and tabs are refreshed, a panel still in status 0 enters QBE, and rows
		// are refetched in status 2 when the row count changed.
		UpdateBars();
		UpdateTabbedState();
		if( iStatus == 0 ) EnterQBE();
		UpdateIndicator( false );
		if( iStatus == 2 && NumRows!=OldNumRows) ScrollRecBy( 0 );
		InvalidatePanel();
	}
	
	/**
	 * Status 2 becomes 3; with flag 0x2000000 the change is saved at once through UpdateRecords.
	 * Lookup queries tied to no field then refresh for all rows, and dynamic properties are
	 * recalculated for the current slot.
	 */
	public void SetModified(){
		if( iStatus == 2 ) set_Status( 3 );
		if( (Flags & 0x2000000)!=0 && iStatus==3)  UpdateRecords();
		for( int i = UQueries() - 1; i>0; i-- ){	// n.b. non aggiorna Indice[0]
			if( Queries[i].FieldIndex == -1 ) Queries[i].UpdateLookup( -1 );
		}
		UpdateDynProp( AttR, false );
	}
	
	/*Esegue la find dei dati*/
	public void FindData( boolean flEmpty, boolean  flUpdate ){
		// Gives up if committing the editor was cancelled, and without flUpdate only starts from
		// status 1. The criteria in row 0 are saved as LastQBE so EnterQBE can restore them; on
		// success the panel browses, fills rows, fires AfterFind and, with flag 0x10000, switches
		// to list layout. Focus state is refreshed either way.
		if( ! MemoInput( false ) ) return;
		if( iStatus != 1 && !flUpdate ) return;
		SaveQBE( 1 );
		if( Queries[0].FindData( flEmpty ) )
		{
			set_Status( 2 );
			Queries[0].FillPanel();
			FireAfterFind();
			if( (Flags & 0x10000)!=0 ) set_Layout( 0 );
			UpdateRecBar();
			InvalidatePanel();
		}
		OnSetFocus();
	}
	
	/**
	 * Both scroll helpers only commit the editor outside status 2; ScrollRecBy moves relative to
	 * the current cursor, ScrollRecTo to an absolute record, and callers pass Integer.MAX_VALUE to
	 * reach the end.
	 */
	public void ScrollRecBy( int n )  {
		MemoInput( false );
		if( iStatus == 2 ){
			Queries[0].ScrollBy( n );
			Queries[0].FillPanel();
			UpdateScrollPos();
			UpdateIndicator( false );
			OnSetFocus();
		}
	}
	
	public void ScrollRecTo( int n ){
		MemoInput( false );
		if( iStatus == 2 ){
			Queries[0].ScrollTo( n );
			Queries[0].FillPanel();
			UpdateScrollPos();
			UpdateIndicator( false );
			InvalidatePanel();
			OnSetFocus();
		}
	}
	
	/*Aggiorna l'indicatore del numero di record */
	public void UpdateIndicator(boolean flEmpty){
		// Text depends on status; in status 2 it combines MasterRowName, record number and total:
		// name "Item", top record 3, AttR 2 and 40 records give "Item 5 di 40", record 41 gives
		// "Nuova riga", and a count of -1 omits the total. flEmpty sends an empty text, and Parent
		// hears only when ShowStatusbar is set.
		IndText = "";
		if( ! flEmpty )
		{
			switch( iStatus )
			{
				case 1:
					IndText = "Inserire criteri di ricerca";
					break;
				case 2:{
					int n = Queries[0].RecordCount();
					int m = Queries[0].GetAttRecNumber() + AttR;
					if( n == -1 ){
						IndText = MasterRowName + " " + m;
					}else{
						if( m <= n )
						IndText = MasterRowName + " " + m + " di " + n;
						else IndText = "Nuova riga";
					}
				}
				break;
				case 3:
					IndText = "Modificato";
			}
		}
		if(ShowStatusbar) Parent.IndicatorChanged(this,IndText);
	}
	
	/**
	 * Only from status 0 or 2 and only if queries exist: results are closed, the last criteria
	 * restored into row 0, slot 0 pushed to the IMDB and status 1 set; panels with flag 0x10000
	 * switch to form layout.
	 */
	public void EnterQBE(){
		if( iStatus != 2 && iStatus != 0 )return;
		if( Queries.length > 0 ){
			Queries[0].CloseData();
			SaveQBE( 2 );
			AttR = 0;
			Queries[0].UpdateIMDB( 0, true, true, true );
			set_Status( 1 );
			if( (Flags & 0x10000)!=0 ) set_Layout( 1 );
			InvalidatePanel();
			OnSetFocus();
		}
	}
	
	/**
	 * Deletes only in status 2, with the CanDelete bit, and not on the new-row slot; Parent may
	 * veto in BeforeDelete. After deleting, rows are refetched at the same position, and the
	 * editor is re-seated whether or not anything was deleted.
	 */
	public void DeleteRecord(){
		IDVariant Cancel = new IDVariant();
		boolean ok = true;
		MemoInput( false );
		if( iStatus != 2 || (Flags & 0x400000)==0) ok = false;
		if(Queries[0].GetAttRecNumber()+AttR> Queries[0].RecordCount()) ok = false;
		if( ok ){
			FireBeforeDelete( Cancel );
			if( Cancel.isTrue() ) ok = false;
		}
		if( ok && ! Queries[0].DeleteRecord() ) ok = false;
		if( ok ){
			FireAfterDelete();
			InvalidatePanel();
			ScrollRecBy(0);
			UpdateRecBar();
		}
		SetInput( AttR, AttC, true, true );
	}
	
	/**
	 * Outside status 1, re-reads the query and redisplays from its current record; a failed
	 * refresh leaves the panel as it was.
	 */
	public void RefreshQuery(){
		boolean  ok = true;
		if(iStatus == 1) ok = false;
		if( ok && Queries[0].RefreshQuery() ){
			set_Status( 2 );
			ScrollRecTo( Queries[0].GetAttRecNumber() );
			FireAfterFind();
			InvalidatePanel();
		}else ok = false;
	}
	
	/**
	 * In status 1 the criteria are cleared. Otherwise iStatus is forced to 2 because ScrollRecBy
	 * does nothing in any other status, and refetching at offset 0 discards the edited values;
	 * restoring the old value before set_Status(2) lets Parent's OnChangeStatus see the real
	 * previous status, such as 3.
	 */
	public void CancelUpdate(){
		MemoInput( false );
		if( iStatus == 1){
			SaveQBE(3); //Svuota i valori delle QBE
			SetInput( AttR, AttC, true, true );
			InvalidatePanel();
			return;
		}
		int oldst = iStatus;
		iStatus = 2;
		ScrollRecBy( 0 );
		iStatus = oldst;
		set_Status( 2 );
		OnSetFocus();
		UpdateScrollPos();
		SetInput( AttR, AttC, true, true );
		InvalidatePanel();
	}
	
	/**
	 * Returns true only when rows were written: ValidateRow may add errors, status must be 3 and
	 * no visible row may be in error. On success the panel returns to status 2 and refetches rows.
	 */
	public boolean UpdateRecords(){
		boolean ok = true;
		MemoInput( false );
		ValidateRow();
		if( iStatus != 3) ok = false;
		if( IsPanelInError() ) ok = false;
		if( ok && ! Queries[0].UpdateRecords() ) ok = false;
		if( ok ){
			set_Status( 2 );
			ScrollRecBy( 0 );
			UpdateRecBar();
			OnSetFocus();
			UpdateScrollPos();
		}
		SetInput( AttR, AttC, true, true );
		return ok;
	}
	
	/**
	 * Not allowed while the row is modified; from status 1 an empty find runs first to reach
	 * status 2.
	 */
	public void GoInsertRecord(){
		boolean ok = true;
		MemoInput( false );
		if( iStatus == 3 ) ok = false;
		if( ok && iStatus == 1 ){
			FindData( true, false );
			if( iStatus != 2 ) ok = false;
		}
		if(ok)
		{
			// r is the slot just after the last record, RecordCount - top record + 1. If that slot
			// is off screen the cursor jumps to the end and r is recomputed and clamped to
			// 0..NumRows-1: with 40 records, top 35 and 5 rows r is 6, so it scrolls, and a new
			// top of 37 gives r 4.
			int r = Queries[0].RecordCount() - Queries[0].GetAttRecNumber() + 1;
			if( r >= NumRows)
			ScrollRecTo( Integer.MAX_VALUE);
			r = Queries[0].RecordCount() - Queries[0].GetAttRecNumber() + 1;
			if( r < 0 ) 			r = 0;
			if( r > NumRows - 1 ) 	r = NumRows - 1;
			int NewC = AttC;
			// If the current column is not enabled in that slot, the first enabled present column
			// is used; if none is, AttC stays.
			if( AttC < 0 || ! PresentFields[AttC].IsEnabled( r, false )){
				for( int i = 0;i<PresentFields.length;i++)
				if( PresentFields[i].IsEnabled( r, false )){
					NewC = i;
					break;
				}
			}
			SetInput( r, NewC, true, true );
			InvalidatePanel();
			// With flag 0x200 or InitStatus 4 the new row is marked modified: the first master
			// field gets a marker text and SetModified runs so status and lookups follow; if
			// nothing replaced the marker it is emptied again while the status stays 3.
			if((Flags & 0x200)!=0 || InitStatus == 4){
				MasterFields[0].bValues(AttR).Modified=true;
				MasterFields[0].bValues(AttR).Text = "\u00a7";
				SetModified();
				if(MasterFields[0].bValues(AttR).Text.equals("\u00a7")){
					MasterFields[0].bValues(AttR).Text = "";
					MasterFields[0].bValues(AttR).Modified=false;
				}
            }

		}
	}

	/**
	 * Not allowed in status 3. Every master value of the current row is copied except the
	 * AIFieldIndex field, which is left empty, and the first field with flag 0x2000 whose
	 * Glb.ClassDT is 3 gets " (Copy)" appended. The copy is written into the slot after the last
	 * record and status 3 is set.
	 */
	public void DuplicateRecord(){
		boolean ok = true;
        IDVariant AttFieldValue[] = new IDVariant[UMaster()];
		if( iStatus == 3) ok = false;
		if(ok){
			int i;
			boolean flCopy=false;
			for( i = 0; i<UMaster();i++)
			if( MasterFields[i].Index != Queries[0].AIFieldIndex ){
				if( !flCopy && (MasterFields[i].Flags & 0x2000) != 0 && Glb.ClassDT(MasterFields[i].DataType)==3 ){
					flCopy=true;
					AttFieldValue[i] = IDL.Add(MasterFields[i].bValues(AttR).Value,new IDVariant(" (Copy)"));
				}
				else AttFieldValue[i] = MasterFields[i].bValues(AttR).Value;
			}
			else AttFieldValue[i] = new IDVariant();
			ScrollRecTo( Integer.MAX_VALUE );
			int r = Queries[0].RecordCount() - Queries[0].GetAttRecNumber() + 1;
			if( r < 0 ) 			r = 0;
			if( r > NumRows - 1 ) 	r = NumRows - 1;
			AttR = r;
			for( i = 0; i<UMaster();i++)
			MasterFields[i].bValues(AttR).SetNewValue( AttFieldValue[i] );
			Queries[0].UpdateIMDB( AttR, true, true, true );
			set_Status( 3 );
		}
	}
	public void FireDBError(IDRemoteConnection DBConn,int DBType,int DBOper,Exception s){
		Parent.DBError(this,DBConn,new IDVariant(DBType),new IDVariant(DBOper),s);
	}
	
	public void DownloadBlob( int BlobNum ){
	}
	
	//' Setta il testo di errore per la cella specificata nella riga che sta venendo validata.
	public void SetFieldErrorText(int ColIndex, String Text){
		// Writes into ValidatingRow, which is only set during ValidateRow and UpdateDynProp, so it
		// belongs inside Parent's validation callbacks.
		Fields[ColIndex].bValues(ValidatingRow).ErrorText = Text;
		Fields[ColIndex].bValues(ValidatingRow).IsError = true;
	}
	
	//' Restituisce il testo di errore della cella specificata nella riga a video.
	public String GetFieldErrorText(int ColIndex){
		// Returns null when the cell in the current slot has no error flag, even if ErrorText
		// still holds older text.
		if(!Fields[ColIndex].bValues(AttR).IsError) return null;
		return Fields[ColIndex].bValues(AttR).ErrorText;
	}
	
	public void SetErrorText(String Text){
		RowErrors[AttR]=Text;
	}
	
	public void FireValidateCell( IDVariant ColIndex, IDVariant CellModified, IDVariant Cancel, IDVariant FldWasModified, IDVariant RowWasModified,IDVariant IsInsert ){
		Parent.ValidateCell(this,ColIndex, CellModified, Cancel, FldWasModified, RowWasModified, IsInsert);
	}
	
	public void FireValidateRow(IDVariant Cancel){
		Parent.ValidateRow(this,Cancel);
	}
	
	/**
	 * A row is in error when it has row-level text or any field value in that slot carries
	 * IsError.
	 */
	public boolean IsRowInError(int nRow){
		if(RowErrors[nRow].length()>0) return true;
		for(int i=0;i<Fields.length;i++){
			if(Fields[i].bValues(nRow).IsError)
			return	true;
		}
		return false;
	}
	
	/**
	 * Checks every visible slot, not only the current one.
	 */
	public boolean IsPanelInError(){
		for(int i=0;i<NumRows;i++){
			if( IsRowInError(i) ) return true;
		}
		return false;
	}
	
	public String GetRowError(int nRow){
		return RowErrors[nRow];
	}
	
	/**
	 * True only when some master value in the slot is modified and at least one master text is
	 * non-empty, so a row whose edits were all emptied counts as unmodified.
	 */
	public boolean IsRowModified(int nRow){
		boolean modif=false;
		boolean flRowEmpty=true;
		for( int j = 0; j<UMaster();j++ ){
			modif=modif || bMaster(j).bValues(nRow).Modified;
			flRowEmpty=flRowEmpty && bMaster(j).bValues(nRow).Text.length()==0;
		}
		return modif && !flRowEmpty;
	}
	
	public void FireCellActivated( IDVariant ColIndex, IDVariant Cancel ){
		Parent.CellActivated(this,ColIndex, Cancel);
	}
	
	public void FireBeforeFind(IDVariant Cancel){
		Parent.BeforeFind(this,Cancel);
	}
	
	public void FireAfterFind(){
		Parent.AfterFind(this);
	}
	
	public void FireOnChangeRow(){
		Parent.OnChangeRow(this);
	}
	
	public void FireBeforeUpdate(IDVariant Cancel){
		Parent.BeforeUpdate(this,Cancel);
	}
	
	public void FireBeforeInsert(IDVariant Cancel){
		Parent.BeforeInsert(this,Cancel);
	}
	
	public void FireBeforeDelete(IDVariant Cancel){
		Parent.BeforeDelete(this,Cancel);
	}
	
	public void FireAfterUpdate(){
		Parent.AfterUpdate(this);
	}
	
	public void FireAfterInsert(){
		Parent.AfterInsert(this);
	}
	
	public void FireAfterDelete(){
		Parent.AfterDelete(this);
	}
	
	
	/**
	 * Any status other than 1 drops a pending InitStatus action; Parent receives the previous
	 * status.
	 */
	public void set_Status(int NewStatus){
		int OldStatus=iStatus;
		iStatus = NewStatus;
		if(NewStatus!=1)
			InitStatus=1;
		Parent.OnChangeStatus(this,new IDVariant(OldStatus));
	}
	public int Status()
	{
		return iStatus;
	}
	
	public int OffsetRow(){
		return VS.RowOffset(iVisualStyle);
	}
	
	public int BackColor(){
		return VS.Color(iVisualStyle, 6);
	}
	
	public void ResetSortList(){
		ListIterator i = SortingList.listIterator(0);
		while(i.hasNext()){
			((PField)i.next()).SortMode=0;
		}
		SortingList.clear();
	}
	
	public void AddToSortList(int FldIdx,boolean Ascending){
		AddToSortList(FldIdx,Ascending? 65:68);
	}
	/**
	 * Only bound fields (IdxPanel 0) are sorted, each listed once in click order. Type 65 sets
	 * ascending (1), 68 descending (-1), and 84 toggles: an unsorted field becomes ascending and a
	 * sorted one flips sign.
	 */
	void AddToSortList(int FldIdx,int Type){
		boolean found=false;
		PField fn = Fields[FldIdx];
		if( fn.IdxPanel != 0)	return;
		if(SortingList.indexOf(fn) == -1)SortingList.add(fn);
		if(Type==84) fn.SortMode=(fn.SortMode==0 ? 1:-fn.SortMode);
		if( Type==65) fn.SortMode= 1;
		if( Type==68) fn.SortMode= -1;
    }
	
	/**
	 * Sorting applies only in status 2 and redisplays from the current record when the query
	 * accepts it.
	 */
	public void EnableSorting(){
		if( iStatus != 2 ) return;
		if( Queries[0].EnableSorting(SortingList)) ScrollRecTo(Queries[0].GetAttRecNumber());
    }

	/**
	 * Works on row 0 because criteria are entered in a single row, as SetInput forces slot 0 in
	 * status 1. Operation 1 saves the typed criteria into LastQBE and LastQBEPos, 2 writes them
	 * back and 3 clears them.
	 */
	private void SaveQBE( int nOper ){
		for( int i = 0;i<UMaster();i++){
			switch( nOper ){
				case 1:
						MasterFields[i].LastQBE = MasterFields[i].bValues(0).Text;
						MasterFields[i].LastQBEPos = MasterFields[i].bValues(0).ValueListIndex;
						break;
				case 2:	//LASTQBE
						MasterFields[i].bValues(0).SetNewText( MasterFields[i].LastQBE,false );
						MasterFields[i].bValues(0).SetNewPosition( MasterFields[i].LastQBEPos );
						break;
				case 3: //DELQBE
						MasterFields[i].bValues(0).Clear();
						break;
			}
		}
	}

	public String QBEFilter(int FldIdx){
		return Fields[FldIdx].LastQBE;
	}
	
	/**
	 * The filter is stored as the last criteria and also shown in row 0 when the panel is in
	 * status 1.
	 */
	public void set_QBEFilter(int FldIdx,String NewQBEFlt){
		Fields[FldIdx].LastQBE = NewQBEFlt;
		if( iStatus == 1)
		Fields[FldIdx].bValues(0).SetNewText( NewQBEFlt,false );
	}
	
	public void SetFieldBlobSize(int FldIdx,int MaxAutoShowSize, int MaxUploadSize){
		Fields[FldIdx].MaxAutoShowSize = MaxAutoShowSize;
		Fields[FldIdx].MaxUploadSize = MaxUploadSize;
	}
	
	public void SetFieldUnbound(int FldIdx,boolean Unbound){
		Fields[FldIdx].Unbound = Unbound;
	}
	
	public int MaxLength(int FldIdx){
		return Fields[FldIdx].MaxLength;
	}
	
	public void set_MaxLength(int FldIdx,int NewLength){
		Fields[FldIdx].MaxLength = NewLength;
	}
	
	/**
	 * Unbound fields (IdxPanel -1) expose their header as text; during validation a value not yet
	 * validated reports LastText instead of the typed text.
	 */
	public String FieldText(int FldIdx){
		if( Fields[FldIdx].IdxPanel == -1 )			return  Fields[FldIdx].Header;
		if( ValidatingRow == -1 )									return Fields[FldIdx].bValues(AttR).Text;
		if( Fields[FldIdx].bValues( ValidatingRow ).NotValidated)	return Fields[FldIdx].bValues( ValidatingRow ).LastText;
		return Fields[FldIdx].bValues( ValidatingRow ).Text;
	}
	
	public void set_FieldText(int FldIdx,String NewText){
		if( Fields[FldIdx].IdxPanel == -1 ){
			Fields[FldIdx].Header = NewText;
			Fields[FldIdx].AdjustHeader();
		}
		else if( ValidatingRow == -1 ) Fields[FldIdx].bValues(AttR).Text = NewText;
        else Fields[FldIdx].bValues( ValidatingRow ).Text = NewText;
	}

	/**
	 * Reads row 0 of the master table in the IMDB; an unknown code or table gives an empty
	 * variant.
	 */
	public IDVariant Value(String Code){
		if(MstTblIndex > -1){
                    int FldIdx = IMDB.FldByCode(MstTblIndex,Code);
			if( FldIdx > -1 ) return  IMDB.Value(MstTblIndex,FldIdx,0);
		}
		return new IDVariant();
	}
	
	public void set_Value(String Code,IDVariant NewValue){
		if(MstTblIndex > -1){
                    int FldIdx = IMDB.FldByCode(MstTblIndex,Code);
			if( FldIdx > -1 )
			IMDB.set_Value(MstTblIndex,FldIdx,0,NewValue);
		}
	}
	
	//' Restituisce il valore (prima dell'edit) del campo indicato.
	public IDVariant OrgValue(int idx){
		if( ValidatingRow == -1 ) return Fields[idx].bValues(AttR).OrgValue;
		else return Fields[idx].bValues( ValidatingRow ).OrgValue;
	}
	
	/**
	 * Exact, case-sensitive match on Code; -1 when absent.
	 */
	public int FindField( String FieldName ){
		for( int i = 0;i<Fields.length;i++){
			if( Fields[i].Code.equals(FieldName) ) return i;
		}
		return -1;
	}
	
	public String FieldCode( int MstFieldIndex ){
		return bMaster(MstFieldIndex).Code;
	}
	/**
	 * Deferred work runs here: a relayout requested by SetFlags runs first and schedules an editor
	 * reset for the following paint, and the reset itself only happens when no relayout is
	 * pending.
	 */
	protected void paintComponent(Graphics g){
		if(flResetFocus && !flRecalcLayout){
			flResetFocus = false;
			UpdateIndicator(false);
			UpdateRecBar();
			SetInput( AttR, AttC, true, true );
			flResetFocus = false;
		}
		if(flRecalcLayout){
			flRecalcLayout = false;
			CalcLayout();
			flRecalcLayout = false;
			flResetFocus = true;
		}
		// Painting uses content coordinates: OnPrepareDC shifts g by the scroll position, and the
		// clip bounds give the area to fill.
		OnPrepareDC(g);
		Rectangle rtot=g.getClipBounds();
		// Riempie il background
		g.setColor(VS.GetColor(iVisualStyle,6));
		g.fillRect(rtot.x, rtot.y,rtot.width,rtot.height);
		// Dipinge i PGroups interni al Panel
		for(int i=0;i<Groups.length;i++){
			if(Groups[i].IsVisible()){
				Groups[i].Paint(g);
			}
		}
		// Stampa i Fields
		for(int i=0;i<Fields.length;i++){
			if(Fields[i].IsPresent()) 	Fields[i].Paint(g);
		}
		if(PanelMode==0) VS.DrawBorder(g,ListRect,4, VS.GetColor(iVisualStyle, 11),false,false);
                // Undoing the shift lets the overlay text below be drawn at a fixed place in the
                // view.
                Point z=GetDeviceScrollPosition();
                g.translate(z.x,z.y);
		// The upper 16 bits of IMDB.Version() select an overlay: 1 draws text over the whole panel
		// and clears a group of Flags bits on every paint, 2 draws a small label in the corner.
		int zz=IMDB.Version() >> 16;
                if(zz==1){
                   Flags &= 0xfe1fffff;
			VS.ShowDemoText(g,"DEMO EXPIRED",iVisualStyle,new Rectangle(0,0,getWidth(),getHeight()));
                }
		if(zz==2) VS.ShowDemoText(g,"DEMO",iVisualStyle,new Rectangle(0,0,48,16));
		// Completes an UpdatePanel that was skipped while the panel was hidden.
		if(WasHidden){
			UpdatePanel();
			WasHidden=false;
		}
	}

	// Handlers Component
	
	public void componentResized(ComponentEvent e){
		// Resizes use the stretch deltas, then refresh the command states.
		CalcLayout(true);
                UpdateBarPos();
		OnSetFocus();
	}
        
	/**
	 * Returning false makes revalidation pass on to the parent containers.
	 */
	public boolean isValidateRoot(){ return false;}
	public void componentMoved(ComponentEvent e){}
	public void componentHidden(ComponentEvent e){}
	public void componentShown(ComponentEvent e){}
	//Fine Handlers Component
	
	public void SetInput(int NewR,int FldIdx){
		// Public entry by Fields index: switches to the field's page if needed and moves input
		// only if the field is present; the move does not wrap around edges.
		if(Fields[FldIdx].Page!=Page()) set_Page(Fields[FldIdx].Page);
		for( int i = 0;i<PresentFields.length;i++){
			if( PresentFields[i].Index == FldIdx ){
				SetInput( NewR, i, false, false );
				return;
			}
		}
	}
	
	/**
	 * Core cell move: NewR is a slot, NewC a PresentFields index, and -9999 keeps the current
	 * slot. Returns false without focus, without rows or columns, or when the target cannot be
	 * used; a nested call returns true at once.
	 */
	boolean SetInput( int NewR, int NewC, boolean flChangeRow, boolean flWrap ){ //NewR riga a video , NewC colonne presenti
		if( ! HasFocus) return false;
		if( NewR == -9999 ) NewR = AttR;
		int WCol = NewC;
		if( NumRows < 1 || PresentFields.length == 0 ) return false;
		if( flInsideFocus ) return true;
		boolean ok = true;
		flInsideFocus = true;
		int NumCol = PresentFields.length;
		int n = 0;
		// Columns wrap into neighbouring rows: with 5 rows and 4 columns, slot 4 column 4 becomes
		// slot 0 column 0, and slot 0 column -1 becomes slot 4 column 3.
		if(NewC >= NumCol)
		{
			NewR = (NewR+1) % NumRows;
			NewC %= NumCol;
		}
		if(NewC < 0)
		{
			NewR--;
			NewC += NumCol;
		}
		if(NewR < 0) NewR += NumRows;
		if(NewR >= NumRows) NewR %= NumRows;
		// In status 1 only slot 0 exists, for the criteria.
		if(Status()  == 1) NewR = 0;
		// An invisible target gives way to the next column once, moving to the next row when it
		// wraps except in status 1; if that cell is invisible too, the move fails.
		if( ! PresentFields[NewC].IsVisible( NewR ) && n < (NumRows * NumCol)){ // Se il Field(Colonna della lista,Field della form) corrente non è visibile, si passa al successivo
			NewC = (NewC + 1) % NumCol;
			if( NewC == 0 && Status() != 1 ) NewR = (NewR+1) % NumRows;
			n++;
		}
		if(! PresentFields[NewC].IsVisible( NewR )){
			flInsideFocus = false;
			return false;
		}
		// Without flWrap, moves that wrap around the edges are refused: in the list, from slot 0
		// backward to the last slot or from the last slot forward to slot 0; with one row, any
		// column move that wrapped, such as AttC 3 asking for column 4 and landing on 0.
		if(!flWrap){
			if(NumRows > 1){
				if((AttR == 0 && NewR == (NumRows - 1)
				&& WCol < AttC) || (AttR == (NumRows - 1)
				&& NewR == 0 && WCol > AttC)){
					flInsideFocus = false;
					return false;
				}
			}
			else if((WCol < AttC && NewC >= AttC)
				|| (WCol > AttC && NewC <= AttC)){
				flInsideFocus = false;
				return false;
			}
		}
		
		// The editor is committed and the row validated before leaving; if the commit was
		// cancelled the cursor stays on the old cell.
		ok = MemoInput( false );
		ValidateRow();
		if( !ok){
			NewR = AttR;
			NewC = AttC;
		}
		FocusField = PresentFields[NewC];
		// In list mode a field that is not a list column exists only once, on the current slot.
		if( PanelMode == 0 && ! FocusField.ListList() && NewR == 0 ) NewR = AttR;
		FocusField.SetFocus( NewR );
		Parent.OnChangeCol(this,NewC);
		// OnSetFocus(false) refreshes command states without asking the next paint to re-seat the
		// editor.
		if(AttC != NewC || AttR != NewR){
			AttC = NewC;
			OnSetFocus( false );
		}
		// Changing rows repaints the old and new slots in list mode, pushes the new row's values
		// to the IMDB and updates the indicator.
		if(AttR != NewR || flChangeRow){
			if( PanelMode == 0){
				for(int i=0;i<Fields.length;i++){
					Fields[i].InvalidateField(AttR);
					Fields[i].InvalidateField(NewR);
				}
			}
			AttR = NewR;
			Queries[0].UpdateIMDB( NewR, true, true, true );
			UpdateIndicator( false );
			for( int i = 0;i<Fields.length;i++ ){
				PField f = Fields[i];
			}
		}
		if(FocusField!=null){
			Rectangle rh=FocusField.GetHeaderRect( PanelMode );
			Rectangle rv=FocusField.GetValueRect( PanelMode, NewR );
			EnsureVisible( rh,rv, FocusField.ListList());
			
		}
		// The focusGained that SetFocus may cause skips its refresh.
		flIgnoreFocus = true;
		flInsideFocus = false;
		return ok;
	}
	
	// Handlers mouse listener
	
	public void mouseClicked(MouseEvent e){
		// A left double click runs OnDoubleClickEdit for the current field.
		if(e.getClickCount()==2 && e.getButton()==MouseEvent.BUTTON1){
			OnDoubleClickEdit(true);
		}
	}

	public void mouseDragged(MouseEvent e){}
	public void mouseEntered(MouseEvent e){}
	/**
	 * Leaving the panel releases a button pressed with the mouse, without activating it.
	 */
	public void mouseExited(MouseEvent e){
		if(PressedButton != null){
			PField f=PressedButton;
			PressedButton = null;
			f.InvalidateField();
		}
	}
	
	public void mouseMoved(MouseEvent e){
		// Events from the editors are ignored; only the panel's own surface is hit-tested.
		if(e.getComponent()!= this) return;
		HitTest(e.getPoint());
		Object NewTTObj = null;
		if((HitFlags & HIT_OBJECT)!=0)			NewTTObj = HitObject;
		if( HitFlags == (HIT_FIELD | HIT_VALUE))			NewTTObj = HitObject;
		// The hand cursor appears over cells that can hyperlink and over sortable headers, where
		// Shift is needed unless SortAlways; it is reset only when the pointer is away from those
		// and not over the focused value.
		if(((HitFlags & HIT_FIELD)!=0)  && (((PField)HitObject).IdxPanel == -1 || (HitFlags & HIT_VALUE)!=0)  &&
		((PField)HitObject).CanHyperLink( HitRow ) && ((((PField)HitObject).Flags & 1)!=0 || (((PField)HitObject).Flags & 0x1000000)==0) ||
		HitFlags == (HIT_FIELD | HIT_OBJECT) && CanSort() &&
		(SortAlways() || ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK)!=0) && ((PField)HitObject).IdxPanel == 0)){
			Parent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			IsHandCursor = true;
		}
		else if((HitFlags != (HIT_FIELD | HIT_VALUE ) ||  HitObject != FocusField ) && IsHandCursor){
			Parent.setCursor(Cursor.getDefaultCursor());
			IsHandCursor=false;
		}
		// Tooltips follow any hit object or value cell.
		ToolTipObj = NewTTObj;
	}
	
	
	/* Test su cosa è stato premuto sullo schermo
	(Gruppo,Field,Value) */
	void HitTest(java.awt.Point p){
		// Translates the point into content coordinates, modifying the Point passed in. Groups are
		// tested first and the last containing one wins; fields override it.
		java.awt.Point s = GetScrollPosition();
		p.x = p.x + s.x;
		p.y = p.y + s.y;
		HitPoint = p;
		HitObject = null;
		HitFlags = 0;
		HitRow = 0;
		for(int i=0;i<Groups.length;i++){
			PGroup g=Groups[i];
			if(g.IsVisible() && g.Rect[PanelMode].contains(p)){
				HitObject = g;
				HitFlags = HIT_GROUP|HIT_OBJECT;
			}
		}
		boolean Found = false;
		for(int i=0;i<Fields.length && !Found;i++){
			PField f=Fields[i];
			if(f.IsPresent()){
				// In list mode a column's values are found by stepping down from the column top in
				// slots of MaxHRow plus the row offset: with top 20, MaxHRow 20 and offset 2, y 65
				// lies in slot 2 (64 to 83). Only a value hit stops the search, so a later field
				// can still override a header hit.
				if(f.ListList()&& PanelMode==0){
					if(!f.GetHeaderRect(PanelMode).contains(p)){
						Rectangle hr=new Rectangle(f.Rect[PanelMode]);
						hr.height=MaxHRow;
						int or= VS.RowOffset(f.VisualStyle);
						HitRow=0;
						while(hr.height + hr.y <= ListRect.height+ListRect.y){
							if(hr.contains(p) && f.IsVisible(HitRow)){
								HitFlags = HIT_FIELD | HIT_VALUE;
								HitObject = f;
								Found = true;
								break;
							}
							hr.y = hr.y + MaxHRow + or;
							HitRow++;
						}
					} else{
						HitFlags = HIT_FIELD | HIT_OBJECT;
						HitObject = f;
					}
				} else if (f.Rect[PanelMode].contains(p) && f.IsVisible(0)){
					HitObject = f;
					HitFlags = HIT_FIELD;
					HitRow = AttR;
					if(f.IdxPanel != -1 && !f.GetHeaderRect(PanelMode).contains(p)){
						HitFlags |= HIT_VALUE;
						Found = true;
					} else{
						HitFlags |= HIT_OBJECT;
					}
				}
			}
		}
	}
	
	/**
	 * A click claims focus ownership. An unbound hyperlink field with flag bit 1 is shown pressed
	 * and acts on release; bound fields of control type 4 or 5 are shown pressed while the click
	 * goes on; a value click moves input there and activates the field. Clicks elsewhere commit
	 * the editor.
	 */
	public void mousePressed(MouseEvent e){
		if(e.isPopupTrigger())
		MainFrm.CmdObj.ShowPopupMenu(e.getComponent(),e.getX(),e.getY());
		if(e.getComponent() != this ) return;
		boolean ok = false;
		SetFocusOwner(true);
		HitTest(e.getPoint());
		if(!ok && HitObject != null && ((HitFlags & HIT_FIELD)!=0) && ((PField)HitObject).IdxPanel == -1 &&
		((PField)HitObject).CanHyperLink( HitRow ) && (((PField)HitObject).Flags & 1)!=0){
			PressedButton= ((PField)HitObject);
			PressedButton.InvalidateField();
			ok = true;
		}
		if(!ok && HitObject != null && ((HitFlags & HIT_FIELD)!=0) && ((PField)HitObject).IdxPanel == 0 && ( ((PField)HitObject).Flags & 1)!=0){
			int CtrlType = VS.ControlType(((PField)HitObject).VisualStyle);
			if(CtrlType == 4 || CtrlType == 5 ) {
				PressedButton= ((PField)HitObject);
				PressedButton.InvalidateField();
			}
		}
		
		if(!ok && HitObject != null && HitFlags == (HIT_FIELD | HIT_VALUE) && ((PField)HitObject).MstCol > -1 && HitRow >= 0){
			if( SetInput( HitRow, ((PField)HitObject).MstCol,true,true)){
				if(! ((PField)HitObject).Activate(false)){
				}
			}
			ok = true;
		}
		if(!ok) MemoInput(false);
		OnSetFocus();
	}
	
	/**
	 * Hyperlink fields activate only if released over the same field that was pressed; the pressed
	 * look is cleared in every case.
	 */
	public void mouseReleased(MouseEvent e){
                if(e.isPopupTrigger())
                    MainFrm.CmdObj.ShowPopupMenu(e.getComponent(),e.getX(),e.getY());
		SetFocusOwner(true);
		HitTest(e.getPoint());
		if(HitObject != null && ((HitFlags & HIT_FIELD)!=0) && ((PField)HitObject).IdxPanel == -1 &&
		((PField)HitObject).CanHyperLink(HitRow) && (((PField)HitObject).Flags & 1)!=0 && PressedButton == HitObject )
			PressedButton.Activate(false);
		if(PressedButton != null){
			PressedButton.InvalidateField();
			PressedButton = null;
		}
		// A focused field whose mouseReleased returns true has changed its value, so the panel
		// becomes modified.
		if(FocusField!=null && HitObject == FocusField && HitRow == AttR && (HitFlags & HIT_VALUE)!=0 && FocusField.mouseReleased(e)){
			MemoInput(true);
			if( Status() == 2) set_Status(3);
			SetInput(AttR,AttC,false,false);
		}
		// Header clicks sort in status 2. Without Ctrl, clicking the current primary key toggles
		// its direction and clicking another header restarts sorting with it ascending; with Ctrl
		// the header is added as a further key or toggled.
		if(HitObject !=null && Status()==2 && HitFlags==(HIT_FIELD | HIT_OBJECT) && CanSort() && (SortAlways() || ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK)!=0)) && ((PField)HitObject).IdxPanel == 0){
			boolean flReset = ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK)==0) && (SortingList.size()==0 || SortingList.getFirst() != HitObject);
			if(flReset) ResetSortList();
			AddToSortList(((PField)HitObject).Index,84);
			EnableSorting();
			RedrawHeaders();
		}
	}
	
    /**
     * Header tooltips show the field tooltip, prefixed by the header when that is abbreviated;
     * group tooltips are "Header: Tooltip". For value cells an error text wins; otherwise later
     * checks override earlier ones: abbreviated text, then value-list description, then the
     * value's own tooltip. An empty result returns null, so no tooltip shows.
     */
    public String getToolTipText(MouseEvent event) {
        if(ToolTipObj!=null){
            String ToolTipString="";
				if((HitFlags & HIT_OBJECT)!=0){
					if((HitFlags & HIT_FIELD)!=0){
						if(((PField)ToolTipObj).Abbreviato){
							ToolTipString += ((PField)ToolTipObj).Header;
							if( ( (PField)ToolTipObj ) .Tooltip.length() > 0 ) ToolTipString += ": ";
						}
						ToolTipString+=((PField)ToolTipObj).Tooltip;
					}
					else{
						ToolTipString= ((PGroup)ToolTipObj).Header + ": ";
						ToolTipString+=((PGroup)ToolTipObj).Tooltip;
					}
				}
				else if( HitFlags == (HIT_FIELD | HIT_VALUE) && HitRow < ((PField)ToolTipObj).Values.length){
					if(((PField)ToolTipObj).Values[HitRow].IsError){
						ToolTipString=((PField)ToolTipObj).Values[HitRow].ErrorText;
					}
					else{
						if(((PField)ToolTipObj).Values[HitRow].Abbreviato) ToolTipString=((PField)ToolTipObj).Values[HitRow].Text;
						if(((PField)ToolTipObj).Values[HitRow].ValueListIndex!=null)
							ToolTipString=((PField)ToolTipObj).Values[HitRow].ValueListIndex.Description;
						if(((PField)ToolTipObj).Values[HitRow].Tooltip.length()>0) ToolTipString=((PField)ToolTipObj).Values[HitRow].Tooltip;
					}
				}
                if(ToolTipString!=null && ToolTipString.length() > 0) return ToolTipString;
            return null;
        }
        else return null;
    }
    
	
	// Fine Gestori MouseListener
	
	//' Prende l'input dell'utente (Editor)
	boolean MemoInput( boolean Mod ){
		// Commits the focused field's editor into slot AttR; FocusField is cleared first so
		// anything called from the commit sees no editor. A change, or Mod true from the caller,
		// turns status 2 into 3, refreshes field-less lookups for the slot and repaints fields.
		// Returns false when the field cancelled the commit, which callers use to stay on the
		// cell.
		if(flInsideMemoInput) return true;
		flInsideMemoInput = true;
		boolean Cancel=false;
		if(FocusField!=null){
			PField f=FocusField;
			FocusField=null;
			Mod |= f.MemoInput(AttR,true,false);
			Cancel=f.LastMemoWasCancelled;
		}
		
		if(Mod){
			if(iStatus==2){
				set_Status(3);
				OnSetFocus();
				UpdateRecBar();
			}
			for(int i=1;i<Queries.length;i++){
				if(Queries[i].FieldIndex==-1){
					Queries[i].UpdateLookup(AttR);
				}
			}
			for(int i=0;i<Fields.length;i++){
				Fields[i].InvalidateField();
			}
		}
		if(Mod || Cancel){
			UpdateDynProp(AttR,false);
		}
		flInsideMemoInput = false;
		return ! Cancel;
	}
	
	// Handlers FocusListener
	
	public void focusGained(FocusEvent e){
		// Only focus on the panel itself counts, and not while the date popup is open. Nested
		// panels ignore it; focus coming back from the active editor skips the refresh, and so
		// does the one expected after SetInput.
		if(e.getSource()==this && CtrlDatePopup==null){
			if(ParentPanel!=null) return;
			Parent.FocusedFrameIndex = FrIndex;
			SetFocusOwner(true);
			if(e.getOppositeComponent()==CtrlUsed) return;
			if(!flIgnoreFocus) OnSetFocus();
			flIgnoreFocus=false;
		}
	}
	
	/**
	 * Walks up from the component receiving focus to the first focusable IDPanel and keeps
	 * ownership only if it is this one; if none is found, ownership is unchanged. Losing ownership
	 * commits the editor.
	 */
	public void focusLost(FocusEvent e){
		Component p=e.getOppositeComponent();
		boolean found=false;
		while(p!=null && !found){
			IDPanel z=null;
			try{
				z= (IDPanel)p;
			}
			catch(Exception s){}
			if (z!=null && z.isFocusable()){
				found=true;
				SetFocusOwner(z==this);
			}
			p=p.getParent();
		}
		if(!HasFocus) MemoInput(false);
	}
	
        @Override
	public boolean isManagingFocus(){
		return true;
	}
	
	void OnSetFocus(){
		OnSetFocus(true);
	}
	/**
	 * Rebuilds EnableState with PanelCommand's bit values: in status 1 with select and insert
	 * allowed it is 4|8|0x20 = 44. 0x100 (duplicate) needs an existing record, 0x80 (save) in
	 * status 3 needs no row errors, and bits 0x400 to 0x2000 depend on the cached blob of the
	 * current column. bResetFocus is kept for the next paint.
	 */
	void OnSetFocus( boolean bResetFocus ){
		if(! HasFocus) return;
		EnableState = 0;
		VisibleState = -1;
		int n = Queries[0].RecordCount();
		int m = Queries[0].GetAttRecNumber() + AttR;
		boolean BlobDisp = false;
		BlobDisp = PresentFields.length > AttC && PresentFields[AttC].DataType == 10;
		boolean LookupDisp = false;
		if( AttC > -1 && PresentFields.length > 0 && AttC >= 0 && AttC < PresentFields.length ){
			LookupDisp = PresentFields[AttC].CanActivate() || PresentFields[AttC].DataType == 6 || PresentFields[AttC].DataType == 8;
			if( ! PresentFields[AttC].AutoLookup() ){
				for( int i = 0;i<Queries.length;i++)
				if( Queries[i].FieldIndex == PresentFields[AttC].Index ) LookupDisp = true;
			}
		}
		if( LookupDisp && (PresentFields[AttC].IsEnabled( AttR, false ) || PresentFields[AttC].CanActivate())) EnableState |= 0x200;
		// The layout toggle needs both form and list and no unsaved edits.
		if( HasForm() && HasList() && Status() !=  3) EnableState |= 1;
		if( Status() == 1 || Status() == 0 ){
			if( CanSelect()) EnableState |= 4;
			if( CanInsert() ) EnableState |= 8;
			EnableState |= 0x20;
		}
		if( Status() == 2 ){
			if( MyBook !=null) EnableState |= 0x4000;
			if( CanSelect()) EnableState |= 2;
			EnableState |= 0x40;
			if( CanInsert() ) EnableState |= 8;
			if( CanDelete()) EnableState |= 0x10;
			if( CanUpdate()) EnableState |= 0x80;
			if( m <= n && CanInsert() ) EnableState |= 0x100;
		}
		if( Status() == 3){
			if( CanUpdate() || CanInsert() ) EnableState |= 0x20;
			EnableState |= 0x40;
			if( (CanUpdate() || CanInsert()) && ! IsPanelInError() ) EnableState |= 0x80;
		    }
		if( BlobDisp && (Status() == 3 || Status() == 2 )){
			PBlobCache TheBlob = Queries[0].GetBlobData(PresentFields[AttC].Index, PresentFields[AttC].Values[AttR].Value.intValue() );
			if((CanUpdate() || CanInsert()) && m <= n ){
				EnableState |= 0x1000;
			}
				if( CanUpdate() || CanInsert() ){ 
					if( TheBlob != null ) EnableState |= 0x800;
				}
				if( TheBlob != null && TheBlob.Downloaded ){
					if( CanUpdate() || CanInsert() ) EnableState |= 0x2000;
					if( CanUpdate() || CanInsert() ) EnableState |= 0x400;
				}
		}
		// Abilitazione dei pulsanti del toolbar
		if(ShowToolbar) Parent.CmdStateChanged(this,VisibleState,EnableState);
		flResetFocus = bResetFocus;
	}
	
	// Ridisegna l'intero panel
	public void InvalidatePanel(){
		
		// Repaints the whole panel area.
		Dimension Total=getSize();
		repaint(0, 0, Total.width, Total.height);
	}
	
	//Restituisce TRUE se il panel è scrivibile
	public boolean CanUpdate(){
		return (Flags & 0x200000)!=0;
	}

	//Restituisce TRUE se il panel accetta l'inseriento di record
	public boolean CanInsert(){
		return (Flags & 0x800000)!=0;
	}
	//Restituisce TRUE se il panel accetta la cancellazione dei record
	public boolean CanDelete(){
		return (Flags & 0x400000)!=0;
	}
	//Restituisce TRUE se il panel ha i mask dei dati selezionabili altrimenti restituisce false
	public boolean CanSelect(){
		return (Flags & 0x1000000)!=0;
	}
	//Restituisce TRUE se sulla lista è possibile effettuare un ordinamento
	public boolean CanSort(){
		return (Flags & 0x2000)!=0;
	}
	//Restituisce TRUE se l'ordinamento non richiede il tasto shift
	public boolean SortAlways(){
		return (Flags & 0x1000)!=0;
	}
	
	//Restituisce TRUE se il panel ha form a video, altrimenti restituisce false.
	public boolean HasForm(){
		return (Flags & 0x40000)!=0;
	}
	
	//Restituisce TRUE se il panel ha lista a video, altrimenti restituisce false.
	public boolean HasList(){
		return (Flags & 0x80000)!=0;
	}
	
	//	Handlers Key Listener
	
	public void keyPressed(KeyEvent e){

		// Handled keys mark the event consumed. Escape over the combo or date editor sets DontSave
		// and re-seats the editor on the same cell, dropping the input.
		boolean ok = false;
		if(e.getKeyCode()==KeyEvent.VK_ESCAPE){
			if(FocusField!=null){
				if(CtrlUsed==CtrlCombo || CtrlUsed==CtrlDate){
					FocusField.DontSave=true;
					SetInput( AttR, AttC, false, true );
					ok=true;
				}
			}
		}
		
		// Tab moves columns only with flag 0x4000, backwards with Shift, wrapping into
		// neighbouring rows.
		if(e.getKeyCode()==KeyEvent.VK_TAB)
		if(FocusField!=null)
		if((Flags & 0x4000)!=0){
			if((e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK)!=0) ok = SetInput(AttR,AttC-1,true,true);
			else ok=SetInput(AttR,AttC+1,true,true);
		}
		
		// Enter moves to the next column only with flag 0x8000, when the form is not modal and the
		// editor has fewer than two rows.
		if(e.getKeyCode()==KeyEvent.VK_ENTER)
		if(((Flags & 0x8000)!=0) && !Parent.ModalFlag)
		if(FocusField!=null)
		if(FocusField.NumEditRow<2){
			SetInput(AttR,AttC+1,true,true);
			ok=true;
		}
		
		// Key codes 36 and 35 are KeyEvent.VK_HOME and VK_END; with Ctrl they jump to the first or
		// last record when the editor is single-line.
		if(e.getKeyCode()==36 && (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK)!=0)
		if( Status() == 2){
			if(FocusField==null || FocusField.NumEditRow==1){
				ScrollRecTo(0);
				SetInput(0,AttC,true,true);
				InvalidatePanel();
				ok=true;
			}
		}
		
		if(e.getKeyCode()==35 && (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK)!=0)
		if( Status() == 2){
			if(FocusField==null || FocusField.NumEditRow==1){
				ScrollRecTo(2000000000);
				int n = Queries[0].RecordCount();
				int m = Queries[0].GetAttRecNumber();
				// Slot of the last record after scrolling to the end: with 40 records, top record
				// 37 and 5 rows, (40-37)%5 is 3.
				int nr=(n-m)%NumRows;
				SetInput(nr,AttC,true,true);
				InvalidatePanel();
				ok=true;
			}
		}
		
		if(e.getKeyCode()==KeyEvent.VK_PAGE_DOWN)
		if( Status() == 2){
			if(FocusField==null||FocusField.NumEditRow==1){
				// Page moves keep one row of overlap when more than one row shows.
				ScrollRecBy( NumRows - (NumRows > 1? 1 : 0));
				UpdateScrollPos();
				SetInput(AttR,AttC,true,true);
				InvalidatePanel();
				ok=true;
			}
		}

                if(e.getKeyCode()==KeyEvent.VK_PAGE_UP)
		if( Status() == 2){
			if(FocusField==null||FocusField.NumEditRow==1){
				ScrollRecBy(-NumRows + (NumRows > 1? 1: 0));
				UpdateScrollPos();
				SetInput(AttR,AttC,true,true);
				InvalidatePanel();
				ok=true;
			}
		}

                // Arrow keys leave the cell only when the editor reports it is at that edge.
                if(e.getKeyCode()==KeyEvent.VK_LEFT||e.getKeyCode()== KeyEvent.VK_RIGHT ||e.getKeyCode()== KeyEvent.VK_UP|| e.getKeyCode()== KeyEvent.VK_DOWN)
		if(FocusField!=null)
		if(Navigate(e.getKeyCode())) ok=true;

                // Space on a button-like control (type 4 or 5) shows it pressed; keyReleased
                // completes the click.
                if(e.getKeyCode()==KeyEvent.VK_SPACE && FocusField!=null){
                    int CtrlType = VS.ControlType(FocusField.VisualStyle);
                    if(CtrlType == 4 || CtrlType == 5 ) {
                        PressedButton= FocusField;
                        PressedButton.InvalidateField();
                    }
                }
		if(ok) e.consume();
	}
	
	/**
	 * Moves input one step from the current cell; Up and Down change rows for single-line editors
	 * and columns otherwise. In list mode while browsing, stepping past the top or bottom slot
	 * scrolls by one record and stays on the edge slot, so Up in slot 0 scrolls back one and keeps
	 * slot 0.
	 */
	boolean Navigate(int VKDir){
		if(FocusField!=null)
		if(FocusField.EditBoundary(VKDir)){
			int NewR=AttR;
			int NewC=AttC;
			switch(VKDir){
				case KeyEvent.VK_LEFT:		NewC--;
											break;
				case KeyEvent.VK_RIGHT:	NewC++;
											break;
				case KeyEvent.VK_UP:		if(FocusField.NumEditRow==1) NewR--;
											else NewC--;
											break;
				case KeyEvent.VK_DOWN:	if(FocusField.NumEditRow==1) NewR++;
											else NewC++;
			}
			int NumCol = PresentFields.length;
			
			if(NewC >= NumCol){
				NewR++;
				NewC %= NumCol;
			}
			if(NewC < 0){
				NewR--;
				NewC += NumCol;
			}
			if(Status() == 2 && PanelMode==0 && FocusField.ListList()){
				if(NewR < 0){
					ScrollRecBy( -1 );
					UpdateScrollPos();
					NewR=0;
				}
				if(NewR >= NumRows ){
					ScrollRecBy(1);
					UpdateScrollPos();
					NewR=NumRows-1;
				}
			}
			SetInput(NewR,NewC,true, true);
			return true;
		}
		return false;
	}
	
	/**
	 * Releasing Space completes the control's click through mouseReleased(null) and redraws the
	 * pressed field.
	 */
	public void keyReleased(KeyEvent e){
                if(e.getKeyCode()==KeyEvent.VK_SPACE && FocusField!=null){
                        int CtrlType =VS.ControlType(FocusField.VisualStyle);
                        if(CtrlType == 4 || CtrlType == 5 ){
                                PField f= PressedButton;
                                PressedButton= null;
                                FocusField.mouseReleased(null);
                                if(f!=null) f.InvalidateField();
                        }
                }
	}
	
	public void keyTyped(KeyEvent e){}
	
	//	Fine Handlers Key Listener
	
	
	void OnPrepareDC(Graphics g){
            	// Shifting by the negative scroll position lets the children paint in content
            	// coordinates.
            	Point z=GetDeviceScrollPosition();
		g.translate(-z.x,-z.y);
	}
	
        
	void SetScrollSizes( Dimension sizeTotal, Dimension sizePage, Dimension sizeLine ){
		m_totalDev=sizeTotal;
		m_pageDev=sizePage;
		m_lineDev=sizeLine;
		// set up ranges as well as page and line size all at once.
		if(m_pageDev.width == 0 ){
			m_pageDev.width = m_totalDev.width/10;
		}
		if(m_pageDev.height == 0 ){
			m_pageDev.height = m_totalDev.height/10;
		}
		if(m_lineDev.width == 0 ){
			m_lineDev.width = m_pageDev.width/10;
		}
		if(m_lineDev.height == 0 ){
			m_lineDev.height = m_pageDev.height/10;
		}
		UpdateBars();
                InvalidatePanel();
	}
	
	
	java.awt.Point GetScrollPosition(){
		return GetDeviceScrollPosition();
	}
	void ScrollToPosition(Point pt){
		// When the vertical bar scrolls records the y limit is effectively lifted, since the pixel
		// y is then ignored.
		int xMax = HScrollBar.getMaximum(),yMax = VScrollRecords()? 2000000000 : VScrollBar.getMaximum();
		if(pt.x < 0) pt.x = 0;
		else if(pt.x > xMax) pt.x = xMax;
		if(pt.y < 0) pt.y = 0;
		else if(pt.y > yMax) pt.y = yMax;
		ScrollToDevicePosition(pt);
	}

	/**
	 * In record-scrolling mode the vertical bar value is a record index, so the vertical pixel
	 * offset is always 0.
	 */
	Point GetDeviceScrollPosition(){
		Point pt=new Point(HScrollBar.getValue(),VScrollBar.getValue());
		if(VScrollRecords()) pt.y=0;
		return pt;
	}
	
	//' Scrolla alla posizione indicata
	void ScrollToDevicePosition(java.awt.Point ptDev){
		// In record-scrolling mode the vertical bar is left alone; only pixel scrolling moves it.
		int xOrig=HScrollBar.getValue();
		HScrollBar.setValue(ptDev.x);
		int yOrig=VScrollRecords()?0:VScrollBar.getValue();
		if(!VScrollRecords()) VScrollBar.setValue(ptDev.y);
		ScrollWindow(xOrig - ptDev.x, yOrig - ptDev.y);
	}

	//' Ottiene la dimensione delle scroll bars verticale e orizzontale (width, height)
	Dimension GetScrollBarSizes(){
		// Uses the bars' current component sizes, which are 0 before the bars are laid out.
		Dimension sizeSb=new Dimension(0,0);
		sizeSb.height=HScrollBar.getHeight();
		sizeSb.width=VScrollBar.getWidth();
		return sizeSb;
	}
	
	//' Ottiene la dimensione della finestra comprese le scroll bars se presenti (Ritorna false se non c'è abbastanza spazio)
	boolean GetTrueClientSize(Dimension size, Dimension sizeSb){
// get client rect
		size.width=getWidth();
		// Measures the area as if no bars were shown and reports whether it exceeds the bars' own
		// size.
		size.height=getHeight();
// enough room to add scrollbars?
		sizeSb=GetScrollBarSizes();
		if( VScrollBar.isVisible()) size.width+=sizeSb.width;
		if( HScrollBar.isVisible()) size.height+=sizeSb.height;
		return (size.width > sizeSb.width && size.height > sizeSb.height);
	}
	
	//' Ottiene la disposizione delle scroll bars
	void GetScrollBarState(Dimension sizeClient,Dimension needSb,Dimension sizeRange,java.awt.Point ptMove,boolean bInsideClient){
		// Decides which bars are needed: horizontal when content is wider than the client,
		// vertical when taller or when scrolling records, and a vertical bar can make a horizontal
		// one necessary. With bInsideClient each bar's thickness is added to the other direction's
		// range, and the current position is clamped into the ranges.
		Dimension sizeSb=GetScrollBarSizes();
		sizeRange.width=m_totalDev.width-sizeClient.width;
		sizeRange.height=m_totalDev.height-sizeClient.height;
		ptMove.setLocation(GetDeviceScrollPosition());
		boolean bNeedH=sizeRange.width>0;
		if(!bNeedH) ptMove.x=0;
		else if(bInsideClient) sizeRange.height+=sizeSb.height;
		boolean bNeedV=sizeRange.height>0 || VScrollRecords();
		if(!bNeedV) ptMove.y=0;
		else if(bInsideClient) sizeRange.width+=sizeSb.width;
		if(bNeedV && !bNeedH && sizeRange.width > 0){
			bNeedH=true;
			sizeRange.height+=sizeSb.height;
		}
		if(sizeRange.width > 0 && ptMove.x >= sizeRange.width) ptMove.x=sizeRange.width;
		if(sizeRange.height > 0 && ptMove.y >= sizeRange.height) ptMove.y=sizeRange.height;
		needSb.width=bNeedH?1:0;
		needSb.height=bNeedV?1:0;
	}
	
	//' Ridimensiona o nasconde le barre di scorrimento
	void UpdateBars(){
		// Shows or hides the bars and sets their ranges from the content size; the vertical range
		// is then replaced by the record range when records are scrolled.
		if(m_bInsideUpdate || DeferUpdateBars) return;
		m_bInsideUpdate=true;
		Dimension sizeClient=new Dimension();
		Dimension sizeSb=new Dimension();
		if(!GetTrueClientSize(sizeClient,sizeSb)){
			HScrollBar.setVisible(false);
			VScrollBar.setVisible(false);
			m_bInsideUpdate=false;
			return;
		}
		Dimension sizeRange=new Dimension();
		Point ptMove=new Point();
		Dimension needSb=new Dimension();
		GetScrollBarState(sizeClient,needSb,sizeRange,ptMove,true);
		if(needSb.width > 0) sizeClient.height-=sizeSb.height;
		if(needSb.height > 0) sizeClient.width-=sizeSb.width;
		ScrollToDevicePosition(ptMove);
		if(needSb.width > 0){
			ContHScrollBar.setVisible(true);
			HScrollBar.setVisible(true);
			HScrollBar.setMaximum(m_totalDev.width-1+VScrollBar.getWidth());
			HScrollBar.setBlockIncrement(sizeClient.width);
			HScrollBar.setVisibleAmount(sizeClient.width);
		}
		else HScrollBar.setVisible(false);
		if(needSb.height > 0 || VScrollRecords()){
			VScrollBar.setVisible(true);
			VScrollBar.setMaximum(m_totalDev.height-1+HScrollBar.getHeight());
			VScrollBar.setBlockIncrement(sizeClient.height);
			VScrollBar.setVisibleAmount(sizeClient.height);
		}
		else VScrollBar.setVisible(false);
		ScrollIcon.setVisible(VScrollBar.isVisible()&&HScrollBar.isVisible());
		if(VScrollRecords()) UpdateRecBar();
		m_bInsideUpdate=false;
	}
        
	/**
	 * The vertical bar scrolls records instead of pixels in list mode or when flag 0x20000 is set.
	 */
	boolean VScrollRecords(){
		return PanelMode==0||(Flags & 0x20000)!=0;
	}
	//' Scrolla la finestra all'offset specificato
	void ScrollWindow(int dx,int dy){
		// Scrolling is done by repainting, since painting offsets by the bar values.
		InvalidatePanel();
	}
	
	/**
	 * Bar values 0 to RecordCount-1 map to top records 1 to RecordCount: maximum
	 * RecordCount+NumRows-1 with visible amount NumRows leaves exactly that range, e.g. 40 records
	 * and 5 rows give maximum 44 and values 0 to 39. Outside status 2 the range is empty, and
	 * m_bInsideUpdate keeps these changes from scrolling records.
	 */
	boolean UpdateRecBar(){
		if(!VScrollRecords()) return false;
		int nPage;
		if (NumRows > 1)
			nPage = NumRows-1;
		else
			nPage = NumRows;
		int nMax;
		if(Status()==2)nMax = Queries[0].RecordCount()+NumRows-1;
		else nMax=0;
		m_bInsideUpdate=true;
		VScrollBar.setMaximum(nMax);
		VScrollBar.setBlockIncrement(nPage);
		VScrollBar.setVisibleAmount(NumRows);
		m_bInsideUpdate=false;
		UpdateScrollPos();
		return true;
	}
        
        void UpdateBarPos(){
        }
	
	//	Handlers AdjustmentListener
	
	public void adjustmentValueChanged(AdjustmentEvent e){
		// A user change of the vertical bar in record mode moves to record value+1, the inverse of
		// UpdateScrollPos; changes made by the code still repaint but are skipped by the guard.
		if(FocusField!=null) FocusField.AdjustEditControl();
		InvalidatePanel();
		if(m_bInsideUpdate) return;
		if(e.getAdjustable()==VScrollBar && VScrollRecords()) ScrollRecTo(e.getValue()+1);
	}
	
	//	FINE Handlers AdjustmentListener
	
	public void mouseWheelMoved(MouseWheelEvent e){
		// The wheel moves the bar, which in record mode scrolls records through
		// adjustmentValueChanged.
		VScrollBar.setValue(VScrollBar.getValue()+e.getUnitsToScroll());
	}
	
	void UpdateScrollPos(){
		if(VScrollRecords()){
			boolean b=m_bInsideUpdate;
			m_bInsideUpdate=true;
			// Bar value is the top record minus 1.
			VScrollBar.setValue(Queries[0].GetAttRecNumber()-1);
			m_bInsideUpdate=b;
		}
	}
	
	//	Funzioni per la gestione della finestra
	
	boolean EnsureVisible(Rectangle rh,Rectangle rv,boolean flList){//rh=Rec Header del campo, rv=Rec Valore del campo
		// List columns only need the value cell visible, other fields header and value together. A
		// target not fully visible is clipped to the view size and centred; vertical pixel
		// scrolling is skipped when the bar scrolls records. A target at x 900, width 100, in a
		// 400-wide view scrolls x to 750.
		Rectangle Target;
		if(PanelMode==0&& flList) Target=rv;
		else Target=rh.union(rv);
		Rectangle i = new Rectangle();
		Point z=GetScrollPosition();
		Rectangle rp=new Rectangle(z.x, z.y, getWidth(), getHeight());
		Rectangle.intersect(Target,rp,i);
		if( ! i.equals(Target)){
			if(Target.width>rp.width) Target.width=rp.width;
			if(Target.height>rp.height) Target.height=rp.height;
			Point p=new Point();
			p.x = Target.x - (rp.width - Target.width)/2;
			p.y = Target.y - (rp.height - Target.height)/2;
			if(VScrollRecords()) p.y=0;
			ScrollToPosition(p);
		}
		return true;
	}
	
	/**
	 * Fields index of the active column, or -1 with no editor.
	 */
	int ActiveField(){
		if( AttC != -1  && AttC < PresentFields.length && FocusField != null ) return  PresentFields[AttC].Index;
		else return  -1;
	}
	
	//' Aggiorna i campi ADR della riga visualizzata
	public void UpdateADRLookup(){
		Queries[0].DoUpdateLookups(-1);
		InvalidatePanel();
	}
	
	//' Gestisce il doppio click (o il comando zoom) sul campo attivo
	void OnDoubleClickEdit(boolean MouseClick){
		// A double click on another field's value only activates fields with IdxPanel above 0, and
		// hyperlink fields treat a double click like a click. Otherwise the field's own handler or
		// auto lookup wins, then the first query bound to the field becomes its value source, and
		// only if none applies does Parent get OnDoubleClick.
		if(AttC==-1) return;
		PField AttFld=PresentFields[AttC];
		if(MouseClick && HitObject != AttFld && ((HitFlags & HIT_VALUE)!=0)){
			if((HitFlags & HIT_FIELD)!=0){
				PField f = (PField)HitObject;
				if(f!=null && f.IdxPanel > 0)	f.Activate(true);
			}
			return;
		}
		if(MouseClick && AttFld.CanHyperLink( AttR )) return;//A questo punto il doubleclick e il single click fanno la stessa cosa
		if(AttFld.OnDoubleClick() || AttFld.AutoLookup()) return;//il field risponde personalmente al doubleclick
		//else cerca una query opportuna..
		boolean SendEvent = true;
		for(int i=0;i<Queries.length;i++){
			if(Queries[i].FieldIndex==AttFld.Index){
				MemoInput(false);
				AttFld.EnableValueSource(Queries[i]);
				flResetFocus=true;
				SendEvent=false;
				break;
			}
		}
		if(SendEvent) Parent.OnDoubleClick(this);
	}
	
	/**
	 * Recomputes dynamic properties for slot Riga: each bound field resets its per-row properties
	 * and master values go to row 0 of the master table, so Parent.DynamicProperties sees this
	 * row. ValidatingRow is set meanwhile, so setters Parent calls target that row; flReset clears
	 * the table's modified marks.
	 */
	void UpdateDynProp(int Riga, boolean flReset ){
		ValidatingRow = Riga;
		for(int i=0;i<Fields.length;i++){
			PField f=Fields[i];
			if(f.IdxPanel>=0){
				f.ResetDynProp( Riga );
				if(f.IdxPanel==0){
					int idx = f.GetIMDBIdx();
					if( idx > -1 ) IMDB.set_Value(MstTblIndex,idx,0,f.Values[Riga].Value);
				}
			}
		}
		if(MstTblIndex>-1 && flReset) IMDB.TblResetModified( MstTblIndex, -1);
	  Parent.DynamicProperties( this );
    ValidatingRow = -1;

  }
	
	/**
	 * Runs only in status 3 and when a master value in the current slot was modified: the row
	 * error is cleared, Parent validates, then every empty, non-optional, enabled master field is
	 * flagged with the required-value error. Returns true when the row was rejected; UpdatePanel
	 * then pulls IMDB changes made during validation.
	 */
	boolean ValidateRow(){
		if(Status() != 3)return  true;
		IDVariant Cancel = new IDVariant();
		boolean flMod = false;
		for( int i = 0;i<MasterFields.length && ! flMod;i++ )
		flMod |= MasterFields[i].Values[AttR].Modified;
		if( flMod ){
			RowErrors[AttR]="";
			ValidatingRow = AttR;
			Parent.ValidateRow( this, Cancel );
			for( int i = 0;i<MasterFields.length;i++ )
	// Se è vuoto, non è facoltativo ed è abilitato segnala l'errore
			if( MasterFields[i].Values[AttR].Value.Type == 0 && ! MasterFields[i].Optional() && MasterFields[i].IsEnabled( AttR, false ) ){
				Cancel.set(IDVariant.TRUE);
				MasterFields[i].Values[AttR].IsError = true;
				MasterFields[i].Values[AttR].ErrorText = "E' necessario inserire un valore";
			}
			ValidatingRow = -1;
      UpdatePanel();
		  }
		return Cancel.isTrue();
	}

  /**
   * Puts the panel into container p and returns its wrapper, whose BorderLayout gives CalcLayout
   * edges for the scroll bars. Without pages the caption becomes a collapsible header or a titled
   * border.
   */
  JComponent Realize(Object p, int Index, String Caption){
    JPanel sp=new JPanel(new BorderLayout());
		sp.add(this);
		JTabbedPane Tab =null;
		if(Pages.length==0){
			if(Caption!=null)	if(Collassable)sp.add(new IDBorder(this,Caption),BorderLayout.NORTH);
			else sp.setBorder(BorderFactory.createTitledBorder(Caption));
			// p is a tab pane whose slot Index is replaced, a plain container when Index is 1, or
			// a split pane otherwise.
			try{
				Tab=(JTabbedPane)p;
			}
			catch(Exception e){};
			if(Tab!=null){
				Tab.setComponentAt(Index,sp);
			}
			else
			if(Index==1) ((Container)p).add(sp);
			else  ((JSplitPane)p).add(sp);
		}
		else{
			// With pages only the first tab hosts the panel and the rest have no component: the
			// panel draws every page itself and tab changes just call set_Page. Page flag bit 4 on
			// the first page puts tabs on the left, images load from "images/", and an image that
			// fails to load clears the name.
			tab=new JTabbedPane((Pages[0].Flags & 4)!=0?JTabbedPane.LEFT:JTabbedPane.TOP);
			tab.addChangeListener(this);
			for(int i=0;i<Pages.length;i++){
				//Carica icona
				if(Pages[i].Image!=null && Pages[i].Image.length()>0)
					  Pages[i].ObjImage=MainFrm.LoadImage("images/" + Pages[i].Image);
				if(Pages[i].ObjImage==null) Pages[i].Image="";
				tab.addTab(Pages[i].Header,Pages[i].ObjImage,i==0?sp:null,Pages[i].Tooltip);
			}
			UpdateTabbedState();
			Tab =null;
			try{
				Tab=(JTabbedPane)p;
			}
			catch(Exception e){};
			if(Tab!=null){
				Tab.setComponentAt(Index,tab);
			}
			else
			if(Index==1) ((Container)p).add(tab);
			else ((JSplitPane)p).add(tab);
		}
			
		// A panel inside another IDPanel records it, which changes its focus handling.
		for(Component pp=getParent();pp!=null;pp=pp.getParent()){
			if(pp instanceof IDPanel){
				ParentPanel=(IDPanel)pp;
				break;
			}
		}
		// Sub-frames are realized into this panel with Index 1, so they are added as plain
		// children.
		for(int i=0;i<Fields.length;i++)
		if(Fields[i].SubFrame>0) Fields[i].SubFramePanel= Parent.Frames[Fields[i].SubFrame].Content.Realize(this,1,null);
		return sp;
	}
		public void stateChanged(ChangeEvent e){
			// Passes the zero-based tab index, and does nothing when it already equals PanelPage.
			if(e.getSource()==tab && tab.getSelectedIndex()!=PanelPage) set_Page(tab.getSelectedIndex());
		}
		void UpdateTabbedState(){
			// Page flag bit 1 enables a tab.
			if(tab==null) return;
			for(int i=0;i<Pages.length;i++)
			tab.setEnabledAt(i,(Pages[i].Flags & 1)!=0);
		}
		void RedrawHeaders(){
			// Repaints each present master header, widened by a pixel on each side and converted
			// to view coordinates.
			for(int i=0;i<MasterFields.length;i++){
				if(MasterFields[i].IsPresent()){
					Rectangle r=MasterFields[i].GetHeaderRect(PanelMode);
					r.x--;
					r.y--;
					r.width+=2;
					r.height+=2;
					Point z=GetScrollPosition();
					r.x-=z.x;
					r.y-=z.y;
					repaint(r);
				}
			}
		}


		//' Salva i dati del blob scaricato oppure segnala l'errore di download

		public void UpdateADRBlob(PBlobCache b){
                    // An empty or missing result marks the blob as failed with size 0; otherwise
                    // the query stores it.
                    if ((b.OutRS==null) || b.OutRS.size()==0){
                        b.Downloading = false;
                        b.DownError = true;
                        b.Size = 0;
                    }else Queries[0].SaveBlobFile(b);

                     InvalidatePanel();
		}

	/**
	 * Ownership is set first because SetInput does nothing without it.
	 */
	public void PutFocusInto(){
		SetFocusOwner(true);
		super.PutFocusInto();
		SetInput(AttR,AttC,true,true);
		OnSetFocus();
	}

	public void SetFocusOwner(boolean hf){
	  // Parent hears only real transitions; DebugFocus logs a stack trace at each one.
	  if(DebugFocus && hf!=HasFocus){
		Exception e= new Exception(MasterRowName + " Has Focus = " + hf);
		e.printStackTrace(System.err);
	  }
		if(hf!=HasFocus){
			HasFocus=hf;
			if(HasFocus) Parent.GotFocus(this);
			else Parent.LostFocus(this);
		}
	}

	public boolean isFocusable(){
          // Nested panels are focusable only while they own focus, so the ancestor walk in
          // focusLost passes over them otherwise.
          if(ParentPanel!=null)
	    return HasFocus;
          else return true;
	}

	/**
	 * Recomputes dynamic properties for every slot, then puts the current row back into the IMDB,
	 * since UpdateDynProp left the last slot's values there.
	 */
	public void RefreshDynProp(){
		for( int riga = 0; riga < NumRows; riga++ )
		    UpdateDynProp( riga, false );
		Queries[0].UpdateIMDB( AttR, true, true, true );
		InvalidatePanel();
	}

	/*
'
' Props booleane
'
*/

public boolean IsNewRow(){
    // For example, 40 records, top record 38 and slot 3 give 41, a new row.
    int r=ValidatingRow;
    if( r==-1 ) r=AttR;
	int n = Queries[0].RecordCount();
	int m = Queries[0].GetAttRecNumber() + r;
	return (m > n);
}

  //'	Restituisce la dimensione completa del contenuto, compresi header e valori dei campi
  public Dimension GetContentSize(){
		// Extent over present fields' headers and first-row values, plus a 4-pixel margin, and
		// never smaller than BoundRect.
		Dimension d=new Dimension();
		Rectangle rf=new Rectangle();
		for( int i = 0;i<Fields.length;i++ ){
			if( Fields[i].IsPresent()){
			    rf = Fields[i].GetValueRect( PanelMode, 0 );
          if (rf.x + rf.width > d.width) d.width = rf.x + rf.width;
				if (rf.y + rf.height > d.height) d.height = rf.y + rf.height;
        rf = Fields[i].GetHeaderRect( PanelMode ) ;
				if (rf.x + rf.width > d.width) d.width = rf.x + rf.width;
				if (rf.y + rf.height > d.height) d.height = rf.y + rf.height;
			}
		}
    d.width += 4;
		d.height += 4;
        if(BoundRect!= null){
      if (d.height < BoundRect.height) d.height = BoundRect.height;
      if (d.width < BoundRect.width) d.width = BoundRect.width;
		}
    return d;
	}

	/**
	 * Drops ownership after the base class releases focus.
	 */
	public void ReleaseFocus(){
		super.ReleaseFocus();
		SetFocusOwner(false);
	}
	
	public void SetBook(CIDREObj b){
		MyBook=b;
	}
	
	/**
	 * Parent may cancel and change the destination (1 by default) and whether the last where
	 * clause is applied; the clause goes without its first six characters, and one of six or fewer
	 * sends an empty clause. Destination 1 calls PrintBook(1, 1), any other PrintBook(1, -1).
	 */
	public void PrintBook(){
                if(MyBook==null) return;
		IDVariant Cancel = new IDVariant();
		IDVariant Dest = new IDVariant(1L);
		IDVariant SetWC = new IDVariant(true);
		Parent.OnPrint( this, Cancel, Dest, SetWC );
		if( Cancel.isFalse()){
			MyBook.set_PrintDestination(Dest.intValue());
			if( SetWC.isTrue() && Queries[0].LastWhereClause.length() > 6) MyBook.SetReportWhereClause(-1,Queries[0].LastWhereClause.substring(6));
			else MyBook.SetReportWhereClause(-1, "");
			if(Dest.intValue()!=1) MyBook.PrintBook( 1, -1 );
			else      MyBook.PrintBook( 1,1);
		}
	}

	/**
	 * True when the master query has an IMDB data source index above -1.
	 */
	public boolean IsIMDB(){
		return Queries[0].IMDBDataSource > -1;
	}
	
	public boolean IsDO(){
		return false;
	}
        
        /**
         * An out-of-range index gives an empty string.
         */
        public String GetFieldCode(int FldIdx){
            if(FldIdx>=0 && FldIdx<UFields()) return bFields(FldIdx).Code;
            else return "";
        }
}
