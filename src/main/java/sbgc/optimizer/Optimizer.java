package sbgc.optimizer;

import sbgc.service.upgrade.IProgressListener;

/**
 * Minimises the cost of an {@link IOptimizable} over an {@link IOptimizedParams}.
 */
public abstract class Optimizer {
    protected final IOptimizable problem;
    protected final IProgressListener progressListener;

    protected Optimizer(IOptimizable problem, IProgressListener progressListener) {
        this.problem = problem;
        this.progressListener = progressListener;
    }

    /**
     * Searches the parameters with the lowest cost, starting from their current values.
     * Leaves the best parameters in {@code params} and returns their cost.
     */
    public abstract float optimize(IOptimizedParams params) throws Exception;

    /** Evaluates the cost of the point {@code x}, which is first set into {@code params}. */
    protected float cost(IOptimizedParams params, float[] x) throws Exception {
        params.setParams(x);
        return problem.cost_function(params);
    }
}
