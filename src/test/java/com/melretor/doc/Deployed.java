package com.melretor.doc;

import com.melretor.example.ExampleDB;
import com.melretor.example.Product;
import com.melretor.is.WebEntryPoint;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.servlet.ServletContext;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The example application laid out as it is deployed: compiled classes under
 * &lt;root&gt;/WEB-INF/classes, where IDDocument.GetDNA names a document class by its type name
 * alone (from any other folder it writes the folder as a library path).
 */
class Deployed
{
  /**
   * A new web root with the files of example/webapp/WEB-INF (web.xml, example.sql ...) and, under
   * WEB-INF/classes, the compiled classes whose paths start with prefix ("" for all).
   */
  static Path webRoot(String prefix) throws Exception
  {
    Path root = Files.createTempDirectory("doc12web");
    Path inf = Files.createDirectories(root.resolve("WEB-INF"));
    try (Stream<Path> s = Files.list(Paths.get("example/webapp/WEB-INF"))) {
      for (Path p : (Iterable<Path>)s::iterator)
        if (Files.isRegularFile(p))
          Files.copy(p, inf.resolve(p.getFileName()));
    }
    Path src = Paths.get(Product.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    try (Stream<Path> s = Files.walk(src)) {
      for (Path p : (Iterable<Path>)s::iterator)
      {
        String rel = src.relativize(p).toString().replace('\\', '/');
        if (Files.isRegularFile(p) && rel.startsWith(prefix))
          Files.copy(p, Files.createDirectories(inf.resolve("classes").resolve(rel).getParent()).resolve(p.getFileName()));
      }
    }
    return root;
  }

  /**
   * Loads the example's classes from root/WEB-INF/classes (child first), the runtime from the
   * test's class path.
   */
  static ClassLoader loader(Path root) throws Exception
  {
    URL[] urls = {root.resolve("WEB-INF/classes").toUri().toURL()};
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
   * The example application as a client-side instance: its classes loaded from
   * root/WEB-INF/classes, its database root/example.db made from the example's script and open.
   */
  static WebEntryPoint app(Path root) throws Exception
  {
    String db = root.resolve("example.db").toString();
    System.setProperty("example.db", db);
    WebEntryPoint w = (WebEntryPoint)loader(root).loadClass("com.melretor.example.MyWebEntryPoint")
        .getConstructor(ServletContext.class).newInstance((Object)null);
    ExampleDB edb = new ExampleDB(w, db);
    edb.CreateIfNew(root.resolve("WEB-INF/example.sql").toString());
    edb.CloseConnection(false);
    w.OpenConnection(w.GetDBObjByName("ExampleDB").DBO());
    return w;
  }

  /**
   * Serves root as the web application /example on 127.0.0.1 (a free port), its classes loaded
   * from WEB-INF/classes first, with the database root/example.db.
   */
  static Server serve(Path root) throws Exception
  {
    System.setProperty("example.db", root.resolve("example.db").toString());
    Server server = new Server();
    ServerConnector c = new ServerConnector(server);
    c.setHost("127.0.0.1");
    server.addConnector(c);
    WebAppContext ctx = new WebAppContext();
    ctx.setContextPath("/example");
    ctx.setResourceBase(root.toString());
    server.setHandler(ctx);
    server.start();
    return server;
  }

  static String url(Server server)
  {
    return "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/example/";
  }
}
