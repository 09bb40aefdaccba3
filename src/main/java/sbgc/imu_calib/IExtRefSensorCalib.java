package sbgc.imu_calib;

/**
 * Told on the Swing event thread that an advanced calibration has finished. The calibration is
 * null when the results were stored only in the IMUCalib object.
 */
public interface IExtRefSensorCalib {
    void onExtRefSensorCalibFinished(SensorCalib c);
}
