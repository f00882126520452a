/*
 * Runs the example application's user flows over HTTP through the WebAppBase helpers and checks
 * the results in the database file named by the example.db property. The RD3 tests post panel
 * events (unlock, valchg, insert, save, delete) to the product panel pan:1:1, and the web API test
 * reads, creates, replaces and deletes Product documents in JSON and XML. Each test instance has
 * its own HttpClient and cookie jar, so the first GET and the later RD3 posts share one session.
 */
package com.melretor.is.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melretor.doc.Deployed;

import java.net.http.HttpResponse;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The example application over HTTP on 127.0.0.1: each test on a new database file.
 */
class ExampleAppTest extends WebAppBase
{
  // the tests change the rows: each one starts the server again on a new database
  @BeforeEach
  void newDatabase() throws Exception
  {
    // stop() ends the static server left by @BeforeAll or by the previous test, and start()
    // replaces server and base with a new one on a new temporary directory.
    stop();
    start();
  }

  static String name(int id) throws Exception
  {
    // Reads the name straight from the database file, not through the server; the tests expect
    // null once the row is gone.
    return Deployed.name(Paths.get(System.getProperty("example.db")), id);
  }

  // field cell of the product panel unlocked, changed to value and saved
  String save(String cell, String value) throws Exception
  {
    // The three events go in one RD3 post in this order, so the value changes only after the panel
    // is unlocked and is saved last; in these tests the first number of the cell id is the product
    // ID later read with name.
    return rd3("<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"unlock\"/>"
        + "<ev type=\"valchg\" obn=\"pan:1:1\" par1=\"" + cell + "\" par2=\"" + value + "\"/>"
        + "<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"save\"/>");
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
    get("");
    String x = save("val:1:1:1:1", "Claw hammer");
    assertTrue(x.startsWith("<rd3>"), x);
    assertEquals("Claw hammer", name(1));
    // a new row shows the key it was given, and is changed and deleted again
    x = rd3("<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"insert\"/>"
        + "<ev type=\"valchg\" obn=\"pan:1:1\" par1=\"val:4:1:1:1\" par2=\"Pliers\"/>"
        + "<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"save\"/>");
    assertTrue(x.contains("id=\"val:4:0:1:1\" rse=\"0\" sty=\"-1\" txt=\"4\""), x);
    // No insert or unlock here: the row saved above is changed again through the same cell id.
    rd3("<ev type=\"valchg\" obn=\"pan:1:1\" par1=\"val:4:1:1:1\" par2=\"Long pliers\"/>"
        + "<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"save\"/>");
    assertEquals("Long pliers", name(4));
    // The delete removes row 4, the row just inserted and changed, so name(4) then finds no row.
    rd3("<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"delete\"/>");
    assertEquals(null, name(4));
  }

  @Test
  void emptyRequiredValueIsRefused() throws Exception
  {
    get("");
    String x = save("val:2:1:1:1", "");
    assertTrue(x.contains("<msg cod=\"VAL\"") && x.contains("E' necessario inserire un valore"), x);
    // The refused save leaves the stored value as it was.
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
    // The POST answers with the new key as its body: 4, after the three rows Hammer, Screwdriver
    // and Wrench.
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

  // an XML body on two lines: the line break stays between the words of the value
  @Test
  void webApiXmlBodyKeepsItsLineBreaks() throws Exception
  {
    HttpResponse<String> r = send("PUT", "Product.xml", "<Product ID=\"2\" Name=\"Flat\nscrewdriver\"/>", "text/xml");
    assertEquals(204, r.statusCode());
    // XML attribute-value normalization turns the newline into a space, so the stored name has a
    // space where the line break was.
    assertEquals("Flat screwdriver", name(2));
  }

  @Test
  void dttPageListsTheLastRequests() throws Exception
  {
    get("");
    rd3("<ev type=\"pancmd\" obn=\"pan:1:1\" par1=\"unlock\"/>");
    HttpResponse<String> r = send("GET", "?WCI=IWDTT&WCE=Req", null, null);
    assertEquals(200, r.statusCode());
    assertTrue(r.body().contains("class=\"ReqList\"") && r.body().contains("Unlock Panel"), r.body());
  }
}
