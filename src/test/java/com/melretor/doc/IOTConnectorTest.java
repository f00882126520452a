/*
 * Drives RemoteProduct, a document type defined here, against RestServiceStub over HTTP. The first
 * test starts the stub and the example application in Jetty, then takes the WebEntryPoint from the
 * HTTP session found by the session cookie. It registers an IOTConnector for the data endpoint and
 * follows the authorization redirects so the connector holds a token. Then it loads, saves,
 * creates, filters, looks up and deletes records, checking the stub's record map each time. The
 * second test checks that an expired token, with nothing listening on the token endpoint, makes
 * IsAuthenticated return false.
 */
package com.melretor.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;
import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;
import com.melretor.stubs.RestServiceStub;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

/**
 * A document of a remote REST service (the stand-in RestServiceStub): the example application
 * in Jetty gets the access token through the OAuth2 code flow (callback ?WCI=OAUTH), then the
 * document is read, changed, created, queried and deleted through the IOTConnector.
 */
class IOTConnectorTest
{
  /** A document of the service's object type Product__c (properties Id, Name, Price__c). */
  public static class RemoteProduct extends IDDocument
  {
    /**
     * Metadata shared by all RemoteProduct instances. The constructor reads it, so it must be set
     * from InitMD, once the endpoint is known, before any instance is made.
     */
    static DOMDObj MD;
    transient WebEntryPoint MainFrm;

    /**
     * Builds three properties at indexes 1 to 3, mapped to the remote fields Id, Name and
     * Price__c. Id is the key, Price__c is fixed numeric and the others are text, and only Name is
     * not nullable.
     */
    static DOMDObj InitMD(String endpoint)
    {
      DOMDObj md = new DOMDObj();
      md.ObjTag = "RemoteProduct";
      md.IOTCode = "Product__c";
      md.ServiceEndpoint = endpoint;
      md.SetNumColl(0);
      md.SetNumProp(3);
      String[] codes = {"Id", "Name", "Price__c"};
      for (int i = 1; i <= 3; i++)
      {
        DOMDProp p = new DOMDProp();
        p.Index = i;
        p.ObjTag = p.Name = p.UIName = p.IOTCode = codes[i - 1];
        p.DataType = i == 3 ? Glb.DT_NUM_FIXED : Glb.DT_CHAR;
        p.MaxLength = 50;
        p.PK = i == 1;
        p.Nullable = i != 2;
        md.SetProp(i, p);
      }
      return md;
    }

    public RemoteProduct(WebEntryPoint w)
    {
      // aVars gets one entry per property of MD before MDOInit.Initialize sets the document up
      // from the metadata.
      aVars = new IDVariant[MD.GetNumProp()];
      MDOInit.Initialize(this);
      MainFrm = w;
    }

    /**
     * The main frame is kept as a WebEntryPoint, and GetIMDB reads the in-memory database from it.
     */
    public void SetMainFrm(Object mainfrm, Object imdb) { MainFrm = (WebEntryPoint)mainfrm; }
    public Object GetMainFrm() { return MainFrm; }
    public Object GetIMDB() { return MainFrm.IMDB; }
    public DOMDObj GetMD() { return MD; }
    /**
     * New documents of this class share the caller's entry point.
     */
    public IDDocument CreateDocument(String ClassName) { return new RemoteProduct(MainFrm); }
    public void SetPropByIndex(int Idx, IDVariant NewValue) { ChangePropDirect(Idx, NewValue, false); }
  }

  @Test
  void documentsGoThroughTheRestServiceAfterOAuth() throws Exception
  {
    RestServiceStub rest = new RestServiceStub("client-1", "secret-1");
    // start(0) has the stub pick a free port and returns that port.
    String svc = "http://127.0.0.1:" + rest.start(0);
    // data is the stub's record map for Product__c, keyed by record ID, so writes made through the
    // connector can be checked in it directly; add returns the new record's ID.
    Map<String, Map<String, Object>> data = rest.records("Product__c");
    String hammer = rest.add("Product__c", Map.of("Name", "Hammer", "Price__c", 12.5));
    rest.add("Product__c", Map.of("Name", "Screwdriver", "Price__c", 4.2));
    // These system properties point the connector's authorization and token endpoints at the stub,
    // so they are set before Authenticate runs.
    System.setProperty("com.melretor.doc.IOTConnector.SalesforceAuthorizationEndpoint", svc + "/services/oauth2/authorize");
    System.setProperty("com.melretor.doc.IOTConnector.SalesforceTokenEndpoint", svc + "/services/oauth2/token");
    Server server = Deployed.serve(Files.createTempDirectory("doc12"));
    try {
      String app = Deployed.url(server);
      CookieManager cookies = new CookieManager();
      HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
      // The first page creates the session. The cookie value up to its first '.' is the session
      // ID, which is used to fetch the WebEntryPoint stored under $WebEntryPoint$.
      http.send(HttpRequest.newBuilder(URI.create(app)).build(), HttpResponse.BodyHandlers.ofString());
      HttpCookie session = cookies.getCookieStore().getCookies().get(0);
      WebEntryPoint w = (WebEntryPoint)((WebAppContext)server.getHandler()).getSessionHandler()
          .getSession(session.getValue().split("\\.")[0]).getAttribute("$WebEntryPoint$");

      // the application registers the connector and sends the browser to the authorization page
      IOTConnector c = new IOTConnector();
      c.ServiceType = IOTConnector.SERTYPE_SALESFORCE;
      c.ClientID = "client-1";
      c.ClientSecret = "secret-1";
      c.RedirectUri = app;
      String endpoint = svc + RestServiceStub.DATA_PATH;
      // The connector is registered for the same endpoint that goes into RemoteProduct's metadata,
      // so documents of that type go through it.
      IOTConnector.set_ServiceConnector(w, endpoint, c);
      RemoteProduct.MD = RemoteProduct.InitMD(endpoint);
      // Authenticate sets RedirectTo to the authorization page. Fetching that page gives a 302 to
      // RedirectUri, and following it lets the application's callback get the token.
      c.Authenticate();
      HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(w.RedirectTo().stringValue())).build(), HttpResponse.BodyHandlers.ofString());
      assertEquals(302, r.statusCode(), r.body());
      http.send(HttpRequest.newBuilder(URI.create(r.headers().firstValue("Location").get())).build(), HttpResponse.BodyHandlers.ofString());
      assertTrue(c.IsAuthenticated());

      RemoteProduct p = new RemoteProduct(w);
      // With the key set, LoadFromDB reads the record by ID; after Name changes, SaveToDB updates
      // that same record in the stub.
      p.SetPropByIndex(1, new IDVariant(hammer));
      p.LoadFromDB();
      assertEquals("Hammer", p.GetPropByIndex(2).stringValue());
      p.SetPropByIndex(2, new IDVariant("Claw hammer"));
      assertTrue(p.SaveToDB());
      assertEquals("Claw hammer", data.get(hammer).get("Name"));

      RemoteProduct n = new RemoteProduct(w);
      // After Init the document is new, so SaveToDB creates a record and property 1 receives the
      // ID the service assigned.
      n.Init();
      n.SetPropByIndex(2, new IDVariant("Pliers"));
      n.SetPropByIndex(3, new IDVariant(7.5));
      assertTrue(n.SaveToDB());
      assertEquals(7.5, data.get(n.GetPropByIndex(1).stringValue()).get("Price__c"));

      RemoteProduct q = new RemoteProduct(w);
      // The '>5' criterion on price keeps Claw hammer at 12.5 and Pliers at 7.5 but drops
      // Screwdriver at 4.2, giving 2.
      q.SetPropByIndex(3, new IDVariant(">5"));
      IDCollection found = new IDCollection();
      assertEquals(2, q.LoadCollectionBE(found, true));
      // a smart lookup without fixed properties finds the product by its name
      RemoteProduct l = new RemoteProduct(w);
      l.SetPropByIndex(2, new IDVariant("Screwdriver"));
      IDCachedRowSet lke = new IDCachedRowSet();
      assertEquals(0, l.GetLKE(lke, new IDVariant(), null, null));
      assertEquals(1, lke.RecordCount());

      // Deleting removes the record from the stub, and loading it again throws with the service's
      // not-found message.
      p.set_Deleted(true);
      assertTrue(p.SaveToDB());
      assertNull(data.get(hammer));
      RemoteProduct gone = new RemoteProduct(w);
      gone.SetPropByIndex(1, new IDVariant(hammer));
      assertEquals("The requested resource does not exist", assertThrows(Exception.class, gone::LoadFromDB).getMessage());
    } finally {
      server.stop();
      rest.stop();
    }
  }

  @Test
  void expiredTokenWithTheTokenServiceDownLeavesTheConnectorSignedOut() throws Exception
  {
    int port;
    // Binding and then closing a socket leaves a loopback port with nothing listening, so the
    // token request cannot connect.
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = closed.getLocalPort();
    }
    IOTConnector c = new IOTConnector();
    c.SetMainFrm(Deployed.local(Files.createTempDirectory("doc12")), null);
    c.TokenEndpoint = "http://127.0.0.1:" + port + "/services/oauth2/token";
    c.AccessToken = "token-1";
    c.RefreshToken = "refresh-1";
    // A lifetime at the epoch marks the token as expired, so a refresh is needed; with the refresh
    // failing, IsAuthenticated returns false rather than throwing.
    c.AccessTokenLifetime = new Date(0);
    assertFalse(c.IsAuthenticated());
  }
}
