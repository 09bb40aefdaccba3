package sbgc.ui;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import sbgc.object.CANDeviceScanInfo;
import sbgc.object.Sprav;

/**
 * One row of the CAN device list: UID, type and connected state from the last scan, and the id
 * chosen for the device. The columns line up with the headers of the CAN tab.
 */
public class CANModuleIdPanel extends JPanel {
    public String UID;
    public JComboBox jComboBoxId;

    public CANModuleIdPanel(String uid, int id, Map<String, CANDeviceScanInfo> scanList) {
        UID = uid;
        CANDeviceScanInfo info = (scanList != null) ? scanList.get(uid) : null;
        setLayout(new AbsoluteLayout());
        add(new JLabel(uid), new AbsoluteConstraints(8, 4, 170, -1));
        add(new JLabel(info == null ? "" : (info.type == 1 ? "CAN_Drv" : "type " + info.type)), new AbsoluteConstraints(178, 4, 90, -1));
        JLabel connected = new JLabel(info != null ? "yes" : "no");
        connected.setHorizontalAlignment(JLabel.CENTER);
        add(connected, new AbsoluteConstraints(278, 4, 80, -1));

        ArrayList<Sprav> ids = new ArrayList<>();
        ids.add(new Sprav(0, "not assigned"));
        for (int i = 1; i <= 7; i++) ids.add(new Sprav(i, "CAN_Drv#" + i));
        jComboBoxId = new JComboBox();
        jComboBoxId.setModel(new SpravComboBoxModel(ids, id, "id"));
        // An id fixed in the device's hardware cannot be changed here.
        jComboBoxId.setEnabled(info == null || !info.hard_assign);
        add(jComboBoxId, new AbsoluteConstraints(368, 0, 130, -1));

        setMaximumSize(new java.awt.Dimension(Short.MAX_VALUE, 28));
    }
}
