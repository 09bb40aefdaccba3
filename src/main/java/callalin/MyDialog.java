package callalin;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jdesktop.application.ResourceMap;

import sbgc.utils.Log;

/**
 * Base of the application's dialogs. The window's close box cancels the dialog, and every close
 * path runs {@link #onCloseDialog()} once the dialog is marked closed.
 */
public abstract class MyDialog extends JDialog {
    protected final Log logger = new Log(Logger.getLogger(getClass().getName()));

    /** Resources of the concrete dialog class. */
    protected ResourceMap resourceMap;

    private volatile boolean closed = false;
    private int result = 0;

    public MyDialog(Class<?> dialogClass, Frame parent, String title) {
        super(parent, title);
        resourceMap = CallaLinApp.getResourceMap(dialogClass);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelDialog();
            }
        });
    }

    /** Called on every close path, after the dialog is marked closed. */
    public abstract void onCloseDialog();

    /** Stores the result (1 = OK, -1 = cancelled) and closes the dialog. */
    public void closeDialog(int result) {
        this.result = result;
        closed = true;
        onCloseDialog();
        dispose();
    }

    public void cancelDialog() {
        closeDialog(-1);
    }

    public boolean isClosed() {
        return closed;
    }

    /** The code passed to {@link #closeDialog(int)}; 0 while the dialog is open. */
    public int getResult() {
        return result;
    }

    /** Shows the dialog; a modal dialog returns once it is closed. */
    public void showDialog() {
        closed = false;
        result = 0;
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    /** Shows the dialog without blocking the caller. */
    public void showDialogNewThread() {
        SwingUtilities.invokeLater(() -> showDialog());
    }
}
