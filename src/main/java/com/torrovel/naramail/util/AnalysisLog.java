/*
 * Provides a logger named "analysis" that writes one line per mail with sender, receiver, size and
 * code. The log/analysis element of the configuration turns it on; if "use" is not true, the level
 * is OFF and writeLog has no effect. When on, records pass through a MemoryHandler into a rotating
 * FileHandler formatted by VerySimpleFormatter, with path, limit, count and append read from the
 * same element and the constants below as defaults.
 */
package com.torrovel.naramail.util;

import com.torrovel.util.configuration.Configuration;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;

public class AnalysisLog {

    private Logger log;

    private final boolean USE = false;

    /**
     * FileHandler fills %g with the generation number, 0 to COUNT-1.
     */
    private final String PATH = "log/analysis%g.log";
    /**
     * 1048576 bytes is 1 MiB per file before rotation.
     */
    private final int LIMIT = 1048576;
    private final int COUNT = 10;
    private final boolean APPEND = true;

    public AnalysisLog(Configuration configuration) throws IOException {
        init(configuration);
    }

    private void init(Configuration configuration) throws IOException {
        // getLogger returns the same named logger each time, so constructing AnalysisLog again
        // adds another file handler to it.
        log = Logger.getLogger("analysis");
        // Keeps records from also reaching the root logger's console handler.
        log.setUseParentHandlers(false);
        if (configuration.getChild("log").getChild("analysis").getAttributeAsBoolean("use", USE)) {
            log.addHandler(getFileHandler(configuration));
            log.setLevel(Level.ALL);
        } else {
            log.setLevel(Level.OFF);
        }
    }

    private Handler getFileHandler(Configuration configuration) throws IOException {
        FileHandler fhandler = new FileHandler(configuration.getChild("log").getChild("analysis").getAttribute("path",
                PATH), configuration.getChild("log").getChild("analysis").getAttributeAsInteger("limit", LIMIT),
                configuration.getChild("log").getChild("analysis").getAttributeAsInteger("count", COUNT),
                configuration.getChild("log").getChild("analysis").getAttributeAsBoolean("append", APPEND));
        fhandler.setFormatter(new VerySimpleFormatter());
        fhandler.setLevel(Level.ALL);

        // With push level ALL, every record that reaches the MemoryHandler is pushed straight to
        // the file handler.
        Handler handler = new MemoryHandler(fhandler, 1024, Level.ALL);
        handler.setLevel(Level.ALL);
        return handler;
    }

    /**
     * Logs at INFO; the record is kept only when init set the level to ALL.
     */
    public void writeLog(String sender, String receiver, String mailSize, String code) {
        log.info(new StringBuffer().append(sender).append(" ").append(receiver).append(" ").append(mailSize)
                .append(" ").append(code).toString());
    }

    public void test() {
        writeLog("test_sender", "test_receiver", "1000", "0000");
    }
}
