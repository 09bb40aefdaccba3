/*
 * Swing tab for each axis's encoder, motor gear, limit, parking and heat-model settings, plus
 * buttons that start encoder calibration and addressing. updateBoardParams copies a BoardParams
 * object into the controls, rescaling stored integers for display. applyBoardParams reverses this,
 * packing checkboxes into encoder_types, parking_cfg and the general_flags words.
 * BoardInfo.hasBoardFeature(4) decides which controls are used: with it, three per-axis combos and
 * spinners; without it, only the yaw group, and only when BoardInfo.hasYawEncoder() holds.
 * Changing an encoder type rebuilds its config list and refreshes the tool buttons.
 */
package sbgc.ui;

import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.application.Action;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardProfile;
import sbgc.object.CanDrvSoftParams;
import sbgc.object.Sprav;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.utils.Settings;

import callalin.DialogEncoderLUTCalib;
import callalin.CallaLinApp;
import callalin.CallaLinView;

/**
 * Per-axis controls are gathered into arrays indexed 0..2 in the Roll, Pitch, Yaw order of their
 * fields, so load and apply code can loop over axes. comboBoxEncoderType is the one array with a
 * fourth slot: index 3 holds the regular yaw type combo, which is reached by that index only from
 * updateEncoderTypeModel, updateBoardVerUI and updateEncoderToolsView.
 */
public class TabbedPanelEncoders extends TabbedPanelBase implements ITabbedPanel {
    /**
     * The LUT calibration dialog is created on the first LUT button press and then reused.
     * updateBoardVerUI closes it and sets this field back to null once the connection is lost, so
     * the next press builds a fresh dialog.
     */
    DialogEncoderLUTCalib dialogEncoderLUTCalib = null;
    
    /**
     * initComponents must run first because it creates every component that the arrays below
     * collect. Running the array set-up earlier would fill the arrays with nulls and break every
     * per-axis loop.
     */
    public TabbedPanelEncoders(CallaLinView mainView) {
        super(mainView);
        // Creates and lays out every child component; nothing below may touch a control before
        // this call returns.
        initComponents();
        prepareLayout();
        spinnerHeating     = new JSpinner[]{jSpinnerHeatingRoll,jSpinnerHeatingPitch,jSpinnerHeatingYaw};
        spinnerCooling     = new JSpinner[]{jSpinnerCoolingRoll,jSpinnerCoolingPitch,jSpinnerCoolingYaw};
        spinnerEncoderOffset= new JSpinner[]{jSpinnerEncoderOffsetRoll,jSpinnerEncoderOffsetPitch,jSpinnerEncoderOffsetYaw};
        spinnerEncoderFldOffset= new JSpinner[]{jSpinnerEncoderFldOffsetRoll,jSpinnerEncoderFldOffsetPitch,jSpinnerEncoderFldOffsetYaw};
        spinnerMotorGear= new JSpinner[]{jSpinnerMotorGearRoll,jSpinnerMotorGearPitch,jSpinnerMotorGearYaw};
        // The builder code gives the motor gear spinners no model, so one is installed here. The
        // maximum 255.99609375 equals 65535/256 and the step is 1/256, matching applyBoardParams,
        // which multiplies by 256. The top value therefore stores 65535, and 1.5 stores 384.
        for (JSpinner s : spinnerMotorGear) {
            s.setModel(new SpinnerNumberModel(0.0,0.0,255.99609375,1.0/256));
            s.setEditor(new SpinnerNumberEditor(s));
        }
        spinnerEncMin      = new JSpinner[]{jSpinnerEncRollMin,jSpinnerEncPitchMin,jSpinnerEncYawMin};
        spinnerEncMax      = new JSpinner[]{jSpinnerEncRollMax,jSpinnerEncPitchMax,jSpinnerEncYawMax};
        spinnerLimitWidth  = new JSpinner[]{jSpinnerLimitWidthRoll,jSpinnerLimitWidthPitch,jSpinnerLimitWidthYaw};
        spinnerEncGear     = new JSpinner[]{jSpinnerEncoderGearRoll,jSpinnerEncoderGearPitch,jSpinnerEncoderGearYaw};
        checkBoxEncGear      = new JCheckBox[]{jCheckBoxEncoderGearRoll,jCheckBoxEncoderGearPitch,jCheckBoxEncoderGearYaw};
        // Index 3 is the regular yaw combo, used when board feature 4 is absent. The three-axis
        // loops never reach it, while updateBoardVerUI loops to 4 so that its model is refreshed
        // too.
        comboBoxEncoderType= new JComboBox[]{jComboBoxEncoderTypeRoll,jComboBoxEncoderTypePitch,jComboBoxEncoderTypeYaw,jComboBoxEncoderYawTypeRegular};
        comboBoxEncoderCfg = new JComboBox[]{jComboBoxEncoderCfgRoll,jComboBoxEncoderCfgPitch,jComboBoxEncoderCfgYaw};
        labelEncoderAxes   = new JLabel[]{jLabelEncRoll,jLabelEncPitch,jLabelEncYaw};
        checkBoxEncoderForce = new JCheckBox[]{jCheckBoxEncoderForceRoll,jCheckBoxEncoderForcePitch,jCheckBoxEncoderForceYaw};
        // There are two boxes per axis: index 2*axis is the Neg box and 2*axis+1 the Pos box. This
        // matches bits 2*axis and 2*axis+1 of parking_cfg in both updateBoardParams and
        // applyBoardParams.
        checkBoxParking    = new JCheckBox[]{jCheckBoxParkingNegRoll,jCheckBoxParkingPosRoll,jCheckBoxParkingNegPitch,jCheckBoxParkingPosPitch,jCheckBoxParkingNegYaw,jCheckBoxParkingPosYaw};
	checkBoxLUT        = new JCheckBox[]{jCheckBoxLUTRoll, jCheckBoxLUTPitch, jCheckBoxLUTYaw};
        spinnerCalibFldAngle = new JSpinner[] {jSpinnerEncCalibFldAngleRoll, jSpinnerEncCalibFldAnglePitch,jSpinnerEncCalibFldAngleYaw};
        
        // Restores each axis's calibration angle saved by buttonEncodersCalibFldOffset under key
        // encoders.calib_fld_angle.<axis>, defaulting to "40" when nothing is stored.
        // Integer.parseInt throws NumberFormatException on non-numeric stored text, which aborts
        // construction of the tab.
        for(int axis = 0; axis<3; axis++) {
            spinnerCalibFldAngle[axis].setValue(Integer.parseInt(Settings.get("encoders.calib_fld_angle."+axis, "40")));
            // This copy exists because the anonymous listener may capture only an effectively
            // final local, and the loop counter changes on each pass.
            final int axisIndex = axis;
            comboBoxEncoderType[axisIndex].addPopupMenuListener(new PopupMenuListener() {
                @Override public void popupMenuCanceled(PopupMenuEvent pme) {}                
                @Override public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) {}                
                // Reloads the type list each time the popup opens. A profile change that moves the
                // axis onto or off a CAN_DRV output therefore shows the right list before the user
                // picks. Only the three per-axis combos get this listener; the regular yaw combo
                // at index 3 does not.
                @Override public void popupMenuWillBecomeVisible(PopupMenuEvent pme) {
                    updateEncoderTypeModel(axisIndex);
                }
            });            
        }
        
        // The address list comes from ParamsUIFactory, and the first entry is preselected so
        // buttonAM4096SetAddress normally finds a current id to send.
        jComboBoxAM4096Address.setModel(new SpravComboBoxModel(ParamsUIFactory.getAM4096AddressList()));
        jComboBoxAM4096Address.setSelectedIndex(0);
    }
    
    private void initComponents() {//GEN-BEGIN:initComponents
        buttonGroupHeatModelStopMotors = new javax.swing.ButtonGroup();
        groupEncodersHardware = new javax.swing.JPanel();
        jLabelEncType = new javax.swing.JLabel();
        jComboBoxEncoderTypeRoll = new javax.swing.JComboBox<>();
        jComboBoxEncoderCfgRoll = new javax.swing.JComboBox<>();
        jComboBoxEncoderCfgPitch = new javax.swing.JComboBox<>();
        jComboBoxEncoderTypePitch = new javax.swing.JComboBox<>();
        jComboBoxEncoderTypeYaw = new javax.swing.JComboBox<>();
        jComboBoxEncoderCfgYaw = new javax.swing.JComboBox<>();
        jCheckBoxEncoderForceRoll = new javax.swing.JCheckBox();
        jCheckBoxEncoderForcePitch = new javax.swing.JCheckBox();
        jCheckBoxEncoderForceYaw = new javax.swing.JCheckBox();
        jLabelEncoderGear = new javax.swing.JLabel();
        jLabelEncoderInnerGear = new javax.swing.JLabel();
        jSpinnerMotorGearRoll = new javax.swing.JSpinner();
        jCheckBoxEncoderGearRoll = new javax.swing.JCheckBox();
        jSpinnerEncoderGearRoll = new javax.swing.JSpinner();
        jCheckBoxEncoderGearPitch = new javax.swing.JCheckBox();
        jSpinnerMotorGearPitch = new javax.swing.JSpinner();
        jSpinnerEncoderGearPitch = new javax.swing.JSpinner();
        jCheckBoxEncoderGearYaw = new javax.swing.JCheckBox();
        jSpinnerMotorGearYaw = new javax.swing.JSpinner();
        jSpinnerEncoderGearYaw = new javax.swing.JSpinner();
        jLabelEncRoll = new javax.swing.JLabel();
        jLabelEncPitch = new javax.swing.JLabel();
        jLabelEncYaw = new javax.swing.JLabel();
        groupEncoderTools = new javax.swing.JPanel();
        jLabelAM4096SetAddress = new javax.swing.JLabel();
        jComboBoxAM4096Address = new javax.swing.JComboBox<>();
        jButtonAM4096SetAddress = new javax.swing.JButton();
        jButtonInternalCalibRun = new javax.swing.JButton();
        jLabelInternalEncoderCalib = new javax.swing.JLabel();
        jLabelInternalEncoderCalibArc = new javax.swing.JLabel();
        jSpinnerInternalEncoderCalibArc = new javax.swing.JSpinner();
        jCBInternalEncoderCalibId = new javax.swing.JComboBox<>();
        groupEncodersCalibration = new javax.swing.JPanel();
        jLabelEncoderOffset1 = new javax.swing.JLabel();
        jLabelEncoderOffset = new javax.swing.JLabel();
        jSpinnerEncoderFldOffsetRoll = new javax.swing.JSpinner();
        jSpinnerEncoderOffsetRoll = new javax.swing.JSpinner();
        jSpinnerEncoderFldOffsetPitch = new javax.swing.JSpinner();
        jSpinnerEncoderOffsetPitch = new javax.swing.JSpinner();
        jSpinnerEncoderFldOffsetYaw = new javax.swing.JSpinner();
        jSpinnerEncoderOffsetYaw = new javax.swing.JSpinner();
        jButtonCalibFldOffset = new javax.swing.JButton();
        jButtonEncodersCalibOffset = new javax.swing.JButton();
        jLabel83 = new javax.swing.JLabel();
        jLabel87 = new javax.swing.JLabel();
        jLabel64 = new javax.swing.JLabel();
        jSpinnerEncCalibFldAngleYaw = new javax.swing.JSpinner();
        jSpinnerEncCalibFldAngleRoll = new javax.swing.JSpinner();
        jSpinnerEncCalibFldAnglePitch = new javax.swing.JSpinner();
        jLabelCalibFldAngle = new javax.swing.JLabel();
        groupEncodersAdvancedCalib = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jCheckBoxLUTRoll = new javax.swing.JCheckBox();
        jCheckBoxLUTPitch = new javax.swing.JCheckBox();
        jCheckBoxLUTYaw = new javax.swing.JCheckBox();
        jButtonLUTCalib = new javax.swing.JButton();
        groupEncodersSettings = new javax.swing.JPanel();
        jLabelEncLimits = new javax.swing.JLabel();
        jLabel85 = new javax.swing.JLabel();
        jSpinnerEncRollMin = new javax.swing.JSpinner();
        jSpinnerEncRollMax = new javax.swing.JSpinner();
        jLabel89 = new javax.swing.JLabel();
        jSpinnerEncPitchMin = new javax.swing.JSpinner();
        jSpinnerEncPitchMax = new javax.swing.JSpinner();
        jLabel66 = new javax.swing.JLabel();
        jSpinnerEncYawMin = new javax.swing.JSpinner();
        jSpinnerEncYawMax = new javax.swing.JSpinner();
        jCheckBoxDoNotCheckLimits = new javax.swing.JCheckBox();
        jLabelParkingPosition = new javax.swing.JLabel();
        jCheckBoxParkingNegRoll = new javax.swing.JCheckBox();
        jCheckBoxParkingPosRoll = new javax.swing.JCheckBox();
        jCheckBoxParkingNegPitch = new javax.swing.JCheckBox();
        jCheckBoxParkingPosPitch = new javax.swing.JCheckBox();
        jCheckBoxParkingNegYaw = new javax.swing.JCheckBox();
        jCheckBoxParkingPosYaw = new javax.swing.JCheckBox();
        jLabelLimitWidth = new javax.swing.JLabel();
        jSpinnerLimitWidthRoll = new javax.swing.JSpinner();
        jSpinnerLimitWidthPitch = new javax.swing.JSpinner();
        jSpinnerLimitWidthYaw = new javax.swing.JSpinner();
        groupEncodersHeatingModel = new javax.swing.JPanel();
        jLabelHeatModelHeating = new javax.swing.JLabel();
        jSpinnerHeatingRoll = new javax.swing.JSpinner();
        jSpinnerHeatingPitch = new javax.swing.JSpinner();
        jSpinnerHeatingYaw = new javax.swing.JSpinner();
        jLabelHeatModelCooling = new javax.swing.JLabel();
        jSpinnerCoolingRoll = new javax.swing.JSpinner();
        jSpinnerCoolingPitch = new javax.swing.JSpinner();
        jSpinnerCoolingYaw = new javax.swing.JSpinner();
        jRadioButtonHeatModel0 = new javax.swing.JRadioButton();
        jRadioButtonHeatModel1 = new javax.swing.JRadioButton();
        jLabelHeatModelStrategy = new javax.swing.JLabel();
        jLabel88 = new javax.swing.JLabel();
        jLabel90 = new javax.swing.JLabel();
        jLabel67 = new javax.swing.JLabel();
        jCheckBoxEnvTempUnknown = new javax.swing.JCheckBox();
        groupEncodersYAW = new javax.swing.JPanel();
        jSpinnerEncYawOffset = new javax.swing.JSpinner();
        jLabelEncYawOffset = new javax.swing.JLabel();
        jSpinnerEncYawGear = new javax.swing.JSpinner();
        jLabelEncYawGear = new javax.swing.JLabel();
        jLabelEncYawInput = new javax.swing.JLabel();
        jComboBoxEncYawInput = new javax.swing.JComboBox<>();
        jButtonEncYawCalibrateOffset = new javax.swing.JButton();
        jCheckBoxEncYawInvert = new javax.swing.JCheckBox();
        jCheckBoxEncYawGear = new javax.swing.JCheckBox();
        jComboBoxEncoderYawTypeRegular = new javax.swing.JComboBox<>();
        jLabelEncYawType = new javax.swing.JLabel();

        setName("Encoders"); // NOI18N
        // With a null layout the panel does no layout of its own, so each group needs the explicit
        // setBounds call that follows its add.
        setLayout(null);

        // Strings are looked up in the resource bundle tied to this class. A missing key yields
        // null text rather than an exception, so misspelt keys show up as blank labels.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(CallaLinApp.class).getContext().getResourceMap(TabbedPanelEncoders.class);
        groupEncodersHardware.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupEncodersHardware.border.title"))); // NOI18N
        groupEncodersHardware.setName("groupEncodersHardware"); // NOI18N
        groupEncodersHardware.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelEncType.setText(resourceMap.getString("jLabelEncType.text")); // NOI18N
        jLabelEncType.setName("jLabelEncType"); // NOI18N
        groupEncodersHardware.add(jLabelEncType, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 40, -1, -1));

        jComboBoxEncoderTypeRoll.setName("jComboBoxEncoderTypeRoll"); // NOI18N
        // An ItemListener on a JComboBox fires once for the deselected item and once for the newly
        // selected one. The handler ignores the event state, so a single user change calls
        // onEncoderTypeChanged twice; both calls read the same, already updated selection.
        jComboBoxEncoderTypeRoll.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxEncoderTypeRollItemStateChanged(evt);
            }
        });
        groupEncodersHardware.add(jComboBoxEncoderTypeRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 40, 180, -1));

        jComboBoxEncoderCfgRoll.setName("jComboBoxEncoderCfgRoll"); // NOI18N
        groupEncodersHardware.add(jComboBoxEncoderCfgRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 70, 180, -1));

        jComboBoxEncoderCfgPitch.setName("jComboBoxEncoderCfgPitch"); // NOI18N
        groupEncodersHardware.add(jComboBoxEncoderCfgPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 70, 180, -1));

        jComboBoxEncoderTypePitch.setName("jComboBoxEncoderTypePitch"); // NOI18N
        jComboBoxEncoderTypePitch.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxEncoderTypePitchItemStateChanged(evt);
            }
        });
        groupEncodersHardware.add(jComboBoxEncoderTypePitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 40, 180, -1));

        jComboBoxEncoderTypeYaw.setName("jComboBoxEncoderTypeYaw"); // NOI18N
        jComboBoxEncoderTypeYaw.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxEncoderTypeYawItemStateChanged(evt);
            }
        });
        groupEncodersHardware.add(jComboBoxEncoderTypeYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 40, 160, -1));

        jComboBoxEncoderCfgYaw.setName("jComboBoxEncoderCfgYaw"); // NOI18N
        groupEncodersHardware.add(jComboBoxEncoderCfgYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 70, 160, -1));

        jCheckBoxEncoderForceRoll.setText(resourceMap.getString("jCheckBoxEncoderForceRoll.text")); // NOI18N
        jCheckBoxEncoderForceRoll.setName("jCheckBoxEncoderForceRoll"); // NOI18N
        groupEncodersHardware.add(jCheckBoxEncoderForceRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(120, 100, -1, -1));

        jCheckBoxEncoderForcePitch.setText(resourceMap.getString("jCheckBoxEncoderForcePitch.text")); // NOI18N
        jCheckBoxEncoderForcePitch.setName("jCheckBoxEncoderForcePitch"); // NOI18N
        groupEncodersHardware.add(jCheckBoxEncoderForcePitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 100, -1, -1));

        jCheckBoxEncoderForceYaw.setText(resourceMap.getString("jCheckBoxEncoderForceYaw.text")); // NOI18N
        jCheckBoxEncoderForceYaw.setName("jCheckBoxEncoderForceYaw"); // NOI18N
        groupEncodersHardware.add(jCheckBoxEncoderForceYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(500, 100, -1, -1));

        jLabelEncoderGear.setText(resourceMap.getString("jLabelEncoderGear.text")); // NOI18N
        jLabelEncoderGear.setName("jLabelEncoderGear"); // NOI18N
        groupEncodersHardware.add(jLabelEncoderGear, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 140, -1, -1));

        jLabelEncoderInnerGear.setText(resourceMap.getString("jLabelEncoderInnerGear.text")); // NOI18N
        jLabelEncoderInnerGear.setName("jLabelEncoderInnerGear"); // NOI18N
        groupEncodersHardware.add(jLabelEncoderInnerGear, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 170, -1, -1));

        jSpinnerMotorGearRoll.setName("jSpinnerMotorGearRoll"); // NOI18N
        groupEncodersHardware.add(jSpinnerMotorGearRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 140, 70, -1));

        // The gear checkbox shares the gear spinner's tooltip key; its state becomes bit 0x80 of
        // encoder_types in applyBoardParams.
        jCheckBoxEncoderGearRoll.setToolTipText(resourceMap.getString("jSpinnerEncoderGearRoll.toolTipText")); // NOI18N
        jCheckBoxEncoderGearRoll.setName("jCheckBoxEncoderGearRoll"); // NOI18N
        groupEncodersHardware.add(jCheckBoxEncoderGearRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(180, 170, -1, -1));

        // Encoder gear spinners take 0..65.535 in steps of 0.001. applyBoardParams multiplies by
        // 1000 and clamps to 65535, so 1.25 becomes 1250; updateBoardParams divides by 1000 to
        // show it again.
        jSpinnerEncoderGearRoll.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(65.535f), Float.valueOf(0.001f)));
        jSpinnerEncoderGearRoll.setToolTipText(resourceMap.getString("jSpinnerEncoderGearRoll.toolTipText")); // NOI18N
        jSpinnerEncoderGearRoll.setName("jSpinnerEncoderGearRoll"); // NOI18N
        groupEncodersHardware.add(jSpinnerEncoderGearRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 170, 70, -1));

        jCheckBoxEncoderGearPitch.setToolTipText(resourceMap.getString("jSpinnerEncoderGearRoll.toolTipText")); // NOI18N
        jCheckBoxEncoderGearPitch.setName("jCheckBoxEncoderGearPitch"); // NOI18N
        groupEncodersHardware.add(jCheckBoxEncoderGearPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 170, -1, -1));

        jSpinnerMotorGearPitch.setName("jSpinnerMotorGearPitch"); // NOI18N
        groupEncodersHardware.add(jSpinnerMotorGearPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 140, 70, -1));

        jSpinnerEncoderGearPitch.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(65.535f), Float.valueOf(0.001f)));
        jSpinnerEncoderGearPitch.setToolTipText(resourceMap.getString("jSpinnerEncoderGearRoll.toolTipText")); // NOI18N
        jSpinnerEncoderGearPitch.setName("jSpinnerEncoderGearPitch"); // NOI18N
        groupEncodersHardware.add(jSpinnerEncoderGearPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 170, 70, -1));

        jCheckBoxEncoderGearYaw.setToolTipText(resourceMap.getString("jSpinnerEncoderGearRoll.toolTipText")); // NOI18N
        jCheckBoxEncoderGearYaw.setName("jCheckBoxEncoderGearYaw"); // NOI18N
        groupEncodersHardware.add(jCheckBoxEncoderGearYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(540, 170, -1, -1));

        jSpinnerMotorGearYaw.setName("jSpinnerMotorGearYaw"); // NOI18N
        groupEncodersHardware.add(jSpinnerMotorGearYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(570, 140, 70, -1));

        jSpinnerEncoderGearYaw.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(65.535f), Float.valueOf(0.001f)));
        jSpinnerEncoderGearYaw.setToolTipText(resourceMap.getString("jSpinnerEncoderGearRoll.toolTipText")); // NOI18N
        jSpinnerEncoderGearYaw.setName("jSpinnerEncoderGearYaw"); // NOI18N
        groupEncodersHardware.add(jSpinnerEncoderGearYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(570, 170, 70, -1));

        jLabelEncRoll.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelEncRoll.setText(resourceMap.getString("jLabelEncRoll.text")); // NOI18N
        jLabelEncRoll.setName("jLabelEncRoll"); // NOI18N
        groupEncodersHardware.add(jLabelEncRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(110, 20, 180, -1));

        jLabelEncPitch.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelEncPitch.setText(resourceMap.getString("jLabelEncPitch.text")); // NOI18N
        jLabelEncPitch.setName("jLabelEncPitch"); // NOI18N
        groupEncodersHardware.add(jLabelEncPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 20, 180, -1));

        jLabelEncYaw.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelEncYaw.setText(resourceMap.getString("jLabelEncYaw.text")); // NOI18N
        jLabelEncYaw.setName("jLabelEncYaw"); // NOI18N
        groupEncodersHardware.add(jLabelEncYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 20, 160, -1));

        // Each group is added to the panel before setBounds, and the bounds alone decide its
        // position under the null layout.
        add(groupEncodersHardware);
        groupEncodersHardware.setBounds(0, 0, 705, 210);

        groupEncoderTools.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupEncoderTools.border.title"))); // NOI18N
        groupEncoderTools.setName("groupEncoderTools"); // NOI18N
        groupEncoderTools.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelAM4096SetAddress.setText(resourceMap.getString("jLabelAM4096SetAddress.text")); // NOI18N
        jLabelAM4096SetAddress.setName("jLabelAM4096SetAddress"); // NOI18N
        groupEncoderTools.add(jLabelAM4096SetAddress, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 250, -1));

        jComboBoxAM4096Address.setName("jComboBoxAM4096Address"); // NOI18N
        groupEncoderTools.add(jComboBoxAM4096Address, new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 30, 80, -1));

        // The action map links each button to the @Action method of the same name on this
        // instance. Methods declared with enabledProperty = "connected" are enabled through
        // isConnected.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(CallaLinApp.class).getContext().getActionMap(TabbedPanelEncoders.class, this);
        jButtonAM4096SetAddress.setAction(actionMap.get("buttonAM4096SetAddress")); // NOI18N
        jButtonAM4096SetAddress.setText(resourceMap.getString("jButtonAM4096SetAddress.text")); // NOI18N
        jButtonAM4096SetAddress.setToolTipText(resourceMap.getString("jButtonAM4096SetAddress.toolTipText")); // NOI18N
        jButtonAM4096SetAddress.setName("jButtonAM4096SetAddress"); // NOI18N
        groupEncoderTools.add(jButtonAM4096SetAddress, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 30, 100, -1));

        // This button's enabled state is also set directly by updateEncoderToolsView, which
        // enables it only when at least one calibration port is listed.
        jButtonInternalCalibRun.setAction(actionMap.get("buttonIntCalib")); // NOI18N
        jButtonInternalCalibRun.setText(resourceMap.getString("jButtonInternalCalibRun.text")); // NOI18N
        jButtonInternalCalibRun.setToolTipText(resourceMap.getString("jButtonInternalCalibRun.toolTipText")); // NOI18N
        jButtonInternalCalibRun.setName("jButtonInternalCalibRun"); // NOI18N
        groupEncoderTools.add(jButtonInternalCalibRun, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 110, 100, -1));

        jLabelInternalEncoderCalib.setText(resourceMap.getString("jLabelInternalEncoderCalib.text")); // NOI18N
        jLabelInternalEncoderCalib.setName("jLabelInternalEncoderCalib"); // NOI18N
        groupEncoderTools.add(jLabelInternalEncoderCalib, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 80, -1, -1));

        jLabelInternalEncoderCalibArc.setText(resourceMap.getString("jLabelInternalEncoderCalibArc.text")); // NOI18N
        jLabelInternalEncoderCalibArc.setName("jLabelInternalEncoderCalibArc"); // NOI18N
        groupEncoderTools.add(jLabelInternalEncoderCalibArc, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 110, 240, -1));

        // The internal calibration arc may be set from 180 to 360 in steps of 1; buttonIntCalib
        // sends it as a word in the command payload.
        jSpinnerInternalEncoderCalibArc.setModel(new javax.swing.SpinnerNumberModel(180, 180, 360, 1));
        jSpinnerInternalEncoderCalibArc.setToolTipText(resourceMap.getString("jSpinnerInternalEncoderCalibArc.toolTipText")); // NOI18N
        jSpinnerInternalEncoderCalibArc.setName("jSpinnerInternalEncoderCalibArc"); // NOI18N
        groupEncoderTools.add(jSpinnerInternalEncoderCalibArc, new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 110, 60, -1));

        // The contents of this combo are filled by updateEncoderToolsView with main-axis and
        // CAN_DRV ports whose encoder type is 0x2B; buttonIntCalib sends the chosen entry's id.
        jCBInternalEncoderCalibId.setToolTipText(resourceMap.getString("jCBInternalEncoderCalibId.toolTipText")); // NOI18N
        jCBInternalEncoderCalibId.setName("jCBInternalEncoderCalibId"); // NOI18N
        groupEncoderTools.add(jCBInternalEncoderCalibId, new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 80, 190, -1));

        add(groupEncoderTools);
        groupEncoderTools.setBounds(0, 210, 705, 150);

        groupEncodersCalibration.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupEncodersCalibration.border.title"))); // NOI18N
        groupEncodersCalibration.setName("groupEncodersCalibration"); // NOI18N
        groupEncodersCalibration.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelEncoderOffset1.setText(resourceMap.getString("jLabelEncoderOffset1.text")); // NOI18N
        jLabelEncoderOffset1.setName("jLabelEncoderOffset1"); // NOI18N
        groupEncodersCalibration.add(jLabelEncoderOffset1, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 40, -1, -1));

        jLabelEncoderOffset.setText(resourceMap.getString("jLabelEncoderOffset.text")); // NOI18N
        jLabelEncoderOffset.setName("jLabelEncoderOffset"); // NOI18N
        groupEncodersCalibration.add(jLabelEncoderOffset, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 100, -1, -1));

        // Offset spinners use the shared word-range model from the base class, and their values
        // are copied unchanged to encoder_fld_offset and encoder_offset.
        jSpinnerEncoderFldOffsetRoll.setModel(spinnerModel_word());
        jSpinnerEncoderFldOffsetRoll.setToolTipText(resourceMap.getString("jSpinnerEncoderFldOffsetRoll.toolTipText")); // NOI18N
        jSpinnerEncoderFldOffsetRoll.setName("jSpinnerEncoderFldOffsetRoll"); // NOI18N
        groupEncodersCalibration.add(jSpinnerEncoderFldOffsetRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 40, 70, -1));

        jSpinnerEncoderOffsetRoll.setModel(spinnerModel_word());
        jSpinnerEncoderOffsetRoll.setToolTipText(resourceMap.getString("jSpinnerEncoderOffsetRoll.toolTipText")); // NOI18N
        jSpinnerEncoderOffsetRoll.setName("jSpinnerEncoderOffsetRoll"); // NOI18N
        groupEncodersCalibration.add(jSpinnerEncoderOffsetRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 100, 70, -1));

        jSpinnerEncoderFldOffsetPitch.setModel(spinnerModel_word());
        jSpinnerEncoderFldOffsetPitch.setToolTipText(resourceMap.getString("jSpinnerEncoderFldOffsetRoll.toolTipText")); // NOI18N
        jSpinnerEncoderFldOffsetPitch.setName("jSpinnerEncoderFldOffsetPitch"); // NOI18N
        groupEncodersCalibration.add(jSpinnerEncoderFldOffsetPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 40, 70, -1));

        jSpinnerEncoderOffsetPitch.setModel(spinnerModel_word());
        jSpinnerEncoderOffsetPitch.setToolTipText(resourceMap.getString("jSpinnerEncoderOffsetRoll.toolTipText")); // NOI18N
        jSpinnerEncoderOffsetPitch.setName("jSpinnerEncoderOffsetPitch"); // NOI18N
        groupEncodersCalibration.add(jSpinnerEncoderOffsetPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 100, 70, -1));

        jSpinnerEncoderFldOffsetYaw.setModel(spinnerModel_word());
        jSpinnerEncoderFldOffsetYaw.setToolTipText(resourceMap.getString("jSpinnerEncoderFldOffsetRoll.toolTipText")); // NOI18N
        jSpinnerEncoderFldOffsetYaw.setName("jSpinnerEncoderFldOffsetYaw"); // NOI18N
        groupEncodersCalibration.add(jSpinnerEncoderFldOffsetYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 40, 70, -1));

        jSpinnerEncoderOffsetYaw.setModel(spinnerModel_word());
        jSpinnerEncoderOffsetYaw.setToolTipText(resourceMap.getString("jSpinnerEncoderOffsetRoll.toolTipText")); // NOI18N
        jSpinnerEncoderOffsetYaw.setName("jSpinnerEncoderOffsetYaw"); // NOI18N
        groupEncodersCalibration.add(jSpinnerEncoderOffsetYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 100, 70, -1));

        // This button sends command 27. With new enough firmware the payload carries the three
        // angle spinners below.
        jButtonCalibFldOffset.setAction(actionMap.get("buttonEncodersCalibFldOffset")); // NOI18N
        jButtonCalibFldOffset.setText(resourceMap.getString("jButtonCalibFldOffset.text")); // NOI18N
        jButtonCalibFldOffset.setToolTipText(resourceMap.getString("jButtonCalibFldOffset.toolTipText")); // NOI18N
        jButtonCalibFldOffset.setName("jButtonCalibFldOffset"); // NOI18N
        groupEncodersCalibration.add(jButtonCalibFldOffset, new org.netbeans.lib.awtextra.AbsoluteConstraints(530, 70, 160, -1));

        jButtonEncodersCalibOffset.setAction(actionMap.get("buttonEncodersCalibOffset")); // NOI18N
        jButtonEncodersCalibOffset.setText(resourceMap.getString("jButtonEncodersCalibOffset.text")); // NOI18N
        jButtonEncodersCalibOffset.setToolTipText(resourceMap.getString("jButtonEncodersCalibOffset.toolTipText")); // NOI18N
        jButtonEncodersCalibOffset.setName("jButtonEncodersCalibOffset"); // NOI18N
        groupEncodersCalibration.add(jButtonEncodersCalibOffset, new org.netbeans.lib.awtextra.AbsoluteConstraints(530, 100, 160, -1));

        jLabel83.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel83.setText(resourceMap.getString("jLabel83.text")); // NOI18N
        jLabel83.setName("jLabel83"); // NOI18N
        groupEncodersCalibration.add(jLabel83, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 20, 80, -1));

        jLabel87.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel87.setText(resourceMap.getString("jLabel87.text")); // NOI18N
        jLabel87.setName("jLabel87"); // NOI18N
        groupEncodersCalibration.add(jLabel87, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 20, 90, -1));

        jLabel64.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel64.setText(resourceMap.getString("jLabel64.text")); // NOI18N
        jLabel64.setName("jLabel64"); // NOI18N
        groupEncodersCalibration.add(jLabel64, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 20, 80, -1));

        // Angle spinners allow 0..90, starting at 40, and the constructor then overwrites them
        // from Settings. buttonEncodersCalibFldOffset rejects 0 before anything is sent.
        jSpinnerEncCalibFldAngleYaw.setModel(new javax.swing.SpinnerNumberModel(40, 0, 90, 1));
        jSpinnerEncCalibFldAngleYaw.setToolTipText(resourceMap.getString("jSpinnerEncCalibFldAngleRoll.toolTipText")); // NOI18N
        jSpinnerEncCalibFldAngleYaw.setName("jSpinnerEncCalibFldAngleYaw"); // NOI18N
        groupEncodersCalibration.add(jSpinnerEncCalibFldAngleYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 70, 40, -1));

        jSpinnerEncCalibFldAngleRoll.setModel(new javax.swing.SpinnerNumberModel(40, 0, 90, 1));
        jSpinnerEncCalibFldAngleRoll.setToolTipText(resourceMap.getString("jSpinnerEncCalibFldAngleRoll.toolTipText")); // NOI18N
        jSpinnerEncCalibFldAngleRoll.setName("jSpinnerEncCalibFldAngleRoll"); // NOI18N
        groupEncodersCalibration.add(jSpinnerEncCalibFldAngleRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(229, 70, 40, -1));

        jSpinnerEncCalibFldAnglePitch.setModel(new javax.swing.SpinnerNumberModel(40, 0, 90, 1));
        jSpinnerEncCalibFldAnglePitch.setToolTipText(resourceMap.getString("jSpinnerEncCalibFldAngleRoll.toolTipText")); // NOI18N
        jSpinnerEncCalibFldAnglePitch.setName("jSpinnerEncCalibFldAnglePitch"); // NOI18N
        groupEncodersCalibration.add(jSpinnerEncCalibFldAnglePitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(350, 70, 40, -1));

        jLabelCalibFldAngle.setText(resourceMap.getString("jLabelCalibFldAngle.text")); // NOI18N
        jLabelCalibFldAngle.setName("jLabelCalibFldAngle"); // NOI18N
        groupEncodersCalibration.add(jLabelCalibFldAngle, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 70, -1, -1));

        add(groupEncodersCalibration);
        groupEncodersCalibration.setBounds(0, 420, 705, 140);

        groupEncodersAdvancedCalib.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupEncodersAdvancedCalib.border.title"))); // NOI18N
        groupEncodersAdvancedCalib.setName("groupEncodersAdvancedCalib"); // NOI18N
        groupEncodersAdvancedCalib.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        groupEncodersAdvancedCalib.add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 30, -1, -1));

        jCheckBoxLUTRoll.setText(resourceMap.getString("jCheckBoxLUTRoll.text")); // NOI18N
        jCheckBoxLUTRoll.setName("jCheckBoxLUTRoll"); // NOI18N
        groupEncodersAdvancedCalib.add(jCheckBoxLUTRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 30, -1, -1));

        jCheckBoxLUTPitch.setText(resourceMap.getString("jCheckBoxLUTPitch.text")); // NOI18N
        jCheckBoxLUTPitch.setName("jCheckBoxLUTPitch"); // NOI18N
        groupEncodersAdvancedCalib.add(jCheckBoxLUTPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 30, -1, -1));

        jCheckBoxLUTYaw.setText(resourceMap.getString("jCheckBoxLUTYaw.text")); // NOI18N
        jCheckBoxLUTYaw.setName("jCheckBoxLUTYaw"); // NOI18N
        groupEncodersAdvancedCalib.add(jCheckBoxLUTYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(430, 30, -1, -1));

        // This button opens the non-blocking LUT calibration dialog, and the LUT checkboxes beside
        // it map to bits 0..2 of general_flags3.
        jButtonLUTCalib.setAction(actionMap.get("buttonLUTCalib")); // NOI18N
        jButtonLUTCalib.setText(resourceMap.getString("jButtonLUTCalib.text")); // NOI18N
        jButtonLUTCalib.setName("jButtonLUTCalib"); // NOI18N
        groupEncodersAdvancedCalib.add(jButtonLUTCalib, new org.netbeans.lib.awtextra.AbsoluteConstraints(520, 30, 160, -1));

        add(groupEncodersAdvancedCalib);
        groupEncodersAdvancedCalib.setBounds(0, 560, 700, 70);

        groupEncodersSettings.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupEncodersSettings.border.title"))); // NOI18N
        groupEncodersSettings.setName("groupEncodersSettings"); // NOI18N
        groupEncodersSettings.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelEncLimits.setText(resourceMap.getString("jLabelEncLimits.text")); // NOI18N
        jLabelEncLimits.setName("jLabelEncLimits"); // NOI18N
        groupEncodersSettings.add(jLabelEncLimits, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 40, -1, -1));

        jLabel85.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel85.setText(resourceMap.getString("jLabel85.text")); // NOI18N
        jLabel85.setName("jLabel85"); // NOI18N
        groupEncodersSettings.add(jLabel85, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 20, 80, -1));

        // Limit spinners accept -3600..3600. applyBoardParams stores the raw value in
        // frame_cam_angle_min/max and a third of it in encoder_limit_min/max; only the raw value
        // is read back on load.
        jSpinnerEncRollMin.setModel(new javax.swing.SpinnerNumberModel(0, -3600, 3600, 1));
        jSpinnerEncRollMin.setName("jSpinnerEncRollMin"); // NOI18N
        groupEncodersSettings.add(jSpinnerEncRollMin, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 40, 50, -1));

        jSpinnerEncRollMax.setModel(new javax.swing.SpinnerNumberModel(0, -3600, 3600, 1));
        jSpinnerEncRollMax.setName("jSpinnerEncRollMax"); // NOI18N
        groupEncodersSettings.add(jSpinnerEncRollMax, new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 40, 50, -1));

        jLabel89.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel89.setText(resourceMap.getString("jLabel89.text")); // NOI18N
        jLabel89.setName("jLabel89"); // NOI18N
        groupEncodersSettings.add(jLabel89, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 20, 90, -1));

        jSpinnerEncPitchMin.setModel(new javax.swing.SpinnerNumberModel(0, -3600, 3600, 1));
        jSpinnerEncPitchMin.setName("jSpinnerEncPitchMin"); // NOI18N
        groupEncodersSettings.add(jSpinnerEncPitchMin, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 40, 50, -1));

        jSpinnerEncPitchMax.setModel(new javax.swing.SpinnerNumberModel(0, -3600, 3600, 1));
        jSpinnerEncPitchMax.setName("jSpinnerEncPitchMax"); // NOI18N
        groupEncodersSettings.add(jSpinnerEncPitchMax, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 40, 50, -1));

        jLabel66.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel66.setText(resourceMap.getString("jLabel66.text")); // NOI18N
        jLabel66.setName("jLabel66"); // NOI18N
        groupEncodersSettings.add(jLabel66, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 20, 80, -1));

        jSpinnerEncYawMin.setModel(new javax.swing.SpinnerNumberModel(0, -3600, 3600, 1));
        jSpinnerEncYawMin.setName("jSpinnerEncYawMin"); // NOI18N
        groupEncodersSettings.add(jSpinnerEncYawMin, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 40, 50, -1));

        jSpinnerEncYawMax.setModel(new javax.swing.SpinnerNumberModel(0, -3600, 3600, 1));
        jSpinnerEncYawMax.setName("jSpinnerEncYawMax"); // NOI18N
        groupEncodersSettings.add(jSpinnerEncYawMax, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 40, 50, -1));

        // This box maps to bit 0x80 of general_flags2, read in updateBoardParams and written in
        // applyBoardParams only on the per-axis (feature 4) path.
        jCheckBoxDoNotCheckLimits.setText(resourceMap.getString("jCheckBoxDoNotCheckLimits.text")); // NOI18N
        jCheckBoxDoNotCheckLimits.setToolTipText(resourceMap.getString("jCheckBoxDoNotCheckLimits.toolTipText")); // NOI18N
        jCheckBoxDoNotCheckLimits.setName("jCheckBoxDoNotCheckLimits"); // NOI18N
        groupEncodersSettings.add(jCheckBoxDoNotCheckLimits, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 120, -1, -1));

        jLabelParkingPosition.setText(resourceMap.getString("jLabelParkingPosition.text")); // NOI18N
        jLabelParkingPosition.setToolTipText(resourceMap.getString("jLabelParkingPosition.toolTipText")); // NOI18N
        jLabelParkingPosition.setName("jLabelParkingPosition"); // NOI18N
        groupEncodersSettings.add(jLabelParkingPosition, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 100, -1, -1));

        // Only the Roll parking boxes get text. The Pitch and Yaw boxes below rely on the column
        // headers and the shared tooltip.
        jCheckBoxParkingNegRoll.setText(resourceMap.getString("jCheckBoxParkingNegRoll.text")); // NOI18N
        jCheckBoxParkingNegRoll.setToolTipText(resourceMap.getString("jLabelParkingPosition.toolTipText")); // NOI18N
        jCheckBoxParkingNegRoll.setName("jCheckBoxParkingNegRoll"); // NOI18N
        groupEncodersSettings.add(jCheckBoxParkingNegRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 100, -1, -1));

        jCheckBoxParkingPosRoll.setText(resourceMap.getString("jCheckBoxParkingPosRoll.text")); // NOI18N
        jCheckBoxParkingPosRoll.setToolTipText(resourceMap.getString("jLabelParkingPosition.toolTipText")); // NOI18N
        jCheckBoxParkingPosRoll.setName("jCheckBoxParkingPosRoll"); // NOI18N
        groupEncodersSettings.add(jCheckBoxParkingPosRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 100, -1, -1));

        jCheckBoxParkingNegPitch.setToolTipText(resourceMap.getString("jLabelParkingPosition.toolTipText")); // NOI18N
        jCheckBoxParkingNegPitch.setName("jCheckBoxParkingNegPitch"); // NOI18N
        groupEncodersSettings.add(jCheckBoxParkingNegPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 100, -1, -1));

        jCheckBoxParkingPosPitch.setToolTipText(resourceMap.getString("jLabelParkingPosition.toolTipText")); // NOI18N
        jCheckBoxParkingPosPitch.setName("jCheckBoxParkingPosPitch"); // NOI18N
        groupEncodersSettings.add(jCheckBoxParkingPosPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(390, 100, -1, -1));

        jCheckBoxParkingNegYaw.setToolTipText(resourceMap.getString("jLabelParkingPosition.toolTipText")); // NOI18N
        jCheckBoxParkingNegYaw.setName("jCheckBoxParkingNegYaw"); // NOI18N
        groupEncodersSettings.add(jCheckBoxParkingNegYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 100, -1, -1));

        jCheckBoxParkingPosYaw.setToolTipText(resourceMap.getString("jLabelParkingPosition.toolTipText")); // NOI18N
        jCheckBoxParkingPosYaw.setName("jCheckBoxParkingPosYaw"); // NOI18N
        groupEncodersSettings.add(jCheckBoxParkingPosYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(510, 100, -1, -1));

        jLabelLimitWidth.setText(resourceMap.getString("jLabelLimitWidth.text")); // NOI18N
        jLabelLimitWidth.setName("jLabelLimitWidth"); // NOI18N
        groupEncodersSettings.add(jLabelLimitWidth, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 70, -1, -1));

        // Limit width spans 0.1..25.5 in steps of 0.1. Stored values are tenths, so 2.3 is saved
        // as 23 and the range maps to 1..255.
        jSpinnerLimitWidthRoll.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.1f), Float.valueOf(0.1f), Float.valueOf(25.5f), Float.valueOf(0.1f)));
        jSpinnerLimitWidthRoll.setName("jSpinnerLimitWidthRoll"); // NOI18N
        groupEncodersSettings.add(jSpinnerLimitWidthRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 70, 70, -1));

        jSpinnerLimitWidthPitch.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.1f), Float.valueOf(0.1f), Float.valueOf(25.5f), Float.valueOf(0.1f)));
        jSpinnerLimitWidthPitch.setName("jSpinnerLimitWidthPitch"); // NOI18N
        groupEncodersSettings.add(jSpinnerLimitWidthPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 70, 70, -1));

        jSpinnerLimitWidthYaw.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.1f), Float.valueOf(0.1f), Float.valueOf(25.5f), Float.valueOf(0.1f)));
        jSpinnerLimitWidthYaw.setName("jSpinnerLimitWidthYaw"); // NOI18N
        groupEncodersSettings.add(jSpinnerLimitWidthYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 70, 70, -1));

        add(groupEncodersSettings);
        groupEncodersSettings.setBounds(0, 630, 705, 160);

        groupEncodersHeatingModel.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupEncodersHeatingModel.border.title"))); // NOI18N
        groupEncodersHeatingModel.setToolTipText(resourceMap.getString("groupEncodersHeatingModel.toolTipText")); // NOI18N
        groupEncodersHeatingModel.setName("groupEncodersHeatingModel"); // NOI18N
        groupEncodersHeatingModel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelHeatModelHeating.setText(resourceMap.getString("jLabelHeatModelHeating.text")); // NOI18N
        jLabelHeatModelHeating.setName("jLabelHeatModelHeating"); // NOI18N
        groupEncodersHeatingModel.add(jLabelHeatModelHeating, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 50, -1, -1));

        // Heating and cooling factors use the base class's 255u model and are stored as plain
        // integers, with no scaling in either direction.
        jSpinnerHeatingRoll.setModel(spinnerModel_255u());
        jSpinnerHeatingRoll.setName("jSpinnerHeatingRoll"); // NOI18N
        groupEncodersHeatingModel.add(jSpinnerHeatingRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 50, 70, -1));

        jSpinnerHeatingPitch.setModel(spinnerModel_255u());
        jSpinnerHeatingPitch.setName("jSpinnerHeatingPitch"); // NOI18N
        groupEncodersHeatingModel.add(jSpinnerHeatingPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 50, 70, -1));

        jSpinnerHeatingYaw.setModel(spinnerModel_255u());
        jSpinnerHeatingYaw.setName("jSpinnerHeatingYaw"); // NOI18N
        groupEncodersHeatingModel.add(jSpinnerHeatingYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 50, 70, -1));

        jLabelHeatModelCooling.setText(resourceMap.getString("jLabelHeatModelCooling.text")); // NOI18N
        jLabelHeatModelCooling.setName("jLabelHeatModelCooling"); // NOI18N
        groupEncodersHeatingModel.add(jLabelHeatModelCooling, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 80, -1, -1));

        jSpinnerCoolingRoll.setModel(spinnerModel_255u());
        jSpinnerCoolingRoll.setName("jSpinnerCoolingRoll"); // NOI18N
        groupEncodersHeatingModel.add(jSpinnerCoolingRoll, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 80, 70, -1));

        jSpinnerCoolingPitch.setModel(spinnerModel_255u());
        jSpinnerCoolingPitch.setName("jSpinnerCoolingPitch"); // NOI18N
        groupEncodersHeatingModel.add(jSpinnerCoolingPitch, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 80, 70, -1));

        jSpinnerCoolingYaw.setModel(spinnerModel_255u());
        jSpinnerCoolingYaw.setName("jSpinnerCoolingYaw"); // NOI18N
        groupEncodersHeatingModel.add(jSpinnerCoolingYaw, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 80, 70, -1));

        // Both radio buttons share one ButtonGroup, so exactly one stays selected. Only HeatModel1
        // is read on apply, setting bit 0x80 of general_flags1; HeatModel0 means the bit is clear.
        buttonGroupHeatModelStopMotors.add(jRadioButtonHeatModel0);
        jRadioButtonHeatModel0.setSelected(true);
        jRadioButtonHeatModel0.setText(resourceMap.getString("jRadioButtonHeatModel0.text")); // NOI18N
        jRadioButtonHeatModel0.setName("jRadioButtonHeatModel0"); // NOI18N
        groupEncodersHeatingModel.add(jRadioButtonHeatModel0, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 110, -1, -1));

        buttonGroupHeatModelStopMotors.add(jRadioButtonHeatModel1);
        jRadioButtonHeatModel1.setText(resourceMap.getString("jRadioButtonHeatModel1.text")); // NOI18N
        jRadioButtonHeatModel1.setName("jRadioButtonHeatModel1"); // NOI18N
        groupEncodersHeatingModel.add(jRadioButtonHeatModel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 130, -1, -1));

        jLabelHeatModelStrategy.setText(resourceMap.getString("jLabelHeatModelStrategy.text")); // NOI18N
        jLabelHeatModelStrategy.setName("jLabelHeatModelStrategy"); // NOI18N
        groupEncodersHeatingModel.add(jLabelHeatModelStrategy, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 120, -1, -1));

        jLabel88.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel88.setText(resourceMap.getString("jLabel88.text")); // NOI18N
        jLabel88.setName("jLabel88"); // NOI18N
        groupEncodersHeatingModel.add(jLabel88, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 20, 80, -1));

        jLabel90.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel90.setText(resourceMap.getString("jLabel90.text")); // NOI18N
        jLabel90.setName("jLabel90"); // NOI18N
        groupEncodersHeatingModel.add(jLabel90, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 20, 90, -1));

        jLabel67.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel67.setText(resourceMap.getString("jLabel67.text")); // NOI18N
        jLabel67.setName("jLabel67"); // NOI18N
        groupEncodersHeatingModel.add(jLabel67, new org.netbeans.lib.awtextra.AbsoluteConstraints(440, 20, 80, -1));

        // This checkbox maps to bit 10 (0x400) of general_flags2. Unlike the other flags it is
        // loaded and applied whichever board branch runs.
        jCheckBoxEnvTempUnknown.setText(resourceMap.getString("jCheckBoxEnvTempUnknown.text")); // NOI18N
        jCheckBoxEnvTempUnknown.setToolTipText(resourceMap.getString("jCheckBoxEnvTempUnknown.toolTipText")); // NOI18N
        jCheckBoxEnvTempUnknown.setName("jCheckBoxEnvTempUnknown"); // NOI18N
        groupEncodersHeatingModel.add(jCheckBoxEnvTempUnknown, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 150, -1, -1));

        add(groupEncodersHeatingModel);
        groupEncodersHeatingModel.setBounds(0, 790, 705, 190);

        groupEncodersYAW.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupEncodersYAW.border.title"))); // NOI18N
        groupEncodersYAW.setName("groupEncodersYAW"); // NOI18N
        groupEncodersYAW.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        // The yaw-only group holds the controls used when board feature 4 is absent. Its offset,
        // gear and invert values map to index 2 of the per-axis arrays in BoardParams.
        jSpinnerEncYawOffset.setModel(spinnerModel_word());
        jSpinnerEncYawOffset.setToolTipText(resourceMap.getString("jSpinnerEncYawOffset.toolTipText")); // NOI18N
        jSpinnerEncYawOffset.setName("jSpinnerEncYawOffset"); // NOI18N
        groupEncodersYAW.add(jSpinnerEncYawOffset, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 80, 70, -1));

        jLabelEncYawOffset.setText(resourceMap.getString("jLabelEncYawOffset.text")); // NOI18N
        jLabelEncYawOffset.setName("jLabelEncYawOffset"); // NOI18N
        groupEncodersYAW.add(jLabelEncYawOffset, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 80, -1, -1));

        jSpinnerEncYawGear.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(65.535f), Float.valueOf(0.001f)));
        jSpinnerEncYawGear.setToolTipText(resourceMap.getString("jSpinnerEncYawGear.toolTipText")); // NOI18N
        jSpinnerEncYawGear.setName("jSpinnerEncYawGear"); // NOI18N
        groupEncodersYAW.add(jSpinnerEncYawGear, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 110, 70, -1));

        jLabelEncYawGear.setText(resourceMap.getString("jLabelEncYawGear.text")); // NOI18N
        jLabelEncYawGear.setName("jLabelEncYawGear"); // NOI18N
        groupEncodersYAW.add(jLabelEncYawGear, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 110, -1, -1));

        jLabelEncYawInput.setText(resourceMap.getString("jLabelEncYawInput.text")); // NOI18N
        jLabelEncYawInput.setName("jLabelEncYawInput"); // NOI18N
        groupEncodersYAW.add(jLabelEncYawInput, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 50, -1, -1));

        jComboBoxEncYawInput.setToolTipText(resourceMap.getString("jComboBoxEncYawInput.toolTipText")); // NOI18N
        jComboBoxEncYawInput.setName("jComboBoxEncYawInput"); // NOI18N
        groupEncodersYAW.add(jComboBoxEncYawInput, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 50, 160, -1));

        // The yaw group's calibrate button is bound to the same action as
        // jButtonEncodersCalibOffset, so both send command 26.
        jButtonEncYawCalibrateOffset.setAction(actionMap.get("buttonEncodersCalibOffset")); // NOI18N
        jButtonEncYawCalibrateOffset.setText(resourceMap.getString("jButtonEncYawCalibrateOffset.text")); // NOI18N
        jButtonEncYawCalibrateOffset.setName("jButtonEncYawCalibrateOffset"); // NOI18N
        groupEncodersYAW.add(jButtonEncYawCalibrateOffset, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 80, -1, -1));

        jCheckBoxEncYawInvert.setText(resourceMap.getString("jCheckBoxEncYawInvert.text")); // NOI18N
        jCheckBoxEncYawInvert.setName("jCheckBoxEncYawInvert"); // NOI18N
        groupEncodersYAW.add(jCheckBoxEncYawInvert, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 110, -1, -1));

        jCheckBoxEncYawGear.setName("jCheckBoxEncYawGear"); // NOI18N
        groupEncodersYAW.add(jCheckBoxEncYawGear, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 110, -1, -1));

        jComboBoxEncoderYawTypeRegular.setName("jComboBoxEncoderYawTypeRegular"); // NOI18N
        // This listener maps the regular yaw combo to axis 2, the only axis the non-feature-4 path
        // edits.
        jComboBoxEncoderYawTypeRegular.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxEncoderYawTypeRegularItemStateChanged(evt);
            }
        });
        groupEncodersYAW.add(jComboBoxEncoderYawTypeRegular, new org.netbeans.lib.awtextra.AbsoluteConstraints(200, 20, 160, -1));

        jLabelEncYawType.setText(resourceMap.getString("jLabelEncYawType.text")); // NOI18N
        jLabelEncYawType.setName("jLabelEncYawType"); // NOI18N
        groupEncodersYAW.add(jLabelEncYawType, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 20, -1, -1));

        add(groupEncodersYAW);
        groupEncodersYAW.setBounds(0, 990, 705, 150);
    }//GEN-END:initComponents

    /**
     * Each generated handler passes a fixed axis index: roll 0, pitch 1, and yaw 2 for both yaw
     * combos.
     */
    private void jComboBoxEncoderTypeRollItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jComboBoxEncoderTypeRollItemStateChanged
            onEncoderTypeChanged(0);
    }//GEN-LAST:event_jComboBoxEncoderTypeRollItemStateChanged

    private void jComboBoxEncoderTypePitchItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jComboBoxEncoderTypePitchItemStateChanged
            onEncoderTypeChanged(1);
    }//GEN-LAST:event_jComboBoxEncoderTypePitchItemStateChanged

    private void jComboBoxEncoderTypeYawItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jComboBoxEncoderTypeYawItemStateChanged
            onEncoderTypeChanged(2);
    }//GEN-LAST:event_jComboBoxEncoderTypeYawItemStateChanged

    private void jComboBoxEncoderYawTypeRegularItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jComboBoxEncoderYawTypeRegularItemStateChanged
            onEncoderTypeChanged(2);
    }//GEN-LAST:event_jComboBoxEncoderYawTypeRegularItemStateChanged

    /**
     * Rebuilds the config combo for one axis after its type changes. It first rejects types the
     * main controller cannot read and then lists the configs valid for that type. The combos it
     * uses depend on the board, not only on axis: without feature 4 it always edits the regular
     * yaw type and input combos, whatever axis is passed.
     */
    private void onEncoderTypeChanged(int axis) {
        JComboBox type_fld, cfg_fld;
        // With feature 4 the per-axis pair for this axis is used; otherwise the yaw-only pair is
        // the only one that exists in use.
        if(BoardInfo.hasBoardFeature(4)) {
            type_fld = comboBoxEncoderType[axis];
            cfg_fld = comboBoxEncoderCfg[axis];
        } else {
            type_fld = jComboBoxEncoderYawTypeRegular;
            cfg_fld = jComboBoxEncYawInput;
        }
        int type = ((SpravComboBoxModel)type_fld.getModel()).getCurrentId();
        
        // A type unsupported by the main controller is allowed only when the axis drives a CAN_DRV
        // output. Otherwise the combo falls back to index 0 and the config list is built for type
        // 0. For example, if the controller cannot read the chosen type on a non-CAN axis, the
        // user's choice is reverted.
        if(!BoardParams.isOutputCANDrv(axis) && !BoardParams.is_encoder_supported_by_main_ctrl(type)) {
            // If this changes the selection, the combo's item listener fires and calls this method
            // again with the fallback type before the outer call goes on.
            type_fld.setSelectedIndex(0);
            type = 0;
        }
        
        // The config list depends on both the type and whether the axis is a CAN_DRV output. The
        // old model is replaced outright, so any previous config choice is lost here.
        ArrayList<Sprav> cfgList = ParamsUIFactory.getEncoderCfgList(type, BoardParams.isOutputCANDrv(axis));
        cfg_fld.setModel(new SpravComboBoxModel(cfgList));
        // An empty list disables the combo and selects -1. applyBoardParams then writes 0 for the
        // config, and updateBoardParams skips restoring it.
        cfg_fld.setEnabled(cfgList.size()>0);
        cfg_fld.setSelectedIndex(cfgList.size()>0?0:-1);
        // The type may now be, or no longer be, one that enables the AM4096 address tool or
        // internal calibration, so the tools group is recomputed.
        updateEncoderToolsView();
    }
    
    public boolean isConnected() {
        return mainView.isConnected();
    }

    /**
     * Stores the connection flag on the main view rather than in this panel, so every tab reading
     * isConnected sees the same value.
     */
    public void setConnected(boolean b) {
        mainView.setConnected(b);
    }
    
    /**
     * Fills the controls from params, converting stored integers to display units. The per-axis
     * branch runs with board feature 4; otherwise the yaw-only branch runs if the board has a yaw
     * encoder. If neither holds, only the env-temp flag is loaded.
     */
    @Override
    public void updateBoardParams(BoardParams params) {
        if(BoardInfo.hasBoardFeature(4)) {
            for(int i=0; i<3; i++) {
                // Heating and cooling factors need no scaling, so they load straight from params.
                spinnerHeating[i].setValue(params.motor_heating_factor[i]);
                spinnerCooling[i].setValue(params.motor_cooling_factor[i]);
                spinnerEncoderOffset[i].setValue(params.encoder_offset[i]);
                spinnerEncoderFldOffset[i].setValue(params.encoder_fld_offset[i]);
                // Motor gear is stored as value*256, and the 256.0 keeps the division in floating
                // point: 384 shows as 1.5.
                spinnerMotorGear[i].setValue(params.motor_gear[i]/256.0);
                // The limits are loaded from frame_cam_angle_min/max; encoder_limit_min/max, which
                // applyBoardParams also writes, are not read back.
                spinnerEncMin[i].setValue(params.frame_cam_angle_min[i]);
                spinnerEncMax[i].setValue(params.frame_cam_angle_max[i]);                
                // Limit width is stored in tenths: 23 shows as 2.3.
                spinnerLimitWidth[i].setValue(params.limit_width[i]/10f);
                // Gear ratio is stored in thousandths: 1250 shows as 1.25.
                spinnerEncGear[i].setValue(params.encoder_gear_ratio[i]/1000f);
                checkBoxEncGear[i].setSelected((params.encoder_types[i]&0x80) > 0);
                // The type list is refreshed for the axis's current CAN_DRV state before the
                // stored type is selected in it, so the selection lands in the right list.
                updateEncoderTypeModel(i);
                // Mask 0xFF6F clears bits 0x10 and 0x80, which are the force and gear flags kept
                // in separate checkboxes. For example, 0xB2 masks to type 0x22. A type id missing
                // from the list is added as "model"+id so the value survives a load-apply round
                // trip.
                int type = params.encoder_types[i]&0xFF6F;
                ((SpravComboBoxModel)comboBoxEncoderType[i].getModel()).setCurrentOrAdd(type, "model"+type);
                
                // Must run before the config is restored: it rebuilds the config list for this
                // type, and without it the stored config would be looked up in the previous type's
                // list.
                onEncoderTypeChanged(i);
                // The force flag is bit 0x10 of the same encoder_types byte that carries the type.
                checkBoxEncoderForce[i].setSelected((params.encoder_types[i]&0x10) > 0);
                // The config is restored only when the rebuilt list is non-empty (combo enabled)
                // and the stored id is not negative.
                if(comboBoxEncoderCfg[i].isEnabled() && params.encoder_cfgs[i]>=0) {
                    ((SpravComboBoxModel)comboBoxEncoderCfg[i].getModel()).setCurrentOrAdd(params.encoder_cfgs[i]);
                }
                // In 1<<2*i, multiplication binds tighter than shift, so this is bit 2i and the
                // next line bit 2i+1. For yaw, i=2, the Pos box reads bit 5 (0x20).
                checkBoxParking[i*2].setSelected((params.parking_cfg&(1<<2*i)) > 0);
                checkBoxParking[i*2+1].setSelected((params.parking_cfg&(1<<2*i+1)) > 0);
                // LUT use is one bit per axis in general_flags3: roll bit 0, pitch bit 1, yaw bit
                // 2.
                checkBoxLUT[i].setSelected((params.general_flags3&(1<<i)) > 0);
            }
            
            // Bit 0x80 of general_flags1 selects the second heat-model radio button; a clear bit
            // selects the first.
            if((params.general_flags1&0x80) != 0) {
                jRadioButtonHeatModel1.setSelected(true);
            } else {
                jRadioButtonHeatModel0.setSelected(true);
            }
            jCheckBoxDoNotCheckLimits.setSelected((params.general_flags2&0x80) > 0);
        } else if(BoardInfo.hasYawEncoder()) {
            // Yaw-only path: here the type is selected with setCurrent, not setCurrentOrAdd, so an
            // id missing from the list is not added as an entry.
            int type = params.encoder_types[2]&0xFF6F;
            ((SpravComboBoxModel)jComboBoxEncoderYawTypeRegular.getModel()).setCurrent(type);
            onEncoderTypeChanged(2);
            if(jComboBoxEncYawInput.isEnabled()&&params.encoder_cfgs[2]>=0) {
                ((SpravComboBoxModel)jComboBoxEncYawInput.getModel()).setCurrentOrAdd(params.encoder_cfgs[2]);
            }            
            jSpinnerEncYawOffset.setValue(params.encoder_offset[2]);
            jSpinnerEncYawGear.setValue(params.encoder_gear_ratio[2]/1000f);
            // The invert checkbox has no flag of its own and is read from the sign of
            // encoder_fld_offset[2]; applyBoardParams writes -1 or 1 there.
            jCheckBoxEncYawInvert.setSelected(params.encoder_fld_offset[2]<0);
            jCheckBoxEncYawGear.setSelected((params.encoder_types[2]&0x80) > 0);
        }
        // Bit 10 (0x400) of general_flags2 is loaded in every case, outside the board-type
        // branches.
        jCheckBoxEnvTempUnknown.setSelected((params.general_flags2&(1<<10)) != 0);
        // Called again at the end so the tools group matches the final selections, even when no
        // type combo triggered onEncoderTypeChanged.
        updateEncoderToolsView();
    }
    
    /**
     * Replaces the type combo's model with the CAN_DRV encoder list or the regular list, and marks
     * the axis label when the axis drives a CAN_DRV output. The previous model is passed to the
     * new SpravComboBoxModel constructor along with the list.
     */
    void updateEncoderTypeModel(int axis_idx) {
        BoardProfile p = BoardParams.getCurProfile();
        final JComboBox cb = comboBoxEncoderType[axis_idx];
        // Index 3, the regular yaw combo, never counts as CAN_DRV, and a null current profile also
        // selects the regular list.
        boolean isCanDrv = (axis_idx<3)&&(p!=null)&&p.isOutputCANDrv(axis_idx);
        cb.setModel(new SpravComboBoxModel(isCanDrv?ParamsUIFactory.getCANDrvEncoderList():ParamsUIFactory.getEncoderList(), cb.getModel()));
        if(axis_idx<3) {
            // Only indices 0..2 have axis labels. A CAN_DRV axis reads as its axis name followed
            // by " (#CAN_DRV)".
            labelEncoderAxes[axis_idx].setText(isCanDrv?BoardParams.axisName[axis_idx]+" (#CAN_DRV)":BoardParams.axisName[axis_idx]);
        }
    }
    
    /**
     * Works out which encoder tools apply and shows the tools group only if at least one does. It
     * scans the selected encoder types for type 0x22, which enables the AM4096 address button, and
     * type 0x2B, which adds a main-axis port. CAN_DRV soft params with encoder type 0x2B add
     * further ports, and any listed port enables internal calibration.
     */
    void updateEncoderToolsView() {
        boolean am4096 = false;
        boolean intCalib = false;
        // When GroupView lets neither the hardware group nor the yaw group be shown, both flags
        // stay false. The tools group is then hidden, and the calibration port list is left as it
        // was.
        if(GroupView.canShowGroup(groupEncodersHardware, this, true)||GroupView.canShowGroup(groupEncodersYAW, this, true)) {
            ArrayList<Sprav> enc_port = new ArrayList<>();
            // Without board feature 4 only the regular yaw combo (index 3) is loaded.
            boolean perAxis = BoardInfo.hasBoardFeature(4);
            // With feature 4 the loop covers axes 0..2 and reads combos 0..2. Without it, only
            // axis 2 is visited, and the combo read is index 3, the regular yaw combo.
            for(int axis = perAxis?0:2; axis<3; axis++) {
                int type = ((SpravComboBoxModel)comboBoxEncoderType[perAxis?axis:3].getModel()).getCurrentId();
                if(type == 0x22) {
                    am4096 = true;
                } else if(type == 0x2B) {
                    // Main-axis ports get ids starting at 0x10, so yaw becomes id 0x12, "Main axis
                    // " plus the yaw name; CAN_DRV ports below use their array index from 0.
                    enc_port.add(new Sprav(0x10+axis, "Main axis "+BoardParams.axisName[axis]));
                }
            }
            BoardParams cp = BoardParams.getCurParams();
            // The CAN_DRV soft params array and each of its entries may be null, and both are
            // checked before reading encoder_type.
            if((cp != null) && (cp.CAN_Drv_soft_params != null)) {
                for(int id=0; id< cp.CAN_Drv_soft_params.length; id++) {
                    CanDrvSoftParams sp = cp.CAN_Drv_soft_params[id];
                    if((sp != null) && (sp.encoder_type == 0x2B)) {
                        // The label counts from 1 while the id keeps the zero-based index: entry 0
                        // appears as "CAN_DRV #1" with id 0.
                        enc_port.add(new Sprav(id, "CAN_DRV #"+(id+1)));
                    }
                }
            }
            if(enc_port.size() > 0) intCalib = true;
            // The port model is rebuilt on each call, and the old model is handed to the new
            // SpravComboBoxModel along with the list.
            jCBInternalEncoderCalibId.setModel(new SpravComboBoxModel(enc_port, jCBInternalEncoderCalibId.getModel()));
        }
        jButtonAM4096SetAddress.setEnabled(am4096);
        jButtonInternalCalibRun.setEnabled(intCalib);
        // The tools group is hidden when neither the AM4096 addressing nor internal calibration
        // applies, so both of its buttons disappear together.
        groupEncoderTools.setVisible(intCalib||am4096);
    }
    
    /**
     * Refreshes board-dependent parts of the UI after board info or the connection changes. All
     * four type combos get a fresh model, including the regular yaw combo at index 3, and the
     * tools view is recomputed. On disconnect the LUT dialog is closed.
     */
    @Override
    public void updateBoardVerUI() {
        BoardInfo.getBoardInfo();
        // The loop runs to 4, not 3, so the regular yaw combo at index 3 also gets a fresh type
        // list.
        for(int axis=0; axis<4;axis++) {
            updateEncoderTypeModel(axis);
        }
        updateEncoderToolsView();
        
        // Once disconnected, the open LUT dialog is closed with code -1 and dropped, so
        // buttonLUTCalib will create a new one after reconnecting.
        if(!isConnected() && (dialogEncoderLUTCalib != null)) {
            dialogEncoderLUTCalib.closeDialog(-1);
            dialogEncoderLUTCalib = null;
        }
    }
    
    /**
     * Writes the control values back into params, converting display units to stored integers and
     * packing flag checkboxes into bit fields. With feature 4 all three axes are written;
     * otherwise only index 2 is written, and only when the board has a yaw encoder. Fields of
     * other axes are then left as they were.
     */
    @Override
    public void applyBoardParams(BoardParams params) {
        BoardProfile p = params.profiles[params.curProfile];
        if(BoardInfo.hasBoardFeature(4)) {
            // parking_cfg is rebuilt from scratch by OR-ing bits below, so it is cleared first;
            // without this, boxes the user unticked would keep their old bits.
            params.parking_cfg = 0;
            for(int axis=0; axis<3; axis++) {
                params.motor_heating_factor[axis] = ((Number)spinnerHeating[axis].getValue()).intValue();
                params.motor_cooling_factor[axis] = ((Number)spinnerCooling[axis].getValue()).intValue();
                params.encoder_offset[axis] = ((Number)spinnerEncoderOffset[axis].getValue()).intValue();
                params.encoder_fld_offset[axis] = ((Number)spinnerEncoderFldOffset[axis].getValue()).intValue();
                // The value is rounded after scaling by 256, so 1.5 becomes 384 and the maximum
                // 255.99609375 becomes 65535.
                params.motor_gear[axis] = (int)Math.round(((Number)spinnerMotorGear[axis].getValue()).doubleValue()*256.0);
                // Java integer division truncates toward zero: 100 becomes 33 and -100 becomes
                // -33, so the spinner range -3600..3600 maps to -1200..1200.
                params.encoder_limit_min[axis] = ((Number)spinnerEncMin[axis].getValue()).intValue()/3;
                params.encoder_limit_max[axis] = ((Number)spinnerEncMax[axis].getValue()).intValue()/3;
                // The unscaled value is kept here as well; this is the field updateBoardParams
                // reads back.
                params.frame_cam_angle_min[axis] = ((Number)spinnerEncMin[axis].getValue()).intValue();
                params.frame_cam_angle_max[axis] = ((Number)spinnerEncMax[axis].getValue()).intValue();
                // Tenths are stored: 2.3 becomes 23. Float rounding of 0.1 steps is absorbed by
                // Math.round.
                params.limit_width[axis] = Math.round(((Number)spinnerLimitWidth[axis].getValue()).floatValue()*10);
                // Thousandths are stored, clamped at 65535: 1.25 becomes 1250, and the spinner
                // maximum 65.535 cannot exceed the cap even if float scaling rounds up.
                params.encoder_gear_ratio[axis] = Math.min(Math.round(((Number)spinnerEncGear[axis].getValue()).floatValue()*1000f), 65535);
                int type = ((SpravComboBoxModel)comboBoxEncoderType[axis].getModel()).getCurrentId();
                // The type's own 0x10 and 0x80 bits are cleared by mask 0xFF6F and replaced by the
                // checkboxes. Type 0x22 with both boxes ticked is stored as 0x22|0x10|0x80 = 0xB2.
                params.encoder_types[axis] = (type&0xFF6F) |
                      (checkBoxEncoderForce[axis].isSelected()?0x10:0)|(checkBoxEncGear[axis].isSelected()?0x80:0);
                
                // A disabled config combo means the type has no configs, and 0 is written instead
                // of whatever the empty model reports.
                if(comboBoxEncoderCfg[axis].isEnabled()) {
                    params.encoder_cfgs[axis] = ((SpravComboBoxModel)comboBoxEncoderCfg[axis].getModel()).getCurrentId();
                } else {
                    params.encoder_cfgs[axis] = 0;
                }
                // Bits 2*axis (Neg) and 2*axis+1 (Pos) are set; yaw Pos, for example, sets bit 5
                // (0x20).
                if(checkBoxParking[axis*2].isSelected()) params.parking_cfg |= 1<<axis*2;
                if(checkBoxParking[axis*2+1].isSelected()) params.parking_cfg |= 1<<axis*2+1;
                // updateBit sets or clears just the given mask, keeping other bits of
                // general_flags3; bit axis holds that axis's LUT flag.
                params.general_flags3 = BoardParams.updateBit(params.general_flags3, 1<<axis, checkBoxLUT[axis].isSelected());
            }
            // Only the second radio button is read, since the ButtonGroup makes the first one the
            // complement.
            params.general_flags1 = BoardParams.updateBit(params.general_flags1, 0x80, jRadioButtonHeatModel1.isSelected());
            params.general_flags2 = BoardParams.updateBit(params.general_flags2, 0x80, jCheckBoxDoNotCheckLimits.isSelected());
        } else if(BoardInfo.hasYawEncoder()) {
            // Yaw-only path: the values go to index 2 of the per-axis arrays, the same slots the
            // feature-4 path uses for yaw.
            params.encoder_offset[2] = ((Number)jSpinnerEncYawOffset.getValue()).intValue();
            // Invert is stored as the sign of encoder_fld_offset[2]: -1 when ticked, 1 otherwise.
            // updateBoardParams reads it back as "value < 0".
            params.encoder_fld_offset[2] = jCheckBoxEncYawInvert.isSelected()?-1:1;
            params.encoder_gear_ratio[2] = Math.min(Math.round(((Number)jSpinnerEncYawGear.getValue()).floatValue()*1000f),65535);
            int type = ((SpravComboBoxModel)jComboBoxEncoderYawTypeRegular.getModel()).getCurrentId();
            // This path has no force checkbox, so bit 0x10 is always cleared and only the gear
            // flag 0x80 is added.
            params.encoder_types[2] = (type&0xFF6F) |(jCheckBoxEncYawGear.isSelected()?0x80:0);
            if(jComboBoxEncYawInput.isEnabled()) {
                params.encoder_cfgs[2] = ((SpravComboBoxModel)jComboBoxEncYawInput.getModel()).getCurrentId();
            } else {
                params.encoder_cfgs[2] = 0;
            }
        }
        // Bit 10 (0x400) of general_flags2 is written in every case, matching updateBoardParams.
        params.general_flags2 = BoardParams.updateBit(params.general_flags2, 1<<10, jCheckBoxEnvTempUnknown.isSelected());
    }

    /**
     * Sends command 26 with no payload; both the calibration group's offset button and the yaw
     * group's calibrate button trigger it.
     */
    @Action(enabledProperty = "connected")
    public void buttonEncodersCalibOffset() {
        SerialCommandProcessor.sendCommand(new SerialCommand(26));
    }
    
    /**
     * Sends command 27. When checkMinFirmwareVer(2626) passes, the payload holds one word per axis
     * with the angle to move; older firmware gets the command with no payload. Any exception,
     * including a zero angle, is shown as an error, and the command is then not sent.
     */
    @Action(enabledProperty = "connected")
    public void buttonEncodersCalibFldOffset() {
        SerialCommand cmd = new SerialCommand(27);
        try {
            if(BoardInfo.checkMinFirmwareVer(2626)) {
                for(int axis = 0; axis < 3; axis ++) {
                    int angle = ((Number)spinnerCalibFldAngle[axis].getValue()).intValue();
                    // A zero angle aborts before sending. Angles of earlier axes have already been
                    // saved by then: with roll 40 and pitch 0, roll's 40 is stored, pitch throws,
                    // and nothing goes to the board.
                    if(0 == angle) throw new Exception("The parameter \"Angle to move at calibration\" should be not zero!");
                    cmd.writeWord(angle);  // angle to move
                    // Saving each angle as it is written makes the constructor start the next
                    // session with the last angles used.
                    Settings.set("encoders.calib_fld_angle."+axis, Integer.toString(angle));
                }
            }
            SerialCommandProcessor.sendCommand(cmd);
        }catch (Exception e) {
            mainView.showErrorMessage(e.getMessage());
        }
    }
    
    /**
     * Changes an AM4096 encoder's address to the id picked in the address combo. If the combo has
     * no current id, nothing happens. The request runs on a new thread, so the wait for the
     * board's answer does not block the Swing event thread that invokes actions.
     */
    @Action(enabledProperty = "connected")
    public void buttonAM4096SetAddress() {
        final Integer addr = ((SpravComboBoxModel)jComboBoxAM4096Address.getModel()).getCurrentId();
        
        if(null != addr) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The progress indicator starts before the request; the finally block below
                    // always ends it, even when sending throws.
                    mainView.onProgressStart(resourceMap.getString("progress.executing_command", new Object[]{"CMD_SET_DEVICE_ADDR"}), true);
                    try {
                        // A true result means the board answered. The status then shows the id in
                        // lowercase hex without padding, so id 26 reads "0x1a". A false result
                        // reports the no-response message instead.
                        if(SerialCommandProcessor.sendCmdSetSetDeviceAddr(0x01, addr.longValue(), mainView)) {
                            mainView.updateStatus("AM4096 new address is set to 0x"+Integer.toHexString(addr));                        
                        } else {
                            mainView.showErrorMessage(resourceMap.getString("error.no_response"));
                        }
                    } catch(Exception e) {
                        mainView.showErrorMessage(e.getLocalizedMessage());
                    } finally {
                        mainView.onProgressFinish(true);
                    }
                }
           }).start();        
        }
    }

    
    /**
     * Opens the LUT calibration dialog, creating it on the first call. The tooltip listener is
     * registered only at creation, so repeated presses do not add it again. An already visible
     * dialog is left as it is. Errors during creation or display are shown as the exception's
     * toString.
     */
    @Action(enabledProperty = "connected")
    public void buttonLUTCalib() {
        try {
            if(dialogEncoderLUTCalib == null) {
                dialogEncoderLUTCalib = new DialogEncoderLUTCalib(mainView.getFrame(), false);
                mainView.setToolTipListener(dialogEncoderLUTCalib);
            }
            if(!dialogEncoderLUTCalib.isVisible()) { dialogEncoderLUTCalib.showDialog(); }
        } catch (Exception e) {
            mainView.showErrorMessage(e.toString());
        }
    }
    
    /**
     * Starts internal encoder calibration on the selected port through the CAN panel. Unlike the
     * other actions it has no enabledProperty, so its enabled state comes only from
     * updateEncoderToolsView. With no port selected it shows an error and sends nothing.
     */
    @Action
    public void buttonIntCalib() {
        Sprav enc_port = ((SpravComboBoxModel)jCBInternalEncoderCalibId.getModel()).getCurrent();
        if(null != enc_port) {
            // The arc comes from the 180..360 spinner; for example 270 is written as a word after
            // two bytes.
            int arc_length = ((Number)jSpinnerInternalEncoderCalibArc.getValue()).intValue();
            SerialCommand cmd = new SerialCommand(SerialCommandProcessor.CMD_CAN_DRV_CALIBRATE);
            try {
                // The payload is the port id, the byte 30, the arc word, then writeEmptyArr(16).
                // Yaw's main-axis port, for instance, starts the payload with id 0x12.
                cmd.writeByte(enc_port.getId());
                cmd.writeByte(30);
                cmd.writeWord(arc_length);
                cmd.writeEmptyArr(16);
            } catch (Exception e) {};
            
            String title = CallaLinApp.getResourceMap().getString("title.internal_encoder_calib");
            mainView.updateStatus(title);
            // The same id and the value 30 are passed again, along with 15*1000 = 15000 and the
            // prepared command; calibrateCanDrv in the CAN panel runs the calibration.
            mainView.panelCAN.calibrateCanDrv(enc_port.getId(), 30, title, 15*1000, cmd);
        } else {
            mainView.showErrorMessage("Please select port where encoder is connected!");
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroupHeatModelStopMotors;
    /**
     * Shown only when updateEncoderToolsView finds an AM4096 type or a calibration port; otherwise
     * hidden.
     */
    private javax.swing.JPanel groupEncoderTools;
    private javax.swing.JPanel groupEncodersAdvancedCalib;
    private javax.swing.JPanel groupEncodersCalibration;
    /**
     * Whether this group or the yaw group may be shown, as judged by GroupView.canShowGroup,
     * decides whether updateEncoderToolsView looks at encoder types at all.
     */
    private javax.swing.JPanel groupEncodersHardware;
    private javax.swing.JPanel groupEncodersHeatingModel;
    private javax.swing.JPanel groupEncodersSettings;
    /**
     * Yaw-only controls, read and written instead of the per-axis ones when board feature 4 is
     * absent.
     */
    private javax.swing.JPanel groupEncodersYAW;
    private javax.swing.JButton jButtonAM4096SetAddress;
    private javax.swing.JButton jButtonCalibFldOffset;
    private javax.swing.JButton jButtonEncYawCalibrateOffset;
    private javax.swing.JButton jButtonEncodersCalibOffset;
    private javax.swing.JButton jButtonInternalCalibRun;
    private javax.swing.JButton jButtonLUTCalib;
    /**
     * Filled by updateEncoderToolsView; entries carry ids 0x10+axis for main axes or the array
     * index for CAN_DRV ports.
     */
    private javax.swing.JComboBox jCBInternalEncoderCalibId;
    private javax.swing.JCheckBox jCheckBoxDoNotCheckLimits;
    private javax.swing.JCheckBox jCheckBoxEncYawGear;
    private javax.swing.JCheckBox jCheckBoxEncYawInvert;
    private javax.swing.JCheckBox jCheckBoxEncoderForcePitch;
    private javax.swing.JCheckBox jCheckBoxEncoderForceRoll;
    private javax.swing.JCheckBox jCheckBoxEncoderForceYaw;
    private javax.swing.JCheckBox jCheckBoxEncoderGearPitch;
    private javax.swing.JCheckBox jCheckBoxEncoderGearRoll;
    private javax.swing.JCheckBox jCheckBoxEncoderGearYaw;
    private javax.swing.JCheckBox jCheckBoxEnvTempUnknown;
    private javax.swing.JCheckBox jCheckBoxLUTPitch;
    private javax.swing.JCheckBox jCheckBoxLUTRoll;
    private javax.swing.JCheckBox jCheckBoxLUTYaw;
    private javax.swing.JCheckBox jCheckBoxParkingNegPitch;
    private javax.swing.JCheckBox jCheckBoxParkingNegRoll;
    private javax.swing.JCheckBox jCheckBoxParkingNegYaw;
    private javax.swing.JCheckBox jCheckBoxParkingPosPitch;
    private javax.swing.JCheckBox jCheckBoxParkingPosRoll;
    private javax.swing.JCheckBox jCheckBoxParkingPosYaw;
    /**
     * Holds the AM4096 address list; its current id is the address sent by buttonAM4096SetAddress.
     */
    private javax.swing.JComboBox jComboBoxAM4096Address;
    private javax.swing.JComboBox jComboBoxEncYawInput;
    private javax.swing.JComboBox jComboBoxEncoderCfgPitch;
    private javax.swing.JComboBox jComboBoxEncoderCfgRoll;
    private javax.swing.JComboBox jComboBoxEncoderCfgYaw;
    private javax.swing.JComboBox jComboBoxEncoderTypePitch;
    private javax.swing.JComboBox jComboBoxEncoderTypeRoll;
    private javax.swing.JComboBox jComboBoxEncoderTypeYaw;
    /**
     * Reached both directly by name and as comboBoxEncoderType[3].
     */
    private javax.swing.JComboBox jComboBoxEncoderYawTypeRegular;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel64;
    private javax.swing.JLabel jLabel66;
    private javax.swing.JLabel jLabel67;
    private javax.swing.JLabel jLabel83;
    private javax.swing.JLabel jLabel85;
    private javax.swing.JLabel jLabel87;
    private javax.swing.JLabel jLabel88;
    private javax.swing.JLabel jLabel89;
    private javax.swing.JLabel jLabel90;
    private javax.swing.JLabel jLabelAM4096SetAddress;
    private javax.swing.JLabel jLabelCalibFldAngle;
    private javax.swing.JLabel jLabelEncLimits;
    private javax.swing.JLabel jLabelEncPitch;
    private javax.swing.JLabel jLabelEncRoll;
    private javax.swing.JLabel jLabelEncType;
    private javax.swing.JLabel jLabelEncYaw;
    private javax.swing.JLabel jLabelEncYawGear;
    private javax.swing.JLabel jLabelEncYawInput;
    private javax.swing.JLabel jLabelEncYawOffset;
    private javax.swing.JLabel jLabelEncYawType;
    private javax.swing.JLabel jLabelEncoderGear;
    private javax.swing.JLabel jLabelEncoderInnerGear;
    private javax.swing.JLabel jLabelEncoderOffset;
    private javax.swing.JLabel jLabelEncoderOffset1;
    private javax.swing.JLabel jLabelHeatModelCooling;
    private javax.swing.JLabel jLabelHeatModelHeating;
    private javax.swing.JLabel jLabelHeatModelStrategy;
    private javax.swing.JLabel jLabelInternalEncoderCalib;
    private javax.swing.JLabel jLabelInternalEncoderCalibArc;
    private javax.swing.JLabel jLabelLimitWidth;
    private javax.swing.JLabel jLabelParkingPosition;
    private javax.swing.JRadioButton jRadioButtonHeatModel0;
    private javax.swing.JRadioButton jRadioButtonHeatModel1;
    private javax.swing.JSpinner jSpinnerCoolingPitch;
    private javax.swing.JSpinner jSpinnerCoolingRoll;
    private javax.swing.JSpinner jSpinnerCoolingYaw;
    private javax.swing.JSpinner jSpinnerEncCalibFldAnglePitch;
    private javax.swing.JSpinner jSpinnerEncCalibFldAngleRoll;
    private javax.swing.JSpinner jSpinnerEncCalibFldAngleYaw;
    private javax.swing.JSpinner jSpinnerEncPitchMax;
    private javax.swing.JSpinner jSpinnerEncPitchMin;
    private javax.swing.JSpinner jSpinnerEncRollMax;
    private javax.swing.JSpinner jSpinnerEncRollMin;
    private javax.swing.JSpinner jSpinnerEncYawGear;
    private javax.swing.JSpinner jSpinnerEncYawMax;
    private javax.swing.JSpinner jSpinnerEncYawMin;
    private javax.swing.JSpinner jSpinnerEncYawOffset;
    private javax.swing.JSpinner jSpinnerEncoderFldOffsetPitch;
    private javax.swing.JSpinner jSpinnerEncoderFldOffsetRoll;
    private javax.swing.JSpinner jSpinnerEncoderFldOffsetYaw;
    private javax.swing.JSpinner jSpinnerEncoderGearPitch;
    private javax.swing.JSpinner jSpinnerEncoderGearRoll;
    private javax.swing.JSpinner jSpinnerEncoderGearYaw;
    private javax.swing.JSpinner jSpinnerEncoderOffsetPitch;
    private javax.swing.JSpinner jSpinnerEncoderOffsetRoll;
    private javax.swing.JSpinner jSpinnerEncoderOffsetYaw;
    private javax.swing.JSpinner jSpinnerHeatingPitch;
    private javax.swing.JSpinner jSpinnerHeatingRoll;
    private javax.swing.JSpinner jSpinnerHeatingYaw;
    /**
     * Arc length for internal calibration, 180..360.
     */
    private javax.swing.JSpinner jSpinnerInternalEncoderCalibArc;
    private javax.swing.JSpinner jSpinnerLimitWidthPitch;
    private javax.swing.JSpinner jSpinnerLimitWidthRoll;
    private javax.swing.JSpinner jSpinnerLimitWidthYaw;
    private javax.swing.JSpinner jSpinnerMotorGearPitch;
    private javax.swing.JSpinner jSpinnerMotorGearRoll;
    private javax.swing.JSpinner jSpinnerMotorGearYaw;
    // End of variables declaration//GEN-END:variables

    private JSpinner[] spinnerHeating;
    private JSpinner[] spinnerCooling;
    private JSpinner[] spinnerEncoderOffset;
    private JSpinner[] spinnerEncoderFldOffset;
    /**
     * Display values are the stored motor_gear divided by 256, with a model installed in the
     * constructor.
     */
    private JSpinner[] spinnerMotorGear;
    /**
     * Lower and upper angle limits per axis; applyBoardParams writes each value twice, raw and
     * divided by 3.
     */
    private JSpinner[] spinnerEncMin;
    private JSpinner[] spinnerEncMax;
    private JSpinner[] spinnerEncGear;
    /**
     * Calibration angle per axis, saved to Settings when command 27 is sent and restored in the
     * constructor.
     */
    private JSpinner[] spinnerCalibFldAngle;
    private JSpinner[] spinnerLimitWidth;
    private JCheckBox[] checkBoxEncGear;
    private JCheckBox[] checkBoxEncoderForce;
    /**
     * Four entries: per-axis type combos at 0..2 and the regular yaw combo at 3; loops over axes
     * stop at 2 except in updateBoardVerUI.
     */
    private JComboBox [] comboBoxEncoderType;
    /**
     * Config combos for axes 0..2, rebuilt by onEncoderTypeChanged whenever the matching type
     * changes.
     */
    private JComboBox [] comboBoxEncoderCfg;
    /**
     * Six boxes, Neg then Pos for each axis, mapped to bits 0..5 of parking_cfg.
     */
    private JCheckBox[] checkBoxParking;
    /**
     * One box per axis, mapped to bits 0..2 of general_flags3.
     */
    private JCheckBox[] checkBoxLUT;
    /**
     * Axis header labels whose text updateEncoderTypeModel rewrites with a " (#CAN_DRV)" suffix
     * when the axis drives a CAN_DRV output.
     */
    JLabel[] labelEncoderAxes;

}
