package sbgc.object;

import sbgc.common.IReferenceItem;

/**
 * An id with a display name, the item of the combo boxes.
 */
public class Sprav implements IReferenceItem {
    private final int id;
    private final String name;

    public Sprav(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
