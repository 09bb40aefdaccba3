package sbgc.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a CSV file (';'-separated) into the "logs" folder of the working directory: a header
 * line, then one line per row. In append mode the header is written only into an empty file.
 */
public class DataLogger {
    public static final String LOG_DIR = "logs";
    public static final String SEPARATOR = ";";

    private final PrintWriter out;
    private final boolean appendToExisting;
    private List<String> header = new ArrayList<String>();

    public DataLogger(String fileName, boolean append) throws Exception {
        File file = new File(logFileByName(fileName));
        file.getParentFile().mkdirs();
        appendToExisting = append && file.length() > 0;
        out = new PrintWriter(new FileWriter(file, append), true);
    }

    /** The full path of a log file of that name. */
    public static String logFileByName(String fileName) {
        return new File(new File(Settings.getWorkingDirectory(), LOG_DIR), fileName).getPath();
    }

    public void setHeader(List<String> header) {
        this.header = header;
        if (!appendToExisting) {
            out.println(String.join(SEPARATOR, header));
        }
    }

    public List<String> getHeader() {
        return header;
    }

    /** Writes the line unchanged. */
    public void logData(String line) throws Exception {
        out.println(line);
    }

    /** Writes one row of cells. */
    public void logData(List<String> row) {
        out.println(String.join(SEPARATOR, row));
    }

    public void finish() {
        out.close();
    }
}
