/*
 * Serves as a report data source whose rows are the documents of a collection, or one single
 * document, and whose fields are named query columns. Open loads the data. A detail source takes
 * the matching child collection from the parent section's current document. Otherwise it loads its
 * own collection, after putting parameter values into the where clause, or it loads the single
 * document. A 1-based cursor picks the current row, and GetDocument returns that row's document,
 * fetching missing ones only for some pages. UpdateIMDB compares parameter values and update
 * counters to decide whether the source must be closed and reread.
 */
package com.melretor.idre;

import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.doc.DOMDColl;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.DOMDProp;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import com.melretor.is.Glb;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;

public class CDSEDO
	extends CDSEBase
	implements Serializable
{
	/**
	 * Document class to build, and the child collection name that a detail source looks for in its
	 * parent document.
	 */
	public String MstTableName;
	IDCollection IDColl;
	/**
	 * 1-based row cursor; one past the last row means end of data.
	 */
	int CursorPos = 0;
	IDDocument Document;
	/**
	 * When false and the report sits in a parent box, Open binds to the parent document's child
	 * collection instead of loading its own.
	 */
	boolean Master;
	/**
	 * Update counters taken at Open; per-row entries start at -1 and are filled by GetDocument the
	 * first time a row is read.
	 */
	int LastUpdCount;
	int[] LastUpdCountCol;
	/**
	 * Where clause; PrepareParam turns each ~~code.field~~ marker into ?, and WCOK false means
	 * that parsing is still pending.
	 */
	String WC;
	boolean WCOK;
	/**
	 * One CQueryParam per ? in WC, in the same order; RSParam holds their current values in that
	 * order for substitution in Open.
	 */
	ArrayList WCParameters = new ArrayList();
	ArrayList RSParam = new ArrayList();
	ArrayList SortArray = new ArrayList();
	/**
	 * Column definitions; a column's field index is its position plus one.
	 */
	private ArrayList QueryColumns;
	/**
	 * Empty document of the class, used for metadata lookups and for loading the collection.
	 */
	private IDDocument DocTemplate;
	/**
	 * True when the collection came from SetQueryCollection, so Close never clears it.
	 */
	private boolean UserColl = false;

	/**
	 * PropIdx is -999 until resolved, then -1 if not found, 0 for a property read by name, or a
	 * positive property index.
	 */
	private class t_ColDef
		implements Serializable
	{
		public String DBCode;
		public int PropIdx;
	}

	public CDSEDO()
	{
		MstTableName = "";
		WC = null;
		WCOK = true;
		IDColl = null;
		Document = null;
		DocTemplate = null;
		Master = true;
		QueryColumns = new ArrayList();
		flOrderData = true;
	}

	/**
	 * Resolution is deferred to the first access, because only a document can map the code to a
	 * property.
	 */
	public void AddQueryColumn(String ColName)
	{
		t_ColDef cdef = new t_ColDef();
		cdef.DBCode = ColName;
		cdef.PropIdx = -999;
		QueryColumns.add(cdef);
	}

	/**
	 * Stored as a property index and given straight to SortBy, unlike group entries, which are
	 * field indexes.
	 */
	public void AddSortColumn(int PropIdx)
	{
		SortArray.add(new Integer(PropIdx));
	}

	/**
	 * FldIdx is 1-based. The first result, including -1, is cached, so the first document passed
	 * fixes the mapping for all later calls. A code with no index becomes 0 only if a named
	 * property definition with a nonzero data type exists.
	 */
	private int GetColumnPropIdx(IDDocument d, int FldIdx)
	{
		t_ColDef cdef = (t_ColDef)QueryColumns.get(FldIdx - 1);
		if (cdef.PropIdx != -999) return cdef.PropIdx;
		cdef.PropIdx = d.GetPropIndex(cdef.DBCode);
		if (cdef.PropIdx == -1)
		{
			// proprieta' template parent?
			DOMDProp mdp = d.GetNamedPropertyDefinition(cdef.DBCode);
			if (mdp.DataType != 0)
				cdef.PropIdx = 0;
		}
		return cdef.PropIdx;
	}

	@Override
	public boolean Open()
	{
		// Detail path: find the collection of the parent source's current document whose child
		// name equals MstTableName; collections are numbered from 1.
		if (!Master && Parent.ParentBox != null)
		{
			CDSEBase pdse = Parent.ParentBox.PSection.Parent.DSE;
			if (pdse instanceof CDSEDO)
			{
				IDDocument pard = ((CDSEDO)pdse).GetDocument();
				if (pard != null)
				{
					DOMDObj MD = pard.GetMD();
					for (int i = 1; i <= MD.GetNumColl(); i++)
					{
						DOMDColl MDC = MD.GetColl(i);
						if (MDC.ChildrenName.equals(MstTableName))
						{
							IDColl = pard.GetCollByIndex(i);
							// Reads from the database only once; a failure or an empty result is
							// reported only when the diagnostic level is above zero.
							if (!IDColl.Loaded())
							{
								try
								{
									pard.LoadCollectionFromDB(0, i);
								}
								catch (Exception e)
								{
									if (Parent.Parent.DTTObj.Level > 0)
									{
										Parent.Parent.DTTObj.AddMsg(
											1,
											iGuid,
											422,
											"CDSEDO.Open",
											"Report '"
												+ Parent.Parent.Parent.GetObjName(Parent.ReportID)
												+ "': can't read data - ERROR = "
												+ e.getMessage());
									}
								}
								if (Parent.Parent.DTTObj.Level > 0 &&
									IDColl.Count() == 0)
								{
									Parent.Parent.DTTObj.AddMsg(
										2,
										iGuid,
										422,
										"CDSEDO.Open",
										"Report '"
											+ Parent.Parent.Parent.GetObjName(Parent.ReportID)
											+ "': the query returned NO data");
								}
							}
							IDColl.set_UIBound(true);
							break;
						}
					}
				}
			}
		}
		else if (IDColl != null && !IDColl.Loaded())
		{
			try
			{
				// A collection owned by a document is loaded through that document; a free one is
				// loaded through the template with the where clause.
				if (IDColl.Parent() != null)
					IDColl.Parent().LoadCollectionDirect(IDColl, 0, true);
				else
				{
					// Markers not yet parsed: parse them and take the current parameter values
					// before substituting.
					if (WC != null && WC.length() > 0 && !WCOK)
						UpdateParam(false);
					String collWC = null;
					if (WC != null && WC.length() > 0)
					{
						collWC = WC;
						if (WCParameters.size() > 0)
						{
							IDConnection con = DocTemplate.GetDBObj();
							int paridx = 0;
							boolean InsideConst = false;
							// Replaces each ? outside quoted literals with the matching RSParam
							// value as SQL text. For example, A = ? AND B = 'x?' with one value
							// for which ToSql returns 5 becomes A = 5 AND B = 'x?'. Moving i past
							// the inserted text keeps a ? inside a value from being replaced.
							for (int i = 0; i < collWC.length(); i++)
							{
								if (collWC.charAt(i) == '\'')
									InsideConst = !InsideConst;
								else if (!InsideConst && collWC.charAt(i) == '?')
								{
									IDVariant ParValue = (IDVariant)RSParam.get(paridx++);
									String sParValue = Glb.ToSql(ParValue, con.DBType, con);
									collWC =
										collWC.substring(0, i) + sParValue + collWC.substring(i + 1);
									i += sParValue.length() - 1;
								}
							}
						}
					}
					DocTemplate.LoadCollectionBE(IDColl, false, 0, collWC);
				}
			}
			catch (Exception e)
			{
				if (Parent.Parent.DTTObj.Level > 0)
				{
					Parent.Parent.DTTObj
						.AddMsg(
							1,
							iGuid,
							422,
							"CDSEDO.Open",
							"Report '"
								+ Parent.Parent.Parent.GetObjName(Parent.ReportID)
								+ "': can't read data - ERROR = "
								+ e.getMessage());
				}
			}
			if (Parent.Parent.DTTObj.Level > 0 && IDColl.Count() == 0)
			{
				Parent.Parent.DTTObj.AddMsg(
					2,
					iGuid,
					422,
					"CDSEDO.Open",
					"Report '"
						+ Parent.Parent.Parent.GetObjName(Parent.ReportID)
						+ "': the query returned NO data");
			}
		}
		else if (
			Document != null
				&& !Document.Loaded()
				&& !Document.Inserted())
		{
			try
			{
				// A single document is read only if it is neither loaded nor newly inserted.
				Document.LoadFromDB(0);
			}
			catch (Exception e)
			{
				if (Parent.Parent.DTTObj.Level > 0)
				{
					Parent.Parent.DTTObj.AddMsg(
						2,
						iGuid,
						422,
						"CDSEDO.Open",
						"Report '"
							+ Parent.Parent.Parent.GetObjName(Parent.ReportID)
							+ "': the query returned NO data");
				}
			}
		}
		if (IDColl != null)
			IDColl.set_UIMode(true);
		if (IDColl != null)
		{
			// Snapshot for UpdateIMDB; the per-row array is sized to the rows present now.
			LastUpdCount = IDColl.UpdateCount();
			LastUpdCountCol = new int[IDColl.Count()];
			for (int i = 0; i < LastUpdCountCol.length; i++)
				LastUpdCountCol[i] = -1;
		}
		else if (Document != null)
			LastUpdCount = Document.UpdateCount();
		MoveFirst();
		super.Open();
		return true;
	}

	@Override
	public void Close(boolean flRefresh)
	{
		super.Close(flRefresh);
		if (flRefresh && Master && IDColl != null && !UserColl)
			IDColl.Clear();
		if (IDColl != null)
			IDColl.set_UIMode(false);
	}

	@Override
	public boolean IsEof()
	{
		// With MaxRows 10 the end is at cursor 11; a 3-row collection ends at 4; a single document
		// ends after its only row.
		return
			(MaxRows > 0 && CursorPos == MaxRows + 1)
				|| (IDColl != null && CursorPos > IDColl.Count())
				|| (Document != null && CursorPos > 1);
	}

	@Override
	public int GetFldIdx(String DBFieldName)
	{
		// Returns the 1-based index of the first column with that code, or 0 if none matches.
		for (int i = 0; i < QueryColumns.size(); i++)
		{
			t_ColDef cdef = (t_ColDef)QueryColumns.get(i);
			if (cdef.DBCode.equals(DBFieldName))
				return i + 1;
		}
		return 0;
	}

	@Override
	public String FieldName(int FieldIdx)
	{
		// FieldIdx is 1-based here.
		t_ColDef cdef = (t_ColDef)QueryColumns.get(FieldIdx - 1);
		return cdef.DBCode;
	}

	@Override
	public void GetFldParam(
		int FldIdx,
		IDVariant DataType,
		IDVariant MaxLength,
		IDVariant Scale)
	{
		// Uses the template rather than the current row, so column metadata is available before
		// any row is read; the outputs are left untouched for an unresolved column.
		int PropIdx = GetColumnPropIdx(DocTemplate, FldIdx);
		DOMDProp prop = null;
		if (PropIdx > 0)
			prop = DocTemplate.GetMD().GetProp(PropIdx);
		else if (PropIdx == 0)
			prop = DocTemplate.GetNamedPropertyDefinition(((t_ColDef)QueryColumns.get(FldIdx - 1)).DBCode);
		if (prop != null)
		{
			DataType.set(new IDVariant(prop.DataType));
			MaxLength.set(new IDVariant(prop.MaxLength));
			Scale.set(new IDVariant(prop.vScale));
		}

	}

	@Override
	public void GetFieldValue(IDVariant ris, int FldIdx)
	{
		// Past the end or without data, the result is an empty variant; an unresolved column
		// leaves ris unchanged.
		IDDocument d = GetDocument();
		if (d == null)
		{
			ris.set(new IDVariant());
			return;
		}
		int PropIdx = GetColumnPropIdx(d, FldIdx);
		if (PropIdx > 0)
			ris.set(d.GetPropByIndex(PropIdx));
		else if (PropIdx == 0)
			ris.set(d.GetNamedPropertyValue(((t_ColDef)QueryColumns.get(FldIdx - 1)).DBCode));
	}

	@Override
	public void SetFieldValue(int FieldIdx, IDVariant Value)
	{
		IDDocument d = GetDocument();
		IDVariant LockInfo = new IDVariant();
		// The value is written only when the lock is obtained; the write runs inside a transaction
		// and is then validated.
		boolean HasLock = d.GetLock(9999, "", LockInfo);
		if (HasLock)
		{
			d.BeginTrans();
			int PropIdx = GetColumnPropIdx(d, FieldIdx);
			if (PropIdx > 0)
				d.SetPropByIndex(PropIdx, Value);
			else if (PropIdx == 0)
				d.SetNamedPropertyValue(((t_ColDef)QueryColumns.get(FieldIdx - 1)).DBCode, Value);
			d.EndTrans();
			d.Validate(1, 0, true);
		}
	}

	@Override
	public void GetBlobContent(
		int FldIdx,
		MyImage Image,
		IDVariant Text,
		boolean IsNative)
	{
		// Text is cleared first so that a missing or non-binary value yields empty text; only a
		// type 6 variant, whose value is a byte array, is decoded.
		Text.set(new IDVariant(""));
		IDDocument d = GetDocument();
		int PropIdx = GetColumnPropIdx(d, FldIdx);
		IDVariant blob = null;
		if (PropIdx > 0)
			blob = d.GetPropByIndex(PropIdx);
		else if (PropIdx == 0)
			blob = d.GetNamedPropertyValue(((t_ColDef)QueryColumns.get(FldIdx - 1)).DBCode);
		if (blob != null && blob.Type == 6)
		{
			ByteArrayInputStream iis =
				new ByteArrayInputStream((byte[])blob.Value);
			GetBlobContent(iis, Image, Text, IsNative,true);
			return;
		}
	}

	@Override
	public void GetWEBBlobContent(
		int FldIdx,
		IDVariant Text,
		IDVariant MimeType,
		boolean flDownloadAlways,
		boolean IsNative)
	{
		// Text and MimeType are cleared first, so a value that is not a type 6 byte array leaves
		// both empty.
		Text.set(new IDVariant(""));
		MimeType.set(new IDVariant(""));
		IDDocument d = GetDocument();
		int PropIdx = GetColumnPropIdx(d, FldIdx);
		IDVariant blob = null;
		if (PropIdx > 0)
			blob = d.GetPropByIndex(PropIdx);
		else if (PropIdx == 0)
			blob = d.GetNamedPropertyValue(((t_ColDef)QueryColumns.get(FldIdx - 1)).DBCode);
		if (blob != null && blob.Type == 6)
		{
			ByteArrayInputStream iis =
				new ByteArrayInputStream((byte[])blob.Value);
			GetWEBBlobContent(
				iis,
				Text,
				MimeType,
				flDownloadAlways,
				IsNative,true);
			return;
		}
	}

	/**
	 * Refreshes each parameter from another report's field or from an in-memory table field; table
	 * values are read only when the table is modified or ForceModified is set. A value counts as
	 * changed only if it compares different and the two are not both of type 0. Returns true only
	 * if some value changed and at least one parameter was actually read, rebuilding RSParam in ?
	 * order.
	 */
	public boolean UpdateParam(boolean ForceModified)
	{
		boolean NewQuery = false;
		boolean ModQuery = false;
		if (!WCOK)
		{
			PrepareParam();
			// A fresh parse marks the query as new whenever it produced parameters.
			NewQuery = WCParameters.size() > 0;
		}
		int j = 0;
		ListIterator pos = WCParameters.listIterator();
		while (pos.hasNext())
		{
			CQueryParam par = (CQueryParam)pos.next();
			if (par.RepIdx > -1 && par.FldIdx > -1)
			{
				CReport Rep = (CReport)Parent.Parent.Parent.FindObjByID(par.RepIdx);
				IDVariant t = new IDVariant();
				Rep.DSE.GetFieldValue(t, par.FldIdx);
				ModQuery = true;
				if (t.compareTo(par.AttValue) != 0
					&& (par.AttValue.Type != 0
						|| t.Type != 0))
				{
					par.AttValue = t;
					NewQuery = true;
				}
			}
			if (par.TblIdx > -1 && par.FldIdx > -1)
			{
				if (Parent.Parent.IMDB.TblModified(par.TblIdx, 1) || ForceModified)
				{
					IDVariant t =
						new IDVariant(Parent.Parent.IMDB.Value(par.TblIdx, par.FldIdx, 0));
					ModQuery = true;
					if (t.compareTo(par.AttValue) != 0
						&& (par.AttValue.Type != 0
							|| t.Type != 0))
					{
						par.AttValue = t;
						NewQuery = true;
					}
				}
			}
			j++;
		}
		if (NewQuery)
		{
			RSParam.clear();
			j = 0;
			pos = WCParameters.listIterator();
			while (pos.hasNext())
			{
				CQueryParam par = (CQueryParam)pos.next();
				RSParam.add(par.AttValue);
			}
			j++;
		}
		return (NewQuery && ModQuery);
	}

	/**
	 * For example, ID = ~~12.CODE~~ becomes ID = ?, with a parameter that takes field CODE of
	 * report 12. A non-numeric prefix such as ~~TBL.FLD~~ looks up an in-memory table and field
	 * instead. The search resumes just after the inserted ?, so replaced text is never scanned
	 * again.
	 */
	public void PrepareParam()
	{
		int p1 = -1;
		int p2 = -1;
		WCParameters.clear();
		do
		{
			p1 = WC.indexOf("~~", p1 + 1);
			p2 = WC.indexOf("~~", p1 + 1);
			if (p1 > -1 && p2 > -1)
			{
				String s = WC.substring(p1 + 2, p2);
				WC = WC.substring(0, p1) + "?" + WC.substring(p2 + 2);
				CQueryParam newpar = new CQueryParam();
				WCParameters.add(newpar);
				int pp = s.lastIndexOf('.');
				if (pp > -1)
				{
					int NewRepIdx = 0;
					try
					{
						Integer i = new Integer(s.substring(0, pp));
						NewRepIdx = i.intValue();
					}
					catch (Exception e)
					{
					}
					if (NewRepIdx > 0)
					{
						newpar.RepIdx = NewRepIdx;
						CReport Rep = (CReport)Parent.Parent.Parent.FindObjByID(newpar.RepIdx);
						if (newpar.RepIdx > -1)
							newpar.FldIdx = Rep.DSE.GetFldIdx(s.substring(pp + 1));
					}
					else
					{
						// costanti (MainFrm puo' essere null)
						IWebEntryPoint mainFrm =
							Parent.Parent.Parent.ParentS != null
								? Parent.Parent.Parent.ParentS.MainFrm
								: null;
						newpar.TblIdx =
							Parent.Parent.IMDB.TblByCode(s.substring(0, pp), mainFrm);
						if (newpar.TblIdx > -1)
							newpar.FldIdx =
								Parent.Parent.IMDB.FldByCode(newpar.TblIdx, s.substring(pp + 1));
					}

				}
				// A parameter without a dot or with an unresolved field keeps its defaults; a
				// resolved one takes its initial value and type details here.
				if (newpar.FldIdx > -1)
				{
					if (newpar.RepIdx > -1)
					{
						CReport Rep = (CReport)Parent.Parent.Parent.FindObjByID(newpar.RepIdx);
						Rep.DSE.GetFieldValue(newpar.AttValue, newpar.FldIdx);
						IDVariant DT = new IDVariant();
						IDVariant ML = new IDVariant();
						IDVariant SC = new IDVariant();
						Rep.DSE.GetFldParam(newpar.FldIdx, DT, ML, SC);
						newpar.DataType = DT.intValue();
						newpar.MaxLength = ML.intValue();
						newpar.Scale = SC.intValue();
					}
					else
					{
						newpar.AttValue.set(
							Parent.Parent.IMDB.Value(newpar.TblIdx, newpar.FldIdx, 0));
						newpar.DataType = Parent.Parent.IMDB.GetFldDataType(newpar.TblIdx, newpar.FldIdx);
						newpar.MaxLength = Parent.Parent.IMDB.GetFldMaxLength(newpar.TblIdx, newpar.FldIdx);
						newpar.Scale = Parent.Parent.IMDB.GetFldScale(newpar.TblIdx, newpar.FldIdx);
					}
				}
			}
		} while (p1 > -1 && p2 > -1);
		WCOK = true;
	}

	@Override
	public boolean UpdateIMDB(boolean ForceModified)
	{
		boolean Mod;

		// se lo stampato e' congelato non fa nulla
		if (Parent.Freezed)
		{
			IWebEntryPoint w = (IWebEntryPoint)Parent.Parent.MainFrm;
			if (w.getDTTObj() != null)
				w.getDTTObj().AddMsg(
					3,
					iGuid,
					71,
					"CDSEDO.UpdateIMDB",
					"Report "
						+ Parent.Parent.Parent.GetObjName(Parent.ReportID)
						+ ": update not performed (the report is freezed)");
			return false;
		}

		// Changed parameters close the source with refresh, so a master collection it built is
		// cleared before the next Open.
		Mod = UpdateParam(ForceModified);

		if (Mod)
		{
			Close(true);
		}

		// Otherwise compare the collection counter, then each row's counter with the snapshot
		// taken when that row was first read.
		if (!Mod && IDColl != null)
		{
			if (LastUpdCount != IDColl.UpdateCount())
				Mod = true;
			else
			{
				for (int i = 0; i < IDColl.Count(); i++)
				{
					IDDocument d = IDColl.GetDirect(i + 1);
					if (d != null)
					{
						if (d.UpdateCount() != LastUpdCountCol[i])
						{
							Mod = true;
							break;
						}
					}
				}
			}
		}
		else if (!Mod && Document != null && LastUpdCount != Document.UpdateCount())
			Mod = true;
		// Closing makes the next Open reload data and take fresh snapshots.
		if (Mod && IsOpen())
			Close();
		return Mod;
	}

	@Override
	public void MoveFirst()
	{
		CursorPos = 1;
	}

	@Override
	public void MoveLast()
	{
		CursorPos = (IDColl != null ? IDColl.Count() : 1);
	}

	@Override
	public void MoveNext()
	{
		// Stops at Count + 1, the end position that IsEof tests.
		if (IDColl != null)
		{
			if (CursorPos <= IDColl.Count())
				CursorPos++;
		}
		else
			CursorPos++;
	}

	@Override
	public void MovePrevious()
	{
		// Can go down to 0; has no effect without a collection.
		if (IDColl != null)
		{
			if (CursorPos >= 1)
				CursorPos--;
		}
	}

	@Override
	public int RecordCount()
	{
		// A source without a collection always reports one row.
		if (IDColl != null)
			return IDColl.Count();
		return 1;
	}

	@Override
	public int ColumnCount()
	{
		return QueryColumns.size();
	}

	@Override
	public String GetFieldName(int FldIdx)
	{
		// Unlike FieldName, the index here is used as 0-based.
		t_ColDef cdef = (t_ColDef)QueryColumns.get(FldIdx);
		return cdef.DBCode;
	}

	// ordina i dati in base a GroupArray (raggruppamenti) e SortArray (ordinamenti)
	// torna false se non ci sono dati da ordinare
	@Override
	public boolean SortRecords()
	{
		// Group entries are field indexes mapped through the template; sort entries are already
		// property indexes. The cursor is reset because row order changes.
		if (IDColl == null)
			return false;
		IDColl.ClearSort();
		for (int f = 0; f < GroupArray.size(); f++)
		{
			int pidx = GetColumnPropIdx(DocTemplate, ((Integer)GroupArray.get(f)).intValue());
			IDColl.SortBy(pidx);
		}
		for (int f = 0; f < SortArray.size(); f++)
			IDColl.SortBy(((Integer)SortArray.get(f)).intValue());
		IDColl.EnableSort();
		MoveFirst();
		if (IDColl.UIMode() && (GroupArray.size() > 0 || SortArray.size() > 0))
			IDColl.set_UIMode(true);
		return true;
	}

	/**
	 * Binds a caller's collection as master data; counters at -1 force the next UpdateIMDB to see
	 * a change, and an open source is closed so it rereads.
	 */
	public void SetQueryCollection(IDCollection vIDColl)
	{
		IDColl = vIDColl;
		IDColl.set_UIBound(true);
		IDColl.set_ShowDeleted(false);
		Document = null;
		Master = true;
		LastUpdCount = -1;
		LastUpdCountCol = null;
		UserColl = true;
		if (IsOpen())
			Close();
	}


	/**
	 * The single document replaces any collection; an open source is closed so the next Open uses
	 * it.
	 */
	public void SetQueryDocument(IDDocument vDocument)
	{
		Document = vDocument;
		if (Document != null)
			Document.set_UIBound(true);
		IDColl = null;
		LastUpdCount = -1;
		LastUpdCountCol = null;
		if (IsOpen())
			Close();
	}

	public IDDocument GetDocument()
	{
		if (IDColl != null)
		{
			// For example, when printing pages 5 to 8, missing documents are fetched on pages 4 to
			// 8, and outside that range only on pages 1, 11, 21 and 10, 20, 30. PDF output always
			// fetches.
			IDDocument d = IDColl.GetDirect(CursorPos);
			// se non c'e' documento richiedo il documento alla raccolta
			// solo se trattasi di stampa PDF oppure se la pagina in formattazione
			// e' in [PrintingFromPage-1..PrintingToPage] o e' ai bordi di un blocco di 10 pagine
			if (d == null && Parent.Parent.PE != null)
			{
				boolean askForMissing = false;
				if (Parent.Parent.PE instanceof CPEPDF)
					askForMissing = true;
				else if (Parent.Parent.FormattingPage == null)
					/* scartato     */;
				else if (Parent.Parent.FormattingPage.PageNum >=
					Parent.Parent.PrintingFromPage - 1
					&& Parent.Parent.FormattingPage.PageNum <=
					Parent.Parent.PrintingToPage)
				{
					askForMissing = true;
				}
				else
				{
					if (Parent.Parent.FormattingPage == null)
						/* niente */;
					else if ((Parent.Parent.FormattingPage.PageNum - 1) % 10 == 0)
						askForMissing = true;
					else if ((Parent.Parent.FormattingPage.PageNum - 1) % 10 == 9)
						askForMissing = true;
				}
				if (askForMissing)
				{
					IDColl.GetMissingDoc(CursorPos);
					d = IDColl.GetDirect(CursorPos);
					// Re-snapshot the collection counter after the fetch so that UpdateIMDB does
					// not count the fetch as a change.
					if (d != null)
						LastUpdCount = IDColl.UpdateCount();
				}
			}
			// The first read of a row records its counter for later comparison in UpdateIMDB.
			if (d != null && LastUpdCountCol[CursorPos - 1] == -1)
				LastUpdCountCol[CursorPos - 1] = d.UpdateCount();
			return d;
		}
		return Document;
	}

	/**
	 * Builds an empty document of the class as the template and a new empty collection bound to
	 * the entry point. If creation fails, the error is logged, the template stays null and the
	 * collection is still created.
	 */
	public void SetDocumentClass(String DocClass)
	{
		MstTableName = DocClass;
		try
		{
			IWebEntryPoint w = (IWebEntryPoint)Parent.Parent.MainFrm;
			IDCollection nc = new IDCollection();
			w.CreateDocument(nc, MstTableName);
			nc.MoveFirst();
			IDDocument nd = nc.GetAt();
			if (nd == null)
				Parent.Parent.DTTObj.AddMsg(
					1,
					iGuid,
					100,
					"CDSEDO.SetDocumentClass",
					"Report '"
						+ Parent.Parent.Parent.GetObjName(Parent.ReportID)
						+ "': can't create a "
						+ MstTableName
						+ " class");
			else
			{
				nd.Clear();
				nd.SetMainFrm(w, w.getIMDB());
			}
			DocTemplate = nd;
			IDColl = new IDCollection();
			IDColl.set_MainFrm(w);
			IDColl.set_imdb(w.getIMDB());
			IDColl.set_UIBound(true);
			IDColl.set_ShowDeleted(false);
		}
		catch (Exception e)
		{
			Parent.Parent.DTTObj.AddException(
				iGuid,
				"CDSEDO.SetDocumentClass",
				"Report '"
					+ Parent.Parent.Parent.GetObjName(Parent.ReportID)
					+ "': exception while setting document class",
				e);
		}
	}

}
