/*
 * Tunes controller parameters against measured frequency responses by random coordinate search
 * over normalized parameter values, scoring each candidate with a sensitivity-based cost on a
 * log-spaced frequency grid. The constructor builds the grid and the per-frequency weight,
 * threshold and phase-trust tables for one axis, then resamples each measured response onto that
 * grid. optimize_random perturbs one parameter at a time, evaluates cost_function on the loop
 * response of every measured response, keeps the best point, and restarts from it with a shrinking
 * step after a run without improvement. fillTestFrequencies must run before resampling, since
 * resampling reads freqLUT and freqLogScale.
 */
package sbgc.bode_plot;

import java.util.Arrays;

import org.apache.log4j.Logger;

import sbgc.object.AutoPIDCfg2;
import sbgc.service.upgrade.IProgressListener;
import sbgc.utils.LinearRegression;
import sbgc.utils.Log;
import sbgc.utils.LogScale;
import sbgc.utils.MathUtils;

public class ControllerOptimizer {

    private static final Log logger = new Log(Logger.getLogger(ControllerOptimizer.class.getName()));

    public static final float FREQ_RANGE_START = 1.f;
    public static final float FREQ_RANGE_END = 250;
    public static final int FREQ_RESP_SIZE = 128;
    /**
     * Grid points below startFreq plus this many Hz feed the low-frequency regression in
     * extendTestResponseAtLowFreq.
     */
    static final int FREQ_RANGE_TO_EXTRAPOLATE = 10; // Hz

    /**
     * Sensitivities below this value are compressed by a factor of 0.2 in the cost, so
     * already-good frequencies barely affect the score.
     */
    static final float SENS_GOOD_VALUE = -10f; // dB
    static final int PARAM_RND_SAMPLES = 5; // Number of trials of new random values for each parameter P at each iteration.
    // Best result will be selected then for current parameter P.
    static final int ITERATIONS_NUM_MAX_FROM_ZERO = 800;
    static final int ITERATIONS_NUM_MAX_FROM_CURRENT = 400;
    static final int ITERATIONS_NUM_MAX_GAIN_ONLY = 100;
    static final int CNT_NO_IMPROVEMENT_TO_RESTART_FROM_ZERO = 50;
    static final int CNT_NO_IMPROVEMENT_TO_RESTART_FROM_CURRENT = 30;
    static final float RND_STEP_SIZE_INIT_ZERO = 0.5f;  //in normalized units
    static final float RND_STEP_SIZE_INIT_CURRENT = 0.3f;  //in normalized units  
    static final float RND_STEP_SIZE_DECAY_ON_RESTART_ZERO = 0.8f;
    static final float RND_STEP_SIZE_DECAY_ON_RESTART_CURRENT = 0.9f;

    /**
     * Sentinel cost for rejected or unstable candidates; it is compared with == and !=, so it must
     * be returned as is and never summed or scaled.
     */
    static final float ERROR_RESTRICTED = 1e10f;

    private BodeResult[] bodeResultArr;
    private IProgressListener progressListener;
    public final AutoPIDCfg2 cfg;
    public Complex[][] G_resp; //frequency test response of plant controlled with P=1
    public float[] expol_ab; // G(f) ~ a+b*lg(f) extrapolation model coeffs.
    public float[] freqLUT;
    private LogScale freqLogScale;
    /**
     * Per-response gain multiplier, starting at 1; after each gain scan the set is divided by its
     * minimum so the smallest entry is 1.
     */
    float[] G_extra_gain;
    /**
     * weightLUT, thresholdLUT and phaseTrustLUT are indexed like freqLUT and are filled by
     * fillTestFrequencies.
     */
    float[] weightLUT;
    float[] thresholdLUT;
    float[] phaseTrustLUT;
    public float startFreq;
    public float endFreq;
    final int ctrlVer;
    final int axis;

    public ControllerOptimizer(int ctrlVer, BodeResult[] bodeResultArr, AutoPIDCfg2 cfg, int axis) throws Exception {
        this.ctrlVer = ctrlVer;
        this.bodeResultArr = bodeResultArr;
        this.progressListener = progressListener;
        this.cfg = cfg;
        this.axis = axis;
        startFreq = FREQ_RANGE_START;
        endFreq = FREQ_RANGE_END;
        // This has to come before the resampling loop, because extendTestResponseAtLowFreq reads
        // freqLUT and freqLogScale.
        fillTestFrequencies();

        G_resp = new Complex[bodeResultArr.length][];
        G_extra_gain = new float[bodeResultArr.length];
        for (int i = 0; i < bodeResultArr.length; i++) {
            G_resp[i] = extendTestResponseAtLowFreq(bodeResultArr[i].getResponse());
            G_extra_gain[i] = 1.f;
        }
    }

    public BodeResult[] getBodeResultArr() {
        return bodeResultArr;
    }

    /**
     * The step is scaled by the room left toward the bound it moves to: for val 0.9 and step 0.5,
     * rnd 0.6 gives 0.9+0.6*0.1=0.96, while rnd -0.6 gives 0.9-0.6*0.5=0.6, so the value stays in
     * 0..1.
     */
    private float make_rnd_step(float val, float rnd_step_size) {
        float rnd = (float) Math.random() * 2f - 1f; //-1..1
        val += (rnd >= 0 ? rnd * Math.min(rnd_step_size, (1f - val)) : rnd * Math.min(rnd_step_size, val));
        return MathUtils.constrain(val, 0, 1f);
    }

    /**
     * Mutates params in place and leaves the best point found in them; throws if no candidate ever
     * scored below ERROR_RESTRICTED; a listener returning false ends the search after the current
     * iteration.
     */
    public void optimize_random(ControllerParams params, IProgressListener progressListener) throws Exception {

        boolean isActive = true;
        int iterNumMax;
        int no_best_cnt_to_restart;
        float rnd_step_size, rnd_step_size_decay;

        float cost_best = cost_function(params);
        logger.debug(String.format("Initial cost=%.4f (%s)", cost_best, params.toString()));
        // The initial cost is measured before constraints are applied, and the normalized start
        // vector is read after.
        params.applyConstraints();

        float[] n_params = new float[params.getTunedParamsNum()]; //in normalized unit
        params.getNormalizedParams(n_params);

        float[] n_params_best = Arrays.copyOf(n_params, n_params.length);
        int no_best_cnt = 0;

        // Gain-only runs 100 iterations, restarting after 30 without improvement with step 0.3 and
        // decay 0.9; from-current uses 400 with the same restart settings; from-zero uses 800, 50,
        // 0.5 and 0.8.
        if (cfg.isGainOnly()) { //optimize Gain
            iterNumMax = ITERATIONS_NUM_MAX_GAIN_ONLY;
            no_best_cnt_to_restart = CNT_NO_IMPROVEMENT_TO_RESTART_FROM_CURRENT;
            rnd_step_size = RND_STEP_SIZE_INIT_CURRENT;
            rnd_step_size_decay = RND_STEP_SIZE_DECAY_ON_RESTART_CURRENT;
        } else if (cfg.isStartFromCurrent()) { //current parameters selected, start from point
            iterNumMax = ITERATIONS_NUM_MAX_FROM_CURRENT;
            no_best_cnt_to_restart = CNT_NO_IMPROVEMENT_TO_RESTART_FROM_CURRENT;
            rnd_step_size = RND_STEP_SIZE_INIT_CURRENT;
            rnd_step_size_decay = RND_STEP_SIZE_DECAY_ON_RESTART_CURRENT;
        } else { // start from zero
            iterNumMax = ITERATIONS_NUM_MAX_FROM_ZERO;
            no_best_cnt_to_restart = CNT_NO_IMPROVEMENT_TO_RESTART_FROM_ZERO;
            rnd_step_size = RND_STEP_SIZE_INIT_ZERO;
            rnd_step_size_decay = RND_STEP_SIZE_DECAY_ON_RESTART_ZERO;
        }
        int iterCnt = 0;
        int iterRestartCnt = 0;

        while (iterCnt < iterNumMax && isActive) {
            boolean is_improved = false;
            for (int n_idx = 0; n_idx < params.getTunedParamsNum(); n_idx++) { //scan all settable parameters
                int p_idx = params.n_to_p_idx(n_idx);
                if (!params.isParamEffective(p_idx)) {
                    continue; //skip fixed parameters
                }

                // Starting at the sentinel lets any allowed, stable sample become the local best.
                float cost_local_best = ERROR_RESTRICTED;
                float val_local_best = 0f;

                float val_orig = n_params[n_idx];
                // The samples are chained: each step starts from the previous accepted sample, not
                // from val_orig, and a rejected value is rolled back to the last one.
                for (int n = 0; n < PARAM_RND_SAMPLES; n++) {
                    //modify single parameter only
                    float val_bac = n_params[n_idx];
                    n_params[n_idx] = make_rnd_step(n_params[n_idx], rnd_step_size);

                    params.setNormalizedParams(n_params, p_idx);
                    if (!params.isValueAllowed(p_idx)) { // check consistent and allowed values
                        n_params[n_idx] = val_bac;
                        continue;
                    }

                    float cost = cost_function(params);
                    if (cost < cost_local_best) {
                        val_local_best = n_params[n_idx];
                        cost_local_best = cost;
                    }
                }
                // The local best is kept even when worse than cost_best, so the current point can
                // drift uphill while n_params_best holds the best; if no sample scored and no
                // stable point exists yet, the last random value stays so the search can wander.
                if (cost_local_best != ERROR_RESTRICTED) {
                    n_params[n_idx] = val_local_best;
                } else if (cost_best != ERROR_RESTRICTED) {
                    n_params[n_idx] = val_orig;
                }

                // Pushes the chosen value back into params so the next parameter is tuned from it.
                params.setNormalizedParams(n_params, -1);
                if (cost_local_best < cost_best) {
                    is_improved = true;
                    cost_best = cost_local_best;
                    n_params_best = Arrays.copyOf(n_params, n_params.length);
                }

                if (iterCnt % 10 == 0) {
                    logger.debug(String.format("iter %d(%d), idx %d: no_best=%d cost=%.4f rnd=%.4f \n\t(%s)", iterCnt, iterRestartCnt, n_idx, no_best_cnt, cost_local_best, rnd_step_size, params.toString()));
                    if (cfg.allow_gain_variation) {
                        StringBuffer s = new StringBuffer("gains: ");
                        for (float f : G_extra_gain) {
                            s.append(f);
                            s.append(", ");
                        }
                        logger.debug(s.toString());
                    }
                }
            }

            // With several responses, each extra gain gets a short log-domain random scan; the
            // first sample re-evaluates the current gain, the next ones step around it.
            if (cfg.allow_gain_variation && G_resp.length > 1 && !cfg.isGainOnly()) { //optimize per-response additional gain scale
                for (int k = 0; k < G_resp.length; k++) {
                    float best_gain_cost = ERROR_RESTRICTED;
                    float best_gain = G_extra_gain[k];
                    float n_gain = params.toLog(ControllerParams.GAIN, G_extra_gain[k]);
                    Complex[] C = getControllerResp(params);

                    for (int n = 0; n < PARAM_RND_SAMPLES; n++) {
                        G_extra_gain[k] = params.fromLog(ControllerParams.GAIN, n_gain);
                        Complex[] GC = applyController(k, C, params.getGain());

                        float cost = cost_function(GC);
                        if (cost < best_gain_cost) {
                            best_gain_cost = cost;
                            best_gain = G_extra_gain[k];
                        }
                        n_gain = make_rnd_step(n_gain, rnd_step_size); //scan near current optimum
                    }
                    G_extra_gain[k] = best_gain;
                }
                // Dividing by the minimum, e.g. {2, 4} becomes {1, 2}, keeps the overall level in
                // the controller gain; G_resp has more than one entry here, so arrayMinVal sees a
                // non-empty array.
                arrayMultVar(G_extra_gain, 1f / arrayMinVal(G_extra_gain)); //renorm minimal gain to 1
            }

            if (!is_improved) {
                // no_best_cnt is only reset on restart, so it counts non-improving iterations
                // since the last restart; each restart also resets iterRestartCnt and shrinks the
                // step size.
                if (++no_best_cnt > no_best_cnt_to_restart) { //no best solution found in no_best_cnt_to_restart iterations
                    no_best_cnt = 0;
                    iterRestartCnt = 0;
                    n_params = Arrays.copyOf(n_params_best, n_params_best.length);
                    params.setNormalizedParams(n_params, -1);
                    logger.debug(String.format("Restarting from best values (%s)", params.toString()));
                    rnd_step_size *= rnd_step_size_decay;
                }
            }

            // Integer percentage, e.g. iteration 200 of 800 reports 25.
            if (progressListener != null && !progressListener.onProgressChange(100 * iterCnt / iterNumMax)) {
                isActive = false;
            }
            iterCnt++;
            iterRestartCnt++;
        }

        // Still the sentinel means no evaluated candidate passed the stability checks.
        if (cost_best == ERROR_RESTRICTED) {
            throw new Exception("Stable solution was not found!" + (cfg.isStartFromCurrent() ? "\nTry to change initial conditions or start from zero values." : ""));
        }

        // Final values come from the best vector, not from the current wandering point.
        params.setNormalizedParams(n_params_best, -1); //in normalized unit
        logger.debug(String.format("Best values: cost=%.4f (%s)", cost_best, params.toString()));

    }

    /**
     * Fits a line to dB magnitude against grid index over the first points up to startFreq plus
     * FREQ_RANGE_TO_EXTRAPOLATE, storing the coefficients in expol_ab, then samples G at every
     * grid frequency. expol_ab is overwritten on each call, so after the constructor it holds the
     * fit of the last response.
     */
    public Complex[] extendTestResponseAtLowFreq(Complex[] G) {
        Complex[] G_ext = new Complex[freqLUT.length];
        LinearRegression lr = new LinearRegression();
        int n_max = (int) freqLogScale.to_log(startFreq + FREQ_RANGE_TO_EXTRAPOLATE);
        for (int n = 0; n < n_max; n++) {
            lr.addData(
                    n,
                    LogScale.linear_to_dB((float) BodeResult.getValAtFreq(freqLUT[n], 0, G).abs()),
                    1);
        }
        expol_ab = lr.calculate(); //calculation of extrapolation coeffs. 

        for (int i = 0; i < freqLUT.length; i++) {
            // The first point has no predecessor, so it takes the spacing to the next point;
            // freqLUT therefore needs at least two entries.
            float width = (i > 0 ? freqLUT[i] - freqLUT[i - 1] : freqLUT[i + 1] - freqLUT[i]);
            G_ext[i] = BodeResult.getValAtFreq(freqLUT[i], width, G);
        }
        return G_ext;
    }

    /**
     * Loop response for one measured response: controller times plant at each grid point, scaled
     * by the controller gain and that response's extra gain.
     */
    public Complex[] applyController(int G_idx, Complex[] C, float gain) {
        Complex[] GC = new Complex[C.length];
        for (int i = 0; i < GC.length; i++) {
            GC[i] = C[i].times(G_resp[G_idx][i]);
            GC[i].mult(gain * G_extra_gain[G_idx]);
        }
        return GC;
    }

    /**
     * The controller is the product of the PID, low-pass and each notch stage evaluated at w =
     * 2*pi*f; a null notch stage counts as disabled.
     */
    public Complex[] getControllerResp(ControllerParams params) {
        Complex[] C = new Complex[freqLUT.length];
        SFunc2 pid_sf = params.pid_to_SFunc2();
        SFunc2 lpf_sf = params.lpf_to_SFunc2();
        SFunc2[] notch_sf = new SFunc2[ControllerParams.NOTCH_NUM];
        for (int notch_idx = 0; notch_idx < ControllerParams.NOTCH_NUM; notch_idx++) {
            notch_sf[notch_idx] = params.notch_to_SFunc2(notch_idx);
        }
        for (int i = 0; i < freqLUT.length; i++) {
            float w = 2 * (float) Math.PI * freqLUT[i];
            C[i] = pid_sf.getVal(w).times(lpf_sf.getVal(w));
            for (int notch_idx = 0; notch_idx < ControllerParams.NOTCH_NUM; notch_idx++) {
                if (notch_sf[notch_idx] != null) { // skip disabled notch filters
                    C[i] = C[i].times(notch_sf[notch_idx].getVal(w));
                }
            }
        }
        return C;
    }

    /**
     * Weights favor low frequencies: with an effective frequency of 20 Hz, points under 16 Hz get
     * 2, over 24 Hz get 0.5 and the rest 1. Phase trust decays as F1/f above 1.2 times the problem
     * frequency, e.g. problem 50 Hz gives F1 60 Hz and trust 0.5 at 120 Hz.
     */
    public void fillTestFrequencies() {

        freqLUT = new float[FREQ_RESP_SIZE];
        freqLogScale = new LogScale(FREQ_RESP_SIZE, startFreq, endFreq);
        for (int i = 0; i < FREQ_RESP_SIZE; i++) {
            freqLUT[i] = freqLogScale.from_log(i);
        }

        float effective_freq = cfg.effective_freq[axis];
        float gain = cfg.gain[axis];
        final float HIGH_FREQ_ATTENUATE_THRESHOLD = effective_freq * 1.2f; // effective freq + 20%
        final float LOW_FREQ_AMPLIFY_F1 = effective_freq * 0.8f; // effective freq - 20%
        // Base sensitivity threshold in dB: 2 plus a term proportional to the configured gain.
        final float SENS_THRESHOLD_DB = 2f + gain * 0.03137254902f;
        final float PROBLEM_FREQ_F1 = cfg.problem_freq[axis] * 0.8f;
        final float PROBLEM_FREQ_PHASE_TRUST_F1 = cfg.problem_freq[axis] * 1.2f;
        weightLUT = new float[freqLUT.length];
        thresholdLUT = new float[freqLUT.length];
        phaseTrustLUT = new float[freqLUT.length];
        for (int idx = 0; idx < freqLUT.length; idx++) {
            if (freqLUT[idx] > HIGH_FREQ_ATTENUATE_THRESHOLD) {
                weightLUT[idx] = 0.5f; //reduce impact of high frequencies
            } else if (freqLUT[idx] < LOW_FREQ_AMPLIFY_F1) {
                weightLUT[idx] = 2.0f; //increase impact     
            } else {
                weightLUT[idx] = 1.0f;
            }
            if (freqLUT[idx] > PROBLEM_FREQ_PHASE_TRUST_F1) {
                phaseTrustLUT[idx] = PROBLEM_FREQ_PHASE_TRUST_F1 / freqLUT[idx];
            } else {
                phaseTrustLUT[idx] = 1.0f;
            }
            thresholdLUT[idx] = SENS_THRESHOLD_DB;
            if (freqLUT[idx] > PROBLEM_FREQ_F1) {
                // The margin ramps linearly from zero at PROBLEM_FREQ_F1 to the full
                // problem_margin at twice PROBLEM_FREQ_F1; with zero margin the formula reduces to
                // SENS_THRESHOLD_DB, so the threshold is continuous there, and a positive margin
                // lowers it.
                float margin = cfg.problem_margin[axis] * Math.min(freqLUT[idx] / PROBLEM_FREQ_F1 - 1, 1); //increase sense margin near problem frequency
                thresholdLUT[idx] = -LogScale.linear_to_dB(1 - LogScale.dB_to_linear(-margin) * (1 - LogScale.dB_to_linear(-SENS_THRESHOLD_DB)));
            }
        }
    }

    /**
     * Sums the per-response costs, returning the sentinel as soon as any response is rejected so
     * it is never added into a sum.
     */
    public float cost_function(ControllerParams params) {
        Complex[] C = getControllerResp(params);
        float err_sum_all = 0;
        for (int i = 0; i < G_resp.length; i++) {
            Complex[] GC = applyController(i, C, params.getGain());
            float err = cost_function(GC);
            if (err == ERROR_RESTRICTED) {
                return ERROR_RESTRICTED; //fast out
            }
            err_sum_all += err;
        }
        return err_sum_all;
    }

    /**
     * Returns the sentinel for a rejected contour; otherwise returns the weighted sensitivity
     * averaged over all grid points.
     */
    public float cost_function(Complex[] GC) {
        float err_sum = 0;
        for (int idx = 0; idx < freqLUT.length; idx++) {
            Complex x = GC[idx];
            Complex x_next = (idx < GC.length - 1 ? GC[idx + 1] : x);

            /* check if the Contour coming across the (-1,i0) point from bottom to up */
            if (x.re() < -1f && x_next.re() >= -1f) {
                // Linear interpolation of the imaginary part where the segment to the next point
                // crosses re = -1; the last point pairs with itself and so never counts as a
                // crossing.
                float y_cross = x_next.im() + (x_next.re() + 1f) * (x.im() - x_next.im()) / (x_next.re() - x.re());
                if (y_cross > -0.1f) {
                    return ERROR_RESTRICTED; //drastic punishment on instability
                }
            }
            /* check if the "contour coming out of the yellow circle boundary"  */
            float x_mod = (float) x.abs();
            // With 128 points this requires |GC| at most 1 for the last four indices, 124 to 127.
            if ((idx > freqLUT.length - 5) && (x_mod > 1.f)) {
                return ERROR_RESTRICTED; 
            }

            float dist = (float) Complex.complex1.plus(x).abs(); // 1 + GC distance to the point "0+j0" -> sensitivity
            if (phaseTrustLUT[idx] != 1) // high frequency range phase trust is not 100% / 0%, mixed with abs()
            {
                // 1-|GC| is the smallest |1+GC| possible for that magnitude, so where the phase is
                // not trusted the blend leans toward the worst case.
                float dist_no_phase = Math.max(1.f - x_mod, 0);
                dist = dist * phaseTrustLUT[idx] + dist_no_phase * (1.f - phaseTrustLUT[idx]);
            }

            // A distance at or below 1e-5 would give an extreme dB value, so it is pinned to 100
            // dB.
            float sens = dist > 1e-5f ? -LogScale.linear_to_dB(dist) : 100f; // sensitivity
            float weight = weightLUT[idx];

            if (sens < SENS_GOOD_VALUE) {
                // For example -20 dB becomes -10 + (-10)*0.2 = -12 dB.
                sens = SENS_GOOD_VALUE + (sens - SENS_GOOD_VALUE) * 0.2f; //reduce insignificant sens.errors
            }

            // With 128 points this is 384, so each dB above the threshold adds 76.8 to the weight:
            // threshold 6 dB, sens 7 dB and base weight 1 give 77.8.
            float SENS_THRESHOLD_EXCEED_AMPLIFY = freqLUT.length * 3; // increase punishment for sensitivity above threshold
            if (sens > thresholdLUT[idx]) {
                weight += (sens - thresholdLUT[idx]) * (SENS_THRESHOLD_EXCEED_AMPLIFY / 5f);
            }
            err_sum += sens * weight;
        }
        // Dividing by the grid size makes the cost an average per frequency point.
        err_sum *= 1f / freqLUT.length;
        return err_sum;
    }

    /**
     * Copies fs into fa; both must have the same length or IllegalArgumentException is thrown.
     */
    public static void copyArray(float fa[], float fs[]) throws Exception {
        if (fa.length != fs.length) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(fs, 0, fa, 0, fa.length);
    }

    /**
     * Reads arr[0] first, so an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static float arrayMinVal(float[] arr) throws Exception {
        float minVal = arr[0];
        for (int i = 1; i < arr.length; i++) {
            if (arr[i] < minVal) {
                minVal = arr[i];
            }
        }
        return minVal;
    }

    public static void arrayMultVar(float[] arr, float val) {
        // A null array is ignored.
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                arr[i] *= val;
            }
        }
    }
}
