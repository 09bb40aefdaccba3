package callalin;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.RealtimeData;
import sbgc.service.CommandResponseListener;
import sbgc.service.SerialCommand;

/**
 * Finds how a sensor is mounted from the realtime accelerometer in two positions: level, the axis
 * reading gravity is the one pointing up; with the right side raised, the other axis whose reading
 * grows most is the one pointing right. The two axes go into the parameters and the tabs.
 * imuType 1 is the main IMU, 2 the frame IMU.
 */
public class DialogSensorPosition extends MyDialog {
    private static final String[] AXES = {"X", "Y", "Z"};
    private static final int SAMPLES = 5;

    private final int imuType;
    private final JLabel labelStep = new JLabel();
    private final JButton buttonNext = new JButton();
    private final JButton buttonCancel = new JButton();
    private int step = 0;
    private int[] accLevel;
    private int axisTop;

    public DialogSensorPosition(Frame parent, int imuType) {
        super(DialogSensorPosition.class, parent, CallaLinApp.getResourceMap(DialogSensorPosition.class).getString("Form.title"));
        this.imuType = imuType;
        setModal(true);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        panel.add(labelStep, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(buttonNext);
        buttons.add(buttonCancel);
        panel.add(buttons, BorderLayout.SOUTH);
        setContentPane(panel);
        buttonNext.setText(resourceMap.getString("buttonNext.text"));
        buttonCancel.setText(resourceMap.getString("buttonCancel.text"));
        buttonNext.addActionListener(e -> next());
        buttonCancel.addActionListener(e -> cancelDialog());
        labelStep.setText(resourceMap.getString("step.level.text"));
        pack();
        setSize(Math.max(getWidth(), 450), Math.max(getHeight(), 180));
    }

    @Override
    public void onCloseDialog() {
    }

    /** Takes the accelerometer of the current position off the event thread. */
    private void next() {
        if (step == 2) {
            closeDialog(1);
            return;
        }
        buttonNext.setEnabled(false);
        new Thread(() -> {
            String text;
            try {
                text = step == 0 ? onLevel(readAcc()) : onTilted(readAcc());
            } catch (Exception e) {
                text = e.getMessage();
            }
            final String result = text;
            SwingUtilities.invokeLater(() -> {
                labelStep.setText(result);
                buttonNext.setEnabled(true);
                if (step == 2) buttonNext.setText(resourceMap.getString("buttonNext.finished.text"));
            });
        }, "SensorPosition").start();
    }

    private String onLevel(int[] acc) {
        accLevel = acc;
        axisTop = axisCode(acc, -1);
        step = 1;
        return resourceMap.getString("step.tilt.text");
    }

    private String onTilted(int[] acc) throws Exception {
        int top = Math.abs(axisTop) - 1;
        int[] diff = new int[3];
        for (int i = 0; i < 3; i++) diff[i] = acc[i] - accLevel[i];
        int axisRight = axisCode(diff, top);
        // At least about 15 degrees of tilt, so that noise does not pick the axis.
        if (Math.abs(diff[Math.abs(axisRight) - 1]) < Math.abs(accLevel[top]) / 4) {
            throw new Exception(resourceMap.getString("error.not_tilted"));
        }
        BoardParams params = BoardParams.getCurParams();
        if (imuType == 2) {
            params.frameAxisTop = axisTop;
            params.frameAxisRight = axisRight;
        } else {
            params.axisTop = axisTop;
            params.axisRight = axisRight;
        }
        if (CallaLinApp.mainView != null) CallaLinApp.mainView.updateBoardParams();
        step = 2;
        return resourceMap.getString("step.done.text", axisName(axisTop), axisName(axisRight));
    }

    /** The axis (1..3, negative when reading negative) with the largest reading, skipping one index. */
    static int axisCode(int[] v, int skip) {
        int best = skip == 0 ? 1 : 0;
        for (int i = 0; i < 3; i++) {
            if (i != skip && Math.abs(v[i]) > Math.abs(v[best])) best = i;
        }
        return v[best] < 0 ? -(best + 1) : best + 1;
    }

    static String axisName(int code) {
        return (code < 0 ? "-" : "") + AXES[Math.abs(code) - 1];
    }

    /** The mean of a few realtime-data frames. */
    private int[] readAcc() throws Exception {
        int[] sum = new int[3];
        int cmdId = BoardInfo.checkMinFirmwareVer(2410) ? 25 : 23;
        for (int n = 0; n < SAMPLES; n++) {
            SerialCommand reply = CommandResponseListener.sendCommandAndWaitAnswer(new SerialCommand(cmdId), 1000);
            if (reply == null || reply.getId() != cmdId) throw new Exception(resourceMap.getString("error.no_response"));
            int[] acc = RealtimeData.parse(reply).acc;
            for (int i = 0; i < 3; i++) sum[i] += acc[i];
        }
        for (int i = 0; i < 3; i++) sum[i] /= SAMPLES;
        return sum;
    }
}
