package callalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import sbgc.utils.Settings;

public class CallaLinAppTest {

    /** The program starts, shows its main frame in the NimROD look and keeps a theme chosen from the menu. */
    @Test
    public void startsAndKeepsChosenTheme() throws Exception {
        TestApp.start();
        assertTrue(CallaLinApp.mainView.getFrame().isShowing());
        assertTrue(UIManager.getLookAndFeel() instanceof NimRODLookAndFeel);

        SwingUtilities.invokeAndWait(() -> {
            JMenuItem dark = TestApp.find(CallaLinApp.mainView.getFrame().getJMenuBar(), JMenuItem.class, "menuThemeDark");
            dark.doClick();
        });
        assertEquals("Dark", CallaLinApp.getTheme());
        Settings.load();
        assertEquals("Dark", Settings.get("view.theme"));
    }
}
