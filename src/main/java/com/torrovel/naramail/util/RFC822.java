package com.torrovel.naramail.util;

import com.torrovel.naramail.mailet.MailAddress;
import com.torrovel.util.ParseException;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RFC822 {

	/**
	 * A SimpleDateFormat shared by all threads, used only inside the synchronized
	 * toStringDateFormat. The US locale keeps day and month names in English.
	 */
	private static SimpleDateFormat df822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
	private static DecimalFormat decimalFormat822 = new DecimalFormat("00");

	public RFC822() {
		super();
	}

	/**
	 * convert date object to date string,
	 * by adding the timezone info in it.
	 * 
	 * @param d
	 * @return
	 */
	public static synchronized String toStringDateFormat(Date d) {
		// The zone's offset at d, daylight saving included. For example, -330 minutes gives "-0530".
		int min = (TimeZone.getDefault().getOffset(d.getTime()) / 1000 / 60);
		StringBuffer sb = new StringBuffer(df822.format(d));
		sb.append(' ');
		if (min >= 0) {
			sb.append('+');
		} else {
			sb.append('-');
		}
		min = Math.abs(min);
		sb.append(decimalFormat822.format(min / 60));
		sb.append(decimalFormat822.format(min % 60));
		return sb.toString();
	}

	/**
	 * to string Received
	 * 
	 * @param from
	 * @param to
	 * @return
	 */
	public static String toStringReceived(String from, String to) {
		// Produces three lines, each ending in CRLF: from sender host, by receiver host, and for
		// the recipient followed by the date.
		StringBuffer buf = new StringBuffer();
		MailAddress fromAddress, toAddress;
		// Received: from {sender host}
		//          by {receiver host}
		//          for {receiver}; {date}
		buf.append("Received: ");

		try {
		fromAddress = new MailAddress(from);
		toAddress = new MailAddress(to);
		} catch(ParseException pe) {
			// An unparsable address yields an empty string, not a partial header.
			return "";
		}
		buf.append(new StringBuffer().append("from ").append(fromAddress.getHost()).append("\r\n").toString());
		buf.append(new StringBuffer().append("        by ").append(toAddress.getHost()).append("\r\n").toString());
		buf.append(new StringBuffer().append("        for ").append(to).append("; ").toString());
		buf.append(new StringBuffer().append(toStringDateFormat(new Date())).append("\r\n").toString());

		return buf.toString();
	}
}
