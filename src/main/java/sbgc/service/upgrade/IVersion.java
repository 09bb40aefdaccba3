package sbgc.service.upgrade;

/**
 * A program or firmware version.
 */
public interface IVersion extends Comparable<IVersion> {
    /** The raw version number, e.g. 2702. */
    Integer getFullVer();

    /** The raw version on the scale used by the version lists, for comparison. */
    int getComparableVersion();
}
