package callalin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * Runs the board stand-in of stubs/board (socat and board.py) once for a test run, and makes its
 * pseudo-terminal known to nrjavaserial.
 */
public class BoardStandIn {
    private static String port;
    private static File dir;

    public static synchronized String start() throws Exception {
        if (port == null) {
            String base = System.getProperty("basedir", new File("").getAbsolutePath());
            dir = Files.createTempDirectory("callalin-board").toFile();
            Process p = new ProcessBuilder("sh", new File(base, "stubs/board/start.sh").getPath(), dir.getPath()).start();
            port = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            p.waitFor();
            System.setProperty("gnu.io.rxtx.SerialPorts", port);
            Runtime.getRuntime().addShutdownHook(new Thread(BoardStandIn::stop));
        }
        return port;
    }

    private static void stop() {
        for (String name : new String[] { "board.pid", "socat.pid" }) {
            try {
                String pid = new String(Files.readAllBytes(new File(dir, name).toPath())).trim();
                new ProcessBuilder("kill", pid).start().waitFor();
            } catch (Exception ignore) {
            }
        }
    }

    /** The stand-in's log of the frames it handled. */
    public static String log() throws Exception {
        return new String(Files.readAllBytes(new File(dir, "board.log").toPath()));
    }

    /** How often the text (a regular expression; a leading \n matches at a line's start) stands in the log. */
    public static int count(String text) throws Exception {
        return log().split(text, -1).length - 1;
    }

    /** A file in the stand-in's folder, e.g. flash.bin. */
    public static File file(String name) {
        return new File(dir, name);
    }
}
