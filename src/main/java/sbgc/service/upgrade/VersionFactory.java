/*
 * Wraps a raw version number in a VersionImpl for comparing and printing.
 */
package sbgc.service.upgrade;

public class VersionFactory {
    public static IVersion getVersion(int rawVersion) {
        return new VersionImpl(rawVersion);
    }
}
