/*
 * Polls and shows one external IMU's status. startThread runs a background loop that, until the
 * dialog is closed, sends the status request for idx, waits up to one second for the reply and
 * posts either the formatted reply or a no-response text to the label on the event thread. model
 * is used only to fill the text templates.
 */
package callalin;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import sbgc.service.CommandResponseListener;
import sbgc.service.SerialCommand;

/**
 * Status of an external IMU (idx 0 main, 1 frame), polled from the board every half second while
 * the dialog is open: the reply to {@link #CMD_EXT_IMU_STATUS} is
 * {@code u8 idx, u8 flags (bit 0 connected, bit 1 data valid), u16 frames received, u16 errors,
 * s8 temperature}.
 */
public class DialogExtIMUInfo extends MyDialog {
    /** The external IMU status command. */
    static final int CMD_EXT_IMU_STATUS = 89;
    /**
     * Pause between polls in ms; each round also waits up to 1000 ms for the reply.
     */
    private static final long PERIOD = 500;

    private final int model;
    private final int idx;
    private final JLabel labelStatus = new JLabel();

    public DialogExtIMUInfo(CallaLinView view, int model, int idx) {
        super(DialogExtIMUInfo.class, view.getFrame(), CallaLinApp.getResourceMap(DialogExtIMUInfo.class).getString("Form.title"));
        this.model = model;
        this.idx = idx;
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        panel.add(labelStatus, BorderLayout.CENTER);
        JButton buttonClose = new JButton(resourceMap.getString("buttonClose.text"));
        buttonClose.addActionListener(e -> cancelDialog());
        JPanel buttons = new JPanel();
        buttons.add(buttonClose);
        panel.add(buttons, BorderLayout.SOUTH);
        setContentPane(panel);
        labelStatus.setText(resourceMap.getString("status.waiting", model));
        pack();
        // At least 350 × 200 pixels, otherwise the packed size.
        setSize(Math.max(getWidth(), 350), Math.max(getHeight(), 200));
    }

    /** Polls the status until the dialog is closed. */
    public void startThread() {
        new Thread(() -> {
            // isClosed is checked once per round, so the loop may finish one more request after
            // the dialog closes.
            while (!isClosed()) {
                try {
                    SerialCommand cmd = new SerialCommand(CMD_EXT_IMU_STATUS);
                    cmd.writeByte(idx);
                    SerialCommand reply = CommandResponseListener.sendCommandAndWaitAnswer(cmd, 1000);
                    // A reply with any other id, such as an error frame, is shown as no response.
                    String text = reply == null || reply.getId() != CMD_EXT_IMU_STATUS
                            ? resourceMap.getString("error.no_response") : format(reply);
                    SwingUtilities.invokeLater(() -> labelStatus.setText(text));
                    Thread.sleep(PERIOD);
                } catch (Exception e) {
                    logger.error("External IMU status: " + e);
                    // Any exception, including an interrupt during the sleep, ends polling for
                    // good; the label keeps its last text.
                    return;
                }
            }
        }, "ExtIMUInfo").start();
    }

    private String format(SerialCommand reply) throws Exception {
        // Skips the idx byte.
        reply.readByte();
        int flags = reply.readByte();
        int frames = reply.readWordUnsigned();
        int errors = reply.readWordUnsigned();
        // Signed read: 0xF6 gives -10.
        int temperature = reply.readByteSigned();
        return resourceMap.getString("status.template", model,
                resourceMap.getString((flags & 1) != 0 ? "status.connected" : "status.disconnected"),
                (flags & 2) != 0 ? "yes" : "no", frames, errors, temperature);
    }

    @Override
    public void onCloseDialog() {
    }
}
