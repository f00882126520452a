package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.is.WebEntryPoint;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The debug engine records a request, saves and loads a snapshot, and loads a session from its tables. */
class DTTEngineTest {

	static WebEntryPoint app(File dir) {
		WebEntryPoint w = new WebEntryPoint() {};
		w.RealPath = dir.getPath();
		new File(dir, "temp").mkdirs();
		w.set_TempPath(new File(dir, "temp").getPath());
		return w;
	}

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
		d.Init(DTTEngine.LEV_STATEM, DTTEngine.DTTMSG_INFO, false, false, false, w);
		d.AddRequest(w);
		d.SetRequestName("Order", "save order", 60);
		d.AddMsg(DTTEngine.DTTMSG_WARN, "G1", 7, "Check", "stock low", new IDVariant(3));
		d.AddMsg(DTTEngine.DTTMSG_VERB, "G2", 0, "Chatter", "above the message level");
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
		assertEquals(DTTEngine.DTTMSG_ERROR, r.State);
		DTTItem ex = (DTTItem) r.Items.getLast();
		assertTrue(((DTTItem) ex.SubItem.getFirst()).ObjValue.stringValue().contains("DTTEngineTest"), "stack trace kept");

		String f = d.TakeSnapshot(false, true);
		assertTrue(f.startsWith("temp" + File.separator + "XML") && f.endsWith(".xml"), f);
		DTTEngine loaded = new DTTEngine();
		loaded.LoadSnapshot(new File(dir, f).getPath());
		assertEquals(1, loaded.Requests.size());
		DTTRequest lr = (DTTRequest) loaded.Requests.getFirst();
		assertEquals("Order", lr.Name);
		assertEquals(items, describe(lr));
		assertFalse(loaded.Enabled);
	}

	@Test
	void loadsSessionFromItsTables(@TempDir File dir) throws Exception {
		WebEntryPoint w = app(dir);
		IDConnection db = new IDConnection();
		db.Open("driver=org.sqlite.JDBC\nurl=jdbc:sqlite:" + new File(dir, "dtt.db").getPath(), "", "", null);
		Connection c = db.getConnection();
		c.createStatement().execute("create table DTTSessions (SessID integer primary key autoincrement, SessStart text,"
				+ " SessEnd text, SessName varchar(50), SessUserID integer, SessDescr varchar(250), SessHost varchar(100),"
				+ " SessTestSrc integer, SessNext integer, SessSnapshot blob, SessResult integer, SessTE integer)");
		c.createStatement().execute("create table DTTRequests (ReqID integer primary key autoincrement, ReqName varchar(255),"
				+ " ReqDescr varchar(255), ReqState integer, ReqStart text, ReqElapsed integer, ReqSessionID integer)");
		c.createStatement().execute("create table DTTItems (ItemID integer primary key autoincrement, ItemLevel integer,"
				+ " ItemType integer, ItemMsgType integer, ItemGuid varchar(40), ItemObjType integer, ItemName varchar(250),"
				+ " ItemDescr varchar(250), ItemValue varchar(250), ItemRecCount integer, ItemElapsed integer,"
				+ " ItemParent integer, RequestID integer)");
		c.createStatement().execute("insert into DTTSessions (SessStart, SessName, SessUserID, SessDescr, SessHost)"
				+ " values ('2024-03-05 10:00:00', 'Night run', 7, 'orders', 'localhost')");
		c.createStatement().execute("insert into DTTRequests (ReqName, ReqDescr, ReqState, ReqStart, ReqElapsed, ReqSessionID)"
				+ " values ('Order', 'save order', 1, '2024-03-05 10:00:01', 12, 1)");
		PreparedStatement ps = c.prepareStatement("insert into DTTItems (ItemLevel, ItemType, ItemMsgType, ItemGuid,"
				+ " ItemObjType, ItemName, ItemDescr, ItemValue, ItemRecCount, ItemElapsed, ItemParent, RequestID)"
				+ " values (1, ?, ?, ?, 0, ?, ?, ?, 0, 0, ?, 1)");
		Object[][] rows = {{DTTEngine.IT_QUERY, 3, "Q1", "Load", "orders", "select 1", null},
				{DTTEngine.IT_EXCEPTION, 1, "E1", "Save", "boom", "", null},
				{DTTEngine.IT_PARAMETER, 3, "", "0", "", "at Save", 2}};
		for (Object[] row : rows) {
			for (int i = 0; i < row.length; i++)
				ps.setObject(i + 1, row[i]);
			ps.executeUpdate();
		}

		DTTEngine d = new DTTEngine();
		d.AddRequest(w); // the level is none: this only makes w the engine's application
		d.InitDB(db, 65536);
		assertTrue(d.LoadFromDB(1, true, false));
		assertEquals("Night run", d.Name);
		assertEquals(7, d.UserID);
		DTTRequest r = (DTTRequest) d.Requests.getFirst();
		assertEquals("Order", r.Name);
		assertEquals(List.of(DTTEngine.IT_QUERY + ":3:Load:orders:select 1", DTTEngine.IT_EXCEPTION + ":1:Save:boom:"),
				describe(r));
		assertEquals("at Save", ((DTTItem) ((DTTItem) r.Items.getLast()).SubItem.getFirst()).ObjValue.stringValue());
		db.Close(true);
	}
}
