package sbgc.bode_plot;

/**
 * Second-order transfer function in the s-domain:
 * H(s) = (b0 + b1·s + b2·s²) / (a0 + a1·s + a2·s²).
 */
public class SFunc2 {

    /** H(s) = 1 */
    public static final SFunc2 UNITY = new SFunc2(1, 0, 0, 1, 0, 0);

    private final float b0, b1, b2, a0, a1, a2;

    public SFunc2(float b0, float b1, float b2, float a0, float a1, float a2) {
        this.b0 = b0;
        this.b1 = b1;
        this.b2 = b2;
        this.a0 = a0;
        this.a1 = a1;
        this.a2 = a2;
    }

    /**
     * Value at s = jω.
     * @param w angular frequency, rad/s
     */
    public Complex getVal(double w) {
        double nr = b0 - b2 * w * w, ni = b1 * w;
        double dr = a0 - a2 * w * w, di = a1 * w;
        double d = dr * dr + di * di;
        return new Complex((float) ((nr * dr + ni * di) / d), (float) ((ni * dr - nr * di) / d));
    }
}
