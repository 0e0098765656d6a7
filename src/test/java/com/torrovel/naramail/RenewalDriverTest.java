/*
 * Runs one server whose user store is the renewal driver on a MariaDB database, with
 * POP-before-SMTP on. It checks SMTP delivery, POP3 access and relaying against the files under
 * home and the rows the test reads over its own JDBC connection. start clears the USERS, MBOX and
 * M_naramailtest tables and adds mailboxes 1 and 2, of types 1 and 2, before the server runs. Each
 * test adds its own users through user(), which makes the home folder and the USERS row. Tests
 * wait on files because delivery happens in the server's threads.
 */
package com.torrovel.naramail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The renewal driver on the MariaDB that .ci/run prepares (database, user and password naramail,
 * tables of conf/renewal.sql): users and recorded mail from the database, delivery to home/mail/new,
 * and POP-before-SMTP with a session of three seconds.
 */
public class RenewalDriverTest {

	/**
	 * The server's driver and this test's connection use the same URL, so both run with the ORACLE
	 * sql_mode session setting.
	 */
	private static final String URL = "jdbc:mariadb://localhost:3306/naramail?sessionVariables=sql_mode=ORACLE";

	private static Connection db;

	@BeforeClass
	public static void start() throws Exception {
		String conf = ServerFixture.testConf();
		// driver/url is given the renewal driver's class name. Its JDBC settings go in the
		// property elements.
		conf = ServerFixture.set(conf, "driver", "url", "<url>com.torrovel.naramail.driver.renewal.RenewalDriver</url>");
		conf = ServerFixture.set(conf, "driver", "property", "<property name=\"driver\" value=\"org.mariadb.jdbc.Driver\"/>"
				+ "<property name=\"url\" value=\"" + URL + "\"/><property name=\"username\" value=\"naramail\"/>"
				+ "<property name=\"password\" value=\"naramail\"/><property name=\"database\" value=\"mysql\"/>");
		conf = ServerFixture.set(conf, "pop-before-smtp", "run", "<run>true</run>");
		conf = ServerFixture.set(conf, "pop-before-smtp", "daemon", "<daemon sleep=\"500\"/>");
		// A POP login opens relaying for three seconds. With the daemon's 500 ms sleep, the relay
		// test waits six seconds before expecting relaying to be closed again.
		conf = ServerFixture.set(conf, "pop-before-smtp", "session", "<session period=\"3\"/>");
		// run is called only after the tables are reset, so the server starts on empty USERS and
		// M_naramailtest tables.
		ServerFixture.prepare(conf);
		db = DriverManager.getConnection(URL, "naramail", "naramail");
		// The deletes run before the MBOX rows are added, so every start begins from the same two
		// mailboxes whatever the database held.
		update("DELETE FROM USERS");
		update("DELETE FROM MBOX");
		update("DELETE FROM M_naramailtest");
		update("INSERT INTO MBOX (MBOX_IDX, MBOX_TYPE) VALUES (1, 1), (2, 2)");
		ServerFixture.run();
	}

	@Test
	public void mailComesInOverSmtpAndGoesOutOverPop3WithReadingAndDeletionInTheDatabase() throws Exception {
		File home = user("user0");
		// 8 sits in a mailbox of type 2, which POP3 leaves out
		for (int i = 7; i <= 9; i++) {
			update("INSERT INTO M_naramailtest (M_IDX, USERS_IDX, MBOX_IDX) VALUES (?, ?, ?)", i, "user0@naramail.test", i == 8 ? 2 : 1);
			ServerFixture.writeFile(home + "/mail/" + i + ".mail", "Subject: recorded\r\n\r\nrecorded " + i + "\r\n");
		}
		ServerFixture.Client smtp = new ServerFixture.Client(ServerFixture.smtpPort);
		smtp.send("HELO client.test");
		smtp.send("MAIL FROM:<bob@other.test>");
		assertEquals("250 OK", smtp.send("RCPT TO:<user0@naramail.test>"));
		// A recipient with no USERS row is refused at RCPT.
		assertEquals("550 Unknown user nobody", smtp.send("RCPT TO:<nobody@naramail.test>"));
		smtp.send("DATA");
		smtp.send("From: bob@other.test\r\nTo: user0@naramail.test\r\n\r\nnew mail\r\n.");
		smtp.close();
		String name = ServerFixture.waitForFiles(new File(home, "mail/new"), 1)[0].getName();

		ServerFixture.Client pop3 = new ServerFixture.Client(ServerFixture.pop3Port);
		pop3.send("USER user0");
		// After the refused PASS, the test sends USER again before giving the right password.
		assertTrue(pop3.send("PASS wrong").startsWith("-ERR"));
		pop3.send("USER user0");
		assertTrue(pop3.send("PASS secret").startsWith("+OK Maildrop has 3 messages"));
		pop3.send("UIDL");
		List<String> uidl = pop3.multiLine();
		assertEquals(3, uidl.size());
		// number() turns a file name into its message number from the UIDL list, rather than
		// relying on the order of the listing.
		assertTrue(pop3.send("RETR " + number(uidl, name)).startsWith("+OK"));
		assertTrue(pop3.multiLine().contains("new mail"));
		assertTrue(pop3.send("RETR " + number(uidl, "7.mail")).startsWith("+OK"));
		assertTrue(pop3.multiLine().contains("recorded 7"));
		assertTrue(pop3.send("DELE " + number(uidl, "9.mail")).startsWith("+OK"));
		assertTrue(pop3.send("QUIT").startsWith("+OK"));
		pop3.close();

		// After QUIT, the retrieved new mail carries an R prefix, and 9.mail is gone along with
		// its row. The read 7.mail stays and gets a date-time in M_RECONFIRM, while 8, left out of
		// POP3, keeps null.
		assertTrue(new File(home, "mail/new/R" + name).exists());
		assertFalse(new File(home, "mail/new/" + name).exists());
		assertFalse(new File(home, "mail/9.mail").exists());
		assertTrue(new File(home, "mail/7.mail").exists());
		assertTrue(query("SELECT M_RECONFIRM FROM M_naramailtest WHERE M_IDX = 7").matches("\\d{4}-\\d\\d-\\d\\d .*"));
		assertNull(query("SELECT M_RECONFIRM FROM M_naramailtest WHERE M_IDX = 8"));
		assertEquals("0", query("SELECT COUNT(*) FROM M_naramailtest WHERE M_IDX = 9"));
	}

	@Test
	public void overTheVolumeTheMailBouncesToTheSender() throws Exception {
		File home = user("full");
		File sender = user("sender");
		// A volume of 1, against the 10 that user() sets for ten megabytes. The 1,100,000-char
		// file is over a megabyte (1,048,576 bytes) when written at one byte per char.
		update("UPDATE USERS SET USERS_MAX_VOLUME = 1 WHERE USERS_IDX = 'full@naramail.test'");
		ServerFixture.writeFile(home + "/mail/big", new String(new char[1100000]));
		ServerFixture.sendMail(ServerFixture.smtpPort, "sender@naramail.test", "full@naramail.test", "Subject: big\r\n\r\nno room");
		// The bounce goes back to the sender's mail/new, and the full user gets no mail/new folder
		// at all.
		File[] bounce = ServerFixture.waitForFiles(new File(sender, "mail/new"), 1);
		assertEquals(1, bounce.length);
		assertTrue(ServerFixture.readFile(bounce[0]).contains("exceed the mail disk volume limit"));
		assertFalse(new File(home, "mail/new").exists());
	}

	@Test
	public void aHomeWithoutItsMailFolderGetsOneForTheUser() throws Exception {
		File home = user("bare");
		// File.delete removes only an empty folder, and user() leaves mail empty, so delivery must
		// make the folder again, with the owner checked below.
		new File(home, "mail").delete();
		ServerFixture.sendMail(ServerFixture.smtpPort, "bob@other.test", "bare@naramail.test", "Subject: c\r\n\r\nfirst mail");
		assertEquals(1, ServerFixture.waitForFiles(new File(home, "mail/new"), 1).length);
		assertEquals(100, Files.getAttribute(new File(home, "mail").toPath(), "unix:uid"));
	}

	@Test
	public void aRowWhoseHomeCannotBeReadIsNoUser() throws Exception {
		// Unlike the rows from user(), this one has no USERS_HOMEDIR, and the POP login fails even
		// with the right password.
		update("INSERT INTO USERS (USERS_IDX, USERS_ID, USERS_PASSWD, DOMAIN, USERS_NAME, USERS_MAX_VOLUME) "
				+ "VALUES ('nohome@naramail.test', 'nohome', 'secret', 'naramail.test', 'nohome', 10)");
		ServerFixture.Client pop3 = new ServerFixture.Client(ServerFixture.pop3Port);
		pop3.send("USER nohome");
		assertTrue(pop3.send("PASS secret").startsWith("-ERR"));
		pop3.close();
	}

	@Test
	public void autoReplyAndAbsenceAnswerOnceButNeverAnAutoReply() throws Exception {
		File away = user("away");
		File absent = user("absent");
		update("UPDATE USERS SET USERS_AUTORE = 'Y', USERS_AUTORESTMT = 'I am away' WHERE USERS_IDX = 'away@naramail.test'");
		// absent's absence runs from yesterday to today, so it is in force now.
		update("UPDATE USERS SET USERS_ABSENT = 'Y', USERS_ABSENT_RESTMT = 'on holiday', USERS_ABSENT_SDATE = CURDATE() - INTERVAL 1 DAY, "
				+ "USERS_ABSENT_EDATE = CURDATE() WHERE USERS_IDX = 'absent@naramail.test'");
		ServerFixture.sendMail(ServerFixture.smtpPort, "absent@naramail.test", "away@naramail.test", "Subject: one\r\n\r\nfirst");
		ServerFixture.sendMail(ServerFixture.smtpPort, "away@naramail.test", "absent@naramail.test", "Subject: two\r\n\r\nsecond");
		ServerFixture.waitForFiles(new File(away, "mail/new"), 2);
		ServerFixture.waitForFiles(new File(absent, "mail/new"), 2);
		// Each mailbox has reached two files. The extra three seconds would let a reply to a reply
		// arrive as a third.
		Thread.sleep(3000);
		// each gets the other's mail and the other's reply, and the replies are not answered
		assertEquals(2, new File(away, "mail/new").list().length);
		assertEquals(2, new File(absent, "mail/new").list().length);
		assertTrue(ServerFixture.holds(new File(away, "mail/new"), "<pre>on holiday</pre>"));
		assertTrue(ServerFixture.holds(new File(absent, "mail/new"), "<pre>I am away</pre>"));
	}

	@Test
	public void forwardSendsToTheListAndKeepsACopyOnlyWithSave() throws Exception {
		File target = user("target");
		File passing = user("passing");
		File keeping = user("keeping");
		// passing forwards to target without keeping a copy (save N), and keeping forwards to
		// target while keeping one (save Y).
		update("UPDATE USERS SET USERS_OPT_FWD = 'Y', USERS_FWD_LIST = 'target@naramail.test', USERS_OPT_FWD_SAVE = ? "
				+ "WHERE USERS_IDX = ?", "N", "passing@naramail.test");
		update("UPDATE USERS SET USERS_OPT_FWD = 'Y', USERS_FWD_LIST = 'target@naramail.test', USERS_OPT_FWD_SAVE = ? "
				+ "WHERE USERS_IDX = ?", "Y", "keeping@naramail.test");
		ServerFixture.sendMail(ServerFixture.smtpPort, "bob@other.test", "passing@naramail.test", "Subject: a\r\n\r\npassed on");
		ServerFixture.sendMail(ServerFixture.smtpPort, "bob@other.test", "keeping@naramail.test", "Subject: b\r\n\r\nkept");
		assertEquals(2, ServerFixture.waitForFiles(new File(target, "mail/new"), 2).length);
		assertTrue(ServerFixture.holds(new File(target, "mail/new"), "passed on"));
		assertTrue(ServerFixture.holds(new File(target, "mail/new"), "kept"));
		assertEquals(1, ServerFixture.waitForFiles(new File(keeping, "mail/new"), 1).length);
		// null from list() means passing never got a mail/new folder.
		assertEquals(null, new File(passing, "mail/new").list());
	}

	@Test
	public void popLoginLetsTheClientRelayUntilTheSessionPeriodEnds() throws Exception {
		user("popper");
		assertEquals("551 relaying denied", relay());
		ServerFixture.Client pop3 = new ServerFixture.Client(ServerFixture.pop3Port, "127.0.0.2");
		pop3.send("USER popper");
		assertTrue(pop3.send("PASS secret").startsWith("+OK"));
		pop3.send("QUIT");
		pop3.close();
		assertEquals("250 OK", relay());
		Thread.sleep(6000);
		assertEquals("551 relaying denied", relay());
	}

	/**
	 * The reply to RCPT for a remote address from 127.0.0.2, which has no local host name.
	 */
	private String relay() throws Exception {
		ServerFixture.Client smtp = new ServerFixture.Client(ServerFixture.smtpPort, "127.0.0.2");
		smtp.send("HELO client.test");
		smtp.send("MAIL FROM:<bob@other.test>");
		String reply = smtp.send("RCPT TO:<carol@far.test>");
		smtp.close();
		return reply;
	}

	/**
	 * A USERS row with password secret, 10 MB, and its home with the folder mail.
	 */
	private static File user(String id) throws Exception {
		// The absolute path goes into USERS_HOMEDIR. mkdirs makes both the home and its empty mail
		// folder.
		File home = new File("home", id).getAbsoluteFile();
		new File(home, "mail").mkdirs();
		update("INSERT INTO USERS (USERS_IDX, USERS_ID, USERS_PASSWD, DOMAIN, USERS_HOMEDIR, USERS_NAME, USERS_MAX_VOLUME) "
				+ "VALUES (?, ?, 'secret', 'naramail.test', ?, ?, 10)", id + "@naramail.test", id, home.getPath(), id);
		return home;
	}

	private static int update(String sql, Object... values) throws Exception {
		PreparedStatement statement = db.prepareStatement(sql);
		// Binds the values in order to the 1-based placeholders. The method returns the count of
		// changed rows.
		for (int i = 0; i < values.length; i++)
			statement.setObject(i + 1, values[i]);
		int count = statement.executeUpdate();
		statement.close();
		return count;
	}

	private static String query(String sql) throws Exception {
		// Reads the first column of the first row as text, which is null for SQL NULL. Closing the
		// statement also closes its result set.
		ResultSet result = db.createStatement().executeQuery(sql);
		result.next();
		String value = result.getString(1);
		result.getStatement().close();
		return value;
	}

	private static String number(List<String> uidl, String name) {
		for (int i = 0; i < uidl.size(); i++)
			if (uidl.get(i).endsWith(" " + name))
				return uidl.get(i).substring(0, uidl.get(i).indexOf(' '));
		throw new AssertionError(name + " not listed: " + uidl);
	}
}
