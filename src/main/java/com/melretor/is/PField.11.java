package com.melretor.is;
import com.melretor.IDVariant;

import java.io.Serializable;
import java.util.ArrayList;

public final class PField implements Serializable {
	/**
	 * While this is -1, SetBadge always writes the field-level badge.
	 */
	public int IdxPanel = -1;
	int EditorType = 0;
	ArrayList FontList;
	ArrayList ColorList;
	ArrayList TokenList;
	boolean iShowEditorToolbar = true;
	/**
	 * -1 has every bit set, so every toolbar command starts enabled.
	 */
	int iToolCommandEnabled = -1;
	String iDefaultFormatting = "";

	protected boolean sendSelection = false;
	protected int selStart = -1;
	protected int selEnd = -1;

	public void set_TextSelection(int start, int end) {
		selStart = start;
		selEnd = end;
		// select the text field if needed
		if (!Parent.Parent.ActiveElement.equals("F" + Parent.FrIndex
				+ "C" + Index + "R" + Parent.AttR))
			Parent.SetInput(-1, Index, 2, true, true);
		// mark for sending selection
		sendSelection = true;
	}

	protected String iWaterMark = "";

	public String WaterMark() {
		return iWaterMark;
	}

	public void set_WaterMark(String w) {
		iWaterMark = w;
		RD3Change(65);
	}

	public String iClassName;

	public String ClassName() {
		return iClassName;
	}

	public void set_ClassName(String c) {
		iClassName = c;
		RD3Change(75);
	}

	public String iBadge = "";

	// While a row is being validated, the badge goes to that row's value
	public void SetBadge(String NewValue) {
		if ((Parent.ValidatingRow != -1)
				&& (IdxPanel != -1))
			Values[Parent.ValidatingRow].Badge = NewValue;
		else if (!iBadge.equals(NewValue)) {
			iBadge = NewValue;
			RD3Change(68);
		}
	}

	public void setFieldEditor() {
		// This replaces the lists with defaults and drops any colors, fonts or tokens added
		// before. The new empty TokenList is not signalled.
		ColorList = new ArrayList();
		ColorList.add("#FFFF00");
		ColorList.add("#00FF00");
		ColorList.add("#FF7200");
		ColorList.add("#00FFFF");
		ColorList.add("#FF00FF");
		ColorList.add("#0000FF");
		ColorList.add("#FF0000");
		ColorList.add("#000080");
		ColorList.add("#008080");
		ColorList.add("#008000");
		ColorList.add("#800080");
		ColorList.add("#800000");
		ColorList.add("#808000");
		ColorList.add("#808080");
		ColorList.add("#C0C0C0");
		ColorList.add("#000000");
		ColorList.add("#FFFFFF");
		ColorList.add("transparent");

		FontList = new ArrayList();
		PVLItem v;
		v = new PVLItem();
		v.Name = "Arial";
		v.Value = new IDVariant("Arial");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Times New Roman";
		v.Value = new IDVariant("Times New Roman");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Helvetica";
		v.Value = new IDVariant("Helvetica");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Tahoma";
		v.Value = new IDVariant("Tahoma");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Verdana";
		v.Value = new IDVariant("Verdana");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Courier New";
		v.Value = new IDVariant("Courier New");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Impact";
		v.Value = new IDVariant("Impact");
		FontList.add(v);
		v = new PVLItem();
		v.Name = "Georgia";
		v.Value = new IDVariant("Georgia");
		FontList.add(v);

		TokenList = new ArrayList();

		RD3Change(69); // ColorList
		RD3Change(70); // FontList
	}

	public void AddColor(int col) {
		AddColor(Glb.GetWebColor(col));
	}

	public void AddColor(String col) {
		// Outside editor type 1 with UseIDEditor on, changes to the editor lists are silently
		// ignored.
		if (EditorType != 1
				|| !Parent.MainFrm.ParamsObj().UseIDEditor)
			return;
		ColorList.add(col);
		RD3Change(69); // ColorList
	}

	public void ClearColors() {
		if (EditorType != 1
				|| !Parent.MainFrm.ParamsObj().UseIDEditor)
			return;
		ColorList.clear();
		RD3Change(69);
	}

	public void AddFont(String fnt) {
		// The font is used as both its value and its display name.
		AddFont(fnt, fnt);
	}

	public void AddFont(String fnt, String fntname) {
		if (EditorType != 1
				|| !Parent.MainFrm.ParamsObj().UseIDEditor)
			return;

		PVLItem v = new PVLItem();
		v.Name = fntname;
		v.Value = new IDVariant(fnt);
		FontList.add(v);

		RD3Change(70); // FontList
	}

	public void ClearFonts() {
		if (EditorType != 1
				|| !Parent.MainFrm.ParamsObj().UseIDEditor)
			return;
		FontList.clear();
		RD3Change(70);
	}

	public void AddToken(String name, String value) {
		if (EditorType != 1
				|| !Parent.MainFrm.ParamsObj().UseIDEditor)
			return;

		PVLItem v = new PVLItem();
		v.Name = name;
		v.Value = new IDVariant(value);
		TokenList.add(v);

		RD3Change(71); // TokenList
	}

	public void ClearTokens() {
		if (EditorType != 1
				|| !Parent.MainFrm.ParamsObj().UseIDEditor)
			return;
		TokenList.clear();
		RD3Change(71);
	}

	public boolean ShowEditorToolbar() {
		return iShowEditorToolbar;
	}

	public void set_ShowEditorToolbar(boolean show) {
		iShowEditorToolbar = show;
		RD3Change(72);
	}

	public void SendEditorCommand(String command) {
		SendEditorCommand(command, "", true);
	}

	public void SendEditorCommand(String command, String value) {
		SendEditorCommand(command, value, true);
	}

	public void SendEditorCommand(String command, String value,
			boolean restoreSelection) {

		RD3Event ev = Parent.MainFrm.RD3AddEvent("edcmd", GetRD3Ident());
		ev.SetAttribute("CMD", command);
		// restoreSelection is sent as "-1" for true and "0" for false.
		ev.SetAttribute("RES", restoreSelection ? "-1" : "0");
		// An empty value is not sent, so it looks the same as no value. The value must not be
		// null.
		if (value.length() > 0)
			ev.SetAttribute("VAL", value);
	}

	public void SetToolbarCommandEnabled(int cmd, boolean st) {
		int olde = iToolCommandEnabled;
		// Clears the cmd bits, then sets them again only when st is true. For example, with all
		// enabled (-1), cmd=4 and st=false give ...11111011. A change is sent only if the mask
		// differs.
		iToolCommandEnabled = (iToolCommandEnabled & ~cmd) | (st ? cmd : 0);
		if (olde != iToolCommandEnabled)
			RD3Change(73);
	}

	public boolean IsToolbarCommandEnabled(int cmd) {
		// With a multi-bit cmd, this is true if any one of those bits is enabled.
		return (iToolCommandEnabled & cmd) != 0;
	}

	public String DefaultFormatting() {
		return iDefaultFormatting;
	}

	public void set_DefaultFormatting(String def) {
		iDefaultFormatting = def;
		RD3Change(74);
	}

	public String QBEComboFilterValue = null;
	public String QBEFilterPopup = null;

	public void ExecuteLISTQBECombo(String filterValue, String popupId) {
		QBEComboFilterValue = filterValue;
		QBEFilterPopup = popupId;
		RD3Change(78);
	}
	
	public boolean iRowBreakBefore = false;
	public boolean RowBreakBefore() {
		return this.iRowBreakBefore;
	}
	public void set_RowBreakBefore(boolean val) {
		iRowBreakBefore = val;
		RD3Change(80);
	}

	IDPanel Parent;
	int Index;
	PValue[] Values = new PValue[0];
}
