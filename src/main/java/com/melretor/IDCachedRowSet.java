/*
 * Extends a cached JDBC rowset with the accessors the rest of the program calls: typed field reads
 * and writes through IDVariant, cursor moves, sort slots and parameterised execution. Writes are
 * adapted per JDBC driver, found by the connection's class name, and each changed value is
 * reported to the attached PQuery. The flOpen flag is raised by execute, populate, AddRow,
 * CopyFrom and PrepareForValueSource, and lowered by Close. The rows can be saved to and loaded
 * from two XML layouts and saved as JSON. For a remote write, PrepareForRemoteUpdate must be
 * called before serialising and MergeRemoteUpdate after the reply.
 */
package com.melretor;

import com.melretor.is.PQuery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sun.jdbc.rowset.MyCachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;

public final class IDCachedRowSet extends MyCachedRowSet implements Serializable {
	/**
	 * Read by IsOpen and SaveToXMLNode; Close is the only method that clears it, and CopyFrom
	 * copies it from the source.
	 */
	private boolean flOpen = false;
    
	/**
	 * When not null, Set reports each value that differs from the one already there, with 0-based
	 * row and column indexes.
	 */
	public PQuery pQuery = null;

	/**
	 * SQLException from installing the reader or writer is swallowed, so construction never fails.
	 */
	public IDCachedRowSet() {
		try {
			this.setReader(new IDRowSetReader());
			this.setWriter(new IDRowSetWriter());
		} catch (SQLException e) {
			// nothing
		}
	}
	
	/**
	 * Reader and writer are not serialised (a writer that has written holds its connection): a
	 * deserialised rowset gets new ones, as a new rowset does.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		// Restores the serialised fields before new reader and writer objects are installed over
		// them.
		in.defaultReadObject();
		try {
			this.setReader(new IDRowSetReader());
			this.setWriter(new IDRowSetWriter());
		} catch (SQLException e) {
			// nothing
		}
	}

	public IDVariant Get(String FldCode) throws SQLException 
	{ return(Get(FldCode,0)); }

	public IDVariant Get(String FldCode, int DesiredType) throws SQLException 
	{ return(Get(findColumn(FldCode),DesiredType)); }

	public IDVariant Get(int FldIdx) throws SQLException 
	{ return(Get(FldIdx,0)); }
	
	/**
	 * DesiredType 0 keeps the type produced by convertObject, and a null value (Type 0) is never
	 * converted.
	 */
	public IDVariant Get(int FldIdx, int DesiredType) throws SQLException {
		Object o;
		IDVariant v;
		Connection c;
		
		// Read from the current cursor row; FldIdx is 1-based.
		o = this.getObject(FldIdx);
		v = IDVariant.convertObject(o);
		if (DesiredType!=0 && v.Type!=0)
			v.changeType(DesiredType);
		else {
			// BIT columns may come back as -1 for true: normalise to 1
			c = this.getConnection();
			// Runs only when no conversion was asked for. Example: a BIT column whose value
			// converts to Long -1 is returned as Long 1 on the two drivers matched by class name.
			if (c!=null 
			&& (c.getClass().getName().compareToIgnoreCase("com.microsoft.sqlserver.jdbc.SQLServerConnection")==0
			||  c.getClass().getName().compareToIgnoreCase("com.mysql.cj.jdbc.ConnectionImpl")==0) 
			&& RowSetMD.getColumnType(FldIdx)==java.sql.Types.BIT 
			&& v.Type!=0) 
			if (v.Value!=null && v.Value instanceof Long)
				if (((Long)v.Value).longValue()==-1L)
					v.Value = new Long(1);
		}
		return(v);
	}
	
	public void Set(String FldCode, IDVariant v) throws SQLException {
		Set(findColumn(FldCode),v);
	}

	public void Set(int FldIdx, IDVariant v) throws SQLException {
		IDVariant oldv = null;
		Connection c;
		
		// The previous value is kept to decide below whether the change is reported. The insert
		// row has no previous value, and its writes are never reported.
		if (!onInsertRow) oldv = Get(FldIdx);
		c = this.getConnection();
		// A column whose metadata type is NULL on SQLite gets a type from the first value written
		// to it: Long 3000000000 sets BIGINT, Long 5 sets INTEGER, type 3 sets CHAR and type 6
		// sets BLOB.
		if (c != null && c.getClass().getName().compareToIgnoreCase("org.sqlite.Conn") == 0
		&&  this.RowSetMD.getColumnType(FldIdx)==java.sql.Types.NULL) {
			switch(v.Type) {
			case 1:
				if (v.longValue() > Integer.MAX_VALUE)
					this.RowSetMD.setColumnType(FldIdx, java.sql.Types.BIGINT);
				else
					this.RowSetMD.setColumnType(FldIdx, java.sql.Types.INTEGER);
				break;
			case 3:
				this.RowSetMD.setColumnType(FldIdx, java.sql.Types.CHAR);
				break;
			case 6:
				this.RowSetMD.setColumnType(FldIdx, java.sql.Types.BLOB);
				break;
			}
		}
				
		switch(v.Type) {
		case 0:
			updateNull(FldIdx);
			break;
		case 1:
			// Values above Integer.MAX_VALUE (2147483647) are written as long, the others as int.
			if (v.longValue() > Integer.MAX_VALUE)
				updateLong(FldIdx,((Long)v.Value).longValue());
			else
				updateInt(FldIdx,((Long)v.Value).intValue());
			break;
		case 3:
			// On SQLite the date is written as text formatted through IDL.Format; other drivers
			// get a Timestamp built from the Date's milliseconds.
			if (c != null && c.getClass().getName().compareToIgnoreCase("org.sqlite.Conn") == 0) {
				String sdt = IDL.Format(v, new IDVariant("yyyy-mm-dd hh:nn:ss"), null).stringValue();
				updateObject(FldIdx, sdt);
			} else {
				java.sql.Timestamp d = new java.sql.Timestamp(((java.util.Date)v.Value).getTime());
				updateTimestamp(FldIdx, d);
			}
			break;
		case 6:
			updateBytes(FldIdx, (byte[])v.Value);
			break;
		default:
			updateObject(FldIdx, v.Value);
			break;
		}
		// Row and column are passed 0-based, hence the minus one on cursorPos and FldIdx. The
		// notice is sent only after the update has been applied.
		if (pQuery != null && !onInsertRow && !(v.equals(oldv)) )
			pQuery.OnValueChange(this.cursorPos-1,FldIdx-1,v);
		if (isColUnbound(FldIdx))
			setOriginalValue(FldIdx);
	}

	/**
	 * Case-insensitive; the first matching column wins, columns without a name are skipped, and -1
	 * means no match.
	 */
	public int findColumn(String str) throws SQLException {
		int cc, i;
		String colName;

		cc = RowSetMD.getColumnCount();
		for (i = 1; i <= cc; i++) {
			colName = RowSetMD.getColumnName(i);
			if (colName!=null && str.equalsIgnoreCase(colName))
				return(i);
		}
		return(-1);
	}

	public int GetNumFields() throws SQLException {
		ResultSetMetaData d;
		
		d=this.getMetaData();
		if (d!=null)
			return(d.getColumnCount());
		else
			return(0);
	}

	public String GetName(int FldIdx) throws SQLException {
		ResultSetMetaData d;
		
		d=this.getMetaData();
		if (d!=null)
			return(d.getColumnName(FldIdx));
		else
			return("");
	}

	/**
	 * Looks for ".NAME " in the command text and returns the text from the space before it up to
	 * and including the dot. Example: "select t.NAME from X t" gives p=8 and p1=6, so the alias is
	 * " t." with its leading space; when nothing is found it is "".
	 */
	public String GetAlias(int FldIdx) throws SQLException {
		String alias="", fname, IntCmd;
		int p,p1;
		
		fname=GetName(FldIdx);
		IntCmd=this.getCommand();
		p = IntCmd.indexOf("."+fname+" ");
		if (p > 0) {
			p1 = IntCmd.substring(0,p).lastIndexOf(" ");
			if (p1 > 0)
				alias = IntCmd.substring(p1,p+1);
		}
		return( alias );
	}

	public int BookMark() throws SQLException { return(this.getRow()); }

	/**
	 * An empty rowset counts as both EOF and Bof wherever the cursor is.
	 */
	public boolean EOF() throws SQLException { return(this.isAfterLast() || this.size()==0); }

	public boolean Bof() throws SQLException { return(this.isBeforeFirst() || this.size()==0); }

	public void MoveNext() throws SQLException { this.next(); }

	public void MovePrevious() throws SQLException { this.previous(); }

	public void MoveLast() throws SQLException { this.last(); }

	public void MoveFirst() throws SQLException { this.first(); }

	public boolean IsOpen() { return(flOpen); }
		
	public int RecordCount() { return(this.size()); }
	
	public void Close() throws SQLException { this.close(); flOpen=false; }
	
	public void execute() throws SQLException {
		super.execute();
		flOpen=true;
	}
	
	/**
	 * Any failure setting the timeout is ignored, including the exception raised when Con is null;
	 * the null connection then reaches the overload below as null.
	 */
	public void execute(LinkedList Params, IDConnection Con) throws SQLException {
		try{this.setQueryTimeout(Con.CommandTimeout().intValue()); }catch (Exception e) {}
		this.execute(Params,Con==null ? (Connection)null : Con.getConnection());
	}
	
	public void execute(LinkedList Params, Connection Con) throws SQLException {
		ListIterator lp;
		IDVariant v;
		Timestamp d;
		int ip = 0; // 1-based parameter index
		
		// Parameters are bound only when the command contains '?'. Otherwise the list is ignored
		// and any parameters set earlier are left as they were.
		if (Params != null) {
			if (this.getCommand().indexOf("?") != -1) {
				this.clearParameters();
				lp=Params.listIterator(0);
				while (lp.hasNext()) {
					v=(IDVariant)lp.next();
					
					switch(v.Type) {
					case 0:
						// A null parameter is typed NULL for connection classes whose name
						// contains ".postgresql." and VARCHAR for all others.
						if (Con!=null && Con.getClass().getName().indexOf(".postgresql.")!=-1) {
							ip++; setNull(ip,java.sql.Types.NULL);
						} else {
							ip++; setNull(ip,java.sql.Types.VARCHAR);
						}
						break;
					case 1:
						if (v.longValue() > Integer.MAX_VALUE) {
							ip++; setLong(ip,((Long)v.Value).longValue());
						} else {
							ip++; setInt(ip,((Long)v.Value).intValue());
						}			
						break;
					case 3:
						// Dates go as Timestamp except on connections whose class name contains
						// ".sqlite.", where they are sent as text in the yyyy-MM-dd HH:mm:ss form.
						if (Con==null || Con.getClass().getName().indexOf(".sqlite.")==-1) {
							d = new Timestamp(((java.util.Date)v.Value).getTime());
							ip++; setTimestamp(ip,d);
						} else {
							ip++; setString(ip,new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date)v.Value)); 
						}
						break;
					default:
						ip++; setObject(ip, v.Value);
						break;
					} 
				}
			}
		}
		// With no connection, the no-argument execute runs against the rowset's own connection
		// settings.
		if (Con!=null) {
			execute(Con);
		} else
			execute();
	 	flOpen=true;
	}
	
	public void CopyFrom(IDCachedRowSet src) {
		super.CopyFrom(src);
		this.flOpen=src.flOpen;
	}
	
	/**
	 * flOpen is raised only if rows came back; an empty result leaves it unchanged.
	 */
	public void populate(ResultSet resultset) throws SQLException {
		super.populate(resultset);

		if (this.size()>0) flOpen=true;
	}
	
	/**
	 * Each IDVariant in r is copied, converted to the SQL type of its column and replaced in r by
	 * its raw value, so the caller's list is changed in place. idx keeps the 1-based column number
	 * in step with the list position.
	 */
	public void AddRow(LinkedList r) {
		IDVariant v;
		ListIterator pos;
		Object o;
		int idx=1;

		pos=r.listIterator();
		while (pos.hasNext()) {
			try {
				o=pos.next();
				if (o!=null && o instanceof IDVariant) {
					v = new IDVariant((IDVariant)o); // constructor is there to avoid modifying values passed as references
					// Null variants are not converted, and their IDVariant stays in the list.
					if (v.Type!=0)
						v.changeType(IDVariant.GetIDVariantType(RowSetMD.getColumnType(idx)));
					pos.set(v.Value);
				} else if (o!=null && o instanceof String && this.RowSetMD.getColumnType(idx)==10) {
					// string data in a column of type 10 is stored as bytes
					v = IDVariant.convertObject(o);
					v.changeType(6);
					pos.set(v.Value);	
				}
			} catch (SQLException e) { }
			idx++;
		}
		super.AddRow(r);
		flOpen=true;
	}
	
	/**
	 * Gets the rowset ready for a value-source load: two columns, CODE and DESCRIPTION, and no
	 * rows. OnGetValueSource may then fill it with AddValueSourceRow; otherwise the result of the
	 * value-source query replaces it through CopyFrom.
	 */
	public void PrepareForValueSource() {
		try {
			RowSetMetaDataImpl md = new RowSetMetaDataImpl();
			md.setColumnCount(2);
			md.setColumnName(1, "CODE");
			md.setColumnLabel(1, "CODE");
			md.setColumnName(2, "DESCRIPTION");
			md.setColumnLabel(2, "DESCRIPTION");
			md.setColumnType(1, java.sql.Types.VARCHAR);
			md.setColumnType(2, java.sql.Types.VARCHAR);
			this.setMetaData(md);
		} catch (SQLException e) {
			// cannot happen with these constant values
		}
		// The new two-column metadata is already in place when the rows are removed.
		this.RemoveAllRows();
		flOpen = true;
	}

	/**
	 * Appends one (code, description) row of raw values to a rowset prepared by
	 * PrepareForValueSource. The first row gives the two columns their SQL types.
	 */
	public void AddValueSourceRow(Object code, Object description) {
		if (RowSetMD == null)
			PrepareForValueSource();
		// The types are taken only from the first row. Example: code Long 5 and description "Red"
		// give BIGINT and VARCHAR; a null keeps VARCHAR.
		if (this.size() == 0) {
			try {
				if (code != null)
					RowSetMD.setColumnType(1, SqlTypeOf(code));
				if (description != null)
					RowSetMD.setColumnType(2, SqlTypeOf(description));
			} catch (SQLException e) {
				// the columns keep their text type
			}
		}
		LinkedList r = new LinkedList();
		r.add(code);
		r.add(description);
		// Raw values are passed through AddRow unchanged; only IDVariant elements would be
		// converted to the column types.
		this.AddRow(r);
	}

	/**
	 * The tests run in order; java.sql.Timestamp is a java.util.Date and so maps to TIMESTAMP, and
	 * any type not listed, such as BigInteger, maps to VARCHAR.
	 */
	private static int SqlTypeOf(Object o) {
		if (o instanceof Long)
			return java.sql.Types.BIGINT;
		if (o instanceof Integer || o instanceof Short || o instanceof Byte)
			return java.sql.Types.INTEGER;
		if (o instanceof Double || o instanceof Float)
			return java.sql.Types.DOUBLE;
		if (o instanceof java.math.BigDecimal)
			return java.sql.Types.DECIMAL;
		if (o instanceof java.util.Date)
			return java.sql.Types.TIMESTAMP;
		if (o instanceof byte[])
			return java.sql.Types.BLOB;
		return java.sql.Types.VARCHAR;
	}

	/** The PQuery detached by PrepareForRemoteUpdate, put back by MergeRemoteUpdate. */
	private transient PQuery remotePQuery = null;

	/**
	 * Gets the rowset ready to be serialised into an IwdsRequest for a remote write: it leaves the
	 * insert row and detaches its PQuery, put back by MergeRemoteUpdate.
	 */
	public void PrepareForRemoteUpdate() {
		try {
			// Called first so that the rowset is serialised on a normal row; the exception only
			// means the cursor was not on the insert row.
			this.moveToCurrentRow();
		} catch (SQLException e) {
			// not on the insert row
		}
		if (pQuery != null) {
			remotePQuery = pQuery;
			pQuery = null;
		}
	}

	/**
	 * Takes in the result of a remote write. With the server's rowset (its changes accepted there)
	 * the local rows are replaced by the server's, which have no pending changes; with null (the
	 * write failed) the local changes are undone, as the server undid its own with
	 * restoreOriginal. The cursor stays on the same row number as far as the rows allow.
	 */
	public void MergeRemoteUpdate(IDCachedRowSet result) {
		// Saved first because restoreOriginal and CopyFrom can both move the cursor.
		int pos = this.cursorPos;
		try {
			if (result == null)
				this.restoreOriginal();
			else if (result != this)
				this.CopyFrom(result);
			// Example: pos 5 with 3 rows after the merge ends after the last row; pos 0 or below
			// ends before the first.
			if (pos <= 0)
				this.beforeFirst();
			else if (pos > this.size())
				this.afterLast();
			else
				this.absolute(pos);
		} catch (SQLException e) {
			// the rows are merged; only the cursor could not be put back
		}
		// The PQuery is put back even when the cursor could not be restored.
		if (remotePQuery != null) {
			pQuery = remotePQuery;
			remotePQuery = null;
		}
	}

	public void ClearSort() {
		for (int i=0;i<SortCriteria.length;i++)
			SortCriteria[i]=0;
	}

	/**
	 * A string argument names a column and may end in " ASC" or " DESC". Example: "NAME DESC" with
	 * NAME as column 2 stores -2. Any other type is stored as a column number. When every slot is
	 * taken, nothing is stored.
	 */
	public void SortBy(IDVariant pn) throws SQLException {
		String colName;

		// fill the first free sort slot; negative column index means descending
		for (int i=0;i<SortCriteria.length;i++)
			if (SortCriteria[i]==0) {
				if (pn.Type==5) {
					colName=pn.stringValue().trim();
					if (colName.toUpperCase().endsWith(" ASC"))
						SortCriteria[i] = findColumn(colName.substring(0,colName.length()-4).trim());
					else if (colName.toUpperCase().endsWith(" DESC"))
						SortCriteria[i] = -findColumn(colName.substring(0,colName.length()-5).trim());
					else
						SortCriteria[i] = findColumn(colName);
				} else
					SortCriteria[i]=pn.intValue();
				break;
			}
	}
	
	/**
	 * idx is 1-based; an index outside 1..SortCriteria.length gives 0, as an empty slot does.
	 */
	public int GetSortCriteria(int idx) {
		if (idx>0 && idx<=SortCriteria.length)
			return(SortCriteria[idx-1]);
		else
			return(0);
	}
	
	public void EnableSort() throws SQLException {
		this.DoSort();
	}
	
	/**
	 * With extra set, returns the debug text of that field on the current row. Detail level 1
	 * gives the columns and every row, read with GetObjectDirect without moving the cursor; other
	 * levels give only the count and position. Any exception returns what s holds at that point,
	 * "" unless the field's text was already produced.
	 */
	public String getDebugInfo(int detailLevel, String extra) {
		String s="";
		IDVariant v;
		StringBuffer sb;
		int r,c,ColCnt;
		
		try {
			if (extra.length()>0) {
				v=this.Get(extra);
				s = v.getDebugInfo(detailLevel,"");
			} else if (detailLevel==1) {
				sb = new StringBuffer();
				sb.append("<recordset count=\""+this.RecordCount()+"\" position=\""+this.BookMark()+"\" >");

				sb.append("<columns>");
				ColCnt = (this.RowSetMD==null ? 0 : this.RowSetMD.getColumnCount());
				for (c=1;c<=ColCnt;c++)
					sb.append("<column name=\""+this.RowSetMD.getColumnLabel(c)+"\"" +
							" type=\""+this.RowSetMD.getColumnType(c)+"\"" +
							" size=\""+this.RowSetMD.getColumnDisplaySize(c)+"\" />");
				sb.append("</columns>");
				
				sb.append("<rows>");
				for (r=1;r<=size();r++) {
					sb.append("<row");
					for (c=1;c<=this.RowSetMD.getColumnCount();c++) {
						v = IDVariant.convertObject(this.GetObjectDirect(r, c));
						sb.append(" c"+c+"=\""+IDVariant.encodeTextForXml(v.toString())+"\"");
					}
					sb.append(" />");
				}
				sb.append("</rows>");
				
				sb.append("</recordset>");
				s = sb.toString();
			} else
				s="<recordset count=\""+this.RecordCount()+"\" position=\""+this.BookMark()+"\" />";
		} catch (Exception e) { }
		return(s);
	}
	
	public String SaveToXML() {
		return(this.SaveToXML(false));
	}
	
	/**
	 * CrossLanguages selects the RS/MD/Rows layout of SaveToXMLNode; otherwise the Table layout
	 * read back by LoadFromXML is built with DOM. Any exception is printed and "" is returned.
	 */
	public String SaveToXML(boolean CrossLanguages) {
		Document XmlObj;
		Element TableObj, TableDataObj, XMLEl, RowObj;
		StreamResult XMLres;
		Transformer XMLtrans;
		ByteArrayOutputStream b;
		Object v;
		IDVariant fval;
		int r,c, ColCnt;
		XMLDoc XmlObj2;
		XMLNode TableObj2;
	
		try {
			if (CrossLanguages) {
				XmlObj2=new XMLDoc();
				TableObj2 = XmlObj2.AddNewElement("RS");
				this.SaveToXMLNode(TableObj2);
				return(XmlObj2.SaveToString());
				
			} else {
				XmlObj = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				TableObj=XmlObj.createElement("Table");
				XmlObj.appendChild(TableObj);
		
				TableDataObj = XmlObj.createElement("TableSchema");
				TableDataObj.setAttribute("Columns",this.RowSetMD.getColumnCount()+"");
				TableObj.appendChild(TableDataObj);
				ColCnt = this.RowSetMD.getColumnCount();
				for (c=1;c<=ColCnt;c++)	{
					XMLEl = XmlObj.createElement("Column");
					TableDataObj.appendChild(XMLEl);
					XMLEl.setAttribute("Name",this.RowSetMD.getColumnName(c));
					XMLEl.setAttribute("Type",this.RowSetMD.getColumnType(c)+"");
					// IDType is taken from row 1 only and is left out when there are no rows; on
					// load it picks the IDVariant type for that whole column.
					if (this.size()>0) {
						fval = IDVariant.convertObject(GetObjectDirect(1,c));
						XMLEl.setAttribute("IDType",fval.Type+"");
					}
				}
		
				TableDataObj = XmlObj.createElement("TableData");
				TableDataObj.setAttribute("Rows",this.size()+"");
				TableObj.appendChild(TableDataObj);
				for (r=1;r<=this.size();r++) {
					RowObj=XmlObj.createElement("Row");
					TableDataObj.appendChild(RowObj);
					for (c=1;c<=this.RowSetMD.getColumnCount();c++) {
						v=this.GetObjectDirect(r, c);
						// Each value becomes an element named after its column, holding toString()
						// of the raw value; a null value leaves the element empty.
						XMLEl=XmlObj.createElement(this.RowSetMD.getColumnName(c));
						if (v!=null) XMLEl.appendChild(XmlObj.createTextNode(v.toString()));
						RowObj.appendChild(XMLEl);
					}
				}
		
				b = new ByteArrayOutputStream();
				XMLres = new StreamResult(b);
				XMLtrans = TransformerFactory.newInstance().newTransformer();
				// The transformer's default output adds no indentation, which matters because
				// LoadFromXML counts child nodes exactly.
				XMLtrans.transform(new DOMSource(XmlObj), XMLres);
				
				return(b.toString());
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return("");
		}
	}
	
	/**
	 * Writes nothing for a rowset that is not open. Column types are stored as IDL.Type2DT codes,
	 * and each row is an element with attributes c1..cn. Null values get no attribute, and dates
	 * are formatted through IDL.Format.
	 */
	public void SaveToXMLNode(XMLNode RSObj) throws SQLException {
		XMLNode MDObj, ColObj, RowsObj, RowObj;
		int r,c, ColCnt;
		IDVariant v;
		
		if (!this.IsOpen()) return;

		MDObj = RSObj.AddNewElement("MD");
		ColCnt = this.GetNumFields();
		for (c=1;c<=ColCnt;c++)	{
			ColObj=MDObj.AddNewElement("Column");
			ColObj.SetAttribute("Name",this.RowSetMD.getColumnName(c));
			ColObj.SetAttribute("Type",IDL.Type2DT(this.RowSetMD.getColumnType(c))+"");
		}

		RowsObj = RSObj.AddNewElement("Rows");
		for (r=1;r<=this.size();r++) {
			RowObj=RowsObj.AddNewElement("Row");
			RowObj.set_IsArrayChild(true);
			for (c=1;c<=ColCnt;c++) {
				v=IDVariant.convertObject(this.GetObjectDirect(r, c));
				if (v.Type!=0) {
					if (v.Type==3)
						RowObj.SetAttribute("c"+c, IDL.Format(v, new IDVariant("dd/mm/yyyy hh:nn:ss"), null).stringValue());
					else
						RowObj.SetAttribute("c"+c,v.stringValue());
				}
			}
		}
	}
	
	public boolean LoadFromXML(String XML) {
		return(this.LoadFromXML(XML,false));
	}
	
	/**
	 * The DOM branch accepts only Table with exactly two children, TableSchema then TableData, so
	 * whitespace text between elements would break the counts. Any failure is printed and false is
	 * returned, with the rowset left in whatever state it had reached.
	 */
	public boolean LoadFromXML(String XML, boolean CrossLanguages) {
		Document XmlObj;
		DocumentBuilderFactory dbf;
		Node TableObj, TableDataObj, XMLEl, RowObj;
		Object v;
		RowSetMetaDataImpl RSMD;
		XMLDoc XmlObj2;
		XMLNode RSObj;

		int i,j,ColNum;
		String ColName, ColType;
		int[] ColTypes;
		LinkedList row;
	
		try {
			if (CrossLanguages) {
				XmlObj2 = new XMLDoc();
				if(!XmlObj2.LoadFromString(XML)) return(false);
				if (!XmlObj2.HasNextNode()) throw new Exception("Empty XML document");
				RSObj = XmlObj2.GetNextNode();
				if (RSObj.Name().equals("xml"))
					RSObj = XmlObj2.GetNextNode();
				if (!RSObj.Name().equals("RS"))
					throw new Exception("Wrong node type: expected 'RS', got '"+RSObj.Name()+"'");
				this.LoadFromXMLNode(RSObj);
				return(true);
			} else {
				RSMD = new RowSetMetaDataImpl();
				dbf = DocumentBuilderFactory.newInstance();
				// The parser rejects any document that declares a DOCTYPE.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				XmlObj = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(XML.getBytes()));
				if (!XmlObj.hasChildNodes()) throw new Exception("Empty XML document");
				if (XmlObj.getChildNodes().getLength() != 1) throw new Exception("Wrong number of root nodes: expected 1, got " + XmlObj.getChildNodes().getLength());
			
				TableObj = XmlObj.getFirstChild();
				if (!TableObj.getNodeName().equals("Table"))
					throw new Exception("Wrong node type: expected 'Table', got '"+TableObj.getNodeName()+"'");
				if (!TableObj.hasChildNodes()) throw new Exception("No data. Expected TableSchema node");
				if (TableObj.getChildNodes().getLength() != 2) throw new Exception("Wrong number of table nodes: expected 2, got " + TableObj.getChildNodes().getLength());
		
				TableDataObj = TableObj.getChildNodes().item(0);
				if (!TableDataObj.getNodeName().equals("TableSchema"))
					throw new Exception("Wrong node type: expected 'TableSchema', got '"+TableDataObj.getNodeName()+"'");
				ColNum = (new Integer(TableDataObj.getAttributes().getNamedItem("Columns").getNodeValue())).intValue();
				ColTypes = new int[ColNum];
				RSMD.setColumnCount(ColNum);
				// Schema children are taken in order as columns 1..n. A column without IDType
				// keeps 0 in ColTypes.
				for (i=0; i<TableDataObj.getChildNodes().getLength(); i++) {
					XMLEl = TableDataObj.getChildNodes().item(i);
					ColName=XMLEl.getAttributes().getNamedItem("Name").getNodeValue();
					ColType=XMLEl.getAttributes().getNamedItem("Type").getNodeValue();
					RSMD.setColumnName(i+1, ColName);
					RSMD.setColumnType(i+1, (new Integer(ColType)).intValue());
					if (XMLEl.getAttributes().getNamedItem("IDType")!=null) {
						ColType=XMLEl.getAttributes().getNamedItem("IDType").getNodeValue();
						ColTypes[i]=(new Integer(ColType)).intValue();
					}
				}
				this.setMetaData(RSMD);
				
				TableDataObj = TableObj.getChildNodes().item(1);
				if (!TableDataObj.getNodeName().equals("TableData"))
					throw new Exception("Wrong node type: expected 'TableData', got '"+TableDataObj.getNodeName()+"'");
				
				this.RemoveAllRows();
				TableDataObj.getAttributes().getNamedItem("Rows").getNodeValue();
				// Values are matched to columns by position, not by element name; an empty element
				// becomes null. AddRow then converts each value to its column's SQL type.
				for (i=0; i<TableDataObj.getChildNodes().getLength(); i++) {
					RowObj = TableDataObj.getChildNodes().item(i);
					if (!RowObj.getNodeName().equals("Row"))
						throw new Exception("Wrong node type: expected 'Row', got '"+RowObj.getNodeName()+"'");
					
					row = new LinkedList();
					for (j=0; j<RowObj.getChildNodes().getLength(); j++) {
						XMLEl = RowObj.getChildNodes().item(j);
						if (XMLEl.getFirstChild()!=null) {
							v = new IDVariant(XMLEl.getFirstChild().getNodeValue(),ColTypes[j]);
							row.add(v);
						} else
							row.add(null);
					}
					
					this.AddRow(row);
				}
				// Leaves the cursor on the first row, as LoadFromXMLNode does.
				this.MoveFirst();
				return(true);
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return(false);
		}
	}
	
	/**
	 * GetNextNode is read in sequence, so MD must come before Rows. When MD is missing, ColNum
	 * stays 0 and the current metadata is kept, while the rows are still removed.
	 */
	public void LoadFromXMLNode(XMLNode RSObj) throws Exception {
		XMLNode MDObj, ColObj, RowsObj, RowObj;
		RowSetMetaDataImpl RSMD;
		int i,ColNum;
		IDVariant n,f;
		int[] ColTypes;
		LinkedList row;
		
		RSMD = new RowSetMetaDataImpl();
		MDObj = RSObj.GetNextNode();
		ColNum=0;
		if (MDObj!=null) { 
			if (!MDObj.Name().equals("MD"))
				throw new Exception("Wrong node type: expected 'MD', got '"+MDObj.Name()+"'");
			ColNum = MDObj.GetNode().getChildNodes().getLength();
			ColTypes = new int[ColNum];
			RSMD.setColumnCount(ColNum);
			i=0;
			while (MDObj.HasNextNode()) {
				ColObj = MDObj.GetNextNode();
				RSMD.setColumnName(i+1, ColObj.GetAttribute("Name"));
				// Types are stored as IDL codes and turned back into SQL types with IDL.DT2Type,
				// the reverse of SaveToXMLNode.
				ColTypes[i]= (new Integer(ColObj.GetAttribute("Type"))).intValue();
				RSMD.setColumnType(i+1, IDL.DT2Type(ColTypes[i]));
				i++;
			}
			this.setMetaData(RSMD);
		}
		
		this.RemoveAllRows();
		RowsObj = RSObj.GetNextNode();
		if (RowsObj!=null) {
			if (!RowsObj.Name().equals("Rows"))
				throw new Exception("Wrong node type: expected 'Rows', got '"+RowsObj.Name()+"'");
			while (RowsObj.HasNextNode()) {
				RowObj = RowsObj.GetNextNode();
				if (!RowObj.Name().equals("Row"))
					throw new Exception("Wrong node type: expected 'Row', got '"+RowObj.Name()+"'");
				row = new LinkedList();
				// Every row starts with ColNum empty variants, so columns whose attribute was left
				// out on save stay empty.
				for (i=0; i<ColNum; i++)
					row.add(new IDVariant());
				i=0;
				while (RowObj.HasNextAttribute()) {
					n = new IDVariant();
					f = new IDVariant();
					RowObj.GetNextAttribute(n, f);
					// Attribute "c3" fills list index 2; names not starting with "c" are ignored.
					if (n.stringValue().startsWith("c"))
						row.set((new Integer(n.stringValue().substring(1))).intValue()-1,f);
					i++;
				}
				this.AddRow(row);
			}
		}
		this.MoveFirst();
	}
	
	/**
	 * Walks the rows from the first one through Get, so the cursor ends after the last row. Column
	 * names are written without escaping.
	 */
	public String SaveToJSON() throws Exception {
		String[] Cols;
		SimpleDateFormat f;
		StringBuffer sb;
		String sValue;
		byte[] b;
		IDVariant value;
		int i;
		
		if (this.size()>0) 
			this.MoveFirst();

		Cols = new String[this.GetNumFields()+1];
		for (i=1; i<=this.GetNumFields(); i++)
			Cols[i]=this.GetName(i);

		sb=new StringBuffer();
		sb.append("{\"rows\":[");
		while (!this.EOF()) {
			// "{\"rows\":[" is 9 characters long, so a length above 9 means a row has already been
			// written and needs a separating comma.
			if (sb.length()>9)
				sb.append(",");
			sb.append("{"); 
			for (i=1; i<=this.GetNumFields(); i++) {
				if (i>1) sb.append(",");
				value=this.Get(i);
				sValue="null";
				// Types 1, 2 and 4 are written bare, type 3 as a quoted date and type 5 as an
				// escaped string. Type 6 bytes are decoded with the platform charset, and anything
				// else, null included, is written as null.
				switch(value.Type) { 
				case 0: break;
				case 1:
				case 2:
				case 4:
					sValue=value.stringValue();
					break;
				case 3:
					f = new SimpleDateFormat();
					f.applyPattern("yyyy-MM-dd HH:mm:ss");
					sValue="\""+f.format((java.util.Date)value.Value)+"\"";
					break;
				case 5:
					sValue=value.stringValue();
					// Backslashes are doubled first so the backslashes added for quotes, newlines
					// and tabs are not doubled again; carriage returns are dropped.
					sValue=sValue.replace("\\","\\\\");
					sValue=sValue.replace("\"","\\\"");
					sValue=sValue.replace("\r","");
					sValue=sValue.replace("\n","\\n");
					sValue=sValue.replace("\t","\\t");
					sValue="\""+sValue+"\"";
					break;
				case 6:
					b=(byte[])value.Value;
					sValue="\""+(new String(b))+"\"";
					break;
				default:
					break;
				}
				sb.append("\""+Cols[i]+"\": "+sValue);
			}
			sb.append("}");
			this.MoveNext();
		}
		sb.append("]}");
		
		return(sb.toString());
	}
	
}
