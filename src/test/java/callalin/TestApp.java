package callalin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the program once for all tests of a run, as its main method does, with the board
 * stand-in's port known to it.
 */
public class TestApp {
    public static synchronized void start() throws Exception {
        if (CallaLinApp.mainView == null) {
            BoardStandIn.start();
            CallaLinApp.main(new String[0]);
            long end = System.currentTimeMillis() + 20000;
            while ((CallaLinApp.mainView == null || !CallaLinApp.mainView.getFrame().isShowing())
                    && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        }
    }

    /** Chooses the stand-in's port and presses Connect, as a user would; waits for the board. */
    public static void connect() throws Exception {
        start();
        CallaLinView view = CallaLinApp.mainView;
        if (view.isConnected()) return;
        String port = BoardStandIn.start();
        SwingUtilities.invokeAndWait(() -> {
            find(view.getFrame().getContentPane(), JComboBox.class, "comboPort").setSelectedItem(port);
            if (!view.isPortConnected()) find(view.getFrame().getContentPane(), JButton.class, "buttonConnect").doClick();
        });
        waitFor(view::isConnected, 15000);
    }

    /** Reads all parameters with the Read button; waits until every tab shows them. */
    public static void readParams() throws Exception {
        connect();
        CallaLinView view = CallaLinApp.mainView;
        waitFor(() -> !view.isInProgress(), 20000);
        Object old = sbgc.object.BoardParams.getCurParams();
        SwingUtilities.invokeAndWait(() -> find(view.getFrame().getContentPane(), JButton.class, "buttonRead").doClick());
        waitFor(() -> sbgc.object.BoardParams.getCurParams() != old && !view.isInProgress(), 20000);
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Writes all parameters with the Write button; waits until the board took them. */
    public static void writeParams() throws Exception {
        CallaLinView view = CallaLinApp.mainView;
        JLabel status = find(view.getFrame().getContentPane(), JLabel.class, "statusLabel");
        String written = CallaLinApp.getResourceMap().getString("status.profile_written");
        SwingUtilities.invokeAndWait(() -> {
            status.setText("");
            find(view.getFrame().getContentPane(), JButton.class, "buttonWrite").doClick();
        });
        waitFor(() -> written.equals(status.getText()) && !view.isInProgress(), 20000);
    }

    /** Waits for a shown option-pane dialog (message, confirmation or input) and gives its pane. */
    public static JOptionPane waitOptionPane(long timeoutMs) throws Exception {
        return waitOptionPane("", timeoutMs);
    }

    /** As waitOptionPane(timeoutMs), for a dialog whose message contains the text. */
    public static JOptionPane waitOptionPane(String text, long timeoutMs) throws Exception {
        JOptionPane[] pane = new JOptionPane[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane
                        && String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage()).contains(text)) {
                    pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return pane[0];
    }

    /** Answers a shown option-pane dialog (e.g. JOptionPane.YES_OPTION), which closes it. */
    public static void answer(JOptionPane pane, int option) throws Exception {
        SwingUtilities.invokeAndWait(() -> pane.setValue(option));
        waitFor(() -> !pane.isShowing(), 3000);
    }

    /** Waits for the first component of the type in a showing window, windows included. */
    public static <T extends Component> T waitShowing(Class<T> type, long timeoutMs) throws Exception {
        java.util.List<T> found = new java.util.ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && found.isEmpty()) first(type, w, found);
            }
            return !found.isEmpty();
        }, timeoutMs);
        return found.get(0);
    }

    /** Waits for a showing file chooser and approves the file in it. */
    public static void choose(File file, long timeoutMs) throws Exception {
        JFileChooser chooser = waitShowing(JFileChooser.class, timeoutMs);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    private static <T extends Component> void first(Class<T> type, Component c, java.util.List<T> found) {
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                if (found.isEmpty()) first(type, child, found);
            }
        }
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Run by surefire after each test: closes the dialogs a failed test left open, as their close
     * boxes would, so that the tests after it start with the main window alone.
     */
    public static class CloseLeftWindows extends RunListener {
        @Override
        public void testFinished(Description description) throws Exception {
            if (CallaLinApp.mainView == null) return;
            java.util.Set<Window> closed = new java.util.HashSet<>();
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                boolean open = false;
                for (Window w : Window.getWindows()) {
                    if (w instanceof Dialog && w.isShowing()) {
                        open = true;
                        if (closed.add(w)) SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
                    }
                }
                if (!open) return;
                Thread.sleep(100);
            }
        }
    }

    /** Waits until the condition holds; fails after the timeout. */
    public static void waitFor(Condition c, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            Thread.sleep(50);
        }
    }

    /** Finds a component by its name below the given container, menus included. */
    public static <T extends Component> T find(Container root, Class<T> type, String name) {
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        for (Component c : children) {
            if (type.isInstance(c) && name.equals(c.getName())) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button of this name below the container, on the event thread. */
    public static void click(Container root, String name) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(root, AbstractButton.class, name).doClick());
    }

    /** As click, but later on the event thread, so a modal window the button opens does not block. */
    public static void clickLater(Container root, String name) {
        SwingUtilities.invokeLater(() -> find(root, AbstractButton.class, name).doClick());
    }

    /** The text of all labels below the container, in order. */
    public static String text(Container root) {
        StringBuilder sb = new StringBuilder();
        for (Component c : root.getComponents()) {
            if (c instanceof JLabel) sb.append(((JLabel) c).getText());
            if (c instanceof Container) sb.append(text((Container) c));
        }
        return sb.toString();
    }

    /** Presses the button of this text later on the event thread, so a modal window it opens does not block. */
    public static void press(Container root, String button) {
        AbstractButton b = button(root, button);
        SwingUtilities.invokeLater(b::doClick);
    }

    private static AbstractButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
            AbstractButton found = c instanceof Container ? button((Container) c, text) : null;
            if (found != null) return found;
        }
        return null;
    }
}
