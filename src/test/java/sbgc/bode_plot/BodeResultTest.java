package sbgc.bode_plot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;
import java.util.List;

import org.junit.Test;

public class BodeResultTest {
    private static void assertPoints(float[][] expected, List<Point2D.Float> actual) {
        assertEquals(expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("x of point " + i, expected[i][0], actual.get(i).x, 1e-4);
            assertEquals("y of point " + i, expected[i][1], actual.get(i).y, 1e-4);
        }
    }

    /** The drawn phase is split at ±180° where the curve crosses it, both ways; every sample is kept. */
    @Test
    public void phaseCyclingSplitsAtTheCrossing() {
        assertPoints(new float[][] { { 0, 170 }, { 0.5f, 180 }, { 0.5f, -180 }, { 1, -170 }, { 2, -150 } },
                BodeResult.calcPhaseCycling(new float[] { 170, -170, -150 }));
        assertPoints(new float[][] { { 0, 0 }, { 1, -160 }, { 1 + 20f / 30, -180 }, { 1 + 20f / 30, 180 }, { 2, 170 } },
                BodeResult.calcPhaseCycling(new float[] { 0, -160, 170 }));
    }

    /** The gain range skips NaN bins, a NaN first bin too. */
    @Test
    public void extremumSkipsNaN() {
        Extremum e = BodeResult.calcExtremum(new float[] { Float.NaN, -20, 5, Float.NaN, -40 });
        assertEquals(5, e.max, 0);
        assertEquals(-40, e.min, 0);
    }

    /** Unwrapping glues the curve across ±180°; smoothing works on the glued curve and wraps it back. */
    @Test
    public void unwrapAndSmoothPhase() {
        assertArrayEquals(new float[] { 170, 190, 210, 170 }, BodeResult.unwrapPhase(new float[] { 170, -170, -150, 170 }), 1e-4f);

        Complex[] ramp = new Complex[40];
        for (int i = 0; i < ramp.length; i++) {
            double deg = 100 + 5 * i; // passes 180° at i = 16
            ramp[i] = new Complex((float) Math.cos(Math.toRadians(deg)), (float) Math.sin(Math.toRadians(deg)));
        }
        BodeResult r = new BodeResult();
        r.setResponse(ramp);
        float[] smooth = r.smoothPhase();
        for (int i = 4; i < 36; i++) {
            float expected = ((100 + 5 * i) + 180) % 360 - 180;
            assertEquals("bin " + i, expected, smooth[i], 0.5f);
        }
    }
}
