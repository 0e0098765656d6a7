/*
 * Copies docs/console.help into the working folder, starts the server, and talks to its admin
 * terminal over raw sockets. session sends every line at once and reads until the terminal closes
 * the connection. Because of that, each session's input has to end in something that closes it,
 * such as a wrong password or quit. The last test runs a separate TerminalDaemon on another free
 * port to check stop and start.
 */
package com.torrovel.naramail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrovel.naramail.terminal.TerminalDaemon;
import com.torrovel.naramail.util.ConfigurationManager;

import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin terminal: password, then help, state, an unknown command and quit; stop and start of its daemon.
 */
public class TerminalTest {

	@BeforeClass
	public static void start() throws Exception {
		// The help command reads this file from the working folder; commandsAfterThePassword looks
		// for one of its lines.
		ServerFixture.writeFile("docs/console.help",
				ServerFixture.readFile(new File(System.getProperty("basedir", "../.."), "docs/console.help")));
		ServerFixture.startServer();
		// startServer waits only for the SMTP and POP3 ports, so the terminal's port is awaited
		// here.
		ServerFixture.waitForPort(ServerFixture.terminalPort);
	}

	/**
	 * Sends the lines and reads all the terminal says until it closes the connection.
	 */
	private String session(String[] lines) throws Exception {
		Socket socket = new Socket("127.0.0.1", ServerFixture.terminalPort);
		// If the terminal never closes, the read fails after ten seconds instead of hanging the
		// test.
		socket.setSoTimeout(10000);
		StringBuffer input = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			input.append(lines[i]).append("\r\n");
		socket.getOutputStream().write(input.toString().getBytes());
		InputStreamReader in = new InputStreamReader(socket.getInputStream());
		StringBuffer output = new StringBuffer();
		char[] buffer = new char[4096];
		int length;
		// Collects everything up to end of stream, which comes only when the terminal closes the
		// connection.
		while ((length = in.read(buffer)) != -1)
			output.append(buffer, 0, length);
		socket.close();
		return output.toString();
	}

	@Test
	public void wrongPasswordEndsTheSession() throws Exception {
		// After a wrong password the terminal closes at once, so "state" is never answered.
		assertEquals("password: ACCESS DENIED\r\n", session(new String[] { "guess", "state" }));
	}

	@Test
	public void commandsAfterThePassword() throws Exception {
		// CHANGE_ME is accepted as the password of the shipped configuration; "reboot" stands for
		// an unknown command.
		String output = session(new String[] { "CHANGE_ME", "help", "state", "reboot", "quit" });
		assertTrue(output.startsWith("password: ##\r\n"));
		assertTrue(output.contains("state   the name and state of each started daemon"));
		assertTrue(output.contains("## STATE\r\n"));
		// State lines end in a bare \n, while prompts end in \r\n; the SMTP daemon reports its
		// running threads over 16.
		assertTrue(output.matches("(?s).*\\[ReceiveSMTPDaemon\\]\n[0-9]+/16 thread running\n.*"));
		assertTrue(output.contains("[POP3Daemon]\n"));
		assertTrue(output.contains("Unknown command\r\n"));
		assertTrue(output.endsWith("##\r\nBYE\r\n"));
	}

	@Test
	public void stopClosesThePortAndStartOpensItAgain() throws Exception {
		int port = ServerFixture.freePort();
		// A configuration of its own, so this daemon's port differs from the running server's
		// terminal.
		ServerFixture.writeFile("conf/terminal.conf",
				ServerFixture.set(ServerFixture.shippedConf(), "terminal", "port", "<port>" + port + "</port>"));
		TerminalDaemon terminal = new TerminalDaemon(new ConfigurationManager().getConfiguration("conf/terminal.conf"),
				Logger.getLogger("log"), new ArrayList());
		terminal.start();
		ServerFixture.waitForPort(port);
		// After stop, connecting must be refused; if the connect succeeds, the test fails.
		terminal.stop();
		try {
			new Socket("127.0.0.1", port).close();
			fail("the port is still open after stop");
		} catch (ConnectException refused) {
		}
		// The same instance must reopen the port after a stop; the last stop releases it again.
		terminal.start();
		ServerFixture.waitForPort(port);
		terminal.stop();
	}
}
