/*
 * Holds per-user POP3 connection details: the remote IP, the remote host name and an int
 * lastAccessMail. Each is set and read through plain accessors with no checks.
 */
package com.torrovel.naramail.pop3;

/**
 * POP3 사용자 정보
 *
 */
public class POP3UserInformation {
	private int lastAccessMail;
	private String remoteIP;
	private String remoteHost;
	
	public void setLastAccessMail(int lastAccessMail) {
		this.lastAccessMail = lastAccessMail;
	}

	public void setRemoteIP(String remoteIP) {
		this.remoteIP = remoteIP;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}
	
	public int getLastAccessMail() {
		return lastAccessMail;
	}

	public String getRemoteIP() {
		return remoteIP;
	}

	public String getRemoteHost() {
		return remoteHost;
	}
}
