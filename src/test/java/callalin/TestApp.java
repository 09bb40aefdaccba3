package callalin;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JMenu;

/**
 * Starts the program once for all tests of a run, as its main method does.
 */
public class TestApp {
    public static synchronized void start() throws Exception {
        if (CallaLinApp.mainView == null) {
            CallaLinApp.main(new String[0]);
            long end = System.currentTimeMillis() + 20000;
            while ((CallaLinApp.mainView == null || !CallaLinApp.mainView.getFrame().isShowing())
                    && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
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
