package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.XMLNode;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class PQuery implements Serializable {
	public IDPanel Parent;
	public int Index;
	IDConnection DB;
	int DBType;
        String iGuid;
	IDCachedRowSet RS=new IDCachedRowSet();
	boolean QueryOK;
	int LastPreparedQueryIndex=0;
        LinkedList LookupParams=new LinkedList(); // valori parametri
        LinkedList LKEParams=null;
        int LastLKERow=0;
        int LastLKETry=0;
        public boolean QBEComboQuery=false;
        IDCachedRowSet LkeMS=null;
        public LinkedList VisibleColumns=null;
        public int VisibilityColumnsMode=0;
        LinkedList RSParam=new LinkedList();
        public boolean LkeRSLimitedBySystem=false;

	private boolean UpdateLKERow(WebEntryPoint w,int nRow) {
		boolean nullv,ripr;
		if (!QueryOK || LastPreparedQueryIndex!=1)
			PrepareLookup(1);
                // Aggiorna valori parametri
                RSParam.clear();
                ListIterator ii=LookupParams.listIterator(0);
                while (ii.hasNext()) {
                    PLookupParam p=(PLookupParam)ii.next();
                    if (p.MstField==null)
                        RSParam.add(Parent.IMDB.Value(p.TblIdx,p.FldIdx,0));
                    else if (QBEComboQuery)
                        RSParam.add(new IDVariant(p.MstField.LastQBE));
                    else {
                        // In status 1 the parameter takes the field's text. In any other status it
                        // takes the typed value.
                        if (Parent.Status()==1)
                            RSParam.add(new IDVariant(p.MstField.bValues(nRow).Text));
                        else
                            RSParam.add(p.MstField.bValues(nRow).Value);
                    }
                }
		int ntry=0;
		String osql=RS.getCommand();
		String oldSQL=osql;
		String newSQL=Parent.MainFrm.HandleTableSubst(osql,3);
		if (!newSQL.equals(oldSQL)) {
			try {
				RS.setCommand(newSQL);
			} catch (SQLException sqlex) {
			}
			osql=newSQL;
		}
		nullv=false;
		ripr=false;
		int fldidx=-1;
                // A field bound to this lookup overrides the global row limit, and the first such
                // field wins.
                int maxLKE=w.ParamsObj().MaxLookupRows;
		for (int i=0;i<Parent.UFields();i++) {
			if (Parent.bFields(i).IdxPanel==Index) {
				fldidx=Parent.bFields(i).Index;
                                maxLKE=Parent.bFields(i).maxLKERows;
				break;
			}
		}
		try {
			do {
				// Cerca
				RS.setCommand(DB.ApplySubstitutions(osql));
				// Aggiungi QBE
				if (!AddLKEQBE(ntry,nRow)) {
					nullv=true;
					break;
				}
				// Apri resultset
				String lsql="";
				if (!lsql.equals(RS.getCommand())) {
					lsql=RS.getCommand();
					if (RS.IsOpen())
						RS.Close();
					IDVariant bskip=new IDVariant();
					IDVariant bcancel=new IDVariant();
					IDVariant nullval=new IDVariant();
					Parent.FireGetLKE(RS,new IDVariant(ntry),nullval,bskip,bcancel,new IDVariant(fldidx));
                                        LkeRSLimitedBySystem=w.ParamsObj().PanelLimitOnGetSmartLookup;
					// A handler that cancels, or that fills RS itself, ends the search with
					// whatever RS now holds.
					if (bcancel.isTrue() || RS.RecordCount()>0)
						break;
					if (nullval.isTrue()) {
						nullv=true;
						break;
					}
					if (bskip.isFalse()) {
						w.DTTObj.AddQuery(iGuid,Parent.GetDTTCaption()+" - Update LKE","Editable Lookup Query",1536,lsql);
                                                int parIdx=1;
						for (ListIterator pos=RSParam.listIterator();pos.hasNext();) {
							IDVariant ParValue=(IDVariant)pos.next();
							w.DTTObj.AddParameter(iGuid,Parent.Code,"Param "+(parIdx++),ParValue);
						}
                                                // One row beyond the limit is requested, so a result
                                                // larger than the limit can be told apart from one
                                                // exactly at it.
                                                RS.setMaxRows(maxLKE+1);
                                                LkeRSLimitedBySystem=true;
                                                InitConnection();
                                                RS.execute(RSParam,DB);
						w.DTTObj.AddDBDataSource(RS,new StringBuffer(lsql));
						w.DTTObj.EndQuery(iGuid);
                                        LastLKERow=nRow;
                                        LastLKETry=ntry;
                                }
				}
				ntry++;
			} while (RS.RecordCount()==0 && ntry<5);
			if (RS.RecordCount()==0)
				ripr=true;
		} catch (SQLException s) {
			// An error on the last try (ntry 4) is logged with level 2, earlier ones with level 1.
			w.DTTObj.AddMsg(ntry>3?2:1,"",173,"PQuery.UpdateLKE","Panel "+Parent.GetDTTCaption()+": Update LKE error ("+s.getMessage()+")");
			ripr=true;
		} finally {
			if (!newSQL.equals(oldSQL))
				osql=oldSQL;
		}
                // With PanelInvalidLkeToNull, finding no match clears the fields instead of
                // restoring their original values.
                if (ripr && w.ParamsObj().PanelInvalidLkeToNull) {
                    ripr=false;
                    nullv=true;
                }
		try {
			RS.setCommand(DB.ApplySubstitutions(osql));
		} catch(SQLException s) {
		}
                // Se c'è comunque una lookup maestro/dettaglio attiva
                boolean sendAlways=false;
                // If the master/detail lookup has rows, the result set is handed to the field even
                // when this query found no match.
                if (LkeMS!=null && LkeMS.RecordCount()>0)
                    sendAlways=true;
		// Attiva e ritorna risultato
		if (nullv && !QBEComboQuery) {
			for (int i=0;i<Parent.UFields();i++) {
				if (Parent.bFields(i).IdxPanel==Index) {
					Parent.bFields(i).bValues(nRow).SetValue(new IDVariant(""));
					Parent.bFields(i).bValues(nRow).RDField=true;
				}
			}
			return ActivateLKE(nRow,true);
		}
		if (!sendAlways && ripr && !QBEComboQuery) {
			for (int i=0;i<Parent.Fields.length;i++) {
				if (Parent.bFields(i).IdxPanel==Index) {
					Parent.bFields(i).bValues(nRow).SetValue(Parent.bFields(i).bValues(nRow).OrgValue);
					Parent.bFields(i).bValues(nRow).RDField=true;
				}
			}
			return false;
		}
                // Controlla se c'è un RD3 attivo per il Lke
                boolean IsRD3Active=false;
                // A single row is copied in directly only when no field of this lookup has flag
                // 0x2000000 set. Otherwise the rows go to the active field.
                if (w.ParamsObj().UseRD3) {
                    for (int i=0;i<Parent.UFields();i++) {
                            if (Parent.bFields(i).IdxPanel==Index)
                                IsRD3Active|=(Parent.bFields(i).Flags&0x2000000)!=0;
                    }
                }
                if (!sendAlways && RS.RecordCount()==1 && !IsRD3Active && !QBEComboQuery) {
			try {
				RS.MoveFirst();
			} catch(SQLException s) {
			}
			boolean modif=ActivateLKE(nRow,false);
			for (int i=0;i<Parent.UFields();i++) {
				if (Parent.bFields(i).IdxPanel==Index) {
                                        // A value of "*" keeps the result set on the field instead
                                        // of accepting the row.
                                        if (Parent.bFields(i).bValues(nRow).Value.stringValue().equals("*")) {
                                            Parent.bFields(i).bValues(nRow).SetLkeRS(RS);
                                            return false;
                                        }
					if (!modif)
						Parent.bFields(i).bValues(nRow).SetValue(Parent.bFields(i).bValues(nRow).OrgValue);
                                        Parent.bFields(i).bValues(nRow).SetLkeRS(null);
				}
			}
			return modif;
		}
                // When there are several rows, or the shortcut is disabled, the rows go to the
                // active field and no value changes.
                Parent.bFields(((IDPanel)Parent).Parent.IdxFieldActived).bValues(nRow).SetLkeRS(RS);
                return false;
	}

	private boolean ActivateLKE(int nRow,boolean nullv) {
		return ActivateLKE(nRow,nullv,-1);
        }
	private boolean ActivateLKE(int nRow,boolean nullv,int giro) {
		boolean modif=false;
                for (ListIterator i=LKEParams.listIterator();i.hasNext();) {
                    PLookupParam l=(PLookupParam)i.next();
			try {
				PField f=Parent.bFields(l.FldIdx);
                                f.iMultiCriteria=false;
				if (nullv) {
					// nullv clears every lookup target. The second SetNewText argument is false
					// only in status 1.
					modif|=f.bValues(nRow).SetNewText("",Parent.Status()!=1);
				}
				else {
		                        IDVariant LastValue=f.bValues(nRow).LastValue;
					// With giro > 0 the new value is appended to the current one after the QBE
					// separator, which builds a multi-criteria value. LastValue is kept from
					// before the change.
					String value=giro<=0&&(f.Flags&0x800000)!=0?f.bValues(nRow).Value.stringValue():f.bValues(nRow).Text;
					String NewText=(giro>0?value+f.GetQBESep():"")+RS.Get(l.PropName).stringValue();
					modif|=f.bValues(nRow).SetNewText(NewText,Parent.Status()!=1);
                                        if (giro>0) {
                                            f.bValues(nRow).LastValue=new IDVariant(LastValue);
                                            f.iMultiCriteria=true;
                                        }
				}
			} catch(SQLException s) {
			}
		}
		return modif;
	}

	private boolean AddLKEQBE(int ntry,int nRow) {
		boolean ris=false;
		try {
			String qbe="";
			String cri="";
			for (int i=0;i<Parent.Fields.length;i++) {
				if (Parent.bFields(i).IdxPanel==Index) {
					String v=Parent.bFields(i).bValues(nRow).Text;
					// Only fields with non-empty text whose value differs from OrgValue add
					// criteria. If none does, the method returns false and the caller clears the
					// lookup.
					if (v.length()>0 && !Parent.bFields(i).bValues(nRow).Value.equals(Parent.bFields(i).bValues(nRow).OrgValue)) {
						boolean ugu=false;
						ris=true;
						v=v.replace('%','*');
						// A text that already starts or ends with a wildcard is used as typed.
						// Otherwise it widens with the try number: "abc" becomes = 'abc' on try 0,
						// like 'abc%' on try 1 and like '%abc%' from try 2 on.
						if (v.charAt(0)!='*' && v.charAt(v.length()-1)!='*') {
							if (ntry==0)
								ugu=true;
							else {
                                                            if (ntry==1)
                                                                v=v+"*";
                                                            else
                                                                v="*"+v+"*";
							}
						}
						if (ugu) {
							switch (Glb.ClassDT(Parent.bFields(i).DataType)) {
								case 1:
									cri=IDL.CSql(new IDVariant(v),1,DB);
									break;
								case 3:
									cri=IDL.CSql(new IDVariant(v),0,DB);
									break;
								case 2:
									int fmt=3;
									if (Glb.ClassDB(DBType)==65)
									    fmt=2;
									else {
									    if (Glb.ClassDB(DBType)==3590 || Glb.ClassDB(DBType)==16384)
										fmt=4;
									    else if (Glb.ClassDB(DBType)==65536) {
										    fmt=6;
                                                                                } 
										else if (DBType==4096 && DB.UseAS400Date)
											fmt=(Parent.bFields(i).DataType==8?8:7);
									}
									 cri=IDL.CSql(new IDVariant(v),fmt,DB);
									break;
							}
							cri=Parent.bFields(i).Expr+" = "+cri;
						}
						else {
							// With an upper or lower case mask the value is already in that case,
							// so the column is compared as it is. Otherwise both sides are
							// lowercased, using a cast that depends on the database class. The
							// default compares the text as typed.
							String msk=Parent.VS.Mask(Parent.bFields(i).VisualStyle);
							IDVariant valore;
							if (msk.equals(">")) { // Upper case
								cri="((";
								valore=new IDVariant(v.toUpperCase());
							}
							else if (msk.equals("<")) { // Lower case
								cri="((";
								valore=new IDVariant(v.toLowerCase());
							}
							else {
								valore=new IDVariant(v.toLowerCase());
								switch (Glb.ClassDB(DBType)) {
									case 65:
										cri="lcase(cstr('' & ";
										break;
									case 12288:
										cri="lower(char(";
										break;
									case 408:
										cri="lower(convert("+((DB.Unicode)?"nvarchar(4000)":"varchar(8000)")+", ";
										break;
									case 3590:
										cri="lower(to_char(";
										break;
									case 16384:
									case 32768:
									case 65536:
										cri="lower((";
										break;
									default:
										cri="((";
										valore=new IDVariant(v);
										break;
								}
							}
							IDVariant escape=new IDVariant();
							IDL.LikeEscape(DBType,valore,escape);
							// '%' is turned into '*' while the pattern is built and turned back
							// here, after LikeEscape has escaped the value.
							valore=new IDVariant(valore.stringValue().replace('*','%'));
							cri=cri+Parent.bFields(i).Expr+")) like "+IDL.CSql(valore,0,DB)+escape.stringValue();
						}
						// Criteria for several fields are joined with "and" through try 2, and
						// from try 3 on with "or", so one matching field is then enough.
						if (qbe.length()>0) {
						    if (ntry>2)
							qbe+=" or ";
						    else
							qbe+=" and ";
						}
						qbe+=cri;
					}
				}
			}
			// From try 4 the base query is run, if it is not open yet, so its column names can be
			// read. Every typed value is then also matched as '%text%' against each listed visible
			// column, with the criteria joined by "or".
			if (ntry > 3) {
				if (!RS.IsOpen()) {
					InitConnection();
					RS.execute(RSParam,DB);
				}
                                // Aggiungi condizioni campi informativi
				for (int i=1;i<=RS.GetNumFields();i++) {
                                        boolean ok=false;
                                        if (VisibleColumns!=null) {
                                            for (int j=0;j<VisibleColumns.size();j++) {
                                                if (((String)VisibleColumns.get(j)).compareToIgnoreCase(RS.GetName(i))==0) {
                                                    ok=true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!ok && VisibilityColumnsMode==0) {
					    ListIterator it=LKEParams.listIterator();
					    while (it.hasNext()) {
						PLookupParam l=(PLookupParam)it.next();
						if (l.PropName.compareToIgnoreCase(RS.GetName(i))==0) {
						    ok=false;
						    break;
						}
					    }
                                        }
                                        // A column whose name equals the code of a field that is
                                        // already in the criteria is skipped, so that field is not
                                        // matched twice.
                                        if (ok) {
						for (int j=0;j<Parent.Fields.length;j++) {
							if (Parent.bFields(j).IdxPanel==Index) {
                                                                String v=Parent.bFields(j).bValues(nRow).Text;
								if (v.length() > 0 && !Parent.bFields(j).bValues(nRow).Value.equals(Parent.bFields(j).bValues(nRow).OrgValue)) {
									if (Parent.bFields(j).Code.compareToIgnoreCase(RS.GetName(i))==0) {
										// Campo già nel qbe
										ok=false;
										break;
									}
								}
							}
						}
					}
					if (ok) {
						for (int j=0;j<Parent.Fields.length;j++) {
							if (Parent.bFields(j).IdxPanel==Index) {
								String v=Parent.bFields(j).bValues(nRow).Text;
								if (v.length()>0 && !Parent.bFields(j).bValues(nRow).Value.equals(Parent.bFields(j).bValues(nRow).OrgValue)) {
									ris=true;
									v=v.replace('%','*');
									if (v.charAt(0)!='*' && v.charAt(v.length()-1)!='*') 
									    v="*"+v+"*";
									String msk=Parent.VS.Mask(Parent.bFields(j).VisualStyle);
									IDVariant valore;
									if (msk.equals(">")) { // Upper case
										cri="((";
										valore=new IDVariant(v.toUpperCase());
									}
									else if (msk.equals("<")) { // Lower case
										cri="((";
										valore=new IDVariant(v.toLowerCase());
									}
									else {
										valore=new IDVariant(v.toLowerCase());
										switch (Glb.ClassDB(DBType)) {
											case 65:
												cri="lcase(cstr('' & ";
												break;
											case 12288:
												cri="lower(char(";
												break;
											case 408:
												cri="lower(convert("+((DB.Unicode)?"nvarchar(4000)":"varchar(8000)")+", ";
												break;
											case 3590:
												cri="lower(to_char(";
												break;
											case 16384:
											case 32768:
											case 65536:
												cri="lower((";
												break;
											default:
												cri="((";
												valore=new IDVariant(v);
												break;
										}
									}
									IDVariant escape=new IDVariant();
									IDL.LikeEscape(DBType,valore,escape);
									valore=new IDVariant(valore.stringValue().replace('*','%'));
									cri=cri+RS.GetAlias(i)+RS.GetName(i)+")) like "+IDL.CSql(valore,0,DB)+escape.stringValue();
									if (qbe.length()>0)
										qbe+=" or ";
									qbe+=cri;
								}
							}
						}
					}
				}
			}
			if (ris) {		
				String SQL=RS.getCommand();
				int pob=SQL.indexOf("order by");
				int pgb=SQL.indexOf("group by");
				// Only the lowercase forms "where ", "order by" and "group by" are found, because
				// indexOf is case-sensitive. The criteria are inserted before whichever of "order
				// by" and "group by" comes first.
				int pwh=SQL.indexOf("where ");
				if (pwh>0) 
					qbe=" and ("+qbe+")";
				else
					qbe=" where "+qbe;
				int Pos=32767;
				if (pob>0 && pob<Pos) 
					Pos=pob;
				if (pgb>0 && pgb<Pos)
					Pos=pgb;
				if (Pos>=SQL.length())
					Pos=SQL.length()-1;
				SQL=SQL.substring(0,Pos)+" "+qbe+" "+SQL.substring(Pos);
				RS.setCommand(DB.ApplySubstitutions(SQL));
			}
		} catch (SQLException s) {
		}
		return ris;
	}

	void GetLKEValues(WebEntryPoint w,boolean flMore,PValue value,XMLNode rd3node) {
		GetLKEValues(w,flMore,value,rd3node,false);
	}
}
