/*
 * Builds the frequency response of a delayed, resonant second-order plant and runs the
 * random-search optimizer on it from zero controller parameters. The resulting loop gain is then
 * checked per bin. The test requires the first two parameters to sum above zero and the loop gain
 * at the first bin to exceed 1. The peak sensitivity must stay under 10 dB.
 */
package sbgc.bode_plot;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sbgc.object.AutoPIDCfg2;
import sbgc.service.upgrade.IProgressListener;

public class ControllerOptimizerTest {
    /** The response of k w0^2 / (s^2 + s w0/q + w0^2) delayed by delaySec, at every bin. */
    public static BodeResult plant(float f0, float q, float k, float delaySec) {
        // One complex sample per bin, at the frequency BodeResult gives for that index.
        Complex[] h = new Complex[BodeConfig.RESPONSE_SIZE];
        for (int i = 0; i < h.length; i++) {
            double w = 2 * Math.PI * BodeResult.getFreqAtIndex(i), w0 = 2 * Math.PI * f0;
            // The denominator is D = (w0² - w²) + j·w·w0/q, and d = |D|².
            double re = w0 * w0 - w * w, im = w * w0 / q, d = re * re + im * im;
            // G = k·w0²·conj(D)/|D|². At w = w0, re is 0, so G = -j·k·q; with q 4 and k 0.2 that
            // is a gain of 0.8 at -90°, and near w = 0 G tends to k = 0.2.
            double gRe = k * w0 * w0 * re / d, gIm = -k * w0 * w0 * im / d;
            double c = Math.cos(-w * delaySec), s = Math.sin(-w * delaySec);
            // Multiplies G by e^(-j·w·delay); at 45 Hz and 2 ms that turns the phase by about
            // 32.4°.
            h[i] = new Complex((float) (gRe * c - gIm * s), (float) (gRe * s + gIm * c));
        }
        BodeResult r = new BodeResult();
        r.setResponse(h);
        r.axis = 0;
        return r;
    }

    /** From zero, the optimizer finds a controller whose loop keeps the sensitivity low. */
    @Test
    public void findsStableController() throws Exception {
        AutoPIDCfg2 cfg = new AutoPIDCfg2();
        cfg.general_flags = 0;
        cfg.enableAxis(0);
        ControllerOptimizer optimizer = new ControllerOptimizer(0, new BodeResult[] { plant(45, 4, 0.2f, 0.002f) }, cfg, 0);
        ControllerParams params = new ControllerParams(0, cfg, 0, 0, 0, 1, 100, false, 100, 1,
                new boolean[3], new float[] { 50, 50, 50 }, new float[] { 10, 10, 10 }, new float[] { -10, -10, -10 });
        optimizer.optimize_random(params, new IProgressListener() {
            public void onProgressStart(String title, boolean cancelable) { }
            public boolean onProgressChange(int percent) { return true; }
            public void onProgressFinish(boolean success) { }
        });
        // The loop gain G·C per bin, for the optimized controller and its gain.
        Complex[] gc = optimizer.applyController(0, optimizer.getControllerResp(params), params.getGain());
        float maxSens = -100;
        // Sensitivity 1/(1+GC) in dB is -20·log10|1+GC|; for example |1+GC| = 0.5 gives 6.02 dB,
        // and the 10 dB limit means |1+GC| about 0.316.
        for (Complex x : gc) maxSens = Math.max(maxSens, -20f * (float) Math.log10(Complex.complex1.plus(x).abs()));
        float[] pid = params.toParamsRange();
        System.out.println("optimized: " + params.toParamsString().replace('\n', ' ') + " max sensitivity " + maxSens + " dB, |GC| at 1 Hz " + gc[0].abs());
        assertTrue(pid[0] + pid[1] > 0);
        // A loop gain above 1 at the first bin shows the controller did not stay at zero.
        assertTrue(gc[0].abs() > 1);
        assertTrue(maxSens < 10);
    }
}
