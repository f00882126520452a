/*
 * Fills document templates with named values and recordsets that AddParameter, AddValues and
 * AddRecordset collect in MappaParametri. TranslateFile picks a path by file extension.
 * Spreadsheets fill named ranges through POI or JXL, and PDFs fill AcroForm fields through iText.
 * Any other file is streamed as text, where bookmark blocks are replaced by parameter values or
 * repeated once per record. The text path is a state machine shared by TranslateFile and
 * TranslateString: Seziona scans with CercaBuffer, AppendBuffer collects a whole block in
 * BookmarkBuffer, and Sostitutore expands it through ScriviBuffer. PDF merging, OpenOffice
 * conversion to PDF and CSV export report failures through the same MainFrm log.
 */
package com.melretor;

import com.melretor.is.WebEntryPoint;

public final class FileMangler implements java.io.Serializable 
{
// file mangler
	IWebEntryPoint MainFrm=null;
	int StatoSelezionatore=0;
	/**
	 * Markers for the text path. A block opens with BookmarkStart, then its name up to
	 * BookmarkDelimiter, and closes with BookmarkEnd, the same name and BookmarkDelimiter. With
	 * the defaults the start marker is 14 characters and the end marker 12, which Sostitutore
	 * strips by length.
	 */
	String BookmarkStart="{\\*\\bkmkstart ";
	String BookmarkEnd="{\\*\\bkmkend ";
	String BookmarkDelimiter="}";
	/**
	 * Read size for the text path: TranslateFile's working buffer holds at most this many bytes,
	 * and the initial BookmarkBuffer is four times larger.
	 */
	int BUFFERSIZE=4096;
	/**
	 * Name of the block currently open. CercaBuffer sets it on each start match and clears it at
	 * the beginning of every start search, and the end token is built from it, so it is state
	 * shared across calls.
	 */
	String WorkingBookmarkName="";
	/**
	 * Maps a parameter name to its FMParam. Adding a name again replaces the earlier entry,
	 * whether that was a value or a recordset.
	 */
	java.util.HashMap MappaParametri=new java.util.HashMap();
	/**
	 * Collects one whole bookmark block, start and end markers included, until Sostitutore expands
	 * it. BookmarkBufferSize is its capacity and BookmarkBufferUsed is the filled prefix, reset to
	 * 0 after each block.
	 */
	byte[] BookmarkBuffer=new byte[BUFFERSIZE*4];
	int BookmarkBufferSize=BUFFERSIZE*4;
	int BookmarkBufferUsed=0;
	/**
	 * Limit on a collected block: once BookmarkBufferUsed reaches it, Seziona returns -1 and
	 * translation ends with code 3. The default is 262144 bytes.
	 */
	int MaxBufferSize=256*1024;
	/**
	 * 0 while scanning plain text, 1 while inside an open block. It is kept between Seziona calls
	 * because one block may span many reads.
	 */
	int StatoSezionatore=0;
	/**
	 * Receives output from ScriviBuffer whenever no stream is passed. TranslateString clears it
	 * first and returns it.
	 */
	String StrOutput="";
	/**
	 * When true, Sostitutore also drops a \r\n\par sequence followed by a space found directly
	 * inside each marker.
	 */
	boolean DeleteTrailingParagraph=true;
    public int XLSEngine=0; // 0 is POI, 1 is JXL
	
	/**
	 * Static, so conversions by every instance count toward the restart that OORtfToPdf performs
	 * at 50.
	 */
	static int DocCount=0;

	// Settings: the system properties com.melretor.FileMangler.OOService and .OOConnStr override these defaults.
	public static String OOService=System.getProperty("com.melretor.FileMangler.OOService","c:\\program files\\openoffice.org1.1.2\\program\\soffice.exe -accept=socket,port=8100;urp; -invisible");
	public static String OOConnStr=System.getProperty("com.melretor.FileMangler.OOConnStr","uno:socket,host=localhost,port=8100;urp;StarOffice.ServiceManager");

	
	/**
	 * When greater than zero, TranslateFilePDF and ConcatPdfFile encrypt their output with these
	 * permission bits and the two passwords. Zero or a negative value leaves output unencrypted.
	 */
	public int PDFPermissions=2052;
	/**
	 * False makes TranslateFilePDF flatten the filled form, turning the fields into fixed page
	 * content.
	 */
	public boolean PDFAllowUserEditing=false; 
	public String PDFOwnerPassword=""; 
	public String PDFUserPassword="";
	
	public FileMangler(IWebEntryPoint w)
	{
		MainFrm=w;
	}


	/**
	 * Registers a scalar value. The map is keyed by name, so adding the same name twice keeps only
	 * the last value.
	 */
	public void AddParameter(String Nome,IDVariant Valore)
	{
		FMParam np=new FMParam(Nome,Valore);
		MappaParametri.put(Nome,np);
	}

	/**
	 * Registers a recordset under Nome. Its column values become scalar parameters only once
	 * AddValues runs, as AddRecordset and TranslateFile do.
	 */
	public void AddParameter(String Nome,IDCachedRowSet RS)
	{
		FMParam np=new FMParam(Nome,RS);
		MappaParametri.put(Nome,np);
	}

	/**
	 * Copies each column of the current record into a scalar parameter named after the column.
	 * Each is flagged wasRS, so the spreadsheet paths don't warn when a template lacks it. Errors
	 * are logged rather than thrown.
	 */
	public void AddValues(IDCachedRowSet RS)
	{
		try
		{
			java.sql.ResultSetMetaData RSMD=RS.getMetaData();
			// A recordset positioned before its first record is moved onto it, so RS.Get reads
			// real values.
			if(RS.Bof()) RS.MoveNext();
			for(int i=1;i<=RSMD.getColumnCount();++i)
			{
				String ParName=RSMD.getColumnName(i);
				IDVariant ParValue=RS.Get(ParName);
				AddParameter(ParName,ParValue);
				((FMParam)MappaParametri.get(ParName)).wasRS=true;
			}
		}
		catch(Exception e)
		{
			MainFrm.getDTTObj().AddException("","FileMangler::AddValues","Error while adding recordset",e);
		}
	}

	/**
	 * Registers the recordset, rewinds it and loads its first record's columns as parameters.
	 * Failures are logged, not thrown.
	 */
	public void AddRecordset(String Nome,IDCachedRowSet RS)
	{
		try
		{
			AddParameter(Nome,RS);
			RS.MoveFirst();
			AddValues(RS);
		}
		catch(Exception e)
		{
			MainFrm.getDTTObj().AddException("","FileMangler::AddRecordset","Error while adding recordset",e);
		}
	}

	/**
	 * Fills FileInput into FileOutput. Spreadsheet and PDF names are delegated; anything else is
	 * copied as text with bookmark blocks expanded. Text path results: 0 done, 1 I/O error, 2
	 * other error, 3 block larger than MaxBufferSize, 4 a block still open at end of input.
	 */
	public int TranslateFile(String FileInput,String FileOutput) throws Exception
	{
		int ris=0;
		java.util.Set Nomi=MappaParametri.keySet();
		java.util.Iterator pos=Nomi.iterator();
		// Every recordset parameter is rewound and its column values reloaded, so each translation
		// starts from its first record.
		while(pos.hasNext())
		{
			String k=(String)pos.next();
			FMParam Parametro=(FMParam)MappaParametri.get(k);
			// AddValues stores columns under their plain names. When two recordsets share a column
			// name, the value that remains comes from whichever one the HashMap iteration visits
			// last.
			if(Parametro.RS!=null) { Parametro.RS.MoveFirst(); AddValues(Parametro.RS); }
		}
        // The extension tests ignore case, so .XLS and .Pdf select the same paths as the lowercase
        // forms.
        if(FileInput.toLowerCase().endsWith(".xls") || FileInput.toLowerCase().endsWith(".xlsx"))
        {
    		return TranslateFileXLS(FileInput,FileOutput);
        }
        else if(FileInput.toLowerCase().endsWith(".pdf"))
        {
            return TranslateFilePDF(FileInput,FileOutput);
        }
        else
        {
			try
			{
				java.io.BufferedInputStream fin=new java.io.BufferedInputStream(new java.io.FileInputStream(FileInput));
				java.io.BufferedOutputStream fout=new java.io.BufferedOutputStream(new java.io.FileOutputStream(FileOutput));
				// Unprocessed bytes always sit at the front of Buffer, BufferLen long. The next
				// read appends at BufferOffset for up to BufferToRead bytes, the room left.
				byte[] Buffer=new byte[BUFFERSIZE];
				int BufferLen=0;
				int BufferToRead=BUFFERSIZE;
				int BufferOffset=0;
				int l=0;
				int p;
				while(true)
				{
					l=fin.read(Buffer,BufferOffset,BufferToRead);
					// read gives -1 only at end of stream. With a full buffer BufferToRead is 0
					// and read returns 0, so this branch is reached only when there was room to
					// read.
					if(BufferToRead>0 && l==-1) 
					{
						// The bytes kept after the last cut still go through Seziona until it makes no
						// progress; a partial marker left at the very end is copied as text.
						int st;
						do { st=StatoSezionatore; p=Seziona(Buffer,BufferLen,fout,null);
							if(p>1) { System.arraycopy(Buffer,p-1,Buffer,0,BufferLen-(p-1)); BufferLen=BufferLen-(p-1); } }
						while(BufferLen>0 && (p>1 || (p==1 && st!=StatoSezionatore)));
						// Leftover bytes that never completed a marker are emitted verbatim when
						// no block is open.
						if(p==1 && StatoSezionatore==0) ScriviBuffer(Buffer,BufferLen,fout);
						// State 1 here means a start marker was seen but its matching end token
						// never arrived.
						if(StatoSezionatore==1) 
						{
							MainFrm.getDTTObj().AddMsg(1,"",1200,"FileMangler::TranslateFile","File Mangler error: Nested bookmark");
							MainFrm.getDTTObj().AddParameter("","","Current bookmark",WorkingBookmarkName);
							ris=4;
						}
						break; // nessune bookmark con cui portare avanti l'operazione
					}
					BufferLen+=l;

					// Seziona returns p>0 when only the first p-1 bytes were consumed; the rest,
					// from index p-1, is shifted to the front and topped up by the next read. For
					// example, p=3 with BufferLen 4096 keeps 4094 bytes and reads at most 2 more.
					p=Seziona(Buffer,BufferLen,fout,null);
					if(p>0) 
					{
						System.arraycopy(Buffer,p-1,Buffer,0,BufferLen-(p-1));
						BufferLen=BufferLen-(p-1);
						if(l!=-1) BufferToRead=BUFFERSIZE-BufferLen;
						BufferOffset=BufferLen;
					}
					else 
					{
						// -1 comes only from the MaxBufferSize check at the top of Seziona.
						if(p<0) // buffer bookmark esaurito
						{
							MainFrm.getDTTObj().AddMsg(1,"",1201,"FileMangler::TranslateString","File Mangler error: Bookmark too big");
							MainFrm.getDTTObj().AddParameter("","","Current bookmark",WorkingBookmarkName);
							ris=3;
							break;
						}
						// p==0 means the whole buffer was written out or added to the open block,
						// so reading restarts at offset 0.
						BufferToRead=BUFFERSIZE;
						BufferOffset=0;
						BufferLen=0;
					}
				}
				fin.close();
				fout.close();
			}
			catch(java.io.IOException ioexc)
			{
				ris=1;
				MainFrm.getDTTObj().AddException("","FileMangler::TranslateString","File error",ioexc);
			}
			catch(Exception exc)
			{
				ris=2;
				MainFrm.getDTTObj().AddException("","FileMangler::TranslateString","Unknown error",exc);
			}
			return ris;
        }
	}

    /**
     * Picks the spreadsheet library by XLSEngine: 0 is POI, 1 is JXL after checking that the jxl
     * classes load. Any other value, or a missing JXL library, returns 2.
     */
    int TranslateFileXLS(String FileInput,String FileOutput)
    {
        if(XLSEngine==0)
            return TranslateFileXLS_POI(FileInput,FileOutput);
        else if(XLSEngine==1) {
            try {
                Class.forName("jxl.CellFeatures"); // check if JXL library is present
            }
            catch(ClassNotFoundException ndef) {
                MainFrm.getDTTObj().AddMsg(1,"",1201,"FileMangler::TranslateFileXLS","JXL library not found");
                return 2;
            }
            return TranslateFileXLS_JXL(FileInput,FileOutput);
        }
        else
            return 2;
    }

	/**
	 * Fills named ranges of the workbook with POI. A name matching a recordset parameter gets one
	 * row per record under a header row; a scalar name gets its value written to one cell. Returns
	 * 0, or 2 after logging any exception.
	 */
	int TranslateFileXLS_POI(String FileInput,String FileOutput)
	{
		java.io.FileInputStream fis=null;
		java.io.FileOutputStream fos=null;
		try
		{
			fis=new java.io.FileInputStream(FileInput);
			fos=new java.io.FileOutputStream(FileOutput);
            Class cls;
            // The workbook class is loaded by name (HSSF for .xls, XSSF otherwise) and built from
            // the open input stream.
            if(FileInput.toLowerCase().endsWith(".xls")) cls=Class.forName("org.apache.poi.hssf.usermodel.HSSFWorkbook");
            else cls=Class.forName("org.apache.poi.xssf.usermodel.XSSFWorkbook");
            org.apache.poi.ss.usermodel.Workbook wb= (org.apache.poi.ss.usermodel.Workbook)cls.getDeclaredConstructor(java.io.InputStream.class).newInstance(fis);
			java.util.Set Nomi=MappaParametri.keySet();
			java.util.Iterator pos=Nomi.iterator();
			while(pos.hasNext())
			{
				String k=(String)pos.next();
				FMParam Parametro=(FMParam)MappaParametri.get(k);
                int rngidx=wb.getNameIndex(k);
                // Names absent from the template are skipped. The warning is left out for columns
                // copied in by AddValues.
                if(rngidx==-1) // nome non presente nel template
                {
					if(!Parametro.wasRS) MainFrm.getDTTObj().AddMsg(2, "", 1202, "FileMangler::TranslateFileXLS", "Template does not contain parameter "+Parametro.Nome);
                    continue;
                }
				org.apache.poi.ss.usermodel.Name rng=wb.getNameAt(rngidx);
				org.apache.poi.ss.usermodel.Sheet sh=wb.getSheet(rng.getSheetName());
				String ref=wb.getNameAt(wb.getNameIndex(k)).getRefersToFormula(); 
				// The reference must be an absolute two-corner range with a colon. Tracing
				// Sheet1!$B$3:$D$10: after the first $ comes B$3:$D$10, so Left=1. Then 3:$D$10
				// gives Top=2. Skipping :$ leaves D$10, so Width=3-1+1=3. Finally 10 gives
				// Height=10-1-2+1=8.
				ref=ref.substring(ref.indexOf("$")+1);
				Rect r=new Rect();
				// A second letter before the next $ means a two-letter column: AB gives
				// (0+1)*26+1+1-1=27, the zero-based index of AB.
				if(ref.length()>1 && ref.charAt(1)!='$') r.Left=(ref.charAt(0)-'A'+1)*26+ref.charAt(1)-'A'+1-1;
				else r.Left=ref.charAt(0)-'A'+1-1;
				ref=ref.substring(ref.indexOf('$')+1);
				r.Top=new Integer(ref.substring(0,ref.indexOf(':'))).intValue()-1;
				ref=ref.substring(ref.indexOf(':')+2);
				if(ref.length()>1 && ref.charAt(1)!='$') r.Width=(ref.charAt(0)-'A'+1)*26+ref.charAt(1)-'A'+1-1-r.Left+1;
				else r.Width=ref.charAt(0)-'A'+1-1-r.Left+1;
				ref=ref.substring(ref.indexOf('$')+1);
				r.Height=new Integer(ref).intValue()-1-r.Top+1;
				// Recordset layout: row Top holds column names, and row Top+1 is the template row
				// whose cells give the style and type for each column. Records are written from
				// that row downward, the first record overwriting it.
				if(Parametro.RS!=null)
				{
					org.apache.poi.ss.usermodel.Row intestazione=sh.getRow(r.Top);
					java.sql.ResultSetMetaData RSMD=Parametro.RS.getMetaData();
					org.apache.poi.ss.usermodel.Row templaterow=sh.getRow(r.Top+1);
					// Every column of the range needs a cell in the template row; getCell
					// returning null makes the whole call end with code 2.
					org.apache.poi.ss.usermodel.CellStyle[] CellStyles=new org.apache.poi.ss.usermodel.CellStyle[r.Width];
					int[] CellTypes=new int[r.Width];
					for(int j=r.Left;j<r.Left+r.Width;++j)
					{
						CellStyles[j-r.Left]=templaterow.getCell(j).getCellStyle();
						CellTypes[j-r.Left]=templaterow.getCell(j).getCellType();
					}
					int CurrRowNum=r.Top+1;
					org.apache.poi.ss.usermodel.Row row=templaterow;
					while(!Parametro.RS.EOF())
					{
						for(int j=1;j<=RSMD.getColumnCount();++j)
						{
							boolean found=false;
							for(int j1=r.Left;j1<r.Left+r.Width;++j1)
							{
								// Recordset columns are matched to header cells by text, ignoring
								// case. The first matching column of the range receives the value.
								if(RSMD.getColumnName(j).equalsIgnoreCase(intestazione.getCell(j1).getStringCellValue()))
								{
                                    org.apache.poi.ss.usermodel.Cell cell=row.createCell(j1);
                                    cell.setCellStyle(CellStyles[j1 - r.Left]);
									// Numeric template cells take numbers: IDVariant Type 3 is
									// written through dateValue(), other non-zero types through
									// dblValue(), and Type 0 blanks the cell. Non-numeric template
									// cells get the column's string.
									if(CellTypes[j1-r.Left]==org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC)
									{
                                        cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC);
										IDVariant v=IDVariant.convertObject(Parametro.RS.getObject(j));
										if(v.Type!=0) 
										{
											if(v.Type==3) 
                                                cell.setCellValue(v.dateValue());
											else
                                                cell.setCellValue(v.dblValue());
										}
										else
                                            cell.setCellValue((String)null);
									}
									else
									{
                                        cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);
                                        cell.setCellValue(Parametro.RS.getString(j));
									}
									found=true;
									break;
								}
							}
							if(!found)
							{
								// Missing-column warnings are issued only on the first record, so
								// each appears once.
								if(Parametro.RS.getRow()==1) 
									MainFrm.getDTTObj().AddMsg(2,"",1202,"FileMangler::TranslateFileXLS","Template does not contain RS parameter "+Parametro.Nome+"."+RSMD.getColumnName(j));
							}
						}
						Parametro.RS.MoveNext();							
						++CurrRowNum;
						// Rows below the template that don't exist yet are created; existing rows
						// are overwritten cell by cell.
						row=sh.getRow(CurrRowNum);
						if(row==null) 
							row=sh.createRow(CurrRowNum);
					}
				}
				else
				{
					// A scalar lands in the first column of the range's second row, keeping that
					// cell's type: numeric cells get a date or a double, others become strings.
					org.apache.poi.ss.usermodel.Row row=sh.getRow(r.Top+1);
					org.apache.poi.ss.usermodel.Cell cell=row.getCell(r.Left);
					if(Parametro.Valore.Type!=0) 
					{
						if(cell.getCellType()==org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC) 
						{
							if(Parametro.Valore.Type==3) 
								cell.setCellValue(Parametro.Valore.dateValue());
							else
								cell.setCellValue(Parametro.Valore.dblValue());
						}
						else
						{
							cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);
							cell.setCellValue(Parametro.Valore.stringValue());
						}
					}
					else
					    cell.setCellValue((String)null);
				}
			}
            // The modified workbook is written in one go to the output stream opened at the start.
            wb.write(fos);
			fis.close();
			fos.close();
			return 0;
		}
		catch(Exception e)
		{
			MainFrm.getDTTObj().AddException("","FileMangler::TranslateFileXLS_POI","Unknown error",e);
			try
			{
				fis.close();
				fos.close();
			}
			catch(Exception e1) {}
			return 2;
		}
	}


    /**
     * Does the same filling as the POI path using JXL. The template is read, copied into a
     * writable workbook bound to the output stream, edited, then written. Returns 0 or 2.
     */
    int TranslateFileXLS_JXL(String FileInput,String FileOutput)
    {
        java.io.FileInputStream fis=null;
        java.io.FileOutputStream fos=null;
        try
        {
            fis=new java.io.FileInputStream(FileInput);
            fos=new java.io.FileOutputStream(FileOutput);
            jxl.Workbook wbin=jxl.Workbook.getWorkbook(fis);
            jxl.write.WritableWorkbook wb=jxl.Workbook.createWorkbook(fos,wbin);
            java.util.Set Nomi=MappaParametri.keySet();
            java.util.Iterator pos=Nomi.iterator();
            while(pos.hasNext())
            {
                String k=(String)pos.next();
                FMParam Parametro=(FMParam)MappaParametri.get(k);
                jxl.Range[] rng=wb.findByName(k);
                // findByName gives null for an unknown name; only the first range of a name is
                // used below.
                if(rng==null)
                {
                    if(!Parametro.wasRS) MainFrm.getDTTObj().AddMsg(2,"",1202,"FileMangler::TranslateFileXLS","Template does not contain parameter "+Parametro.Nome);
                    continue;
                }
                jxl.write.WritableSheet sh=wb.getSheet(rng[0].getFirstSheetIndex());
                // Start is the cell just below the range's top-left corner and End is its
                // bottom-right corner, so the top row again serves as the header.
                jxl.write.WritableCell Start=sh.getWritableCell(rng[0].getTopLeft().getColumn(),rng[0].getTopLeft().getRow()+1);
                jxl.write.WritableCell End=sh.getWritableCell(rng[0].getBottomRight().getColumn(),rng[0].getBottomRight().getRow());
                if(Parametro.RS!=null)
                {
                    jxl.Cell[] intestazione=sh.getRow(Start.getRow()-1);
                    java.sql.ResultSetMetaData RSMD=Parametro.RS.getMetaData();
                    jxl.Cell[] templaterow=sh.getRow(Start.getRow());
                    jxl.format.CellFormat[] CellStyles=new jxl.format.CellFormat[End.getColumn()-Start.getColumn()+1];
                    jxl.CellType[] CellTypes=new jxl.CellType[End.getColumn()-Start.getColumn()+1];
                    // Formats and types are captured from the template row, indexed by offset from
                    // Start's column.
                    for(int j=0;j<=End.getColumn()-Start.getColumn();++j)
                    {
                        CellStyles[j]=templaterow[j+Start.getColumn()].getCellFormat();
                        CellTypes[j]=templaterow[j+Start.getColumn()].getType();
                    }
                    int currentRow=Start.getRow();
                    while(!Parametro.RS.EOF())
                    {
                        for(int j=1;j<=RSMD.getColumnCount();++j)
                        {
                            boolean found=false;
                            for(int j1=0;j1<=End.getColumn()-Start.getColumn();++j1)
                            {
                                jxl.Cell cellaIntestazione=intestazione[j1+Start.getColumn()];
                                if(cellaIntestazione==null) continue;
                                if(RSMD.getColumnName(j).equalsIgnoreCase(cellaIntestazione.getContents()))
                                {
                                    // addCell is looked up and invoked through reflection on
                                    // WritableSheet. Each new cell goes in the header cell's
                                    // column on currentRow.
                                    Class[] types={jxl.write.WritableCell.class};
                                    java.lang.reflect.Method m=jxl.write.WritableSheet.class.getDeclaredMethod("addCell",types);
                                    IDVariant v=IDVariant.convertObject(Parametro.RS.getObject(j));
                                    if(v.Type!=0)
                                    {
                                        // The template cell type picks the writer: LABEL writes
                                        // the column string, NUMBER its double, and DATE its
                                        // dateValue with the template format. A template cell of
                                        // any other type gets nothing.
                                        if(CellTypes[j1]==jxl.CellType.LABEL)
                                        {
                                            jxl.write.Label l=new jxl.write.Label(cellaIntestazione.getColumn(),currentRow,Parametro.RS.getString(j));
                                            Object[] pars={l};
                                            m.invoke(sh,pars);
                                            l.setCellFormat(CellStyles[j1]);
                                        }
                                        if(CellTypes[j1]==jxl.CellType.NUMBER)
                                        {
                                            jxl.write.Number n=new jxl.write.Number(cellaIntestazione.getColumn(),currentRow,Parametro.RS.getDouble(j));
                                            Object[] pars={n};
                                            m.invoke(sh,pars);
                                            n.setCellFormat(CellStyles[j1]);
                                        }
                                        if(CellTypes[j1]==jxl.CellType.DATE)
                                        {
                                            v=IDVariant.convertObject(Parametro.RS.getObject(j));
                                            jxl.write.DateTime d=new jxl.write.DateTime(cellaIntestazione.getColumn(),currentRow,v.dateValue(),CellStyles[j1]);
                                            Object[] pars={d};
                                            m.invoke(sh,pars);
                                        }
                                    }
                                    else
                                    {
                                        jxl.write.Label l=new jxl.write.Label(cellaIntestazione.getColumn(),currentRow,"");
                                        Object[] pars={l};
                                        m.invoke(sh,pars);
                                    }
                                    found=true;
                                    break;
                                }
                            }
                            if(!found)
                            {
                                if(Parametro.RS.getRow()==1)
                                    MainFrm.getDTTObj().AddMsg(2,"",1202,"FileMangler::TranslateFileXLS","Template does not contain RS parameter "+Parametro.Nome+"."+RSMD.getColumnName(j));
                            }
                        }
                        Parametro.RS.MoveNext();
                        ++currentRow;
                    }
                }
                else
                {
                    // Scalars change the Start cell in place according to its existing type.
                    // NUMBER cells receive intValue(), so fractional parts are dropped.
                    if(Parametro.Valore.Type!=0)
                    {
                        if(Start.getType()==jxl.CellType.LABEL)
                        {
                            ((jxl.write.Label)Start).setString(Parametro.Valore.stringValue());
                        }
                        if(Start.getType()==jxl.CellType.NUMBER)
                        {
                            ((jxl.write.Number)Start).setValue(Parametro.Valore.intValue());
                        }
                        if(Start.getType()==jxl.CellType.DATE)
                        {
                            ((jxl.write.DateTime)Start).setDate(Parametro.Valore.dateValue());
                        }
                    }
                    else
                        ((jxl.write.Label)Start).setString("");
                }
            }
            // write() flushes the workbook to fos, and close() follows before the streams
            // themselves are closed.
            wb.write();
            wb.close();
            fis.close();
            fos.close();
            return 0;
        }
        catch(Exception e)
        {
            MainFrm.getDTTObj().AddException("","FileMangler::TranslateFileXLS_JXL","Unknown error",e);
            try
            {
                fis.close();
                fos.close();
            }
            catch(Exception e1) {}
            return 2;
        }
    }

    /**
     * Fills the AcroForm fields of FileIn and stamps the result into FileOut, with optional
     * encryption and flattening. Returns 0, 1 for I/O errors, 2 for other errors, or 5 when the
     * PDF has no form fields.
     */
    public int TranslateFilePDF(String FileIn,String FileOut)
    {
        try
        {
            // creo il reader del file pdf
            com.lowagie.text.pdf.PdfReader reader=new com.lowagie.text.pdf.PdfReader(FileIn);
            // creo lo stamper del file pdf
            com.lowagie.text.pdf.PdfStamper stamper= new com.lowagie.text.pdf.PdfStamper(reader,new java.io.FileOutputStream(FileOut));
            // prendo l'oggetto form fields dello stamper
            com.lowagie.text.pdf.AcroFields acroField= stamper.getAcroFields();

            // prendo le impostazioni di sicurezza
            if(PDFPermissions>0)
                stamper.setEncryption(true,PDFUserPassword,PDFOwnerPassword,PDFPermissions);

            // prendo i nomi dei campi da sostituire
            String[] campiPDF=new String[acroField.getFields().size()];
            // Snapshot of the form's field names. Fields removed later for images stay in this
            // array.
            campiPDF=(String[])acroField.getFields().keySet().toArray(campiPDF);

            if((campiPDF==null) || (campiPDF.length==0))
            {
				MainFrm.getDTTObj().AddMsg(2,"",1202,"FileMangler::TranslateFilePDF","File Mangler error: The PDF file does not contain FORM");
				return 5;
            }

            java.util.Iterator iterKeys= MappaParametri.keySet().iterator();
            while(iterKeys.hasNext())
            {
                String nomePar=(String)iterKeys.next();
                // A parameter without a value is treated as a recordset. Column values that
                // AddValues registered under plain names go through the scalar branch below.
                if(((FMParam)MappaParametri.get(nomePar)).getValore()==null)
                {
                    IDCachedRowSet RS=((FMParam)MappaParametri.get(nomePar)).RS;
                    if((RS==null) || (RS.RecordCount()==0))
                    {
						MainFrm.getDTTObj().AddMsg(2,"",1203,"FileMangler::TranslateFilePDF", "File Mangler error: Recordset for parameter " + nomePar + " is NULL or empty -> skip");
                        continue;
                    }
                    // ciclo tutti i campi per sostituire nomeParametro_nomeCampo_riga con relativo valore
                    int riga=1;
                    // riga counts records from 1 and becomes part of the field name.
                    RS.MoveFirst();
                    while(! RS.EOF())
                    {
                        for(int i=1;i<=RS.GetNumFields();i++)
                        {
                            // Field names follow parameter_column_row: parameter Items, column
                            // Price, second record gives Items_Price_2.
                            String PDFParName=nomePar+"_"+RS.GetName(i)+"_"+riga;
                            for(int k=0;k<campiPDF.length;k++)
                            {
                                String s=campiPDF[k];
                                String campo=s.trim();
                                int pos=campo.indexOf(PDFParName);
                                if(pos!=-1)
                                {
                                    boolean ok=true;
                                    // A match must stand alone: the character before may not be a
                                    // letter or underscore, and the one after may not be a letter,
                                    // digit or underscore. Items_Price_2 thus fills
                                    // x.Items_Price_2 but not MyItems_Price_2 or Items_Price_21. A
                                    // digit before the match is allowed.
                                    if(pos>0 && (Character.isLetter(campo.charAt(pos-1)) || campo.charAt(pos-1)=='_')) ok=false;
                                    if(ok && pos+PDFParName.length()<campo.length() && (Character.isLetterOrDigit(campo.charAt(pos+PDFParName.length())) || campo.charAt(pos+PDFParName.length())=='_')) ok=false;
                                    if(ok)
                                    {
                                        // Every field that passes is set, so several fields can
                                        // receive the same value.
                                        acroField.setField(s,RS.Get(i).toString());
                                    }
                                }
                            }
                        }
                        RS.MoveNext();
                        riga++;
                    }
                }
                else
                {
                    for(int k=0;k<campiPDF.length;k++)
                    {
                        String s=campiPDF[k];
                        String campo=s.trim();
                        int pos=campo.indexOf(nomePar);
                        if(pos!=-1)
                        {
                            boolean ok=true;
                            if(pos>0 && (Character.isLetter(campo.charAt(pos-1)) || campo.charAt(pos-1)=='_')) ok=false;
                            if(ok && pos+nomePar.length()<campo.length() && (Character.isLetterOrDigit(campo.charAt(pos+nomePar.length())) || campo.charAt(pos+nomePar.length())=='_')) ok=false;
                            if(ok)
                            {
								String val=((FMParam)MappaParametri.get(nomePar)).getValore().toString();
								boolean isimage=false;
								// A value longer than two characters that looks like an absolute
								// path (a drive letter and colon, or a leading slash) and names an
								// existing file is stamped as an image instead of text.
								if(val.length()>2 && (val.charAt(1)==':' || val.charAt(0)=='/')) isimage=(new java.io.File(val)).exists();
								if(!isimage)
								{
									// set String
									acroField.setField(s,val);
								}
								else // set Image
								{
									com.lowagie.text.Image img=com.lowagie.text.Image.getInstance(val);
									float[] coord=acroField.getFieldPositions(s);
									// getFieldPositions gives page, llx, lly, urx and ury for each
									// widget. Only the first widget is used, so fldW and fldH are
									// its width and height.
									float fldW=coord[3]-coord[1];
									float fldH=coord[4]-coord[2];
									float asp=img.height()/img.width();
									float imgH=fldW*asp;
									float imgW=fldH/asp;
									// imgH is the height when scaled to the field width, and imgW
									// is the width when scaled to the field height; whichever
									// keeps the image inside the field wins. A 400x100 image in a
									// 200x100 field has asp 0.25 and imgH 50, which fits, so
									// imgW=200 and imgH=50.
									if(imgH>fldH) 
										imgH=fldH;
										else imgW=fldW;
									// The image is centred in the field: in the example it sits at
									// llx, 25 units above lly.
									img.setAbsolutePosition(coord[1]+(fldW-imgW)/2,coord[4]-imgH-(fldH-imgH)/2);
									img.scaleAbsoluteWidth(imgW);
									img.scaleAbsoluteHeight(imgH);
									// The image is drawn on the over-content layer of the field's
									// page, then the field itself is removed so only the image
									// remains.
									com.lowagie.text.pdf.PdfContentByte content=stamper.getOverContent((int)coord[0]);
									content.addImage(img);
									acroField.removeField(s); 
								}
                            }
                        }
                    }
                }
            }
            // se non e' permesso cambiare i dati appiattisco il form
            stamper.setFormFlattening(!PDFAllowUserEditing);
            // Closing the stamper writes the output; flattening is set just before, so it covers
            // every field filled above.
            stamper.close();
            return 0;
        }
        catch(java.io.IOException exc)
        {
            MainFrm.getDTTObj().AddException("","FileMangler::TranslateFilePDF","File error",exc);
            return 1;
        }
        catch(Exception exc)
        {
            MainFrm.getDTTObj().AddException("","FileMangler::TranslateFilePDF","Unknown error",exc);
            return 2;
        }
    }

    /**
     * Merges without passwords.
     */
    public void ConcatPdfFile(IDArray pdfs,IDVariant OutputFileName) throws Exception
    {
        ConcatPdfFile(pdfs,OutputFileName,null);
    }
	/**
	 * Appends every page of each PDF in pdfs, in order, into one file, encrypting it when
	 * PDFPermissions>0. Errors are logged and rethrown, and the document is closed either way.
	 */
	public void ConcatPdfFile(IDArray pdfs,IDVariant OutputFileName,IDArray pdfPasswords) throws Exception
	{
		com.lowagie.text.Document document=new com.lowagie.text.Document();
		// Encryption is configured on the PdfCopy before document.open(), the order the iText
		// writer expects.
		com.lowagie.text.pdf.PdfCopy copy=new com.lowagie.text.pdf.PdfCopy(document,new java.io.FileOutputStream(OutputFileName.stringValue()));
        // prendo le impostazioni di sicurezza
        if(PDFPermissions>0)
            copy.setEncryption(true, PDFUserPassword, PDFOwnerPassword, PDFPermissions);
		document.open();
		try
		{
			int numPdf=pdfs.Size();
			for(int i=0;i<numPdf;i++)
			{
                com.lowagie.text.pdf.PdfReader reader;
                // A password is used only when pdfPasswords is given and its entry at the same
                // index is non-empty. It is passed as the string's bytes in the platform charset.
                if(pdfPasswords!=null && pdfPasswords.get_Value(new IDVariant(i)).stringValue().length()>0)
                    reader=new com.lowagie.text.pdf.PdfReader((pdfs.get_Value(new IDVariant(i))).stringValue(),pdfPasswords.get_Value(new IDVariant(i)).stringValue().getBytes());
                else
                    reader=new com.lowagie.text.pdf.PdfReader((pdfs.get_Value(new IDVariant(i))).stringValue());
				// iText pages are 1-based; the pre-increment imports pages 1 through
				// getNumberOfPages().
				int page=0;
				while(page<reader.getNumberOfPages()) copy.addPage(copy.getImportedPage(reader,++page));
                // Releases what the copy holds from this reader once its pages are added.
                copy.freeReader(reader);
			}
		}
		catch(Exception e)
		{
			MainFrm.getDTTObj().AddException("","FileMangler::ConcatPdfFile","Unknown error",e);
			// Rethrown after logging, so callers see the failure.
			throw e;
		}
		finally
		{
			document.close();
		}
	}

	/**
	 * Returns the translated text, or a null IDVariant when the int overload reports any error.
	 */
	public IDVariant TranslateString(IDVariant StrInput)
	{
		int ris=TranslateString(StrInput.stringValue());
		return new IDVariant((ris==0)?StrOutput:null);
	}

	/**
	 * Translates a whole string in memory through the same bookmark state machine, collecting
	 * output in StrOutput. Returns 0, 2, 3 for an oversized block, or 4 when a block stays open.
	 */
	public int TranslateString(String StrInput)
	{
		int ris=0;
		try
		{
			StrOutput="";
			
			// Bytes use the platform charset, and ScriviBuffer decodes with it too.
			byte[] Buffer=StrInput.getBytes();
			int BufferLen=Buffer.length;
			int p;
			while(true)
			{
				// st records the state before the call, so a p of 1 can be told apart: either no
				// progress, or a start marker found at the very front.
				int st=StatoSezionatore;
				p=Seziona(Buffer,BufferLen,null,StrOutput);
				if(p>0) 
				{
					// p>1 drops the consumed prefix and continues. p==1 with no state change means
					// only an incomplete marker remains and no more input will come; in state 0 it
					// is emitted as text.
					System.arraycopy(Buffer,p-1,Buffer,0,BufferLen-(p-1));
					if(p>1) BufferLen=BufferLen-(p-1);
					else if(st==StatoSezionatore) { if(StatoSezionatore==0) ScriviBuffer(Buffer,BufferLen,null); break; }
				}
				else
				 	break;
			}
			if(p<0) 
			{
				MainFrm.getDTTObj().AddMsg(1,"",1204,"FileMangler::TranslateString","File Mangler error: Bookmark too big");
				MainFrm.getDTTObj().AddParameter("","","Current bookmark",WorkingBookmarkName);
				ris=3;
			}
			else
			{
				// After p==0 in state 1, the block text was collected but no end token was found.
				if(StatoSezionatore==1) 
				{
					MainFrm.getDTTObj().AddMsg(1,"",1205,"FileMangler::TranslateString","File Mangler error: Nested bookmark");
					MainFrm.getDTTObj().AddParameter("","","Current bookmark",WorkingBookmarkName);
					ris=4;
				}
			}
		}
		catch(Exception exc)
		{
			MainFrm.getDTTObj().AddException("","FileMangler::TranslateString","Unknown error",exc);
			ris=2;
		}
		return ris;
	}


	/**
	 * Processes one buffer of text. In state 0 it writes text up to the next start marker,
	 * switches to state 1 and returns that marker's 1-based position. In state 1 it collects bytes
	 * until the matching end token, hands the block to Sostitutore and returns the position after
	 * the token. 0 means all bytes were used, a returned position means a marker was cut at the
	 * end, and -1 means the block grew past MaxBufferSize.
	 */
	public int Seziona(byte[] Buffer, int BufferLen, java.io.BufferedOutputStream fout,String strout)
	{
		try
		{
			int LastPos;
			// Checked before anything else, so an oversized block fails on the next call rather
			// than in the middle of an append.
			if(BookmarkBufferUsed>=MaxBufferSize) return -1;
			if(StatoSezionatore==0)
			{
				LastPos=CercaBuffer(Buffer,BufferLen,true);
				if(LastPos==0) { ScriviBuffer(Buffer,BufferLen,fout); return 0;} // nessuna bookmark nel buffer
				if(LastPos>0) // bookmark trovata
				{
					StatoSezionatore=1;
					// Text before the marker is written. The marker stays in Buffer and, in state
					// 1, is collected with the block.
					ScriviBuffer(Buffer,LastPos-1,fout);
					return LastPos;
				}
				if(LastPos<0) // stringa di cerca tagliata tra un buffer e l'altro
				{
					// A partial start marker: text before it is written, and the caller keeps the
					// rest to retry with more bytes.
					ScriviBuffer(Buffer,-LastPos-1,fout);
					return -LastPos;
				}
			}
			if(StatoSezionatore==1)
			{
				LastPos=CercaBuffer(Buffer,BufferLen,false);
				if(LastPos==0) // bookmark closure non trovato
				{
					// No end token yet, so the whole buffer joins the block. The block begins with
					// its own start marker because the previous call left it at the front.
					AppendBuffer(Buffer,BufferLen);
					return 0;
				}
				if(LastPos>0) // bookmark end trovata
				{
					// MemFinoA is the 1-based position right after the end token. With name X the
					// token is 12+1+1 bytes; found at index 30 (LastPos 31) it gives 45, so 44
					// bytes, through the closing brace, are appended.
					int MemFinoA=LastPos+BookmarkEnd.length()+WorkingBookmarkName.length()+BookmarkDelimiter.length();
					AppendBuffer(Buffer,MemFinoA-1); // origine da 1, se aggiungo il primo bookmark end le posizioni assolute vengono calcolate dalla fine del buffer della bookmark (che si trova SEMPRE in testa al buffer)
					Sostitutore(BookmarkBuffer,BookmarkBufferUsed,WorkingBookmarkName,fout);
					BookmarkBufferUsed=0;
					StatoSezionatore=0;
					return MemFinoA;
				}
				if(LastPos<0) // stringa di cerca tagliata tra un buffer e l'altro
				{
					// A partial end token: bytes before it are added, and the caller retries from
					// the cut.
					AppendBuffer(Buffer,-LastPos-1);
					return -LastPos;
				}
			}
		}
		catch(Exception e)
		{
			MainFrm.getDTTObj().AddException("","FileMangler::Seziona","Unknown error",e);
		}
		return 0;
	}


	/**
	 * Naive byte search in Buffer's first BufferLen bytes. A start search looks for BookmarkStart
	 * and stores the name up to BookmarkDelimiter in WorkingBookmarkName; an end search looks for
	 * BookmarkEnd, that name and the delimiter. Returns the 1-based match position, 0 for none, or
	 * a negative position when a match or its delimiter runs past BufferLen.
	 */
	private int CercaBuffer(byte[] Buffer, int BufferLen, boolean IsStart)
	{
		try
		{
			String Token;
			if(IsStart) Token=BookmarkStart;
			else Token=BookmarkEnd+WorkingBookmarkName+BookmarkDelimiter;

			byte[] Ricercato=Token.getBytes();
			// The length is taken from the String; it equals the byte count only for single-byte
			// characters, such as those in the default markers.
			int RicercatoLen=Token.length();
			// Cleared on every start search, so after a failed or partial search the name is
			// empty.
			if(IsStart) WorkingBookmarkName="";
			int pos1=0, pos2;
			while(pos1<BufferLen)
			{
				pos2=0;
				// CR and LF bytes met inside a match are skipped by advancing pos1, so a token
				// broken across lines still matches. Each skipped byte moves the returned position
				// one byte to the right.
				while (pos1+pos2<BufferLen && pos2<RicercatoLen && Buffer[pos1+pos2]==Ricercato[pos2])
				{
					++pos2;
					// serve per sopportare il word wrap
					while(pos2<RicercatoLen && pos1+pos2<BufferLen && (((char)Buffer[pos1+pos2]=='\r') || (char)Buffer[pos1+pos2]=='\n')) ++pos1;
				}
				if(pos2>=RicercatoLen) // trovata
				{
					if(IsStart)
					{
						// cerco il delimitatore
						String TempName="";
						byte[] Delimiter=BookmarkDelimiter.getBytes();
						int DelimiterLength=BookmarkDelimiter.length();
						// Name bytes up to the first delimiter byte are collected, with line
						// breaks dropped.
						while ((pos1+pos2<BufferLen) && (Buffer[pos1+pos2]!=Delimiter[0]))
						{
							char tempch=(char)Buffer[pos1+pos2];
							if(tempch!='\n' && tempch!='\r') TempName+=""+tempch;
							pos2++;
						}
						if(pos1+pos2<BufferLen && Buffer[pos1+pos2]==Delimiter[0]) // trovato primo carattere del delimitatore
						{
							int pos3=0;
							while(pos3<DelimiterLength && pos1+pos2+pos3<BufferLen && Buffer[pos1+pos2+pos3]==Delimiter[pos3]) pos3++;
							if(pos3>=DelimiterLength) // tutto il delimitatore trovato
							{
								WorkingBookmarkName=TempName;
								return pos1+1;
							}
							else return -(pos1+1); // delimitatore a valle del buffer
						}
						else
							return -(pos1+1); // delimitatore a valle del buffer
					}
					else return pos1+1;
				}
				// A partial match that reached BufferLen is reported as negative so the caller
				// keeps those bytes; any other mismatch moves on to the next start position.
				if (pos2==0 || (pos1+pos2!=BufferLen)) pos1++;
				else return -(pos1+1);
			}
		}
		catch(Exception e)
		{
			MainFrm.getDTTObj().AddException("","FileMangler::CercaBuffer","Unknown error",e);
		}
		return 0;
	}

	/**
	 * Appends bytes to BookmarkBuffer, doubling its capacity when they would not fit.
	 */
	private void AppendBuffer(byte[] Buffer, int BufferLen)
	{
		if(BookmarkBufferUsed+BufferLen>BookmarkBufferSize) // bisogna aumentare il buffer
		{
			byte[] temp=new byte[BookmarkBufferSize*2];
			BookmarkBufferSize=BookmarkBufferSize*2;
			System.arraycopy(BookmarkBuffer,0,temp,0,BookmarkBufferUsed);
			BookmarkBuffer=temp;
		}
		System.arraycopy(Buffer,0,BookmarkBuffer,BookmarkBufferUsed,BufferLen);
		BookmarkBufferUsed=BookmarkBufferUsed+BufferLen;
	}

	
	/**
	 * Writes to fout when given, otherwise appends to StrOutput decoded with the platform charset.
	 * Errors are logged, and the result is always 0.
	 */
	private int ScriviBuffer(byte[] Buffer,int BufferLen,java.io.BufferedOutputStream fout)
	{
		try
		{
			if(fout!=null) fout.write(Buffer,0,BufferLen);
			else
			{
				StrOutput=StrOutput+new String(Buffer,0,BufferLen);
			}
		}
		catch(Exception e)
		{
			MainFrm.getDTTObj().AddException("","FileMangler::ScriviBuffer","Unknown error",e);
		}
		return 0;
	}

	
	// il buffer e' nella forma esatta della parametro (compreso parametri fittizi)
	private void Sostitutore(byte[] Buffer,int BufferLen,String BookmarkName,java.io.BufferedOutputStream fout) throws Exception
	{
		// prima di tutto cerco le bookmark al suo interno e le tolgo dal buffer
		// e se e' un RS lo ripeto per l'indice di bookmark corrente
		// tolgo anche le posizioni iniziali e finali
		int ContentStart=BookmarkStart.length()+BookmarkName.length()+BookmarkDelimiter.length();
		// Buffer holds the start marker, name and delimiter, then the content, then the end
		// marker, name and delimiter. ContentStart and ContentEnd are the lengths to strip at each
		// end: with name X they are 14+1+1=16 and 12+1+1=14.
		int ContentEnd=BookmarkEnd.length()+BookmarkName.length()+BookmarkDelimiter.length();
        if(DeleteTrailingParagraph)
        {
            // tolgo il paragrafo a capo iniziale e finale
            String temp=new String(Buffer,ContentStart,7);
            // Exactly \r\n\par followed by a space (7 bytes), right after the start marker or
            // right before the end marker, is also stripped.
            if(temp.compareTo("\r\n\\par ")==0) ContentStart=ContentStart+7;
            temp=new String(Buffer,BufferLen-ContentEnd-7,7);
            if(temp.compareTo("\r\n\\par ")==0) ContentEnd=ContentEnd+7;
        }
		BufferLen=BufferLen-(ContentStart+ContentEnd);
		System.arraycopy(Buffer,ContentStart,Buffer,0,BufferLen);
		// dalla regione interna estraggo i bookmark riconsegnandoli
		int LastPos=CercaBuffer(Buffer,BufferLen,true);
		if(LastPos<0) LastPos=0;
		if(LastPos>0) // ci sono bookmark all'interno della bookmark
		{
			// faccio la copia del buffer per gestire i multipli
			int OldBufferLen=BufferLen;
			byte[] OldBuffer=new byte[OldBufferLen];
			System.arraycopy(Buffer,0,OldBuffer,0,BufferLen);
			IDCachedRowSet RS=null;
			// The block's own name selects the recordset; a scalar or unknown name gives a single
			// pass.
			if(MappaParametri.containsKey(BookmarkName)) RS=((FMParam)MappaParametri.get(BookmarkName)).RS;
			boolean Finito=false;
			int count=0;
			while(!Finito)
			{
				// Each pass restores the saved content, because the expansion below consumes
				// Buffer.
				BufferLen=OldBufferLen;
				System.arraycopy(OldBuffer,0,Buffer,0,BufferLen);
				if(LastPos==0) // se no non sono entrato prima
				{
					LastPos=CercaBuffer(Buffer,BufferLen,true);
					if(LastPos<0) LastPos=0;
				}
				while (LastPos>0)
				{
					int LastPos1=CercaBuffer(Buffer,BufferLen,false);
					// LastPos1 becomes the 1-based position of the nested end token's last byte.
					// With a nested start at index 10 (LastPos 11) and the end token for Y at
					// index 40 (returned 41): 41+12+1+1-1=54, so the nested block spans 54-10=44
					// bytes.
					LastPos1=LastPos1+BookmarkEnd.length()+WorkingBookmarkName.length()+BookmarkDelimiter.length()-1; // tolgo anche l'ultima parentesi
					ScriviBuffer(Buffer,LastPos-1,fout); // elimino il pezzo di testa
					BufferLen=BufferLen-(LastPos-1);
					System.arraycopy(Buffer,LastPos-1,Buffer,0,BufferLen);
					// Recursion expands the nested block, which can itself be repeated or replaced
					// by a value.
					Sostitutore(Buffer,(LastPos1-(LastPos-1)),WorkingBookmarkName,fout);
					BufferLen=BufferLen-(LastPos1-(LastPos-1));
					System.arraycopy(Buffer,(LastPos1-(LastPos-1)),Buffer,0,BufferLen);
					LastPos=CercaBuffer(Buffer,BufferLen,true);
					if(LastPos<0) LastPos=0;
					// Text after the last nested block is emitted once no more start markers
					// remain.
					if(LastPos==0) ScriviBuffer(Buffer,BufferLen,fout);
				}
				// The first pass uses values already loaded. Each later pass advances one record
				// and reloads its columns through AddValues, stopping after the last record. A
				// recordset already at EOF gives one pass.
				if(RS!=null && !RS.EOF())
				{
					try
					{
						RS.MoveNext();
						// faccio la ricognizione delle variabili
						if(!RS.EOF()) AddValues(RS);
						Finito=RS.EOF();
					}
					catch(Exception e)
					{
						// Any recordset error ends the repetition after the passes already
						// emitted.
						Finito=true;
						continue; // non faccio nel buffer
					}
				}
				else Finito=true;
			}
					
		}
		else 
		{
			// Names without a parameter produce no output; the value string is written as
			// platform-charset bytes.
			FMParam par=(FMParam)MappaParametri.get(BookmarkName);
			if(par!=null) {
				byte[] val=(par.Valore).stringValue().getBytes();
				ScriviBuffer(val,val.length,fout); /*i campi possono essere di qualsiasi lunghezza*/
			}
				
		}
	}

	public void SetMaxBufferSize(int NewSize)
	{
		MaxBufferSize=NewSize;
	}
	public int GetMaxBufferSize()
	{
		return MaxBufferSize;
	}
	/**
	 * Marker setters affect both searching and Sostitutore's length-based stripping, so a change
	 * applies from the next search on.
	 */
	public void SetBookmarkStart(String NewStart)
	{
		BookmarkStart=NewStart;
	}
	public String GetBookmarkStart()
	{
		return BookmarkStart;
	}
	public void SetBookmarkEnd(String NewEnd)
	{
		BookmarkEnd=NewEnd;
	}
	public String GetBookmarkEnd()
	{
		return BookmarkEnd;
	}
	public void SetBookmarkDelimiter(String NewDelimiter)
	{
		BookmarkDelimiter=NewDelimiter;
	}
	public String GetBookmarkDelimiter()
	{
		return BookmarkDelimiter;
	}

	
    /**
     * Converts a file to PDF through an OpenOffice process reached over UNO, starting that process
     * if the connection fails. Returns 0 on success; after an exception it returns the last Step
     * reached, showing how far the conversion got. synchronized also gives this.wait the monitor
     * it needs.
     */
    public synchronized int OORtfToPdf(String SrcFile,String PdfFile)
    {
        int Step=0;
        try
        {
            com.sun.star.uno.XComponentContext xComponentContext=com.sun.star.comp.helper.Bootstrap.createInitialComponentContext(null);
            Step=1;
            com.sun.star.lang.XMultiComponentFactory xMultiComponentFactory=xComponentContext.getServiceManager();
 
            Step=2;
            Object objectUrlResolver=xMultiComponentFactory.createInstanceWithContext("com.sun.star.bridge.UnoUrlResolver",xComponentContext);
 
            Step=3;
            com.sun.star.bridge.XUnoUrlResolver xurlresolver=(com.sun.star.bridge.XUnoUrlResolver)com.sun.star.uno.UnoRuntime.queryInterface(com.sun.star.bridge.XUnoUrlResolver.class, objectUrlResolver);

            Step=4;
            Object objectInitial;
            try
            {
                // If the office isn't listening, OOService is launched, the thread waits up to 2
                // seconds and the connection is tried once more. A second failure goes to the
                // outer catch.
                objectInitial=xurlresolver.resolve(OOConnStr);
            }
            catch(Exception e)
            {
                Runtime.getRuntime().exec(OOService);
                this.wait(2000);
                objectInitial=xurlresolver.resolve(OOConnStr);
            }
            Step=5;
            // The resolved object is the remote service manager; its DefaultContext property gives
            // the remote context used to create the Desktop.
            xMultiComponentFactory=(com.sun.star.lang.XMultiComponentFactory)com.sun.star.uno.UnoRuntime.queryInterface(com.sun.star.lang.XMultiComponentFactory.class,objectInitial );
            Step=6;
            com.sun.star.beans.XPropertySet xpropertysetMultiComponentFactory=(com.sun.star.beans.XPropertySet)com.sun.star.uno.UnoRuntime.queryInterface(com.sun.star.beans.XPropertySet.class, xMultiComponentFactory);
            Step=7;
            Object objectDefaultContext=xpropertysetMultiComponentFactory.getPropertyValue("DefaultContext");

            Step=8;
            xComponentContext=(com.sun.star.uno.XComponentContext)com.sun.star.uno.UnoRuntime.queryInterface(com.sun.star.uno.XComponentContext.class,objectDefaultContext);
 
            Step=9;
            com.sun.star.frame.XComponentLoader xcomponentloader=(com.sun.star.frame.XComponentLoader)com.sun.star.uno.UnoRuntime.queryInterface( com.sun.star.frame.XComponentLoader.class, xMultiComponentFactory.createInstanceWithContext("com.sun.star.frame.Desktop",xComponentContext));
 
            Step=10;
            String FName="writer_pdf_Export";
            // Names ending in XLS, in any case, use the Calc PDF filter; all others use the Writer
            // one.
            if(SrcFile.toUpperCase().endsWith("XLS")) FName="calc_pdf_Export";
            String URLRtf="file:///"+SrcFile.replace('\\','/');
            System.err.println("[FileMangler::OORtfToPdf] RTF: "+URLRtf);

            com.sun.star.beans.PropertyValue[] largs = new com.sun.star.beans.PropertyValue[1];
            largs[0] = new com.sun.star.beans.PropertyValue();
            largs[0].Name="Hidden";
            largs[0].Value=new Boolean(true);
            // Loaded hidden into a new frame, so no window appears.
            Object objectDocumentToStore=xcomponentloader.loadComponentFromURL(URLRtf,"_blank", 0,largs);

            Step=11;
            com.sun.star.frame.XStorable xstorable=(com.sun.star.frame.XStorable)com.sun.star.uno.UnoRuntime.queryInterface( com.sun.star.frame.XStorable.class,objectDocumentToStore);

            Step=12;
            String URLPdf="file:///"+PdfFile.replace('\\','/');
            System.err.println("[FileMangler::OORtfToPdf] PDF: "+URLPdf);

            // The store arguments are the export filter name plus FilterData holding
            // Compression=1.
            com.sun.star.beans.PropertyValue[] storeProps=new com.sun.star.beans.PropertyValue[1];
            com.sun.star.beans.PropertyValue[] sargs=new com.sun.star.beans.PropertyValue[2];

            storeProps[0]=new com.sun.star.beans.PropertyValue();
            storeProps[0].Name="Compression";
            storeProps[0].Value=new Integer(1);

            sargs[0]=new com.sun.star.beans.PropertyValue();
            sargs[0].Name="FilterName";
            sargs[0].Value=FName;

            sargs[1]=new com.sun.star.beans.PropertyValue();
            sargs[1].Name="FilterData";
            sargs[1].Value=storeProps;

            xstorable.storeToURL(URLPdf,sargs);

            Step=12;
            com.sun.star.lang.XComponent xcomponent=(com.sun.star.lang.XComponent)com.sun.star.uno.UnoRuntime.queryInterface(com.sun.star.lang.XComponent.class, xstorable );

            Step=13;
            // Disposing closes the loaded document in the office process.
            xcomponent.dispose();

            Step=14;
            // ogni 50 documenti riavvio il servizio
            if(++DocCount==50)
            {
                // The count includes conversions by every instance. At 50 the desktop is
                // terminated, OOService is started again and the counter returns to 0.
                com.sun.star.frame.XDesktop desk=(com.sun.star.frame.XDesktop)com.sun.star.uno.UnoRuntime.queryInterface(com.sun.star.frame.XDesktop.class, xcomponentloader );
                desk.terminate();
                Runtime.getRuntime().exec(OOService);
                DocCount=0;
            }
            Step=0;
        }
        catch(Exception e)
        {
			MainFrm.getDTTObj().AddException("","FileMangler::OORtfToPdf","Unknown error",e);
        }
        return Step;
    }

   /**
    * Writes rs to a CSV file with a random name in w's temp directory.
    */
   public IDVariant writeCSV(Object w,IDCachedRowSet rs)
   {
   return writeCSV(w,rs,null,null);
   }
   
   /**
    * Writes rs to a CSV file with a random name in filepath.
    */
   public IDVariant writeCSV(Object w,IDCachedRowSet rs,String filepath)
   {
   return writeCSV(w,rs,filepath,null);
   }
   
      /**
       * Writes a header of field names and then one line per record, from the first, to
       * filepath/filename.csv, and returns the full path. After logging an error it returns an
       * empty IDVariant instead. An empty filepath falls back to w's TempPath(), so w must then be
       * an IWebEntryPoint.
       */
      public IDVariant writeCSV(Object w,IDCachedRowSet rs,String filepath,String filename)
   {
      try {
          if(filepath==null || filepath.length()==0)
			 filepath = ((IWebEntryPoint)w).TempPath();

         StringBuffer sb=new StringBuffer(filepath);
         // Backslashes are turned into slashes, and a trailing slash is added except for a
         // one-character path.
         while(sb.indexOf("\\")!=-1)
            sb.setCharAt(sb.indexOf("\\"),'/');
         filepath=sb.toString();
         if(filepath.length()>1 && filepath.charAt(filepath.length()-1)!='/')
            filepath=filepath+"/";
         // Without a filename, random CSV<number>.csv names are drawn until File.canRead() rejects
         // one. A given filename always gets .csv appended.
         if(filename==null)
         do
            {
            filename = filepath+"CSV"+(int)(Math.random()*java.lang.Integer.MAX_VALUE)+".csv";
            }
         while((new java.io.File(filename)).canRead());
         else
         filename=filepath+filename+".csv";
         java.io.PrintWriter pw = new java.io.PrintWriter(new java.io.BufferedWriter(new java.io.FileWriter(filename)));
         int NumFields=rs.GetNumFields();
         StringTokenizer st = new StringTokenizer();
		 // The decimal-dot setting comes from whichever of the three entry point types w is; for
		 // other types the StringTokenizer default stays.
		 if(w instanceof WebEntryPoint)
		 st.UseDecimalDot=((WebEntryPoint)w).UseDecimalDot();
                 if(w instanceof com.melretor.svc.WebEntryPoint)
		 st.UseDecimalDot=((com.melretor.svc.WebEntryPoint)w).UseDecimalDot();
		 if(w instanceof com.melretor.ws.WebEntryPoint)
		 st.UseDecimalDot=((com.melretor.ws.WebEntryPoint)w).UseDecimalDot();
         // With a decimal dot the list separator is a comma, otherwise a semicolon.
         IDVariant ListSep=new IDVariant(st.UseDecimalDot?",":";");
         st.setString(new IDVariant(),ListSep);
              for(int c=1;c<=NumFields;c++)
                 st.addToken(new IDVariant(rs.GetName(c)));
         pw.println(st.getString());
         // Data rows start from the first record, wherever rs was positioned before.
         rs.MoveFirst();
         while(!rs.EOF())
         {
            st.setString(new IDVariant(),ListSep);
            for(int c=1;c<=NumFields;c++)
               st.addToken(rs.Get(c));
             pw.println(st.getString());
            rs.MoveNext();
         }
         pw.close();
       return new IDVariant(filename);       
      } catch(Exception e) { MainFrm.getDTTObj().AddException("","FileMangler::writeCSV","Unknown error",e); }
      return new IDVariant("");
   }      
   
}
