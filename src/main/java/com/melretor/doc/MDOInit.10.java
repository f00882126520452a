package com.melretor.doc;
import com.melretor.GUID;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.is.Glb;
import com.melretor.is.IDPanel;
import com.melretor.is.PQuery;
import com.melretor.is.RTCEngine;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public class MDOInit implements Serializable{
	
    // ntry 0: values without wildcards are matched exactly
    // ntry 1: values without wildcards are matched as prefixes
    // ntry 2 and more: values without wildcards are matched anywhere in the field
    // ntry 3 and more: criteria are joined with "or" instead of "and"
    // ntry 4 and more: the values are also searched in the other eligible properties
	private static String GetLKEQbe(IDDocument Doc, int ntry, IDVariant nullv, int DBType, LinkedList FixedProp, IDConnection DBO, PQuery pQuery) throws Exception{
		// A null list means every property may be selected and searched; otherwise only properties
		// whose tag matches a header column key, ignoring case, are kept.
		HashMap ListedProps=(pQuery==null || pQuery.Parent.MainFrm.ParamsObj().LKEDOAllProperties)?null:pQuery.HeaderColumns;
		LinkedList VisibleProps=(pQuery==null)?null:pQuery.VisibleColumns;
		DOMDObj MD=Doc.GetMD();
		StringBuffer SQL=new StringBuffer("select ");
		String qbe="";
		int j=0;
		LinkedList DocMD=GetDOBase(MD);
		for(int i=1; i<=MD.GetNumProp(); i++){
			DOMDProp mdp=MD.GetProp(i);
			if(mdp.DBCode==null || mdp.DBCode.length()<=0 || mdp.DataType==10)
				continue;
			boolean skipProp=false;
			// Primary key and DO_CODE properties are selected even when not listed, so every
			// result row still carries its key.
			if(ListedProps!=null && !mdp.PK && !"DO_CODE".equals(mdp.Concept)){
				skipProp=true;
				Iterator listedPropTags=ListedProps.keySet().iterator();
				while(listedPropTags.hasNext()){
					String tag=(String)listedPropTags.next();
					if(tag.compareToIgnoreCase(mdp.ObjTag)==0){
						skipProp=false;
						break;
					}
				}
			}
			if(skipProp)
				continue;
			if(j>0)
				SQL.append(", ");
			j++;
			SQL.append(GetPropExpr(mdp,Doc,DocMD));
			// The alias is added only when the column name differs from the tag ignoring case, so
			// result columns can always be read by tag.
			if(mdp.DBCode.compareToIgnoreCase(mdp.ObjTag)!=0)
				SQL.append(" as "+mdp.ObjTag);
		}
		String OrderClause="";
		LinkedList ColAss=new LinkedList();
		IDVariant vAlias=new IDVariant();
		// Slot 0 non-empty means a master query exists; slots 1 to 4 are appended here, while slot
		// 5 is held back as the order clause and appended only at the end.
		String [] SQLText=new String[6];
		for(int i=0; i<6; i++)
			SQLText[i]="";
		Doc.GetMasterQuery(SQLText,vAlias,ColAss);
		if(SQLText[0].length()>0){
			SQL.append(" ");
			boolean WCPresent=false;
			for(int i=1; i<6; i++){
				if(i==5)
					OrderClause=SQLText[i];
				else
					SQL.append(SQLText[i]);
				// Text in slot 2 means the master query already has a where clause, so the
				// criteria must be joined with "and".
				if(i==2 && SQLText[i].length()>0)
					WCPresent=true;
			}
			SQL.append((!WCPresent)?" where ":" and ");
		}else{
			String jc=GetFromList(Doc.GetMainFrm(),DocMD,SQL,3);
			SQL.append(" where ");
			if(jc.length()>0){
				SQL.append(jc);
				SQL.append(" and ");
			}
		}
		// nullv stays TRUE only while no searched property had a value; every value found sets it
		// to FALSE.
		nullv.set(IDVariant.TRUE);
		if(FixedProp!=null){
			qbe="";
			for(ListIterator ii=FixedProp.listIterator(); ii.hasNext(); ){
				int vv=((Integer)ii.next()).intValue();
				DOMDProp mdp=MD.GetProp(vv);
				String v=Doc.GetPropByIndex(vv).stringValue();
				if(v.length()>0){
					// A fixed value on a property with no column cannot be filtered, so no query
					// is built at all.
					if(mdp.DBCode.length()==0)
						return "";
					String cri="";
					switch(Glb.ClassDT(mdp.DataType)){
						case 1: cri=IDL.CSql(new IDVariant(v),1,DBO,mdp.IsUnicode); break;
						case 2:
							int fmt=3;
							if(Glb.ClassDB(DBType)==65)
								fmt=2;
							else if(Glb.ClassDB(DBType)==3590 || Glb.ClassDB(DBType)==16384)
								fmt=4;
							else if(Glb.ClassDB(DBType)==65536)
								fmt=6;
							else if(DBType==4096 && DBO.UseAS400Date)
								fmt=(mdp.DataType==8)?8:7;
							cri=IDL.CSql(new IDVariant(v),fmt,DBO,mdp.IsUnicode);
							break;
						case 3: cri=IDL.CSql(new IDVariant(v),0,DBO,mdp.IsUnicode); break;
					}
					cri=GetPropExpr(mdp,Doc,DocMD)+" = "+cri;
					if(qbe.length()>0)
						qbe=qbe+" and ";
					qbe=qbe+cri;
				}
			}
			if(qbe.length()>0){
				// Fixed criteria are always joined with "and", whatever ntry is; qbe is then reset
				// so it holds only the search criteria.
				SQL.append("("+qbe+") and ");
				qbe="";
			}
		}
		for(int i=1; i<=MD.GetNumProp(); i++){
			String v=Doc.GetPropByIndex(i).stringValue();
			DOMDProp mdp=MD.GetProp(i);
			boolean skipProp=false;
			if(ListedProps!=null){
				skipProp=true;
				Iterator listedPropTags=ListedProps.keySet().iterator();
				while(listedPropTags.hasNext()){
					String tag=(String)listedPropTags.next();
					if(tag.compareToIgnoreCase(mdp.ObjTag)==0){
						skipProp=false;
						break;
					}
				}
			}
			if(skipProp)
				continue;
			// Fixed properties already have an equality criterion, so their value is cleared to
			// avoid filtering them twice.
			for(ListIterator ii=FixedProp.listIterator(); ii.hasNext(); ){
				int vv=((Integer)ii.next()).intValue();
				if(vv==i){
					v="";
					break;
				}
			}
			// A value on a property with no column is dropped, but nullv still records that a
			// value was given.
			if(mdp.DBCode.length()==0 && v.length()>0){
				v="";
				nullv.set(IDVariant.FALSE);
			}
			if(v.length()>0){
				boolean ugu=false;
				nullv.set(IDVariant.FALSE);
				// '%' and '*' are both accepted as wildcards; they stay '*' until LikeEscape has
				// run, then become '%', so they are not escaped.
				v=v.replace('%','*');
				// Only values with no wildcard at either end follow ntry: "abc" gives = 'abc' at
				// 0, like 'abc%' at 1 and like '%abc%' from 2.
				if(v.charAt(0)!='*' && v.charAt(v.length()-1)!='*'){
					if(ntry==0)
						ugu=true;
					else if(ntry==1)
						v=v+"*";
					else
						v="*"+v+"*";
				}
				String cri=null;
				if(ugu){
					switch(Glb.ClassDT(mdp.DataType)){
						case 1: cri=IDL.CSql(new IDVariant(v),1,DBO,mdp.IsUnicode); break;
						case 2:
							int  fmt=3;
							if(Glb.ClassDB(DBType)==65)
								fmt=2;
							else if(Glb.ClassDB(DBType)==3590 || Glb.ClassDB(DBType)==16384)
								fmt=4;
							else if(Glb.ClassDB(DBType)==65536)
								fmt=6;
							else if(DBType==4096 && DBO.UseAS400Date)
								fmt=(mdp.DataType==8)?8:7;
							cri=IDL.CSql(new IDVariant(v),fmt,DBO,mdp.IsUnicode);
							break;
						case 3: cri=IDL.CSql(new IDVariant(v),0,DBO,mdp.IsUnicode); break;
					}
					cri=GetPropExpr(mdp,Doc,DocMD)+" = "+cri;
				}else{
					IDVariant valore;
					// A ">" or "<" mask makes the value upper or lower case and compares the
					// column as is; otherwise the column goes through a database specific lower
					// call, or for other databases value and column are compared unchanged.
					if(mdp.Mask!=null && mdp.Mask.equals(">")){
						valore=new IDVariant(v.toUpperCase());
						cri="((";
					}else if(mdp.Mask!=null && mdp.Mask.equals("<")){
						valore=new IDVariant(v.toLowerCase());
						cri="((";
					}else{
						valore=new IDVariant(v.toLowerCase());
						switch(Glb.ClassDB(DBType)){
							case 65: cri="lcase(cstr('' & "; break;
							case 408: cri="lower(convert("; cri=cri+((DBO.Unicode)?"nvarchar(4000)":"varchar(8000)")+", "; break;
							case 3590: cri="lower(to_char("; break;
							case 12288: cri="lower(char("; break;
							case 16384: case 32768: case 65536: cri="lower((";  break;
							default: cri="((";valore=new IDVariant(v);
						}
					}
					IDVariant escape=new IDVariant();
					IDL.LikeEscape(DBType,valore,escape);
					valore=new IDVariant(valore.stringValue().replace('*','%'));
					// Every prefix above opens exactly two parentheses, which this "))" closes.
					cri=cri+GetPropExpr(mdp,Doc,DocMD)+")) like "+IDL.CSql(valore,0,DBO,mdp.IsUnicode)+escape.stringValue();
				}
				if(qbe.length()>0){
					if(ntry>2)
						qbe=qbe+" or ";
					else
						qbe=qbe+" and ";
				}
				qbe=qbe+cri;
			}
		}
		if(ntry>3){
			// Each eligible property with no value of its own is matched against every filled
			// value; case handling follows the mask of the property the value came from, while the
			// column is that of the eligible property.
			for(j=1; j<=MD.GetNumProp(); j++){
				DOMDProp mdp=MD.GetProp(j);
				boolean ok=false;
				if(VisibleProps!=null){
					for(int k=0; k<VisibleProps.size(); k++){
						if(((String)VisibleProps.get(k)).compareToIgnoreCase(mdp.ObjTag)==0){
							ok=true;
							break;
						}
					}
				}
				// With VisibilityColumnsMode 0, non-visible properties also qualify if not fixed
				// and either listed, or, without a list, text longer than 4 characters that is not
				// a key.
				if(!ok && (pQuery!=null && pQuery.VisibilityColumnsMode==0)) {
					ok=true;
					for(ListIterator ii=FixedProp.listIterator(); ii.hasNext(); ){
						int vv=((Integer)ii.next()).intValue();
						if(vv==j){
							ok=false;
							break;
						}
					}
					if(ok){
						if(ListedProps!=null){
							ok=false;
							Iterator listedPropTags=ListedProps.keySet().iterator();
							while(listedPropTags.hasNext()){
								String tag=(String)listedPropTags.next();
								if(tag.compareToIgnoreCase(mdp.ObjTag)==0){
									ok=true;
									break;
								}
							}
						}
						else
							ok=(Glb.ClassDT(mdp.DataType)==3 && mdp.MaxLength>4 && !mdp.PK && !mdp.FK);
					}
				}
				if(ok && Doc.GetPropByIndex(j).stringValue().length()>0)
					ok=false;
				if(ok && mdp.DBCode.length()==0)
					ok=false;
				if(ok){
					for(int i=1; i<=MD.GetNumProp(); i++){
						String v=Doc.GetPropByIndex(i).stringValue();
						DOMDProp mdp2=MD.GetProp(i);
						for(ListIterator ii=FixedProp.listIterator(); ii.hasNext(); ){
							int vv=((Integer)ii.next()).intValue();
							if(vv==i){
								v="";
								break;
							}
						}
						if(v.length()>0){
							nullv.set(IDVariant.FALSE);
							String cri;
							v=v.replace('%','*');
							if(v.charAt(0)!='*' && v.charAt(v.length()-1)!='*'){
								v="*"+v+"*";
							}
							IDVariant valore;
							if(mdp2.Mask!=null && mdp2.Mask.equals(">")){
								valore=new IDVariant(v.toUpperCase());
								cri="((";
							}else if(mdp2.Mask!=null && mdp2.Mask.equals("<")){
								valore=new IDVariant(v.toLowerCase());
								cri="((";
							}else{
								valore=new IDVariant(v.toLowerCase());
								switch(Glb.ClassDB(DBType)){
									case 65: cri="lcase(cstr('' & "; break;
									case 408: cri="lower(convert("; cri=cri+((DBO.Unicode)?"nvarchar(4000)":"varchar(8000)")+", "; break;
									case 3590: cri="lower(to_char("; break;
									case 12288: cri="lower(char("; break;
									case 16384: case 32768: case 65536: cri="lower((";  break;
									default: cri="((";valore=new IDVariant(v);
								}
							}
							IDVariant escape=new IDVariant();
							IDL.LikeEscape(DBType,valore,escape);
							valore=new IDVariant(valore.stringValue().replace('*','%'));
							cri=cri+GetPropExpr(mdp,Doc,DocMD)+")) like "+IDL.CSql(valore,0,DBO,mdp.IsUnicode)+escape.stringValue();
							if(qbe.length()>0){
								if(ntry>2)
									qbe=qbe+" or ";
								else
									qbe=qbe+" and ";
							}
							qbe=qbe+cri;
						}
					}
				}
			}
		}
		// Without search criteria no query is returned, even when fixed criteria exist.
		if(qbe.length()==0)
			return "";
		SQL.append("("+qbe+")");
		// Service filters are added only when the query was built here, not on a master query.
		if(SQLText[0].length()==0){
			String wc=HandleServiceFilters(Doc);
			if(wc.length()>0)
				SQL.append(" and "+wc);
		}
		IDVariant AddWC=new IDVariant();
		Doc.OnSQLQuery(new IDVariant(SQL.toString()),new IDVariant(8L),AddWC);
		if(AddWC.stringValue().length()>0){
			SQL.append(" and ");
			SQL.append(AddWC);
			SQL.append(" ");
		}
		// The check for "order by" is case sensitive, so a lowercase clause added by OnSQLQuery
		// suppresses the natural sort.
		if(SQL.indexOf("order by")==-1){
			if(OrderClause.length()>0)
				SQL.append(OrderClause);
			else
				SQL.append(GetNaturalSort(Doc,""));
		}
		return SQL.toString();
	}

	// Checks the property values of the document and marks the invalid ones with an error
	public static void InternalValidate (IDDocument Doc, int Reason, IDVariant bError) {
		DOMDObj MD=Doc.GetMD();
		IDVariant v;
		String e=null;
		// Deleted documents are not checked and bError is left unchanged.
		if(Doc.Deleted()) return;
		for (int i=1 ; i<=MD.GetNumProp(); i++) {
			DOError doe=Doc.GetPropDOError(i);
			// Properties already carrying an error of type 1 keep it and are not checked again.
			if(doe!=null && doe.ErrType==1)
				continue;
			DOMDProp mdp=MD.GetProp(i);
			v=Doc.GetPropByIndex(i);
			if (v.Type==0){
				if(!mdp.Nullable && !mdp.Counter) {
					// a missing value is allowed when it is filled from a counter of a parent document
					boolean IsError=true;
					IDDocument dp=Doc.Parent();
					IDCollection cp=Doc.ParentCollection();
					String NameToFind=mdp.ObjTag;
					// Walks up while the missing property is a foreign key of the collection
					// linking it to its parent, following the parent key name at each level; a
					// counter key anywhere on that chain clears the error.
					while (dp!=null && cp!=null && IsError && cp.Parent()==dp && cp.Index>0) {
						DOMDObj sdp=dp.GetMD();
						DOMDColl mdc=sdp.GetColl(cp.Index);
						boolean Ancora=false;
						for (int j=0; j<mdc.PKColl.size(); j++) {
							String nmfk=(String)mdc.FKColl.get(j);
							String nmpk=(String)mdc.PKColl.get(j);
							if (nmfk!=null && nmfk.equals(NameToFind)) {
								Ancora=true;
								int pp=sdp.GetPropIndex(nmpk);
								DOMDProp mpp=sdp.GetProp(pp);
								if (mpp.Counter)
									IsError=false;
								cp=dp.ParentCollection();
								dp=dp.Parent();
								NameToFind=nmpk;
								break;
							}
						}
						if(!Ancora)
							break;
					}
					if (IsError) {
						bError.set(IDVariant.TRUE);
						e="E' necessario inserire un valore";
						RTCEngine RTCObj=GetRTC(Doc);
						if(RTCObj!=null)
							e=RTCObj.GetConst("A61E8784-7812-44E2-9001-937ED881302F",e);
						if(GetDTT(Doc)!=null)
							GetDTT(Doc).AddMsg(2,"",206,"DO.InternalValidate",Doc.GetName(1)+": "+mdp.UIName+" cannot be null");
						Doc.SetPropError(i, e);
					}
				}
			} else {
				switch (Glb.ClassDT(mdp.DataType)) {
				case 1:
				case 5:
					if (!IDL.IsNumber(v)) {
						bError.set(IDVariant.TRUE);
						e="[|1] non è un numero";
						String z=v.stringValue();
						// A 50 character value is shown as its first 37 characters plus "...", 40
						// in all.
						if (z.length()>40)
							z=z.substring(0,37)+"...";
						RTCEngine RTCObj=GetRTC(Doc);
						if(RTCObj!=null)
							e=RTCObj.GetConst("D435495C-D17A-46F0-A73E-FD231C22A9B4",e);
						e=(IDL.FormatMessage(new IDVariant(e),new IDVariant(z))).stringValue();
						if(GetDTT(Doc)!=null)
							GetDTT(Doc).AddMsg(2,"",206,"DO.InternalValidate",Doc.GetName(1)+": "+mdp.UIName+" is not a number value");
						Doc.SetPropError(i, e);
					}
					break;
				case 2: if (!IDL.IsDate(v)) {
						bError.set(IDVariant.TRUE);
						e="[|1] non è una data";
						String z=v.stringValue();
						if (z.length()>40)
							z=z.substring(0,37)+"...";
						RTCEngine RTCObj=GetRTC(Doc);
						if(RTCObj!=null)
							e=RTCObj.GetConst("D93EF94D-866A-4CC5-AE35-020FDD80C7D5",e);
						e=(IDL.FormatMessage(new IDVariant(e),new IDVariant(z))).stringValue();
						if(GetDTT(Doc)!=null)
							GetDTT(Doc).AddMsg(2,"",206,"DO.InternalValidate",Doc.GetName(1)+": "+mdp.UIName+" is not a date value");
						Doc.SetPropError(i, e);
					}
					break;
				case 3: if ((v.stringValue().length())>mdp.MaxLength) {
						bError.set(IDVariant.TRUE);
						e="[|1] è troppo lungo; sono consentiti al massimo |2 caratteri";
						String z=v.stringValue();
						if (z.length()>40)
							z=z.substring(0,37)+"...";
						RTCEngine RTCObj=GetRTC(Doc);
						if(RTCObj!=null)
							e=RTCObj.GetConst("0A52C2C4-2943-43C0-8254-7706B8E7E090",e);
						e = (IDL.FormatMessage(new IDVariant(e),new IDVariant(z),new IDVariant(mdp.MaxLength))).stringValue();
						if(GetDTT(Doc)!=null)
							GetDTT(Doc).AddMsg(2,"",206,"DO.InternalValidate",Doc.GetName(1)+": "+mdp.UIName+" is too long");
						Doc.SetPropError(i, e);
					}
					// Data type 12 values shorter than MaxLength are padded with spaces up to it.
					if( (mdp.DataType==12) && ( (v.stringValue().length())<mdp.MaxLength) )
						Doc.SetPropDirect(i, IDL.FillLR(v,new IDVariant(mdp.MaxLength),new IDVariant(" "),false));
					break;
				}
			}
		}
		Object oUIPanel=Doc.UIPanel;
		if(oUIPanel==null && Doc.ParentCollection()!=null)
			oUIPanel=Doc.ParentCollection().UIPanel;
		if(oUIPanel!=null){
			IDPanel pan=(IDPanel)oUIPanel;
			// vr is the document's row in the panel, and lookups are revalidated only for rows
			// currently shown; query 0 is left out.
			int vr=(pan.bQueries(0).IDColl!=null)?pan.bQueries(0).IDColl.FindDoc(Doc)-pan.bQueries(0).GetAttRecNumber():0;
			if(vr>=0 && vr<pan.NumRows)
				for(int j=1; j<pan.UQueries(); j++)
					pan.bQueries(j).ValidateLookup(vr,Doc);
		}
	}


	public static IDVariant GetNewDocID(){
		String newDocID = new GUID().toAscii85();
		// IDs containing a backslash are discarded and a new one is drawn until one has none.
		if(newDocID.contains("\\")) return GetNewDocID();
		return new IDVariant(newDocID);
	}
	
	public static IDVariant GetDocID(IDDocument Doc){
		DOMDObj MD=Doc.GetMD();
		// The class and then its base classes are searched; the first with a document ID property
		// supplies the ID.
		for(;MD!=null;MD=MD.BaseMD){
			if(MD.DocIDIdx>0)
				return Doc.GetPropByIndex(MD.DocIDIdx);
		}
		MD=Doc.GetMD();
		// Without one, the ID is the type name followed by ":" and each key value in property
		// order, e.g. "Type:12:3".
		StringBuffer s=new StringBuffer(Doc.TypeName());
		for(int j=1; j<=MD.GetNumProp(); j++){
			if(MD.GetProp(j).PK){
				s.append(":");
				s.append(Doc.GetPropByIndex(j));
			}
		}
		return new IDVariant(s.toString());
	}
}
