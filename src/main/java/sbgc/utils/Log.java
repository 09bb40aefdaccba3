/*
 * Wraps a log4j Logger so that callers log through one small class. getLogger makes a wrapper for
 * each name, and each level method passes its message to the same log4j level. stackTrace turns a
 * throwable into one error entry. Two static text helpers need no logger.
 */
package sbgc.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Thin wrapper around a log4j logger.
 */
public class Log {
    private final Logger logger;

    public Log(Logger logger) {
        this.logger = logger;
    }

    public static Log getLogger(String name) {
        return new Log(Logger.getLogger(name));
    }

    public static String join(Collection<String> items, String separator) {
        return String.join(separator, items);
    }

    /** Formats milliseconds as seconds with three decimals, e.g. 1234 gives "1.234". */
    public static String formatTimeMs(long ms) {
        // Whole seconds, then the remainder padded to three digits, so 5 gives "0.005" and not
        // "0.5".
        return String.format("%d.%03d", ms / 1000, ms % 1000);
    }

    public void trace(String msg) {
        logger.trace(msg);
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String msg, Throwable e) {
        logger.error(msg, e);
    }

    public void stackTrace(Throwable e) {
        // The trace is printed into a string first, so the whole trace goes out as one error
        // entry.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        logger.error(sw.toString());
    }
}
