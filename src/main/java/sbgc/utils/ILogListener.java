package sbgc.utils;

/**
 * Receives the log of a long job (the firmware upgrade).
 */
public interface ILogListener {
    /** Logs a line. */
    void trace(String message);

    /** Logs a part of a line, with no newline. */
    void append(String part);

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);
}
