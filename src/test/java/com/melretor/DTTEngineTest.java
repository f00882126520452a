/*
 * Exercises DTTEngine recording one request that holds a message, a query and an exception, then
 * checks two round trips. In the first, a snapshot is written as an XML file under the
 * application's temp folder and read into a fresh engine. In the second, a session is saved into
 * three MariaDB tables and read back, both as rows and as the snapshot stored in the session row.
 * app gives each engine a bare WebEntryPoint rooted in the test's temporary folder, and describe
 * flattens a request's items into strings that can be compared. The database test starts its own
 * mariadbd on a free loopback port.
 */
package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The debug engine records a request, saves and loads a snapshot, and saves a session to its tables on MariaDB and loads it back. */
class DTTEngineTest {

	/**
	 * The temp folder is created before it is set as the temp path, so it exists when the snapshot
	 * file is written into it.
	 */
	static WebEntryPoint app(File dir) {
		WebEntryPoint w = new WebEntryPoint() {};
		w.RealPath = dir.getPath();
		new File(dir, "temp").mkdirs();
		w.set_TempPath(new File(dir, "temp").getPath());
		return w;
	}

	/**
	 * Items holds plain objects, hence the cast; each item becomes
	 * "type:msgType:name:description:value", and an item whose value is empty ends in a colon,
	 * like the exception entries below.
	 */
	static List<String> describe(DTTRequest r) {
		List<String> out = new ArrayList<>();
		for (Object o : r.Items) {
			DTTItem it = (DTTItem) o;
			out.add(it.ItemType + ":" + it.MsgType + ":" + it.ObjName + ":" + it.ObjDescription + ":" + it.ObjValue.stringValue());
		}
		return out;
	}

	@Test
	void recordsRequestAndRoundTripsSnapshot(@TempDir File dir) throws Exception {
		WebEntryPoint w = app(dir);
		DTTEngine d = new DTTEngine();
		// The DTTMSG_VERB message added below is not among the expected items, so this DTTMSG_INFO
		// message level filters it out.
		d.Init(DTTEngine.LEV_STATEM, DTTEngine.DTTMSG_INFO, false, false, false, w);
		d.AddRequest(w);
		d.SetRequestName("Order", "save order", 60);
		d.AddMsg(DTTEngine.DTTMSG_WARN, "G1", 7, "Check", "stock low", new IDVariant(3));
		d.AddMsg(DTTEngine.DTTMSG_VERB, "G2", 0, "Chatter", "above the message level");
		// The "\r\n " inside the statement comes back as a single space in the recorded value,
		// "select * from ORD".
		d.AddQuery("Q1", "Load", "orders", DTTEngine.STMT_QRY_SELECT, "select *\r\n from ORD");
		d.AddException("E1", "Save", "", new IllegalStateException("boom"));
		d.EndRequest(false); // keeps the application, whose temp path the snapshot uses

		assertEquals(1, d.Requests.size());
		DTTRequest r = (DTTRequest) d.Requests.getFirst();
		assertEquals("Order", r.Name);
		List<String> items = List.of(
				DTTEngine.IT_MESSAGE + ":2:Check:stock low:3",
				DTTEngine.IT_QUERY + ":3:Load:orders:select * from ORD",
				DTTEngine.IT_EXCEPTION + ":1:Save:java.lang.IllegalStateException: boom:");
		assertEquals(items, describe(r));
		// With an exception among its items, the request's state ends up as DTTMSG_ERROR.
		assertEquals(DTTEngine.DTTMSG_ERROR, r.State);
		DTTItem ex = (DTTItem) r.Items.getLast();
		// The exception item's first sub item holds the stack trace, which names this test class
		// because the exception was created here.
		assertTrue(((DTTItem) ex.SubItem.getFirst()).ObjValue.stringValue().contains("DTTEngineTest"), "stack trace kept");

		// The returned path is relative to RealPath, such as "temp/XML….xml", so it is resolved
		// against dir before loading.
		String f = d.TakeSnapshot(false, true);
		assertTrue(f.startsWith("temp" + File.separator + "XML") && f.endsWith(".xml"), f);
		DTTEngine loaded = new DTTEngine();
		loaded.LoadSnapshot(new File(dir, f).getPath());
		assertEquals(1, loaded.Requests.size());
		DTTRequest lr = (DTTRequest) loaded.Requests.getFirst();
		assertEquals("Order", lr.Name);
		assertEquals(items, describe(lr));
		// An engine filled by LoadSnapshot holds the data but is not enabled for recording.
		assertFalse(loaded.Enabled);
	}

	/** Starts a MariaDB server on 127.0.0.1 with its data in dir, and makes its database dtt. */
	static Process mariadb(File dir, int port) throws Exception {
		// Makes a fresh data directory with root on normal password authentication and an empty
		// password; a nonzero exit fails the test, and install.log holds the tool's output.
		File data = new File(dir, "data");
		Process install = new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + data,
				"--auth-root-authentication-method=normal", "--user=root", "--skip-test-db")
				.redirectErrorStream(true).redirectOutput(new File(dir, "install.log")).start();
		assertEquals(0, install.waitFor(), "mariadb-install-db, see install.log");
		// Socket, pid file and data all live inside dir, and the server listens on loopback only,
		// at the port the caller found free.
		Process server = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + data, "--socket=" + new File(dir, "sock"),
				"--pid-file=" + new File(dir, "pid"), "--port=" + port, "--bind-address=127.0.0.1", "--user=root")
				.redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
		// Retries every 100 ms until a connection succeeds, then creates dtt and returns the
		// running server; after the 301st failure, or as soon as the process has died, the server
		// is stopped and the last SQLException is rethrown.
		for (int i = 0;; i++) {
			try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/?sslMode=disable", "root", "")) {
				c.createStatement().execute("create database dtt");
				return server;
			} catch (SQLException e) {
				if (i == 300 || !server.isAlive()) {
					server.destroy();
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	void savesSessionToItsTablesAndLoadsItBack(@TempDir File dir) throws Exception {
		int port;
		// Port 0 asks for any free loopback port; the socket is closed right away so that mariadbd
		// can bind the same port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Process server = mariadb(dir, port);
		try {
			WebEntryPoint w = app(dir);
			IDConnection db = new IDConnection();
			db.DBType = Glb.DBT_MYSQL5;
			// The connection string takes one key=value per line, here the driver class and the
			// JDBC URL of the dtt database.
			db.Open("driver=org.mariadb.jdbc.Driver\nurl=jdbc:mariadb://127.0.0.1:" + port + "/dtt?sslMode=disable", "root", "", null);
			Connection c = db.getConnection();
			// The test creates the sessions, requests and items tables itself, since the fresh
			// database is empty.
			c.createStatement().execute("create table DTTSessions (SessID integer auto_increment primary key, SessStart datetime,"
					+ " SessEnd datetime, SessName varchar(50), SessUserID integer, SessDescr varchar(250), SessHost varchar(100),"
					+ " SessTestSrc integer, SessNext integer, SessSnapshot longblob, SessResult integer, SessTE integer)");
			c.createStatement().execute("create table DTTRequests (ReqID integer auto_increment primary key, ReqName varchar(255),"
					+ " ReqDescr varchar(255), ReqState integer, ReqStart datetime, ReqElapsed integer, ReqSessionID integer)");
			c.createStatement().execute("create table DTTItems (ItemID integer auto_increment primary key, ItemLevel integer,"
					+ " ItemType integer, ItemMsgType integer, ItemGuid varchar(40), ItemObjType integer, ItemName varchar(250),"
					+ " ItemDescr varchar(250), ItemValue varchar(250), ItemRecCount integer, ItemElapsed integer,"
					+ " ItemParent integer, RequestID integer)");

			DTTEngine d = new DTTEngine();
			d.Init(DTTEngine.LEV_STATEM, DTTEngine.DTTMSG_INFO, false, false, false, w);
			d.InitDB(db, Glb.DBC_MYSQL);
			d.PermSaveToDB = true;
			d.Name = "Night run";
			d.UserID = 7;
			d.AddRequest(w);
			d.SetRequestName("Order", "save order", 60);
			d.AddMsg(DTTEngine.DTTMSG_WARN, "G1", 7, "Check", "stock low", new IDVariant(3));
			d.AddQuery("Q1", "Load", "orders", DTTEngine.STMT_QRY_SELECT, "select 1");
			d.AddException("E1", "Save", "", new IllegalStateException("boom"));
			d.EndRequest(false);
			assertEquals("", d.TakeSnapshot(true, false)); // makes the session row and stores the snapshot in it
			// The session row's key is known only after the snapshot step has inserted it.
			assertTrue(d.SessionID > 0);
			d.SaveSession(false, true, false); // the request and its items as rows of that session
			// After saving, the engine's request list is empty; the request now lives only in the
			// tables.
			assertEquals(0, d.Requests.size());

			List<String> items = List.of(DTTEngine.IT_MESSAGE + ":2:Check:stock low:3",
					DTTEngine.IT_QUERY + ":3:Load:orders:select 1",
					DTTEngine.IT_EXCEPTION + ":1:Save:java.lang.IllegalStateException: boom:");
			DTTEngine rows = new DTTEngine();
			rows.AddRequest(w); // the level is none: this only makes w the engine's application
			rows.InitDB(db, Glb.DBC_MYSQL);
			// This overload reads the session, request and item rows, not the snapshot stored in
			// the row.
			assertTrue(rows.LoadFromDB(d.SessionID, true, false));
			assertEquals("Night run", rows.Name);
			assertEquals(7, rows.UserID);
			assertEquals(1, rows.Requests.size());
			DTTRequest r = (DTTRequest) rows.Requests.getFirst();
			assertEquals("Order", r.Name);
			// saving makes the request passive first, which drops the query (its level is above LEV_EXCEPT)
			assertEquals(List.of(items.get(0), items.get(2)), describe(r));
			assertTrue(((DTTItem) ((DTTItem) r.Items.getLast()).SubItem.getFirst()).ObjValue.stringValue().contains("DTTEngineTest"),
					"stack trace saved as a sub item");

			DTTEngine blob = new DTTEngine();
			blob.AddRequest(w);
			blob.InitDB(db, Glb.DBC_MYSQL);
			assertTrue(blob.LoadFromDB(d.SessionID)); // the snapshot stored in the session row, taken before saving
			// The stored snapshot still holds all three items, the query included, because it was
			// taken before saving made the request passive.
			assertEquals(items, describe((DTTRequest) blob.Requests.getFirst()));
			db.Close(true);
		} finally {
			// Waiting for the process to exit keeps the server's files from still being open when
			// JUnit deletes the temporary folder.
			server.destroy();
			server.waitFor();
		}
	}
}
