/*
 * Mirrors the adjustable-variables block of the board parameters in two slot tables and a LUT text
 * area: updateBoardParams fills the widgets from adj_vars_cfg and adj_vars_LUT, and
 * applyBoardParams writes them back with each cell clamped to one byte. Selection, cell edits and
 * the two spinners keep four volatile fields current for the realtime thread that builds command
 * 46. Its reply goes to onAdjVarsState, which decodes it on the caller's thread and sets the state
 * labels on the event thread. The read and write actions exchange this block alone, with selector
 * 51.
 */
package sbgc.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;

import callalin.CallaLinApp;
import callalin.CallaLinView;

/**
 * The adjustable-variables tab: trigger slots and analog slots that bind input signals to
 * variables, the variables' LUT text, and their live state while the tab is shown.
 * <p>
 * The 32 bytes of {@link BoardParams#adj_vars_cfg} are laid out as 5 trigger slots
 * {@code [source, action]}, then 5 analog slots {@code [source, variable, min, max]}, then 2
 * reserved bytes.
 */
public class TabbedPanelAdjVars extends TabbedPanelBase implements ITabbedPanel {

    public static final int TRIGGER_SLOTS = 5;
    public static final int ANALOG_SLOTS = 5;
    /**
     * Analog slots begin after the five two-byte trigger slots, at byte 10; analog slot 4's max is
     * byte 10 + 4*4 + 3 = 29, so bytes 30 and 31 stay reserved.
     */
    static final int ANALOG_OFFSET = TRIGGER_SLOTS * 2;

    /** One analog slot: the source signal that drives a variable within [min, max]. */
    public static class AdjVar {
        public int src_ch;
        public int var_id;
        public int min;
        public int max;
    }

    /** Sent in command 46 by the realtime thread: the trigger slot whose state is shown. */
    public volatile int trigger_cur_slot;
    /** Sent in command 46: the analog slot whose state is shown, or null. */
    public volatile AdjVar selectedVar;
    /** Sent in command 46: the LUT entry whose state is shown. */
    public volatile int showLUTSignalId;
    /**
     * The spinner limits the variable id to 0..255, while the signal id spans 0..65535.
     */
    public volatile int showLUTVarId;

    /**
     * Column 0 of both models holds the 1-based slot number and cannot be edited; the other
     * columns hold the slot's bytes in cfg order.
     */
    private final DefaultTableModel triggerModel;
    private final DefaultTableModel analogModel;
    private final JTable tableTriggers;
    private final JTable tableAnalog;
    private final JTextArea textLUT;
    private final JSpinner spinnerLUTSignal;
    private final JSpinner spinnerLUTVar;
    private final JLabel labelTriggerState;
    private final JLabel labelVarState;
    private final JLabel labelLUTState;

    public TabbedPanelAdjVars(CallaLinView mainView) {
        super(mainView);
        setName("AdjVars");

        triggerModel = intTableModel(new String[] { "colSlot", "colSource", "colAction" }, TRIGGER_SLOTS);
        tableTriggers = slotTable(triggerModel);
        // Skips the -1 reported when the selection clears, so the last chosen slot stays the one
        // requested.
        tableTriggers.getSelectionModel().addListSelectionListener(e -> {
            if (tableTriggers.getSelectedRow() >= 0) trigger_cur_slot = tableTriggers.getSelectedRow();
        });
        labelTriggerState = new JLabel("-");
        add(group("groupTriggers", tableTriggers, labelTriggerState));

        analogModel = intTableModel(new String[] { "colSlot", "colSource", "colVariable", "colMin", "colMax" }, ANALOG_SLOTS);
        tableAnalog = slotTable(analogModel);
        // Rebuilt on selection and on any cell edit, so an edited source or range of the selected
        // slot reaches selectedVar without reselecting the row.
        tableAnalog.getSelectionModel().addListSelectionListener(e -> updateSelectedVar());
        analogModel.addTableModelListener(e -> updateSelectedVar());
        labelVarState = new JLabel("-");
        add(group("groupAnalog", tableAnalog, labelVarState));

        JPanel groupLUT = new JPanel(new BorderLayout(5, 5));
        groupLUT.setBorder(BorderFactory.createTitledBorder(resourceMap.getString("groupLUT.border.title")));
        textLUT = new JTextArea(12, 40);
        textLUT.setToolTipText(resourceMap.getString("textLUT.toolTipText"));
        groupLUT.add(new JScrollPane(textLUT), BorderLayout.CENTER);
        JPanel showLUT = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        spinnerLUTSignal = new JSpinner(spinnerModel_word());
        // Each spinner change is copied straight into its volatile field, bounded only by the
        // spinner's own range.
        spinnerLUTSignal.addChangeListener(e -> showLUTSignalId = (Integer) spinnerLUTSignal.getValue());
        spinnerLUTVar = new JSpinner(spinnerModel_255u());
        spinnerLUTVar.addChangeListener(e -> showLUTVarId = (Integer) spinnerLUTVar.getValue());
        labelLUTState = new JLabel("-");
        showLUT.add(new JLabel(resourceMap.getString("labelLUTSignal.text")));
        showLUT.add(spinnerLUTSignal);
        showLUT.add(new JLabel(resourceMap.getString("labelLUTVar.text")));
        showLUT.add(spinnerLUTVar);
        showLUT.add(labelLUTState);
        groupLUT.add(showLUT, BorderLayout.SOUTH);
        add(groupLUT);

        ActionMap actionMap = Application.getInstance(CallaLinApp.class).getContext().getActionMap(TabbedPanelAdjVars.class, this);
        JPanel buttons = new JPanel(new GridLayout(2, 1, 5, 5));
        for (String name : new String[] { "readAdjVars", "writeAdjVars" }) {
            buttons.add(button(actionMap, name));
        }
        add(buttons);
        tableTriggers.setName("tableTriggers");
        tableAnalog.setName("tableAnalog");
        textLUT.setName("textLUT");
        spinnerLUTSignal.setName("spinnerLUTSignal");
        spinnerLUTVar.setName("spinnerLUTVar");
        labelVarState.setName("labelVarState");
        labelLUTState.setName("labelLUTState");
        // Must come last: it moves every component added above into the wrapping scroll panel and
        // applies the board's group visibility.
        prepareLayout();
    }

    private DefaultTableModel intTableModel(String[] columnKeys, int rows) {
        String[] names = new String[columnKeys.length];
        for (int i = 0; i < names.length; i++) names[i] = resourceMap.getString(columnKeys[i] + ".text");
        DefaultTableModel m = new DefaultTableModel(names, rows) {
            @Override
            public Class<?> getColumnClass(int col) {
                // Integer columns make JTable edit cells as numbers, so typed text that is not a
                // number is refused.
                return Integer.class;
            }

            @Override
            public boolean isCellEditable(int row, int col) {
                return col > 0;
            }
        };
        // Slots are shown as 1..rows while cfg uses 0-based rows; data cells start at 0 rather
        // than null.
        for (int r = 0; r < rows; r++) {
            m.setValueAt(r + 1, r, 0);
            for (int c = 1; c < names.length; c++) m.setValueAt(0, r, c);
        }
        return m;
    }

    private JTable slotTable(DefaultTableModel m) {
        JTable t = new JTable(m);
        t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Viewport of 80 px per column and exactly the rows: with 5 columns, 5 rows and a 16 px
        // row height it is 400 by 80.
        t.setPreferredScrollableViewportSize(new Dimension(80 * m.getColumnCount(), t.getRowHeight() * m.getRowCount()));
        return t;
    }

    private JPanel group(String name, JTable table, JLabel state) {
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.setBorder(BorderFactory.createTitledBorder(resourceMap.getString(name + ".border.title")));
        p.add(new JScrollPane(table), BorderLayout.CENTER);
        p.add(state, BorderLayout.SOUTH);
        return p;
    }

    private int cell(DefaultTableModel m, int row, int col) {
        Object v = m.getValueAt(row, col);
        // A cell that is not an Integer reads as 0, and others are clamped to one unsigned byte:
        // -3 gives 0, 300 gives 255.
        return v instanceof Integer ? Math.max(0, Math.min(255, (Integer) v)) : 0;
    }

    /** Replaces selectedVar by the selected analog slot's current values. */
    private void updateSelectedVar() {
        int row = tableAnalog.getSelectedRow();
        // With no row selected the previous selectedVar is kept.
        if (row < 0) return;
        // A new object is published instead of changing the old one, so a reader of the volatile
        // field never sees a mix of two slots' values.
        AdjVar v = new AdjVar();
        v.src_ch = cell(analogModel, row, 1);
        v.var_id = cell(analogModel, row, 2);
        v.min = cell(analogModel, row, 3);
        v.max = cell(analogModel, row, 4);
        selectedVar = v;
    }

    @Override
    public void updateBoardParams(BoardParams params) throws Exception {
        int[] cfg = params.adj_vars_cfg;
        for (int r = 0; r < TRIGGER_SLOTS; r++) {
            // Trigger slot r, column c (source, action) is byte r*2 + c; slot 2's action is byte
            // 5.
            for (int c = 0; c < 2; c++) triggerModel.setValueAt(cfg[r * 2 + c], r, c + 1);
        }
        for (int r = 0; r < ANALOG_SLOTS; r++) {
            // Analog slot r, column c is byte 10 + r*4 + c; slot 1's min (c = 2) is byte 16.
            for (int c = 0; c < 4; c++) analogModel.setValueAt(cfg[ANALOG_OFFSET + r * 4 + c], r, c + 1);
        }
        textLUT.setText(params.adj_vars_LUT != null ? params.adj_vars_LUT : "");
        textLUT.setCaretPosition(0);
    }

    @Override
    public void updateBoardVerUI() {
        // On boards without LUT support the text stays shown but cannot be edited.
        textLUT.setEnabled(BoardInfo.hasAdjVarsLUT());
    }

    @Override
    public void applyBoardParams(BoardParams params) throws Exception {
        // Commits an edit still in progress; otherwise the value being typed is not in the model
        // and is left out of cfg.
        if (tableTriggers.isEditing()) tableTriggers.getCellEditor().stopCellEditing();
        if (tableAnalog.isEditing()) tableAnalog.getCellEditor().stopCellEditing();
        int[] cfg = params.adj_vars_cfg;
        for (int r = 0; r < TRIGGER_SLOTS; r++) {
            for (int c = 0; c < 2; c++) cfg[r * 2 + c] = cell(triggerModel, r, c + 1);
        }
        for (int r = 0; r < ANALOG_SLOTS; r++) {
            for (int c = 0; c < 4; c++) cfg[ANALOG_OFFSET + r * 4 + c] = cell(analogModel, r, c + 1);
        }
        String lut = textLUT.getText();
        // Blank text is stored as null, which updateBoardParams shows as empty; other text is kept
        // untrimmed.
        params.adj_vars_LUT = lut.trim().isEmpty() ? null : lut;
    }

    /**
     * Shows the reply to command 46: {@code [u8 trigger slot][s16 trigger signal][s16 selected
     * variable's signal][s16 selected variable's value][s16 LUT signal][s16 LUT value]}. May be
     * called on any thread.
     */
    public void onAdjVarsState(SerialCommand cmd) throws IOException {
        // Fields are read in reply order on the caller's thread, so only the decoded numbers reach
        // the event thread.
        int slot = cmd.readByte();
        int triggerSignal = cmd.readWordSigned();
        int varSignal = cmd.readWordSigned();
        int varValue = cmd.readWordSigned();
        int lutSignal = cmd.readWordSigned();
        int lutValue = cmd.readWordSigned();
        SwingUtilities.invokeLater(() -> {
            // The slot is shown 1-based, like the table's slot column.
            labelTriggerState.setText(resourceMap.getString("labelTriggerState.text", slot + 1, triggerSignal));
            // Shows "-" until an analog slot has been selected, whatever the reply holds for it.
            labelVarState.setText(selectedVar == null ? "-" : resourceMap.getString("labelVarState.text", varSignal, varValue));
            labelLUTState.setText(resourceMap.getString("labelLUTState.text", lutSignal, lutValue));
        });
    }

    public boolean isConnected() {
        return mainView.isConnected();
    }

    /** Reads the adjustable variables and their LUT only (reader selector 51). */
    @Action(enabledProperty = "connected")
    public void readAdjVars() {
        SerialCommandProcessor.readAllParams(51);
    }

    /** Writes the adjustable variables and their LUT only (writer selector 51). */
    @Action(enabledProperty = "connected")
    public void writeAdjVars() {
        try {
            BoardParams params = BoardParams.getCurParams();
            applyBoardParams(params);
            SerialCommandProcessor.writeAllParams(params, 51, mainView);
        } catch (Exception e) {
            // A failure in applyBoardParams or in the write ends here as an error message with the
            // exception's text.
            mainView.showErrorMessage(e.getMessage());
        }
    }
}
