package evdator.data.value;

import java.io.Serializable;
import java.util.function.UnaryOperator;

import org.jscience.physics.units.Unit;

/** A function of one variable, y = f(x), whose values carry units. */
public interface IFunction1d extends Serializable {
	/**
	 * Short description for display.
	 *
	 * @param getDisplayUnit maps the unit of a stored value to the unit it is shown in
	 */
	String format(UnaryOperator<Unit> getDisplayUnit);

	/**
	 * The function as points joined piecewise. Functions that are already piecewise return
	 * themselves; others are sampled, {@code xUnit} being the unit whose steps the samples use.
	 */
	APiecewiseFunction1d toPiecewise(Unit xUnit);
}
