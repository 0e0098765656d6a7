package com.torrovel.jdf.db.pool;

import java.util.Objects;

/**
 * Driver class, url, user and password of a database; two specs with the same values share one
 * pool.
 */
public class JdbcConnSpec {

	private String driver;
	private String url;
	private String user;
	private String password;

	/**
	 * driver may be null or empty when the JDBC driver registers itself.
	 */
	public JdbcConnSpec(String driver, String url, String user, String password) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * All four fields must match, null matching null; a changed password therefore gets a pool of
	 * its own.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof JdbcConnSpec))
			return false;
		JdbcConnSpec s = (JdbcConnSpec)o;
		return Objects.equals(driver, s.driver) && Objects.equals(url, s.url)
			&& Objects.equals(user, s.user) && Objects.equals(password, s.password);
	}

	/**
	 * Must agree with equals, since ConnMgr uses the spec as a HashMap key.
	 */
	public int hashCode() {
		return Objects.hash(driver, url, user, password);
	}
}
