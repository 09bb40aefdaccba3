package sbgc.service.upgrade;

/**
 * A version in the raw encoding major*1000 + minor*10 + beta, e.g. 2702 is "2.70b2" and 2690 is
 * "2.69".
 */
public class VersionImpl implements IVersion {
    private final int ver;

    public VersionImpl(int ver) {
        this.ver = ver;
    }

    @Override
    public Integer getFullVer() {
        return ver;
    }

    @Override
    public int getComparableVersion() {
        return ver;
    }

    @Override
    public int compareTo(IVersion other) {
        return Integer.compare(ver, other.getComparableVersion());
    }

    @Override
    public String toString() {
        int beta = ver % 10;
        return String.format("%d.%02d", ver / 1000, ver % 1000 / 10) + (beta == 0 ? "" : "b" + beta);
    }
}
