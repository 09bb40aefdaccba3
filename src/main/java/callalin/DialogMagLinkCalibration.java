package callalin;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.jdesktop.application.ResourceMap;

import sbgc.object.ErrorInfo;
import sbgc.service.CommandResponseListener;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.upgrade.IProgressListener;

/**
 * Shows the progress and the result of the magnetic-linkage calibration that the caller started
 * with command 74: the board confirms the command (67) when the calibration is done, or reports
 * an error (255). The measured values reach the parameters with the next read.
 */
public class DialogMagLinkCalibration extends MyDialog {
    static final int CMD_CALIB_MAG_LINK = 74;
    static final long TIMEOUT = 30000;

    private final JLabel labelState = new JLabel();
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton buttonClose = new JButton();

    public DialogMagLinkCalibration(Frame parent, boolean modal) {
        super(DialogMagLinkCalibration.class, parent,
                CallaLinApp.getResourceMap(DialogMagLinkCalibration.class).getString("Form.title"));
        setModal(modal);
        labelState.setText(resourceMap.getString("labelState.text"));
        buildContent(this, labelState, progressBar, buttonClose);
        // The listener is registered here, before the board can have finished.
        final CommandResponseListener listener = CommandResponseListener.registerResponseListener(CMD_CALIB_MAG_LINK, TIMEOUT);
        new Thread(() -> {
            try {
                showResult(this, labelState, buttonClose, listener.waitFor(progressListener(this, progressBar)));
            } catch (InterruptedException e) {
                // closed by the user
            }
        }, "MagLinkCalibration").start();
    }

    @Override
    public void onCloseDialog() {
    }

    /** A label over a progress bar, the extra buttons and a button that closes the dialog. */
    static void buildContent(MyDialog d, JLabel label, JProgressBar bar, JButton button, JButton... extra) {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        panel.add(label, BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        for (JButton b : extra) buttons.add(b);
        buttons.add(button);
        panel.add(buttons, BorderLayout.SOUTH);
        d.setContentPane(panel);
        button.setText(d.resourceMap.getString("buttonClose.text"));
        button.addActionListener(e -> d.cancelDialog());
        d.pack();
        d.setSize(Math.max(d.getWidth(), 400), d.getHeight());
    }

    /** Moves the bar with the waiting time; closing the dialog stops the waiting. */
    static IProgressListener progressListener(MyDialog d, JProgressBar bar) {
        return new IProgressListener() {
            @Override
            public void onProgressStart(String title, boolean cancelable) {
            }

            @Override
            public boolean onProgressChange(int percent) {
                SwingUtilities.invokeLater(() -> bar.setValue(percent));
                return !d.isClosed();
            }

            @Override
            public void onProgressFinish(boolean success) {
            }
        };
    }

    /** Shows what the board answered: a confirmation, an error with its sub-error code, or nothing. */
    static void showResult(MyDialog d, JLabel label, JButton button, SerialCommand reply) {
        ResourceMap rm = d.resourceMap;
        String text;
        if (reply == null) {
            text = rm.getString("error.no_response");
        } else if (reply.getId() == SerialCommandProcessor.CMD_CONFIRM) {
            text = rm.getString("info.finished");
        } else {
            int code = reply.len > 1 ? reply.data[1] & 0xFF : 0;
            text = rm.getString("error.failed", ErrorInfo.getSubErrorTitle(code));
        }
        SwingUtilities.invokeLater(() -> {
            label.setText(text);
            button.setText(rm.getString("buttonClose.finished.text"));
        });
    }
}
