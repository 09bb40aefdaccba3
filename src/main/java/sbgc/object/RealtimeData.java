package sbgc.object;

import java.io.IOException;

import sbgc.service.SerialCommand;

/**
 * The latest realtime-data frame: the reply to command 23, or 25 from firmware 2.41 on (both carry
 * the same layout). Signed 16-bit values, little-endian:
 * <pre>
 * 3 x per axis (roll, pitch, yaw): acc, gyro
 * 6 x rcData: RC roll, pitch, yaw, cmd, ext FC roll, pitch (-10000 = no signal)
 * 3 x angle, 3 x frameCamAngle, 3 x rc_angle (target): units of 360/16384 degree
 * u16 bat_val (0.01 V), u16 current (mA)
 * 3 x power (-255..255), 3 x motor_effective_out
 * u8 IMU_G_err, u8 IMU_H_err
 * </pre>
 */
public class RealtimeData {
    public static final float ANGLE_UNIT = 360f / 16384;

    private static volatile RealtimeData latest = null;

    /** When the frame arrived, in ms. */
    public final long time = System.currentTimeMillis();
    public int[] acc = new int[3];
    public int[] gyro = new int[3];
    public int[] power;
    public int[] rcData;
    public int[] motor_effective_out;
    public float[] angle;
    public float[] rc_angle;
    public float[] frameCamAngle;
    public int bat_val;
    public int current;
    public int IMU_G_err;
    public int IMU_H_err;

    /** The latest frame, or null before the first one. */
    public static RealtimeData getRealtimeData() {
        return latest;
    }

    /** Parses a realtime-data reply and makes it the latest frame. */
    public static RealtimeData parse(SerialCommand cmd) throws IOException {
        RealtimeData d = new RealtimeData();
        for (int i = 0; i < 3; i++) {
            d.acc[i] = cmd.readWordSigned();
            d.gyro[i] = cmd.readWordSigned();
        }
        d.rcData = cmd.readWordArr(6);
        d.angle = readAngles(cmd);
        d.frameCamAngle = readAngles(cmd);
        d.rc_angle = readAngles(cmd);
        d.bat_val = cmd.readWordUnsigned();
        d.current = cmd.readWordUnsigned();
        d.power = cmd.readWordArr(3);
        d.motor_effective_out = cmd.readWordArr(3);
        d.IMU_G_err = cmd.readByte();
        d.IMU_H_err = cmd.readByte();
        latest = d;
        return d;
    }

    private static float[] readAngles(SerialCommand cmd) throws IOException {
        int[] raw = cmd.readWordArr(3);
        return new float[] { raw[0] * ANGLE_UNIT, raw[1] * ANGLE_UNIT, raw[2] * ANGLE_UNIT };
    }
}
