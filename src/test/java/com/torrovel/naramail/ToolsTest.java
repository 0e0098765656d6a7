/*
 * Lays out the working folder with the SMTP mail size capped at 300 and points the naramail
 * property at it. It then adds users sim0 and sim1 through SimulatorEnvironment and starts the
 * server. The Inject tests queue into mqueue/inject and mqueue/pid, and the running server
 * delivers from there into the users' maildirs. The last two tests use no server: PerformanceTest
 * reads a log of its own, and the queue test uses fresh ObjectQueue and StringQueue objects.
 */
package com.torrovel.naramail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrovel.naramail.inject.Inject;
import com.torrovel.naramail.inject.InjectHandler;
import com.torrovel.naramail.test.PerformanceTest;
import com.torrovel.naramail.test.SimulatorEnvironment;
import com.torrovel.util.ObjectQueue;
import com.torrovel.util.StringQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The inject command against a running server, the users SimulatorEnvironment writes,
 * PerformanceTest's averaging, and closing the queues a thread pool's workers wait on.
 */
public class ToolsTest {

	@BeforeClass
	public static void start() throws Exception {
		// prepare, not startServer, so the simulated users can be added before the server runs.
		ServerFixture.prepare(ServerFixture.set(ServerFixture.testConf(), "smtp", "mailsize", "<mailsize max=\"300\"/>"));
		// the working folder is the install folder: conf/naramail.conf and the queue folder mqueue
		System.setProperty("naramail", new File("").getAbsolutePath());
		// Makes two users, sim0 and sim1, with homes under home, written to conf/passwd.
		SimulatorEnvironment.main(new String[] { "sim", "pw", ServerFixture.DOMAIN, "home", "2", "conf/passwd" });
		ServerFixture.run();
	}

	@Test
	public void simulatorUsersReceiveMailInTheirHomes() throws Exception {
		assertEquals("250 OK", ServerFixture.sendMail(ServerFixture.smtpPort, "bob@other.test", "sim1@naramail.test",
				"Subject: simulated\r\n\r\nbody"));
		File[] delivered = ServerFixture.waitForFiles(new File("home/sim1/maildir/new"), 1);
		assertEquals(1, delivered.length);
		assertTrue(ServerFixture.readFile(delivered[0]).contains("Subject: simulated"));
	}

	@Test
	public void injectQueuesTextAndFilesUnderTheSizeLimit() throws Exception {
		String big = "0123456789";
		// Doubling gives 10, 20, 40, 80, 160 and then 320, the first length over the 300 limit.
		while (big.length() <= 300)
			big += big;
		new Inject(new String[] { "alice@other.test", "sim0@naramail.test", big });
		// The oversized text is refused before anything is written to either queue folder.
		assertEquals(0, new File("mqueue/inject").list().length);
		assertEquals(0, new File("mqueue/pid").list().length);

		new Inject(new String[] { "alice@other.test", "sim0@naramail.test", "injected text" });
		ServerFixture.writeFile("message.txt", "Subject: from a file\r\n\r\nfile body\r\n");
		new Inject(new String[] { "alice@other.test", "sim0@naramail.test", "-f", "message.txt" });
		File[] delivered = ServerFixture.waitForFiles(new File("home/sim0/maildir/new"), 2);
		// One more second to make sure no third message, such as the oversized one, arrives late.
		Thread.sleep(1000);
		assertEquals(2, new File("home/sim0/maildir/new").list().length);
		// The two files can be listed in either order, so both texts are searched together.
		String text = ServerFixture.readFile(delivered[0]) + ServerFixture.readFile(delivered[1]);
		// the plain text got From, To and Date; the file's text came with its own header
		assertTrue(text.contains("From: alice@other.test\r\nTo: sim0@naramail.test\r\n\r\ninjected text"));
		assertTrue(text.contains("Subject: from a file\r\n\r\nfile body"));
	}

	@Test
	public void injectReportsAMessageItCouldNotQueue() throws Exception {
		File pid = new File("mqueue/pid"), away = new File("mqueue/pid.away");
		// With the pid folder moved away, queuing fails; the finally block puts it back for the
		// tests after this one.
		assertTrue(pid.renameTo(away));
		PrintStream console = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err));
		try {
			new Inject(new String[] { "alice@other.test", "sim0@naramail.test", "no queue" });
		} finally {
			System.setErr(console);
			away.renameTo(pid);
		}
		// Inject reports the failure on standard error instead of throwing.
		assertTrue(err.toString().startsWith("unable to inject: "));
	}

	@Test
	public void partThatFailsMidwayIsNotQueued() throws Exception {
		File home = ServerFixture.addUser("partial");
		MimeBodyPart attachment = new MimeBodyPart();
		// gone.txt does not exist, so reading the part fails while inject writes the message.
		attachment.attachFile("gone.txt");
		MimeMessage message = new MimeMessage((Session) null);
		message.setContent(new MimeMultipart(attachment));
		InjectHandler handler = new InjectHandler();
		// the queue folders and size limit that Inject sets
		handler.init("mqueue/inject", "mqueue/pid", 300);
		try {
			handler.inject("alice@other.test", "partial@naramail.test", message);
			fail();
		} catch (IOException expected) {
		}
		Thread.sleep(3000);
		// maildir/new was never created, so list() is null: nothing was delivered in three
		// seconds.
		assertEquals(null, new File(home, "maildir/new").list());
	}

	@Test
	public void performanceTestAveragesEachName() throws Exception {
		// The send lines average to 401/3 and 204/3, printed as 133 and 68. Averaging the first
		// two (125.5) and then with 150 would give 137.75. The extra spaces in the second send
		// line must parse too.
		ServerFixture.writeFile("perf.log", "send: 120 64\ninsert: 10 8\nsend:  131   70\nsend: 150 70\n");
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			PerformanceTest.main(new String[] { "queue", "perf.log" });
		} finally {
			System.setOut(console);
		}
		// the average of all three send lines, not of the first two's average and the third
		assertTrue(out.toString().contains("send 133 68\n"));
		assertTrue(out.toString().contains("insert 10 8\n"));
	}

	@Test
	public void closeWakesEveryThreadWaitingOnAQueue() throws Exception {
		final ObjectQueue objects = new ObjectQueue();
		final StringQueue strings = new StringQueue();
		// Even workers wait on objects and odd ones on strings, two threads per queue.
		Thread[] workers = new Thread[4];
		for (int i = 0; i < workers.length; i++) {
			final boolean onObjects = i % 2 == 0;
			workers[i] = new Thread() {
				public void run() {
					if (onObjects)
						objects.get();
					else
						strings.get();
				}
			};
			workers[i].setDaemon(true);
			workers[i].start();
		}
		// Half a second lets the workers block in get before the queues close.
		Thread.sleep(500);
		objects.close();
		strings.close();
		for (int i = 0; i < workers.length; i++) {
			// Each worker must end within two seconds of close, which proves close woke it.
			workers[i].join(2000);
			assertTrue(!workers[i].isAlive());
		}
	}
}
