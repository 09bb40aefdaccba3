/*
 * Runs the simplex optimizer on Rosenbrock's function through an IOptimizedParams wrapper over a
 * plain array. The optimizer works on copies, and results come back through setParams. One test
 * requires the known minimum; the other gives a listener that refuses progress and expects the
 * interruption message.
 */
package sbgc.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SimplexOptimizerImplTest {
    /** Two parameters with a range of 2 each, starting at -1.2, 1. */
    private static IOptimizedParams params(float[] p) {
        return new IOptimizedParams() {
            // A clone, so the optimizer cannot change p except through setParams.
            public float[] getParams() { return p.clone(); }
            // Writes results back into p, which is how the test reads the final point.
            public void setParams(float[] x) { System.arraycopy(x, 0, p, 0, p.length); }
            public float[] getParamRanges() { return new float[] { 2, 2 }; }
        };
    }

    /** Rosenbrock's function: the narrow curved valley leads to its minimum 0 at (1, 1). */
    private static final IOptimizable ROSENBROCK = q -> {
        float[] x = q.getParams();
        // At the start (-1.2, 1): 2.2² + 100·(1 - 1.44)² = 4.84 + 19.36 = 24.2; at (1, 1) both
        // terms are 0.
        return (1 - x[0]) * (1 - x[0]) + 100 * (x[1] - x[0] * x[0]) * (x[1] - x[0] * x[0]);
    };

    @Test
    public void findsKnownMinimum() throws Exception {
        float[] p = { -1.2f, 1 };
        float cost = new SimplexOptimizerImpl(ROSENBROCK, null).optimize(params(p));
        // The returned cost must be the minimum 0 to within 1e-8, and the point must be within
        // 1e-3 of (1, 1).
        assertEquals(0, cost, 1e-8);
        assertEquals(1, p[0], 1e-3);
        assertEquals(1, p[1], 1e-3);
    }

    /** A progress listener that answers false stops the search. */
    @Test
    public void listenerAborts() throws Exception {
        try {
            new SimplexOptimizerImpl(ROSENBROCK, new sbgc.service.upgrade.IProgressListener() {
                public void onProgressStart(String action, boolean modal) { }
                // Answers false to every progress change.
                public boolean onProgressChange(int val) { return false; }
                public void onProgressFinish(boolean isSuccess) { }
            }).optimize(params(new float[] { -1.2f, 1 }));
            fail("not aborted");
        } catch (Exception e) {
            assertEquals("Optimization interrupted by user.", e.getMessage());
        }
    }
}
