package com.torrovel.naramail;

import com.torrovel.naramail.server.NaramailServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lays out a working folder as the server expects it (surefire runs the tests in target/test-work)
 * from the shipped conf/naramail.conf, starts the server, and talks SMTP and POP3 to it.
 */
public class ServerFixture {

	public static final String DOMAIN = "naramail.test";

	private static NaramailServer server;
	public static int smtpPort;
	public static int pop3Port;
	public static int terminalPort;

	/**
	 * The shipped configuration with free ports for SMTP, POP3 and the terminal.
	 */
	public static String testConf() throws IOException {
		// Each call picks new ports, so a class that calls it again must use the fields
		// afterwards.
		smtpPort = freePort();
		pop3Port = freePort();
		terminalPort = freePort();
		String conf = shippedConf();
		conf = set(conf, "smtp", "port", "<port>" + smtpPort + "</port>");
		conf = set(conf, "pop3", "port", "<port>" + pop3Port + "</port>");
		return set(conf, "terminal", "port", "<port>" + terminalPort + "</port>");
	}

	public static void startServer() throws IOException {
		startServer(testConf());
	}

	/**
	 * Starts the server of this test class (surefire gives each class a JVM of its own) with
	 * beehive users user0 and user1, password secret.
	 */
	public static void startServer(String conf) throws IOException {
		prepare(conf);
		run();
	}

	/**
	 * Lays out the working folder with the configuration and users user0 and user1.
	 */
	public static void prepare(String conf) throws IOException {
		layout(conf);
		// The passwd file is emptied first because addUser appends to it.
		writeFile("conf/passwd", "");
		addUser("user0");
		addUser("user1");
	}

	/**
	 * Starts the server on the working folder as it is laid out.
	 */
	public static void run() throws IOException {
		server = new NaramailServer();
		server.start();
		// Only SMTP and POP3 are waited for; the terminal's port is not.
		waitForPort(smtpPort);
		waitForPort(pop3Port);
	}

	/**
	 * The daemons open their ports in threads of their own: waits up to ten seconds for one.
	 */
	public static void waitForPort(int port) throws IOException {
		// 100 ms apart; the 101st failed attempt, about ten seconds in, rethrows the connection
		// error.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException ioe) {
				if (i == 100)
					throw ioe;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}
	}

	public static String shippedConf() throws IOException {
		// Without basedir, ../.. from target/test-work reaches the project root.
		return readFile(new File(System.getProperty("basedir", "../.."), "conf/naramail.conf"));
	}

	/**
	 * Replaces the first element of that name inside the section with the given text.
	 */
	public static String set(String conf, String section, String element, String text) {
		// Group 1 runs from the section's opening tag to the element without crossing the
		// section's end; the element ends at /> or at its own closing tag. \b keeps <port from
		// matching a longer name, and the lazy quantifiers take the first match.
		Pattern pattern = Pattern.compile("(<" + section + ">(?:(?!</" + section + ">).)*?)<" + element
				+ "\\b[^>]*?(?:/>|>.*?</" + element + ">)", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(conf);
		// A section or element not found fails at once, so no test runs on the shipped value
		// unnoticed.
		if (!matcher.find())
			throw new IllegalArgumentException(section + "/" + element);
		return conf.substring(0, matcher.start()) + matcher.group(1) + text + conf.substring(matcher.end());
	}

	/**
	 * Writes the configuration, the domain list and the log folder into the working folder.
	 */
	public static void layout(String conf) throws IOException {
		// Clears the queue, homes and logs that an earlier run left in the shared working folder.
		delete(new File("mqueue"));
		delete(new File("home"));
		delete(new File("log"));
		new File("log").mkdirs();
		new File("home").mkdirs();
		writeFile("conf/naramail.conf", conf);
		writeFile("conf/domain.list", DOMAIN + " localhost\n");
	}

	public static File addUser(String id) throws IOException {
		File home = new File("home", id).getAbsoluteFile();
		new File(home, "maildir").mkdirs();
		// Opened for appending: one line per user.
		FileWriter out = new FileWriter("conf/passwd", true);
		out.write(id + ":secret:" + DOMAIN + ":100:100:" + id + ":" + home.getPath() + "\n");
		out.close();
		return home;
	}

	public static void delete(File file) {
		// listFiles is null for a plain or missing file, which ends the recursion; deleting a
		// missing file does nothing.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		file.delete();
	}

	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	public static void writeFile(String path, String text) throws IOException {
		File file = new File(path);
		// A bare file name has no parent folder to create.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}

	public static String readFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Whether a file under the folder, or under its subfolders, holds the text.
	 */
	public static boolean holds(File folder, String text) throws IOException {
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				if (files[i].isDirectory() ? holds(files[i], text) : readFile(files[i]).contains(text))
					return true;
			} catch (NoSuchFileException moved) {
				// a daemon moved it on meanwhile: the callers look again
			}
		}
		return false;
	}

	/**
	 * Waits up to ten seconds until the folder holds count files, and returns them.
	 */
	public static File[] waitForFiles(File folder, int count) throws InterruptedException {
		File[] files = null;
		// 100 tries 100 ms apart; after ten seconds it returns what is there, possibly fewer files
		// or an empty array for a missing folder, so callers check the length.
		for (int i = 0; i < 100; i++) {
			files = folder.listFiles();
			if (files != null && files.length >= count)
				return files;
			Thread.sleep(100);
		}
		return files == null ? new File[0] : files;
	}

	/**
	 * A line client of a text protocol: reply lines of SMTP (with continuations) and POP3.
	 */
	public static class Client {
		private Socket socket;
		private BufferedReader in;
		private PrintWriter out;
		public String greeting;

		public Client(int port) throws IOException {
			this(port, "127.0.0.1");
		}

		public Client(int port, String from) throws IOException {
			// Binds the local end to from on any port, so a test can connect from 127.0.0.2.
			socket = new Socket("127.0.0.1", port, java.net.InetAddress.getByName(from), 0);
			// A missing reply fails after 20 seconds instead of hanging the test.
			socket.setSoTimeout(20000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream());
			// The greeting is read here so that the first send returns the reply to its own line.
			greeting = reply();
		}

		/**
		 * Sends a line and returns the last line of the reply.
		 */
		public String send(String line) throws IOException {
			write(line);
			return reply();
		}

		public void write(String line) {
			out.print(line + "\r\n");
			out.flush();
		}

		public String readLine() throws IOException {
			return in.readLine();
		}

		public String reply() throws IOException {
			String line = in.readLine();
			// SMTP continuation lines carry '-' after the code: "250-first" is skipped, "250 OK"
			// returned.
			while (line != null && line.length() > 3 && line.charAt(3) == '-')
				line = in.readLine();
			return line;
		}

		/**
		 * The lines of a POP3 multi-line answer up to the final dot.
		 */
		public List<String> multiLine() throws IOException {
			List<String> lines = new ArrayList<String>();
			String line;
			// Lines come back as sent, dot-stuffing included; a closed connection also ends the
			// list.
			while ((line = in.readLine()) != null && !line.equals("."))
				lines.add(line);
			return lines;
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	/**
	 * Sends one message over SMTP and returns the reply to the final dot.
	 */
	public static String sendMail(int port, String from, String to, String message) throws IOException {
		Client smtp = new Client(port);
		smtp.send("HELO client.test");
		smtp.send("MAIL FROM:<" + from + ">");
		smtp.send("RCPT TO:<" + to + ">");
		smtp.send("DATA");
		// The CRLF and dot end DATA.
		String reply = smtp.send(message + "\r\n.");
		smtp.send("QUIT");
		smtp.close();
		return reply;
	}
}
