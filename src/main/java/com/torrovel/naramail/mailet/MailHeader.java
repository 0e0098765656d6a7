/*
 * Scans a message's header block up to the first empty line. It records whether Date, From, To and
 * X-Reply headers appear and, when loop testing, collects Received entries. getAddHeader then
 * builds the text to prepend: a Received line, a Date when none was seen, an optional extra
 * header, and From, To and a blank line when none of From, To or Date was seen. isLoop reports a
 * loop when two collected Received entries are equal, and isValidHeader requires From, To and no
 * loop. The host taken from the constructor's recipient limits which Received entries are kept.
 */
package com.torrovel.naramail.mailet;

import com.torrovel.naramail.util.RFC822;
import com.torrovel.util.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class MailHeader {
	/**
	 * Null until the first Received entry is kept; while null, isLoop returns false.
	 */
	private Vector receiveds;
	private boolean isDate = false;
	private boolean isFrom = false;
	private boolean isTo = false;
	private boolean isAutoReply = false;
	
	private String host;
	
	private final String RECEIVED = "received";
	private final String DATE = "date";
	private final String FROM = "from";
	private final String TO = "to";
	private final String XREPLY = "x-reply";
	
	private boolean loopTest = false;
	
	public MailHeader(String to) {
		try {
			MailAddress address = new MailAddress(to);
			this.host = address.getHost();
		} catch (ParseException pe) {
			// Without an '@' the whole recipient string becomes the host to match.
			this.host = to;
		}
	}
	
	public void parseHeader(BufferedReader in, boolean loopTest) throws IOException {
		String line = null;
		while ((line = in.readLine()) != null) {
			// An empty line ends the header, and the body is not read.
			if (line.length() <= 0) {
				break;
			}

			if (loopTest && compareToHeader(line, RECEIVED)) {
				// Drops the header name and the character after it, so "Received: from a.b" passes
				// " from a.b", which addReceived trims.
				addReceived(in, line.substring(RECEIVED.length() + 1));
			} else if (compareToHeader(line, DATE)) {
				isDate = true;
			} else if (compareToHeader(line, FROM)) {
				isFrom = true;
			} else if (compareToHeader(line, TO)) {
				isTo = true;
			} else if (compareToHeader(line, XREPLY)) {
				isAutoReply = true;
			}
		}
	}

	public void parseHeader(String data) throws IOException {
		BufferedReader in = new BufferedReader(new StringReader(data));
		
		// The string form always tests for loops.
		parseHeader(in, true);
		in.close();
	}
	
	public String getAddHeader(String from, String to) {
		return getAddHeader(from,to,null);
	}
		
	public String getAddHeader(String from, String to, String addHeader) {
		StringBuffer buf = new StringBuffer();
		
		buf.append(RFC822.toStringReceived(from, to));
		
		if (!isDate) {
			buf.append("Date: ");
			buf.append(new StringBuffer(String.valueOf(RFC822.toStringDateFormat(new Date()))).append("\r\n").toString());
		}
		
		if (addHeader != null) {
			buf.append(addHeader).append("\r\n");
		}
		
		// The blank line that ends a header is appended only in this branch.
		if (!isExistsHeader()) {
			buf.append(new StringBuffer("From: ").append(from).append("\r\n").toString());
			buf.append(new StringBuffer("To: ").append(to).append("\r\n").toString());
			buf.append("\r\n");
		}
		return buf.toString();
	}
	
	private boolean compareToHeader(String line, String head) {
		// Case-insensitive prefix test that needs the line to be longer than the name: "Date: x"
		// matches "date", while a bare "date" does not.
		if (line.length() > head.length() && line.substring(0, head.length()).equalsIgnoreCase(head)) {
			return true;
		}
		return false;
	}
	
	public boolean isLoop() {
		if (receiveds == null) {
			return false;
		}

		Received r1;
		Received r2;
		// Compares every pair of entries once, using Received's equals.
		for (int i=0; i<receiveds.size(); i++) {
			r1 = (Received) receiveds.elementAt(i);
			for (int j=i+1; j<receiveds.size(); j++) {
				r2 = (Received) receiveds.elementAt(j);
				if (r1.equals(r2)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isAutoReply() {
		return isAutoReply;
	}
	
	public boolean isExistsHeader() {
		return isFrom() || isTo() || isDate();
	}
	
	public boolean isValidHeader() {
		// A header is valid when it has From and To and no loop was detected.
		if (isFrom && isTo && !isLoop()) {
			return true;
		}
		return false;
	}
	
	public boolean isFrom() {
		return isFrom;
	}
	
	public boolean isTo() {
		return isTo;
	}
	
	public boolean isDate() {
		return isDate;
	}
	
	public void setFrom(boolean isFrom) {
		this.isFrom = isFrom;
	}
	
	public void setTo(boolean isTo) {
		this.isTo = isTo;
	}
	
	public void setDate(boolean isDate) {
		this.isDate = isDate;
	}
	
	// A Received entry is kept only when its first line and the two following lines all parse.
	private void addReceived(BufferedReader in, String firstline) throws IOException {
		String line = null;
		Received received = new Received();
		
		// All three lines must parse, or the entry is dropped without being added.
		if (!setReceivedValue(received, firstline.trim())) {
			return;
		}
		if ((line = in.readLine()) == null) {
			return;
		}
		if (!setReceivedValue(received, line.trim())) {
			return;
		}
		if ((line = in.readLine()) == null) {
			return;
		}
		if (!setReceivedValue(received, line.trim())) {
			return;
		}
		if (receiveds == null) {
			receiveds = new Vector();
		}
		receiveds.addElement(received);
	}
	
	private boolean setReceivedValue(Received received, String line) {
		String key = null;
		String value = null;
		
		// Lines shorter than two characters are rejected.
		if (line.length() < 2) {
			return false;
		}
		
		// Only the first two space-separated tokens count: "from mx.y.org (x)" gives key "from"
		// and value "mx.y.org".
		StringTokenizer st = new StringTokenizer(line, " ");
		if (!st.hasMoreTokens()) {
			return false;
		}
		key = st.nextToken();
		
		if (!st.hasMoreTokens()) {
			return false;
		}
		value = st.nextToken();
		
		if (key.equalsIgnoreCase(FROM)) {
			// A "from" value must equal the constructor's host, ignoring case; otherwise the whole
			// entry is dropped.
			if (!value.equalsIgnoreCase(host)) {
				return false;
			}
			received.setFrom(value);
		} else if (key.equalsIgnoreCase("by")) {
			received.setBy(value);
		} else if (key.equalsIgnoreCase("for")) {
			received.setFor(value);
		} else {
			// Any keyword other than from, by or for rejects the line.
			return false;
		}
		
		return true;
	}
	
}
