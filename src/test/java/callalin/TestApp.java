package callalin;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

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

    public interface Condition {
        boolean met() throws Exception;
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
}
