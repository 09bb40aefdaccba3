package sbgc.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;

import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import org.jdesktop.application.ResourceMap;

import callalin.CallaLinApp;
import callalin.CallaLinView;
import sbgc.utils.Log;

/**
 * Base of the main window's tabs: the view, the tab's own resource map and the application's.
 */
public abstract class TabbedPanelBase extends JPanel {
    protected static final Log logger = Log.getLogger(TabbedPanelBase.class.getName());

    protected CallaLinView mainView;
    /** The map of the concrete tab class, chained to the application map. */
    protected ResourceMap resourceMap;
    protected ResourceMap appResourceMap;
    /** Holds the tab's groups once prepareLayout has run. */
    JPanel groups = new JPanel();

    public TabbedPanelBase(CallaLinView mainView) {
        this.mainView = mainView;
        resourceMap = CallaLinApp.getResourceMap(getClass());
        appResourceMap = CallaLinApp.getResourceMap();
    }

    /**
     * Lays the tab's groups out left to right at their preferred sizes, wrapping at the tab's
     * width and scrolling down, and shows the groups the board has.
     */
    protected void prepareLayout() {
        groups = new GroupsPanel();
        for (Component c : getComponents()) {
            groups.add(c);
        }
        setLayout(new BorderLayout());
        add(new JScrollPane(groups), BorderLayout.CENTER);
        GroupView.updateGroupsVisibility(this);
    }

    /** A flow of groups whose preferred height is that of the rows they wrap into. */
    private static class GroupsPanel extends JPanel implements Scrollable {
        private static final int GAP = 5;

        GroupsPanel() {
            super(new FlowLayout(FlowLayout.LEFT, GAP, GAP));
        }

        @Override
        public Dimension getPreferredSize() {
            int width = getParent() instanceof JViewport ? getParent().getWidth() : 0;
            if (width <= 0) return super.getPreferredSize();
            int x = 0, y = GAP, rowHeight = 0;
            for (Component c : getComponents()) {
                if (!c.isVisible()) continue;
                Dimension d = c.getPreferredSize();
                if (x > 0 && x + GAP + d.width > width) {
                    y += rowHeight + GAP;
                    x = 0;
                    rowHeight = 0;
                }
                x += GAP + d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            return new Dimension(width, y + rowHeight + GAP);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return super.getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            return visible.height;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    public String getTitle() {
        String title = resourceMap.getString(getName() + ".TabConstraints.tabTitle");
        return title != null ? title : getName();
    }

    protected SpinnerModel spinnerModel_word() {
        return new SpinnerNumberModel(0, 0, 65535, 1);
    }

    protected SpinnerModel spinnerModel_255u() {
        return new SpinnerNumberModel(0, 0, 255, 1);
    }

    protected SpinnerModel spinnerModel_25_5f() {
        return new SpinnerNumberModel(Float.valueOf(0f), Float.valueOf(0f), Float.valueOf(25.5f), Float.valueOf(0.1f));
    }

    /** A button for the tab's action of that name, named after it. */
    protected static JButton button(ActionMap actionMap, String name) {
        JButton b = new JButton(actionMap.get(name));
        b.setName(name);
        return b;
    }

    /** Installs the model, keeping the selected index while it is still valid. */
    protected void setComboBoxDefaultModel(JComboBox cb, DefaultComboBoxModel m) {
        int idx = cb.getSelectedIndex();
        cb.setModel(m);
        if (idx >= 0 && idx < m.getSize()) {
            cb.setSelectedIndex(idx);
        }
    }
}
