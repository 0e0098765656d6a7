/*
 * Runs one server for every test, with relay mode all and the analysis log on, after seeding the
 * clean queue. The tests drive that server over SMTP or by writing queue files directly. Each test
 * then checks the file tree: maildir folders, entries under mqueue and the analysis log. They poll
 * or sleep because delivery runs in the server's own threads. All tests share the server and the
 * conf/passwd it reads, and the test that rewrites that file writes the original back at its end.
 */
package com.torrovel.naramail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The branches of local delivery (forward, bounce of an unknown user, loop drop), the analysis log
 * and one pass of the clean daemon that resumes at its mark.
 */
public class LocalDeliveryTest {

	/**
	 * A Received header naming naramail.test as both the sending and the receiving host. The loop
	 * test puts it twice ahead of the message's own headers.
	 */
	private static final String LOOP_RECEIVED = "Received: from naramail.test\r\n        by naramail.test\r\n"
			+ "        for user0@naramail.test; Sat, 12 Dec 2026 06:00:00 +0000\r\n";

	@BeforeClass
	public static void start() throws Exception {
		String conf = ServerFixture.testConf();
		conf = ServerFixture.set(conf, "smtp", "relay", "<relay mode=\"all\"/>");
		conf = ServerFixture.set(conf, "log", "analysis", "<analysis use=\"true\" path=\"log/analysis%g.log\"/>");
		// prepare comes before the seeded files and run after them, so the clean folder and its
		// mark are in place before run is called.
		ServerFixture.prepare(conf);
		// a message the clean daemon left at clean/5 (its mark says 4 was done last)
		ServerFixture.writeFile("mqueue/clean/mark", "4");
		// The entry's Code 1.1.1 matches the body written under mqueue/mess/1, which the last test
		// expects to be removed along with the entry.
		ServerFixture.writeFile("mqueue/clean/5/1.1.1", "Name=1.1.1\nFrom=a@b.test\nTo=c@d.test\nKind=warning\n"
				+ "ErrMessage=\nRetry=0\nCode=1.1.1\n");
		ServerFixture.writeFile("mqueue/mess/1/1.1.1", "body\n");
		ServerFixture.run();
	}

	@Test
	public void forwardFileSendsCopiesInsteadOfKeepingOne() throws Exception {
		File home = ServerFixture.addUser("forwarder");
		ServerFixture.writeFile(home + "/forward", "user1@naramail.test\ncarol@far.test\n");
		ServerFixture.sendMail(ServerFixture.smtpPort, "bob@other.test", "forwarder@naramail.test",
				"From: bob@other.test\r\nTo: forwarder@naramail.test\r\n\r\nplease forward");
		File[] copies = ServerFixture.waitForFiles(new File("home/user1/maildir/new"), 1);
		assertEquals(1, copies.length);
		assertTrue(ServerFixture.readFile(copies[0]).contains("please forward"));
		// list() gives null when the folder does not exist, so the forwarder kept no copy of its
		// own.
		assertEquals(null, new File(home, "maildir/new").list());
		// the remote copy went on through the queue, from the forwarding user
		String remoteCopy = "From=forwarder@naramail.test\nTo=carol@far.test\n";
		// Polls up to 50 times, 100 ms apart, so about five seconds, for the remote copy's queue
		// entry.
		for (int i = 0; i < 50 && !ServerFixture.holds(new File("mqueue"), remoteCopy); i++)
			Thread.sleep(100);
		assertTrue(ServerFixture.holds(new File("mqueue"), remoteCopy));
	}

	@Test
	public void aHomeWithoutItsMaildirGetsOne() throws Exception {
		File home = ServerFixture.addUser("fresh");
		// File.delete removes only an empty folder, and its result is not checked here.
		new File(home, "maildir").delete();
		ServerFixture.sendMail(ServerFixture.smtpPort, "bob@other.test", "fresh@naramail.test", "Subject: c\r\n\r\nfirst mail");
		assertEquals(1, ServerFixture.waitForFiles(new File(home, "maildir/new"), 1).length);
	}

	@Test
	public void unknownUserAtDeliveryBouncesOnceAndWarningsAreNotBounced() throws Exception {
		ServerFixture.addUser("leaving");
		ServerFixture.Client smtp = new ServerFixture.Client(ServerFixture.smtpPort);
		smtp.send("HELO client.test");
		smtp.send("MAIL FROM:<user0@naramail.test>");
		assertEquals("250 OK", smtp.send("RCPT TO:<leaving@naramail.test>"));
		String passwd = ServerFixture.readFile(new File("conf/passwd"));
		// Cuts passwd just before the leaving: entry, dropping it and every line after it. The
		// recipient accepted at RCPT is therefore unknown by the time the message is delivered.
		ServerFixture.writeFile("conf/passwd", passwd.substring(0, passwd.indexOf("leaving:")));
		smtp.send("DATA");
		smtp.send("From: user0@naramail.test\r\nTo: leaving@naramail.test\r\n\r\nare you there\r\n.");
		smtp.close();

		File[] warnings = ServerFixture.waitForFiles(new File("home/user0/maildir/new"), 1);
		assertEquals(1, warnings.length);
		String warning = ServerFixture.readFile(warnings[0]);
		assertTrue(warning.contains("From: postmaster@naramail.test"));
		assertTrue(warning.contains("Subject: Returned mail: see transcript for details"));
		assertTrue(warning.contains(">>not found user: leaving"));
		assertTrue(warning.contains("are you there"));

		// the warning for a sender who is not found either is filed, not bounced again
		ServerFixture.sendMail(ServerFixture.smtpPort, "ghost@naramail.test", "user1@naramail.test", "hello");
		// Now user1 is unknown as well. The warning to ghost, who is unknown too, must end up in
		// mqueue/clean with Kind=warning and must never produce a message to postmaster.
		ServerFixture.writeFile("conf/passwd", passwd.substring(0, passwd.indexOf("user1:")));
		Thread.sleep(5000);
		assertTrue(ServerFixture.holds(new File("mqueue/clean"), "From=postmaster@naramail.test\nTo=ghost@naramail.test\nKind=warning\n"));
		assertTrue(!ServerFixture.holds(new File("mqueue"), "To=postmaster@naramail.test"));
		ServerFixture.writeFile("conf/passwd", passwd);
	}

	@Test
	public void loopIsDroppedAtInsertAndDeliveriesAreLogged() throws Exception {
		File home = ServerFixture.addUser("looped");
		// The first message carries the loop header twice and must be dropped. The second, sent
		// after it, is the only one that may land.
		ServerFixture.sendMail(ServerFixture.smtpPort, "bob@other.test", "looped@naramail.test", LOOP_RECEIVED
				+ LOOP_RECEIVED + "From: bob@other.test\r\nTo: looped@naramail.test\r\n\r\nround and round");
		ServerFixture.sendMail(ServerFixture.smtpPort, "bob@other.test", "looped@naramail.test",
				"From: bob@other.test\r\nTo: looped@naramail.test\r\n\r\nstraight");
		File[] delivered = ServerFixture.waitForFiles(new File(home, "maildir/new"), 1);
		// The extra second gives a late copy of the first message time to show up before the files
		// are counted.
		Thread.sleep(1000);
		assertEquals(1, new File(home, "maildir/new").list().length);
		assertTrue(ServerFixture.readFile(delivered[0]).contains("straight"));

		String log = ServerFixture.readFile(new File("log/analysis0.log"));
		// For this sender and recipient, the log must hold one line ending in 1000 and one ending
		// in 3000, each after a positive number with no leading zero.
		assertTrue(log.matches("(?s).*bob@other\\.test looped@naramail\\.test [1-9][0-9]* 1000\n.*"));
		assertTrue(log.matches("(?s).*bob@other\\.test looped@naramail\\.test [1-9][0-9]* 3000\n.*"));
	}

	@Test
	public void forwardThatCannotBeQueuedKeepsTheMail() throws Exception {
		File home = ServerFixture.addUser("stuck");
		ServerFixture.writeFile(home + "/forward", "user1@naramail.test\n");
		// the forward's copy cannot be filed while the first intd stage is away
		File stage = new File("mqueue/intd/0"), away = new File("mqueue/intd/away");
		// With intd/0 renamed away, the forward's copy cannot be filed. The rename must succeed,
		// or the test would not reach that path.
		assertTrue(stage.renameTo(away));
		// The message goes straight into the local queue, body first, instead of arriving over
		// SMTP.
		ServerFixture.writeFile("mqueue/mess/1/2.1.1", "Subject: kept\r\n\r\nkept here\r\n");
		ServerFixture.writeFile("mqueue/local/2.1.1", "Name=2.1.1\nFrom=bob@other.test\nTo=stuck@naramail.test\n"
				+ "Kind=normal\nErrMessage=\nRetry=0\nCode=2.1.1\n");
		File[] kept = ServerFixture.waitForFiles(new File(home, "maildir/new"), 1);
		// Renamed back before the assertion, so intd/0 is restored even when the count is wrong.
		away.renameTo(stage);
		assertEquals(1, kept.length);
	}

	@Test
	public void cleanDaemonEmptiesTheFolderAfterItsMark() throws Exception {
		// The mark has moved from the seeded 4 to 5, the folder it names is empty, and the seeded
		// body is gone.
		assertEquals("5", ServerFixture.readFile(new File("mqueue/clean/mark")));
		assertEquals(0, new File("mqueue/clean/5").list().length);
		assertTrue(!new File("mqueue/mess/1/1.1.1").exists());
	}
}
