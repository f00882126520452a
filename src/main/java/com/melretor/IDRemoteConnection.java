/*
 * Runs SQL work for a client (plain statements, rowset queries, rowset updates and stored
 * procedure calls) by packing each call into an IwdsRequest and getting back an IwdsResponse.
 * Every public call goes through DoCommand into the synchronized DoCommands. DoCommands posts the
 * requests as a gzip-compressed serialized array over HTTP, or hands them to a local IDConnection
 * once SetLocal has been called. LastError is shared state that each batch resets and that holds
 * the last failure. MaxRows applies only to the next OpenRS call.
 */
package com.melretor;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.naming.InitialContext;
import javax.sql.RowSetReader;
import javax.sql.RowSetWriter;

public final class IDRemoteConnection {
  /**
   * The connection string and credentials are copied into requests that carry no ConnString, and
   * they are also used to open the local database.
   */
  public String iConnString;
  public String iUserName;
  public String iPassword;
  public String iIwdsUrl;

  // IwdsUrl identifies the IWDS web service the requests are posted to
  public IDRemoteConnection(String ConnString, String IwdsUrl, String UserName, String Password) {
    iConnString = ConnString;
    iIwdsUrl = IwdsUrl;
    iUserName = UserName;
    iPassword = Password;
  }

  public Exception LastError = null;
  /**
   * OpenRS copies this limit into its request and then resets it to 0, so a value set here limits
   * one query only.
   */
  public int MaxRows = 0;

  // The classes of the rowsets, variants and values that IWDS requests and responses carry (the
  // values that IDVariant.convertObject reads), with the lists that hold them.
  static final String IWDS_CLASSES = "com.melretor.IDCachedRowSet;com.melretor.IDVariant;sun.jdbc.rowset.MyCachedRowSet*;"
    + "javax.sql.rowset.BaseRowSet;javax.sql.rowset.RowSetMetaDataImpl*;java.util.LinkedList;java.util.ArrayList;"
    + "java.util.Vector;java.util.Hashtable;java.util.Map$Entry;java.lang.Object;java.lang.Number;java.lang.Byte;"
    + "java.lang.Short;java.lang.Integer;java.lang.Long;java.lang.Float;java.lang.Double;java.lang.Boolean;"
    + "java.math.BigInteger;java.math.BigDecimal;java.util.Date;java.sql.Date;java.sql.Time;java.sql.Timestamp;"
    + "java.time.Ser;java.time.LocalDateTime;oracle.sql.Datum;oracle.sql.TIMESTAMP;microsoft.sql.DateTimeOffset*";

  // The filter of an IWDS stream: it admits the classes named (a pattern of
  // ObjectInputFilter.Config), those above, and the kinds given with their subclasses.
  static ObjectInputFilter IwdsFilter(String Names, Class... Kinds) {
    // The pattern ends in "!*", so any class not matched by Names or IWDS_CLASSES is rejected
    // unless the subclass test on Kinds below has already admitted it.
    ObjectInputFilter f = ObjectInputFilter.Config.createFilter(Names + ";" + IWDS_CLASSES + ";!*");
    return info -> {
      // The subclass test runs first, so for example any Throwable subclass passes without being
      // named in the pattern. Checks that carry no class (a null serialClass) go straight to the
      // pattern filter.
      for (Class k : Kinds)
        if (info.serialClass() != null && k.isAssignableFrom(info.serialClass()))
          return ObjectInputFilter.Status.ALLOWED;
      return f.checkInput(info);
    };
  }

  /**
   * Wraps one request in a one-element array. It returns null when the remote path fails before a
   * response array is read.
   */
  IwdsResponse DoCommand(IwdsRequest req) {
    IwdsResponse vres[], res = null;
    IwdsRequest vreq[] = new IwdsRequest[1];

    vreq[0] = req;

    vres = this.DoCommands(vreq);
    if (vres == null) {
      return null;
    }

    res = vres[0];
    return res;
  }

  /**
   * Which path is taken depends only on whether SetLocal has made LocalDB non-null.
   */
  public synchronized IwdsResponse[] DoCommands(IwdsRequest req[]) {
    if (LocalDB != null) {
      return DoLocalCommands(req);
    } else {
      return DoRemoteCommands(req);
    }
  }

  private IwdsResponse[] DoRemoteCommands(IwdsRequest req[]) {
    IwdsResponse res[] = null;
    LastError = null;
    try {
      Object o;
      URL iwds = new URL(iIwdsUrl);
      URLConnection con = iwds.openConnection();
      con.setDoInput(true);
      con.setDoOutput(true);
      con.setUseCaches(false);
      con.setRequestProperty("Content-Type", "application/www.melretor.com-object");

      // Requests are sent as a gzip-compressed serialized array
      boolean Compress = true;
      // Compress is fixed to true, so the request body is always gzip-compressed, and each request
      // records that flag.
      ObjectOutputStream objout = new ObjectOutputStream(new GZIPOutputStream(con.getOutputStream()));

      for (int i = 0; i < req.length; i++) {
        // A request with its own ConnString keeps its own credentials. For example, one built by
        // PrepareRS keeps all three fields it was given.
        if (req[i].ConnString == null) {
          req[i].ConnString = iConnString;
          req[i].UserName = iUserName;
          req[i].Password = iPassword;
        }
        req[i].Compress = Compress;
      }

      objout.writeObject(req);
      // Closing the stream finishes the gzip data before the response is read.
      objout.close();

      ObjectInputStream objin;
      if (Compress) {
        objin = new ObjectInputStream(new GZIPInputStream(con.getInputStream()));
      } else {
        objin = new ObjectInputStream(con.getInputStream());
      }

      // A response carries rowsets, out parameters, the server's time zone and the exceptions of
      // its requests (with the enum codes of drivers' exceptions); blobs and clobs are SerialBlob
      // and SerialClob with the driver's one they hold
      objin.setObjectInputFilter(IwdsFilter("com.melretor.IwdsResponse;java.util.TimeZone;java.util.SimpleTimeZone;sun.util.calendar.ZoneInfo;"
        + "java.lang.StackTraceElement;java.util.Collections$EmptyList", java.sql.Blob.class, java.sql.Clob.class, Throwable.class, Enum.class));
      o = objin.readObject();
      // If the reply is not an IwdsResponse array, the cast throws; the catch below then records
      // the error and res stays null.
      res = (IwdsResponse[])o;
      objin.close();

      int i;
      // Responses are paired with requests by index. LastError ends up holding the exception of
      // the highest-indexed failing request.
      for (i = 0; i < res.length; i++) {
        if (res[i].RetExc != null) {
          LastError = res[i].RetExc;
        }

        if (res[i].SrvTZ != null) {
          // This changes the default time zone of the whole JVM, and a later response overrides an
          // earlier one.
          TimeZone.setDefault(res[i].SrvTZ);
        }

        // Log the failing query together with its exception
        if (res[i].RetExc != null) {
          System.err.println(req[i].SQLQuery);
          res[i].RetExc.printStackTrace(System.err);
        }
      }
    } catch (Exception e) {
      LastError = e;
    }

    if (LastError != null) {
      // A request's exception is printed here a second time, after the query-and-stack output in
      // the loop above.
      LastError.printStackTrace(System.err);
    }

    return res;
  }

  // Local database
  private IDConnection LocalDB = null;

  private IwdsResponse[] DoLocalCommands(IwdsRequest req[]) {
    LastError = null;
    IwdsResponse res[] = new IwdsResponse[req.length];

    try {
      // Open the local database if it is not open yet
      if (!LocalDB.IsOpen()) {
        try {
          // Errors from Open are discarded, so the loop below still runs.
          LocalDB.Open(iConnString, iUserName, iPassword, new InitialContext());
        } catch (Exception e) {}
      }

      // Execute one statement after the other
      for (int i = 0; i < req.length; i++) {
        // An exception thrown out of ExecuteRequest ends the loop, and the entries after it stay
        // null.
        res[i] = new IwdsResponse();
        LocalDB.ExecuteRequest(req[i], res[i]);

        // Log the failing query together with its exception
        if (res[i].RetExc != null) {
          LastError = res[i].RetExc;
          System.err.println(req[i].SQLQuery);
          res[i].RetExc.printStackTrace(System.err);
        }
      }
    } catch (Exception e) {
      LastError = e;
    }

    if (LastError != null) {
      LastError.printStackTrace(System.err);
    }

    return res;
  }

  public void SetLocal() {
    // The new IDConnection starts unopened and is opened on the next command.
    LocalDB = new IDConnection();
  }

  public void Execute(StringBuffer SQL) {
    Execute(SQL.toString(), null, null);
  }

  public void Execute(String SQL) {
    Execute(SQL, null, null);
  }

  public IDCachedRowSet OpenRS(StringBuffer SQL) {
    return OpenRS(SQL.toString(), null);
  }

  public IDCachedRowSet OpenRS(StringBuffer SQL, LinkedList Parameters) {
    return OpenRS(SQL.toString(), Parameters);
  }

  /**
   * Type 0 is used only here, with optional parameters and a byte-array blob. The response is
   * ignored, so callers must check LastError.
   */
  public void Execute(String SQL, LinkedList params, byte[] blob) {
    IwdsRequest req = new IwdsRequest();
    req.Type = 0;
    req.SQLQuery = SQL;
    req.Parameters = params;
    req.Blob = blob;
    DoCommand(req);
  }

  /**
   * This returns null when no response came back, or the response's OutRS otherwise.
   */
  public IDCachedRowSet OpenRS(String SQL, LinkedList Parameters) {
    IwdsRequest req = new IwdsRequest();
    req.Type = 2;
    req.SQLQuery = SQL;
    req.Parameters = Parameters;
    req.MaxRows = MaxRows;
    MaxRows = 0;

    IwdsResponse res = DoCommand(req);
    if (res != null) {
      return res.OutRS;
    } else {
      return null;
    }
  }

  /**
   * Builds a type 2 request without sending it and with its credentials already set. MaxRows is
   * not applied, so the request can be sent later in a batch through DoCommands.
   */
  public IwdsRequest PrepareRS(String SQL, LinkedList Parameters) {
    IwdsRequest req = new IwdsRequest();
    req.Type = 2;
    req.SQLQuery = SQL;
    req.Parameters = Parameters;

    req.ConnString = iConnString;
    req.UserName = iUserName;
    req.Password = iPassword;

    return req;
  }

  public IDCachedRowSet UpdateRS(String TableName, IDCachedRowSet InRS) {
    // The returned rowset is given the reader and writer that InRS holds before the request is
    // sent.
    InRS.PrepareForRemoteUpdate();

    IwdsRequest req = new IwdsRequest();
    req.Type = 3;
    req.TableName = TableName;
    req.InRS = InRS;

    IwdsResponse res = null;
    try {
      RowSetWriter writer = InRS.getWriter();
      RowSetReader reader = InRS.getReader();

      res = DoCommand(req);
      // A null response makes this line throw, and the exception is stored in LastError.
      if (res.OutRS != null) {
        res.OutRS.setReader(reader);
        res.OutRS.setWriter(writer);
      }
    } catch (Exception e) {
      LastError = e;
    }

    // The merge is called with null whenever there is no response or the response reports an
    // exception. InRS is returned in every case.
    if (res != null && res.RetExc == null) {
      InRS.MergeRemoteUpdate(res.OutRS);
    } else {
      InRS.MergeRemoteUpdate(null);
    }

    return InRS;
  }

  public void CallSP(String SPName, LinkedList SPParam, LinkedList OutPar) throws SQLException {
    IwdsRequest req = new IwdsRequest();
    req.Type = 4;
    req.SQLQuery = SPName;
    req.Parameters = SPParam;
    req.OutPar = OutPar;

    IwdsResponse res = null;
    try {
      res = DoCommand(req);

      // Values are copied back by position, from each entry of res.OutPar into the matching
      // SPParam entry. A missing response, or fewer out values than parameters, throws here and is
      // rethrown as an SQLException.
      ListIterator i = SPParam.listIterator();
      ListIterator j = res.OutPar.listIterator();

      while (i.hasNext()) {
        IDVariant s = (IDVariant)i.next();
        IDVariant r = (IDVariant)j.next();
        s.set(r);
      }
    } catch (Exception e) {
      LastError = e;
      throw new SQLException(e.getMessage());
    }
  }
}
