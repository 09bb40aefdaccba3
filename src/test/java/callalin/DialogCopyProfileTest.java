/*
 * Tests the copy-profile dialog through the user interface. The dialog is opened from the menu
 * bar, set up on the event thread and closed with its buttons, and the current parameters are
 * checked afterwards. One test copies the current profile into two chosen slots and checks that
 * the ticks come back at the next opening. The other checks the error shown when no parameters are
 * loaded.
 */
package callalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

import sbgc.object.BoardParams;

public class DialogCopyProfileTest {

    /** Opens the dialog from the File menu, as a user does. */
    private static DialogCopyProfile open() throws Exception {
        JMenuItem item = TestApp.find(CallaLinApp.mainView.getFrame().getJMenuBar(), JMenuItem.class, "copyProfileMenuItem");
        SwingUtilities.invokeLater(item::doClick);
        return TestApp.waitShowing(DialogCopyProfile.class, 5000);
    }

    private static boolean[] ticks(DialogCopyProfile d) {
        boolean[] res = new boolean[5];
        // The checkboxes jCheckBoxProfile1 to jCheckBoxProfile5 map to slots 0 to 4.
        for (int i = 0; i < 5; i++) res[i] = TestApp.find(d.getContentPane(), JCheckBox.class, "jCheckBoxProfile" + (i + 1)).isSelected();
        return res;
    }

    /** The current profile, with an edit not yet written, copied into two others only; the ticks are shown again at the next opening. */
    @Test
    public void copyCurrentProfileIntoTwoOthers() throws Exception {
        TestApp.readParams();
        BoardParams params = BoardParams.getCurParams();
        int from = params.curProfile;
        // The slot two after the source gets a known value that the copy must leave alone.
        int third = params.profiles[(from + 2) % 5].power[0] = 56;
        JSpinner power = TestApp.find(CallaLinApp.mainView.getFrame().getContentPane(), JSpinner.class, "jSpinnerRollPower");
        // The power is set through the main window's spinner, not in params, so the copy has to
        // pick up the value shown there.
        SwingUtilities.invokeAndWait(() -> power.setValue(55));
        boolean[] chosen = new boolean[5];
        // Targets are one and three slots after the source, wrapping mod 5; source 4 gives slots 0
        // and 2.
        chosen[(from + 1) % 5] = chosen[(from + 3) % 5] = true;
        DialogCopyProfile d = open();
        SwingUtilities.invokeAndWait(() -> {
            TestApp.find(d.getContentPane(), JComboBox.class, "jComboBoxProfile").setSelectedIndex(from);
            for (int i = 0; i < 5; i++) TestApp.find(d.getContentPane(), JCheckBox.class, "jCheckBoxProfile" + (i + 1)).setSelected(chosen[i]);
        });
        TestApp.clickLater(d.getContentPane(), "jButtonCopy");
        TestApp.waitFor(d::isClosed, 5000);
        // An empty invokeAndWait lets the event-thread work already queued finish before the
        // checks run.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(55, ((Number) power.getValue()).intValue());
        assertEquals(55, params.profiles[(from + 1) % 5].power[0]);
        assertEquals(55, params.profiles[(from + 3) % 5].power[0]);
        assertEquals(third, params.profiles[(from + 2) % 5].power[0]);
        // Each target must get its own power array, so that later edits to one do not change the
        // other.
        assertNotSame(params.profiles[(from + 1) % 5].power, params.profiles[(from + 3) % 5].power);

        DialogCopyProfile again = open();
        assertArrayEquals(chosen, ticks(again));
        TestApp.clickLater(again.getContentPane(), "jButtoCancel");
        TestApp.waitFor(again::isClosed, 5000);
    }

    /** With no parameters loaded, Copy says so and the dialog stays open. */
    @Test
    public void copyWithoutParamsSaysSo() throws Exception {
        TestApp.start();
        BoardParams params = BoardParams.getCurParams();
        // With the current parameters cleared, Copy fails; the finally block puts them back so
        // that later tests still see them.
        BoardParams.setCurParams(null);
        try {
            DialogCopyProfile d = open();
            TestApp.clickLater(d.getContentPane(), "jButtonCopy");
            JOptionPane error = TestApp.waitOptionPane("Failed to copy: Parameters not loaded!", 5000);
            TestApp.answer(error, JOptionPane.OK_OPTION);
            // Once the error is answered, the dialog is still open, so the user can retry or
            // cancel.
            assertFalse(d.isClosed());
            TestApp.clickLater(d.getContentPane(), "jButtoCancel");
            TestApp.waitFor(d::isClosed, 5000);
        } finally {
            BoardParams.setCurParams(params);
        }
    }
}
