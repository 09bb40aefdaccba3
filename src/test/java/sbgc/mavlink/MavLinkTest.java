/*
 * Checks MAVLink framing and the tunnel connection. The first test frames messages with getBytes
 * for protocol versions 1 and 2 and compares them with known hex frames. It then feeds those
 * frames, with a stray byte and a frame with a corrupted last byte, through a SerialReader and
 * checks the listener and the counters. The second test works through the Swing window. It
 * switches the tunnel on, reads parameters and realtime data through it, and checks the MAVLink
 * tab's statistics. It then sends a damaged frame to the board and waits for its parse-error count
 * to rise. Finally it restores the tab and the direct connection.
 */
package sbgc.mavlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import callalin.CallaLinApp;
import callalin.CallaLinView;
import callalin.TestApp;
import sbgc.object.RealtimeData;
import sbgc.service.SerialCommand;
import sbgc.service.SerialPortService;

public class MavLinkTest {
    /** v1 HEARTBEAT from system 1, component 154, sequence 5: type 26, autopilot 8, status 4, version 3. */
    static final String V1_HEARTBEAT = "fe0905019a00000000001a080004039d8b";
    /** v2 TUNNEL, sequence 6: payload type 0x7FFF + 67, to system 1, component 242, 1 byte: 9. */
    static final String V2_TUNNEL = "fd06000006019a810100428001f201099458";

    /**
     * Turns each pair of hex digits into one byte, so "1a08" gives {0x1a, 0x08}; values above 0x7f
     * wrap to negative bytes.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Both protocol versions are framed and read as hand-made frames say; noise and a bad checksum count as errors. */
    @Test
    public void framingOfBothVersions() throws Exception {
        MavLinkMessage hb = new MavLinkMessage(MavLinkMessage.MSG_ID_HEARTBEAT);
        hb.payload = hex("000000001a08000403");
        hb.sequence_cnt = 5;
        hb.system_id = 1;
        hb.component_id = 154;
        // The dump is stripped of everything but hex digits and lowercased, so only the bytes are
        // compared; 17 is the byte length of the 34-digit v1 frame.
        assertEquals(V1_HEARTBEAT, SerialCommand.dumpBytes(hb.getBytes(1), 17).replaceAll("[^0-9a-fA-F]", "").toLowerCase());
        MavLinkMessage tunnel = new MavLinkMessage(MavLinkMessage.MSG_ID_TUNNEL);
        tunnel.payload = hex("428001f20109");
        tunnel.sequence_cnt = 6;
        tunnel.system_id = 1;
        tunnel.component_id = 154;
        byte[] v2 = tunnel.getBytes(2);
        assertEquals(V2_TUNNEL, SerialCommand.dumpBytes(v2, v2.length).replaceAll("[^0-9a-fA-F]", "").toLowerCase());

        // In an unsigned v2 frame the last byte belongs to the checksum, so setting it to 00
        // breaks the frame.
        String bad = V2_TUNNEL.substring(0, V2_TUNNEL.length() - 2) + "00";
        MavLink link = new MavLink(null);
        List<String> got = new ArrayList<>();
        // Records id, system, component, sequence and payload length of each accepted message.
        link.setCommandListener(m -> got.add(m.id + "/" + m.system_id + "/" + m.component_id + "/" + m.sequence_cnt + "/" + m.payload.length));
        // The stream is the v1 frame, a stray 00 byte, the good v2 frame and the bad one, all read
        // in one serialEvent.
        link.new SerialReader(new ByteArrayInputStream(hex(V1_HEARTBEAT + "00" + V2_TUNNEL + bad))).serialEvent(null);
        // 0 and 385 are the HEARTBEAT and TUNNEL ids; 9 and 6 are the payload lengths set above.
        assertEquals(List.of("0/1/154/5/9", "385/1/154/6/6"), got);
        assertEquals(2, link.getReceive_packet_cnt());
        // One error for the stray byte and one for the bad checksum.
        assertEquals(2, link.getParse_err_cnt());
        // Sequences 5 and 6 are consecutive.
        assertEquals(0, link.getLost_packet_cnt());
        // The protocol of the last message read, the v2 frame.
        assertEquals(2, link.getIn_protocol());
    }

    /**
     * Looks a component up by type and name under the main frame's content pane.
     */
    private static <T extends java.awt.Component> T find(Class<T> type, String name) {
        return TestApp.find(CallaLinApp.mainView.getFrame().getContentPane(), type, name);
    }

    private static void setTunnel(boolean on, int component) throws Exception {
        // Runs on the event thread and waits for it; the port is disconnected before the tunnel
        // checkbox and component spinner change.
        SwingUtilities.invokeAndWait(() -> {
            CallaLinApp.mainView.disconnect();
            find(JCheckBox.class, "checkBoxMavLink").setSelected(on);
            find(JSpinner.class, "spinnerMavLinkComp").setValue(component);
        });
    }

    private static long boardParseErrors() {
        Matcher m = Pattern.compile("parse errors: (\\d+)").matcher(find(JLabel.class, "labelBoardStats").getText());
        // Returns -1 while the board statistics label has no "parse errors" count, which the wait
        // at the stats check treats as not shown yet.
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    /** Through the tunnel: board info, a parameter read and realtime data arrive; the tab counts packets and a bad frame. */
    @Test
    public void connectThroughTunnel() throws Exception {
        TestApp.connect();
        CallaLinView view = CallaLinApp.mainView;
        JTabbedPane tabs = find(JTabbedPane.class, "tabbedPane");
        // Remembered so the finally block can put the same tab back.
        java.awt.Component shown = tabs.getSelectedComponent();
        // Component 154 is the one the hand-made frames above use.
        setTunnel(true, 154);
        try {
            TestApp.connect();
            MavLink link = SerialPortService.getMavLink();
            assertNotNull(link);
            assertTrue(link.getReceive_packet_cnt() > 0);

            SwingUtilities.invokeAndWait(() -> {
                // Clearing the status first keeps an old message from satisfying the wait below.
                find(JLabel.class, "statusLabel").setText("");
                find(AbstractButton.class, "buttonRead").doClick();
            });
            TestApp.waitFor(() -> find(JLabel.class, "statusLabel").getText().equals("Parameters loaded from the board"), 10000);

            SwingUtilities.invokeAndWait(() -> view.setSelectedTab(view.panelMonitoring));
            TestApp.waitFor(() -> RealtimeData.getRealtimeData() != null, 5000);
            RealtimeData first = RealtimeData.getRealtimeData();
            // A new RealtimeData object shows that frames keep arriving, not just the first one.
            TestApp.waitFor(() -> RealtimeData.getRealtimeData() != first, 5000);

            SwingUtilities.invokeAndWait(() -> view.setSelectedTab(view.panelMavlink));
            TestApp.waitFor(() -> find(JLabel.class, "labelStats").getText().matches("packets received: [1-9]\\d*, .*protocol ver: 2")
                    && boardParseErrors() >= 0, 5000);
            long errors = boardParseErrors();
            MavLinkMessage hb = new MavLinkMessage(MavLinkMessage.MSG_ID_HEARTBEAT);
            hb.payload = new byte[9];
            byte[] frame = hb.getBytes(2);
            // Flipping bits of the last byte spoils the checksum of an otherwise valid v2
            // heartbeat.
            frame[frame.length - 1] ^= 0x55;
            link.dataPort.sendData(frame, 0, frame.length);
            // Exactly one more error counted by the board.
            TestApp.waitFor(() -> boardParseErrors() == errors + 1, 5000);
        } finally {
            // Runs even when an assertion fails, so later tests get the direct link back.
            SwingUtilities.invokeAndWait(() -> tabs.setSelectedComponent(shown));
            setTunnel(false, 0);
            TestApp.connect();
        }
    }
}
