package com.melretor.example;

import com.melretor.IDBObject;
import com.melretor.IDConnection;
import com.melretor.IDVariant;
import com.melretor.doc.IDDocHelper;
import com.melretor.doc.IDDocument;
import com.melretor.ws.WebEntryPoint;

import java.io.File;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;

/**
 * The SOAP service of the example application (WEB-INF/server-config.wsdd, service "Example",
 * namespace http://Example/): remote documents (ws.IDWebService) run their methods here, on the
 * database of the web application. Axis creates one instance per request.
 */
public class ExampleService extends WebEntryPoint
{
  ServletContext Context;
  public ExampleDB ExampleDB;

  public ExampleService()
  {
    MessageContext mc = MessageContext.getCurrentContext();
    // Outside an HTTP request through the servlet, Context stays null and RealPath keeps the base
    // class's value.
    if (mc != null && mc.getProperty(HTTPConstants.MC_HTTP_SERVLET) != null)
    {
      Context = ((HttpServlet)mc.getProperty(HTTPConstants.MC_HTTP_SERVLET)).getServletContext();
      String p = Context.getRealPath("/");
      if (p != null)
      {
        // A trailing separator is dropped unless it is the whole path: "/srv/app/" gives
        // "/srv/app", while "/" stays "/".
        RealPath = p.endsWith(File.separator) && p.length() > 1 ? p.substring(0, p.length() - 1) : p;
        iTempPath = RealPath + File.separator + "temp";
      }
    }
    // the database file of MyWebEntryPoint
    ExampleDB = new ExampleDB(this);
    DocHelper = new IDDocHelper();
    try {
      // This runs for every instance, so on every request. Only a missing file runs the script. A
      // failure is logged and the service is still built.
      ExampleDB.CreateIfNew(RealPath + File.separator + "WEB-INF" + File.separator + "example.sql");
    } catch (Exception e) {
      DTTObj.AddException("", "ExampleService", "Can't create the database: ", e);
    }
  }

  public ServletContext GetServletContext()
  {
    return Context;
  }

  public IDDocument CreateDocument(String ClassName, ArrayList compAlreadyNotified)
  {
    // Product documents come first. Any other class name goes to the base class.
    IDDocument d = Product.Create(ClassName, this, IMDB);
    if (d != null)
      return d;
    return super.CreateDocument(ClassName, compAlreadyNotified);
  }

  public IDBObject GetDBObjByName(String Name)
  {
    if ("ExampleDB".equals(Name))
      return ExampleDB;
    return super.GetDBObjByName(Name);
  }

  // The base class opens nothing: the connection string is the database's own.
  public void OpenConnection(IDConnection DB)
  {
    // Nothing is done for a null connection, one that is already open, or one with no Parent to
    // supply the connection string.
    if (DB == null || DB.IsOpen() || DB.Parent == null)
      return;
    try {
      DB.Open(DB.Parent.DefaultConnStr(), DB.Parent.DefaultUserId(), DB.Parent.DefaultPassword(), null);
    } catch (Exception e) {
      DTTObj.AddException("", "ExampleService.OpenConnection", "Exception while opening the connection: ", e);
    }
  }

  public void CloseDBConnections()
  {
    ExampleDB.CloseConnection(false);
  }

  // Files are received into RealPath; only files of that folder are sent back.
  public void OnFileOperation(IDVariant Operation, IDVariant FileName, IDVariant Allow)
  {
    // Only the file's direct folder is compared. A file in a subfolder of RealPath does not count
    // as in it.
    boolean inRealPath = new File(FileName.stringValue()).getAbsoluteFile().getParentFile().equals(new File(RealPath).getAbsoluteFile());
    Allow.set(new IDVariant(Operation.stringValue().equals("RECEIVE") || inRealPath));
  }
}
