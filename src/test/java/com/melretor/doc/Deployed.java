package com.melretor.doc;

import com.melretor.IDVariant;
import com.melretor.example.ExampleDB;
import com.melretor.example.ExampleServer;
import com.melretor.example.MyWebEntryPoint;
import com.melretor.example.Product;
import com.melretor.is.WebEntryPoint;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The example application as it is deployed: the build compiles its classes into
 * example/webapp/WEB-INF/classes, where IDDocument.GetDNA names a document class by its type name
 * alone (from any other folder it writes the folder as a library path). Also the example
 * application from the test's class path, and the web start that the tests of the other packages
 * use.
 */
public class Deployed
{
  /**
   * Resolved against the working directory, so the tests must run from the project folder.
   */
  static final Path WEBAPP = Paths.get("example/webapp").toAbsolutePath();

  /**
   * Loads the example's classes from WEB-INF/classes (child first: the test's class path has them
   * too), the runtime from the test's class path.
   */
  static ClassLoader loader() throws Exception
  {
    URL[] urls = {WEBAPP.resolve("WEB-INF/classes").toUri().toURL()};
    return new URLClassLoader(urls, Deployed.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
      {
        // Everything but the example's classes goes to the parent. Runtime types such as
        // WebEntryPoint are then one class on both sides, and the cast in app works.
        if (!name.startsWith("com.melretor.example."))
          return super.loadClass(name, resolve);
        // Looks in WEB-INF/classes before the parent. The lock keeps two threads from defining the
        // same class twice, which findClass would reject with a LinkageError.
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          return c != null ? c : findClass(name);
        }
      }
    };
  }

  /**
   * The example application as a client-side instance: its classes loaded from WEB-INF/classes,
   * its database dir/example.db made from the example's script and open.
   */
  static WebEntryPoint app(Path dir) throws Exception
  {
    String db = dir.resolve("example.db").toString();
    // The example finds its database file through this system property. It is process-wide, so the
    // last test to set it wins.
    System.setProperty("example.db", db);
    WebEntryPoint w = (WebEntryPoint)loader().loadClass("com.melretor.example.MyWebEntryPoint")
        .getConstructor(ServletContext.class).newInstance((Object)null);
    ExampleDB edb = new ExampleDB(w, db);
    edb.CreateIfNew(WEBAPP.resolve("WEB-INF/example.sql").toString());
    // The schema is built on a separate connection, which is closed before the application opens
    // its own.
    edb.CloseConnection(false);
    w.OpenConnection(w.GetDBObjByName("ExampleDB").DBO());
    return w;
  }

  /**
   * The web start (ExampleServer on example/webapp) on 127.0.0.1, a free port, with the database
   * dir/example.db.
   */
  public static Server serve(Path dir) throws Exception
  {
    System.setProperty("example.db", dir.resolve("example.db").toString());
    // Port 0 lets the system pick a free port, and url reads the chosen one back.
    return ExampleServer.Start(0, WEBAPP.toString());
  }

  public static String url(Server server)
  {
    // The local port is known only once the server has started.
    return "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/example/";
  }

  /**
   * The example application from the test's class path, its database dir/example.db made from
   * the example's script.
   */
  static MyWebEntryPoint local(Path dir) throws Exception
  {
    System.setProperty("example.db", dir.resolve("example.db").toString());
    MyWebEntryPoint w = new MyWebEntryPoint(null);
    // Each test passes a new folder, so each one starts from the rows in the script.
    w.ExampleDB.CreateIfNew(WEBAPP.resolve("WEB-INF/example.sql").toString());
    return w;
  }

  /**
   * The product of the key id, loaded from the database of the application w.
   */
  static Product product(MyWebEntryPoint w, int id) throws Exception
  {
    Product p = (Product)w.CreateDocument("Product");
    p.SetPropByIndex(Product.ID, new IDVariant(id));
    p.LoadFromDB();
    return p;
  }

  /**
   * The name of the product of the key id in the database file db, read by JDBC; null when there
   * is no such row.
   */
  public static String name(Path db, int id) throws Exception
  {
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
        PreparedStatement ps = c.prepareStatement("select NAME from PRODUCTS where ID=?")) {
      ps.setInt(1, id);
      ResultSet rs = ps.executeQuery();
      // Only the first row is read; the result set closes with its statement.
      return rs.next() ? rs.getString(1) : null;
    }
  }
}
