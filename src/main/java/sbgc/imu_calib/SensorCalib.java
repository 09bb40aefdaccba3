package sbgc.imu_calib;

import sbgc.object.IMUCalib;
import sbgc.utils.MathUtils;

/**
 * Calibration model of one 3-axis sensor. A raw vector is corrected by bias, scale,
 * orthogonality and alignment, in this order:
 * <pre>
 *   v = (raw - bias) * scale            (per axis)
 *   y += orth_corr[0] * x               (Y axis turned about Z)
 *   z += orth_corr[1] * x + orth_corr[2] * y   (Z axis turned about Y and about X)
 *   v rotated by the rotation vector align_corr
 * </pre>
 * Bias is in raw units, scale is a factor, the angles are small and in radians.
 */
public class SensorCalib {
    public enum SensorType { ACC, GYRO }

    public final SensorType type;
    public float[] bias = new float[3];
    public float[] scale = { 1, 1, 1 };
    /** Orthogonality correction, axes ordered Y_z, Z_y, Z_x */
    public float[] orth_corr = new float[3];
    public float[] align_corr = new float[3];

    public SensorCalib(SensorType type) {
        this.type = type;
    }

    /** Maps the raw vector {@code in} to the calibrated {@code out}; they may be the same array. */
    public void apply(float[] in, float[] out) {
        float x = (in[0] - bias[0]) * scale[0];
        float y = (in[1] - bias[1]) * scale[1];
        float z = (in[2] - bias[2]) * scale[2];
        out[0] = x;
        out[1] = y + orth_corr[0] * x;
        out[2] = z + orth_corr[1] * x + orth_corr[2] * y;
        MathUtils.vector_rotate(out, align_corr);
    }

    /**
     * Writes this sensor's values into the acc or gyro part of {@code imuCalib}. The alignment is
     * stored for the accelerometer only, as its alignment to the gyroscope.
     */
    public void saveIMUCalib(IMUCalib imuCalib) {
        synchronized (imuCalib) {
            for (int i = 0; i < 3; ++i) {
                if (type == SensorType.ACC) {
                    imuCalib.setAccScale(i, scale[i]);
                    imuCalib.setAccBias(i, bias[i]);
                    imuCalib.setAccOrthCorrDeg(i, orth_corr[i] / MathUtils.DEG_TO_RAD);
                    imuCalib.setAccGyroAlignCorrDeg(i, align_corr[i] / MathUtils.DEG_TO_RAD);
                } else {
                    imuCalib.setGyroScale(i, scale[i]);
                    imuCalib.setGyroBias(i, bias[i]);
                    imuCalib.setGyroOrthCorrDeg(i, orth_corr[i] / MathUtils.DEG_TO_RAD);
                }
            }
        }
    }
}
