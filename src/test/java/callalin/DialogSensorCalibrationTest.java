/*
 * Drives the sensor calibration dialog through its named buttons, against the board reached
 * through BoardStandIn's port, and checks what the Advanced tab reads back. Each test opens the
 * dialog with open() and ends with close(). Helpers find components by name with TestApp and wait
 * on signs of progress: the progress bar's visibility, face label borders and icons, or option
 * panes. Buttons that open a modal confirmation or progress window are clicked with clickLater, so
 * the test thread stays free to answer that window.
 */
package callalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class DialogSensorCalibrationTest {
    /**
     * Face label names in a fixed order. The index that face() returns points into this array, and
     * the accelerometer temperature step maps an entry to its temperature label by swapping the
     * prefix, so "jLabel_y" becomes "jLabelTemp_y".
     */
    private static final String[] FACES = { "jLabel_X", "jLabel_x", "jLabel_Y", "jLabel_y", "jLabel_Z", "jLabel_z" };

    /** Opens the dialog with the Hardware tab's calibration helper button. */
    private static DialogSensorCalibration open() throws Exception {
        TestApp.connect();
        JButton helper = TestApp.find(CallaLinApp.mainView.panelHardware, JButton.class, "jButtonCalibHelper");
        // A disabled button would ignore doClick, so the test waits up to 5 s for the button to be
        // enabled before clicking.
        TestApp.waitFor(helper::isEnabled, 5000);
        // The click runs on the event thread, and the call returns once the click handler has
        // finished; the dialog is then looked up among the showing windows.
        SwingUtilities.invokeAndWait(helper::doClick);
        DialogSensorCalibration d = TestApp.waitShowing(DialogSensorCalibration.class, 5000);
        // This first Advanced read fills the spinners with the board's values, so value() gives
        // board data even in tests that never press Read themselves.
        TestApp.click(d, "jButtonAdvancedRead");
        return d;
    }

    private static void close(DialogSensorCalibration d) throws Exception {
        TestApp.click(d, "jButtonFinish");
        // click() waits on the event thread, so Finish must already have closed the dialog by the
        // time this check runs.
        assertTrue(d.isClosed());
    }

    private static JSpinner spinner(DialogSensorCalibration d, String name) {
        return TestApp.find(d, JSpinner.class, "jSpinner" + name);
    }

    /**
     * Gives the spinner's current contents without asking the board again, unlike read().
     */
    private static double value(DialogSensorCalibration d, String name) {
        return ((Number) spinner(d, name).getValue()).doubleValue();
    }

    /** Reads the board's calibration into the Advanced tab and gives one value. */
    private static double read(DialogSensorCalibration d, String name) throws Exception {
        TestApp.click(d, "jButtonAdvancedRead");
        return value(d, name);
    }

    private static JLabel label(DialogSensorCalibration d, String name) {
        return TestApp.find(d, JLabel.class, name);
    }

    /** The face label the board reports as the one up. */
    private static int face(DialogSensorCalibration d) throws Exception {
        // The one-element array lets the lambda pass out its result; -1 means no face found yet.
        int[] face = { -1 };
        TestApp.waitFor(() -> {
            // A label counts as facing up when it has any border; if several labels have one, the
            // last index found wins.
            for (int i = 0; i < 6; i++) if (label(d, FACES[i]).getBorder() != null) face[0] = i;
            return face[0] >= 0;
        }, 3000);
        // If no label gets a border within 3 s, waitFor throws, so -1 is never returned.
        return face[0];
    }

    /** Waits for a board calibration to show its progress and to finish. */
    private static void waitCalibration(DialogSensorCalibration d) throws Exception {
        JProgressBar bar = TestApp.find(d, JProgressBar.class, "jProgressBar");
        // Both waits are needed: waiting only for the bar to hide could pass before the
        // calibration has even started.
        TestApp.waitFor(bar::isVisible, 3000);
        TestApp.waitFor(() -> !bar.isVisible(), 10000);
    }

    private static void answer(int option) throws Exception {
        TestApp.answer(TestApp.waitOptionPane(15000), option);
    }

    /** Answers the message that an advanced calibration finished; an error in its place fails. */
    private static void answerFinished() throws Exception {
        // Only a pane whose message contains this text matches, so an error pane in its place runs
        // the wait out to its timeout and the test fails.
        TestApp.answer(TestApp.waitOptionPane("The calibration finished", 15000), JOptionPane.OK_OPTION);
    }

    /** Temperature, face, progress and the chosen IMU follow the board's answers. */
    @Test
    public void liveViewFollowsBoard() throws Exception {
        DialogSensorCalibration d = open();
        TestApp.waitFor(() -> label(d, "jLabelTemperature").getText().equals("30℃"), 3000);
        // The result is discarded; the call only requires that some face label gets a border
        // within 3 s.
        face(d);
        TestApp.click(d, "jToggleButtonFrameIMU");
        TestApp.waitFor(() -> d.curSensorType == 2, 3000);
        TestApp.click(d, "jToggleButtonCameraIMU");
        TestApp.waitFor(() -> d.curSensorType == 1, 3000);
        TestApp.click(d, "jButtonGyroCalibrate");
        waitCalibration(d);
        close(d);
    }

    /** Calibrate, reset, temperature calibration and compensation, factory save and restore with their confirmations. */
    @Test
    public void accAndGyroActions() throws Exception {
        DialogSensorCalibration d = open();
        TestApp.click(d, "jButtonGyroReset");
        // The delta of 0 requires an exact zero after reset; after the calibration the board
        // reports exactly 12.
        assertEquals(0, read(d, "GyroBiasX"), 0);
        TestApp.click(d, "jButtonGyroCalibrate");
        waitCalibration(d);
        assertEquals(12, read(d, "GyroBiasX"), 0);
        // The factory save asks for confirmation in a modal pane. invokeAndWait would block the
        // test thread until that pane closed, and only the test thread can close it.
        TestApp.clickLater(d, "jButtonGyroSaveFactory");
        answer(JOptionPane.OK_OPTION);
        // Resetting after the factory save means the restore below must visibly bring back 12.
        TestApp.click(d, "jButtonGyroReset");
        assertEquals(0, read(d, "GyroBiasX"), 0);
        TestApp.clickLater(d, "jButtonGyroRestoreFactory");
        answer(JOptionPane.CANCEL_OPTION);
        assertEquals(0, read(d, "GyroBiasX"), 0);
        TestApp.clickLater(d, "jButtonGyroRestoreFactory");
        answer(JOptionPane.OK_OPTION);
        // The restore may take effect later, so each poll presses Read again until the bias is 12.
        TestApp.waitFor(() -> read(d, "GyroBiasX") == 12, 3000);

        // Counts how often this command string has been sent so far. The later assertion then
        // requires exactly one more send, which shows that Cancel sent nothing and OK sent it
        // once.
        int starts = BoardStandIn.count("#103 0103");
        TestApp.clickLater(d, "jButtonGyroTempCalib");
        answer(JOptionPane.CANCEL_OPTION);
        TestApp.clickLater(d, "jButtonGyroTempCalib");
        answer(JOptionPane.OK_OPTION);
        TestApp.waitFor(() -> TestApp.find(d, JProgressBar.class, "jProgressBar").isVisible(), 3000);
        assertEquals(starts + 1, BoardStandIn.count("#103 0103"));

        // the accelerometer's calibration takes over the board from the long gyro one
        TestApp.click(d, "jButtonAccReset");
        // The face is read after the reset, so the icon checks below follow the face that is
        // currently up.
        int face = face(d);
        TestApp.click(d, "jButtonAccCalibrate");
        waitCalibration(d);
        assertTrue(label(d, FACES[face]).getIcon() != null);
        TestApp.click(d, "jButtonAccReset");
        TestApp.waitFor(() -> label(d, FACES[face]).getIcon() == null, 3000);

        JLabel temp = label(d, FACES[face(d)].replace("jLabel_", "jLabelTemp_"));
        Icon before = temp.getIcon();
        TestApp.click(d, "jButtonAccTempCalib");
        waitCalibration(d);
        // The icons are compared by reference, so any new Icon object counts as a change.
        TestApp.waitFor(() -> temp.getIcon() != before, 3000);

        // Each pair holds a checkbox name and a command prefix. The expected command adds "05" if
        // the box was selected before the click, or "04" if it was not; for example, an unselected
        // gyro box expects "#103 0104".
        for (String[] box : new String[][] { { "jCheckBoxTempAcc", "#65 01" }, { "jCheckBoxTempGyro", "#103 01" } }) {
            AbstractButton b = TestApp.find(d, AbstractButton.class, box[0]);
            String sent = box[1] + (b.isSelected() ? "05" : "04");
            int n = BoardStandIn.count(sent);
            TestApp.click(d, box[0]);
            assertEquals(n + 1, BoardStandIn.count(sent));
        }
        close(d);
    }

    /** The calibration saved to a file comes back from it after a change. */
    @Test
    public void backupAndRestoreFile() throws Exception {
        DialogSensorCalibration d = open();
        double bias = value(d, "AccBiasZ");
        // A new temporary directory, so the file does not exist until the backup writes it.
        File file = new File(Files.createTempDirectory("imucalib").toFile(), "main.imucalib");
        TestApp.clickLater(d, "jButtonBackupToFile");
        TestApp.choose(file, 5000);
        // The wait is on the file length, not only on its existence, so it ends only once more
        // than 84 bytes are on disk.
        TestApp.waitFor(() -> file.length() > 84, 5000);

        // Moving the bias by 5 gives the file restore a change to undo.
        SwingUtilities.invokeAndWait(() -> spinner(d, "AccBiasZ").setValue(bias + 5));
        TestApp.click(d, "jButtonAdvancedWrite");
        assertEquals(bias + 5, read(d, "AccBiasZ"), 1e-4);
        TestApp.clickLater(d, "jButtonRestoreFromFile");
        TestApp.choose(file, 5000);
        // The restore from the file is polled with fresh reads, since its result can reach the
        // board later.
        TestApp.waitFor(() -> Math.abs(read(d, "AccBiasZ") - bias) < 1e-4, 5000);
        close(d);
    }

    /** The progress bar of the progress dialog. */
    private static JProgressBar bar(Container c) {
        // Searches depth-first and returns the first progress bar found, or null if the tree holds
        // none.
        for (Component child : c.getComponents()) {
            JProgressBar found = child instanceof JProgressBar ? (JProgressBar) child
                    : child instanceof Container ? bar((Container) child) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** Values edited on the Advanced tab are written to the board and read back. */
    @Test
    public void advancedReadEditWrite() throws Exception {
        DialogSensorCalibration d = open();
        SwingUtilities.invokeAndWait(() -> spinner(d, "GyroOrth_Z_y").setValue(0.25));
        TestApp.click(d, "jButtonAdvancedWrite");
        // Clearing the spinner before the read proves that 0.25 comes back from the board, not
        // from the spinner's leftover value.
        SwingUtilities.invokeAndWait(() -> spinner(d, "GyroOrth_Z_y").setValue(0.0));
        assertEquals(0.25, read(d, "GyroOrth_Z_y"), 1e-6);
        close(d);
    }

    /** Multipoint and external-gyro calibrations fit the stand-in's sensor errors; too few positions is an error. */
    @Test
    public void multipointAndExtGyroCalibration() throws Exception {
        DialogSensorCalibration d = open();
        TestApp.clickLater(d, "jButtonCalibAccGyroMultipoint");
        DialogProgress progress = TestApp.waitShowing(DialogProgress.class, 5000);
        JProgressBar bar = bar(progress);
        // Finishing at only 5 percent gives too few static positions, and an error pane is
        // expected.
        TestApp.waitFor(() -> bar.getValue() >= 5, 10000);
        TestApp.press(progress, "Finish");
        JOptionPane error = TestApp.waitOptionPane(10000);
        assertTrue(String.valueOf(error.getMessage()).contains("static positions"));
        TestApp.answer(error, JOptionPane.OK_OPTION);
        TestApp.waitFor(() -> !progress.isShowing(), 3000);

        TestApp.clickLater(d, "jButtonCalibAccGyroMultipoint");
        DialogProgress progress2 = TestApp.waitShowing(DialogProgress.class, 5000);
        JProgressBar bar2 = bar(progress2);
        // This time the run goes on until the bar reaches 53 (up to 30 s) before Finish, and a
        // success message is expected.
        TestApp.waitFor(() -> bar2.getValue() >= 53, 30000);
        TestApp.press(progress2, "Finish");
        answerFinished();
        // The expected scales are the reciprocals of the board's gains, for example 1/1.02 ≈
        // 0.980. The multipoint fit should also leave the gyro scale at 1 and the acc-gyro
        // rotation near 0.
        double[] accScale = { 1 / 1.02, 1 / 0.98, 1 / 1.01 }, accBias = { 6, -4, 9 }, gyroBias = { 12, -7, 5 };
        for (int i = 0; i < 3; i++) {
            String axis = "XYZ".substring(i, i + 1);
            assertEquals(accScale[i], value(d, "AccScale" + axis), 0.002);
            assertEquals(accBias[i], value(d, "AccBias" + axis), 1);
            assertEquals(gyroBias[i], value(d, "GyroBias" + axis), 0.1);
            assertEquals(1, value(d, "GyroScale" + axis), 0.002);
            assertEquals(0, value(d, "AccGyroRot" + axis), 0.2);
        }

        TestApp.clickLater(d, "jButtonCalibExtGyro");
        answerFinished();
        // The external gyro calibration then fits the gyro scales too, here 1/1.03 ≈ 0.971, 1/0.97
        // ≈ 1.031 and 1. The gyro bias only has to stay within 0.5.
        double[] gyroScale = { 1 / 1.03, 1 / 0.97, 1 };
        for (int i = 0; i < 3; i++) {
            String axis = "XYZ".substring(i, i + 1);
            assertEquals(gyroScale[i], value(d, "GyroScale" + axis), 0.002);
            assertEquals(gyroBias[i], value(d, "GyroBias" + axis), 0.5);
            assertEquals(0, value(d, "GyroOrth_Y_z"), 0.2);
        }
        close(d);
    }
}
