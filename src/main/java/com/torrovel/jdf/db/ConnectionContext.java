package com.torrovel.jdf.db;

import java.sql.Connection;

/**
 * Gives access to the JDBC connection a piece of work runs on.
 */
public interface ConnectionContext {

	/**
	 * May return null, as TransactionalResourceManager does before setConnection is called.
	 */
	public Connection getConnection();
}
