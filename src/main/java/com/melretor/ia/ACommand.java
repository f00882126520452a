/*
 * Models one node of a tree of commands that can be built into a Swing menu bar, a toolbar or a
 * bar of fixed-size buttons. Each node keeps enabled, visible and checked state per form index.
 * The state lives in one slot unless set_AllowPWA(true) allocates one slot per form. Setters mark
 * the node dirty, the Realize methods create the Swing components, and UpdateCommand later copies
 * the state onto whichever components exist, descending through the children. Call SetNumCommands
 * before AddCommand, and set_AllowPWA before InitStatus.
 */
package com.melretor.ia;

import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public final class ACommand {
 	/**
 	 * Owning form index; 0 means every form, while a nonzero value hides the command on other
 	 * forms when per-form state is off.
 	 */
 	public int IdxForm;				// indice form che definisce status
 	public boolean RoleEnabled = true;
 	public boolean RoleVisible = true;
 	public String Caption = "";
 	public String ToolTip = "";
	public ACommand Parent;		 	// (RW) command che contiene
 	public int Index;
 	public int Level;		 		// nivello indentazione (0- inizio menu,1 -menu1, 2-menu2)
 	public int FKNum = 0;			// Shortcut F1, F2..F10, SF1..SF10
 	public boolean IsMenu;
 	public boolean IsToolbar;
 	public boolean ShowNames;
 	public boolean RequireConfirmation = false;	// RW
 	public boolean Popup = false;	// RW
 	public String ToolName = "";	// RW
 	public String Image;			// RW
 	public int Width;
 	public int AccelKey;			// RW
 	
 	/**
 	 * When false, every state array has one slot and any form index reads or writes slot 0; when
 	 * true, the index is used directly as the slot.
 	 */
 	boolean iAllowPWA = false;
	boolean[] iEnabled = new boolean[1];
 	boolean[] iVisible = new boolean[1];	
	boolean[] iChecked = new boolean[1];	
 	/**
 	 * RoleEnabled false disables the command on every form, whatever the stored slot holds.
 	 */
 	public boolean bEnabled(int i) {
 		if(!RoleEnabled) return false;
 		return iEnabled[iAllowPWA ? i : 0];
 	}
 	public void set_bEnabled(int i, boolean b) {
 		iEnabled[iAllowPWA ? i : 0] = b;
 		needRefresh = true;
 	}
 	/**
 	 * Without per-form state, a command bound to a form is hidden elsewhere: with IdxForm 3,
 	 * bVisible(2) is false and bVisible(3) returns slot 0.
 	 */
 	public boolean bVisible(int i) {
 		if(!RoleVisible) return false;
 		if(iAllowPWA) {
 			return iVisible[i];
 		}
 		else {
 			if(IdxForm != i && IdxForm > 0) {
 				return false;
 			}
 			else {
 				return iVisible[0];
 			}
 		}
 	}
 	public void set_bVisible(int i, boolean b) {
 		iVisible[iAllowPWA ? i : 0] = b;
 		needRefresh = true;
 	}
 	public boolean bChecked(int i) {
 		return iChecked[iAllowPWA ? i : 0];
 	}
 	public void set_bChecked(int i, boolean b) {
 		iChecked[iAllowPWA ? i : 0] = b;
 		needRefresh = true;
 	}
 	/**
 	 * Replaces the arrays with new all-false ones sized Glb.MAX_FORMS + 1, discarding earlier
 	 * state, so it must precede InitStatus and the setters; false leaves the arrays untouched.
 	 */
 	public void set_AllowPWA(boolean b) {
 		iAllowPWA = b;
 		if(iAllowPWA) {
 			iEnabled = new boolean[Glb.MAX_FORMS + 1];
 			iVisible = new boolean[Glb.MAX_FORMS + 1];
 			iChecked = new boolean[Glb.MAX_FORMS + 1];
 		}
 	}
 	/**
 	 * Enabled only if this node and every ancestor are enabled for the form, so a disabled submenu
 	 * disables all commands beneath it.
 	 */
 	public boolean IsEnabled(int FormIdx) {
 		if(Parent != null) {
 			return (bEnabled(FormIdx) && Parent.IsEnabled(FormIdx));
 		}
 		else {
 			return bEnabled(FormIdx);
 		}
 	}
    /**
     * A command with IdxForm 0 gets the same values in every slot; one bound to a form sets only
     * that form's slot, or slot 0 without per-form state.
     */
    public void InitStatus(boolean bEnabled, boolean bVisible, boolean bChecked) { 
    	if(IdxForm == 0) {
    		for(int i=0;i < iEnabled.length; i++) {
    			iEnabled[i] = bEnabled;
    			iVisible[i] = bVisible;
    			iChecked[i] = bChecked;
    		}
    	}
    	else {
     		if(iAllowPWA) {
    			iVisible[IdxForm] = bVisible;
    			iEnabled[IdxForm] = bEnabled;
    			iChecked[IdxForm] = bChecked;
    		}
    		else {
    			iVisible[0] = bVisible;
    			iEnabled[0] = bEnabled;
    			iChecked[0] = bChecked;
    		}
    	}
    }
    public ACommand Commands(int i) {
    	return iCommands[i];
    }
      public void set_Commands(int i, ACommand b) {
    	iCommands[i] = b;
    }
 	public void AddCommand(ACommand b)  {
 		// Throws if more commands are added than SetNumCommands allowed, including when it was
 		// given 0.
 		iCommands[CmdIter++] = b;
 	}
 	public int MaxCommands() {
 		return iCommands.length - 1;
 	}
 	/**
 	 * Replaces the child array and resets the fill position, so children added before this call
 	 * are dropped.
 	 */
 	public void SetNumCommands(int Num) {
 		if( Num > 0 ) {
 			iCommands = new ACommand[Num];
 		} else {
			iCommands = new ACommand[0];
		}
 		CmdIter = 0;
 	}
 	
 	/**
 	 * Child commands in add order; CmdIter is the next slot AddCommand fills.
 	 */
 	ACommand[] iCommands = new ACommand[0];
 	int CmdIter = 0;
 	JMenu menu = null;
 	JMenuItem menuItem = null;
 	ImageIcon ImageObj = null;
 	/**
 	 * Set by every state setter and cleared by UpdateCommand, so Swing components are rewritten
 	 * only after a change.
 	 */
 	boolean needRefresh = true;
 	JToolBar toolBar = null;
 	JButton toolBut = null;
	
 	/**
 	 * A node with children becomes a JMenu placed on the menu bar when pBar is given, otherwise
 	 * inside the parent menu; only children marked IsMenu or Popup are built under it. A leaf
 	 * becomes a JMenuItem, or a separator when its caption is empty.
 	 */
 	void RealizeMenu(JMenuBar pBar, JMenu parent, WebEntryPoint w) {
 		if(IsMenu && Image != null && Image.length() > 0 ) {
 			ImageObj = w.LoadImage("images/" + Image);
 		}
 		if(iCommands.length > 0) {
 			if (IsMenu) {
 				menu = new JMenu(Caption);
 				if(AccelKey != 0) 	menu.setMnemonic(AccelKey);
 				if (pBar !=null) {
 					pBar.add(menu);
 				}
 				else {
 					parent.add(menu);
 				}
 			}
 			for(int i=0;i < iCommands.length; i++) {
 				if (iCommands[i].IsMenu || iCommands[i].Popup) {
 					iCommands[i].RealizeMenu(null,menu,w);
 				}
 			}
 		}
 		else {
 			if( Caption == null || (Caption.length() == 0 && parent != null )) { 	// Line
 				parent.addSeparator();
 				return;
 			}
 			menuItem = new JMenuItem(Caption,ImageObj);
 			if(parent != null && IsMenu) parent.add(menuItem);
			menuItem.addActionListener(w);
   			if(AccelKey != 0) menuItem.setMnemonic(AccelKey);
 		}
 	}
 	/**
 	 * Builds a fixed toolbar, vertical when the toolbar sits East or West, holding only children
 	 * marked IsToolbar.
 	 */
 	void RealizeToolBar(JPanel pBar, WebEntryPoint w) {
 		toolBar = new JToolBar();
 		toolBar.setFloatable(false);
 		toolBar.setRollover(true);
 		if(w.TBPosition.equals("East") || w.TBPosition.equals("West") ) {
 			toolBar.setOrientation(SwingConstants.VERTICAL );
 		}
		pBar.add(toolBar);
 		for(int i=0;i < iCommands.length; i++) {
 			if(iCommands[i].IsToolbar) {
 				iCommands[i].RealizeToolBut(toolBar,w, false);
 			}
 		}
		toolBar.revalidate();
 	}
 	/**
 	 * Unlike RealizeToolBar, every child becomes a button, including non-toolbar ones.
 	 */
 	void RealizeButtonBar(JPanel pBar, WebEntryPoint w) {
 		for(int i=0;i < iCommands.length; i++) {
				iCommands[i].RealizeToolBut(pBar, w, true);
 		}
 	}
 	/**
 	 * An empty caption yields a spacer: a disabled borderless button on vertical toolbars and
 	 * button bars, otherwise a toolbar separator.
 	 */
 	void RealizeToolBut(JComponent pBar, WebEntryPoint w, boolean flBar) {
 		if(Caption ==null || Caption.length() == 0) {
 			if(w.TBPosition.equals("East") || w.TBPosition.equals("West") || flBar ) {
					JButton z = new JButton();
					z.setEnabled(false);
					z.setBorder(null);
					pBar.add(z);
 			}
 			else {
 				((JToolBar)pBar).addSeparator();
 			}
 			return;
 		}
 		// Reuses the icon RealizeMenu may already have loaded.
 		if(ImageObj == null && Image != null && Image.length() > 0 ) {
 			ImageObj = w.LoadImage("images/" + Image);
 		}
 		// Button bars show caption and icon; toolbars show the icon alone unless ShowNames is set
 		// or there is no image, then ToolName with the icon.
 		if(flBar) {
 			toolBut = new JButton(Caption,ImageObj);
 		}
 		else if(!ShowNames && ImageObj != null ) {
 			toolBut = new JButton(ImageObj);
 		}
 		else {
 			toolBut = new JButton(ToolName,ImageObj);
 		}
        if(ToolTip.length() > 0) toolBut.setToolTipText(ToolTip);
        toolBut.setFont(w.StdFont);
        // Button-bar buttons are pinned to Width by the preferred height plus 6, e.g. a preferred
        // height of 22 gives 30, with 1 and 3 pixel padding.
        if(flBar) {
        	Dimension d = toolBut.getPreferredSize();
        	d.width = Width;
        	d.height+=6;
        	toolBut.setBorder(
					      new CompoundBorder(
					          new EmptyBorder(1,3,1,3),
					          toolBut.getBorder()));
        	toolBut.setMinimumSize(d);
        	toolBut.setMaximumSize(d);
        	toolBut.setPreferredSize(d);
        }
        pBar.add(toolBut);
        toolBut.addActionListener(w);
        
 	}
 	/**
 	 * Only components already realized are touched, and children are always visited even when this
 	 * node was not dirty.
 	 */
 	void UpdateCommand(int FormIndex) {
 		if(needRefresh) {
 			if(menu != null) {
 				menu.setEnabled(bEnabled(FormIndex));
 				menu.setVisible(bVisible(FormIndex));
 			}
 			if(menuItem != null) {
 				menuItem.setEnabled(bEnabled(FormIndex));
 				menuItem.setVisible(bVisible(FormIndex));
 			}
 			if(toolBar != null) {
 				toolBar.setEnabled(bEnabled(FormIndex));
 				toolBar.setVisible(bVisible(FormIndex));
 			}
 			if(toolBut != null) {
 				// A disabled button is hidden rather than greyed out.
 				toolBut.setVisible(bVisible(FormIndex) && bEnabled(FormIndex));
 			}
 		}
 		// Cleared unconditionally, so a call for a different FormIndex rewrites nothing until a
 		// setter runs again.
 		needRefresh = false;
		for(int i=0;i < iCommands.length; i++) {
			iCommands[i].UpdateCommand(FormIndex);
		}
 	}
}
