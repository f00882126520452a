/*
 * Wraps one JDBC connection for the application's data layer: it opens it from a pool, a JNDI data
 * source or a driver and URL given as properties, then runs statements, queries, stored procedures
 * and prepared statements on it. Before SQL runs, ApplySubstitutions replaces registered
 * placeholder text and, for a select, can add a row limit in the syntax chosen by
 * Glb.ClassDB(DBType). MaxRows is a one-shot limit: each statement method hands it to the
 * statement or rowset and resets it to 0. A second group of methods brings an SQLite-style schema
 * in line with desired creation SQL. It compares that SQL with the SQL stored in sqlite_masterRS,
 * then adds columns, recreates objects or rebuilds tables while copying their data.
 */
package com.melretor;

import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;

import javax.naming.Context;
import javax.sql.DataSource;

import oracle.sql.BLOB;

/**
 * Serializable, but the connection, data source and pool are transient, so a deserialized instance
 * has no connection until Open runs again.
 */
public final class IDConnection implements Serializable
{
  /**
   * Null before Open and after Close; IsOpen and Close both test it first.
   */
  private transient Connection IntCon=null;	// database connection
  /**
   * Set only when the connection string names a datasource. Once set, later Open calls reuse it
   * instead of the pool, and Close always closes for real.
   */
  private transient DataSource IntDS=null;	// data source (if set)
  public IDBObject Parent=null; // Holds the pointer to the database component
  /**
   * Query timeout in seconds for Statement.setQueryTimeout; a driver that rejects it is ignored
   * and the statement still runs.
   */
  private int IntCommandTimeout=30;
  /**
   * Login timeout in seconds; -1 leaves the data source or DriverManager default, because Open
   * applies only values of 0 or more.
   */
  private int IntConnectTimeout=-1;
  /**
   * Kept index-aligned with QuerySubstVal: the value for the source at position i is the value at
   * position i.
   */
  private LinkedList /*<String>*/ QuerySubstSrc=new LinkedList();
  private LinkedList /*<String>*/ QuerySubstVal=new LinkedList();
  /**
   * iConnString to iPassword hold what Open was given, but iUserName and iPassword are overwritten
   * by username and password properties in the connection string.
   */
  public String iConnString; // saved object info
  public String iDataSource;
  public String iJdbcURL;
  public String iUserName;
  public String iPassword;  // end saved Info
  /**
   * pConnString, pUserName and pPassword are the key for both Pool.GetConnection and
   * Pool.ReleaseConnection, so a connection goes back under the key it was taken with.
   */
  public String pConnString; // point to connection info
  public String pUserName;
  public String pPassword;
  /**
   * Applies to the next statement only; every execute or open method reads it and then sets it
   * back to 0.
   */
  public int MaxRows=0;
  /**
   * When false, the limit reaches the driver only through setMaxRows and the SQL text is never
   * changed.
   */
  public boolean UseLimitClause=true;
  /**
   * BeginTrans adds one, CommitTrans and RollbackTrans subtract one; no method here reads it.
   */
  public int TransCount=0;
  public int iRecordsAffected=0;
  public int TransactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
  public boolean Unicode = false;
  public int DBType = -1;
  public transient IDConnectionPool Pool = null; // if we use connection pooling
  public boolean UseAS400Date = false;
  /**
   * Must already hold rows with name, type and sql columns before AdjustSchemaObject runs; nothing
   * here loads it.
   */
  public IDCachedRowSet sqlite_masterRS=null;

  public void ClearSubstitutions(){QuerySubstSrc.clear(); QuerySubstVal.clear();}
  /**
   * Adding a source that is already present replaces its value, so each source appears once:
   * adding ("#T","a") and then ("#T","b") leaves one pair with "b".
   */
  public void AddSubstitution(String Src, String Val)
  {
    int i=QuerySubstSrc.indexOf(Src);
    if (i>-1) QuerySubstVal.set(i, Val);
    else
    {
      QuerySubstSrc.add(Src);
      QuerySubstVal.add(Val);
    }
  }

  public String ApplySubstitutions(String QrySrc)
  {
    // With no substitutions and no limit clause to add, the input string is returned as it is,
    // without copying.
    if (QuerySubstSrc.size()==0 && (MaxRows==0 || UseLimitClause==false)) return QrySrc;
    StringBuffer s=new StringBuffer(QrySrc);
    ListIterator ls=QuerySubstSrc.listIterator();
    ListIterator lv=QuerySubstVal.listIterator();
    while (ls.hasNext() && lv.hasNext())
    {
      String src=(String) ls.next();
      String val=(String) lv.next();
      int p=0;
      while(true)
      {
        // Every occurrence of each source is replaced, pair by pair in registration order, so a
        // value containing a later source text is itself replaced by that later pair.
        p=s.indexOf(src, p);
        if (p==-1) break;
        s.replace(p, p+src.length(), val);
        // Next search start: for a 2-character source found at 7 and a 4-character value, p
        // becomes 7-2+4+1 = 10.
        p=p-src.length()+val.length()+1;
      }
    }
    // The test uses the original text, and only SQL whose first six characters read "select" in
    // any case gets a limit clause.
    if(UseLimitClause && MaxRows>0 && QrySrc.substring(0, 6).equalsIgnoreCase("select")) AddMaxRowsClause(s);
    return s.toString();
  }

  private void AddMaxRowsClause(StringBuffer sql)
  {
    // The class number picks the syntax named in each case comment; any other class leaves the SQL
    // as it is and relies on setMaxRows alone.
    switch(Glb.ClassDB(DBType))
    {
    case 65:      // "top" clause
      int n=6;
      String z=sql.toString();
      // The clause goes after "select distinct" when present, otherwise after "select": "select a
      // from t" with MaxRows 10 becomes "select top 10  a from t".
      if (z.substring(0, 15).equalsIgnoreCase("select distinct")) n=15;
      sql.insert(n, " top "+MaxRows+" ");
      break;
    case 408:     // "set rowcount"
      // The trailing "set rowcount 0" lifts the limit again, so later statements on the same
      // connection are not limited.
      sql.insert(0, "set rowcount " + MaxRows + "\n");
      sql.append("\nset rowcount 0");
      break;
    case 3590:    // rownum
      // "select a from t" with MaxRows 10 becomes "select * from (select a from t) where
      // rownum<=10".
      sql.insert(0, "select * from (");
      sql.append(") where rownum<=" + MaxRows);
      break;
    case 12288:   // "fetch first"
      sql.append(" fetch first " + MaxRows + " rows only");
      break;
    case 16384:   // "limit" clause
    case 32768:
    case 65536:
      sql.append(" limit " + MaxRows);
      break;
    }
  }

  public void set_CommandTimeout(IDVariant t){IntCommandTimeout=t.intValue();}
  public void set_ConnectionTimeout(IDVariant t){IntConnectTimeout=t.intValue();}
  public IDVariant CommandTimeout(){return new IDVariant(IntCommandTimeout);}
  public IDVariant ConnectionTimeout(){return new IDVariant(IntConnectTimeout);}
  public int RecordsAffected(){return iRecordsAffected;}
  public int CacheQueries()throws Exception{throw new Exception("CacheQueries not supported outside the Native Shell");}
  public void set_CacheQueries(int c) throws Exception{throw new Exception("CacheQueries not supported outside the Native Shell");}
  //Stato funzionamento
  public boolean IsOpen()
  {
    // Reports false both when there is no connection and when isClosed itself fails.
    try{return(IntCon==null)? false :! IntCon.isClosed();}
    catch(SQLException e){return false;}
  }
  public void BeginTrans()throws SQLException
  {
    // Turns auto-commit off so statements build up until CommitTrans or RollbackTrans, both of
    // which turn it back on.
    IntCon.setAutoCommit(false);
    TransCount++;
  }
  public void CommitTrans()throws SQLException{IntCon.commit(); IntCon.setAutoCommit(true); TransCount--;}
  public void RollbackTrans()throws SQLException{IntCon.rollback(); IntCon.setAutoCommit(true); TransCount--;}

  public void Execute(StringBuffer SQL)throws SQLException{Execute(SQL.toString());}
  public void Execute(String SQL)throws SQLException
  {
    Statement s=IntCon.createStatement();
    s.setMaxRows(MaxRows);
    // MaxRows is cleared before ApplySubstitutions runs, so here no limit clause is added; the
    // limit acts only through setMaxRows.
    MaxRows=0;
    try{s.setQueryTimeout(IntCommandTimeout);}
    catch(Exception e) {};
    try
    {
     int nRec = s.executeUpdate(ApplySubstitutions(SQL));
      // identity_insert switches do not change the affected records count
      if (!SQL.startsWith("set identity_insert")) iRecordsAffected = nRec;
    }
    catch(SQLException se){s.close();throw se;}
    // Also closed on the error path above before the exception is rethrown, so the statement is
    // closed either way.
    s.close();
  }


  public IDRecordset OpenRSR(StringBuffer SQL) throws SQLException
  {
    return OpenRSR(SQL.toString());
  }

  public IDRecordset OpenRSR(String SQL) throws SQLException
  {
    // Wraps the forward-only, read-only result of OpenRSJ.
    return new IDRecordset(OpenRSJ(SQL));
  }

  public ResultSet OpenRSJ(String SQL) throws SQLException
  {
    Statement s=null;
    // Forward-only and read-only; as in Execute, MaxRows is cleared before substitution, so the
    // limit acts through setMaxRows alone.
    s=IntCon.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    s.setMaxRows(MaxRows);
    MaxRows=0;
    try{s.setQueryTimeout(IntCommandTimeout);}
    catch(Exception e) {};
    ResultSet r=s.executeQuery(ApplySubstitutions(SQL));
    return r;
  }

  public ResultSet OpenRSU(String SQL) throws SQLException
  {
    Statement s=null;
    // Same as OpenRSJ but with updatable concurrency, so rows of the result can be changed through
    // it.
    s=IntCon.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
    s.setMaxRows(MaxRows);
    MaxRows=0;
    try{s.setQueryTimeout(IntCommandTimeout);}
    catch(Exception e) {};
    ResultSet r=s.executeQuery(ApplySubstitutions(SQL));
    return r;
  }

  public IDCachedRowSet OpenRS(StringBuffer SQL)throws SQLException
  {
    return OpenRS(SQL.toString());
  }

  public IDCachedRowSet OpenRS(String SQL)throws SQLException
  {
    IDCachedRowSet RS=new IDCachedRowSet();
    // Unlike Execute and OpenRSJ, substitution runs while MaxRows is still set, so a select gets
    // both the limit clause and the rowset's own maximum.
    RS.setCommand(ApplySubstitutions(SQL));
    RS.setMaxRows(MaxRows);
    MaxRows=0;
    // Filled from the current connection; the first argument is where ExecuteRequest passes its
    // parameter list, and none is given here.
    RS.execute(null, getConnection());
    return RS;
  }

  public boolean Open(String ConnString, String UserName, String Password, Context ctx)throws Exception
  {
    iUserName=UserName;
    iPassword=Password;
    iConnString=ConnString;
    pConnString=ConnString;
    pUserName=UserName;
    pPassword=Password;
    // The connection details are stored even for an empty string; then false is returned without
    // connecting.
    if(ConnString.length()==0) return false;
    // ------------------------------------------------------------ pooling
    if(IntDS==null && Pool!=null) // get connection from pool
    {
      // If the pool yields null, none of the branches below in this block runs and control falls
      // through to building a new connection from the connection string.
      IntCon = Pool.GetConnection(pConnString, pUserName, pPassword);
      // if the connection changed transact. isolation level update it
      int ti = TransactionIsolation;
      // If reading the level fails, ti keeps the wanted value and the level is left unchanged.
      try { ti = IntCon.getTransactionIsolation(); } catch (Exception e) {}
      if (IntCon != null && ti != TransactionIsolation)
      {
        // Class 65536 keeps the connection's own isolation level; auto-commit is still switched
        // back on.
        if (Glb.ClassDB(DBType) != 65536)
        {
          System.out.println("Changing Transaction Isolation Level to: " + TransactionIsolation);
          IntCon.setTransactionIsolation(TransactionIsolation);
        }
        IntCon.setAutoCommit(true);
      }
      if (IntCon != null)
      {
        FixConnection();
        return true;
      }
    }
    // -------------------------------------- connection via datasource
    if (IntDS != null)
    {
      try
      {
        // A connection already held is kept and only checked by the probe below.
        if (IntCon == null) IntCon = IntDS.getConnection();
        if (IntCon != null)
        {
          if(Glb.ClassDB(DBType) != 65536)
          {
            int ti = TransactionIsolation;
            try {ti = IntCon.getTransactionIsolation();}catch(Exception e){}
            if (ti != TransactionIsolation)
            {
              System.out.println("Changing Transaction Isolation Level to: "+TransactionIsolation);
              IntCon.setTransactionIsolation(TransactionIsolation);
            }
          }
          IntCon.setAutoCommit(true);
        }
        // if the connection is no longer usable get a new one
        try
        {
          // Creating and closing a statement is the liveness probe; if it fails, a fresh
          // connection from the data source replaces the old one.
          Statement s=IntCon.createStatement();
          s.close();
        }
        catch(Exception ex)
        {
          IntCon = IntDS.getConnection();
        }
        FixConnection();
        return IntCon!=null;
      }
      catch(Exception e){e.printStackTrace(System.err); throw e;}
    }
    // ---------------------------------- load the right driver: perform relevant checks first

    System.out.println(IDL.Now().stringValue()+" - Creating new connection");
    // check if we're using props file or url
    try
    {
      // check if we must read props from property file
      Properties p = new Properties();
      // The connection string is read as properties text, for example "driver=<class>\nurl=<jdbc
      // url>\nusername=u".
      p.load(new ByteArrayInputStream(ConnString.getBytes()));
      String f = p.getProperty("file");
      // The file's properties load into the same object, so its keys override those from the
      // string.
      if (f != null) p.load(new FileInputStream(f));
      String ds = p.getProperty("datasource");
      if (ds != null)
      {
        // ----------  we got a DS from a resource
        iDataSource = "java:comp/env/jdbc/" + ds;
        try
        {
          // The name is looked up under java:comp/env/jdbc/ in the given context; a failed lookup
          // is logged, clears IntDS and is rethrown.
          IntDS = (DataSource) ctx.lookup(iDataSource);
        }
        catch (Exception e)
        {
          e.printStackTrace(System.err);
          IntDS = null;
          throw e;
        }
        if (IntDS != null)
        {
          if (IntConnectTimeout >= 0) IntDS.setLoginTimeout(IntConnectTimeout);
          IntCon = IntDS.getConnection();
          System.out.println("DS: Connection Created: " + (IntCon != null));
        }
      }
      else
      {
        // get props
        String drv = p.getProperty("driver");
        String url = p.getProperty("url");
        String user = p.getProperty("username");
        String pw = p.getProperty("password");
        String log = p.getProperty("log");
        if (user != null) iUserName = user;
        if (pw != null) iPassword = pw;
        // Without a datasource both driver and url are required; the other keys are optional.
        if (drv == null || url == null) throw new Exception("Missing Driver and URL parameters");
        iJdbcURL = url;
        System.out.println("DRIVER=<" + drv + ">");
        System.out.println("URL=<" + iJdbcURL + ">");
        System.out.println("LOG=<" + log + ">");
        System.out.println("USERNAME=<" + iUserName + ">");
        System.out.println("java.library.path is "+System.getProperty("java.library.path"));
        System.out.println("java.class.path is "+System.getProperty("java.class.path"));
        System.out.println("user.dir is "+System.getProperty("user.dir"));

          // set the driver
        Class.forName(drv);

          // set the log if present
        if (log != null)
        {
          // With a log key of any value, DriverManager logs to standard output.
          DriverManager.setLogWriter(new PrintWriter(System.out));
          DriverManager.setLogStream(System.out);
        }

        // feed the properties with the rest of the params, without our own ones
        Properties p1 = new Properties();
        // Every remaining property goes to the driver unchanged; only the keys read above are
        // removed, and username is passed on as "user".
        p1.putAll(p);
        p1.remove("driver");
        p1.remove("url");
        p1.remove("log");
        p1.remove("file");
        p1.remove("username");
        p1.remove("password");
        p1.setProperty("user", iUserName);
        System.err.println("Conn Properties: " + p1);
        // The password is added after the properties are printed, so it does not appear in that
        // output.
        p1.setProperty("password", iPassword);
        if (IntConnectTimeout >= 0) DriverManager.setLoginTimeout(IntConnectTimeout);
        IntCon = DriverManager.getConnection(iJdbcURL, p1);
        System.out.println("Connection Created: " + (IntCon != null));
      }
      if (IntCon != null)
      {
        if (Glb.ClassDB(DBType) != 65536)
        {
          int ti = TransactionIsolation;
          try {ti = IntCon.getTransactionIsolation();}catch(Exception e){}
          if (ti != TransactionIsolation)
          {
            System.out.println("Changing Transaction Isolation Level to: "+TransactionIsolation);
            IntCon.setTransactionIsolation(TransactionIsolation);
          }
        }
        // Each newly created connection starts in auto-commit mode, outside any transaction.
        IntCon.setAutoCommit(true);
      }
      FixConnection();
      return IntCon!=null;
    }
    catch(Exception e){e.printStackTrace(System.err); throw e;}
  }

  private void FixConnection()
  {
    // Only for class 16384, the session's bytea output is set to escape format right after
    // connecting; any failure is ignored.
    if (Glb.ClassDB(DBType)==16384)
    {
      try
      {
        int mr = MaxRows; // Execute resets MaxRows
        Execute("SET bytea_output = 'escape'");
        // Restoring the saved value keeps a limit the caller set for its next statement.
        MaxRows = mr;
      }catch (Exception e){}
    }
  }

  public void Close()throws SQLException
  {
    Close(false);
  }

  public void Close(boolean force)throws SQLException
  {
    // The connection is closed for real when a data source is used, when there is no pool, or when
    // forced. Otherwise it goes back to the pool. If IntCon is null, nothing is closed.
    if (IntCon==null) return;
    if (IntDS!=null || Pool==null || force) IntCon.close();
    else // we're using a pool
    {
      Pool.ReleaseConnection(pConnString, pUserName, pPassword, IntCon);
    }
    // Cleared in every branch, so IsOpen reports false and the next Open has to obtain a
    // connection again.
    IntCon = null;
  }

  public Connection getConnection()
  {
    return IntCon;
  }

  public String getDatabaseID()
  {
    // Any failure, including having no connection at all, yields an empty string.
    try{return IntCon.getCatalog();}
    catch(Exception e){return "";}
  }

  // OutPar holds the type of each parameter, negative for output parameters;
  // the actual type is its absolute value
  public void CallSP(String SPName, LinkedList SPParam, LinkedList OutPar)throws SQLException
  {
    ListIterator i,j;
    // Builds the JDBC call escape: "P" with two parameters becomes "{call P(?, ?)}", and with none
    // "{call P}".
    StringBuffer SQL=new StringBuffer("{call "+SPName);
    for (int i1=0; i1<SPParam.size(); i1++) (SQL.append((i1>0)? ", ":"(")).append("?");
    if (SPParam.size()>0)SQL.append(")");
    SQL.append("}");
    CallableStatement cs=IntCon.prepareCall(SQL.toString());
    try
    {
      int c=0;
      i=SPParam.listIterator();
      j=OutPar.listIterator();
      // The loop follows OutPar and reads SPParam in step, so both lists need the same length; c
      // is the 1-based parameter position.
      while(j.hasNext())
      {
        IDVariant v=(IDVariant)i.next();
        c++;
        int type=((Integer)j.next()).intValue();
        // variant types: 0 null, 1 integer, 2 float, 3 date, 4 decimal, 5 string
        int stype=0;
        // A type outside 1 to 5 leaves stype at 0.
        switch (Math.abs(type))
        {
          case 1: stype=java.sql.Types.INTEGER; break;
          case 2: stype=java.sql.Types.DOUBLE; break;
          case 3: stype=java.sql.Types.DATE; break;
          case 4: stype=java.sql.Types.DECIMAL; break;
          case 5: stype=java.sql.Types.VARCHAR; break;
        }
        // Output parameters are registered and still receive an input value, so in/out parameters
        // carry the caller's current value in.
        if (type < 0) cs.registerOutParameter(c, stype);
        if(v.Type==0){	// null values are passed as such
          cs.setNull(c, stype);
        }
        else switch (Math.abs(type))
        {
          case 1:
            // An integer above Integer.MAX_VALUE, such as 3000000000, is bound as a long so it is
            // not cut down to int.
            if (v.longValue() > Integer.MAX_VALUE) cs.setLong(c, v.longValue());
            else cs.setInt(c, v.intValue());
            break;
          case 3: cs.setTimestamp(c, new Timestamp(((Date)v.Value).getTime())); break;
          // The variant is converted in place to the declared type before binding, so the caller's
          // IDVariant may change type.
          default: v.changeType(Math.abs(type)); cs.setObject(c, v.Value, stype);
        }
      }
      cs.execute();
      i=SPParam.listIterator();
      j=OutPar.listIterator();
      c=0;
      while(j.hasNext())
      {
        IDVariant v=(IDVariant)i.next();
        c++;
        int type=((Integer)j.next()).intValue();
        // After execution each output position is written back into the same IDVariant in SPParam,
        // which is how the caller reads the results.
        if(type < 0) v.set(IDVariant.convertObject(cs.getObject(c)));
      }
      cs.close();
    }catch(SQLException se){cs.close();throw se;}
  }

    public IDCachedRowSet UpdateRS(String TableName, IDCachedRowSet InRS) throws SQLException
    {
      // Attaches a reader and writer, sets the target table and writes the rowset's pending
      // changes through the current connection; the same rowset is returned.
      InRS.setReader(new IDRowSetReader());
      InRS.setWriter(new IDRowSetWriter());
      InRS.setTableName(TableName);
      InRS.acceptChanges(getConnection());
      return InRS;
    }

    public void ExecuteRequest(IwdsRequest req, IwdsResponse res)
    {
      try
      {
        // Errors never leave this method: any exception ends up in res.RetExc. Type 0 updates, 2
        // reads, 3 writes a rowset and 4 calls a procedure; other values do nothing.
        switch(req.Type)
        {
          case 0:   // update
            PreparedStatement ps = getConnection().prepareStatement(req.SQLQuery);
            int c = 0;
            // SQL starting with lowercase "select" marks the Oracle BLOB case: the query selects a
            // locator and the bytes are written through it instead of being bound.
            boolean IsOracleBlob = req.SQLQuery.substring(0, 6).equals("select");
            try
            {
              if (req.Blob != null && !IsOracleBlob)
              {
                // For an empty blob the stream is bound and then replaced by setNull, so the
                // column receives NULL.
                if(req.Blob.length == 0 )
                {
                  c++;
                  ByteArrayInputStream bis = new ByteArrayInputStream(req.Blob);
                  ps.setBinaryStream(c, bis, bis.available());
                  ps.setNull(c,java.sql.Types.LONGVARBINARY);
                }
                else{
                  c++;
                  ByteArrayInputStream bis = new ByteArrayInputStream(req.Blob);
                  // The blob takes the first placeholder, so the regular parameters start at
                  // position 2.
                  ps.setBinaryStream(c, bis, bis.available());

                }
              }
              if (req.Parameters != null)
              {
                ListIterator i = req.Parameters.listIterator();
                while (i.hasNext())
                {
                  IDVariant v = (IDVariant) i.next();
                  c++;
                  switch (v.Type)
                  {
                    case 0:
                      // Null parameters are bound with INTEGER as the SQL type.
                      ps.setNull(c, java.sql.Types.INTEGER);
                      break;
                    // The value is cast to Long, so integer parameters must hold a Long on this
                    // path.
                    case 1: if (v.longValue() > Integer.MAX_VALUE) ps.setLong(c,
                        ((Long) v.Value).longValue());
                    else ps.setInt(c, ((Long) v.Value).intValue());
                      break;
                    case 3:
                      // Dates are bound as java.sql.Date here, while CallSP, and ExecuteIDPS for
                      // drivers other than SQLite, bind a Timestamp.
                      java.sql.Date d = new java.sql.Date(((Date) v.Value).getTime());
                      ps.setDate(c, d);
                      break;
                    default: ps.setObject(c, v.Value);
                  }
                }
              }
              if (req.Blob != null && IsOracleBlob) // Oracle BLOB: write through the selected locator
              {
                // The locator write runs in its own transaction: committed after the bytes are
                // written, rolled back if any step fails.
                BeginTrans();
                ResultSet s = null;
                try
                {
                s = ps.executeQuery();
                if (s.next());
                // The first column of the selected row must be the BLOB locator.
                BLOB blob = (BLOB) s.getObject(1);
                if (blob != null)
                {
                  if (blob.length() > req.Blob.length)
                  {
                    // A stored BLOB longer than the new data is cut to the new length, so none of
                    // the old bytes remain after the new content.
                    blob.trim(req.Blob.length);
                  }
                  if(req.Blob.length>0){
                    OutputStream o = blob.getBinaryOutputStream(); //  update blob
                    o.write(req.Blob);
                    o.flush();
                    o.close();
                  }
                }
                s.close();
                CommitTrans();
                }
                catch (Exception e)
                {
                  try { RollbackTrans(); } catch (Exception re) {}
                  try { if (s != null) s.close(); } catch (Exception ce) {}
                  throw e;
                }
              }
              else
              {
                iRecordsAffected = ps.executeUpdate();
              }
            } catch (Exception s)
            {
              // The error is stored in the response; the prepared statement is still closed below.
              res.RetExc = s;
            }
            ps.close();
            break;
          case 2:   // read
            res.OutRS = new IDCachedRowSet();
            // The read result is a new cached rowset built from the request's limit, SQL, table
            // name and parameters.
            res.OutRS.setMaxRows(req.MaxRows);
            res.OutRS.setCommand(req.SQLQuery);
            res.OutRS.setTableName(req.TableName);
            res.OutRS.execute(req.Parameters, getConnection());
            break;
          case 3:   // write
            try
            {
              // The incoming rowset's changes are written to the table; on failure its original
              // values are restored and the error is returned.
              res.OutRS=req.InRS;
              res.OutRS.setReader(new IDRowSetReader());
              res.OutRS.setWriter(new IDRowSetWriter());
              res.OutRS.setTableName(req.TableName);
              res.OutRS.acceptChanges(getConnection());
            }
            catch (Exception s)
            {
              s.printStackTrace(System.err);
              res.RetExc=s;
              try
              {
                res.OutRS.restoreOriginal();
              }
              catch (Exception e) { s.printStackTrace(System.err); }
            }
            break;
          case 4:   // stored procedure
            CallSP(req.SQLQuery, req.Parameters, req.OutPar);
            // Output values land in req.Parameters, which goes back as res.OutPar.
            res.OutPar = req.Parameters;
            break;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace(System.err);
        res.RetExc=e;
      }
    }

    public IDCachedRowSet ExecuteIDPS(IDPreparedStatement PS, boolean RetRS)throws SQLException
    {
      // The JDBC statement is prepared once and kept in PS.IntPS; later calls only clear and
      // rebind parameters. PS.IntCmd records the text it was prepared from.
      if (PS.IntPS==null){PS.IntPS=getConnection().prepareStatement(PS.Cmd); PS.IntCmd=PS.Cmd;}
      else PS.IntPS.clearParameters();
      ListIterator i=PS.Parameters.listIterator();
      int c=0;
      while(i.hasNext())
      {
        IDVariant v=(IDVariant)i.next();
        c++;
        // variant types: 0 null, 1 integer, 2 float, 3 date, 4 decimal, 5 string, 6 blob
        int stype=0;
        switch (v.Type)
        {
          case 1: stype=java.sql.Types.INTEGER; break;
          case 2: stype=java.sql.Types.DOUBLE; break;
          case 3: stype=java.sql.Types.DATE; break;
          case 4: stype=java.sql.Types.DECIMAL; break;
          case 5: stype=java.sql.Types.VARCHAR; break;
          case 6: stype=java.sql.Types.BLOB; break;
        }
        switch (v.Type)
        {
          // Nulls are bound with VARCHAR as the SQL type, whatever the column.
          case 0: PS.IntPS.setNull(c, java.sql.Types.VARCHAR); break;
          case 1: if (v.longValue() > Integer.MAX_VALUE) PS.IntPS.setLong(c, v.longValue()); else PS.IntPS.setInt(c, v.intValue()); break;
          // Connections whose class name contains ".sqlite." get dates as text in "yyyy-MM-dd
          // HH:mm:ss" format; all others get a Timestamp.
          case 3:
            // SQLite drivers get dates as text
            if (IntCon!=null && IntCon.getClass().getName().indexOf(".sqlite.")!=-1) PS.IntPS.setString(c, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)v.Value));
            else PS.IntPS.setTimestamp(c, new Timestamp(((Date)v.Value).getTime())); break;
          // Type 6 binds the raw byte array.
          case 6: PS.IntPS.setBytes(c, (byte[])v.Value); break;
          // Binds with stype, which is 0 for types not listed above.
          default: PS.IntPS.setObject(c, v.Value, stype);
        }
      }
      if (RetRS)
      {
        ResultSet rs=null;
        IDCachedRowSet crs=null;
        try
        {
          PS.IntPS.setMaxRows(PS.MaxRows);
          rs=PS.IntPS.executeQuery();
          crs=new IDCachedRowSet();
          // The rows are copied into a cached rowset so the ResultSet and, with AutoClose, the
          // statement can be closed before returning.
          crs.populate(rs);
          rs.close();
          if (PS.AutoClose)
          {
            PS.Close();
          }
          // A non-empty result is returned positioned on its first row.
          if (crs.EOF() == false) crs.MoveFirst();
          return crs;
        }
        catch(SQLException e){if (PS.AutoClose) PS.Close();throw e;}
      }
      else
      {
        try
        {
          // Without a result set the update count is stored and null is returned; with AutoClose
          // the statement is closed on success and on failure.
          iRecordsAffected=PS.IntPS.executeUpdate();
          if (PS.AutoClose) PS.Close();
          return null;
        }
        catch(SQLException e){if (PS.AutoClose) PS.Close();throw e;}
      }
    }

    public IDCachedRowSet GetSchema(String SchemaName, String TableFilter)
    {
      try
      {
        DatabaseMetaData md = IntCon.getMetaData();
        String[] Typ = new String[] { "TABLE", "VIEW" };
        // An empty or null schema name is passed as null, so the schema does not narrow the
        // search; only tables and views are listed.
        ResultSet cat = md.getTables(null, SchemaName == null || SchemaName.length() == 0 ? null : SchemaName, TableFilter, Typ);
        IDCachedRowSet res = new IDCachedRowSet();
        res.populate(cat);
        return res;
      } catch (SQLException e){e.printStackTrace(System.err);return null;}
    }

    public IDCachedRowSet GetTableSchema(String TableCode, String FiledFilter)
    {
      try
      {
        DatabaseMetaData md = IntCon.getMetaData();
        // Columns of TableCode matching FiledFilter in any catalog or schema; like the other
        // metadata readers, returns null on SQLException.
        ResultSet cat = md.getColumns(null, null, TableCode, FiledFilter);
        IDCachedRowSet res = new IDCachedRowSet();
        res.populate(cat);
        return res;
      } catch (SQLException e){e.printStackTrace(System.err);return null;}
    }

    public IDCachedRowSet GetTablePK(String TableCode)
    {
      try
      {
        DatabaseMetaData md = IntCon.getMetaData();
        ResultSet cat = md.getPrimaryKeys(null, null, TableCode);
        IDCachedRowSet res = new IDCachedRowSet();
        res.populate(cat);
        return res;
      } catch (SQLException e){e.printStackTrace(System.err); return null;}
    }

    public IDCachedRowSet GetTableFK(String SrcTableCode, String DestTableCode)
    {
      try
      {
        DatabaseMetaData md = IntCon.getMetaData();
        // Keys linking the primary-key table SrcTableCode to the foreign-key table DestTableCode,
        // in any catalog or schema.
        ResultSet cat = md.getCrossReference(null, null, SrcTableCode, null, null, DestTableCode);
        IDCachedRowSet res = new IDCachedRowSet();
        res.populate(cat);
        return res;
      } catch (SQLException e){e.printStackTrace(System.err); return null;}
    }


    public void AdjustSchemaObject(WebEntryPoint MainFrm, LinkedList /*<String>*/ ObjList, String ObjName, String TblName, String ObjType, String SQLCreation)  throws SQLException
    {
    // ObjList holds names already handled, so a repeated name returns at once; the name is added
    // before any work, which keeps DropUselessObjects from dropping it.
    if(ObjList.indexOf(ObjName)!=-1) return;
    ObjList.add(ObjName);
    sqlite_masterRS.MoveFirst();
    while (sqlite_masterRS.EOF()==false)
    {
      if((sqlite_masterRS.Get("name").stringValue().equals(ObjName)) &&
        (sqlite_masterRS.Get("type").stringValue().equals(ObjType)))
      {
        String sql=sqlite_masterRS.Get("sql").stringValue();
        // Exact string comparison: any difference in text, even spacing, counts as a change.
        if(!sql.equals(SQLCreation))
        {
          if(ObjType.equals("table"))
            ModifyTableSchema(MainFrm, ObjName, sql, SQLCreation);
          else
          {
            String obj=(ObjName);
            MainFrm.DTTObj.AddQuery("DB.AdjustSchemaObject", ObjType + " " + ObjName + ": updating schema", "DB.AdjustSchemaObject", 512, SQLCreation);
            // Objects other than tables are dropped and recreated; a failed drop is ignored so the
            // creation is still tried.
            try{Execute("drop "+ObjType+" "+obj);}catch(Exception e){} // drop errors are ignored
            Execute(SQLCreation);
            MainFrm.DTTObj.EndQuery("DB.AdjustSchemaObject");
          }
        }
        return;
      }
      sqlite_masterRS.MoveNext();
    }
    // Reached only when no row of sqlite_masterRS matches both name and type, so the object is
    // created.
    MainFrm.DTTObj.AddQuery("DB.AdjustSchemaObject", ObjType + " " + ObjName + ": Creating new", "DB.AdjustSchemaObject", 768, SQLCreation);
    Execute(SQLCreation);
    MainFrm.DTTObj.EndQuery("DB.AdjustSchemaObject");
  }


  public void DropUselessObjects(WebEntryPoint MainFrm, LinkedList /*<String>*/ ObjList, String ObjType) throws SQLException
  {
    // Lists objects of ObjType, leaving out names with the listed system prefixes; each one
    // missing from ObjList is dropped, so this belongs after the AdjustSchemaObject calls that
    // fill ObjList.
    String sql="select name, tbl_name from sqlite_master";
    sql+=" where type = '"+ObjType+"'";
    sql+=" and name not like 'sqlite%'";
    sql+=" and name not like 'ZZ_%'";
    sql+=" and name not like '__WebKit%'";
    sql+=" and name not like 'android_%'";
    // RTC and RTCU objects are kept only when MainFrm.RTCObj is enabled and uses this connection.
    if(MainFrm.RTCObj.Enabled && MainFrm.RTCObj.DB==this)
    {
      sql+=" and name not like 'RTC_%'";   // RTCServer system objects
      sql+=" and name not like 'RTCU_%'";   // RTCUpdate system objects
    }
    IDCachedRowSet RS=OpenRS(sql);
    if(RS.RecordCount()>0) RS.MoveFirst();
    while (!RS.EOF())
    {
      String n=RS.Get(1).stringValue();
      RS.Get(2).stringValue();
      String obj=(n);
      if(ObjList.indexOf(obj)==-1)
      {
        // The name is wrapped in double quotes in the drop statement.
        sql="drop "+ObjType+ " \""+obj+"\"";
        MainFrm.DTTObj.AddQuery("DB.DropUselessObjects", ObjType + " " + obj + " is no more used: " + "dropping", "DB.AdjustSchemaObject", 256, sql);
        Execute(sql);
        MainFrm.DTTObj.EndQuery("DB.DropUselessObjects");
      }
      RS.MoveNext();
    }
  }

  private void ModifyTableSchema(WebEntryPoint MainFrm, String TblName, String SQLAtt, String SQLCreation)  throws SQLException
  {
    boolean tocreate=false;
    String reason="";
    LinkedList attlist=new LinkedList();
    LinkedList newlist=new LinkedList();
    // Both the stored and the desired SQL are split into column and constraint definitions for
    // comparison.
    ExtractSqlToken(attlist, SQLAtt);
    ExtractSqlToken(newlist, SQLCreation);
    // A stored definition missing from the desired list means a column was removed or changed,
    // which forces a full rebuild.
    LinkedList ris=PurgeList(attlist, newlist); // fields to drop
    if(ris.size()<=0)
    {
      // Otherwise only additions remain: old "(id int)" and new "(id int, age int)" leave ["age
      // int"], giving "alter table T add column age int".
      ris=PurgeList(newlist, attlist);  // modified fields
      ListIterator li = ris.listIterator();
      while( li.hasNext())
      {
        String s=(String)li.next();
        // The first 11 lowercased characters identify constraint lines such as "primary key" or
        // "constraint ".
        String tk=s.length()>=11 ? s.substring(0,11).toLowerCase() : s.toLowerCase();
        if(tk.equals("primary key") || tk.equals("foreign key") || tk.equals("constraint "))
        {
          reason=tk+" is changed";
          tocreate=true;
          break;
        }else if((s.toLowerCase().indexOf("not null"))>-1 && (s.toLowerCase().indexOf("default"))==-1){
          reason=tk+" is not null";
          tocreate=true;
          break;
        }else{
          String z=s;
          if(s.endsWith(",")) z=s.substring(0, s.length()-1).trim();
          String sql="alter table "+TblName+" add column "+z;
          MainFrm.DTTObj.AddQuery("DB.ModifyTableSchema", "Adding field " + z, "DB.ModifyTableSchema", 768, sql);
          Execute(sql);
          MainFrm.DTTObj.EndQuery("DB.ModifyTableSchema");
        }
      }
    } else {
      // The reason collects the first word of each changed definition, for example "need to drop
      // or change name".
      tocreate=true;
      reason="need to drop or change";
      ListIterator li = ris.listIterator();
      while( li.hasNext())
      {
        String z=(String)li.next();
        int t=z.indexOf(" ");
        String b=z;
        if(t>0) b=z.substring(0,t);
        reason+=" "+b;
      }
    }
    if(tocreate)
    {
      // Rebuild order: rename to _old, create the new table, copy the data, then drop _old; if the
      // copy fails, the drop is not reached and the _old table remains.
      Execute("alter table "+TblName+" rename to "+TblName+"_old");
      MainFrm.DTTObj.AddQuery("DB.ModifyTableSchema", "Table " + TblName + ": Recreating schema. Reason: "+reason, "DB.ModifyTableSchema", 768, SQLCreation);
      Execute(SQLCreation);
      MainFrm.DTTObj.EndQuery("DB.ModifyTableSchema");
      MoveData(MainFrm, TblName, newlist, attlist);
      Execute("drop table "+TblName+"_old");
    }
  }

  private void MoveData(WebEntryPoint MainFrm, String TblName, LinkedList /*<String>*/ fldlist, LinkedList /*<String>*/ oldlist)  throws SQLException
  {
    // Builds one insert-select from TblName_old, with one expression per column of the new
    // definition in its order.
    String sql="insert into "+TblName+" select ";
    boolean first=true;
    ListIterator li = fldlist.listIterator();
    while(li.hasNext())
    {
      String s=(String)li.next();
      String nf=ExtractSqlFieldName(s);
      String nfl=nf.toLowerCase();
      // Constraint lines are not columns and get no select expression.
      if(nfl.equals("primary") || nfl.equals("foreign") || nfl.equals("constraint"))
        continue;
      if(!first) sql+=", ";
      first=false;
      String trovato=null;
      ListIterator lo = oldlist.listIterator();
      while(lo.hasNext())
      {
          String os=(String)lo.next();
          // Old columns are matched by name only, whatever their type.
          if(ExtractSqlFieldName(os).equals(nf))
          {
            trovato=os;
            break;
          }
      }
      if(trovato!=null)
      {
        // A column that becomes not null takes COALESCE over the old value with the default from
        // the new definition, so old nulls are filled in.
        if(s.toLowerCase().indexOf("not null") > 0 && trovato.toLowerCase().indexOf("not null")==-1)
          sql+="COALESCE([" + nf + "], "+ExtractSqlFieldDefault(s)+")";
        else
          sql+="["+nf+"]";
      }
      else sql+= ExtractSqlFieldDefault(s);
    }
    sql+=" from "+TblName+"_old";
    MainFrm.DTTObj.AddQuery("DB.MoveData", "Table " + TblName + ": Moving Data", "DB.MoveData", 1024, sql);
    Execute(sql);
    MainFrm.DTTObj.EndQuery("DB.MoveData");
  }

  private String ExtractSqlFieldDefault(String sql)
  {
    // Returns an SQL literal: "NULL" unless the definition contains "not null".
    sql = sql.toLowerCase();
    String def = "NULL";
    if(sql.indexOf("not null")>=0)
    {
      int p = sql.indexOf("default");
      if(p>-1)
      {
        // value between the parentheses after "default"
        def = sql.substring(p+8).trim();
        // "qty integer not null default (5)" gives "5"; only a default written inside parentheses
        // is read.
        def = def.substring(def.indexOf("(")+1, def.indexOf(")"));
      }
      else
      {
        // Order matters: "datetime" contains "date", so it yields CURRENT_DATE before "time" is
        // tested.
        if (sql.indexOf("varchar")>-1) def = "'.'";
        else
        {
          if (sql.indexOf("date")>-1) def = "CURRENT_DATE";
          else
          {
            if (sql.indexOf("time")>-1) def = "CURRENT_TIME";
            else  def = "0";
          }
        }
      }
    }
    return def;
  }


  private String ExtractSqlFieldName(String SQL)
  {
    // "\"my col\" text" gives my col, "[a] int" gives a, and "a int" gives a.
    if(SQL.startsWith("\"")) return SQL.substring(1, SQL.indexOf("\"", 1));
    if(SQL.startsWith("[")) return SQL.substring(1, SQL.indexOf("]", 1));
    return SQL.substring(0, SQL.indexOf(" "));
  }



  private void ExtractSqlToken(LinkedList /*<String>*/ tklist, String SQL)
  {
    int parPosO = SQL.indexOf("(");
    int parPosC = SQL.lastIndexOf(")");
    // Only text between the first "(" and the last ")" is split; SQL without that pair adds
    // nothing.
    if(parPosO==-1 || parPosC==-1 || parPosO>parPosC) return;
    // Takes the text inside the outer parentheses.
    SQL=SQL.substring(parPosO+1, parPosC).trim();
    boolean inApex=false;
    int parCount=0;
    for (int i=0; i<SQL.length(); i++)
    {
      char c=SQL.charAt(i);
      // Commas and parentheses inside single-quoted text are ignored, so quoted defaults do not
      // split a definition.
      if (c=='\'') {inApex=!inApex; continue;}
      if (inApex) continue;
      if      (c=='(') parCount++;
      else if (c==')') parCount--;
      else if (c==',')
      if (parCount==0)
      {
        // Splits at a top-level comma and restarts on the rest: "(a int, b numeric(10,2))" gives
        // ["a int", "b numeric(10,2)"].
        tklist.add(SQL.substring(0,i).trim());
        SQL = SQL.substring(i+1);
        i=-1;
      }
    }
    // The text after the last top-level comma becomes the final definition.
    if(SQL.length()>0) tklist.add(SQL.trim());
  }


  private LinkedList/*<String>*/ PurgeList(LinkedList /*<String>*/ ListToPurge, LinkedList /*<String>*/ TkList)
  {
    // Keeps the entries of ListToPurge that are not equal to any entry of TkList, in their
    // original order and including duplicates.
    LinkedList ris= new LinkedList();
    ListIterator li = ListToPurge.listIterator();
    while( li.hasNext())
    {
      String s=(String)li.next();
      if(TkList.indexOf(s)==-1)
        ris.add(s);
    }
    return ris;
  }




  /**
   * Backup and restore always throw here.
   */
  public boolean BackupDB(String FileName) throws Exception{throw new Exception("Backup not supported outside the Native Shell");}
  public boolean RestoreDB(String FileName) throws Exception{throw new Exception("Restore not supported outside the Native Shell");}


}
