package com.melretor.doc;

import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;
import java.io.Serializable;
import java.util.LinkedList;

public class MDOInit implements Serializable {
	
	/** Translate query criterion into a filter fragment
	 *
	 *  This routine is used to process GUI based queries.
	 *
	 *  Syntax:
	 *  - criteria separated by ';' are ored, unless the text starts with '='
	 *  - a leading section sign disables like matching for text fields
	 *  - '>' and '<' compare against the value that follows
	 *  - '#' means not equal (not like for text fields)
	 *  - '=' means equal
	 *  - '!' converted to 'is null'
	 *  - '.' converted to 'is not null'
	 *  - 'a:b' is a range, either bound may be omitted
	 *  - For text fields a trailing '&' means soundex equals
	 *
	 * @param Mask ">" upper cases the pattern, "<" lower cases it
	 * @param Text query criteria
	 * @param FldCode column name (SQL)
	 */
	static String GetQBEFilter(String FldCode,int DataType,int MaxLength,int DBType,
						String Text,String Mask,int IsUnicode,IDConnection DBO,WebEntryPoint w) {
		String CplxCri="",Cri,sqlcri,par0,par1;
		int p1=-1,p2=-1,mldb,np,pp,p,np2;
		boolean QBETrueLT,Handled,UseLike,PartialDate;
		String[] par=new String[2];
		IDVariant d0,d1,pattern,escape;
		int LikeMode;
		java.util.LinkedList<Integer> dp;

	
		// The section sign is removed before the empty check, so a text holding only that sign
		// gives an empty filter.
		UseLike=true;
		if (Text.length()>0)
			if (Text.charAt(0)=='\u00a7') {
				Text=Text.substring(1);
				UseLike=false;
			}
		QBETrueLT=w!=null?w.ParamsObj().QBETrueLessThan:false;
		if (Text.length()==0)
			return "";
		LikeMode=w!=null?w.ParamsObj().PanelsLikeMode:Glb.PAN_LIKESTARTS;
		// A criterion text that starts with '=' is never split on ';', so p1 stays -1 and the
		// whole text is one equality criterion.
		do {
			if (Text.charAt(0)!='=')
				p1=Text.indexOf(";",p1+1);
			if (p1>=0)
				Cri=Text.substring(p2+1,p1);
			else
				Cri=Text.substring(p2+1);
			sqlcri="";
			par[0]="";
			par[1]="";
			if (Cri.length()>0) {
				if (Cri.length()>1 && Cri.charAt(0)=='>') {
					if (QBETrueLT)
						sqlcri=FldCode+" > ?";
					else
						sqlcri=FldCode+" >= ?";
					par[0]=Cri.substring(1);
					if (DataType==8 || DataType==6) {
						// For a partial date, the third argument picks the period start (0) or the
						// exclusive end (1). With QBETrueLessThan, '>' compares from the end, so
						// the matched period itself is left out.
						d0=IDL.ParsePartialDate(w,par[0],QBETrueLT?1:0);
						if (!(d0.Type==0)) {
							sqlcri=FldCode+" >= ?";
							par[0]=d0.stringValue();
						}
					}
				}
				if (Cri.length()>1 && Cri.charAt(0)=='<') {
					if (QBETrueLT)
						sqlcri=FldCode+" < ?";
					else
						sqlcri=FldCode+" <= ?";
					par[0]=Cri.substring(1);
					if (DataType==8 || DataType==6) {
						// '<' with QBETrueLessThan stops before the period start; otherwise it
						// stops before its exclusive end, so the period is included.
						d0=IDL.ParsePartialDate(w,par[0],QBETrueLT?0:1);
						if (!(d0.Type==0)) {
							sqlcri=FldCode+" < ?";
							par[0]=d0.stringValue();
						}
					}
				}
				if (Cri.length()==1 && Cri.charAt(0)=='.')
					sqlcri=FldCode+" is not null";
				if (Cri.length()==1 && Cri.charAt(0)=='!')
					sqlcri=FldCode+" is null";
				if (Cri.length()>1 && Cri.charAt(0)=='#') {
					Cri=Cri.substring(1);
					if (UseLike && Glb.ClassDT(DataType)==3) {
						Cri=Cri.replace('%','*');
						// Without a wildcard the pattern becomes a starts-with match, or a
						// contains match in PAN_LIKECONTAINS mode. For example, "abc" gives "abc%"
						// or "%abc%".
						if (Cri.indexOf("*")==-1)
							Cri=(LikeMode==Glb.PAN_LIKECONTAINS?"*":"")+Cri+"*";
						mldb=0;
						if (Mask!=null && Mask.equals(">")) {
							sqlcri="(";
							par[0]=Cri.toUpperCase();
						}else if (Mask!=null && Mask.equals("<")) {
							sqlcri="(";
							par[0]=Cri.toLowerCase();
						}else
							switch (Glb.ClassDB(DBType)) {
								case 65:
									sqlcri="lcase(";
									par[0]=Cri.toLowerCase();
									break;
								case 408: case 12288: case 16384: case 32768: case 65536:
									sqlcri="lower(";
									par[0]=Cri.toLowerCase();
									mldb=DBO.Unicode?4000:8000;
									break;
								case 3590:
									sqlcri="lower(";
									par[0]=Cri.toLowerCase();
									mldb=2000;
									break;
								default:
									sqlcri="(";
									par[0]=Cri;
									break;
							}
						// If the column is longer than the limit set for the lower function, the
						// pattern is compared without case folding.
						if (mldb>0 && MaxLength>mldb) {
							sqlcri="(";
							par[0]=Cri;
						}
						pattern=new IDVariant(par[0]);
						escape=new IDVariant();
						IDL.LikeEscape(DBType,pattern,escape);
						// LikeEscape runs while the wildcards are still '*', so the '%' produced
						// here are not escaped. User '%' was turned into '*' earlier for the same
						// reason.
						par[0]=pattern.stringValue().replace('*','%');
						sqlcri=sqlcri+FldCode+") not like ?"+escape.stringValue();
					}else {
						sqlcri=FldCode+" <> ?";
						par[0]=Cri;
						if (DataType==8 || DataType==6) {
							d0=IDL.ParsePartialDate(w,par[0],0);
							d1=IDL.ParsePartialDate(w,par[0],1);
							if (!(d0.Type==0)) {
								sqlcri=FldCode+" < ? or "+FldCode+" >= ?";
								par[0]=d0.stringValue();
								par[1]=d1.stringValue();
							}
						}
					}
				}
				if (Cri.length()>1 && Cri.charAt(0)=='=') {
					sqlcri=FldCode+" = ?";
					par[0]=Cri.substring(1);
				}else {
					if (Glb.ClassDT(DataType)==3 && Cri.length()>1 && Cri.charAt(Cri.length()-1)=='&')
						if (Glb.ClassDB(DBType)==65 || Glb.ClassDB(DBType)==32 || Glb.ClassDB(DBType)==16384) {
							Cri=Cri.substring(0,Cri.length()-1)+"*";
						}else {
							sqlcri="soundex("+FldCode+") = soundex(?)";
							par[0]=Cri.substring(0,Cri.length()-1);						
						}
					if (sqlcri.length()==0 && ((p=Cri.indexOf(":"))>=0)) {
						Handled=false;
						if (Glb.ClassDT(DataType)==2) { // Date:Date
							Handled=true;
							d0=IDL.ParsePartialDate(w,Cri.substring(0,p),0);
							d1=IDL.ParsePartialDate(w,Cri.substring(p+1),1);
							PartialDate=(d0.Type!=0 || d1.Type!=0);
							// When the range holds dates with '/' or '-', the separator is the
							// last ':' before the second date starts. For example, "1/1/2020
							// 10:30:2/1/2020" splits into "1/1/2020 10:30" and "2/1/2020".
							if (Cri.indexOf('/')!=-1 || Cri.indexOf('-')!=-1 || PartialDate) {
								// the range separator is the last ':' before the next date separator
								for (np2=p+1;np2<Cri.length();np2++)
									if (Cri.charAt(np2)==':')
										p=np2;
									else if (Cri.charAt(np2)=='/' || Cri.charAt(np2)=='-')
										break;
								if (np2<=Cri.length()) {
									par0=Cri.substring(0,p);
									par1=Cri.substring(p+1);
									if (par0.length()>0 && par1.length()>0) {  // date:date
										if (d0.Type==0 && d1.Type==0) {
											sqlcri=FldCode+" between ? and ?";
											par[0]=par0;
											par[1]=par1;
										}else {
											sqlcri=FldCode+" >= ?";
											if (d0.Type==0)
												par[0]=par0;
											else
												par[0]=d0.stringValue();
											if (d1.Type==0) {
												sqlcri=sqlcri+" and "+FldCode+" <= ?";
												par[1]=par1;
											}else {
												sqlcri=sqlcri+" and "+FldCode+" < ?";
												par[1]=d1.stringValue();
											}
										}
									}else if (par0.length()>0) {
										sqlcri=FldCode+" >= ?";
										if (d0.Type==0)
											par[0]=par0;
										else
											par[0]=d0.stringValue();
									}else if (par1.length()>0) {
										if (d1.Type==0) {
											sqlcri=FldCode+" <= ?";
											par[0]=par1;
										}else {
											sqlcri=FldCode+" < ?";
											par[0]=d1.stringValue();
										}
									}
								}
							}else {  // split at the middle ':' of an odd number of them
								// For time-only values, only an odd count of three or more ':'
								// splits the text, at the middle one. For example, "10:00:12:00"
								// becomes "10:00" and "12:00". A single ':' builds no range here
								// and falls through to the plain handling below.
								dp=new java.util.LinkedList<Integer>();
								for (np2=0;np2<Cri.length();np2++)
									if (Cri.charAt(np2)==':')
										dp.add(new Integer(np2));
								if (dp.size()>2 && (dp.size() % 2)==1) {
									p=dp.get((dp.size()-1)/2).intValue();
									par0=Cri.substring(0,p);
									par1=Cri.substring(p+1);
									if (par0.length()>0 && par1.length()>0) {  // date:date
										sqlcri=FldCode+" between ? and ?";
										par[0]=par0;
										par[1]=par1;
									}else if (par0.length()>0) {
										sqlcri=FldCode+" >= ?";
										par[0]=par0;
									}else if (par1.length()>0) {
										sqlcri=FldCode+" <= ?";
										par[0]=par1;
									}
								}
							}
						}
						// Types other than dates split at the first ':', and either bound may be
						// empty.
						if (!Handled) {
							par0=Cri.substring(0,p);
							par1=Cri.substring(p+1);
							if (par0.length()>0 && par1.length()>0) {
								sqlcri=FldCode+" between ? and ?";
								par[0]=par0;
								par[1]=par1;
							}else if (par0.length()>0) {
								sqlcri=FldCode+" >= ?";
								par[0]=par0;
							}else if (par1.length()>0) {
								sqlcri=FldCode+" <= ?";
								par[0]=par1;
							}
						}
					}
					if (sqlcri.length()==0) {
						boolean TimePresent=(Cri.indexOf(" ")>=0 && (Cri.indexOf(":")>=0 || Cri.indexOf(".")>=0));
						d0=IDL.ParsePartialDate(w,Cri,0);
						d1=IDL.ParsePartialDate(w,Cri,1);
						// A partial date on a date column becomes a half-open interval from the
						// period start to its exclusive end.
						if ((DataType==8 || DataType==6) && !(d0.Type==0)) {
							sqlcri=FldCode+" >= ? and "+FldCode+" < ?";
							par[0]=d0.stringValue();
							par[1]=d1.stringValue();
						}else if ((DataType==8 && !TimePresent) || (Glb.ClassDB(DBType)==65536 && DataType==6)) {
							d0=new IDVariant(Cri,3);
							// A full date without a time matches the whole day, from midnight up
							// to 23:59:59.
							if (!(d0.Type==0)) { // the whole day
								sqlcri=FldCode+" between ? and ?";
								par[0]=Cri;
								par[1]=Cri+" 23:59:59";
							}else { // Search for a specific character string
								sqlcri=FldCode+" = ?";
								par[0]=Cri;
							}
						}else if (UseLike && Glb.ClassDT(DataType)==3) {
							Cri=Cri.replace('%','*');
							if (Cri.indexOf("*")==-1)
								Cri=(LikeMode==Glb.PAN_LIKECONTAINS?"*":"")+Cri+"*";
							mldb=0;
                            if (Mask!=null && Mask.equals(">")) {
								sqlcri="(";
								par[0]=Cri.toUpperCase();
							}else if (Mask!=null && Mask.equals("<")) {
								sqlcri="(";
								par[0]=Cri.toLowerCase();
							}else
								switch (Glb.ClassDB(DBType)) {
									case 65:
										sqlcri="lcase(";
										par[0]=Cri.toLowerCase();
										break;
									case 408: case 12288: case 16384: case 32768: case 65536:
										sqlcri="lower(";
										par[0]=Cri.toLowerCase();
										mldb=DBO.Unicode?4000:8000;
										break;
									case 3590:
										sqlcri="lower(";
										par[0]=Cri.toLowerCase();
										mldb=2000;
										break;
									default:
										sqlcri="(";
										par[0]=Cri;
										break;
								}
							if (mldb>0 && MaxLength>mldb) {
								sqlcri="(";
								par[0]=Cri;
							}
							pattern=new IDVariant(par[0]);
							escape=new IDVariant();
							IDL.LikeEscape(DBType,pattern,escape);
							par[0]=pattern.stringValue().replace('*','%');
							sqlcri=sqlcri+FldCode+") like ?"+escape.stringValue();
						}else {
							sqlcri=FldCode+" = ?";
							par[0]=Cri;
						}
					}
				}
				pp=0;
				for (np=0;np<par.length;np++) {
					switch (Glb.ClassDT(DataType)) {
						case 1:
							par[np]=IDL.CSql(new IDVariant(par[np]),1,DBO,IsUnicode);
							break;
						case 2:
							switch (Glb.ClassDB(DBType)) {
								case 65:
									par[np]=IDL.CSql(new IDVariant(par[np]),2,DBO,IsUnicode);
									break;
								case 3590: case 16384:
									par[np]=IDL.CSql(new IDVariant(par[np]),4,DBO,IsUnicode);
									break;
								case 12288:
									if (DBType==4096 && DBO.UseAS400Date)
										par[np]=IDL.CSql(new IDVariant(par[np]),DataType==8?8:7,DBO,IsUnicode);
									else
										par[np]=IDL.CSql(new IDVariant(par[np]),3,DBO,IsUnicode);
									break;
								case 65536:
									par[np]=IDL.CSql(new IDVariant(par[np]),6,DBO,IsUnicode);
									break;
								default:
									par[np]=IDL.CSql(new IDVariant(par[np]),3,DBO,IsUnicode);
									break;
							}
							break;
						case 3:
							par[np]=IDL.CSql(new IDVariant(par[np]),0,DBO,IsUnicode);
							break;
					}
					// Each '?' is replaced in order by the literal from CSql. pp moves past the
					// inserted text, so a '?' inside a value is not replaced again. Unused
					// parameters are dropped once no '?' remains.
					pp=sqlcri.indexOf("?",pp);
					if (pp<0)
						break;
					sqlcri=sqlcri.substring(0,pp)+par[np]+sqlcri.substring(pp+1);
					pp=pp+par[np].length();
				} // for par
				// Empty criteria add nothing. The others are wrapped in parentheses and joined
				// with "or".
				if (sqlcri.length()>0) {
					if (CplxCri.length()>0)
						CplxCri=CplxCri+" or ";
					CplxCri=CplxCri+"("+sqlcri+")";
				}
			} // Cri.length>0
			// The next criterion starts right after the ';' just found.
			p2=p1;
		}while(p1>=0);

		return CplxCri;
	}
	
	public static boolean IsModified(IDDocument Doc, int ChildLevel) {
		DOMDObj MD;

		if (Doc.Updated() || Doc.Inserted() || Doc.Deleted())
			return true;
		else {
			MD=Doc.GetMD();

			// Collections are numbered from 1. Each level of recursion lowers ChildLevel, and 0
			// checks only this document.
			if (ChildLevel>0)
				for (int i=1;i<=MD.GetNumColl();i++) {
					java.util.LinkedList<?> c=Doc.GetCollByIndex(i).GetCollection();
					java.util.ListIterator<?> e=c.listIterator();
					while (e.hasNext())
						if (((IDDocument)e.next()).IsModified(ChildLevel-1))
							return true;
				}
		}
		return false;
	}

	public static boolean DocIsDeleted(IDDocument Doc) {
		if (Doc.Deleted())
			return true;
		// A document also counts as deleted when any ancestor is deleted.
		if (Doc.Parent()!=null)
			return Doc.Parent().DocIsDeleted();
		return false;
	}
	
	public static void Clear(IDDocument Doc) {
		DOMDObj MD;

		MD=Doc.GetMD();

		for (int i=1;i<=MD.GetNumProp();i++)
			Doc.SetPropDirect(i,new IDVariant());

		for (int i=1;i<=MD.GetNumColl();i++)
			Doc.GetCollByIndex(i).Clear();

		// The cleared values become the new original state, so the document does not count as
		// updated afterwards.
		Doc.SetOriginal();
		Doc.set_Loaded(false);
		Doc.set_Inserted(false);
		Doc.set_Deleted(false);
		Doc.set_Updated(false);
		Doc.ClearErrors();

		// OnClear runs last, after all flags and errors are reset.
		Doc.OnClear();
	}

	public static boolean Validate(IDDocument Doc, int Reason, int ChildLevel, boolean Master) {
		DOMDObj MD;
		IDVariant Cancel=new IDVariant(),skip=new IDVariant();

		// Pending changes are processed before validation runs.
		Doc.ProcessChange(true);

		Doc.ClearErrors(true);
		Doc.LastFailedCheck=null;

		IDVariant r=new IDVariant(Reason);
		Doc.OnValidate(r,Cancel,skip);
		if (Cancel.isTrue()) {
			if(GetDTT(Doc) != null)
			   GetDTT(Doc).AddMsg(2,"",204,"DO.Validate",Doc.GetName(1)+": invalidated by custom event");
			if(GetDTT(Doc) != null)
			   GetDTT(Doc).AddMsgToken("","ERR",GetDocErrors(Doc));
			return false;
		}
		// When OnValidate sets skip, this document's own checks are bypassed, but its children are
		// still validated. A deleted document skips InternalValidate but still fails if it has
		// errors.
		if (skip.isFalse()) {
			if (!Doc.Deleted())
				Doc.InternalValidate(Reason,Cancel);
			if (Cancel.isTrue()) {
				if(GetDTT(Doc) != null)
				   GetDTT(Doc).AddMsg(2,"",205,"DO.Validate",Doc.GetName(1)+": internally invalidated");
				if(GetDTT(Doc) != null)
				   GetDTT(Doc).AddMsgToken("","ERR",GetDocErrors(Doc));
				return false;
			}
			if (Doc.HasErrors()) {
				if(GetDTT(Doc) != null)
				   GetDTT(Doc).AddMsg(2,"",205,"DO.Validate",Doc.GetName(1)+": document has errors");
				if(GetDTT(Doc) != null)
				   GetDTT(Doc).AddMsgToken("","ERR",GetDocErrors(Doc));
				return false;
			}
		}
		
		MD=Doc.GetMD();

		// Children are validated down to ChildLevel levels, and the first child that fails stops
		// the walk.
		if (ChildLevel>0)
			for (int i=1;i<=MD.GetNumColl();i++) {
				java.util.LinkedList<?> c=Doc.GetCollByIndex(i).GetCollection();
				java.util.ListIterator<?> e=c.listIterator();
				while (e.hasNext())
					if(!((IDDocument)e.next()).Validate(Reason,ChildLevel-1,false))
						return false;
			}

		return true;
	}

	// collects the document and its owned children to save; referenced children go to CollRef
	private static void LoadDocToSave(IDDocument Doc, LinkedList CollSave, LinkedList CollRef, int ChildLevel) {
		IDDocument d;
		IDCollection IDColl;
		java.util.LinkedList<?> Coll;
		java.util.ListIterator<?> li;
		DOMDObj MD;
		boolean IsRef;
		boolean OnlyMemory=(Doc.Inserted() && Doc.Deleted());

		// The parent is added before its children, so CollSave lists documents in pre-order.
		CollSave.add(Doc);

		if (ChildLevel>0) {
			MD=Doc.GetMD();

			for (int i=1;i<=MD.GetNumColl();i++) {
				IDColl=Doc.GetCollByIndex(i);
				Coll=IDColl.GetCollection();

				li=Coll.listIterator();

				while (li.hasNext()) {
					d=(IDDocument)li.next();

					// A document whose owning collection is not this one is only referenced. It
					// goes to CollRef and its children are not walked.
					IsRef=(d.ParentCollection()!=IDColl);
					if (IsRef) {
						CollRef.add(d);
						continue;
					}
					
					// When the parent was inserted and then deleted, its inserted children are
					// marked deleted too.
					if (OnlyMemory && d.Inserted())
						d.set_Deleted(true);  // a parent that exists only in memory takes its inserted children with it
					
					LoadDocToSave(d,CollSave,CollRef,ChildLevel-1);
				}
			}
		}
	}

}
