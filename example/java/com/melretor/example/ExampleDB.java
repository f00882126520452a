/*
 * Wraps one IDConnection over a SQLite file. The connection string comes from the file path. GetDB
 * opens the connection through the entry point's OpenConnection. OpenConnection and
 * CloseConnection catch failures and record them in the error fields. CreateIfNew runs the SQL
 * script only when the file is missing. The static InitIMDBProducts describes the in-memory
 * PRODUCTS table for whoever calls it.
 */
package com.melretor.example;

import com.melretor.IDBObject;
import com.melretor.IDConnection;
import com.melretor.IMDBObj;
import com.melretor.IWebEntryPoint;
import com.melretor.is.Glb;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * The database of the example: a SQLite file. A new file gets the schema and rows
 * of WEB-INF/example.sql.
 */
public class ExampleDB implements IDBObject, Serializable
{
  IWebEntryPoint MainFrm;
  /**
   * Its Parent is set to this object in the constructor. ExampleService.OpenConnection relies on
   * that to read the connection string and credentials.
   */
  IDConnection DB = new IDConnection();
  String FileName;
  String iConnStr;
  String iUserId = "";
  String iPassword = "";
  int iDBaseType = Glb.DBT_SQLITE;
  byte iSchemaAdjusted = 0;
  int iErrorNumber = 0;
  String iErrorMessage = "";
  String iOffendingCommand = "";

  public ExampleDB(IWebEntryPoint w, String fileName)
  {
    MainFrm = w;
    FileName = fileName;
    // A two-line string, driver then url. Backslashes become slashes, so a path like C:\tmp\x.db
    // gives url=jdbc:sqlite:C:/tmp/x.db.
    iConnStr = "driver=org.sqlite.JDBC\nurl=jdbc:sqlite:" + fileName.replace('\\', '/');
    DB.Parent = this;
    DB.DBType = iDBaseType;
  }

  /**
   * The database file of the web application and of its SOAP service: the system property
   * "example.db", or else melretor-example.db in the temporary folder.
   */
  public ExampleDB(IWebEntryPoint w)
  {
    // The property example.db wins. Otherwise the file sits in java.io.tmpdir.
    this(w, System.getProperty("example.db", System.getProperty("java.io.tmpdir") + File.separator + "melretor-example.db"));
  }

  /**
   * Table 0 of the in-memory database, PRODUCTS: the current row of the product panel.
   */
  static void InitIMDBProducts(IMDBObj imdb)
  {
    imdb.set_TblCode(0, "PRODUCTS");
    imdb.set_TblNumField(0, 4);
    String[] codes = {"ID", "NAME", "PRICE", "STOCK"};
    int[] types = {Glb.DT_NUM_INTEGER, Glb.DT_CHAR, Glb.DT_NUM_FIXED, Glb.DT_NUM_INTEGER};
    for (int i = 0; i < codes.length; i++)
    {
      imdb.set_FldCode(0, i, codes[i]);
      // NAME (i == 1) gets length 50 and the others 10. Only PRICE (i == 2) gets scale 2.
      imdb.SetFldParams(0, i, types[i], i == 1 ? 50 : 10, i == 2 ? 2 : 0);
    }
    imdb.TblAddNew(0, 0);
  }

  /**
   * Opens the database; a file that did not exist yet gets the script's schema and rows.
   */
  public void CreateIfNew(String scriptFile) throws Exception
  {
    // Existence is checked before GetDB, because opening a SQLite connection creates the file,
    // after which it would no longer count as new.
    boolean isNew = !new File(FileName).exists();
    if (!isNew)
      return;
    // getAbsoluteFile gives a bare file name a parent folder, which mkdirs then creates.
    File dir = new File(FileName).getAbsoluteFile().getParentFile();
    if (dir != null)
      dir.mkdirs();
    String script = new String(Files.readAllBytes(Paths.get(scriptFile)), StandardCharsets.UTF_8);
    IDConnection c = GetDB();
    // Statements are split at each semicolon, so the text after the last one is usually blank.
    for (String stmt : script.split(";"))
    {
      // Multiline mode removes every line that starts with "--", so "-- rows\ninsert ..." becomes
      // "insert ...". Pieces left empty are skipped.
      String s = stmt.replaceAll("(?m)^\\s*--.*$", "").trim();
      if (s.length() > 0)
        c.Execute(s);
    }
  }

  public String DefaultUserId() { return iUserId; }
  public String DefaultPassword() { return iPassword; }
  public String DefaultConnStr() { return iConnStr; }
  public int DBaseType() { return iDBaseType; }
  public byte SchemaAlreadyAdjusted() { return iSchemaAdjusted; }
  public void ClearErrors() { iErrorNumber = 0; iErrorMessage = ""; iOffendingCommand = ""; }
  public int ErrorNumber() { return iErrorNumber; }
  public String ErrorMessage() { return iErrorMessage; }
  public String OffendingCommand() { return iOffendingCommand; }
  public void BeginTrans() throws SQLException { GetDB().BeginTrans(); }
  public void CommitTrans() throws SQLException { GetDB().CommitTrans(); }
  public void RollbackTrans() throws SQLException { GetDB().RollbackTrans(); }
  public void set_DefaultUserId(String p) { iUserId = p; }
  public void set_DefaultPassword(String p) { iPassword = p; }
  public void set_DefaultConnStr(String p) { iConnStr = p; }
  /**
   * Keeps the connection's DBType in step with the stored type.
   */
  public void set_DBaseType(int p) { iDBaseType = p; DB.DBType = p; }
  public void set_SchemaAlreadyAdjusted(byte p) { iSchemaAdjusted = p; }
  public void set_OffendingCommand(String p) { iOffendingCommand = p; }
  public void set_ErrorMessage(String p) { iErrorMessage = p; }
  public void set_ErrorNumber(int p) { iErrorNumber = p; }

  /**
   * The connection, not opened.
   */
  public IDConnection DBO() { return DB; }

  /**
   * The connection, opened if it was closed.
   */
  public IDConnection GetDB()
  {
    // Opening is left to the entry point on every call.
    MainFrm.OpenConnection(DB);
    return DB;
  }

  public Object GetMainFrm() { return MainFrm; }

  public void DBAdjustSchema(boolean useCompleteSQLDeclaration) {}

  public void AdjustObjects(LinkedList Tables, LinkedList Views, LinkedList Indexes) throws SQLException {}

  public int OpenConnection(String p1, String p2, String p3)
  {
    try {
      // true gives 0 and false gives -1. An exception is recorded through SetError, which also
      // returns -1.
      return DB.Open(p1, p2, p3, null) ? 0 : -1;
    } catch (Exception e) {
      return SetError("OpenConnection", e);
    }
  }

  public void CloseConnection(boolean DoCheckPoint)
  {
    // Only an open connection is closed. A SQLException is recorded, not thrown.
    try {
      if (DB.IsOpen())
        DB.Close();
    } catch (SQLException e) {
      SetError("CloseConnection", e);
    }
  }

  /**
   * Always returns -1. The message is prefixed with the operation, as in "OpenConnection:
   * <message>". iOffendingCommand is left as it was.
   */
  public int SetError(String p1, Exception E)
  {
    iErrorNumber = -1;
    iErrorMessage = p1 + ": " + E.getMessage();
    return iErrorNumber;
  }
}
