package com.torrovel.naramail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrovel.naramail.remote.MailExchangerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote delivery through the server's daemons: the MX of remote.test is asked of the name server
 * of dns/domain (dnsmasq as .ci/run starts it), and remote/port points the delivery at an SMTP peer
 * in this test. The peer accepts ok@, refuses full@ (550) and defers busy@ (451). Sends come from
 * user0, so the bounces land in user0's maildir; the intd stages wait one second.
 */
public class RemoteDeliveryTest {

	/** The lines of each finished peer session. */
	private static List<List<String>> sessions = new ArrayList<List<String>>();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 takes a free port, which remote/port then points delivery at.
		final ServerSocket peer = new ServerSocket(0);
		Thread thread = new Thread() {
			public void run() {
				try {
					// Serves one connection at a time. A failing accept ends the thread.
					while (true)
						talk(peer.accept());
				} catch (IOException ioe) {
				}
			}
		};
		// A daemon thread, so the peer does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		String conf = ServerFixture.testConf();
		conf = ServerFixture.set(conf, "remote", "port", "<port>" + peer.getLocalPort() + "</port>");
		// The ten-minute and one-hour stage periods become one second, so retries happen within
		// the test.
		conf = conf.replace("period=\"600000\"", "period=\"1000\"").replace("period=\"3600000\"", "period=\"1000\"");
		ServerFixture.startServer(conf);
	}

	private static void talk(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter out = new PrintWriter(socket.getOutputStream());
		List<String> lines = new ArrayList<String>();
		out.print("220 mx.remote.test\r\n");
		out.flush();
		String line;
		boolean data = false;
		// QUIT ends the session unanswered and unrecorded.
		while ((line = in.readLine()) != null && !line.equals("QUIT")) {
			lines.add(line);
			// Message lines inside DATA get no reply until the lone dot.
			if (data && !line.equals("."))
				continue;
			// The dot that ends DATA is answered "250 queued". Every other command gets "250 OK"
			// unless changed below.
			String reply = data ? "250 queued" : "250 OK";
			data = line.equals("DATA");
			if (data)
				reply = "354 go on";
			else if (line.startsWith("RCPT") && line.contains("full@"))
				reply = "550 no such user";
			else if (line.startsWith("RCPT") && line.contains("busy@"))
				reply = "451 try later";
			out.print(reply + "\r\n");
			out.flush();
		}
		socket.close();
		// Shared with the test thread, which reads it under the same lock.
		synchronized (sessions) {
			sessions.add(lines);
		}
	}

	@Test
	public void remoteRecipientReachesTheExchangerAndLeavesTheQueue() throws Exception {
		ServerFixture.sendMail(ServerFixture.smtpPort, "user0@naramail.test", "ok@remote.test",
				"From: user0@naramail.test\r\nTo: ok@remote.test\r\nSubject: far away\r\n\r\nhello there\r\n..dotted");
		List<String> lines = (List<String>) sessions("ok@remote.test", 1).get(0);
		// The sender writes a space after the colon, and the matches here include it.
		assertTrue(lines.contains("MAIL FROM: <user0@naramail.test>"));
		assertTrue(lines.contains("Subject: far away"));
		assertTrue(lines.contains("hello there"));
		// the stored line ".dotted" goes out stuffed again
		assertTrue(lines.contains("..dotted"));
		// Polls up to five seconds for the message to leave every queue folder.
		for (int i = 0; i < 50 && ServerFixture.holds(new File("mqueue"), "To=ok@remote.test\n"); i++)
			Thread.sleep(100);
		assertFalse(ServerFixture.holds(new File("mqueue"), "To=ok@remote.test\n"));
		assertFalse(ServerFixture.holds(new File("mqueue/mess"), "hello there"));
	}

	@Test
	public void unknownDomainBouncesOnceAndNothingElse() throws Exception {
		ServerFixture.sendMail(ServerFixture.smtpPort, "user0@naramail.test", "who@nothere.remote.test",
				"From: user0@naramail.test\r\nTo: who@nothere.remote.test\r\n\r\nanyone home");
		assertEquals(1, bounces("host not found: nothere.remote.test", 1).size());
		// a second filing would come back from the next intd stage within seconds
		Thread.sleep(5000);
		assertEquals(1, bounces("host not found: nothere.remote.test", 1).size());
		assertFalse(ServerFixture.holds(new File("mqueue/intd"), "To=who@nothere.remote.test\n"));
	}

	@Test
	public void permanentReplyBouncesToTheSender() throws Exception {
		ServerFixture.sendMail(ServerFixture.smtpPort, "user0@naramail.test", "full@remote.test",
				"From: user0@naramail.test\r\nTo: full@remote.test\r\n\r\nno room");
		List<File> bounces = bounces(">>550 no such user", 1);
		assertEquals(1, bounces.size());
		String bounce = ServerFixture.readFile(bounces.get(0));
		assertTrue(bounce.contains("Subject: Returned mail: see transcript for details"));
		assertTrue(bounce.contains("no room"));
		// Exactly one session, because a 550 reply is not retried.
		assertEquals(1, sessions("full@remote.test", 1).size());
	}

	@Test
	public void transientReplyGoesThroughEveryStageThenBounces() throws Exception {
		ServerFixture.sendMail(ServerFixture.smtpPort, "user0@naramail.test", "busy@remote.test",
				"From: user0@naramail.test\r\nTo: busy@remote.test\r\n\r\ncome back later");
		assertEquals(1, bounces(">>451 try later", 1).size());
		// one attempt from each of the three intd stages, the last one bounced
		assertEquals(3, sessions("busy@remote.test", 3).size());
		assertTrue(ServerFixture.holds(new File("mqueue/clean"),
				"To=busy@remote.test\nKind=retry\nErrMessage=451 try later\nRetry=2\n"));
	}

	@Test
	public void retryStageIsScannedWhileMoreMailArrivesInIt() throws Exception {
		// a message moves into stage 1 every 200 ms, more often than its period
		for (int i = 0; i < 30; i++) {
			String name = i + ".1.9";
			ServerFixture.writeFile("mqueue/mess/1/" + name, "Subject: again\r\n\r\nagain\r\n");
			ServerFixture.writeFile("mqueue/intd/1/" + name, "Name=" + name + "\nFrom=bob@other.test\n"
					+ "To=user1@naramail.test\nKind=retry\nErrMessage=\nRetry=1\nCode=" + name + "\n");
			Thread.sleep(200);
		}
		// the stage was scanned meanwhile and its mail delivered
		assertTrue(new File("home/user1/maildir/new").exists());
	}

	@Test
	public void exchangerThatDoesNotConnectLeavesNoSocketOpen() throws Exception {
		// a listener whose backlog is full leaves each further connect pending
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket[] queued = { new Socket("127.0.0.1", full.getLocalPort()), new Socket("127.0.0.1", full.getLocalPort()) };
		MailExchangerManager manager = new MailExchangerManager(null, 5000, "UDP", 1, 2, 10);
		// Counts this process's open descriptors through /proc, so this test needs Linux.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 10; i++) {
			try {
				manager.getConnection("127.0.0.1", full.getLocalPort());
			} catch (IOException notConnected) {
			}
		}
		// Ten failed connects may leave at most four extra descriptors, so each failed connect
		// must close its socket.
		assertTrue(new File("/proc/self/fd").list().length < open + 5);
		full.close();
		queued[0].close();
		queued[1].close();
	}

	/**
	 * Waits up to twenty seconds for count peer sessions with that recipient, and returns them.
	 */
	private List sessions(String recipient, int count) throws Exception {
		List found = new ArrayList();
		// 200 rounds of 100 ms is twenty seconds. The list is rebuilt each round so no session is
		// counted twice.
		for (int i = 0; i < 200 && found.size() < count; i++) {
			Thread.sleep(100);
			found.clear();
			synchronized (sessions) {
				for (int j = 0; j < sessions.size(); j++)
					if (sessions.get(j).contains("RCPT TO: <" + recipient + ">"))
						found.add(sessions.get(j));
			}
		}
		return found;
	}

	/**
	 * Waits up to twenty seconds for count messages in user0's maildir that hold the text, and
	 * returns them.
	 */
	private List<File> bounces(String text, int count) throws Exception {
		List<File> found = new ArrayList<File>();
		for (int i = 0; i < 200 && found.size() < count; i++) {
			Thread.sleep(100);
			found.clear();
			File[] files = new File("home/user0/maildir/new").listFiles();
			// files is null until the maildir exists.
			for (int j = 0; files != null && j < files.length; j++)
				if (ServerFixture.readFile(files[j]).contains(text))
					found.add(files[j]);
		}
		return found;
	}
}
