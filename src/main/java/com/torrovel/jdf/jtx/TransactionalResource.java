package com.torrovel.jdf.jtx;

/**
 * A resource that must be released once the work on it is done.
 */
public interface TransactionalResource {

	/**
	 * Called once the work is done; what it frees depends on the implementation.
	 */
	public void release();
}
