/*
 * Reads version, vendor, name, OS and administrator address from the configuration and holds the
 * domain list, auth manager, user and analysis log that NaramailServer.init sets after
 * construction. These setters are called before the daemons receive this object. OS, administrator
 * address, UID and GID are static fields. The static getters therefore return whatever the last
 * constructed instance, or the last setUID/setGID call, stored.
 */
package com.torrovel.naramail.server;

import com.torrovel.naramail.bin.OS;
import com.torrovel.naramail.domain.DomainList;
import com.torrovel.naramail.driver.AuthManager;
import com.torrovel.naramail.driver.User;
import com.torrovel.naramail.util.AnalysisLog;
import com.torrovel.util.configuration.Configuration;

import java.util.logging.Logger;

public class NaramailEnvironment
{
	private static OS os;

	private String version;
	private String vendor;
	private DomainList domainList;
	private String name;
	private static String admin;
	private AuthManager authManager;
	private User user;
	private AnalysisLog analysisLog;

	private static int uid;
	private static int gid;

	public NaramailEnvironment(Configuration configuration, Logger log)
	{
		initSystemEnvironment(configuration);
	}

	private void initSystemEnvironment(Configuration configuration)
	{
		version = configuration.getChild("system").getChild("version").
				getValue("1.0");
		vendor = configuration.getChild("system").getChild("vendor").
				getValue("Nara Vision");
		name = configuration.getChild("system").getChild("name").
				getValue("beehive");

		// The os.name lookup defaults to "Windows", so a JVM without that property counts as
		// Windows. Any name containing "Windows" maps to OS.WINDOWS and every other name to
		// OS.UNIX.
		String systemOSName = System.getProperties().getProperty("os.name",
				"Windows");
		if(systemOSName.indexOf("Windows") != -1)
		{
			os = OS.WINDOWS;
		}
		else
		{
			os =OS.UNIX;
		}

		name = configuration.getChild("system").getChild("name").
				getValue("beehive");

		admin = new StringBuffer(configuration.getChild("server").
				getChild("admin").getValue("postmaster")).
				append("@").append(configuration.getChild("server").
							getChild("domain").getValue("")).
								toString();
	}

	public String getVersion()
	{
		return version;
	}

	public String getName()
	{
		return name;
	}	

	public String getVendor()
	{
		return vendor;
	}

	public static OS getOS()
	{
		return os;
	}

	// 관리자 이메일
	public static String getAdmin()
	{
		return admin;
	}

	/**
	 * Writes a static field, so a value set through any instance is what the static getUID returns
	 * everywhere.
	 */
	public void setUID(int uid)
	{
		NaramailEnvironment.uid = uid;
	}

	public static int getUID()
	{
		return NaramailEnvironment.uid;
	}
	
	public void setGID(int gid)
	{
		NaramailEnvironment.gid = gid;
	}

	public static int getGID()
	{
		return NaramailEnvironment.gid;
	}

	public void setDomainList(DomainList domainList)
	{
		this.domainList = domainList;
	}

	public DomainList getDomainList()
	{
		return domainList;
	}

	public void setAuthManager(AuthManager authManager)
	{
		this.authManager = authManager;
	}

	public AuthManager getAuthManager()
	{
		return authManager;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	public User getUser()
	{
		return user;
	}

	public void setAnalysisLog(AnalysisLog analysisLog)
	{
		this.analysisLog = analysisLog;
	}

	public AnalysisLog getAnalysisLog()
	{
		return analysisLog;
	}

	public void test()
	{
		System.out.println("## NaramailEnvironment TEST");
		System.out.println(new StringBuffer("   version: ").
				append(getVersion()).toString());
		System.out.println(new StringBuffer("   vender: ").
				append(getVendor()).toString());
		System.out.println(new StringBuffer("   OS: ").
				append(getOS().getCode()).toString());
		System.out.println(new StringBuffer("   name: ").
				append(getName()).toString());
		System.out.println(new StringBuffer("   admin: ").
				append(getAdmin()).toString());
	}
}
