package sbgc.object;

/**
 * The parameters of one profile. Per-axis arrays are indexed roll, pitch, yaw; the notch arrays hold
 * three notches per axis at axis * 3 + notch. Defaults and wire layout: BoardParams.layout.
 */
public class BoardProfile implements Cloneable {

    /** Output map values from this one on select CAN_Drv #1, #2, ...; lower ones the main controller. */
    public static final int OUTPUT_CAN_DRV_FIRST = 4;

    public int[] power = new int[3];
    public int[] boosterPower = new int[3];
    public int[] outputMap = new int[3];
    public int accCompModel;
    public int gyroTrust;
    public int accLPFFreq;
    public int serialSpeed;
    public int pwmFreq;
    public int magTrust;
    public int profile_flags2;
    public boolean frameAngleFromMotors;
    public float[] P_f = new float[3];
    public float[] I_f = new float[3];
    public float[] D_f = new float[3];
    public float[] pidGain = new float[3];
    public int[] d_lpfFreq = new int[3];
    public int[] lpfFreq = new int[3];
    public boolean[] lpfEnabled = new boolean[3];
    public float[] lpfQInv = new float[3];
    /** Bit n set: notch n of the axis is enabled. */
    public int[] notch_flags = new int[3];
    public int[] notch_freq = new int[9];
    public int[] notch_width = new int[9];
    public int[] notch_gain = new int[9];

    public BoardProfile() {
        BoardParams.applyDefaults(this, true);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        BoardProfile copy = (BoardProfile) super.clone();
        BoardParams.copyArrays(copy);
        return copy;
    }

    public boolean isOutputCANDrv(int axis) {
        return outputMap[axis] >= OUTPUT_CAN_DRV_FIRST;
    }

    public void setPIDGain(int axis, float gain) {
        pidGain[axis] = gain;
    }

    public void set_LPF_Q_inv(int axis, float q_inv) {
        lpfQInv[axis] = q_inv;
    }

    public void setNotchEnabled(int axis, int notch, boolean enabled) {
        notch_flags[axis] = BoardParams.updateBit(notch_flags[axis], 1 << notch, enabled);
    }

    public void setNotchFreq(int axis, int notch, int freq) {
        notch_freq[axis * 3 + notch] = freq;
    }

    public void setNotchWidth(int axis, int notch, int width) {
        notch_width[axis * 3 + notch] = width;
    }

    public void setNotchGain(int axis, int notch, int gain) {
        notch_gain[axis * 3 + notch] = gain;
    }
}
