package sbgc.ui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

import sbgc.object.BoardInfo;

/**
 * Which groups of the tabs show and which components are enabled for the connected board, by
 * component name. Without board info every feature is absent.
 */
public class GroupView {

    /**
     * Whether the group fits the board. Groups of the per-axis encoders (board feature 4) and of
     * the yaw-only encoder have rules; any other group gives defaultShow.
     */
    public static boolean canShowGroup(JComponent group, TabbedPanelBase owner, boolean defaultShow) {
        String name = group.getName();
        if (name == null) return defaultShow;
        switch (name) {
            case "groupEncodersHardware":
            case "groupEncodersCalibration":
            case "groupEncodersAdvancedCalib":
            case "groupEncodersSettings":
            case "groupEncodersHeatingModel":
                return BoardInfo.hasBoardFeature(4);
            case "groupEncodersYAW":
                return !BoardInfo.hasBoardFeature(4) && BoardInfo.hasYawEncoder();
            default:
                return defaultShow;
        }
    }

    /**
     * Whether the board has the parameter behind the component: the current limit is in the
     * block of extended parameters 3.
     */
    public static boolean isComponentEnabled(Component c) {
        if ("jSpinnerCurrentLimit".equals(c.getName())) return BoardInfo.hasExtendedParams3();
        return true;
    }

    /** Shows or hides the owner's groups by {@link #canShowGroup}; groups without a rule keep their state. */
    public static void updateGroupsVisibility(TabbedPanelBase owner) {
        for (Component c : owner.groups.getComponents()) {
            if (c instanceof JPanel) {
                JPanel group = (JPanel) c;
                group.setVisible(canShowGroup(group, owner, group.isVisible()));
            }
        }
    }
}
