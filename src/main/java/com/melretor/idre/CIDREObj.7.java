package com.melretor.idre;
import com.melretor.IDVariant;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Every call takes an external object id, translates it with GetOldID2NewID and treats 0 as
 * nothing to do. Section properties go to the formatting image of the object while one is
 * available, otherwise to the design-time object.
 */
public final class CIDREObj implements Serializable
{
	public CBook Book = new CBook();//document's object
	ArrayList NameMap = new ArrayList();//Object names indexed by object id

	public void set_SectionVisualStyle(int SectionIdx, int newVal)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Set property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			// Type 1 writes straight into the section's state. Types 3 and 4 record the change
			// first and only write when the value differs.
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
				{
					imgsec.VisAttrIdx = (int)newVal;
					return;
				}
			}
			else if (Book.FormattingType == 3 ||
				Book.FormattingType == 4)//Post image change
			{
				ASection imgsec = (ASection)Book.GetFormattingObj(sec);
				if (imgsec != null)
				{
					if (imgsec.VisAttrIdx != (int)newVal)//Check if this proprty is changing
					{
						// This is called before the assignment, so it receives the object while it
						// still holds the old value.
						AObjectChanged(imgsec);//Save change
						imgsec.VisAttrIdx = (int)newVal;
						set_RD(true);
					}
					return;
				}
			}
		}

		// This is reached when there is no formatting image for sec. The design-time value is
		// changed anyway, and a message is logged only when DTTObj.Level is above zero.
		if (Book.DTTObj.Level > 0)
		{
			if (Book.FormattingObj != null && Book.FormattingType == 4)//Post image change without obj
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 456, "CIDREObj.set_SectionVisualStyle", "Section "+GetObjName(sec.SectionID)+
					": Changing VisualStyle during AfterFormatting event is not allowed -> Changing section's design time property");
			else if (Book.FormattingType != 0)//Another live image change
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 457, "CIDREObj.set_SectionVisualStyle", "Section "+GetObjName(sec.SectionID)+
					": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
		}

		sec.VisAttrIdx = (int)newVal;//Set design time property
	}

	public int SectionGroupLevel(int SectionIdx)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return 0;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		if (Book.FormattingObj != null)
		{
		}

		// The result is 1-based: a stored GroupLevel of 0 is returned as 1, matching
		// set_SectionGroupLevel.
		return sec.GroupLevel + 1;
	}

	public void set_SectionGroupLevel(int SectionIdx, int newVal)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		if (Book.FormattingObj != null)
		{
			//Changing GroupLevel not allowed while a formatting event is firing
			if (Book.DTTObj.Level > 0)
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 458, "CIDREObj.set_SectionGroupLevel", "Section "+GetObjName(sec.SectionID)+": Changing of GroupLevel property is not is not allowed during a formatting event -> Skipping operation");
			// While a formatting object is set, GroupLevel never changes, even when no message is
			// logged.
			return;
		}

		// GroupArray bounds the range check below, so it has to be built from GroupStringArray
		// before it is checked.
		if (sec.Parent.DSE.GroupArray.size() == 0 && sec.Parent.DSE.GroupStringArray.size() > 0)
		{//GroupArray not built yet -> build it from GroupStringArray
			sec.Parent.DSE.CreateGroups();
		}

		// The public value is 1-based. With 3 groups, inputs 1 to 3 become 0 to 2, and anything
		// else is ignored.
		newVal--;//Change 1-BasedIndex value to 0-BasedIndex
		if (newVal < 0 || newVal >= sec.Parent.DSE.GroupArray.size())
			return;

		//Change GroupLevel property for sections
		if (sec.GroupLevel != newVal)
		{
			// The old level, field name and field index are read before line 130 and the removals
			// below change them.
			int oldGroupLevel = sec.GroupLevel;
			String oldGroupFieldName = (String)sec.Parent.DSE.GroupStringArray.get(oldGroupLevel);
			int oldFieldIdx = ((Integer)sec.Parent.DSE.GroupArray.get(oldGroupLevel)).intValue();

			for (int s = 0; s < sec.Parent.SectionsList.size(); s++)
			{
				CSection othersec = (CSection)sec.Parent.SectionsList.get(s);

				// Only SectType 3 and 5 sections carry a group level here. sec itself is skipped
				// and updated after the loop.
				if ((othersec.SectType == 3 || othersec.SectType == 5) && othersec != sec)
				{
					// Sections grouped on the same field as sec move with it to the new level.
					if (othersec.DBFieldName.equals(sec.DBFieldName))
					{//Same grouping field -> same group level
						othersec.GroupLevel = newVal;
					}
					else
					{
						// The range test uses sec.GroupLevel as the old level, so sec itself must
						// not be updated until after this loop. Example: moving from 0 to 2 turns
						// other levels 1 and 2 into 0 and 1, and an unrelated section at level 0
						// becomes -1.
						if (othersec.GroupLevel <= Math.max(sec.GroupLevel, newVal) &&
							othersec.GroupLevel >= Math.min(sec.GroupLevel, newVal))
						{
							if (newVal > sec.GroupLevel)//Moving section to deeper level -> group level of sections between this and the new group have to be lowered
								othersec.GroupLevel--;
							else//Moving section to higher level -> sections between this and the old group level have to get higher group level
								othersec.GroupLevel++;
						}
					}
				}
			}

			// This is set only now because the loop above needed the old value.
			sec.GroupLevel = newVal;

			//GroupStringArray and GroupArray have to be updated
			sec.Parent.DSE.GroupStringArray.remove(oldGroupLevel);
			sec.Parent.DSE.GroupArray.remove(oldGroupLevel);
			sec.Parent.DSE.GroupStringArray.add(newVal, oldGroupFieldName);
			sec.Parent.DSE.GroupArray.add(newVal, new Integer(oldFieldIdx));

			//Reorder sections according to group levels
			for (int s = 0; s < sec.Parent.SectionsList.size(); s++)
			{
				CSection sec1 = (CSection)sec.Parent.SectionsList.get(s);
				if (sec1.SectType == 3)
				{
					for (int s2 = s; s2 < sec.Parent.SectionsList.size(); s2++)
					{
						CSection sec2 = (CSection)sec.Parent.SectionsList.get(s2);
						if (sec2.SectType == 3)
						{
							if (sec1.GroupLevel > sec2.GroupLevel)
							{//Swap sections
								sec.Parent.SectionsList.set(s, sec2);
								sec.Parent.SectionsList.set(s2, sec1);
								s = -1;
								break;
							}
						}
					}
				}
			}

			//Reorder sections according to group levels
			for (int s = 0; s < sec.Parent.SectionsList.size(); s++)
			{
				CSection sec1 = (CSection)sec.Parent.SectionsList.get(s);
				if (sec1.SectType == 5)
				{
					for (int s2 = s; s2 < sec.Parent.SectionsList.size(); s2++)
					{
						CSection sec2 = (CSection)sec.Parent.SectionsList.get(s2);
						if (sec2.SectType == 5)
						{
							if (sec1.GroupLevel < sec2.GroupLevel)
							{//Swap sections
								sec.Parent.SectionsList.set(s, sec2);
								sec.Parent.SectionsList.set(s2, sec1);
								s = -1;
								break;
							}
						}
					}
				}
			}

			// This runs only after both arrays and SectionsList reflect the new level.
			sec.Parent.DSE.OrderGroups();
		}
	}

	public long SectionColumns(int SectionIdx)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return 0;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Get property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.NumCol;
			}
			else if (Book.FormattingType == 3 ||
				Book.FormattingType == 4)
			{
				ASection imgsec = (ASection)Book.GetFormattingObj(sec);
				if (imgsec != null)//Post image change
					return imgsec.NumCol;
			}
		}

		// Reading during formatting, for an object that did not fire the event, returns the
		// design-time value and logs message 607.
		if (Book.FormattingType != 0)//Another live image change
		{
			if (Book.DTTObj.Level > 0)
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 607, "CIDREObj.SectionColumns", "Section "+GetObjName(sec.SectionID)+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
		}

		return sec.NumCol;
	}

	public void set_SectionColumns(int SectionIdx, int newVal)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Set property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			// Only type 1 images accept a column count. Types 3 and 4 fall through to the
			// design-time property, with message 459.
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = null;
				imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
				{
					imgsec.NumCol = (int)newVal;
					return;
				}
			}
			else if (Book.FormattingType == 4 ||
				Book.FormattingType == 3)
			{
			}
		}

		if (Book.DTTObj.Level > 0)
		{
			if (Book.FormattingObj != null && Book.FormattingType == 4)//Post image change without obj
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 459, "CIDREObj.set_SectionColumns", "Section "+GetObjName(sec.SectionID)+
					": Changing ColumnNumber during AfterFormatting event is not allowed -> Changing section's design time property");
			else if (Book.FormattingType != 0)//Another live image change
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 460, "CIDREObj.set_SectionColumns", "Section "+GetObjName(sec.SectionID)+
					": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
		}

		sec.NumCol = (int)newVal;
	}

	public double SectionColSpace(int SectionIdx)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return 0.0;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Get property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.GetColSpace();
			}
			else if (Book.FormattingType == 3 ||
				Book.FormattingType == 4)//Post image change
			{
				ASection imgsec = (ASection)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.GetColSpace();
			}
		}

		if (Book.FormattingType != 0)//Another live image change
		{
			if (Book.DTTObj.Level > 0)
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 608, "CIDREObj.SectionColSpace", "Section "+GetObjName(sec.SectionID)+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
		}

		return sec.GetColSpace();
	}

	public void set_SectionColSpace(int SectionIdx, double newVal)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Set property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
				{
					imgsec.SetColSpace((double)newVal);
					return;
				}
			}
			else if (Book.FormattingType == 4 ||
				Book.FormattingType == 3)
			{
			}
		}

		if (Book.DTTObj.Level > 0)
		{
			if (Book.FormattingObj != null && Book.FormattingType == 4)//Post image change without obj
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 461, "CIDREObj.set_SectionColSpace", "Section "+GetObjName(sec.SectionID)+
					": Changing ColumnSpace during AfterFormatting event is not allowed -> Changing section's design time property");
			else if (Book.FormattingType != 0)//Another live image change
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 462, "CIDREObj.set_SectionColSpace", "Section "+GetObjName(sec.SectionID)+
					": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
		}

		sec.SetColSpace((double)newVal);
	}

	public String SectionClassName(int SectionIdx)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return "";
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Get property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.ClassName;
			}
			else if (Book.FormattingType == 3 ||
				Book.FormattingType == 4)//Post image change
			{
				ASection imgsec = (ASection)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.ClassName;
			}
		}

		if (Book.FormattingType != 0)//Another live image change
		{
			if (Book.DTTObj.Level > 0)
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 608, "CIDREObj.SectionClassName", "Section "+GetObjName(sec.SectionID)+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
		}

		return sec.ClassName;
	}

	public void set_SectionClassName(int SectionIdx, String newVal)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Set property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
				{
					imgsec.ClassName = newVal;
					return;
				}
			}
			else if (Book.FormattingType == 3 ||
				Book.FormattingType == 4)//Post image change
			{
				ASection imgsec = (ASection)Book.GetFormattingObj(sec);
				if (imgsec != null)
				{
					// The comparison is null-aware: a null value replaced by a non-null one, or
					// the reverse, both count as a change.
					if ((imgsec.ClassName != null && !imgsec.ClassName.equals(newVal)) || (imgsec.ClassName == null && newVal != null))//Check if this proprty is changing
					{
						AObjectChanged(imgsec);//Save change
						imgsec.ClassName = newVal;
						set_RD(true);
					}
					return;
				}
			}
		}

		if (Book.DTTObj.Level > 0)
		{
			if (Book.FormattingObj != null && Book.FormattingType == 4)//Post image change without obj
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 456, "CIDREObj.set_SectionClassName", "Section "+GetObjName(sec.SectionID)+
					": Changing ClassName during AfterFormatting event is not allowed -> Changing section's design time property");
			else if (Book.FormattingType != 0)//Another live image change
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 457, "CIDREObj.set_SectionClassName", "Section "+GetObjName(sec.SectionID)+
					": Changing properties while a formatting event is firing but the object is not the one that fired the event -> Changing object's design time property");
		}

		sec.ClassName = newVal;
	}

	public double GetSectionYPos(int SectionIdx)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return 0.0;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Get property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.GetYPos();
			}
			else if (Book.FormattingType == 3 ||
				Book.FormattingType == 4)//Post image change
			{
				ASection imgsec = (ASection)Book.GetFormattingObj(sec);
				if (imgsec != null)
					return imgsec.GetYPos();
			}
		}

		if (Book.FormattingType != 0)//Another live image change
		{
			if (Book.DTTObj.Level > 0)
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 609, "CIDREObj.GetSectionYPos", "Section "+GetObjName(sec.SectionID)+": Reading properties while a formatting event is firing but the object is not the one that fired the event -> Return object's design time property");
		}

		// Without a formatting image there is no position, so 0.0 is returned.
		return 0.0;
	}

	public void SetSectionReprint(int SectionIdx, boolean newVal)
	{
		SectionIdx = GetOldID2NewID(SectionIdx);
		if (SectionIdx == 0)
			return;
		CSection sec = (CSection)FindObjByID(SectionIdx);

		//Set property of design template object of "sec" section
		if (Book.FormattingObj != null)
		{
			// Reprint is only ever applied to a type 1 image and never to the design-time section.
			if (Book.FormattingType == 1)//Live image change
			{
				ASectionState imgsec = (ASectionState)Book.GetFormattingObj(sec);
				if (imgsec != null)
					imgsec.Reprint = newVal;
			}
			else if (Book.FormattingType == 4 ||
				Book.FormattingType == 3)
			{
			}
		}

		if (Book.DTTObj.Level > 0)
		{
			// The message is logged when no formatting object is set or the type is 4. In every
			// case the call ends here.
			if (Book.FormattingObj == null || Book.FormattingType == 4)
				Book.DTTObj.AddMsg(2, GetRTCGuid(sec.SectionID), 463, "CIDREObj.SetSectionReprint", "Section "+GetObjName(sec.SectionID)+
					": Reprint can only be called during BeforeFormatting event -> Skipping operation");
		}
	}

	public boolean ReportVisible(int ReportIdx)
	{
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return false;
		CReport rep = (CReport)FindObjByID(ReportIdx);

		if (rep != null)
			return rep.GetFlag(131072);//Visible flag
		return false;
	}

	public void set_ReportVisible(int ReportIdx, boolean newVal)
	{
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return;
		CReport rep = (CReport)FindObjByID(ReportIdx);

		if (rep != null)
			rep.SetFlag(131072, (boolean)newVal);//Visible flag
	}

	public int ReportMaxRows(int ReportIdx)
	{
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return 0;
		CReport rep = (CReport)FindObjByID(ReportIdx);

		if (rep != null)
			return rep.DSE.MaxRows;
		return 0;
	}

	public void set_ReportMaxRows(int ReportIdx, int newVal)
	{
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return;
		CReport rep = (CReport)FindObjByID(ReportIdx);

		if (rep != null)
			rep.DSE.MaxRows = (int)newVal;
	}

	public void ReportRefreshQuery(int ReportIdx)
	{
		// The query is refreshed and pages are reformatted by default.
		ReportRefreshQuery(ReportIdx, true);
	}

	public void ReportRefreshQuery(int ReportIdx, boolean flReprint)
	{
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return;
		CReport rep = (CReport)FindObjByID(ReportIdx);

		// The data source is closed before its parameters are updated, so the next read uses the
		// new parameters.
		rep.DSE.Close(true);
		if (rep.DSE instanceof CDSEDB)
			((CDSEDB)rep.DSE).UpdateParam(true);
		if (Book.DTTObj.Level > 0)
			Book.DTTObj.AddMsg(3, GetRTCGuid(rep.ReportID), 568, "CIDREObj.ReportRefreshQuery", "Report "+GetObjName(rep.ReportID)+": Refreshing report's query");

		// The total page count is marked unconfirmed even when no reprint follows.
		Book.TotalPagesNumberConf = false;
		if (flReprint)//Perform the reprint operation
		{
			// -1 means no page is being printed. The page number is read before RefreshPages, so
			// the page shown in preview can be formatted again afterwards.
			int CurrPage = -1;
			if (Book.PE.PrintingPage != null)
				CurrPage = Book.PE.PrintingPage.PageNum;
			Book.RefreshPages(1);

			if (CurrPage != -1)
			{
				if (Book.DTTObj.Level > 0)
					Book.DTTObj.AddMsg(3, GetRTCGuid(rep.ReportID), 569, "CIDREObj.ReportRefreshQuery", "Report "+GetObjName(rep.ReportID)+": The book was showing page "+CurrPage+" in preview -> Reformatting up to that page");
				Book.PrintPages((int)CurrPage, (int)CurrPage);
			}
		}
	}

	public void SetReportWhereClause(int ReportIdx, String WhereClause)
	{
		// An empty ORDER BY is passed, and it replaces the existing one.
		SetReportWhereClause(ReportIdx, WhereClause, "");
	}

	public void SetReportWhereClause(int ReportIdx, String WhereClause, String OrderByClause)
	{
		SetReportWhereClause(ReportIdx, WhereClause, OrderByClause, true);
	}

	public void SetReportWhereClause(int ReportIdx, String WhereClause, String OrderByClause, boolean flReplaceOrderBy)
	{
		CReport report;
		// -1 selects the first report without id translation. An empty ReportsList makes get(0)
		// throw IndexOutOfBoundsException.
		if (ReportIdx == -1)//Use the first report
		{
			report = (CReport)Book.ReportsList.get(0);
			ReportIdx = report.ReportID;
		}
		else
		{
			ReportIdx = GetOldID2NewID(ReportIdx);
			if (ReportIdx == 0)
				return;
			report = (CReport)FindObjByID(ReportIdx);
		}
		// Only CDSEDB-backed reports take a WHERE clause. The refresh that follows also reprints.
		if (report != null && report.DSE instanceof CDSEDB)
		{
			((CDSEDB)report.DSE).MergeWhereClause(WhereClause, OrderByClause, flReplaceOrderBy);
			ReportRefreshQuery(ReportIdx);
		}
	}

	public boolean ReportSelectSection(int ReportIdx, int SectionIdx, IDVariant RecNumOrHash)
	{
		ReportIdx = GetOldID2NewID(ReportIdx);
		if (ReportIdx == 0)
			return false;
		CReport rep = (CReport)FindObjByID(ReportIdx);

		if (rep != null)
			return rep.SelectSection(SectionIdx, RecNumOrHash);
		return false;
	}

	public void SetObjName(int ObjIdx, String Name)
	{
		// NameMap is grown to at least ObjIdx + 1 entries so that set at ObjIdx is in range. For
		// example, ObjIdx 5 needs size 6. A negative ObjIdx makes set throw.
		IDREGlb.SetArraySize(NameMap, ObjIdx + 1);
		NameMap.set(ObjIdx, Name);
	}

}
