package com.melretor;

import static org.junit.jupiter.api.Assertions.*;

import com.melretor.is.Glb;
import java.nio.file.Path;
import java.sql.Connection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IDConnectionPool hands a closed IDConnection's JDBC connection to the next one and takes it back. */
class IDConnectionPoolTest {

	@Test
	void handsOutAndTakesBack(@TempDir Path dir) throws Exception {
		IDConnectionPool pool = new IDConnectionPool();
		try {
			// The connection string is a driver line and a url line. Backslashes become slashes so
			// Windows paths fit the JDBC URL.
			String cs = "driver=org.sqlite.JDBC\nurl=jdbc:sqlite:" + dir.resolve("pool.db").toString().replace('\\', '/') + "\n";
			IDConnection a = new IDConnection();
			a.DBType = Glb.DBT_SQLITE;
			a.Pool = pool;
			assertTrue(a.Open(cs, "", "", null));
			Connection first = a.getConnection();

			// while a holds it, another connection is a new one
			IDConnection b = new IDConnection();
			b.DBType = Glb.DBT_SQLITE;
			b.Pool = pool;
			assertTrue(b.Open(cs, "", "", null));
			assertNotSame(first, b.getConnection());

			// a transaction left open is rolled back when the connection goes back to the pool
			a.Execute("create table T (N integer)");
			a.BeginTrans();
			a.Execute("insert into T values (1)");
			// Close returns the JDBC connection to the pool without closing it, as the isClosed
			// check shows.
			a.Close();
			assertNull(a.getConnection());
			assertFalse(first.isClosed());

			IDConnection c = new IDConnection();
			c.DBType = Glb.DBT_SQLITE;
			c.Pool = pool;
			assertTrue(c.Open(cs, "", "", null));
			assertSame(first, c.getConnection());
			// The pooled connection comes back in autocommit mode.
			assertTrue(c.getConnection().getAutoCommit());
			IDRecordset r = c.OpenRSR("select count(*) from T");
			// The table made before BeginTrans survives, but the uncommitted insert is gone.
			assertEquals(0, r.Get(1).intValue());
			r.Close();

			// a different user gets its own connection
			assertNull(pool.GetConnection(cs, "other", ""));
			c.Close();
			b.Close(true);
			assertTrue(b.getConnection() == null);
			assertSame(first, pool.GetConnection(cs, "", ""));
			// A connection taken straight from the pool is closed here directly.
			first.close();
		} finally {
			// The pool's thread is stopped even when an assertion fails.
			pool.StopThread();
		}
	}
}
