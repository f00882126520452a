package com.melretor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The IWDS endpoint of IDRemoteConnection: reads a gzip-compressed serialized IwdsRequest[] and
 * answers each request through IDConnection.ExecuteRequest with an IwdsResponse[].
 * The database is the servlet's own (init parameters ConnString, UserName, Password, DBType);
 * "${name}" in ConnString is replaced by the system property of that name.
 */
public class IwdsServlet extends HttpServlet
{
  IDConnection DB = new IDConnection();
  String ConnString;

  public void init() throws ServletException
  {
    ConnString = getInitParameter("ConnString");
    Matcher m = Pattern.compile("\\$\\{([^}]+)\\}").matcher(ConnString);
    StringBuffer sb = new StringBuffer();
    while (m.find())
      m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
    ConnString = m.appendTail(sb).toString();
    if (getInitParameter("DBType") != null)
      DB.DBType = Integer.parseInt(getInitParameter("DBType"));
  }

  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    IwdsRequest[] vreq;
    try {
      ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(req.getInputStream()));
      // A request carries its SQL, parameters, the rowset to write and a blob: the classes of
      // IDRemoteConnection.IwdsFilter, blobs and clobs as in a response
      in.setObjectInputFilter(IDRemoteConnection.IwdsFilter("com.melretor.IwdsRequest", java.sql.Blob.class, java.sql.Clob.class));
      vreq = (IwdsRequest[])in.readObject();
    } catch (ClassNotFoundException e) {
      throw new ServletException(e);
    }
    IwdsResponse[] vres = new IwdsResponse[vreq.length];
    synchronized (DB)
    {
      for (int i = 0; i < vreq.length; i++)
      {
        vres[i] = new IwdsResponse();
        vres[i].SrvTZ = TimeZone.getDefault();
        try {
          if (!DB.IsOpen())
            DB.Open(ConnString, init("UserName"), init("Password"), null);
          DB.ExecuteRequest(vreq[i], vres[i]);
        } catch (Exception e) {
          vres[i].RetExc = e;
        }
      }
    }
    resp.setContentType("application/www.melretor.com-object");
    ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(resp.getOutputStream()));
    out.writeObject(vres);
    out.close();
  }

  String init(String name)
  {
    String s = getInitParameter(name);
    return s == null ? "" : s;
  }

  public void destroy()
  {
    try {
      if (DB.IsOpen())
        DB.Close();
    } catch (Exception e) {}
  }
}
