/*
 * Runs the adjustable-variables tab against a connected board through its Swing components, which
 * it finds by name in the main frame. It first writes an analog slot row and a LUT text, then
 * clears them and reads them back from the board. Each button click waits for a status message,
 * and the status label is emptied before each click so an older message cannot satisfy the wait.
 * It then selects the slot row and the LUT signal and variable, and waits for the two live labels
 * to show the values computed from what was written. The tab that was showing before is selected
 * again at the end.
 */
package sbgc.ui;

import static org.junit.Assert.assertEquals;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import callalin.CallaLinApp;
import callalin.CallaLinView;
import callalin.TestApp;

public class TabbedPanelAdjVarsTest {
    /**
     * Values for columns 1 to 4 of table row 1, in that order. The first two match the signal 7
     * and variable 3 chosen later in the test.
     */
    private static final int[] SLOT = { 7, 3, 10, 50 };
    private static final String LUT = "SOURCE 7\nVAR 3 -100:0 100:200\n";

    private <T extends java.awt.Component> T find(Class<T> type, String name) {
        return TestApp.find(CallaLinApp.mainView.getFrame().getContentPane(), type, name);
    }

    /**
     * Runs on the EDT through invokeAndWait, so the components are changed only when the call
     * returns. Clearing statusLabel here is what lets clickAndWaitStatus tell the new message from
     * the previous one.
     */
    private void setSlotAndLUT(int[] values, String lut) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Only row 1 is filled; column 0 is left as it was.
            for (int c = 0; c < values.length; c++) find(JTable.class, "tableAnalog").getModel().setValueAt(values[c], 1, c + 1);
            find(JTextArea.class, "textLUT").setText(lut);
            find(JLabel.class, "statusLabel").setText("");
        });
    }

    /**
     * Fails through TestApp.waitFor if the label does not show exactly this text within 10
     * seconds.
     */
    private void clickAndWaitStatus(String button, String status) throws Exception {
        TestApp.click(CallaLinApp.mainView.getFrame().getContentPane(), button);
        TestApp.waitFor(() -> find(JLabel.class, "statusLabel").getText().equals(status), 10000);
    }

    /** Write a slot and the LUT, read them back over other values; the live state follows the slot and the LUT. */
    @Test
    public void writeReadAndLiveState() throws Exception {
        TestApp.connect();
        CallaLinView view = CallaLinApp.mainView;
        JTabbedPane tabs = find(JTabbedPane.class, "tabbedPane");
        // The selected tab is remembered so the finally block can select it again.
        java.awt.Component shown = tabs.getSelectedComponent();
        SwingUtilities.invokeAndWait(() -> view.setSelectedTab(view.panelAdjVars));
        try {
            setSlotAndLUT(SLOT, LUT);
            clickAndWaitStatus("writeAdjVars", "Parameters written to the board");
            // Zeros and an empty LUT replace the written values, so the checks below can only pass
            // if the read brings the values back from the board.
            setSlotAndLUT(new int[] { 0, 0, 0, 0 }, "");
            clickAndWaitStatus("readAdjVars", "Parameters loaded from the board");
            // The values are compared as objects, so the model must hold Integers equal to those
            // in SLOT.
            for (int c = 0; c < SLOT.length; c++) assertEquals(SLOT[c], find(JTable.class, "tableAnalog").getModel().getValueAt(1, c + 1));
            assertEquals(LUT, find(JTextArea.class, "textLUT").getText());

            // Worked numbers for the wait below: the last two slot values, 10 and 50, give a
            // middle of 30. In the LUT, signal 0 lies halfway between the points -100:0 and
            // 100:200, so it maps to 100.
            SwingUtilities.invokeAndWait(() -> {
                find(JTable.class, "tableAnalog").setRowSelectionInterval(1, 1);
                find(JSpinner.class, "spinnerLUTSignal").setValue(7);
                find(JSpinner.class, "spinnerLUTVar").setValue(3);
            });
            // input signals are 0 on the stand-in: the slot gives its middle value, the LUT interpolates
            TestApp.waitFor(() -> find(JLabel.class, "labelVarState").getText().equals("Signal 0, value 30")
                    && find(JLabel.class, "labelLUTState").getText().equals("Signal 0, value 100"), 5000);
        } finally {
            SwingUtilities.invokeAndWait(() -> tabs.setSelectedComponent(shown));
        }
    }
}
