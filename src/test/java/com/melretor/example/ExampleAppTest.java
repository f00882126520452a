package com.melretor.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The example application over HTTP on 127.0.0.1: each test starts Jetty on a free port with a
 * new database file.
 */
class ExampleAppTest
{
  Server server;
  Path db;
  String base;
  HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  @BeforeEach
  void start() throws Exception
  {
    db = Files.createTempDirectory("example").resolve("example.db");
    System.setProperty("example.db", db.toString());
    server = ExampleServer.Start(0, new File("example/webapp").getAbsolutePath());
    base = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/example/";
  }

  @AfterEach
  void stop() throws Exception
  {
    server.stop();
  }

  HttpResponse<String> send(String method, String path, String body, String type) throws Exception
  {
    HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
    if (type != null)
      b.header("Content-Type", type);
    b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
  }

  String rd3(String events) throws Exception
  {
    String form = "WCI=RD3&WCE=" + URLEncoder.encode("<rd3>" + events + "</rd3>", StandardCharsets.UTF_8);
    return send("POST", "", form, "application/x-www-form-urlencoded").body();
  }

  String name(int id) throws Exception
  {
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
        java.sql.PreparedStatement ps = c.prepareStatement("select NAME from PRODUCTS where ID=?")) {
      ps.setInt(1, id);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
  }

  @Test
  void firstPageShowsTheFormAndTheRows() throws Exception
  {
    HttpResponse<String> r = send("GET", "", null, null);
    assertEquals(200, r.statusCode());
    assertTrue(r.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
    assertTrue(r.body().contains("<div class=FormDiv id=F1>"), r.body());
    assertTrue(r.body().contains("Hammer") && r.body().contains("Screwdriver") && r.body().contains("Wrench"), r.body());
  }

  @Test
  void rd3ChangeIsSavedToTheDatabase() throws Exception
  {
    send("GET", "", null, null);
    String x = rd3("<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"unlock\"/>"
        + "<ev type=\"valchg\" obn=\"pan:1:1\" par1=\"val:1:1:1:1\" par2=\"Claw hammer\"/>"
        + "<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"save\"/>");
    assertTrue(x.startsWith("<rd3>"), x);
    assertEquals("Claw hammer", name(1));
    // a new row shows the key it was given, and is changed and deleted again
    x = rd3("<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"insert\"/>"
        + "<ev type=\"valchg\" obn=\"pan:1:1\" par1=\"val:4:1:1:1\" par2=\"Pliers\"/>"
        + "<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"save\"/>");
    assertTrue(x.contains("id=\"val:4:0:1:1\" rse=\"0\" sty=\"-1\" txt=\"4\""), x);
    rd3("<ev type=\"valchg\" obn=\"pan:1:1\" par1=\"val:4:1:1:1\" par2=\"Long pliers\"/>"
        + "<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"save\"/>");
    assertEquals("Long pliers", name(4));
    rd3("<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"delete\"/>");
    assertEquals(null, name(4));
  }

  @Test
  void emptyRequiredValueIsRefused() throws Exception
  {
    send("GET", "", null, null);
    String x = rd3("<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"unlock\"/>"
        + "<ev type=\"valchg\" obn=\"pan:1:1\" par1=\"val:2:1:1:1\" par2=\"\"/>"
        + "<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"save\"/>");
    assertTrue(x.contains("<msg cod=\"VAL\"") && x.contains("E' necessario inserire un valore"), x);
    assertEquals("Screwdriver", name(2));
  }

  @Test
  void webApiServesTheDocument() throws Exception
  {
    HttpResponse<String> r = send("GET", "Product/1", null, null);
    assertEquals(200, r.statusCode());
    assertTrue(r.body().contains("\"Name\": \"Hammer\""), r.body());
    r = send("GET", "Product.xml/2", null, null);
    assertTrue(r.body().contains("<Product ID=\"2\" Name=\"Screwdriver\""), r.body());
    r = send("GET", "Product.json?Name=", null, null);
    assertTrue(r.body().contains("\"Wrench\""), r.body());
    r = send("POST", "Product.json", "{\"Name\":\"Pliers\",\"Price\":7.5,\"Stock\":3}", "application/json");
    assertEquals("4", r.body());
    assertEquals("Pliers", name(4));
    r = send("PUT", "Product.xml", "<Product ID=\"2\" Name=\"Flat screwdriver\" Price=\"4.2\" Stock=\"25\"/>", "text/xml");
    assertEquals(204, r.statusCode());
    assertEquals("Flat screwdriver", name(2));
    r = send("DELETE", "Product/3", null, null);
    assertEquals(204, r.statusCode());
    assertEquals(null, name(3));
    r = send("GET", "$metadata", null, null);
    assertEquals(200, r.statusCode());
    assertTrue(r.body().contains("EntityType Name=\"Product\""), r.body());
  }

  @Test
  void dttPageListsTheLastRequests() throws Exception
  {
    send("GET", "", null, null);
    rd3("<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"unlock\"/>");
    HttpResponse<String> r = send("GET", "?WCI=IWDTT&WCE=Req", null, null);
    assertEquals(200, r.statusCode());
    assertTrue(r.body().contains("class=\"ReqList\"") && r.body().contains("Unlock Panel"), r.body());
  }
}
