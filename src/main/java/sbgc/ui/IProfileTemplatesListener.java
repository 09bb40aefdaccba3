/*
 * Gets the profile templates, kept in insertion order, on change.
 */
package sbgc.ui;

import java.util.LinkedHashSet;

import sbgc.common.IProfileTemplate;

public interface IProfileTemplatesListener {
    void onProfileTemplatesChange(LinkedHashSet<IProfileTemplate> templates);
}
