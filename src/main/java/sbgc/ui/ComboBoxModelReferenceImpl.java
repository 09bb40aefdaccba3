package sbgc.ui;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import sbgc.common.IReferenceItem;

/**
 * Combo box model over a list of reference items. It starts with nothing selected, and a new
 * selection fires contentsChanged, so the combo box tells its item listeners.
 */
public class ComboBoxModelReferenceImpl extends AbstractListModel<IReferenceItem> implements ComboBoxModel<IReferenceItem> {
    private final ArrayList<IReferenceItem> items;
    private Object selected = null;

    public ComboBoxModelReferenceImpl(ArrayList<IReferenceItem> items) {
        this.items = items;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public IReferenceItem getElementAt(int index) {
        return items.get(index);
    }

    @Override
    public void setSelectedItem(Object item) {
        if (selected == null ? item != null : !selected.equals(item)) {
            selected = item;
            fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public Object getSelectedItem() {
        return selected;
    }
}
