package com.melretor;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.RowSetInternal;
import javax.sql.RowSetReader;
import javax.sql.rowset.BaseRowSet;
import javax.sql.rowset.CachedRowSet;

/**
 * The reader half of the project's reader/writer pair (see {@link IDRowSetWriter}): it finds the
 * connection of a cached rowset and fills the rowset with the result of its command.
 */
public class IDRowSetReader implements RowSetReader, Serializable {
	private static final long serialVersionUID = 1L;

	/** True when {@link #connect} opened the connection itself, so its user must close it. */
	private boolean closeConnection = false;

	public IDRowSetReader() {
	}

	/**
	 * Returns the connection to use for the rowset: the one it already holds (set by
	 * execute(Connection) or acceptChanges(Connection)); otherwise one opened from its data
	 * source name (JNDI) or from its URL, user name and password. Returns null when there is none.
	 */
	public Connection connect(RowSetInternal caller) throws SQLException {
		// Reset first, so a connection the rowset already holds is never closed by readData.
		closeConnection = false;
		Connection con = caller.getConnection();
		if (con != null)
			return con;
		if (!(caller instanceof BaseRowSet))
			return null;
		BaseRowSet rs = (BaseRowSet) caller;
		String user = rs.getUsername(), pwd = rs.getPassword();
		String dsName = rs.getDataSourceName();
		// A data source name takes precedence over the URL.
		if (dsName != null && dsName.length() > 0) {
			try {
				DataSource ds = (DataSource) new InitialContext().lookup(dsName);
				// A null user picks the no-argument call; otherwise user and password are passed
				// even if the password is null.
				con = (user == null) ? ds.getConnection() : ds.getConnection(user, pwd);
			} catch (NamingException e) {
				throw new SQLException("Cannot find data source " + dsName + ": " + e.getMessage(), e);
			}
		} else if (rs.getUrl() != null) {
			con = DriverManager.getConnection(rs.getUrl(), user, pwd);
		}
		// When neither source gives a connection, null is returned and the flag stays false.
		closeConnection = (con != null);
		return con;
	}

	/** True when the last connection returned by {@link #connect} was opened by this reader. */
	public boolean getCloseConnection() {
		return closeConnection;
	}

	/**
	 * Runs the rowset's command with its parameters, honouring its MaxRows and QueryTimeout, and
	 * populates the rowset with the result.
	 */
	@Override
	public void readData(RowSetInternal caller) throws SQLException {
		CachedRowSet crs = (CachedRowSet) caller;
		String cmd = crs.getCommand();
		// Checked before connect, so no connection is opened for a missing command.
		if (cmd == null)
			throw new SQLException("No command to execute");
		Connection con = connect(caller);
		if (con == null)
			throw new SQLException("Unable to get Connection");
		try (PreparedStatement ps = con.prepareStatement(cmd)) {
			bind(ps, caller.getParams());
			// In JDBC, 0 means no row limit.
			ps.setMaxRows(crs.getMaxRows());
			// Drivers that refuse a query timeout run the query without one.
			try {
				ps.setQueryTimeout(crs.getQueryTimeout());
			} catch (SQLException e) {
			}
			try (ResultSet rs = ps.executeQuery()) {
				crs.populate(rs);
			}
		} finally {
			// Closes only a connection opened here, even when the query or populate throws; a
			// caller's connection stays open.
			if (closeConnection)
				con.close();
		}
	}

	/** Binds the parameters as BaseRowSet stores them (plain values or Object[] descriptors). */
	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		// A null array binds nothing.
		if (params == null)
			return;
		for (int i = 0; i < params.length; i++) {
			// JDBC parameter indexes start at 1.
			int n = i + 1;
			if (!(params[i] instanceof Object[])) {
				ps.setObject(n, params[i]);
				continue;
			}
			Object[] p = (Object[]) params[i];
			Object v = p[0];
			// Descriptor shapes: {null, type, name}, {null, type}, {value, Calendar}, {Reader,
			// length}, {InputStream, length, kind}, {value, type, scale}, {value, type}.
			if (v == null && p.length == 3)
				ps.setNull(n, (Integer) p[1], (String) p[2]);
			else if (v == null)
				ps.setNull(n, (Integer) p[1]);
			else if (p.length == 2 && p[1] instanceof Calendar) {
				Calendar cal = (Calendar) p[1];
				if (v instanceof java.sql.Date)
					ps.setDate(n, (java.sql.Date) v, cal);
				else if (v instanceof java.sql.Time)
					ps.setTime(n, (java.sql.Time) v, cal);
				else
					ps.setTimestamp(n, (java.sql.Timestamp) v, cal);
			} else if (v instanceof Reader)
				ps.setCharacterStream(n, (Reader) v, (Integer) p[1]);
			else if (v instanceof InputStream && p.length == 3) {
				int len = (Integer) p[1];
				// Only ASCII_STREAM_PARAM differs; every other kind goes to setBinaryStream.
				switch ((Integer) p[2]) {
				case BaseRowSet.ASCII_STREAM_PARAM:
					ps.setAsciiStream(n, (InputStream) v, len);
					break;
				default:
					ps.setBinaryStream(n, (InputStream) v, len);
					break;
				}
			} else if (p.length == 3)
				ps.setObject(n, v, (Integer) p[1], (Integer) p[2]);
			else if (p.length == 2 && p[1] instanceof Integer)
				ps.setObject(n, v, (Integer) p[1]);
			else
				ps.setObject(n, v);
		}
	}
}
