/*
 * Lifecycle contract for a named background service: init, start, stop, operation flag and status
 * text.
 */
package com.torrovel.naramail.server;

public interface Daemon extends Runnable
{
	public void setName(String name);
	public String getName();

	public void start();
	public void stop();
	public boolean init();
	public boolean isOperation();

	public String state();
}
