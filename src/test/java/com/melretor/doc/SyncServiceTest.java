/*
 * Runs a client database against the example served by Jetty and checks that one SyncToServer call
 * carries changes both ways. A product edited on the server through an XML PUT reaches the client,
 * and a product renamed on the client reaches the server. A first sync runs before any edit, and
 * the finally block stops the server even when an assertion fails.
 */
package com.melretor.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melretor.IDVariant;
import com.melretor.is.WebEntryPoint;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * A client instance of the example application synchronises its database with the example
 * application served by Jetty (WCI=SYNC), both ways.
 */
class SyncServiceTest
{
  @Test
  void changesTravelBothWays() throws Exception
  {
    Path cli = Files.createTempDirectory("synccli");
    WebEntryPoint w = Deployed.app(cli);
    Path srv = Files.createTempDirectory("syncsrv");
    Server server = Deployed.serve(srv);
    try {
      w.SyncObject.ServerURL = Deployed.url(server);
      assertTrue(w.SyncObject.SyncToServer(false));

      // on the server, a WebApi call changes product 2; on the client, product 3 is renamed
      HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Deployed.url(server) + "Product.xml"))
          .header("Content-Type", "text/xml")
          .PUT(HttpRequest.BodyPublishers.ofString("<Product ID=\"2\" Name=\"Flat screwdriver\" Price=\"4.2\" Stock=\"25\"/>")).build(),
          HttpResponse.BodyHandlers.ofString());
      // A successful PUT answers 204 with no content; the body is shown if the status differs.
      assertEquals(204, r.statusCode(), r.body());
      IDDocument p = w.CreateDocument("Product");
      // Property 1 takes the key, 3, and property 2 the new name that is checked on the server's
      // database below.
      p.SetPropByIndex(1, new IDVariant(3));
      p.LoadFromDB();
      p.SetPropByIndex(2, new IDVariant("Pipe wrench"));
      assertTrue(p.SaveToDB());

      assertTrue(w.SyncObject.SyncToServer(false));
      // Both databases are read straight from their example.db files, not through the application.
      assertEquals("Pipe wrench", Deployed.name(srv.resolve("example.db"), 3));
      assertEquals("Flat screwdriver", Deployed.name(cli.resolve("example.db"), 2));
    } finally {
      server.stop();
    }
  }
}
