/*
 * Builds a settings tab that shows a board's hardware parameters in Swing widgets and writes edits
 * back into the parameter objects. The constructor lays out eleven titled groups and gathers the
 * per-axis widgets into three-element arrays indexed 0..2. updateBoardVerUI fills the lists that
 * depend on the board. updateBoardParams copies BoardParams and its current BoardProfile into the
 * widgets, scaling stored integers to display units, and applyBoardParams does the inverse.
 * updateBoardVerUI has to run before the other two, because they cast the order-of-axes and
 * external-sensor models to SpravComboBoxModel, which only it installs; buttons are bound by name
 * to the @Action methods at the end.
 */
package sbgc.ui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardProfile;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.SerialPortService;

import callalin.DialogExtIMUInfo;
import callalin.DialogMagLinkCalibration;
import callalin.DialogMagSensorCalibration;
import callalin.DialogSensorCalibration;
import callalin.DialogSensorPosition;
import callalin.CallaLinView;

/**
 * Hardware settings
 * 
 */
public class TabbedPanelHardwareSettings extends TabbedPanelBase 
implements ITabbedPanel 
{
	/**
	 * Creates new form TabbedPanelHardwareSettings
	 */
	public TabbedPanelHardwareSettings(CallaLinView mainView) {
		super(mainView);
		// initComponents creates every widget the arrays below collect, so it must run before
		// them; built earlier, every array slot would hold null and the loops in updateBoardParams
		// and applyBoardParams would throw NullPointerException.
		initComponents();
		// prepareLayout is inherited and runs once all groups exist and have their bounds.
		prepareLayout();
		// Prepare arrays of form elements
		comboBoxOutput = new JComboBox[]{jComboBoxOutputRoll, jComboBoxOutputPitch, jComboBoxOutputYaw};
		// Each array holds the roll, pitch and yaw widget at index 0, 1 and 2, matching the axis
		// index the loops use into power, boosterPower, invert, poles and the other params arrays;
		// swapping two initializers makes a widget edit another axis.
		spinnerPower = new JSpinner[]{jSpinnerRollPower, jSpinnerPitchPower, jSpinnerYawPower};
		spinnerBooster = new JSpinner[]{jSpinnerRollBooster, jSpinnerPitchBooster, jSpinnerYawBooster};
		checkBoxInvert = new JCheckBox[]{jCheckBoxRollInvert, jCheckBoxPitchInvert, jCheckBoxYawInvert};
		spinnerPoles = new JSpinner[]{jSpinnerRollPoles, jSpinnerPitchPoles, jSpinnerYawPoles};
		spinnerEncoderMagLink = new JSpinner[]{jSpinnerEncoderMagLinkRoll, jSpinnerEncoderMagLinkPitch, jSpinnerEncoderMagLinkYaw};
		// Orientation correction is ordered X, Y, Z rather than by motor axis, but it is driven by
		// the same 0..2 loop and the same index into params.orientation_corr.
		spinnerOrientCorr = new JSpinner[]{jSpinnerIMUOrientCorrX, jSpinnerIMUOrientCorrY, jSpinnerIMUOrientCorrZ};
		spinnerMotorRes = new JSpinner[]{jSpinnerMotorResRoll, jSpinnerMotorResPitch, jSpinnerMotorResYaw};
		// The casts hold because these three combos keep the DefaultComboBoxModel that a
		// no-argument JComboBox creates, and initComponents never calls setModel on them. Order is
		// main serial, RC serial, UART2, and updateBoardVerUI refills all three through this
		// array, so installing another model type on any of them would make this line throw
		// ClassCastException.
		serial_speed_fld = new DefaultComboBoxModel[] {
				(DefaultComboBoxModel)jComboBoxSerialSpeed.getModel(),
				(DefaultComboBoxModel)jComboBoxRcSerialSpeed.getModel(),
				(DefaultComboBoxModel)jComboBoxUart2Speed.getModel()
		};
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {
    // Form-editor code: it creates each widget, names it, loads its text and tooltip, and places
    // it. Component names double as resource keys (name plus .text, .toolTipText or
    // .border.title), so renaming a widget needs matching resource entries, or the text lookups
    // find nothing.
    groupMotorConfig = new JPanel();
    jLabel12 = new JLabel();
    jLabel19 = new JLabel();
    jLabel20 = new JLabel();
    jLabel17 = new JLabel();
    jCheckBoxRollInvert = new JCheckBox();
    jLabel18 = new JLabel();
    jSpinnerRollPoles = new JSpinner();
    jCheckBoxPitchInvert = new JCheckBox();
    jCheckBoxYawInvert = new JCheckBox();
    jSpinnerPitchPoles = new JSpinner();
    jSpinnerYawPoles = new JSpinner();
    jButtonAutoPoles = new JButton();
    jComboBoxOutputRoll = new JComboBox<String>();
    jComboBoxOutputPitch = new JComboBox<String>();
    jComboBoxOutputYaw = new JComboBox<String>();
    jLabelMotorOutputs = new JLabel();
    jLabel45 = new JLabel();
    jComboBoxPWMFreq = new JComboBox<String>();
    jSpinnerEncoderMagLinkRoll = new JSpinner();
    jSpinnerEncoderMagLinkPitch = new JSpinner();
    jSpinnerEncoderMagLinkYaw = new JSpinner();
    jButtonMagLinkAuto = new JButton();
    jLabelMagneticLinkage = new JLabel();
    jLabelMotorResistance = new JLabel();
    jSpinnerMotorResYaw = new JSpinner();
    jSpinnerMotorResRoll = new JSpinner();
    jSpinnerMotorResPitch = new JSpinner();
    groupMotorPower = new JPanel();
    jLabel13 = new JLabel();
    jLabel21 = new JLabel();
    jLabel22 = new JLabel();
    jLabel16 = new JLabel();
    jSpinnerRollPower = new JSpinner();
    jSpinnerPitchPower = new JSpinner();
    jSpinnerYawPower = new JSpinner();
    jLabel23 = new JLabel();
    jSpinnerRollBooster = new JSpinner();
    jSpinnerPitchBooster = new JSpinner();
    jSpinnerYawBooster = new JSpinner();
    jLabelCurrentLimit = new JLabel();
    jSpinnerCurrentLimit = new JSpinner();
    groupHardwareMiscDev = new JPanel();
    jComboBoxOrderOfAxes = new JComboBox<String>();
    jCheckBox_i2c_fast = new JCheckBox();
    jLabelOrderOfAxes = new JLabel();
    jCheckBoxMotorsOffAtStartup = new JCheckBox();
    jLabelOuterMotorTilt = new JLabel();
    jSpinnerOuterMotorTilt = new JSpinner();
    jLabelMiddleMotorTilt = new JLabel();
    jSpinnerMiddleMotorTilt = new JSpinner();
    jLabelMotorStartupDelay = new JLabel();
    jSpinnerMotorStartupDelay = new JSpinner();
    groupSensorCfgMain = new JPanel();
    jLabel24 = new JLabel();
    jComboBoxAxisTop = new JComboBox<String>();
    jLabel25 = new JLabel();
    jComboBoxAxisRight = new JComboBox<String>();
    jButtonSensorOrientHelp = new JButton();
    jLabelIMUExtSensType = new JLabel();
    jComboBoxExtSensType = new JComboBox<String>();
    jCB_F_IMU_asMain = new JCheckBox();
    jLabelMainIMUType = new JLabel();
    jButtonMainIMUStatus = new JButton();
    groupSensorCalibrate = new JPanel();
    jButtonCalibHelper = new JButton();
    jLabelGyroCalib = new JLabel();
    jComboBoxGyroCalib = new JComboBox<String>();
    groupSensorCfgFrame = new JPanel();
    jLabel26 = new JLabel();
    jComboBoxAxisTopFrame = new JComboBox<String>();
    jLabel27 = new JLabel();
    jComboBoxAxisRightFrame = new JComboBox<String>();
    jButtonSensorOrientHelpFrame = new JButton();
    jCheckBoxSwapIMU = new JCheckBox();
    jLabel_F_IMU_Pos = new JLabel();
    jComboBoxFrameIMU = new JComboBox<String>();
    jCheckBox_F_IMU_FF = new JCheckBox();
    jLabel_F_IMU_LPF = new JLabel();
    jSpinner_F_IMU_LPF_freq = new JSpinner();
    jCheckBoxFrameAngleFromMotors = new JCheckBox();
    jLabelFrameIMUType = new JLabel();
    jButtonFrameIMUStatus = new JButton();
    groupSensorSettings = new JPanel();
    jSpinnerGyroTrust = new JSpinner();
    jLabelAccLPFFreq = new JLabel();
    jSpinnerAccLPFFreq = new JSpinner();
    jLabelGyroDeadband = new JLabel();
    jSpinnerGyroDeadband = new JSpinner();
    jSpinnerIMUOrientCorrX = new JSpinner();
    jSpinnerIMUOrientCorrY = new JSpinner();
    jSpinnerIMUOrientCorrZ = new JSpinner();
    jLabel36 = new JLabel();
    jCheckBoxAdaptiveGyroTrust = new JCheckBox();
    jLabelAccLPFFreq1 = new JLabel();
    jLabelGyroDeadband1 = new JLabel();
    jLabelIMUOrientationCorrection1 = new JLabel();
    jCheckBoxUseModel = new JCheckBox();
    jButtonCalibOrientCorr = new JButton();
    jLabelMagTrust = new JLabel();
    jSpinnerMagTrust = new JSpinner();
    jCheckBoxDisableACC = new JCheckBox();
    jCBHeadingTripodMode = new JCheckBox();
    groupMagnetometerCfg = new JPanel();
    jLabelMagSensTop = new JLabel();
    jComboBoxMagAxisTop = new JComboBox<String>();
    jLabelMagSensRight = new JLabel();
    jComboBoxMagAxisRight = new JComboBox<String>();
    jLabelMagOrientation = new JLabel();
    jComboBoxMagPos = new JComboBox<String>();
    groupMagnetometerSettings = new JPanel();
    jButtonCalibMag = new JButton();
    jLabelMagInclination = new JLabel();
    jSpinnerMagInclination = new JSpinner();
    groupSerialConnection = new JPanel();
    jLabelSerialPortSpeed = new JLabel();
    jComboBoxSerialSpeed = new JComboBox<String>();
    jCheckBoxSwapRcSerialUartB = new JCheckBox();
    jCheckBoxEnableUartB = new JCheckBox();
    jLabelRcSerialSpeed = new JLabel();
    jComboBoxUart2Speed = new JComboBox<String>();
    jComboBoxRcSerialSpeed = new JComboBox<String>();
    jLabelUart2Speed = new JLabel();
    groupPowerManagement = new JPanel();
    jLabelOvercurrentProtection = new JLabel();
    jSpinnerOvercurrentProtection = new JSpinner();
    jLabelPowerOnDelay = new JLabel();
    jSpinnerPowerOnDelay = new JSpinner();
    jLabelPowerOffDelay = new JLabel();
    jSpinnerPowerOffDelay = new JSpinner();
    jLabelPowerOnLimiter = new JLabel();
    jSpinnerPowerOnLimiter = new JSpinner();
    jCheckBoxPowerManagerDisable = new JCheckBox();

    setName("HardwareSettings"); // NOI18N
    // With a null layout each group panel is placed only by the setBounds call after its add;
    // inside each group AbsoluteLayout is used, where AbsoluteConstraints take x, y, width and
    // height and -1 means the preferred size.
    setLayout(null);

    // Texts come from the Swing Application Framework resource map for this class, so keys resolve
    // against this panel's bundle; the serial-speed listener reads its dialog texts from
    // appResourceMap instead.
    ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(TabbedPanelHardwareSettings.class);
    groupMotorConfig.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupMotorConfig.border.title"))); // NOI18N
    groupMotorConfig.setName("groupMotorConfig"); // NOI18N
    groupMotorConfig.setLayout(new AbsoluteLayout());

    jLabel12.setText(resourceMap.getString("jLabel12.text")); // NOI18N
    jLabel12.setName("jLabel12"); // NOI18N
    groupMotorConfig.add(jLabel12, new AbsoluteConstraints(20, 50, -1, -1));

    jLabel19.setText(resourceMap.getString("jLabel19.text")); // NOI18N
    jLabel19.setName("jLabel19"); // NOI18N
    groupMotorConfig.add(jLabel19, new AbsoluteConstraints(20, 80, -1, -1));

    jLabel20.setText(resourceMap.getString("jLabel20.text")); // NOI18N
    jLabel20.setName("jLabel20"); // NOI18N
    groupMotorConfig.add(jLabel20, new AbsoluteConstraints(20, 110, -1, -1));

    jLabel17.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel17.setText(resourceMap.getString("jLabel17.text")); // NOI18N
    jLabel17.setName("jLabel17"); // NOI18N
    groupMotorConfig.add(jLabel17, new AbsoluteConstraints(210, 30, 70, -1));

    jCheckBoxRollInvert.setName("jCheckBoxRollInvert"); // NOI18N
    groupMotorConfig.add(jCheckBoxRollInvert, new AbsoluteConstraints(230, 50, -1, -1));

    jLabel18.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel18.setText(resourceMap.getString("jLabel18.text")); // NOI18N
    jLabel18.setName("jLabel18"); // NOI18N
    groupMotorConfig.add(jLabel18, new AbsoluteConstraints(100, 30, 110, -1));

    // Pole counts, motor power, booster power, gyro trust and magnetometer trust all get their
    // models from the inherited spinnerModel_255u, and updateBoardParams sets them from stored
    // values without scaling.
    jSpinnerRollPoles.setModel(spinnerModel_255u());
    jSpinnerRollPoles.setName("jSpinnerRollPoles"); // NOI18N
    groupMotorConfig.add(jSpinnerRollPoles, new AbsoluteConstraints(130, 50, 50, -1));

    jCheckBoxPitchInvert.setName("jCheckBoxPitchInvert"); // NOI18N
    groupMotorConfig.add(jCheckBoxPitchInvert, new AbsoluteConstraints(230, 80, -1, -1));

    jCheckBoxYawInvert.setName("jCheckBoxYawInvert"); // NOI18N
    groupMotorConfig.add(jCheckBoxYawInvert, new AbsoluteConstraints(230, 110, -1, -1));

    jSpinnerPitchPoles.setModel(spinnerModel_255u());
    jSpinnerPitchPoles.setName("jSpinnerPitchPoles"); // NOI18N
    groupMotorConfig.add(jSpinnerPitchPoles, new AbsoluteConstraints(130, 80, 50, -1));

    jSpinnerYawPoles.setModel(spinnerModel_255u());
    jSpinnerYawPoles.setName("jSpinnerYawPoles"); // NOI18N
    groupMotorConfig.add(jSpinnerYawPoles, new AbsoluteConstraints(130, 110, 50, -1));

    // Each Action is looked up by the name of an @Action method of this class; renaming such a
    // method without changing its string here makes actionMap.get return null, leaving the button
    // with no action. The enabledProperty on those methods greys buttons out while isConnected is
    // false.
    ActionMap actionMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getActionMap(TabbedPanelHardwareSettings.class, this);
    jButtonAutoPoles.setAction(actionMap.get("actionAutoPoles")); // NOI18N
    jButtonAutoPoles.setText(resourceMap.getString("jButtonAutoPoles.text")); // NOI18N
    jButtonAutoPoles.setName("jButtonAutoPoles"); // NOI18N
    groupMotorConfig.add(jButtonAutoPoles, new AbsoluteConstraints(130, 140, 160, -1));

    // These four entries last only until updateBoardVerUI installs the list from
    // ParamsUIFactory.getOutputList; applyBoardParams stores the selected index into p.outputMap,
    // never the text.
    jComboBoxOutputRoll.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    jComboBoxOutputRoll.setName("jComboBoxOutputRoll"); // NOI18N
    groupMotorConfig.add(jComboBoxOutputRoll, new AbsoluteConstraints(290, 50, 170, -1));

    jComboBoxOutputPitch.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    jComboBoxOutputPitch.setName("jComboBoxOutputPitch"); // NOI18N
    groupMotorConfig.add(jComboBoxOutputPitch, new AbsoluteConstraints(290, 80, 170, -1));

    jComboBoxOutputYaw.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
    jComboBoxOutputYaw.setName("jComboBoxOutputYaw"); // NOI18N
    groupMotorConfig.add(jComboBoxOutputYaw, new AbsoluteConstraints(290, 110, 170, -1));

    jLabelMotorOutputs.setHorizontalAlignment(SwingConstants.CENTER);
    jLabelMotorOutputs.setText(resourceMap.getString("jLabelMotorOutputs.text")); // NOI18N
    jLabelMotorOutputs.setName("jLabelMotorOutputs"); // NOI18N
    groupMotorConfig.add(jLabelMotorOutputs, new AbsoluteConstraints(280, 30, 170, -1));

    jLabel45.setText(resourceMap.getString("jLabel45.text")); // NOI18N
    jLabel45.setName("jLabel45"); // NOI18N
    groupMotorConfig.add(jLabel45, new AbsoluteConstraints(20, 180, -1, -1));

    // p.pwmFreq stores the index in this three-entry list, and updateBoardParams clamps a larger
    // stored value to the last entry.
    jComboBoxPWMFreq.setModel(new DefaultComboBoxModel<String>(new String[] { "LOW (noisy)", "HIGH (silent)", "ULTRA-HIGH" }));
    jComboBoxPWMFreq.setName("jComboBoxPWMFreq"); // NOI18N
    groupMotorConfig.add(jComboBoxPWMFreq, new AbsoluteConstraints(130, 180, 190, -1));

    // Shown as stored motor_mag_link divided by 100, so 0..650 in 0.01 steps covers stored
    // integers 0..65000.
    jSpinnerEncoderMagLinkRoll.setModel(new SpinnerNumberModel(0.0, 0.0, 650.0, 0.01));
    jSpinnerEncoderMagLinkRoll.setName("jSpinnerEncoderMagLinkRoll"); // NOI18N
    groupMotorConfig.add(jSpinnerEncoderMagLinkRoll, new AbsoluteConstraints(590, 50, 70, -1));

    jSpinnerEncoderMagLinkPitch.setModel(new SpinnerNumberModel(0.0, 0.0, 650.0, 0.01));
    jSpinnerEncoderMagLinkPitch.setName("jSpinnerEncoderMagLinkPitch"); // NOI18N
    groupMotorConfig.add(jSpinnerEncoderMagLinkPitch, new AbsoluteConstraints(590, 80, 70, -1));

    jSpinnerEncoderMagLinkYaw.setModel(new SpinnerNumberModel(0.0, 0.0, 650.0, 0.01));
    jSpinnerEncoderMagLinkYaw.setName("jSpinnerEncoderMagLinkYaw"); // NOI18N
    groupMotorConfig.add(jSpinnerEncoderMagLinkYaw, new AbsoluteConstraints(590, 110, 70, -1));

    // Bound to buttonCalibMagLink, which sends its command before opening the calibration dialog.
    jButtonMagLinkAuto.setAction(actionMap.get("buttonCalibMagLink")); // NOI18N
    jButtonMagLinkAuto.setText(resourceMap.getString("jButtonMagLinkAuto.text")); // NOI18N
    jButtonMagLinkAuto.setName("jButtonMagLinkAuto"); // NOI18N
    groupMotorConfig.add(jButtonMagLinkAuto, new AbsoluteConstraints(580, 140, 100, -1));

    jLabelMagneticLinkage.setHorizontalAlignment(SwingConstants.CENTER);
    jLabelMagneticLinkage.setText(resourceMap.getString("jLabelMagneticLinkage.text")); // NOI18N
    jLabelMagneticLinkage.setName("jLabelMagneticLinkage"); // NOI18N
    groupMotorConfig.add(jLabelMagneticLinkage, new AbsoluteConstraints(550, 30, 150, -1));

    jLabelMotorResistance.setHorizontalAlignment(SwingConstants.CENTER);
    jLabelMotorResistance.setText(resourceMap.getString("jLabelMotorResistance.text")); // NOI18N
    jLabelMotorResistance.setName("jLabelMotorResistance"); // NOI18N
    groupMotorConfig.add(jLabelMotorResistance, new AbsoluteConstraints(460, 30, 100, -1));

    // A Float model from 0 to 25.5 in steps of 0.1 matches stored motor_res divided by 10, that is
    // 0..255. All three resistance spinners reuse the roll tooltip key.
    jSpinnerMotorResYaw.setModel(new SpinnerNumberModel(Float.valueOf(10.0f), Float.valueOf(0.0f), Float.valueOf(25.5f), Float.valueOf(0.1f)));
    jSpinnerMotorResYaw.setToolTipText(resourceMap.getString("jSpinnerMotorResRoll.toolTipText")); // NOI18N
    jSpinnerMotorResYaw.setName("jSpinnerMotorResYaw"); // NOI18N
    groupMotorConfig.add(jSpinnerMotorResYaw, new AbsoluteConstraints(490, 110, 60, -1));

    jSpinnerMotorResRoll.setModel(new SpinnerNumberModel(Float.valueOf(10.0f), Float.valueOf(0.0f), Float.valueOf(25.5f), Float.valueOf(0.1f)));
    jSpinnerMotorResRoll.setToolTipText(resourceMap.getString("jSpinnerMotorResRoll.toolTipText")); // NOI18N
    jSpinnerMotorResRoll.setName("jSpinnerMotorResRoll"); // NOI18N
    groupMotorConfig.add(jSpinnerMotorResRoll, new AbsoluteConstraints(490, 50, 60, -1));

    jSpinnerMotorResPitch.setModel(new SpinnerNumberModel(Float.valueOf(10.0f), Float.valueOf(0.0f), Float.valueOf(25.5f), Float.valueOf(0.1f)));
    jSpinnerMotorResPitch.setToolTipText(resourceMap.getString("jSpinnerMotorResRoll.toolTipText")); // NOI18N
    jSpinnerMotorResPitch.setName("jSpinnerMotorResPitch"); // NOI18N
    groupMotorConfig.add(jSpinnerMotorResPitch, new AbsoluteConstraints(490, 80, 60, -1));

    // Groups sit in two columns 350 pixels wide at x 0 and x 350; this first group spans both (705
    // wide) and the rest stack down each column by their y offsets, the lowest ending at 1040 +
    // 170 = 1210.
    add(groupMotorConfig);
    groupMotorConfig.setBounds(0, 0, 705, 220);

    groupMotorPower.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupMotorPower.border.title"))); // NOI18N
    groupMotorPower.setName("groupMotorPower"); // NOI18N
    groupMotorPower.setLayout(new AbsoluteLayout());

    jLabel13.setText(resourceMap.getString("jLabel13.text")); // NOI18N
    jLabel13.setName("jLabel13"); // NOI18N
    groupMotorPower.add(jLabel13, new AbsoluteConstraints(20, 40, -1, -1));

    jLabel21.setText(resourceMap.getString("jLabel21.text")); // NOI18N
    jLabel21.setName("jLabel21"); // NOI18N
    groupMotorPower.add(jLabel21, new AbsoluteConstraints(20, 70, -1, -1));

    jLabel22.setText(resourceMap.getString("jLabel22.text")); // NOI18N
    jLabel22.setName("jLabel22"); // NOI18N
    groupMotorPower.add(jLabel22, new AbsoluteConstraints(20, 100, -1, -1));

    jLabel16.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel16.setText(resourceMap.getString("jLabel16.text")); // NOI18N
    jLabel16.setName("jLabel16"); // NOI18N
    groupMotorPower.add(jLabel16, new AbsoluteConstraints(220, 20, 110, -1));

    jSpinnerRollPower.setModel(spinnerModel_255u());
    jSpinnerRollPower.setName("jSpinnerRollPower"); // NOI18N
    groupMotorPower.add(jSpinnerRollPower, new AbsoluteConstraints(130, 40, 50, -1));

    jSpinnerPitchPower.setModel(spinnerModel_255u());
    jSpinnerPitchPower.setName("jSpinnerPitchPower"); // NOI18N
    groupMotorPower.add(jSpinnerPitchPower, new AbsoluteConstraints(130, 70, 50, -1));

    jSpinnerYawPower.setModel(spinnerModel_255u());
    jSpinnerYawPower.setName("jSpinnerYawPower"); // NOI18N
    groupMotorPower.add(jSpinnerYawPower, new AbsoluteConstraints(130, 100, 50, -1));

    jLabel23.setHorizontalAlignment(SwingConstants.CENTER);
    jLabel23.setText(resourceMap.getString("jLabel23.text")); // NOI18N
    jLabel23.setName("jLabel23"); // NOI18N
    groupMotorPower.add(jLabel23, new AbsoluteConstraints(110, 20, 90, -1));

    jSpinnerRollBooster.setModel(spinnerModel_255u());
    jSpinnerRollBooster.setName("jSpinnerRollBooster"); // NOI18N
    groupMotorPower.add(jSpinnerRollBooster, new AbsoluteConstraints(250, 40, 50, -1));

    jSpinnerPitchBooster.setModel(spinnerModel_255u());
    jSpinnerPitchBooster.setName("jSpinnerPitchBooster"); // NOI18N
    groupMotorPower.add(jSpinnerPitchBooster, new AbsoluteConstraints(250, 70, 50, -1));

    jSpinnerYawBooster.setModel(spinnerModel_255u());
    jSpinnerYawBooster.setName("jSpinnerYawBooster"); // NOI18N
    groupMotorPower.add(jSpinnerYawBooster, new AbsoluteConstraints(250, 100, 50, -1));

    jLabelCurrentLimit.setText(resourceMap.getString("jLabelCurrentLimit.text")); // NOI18N
    // The label shares the spinner's tooltip key so hovering either shows the same text.
    jLabelCurrentLimit.setToolTipText(resourceMap.getString("jSpinnerCurrentLimit.toolTipText")); // NOI18N
    jLabelCurrentLimit.setName("jLabelCurrentLimit"); // NOI18N
    groupMotorPower.add(jLabelCurrentLimit, new AbsoluteConstraints(20, 130, 200, -1));

    // The value shown is stored current_limit times 10, which is why the step is 10 and the upper
    // bound is 655350, that is 65535 * 10.
    jSpinnerCurrentLimit.setModel(new SpinnerNumberModel(0, 0, 655350, 10));
    jSpinnerCurrentLimit.setToolTipText(resourceMap.getString("jSpinnerCurrentLimit.toolTipText")); // NOI18N
    jSpinnerCurrentLimit.setName("jSpinnerCurrentLimit"); // NOI18N
    groupMotorPower.add(jSpinnerCurrentLimit, new AbsoluteConstraints(230, 130, 70, -1));

    add(groupMotorPower);
    groupMotorPower.setBounds(0, 220, 350, 170);

    groupHardwareMiscDev.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupHardwareMiscDev.border.title"))); // NOI18N
    groupHardwareMiscDev.setName("groupHardwareMiscDev"); // NOI18N
    groupHardwareMiscDev.setLayout(new AbsoluteLayout());

    // These three strings are only the form-time contents: updateBoardVerUI replaces the model
    // with a SpravComboBoxModel built from ParamsUIFactory.getOOAList. With this plain
    // DefaultComboBoxModel still installed, the SpravComboBoxModel casts in updateBoardParams and
    // applyBoardParams throw ClassCastException.
    jComboBoxOrderOfAxes.setModel(new DefaultComboBoxModel<String>(new String[] { "Camera - PITCH - ROLL - YAW (default)", "Camera - YAW - ROLL - PITCH", "Camera - ROLL - YAW - PITCH" }));
    jComboBoxOrderOfAxes.setName("jComboBoxOrderOfAxes"); // NOI18N
    groupHardwareMiscDev.add(jComboBoxOrderOfAxes, new AbsoluteConstraints(20, 50, 300, -1));

    jCheckBox_i2c_fast.setText(resourceMap.getString("jCheckBox_i2c_fast.text")); // NOI18N
    jCheckBox_i2c_fast.setToolTipText(resourceMap.getString("jCheckBox_i2c_fast.toolTipText")); // NOI18N
    jCheckBox_i2c_fast.setName("jCheckBox_i2c_fast"); // NOI18N
    groupHardwareMiscDev.add(jCheckBox_i2c_fast, new AbsoluteConstraints(20, 130, 170, -1));

    jLabelOrderOfAxes.setText(resourceMap.getString("jLabelOrderOfAxes.text")); // NOI18N
    jLabelOrderOfAxes.setName("jLabelOrderOfAxes"); // NOI18N
    groupHardwareMiscDev.add(jLabelOrderOfAxes, new AbsoluteConstraints(20, 30, -1, -1));

    jCheckBoxMotorsOffAtStartup.setText(resourceMap.getString("jCheckBoxMotorsOffAtStartup.text")); // NOI18N
    jCheckBoxMotorsOffAtStartup.setToolTipText(resourceMap.getString("jCheckBoxMotorsOffAtStartup.toolTipText")); // NOI18N
    jCheckBoxMotorsOffAtStartup.setName("jCheckBoxMotorsOffAtStartup"); // NOI18N
    groupHardwareMiscDev.add(jCheckBoxMotorsOffAtStartup, new AbsoluteConstraints(20, 150, -1, -1));

    jLabelOuterMotorTilt.setText(resourceMap.getString("jLabelOuterMotorTilt.text")); // NOI18N
    jLabelOuterMotorTilt.setToolTipText(resourceMap.getString("jSpinnerOuterMotorTilt.toolTipText")); // NOI18N
    jLabelOuterMotorTilt.setName("jLabelOuterMotorTilt"); // NOI18N
    groupHardwareMiscDev.add(jLabelOuterMotorTilt, new AbsoluteConstraints(20, 110, -1, -1));

    // Both tilt spinners hold the stored value unscaled within -90..90 degrees of spinner range.
    jSpinnerOuterMotorTilt.setModel(new SpinnerNumberModel(0, -90, 90, 1));
    jSpinnerOuterMotorTilt.setToolTipText(resourceMap.getString("jSpinnerOuterMotorTilt.toolTipText")); // NOI18N
    jSpinnerOuterMotorTilt.setName("jSpinnerOuterMotorTilt"); // NOI18N
    groupHardwareMiscDev.add(jSpinnerOuterMotorTilt, new AbsoluteConstraints(260, 110, 60, -1));

    jLabelMiddleMotorTilt.setText(resourceMap.getString("jLabelMiddleMotorTilt.text")); // NOI18N
    jLabelMiddleMotorTilt.setToolTipText(resourceMap.getString("jSpinnerMiddleMotorTilt.toolTipText")); // NOI18N
    jLabelMiddleMotorTilt.setName("jLabelMiddleMotorTilt"); // NOI18N
    groupHardwareMiscDev.add(jLabelMiddleMotorTilt, new AbsoluteConstraints(20, 80, -1, -1));

    jSpinnerMiddleMotorTilt.setModel(new SpinnerNumberModel(0, -90, 90, 1));
    jSpinnerMiddleMotorTilt.setToolTipText(resourceMap.getString("jSpinnerMiddleMotorTilt.toolTipText")); // NOI18N
    jSpinnerMiddleMotorTilt.setName("jSpinnerMiddleMotorTilt"); // NOI18N
    groupHardwareMiscDev.add(jSpinnerMiddleMotorTilt, new AbsoluteConstraints(260, 80, 60, -1));

    jLabelMotorStartupDelay.setText(resourceMap.getString("jLabelMotorStartupDelay.text")); // NOI18N
    jLabelMotorStartupDelay.setName("jLabelMotorStartupDelay"); // NOI18N
    groupHardwareMiscDev.add(jLabelMotorStartupDelay, new AbsoluteConstraints(20, 180, -1, -1));

    // Stored unscaled in motor_startup_delay_ms; 32767 is the largest signed 16-bit value.
    jSpinnerMotorStartupDelay.setModel(new SpinnerNumberModel(0, 0, 32767, 1));
    jSpinnerMotorStartupDelay.setName("jSpinnerMotorStartupDelay"); // NOI18N
    groupHardwareMiscDev.add(jSpinnerMotorStartupDelay, new AbsoluteConstraints(250, 180, 70, -1));

    add(groupHardwareMiscDev);
    groupHardwareMiscDev.setBounds(350, 220, 350, 210);

    groupSensorCfgMain.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupSensorCfgMain.border.title"))); // NOI18N
    groupSensorCfgMain.setName("groupSensorCfgMain"); // NOI18N
    groupSensorCfgMain.setLayout(new AbsoluteLayout());

    jLabel24.setText(resourceMap.getString("jLabel24.text")); // NOI18N
    jLabel24.setName("jLabel24"); // NOI18N
    groupSensorCfgMain.add(jLabel24, new AbsoluteConstraints(20, 30, 100, -1));

    // The six entries map to stored axis codes only through BoardParams.axisMapToIndex and
    // axisIndexToMap, so their order must match those helpers. The right-axis lists prefix a space
    // to X, Y and Z; only the index is used.
    jComboBoxAxisTop.setModel(new DefaultComboBoxModel<String>(new String[] { "X", "Y", "Z", "-X", "-Y", "-Z" }));
    jComboBoxAxisTop.setName("jComboBoxAxisTop"); // NOI18N
    groupSensorCfgMain.add(jComboBoxAxisTop, new AbsoluteConstraints(130, 30, 50, -1));

    jLabel25.setText(resourceMap.getString("jLabel25.text")); // NOI18N
    jLabel25.setName("jLabel25"); // NOI18N
    groupSensorCfgMain.add(jLabel25, new AbsoluteConstraints(20, 60, 100, -1));

    jComboBoxAxisRight.setModel(new DefaultComboBoxModel<String>(new String[] { " X", " Y", " Z", "-X", "-Y", "-Z" }));
    jComboBoxAxisRight.setName("jComboBoxAxisRight"); // NOI18N
    groupSensorCfgMain.add(jComboBoxAxisRight, new AbsoluteConstraints(130, 60, 50, -1));

    jButtonSensorOrientHelp.setAction(actionMap.get("buttonSensorOrientHelper")); // NOI18N
    jButtonSensorOrientHelp.setText(resourceMap.getString("jButtonSensorOrientHelp.text")); // NOI18N
    jButtonSensorOrientHelp.setToolTipText(resourceMap.getString("jButtonSensorOrientHelp.toolTipText")); // NOI18N
    jButtonSensorOrientHelp.setName("jButtonSensorOrientHelp"); // NOI18N
    groupSensorCfgMain.add(jButtonSensorOrientHelp, new AbsoluteConstraints(230, 40, 90, -1));

    jLabelIMUExtSensType.setText(resourceMap.getString("jLabelIMUExtSensType.text")); // NOI18N
    jLabelIMUExtSensType.setName("jLabelIMUExtSensType"); // NOI18N
    groupSensorCfgMain.add(jLabelIMUExtSensType, new AbsoluteConstraints(20, 120, -1, -1));

    // No model is set here, so the combo starts with an empty default model until updateBoardVerUI
    // installs a SpravComboBoxModel from ParamsUIFactory.getExtSensTypeList.
    jComboBoxExtSensType.setToolTipText(resourceMap.getString("jComboBoxExtSensType.toolTipText")); // NOI18N
    jComboBoxExtSensType.setName("jComboBoxExtSensType"); // NOI18N
    groupSensorCfgMain.add(jComboBoxExtSensType, new AbsoluteConstraints(130, 120, 210, -1));

    jCB_F_IMU_asMain.setText(resourceMap.getString("jCB_F_IMU_asMain.text")); // NOI18N
    jCB_F_IMU_asMain.setToolTipText(resourceMap.getString("jCB_F_IMU_asMain.toolTipText")); // NOI18N
    jCB_F_IMU_asMain.setName("jCB_F_IMU_asMain"); // NOI18N
    groupSensorCfgMain.add(jCB_F_IMU_asMain, new AbsoluteConstraints(20, 90, -1, -1));

    jLabelMainIMUType.setText(resourceMap.getString("jLabelMainIMUType.text")); // NOI18N
    jLabelMainIMUType.setName("jLabelMainIMUType"); // NOI18N
    groupSensorCfgMain.add(jLabelMainIMUType, new AbsoluteConstraints(20, 160, -1, -1));

    jButtonMainIMUStatus.setAction(actionMap.get("buttonMainIMUStatus")); // NOI18N
    jButtonMainIMUStatus.setText(resourceMap.getString("jButtonMainIMUStatus.text")); // NOI18N
    jButtonMainIMUStatus.setName("jButtonMainIMUStatus"); // NOI18N
    groupSensorCfgMain.add(jButtonMainIMUStatus, new AbsoluteConstraints(203, 160, 130, -1));

    add(groupSensorCfgMain);
    groupSensorCfgMain.setBounds(0, 410, 350, 200);

    groupSensorCalibrate.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupSensorCalibrate.border.title"))); // NOI18N
    groupSensorCalibrate.setName("groupSensorCalibrate"); // NOI18N
    groupSensorCalibrate.setLayout(new AbsoluteLayout());

    jButtonCalibHelper.setAction(actionMap.get("buttonCalibHelper")); // NOI18N
    jButtonCalibHelper.setText(resourceMap.getString("jButtonCalibHelper.text")); // NOI18N
    jButtonCalibHelper.setName("jButtonCalibHelper"); // NOI18N
    groupSensorCalibrate.add(jButtonCalibHelper, new AbsoluteConstraints(20, 30, 250, -1));

    jLabelGyroCalib.setText(resourceMap.getString("jLabelGyroCalib.text")); // NOI18N
    jLabelGyroCalib.setName("jLabelGyroCalib"); // NOI18N
    groupSensorCalibrate.add(jLabelGyroCalib, new AbsoluteConstraints(20, 70, -1, -1));

    // params.gyro_calib stores the index 0..2 directly; on load any stored value above 2 selects
    // the last entry.
    jComboBoxGyroCalib.setModel(new DefaultComboBoxModel<String>(new String[] { "Calibrate at system start", "Skip calibration and use saved values", "Try to calibrate or use previous values" }));
    jComboBoxGyroCalib.setName("jComboBoxGyroCalib"); // NOI18N
    groupSensorCalibrate.add(jComboBoxGyroCalib, new AbsoluteConstraints(20, 90, 250, -1));

    add(groupSensorCalibrate);
    groupSensorCalibrate.setBounds(350, 410, 350, 130);

    groupSensorCfgFrame.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupSensorCfgFrame.border.title"))); // NOI18N
    groupSensorCfgFrame.setName("groupSensorCfgFrame"); // NOI18N
    groupSensorCfgFrame.setLayout(new AbsoluteLayout());

    jLabel26.setText(resourceMap.getString("jLabel26.text")); // NOI18N
    jLabel26.setName("jLabel26"); // NOI18N
    groupSensorCfgFrame.add(jLabel26, new AbsoluteConstraints(20, 60, 100, -1));

    jComboBoxAxisTopFrame.setModel(new DefaultComboBoxModel<String>(new String[] { "X", "Y", "Z", "-X", "-Y", "-Z" }));
    jComboBoxAxisTopFrame.setName("jComboBoxAxisTopFrame"); // NOI18N
    groupSensorCfgFrame.add(jComboBoxAxisTopFrame, new AbsoluteConstraints(130, 60, 50, -1));

    jLabel27.setText(resourceMap.getString("jLabel27.text")); // NOI18N
    jLabel27.setName("jLabel27"); // NOI18N
    groupSensorCfgFrame.add(jLabel27, new AbsoluteConstraints(20, 90, 100, -1));

    jComboBoxAxisRightFrame.setModel(new DefaultComboBoxModel<String>(new String[] { " X", " Y", " Z", "-X", "-Y", "-Z" }));
    jComboBoxAxisRightFrame.setName("jComboBoxAxisRightFrame"); // NOI18N
    groupSensorCfgFrame.add(jComboBoxAxisRightFrame, new AbsoluteConstraints(130, 90, 50, -1));

    jButtonSensorOrientHelpFrame.setAction(actionMap.get("buttonSensorOrientHelperFrame")); // NOI18N
    jButtonSensorOrientHelpFrame.setText(resourceMap.getString("jButtonSensorOrientHelpFrame.text")); // NOI18N
    jButtonSensorOrientHelpFrame.setName("jButtonSensorOrientHelpFrame"); // NOI18N
    groupSensorCfgFrame.add(jButtonSensorOrientHelpFrame, new AbsoluteConstraints(230, 70, 90, -1));

    jCheckBoxSwapIMU.setText(resourceMap.getString("jCheckBoxSwapIMU.text")); // NOI18N
    jCheckBoxSwapIMU.setName("jCheckBoxSwapIMU"); // NOI18N
    groupSensorCfgFrame.add(jCheckBoxSwapIMU, new AbsoluteConstraints(20, 140, -1, -1));

    jLabel_F_IMU_Pos.setText(resourceMap.getString("jLabel_F_IMU_Pos.text")); // NOI18N
    jLabel_F_IMU_Pos.setName("jLabel_F_IMU_Pos"); // NOI18N
    groupSensorCfgFrame.add(jLabel_F_IMU_Pos, new AbsoluteConstraints(20, 30, -1, -1));

    // The index is stored as frame_imu_pos; on load a stored value outside 0..3 leaves the current
    // selection unchanged rather than throwing.
    jComboBoxFrameIMU.setModel(new DefaultComboBoxModel<String>(new String[] { "Disabled", "Below YAW", "Above YAW", "Below YAW + PID source" }));
    jComboBoxFrameIMU.setName("jComboBoxFrameIMU"); // NOI18N
    groupSensorCfgFrame.add(jComboBoxFrameIMU, new AbsoluteConstraints(130, 30, 210, -1));

    jCheckBox_F_IMU_FF.setText(resourceMap.getString("jCheckBox_F_IMU_FF.text")); // NOI18N
    jCheckBox_F_IMU_FF.setName("jCheckBox_F_IMU_FF"); // NOI18N
    groupSensorCfgFrame.add(jCheckBox_F_IMU_FF, new AbsoluteConstraints(20, 170, -1, -1));

    jLabel_F_IMU_LPF.setText(resourceMap.getString("jLabel_F_IMU_LPF.text")); // NOI18N
    jLabel_F_IMU_LPF.setName("jLabel_F_IMU_LPF"); // NOI18N
    groupSensorCfgFrame.add(jLabel_F_IMU_LPF, new AbsoluteConstraints(40, 200, 130, -1));

    // Frame IMU filter frequency is stored unscaled, kept by the spinner between 1 and 200.
    jSpinner_F_IMU_LPF_freq.setModel(new SpinnerNumberModel(1, 1, 200, 1));
    jSpinner_F_IMU_LPF_freq.setName("jSpinner_F_IMU_LPF_freq"); // NOI18N
    groupSensorCfgFrame.add(jSpinner_F_IMU_LPF_freq, new AbsoluteConstraints(180, 200, 60, -1));

    jCheckBoxFrameAngleFromMotors.setText(resourceMap.getString("jCheckBoxFrameAngleFromMotors.text")); // NOI18N
    jCheckBoxFrameAngleFromMotors.setToolTipText(resourceMap.getString("jCheckBoxFrameAngleFromMotors.toolTipText")); // NOI18N
    jCheckBoxFrameAngleFromMotors.setName("jCheckBoxFrameAngleFromMotors"); // NOI18N
    groupSensorCfgFrame.add(jCheckBoxFrameAngleFromMotors, new AbsoluteConstraints(20, 120, -1, -1));

    jLabelFrameIMUType.setText(resourceMap.getString("jLabelFrameIMUType.text")); // NOI18N
    jLabelFrameIMUType.setName("jLabelFrameIMUType"); // NOI18N
    groupSensorCfgFrame.add(jLabelFrameIMUType, new AbsoluteConstraints(20, 230, -1, -1));

    jButtonFrameIMUStatus.setAction(actionMap.get("buttonFrameIMUStatus")); // NOI18N
    jButtonFrameIMUStatus.setText(resourceMap.getString("jButtonFrameIMUStatus.text")); // NOI18N
    jButtonFrameIMUStatus.setName("jButtonFrameIMUStatus"); // NOI18N
    groupSensorCfgFrame.add(jButtonFrameIMUStatus, new AbsoluteConstraints(200, 230, 130, -1));

    add(groupSensorCfgFrame);
    groupSensorCfgFrame.setBounds(0, 610, 350, 270);

    groupSensorSettings.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupSensorSettings.border.title"))); // NOI18N
    groupSensorSettings.setName("groupSensorSettings"); // NOI18N
    groupSensorSettings.setLayout(new AbsoluteLayout());

    jSpinnerGyroTrust.setModel(spinnerModel_255u());
    jSpinnerGyroTrust.setName("jSpinnerGyroTrust"); // NOI18N
    groupSensorSettings.add(jSpinnerGyroTrust, new AbsoluteConstraints(260, 20, 60, -1));

    jLabelAccLPFFreq.setName("jLabelAccLPFFreq"); // NOI18N
    groupSensorSettings.add(jLabelAccLPFFreq, new AbsoluteConstraints(20, 100, -1, -1));

    // Shown as stored accLPFFreq divided by 100, so 0..10 in 0.01 steps covers stored 0..1000.
    jSpinnerAccLPFFreq.setModel(new SpinnerNumberModel(0.0, 0.0, 10.0, 0.01));
    jSpinnerAccLPFFreq.setName("jSpinnerAccLPFFreq"); // NOI18N
    groupSensorSettings.add(jSpinnerAccLPFFreq, new AbsoluteConstraints(260, 120, 60, -1));

    jLabelGyroDeadband.setName("jLabelGyroDeadband"); // NOI18N
    groupSensorSettings.add(jLabelGyroDeadband, new AbsoluteConstraints(20, 70, 150, -1));

    // Model from the inherited spinnerModel_25_5f; the value shown is gyroDeadband divided by 10.
    jSpinnerGyroDeadband.setModel(spinnerModel_25_5f());
    jSpinnerGyroDeadband.setName("jSpinnerGyroDeadband"); // NOI18N
    groupSensorSettings.add(jSpinnerGyroDeadband, new AbsoluteConstraints(260, 90, 60, -1));

    // Each correction spinner shows orientation_corr divided by 100, so -10..10 in 0.01 steps
    // covers stored -1000..1000.
    jSpinnerIMUOrientCorrX.setModel(new SpinnerNumberModel(0.0, -10.0, 10.0, 0.01));
    jSpinnerIMUOrientCorrX.setName("jSpinnerIMUOrientCorrX"); // NOI18N
    groupSensorSettings.add(jSpinnerIMUOrientCorrX, new AbsoluteConstraints(20, 260, 70, -1));

    jSpinnerIMUOrientCorrY.setModel(new SpinnerNumberModel(0.0, -10.0, 10.0, 0.01));
    jSpinnerIMUOrientCorrY.setName("jSpinnerIMUOrientCorrY"); // NOI18N
    groupSensorSettings.add(jSpinnerIMUOrientCorrY, new AbsoluteConstraints(100, 260, 70, -1));

    jSpinnerIMUOrientCorrZ.setModel(new SpinnerNumberModel(0.0, -10.0, 10.0, 0.01));
    jSpinnerIMUOrientCorrZ.setName("jSpinnerIMUOrientCorrZ"); // NOI18N
    groupSensorSettings.add(jSpinnerIMUOrientCorrZ, new AbsoluteConstraints(180, 260, 70, -1));

    jLabel36.setText(resourceMap.getString("jLabel36.text")); // NOI18N
    jLabel36.setName("jLabel36"); // NOI18N
    groupSensorSettings.add(jLabel36, new AbsoluteConstraints(20, 20, 240, -1));

    jCheckBoxAdaptiveGyroTrust.setText(resourceMap.getString("jCheckBoxAdaptiveGyroTrust.text")); // NOI18N
    jCheckBoxAdaptiveGyroTrust.setToolTipText(resourceMap.getString("jCheckBoxAdaptiveGyroTrust.toolTipText")); // NOI18N
    jCheckBoxAdaptiveGyroTrust.setName("jCheckBoxAdaptiveGyroTrust"); // NOI18N
    groupSensorSettings.add(jCheckBoxAdaptiveGyroTrust, new AbsoluteConstraints(50, 40, 280, -1));

    jLabelAccLPFFreq1.setText(resourceMap.getString("jLabelAccLPFFreq1.text")); // NOI18N
    jLabelAccLPFFreq1.setName("jLabelAccLPFFreq1"); // NOI18N
    groupSensorSettings.add(jLabelAccLPFFreq1, new AbsoluteConstraints(20, 120, -1, -1));

    jLabelGyroDeadband1.setText(resourceMap.getString("jLabelGyroDeadband1.text")); // NOI18N
    jLabelGyroDeadband1.setName("jLabelGyroDeadband1"); // NOI18N
    groupSensorSettings.add(jLabelGyroDeadband1, new AbsoluteConstraints(20, 90, 150, -1));

    jLabelIMUOrientationCorrection1.setText(resourceMap.getString("jLabelIMUOrientationCorrection1.text")); // NOI18N
    jLabelIMUOrientationCorrection1.setName("jLabelIMUOrientationCorrection1"); // NOI18N
    groupSensorSettings.add(jLabelIMUOrientationCorrection1, new AbsoluteConstraints(20, 220, 320, 40));

    jCheckBoxUseModel.setText(resourceMap.getString("jCheckBoxUseModel.text")); // NOI18N
    jCheckBoxUseModel.setToolTipText(resourceMap.getString("jCheckBoxUseModel.toolTipText")); // NOI18N
    jCheckBoxUseModel.setName("jCheckBoxUseModel"); // NOI18N
    groupSensorSettings.add(jCheckBoxUseModel, new AbsoluteConstraints(50, 140, -1, -1));

    jButtonCalibOrientCorr.setAction(actionMap.get("buttonCalibOrientCorr")); // NOI18N
    jButtonCalibOrientCorr.setText(resourceMap.getString("jButtonCalibOrientCorr.text")); // NOI18N
    jButtonCalibOrientCorr.setToolTipText(resourceMap.getString("jButtonCalibOrientCorr.toolTipText")); // NOI18N
    jButtonCalibOrientCorr.setName("jButtonCalibOrientCorr"); // NOI18N
    groupSensorSettings.add(jButtonCalibOrientCorr, new AbsoluteConstraints(260, 260, 70, -1));

    jLabelMagTrust.setText(resourceMap.getString("jLabelMagTrust.text")); // NOI18N
    jLabelMagTrust.setToolTipText(resourceMap.getString("jLabelMagTrust.toolTipText")); // NOI18N
    jLabelMagTrust.setName("jLabelMagTrust"); // NOI18N
    groupSensorSettings.add(jLabelMagTrust, new AbsoluteConstraints(20, 170, -1, -1));

    jSpinnerMagTrust.setModel(spinnerModel_255u());
    jSpinnerMagTrust.setToolTipText(resourceMap.getString("jSpinnerMagTrust.toolTipText")); // NOI18N
    jSpinnerMagTrust.setName("jSpinnerMagTrust"); // NOI18N
    groupSensorSettings.add(jSpinnerMagTrust, new AbsoluteConstraints(260, 170, 60, -1));

    jCheckBoxDisableACC.setText(resourceMap.getString("jCheckBoxDisableACC.text")); // NOI18N
    jCheckBoxDisableACC.setName("jCheckBoxDisableACC"); // NOI18N
    groupSensorSettings.add(jCheckBoxDisableACC, new AbsoluteConstraints(50, 60, 280, -1));

    jCBHeadingTripodMode.setText(resourceMap.getString("jCBHeadingTripodMode.text")); // NOI18N
    jCBHeadingTripodMode.setToolTipText(resourceMap.getString("jCBHeadingTripodMode.toolTipText")); // NOI18N
    jCBHeadingTripodMode.setName("jCBHeadingTripodMode"); // NOI18N
    groupSensorSettings.add(jCBHeadingTripodMode, new AbsoluteConstraints(30, 190, -1, -1));

    add(groupSensorSettings);
    groupSensorSettings.setBounds(350, 540, 350, 300);

    groupMagnetometerCfg.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupMagnetometerCfg.border.title"))); // NOI18N
    groupMagnetometerCfg.setName("groupMagnetometerCfg"); // NOI18N
    groupMagnetometerCfg.setLayout(new AbsoluteLayout());

    jLabelMagSensTop.setText(resourceMap.getString("jLabelMagSensTop.text")); // NOI18N
    jLabelMagSensTop.setName("jLabelMagSensTop"); // NOI18N
    groupMagnetometerCfg.add(jLabelMagSensTop, new AbsoluteConstraints(20, 60, 80, -1));

    // Magnetometer axes use the same six-entry lists and the same axis helpers as the main and
    // frame sensor axes.
    jComboBoxMagAxisTop.setModel(new DefaultComboBoxModel<String>(new String[] { "X", "Y", "Z", "-X", "-Y", "-Z" }));
    jComboBoxMagAxisTop.setToolTipText(resourceMap.getString("jComboBoxMagAxisTop.toolTipText")); // NOI18N
    jComboBoxMagAxisTop.setName("jComboBoxMagAxisTop"); // NOI18N
    groupMagnetometerCfg.add(jComboBoxMagAxisTop, new AbsoluteConstraints(130, 60, 50, -1));

    jLabelMagSensRight.setText(resourceMap.getString("jLabelMagSensRight.text")); // NOI18N
    jLabelMagSensRight.setName("jLabelMagSensRight"); // NOI18N
    groupMagnetometerCfg.add(jLabelMagSensRight, new AbsoluteConstraints(20, 90, 70, -1));

    jComboBoxMagAxisRight.setModel(new DefaultComboBoxModel<String>(new String[] { " X", " Y", " Z", "-X", "-Y", "-Z" }));
    jComboBoxMagAxisRight.setToolTipText(resourceMap.getString("jComboBoxMagAxisRight.toolTipText")); // NOI18N
    jComboBoxMagAxisRight.setName("jComboBoxMagAxisRight"); // NOI18N
    groupMagnetometerCfg.add(jComboBoxMagAxisRight, new AbsoluteConstraints(130, 90, 50, -1));

    jLabelMagOrientation.setText(resourceMap.getString("jLabelMagOrientation.text")); // NOI18N
    jLabelMagOrientation.setName("jLabelMagOrientation"); // NOI18N
    groupMagnetometerCfg.add(jLabelMagOrientation, new AbsoluteConstraints(20, 30, -1, -1));

    // Index 1 sets mask 32 (0x20) in general_flags1 on apply; index 0 clears it.
    jComboBoxMagPos.setModel(new DefaultComboBoxModel<String>(new String[] { "Main IMU", "Frame IMU" }));
    jComboBoxMagPos.setName("jComboBoxMagPos"); // NOI18N
    groupMagnetometerCfg.add(jComboBoxMagPos, new AbsoluteConstraints(130, 30, 120, -1));

    add(groupMagnetometerCfg);
    groupMagnetometerCfg.setBounds(0, 900, 350, 130);

    groupMagnetometerSettings.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupMagnetometerSettings.border.title"))); // NOI18N
    groupMagnetometerSettings.setName("groupMagnetometerSettings"); // NOI18N
    groupMagnetometerSettings.setLayout(new AbsoluteLayout());

    jButtonCalibMag.setAction(actionMap.get("buttonCalibMag")); // NOI18N
    jButtonCalibMag.setText(resourceMap.getString("jButtonCalibMag.text")); // NOI18N
    jButtonCalibMag.setName("jButtonCalibMag"); // NOI18N
    groupMagnetometerSettings.add(jButtonCalibMag, new AbsoluteConstraints(30, 60, 250, -1));

    jLabelMagInclination.setText(resourceMap.getString("jLabelMagInclination.text")); // NOI18N
    jLabelMagInclination.setName("jLabelMagInclination"); // NOI18N
    groupMagnetometerSettings.add(jLabelMagInclination, new AbsoluteConstraints(20, 30, -1, -1));

    // Holds params.magDeclination unscaled within -90..90.
    jSpinnerMagInclination.setModel(new SpinnerNumberModel(0, -90, 90, 1));
    jSpinnerMagInclination.setToolTipText(resourceMap.getString("jSpinnerMagInclination.toolTipText")); // NOI18N
    jSpinnerMagInclination.setName("jSpinnerMagInclination"); // NOI18N
    groupMagnetometerSettings.add(jSpinnerMagInclination, new AbsoluteConstraints(260, 30, 60, -1));

    add(groupMagnetometerSettings);
    groupMagnetometerSettings.setBounds(350, 860, 350, 100);

    groupSerialConnection.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupSerialConnection.border.title"))); // NOI18N
    groupSerialConnection.setName("groupSerialConnection"); // NOI18N
    groupSerialConnection.setLayout(new AbsoluteLayout());

    jLabelSerialPortSpeed.setText(resourceMap.getString("jLabelSerialPortSpeed.text")); // NOI18N
    jLabelSerialPortSpeed.setToolTipText(resourceMap.getString("jComboBoxSerialSpeed.toolTipText")); // NOI18N
    jLabelSerialPortSpeed.setName("jLabelSerialPortSpeed"); // NOI18N
    groupSerialConnection.add(jLabelSerialPortSpeed, new AbsoluteConstraints(20, 30, 160, -1));

    // The main, RC and UART2 speed combos get no items here; updateBoardVerUI fills all three from
    // the baud-rate lists, and params store only the selected index.
    jComboBoxSerialSpeed.setToolTipText(resourceMap.getString("jComboBoxSerialSpeed.toolTipText")); // NOI18N
    jComboBoxSerialSpeed.setName("jComboBoxSerialSpeed"); // NOI18N
    groupSerialConnection.add(jComboBoxSerialSpeed, new AbsoluteConstraints(180, 30, 140, -1));

    jCheckBoxSwapRcSerialUartB.setText(resourceMap.getString("jCheckBoxSwapRcSerialUartB.text")); // NOI18N
    jCheckBoxSwapRcSerialUartB.setToolTipText(resourceMap.getString("jCheckBoxSwapRcSerialUartB.toolTipText")); // NOI18N
    jCheckBoxSwapRcSerialUartB.setName("jCheckBoxSwapRcSerialUartB"); // NOI18N
    groupSerialConnection.add(jCheckBoxSwapRcSerialUartB, new AbsoluteConstraints(20, 120, -1, -1));

    jCheckBoxEnableUartB.setText(resourceMap.getString("jCheckBoxEnableUartB.text")); // NOI18N
    jCheckBoxEnableUartB.setToolTipText(resourceMap.getString("jCheckBoxEnableUartB.toolTipText")); // NOI18N
    jCheckBoxEnableUartB.setName("jCheckBoxEnableUartB"); // NOI18N
    groupSerialConnection.add(jCheckBoxEnableUartB, new AbsoluteConstraints(20, 140, -1, -1));

    jLabelRcSerialSpeed.setText(resourceMap.getString("jLabelRcSerialSpeed.text")); // NOI18N
    jLabelRcSerialSpeed.setName("jLabelRcSerialSpeed"); // NOI18N
    groupSerialConnection.add(jLabelRcSerialSpeed, new AbsoluteConstraints(20, 60, 160, -1));

    jComboBoxUart2Speed.setToolTipText(resourceMap.getString("jComboBoxUart2Speed.toolTipText")); // NOI18N
    jComboBoxUart2Speed.setName("jComboBoxUart2Speed"); // NOI18N
    groupSerialConnection.add(jComboBoxUart2Speed, new AbsoluteConstraints(180, 90, 140, -1));

    jComboBoxRcSerialSpeed.setToolTipText(resourceMap.getString("jComboBoxRcSerialSpeed.toolTipText")); // NOI18N
    jComboBoxRcSerialSpeed.setName("jComboBoxRcSerialSpeed"); // NOI18N
    groupSerialConnection.add(jComboBoxRcSerialSpeed, new AbsoluteConstraints(180, 60, 140, -1));

    jLabelUart2Speed.setText(resourceMap.getString("jLabelUart2Speed.text")); // NOI18N
    jLabelUart2Speed.setName("jLabelUart2Speed"); // NOI18N
    groupSerialConnection.add(jLabelUart2Speed, new AbsoluteConstraints(20, 90, 150, -1));

    add(groupSerialConnection);
    groupSerialConnection.setBounds(0, 1040, 350, 170);

    groupPowerManagement.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupPowerManagement.border.title"))); // NOI18N
    groupPowerManagement.setName("groupPowerManagement"); // NOI18N
    groupPowerManagement.setLayout(new AbsoluteLayout());

    jLabelOvercurrentProtection.setText(resourceMap.getString("jLabelOvercurrentProtection.text")); // NOI18N
    jLabelOvercurrentProtection.setName("jLabelOvercurrentProtection"); // NOI18N
    groupPowerManagement.add(jLabelOvercurrentProtection, new AbsoluteConstraints(20, 30, -1, -1));

    // Shown as stored overcurrent_protection times 0.5, so 0..50 in 0.5 steps covers stored
    // 0..100.
    jSpinnerOvercurrentProtection.setModel(new SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(50.0f), Float.valueOf(0.5f)));
    jSpinnerOvercurrentProtection.setToolTipText(resourceMap.getString("jSpinnerOvercurrentProtection.toolTipText")); // NOI18N
    jSpinnerOvercurrentProtection.setName("jSpinnerOvercurrentProtection"); // NOI18N
    groupPowerManagement.add(jSpinnerOvercurrentProtection, new AbsoluteConstraints(260, 30, 60, -1));

    jLabelPowerOnDelay.setText(resourceMap.getString("jLabelPowerOnDelay.text")); // NOI18N
    jLabelPowerOnDelay.setName("jLabelPowerOnDelay"); // NOI18N
    groupPowerManagement.add(jLabelPowerOnDelay, new AbsoluteConstraints(20, 60, -1, -1));

    // Both delay spinners show the stored value times 100; with steps of 100, 0..10000 covers
    // stored 0..100.
    jSpinnerPowerOnDelay.setModel(new SpinnerNumberModel(0, 0, 10000, 100));
    jSpinnerPowerOnDelay.setToolTipText(resourceMap.getString("jSpinnerPowerOnDelay.toolTipText")); // NOI18N
    jSpinnerPowerOnDelay.setName("jSpinnerPowerOnDelay"); // NOI18N
    groupPowerManagement.add(jSpinnerPowerOnDelay, new AbsoluteConstraints(260, 60, 60, -1));

    jLabelPowerOffDelay.setText(resourceMap.getString("jLabelPowerOffDelay.text")); // NOI18N
    jLabelPowerOffDelay.setName("jLabelPowerOffDelay"); // NOI18N
    groupPowerManagement.add(jLabelPowerOffDelay, new AbsoluteConstraints(20, 90, -1, -1));

    jSpinnerPowerOffDelay.setModel(new SpinnerNumberModel(0, 0, 10000, 100));
    jSpinnerPowerOffDelay.setToolTipText(resourceMap.getString("jSpinnerPowerOffDelay.toolTipText")); // NOI18N
    jSpinnerPowerOffDelay.setName("jSpinnerPowerOffDelay"); // NOI18N
    groupPowerManagement.add(jSpinnerPowerOffDelay, new AbsoluteConstraints(260, 90, 60, -1));

    jLabelPowerOnLimiter.setText(resourceMap.getString("jLabelPowerOnLimiter.text")); // NOI18N
    jLabelPowerOnLimiter.setName("jLabelPowerOnLimiter"); // NOI18N
    groupPowerManagement.add(jLabelPowerOnLimiter, new AbsoluteConstraints(20, 120, -1, -1));

    // Stored unscaled in power_on_limiter, 0..255, starting at 100 before any params are loaded.
    jSpinnerPowerOnLimiter.setModel(new SpinnerNumberModel(100, 0, 255, 1));
    jSpinnerPowerOnLimiter.setToolTipText(resourceMap.getString("jSpinnerPowerOnLimiter.toolTipText")); // NOI18N
    jSpinnerPowerOnLimiter.setName("jSpinnerPowerOnLimiter"); // NOI18N
    groupPowerManagement.add(jSpinnerPowerOnLimiter, new AbsoluteConstraints(260, 120, 60, -1));

    jCheckBoxPowerManagerDisable.setText(resourceMap.getString("jCheckBoxPowerManagerDisable.text")); // NOI18N
    jCheckBoxPowerManagerDisable.setToolTipText(resourceMap.getString("jCheckBoxPowerManagerDisable.toolTipText")); // NOI18N
    jCheckBoxPowerManagerDisable.setName("jCheckBoxPowerManagerDisable"); // NOI18N
    groupPowerManagement.add(jCheckBoxPowerManagerDisable, new AbsoluteConstraints(20, 150, -1, -1));

    add(groupPowerManagement);
    groupPowerManagement.setBounds(350, 960, 350, 190);
  }// </editor-fold>//GEN-END:initComponents


	public boolean isConnected() {
		return mainView.isConnected();
	}

	/**
	 * Only delegates to mainView; this method fires no property change event itself.
	 */
	public void setConnected(boolean b) {
		mainView.setConnected(b);
	}


	
	// Update parameters
	@Override 
	public void updateBoardParams(BoardParams params) {
		// Copies board-wide fields from params and per-profile fields from profiles[curProfile]
		// into the widgets, dividing stored integers into display units. curProfile must be a
		// valid index into profiles. Most combo indices are clamped with Math.min to the last
		// entry, so a stored index beyond a list selects its last item; with an empty list the
		// bound becomes -1 and the selection is cleared. updateBoardVerUI must already have run
		// for the SpravComboBoxModel casts and the filled speed lists.
		BoardProfile p = params.profiles[params.curProfile];

		// Sensor axis
		jComboBoxAxisTop.setSelectedIndex(BoardParams.axisMapToIndex(params.axisTop));
		// axisMapToIndex turns a stored axis code into a position in the six-entry lists;
		// applyBoardParams reverses it with axisIndexToMap for the same four combos.
		jComboBoxAxisRight.setSelectedIndex(BoardParams.axisMapToIndex(params.axisRight));
		jComboBoxAxisTopFrame.setSelectedIndex(BoardParams.axisMapToIndex(params.frameAxisTop));
		jComboBoxAxisRightFrame.setSelectedIndex(BoardParams.axisMapToIndex(params.frameAxisRight));
		// Motor parameters
		for (int axis = 0; axis < 3; axis++) {
			// power and boosterPower come from the selected profile, while invert, poles, magnetic
			// link, orientation correction and resistance are board-wide fields of params.
			spinnerPower[axis].setValue(p.power[axis]);
			spinnerBooster[axis].setValue(p.boosterPower[axis]);
			checkBoxInvert[axis].getModel().setSelected(params.invert[axis]);
			spinnerPoles[axis].setValue(params.poles[axis]);
			// Example: stored 1234 shows as 12.34. The d suffix yields a Double, the same type the
			// spinner's model was built with.
			spinnerEncoderMagLink[axis].setValue(params.motor_mag_link[axis]/100d);
			// Example: stored -125 shows as -1.25.
			spinnerOrientCorr[axis].setValue(params.orientation_corr[axis]/100d);
			// Example: stored 100 shows as 10.0; the f suffix yields a Float, matching the Float
			// model of the resistance spinners.
			spinnerMotorRes[axis].setValue(params.motor_res[axis]/10f);
		}
		// Example: stored gyroDeadband 15 shows as 1.5; applyBoardParams multiplies by 10 and
		// rounds to store 15 again.
		jSpinnerGyroDeadband.setValue(params.gyroDeadband / 10f);
		// i2c_fast
		jCheckBox_i2c_fast.setSelected(params.i2c_fast > 0);
		// Gyro calibration
		jComboBoxGyroCalib.setSelectedIndex(Math.min(params.gyro_calib, 2));

		// Frame IMU params
		if (params.frame_imu_pos >= 0 && params.frame_imu_pos < jComboBoxFrameIMU.getItemCount()) 
			jComboBoxFrameIMU.setSelectedIndex(params.frame_imu_pos);

		// Motor outputs
		for (int i = 0; i < comboBoxOutput.length; i++)
			comboBoxOutput[i].setSelectedIndex(Math.min(p.outputMap[i], comboBoxOutput[i].getItemCount()-1));
		// Only the exact value 1 checks the box; any other stored accCompModel shows unchecked and
		// is written back as 0 by applyBoardParams.
		jCheckBoxUseModel.setSelected(p.accCompModel == 1);

		// Sensor data processing params
		jSpinnerGyroTrust.setValue(p.gyroTrust);
		// Example: stored 250 shows as 2.5.
		jSpinnerAccLPFFreq.setValue(p.accLPFFreq / 100d);
		// Mask 0x2000 is the 8192 applyBoardParams uses for the same checkbox in general_flags2.
		jCheckBoxDisableACC.setSelected((params.general_flags2 & 0x2000) > 0);

		// Serial port speeds; listener is detached so no confirmation is asked
		jComboBoxSerialSpeed.removeItemListener(serialSpeedItemListener);
		// If the list is still empty because updateBoardVerUI has not filled it, getItemCount()-1
		// is -1 and the selection is cleared instead of set.
		jComboBoxSerialSpeed.setSelectedIndex(Math.min(p.serialSpeed, jComboBoxSerialSpeed.getItemCount()-1));
		// Re-attached right away so a later user choice still asks for confirmation. Swing keeps
		// duplicate listeners, so each removal must be paired with exactly one addition or the
		// dialog would appear twice.
		jComboBoxSerialSpeed.addItemListener(serialSpeedItemListener);

		// These two combos have no confirm listener and are set directly with the same clamp to
		// the last entry.
		jComboBoxRcSerialSpeed.setSelectedIndex(Math.min(params.rc_serial_speed, jComboBoxRcSerialSpeed.getItemCount()-1));
		jComboBoxUart2Speed.setSelectedIndex(Math.min(params.uart2_speed, jComboBoxUart2Speed.getItemCount()-1));

		// PWM Freq
		jComboBoxPWMFreq.setSelectedIndex(Math.min(p.pwmFreq, jComboBoxPWMFreq.getItemCount()-1));

		// Frame IMU
		jCheckBoxSwapIMU.setSelected((params.general_flags1 & 4) > 0);
		// The hex masks here match the decimal ones in applyBoardParams: in general_flags1, 4
		// swaps IMUs, 0x40 = 64 frame IMU checkbox, 0x20 = 32 magnetometer position, 0x200 = 512,
		// 0x400 = 1024, 0x1000 = 4096. Keep each pair in step when a flag is added or moved.
		jCheckBox_F_IMU_FF.setSelected((params.general_flags1 & 0x40) > 0);
		// Frame IMU filter frequency is copied unscaled.
		jSpinner_F_IMU_LPF_freq.setValue(params.frame_imu_lpf_freq);
		// frameAngleFromMotors is a per-profile boolean, copied as is.
		jCheckBoxFrameAngleFromMotors.setSelected(p.frameAngleFromMotors);

		// Magnetometer axes
		jComboBoxMagPos.setSelectedIndex((params.general_flags1 & 0x20) > 0? 1 : 0);
		// Same axis helper as for the main and frame sensor combos.
		jComboBoxMagAxisTop.setSelectedIndex(BoardParams.axisMapToIndex(params.magAxisTop));
		jComboBoxMagAxisRight.setSelectedIndex(BoardParams.axisMapToIndex(params.magAxisRight));
		jSpinnerMagTrust.setValue(p.magTrust);
		// Copied unscaled; applyBoardParams reads it back with intValue.
		jSpinnerMagInclination.setValue(params.magDeclination);
		
		// Order of axes
		if (!((SpravComboBoxModel)jComboBoxOrderOfAxes.getModel()).setCurrent(params.orderOfAxes))
			jComboBoxOrderOfAxes.setSelectedIndex(0);
		
		// Motor tilt
		jSpinnerOuterMotorTilt.setValue(params.outer_motor_tilt);
		// Both tilt angles are copied without scaling.
		jSpinnerMiddleMotorTilt.setValue(params.middle_motor_tilt);

		// Both UART checkboxes read general_flags1, with 0x400 = 1024 and 0x200 = 512, the masks
		// applyBoardParams writes.
		jCheckBoxEnableUartB.setSelected((params.general_flags1 & 0x400) > 0);
		jCheckBoxSwapRcSerialUartB.setSelected((params.general_flags1 & 0x200) > 0);
		jCheckBoxAdaptiveGyroTrust.setSelected((params.general_flags1 & 0x1000) > 0);
		// This 0x20 lives in general_flags2, a different word from the 0x20 magnetometer-position
		// bit of general_flags1.
		jCheckBoxMotorsOffAtStartup.setSelected((params.general_flags2 & 0x20) > 0);
		
		// Power management settings
		jSpinnerCurrentLimit.setValue(params.current_limit*10);
		// Example: stored 123 shows as 1230. On apply, Math.round(1234 / 10f) gives 123 and
		// Math.round(1235 / 10f) gives 124, so a typed value reloads rounded to a multiple of 10.
		jCheckBoxPowerManagerDisable.setSelected((params.general_flags2 & 0x4000) > 0);
		// Example: stored 25 shows as 12.5 through float multiplication.
		jSpinnerOvercurrentProtection.setValue(params.overcurrent_protection*0.5f);
		// Example: stored 5 shows as 500; the off delay below uses the same factor.
		jSpinnerPowerOnDelay.setValue(params.power_on_delay*100);
		jSpinnerPowerOffDelay.setValue(params.power_off_delay*100);
		// Copied unscaled.
		jSpinnerPowerOnLimiter.setValue(params.power_on_limiter);

		// External IMU type
		((SpravComboBoxModel)jComboBoxExtSensType.getModel()).setCurrent(params.ext_sens_type);
		// 0x8000 = 32768, the mask applyBoardParams uses for this checkbox in general_flags2.
		jCB_F_IMU_asMain.setSelected((params.general_flags2 & 0x8000) > 0);
		// Heading Tripod Mode
		jCBHeadingTripodMode.setSelected((p.profile_flags2 & 0x10) > 0);
		// Copied unscaled into the 0..32767 spinner.
		jSpinnerMotorStartupDelay.setValue(params.motor_startup_delay_ms);
	}

	/**
	 * Rebuilds the lists, enabled states and visibility that depend on the board from BoardInfo's
	 * static state. It installs the SpravComboBoxModel instances and fills the three serial-speed
	 * models that updateBoardParams and applyBoardParams rely on, so it must run before them;
	 * afterwards updateBoardParams is what reselects the stored values.
	 */
	@Override
	public void updateBoardVerUI() {
		// info may be null; the IMU status loop at the end checks it before each use.
		BoardInfo info = BoardInfo.getBoardInfo();
		// Each output combo gets its own model built from ParamsUIFactory.getOutputList through
		// the inherited setComboBoxDefaultModel.
		for (int i = 0; i < comboBoxOutput.length; i++)
			setComboBoxDefaultModel(comboBoxOutput[i], new DefaultComboBoxModel<>(ParamsUIFactory.getOutputList()));
		// The new SpravComboBoxModel receives the old model as its second argument;
		// updateBoardParams then selects through setCurrent and falls back to index 0 when that
		// returns false.
		jComboBoxOrderOfAxes.setModel(new SpravComboBoxModel(ParamsUIFactory.getOOAList(info), jComboBoxOrderOfAxes.getModel()));
		
		// The current limit is enabled only when the board reports encoders and GroupView also
		// reports the spinner enabled; its label follows the same state.
		boolean currentLimitEnabled = BoardInfo.hasEncoders() && GroupView.isComponentEnabled(jSpinnerCurrentLimit);
		jSpinnerCurrentLimit.setEnabled(currentLimitEnabled);
		jLabelCurrentLimit.setEnabled(currentLimitEnabled);
		
		// Built like the order-of-axes model; applyBoardParams later reads getCurrentId from it
		// for ext_sens_type.
		jComboBoxExtSensType.setModel(new SpravComboBoxModel(ParamsUIFactory.getExtSensTypeList(), jComboBoxExtSensType.getModel()));
		// The combo and its label follow hasExtSensor together, so the label greys out along with
		// the combo.
		for (Component c : new Component[]{jComboBoxExtSensType, jLabelIMUExtSensType})
			c.setEnabled(BoardInfo.hasExtSensor());
		
		// Serial port baud rates
		jComboBoxSerialSpeed.removeItemListener(serialSpeedItemListener);
		// removeAllElements clears the selection and the first addElement on an empty
		// DefaultComboBoxModel selects that element, firing SELECTED; the listener detached above
		// keeps that from opening the confirm dialog during a refill.
		for (DefaultComboBoxModel speedModel : serial_speed_fld) {
			speedModel.removeAllElements();
			// Boards that pass checkMinFirmwareVer(2691) get SERIAL_BAUD_RATES_EXTENDED, others
			// SERIAL_BAUD_RATES. Params store an index, so this check decides which rate each
			// stored index means.
			int[] baudRates = BoardInfo.checkMinFirmwareVer(2691) ? 
				SerialPortService.SERIAL_BAUD_RATES_EXTENDED : SerialPortService.SERIAL_BAUD_RATES;
			// Rates are added as boxed Integer values; only the selected index travels into
			// params.
			for (int i = 0; i < baudRates.length; i++) speedModel.addElement(baudRates[i]);
		}
		// Added back once, after all three models are refilled, pairing the single removal above.
		jComboBoxSerialSpeed.addItemListener(serialSpeedItemListener);
		
		// External IMU model
		boolean extIMUTypeStatus = BoardInfo.hasBoardFeature(16777216) && mainView.isConnected();
		JLabel[] labels = new JLabel[]{jLabelMainIMUType, jLabelFrameIMUType};
		JButton[] buttons = new JButton[]{jButtonMainIMUStatus, jButtonFrameIMUStatus};
		// Index 0 is the main IMU and 1 the frame IMU, the same indices buttonIMUStatus receives.
		// A status button shows only when its label shows and info reports status support for that
		// index.
		for (int i = 0; i < labels.length; i++) {
			labels[i].setVisible(extIMUTypeStatus);
			buttons[i].setVisible(extIMUTypeStatus && info != null && info.isExtIMUStatusSupported(i));
			// The imu_model.template text is filled with the model info of that IMU, or with "not
			// connected" when no board info exists.
			labels[i].setText(resourceMap.getString("imu_model.template", 
					info != null ? info.getMainIMUModelInfo(i) : "not connected"));
		}
	}

	// Apply parameters
	@Override 
	public void applyBoardParams(BoardParams params) {
		// Writes widget values back into params and its current profile, multiplying display
		// values into stored integers with Math.round, the inverse of updateBoardParams. Each flag
		// checkbox goes through BoardParams.updateBit, passing in the current flags word and
		// storing what it returns, so flags are folded in one mask at a time. The
		// SpravComboBoxModel casts below need updateBoardVerUI to have run first.
		BoardProfile p = params.profiles[params.curProfile];
		
		// One pass per axis index 0..2 over the arrays filled in the constructor.
		for (int axis = 0; axis < 3; axis++) {
			p.power[axis] = ((Number) spinnerPower[axis].getValue()).intValue();
			p.boosterPower[axis] = ((Number) spinnerBooster[axis].getValue()).intValue();
			params.invert[axis] = (checkBoxInvert[axis].getModel().isSelected());
			params.poles[axis] = ((Number) spinnerPoles[axis].getValue()).intValue();
			// Math.round instead of a cast: 12.34f * 100 may land just below 1234, and a cast
			// would truncate it to 1233, while rounding gives 1234.
			params.motor_mag_link[axis] = Math.round(((Number) spinnerEncoderMagLink[axis].getValue()).floatValue() * 100f);
			// Derived from the motor_mag_link just computed, so it must stay after that line: 1234
			// / 100 = 12 by integer division, and 65000 / 100 = 650 is capped at 255.
			params.encoder_mag_link[axis] = Math.min(params.motor_mag_link[axis] / 100, 255);
			// Example: -1.25 becomes -125.
			params.orientation_corr[axis] = Math.round(((Number) spinnerOrientCorr[axis].getValue()).floatValue() * 100f);
			// Stores the selected index, which after updateBoardVerUI indexes the
			// ParamsUIFactory.getOutputList entries.
			p.outputMap[axis] = comboBoxOutput[axis].getSelectedIndex();
			// Example: 10.0 becomes 100 and the maximum 25.5 becomes 255.
			params.motor_res[axis] = Math.round(((Number) spinnerMotorRes[axis].getValue()).floatValue() * 10f);
		}
		// axisIndexToMap is the inverse of the axisMapToIndex used on load, so the list order must
		// match both helpers.
		params.axisTop = BoardParams.axisIndexToMap(jComboBoxAxisTop.getSelectedIndex());
		params.axisRight = BoardParams.axisIndexToMap(jComboBoxAxisRight.getSelectedIndex());
		params.frameAxisTop = BoardParams.axisIndexToMap(jComboBoxAxisTopFrame.getSelectedIndex());
		params.frameAxisRight = BoardParams.axisIndexToMap(jComboBoxAxisRightFrame.getSelectedIndex());
		// Example: 1.5 becomes 15.
		params.gyroDeadband = Math.round(((Number) jSpinnerGyroDeadband.getValue()).floatValue() * 10f);
		
		// i2c_fast
		params.i2c_fast = jCheckBox_i2c_fast.isSelected() ? 1 : 0;
		
		// Gyro calibration
		params.gyro_calib = jComboBoxGyroCalib.getSelectedIndex();
		
		// Frame IMU params
		params.frame_imu_pos = jComboBoxFrameIMU.getSelectedIndex();
		// The trailing comments count bits from zero: 64 is bit 6 and 4 is bit 2.
		params.general_flags1 = BoardParams.updateBit(params.general_flags1, 64, jCheckBox_F_IMU_FF.isSelected()); // 6th bit
		params.general_flags1 = BoardParams.updateBit(params.general_flags1, 4, jCheckBoxSwapIMU.isSelected()); // 2nd bit
		// Stored unscaled, as loaded.
		params.frame_imu_lpf_freq = ((Number) jSpinner_F_IMU_LPF_freq.getValue()).intValue();
		
		// Writes exactly 1 or 0, the only values updateBoardParams distinguishes.
		p.accCompModel = jCheckBoxUseModel.isSelected() ? 1 : 0;
		p.gyroTrust = ((Number) jSpinnerGyroTrust.getValue()).intValue();
		// 4096 is the 0x1000 read on load; the next line's 8192 is the 0x2000 in general_flags2.
		params.general_flags1 = BoardParams.updateBit(params.general_flags1, 4096, jCheckBoxAdaptiveGyroTrust.isSelected());
		params.general_flags2 = BoardParams.updateBit(params.general_flags2, 8192, jCheckBoxDisableACC.isSelected());
		// Math.round on a double returns long, hence the int cast; 2.5 becomes 250.
		p.accLPFFreq = (int) Math.round(((Number) jSpinnerAccLPFFreq.getValue()).doubleValue() * 100);
		
		// Serial port speeds
		p.serialSpeed = jComboBoxSerialSpeed.getSelectedIndex();
		// getSelectedIndex returns -1 when nothing is selected, and that value is then stored as
		// is; the next line works the same way.
		params.rc_serial_speed = jComboBoxRcSerialSpeed.getSelectedIndex();
		params.uart2_speed = jComboBoxUart2Speed.getSelectedIndex();
		
		// PWM Freq
		p.pwmFreq = jComboBoxPWMFreq.getSelectedIndex();

		// Per-profile boolean, stored as is.
		p.frameAngleFromMotors = jCheckBoxFrameAngleFromMotors.isSelected();

		// Magnetometer axes
		p.magTrust = ((Number) jSpinnerMagTrust.getValue()).intValue();
		// The spinner value goes into magDeclination unscaled; the axis lines below use
		// axisIndexToMap as for the other sensors.
		params.magDeclination = ((Number) jSpinnerMagInclination.getValue()).intValue();
		params.magAxisTop = BoardParams.axisIndexToMap(jComboBoxMagAxisTop.getSelectedIndex());
		params.magAxisRight = BoardParams.axisIndexToMap(jComboBoxMagAxisRight.getSelectedIndex());
		// True only for index 1, so index 0 clears mask 32.
		params.general_flags1 = BoardParams.updateBit(params.general_flags1, 32, jComboBoxMagPos.getSelectedIndex() == 1);

		// Order of axes
		params.orderOfAxes = ((SpravComboBoxModel)jComboBoxOrderOfAxes.getModel()).getCurrentId();
		
		// Motor tilt
		params.outer_motor_tilt = ((Number) jSpinnerOuterMotorTilt.getValue()).intValue();
		// Both tilt angles are stored without scaling.
		params.middle_motor_tilt = ((Number) jSpinnerMiddleMotorTilt.getValue()).intValue();
		
		// 1024 and 512 are the 0x400 and 0x200 of general_flags1; the 32 after them belongs to
		// general_flags2.
		params.general_flags1 = BoardParams.updateBit(params.general_flags1, 1024, jCheckBoxEnableUartB.isSelected());
		params.general_flags1 = BoardParams.updateBit(params.general_flags1, 512, jCheckBoxSwapRcSerialUartB.isSelected());
		params.general_flags2 = BoardParams.updateBit(params.general_flags2, 32, jCheckBoxMotorsOffAtStartup.isSelected());

		// Power management settings
		params.current_limit = Math.round(((Number)jSpinnerCurrentLimit.getValue()).intValue()/10f);
		// 16384 is the 0x4000 read on load in general_flags2.
		params.general_flags2 = BoardParams.updateBit(params.general_flags2, 16384, jCheckBoxPowerManagerDisable.isSelected());
		// Example: 12.5 becomes 25; a typed 12.3 rounds from 24.6 to 25 and reloads as 12.5.
		params.overcurrent_protection = Math.round(((Number) jSpinnerOvercurrentProtection.getValue()).floatValue() * 2f);
		// Integer division truncates: 250 becomes 2 and reloads as 200, and 10000 becomes 100. The
		// off delay below works the same way.
		params.power_on_delay = ((Number) jSpinnerPowerOnDelay.getValue()).intValue()/100;
		params.power_off_delay = ((Number) jSpinnerPowerOffDelay.getValue()).intValue()/100;
		// Stored unscaled.
		params.power_on_limiter = ((Number) jSpinnerPowerOnLimiter.getValue()).intValue();

		// External IMU type
		params.ext_sens_type = ((SpravComboBoxModel)jComboBoxExtSensType.getModel()).getCurrentId();
		// 32768 is the 0x8000 read on load in general_flags2.
		params.general_flags2 = BoardParams.updateBit(params.general_flags2, 32768, jCB_F_IMU_asMain.isSelected());

		// Heading Tripod Mode
		p.profile_flags2 = BoardParams.updateBit(p.profile_flags2, 16, jCBHeadingTripodMode.isSelected());
		// Stored unscaled; the line before it folds mask 16, the 0x10 read on load, into the
		// profile's profile_flags2.
		params.motor_startup_delay_ms = ((Number) jSpinnerMotorStartupDelay.getValue()).intValue();
		}


	/**
	 * Serial speed item listener. Confirm parameter change; on refusal the previous speed is restored.
	 */
	ItemListener serialSpeedItemListener = new ItemListener() {
		// Acts only on SELECTED while connected, so the paired DESELECTED event and changes made
		// while disconnected pass without a prompt. p.serialSpeed is the index last loaded or
		// applied, which is what a refusal restores.
		@Override
		public void itemStateChanged(ItemEvent evt) {
			if (mainView.isConnected() && evt.getStateChange() == ItemEvent.SELECTED) {
				BoardProfile p = BoardParams.getCurProfile();
				// Without a current profile there is no index to restore, so the new selection
				// stands without asking.
				if (p == null) return;
				// Only an explicit No reverts; Yes or closing the dialog (CLOSED_OPTION) keeps the
				// new index, which is copied into p.serialSpeed only when applyBoardParams runs.
				if (JOptionPane.showConfirmDialog(mainView.getFrame(), appResourceMap.getString("confirm.change_serial_speed"), 
						appResourceMap.getString("messageDialog.confirm.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
					// Detached during the revert so restoring the old index does not fire this
					// listener again and ask a second time.
					jComboBoxSerialSpeed.removeItemListener(this);
					jComboBoxSerialSpeed.setSelectedIndex(Math.min(p.serialSpeed, jComboBoxSerialSpeed.getItemCount()-1));
					jComboBoxSerialSpeed.addItemListener(this);
				}
			}
		}
	};

	// Components grouping
	private JComboBox[] comboBoxOutput;
	/**
	 * Filled once in the constructor, three widgets per array, indexed 0..2 as the per-axis loops
	 * expect.
	 */
	private JSpinner[] spinnerPower, spinnerBooster;
	private JCheckBox[] checkBoxInvert;
	private JSpinner[] spinnerPoles, spinnerEncoderMagLink, spinnerOrientCorr, spinnerMotorRes;
	/**
	 * Models of the main, RC and UART2 speed combos, in that order, refilled together by
	 * updateBoardVerUI.
	 */
	private DefaultComboBoxModel[] serial_speed_fld;
	
	/**
	 * Widget fields used by the form-editor initComponents; their names also match the component
	 * names and resource keys set there.
	 */
	private javax.swing.JPanel groupHardwareMiscDev;
	private javax.swing.JPanel groupMagnetometerCfg;
	private javax.swing.JPanel groupMagnetometerSettings;
	private javax.swing.JPanel groupMotorConfig;
	private javax.swing.JPanel groupMotorPower;
	private javax.swing.JPanel groupPowerManagement;
	private javax.swing.JPanel groupSensorCalibrate;
	private javax.swing.JPanel groupSensorCfgFrame;
	private javax.swing.JPanel groupSensorCfgMain;
	private javax.swing.JPanel groupSensorSettings;
	private javax.swing.JPanel groupSerialConnection;
	private javax.swing.JButton jButtonAutoPoles;
	private javax.swing.JButton jButtonCalibHelper;
	private javax.swing.JButton jButtonCalibMag;
	private javax.swing.JButton jButtonCalibOrientCorr;
	private javax.swing.JButton jButtonFrameIMUStatus;
	private javax.swing.JButton jButtonMagLinkAuto;
	private javax.swing.JButton jButtonMainIMUStatus;
	private javax.swing.JButton jButtonSensorOrientHelp;
	private javax.swing.JButton jButtonSensorOrientHelpFrame;
	private javax.swing.JCheckBox jCBHeadingTripodMode;
	private javax.swing.JCheckBox jCB_F_IMU_asMain;
	private javax.swing.JCheckBox jCheckBoxAdaptiveGyroTrust;
	private javax.swing.JCheckBox jCheckBoxDisableACC;
	private javax.swing.JCheckBox jCheckBoxEnableUartB;
	private javax.swing.JCheckBox jCheckBoxFrameAngleFromMotors;
	private javax.swing.JCheckBox jCheckBoxMotorsOffAtStartup;
	private javax.swing.JCheckBox jCheckBoxPitchInvert;
	private javax.swing.JCheckBox jCheckBoxPowerManagerDisable;
	private javax.swing.JCheckBox jCheckBoxRollInvert;
	private javax.swing.JCheckBox jCheckBoxSwapIMU;
	private javax.swing.JCheckBox jCheckBoxSwapRcSerialUartB;
	private javax.swing.JCheckBox jCheckBoxUseModel;
	private javax.swing.JCheckBox jCheckBoxYawInvert;
	private javax.swing.JCheckBox jCheckBox_F_IMU_FF;
	private javax.swing.JCheckBox jCheckBox_i2c_fast;
	private javax.swing.JComboBox jComboBoxAxisRight;
	private javax.swing.JComboBox jComboBoxAxisRightFrame;
	private javax.swing.JComboBox jComboBoxAxisTop;
	private javax.swing.JComboBox jComboBoxAxisTopFrame;
	private javax.swing.JComboBox jComboBoxExtSensType;
	private javax.swing.JComboBox jComboBoxFrameIMU;
	private javax.swing.JComboBox jComboBoxGyroCalib;
	private javax.swing.JComboBox jComboBoxMagAxisRight;
	private javax.swing.JComboBox jComboBoxMagAxisTop;
	private javax.swing.JComboBox jComboBoxMagPos;
	private javax.swing.JComboBox jComboBoxOrderOfAxes;
	private javax.swing.JComboBox jComboBoxOutputPitch;
	private javax.swing.JComboBox jComboBoxOutputRoll;
	private javax.swing.JComboBox jComboBoxOutputYaw;
	private javax.swing.JComboBox jComboBoxPWMFreq;
	private javax.swing.JComboBox jComboBoxRcSerialSpeed;
	private javax.swing.JComboBox jComboBoxSerialSpeed;
	private javax.swing.JComboBox jComboBoxUart2Speed;
	private javax.swing.JLabel jLabel12;
	private javax.swing.JLabel jLabel13;
	private javax.swing.JLabel jLabel16;
	private javax.swing.JLabel jLabel17;
	private javax.swing.JLabel jLabel18;
	private javax.swing.JLabel jLabel19;
	private javax.swing.JLabel jLabel20;
	private javax.swing.JLabel jLabel21;
	private javax.swing.JLabel jLabel22;
	private javax.swing.JLabel jLabel23;
	private javax.swing.JLabel jLabel24;
	private javax.swing.JLabel jLabel25;
	private javax.swing.JLabel jLabel26;
	private javax.swing.JLabel jLabel27;
	private javax.swing.JLabel jLabel36;
	private javax.swing.JLabel jLabel45;
	private javax.swing.JLabel jLabelAccLPFFreq;
	private javax.swing.JLabel jLabelAccLPFFreq1;
	private javax.swing.JLabel jLabelCurrentLimit;
	private javax.swing.JLabel jLabelFrameIMUType;
	private javax.swing.JLabel jLabelGyroCalib;
	private javax.swing.JLabel jLabelGyroDeadband;
	private javax.swing.JLabel jLabelGyroDeadband1;
	private javax.swing.JLabel jLabelIMUExtSensType;
	private javax.swing.JLabel jLabelIMUOrientationCorrection1;
	private javax.swing.JLabel jLabelMagInclination;
	private javax.swing.JLabel jLabelMagOrientation;
	private javax.swing.JLabel jLabelMagSensRight;
	private javax.swing.JLabel jLabelMagSensTop;
	private javax.swing.JLabel jLabelMagTrust;
	private javax.swing.JLabel jLabelMagneticLinkage;
	private javax.swing.JLabel jLabelMainIMUType;
	private javax.swing.JLabel jLabelMiddleMotorTilt;
	private javax.swing.JLabel jLabelMotorOutputs;
	private javax.swing.JLabel jLabelMotorResistance;
	private javax.swing.JLabel jLabelMotorStartupDelay;
	private javax.swing.JLabel jLabelOrderOfAxes;
	private javax.swing.JLabel jLabelOuterMotorTilt;
	private javax.swing.JLabel jLabelOvercurrentProtection;
	private javax.swing.JLabel jLabelPowerOffDelay;
	private javax.swing.JLabel jLabelPowerOnDelay;
	private javax.swing.JLabel jLabelPowerOnLimiter;
	private javax.swing.JLabel jLabelRcSerialSpeed;
	private javax.swing.JLabel jLabelSerialPortSpeed;
	private javax.swing.JLabel jLabelUart2Speed;
	private javax.swing.JLabel jLabel_F_IMU_LPF;
	private javax.swing.JLabel jLabel_F_IMU_Pos;
	private javax.swing.JSpinner jSpinnerAccLPFFreq;
	private javax.swing.JSpinner jSpinnerCurrentLimit;
	private javax.swing.JSpinner jSpinnerEncoderMagLinkPitch;
	private javax.swing.JSpinner jSpinnerEncoderMagLinkRoll;
	private javax.swing.JSpinner jSpinnerEncoderMagLinkYaw;
	private javax.swing.JSpinner jSpinnerGyroDeadband;
	private javax.swing.JSpinner jSpinnerGyroTrust;
	private javax.swing.JSpinner jSpinnerIMUOrientCorrX;
	private javax.swing.JSpinner jSpinnerIMUOrientCorrY;
	private javax.swing.JSpinner jSpinnerIMUOrientCorrZ;
	private javax.swing.JSpinner jSpinnerMagInclination;
	private javax.swing.JSpinner jSpinnerMagTrust;
	private javax.swing.JSpinner jSpinnerMiddleMotorTilt;
	private javax.swing.JSpinner jSpinnerMotorResPitch;
	private javax.swing.JSpinner jSpinnerMotorResRoll;
	private javax.swing.JSpinner jSpinnerMotorResYaw;
	private javax.swing.JSpinner jSpinnerMotorStartupDelay;
	private javax.swing.JSpinner jSpinnerOuterMotorTilt;
	private javax.swing.JSpinner jSpinnerOvercurrentProtection;
	private javax.swing.JSpinner jSpinnerPitchBooster;
	private javax.swing.JSpinner jSpinnerPitchPoles;
	private javax.swing.JSpinner jSpinnerPitchPower;
	private javax.swing.JSpinner jSpinnerPowerOffDelay;
	private javax.swing.JSpinner jSpinnerPowerOnDelay;
	private javax.swing.JSpinner jSpinnerPowerOnLimiter;
	private javax.swing.JSpinner jSpinnerRollBooster;
	private javax.swing.JSpinner jSpinnerRollPoles;
	private javax.swing.JSpinner jSpinnerRollPower;
	private javax.swing.JSpinner jSpinnerYawBooster;
	private javax.swing.JSpinner jSpinnerYawPoles;
	private javax.swing.JSpinner jSpinnerYawPower;
	private javax.swing.JSpinner jSpinner_F_IMU_LPF_freq;

	/**
	 * Has no enabledProperty, so its button stays enabled while disconnected; it opens the
	 * magnetometer calibration dialog through showDialogNewThread without sending a command first.
	 */
	@Action 
	public void buttonCalibMag(){
		DialogMagSensorCalibration d = new DialogMagSensorCalibration(mainView.getFrame());
		d.showDialogNewThread();
	}

	/**
	 * Enabled only while isConnected returns true. It sends a SerialCommand built with code 80 and
	 * nothing else; this method leaves the pole spinners untouched.
	 */
	@Action(enabledProperty="connected") 
	public void actionAutoPoles() {
		SerialCommandProcessor.sendCommand(new SerialCommand(80));
	}

	@Action(enabledProperty="connected") 
	public void buttonCalibMagLink() {
		// The command goes out before the dialog is built; the dialog receives true as its second
		// argument.
		SerialCommandProcessor.sendCommand(new SerialCommand(74));
		DialogMagLinkCalibration d = new DialogMagLinkCalibration(mainView.getFrame(), true);
		d.showDialogNewThread();
	}

	/**
	 * Both orientation helpers open DialogSensorPosition and differ only in the integer passed, 1
	 * here and 2 in the next method.
	 */
	@Action(enabledProperty="connected") 
	public void buttonSensorOrientHelper() {
		// Open sensor orientation dialog for the main IMU
		DialogSensorPosition dialogSensorPosition = new DialogSensorPosition(mainView.getFrame(), 1);
		dialogSensorPosition.showDialogNewThread();
	}

	@Action(enabledProperty="connected")
	public void buttonSensorOrientHelperFrame() {
		// Open sensor orientation dialog for the frame IMU
		DialogSensorPosition dialogSensorPosition = new DialogSensorPosition(mainView.getFrame(), 2);
		dialogSensorPosition.showDialogNewThread();
	}

	@Action(enabledProperty="connected")
	public void buttonCalibHelper() {
		// Sends code 109 with argument 0 before opening the calibration dialog, which receives
		// curIMUset from mainView.panelMonitoring and so works on the IMU chosen there.
		SerialCommandProcessor.sendCommand(new SerialCommand(109, 0));
		DialogSensorCalibration dialogSensorCalibration = 
				new DialogSensorCalibration(mainView.getFrame(), mainView.panelMonitoring.curIMUset);
		dialogSensorCalibration.showDialogNewThread();
	}

	@Action(enabledProperty="connected")
	public void buttonCalibOrientCorr(){
		// Builds a command with code 91 and a writeEmptyArr(16) payload and sends it; no dialog
		// opens and the correction spinners are not changed here.
		try {
			SerialCommand cmd = new SerialCommand(91);
			cmd.writeEmptyArr(16);
			SerialCommandProcessor.sendCommand(cmd);
		} catch(Exception e){}
	}

	/**
	 * The main and frame status buttons share buttonIMUStatus with indices 0 and 1. Neither has an
	 * enabledProperty; updateBoardVerUI controls their visibility instead.
	 */
	@Action
	public void buttonMainIMUStatus() {
		buttonIMUStatus(0);
	}
	
	@Action
	public void buttonFrameIMUStatus() {
		buttonIMUStatus(1);
	}
	
	/**
	 * imuIdx is an IMU index: 0 for the main IMU, 1 for the frame IMU. No dialog opens without board
	 * info or when that IMU has no status support.
	 */
	private void buttonIMUStatus(int imuIdx) {
		BoardInfo info = BoardInfo.getBoardInfo();
		if (info != null && info.isExtIMUStatusSupported(imuIdx)) {
			// imu_ext_model is indexed by the same imuIdx, and this dialog receives mainView
			// itself rather than its frame.
			DialogExtIMUInfo d = new DialogExtIMUInfo(mainView, info.imu_ext_model[imuIdx], imuIdx);
			// The dialog's thread is started first and only then is the dialog shown.
			d.startThread(); 
			d.showDialog();
		}
	}
}
