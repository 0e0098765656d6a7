/*
 * Holds one user's name, password, domain and home directory in public fields that the constructor
 * sets and any caller may change.
 */
package com.torrovel.naramail.util;

public class UserBean {

	public String username;
	public String password;
	public String domain;
	public String homeDir;

	public UserBean(String username, String password, String domain,
			String homeDir) {
		super();
		this.username = username;
		this.password = password;
		this.domain = domain;
		this.homeDir = homeDir;
	}

}
