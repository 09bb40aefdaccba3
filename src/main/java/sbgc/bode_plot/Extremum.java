package sbgc.bode_plot;

/**
 * Maximum and minimum of a curve, for scaling a plot axis.
 */
public class Extremum {

    public final float max;
    public final float min;

    public Extremum(float max, float min) {
        this.max = max;
        this.min = min;
    }
}
