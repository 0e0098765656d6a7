/*
 * Starts one server with relay selection, AUTH, a spam list, a size limit and a detailed log, and
 * checks each rule by the SMTP replies a client gets. Clients connect from chosen loopback
 * addresses. client() also sends EHLO, so a test can begin at MAIL or AUTH. Beyond the replies,
 * one test searches the server log, and the last checks that a refused message left no file in the
 * queue or the maildir.
 */
package com.torrovel.naramail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrovel.naramail.util.Base64;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SMTP receiving rules as configured: relay list, AUTH, spam list and size limits. Loopback
 * addresses other than 127.0.0.1 have no local host name, so the relay rules apply to them (the
 * lists name 127.1.1.x: a 0 octet in a list matches every address from there on).
 */
public class ReceiveRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		String conf = ServerFixture.testConf();
		conf = ServerFixture.set(conf, "smtp", "relay", "<relay mode=\"select\" file=\"conf/relay.list\"/>");
		conf = ServerFixture.set(conf, "smtp", "auth", "<auth use=\"true\" verify_identiry=\"true\"/>");
		conf = ServerFixture.set(conf, "smtp", "spam", "<spam use=\"true\" file=\"conf/spam.list\"/>");
		// A 2000-byte limit. The big message in the last test is 2630 bytes: ten lines of 65 bytes
		// and thirty of 66.
		conf = ServerFixture.set(conf, "smtp", "mailsize", "<mailsize max=\"2000\"/>");
		// Logs at FINER into log/naramail0.log, the file the credentials test searches.
		conf = ServerFixture.set(conf, "log", "file", "<file path=\"log/naramail%g.log\" level=\"FINER\"/>");
		ServerFixture.writeFile("conf/relay.list", "127.1.1.3\n");
		ServerFixture.writeFile("conf/spam.list", "127.1.1.4\nspam@evil.test\nbad.test\njunk\n");
		ServerFixture.startServer(conf);
	}

	private ServerFixture.Client client(String from) throws Exception {
		ServerFixture.Client smtp = new ServerFixture.Client(ServerFixture.smtpPort, from);
		smtp.send("EHLO client.test");
		return smtp;
	}

	@Test
	public void relayFollowsTheListAndAsksForAuth() throws Exception {
		ServerFixture.Client smtp = client("127.1.1.2");
		smtp.send("MAIL FROM:<bob@other.test>");
		assertEquals("530 Authentication Required", smtp.send("RCPT TO:<carol@far.test>"));
		assertEquals("250 OK", smtp.send("RCPT TO:<user0@naramail.test>"));
		smtp.close();

		smtp = client("127.1.1.3");
		smtp.send("MAIL FROM:<bob@other.test>");
		assertEquals("250 OK", smtp.send("RCPT TO:<carol@far.test>"));
		smtp.close();

		// 127.0.0.1 is localhost, a local host name that resolves back to it
		smtp = client("127.0.0.1");
		smtp.send("MAIL FROM:<bob@other.test>");
		assertEquals("250 OK", smtp.send("RCPT TO:<carol@far.test>"));
		smtp.close();
	}

	@Test
	public void authLoginAndPlainLetTheUserRelayAsHimself() throws Exception {
		Base64 base64 = new Base64();
		ServerFixture.Client smtp = new ServerFixture.Client(ServerFixture.smtpPort, "127.1.1.2");
		// write and readLine check both lines of the EHLO reply one at a time.
		smtp.write("EHLO client.test");
		assertEquals("250-" + ServerFixture.DOMAIN + " Hello client.test (127.1.1.2 [127.1.1.2])", smtp.readLine());
		assertEquals("250 AUTH LOGIN PLAIN", smtp.readLine());
		// AUTH PLAIN with an empty authorization identity, user0 and a wrong password.
		assertEquals("535 authentication failed", smtp.send("AUTH PLAIN " + base64.encode("\0user0\0wrong")));
		// AUTH LOGIN then takes the user name and the password as separate base64 lines, each
		// after a 334 prompt.
		assertEquals("334 VXNlcm5hbWU6", smtp.send("AUTH LOGIN"));
		assertEquals("334 UGFzc3dvcmQ6", smtp.send(base64.encode("user0")));
		assertEquals("235 OK", smtp.send(base64.encode("secret")));
		// A second AUTH after a successful one is refused.
		assertEquals("503 User already authenticated", smtp.send("AUTH PLAIN " + base64.encode("\0user0\0secret")));
		smtp.send("MAIL FROM:<user1@naramail.test>");
		// Authenticated as user0 but sending as user1. With verify_identiry on, the remote RCPT is
		// refused.
		assertEquals("503 Incorrect Authentication for Specified Email Address", smtp.send("RCPT TO:<carol@far.test>"));
		smtp.close();

		smtp = client("127.1.1.2");
		assertEquals("235 OK", smtp.send("AUTH PLAIN " + base64.encode("\0user0\0secret")));
		smtp.send("MAIL FROM:<user0@naramail.test>");
		assertEquals("250 OK", smtp.send("RCPT TO:<carol@far.test>"));
		smtp.close();
	}

	@Test
	public void authPlainWithAnAuthorizationIdentity() throws Exception {
		ServerFixture.Client smtp = client("127.1.1.2");
		// Here the authorization identity is given, and it equals the user name.
		assertEquals("235 OK", smtp.send("AUTH PLAIN " + new Base64().encode("user0\0user0\0secret")));
		smtp.close();
	}

	@Test
	public void authPlainCredentialsStayOutOfTheLog() throws Exception {
		// Encoded once and reused, so the log is searched for exactly the string that was sent.
		String credentials = new Base64().encode("\0user1\0secret");
		ServerFixture.Client smtp = client("127.1.1.2");
		assertEquals("235 OK", smtp.send("AUTH PLAIN " + credentials));
		smtp.close();
		assertFalse(ServerFixture.readFile(new File("log/naramail0.log")).contains(credentials));
	}

	@Test
	public void spamListRefusesClientAndSenders() throws Exception {
		ServerFixture.Client smtp = new ServerFixture.Client(ServerFixture.smtpPort, "127.1.1.4");
		assertEquals("550 Access denied", smtp.greeting);
		smtp.close();

		smtp = client("127.1.1.2");
		assertEquals("550 Access denied", smtp.send("MAIL FROM:<spam@evil.test>"));
		assertEquals("550 Access denied", smtp.send("MAIL FROM:<anyone@bad.test>"));
		assertEquals("550 Access denied", smtp.send("MAIL FROM:<junk@other.test>"));
		assertEquals("250 OK", smtp.send("MAIL FROM:<bob@other.test>"));
		smtp.close();
	}

	@Test
	public void tooBigMessageAndTooManyRecipientsAreRefused() throws Exception {
		ServerFixture.Client smtp = client("127.0.0.1");
		smtp.send("MAIL FROM:<bob@other.test>");
		for (int i = 0; i < 100; i++)
			smtp.send("RCPT TO:<user1@naramail.test>");
		assertEquals("552 Too many recipient (max=100)", smtp.send("RCPT TO:<user1@naramail.test>"));
		smtp.close();

		StringBuffer big = new StringBuffer();
		for (int i = 0; i < 40; i++)
			big.append("line ").append(i).append(" of a message that is larger than the limit of 2000 bytes\r\n");
		assertTrue(ServerFixture.sendMail(ServerFixture.smtpPort, "bob@other.test", "user0@naramail.test",
				big.toString()).startsWith("552 message too big"));
		Thread.sleep(2000);
		// Two seconds after the 552, neither mqueue/pid nor intd/0 holds a file, and user0's
		// maildir/new does not exist: the refused message was neither queued nor delivered.
		assertEquals(0, new File("mqueue/pid").list().length + new File("mqueue/intd/0").list().length);
		assertEquals(null, new File("home/user0/maildir/new").list());
	}
}
