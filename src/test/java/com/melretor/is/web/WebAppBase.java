package com.melretor.is.web;

import com.melretor.doc.Deployed;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * The example application in Jetty on a free 127.0.0.1 port with a new database; each test uses
 * its own HTTP session (cookie jar).
 */
abstract class WebAppBase
{
  static Server server;
  static String base;
  /**
   * JUnit makes a new instance per test, so each test has its own client, cookie jar and server
   * session.
   */
  HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  @BeforeAll
  static void start() throws Exception
  {
    // A new temporary directory on every start, so a restart gets a new database.
    server = Deployed.serve(Files.createTempDirectory("web9"));
    base = Deployed.url(server);
  }

  @AfterAll
  static void stop() throws Exception
  {
    // Called by @AfterAll and by ExampleAppTest before each test.
    server.stop();
  }

  HttpResponse<String> send(String method, String path, String body, String type) throws Exception
  {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
    if (type != null)
      b.header("Content-Type", type);
    // A null body is sent as noBody, as GET and DELETE need.
    b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  String get(String path) throws Exception
  {
    return send("GET", path, null, null).body();
  }

  // the first page and the first RD3 request of the client, which gets the whole tree (and no events)
  void open() throws Exception
  {
    get("");
    rd3("");
  }

  // RD3 request with the client events
  String rd3(String events) throws Exception
  {
    // The events are wrapped in <rd3> and URL-encoded as UTF-8; an empty string sends <rd3></rd3>.
    String form = "WCI=RD3&WCE=" + URLEncoder.encode("<rd3>" + events + "</rd3>", StandardCharsets.UTF_8);
    return send("POST", "", form, "application/x-www-form-urlencoded").body();
  }

  // a command of the menu
  String cmd(int idx) throws Exception
  {
    // idx 3 sends par1="M3".
    return rd3("<ev type=\"cmd\" par1=\"M" + idx + "\"/>");
  }
}
