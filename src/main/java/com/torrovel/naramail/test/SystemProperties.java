/*
 * Lists every JVM system property to standard output, then prints java.library.path and os.name on
 * their own lines; a missing property appears as "null".
 */
package com.torrovel.naramail.test;

import java.util.Properties;

public class SystemProperties {

	public SystemProperties() {
		super();
	}

	public static void main(String[] args) {
		Properties info = System.getProperties();
		System.out.println("#### properties");
		info.list(System.out);
		System.out
				.println("#################################################");
		System.out.println(new StringBuffer().append("java.library.path: ")
				.append(info.getProperty("java.library.path")).toString());
		System.out.println(new StringBuffer().append("os.name: ").append(
				info.getProperty("os.name")).toString());
	}
}
