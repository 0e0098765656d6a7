/*
 * Starts one server on free ports, then drives it over SMTP and POP3 through ServerFixture's line
 * client and checks what lands in home and mqueue. All tests share that server and working folder,
 * so each test that delivers mail uses a mailbox of its own: user0, user1, or user2 added at run
 * time. That keeps the message counts asserted in one test independent of the order JUnit runs
 * them. One test skips the server and writes a queue body directly through MailMessage.
 */
package com.torrovel.naramail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrovel.naramail.queue.MailMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's main job: mail received over SMTP for a local (beehive) user is delivered through
 * the queue into the maildir and read back over POP3.
 */
public class ServerMailTest {

	/**
	 * Runs once for the class: files left in home and mqueue by one test are still there for the
	 * next.
	 */
	@BeforeClass
	public static void start() throws Exception {
		ServerFixture.startServer();
	}

	@Test
	public void smtpToMaildirToPop3() throws Exception {
		File maildir = new File("home/user0/maildir/new");
		// The body line "..dotted" is already dot-stuffed and sendMail appends the final "\r\n.".
		// The asserted reply answers that dot, so it proves acceptance, not delivery.
		assertEquals("250 OK", ServerFixture.sendMail(ServerFixture.smtpPort, "bob@other.test", "user0@naramail.test",
				"From: bob@other.test\r\nTo: user0@naramail.test\r\nSubject: hello\r\n\r\nfirst line\r\n..dotted"));
		// Delivery from the queue into maildir/new runs separately from the SMTP reply.
		// waitForFiles returns whatever is there after ten seconds, so the length check catches a
		// missing delivery.
		File[] delivered = ServerFixture.waitForFiles(maildir, 1);
		assertEquals(1, delivered.length);

		ServerFixture.Client pop3 = new ServerFixture.Client(ServerFixture.pop3Port);
		assertTrue(pop3.greeting.startsWith("+OK <"));
		pop3.send("USER user0");
		// send returns only the last reply line, which for POP3 is the whole status line.
		assertTrue(pop3.send("PASS secret").startsWith("+OK Maildrop has 1 messages"));
		assertTrue(pop3.send("RETR 1").startsWith("+OK"));
		// multiLine must be read before the next command; it keeps the stuffing dot, so "..dotted"
		// arrives as sent.
		List message = pop3.multiLine();
		// The trace line names other.test, the envelope sender's domain, not client.test from
		// HELO.
		assertEquals("Received: from other.test", message.get(0));
		assertTrue(message.contains("Subject: hello"));
		assertTrue(message.contains("first line"));
		// stored unstuffed, sent stuffed again
		assertTrue(message.contains("..dotted"));
		assertEquals("+OK Message 1 marked for deletion", pop3.send("DELE 1"));
		assertEquals("+OK closing session.", pop3.send("QUIT"));
		pop3.close();

		assertEquals(0, maildir.list().length);
		// the queue files of the message, which bear its name, are gone
		assertEquals(0, queueFiles(new File("mqueue"), delivered[0].getName()));
	}

	/**
	 * Counts files named name in folder and all its subfolders; a folder that does not exist lists
	 * as null and throws here.
	 */
	private int queueFiles(File folder, String name) {
		int count = 0;
		File[] files = folder.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				count += queueFiles(files[i], name);
			else if (files[i].getName().equals(name))
				count++;
		}
		return count;
	}

	@Test
	public void pop3AnswersForAMessageWhoseFileIsGone() throws Exception {
		// A fresh mailbox, so deleting its file does not change the counts other tests expect.
		File maildir = new File(ServerFixture.addUser("user2"), "maildir/new");
		ServerFixture.sendMail(ServerFixture.smtpPort, "bob@other.test", "user2@naramail.test", "Subject: gone\r\n\r\nbody");
		File[] delivered = ServerFixture.waitForFiles(maildir, 1);
		ServerFixture.Client pop3 = new ServerFixture.Client(ServerFixture.pop3Port);
		pop3.send("USER user2");
		pop3.send("PASS secret");
		// The file goes after PASS, so the session still lists message 1; RETR and TOP must both
		// answer with an error line.
		delivered[0].delete();
		assertEquals("-ERR No such message", pop3.send("RETR 1"));
		assertEquals("-ERR No such message", pop3.send("TOP 1 0"));
		pop3.close();
	}

	@Test
	public void messageBodyThatCannotBeWrittenIsNoSuccess() throws Exception {
		// a full disk: the body's file is /dev/full
		new File("mqueue/mess/9").mkdirs();
		// Writing to /dev/full fails with no space left, so create must pass that failure on as an
		// IOException.
		Files.createSymbolicLink(new File("mqueue/mess/9/1.9.1").toPath(), new File("/dev/full").toPath());
		try {
			new MailMessage("mqueue/mess", "1.9.1").create("body\r\n", "Subject: full\r\n");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void smtpRefusesBadSequenceUnknownUserAndMissingArgument() throws Exception {
		ServerFixture.Client smtp = new ServerFixture.Client(ServerFixture.smtpPort);
		// HELO without a domain is refused before the valid HELO that follows.
		assertEquals("501 domain address required", smtp.send("HELO"));
		smtp.send("HELO client.test");
		// RCPT before MAIL is out of order, as is DATA after MAIL with no accepted recipient.
		assertEquals("503 Bad Sequence of commands", smtp.send("RCPT TO:<user0@naramail.test>"));
		assertEquals("250 OK", smtp.send("MAIL FROM:<bob@other.test>"));
		assertEquals("503 Bad Sequence of commands", smtp.send("DATA"));
		// The refusal names only the local part.
		assertEquals("550 Unknown user nobody", smtp.send("RCPT TO:<nobody@naramail.test>"));
		smtp.send("QUIT");
		smtp.close();
	}

	@Test
	public void pop3ErrorPaths() throws Exception {
		File maildir = new File("home/user1/maildir/new");
		for (int i = 1; i <= 3; i++)
			ServerFixture.sendMail(ServerFixture.smtpPort, "bob@other.test", "user1@naramail.test",
					"From: bob@other.test\r\nTo: user1@naramail.test\r\n\r\nbody " + i);
		// Three messages are needed so that one can be deleted and the numbering checked on the
		// others.
		assertEquals(3, ServerFixture.waitForFiles(maildir, 3).length);

		ServerFixture.Client pop3 = new ServerFixture.Client(ServerFixture.pop3Port);
		// PASS before any USER is refused.
		assertEquals("-ERR Cannot use command here", pop3.send("PASS secret"));
		pop3.send("USER user1");
		assertEquals("-ERR Invalid auth or access denied", pop3.send("PASS wrong"));
		// A failed PASS leaves the session able to start over with USER.
		assertEquals("+OK Input password", pop3.send("USER user1"));
		assertTrue(pop3.send("PASS secret").startsWith("+OK"));

		// a second session of the same mailbox is refused while this one is open
		ServerFixture.Client second = new ServerFixture.Client(ServerFixture.pop3Port);
		second.send("USER user1");
		// The lock holds while the first session is open; the refused session stays
		// unauthenticated, so STAT is refused too.
		assertEquals("-ERR Maildrop already locked", second.send("PASS secret"));
		assertEquals("-ERR Cannot use command here", second.send("STAT"));
		second.close();

		// the messages after a deleted one are still listed
		pop3.send("DELE 1");
		// The count leaves out the deleted message, but the numbers stay: the second listed line
		// is message 3, not 2.
		assertTrue(pop3.send("LIST").startsWith("+OK 2 "));
		List list = pop3.multiLine();
		assertEquals(2, list.size());
		assertTrue(((String) list.get(1)).startsWith("3 "));
		pop3.send("UIDL");
		assertEquals(2, pop3.multiLine().size());
		assertEquals("-ERR Message deleted", pop3.send("RETR 1"));
		// Message 4 is past the three delivered.
		assertEquals("-ERR Message out of range", pop3.send("RETR 4"));

		// TOP with no body lines gives the header and the blank line after it
		pop3.send("TOP 2 0");
		List top = pop3.multiLine();
		assertTrue(top.contains("To: user1@naramail.test"));
		assertEquals("", top.get(top.size() - 1));
		pop3.send("QUIT");
		pop3.close();
		// QUIT carries out DELE 1, leaving two of the three files.
		assertEquals(2, maildir.list().length);

		// the closed session frees the mailbox
		pop3 = new ServerFixture.Client(ServerFixture.pop3Port);
		pop3.send("USER user1");
		// Logging in again shows the two remaining messages and proves the lock was released.
		assertTrue(pop3.send("PASS secret").startsWith("+OK Maildrop has 2 messages"));
		pop3.send("QUIT");
		pop3.close();
	}
}
