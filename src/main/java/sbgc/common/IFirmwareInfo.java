package sbgc.common;

/**
 * One firmware that the update server offers for download.
 */
public interface IFirmwareInfo {
    int getVersion();

    int getVersionId();

    /** The GUI version that goes with this firmware, in the raw encoding of VersionFactory. */
    int getGUIVersion();

    String getGUIUrl();

    String getDescription();

    boolean isExperimental();
}
