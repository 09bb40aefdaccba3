package sbgc.ui;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

import sbgc.object.Sprav;

/**
 * Combo box model of {@link Sprav} items, selected by id. A new model starts on its first item.
 */
public class SpravComboBoxModel extends DefaultComboBoxModel<Sprav> {

    public SpravComboBoxModel(ArrayList<Sprav> list) {
        super(new Vector<>(list));
    }

    /** Keeps the selection of the previous model by id, or starts on the first item. */
    public SpravComboBoxModel(ArrayList<Sprav> list, ComboBoxModel prev) {
        this(list);
        Object sel = prev != null ? prev.getSelectedItem() : null;
        if (sel instanceof Sprav) setCurrent(((Sprav) sel).getId());
    }

    /** Selects currentId, adding an item named "label currentId" when the list lacks it. */
    public SpravComboBoxModel(ArrayList<Sprav> list, int currentId, String label) {
        this(list);
        setCurrentOrAdd(currentId, label + " " + currentId);
    }

    /** The id of the selected item, or null when nothing is selected. */
    public Integer getCurrentId() {
        Sprav cur = getCurrent();
        return cur != null ? cur.getId() : null;
    }

    public Sprav getCurrent() {
        return (Sprav) getSelectedItem();
    }

    /** Selects the item with this id; false (selection unchanged) when there is none. */
    public boolean setCurrent(int id) {
        for (int i = 0; i < getSize(); i++) {
            if (getElementAt(i).getId() == id) {
                setSelectedItem(getElementAt(i));
                return true;
            }
        }
        return false;
    }

    public void setCurrentOrAdd(int id) {
        setCurrentOrAdd(id, String.valueOf(id));
    }

    public void setCurrentOrAdd(int id, String name) {
        if (!setCurrent(id)) {
            Sprav item = new Sprav(id, name);
            addElement(item);
            setSelectedItem(item);
        }
    }
}
