/*
 * Exercises the debug tab through its named fields and buttons, and checks the text in its command
 * log. It sends raw commands and bad input, requests the board state, and turns debug-port capture
 * on and off. It then clears the log, sends a command on repeat and stops it, and opens and closes
 * the port in raw mode. The show-commands and repeat checkboxes are clicked a second time, which
 * sets them back to how they were before the test.
 */
package sbgc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import callalin.CallaLinApp;
import callalin.CallaLinView;
import callalin.TestApp;
import sbgc.service.SerialPortService;

public class TabbedPanelDebugTest {
    private Container tab() {
        return CallaLinApp.mainView.panelDebug;
    }

    private void set(String field, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> TestApp.find(tab(), JTextField.class, field).setText(text));
    }

    private void click(String button) throws Exception {
        TestApp.click(tab(), button);
    }

    /**
     * Reads the text area that the tab writes its log lines to; the checks below look for
     * substrings in it.
     */
    private String log() {
        return TestApp.find(tab(), JTextArea.class, "jTextAreaDebugCmd").getText();
    }

    /** Raw commands, repeat and stop, board state, debug-port capture, clear, and the raw port open. */
    @Test
    public void debugTabJobs() throws Exception {
        TestApp.connect();
        click("jButtonDebugClear");
        click("jCheckBoxShowCommands");
        set("jTextFieldDebugCmd", "28");
        set("jTextFieldDebugCmdData", "");
        click("jButtonDebugCmd");
        TestApp.waitFor(() -> log().contains("OUT #28") && log().contains("IN  #28"), 3000);

        // malformed input is reported in the log instead of escaping the handler
        set("jTextFieldDebugCmd", "");
        click("jButtonDebugCmd");
        TestApp.waitFor(() -> log().contains("err: "), 3000);

        click("jButtonDebugRequestState");
        TestApp.waitFor(() -> log().contains("System state:") && log().contains("CAN drivers state:"), 5000);

        click("jToggleButtonSetDebugPort");
        // Capture is switched on by one click and off by the second click at the next line.
        TestApp.waitFor(() -> log().contains("port1.in: #1") && log().contains("port1.out: #67"), 3000);
        click("jToggleButtonSetDebugPort");

        click("jButtonDebugClear");
        // realtime frames may be echoed again at once; what was shown before is gone
        assertFalse(log(), log().contains("System state:") || log().contains("CAN drivers state:"));
        click("jCheckBoxRepeat");
        set("jTextFieldDebugCmd", "1");
        click("jButtonDebugCmd");
        // split gives one piece more than the number of matches, so a length above 3 means at
        // least three sends. For example, "a OUT #1 b OUT #1 c" splits into 3 pieces for 2 sends.
        TestApp.waitFor(() -> log().split("OUT #1 ").length > 3, 3000);
        click("jButtonRepeatStop");
        // After Stop, 300 ms let any send already under way reach the log. The count must then
        // stay the same over the next 500 ms.
        Thread.sleep(300);
        int sent = log().split("OUT #1 ").length;
        Thread.sleep(500);
        assertEquals(sent, log().split("OUT #1 ").length);
        click("jCheckBoxRepeat");
        click("jCheckBoxShowCommands");

        // the raw mode opens the port without the board handshake
        CallaLinView view = CallaLinApp.mainView;
        // Disconnects on the EDT first, so the raw-mode button starts from a closed port.
        SwingUtilities.invokeAndWait(view::disconnect);
        click("jButtonDebugConnect");
        assertTrue(SerialPortService.isPortOpened());
        Thread.sleep(500);
        // 500 ms after the raw open, the view still does not report a connection.
        assertFalse(view.isConnected());
        click("jButtonDebugConnect");
        assertFalse(SerialPortService.isPortOpened());
    }
}
