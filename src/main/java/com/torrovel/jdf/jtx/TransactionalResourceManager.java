package com.torrovel.jdf.jtx;

import com.torrovel.jdf.db.ConnectionContext;

import java.sql.Connection;

/**
 * Holds a connection as both ConnectionContext and TransactionalResource; subclasses set the
 * connection and decide what release does.
 */
public class TransactionalResourceManager implements ConnectionContext, TransactionalResource {

	private Connection connection = null;

	/**
	 * The connection stays null until setConnection is called.
	 */
	public TransactionalResourceManager() {
	}

	/**
	 * Shares the connection ctx holds now; ctx keeps ownership of it.
	 */
	public TransactionalResourceManager(ConnectionContext ctx) {
		// Reads the connection of ctx once; a later change in ctx is not seen here.
		this.connection = ctx.getConnection();
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Only replaces the reference; the previous connection is neither closed nor released.
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Does nothing here: this class does not own the connection.
	 */
	public void release() {
	}
}
