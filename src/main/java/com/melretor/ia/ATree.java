/*
 * A Swing tree frame whose nodes are built on demand from ATreeItem definitions. Refresh and
 * UpdateTree start from items with no Parent, which add or requery nodes through AddNode.
 * Expanding a node swaps its "$" placeholder for children made by the owning item. Selecting a
 * node lets the item position its row before the parent form gets the click. Nodes is a flat list
 * of all added nodes, looked up by Key, whose characters 1 to 5 give the item's index. Realize
 * must run before Enabled or set_Enabled.
 */
package com.melretor.ia;

import java.awt.Container;
import java.awt.Dimension;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public final class ATree extends WebFrame implements TreeWillExpandListener,TreeSelectionListener
	{
	ATreeItem[] ItemList;
	public int Width;
	public int Height;

	public int FrIndex;
	public String Code;

	LinkedList Nodes=new LinkedList();
	public ATreeNode SelectedNode;

	WebForm Parent;
	
	JTree TheTree=null;
	DefaultMutableTreeNode RootNode;
	DefaultTreeModel TreeModel;
	boolean FirstTimeReload=true;

	public ATree(WebForm p)
	{
		RootNode=new DefaultMutableTreeNode("ROOT");
		TreeModel=new DefaultTreeModel(RootNode);
		Parent=p;
	}

	public void SetItemCount(int n) // add n objects to array
	{
		// Items are used from index 1; n 0 still replaces the array with a single empty slot.
		ItemList=new ATreeItem[n+1];
	
		for(int i=1;i<ItemList.length;++i)
		{
			ItemList[i]=new ATreeItem();
		}
	}
	
	public void SetItem(int n ,ATreeItem i) // add object to array
	{
		ItemList[n]=i;
		i.TreeObj=this;
	}

	public ATreeItem GetItem(int n)
	{
		return ItemList[n];
	}

	public void Refresh(WebEntryPoint w)
	{
		for(int i=1;i<ItemList.length;i++)
		{
			if(ItemList[i].Parent==null)
			{
					ItemList[i].UpdateItem(w,null,true);
			} 
		}
		// Refresh forces every top-level item to rebuild and always reloads the model, while
		// UpdateTree reloads it only the first time and then relies on the model's insert and
		// remove events.
		TreeModel.reload();
	}

	public void UpdateTree(WebEntryPoint w)
	{
		for(int i=1;i<ItemList.length;i++)
		{
			if(ItemList[i].Parent==null)
			{
					ItemList[i].UpdateItem(w,null,false);
			} 
		}
		if(FirstTimeReload)
		{
			TreeModel.reload();
			FirstTimeReload=false;
		}
	}

	public void Expand(WebEntryPoint w,ATreeNode n)
	{
		// Child 0 is the "$" placeholder that AddNode puts under every unexpanded node; it is
		// removed before real children are added.
		DefaultMutableTreeNode nd=(DefaultMutableTreeNode)TreeModel.getChild(n,0);
		TreeModel.removeNodeFromParent(nd);
		// Characters 1 to 5 of the key select the item; a key whose characters 1 to 5 are 00012 is
		// expanded by ItemList[12].
		int i=Integer.parseInt(n.Key.substring(1,6));
		ItemList[i].Expand(w,n);
		n.AlreadyExpanded=true;
		n.Expanded=true;
		// After expanding, the node is selected and reported to the form as clicked.
		FireNodeClick(n);
	}

	public boolean NodeClick(WebEntryPoint w,ATreeNode n)
	{
		int i=Integer.parseInt(n.Key.substring(1,6));
		ItemList[i].SetIMDB(n,w);
		// Bit value 1 of the item's RoleFlags decides whether the click reaches the form; the
		// initial -1 has every bit set.
		return (ItemList[i].RoleFlags&1)!=0;
	}

	public void FireNodeClick(ATreeNode n)
	{
		SelectedNode=n;
		Parent.NodeClick(this,n);
	}

	public void AddNode(ATreeNode n)
	{
		Nodes.add(n);
		if(n.Parent!=null)
		{
			// The node is also recorded in its parent's list, which RemoveChildren walks.
			n.Parent.AddNode(n);
		}

			// The new node goes last under its parent, or under the hidden root.
			DefaultMutableTreeNode np=(n.Parent!=null)?n.Parent:RootNode;
			TreeModel.insertNodeInto(n,np,TreeModel.getChildCount(np));
		if(!n.AlreadyExpanded)
		{
			// placeholder child so the node can be expanded
			TreeModel.insertNodeInto(new DefaultMutableTreeNode("$"),n,0);	
		}
	}

	public void RemoveNode(ATreeNode n)
	{
		TreeModel.removeNodeFromParent(n);
		Nodes.remove(n);
		// Children are removed recursively after the node leaves the model and the flat list.
		n.RemoveChildren();
		if(SelectedNode==n) SelectedNode=null;
	}

	public ATreeNode GetNode(String Key)
	{
		ATreeNode n;
		ListIterator i=Nodes.listIterator(0);
		while(i.hasNext())
		{
			n=(ATreeNode)i.next();
			if(n.Key.equals(Key)) return n;
		}
		return null;
	}


	public WebFrame SearchObject(String iCode)
	{
		if(iCode.equals(Code)) return this;
		else return null;	
	}

	public void SetRoleFlags(int ItemIdx,int Flags,int Mask) 
		{
		// Masked bits are cleared, then Flags is ORed in; for example RoleFlags -1, Mask 3 and
		// Flags 1 give ...11101, so clicks pass but UpdateItem skips the item.
		ItemList[ItemIdx].RoleFlags=ItemList[ItemIdx].RoleFlags&~Mask;
		ItemList[ItemIdx].RoleFlags=ItemList[ItemIdx].RoleFlags|Flags;
		}
	

	JComponent Realize(Object p,int Index,String Caption)
	{
	
		TheTree=new JTree(TreeModel);
		JScrollPane sp=new JScrollPane(TheTree);		
		TheTree.setBorder(BorderFactory.createLoweredBevelBorder());
		TheTree.addTreeWillExpandListener(this);
		TheTree.addTreeSelectionListener(this);
		TheTree.setRootVisible(false);
		TheTree.setShowsRootHandles(true);
		TheTree.setCellRenderer(new TreeIconRenderer());
		ToolTipManager.sharedInstance().registerComponent(TheTree);
		sp.setPreferredSize(new Dimension(Width,Height));
		if(Caption!=null) sp.setBorder(BorderFactory.createTitledBorder(Caption));
		JTabbedPane Tab=null;
		try
			{
			// A failed cast leaves Tab null; then Index 1 adds to a plain container and any other
			// index to a split pane.
			Tab=(JTabbedPane)p;
			}
		catch(Exception e)
			{}
		if(Tab!=null)
			 Tab.setComponentAt(Index,sp);
		else
		 if(Index==1)
			((Container)p).add(sp);
		else
			((JSplitPane)p).add(sp);
		
		return sp;		
	}

	public void treeWillCollapse(TreeExpansionEvent event){}

	public void treeWillExpand(TreeExpansionEvent event)
	{
		try
		{
			ATreeNode n=(ATreeNode)event.getPath().getLastPathComponent();
			// Only a node not yet expanded builds its children; any exception here is ignored.
			if(!n.AlreadyExpanded) Expand(Parent.MainFrm,n);
		}
		catch(Exception e)
		{}	
	}

	public void valueChanged(TreeSelectionEvent e)
	{
		try
		{
			ATreeNode n=(ATreeNode)e.getPath().getLastPathComponent();
			// The form is told of the selection only when the item's role flags allow clicks.
			if(NodeClick(Parent.MainFrm,n)) FireNodeClick(n);
		}
		catch(Exception exc)
		{}
	}

	public boolean Enabled()
	{
		return TheTree.isEnabled();

	}
	public void set_Enabled(boolean e)
	{
		
		TheTree.setEnabled(e);
	}

}
