/*
 * Writes the changes held in a cached rowset back to one database table over JDBC. writeData gets
 * a connection from the rowset's reader and calls initSQLStatements, which builds the SELECT,
 * UPDATE, INSERT and DELETE prefixes and picks the key columns. It then walks every row, deleted
 * ones included, and sends each deleted, inserted or updated row to its own method. Those methods
 * build a WHERE clause from the original key values, check with a SELECT that exactly one row
 * matches, and bind parameters through SetObjParam. Each of them returns true on error, and the
 * first error stops the walk.
 */
package com.melretor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Vector;

import javax.sql.RowSetInternal;
import javax.sql.RowSetWriter;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;

import sun.jdbc.rowset.MyCachedRowSet;

/**
 * The fields hold state for one writeData call: command prefixes and key columns set by
 * initSQLStatements, and a WHERE clause and params rebuilt for each row.
 */
public class IDRowSetWriter implements RowSetWriter, Serializable
{
  /*
   * JDBC connection to the database where this RowSetX
   * will paste its updates.
   * @serial
   */
  private Connection con;

  /*
   * SQL SELECT command and WHERE branch used to find the
   * updated record on the target database.
   * @serial
   */
  private String selectCmd;

  /*
   * SQL UPDATE command and WHERE branch, used to
   * paste the updated content on the target database.
   * @serial
   */
  private String updateCmd;

  /*
   * Name of the table being updated on the target database.
   * @serial
   */
  private String UpdatingTable;

  /*
   * SQL UPDATE command and WHERE branch, used to
   * paste the updated content on the target database.
   * @serial
   */
  private String updateWhere;

  /*
   * SQL DELETE command and WHERE branch, used to
   * delete the updated record from the target database.
   * @serial
   */
  private String deleteCmd;

  /*
   * SQL DELETE command and WHERE branch, used to
   * delete the updated record from the target database.
   * @serial
   */
  private String deleteWhere;

  /*
   * SQL INSERT command, used to insert new records
   * (see rowInserted()) on the target database.
   * @serial
   */
  private String insertCmd;

  /*
   * Identifiers of the columns used to identify a row
   * both for UPDATE and DELETE sql commands.
   * @serial
   */
  private int[] keyCols;

  /*
   * Values used in the SQL WHERE branch.
   * @serial
   */
  private Object[] params;

  /*
   * The reader used to update the RowSet.
   * @serial
   */
  private IDRowSetReader reader;

  /*
   * Some methods make temporal references to user
   * metadata to build their sql command.
   * @serial
   */
  private ResultSetMetaData callerMd;

  /*
   * To make more readable and less errorprone
   * methods that count columns.
   * @serial
   */
  private int callerColumnCount;

  /*
   * Last SQLException
   * @serial
   */
  public SQLException LastSQLException;

  /**
   * Oracle path for changed BLOB columns: it locks the target row with SELECT ... FOR UPDATE and
   * overwrites each BLOB locator's content in place. vblob holds 1-based rowset column indexes,
   * and updateWhere must be the clause that filled this.params.
   */
  private void UpdateBlob(ResultSet OriginalRs,MyCachedRowSet crs,Vector vblob,String updateWhere)
    throws SQLException, IOException
  {
    StringBuffer s;
    int n,cc,i;
    BLOB b;
    OutputStream outs;
    ResultSet rs;
    byte[] bt;

    // Selected columns follow vblob's order, so result column i+1 later matches vblob entry i.
    s=new StringBuffer("select ");
    for (i=0;i<vblob.size();i++)
     {
       cc=((Integer)vblob.get(i)).intValue();
       if (i>0) s.append(", ");
       s.append(getFldFullCode(crs.getMetaData().getColumnName(cc)));
     }
    s.append(" from ");
    s.append(this.UpdatingTable); s.append(" ");
    s.append(updateWhere);
    s.append(" for update");
    PreparedStatement prepStmt=con.prepareStatement(s.toString());

    n=0;
    // Only non-null key values are bound, because buildWhereClause wrote IS NULL with no
    // placeholder for null keys. For example, keys (5, null) give "k1 = ? AND k2 IS NULL" and one
    // parameter.
    for (i=0;i<this.keyCols.length;i++)
     {
       if (this.params[i]!=null)
        {
          n++;
          SetObjParam(prepStmt,n,this.params[i]);
        }
     }
    // Copies the rowset's limits onto the statement; a failure from any of these setters is
    // ignored and the query still runs.
    try { 
    	prepStmt.setMaxRows(crs.getMaxRows());
    	prepStmt.setMaxFieldSize(crs.getMaxFieldSize());
    	prepStmt.setEscapeProcessing(crs.getEscapeProcessing());
    	prepStmt.setQueryTimeout(crs.getQueryTimeout());
    } catch(Exception e) {}

    rs=prepStmt.executeQuery();
    if (rs.next())
     {
       for (i=0;i<vblob.size();i++)
        {
          cc=((Integer)vblob.get(i)).intValue();
          // A null locator means the stored BLOB is SQL NULL, and that column is left unwritten.
          b=(BLOB)rs.getObject(i+1);
          if (b!=null)
           {
             bt=crs.getBytes(cc);
             if (bt==null) bt=new byte[0];
             // Trims first so that a shorter new value leaves no old trailing bytes. For example,
             // a 10-byte BLOB updated to 4 bytes is trimmed to 4 and then overwritten from the
             // start. An empty or null new value trims the BLOB to length 0 and writes nothing.
             if (b.length()>bt.length) b.trim(bt.length);
             if (bt.length>0)
              {
                outs=b.getBinaryOutputStream();
                outs.write(bt);
                outs.flush();
                outs.close();
              }
           }
        }
       rs.close();
       prepStmt.close();
     }
    else
    throw new SQLException("Cannot Find Updating Blob", "ID", -100001);
  } //  UpdateBlob

  /**
   * SQLite path for changed BLOB columns: it issues a separate UPDATE that sets each BLOB column
   * from the rowset's current bytes.
   */
  private void UpdateSQLiteBlob(ResultSet OriginalRs,MyCachedRowSet crs,Vector vblob,String updateWhere)
    throws SQLException, IOException
  {
    StringBuffer s;
    int n,cc,i;
    byte[] bt;

    s=new StringBuffer("update ");
    s.append(this.UpdatingTable); s.append(" set ");
    for (i=0;i<vblob.size();i++)
     {
       cc=((Integer)vblob.get(i)).intValue();
       if (i>0) s.append(", ");
       s.append(getFldFullCode(crs.getMetaData().getColumnName(cc)));
       s.append(" = ?");
     }
    s.append(" ");
    s.append(updateWhere);
    PreparedStatement prepStmt=con.prepareStatement(s.toString());

    n=0;
    // BLOB values take parameters 1..vblob.size(), and key values continue the numbering after
    // them, matching the order of the placeholders in "SET ... WHERE ...".
    for (i=0;i<vblob.size();i++)
     {
       cc=((Integer)vblob.get(i)).intValue();
       bt=crs.getBytes(cc);
       n++;
       prepStmt.setBytes(n,bt);
     }
    for (i=0;i<this.keyCols.length;i++)
     {
       if (this.params[i]!=null)
        {
          n++;
          SetObjParam(prepStmt,n,this.params[i]);
        }
     }
    try { 
    	prepStmt.setMaxRows(crs.getMaxRows());
    	prepStmt.setMaxFieldSize(crs.getMaxFieldSize());
    	prepStmt.setEscapeProcessing(crs.getEscapeProcessing());
    	prepStmt.setQueryTimeout(crs.getQueryTimeout());
    } catch(Exception e) {}

    prepStmt.executeUpdate();
    prepStmt.close();
  } //  UpdateSQLiteBlob

  /*
   * Determines the key columns: those set on the rowset or, if none,
   * all bound columns that are not long, LOB or "ob(" columns.
   */
  private void buildKeyDesc(MyCachedRowSet crs) throws java.sql.SQLException
  {
    int i, c;

    this.keyCols = crs.getKeyColumns();
    // The fallback runs when the rowset defines no key columns. It counts the eligible columns in
    // one pass, sizes the array, and fills it in a second pass. Both passes must apply the same
    // filter, or the array would be mis-sized. For example, columns INTEGER, BLOB, VARCHAR give
    // keyCols {1, 3}.
    if (this.keyCols == null || this.keyCols.length == 0)
    {
      c = 0;
      for (i = 1; i <= this.callerMd.getColumnCount(); i++)
      {
        int tmptype=this.callerMd.getColumnType(i);
        if (tmptype==java.sql.Types.LONGVARCHAR || tmptype==java.sql.Types.LONGVARBINARY || 
            tmptype==java.sql.Types.CLOB || tmptype==java.sql.Types.BLOB || 
            crs.isColUnbound(i) ||
            (this.callerMd.getColumnName(i).length()>=3 && this.callerMd.getColumnName(i).substring(0,3).equals("ob("))) continue;
        c++;
      }
      this.keyCols = new int[c];

      c = 0;
      for (i = 1; i <= this.callerMd.getColumnCount(); i++)
      {
        int tmptype=this.callerMd.getColumnType(i);
        if (tmptype==java.sql.Types.LONGVARCHAR || tmptype==java.sql.Types.LONGVARBINARY || 
            tmptype==java.sql.Types.CLOB || tmptype==java.sql.Types.BLOB || 
            crs.isColUnbound(i) ||
            (this.callerMd.getColumnName(i).length()>=3 && this.callerMd.getColumnName(i).substring(0,3).equals("ob("))) continue;
        this.keyCols[c++] = i;
      }
    }

    // params runs parallel to keyCols and is filled by buildWhereClause for each row.
    this.params = new Object[keyCols.length];
  }

  /**
   * Places the catalog before or after the table name, as the driver reports. For example, catalog
   * "c", separator "." and table "t" give "c.t " when the catalog comes first, or "t.c "
   * otherwise. The trailing space lets a clause be appended directly.
   */
  private String buildTableName(DatabaseMetaData dbmd, String catName, String tabName)
    throws java.sql.SQLException
  {
    String tmp = new String();

    if (dbmd.isCatalogAtStart())
    {
      if (catName.length() > 0)
        tmp += catName + dbmd.getCatalogSeparator();
      tmp += tabName;
    }
    else
    {
      tmp += tabName;
      if (catName.length() > 0)
        tmp += dbmd.getCatalogSeparator() + catName;
    }
    tmp += " ";

    return tmp;
  }

  /*
   * This method creates the WHERE branch of
   * the UPDATE and DELETE sql commands.
   * Its content is constant with the only difference determined
   * by the values NULL/NOT NULL.
   * To improve performance, remember values of key columns.
   */
  private String buildWhereClause(String whereBranch, ResultSet mCrs)
    throws java.sql.SQLException
  {
    int i;

    // The incoming whereBranch value is replaced, so the clause reflects only the current original
    // row.
    whereBranch = "WHERE ";

    for (i = 0; i < this.keyCols.length; i++)
    {
      Object o;

      if (i > 0)
        whereBranch += "AND ";
      whereBranch += getFldFullCode(this.callerMd.getColumnName(this.keyCols[i]));
      // Records the original key value in params[i]. A null value yields "IS NULL" and no
      // placeholder, and the binding loops later skip such nulls to keep the parameter numbering
      // aligned.
      o = mCrs.getObject(this.keyCols[i]);
      this.params[i] = o;

      if (mCrs.wasNull())
          whereBranch += " IS NULL ";
      else
          whereBranch += " = ? ";
    }

    return whereBranch;
  }

  /*
   * Delete the 'original' value of the selected row on the sql target.
   * A SELECT first checks that the original row is found and uniquely
   * identified by the key columns, then the DELETE is executed and must
   * affect exactly one row.
   */
  private boolean deleteOriginalRow(MyCachedRowSet crs) throws java.sql.SQLException
  {
    // Returns true on failure and false on success, the reverse of writeData's result.
    int paramCount = 0;
    ResultSet mCrs = crs.getOriginalRow();
    // The original-row result set must be moved onto its only row before values are read from it.
    mCrs.next();
    PreparedStatement prepStmt=null;
    String SQLCmd=null;
    LinkedList<Object> SQLParams=new LinkedList<Object>();

    try
    {
      // The WHERE clause comes from the original row's key values, since the current values of a
      // deleted row may have been edited.
      this.deleteWhere = buildWhereClause(this.deleteWhere, mCrs);

      SQLCmd = this.selectCmd + this.deleteWhere;
      prepStmt = con.prepareStatement(SQLCmd);

      for (int k = 0; k < this.keyCols.length; k++)
      {
        if (this.params[k] != null)
        {
          ++paramCount;
          SetObjParam(prepStmt,paramCount,this.params[k]);
          SQLParams.add(this.params[k]);
        }
      }
      try { 
    	  prepStmt.setMaxRows(crs.getMaxRows());
    	  prepStmt.setMaxFieldSize(crs.getMaxFieldSize());
    	  prepStmt.setEscapeProcessing(crs.getEscapeProcessing());
          prepStmt.setQueryTimeout(crs.getQueryTimeout());
      } catch(Exception e) {}

      ResultSet check=prepStmt.executeQuery();

      if (check.next()==false)
       {
      	check.close(); prepStmt.close();
      	throw new SQLException("Cannot Find Deleting Row","ID",-100001);
       }
      // A second row means the key values match several rows, so deleting would remove more than
      // the one intended row.
      if (check.next())
       {
      	check.close(); prepStmt.close();
      	throw new SQLException("Cannot Uniquely Identify Deleting Row");
       }
      check.close();

      prepStmt.close();
      // The parameter log is rebuilt so that a failing DELETE is logged with its own parameters.
      SQLParams.clear();

      SQLCmd = this.deleteCmd + this.deleteWhere;
      prepStmt = con.prepareStatement(SQLCmd);

      paramCount=0;
      for (int k = 0; k < this.keyCols.length; k++)
      {
         if (this.params[k] != null)
         {
           ++paramCount;
           SetObjParam(prepStmt,paramCount,this.params[k]);
           SQLParams.add(this.params[k]);
         }
      }

      // The DELETE must affect exactly one row. Zero rows, for example because the row vanished
      // after the check, is also treated as an error.
      if (prepStmt.executeUpdate()!=1)
       {
        prepStmt.close();
    	throw new SQLException("Cannot Uniquely Identify Deleting Row");
       }
      prepStmt.close();
    }
    catch (SQLException ex)
    {
      // Any SQLException, including those thrown above, is logged with the last command and its
      // parameters and kept in LastSQLException. It is reported as true rather than rethrown.
      crs.logException("Unable to delete record",ex,SQLCmd,SQLParams);
      this.LastSQLException = ex;
      if (prepStmt != null)
       prepStmt.close();
      return true;
    }
    return false;
  }

  public IDRowSetReader getReader() throws java.sql.SQLException
  {
    return this.reader;
  }

  /**
   * When the rowset has no columns, nothing is built and callerColumnCount stays 0, which
   * writeData checks.
   */
  private void initSQLStatements(MyCachedRowSet crs)  throws java.sql.SQLException
  {
    this.callerMd = crs.getMetaData();
    this.callerColumnCount = this.callerMd.getColumnCount();

    if (this.callerColumnCount >= 1)
    {
      String tabName;
      int i, c;

      tabName = crs.getTableName();
      // Without an explicit table name, it uses the schema and table of column 1 from the
      // metadata, for example "SCH.ORDERS". If that table name is empty, the write cannot proceed.
      if (tabName == null)
      {
        tabName = this.callerMd.getSchemaName(1);
        if (tabName != null && tabName.length() > 0)
          tabName += ".";
        String tn = this.callerMd.getTableName(1);
        if (tn == null || tn.length() == 0)
          throw new SQLException("writeData cannot determine the table name.");
        tabName = (tabName == null ? "" : tabName) + tn;
      }
      this.callerMd.getCatalogName(1);
      con.getMetaData();
      this.selectCmd = "SELECT ";

      c = 0;
      for (i = 1; i <= this.callerColumnCount; i++)
      {
        // Unbound columns and columns whose name starts with "ob(" are left out of the check
        // SELECT.
        if (crs.isColUnbound(i) ||
            (this.callerMd.getColumnName(i).length()>=3 && this.callerMd.getColumnName(i).substring(0,3).equals("ob("))) continue;
        if (c++ > 0)
          this.selectCmd += ", ";
        this.selectCmd += getFldFullCode(this.callerMd.getColumnName(i));
      }
      this.selectCmd += " ";
      // The trailing space lets "SET", "WHERE" or "(" follow the table name directly.
      this.UpdatingTable = tabName + " ";
      this.selectCmd += "FROM " + this.UpdatingTable;

      // Prepara alcune istruzioni che sono uguali per tutte le cache
      this.updateCmd = "UPDATE " + this.UpdatingTable;
      this.updateCmd += "SET ";

      this.insertCmd = "INSERT INTO " + this.UpdatingTable;
      this.insertCmd += "(";

      // This column list and placeholder list are a template. insertNewRow later keeps only the
      // text up to the first "(" and rebuilds the columns for each row.
      for (i = 1; i <= this.callerColumnCount; i++)
      {
        if (crs.isColUnbound(i)) continue;
        this.insertCmd += getFldFullCode(this.callerMd.getColumnName(i));
        if (i < this.callerMd.getColumnCount())
          this.insertCmd += ", ";
        else
          this.insertCmd += ") VALUES (";
      }

      for (i = 1; i <= this.callerColumnCount; i++)
      {
        if (crs.isColUnbound(i)) continue;
        this.insertCmd += "?";
        if (i < this.callerColumnCount)
          this.insertCmd += ", ";
        else
          this.insertCmd += ")";
      }

      this.deleteCmd = "DELETE FROM " + this.UpdatingTable;

      // Key selection needs callerMd, so it runs after the metadata is loaded above.
      this.buildKeyDesc(crs);
    } // .if (this.callerColumnCount >= 1)
  }

  private boolean insertNewRow(MyCachedRowSet crs)  throws java.sql.SQLException
  {
    String NewInsCmd,Key;
    PreparedStatement prepStmt=null;
    int AutoIncrIdx=0;
    Object object;
    String SQLCmd=null;
    LinkedList<Object> SQLParams=new LinkedList<Object>();

    // Keeps "INSERT INTO table (" and lists only bound columns whose current value is non-null.
    // Null columns are left out, so the database applies its defaults to them. For example, A=5,
    // B=null, C="x" give "INSERT INTO T (A, C) VALUES (?, ?)".
    NewInsCmd=this.insertCmd.substring(0,this.insertCmd.indexOf('(')+1);
    this.callerMd = crs.getMetaData();
    this.callerColumnCount = this.callerMd.getColumnCount();
    Key="";
    for (int i=1;i<=this.callerColumnCount;i++)
     {
       object=crs.getObject(i);
       if (object!=null && !crs.isColUnbound(i))
        {
          NewInsCmd+=Key;
          NewInsCmd+=getFldFullCode(this.callerMd.getColumnName(i));
          Key=", ";
        }
       if (this.callerMd.isAutoIncrement(i))
    	AutoIncrIdx=i;
     }
    NewInsCmd+=") VALUES (";
    Key="";
    for (int i=1;i<=this.callerColumnCount;i++)
     {
       object=crs.getObject(i);
       if (object!=null && !crs.isColUnbound(i))
        {
          NewInsCmd+=Key;
          NewInsCmd+="?";
          Key=", ";
        }
     }
    NewInsCmd+=")";

    SQLCmd=NewInsCmd;
    prepStmt=con.prepareStatement(NewInsCmd);
    boolean result = false;

    try
    {
      int c = 0;
      // Applies the same null and unbound filter as the column list, so parameter c lines up with
      // the c-th listed column.
      for (int i = 1; i <= this.callerColumnCount; i++)
      {
        object = crs.getObject(i);
        if (object == null) continue;
        if (crs.isColUnbound(i)) continue;
        SQLParams.add(object);

        // SMALLINT values are bound with setShort, so the value held for such a column is expected
        // to be a Short.
        if (crs.getMetaData().getColumnType(i)==java.sql.Types.SMALLINT)
         { c++; prepStmt.setShort(c,((Short)object).shortValue()); }
        else
         { c++; SetObjParam(prepStmt,c,object); }
      }
      int n=prepStmt.executeUpdate();
      prepStmt.close();
      // An insert count other than 1 is reported as an error, as is any SQLException.
      if (n!=1)
        result=true;
    }
    catch (SQLException ex)
    {
      crs.logException("Unable to insert record",ex,SQLCmd,SQLParams);
      this.LastSQLException = ex;
      prepStmt.close();
      return true;
    }

    return result;
  }

  /**
   * Sets the reader associated with this writer.
   *
   * @param newReader the new reader object that is to be
   *        associated with this writer
   * @exception SQLEXception if a database access error occurs
   */
  public void setReader(IDRowSetReader newReader) throws java.sql.SQLException
  {
    this.reader=newReader;
  }

  /**
   * Updates only the columns whose current value differs from the original. It first checks that
   * the original key values identify exactly one row, and returns true on failure.
   */
  private boolean updateOriginalRow(MyCachedRowSet crs) throws java.sql.SQLException
  {
    boolean anyError = false;
    int paramCount = 0;
    ResultSet mCrs = crs.getOriginalRow();
    PreparedStatement prepStmt=null;
    int i, z, cc;
    String SQLCmd=null;
    LinkedList<Object> SQLParams=new LinkedList<Object>();

    // The product name decides whether changed BLOB columns take the Oracle or SQLite path instead
    // of a plain "col = ?" assignment.
    boolean IsOracle = (con.getMetaData().getDatabaseProductName().toLowerCase().indexOf("oracle") > -1);
    boolean IsSQLite = (con.getMetaData().getDatabaseProductName().toLowerCase().indexOf("sqlite") > -1);

    mCrs.next();
    try
    {
      this.updateWhere = buildWhereClause(this.updateWhere, mCrs);

      SQLCmd = this.selectCmd + this.updateWhere;
      prepStmt = con.prepareStatement(SQLCmd);

      for (int k = 0; k < this.keyCols.length; k++)
      {
         if (this.params[k] != null)
         {
          ++paramCount;
          SetObjParam(prepStmt,paramCount,this.params[k]);
          SQLParams.add(this.params[k]);
         }
      }
      try { 
    	  prepStmt.setMaxRows(crs.getMaxRows());
    	  prepStmt.setMaxFieldSize(crs.getMaxFieldSize());
    	  prepStmt.setEscapeProcessing(crs.getEscapeProcessing());
          prepStmt.setQueryTimeout(crs.getQueryTimeout());
      } catch(Exception e) {}

      ResultSet check=prepStmt.executeQuery();

      if (check.next()==false)
       {
      	check.close(); prepStmt.close();
      	throw new SQLException("Cannot Find Updating Row","ID",-100001);
       }
      if (check.next())
       {
      	check.close(); prepStmt.close();
      	throw new SQLException("Cannot Uniquely Identify Updating Row");
       }
      check.close();

      prepStmt.close();

      //generazione nuova istruzione sql
      Vector<Integer> setCols=new Vector<Integer>();
      Vector<Object> vblob=new Vector<Object>();

      String sql= new String(this.updateCmd);
      boolean first=true;
      for (int col=1;col<=this.callerColumnCount;col++)
       {
         Object objOrig=mCrs.getObject(col);
         Object objCurr=crs.getObject(col);
         // A column is skipped if both values are null, the values are equal by equals(), or the
         // column is unbound. Only the remaining columns are written.
         if ( (objOrig==null && objCurr==null) || 
              (objOrig!=null && objCurr!=null && objOrig.equals(objCurr)) ||
              crs.isColUnbound(col) )
           continue;
         z=callerMd.getColumnType(col);
         if (z==java.sql.Types.BLOB && (IsOracle || IsSQLite))
          vblob.add(new Integer(col));
         else
          {
            if (!first)
              sql+=", ";
            sql+=getFldFullCode(crs.getMetaData().getColumnName(col));
            setCols.add(new Integer(col));
            sql+=" = ? ";
            first=false;
          }
       }

      // BLOB columns are written before the main UPDATE and use the same WHERE clause and params,
      // so they are applied even when no other column changed.
      if (vblob.size()>0)
       {
      	try {
      		 if (IsOracle)
      		   UpdateBlob(mCrs,crs,vblob,this.updateWhere);
      		 else
      		 if (IsSQLite)
      		   UpdateSQLiteBlob(mCrs,crs,vblob,this.updateWhere);
      	} catch (IOException ioe) {throw new SQLException("Cannot write BLOB: "+ioe.getMessage());}
       }

      // No non-BLOB column changed, so the row counts as successfully written.
      if (setCols.size()==0)
        return false; //gestione anche i blob

      sql+=this.updateWhere;
      SQLCmd=sql;
      SQLParams.clear();
      prepStmt=con.prepareStatement(sql);

      for (i=0;i<setCols.size();i++)
       {
      	 cc=((Integer)setCols.get(i)).intValue();
         Object obj=crs.getObject(cc);
         SQLParams.add(obj);
         if (obj!=null)
      	   SetObjParam(prepStmt,i+1,obj);
      	 else
          {
      	   // For a null value, it binds setNull with the column's SQL type. The empty-stream bind
      	   // before it on binary types is then replaced by that setNull on the same index.
      	   int ty=crs.getMetaData().getColumnType(cc);
      	   if (ty==java.sql.Types.BINARY || ty==java.sql.Types.LONGVARBINARY || ty==java.sql.Types.VARBINARY)
      	    {
      	   	 ByteArrayInputStream bis=new ByteArrayInputStream(new byte[0]);
             prepStmt.setBinaryStream(i+1,bis,bis.available());
      	    }
      	   prepStmt.setNull(i+1,ty);
          }
       }

      // After the loop, i equals setCols.size(), so key parameters continue the numbering. For
      // example, 2 SET columns followed by keys (7, null) bind parameters 1, 2 and 3.
      paramCount=i;
      for (i = 0; i < this.keyCols.length; i++)
      {
         if (this.params[i] != null)
         {
           ++paramCount;
           SetObjParam(prepStmt,paramCount,this.params[i]);
           SQLParams.add(this.params[i]);
         }
      }

      int n=prepStmt.executeUpdate();
      prepStmt.close();
      // The UPDATE must affect exactly one row. Any other count raises an error that the catch
      // below reports as true.
      if (n!=1)
        throw new SQLException("Cannot Uniquely Identify Updating Row");
    }
    catch (SQLException ex)
    {
      crs.logException("Unable to update record",ex,SQLCmd,SQLParams);
      this.LastSQLException = ex;
      if (prepStmt != null)
        prepStmt.close();
      return true;
    }

    return anyError;
  }

  /**
   * Writes the data in the given <code>RowSetX</code> object
   * to its underlying data source.
   *
   * @param caller a <code>RowSetX</code> object that has been
   *        modified and needs to have those modifications
   *        written to the underlying data source from which
   *        it was populated
   * @return <code>true</code> if the writing was successful;
   *        <code>false</code> otherwise
   * @exception SQLEXception if a database access error occurs
   */
  @Override
  public boolean writeData(RowSetInternal caller) throws java.sql.SQLException
  {
    // Returns true on success. The helper methods return true on error, so anyError carries that
    // inverted sense.
    MyCachedRowSet crs;
    boolean anyError = false;
    boolean showDeletedBck = false;
    boolean autocommit= false;
    Object value = null;

    crs = (MyCachedRowSet) caller;

    this.con = ((IDRowSetReader)crs.getReader()).connect(caller);

    if (this.con == null)
      throw new SQLException("Unable to get Connection");

    try
    {
      // Auto-commit is switched off so that all row changes form one transaction. The commit or
      // rollback below happens only when auto-commit was on at entry, so a caller already inside a
      // transaction keeps control of it.
      autocommit = this.con.getAutoCommit();
      if (autocommit == true)
        this.con.setAutoCommit(false);

      this.initSQLStatements(crs);

      if (this.callerColumnCount < 1)
      {
        if (((IDRowSetReader)crs.getReader()).getCloseConnection())
          this.con.close();
        // A rowset with no columns has nothing to write and counts as success.
        return true;
      }

      showDeletedBck = crs.getShowDeleted();
      // Deleted rows must be visible to the cursor for rowDeleted() to be seen. The caller's
      // setting is restored after the loop.
      crs.setShowDeleted(true);
      crs.beforeFirst();
      // The loop stops at the first row that fails, leaving the remaining rows unwritten.
      while (!anyError && crs.next())
      {
        if (crs.rowDeleted() && crs.rowInserted())
          ; // inserted and deleted again: nothing to write
        else
        if (crs.rowDeleted())
          anyError = deleteOriginalRow(crs);
        else
        if (crs.rowInserted())
          anyError = insertNewRow(crs);
        else
        if (crs.rowUpdated())
          anyError = updateOriginalRow(crs);
      }
      crs.setShowDeleted(showDeletedBck);
    } catch (SQLException e) {this.LastSQLException = e; anyError = true;}

    if (anyError)
    {
      if (autocommit == true)
      {
        // Rolls back every row already written in this call, then restores auto-commit.
        this.con.rollback();
        this.con.setAutoCommit(true);
      }
      // The connection is closed on both the error path and the success path only when the reader
      // is set to close it.
      if (((IDRowSetReader)crs.getReader()).getCloseConnection())
        this.con.close();
      return false;
    }
    else
    {
      if (autocommit == true)
      {
        this.con.commit();
        this.con.setAutoCommit(true);
      }
    }

    if (((IDRowSetReader)crs.getReader()).getCloseConnection())
      this.con.close();

    return true;
  }

  /*
   * Sets a statement parameter; on Oracle statements
   * OraclePreparedStatement.setFixedCHAR is used for Strings.
   */
  private void SetObjParam(PreparedStatement ps,int parIndex,Object objVal) throws SQLException
  {
    // If the Oracle driver classes are absent, the instanceof test throws NoClassDefFoundError,
    // which is caught so the statement is treated as non-Oracle. Strings on Oracle statements go
    // through setFixedCHAR, and every other value through setObject.
    boolean IsOracle=false;
    try {IsOracle=(ps instanceof OraclePreparedStatement);} catch (NoClassDefFoundError e) {}
    if (objVal instanceof String && IsOracle)
      ((OraclePreparedStatement)ps).setFixedCHAR(parIndex,(String)objVal);
    else
      ps.setObject(parIndex,objVal);
  } //SetObjParam

  /*
   * Quote fieldname if not alphanumeric (apart from _@./)
   */
  private String getFldFullCode(String Code)
  {
    boolean alfacode;
    String CarValidi="_@./";
    String QuoteChr_Start="\"";
    String QuoteChr_End="\"";
    String NewCode;
    boolean ok;
    int i;

    alfacode=true;
    try{
      // The quote characters depend on the product name: brackets for SQL Server and Access,
      // backticks for MySQL, double quotes otherwise. Any failure to read the metadata leaves
      // double quotes in place. On Access, a column named NOTE in any letter case is always
      // quoted.
      String dbprodname=con.getMetaData().getDatabaseProductName().toLowerCase();
      if (dbprodname.indexOf("sql server")!=-1 || dbprodname.indexOf("access")!=-1)
       {
        QuoteChr_Start="[";
        QuoteChr_End="]";
       }
      if (dbprodname.indexOf("mysql")!=-1)
       {
        QuoteChr_Start="`";
        QuoteChr_End="`";
       }
      if (dbprodname.indexOf("access")!=-1)
       {
        if ( Code.compareToIgnoreCase("NOTE")==0 )
         { alfacode=false; }
       }
    } catch (Exception e) {}
    // A name stays unquoted when it starts with a letter and every later character is a letter, a
    // digit or one of "_@./". For example, "ORDER_ID" stays as it is, while "1st" or "my col" is
    // quoted.
    for (i=0; i<Code.length() && alfacode; i++)
     {
      if (i == 0)
        ok=Character.isLetter(Code.charAt(i));
      else
        ok=Character.isDigit(Code.charAt(i)) || Character.isLetter(Code.charAt(i));
      if (!ok)
       ok=CarValidi.indexOf(Code.charAt(i))!=-1;
      alfacode = alfacode && ok;
     }
    if (alfacode)
      NewCode=Code;
    else
      if (Code.indexOf(".")!=-1)
       NewCode=Code.substring(0,Code.indexOf(".")+1)+QuoteChr_Start+Code.substring(Code.indexOf(".")+1)+QuoteChr_End;
      else
       NewCode=QuoteChr_Start+Code+QuoteChr_End;
    return NewCode;
  } //getFldFullCode

}
