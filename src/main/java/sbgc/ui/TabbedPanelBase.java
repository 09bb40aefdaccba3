package sbgc.ui;

import java.awt.FlowLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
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

    public TabbedPanelBase(CallaLinView mainView) {
        this.mainView = mainView;
        resourceMap = CallaLinApp.getResourceMap(getClass());
        appResourceMap = CallaLinApp.getResourceMap();
    }

    /**
     * Lays the tab's groups out left to right at their preferred sizes, wrapping as needed, and
     * shows the groups the board has.
     */
    protected void prepareLayout() {
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        GroupView.updateGroupsVisibility(this);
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

    /** Installs the model, keeping the selected index while it is still valid. */
    protected void setComboBoxDefaultModel(JComboBox cb, DefaultComboBoxModel m) {
        int idx = cb.getSelectedIndex();
        cb.setModel(m);
        if (idx >= 0 && idx < m.getSize()) {
            cb.setSelectedIndex(idx);
        }
    }
}
