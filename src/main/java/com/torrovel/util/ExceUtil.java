package com.torrovel.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceUtil {

	/**
	 * The stack trace of the throwable, as printStackTrace writes it.
	 */
	public static String print(Throwable t) {
		StringWriter out = new StringWriter();
		// PrintWriter over a Writer adds no buffer, so the trace is in out without a flush.
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
