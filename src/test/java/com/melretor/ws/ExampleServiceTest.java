package com.melretor.ws;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.IDCachedRowSet;
import com.melretor.IDVariant;
import com.melretor.doc.DOMDObj;
import com.melretor.doc.Deployed;
import com.melretor.doc.IDDocument;
import com.melretor.example.ExampleServer;
import com.melretor.example.Product;
import com.melretor.example.ProductNote;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SOAP service of the example application (ExampleService, hosted by Axis in the web start on
 * 127.0.0.1) called through its client IDWebService. The web root is a copy of example/webapp
 * with its own database.
 */
class ExampleServiceTest {

	@TempDir
	static Path WebRoot;
	static Server Jetty;
	static String Url;
	static String OldDb;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(WebRoot.resolve("WEB-INF"));
		for (File f : new File("example/webapp/WEB-INF").listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), WebRoot.resolve("WEB-INF").resolve(f.getName()));
		OldDb = System.setProperty("example.db", WebRoot.resolve("example.db").toString());
		Jetty = ExampleServer.Start(0, WebRoot.toString());
		Url = Deployed.url(Jetty) + "services/Example";
	}

	@AfterAll
	static void stop() throws Exception {
		Jetty.stop();
		if (OldDb == null)
			System.clearProperty("example.db");
		else
			System.setProperty("example.db", OldDb);
	}

	static IDWebService Service() {
		IDWebService ws = new IDWebService();
		ws.Url = Url;
		ws.NameSpace = "http://Example/";
		return ws;
	}

	@Test
	void doExecuteRunsADocumentMethodOnTheServiceAndReturnsResultAndDocument() {
		IDWebService ws = Service();
		IDVariant xml = new IDVariant();
		assertNull(ws.ID_DOExecute("<Product ID=\"2\"/>", "LoadFromDB", "Product", new Object[0], true, xml));
		assertTrue(xml.stringValue().contains("Name=\"Screwdriver\""), xml.stringValue());

		// a new product: the service saves it and returns it with the ID the database gave it
		String doc = "<Product Name=\"Pliers\" Price=\"7.5\" Stock=\"3\" do_inserted=\"true\"/>";
		assertEquals(Boolean.TRUE, ws.ID_DOExecute(doc, "SaveToDB", "Product", new Object[0], true, xml));
		assertTrue(xml.stringValue().contains("ID=\"4\"") && xml.stringValue().contains("do_inserted=\"false\""), xml.stringValue());
	}

	@Test
	void sendFileAndIdSendFileMoveAFileToTheServiceAndBack(@TempDir Path dir) throws Exception {
		Path f = Files.writeString(dir.resolve("note.txt"), "hello service");
		IDWebService ws = Service();
		String remote = ws.SendFile(new IDVariant(f.toString())).stringValue();
		assertEquals(WebRoot.toFile().getCanonicalFile(), new File(remote).getParentFile().getCanonicalFile());
		assertTrue(remote.endsWith(".txt"), remote);
		assertEquals("hello service", new String(ws.ID_SendFile(remote)));
		// the application sends only files of its own folder
		assertEquals(0, ws.ID_SendFile(f.toString()).length);
	}

	/** The client application: its products run on the service. */
	public static class ClientApp extends com.melretor.svc.WebEntryPoint {
		public IDDocument CreateDocument(String ClassName, ArrayList compAlreadyNotified) {
			IDDocument d = ClassName.equals("Product") ? new RemoteProduct() : new RemoteNote();
			d.SetMainFrm(this, null);
			return d;
		}
	}

	/** The metadata of an example class with the remote type "Example.<class>". */
	static DOMDObj RemoteMD(Class<?> c) {
		try {
			Method m = c.getDeclaredMethod("InitMD");
			m.setAccessible(true);
			DOMDObj md = (DOMDObj)m.invoke(null);
			md.RemoteType = "Example." + c.getSimpleName();
			return md;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Product with the remote type "Example.Product": service Example, class Product. */
	public static class RemoteProduct extends Product {
		static DOMDObj RMD = RemoteMD(Product.class);

		public DOMDObj GetMD() {
			return RMD;
		}
	}

	/** ProductNote with the remote type "Example.ProductNote" and its locking service. */
	public static class RemoteNote extends ProductNote {
		static DOMDObj RMD = RemoteMD(ProductNote.class);

		public DOMDObj GetMD() {
			return RMD;
		}
	}

	/** Product 1 of the client application, with its notes loaded through the service. */
	static Product LoadedProduct() throws Exception {
		ClientApp app = new ClientApp();
		app.SetWebServiceURL("Example", Url);
		Product d = (Product)app.CreateDocument("Product");
		d.SetPropByIndex(Product.ID, new IDVariant(1));
		d.LoadCollectionFromDB(1, 1);
		return d;
	}

	@Test
	void remoteDocumentLoadsItsCollectionThroughTheService() throws Exception {
		Product d = LoadedProduct();
		assertTrue(d.Notes.Loaded());
		assertEquals(1, d.Notes.Count());
		IDDocument n = (IDDocument)d.Notes.GetCollection().getFirst();
		assertEquals("Steel head", n.GetPropByIndex(ProductNote.TEXT).stringValue());
	}

	@Test
	void remoteSmartLookupWithoutFixedPropertiesFindsTheProduct() throws Exception {
		ClientApp app = new ClientApp();
		app.SetWebServiceURL("Example", Url);
		Product d = (Product)app.CreateDocument("Product");
		d.set_Name(new IDVariant("Wrench"));
		IDCachedRowSet rs = new IDCachedRowSet();
		assertEquals(0, d.GetLKE(rs, new IDVariant(), null, null));
		assertEquals(1, rs.RecordCount());
	}

	@Test
	void remoteNoteIsLockedAndReleasedByTheServicesDocHelper() throws Exception {
		IDDocument n = (IDDocument)LoadedProduct().Notes.GetCollection().getFirst();
		assertTrue(n.GetLock(0));
		assertTrue(n.ReleaseLock(0));
	}
}
