package sbgc.common;

/**
 * A profile file kept in the templates menu.
 */
public interface IProfileTemplate {
    String getPath();

    /** The title shown in the menu. */
    String getTitle();
}
