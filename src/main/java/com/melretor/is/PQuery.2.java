package com.melretor.is;

import com.melretor.IDCachedRowSet;
import com.melretor.IDConnection;
import com.melretor.IDL;
import com.melretor.IDVariant;
import com.melretor.doc.IDCollection;
import com.melretor.doc.IDDocument;
import java.io.Serializable;
import java.util.LinkedList;

/**
 * Reads the panel's rows from one of three sources: a Document or collection when IsDO is set, the
 * in-memory table when IMDBDataSource is greater than -1, or otherwise the cached rowset.
 */
public final class PQuery implements Serializable
	{
	public IDPanel Parent;
	IDConnection DB;  
	int DBType; //Cache della informazione nella connessione

	//Dati per IMDB
	int IMDBDataSource=-1;
	 
	//Dati per RDBMS
	String[] Text=new String[6];
	IDCachedRowSet RS=new IDCachedRowSet();   
	/**
	 * 1-based record position, never below 1 after ScrollTo.
	 */
	int ActualPosition;
	int NumQBEParameters=0;
	/**
	 * Bound values for the QBE placeholders, in statement order.
	 */
	LinkedList RSParam=new LinkedList();	
	
	//Riferimenti a Document/Collection
	public IDDocument Document;
	public IDCollection IDColl;
	int CollUpdCount=0;	
	public boolean IsDO=false;  
	public int LastRC=0;

	  
	/*******************************************************************************
	 * GetQBE: costruisce i criteri QBE con parametri per un PreparedStatement
	 *******************************************************************************/
	private String GetQBE( int nr)
		{
		String QBEString="";
		int LikeMode=Parent.MainFrm.ParamsObj().PanelsLikeMode;
		for (int i=0; i<Parent.UMaster(); i++) 
			{
			PField f=Parent.bMaster(i);
			
			boolean UseLike=true;
			if (!f.QBELike || (f.Flags & 0x800000)!=0) 
				UseLike=false;
			
			String Text;
			if (!f.iMultiCriteria && (f.Flags & 0x800000)!=0)
				{
				Text=f.bValues(0).Value.stringValue();
				// The value is prefixed with '=' so it is matched literally and not split. An
				// empty value, "." and "!" keep their null-test meaning.
				if (Text.length()>0 && !Text.equals(".") && !Text.equals("!"))
			   Text="="+Text;		
				}
			else
				Text=f.bValues(0).Text;
			
			// nr 0 takes only fields without flag 0x8000 and nr 1 only fields with it. Any other
			// nr skips every field and returns an empty string.
			if (!(nr==0 && (f.Flags&0x8000)==0 || nr==1 && (f.Flags&0x8000)!=0))	
				continue;
			
			if (Text.length()>0)
				{
				String CplxCri="";
				int p1=-1,p2=-1; boolean init=true;
				// init forces one pass even when the text has no separator. Text starting with '='
				// is never split, because p1 stays -1.
				while (p1>=0 || init)
				{
				init=false;
				if (Text.charAt(0)!='=')
					p1=Text.indexOf(f.GetQBESep(),p1+1);
				String Cri;
				if (p1>=0)
					Cri=Text.substring(p2+1,p1);
				else
					Cri=Text.substring(p2+1);
				   
				String sqlcri="";
				String par[]=new String[2]; par[0]=""; par[1]="";
				if (Cri.length()>0)
					{
					if (f.HasConcept("DO_ID"))
						{
	 				if (Cri.equals("."))
		 				sqlcri="not "+f.Expr+" is null";
	 				else if (Cri.equals("!"))
		 				sqlcri=f.Expr+" is null";
	 				else if (Cri.charAt(0)=='#' && Cri.length()==21)
	  				{
	  				sqlcri=f.Expr+" <> ?";
	  				par[0]=Cri.substring(1);
		  			}
	 				else if (Cri.charAt(0)=='=' && Cri.length()==21)
	  				{
	  				sqlcri=f.Expr+" = ?";
	  				par[0]=Cri.substring(1);
		  			}
					else
		 				{
	  				sqlcri=f.Expr+" = ?";
	  				par[0]=Cri;
		 				}
				  }	
				else
				   {
					if (Cri.length()>1 && Cri.charAt(0)=='>')
						{
						if (Parent.MainFrm.ParamsObj().QBETrueLessThan)
		   				sqlcri=f.Expr+" > ?";
		   			else
		   				sqlcri=f.Expr+" >= ?";
						par[0]=Cri.substring(1);
						if (f.DataType==8 || f.DataType==6)
							{
							IDVariant d=IDL.ParsePartialDate(Parent.MainFrm, par[0], 
							                         Parent.MainFrm.ParamsObj().QBETrueLessThan ? 1 : 0);
							// When the partial date parses, the criterion is always >=. Strict or
							// non-strict is expressed by passing 0 or 1 as the bound to parse.
							if (d.Type!=0)
								{
								sqlcri=f.Expr+" >= ?";
								par[0]=d.stringValue();
								}
							}   				
						}
					if (Cri.length()>1 && Cri.charAt(0)=='<')
						{
						if (Parent.MainFrm.ParamsObj().QBETrueLessThan)
		   				sqlcri=f.Expr+" < ?";
		   			else
		   				sqlcri=f.Expr+" <= ?";
						par[0]=Cri.substring(1);
						if (f.DataType==8 || f.DataType==6)
							{
							IDVariant d=IDL.ParsePartialDate(Parent.MainFrm, par[0], 
							                         Parent.MainFrm.ParamsObj().QBETrueLessThan ? 0 : 1);
							if (d.Type!=0)
								{
								sqlcri=f.Expr+" < ?";
								par[0]=d.stringValue();
								}
							}
						}
					if (Cri.length()==1 && Cri.charAt(0)=='.')
						sqlcri=f.Expr+" is not null";
					if (Cri.length()==1 && Cri.charAt(0)=='!')
						sqlcri=f.Expr+" is null";
					if (Cri.length()>1 && Cri.charAt(0)=='#')
						{
						Cri=Cri.substring(1);
						if (UseLike && Glb.ClassDT(f.DataType)==3)
							{
							//Return a LIKE criteria
							Cri=Cri.replace('%','*');
							if ((f.Flags & 0x800000)==0 &&
									Cri.indexOf("*")==-1)													// senza asterischi
								Cri=(LikeMode==Glb.PAN_LIKECONTAINS ? "*" : "")+Cri+ "*";
							int mldb=0;
							String msk=Parent.VS.Mask(f.VisualStyle);
							// With a '>' or '<' mask the pattern is folded to that case and the
							// column is compared unwrapped.
							if (msk.equals(">"))
								{
								sqlcri="(";
								par[0]=Cri.toUpperCase();
								}
							else
								{
								if (msk.equals("<"))
									{
									sqlcri="(";
									par[0]=Cri.toLowerCase();
									}
								else
									{
									switch (Glb.ClassDB(DBType))
										{
										case 65: 	sqlcri="lcase(";
										   				par[0]=Cri.toLowerCase();break;
										case 408:
										case 12288:
										case 16384:
										case 32768:
										case 65536:	sqlcri="lower(";
																par[0]=Cri.toLowerCase(); 
																mldb=DB.Unicode ? 4000 : 8000; break;
										case 3590: sqlcri="lower(";
																par[0]=Cri.toLowerCase();
																mldb=2000; break;
										default:				sqlcri="(";
																par[0]=Cri;
												}
									// Past this length the case-folding wrapper is dropped and the
									// pattern keeps its case. The limit is 4000 on a Unicode
									// connection and 8000 otherwise.
									if (mldb>0 && f.MaxLength>mldb)
										{
										sqlcri="(";
										par[0]=Cri;
										}
									}
								}
							IDVariant pattern=new IDVariant(par[0]);
							IDVariant escape=new IDVariant();
							IDL.LikeEscape(DBType,pattern,escape);
							// '*' stays the wildcard while LikeEscape runs on the pattern and only
							// then becomes '%'. The result reads like "lower(expr) not like ?"
							// plus any escape clause.
							par[0]=pattern.stringValue().replace('*','%');
							sqlcri=sqlcri+f.Expr+")"+" not like ?"+escape.stringValue();
							}
						else
							{
							sqlcri=f.Expr+" <> ?";
							par[0]=Cri;
							if (f.DataType==8 || f.DataType==6)
								{
								IDVariant date0=IDL.ParsePartialDate(Parent.MainFrm, par[0],0);
								IDVariant date1=IDL.ParsePartialDate(Parent.MainFrm, par[0],1);
								if (date0.Type!=0)
									{
									// Excludes the whole partial-date interval: below its start or
									// at or after its end.
									sqlcri=f.Expr+" < ? or "+f.Expr+" >= ?";
									par[0]=date0.stringValue();
			   					par[1]=date1.stringValue();
									}
								}
							}
						}
					if (Cri.length()>1 && Cri.charAt(0)=='=')
						{
						sqlcri = f.Expr+" = ?";
						par[0]=Cri.substring(1);
						}
					else
						{
						// soundex
						if (Glb.ClassDT(f.DataType)==3 && Cri.length()>1 && 
												Cri.charAt(Cri.length()-1)=='&')
							{
								if (Glb.ClassDB(DBType)!=65 &&
										Glb.ClassDB(DBType)!=32 &&
										Glb.ClassDB(DBType)!=16384)
									{
									sqlcri="soundex("+f.Expr+") = soundex(?)";
									par[0]=Cri.substring(0,Cri.length()-1);
									}
								else
									{
									// On these database classes a trailing '&' becomes '*', so the
									// normal criterion below can build a prefix LIKE from it.
									Cri=Cri.substring(0,Cri.length()-1)+"*";
									}								
							}
						// Controlla NUM1:NUM2 (anche date)
						if (sqlcri.length()==0)
							{
							int p=Cri.indexOf(":");
							if (p>=0)
							   {
							   boolean Handled=false;
							   if (Glb.ClassDT(f.DataType)==2)
							   	{
									Handled=true;
									IDVariant date0=IDL.ParsePartialDate(Parent.MainFrm, Cri.substring(0,p), 0);
									IDVariant date1=IDL.ParsePartialDate(Parent.MainFrm, Cri.substring(p+1), 1);
									boolean partialDate=date0.Type!=0 || date1.Type!=0;
									if (Cri.indexOf('/')==-1 && Cri.indexOf('-')==-1 && partialDate==false)
										{
										// Controlla DATA1:DATA2 (senza slash)
										LinkedList dp=new LinkedList();
										for (int pp1=0; pp1<Cri.length(); pp1++) 
										   if (Cri.charAt(pp1)==':') 
										   	dp.add(new Integer(pp1));
										if (dp.size()>2 && dp.size()%2==1)
											{
											// With no '/' or '-' and no partial date, only an odd
											// count of three or more colons splits, at the middle
											// one: "08:00:17:30" has colons at 2, 5 and 8, so it
											// splits at 5 into "08:00" and "17:30". A single colon
											// builds nothing here and falls through to the normal
											// criterion.
											p=((Integer)dp.get((dp.size()-1)/2)).intValue();
											String par0=Cri.substring(0,p);
											String par1=Cri.substring(p+1);
											if (par0.length()>0 && par1.length()>0)
												{
		   									sqlcri=f.Expr+" between ? and ?";
												par[0]=par0;
				   							par[1]=par1;
												}
						  				else if (par0.length()>0)
						  					{
		   									sqlcri=f.Expr+" >= ?";
												par[0]=par0;												
						  					}
						  				else if (par1.length()>0)
						  					{
		   									sqlcri=f.Expr+" <= ?";
												par[0]=par1;												
						  					}
											}
										}
									else
										{
										// Formato date: controlla solo il ':' esatto
										int pp1=p+1;
										// Moves p to the last colon before the next '/' or '-', so
										// "1/1/2020 10:00:2/1/2020" splits into "1/1/2020 10:00"
										// and "2/1/2020" rather than at the time's own colon.
										for (; pp1<Cri.length(); pp1++)
											{
											if (Cri.charAt(pp1)==':') 
											   p=pp1;
										   else
										   	{
										   	if (Cri.charAt(pp1)=='/' || Cri.charAt(pp1)=='-')
										   		break;
										   	}
										   }
										if (pp1<=Cri.length()) 
										   {
					   					String par0=Cri.substring(0,p);
		   							String par1=Cri.substring(p+1);
			   						if (par0.length()>0 && par1.length()>0)
				   						{
				   						// A bound that parses as a partial date makes the upper
				   						// limit exclusive (< date1). A plain bound stays
				   						// inclusive.
				   						if (date0.Type==0)
				   							{
				   							if (date1.Type==0)
				   								{
			   									// tutti i campi = qualsiasi tipo
				   								sqlcri=f.Expr+" between ? and ?";
				   								par[0]=par0;
				   								par[1]=par1;
			   									}
					   						else
			   									{
			   									// solo il campo 2 = data/datetime
			   									sqlcri=f.Expr+" >= ?";
			   									par[0]=par0;
					   							sqlcri=sqlcri+" and "+f.Expr+" < ?";
						   						par[1]=date1.stringValue();										
				   								}
				   							}
				   						else
				   							{
			   								if (date1.Type==0)
			   									{
			   									// solo il campo 1 = data/datetime
			   									sqlcri=f.Expr+" >= ?";
			   									par[0]=date0.stringValue();
			   									sqlcri=sqlcri+" and "+f.Expr+" <= ?";
					   							par[1]=par1;
				   								}
			   								else
			   									{
			   									// entrambi i campi = data/datetime
			   									sqlcri=f.Expr+" >= ?";
			   									par[0]=date0.stringValue();
				   								sqlcri=sqlcri+" and "+f.Expr+" < ?";
					   							par[1]=date1.stringValue();	
						   						}											
				   							}
				   						}
		  							else if (par0.length()>0)
		  								{
			   							sqlcri=f.Expr+" >= ?";
			   							if (date0.Type==0)
			   								par[0]=par0;
			   							else
			   								par[0]=date0.stringValue();
		  								}
					 					else if (par1.length()>0)
					 						{
			   							if (date1.Type==0)
					   						{
			   								sqlcri=f.Expr+" <= ?";
					   						par[0]=par1;												
			   								}
			   							else
			   								{
			   								sqlcri=f.Expr+" < ?";
			   								par[0]=date1.stringValue();
			   								}
					 						}
										   }
		  							}
									}
								// For non-date fields "10:20" becomes between, "10:" becomes >=
								// and ":20" becomes <=.
								if (!Handled)
									{
		  						String par0=Cri.substring(0,p);
		  						String par1=Cri.substring(p+1);
				  				if (par0.length()>0 && par1.length()>0)
				  					{
			   						sqlcri=f.Expr+" between ? and ?";
			   						par[0]=par0;
				   					par[1]=par1;
				  					}
		  						else if (par0.length()>0)
		  							{
		   							sqlcri=f.Expr+" >= ?";
		   							par[0]=par0;
		  							}
				  				else if (par1.length()>0)
				  					{
		   							sqlcri=f.Expr+" <= ?";
		   							par[0]=par1;
				  					}
				  			  }
							   }
							}
						//Se non passa nessuno dei criteri speciali, utilizza il criterio normale
						if (sqlcri.length()==0)
							{
							// Controllo con data Locale
		  				boolean TimePresent=Cri.indexOf(" ")>=0 && (Cri.indexOf(":")>=0 || Cri.indexOf(".")>=0);
							IDVariant date0=IDL.ParsePartialDate(Parent.MainFrm, Cri, 0);
							IDVariant date1=IDL.ParsePartialDate(Parent.MainFrm, Cri, 1);
			  			// A partial date gives the half-open interval [date0, date1).
			  			if ((f.DataType==8 || f.DataType==6) && date0.Type!=0)
							   {
							   sqlcri=f.Expr+" >= ? and "+f.Expr+" < ?";
							   par[0]=date0.stringValue();
							   par[1]=date1.stringValue();
							   }
							else if ((f.DataType==8 && !TimePresent) || 
							          (Glb.ClassDB(DBType)==65536 && f.DataType==6))
			  					{
								date0=new IDVariant(Cri,3);
								if (date0.Type!=0)
			  						{
			  						sqlcri=f.Expr+" between ? and ?";
			  						par[0]=Cri;
			  						// Widens a plain date to the whole day, up to 23:59:59.
			  						par[1]=Cri+" 23:59:59";
			  						}
								else
			  						{
			  						sqlcri=f.Expr+" = ?";
			  						par[0]=Cri;
			  						}
								}
							else
								{
								if (UseLike && Glb.ClassDT(f.DataType)==3)
									{
									//Return a LIKE criteria
									Cri=Cri.replace('%','*');
									if ((f.Flags & 0x800000)==0 &&
											Cri.indexOf("*")==-1)													// senza asterischi
										Cri=(LikeMode==Glb.PAN_LIKECONTAINS ? "*" : "")+Cri+ "*";
				  				int mldb=0;
				  				String msk=Parent.VS.Mask(f.VisualStyle);
			  					if (msk.equals(">"))
			  						{
			  						sqlcri="(";
			  						par[0]=Cri.toUpperCase();
			  						}
			  					else
			  						{
				  					if (msk.equals("<"))
			  							{
			  							sqlcri="(";
			  							par[0]=Cri.toLowerCase();
			  							}
				  					else
				  						{
				  						switch (Glb.ClassDB(DBType))
				  							{
				  							case 65: 	sqlcri="lcase(";
				  												par[0]=Cri.toLowerCase();break;
				  							case 408:
				  							case 12288:
				  							case 16384:
				  							case 32768:
				  							case 65536:	sqlcri="lower(";
				  												par[0]=Cri.toLowerCase(); 
				  												mldb=DB.Unicode ? 4000 : 8000; break;
				  							case 3590: sqlcri="lower(";
				  												par[0]=Cri.toLowerCase();
				  												mldb=2000; break;
				  							default:				sqlcri="(";
				  												par[0]=Cri;
				  							}
				  						if (mldb>0 && f.MaxLength>mldb)
				  							{
				  							sqlcri="(";
				  							par[0]=Cri;
				  							}
				  						}
				  					}
				  				IDVariant pattern=new IDVariant(par[0]);
				  				IDVariant escape=new IDVariant();
								IDL.LikeEscape(DBType,pattern,escape);
				  				par[0]=pattern.stringValue().replace('*','%');
				  				sqlcri=sqlcri+f.Expr+")"+" like ?"+escape.stringValue();
									}
								else
									{
			  						sqlcri=f.Expr+" = ?";
			  						par[0]=Cri;
									}
								}
							}
						}
					}
				  }

				// Inserisce i parametri
				for (int np=0; np<par.length; np++)
				   if (par[np].length()>0)
			   		{
		  		   // Every non-empty value is validated through the field's first value buffer and
		  		   // appended in the same order as the '?' markers. par[0] always precedes par[1],
		  		   // so the order of the binds matches.
		  		   f.bValues(0).Validate(par[np].trim());
				   RSParam.add(f.bValues(0).Value);
					NumQBEParameters++;
					}
		
				// Aggiunge alla stringa complessiva
				if (sqlcri.length()>0)
					{
				   // Alternatives within one field are joined with or, and separate fields with
				   // and at 508.
				   if (CplxCri.length()>0)
				   	CplxCri=CplxCri+" or ";
					CplxCri=CplxCri+"("+sqlcri+")";
				   }
				// The next criterion starts after this separator. A p1 of -1 ends the loop.
				p2=p1;
				}
				
			if (CplxCri.length()>0)
				{
				if (QBEString.length()>0)
					QBEString=QBEString+" and ";
				QBEString=QBEString+"("+CplxCri+")";
		  		}
			}
	  	}
		return QBEString;
	  }
	  
	  
	void FillPanel(WebEntryPoint w)
		{
		FillPanel(w,true);
	 	}
	  
  	  
	void FillPanel(WebEntryPoint w, boolean flLKE)
		{
		Parent.RD3Change(31);
		Parent.RD3Change(23);
	  
		// Prepara i campi
		int i;
		// Buffers are cleared before the entry-point check, so FillPanel(null) only empties the
		// panel.
		for (i=0; i<Parent.UFields(); i++)
			Parent.bFields(i).ClearBuffer(flLKE);
			
		// Senza entry point non legge i dati
		if (w==null)
		   return;
		
		try
			{
			if (IsDO)
			   {
				if (IDColl!=null)
					{
					// UI mode stays on for the whole fill and is switched off at 636. The catch at
					// 630 lets that line still run after an error.
					IDColl.set_UIMode(true);
					CollUpdCount=IDColl.UpdateCount();
					// This count is cached for RecordCount while the collection is shown.
					LastRC=IDColl.Count();				
					}
				}
			 
			// Legge tutti i record possibili e riempie gli array
			for (int riga=0; riga<Parent.NumRows;) 
				{
				if (IsDO)
				   {
				   if (IDColl!=null)
				   	{ if (IDColl.IsEof()) break; }
				   else
				   	{ if (Document==null || riga>0) break; }
		  			}
				else if (IMDBDataSource==-1)
				   { try { if (RSEOF()) break; } catch (Exception e) { break; } }
				else
				   { if (Parent.IMDB.Eof(IMDBDataSource,10)) break; }
		
				// Rimozione del traggiato dei messaggi d'errore 
				Parent.SetRowError(riga,"");
				
				// Esegue l'update counter
				if (IsDO)
				   {
				   // ActualPosition is 1-based, so at position 1 row 0 maps to record index 0.
				   int nr=GetAttRecNumber()+riga-1;
				   
				   // Legge il nuovo Document
				   if (IDColl!=null)
				   	Document=IDColl.GetAt();
			   	
				   int uc=Document.UpdateCount();
				   if (Parent.RD3UpdateCount!=null)
				   	{
				   	// Dopo l'ultimo FillPanel l'UpdateCount č stato cambiato: invalida i record
					 	if (nr>=Parent.RD3UpdateCount.length ||
							 Parent.RD3UpdateCount[nr]!=uc)
					 		{
					 		if (nr<Parent.RD3ListCache.length())
					 			Parent.RD3ListCache.set(nr,false);
							if (nr<Parent.RD3FormCache.length())
								Parent.RD3FormCache.set(nr,false);
							}
					 	if (nr<Parent.RD3UpdateCount.length)
					 		Parent.RD3UpdateCount[nr]=uc;
				   	}
				   Parent.set_RowUpdateCount(riga,uc);	      
					}
	  	 
				// Riempie il buffer master 1
				for (i=0; i<Parent.UMaster(); i++)
					if (IsDO)
				   	Parent.bMaster(i).SetDOBuffer(riga,Document,this);
			   	else if (IMDBDataSource>-1)
			   		Parent.bMaster(i).SetIMDBBuffer(riga,IMDBDataSource,this);
			   	else
			   		Parent.bMaster(i).SetBuffer(riga,RS,this);

				// Riporta gli errori del Document sulla riga
				if (IsDO)
			 		{
					// The collection position is saved and restored around DumpDocErrors, so
					// MoveNext continues from this row.
					int ll=0;
					if (IDColl!=null)
						ll=IDColl.AbsolutePosition();
					Parent.DumpDocErrors(Document,riga,false,null);
					if (IDColl!=null)
						IDColl.set_AbsolutePosition(ll);
					}
				
				// Next
				if (IsDO)
					{
					if (IDColl!=null)
						IDColl.MoveNext();
					}
				else if (IMDBDataSource>-1)
					Parent.IMDB.TblMoveNext(IMDBDataSource,10);
				else
			  		GotoNext();
			  	
			  // aggiorna contesto
				riga++;
				}
			}
		catch (Exception e) {}
		
		// Lookups
		DoUpdateLookups(-1, w);
		UpdateIMDB(Parent.AttR, true, true, true);
		
		if (IsDO)
			if (IDColl!=null)
				IDColl.set_UIMode(false);
		   
		// Seleziona la riga corrente
		if (Parent.ShowMultipleSel() || IsDO)
			Parent.SetRDRowSel(-1,true);
		}

	 
	public int RecordCount()
		{
		if (IsDO)
			{
			if (IDColl!=null)
				return LastRC;
			else if (Document!=null)
				return 1;
			else
				return 0;
			}
		if (IMDBDataSource>-1)
			return Parent.IMDB.TblNumRows(IMDBDataSource);
		else
			try
				{
				// -1 means the rowset is closed or unreadable.
				if (!RS.IsOpen())
					return -1;
				else
					if (RS.RecordCount()==-1)
						return ActualPosition+100;
					else
						return RS.RecordCount();
				}
			catch (Exception e)
				{
				return -1;
				}
		}
 
 
	public int GetAttRecNumber()
		{
		return ActualPosition;
		}


	void ScrollBy(int n)
		{
		ScrollTo(ActualPosition+n);
		}

		
	void ScrollTo(int n)  
		{
		boolean flGoEof=false;
		// In this mode the position may go one past the last record, leaving the cursor after the
		// end on an empty row.
		boolean flEmpty=Parent.PanelMode==1 && (Parent.Flags&0x800000)!=0;
		ActualPosition=n;
		if (flEmpty)
			{
			if (ActualPosition>RecordCount())
				{
				ActualPosition=RecordCount()+1;
				flGoEof=true;
				}		 
			}
		else
			if (ActualPosition>RecordCount())
				ActualPosition=RecordCount();
		// Clamped to 1 even when RecordCount is 0 or -1.
		if (ActualPosition<1)
			ActualPosition=1;
			
		if (IsDO)
			{
			if (IDColl!=null)
				{
				IDColl.set_UIMode(true);
				if (flGoEof)
					{
					IDColl.MoveLast();
					IDColl.MoveNext();
					}
				else
					IDColl.set_AbsolutePosition(ActualPosition);
				IDColl.set_UIMode(false);
				}
			}
		else if (IMDBDataSource>-1)
			{
			if (flGoEof)
				{
				Parent.IMDB.TblMoveLast(IMDBDataSource,10);
				Parent.IMDB.TblMoveNext(IMDBDataSource,10);
				}
			else
				{
				Parent.IMDB.TblMoveFirst(IMDBDataSource,10);	
				// The in-memory table is walked from the first row, so the cost grows with the
				// position.
				for (int i=1; i<ActualPosition; i++)
					Parent.IMDB.TblMoveNext(IMDBDataSource,10);
				}
			}
		else
			{
			try
				{
				if (flGoEof)
					{
					GotoLast();
			 		GotoNext();
			 		}
				else
					GotoAbsolute(ActualPosition);
		 		}
		 	catch (Exception e) {}
		  }
		}
	}
