/*
 * Drives parameter reading and writing through the main window's port bar and waits for the status
 * bar's localized messages. Frames logged by BoardStandIn are classified by command id, and by
 * profile or file id where the payload carries one. These sets show what each operation sent or
 * asked for. The tests cover a normal read and one that hits a corrupt CAN map file, and Write
 * profile against Write. They also cover the traffic of each read and write selector from 50 to
 * 53.
 */
package sbgc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

import callalin.BoardStandIn;
import callalin.CallaLinApp;
import callalin.CallaLinView;
import callalin.TestApp;
import sbgc.object.BoardParams;

public class ParamsReadWriteTest {
    /**
     * Group 1 is the command id of an incoming frame, group 2 its payload as hex.
     */
    private static final Pattern FRAME = Pattern.compile("in v\\d #(\\d+) (\\w*)");
    /**
     * Read and write ids of the profile blocks, whose payload starts with the profile number.
     */
    private static final Set<Integer> PROFILE_CMDS = Set.of(21, 22, 33, 34, 62, 63, 104, 105);
    private static final Set<Integer> OTHER_CMDS = Set.of(43, 44, 108, 120, 124, 125);

    private static CallaLinView view() {
        return CallaLinApp.mainView;
    }

    private static JLabel status() {
        return TestApp.find(view().getFrame().getContentPane(), JLabel.class, "statusLabel");
    }

    /** Presses a port-bar button and waits until the status bar shows the text of the key. */
    private static void pressAndWait(String button, String statusKey) throws Exception {
        // The expected text comes from the resources, so the check holds for the shown language.
        String text = CallaLinApp.getResourceMap().getString(statusKey);
        SwingUtilities.invokeAndWait(() -> {
            // Cleared first so an earlier identical message cannot end the wait early.
            status().setText("");
            TestApp.find(view().getFrame().getContentPane(), JButton.class, button).doClick();
        });
        // The status text alone is not enough; the operation must also be finished.
        TestApp.waitFor(() -> text.equals(status().getText()) && !view().isInProgress(), 20000);
    }

    /** The parameter traffic in the stand-in's log from position start: "id", "id/profile" or "id/file". */
    private static Set<String> traffic(int start) throws Exception {
        Set<String> res = new TreeSet<>();
        // Only log text after start counts, so each step sees only its own traffic.
        Matcher m = FRAME.matcher(BoardStandIn.log().substring(start));
        while (m.find()) {
            int id = Integer.parseInt(m.group(1));
            String p = m.group(2);
            // The first two payload bytes are a little-endian file id: payload "0107" is reordered
            // to "0701", which is 1793.
            if (id == SerialCommandProcessor.CMD_READ_FILE || id == SerialCommandProcessor.CMD_WRITE_FILE) res.add(id + "/" + Integer.parseInt(p.substring(2, 4) + p.substring(0, 2), 16));
            else if (PROFILE_CMDS.contains(id)) res.add(id + "/" + p.substring(0, 2));
            else if (OTHER_CMDS.contains(id)) res.add(Integer.toString(id));
        }
        return res;
    }

    /** Read: the status says the parameters are loaded; a section that fails (a corrupt CAN map file) shows the error dialog. */
    @Test
    public void readAllParams() throws Exception {
        TestApp.connect();
        pressAndWait("buttonRead", "status.params_loaded");
        // A full read marks the parameters as coming from the board.
        assertEquals(BoardParams.LoadedFrom.BOARD, BoardParams.getCurParams().loadedFrom);

        // A three-byte file 1793 is the corrupt CAN map that makes that section fail.
        SerialCommandProcessor.writeFile(1793, new byte[] { 5, 1, 2 }, null);
        try {
            pressAndWait("buttonRead", "status.params_loaded");
            JOptionPane pane = TestApp.waitOptionPane("-Error reading CAN device map", 5000);
            TestApp.answer(pane, JOptionPane.OK_OPTION);
            // Despite the error dialog, the other sections load and the parameters are marked
            // incomplete.
            assertEquals(BoardParams.LoadedFrom.BOARD_INCOMPLETE, BoardParams.getCurParams().loadedFrom);
        } finally {
            // Runs even when an assertion fails, writing null for file 1793.
            SerialCommandProcessor.writeFile(1793, null, null);
        }
    }

    /** Write profile sends the tabs' values of the current profile only (and the board-wide ones), Write every profile; a new read returns what the board holds. */
    @Test
    public void writeCurrentProfileThenAll() throws Exception {
        TestApp.readParams();
        JSpinner power = TestApp.find(view().getFrame().getContentPane(), JSpinner.class, "jSpinnerRollPower");
        BoardParams params = BoardParams.getCurParams();
        // Five profiles, so from profile 4 the other one is 0.
        int other = (params.curProfile + 1) % 5;

        JSpinner poles = TestApp.find(view().getFrame().getContentPane(), JSpinner.class, "jSpinnerYawPoles");
        // Yaw poles are a board-wide value, so a changed value shows whether board-wide parameters
        // go out with Write profile.
        int boardWide = ((Number) poles.getValue()).intValue() + 2;

        SwingUtilities.invokeAndWait(() -> { power.setValue(77); poles.setValue(boardWide); });
        // Set only in memory, not in a tab; Write profile must not send it.
        params.profiles[other].power[0] = 66;
        pressAndWait("buttonWriteProfile", "status.profile_written");
        // Both power values are overwritten in memory so the asserts after the read can only see
        // what the board holds.
        params.profiles[params.curProfile].power[0] = 1;
        params.profiles[other].power[0] = 1;
        pressAndWait("buttonRead", "status.params_loaded");
        assertEquals(77, ((Number) power.getValue()).intValue());
        assertEquals(boardWide, ((Number) poles.getValue()).intValue());
        // The other profile kept its board value, so only the current profile was written.
        assertNotEquals(66, BoardParams.getCurParams().profiles[other].power[0]);

        BoardParams.getCurParams().profiles[other].power[0] = 66;
        SwingUtilities.invokeAndWait(() -> power.setValue(78));
        // Write sends every profile, so the other profile's 66 reaches the board this time.
        pressAndWait("buttonWrite", "status.profile_written");
        BoardParams.getCurParams().profiles[other].power[0] = 1;
        pressAndWait("buttonRead", "status.params_loaded");
        assertEquals(78, ((Number) power.getValue()).intValue());
        assertEquals(66, BoardParams.getCurParams().profiles[other].power[0]);
    }

    /** Selectors 50..53: the current profile, the adj. vars with their LUT, the CAN map, the CAN_Drv block. */
    @Test
    public void selectorsOfReaderAndWriter() throws Exception {
        TestApp.readParams();
        BoardParams params = BoardParams.getCurParams();
        // Two lowercase hex digits, as the payload shows the profile byte.
        String cur = String.format("%02x", params.curProfile);
        // Per selector, the expected read set and write set. File 1280 goes with the adj. vars and
        // 1793 is the CAN map; 120 appears in every write set.
        String[][] expected = {
            { "21/" + cur + " 33/" + cur + " 62/" + cur + " 104/" + cur,
              "105/" + cur + " 120 22/" + cur + " 34/" + cur + " 63/" + cur },
            { "122/1280 43", "120 123/1280 44" },
            { "122/1793", "120 123/1793" },
            { "124", "120 125" } };
        for (int sel = 50; sel <= 53; sel++) {
            int start = BoardStandIn.log().length();
            SwingUtilities.invokeAndWait(() -> status().setText(""));
            // Called directly, not from a button, so only the status bar tells when it ends.
            SerialCommandProcessor.readAllParams(sel);
            String loaded = CallaLinApp.getResourceMap().getString("status.params_loaded");
            TestApp.waitFor(() -> loaded.equals(status().getText()) && !view().isInProgress(), 20000);
            // Compared as sorted sets, so order and repeated frames do not matter.
            assertEquals("read " + sel, new TreeSet<>(Set.of(expected[sel - 50][0].split(" "))), traffic(start));

            start = BoardStandIn.log().length();
            // join waits for the write to end before the log is examined.
            SerialCommandProcessor.writeAllParams(BoardParams.getCurParams(), sel, null).join();
            assertEquals("write " + sel, new TreeSet<>(Set.of(expected[sel - 50][1].split(" "))), traffic(start));
        }
    }
}
