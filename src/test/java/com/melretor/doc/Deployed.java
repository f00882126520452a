package com.melretor.doc;

import com.melretor.example.ExampleDB;
import com.melretor.example.ExampleServer;
import com.melretor.is.WebEntryPoint;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The example application as it is deployed: the build compiles its classes into
 * example/webapp/WEB-INF/classes, where IDDocument.GetDNA names a document class by its type name
 * alone (from any other folder it writes the folder as a library path).
 */
class Deployed
{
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
        if (!name.startsWith("com.melretor.example."))
          return super.loadClass(name, resolve);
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
    System.setProperty("example.db", db);
    WebEntryPoint w = (WebEntryPoint)loader().loadClass("com.melretor.example.MyWebEntryPoint")
        .getConstructor(ServletContext.class).newInstance((Object)null);
    ExampleDB edb = new ExampleDB(w, db);
    edb.CreateIfNew(WEBAPP.resolve("WEB-INF/example.sql").toString());
    edb.CloseConnection(false);
    w.OpenConnection(w.GetDBObjByName("ExampleDB").DBO());
    return w;
  }

  /**
   * The web start (ExampleServer on example/webapp) on 127.0.0.1, a free port, with the database
   * dir/example.db.
   */
  static Server serve(Path dir) throws Exception
  {
    System.setProperty("example.db", dir.resolve("example.db").toString());
    return ExampleServer.Start(0, WEBAPP.toString());
  }

  static String url(Server server)
  {
    return "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/example/";
  }
}
