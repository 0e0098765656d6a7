/*
 * Builds a simulated mail user base. makeUserList writes count passwd-style lines with numbered
 * usernames, and makeHome reads that file back to create each user's home directory with a maildir
 * inside it. toUserInformation reads prefix, password, domain, uid, gid and home from fields, so
 * the setters must run before makeUserList; an unset string prints as "null". The open and close
 * helpers share the reader and writer fields and null them after closing.
 */
package com.torrovel.naramail.test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * purpose      : prepared
 * description  : for performance test.
 */
public class SimulatorEnvironment {

	/**
	 * Opened by openSource and cleared by closeSource; makeHome reads through in.
	 */
	private FileReader reader;
	private BufferedReader in;

	private FileWriter writer;
	private BufferedWriter out;

	private String prefix;

	// domain
	private String domain;

	// passwd
	private String password;

	// home
	private String home;

	// uid, gid
	private int uid;
	private int gid;

	public SimulatorEnvironment() {
		super();
	}

	/**
	 * set username prefix ex) set PREFIX to prefixxxx then username will be prefixxxx1, prefixxxx2, ...
	 *
	 * @param prefix
	 */
	public void setUserNamePrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * set domain
	 *
	 * @param domain
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * set password
	 *
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * set user home directory
	 *
	 * @param home
	 */
	public void setHome(String home) {
		this.home = home;
	}

	/**
	 * set system account uid
	 *
	 * @param uid
	 */
	public void setUID(int uid) {
		this.uid = uid;
	}

	/**
	 * set system account gid
	 *
	 * @param gid
	 */
	public void setGID(int gid) {
		this.gid = gid;
	}

	/**
	 * make test passwd files
	 *
	 * @param count
	 * @param filename
	 */
	public void makeUserList(int count, String filename) {
		try {
			File file = new File(filename);
			openTarget(file);

			// Users are numbered from 0 to count-1, so count 3 with prefix "u" gives u0, u1, u2;
			// zero or negative count writes an empty file.
			for (int i = 0; i < count; i++) {
				String line = toUserInformation(i);
				// insert
				out.write(new StringBuffer().append(line).append("\n")
						.toString());
			}

		} catch (IOException ioe) {
			System.err.println(new StringBuffer().append(
					"unable to make user list: ").append(ioe.getMessage())
					.toString());
		} finally {
			// Closing flushes the BufferedWriter; without it lines could stay buffered and
			// makeHome would read an incomplete file.
			closeTarget();
		}
	}

	/**
	 * make user information from count & PREFIX
	 *
	 * @param count
	 * @return
	 */
	public String toUserInformation(int count) {
		// Builds seven colon-separated fields, user:password:domain:uid:gid:user:home/user; prefix
		// "u", count 2, password "pw", domain "d.example", uid and gid 100, home "/h" gives
		// "u2:pw:d.example:100:100:u2:/h/u2" with a "/" separator.
		String user = new StringBuffer().append(prefix).append(count)
				.toString();
		return new StringBuffer().append(prefix).append(count).append(
				":").append(password).append(":").append(domain).append(":")
				.append(uid).append(":").append(gid).append(":").append(user)
				.append(":").append(home).append(File.separator)
				.append(user).toString();
	}

	/**
	 * make home for performance simulator
	 *
	 * @param filename
	 */
	public void makeHome(String filename) {
		try {
			File file = new File(filename);
			openSource(file);

			String line = null;
			while ((line = in.readLine()) != null) {
				// A line with fewer than six colons yields null, and new File(null) then throws
				// NullPointerException, which the IOException handler does not catch.
				String userhome = parsePasswdLine(line);
				System.out.println(new StringBuffer().append("userhome: ")
						.append(userhome).toString());

				// create userhome
				File homeFolder = new File(userhome);
				// mkdir fails when the directory already exists or its parent is missing; the user
				// is then skipped and no maildir is attempted.
				if (!homeFolder.mkdir()) {
					System.err.println(new StringBuffer().append(
							"can't mkdir ").append(userhome).toString());
					continue;
				}

				// create maildir
				String maildir = new StringBuffer().append(userhome).append(
						File.separator).append("maildir").toString();
				File maildirFolder = new File(maildir);
				if (!maildirFolder.mkdir()) {
					System
							.err.println(new StringBuffer().append(
									"can't mkdir ").append(maildir).toString());
				}
			}

		} catch (IOException ioe) {
			System.err.println(new StringBuffer().append(
					"unable to make user home: ").append(ioe.getMessage())
					.toString());
		} finally {
			closeSource();
		}
	}

	/**
	 * Walks past six colons and returns everything after the sixth, so a home path that itself
	 * contains colons stays whole; the example line from toUserInformation gives "/h/u2".
	 */
	private String parsePasswdLine(String line) {
		int sp = 0;
		int ep = 0;
		ep = line.indexOf(':');
		if (ep == -1)
			return null;
		sp = ep + 1;
		ep = line.indexOf(':', sp);
		if (ep == -1)
			return null;
		sp = ep + 1;
		ep = line.indexOf(':', sp);
		if (ep == -1)
			return null;
		sp = ep + 1;
		ep = line.indexOf(':', sp);
		if (ep == -1)
			return null;
		sp = ep + 1;
		ep = line.indexOf(':', sp);
		if (ep == -1)
			return null;
		sp = ep + 1;
		ep = line.indexOf(':', sp);
		if (ep == -1)
			return null;
		sp = ep + 1;
		return line.substring(sp, line.length());
	}

	private void openSource(File file) throws IOException {
		reader = new FileReader(file);
		in = new BufferedReader(reader);
	}

	private void openTarget(File file) throws IOException {
		writer = new FileWriter(file);
		out = new BufferedWriter(writer);
	}

	/**
	 * Nulling the fields after closing means a later close finds nothing left to close.
	 */
	private void closeSource() {
		try {
			if (in != null)
				in.close();
			if (reader != null)
				reader.close();
		} catch (IOException e) {
		}
		in = null;
		reader = null;
	}

	private void closeTarget() {
		try {
			if (out != null)
				out.close();
			if (writer != null)
				writer.close();
		} catch (IOException e) {
		}
		out = null;
		writer = null;
	}

	public static void usage() {
		// Argument order: prefix, password, domain, home, count, user-list file name.
		System.out
				.println("java SimulatorEnvironment prefix passowrd domain home count userlist_filename");
	}

	public static void main(String[] args) {
		// option parser
		if (args.length != 6) {
			usage();
			return;
		}

		// Steps must stay in order: setters, then makeUserList writes args[5], then makeHome reads
		// that same file back.
		SimulatorEnvironment se = new SimulatorEnvironment();
		// set prefix
		se.setUserNamePrefix(args[0]);
		// set passwd
		se.setPassword(args[1]);
		// set domain
		se.setDomain(args[2]);
		// set uid & gid
		se.setUID(100);
		// uid and gid are fixed at 100 rather than taken from the arguments.
		se.setGID(100);
		// set home
		se.setHome(args[3]);
		// make userlist
		se.makeUserList(Integer.parseInt(args[4]), args[5]);
		// make home
		se.makeHome(args[5]);
	}
}
