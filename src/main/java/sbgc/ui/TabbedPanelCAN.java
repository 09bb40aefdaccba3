/*
 * Builds and runs a settings tab for drivers on the CAN bus. It has three parts: a list of found
 * devices with the ids assigned to them, a form of per-driver soft parameters, and a form of
 * per-driver hardware parameters that can be collapsed. Soft parameters go from BoardParams into a
 * working array. The form shows one driver index of that array at a time, and applyDrvSoftParams
 * writes the controls back whenever the driver changes or applyBoardParams runs. Hardware
 * parameters bypass that cycle: they are read, reset and written per driver on worker threads
 * through SerialCommandProcessor. Calibration buttons run a reply-and-confirm command loop on a
 * worker thread.
 */
package sbgc.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.CANDeviceScanInfo;
import sbgc.object.CanDrvHardParams;
import sbgc.object.CanDrvSoftParams;
import sbgc.object.ErrorInfo;
import sbgc.object.Sprav;
import sbgc.service.CommandResponseListener;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;

import callalin.DialogMagLinkCalibration;
import callalin.CallaLinApp;
import callalin.CallaLinView;

/**
 * Implements ITabbedPanel so the main view can push board parameters in through updateBoardParams
 * and pull edits out through applyBoardParams. The hardware section talks to the board directly
 * through its own buttons instead. Fields declared without modifiers are package-visible. The
 * Swing controls themselves are declared at the end of the class.
 */
public class TabbedPanelCAN extends TabbedPanelBase implements ITabbedPanel {
  
    /**
     * Height in pixels of the hardware group while no hardware set is loaded. The driver combo and
     * the read and write buttons sit at y 30, above this cut. The output-type fields and
     * everything under them start at y 170 and fall below it.
     */
    final static int CAN_DRV_HARD_HIDDEN_HEIGHT = 75;
    /**
     * Text that the service-password dialog compares, character by character, against the
     * JPasswordField content before the first hardware write. It is held as a String constant and
     * turned into a char array for each comparison.
     */
    final static String SERVICE_PASSWORD = "197342682";
    /**
     * Result of the last CAN device scan, keyed by device UID. It is null until a scan succeeds. A
     * failed scan sets it back to null, and so does updateBoardVerUI when no BoardInfo exists.
     * Every device row receives this map when updateDeviceIdMap rebuilds the list, so rows may be
     * given null.
     */
    public HashMap<String, CANDeviceScanInfo> deviceScanList = null;
    /**
     * Zero-based driver indexes shown by the soft form and by the hardware form; combo entry
     * CAN_Drv#1 is index 0. The two indexes change independently, so the two forms can show
     * different drivers at the same time.
     */
    int drv_soft_cur_idx = 0, drv_hard_cur_idx = 0;
    /**
     * Raised while updateDrvSoftParams or updateDrvHardParams push stored values into the
     * controls. The two driver-id combo handlers check it and ignore events during such a fill,
     * rather than treating them as user changes.
     */
    boolean updateControlsMode = false;
    /**
     * Full height of the hardware group as laid out by initComponents. It is captured before the
     * constructor may collapse the group, and updateDrvHardParams restores it as the preferred
     * height once a set is loaded.
     */
    int drvHardHeight;
    /**
     * Set after the service password has been entered correctly once. Later hardware writes then
     * skip the prompt for as long as this panel exists.
     */
    boolean isServicePassDone = false;
    
    /**
     * Working soft parameters, one entry per driver. updateBoardParams replaces the array, and
     * applyDrvSoftParams edits the selected entry in place. It stays null until the first board
     * parameters arrive, and getSelectedCanDrvSoftParams turns that case into a null result that
     * the soft methods skip.
     */
    CanDrvSoftParams CAN_Drv_soft_params_tmp[] = null;
    /**
     * Hardware set of the driver at drv_hard_cur_idx, as last read or reset from the board. Null
     * means nothing is loaded, which disables the write button and collapses the group. The object
     * is also the monitor that updateDrvHardParams and the write path synchronize on.
     */
    CanDrvHardParams CAN_Drv_hard_params_tmp = null;
    /**
     * Notch controls grouped by notch number, so applyDrvSoftParams and updateDrvSoftParams can
     * handle notch i in one loop. Slot i holds the controls of notch i+1, matching the indexes of
     * p.notch_freq, p.notch_width and p.notch_gain.
     */
    JSpinner spinnerDrv_notch_freq[], spinnerDrv_notch_width[], spinnerDrv_notch_gain[];
    
   /**
     * creates new form TabbedPanelCAN
     */
    public TabbedPanelCAN(CallaLinView mainView) {
        super(mainView);

        initComponents();
        // Read before any collapsing, so the full height set by setBounds in initComponents (560)
        // is kept for the later expansion.
        drvHardHeight = groupCANDrvHardParams.getHeight();
        // Outside debug mode the group is shrunk at once. In either mode, updateDrvHardParams at
        // the end of this constructor then sets the collapsed preferred height, because no
        // hardware set is loaded yet.
        if (!CallaLinApp.debugMode) {
          groupCANDrvHardParams.setSize(groupCANDrvHardParams.getWidth(), CAN_DRV_HARD_HIDDEN_HEIGHT);        
        }
        
        // The arrays must be built after initComponents, because the spinner fields are still null
        // before it runs.
        spinnerDrv_notch_freq  = new JSpinner[] { jSpinnerDrv_notch1_freq, jSpinnerDrv_notch2_freq, jSpinnerDrv_notch3_freq};
        spinnerDrv_notch_width = new JSpinner[] { jSpinnerDrv_notch1_width, jSpinnerDrv_notch2_width, jSpinnerDrv_notch3_width};
        spinnerDrv_notch_gain  = new JSpinner[] { jSpinnerDrv_notch1_gain, jSpinnerDrv_notch2_gain, jSpinnerDrv_notch3_gain};

        prepareLayout();

        // Adds seven entries, CAN_Drv#1 to CAN_Drv#7, to both combos. Adding the first item
        // selects it and fires the soft handler. That does nothing here because no soft array is
        // loaded, so apply and update both return at once. The hardware handler sees index 0,
        // equal to drv_hard_cur_idx, and stops as well.
        for(int i=0;i<7;i++) {
          jComboBoxSoftDrvId.addItem("CAN_Drv#" + (i+1));
          jComboBoxHardDrvId.addItem("CAN_Drv#" + (i+1));
        }
        // Both indexes start at 0, which the combos already hold after the first addItem, so these
        // calls keep the combos and the index fields in step.
        jComboBoxSoftDrvId.setSelectedIndex(drv_soft_cur_idx);
        jComboBoxHardDrvId.setSelectedIndex(drv_hard_cur_idx);        
        // Number editors set the shown precision. The ADC ratio gets up to eight decimals because
        // it is stored in steps of 1/65535 and coarser text would hide stored differences. The
        // torque constant gets three decimals and the moment of inertia one.
        jSpinnerDrv_bat_voltage_ADC_ratio.setEditor(new JSpinner.NumberEditor(jSpinnerDrv_bat_voltage_ADC_ratio, "0.########"));        
        jSpinnerDrv_torque_constant.setEditor(new JSpinner.NumberEditor(jSpinnerDrv_torque_constant, "0.###"));        
        jSpinnerDrv_moment_inertia.setEditor(new JSpinner.NumberEditor(jSpinnerDrv_moment_inertia, "0.#"));        
        
        // With no hardware set loaded, this only disables the write button and sets the collapsed
        // preferred height of the hardware group.
        updateDrvHardParams();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroupOverHeatAction = new javax.swing.ButtonGroup();
        groupAssignDeviceId = new javax.swing.JPanel();
        jScrollPaneDevices = new javax.swing.JScrollPane();
        jPanelDevices = new javax.swing.JPanel();
        jLabelUID = new javax.swing.JLabel();
        jLabelType = new javax.swing.JLabel();
        jLabelID = new javax.swing.JLabel();
        jButtonDeviceIdScan = new javax.swing.JButton();
        jLabelConnected = new javax.swing.JLabel();
        groupCANDrvSoftParams = new javax.swing.JPanel();
        jLabelSoftDrvId = new javax.swing.JLabel();
        jComboBoxSoftDrvId = new javax.swing.JComboBox<>();
        jLabelDrvMotorResistance = new javax.swing.JLabel();
        jButtonCalibrateRL = new javax.swing.JButton();
        jSpinnerDrv_R_stator = new javax.swing.JSpinner();
        jLabelDrvLd = new javax.swing.JLabel();
        jSpinnerDrv_L_stator = new javax.swing.JSpinner();
        jLabelDrvLdLqRatio = new javax.swing.JLabel();
        jSpinnerDrv_LqLd_ratio = new javax.swing.JSpinner();
        jLabelDrv_R_calib_temp = new javax.swing.JLabel();
        jSpinnerDrv_R_calib_temp = new javax.swing.JSpinner();
        jLabelDrvCurrentLoopBandwidth = new javax.swing.JLabel();
        jSpinnerDrv_current_PI_Wc = new javax.swing.JSpinner();
        jLabelDrvCurrentPIRatio = new javax.swing.JLabel();
        jSpinnerDrv_current_PI_ratio = new javax.swing.JSpinner();
        jLabelDrv_peak_current_soft = new javax.swing.JLabel();
        jCBDrv_peak_current_enable = new javax.swing.JCheckBox();
        jSpinnerDrv_peak_current_soft = new javax.swing.JSpinner();
        JLabelDrv_over_speed_rpm = new javax.swing.JLabel();
        jSpinnerDrv_over_speed_rpm = new javax.swing.JSpinner();
        jCBDrv_over_speed_rpm = new javax.swing.JCheckBox();
        jLabelDrvCurrentLimit = new javax.swing.JLabel();
        jSpinnerDrv_current_limit = new javax.swing.JSpinner();
        jCBDrv_current_limit = new javax.swing.JCheckBox();
        jLabelDrvPWMFreq = new javax.swing.JLabel();
        jSpinnerDrv_PWM_freq = new javax.swing.JSpinner();
        jPanel1 = new javax.swing.JPanel();
        jLabelDrvNumPoles = new javax.swing.JLabel();
        jSpinnerDrv_num_poles = new javax.swing.JSpinner();
        jLabel8 = new javax.swing.JLabel();
        jSpinnerDrv_max_speed = new javax.swing.JSpinner();
        jLabelDrvEncoderType = new javax.swing.JLabel();
        jComboBoxDrv_encoder_type = new javax.swing.JComboBox<>();
        jLabelDrvEncGearRatio = new javax.swing.JLabel();
        jSpinnerDrv_encoder_gear_ratio = new javax.swing.JSpinner();
        jLabelDrvEncElFldOffset = new javax.swing.JLabel();
        jSpinnerDrv_el_field_offset = new javax.swing.JSpinner();
        jLabelDrvEncZeroOffset = new javax.swing.JLabel();
        jSpinnerDrv_zero_angle_offset = new javax.swing.JSpinner();
        jLabelDrvMaxPower = new javax.swing.JLabel();
        jSpinnerDrv_max_power = new javax.swing.JSpinner();
        jLabelDrvMagLink = new javax.swing.JLabel();
        jSpinnerDrv_motor_mag_link = new javax.swing.JSpinner();
        jComboBoxDrv_encoder_cfg = new javax.swing.JComboBox<>();
        jButtonCalibrateElField = new javax.swing.JButton();
        jButtonCalibrateZeroOffset = new javax.swing.JButton();
        jButton_motor_mag_link_calib = new javax.swing.JButton();
        jLabelDrvTorqueFactor = new javax.swing.JLabel();
        jSpinnerDrv_torque_constant = new javax.swing.JSpinner();
        jLabelDrvMomentumInertia = new javax.swing.JLabel();
        jSpinnerDrv_moment_inertia = new javax.swing.JSpinner();
        jLabel2 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jSpinnerDrv_notch3_freq = new javax.swing.JSpinner();
        jLabel3 = new javax.swing.JLabel();
        jSpinnerDrv_angle_P = new javax.swing.JSpinner();
        jSpinnerDrv_speed_I = new javax.swing.JSpinner();
        jSpinnerDrv_speed_LPF_freq = new javax.swing.JSpinner();
        jSpinnerDrv_angle_I = new javax.swing.JSpinner();
        jLabel6 = new javax.swing.JLabel();
        jSpinnerDrv_speed_P = new javax.swing.JSpinner();
        jSpinnerDrv_notch1_freq = new javax.swing.JSpinner();
        jSpinnerDrv_notch2_freq = new javax.swing.JSpinner();
        jLabel7 = new javax.swing.JLabel();
        jSpinnerDrv_notch1_width = new javax.swing.JSpinner();
        jSpinnerDrv_notch2_width = new javax.swing.JSpinner();
        jSpinnerDrv_notch3_width = new javax.swing.JSpinner();
        jSpinnerDrv_angle_LPF_freq = new javax.swing.JSpinner();
        jLabel10 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jLabel12 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jSpinnerDrv_notch1_gain = new javax.swing.JSpinner();
        jSpinnerDrv_notch2_gain = new javax.swing.JSpinner();
        jSpinnerDrv_notch3_gain = new javax.swing.JSpinner();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel13 = new javax.swing.JLabel();
        jLabel14 = new javax.swing.JLabel();
        jLabel15 = new javax.swing.JLabel();
        jPanelDrvTemperature = new javax.swing.JPanel();
        jCBDrv_R_temp_comp = new javax.swing.JCheckBox();
        jCBDrv_use_virt_temp_R_comp = new javax.swing.JCheckBox();
        jLabelDrvHeatingFactor = new javax.swing.JLabel();
        jSpinnerDrvHeatingFactor = new javax.swing.JSpinner();
        jLabelDrvCoolingFactor = new javax.swing.JLabel();
        jSpinnerDrvCoolingFactor = new javax.swing.JSpinner();
        jLabelDrvOvertempInt = new javax.swing.JLabel();
        jSpinnerDrv_over_heat_temp_mcu = new javax.swing.JSpinner();
        jLabelDrvOvertempExt = new javax.swing.JLabel();
        jSpinnerDrv_over_heat_temp_ext = new javax.swing.JSpinner();
        jLabelHeatModelStrategy = new javax.swing.JLabel();
        jRBDrvOverheatActionNo = new javax.swing.JRadioButton();
        jRBDrvOverheatActionLimitPower = new javax.swing.JRadioButton();
        jRBDrvOverheatActionStopMotors = new javax.swing.JRadioButton();
        groupCANDrvHardParams = new javax.swing.JPanel();
        jLabelHardDrvId = new javax.swing.JLabel();
        jComboBoxHardDrvId = new javax.swing.JComboBox<>();
        jButtonDrvHardRead = new javax.swing.JButton();
        jButtonDrvHardWrite = new javax.swing.JButton();
        jLabelWarning = new javax.swing.JLabel();
        jLabelDrv_out_type = new javax.swing.JLabel();
        jComboBoxDrv_out_type = new javax.swing.JComboBox<>();
        jLabelDrv_out_type_polarity = new javax.swing.JLabel();
        jComboBoxDrv_out_type_polarity_high = new javax.swing.JComboBox<>();
        jLabelDrv_dead_time = new javax.swing.JLabel();
        jSpinnerDrv_dead_time = new javax.swing.JSpinner();
        jLabelDrv_op_amp_type = new javax.swing.JLabel();
        jComboBoxDrv_op_amp_type = new javax.swing.JComboBox<>();
        jLabelDrv_op_amp_gain = new javax.swing.JLabel();
        jSpinnerDrv_op_amp_gain = new javax.swing.JSpinner();
        jLabelDrv_R_shunt = new javax.swing.JLabel();
        jSpinnerDrv_R_shunt = new javax.swing.JSpinner();
        jLabelDrv_R_shunt_sensitivity = new javax.swing.JLabel();
        jLabelDrv_R_offset = new javax.swing.JLabel();
        jSpinnerDrv_R_offset = new javax.swing.JSpinner();
        jLabelDrv_ADC_rise_delay = new javax.swing.JLabel();
        jSpinnerDrv_ADC_rise_delay = new javax.swing.JSpinner();
        jLabelDrv_ADC_sampling_time = new javax.swing.JLabel();
        jSpinnerDrv_ADC_sampling_time = new javax.swing.JSpinner();
        jLabelDrv_bat_voltage_ADC_ratio = new javax.swing.JLabel();
        jSpinnerDrv_bat_voltage_ADC_ratio = new javax.swing.JSpinner();
        jLabelDrv_max_PWM_duty = new javax.swing.JLabel();
        jSpinnerDrv_max_PWM_duty = new javax.swing.JSpinner();
        jLabelDrvOvercurrentThreshold = new javax.swing.JLabel();
        jSpinnerDrv_peak_current = new javax.swing.JSpinner();
        jLabelDrvLowSide = new javax.swing.JLabel();
        jLabelDrvHighSide = new javax.swing.JLabel();
        jComboBoxDrv_out_type_polarity_low = new javax.swing.JComboBox<>();
        jButtonDrvHardRestoreDefaults = new javax.swing.JButton();

        setName("CAN"); // NOI18N
        // Null layout for the tab itself. The three group panels are placed by the setBounds calls
        // below and stacked vertically at y 0, 280 and 1460.
        setLayout(null);

        // Texts, titles and tooltips are looked up by key in this class's resource map, so label
        // wording changes in the resources and not in this method.
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getResourceMap(TabbedPanelCAN.class);
        groupAssignDeviceId.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupAssignDeviceId.border.title"))); // NOI18N
        groupAssignDeviceId.setName("groupAssignDeviceId"); // NOI18N
        groupAssignDeviceId.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jScrollPaneDevices.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPaneDevices.setViewportBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jScrollPaneDevices.setName("jScrollPaneDevices"); // NOI18N

        jPanelDevices.setName("jPanelDevices"); // NOI18N
        // Device rows are stacked top to bottom by a BoxLayout inside a scroll pane with no
        // horizontal scroll bar. updateDeviceIdMap only needs to add rows here.
        jPanelDevices.setLayout(new javax.swing.BoxLayout(jPanelDevices, javax.swing.BoxLayout.Y_AXIS));
        jScrollPaneDevices.setViewportView(jPanelDevices);

        groupAssignDeviceId.add(jScrollPaneDevices, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 50, 680, 180));

        jLabelUID.setText(resourceMap.getString("jLabelUID.text")); // NOI18N
        jLabelUID.setName("jLabelUID"); // NOI18N
        groupAssignDeviceId.add(jLabelUID, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 160, -1));

        jLabelType.setText(resourceMap.getString("jLabelType.text")); // NOI18N
        jLabelType.setName("jLabelType"); // NOI18N
        groupAssignDeviceId.add(jLabelType, new org.netbeans.lib.awtextra.AbsoluteConstraints(190, 30, 90, -1));

        jLabelID.setText(resourceMap.getString("jLabelID.text")); // NOI18N
        jLabelID.setName("jLabelID"); // NOI18N
        groupAssignDeviceId.add(jLabelID, new org.netbeans.lib.awtextra.AbsoluteConstraints(380, 30, 80, -1));

        // The action map binds the buttons to the @Action methods of this class by name. A renamed
        // method must also be renamed in these strings. For actions declared with enabledProperty
        // "connected", the button follows isConnected.
        org.jdesktop.application.ApplicationActionMap actionMap = org.jdesktop.application.Application.getInstance(callalin.CallaLinApp.class).getContext().getActionMap(TabbedPanelCAN.class, this);
        jButtonDeviceIdScan.setAction(actionMap.get("buttonScanDevices")); // NOI18N
        jButtonDeviceIdScan.setText(resourceMap.getString("jButtonDeviceIdScan.text")); // NOI18N
        jButtonDeviceIdScan.setName("jButtonDeviceIdScan"); // NOI18N
        groupAssignDeviceId.add(jButtonDeviceIdScan, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 240, 150, -1));

        jLabelConnected.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelConnected.setText(resourceMap.getString("jLabelConnected.text")); // NOI18N
        jLabelConnected.setName("jLabelConnected"); // NOI18N
        groupAssignDeviceId.add(jLabelConnected, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 30, 80, -1));

        add(groupAssignDeviceId);
        groupAssignDeviceId.setBounds(0, 0, 705, 280);

        groupCANDrvSoftParams.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupCANDrvSoftParams.border.title"))); // NOI18N
        groupCANDrvSoftParams.setName("groupCANDrvSoftParams"); // NOI18N
        groupCANDrvSoftParams.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelSoftDrvId.setText(resourceMap.getString("jLabelSoftDrvId.text")); // NOI18N
        jLabelSoftDrvId.setName("jLabelSoftDrvId"); // NOI18N
        groupCANDrvSoftParams.add(jLabelSoftDrvId, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 120, -1));

        jComboBoxSoftDrvId.setName("jComboBoxSoftDrvId"); // NOI18N
        // Every item event of the soft driver combo goes to jComboBoxSoftDrvIdItemStateChanged,
        // which saves the shown driver's controls and loads the newly chosen driver.
        jComboBoxSoftDrvId.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxSoftDrvIdItemStateChanged(evt);
            }
        });
        groupCANDrvSoftParams.add(jComboBoxSoftDrvId, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 30, 150, -1));

        jLabelDrvMotorResistance.setText(resourceMap.getString("jLabelDrvMotorResistance.text")); // NOI18N
        jLabelDrvMotorResistance.setName("jLabelDrvMotorResistance"); // NOI18N
        groupCANDrvSoftParams.add(jLabelDrvMotorResistance, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 60, 280, -1));

        // Bound to the buttonCalibrateLR action, which asks for confirmation and then starts
        // calibration action 1 for the driver shown in the soft form.
        jButtonCalibrateRL.setAction(actionMap.get("buttonCalibrateLR")); // NOI18N
        jButtonCalibrateRL.setText(resourceMap.getString("jButtonCalibrateRL.text")); // NOI18N
        jButtonCalibrateRL.setName("jButtonCalibrateRL"); // NOI18N
        groupCANDrvSoftParams.add(jButtonCalibrateRL, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 60, 230, 50));
        jButtonCalibrateRL.getAccessibleContext().setAccessibleName(resourceMap.getString("jButtonLdLqCalibrate.AccessibleContext.accessibleName")); // NOI18N

        // Float model with step 0.01, minimum 0 and no upper bound. applyDrvSoftParams stores the
        // value multiplied by 100 and rounded, so 1.23 is saved as 123.
        jSpinnerDrv_R_stator.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), null, Float.valueOf(0.01f)));
        jSpinnerDrv_R_stator.setName("jSpinnerDrv_R_stator"); // NOI18N
        groupCANDrvSoftParams.add(jSpinnerDrv_R_stator, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 60, 70, -1));

        jLabelDrvLd.setText(resourceMap.getString("jLabelDrvLd.text")); // NOI18N
        jLabelDrvLd.setName("jLabelDrvLd"); // NOI18N
        groupCANDrvSoftParams.add(jLabelDrvLd, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 90, -1, -1));

        jSpinnerDrv_L_stator.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), null, Float.valueOf(0.1f)));
        jSpinnerDrv_L_stator.setName("jSpinnerDrv_L_stator"); // NOI18N
        groupCANDrvSoftParams.add(jSpinnerDrv_L_stator, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 90, 70, -1));

        jLabelDrvLdLqRatio.setText(resourceMap.getString("jLabelDrvLdLqRatio.text")); // NOI18N
        jLabelDrvLdLqRatio.setName("jLabelDrvLdLqRatio"); // NOI18N
        groupCANDrvSoftParams.add(jLabelDrvLdLqRatio, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 120, -1, -1));

        // Limited to 1..100, which the log10 encoding in applyDrvSoftParams maps to 0..254. That
        // keeps every value inside the 0..255 clamp applied there.
        jSpinnerDrv_LqLd_ratio.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(1.0f), Float.valueOf(1.0f), Float.valueOf(100.0f), Float.valueOf(0.1f)));
        jSpinnerDrv_LqLd_ratio.setName("jSpinnerDrv_LqLd_ratio"); // NOI18N
        groupCANDrvSoftParams.add(jSpinnerDrv_LqLd_ratio, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 120, 70, -1));

        jLabelDrv_R_calib_temp.setText(resourceMap.getString("jLabelDrv_R_calib_temp.text")); // NOI18N
        jLabelDrv_R_calib_temp.setName("jLabelDrv_R_calib_temp"); // NOI18N
        groupCANDrvSoftParams.add(jLabelDrv_R_calib_temp, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 150, -1, -1));

        // Range -128..127, the span of a signed byte. The value is stored as the plain integer.
        jSpinnerDrv_R_calib_temp.setModel(new javax.swing.SpinnerNumberModel(0, -128, 127, 1));
        jSpinnerDrv_R_calib_temp.setToolTipText(resourceMap.getString("jSpinnerDrv_R_calib_temp.toolTipText")); // NOI18N
        jSpinnerDrv_R_calib_temp.setName("jSpinnerDrv_R_calib_temp"); // NOI18N
        groupCANDrvSoftParams.add(jSpinnerDrv_R_calib_temp, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 150, 70, -1));

        jLabelDrvCurrentLoopBandwidth.setText(resourceMap.getString("jLabelDrvCurrentLoopBandwidth.text")); // NOI18N
        jLabelDrvCurrentLoopBandwidth.setName("jLabelDrvCurrentLoopBandwidth"); // NOI18N
        groupCANDrvSoftParams.add(jLabelDrvCurrentLoopBandwidth, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 180, -1, -1));

        // Integer range 0..15000, copied into current_PI_Wc without scaling. The PI ratio spinner
        // below is limited to 0..255.
        jSpinnerDrv_current_PI_Wc.setModel(new javax.swing.SpinnerNumberModel(0, 0, 15000, 1));
        jSpinnerDrv_current_PI_Wc.setName("jSpinnerDrv_current_PI_Wc"); // NOI18N
        groupCANDrvSoftParams.add(jSpinnerDrv_current_PI_Wc, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 180, 70, -1));

        jLabelDrvCurrentPIRatio.setText(resourceMap.getString("jLabelDrvCurrentPIRatio.text")); // NOI18N
        jLabelDrvCurrentPIRatio.setName("jLabelDrvCurrentPIRatio"); // NOI18N
        groupCANDrvSoftParams.add(jLabelDrvCurrentPIRatio, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 210, -1, -1));

        jSpinnerDrv_current_PI_ratio.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerDrv_current_PI_ratio.setName("jSpinnerDrv_current_PI_ratio"); // NOI18N
        groupCANDrvSoftParams.add(jSpinnerDrv_current_PI_ratio, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 210, 70, -1));

        jLabelDrv_peak_current_soft.setText(resourceMap.getString("jLabelDrv_peak_current_soft.text")); // NOI18N
        jLabelDrv_peak_current_soft.setToolTipText(resourceMap.getString("jLabelDrv_peak_current_soft.toolTipText")); // NOI18N
        jLabelDrv_peak_current_soft.setName("jLabelDrv_peak_current_soft"); // NOI18N
        groupCANDrvSoftParams.add(jLabelDrv_peak_current_soft, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 240, -1, -1));

        jCBDrv_peak_current_enable.setText(resourceMap.getString("jCBDrv_peak_current_enable.text")); // NOI18N
        jCBDrv_peak_current_enable.setName("jCBDrv_peak_current_enable"); // NOI18N
        groupCANDrvSoftParams.add(jCBDrv_peak_current_enable, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 240, -1, -1));

        // 0..655 in steps of 0.1. The value is stored multiplied by 10, so the top value is saved
        // as 6550. The current-limit spinner below uses the same range and scale.
        jSpinnerDrv_peak_current_soft.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(655.0f), Float.valueOf(0.1f)));
        jSpinnerDrv_peak_current_soft.setToolTipText(resourceMap.getString("jLabelDrv_peak_current_soft.toolTipText")); // NOI18N
        jSpinnerDrv_peak_current_soft.setName("jSpinnerDrv_peak_current_soft"); // NOI18N
        groupCANDrvSoftParams.add(jSpinnerDrv_peak_current_soft, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 240, 70, -1));

        JLabelDrv_over_speed_rpm.setText(resourceMap.getString("JLabelDrv_over_speed_rpm.text")); // NOI18N
        JLabelDrv_over_speed_rpm.setToolTipText(resourceMap.getString("JLabelDrv_over_speed_rpm.toolTipText")); // NOI18N
        JLabelDrv_over_speed_rpm.setName("JLabelDrv_over_speed_rpm"); // NOI18N
        groupCANDrvSoftParams.add(JLabelDrv_over_speed_rpm, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 270, -1, -1));

        // 0..65535, the range of an unsigned 16-bit value, stored without scaling. It is paired
        // with jCBDrv_over_speed_rpm, which sets flag bit 0x80.
        jSpinnerDrv_over_speed_rpm.setModel(new javax.swing.SpinnerNumberModel(0, 0, 65535, 1));
        jSpinnerDrv_over_speed_rpm.setToolTipText(resourceMap.getString("JLabelDrv_over_speed_rpm.toolTipText")); // NOI18N
        jSpinnerDrv_over_speed_rpm.setName("jSpinnerDrv_over_speed_rpm"); // NOI18N
        groupCANDrvSoftParams.add(jSpinnerDrv_over_speed_rpm, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 270, 70, -1));

        jCBDrv_over_speed_rpm.setText(resourceMap.getString("jCBDrv_over_speed_rpm.text")); // NOI18N
        jCBDrv_over_speed_rpm.setName("jCBDrv_over_speed_rpm"); // NOI18N
        groupCANDrvSoftParams.add(jCBDrv_over_speed_rpm, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 270, -1, -1));

        jLabelDrvCurrentLimit.setText(resourceMap.getString("jLabelDrvCurrentLimit.text")); // NOI18N
        jLabelDrvCurrentLimit.setToolTipText(resourceMap.getString("jLabelDrvCurrentLimit.toolTipText")); // NOI18N
        jLabelDrvCurrentLimit.setName("jLabelDrvCurrentLimit"); // NOI18N
        groupCANDrvSoftParams.add(jLabelDrvCurrentLimit, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 300, -1, -1));

        jSpinnerDrv_current_limit.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(655.0f), Float.valueOf(0.1f)));
        jSpinnerDrv_current_limit.setToolTipText(resourceMap.getString("jLabelDrvCurrentLimit.toolTipText")); // NOI18N
        jSpinnerDrv_current_limit.setName("jSpinnerDrv_current_limit"); // NOI18N
        groupCANDrvSoftParams.add(jSpinnerDrv_current_limit, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 300, 70, -1));

        jCBDrv_current_limit.setText(resourceMap.getString("jCBDrv_current_limit.text")); // NOI18N
        jCBDrv_current_limit.setName("jCBDrv_current_limit"); // NOI18N
        groupCANDrvSoftParams.add(jCBDrv_current_limit, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 300, -1, -1));

        jLabelDrvPWMFreq.setText(resourceMap.getString("jLabelDrvPWMFreq.text")); // NOI18N
        jLabelDrvPWMFreq.setName("jLabelDrvPWMFreq"); // NOI18N
        groupCANDrvSoftParams.add(jLabelDrvPWMFreq, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 330, -1, -1));

        // PWM frequency limited to 18..64 and stored as the integer shown. The minimum also serves
        // as the initial value.
        jSpinnerDrv_PWM_freq.setModel(new javax.swing.SpinnerNumberModel(18, 18, 64, 1));
        jSpinnerDrv_PWM_freq.setName("jSpinnerDrv_PWM_freq"); // NOI18N
        groupCANDrvSoftParams.add(jSpinnerDrv_PWM_freq, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 330, 70, -1));

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanel1.border.title"))); // NOI18N
        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelDrvNumPoles.setText(resourceMap.getString("jLabelDrvNumPoles.text")); // NOI18N
        jLabelDrvNumPoles.setName("jLabelDrvNumPoles"); // NOI18N
        jPanel1.add(jLabelDrvNumPoles, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, -1, -1));

        // Pole count starts at 1, so zero can't be entered. Max speed and max power below are
        // stored unscaled within their ranges, 0..65535 and 0..255.
        jSpinnerDrv_num_poles.setModel(new javax.swing.SpinnerNumberModel(1, 1, 255, 1));
        jSpinnerDrv_num_poles.setName("jSpinnerDrv_num_poles"); // NOI18N
        jPanel1.add(jSpinnerDrv_num_poles, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 30, 70, -1));

        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N
        jPanel1.add(jLabel8, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 90, -1, -1));

        jSpinnerDrv_max_speed.setModel(new javax.swing.SpinnerNumberModel(0, 0, 65535, 1));
        jSpinnerDrv_max_speed.setName("jSpinnerDrv_max_speed"); // NOI18N
        jPanel1.add(jSpinnerDrv_max_speed, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 90, 70, -1));

        jLabelDrvEncoderType.setText(resourceMap.getString("jLabelDrvEncoderType.text")); // NOI18N
        jLabelDrvEncoderType.setName("jLabelDrvEncoderType"); // NOI18N
        jPanel1.add(jLabelDrvEncoderType, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 120, -1, -1));

        jComboBoxDrv_encoder_type.setName("jComboBoxDrv_encoder_type"); // NOI18N
        // This listener has no updateControlsMode check. Every call rebuilds the configuration
        // combo through onEncoderTypeChanged for the type now selected.
        jComboBoxDrv_encoder_type.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxDrv_encoder_typeItemStateChanged(evt);
            }
        });
        jPanel1.add(jComboBoxDrv_encoder_type, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 120, 200, -1));

        jLabelDrvEncGearRatio.setText(resourceMap.getString("jLabelDrvEncGearRatio.text")); // NOI18N
        jLabelDrvEncGearRatio.setName("jLabelDrvEncGearRatio"); // NOI18N
        jPanel1.add(jLabelDrvEncGearRatio, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 150, -1, -1));

        // No minimum and no maximum. The gear ratio is stored as a float unchanged.
        jSpinnerDrv_encoder_gear_ratio.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), null, null, Float.valueOf(1.0f)));
        jSpinnerDrv_encoder_gear_ratio.setName("jSpinnerDrv_encoder_gear_ratio"); // NOI18N
        jPanel1.add(jSpinnerDrv_encoder_gear_ratio, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 150, 70, -1));

        jLabelDrvEncElFldOffset.setText(resourceMap.getString("jLabelDrvEncElFldOffset.text")); // NOI18N
        jLabelDrvEncElFldOffset.setName("jLabelDrvEncElFldOffset"); // NOI18N
        jPanel1.add(jLabelDrvEncElFldOffset, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 180, -1, -1));

        // Both encoder offsets are limited to ±32767 and stored as plain integers. The calibrate
        // buttons next to them start actions 2 and 3.
        jSpinnerDrv_el_field_offset.setModel(new javax.swing.SpinnerNumberModel(0, -32767, 32767, 1));
        jSpinnerDrv_el_field_offset.setName("jSpinnerDrv_el_field_offset"); // NOI18N
        jPanel1.add(jSpinnerDrv_el_field_offset, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 180, 70, -1));

        jLabelDrvEncZeroOffset.setText(resourceMap.getString("jLabelDrvEncZeroOffset.text")); // NOI18N
        jLabelDrvEncZeroOffset.setName("jLabelDrvEncZeroOffset"); // NOI18N
        jPanel1.add(jLabelDrvEncZeroOffset, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 210, -1, -1));

        jSpinnerDrv_zero_angle_offset.setModel(new javax.swing.SpinnerNumberModel(0, -32767, 32767, 1));
        jSpinnerDrv_zero_angle_offset.setName("jSpinnerDrv_zero_angle_offset"); // NOI18N
        jPanel1.add(jSpinnerDrv_zero_angle_offset, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 210, 70, -1));

        jLabelDrvMaxPower.setText(resourceMap.getString("jLabelDrvMaxPower.text")); // NOI18N
        jLabelDrvMaxPower.setName("jLabelDrvMaxPower"); // NOI18N
        jPanel1.add(jLabelDrvMaxPower, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 60, -1, -1));

        jSpinnerDrv_max_power.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerDrv_max_power.setName("jSpinnerDrv_max_power"); // NOI18N
        jPanel1.add(jSpinnerDrv_max_power, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 60, 70, -1));

        jLabelDrvMagLink.setText(resourceMap.getString("jLabelDrvMagLink.text")); // NOI18N
        jLabelDrvMagLink.setName("jLabelDrvMagLink"); // NOI18N
        jPanel1.add(jLabelDrvMagLink, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 240, -1, -1));

        // 0..655.35 in steps of 0.1. The value is stored multiplied by 100, so the top value is
        // saved as 65535.
        jSpinnerDrv_motor_mag_link.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(655.35f), Float.valueOf(0.1f)));
        jSpinnerDrv_motor_mag_link.setName("jSpinnerDrv_motor_mag_link"); // NOI18N
        jPanel1.add(jSpinnerDrv_motor_mag_link, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 240, 70, -1));

        // No listener on this combo. onEncoderTypeChanged replaces its model, and only
        // applyDrvSoftParams reads its current id.
        jComboBoxDrv_encoder_cfg.setName("jComboBoxDrv_encoder_cfg"); // NOI18N
        jPanel1.add(jComboBoxDrv_encoder_cfg, new org.netbeans.lib.awtextra.AbsoluteConstraints(520, 120, 160, -1));

        jButtonCalibrateElField.setAction(actionMap.get("buttonElFieldCalibrate")); // NOI18N
        jButtonCalibrateElField.setText(resourceMap.getString("jButtonCalibrateElField.text")); // NOI18N
        jButtonCalibrateElField.setToolTipText(resourceMap.getString("jButtonCalibrateElField.toolTipText")); // NOI18N
        jButtonCalibrateElField.setName("jButtonCalibrateElField"); // NOI18N
        jPanel1.add(jButtonCalibrateElField, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 180, 130, -1));

        jButtonCalibrateZeroOffset.setAction(actionMap.get("buttonZeroOffsetCalibrate")); // NOI18N
        jButtonCalibrateZeroOffset.setText(resourceMap.getString("jButtonCalibrateZeroOffset.text")); // NOI18N
        jButtonCalibrateZeroOffset.setToolTipText(resourceMap.getString("jButtonCalibrateZeroOffset.toolTipText")); // NOI18N
        jButtonCalibrateZeroOffset.setName("jButtonCalibrateZeroOffset"); // NOI18N
        jPanel1.add(jButtonCalibrateZeroOffset, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 210, 130, -1));

        jButton_motor_mag_link_calib.setAction(actionMap.get("buttonMagLinkCalibrate")); // NOI18N
        jButton_motor_mag_link_calib.setText(resourceMap.getString("jButton_motor_mag_link_calib.text")); // NOI18N
        jButton_motor_mag_link_calib.setName("jButton_motor_mag_link_calib"); // NOI18N
        jPanel1.add(jButton_motor_mag_link_calib, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 240, 130, -1));

        jLabelDrvTorqueFactor.setText(resourceMap.getString("jLabelDrvTorqueFactor.text")); // NOI18N
        jLabelDrvTorqueFactor.setName("jLabelDrvTorqueFactor"); // NOI18N
        jPanel1.add(jLabelDrvTorqueFactor, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 270, -1, -1));

        // 0..65.535, stored as a float without scaling. The editor set in the constructor shows
        // three decimals.
        jSpinnerDrv_torque_constant.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(65.535f), Float.valueOf(0.01f)));
        jSpinnerDrv_torque_constant.setName("jSpinnerDrv_torque_constant"); // NOI18N
        jPanel1.add(jSpinnerDrv_torque_constant, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 270, 70, -1));

        jLabelDrvMomentumInertia.setText(resourceMap.getString("jLabelDrvMomentumInertia.text")); // NOI18N
        jLabelDrvMomentumInertia.setName("jLabelDrvMomentumInertia"); // NOI18N
        jPanel1.add(jLabelDrvMomentumInertia, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 300, -1, -1));

        jSpinnerDrv_moment_inertia.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(13107.0f), Float.valueOf(1.0f)));
        jSpinnerDrv_moment_inertia.setName("jSpinnerDrv_moment_inertia"); // NOI18N
        jPanel1.add(jSpinnerDrv_moment_inertia, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 300, 70, -1));

        jLabel2.setFont(jLabel2.getFont().deriveFont(jLabel2.getFont().getStyle() | java.awt.Font.BOLD));
        jLabel2.setText(resourceMap.getString("jLabel2.text")); // NOI18N
        jLabel2.setName("jLabel2"); // NOI18N
        jPanel1.add(jLabel2, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 350, -1, -1));

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N
        jPanel1.add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 370, -1, -1));

        // Notch and low-pass frequencies step by 2 within 0..500 because they are stored halved,
        // so 500 is saved as 250. A typed odd value such as 101 is saved as 50 by the integer
        // division and shown again as 100.
        jSpinnerDrv_notch3_freq.setModel(new javax.swing.SpinnerNumberModel(0, 0, 500, 2));
        jSpinnerDrv_notch3_freq.setName("jSpinnerDrv_notch3_freq"); // NOI18N
        jPanel1.add(jSpinnerDrv_notch3_freq, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 450, 70, -1));

        jLabel3.setText(resourceMap.getString("jLabel3.text")); // NOI18N
        jLabel3.setName("jLabel3"); // NOI18N
        jPanel1.add(jLabel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 400, -1, -1));

        jSpinnerDrv_angle_P.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(655.35f), Float.valueOf(0.01f)));
        jSpinnerDrv_angle_P.setName("jSpinnerDrv_angle_P"); // NOI18N
        jPanel1.add(jSpinnerDrv_angle_P, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 400, 70, -1));

        jSpinnerDrv_speed_I.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(655.35f), Float.valueOf(0.01f)));
        jSpinnerDrv_speed_I.setName("jSpinnerDrv_speed_I"); // NOI18N
        jPanel1.add(jSpinnerDrv_speed_I, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 370, 70, -1));

        jSpinnerDrv_speed_LPF_freq.setModel(new javax.swing.SpinnerNumberModel(0, 0, 500, 2));
        jSpinnerDrv_speed_LPF_freq.setName("jSpinnerDrv_speed_LPF_freq"); // NOI18N
        jPanel1.add(jSpinnerDrv_speed_LPF_freq, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 370, 70, -1));

        jSpinnerDrv_angle_I.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(655.35f), Float.valueOf(0.01f)));
        jSpinnerDrv_angle_I.setName("jSpinnerDrv_angle_I"); // NOI18N
        jPanel1.add(jSpinnerDrv_angle_I, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 400, 70, -1));

        jLabel6.setText(resourceMap.getString("jLabel6.text")); // NOI18N
        jLabel6.setName("jLabel6"); // NOI18N
        jPanel1.add(jLabel6, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 450, -1, -1));

        jSpinnerDrv_speed_P.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(655.35f), Float.valueOf(0.01f)));
        jSpinnerDrv_speed_P.setName("jSpinnerDrv_speed_P"); // NOI18N
        jPanel1.add(jSpinnerDrv_speed_P, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 370, 70, -1));

        jSpinnerDrv_notch1_freq.setModel(new javax.swing.SpinnerNumberModel(0, 0, 500, 2));
        jSpinnerDrv_notch1_freq.setName("jSpinnerDrv_notch1_freq"); // NOI18N
        jPanel1.add(jSpinnerDrv_notch1_freq, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 450, 70, -1));

        jSpinnerDrv_notch2_freq.setModel(new javax.swing.SpinnerNumberModel(0, 0, 500, 2));
        jSpinnerDrv_notch2_freq.setName("jSpinnerDrv_notch2_freq"); // NOI18N
        jPanel1.add(jSpinnerDrv_notch2_freq, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 450, 70, -1));

        jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N
        jPanel1.add(jLabel7, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 480, -1, -1));

        // Notch width 1..255 and notch gain -127..127 are stored unscaled through the notch
        // arrays.
        jSpinnerDrv_notch1_width.setModel(new javax.swing.SpinnerNumberModel(1, 1, 255, 1));
        jSpinnerDrv_notch1_width.setName("jSpinnerDrv_notch1_width"); // NOI18N
        jPanel1.add(jSpinnerDrv_notch1_width, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 480, 70, -1));

        jSpinnerDrv_notch2_width.setModel(new javax.swing.SpinnerNumberModel(1, 1, 255, 1));
        jSpinnerDrv_notch2_width.setName("jSpinnerDrv_notch2_width"); // NOI18N
        jPanel1.add(jSpinnerDrv_notch2_width, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 480, 70, -1));

        jSpinnerDrv_notch3_width.setModel(new javax.swing.SpinnerNumberModel(1, 1, 255, 1));
        jSpinnerDrv_notch3_width.setName("jSpinnerDrv_notch3_width"); // NOI18N
        jPanel1.add(jSpinnerDrv_notch3_width, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 480, 70, -1));

        jSpinnerDrv_angle_LPF_freq.setModel(new javax.swing.SpinnerNumberModel(0, 0, 500, 2));
        jSpinnerDrv_angle_LPF_freq.setName("jSpinnerDrv_angle_LPF_freq"); // NOI18N
        jPanel1.add(jSpinnerDrv_angle_LPF_freq, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 400, 70, -1));

        jLabel10.setFont(jLabel10.getFont().deriveFont(jLabel10.getFont().getStyle() | java.awt.Font.BOLD));
        jLabel10.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel10.setText(resourceMap.getString("jLabel10.text")); // NOI18N
        jLabel10.setName("jLabel10"); // NOI18N
        jPanel1.add(jLabel10, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 350, 70, -1));

        jLabel11.setFont(jLabel11.getFont().deriveFont(jLabel11.getFont().getStyle() | java.awt.Font.BOLD));
        jLabel11.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel11.setText(resourceMap.getString("jLabel11.text")); // NOI18N
        jLabel11.setName("jLabel11"); // NOI18N
        jPanel1.add(jLabel11, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 350, 70, -1));

        jLabel12.setFont(jLabel12.getFont().deriveFont(jLabel12.getFont().getStyle() | java.awt.Font.BOLD));
        jLabel12.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel12.setText(resourceMap.getString("jLabel12.text")); // NOI18N
        jLabel12.setName("jLabel12"); // NOI18N
        jPanel1.add(jLabel12, new org.netbeans.lib.awtextra.AbsoluteConstraints(470, 350, 120, -1));

        jLabel9.setText(resourceMap.getString("jLabel9.text")); // NOI18N
        jLabel9.setName("jLabel9"); // NOI18N
        jPanel1.add(jLabel9, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 510, -1, -1));

        jSpinnerDrv_notch1_gain.setModel(new javax.swing.SpinnerNumberModel(0, -127, 127, 1));
        jSpinnerDrv_notch1_gain.setName("jSpinnerDrv_notch1_gain"); // NOI18N
        jPanel1.add(jSpinnerDrv_notch1_gain, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 510, 70, -1));

        jSpinnerDrv_notch2_gain.setModel(new javax.swing.SpinnerNumberModel(0, -127, 127, 1));
        jSpinnerDrv_notch2_gain.setName("jSpinnerDrv_notch2_gain"); // NOI18N
        jPanel1.add(jSpinnerDrv_notch2_gain, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 510, 70, -1));

        jSpinnerDrv_notch3_gain.setModel(new javax.swing.SpinnerNumberModel(0, -127, 127, 1));
        jSpinnerDrv_notch3_gain.setName("jSpinnerDrv_notch3_gain"); // NOI18N
        jPanel1.add(jSpinnerDrv_notch3_gain, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 510, 70, -1));

        jLabel4.setFont(jLabel4.getFont().deriveFont(jLabel4.getFont().getStyle() | java.awt.Font.BOLD));
        jLabel4.setText(resourceMap.getString("jLabel4.text")); // NOI18N
        jLabel4.setName("jLabel4"); // NOI18N
        jPanel1.add(jLabel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 430, -1, -1));

        jLabel5.setFont(jLabel5.getFont().deriveFont(jLabel5.getFont().getStyle() | java.awt.Font.BOLD));
        jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel5.setText(resourceMap.getString("jLabel5.text")); // NOI18N
        jLabel5.setName("jLabel5"); // NOI18N
        jPanel1.add(jLabel5, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 430, 70, -1));

        jLabel13.setFont(jLabel13.getFont().deriveFont(jLabel13.getFont().getStyle() | java.awt.Font.BOLD));
        jLabel13.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel13.setText(resourceMap.getString("jLabel13.text")); // NOI18N
        jLabel13.setName("jLabel13"); // NOI18N
        jPanel1.add(jLabel13, new org.netbeans.lib.awtextra.AbsoluteConstraints(490, 430, 70, -1));

        jLabel14.setFont(jLabel14.getFont().deriveFont(jLabel14.getFont().getStyle() | java.awt.Font.BOLD));
        jLabel14.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel14.setText(resourceMap.getString("jLabel14.text")); // NOI18N
        jLabel14.setName("jLabel14"); // NOI18N
        jPanel1.add(jLabel14, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 400, 70, -1));

        jLabel15.setFont(jLabel15.getFont().deriveFont(jLabel15.getFont().getStyle() | java.awt.Font.BOLD));
        jLabel15.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel15.setText(resourceMap.getString("jLabel15.text")); // NOI18N
        jLabel15.setName("jLabel15"); // NOI18N
        jPanel1.add(jLabel15, new org.netbeans.lib.awtextra.AbsoluteConstraints(400, 430, 70, -1));

        // The motor and regulator panel sits below the temperature panel inside the soft group and
        // takes 550 of the group's 1180 pixels.
        groupCANDrvSoftParams.add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 630, 690, 550));

        jPanelDrvTemperature.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("jPanelDrvTemperature.border.title"))); // NOI18N
        jPanelDrvTemperature.setName("jPanelDrvTemperature"); // NOI18N
        jPanelDrvTemperature.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jCBDrv_R_temp_comp.setText(resourceMap.getString("jCBDrv_R_temp_comp.text")); // NOI18N
        jCBDrv_R_temp_comp.setToolTipText(resourceMap.getString("jCBDrv_R_temp_comp.toolTipText")); // NOI18N
        jCBDrv_R_temp_comp.setName("jCBDrv_R_temp_comp"); // NOI18N
        jPanelDrvTemperature.add(jCBDrv_R_temp_comp, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 20, -1, -1));

        jCBDrv_use_virt_temp_R_comp.setText(resourceMap.getString("jCBDrv_use_virt_temp_R_comp.text")); // NOI18N
        jCBDrv_use_virt_temp_R_comp.setToolTipText(resourceMap.getString("jCBDrv_use_virt_temp_R_comp.toolTipText")); // NOI18N
        jCBDrv_use_virt_temp_R_comp.setName("jCBDrv_use_virt_temp_R_comp"); // NOI18N
        jPanelDrvTemperature.add(jCBDrv_use_virt_temp_R_comp, new org.netbeans.lib.awtextra.AbsoluteConstraints(40, 40, -1, -1));

        jLabelDrvHeatingFactor.setText(resourceMap.getString("jLabelDrvHeatingFactor.text")); // NOI18N
        jLabelDrvHeatingFactor.setName("jLabelDrvHeatingFactor"); // NOI18N
        jPanelDrvTemperature.add(jLabelDrvHeatingFactor, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 70, -1, -1));

        jSpinnerDrvHeatingFactor.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerDrvHeatingFactor.setToolTipText(resourceMap.getString("jSpinnerDrvHeatingFactor.toolTipText")); // NOI18N
        jSpinnerDrvHeatingFactor.setName("jSpinnerDrvHeatingFactor"); // NOI18N
        jPanelDrvTemperature.add(jSpinnerDrvHeatingFactor, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 70, 70, -1));

        jLabelDrvCoolingFactor.setText(resourceMap.getString("jLabelDrvCoolingFactor.text")); // NOI18N
        jLabelDrvCoolingFactor.setName("jLabelDrvCoolingFactor"); // NOI18N
        jPanelDrvTemperature.add(jLabelDrvCoolingFactor, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 100, -1, -1));

        jSpinnerDrvCoolingFactor.setModel(new javax.swing.SpinnerNumberModel(0, 0, 255, 1));
        jSpinnerDrvCoolingFactor.setToolTipText(resourceMap.getString("jSpinnerDrvHeatingFactor.toolTipText")); // NOI18N
        jSpinnerDrvCoolingFactor.setName("jSpinnerDrvCoolingFactor"); // NOI18N
        jPanelDrvTemperature.add(jSpinnerDrvCoolingFactor, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 100, 70, -1));

        jLabelDrvOvertempInt.setText(resourceMap.getString("jLabelDrvOvertempInt.text")); // NOI18N
        jLabelDrvOvertempInt.setToolTipText(resourceMap.getString("jLabelDrvOvertempInt.toolTipText")); // NOI18N
        jLabelDrvOvertempInt.setName("jLabelDrvOvertempInt"); // NOI18N
        jPanelDrvTemperature.add(jLabelDrvOvertempInt, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 130, -1, -1));

        // Both overheat thresholds are limited to 0..124 and stored unscaled.
        jSpinnerDrv_over_heat_temp_mcu.setModel(new javax.swing.SpinnerNumberModel(0, 0, 124, 1));
        jSpinnerDrv_over_heat_temp_mcu.setToolTipText(resourceMap.getString("jLabelDrvOvertempInt.toolTipText")); // NOI18N
        jSpinnerDrv_over_heat_temp_mcu.setName("jSpinnerDrv_over_heat_temp_mcu"); // NOI18N
        jPanelDrvTemperature.add(jSpinnerDrv_over_heat_temp_mcu, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 130, 70, -1));

        jLabelDrvOvertempExt.setText(resourceMap.getString("jLabelDrvOvertempExt.text")); // NOI18N
        jLabelDrvOvertempExt.setToolTipText(resourceMap.getString("jLabelDrvOvertempExt.toolTipText")); // NOI18N
        jLabelDrvOvertempExt.setName("jLabelDrvOvertempExt"); // NOI18N
        jPanelDrvTemperature.add(jLabelDrvOvertempExt, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 160, -1, -1));

        jSpinnerDrv_over_heat_temp_ext.setModel(new javax.swing.SpinnerNumberModel(0, 0, 124, 1));
        jSpinnerDrv_over_heat_temp_ext.setToolTipText(resourceMap.getString("jLabelDrvOvertempExt.toolTipText")); // NOI18N
        jSpinnerDrv_over_heat_temp_ext.setName("jSpinnerDrv_over_heat_temp_ext"); // NOI18N
        jPanelDrvTemperature.add(jSpinnerDrv_over_heat_temp_ext, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 160, 70, -1));

        jLabelHeatModelStrategy.setText(resourceMap.getString("jLabelHeatModelStrategy.text")); // NOI18N
        jLabelHeatModelStrategy.setName("jLabelHeatModelStrategy"); // NOI18N
        jPanelDrvTemperature.add(jLabelHeatModelStrategy, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 190, -1, -1));

        // The three overheat radio buttons share one group, so one is selected at a time. "No" is
        // selected initially, which matches flags with neither 0x08 nor 0x10 set.
        buttonGroupOverHeatAction.add(jRBDrvOverheatActionNo);
        jRBDrvOverheatActionNo.setSelected(true);
        jRBDrvOverheatActionNo.setText(resourceMap.getString("jRBDrvOverheatActionNo.text")); // NOI18N
        jRBDrvOverheatActionNo.setName("jRBDrvOverheatActionNo"); // NOI18N
        jPanelDrvTemperature.add(jRBDrvOverheatActionNo, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 190, -1, -1));

        buttonGroupOverHeatAction.add(jRBDrvOverheatActionLimitPower);
        jRBDrvOverheatActionLimitPower.setText(resourceMap.getString("jRBDrvOverheatActionLimitPower.text")); // NOI18N
        jRBDrvOverheatActionLimitPower.setName("jRBDrvOverheatActionLimitPower"); // NOI18N
        jPanelDrvTemperature.add(jRBDrvOverheatActionLimitPower, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 210, -1, -1));

        buttonGroupOverHeatAction.add(jRBDrvOverheatActionStopMotors);
        jRBDrvOverheatActionStopMotors.setText(resourceMap.getString("jRBDrvOverheatActionStopMotors.text")); // NOI18N
        jRBDrvOverheatActionStopMotors.setName("jRBDrvOverheatActionStopMotors"); // NOI18N
        jPanelDrvTemperature.add(jRBDrvOverheatActionStopMotors, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 230, -1, -1));

        groupCANDrvSoftParams.add(jPanelDrvTemperature, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 360, 690, 270));

        add(groupCANDrvSoftParams);
        // The soft group starts at y 280, right under the device group, and is 1180 pixels tall,
        // so the hardware group begins at 1460.
        groupCANDrvSoftParams.setBounds(0, 280, 705, 1180);

        groupCANDrvHardParams.setBorder(javax.swing.BorderFactory.createTitledBorder(resourceMap.getString("groupCANDrvHardParams.border.title"))); // NOI18N
        groupCANDrvHardParams.setName("groupCANDrvHardParams"); // NOI18N
        groupCANDrvHardParams.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        jLabelHardDrvId.setText(resourceMap.getString("jLabelHardDrvId.text")); // NOI18N
        jLabelHardDrvId.setName("jLabelHardDrvId"); // NOI18N
        groupCANDrvHardParams.add(jLabelHardDrvId, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 30, 120, -1));

        jComboBoxHardDrvId.setName("jComboBoxHardDrvId"); // NOI18N
        // This listener handles driver changes in the hardware section. The handler filters events
        // itself and may put back the previous selection.
        jComboBoxHardDrvId.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxHardDrvIdItemStateChanged(evt);
            }
        });
        groupCANDrvHardParams.add(jComboBoxHardDrvId, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 30, 150, -1));

        jButtonDrvHardRead.setAction(actionMap.get("buttonDrvHardRead")); // NOI18N
        jButtonDrvHardRead.setText(resourceMap.getString("jButtonDrvHardRead.text")); // NOI18N
        jButtonDrvHardRead.setName("jButtonDrvHardRead"); // NOI18N
        groupCANDrvHardParams.add(jButtonDrvHardRead, new org.netbeans.lib.awtextra.AbsoluteConstraints(320, 30, 180, -1));

        jButtonDrvHardWrite.setAction(actionMap.get("buttonDrvHardWrite")); // NOI18N
        jButtonDrvHardWrite.setText(resourceMap.getString("jButtonDrvHardWrite.text")); // NOI18N
        jButtonDrvHardWrite.setName("jButtonDrvHardWrite"); // NOI18N
        groupCANDrvHardParams.add(jButtonDrvHardWrite, new org.netbeans.lib.awtextra.AbsoluteConstraints(520, 30, 160, -1));

        jLabelWarning.setText(resourceMap.getString("jLabelWarning.text")); // NOI18N
        jLabelWarning.setName("jLabelWarning"); // NOI18N
        groupCANDrvHardParams.add(jLabelWarning, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 70, 490, 90));

        jLabelDrv_out_type.setText(resourceMap.getString("jLabelDrv_out_type.text")); // NOI18N
        jLabelDrv_out_type.setName("jLabelDrv_out_type"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrv_out_type, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 170, -1, -1));

        // Entry indexes 0 and 1 are stored by applyDrvHardParams in bits 0..2 of out_type.
        jComboBoxDrv_out_type.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "6-channel complimentary PWM (high side + low side with dead-time)", "3 channels PWM + 3 enable" }));
        jComboBoxDrv_out_type.setName("jComboBoxDrv_out_type"); // NOI18N
        groupCANDrvHardParams.add(jComboBoxDrv_out_type, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 170, 370, -1));

        jLabelDrv_out_type_polarity.setText(resourceMap.getString("jLabelDrv_out_type_polarity.text")); // NOI18N
        jLabelDrv_out_type_polarity.setName("jLabelDrv_out_type_polarity"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrv_out_type_polarity, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 200, -1, -1));

        // In both polarity combos, index 0 is Low and index 1 is High. Only index 1 sets the
        // polarity bit, 8 for the low side and 16 for the high side.
        jComboBoxDrv_out_type_polarity_high.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Low", "High" }));
        jComboBoxDrv_out_type_polarity_high.setName("jComboBoxDrv_out_type_polarity_high"); // NOI18N
        groupCANDrvHardParams.add(jComboBoxDrv_out_type_polarity_high, new org.netbeans.lib.awtextra.AbsoluteConstraints(590, 200, 90, -1));

        jLabelDrv_dead_time.setText(resourceMap.getString("jLabelDrv_dead_time.text")); // NOI18N
        jLabelDrv_dead_time.setName("jLabelDrv_dead_time"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrv_dead_time, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 230, -1, -1));

        // Dead time 1..5000 and ADC rise delay 0..5000 are stored as plain integers.
        jSpinnerDrv_dead_time.setModel(new javax.swing.SpinnerNumberModel(1, 1, 5000, 1));
        jSpinnerDrv_dead_time.setName("jSpinnerDrv_dead_time"); // NOI18N
        groupCANDrvHardParams.add(jSpinnerDrv_dead_time, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 230, 70, -1));

        jLabelDrv_op_amp_type.setText(resourceMap.getString("jLabelDrv_op_amp_type.text")); // NOI18N
        jLabelDrv_op_amp_type.setName("jLabelDrv_op_amp_type"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrv_op_amp_type, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 260, -1, -1));

        // The op-amp type is stored as the selected index, 0 to 2 in this entry order.
        jComboBoxDrv_op_amp_type.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Internal", "External", "None (gain = 1.0)" }));
        jComboBoxDrv_op_amp_type.setName("jComboBoxDrv_op_amp_type"); // NOI18N
        groupCANDrvHardParams.add(jComboBoxDrv_op_amp_type, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 260, 200, -1));

        jLabelDrv_op_amp_gain.setText(resourceMap.getString("jLabelDrv_op_amp_gain.text")); // NOI18N
        jLabelDrv_op_amp_gain.setName("jLabelDrv_op_amp_gain"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrv_op_amp_gain, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 290, -1, -1));

        // Op-amp gain, shunt resistance and offset share a float model with step 0.01 and no
        // maximum. All three are stored multiplied by 100, so 0.05 is saved as 5.
        jSpinnerDrv_op_amp_gain.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), null, Float.valueOf(0.01f)));
        jSpinnerDrv_op_amp_gain.setName("jSpinnerDrv_op_amp_gain"); // NOI18N
        groupCANDrvHardParams.add(jSpinnerDrv_op_amp_gain, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 290, 70, -1));

        jLabelDrv_R_shunt.setText(resourceMap.getString("jLabelDrv_R_shunt.text")); // NOI18N
        jLabelDrv_R_shunt.setName("jLabelDrv_R_shunt"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrv_R_shunt, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 320, -1, -1));

        jSpinnerDrv_R_shunt.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), null, Float.valueOf(0.01f)));
        jSpinnerDrv_R_shunt.setName("jSpinnerDrv_R_shunt"); // NOI18N
        groupCANDrvHardParams.add(jSpinnerDrv_R_shunt, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 330, 70, -1));

        jLabelDrv_R_shunt_sensitivity.setText(resourceMap.getString("jLabelDrv_R_shunt_sensitivity.text")); // NOI18N
        jLabelDrv_R_shunt_sensitivity.setName("jLabelDrv_R_shunt_sensitivity"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrv_R_shunt_sensitivity, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 340, -1, -1));

        jLabelDrv_R_offset.setText(resourceMap.getString("jLabelDrv_R_offset.text")); // NOI18N
        jLabelDrv_R_offset.setName("jLabelDrv_R_offset"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrv_R_offset, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 370, -1, -1));

        jSpinnerDrv_R_offset.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), null, Float.valueOf(0.01f)));
        jSpinnerDrv_R_offset.setName("jSpinnerDrv_R_offset"); // NOI18N
        groupCANDrvHardParams.add(jSpinnerDrv_R_offset, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 370, 70, -1));

        jLabelDrv_ADC_rise_delay.setText(resourceMap.getString("jLabelDrv_ADC_rise_delay.text")); // NOI18N
        jLabelDrv_ADC_rise_delay.setName("jLabelDrv_ADC_rise_delay"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrv_ADC_rise_delay, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 400, -1, -1));

        jSpinnerDrv_ADC_rise_delay.setModel(new javax.swing.SpinnerNumberModel(0, 0, 5000, 1));
        jSpinnerDrv_ADC_rise_delay.setName("jSpinnerDrv_ADC_rise_delay"); // NOI18N
        groupCANDrvHardParams.add(jSpinnerDrv_ADC_rise_delay, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 400, 70, -1));

        jLabelDrv_ADC_sampling_time.setText(resourceMap.getString("jLabelDrv_ADC_sampling_time.text")); // NOI18N
        jLabelDrv_ADC_sampling_time.setName("jLabelDrv_ADC_sampling_time"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrv_ADC_sampling_time, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 430, -1, -1));

        // ADC sampling time is limited to 0..7 and stored as the integer shown.
        jSpinnerDrv_ADC_sampling_time.setModel(new javax.swing.SpinnerNumberModel(0, 0, 7, 1));
        jSpinnerDrv_ADC_sampling_time.setName("jSpinnerDrv_ADC_sampling_time"); // NOI18N
        groupCANDrvHardParams.add(jSpinnerDrv_ADC_sampling_time, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 430, 70, -1));

        jLabelDrv_bat_voltage_ADC_ratio.setText(resourceMap.getString("jLabelDrv_bat_voltage_ADC_ratio.text")); // NOI18N
        jLabelDrv_bat_voltage_ADC_ratio.setName("jLabelDrv_bat_voltage_ADC_ratio"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrv_bat_voltage_ADC_ratio, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 460, -1, -1));

        // Double model 0..1. The value is stored scaled to 0..65535, so one spinner step of about
        // 0.01 equals about 655 stored units.
        jSpinnerDrv_bat_voltage_ADC_ratio.setModel(new javax.swing.SpinnerNumberModel(0.0d, 0.0d, 1.0d, 0.009999999776482582d));
        jSpinnerDrv_bat_voltage_ADC_ratio.setName("jSpinnerDrv_bat_voltage_ADC_ratio"); // NOI18N
        groupCANDrvHardParams.add(jSpinnerDrv_bat_voltage_ADC_ratio, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 460, 70, -1));

        jLabelDrv_max_PWM_duty.setText(resourceMap.getString("jLabelDrv_max_PWM_duty.text")); // NOI18N
        jLabelDrv_max_PWM_duty.setName("jLabelDrv_max_PWM_duty"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrv_max_PWM_duty, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 490, -1, -1));

        // Duty 74.5..100 in tenths. It is stored as tenths above 74.5, giving 0..255.
        jSpinnerDrv_max_PWM_duty.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(74.5f), Float.valueOf(74.5f), Float.valueOf(100.0f), Float.valueOf(0.1f)));
        jSpinnerDrv_max_PWM_duty.setName("jSpinnerDrv_max_PWM_duty"); // NOI18N
        groupCANDrvHardParams.add(jSpinnerDrv_max_PWM_duty, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 490, 70, -1));

        jLabelDrvOvercurrentThreshold.setText(resourceMap.getString("jLabelDrvOvercurrentThreshold.text")); // NOI18N
        jLabelDrvOvercurrentThreshold.setName("jLabelDrvOvercurrentThreshold"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrvOvercurrentThreshold, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 520, -1, -1));

        jSpinnerDrv_peak_current.setModel(new javax.swing.SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(655.0f), Float.valueOf(0.1f)));
        jSpinnerDrv_peak_current.setName("jSpinnerDrv_peak_current"); // NOI18N
        groupCANDrvHardParams.add(jSpinnerDrv_peak_current, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 520, 70, -1));

        jLabelDrvLowSide.setText(resourceMap.getString("jLabelDrvLowSide.text")); // NOI18N
        jLabelDrvLowSide.setName("jLabelDrvLowSide"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrvLowSide, new org.netbeans.lib.awtextra.AbsoluteConstraints(310, 200, -1, -1));

        jLabelDrvHighSide.setText(resourceMap.getString("jLabelDrvHighSide.text")); // NOI18N
        jLabelDrvHighSide.setName("jLabelDrvHighSide"); // NOI18N
        groupCANDrvHardParams.add(jLabelDrvHighSide, new org.netbeans.lib.awtextra.AbsoluteConstraints(510, 200, -1, -1));

        jComboBoxDrv_out_type_polarity_low.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Low", "High" }));
        jComboBoxDrv_out_type_polarity_low.setName("jComboBoxDrv_out_type_polarity_low"); // NOI18N
        groupCANDrvHardParams.add(jComboBoxDrv_out_type_polarity_low, new org.netbeans.lib.awtextra.AbsoluteConstraints(390, 200, 90, -1));

        // Bound to buttonDrvHardResetDefaults, which loads a hardware set into the form after two
        // confirmations.
        jButtonDrvHardRestoreDefaults.setAction(actionMap.get("buttonDrvHardResetDefaults")); // NOI18N
        jButtonDrvHardRestoreDefaults.setText(resourceMap.getString("jButtonDrvHardRestoreDefaults.text")); // NOI18N
        jButtonDrvHardRestoreDefaults.setName("jButtonDrvHardRestoreDefaults"); // NOI18N
        groupCANDrvHardParams.add(jButtonDrvHardRestoreDefaults, new org.netbeans.lib.awtextra.AbsoluteConstraints(520, 110, 160, -1));

        add(groupCANDrvHardParams);
        // The hardware group sits at y 1460 and is 560 pixels tall. The constructor saves that
        // height as drvHardHeight before it may collapse the group.
        groupCANDrvHardParams.setBounds(10, 1460, 705, 560);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Saves the controls into the entry of the previously shown driver before moving the index,
     * then fills the controls from the newly chosen entry. Swapping the first two steps would save
     * one driver's edits into another driver's entry. No state filter is applied, so both item
     * events of a switch arrive here; the second one saves and reloads the same entry.
     */
    private void jComboBoxSoftDrvIdItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jComboBoxSoftDrvIdItemStateChanged
        if (!updateControlsMode) {
          applyDrvSoftParams();                          
          drv_soft_cur_idx = jComboBoxSoftDrvId.getSelectedIndex();
          updateDrvSoftParams();        
        }
    }//GEN-LAST:event_jComboBoxSoftDrvIdItemStateChanged

    /**
     * Tells whether the loaded hardware set may be replaced. The answer is true when none is
     * loaded, or when the controls, applied to a fresh CanDrvHardParams, equal the loaded set by
     * CanDrvHardParams.equals. Otherwise the main view asks the user to confirm discarding the
     * changes.
     */
    private boolean confirmHardDrvNoChangesOrDiscard() {
      if (CAN_Drv_hard_params_tmp == null) return true;
      CanDrvHardParams new_params = new CanDrvHardParams();
      applyDrvHardParams(new_params);   
      return new_params.equals(CAN_Drv_hard_params_tmp) || mainView.confirmDiscardChanges();
    }  
    
    /**
     * Acts only on SELECTED events that change the index. The DESELECTED half of a switch and
     * re-selecting the same driver do nothing.
     */
    private void jComboBoxHardDrvIdItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jComboBoxHardDrvIdItemStateChanged
        if (!updateControlsMode && evt.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
          int cur_idx = jComboBoxHardDrvId.getSelectedIndex();
          if (cur_idx != drv_hard_cur_idx) {      
            // Leaving a loaded set asks first. If the user refuses, the old selection is put back;
            // the listener call that this causes finds the indexes equal and stops.
            if (CAN_Drv_hard_params_tmp != null) {
              if (!confirmHardDrvNoChangesOrDiscard()) {
                jComboBoxHardDrvId.setSelectedIndex(drv_hard_cur_idx);
                return;  
              }
            }
            drv_hard_cur_idx = cur_idx;
            // The loaded set belongs to the previous driver, so it is dropped. The update then
            // disables writing and collapses the group until a read is done for the new driver.
            CAN_Drv_hard_params_tmp = null;
            updateDrvHardParams();        
          }
        }
       
    }//GEN-LAST:event_jComboBoxHardDrvIdItemStateChanged

    private void jComboBoxDrv_encoder_typeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jComboBoxDrv_encoder_typeItemStateChanged
      onEncoderTypeChanged(); 
    }//GEN-LAST:event_jComboBoxDrv_encoder_typeItemStateChanged
 
    public boolean isConnected() {
      return mainView.isConnected();
    }

    public void setConnected(boolean b) {
      mainView.setConnected(b);
    }

    
    /**
     * Rebuilds the device rows from the UID-to-id map in params, one CANModuleIdPanel per entry in
     * the map's iteration order. A null map leaves the list empty. revalidate and repaint are
     * needed because components were removed and added after the panel was laid out.
     */
    public void updateDeviceIdMap(BoardParams params) {
        this.jPanelDevices.removeAll();
        if (params.CAN_device_id_map != null) {
          for (Map.Entry<String, Integer> entry : params.CAN_device_id_map.entrySet()) {
              CANModuleIdPanel row = new CANModuleIdPanel(entry.getKey(), entry.getValue().intValue(), deviceScanList);
              jPanelDevices.add(row);
          }    
        }
        this.jPanelDevices.revalidate();
        this.jPanelDevices.repaint();

    }
    
    /**
     * Copies the soft form into the working entry of drv_soft_cur_idx, converting shown units to
     * stored integers. It does nothing when no entry exists for that index. Edits live only in the
     * controls until this runs, so callers run it before switching drivers or before handing the
     * array back.
     */
    private void applyDrvSoftParams() {
      CanDrvSoftParams p = getSelectedCanDrvSoftParams();
      if (p == null) return;
      
      // Scaled by 100 and rounded: 1.234 is saved as 123, and updateDrvSoftParams later shows it
      // as 1.23.
      p.R_stator = Math.round(((Number)jSpinnerDrv_R_stator.getValue()).floatValue() * 100.0f);
      p.Ld_stator = ((Number)jSpinnerDrv_L_stator.getValue()).floatValue();
      // Lq/Ld ratio is stored on a log10 scale: 127 per decade, clamped to 0..255
      p.LqLd_ratio = Math.max(Math.min(Math.round((float) Math.log10(((Number)jSpinnerDrv_LqLd_ratio.getValue()).floatValue()) * 127.0f), 255), 0);
      p.current_PI_ratio = ((Number)jSpinnerDrv_current_PI_ratio.getValue()).intValue();
      p.current_PI_Wc = ((Number)jSpinnerDrv_current_PI_Wc.getValue()).intValue();
      // Tenths: 12.34 is saved as 123. The clipping current limit below uses the same factor.
      p.peak_current_soft = Math.round(((Number)jSpinnerDrv_peak_current_soft.getValue()).floatValue() * 10.0f);
      p.over_heat_temp_mcu = ((Number)jSpinnerDrv_over_heat_temp_mcu.getValue()).intValue();
      p.over_heat_temp_ext = ((Number)jSpinnerDrv_over_heat_temp_ext.getValue()).intValue();
      p.PWM_freq = ((Number)jSpinnerDrv_PWM_freq.getValue()).intValue();
      // Encoder type and configuration are saved as the SpravComboBoxModel current id, not as a
      // combo index, so the order of list entries doesn't matter.
      p.encoder_type = ((SpravComboBoxModel)jComboBoxDrv_encoder_type.getModel()).getCurrentId();
      p.encoder_cfg = ((SpravComboBoxModel)jComboBoxDrv_encoder_cfg.getModel()).getCurrentId();
      p.encoder_gear_ratio = ((Number)jSpinnerDrv_encoder_gear_ratio.getValue()).floatValue();
      p.el_field_offset = ((Number)jSpinnerDrv_el_field_offset.getValue()).intValue(); 
      p.zero_angle_offset = ((Number)jSpinnerDrv_zero_angle_offset.getValue()).intValue(); 
      p.max_power = ((Number)jSpinnerDrv_max_power.getValue()).intValue();
      p.max_speed = ((Number)jSpinnerDrv_max_speed.getValue()).intValue();
      // Scaled by 100 like the resistance, so 0.5 is saved as 50.
      p.motor_mag_link = Math.round(((Number)jSpinnerDrv_motor_mag_link.getValue()).floatValue() * 100.0f);
      p.num_poles = ((Number)jSpinnerDrv_num_poles.getValue()).intValue();
      p.speed_P = Math.round(((Number)jSpinnerDrv_speed_P.getValue()).floatValue() * 100.0f);
      p.speed_I = Math.round(((Number)jSpinnerDrv_speed_I.getValue()).floatValue() * 100.0f);
      p.angle_P = Math.round(((Number)jSpinnerDrv_angle_P.getValue()).floatValue() * 100.0f);
      p.angle_I = Math.round(((Number)jSpinnerDrv_angle_I.getValue()).floatValue() * 100.0f);
      // Halved by integer division, so 100 is saved as 50. updateDrvSoftParams doubles the value
      // again.
      p.speed_LPF_freq = ((Number)jSpinnerDrv_speed_LPF_freq.getValue()).intValue() / 2;
      p.angle_LPF_freq = ((Number)jSpinnerDrv_angle_LPF_freq.getValue()).intValue() / 2;
      
      // Loops over notch 1..3 through the arrays built in the constructor. The frequency is halved
      // like the low-pass filters, while width and gain are stored as shown.
      for(int i=0;i<3;i++) {
        p.notch_freq[i] = ((Number)spinnerDrv_notch_freq[i].getValue()).intValue() / 2;
        p.notch_width[i] = ((Number)spinnerDrv_notch_width[i].getValue()).intValue();
        p.notch_gain[i] = ((Number)spinnerDrv_notch_gain[i].getValue()).intValue();
      }
      p.heat_model_heating_factor = ((Number)jSpinnerDrvHeatingFactor.getValue()).intValue();
      p.heat_model_cooling_factor = ((Number)jSpinnerDrvCoolingFactor.getValue()).intValue();
      // Torque constant and moment of inertia are stored as floats, without the integer scaling
      // used for the other values.
      p.torque_constant = ((Number)jSpinnerDrv_torque_constant.getValue()).floatValue();
      p.moment_inertia = ((Number)jSpinnerDrv_moment_inertia.getValue()).floatValue();
      p.over_speed_rpm_lvl = ((Number)jSpinnerDrv_over_speed_rpm.getValue()).intValue();
      p.clipping_current_limit = Math.round(((Number)jSpinnerDrv_current_limit.getValue()).floatValue() * 10.0f);
      p.R_calib_temp = ((Number)jSpinnerDrv_R_calib_temp.getValue()).intValue();
      
      // Each checkbox state is passed to BoardParams.updateBit with its mask: 0x40
      // jCBDrv_peak_current_enable, 0x80 jCBDrv_over_speed_rpm, 0x20 jCBDrv_current_limit, 0x02
      // jCBDrv_R_temp_comp and 0x01 jCBDrv_use_virt_temp_R_comp.
      p.flags = BoardParams.updateBit(p.flags, 64, jCBDrv_peak_current_enable.isSelected());
      p.flags = BoardParams.updateBit(p.flags, 128, jCBDrv_over_speed_rpm.isSelected());
      p.flags = BoardParams.updateBit(p.flags, 32, jCBDrv_current_limit.isSelected());
      p.flags = BoardParams.updateBit(p.flags, 2, jCBDrv_R_temp_comp.isSelected());
      p.flags = BoardParams.updateBit(p.flags, 1, jCBDrv_use_virt_temp_R_comp.isSelected());
      
      // overheat action bits: 0x10 = stop motors, 0x08 = limit power
      p.flags &= ~0x18;
      if (jRBDrvOverheatActionStopMotors.isSelected()) p.flags |= 0x10;
      else if (jRBDrvOverheatActionLimitPower.isSelected()) p.flags |= 8;
      
    }
    
    /**
     * Returns the working entry for the soft index, or null when nothing is loaded or the index
     * lies past the array, for example index 6 with a five-entry array. Callers treat null as
     * nothing to show or to save.
     */
    private CanDrvSoftParams getSelectedCanDrvSoftParams() {
      if (CAN_Drv_soft_params_tmp == null || drv_soft_cur_idx < 0 || drv_soft_cur_idx >= CAN_Drv_soft_params_tmp.length) 
        return null;
      return CAN_Drv_soft_params_tmp[drv_soft_cur_idx];
    }
    
    /**
     * Fills the soft form from the working entry, the reverse of applyDrvSoftParams. Scaled
     * integers are divided back, so 123 shows as 1.23 for resistance and as 12.3 for peak current.
     * Halved frequencies are doubled, so 50 shows as 100.
     */
    private void updateDrvSoftParams() {
      CanDrvSoftParams p = getSelectedCanDrvSoftParams();
      if (p == null) return;      
      updateControlsMode = true;
      
      jSpinnerDrv_R_stator.setValue(p.R_stator / 100.0f);
      jSpinnerDrv_L_stator.setValue(p.Ld_stator);
      jSpinnerDrv_LqLd_ratio.setValue((float) Math.pow(10.0, p.LqLd_ratio / 127.0));
      jSpinnerDrv_current_PI_ratio.setValue(p.current_PI_ratio);
      jSpinnerDrv_current_PI_Wc.setValue(p.current_PI_Wc);
      jSpinnerDrv_peak_current_soft.setValue(p.peak_current_soft / 10.0f);
      jSpinnerDrv_over_heat_temp_mcu.setValue(p.over_heat_temp_mcu);
      jSpinnerDrv_over_heat_temp_ext.setValue(p.over_heat_temp_ext);
      jSpinnerDrv_PWM_freq.setValue(p.PWM_freq);
      // The type combo gets a new model built from the encoder list, with the stored type
      // selected. onEncoderTypeChanged is then called to build the configuration list for that
      // type and select the stored configuration.
      jComboBoxDrv_encoder_type.setModel(new SpravComboBoxModel(ParamsUIFactory.getCANDrvEncoderList(), p.encoder_type, "encoder"));
      onEncoderTypeChanged();
      jSpinnerDrv_encoder_gear_ratio.setValue(p.encoder_gear_ratio);
      jSpinnerDrv_el_field_offset.setValue(p.el_field_offset);
      jSpinnerDrv_zero_angle_offset.setValue(p.zero_angle_offset);
      jSpinnerDrv_max_power.setValue(p.max_power);
      jSpinnerDrv_max_speed.setValue(p.max_speed);
      jSpinnerDrv_motor_mag_link.setValue(p.motor_mag_link / 100.0f);
      jSpinnerDrv_num_poles.setValue(p.num_poles);
      jSpinnerDrv_speed_P.setValue(p.speed_P / 100.0f);
      jSpinnerDrv_speed_I.setValue(p.speed_I / 100.0f);
      jSpinnerDrv_angle_P.setValue(p.angle_P / 100.0f);
      jSpinnerDrv_angle_I.setValue(p.angle_I / 100.0f);
      jSpinnerDrv_speed_LPF_freq.setValue(p.speed_LPF_freq * 2);
      jSpinnerDrv_angle_LPF_freq.setValue(p.angle_LPF_freq * 2);
      
      for(int i=0;i<3;i++) {
        spinnerDrv_notch_freq[i].setValue(p.notch_freq[i] * 2);
        spinnerDrv_notch_width[i].setValue(p.notch_width[i]);
        spinnerDrv_notch_gain[i].setValue(p.notch_gain[i]);
      }
      jSpinnerDrvHeatingFactor.setValue(p.heat_model_heating_factor);
      jSpinnerDrvCoolingFactor.setValue(p.heat_model_cooling_factor);
      jSpinnerDrv_torque_constant.setValue(p.torque_constant);
      jSpinnerDrv_moment_inertia.setValue(p.moment_inertia);
      jSpinnerDrv_over_speed_rpm.setValue(p.over_speed_rpm_lvl);
      jSpinnerDrv_current_limit.setValue(p.clipping_current_limit / 10.0f);
      jSpinnerDrv_R_calib_temp.setValue(p.R_calib_temp);

      // Each checkbox is set from the same flag mask that applyDrvSoftParams writes, so a save and
      // reload keeps the checkbox states.
      jCBDrv_peak_current_enable.setSelected((p.flags & 0x40) != 0);
      jCBDrv_over_speed_rpm.setSelected((p.flags & 0x80) != 0);
      jCBDrv_current_limit.setSelected((p.flags & 0x20) != 0);
      jCBDrv_R_temp_comp.setSelected((p.flags & 2) != 0);
      jCBDrv_use_virt_temp_R_comp.setSelected((p.flags & 1) != 0);
      
      // Stop Motors wins when both action bits are set. With neither bit set, "No" is chosen, so
      // one radio button is selected after every fill.
      if ((p.flags & 0x10) != 0) jRBDrvOverheatActionStopMotors.setSelected(true);
      else if ((p.flags & 8) != 0) jRBDrvOverheatActionLimitPower.setSelected(true);
      else jRBDrvOverheatActionNo.setSelected(true);
      
      // Lowered at the end so later user changes reach the id-combo handlers again.
      updateControlsMode = false;      
    }    
        
    /**
     * Rebuilds the configuration choices for the type now selected and disables the configuration
     * combo when the list is empty. The choice follows the working entry's stored encoder_cfg, not
     * the previous on-screen selection. A value of 0 or more goes to setCurrentOrAdd; otherwise
     * the first item is selected, or none for an empty list. After a user changes the type, the
     * saved id is therefore carried into the new list until an apply stores a new one.
     */
    private void onEncoderTypeChanged() {
      int type = ((SpravComboBoxModel)jComboBoxDrv_encoder_type.getModel()).getCurrentId();
      ArrayList<Sprav> cfgList = ParamsUIFactory.getEncoderCfgList(type, true);
      jComboBoxDrv_encoder_cfg.setModel(new SpravComboBoxModel(cfgList));
      jComboBoxDrv_encoder_cfg.setEnabled(cfgList.size() > 0);      
      CanDrvSoftParams p = getSelectedCanDrvSoftParams();
      if (p != null && p.encoder_cfg >= 0)
        ((SpravComboBoxModel)jComboBoxDrv_encoder_cfg.getModel()).setCurrentOrAdd(p.encoder_cfg);
      else
        this.jComboBoxDrv_encoder_cfg.setSelectedIndex(cfgList.size() > 0 ? 0 : -1);
    }

    /**
     * Copies the hardware form into p as stored integers and ignores a null p. It is used both to
     * build the comparison copy in confirmHardDrvNoChangesOrDiscard and to fill the loaded set
     * before a write.
     */
    private void applyDrvHardParams(CanDrvHardParams p) {
      if (p == null) return;
      
      // out_type: bits 0..2 = output type, bit 3 = low side polarity, bit 4 = high side polarity
      p.out_type = jComboBoxDrv_out_type.getSelectedIndex() & 7;
      // Example: output type index 1 with the low side High and the high side Low gives 1 + 8 = 9.
      // With both sides High it gives 25.
      p.out_type += (jComboBoxDrv_out_type_polarity_low.getSelectedIndex() == 1) ? 8 : 0;
      p.out_type += (jComboBoxDrv_out_type_polarity_high.getSelectedIndex() == 1) ? 16 : 0;
      p.op_amp_type = jComboBoxDrv_op_amp_type.getSelectedIndex();
      // Op-amp gain, shunt resistance and offset are scaled by 100 and rounded, so 0.05 is saved
      // as 5.
      p.op_amp_gain = Math.round(((Number)jSpinnerDrv_op_amp_gain.getValue()).floatValue() * 100.0f);
      p.R_shunt = Math.round(((Number)jSpinnerDrv_R_shunt.getValue()).floatValue() * 100.0f);
      p.R_offset = Math.round(((Number)jSpinnerDrv_R_offset.getValue()).floatValue() * 100.0f);

      p.dead_time = ((Number)jSpinnerDrv_dead_time.getValue()).intValue();
      p.ADC_rise_delay = ((Number)jSpinnerDrv_ADC_rise_delay.getValue()).intValue();
      p.ADC_sampling_time = ((Number)jSpinnerDrv_ADC_sampling_time.getValue()).intValue();
      // The ratio 0..1 becomes 0..65535. For example, 0.5 gives 32767.5, rounded to 32768.
      // Math.min caps the long result at 65535 before the cast to int.
      p.bat_voltage_ADC_ratio = (int) Math.min(Math.round(((Number)jSpinnerDrv_bat_voltage_ADC_ratio.getValue()).doubleValue() * 65535.0), 65535);
      // Duty is stored as tenths above 74.5. For example, 95.0 gives (95.0 - 74.5) × 10 = 205, and
      // the spinner minimum keeps the result at 0 or more.
      p.max_PWM_duty = Math.round(((((Number)jSpinnerDrv_max_PWM_duty.getValue()).floatValue() - 74.5f) * 10.0f));
      // Tenths, like the soft peak current: 12.34 is saved as 123.
      p.peak_current = Math.round(((Number)jSpinnerDrv_peak_current.getValue()).floatValue() * 10.0f);      
    }
    
    /**
     * Shows the loaded hardware set, if there is one, then sets the write button and the group
     * height according to whether a set is loaded. The fill holds the set's monitor, the same one
     * the write thread takes while sending, so the two don't interleave.
     */
    private void updateDrvHardParams() {
      if (CAN_Drv_hard_params_tmp != null) {
        synchronized (CAN_Drv_hard_params_tmp) {
          CanDrvHardParams p = CAN_Drv_hard_params_tmp;
          updateControlsMode = true;

          // Output type is taken from bits 0..2, and the low- and high-side polarity from bits 8
          // and 16. For example, out_type 9 shows index 1, low side High and high side Low.
          jComboBoxDrv_out_type.setSelectedIndex(p.out_type & 7);
          this.jComboBoxDrv_out_type_polarity_low.setSelectedIndex((p.out_type & 8) > 0 ? 1 : 0);
          this.jComboBoxDrv_out_type_polarity_high.setSelectedIndex((p.out_type & 16) > 0 ? 1 : 0);
          this.jComboBoxDrv_op_amp_type.setSelectedIndex(p.op_amp_type);
          this.jSpinnerDrv_op_amp_gain.setValue(p.op_amp_gain / 100.0f);
          this.jSpinnerDrv_R_shunt.setValue(p.R_shunt / 100.0f);
          this.jSpinnerDrv_R_offset.setValue(p.R_offset / 100.0f);

          this.jSpinnerDrv_dead_time.setValue(p.dead_time);
          this.jSpinnerDrv_ADC_rise_delay.setValue(p.ADC_rise_delay);
          this.jSpinnerDrv_ADC_sampling_time.setValue(p.ADC_sampling_time);
          // Reverse scalings: 32768 shows as about 0.5, duty 205 as (205 + 745) / 10 = 95.0, and
          // peak 123 as 12.3.
          this.jSpinnerDrv_bat_voltage_ADC_ratio.setValue(p.bat_voltage_ADC_ratio / 65535.0);
          this.jSpinnerDrv_max_PWM_duty.setValue((p.max_PWM_duty + 745) / 10.0f);
          this.jSpinnerDrv_peak_current.setValue(p.peak_current / 10.0f);
          
          updateControlsMode = false;
        }
      }
      jButtonDrvHardWrite.setEnabled(CAN_Drv_hard_params_tmp != null);
      // Height switches between the saved full height and CAN_DRV_HARD_HIDDEN_HEIGHT. revalidate
      // asks Swing to lay the components out again with the new preferred size.
      groupCANDrvHardParams.setPreferredSize(new Dimension(groupCANDrvHardParams.getWidth(), CAN_Drv_hard_params_tmp != null ? drvHardHeight : CAN_DRV_HARD_HIDDEN_HEIGHT));
      groupCANDrvHardParams.revalidate();
    }
    
    /**
     * Receives fresh board parameters. It rebuilds the device rows, makes the result of
     * BoardParams.copyOf on the soft array the new working array, and fills the form for the
     * driver already selected.
     */
    @Override
    public void updateBoardParams(BoardParams params) throws Exception {      
      this.updateDeviceIdMap(params);
      CAN_Drv_soft_params_tmp = BoardParams.copyOf(params.CAN_Drv_soft_params);      
      updateDrvSoftParams();
    }
    
    /**
     * When no BoardInfo exists, the scan results are dropped, so rows built afterwards get a null
     * scan list.
     */
    @Override
    public void updateBoardVerUI() {
      BoardInfo info = BoardInfo.getBoardInfo();
      if (info == null) {
          this.deviceScanList = null;
      }
    }
            
    @Override
    public void applyBoardParams(BoardParams params) throws Exception {
      
      // Only UIDs already present in the map are updated. A row whose UID is missing is skipped,
      // so no keys are added here. The id comes from the row combo's current id.
      if (params.CAN_device_id_map != null) {
        for (Component c : this.jPanelDevices.getComponents()) {        
          if (c instanceof CANModuleIdPanel) {
            CANModuleIdPanel row = (CANModuleIdPanel) c;
            if (params.CAN_device_id_map.containsKey(row.UID))
              params.CAN_device_id_map.put(row.UID, ((SpravComboBoxModel)row.jComboBoxId.getModel()).getCurrentId());
          }
        }
      }
      // Saves the shown driver's controls first; other drivers were saved when the user switched
      // away from them. The params then receive BoardParams.copyOf of the working array.
      applyDrvSoftParams();
      params.CAN_Drv_soft_params = BoardParams.copyOf(CAN_Drv_soft_params_tmp); 
      
      // Encoder tools on another panel are refreshed after the soft parameters are handed over.
      mainView.panelEncoders.updateEncoderToolsView();
    }
    
    /**
     * Scans the CAN bus on a worker thread, merges the found ids into the current params and
     * rebuilds the rows. The click has an effect only when the view is idle and current params
     * with a device map exist.
     */
    @Action(enabledProperty = "connected")
    public void buttonScanDevices() {
        BoardParams params = BoardParams.getCurParams();
        if (!this.mainView.isInProgress() && params != null && params.CAN_device_id_map != null) {            
           new Thread(new Runnable() {
                public void run() {
                    mainView.onProgressStart("Scanning CAN devices...", true);
                    try {
                      deviceScanList = SerialCommandProcessor.sendCmdCanDrvDeviceScan(mainView);
                        for (Map.Entry<String, CANDeviceScanInfo> entry : deviceScanList.entrySet()) {                  
                          String UID = entry.getKey();
                          CANDeviceScanInfo d = entry.getValue();
                          // A found id replaces the map entry when the device reports hard_assign
                          // or when the UID is new; otherwise the existing assignment stays.
                          // Example: a UID mapped to 3 and scanned with id 5 stays 3, or becomes 5
                          // if hard_assign is set.
                          if (d.hard_assign || !params.CAN_device_id_map.containsKey(UID))
                            params.CAN_device_id_map.put(UID, d.id);
                        }                      
                        // The rows and the message are made on the event thread, before progress ends.
                        SwingUtilities.invokeAndWait(new Runnable() {
                          public void run() {
                            updateDeviceIdMap(params);
                            if (deviceScanList.isEmpty()) JOptionPane.showMessageDialog(null, resourceMap.getString("info.CAN_device_list_is_empty"), resourceMap.getString("messageDialog.info.title"), JOptionPane.INFORMATION_MESSAGE);                        
                          }
                        });
                    } catch (Exception e) {
                       // Any failure, including one from the event-thread step, clears the scan
                       // list and shows the message. Progress is finished after both outcomes.
                       deviceScanList = null;
                       mainView.showErrorMessage("Error scanning CAN devices: " + e.getMessage());
                    }
                    mainView.onProgressFinish(true);
                }
           }).start();
        }
    }

    /**
     * Reads the hardware set of drv_hard_cur_idx on a worker thread. It first requires the view to
     * be idle and the user to agree to drop unsaved hardware edits.
     */
    @Action(enabledProperty = "connected")
    public void buttonDrvHardRead() {
        if (!this.mainView.isInProgress() && confirmHardDrvNoChangesOrDiscard()) {            
           new Thread(new Runnable() {
                public void run() {
                    mainView.onProgressStart("Requesting  CAN_Drv#" + (drv_hard_cur_idx+1) + " hardware parameters...", false);                  
                    try {    
                      // The second argument is 0 for a plain read; buttonDrvHardResetDefaults
                      // makes the same call with 255. The field is assigned on the worker thread,
                      // and the form is filled later on the event thread.
                      CAN_Drv_hard_params_tmp = SerialCommandProcessor.readCanDrvHardParams(drv_hard_cur_idx, 0, mainView);
                      SwingUtilities.invokeLater(new Runnable() {
                          public void run() {
                              updateDrvHardParams();
                              mainView.updateStatus("CAN_Drv parameters are loaded from the board.");
                          }
                      });     
                    } catch (Exception e) {
                        mainView.showErrorMessage("Error reading parameters: " + e.getMessage());                
                    }
                    // Progress ends as soon as the read returns, independently of when the queued
                    // form update runs.
                    mainView.onProgressFinish(true);
                }
           }).start();
        }
    }    

    /**
     * No "connected" enabledProperty here. Instead, updateDrvHardParams enables the button while a
     * set is loaded. A write needs the view idle, a loaded set and the service password.
     */
    @Action
    public void buttonDrvHardWrite() {
        if (!this.mainView.isInProgress() && CAN_Drv_hard_params_tmp != null &&
            confirmHardDrvServicePass()) {         
          // The form is applied into the loaded set under its monitor on the event thread. The
          // worker takes the same monitor while sending, so a form refresh waits until the send is
          // done.
          synchronized (CAN_Drv_hard_params_tmp) {
            applyDrvHardParams(CAN_Drv_hard_params_tmp);
           new Thread(new Runnable() {
                public void run() {
                    mainView.onProgressStart("Writing CAN_Drv#" + (drv_hard_cur_idx+1) + " hardware parameters...", false);                  
                    try {    
                      synchronized (CAN_Drv_hard_params_tmp) {
                        // Uses drv_hard_cur_idx and the field as read when the worker runs, and
                        // sets the status text only after the send returns without an exception.
                        SerialCommandProcessor.writeCanDrvHardParams(drv_hard_cur_idx, CAN_Drv_hard_params_tmp, mainView);
                        mainView.updateStatus("CAN_Drv parameters was successfully written to the board.");
                      }
                    } catch (Exception e) {
                        mainView.showErrorMessage("Error writing parameters: " + e.getMessage());                
                    }
                    mainView.onProgressFinish(true);
                }
           }).start();
          }
        }
    }    
        
    /**
     * Sends command 74 with one byte, 4 plus the soft driver index (index 2 gives 6), followed by
     * writeEmptyArr(12). It doesn't wait for a reply, then opens a modal DialogMagLinkCalibration
     * through showDialogNewThread. Errors are logged with their stack trace and shown to the user.
     */
    @Action(enabledProperty = "connected")
    public void buttonMagLinkCalibrate() {      
      try {
        SerialCommand cmd = new SerialCommand(74);
        cmd.writeByte(4 + drv_soft_cur_idx);
        cmd.writeEmptyArr(12);
        SerialCommandProcessor.sendCommand(cmd);
        DialogMagLinkCalibration d = new DialogMagLinkCalibration(mainView.getFrame(), true);
        d.showDialogNewThread();
      } catch (Exception e) {
        logger.stackTrace(e);
        mainView.showErrorMessage(e.toString());  
      }        
    }
    
    /**
     * Runs one calibration on a worker thread and returns at once if the view is busy. The first
     * command is customCmd, or createCmdCanDrvCalibrate(drvIdx, action) when customCmd is null.
     * Each reply is awaited with the given timeout. A CONFIRM reply with a positive step asks the
     * user and, on yes, sends action 5 and loops. Other CONFIRM replies end with
     * readAllParams(53). An ERROR reply shows the sub-error, and no reply shows error.no_response.
     */
    public void calibrateCanDrv(final int drvIdx, final int action, final String title, final int timeout, final SerialCommand customCmd) {
      if (mainView.isInProgress()) return;
      new Thread(new Runnable() {
        public void run() {
          try {
            mainView.onProgressStart(title, true);
            SerialCommand cmd = (customCmd != null) ? customCmd : 
                SerialCommandProcessor.createCmdCanDrvCalibrate(drvIdx, action);
            // Example for action 1: a CONFIRM with step 1 shows the lock-motor text. On yes,
            // action 5 is sent; a following CONFIRM with step 0 reaches readAllParams, and cmd is
            // cleared, which ends the loop.
            while(cmd != null) {
              SerialCommand resp = CommandResponseListener.sendCommandAndWaitAnswer(cmd, timeout, mainView);
              if (resp != null && resp.id == SerialCommandProcessor.CMD_CONFIRM) {
                // Two bytes are needed to skip the first one and read the step. A shorter CONFIRM
                // is treated like a finished run.
                if (resp.getBytesAvailable() >= 2) {
                  resp.skipBytes(1);
                  int step = resp.readByte();
                  // a positive step means the board waits for user confirmation before continuing
                  if (step > 0 && mainView.showConfirmDialog(getCanDrvCalibStepMsg(action, step))) {
                    cmd = SerialCommandProcessor.createCmdCanDrvCalibrate(drvIdx, 5);
                    continue;
                  }        
                }
                // Reached on step 0, on a short reply, or when the user answers NO; no further
                // calibrate command is sent in any of these cases.
                SerialCommandProcessor.readAllParams(53);
              } else if (resp != null && resp.id == SerialCommandProcessor.CMD_ERROR) {
                // Error replies carry the sub-code in their second byte. It is looked up in
                // ErrorInfo for a title and a description.
                resp.skipBytes(1);
                int subCode = resp.readByte();
                mainView.showErrorMessage(ErrorInfo.getSubErrorTitle(subCode) + "\n" + ErrorInfo.getSubErrorDescr(subCode));
              } else {
                mainView.showErrorMessage(CallaLinApp.getResourceMap().getString("error.no_response"));
              }      
              // Cleared after each reply that the continue above doesn't handle, so such a reply
              // ends the loop.
              cmd = null;
            }
          } catch (InterruptedException ignore) {
            logger.debug(ignore.toString());
            try {
              SerialCommandProcessor.sendCommand(SerialCommandProcessor.createCmdCanDrvCalibrate(drvIdx, 0));
            } catch (Exception e) {          
            }
          } catch (Exception e) {
            mainView.showErrorMessage(e.toString());
          } finally {
            mainView.onProgressFinish(true);          
          }
        }
      }).start();      
    }
    
    @Action(enabledProperty = "connected")
    public void buttonCalibrateLR() {
      // Asks confirm.calibrate_damage first and stops unless the user answers YES. It then runs
      // action 1 with timeout 15000 for the driver shown in the soft form.
      if (JOptionPane.showConfirmDialog(null, 
              resourceMap.getString("confirm.calibrate_damage"), 
              resourceMap.getString("messageDialog.confirm.title"), 
              JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
      calibrateCanDrv(drv_soft_cur_idx, 1, CallaLinApp.getResourceMap().getString("title.calibrate_LR"), 15000, null);
    }

    @Action(enabledProperty = "connected")
    public void buttonDrvHardResetDefaults() {
        // After this confirmation and the unsaved-edits check, the worker loads a hardware set
        // with 255 in place of the read's 0 and shows it the same way a read does. A failure is
        // reported through the two-argument showErrorMessage.
        if (JOptionPane.showConfirmDialog(null, 
              resourceMap.getString("confirm.can_drv_hard_reset_defaults"), 
              resourceMap.getString("messageDialog.confirm.title"), 
              JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        
        if (confirmHardDrvNoChangesOrDiscard()) {            
           new Thread(new Runnable() {
                public void run() {
                    mainView.onProgressStart("Reset to defaults CAN_Drv#" + (drv_hard_cur_idx+1) + " hardware parameters...", false);                  
                    try {    
                      CAN_Drv_hard_params_tmp = SerialCommandProcessor.readCanDrvHardParams(drv_hard_cur_idx, 255, mainView);
                      SwingUtilities.invokeLater(new Runnable() {
                          public void run() {
                              updateDrvHardParams();
                              mainView.updateStatus("CAN_Drv parameters are reset to defaults.");
                          }
                      });     
                    } catch (Exception e) {
                        mainView.showErrorMessage("Error resetting parameters: " + e.getMessage(), null);                
                    }
                    mainView.onProgressFinish(true);
                }
           }).start();
        }
    }
    
    @Action(enabledProperty = "connected")
    public void buttonElFieldCalibrate() {
      // Action 2 with timeout 20000 for the soft form's driver, without a confirmation dialog.
      calibrateCanDrv(drv_soft_cur_idx, 2, CallaLinApp.getResourceMap().getString("title.calibrate_el_field"), 20000, null);
    }
    
    @Action
    public void buttonZeroOffsetCalibrate() {
      // Action 3 with timeout 5000. This action has no "connected" enabledProperty, unlike the
      // other calibration actions.
      calibrateCanDrv(drv_soft_cur_idx, 3, CallaLinApp.getResourceMap().getString("title.calibrate_zero_offset"), 5000, null);
    }
    
    /**
     * Prompts at most until one correct entry. It returns true at once after a correct entry,
     * false on cancel, and false with an error message on a mismatch. getPassword returns a char
     * array, which Arrays.equals compares with the constant's characters.
     */
    private boolean confirmHardDrvServicePass() {
      if (isServicePassDone) return true;
      JPasswordField pwd = new JPasswordField(20);
      if (JOptionPane.showConfirmDialog(mainView.getFrame(), pwd,
           resourceMap.getString("confirm.enter_service_password"),
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {      
        if (Arrays.equals(SERVICE_PASSWORD.toCharArray(), pwd.getPassword())) {
          isServicePassDone = true;
          return true;          
        }
        mainView.showErrorMessage(resourceMap.getString("error.service_password_incorrect"));
      }
      return false;
    }

    /**
     * Builds the confirmation text for a calibration step. Action 1, step 1 has its own
     * instruction; every other pair gets a generic line. The YES/NO instruction is appended in
     * every case.
     */
    private String getCanDrvCalibStepMsg(int action, int step) {
      String msg = null;
      if (action == 1 && step == 1) {
        msg = "Now strongly lock motor exactly in its current position.\n" +
              "It will produce ripples of torque. Don't allow any rotation!";
      }      
      
      if (msg == null) {
        msg = "Please, prepare to the next step.";
      }
      msg += "\nPress \"YES\" when ready, or \"NO\" to abort the calibration.";
      return msg;
    }
    
    /**
     * Gives other panels the working entry of one driver. It returns null while nothing is loaded.
     * idx must lie inside the array, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public CanDrvSoftParams getCanDrvSoftParamsTmp(int idx) {
      return (this.CAN_Drv_soft_params_tmp != null) ? CAN_Drv_soft_params_tmp[idx] : null;
    }

   // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel JLabelDrv_over_speed_rpm;
    /**
     * Groups the three overheat radio buttons, which are read and set through flag bits 0x08 and
     * 0x10.
     */
    private javax.swing.ButtonGroup buttonGroupOverHeatAction;
    private javax.swing.JPanel groupAssignDeviceId;
    /**
     * Its height switches between drvHardHeight and CAN_DRV_HARD_HIDDEN_HEIGHT, depending on
     * whether a hardware set is loaded.
     */
    private javax.swing.JPanel groupCANDrvHardParams;
    private javax.swing.JPanel groupCANDrvSoftParams;
    private javax.swing.JButton jButtonCalibrateElField;
    private javax.swing.JButton jButtonCalibrateRL;
    private javax.swing.JButton jButtonCalibrateZeroOffset;
    private javax.swing.JButton jButtonDeviceIdScan;
    private javax.swing.JButton jButtonDrvHardRead;
    private javax.swing.JButton jButtonDrvHardRestoreDefaults;
    /**
     * Enabled by updateDrvHardParams while CAN_Drv_hard_params_tmp is non-null.
     */
    private javax.swing.JButton jButtonDrvHardWrite;
    private javax.swing.JButton jButton_motor_mag_link_calib;
    private javax.swing.JCheckBox jCBDrv_R_temp_comp;
    private javax.swing.JCheckBox jCBDrv_current_limit;
    private javax.swing.JCheckBox jCBDrv_over_speed_rpm;
    private javax.swing.JCheckBox jCBDrv_peak_current_enable;
    private javax.swing.JCheckBox jCBDrv_use_virt_temp_R_comp;
    /**
     * Its items are rebuilt for each encoder type by onEncoderTypeChanged, and it is disabled when
     * the type has no configurations.
     */
    private javax.swing.JComboBox jComboBoxDrv_encoder_cfg;
    private javax.swing.JComboBox jComboBoxDrv_encoder_type;
    private javax.swing.JComboBox jComboBoxDrv_op_amp_type;
    private javax.swing.JComboBox jComboBoxDrv_out_type;
    private javax.swing.JComboBox jComboBoxDrv_out_type_polarity_high;
    private javax.swing.JComboBox jComboBoxDrv_out_type_polarity_low;
    /**
     * Both driver combos hold the seven entries added in the constructor. Their selected indexes
     * mirror drv_hard_cur_idx and drv_soft_cur_idx.
     */
    private javax.swing.JComboBox<String> jComboBoxHardDrvId;
    private javax.swing.JComboBox<String> jComboBoxSoftDrvId;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel jLabelConnected;
    private javax.swing.JLabel jLabelDrvCoolingFactor;
    private javax.swing.JLabel jLabelDrvCurrentLimit;
    private javax.swing.JLabel jLabelDrvCurrentLoopBandwidth;
    private javax.swing.JLabel jLabelDrvCurrentPIRatio;
    private javax.swing.JLabel jLabelDrvEncElFldOffset;
    private javax.swing.JLabel jLabelDrvEncGearRatio;
    private javax.swing.JLabel jLabelDrvEncZeroOffset;
    private javax.swing.JLabel jLabelDrvEncoderType;
    private javax.swing.JLabel jLabelDrvHeatingFactor;
    private javax.swing.JLabel jLabelDrvHighSide;
    private javax.swing.JLabel jLabelDrvLd;
    private javax.swing.JLabel jLabelDrvLdLqRatio;
    private javax.swing.JLabel jLabelDrvLowSide;
    private javax.swing.JLabel jLabelDrvMagLink;
    private javax.swing.JLabel jLabelDrvMaxPower;
    private javax.swing.JLabel jLabelDrvMomentumInertia;
    private javax.swing.JLabel jLabelDrvMotorResistance;
    private javax.swing.JLabel jLabelDrvNumPoles;
    private javax.swing.JLabel jLabelDrvOvercurrentThreshold;
    private javax.swing.JLabel jLabelDrvOvertempExt;
    private javax.swing.JLabel jLabelDrvOvertempInt;
    private javax.swing.JLabel jLabelDrvPWMFreq;
    private javax.swing.JLabel jLabelDrvTorqueFactor;
    private javax.swing.JLabel jLabelDrv_ADC_rise_delay;
    private javax.swing.JLabel jLabelDrv_ADC_sampling_time;
    private javax.swing.JLabel jLabelDrv_R_calib_temp;
    private javax.swing.JLabel jLabelDrv_R_offset;
    private javax.swing.JLabel jLabelDrv_R_shunt;
    private javax.swing.JLabel jLabelDrv_R_shunt_sensitivity;
    private javax.swing.JLabel jLabelDrv_bat_voltage_ADC_ratio;
    private javax.swing.JLabel jLabelDrv_dead_time;
    private javax.swing.JLabel jLabelDrv_max_PWM_duty;
    private javax.swing.JLabel jLabelDrv_op_amp_gain;
    private javax.swing.JLabel jLabelDrv_op_amp_type;
    private javax.swing.JLabel jLabelDrv_out_type;
    private javax.swing.JLabel jLabelDrv_out_type_polarity;
    private javax.swing.JLabel jLabelDrv_peak_current_soft;
    private javax.swing.JLabel jLabelHardDrvId;
    private javax.swing.JLabel jLabelHeatModelStrategy;
    private javax.swing.JLabel jLabelID;
    private javax.swing.JLabel jLabelSoftDrvId;
    private javax.swing.JLabel jLabelType;
    private javax.swing.JLabel jLabelUID;
    private javax.swing.JLabel jLabelWarning;
    private javax.swing.JPanel jPanel1;
    /**
     * Holds the CANModuleIdPanel rows. applyBoardParams walks its components to collect the chosen
     * ids.
     */
    private javax.swing.JPanel jPanelDevices;
    private javax.swing.JPanel jPanelDrvTemperature;
    private javax.swing.JRadioButton jRBDrvOverheatActionLimitPower;
    private javax.swing.JRadioButton jRBDrvOverheatActionNo;
    private javax.swing.JRadioButton jRBDrvOverheatActionStopMotors;
    private javax.swing.JScrollPane jScrollPaneDevices;
    private javax.swing.JSpinner jSpinnerDrvCoolingFactor;
    private javax.swing.JSpinner jSpinnerDrvHeatingFactor;
    private javax.swing.JSpinner jSpinnerDrv_ADC_rise_delay;
    private javax.swing.JSpinner jSpinnerDrv_ADC_sampling_time;
    private javax.swing.JSpinner jSpinnerDrv_L_stator;
    private javax.swing.JSpinner jSpinnerDrv_LqLd_ratio;
    private javax.swing.JSpinner jSpinnerDrv_PWM_freq;
    private javax.swing.JSpinner jSpinnerDrv_R_calib_temp;
    private javax.swing.JSpinner jSpinnerDrv_R_offset;
    private javax.swing.JSpinner jSpinnerDrv_R_shunt;
    private javax.swing.JSpinner jSpinnerDrv_R_stator;
    private javax.swing.JSpinner jSpinnerDrv_angle_I;
    private javax.swing.JSpinner jSpinnerDrv_angle_LPF_freq;
    private javax.swing.JSpinner jSpinnerDrv_angle_P;
    private javax.swing.JSpinner jSpinnerDrv_bat_voltage_ADC_ratio;
    private javax.swing.JSpinner jSpinnerDrv_current_PI_Wc;
    private javax.swing.JSpinner jSpinnerDrv_current_PI_ratio;
    private javax.swing.JSpinner jSpinnerDrv_current_limit;
    private javax.swing.JSpinner jSpinnerDrv_dead_time;
    private javax.swing.JSpinner jSpinnerDrv_el_field_offset;
    private javax.swing.JSpinner jSpinnerDrv_encoder_gear_ratio;
    private javax.swing.JSpinner jSpinnerDrv_max_PWM_duty;
    private javax.swing.JSpinner jSpinnerDrv_max_power;
    private javax.swing.JSpinner jSpinnerDrv_max_speed;
    private javax.swing.JSpinner jSpinnerDrv_moment_inertia;
    private javax.swing.JSpinner jSpinnerDrv_motor_mag_link;
    /**
     * The notch spinners are also reached through the arrays built in the constructor, where notch
     * n sits at slot n-1.
     */
    private javax.swing.JSpinner jSpinnerDrv_notch1_freq;
    private javax.swing.JSpinner jSpinnerDrv_notch1_gain;
    private javax.swing.JSpinner jSpinnerDrv_notch1_width;
    private javax.swing.JSpinner jSpinnerDrv_notch2_freq;
    private javax.swing.JSpinner jSpinnerDrv_notch2_gain;
    private javax.swing.JSpinner jSpinnerDrv_notch2_width;
    private javax.swing.JSpinner jSpinnerDrv_notch3_freq;
    private javax.swing.JSpinner jSpinnerDrv_notch3_gain;
    private javax.swing.JSpinner jSpinnerDrv_notch3_width;
    private javax.swing.JSpinner jSpinnerDrv_num_poles;
    private javax.swing.JSpinner jSpinnerDrv_op_amp_gain;
    private javax.swing.JSpinner jSpinnerDrv_over_heat_temp_ext;
    private javax.swing.JSpinner jSpinnerDrv_over_heat_temp_mcu;
    private javax.swing.JSpinner jSpinnerDrv_over_speed_rpm;
    private javax.swing.JSpinner jSpinnerDrv_peak_current;
    private javax.swing.JSpinner jSpinnerDrv_peak_current_soft;
    private javax.swing.JSpinner jSpinnerDrv_speed_I;
    private javax.swing.JSpinner jSpinnerDrv_speed_LPF_freq;
    private javax.swing.JSpinner jSpinnerDrv_speed_P;
    private javax.swing.JSpinner jSpinnerDrv_torque_constant;
    private javax.swing.JSpinner jSpinnerDrv_zero_angle_offset;
    // End of variables declaration//GEN-END:variables

}
