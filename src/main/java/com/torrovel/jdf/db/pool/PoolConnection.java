package com.torrovel.jdf.db.pool;

import java.sql.Connection;

/**
 * A connection lent by ConnMgr; release gives it back to the pool instead of closing it, and must
 * be called only once.
 */
public class PoolConnection {

	private ConnMgr mgr;
	private JdbcConnSpec spec;
	private Connection connection;

	PoolConnection(ConnMgr mgr, JdbcConnSpec spec, Connection connection) {
		this.mgr = mgr;
		this.spec = spec;
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * The connection goes back as it is; nothing is committed, rolled back or reset here.
	 */
	public void release() {
		mgr.putConnection(spec, connection);
	}
}
