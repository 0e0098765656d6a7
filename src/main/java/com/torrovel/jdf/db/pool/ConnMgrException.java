package com.torrovel.jdf.db.pool;

/**
 * Thrown when no pooled connection can be given out.
 */
public class ConnMgrException extends Exception {

	public ConnMgrException(String msg) {
		super(msg);
	}

	/**
	 * The cause keeps the driver's ClassNotFoundException or SQLException.
	 */
	public ConnMgrException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
