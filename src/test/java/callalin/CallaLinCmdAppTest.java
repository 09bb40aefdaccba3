package callalin;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sbgc.object.BoardParams;
import sbgc.service.SerialCommand;
import sbgc.utils.xml.XmlUtils;

/** The command line, run as its own process against a second board stand-in. */
public class CallaLinCmdAppTest {
    private static File dir;
    private static String port;

    @BeforeClass
    public static void startBoard() throws Exception {
        dir = Files.createTempDirectory("callalin-cmd").toFile();
        String base = System.getProperty("basedir", new File("").getAbsolutePath());
        Process p = new ProcessBuilder("sh", new File(base, "stubs/board/start.sh").getPath(), dir.getPath()).start();
        String pty = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        // A name of its own, since the serial library locks ports by name and the GUI holds ttyBoardApp.
        port = Files.createSymbolicLink(new File(dir, "ttyCmdBoard").toPath(), new File(pty).toPath()).toString();
    }

    @AfterClass
    public static void stopBoard() throws Exception {
        for (String name : new String[] { "board.pid", "socat.pid" }) {
            new ProcessBuilder("kill", new String(Files.readAllBytes(new File(dir, name).toPath())).trim()).start().waitFor();
        }
    }

    private static String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dgnu.io.rxtx.SerialPorts=" + port, "callalin.CallaLinCmdApp"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    /** The frame that writes block 21 of the profile in the slot, as the stand-in logs it. */
    private static String frame22(BoardParams params, int slot) throws Exception {
        SerialCommand cmd = params.formatWriteCommand(slot, 22, null);
        return "#22 " + HexFormat.of().formatHex(Arrays.copyOf(cmd.data, cmd.len));
    }

    /** write_profile puts a profile file into the given slot at the requested baud, and with -1 every profile of a whole-parameters file. */
    @Test
    public void writeProfileIntoSlotAndAll() throws Exception {
        BoardParams params = new BoardParams();
        for (int i = 0; i < 5; i++) params.profiles[i].power[0] = 10 + i;
        File single = new File(dir, "profile.xml");
        File whole = new File(dir, "params.xml");
        XmlUtils.saveProfileXML(single, params.profiles[3]);
        XmlUtils.saveParamsXML(whole, params);

        // The saved baud (9600) must not win over the requested one (57600, index 1).
        File settings = new File(dir, "callalin.properties");
        Files.writeString(settings.toPath(), "latest.serial.baud=4\n");
        run("write_profile", port, "57600", single.getPath(), "2");
        assertTrue(Files.readString(settings.toPath()).contains("latest.serial.baud=1"));
        BoardParams expected = new BoardParams();
        expected.profiles[2] = params.profiles[3];
        String log = new String(Files.readAllBytes(new File(dir, "board.log").toPath()));
        assertTrue(log.contains(frame22(expected, 2)));

        run("write_profile", port, "115200", whole.getPath(), "-1");
        log = new String(Files.readAllBytes(new File(dir, "board.log").toPath()));
        for (int i = 0; i < 5; i++) assertTrue(log.contains(frame22(params, i)));
    }

    /** Wrong argument count, bad slot, unsupported baud, unknown action and a silent board each give their message. */
    @Test
    public void errorMessages() throws Exception {
        assertTrue(run("write_profile", port, "115200").contains("Invalid number of arguments."));
        assertTrue(run("write_profile", port, "115200", "x.xml", "5").contains("Invalid profile index. Use 0..4 or -1."));
        assertTrue(run("write_profile", port, "12345", "x.xml", "0").contains("Baud rate 12345 is not supported."));
        assertTrue(run("read_profile").contains("Unknown action 'read_profile'."));

        File f = new File(dir, "silent.xml");
        XmlUtils.saveProfileXML(f, new BoardParams().profiles[0]);
        new ProcessBuilder("kill", "-STOP", new String(Files.readAllBytes(new File(dir, "board.pid").toPath())).trim()).start().waitFor();
        try {
            assertTrue(run("write_profile", port, "115200", f.getPath(), "0").contains("No response from the board."));
        } finally {
            new ProcessBuilder("kill", "-CONT", new String(Files.readAllBytes(new File(dir, "board.pid").toPath())).trim()).start().waitFor();
        }
    }
}
