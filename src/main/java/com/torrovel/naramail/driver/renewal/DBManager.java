/*
 * Obtains a pooled JDBC connection, from either explicit driver, URL, user and password or a
 * Properties object, and hands it to the TransactionalResourceManager base; release returns it to
 * the pool.
 */
package com.torrovel.naramail.driver.renewal;

import com.torrovel.jdf.db.ConnectionContext;
import com.torrovel.jdf.db.pool.ConnMgr;
import com.torrovel.jdf.db.pool.ConnMgrException;
import com.torrovel.jdf.db.pool.ConnMgrUtil;
import com.torrovel.jdf.db.pool.JdbcConnSpec;
import com.torrovel.jdf.db.pool.PoolConnection;
import com.torrovel.jdf.jtx.TransactionalResourceManager;

import java.sql.Connection;
import java.util.Properties;

public class DBManager extends TransactionalResourceManager {

	private PoolConnection poolConnection = null;
	
	public DBManager(Properties info) throws ConnMgrException {
		// Missing keys become empty strings, and the user name is read from the key "username".
		String driver = info.getProperty("driver", "");
		String url = info.getProperty("url", "");
		String user = info.getProperty("username", "");
		String password = info.getProperty("password", "");
		
        JdbcConnSpec spec = new JdbcConnSpec(driver, url, user, password);
		ConnMgr mgr = ConnMgrUtil.getConnMgr();
		poolConnection = mgr.getPoolConnection(spec);
		Connection conn = poolConnection.getConnection();
		super.setConnection(conn);
	}

	public DBManager(String driver, String url, String user, String password) throws ConnMgrException {
		JdbcConnSpec spec = new JdbcConnSpec(driver, url, user, password);
		ConnMgr mgr = ConnMgrUtil.getConnMgr();
		poolConnection = mgr.getPoolConnection(spec);
		Connection conn = poolConnection.getConnection();
		super.setConnection(conn);
	}

	/**
	 * No pooled connection is taken here, so poolConnection stays null and release does nothing
	 * for instances built this way.
	 */
	public DBManager(ConnectionContext ctx) {
		super(ctx);
	}

	public void release() {
		if (poolConnection == null)
			return;
		// Nulling the field after releasing makes a second call return early instead of releasing
		// twice.
		poolConnection.release();
		poolConnection = null;
	}
}
