/*
 * Drives the analysis tab and its Bode plot panel through TestApp. It runs a frequency-response
 * test on the connected board, loads saved results through the file chooser, and toggles the
 * plot's views. It also runs the controller optimizer on a model plant and applies the result to
 * one profile or to all of them. Finally it moves the tab into its own window and back. Results
 * are written with BodePlotJPanel.saveResult to temporary CSV files, which are then read back
 * through the tab. The plot is compared by painting it into a fixed-size image before and after
 * each change.
 */
package sbgc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import callalin.CallaLinApp;
import callalin.DialogAutoPID2;
import callalin.DialogBodeTestRun;
import callalin.TabWindow;
import callalin.TestApp;
import sbgc.bode_plot.BodeResult;
import sbgc.bode_plot.Complex;
import sbgc.bode_plot.ControllerOptimizerTest;
import sbgc.object.BoardParams;
import sbgc.object.BoardProfile;
import sbgc.utils.Settings;

public class TabbedPanelAnalyzeTest {
    private static TabbedPanelAnalyze tab() {
        return CallaLinApp.mainView.panelAnalyze;
    }

    private static BodePlotJPanel plot() {
        return TestApp.find(tab(), BodePlotJPanel.class, "bodePlotJPanel");
    }

    /**
     * Fixes the panel's size before painting, so every rendered image is 720x340 and two images
     * can be compared pixel by pixel. Both steps run on the EDT.
     */
    private static BufferedImage render() throws Exception {
        BufferedImage img = new BufferedImage(720, 340, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> {
            plot().setSize(720, 340);
            plot().paint(img.getGraphics());
        });
        return img;
    }

    /**
     * True only when every pixel of the two 720x340 images has the same RGB value.
     */
    private static boolean same(BufferedImage a, BufferedImage b) {
        return Arrays.equals(a.getRGB(0, 0, 720, 340, null, 0, 720), b.getRGB(0, 0, 720, 340, null, 0, 720));
    }

    /**
     * The CSV goes to a temporary file that is deleted when the JVM exits; the path is returned so
     * the tab can load it.
     */
    private static String saveFile(BodeResult r) throws Exception {
        File f = File.createTempFile("bode_test", ".csv");
        f.deleteOnExit();
        BodePlotJPanel.saveResult(r, f.getPath());
        return f.getPath();
    }

    /** Runs the test on the board's roll axis; the saved, plotted response peaks at the plant's 45 Hz resonance. */
    @Test
    public void frequencyResponseTest() throws Exception {
        TestApp.connect();
        File dir = Files.createTempDirectory("bode").toFile();
        // The saved result goes to this new directory, which is why the CSV can be looked for
        // there at the end of the test.
        Settings.set("bode_test.last_used_dir", dir.getPath());
        Settings.set("bode_test.axis", 0);
        TestApp.click(tab(), "jButtonAnalizeRun");
        DialogBodeTestRun dialog = TestApp.waitShowing(DialogBodeTestRun.class, 10000);
        // Presses the dialog's default button to start the run, then waits up to 20 seconds for
        // the dialog to close.
        SwingUtilities.invokeAndWait(() -> dialog.getRootPane().getDefaultButton().doClick());
        TestApp.waitFor(dialog::isClosed, 20000);
        assertEquals(1, dialog.getResult());
        // The newest result is the one at the end of the list.
        BodeResult r = plot().results.get(plot().results.size() - 1);
        assertTrue(r.getName().startsWith("bode_Roll_"));
        assertTrue(new File(dir, r.getName() + ".csv").isFile());
        float[] gain = BodeResult.calcGaussSmooth(r.getGain());
        int peak = BodeResult.getIdxByFreq(5);
        // The peak search is limited to the indexes from 5 Hz up to, but not including, 300 Hz,
        // and works on the smoothed gain.
        for (int i = peak; i < BodeResult.getIdxByFreq(300); i++) {
            if (gain[i] > gain[peak]) peak = i;
        }
        assertEquals(45, BodeResult.getFreqAtIndex(peak), 3);
        // Expected peak gain: 20·log10(0.2·4) = 20·log10(0.8) ≈ -1.94 dB, with 2 dB allowed either
        // way.
        assertEquals(20 * Math.log10(0.2 * 4), gain[peak], 2);
    }

    /** Adds two saved results through the file chooser, switches each of the five views, clears. */
    @Test
    public void filesViewsAndClear() throws Exception {
        TestApp.start();
        BodeResult noisy = ControllerOptimizerTest.plant(60, 3, 0.3f, 0);
        Complex[] resp = noisy.getResponse();
        // Odd-indexed response points are scaled by 1.3 (for i = 3: 1 + 0.3·1) and even ones by 1,
        // so neighbouring points differ by 30%.
        for (int i = 0; i < resp.length; i++) resp[i].mult(1 + 0.3f * (i % 2));
        noisy.setResponse(resp);
        String[] files = { saveFile(ControllerOptimizerTest.plant(30, 5, 0.05f, 0.003f)), saveFile(noisy) };
        // Clearing first makes the later check of exactly two results independent of anything
        // plotted earlier.
        TestApp.click(tab(), "jButtonAnalizeClear");
        for (String path : files) {
            // clickLater leaves the test thread free to answer the file chooser that the button
            // opens, with TestApp.choose.
            TestApp.clickLater(tab(), "jButtonAnalizeAddFromFile");
            TestApp.choose(new File(path), 10000);
        }
        TestApp.waitFor(() -> plot().results.size() == 2, 5000);
        // Results keep the order they were added in and are named after their file without the
        // .csv suffix.
        assertEquals(new File(files[1]).getName().replace(".csv", ""), plot().results.get(1).getName());
        assertTrue(plot().isGainShown() && plot().isPhaseShown() && plot().isSensShown());

        BufferedImage before = render();
        // Each click toggles one checkbox, and each must change the rendered image compared with
        // the image before it. Gain, sensitivity and phase start shown, so after the loop all
        // three are off.
        for (String view : new String[] { "jCheckBoxSmooth", "jCheckBoxAutoScale", "jCheckBoxGainResponse",
                "jCheckBoxSensitivity", "jCheckBoxPhaseResponse" }) {
            TestApp.click(tab(), view);
            BufferedImage after = render();
            assertFalse(view + " changes the plot", same(before, after));
            before = after;
        }
        assertFalse(plot().isGainShown() || plot().isPhaseShown() || plot().isSensShown());
        // Gain, Smooth and AutoScale are toggled back; Phase and Sensitivity stay off after this
        // test.
        for (String view : new String[] { "jCheckBoxGainResponse", "jCheckBoxSmooth", "jCheckBoxAutoScale" }) {
            TestApp.click(tab(), view);
        }
        TestApp.click(tab(), "jButtonAnalizeClear");
        assertTrue(plot().results.isEmpty());
    }

    /** Optimizes on a plotted result, shows it, applies it to the current profile, then to all and the board. */
    @Test
    public void optimizeAndApply() throws Exception {
        TestApp.connect();
        // Reads the parameters only when none are loaded yet; the apply steps below need the
        // profiles.
        if (BoardParams.getCurParams() == null) TestApp.readParams();
        SwingUtilities.invokeAndWait(() -> {
            plot().clearPlot();
            try {
                // A Runnable cannot throw checked exceptions, so a failure while loading the file
                // is rethrown unchecked and surfaces through invokeAndWait.
                tab().bodePlotAddFile(saveFile(ControllerOptimizerTest.plant(45, 4, 0.2f, 0.002f)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JLabel result = TestApp.find(tab(), JLabel.class, "jLabelOptimizerResult");
        // The old text is kept so the wait below notices the moment the optimizer writes its
        // result.
        String oldText = result.getText();
        TestApp.clickLater(tab(), "jButtonOptimizerRun");
        DialogAutoPID2 dialog = TestApp.waitShowing(DialogAutoPID2.class, 10000);
        SwingUtilities.invokeAndWait(() -> TestApp.find(dialog.getContentPane(), AbstractButton.class, "jCheckBoxGCnew").setSelected(true));
        TestApp.click(dialog.getContentPane(), "jButtonStartModal");
        TestApp.waitFor(() -> !result.getText().equals(oldText), 60000);
        SwingUtilities.invokeAndWait(() -> { }); // the responses are drawn right after the text is set
        assertTrue(result.getText().startsWith("<html>Roll: P="));
        assertFalse(plot().responses.isEmpty());

        BoardParams params = BoardParams.getCurParams();
        BoardProfile cur = BoardParams.getCurProfile();
        // The profile after the current one, wrapping around: with 3 profiles and curProfile 2,
        // this is profile 0.
        BoardProfile other = params.profiles[(params.curProfile + 1) % params.profiles.length];
        float otherP = other.P_f[0];
        // p is the first value of the optimized parameters in their parameter range; the checks
        // below compare it with P_f[0].
        float p = tab().optimizedParams.toParamsRange()[0];
        SwingUtilities.invokeAndWait(() -> TestApp.find(tab(), AbstractButton.class, "jCheckBoxApplyAllProfiles").setSelected(false));
        TestApp.clickLater(tab(), "jButtonOptimizerApply");
        TestApp.answer(TestApp.waitOptionPane(5000), JOptionPane.YES_OPTION);
        // With Apply-to-all unticked, only the current profile's P_f[0] changes, and the next
        // profile keeps otherP exactly.
        TestApp.waitFor(() -> cur.P_f[0] == p, 5000);
        assertEquals(otherP, other.P_f[0], 0);

        SwingUtilities.invokeAndWait(() -> TestApp.find(tab(), AbstractButton.class, "jCheckBoxApplyAllProfiles").setSelected(true));
        TestApp.clickLater(tab(), "jButtonOptimizerApply");
        TestApp.answer(TestApp.waitOptionPane(5000), JOptionPane.YES_OPTION);
        // The status text is taken from the application's resources, so the wait matches the
        // message in whatever form the resources give it.
        String written = CallaLinApp.getResourceMap().getString("status.profile_written");
        TestApp.waitFor(() -> written.equals(TestApp.find(CallaLinApp.mainView.getFrame().getContentPane(), JLabel.class, "statusLabel").getText()), 20000);
        assertEquals(p, other.P_f[0], 0);
        TestApp.readParams();
        BoardParams read = BoardParams.getCurParams();
        // After a fresh read, the value is compared with the rounded p and allowed to differ by 1.
        assertEquals(Math.round(p), read.profiles[(read.curProfile + 1) % read.profiles.length].P_f[0], 1);
    }

    /** The tab opens in its own window and goes back to its place in the tabs when that closes. */
    @Test
    public void ownWindow() throws Exception {
        TestApp.start();
        // The tab's parent and its index are saved first, because the tab leaves that parent while
        // it is in its own window.
        JTabbedPane tabs = (JTabbedPane) tab().getParent();
        int index = tabs.indexOfComponent(tab());
        TestApp.click(tab(), "jButtonNewWindow");
        TabWindow window = TestApp.waitShowing(TabWindow.class, 10000);
        // While detached, the tab sits directly in the window's content pane and its own
        // new-window button is hidden.
        assertEquals(window.getContentPane(), tab().getParent());
        assertFalse(TestApp.find(tab(), AbstractButton.class, "jButtonNewWindow").isVisible());
        // A WINDOW_CLOSING event is dispatched on the EDT, just as when the user closes the
        // window. The tab must then be back at the same index, with a title and with its button
        // visible again.
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        assertFalse(window.isShowing());
        assertEquals(index, tabs.indexOfComponent(tab()));
        assertNotEquals(null, tabs.getTitleAt(index));
        assertTrue(TestApp.find(tab(), AbstractButton.class, "jButtonNewWindow").isVisible());
    }
}
