/*
 * Describes one level of the tree: either a fixed node or a query whose rows become nodes, with
 * child items in ItemList and an optional Derived link. UpdateItem creates or refreshes this
 * item's nodes under a parent node. FillTree adds one node per result row, Expand builds a node's
 * children, and SetIMDB moves query cursors to the chosen row and then walks up to parent items.
 * QueryList caches one ADynQuery per parent node key, so each parent keeps its own result set.
 * iSeq only grows, so each new node's Key is ItemIndex followed by a new counter value.
 */
package com.melretor.ia;

import com.melretor.IDRemoteConnection;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.ImageIcon;

public final class ATreeItem
	{
	ATreeItem[] ItemList=new ATreeItem[0];
	ADynQuery QueryObj;
	HashMap QueryList=new HashMap();
	IDRemoteConnection iCN;
	String iSQL;
	int iIMDBTable=-1;
	int iSeq=0;
	public ATreeItem Parent,Derived;
	public String Tooltip="";
	public String Name="";
	public boolean HasTooltip;
	public String Image="";
	ImageIcon ObjImage=null;

	public String ItemIndex;
	public String HashKey;
	public int RoleFlags=-1;

	public ATree TreeObj;


	public void SetItemCount(int n) // Add n objects to array
		{
		ItemList=new ATreeItem[n+1];
	
		for(int i=1;i<ItemList.length;++i)
			ItemList[i]=new ATreeItem();
		}
	
	public void SetItem(int n ,ATreeItem i) // add object to array
		{
		ItemList[n]=i;
		}

	public void SetQuery(StringBuffer SQL,IDRemoteConnection CN,WebEntryPoint w)
		{
		iSQL=SQL.toString();
		iCN=CN;
		}

	public void SetIMDBTable(int TblIdx)
		{iIMDBTable=TblIdx;}
	
	public boolean HasQuery(){return iIMDBTable!=-1;}

	/**
	* Update Tree items; if this routine is called it is meant
	* that a refresh of the item is needed.
	**/

	public void UpdateItem(WebEntryPoint w,ATreeNode pNode,boolean ForceRefresh)
		{
		boolean Requery=false;
		
		// With bit value 2 of RoleFlags clear, neither this item nor anything below it is built;
		// the default -1 passes.
		if((RoleFlags&2)==0)return;

		if(Image.length()>0) 
			{
			ObjImage=TreeObj.Parent.MainFrm.LoadImage("images/"+Image);
			// A failed image load clears Image, so nodes get an empty image name.
			if(ObjImage==null)Image="";
			}

		if(!HasQuery())
			{
			// The node with the latest key is reused only if it hangs under the same parent;
			// otherwise a node with the next sequence number is made.
			String s=ItemIndex+iSeq;
			ATreeNode n=TreeObj.GetNode(s);

			if(n!=null) 
				{
				if(n.Parent!=pNode)n=null;
				}

			if(n==null)
				{
				iSeq++;
				s=ItemIndex+iSeq;
				n=new ATreeNode();
				n.Key=s;
				n.Image=Image;
				n.ObjImage=ObjImage;
				n.Name=Name;
				n.Tooltip=Tooltip;
				n.TreeObj=TreeObj;
				n.Parent=pNode;
				// Nodes with no child items and no Derived are marked expanded, so AddNode gives
				// them no placeholder.
				n.AlreadyExpanded=(ItemList.length>0 || Derived!=null)?false:true;
				TreeObj.AddNode(n);
				}
			else
	 			{
				// Only a forced refresh rebuilds the children of a node that is already expanded;
				// unexpanded nodes wait for expansion.
				if(ForceRefresh && n.AlreadyExpanded)
					{
					n.RemoveChildren();
					for(int i=1;i<ItemList.length;++i)
						ItemList[i].UpdateItem(w,n,true);
					}
				}
			}
		else
			{
			Requery=false;
			GetQuery(pNode,w);

			// A cached query with no result set yet is always requeried.
			if(QueryObj.RS==null)Requery=true;

			boolean NewQuery=QueryObj.UpdateParam
					(w.IwImdb.IMDB,ForceRefresh || Requery);

			Requery=Requery||NewQuery;
			if(Requery)
				{
				// For a top-level item, every node whose key starts with ItemIndex is removed
				// before the rows are refilled.
				if(pNode==null)
					{
					LinkedList NodesToRemove=new LinkedList();
					ATreeNode n;
					ListIterator i=TreeObj.Nodes.listIterator(0);

					while(i.hasNext())
						{
						n=(ATreeNode)i.next();
						if(n.Key.substring(0,6).equals(ItemIndex))NodesToRemove.add(n);
						}
					i=NodesToRemove.listIterator(0);
					while(i.hasNext())
						{
						n=(ATreeNode)i.next();
						TreeObj.RemoveNode(n);
						}
					}
				FillTree(w,pNode);
				}
			}
		}
		

		public void FillTree(WebEntryPoint w,ATreeNode pNode)
			{
			String s;
	
			if(QueryObj.FindData(w))
				{
				try
					{
					while(!QueryObj.RS.EOF())
						{
						iSeq++;

						s=ItemIndex+iSeq;

						ATreeNode n=new ATreeNode();
						n.Key=s;
						// The bookmark kept in Tag lets SetIMDB return to this row with absolute.
						n.Tag=QueryObj.RS.BookMark();
						n.AlreadyExpanded=(ItemList.length>0
							|| Derived!=null)?false:true;
						n.Name=QueryObj.RS.Get(1).stringValue();
						n.Image=Image;
						n.ObjImage=ObjImage;
						n.Parent=pNode;
						n.TreeObj=TreeObj;

						// The name always comes from column 1; with HasTooltip the tooltip comes
						// from the last column.
						if(HasTooltip)
							n.Tooltip=QueryObj.RS.Get
								(QueryObj.RS.GetNumFields()).stringValue();
						else
							n.Tooltip=Tooltip;

						TreeObj.AddNode(n);
						QueryObj.RS.MoveNext();
						}
					}
				catch(SQLException se)
					{
					// An SQL error ends the loop, and nodes added before it stay.
					se.printStackTrace(System.err);
					}
				}
			}


	public void Expand(WebEntryPoint w,ATreeNode n)
		{
		if (n.AlreadyExpanded) return;
		SetIMDB(n,w);
		for(int i=1;i<ItemList.length;++i)
			ItemList[i].UpdateItem(w,n,false);
		if(Derived!=null)
			UpdateItem(w,n,false);
		}

	public void SetIMDB(ATreeNode n,WebEntryPoint w)
		{
		if(HasQuery())
			{
			ATreeNode np;
			GetQuery(n.Parent,w);
			try
				{
				QueryObj.RS.absolute(n.Tag);
				QueryObj.SelectRow(QueryObj.RS.BookMark(),
					w.IwImdb.IMDB,w);
				}
			catch(SQLException s)
				{}
			// With Derived.Parent set, it climbs from n.Parent to the nearest node made by that
			// item and sets its row instead of the direct Parent's.
			if(Derived!=null)
				{
				if(Derived.Parent!=null)
					{
					np=n.Parent;
					while(!np.Key.substring(0,6).equals(Derived.Parent.ItemIndex))
						{
						np=np.Parent;
						if(np==null)break;
						}
					if(np!=null)Derived.Parent.SetIMDB(np,w);
					return;
					}
				}
			else
				{
				if(Parent!=null)Parent.SetIMDB(n.Parent,w);
				}
			}
		}

	public void GetQuery(ATreeNode np,WebEntryPoint w)
		{
			String Key=".";
			// Top-level nodes share the cache key ".".
			if(np!=null) Key=np.Key;
			QueryObj=null;
			QueryObj=(ADynQuery)QueryList.get(Key);
			if(QueryObj==null)
				{
				QueryObj=new ADynQuery();
				QueryObj.SetQuery(iSQL,iCN,w);
				QueryObj.IMDBTable=iIMDBTable;
				QueryList.put(Key,QueryObj);			
				}
		}

	}
