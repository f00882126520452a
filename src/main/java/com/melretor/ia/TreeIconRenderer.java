package com.melretor.ia;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Cell renderer of ATree: each ATreeNode shows its own image and tooltip; nodes without an image
 * keep the default folder and leaf icons. The text is the node's name (ATreeNode.toString()).
 */
public final class TreeIconRenderer extends DefaultTreeCellRenderer
	{
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// The super call sets the text, the selection colours and the default folder or leaf icon;
		// the node's own image then replaces that icon.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		String tip = null;
		if (value instanceof ATreeNode)
		{
			ATreeNode n = (ATreeNode)value;
			if (n.ObjImage != null) setIcon(n.ObjImage);
			if (n.Tooltip != null && n.Tooltip.length() > 0) tip = n.Tooltip;
		}
		// The renderer is shared by all rows, so the tooltip is always reset
		setToolTipText(tip);
		return this;
	}
	}
