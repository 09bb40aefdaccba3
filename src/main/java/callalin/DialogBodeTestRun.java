/*
 * Lets the user pick an axis, a stimulus type and a gain; startTest saves those choices, locks the
 * form and starts runTest on a worker thread. runTest registers a listener for data frames, sends
 * the start command and then polls under the dialog's monitor while onData, called by the
 * dispatcher, fills the shared stimulus and response arrays and calls notifyAll. Once all samples
 * are in, calcResponse averages cross- and auto-spectra over overlapping FFT windows; the result
 * is saved as CSV and given to the Analyze tab before the dialog closes. When the test ends early,
 * a stop command is sent and Start is enabled again if the dialog is still open.
 */
package callalin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Arrays;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import ddf.minim.analysis.FFT;

import sbgc.bode_plot.BodeConfig;
import sbgc.bode_plot.BodeResult;
import sbgc.bode_plot.Complex;
import sbgc.object.BoardParams;
import sbgc.service.CommandResponseListener;
import sbgc.service.ICommandResponseListener;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.ui.BodePlotJPanel;
import sbgc.utils.DateUtil;
import sbgc.utils.Settings;

/**
 * Runs the frequency-response test on the board: the board drives the chosen axis with the
 * stimulus and streams the stimulus and the response sample by sample. The response is computed
 * with the FFT as BodeConfig sets, saved as CSV and added to the Analyze tab's plot.
 * <p>
 * Commands: {@link #CMD_BODE_TEST} {@code [u8 action (1 start, 0 stop)][u8 axis][u8 stimulus
 * (0 noise, 1 sweep)][u8 stimulus gain][u16 number of samples]}, confirmed by 67; then
 * {@link #CMD_BODE_TEST_DATA} frames {@code [u16 index of the first sample][n × (s16 stimulus,
 * s16 response)]} at {@link BodeConfig#SAMPLING_FREQUENCY}.
 */
@SuppressWarnings("serial")
public class DialogBodeTestRun extends MyDialog {

    public static final int CMD_BODE_TEST = 116;
    public static final int CMD_BODE_TEST_DATA = 117;
    /**
     * Values of the first byte of the CMD_BODE_TEST payload.
     */
    static final int ACTION_STOP = 0, ACTION_START = 1;
    /** Number of averaged FFT windows. */
    static final int WINDOWS_NUM = 8;
    /**
     * Milliseconds without any new sample before runTest gives up.
     */
    static final long DATA_TIMEOUT = 3000;

    private final JComboBox<String> comboAxis = new JComboBox<String>(BoardParams.axisName);
    private final JComboBox<String> comboStimulus = new JComboBox<String>();
    private final JSpinner spinnerGain = new JSpinner(new SpinnerNumberModel(100, 1, 255, 1));
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JLabel labelStatus = new JLabel(" ");
    private final JButton buttonStart = new JButton();
    private final JButton buttonCancel = new JButton();

    /**
     * Allocated anew for each run; filled by onData and read by runTest, both under the dialog's
     * lock while data arrives.
     */
    private float[] stimulus, response;
    /**
     * Counts stored samples, not distinct indexes, so a sample index that arrives twice is counted
     * twice.
     */
    private int samplesReceived;

    public DialogBodeTestRun(Frame parent) {
        super(DialogBodeTestRun.class, parent, CallaLinApp.getResourceMap(DialogBodeTestRun.class).getString("Form.title"));
        comboStimulus.setModel(new DefaultComboBoxModel<String>(new String[]{
                resourceMap.getString("stimulus.noise"), resourceMap.getString("stimulus.sweep")}));
        // Saved values are clamped to the lists; e.g. a stored axis of 5 selects index 2 and a
        // stored gain of 0 becomes 1.
        comboAxis.setSelectedIndex(Math.max(0, Math.min(2, Settings.getInt("bode_test.axis", 0))));
        comboStimulus.setSelectedIndex(Math.max(0, Math.min(1, Settings.getInt("bode_test.stimulus", 0))));
        spinnerGain.setValue(Math.max(1, Math.min(255, Settings.getInt("bode_test.stimulus_gain", 100))));
        progressBar.setStringPainted(true);
        buttonStart.setText(resourceMap.getString("buttonStart.text"));
        buttonCancel.setText(resourceMap.getString("buttonCancel.text"));
        buttonStart.addActionListener(e -> startTest());
        buttonCancel.addActionListener(e -> cancelDialog());

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        String[] labels = {"labelAxis.text", "labelStimulus.text", "labelStimulusGain.text"};
        JComponent[] fields = {comboAxis, comboStimulus, spinnerGain};
        for (int i = 0; i < fields.length; i++) {
            c.gridy = i;
            c.gridx = 0;
            form.add(new JLabel(resourceMap.getString(labels[i])), c);
            c.gridx = 1;
            form.add(fields[i], c);
        }
        c.gridx = 0;
        c.gridwidth = 2;
        c.gridy = 3;
        form.add(progressBar, c);
        c.gridy = 4;
        form.add(labelStatus, c);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(buttonStart);
        buttons.add(buttonCancel);
        getContentPane().add(form, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter starts the test.
        getRootPane().setDefaultButton(buttonStart);
        pack();
    }

    @Override
    public void onCloseDialog() {
    }

    private void setStatus(final String text) {
        // Posted to the event thread because runTest calls it from its worker thread.
        SwingUtilities.invokeLater(() -> labelStatus.setText(text));
    }

    private void startTest() {
        final int axis = comboAxis.getSelectedIndex();
        final int stim = comboStimulus.getSelectedIndex();
        final int gain = ((Number) spinnerGain.getValue()).intValue();
        Settings.set("bode_test.axis", axis);
        Settings.set("bode_test.stimulus", stim);
        Settings.set("bode_test.stimulus_gain", gain);
        // Settings are saved before the test runs, so the choices persist even if it fails.
        Settings.save();
        buttonStart.setEnabled(false);
        comboAxis.setEnabled(false);
        comboStimulus.setEnabled(false);
        spinnerGain.setEnabled(false);
        // The form stays locked until runTest ends; only Start is enabled again after a failure.
        new Thread(() -> runTest(axis, stim, gain), "BodeTest").start();
    }

    /** Runs on its own thread until the samples are in, the board stops sending or the dialog is closed. */
    private void runTest(int axis, int stim, int gain) {
        // Just enough samples for WINDOWS_NUM windows; e.g. if FFT_SIZE were 1024 and the step
        // 512, n = 1024 + 7 × 512 = 4608. It is sent as a 16-bit word.
        int n = BodeConfig.FFT_SIZE + (WINDOWS_NUM - 1) * getWindowStep();
        stimulus = new float[n];
        response = new float[n];
        samplesReceived = 0;
        ICommandResponseListener dataListener = new ICommandResponseListener() {
            public int getCommandId() {
                return CMD_BODE_TEST_DATA;
            }

            public void onCommandReceived(SerialCommand cmd) {
                if (cmd.id == CMD_BODE_TEST_DATA) onData(cmd);
            }
        };
        // Registered before the start command so that no early data frame is missed.
        SerialCommandDispatcher.getInstance().addResponseListener(dataListener);
        boolean complete = false;
        try {
            SerialCommand cmd = new SerialCommand(CMD_BODE_TEST);
            cmd.writeByte(ACTION_START);
            cmd.writeByte(axis);
            cmd.writeByte(stim);
            cmd.writeByte(gain);
            cmd.writeWord(n);
            // Waits up to 3000 ms for the board's confirmation; on failure, finally still sends
            // the stop command.
            if (!CommandResponseListener.sendCommandAndWaitConfirm(cmd, 3000L)) {
                setStatus(resourceMap.getString("error.not_started"));
                return;
            }
            setStatus(resourceMap.getString("status.running"));
            // wait(100) releases the monitor so onData can store samples; the loop wakes on
            // notifyAll or every 100 ms to check for closing and for the timeout.
            synchronized (this) {
                int last = -1;
                long lastTime = System.currentTimeMillis();
                while (samplesReceived < n && !isClosed()) {
                    // The timeout runs from the last change in the count, so a slow but steady
                    // stream never times out.
                    if (samplesReceived != last) {
                        last = samplesReceived;
                        lastTime = System.currentTimeMillis();
                        // e.g. 2304 of 4608 samples gives 50.
                        final int percent = 100 * last / n;
                        SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
                    } else if (System.currentTimeMillis() - lastTime > DATA_TIMEOUT) {
                        setStatus(resourceMap.getString("error.no_data"));
                        return;
                    }
                    wait(100);
                }
                // Closing the dialog before all samples arrive leaves this false, and finally then
                // stops the test.
                complete = samplesReceived >= n;
            }
            if (!complete) return;
            BodeResult r = calcResponse(stimulus, response);
            r.axis = axis;
            r.stimulus = stim;
            r.stimulus_gain = gain;
            // The folder comes from settings or the working directory and is created if missing.
            File dir = new File(Settings.get("bode_test.last_used_dir", Settings.getWorkingDirectory()));
            dir.mkdirs();
            // Named from the axis and a yyyyMMdd_HHmmss timestamp, so runs in different seconds do
            // not overwrite each other.
            final String path = new File(dir, "bode_" + BoardParams.getAxisName(axis) + "_"
                    + DateUtil.format(new Date(), "yyyyMMdd_HHmmss") + ".csv").getPath();
            BodePlotJPanel.saveResult(r, path);
            logger.info("Frequency response saved to " + path);
            // Both steps touch Swing, so they run on the event thread.
            SwingUtilities.invokeLater(() -> {
                CallaLinApp.mainView.panelAnalyze.bodePlotAddFile(path);
                closeDialog(1);
            });
        } catch (Exception e) {
            // Any failure is logged and shown in the status label; finally still cleans up.
            logger.error("Frequency response test failed: " + e);
            setStatus(e.toString());
        } finally {
            // Removed on every path so later frames no longer reach this dialog.
            SerialCommandDispatcher.getInstance().removeResponseListener(dataListener);
            if (!complete) {
                try {
                    SerialCommand stop = new SerialCommand(CMD_BODE_TEST);
                    stop.writeByte(ACTION_STOP);
                    // Five empty bytes pad the stop command to the six-byte start layout: action,
                    // axis, stimulus, gain and a 2-byte count.
                    stop.writeEmptyArr(5);
                    SerialCommandProcessor.sendCommand(stop);
                } catch (Exception ignore) {
                }
                // Start is enabled again only if the dialog is still open.
                SwingUtilities.invokeLater(() -> buttonStart.setEnabled(!isClosed()));
            }
        }
    }

    /** Stores the samples of one data frame. */
    private synchronized void onData(SerialCommand cmd) {
        // Synchronized with runTest's loop. Reads the start index, then 4-byte pairs of signed
        // 16-bit values; e.g. index 100 with 12 payload bytes stores samples 100, 101 and 102.
        // Indexes past the arrays advance without being stored, and fewer than 4 leftover bytes
        // are ignored.
        try {
            int idx = cmd.readWordUnsigned();
            while (cmd.getBytesAvailable() >= 4) {
                float s = cmd.readWordSigned(), r = cmd.readWordSigned();
                if (idx < stimulus.length) {
                    stimulus[idx] = s;
                    response[idx] = r;
                    samplesReceived++;
                }
                idx++;
            }
        } catch (Exception e) {
            // Samples stored before a read error are kept.
            logger.error("Bad frequency response data: " + e);
        }
        // Wakes runTest even after a bad frame, so it can update progress or check the timeout.
        notifyAll();
    }

    static int getWindowStep() {
        // Rounded; e.g. if FFT_SIZE were 1024 and OVERLAP_COEFF 0.75, the step is 256.
        return Math.round(BodeConfig.FFT_SIZE * (1f - BodeConfig.OVERLAP_COEFF));
    }

    /**
     * The response H = Syx / Sxx, averaged over the overlapping windows, for the first
     * RESPONSE_SIZE frequency bins.
     */
    public static BodeResult calcResponse(float[] stim, float[] resp) {
        // Sized and clocked as BodeConfig sets; the window function applies to each forward
        // transform.
        FFT fft = new FFT(BodeConfig.FFT_SIZE, BodeConfig.SAMPLING_FREQUENCY);
        fft.window(BodeConfig.WINDOW_FUNCTION);
        double[] sxyRe = new double[BodeConfig.RESPONSE_SIZE];
        double[] sxyIm = new double[BodeConfig.RESPONSE_SIZE];
        double[] sxx = new double[BodeConfig.RESPONSE_SIZE];
        // Only whole windows are used; with runTest's n exactly WINDOWS_NUM of them fit, and a
        // shorter input gives fewer.
        for (int start = 0; start + BodeConfig.FFT_SIZE <= stim.length; start += getWindowStep()) {
            fft.forward(Arrays.copyOfRange(stim, start, start + BodeConfig.FFT_SIZE));
            // Cloned so that the stimulus spectrum survives the second forward call on the same
            // FFT object.
            float[] xr = fft.getSpectrumReal().clone(), xi = fft.getSpectrumImaginary().clone();
            fft.forward(Arrays.copyOfRange(resp, start, start + BodeConfig.FFT_SIZE));
            float[] yr = fft.getSpectrumReal(), yi = fft.getSpectrumImaginary();
            for (int k = 0; k < BodeConfig.RESPONSE_SIZE; k++) {
                // Accumulates Y·conj(X) and |X|² per bin; the sums are divided without taking
                // means, since the window count cancels in the ratio.
                sxyRe[k] += yr[k] * xr[k] + yi[k] * xi[k];
                sxyIm[k] += yi[k] * xr[k] - yr[k] * xi[k];
                sxx[k] += xr[k] * xr[k] + xi[k] * xi[k];
            }
        }
        Complex[] h = new Complex[BodeConfig.RESPONSE_SIZE];
        for (int k = 0; k < h.length; k++) {
            // Bins with no stimulus energy get a default Complex instead of a division by zero.
            h[k] = sxx[k] > 0 ? new Complex((float) (sxyRe[k] / sxx[k]), (float) (sxyIm[k] / sxx[k])) : new Complex();
        }
        BodeResult r = new BodeResult();
        r.setResponse(h);
        return r;
    }
}
