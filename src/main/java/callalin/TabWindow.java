package callalin;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Shows a tab panel in its own window. The panel is taken out of its tabbed pane while the window
 * is open and put back at its old place when the window closes; then onClose runs.
 */
@SuppressWarnings("serial")
public class TabWindow extends JDialog {

    private final JPanel panel;
    private final Runnable onClose;
    private final Container oldParent;
    private final int oldIndex;
    private final String title;

    /**
     * @param panelClass names the window
     * @param owner the owner window, or null for a free window
     * @param resizable whether the window can be resized
     */
    public TabWindow(JPanel panel, Class<?> panelClass, String title, Window owner, boolean resizable, Runnable onClose) {
        super(owner, title);
        this.panel = panel;
        this.onClose = onClose;
        this.title = title;
        setName(panelClass.getSimpleName() + "Window");
        setResizable(resizable);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeWindow();
            }
        });

        oldParent = panel.getParent();
        oldIndex = oldParent instanceof JTabbedPane ? ((JTabbedPane) oldParent).indexOfComponent(panel)
                : oldParent != null ? oldParent.getComponentZOrder(panel) : -1;
        if (oldParent != null) {
            oldParent.remove(panel);
            oldParent.validate();
            oldParent.repaint();
        }
        getContentPane().add(panel, BorderLayout.CENTER);
        pack();
    }

    public void showDialog() {
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    /** Gives the panel back to its old place and runs onClose. */
    void closeWindow() {
        getContentPane().remove(panel);
        dispose();
        if (oldParent instanceof JTabbedPane) {
            JTabbedPane tabs = (JTabbedPane) oldParent;
            tabs.insertTab(title, null, panel, null, Math.min(oldIndex, tabs.getTabCount()));
        } else if (oldParent != null) {
            oldParent.add(panel, Math.min(oldIndex, oldParent.getComponentCount()));
        }
        if (oldParent != null) {
            oldParent.validate();
            oldParent.repaint();
        }
        if (onClose != null) onClose.run();
    }
}
