package sbgc.utils;

/**
 * Weighted least-squares fit of y = a + b·x.
 */
public class LinearRegression {

    private double sw, sx, sy, sxx, sxy;

    public void addData(double x, double y, double weight) {
        sw += weight;
        sx += weight * x;
        sy += weight * y;
        sxx += weight * x * x;
        sxy += weight * x * y;
    }

    /**
     * @return {a, b}; with fewer than two distinct x values b is 0 and a is the mean of y
     */
    public float[] calculate() {
        double det = sw * sxx - sx * sx;
        if (sw <= 0) {
            return new float[]{0f, 0f};
        }
        if (Math.abs(det) < 1e-12 * sw * sw) {
            return new float[]{(float) (sy / sw), 0f};
        }
        double b = (sw * sxy - sx * sy) / det;
        return new float[]{(float) ((sy - b * sx) / sw), (float) b};
    }
}
