package sbgc.common;

/**
 * An item of a reference list shown in a combo box (see ComboBoxModelReferenceImpl).
 */
public interface IReferenceItem {
}
