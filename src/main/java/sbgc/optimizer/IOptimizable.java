package sbgc.optimizer;

/**
 * A problem for an {@link Optimizer}: the cost of one parameter set, lower is better.
 */
public interface IOptimizable {
    float cost_function(IOptimizedParams p) throws Exception;
}
