/*
 * Edits a three-axis auto-tuning configuration in a modal dialog, then either hands it back to the
 * caller or sends it to the board over the serial link. Axis 0 is roll, 1 is pitch and 2 is yaw.
 * The constructor builds the widgets, groups each per-axis control into a three-element array, and
 * shows one of two button panels depending on isGUIMode. It then calls updateParams to copy the
 * shared cfg field into the widgets. The opposite direction is applyParams, which every action
 * that uses the settings calls first. In GUI mode the dialog closes with result 1 for its caller;
 * in the other mode buttonStart, buttonSave and buttonStop send command 108 with an action byte
 * and report whether the board confirmed it.
 */
package callalin;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import sbgc.object.AutoPIDCfg2;
import sbgc.object.BoardParams;
import sbgc.service.CommandResponseListener;
import sbgc.service.SerialCommand;

//*****************************************************************************

public class DialogAutoPID2 extends MyDialog
{
    /**
     * Working configuration shared by every method. The widgets match it only after updateParams,
     * and it matches the widgets only after applyParams. updateBoardParams swaps in a clone and
     * buttonResetToDefaults swaps in a fresh instance, so the object itself can change during the
     * dialog's life.
     */
    AutoPIDCfg2 cfg;
    /**
     * Set once in the constructor. It picks the visible button panel and the default button, and
     * decides whether cfg is read from and written to settings.
     */
    boolean isGUIMode;
    
    /**
     * The array index is the bit position in cfg.show_response: GCnew is bit 0 (value 1), GCold
     * bit 1 (2), Cnew bit 2 (4) and Cold bit 3 (8). Reordering the constructor's initializer
     * changes which bit each box controls.
     */
    JCheckBox[] checkBoxShowResponse;
    /**
     * This and every array below are indexed roll, pitch, yaw. The loops use a fixed bound of 3,
     * so each array must keep exactly three entries in that order.
     */
    JCheckBox[] checkBoxAxes;
    JCheckBox[] checkBoxLPF;
    /**
     * Integer spinners limited to 5..50 by their models.
     */
    JSpinner[] spinnerEffectiveFreq;
    /**
     * Integer spinners limited to 1..255. They sit on the controller panel, so they are hidden in
     * GUI mode.
     */
    JSpinner[] spinnerStimulus;
    /**
     * Integer spinners limited to 5..255.
     */
    JSpinner[] spinnerProblemFreq;
    /**
     * Float spinners from 0.0 to 25.5 in steps of 0.1; applyParams reads them back with
     * floatValue.
     */
    JSpinner[] spinnerProblemMargin;
    /**
     * Sliders ranging 0..255 that start at 127.
     */
    JSlider[] sliderGain;
    /**
     * The selected index is the notch count written to cfg, from 0 (shown as "no") up to 3.
     */
    JComboBox[] comboBoxNotch;
    
//*****************************************************************************
    
    public DialogAutoPID2(Frame parent, boolean isGUIMode)
    {
        // The title is resolved from the resource map before any widget exists; initComponents
        // later sets it again from the same key.
        super(DialogAutoPID2.class, parent, CallaLinApp.getResourceMap(DialogAutoPID2.class).getString("Form.title"));
        // Must run before the arrays below are built, because those arrays capture the widget
        // fields, which are null until this call.
        initComponents();
        
        // Both button panels start hidden, and exactly one of them is made visible again by the
        // mode branch below.
        jPanelButtonsController.setVisible(false);
        jPanelButtonsModal.setVisible(false);
        
        this.isGUIMode = isGUIMode;
        
        // The order here fixes the bit each response checkbox maps to in show_response.
        checkBoxShowResponse = new JCheckBox[]{ jCheckBoxGCnew, jCheckBoxGCold, jCheckBoxCnew, jCheckBoxCold};
        checkBoxAxes = new JCheckBox[]{ jCheckBoxRoll, jCheckBoxPitch, jCheckBoxYaw};
        checkBoxLPF = new JCheckBox[]{ jCheckBoxLPFRoll, jCheckBoxLPFPitch, jCheckBoxLPFYaw};
        spinnerEffectiveFreq = new JSpinner[]{ jSpinnerEffectiveFreqRoll, jSpinnerEffectiveFreqPitch, jSpinnerEffectiveFreqYaw};
        spinnerStimulus= new JSpinner[]{ jSpinnerStimulusRoll, jSpinnerStimulusPitch, jSpinnerStimulusYaw};
        spinnerProblemFreq = new JSpinner[]{ jSpinnerProblemFreqRoll, jSpinnerProblemFreqPitch, jSpinnerProblemFreqYaw};
        spinnerProblemMargin = new JSpinner[]{ jSpinnerProblemMarginRoll, jSpinnerProblemMarginPitch, jSpinnerProblemMarginYaw};
        sliderGain = new JSlider[]{ jSliderGainRoll, jSliderGainPitch, jSliderGainYaw };
        comboBoxNotch = new JComboBox[]{ jComboBoxNotchRoll, jComboBoxNotchPitch, jComboBoxNotchYaw };
        
        // Starts from defaults. In GUI mode these are replaced from settings; otherwise they stay
        // until updateBoardParams delivers the board's values.
        cfg = new AutoPIDCfg2();
        
        if(isGUIMode)
        {
            // Only GUI mode reads the stored settings, and applyParams writes back to them only in
            // this mode.
            cfg.loadFromSettings();
            
            jPanelButtonsModal.setVisible(true);
            // Pressing Enter in GUI mode triggers buttonStartModal.
            getRootPane().setDefaultButton(jButtonStartModal);
        
            // In GUI mode the user can't tick axes. setActiveAxis selects one axis from code
            // instead.
            for(int i = 0; i < 3; i++) checkBoxAxes[i].setEnabled(false);
        }
        else
        {
            jPanelButtonsController.setVisible(true);
            getRootPane().setDefaultButton(jButtonStart);
            
            // In controller mode every notch combo is disabled so the user can't change it.
            // updateParams below still sets its index from cfg, and applyParams writes that index
            // back.
            for(int i = 0; i < 3; i++)
            {
                comboBoxNotch[i].setEnabled(false);
                comboBoxNotch[i].setSelectedIndex(0);
            }
        }
                
        // Packs again after the visibility changes so the dialog fits only the panel that is now
        // shown.
        pack();
        
        // Runs last, because it needs the widget arrays and the cfg chosen by the mode branch.
        updateParams();
    }
    
//*****************************************************************************
    
    public AutoPIDCfg2 getCurrentConfig()
    {
        // Returns the field itself, not a copy. If updateBoardParams or buttonResetToDefaults
        // later replaces the field, a reference taken earlier no longer follows the dialog.
        return cfg;
    }
    
//*****************************************************************************
    
    public void setActiveAxis(int axis_num)
    {
        // Selects and enables only the column whose index equals axis_num, and unselects and
        // disables the rest. For example, an argument of 1 leaves only the pitch column active. A
        // value outside 0..2 unselects and disables every column. Only the widgets change here;
        // cfg sees the new selection at the next applyParams.
        for(int i = 0; i < 3; i++)
        {
            boolean selected = (axis_num == i);
            
            checkBoxAxes[i].setSelected(selected);
            checkBoxLPF[i].setEnabled(selected);
            spinnerEffectiveFreq[i].setEnabled(selected);
            spinnerStimulus[i].setEnabled(selected);
            spinnerProblemFreq[i].setEnabled(selected);
            spinnerProblemMargin[i].setEnabled(selected);
            sliderGain[i].setEnabled(selected);  
            comboBoxNotch[i].setEnabled(selected);
        }
    }
    
//*****************************************************************************
    
    public void updateBoardParams(BoardParams board_params)
    {
        // Board params that are null or carry no auto-tuning block leave both cfg and the widgets
        // untouched.
        if(board_params != null && board_params.auto_pid_cfg2 != null)
        {
            // The dialog works on a clone instead of the board's own object. saveCfgToParams later
            // stores a fresh clone back.
            cfg = board_params.auto_pid_cfg2.clone();
            
            updateParams();
        }
    }
    
//*****************************************************************************
        
    private void updateParams()
    {
        // JComboBox.setSelectedIndex throws for an index outside its item count. If any call here
        // throws, the exception is logged, and the widgets after the failing one keep their
        // previous values.
        try
        {            
            for(int i=0; i < 3; i++)
            {
                checkBoxAxes[i].setSelected(cfg.isAxisSelected(i) ? true : false);
                checkBoxLPF[i].setSelected(cfg.isTuneLPF(i) ? true : false);
                // The spinner takes the Number from the array as is. applyParams reads it back
                // through Number, so either int or float values work.
                spinnerEffectiveFreq[i].setValue(cfg.effective_freq[i]);
                spinnerStimulus[i].setValue(cfg.stimulus[i]);
                spinnerProblemFreq[i].setValue(cfg.problem_freq[i]);
                spinnerProblemMargin[i].setValue(cfg.problem_margin[i]);
                // JSlider clamps values outside 0..255 into that range, so an out-of-range gain
                // shows as 0 or 255. applyParams then writes the clamped value back.
                sliderGain[i].setValue(cfg.gain[i]);
                // Index 0 selects "no". The combos have four entries, so only values 0..3 are
                // accepted.
                comboBoxNotch[i].setSelectedIndex(cfg.getNotchTunedNum(i));
            }
            
            // Index 1 is the "start from current values" entry and index 0 is "start from zero".
            // This must match the model order set in initComponents.
            jComboBoxInitialValues.setSelectedIndex(cfg.isStartFromCurrent() ? 1 : 0);
            jCheckBoxAllProfiles.setSelected(cfg.isAllProfiles());
            jComboBoxGainOnly.setSelectedIndex(cfg.isGainOnly() ? 1 : 0);
            // Used directly as an index into the four startup entries. The fourth entry is a
            // single blank space.
            jComboBoxStartup.setSelectedIndex(cfg.startup_cfg);
            jCheckBoxAutoSave.setSelected(cfg.isAutoSave());
            jCheckBoxMultipleSystems.setSelected(cfg.multiple_systems ? true : false);
            jCheckBoxAllowGainVariation.setSelected(cfg.allow_gain_variation ? true : false);
            
            // Tests bit i for box i. For example, show_response 5 (binary 0101) selects GCnew and
            // Cnew and clears the other two.
            for(int i = 0; i < checkBoxShowResponse.length; i++) checkBoxShowResponse[i].setSelected((cfg.show_response&(1<<i)) != 0);
        }
        catch(Exception e)
        {
            logger.stackTrace(e);
        }
    }
    
    /**
     * The only place where widget values flow into cfg. Each flag is rewritten through updateBit,
     * one at a time, reading the array element back in each time. Other fields of cfg that have no
     * widget are left as they were.
     */
    private void applyParams()
    {
        for(int i = 0; i < 3; i++)
        {
            // bit 1: axis selected for tuning, bit 2: tune LPF
            cfg.axis_flags[i] = BoardParams.updateBit(cfg.axis_flags[i], AutoPIDCfg2.A_FLAG_ENABLED, checkBoxAxes[i].isSelected());
            cfg.axis_flags[i] = BoardParams.updateBit(cfg.axis_flags[i], AutoPIDCfg2.A_FLAG_TUNE_LPF, checkBoxLPF[i].isSelected());
            // Slider values are already within 0..255, because the slider model keeps them in
            // range.
            cfg.gain[i] = sliderGain[i].getValue();
            // The integer spinner models return Integer values, so intValue keeps the exact value.
            cfg.stimulus[i] = ((Number)spinnerStimulus[i].getValue()).intValue();
            cfg.effective_freq[i] = ((Number)spinnerEffectiveFreq[i].getValue()).intValue();
            cfg.problem_freq[i] = ((Number)spinnerProblemFreq[i].getValue()).intValue();
            // The margin is the only float field. The spinner's Float model supplies values such
            // as 2.3 directly.
            cfg.problem_margin[i] = ((Number)spinnerProblemMargin[i].getValue()).floatValue();
            // The combo index is passed straight on, so "no" becomes 0 and "3" becomes 3.
            cfg.setNotchNum(i, comboBoxNotch[i].getSelectedIndex());
        }
        
        // 1: start from current values, 2: all profiles, 4: gain only, 16: save after tuning
        cfg.general_flags = BoardParams.updateBit(cfg.general_flags, AutoPIDCfg2.G_FLAG_KEEP_CURRENT, jComboBoxInitialValues.getSelectedIndex() == 1);
        cfg.general_flags = BoardParams.updateBit(cfg.general_flags, AutoPIDCfg2.G_FLAG_ALL_PROFILES, jCheckBoxAllProfiles.isSelected());
        cfg.general_flags = BoardParams.updateBit(cfg.general_flags, AutoPIDCfg2.G_FLAG_TUNE_GAIN_ONLY, jComboBoxGainOnly.getSelectedIndex() == 1);
        cfg.general_flags = BoardParams.updateBit(cfg.general_flags, AutoPIDCfg2.G_FLAG_AUTO_SAVE, jCheckBoxAutoSave.isSelected());
        // Stored as the raw combo index 0..3. updateParams uses the same number as the index when
        // reading it back.
        cfg.startup_cfg = jComboBoxStartup.getSelectedIndex();
        cfg.multiple_systems = jCheckBoxMultipleSystems.isSelected();
        cfg.allow_gain_variation = jCheckBoxAllowGainVariation.isSelected();
        
        // Rebuilt from zero each time, so unticking a box clears its bit. For example, GCold plus
        // Cold gives 2 | 8 = 10.
        cfg.show_response = 0;
        for(int i = 0; i < checkBoxShowResponse.length; i++)
            if(checkBoxShowResponse[i].isSelected()) cfg.show_response |= 1 << i;
        
        // Only GUI mode persists to settings. In controller mode the values reach the board
        // through the command sent by the caller.
        if(isGUIMode) cfg.saveToSettings();
    }
    
//*****************************************************************************
    
    @Override
    public void onCloseDialog()
    {
    }
    
//*****************************************************************************
    

    /** Called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Three panels are built. jPanelCfg holds the per-axis and general tuning options,
        // jPanelButtonsController holds stimulus, startup and the board command buttons, and
        // jPanelButtonsModal holds result display options with start and cancel. The constructor
        // shows only one of the last two.
        jPanelCfg = new JPanel();
        jLabelTarget = new JLabel();
        jLabelRoll = new JLabel();
        jSliderGainRoll = new JSlider();
        jLabelPitch = new JLabel();
        jSliderGainPitch = new JSlider();
        jLabelYaw = new JLabel();
        jSliderGainYaw = new JSlider();
        jLabelTargetStability = new JLabel();
        jLabelTargetPrecision = new JLabel();
        jLabelAxes = new JLabel();
        jCheckBoxRoll = new JCheckBox();
        jCheckBoxPitch = new JCheckBox();
        jCheckBoxYaw = new JCheckBox();
        jLabelEffectiveFreq = new JLabel();
        jSpinnerEffectiveFreqRoll = new JSpinner();
        jSpinnerEffectiveFreqPitch = new JSpinner();
        jSpinnerEffectiveFreqYaw = new JSpinner();
        jLabelProblemFreq = new JLabel();
        jSpinnerProblemFreqRoll = new JSpinner();
        jSpinnerProblemFreqPitch = new JSpinner();
        jSpinnerProblemFreqYaw = new JSpinner();
        jLabelProblemFreqThreshold = new JLabel();
        jSpinnerProblemMarginRoll = new JSpinner();
        jSpinnerProblemMarginPitch = new JSpinner();
        jSpinnerProblemMarginYaw = new JSpinner();
        jLabelLPF = new JLabel();
        jCheckBoxLPFRoll = new JCheckBox();
        jCheckBoxLPFPitch = new JCheckBox();
        jCheckBoxLPFYaw = new JCheckBox();
        jLabelGainOnly = new JLabel();
        jComboBoxGainOnly = new JComboBox<>();
        jLabelInitialValues = new JLabel();
        jComboBoxInitialValues = new JComboBox<>();
        jButtonSetDefaults = new JButton();
        jLabelNotch = new JLabel();
        jComboBoxNotchRoll = new JComboBox<>();
        jComboBoxNotchYaw = new JComboBox<>();
        jComboBoxNotchPitch = new JComboBox<>();
        jPanelButtonsController = new JPanel();
        jButtonStart = new JButton();
        jButtonStop = new JButton();
        jButtonCancel = new JButton();
        jCheckBoxAllProfiles = new JCheckBox();
        jButtonSave = new JButton();
        jLabelStimulus = new JLabel();
        jSpinnerStimulusRoll = new JSpinner();
        jSpinnerStimulusPitch = new JSpinner();
        jSpinnerStimulusYaw = new JSpinner();
        jLabelStartup = new JLabel();
        jComboBoxStartup = new JComboBox<>();
        jCheckBoxAutoSave = new JCheckBox();
        jPanelButtonsModal = new JPanel();
        jCheckBoxMultipleSystems = new JCheckBox();
        jCheckBoxAllowGainVariation = new JCheckBox();
        jLabelShowResult = new JLabel();
        jCheckBoxGCnew = new JCheckBox();
        jCheckBoxGCold = new JCheckBox();
        jCheckBoxCnew = new JCheckBox();
        jCheckBoxCold = new JCheckBox();
        jButtonStartModal = new JButton();
        jButtonCancelModal = new JButton();

        ResourceMap resourceMap = Application.getInstance(CallaLinApp.class).getContext().getResourceMap(DialogAutoPID2.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        // Sets a floor for the window size; the packed size is what is actually used.
        setMinimumSize(new Dimension(420, 280));
        // Modal, so showing the dialog blocks input to its parent until closeDialog or
        // cancelDialog ends it.
        setModal(true);
        setName("Form"); // NOI18N
        setResizable(false);
        // The three panels are stacked in grid rows 0, 1 and 2 of the content pane.
        getContentPane().setLayout(new GridBagLayout());

        jPanelCfg.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("jPanelCfg.border.title"))); // NOI18N
        jPanelCfg.setName("jPanelCfg"); // NOI18N
        // Children are placed at fixed pixel positions. The roll, pitch and yaw columns sit at x =
        // 210, 290 and 370 throughout.
        jPanelCfg.setLayout(new AbsoluteLayout());

        jLabelTarget.setText(resourceMap.getString("jLabelTarget.text")); // NOI18N
        jLabelTarget.setName("jLabelTarget"); // NOI18N
        jPanelCfg.add(jLabelTarget, new AbsoluteConstraints(20, 20, -1, -1));

        jLabelRoll.setText(resourceMap.getString("jLabelRoll.text")); // NOI18N
        jLabelRoll.setName("jLabelRoll"); // NOI18N
        jPanelCfg.add(jLabelRoll, new AbsoluteConstraints(40, 40, -1, -1));

        // The slider runs 0..255, and 127 is the starting position until updateParams overrides
        // it.
        jSliderGainRoll.setMaximum(255);
        jSliderGainRoll.setValue(127);
        jSliderGainRoll.setName("jSliderGainRoll"); // NOI18N
        jPanelCfg.add(jSliderGainRoll, new AbsoluteConstraints(90, 40, 330, -1));

        jLabelPitch.setText(resourceMap.getString("jLabelPitch.text")); // NOI18N
        jLabelPitch.setName("jLabelPitch"); // NOI18N
        jPanelCfg.add(jLabelPitch, new AbsoluteConstraints(40, 70, -1, -1));

        jSliderGainPitch.setMaximum(255);
        jSliderGainPitch.setValue(127);
        jSliderGainPitch.setName("jSliderGainPitch"); // NOI18N
        jPanelCfg.add(jSliderGainPitch, new AbsoluteConstraints(90, 70, 330, -1));

        jLabelYaw.setText(resourceMap.getString("jLabelYaw.text")); // NOI18N
        jLabelYaw.setName("jLabelYaw"); // NOI18N
        jPanelCfg.add(jLabelYaw, new AbsoluteConstraints(40, 100, -1, -1));

        jSliderGainYaw.setMaximum(255);
        jSliderGainYaw.setValue(127);
        jSliderGainYaw.setName("jSliderGainYaw"); // NOI18N
        jPanelCfg.add(jSliderGainYaw, new AbsoluteConstraints(90, 100, 330, -1));

        jLabelTargetStability.setHorizontalAlignment(SwingConstants.LEFT);
        jLabelTargetStability.setText(resourceMap.getString("jLabelTargetStability.text")); // NOI18N
        jLabelTargetStability.setName("jLabelTargetStability"); // NOI18N
        jPanelCfg.add(jLabelTargetStability, new AbsoluteConstraints(90, 120, 150, -1));

        jLabelTargetPrecision.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabelTargetPrecision.setText(resourceMap.getString("jLabelTargetPrecision.text")); // NOI18N
        jLabelTargetPrecision.setName("jLabelTargetPrecision"); // NOI18N
        jPanelCfg.add(jLabelTargetPrecision, new AbsoluteConstraints(250, 120, 160, -1));

        jLabelAxes.setText(resourceMap.getString("jLabelAxes.text")); // NOI18N
        jLabelAxes.setName("jLabelAxes"); // NOI18N
        jPanelCfg.add(jLabelAxes, new AbsoluteConstraints(20, 150, -1, -1));

        // All three axes start ticked. updateParams replaces this with cfg's axis flags right
        // after construction.
        jCheckBoxRoll.setSelected(true);
        jCheckBoxRoll.setText(resourceMap.getString("labelRoll.text")); // NOI18N
        jCheckBoxRoll.setName("jCheckBoxRoll"); // NOI18N
        jPanelCfg.add(jCheckBoxRoll, new AbsoluteConstraints(210, 150, -1, -1));

        jCheckBoxPitch.setSelected(true);
        jCheckBoxPitch.setText(resourceMap.getString("labelPitch.text")); // NOI18N
        jCheckBoxPitch.setName("jCheckBoxPitch"); // NOI18N
        jPanelCfg.add(jCheckBoxPitch, new AbsoluteConstraints(290, 150, -1, -1));

        jCheckBoxYaw.setSelected(true);
        jCheckBoxYaw.setText(resourceMap.getString("labelYaw.text")); // NOI18N
        jCheckBoxYaw.setName("jCheckBoxYaw"); // NOI18N
        jPanelCfg.add(jCheckBoxYaw, new AbsoluteConstraints(370, 150, -1, -1));

        jLabelEffectiveFreq.setText(resourceMap.getString("jLabelEffectiveFreq.text")); // NOI18N
        jLabelEffectiveFreq.setName("jLabelEffectiveFreq"); // NOI18N
        jPanelCfg.add(jLabelEffectiveFreq, new AbsoluteConstraints(20, 180, -1, -1));

        // The arguments are initial value, minimum, maximum and step: start at 5, range 5..50,
        // step 1.
        jSpinnerEffectiveFreqRoll.setModel(new SpinnerNumberModel(5, 5, 50, 1));
        jSpinnerEffectiveFreqRoll.setName("jSpinnerEffectiveFreqRoll"); // NOI18N
        jPanelCfg.add(jSpinnerEffectiveFreqRoll, new AbsoluteConstraints(210, 180, 60, -1));

        jSpinnerEffectiveFreqPitch.setModel(new SpinnerNumberModel(5, 5, 50, 1));
        jSpinnerEffectiveFreqPitch.setName("jSpinnerEffectiveFreqPitch"); // NOI18N
        jPanelCfg.add(jSpinnerEffectiveFreqPitch, new AbsoluteConstraints(290, 180, 60, -1));

        jSpinnerEffectiveFreqYaw.setModel(new SpinnerNumberModel(5, 5, 50, 1));
        jSpinnerEffectiveFreqYaw.setName("jSpinnerEffectiveFreqYaw"); // NOI18N
        jPanelCfg.add(jSpinnerEffectiveFreqYaw, new AbsoluteConstraints(370, 180, 60, -1));

        jLabelProblemFreq.setText(resourceMap.getString("jLabelProblemFreq.text")); // NOI18N
        jLabelProblemFreq.setName("jLabelProblemFreq"); // NOI18N
        jPanelCfg.add(jLabelProblemFreq, new AbsoluteConstraints(20, 210, -1, -1));

        // Same initial value and minimum as the effective frequency, but the ceiling is 255.
        jSpinnerProblemFreqRoll.setModel(new SpinnerNumberModel(5, 5, 255, 1));
        jSpinnerProblemFreqRoll.setName("jSpinnerProblemFreqRoll"); // NOI18N
        jPanelCfg.add(jSpinnerProblemFreqRoll, new AbsoluteConstraints(210, 210, 60, -1));

        jSpinnerProblemFreqPitch.setModel(new SpinnerNumberModel(5, 5, 255, 1));
        jSpinnerProblemFreqPitch.setName("jSpinnerProblemFreqPitch"); // NOI18N
        jPanelCfg.add(jSpinnerProblemFreqPitch, new AbsoluteConstraints(290, 210, 60, -1));

        jSpinnerProblemFreqYaw.setModel(new SpinnerNumberModel(5, 5, 255, 1));
        jSpinnerProblemFreqYaw.setName("jSpinnerProblemFreqYaw"); // NOI18N
        jPanelCfg.add(jSpinnerProblemFreqYaw, new AbsoluteConstraints(370, 210, 60, -1));

        jLabelProblemFreqThreshold.setText(resourceMap.getString("jLabelProblemFreqThreshold.text")); // NOI18N
        jLabelProblemFreqThreshold.setName("jLabelProblemFreqThreshold"); // NOI18N
        jPanelCfg.add(jLabelProblemFreqThreshold, new AbsoluteConstraints(20, 240, -1, -1));

        // Float objects make getValue return Float. The range is 0.0 to 25.5 in steps of 0.1.
        jSpinnerProblemMarginRoll.setModel(new SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(25.5f), Float.valueOf(0.1f)));
        jSpinnerProblemMarginRoll.setName("jSpinnerProblemMarginRoll"); // NOI18N
        jPanelCfg.add(jSpinnerProblemMarginRoll, new AbsoluteConstraints(210, 240, 60, -1));

        jSpinnerProblemMarginPitch.setModel(new SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(25.5f), Float.valueOf(0.1f)));
        jSpinnerProblemMarginPitch.setName("jSpinnerProblemMarginPitch"); // NOI18N
        jPanelCfg.add(jSpinnerProblemMarginPitch, new AbsoluteConstraints(290, 240, 60, -1));

        jSpinnerProblemMarginYaw.setModel(new SpinnerNumberModel(Float.valueOf(0.0f), Float.valueOf(0.0f), Float.valueOf(25.5f), Float.valueOf(0.1f)));
        jSpinnerProblemMarginYaw.setName("jSpinnerProblemMarginYaw"); // NOI18N
        jPanelCfg.add(jSpinnerProblemMarginYaw, new AbsoluteConstraints(370, 240, 60, -1));

        jLabelLPF.setText(resourceMap.getString("jLabelLPF.text")); // NOI18N
        jLabelLPF.setName("jLabelLPF"); // NOI18N
        jPanelCfg.add(jLabelLPF, new AbsoluteConstraints(20, 270, -1, -1));

        jCheckBoxLPFRoll.setName("jCheckBoxLPFRoll"); // NOI18N
        jPanelCfg.add(jCheckBoxLPFRoll, new AbsoluteConstraints(210, 270, -1, -1));

        jCheckBoxLPFPitch.setName("jCheckBoxLPFPitch"); // NOI18N
        jPanelCfg.add(jCheckBoxLPFPitch, new AbsoluteConstraints(290, 270, -1, -1));

        jCheckBoxLPFYaw.setText(resourceMap.getString("jCheckBoxLPFYaw.text")); // NOI18N
        jCheckBoxLPFYaw.setName("jCheckBoxLPFYaw"); // NOI18N
        jPanelCfg.add(jCheckBoxLPFYaw, new AbsoluteConstraints(370, 270, -1, -1));

        jLabelGainOnly.setText(resourceMap.getString("jLabelGainOnly.text")); // NOI18N
        jLabelGainOnly.setName("jLabelGainOnly"); // NOI18N
        jPanelCfg.add(jLabelGainOnly, new AbsoluteConstraints(20, 330, -1, -1));

        // Entry order matters: index 1 sets the gain-only flag in applyParams.
        jComboBoxGainOnly.setModel(new DefaultComboBoxModel<>(new String[] { "All parameters (slower)", "Only the gain (faster)" }));
        jComboBoxGainOnly.setName("jComboBoxGainOnly"); // NOI18N
        jPanelCfg.add(jComboBoxGainOnly, new AbsoluteConstraints(210, 330, 230, -1));

        jLabelInitialValues.setText(resourceMap.getString("jLabelInitialValues.text")); // NOI18N
        jLabelInitialValues.setName("jLabelInitialValues"); // NOI18N
        jPanelCfg.add(jLabelInitialValues, new AbsoluteConstraints(20, 360, -1, -1));

        // Entry order matters: index 1 sets the keep-current flag in applyParams.
        jComboBoxInitialValues.setModel(new DefaultComboBoxModel<>(new String[] { "Start from zero (slower)", "Start from current values (faster)" }));
        jComboBoxInitialValues.setName("jComboBoxInitialValues"); // NOI18N
        jPanelCfg.add(jComboBoxInitialValues, new AbsoluteConstraints(210, 360, 230, -1));

        // Binds buttons to this dialog's @Action methods by method name. Here
        // "buttonResetToDefaults" resolves to the method of that name further down, so renaming a
        // method breaks its button.
        ActionMap actionMap = Application.getInstance(CallaLinApp.class).getContext().getActionMap(DialogAutoPID2.class, this);
        jButtonSetDefaults.setAction(actionMap.get("buttonResetToDefaults")); // NOI18N
        // setText after setAction replaces the action's text with the resource string for this
        // button.
        jButtonSetDefaults.setText(resourceMap.getString("jButtonSetDefaults.text")); // NOI18N
        jButtonSetDefaults.setName("jButtonSetDefaults"); // NOI18N
        jPanelCfg.add(jButtonSetDefaults, new AbsoluteConstraints(20, 390, 150, -1));

        jLabelNotch.setText(resourceMap.getString("jLabelNotch.text")); // NOI18N
        jLabelNotch.setName("jLabelNotch"); // NOI18N
        jPanelCfg.add(jLabelNotch, new AbsoluteConstraints(20, 300, -1, -1));

        // The entry index equals the notch count passed to setNotchNum. The combos are created out
        // of column order, but their x positions still place them as roll, pitch, yaw.
        jComboBoxNotchRoll.setModel(new DefaultComboBoxModel<>(new String[] { "no", "1", "2", "3" }));
        jComboBoxNotchRoll.setName("jComboBoxNotchRoll"); // NOI18N
        jPanelCfg.add(jComboBoxNotchRoll, new AbsoluteConstraints(210, 300, 60, -1));

        jComboBoxNotchYaw.setModel(new DefaultComboBoxModel<>(new String[] { "no", "1", "2", "3" }));
        jComboBoxNotchYaw.setName("jComboBoxNotchYaw"); // NOI18N
        jPanelCfg.add(jComboBoxNotchYaw, new AbsoluteConstraints(370, 300, 60, -1));

        jComboBoxNotchPitch.setModel(new DefaultComboBoxModel<>(new String[] { "no", "1", "2", "3" }));
        jComboBoxNotchPitch.setName("jComboBoxNotchPitch"); // NOI18N
        jPanelCfg.add(jComboBoxNotchPitch, new AbsoluteConstraints(290, 300, 60, -1));

        // The configuration panel goes in the top row, anchored to the top-left.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 15;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        getContentPane().add(jPanelCfg, gridBagConstraints);

        jPanelButtonsController.setName("jPanelButtonsController"); // NOI18N
        jPanelButtonsController.setLayout(new AbsoluteLayout());

        // Start, Stop and Save on this panel send commands to the board through their bound
        // actions.
        jButtonStart.setAction(actionMap.get("buttonStart")); // NOI18N
        jButtonStart.setText(resourceMap.getString("jButtonStart.text")); // NOI18N
        jButtonStart.setName("jButtonStart"); // NOI18N
        jPanelButtonsController.add(jButtonStart, new AbsoluteConstraints(60, 170, 120, -1));

        jButtonStop.setAction(actionMap.get("buttonStop")); // NOI18N
        jButtonStop.setText(resourceMap.getString("jButtonStop.text")); // NOI18N
        jButtonStop.setName("jButtonStop"); // NOI18N
        jPanelButtonsController.add(jButtonStop, new AbsoluteConstraints(190, 170, 120, -1));

        jButtonCancel.setAction(actionMap.get("buttonCancel")); // NOI18N
        jButtonCancel.setText(resourceMap.getString("jButtonCancel.text")); // NOI18N
        jButtonCancel.setName("jButtonCancel"); // NOI18N
        jPanelButtonsController.add(jButtonCancel, new AbsoluteConstraints(320, 170, 120, -1));

        jCheckBoxAllProfiles.setText(resourceMap.getString("jCheckBoxAllProfiles.text")); // NOI18N
        jCheckBoxAllProfiles.setName("jCheckBoxAllProfiles"); // NOI18N
        jPanelButtonsController.add(jCheckBoxAllProfiles, new AbsoluteConstraints(20, 100, -1, -1));

        jButtonSave.setAction(actionMap.get("buttonSave")); // NOI18N
        jButtonSave.setText(resourceMap.getString("jButtonSave.text")); // NOI18N
        jButtonSave.setName("jButtonSave"); // NOI18N
        jPanelButtonsController.add(jButtonSave, new AbsoluteConstraints(20, 140, 250, -1));

        jLabelStimulus.setText(resourceMap.getString("jLabelStimulus.text")); // NOI18N
        jLabelStimulus.setName("jLabelStimulus"); // NOI18N
        jPanelButtonsController.add(jLabelStimulus, new AbsoluteConstraints(20, 20, -1, -1));

        // Stimulus spinners range 1..255 with step 1 and start at 1.
        jSpinnerStimulusRoll.setModel(new SpinnerNumberModel(1, 1, 255, 1));
        jSpinnerStimulusRoll.setName("jSpinnerStimulusRoll"); // NOI18N
        jPanelButtonsController.add(jSpinnerStimulusRoll, new AbsoluteConstraints(210, 20, 60, -1));

        jSpinnerStimulusPitch.setModel(new SpinnerNumberModel(1, 1, 255, 1));
        jSpinnerStimulusPitch.setName("jSpinnerStimulusPitch"); // NOI18N
        jPanelButtonsController.add(jSpinnerStimulusPitch, new AbsoluteConstraints(290, 20, 60, -1));

        jSpinnerStimulusYaw.setModel(new SpinnerNumberModel(1, 1, 255, 1));
        jSpinnerStimulusYaw.setName("jSpinnerStimulusYaw"); // NOI18N
        jPanelButtonsController.add(jSpinnerStimulusYaw, new AbsoluteConstraints(370, 20, 60, -1));

        jLabelStartup.setText(resourceMap.getString("jLabelStartup.text")); // NOI18N
        jLabelStartup.setName("jLabelStartup"); // NOI18N
        jPanelButtonsController.add(jLabelStartup, new AbsoluteConstraints(20, 50, -1, -1));

        // The entry index is the value stored in startup_cfg, from 0 for "Disabled" to 3 for the
        // blank entry.
        jComboBoxStartup.setModel(new DefaultComboBoxModel<>(new String[] { "Disabled", "Tune gain only (faster)", "Tune all parameters (slower)", " " }));
        jComboBoxStartup.setName("jComboBoxStartup"); // NOI18N
        jPanelButtonsController.add(jComboBoxStartup, new AbsoluteConstraints(210, 50, 210, -1));

        jCheckBoxAutoSave.setText(resourceMap.getString("jCheckBoxAutoSave.text")); // NOI18N
        jCheckBoxAutoSave.setName("jCheckBoxAutoSave"); // NOI18N
        jPanelButtonsController.add(jCheckBoxAutoSave, new AbsoluteConstraints(280, 140, -1, -1));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 15;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // The controller panel takes row 1 and is shown only outside GUI mode.
        getContentPane().add(jPanelButtonsController, gridBagConstraints);

        // The modal panel takes row 2 and is shown only in GUI mode, with a 5-pixel empty margin.
        jPanelButtonsModal.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanelButtonsModal.setName("jPanelButtonsModal"); // NOI18N
        jPanelButtonsModal.setLayout(new AbsoluteLayout());

        jCheckBoxMultipleSystems.setText(resourceMap.getString("jCheckBoxMultipleSystems.text")); // NOI18N
        jCheckBoxMultipleSystems.setName("jCheckBoxMultipleSystems"); // NOI18N
        jPanelButtonsModal.add(jCheckBoxMultipleSystems, new AbsoluteConstraints(20, 10, -1, -1));

        jCheckBoxAllowGainVariation.setText(resourceMap.getString("jCheckBoxAllowGainVariation.text")); // NOI18N
        jCheckBoxAllowGainVariation.setName("jCheckBoxAllowGainVariation"); // NOI18N
        jPanelButtonsModal.add(jCheckBoxAllowGainVariation, new AbsoluteConstraints(50, 30, -1, -1));

        jLabelShowResult.setText(resourceMap.getString("jLabelShowResult.text")); // NOI18N
        jLabelShowResult.setName("jLabelShowResult"); // NOI18N
        jPanelButtonsModal.add(jLabelShowResult, new AbsoluteConstraints(20, 70, -1, -1));

        jCheckBoxGCnew.setText(resourceMap.getString("jCheckBoxGCnew.text")); // NOI18N
        jCheckBoxGCnew.setName("jCheckBoxGCnew"); // NOI18N
        jPanelButtonsModal.add(jCheckBoxGCnew, new AbsoluteConstraints(140, 70, -1, -1));

        jCheckBoxGCold.setText(resourceMap.getString("jCheckBoxGCold.text")); // NOI18N
        jCheckBoxGCold.setName("jCheckBoxGCold"); // NOI18N
        jPanelButtonsModal.add(jCheckBoxGCold, new AbsoluteConstraints(140, 90, -1, -1));

        jCheckBoxCnew.setText(resourceMap.getString("jCheckBoxCnew.text")); // NOI18N
        jCheckBoxCnew.setName("jCheckBoxCnew"); // NOI18N
        jPanelButtonsModal.add(jCheckBoxCnew, new AbsoluteConstraints(140, 110, -1, -1));

        jCheckBoxCold.setText(resourceMap.getString("jCheckBoxCold.text")); // NOI18N
        jCheckBoxCold.setName("jCheckBoxCold"); // NOI18N
        jPanelButtonsModal.add(jCheckBoxCold, new AbsoluteConstraints(140, 130, -1, -1));

        jButtonStartModal.setAction(actionMap.get("buttonStartModal")); // NOI18N
        jButtonStartModal.setText(resourceMap.getString("jButtonStartModal.text")); // NOI18N
        jButtonStartModal.setName("jButtonStartModal"); // NOI18N
        jPanelButtonsModal.add(jButtonStartModal, new AbsoluteConstraints(140, 170, 120, -1));

        // Both Cancel buttons share the buttonCancel action.
        jButtonCancelModal.setAction(actionMap.get("buttonCancel")); // NOI18N
        jButtonCancelModal.setText(resourceMap.getString("jButtonCancelModal.text")); // NOI18N
        jButtonCancelModal.setName("jButtonCancelModal"); // NOI18N
        jPanelButtonsModal.add(jButtonCancelModal, new AbsoluteConstraints(270, 170, 120, -1));

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.ipadx = 15;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 0, 2, 0);
        getContentPane().add(jPanelButtonsModal, gridBagConstraints);

        // Sizes the dialog for every panel. The constructor packs again after hiding one of them.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    @Action
    public void buttonStart()
    {
        // Copies the widgets into cfg first, so both the stored copy and the command carry the
        // values on screen.
        applyParams();
        
        // With auto-save enabled, the current board params get a copy of cfg before the start
        // command is sent.
        if(cfg.isAutoSave()) saveCfgToParams();
        
        // action 2: start and save, 1: start
        if(sendCmdAutoPid2(cfg.isAutoSave() ? AutoPIDCfg2.CMD_ACTION_START_SAVE : AutoPIDCfg2.CMD_ACTION_START))
            CallaLinApp.mainView.updateStatus(resourceMap.getString("info.auto_pid_started"));
        else CallaLinApp.mainView.showErrorMessage(resourceMap.getString("error.auto_pid_not_started"));
    }
    
    /**
     * Stores a clone of cfg as the current board params' auto-tuning block, if current params
     * exist. Any exception from the clone is ignored, which leaves the previous block in place
     * without a message.
     */
    void saveCfgToParams()
    {
        if(BoardParams.getCurParams() != null)
            try{ BoardParams.getCurParams().auto_pid_cfg2 = cfg.clone(); } catch(Exception e) {}
    }
    
    @Action
    public void buttonSave()
    {
        // Same order as buttonStart: widgets into cfg, then cfg into the board params, then the
        // command.
        applyParams();
        saveCfgToParams();
        
        // action 3: save configuration only
        if(sendCmdAutoPid2(AutoPIDCfg2.CMD_ACTION_SAVE))
            CallaLinApp.mainView.updateStatus(resourceMap.getString("info.auto_pid_cfg_saved"));
        else CallaLinApp.mainView.showErrorMessage(resourceMap.getString("error.auto_pid_cfg_not_saved"));
    }
    
    /**
     * Builds command 108 from the action byte, then writeEmptyArr(10), then the configuration for
     * action values up to 3. It returns the confirmation result, or false after logging if
     * anything throws. An action value above 3 sends no configuration.
     */
    private boolean sendCmdAutoPid2(int action)
    {
        try
        {
            // The command id is written as a literal.
            SerialCommand cmd = new SerialCommand(108);
            cmd.writeByte(action);
            cmd.writeEmptyArr(10);
            // actions up to 3 carry the configuration
            if(action <= 3) cfg.write(cmd);
            // Passes a 3000 ms wait to the confirmation helper, and its boolean becomes this
            // method's result.
            return CommandResponseListener.sendCommandAndWaitConfirm(cmd, 3000L);
        }
        catch(Exception e)
        {
            // Failures show up only in the log here; the callers decide whether the user sees a
            // message.
            logger.error("Failed to send CMD_AUTO_PID2: " + e.toString());
            return false;
        }
    }
    
    /**
     * Sends no configuration and doesn't call applyParams, so unsaved edits in the dialog remain
     * unsent. A failed send shows no error, only the log line from sendCmdAutoPid2.
     */
    @Action
    public void buttonStop()
    {        
        // action 5: stop tuning
        if(sendCmdAutoPid2(AutoPIDCfg2.CMD_ACTION_STOP))
            CallaLinApp.mainView.updateStatus(resourceMap.getString("info.auto_pid_stopped"));
    }
    
    /**
     * Shared by both Cancel buttons. Unlike buttonStartModal, it doesn't apply the widgets to cfg.
     */
    @Action
    public void buttonCancel()
    {
        cancelDialog();
    }
    
    /**
     * applyParams also saves to settings in GUI mode. The dialog then closes with result 1, and
     * the caller can read the values through getCurrentConfig.
     */
    @Action
    public void buttonStartModal()
    {
        applyParams();
        closeDialog(1);
    }

    /**
     * Replaces cfg with defaults and refreshes the widgets. Nothing is sent, stored in board
     * params or saved to settings until a later action calls applyParams.
     */
    @Action
    public void buttonResetToDefaults()
    {
        cfg = new AutoPIDCfg2();
        updateParams();
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonCancel;
    private JButton jButtonCancelModal;
    private JButton jButtonSave;
    private JButton jButtonSetDefaults;
    private JButton jButtonStart;
    private JButton jButtonStartModal;
    private JButton jButtonStop;
    private JCheckBox jCheckBoxAllProfiles;
    private JCheckBox jCheckBoxAllowGainVariation;
    private JCheckBox jCheckBoxAutoSave;
    private JCheckBox jCheckBoxCnew;
    private JCheckBox jCheckBoxCold;
    private JCheckBox jCheckBoxGCnew;
    private JCheckBox jCheckBoxGCold;
    private JCheckBox jCheckBoxLPFPitch;
    private JCheckBox jCheckBoxLPFRoll;
    private JCheckBox jCheckBoxLPFYaw;
    private JCheckBox jCheckBoxMultipleSystems;
    private JCheckBox jCheckBoxPitch;
    private JCheckBox jCheckBoxRoll;
    private JCheckBox jCheckBoxYaw;
    /**
     * The combo fields are raw JComboBox types, and the code reads and writes them only through
     * their selected index.
     */
    private JComboBox jComboBoxGainOnly;
    private JComboBox jComboBoxInitialValues;
    private JComboBox jComboBoxNotchPitch;
    private JComboBox jComboBoxNotchRoll;
    private JComboBox jComboBoxNotchYaw;
    private JComboBox jComboBoxStartup;
    private JLabel jLabelAxes;
    private JLabel jLabelEffectiveFreq;
    private JLabel jLabelGainOnly;
    private JLabel jLabelInitialValues;
    private JLabel jLabelLPF;
    private JLabel jLabelNotch;
    private JLabel jLabelPitch;
    private JLabel jLabelProblemFreq;
    private JLabel jLabelProblemFreqThreshold;
    private JLabel jLabelRoll;
    private JLabel jLabelShowResult;
    private JLabel jLabelStartup;
    private JLabel jLabelStimulus;
    private JLabel jLabelTarget;
    private JLabel jLabelTargetPrecision;
    private JLabel jLabelTargetStability;
    private JLabel jLabelYaw;
    private JPanel jPanelButtonsController;
    private JPanel jPanelButtonsModal;
    private JPanel jPanelCfg;
    private JSlider jSliderGainPitch;
    private JSlider jSliderGainRoll;
    private JSlider jSliderGainYaw;
    private JSpinner jSpinnerEffectiveFreqPitch;
    private JSpinner jSpinnerEffectiveFreqRoll;
    private JSpinner jSpinnerEffectiveFreqYaw;
    private JSpinner jSpinnerProblemFreqPitch;
    private JSpinner jSpinnerProblemFreqRoll;
    private JSpinner jSpinnerProblemFreqYaw;
    private JSpinner jSpinnerProblemMarginPitch;
    private JSpinner jSpinnerProblemMarginRoll;
    private JSpinner jSpinnerProblemMarginYaw;
    private JSpinner jSpinnerStimulusPitch;
    private JSpinner jSpinnerStimulusRoll;
    private JSpinner jSpinnerStimulusYaw;
    // End of variables declaration//GEN-END:variables

//*****************************************************************************
}
