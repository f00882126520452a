/*
 * Keeps one tree node's state: expansion flags, caption, icon, tooltip, badge, checkbox and
 * children, optionally bound to an IDDocument data object. When a document is bound, DOExpand
 * builds child nodes from the document's visible collections and DOUpdateNode pulls changed values
 * back from it. Every change sets the RD flag and a bit in RD3PropChg. The node then gets out to
 * the browser in one of two ways. Render writes the whole subtree as nested HTML list items.
 * RD3RenderDifference sends only the flagged properties as XML, then clears the bits.
 */
package com.melretor.is;

import com.melretor.IDVariant;
import com.melretor.XMLNode;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * ATreeNode is the node in the tree.
 */
@SuppressWarnings("rawtypes")
public final class ATreeNode implements Serializable

{

	/**
	 * Becomes part of the HTML element id, the click and expand URLs and the RD3 identifier, so it
	 * must stay unique within the tree.
	 */
	public String Key;

	/**
	 * AlreadyExpanded means the children have been loaded once. Expanded means they are currently
	 * shown. Toggling after the first load only flips Expanded.
	 */
	public boolean AlreadyExpanded = false;
	public boolean Expanded = false;

	// Display
	public String Name;
	public String Tooltip = "";
	public String Image;

	public ATreeNode Parent = null;
	public LinkedList Nodes = null;
	public int Tag = 0;
	public ATree TreeObj = null;

	// Optional
	public String HashKey;
	boolean iRD = false;

	// Document links:
	public IDDocument Doc = null;
	public int ColIdx = 0; // collection index of object in parent document
	// (or zero if node is root node in tree)

	public boolean CanBeChecked = true; // for multi-select trees, whether node can be checked/unchecked
	/**
	 * The Doc.UpdateCount value last copied into this node. SetDocument sets it to -1 so that the
	 * next DOUpdateNode always refreshes.
	 */
	int UpdateCount = 0;
	/**
	 * Sum of the UpdateCount of the visible child collections, taken in DOExpand. DOUpdateNode
	 * compares a fresh sum against it to detect changed children.
	 */
	int ChildrenUpdCount = 0;
	boolean iSelected = false;

	/**
	 * When a document is bound, its flag wins and iSelected is only a local copy.
	 */
	public boolean Selected()
	{
		if (Doc != null) return Doc.Selected();
		return iSelected;
	}

	public void set_Selected(boolean s)
	{
		// Acts only on a real change, so a redundant call neither redraws nor sends the sel
		// property (bit 6).
		if (Selected() != s)
		{
			iSelected = s;
			if (Doc != null) Doc.set_Selected(s);
			set_RD(true);
			RD3Change(6);
		}
	}

	// RD3 properties
	private boolean RD3Changed = false;
	/**
	 * Nine bits, one per property index handled in SetRD3Property (0 aex up to 8 cln).
	 */
	private BitArray RD3PropChg = new BitArray(9);
	/**
	 * Set when the child list changes, so the next differential render resends every child in
	 * full.
	 */
	protected boolean RD3ResendNodes = false;

	public String Badge = "";

	public String ClassName;

	public void ResetRD()
	{
		set_RD(false);
	}

	public boolean RD()
	{
		return iRD;
	}

	public void set_RD(boolean b)
	{
		iRD = b;
	}

	/**
	 * Writes this node as an li element: the expander icon, an optional checkbox, the clickable
	 * caption and, when expanded, a nested ul that renders each child recursively at Level + 1.
	 */
	void Render(WebEntryPoint w, WebForm pForm, int Level, boolean flTraceOn)
	{
		String s = "";
		set_RD(false);

		DTTTrace(w, Level, flTraceOn);

		// Under the seattle theme the icon name gets a suffix: "l" for the last child of its
		// parent, "f" for a root node. For example, the last child's collapsed icon becomes
		// images/tpl.gif.
		if (w.ParamsObj().Theme.equals("seattle"))
			if (Parent != null)
			{
				if (this == Parent.Nodes.get(Parent.Nodes.size() - 1)) s = "l";
			} else s = "f";

		// FrIndex is zero-padded to two digits before the key, so FrIndex 3 with Key "12" encodes
		// as "0312".
		String ti = w.UrlForEnc(Glb.ITEM_TREE_CLICK, (TreeObj.FrIndex <= 9 ? "0" : "") + TreeObj.FrIndex + Key);
		String tr = w.UrlForEnc(Glb.ITEM_TREE_EXP, (TreeObj.FrIndex <= 9 ? "0" : "") + TreeObj.FrIndex + Key);

		w.WriteStr("<li id=F" + pForm.FormIdx + "N" + TreeObj.FrIndex + "I" + Key + ">");

		// && binds tighter than ||, so [+] shows when the children were never loaded, or when they
		// exist but are collapsed.
		if (!AlreadyExpanded || !Expanded && Nodes != null)
		{ // Make [+] icon
			if (TreeObj.Enabled())
				w.WriteStr("<a " + w.DTTObj.GetDTTID(((ATree)TreeObj).iGuid, Key) + "href=\"" + tr + "\">");

			w.WriteStr("<img src=\"images/tp" + s + ".gif\""
					+ (w.ParamsObj().HtmlConstraints == 1 ? " alt=\"\"" : "") + ">");

			if (TreeObj.Enabled()) w.WriteStr("</a>");
		} else
		{ // Make [-] icon or empty space when no children
			if (AlreadyExpanded && Expanded && Nodes != null)
			{
				if (TreeObj.Enabled())
					w.WriteStr("<a " + w.DTTObj.GetDTTID(((ATree)TreeObj).iGuid, Key) + "href=\"" + tr + "\">");
				w.WriteStr("<img src=\"images/tm" + s + ".gif\""
						+ (w.ParamsObj().HtmlConstraints == 1 ? " alt=\"\"" : "") + ">");

				if (TreeObj.Enabled()) w.WriteStr("</a>");
			} else
				w.WriteStr("<img src=\"images/tn" + s + ".gif\""
						+ (w.ParamsObj().HtmlConstraints == 1 ? " alt=\"\"" : "") + ">");
		}

		// The checkbox appears only for multi-select trees and only on nodes whose CanBeChecked is
		// true.
		if (TreeObj.SelectMulti() && CanBeChecked)
		{
			w.WriteStr("<input " + w.DTTObj.GetDTTID(((ATree)TreeObj).iGuid, Key + "chk") + "type=\"checkbox\" name=F"
					+ pForm.FormIdx + "N" + TreeObj.FrIndex + "N" + Key
					+ "S" + " style=\"border:0;background-color:transparent;height:10\"");
			if (Selected()) w.WriteStr(" checked");
			// The else belongs to the inner if: an active tree writes the onclick submit when
			// RDStatus is 0, and otherwise marks the box with isactive.
			if (TreeObj.IsActive()) if (w.RDStatus == 0) w.WriteStr(" onclick=\"SubmitForm();this.form.submit();\"");
			else
				w.WriteStr(" isactive=\"\"");
			w.WriteStr(">");
		}

		if (TreeObj.Enabled())
		{
			w.WriteStr("<a " + w.DTTObj.GetDTTID(((ATree)TreeObj).iGuid, Key + "clk")
					+ (Tooltip.length() > 0 ? "title=\"" + Glb.HTMLEncode(Tooltip) + "\" " : "") );

			if (TreeObj.DragAndDrop() && w.UseRD) w.WriteStr("isactive=\"\" ");
			w.WriteStr("href=\"" + ti + "\">");
		}
		if (Image.length() > 0) w.WriteStr("<img src=\"images/" + Image + "\""
				+ (w.ParamsObj().HtmlConstraints == 1 ? " alt=\"\"" : "") + ">&nbsp;");

		// The tree's selected node has its caption wrapped in the SelNode span, while other nodes
		// get plain encoded text.
		if (TreeObj.SelectedNode == this)
		w.WriteStr("<span class=SelNode>" + Glb.HTMLEncode(Name, false, true) + "</span>");
		else w.WriteStr(Glb.HTMLEncode(Name, false, true));

		if (TreeObj.Enabled()) w.WriteStr("</a>");

		if (Nodes != null && Expanded)
		{
			w.WriteStr("<ul class=ULChild>");

			ListIterator i = Nodes.listIterator(0);
			while (i.hasNext())
			{
				ATreeNode n = (ATreeNode)i.next();
				n.Render(w, pForm, Level + 1, flTraceOn);
			}

			w.WriteStr("</ul>");
		}

		w.WriteStr("</li>");
	}

	// -------------------------------------
	// private helper functions
	// -------------------------------------

	void AddNode(ATreeNode n)
	{
		// The list is created lazily, because a null Nodes is how the rest of the class recognises
		// a node without children.
		if (Nodes == null) Nodes = new LinkedList();
		Nodes.add(n);
		set_RD(true);

		// Queues an rcache event for this node's identifier and marks the children for a full
		// resend on the next differential render.
		TreeObj.MainFrm.RD3AddEvent("rcache", GetRD3Ident());
		RD3ResendNodes = true;
	}

	void RemoveChildren()
	{
		if (Nodes == null) return;

		set_RD(true);

		ListIterator i = Nodes.listIterator(0);
		while (i.hasNext())
		{
			ATreeNode n = (ATreeNode)i.next();
			// Each child is unregistered from the tree before the list is dropped.
			TreeObj.RemoveNode(n);
		}

		Nodes.clear();
		// With Nodes null and AlreadyExpanded still true, Render afterwards draws the empty tn
		// icon, not [+] or [-].
		Nodes = null;

		TreeObj.MainFrm.RD3AddEvent("rcache", GetRD3Ident());
		RD3ResendNodes = true;
	}

	void ToggleExpansion(WebEntryPoint w)
	{
		ToggleExpansion(w, false);
	}

	void ToggleExpansion(WebEntryPoint w, boolean UserOperation)
	{
		set_RD(true);

		// The first toggle asks the tree to load the children. Later toggles only show or hide the
		// children already loaded.
		if (!AlreadyExpanded)
		{
			TreeObj.Expand(w, this);
			RD3Change(0);
		} else
		{
			Expanded = !Expanded;
			// Only a toggle made by the user can fire the node click, and only when the tree has
			// ActivateOnExpand set.
			if (UserOperation) if (TreeObj.ActivateOnExpand) TreeObj.FireNodeClick(this, w);
		}
		DOUpdateIcon();
		RD3Change(1);
	}

	void DTTTrace(WebEntryPoint w, int Level, boolean flTraceOn)
	{
		String ext = "";
		if (flTraceOn)
		{
			// For example, a selected node at level 2 traces "L=2 S=1".
			ext = "L=" + Level + (TreeObj.SelectedNode == this ? " S=1" : "");
			w.DTTObj.AddTraceToken("", 10, "Tree.Node", Name + (Selected() ? " (Selected)" : ""), ext);
		}
	}

	// -------------------------------------
	// Document functions
	// -------------------------------------

	public void SetDocument(IDDocument d)
	{
		Doc = d;
		// Marks the document as shown in the UI, then forces a first pull of caption, icon,
		// tooltip and badge.
		d.set_UIBound(true);
		UpdateCount = -1;
		DOUpdateNode(null);
	}

	/**
	 * DOUpdateNode updates node content with "events" from a data object.
	 * 
	 * @return true if the node is already expanded. When the data of its
	 *         children has been changed, the node is also added to
	 *         NodesToRefresh unless one of its parents is already there.
	 */
	public boolean DOUpdateNode(LinkedList NodesToRefresh)
	{
		IDDocument pd = null;
		ATreeNode n = null;

		IDCollection pc = null;

		if (Parent != null) pd = Parent.Doc;
		if (Doc != null)
		{
			// The display values are re-read only when the document's update counter has moved
			// since the last pull.
			if (UpdateCount != Doc.UpdateCount())
			{
				// ColIdx 0 means a root node, whose pc stays null. Otherwise the parent's document
				// must be bound to look up the owning collection.
				if (ColIdx > 0) pc = Parent.Doc.GetCollByIndex(ColIdx);

				// Only the low 16 bits of the form index are passed to the document.
				Name = Doc.GetName(0, pc, ((ATree)TreeObj).Parent.FormIdx & 0xffff, TreeObj.FrIndex);
				Image = Doc.GetIcon(0, pc, ((ATree)TreeObj).Parent.FormIdx & 0xffff, TreeObj.FrIndex);
				Tooltip = Doc.GetTooltip(0, pc, ((ATree)TreeObj).Parent.FormIdx & 0xffff, TreeObj.FrIndex);
				Badge = Doc.GetNamedPropertyValue("BADGE").stringValue();

				set_RD(true);
				// Flags cap, img, tip, sel, bdg and cln for resending. Bit 5, cch, is left
				// untouched.
				RD3Change(2);
				RD3Change(4);
				RD3Change(3);
				RD3Change(6);
				RD3Change(7);
				RD3Change(8);

				UpdateCount = Doc.UpdateCount();
			}

			if (AlreadyExpanded)
			{
				DOMDObj MD = Doc.GetMD();
				int l = 0;
				// Sums the update counters of the visible collections into l, to compare against
				// ChildrenUpdCount.
				for (int i = 1; i <= MD.GetNumColl(); i++)
				{
					IDCollection col = Doc.GetCollByIndex(i);
					if (col.Visible())
					{
						col.set_UIBound(true);
						l += col.UpdateCount();
					}
				}

				if (Nodes != null)
				{
					ListIterator i = Nodes.listIterator();
					while (i.hasNext())
					{
						n = (ATreeNode)i.next();
						if (n.Doc != null) if (n.Doc.Deleted()) // we need to resort the tree
						{
							// A deleted child document forces l to -1, which never equals a
							// non-negative ChildrenUpdCount, so the node is queued for refresh.
							l = -1;
							break;
						}
					}
				} else
				{
					// if the tree was not expanded previously (because there were no items)
					// we need to force redraw to make [-] sign
					for (int i = 1; i <= MD.GetNumColl(); i++)
					{
						IDCollection col = Doc.GetCollByIndex(i);
						if (col.Visible())
						{
							col.set_UIMode(true);
							int c = col.Count();
							col.set_UIMode(false);
							if (c > 0)
							{
								set_RD(true);
								AlreadyExpanded = false;
								RD3Change(0);
								break;
							}
						}
					}
				}

				// A node is queued only if none of its ancestors is already in the list, since
				// refreshing an ancestor covers this subtree.
				if (l != ChildrenUpdCount && NodesToRefresh != null)
				{
					// check for parents to this node in NodesToRefresh
					boolean f = false;
					ListIterator i = NodesToRefresh.listIterator();
					while (i.hasNext())
					{
						n = (ATreeNode)i.next();
						if (IsParent(n))
						{
							f = true;
							break;
						}
					}
					if (!f) NodesToRefresh.add(this);
					return true;
				}
				return true;
			}
		}
		return false;
	}

	public void DOClick()
	{
		if (Doc != null) Doc.OnClick();
	}

	public void DOExpand()
	{
		// Runs only once per load and only for a bound node. Each item in every visible collection
		// becomes a child node, created through the tree with the collection index i as its
		// ColIdx.
		if (Doc != null && !AlreadyExpanded)
		{
			AlreadyExpanded = true;
			Expanded = true;
			Doc.OnExpand();

			DOMDObj MD = Doc.GetMD();

			ChildrenUpdCount = 0;
			for (int i = 1; i <= MD.GetNumColl(); i++)
			{
				IDCollection c = Doc.GetCollByIndex(i);
				if (c.Visible()) {

						// A collection whose parent has not been inserted yet is loaded directly
						// first. A failure is recorded as an exception, and the loop still walks
						// the collection.
						if ( c.Parent() != null )
							if ( !c.Parent().Inserted() ) {
								// Collection should be inserted.
								try {
									c.Parent().LoadCollectionDirect(c, 0, true);
								}
								catch( Exception e ) {
									TreeObj.MainFrm.DTTObj.AddException(((ATree)TreeObj).iGuid, "ATreeNode.DOExpand", "Tree " + TreeObj.Code + ": Can't DO expand node", e);
								}
							}
							
						c.set_UIBound(true);
						c.set_UIMode(true);
						c.MoveFirst();

						ChildrenUpdCount += c.UpdateCount();
						while (!c.IsEof()) {
							IDDocument d = c.GetAt();
							// A child whose document reports that it cannot have children is
							// marked as already expanded, so it renders with the empty icon and
							// never tries to expand.
							ATreeNode n = TreeObj.DOCreateRootNode(d, this, i);
							if (n != null)
								n.AlreadyExpanded = !d.MayHaveChildren();

							c.MoveNext();
						}
	
						c.set_UIMode(false);
					}
			}
			DOUpdateIcon();
			RD3Change(0);
			RD3Change(1);
		}
	}

	/**
	 * True only if n is a strict ancestor. The walk starts from this node's parent, so passing
	 * this node itself returns false.
	 */
	boolean IsParent(ATreeNode n)
	{
		ATreeNode p = this;
		while (p != null)
		{
			p = p.Parent;
			if (p == n) return true;
		}
		return false;
	}

	void DOUpdateIcon()
	{
		if (Doc != null)
		{
			IDCollection pc = null;
			if (ColIdx > 0) pc = Parent.Doc.GetCollByIndex(ColIdx);

			String OldImage = Image;
			// Icon variant 1 is asked for while expanded and 0 while collapsed. The img bit is set
			// only when the name actually changed.
			Image = Doc.GetIcon(Expanded ? 1 : 0, pc, ((ATree)TreeObj).Parent.FormIdx & 0xffff, TreeObj.FrIndex);

			if (!new IDVariant(OldImage).equals(new IDVariant(Image), true))
			{
				RD3Change(4);
				set_RD(true);
			}
		}
	}

	// ---------------------------------------------------
	// Rich Display v3 functions
	// ---------------------------------------------------

	protected String GetRD3Name()
	{
		return "trn";
	}

	public String GetRD3Ident()
	{
		// For example, Key "5", FrIndex 2 and form index 7 give "trn:5:2:7".
		return GetRD3Name() + ":" + Key + ":" + TreeObj.FrIndex + ":" + ((ATree)TreeObj).Parent.FormIdx;
	}

	protected void RD3Change(int idx)
	{
		RD3Change(idx, true);
	}

	protected void RD3Change(int idx, boolean value)
	{
		RD3PropChg.set(idx, value);
		RD3Changed = true;
	}

	public boolean isRD3Changed(int idx)
	{
		return RD3PropChg.get(idx);
	}

	public boolean RD3RenderDifference(XMLNode pnode, boolean fulltree, int Level, boolean flTraceOn)
	{
		DTTTrace(TreeObj.MainFrm, Level, flTraceOn);

		// The children must be resent when the aex bit changed on a loaded node, or when AddNode
		// or RemoveChildren asked for it.
		boolean flchildren = (RD3PropChg.get(0) && AlreadyExpanded) || RD3ResendNodes;
		int i, ni;

		boolean diff = false;
		XMLNode mynode, pn;
		mynode = null;

		// A full render always emits a trn element. Otherwise a chg element is created only if
		// this node or its child list changed. When neither is true, mynode stays null and only
		// the children are visited.
		if (fulltree) mynode = pnode.AddNewElement(GetRD3Name());

		if (mynode == null && (RD3Changed || flchildren)) mynode = pnode.AddNewElement("chg");

		if (mynode != null) mynode.SetAttribute("id", GetRD3Ident());

		diff = RD3Changed;

		// A full render sends every property (skipping defaults), a differential one sends only
		// the flagged ones. Then all nine bits are cleared.
		if (fulltree || RD3Changed)
		{
			for (i = 0; i < RD3PropChg.length(); i++)
				if (RD3PropChg.get(i) || fulltree) SetRD3Property(i, mynode, fulltree);

			RD3Changed = false;
			RD3PropChg.set(0, RD3PropChg.length(), false);
		}

		if (Nodes != null)
		{
			// Children are nested under this node and rendered in full when the list is being
			// resent. Otherwise their own chg elements attach to the same parent as this node.
			pn = fulltree || flchildren ? mynode : pnode;
			for (ni = 0; ni < Nodes.size(); ni++)
			{
				ATreeNode n = (ATreeNode)Nodes.get(ni);
				diff |= n.RD3RenderDifference(pn, fulltree || flchildren, Level + 1, flTraceOn);
			}
		}

		RD3ResendNodes = false;
		return diff;
	}

	public void SetRD3Property(int idx, XMLNode t, boolean nodef)
	{
		switch (idx)
		{
		case 0: // aex
			// nodef is true on full renders, where a property left at its default is omitted. In
			// differential renders every flagged property is written, defaults included.
			if (!AlreadyExpanded && nodef) break; // don't show if it's default value
			t.SetAttribute("aex", AlreadyExpanded ? "1" : "0");
			break;
		case 1: // exp
			if (!Expanded && nodef) break; // don't show if it's default value
			t.SetAttribute("exp", Expanded ? "1" : "0");
			break;
		case 2: // cap (Caption)
			if (Name.equals("") && nodef) break; // don't show if it's default
													// value
			t.SetAttribute("cap", Name);
			break;
		case 3: // tip (Tooltip)
			if (Tooltip.equals("") && nodef) break; // don't show if it's
													// default value
			t.SetAttribute("tip", Tooltip);
			break;
		case 4: // img (Image)
			if (Image.equals("") && nodef) break; // don't show if it's default
													// value
			t.SetAttribute("img", Image);
			break;
		case 5: // cch (CanBeChecked)
			if (CanBeChecked && nodef) break; // don't show if it's default
												// value
			t.SetAttribute("cch", CanBeChecked ? "1" : "0");
			break;
		case 6: // sel (Selected)
			if (!Selected() && nodef) break;
			t.SetAttribute("sel", Selected() ? "1" : "0");
			break;
		case 7: // bdg (BADGE)
			if (Badge.equals("") && nodef) break;
			t.SetAttribute("bdg", Badge);
			break;
		case 8: // cln
			// cln is sent on full renders only when non-empty. On differential renders it is
			// always sent, with null written as an empty string.
			if (ClassName != null && ClassName.length() != 0 || !nodef) t.SetAttribute("cln", ClassName == null ? "" : ClassName);
			break;
		}
	}
}
