/*
 * Tests the CAN tab through its named components. The cases cover device scanning and id
 * assignment, soft driver parameters, the R/L, field-offset and zero-offset calibrations, hard
 * parameters behind a password, and the magnetic-linkage calibration. A last case packs and parses
 * CanDrvSoftParams on its own. Each UI case follows the same pattern: read parameters, change
 * spinners or combos on the EDT, write or start an action, answer any option panes, then wait
 * until values or isInProgress settle. BoardStandIn's log and counts show which commands reached
 * the board. The tests that change the selected driver select driver 0 again at the end.
 */
package sbgc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

import callalin.BoardStandIn;
import callalin.CallaLinApp;
import callalin.DialogMagLinkCalibration;
import callalin.TestApp;
import sbgc.object.CanDrvSoftParams;
import sbgc.object.ErrorInfo;

public class TabbedPanelCANTest {
    private static TabbedPanelCAN tab() {
        return CallaLinApp.mainView.panelCAN;
    }

    private static <T extends Component> T get(Class<T> type, String name) {
        return TestApp.find(tab(), type, name);
    }

    private static void click(String button) throws Exception {
        TestApp.click(tab(), button);
    }

    /**
     * The spinner value is set on the EDT and has to match the spinner model's number type.
     */
    private static void set(String spinner, Object value) throws Exception {
        SwingUtilities.invokeAndWait(() -> get(JSpinner.class, spinner).setValue(value));
    }

    private static Number value(String spinner) {
        return (Number) get(JSpinner.class, spinner).getValue();
    }

    private static void selectDriver(String combo, int idx) throws Exception {
        SwingUtilities.invokeAndWait(() -> get(JComboBox.class, combo).setSelectedIndex(idx));
    }

    /**
     * Takes every child of jPanelDevices as a device row. A child of any other type would make the
     * cast throw.
     */
    private static CANModuleIdPanel[] rows() {
        Component[] c = get(JPanel.class, "jPanelDevices").getComponents();
        CANModuleIdPanel[] rows = new CANModuleIdPanel[c.length];
        for (int i = 0; i < c.length; i++) rows[i] = (CANModuleIdPanel) c[i];
        return rows;
    }

    /** Scanned devices get ids; a written id comes back in the map of a new read. */
    @Test
    public void scanAssignIdsWriteAndRead() throws Exception {
        TestApp.readParams();
        click("jButtonDeviceIdScan");
        // The scan is done once two rows exist and nothing is in progress; the empty invokeAndWait
        // then lets queued UI updates finish before the rows are looked at.
        TestApp.waitFor(() -> rows().length == 2 && !CallaLinApp.mainView.isInProgress(), 5000);
        SwingUtilities.invokeAndWait(() -> { });
        // The row whose id combo is enabled is the one whose id can be changed; the other row is
        // checked to be locked.
        CANModuleIdPanel free = rows()[0].jComboBoxId.isEnabled() ? rows()[0] : rows()[1];
        CANModuleIdPanel fixed = free == rows()[0] ? rows()[1] : rows()[0];
        assertFalse(fixed.jComboBoxId.isEnabled());
        // Picks 5 unless the current id is already 5, in which case it picks 6, so the write is
        // always a real change. For example, a current id of 5 gives 6.
        int newId = ((SpravComboBoxModel) free.jComboBoxId.getModel()).getCurrentId() == 5 ? 6 : 5;
        SwingUtilities.invokeAndWait(() -> free.jComboBoxId.setSelectedIndex(newId));
        TestApp.writeParams();
        TestApp.readParams();
        boolean found = false;
        // Rows are matched by UID, not by position, so the check does not depend on the order of
        // the rows after the new read.
        for (CANModuleIdPanel row : rows()) {
            if (row.UID.equals(free.UID)) {
                assertEquals(newId, (int) ((SpravComboBoxModel) row.jComboBoxId.getModel()).getCurrentId());
                found = true;
            }
        }
        assertTrue(found);
    }

    /** A driver's soft parameters are written and read back; the Lq/Ld spinner's arrows work. */
    @Test
    public void softParamsWriteAndReadBack() throws Exception {
        TestApp.readParams();
        selectDriver("jComboBoxSoftDrvId", 1);
        set("jSpinnerDrv_R_stator", 3.21f);
        set("jSpinnerDrv_num_poles", 22);
        set("jSpinnerDrv_el_field_offset", -345);
        TestApp.writeParams();
        // Driver 0 is selected before the read, so selecting driver 1 afterwards loads its
        // spinners from the values just read.
        selectDriver("jComboBoxSoftDrvId", 0);
        TestApp.readParams();
        selectDriver("jComboBoxSoftDrvId", 1);
        assertEquals(3.21f, value("jSpinnerDrv_R_stator").floatValue(), 0.001f);
        assertEquals(22, value("jSpinnerDrv_num_poles").intValue());
        assertEquals(-345, value("jSpinnerDrv_el_field_offset").intValue());
        // a Double in the Float model would make the arrows throw after a load
        SwingUtilities.invokeAndWait(() -> get(JSpinner.class, "jSpinnerDrv_LqLd_ratio").getNextValue());
    }

    /** R/L, electrical-offset and zero-offset calibrations through their steps; an error reply is shown with its title. */
    @Test
    public void driverCalibrations() throws Exception {
        TestApp.readParams();
        selectDriver("jComboBoxSoftDrvId", 0);
        set("jSpinnerDrv_num_poles", 8);
        TestApp.writeParams();

        // clickLater is used because the button opens a confirmation that must be answered from
        // this thread. A second pane then asks the user to lock the motor.
        TestApp.clickLater(tab(), "jButtonCalibrateRL");
        TestApp.answer(TestApp.waitOptionPane(3000), JOptionPane.YES_OPTION);
        JOptionPane step = TestApp.waitOptionPane(5000);
        assertTrue(step.getMessage().toString().contains("lock motor"));
        TestApp.answer(step, JOptionPane.YES_OPTION);
        // The R/L calibration is finished when R_stator reads 5.4 (within 0.001) and no operation
        // is still in progress.
        TestApp.waitFor(() -> Math.abs(value("jSpinnerDrv_R_stator").floatValue() - 5.4f) < 0.001f && !CallaLinApp.mainView.isInProgress(), 10000);

        click("jButtonCalibrateElField");
        TestApp.answer(TestApp.waitOptionPane(5000), JOptionPane.YES_OPTION);
        TestApp.waitFor(() -> value("jSpinnerDrv_el_field_offset").intValue() == 1200 / 8 && !CallaLinApp.mainView.isInProgress(), 10000);

        selectDriver("jComboBoxSoftDrvId", 1);
        click("jButtonCalibrateZeroOffset");
        TestApp.waitFor(() -> value("jSpinnerDrv_zero_angle_offset").intValue() == 150 && !CallaLinApp.mainView.isInProgress(), 10000);

        // the stand-in has two drivers: the third one is refused with a sub-error
        selectDriver("jComboBoxSoftDrvId", 2);
        click("jButtonCalibrateZeroOffset");
        JOptionPane error = TestApp.waitOptionPane(5000);
        // The error pane starts with the title of sub-error 3 followed by a newline.
        assertTrue(error.getMessage().toString().startsWith(ErrorInfo.getSubErrorTitle(3) + "\n"));
        TestApp.answer(error, JOptionPane.OK_OPTION);
        selectDriver("jComboBoxSoftDrvId", 0);
        TestApp.waitFor(() -> !CallaLinApp.mainView.isInProgress(), 10000);
    }

    /** Hard parameters: read, switching with changes asks, write behind the password, reset to defaults. */
    @Test
    public void hardParamsPasswordWriteAndDefaults() throws Exception {
        TestApp.connect();
        selectDriver("jComboBoxHardDrvId", 0);
        click("jButtonDrvHardRead");
        TestApp.waitFor(() -> get(AbstractButton.class, "jButtonDrvHardWrite").isEnabled(), 5000);
        // Picks 160 if the current value is 150 and 150 otherwise, so the form always holds an
        // unsaved change.
        int changed = value("jSpinnerDrv_dead_time").intValue() == 150 ? 160 : 150;
        set("jSpinnerDrv_dead_time", changed);

        // invokeLater, not invokeAndWait, because the combo change opens a question that would
        // block the EDT until it is answered. Answering No must leave driver 0 selected, with the
        // edited value still in place.
        SwingUtilities.invokeLater(() -> get(JComboBox.class, "jComboBoxHardDrvId").setSelectedIndex(1));
        TestApp.answer(TestApp.waitOptionPane(3000), JOptionPane.NO_OPTION);
        TestApp.waitFor(() -> get(JComboBox.class, "jComboBoxHardDrvId").getSelectedIndex() == 0, 3000);
        assertEquals(changed, value("jSpinnerDrv_dead_time").intValue());

        // Counts how many #129 commands the board has received so far. A wrong password must show
        // an error and send no write.
        int writes = BoardStandIn.count("\nin v2 #129");
        TestApp.clickLater(tab(), "jButtonDrvHardWrite");
        JOptionPane pwd = TestApp.waitOptionPane(3000);
        SwingUtilities.invokeAndWait(() -> ((JPasswordField) pwd.getMessage()).setText("wrong"));
        TestApp.answer(pwd, JOptionPane.OK_OPTION);
        TestApp.answer(TestApp.waitOptionPane(3000), JOptionPane.OK_OPTION);
        assertEquals(writes, BoardStandIn.count("\nin v2 #129"));

        TestApp.clickLater(tab(), "jButtonDrvHardWrite");
        JOptionPane pwd2 = TestApp.waitOptionPane(3000);
        SwingUtilities.invokeAndWait(() -> ((JPasswordField) pwd2.getMessage()).setText(TabbedPanelCAN.SERVICE_PASSWORD));
        TestApp.answer(pwd2, JOptionPane.OK_OPTION);
        JLabel status = TestApp.find(CallaLinApp.mainView.getFrame().getContentPane(), JLabel.class, "statusLabel");
        TestApp.waitFor(() -> status.getText().contains("successfully written"), 5000);

        // Restoring the defaults only puts 100 into the form. The read that follows brings back
        // the value written earlier.
        TestApp.clickLater(tab(), "jButtonDrvHardRestoreDefaults");
        TestApp.answer(TestApp.waitOptionPane(3000), JOptionPane.YES_OPTION);
        TestApp.waitFor(() -> value("jSpinnerDrv_dead_time").intValue() == 100, 5000);
        click("jButtonDrvHardRead");
        TestApp.waitFor(() -> value("jSpinnerDrv_dead_time").intValue() == changed, 5000);
    }

    /** The magnetic-linkage calibration of a driver is started with its code and shows the board's result. */
    @Test
    public void magLinkCalibrationOfDriver() throws Exception {
        TestApp.readParams();
        selectDriver("jComboBoxSoftDrvId", 1);
        TestApp.clickLater(tab(), "jButton_motor_mag_link_calib");
        DialogMagLinkCalibration d = TestApp.waitShowing(DialogMagLinkCalibration.class, 3000);
        // The dialog is shown only after the start command has reached the board log.
        assertTrue(BoardStandIn.log().contains("#74 05000000"));
        TestApp.waitFor(() -> TestApp.text(d.getContentPane()).contains("finished"), 10000);
        // cancelDialog runs on the EDT; driver 0 is selected again afterwards.
        SwingUtilities.invokeAndWait(() -> d.cancelDialog());
        selectDriver("jComboBoxSoftDrvId", 0);
    }

    /** The seven 128-byte records survive pack and parse, signed and float fields included. */
    @Test
    public void softParamsPackParseRoundTrip() throws Exception {
        CanDrvSoftParams[] in = CanDrvSoftParams.getDefaultValues();
        // Only the last of the seven records is changed. Values above 32767 and below zero check
        // that signed and unsigned fields keep their range through packing.
        CanDrvSoftParams p = in[6];
        p.R_stator = 65000;
        p.Ld_stator = 1.75f;
        p.encoder_cfg = -1;
        p.el_field_offset = -1234;
        p.zero_angle_offset = 32000;
        p.motor_mag_link = 40000;
        p.notch_gain = new int[] {-20, 0, 15};
        p.moment_inertia = 0.0025f;
        p.R_calib_temp = -10;
        p.flags = 0xD8;
        byte[] data = CanDrvSoftParams.packToByteArray(in);
        // 7 records × 128 bytes = 896.
        assertEquals(896, data.length);
        CanDrvSoftParams q = CanDrvSoftParams.parseFromByteArray(data)[6];
        assertEquals(65000, q.R_stator);
        // The float fields are compared with zero tolerance, so they must come back bit for bit.
        assertEquals(1.75f, q.Ld_stator, 0f);
        assertEquals(-1, q.encoder_cfg);
        assertEquals(-1234, q.el_field_offset);
        assertEquals(32000, q.zero_angle_offset);
        assertEquals(40000, q.motor_mag_link);
        assertEquals(-20, q.notch_gain[0]);
        assertEquals(15, q.notch_gain[2]);
        assertEquals(0.0025f, q.moment_inertia, 0f);
        assertEquals(-10, q.R_calib_temp);
        assertEquals(0xD8, q.flags);
        // Record 0 is an unchanged default, so its 14 poles show that the records which were not
        // edited pass through as well.
        assertEquals(14, CanDrvSoftParams.parseFromByteArray(data)[0].num_poles);
    }
}
