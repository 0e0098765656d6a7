package com.torrovel.jdf.db.pool;

/**
 * Access to the single ConnMgr of the process.
 */
public class ConnMgrUtil {

	/**
	 * The constructor of ConnMgr is package-private, so other packages get the pool only here.
	 */
	private static final ConnMgr connMgr = new ConnMgr();

	private ConnMgrUtil() {
	}

	public static ConnMgr getConnMgr() {
		return connMgr;
	}
}
