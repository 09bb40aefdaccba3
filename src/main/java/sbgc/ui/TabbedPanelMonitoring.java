/*
 * Builds the monitoring tab from three parts, stacked north to south: a row of controls, the chart
 * and a grid of values, with a debug-variable text area on the east side. The controls' listeners
 * write the user's choices into volatile fields, static thread calls or Settings, and other code
 * reads them through the getters and the public fields. updateRealtimeData and parseCanDrvState
 * may be called from any thread, and both hand their label changes to the event dispatch thread.
 * Board parameters are not used here, and updateBoardVerUI only controls the CAN driver choice.
 */
package sbgc.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.DebugVar;
import sbgc.object.DebugVars;
import sbgc.object.RealtimeData;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.ui.chart.JRealTrace;
import sbgc.ui.chart.RealtimeChart;
import sbgc.utils.Settings;

import callalin.CallaLinView;

/**
 * The monitoring tab: what the realtime thread polls (basic data, the IMU, a CAN driver's state,
 * the frame rate, debug variables, logging to a file), the chart and the latest values.
 */
public class TabbedPanelMonitoring extends TabbedPanelBase implements ITabbedPanel {
    /** Number of CAN drivers that can be polled. */
    public static final int CAN_DRV_NUM = 7;

    /**
     * The frame-rate spinner's listener sets this chart's time window, so one trace buffer always
     * spans the shown window.
     */
    public final RealtimeChart chart = new RealtimeChart();
    /** The IMU chosen: 1 main, 2 frame. */
    public volatile int curIMUset = 1;

    /**
     * Mirrors the request check box, which starts selected. It is volatile because a Swing
     * listener writes it while other threads read it through the getter.
     */
    private volatile boolean requestBasicData = true;
    /**
     * Combo index minus one: index 0 ("none") gives -1, and indexes 1..7 give drivers 0..6.
     */
    private volatile int curCanDrvIdx = -1;

    /**
     * Kept as a field so that updateBoardVerUI can reset it and disable it.
     */
    private final JComboBox<String> comboCanDrv = new JComboBox<String>();
    /** Value cells: rows ROLL, PITCH, YAW; columns ACC, GYRO, ANGLE, TARGET, FRAME, POWER, MOTOR OUT. */
    private final JLabel[][] axisLabels = new JLabel[3][7];
    private final JLabel labelRC = new JLabel();
    private final JLabel labelPower = new JLabel();
    private final JLabel labelIMUErr = new JLabel();
    private final JLabel labelCanDrv = new JLabel();
    private final JLabel labelPaused = new JLabel();
    /**
     * Holds one "name = value" line per debug variable, rebuilt on each update.
     */
    private final JTextArea textDebugVars = new JTextArea(10, 18);

    public TabbedPanelMonitoring(CallaLinView mainView) {
        super(mainView);
        setName("Monitoring");
        setLayout(new BorderLayout());
        add(createControls(), BorderLayout.NORTH);
        add(chart, BorderLayout.CENTER);
        add(createValues(), BorderLayout.SOUTH);
        // Read-only, because updateRealtimeData replaces its whole text on every call.
        textDebugVars.setEditable(false);
        add(new JScrollPane(textDebugVars), BorderLayout.EAST);
    }

    private JPanel createControls() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));

        // Starts selected, to match the initial true of requestBasicData.
        final JCheckBox boxRequest = new JCheckBox(resourceMap.getString("checkRequestData.text"), true);
        boxRequest.addActionListener(e -> requestBasicData = boxRequest.isSelected());
        p.add(boxRequest);

        p.add(new JLabel(resourceMap.getString("labelFrameRate.text")));
        // Allows 1 to 50 frames per second, starting at 1. The listeners run only when the value
        // changes.
        final JSpinner spinnerRate = new JSpinner(new SpinnerNumberModel(1, 1, 50, 1));
        spinnerRate.addChangeListener(e -> {
            int rate = (Integer) spinnerRate.getValue();
            RealtimeDataThread.setFrameRate(rate);
            // The window in ms is the buffer size times 1000 / rate, so a full buffer fills the
            // chart. With a buffer of N samples at 10 fps, the window is N*100 ms.
            chart.setTimeWindow(JRealTrace.DEFAULT_BUF_SIZE * 1000 / rate);
        });
        p.add(spinnerRate);

        p.add(new JLabel(resourceMap.getString("labelIMU.text")));
        final JComboBox<String> comboIMU = new JComboBox<String>(new String[] {
            resourceMap.getString("imu.main"), resourceMap.getString("imu.frame") });
        // Index 0 (main) gives 1 and index 1 (frame) gives 2, the codes that curIMUset documents.
        comboIMU.addActionListener(e -> curIMUset = comboIMU.getSelectedIndex() + 1);
        p.add(comboIMU);

        p.add(new JLabel(resourceMap.getString("labelCanDrv.text")));
        // Item 0 is "none", and items 1 to CAN_DRV_NUM are the driver numbers, so combo index
        // minus one is the driver index.
        comboCanDrv.addItem(resourceMap.getString("canDrv.none"));
        for (int i = 1; i <= CAN_DRV_NUM; i++) {
            comboCanDrv.addItem(Integer.toString(i));
        }
        comboCanDrv.addActionListener(e -> {
            curCanDrvIdx = comboCanDrv.getSelectedIndex() - 1;
            // Clears the state of the previous driver, so that only replies for the new choice are
            // shown.
            labelCanDrv.setText("");
        });
        p.add(comboCanDrv);

        final JCheckBox boxDebugVars = new JCheckBox(resourceMap.getString("checkDebugVars.text"),
                Settings.is("realtime.debug_vars"));
        boxDebugVars.addActionListener(e -> {
            Settings.set("realtime.debug_vars", boxDebugVars.isSelected());
            Settings.save();
            if (!boxDebugVars.isSelected()) {
                // Turning the check box off drops the known variables, so the text area empties on
                // the next update.
                DebugVars.clear();
            } else if (mainView.isConnected()) {
                // The info is requested on its own thread, so the event thread does not wait on
                // the serial exchange. When not connected, nothing is requested.
                new Thread(() -> SerialCommandProcessor.requestDebugVarsInfo()).start();
            }
        });
        p.add(boxDebugVars);

        final JCheckBox boxLog = new JCheckBox(resourceMap.getString("checkLogToFile.text"),
                Settings.is("realtime.log_to_file"));
        boxLog.addActionListener(e -> {
            Settings.set("realtime.log_to_file", boxLog.isSelected());
            Settings.save();
            if (!boxLog.isSelected()) {
                // Logging stops whether or not a board is connected, but it starts only when one
                // is.
                RealtimeDataThread.stopLogging();
            } else if (mainView.isConnected()) {
                RealtimeDataThread.startLogging();
            }
        });
        p.add(boxLog);

        final JCheckBox boxRewrite = new JCheckBox(resourceMap.getString("checkLogRewrite.text"),
                Settings.get("realtime.log_rewrite", "true").equals("true"));
        boxRewrite.addActionListener(e -> {
            Settings.set("realtime.log_rewrite", boxRewrite.isSelected());
            Settings.save();
        });
        p.add(boxRewrite);

        // Stays empty until updateRealtimeData sees the thread paused.
        p.add(labelPaused);
        return p;
    }

    private JPanel createValues() {
        // Four rows of eight: a header row and three axis rows, each row being a name cell plus
        // the seven columns of axisLabels.
        JPanel grid = new JPanel(new GridLayout(4, 8, 10, 2));
        // Blank corner cell above the axis names. The resource list after it must hold seven
        // titles to fill the header row.
        grid.add(new JLabel());
        for (String col : resourceMap.getString("valueColumns").split(",")) {
            grid.add(new JLabel(col));
        }
        String[] axes = { "ROLL", "PITCH", "YAW" };
        for (int i = 0; i < 3; i++) {
            grid.add(new JLabel(axes[i]));
            for (int j = 0; j < axisLabels[i].length; j++) {
                axisLabels[i][j] = new JLabel("-");
                grid.add(axisLabels[i][j]);
            }
        }
        JPanel p = new JPanel(new BorderLayout());
        p.add(grid, BorderLayout.NORTH);
        // A single column whose row count grows with the labels added.
        JPanel other = new JPanel(new GridLayout(0, 1));
        other.add(labelRC);
        other.add(labelPower);
        other.add(labelIMUErr);
        other.add(labelCanDrv);
        p.add(other, BorderLayout.SOUTH);
        return p;
    }

    public boolean isRequestBasicDataEnabled() {
        return requestBasicData;
    }

    /** The CAN driver whose state is polled, or -1 for none. */
    public int getCurCanDrvIdx() {
        return curCanDrvIdx;
    }

    /** Shows the latest realtime data, debug variables and the paused state; any thread. */
    public void updateRealtimeData() {
        // Off the event thread, the method re-posts itself there and returns, so the body below
        // only ever runs on the event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> updateRealtimeData());
            return;
        }
        labelPaused.setText(RealtimeDataThread.isPaused() ? resourceMap.getString("paused.text") : "");
        // Null until the first frame arrives, and then the value cells keep their last text.
        RealtimeData d = RealtimeData.getRealtimeData();
        if (d != null) {
            for (int i = 0; i < 3; i++) {
                // The order here must match the column order of axisLabels: ACC, GYRO, ANGLE,
                // TARGET, FRAME, POWER, MOTOR OUT.
                String[] values = {
                    Integer.toString(d.acc[i]), Integer.toString(d.gyro[i]),
                    String.format("%.2f", d.angle[i]), String.format("%.2f", d.rc_angle[i]),
                    String.format("%.2f", d.frameCamAngle[i]), Integer.toString(d.power[i]),
                    Integer.toString(d.motor_effective_out[i]) };
                for (int j = 0; j < values.length; j++) {
                    axisLabels[i][j].setText(values[j]);
                }
            }
            StringBuilder rc = new StringBuilder(resourceMap.getString("labelRC.text"));
            for (int v : d.rcData) {
                // Channel values of -8500 or lower print as "-".
                rc.append("  ").append(v > -8500 ? Integer.toString(v) : "-");
            }
            labelRC.setText(rc.toString());
            // Both raw values are scaled before formatting, for example bat_val 1250 gives 12.5
            // and current 850 gives 0.85.
            labelPower.setText(resourceMap.getString("labelPower.text", d.bat_val / 100f, d.current / 1000f));
            labelIMUErr.setText(resourceMap.getString("labelIMUErr.text", d.IMU_G_err, d.IMU_H_err));
        }
        // Debug variables are shown even when no realtime frame exists yet.
        StringBuilder s = new StringBuilder();
        for (DebugVar v : DebugVars.getAll()) {
            s.append(v.name).append(" = ").append(v.value).append('\n');
        }
        textDebugVars.setText(s.toString());
    }

    /**
     * Shows the reply to command 101: [u8 driver index][u16 supply voltage, 0.01 V]
     * [s16 current, mA][s8 temperature, deg C][u16 error flags]. Any thread.
     */
    public void parseCanDrvState(SerialCommand cmd) throws IOException {
        // The driver index is 0-based on the wire and 1-based on screen.
        int idx = cmd.readByte();
        // Java evaluates the arguments left to right, so the reads consume the payload in its
        // documented order. For example, a voltage word of 1620 shows as 16.2.
        final String text = resourceMap.getString("labelCanDrv.state", idx + 1, cmd.readWordUnsigned() / 100f,
                cmd.readWordSigned() / 1000f, cmd.readByteSigned(), cmd.readWordUnsigned());
        // A reply for a driver other than the current choice is dropped, for example one that
        // arrives just after the user switches drivers.
        if (idx == curCanDrvIdx) {
            SwingUtilities.invokeLater(() -> labelCanDrv.setText(text));
        }
    }

    @Override
    public void updateBoardParams(BoardParams params) throws Exception {
    }

    /** The CAN driver choice is offered only on boards with CAN drivers. */
    @Override
    public void updateBoardVerUI() {
        // Without CAN drivers, the choice is forced back to "none". Its listener then sets
        // curCanDrvIdx to -1 before the combo is disabled.
        boolean hasCanDrv = BoardInfo.hasCANDrvParams();
        if (!hasCanDrv) {
            comboCanDrv.setSelectedIndex(0);
        }
        comboCanDrv.setEnabled(hasCanDrv);
    }

    @Override
    public void applyBoardParams(BoardParams params) throws Exception {
    }
}
