package sbgc.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

import callalin.CallaLinApp;
import callalin.DialogExtIMUInfo;
import callalin.DialogMagLinkCalibration;
import callalin.DialogMagSensorCalibration;
import callalin.DialogSensorCalibration;
import callalin.DialogSensorPosition;
import callalin.MyDialog;
import callalin.TestApp;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardProfile;
import sbgc.object.RealtimeData;
import sbgc.service.CommandResponseListener;
import sbgc.service.SerialCommand;
import sbgc.service.SerialPortService;

public class TabbedPanelHardwareSettingsTest {
    /** One new value in each group of the tab: motors, power, misc, sensors, magnetometer, serial, power management. */
    private static final Object[][] EDITS = {
            {"jSpinnerRollPoles", 20}, {"jCheckBoxYawInvert", true}, {"jComboBoxPWMFreq", 2},
            {"jSpinnerEncoderMagLinkPitch", 9.87}, {"jSpinnerMotorResYaw", 12.3f},
            {"jSpinnerYawPower", 150}, {"jSpinnerPitchBooster", 40}, {"jSpinnerCurrentLimit", 2350},
            {"jComboBoxOrderOfAxes", 1}, {"jSpinnerOuterMotorTilt", 15}, {"jCheckBoxMotorsOffAtStartup", true},
            {"jComboBoxAxisTop", 5}, {"jComboBoxAxisRight", 0}, {"jComboBoxExtSensType", 2},
            {"jComboBoxAxisTopFrame", 1}, {"jComboBoxFrameIMU", 2}, {"jSpinner_F_IMU_LPF_freq", 50},
            {"jSpinnerGyroTrust", 120}, {"jSpinnerAccLPFFreq", 3.5}, {"jSpinnerGyroDeadband", 1.5f},
            {"jSpinnerIMUOrientCorrZ", 0.25}, {"jCheckBoxAdaptiveGyroTrust", true},
            {"jComboBoxMagAxisTop", 4}, {"jComboBoxMagPos", 1}, {"jSpinnerMagInclination", -7},
            {"jComboBoxRcSerialSpeed", 2}, {"jComboBoxUart2Speed", 6}, {"jCheckBoxEnableUartB", true},
            {"jSpinnerOvercurrentProtection", 12.5f}, {"jSpinnerPowerOnDelay", 700}, {"jSpinnerPowerOnLimiter", 80},
    };

    private static TabbedPanelHardwareSettings tab() {
        return CallaLinApp.mainView.panelHardware;
    }

    private static Component get(String name) {
        return TestApp.find(tab(), Component.class, name);
    }

    private static void set(String name, Object value) {
        // Spinners take the value itself and combos take it as an index; any other control is cast
        // to JCheckBox, so a name of another kind throws ClassCastException.
        Component c = get(name);
        if (c instanceof JSpinner) ((JSpinner) c).setValue(value);
        else if (c instanceof JComboBox) ((JComboBox<?>) c).setSelectedIndex((Integer) value);
        else ((JCheckBox) c).setSelected((Boolean) value);
    }

    private static Object value(String name) {
        // Mirrors set and returns the same boxed kinds, so results compare with EDITS.
        Component c = get(name);
        if (c instanceof JSpinner) return ((JSpinner) c).getValue();
        if (c instanceof JComboBox) return ((JComboBox<?>) c).getSelectedIndex();
        return ((JCheckBox) c).isSelected();
    }

    private static void click(String name) throws Exception {
        TestApp.click(tab(), name);
    }

    /** The shown option pane with this message; a pane that another test left open is skipped. */
    private static JOptionPane waitPane(String message) throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        TestApp.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Only showing JDialogs count, and the option pane is taken as the first child of
                // the content pane; when several match, the last one found is kept.
                Container content = w instanceof JDialog && w.isShowing() ? ((JDialog) w).getContentPane() : null;
                Component c = content != null && content.getComponentCount() > 0 ? content.getComponent(0) : null;
                if (c instanceof JOptionPane && message.equals(((JOptionPane) c).getMessage())) pane[0] = (JOptionPane) c;
            }
            return pane[0] != null;
        }, 3000);
        return pane[0];
    }

    private static void close(MyDialog d) throws Exception {
        // cancelDialog runs on the event thread, and the call returns only after it has.
        SwingUtilities.invokeAndWait(d::cancelDialog);
    }

    /** Values changed in each group are written and come back with the next read. */
    @Test
    public void changedValuesReturnAfterWriteAndRead() throws Exception {
        TestApp.readParams();
        SwingUtilities.invokeAndWait(() -> {
            // All edits are set in one event-thread task before the write.
            for (Object[] e : EDITS) set((String) e[0], e[1]);
        });
        TestApp.writeParams();
        // A fresh BoardParams is loaded into the panel, so the edited values leave the screen and
        // only the next read can bring them back.
        SwingUtilities.invokeAndWait(() -> CallaLinApp.mainView.panelHardware.updateBoardParams(new BoardParams()));
        TestApp.readParams();
        // The control name is the assertion message, naming the control that came back wrong.
        for (Object[] e : EDITS) assertEquals((String) e[0], e[1], value((String) e[0]));
    }

    /** Every helper button does its work against the board and its dialog opens and closes. */
    @Test
    public void helperButtons() throws Exception {
        TestApp.readParams();
        // Each helper works against the board; its results are checked after the read below.
        click("jButtonAutoPoles");
        click("jButtonCalibOrientCorr");
        click("jButtonMagLinkAuto");
        DialogMagLinkCalibration magLink = TestApp.waitShowing(DialogMagLinkCalibration.class, 5000);
        TestApp.waitFor(() -> TestApp.text(magLink).contains("Calibration finished"), 10000);
        close(magLink);
        TestApp.readParams();
        assertEquals(22, value("jSpinnerYawPoles"));
        assertEquals(true, value("jCheckBoxPitchInvert"));
        assertEquals(12.5, value("jSpinnerEncoderMagLinkRoll"));
        assertEquals(-1.2, value("jSpinnerIMUOrientCorrX"));

        orientationHelper("jButtonSensorOrientHelp", "jComboBoxAxisTop", "jComboBoxAxisRight");
        orientationHelper("jButtonSensorOrientHelpFrame", "jComboBoxAxisTopFrame", "jComboBoxAxisRightFrame");

        click("jButtonCalibHelper");
        close(TestApp.waitShowing(DialogSensorCalibration.class, 5000));

        click("jButtonCalibMag");
        DialogMagSensorCalibration mag = TestApp.waitShowing(DialogMagSensorCalibration.class, 5000);
        // Calibration starts only after Start is pressed; the dialog text then reports its end.
        TestApp.press(mag, "Start");
        TestApp.waitFor(() -> TestApp.text(mag).contains("Calibration finished"), 10000);
        close(mag);

        assertFalse(get("jButtonMainIMUStatus").isVisible());
        click("jButtonFrameIMUStatus");
        DialogExtIMUInfo imu = TestApp.waitShowing(DialogExtIMUInfo.class, 5000);
        TestApp.waitFor(() -> TestApp.text(imu).contains("State: connected"), 5000);
        close(imu);
    }

    /** The accelerometer's Y reading; the stand-in's camera sways on roll. */
    private static int accY() throws Exception {
        // Command 25 is sent with a 3 s timeout; without a reply the result is 0, which neither
        // wait in orientationHelper accepts, so they keep polling.
        SerialCommand reply = CommandResponseListener.sendCommandAndWaitAnswer(new SerialCommand(25), 3000);
        return reply == null ? 0 : RealtimeData.parse(reply).acc[1];
    }

    /** Level while the camera leans left, tilted while it leans right: Z is up, -Y is right. */
    private static void orientationHelper(String button, String top, String right) throws Exception {
        click(button);
        DialogSensorPosition d = TestApp.waitShowing(DialogSensorPosition.class, 5000);
        // Step 1 is taken once Y reads above 75 and step 2 once it reads below -75.
        TestApp.waitFor(() -> accY() > 75, 8000);
        TestApp.press(d, "Next");
        TestApp.waitFor(() -> TestApp.text(d).contains("Step 2"), 3000);
        TestApp.waitFor(() -> accY() < -75, 8000);
        TestApp.press(d, "Next");
        TestApp.waitFor(() -> TestApp.text(d).contains("Top axis: Z, right axis: -Y"), 3000);
        TestApp.press(d, "Close");
        TestApp.waitFor(() -> !d.isShowing(), 3000);
        // Combo indexes expected for the Z top axis and -Y right axis named in the result text.
        assertEquals(2, value(top));
        assertEquals(4, value(right));
    }

    /** A new serial speed asks first; No restores the stored speed, Yes keeps the new one. */
    @Test
    public void serialSpeedChangeAsksFirst() throws Exception {
        TestApp.readParams();
        JComboBox<?> combo = (JComboBox<?>) get("jComboBoxSerialSpeed");
        // The stored speed is used as the combo index, so stored + 1 must be an existing item.
        int stored = BoardParams.getCurProfile().serialSpeed;
        String confirm = CallaLinApp.getResourceMap().getString("confirm.change_serial_speed");
        for (int option : new int[] {JOptionPane.NO_OPTION, JOptionPane.YES_OPTION}) {
            // invokeLater because the change opens a modal confirmation that would block
            // invokeAndWait.
            SwingUtilities.invokeLater(() -> combo.setSelectedIndex(stored + 1));
            TestApp.answer(waitPane(confirm), option);
            // Each round first selects stored + 1: No must put the combo back to the stored index,
            // Yes keeps stored + 1.
            int expected = option == JOptionPane.NO_OPTION ? stored : stored + 1;
            TestApp.waitFor(() -> combo.getSelectedIndex() == expected, 3000);
        }
        CallaLinApp.mainView.updateBoardParams();
    }

    /** Every field and flag the tab shows is applied back unchanged; the spinners still step; the current limit rounds. */
    @Test
    public void updateApplyRoundTrip() throws Exception {
        TestApp.connect();
        // Distinct non-default values for the fields the tab handles, including negatives for axes
        // and tilts and large values such as 255 and 65000, so a field that is dropped or swapped
        // between controls shows up.
        BoardParams src = new BoardParams();
        BoardProfile p = src.profiles[src.curProfile];
        p.power = new int[] {11, 12, 13};
        p.boosterPower = new int[] {21, 22, 23};
        p.outputMap = new int[] {2, 3, 4};
        p.accCompModel = 1;
        p.gyroTrust = 77;
        p.accLPFFreq = 345;
        p.serialSpeed = 7;
        p.pwmFreq = 2;
        p.magTrust = 66;
        // Sets one bit in profile_flags2 on top of what it already holds.
        p.profile_flags2 |= 0x10;
        p.frameAngleFromMotors = true;
        src.axisTop = -3;
        src.axisRight = 2;
        src.frameAxisTop = -1;
        src.frameAxisRight = -2;
        src.magAxisTop = 2;
        src.magAxisRight = -3;
        src.invert = new boolean[] {true, false, true};
        src.poles = new int[] {12, 18, 24};
        src.motor_mag_link = new int[] {1234, 987, 65000};
        src.encoder_mag_link = new int[] {12, 9, 255};
        src.orientation_corr = new int[] {-250, 15, 999};
        src.motor_res = new int[] {105, 33, 255};
        src.gyroDeadband = 15;
        src.i2c_fast = 1;
        src.gyro_calib = 2;
        src.frame_imu_pos = 3;
        src.frame_imu_lpf_freq = 33;
        src.rc_serial_speed = 3;
        src.uart2_speed = 8;
        src.magDeclination = -12;
        src.orderOfAxes = 2;
        src.outer_motor_tilt = -30;
        src.middle_motor_tilt = 45;
        src.current_limit = 123;
        src.overcurrent_protection = 7;
        src.power_on_delay = 5;
        src.power_off_delay = 9;
        src.power_on_limiter = 200;
        src.ext_sens_type = 1;
        src.motor_startup_delay_ms = 1500;
        // dst receives the full round trip; limit receives a second apply after the current limit
        // is edited.
        BoardParams dst = new BoardParams();
        BoardParams limit = new BoardParams();
        SwingUtilities.invokeAndWait(() -> {
            tab().updateBoardParams(src);
            tab().applyBoardParams(dst);
            // Each spinner's model is asked for its next and previous values, and the results are
            // dropped, so this only checks that the loaded values do not make stepping throw.
            for (Component c : spinners(tab())) {
                JSpinner s = (JSpinner) c;
                s.getModel().getNextValue();
                s.getModel().getPreviousValue();
            }
            set("jSpinnerCurrentLimit", 1235);
            tab().applyBoardParams(limit);
        });
        // Only public primitive fields and primitive arrays are compared, so the profiles array is
        // checked separately through the current profile.
        assertSameFields(src, dst);
        assertSameFields(p, dst.profiles[dst.curProfile]);
        assertEquals(124, limit.current_limit);
        // each flag box reads and writes its own bit
        for (int[] bits : new int[][] {{0x40, 0}, {4, 0}, {0x20, 0}, {0x200, 0}, {0x400, 0}, {0x1000, 0},
                {0, 0x20}, {0, 0x2000}, {0, 0x4000}, {0, 0x8000}}) {
            src.general_flags1 = bits[0];
            src.general_flags2 = bits[1];
            dst.general_flags1 = dst.general_flags2 = 0;
            SwingUtilities.invokeAndWait(() -> {
                tab().updateBoardParams(src);
                tab().applyBoardParams(dst);
            });
            assertEquals(bits[0], dst.general_flags1);
            assertEquals(bits[1], dst.general_flags2);
        }
        CallaLinApp.mainView.updateBoardParams();
    }

    private static java.util.List<Component> spinners(Container root) {
        java.util.List<Component> res = new java.util.ArrayList<>();
        for (Component c : root.getComponents()) {
            // JSpinner is tested before Container, so a spinner's own children are not searched.
            if (c instanceof JSpinner) res.add(c);
            else if (c instanceof Container) res.addAll(spinners((Container) c));
        }
        return res;
    }

    /** Compares the primitive fields and arrays of two objects of the same class. */
    private static void assertSameFields(Object a, Object b) throws Exception {
        // getFields lists public fields only, inherited ones included.
        for (Field f : a.getClass().getFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            if (f.getType().isPrimitive() || f.getType().isArray() && f.getType().getComponentType().isPrimitive()) {
                // Wrapping each value in a one-item array lets deepEquals compare arrays by
                // content and primitives by their boxed equals.
                assertTrue(f.getName(), Objects.deepEquals(new Object[] {f.get(a)}, new Object[] {f.get(b)}));
            }
        }
    }

    /** Firmware before 2691 offers the short baud list, later firmware the extended one, in all three speed combos. */
    @Test
    public void baudListFollowsFirmwareVersion() throws Exception {
        TestApp.connect();
        // The real board info is kept so it can be restored after the old one is installed.
        BoardInfo real = BoardInfo.getBoardInfo();
        // the stand-in board with firmware 2600
        BoardInfo old = new BoardInfo(new SerialCommand(86, new byte[] {36, 0x28, 0x0A, 0, (byte) 0xDE, 0x7F, 0x0F, 1, 0, 5, 0, 1}));
        String[] combos = {"jComboBoxSerialSpeed", "jComboBoxRcSerialSpeed", "jComboBoxUart2Speed"};
        try {
            BoardInfo.setBoardInfo(old);
            // updateBoardVerUI rebuilds the combos for the installed BoardInfo.
            SwingUtilities.invokeAndWait(tab()::updateBoardVerUI);
            for (String name : combos) assertBauds(SerialPortService.SERIAL_BAUD_RATES, name);
        } finally {
            // Restored in finally, so a failed assert does not leave the old version for later
            // tests.
            BoardInfo.setBoardInfo(real);
            SwingUtilities.invokeAndWait(tab()::updateBoardVerUI);
        }
        // With the real board info back, all three combos must list the extended rates.
        for (String name : combos) assertBauds(SerialPortService.SERIAL_BAUD_RATES_EXTENDED, name);
        CallaLinApp.mainView.updateBoardParams();
    }

    private static void assertBauds(int[] expected, String name) {
        JComboBox<?> combo = (JComboBox<?>) get(name);
        int[] shown = new int[combo.getItemCount()];
        // Items are cast to Integer, so each combo must hold boxed baud rates in list order.
        for (int i = 0; i < shown.length; i++) shown[i] = (Integer) combo.getItemAt(i);
        assertArrayEquals(name, expected, shown);
    }
}
