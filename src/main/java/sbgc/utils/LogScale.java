package sbgc.utils;

/**
 * Maps frequencies from start to end onto indexes 0..size-1 spaced evenly in log(f), and
 * converts between linear values and dB.
 */
public class LogScale {

    private final float start;
    private final float k; // index steps per unit of ln(f)

    public LogScale(int size, float start, float end) {
        this.start = start;
        this.k = (size - 1) / (float) Math.log(end / start);
    }

    /** Index (fractional) of the frequency. */
    public float to_log(float freq) {
        return (float) Math.log(freq / start) * k;
    }

    /** Frequency at the (fractional) index. */
    public float from_log(float idx) {
        return start * (float) Math.exp(idx / k);
    }

    public static float linear_to_dB(float val) {
        return 20f * (float) Math.log10(val);
    }

    public static float dB_to_linear(float dB) {
        return (float) Math.pow(10.0, dB / 20.0);
    }
}
