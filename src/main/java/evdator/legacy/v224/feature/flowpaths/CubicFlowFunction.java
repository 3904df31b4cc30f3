package evdator.legacy.v224.feature.flowpaths;

import java.io.ObjectStreamException;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

import evdator.data.value.APiecewiseFunction1d;

/**
 * Legacy version of the class. On deserialization it resolves to
 * {@link evdator.feature.dependencies.powerlaw.CubicFlowFunction}.
 *
 */
public class CubicFlowFunction extends APiecewiseFunction1d {

    private static final long serialVersionUID = 8229489803609879308L;
    private final Entry[] d_input;
    
    /**
     * The entries are stored as given; getInput and getOutput both return this same array.
     */
    public CubicFlowFunction(Entry... input) { 
        d_input = input;
    }
    
    @Override
    protected double calculateYValue(double x) {
        return 0;
    }

    @Override
    public String format(UnaryOperator<Unit> getDisplayUnit) {
        return "";
    }

    @Override
    public Entry[] getInput() {
        return d_input;
    }
    
    @Override
    public Entry[] getOutput() {
        return d_input;
    }
    
    // replace the legacy instance with the current class on read
    private Object readResolve() throws ObjectStreamException {
        // The replacement receives the same entries array; the two share it when it holds fewer
        // than four entries.
        return new evdator.feature.dependencies.powerlaw.CubicFlowFunction(d_input);
    }
}
