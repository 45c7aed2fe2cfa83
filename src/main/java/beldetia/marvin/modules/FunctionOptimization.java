package beldetia.marvin.modules;

import java.util.BitSet;

/**
 * A function of many variables that Optimization minimizes. GetFunction flags: 0 value,
 * 1 gradient (into getGradientsScratch), 2 numeric gradient, 3 update the model from the
 * variables first.
 */
public interface FunctionOptimization {
    /**
     * The flags are read as bit positions of funcFlags, so several can be set in one call.
     */
    double GetFunction(BitSet funcFlags);

    /** The variables, read from the model; the optimizer changes them in place. */
    double[] getVariablesScratch();

    /**
     * GetFunction writes the gradient here when flag 1 is set.
     */
    double[] getGradientsScratch();

    /** Writes the variables back into the model. */
    void UpdateCoords();
}
