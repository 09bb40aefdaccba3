package sbgc.optimizer;

import sbgc.service.upgrade.IProgressListener;

/**
 * Nelder–Mead downhill simplex. The search runs in units of each parameter's range, starts from
 * the current parameter values and is restarted from the best point while that still lowers the
 * cost. Progress goes to the listener; a false answer aborts the search with an exception.
 */
public class SimplexOptimizerImpl extends Optimizer {
    private static final double
        REFLECTION = 1.0,
        EXPANSION = 2.0,
        CONTRACTION = 0.5,
        SHRINK = 0.5;
    /** Initial simplex edge of the first run and of the restarts, in parameter ranges. */
    private static final double INITIAL_STEP = 0.5, RESTART_STEP = 0.1;
    /** The search ends when the simplex is smaller than this, in parameter ranges. */
    private static final double SIZE_TOLERANCE = 1e-6;
    private static final double COST_TOLERANCE = 1e-7;
    private static final int ITERATIONS_MAX = 3000;
    private static final int RESTARTS_MAX = 3;

    private int iterations;
    private int lastProgress;

    public SimplexOptimizerImpl(IOptimizable problem, IProgressListener progressListener) {
        super(problem, progressListener);
    }

    @Override
    public float optimize(IOptimizedParams params) throws Exception {
        float[] range = params.getParamRanges();
        float[] start = params.getParams();
        int n = start.length;
        double[] best = new double[n];
        for (int i = 0; i < n; ++i)
            best[i] = start[i] / range[i];
        iterations = 0;
        lastProgress = -1;

        double bestCost = eval(params, range, best);
        double step = INITIAL_STEP;
        for (int run = 0; run < RESTARTS_MAX && n > 0 && iterations < ITERATIONS_MAX; ++run) {
            double prevCost = bestCost;
            bestCost = search(params, range, best, bestCost, step);
            if (prevCost - bestCost <= COST_TOLERANCE * Math.abs(prevCost))
                break;
            step = RESTART_STEP;
        }
        // The parameters are left at the best point found
        eval(params, range, best);
        return (float) bestCost;
    }

    /** One Nelder–Mead run around {@code best}; the best point is written back into it. */
    private double search(IOptimizedParams params, float[] range, double[] best, double bestCost, double step)
            throws Exception {
        int n = best.length;
        double[][] x = new double[n + 1][];
        double[] f = new double[n + 1];
        x[0] = best.clone();
        f[0] = bestCost;
        for (int i = 1; i <= n; ++i) {
            x[i] = best.clone();
            x[i][i - 1] += step;
            f[i] = eval(params, range, x[i]);
        }

        double[] centroid = new double[n];
        while (iterations++ < ITERATIONS_MAX) {
            reportProgress();
            sort(x, f);
            if (size(x) < SIZE_TOLERANCE
                    || (f[n] - f[0] <= COST_TOLERANCE * Math.abs(f[0]) && size(x) < SIZE_TOLERANCE * 100))
                break;

            for (int j = 0; j < n; ++j) {
                double sum = 0;
                for (int i = 0; i < n; ++i)
                    sum += x[i][j];
                centroid[j] = sum / n;
            }

            double[] xr = towards(centroid, x[n], -REFLECTION);
            double fr = eval(params, range, xr);
            if (fr < f[0]) {
                double[] xe = towards(centroid, x[n], -EXPANSION);
                double fe = eval(params, range, xe);
                if (fe < fr)
                    replaceWorst(x, f, xe, fe);
                else
                    replaceWorst(x, f, xr, fr);
            } else if (fr < f[n - 1]) {
                replaceWorst(x, f, xr, fr);
            } else {
                boolean outside = fr < f[n];
                double[] xc = outside ? towards(centroid, xr, CONTRACTION) : towards(centroid, x[n], CONTRACTION);
                double fc = eval(params, range, xc);
                if (outside ? fc <= fr : fc < f[n]) {
                    replaceWorst(x, f, xc, fc);
                } else {
                    for (int i = 1; i <= n; ++i) {
                        x[i] = towards(x[0], x[i], SHRINK);
                        f[i] = eval(params, range, x[i]);
                    }
                }
            }
        }
        sort(x, f);
        System.arraycopy(x[0], 0, best, 0, n);
        return f[0];
    }

    /** The cost at the normalised point {@code y}. */
    private double eval(IOptimizedParams params, float[] range, double[] y) throws Exception {
        float[] p = new float[y.length];
        for (int i = 0; i < y.length; ++i)
            p[i] = (float) (y[i] * range[i]);
        float c = cost(params, p);
        return Float.isNaN(c) ? Double.MAX_VALUE : c;
    }

    private void reportProgress() throws Exception {
        int progress = iterations * 100 / ITERATIONS_MAX;
        if (progressListener != null && progress != lastProgress) {
            lastProgress = progress;
            if (!progressListener.onProgressChange(progress))
                throw new Exception("Optimization interrupted by user.");
        }
    }

    /** {@code from + k * (to - from)} */
    private static double[] towards(double[] from, double[] to, double k) {
        double[] r = new double[from.length];
        for (int i = 0; i < r.length; ++i)
            r[i] = from[i] + k * (to[i] - from[i]);
        return r;
    }

    private static void replaceWorst(double[][] x, double[] f, double[] p, double fp) {
        x[x.length - 1] = p;
        f[f.length - 1] = fp;
    }

    /** Sorts the vertices by cost, best first. */
    private static void sort(double[][] x, double[] f) {
        for (int i = 1; i < f.length; ++i) {
            double fi = f[i];
            double[] xi = x[i];
            int j = i - 1;
            for (; j >= 0 && f[j] > fi; --j) {
                f[j + 1] = f[j];
                x[j + 1] = x[j];
            }
            f[j + 1] = fi;
            x[j + 1] = xi;
        }
    }

    /** The largest distance of a vertex from the best one, per coordinate. */
    private static double size(double[][] x) {
        double s = 0;
        for (int i = 1; i < x.length; ++i)
            for (int j = 0; j < x[0].length; ++j)
                s = Math.max(s, Math.abs(x[i][j] - x[0][j]));
        return s;
    }
}
