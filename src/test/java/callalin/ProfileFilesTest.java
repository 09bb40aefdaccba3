/*
 * Tests parameter files and profile templates through the main window's File and Templates menus.
 * Menu items that open a file chooser are clicked with invokeLater, so the test thread can fill in
 * the chooser through TestApp.choose and answer any confirmation. The Roll power spinner serves as
 * a marker value that shows which parameters are loaded. The template tests check both the menus
 * and the Settings keys "profile.template.N" and "profile.templates.count", and in finally they
 * remove the templates they added.
 */
package callalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Test;

import sbgc.common.IProfileTemplate;
import sbgc.common.ProfileTemplateFactory;
import sbgc.object.BoardParams;
import sbgc.utils.Settings;
import sbgc.utils.xml.XmlUtils;

public class ProfileFilesTest {

    private static JSpinner power() {
        return TestApp.find(CallaLinApp.mainView.getFrame().getContentPane(), JSpinner.class, "jSpinnerRollPower");
    }

    private static int powerShown() throws Exception {
        int[] v = new int[1];
        // The spinner is read on the event thread; the array carries the value back to the test
        // thread.
        SwingUtilities.invokeAndWait(() -> v[0] = ((Number) power().getValue()).intValue());
        return v[0];
    }

    private static void setPower(int v) throws Exception {
        SwingUtilities.invokeAndWait(() -> power().setValue(v));
    }

    /** Clicks a File menu item later on the event thread, since it opens a modal window. */
    private static void menu(String name) {
        JMenuItem item = TestApp.find(CallaLinApp.mainView.getFrame().getJMenuBar(), JMenuItem.class, name);
        SwingUtilities.invokeLater(item::doClick);
    }

    /** The texts of the items of a menu of the Templates menu (null: the Templates menu itself). */
    private static List<String> templateItems(String submenu) throws Exception {
        List<String> res = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            JMenu m = TestApp.find(CallaLinApp.mainView.getFrame().getJMenuBar(), JMenu.class, "menuTemplates");
            if (submenu != null) m = TestApp.find(m, JMenu.class, submenu);
            for (Component c : m.getMenuComponents()) {
                // Counts only plain items that have no name: submenus and named items such as
                // menuTemplateAdd are skipped, which leaves the template titles.
                if (c instanceof JMenuItem && !(c instanceof JMenu) && c.getName() == null) res.add(((JMenuItem) c).getText());
            }
        });
        return res;
    }

    private static void clickTemplate(String submenu, String title) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JMenu m = TestApp.find(CallaLinApp.mainView.getFrame().getJMenuBar(), JMenu.class, "menuTemplates");
            if (submenu != null) m = TestApp.find(m, JMenu.class, submenu);
            for (Component c : m.getMenuComponents()) {
                // Every item with a matching title is clicked, not just the first one.
                if (c instanceof JMenuItem && title.equals(((JMenuItem) c).getText())) ((JMenuItem) c).doClick();
            }
        });
    }

    /** Saved parameters load back; saving over a file asks first; a malformed file shows an error and changes nothing. */
    @Test
    public void saveAndLoadParams() throws Exception {
        // Reading from the board first gives the current profile real parameters to save.
        TestApp.readParams();
        File dir = Files.createTempDirectory("callalin-params").toFile();
        File f = new File(dir, "saved.xml");
        setPower(91);
        menu("saveParamsMenuItem");
        TestApp.choose(f, 5000);
        TestApp.waitFor(f::exists, 5000);

        setPower(92);
        menu("saveParamsMenuItem");
        TestApp.choose(f, 5000);
        // The load below expects 91, so answering with the second option must leave the first save
        // in the file.
        JOptionPane ask = TestApp.waitOptionPane("The file already exists. Replace it?", 5000);
        SwingUtilities.invokeAndWait(() -> ask.setValue(ask.getOptions()[1]));

        // Setting 93 first means the poll for 91 can only pass once the load has happened.
        setPower(93);
        menu("loadParamsMenuItem");
        TestApp.choose(f, 5000);
        TestApp.waitFor(() -> powerShown() == 91, 5000);

        // The object is kept by reference, so assertSame shows that the failed load left the
        // current parameters in place.
        BoardParams before = BoardParams.getCurParams();
        File bad = new File(dir, "bad.xml");
        Files.writeString(bad.toPath(), "<params><poles>oops");
        menu("loadParamsMenuItem");
        TestApp.choose(bad, 5000);
        JOptionPane error = TestApp.waitOptionPane("Failed to load the file", 5000);
        TestApp.answer(error, JOptionPane.OK_OPTION);
        assertSame(before, BoardParams.getCurParams());
        assertEquals(91, before.profiles[before.curProfile].power[0]);
    }

    /** Two templates added from loaded files are listed again after a restart; one applies to the current profile; one is removed. */
    @Test
    public void templatesAddRestartApplyRemove() throws Exception {
        TestApp.readParams();
        File dir = Files.createTempDirectory("callalin-templates").toFile();
        File[] files = { new File(dir, "tplA.xml"), new File(dir, "tplB.xml") };
        // A fresh BoardParams whose first profile is saved twice, with Roll power 41 for tplA.xml
        // and 42 for tplB.xml.
        BoardParams params = new BoardParams();
        for (int i = 0; i < 2; i++) {
            int value = 41 + i;
            params.profiles[0].power[0] = value;
            XmlUtils.saveProfileXML(files[i], params.profiles[0]);
            menu("loadParamsMenuItem");
            TestApp.choose(files[i], 5000);
            TestApp.waitFor(() -> powerShown() == value, 5000);
            // Adds the file that was just loaded as a template; its menu title is the file name,
            // as the restart check shows.
            SwingUtilities.invokeAndWait(() -> TestApp.find(CallaLinApp.mainView.getFrame().getJMenuBar(), JMenuItem.class, "menuTemplateAdd").doClick());
        }
        try {
            Settings.save();
            // Settings are saved and the application is initialized again, and the menu is rebuilt
            // from the templates it then holds, so both titles must come back from the saved
            // settings.
            CallaLinApp.getApplication().initialize(new String[0]);
            SwingUtilities.invokeAndWait(() -> CallaLinApp.mainView.onProfileTemplatesChange(CallaLinApp.getProfileTemplates()));
            assertTrue(templateItems(null).containsAll(List.of("tplA.xml", "tplB.xml")));

            setPower(1);
            clickTemplate(null, "tplB.xml");
            assertEquals(42, powerShown());

            // The remove submenu lists the same titles; clicking one removes that template from
            // the main list.
            clickTemplate("menuTemplateRemove", "tplB.xml");
            assertTrue(templateItems(null).contains("tplA.xml"));
            assertFalse(templateItems(null).contains("tplB.xml"));
        } finally {
            // Both templates are removed here even when one has already gone, so later tests start
            // from the earlier template list.
            for (File f : files) CallaLinApp.removeProfileTemplate(ProfileTemplateFactory.get(f.getPath()));
        }
    }

    /** Removing a template in the middle rewrites the keys from 0 without a gap and lowers the count. */
    @Test
    public void templateKeysStayContiguous() throws Exception {
        // Only needs the program running; no board connection is used.
        TestApp.start();
        // With n templates already present, the three new ones take keys n, n+1 and n+2. Removing
        // the middle one moves k2.xml down to key n+1, clears key n+2 and drops the count from n+3
        // to n+2; with n = 0, key 1 then holds "/tmp/k2.xml".
        int n = CallaLinApp.getProfileTemplates().size();
        List<IProfileTemplate> added = new ArrayList<>();
        for (String name : new String[] { "k0.xml", "k1.xml", "k2.xml" }) {
            CallaLinApp.addProfileTemplate("/tmp/" + name);
            added.add(ProfileTemplateFactory.get("/tmp/" + name));
        }
        try {
            CallaLinApp.removeProfileTemplate(added.get(1));
            assertEquals(Integer.toString(n + 2), Settings.get("profile.templates.count"));
            assertEquals("/tmp/k0.xml", Settings.get("profile.template." + n));
            assertEquals("/tmp/k2.xml", Settings.get("profile.template." + (n + 1)));
            assertNull(Settings.get("profile.template." + (n + 2)));
        } finally {
            for (IProfileTemplate t : added) CallaLinApp.removeProfileTemplate(t);
        }
    }
}
