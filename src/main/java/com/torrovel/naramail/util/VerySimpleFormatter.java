package com.torrovel.naramail.util;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes only the message of each record and a line break.
 */
public class VerySimpleFormatter extends Formatter {

    public String format(LogRecord record) {
        // formatMessage fills in the parameters; the line break is the platform's, not CRLF.
        return new StringBuffer(formatMessage(record)).append(System.getProperty("line.separator")).toString();
    }
}
