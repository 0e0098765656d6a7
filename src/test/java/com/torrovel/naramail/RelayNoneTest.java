package com.torrovel.naramail;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Relay mode "node" (none) without AUTH: only a client whose name is a local host may relay.
 */
public class RelayNoneTest {

	@BeforeClass
	public static void start() throws Exception {
		// No settings passed: relay mode none and no AUTH.
		ServerFixture.startServer();
	}

	@Test
	public void onlyLocalHostRelays() throws Exception {
		ServerFixture.Client smtp = new ServerFixture.Client(ServerFixture.smtpPort, "127.1.1.2");
		smtp.send("HELO client.test");
		smtp.send("MAIL FROM:<bob@other.test>");
		assertEquals("551 relaying denied", smtp.send("RCPT TO:<carol@far.test>"));
		smtp.close();

		smtp = new ServerFixture.Client(ServerFixture.smtpPort, "127.0.0.1");
		smtp.send("HELO client.test");
		smtp.send("MAIL FROM:<bob@other.test>");
		assertEquals("250 OK", smtp.send("RCPT TO:<carol@far.test>"));
		smtp.close();
	}
}
