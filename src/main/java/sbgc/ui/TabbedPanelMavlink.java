package sbgc.ui;

import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import sbgc.mavlink.MavLink;
import sbgc.service.SerialCommand;
import sbgc.service.SerialPortService;

import callalin.CallaLinView;

/**
 * The MavLink tab: the figures of the tunnel this program talks through, and the board's own
 * MavLink state (replies to 250 and 106, requested by the realtime thread while the tab is shown).
 */
public class TabbedPanelMavlink extends TabbedPanelBase {

    private final JLabel labelStats = new JLabel("-");
    private final JLabel labelParseErrors = new JLabel("-");
    private final JLabel labelBoardStats = new JLabel("-");
    private final JLabel labelBoardHeartbeat = new JLabel("-");

    public TabbedPanelMavlink(CallaLinView mainView) {
        super(mainView);
        setName("Mavlink");
        add(group("groupTunnel", labelStats, labelParseErrors));
        add(group("groupBoard", labelBoardStats, labelBoardHeartbeat));
        prepareLayout();
        labelStats.setName("labelStats");
        labelParseErrors.setName("labelParseErrors");
        labelBoardStats.setName("labelBoardStats");
        // The tunnel's counters are read once a second while the tab is shown.
        new Timer(1000, e -> {
            if (isShowing()) updateTunnelStats();
        }).start();
    }

    private JPanel group(String name, JLabel... labels) {
        JPanel p = new JPanel(new GridLayout(labels.length, 1, 5, 5));
        p.setBorder(BorderFactory.createTitledBorder(resourceMap.getString(name + ".border.title")));
        for (JLabel l : labels) p.add(l);
        return p;
    }

    private void updateTunnelStats() {
        MavLink mavLink = SerialPortService.getMavLink();
        if (mavLink == null) {
            labelStats.setText(resourceMap.getString("labelStats.noTunnel.text"));
            labelParseErrors.setText("-");
        } else {
            labelStats.setText(mavLink.getStats());
            labelParseErrors.setText(resourceMap.getString("labelParseErrors.text", mavLink.getParse_err_cnt()));
        }
    }

    /**
     * Shows the reply to 250, {@code [u8 system id][u8 component id][u8 protocol][u32 received]
     * [u32 lost][u32 parse errors][u32 sent]}, or to 106, {@code [u8 system id][u8 component id]}
     * and the 9-byte payload of the last HEARTBEAT the board received. May be called on any thread.
     */
    public void onMavLinkStatus(SerialCommand cmd) throws IOException {
        String text;
        if (cmd.getId() == 250) {
            text = resourceMap.getString("labelBoardStats.text", cmd.readByte(), cmd.readByte(), cmd.readByte(),
                    cmd.readInt() & 0xFFFFFFFFL, cmd.readInt() & 0xFFFFFFFFL, cmd.readInt() & 0xFFFFFFFFL, cmd.readInt() & 0xFFFFFFFFL);
        } else {
            int sys = cmd.readByte(), comp = cmd.readByte();
            byte[] hb = cmd.readBytes(9);
            text = resourceMap.getString("labelBoardHeartbeat.text", sys, comp, hb[4] & 0xFF, hb[5] & 0xFF, hb[8] & 0xFF);
        }
        JLabel label = cmd.getId() == 250 ? labelBoardStats : labelBoardHeartbeat;
        SwingUtilities.invokeLater(() -> label.setText(text));
    }
}
