package com.torrovel.jdf.db.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Keeps the free connections of each JdbcConnSpec and lends them out as PoolConnection. There is
 * no size limit: a new connection is opened whenever no free one is left.
 */
public class ConnMgr {

	/** Seconds a free connection is given to answer the validity check. */
	private static final int VALID_TIMEOUT = 5;

	// JdbcConnSpec -> Vector of free Connection
	private HashMap pools = new HashMap();

	ConnMgr() {
	}

	/**
	 * Lends a free connection of spec that is still valid, or opens a new one; free connections
	 * found invalid are closed and dropped.
	 */
	public PoolConnection getPoolConnection(JdbcConnSpec spec) throws ConnMgrException {
		// Free connections are tried one by one until a valid one is found or the list is empty.
		Connection conn = null;
		while ((conn = takeConnection(spec)) != null) {
			if (isValid(conn))
				return new PoolConnection(this, spec, conn);
			// A failed close is ignored; the connection leaves the pool either way.
			try { conn.close(); } catch (SQLException e) {}
		}

		try {
			// Loading the class lets a driver register itself with DriverManager; a null or empty
			// name skips this.
			if (spec.getDriver() != null && spec.getDriver().length() > 0)
				Class.forName(spec.getDriver());
			conn = DriverManager.getConnection(spec.getUrl(), spec.getUser(), spec.getPassword());
		} catch (ClassNotFoundException e) {
			throw new ConnMgrException(new StringBuffer("driver not found : ").append(spec.getDriver()).toString(), e);
		} catch (SQLException e) {
			throw new ConnMgrException(new StringBuffer("cannot connect to ").append(spec.getUrl())
				.append(" : ").append(e.getMessage()).toString(), e);
		}
		return new PoolConnection(this, spec, conn);
	}

	/**
	 * Puts a connection back into the free list of spec.
	 */
	synchronized void putConnection(JdbcConnSpec spec, Connection conn) {
		Vector free = (Vector)pools.get(spec);
		if (free == null) {
			free = new Vector();
			pools.put(spec, free);
		}
		free.add(conn);
	}

	// Removes and returns a free connection of spec, or null when there is none
	private synchronized Connection takeConnection(JdbcConnSpec spec) {
		Vector free = (Vector)pools.get(spec);
		if (free == null || free.isEmpty())
			return null;
		// Takes from the end, so the connection returned last is lent first.
		return (Connection)free.remove(free.size() - 1);
	}

	/**
	 * A driver error during the check counts as invalid.
	 */
	private boolean isValid(Connection conn) {
		try {
			return conn.isValid(VALID_TIMEOUT);
		} catch (SQLException e) {
			return false;
		}
	}
}
