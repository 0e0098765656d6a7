package com.torrovel.jdf.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Wraps a statement the caller has already prepared and bound; owner and sql are only kept for
 * reference (sql may be null). The caller still closes the statement.
 */
public class JDFPreparedStatement {

	private Object owner;
	private String sql;
	private PreparedStatement statement;

	public JDFPreparedStatement(Object owner, String sql, PreparedStatement statement) {
		this.owner = owner;
		this.sql = sql;
		this.statement = statement;
	}

	/**
	 * Runs the wrapped statement as it is.
	 */
	public ResultSet executeQuery() throws SQLException {
		// Parameters must already be bound; nothing here binds or closes, so the result set stays
		// the caller's to close.
		return statement.executeQuery();
	}

	/**
	 * Runs the wrapped statement as it is and returns the row count.
	 */
	public int executeUpdate() throws SQLException {
		return statement.executeUpdate();
	}
}
