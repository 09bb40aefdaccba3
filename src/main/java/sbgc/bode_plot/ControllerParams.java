package sbgc.bode_plot;

import java.util.Locale;

import sbgc.object.AutoPIDCfg2;
import sbgc.utils.LogScale;
import sbgc.utils.MathUtils;

/**
 * The controller of one axis as the optimizer tunes it, in board units: P, I, D (0..255), PID gain
 * (a multiplier), D-term LPF frequency (Hz), output LPF frequency (Hz) and 1/Q, and three notch
 * filters (centre frequency and width in Hz, gain at the centre in dB).
 * <p>
 * Its frequency response is C(s) = gain·(P + KI·I/s + KD·D·s/(1+s/ωd))·LPF(s)·notch1..3(s), with
 * the plant measured as controlled with P=1 and gain 1.
 * <p>
 * The tuned parameters, chosen by the AutoPIDCfg2 options, are normalized to 0..1 (in log scale
 * for the frequencies and gains) for the random search.
 */
public class ControllerParams {

    public static final int P = 0, I = 1, D = 2, GAIN = 3, D_LPF_FREQ = 4, LPF_FREQ = 5, LPF_Q_INV = 6;
    /** The notch k parameters are NOTCH + 3k (frequency), NOTCH + 3k + 1 (width), NOTCH + 3k + 2 (gain). */
    public static final int NOTCH = 7;
    public static final int NOTCH_NUM = 3;
    static final int PARAMS_NUM = NOTCH + 3 * NOTCH_NUM;

    /** Integral and derivative scales of the board's I and D units. */
    public static final float KI = 100f, KD = 0.005f;

    static final float[] MIN = {0, 0, 0, 0.1f, 10, 10, 0.3f, 10, 2, -40, 10, 2, -40, 10, 2, -40};
    static final float[] MAX = {255, 255, 255, 20, 500, 500, 2f, 300, 150, 0, 300, 150, 0, 300, 150, 0};
    /** Offset added before taking the log, so that 0 can be reached; NaN for a linear scale. */
    static final float[] LOG_OFFSET = {1, 1, 1, 0, 0, 0, Float.NaN, 0, 0, Float.NaN, 0, 0, Float.NaN, 0, 0, Float.NaN};

    private final int axis;
    private final float[] val = new float[PARAMS_NUM];
    private final boolean[] effective = new boolean[PARAMS_NUM];
    private final int[] tunedIdx;
    private final boolean lpfEnabled;
    private final boolean[] notchEnabled = new boolean[NOTCH_NUM];

    /**
     * @param axis 0 roll, 1 pitch, 2 yaw
     * @param cfg selects the tuned parameters; when it does not start from the current values, P, I
     * and D start from 0
     * @param notchEnabled the profile's three notches of this axis, with notchFreq, notchWidth and notchGain
     */
    public ControllerParams(int axis, AutoPIDCfg2 cfg, float p, float i, float d, float gain, float dLpfFreq,
            boolean lpfEnabled, float lpfFreq, float lpfQInv,
            boolean[] notchEnabled, float[] notchFreq, float[] notchWidth, float[] notchGain) {
        this.axis = axis;
        boolean fromCurrent = cfg.isStartFromCurrent();
        val[P] = fromCurrent ? p : 0;
        val[I] = fromCurrent ? i : 0;
        val[D] = fromCurrent ? d : 0;
        val[GAIN] = gain;
        val[D_LPF_FREQ] = dLpfFreq;
        val[LPF_FREQ] = lpfFreq;
        val[LPF_Q_INV] = lpfQInv;
        this.lpfEnabled = lpfEnabled || cfg.isTuneLPF(axis);

        if (cfg.isGainOnly()) {
            effective[GAIN] = true;
        } else {
            effective[P] = effective[I] = effective[D] = true;
            effective[D_LPF_FREQ] = true;
            effective[LPF_FREQ] = effective[LPF_Q_INV] = cfg.isTuneLPF(axis);
        }
        for (int k = 0; k < NOTCH_NUM; k++) {
            int idx = NOTCH + 3 * k;
            val[idx] = notchFreq[k];
            val[idx + 1] = notchWidth[k];
            val[idx + 2] = notchGain[k];
            boolean tuned = !cfg.isGainOnly() && cfg.isTuneNotch(axis, k);
            effective[idx] = effective[idx + 1] = effective[idx + 2] = tuned;
            this.notchEnabled[k] = notchEnabled[k] || tuned;
            if (tuned && (!notchEnabled[k] || !fromCurrent)) {
                val[idx + 2] = 0; // a new notch starts with no effect
            }
        }

        int num = 0;
        for (boolean e : effective) {
            if (e) num++;
        }
        tunedIdx = new int[num];
        for (int p_idx = 0, n = 0; p_idx < PARAMS_NUM; p_idx++) {
            if (effective[p_idx]) tunedIdx[n++] = p_idx;
        }
    }

    public int getAxis() {
        return axis;
    }

    public int getTunedParamsNum() {
        return tunedIdx.length;
    }

    /** Parameter index of the n-th tuned (normalized) parameter. */
    public int n_to_p_idx(int n_idx) {
        return tunedIdx[n_idx];
    }

    public boolean isParamEffective(int p_idx) {
        return effective[p_idx];
    }

    /** Value in 0..1 of the parameter p_idx, in log scale where it has one. */
    public float toLog(int p_idx, float v) {
        float n;
        if (Float.isNaN(LOG_OFFSET[p_idx])) {
            n = (v - MIN[p_idx]) / (MAX[p_idx] - MIN[p_idx]);
        } else {
            float ofs = LOG_OFFSET[p_idx];
            n = (float) (Math.log((v + ofs) / (MIN[p_idx] + ofs)) / Math.log((MAX[p_idx] + ofs) / (MIN[p_idx] + ofs)));
        }
        return MathUtils.constrain(n, 0, 1f);
    }

    /** Inverse of toLog. */
    public float fromLog(int p_idx, float n) {
        if (Float.isNaN(LOG_OFFSET[p_idx])) {
            return MIN[p_idx] + n * (MAX[p_idx] - MIN[p_idx]);
        }
        float ofs = LOG_OFFSET[p_idx];
        return (float) ((MIN[p_idx] + ofs) * Math.pow((MAX[p_idx] + ofs) / (MIN[p_idx] + ofs), n) - ofs);
    }

    /** Brings the tuned parameters into their ranges and each notch width below its frequency. */
    public void applyConstraints() {
        for (int p_idx : tunedIdx) {
            val[p_idx] = MathUtils.constrain(val[p_idx], MIN[p_idx], MAX[p_idx]);
        }
        for (int k = 0; k < NOTCH_NUM; k++) {
            int idx = NOTCH + 3 * k;
            if (effective[idx]) {
                val[idx + 1] = Math.min(val[idx + 1], val[idx]);
            }
        }
    }

    public void getNormalizedParams(float[] n_params) {
        for (int n = 0; n < tunedIdx.length; n++) {
            n_params[n] = toLog(tunedIdx[n], val[tunedIdx[n]]);
        }
    }

    /**
     * Sets the parameter p_idx from its normalized value, or all tuned parameters when p_idx is
     * -1.
     */
    public void setNormalizedParams(float[] n_params, int p_idx) {
        for (int n = 0; n < tunedIdx.length; n++) {
            if (p_idx < 0 || tunedIdx[n] == p_idx) {
                val[tunedIdx[n]] = fromLog(tunedIdx[n], n_params[n]);
            }
        }
    }

    /**
     * A notch must be narrower than its frequency and must not overlap another enabled notch.
     */
    public boolean isValueAllowed(int p_idx) {
        if (p_idx < NOTCH) {
            return true;
        }
        int k = (p_idx - NOTCH) / 3;
        if (getNotchWidth(k) > getNotchFreq(k)) {
            return false;
        }
        for (int j = 0; j < NOTCH_NUM; j++) {
            if (j != k && isNotchEffective(j)
                    && Math.abs(getNotchFreq(j) - getNotchFreq(k)) < (getNotchWidth(j) + getNotchWidth(k)) / 2) {
                return false;
            }
        }
        return true;
    }

    public float getGain() {
        return val[GAIN];
    }

    /** PID with the D-term low-pass filter, without the gain. */
    public SFunc2 pid_to_SFunc2() {
        float ki = KI * val[I], kd = KD * val[D];
        if (val[D_LPF_FREQ] <= 0) { // no D-term filter
            return new SFunc2(ki, val[P], kd, 0, 1, 0);
        }
        float wd = 2 * (float) Math.PI * val[D_LPF_FREQ];
        return new SFunc2(ki, val[P] + ki / wd, val[P] / wd + kd, 0, 1, 1 / wd);
    }

    /** Second-order output low-pass filter; H(s) = 1 when it is disabled. */
    public SFunc2 lpf_to_SFunc2() {
        if (!lpfEnabled || val[LPF_FREQ] <= 0) {
            return SFunc2.UNITY;
        }
        float w0 = 2 * (float) Math.PI * val[LPF_FREQ];
        return new SFunc2(w0 * w0, 0, 0, w0 * w0, val[LPF_Q_INV] * w0, 1);
    }

    /** Notch k (0..2), or null when it has no effect. */
    public SFunc2 notch_to_SFunc2(int k) {
        if (!isNotchEffective(k)) {
            return null;
        }
        float w0 = 2 * (float) Math.PI * getNotchFreq(k);
        float bw = 2 * (float) Math.PI * getNotchWidth(k);
        return new SFunc2(w0 * w0, LogScale.dB_to_linear(getNotchGain(k)) * bw, 1, w0 * w0, bw, 1);
    }

    /** P, I, D and the PID gain, in board units. */
    public float[] toParamsRange() {
        return new float[]{val[P], val[I], val[D], val[GAIN]};
    }

    public float getDLpfFreq() {
        return val[D_LPF_FREQ];
    }

    public float getLpfFreq() {
        return val[LPF_FREQ];
    }

    public float getLpfQInv() {
        return val[LPF_Q_INV];
    }

    /** Enabled, with a gain that does not round to 0 dB. */
    public boolean isNotchEffective(int k) {
        return notchEnabled[k] && getNotchFreq(k) > 0 && Math.round(getNotchGain(k)) != 0;
    }

    public float getNotchFreq(int k) {
        return val[NOTCH + 3 * k];
    }

    public float getNotchWidth(int k) {
        return val[NOTCH + 3 * k + 1];
    }

    public float getNotchGain(int k) {
        return val[NOTCH + 3 * k + 2];
    }

    /** One value per line. */
    public String toParamsString() {
        StringBuilder s = new StringBuilder(String.format(Locale.US, "P=%.2f, I=%.2f, D=%.2f, gain=%.2f\nD-term LPF: %d Hz",
                val[P], val[I], val[D], val[GAIN], Math.round(val[D_LPF_FREQ])));
        if (lpfEnabled) {
            s.append(String.format(Locale.US, "\nLPF: %d Hz, 1/Q=%.2f", Math.round(val[LPF_FREQ]), val[LPF_Q_INV]));
        }
        for (int k = 0; k < NOTCH_NUM; k++) {
            if (isNotchEffective(k)) {
                s.append(String.format(Locale.US, "\nNotch %d: %d Hz, width %d Hz, gain %d dB", k + 1,
                        Math.round(getNotchFreq(k)), Math.round(getNotchWidth(k)), Math.round(getNotchGain(k))));
            }
        }
        return s.toString();
    }

    @Override
    public String toString() {
        return toParamsString().replace("\n", "; ");
    }
}
