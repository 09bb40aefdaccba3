package sbgc.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import callalin.BoardStandIn;
import callalin.CallaLinApp;
import callalin.CallaLinView;
import callalin.DialogFirmwareUpgrade;
import callalin.DialogRegistrationData;
import callalin.TestApp;
import sbgc.STM32.STM32Boot;
import sbgc.utils.FileUtil;
import sbgc.utils.Settings;

public class TabbedPanelFirmwareUpdateTest {
    /**
     * Temp copy of the server's firmware folder; the server serves from it, and serve and the
     * tests read and write files there.
     */
    private static File firmwareDir;
    /**
     * firmwares.json as shipped, kept so serve can rebuild the list from it on every call.
     */
    private static String shippedList;
    /**
     * URL printed by the server, put back into the settings after a test points them elsewhere.
     */
    private static String serverUrl;

    /** Runs the update-server stand-in on a free port over a copy of its firmware folder. */
    @BeforeClass
    public static void startUpdateServer() throws Exception {
        TestApp.start();
        // basedir comes from the system properties, with the working directory as fallback, so the
        // stubs paths resolve from the project root.
        String base = System.getProperty("basedir", new File("").getAbsolutePath());
        // Working on a copy keeps serve's rewrites of firmwares.json out of the stubs folder.
        firmwareDir = Files.createTempDirectory("callalin-fw").toFile();
        for (File f : new File(base, "stubs/update-server/firmware").listFiles()) {
            Files.copy(f.toPath(), new File(firmwareDir, f.getName()).toPath());
        }
        shippedList = new String(Files.readAllBytes(new File(firmwareDir, "firmwares.json").toPath()));
        // Port argument 0 leaves the choice of port to the server, which reports it on its first
        // output line; stderr is discarded, so that stream is never left unread.
        Process p = new ProcessBuilder("python3", new File(base, "stubs/update-server/server.py").getPath(), "0",
                firmwareDir.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The server process is stopped by this hook when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        serverUrl = line.substring(line.indexOf("http://"), line.indexOf(" serving"));
        Settings.set("update.server.url", serverUrl);
    }

    /** The server lists its shipped firmwares, plus the given entry when there is one. */
    private static void serve(String extraEntry) throws Exception {
        // With an entry, the text before the last ] is kept and the entry appended: [a,b] becomes
        // [a,b,{entry}]. The shipped list must be a JSON array with at least one item for the
        // added comma to be valid.
        String list = extraEntry == null ? shippedList : shippedList.substring(0, shippedList.lastIndexOf(']')) + "," + extraEntry + "]";
        Files.write(new File(firmwareDir, "firmwares.json").toPath(), list.getBytes());
    }

    /**
     * The firmware tab is the root of every name lookup in this class.
     */
    private static Container tab() {
        return CallaLinApp.mainView.panelFirmware;
    }

    private static <T extends Component> T find(Class<T> type, String name) {
        return TestApp.find(tab(), type, name);
    }

    private static void click(String button) throws Exception {
        TestApp.click(tab(), button);
    }

    /** Presses a button whose action opens modal windows, without waiting for them. */
    private static void clickLater(String button) {
        TestApp.clickLater(tab(), button);
    }

    /** The name of the button, once it is found showing whole in the Upgrade page of the shown tab, as a user finds it. */
    private static String shown(String button) throws Exception {
        AbstractButton b = find(AbstractButton.class, button);
        // A one-element array carries the result out of the lambda, which runs on the event
        // thread.
        boolean[] whole = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            // The tab and its first inner page are selected and laid out before measuring, so the
            // button has current bounds.
            CallaLinApp.mainView.setSelectedTab(CallaLinApp.mainView.panelFirmware);
            find(JTabbedPane.class, "groupFirmwareUpdate").setSelectedIndex(0);
            tab().validate();
            // Scrolling brings the button into view inside any enclosing scroll pane; a button
            // still cut off by the viewport fails the size comparison below.
            b.scrollRectToVisible(new Rectangle(b.getSize()));
            whole[0] = b.isShowing() && b.getVisibleRect().getSize().equals(b.getSize());
        });
        assertTrue(button + " is not shown whole", whole[0]);
        return button;
    }

    /** Runs a check from the button with these options. */
    private static void check(boolean beta) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            find(AbstractButton.class, "jCheckBoxCheckBeta").setSelected(beta);
            find(AbstractButton.class, "jCheckBoxExperimental").setSelected(false);
            find(AbstractButton.class, "jCheckBoxCompatibleOnly").setSelected(true);
        });
        // A check still running from an earlier call keeps the button disabled, so this waits up
        // to 5 s for it.
        TestApp.waitFor(() -> find(AbstractButton.class, "buttonCheckVersion").isEnabled(), 5000);
        click(shown("buttonCheckVersion"));
        // An empty task queued behind the click's events returns only after those events ran.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static void choose(String title) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JComboBox<?> list = find(JComboBox.class, "comboBoxVersionTitle");
            // No break: each item whose text contains the title is selected in turn, so the last
            // match wins, and no match leaves the selection as it was.
            for (int i = 0; i < list.getItemCount(); i++) {
                if (list.getItemAt(i).toString().contains(title)) list.setSelectedIndex(i);
            }
        });
        // Lets listeners react to the new selection before the caller reads the details.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static DialogFirmwareUpgrade upgradeDialog() {
        // First showing DialogFirmwareUpgrade among all windows, or null when none is shown.
        for (Window w : Window.getWindows()) {
            if (w instanceof DialogFirmwareUpgrade && w.isShowing()) return (DialogFirmwareUpgrade) w;
        }
        return null;
    }

    private static void fill(Container root, String text) {
        // Recurses into nested containers and gives every text field the same text, so each field
        // of a form gets it.
        for (Component c : root.getComponents()) {
            if (c instanceof JTextField) ((JTextField) c).setText(text);
            else if (c instanceof Container) fill((Container) c, text);
        }
    }

    /** Waits for the upgrade to end with its success message, and for the program to be connected again. */
    private static void expectUpgraded(File image) throws Exception {
        // Up to 30 s for the download, the flashing and the result pane.
        JOptionPane done = TestApp.waitOptionPane(30000);
        assertEquals("The firmware was uploaded.", done.getMessage());
        TestApp.answer(done, JOptionPane.OK_OPTION);
        // The image is read through FileUtil from the STM32 flash start address for both .hex and
        // .bin, and only the first expected.length bytes of the flash file are compared.
        byte[] expected = FileUtil.readFirmwareFromFile(image, STM32Boot.STM32_FLASH_START_ADDRESS);
        byte[] flash = Files.readAllBytes(BoardStandIn.file("flash.bin").toPath());
        assertArrayEquals(expected, Arrays.copyOf(flash, expected.length));
        // The board reconnects after flashing; up to 15 s are allowed for it.
        TestApp.waitFor(CallaLinApp.mainView::isConnected, 15000);
    }

    /** The serial number is read from the board and copied to the clipboard. */
    @Test
    public void deviceSerialNumberIsReadAndCopied() throws Exception {
        TestApp.connect();
        JTextField sn = find(JTextField.class, "textFieldDeviceSN");
        // Clearing first keeps the wait from passing on a serial number shown before the read.
        SwingUtilities.invokeAndWait(() -> sn.setText(""));
        click("buttonReadDeviceSN");
        TestApp.waitFor(() -> "3A0047000E51353235333534".equals(sn.getText()), 5000);
        click("jButtonCopyDeviceSN");
        assertEquals(sn.getText(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    /** The check lists the server's firmwares with their details; a newer one found in the background is offered. */
    @Test
    public void checkListsFirmwaresAndOffersNewerOne() throws Exception {
        TestApp.connect();
        CallaLinView view = CallaLinApp.mainView;
        serve(null);
        check(true);
        JComboBox<?> list = find(JComboBox.class, "comboBoxVersionTitle");
        JTextPane details = find(JTextPane.class, "textAreaVersionDetails");
        // With beta on, the shipped list gives two entries and 2.70b2 is shown as the latest.
        assertEquals(2, list.getItemCount());
        assertEquals("2.70b2", find(JLabel.class, "labelLatestVersion").getText());
        // Details are filled asynchronously, so these are waits rather than asserts.
        TestApp.waitFor(() -> details.getText().contains("Beta release for testing."), 3000);
        choose("2.70b2");
        TestApp.waitFor(() -> details.getText().contains("href=\"https://example.invalid/notes/2702\""), 3000);
        assertTrue(find(AbstractButton.class, "buttonFirmwareUpgradeStart").isEnabled());
        check(false);
        // Without beta only one entry remains.
        assertEquals(1, list.getItemCount());

        // a background check on connect finds a newer stable version while another tab is shown
        serve("{\"file\": \"fw_2702.hex\", \"version\": 2720, \"id\": 4, \"title\": \"2.72b0\", \"description\": \"\"}");
        AbstractButton autocheck = find(AbstractButton.class, "checkBoxCheckOnStartup");
        // Another tab is shown so the test can see accepting the offer bring up the firmware tab;
        // doClick, not setSelected, turns auto-check on so the box's action listeners run.
        SwingUtilities.invokeAndWait(() -> {
            view.setSelectedTab(view.panelDebug);
            if (!autocheck.isSelected()) autocheck.doClick();
        });
        try {
            // Clearing the last check date and the ignored version lets the check on connect run
            // and offer 2.72.
            Settings.remove("last.version.check.date");
            Settings.remove("ignored.firmware.version");
            // Disconnecting and connecting again starts the background check.
            SwingUtilities.invokeAndWait(view::disconnect);
            TestApp.connect();
            JOptionPane offer = TestApp.waitOptionPane(10000);
            assertEquals("A new firmware version is available: 2.72", offer.getMessage());
            // Option 1 accepts the offer, which must show the firmware tab within 3 s.
            SwingUtilities.invokeAndWait(() -> offer.setValue(offer.getOptions()[1]));
            TestApp.waitFor(() -> view.isPanelVisible(tab()), 3000);

            // ignored, it is not offered again
            SwingUtilities.invokeAndWait(() -> view.setSelectedTab(view.panelDebug));
            // invokeLater, since this check opens a modal pane that would block invokeAndWait
            // until answered.
            SwingUtilities.invokeLater(view.panelFirmware::checkLatestVersionsWithoutWaiting);
            JOptionPane again = TestApp.waitOptionPane(10000);
            // Option 0 ignores the offered version.
            SwingUtilities.invokeAndWait(() -> again.setValue(again.getOptions()[0]));
            // The second check runs after the version was ignored; the empty task after it lets
            // any pane it opens appear before the asserts.
            SwingUtilities.invokeAndWait(view.panelFirmware::checkLatestVersionsWithoutWaiting);
            SwingUtilities.invokeAndWait(() -> { });
            assertFalse(again.isShowing());
            // No showing dialog may hold an option pane, so the ignored version was not offered
            // again.
            assertFalse(Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog
                    && ((JDialog) w).getContentPane().getComponentCount() > 0 && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane));
        } finally {
            // Auto-check off, the shipped list and a non-beta check are restored so later tests
            // start from the same state.
            SwingUtilities.invokeAndWait(() -> autocheck.setSelected(false));
            serve(null);
            check(false);
        }
    }

    /** After the registration data, the chosen firmware is downloaded and flashed; a downgrade asks first; cancel stops. */
    @Test
    public void upgradeFromList() throws Exception {
        TestApp.connect();
        // Without a stored name and e-mail, the upgrade asks for registration.
        Settings.remove(DialogRegistrationData.KEY_NAME);
        Settings.remove(DialogRegistrationData.KEY_EMAIL);
        // An entry with version 2690 and title 2.69b0 pointing at a .bin file, so choosing it is a
        // downgrade from the connected firmware.
        serve("{\"file\": \"fw_2711_beta.bin\", \"version\": 2690, \"id\": 3, \"title\": \"2.69b0\", \"description\": \"\"}");
        check(false);

        // a downgrade is refused
        choose("2.69b0");
        // clickLater because the warning pane is modal.
        clickLater(shown("buttonFirmwareUpgradeStart"));
        JOptionPane downgrade = TestApp.waitOptionPane(3000);
        assertEquals(JOptionPane.WARNING_MESSAGE, downgrade.getMessageType());
        // No cancels the downgrade, and no upgrade dialog opens.
        TestApp.answer(downgrade, JOptionPane.NO_OPTION);
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(null, upgradeDialog());

        // the registration is asked for; a cancelled download leaves the board alone
        BoardStandIn.file("flash.bin").delete();
        choose("2.70b2");
        // A socket bound but never accepting: a download from it stalls, which keeps the upgrade
        // dialog open long enough to cancel, and try-with-resources closes it afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            Settings.set("update.server.url", "http://127.0.0.1:" + silent.getLocalPort());
            clickLater(shown("buttonFirmwareUpgradeStart"));
            JOptionPane registration = TestApp.waitOptionPane(3000);
            SwingUtilities.invokeAndWait(() -> fill(registration, "tester@example.invalid"));
            TestApp.answer(registration, JOptionPane.OK_OPTION);
            TestApp.waitFor(() -> upgradeDialog() != null, 3000);
            DialogFirmwareUpgrade dialog = upgradeDialog();
            TestApp.click(dialog, "buttonCancel");
            assertFalse(dialog.isShowing());
        } finally {
            // The real server URL is put back even if the cancel part fails.
            Settings.set("update.server.url", serverUrl);
        }
        // Cancelling leaves the board connected and flash.bin unwritten.
        assertTrue(CallaLinApp.mainView.isConnected());
        assertFalse(BoardStandIn.file("flash.bin").exists());

        // Registration is stored now, so the first pane expectUpgraded sees must be the success
        // message; fw_2702.hex is the file expected behind 2.70b2.
        clickLater(shown("buttonFirmwareUpgradeStart"));
        expectUpgraded(new File(firmwareDir, "fw_2702.hex"));
        // Restores the shipped list.
        serve(null);
    }

    /** A local .hex and a local .bin file are flashed; a missing file is refused. */
    @Test
    public void upgradeFromLocalFiles() throws Exception {
        TestApp.connect();
        JTextField path = find(JTextField.class, "textFieldFirmwareHexFile");
        // A path that does not exist in the firmware copy; the flash button must refuse it without
        // opening the upgrade dialog.
        SwingUtilities.invokeAndWait(() -> path.setText(new File(firmwareDir, "missing.hex").getPath()));
        clickLater("buttonFirmwareHexFileFlash");
        JOptionPane refused = TestApp.waitOptionPane(3000);
        assertEquals("The firmware file does not exist.", refused.getMessage());
        TestApp.answer(refused, JOptionPane.OK_OPTION);
        assertEquals(null, upgradeDialog());

        // One .hex and one .bin; flash.bin is deleted before each so a leftover image cannot
        // satisfy the comparison.
        for (String name : new String[] { "fw_2702.hex", "fw_2711_beta.bin" }) {
            BoardStandIn.file("flash.bin").delete();
            SwingUtilities.invokeAndWait(() -> path.setText(new File(firmwareDir, name).getPath()));
            clickLater("buttonFirmwareHexFileFlash");
            expectUpgraded(new File(firmwareDir, name));
        }
    }

    /** The module list is read, a module image is flashed and the board restarts. */
    @Test
    public void moduleIsFlashed() throws Exception {
        TestApp.connect();
        CallaLinView view = CallaLinApp.mainView;
        JTabbedPane group = find(JTabbedPane.class, "groupFirmwareUpdate");
        // The module page is waited for in the inner tabbed pane before its buttons are used.
        TestApp.waitFor(() -> group.indexOfComponent(find(Container.class, "panelUpgradeModule")) >= 0, 3000);
        click("jButtonModuleRefresh");
        JComboBox<?> modules = find(JComboBox.class, "comboBoxModuleUpgradeType");
        assertEquals(2, modules.getItemCount());
        SwingUtilities.invokeAndWait(() -> modules.setSelectedIndex(1));

        File image = File.createTempFile("module", ".bin");
        image.deleteOnExit();
        Files.write(image.toPath(), new byte[500]);
        SwingUtilities.invokeAndWait(() -> find(JTextField.class, "textFieldModuleFirmwareFile").setText(image.getPath()));
        clickLater("buttonModuleFirmwareFlash");
        // Yes confirms the flashing.
        TestApp.answer(TestApp.waitOptionPane(3000), JOptionPane.YES_OPTION);
        TestApp.waitFor(() -> BoardStandIn.log().contains("module 2 flashed, 500 bytes"), 10000);
        // After flashing the board restarts: the view first goes disconnected, then reconnects
        // with nothing in progress.
        TestApp.waitFor(() -> !view.isConnected(), 10000);
        TestApp.waitFor(() -> view.isConnected() && !view.isInProgress(), 15000);
    }
}
