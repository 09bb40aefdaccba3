package sbgc.imu_calib;

import java.util.Arrays;
import java.util.List;

import sbgc.object.IMUCalib;
import sbgc.optimizer.IOptimizable;
import sbgc.optimizer.IOptimizedParams;
import sbgc.optimizer.Optimizer;
import sbgc.optimizer.SimplexOptimizerImpl;
import sbgc.utils.MathUtils;

/**
 * Gyroscope calibration against an external reference gyroscope (mode 27). The device is turned
 * around all axes in both directions; each sample holds the internal and the reference rate in
 * the same raw units. The fit finds the internal gyro's bias, scale and orthogonality (and the
 * mounting alignment between the two sensors, which is not stored) that make the internal rates
 * match the reference.
 */
public class ExtGyroCalibration extends AdvancedCalibBase {
    /** 20 s at the board's advanced-calibration sample rate */
    public static final int DATA_SAMPLES_NUM = 20 * AccGyroAdvancedCalib.SBGC32_ADVANCED_CALIB_SAMPLERATE;
    /** Raw gyro units per degree/s */
    static final float GYRO_RAW_PER_DEG_S = 32767.f / AccGyroAdvancedCalib.SBGC32_GYRO_FULL_RANGE;
    /** Reference rates below 20 degrees/s do not count for the coverage of directions */
    static final float RATE_MIN_FOR_DISTRIBUTION = 20 * GYRO_RAW_PER_DEG_S;
    /** Mean squared rate error allowed without a warning: 3 degrees/s RMS */
    static final float OPTIMIZE_MAX_ALLOWED_RESIDUAL = (3 * GYRO_RAW_PER_DEG_S) * (3 * GYRO_RAW_PER_DEG_S);

    public ExtGyroCalibration(IExtRefSensorCalib extRefSensorCalibListener, IMUCalib imuCalib, int calibMode) {
        super(extRefSensorCalibListener, imuCalib, calibMode, DATA_SAMPLES_NUM);
    }

    List<String> getDataFields() {
        return Arrays.asList("gyro_x", "gyro_y", "gyro_z", "ext_gyro_x", "ext_gyro_y", "ext_gyro_z", "dt_us");
    }

    @Override
    void process() throws Exception {
        if (!ExtRefDataSample.checkSphereDistribution(samples, RATE_MIN_FOR_DISTRIBUTION))
            throw new Exception("Not enough rotations: turn the device around all axes in both directions.");

        SensorCalibOptimized gyroCalib = new SensorCalibOptimized(SensorCalib.SensorType.GYRO,
            0.05f, 5 * GYRO_RAW_PER_DEG_S, 5.0f * MathUtils.DEG_TO_RAD, 5.0f * MathUtils.DEG_TO_RAD);

        Optimizer optimizer = new SimplexOptimizerImpl(new IOptimizable() {
            float[] gyro_calibrated = new float[3];

            /** Mean squared difference of the calibrated internal rate from the reference rate */
            @Override
            public float cost_function(IOptimizedParams p) throws Exception {
                SensorCalib c = (SensorCalib) p;
                float err = 0;
                for (ExtRefDataSample s : samples) {
                    c.apply(s.int_data, gyro_calibrated);
                    MathUtils.vector_dec(gyro_calibrated, s.ext_data);
                    err += MathUtils.vector_pow2(gyro_calibrated);
                }
                return err / samples.length;
            }
        }, this);

        float cost = optimizer.optimize(gyroCalib);
        logger.debug(String.format("External gyro calibration residual: %.4f", cost));
        if (cost > OPTIMIZE_MAX_ALLOWED_RESIDUAL &&
            !confirmWarningAndContinue(String.format("Gyroscope calibration did not find a good solution.\nError is %.4f", cost)))
            throw new Exception("Cancelled by the user.");

        if (imuCalib != null)
            gyroCalib.saveIMUCalib(imuCalib);
        onCalibrationFinished(gyroCalib);
    }
}
