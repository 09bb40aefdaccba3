/*
 * Exercises the auto-PID dialog on the board. It reads parameters and opens the dialog from the
 * first menu. It then runs start, start with auto-save, stop, save, defaults and cancel, checking
 * the status text or the current parameters after each. A final read and write checks that the
 * saved gain stays on the board. The steps share the current parameters and the board's state, so
 * their order matters.
 */
package callalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.Test;

import sbgc.object.BoardParams;

public class DialogAutoPID2Test {
    private DialogAutoPID2 dialog;

    private void click(String button) throws Exception {
        // Buttons are found by component name inside the open dialog.
        TestApp.click(dialog.getContentPane(), button);
    }

    private void setGain(int gain) throws Exception {
        // The slider changes on the Swing event thread, and invokeAndWait makes sure the value is
        // set before the next step.
        SwingUtilities.invokeAndWait(() -> TestApp.find(dialog.getContentPane(), JSlider.class, "jSliderGainRoll").setValue(gain));
    }

    private static String status() {
        return TestApp.find(CallaLinApp.mainView.getFrame().getContentPane(), JLabel.class, "statusLabel").getText();
    }

    private static String text(String key) {
        // Expected status texts come from the dialog's resource map, so the checks follow the
        // shown wording.
        return CallaLinApp.getResourceMap(DialogAutoPID2.class).getString(key);
    }

    /** Start, start with save, stop, save and reset from the File menu; the board keeps what is saved. */
    @Test
    public void autoPidOnBoard() throws Exception {
        TestApp.readParams();
        CallaLinView view = CallaLinApp.mainView;
        JMenuBar menu = view.getFrame().getJMenuBar();
        // The click is queued with invokeLater, so this thread can go on to wait for the dialog to
        // show.
        SwingUtilities.invokeLater(() -> TestApp.find(menu.getMenu(0), JMenuItem.class, "menuAutoPID").doClick());
        dialog = TestApp.waitShowing(DialogAutoPID2.class, 10000);

        setGain(200);
        click("jButtonStart");
        TestApp.waitFor(() -> status().equals(text("info.auto_pid_started")), 5000);
        // A plain start does not copy the slider's gain into the current parameters.
        assertFalse(BoardParams.getCurParams().auto_pid_cfg2.gain[0] == 200);

        SwingUtilities.invokeAndWait(() -> TestApp.find(dialog.getContentPane(), AbstractButton.class, "jCheckBoxAutoSave").setSelected(true));
        click("jButtonStart");
        assertTrue(BoardParams.getCurParams().auto_pid_cfg2.isAutoSave());
        // With auto-save ticked, start does copy the configuration, gain 200 included.
        assertEquals(200, BoardParams.getCurParams().auto_pid_cfg2.gain[0]);

        click("jButtonStop");
        TestApp.waitFor(() -> status().equals(text("info.auto_pid_stopped")), 5000);

        setGain(150);
        click("jButtonSave");
        TestApp.waitFor(() -> status().equals(text("info.auto_pid_cfg_saved")), 5000);

        click("jButtonSetDefaults");
        // Defaults put the roll gain back to 127 and clear auto-save.
        assertEquals(127, TestApp.find(dialog.getContentPane(), JSlider.class, "jSliderGainRoll").getValue());
        assertFalse(TestApp.find(dialog.getContentPane(), AbstractButton.class, "jCheckBoxAutoSave").isSelected());
        click("jButtonCancel");
        assertFalse(dialog.isShowing());

        // the configuration is read with the parameters, and written with them
        TestApp.readParams();
        BoardParams params = BoardParams.getCurParams();
        // The 150 saved from the dialog comes back on a fresh read, and the 99 set in the
        // parameters survives a write and read.
        assertEquals(150, params.auto_pid_cfg2.gain[0]);
        params.auto_pid_cfg2.gain[0] = 99;
        TestApp.writeParams();
        TestApp.readParams();
        assertEquals(99, BoardParams.getCurParams().auto_pid_cfg2.gain[0]);
    }
}
