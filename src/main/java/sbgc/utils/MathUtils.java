package sbgc.utils;

/**
 * Float math and 3-vector helpers. A vector is a {@code float[3]}; the functions that change a
 * vector work in place on their first argument.
 */
public class MathUtils {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    /** {@code val} limited to {@code min..max}. */
    public static float constrain(float val, float min, float max) {
        return val < min ? min : (val > max ? max : val);
    }

    /** The cosine of the angle between a and b. */
    public static float vector_cos_angle(float[] a, float[] b) {
        return (a[0] * b[0] + a[1] * b[1] + a[2] * b[2]) / (vector_mod(a) * vector_mod(b));
    }

    /** The length of v. */
    public static float vector_mod(float[] v) {
        return (float) Math.sqrt(vector_pow2(v));
    }

    /** The squared length of v. */
    public static float vector_pow2(float[] v) {
        return v[0] * v[0] + v[1] * v[1] + v[2] * v[2];
    }

    /** v += a */
    public static void vector_inc(float[] v, float[] a) {
        for (int i = 0; i < 3; ++i)
            v[i] += a[i];
    }

    /** v -= a */
    public static void vector_dec(float[] v, float[] a) {
        for (int i = 0; i < 3; ++i)
            v[i] -= a[i];
    }

    /** v *= k */
    public static void vector_mult_var(float[] v, float k) {
        for (int i = 0; i < 3; ++i)
            v[i] *= k;
    }

    /** dst = src */
    public static void vector_copy(float[] dst, float[] src) {
        System.arraycopy(src, 0, dst, 0, 3);
    }

    public static void vector_set_zero(float[] v) {
        v[0] = v[1] = v[2] = 0;
    }

    /**
     * Rotates v in place by the rotation vector {@code rot} (axis times angle in radians, right
     * hand rule): to first order v += rot × v. A vector fixed in the world, seen from a body that
     * turns by the angular rate w during dt, is therefore rotated by {@code -w * dt}.
     */
    public static void vector_rotate(float[] v, float[] rot) {
        double angle = vector_mod(rot);
        if (angle == 0)
            return;
        double kx = rot[0] / angle, ky = rot[1] / angle, kz = rot[2] / angle;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double dot = (kx * v[0] + ky * v[1] + kz * v[2]) * (1 - cos);
        // Rodrigues: v cos + (k × v) sin + k (k · v)(1 - cos)
        double x = v[0] * cos + (ky * v[2] - kz * v[1]) * sin + kx * dot;
        double y = v[1] * cos + (kz * v[0] - kx * v[2]) * sin + ky * dot;
        double z = v[2] * cos + (kx * v[1] - ky * v[0]) * sin + kz * dot;
        v[0] = (float) x;
        v[1] = (float) y;
        v[2] = (float) z;
    }
}
