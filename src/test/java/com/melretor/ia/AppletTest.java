package com.melretor.ia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.melretor.IDCachedRowSet;
import com.melretor.IDRemoteConnection;
import com.melretor.IDVariant;
import com.melretor.doc.Deployed;
import com.melretor.example.AppletApp;
import com.melretor.example.AppletForm;
import com.melretor.example.AppletHost;
import com.melretor.IwdsRequest;
import com.melretor.IwdsResponse;
import com.melretor.idre.CIDREObj;
import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The applet client of the example (AppletApp in AppletHost) against the example server on
 * 127.0.0.1: data through the IWDS servlet. Needs a display (CI: xvfb-run).
 */
class AppletTest
{
  static Server server;
  static Path db;
  static AppletHost host;
  static AppletApp app;
  static AppletForm form;

  @BeforeAll
  static void start() throws Exception
  {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    Path dir = Files.createTempDirectory("applet");
    db = dir.resolve("example.db");
    server = Deployed.serve(dir);
    String base = Deployed.url(server);
    // the first page creates the database
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base)).build(), HttpResponse.BodyHandlers.discarding());
    Map<String, String> p = new HashMap<>();
    p.put("IwdsUrl", base + "iwds");
    p.put("Report", new File("example/webapp/reports/products.xml").getAbsolutePath());
    edt(() -> host = new AppletHost(new AppletApp(), new URL(base), p));
    app = (AppletApp)host.App;
    form = (AppletForm)app.GetFormByIndex(AppletForm.FORM_IDX);
  }

  @AfterAll
  static void stop() throws Exception
  {
    if (host != null)
      edt(() -> host.dispose());
    if (server != null)
      server.stop();
  }

  interface Job { void run() throws Exception; }

  static void edt(Job j) throws Exception
  {
    Exception[] e = new Exception[1];
    SwingUtilities.invokeAndWait(() -> { try { j.run(); } catch (Exception x) { e[0] = x; } });
    if (e[0] != null)
      throw e[0];
  }

  @Test
  void appletShowsItsForm() throws Exception
  {
    assertTrue(form.isShowing());
    assertEquals("Products", form.getTitle());
    assertSame(form, app.desktop.getAllFrames()[0]);
  }

  @Test
  void panelListsTheRowsFetchedThroughIwds() throws Exception
  {
    IDPanel p = form.Products;
    assertEquals(2, p.Status());
    assertEquals(3, p.Queries[0].RecordCount());
    assertEquals("Hammer", p.Fields[AppletForm.FLD_NAME].Values[0].Text);
  }

  /** The gzip-compressed serialized form of an IWDS request or response. */
  static byte[] iwds(Object o) throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(b))) {
      out.writeObject(o);
    }
    return b.toByteArray();
  }

  // A response that carries a class outside the IWDS protocol (a Point in the out parameters)
  // is not read: the client returns no responses and keeps the error.
  @Test
  void responseWithAClassOutsideTheProtocolIsRefused() throws Exception
  {
    IwdsResponse res = new IwdsResponse();
    res.OutPar = new LinkedList(List.of(new Point(1, 2)));
    byte[] body = iwds(new IwdsResponse[] {res});
    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    s.createContext("/", ex -> {
      ex.getRequestBody().readAllBytes();
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    s.start();
    try {
      IDRemoteConnection c = new IDRemoteConnection("", "http://127.0.0.1:" + s.getAddress().getPort() + "/", "", "");
      assertNull(c.DoCommands(new IwdsRequest[] {new IwdsRequest()}));
      assertTrue(c.LastError instanceof InvalidClassException, String.valueOf(c.LastError));
    } finally {
      s.stop(0);
    }
  }

  // A request that carries a class outside the IWDS protocol (a Point in the parameter list) is
  // refused before its query runs.
  @Test
  void requestWithAClassOutsideTheProtocolIsRefused() throws Exception
  {
    IwdsRequest req = new IwdsRequest();
    req.Type = IwdsRequest.RS_QUERY;
    req.SQLQuery = "select * from PRODUCTS";
    req.Parameters = new LinkedList(List.of(new Point(1, 2)));
    HttpResponse<Void> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Deployed.url(server) + "iwds"))
        .POST(HttpRequest.BodyPublishers.ofByteArray(iwds(new IwdsRequest[] {req}))).build(), HttpResponse.BodyHandlers.discarding());
    assertEquals(500, r.statusCode());
  }

  // The unlicensed IMDB state (no key is set) is "DEMO EXPIRED": once painted, the panel has no
  // rights left; the panel's save call (UpdateRS) is tried on its rowset directly.
  @Test
  void editedValueIsSavedToTheDatabase() throws Exception
  {
    edt(() -> {
      IDCachedRowSet rs = form.Products.MasterRS();
      rs.absolute(2);
      rs.updateString(2, "Flat screwdriver");
      rs.updateRow();
      app.ExampleDB.UpdateRS("PRODUCTS", rs);
    });
    assertEquals(null, app.ExampleDB.LastError);
    assertEquals("Flat screwdriver", Deployed.name(db, 2));
  }

  @Test
  void paintedPanelOfAnUnlicensedApplicationIsReadOnly() throws Exception
  {
    edt(() -> form.Products.paintImmediately(form.Products.getVisibleRect()));
    assertEquals(1, app.IMDB.Version() >> 16);
    assertFalse(form.Products.CanUpdate());
  }

  @Test
  void queryByExampleFiltersTheRows() throws Exception
  {
    IDPanel p = form.Products;
    edt(() -> {
      p.EnterQBE();
      p.set_QBEFilter(AppletForm.FLD_NAME, "Wr");
      p.FindData(false, false);
    });
    assertEquals(1, p.Queries[0].RecordCount());
    assertEquals("Wrench", p.Fields[AppletForm.FLD_NAME].Values[0].Text);
    edt(() -> {
      p.EnterQBE();
      p.set_QBEFilter(AppletForm.FLD_NAME, "");
      p.FindData(false, false);
    });
  }

  @Test
  void treeShowsTheProductsWithTheirIcon() throws Exception
  {
    ATree t = form.Tree;
    edt(() -> t.TheTree.expandRow(0));
    ATreeNode root = (ATreeNode)t.RootNode.getChildAt(0);
    assertEquals(3, root.getChildCount());
    ATreeNode n = (ATreeNode)root.getChildAt(0);
    assertEquals("Hammer", n.toString());
    assertEquals(16, n.ObjImage.getIconWidth());
    JLabel c = (JLabel)t.TheTree.getCellRenderer().getTreeCellRendererComponent(t.TheTree, n, false, false, true, 1, false);
    assertSame(n.ObjImage, c.getIcon());
  }

  // A failed search on the SQLite database shows the error dialog with the search effect.
  @Test
  void databaseErrorIsShownToTheUser() throws Exception
  {
    SwingUtilities.invokeLater(() -> form.Products.FireDBError(app.ExampleDB, com.melretor.is.Glb.DBT_SQLITE, 1, new Exception("refused")));
    JDialog d = null;
    for (int i = 0; i < 100 && d == null; i++, Thread.sleep(50))
      for (Window w : Window.getWindows())
        if (w.isShowing() && w instanceof JDialog && "Segnalazione di Errore".equals(((JDialog)w).getTitle()))
          d = (JDialog)w;
    assertTrue(d != null);
    assertEquals("ERRORE IMPREVISTO!", app.ErrObj.ErrorHeader);
    assertEquals("Non posso cercare i dati nel database.", app.ErrObj.ErrorEffects);
    d.dispose();
  }

  @Test
  void formTimerTicks() throws Exception
  {
    long end = System.currentTimeMillis() + 5000;
    while (form.Ticks == 0 && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertTrue(form.Ticks > 0);
  }

  // The "Print" command loads reports/products.xml and formats its first page into the preview
  // window: one line per product row fetched through IWDS.
  @Test
  void printCommandPreviewsTheReport() throws Exception
  {
    edt(() -> app.CmdObj.CmdClick(AppletApp.CMD_PRINT));
    CIDREObj b = ((WebEntryPoint)app).book;
    assertTrue(b.ParentA.Preview.isVisible());
    assertEquals(1, b.GetPageNumber());
    assertEquals(1, b.GetTotalPagesNumber());
    assertEquals(3, b.GetReportTotalRecords(b.GetRTCID("6F1C2A10-0B1D-4C55-9E61-000000000004")));
    // at another zoom the preview lays its lines out again, in the fonts of the applet's style:
    // a portrait page whose lines are drawn in dark text
    BufferedImage im = new BufferedImage(800, 1200, BufferedImage.TYPE_INT_RGB);
    edt(() -> {
      b.SetZoom(75);
      b.ParentA.paint(im.getGraphics());
    });
    assertTrue(b.ParentA.getPreferredSize().width < b.ParentA.getPreferredSize().height);
    int dark = 0;
    for (int y = 20; y < 100; y++)
      for (int x = 20; x < 600; x++)
        if ((im.getRGB(x, y) & 0x808080) == 0)
          dark++;
    assertTrue(dark > 100, "dark pixels: " + dark);
  }

  // A lookup of the panel's kind: the name of product 1
  static PLookupValue lookup(IDRemoteConnection db)
  {
    PLookupValue v = new PLookupValue();
    v.DB = db;
    v.SQL = "select NAME from PRODUCTS where ID=?";
    v.ParamList.add(new IDVariant(1));
    return v;
  }

  // a connection to an IWDS service that is not running
  static IDRemoteConnection down() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0)) {
      return new IDRemoteConnection("", "http://127.0.0.1:" + s.getLocalPort() + "/example/iwds", "", "");
    }
  }

  // queued together, so that the retriever takes them in one batch; it is stopped once all are
  // answered (or after 10 s)
  static AsyncDataRetriever retrieve(PLookupValue... v) throws Exception
  {
    AsyncDataRetriever r = new AsyncDataRetriever("test");
    r.InQueue.addAll(java.util.Arrays.asList(v));
    r.start();
    for (int i = 0; i < 500 && r.OutQueue.size() < v.length; i++)
      Thread.sleep(20);
    r.interrupt();
    return r;
  }

  // Lookups queued at the same time on two connections: each runs on its own connection.
  @Test
  void lookupsOnTwoConnectionsRunEachOnItsOwn() throws Exception
  {
    PLookupValue v = lookup(app.ExampleDB);
    retrieve(lookup(down()), v);
    assertTrue(v.OutRS != null && v.OutRS.next());
    assertEquals("Hammer", v.OutRS.Get(1).stringValue());
  }

  // A lookup whose server does not answer is answered with no result set.
  @Test
  void failedLookupIsAnswered() throws Exception
  {
    PLookupValue v = lookup(down());
    AsyncDataRetriever r = retrieve(v);
    assertEquals(1, r.OutQueue.size());
    assertSame(v, r.OutQueue.get(0));
    assertNull(v.OutRS);
  }

  // The retriever ends when it is interrupted, as the applet's destroy does.
  @Test
  void lookupRetrieverEndsOnInterrupt() throws Exception
  {
    AsyncDataRetriever r = new AsyncDataRetriever("test");
    r.start();
    Thread.sleep(50);
    r.interrupt();
    r.join(2000);
    assertFalse(r.isAlive());
  }

  // A graph whose result set was closed queries again with its parameter, unchanged since.
  @Test
  void graphQueriesAgainWithItsParameterOnceItsResultSetIsClosed() throws Exception
  {
    AGraph g = new AGraph(form);
    g.SetNumCol(1);
    edt(() -> {
      app.IMDB.set_Value(1, 1, 0, new IDVariant(1));
      g.SetQuery(new StringBuffer("select NAME from PRODUCTS where ID=~~PRODTREE.ID~~"), app.ExampleDB, app);
      g.UpdateGraph(app);
      g.QueryObj.RS.Close();
      g.UpdateGraph(app);
    });
    assertTrue(g.QueryObj.RS.IsOpen());
    assertEquals(1, g.QueryObj.RS.RecordCount());
    assertEquals("Hammer", g.QueryObj.RS.Get(1).stringValue());
  }

  // A command set up with no children, as a leaf is, is refreshed like the others.
  @Test
  void commandWithNoChildrenIsRefreshed()
  {
    ACommand c = new ACommand();
    c.SetNumCommands(0);
    c.UpdateCommand(AppletForm.FORM_IDX);
    assertEquals(-1, c.MaxCommands());
  }

  // The context menu lists the popup commands and leaves them in the menu bar.
  @Test
  void popupMenuLeavesTheCommandInTheMenuBar() throws Exception
  {
    ACommand c = app.CmdObj.CmdLin[AppletApp.CMD_PRODUCTS];
    edt(() -> {
      c.Popup = true;
      app.CmdObj.ShowPopupMenu(form, 10, 10);
      c.Popup = false;
      MenuSelectionManager.defaultManager().clearSelectedPath();
    });
    assertSame(app.CmdObj.CmdSets[1].menu.getPopupMenu(), c.menuItem.getParent());
  }

  // Text that is no number is not taken: the price keeps its value, as it keeps its text.
  @Test
  void priceKeepsItsValueOnTextThatIsNoNumber() throws Exception
  {
    PValue v = form.Products.Fields[AppletForm.FLD_PRICE].Values[0];
    IDVariant old = v.Value;
    boolean[] ok = new boolean[1];
    edt(() -> ok[0] = v.SetNewText("abc", true));
    IDVariant now = v.Value;
    edt(() -> v.SetNewText(v.Text, true));
    assertFalse(ok[0]);
    assertSame(old, now);
  }

  // A tab view whose first frame (a panel, no image) is hidden shows the tree in its one tab,
  // and the panel in a tab of its own once shown.
  @Test
  void tabViewShowsAFrameHiddenAtRealize() throws Exception
  {
    OTabView v = new OTabView(form);
    IDPanel p = new IDPanel(app, form, 1, "HIDDEN");
    ATree t = new ATree(form);
    edt(() -> {
      p.SetSize(Glb.OBJ_PAGE, 0);
      p.SetSize(Glb.OBJ_FIELD, 0);
      p.setVisible(false);
      v.SetItemCount(2);
      v.SetItem(1, new AFrame(1), 0, null, "Panel", "");
      v.SetItem(2, new AFrame(2), 0, "", "Tree", "");
      v.GetItem(1).Content = p;
      v.GetItem(2).Content = t;
      v.Realize(new JPanel(), 1, null);
    });
    assertEquals(1, v.TheTab.getTabCount());
    assertSame(t.TheTree.getParent().getParent(), v.TheTab.getComponentAt(0));
    edt(() -> p.setVisible(true));
    edt(() -> {}); // the frame's shown event comes through the event queue
    assertEquals(2, v.TheTab.getTabCount());
    assertSame(p.getParent(), v.TheTab.getComponentAt(0));
  }
}
