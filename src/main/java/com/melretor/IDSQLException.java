package com.melretor;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Carries the error code and SQL state of a jdbc exception.
 */
public final class IDSQLException extends RuntimeException implements Serializable {

	private int    ErrorCode = -1;
	private String SQLState  = "";

	public IDSQLException() {
		super();
	}

	/**
	 * Only the error code and SQL state are copied; the message and cause of the SQLException are
	 * not kept.
	 */
	public IDSQLException(SQLException e) {
		super();
		this.ErrorCode = e.getErrorCode();
		this.SQLState  = e.getSQLState();
	}

	public int getErrorCode() { return this.ErrorCode; }
	public String getSQLState() { return this.SQLState; }

}
