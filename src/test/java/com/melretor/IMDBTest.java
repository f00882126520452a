package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The in-memory database keeps rows in its tables and moves independent cursors over them,
 * whatever licence state it is in (no licence value is set).
 */
class IMDBTest {

	@Test
	void rowsTablesAndCursors() throws Exception {
		IMDBObj db = new IMDBObj();
		db.set_DBSize(1);
		db.set_TblCode(0, "ITEMS");
		db.set_TblNumField(0, 2);
		db.set_FldCode(0, 0, "NAME");
		db.SetFldParams(0, 0, 5, 30, 0);
		db.set_FldCode(0, 1, "QTY");
		db.SetFldParams(0, 1, 1, 10, 0);
		assertEquals(1, db.FldByCode(0, "QTY"));

		int state = db.Version();
		assertTrue(state == 0x10000 || state == 0x20000 || state == 0x30000, Integer.toHexString(state));

		String[] names = { "Apple", "Pear", "Plum" };
		for (int i = 0; i < names.length; i++) {
			db.TblAddNew(0, 0);
			db.set_Value(0, 0, 0, new IDVariant(names[i]));
			db.set_Value(0, 1, 0, new IDVariant((long) (i + 1) * 10));
		}
		assertEquals(3, db.TblNumRows(0));
		assertEquals("Plum", db.Value(0, 0, 0).stringValue());

		// a second cursor walks the rows without moving the first
		StringBuilder sb = new StringBuilder();
		for (db.TblMoveFirst(0, 1); !db.Eof(0, 1); db.TblMoveNext(0, 1))
			sb.append(db.Value(0, 0, 1).stringValue()).append(db.Value(0, 1, 1).intValue()).append(';');
		assertEquals("Apple10;Pear20;Plum30;", sb.toString());
		assertEquals("Plum", db.Value(0, 0, 0).stringValue());

		// the table as a rowset, positioned on the row of cursor 0
		IDCachedRowSet rs = db.Table(0).GetRecordset();
		assertEquals(3, rs.RecordCount());
		assertEquals("NAME", rs.GetName(1));
		assertEquals(3, rs.BookMark());
		assertEquals(30, rs.Get("QTY").intValue());

		db.TblMoveFirst(0, 0);
		db.TblDelete(0, 0);
		assertEquals(2, db.TblNumRows(0));
		assertEquals("Pear", db.Value(0, 0, 0).stringValue());
		assertEquals(state, db.Version());
	}

	// a filter's criterion takes the characters that are no wildcard as they are
	@Test
	void filterTakesPlusSignsLiterally() {
		IMDBObj db = new IMDBObj();
		db.set_DBSize(1);
		db.set_TblNumField(0, 1);
		db.SetFldParams(0, 0, 5, 30, 0);
		for (String s : new String[] { "C++ Primer", "Cobol" }) {
			db.TblAddNew(0, 0);
			db.set_Value(0, 0, 0, new IDVariant(s));
		}
		db.TblFilter(0, new ArrayList<>(List.of(0)), new ArrayList<>(List.of(new IDVariant("c++"))), 0, true, null);
		assertEquals(1, db.TblNumRows(0));
		db.TblMoveFirst(0, 0);
		assertEquals("C++ Primer", db.Value(0, 0, 0).stringValue());
	}

	@Test
	void copyFromReplacesTheRows() {
		IMDBObj db = new IMDBObj();
		db.set_DBSize(2);
		for (int t = 0; t < 2; t++) {
			db.set_TblNumField(t, 1);
			for (String s : new String[] { "A", "B" }) {
				db.TblAddNew(t, 0);
				db.set_Value(t, 0, 0, new IDVariant(s + t));
			}
		}
		db.Table(1).CopyFrom(db.Table(0));
		assertEquals(2, db.TblNumRows(1));
		assertEquals("A0", db.Value(1, 0, 0).stringValue());
	}
}
