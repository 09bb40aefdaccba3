/*
 * Drives a connect cycle against the running test program. It connects, forces a reconnect, checks
 * the device id and firmware text, then disconnects and connects again.
 */
package callalin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;

import org.junit.Test;

import sbgc.object.BoardInfo;
import sbgc.service.ConnectThread;
import sbgc.service.SerialPortService;

public class ConnectTest {

    /** Connect from the port bar: board info and device id arrive, the firmware shows; reconnect and disconnect work. */
    @Test
    public void connectReconnectDisconnect() throws Exception {
        TestApp.connect();
        CallaLinView view = CallaLinApp.mainView;
        ConnectThread.reconnect(100);
        // After the forced reconnect, the test waits up to 15 s for the view to be connected
        // again.
        TestApp.waitFor(view::isConnected, 15000);
        assertNotNull(BoardInfo.getBoardInfo().deviceId);
        JLabel status = TestApp.find(view.getFrame().getContentPane(), JLabel.class, "statusLabel");
        // The status text is polled for up to 3 s instead of being read once.
        TestApp.waitFor(() -> status.getText().contains("2.70b2"), 3000);

        view.disconnect();
        assertFalse(view.isConnected());
        assertFalse(SerialPortService.isPortOpened());
        TestApp.connect();
        assertTrue(view.isConnected());
    }
}
