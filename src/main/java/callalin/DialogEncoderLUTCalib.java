/*
 * Runs the encoder LUT calibration from a dialog. Start reads the axes ticked in the Encoders tab,
 * registers the dialog as a response listener, sends the command with that axis mask and arms a
 * one-shot timer. onCommandReceived moves each frame to the event thread, where onFrame stops the
 * timer, keeps per-axis progress and ends the run on an error or once every chosen axis reaches
 * 100. The field axes is the shared run flag: while it is nonzero, Stop is enabled and Start is
 * disabled. finish clears it, removes the listener and stops the timer.
 */
package callalin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

import sbgc.object.BoardParams;
import sbgc.object.ErrorInfo;
import sbgc.service.ICommandResponseListener;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;

/**
 * Encoder LUT (non-linearity) calibration of the axes ticked in the Encoders tab (general_flags3
 * bits 0..2). Start sends the calibration to the board; the board's frames of the same command id
 * move the progress bar and list each axis's result. Stop, or closing the dialog, stops it on the
 * board.
 */
public class DialogEncoderLUTCalib extends MyDialog implements ICommandResponseListener {
    /** Time for the board to answer the start, ms. */
    static final int START_TIMEOUT = 3000;

    private final ActionMap actionMap;
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JLabel labelStatus = new JLabel(" ");
    private final JTextArea textResult = new JTextArea(4, 36);
    /**
     * One-shot timer: if onFrame handles no frame within START_TIMEOUT after Start, the run ends
     * with the no-response text.
     */
    private final Timer startTimer;

    /** Axes being calibrated (bit 0 roll, 1 pitch, 2 yaw); 0 while idle. */
    private int axes = 0;
    /**
     * Last reported percent for each axis index 0..2, cleared on Start; only entries whose bit is
     * set in axes count toward the bar.
     */
    private final int[] progress = new int[3];

    public DialogEncoderLUTCalib(Frame parent, boolean modal) {
        super(DialogEncoderLUTCalib.class, parent, CallaLinApp.getResourceMap(DialogEncoderLUTCalib.class).getString("Form.title"));
        setModal(modal);
        actionMap = Application.getInstance(CallaLinApp.class).getContext().getActionMap(DialogEncoderLUTCalib.class, this);
        // A Swing Timer fires on the event thread, so finish may touch the widgets directly here.
        startTimer = new Timer(START_TIMEOUT, e -> finish(resourceMap.getString("error.no_response")));
        startTimer.setRepeats(false);

        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(resourceMap.getString("labelInfo.text")), BorderLayout.NORTH);
        JPanel panelProgress = new JPanel(new BorderLayout(5, 5));
        progressBar.setName("progressBar");
        progressBar.setStringPainted(true);
        panelProgress.add(progressBar, BorderLayout.NORTH);
        panelProgress.add(labelStatus, BorderLayout.CENTER);
        textResult.setName("textResult");
        textResult.setEditable(false);
        panelProgress.add(new JScrollPane(textResult), BorderLayout.SOUTH);
        panel.add(panelProgress, BorderLayout.CENTER);
        JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Each name is both the @Action method name and the prefix of its text and tooltip
        // resource keys.
        for (String name : new String[]{"buttonStart", "buttonStop", "buttonClose"}) {
            JButton button = new JButton(actionMap.get(name));
            button.setName(name);
            button.setText(resourceMap.getString(name + ".text"));
            button.setToolTipText(resourceMap.getString(name + ".toolTipText"));
            panelButtons.add(button);
        }
        panel.add(panelButtons, BorderLayout.SOUTH);
        setContentPane(panel);
        pack();
        // Puts the buttons in the idle state: Start enabled, Stop disabled.
        updateButtons();
    }

    /** The axes ticked in the Encoders tab, as the general_flags3 bits the tab would write. */
    private int getTickedAxes() throws Exception {
        BoardParams params = BoardParams.getCurParams();
        if (params == null) throw new Exception(resourceMap.getString("error.no_params"));
        // Works on a clone, so applying the tab's ticks does not change the current parameters;
        // without parameters it throws, and buttonStart shows the message.
        params = params.clone();
        CallaLinApp.mainView.panelEncoders.applyBoardParams(params);
        // Keeps bits 0..2 only; for example, general_flags3 = 0b1101 gives 0b101, which is axes 0
        // and 2.
        return params.general_flags3 & 7;
    }

    private static String axisNames(int mask) {
        StringBuilder names = new StringBuilder();
        for (int axis = 0; axis < 3; axis++) {
            // Mask 5 gives the names of axes 0 and 2 joined by ", "; mask 0 gives an empty string.
            if ((mask & 1 << axis) != 0) names.append(names.length() > 0 ? ", " : "").append(BoardParams.getAxisName(axis));
        }
        return names.toString();
    }

    @Action
    public void buttonStart() {
        try {
            int ticked = getTickedAxes();
            if (ticked == 0) throw new Exception(resourceMap.getString("error.no_axes"));
            textResult.setText("");
            Arrays.fill(progress, 0);
            progressBar.setValue(0);
            // Set before registering and sending, because onFrame drops every frame while axes is
            // 0.
            axes = ticked;
            SerialCommandDispatcher.getInstance().addResponseListener(this);
            SerialCommandProcessor.sendCmdEncodersCalibLUT(ticked);
            // Armed after the send, so the timeout covers the board's first answer.
            startTimer.restart();
            labelStatus.setText(resourceMap.getString("status.running", axisNames(ticked)));
            updateButtons();
        } catch (Exception e) {
            // Any failure, including a send error, goes through finish, which also removes the
            // listener if it was already added.
            finish(e.getMessage());
        }
    }

    @Action
    public void buttonStop() {
        // Sends the stop before finish clears axes, since stopOnBoard does nothing once axes is 0.
        stopOnBoard();
        finish(resourceMap.getString("status.stopped"));
    }

    @Action
    public void buttonClose() {
        closeDialog(1);
    }

    @Override
    public void onCloseDialog() {
        // Only a running calibration is stopped on close; an idle close sends nothing to the
        // board.
        if (axes != 0) {
            stopOnBoard();
            finish(resourceMap.getString("status.stopped"));
        }
    }

    private void stopOnBoard() {
        if (axes == 0) return;
        try {
            // Mask 0 stops the calibration; a send failure is only logged, so the caller's finish
            // still runs.
            SerialCommandProcessor.sendCmdEncodersCalibLUT(0);
        } catch (Exception e) {
            logger.error("Failed to stop the LUT calibration: " + e);
        }
    }

    /** Ends the calibration on this side and shows the given text. */
    private void finish(String status) {
        axes = 0;
        startTimer.stop();
        // Frames already queued on the event thread are still dropped afterwards by onFrame's axes
        // check.
        SerialCommandDispatcher.getInstance().removeResponseListener(this);
        labelStatus.setText(status);
        updateButtons();
    }

    private void updateButtons() {
        actionMap.get("buttonStart").setEnabled(axes == 0);
        actionMap.get("buttonStop").setEnabled(axes != 0);
    }

    @Override
    public int getCommandId() {
        return SerialCommandProcessor.CMD_ENCODERS_CALIB_LUT;
    }

    @Override
    public void onCommandReceived(SerialCommand cmd) {
        // All of this dialog's state is read and written on the event thread only.
        SwingUtilities.invokeLater(() -> onFrame(cmd));
    }

    /**
     * A confirmation (67) means the board started; an error (255) ends the calibration; a frame
     * {@code [u8 axis][u8 progress 0..100][u16 max error, 0.01 degree]} moves the progress, and an
     * axis reaching 100 adds its result. The calibration ends once every axis reached 100.
     */
    private void onFrame(SerialCommand cmd) {
        if (axes == 0) return;
        startTimer.stop();
        try {
            if (cmd.id == SerialCommandProcessor.CMD_ERROR) {
                // Skips the first byte; the following byte, if there is one, is the sub-error
                // code, otherwise 0.
                cmd.skipBytes(1);
                int code = cmd.getBytesAvailable() > 0 ? cmd.readByte() : 0;
                finish(resourceMap.getString("error.calib_failed", ErrorInfo.getSubErrorTitle(code)));
            } else if (cmd.id == SerialCommandProcessor.CMD_ENCODERS_CALIB_LUT) {
                int axis = cmd.readByte();
                // Capped at 100, so the sum of the running axes can equal count * 100 but never
                // exceed it.
                int pos = Math.min(cmd.readByte(), 100);
                int maxError = cmd.readWordUnsigned();
                // The whole frame is read before this check; frames for axes outside the run are
                // ignored.
                if (axis > 2 || (axes & 1 << axis) == 0) return;
                // The result line is added once per axis, on its first 100; a maxError of 1234
                // shows as 12.34.
                if (pos == 100 && progress[axis] < 100) {
                    textResult.append(resourceMap.getString("result.axis", BoardParams.getAxisName(axis), maxError / 100f) + "\n");
                }
                progress[axis] = pos;
                int sum = 0, count = 0;
                for (int i = 0; i < 3; i++) {
                    if ((axes & 1 << i) != 0) {
                        sum += progress[i];
                        count++;
                    }
                }
                // Mean of the running axes: for example, 100 and 50 give 75. count is at least 1,
                // because axes is nonzero here.
                progressBar.setValue(sum / count);
                if (sum == count * 100) finish(resourceMap.getString("status.finished"));
            }
        } catch (Exception e) {
            // A read failure ends the run and shows the exception text.
            finish(e.toString());
        }
    }
}
