package com.melretor.is;
import com.melretor.IDPreparedStatement;
import com.melretor.IDVariant;
import com.melretor.XMLDoc;
import com.melretor.XMLNode;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Panel whose field layout, sort order and group collapse state can be written to XML, read back
 * from it, and saved per language, group and user in the RTCU_ tables.
 */
public final class IDPanel extends WebFrame implements Serializable
{

	public int                         ListWidth             = 0;

	PField                             Fields[];
	PPage                              Pages[];
	PGroup                             Groups[];

	// Sorting structure
	ArrayList                          SortingList           = new ArrayList();

	/**
	 * Written as "fcols" by PanelConfiguration; set_PanelConfiguration requires it and returns
	 * false when it is missing or not an integer.
	 */
	int                                iFixedCols            = 0;

	/**
	 * Both tab arrays are indexed by tab position and hold field indexes. set_PanelConfiguration
	 * writes index Fields.length, so each array needs at least Fields.length + 1 slots.
	 */
	public int                         FormTabOrder[];                         // Contains field indexes of the form
													    // (dim1 index) in tabulation order
	public int                         ListTabOrder[];                         // Contains field indexes of the list
													    // (dim0 index) in tabulation order

	// ---------------------------------------------------------------------------------------------------------------
	// PanelConfiguration
	// This method returns the XML structure that describes the panel layout
	// -------------------------------------------------------------------------------------------------------------

	public String PanelConfiguration()
	{
		String x;
		XMLDoc d;
		XMLNode r, z;
		PField f;

		d = new XMLDoc();
		r = d.AddNewElement("panel");
		r.SetAttribute("code", this.Code);
		r.SetAttribute("fcols", Integer.toString(iFixedCols));
		// The panel width is read from the parent's frame entry, not from this object.
		r.SetAttribute("width", Integer.toString(Parent.Frames[FrIndex].Width));
		r.SetAttribute("lwidth", Integer.toString(ListWidth));
		x = "";
		for (ListIterator it = SortingList.listIterator(); it.hasNext();)
		{
			f = (PField) it.next();
			if (x.length() > 0)
			{
				x += ",";
			}
			// Field 0 descending cannot be told apart from ascending as "-0", so Integer.MIN_VALUE
			// marks it. For example, index 3 ascending gives "3", descending gives "-3", and field
			// 0 descending gives "-2147483648".
			if ((f.Index == 0) && (f.SortMode != 1))
			{
				x += Integer.MIN_VALUE;
			}
			else
			{
				x += (f.SortMode == 1 ? "" : "-") + f.Index;
			}
		}
		r.SetAttribute("sort", x);

		for (int iGrp = 0; iGrp < Groups.length; iGrp++)
		{
			PGroup grp = Groups[iGrp];
			if (grp.Collapsible)
			{
				z = r.AddNewElement("group");
				z.SetAttribute("guid", grp.iGuid);
				z.SetAttribute("clp", grp.Collapsed ? "1" : "0");
			}
		}

		// calculate Tab Order
		int tbo = 0;
		boolean first = true; // the first field is always written
		for (int i = 0; i < Fields.length; i++)
		{
			// The same test is repeated in set_PanelConfiguration; fields that fail it are moved
			// to the end of the tab orders there, so both places must change together.
			if (first || ((Fields[i].Flags & 0x20000) != 0) || ((Fields[i].Flags & 0x40000) != 0))
			{
				f = Fields[i];
				z = r.AddNewElement("field");
				z.SetAttribute("code", f.Code);
				z.SetAttribute("idxpan", Integer.toString(f.IdxPanel));
				z.SetAttribute("lw", Integer.toString(f.ListWidth));
				z.SetAttribute("vis", ((f.Flags & 2) == 0) ? "0" : "1");
				if (IsAdvTabOrderEnabled())
				{
					z.SetAttribute("ftab", Integer.toString(GetFieldIdxTabOrder(f.Index, 1)));
					z.SetAttribute("ltab", Integer.toString(GetFieldIdxTabOrder(f.Index, 0)));
				}
				else
				{
					// Without advanced tab order, form and list get the same running number,
					// counting only the fields written here.
					z.SetAttribute("ftab", Integer.toString(tbo));
					z.SetAttribute("ltab", Integer.toString(tbo));
					tbo++;
				}
				z.SetAttribute("fil", f.VisualFlag(4096) ? "1" : "0");
				z.SetAttribute("sil", f.VisualFlag(8192) ? "1" : "0");
			}
			first = false;
		}

		return d.SaveToString();
	}

	/**
	 * Per-field data read from one <field> node. TabOrd[0] is the list order and TabOrd[1] the
	 * form order, matching iOrd below. Handled marks fields already placed in the current pass.
	 */
	class XMLFld
	{
		public PField Fld;
		public int FldIdx;
		public int ListWidth;
		public int TabOrd[] = new int[2];
		public String Visible;
		public boolean Handled = false;

	}

	// ---------------------------------------------------------------------------------------------------------------
	// SetPanelConfiguration
	// This method rebuilds the panel layout from the given xml configuration
	// -------------------------------------------------------------------------------------------------------------

	public boolean set_PanelConfiguration(String xmlconfiguration)
	{
		XMLDoc d;
		XMLNode r, z;
		String x;
		int idx;
		ArrayList XmlFields;
		XMLFld xmlf;
		String OnErrorStr;
		boolean FirstFld;

		try
		{
			// Check parameter
			if ((xmlconfiguration == null) || (xmlconfiguration.length() == 0))
			{
				MainFrm.DTTObj.AddMsg(1, iGuid, 170, "name", "Panel " + GetDTTCaption()
						+ ": SetPanelConfiguration: Parameter null or empty");
				return false;
			}

			d = new XMLDoc();
			d.LoadFromString(xmlconfiguration);

			if (!d.HasNextNode())
			{
				MainFrm.DTTObj.AddMsg(1, iGuid, 200, "name", "Panel " + GetDTTCaption()
						+ ": SetPanelConfiguration: Empty XML document");
				return false;
			}
			r = d.GetNextNode();
			// There may or may not be an XML declaration here.
			if ((r != null) && (r.Name().compareToIgnoreCase("xml") == 0))
			{
				// A leading xml declaration node is skipped; the next node must be <panel>.
				r = d.HasNextNode() ? d.GetNextNode() : null;
			}
			if ((r == null) || (r.Name().compareToIgnoreCase("panel") != 0))
			{

				MainFrm.DTTObj.AddMsg(1, iGuid, 200, "name", "Panel " + GetDTTCaption()
						+ ": SetPanelConfiguration: Missing Root node");
				return false;
			}
			x = r.GetAttribute("code");
			// The panel code is compared ignoring case.
			if ((x == null) || (x.compareToIgnoreCase(Code) != 0))
			{
				if (x == null)
				{
					OnErrorStr = "Panel " + GetDTTCaption() + ": SetPanelConfiguration: Missing CODE node";
				}
				else
				{
					OnErrorStr = "Panel " + GetDTTCaption() + ": SetPanelConfiguration: The given configuration is not for this panel (my code is " + Code
							+ ", the xml panel's code is " + x + ")";
				}
				MainFrm.DTTObj.AddMsg(1, iGuid, 180, "name", OnErrorStr);
				return false;
			}

			// creates an xml field list for this panel
			XmlFields = new ArrayList();
			while (r.HasNextNode())
			{
				z = r.GetNextNode();

				if (z.Name().compareToIgnoreCase("group") == 0)
				{
					// A group guid that matches no group is ignored. Group nodes then reach the
					// field check below and are skipped by it.
					x = z.GetAttribute("guid");
					for (int iG = 0; iG < Groups.length; iG++)
					{
						PGroup g = Groups[iG];
						if (g.iGuid.equals(x))
						{
							g.Collapsed = z.GetAttribute("clp").equals("1");
							break;
						}
					}
				}

				if (z.Name().compareToIgnoreCase("field") != 0)
				{
					continue;
				}
				x = z.GetAttribute("code");
				String tempIdxPan = z.GetAttribute("idxpan");
				// An empty idxpan passes -999 to FindField.
				idx = this.FindField(x, (tempIdxPan.length() > 0) ? Integer.parseInt(tempIdxPan) : -999);
				if (idx == -1)
				{
					// the field does not exist anymore: just inform the user and skip it
					if (x != null)
					{
						MainFrm.DTTObj.AddMsg(1, iGuid, 189, "name", "Panel " + GetDTTCaption()
								+ ": SetPanelConfiguration: the Field " + x + " does not exist anymore. Skipping field configuration...");
					}
					continue; // skips this field
				}
				// Store xmlf data
				try
				{
					xmlf = new XMLFld();
					// The entry is added before its attributes are parsed, but any parse error
					// returns false, so a partial entry is never used.
					XmlFields.add(xmlf);
					xmlf.Fld = Fields[idx];
					xmlf.FldIdx = idx;
					// A non-integer lw, ltab or ftab aborts the whole call. Group states and
					// visual flags already applied to earlier fields stay applied.
					xmlf.ListWidth = Integer.parseInt(z.GetAttribute("lw"));
					xmlf.TabOrd[0] = Integer.parseInt(z.GetAttribute("ltab"));
					xmlf.TabOrd[1] = Integer.parseInt(z.GetAttribute("ftab"));
					xmlf.Visible = z.GetAttribute("vis");
					if (!("".equals(z.GetAttribute("sil"))))
					{
						xmlf.Fld.set_VisualFlag(8192, "1".equals(z.GetAttribute("sil")));
					}
					if (!("".equals(z.GetAttribute("fil"))))
					{
						xmlf.Fld.set_VisualFlag(4096, "1".equals(z.GetAttribute("fil")));
					}
				}
				catch (Exception e)
				{
					MainFrm.DTTObj.AddMsg(1, iGuid, 189, "name", "Panel " + GetDTTCaption()
							+ ": SetPanelConfiguration: some of the Field " + x + " attributes are not integer");
					return false;
				}
			}

			// apply the FIELDS data - first the list then the form, updating ListTabOrder or FormTabOrder; dim 0
			// is for the list, dim 1 is for the form
			if (XmlFields.size() != Fields.length)
			{
				MainFrm.DTTObj.AddMsg(2, iGuid, 196, "name", "Panel " + GetDTTCaption()
						+ ": SetPanelConfiguration: the panel has a different number of fields with respect to the given configuration (FieldCount = "
						+ Fields.length + ", XML FieldCount = " + XmlFields.size() + ")");
			}
			if (XmlFields.size() > 0)
			{
				if (!IsAdvTabOrderEnabled())
				{
					InitTabOrder();
				}

				// Pass 0 rebuilds ListTabOrder and applies widths and visibility. Pass 1 only
				// rebuilds FormTabOrder, so Handled must be reset before it.
				for (int iOrd = 0; iOrd <= 1; iOrd++)
				{
					if (iOrd == 1)
					{
						for (idx = 0; idx < XmlFields.size(); idx++)
						{
							((XMLFld) XmlFields.get(idx)).Handled = false;
						}
					}

					int[] TabOrder = iOrd == 0 ? ListTabOrder : FormTabOrder;
					XMLFld CurrFldMoved, LastFldMoved = null;
					// Selection by smallest TabOrd; on ties the earlier XML node wins because the
					// comparison is strict. The first field picked keeps its current position, and
					// each later one is placed right after the previous one.
					do
					{
						// Find the minimum order XML field node to be handled (basically this is a sorting algorithm)
						CurrFldMoved = null;
						for (idx = 0; idx < XmlFields.size(); idx++)
						{
							xmlf = (XMLFld) XmlFields.get(idx);
							if (!xmlf.Handled)
							{
								if ((CurrFldMoved == null) || (xmlf.TabOrd[iOrd] < CurrFldMoved.TabOrd[iOrd]))
								{
									CurrFldMoved = xmlf;
								}
							}
						}
						if (CurrFldMoved == null)
						{
							break;
						}
						CurrFldMoved.Handled = true;

						// From the second field on, move the field right after the last moved one
						if (LastFldMoved != null)
						{
							// Remove from the old place
							int CurrTabOrd = GetFieldIdxTabOrder(CurrFldMoved.FldIdx, iOrd);
							int LastTabOrd = GetFieldIdxTabOrder(LastFldMoved.FldIdx, iOrd);
							// The positions from GetFieldIdxTabOrder are used as TabOrder indexes.
							// For example, with [0,1,2,3,x], placing field 1 after field 3 gives
							// [0,2,3,0,x] after removal, then [0,2,3,1,0] after insertion.
							for (idx = 0; idx < Fields.length - 1; idx++)
							{
								if (idx >= CurrTabOrd)
								{
									TabOrder[idx] = TabOrder[idx + 1];
								}
							}
							TabOrder[Fields.length - 1] = 0;
							// Add to new place
							if (LastTabOrd > CurrTabOrd)
							{
								LastTabOrd--;
							}
							for (idx = Fields.length - 1; idx >= 0; idx--)
							{
								if (idx >= LastTabOrd)
								{
									TabOrder[idx + 1] = TabOrder[idx];
								}
							}
							TabOrder[LastTabOrd + 1] = CurrFldMoved.FldIdx;

						}
						// Apply configuration to fields (don't touch page indexes)
						if (iOrd == 0) // list
						{
							set_ObjRect(2, CurrFldMoved.Fld.Index, 2, 0, CurrFldMoved.ListWidth);
							// An empty vis attribute leaves the field's visibility unchanged.
							if (CurrFldMoved.Visible.length() > 0)
							{
								SetFlags(2, CurrFldMoved.Fld.Index, CurrFldMoved.Visible.equals("1") ? 2 : 0, 2);
							}
						}
						LastFldMoved = CurrFldMoved;
					}
					while (true);
				}
				FirstFld = true;
				for (int iField = 0; iField < Fields.length; iField++)
				{
					// Fields that PanelConfiguration does not write are moved to the
					// second-to-last slot of both tab orders, after the reordered fields.
					if ((!FirstFld) && ((Fields[iField].Flags & 0x20000) == 0) && ((Fields[iField].Flags & 0x40000) == 0))
					{
						// Delete the field from the tab order list and put it back at the end
						idx = -1;
						for (int iTab = 0; iTab < this.ListTabOrder.length; iTab++)
						{
							if (ListTabOrder[iTab] == iField)
							{
								idx = ListTabOrder[iTab];
							}
							if (idx != -1)
							{
								if (iTab < ListTabOrder.length - 1)
								{
									ListTabOrder[iTab] = ListTabOrder[iTab + 1];
								}
							}

						}
						ListTabOrder[ListTabOrder.length - 2] = idx;
						idx = -1;
						for (int iTab = 0; iTab < this.FormTabOrder.length; iTab++)
						{
							if (FormTabOrder[iTab] == iField)
							{
								idx = FormTabOrder[iTab];
							}
							if (idx != -1)
							{
								if (iTab < FormTabOrder.length - 1)
								{
									FormTabOrder[iTab] = FormTabOrder[iTab + 1];
								}
							}
						}
						FormTabOrder[FormTabOrder.length - 2] = idx;

					}
					FirstFld = false;
				}
				// Layout is recalculated only when at least one XML field matched.
				CalcLayout();
			}

			try
			{
				// Reached after the field layout has been applied, so returning false here does
				// not undo it.
				this.iFixedCols = Integer.parseInt(r.GetAttribute("fcols"));
			}
			catch (Exception e)
			{
				MainFrm.DTTObj.AddMsg(1, iGuid, 198, "name", "Panel " + GetDTTCaption()
						+ ": SetPanelConfiguration: Invalid format while reading FixedColumns property from configuration");
				return false;
			}

			if (r.HasAttribute("sort")) // the sort attribute is optional
			{
				try
				{
					// The sort list is cleared before parsing. An empty "sort" leaves sorting
					// cleared without calling EnableSorting, and a bad entry returns false with
					// the list partly rebuilt.
					ResetSortList();
					if (r.GetAttribute("sort").length() > 0)
					{
						for (String s : r.GetAttribute("sort").split(","))
						{
							idx = Integer.parseInt(s);
							if (idx == Integer.MIN_VALUE)
							{
								this.AddToSortList(0, false);
							}
							else
							{
								// The sign gives the direction: zero or positive is ascending.
								this.AddToSortList(Math.abs(idx), idx >= 0);
							}
						}
						this.EnableSorting();
					}
				}
				catch (Exception e)
				{
					MainFrm.DTTObj.AddMsg(1, iGuid, 198, "name", "Panel " + GetDTTCaption()
							+ ": SetPanelConfiguration: Invalid format while reading SortCriterias property from configuration");
					return false;
				}
			}

			// read only if available
			if (r.HasAttribute("width"))
			{
				try
				{
					set_ObjRect(-2, 0, 2, 0, Integer.parseInt(r.GetAttribute("width")));
				}
				catch (Exception e)
				{
					MainFrm.DTTObj.AddMsg(1, iGuid, 198, "name", "Panel " + GetDTTCaption()
							+ ": SetPanelConfiguration: Invalid format while reading PanelWidth property from configuration");
					return false;
				}
			}

			if (r.HasAttribute("lwidth"))
			{
				try
				{
					this.ListWidth = Integer.parseInt(r.GetAttribute("lwidth"));
				}
				catch (Exception e)
				{
					MainFrm.DTTObj.AddMsg(1, iGuid, 198, "name", "Panel " + GetDTTCaption()
							+ ": SetPanelConfiguration: Invalid format while reading ListWidth property from configuration");
					return false;
				}
			}

			return true;
		}
		catch (Exception e)
		{
			MainFrm.DTTObj.AddMsg(1, iGuid, 210, "name", "Panel " + GetDTTCaption()
					+ ": SetPanelConfiguration: Generic error. Message = " + e.getMessage());
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// SaveRTCPanelConfiguration
	// This method saves the RTC panel layout of the fields and groups for the current language, group and user
	// -------------------------------------------------------------------------------------------------------------

	public void SaveRTCPanelConfiguration()
	{
		PField f;
		IDPreparedStatement CmdIns, CmdUpd;
		String SQLIns, SQLUpd;
		String parg;
		boolean confirm;

		// Without a main form the call silently does nothing.
		if (MainFrm == null)
			return;

		if (!MainFrm.RTCObj.Enabled)
		{
			MainFrm.DTTObj.AddMsg(2, iGuid, 211, "name", "Panel " + GetDTTCaption()
					+ ": SaveRTCPanelConfiguration - RTC not enabled");
			return;
		}

		CmdIns = new IDPreparedStatement();
		CmdUpd = new IDPreparedStatement();

		SQLIns = "insert into RTCU_PanelFields (";
		SQLIns += " RTC_Guid";
		SQLIns += ",RTC_Parent";
		SQLIns += ",RTC_Language";
		SQLIns += ",RTC_Group";
		SQLIns += ",RTC_User";
		SQLIns += ",RTC_Dim1";
		SQLIns += ",RTC_TabOrder1";
		SQLIns += ",RTC_TabOrder2";
		SQLIns += ",RTC_Visible";
		SQLIns += ",RTC_Hidden";
		SQLIns += ",RTC_CanHide";
		SQLIns += ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		SQLUpd = "update RTCU_PanelFields set ";
		SQLUpd += " RTC_Dim1 = ?";
		SQLUpd += ",RTC_TabOrder1 = ?";
		SQLUpd += ",RTC_TabOrder2 = ?";
		SQLUpd += ",RTC_Visible = ?";
		SQLUpd += ",RTC_Hidden = ?";
		SQLUpd += ",RTC_CanHide = ?";
		SQLUpd += " where RTC_Guid = ? AND RTC_Language  = ? AND RTC_Group  = ? AND RTC_User  = ?";

		CmdIns.SetCommand(SQLIns);
		CmdUpd.SetCommand(SQLUpd);

		MainFrm.OpenConnection(MainFrm.RTCObj.DB);
		confirm = false;
		try
		{
			MainFrm.RTCObj.DB.BeginTrans();

			// Save the configuration of the fields changed by the user: update the existing record, insert it if missing
			for (int i = 0; i < Fields.length; i++)
			{
				f = Fields[i];
				// Only fields changed by the user that have both flag bits set are saved. The
				// UserChangedField flag is cleared once the field is written.
				if (f.UserChangedField && ((f.Flags & 0x20000) != 0) && ((f.Flags & 0x10000) != 0))
				{
					CmdUpd.ClearParameters();
					// Parameter order must match the SET list, then the WHERE list. TabOrder1
					// holds the form order and TabOrder2 the list order.
					CmdUpd.AddParameter(new IDVariant(f.ListWidth)); // Dim1
					CmdUpd.AddParameter(new IDVariant(GetFieldIdxTabOrder(f.Index, 1))); // Tab form
					CmdUpd.AddParameter(new IDVariant(GetFieldIdxTabOrder(f.Index, 0))); // Tab list
					CmdUpd.AddParameter(new IDVariant(((f.Flags & 2) == 0) ? "N" : "Y")); // RTC_Visible
					CmdUpd.AddParameter(new IDVariant(f.VisualFlag(8192) ? "Y" : "N")); // RTC_Hidden
					CmdUpd.AddParameter(new IDVariant(f.VisualFlag(4096) ? "Y" : "N")); // RTC_CanHide
					CmdUpd.AddParameter(new IDVariant(f.iGuid));
					CmdUpd.AddParameter(new IDVariant(MainFrm.RolObj.glbLanguage));
					CmdUpd.AddParameter(new IDVariant(MainFrm.RolObj.glbGroup));
					CmdUpd.AddParameter(new IDVariant(MainFrm.RolObj.glbUserID));
					MainFrm.RTCObj.DB.ExecuteIDPS(CmdUpd, false);
					// This is an upsert: the row is inserted only when the update matched none.
					if (MainFrm.RTCObj.DB.RecordsAffected() == 0)
					{
						parg = "";
						// The parent row is the field's group if any, else its page, else the
						// panel itself.
						if (f.Group != -1)
						{
							parg = Groups[f.Group].iGuid;
						}
						else if (f.Page != -1)
						{
							parg = Pages[f.Page].iGuid;
						}
						else
						{
							parg = iGuid;
						}
						CmdIns.ClearParameters();
						CmdIns.AddParameter(new IDVariant(f.iGuid));
						CmdIns.AddParameter(new IDVariant(parg));
						CmdIns.AddParameter(new IDVariant(MainFrm.RolObj.glbLanguage));
						CmdIns.AddParameter(new IDVariant(MainFrm.RolObj.glbGroup));
						CmdIns.AddParameter(new IDVariant(MainFrm.RolObj.glbUserID));
						CmdIns.AddParameter(new IDVariant(f.ListWidth)); // Dim1
						CmdIns.AddParameter(new IDVariant(GetFieldIdxTabOrder(f.Index, 1))); // Tab form
						CmdIns.AddParameter(new IDVariant(GetFieldIdxTabOrder(f.Index, 0))); // Tab list
						CmdIns.AddParameter(new IDVariant(((f.Flags & 2) == 0) ? "N" : "Y")); // RTC_Visible
						CmdIns.AddParameter(new IDVariant(f.VisualFlag(8192) ? "Y" : "N")); // RTC_Hidden
						CmdIns.AddParameter(new IDVariant(f.VisualFlag(4096) ? "Y" : "N")); // RTC_CanHide
						MainFrm.RTCObj.DB.ExecuteIDPS(CmdIns, false);
					}

					f.UserChangedField = false;
				}
			}

			// Save Groups Configuration
			SQLIns = "insert into RTCU_PanelGroups (";
			SQLIns += " RTC_Guid";
			SQLIns += ",RTC_Parent";
			SQLIns += ",RTC_Language";
			SQLIns += ",RTC_Group";
			SQLIns += ",RTC_User";
			SQLIns += ",RTC_Collapsed";
			SQLIns += ") values (?, ?, ?, ?, ?, ?)";

			SQLUpd = "update RTCU_PanelGroups set ";
			SQLUpd += " RTC_Collapsed = ?";
			SQLUpd += " where RTC_Guid = ? AND RTC_Language  = ? AND RTC_Group  = ? AND RTC_User  = ?";

			// The same statement objects are reused for the group table; SetCommand replaces the
			// previous SQL.
			CmdIns.SetCommand(SQLIns);
			CmdUpd.SetCommand(SQLUpd);

			for (int iGrp = 0; iGrp < Groups.length; iGrp++)
			{
				PGroup g = Groups[iGrp];
				if (g.Collapsible)
				{
					CmdUpd.ClearParameters();
					CmdUpd.AddParameter(new IDVariant((g.Collapsed ? "Y" : "N"))); // Collapsed
					CmdUpd.AddParameter(new IDVariant(g.iGuid));
					CmdUpd.AddParameter(new IDVariant(MainFrm.RolObj.glbLanguage));
					CmdUpd.AddParameter(new IDVariant(MainFrm.RolObj.glbGroup));
					CmdUpd.AddParameter(new IDVariant(MainFrm.RolObj.glbUserID));
					MainFrm.RTCObj.DB.ExecuteIDPS(CmdUpd, false);
					if (MainFrm.RTCObj.DB.RecordsAffected() == 0)
					{
						CmdIns.ClearParameters();
						CmdIns.AddParameter(new IDVariant(g.iGuid));
						CmdIns.AddParameter(new IDVariant(iGuid));
						CmdIns.AddParameter(new IDVariant(MainFrm.RolObj.glbLanguage));
						CmdIns.AddParameter(new IDVariant(MainFrm.RolObj.glbGroup));
						CmdIns.AddParameter(new IDVariant(MainFrm.RolObj.glbUserID));
						CmdIns.AddParameter(new IDVariant((g.Collapsed ? "Y" : "N"))); // Collapsed
						MainFrm.RTCObj.DB.ExecuteIDPS(CmdIns, false);
					}
				}
			}

			// all done? otherwise roll back
			MainFrm.RTCObj.DB.CommitTrans();
			confirm = true;
			MainFrm.DTTObj.AddMsg(3, iGuid, 212, "name", "Panel " + GetDTTCaption()
					+ ": SaveRTCPanelConfiguration - RTC configuration saved");
		}
		catch (Exception e)
		{
			// A rollback failure is ignored so that the original error is the one logged.
			try
			{
				MainFrm.RTCObj.DB.RollbackTrans();
			}
			catch (SQLException ee)
			{
			}

			MainFrm.DTTObj.AddMsg(1, iGuid, 213, "name", "Panel " + GetDTTCaption()
					+ ": SaveRTCPanelConfiguration - error while saving RTC configuration (err=" + e.getMessage() + ")");
		}
		finally
		{
			// Runs on success and on failure, after commit or rollback.
			CmdIns.Close();
			CmdUpd.Close();
		}
		if (confirm)
		{
			// Fields are reloaded only after a successful commit.
			MainFrm.RTCObj.ReloadFields(Parent);
		}
	}

}
