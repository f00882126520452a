package com.melretor.is.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Report book, tree, tab view, button bar, menu, timer, status bar and graph of the example
 * application, reached over HTTP.
 */
class ViewsTest extends WebAppBase
{
  static String attr(String xml, String re)
  {
    Matcher m = Pattern.compile(re).matcher(xml);
    assertTrue(m.find(), xml);
    // Fails the test when nothing matches; otherwise returns group 1 of the first match.
    return m.group(1);
  }

  // With 40 products the book has two pages, portrait, in black text with the prices (their
  // right alignment needs the widths of a font found in com.melretor.idre.VisAttrList.FontDirs).
  @Test
  void reportIsShownAndPrintedToPdf() throws Exception
  {
    open();
    String db = "jdbc:sqlite:" + System.getProperty("example.db");
    try (Connection c = DriverManager.getConnection(db);
        PreparedStatement ps = c.prepareStatement("insert into PRODUCTS (NAME, PRICE) values (?, ?)")) {
      // Keys 4 to 40 join the three example rows to make 40 products; price i + 0.25 gives Item40
      // its 40.25.
      for (int i = 4; i <= 40; i++) {
        ps.setString(1, "Item" + i);
        ps.setDouble(2, i + 0.25);
        ps.executeUpdate();
      }
    }
    // The class shares one server and database, so finally removes the added rows for the other
    // tests.
    try {
      String x = cmd(1);
      // the new form in full, with its book
      assertTrue(Pattern.compile("<frm [^>]*id=\"frm:2\"[^>]*><book [^>]*id=\"book:1:2\" [^>]*pag=\"1\"").matcher(x).find(), x);
      assertTrue(x.contains("txt=\"Hammer\"") && x.contains("txt=\"Wrench\""), x);
      String page = get("?WCI=IWApp&WCE=");
      assertTrue(page.contains("class=bookpage") && page.contains("value=\"Screwdriver\""), page);
      // Page 2 holds the last row, Item40.
      x = rd3("<ev type=\"booktb\" obn=\"book:1:2\" par1=\"next\"/>");
      assertTrue(x.contains("pag=\"2\"") && x.contains("txt=\"Item40\""), x);
      x = rd3("<ev type=\"booktb\" obn=\"book:1:2\" par1=\"print\"/>");
      // the browser gets the file from temp/ (served by the default servlet, the session goes on)
      HttpResponse<byte[]> pdf = http.send(HttpRequest.newBuilder(URI.create(base + attr(x, "<redirect [^>]*url=\"(temp/PDF[0-9]+\\.pdf)\""))).build(),
          HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(200, pdf.statusCode());
      PdfReader r = new PdfReader(pdf.body());
      assertEquals(2, r.getNumberOfPages());
      // 595.28 by 841.89 points is A4, portrait, not rotated.
      assertEquals("Rectangle: 595.28x841.89 (rot: 0 degrees)", r.getPageSizeWithRotation(1).toString());
      String content = new String(r.getPageContent(1), StandardCharsets.ISO_8859_1);
      // "0.00 0.00 0.00 rg" sets a black fill before the text block BT.
      assertTrue(content.contains("(Hammer)Tj") && content.contains("(12.5)Tj") && content.contains("0.00 0.00 0.00 rg\nBT"), content);
      content = new String(r.getPageContent(2), StandardCharsets.ISO_8859_1);
      assertTrue(content.contains("(Item40)Tj") && content.contains("(40.25)Tj"), content);
      r.close();
      // The book page is still served after the download.
      assertTrue(get("?WCI=IWApp&WCE=").contains("class=bookpage"));
      // Tools, then the report again, by voice (words as the client's speech recognition sends them)
      cmd(2);
      // The words are Italian, as the client's speech recognition sends them; the answer opens
      // frm:2 and gives the spoken reply in rsp.
      x = rd3("<ev type=\"voice\" par1=\"txt\" par2=\"apri il report\"/>");
      assertTrue(x.contains("act=\"frm:2\"") && x.contains("rsp=\"Comando Report eseguito\""), x);
    } finally {
      try (Connection c = DriverManager.getConnection(db);
          PreparedStatement ps = c.prepareStatement("delete from PRODUCTS where ID > ?")) {
        // Keys 1 to 3, the example rows, are kept.
        ps.setInt(1, 3);
        ps.executeUpdate();
      }
    }
  }

  @Test
  void treeTabsButtonsTimerAndStatusBar() throws Exception
  {
    open();
    String x = cmd(2);
    // tree: the root node, expanded to the rows, and a row clicked
    assertTrue(x.contains("<trn cap=\"Products\" id=\"trn:N000011:2:3\""), x);
    x = rd3("<ev type=\"trexp\" obn=\"trn:N000011:2:3\"/>");
    assertTrue(x.contains("cap=\"Hammer\"") && x.contains("cap=\"Wrench\""), x);
    x = rd3("<ev type=\"trclk\" obn=\"trn:N000022:2:3\"/>");
    assertTrue(x.contains("<alert id=\"wep\" msg=\"Node 2\""), x);
    // tab view: the second page
    x = rd3("<ev type=\"tabsel\" obn=\"tbv:1:3\" par1=\"tab:3:3\"/>");
    // sel="2" marks the second tab as selected.
    assertTrue(x.contains("msg=\"Tab Stock\"") && x.contains("sel=\"2\""), x);
    // button bar: a form post with its command
    String page = send("POST", "", "WCI=IWApp&WCE=&M9=1", "application/x-www-form-urlencoded").body();
    assertTrue(page.contains("alert(\"Button Chart.js\")") || page.contains("alert('Button Chart.js')"), page);
    // timer and status bar indicator
    x = rd3("<ev type=\"tmr\" par1=\"1\"/>");
    assertTrue(x.contains("Ticks: 1"), x);
  }

  @Test
  void graphAsJFreeChartImageAndAsChartJsScript() throws Exception
  {
    open();
    String x = cmd(2);
    // The file path is relative to example/webapp, seen from the test run's working directory.
    File png = new File("example/webapp", attr(x, "fil=\"(temp/GRA[0-9]+\\.png)\""));
    byte[] b = Files.readAllBytes(png.toPath());
    // A PNG file starts with byte 0x89 and then "PNG", so bytes 1 to 3 are compared.
    assertEquals("PNG", new String(b, 1, 3, StandardCharsets.ISO_8859_1));
    // The tooltip of Screwdriver's stock, HTML-escaped inside the XML.
    assertTrue(x.contains("title=&quot;(Stock, Screwdriver) = 25&quot;"), x);
    send("POST", "", "WCI=IWApp&WCE=&M9=1", "application/x-www-form-urlencoded");
    // An empty RD3 request picks up the graph changed by the button post.
    x = rd3("");
    assertTrue(x.contains("lib=\"6\"") && x.contains("&quot;labels&quot;: [&quot;Hammer&quot;,&quot;Screwdriver&quot;,&quot;Wrench&quot;]"), x);
  }
}
