/*
 * A tree model node that also keeps its own child list and owning ATree, so removal recurses
 * through RemoveChildren and ATree.RemoveNode; the tree displays Name.
 */
package com.melretor.ia;

import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public final class ATreeNode extends DefaultMutableTreeNode
	{ 
	public String Key;
	boolean AlreadyExpanded=false;
	boolean Expanded=false;
	String Name;
	String Tooltip="";
	String Image;
	ImageIcon ObjImage=null;
	ATreeNode Parent=null; 
	LinkedList Nodes=null;
	int Tag=0;
	ATree TreeObj=null;

	void AddNode(ATreeNode n)
	{
		if(Nodes==null) Nodes=new LinkedList();
		Nodes.add(n);
	}

	void RemoveChildren()
	{
		ATreeNode n;
		// The child list is created on the first AddNode, so a node that never had children has
		// nothing to remove.
		if(Nodes==null) return;
		ListIterator i=Nodes.listIterator(0);
		while(i.hasNext())
		{
				n=(ATreeNode)i.next();
				TreeObj.RemoveNode(n);
		}
		Nodes.clear();
		Nodes=null;
	}

	public String toString(){return Name;}
	
	}
