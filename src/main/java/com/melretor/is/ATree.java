package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import com.melretor.doc.MDOInit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;

/** ATree defines an Advanced Tree component in a Web Form.
  * 
  * The tree can be used in two ways:
  * <ul>
  * <li>filled by a set of ATreeItem, each one generating its nodes;</li>
  * <li>bound to a DO Document or to a DO Collection (DO tree).</li>
  * </ul>
  * 
  * In the first case the activation of a node is managed by the ATreeItem that generated it; 
  * in the second case it is managed by the documents shown in the tree.
  */
public final class ATree extends WebFrame implements Serializable
{
	ATreeItem[] ItemList;
	public LinkedList Nodes = new LinkedList(); // of ATreeNode
	/** the selected node.*/
	public ATreeNode SelectedNode; // the node currently selected
	// properties
	boolean iCollapsed = false;
	boolean iEnabled = false;
	/** true if the tree shows DO documents */
	public boolean IsDO = false;
	// work variables
	int NCounter;
	boolean iSelectMulti = false;
	LinkedList/*<String>*/ SelectedNodes = new LinkedList(); // hash keys of nodes currently selected
	boolean iDragAndDrop = false;
	/** true to activate a node when it gets expanded */
	public boolean ActivateOnExpand = true;
	boolean iIsActive = false;
	/** the index of the "defined" menu activated with Right mouse click */
	public int CtxMenuIdx = -1;
	int UpdCount = 0;
	IDCollection IDColl = null;
	IDDocument IDDoc = null;
  
	private boolean RD3Changed = false;
	private BitArray RD3PropChg = new BitArray( 7 );
	protected boolean RD3ResendNodes = false;
	protected boolean NotifyFinalSelection = false;

	/** Event definition flags for the click on a node. */
	public int ClickEventDef = 7;
	/** Event definition flags for the expansion of a node. */
	public int ExpandEventDef = 7;
	/** Event definition flags for the first expansion of a node. */
	public int FirstExpandDef = 7;
	/** Event definition flags for the check of a node. */
	public int CheckEventDef = 3;
	/** Animation of expanding nodes; null to use the default one. */
	public String ExpandAnimationDef = null;

	public ATree(WebForm p)
	{
		super( p );
		Parent = p;
		Visible = true; // all parent controls starts as visible
		set_Enabled( true ); // default enabled
		iIsActive = false;
		CtxMenuIdx = -1;
	}

	/** Changes the number of items contained in the ATree.
	 * This method creates an array with all ATreeItem in the tree.
	 * 
	 * @param n the number of items to allocate in the tree.
	 */
	public void SetItemCount(int n)
	{
		ItemList = new ATreeItem[n+1];
		for( int i = 1; i < ItemList.length; i++ )
			ItemList[i] = new ATreeItem();
	}

	/** Sets the n-th item in the ATree with the ATreeItem passed in i.
	 * 
	 * @param n the index of the ATreeItem to change.
	 * @param i the ATreeItem to set.
	 */
	public void SetItem(int n, ATreeItem i)
	{
		ItemList[n] = i;
		i.TreeObj = this;
	}

	/** Returns the n-th Item in the Tree.
	 * 
	 * @param n index of the item to retrieve.
	 * @return the n-th item in the tree.
	 */
	public ATreeItem GetItem(int n)
	{
		return ItemList[n];
	}

	/** Indicates if tree is enabled.
	 * 
	 * @return true if tree is enabled, false otherwise.
	 */
	public boolean Enabled()
	{
		return iEnabled;
	}

	/** Enables or disables the tree control. 
	 * 
	 * @param v true to enable the tree, false otherwise.
	 */
	public void set_Enabled(boolean v)
	{
		if( iEnabled != v )
		{
			iEnabled = v;
			set_RD( true );	
			RD3Change( 5 );
		}
	}
	
	/** Indicates if multiple selection of nodes is enabled. */
	public boolean SelectMulti()
	{
		return iSelectMulti;
	}
	
	/** Enables or disables multiple selection of nodes.
	 * 
	 * @param sel true to enable multi selection, false otherwise.
	 */
	public void set_SelectMulti(boolean sel)
	{
		if( iSelectMulti != sel )
		{
			iSelectMulti = sel;
			set_RD( true );
			RD3Change( 1 );
		}
	}
	
	/** Indicates if tree is collapsed.
	 * @return true if the tree is collapsed, false otherwise.
	 */
	public boolean Collapsed()
	{
		return iCollapsed;
	}
	
	/** Sets the collapsed flag for this tree.
	 * 
	 * @param b true to collapse the tree, false otherwise.
	 */
	@Override
	public void set_Collapsed(boolean b)
	{
		if( iCollapsed != b )
		{
			super.set_Collapsed( b );
			if( Collapsed == b )
			{
				iCollapsed = b;
				set_RD( true );	
				RD3Change( 2 );
			}
		}
	}
	
	/** true to enable drag&drop.
	 * 
	 * @return true if drag and drop functions are enabled, false otherwise.
	 */
	public boolean DragAndDrop()
	{
		return iDragAndDrop;
	}
	
	/** sets drag & drop property.
	 * 
	 * @param dd if true enables drag & drop functions, false otherwise.
	 */
	public void set_DragAndDrop(boolean dd)
	{
		if( iDragAndDrop != dd )
		{
			iDragAndDrop = dd;
			set_RD( true );
			RD3Change( 2 );
		}
	}

	/** Reloads all the tree, trying to expand and select again tree nodes.
	 * 
	 * @param w the current web entry point.
	 */
	public void Refresh(WebEntryPoint w)
	{
		Refresh( w, new IDVariant(), true );
	}

	/** Reloads all the tree, starting from the specified node indicated by the RootHashKey parameter.
	 * 
	 * @param w the current web entry point.
	 * @param RootHashKey the root node to start reload from.
	 */
	public void Refresh(WebEntryPoint w, IDVariant RootHashKey)
	{
		Refresh( w, RootHashKey, true );
	}
	
	/** Reloads all the tree, starting from the specified node indicated by the RootHashKey parameter, 
	 * with possibility to restore previous tree display state (or not).
	 * 
	 * @param w the current web entry point.
	 * @param RootHashKey the root node to start reload from.
	 * @param ExpandAsBefore a flag stating if previous tree state must be restored.
	 */
	public void Refresh(WebEntryPoint w, IDVariant RootHashKey, boolean ExpandAsBefore)
	{
		// Rebuilds the whole tree or the subtree under RootHashKey, optionally restoring expansion
		// and the previous selection by hash key, because rebuilding replaces the node objects.
		ATreeNode roottn = null, tn = null;
		ATreeItem ti = null;
		ArrayList ExpandedNodes = null;
		LinkedList ticol = new LinkedList();
		String OldSelHashKey = "";
		int ii;

		// The selected node is remembered by hash key because the node object itself is discarded
		// by the rebuild.
		if( SelectedNode != null )
			OldSelHashKey = SelectedNode.HashKey;
		// search root node
		if( ! RootHashKey.stringValue().equals( "" ) )
		{
			roottn = GetNodeByHash( w, RootHashKey.stringValue(), false, false );
			if( roottn == null )
				w.DTTObj.AddMsg( 2, iGuid, 184, "ATree.Refresh", "Tree " + Code + ": can't find root node with Hash = " + RootHashKey + ". Refresh all tree" );
		}
		else roottn = null;
		// retrieve expanded nodes
		if( ExpandAsBefore )
		{
			// ExpandedNodes holds one list of hash keys per depth level, starting from the parent
			// of the subtree root, so nodes can be re-expanded level by level after reloading.
			ExpandedNodes = new ArrayList();
			if( roottn == null )
				GetExpandedState( w, null, ExpandedNodes, 0 );
			else GetExpandedState( w, roottn.Parent, ExpandedNodes, 0 );
			// reset mobile tree so we can expand nodes properly later
			if( w.IsMobile() )
				w.RD3AddEvent( "resetTree", GetRD3Ident() );
		}
		if( roottn == null )
		{
			// re-add each root node
			for( int i = 1; i < ItemList.length; i++ )
				if( ItemList[i].Parent == null )
					ItemList[i].UpdateItem( w, null, true );
			MainFrm.RD3AddEvent( "rcache", GetRD3Ident() );
			RD3ResendNodes = true;
		}
		else
		{
			// collect the items that generated the children of the subtree root
			if( roottn.Nodes != null )
			{
				ListIterator pos = roottn.Nodes.listIterator( 0 );
				while( pos.hasNext() )
				{
					tn = (ATreeNode)pos.next();
					ii = Integer.parseInt( tn.Key.substring( 1, 6 ) );
					ti = ItemList[ii];
					if( ! ticol.contains( ti ) )
						ticol.add( ti );
				}
			}
			roottn.RemoveChildren();
			// re-add each root node of the subtree
			ListIterator pos = ticol.listIterator( 0 );
			while( pos.hasNext() )
			{
				ti = (ATreeItem)pos.next();
				ti.UpdateItem( w, roottn, true );
			}
		}
		// expand nodes again
		if( ExpandAsBefore )
		{
			if( roottn == null )
				ExpandNodes( w, null, ExpandedNodes, 0 );
			else ExpandNodes( w, roottn.Parent, ExpandedNodes, 0 );
		}
		// SelectedNode is cleared before the reselection so FireNodeClick sees a change and
		// re-marks the new node object.
		SelectedNode = null;
		if( ! OldSelHashKey.equals( "" ) )
		{
			roottn = GetNodeByHash( w, OldSelHashKey, false, false );
			if( roottn != null )
				FireNodeClick( roottn, w );
			else w.DTTObj.AddMsg( 2, iGuid, 185, "ATree.Refresh", "Tree " + Code + ": can't find old selected node with Hash = " + OldSelHashKey );
		}
		set_RD( true );
	}
	
	/**
	 * Records the hash keys of expanded nodes under RootNode into ExpandedNodes, one list per
	 * depth; for example an expanded root with one expanded child gives [[rootHash],[childHash]].
	 */
	private void GetExpandedState(  WebEntryPoint w, ATreeNode RootNode, ArrayList ExpandedNodes, int Level )
	{
		LinkedList LevList;

		ListIterator pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			ATreeNode tn = (ATreeNode)pos.next();
			if( (tn.Parent == RootNode) && tn.Expanded )
			{
				LevList = null;
				// The level list is created on first use, padding ExpandedNodes with nulls so
				// index Level exists.
				if( ExpandedNodes.size() <= Level )
				{
					LevList = new LinkedList();
					for( int i = ExpandedNodes.size(); i <= Level; i++ )
						ExpandedNodes.add( null );
					ExpandedNodes.set( Level, LevList );
				}
				else LevList = ((LinkedList)( ExpandedNodes.get( Level ) ));
				// A repeated hash at the same level is not recursed into, which also prevents
				// expanding the wrong subtree twice; it is only logged.
				if( ! LevList.contains( tn.HashKey ) )
				{
					LevList.add( tn.HashKey );
					GetExpandedState( w, tn, ExpandedNodes, Level + 1 );
				}
				else w.DTTObj.AddMsg( 2, iGuid, 186, "ATree.GetExpandedState", "Tree " + Code + ": the Hash function has the same value for different nodes (HashKey = " + tn.HashKey + ")" );
			}
		}
	}

	/**
	 * Re-expands, level by level, the nodes whose hash key was recorded by GetExpandedState; a
	 * node whose hash no longer exists simply stays collapsed.
	 */
	private void ExpandNodes(  WebEntryPoint w, ATreeNode RootNode, ArrayList ExpandedNodes, int Level )
	{
		LinkedList LevList;

		ListIterator pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			ATreeNode tn = (ATreeNode)pos.next();
			if( tn.Parent == RootNode )
			{
				// A level past the recorded depth has no list, which stops the recursion.
				LevList = Level < ExpandedNodes.size() ? ((LinkedList)( ExpandedNodes.get( Level ) )) : null;
				if( (LevList != null) && ( LevList.indexOf( tn.HashKey ) != -1 ) )
				{
					// Expanding a node can insert children into Nodes, which invalidates this
					// iterator; the position and size are saved so iteration can resume at the
					// same index on a fresh iterator.
					int oldIndex = pos.nextIndex();
					int currSize = Nodes.size();
					if( ! tn.Expanded )
					{
						// Same Key layout rule: characters 1..5 of the key give the index into
						// ItemList of the item that generated the node.
						int i = Integer.parseInt( tn.Key.substring( 1, 6 ) );
						ItemList[i].Expand( w, tn );
						tn.set_RD( true );
						tn.AlreadyExpanded = true;
						tn.Expanded = true;
						tn.RD3Change( 0 );
						tn.RD3Change( 1 );
					}
					ExpandNodes( w, tn, ExpandedNodes, Level + 1 );
					// reset position iterator if nodes have been added so that it's associated with the new list
					if( currSize != Nodes.size() )
						pos = Nodes.listIterator( oldIndex );
				}
			}
		}
	}
	
	/** Updates the Tree.
	 * 
	 * When tree is a DO tree, the nodes are updated from the bound IDCollection. 
	 * Otherwise the root items are updated.
	 * 
	 * @param w the current web entry point.
	 * 
	 * @see IDCollection
	 */
	public void UpdateTree(WebEntryPoint w)
	{
		if( ! IsDO ) // old style
		{
			for( int i = 1; i < ItemList.length; i++ ) 
				if( ItemList[i].Parent == null )
					ItemList[i].UpdateItem( w, null, false );
		}
		else // do tree - refresh collection
		{
			IDDocument ad = ActiveDocument();
			boolean wassel, refreshall = false;
			if( IDColl != null )
			{
				IDColl.set_UIMode( true );
				// A changed update count on the collection means documents were added or removed,
				// so the root nodes must be rebuilt rather than updated.
				if( IDColl.UpdateCount() != UpdCount ) // refresh whole tree
				{
					refreshall = true;
					UpdCount = IDColl.UpdateCount();
				}
				if( ! refreshall )
				{
					// A deleted or hidden document in the collection also forces a root rebuild,
					// since its node must disappear.
					IDColl.MoveFirst();
					while( ! IDColl.IsEof() )
					{
						if( IDColl.GetAt().Deleted() || IDColl.GetAt().Hidden() )
						{
							refreshall = true;
							break;
						}
						IDColl.MoveNext();
					}
				}
				IDColl.set_UIMode( false );
			}
			if( refreshall )
				DOCreateRootNodes( IDColl );
			// DOUpdateNode collects into c the nodes that got new children; these are refreshed
			// only after the scan so Nodes is not changed while it is iterated.
			LinkedList c = new LinkedList();
			ListIterator pos = Nodes.listIterator( 0 );
			while( pos.hasNext() )
			{
				ATreeNode tn = (ATreeNode)pos.next();
				tn.DOUpdateNode( c );
			}
			// add new children to nodes
			pos = c.listIterator( 0 );
			while( pos.hasNext() )
			{
				ATreeNode tn = (ATreeNode)pos.next();
				DORefresh( tn.Doc, true );
			}
			// restore correct selected node
			wassel = ad != null;
			while( ( ad != ActiveDocument() ) && ( ad != null ) )
			{
				DOActivate( ad );
				if( ad != ActiveDocument() )
					ad = ad.Parent();
			}
			// select the first tree node if there was one selected and now is not found
			if( ( ActiveDocument() == null ) && wassel && ( Nodes.size() > 0 ) )
				DOActivate( ( (ATreeNode)Nodes.get( 0 ) ).Doc );
		}
	}

	/** Expands the Tree at the specified node, unless the expand event cancels it.
	 * 
	 * @param w the current entry point.
	 * @param n the node to expand.
	 */
	public void Expand(WebEntryPoint w, ATreeNode n) 
	{
		IDVariant Cancel = new IDVariant();
		if( IsDO )
			Parent.OnTreeExpandDoc( this, n.Doc, Cancel );
		else Parent.OnTreeExpandNode( this, new IDVariant( n.HashKey ), Cancel );
		// Expansion proceeds only if the form event left Cancel false.
		if( Cancel.isFalse() )
		{
			if( IsDO )
				n.DOExpand();
			else
			{
				// Non-DO expansion is delegated to the generating item, found through the
				// five-digit index embedded in the node Key.
				int i = Integer.parseInt( n.Key.substring( 1, 6 ) );
				ItemList[i].Expand( w, n );
				n.set_RD( true );
				n.AlreadyExpanded = true;
				n.Expanded = true;
				n.RD3Change( 0 );
				n.RD3Change( 1 );
			}
			// With ActivateOnExpand the expanded node also becomes the selected one, firing the
			// activation event.
			if( ActivateOnExpand )
				FireNodeClick( n, w );
		}
	}

	/** Sets the IMDB for the clicked node.
	 * @return true for DO trees, otherwise true if the item of the node has role flag 1 set.
	 */
	public boolean NodeClick( WebEntryPoint w, ATreeNode n )
	{
		if( IsDO )
			return( true );
		// Index of the generating item, taken from characters 1..5 of the node Key as elsewhere in
		// this class.
		int i = Integer.parseInt( n.Key.substring( 1, 6 ) );
		ItemList[i].SetIMDB( n, w );
		return (ItemList[i].RoleFlags & 1) != 0;
	}

	/** Fires the Node activated event for the tree.
	 * 
	 * @param n the node that have been activated.
	 * @param w the current web entry point. 
	 */
	public void FireNodeClick(ATreeNode n, WebEntryPoint w)
	{
		IDVariant Cancel = new IDVariant();
		if( IsDO )
			Parent.OnTreeActivateDoc( this, n.Doc, Cancel );
		else Parent.OnTreeActivateNode( this, new IDVariant( n.HashKey ), Cancel );
		if( Cancel.isFalse() )
		{
			// Both the old and the new selected node are marked for redraw so the selection
			// highlight moves.
			if( SelectedNode != n )
			{
				// remove selected state from currently selected node
				if( SelectedNode != null )
					SelectedNode.set_RD( true );
				SelectedNode = n;
				// set selected state on newly selected node
				if( SelectedNode != null )
					SelectedNode.set_RD( true );
			}
			if( IsDO )
				n.DOClick();
			else Parent.NodeClick( this, n );
		}
		// The selection property is marked changed even if the activation was cancelled, so the
		// client is told the current selection again.
		RD3Change( 0 );
	}
	
	/** Drag & drop functions for the tree: fires the OnTreeDropNode event.
	 * 
	 * @param SourceHash the source hash key for drag & drop functions.
	 * @param SourceTreeIndex the index of the source tree.
	 * @param DestinationHash the destination hash key for drag & drop functions.
	 * @param ShiftKey the status of the shift key.
	 * @param AltKey the status of the alt key.
	 * @param ControlKey the status of the control key.
	 */
	public void FireOnDrop(String SourceHash, int SourceTreeIndex, String DestinationHash, boolean ShiftKey, boolean AltKey, boolean ControlKey)
	{
		Parent.OnTreeDropNode( this, new IDVariant( SourceHash ), new IDVariant( SourceTreeIndex ), new IDVariant( DestinationHash ), new IDVariant( ShiftKey ), new IDVariant( AltKey ), new IDVariant( ControlKey ) );
	}
	
	/** Drag & drop functions for the tree: binds the OnTreeDropDoc and MDOInit.StandardDrop functions together and calls
	 * OnDrop on the destination DO.
	 * 
	 * @param SrcDoc the DO to be dragged.
	 * @param DstDoc the DO to be dropped.
	 * @param ShiftKey the status of the shift key.
	 * @param AltKey the status of the alt key.
	 * @param ControlKey the status of the control key.
	 * @param Cancel return true if user don't want to drop.
	 * 
	 * @see MDOInit#StandardDrop(IDDocument, IDDocument, boolean, boolean, boolean) 
	 * @see IDDocument#OnDrop(IDDocument, IDVariant, IDVariant, IDVariant, IDVariant)
	 */
	public void FireOnDropDoc( IDDocument SrcDoc, IDDocument DstDoc, boolean ShiftKey, boolean AltKey, boolean ControlKey, IDVariant Cancel )
	{
		IDDocument d;
		Parent.OnTreeDropDoc( this, SrcDoc, DstDoc, new IDVariant( ShiftKey ), new IDVariant( AltKey ), new IDVariant( ControlKey ), Cancel );
		// The drop runs through three stages, the form event, the destination document OnDrop and
		// then StandardDrop; any of the first two can cancel it.
		if( Cancel.isFalse() )
		{
			DstDoc.OnDrop( SrcDoc, new IDVariant( ShiftKey ), new IDVariant( AltKey ), new IDVariant( ControlKey ), Cancel );
			if( Cancel.isFalse() )
			{
				try 
				{
					d = MDOInit.StandardDrop( SrcDoc, DstDoc, ShiftKey, AltKey, ControlKey );
					if( d != null )
					{
						// A drop that returns a document changes the tree structure, so the tree
						// is updated before the resulting document is activated.
						UpdateTree( null );
						DOActivate( d );
					}
				}
				catch( Exception e )
				{
					Parent.SetMessage( this, 3, e.getMessage(), "", "TREE", 0, false );					
				}
			}
		}
	}
	
	/** Treat user's Expand/Collapse click.
	 * 
	 * @param HashKey the clicked hash key.
	 * @param Expanded true if node is expanded, false if collapsed.
	 * @param Cancel true if don't want to expand node.
	 */
	public void FireOnChangeExpandNode( String HashKey, boolean Expanded, IDVariant Cancel )
	{
		Parent.OnTreeChangeExpandNode( this, new IDVariant( HashKey ), new IDVariant( Expanded ), Cancel );
	}

	/** Treat user's Expand/Collapse click.
	 * 
	 * @param Doc the DO to be expanded.
	 * @param Expanded true if document is expanded, false otherwise.
	 * @param Cancel true if don't want to expand the document. 
	 */
	public void FireOnChangeExpandDoc( IDDocument Doc, boolean Expanded, IDVariant Cancel )
	{
		Parent.OnTreeChangeExpandDoc( this, Doc, new IDVariant( Expanded ), Cancel );
	}

	/** Renders the tree.
	 * 
	 * Writes to the web entry point the HTML needed to display the tree.
	 */
	@Override
	public void Render(WebEntryPoint w, WebForm pForm)
	{
		int Level = 0;
		ATreeNode n;
		ListIterator pos;
		boolean TraceOn;
		String s = "";

		TraceOn = DTTTrace( w );
		// The context menu is attached only when a defined menu index is set; -1 means none.
		if( CtxMenuIdx != -1 )
			s = " oncontextmenu=\"javascript:RightClk(" + CtxMenuIdx + "," + ( w.DockedForm() == pForm ? "true" : "false" ) + ", event)\"";
		// Docked forms with two frames get a tree that fills the dock height; other layouts use
		// the control's own height.
		if( ( pForm.DockType == 2 || pForm.DockType == 3 )
			 && ( pForm.Frames.length == 2 ) )
		{
			if( w.ParamsObj().HtmlConstraints == 0 )
			{
				if( MainFrm.ParamsObj().Theme.equals("seattle") )
					w.WriteStr( "<div id=\"TREE\" class=TreeCnt style=\"" + GetShowScrollbarStyle() + "\"" + s + ">" );
				else w.WriteStr( "<div id=\"TREE\" class=TreeCnt style=\"width:" + Width + "px;height:100%" + GetShowScrollbarStyle() + "\"" + s + ">" );
			}
			else if( w.ScreenH() > 0 )
				w.WriteStr( "<div id=\"TREE\" class=TreeCnt style=\"width:" + Width + "px;height:" + ( w.ScreenH() - 96 ) + "px" + GetShowScrollbarStyle() + "\"" + s + ">" );
			else w.WriteStr( "<div id=\"TREE\" class=TreeCnt style=\"width:" + Width + "px;height:" + Height + "px" + GetShowScrollbarStyle() + "\"" + s + ">" );
		}
		else
		{
			if( MainFrm.ParamsObj().Theme.equals("seattle") )
				w.WriteStr( "<div id=\"TREE\" class=TreeCnt style=\"width:100%;height:" + Height + "px" + GetShowScrollbarStyle() + "\"" + s + ">" );
			else w.WriteStr( "<div id=\"TREE\" class=TreeCnt style=\"width:" + Width + "px;height:" + Height + "px" + GetShowScrollbarStyle() + "\"" + s + ">" );
		}
		w.WriteStr( "<ul class=ULRoot" + (w.BrowserClass == 2 ? "FX style=\"width:" + (Width-88) + "px\"" : "") + ">" );
		if( DragAndDrop() && ! w.UseRD )
			w.DTTObj.AddMsg( 2, iGuid, 179, "ATree.Render", "Tree " + Code + ": can't enable Drag&Drop (RD not active)" );
		// Search and render root nodes:
		pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			n = (ATreeNode)pos.next();
			if( n.Parent == null )
				n.Render( w, pForm, Level, TraceOn );
		}
		w.WriteStr( "</ul></div>" );
	}

	/** Adds a new Node (subnode) in the tree. If node passed lacks a parent, all the nodes are sent again.
	 * 
	 * @param n the node to add in the tree.
	 */
	public void AddNode(ATreeNode n)
	{
		// Every node is kept in the flat Nodes list; child nodes are also linked into their
		// parent, while a new root node forces the client to resend all nodes.
		Nodes.add( n );
		if( n.Parent != null )
			n.Parent.AddNode( n );
		else
		{
			set_RD( true );
			MainFrm.RD3AddEvent( "rcache", GetRD3Ident() );
			RD3ResendNodes = true;
		}
	}
	
	/** Remove a node. If node has children, these are erased too.
	 * If node was the selected one, the tree has no more a selected node.
	 * 
	 * @param n the node to remove from the tree.
	 */
	public void RemoveNode(ATreeNode n)
	{
		// Children are removed through the node itself, and the hash is dropped from SelectedNodes
		// so multi-selection does not keep keys of removed nodes.
		Nodes.remove( n );
		n.RemoveChildren();
		// remove selected node from list
		if( ! IsDO && n.Selected() )
			SelectedNodes.remove( n.HashKey );
		if( SelectedNode == n )
		{
			SelectedNode = null;
			RD3Change( 0 );
		}
		if( n.Parent == null )
		{
			set_RD( true );
			MainFrm.RD3AddEvent( "rcache", GetRD3Ident() );
			RD3ResendNodes = true;
		}
	}
	
	/** Returns a node of tree by searching it with the specified Key.
	 * 
	 * @param Key the Key to find.
	 * @return {@link ATreeNode} the first node found in tree with the specified key.
	 */
	public ATreeNode GetNode(String Key)
	{
		ATreeNode n;

		ListIterator pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			n = (ATreeNode)pos.next();
			if( n.Key.equals( Key ) )
				return( n );
		}
		return null;
	}

	/** Process a request sent from browser.
	 * 
	 * @param w the web entry point.
	 * @param pForm the form.
	 * @param r the HTTP details of the request.
	 * @param flData {@code true} if must process data, else just return.
	 *  
	 */
	@Override
	public void ProcessRequest( WebEntryPoint w, WebForm pForm, HttpServletRequest r, boolean flData )
	{
		IDVariant Cancel = new IDVariant();
		String v;
		boolean AtLeastOneChanged;
		ATreeNode n;

		if( flData )
		{
			AtLeastOneChanged = false;
			ListIterator pos = Nodes.listIterator( 0 );
			while( pos.hasNext() )
			{
				n = (ATreeNode)pos.next();
				// Each node has a posted field whose name is built from form index, frame index
				// and node key; a non-empty value means checked, an empty one unchecked, and a
				// missing one means no change.
				v = w.GetParameter( "F" + pForm.FormIdx + "N" + FrIndex + "N" + n.Key + "S" );
				if( v != null )
				{
					if( ( v.length() > 0 ) && ! n.Selected() )
					{
						AtLeastOneChanged = true;
						w.DTTObj.SetRequestName( "Tree Selection", "Tree " + Code + " node selection", 30 );
						w.DTTObj.AddMsg( 3, iGuid, 174, "ATree.ProcessRequest", "Tree " + Code + ": node " + n.Name + " (" + ( IsDO ? "DO" :  "Hash = " + n.HashKey ) + ") selected" );
						w.DTTObj.AddTestItem( iGuid, 22, "Tree node " + n.Name + " (" + ( IsDO ? "DO" :  "Hash = " + n.HashKey ) + ") selected", "", n.Key + "chk" );
						w.DTTObj.AddHelpItem( 0, 0, 0, 0, "Seleziona il nodo " + n.Name + " dell'albero" );
						// A fresh Cancel per node prevents one cancelled change from cancelling
						// the next node.
						Cancel = new IDVariant();
						if( IsDO )
						{
							if( n.Doc != null )
								Parent.OnTreeChangeSelDoc( this, n.Doc, new IDVariant( true ), Cancel, new IDVariant( false ) );
						}
						else Parent.OnTreeChangeSelNode( this, new IDVariant( n.HashKey ), new IDVariant( true ), Cancel, new IDVariant( false ) );
						if( Cancel.isFalse() )
						{
							n.set_Selected( true );
							if( IsDO )
							{ 
								if( n.Doc != null )
									n.Doc.set_Selected( true );
							}
							else SelectedNodes.add( n.HashKey );
						}
						n.set_RD( true );
					}
					if( ( v.length() == 0 ) && n.Selected() )
					{
						AtLeastOneChanged = true;
						w.DTTObj.SetRequestName( "Tree Selection", "Tree " + Code + " node selection", 30 );
						w.DTTObj.AddMsg( 3, iGuid, 174, "ATree.ProcessRequest", "Tree " + Code + ": node " + n.Name + " (" + ( IsDO ? "DO" : "Hash = " + n.HashKey ) + ") unselected" );
						w.DTTObj.AddTestItem( iGuid, 22, "Tree node " + n.Name + " (" + ( IsDO ? "DO" : "Hash = " + n.HashKey ) + ") unselected", "", n.Key + "chk" );
						w.DTTObj.AddHelpItem( 0, 0, 0, 0, "Deseleziona il nodo " + n.Name + " dell'albero" );
						Cancel = new IDVariant();
						if( IsDO )
						{ 
							if( n.Doc != null )
								Parent.OnTreeChangeSelDoc( this, n.Doc, new IDVariant( false ), Cancel, new IDVariant( false ) );
						}
						else Parent.OnTreeChangeSelNode( this, new IDVariant( n.HashKey ), new IDVariant( false ), Cancel, new IDVariant( false ) );
						if( Cancel.isFalse() )
						{
							n.set_Selected( false );
							if( IsDO )
							{
								if( n.Doc != null )
									n.Doc.set_Selected( false );
							}
							else SelectedNodes.remove( n.HashKey );
						}
						n.set_RD( true );
					}
				}
			}
			// After per-node changes, one final event with the last flag true tells the form that
			// the selection batch is complete.
			if( AtLeastOneChanged )
			{
				if( IsDO )
					Parent.OnTreeChangeSelDoc( this, null, new IDVariant( false ), Cancel, new IDVariant( true ) );
				else Parent.OnTreeChangeSelNode( this, new IDVariant(), new IDVariant( false ), Cancel, new IDVariant( true ) );
			}
		}
	}

	
	@Override
	public WebFrame SearchObject( String iCode ) 
	{ 
		if( iCode.equals( Code ) || ( ( iGuid != null ) && iGuid.equals( iCode ) ) )
			return this;
		else return null;
	}

	/** Tree has caption commands.
	 * 
	 * @return true.
	 */
	@Override
	public boolean HasCaptionCommands()
	{
		return true;
	}
	
	/** Modify item flags.
	 * 
	 * @param ItemIdx item index.
	 * @param Flags flag to set.
	 * @param Mask flag to clear.
	 */
	public void SetRoleFlags( int ItemIdx, int Flags, int Mask )
	{
		// Clears the bits in Mask and then sets the bits in Flags; for example 0b0110 with Mask
		// 0b0010 and Flags 0b1000 gives 0b1100.
		ItemList[ItemIdx].RoleFlags = ( ItemList[ItemIdx].RoleFlags & ( ~ Mask ) );
		ItemList[ItemIdx].RoleFlags |= Flags;
	}
  
	boolean DTTTrace( WebEntryPoint w )
	{
		String ext;
		WebForm ActForm;
		
		ext = "";
		if( w.DTTObj.AddTraceItem( iGuid, 5, "ATree.Render", "" ) )
		{
			ActForm = Parent;
			ext = "E=" + ( Enabled() ? -1 : 0 ) + " V=" + ( Visible ? -1 : 0 );
			w.DTTObj.AddTraceToken( iGuid, 9, "Tree.Caption", ActForm.Frames[FrIndex].Caption, ext );
			return true;
		}
		else return false;
	}
  
	/** Renders differences related to this object to the browser.
	 * 
	 */
	@Override
	public void RenderDifference( WebEntryPoint w )
	{
		boolean TraceOn;
		ATreeNode n;
		ListIterator pos;

		TraceOn = DTTTrace( w );
		// Direct rendering
		pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			n = (ATreeNode)pos.next();
			if( n.RD() )
			{
				// Each node marked for redraw is rendered separately and sent as a replace command
				// targeting that node's element.
				w.ResIdx = 0;
				n.Render( w, Parent, 0, TraceOn );
				w.SendRenderCmd( "F" + Parent.FormIdx + "N" + FrIndex + "I" + n.Key );
			}
		}
	}

	@Override
	public void ResetRD()
	{
		ListIterator pos;
		ATreeNode n;

		super.ResetRD();
		pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			n = (ATreeNode)pos.next();
			n.ResetRD();
		}
	}
	
	/** Indicates if tree is active.
	 * 
	 * @return true if tree is active, false otherwise.
	 */
	public boolean IsActive()
	{
		return iIsActive;
	}

	/** Set if tree is active.
	 * 
	 * @param b true if tree is active, false otherwise.
	 */
	public void set_IsActive(boolean b)
	{
		if( iIsActive != b )
		{
			iIsActive = b;
			RD3Change( 6 );
			set_RD( true );
		}
	}

	/** Returns the document shown by the tree. */
	public IDDocument Document()
	{
		return IDDoc;
	}

	/** Shows the given document in the tree. */
	public void set_Document(IDDocument d)
	{
		// Binding a document discards all nodes and makes this a DO tree; the client cache is
		// reset so the nodes are sent again.
		Nodes.clear();
		IDColl = null;
		IDDoc = d;
		IsDO = true;
		if( d != null )
			DOCreateRootNode( d );
		MainFrm.RD3AddEvent( "rcache", GetRD3Ident() );
		RD3ResendNodes = true;
	}

	/** Returns the collection shown by the tree. */
	public IDCollection Collection()
	{
		return IDColl;
	}

	/** Shows the documents of the given collection in the tree. */
	public void set_Collection(IDCollection c)
	{
		Nodes.clear();
		IDColl = null;
		IDDoc = null;
		IsDO = true;
		if( c != null )
			DOCreateRootNodes( c );
		MainFrm.RD3AddEvent( "rcache", GetRD3Ident() );
		RD3ResendNodes = true;
	}

	/** Creates a root node for the given document. */
	public ATreeNode DOCreateRootNode(IDDocument d)
	{
		return( DOCreateRootNode( d, null, 0 ) );
	}

	/** Creates a node for the given document under the given parent node. */
	public ATreeNode DOCreateRootNode(IDDocument d, ATreeNode p)
	{
		return( DOCreateRootNode( d, p, 0 ) );
	}

	/** Creates a node for the given document.
	 * @param d the document shown by the node
	 * @param p the parent node, null for a root node
	 * @param ci the collection index of the node
	 * @return the new node, or null if the document is deleted
	 */
	public ATreeNode DOCreateRootNode(IDDocument d, ATreeNode p, int ci)
	{
		ATreeNode n;
		int idx;
		IDVariant v;

		// Deleted documents get no node; callers must handle the null return.
		if( d.Deleted() )
			return null;
		n = new ATreeNode();
		// DO node keys are a running counter, so they never collide within this tree but do not
		// carry an item index.
		NCounter++;
		n.Key = NCounter + "";
		n.ColIdx = ci;
		n.TreeObj = this;
		n.Parent = p;
		n.AlreadyExpanded = ! d.MayHaveChildren();
		n.SetDocument( d );
		// DO_CANCHECK and DO_CLASSNAME are optional document properties; an index of 0 or an empty
		// value keeps the defaults.
		idx = d.GetPropertyIndex( "DO_CANCHECK", false, true );
		n.CanBeChecked = true;
		if( idx > 0 )
		{ 
			v = d.GetPropByIndex( idx );
			if( v.Type != 0 )
				n.CanBeChecked = v.intValue() != 0;
		}
		idx = d.GetPropertyIndex( "DO_CLASSNAME", false, true );
		if( idx > 0 )
		{ 
			v = d.GetPropByIndex( idx );
			if( v.Type != 0 )
				n.ClassName = v.stringValue();
		}
		AddNode( n );
		return n;
	}
  
	void DOCreateRootNodes( IDCollection c )
	{
		IDDocument d;
		ATreeNode n;
		LinkedList NNodes;
		ListIterator pos;

		c.set_UIBound( true );
		c.set_UIMode( true );
		c.MoveFirst();
		while( ! c.IsEof() )
		{
			// Rebinding the same collection updates nodes in place: deleted documents lose their
			// node and missing ones get a new root node; a different collection just gets nodes
			// for every document.
			if( c == IDColl )
			{
				d = c.GetAt();
				n = DOGetNode( d );
				if( d.Deleted() )
				{
					if( n != null )
						RemoveNode( n );
				}
				else
				{
					// A node found for the document that is a child elsewhere does not count as
					// its root node, so a root node is created.
					if( ( n != null ) && ( n.Parent != null ) )
						n = null;
					if( n == null )
						DOCreateRootNode( d );
				}
			}
			else DOCreateRootNode( c.GetAt() );
			c.MoveNext();
		}
		// remove nodes that are in old collection but not in the new one
		if( c == IDColl )
		{
			// The list is copied because RemoveNode changes Nodes during the scan.
			NNodes = new LinkedList( Nodes );
			pos = NNodes.listIterator( 0 );
			while( pos.hasNext() )
			{
				n = (ATreeNode)pos.next();
				if( ( ( n.Doc != null ) && 
					  ( n.Doc.Deleted() || n.Doc.Hidden() ) ) )
					RemoveNode( n );
				// A root node whose document no longer belongs to the bound collection is removed.
				if( n.Doc != null && n.Parent == null && ( n.Doc.ParentCollection() != IDColl ||
					  ! IDColl.Find( n.Doc ) ) )
					RemoveNode( n );
			}
		}
		// The collection and its update count are stored only after the rebuild, so the
		// comparisons above used the old collection.
		IDColl = c;
		UpdCount = c.UpdateCount();
		c.set_UIMode( false );
	}

	/** Returns the node showing the given document, or null.
	 * @see IDDocument
	 */
	public ATreeNode DOGetNode(IDDocument d)
	{
		ATreeNode n;

		ListIterator pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			n = (ATreeNode)pos.next();
			if( n.Doc == d )
				return n;
		}
		return null;
	}

	/** Activates the node of the given document, expanding its parent nodes.
	 * 
	 * @param d the document to activate
	 */
	public void DOActivate(IDDocument d)
	{
		RD3Event rdmob = null;
		ATreeNode nd;
		LinkedList NtoBeColl = new LinkedList();
		ListIterator pos;
		
		if( MainFrm.IsMobile() )
		{
			// The mobile reset event is created first and suppressed later with DontSend if
			// nothing needed resending.
			rdmob = MainFrm.RD3AddEvent( "resetTree", GetRD3Ident() );
			// mobile trees show only the expanded path: collapse all expanded nodes
			// and remember them
			pos = Nodes.listIterator( 0 );
			while( pos.hasNext() )
			{
				nd = (ATreeNode)pos.next();
				if( nd.Expanded )
				{
					nd.Expanded = false;
					NtoBeColl.add( nd );
				}
			}
		}
		// The node of the document may not exist yet; it is created by loading and expanding its
		// ancestors.
		ATreeNode n = DOFindAndExpandNode( d );
		if( n != null )
			FireNodeClick( n, null );
		else if( rdmob != null )
			rdmob.DontSend = true;
		// on mobile, send the children of all expanded nodes if at least one node has changed children
		if( MainFrm.IsMobile() )
		{
			// update all nodes that were collapsed
			pos = NtoBeColl.listIterator( 0 );
			while( pos.hasNext() )
			{
				ATreeNode tn = (ATreeNode)pos.next();
				// Nodes that stayed collapsed are redrawn; nodes expanded again only have their
				// change flag cleared, so unchanged ones are not resent.
				if( ! tn.Expanded )
				{
					tn.set_RD( true );
					tn.RD3Change( 1 );
				}
				else tn.RD3Change( 1, false );
			}
			boolean hasChanges = false;
			pos = Nodes.listIterator( 0 );
			while( pos.hasNext() )
			{
				nd = (ATreeNode)pos.next();
				if( nd.isRD3Changed( 1 ) )
				{
					hasChanges = true;
					break;
				}
			}
			// If any node's children changed, every expanded node is resent, because the mobile
			// reset cleared the client view.
			if( hasChanges )
			{
				pos = Nodes.listIterator( 0 );
				while( pos.hasNext() )
				{
					nd = (ATreeNode)pos.next();
					if( nd.Expanded )
						nd.RD3Change( 1 );
				}
			}
			else if( rdmob != null )
				rdmob.DontSend = true;
		}
	}
  
	/** Expands the node of the given document; null expands all nodes. */
	public void DOExpand(IDDocument d)
	{
		DOExpand(d, true);
	}
    
	/** Expands or collapses the node of the given document; null acts on all nodes.
	 * 
	 * @param d the document whose node must be expanded
	 * @param Exp true to expand, false to collapse
	 */
	public void DOExpand(IDDocument d, boolean Exp)
	{
		ATreeNode n;
		RD3Event rdmob = null;
		ATreeNode nd;
		ATreeNode tn;
		ListIterator pos;
		LinkedList NtoBeColl = new LinkedList();
		
		if( MainFrm.IsMobile() )
		{
			// Expanding every node is refused on mobile, where only one expanded path is shown.
			if( ( d == null ) && Exp )
			{
				MainFrm.DTTObj.AddMsg( 3, iGuid, 177, "ATree.ExpandNode", "Tree " + Code + ": can't Expand all tree in a Mobile Application" );
				return; // can't expand all tree in mobile.
			}
			rdmob = MainFrm.RD3AddEvent( "resetTree", GetRD3Ident() );
			// mobile trees show only the expanded path: collapse all expanded nodes
			// and remember them
			pos = Nodes.listIterator( 0 );
			while( pos.hasNext() )
			{
				nd = (ATreeNode)pos.next();
				if( nd.Expanded )
				{
					nd.Expanded = false;
					NtoBeColl.add( nd );
				}
			}
		}
		LinkedList NtoBeExp = new LinkedList();
		if( d == null )
		{
			int nn = 0;
			// Expanding nodes adds new children to Nodes, so the scan repeats until a full pass
			// leaves the node count unchanged, reaching nodes that appear only after their parents
			// are expanded.
			while( nn != Nodes.size() )
			{
				nn = Nodes.size();
				pos = Nodes.listIterator( 0 );
				while( pos.hasNext() )
				{
					n = (ATreeNode)pos.next();
					if( Exp != n.Expanded )
						NtoBeExp.add( n);
				}
				// List of nodes that must be expanded built
				pos = NtoBeExp.listIterator( 0 );
				while( pos.hasNext() )
				{
					n = (ATreeNode)pos.next();
					// Unloaded nodes are loaded through DOExpand before being expanded; collapsing
					// also goes through DOExpand for expanded nodes.
					if( ( Exp && ! n.AlreadyExpanded ) || ( ! Exp && n.Expanded ) )
						n.DOExpand();
					if( n.Expanded != Exp )
					{ 
						n.Expanded = Exp;
						n.set_RD( true );
						n.RD3Change( 1 );
					}
				}
			}
		}
		else
		{
			if( MainFrm.IsMobile() )
				DOFindAndExpandNode( d );
			n = DOGetNode( d );
			if( n != null )
			{
				if( Exp && ! n.AlreadyExpanded )
					n.DOExpand();
				if( n.Expanded != Exp )
				{ 
					n.Expanded = Exp;
					n.set_RD( true );
					n.RD3Change( 1 );
				}
			}
			// on mobile, send the children of all expanded nodes if at least one node has changed children
			if( MainFrm.IsMobile() )
			{
				// update all nodes that were collapsed
				pos = NtoBeColl.listIterator( 0 );
				while( pos.hasNext() )
				{
					tn = (ATreeNode)pos.next();
					if( ! tn.Expanded )
					{
						tn.set_RD( true );
						tn.RD3Change( 1 );
					}
					else tn.RD3Change( 1, false );
				}
				boolean hasChanges = false;
				pos = Nodes.listIterator( 0 );
				while( pos.hasNext() )
				{
					nd = (ATreeNode)pos.next();
					if( nd.isRD3Changed( 1 ) )
					{
						hasChanges = true;
						break;
					}
				}
				if( hasChanges )
				{
					pos = Nodes.listIterator( 0 );
					while( pos.hasNext() )
					{
						nd = (ATreeNode)pos.next();
						if( nd.Expanded )
						{ 
							nd.RD3Change( 1 );
						}
					}
				}
				else if( rdmob != null )
					rdmob.DontSend = true;
			}
		}
	}
  
	/** Returns the document of the selected node. */
	public IDDocument ActiveDocument()
	{
		if( SelectedNode != null )
			return( SelectedNode.Doc );		
		else return null;
	}

	/** Activates the node of the given document. */
	public void set_ActiveDocument(IDDocument d)
	{
		DOActivate( d );
	}

	/** Refreshes the node of the given document; null refreshes all root nodes. */
	public void DORefresh(IDDocument d)
	{
		DORefresh(d, false);
	}

	/** Refreshes the node of the given document; null refreshes all root nodes.
	 * 
	 * @param d the document to refresh
	 * @param FlChildren true to reload the children of the node too
	 */
	public void DORefresh(IDDocument d, boolean FlChildren)
	{
		boolean mob;
		ATreeNode n = null, tn = null;
		LinkedList AlreadyExpanded, DocToBeRefreshed;
		IDDocument tndoc = null;
		IDDocument SelDoc = null;
		
		mob = MainFrm.IsMobile();
		AlreadyExpanded = new LinkedList();
		DocToBeRefreshed = new LinkedList();
		SelDoc = ActiveDocument();
		ListIterator pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			tn = (ATreeNode)pos.next();
			// Expanded documents are recorded so they can be expanded again after the refresh; on
			// mobile they are collapsed first because the client tree is reset.
			if( tn.Expanded )
			{ 
				AlreadyExpanded.add( tn.Doc );
				if( mob )
					tn.Expanded = false;
			}	
		}
		if( mob )
			MainFrm.RD3AddEvent( "resetTree", GetRD3Ident() );
		if( d == null )
		{
			pos = Nodes.listIterator( 0 );
			while( pos.hasNext() )
			{	
				tn = (ATreeNode)pos.next();
				if( tn.Doc != null && tn.Doc.Parent() == null )
					DocToBeRefreshed.add( tn.Doc );
			}
			MainFrm.RD3AddEvent( "rcache", GetRD3Ident() );
			RD3ResendNodes = true;
		}
		else DocToBeRefreshed.add( d );
		pos = DocToBeRefreshed.listIterator( 0 );
		while( pos.hasNext() )
		{
			tndoc = (IDDocument)pos.next();
			n = DOGetNode( tndoc );
			if( n != null )
			{		
				n.DOUpdateNode( null );
				// Reloading children works only on nodes that were loaded; a node that was
				// expanded is expanded again to reload them.
				if( FlChildren && n.AlreadyExpanded )
				{
					n.set_RD( true );
					n.RemoveChildren();
					n.AlreadyExpanded = ! n.Doc.MayHaveChildren();
					if( n.Expanded )
					{
						n.Expanded = false;
						n.DOExpand();
					}
				}
				n.RD3Change( 0 );
				n.RD3Change( 1 );
			}
		}
		pos = AlreadyExpanded.listIterator( 0 );
		while( pos.hasNext() )
		{
			tndoc = (IDDocument)pos.next();
			n = DOGetNode( tndoc );
			if( ( n != null ) && ( ! n.Expanded ) )
			{
				if( n.AlreadyExpanded )
				{
					n.Expanded = true;
					n.set_RD( true );
					n.DOUpdateIcon();
					n.RD3Change( 1 );
				}
				else n.DOExpand();
			}
		}
		// The refresh can change which node holds the selected document, so the selection is moved
		// to the node of the same document.
		if( SelDoc != null && SelDoc != ActiveDocument() )
		{			
			n = DOGetNode( SelDoc );
			if( n != null )
			{
				SelectedNode = n;
				RD3Change( 0 );
			}
		}
	}
	
	// finds the node of the given document, loading and expanding its parent nodes
	private ATreeNode DOFindAndExpandNode(IDDocument d)
	{
		ATreeNode n = null, nn = null;
		IDDocument dd = null;
		LinkedList DocColl = new LinkedList();

		// search node in DO tree
		dd = d;
		// Climbs from the document towards the root until a document already shown in the tree is
		// found, collecting the missing ones.
		while( dd != null )
		{
			n = DOGetNode( dd );
			if( n != null )
				break;
			else 
			{
				DocColl.add( dd );
				dd = dd.Parent();
			}
		}
		// expand to node
		while( dd != d )
		{
			if( n == null )
				break;
			else if( DocColl.size() > 0 )
			{
				n.DOUpdateNode( null );
				if( ! n.AlreadyExpanded )
					n.DOExpand();
				dd = (IDDocument)DocColl.getLast();
				DocColl.removeLast();
			}
			else break;
			n = DOGetNode( dd );
		}
		// select found node
		n = DOGetNode( d );
		if( n != null )
			nn = n.Parent;
		// All ancestors of the found node are marked expanded so the node is visible.
		while( nn != null )
		{
			if( ! nn.Expanded )
			{ 
				nn.Expanded = true;
				nn.set_RD( true );
				nn.DOUpdateIcon();
				nn.RD3Change( 1 );
			}
			nn = nn.Parent;
		}
		if( n != null )
			return n.Doc == d ? n : null;
		else return null;
	}

	private ATreeNode GetNodeByHash(WebEntryPoint w, String HashKey)
	{
		return GetNodeByHash( w, HashKey, false, true );
	}
	
	private ATreeNode GetNodeByHash(WebEntryPoint w, String HashKey, boolean ExecAllQuery)
	{
		return GetNodeByHash( w, HashKey, ExecAllQuery, true );
	}
	
	/**
	 * Finds a node by hash key, optionally loading the whole tree, and leaves expanded only the
	 * path to it plus, when ExpOnlySel is false, the nodes that were already expanded.
	 */
	private ATreeNode GetNodeByHash(WebEntryPoint w, String HashKey, boolean ExecAllQuery, boolean ExpOnlySel)
	{
		ATreeNode nsearched = null;
		LinkedList LeaveExpanded = new LinkedList();
		ATreeNode n = null;

		try
		{
			// When other expanded nodes may stay open, their hash keys are collected into
			// LeaveExpanded; a repeated hash among expanded nodes means the hash function is not
			// unique and is only logged.
			if( ! ExpOnlySel )
			{	// Check for the status of node's expansion
				boolean BadHash = false;
				ListIterator pos = Nodes.listIterator( 0 );
				while( pos.hasNext() )
				{
					n = (ATreeNode)pos.next();
					if( n.Expanded )
					{
						if( ( ! BadHash ) && LeaveExpanded.contains( n.HashKey ) )
						{
							BadHash = true;
							break;
						}
						else LeaveExpanded.add( n.HashKey );
					}
				}
				if( BadHash )
					w.DTTObj.AddMsg( 2, iGuid, 186, "ATree.GetNodeByHash", "Tree " + Code + ": the Hash function has the same value for different nodes (HashKey = " + n.HashKey + ")" );
			}
			// search node to expand and get where we should leave node open
			boolean Done = false;
			int AlreadyChecked = 0;
			int LastExpanded = 0;
			int j;
			// Loop that first looks for the hash among the current nodes and, when ExecAllQuery is
			// set, expands unloaded nodes one at a time until the hash appears or no expansion
			// adds nodes.
			while( ! Done )
			{
				Done = true; // assume we don't find unchecked nodes
				for( j = LastExpanded; j < Nodes.size(); j++ ) // skip already expanded nodes
					if( ( (ATreeNode)Nodes.get( j ) ).HashKey.equals( HashKey ) )
					{
						nsearched = (ATreeNode)Nodes.get( j );
						break;
					}
				if( ( nsearched == null ) && ExecAllQuery ) 
				{
					AlreadyChecked = Nodes.size();
					for( j = LastExpanded; j < Nodes.size(); j++ ) // skip already expanded nodes
						if( ! ( (ATreeNode)Nodes.get( j ) ).AlreadyExpanded )
						{ 
							// The size is recorded to detect whether toggling loaded new children;
							// if it did, the search restarts from this node because Nodes changed
							// under the loop.
							int origSize = Nodes.size();
							( (ATreeNode)Nodes.get( j ) ).ToggleExpansion( w );
							LastExpanded = j;
							if( Nodes.size() != origSize )
							{ 
								Done = false; // restart search from first good to check
								break; // restart search
							}
						}
				}
			}// search cycle
			if( nsearched == null )
				return( null );
			else 
			{
				// Every ancestor of the found node is added to LeaveExpanded so that the path down
				// to it stays open while every other node is collapsed below.
				n = nsearched.Parent;
				while( n != null )
				{
					if( ! LeaveExpanded.contains( n.HashKey ) )
						LeaveExpanded.add( n.HashKey );
					n = n.Parent;
				}
			}
			// collapse the nodes that must not stay expanded and expand the ones that must
			ListIterator pos = Nodes.listIterator( 0 );
			while( pos.hasNext() )
			{
				n = (ATreeNode)pos.next();
				if( ( ! LeaveExpanded.contains( n.HashKey ) ) && n.Expanded )
				{
					n.Expanded = false;
					n.set_RD( true );
					n.RD3Change( 1 );
				}
				if( LeaveExpanded.contains( n.HashKey ) && ! n.Expanded )
					n.ToggleExpansion( w );
			}
			return( nsearched );
		}
		catch( Exception e )
		{
			return( null );
		}
	}

	/** Activates the specified node
	 * 
	 * @param w the current web entry point.
	 * @param HashKey the hashKey of the node to activate.
	 */
	public void ActivateNode(WebEntryPoint w, IDVariant HashKey)
	{
		ActivateNode( w, HashKey, false, true );
	}

	/** Activates the specified node
	 * 
	 * @param w the current web entry point.
	 * @param HashKey the hashKey of the node to activate.
	 * @param ExecAllQuery execute all query before selecting the node. 
	 */
	public void ActivateNode(WebEntryPoint w, IDVariant HashKey, boolean ExecAllQuery)
	{
		ActivateNode( w, HashKey, ExecAllQuery, true );
	}

	/** Activates the specified node.
	 *   
	 * @param w the current web entry point.
	 * @param HashKey the hashKey of the node to activate.
	 * @param ExecAllQuery execute all query before selecting the node.
	 * @param ExpOnlySel expand only the selected node
	 */
	public void ActivateNode(WebEntryPoint w, IDVariant HashKey, boolean ExecAllQuery, boolean ExpOnlySel)
	{
		ATreeNode n, nsel = null;

		RD3Change( 0 );
		// reset mobile tree so we can expand nodes properly later
		RD3Event rdmob = null;
		if( w.IsMobile() )
		{
			// Mobile always expands only the selected path.
			ExpOnlySel = true; // always
			rdmob = w.RD3AddEvent( "resetTree", GetRD3Ident() );
		}
		nsel = GetNodeByHash( w, HashKey.stringValue(), ExecAllQuery, ExpOnlySel );
		if( nsel != null )
		{
			if( SelectedNode != nsel )
				FireNodeClick( nsel, w );
			else
			{ 				
				// Nothing changed on the client, so the reset event is not sent.
				if( rdmob != null )
					rdmob.DontSend = true;
				w.DTTObj.AddMsg( 3, iGuid, 175, "ATree.ActivateNode", "Tree " + Code + ": node with Hash = " + HashKey + " is already activated" );
			}	
		}
		else
		{
			if( rdmob != null )
				rdmob.DontSend = true;
			w.DTTObj.AddMsg( 2, iGuid, 176, "ATree.ActivateNode", "Tree " + Code + ": can't find tree node with Hash = " + HashKey );
		}
		// on mobile, send the children of all expanded nodes if at least one node has changed children
		if( w.IsMobile() )
		{
			boolean hasChanges = false;
			ListIterator pos = Nodes.listIterator( 0 );
			while( pos.hasNext() )
			{
				n = (ATreeNode)pos.next();
				if( n.isRD3Changed( 1 ) )
				{
					hasChanges = true;
					break;
				}
			}
			if( hasChanges )
			{
				pos = Nodes.listIterator( 0 );
				while( pos.hasNext() )
				{
					n = (ATreeNode)pos.next();
					if( n.Expanded )
					{ 
						n.RD3Change( 1 );
					}
				}
			}
			else if( rdmob != null )
				rdmob.DontSend = true;
		}
		set_RD( true );
	}
	
	/** Returns the hash key of the current node.
	 * 
	 * @return the hash key of the selected node, or an empty string.
	 */
	public IDVariant GetActiveNode()
	{
		if( SelectedNode != null )
			return( new IDVariant( SelectedNode.HashKey ) );
		else return( new IDVariant( "" ) );
	}
	
	/** Returns the hash key of the parent of the specified node.
	 * 
	 * @param HashKey the key of the node.
	 * @return the hash key of the parent node. 
	 */
	public IDVariant GetParentNode(IDVariant HashKey)
	{
		ATreeNode tn = null;
		ListIterator pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			tn = (ATreeNode)pos.next();
			if( tn.HashKey.equals( HashKey.stringValue() ) )
				break;
			tn = null;
		}
		// If the hash is not found, tn is null, so an empty value is
		// returned.
		if( ( tn != null ) && ( tn.Parent != null ) )
			return( new IDVariant( tn.Parent.HashKey ) );
		else return( new IDVariant( "" ) );
	}
	
	/** Returns the count of children of the specified node.
	 * 
	 * @param HashKey the key of the node to count children.
	 * @return the count of children of the specified node. 
	 */
	public IDVariant GetChildrenCount(IDVariant HashKey)
	{
		ATreeNode tn = null;
		// An empty hash counts every node in the tree, not only root nodes.
		if( HashKey.stringValue().equals( "" ) )
			return( new IDVariant( Nodes.size() ) );
		ListIterator pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			tn = (ATreeNode)pos.next();
			if( tn.HashKey.equals( HashKey.stringValue() ) )
				break;
			tn = null;
		}
		if( ( tn != null ) && ( tn.Nodes != null ) )
			return( new IDVariant( tn.Nodes.size() ) );
		else return( new IDVariant( 0L ) );
	}
	
	/** Returns the Node at specified position.
	 * 
	 * @param HashKey the key of the node to get.
	 * @param idx index of the node to get.
	 * @return Node specified by given parameters. 
	 */
	public IDVariant GetChildrenNode(IDVariant HashKey, IDVariant idx)
	{
		ATreeNode tn = null;
		// With an empty hash idx indexes the flat Nodes list; out-of-range indexes throw.
		if( HashKey.stringValue().equals( "" ) )
			return( new IDVariant( ( (ATreeNode)Nodes.get( idx.intValue() ) ).HashKey ) );
		ListIterator pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			tn = (ATreeNode)pos.next();
			if( tn.HashKey.equals( HashKey.stringValue() ) )
				break;
			tn = null;
		}
		if( ( tn != null ) && ( tn.Nodes != null ) )
			return( new IDVariant( ( (ATreeNode)tn.Nodes.get( idx.intValue() ) ).HashKey ) );
		else return( new IDVariant( "" ) );
	}
	
	/** Returns the number of selected node when selecting multiple nodes.
	 * 
	 * @return the number of selected nodes. 
	 */
	public IDVariant GetSelectedCount()
	{
		if( SelectMulti() && ! IsDO )
			return( new IDVariant( SelectedNodes.size() ) );
		else return( new IDVariant( 0L ) );
	}
	
	/** Returns the selected node at given position.
	 * 
	 * @param idx index of the node to get.
	 * @return the selected Node. 
	 */
	public IDVariant GetSelectedNode(IDVariant idx)
	{
		if( SelectMulti() && ! IsDO )	
			return( new IDVariant( (String)SelectedNodes.get( idx.intValue() ) ) );
		else return( new IDVariant( "" ) );
	}
	
	/** Sets the Expansion status of the specified node.
	 * 
	 * @param w the current web entry point. 
	 * @param HashKey the hashkey of the node to expand.
	 */
	public void ExpandNode(WebEntryPoint w, IDVariant HashKey)
	{
		ExpandNode( w, HashKey, true, true );
	}
	
	/** Sets the Expansion status of the specified node.
	 * 
	 * @param w the current web entry point.
	 * @param HashKey the hashkey of the node to expand.
	 * @param Exp true to expand node.
	 */
	public void ExpandNode(WebEntryPoint w, IDVariant HashKey, boolean Exp)
	{
		ExpandNode( w, HashKey, Exp, true );	
	}

	/** Sets the Expansion status of the specified node.
	 * 
	 * @param w the current web entry point.
	 * @param HashKey the hashkey of the node to expand.
	 * @param Exp true to expand node.
	 * @param ExpOnlySel expand only selected node
	 */
	public void ExpandNode(WebEntryPoint w, IDVariant HashKey, boolean Exp, boolean ExpOnlySel)
	{
		ATreeNode n, nsel = null;
		boolean wasAlreadyExpanded;
	
		if( HashKey.stringValue().equals( "" ) )
			ExpOnlySel = false;
		// reset mobile tree so we can expand nodes properly later
		wasAlreadyExpanded = false;
		RD3Event rdmob = null;
		if( w.IsMobile() )
		{
			ExpOnlySel = true; // always
			if( ( HashKey.stringValue().equals( "" ) ) && Exp )
			{ 
				w.DTTObj.AddMsg( 3, iGuid, 177, "ATree.ExpandNode", "Tree " + Code + ": can't Expand all tree in a Mobile Application" );
				return; // can't expand all tree in mobile.
			}
			rdmob = w.RD3AddEvent( "resetTree", GetRD3Ident() );
			// The first lookup on mobile only checks whether the node is already expanded, in
			// which case nothing needs sending.
			nsel = GetNodeByHash( w, HashKey.stringValue(), ( ( HashKey.stringValue().equals( "" ) ) ), false );
			if( ( nsel != null ) && ( nsel.Expanded ) && Exp )
			{
				wasAlreadyExpanded = true;
				nsel = null;
			}
		}
		nsel = GetNodeByHash( w, HashKey.stringValue(), ( ( HashKey.stringValue().equals( "" ) ) ), ExpOnlySel );
		if( ! HashKey.stringValue().equals( "" ) )
		{
			if( nsel != null )
			{
				// A node that is expanded but not loaded is toggled too, so its children get
				// loaded.
				if( ( Exp != nsel.Expanded ) || ( Exp && ! nsel.AlreadyExpanded ) )
				{
					nsel.ToggleExpansion( w );
				}
			}
			else 
			{
				w.DTTObj.AddMsg( 3, iGuid, 177, "ATree.ExpandNode", "Tree " + Code + ": can't find tree node with Hash = " + HashKey );
				if( rdmob != null )
					rdmob.DontSend = true;				
			}
			// on mobile, send the children of all expanded nodes if at least one node has changed children
			if( w.IsMobile() )
			{
				if( wasAlreadyExpanded )
				{
					// The node was already open on mobile, so the reset event is suppressed and
					// nothing more is done.
					rdmob.DontSend = true;
					return;
				}
				else
				{
					boolean hasChanges = false;
					ListIterator pos = Nodes.listIterator( 0 );
					while( pos.hasNext() )
					{
						n = (ATreeNode)pos.next();
						if( n.isRD3Changed( 1 ) )
						{
							hasChanges = true;
							break;
						}
					}
					if( hasChanges )
					{
						pos = Nodes.listIterator( 0 );
						while( pos.hasNext() )
						{
							n = (ATreeNode)pos.next();
							if( n.Expanded )
							{ 
								n.RD3Change( 1 );
							}
						}
					}
					else rdmob.DontSend = true;	
				}
			}
		}
		else
		{
			ListIterator pos = Nodes.listIterator( 0 );
			while( pos.hasNext() )
			{
				n = (ATreeNode)pos.next();
				if( ( ( Exp != n.Expanded ) || ( Exp && ! n.AlreadyExpanded ) ) ) 
					n.ToggleExpansion( w );
			}
		}
		set_RD( true );
	}

	/** Selects the specified node.
	 * 
	 * @param w the current web entry point.
	 * @param HashKey the key of the node to select.
	 */
	public void SelectNode(WebEntryPoint w, IDVariant HashKey)
	{
		SelectNode( w, HashKey, true );
	}

	/** Selects the specified node.
	 * 
	 * @param w the current web entry point.
	 * @param HashKey the key of the node to select.
	 * @param sel true if want to select node.
	 */
	public void SelectNode(WebEntryPoint w, IDVariant HashKey, boolean sel)
	{
		ATreeNode nsel = null;

		nsel = GetNodeByHash( w, HashKey.stringValue(), false, false );
		if( nsel != null )
		{
			if( ( ! nsel.Selected() ) && sel )
			{
				nsel.set_Selected( true );
				nsel.set_RD( true );
				if( IsDO )
				{
					if( nsel.Doc != null )
						nsel.Doc.set_Selected( true );
				}
				else SelectedNodes.add( nsel.HashKey );
			}
			if( nsel.Selected() && ! sel )
			{
				nsel.set_Selected( false );
				nsel.set_RD( true );
				if( IsDO )
				{
					if( nsel.Doc != null )
						nsel.Doc.set_Selected( false );
				}
				else SelectedNodes.remove( nsel.HashKey );
			}
		}
		else w.DTTObj.AddMsg( 3, iGuid, 178, "ATree.SelectNode", "Tree " + Code + ": can't find tree node with Hash = " + HashKey );
		set_RD( true );
	}
	
	/** Selects or deselects all nodes. 
	 * 
	 * @param sel 0 to deselect all nodes, 1 to revert actual selection, 2 to select all nodes.
	 */
	public void SelectAll(int sel)
	{
		ATreeNode tn;

		ListIterator pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			tn = (ATreeNode)pos.next();
			// SelectedNodes is kept in step with the node flags: only hashes whose state really
			// changes are added or removed.
			if( sel == 0 )
			{
				if( tn.Selected() )
					SelectedNodes.remove( tn.HashKey );
				tn.set_Selected( false );
			}
			else if( sel == 1 )
			{
				if( tn.Selected() )
					SelectedNodes.remove( tn.HashKey );
				else SelectedNodes.add( tn.HashKey );
				tn.set_Selected( ! tn.Selected() );
			}
			else if( sel == 2 )
			{
				if( ! tn.Selected() )
					SelectedNodes.add( tn.HashKey );
				tn.set_Selected( true );
			}
		}
		set_RD( true );
	}
	
	/** Expands or collapses all nodes at the specified level.
	 * 
	 * @param w the current web entry point.
	 * @param Level the level at which we want expand (>0).
	 */
	public void ExpandNodesLevel(WebEntryPoint w, int Level)
	{
		ExpandNodesLevel( w, Level, true );
	}

	/** Expands or collapses all nodes at the specified level.
	 * 
	 * @param w the current web entry point.
	 * @param Level the level at which we want expand (>0).
	 * @param Exp true to expand node, false otherwise.
	 */
	public void ExpandNodesLevel(WebEntryPoint w, int Level, boolean Exp)
	{
		ATreeNode n, par; // n is current node; par is current node's parent ; lev is the distance of par from the root node
		int lev;

		ListIterator pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			n = (ATreeNode)pos.next();
			lev = 0;
			par = n;
			// lev counts ancestors, stopping once it exceeds Level; root nodes have lev 0, so
			// expanding level 1 opens only roots.
			while( par.Parent != null )
			{
				par = par.Parent;
				if( ++lev > Level )
					break;
			}
			if( ( Exp && ( lev < Level ) ) || ( ! Exp && ( lev >= Level ) ) ) 
				if( ( Exp != n.Expanded ) || ( Exp && ! n.AlreadyExpanded ) )
				{
					boolean oldExp = n.Expanded;
					n.ToggleExpansion( w );
					// ToggleExpansion can add or remove nodes in Nodes, so the scan restarts from
					// the first node whenever the expansion state really changed; nodes already in
					// the wanted state are skipped on the next pass.
					if( oldExp != n.Expanded ) // expansion changed, restart from the first node
						pos = Nodes.listIterator( 0 );
				}
		}
		set_RD( true );
	}

	@Override
	public String GetRD3Name()
	{
		return "tre";
	}

	public String GetRD3NodeIdent( String HashKey )
	{
		ListIterator pos = Nodes.listIterator( 0 );
		while( pos.hasNext() )
		{
			ATreeNode n = (ATreeNode)pos.next();
			if( n.HashKey.equals( HashKey ) )
				return n.GetRD3Ident() + ":txt";
		}
		return( "" );
	}
	
	public String GetRD3DocIdent( IDDocument d )
	{
		ATreeNode n = DOGetNode( d );
		if( n != null )
			return n.GetRD3Ident() + ":txt";
		else return( "" );
	}

	protected void RD3Change( int idx )
	{
		RD3Change( idx, true );
	}

	protected void RD3Change( int idx, boolean value )
	{
		RD3PropChg.set( idx, value );
		RD3Changed = true;
	}

	@Override
	protected XMLNode RD3RenderDifferences( XMLNode mynode, XMLNode pnode, boolean fulltree )
	{
		ATreeNode nd;
		int Level = 0;
		boolean TraceOn;
		// The returned node is kept only if this object, its base class or any root node produced
		// a difference.
		boolean diff = RD3Changed;

		TraceOn = DTTTrace( MainFrm );
		XMLNode retval = super.RD3RenderDifferences( mynode, pnode, fulltree );
		if( mynode == null )
			mynode = retval;
		diff |= ( retval != null );
		if( mynode == null && ( RD3Changed || RD3ResendNodes ) )
		{	
			mynode = pnode.AddNewElement( "chg" );
			mynode.SetAttribute( "id", GetRD3Ident() );
			retval = mynode;
		}
		if( fulltree || RD3Changed )
		{
			// Changed properties are sent; a full tree sends every property, and defaults are
			// skipped by SetRD3Property.
			for( int i = 0; i < RD3PropChg.length(); i++ )
			{
				if( ( RD3PropChg.get( i ) ) || fulltree ) 
					SetRD3Property( i, mynode, fulltree );
			}
			RD3Changed = false;
			RD3PropChg.set( 0, RD3PropChg.length(), false );
		}
		if( fulltree )
		{
			// An active tree always adds flag 4 to the check event definition before sending it.
			if( IsActive() )
				CheckEventDef |= 4;
			if( ClickEventDef != 7 )
				mynode.SetAttribute( "clk", Integer.toString( ClickEventDef ) );
			if( ExpandEventDef != 7 )
				mynode.SetAttribute( "xpc", Integer.toString( ExpandEventDef ) );
			if( FirstExpandDef != 7 )
				mynode.SetAttribute( "fex", Integer.toString( FirstExpandDef ) );
			if( CheckEventDef != 3 )
				mynode.SetAttribute( "chc", Integer.toString( CheckEventDef ) );
			if( ExpandAnimationDef != null )
				mynode.SetAttribute( "exa", ExpandAnimationDef );
		}
		// When nodes must be resent, they are written under this tree's element; otherwise node
		// changes go under the parent element.
		XMLNode pn = fulltree || RD3ResendNodes ? mynode : pnode;
		boolean forzasend = RD3ResendNodes || fulltree;
		for( int ni = 0; ni < Nodes.size(); ni++ )
		{
			nd = (ATreeNode)Nodes.get( ni ); 
			if( nd.Parent == null ) // root nodes only
				diff |= nd.RD3RenderDifference( pn, forzasend, Level, TraceOn );
		}
		RD3ResendNodes = false;
		return diff ? retval : null;
	}

	/**
	 * With nodef true only non-default values are written; otherwise every value is written even
	 * when it matches the default.
	 */
	private void SetRD3Property( int idx, XMLNode t, boolean nodef )
	{
		switch( idx )
		{ 
			case 0: // SelectedNode
				if( SelectedNode != null || ! nodef )
					t.SetAttribute( "sel", SelectedNode == null ? "" : SelectedNode.GetRD3Ident() );
				break;
			case 1: // SelectMulti
				if( SelectMulti() || ! nodef )
					t.SetAttribute( "mul", SelectMulti() ? "1" : "0" );
				break;
			case 2: // DragAndDrop
				if( DragAndDrop() || ! nodef )
					t.SetAttribute( "ded", DragAndDrop() ? "1" : "0" );
				break;
			case 3: // ActivateOnExpand
				if( ! ActivateOnExpand || ! nodef )
					t.SetAttribute( "aoe", ActivateOnExpand ? "1" : "0" );
				break;
			case 4: // CMS
				// The context menu index is sent whenever it is not 0; -1 also differs and is
				// sent.
				if( CtxMenuIdx != 0 || ! nodef )
					t.SetAttribute( "cms", "cms:" + CtxMenuIdx );
				break;
			case 5: // Enabled
				if( ! iEnabled || ! nodef )
					t.SetAttribute( "ena", Enabled() ? "1" : "0" );
				break;
			case 6: // IsActive
				if( IsActive() || ! nodef )
					t.SetAttribute( "act", IsActive() ? "1" : "0" );
				break;
			default:
				break;
		}
	}

	protected void RD3SelectNode( String key, boolean sel )
	{
		IDVariant Cancel;
		ATreeNode n= GetNode( key );
	
		if( ( n != null ) && ( n.Selected() != sel ) )
		{
			// Selection changes coming from the client are finished by RD3EndRequest, which sends
			// one closing selection event.
			NotifyFinalSelection = true;
			if( sel )
			{
				MainFrm.DTTObj.SetRequestName( "Tree Selection", "Tree " + Code + " node selection", 30 );
				MainFrm.DTTObj.AddMsg( 3, iGuid, 174, "ATree.ProcessRequest", "Tree " + Code + ": node " + n.Name + " (" + ( IsDO ? "DO" :  "Hash = " + n.HashKey ) + ") selected" );
				MainFrm.DTTObj.AddTestItem( iGuid, 22, "Tree node " + n.Name + " (" + ( IsDO ? "DO" :  "Hash = " + n.HashKey ) + ") selected", "", n.Key + "chk" );
				MainFrm.DTTObj.AddHelpItem( 0, 0, 0, 0, "Seleziona il nodo " + n.Name + " dell'albero" );
			}
			else
			{ 
				MainFrm.DTTObj.SetRequestName( "Tree Selection", "Tree " + Code + " node selection", 30 );
				MainFrm.DTTObj.AddMsg( 3, iGuid, 174, "ATree.ProcessRequest", "Tree " + Code + ": node " + n.Name + " (" + ( IsDO ? "DO" :  "Hash = " + n.HashKey ) + ") unselected" );
				MainFrm.DTTObj.AddTestItem( iGuid, 22, "Tree node " + n.Name + " (" + ( IsDO ? "DO" :  "Hash = " + n.HashKey ) + ") unselected", "", n.Key + "chk" );
				MainFrm.DTTObj.AddHelpItem( 0, 0, 0, 0, "Deseleziona il nodo " + n.Name + " dell'albero" );
			}
			Cancel = new IDVariant();
			if( IsDO )
			{
				if( n.Doc != null )
					Parent.OnTreeChangeSelDoc( this, n.Doc, new IDVariant( sel ), Cancel, new IDVariant( false ) );
			}
			else Parent.OnTreeChangeSelNode( this, new IDVariant( n.HashKey ), new IDVariant( sel ), Cancel, new IDVariant( false ) );
			if( Cancel.isFalse() )
			{
				n.set_Selected( sel );
				if( IsDO )
				{ 
					if( n.Doc != null )
						n.Doc.set_Selected( sel );
				}
				else 
				{
					if( sel )
						SelectedNodes.add( n.HashKey );
					else SelectedNodes.remove( n.HashKey );
				}
				n.set_RD( true );
			}
			else n.RD3Change( 6 );
		}
	}

	@Override
	protected void RD3EndRequest()
	{
		if( NotifyFinalSelection )
		{
			NotifyFinalSelection = false;
			if( IsDO )
				Parent.OnTreeChangeSelDoc( this, null, new IDVariant( false ), new IDVariant(), new IDVariant( true ) );
			else Parent.OnTreeChangeSelNode( this, new IDVariant(), new IDVariant( false ), new IDVariant(), new IDVariant( true ) );
		}
	}

	@Override
	boolean RD3RawClick( int btn, int x, int y, int xb, int yb, boolean dbl, XMLNode node )
	{
		String key, nodeid;
		ATreeNode n;
		IDDocument doc;
		String n2, hash;
		IDVariant cancel;

		// obtain node under mouse at event location
		nodeid = node.GetAttribute( "par4" );
		// The node key lies between the first and second colon of the par4 identifier; when either
		// colon is missing, the click has no node.
		int p1 = nodeid.indexOf( ":" );
		int p2 = nodeid.indexOf( ":", p1 + 1 );
		hash = "";
		doc = null;
		if( p1 > -1 && p2 > -1 )
		{ 
			key = nodeid.substring( p1 + 1, p2 );
			n = GetNode( key );
			if( n != null )
			{
				doc = n.Doc;
				hash = n.HashKey;
			}
		}
		// fire event
		cancel = new IDVariant();
		if( MainFrm != null )
		{
			n2 = dbl ? "OnMouseDoubleClick" : "OnMouseClick";
			MainFrm.DTTObj.SetRequestName( n2, "Tree" + Code + " " + n2, 10 );
			MainFrm.DTTObj.AddMsg( 3, iGuid, 205, "Tree." + n2, "Tree " + Code + ": firing event " + n2 );
		}
		if( dbl )
			Parent.OnMouseDoubleClick( this, new IDVariant( btn ), new IDVariant( x ), new IDVariant( y ), new IDVariant( xb ), new IDVariant( yb ), new IDVariant( hash ), doc, cancel );
		else Parent.OnMouseClick( this, new IDVariant( btn ), new IDVariant( x ), new IDVariant( y ), new IDVariant( xb ), new IDVariant( yb ), new IDVariant( hash ), doc, cancel );
		return cancel.isTrue();
	}
	
	@Override
	void GenericDrag( XMLNode node, Object dropobj )
	{
		int button = Integer.parseInt( node.GetAttribute( "par1" ) );
		String dragid = node.GetAttribute( "obn" );
		String dropid = node.GetAttribute( "oid" );
		ATreeNode trn = MainFrm.RD3FindNode( dragid );
		LinkedList/*<ATreeNode>*/ l = new LinkedList();
		// The dragged node is always first; with multi-selection the selected nodes follow, so a
		// selected dragged node may appear twice.
		l.add( trn );
		if( SelectMulti() )
		{ 
			ListIterator li = SelectedNodes.listIterator();
			while( li.hasNext() )
			{ 
				String k = (String)li.next();
				ATreeNode n = GetNodeByHash( MainFrm, k, false, false );
				if( n != null )
					l.add( n );
			}
		}
		ATreeNode n;
		IDVariant draginfo;
		ListIterator ln = l.listIterator();
		while( ln.hasNext() )
		{ 
			n = (ATreeNode)ln.next();
			MainFrm.ActivedDocument = n.Doc;
			MainFrm.ActivedProperty = null;
			MainFrm.DTTObj.AddMsg( 3, iGuid, 210, "ATree.OnGenericDrag", "Tree " + Code + ": firing event OnGenericDrag" );
			draginfo = new IDVariant();
			Parent.OnGenericDrag( this, draginfo, new IDVariant( button ), new IDVariant( n.HashKey ) );
			if( dropobj instanceof WebFrame )
			{
				WebFrame wf = (WebFrame)dropobj;
				// A drop on a tab header is redirected to the tab view that owns it.
				if( dropid.startsWith( "tab" ) && wf.Parent != null && wf.FrIndex > -1 && wf.Parent.Frames[wf.FrIndex].InTabbed && wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx] != null )
				{
					// we want to get OTabView associated with tab instead of tab itself
					OTabView tw = (OTabView)wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx].Content;
					tw.GenericDrop( node, draginfo );
				}
				else wf.GenericDrop( node, draginfo );
			}
			if( dropobj instanceof ACommand )
				MainFrm.CmdObj.GenericDrop( (ACommand)dropobj, draginfo );
		}
	}

	@Override
	void GenericDrop( XMLNode node, IDVariant draginfo )
	{
		int x = Integer.parseInt( node.GetAttribute( "par4" ) );
		int y = Integer.parseInt( node.GetAttribute( "par5" ) );
		int button = Integer.parseInt( node.GetAttribute( "par1" ) );
		int xb = Integer.parseInt( node.GetAttribute( "par2" ) );
		int yb = Integer.parseInt( node.GetAttribute( "par3" ) );
		String dropid = node.GetAttribute( "oid" );
		ATreeNode trn = MainFrm.RD3FindNode( dropid );
		IDDocument d;
		IDVariant cancel;

		MainFrm.DTTObj.SetRequestName( "Generic Drop", "Tree " + Code + " Generic Drop", 50 );
		MainFrm.DTTObj.AddMsg( 3, iGuid, 210, "ATree.OnGenericDrop", "Tree " + Code + ": firing event OnGenericDrop" );
		cancel = new IDVariant();
		// trn is used without a null check, so the drop target id must resolve to a node of this
		// tree.
		Parent.OnGenericDrop( this, draginfo, cancel, new IDVariant( button ), new IDVariant( x ), new IDVariant( y ), new IDVariant( xb ), new IDVariant( yb ), new IDVariant( trn.HashKey ), trn.Doc );
		if( cancel.isFalse() && MainFrm.ActivedDocument != null && trn.Doc != null ) 
		{ 
			trn.Doc.OnDrop( MainFrm.ActivedDocument, new IDVariant( MainFrm.ShiftKey() ), new IDVariant( MainFrm.AltKey() ), new IDVariant( MainFrm.CtrlKey() ), cancel );
			if( cancel.isFalse() )
			{
				try 
				{
					d = MDOInit.StandardDrop( MainFrm.ActivedDocument, trn.Doc, MainFrm.ShiftKey(), MainFrm.AltKey(), MainFrm.CtrlKey() );
					if( d != null ) 
					{ 
						UpdateTree( null );
						DOActivate( d );
					}
				}
				catch( Exception e )
				{
					Parent.SetMessage( this, 3, e.getMessage(), "", "TREE", 0, false );					
				}
			}
		}
	}

}
