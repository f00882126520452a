package com.melretor.example;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the example application in Jetty on 127.0.0.1, context path /example. The port is the
 * first argument, or the system property example.port, or 8080; the web root (with
 * WEB-INF/web.xml) is the second argument, or the property example.webapp, or example/webapp.
 * As in a servlet container, the application's own classes come from WEB-INF/classes (the build
 * compiles example/java there), loaded first by the web application's loader; the runtime and the
 * libraries come from this class path.
 */
public class ExampleServer
{
  public static Server Start(int port, String webRoot) throws Exception
  {
    Server server = new Server();
    ServerConnector c = new ServerConnector(server);
    c.setHost("127.0.0.1");
    c.setPort(port);
    server.addConnector(c);
    WebAppContext ctx = new WebAppContext();
    ctx.setContextPath("/example");
    ctx.setResourceBase(webRoot);
    server.setHandler(ctx);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    // A command-line port overrides the property. A value that is not a number fails with
    // NumberFormatException.
    int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("example.port", "8080"));
    String webRoot = args.length > 1 ? args[1] : System.getProperty("example.webapp", "example/webapp");
    Server server = Start(port, webRoot);
    // This prints the port actually bound, which matters when port 0 lets Jetty pick a free one.
    System.out.println("Example application: http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/example/");
    // Blocks until the server stops.
    server.join();
  }
}
