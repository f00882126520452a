/*
 * Keeps two tables of ACommand objects: CmdSets for top-level command sets and CmdLin for every
 * command or submenu entry beneath them. Every scan starts at slot 1 and skips null slots, because
 * entries are appended, copied per form instance or nulled when a form closes. Client input
 * arrives through UserEvent, ProcessRequest and ProcessCaptionRequest. It is checked against
 * per-form visibility and enablement and normally ends in CmdClick, which fires the global event,
 * then the command-set event, then the owner's CmdClickCB, stopping when Cancel is set. Output is
 * either HTML written through MainFrm or differential XML from RD3RenderDifferences; ResetRD
 * clears redraw flags and records the active form so later passes can detect a form switch.
 */
package com.melretor.is;

import com.melretor.IDArray;
import com.melretor.IDVariant;
import com.melretor.XMLNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Being Serializable, default serialization carries the command tables and the MainFrm reference
 * along with this handler.
 */
public class CmdHandler implements Serializable {

	/**
	 * Holds top-level command sets by set number. AppendCmdSet and OpenMultipleFormCS replace this
	 * array with a larger one, so callers must not keep a reference to it across those calls.
	 */
	public ACommand[] CmdSets = new ACommand[0];
	/**
	 * Holds every command by its ACommand.Index. CmdClick, ExecCmdCode and the 'M' branch of
	 * UserEvent look commands up here; it is also replaced when it grows.
	 */
	public ACommand[] CmdLin = new ACommand[0];
	public com.melretor.is.WebEntryPoint MainFrm;

	/**
	 * Active form index captured by the last ResetRD. RenderMenuDifference and IsTBRD compare it
	 * with the current active form to detect a switch.
	 */
	int LastRDActiveForm = 0;

	boolean iSuppressMenu = false;

	/**
	 * Requests a full redraw of the command area. set_SuppressMenu raises it and ResetRD clears
	 * it.
	 */
	public boolean RDAll = false;

	public boolean SuppressMenu() {
		return iSuppressMenu;
	}

	/**
	 * Acts only on a real change. Hiding the menu widens the client area by MenuW and showing it
	 * narrows it by the same amount; with ScreenW 1000 and MenuW 200, suppressing requests 1200.
	 * RD3Change(0) makes SetRD3Property send the "sup" attribute on the next differential pass.
	 */
	public void set_SuppressMenu(boolean suppressed) {
		if (iSuppressMenu != suppressed) {
			iSuppressMenu = suppressed;
			if (suppressed) {
				MainFrm.ResizeClient(MainFrm.ScreenW() + MainFrm.MenuW, MainFrm.ScreenH(), true);
			} else {
				MainFrm.ResizeClient(MainFrm.ScreenW() - MainFrm.MenuW, MainFrm.ScreenH(), true);
			}
			RDAll = true;
			RD3Change(0);
			if (MainFrm != null)
				MainFrm.RDHeader = true;
		}
	}

	/**
	 * Each table gets MAX+1 slots so that indices 1..MAX are usable and slot 0 stays empty;
	 * MAX_COMMANDS 50 gives 51 slots. A non-positive limit leaves the table zero-length until
	 * something is appended.
	 */
	public CmdHandler(WebEntryPoint entryPoint) {
		MainFrm = entryPoint;
		if (entryPoint.ParamsObj().MAX_COMMAND_SETS > 0) {
			CmdSets = new ACommand[entryPoint.ParamsObj().MAX_COMMAND_SETS + 1];
		}
		if (entryPoint.ParamsObj().MAX_COMMANDS > 0) {
			CmdLin = new ACommand[entryPoint.ParamsObj().MAX_COMMANDS + 1];
		}
	}

	public void AppendTo(CmdHandler Dst) {

	}

	/**
	 * Runs after a render pass. It clears the RD flag on every live command and set, then records
	 * the active form for the next difference pass.
	 */
	public void ResetRD() {
		RDAll = false;
		int i;
		for (i = 1; i < CmdLin.length; i++) {
			if (CmdLin[i] != null) {
				CmdLin[i].set_RD(false);
			}
		}
		for (i = 1; i < CmdSets.length; i++) {
			if (CmdSets[i] != null) {
				CmdSets[i].set_RD(false);
			}
		}
		LastRDActiveForm = MainFrm.ActiveFormIdx();
	}

	/**
	 * Enabled, checked and visible state are stored per form. The setters and getters below pass
	 * ActiveFormIdx, so the same command can differ between forms.
	 */
	public void set_CmdEnabled(int CmdIdx, boolean bEnabled) {
		CmdLin[CmdIdx].set_bEnabled(MainFrm.ActiveFormIdx(), bEnabled);
	}

	public void set_CmdChecked(int CmdIdx, boolean bChecked) {
		CmdLin[CmdIdx].set_bChecked(MainFrm.ActiveFormIdx(), bChecked);
	}

	public void set_CmdVisible(int CmdIdx, boolean bVisible) {
		CmdLin[CmdIdx].set_bVisible(MainFrm.ActiveFormIdx(), bVisible);
	}

	/**
	 * Only entries with children can expand. The event always goes to MainFrm, and a handler
	 * vetoes the change by making Cancel true. AutoCollapse must run before Expanded flips,
	 * because it only acts while the entry is still collapsed, which is how it recognises an
	 * expansion.
	 */
	public void set_CmdExpanded(int CmdIdx, boolean bExpanded) {
		if (CmdLin[CmdIdx].uCommands() > 0) {
			if (CmdLin[CmdIdx].Expanded != bExpanded) {
				IDVariant Cancel = new IDVariant();
				MainFrm.OnCmdSetChangeExpand(CmdLin[CmdIdx], new IDVariant(bExpanded), Cancel);
				if (Cancel.isFalse()) {
					AutoCollapse(CmdLin[CmdIdx]);
					CmdLin[CmdIdx].Expanded = bExpanded;
					CmdLin[CmdIdx].set_RD(true);
					CmdLin[CmdIdx].RD3Change(4);
				}
			}
		}
	}

	/**
	 * Delegates to the ACommand setter. SetCmdCaption, further down, writes the field directly and
	 * raises its own redraw flags.
	 */
	public void set_CmdCaption(int CmdIdx, String bCaption) {
		CmdLin[CmdIdx].set_bCaption(bCaption);
	}

	public void set_CmdToolTip(int CmdIdx, String bToolTip) {
		CmdLin[CmdIdx].set_bToolTip(bToolTip);
	}
	
	public void set_CmdBadge(int CmdIdx, String badge) {
		CmdLin[CmdIdx].set_Badge(badge);
	}
	
	public void set_CmdClassName(int CmdIdx, String className) {
		CmdLin[CmdIdx].set_ClassName(className);
	}


	public void set_CmdSetEnabled(int CmdSetIdx, boolean bEnabled) {
		CmdSets[CmdSetIdx].set_bEnabled(MainFrm.ActiveFormIdx(), bEnabled);
	}

	public void set_CmdSetVisible(int CmdSetIdx, boolean bVisible) {
		CmdSets[CmdSetIdx].set_bVisible(MainFrm.ActiveFormIdx(), bVisible);
	}

	/**
	 * Writes the field with no redraw flag, so the new width appears only when something else
	 * triggers a render.
	 */
	public void set_CmdWidth(int CmdIdx, int Width) {
		CmdLin[CmdIdx].Width = Width;
	}

	/**
	 * The expand event goes to the owning form when IdxForm is positive, found through GetForm;
	 * otherwise it goes to MainFrm. If the owning form is not found, no event fires and Cancel
	 * keeps its initial value. Expand() is called only when the state differs, the same way
	 * ShowMenu and CollapseButThose use it both to open and to close.
	 */
	public void set_CmdSetExpanded(int CmdSetIdx, boolean Expanded) {
		if (CmdSets[CmdSetIdx].Expanded != Expanded) {
			IDVariant Cancel = new IDVariant();
			// to check events registered in the panel forms
			if (CmdSets[CmdSetIdx].IdxForm > 0) {
				WebForm frm = MainFrm.GetForm(CmdSets[CmdSetIdx].IdxForm);
				if (frm != null) {
					frm.OnCmdSetChangeExpand(CmdSets[CmdSetIdx], new IDVariant(Expanded), Cancel);
				}
			} else
				// to check events triggered in the MainFrm
				MainFrm.OnCmdSetChangeExpand(CmdSets[CmdSetIdx], new IDVariant(Expanded), Cancel);

			if (Cancel.isFalse()) {
				AutoCollapse(CmdSets[CmdSetIdx]);
				CmdSets[CmdSetIdx].Expand();
			}
		}
	}

	public void set_CmdSetCaption(int CmdSetIdx, String bCaption) {
		CmdSets[CmdSetIdx].set_bCaption(bCaption);
	}

	public void set_CmdSetToolTip(int CmdSetIdx, String bToolTip) {
		CmdSets[CmdSetIdx].set_bToolTip(bToolTip);
	}

	public void set_CmdSetBadge(int CmdSetIdx, String badge) {
		CmdSets[CmdSetIdx].set_Badge(badge);
	}
	
	public void set_CmdSetClassName(int CmdSetIdx, String className) {
		CmdSets[CmdSetIdx].set_ClassName(className);
	}

	public boolean CmdEnabled(int CmdIdx) {
		return CmdLin[CmdIdx].bEnabled(MainFrm.ActiveFormIdx());
	}

	public boolean CmdChecked(int CmdIdx) {
		return CmdLin[CmdIdx].bChecked(MainFrm.ActiveFormIdx());
	}

	public boolean CmdVisible(int CmdIdx) {
		return CmdLin[CmdIdx].bVisible(MainFrm.ActiveFormIdx());
	}

	/**
	 * Unlike the enabled and visible getters, expansion is a single field that does not depend on
	 * the form.
	 */
	public boolean CmdExpanded(int CmdIdx) {
		return CmdLin[CmdIdx].Expanded;
	}

	public String CmdCaption(int CmdIdx) {
		return CmdLin[CmdIdx].Caption;
	}

	public String CmdToolTip(int CmdIdx) {
		return CmdLin[CmdIdx].ToolTip;
	}
	
	public String CmdBadge(int CmdIdx) {
		return CmdLin[CmdIdx].iBadge;
	}
	
	public String CmdClassName(int CmdIdx) {
		return CmdLin[CmdIdx].iClassName;
	}


	public boolean CmdSetEnabled(int CmdSetIdx) {
		return CmdSets[CmdSetIdx].bEnabled(MainFrm.ActiveFormIdx());
	}

	public boolean CmdSetVisible(int CmdSetIdx) {
		return CmdSets[CmdSetIdx].bVisible(MainFrm.ActiveFormIdx());
	}

	public boolean CmdSetExpanded(int CmdSetIdx) {
		return CmdSets[CmdSetIdx].Expanded;
	}

	public String CmdSetCaption(int CmdSetIdx) {
		return CmdSets[CmdSetIdx].Caption;
	}

	public String CmdSetToolTip(int CmdSetIdx) {
		return CmdSets[CmdSetIdx].ToolTip;
	}
	
	public String CmdSetBadge(int CmdSetIdx) {
		return CmdSets[CmdSetIdx].iBadge;
	}
	
	public String CmdSetClassName(int CmdSetIdx) {
		return CmdSets[CmdSetIdx].iClassName;
	}

	/**
	 * The command must have a Parent, which is dereferenced at once. GlobalCmdSetCommand fires
	 * first; if not cancelled, the set's OnCmdSetCommand fires on MainFrm or on the owning live
	 * form; if still not cancelled, that same owner's CmdClickCB runs.
	 */
	public void CmdClick(int CmdIdx) {
		IDVariant Cancel = new IDVariant(0L);
		ACommand CmdSet = null;
		int ChildIdx = -1;
		WebForm frm = null;

		CmdSet = CmdLin[CmdIdx].Parent;

		// ChildIdx is the command's position in its parent's child list, or -1 if absent. With
		// children at indices 7, 8 and 9, clicking 9 gives ChildIdx 2.
		for (int i = 0; i < CmdSet.uCommands(); i++) {
			if (CmdSet.bCommands(i).Index == CmdIdx) {
				ChildIdx = i;
				break;
			}
		}

		MainFrm.DTTObj.AddMsg(3,
				CmdSet.iGuid, 188,
				"CmdHandler.CmdClick", "MainFrm: Fire GlobalCmdSetCommand Event");
		MainFrm.GlobalCmdSetCommand(CmdLin[CmdIdx].Parent, CmdLin[CmdIdx], Cancel);

		if (Cancel.isFalse()) {
			if (CmdLin[CmdIdx].Parent.IdxForm == 0) {
				MainFrm.DTTObj.AddMsg(3,
						CmdSet.iGuid, 188,
						"CmdHandler.CmdClick", "MainFrm: Fire CmdSet "
								+ CmdSet.Code + ".OnCommand Event");
				MainFrm.OnCmdSetCommand(CmdLin[CmdIdx].Parent, new IDVariant(CmdIdx), new IDVariant(ChildIdx), Cancel);
			} else {
				// frm is kept for the final callback; if the owning form is not live, neither
				// OnCmdSetCommand nor CmdClickCB runs for it.
				frm = MainFrm.GetFormByIndex(CmdLin[CmdIdx].Parent.IdxForm, MainFrm.GetLiveForms());
				if (frm != null) {
					MainFrm.DTTObj.AddMsg(3,
							CmdSet.iGuid, 188,
							"CmdHandler.CmdClick", "Form " + frm.Caption()
									+ ": Fire CmdSet " + CmdSet.Code
									+ ".OnCommand Event");
					frm.OnCmdSetCommand(CmdLin[CmdIdx].Parent, new IDVariant(CmdIdx), new IDVariant(ChildIdx), Cancel);
				}
			}
			if (Cancel.isFalse()) {
				if (CmdLin[CmdIdx].Parent.IdxForm == 0) {
					MainFrm.CmdClickCB(CmdIdx);
				} else {
					if (frm != null)
						frm.CmdClickCB(CmdIdx);
				}
			}
		}

	}

	/**
	 * Stores the role flags and marks properties 13 and 14 of the set as changed, so the next
	 * differential pass sends them. CommandApplyRole does the same for a single command.
	 */
	public void CmdSetApplyRole(int CmdSetIdx, boolean Enabled, boolean Visible) {
		CmdSets[CmdSetIdx].RoleEnabled = Enabled;
		CmdSets[CmdSetIdx].RoleVisible = Visible;
		CmdSets[CmdSetIdx].RD3Change(13);
		CmdSets[CmdSetIdx].RD3Change(14);
	}

	public void CommandApplyRole(int CommandIdx, boolean Enabled, boolean Visible) {
		CmdLin[CommandIdx].RoleEnabled = Enabled;
		CmdLin[CommandIdx].RoleVisible = Visible;
		CmdLin[CommandIdx].RD3Change(13);
		CmdLin[CommandIdx].RD3Change(14);
	}

	/**
	 * Walks from the highest index down, so the last-defined set is written first. Each set sits
	 * in a cell with id S<i>, which RenderMenuDifference later targets. c counts sets that
	 * actually rendered items and is passed on, so the first set with items receives 0. Separator
	 * rows are skipped only for the "classic" and "seattle" themes.
	 */
	public void RenderMenu() {
		int c = 0;
		if (!MainFrm.ParamsObj().Theme.equals("classic") && !MainFrm.ParamsObj().Theme.equals("seattle")) {
			MainFrm.WriteStr("<tr><td class=MenuSep>&nbsp;</td></tr>");
		}
		for (int i = CmdSets.length - 1; i > 0; i--) {
			if (CmdSets[i] != null && CmdSets[i].IsMenu) {
				DTTTrace(MainFrm, i, 8);
				MainFrm.WriteStr("<tr><td id=S" + i + "><table cellspacing=0 cellpadding=0 style=\"width:100%\">");
				if (CmdSets[i].RenderMenu(MainFrm.ActiveFormIdx(), MainFrm, c))
					c++; // Only if rendered items
				else
					MainFrm.WriteStr("<tr><td class=MENoItem style=\"width:100%\"><span style=\"overflow:hidden;height:1px\">&nbsp;</span></td></tr>");
				MainFrm.WriteStr("</table></td></tr>");
			}
		}

		if (!MainFrm.ParamsObj().Theme.equals("classic") && !MainFrm.ParamsObj().Theme.equals("seattle")) {
			MainFrm.WriteStr("<tr><td class=MenuSep>&nbsp;</td></tr>");
		}
	}

	/**
	 * Only toolbars with ToolCont -1 belong here. HasCaptionToolbar binds other toolbars to a
	 * frame index, and those are drawn by RenderCaptionToolbar instead.
	 */
	public void RenderToolbar() {
		for (int i = CmdSets.length - 1; i > 0; i--) {
			if (CmdSets[i] != null) {
				if (CmdSets[i].IsToolbar) {
					if (CmdSets[i].ToolCont == -1) {
						DTTTrace(MainFrm, i, 9);
						CmdSets[i].RenderToolbar(MainFrm.ActiveFormIdx(), MainFrm);
					}
				}
			}
		}
	}

	/**
	 * No null check: CSet must name an existing set.
	 */
	public void RenderButtonBar(int CSet, boolean Vert, int FormIdx) {
		DTTTrace(MainFrm, CSet, 10);
		CmdSets[CSet].RenderButtonBar(FormIdx, MainFrm, Vert);
	}

	public void RenderPopupMenu(int CSet, int FormIdx) {
		MainFrm.WriteStr("<div id=PopupMain class=PopupMain>");

		MainFrm.WriteStr("<table class=PopupTable cellpadding=0 cellspacing=0>");
		CmdSets[CSet].RenderPopup(MainFrm, FormIdx);
		MainFrm.WriteStr("</table></div>");
	}

	/**
	 * Evn is a letter followed by an index. For example, "M12" targets command 12 and "S3" targets
	 * command set 3. "." is logged as a back-button event and ignored. An index of 0 or less, or
	 * any other leading letter, does nothing, and a non-numeric suffix makes parseInt throw.
	 */
	public void UserEvent(String Evn) {
		if (Evn.equals(".")) {
			if (MainFrm != null)
				MainFrm.DTTObj.AddTestItem("ERROR", 85, "Error back button detected", "");
			return;
		}

		int Index = Integer.parseInt(Evn.substring(1));
		if (Index > 0) {
			switch (Evn.charAt(0)) {
			case 'M':

				// a catena comprendere a quale form appartiene
				if (CmdLin[Index].uCommands() == 0) {
					int t;
					// Visibility and enablement are per form, so they are evaluated against the
					// form that owns the command's set. With RD3, that is a docked form in
					// StackForm whose index matches; without it, the docked form is taken whether
					// it matches or not. If there is still no match, subforms of docked and active
					// forms are searched.
					int FormIdx = MainFrm.ActiveFormIdx();
					if (CmdLin[Index].Parent != null) {
						if (CmdLin[Index].Parent.IdxForm != FormIdx) {
							if (MainFrm.ParamsObj().UseRD3) {
								for (t = 0; t < MainFrm.StackForm.size(); t++) {
									WebForm f = (WebForm) MainFrm.StackForm.get(t);
									if (f.Docked && CmdLin[Index].Parent.IdxForm == f.FormIdx) {
										FormIdx = f.FormIdx;
										break;
									}
								}
							} else {
								WebForm f = MainFrm.DockedForm();
								if (f != null)
									FormIdx = f.FormIdx;
							}
						}

						if (CmdLin[Index].Parent.IdxForm != FormIdx) {
							LinkedList sf = new LinkedList();
							for (t = 0; t < MainFrm.StackForm.size(); t++) {
								WebForm f = (WebForm) MainFrm.StackForm.get(t);
								if (f.Docked || f == MainFrm.ActiveForm())
									f.GetSubForm(sf);
							}

							ListIterator i = sf.listIterator();
							WebForm f;

							while (i.hasNext()) {
								f = (WebForm) i.next();
								if (CmdLin[Index].Parent.IdxForm == f.FormIdx) {
									FormIdx = f.FormIdx;
									break;
								}
							}
						}
					}
					// A command that is hidden or disabled for the resolved form is only logged,
					// never clicked.
					if (CmdLin[Index].bVisible(FormIdx)
							&& CmdLin[Index].bEnabled(FormIdx)) {
						if (MainFrm != null)
							MainFrm.DTTObj.AddMsg(3, CmdLin[Index].iGuid, 10, "CmdHandler.UserEvent", "Command " + CmdLin[Index].Caption + " received");
						if (MainFrm != null)
							MainFrm.DTTObj.SetRequestName("Menu " + CmdLin[Index].Caption, "Menu " + CmdLin[Index].Caption, 50);
						if (MainFrm != null)
							MainFrm.DTTObj.AddTestItem(CmdLin[Index].iGuid, 51, "Command " + CmdLin[Index].Caption + " action", "");
						if (MainFrm != null)
							MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Clicca sulla voce di menu " + CmdLin[Index].Caption);
						CmdClick(Index);
					} else {
						if (MainFrm != null)
							MainFrm.DTTObj.AddMsg(2, CmdLin[Index].iGuid,
									11, "CmdHandler.UserEvent", "Command " + CmdLin[Index].Caption + " either invisible or disabled");
					}
				} else {
					if (MainFrm != null)
						MainFrm.DTTObj.AddMsg(3, CmdLin[Index].iGuid, 9, "CmdHandler.UserEvent", (CmdLin[Index].Expanded ? "Collapse" : "Expand") + " menu command " + CmdLin[Index].Caption);
					if (MainFrm != null)
						MainFrm.DTTObj.SetRequestName((CmdLin[Index].Expanded ? "Collapse" : "Expand") + " Menu ", (CmdLin[Index].Expanded ? "Collapse" : "Expand") + " Menu " + CmdLin[Index].Caption, 50);
					if (MainFrm != null)
						MainFrm.DTTObj.AddTestItem(CmdLin[Index].iGuid, 50, "Command set " + CmdLin[Index].Caption + " action", "");
					if (MainFrm != null)
						MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, (CmdLin[Index].Expanded ? "Chiudi" : "Apri") + " il menu " + CmdLin[Index].Caption);
					// If the expand change was vetoed and ExpandEventDef equals 7, property 4 is
					// still marked changed, so the unchanged state is sent to the client again.
					boolean oldC = CmdLin[Index].Expanded;
					set_CmdExpanded(Index, !CmdLin[Index].Expanded);
					if (CmdLin[Index].Expanded == oldC
							&& CmdLin[Index].ExpandEventDef == 7) {
						CmdLin[Index].RD3Change(4);
					}
				}
				break;

			case 'S':
				if (MainFrm != null)
					MainFrm.DTTObj.AddMsg(3, CmdSets[Index].iGuid, 9, "CmdHandler.UserEvent", (CmdSets[Index].Expanded ? "Collapse" : "Expand") + " menu command " + CmdSets[Index].Caption);
				if (MainFrm != null)
					MainFrm.DTTObj.SetRequestName((CmdSets[Index].Expanded ? "Collapse" : "Expand") + " Menu ", (CmdSets[Index].Expanded ? "Collapse" : "Expand") + " Menu " + CmdSets[Index].Caption, 50);
				if (MainFrm != null)
					MainFrm.DTTObj.AddTestItem(CmdSets[Index].iGuid, 50, "Command set " + CmdSets[Index].Caption + " action", "");
				if (MainFrm != null)
					MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, (CmdSets[Index].Expanded ? "Chiudi" : "Apri") + " il menu " + CmdSets[Index].Caption);
				// Same veto handling as the 'M' branch, applied to a top-level set.
				boolean oldCS = CmdSets[Index].Expanded;
				set_CmdSetExpanded(Index, !CmdSets[Index].Expanded);
				if (CmdSets[Index].Expanded == oldCS
						&& CmdSets[Index].ExpandEventDef == 7) {
					CmdSets[Index].RD3Change(4);
				}
				break;
			}
		}
	}

	public void ProcessRequest(int CSetIdx, WebForm pForm,
			com.melretor.is.WebEntryPoint w) {
		// For form posts: each command of the set is checked for a request parameter "M<index>".
		// The loop runs up to MaxCommands inclusive. A hit calls pForm.CmdClickCB directly, with
		// no global or set events, and state is evaluated for pForm rather than the active form.
		for (int i = 0; i <= CmdSets[CSetIdx].MaxCommands(); i++) {
			com.melretor.is.ACommand c = CmdSets[CSetIdx].Commands(i);
			String s = w.GetParameter("M" + c.Index);
			if (s != null && s.length() > 0) {
				if (c.bVisible(pForm.FormIdx) && c.bEnabled(pForm.FormIdx)) {
					if (MainFrm != null)
						MainFrm.DTTObj.AddMsg(3, c.iGuid, 17, "CmdHandler.ProcessRequest", "Command " + c.Caption + " received");

					if (MainFrm != null)
						MainFrm.DTTObj.SetRequestName("Menu " + c.Caption, "Menu " + c.Caption, 50);
					if (MainFrm != null)
						MainFrm.DTTObj.AddTestItem(c.iGuid, 51, "Command " + c.Caption + " action", "");
					if (MainFrm != null)
						MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Clicca sulla voce di menu " + c.Caption);
					pForm.CmdClickCB(c.Index);
				} else {
					if (MainFrm != null)
						MainFrm.DTTObj.AddMsg(2, c.iGuid, 18, "CmdHandler.ProcessRequest", "Command " + c.Caption + " either invisible or disabled");
				}
			}
		}
	}

	/**
	 * True only when a main toolbar (ToolCont -1) is visible for the active form.
	 */
	public boolean IsToolbarPresent() {
		for (int i = 1; i < CmdSets.length; i++) {
			if (CmdSets[i] != null) {
				if (CmdSets[i].IsToolbar) {
					if (CmdSets[i].bVisible(MainFrm.ActiveFormIdx())) {
						if (CmdSets[i].ToolCont == -1)
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Suppression takes precedence over any visible menu set.
	 */
	public boolean IsMenuPresent() {
		if (iSuppressMenu)
			return false;
		for (int i = 1; i < CmdSets.length; i++) {
			if (CmdSets[i] != null) {
				if (CmdSets[i].IsMenu) {
					if (CmdSets[i].bVisible(MainFrm.ActiveFormIdx()))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Finds the first toolbar set of form FormIdx that matches frame FrIdx, either by its current
	 * ToolCont or by ToolContCode equal to FrCode. It binds ToolCont to FrIdx so
	 * RenderCaptionToolbar and ProcessCaptionRequest later match by index alone, and marks
	 * property 15. It returns 1 on a match and 0 otherwise.
	 */
	public int HasCaptionToolbar(int FormIdx, int FrIdx, String FrCode) {
		for (int i = 1; i < CmdSets.length; i++) {
			if (CmdSets[i] != null) {
				if (CmdSets[i].IsToolbar) {
					if (CmdSets[i].IdxForm == FormIdx) {
						if (CmdSets[i].ToolCont == FrIdx || //
								(FrCode != null && CmdSets[i].ToolContCode != null && CmdSets[i].ToolContCode.equals(FrCode))) {//
							CmdSets[i].ToolCont = FrIdx;
							CmdSets[i].RD3Change(15);
							return 1;
						}
					}
				}
			}
		}
		return 0;
	}

	public void RenderCaptionToolbar(int FormIdx, int FrIdx) {
		RenderCaptionToolbar(FormIdx, FrIdx, true);
	}

	public void RenderCaptionToolbar(int FormIdx, int FrIdx, boolean Prefix) {
		for (int i = 1; i < CmdSets.length; i++) {
			if (CmdSets[i] != null) {
				if (CmdSets[i].IsToolbar && CmdSets[i].IdxForm == FormIdx) {
					if (CmdSets[i].ToolCont == FrIdx) {
						DTTTrace(MainFrm, i, 11);
						CmdSets[i].RenderCaptionToolbar(FormIdx, MainFrm, Prefix);
					}
				}
			}
		}
	}

	/**
	 * Caption toolbars are posted as image inputs, so a click arrives as the parameter
	 * "M<index>.x". Unlike CmdClick, only the set's OnCmdSetCommand fires, not
	 * GlobalCmdSetCommand, and ChildIdx is the loop position i.
	 */
	public void ProcessCaptionRequest(int FrIdx, WebForm pForm,
			com.melretor.is.WebEntryPoint w) {

		for (int j = 1; j < CmdSets.length; j++) {
			if (CmdSets[j] != null) {
				if (CmdSets[j].IsToolbar && CmdSets[j].IdxForm == pForm.FormIdx) {
					if (CmdSets[j].ToolCont == FrIdx) {
						for (int i = 0; i <= CmdSets[j].MaxCommands(); i++) {
							com.melretor.is.ACommand c = CmdSets[j].Commands(i);
							String s = w.GetParameter("M" + c.Index + ".x");
							if (s != null && s.length() > 0) {
								if (c.bVisible(pForm.FormIdx) && c.bEnabled(pForm.FormIdx)) {
									if (MainFrm != null)
										MainFrm.DTTObj.AddMsg(3, c.iGuid, 15, "CmdHandler.ProcessCaptionRequest", "Command " + c.Caption + " received");
									if (MainFrm != null)
										MainFrm.DTTObj.SetRequestName("Menu " + c.Caption, "Menu " + c.Caption, 50);
									if (MainFrm != null)
										MainFrm.DTTObj.AddTestItem(c.iGuid, 51, "Command " + c.Caption + " action", "");
									if (MainFrm != null)
										MainFrm.DTTObj.AddHelpItem(0, 0, 0, 0, "Clicca sulla voce di menu " + c.Caption);
									IDVariant Cancel = new IDVariant(0L);
									if (MainFrm != null)
										MainFrm.DTTObj.AddMsg(3, CmdSets[j].iGuid, 188, "CmdHandler.ProcessCaptionRequest", "Form " + pForm.Caption() + ": Fire CmdSet " + CmdSets[j].Code + ".OnCommand Event");
									pForm.OnCmdSetCommand(CmdSets[j], new IDVariant(c.Index), new IDVariant(i), Cancel);
									if (Cancel.isFalse()) {
										pForm.CmdClickCB(c.Index);
									}
								} else {
									if (MainFrm != null)
										MainFrm.DTTObj.AddMsg(2, c.iGuid, 16, "CmdHandler.ProcessCaptionRequest", "Command " + c.Caption + " either invisible or disabled");
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Three passes over main-frame entries (IdxForm 0): submenu entries take GlbRoleCmdLinEnabled,
	 * non-empty sets take GlbRoleCmdSetEnabled, and leaf commands take GlbRoleCommandEnabled. In
	 * each pass both RoleEnabled and RoleVisible receive the same flag. Entries owned by forms are
	 * left alone.
	 */
	public void ResetRoles(com.melretor.is.WebEntryPoint w) {
		int i;
		for (i = 1; i < CmdLin.length; i++) {
			if (CmdLin[i] != null) {
				if (CmdLin[i].IdxForm == 0) {
					if (CmdLin[i].uCommands() > 0) {
						CmdLin[i].RoleEnabled = w.GlbRoleCmdLinEnabled;
						CmdLin[i].RoleVisible = w.GlbRoleCmdLinEnabled;
						CmdLin[i].set_RD(true);
						CmdLin[i].RD3Change(14);
						CmdLin[i].RD3Change(13);
					}
				}
			}
		}
		for (i = 1; i < CmdSets.length; i++) {
			if (CmdSets[i] != null) {
				if (CmdSets[i].IdxForm == 0) {
					if (CmdSets[i].uCommands() > 0) {
						CmdSets[i].RoleEnabled = w.GlbRoleCmdSetEnabled;
						CmdSets[i].RoleVisible = w.GlbRoleCmdSetEnabled;
						CmdSets[i].set_RD(true);
						CmdSets[i].RD3Change(14);
						CmdSets[i].RD3Change(13);
					}
				}
			}
		}

		for (i = 1; i < CmdLin.length; i++) {
			if (CmdLin[i] != null) {
				if (CmdLin[i].IdxForm == 0) {
					if (CmdLin[i].uCommands() == 0) {
						CmdLin[i].RoleEnabled = w.GlbRoleCommandEnabled;
						CmdLin[i].RoleVisible = w.GlbRoleCommandEnabled;
						CmdLin[i].set_RD(true);
						CmdLin[i].RD3Change(14);
						CmdLin[i].RD3Change(13);
					}
				}
			}
		}
	}

	/**
	 * Traces a set only if it belongs to the active form or the main frame, and only if the set or
	 * one of its children is disabled or hidden. Callers pass 8 for menus, 9 for main toolbars, 10
	 * for button bars and 11 for caption toolbars. Only 10 switches the labels to ButtonBar.
	 */
	void DTTTrace(com.melretor.is.WebEntryPoint w, int CSIdx, int ItemType) {
		String ext = "";
		if (CmdSets[CSIdx].IdxForm != MainFrm.ActiveFormIdx() && //
				CmdSets[CSIdx].IdxForm != 0)
			return;
		boolean found = !CmdSets[CSIdx].bEnabled(MainFrm.ActiveFormIdx())// 
				|| !CmdSets[CSIdx].bVisible(MainFrm.ActiveFormIdx());
		if (!found) {
			for (int i = 0; i < CmdSets[CSIdx].uCommands(); i++) {
				if (!CmdSets[CSIdx].bCommands(i)
						.IsEnabled(MainFrm.ActiveFormIdx())//
						|| !CmdSets[CSIdx].bCommands(i)
								.bVisible(MainFrm.ActiveFormIdx())) {
					found = true;
					break;
				}
			}
		}
		if (!found)
			return;
		// 10 identifies a button bar
		if (w.DTTObj
				.AddTraceItem(
						CmdSets[CSIdx].iGuid,
						ItemType,
						ItemType == 10 ? "ButtonBar.Render"
								: "CommandSet.Render", "")) {
			// Flags are encoded as -1 for true and 0 for false, so an enabled but hidden set gives
			// "E=-1 V=0".
			ext = "E=" + (CmdSets[CSIdx].bEnabled(MainFrm.ActiveFormIdx()) ? -1 : 0) + //
					" V=" + (CmdSets[CSIdx].bVisible(MainFrm.ActiveFormIdx()) ? -1 : 0);
			w.DTTObj
					.AddTraceToken(
							CmdSets[CSIdx].iGuid,
							12,
							ItemType == 10 ? "ButtonBar.Caption"
									: "CommandSet.Caption",
							CmdSets[CSIdx].Caption, ext);
			// One token is added for each child that is disabled or hidden; fully available
			// children are not traced.
			for (int i = 0; i < CmdSets[CSIdx].uCommands(); i++) {
				if (!CmdSets[CSIdx].bCommands(i).bEnabled(MainFrm.ActiveFormIdx()) //
						|| !CmdSets[CSIdx].bCommands(i)
								.bVisible(MainFrm.ActiveFormIdx())) {
					ext = "E="
							+ (CmdSets[CSIdx].bCommands(i).bEnabled(MainFrm.ActiveFormIdx()) ? -1
									: 0) + //
							" V="
							+ (CmdSets[CSIdx].bCommands(i)
									.bVisible(MainFrm.ActiveFormIdx()) ? -1
									: 0);
					w.DTTObj
							.AddTraceToken(
									CmdSets[CSIdx].bCommands(i).iGuid,
									13,
									ItemType == 10 ? "ButtonBar.Button"
											: "CommandSet.Cmd",
									CmdSets[CSIdx].bCommands(i).Caption, ext);
				}
			}
		}
	}

	/**
	 * Re-renders a menu set when its RD flag is set, or when the active form changed since ResetRD
	 * and the set belongs to the old or the new form. With laf 2 and naf 5, sets of forms 2 and 5
	 * re-render, while main-frame sets (IdxForm 0) re-render only if flagged.
	 */
	public void RenderMenuDifference() {
		int i;
		boolean isfirst = true;
		int naf = MainFrm.ActiveFormIdx();
		int laf = LastRDActiveForm;
		for (i = CmdSets.length - 1; i > 0; i--) {
			if (CmdSets[i] != null) {
				if (CmdSets[i].IsMenu
						&& (CmdSets[i].RD() || (naf != laf && ((CmdSets[i].IdxForm == laf && laf > 0) //
								|| (CmdSets[i].IdxForm == naf && naf > 0))))) {
					// ResIdx is reset before each set's HTML, which SendRenderCmd then delivers to
					// cell S<i>.
					MainFrm.ResIdx = 0;
					MainFrm.WriteStr("<table cellspacing=0 cellpadding=0 style=\"width:100%\">");
					if (!CmdSets[i].RenderMenu(MainFrm.ActiveFormIdx(), MainFrm, isfirst ? 0 : 1))
						MainFrm.WriteStr("<tr><td class=MENoItem style=\"width:100%\"><span style=\"overflow:hidden;height:1px\">&nbsp;</span></td></tr>");
					MainFrm.WriteStr("</table>");
					MainFrm.SendRenderCmd("S" + i);
				}

				// isfirst stays true until a visible, captioned menu set has been passed in the
				// high-to-low walk. Until then RenderMenu receives 0, and afterwards 1.
				if (CmdSets[i].IsMenu
						&& CmdSets[i].Caption.length() > 0
						&& CmdSets[i].bVisible(MainFrm.ActiveFormIdx())) {
					isfirst = false;
				}
			}
		}
	}

	public boolean CSetRD(int idx) {
		return CmdSets[idx].RD();
	}

	/**
	 * A changed active form alone forces a toolbar redraw; otherwise only flagged main toolbars
	 * count.
	 */
	public boolean IsTBRD() {
		int laf = LastRDActiveForm;
		if (laf != MainFrm.ActiveFormIdx())
			return true;
		for (int i = 1; i < CmdSets.length; i++) {
			if (CmdSets[i] != null) {
				if (CmdSets[i].IsToolbar && CmdSets[i].ToolCont == -1
						&& CmdSets[i].RD()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Matches on CmdCode and stops at the first hit. It returns true whenever a command is found,
	 * even if the command is disabled and nothing runs.
	 */
	public boolean ExecCmdCode(String c) {
		int i;

		for (i = 1; i < CmdLin.length; i++) {
			if (CmdLin[i] != null && CmdLin[i].CmdCode != null
					&& CmdLin[i].CmdCode.equals(c)) {
				if (CmdEnabled(i)) {
					CmdClick(i);
					ShowMenu(i);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Stores the chain of ancestors in v, including the terminating null, so at most 15 ancestors
	 * fit. It opens each ancestor, then closes every other expanded set or command. For command 40
	 * under submenu 12 under set 3, v holds 12, 3 and null, so set 3 and submenu 12 stay open and
	 * everything else closes.
	 */
	public void ShowMenu(int i) {
		ACommand p = null, s = null;
		ACommand[] v = new ACommand[16];

		p = CmdLin[i];
		int k = 0;
		do {
			p = p.Parent;
			v[k++] = p;
			if (p != null) {
				if (!p.Expanded) {
					p.Expand();
				}
			}
		} while (p != null);

		for (int c = 1; c < CmdSets.length; c++) {
			if (CmdSets[c] != null) {
				boolean ok = false;
				for (int j = 0; j < k; j++) {
					if (v[j] == CmdSets[c]) {
						ok = true;
						break;
					}
				}
				if (!ok && CmdSets[c].Expanded) {
					CmdSets[c].Expand();
				}
			}
		}

		for (int c = 1; c < CmdLin.length; c++) {
			if (CmdLin[c] != null) {
				boolean ok = false;
				for (int j = 0; j < k; j++) {
					if (v[j] == CmdLin[c]) {
						ok = true;
						break;
					}
				}
				if (!ok && CmdLin[c].Expanded) {
					CmdLin[c].Expand();
				}
			}
		}

	}

	public int GetIdx(int CmdIdx) {
		return CmdLin[CmdIdx].Index;
	}

	/**
	 * Index is the child's position inside set CmdSet, not a CmdLin index. The write happens only
	 * on a change, and it flags both the set's RD and property 1 of the child. The current caption
	 * is dereferenced, so it must not be null; the icon and code setters also accept a null
	 * current value.
	 */
	public void SetCmdCaption(int CmdSet, int Index, String Caption) {
		if (!CmdSets[CmdSet].bCommands(Index).Caption.equals(Caption)) {

			CmdSets[CmdSet].bCommands(Index).Caption = Caption;
			CmdSets[CmdSet].set_RD(true);
			CmdSets[CmdSet].bCommands(Index).RD3Change(1);
		}
	}

	public String GetCmdCaption(int CmdSet, int Index) {
		return CmdSets[CmdSet].bCommands(Index).Caption;
	}

	/**
	 * Same pattern as the caption setter, flagging property 2. The current tooltip must not be
	 * null.
	 */
	public void SetCmdTooltip(int CmdSet, int Index, String Tooltip) {
		if (!CmdSets[CmdSet].bCommands(Index).ToolTip.equals(Tooltip)) {

			CmdSets[CmdSet].bCommands(Index).ToolTip = Tooltip;
			CmdSets[CmdSet].set_RD(true);
			CmdSets[CmdSet].bCommands(Index).RD3Change(2);
		}
	}

	public String GetCmdTooltip(int CmdSet, int Index) {
		return CmdSets[CmdSet].bCommands(Index).ToolTip;
	}

	/**
	 * A null current image always counts as a change; property 11 is flagged.
	 */
	public void SetCmdIcon(int CmdSet, int Index, String IconPath) {

		if (CmdSets[CmdSet].bCommands(Index).Image == null
				|| !CmdSets[CmdSet].bCommands(Index).Image.equals(IconPath)) {
			CmdSets[CmdSet].bCommands(Index).Image = IconPath;
			CmdSets[CmdSet].set_RD(true);
			CmdSets[CmdSet].bCommands(Index).RD3Change(11);
		}
	}

	public String GetCmdIcon(int CmdSet, int Index) {
		return CmdSets[CmdSet].bCommands(Index).Image;
	}

	/**
	 * Goes through the per-form setter for the active form, raising no redraw flag here.
	 */
	public void SetCmdVisible(int CmdSet, int Index, boolean Visible) {
		CmdSets[CmdSet].bCommands(Index).set_bVisible(MainFrm.ActiveFormIdx(), Visible);
	}

	public boolean GetCmdVisible(int CmdSet, int Index) {
		return CmdSets[CmdSet].bCommands(Index).bVisible(MainFrm.ActiveFormIdx());
	}

	public void SetCmdEnabled(int CmdSet, int Index, boolean Enabled) {
		CmdSets[CmdSet].bCommands(Index).set_bEnabled(MainFrm.ActiveFormIdx(), Enabled);

	}

	public boolean GetCmdEnabled(int CmdSet, int Index) {
		return CmdSets[CmdSet].bCommands(Index).bEnabled(MainFrm.ActiveFormIdx());
	}

	/**
	 * Changes the code used by ExecCmdCode and GetCommandByCode. No redraw flag is raised because
	 * the code is not rendered.
	 */
	public void SetCmdCode(int CmdSet, int Index, String Code) {
		if (CmdSets[CmdSet].bCommands(Index).CmdCode == null
				|| !CmdSets[CmdSet].bCommands(Index).CmdCode.equals(Code)) {
			CmdSets[CmdSet].bCommands(Index).CmdCode = Code;
		}
	}

	public String GetCmdCode(int CmdSet, int Index) {
		return CmdSets[CmdSet].bCommands(Index).CmdCode;
	}

	public int GetCommandsCount(int CmdSet) {
		return CmdSets[CmdSet].uCommands();
	}

	/**
	 * The "2" variants mirror the ones above, but CmdSet indexes CmdLin, so they address the
	 * children of a submenu entry.
	 */
	public void SetCmdCaption2(int CmdSet, int Index, String Caption) {
		if (!CmdLin[CmdSet].bCommands(Index).Caption.equals(Caption)) {

			CmdLin[CmdSet].bCommands(Index).Caption = Caption;
			CmdLin[CmdSet].set_RD(true);
			CmdLin[CmdSet].bCommands(Index).RD3Change(1);
		}
	}

	public String GetCmdCaption2(int CmdSet, int Index) {
		return CmdLin[CmdSet].bCommands(Index).Caption;
	}

	public void SetCmdIcon2(int CmdSet, int Index, String IconPath) {
		if (CmdLin[CmdSet].bCommands(Index).Image == null
				|| !CmdLin[CmdSet].bCommands(Index).Image.equals(IconPath)) {
			CmdLin[CmdSet].bCommands(Index).Image = IconPath;
			CmdLin[CmdSet].set_RD(true);
			CmdLin[CmdSet].bCommands(Index).RD3Change(11);
		}
	}

	public void SetCmdTooltip2(int CmdSet, int Index, String ToolTip) {

		if (!CmdLin[CmdSet].bCommands(Index).ToolTip.equals(ToolTip)) {

			CmdLin[CmdSet].bCommands(Index).ToolTip = ToolTip;
			CmdLin[CmdSet].set_RD(true);
			CmdLin[CmdSet].bCommands(Index).RD3Change(2);

		}
	}

	public String GetCmdTooltip2(int CmdSet, int Index) {
		return CmdLin[CmdSet].bCommands(Index).ToolTip;
	}

	public String GetCmdIcon2(int CmdSet, int Index) {
		return CmdLin[CmdSet].bCommands(Index).Image;

	}

	public void SetCmdVisible2(int CmdSet, int Index, boolean Visible) {
		CmdLin[CmdSet].bCommands(Index).set_bVisible(MainFrm.ActiveFormIdx(), Visible);
	}

	public boolean GetCmdVisible2(int CmdSet, int Index) {
		return CmdLin[CmdSet].bCommands(Index).bVisible(MainFrm.ActiveFormIdx());
	}

	public void SetCmdEnabled2(int CmdSet, int Index, boolean Enabled) {
		CmdLin[CmdSet].bCommands(Index).set_bEnabled(MainFrm.ActiveFormIdx(), Enabled);
	}

	public boolean GetCmdEnabled2(int CmdSet, int Index) {
		return CmdLin[CmdSet].bCommands(Index).bEnabled(MainFrm.ActiveFormIdx());
	}

	public void SetCmdClassName2(int CmdSet, int Index, String className) {
		CmdLin[CmdSet].bCommands(Index).set_ClassName(className);
	}
	
	public String GetCmdClassName2(	int CmdSet, int Index) {
		return CmdLin[CmdSet].bCommands(Index).ClassName();
	}

	public void SetCmdCode2(int CmdSet, int Index, String Code) {
		if (CmdLin[CmdSet].bCommands(Index).CmdCode == null
				|| !CmdLin[CmdSet].bCommands(Index).CmdCode.equals(Code)) {
			CmdLin[CmdSet].bCommands(Index).CmdCode = Code;
		}
	}

	public String GetCmdCode2(int CmdSet, int Index) {
		return CmdLin[CmdSet].bCommands(Index).CmdCode;
	}

	public int GetCommandsCount2(int CmdSet) {
		return CmdLin[CmdSet].uCommands();
	}

	/**
	 * Builds an object id of the form F<panel>C<field>R<row>; panel 2, field 5, row 3 gives
	 * "F2C5R3". A WebForm passed as Frm replaces the active form, and nothing happens when no form
	 * is available.
	 */
	public void OpenPopup(int CmdSet, int Direction, int PanelIdx,
			int PanelFldIdx, int RowNum) {
		OpenPopup(CmdSet, Direction, PanelIdx, PanelFldIdx, RowNum, null);
	}

	public void OpenPopup(int CmdSet, int Direction, int PanelIdx,
			int PanelFldIdx, int RowNum, Object Frm) {

		WebForm f = MainFrm.ActiveForm();
		if (Frm != null && Frm instanceof WebForm)
			f = (WebForm) Frm;
		if (f != null) {
			if (PanelIdx >= 0 && PanelFldIdx >= 0)
				ShowPopup(CmdSet, "F"
						+ Integer.toString(PanelIdx)
						+ "C"
						+ Integer.toString(PanelFldIdx)
						+ "R"
						+ Integer.toString(RowNum), f.FormIdx, Direction);
			else
				ShowPopup(CmdSet, null, f.FormIdx, Direction);
		}
	}

	/**
	 * Defaults FormIdx to -1, meaning the active form, and Direction to 1.
	 */
	public void ShowPopup(int CmdSet, String ObjID) {
		ShowPopup(CmdSet, ObjID, -1, 1);
	}

	public void ShowPopup(int CmdSet, String ObjID, int FormIdx) {
		ShowPopup(CmdSet, ObjID, FormIdx, 1);
	}

	/**
	 * When ObjID is null, the object clicked defaults to the active element of the requested form,
	 * or of the active form when FormIdx is not positive. It becomes the empty string if the
	 * requested form is not live.
	 */
	public void ShowPopup(int CmdSet, String ObjID, int FormIdx, int Direction) {
		if (ObjID == null) {
			WebForm frm;
			if (FormIdx > 0)
				frm = MainFrm.GetFormByIndex(FormIdx, MainFrm.GetLiveForms());
			else
				frm = MainFrm.ActiveForm();

			if (frm != null) {
				ObjID = frm.ActiveElement;
			} else
				ObjID = "";
		}

		// FireOnOpenPopup can change Direction and can veto the popup. MenuIdx records set,
		// object, form and direction; set 4, "F2C5R3", form 7 and direction 1 give "4:F2C5R3:7|1".
		IDVariant Cancel = new IDVariant(0L);
		IDVariant vDirection = new IDVariant(Direction);
		// to check if the panel form has been defined or not the
		// OnOpenPopup event for the current CommandSet
		FireOnOpenPopup(CmdSet, FormIdx, vDirection, Cancel);
		if (Cancel.isFalse()) {
			MainFrm.MenuIdx = CmdSet + ":" + ObjID + ":" + FormIdx + "|"
					+ vDirection.intValue();
			RD3Event ev = MainFrm.RD3AddEvent("popup", CmdSets[CmdSet].GetRD3Ident());
			ev.SetAttribute("dir", vDirection.toString());
			// NOW ObjID is an ID sent for identify the real object where the user clicked on
			ev.SetAttribute("form", "frm:"+FormIdx);
			String ObjType = "";
			// "M<n>" is replaced by the RD3 identifier of command n.
			if (ObjID.startsWith("M")) {
				int mi = Integer.parseInt(ObjID.substring(1));
				ObjID = CmdLin[mi].GetRD3Ident();
				ObjType = "menu";
			}
			// For "F" ids, a 'B' yields a box id: "F2B3" on form 7 becomes "box:B3:2:7".
			if (ObjID.startsWith("F")) {
				int p = ObjID.indexOf('B');
				if (p > -1) {
					ObjType = "box";
					ObjID = ObjType + ":" + ObjID.substring(p) + ":"
							+ ObjID.substring(1, p) + ":" +Integer.toString(FormIdx);
				}

				// "F2C5R3" on form 7 becomes "fld:5:2:7". If that field sits in a panel, it
				// becomes "val:4:<field index>:<frame index>:<form>", with the row made one-based.
				// Any exception in this block is swallowed, so whatever ObjID and ObjType hold at
				// that point are sent.
				p = ObjID.indexOf('C');
				if (p > -1) {
					int p1 = ObjID.indexOf('R');
					int nr = 0;
					try {
						nr = Integer.parseInt(ObjID.substring(p1 + 1));
						ObjType = "fld";
						ObjID = ObjType + ":" + ObjID.substring(p + 1, p1)
								+ ":" + ObjID.substring(1, p) + ":" +Integer.toString(FormIdx);

						PField fld = MainFrm.RD3FindField(ObjID);
						if (fld != null && fld.IdxPanel >= 0) {
							ObjType = "val";
							ObjID = ObjType + ":" + (nr + 1) + ":"
									+ fld.Index
									+ ":"
									+ fld.Parent.FrIndex
									+ ":"
									+ ((IDPanel) fld.Parent).Parent.FormIdx;

						}
					} catch (Exception e) {
					}
				}
			}
			// "A" ids must contain 'R' after 'C'; "A2C5R3" on form 7 becomes "fld:5:2:7". An empty
			// ObjID, which happens when the form is not live, matches no prefix and is sent with
			// an empty type.
			if (ObjID.startsWith("A")) {
				int p = ObjID.indexOf('C');
				if (p > -1) {
					int p1 = ObjID.indexOf('R');
					ObjType = "fld";
					ObjID = ObjType + ":" + ObjID.substring(p + 1, p1) + ":" + ObjID.substring(1, p)+ ":" +Integer.toString(FormIdx);
				}
			}
			ev.SetAttribute("objid", ObjID);
			ev.SetAttribute("objtype", ObjType);
		}
	}

	public void ShowPopup(int CmdSet, String ObjID, Object Owner) {
		ShowPopup(CmdSet, ObjID, Owner, 1);
	}

	/**
	 * Takes the form from Owner, or 0 when Owner is not a WebForm. It sends ObjID untranslated,
	 * with no form attribute, and leaves MenuIdx untouched.
	 */
	public void ShowPopup(int CmdSet, String ObjID, Object Owner, int Direction) {
		IDVariant Cancel = new IDVariant(0L);
		IDVariant vDirection = new IDVariant(Direction);
		int FormIdx = (Owner instanceof WebForm) ? ((WebForm) Owner).FormIdx
				: 0;
		FireOnOpenPopup(CmdSet, FormIdx, vDirection, Cancel);
		if (Cancel.isFalse()){
			RD3Event ev = MainFrm.RD3AddEvent("popup", CmdSets[CmdSet].GetRD3Ident());
			ev.SetAttribute("dir", vDirection.toString());
			ev.SetAttribute("objid", ObjID);
		}
	}

	/**
	 * Opens at fixed coordinates with Direction 0, which the OnOpenPopup handler may still change.
	 */
	public void ShowPopupXY(int CmdSet, Object Owner, int xpos, int ypos) {
		IDVariant Cancel = new IDVariant(0L);
		IDVariant vDirection = new IDVariant(0L);
		int FormIdx = (Owner instanceof WebForm) ? ((WebForm) Owner).FormIdx
				: 0;
		FireOnOpenPopup(CmdSet, FormIdx, vDirection, Cancel);
		if (Cancel.isFalse()){
			RD3Event ev = MainFrm.RD3AddEvent("popup", CmdSets[CmdSet].GetRD3Ident());
			ev.SetAttribute("dir", vDirection.toString());
			ev.SetAttribute("xpos", Integer.toString(xpos));
			ev.SetAttribute("ypos", Integer.toString(ypos));
		}
	}

	/**
	 * Direction and Cancel are in/out values shared with the caller. Main-frame sets notify
	 * MainFrm. Other sets notify the live form FormIdx when it is positive, otherwise the active
	 * form. If no form is found, no event fires and Cancel stays unchanged, so the popup still
	 * opens.
	 */
	public void FireOnOpenPopup(int CmdSet, int FormIdx, IDVariant Direction,
			IDVariant Cancel) {
		if (CmdSets[CmdSet].IdxForm == 0) {
			MainFrm.DTTObj
					.AddMsg(3,
							CmdSets[CmdSet].iGuid,
							187,
							"CmdHandler.FireOnOpenPopup", "MainFrm: Fire CmdSet "
									+ CmdSets[CmdSet].Code
									+ ".OnOpenPopup Event");
			MainFrm.OnOpenPopup(CmdSets[CmdSet], Direction, Cancel);
		} else {
			WebForm frm;
			if (FormIdx > 0)
				frm = MainFrm.GetFormByIndex(FormIdx, MainFrm.GetLiveForms());
			else
				frm = MainFrm.ActiveForm();
			if (frm != null) {
				MainFrm.DTTObj.AddMsg(
						3,
						CmdSets[CmdSet].iGuid,
						187,
						"CmdHandler.FireOnOpenPopup",
						"Form " + frm.Caption() + ": Fire CmdSet "
								+ CmdSets[CmdSet].Code + ".OnOpenPopup Event");
				frm.OnOpenPopup(CmdSets[CmdSet], Direction, Cancel);
			}
		}
	}

	/**
	 * Fa in modo che solo il menu selezionato e i suoi parent rimangano aperti e
	 * tutti gli altri siano collassati.
	 **/
	public void AutoCollapse(ACommand CmdSet) {
		// collassa solo se si fa l'espansione di un menu con livello minore o uguale a quello specificato in MainFrm.MenuAutoCollapse
		if (!CmdSet.Expanded && CmdSet.Level <= MainFrm.MenuAutoCollapse) {
			// aggiunge i suoi parenti ad una lista
			ArrayList parents = new ArrayList();
			// parents holds the ancestors of CmdSet but not CmdSet itself. Expanding submenu 12
			// under set 3 keeps set 3 open, closes every other expanded set and closes expanded
			// siblings of 12 inside set 3.
			for (ACommand par = CmdSet.Parent; par != null; par = par.Parent) {
				parents.add(par);
			}
			// per tutti i menu chiama la funzione che collapse tutti tranne la lista passata
			for (int i = 1; i < MainFrm.CmdObj.CmdSets.length; i++) {
				if (CmdSets[i] != null) {
					CollapseButThose(MainFrm.CmdObj.CmdSets[i], parents);
				}
			}

		}
	}

	/**
	 * Collassa tutti menu (AutoCollapse) tranne quelli della lista passata
	 **/
	public void CollapseButThose(ACommand CmdSet, ArrayList DoNotCollapse) {
		// Recurses only into kept, expanded entries; a collapsed entry's subtree is left as it is.
		if (CmdSet.Expanded) {
			if (!DoNotCollapse.contains(CmdSet)) {
				CmdSet.Expand();
			} else {
				for (int i = 0; i < CmdSet.iCommands.length; i++) {
					CollapseButThose(CmdSet.iCommands[i], DoNotCollapse);
				}
			}
		}
	}

	/**
	 * Returns the first command whose CmdCode equals Code, or null.
	 */
	public ACommand GetCommandByCode(String Code) {
		for (int i = 1; i < CmdLin.length; i++) {
			if (CmdLin[i] != null && CmdLin[i].CmdCode != null && CmdLin[i].CmdCode.equals(Code)) {
				return CmdLin[i];
			}
		}
		return null;
	}

	/**
	 * Static, so every CmdHandler in the process shares it. Slot 0 is passed when searching
	 * CmdSets and slot 1 when searching CmdLin.
	 */
	public static int[] FilledTo = { 0, 0 };

	/**
	 * The low 16 bits of formidx give the base form, so 0x30005 maps to form 5. It copies the base
	 * form's num sets from slot first onward, which requires them to be contiguous. It returns an
	 * offset to add to a base set index. With base sets at 4 and 5, no free block and length 10,
	 * the copies land at 10 and 11 and the result is 6. If the instance already has sets, the
	 * existing offset is returned; a base form with no sets gives 0.
	 */
	public int OpenMultipleFormCS(int formidx, ArrayList cmdlist) {
		int t;
		int bfidx = formidx & 0xFFFF; // girlando il valore in modo da eliminare
										// eventuali multipli del figlio
		int first = 0;
		int num = 0;
		// conta il numero di commandset appartenente al padre
		for (t = 1; t < this.CmdSets.length; t++) {
			if (this.CmdSets[t] != null) {
				if (this.CmdSets[t].IdxForm == bfidx) {
					if (first == 0)
						first = t;
					num++;
				}
			}
		}
		if (num == 0)
			return 0;

		// se la form è già presente restituisce una copia
		for (t = 1; t < this.CmdSets.length; t++) {
			if (this.CmdSets[t] != null) {
				if (this.CmdSets[t].IdxForm == formidx) {
					return t - first;
				}
			}
		}

		int ns;
		// prende il numero di spazi vuoti
		ns = Glb.GetObjects(this.CmdSets, num, FilledTo[0]);
		// se non ci sono spazi vuoti lo crea
		if (ns == 0) {
			ns = this.CmdSets.length;
			ACommand temp[] = new ACommand[ns + num];
			System.arraycopy(this.CmdSets, 0, temp, 0, this.CmdSets.length);
			this.CmdSets = temp;
		}
		// copia gli oggetti
		for (t = num - 1; t >= 0; t--) {
			this.CmdSets[ns + t] = new ACommand();
			this.CmdSets[ns + t].CopyFrom(CmdSets[first + t], cmdlist, formidx);
			this.CmdSets[ns + t].Index = ns + t;
		}
		return ns - first;
	}

	/**
	 * Ownership is decided by walking the Parent chain for a matching IdxForm. The commands in
	 * cmdlist are placed themselves, not copied, and their Index is rewritten to their new slot.
	 * The result is an offset from the first base command; an empty cmdlist gives 0.
	 */
	public int OpenMultipleFormCL(int formidx, ArrayList cmdlist) {
		int bfidx = formidx & 0xFFFF; // girlando il valore in modo da eliminare
										// eventuali multipli del figlio
		int first = 0;
		int i;
		// cerca il primo CmdLin che appartiene al padre
		for (i = 1; i < CmdLin.length; i++) {
			if (CmdLin[i] != null) {
				boolean appartiene = false;
				for (ACommand p = CmdLin[i]; p != null; p = p.Parent) {
					if (p.IdxForm == bfidx) {
						appartiene = true;
						break;
					}
				}
				if (appartiene) {
					first = i;
					break;
				}
			}
		}

		// se la form è già presente restituisce una copia
		for (int t = 1; t < CmdLin.length; t++) {
			if (CmdLin[t] != null) {
				boolean appartiene = false;
				{
					for (ACommand p = CmdLin[t]; p != null; p = p.Parent) {
						if (p.IdxForm == formidx) {
							appartiene = true;
							break;
						}
					}
				}
				if (appartiene) {
					return t - first;
				}
			}
		}
		int ns;
		// prende il numero di spazi vuoti
		if (cmdlist.size() == 0)
			return 0;
		ns = Glb.GetObjects(this.CmdLin, cmdlist.size(), FilledTo[1]);
		// se non ci sono spazi vuoti lo crea
		if (ns == 0) {
			ns = this.CmdLin.length;
			ACommand temp[] = new ACommand[ns + cmdlist.size()];
			System.arraycopy(this.CmdLin, 0, temp, 0, this.CmdLin.length);
			this.CmdLin = temp;
		}
		// copia gli oggetti
		i = 0;
		ListIterator lit = cmdlist.listIterator();
		while (lit.hasNext()) {
			ACommand c = (ACommand) lit.next();
			this.CmdLin[ns + i] = c;
			c.Index = ns + i;
			i++;
		}
		return ns - first;
	}

	/**
	 * Matches formidx exactly, without masking, and leaves null holes that every scan skips.
	 */
	public void CloseMultipleForm(int formidx) {
		int i;
		for (i = 1; i < CmdLin.length; i++) {
			if (CmdLin[i] != null) {
				boolean appartiene = false;
				{
					for (ACommand p = CmdLin[i]; p != null; p = p.Parent) {
						if (p.IdxForm == formidx) {
							appartiene = true;
							break;
						}
					}
				}
				if (appartiene) {
					this.CmdLin[i] = null;
				}
			}
		}
		for (i = 1; i < CmdSets.length; i++) {
			if (CmdSets[i] != null && CmdSets[i].IdxForm == formidx) {
				this.CmdSets[i] = null;
			}
		}
	}

	public String GetRD3Ident() {
		return GetRD3Name();
	}

	private String GetRD3Name() {
		return "cmh"; // commands handler
	}

	/**
	 * Dirty state for the handler's own properties. SetRD3Property handles only property 0.
	 */
	private boolean RD3Changed = false;
	private com.melretor.is.BitArray RD3PropChg = new com.melretor.is.BitArray(1);

	protected void RD3Change(int idx) {
		RD3Change(idx, true);
	}

	protected void RD3Change(int idx, boolean value) {
		RD3PropChg.set(idx, value);
		RD3Changed = true;
	}

	/**
	 * A full tree creates a "cmh" element and writes every property. Incremental mode creates an
	 * "ins" node when any set is new, a "chg" node when only its own properties changed, or
	 * nothing. New sets render in full under mynode. Other sets diff into mynode for a full tree,
	 * or straight into pnode. A positive formidx limits the sets to that form.
	 */
	protected boolean RD3RenderDifferences(XMLNode pnode, boolean fulltree, int formidx) {
		XMLNode mynode = null;
		if (!fulltree) {
			for (int i = 0; i < CmdSets.length; i++) {
				if (CmdSets[i] != null && CmdSets[i].RD3NewObj) {
					mynode = pnode.AddNewElement("ins");
					mynode.SetAttribute("parid", GetRD3Name());
					break;
				}
			}
		} else
			mynode = pnode.AddNewElement(GetRD3Ident());

		if (mynode == null) {
			if (RD3Changed) {
				mynode = pnode.AddNewElement("chg");
			}
		}
		if (mynode != null)
			mynode.SetAttribute("id", GetRD3Ident());

		boolean diff = RD3Changed;
		if (fulltree || RD3Changed) {
			for (int i = 0; i < RD3PropChg.length(); i++) {
				if (RD3PropChg.get(i) || fulltree)
					SetRD3Property(i, mynode, fulltree);
			}
			RD3Changed = false;
			RD3PropChg.set(0, RD3PropChg.length(), false);
		}
		if(fulltree){
			if(this.ClickEventDef != 7)
				mynode.SetAttribute("clk", Integer.toString(this.ClickEventDef));
			if(SuppressMenuAnimationDef != null)
				mynode.SetAttribute("sma", SuppressMenuAnimationDef);
		}
		// The result is true when the handler's own properties changed or an existing set reported
		// a difference; new sets do not affect it.
		XMLNode pn = (fulltree ? mynode : pnode);
		for (int i = CmdSets.length - 1; i >= 1; i--) {
			ACommand cmdset = CmdSets[i];
			if (cmdset != null && (formidx <= 0 || cmdset.IdxForm == formidx)) {
				if (cmdset.IsMenu) {
					DTTTrace(MainFrm, i, 8);
				} else if (cmdset.IsToolbar && cmdset.ToolCont == -1) {
					DTTTrace(MainFrm, i, 9);
				}else if (cmdset.IsToolbar){
					boolean flAddTrace = false;
					if (MainFrm.ActiveForm() != null && cmdset.IdxForm == MainFrm.ActiveForm().FormIdx){
						flAddTrace = true;
					}
					for (int t = 0; t < MainFrm.StackForm.size(); t++) {
						WebForm f = (WebForm) MainFrm.StackForm.get(t);
						if (f.Docked && f.FormIdx == cmdset.IdxForm) {
							flAddTrace = true;
							break;
						}
					}
					if (flAddTrace){
						DTTTrace(MainFrm, i, 11);
					}
				}
				if (cmdset.RD3NewObj) {
					cmdset.RD3RenderDifferences(mynode, true);
					cmdset.RD3NewObj = false;
				} else {
					diff |= cmdset.RD3RenderDifferences(pn, fulltree);
				}
			}
		}
		// Moving mynode to the end of pnode places it after the sets' own changes.
		if (!fulltree && mynode != null) {
			pnode.RemoveNode(mynode);
			pnode.GetNode().appendChild(mynode.GetNode());
		}
		return diff;
	}

	/**
	 * In a full tree, "sup" is written only when the menu is suppressed; in incremental passes it
	 * is always written, as "1" or "0".
	 */
	public void SetRD3Property(int idx, XMLNode t, boolean nodef) {
		switch (idx) {
		case 0:
			// suppress menu flag
			if (iSuppressMenu == true || !nodef) {
				t.SetAttribute("sup", (iSuppressMenu ? "1" : "0"));
			}
			break;
		}
	}

	/**
	 * Left out of the full tree while it still holds 7.
	 */
	public int ClickEventDef = 7;
	public String SuppressMenuAnimationDef = null;

	/**
	 * Fires the drag event on the owning form or MainFrm with an empty draginfo, which the handler
	 * may fill. draginfo then goes to the drop target. A WebFrame receives it, unless oid starts
	 * with "tab" and the frame is tabbed, in which case the tab frame's OTabView receives it. An
	 * ACommand target goes through GenericDrop, and other targets get only the drag event.
	 */
	public void GenericDrag(XMLNode node, ACommand dragcmd,
			Object dropObj) {
		int ChildIdx = -1;
		com.melretor.is.ACommand CmdSet = dragcmd.Parent;

		for (int i = 0; i < CmdSet.uCommands(); i++) {
			if (CmdSet.bCommands(i).Index == dragcmd.Index) {
				ChildIdx = i;
				break;
			}
		}
		IDVariant draginfo = new IDVariant();
		if (dragcmd.Parent.IdxForm == 0) {
			MainFrm.DTTObj.AddMsg(3,
					dragcmd.Parent.iGuid, 188,
					"CmdHandler.GenericDrag", "MainFrm: Fire CmdSet "
							+ dragcmd.Parent.Code + ".OnGenericDrag Event");

			MainFrm.OnCmdSetGeneralDrag(dragcmd.Parent, draginfo,
					new IDVariant(dragcmd.Index), new IDVariant(ChildIdx));
		} else {
			com.melretor.is.WebForm frm = MainFrm.GetFormByIndex(
					dragcmd.Parent.IdxForm, MainFrm.GetLiveForms());
			if (frm != null) {
				MainFrm.DTTObj.AddMsg(3,
						dragcmd.Parent.iGuid, 188,
						"CmdHandler.GenericDrag", "Form " + frm.Caption()
								+ ": Fire CmdSet " + dragcmd.Parent.Code
								+ ".GenericDrag Event");
				frm.OnCmdSetGeneralDrag(dragcmd.Parent, draginfo,
						new IDVariant(dragcmd.Index), new IDVariant(ChildIdx));
			}
		}

		if (dropObj instanceof WebFrame) {
			WebFrame wf = (WebFrame) dropObj;
			String dropid = node.GetAttribute("oid");
			if (dropid.startsWith("tab") && wf.Parent != null
					&& wf.FrIndex > -1
					&& wf.Parent.Frames[wf.FrIndex].InTabbed
					&& wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx] != null) {
				OTabView tw = (OTabView) (wf.Parent.Frames[wf.Parent.Frames[wf.FrIndex].TabIdx].Content);
				tw.GenericDrop(node, draginfo);
			} else {
				wf.GenericDrop(node, draginfo);
			}
		}
		if (dropObj instanceof ACommand) {
			GenericDrop((ACommand) dropObj, draginfo);
		}

	}

	/**
	 * Mirrors GenericDrag. ChildIdx is the drop command's position in its parent, or -1, and the
	 * event goes to MainFrm or to the owning live form.
	 */
	public void GenericDrop(ACommand dropcmd, IDVariant draginfo) {
		int ChildIdx = -1;
		com.melretor.is.ACommand CmdSet = dropcmd.Parent;

		for (int i = 0; i < CmdSet.uCommands(); i++) {
			if (CmdSet.bCommands(i).Index == dropcmd.Index) {
				ChildIdx = i;
				break;
			}
		}
		if (dropcmd.Parent.IdxForm == 0) {
			MainFrm.DTTObj.SetRequestName("Generic Drop","CmdSet"+dropcmd.Parent.Code+" Generic Drop", 50);
			MainFrm.DTTObj.AddMsg(3,
					dropcmd.Parent.iGuid, 188,
					"Acommand.GenericDrop", "MainFrm: Fire CmdSet "
							+ dropcmd.Parent.Code + ".OnGenericDrop Event");
			MainFrm.OnCmdSetGeneralDrop(dropcmd.Parent, draginfo,
					new IDVariant(dropcmd.Index), new IDVariant(ChildIdx));
		} else {
			com.melretor.is.WebForm frm = MainFrm.GetFormByIndex(
					dropcmd.Parent.IdxForm, MainFrm.GetLiveForms());
		
			if (frm != null) {
				MainFrm.DTTObj.SetRequestName("Generic Drop","CmdSet"+dropcmd.Parent.Code+" Generic Drop", 50);
				MainFrm.DTTObj.AddMsg(3,
						dropcmd.Parent.iGuid, 188,
						"CmdHandler.GenericDrop", "Form " + frm.Caption()
								+ ": Fire CmdSet " + dropcmd.Parent.Code
								+ ".OnGenericDrop Event");
				frm.OnCmdSetGeneralDrop(dropcmd.Parent, draginfo,
						new IDVariant(dropcmd.Index), new IDVariant(ChildIdx));
			}
		}
	}

	/**
	 * FrmIndex 0 returns the main-frame sets, in index order.
	 */
	public IDArray GetCommandSets(int FrmIndex) {
		IDArray arr = new IDArray();
		for (int j = 1; j < CmdSets.length; j++) {
			if (CmdSets[j] != null) {
				if (CmdSets[j].IdxForm == FrmIndex) {
					arr.add_Object(CmdSets[j]);
				}
			}
		}
		return arr;
	}

	/**
	 * Matches Code, not CmdCode, checking sets before commands.
	 */
	public com.melretor.is.ACommand GetCommandByDBCode(String Code) {
		for (int i = 1; i < CmdSets.length; i++) {
			if (CmdSets[i] != null && CmdSets[i].Code != null
					&& CmdSets[i].Code.equals(Code)) {
				return CmdSets[i];
			}
		}
		for (int i = 1; i < CmdLin.length; i++) {
			if (CmdLin[i] != null && CmdLin[i].Code != null && CmdLin[i].Code.equals(Code)) {
				return CmdLin[i];
			}
		}
		return null;
	}

	/**
	 * Level 1 entries live in CmdSets and deeper ones in CmdLin; leaves always report false.
	 */
	public boolean GenericCmdExpanded(com.melretor.is.ACommand cmd) {
		if (cmd.uCommands()==0) return false;
		if (cmd.Level == 1)
			return CmdSetExpanded(cmd.Index);
		else
			return CmdExpanded(cmd.Index);
	}

	public void set_GenericCmdExpanded(com.melretor.is.ACommand cmd,
			boolean Expanded) {
		if (cmd.uCommands()==0) return;
		if (cmd.Level == 1)
			set_CmdSetExpanded(cmd.Index, Expanded);
		else
			set_CmdExpanded(cmd.Index, Expanded);
	}

	/**
	 * Entries with children are ignored, so only leaves are clicked.
	 */
	public void CommandClick(ACommand Cmd) {
		if (Cmd.uCommands()>0) return;
		CmdClick(Cmd.Index);
	}
	
	public int AppendCommand(int CmdSet, com.melretor.is.ACommand Cmd, boolean MainCmdSet) {
		ACommand cSet = MainCmdSet ? this.CmdSets[CmdSet] : this.CmdLin[CmdSet];
		return AppendCommand(cSet, Cmd);
	}
	
	/**
	 * CmdLin grows by exactly one: an empty table becomes length 2 with Cmd at slot 1, and length
	 * 5 becomes 6 with Cmd at slot 5. cSet.iCommands gets one more slot before AddCommand. The new
	 * command inherits form, menu and toolbar kind, and Level+1. Main-frame parents without
	 * iAllowPWA seed status from form 0, others from the active form.
	 */
	public int AppendCommand(com.melretor.is.ACommand cSet, com.melretor.is.ACommand Cmd) {
		ACommand[] oldCmdLin = this.CmdLin;
		this.CmdLin = new ACommand[Math.max(this.CmdLin.length, 1)+1];
		System.arraycopy(oldCmdLin, 0, this.CmdLin, 0, oldCmdLin.length);
		this.CmdLin[this.CmdLin.length-1] = Cmd;
		
		ACommand[] oldiCommands = cSet.iCommands;
		cSet.iCommands = new ACommand[cSet.iCommands.length+1];
		System.arraycopy(oldiCommands, 0, cSet.iCommands, 0, oldiCommands.length);
		
		cSet.AddCommand(Cmd);
		Cmd.RD3NewObj = true;
		Cmd.Parent = cSet;
		Cmd.Index = this.CmdLin.length-1;
		Cmd.Level = cSet.Level+1;
		Cmd.IdxForm = cSet.IdxForm;
		Cmd.IsMenu = cSet.IsMenu;
		Cmd.IsToolbar = cSet.IsToolbar;
		int pidx = !cSet.iAllowPWA && Cmd.IdxForm == 0 ? 0 : MainFrm.ActiveFormIdx(); 
		Cmd.InitStatus(Cmd.bEnabled(pidx), Cmd.bVisible(pidx), Cmd.bChecked(pidx));
		return Cmd.Index;
	}

	/**
	 * Grows CmdSets the same way and marks the set as level 1. Form-owned sets get ToolCont 0
	 * instead of -1, so they never count as main toolbars. Checked state starts false.
	 */
	public int AppendCmdSet(com.melretor.is.ACommand CmdSet) {
		ACommand[] oldCmdSets = this.CmdSets;
		this.CmdSets = new com.melretor.is.ACommand[Math.max(this.CmdSets.length, 1)+1];
		System.arraycopy(oldCmdSets, 0, this.CmdSets, 0, oldCmdSets.length);
		this.CmdSets[this.CmdSets.length-1] = CmdSet;
		
		CmdSet.RD3NewObj = true;
		CmdSet.IsCmdSet = true;
		CmdSet.Index = this.CmdSets.length-1;
		CmdSet.Level = 1;
		if(CmdSet.IdxForm >0) CmdSet.ToolCont = 0;
		int pidx = !CmdSet.iAllowPWA && CmdSet.IdxForm == 0 ? 0 : MainFrm.ActiveFormIdx(); 
		CmdSet.InitStatus(CmdSet.bEnabled(pidx), CmdSet.bVisible(pidx), false);
		return CmdSet.Index;
	}
}
