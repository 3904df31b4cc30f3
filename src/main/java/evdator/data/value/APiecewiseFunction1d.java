package evdator.data.value;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * A function given by points (the input). Subclasses define how y is computed between them, and
 * may give a finer set of points for drawing (the output). x and y values are computed in the
 * units of the first input point.
 */
public abstract class APiecewiseFunction1d implements IFunction1d {
	private static final long serialVersionUID = 1L;

	/** One point of a function or schedule. Ordered by x, then y. */
	public static class Entry implements Serializable, Comparable<Entry> {
		private static final long serialVersionUID = 1L;

		public final UnitDouble x, y;

		public Entry(UnitDouble x, UnitDouble y) {
			this.x = x;
			this.y = y;
		}

		@Override
		public int compareTo(Entry o) {
			int c = x.compareTo(o.x);
			return c != 0 ? c : y.compareTo(o.y);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Entry e && Objects.equals(x, e.x) && Objects.equals(y, e.y);
		}

		@Override
		public int hashCode() {
			return Objects.hash(x, y);
		}

		@Override
		public String toString() {
			return "(" + x + ", " + y + ")";
		}
	}

	public abstract Entry[] getInput();

	/** Points for drawing the function; the input itself where the function is linear. */
	public abstract Entry[] getOutput();

	/** y at x, both in the units of the first input point. */
	protected abstract double calculateYValue(double x);

	protected Unit getXUnit() {
		return getInput().length > 0 ? getInput()[0].x.getUnit() : Unit.ONE;
	}

	protected Unit getYUnit() {
		return getInput().length > 0 ? getInput()[0].y.getUnit() : Unit.ONE;
	}

	/**
	 * {@code n} points evenly spaced from the smallest to the largest input x, with y from
	 * {@link #calculateYValue(double)}.
	 */
	protected Entry[] generateOutputPoints(int n) {
		Entry[] in = getInput();
		if(in.length == 0 || n < 2)
			return Arrays.copyOf(in, in.length);
		Unit ux = getXUnit(), uy = getYUnit();
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for(Entry e : in) {
			double x = e.x.getValue(ux);
			min = Math.min(min, x);
			max = Math.max(max, x);
		}
		Entry[] out = new Entry[n];
		for(int i = 0; i < n; i++) {
			double x = (i == n - 1) ? max : min + (max - min) * i / (n - 1);
			out[i] = new Entry(new UnitDouble(x, ux), new UnitDouble(calculateYValue(x), uy));
		}
		return out;
	}

	@Override
	public APiecewiseFunction1d toPiecewise(Unit xUnit) {
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && Arrays.equals(getInput(), ((APiecewiseFunction1d) obj).getInput());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getInput());
	}
}
