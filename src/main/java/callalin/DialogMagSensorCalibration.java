package callalin;

import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import sbgc.service.CommandResponseListener;
import sbgc.service.SerialCommand;

/**
 * Magnetometer calibration: Start asks the board to calibrate while the user turns the gimbal
 * through all directions; the board confirms (67) when it has enough data, or reports an error
 * (255). The dialog also opens while disconnected and then only says so.
 */
public class DialogMagSensorCalibration extends MyDialog {
    /** The magnetometer calibration command. */
    static final int CMD_CALIB_MAG = 88;
    static final long TIMEOUT = 60000;

    private final JLabel labelState = new JLabel();
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton buttonStart = new JButton();
    private final JButton buttonClose = new JButton();

    public DialogMagSensorCalibration(Frame parent) {
        super(DialogMagSensorCalibration.class, parent,
                CallaLinApp.getResourceMap(DialogMagSensorCalibration.class).getString("Form.title"));
        setModal(true);
        buttonStart.setText(resourceMap.getString("buttonStart.text"));
        buttonStart.addActionListener(e -> start());
        labelState.setText(resourceMap.getString("labelState.text"));
        DialogMagLinkCalibration.buildContent(this, labelState, progressBar, buttonClose, buttonStart);
    }

    private void start() {
        if (CallaLinApp.mainView == null || !CallaLinApp.mainView.isConnected()) {
            labelState.setText(resourceMap.getString("error.not_connected"));
            return;
        }
        buttonStart.setEnabled(false);
        labelState.setText(resourceMap.getString("labelState.running.text"));
        new Thread(() -> {
            try {
                SerialCommand reply = CommandResponseListener.sendCommandAndWaitAnswer(new SerialCommand(CMD_CALIB_MAG), TIMEOUT,
                        DialogMagLinkCalibration.progressListener(this, progressBar));
                DialogMagLinkCalibration.showResult(this, labelState, buttonClose, reply);
            } catch (InterruptedException e) {
                // closed by the user
            }
        }, "MagSensorCalibration").start();
    }

    @Override
    public void onCloseDialog() {
    }
}
