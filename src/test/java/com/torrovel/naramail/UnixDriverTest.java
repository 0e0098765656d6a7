/*
 * Exercises the unix mail driver at four levels: an SMTP server set to use the driver, crypt
 * checks against shadow-style hashes, account lookup through UserToPasswd, and maildir delivery
 * through UnixMail. The tests share only the temporary folder rule, which holds each test's home
 * folders and queue. The queued helper writes a message file into that queue so that store has a
 * file to move into a maildir.
 */
package com.torrovel.naramail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrovel.naramail.driver.unix.UnixMail;
import com.torrovel.naramail.driver.unix.UnixUserBean;
import com.torrovel.naramail.driver.unix.UserToPasswd;
import com.torrovel.naramail.jni.Crypt;
import com.torrovel.naramail.queue.MailMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The unix driver: system accounts from /etc/passwd, passwords through crypt(3), mail in
 * home/maildir. The machine's users are only read.
 */
public class UnixDriverTest {

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so homes and queue
	 * files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void serverTakesItsRecipientsFromTheSystem() throws Exception {
		// The driver url in the test config points the server at the unix driver, so RCPT TO is
		// checked against the host's accounts: root is expected to exist, the hyphenated name not.
		ServerFixture.startServer(ServerFixture.set(ServerFixture.testConf(), "driver", "url",
				"<url>com.torrovel.naramail.driver.unix.UnixDriver</url>"));
		ServerFixture.Client smtp = new ServerFixture.Client(ServerFixture.smtpPort);
		smtp.send("HELO client.test");
		smtp.send("MAIL FROM:<bob@other.test>");
		assertEquals("250 OK", smtp.send("RCPT TO:<root@naramail.test>"));
		// The 550 reply quotes only the local part of the address, not the domain.
		assertEquals("550 Unknown user naramail-nobody", smtp.send("RCPT TO:<naramail-nobody@naramail.test>"));
		smtp.send("QUIT");
		smtp.close();
	}

	@Test
	public void cryptVerifiesShadowHashes() {
		Crypt crypt = new Crypt();
		String sha512 = "$6$naramail$GJAJ4LtV/HWELBPfqaPvORHh.TaiXu.kigv.bKJBxrhTk0h6LJyyWtKcfxPOyPND8sDLjP9IXWfxdhEdYfBcy0";
		String yescrypt = "$y$j9T$6CUNVQS0mlhczsJcVKNPg1$8P2b2wb9pf4es9AWIMGn.iJSyzalJ9K6IRshO44XNsB";
		// The asserts expect hashes with either prefix to verify, and a one-letter case change to
		// fail.
		assertTrue(crypt.verifyPassword("secret", sha512));
		assertFalse(crypt.verifyPassword("Secret", sha512));
		assertTrue(crypt.verifyPassword("secret", yescrypt));
		assertFalse(crypt.verifyPassword("secret2", yescrypt));
		// a locked account takes no password
		assertFalse(crypt.verifyPassword("secret", "!" + sha512));

		UnixUserBean user = new UnixUserBean();
		user.setPassword(sha512);
		assertTrue(user.comparePassword("secret"));
		// A null password gives false rather than an exception.
		assertFalse(user.comparePassword(null));
		// no /etc/shadow line leaves the password null
		user.setPassword(null);
		assertFalse(user.comparePassword("secret"));
	}

	@Test
	public void userToPasswdFindsWholeNamesOnly() throws IOException {
		UserToPasswd passwd = new UserToPasswd();
		assertTrue(passwd.find("root"));
		UnixUserBean root = passwd.getUserInformation("root");
		assertEquals("root", root.getID());
		assertEquals(0, root.getUID());
		assertEquals(0, root.getGID());
		assertEquals("/root", root.getHome());
		// "roo" is a prefix of root, so this shows find matches whole names only.
		assertFalse(passwd.find("roo"));
		assertFalse(passwd.find("naramail-nobody"));
		// For an unknown name getUser returns null, while find returns false.
		assertNull(passwd.getUser("naramail-nobody"));
	}

	@Test
	public void unixMailStoresListsAndRemoves() throws Exception {
		File home = temp.newFolder("home");
		File cur = new File(home, "maildir/cur");
		cur.mkdirs();
		Files.write(new File(cur, "old").toPath(), "Subject: old\r\n\r\nread\r\n".getBytes());
		// The ids come from the test's own home folder, so store can set them on delivered files
		// without extra rights.
		int uid = (Integer) Files.getAttribute(home.toPath(), "unix:uid");
		int gid = (Integer) Files.getAttribute(home.toPath(), "unix:gid");
		if (uid == 0) {
			// root hands the file to another owner
			uid = 1;
			gid = 2;
		}
		UnixUserBean user = new UnixUserBean();
		user.setHome(home.getPath());
		user.setUID(uid);
		user.setGID(gid);

		MailMessage message = queued("1.7.1", "Subject: new\r\n\r\nbody\r\n");
		user.getMail().store(message);
		File stored = new File(home, "maildir/new/1.7.1");
		assertTrue(stored.exists());
		// After store the queue file is gone, so delivery moves the file rather than copying it.
		assertFalse(new File(message.getPath()).exists());
		assertEquals(uid, Files.getAttribute(stored.toPath(), "unix:uid"));
		assertEquals(gid, Files.getAttribute(stored.toPath(), "unix:gid"));

		UnixMail mail = (UnixMail) user.getMail();
		// The count takes in both new and cur: the delivered message plus "old".
		assertEquals(2, mail.count());
		assertEquals(stored.length() + new File(cur, "old").length(), mail.size());
		// Index 0 is the message in new, so new is listed before cur.
		assertEquals("1.7.1", mail.get(0).getName());
		// Marking a message deleted lowers count at once, but only remove takes the file off disk,
		// and it leaves the unmarked message in new.
		mail.setDeleted(1, true);
		assertEquals(1, mail.count());
		mail.remove();
		assertTrue(stored.exists());
		assertEquals(0, cur.list().length);

		// a missing home/maildir is made for the user; without the home nothing is stored
		File bare = temp.newFolder("bare");
		user.setHome(bare.getPath());
		user.getMail().store(queued("3.7.3", "Subject: first\r\n\r\nbody\r\n"));
		assertTrue(new File(bare, "maildir/new/3.7.3").exists());
		// A maildir that store creates is owned by the user's uid as well.
		assertEquals(uid, Files.getAttribute(new File(bare, "maildir").toPath(), "unix:uid"));
		user.setHome(new File(bare, "gone").getPath());
		message = queued("2.7.2", "Subject: lost\r\n\r\nbody\r\n");
		try {
			user.getMail().store(message);
			fail("stored without a maildir");
		} catch (IOException ioe) {
			// A failed store leaves the queued file in place, so the message is not lost.
			assertTrue(new File(message.getPath()).exists());
		}
	}

	/**
	 * The queue directory must exist before the write, and getPath is the file that store later
	 * moves.
	 */
	private MailMessage queued(String name, String text) throws IOException {
		MailMessage message = new MailMessage(new File(temp.getRoot(), "queue").getPath(), name);
		new File(message.getDirectoryPath()).mkdirs();
		Files.write(new File(message.getPath()).toPath(), text.getBytes());
		return message;
	}
}
