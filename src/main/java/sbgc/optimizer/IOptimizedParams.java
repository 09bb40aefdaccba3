package sbgc.optimizer;

/**
 * The parameter vector an {@link Optimizer} varies. The values are in the object's own units;
 * {@link #getParamRanges()} gives the scale of each one, used as the initial search step.
 */
public interface IOptimizedParams {
    /** The current values of the varied parameters. */
    float[] getParams();

    /** Sets the varied parameters; the object may limit each to its allowed range. */
    void setParams(float[] params);

    /** The allowed range of each varied parameter, in the same order as {@link #getParams()}. */
    float[] getParamRanges();
}
