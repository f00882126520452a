package com.melretor.is;
import com.melretor.IDVariant;
import com.melretor.IMDBObj;
import com.melretor.XMLNode;
import java.io.Serializable;

/**
 * Panel frame that applies client requests (sort, page change, value edit, click, resize,
 * reorder). RD3StartRequest clears the per-request flags and RD3EndRequest carries out the
 * validation, events, first update and auto-save that were deferred during a request.
 */
public final class IDPanel extends WebFrame
implements Serializable
{
	public int Flags = 0;
	public int NumRows = 0;
	public boolean ShowToolbar = true;
	public boolean ShowStatusbar = true;
	public int ListTop = 0;
	public int ListWidth = 0, ListHeight = 0;
	public int AttR = 0;
	PField Fields[];
	PPage Pages[];
	PQuery Queries[];
	int InfoPriority = 0;
	boolean AutoSaveSamFl = false;
	boolean NeedAutoSave = false;
	int iFixedCols = 0;
	IMDBObj IMDB;
	int MstTblIndex = 0;
	boolean WasHidden = false;
	public String QBETip = "";
	public String QBETipText = "";
	public boolean RefreshOnSort = false;
	boolean SelectedRows[];
	public boolean ActivateRightClick = false;
	public PListGroup GroupRoot;
	public boolean SendPositions = false;
	public boolean ForceSendPosition = false;
	private BitArray RD3PropChg = new BitArray( 58 );
	protected BitArray RD3ListCache = null;
	protected BitArray RD3FormCache = null;
	public int PageClickEventDef = 7;
	public boolean RD3Validate = false;
	private boolean RD3ChangeSel = false;
	private boolean RD3SendChange = false;
	private boolean RD3Sendmulti = false;
	private boolean RD3ChangeListVis = false;
	private int BlockingCommands = 213204;
	protected boolean ReorderColumn = false;
	protected boolean ResizeColumn = false;
	public int DesignListHeight = -100;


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


}
