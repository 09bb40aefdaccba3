/*
 * Checks the realtime data thread against a connected board. One test shows the monitoring tab and
 * watches RealtimeData objects replace each other. It pauses the thread and requires the object to
 * stay the same, then resumes and requires it to change. The other starts and stops CSV logging
 * with the rewrite setting on, then off, then on again. It checks the header and the row format,
 * that append keeps the old rows under the single header, and that rewrite starts the file over.
 */
package sbgc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import callalin.CallaLinApp;
import callalin.TestApp;
import sbgc.object.DebugVars;
import sbgc.object.RealtimeData;
import sbgc.utils.DataLogger;
import sbgc.utils.Settings;

public class RealtimeDataTest {

    /** Connected with the monitoring tab shown, frames keep arriving; a pause stops them, a resume restarts them. */
    @Test
    public void realtimeFollowsBoardAndPauses() throws Exception {
        TestApp.connect();
        SwingUtilities.invokeAndWait(() -> CallaLinApp.mainView.setSelectedTab(CallaLinApp.mainView.panelMonitoring));
        RealtimeDataThread.setFrameRate(20);
        // Arrival is detected by object identity: each frame yields a new RealtimeData.
        TestApp.waitFor(() -> RealtimeData.getRealtimeData() != null, 5000);
        RealtimeData first = RealtimeData.getRealtimeData();
        TestApp.waitFor(() -> RealtimeData.getRealtimeData() != first, 3000);

        // pause returns the earlier state, which is put back afterwards instead of forcing a
        // resume.
        boolean was = RealtimeDataThread.pause(true);
        // Lets a frame still on its way land before the snapshot is taken.
        Thread.sleep(300);
        RealtimeData paused = RealtimeData.getRealtimeData();
        Thread.sleep(500);
        // At 20 frames a second, 500 ms would bring about ten frames if the pause did not hold.
        assertSame(paused, RealtimeData.getRealtimeData());
        RealtimeDataThread.pause(was);
        TestApp.waitFor(() -> RealtimeData.getRealtimeData() != paused, 3000);
        assertNotSame(first, RealtimeData.getRealtimeData());
    }

    /** Logging writes the header and one row per frame in header order, timed by the clock; rewrite starts over, append keeps rows. */
    @Test
    public void logToFileRewriteAndAppend() throws Exception {
        TestApp.connect();
        File f = new File(DataLogger.logFileByName("realtime_data_log.csv"));
        Settings.set("realtime.log_rewrite", true);
        RealtimeDataThread.startLogging();
        // More than three lines means the header and at least three rows.
        TestApp.waitFor(() -> f.exists() && Files.readAllLines(f.toPath()).size() > 3, 5000);
        RealtimeDataThread.stopLogging();
        List<String> lines = Files.readAllLines(f.toPath());
        // The limit -1 keeps trailing empty fields, so empty last columns still count.
        String[] header = lines.get(0).split(DataLogger.SEPARATOR, -1);
        assertEquals("TIME", header[0]);
        assertEquals("MOTOR_OUT[YAW]", header[header.length - 1]);
        String[] row = lines.get(1).split(DataLogger.SEPARATOR, -1);
        assertEquals(header.length, row.length);
        // Only proves the format, not the exact time.
        assertTrue(row[0], row[0].matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}")); // 24-hour clock, milliseconds
        // The time must be within a minute of now.
        assertTrue(row[0], Math.abs(ChronoUnit.SECONDS.between(LocalTime.parse(row[0]), LocalTime.now())) < 60);
        // Eleven columns from the end is RMS_ERR[ROLL], empty when the board gives no debug
        // variable info.
        if (!DebugVars.hasInfo()) assertEquals("", row[header.length - 11]); // RMS_ERR[ROLL] without debug vars

        Settings.set("realtime.log_rewrite", false);
        RealtimeDataThread.startLogging();
        // At least two new lines beyond the first run's.
        TestApp.waitFor(() -> Files.readAllLines(f.toPath()).size() > lines.size() + 1, 5000);
        RealtimeDataThread.stopLogging();
        List<String> appended = Files.readAllLines(f.toPath());
        // The first run's lines stay as the file's start.
        assertEquals(lines, appended.subList(0, lines.size()));
        // Appending adds no second header.
        assertEquals(1, appended.stream().filter(l -> l.startsWith("TIME")).count());

        Settings.set("realtime.log_rewrite", true);
        RealtimeDataThread.startLogging();
        RealtimeDataThread.stopLogging();
        // Stopped at once after a rewrite start, the file holds fewer lines than after the append,
        // so it was started over.
        assertTrue(Files.readAllLines(f.toPath()).size() < appended.size());
    }
}
