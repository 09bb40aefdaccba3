/*
 * Drives the scripting tab of the running app through Swing: it finds the text area, labels, error
 * list and slot spinner by component name and presses named buttons. One test compiles scripts
 * without a board and checks the status line and the error list. The other needs a connected
 * board: it writes a script to a slot, reads it back, runs it and stops it. Script text is set
 * inside invokeAndWait so the edit is done on the event thread before the next click.
 */
package sbgc.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import callalin.CallaLinApp;
import callalin.TestApp;
import sbgc.script_parser.manager.CommandException;

public class TabbedPanelScriptingTest {
    static final String SCRIPT = "# counts to three\n"
            + "SET_VAR VAR(VAR1) OP(=) VALUE(0)\n"
            + "loop:\n"
            + "  SET_VAR VAR(VAR1) OP(+) VALUE(1)\n"
            + "WAIT TIME(100)\n"
            + "IF VAR(VAR1) COND(<) VALUE(3) LABEL(loop)\n"
            + "SET_SPEED YAW(RC_YAW[-30, 30])";

    private TabbedPanelScripting tab() {
        return CallaLinApp.mainView.panelScripting;
    }

    private JTextArea text() {
        return TestApp.find(tab(), JTextArea.class, "textScript");
    }

    private String status() {
        return TestApp.find(tab(), JLabel.class, "labelStatus").getText();
    }

    private String mainStatus() {
        return TestApp.find(CallaLinApp.mainView.getFrame().getContentPane(), JLabel.class, "statusLabel").getText();
    }

    private void click(String button) throws Exception {
        TestApp.click(tab(), button);
    }

    private void compile(String script) throws Exception {
        SwingUtilities.invokeAndWait(() -> text().setText(script));
        click("compileScript");
    }

    /** A script with labels, comments and parameters compiles; each bad line is listed at its line. */
    @Test
    public void compileListsErrorsAtTheirLines() throws Exception {
        TestApp.start();
        // A script with a bad line is compiled first, so the next check shows that a clean compile
        // replaces the earlier error status.
        compile("SET_VAR VAR(VAR1) OP(=) VALUE(1)\nNO_SUCH_CMD X(1)\nRESET");
        compile(SCRIPT);
        // The byte count is cut out so that only the fixed wording is compared.
        assertEquals("Compiled without errors: ", status().replaceAll("\\d+ bytes", ""));

        compile("RESET\nNO_SUCH_CMD X(1)\n# ok\nTRIGGER 1(0) 2(0) 3(0) 4(0) 5(0) 6(0) 7(0) 8(0) 9(0) 10(0) 11(0)\nWAIT TIME(fast)\nWAIT TIME(5)");
        ListModel<CommandException> errors = TestApp.find(tab(), JList.class, "listErrors").getModel();
        List<Integer> lines = new ArrayList<>();
        for (int i = 0; i < errors.getSize(); i++) lines.add(errors.getElementAt(i).getLineNum());
        assertEquals(List.of(2, 4, 5), lines);
        // getPos is a character offset into the whole text, so cutting there and keeping text up
        // to the newline must give exactly the third bad line.
        assertEquals("WAIT TIME(fast)", text().getText().substring(errors.getElementAt(2).getPos()).split("\n")[0]);
    }

    /** Upload to a slot, read back, run with the running line moving, and stop. */
    @Test
    public void uploadReadRunStop() throws Exception {
        TestApp.connect();
        SwingUtilities.invokeAndWait(() -> TestApp.find(tab(), JSpinner.class, "spinnerSlot").setValue(3));
        SwingUtilities.invokeAndWait(() -> text().setText(SCRIPT));
        click("uploadScript");
        TestApp.waitFor(() -> mainStatus().equals("Script written to slot 3"), 5000);

        SwingUtilities.invokeAndWait(() -> text().setText(""));
        click("readScript");
        TestApp.waitFor(() -> status().equals("Script read from slot 3") && mainStatus().equals(status()), 5000);
        // The script read from the slot has empty lines where the comment and the label stood, and
        // its loop target is the number 2, so it differs from SCRIPT.
        assertEquals("\nSET_VAR VAR(VAR1) OP(=) VALUE(0)\n\nSET_VAR VAR(VAR1) OP(+) VALUE(1)\nWAIT TIME(100)\n"
                + "IF VAR(VAR1) COND(<) VALUE(3) LABEL(2)\nSET_SPEED YAW(RC_YAW[-30, 30])", text().getText());

        click("runScript");
        TestApp.waitFor(() -> status().equals("Running line 5"), 5000);
        TestApp.waitFor(() -> status().equals("Running line 6"), 5000);
        TestApp.waitFor(() -> status().equals("Running line 4"), 5000);
        click("stopScript");
        // frames sent before the board took the stop may still arrive; the board's own end frame comes last
        Thread.sleep(500);
        TestApp.waitFor(() -> status().equals("Script stopped"), 3000);
        // Waiting again and checking a second time ensures that no late running-line update
        // overwrites the stopped status.
        Thread.sleep(300);
        assertEquals("Script stopped", status());
    }
}
