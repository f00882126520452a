package com.melretor.doc;
import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.IWebEntryPoint;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import sun.jdbc.rowset.RowSetMetaDataImpl;

/**
 * Internal object, handling meta data initialization and populating document
 * structure definitions.
 */
public class MDOInit implements Serializable {

	/**
	 * Save the changes of the given document to the database, using the given DB
	 * connection.
	 * 
	 * @param Doc
	 *            Document to save.
	 * @param Phase
	 *            Indicates whether the document is being inserted (1), updated
	 *            (2), or deleted (3).
	 * @param DBObj
	 *            Database connection to use.
	 * @return <CODE>True</CODE> when the document was successfully saved,
	 *         <CODE>False</CODE>when it was not saved.
	 * @throws Exception
	 *             Document could not be saved.
	 */
	public static boolean SaveDocToDB(IDDocument Doc, int Phase, IDConnection DBObj) throws Exception {
		// When the document has a service connector, the connector performs the whole save, and
		// BeforeSave and every SQL step below are bypassed.
		IOTConnector connector = Doc.GetServiceConnector();
		if (connector != null)
			return connector.SaveDocToDB(Doc, Phase);
		IDVariant skip = new IDVariant();
		IDVariant Cancel = new IDVariant();
		IDVariant ph = new IDVariant(Phase);
		try {
			// BeforeSave may set skip or Cancel. An exception here is traced and recorded as a
			// document error, and false is returned before any SQL runs.
			Doc.BeforeSave(skip, Cancel, ph);
		} catch (Exception ex) {
			if (GetDTT(Doc) != null)
				GetDTT(Doc).AddMsg(1, "", 201, "DO.SaveToDB",
						Doc.GetName(1) + ": exception in Before Save event: " + ex);
			Doc.AddDocError(ex.toString());
			return false;
		}
		// Cancel aborts with false. skip only makes every level fail the test below, so nothing is
		// written and true is still returned.
		if (Cancel.isTrue())
			return false;
		LinkedList DocMD = GetDOBase(Doc.GetMD(), Doc.Deleted() == false);
		DOMDObj MD;
		StringBuffer SQL;
		boolean UseSeq, IdeIns, Syncing = false;
		IWebEntryPoint w = null;
		int AutoCounter, CreaUserIdx, CreaTimeIdx, AutLevelIdx, LastUserIdx, LastTimeIdx;
		boolean needcounter;
		IDVariant CounterValue = new IDVariant();
		if (Doc.GetMainFrm() instanceof WebEntryPoint)
			Syncing = ((WebEntryPoint) Doc.GetMainFrm()).SyncObject.IsSynchronizing;
		for (ListIterator it = DocMD.listIterator(); it.hasNext();) {
			int i;
			MD = (DOMDObj) it.next();
			DOMDProp mdp;
			StringBuffer WhereClause = new StringBuffer();
			String z, k;
			IDVariant vnew, vold;
			// For these database types the counter column stays in the insert and gets its value
			// from a sequence expression. Otherwise it is left out for the database to generate.
			UseSeq = (Glb.ClassDB(MD.GetDBType()) == 3590 || MD.GetDBType() == 4096);
			boolean DummySQL = false;
			boolean BlobChanged = false;
			IdeIns = false;
			needcounter = false;
			AutoCounter = 0;
			String TblCode = MD.DBCode;
			// Saving through a connection other than the document's own prefixes the table with
			// the schema.
			if (Doc.GetDBObj() != DBObj)
				TblCode = MD.DBSchema + TblCode;
			// A level is written only in the matching phase: insert in 1, update in 2, delete in
			// 3. A document that is both inserted and deleted writes nothing.
			if (((Doc.Updated() || Doc.Inserted() || Doc.Deleted()) && !(Doc.Deleted() && Doc.Inserted()))
					&& skip.isFalse() && ((Phase == 1 && Doc.Inserted() && Doc.Deleted() == false)
							|| (Phase == 2 && Doc.Deleted() == false && Doc.Inserted() == false)
							|| (Phase == 3 && Doc.Deleted() && Doc.Inserted() == false))) {
				if (Doc.GetMainFrm() instanceof IWebEntryPoint) {
					w = (IWebEntryPoint) Doc.GetMainFrm();
					// Audit columns are stamped only when service bit 0x20 is set and no sync is
					// running, so synchronized rows keep their incoming values. Creation fields
					// are set only on insert. Last-user and last-time fields are set on every
					// write.
					if ((MD.Services & 0x20) != 0 && Syncing == false) {
						if (Doc.Inserted()) {
							CreaUserIdx = Doc.GetPropertyIndex("DO_CREAUSER", false, true);
							CreaTimeIdx = Doc.GetPropertyIndex("DO_CREATIME", false, true);
							AutLevelIdx = Doc.GetPropertyIndex("DO_AUTLEVEL", false, true);
							if (CreaUserIdx > 0)
								Doc.SetPropDirect(CreaUserIdx, w.UserName());
							if (CreaTimeIdx > 0)
								Doc.SetPropDirect(CreaTimeIdx, IDL.Now());
							if (AutLevelIdx > 0)
								Doc.SetPropDirect(AutLevelIdx, new IDVariant(w.getRolObj().glbAutLevel));
						}
						LastUserIdx = Doc.GetPropertyIndex("DO_LASTUSER", false, true);
						LastTimeIdx = Doc.GetPropertyIndex("DO_LASTTIME", false, true);
						if (LastUserIdx > 0)
							Doc.ChangePropDirect(LastUserIdx, w.UserName(), true);
						if (LastTimeIdx > 0)
							Doc.ChangePropDirect(LastTimeIdx, IDL.Now(), true);
					}
				}

				for (i = 1; i <= MD.GetNumProp(); i++) {
					mdp = MD.GetProp(i);
					if (UseRecord(mdp)) {
						// The target index is cached on the shared metadata, so the lookup happens
						// once per class rather than once per save.
						if (mdp.RecordIdxProp == 0)
							mdp.RecordIdxProp = Doc.GetPropertyIndex(mdp.TrFormat, false, false, true, false);
						if (mdp.RecordIdxProp > 0)
							Doc.ChangePropDirect(mdp.RecordIdxProp,
									Glb.GetTI(Doc.GetPropByIndex(mdp.RecordIdxProp), Doc.GetPropByIndex(i),
											mdp.Transformation, mdp.TrFormat, mdp.TrOffset, mdp.MaxLength),
									true);
					}
				}
				SQL = new StringBuffer();
				if (Doc.Deleted()) {
					SQL.append("delete from " + TblCode);
				} else if (Doc.Inserted()) {
					SQL.append("insert into " + TblCode);
					k = " (";
					for (i = 1; i <= MD.GetNumProp(); i++) {
						mdp = MD.GetProp(i);
						if (mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)) {
							if (mdp.Counter == true && i > MD.BaseProps) {
								// During sync, a supplied counter value is inserted as is. In any
								// other case the counter is generated. IdeIns is set when an
								// explicit value must go into the 408-class identity column.
								if (IDL.IsNull(Doc.GetPropByIndex(i)) || Syncing == false)
									needcounter = true;
								if (Glb.ClassDB(MD.GetDBType()) == 408 && needcounter == false)
									IdeIns = true;
								AutoCounter = i;
							}
							// Unless UseSeq is set, a generated counter is left out of the column
							// list. A base primary-key counter is still listed.
							if (i == AutoCounter && needcounter && !UseSeq) {
								if (i <= MD.BaseProps && mdp.PK == true) {
									SQL.append(k + MD.GetFieldConversion(i));
									k = ", ";
								}
							} else {
								z = null;
								if (i > MD.BaseProps)
									z = mdp.DBCode;
								else
									z = MD.GetFieldConversion(i);
								if (z != null) {
									// Blob columns never enter the insert or update text. They are
									// written afterwards through a row set.
									if (mdp.DataType == 10)
										BlobChanged |= Doc.GetPropByIndex(i).Type != 0;
									else {
										if ((i == AutoCounter && needcounter) || Doc.GetPropByIndex(i).Type != 0
												|| mdp.Nullable == false || mdp.HasDefault)
										{
											SQL.append(k + z);
											k = ", ";
										}
									}
								}
							}
						}
					}
					// This loop must choose exactly the same properties as the column loop above,
					// or the column and value counts no longer match.
					SQL.append(") values");
					k = " (";
					for (i = 1; i <= MD.GetNumProp(); i++) {
						boolean ok = i > MD.BaseProps;
						if (ok == false)
							ok = MD.GetFieldConversion(i) != null;
						if (ok) {
							mdp = MD.GetProp(i);
							if (mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)
									&& mdp.DataType != 10) {
								if (i == AutoCounter && needcounter) {
									if (UseSeq) {
										if (Glb.ClassDB(MD.GetDBType()) == 3590)
											SQL.append(k + MD.SequenceCode + ".nextval");
										if (MD.GetDBType() == 4096)
											SQL.append(k + "ZZ_NEXT('" + TblCode.toUpperCase() + "')");
										k = ", ";
									} else if (i <= MD.BaseProps && mdp.PK == true) {
										SQL.append(k + Glb.ToSql(CounterValue, MD.GetDBType(), DBObj, mdp.IsUnicode));
										k = ", ";
									}
								} else if (Doc.GetPropByIndex(i).Type != 0 || mdp.Nullable == false
										|| mdp.HasDefault) {
									vnew = Glb.GetTI(new IDVariant(), Doc.GetPropByIndex(i), mdp.Transformation,
											mdp.TrFormat, mdp.MaxLength, mdp.TrOffset);
									// Values are rounded to vScale. In an update the rounding
									// happens before the comparison. For example, with vScale 2, a
									// new value 1.234 equals an original 1.23 and is not written.
									if (vnew.Type != 0
											&& (mdp.DataType == 3 || mdp.DataType == 4))
										vnew = IDL.Round(vnew, new IDVariant(mdp.vScale));
									if (mdp.ExtPropIdx > 0 && vnew.Type != 0)
										vnew.changeType(5);
									SQL.append(k + Glb.ToSql(vnew, MD.GetDBType(), DBObj, mdp.IsUnicode));
									k = ", ";
								}
							}
						}
					}
					SQL.append(")");
				} else if (Doc.Updated()) {
					SQL.append("update " + TblCode);
					k = " set ";
					// DummySQL stays true when only blobs or nothing changed. The update statement
					// is then skipped.
					DummySQL = true;
					for (i = MD.BaseProps + 1; i <= MD.GetNumProp(); i++) {
						mdp = MD.GetProp(i);
						if (mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)) {
							vnew = Doc.GetPropByIndex(i);
							vold = Doc.GetPropOrigValue(i);
							if (vnew.Type != 0
									&& (mdp.DataType == 3 || mdp.DataType == 4))
								vnew = IDL.Round(vnew, new IDVariant(mdp.vScale));
							if (!vnew.equals(vold)) {
								z = null;
								if (i > MD.BaseProps)
									z = mdp.DBCode;
								else
									z = MD.GetFieldConversion(i);
								if (z != null) {
									if (mdp.DataType == 10)
										BlobChanged = true;
									else {
										vnew = Glb.GetTI(new IDVariant(), vnew, mdp.Transformation, mdp.TrFormat,
												mdp.MaxLength, mdp.TrOffset);
										if (mdp.ExtPropIdx > 0 && vnew.Type != 0)
											vnew.changeType(5);
										SQL.append(k + z + "=" + Glb.ToSql(vnew, MD.GetDBType(), DBObj, mdp.IsUnicode));
										k = ", ";
										DummySQL = false;
									}
								}
							}
						}
					}
				}
				if ((Doc.Deleted() || Doc.Updated()) && !Doc.Inserted()) {
					k = " where ";
					for (i = 1; i <= MD.GetNumProp(); i++) {
						mdp = MD.GetProp(i);
						if (mdp.PK == true && mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)) {
							z = null;
							if (i > MD.BaseProps)
								z = GetTIExpr("", mdp, true, MD.GetDBType());
							else
								z = MD.GetFieldConversion(i);
							if (z != null) {
								vold = Doc.GetPropOrigValue(i);
								// The original key values are used, so a row whose key was edited
								// is still found. A null key throws instead of producing a
								// statement with a partial or missing where clause.
								if (vold.Type == 0)
									throw new Exception("ERR -100003: " + MD.ObjTag + " PK Non Definita");
								WhereClause.append(k + z + "=" + Glb.ToSql(vold, MD.GetDBType(), DBObj, mdp.IsUnicode));
								k = " and ";
							}
						}
					}
					SQL.append(WhereClause);
				}
				if (DBObj != null && MD.DBCode != null) {
					if (DummySQL == false) {
						int t = 0;
						switch (Phase) {
						case 1:
							// Statement kind passed to OnSQLQuery and AfterSQLQuery: 4 for insert,
							// 5 for update, 6 for delete.
							t = 4;
							break;
						case 2:
							t = 5;
							break;
						case 3:
							t = 6;
							break;
						}

						try {
							try {
								Doc.OnSQLQuery(new IDVariant(SQL.toString()), new IDVariant(t), new IDVariant());
								if (GetDTT(Doc) != null) {
									GetDTT(Doc).AddQuery("DO.SaveToDB",
											Doc.GetName(1) + ": "
													+ ((Phase == 1) ? "Inserting" : ((Phase == 2) ? "Updating" : "Deleting")),
											"DO.SaveToDB", 512, SQL.toString());
								}
								// Identity insert is switched off in the finally block, even when
								// the statement fails.
								if (IdeIns)
									DBObj.Execute("set identity_insert " + TblCode + " on");
								DBObj.Execute(SQL);
								Doc.AfterSQLQuery(new IDVariant(SQL.toString()), new IDVariant(t), null,
										new IDVariant());
							} catch (SQLException s) {
								// With service bit 0x80, a failed delete becomes a logical delete
								// that sets DO_LDELETE to 'S' under the same where clause. Without
								// that property, the failure is dropped and the save goes on.
								if ((MD.Services & 0x80) != 0 && Doc.Deleted()) {
									Doc.AfterSQLQuery(new IDVariant(SQL.toString()), new IDVariant(t), null,
											new IDVariant(s.getMessage()));
									int LDIdx = Doc.GetPropertyIndex("DO_LDELETE", false, true);
									if (LDIdx > 0) {
										String LDfld = MD.GetProp(LDIdx).DBCode;
										SQL = new StringBuffer(
												"update " + TblCode + " set " + LDfld + " = 'S' " + WhereClause);
										if (GetDTT(Doc) != null)
											GetDTT(Doc).AddMsg(3, "", 203, "DO.SaveToDB",
													Doc.GetName(1) + ": logically deleting");
										if (GetDTT(Doc) != null)
											GetDTT(Doc).AddMsgToken("", "SQL", SQL);
										Doc.OnSQLQuery(new IDVariant(SQL.toString()),
												new IDVariant(6L), new IDVariant());
										DBObj.Execute(SQL);
										Doc.AfterSQLQuery(new IDVariant(SQL.toString()),
												new IDVariant(6L), null, new IDVariant());
									}
								} else
									throw s;
							}
							if (GetDTT(Doc) != null)
								GetDTT(Doc).EndQuery("DO.SaveToDB");

							if (AutoCounter > MD.BaseProps) {
								String AITable = "", AIField = "";
								// For these classes the last value is read from the sequence
								// rather than from the table column.
								if (Glb.ClassDB(MD.GetDBType()) != 3590
										&& Glb.ClassDB(MD.GetDBType()) != 16384) {
									AITable = TblCode;
									AIField = MD.GetProp(AutoCounter).DBCode;
								} else
									AITable = MD.SequenceCode;
								// The generated key is read back into the document, and children
								// are reconnected so they carry it. When an explicit value was
								// inserted, the sequence or identity is moved past it: inserting
								// 57 restarts it at 58.
								if (needcounter) {
									CounterValue = Glb.GetLIV(DBObj, MD.GetDBType(), AITable, AIField);
									Doc.SetPropByIndex(AutoCounter, CounterValue);
									Doc.ReconnectChildren(9999);
								} else {
									if (Glb.ClassDB(MD.GetDBType()) == 3590) {
										DBObj.Execute("drop sequence " + MD.SequenceCode);
										DBObj.Execute("create sequence " + MD.SequenceCode + " start with "
												+ (Doc.GetPropByIndex(AutoCounter).intValue() + 1) + " nocache");
									} else if (MD.GetDBType() == 4096) {
										CounterValue = Glb.GetLIV(DBObj, MD.GetDBType(), TblCode, MD.GetProp(AutoCounter).DBCode);
										if (CounterValue.equals(Doc.GetPropByIndex(AutoCounter)) == false) {
											DBObj.Execute("update ZZ_SEQUENCE set ZZ_VAL = "
													+ Doc.GetPropByIndex(AutoCounter).intValue() + " where ZZ_SEQ = '" + TblCode + "'");
										}
									} else if (MD.GetDBType() == 8192) {
										DBObj.Execute("alter table " + TblCode + " alter column "
												+ MD.GetProp(AutoCounter).DBCode + " restart with "
												+ (Doc.GetPropByIndex(AutoCounter).intValue() + 1));
									} else if (Glb.ClassDB(MD.GetDBType()) == 16384) {
										DBObj.Execute("alter sequence " + MD.SequenceCode + " restart with "
												+ (Doc.GetPropByIndex(AutoCounter).intValue() + 1));
									}
								}
							}
							// cancellazione degli attachment e dei commenti
							if (Doc.Deleted() && (MD.Services & 4) != 0
									&& Phase == 3)
								DeleteAttachments(Doc, 9999);
							if (Doc.Deleted() && (MD.Services & 8) != 0
									&& Phase == 3)
								DeleteComments(Doc, 9999);
						} catch (Exception e) {
							// Any failure stops the remaining levels with false. Levels already
							// executed are not undone here. During sync the error is only recorded
							// on the document.
							Doc.AfterSQLQuery(new IDVariant(SQL.toString()), new IDVariant(t), null,
									new IDVariant(e.getMessage()));
							if (GetDTT(Doc) != null)
								GetDTT(Doc).AddMsg(1, "", 201, "DO.SaveToDB",
										Doc.GetName(1) + ": DB error while saving document: " + e);
							if (Syncing == false)
								HandleSaveException(Doc, Phase, e, DBObj);
							else
								Doc.AddDocError(e.toString());
							return false;
						} finally {
							if (IdeIns)
								DBObj.Execute("set identity_insert " + TblCode + " off");
						}
					}

					// Blobs are written by selecting the row by key, using the current key on
					// insert and the original key otherwise. The blob columns are then set on that
					// row and the row is updated.
					if (BlobChanged) {
						StringBuffer SelectList = new StringBuffer();
						Hashtable BlobFields = new Hashtable();
						WhereClause = new StringBuffer();
						for (i = 1; i <= MD.GetNumProp(); i++) {
							mdp = MD.GetProp(i);
							if (mdp.DBCode != null && mdp.DBCode.length() > 0 && !UseRecord(mdp)) {
								z = null;
								if (i > MD.BaseProps)
									z = GetTIExpr("", mdp, true, MD.GetDBType());
								else
									z = MD.GetFieldConversion(i);
								if (z != null && (mdp.PK || mdp.DataType == 10)) {
									SelectList.append(SelectList.length() == 0 ? "select " : ", ");
									SelectList.append(z);
									if (mdp.PK) {
										IDVariant val;
										if (Doc.Inserted())
											val = Doc.GetPropByIndex(i);
										else
											val = Doc.GetPropOrigValue(i);
										if (val.Type == 0)
											throw new Exception("ERR -100003: " + MD.ObjTag + " PK Non Definita");
										WhereClause.append(WhereClause.length() == 0 ? " where " : " and ");
										WhereClause
												.append(z + "=" + Glb.ToSql(val, MD.GetDBType(), DBObj, mdp.IsUnicode));
									} else
										BlobFields.put(new Integer(i), z);
								}
							}
						}
						try {
							IDCachedRowSet RS = DBObj.OpenRS(SelectList + " from " + TblCode + WhereClause);
							RS.MoveFirst();
							RowSetMetaDataImpl RSMD = (RowSetMetaDataImpl) RS.getMetaData();
							for (Enumeration iBlobFields = BlobFields.keys(); iBlobFields.hasMoreElements();) {
								Integer ik = (Integer) iBlobFields.nextElement();
								String ColName = (String) BlobFields.get(ik);
								// The quoting characters of the database class are stripped so the
								// name matches the row set's column names.
								if (Glb.ClassDB(DBObj.DBType) != 408 && Glb.ClassDB(DBObj.DBType) != 65) {
									if (Glb.ClassDB(DBObj.DBType) == 32768) {
										if (ColName.substring(0, 1).equals("`"))
											ColName = ColName.substring(1, ColName.length() - 1);
									} else if (ColName.substring(0, 1).equals("\""))
										ColName = ColName.substring(1, ColName.length() - 1);
								} else {
									if (ColName.substring(0, 1).equals("["))
										ColName = ColName.substring(1, ColName.length() - 1);
								}
								if (Glb.ClassDB(DBObj.DBType) == 65536) {
									int RSIndex = RS.findColumn(ColName);
									// An untyped column is marked as java.sql.Types.BLOB (2004)
									// before the value is set.
									if (RSMD.getColumnType(RSIndex) == 0)
										RSMD.setColumnType(RSIndex, 2004);
								}
								RS.Set(ColName, Doc.GetPropByIndex(ik.intValue()));
							}
							RS.setTableName(DBObj.ApplySubstitutions(TblCode));
							RS.updateRow();
							RS.acceptChanges(DBObj.getConnection());
						} catch (Exception e) {
							throw e;
						}
					}
				} else {
					if (GetDTT(Doc) != null)
						GetDTT(Doc).AddMsg(3, "", 210, "DO.SaveToDB",
								Doc.GetName(1) + " (" + MD.ObjTag + "): not saved because the class is not linked to a DB table");
				}
			}
		}
		// True is also returned when skip was set or no level matched the phase.
		return true;
	}

}
