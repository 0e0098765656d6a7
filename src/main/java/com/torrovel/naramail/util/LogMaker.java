/*
 * Configures the logger named "log" with two handlers driven by the configuration. One is a
 * rotating file handler behind a MemoryHandler, set from log/file; the other is a console handler,
 * set from log/console. In each element, format "xml" selects XMLFormatter and anything else
 * selects SimpleFormatter. Both levels default to OFF, so with no settings nothing is written even
 * though the logger itself passes everything. Each getLog call adds fresh handlers to the same
 * named logger, so calling it twice duplicates output.
 */
package com.torrovel.naramail.util;

import com.torrovel.util.configuration.Configuration;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

/**
 * purpose      : default log factory
 */
public class LogMaker {

    // default log file path
    private final String defaultLogFilePath = "log/naramail%g.log";
    // default log file maximum size
    private final int defaultLogFileLimit = 10485760;
    // default log file rotate count
    private final int defaultLogFileCount = 10;
    // is log file append enable?
    private final boolean defaultLogFileAppend = true;

    // internal default file log level
    private final String defaultLogLevel = "OFF";

    public LogMaker() {
        super();
    }

    public Logger getLog(Configuration configuration) throws IOException {
        Logger log = Logger.getLogger("log");
        init(log, configuration);
        return log;
    }

    private void init(Logger log, Configuration configuration) throws IOException {
        log.setUseParentHandlers(false);
        log.addHandler(getFileHandler(configuration));
        log.addHandler(getConsoleHandler(configuration));
        // The logger accepts every level; filtering is left to each handler's own level.
        log.setLevel(Level.ALL);
    }

    /**
     * Defaults are log/naramail%g.log, 10485760 bytes (10 MiB) per file, 10 rotated files and
     * append mode.
     */
    private Handler getFileHandler(Configuration configuration) throws IOException {
        FileHandler fhandler = new FileHandler(configuration.getChild("log").getChild("file").getAttribute("path",
                defaultLogFilePath), configuration.getChild("log").getChild("file").getAttributeAsInteger("limit",
                defaultLogFileLimit), configuration.getChild("log").getChild("file").getAttributeAsInteger("count",
                defaultLogFileCount), configuration.getChild("log").getChild("file").getAttributeAsBoolean("append",
                defaultLogFileAppend));
        // file format
        Formatter format;
        // The comparison is case-sensitive, so "XML" gives SimpleFormatter.
        if (configuration.getChild("log").getChild("file").getAttribute("format", "").equals("xml"))
            format = new XMLFormatter();
        else
            format = new SimpleFormatter();
        fhandler.setFormatter(format);
        // file level. default OFF
        Level level = Level.parse(configuration.getChild("log").getChild("file").getAttribute("level", defaultLogLevel));
        fhandler.setLevel(level);

        // A push level of ALL sends each record that passes the handler level straight to the
        // file. The file text comes from the FileHandler's formatter, because MemoryHandler passes
        // records on unformatted.
        Handler handler = new MemoryHandler(fhandler, 1024, Level.ALL);
        handler.setFormatter(format);
        handler.setLevel(level);
        return handler;
    }

    private Handler getConsoleHandler(Configuration configuration) {
        Handler aHandler = new ConsoleHandler();
        // console format
        if (configuration.getChild("log").getChild("console").getAttribute("format", "").equals("xml"))
            aHandler.setFormatter(new XMLFormatter());
        else
            aHandler.setFormatter(new SimpleFormatter());
        // console level default OFF
        aHandler.setLevel(Level.parse(configuration.getChild("log").getChild("console").getAttribute("level", "OFF")));
        // Same level parsing as the file handler, so an invalid console level also throws
        // IllegalArgumentException.
        return aHandler;
    }

}
