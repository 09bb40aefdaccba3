package sbgc.utils;

/**
 * Exponential moving average: each new value moves the result by 1/factor of the difference.
 * The first value is taken as it is.
 */
public class AvgFilter {
    private final float factor;
    private float res;
    private boolean empty = true;

    public AvgFilter(float factor) {
        this.factor = factor;
    }

    public void addData(float val) {
        if (empty) {
            res = val;
            empty = false;
        } else {
            res += (val - res) / factor;
        }
    }

    public float res() {
        return res;
    }
}
