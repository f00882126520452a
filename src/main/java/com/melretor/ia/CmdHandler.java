/*
 * Keeps the application's command sets and commands, both indexed from 1, and reads and writes
 * their per-form enabled, visible and checked state against LastActiveForm. The setters mark the
 * function-key bar dirty, and UpdateCommands then rebuilds which command owns each of the 48 F-key
 * slots and repaints the twelve buttons for the bank chosen by the held modifier keys. Command
 * clicks found by CmdClick(Object), FKClick and popup items all end in CmdClick(int), which routes
 * to the main frame or the active form. It also keeps a numbered list of open windows in one
 * command set's menu.
 */
package com.melretor.ia;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class CmdHandler implements ActionListener {

	/**
	 * Number of buttons in one F-key bank; FKeys holds four banks of this size.
	 */
	public static int FKMaxNum = 12;
	public ACommand[] CmdSets;
	public ACommand[] CmdLin;
	/**
	 * Slot n holds the command whose FKNum is n, so FKNum values run from 1 to 48 and slot 0 is
	 * unused; bank b takes slots b*12+1 to b*12+12.
	 */
	ACommand[] FKeys = new ACommand[FKMaxNum*4+1];
	public WebEntryPoint MainFrm;
	/**
	 * Form whose state the getters and setters use; only UpdateCommands changes it.
	 */
	private int LastActiveForm = 0;
	JButton[] FKButtons;
	public JInternalFrame[] WinList = null;
	
	/**
	 * Maps mask bits in PanelStateChanged to command indices: slot i (1 to 31) follows bit
	 * 1<<(i-1), and -1 means no command.
	 */
	public int[] Commands = new int[32];
	public int CommandSet = -1;
	/**
	 * Command set whose menu receives the window list, or -1 for none.
	 */
	public int WindowList = -1;

	/**
	 * Bank selector: bit 1 while Shift is held and bit 2 for the other key, giving banks 0 to 3.
	 */
	int LastFKOffset = 0;
	boolean bRefreshFK = true;

	public CmdHandler(WebEntryPoint p)
	{
		MainFrm = p;
		// Each array gets one extra slot because indexes start at 1; with a limit of 0 the array
		// stays null.
		if (Glb.MAX_COMMAND_SETS>0) CmdSets =  new ACommand[Glb.MAX_COMMAND_SETS+1];
		if (Glb.MAX_COMMANDS>0) CmdLin =  new ACommand[Glb.MAX_COMMANDS+1];

		for (int i=1; i<32;i++) Commands[i]=-1;
	}
		
	public void set_CmdEnabled(int CmdIdx, boolean bEnabled)
	{
		// Writes only when the value differs, and flags the F-key bar because captions and
		// enabling there depend on this state.
		if (CmdLin[CmdIdx].bEnabled(LastActiveForm)!=bEnabled)
			CmdLin[CmdIdx].set_bEnabled(LastActiveForm, bEnabled);
		bRefreshFK = true;
	}

	public void set_CmdChecked(int CmdIdx, boolean bChecked)
	{
		// F-keys do not show checked state, so unlike the other setters this does not flag a
		// refresh.
		if (CmdLin[CmdIdx].bChecked(LastActiveForm)!=bChecked)
			CmdLin[CmdIdx].set_bChecked(LastActiveForm, bChecked);
	}

	public void set_CmdVisible(int CmdIdx, boolean bVisible)
	{
		if (CmdLin[CmdIdx].bVisible(LastActiveForm)!=bVisible)
			CmdLin[CmdIdx].set_bVisible(LastActiveForm, bVisible);
		bRefreshFK = true;
	}

	public void set_CmdSetEnabled(int CmdSetIdx, boolean bEnabled)
	{
		if (CmdSets[CmdSetIdx].bEnabled(LastActiveForm)!=bEnabled)
			CmdSets[CmdSetIdx].set_bEnabled(LastActiveForm, bEnabled);
		bRefreshFK = true;
	}

	public void set_CmdSetVisible(int CmdSetIdx, boolean bVisible)
	{
		if (CmdSets[CmdSetIdx].bVisible(LastActiveForm)!=bVisible)
			CmdSets[CmdSetIdx].set_bVisible(LastActiveForm, bVisible);
		bRefreshFK = true;
	}
	
	public void set_CmdWidth(int CmdIdx, int Width)
	{
		CmdLin[CmdIdx].Width = Width;
		
	}

	public boolean CmdEnabled(int CmdIdx)
	{
		return CmdLin[CmdIdx].bEnabled(LastActiveForm);
	}

	public boolean CmdChecked(int CmdIdx)
	{
		return CmdLin[CmdIdx].bChecked(LastActiveForm);
	}

	public boolean CmdVisible(int CmdIdx)
	{
		return CmdLin[CmdIdx].bVisible(LastActiveForm);
	}

	public boolean CmdSetEnabled(int CmdSetIdx)
	{
		return CmdSets[CmdSetIdx].bEnabled(LastActiveForm);
	}
	
	public boolean CmdSetVisible(int CmdSetIdx)
	{
		return CmdSets[CmdSetIdx].bVisible(LastActiveForm);
	}

	public void CmdClick(int CmdIdx)
	{
		// Declining the confirmation drops the click before any dispatch.
		if (CmdLin[CmdIdx].RequireConfirmation)
			if (JOptionPane.showConfirmDialog(MainFrm, CmdLin[CmdIdx].Caption+": Confermi?", 
				CmdLin[CmdIdx].Caption, 
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			return;

		// Commands whose parent set has form index 0 go to the main frame; the rest go to the
		// active form and are dropped when there is none.
		if (CmdLin[CmdIdx].Parent.IdxForm == 0)
			MainFrm.CmdClickCB(CmdIdx);
		else if (MainFrm.ActiveForm() != null)
			MainFrm.ActiveForm().CmdClickCB(CmdIdx);
	}

	public void CmdSetApplyRole(int CmdSetIdx, boolean Enabled, boolean Visible)
	{
		// Role flags are single fields, not kept per form like bEnabled and bVisible.
		CmdSets[CmdSetIdx].RoleEnabled = Enabled;
		CmdSets[CmdSetIdx].RoleVisible = Visible;
		bRefreshFK = true;
	}

	public void CommandApplyRole(int CommandIdx, boolean Enabled, boolean Visible)
	{
		CmdLin[CommandIdx].RoleEnabled = Enabled;
		CmdLin[CommandIdx].RoleVisible = Visible;
		bRefreshFK = true;
	}

	public boolean IsToolBarPresent()
	{
		for (int i = 1; i < CmdSets.length; i++)
			if (CmdSets[i].IsToolbar) return true;
		return false;
	}

	public boolean IsMenuPresent()
	{
		for (int i = 1; i < CmdSets.length; i++)
			if (CmdSets[i].IsMenu) return true;
		return false;
	}

	public boolean IsFKPresent()
	{
		return true;
	}
	
	public void RealizeMenu(JMenuBar parent, WebEntryPoint w)
	{
		// Sets are realized from the highest index down to 1; slot 0 is skipped.
		for (int i = CmdSets.length - 1; i > 0 ; i--)
			CmdSets[i].RealizeMenu(parent, null, w);
	}

	public void RealizeButtonBar(int CmdSetIdx, OButBar pBar)
	{
		CmdSets[CmdSetIdx].RealizeButtonBar(pBar.Bar,MainFrm);
	}

	public void RealizeToolBar(JPanel parent, WebEntryPoint w)
	{
		parent.setBorder(BorderFactory.createLoweredBevelBorder());
		for (int i = CmdSets.length - 1; i > 0 ; i--)
			if (CmdSets[i].IsToolbar)
				CmdSets[i].RealizeToolBar(parent, w);
	}

	public void RealizeFK(JPanel parent, WebEntryPoint w)
	{
		parent.setLayout(new GridLayout(1,3,7,1));
		parent.setBorder(new CompoundBorder(BorderFactory.createLoweredBevelBorder(), 
			new EmptyBorder(3,3,1,3)));
		JButton fkb;
		// Button j+i*4 is labelled F(j+i*4+1), so group i=1, position j=2 is button 6, labelled
		// F7.
		FKButtons = new JButton[12];
		for (int i=0; i<3;i++)
		{
			JPanel fk = new JPanel();
			fk.setLayout(new GridLayout(1,4,3,1));
			for (int j=0; j<4; j++)
			{
	 			GridBagLayout gridbag = new GridBagLayout();
				GridBagConstraints c = new GridBagConstraints();
				c.weightx=1;
				c.weighty=1;
				c.gridwidth=GridBagConstraints.REMAINDER;
				c.fill=GridBagConstraints.BOTH;

				JPanel b = new JPanel();
				b.setLayout(gridbag);
				fkb = new JButton(" ");
				fkb.setFont(w.StdFont);
				FKButtons[j+(i*4)]=fkb;
				Dimension d = fkb.getPreferredSize();
				// Keeps the natural width but fixes the height at 26 pixels so all buttons match.
				fkb.setPreferredSize(new Dimension(d.width,26));
				JLabel fkn = new JLabel("F"+((j+i*4)+1),SwingConstants.CENTER);
				fkn.setForeground(Color.blue);
				fkn.setFont(w.StdFont);
				gridbag.setConstraints(fkn, c);
				gridbag.setConstraints(fkb, c);
				if (w.ShowFKNum)
					b.add(fkn);
				b.add(fkb);
				fk.add(b);
				fkb.addActionListener(w);
			}
			parent.add(fk);
		}
	}

	public void UpdateCommands(int FormIndex)
	{
		// A form switch forces every set to refresh and the F-keys to be rebuilt, because per-form
		// state differs.
		boolean forceRefresh = FormIndex != LastActiveForm;
		LastActiveForm = FormIndex;
		for (int i = CmdSets.length - 1; i > 0 ; i--)
		{
			CmdSets[i].needRefresh |= forceRefresh;
			CmdSets[i].UpdateCommand(FormIndex);
		}
		if (bRefreshFK || forceRefresh)
		{
			UpdateFK(FormIndex);
			UpdateFKStatus(LastFKOffset*FKMaxNum);
		}
		bRefreshFK = false;
	}

	public boolean CmdClick(Object o)
	{
		int i;
		// Menu items and toolbar buttons are matched first; FKButtons is set only by RealizeFK, so
		// that must have run before this reaches the F-key loop.
		for (i = 1; i < CmdLin.length; i++)
			if (CmdLin[i].menuItem == o || CmdLin[i].toolBut == o)
			{
				CmdClick(i);
				return true;
			}

		for (i = 0; i < FKButtons.length; i++)
			if (o == FKButtons[i])
			{
				// Button i in bank b maps to slot i+b*12+1, so with Shift held (b=1) the third
				// button reads slot 15.
				i = FKeys[i+LastFKOffset*FKMaxNum+1].Index;
				CmdClick(i);
				return true;
			}
		return false;
	}

	public void PanelStateChanged(IDPanel SrcObj, int NewVisibleState, int NewEnabledState)
	{
		int k=1;
		// Slot i tests bit k: i=1 tests 1 and i=3 tests 4, so a visible mask of 5 shows the
		// commands in slots 1 and 3 and hides the other mapped ones.
		for (int i = 1; i < 32; i++)
		{
			if(Commands[i] > -1)
			{
				set_CmdVisible(Commands[i], (NewVisibleState & k) != 0 );
				set_CmdEnabled(Commands[i], (NewEnabledState  & k) != 0 );
			}
			k<<=1;
		}
		if(CommandSet> -1)
			set_CmdSetVisible(CommandSet,true);
		UpdateCommands(LastActiveForm);
	}

	private void UpdateFK(int FormIdx)
	{
		int i;
		// Clears every slot first so that commands which became hidden release their key.
		for (i=1; i<FKeys.length; i++) FKeys[i]=null;
		for (i= 1; i<CmdSets.length;i++)
			if (CmdSets[i].bVisible(FormIdx)) for (int j = 0; j <= CmdSets[i].MaxCommands(); j++)
			{
				ACommand Cmd = CmdSets[i].Commands(j);
				// When several visible commands claim one key, the first enabled one gets it; if
				// none is enabled, the first one found keeps it.
				if (Cmd.bVisible(FormIdx) && Cmd.FKNum>0)
				if (FKeys[Cmd.FKNum] == null) FKeys[Cmd.FKNum] = Cmd;
				else if (Cmd.IsEnabled(FormIdx) && !FKeys[Cmd.FKNum].IsEnabled(FormIdx)) FKeys[Cmd.FKNum]=Cmd;
			}
	}

	private void UpdateFKStatus(int Offset)
	{
		ACommand Cmd;
		for (int i=0; i<FKMaxNum; i++)
		{
			Cmd=FKeys[i+Offset+1];
			if (Cmd==null)
			{
				FKButtons[i].setEnabled(false);
				FKButtons[i].setText(" ");
				FKButtons[i].setToolTipText(null);
			}
			else
			{
				FKButtons[i].setEnabled(Cmd.IsEnabled(LastActiveForm));
				FKButtons[i].setText(Cmd.Caption);
				FKButtons[i].setToolTipText(Cmd.ToolTip);
			}
		}
	}
	
	void ChangeFKOffset(int KeyCode, boolean Set)
	{
		// Shift toggles bit 1 and any other key code toggles bit 2; only the buttons are
		// repainted, and FKeys is not rebuilt.
		int no = KeyCode==KeyEvent.VK_SHIFT?1:2;
		if (Set) LastFKOffset |= no;
		else LastFKOffset &= ~no;
		UpdateFKStatus(LastFKOffset*FKMaxNum);
	}

	boolean FKClick(int i)
	{
		// i is the zero-based button in the current bank; returns false when that slot is empty.
		if (FKeys[i+LastFKOffset*FKMaxNum+1] !=null)
		{
			i = FKeys[i+LastFKOffset*FKMaxNum+1].Index;
			CmdClick(i);
			return true;
		}
		else return false;
	}

	void UpdateWinList(JInternalFrame[] l)
	{
		if (WindowList == -1) return;
		// Items past the set's own MaxCommands()+1 entries are earlier window entries, removed
		// before the list is rebuilt.
		while (CmdSets[WindowList].menu.getItemCount() > CmdSets[WindowList].MaxCommands()+1)
			CmdSets[WindowList].menu.remove(CmdSets[WindowList].MaxCommands()+1);
		if (l.length>0 && CmdSets[WindowList].menu.getItemCount()>0)
			CmdSets[WindowList].menu.addSeparator();
		for (int i=0; i<l.length;i++)
		{
			// The caption starts with the 1-based position and a space; actionPerformed parses it
			// back, so "3 Title" selects WinList[2].
			JMenuItem wl = new JMenuItem(""+(i+1)+" "+l[i].getTitle(),KeyEvent.VK_1+i);
			wl.addActionListener(this);
			CmdSets[WindowList].menu.add(wl);
		}
		WinList = l;
	}

	public void actionPerformed(ActionEvent e) {
		JMenuItem j = (JMenuItem) e.getSource();
		String t = j.getText();
		int idx = Integer.parseInt(t.substring(0,t.indexOf(' ')));
		WinList[idx-1].moveToFront();
		((WebForm)WinList[idx-1]).PutFocusInto();
	}

	/** Display of popup menu */
	public void ShowPopupMenu(Component c, int x, int y) {
		int k = 0;
		
		// The separator is deferred to the next added item, so it appears only between sets that
		// both contribute items.
		boolean bNeedSep = false;
		JPopupMenu popup = new JPopupMenu();
		for (int i = 1; i < CmdSets.length; i++)
		{
			if (CmdSets[i].bVisible(LastActiveForm))
			{
				int l=0;
				for (int j = 0; j <= CmdSets[i].MaxCommands(); j++)	
					if (CmdSets[i].Commands(j).Popup &&
							CmdSets[i].Commands(j).bVisible(LastActiveForm) &&
							CmdSets[i].Commands(j).IsEnabled(LastActiveForm))
					{
						if (bNeedSep)
						{
							popup.addSeparator();
							bNeedSep = false;
						}
						l++;k++;
						// Copied into a final local so the anonymous listener dispatches this
						// command's index.
						final int cmdIdx = CmdSets[i].Commands(j).Index;
						// Text and icon come from the command's menu item, which must already
						// exist.
						JMenuItem pi = new JMenuItem(CmdSets[i].Commands(j).menuItem.getText(),
							CmdSets[i].Commands(j).menuItem.getIcon());
						pi.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) { CmdClick(cmdIdx); }
						});
						popup.add(pi);
					}	
				if (l>0) bNeedSep = true;
			}
		}
		if (k>0) popup.show(c,x,y);
	}

	public void ShowPopup(int CmdSet, String ObjID)
	{
		ShowPopup(CmdSet, ObjID, -1,1);
	}

	public void ShowPopup(int CmdSet, String ObjID, int FormIdx)
	{
		ShowPopup(CmdSet, ObjID, FormIdx,1);
	}

	public void ShowPopup(int CmdSet, String ObjID, int FormIdx, int Direction)
	{
	}

}
