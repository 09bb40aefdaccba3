package callalin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Progress of a long job that runs on its own thread. The worker calls the methods of this dialog
 * from that thread; they update the window on the event thread. Cancel (or closing the window)
 * makes {@link #onProgressChange(int)} return false, Finish makes {@link #isFinished()} true.
 * The state line tells the operator whether the device may be moved (green) or not (red).
 */
public class DialogProgress extends JDialog {
    private final JLabel labelAction = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JLabel labelState = new JLabel(" ", SwingConstants.CENTER);
    private final JButton buttonFinish = new JButton("Finish");
    private final JButton buttonCancel = new JButton("Cancel");

    private volatile boolean cancelled = false;
    private volatile boolean finished = false;

    public DialogProgress(Frame parent, String title) {
        super(parent, title, true);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelled = true;
            }
        });

        labelState.setOpaque(true);
        labelState.setFont(labelState.getFont().deriveFont(Font.BOLD, 16f));
        labelState.setVisible(false);
        progressBar.setStringPainted(true);
        buttonFinish.setVisible(false);
        buttonFinish.addActionListener(e -> {
            finished = true;
            buttonFinish.setEnabled(false);
        });
        buttonCancel.addActionListener(e -> {
            cancelled = true;
            buttonCancel.setEnabled(false);
        });

        JPanel center = new JPanel(new GridLayout(0, 1, 5, 5));
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        center.add(labelAction);
        center.add(progressBar);
        center.add(labelState);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(buttonFinish);
        buttons.add(buttonCancel);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(400, 180);
        setLocationRelativeTo(parent);
    }

    /** Shows or hides the Finish button. */
    public void enableFinishButton(final boolean enable) {
        SwingUtilities.invokeLater(() -> buttonFinish.setVisible(enable));
    }

    /** Opens the dialog without blocking the calling thread. */
    public void showDialogNewThread() {
        SwingUtilities.invokeLater(() -> setVisible(true));
    }

    /** Shows the progress in percent; returns false once the user has cancelled. */
    public boolean onProgressChange(final int progress) {
        SwingUtilities.invokeLater(() -> progressBar.setValue(progress));
        return !cancelled;
    }

    /** True once the user has pressed Finish. */
    public boolean isFinished() {
        return finished;
    }

    /** Sets the caption of the current step. */
    public void setAction(final String action) {
        SwingUtilities.invokeLater(() -> labelAction.setText(action));
    }

    /** Shows or hides the operator guidance line. */
    public void showState(final boolean show) {
        SwingUtilities.invokeLater(() -> labelState.setVisible(show));
    }

    /** Sets the operator guidance: green when the device may be moved, red when it must be held still. */
    public void setState(final boolean moveAllowed, final String text) {
        SwingUtilities.invokeLater(() -> {
            labelState.setText(text);
            labelState.setBackground(moveAllowed ? new Color(0x80, 0xE0, 0x80) : new Color(0xFF, 0x80, 0x80));
        });
    }

    /** Closes the dialog. */
    public void onProgressFinish(boolean success) {
        SwingUtilities.invokeLater(() -> dispose());
    }
}
