package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.is.Glb;
import com.melretor.is.WebEntryPoint;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.util.LinkedList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IDConnection on a SQLite database chosen by the connection string: a query with parameters into
 * an IDRecordset and an IDCachedRowSet, then an update, an insert and a delete written back by
 * IDRowSetWriter.
 */
class IDConnectionTest {

	static IDConnection open(Path dir) throws Exception {
		IDConnection db = new IDConnection();
		db.DBType = Glb.DBT_SQLITE;
		// Backslashes become slashes so Windows paths fit the JDBC URL.
		String cs = "driver=org.sqlite.JDBC\nurl=jdbc:sqlite:" + dir.resolve("shop.db").toString().replace('\\', '/') + "\n";
		assertTrue(db.Open(cs, "", "", null));
		return db;
	}

	static String dump(IDConnection db) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Get takes a 1-based column index or a column name.
		IDRecordset r = db.OpenRSR("select ID, NAME, QTY from ITEMS order by ID");
		for (; !r.EOF(); r.MoveNext())
			sb.append(r.Get(1).intValue()).append(' ').append(r.Get("NAME").stringValue()).append(' ').append(r.Get(3).intValue()).append(';');
		r.Close();
		return sb.toString();
	}

	@Test
	void queryUpdateInsertDeleteAndWriteBack(@TempDir Path dir) throws Exception {
		IDConnection db = open(dir);
		db.Execute("create table ITEMS (ID integer primary key, NAME varchar(30), QTY integer)");
		db.Execute("insert into ITEMS values (1, 'Apple', 3), (2, 'Pear', 5), (3, 'Plum', 8)");

		// IDRecordset over a query with a parameter
		PreparedStatement ps = db.getConnection().prepareStatement("select NAME from ITEMS where QTY > ? order by ID");
		ps.setInt(1, 4);
		IDRecordset r = new IDRecordset(ps.executeQuery());
		StringBuilder names = new StringBuilder();
		for (; !r.EOF(); r.MoveNext())
			names.append(r.Get(1).stringValue()).append(' ');
		r.Close();
		assertEquals("Pear Plum ", names.toString());

		// IDCachedRowSet over a query with parameters
		IDCachedRowSet rs = new IDCachedRowSet();
		// Parameters bind in list order: QTY >= 3 and NAME <> 'Nothing', which matches all three
		// rows.
		rs.setCommand("select ID, NAME, QTY from ITEMS where QTY >= ? and NAME <> ? order by ID");
		LinkedList<IDVariant> params = new LinkedList<>();
		params.add(new IDVariant(3L));
		params.add(new IDVariant("Nothing"));
		rs.execute(params, db);
		assertTrue(rs.IsOpen());
		assertEquals(3, rs.RecordCount());
		assertEquals("QTY", rs.GetName(3));

		rs.MoveFirst();
		rs.Set("QTY", new IDVariant(30L));
		rs.updateRow();
		// The insert row is filled by 1-based column index. moveToCurrentRow then returns to the
		// row before it.
		rs.moveToInsertRow();
		rs.Set(1, new IDVariant(4L));
		rs.Set(2, new IDVariant("Fig"));
		rs.Set(3, new IDVariant(1L));
		rs.insertRow();
		rs.moveToCurrentRow();
		// Rows are in ID order, so row 2 is Pear.
		rs.absolute(2);
		assertEquals("Pear", rs.Get("NAME").stringValue());
		rs.deleteRow();

		// Writes the pending update, insert and delete to ITEMS, and returns the same rowset with
		// those changes accepted.
		IDCachedRowSet back = db.UpdateRS("ITEMS", rs);
		assertSame(rs, back);
		assertEquals("1 Apple 30;3 Plum 8;4 Fig 1;", dump(db));
		// the changes are accepted: the rowset matches the table and has nothing pending
		assertEquals(3, rs.RecordCount());
		rs.MoveLast();
		assertEquals("Fig", rs.Get(2).stringValue());
		assertFalse(rs.rowInserted());

		// a change whose row has gone fails, and the table is left as it was
		db.Execute("delete from ITEMS where ID = 3");
		rs.absolute(2);
		rs.Set(3, new IDVariant(9L));
		rs.updateRow();
		assertThrows(java.sql.SQLException.class, () -> db.UpdateRS("ITEMS", rs));
		assertEquals("1 Apple 30;4 Fig 1;", dump(db));
		db.Close();
	}

	@Test
	void adjustsTableSchemas(@TempDir Path dir) throws Exception {
		IDConnection db = open(dir);
		db.Execute("create table ITEMS (ID integer primary key, NAME varchar(30))");
		db.Execute("insert into ITEMS values (1, 'Apple')");
		db.Execute("create table STOCK (ID integer primary key, QTY integer)");
		db.Execute("insert into STOCK values (1, null)");
		// AdjustSchemaObject compares against this snapshot of sqlite_master, so it must be loaded
		// first.
		db.sqlite_masterRS = db.OpenRS("select * from sqlite_master");
		WebEntryPoint w = new WebEntryPoint() {};
		LinkedList<String> done = new LinkedList<>();
		// a column added at the end of the definition
		db.AdjustSchemaObject(w, done, "ITEMS", "ITEMS", "table", "create table ITEMS (ID integer primary key, NAME varchar(30), QTY integer not null default (7))");
		// The existing row takes the new column's default of 7.
		assertEquals("1 Apple 7;", dump(db));
		// a column that becomes NOT NULL: the table is built again, its old nulls take the default
		db.AdjustSchemaObject(w, done, "STOCK", "STOCK", "table", "create table STOCK (ID integer primary key, QTY integer NOT NULL default (5))");
		IDCachedRowSet rs = db.OpenRS("select QTY from STOCK");
		rs.MoveFirst();
		assertEquals(5, rs.Get(1).intValue());
		db.Close();
	}
}
