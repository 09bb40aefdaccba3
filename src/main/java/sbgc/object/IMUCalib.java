package sbgc.object;

import sbgc.service.CommandResponseListener;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.upgrade.IProgressListener;

/**
 * Calibration of the accelerometer and gyroscope of one IMU, as the board keeps it: scale, bias
 * (raw units) and orthogonality correction (degrees, axes ordered Y_z, Z_y, Z_x) of both sensors,
 * and the alignment of the accelerometer to the gyroscope (degrees). It is read from the IMU that
 * the sensor calibration request (49) selected last, and written back to the same IMU.
 * <p>
 * Commands: read {@value #CMD_READ_IMU_CALIB}, empty, is answered by the same id with
 * {@code [u8 IMU][21 × f32 block]}; write {@value #CMD_WRITE_IMU_CALIB} sends
 * {@code [u8 IMU][21 × f32 block]} and is confirmed. The block holds, 3 values each: acc scale,
 * acc bias, acc orthogonality, acc-to-gyro alignment, gyro scale, gyro bias, gyro orthogonality.
 * The board also keeps the block of each IMU as file {@value #FILE_IMU_CALIB} + IMU.
 */
public class IMUCalib {
    public static final int CMD_READ_IMU_CALIB = 134;
    public static final int CMD_WRITE_IMU_CALIB = 135;
    /** Board file holding the calibration block of an IMU: this id + IMU (1 main, 2 frame) */
    public static final int FILE_IMU_CALIB = 768;
    static final long TIMEOUT = 3000;

    /** The IMU this calibration belongs to (1 main, 2 frame) */
    int imu;
    final float[] accScale = new float[3];
    final float[] accBias = new float[3];
    final float[] accOrthCorrDeg = new float[3];
    final float[] accGyroAlignCorrDeg = new float[3];
    final float[] gyroScale = new float[3];
    final float[] gyroBias = new float[3];
    final float[] gyroOrthCorrDeg = new float[3];

    /** The seven groups in the order of the board's block */
    private float[][] groups() {
        return new float[][] { accScale, accBias, accOrthCorrDeg, accGyroAlignCorrDeg, gyroScale, gyroBias, gyroOrthCorrDeg };
    }

    /** Reads the calibration of the IMU selected on the board; throws when it is not answered. */
    public static IMUCalib read(IProgressListener listener) throws Exception {
        SerialCommand resp = CommandResponseListener.sendCommandAndWaitAnswer(
                new SerialCommand(CMD_READ_IMU_CALIB, 0), TIMEOUT, listener);
        if (resp == null || resp.getId() != CMD_READ_IMU_CALIB) {
            throw new Exception("IMU calibrations were not read: " + (resp == null ? "no response" : "refused by the board"));
        }
        IMUCalib c = new IMUCalib();
        c.imu = resp.readByte();
        for (float[] g : c.groups()) {
            for (int i = 0; i < 3; i++) g[i] = resp.readFloat();
        }
        return c;
    }

    /** Writes this calibration to its IMU; throws when the board does not confirm it. */
    public void write(IProgressListener listener) throws Exception {
        SerialCommand cmd = new SerialCommand(CMD_WRITE_IMU_CALIB, 1 + 21 * 4);
        synchronized (this) {
            cmd.writeByte(imu);
            for (float[] g : groups()) {
                for (float v : g) cmd.writeFloat(v);
            }
        }
        SerialCommand resp = CommandResponseListener.sendCommandAndWaitAnswer(cmd, TIMEOUT, listener);
        if (resp == null || resp.getId() != SerialCommandProcessor.CMD_CONFIRM) {
            throw new Exception("IMU calibrations were not written: " + (resp == null ? "no response" : "refused by the board"));
        }
    }

    public double getAccScale(int axis) { return accScale[axis]; }
    public double getAccBias(int axis) { return accBias[axis]; }
    public double getAccOrthCorrDeg(int axis) { return accOrthCorrDeg[axis]; }
    public double getAccGyroAlignCorrDeg(int axis) { return accGyroAlignCorrDeg[axis]; }
    public double getGyroScale(int axis) { return gyroScale[axis]; }
    public double getGyroBias(int axis) { return gyroBias[axis]; }
    public double getGyroOrthCorrDeg(int axis) { return gyroOrthCorrDeg[axis]; }

    public void setAccScale(int axis, float v) { accScale[axis] = v; }
    public void setAccBias(int axis, float v) { accBias[axis] = v; }
    public void setAccOrthCorrDeg(int axis, float v) { accOrthCorrDeg[axis] = v; }
    public void setAccGyroAlignCorrDeg(int axis, float v) { accGyroAlignCorrDeg[axis] = v; }
    public void setGyroScale(int axis, float v) { gyroScale[axis] = v; }
    public void setGyroBias(int axis, float v) { gyroBias[axis] = v; }
    public void setGyroOrthCorrDeg(int axis, float v) { gyroOrthCorrDeg[axis] = v; }
}
