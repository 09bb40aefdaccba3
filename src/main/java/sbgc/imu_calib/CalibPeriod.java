package sbgc.imu_calib;

import sbgc.utils.ArrayIterator;

/**
 * One static position of the multipoint calibration and the motion that follows it.
 */
class CalibPeriod {
    /** Average acc vector of the static position */
    float[] accAvg = new float[3];
    /** Average gyro value of the static position */
    float[] gyroBias = new float[3];
    /** Average acc vector of the next static position, null if there is none */
    float[] accAvgNext = null;
    int static_time_ms = 0;
    int motion_time_ms = 0;
    /** Samples of the motion to the next position, null if there is none */
    ArrayIterator<ExtRefDataSample> gyroSamples = null;

    CalibPeriod() {
    }
}
