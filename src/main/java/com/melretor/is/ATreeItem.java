package com.melretor.is;

import com.melretor.IDConnection;
import com.melretor.IDVariant;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
* Class to construct a tree, used by ATree to build its nodes.
*/

public final class ATreeItem implements Serializable {
	/** List of child items */
	ATreeItem[] ItemList = new ATreeItem[0];
	/** Item's query */
	ADynQuery QueryObj;
	/** Item's query list */
	HashMap QueryList = new HashMap();
	/** Item's connection */
	IDConnection iCN;
	/** SQL string */
	String iSQL;
	/** IMDB table index */
	int iIMDBTable = -1;
	/** Next sequential item index */
	int iSeq = 0;
	/** Parent item */
	public ATreeItem Parent;
	/** Parent derived item */
	public ATreeItem Derived;
	/** Item's tooltip */
	public String Tooltip = "";
	/** Item's name */
	public String Name = "";
	/** Does this item have a tooltip ? */
	public boolean HasTooltip;
	/** Item's image */
	public String Image = "";
	/** Item's index */
	public String ItemIndex;
	/** Role flags (value 2: visible for current role) */
	public int RoleFlags = -1;
	/** GUID for debugging */
	public String iGuid;
	/** GUID for query debugging */
	public String iQueryGuid;
	/** ATree */
	public ATree TreeObj;
	/** PKs in the item's query */
	public LinkedList PKColumns = new LinkedList();
	/** Hash key */
	public String HashKey = "";
	/** Custom class name */
	public String ClassName;

	/**
	* Set the number of items in the item list.
	* @param n Number of items
	*/
	public void SetItemCount(int n) {
		// Slot 0 is left null; children are 1-based, so every loop over ItemList starts at 1.
		ItemList = new ATreeItem[n + 1];
		for(int i = 1;i < ItemList.length;i++)
			ItemList[i] = new ATreeItem();
	}

	/**
	* Set the item at the given index.
	* @param n Index
	* @param i ATreeItem
	*/
	public void SetItem(int n, ATreeItem i) {
		ItemList[n] = i;
	}

	/**
	* Set item's query.
	* @param SQL SQL Query
	* @param CN Connection to use
	* @param w The EntryPoint that owns the tree.
	* @param guid For debugging
	*/
	public void SetQuery(StringBuffer SQL, IDConnection CN, WebEntryPoint w, String guid) {
		iSQL = SQL.toString();
		iCN = CN;
		iQueryGuid = guid;
	}

	/**
	* Add item to PK list.
	* @param ColCode Column code
	*/
	public void AddPK(String ColCode) {
		PKColumns.add(ColCode);
	}

	/**
	* Set IMDB table.
	* @param TblIdx Table index
	*/
	public void SetIMDBTable(int TblIdx) {
		iIMDBTable = TblIdx;
	}

	/**
	* Has the Item a query ?
	* @return True if has a query
	*/
	public boolean HasQuery() {
		// Whether the item has a query is decided by the IMDB table index, not by iSQL.
		return (iIMDBTable != -1);
	}

	/**
	* Update tree item.
	* @param w WebEntryPoint of tree
	* @param pNode Parent node
	* @param ForceRefresh If needs to be refreshed
	*/
	public void UpdateItem(WebEntryPoint w, ATreeNode pNode, boolean ForceRefresh) {
		String s;
		ATreeNode n;
		int i;
		boolean Requery = false;
		ListIterator li;

		if((RoleFlags & 2) == 0) {
			w.DTTObj.AddMsg(3, iGuid, 110, "ATreeItem.UpdateItem", "Can't update (item invisible for current role)");
			return;
		}
		if(!HasQuery()) {
			// Static items get keys of ItemIndex followed by a sequence number; an existing node
			// is reused only if it hangs under the same parent.
			s = ItemIndex + iSeq;
			n = TreeObj.GetNode(s);
			if((n != null) && (n.Parent != pNode))
				n = null;
			if(n == null) {
				// A new key is taken so the new node does not collide with the node owned by
				// another parent.
				iSeq++;
				s = ItemIndex + iSeq;
				n = new ATreeNode();
				n.Key = s;
				n.Image = Image;
				if(pNode == null)
					n.HashKey = HashKey;
				else
					n.HashKey = pNode.HashKey + HashKey;
				n.Name = Name;
				n.Tooltip = Tooltip;
				n.CanBeChecked = true;
				n.TreeObj = TreeObj;
				n.Parent = pNode;
				// Nodes of items with no children and no derived item count as expanded, so Expand
				// does nothing for them.
				n.AlreadyExpanded = ((ItemList.length <= 0) && (Derived == null));
				TreeObj.AddNode(n);
			} else if(ForceRefresh && n.AlreadyExpanded) {
				n.RemoveChildren();
				for(i = 1;i < ItemList.length;i++)
					ItemList[i].UpdateItem(w, n, true);
			}
		} else {
			Requery = false;
			GetQuery(pNode, w);
			// A closed record set forces a requery even when the parameters did not change.
			if(!QueryObj.RS.IsOpen())
				Requery = true;
			boolean NewQuery = QueryObj.UpdateParam(w, ForceRefresh || Requery);
			Requery = Requery || NewQuery;
			if(Requery) {		
				// Old nodes are removed only at root level, matched by the first 6 characters of
				// their key; this assumes ItemIndex is 6 characters and every key has at least 6.
				if(pNode == null) {
					// Matching nodes are collected first and removed afterwards, so the node list
					// is not changed while it is being iterated.
					LinkedList NodesToRemove = new LinkedList();
						li = TreeObj.Nodes.listIterator(0);
						while(li.hasNext()) {
							n = (ATreeNode)li.next();
							if (n.Key.substring(0,6).equals(ItemIndex))
								NodesToRemove.add(n);
						}
						li = NodesToRemove.listIterator(0);
						while(li.hasNext()) {
							n = (ATreeNode) li.next();
							TreeObj.RemoveNode(n);
						
						}
				}
				FillTree(w, pNode);
			}
		}
	}

	/**
	* Fill out tree.
	* @param w WebEntryPoint
	* @param pNode Parent node
	*/
	public void FillTree(WebEntryPoint w, ATreeNode pNode) {
		String s;
		ATreeNode n;

		if(QueryObj.FindData(w, "Tree item " + Name)) {
			try {
				String customImage, customHash, customClass;
				while(!QueryObj.RS.EOF()) {
					// iSeq keeps growing across refills, so keys are not reused after nodes are
					// removed.
					iSeq++;
					s = ItemIndex + iSeq;
					n = new ATreeNode();
					n.Key = s;
					n.Tag = QueryObj.RS.BookMark();
					n.AlreadyExpanded = ((ItemList.length <= 0) && (Derived == null));
					// Column 1 holds the label; when HasTooltip is set, the last column holds the
					// tooltip.
					n.Name = QueryObj.RS.Get(1).stringValue();
					n.Image = Image;
					n.CanBeChecked = true;
					n.Parent = pNode;
					n.TreeObj = TreeObj;

					// Set classname
					n.ClassName = ClassName;

					if(HasTooltip)
						n.Tooltip = QueryObj.RS.Get(QueryObj.RS.GetNumFields()).stringValue();
					if (QueryObj.RS.findColumn("ICON") != -1) {
						customImage = QueryObj.RS.Get("ICON").stringValue();
						if (customImage.length() >  0)
							n.Image = customImage;
					}

					n.HashKey = "";
					if (QueryObj.RS.findColumn("HASH") != -1) {
						customHash = QueryObj.RS.Get("HASH").stringValue();
						if (customHash.length() > 0)
							n.HashKey = customHash;
					}
					if (QueryObj.RS.findColumn("CANCHECK") != -1) {
						IDVariant CanCheck = QueryObj.RS.Get("CANCHECK");
						n.CanBeChecked = (CanCheck.intValue() != 0);
					}
					// The PK-derived hash is used only when no non-empty HASH column is present.
					if (n.HashKey.equals(""))
						n.HashKey = QueryObj.GetHashKey(PKColumns);

					if (QueryObj.RS.findColumn("BADGE") != -1) {
						String customBadge = QueryObj.RS.Get("BADGE").stringValue();
						if (customBadge.length() > 0)
							n.Badge = customBadge;

					}

					if (QueryObj.RS.findColumn("CLASSNAME") != -1) {
						customClass = QueryObj.RS.Get("CLASSNAME").stringValue();
						if (customClass.length() > 0)
							n.ClassName = customClass;
					}
					TreeObj.AddNode(n);
					QueryObj.RS.MoveNext();
				}
			} catch(SQLException se) {
			}
		}
	}

	/**
	* Update an expanded tree item, adding its children.
	* @param w WebEntryPoint
	* @param n TreeNode to expand
	*/
	public void Expand(WebEntryPoint w, ATreeNode n) {
		int i;

		if(n.AlreadyExpanded)
			return;
		SetIMDB(n, w);
		for(i = 1;i < ItemList.length;i++)
			ItemList[i].UpdateItem(w, n, false);
		// A derived item expands into itself, which is how recursive levels are produced.
		if(Derived != null)
			UpdateItem(w, n, false);
	}

	/**
	* Set IMDB table record.
	* @param n TreeNode
	* @param w WebEntryPoint
	*/
	public void SetIMDB(ATreeNode n, WebEntryPoint w) {
		ATreeNode np;

		if(HasQuery()) {
			GetQuery(n.Parent, w);
			try {
				// The Tag holds the bookmark saved in FillTree; repositioning there makes the IMDB
				// row match the clicked node.
				QueryObj.RS.absolute(n.Tag);
				QueryObj.SelectRow(QueryObj.RS.BookMark(), ((ATree)TreeObj).Parent.IMDB, w);
			} catch(SQLException s) {
			}
			if(Derived != null) {
				if(Derived.Parent != null) {
					np = n.Parent;
					// Walks up until it reaches a node that belongs to the derived item's parent,
					// matched by key prefix; the loop assumes n.Parent is not null.
					while(!np.Key.substring(0, 6).equals(Derived.Parent.ItemIndex)) {
						np = np.Parent;
						if(np == null)
							break;
					}
					if(np != null)
						Derived.Parent.SetIMDB(np, w);
				}
				return;
			} else if(Parent != null)
				Parent.SetIMDB(n.Parent, w);
		}
	}

	/**
	* Get TreeNode query.
	* @param np Parent Node
	* @param w WebEntryPoint
	*/
	public void GetQuery(ATreeNode np, WebEntryPoint w) {
		// The "." key holds the root-level query; each parent node gets its own cached query,
		// keyed by its node key.
		String Key = ".";

		if(np != null)
			Key = np.Key;
		QueryObj = null;
		QueryObj = (com.melretor.is.ADynQuery)QueryList.get(Key);
		if(QueryObj == null) {
			QueryObj = new com.melretor.is.ADynQuery(TreeObj);
			QueryObj.SetQuery(iSQL, iCN, w);
			QueryObj.iGuid = iQueryGuid;
			QueryObj.IMDBTable = iIMDBTable;
			QueryList.put(Key, QueryObj);
		}
	}
}
