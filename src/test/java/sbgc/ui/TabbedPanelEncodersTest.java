/*
 * Tests the encoders tab in two ways. Some cases go through the named components against the
 * board; others call updateBoardParams and then applyBoardParams directly on cloned BoardParams.
 * The cases cover offsets and types written and read back, field scaling and flag bits, a board
 * that only has a yaw encoder, and the offset and field-offset calibrations. They also cover the
 * AM4096 address, the internal encoder calibration and the LUT calibration dialog. BoardStandIn's
 * log and command counts show which commands were sent, and Settings shows which angles were kept.
 * Most cases end by reading parameters again, which puts the board's values back into the tab.
 */
package sbgc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import callalin.BoardStandIn;
import callalin.CallaLinApp;
import callalin.DialogEncoderLUTCalib;
import callalin.TestApp;
import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.service.SerialCommand;
import sbgc.utils.Settings;

public class TabbedPanelEncodersTest {
    /**
     * Axis names in index order 0, 1, 2; component names are built from them.
     */
    private static final String[] AXES = {"Roll", "Pitch", "Yaw"};

    private static TabbedPanelEncoders tab() {
        return CallaLinApp.mainView.panelEncoders;
    }

    private static <T extends Component> T get(Class<T> type, String name) {
        return TestApp.find(tab(), type, name);
    }

    private static void click(String button) throws Exception {
        TestApp.click(tab(), button);
    }

    /**
     * Selects the item whose id matches. If no item matches, the selection stays as it was; if
     * several match, the last one is selected.
     */
    private static void selectId(String combo, int id) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JComboBox<?> cb = get(JComboBox.class, combo);
            SpravComboBoxModel m = (SpravComboBoxModel) cb.getModel();
            for (int i = 0; i < m.getSize(); i++) {
                if (m.getElementAt(i).getId() == id) cb.setSelectedIndex(i);
            }
        });
    }

    private static int value(String spinner) {
        return ((Number) get(JSpinner.class, spinner).getValue()).intValue();
    }

    /** Per-axis offsets, type and config are written to the board and come back on a new read. */
    @Test
    public void encoderSettingsWriteAndReadBack() throws Exception {
        TestApp.readParams();
        SwingUtilities.invokeAndWait(() -> {
            // Offsets 1007, 2007 and 3007 for roll, pitch and yaw, so each axis has its own value.
            for (int axis = 0; axis < 3; axis++) get(JSpinner.class, "jSpinnerEncoderOffset" + AXES[axis]).setValue(1000 * (axis + 1) + 7);
        });
        selectId("jComboBoxEncoderTypePitch", 0x20);
        SwingUtilities.invokeAndWait(() -> get(JComboBox.class, "jComboBoxEncoderCfgPitch").setSelectedIndex(3));
        TestApp.writeParams();
        SwingUtilities.invokeAndWait(() -> {
            // The offsets are set to 0 before the read, so the checks can only pass if the values
            // come back from the board.
            for (String axis : AXES) get(JSpinner.class, "jSpinnerEncoderOffset" + axis).setValue(0);
        });
        TestApp.readParams();
        for (int axis = 0; axis < 3; axis++) assertEquals(1000 * (axis + 1) + 7, value("jSpinnerEncoderOffset" + AXES[axis]));
        assertEquals(0x20, (int) ((SpravComboBoxModel) get(JComboBox.class, "jComboBoxEncoderTypePitch").getModel()).getCurrentId());
        assertEquals(3, get(JComboBox.class, "jComboBoxEncoderCfgPitch").getSelectedIndex());
    }

    /** Every per-axis field goes through the tab and back with its scaling, flag bits included. */
    @Test
    public void updateApplyRoundTrip() throws Exception {
        TestApp.readParams();
        // Works on clones, so the parameters held by BoardParams are not changed by this test.
        BoardParams in = BoardParams.getCurParams().clone();
        in.motor_gear[0] = 384;
        in.limit_width[1] = 25;
        in.encoder_gear_ratio[2] = 1250;
        in.frame_cam_angle_min[0] = -100;
        in.frame_cam_angle_max[0] = 200;
        in.encoder_types[1] = 0x21 | 0x10 | 0x80;
        in.encoder_types[2] = 0x20;
        in.encoder_cfgs[2] = 4;
        in.parking_cfg = 0x08 | 0x10;
        in.general_flags3 = 0x100 | 0x05;
        in.general_flags1 |= 0x80;
        in.general_flags2 = 0x400;
        // out starts as a copy of in, but with a different parking_cfg and general_flags2. The
        // checks for 0x18 and 0x400 show that apply overwrites both from the tab.
        BoardParams out = in.clone();
        out.parking_cfg = 0x03;
        out.general_flags2 = 0x80;
        SwingUtilities.invokeAndWait(() -> {
            tab().updateBoardParams(in);
            tab().applyBoardParams(out);
        });
        assertEquals(384, out.motor_gear[0]);
        assertEquals(25, out.limit_width[1]);
        assertEquals(1250, out.encoder_gear_ratio[2]);
        assertEquals(-100, out.frame_cam_angle_min[0]);
        assertEquals(-33, out.encoder_limit_min[0]);
        assertEquals(66, out.encoder_limit_max[0]);
        // 0x21 | 0x10 | 0x80 = 0xB1: all three bits set in in survive the round trip.
        assertEquals(0xB1, out.encoder_types[1]);
        assertEquals(4, out.encoder_cfgs[2]);
        assertEquals(0x18, out.parking_cfg);
        // 0x100 | 0x05 = 0x105.
        assertEquals(0x105, out.general_flags3);
        assertEquals(0x80, out.general_flags1 & 0x80);
        assertEquals(0x400, out.general_flags2);
        TestApp.readParams();
    }

    /** A board with only a yaw encoder: the yaw group's fields go to the yaw axis and back. */
    @Test
    public void yawOnlyBoardWritesTheYawGroup() throws Exception {
        TestApp.readParams();
        // The real board info is kept so the finally block can put it back and read the parameters
        // again.
        BoardInfo real = BoardInfo.getBoardInfo();
        // board 36, firmware 2702, features with the yaw encoder (1) but not per-axis encoders (4)
        BoardInfo yawOnly = new BoardInfo(new SerialCommand(86, new byte[] {36, (byte) 0x8E, 0x0A, 0, 0x1B, 0, 0, 0, 0, 5, 0, 1}));
        BoardParams params = BoardParams.getCurParams().clone();
        params.encoder_types[2] = 0x20;
        params.encoder_cfgs[2] = 2;
        params.encoder_offset[2] = 1234;
        // A field offset of -1 shows up as the invert box ticked, and the cfg of 2 shows up as
        // input index 2.
        params.encoder_fld_offset[2] = -1;
        params.encoder_gear_ratio[2] = 2500;
        try {
            SwingUtilities.invokeAndWait(() -> {
                BoardInfo.setBoardInfo(yawOnly);
                tab().updateBoardVerUI();
                tab().updateBoardParams(params);
            });
            assertEquals(1234, value("jSpinnerEncYawOffset"));
            assertTrue(get(AbstractButton.class, "jCheckBoxEncYawInvert").isSelected());
            assertEquals(2, get(JComboBox.class, "jComboBoxEncYawInput").getSelectedIndex());
            // the tools follow the yaw type combo, not the per-axis combos, which this board never loads
            selectId("jComboBoxEncoderTypeRoll", 0x22);
            // The roll combo is set to 0x22 first, so that the button's state can only follow the
            // yaw type combo.
            selectId("jComboBoxEncoderYawTypeRegular", 0x22);
            assertTrue(get(AbstractButton.class, "jButtonAM4096SetAddress").isEnabled());
            selectId("jComboBoxEncoderYawTypeRegular", 0x21);
            assertFalse(get(AbstractButton.class, "jButtonAM4096SetAddress").isEnabled());
            SwingUtilities.invokeAndWait(() -> {
                get(JSpinner.class, "jSpinnerEncYawGear").setValue(1.5f);
                get(AbstractButton.class, "jCheckBoxEncYawInvert").setSelected(false);
                get(AbstractButton.class, "jCheckBoxEncYawGear").setSelected(true);
            });
            BoardParams out = params.clone();
            SwingUtilities.invokeAndWait(() -> tab().applyBoardParams(out));
            // The type from the yaw combo, 0x21, is stored together with the 0x80 bit. The
            // unticked invert gives a field offset of 1, and the gear of 1.5 gives 1500.
            assertEquals(0x21 | 0x80, out.encoder_types[2]);
            assertEquals(1, out.encoder_fld_offset[2]);
            assertEquals(1500, out.encoder_gear_ratio[2]);
            // The offset has not been touched in the form, so it comes back unchanged.
            assertEquals(1234, out.encoder_offset[2]);
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                BoardInfo.setBoardInfo(real);
                tab().updateBoardVerUI();
            });
            TestApp.readParams();
        }
    }

    /** Offset and field-offset calibration; a zero angle is refused, the angles are remembered. */
    @Test
    public void calibrateOffsetAndFieldOffset() throws Exception {
        TestApp.readParams();
        click("jButtonEncodersCalibOffset");
        SwingUtilities.invokeAndWait(() -> {
            // Angles 30, 50 and 70 for roll, pitch and yaw; the pitch angle, 50, is the one
            // remembered under key .1.
            for (int axis = 0; axis < 3; axis++) get(JSpinner.class, "jSpinnerEncCalibFldAngle" + AXES[axis]).setValue(30 + axis * 20);
        });
        click("jButtonCalibFldOffset");
        TestApp.readParams();
        // the stand-in's encoders read these at the calibration
        assertEquals(1200, value("jSpinnerEncoderOffsetRoll"));
        assertEquals(15100, value("jSpinnerEncoderOffsetYaw"));
        assertEquals(-95, value("jSpinnerEncoderFldOffsetPitch"));
        assertTrue(BoardStandIn.log().contains("#27 1e0032004600"));
        assertEquals("50", Settings.get("encoders.calib_fld_angle.1"));

        // Counts the #27 commands sent so far. A refused calibration must leave this count and the
        // remembered angle unchanged.
        int sent = BoardStandIn.count("\nin v2 #27");
        SwingUtilities.invokeAndWait(() -> get(JSpinner.class, "jSpinnerEncCalibFldAnglePitch").setValue(0));
        TestApp.clickLater(tab(), "jButtonCalibFldOffset");
        JOptionPane pane = TestApp.waitOptionPane(3000);
        assertTrue(pane.getMessage().toString().contains("should be not zero"));
        TestApp.answer(pane, JOptionPane.OK_OPTION);
        assertEquals(sent, BoardStandIn.count("\nin v2 #27"));
        assertEquals("50", Settings.get("encoders.calib_fld_angle.1"));
        SwingUtilities.invokeAndWait(() -> get(JSpinner.class, "jSpinnerEncCalibFldAnglePitch").setValue(40));
    }

    /** The AM4096 address is set on the board when the axis has that encoder. */
    @Test
    public void setAM4096Address() throws Exception {
        TestApp.readParams();
        // Choosing AM4096 type 0x22 for roll is what enables the set-address button.
        selectId("jComboBoxEncoderTypeRoll", 0x22);
        assertTrue(get(AbstractButton.class, "jButtonAM4096SetAddress").isEnabled());
        selectId("jComboBoxAM4096Address", 0x1F);
        click("jButtonAM4096SetAddress");
        JLabel status = TestApp.find(CallaLinApp.mainView.getFrame().getContentPane(), JLabel.class, "statusLabel");
        // The status shows the address in lowercase hex.
        TestApp.waitFor(() -> status.getText().contains("0x1f"), 5000);
        assertTrue(BoardStandIn.log().contains("#150 011f000000"));
        TestApp.readParams();
    }

    /** The internal encoder calibration asks to confirm its step and goes on, or is cancelled there. */
    @Test
    public void internalEncoderCalibration() throws Exception {
        TestApp.readParams();
        // Over both passes the count must stay at next + 1. So the first pass, answered Yes, sends
        // this command once, and the second pass, answered No, sends none.
        int next = BoardStandIn.count("\nin v2 #99 1205");
        for (int answer : new int[] {JOptionPane.YES_OPTION, JOptionPane.NO_OPTION}) {
            selectId("jComboBoxEncoderTypeYaw", 0x2B);
            assertTrue(get(AbstractButton.class, "jButtonInternalCalibRun").isEnabled());
            selectId("jCBInternalEncoderCalibId", 0x12);
            // either answer ends with a read of the CAN_Drv parameters
            Object params = BoardParams.getCurParams();
            click("jButtonInternalCalibRun");
            TestApp.answer(TestApp.waitOptionPane(5000), answer);
            TestApp.waitFor(() -> BoardParams.getCurParams() != params && !CallaLinApp.mainView.isInProgress(), 5000);
            assertEquals(next + 1, BoardStandIn.count("\nin v2 #99 1205"));
        }
        TestApp.readParams();
    }

    /**
     * Returns the first showing LUT calibration dialog among all windows, or null if none is
     * showing.
     */
    private static DialogEncoderLUTCalib lutDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof DialogEncoderLUTCalib && w.isShowing()) return (DialogEncoderLUTCalib) w;
        }
        return null;
    }

    /** LUT calibration of the ticked axes shows progress and a result per axis; Stop ends it. */
    @Test
    public void lutCalibrationOfTickedAxes() throws Exception {
        TestApp.readParams();
        // Only pitch is ticked, so the calibration runs for that axis alone.
        SwingUtilities.invokeAndWait(() -> {
            get(AbstractButton.class, "jCheckBoxLUTRoll").setSelected(false);
            get(AbstractButton.class, "jCheckBoxLUTPitch").setSelected(true);
            get(AbstractButton.class, "jCheckBoxLUTYaw").setSelected(false);
        });
        click("jButtonLUTCalib");
        TestApp.waitFor(() -> lutDialog() != null, 3000);
        DialogEncoderLUTCalib d = lutDialog();
        JProgressBar bar = TestApp.find(d.getContentPane(), JProgressBar.class, "progressBar");
        JTextArea result = TestApp.find(d.getContentPane(), JTextArea.class, "textResult");
        TestApp.click(d.getContentPane(), "buttonStart");
        TestApp.waitFor(() -> bar.getValue() == 100, 5000);
        assertTrue(BoardStandIn.log().contains("#151 02"));
        assertTrue(result.getText().contains("0.48"));
        // When a run finishes, Start is enabled again, so the same dialog can start the second run
        // below.
        assertTrue(TestApp.find(d.getContentPane(), AbstractButton.class, "buttonStart").isEnabled());

        TestApp.click(d.getContentPane(), "buttonStart");
        // Stop is clicked while the run is part way done. The progress bar must then stay at the
        // same value for 500 ms after the stop command has been logged.
        TestApp.waitFor(() -> bar.getValue() > 0 && bar.getValue() < 100, 3000);
        TestApp.click(d.getContentPane(), "buttonStop");
        TestApp.waitFor(() -> BoardStandIn.log().contains("#151 00"), 3000);
        int stopped = bar.getValue();
        Thread.sleep(500);
        assertEquals(stopped, bar.getValue());
        TestApp.click(d.getContentPane(), "buttonClose");
    }
}
