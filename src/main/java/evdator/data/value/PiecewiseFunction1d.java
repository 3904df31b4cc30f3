/*
 * Joins its points with straight lines. Its own copy of the points serves as both input and
 * output. calculateYValue interpolates between the points sorted by x and holds the end values
 * beyond them, and format lists the points in display units.
 */
package evdator.data.value;

import java.util.Arrays;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.PlotData;

/**
 * A function joining its points by straight lines; beyond the first and last point it keeps their
 * values.
 */
public class PiecewiseFunction1d extends APiecewiseFunction1d {
	private static final long serialVersionUID = 1L;

	private final Entry[] d_entries;

	public PiecewiseFunction1d(Entry[] entries) {
		// The array is cloned, but the Entry objects in it are shared with the caller.
		d_entries = entries.clone();
	}

	/** The function through the points of a plot data set, in its x and y units. */
	public static PiecewiseFunction1d newFunction(PlotData pd) {
		Entry[] entries = new Entry[pd.getNumPoints()];
		for(int i = 0; i < entries.length; i++)
			entries[i] = new Entry(new UnitDouble(pd.getX(i), pd.getXUnit()), new UnitDouble(pd.getY(i), pd.getYUnit()));
		return new PiecewiseFunction1d(entries);
	}

	@Override
	public Entry[] getInput() {
		return d_entries;
	}

	@Override
	public Entry[] getOutput() {
		return d_entries;
	}

	@Override
	protected double calculateYValue(double x) {
		Unit ux = getXUnit(), uy = getYUnit();
		// A sorted copy is made on every call; the sort is stable, so points with equal x keep
		// their order.
		Entry[] sorted = Arrays.stream(d_entries).sorted((a, b) -> a.x.compareTo(b.x)).toArray(Entry[]::new);
		if(sorted.length == 0)
			return Double.NaN;
		for(int i = 0; i < sorted.length; i++) {
			double xi = sorted[i].x.getValue(ux);
			if(x <= xi) {
				if(i == 0)
					return sorted[0].y.getValue(uy);
				double x0 = sorted[i - 1].x.getValue(ux), y0 = sorted[i - 1].y.getValue(uy), y1 = sorted[i].y.getValue(uy);
				// With points (0,10) and (2,20), x=1 gives 10+10*1/2=15. When two points share an
				// x, the later y is returned, which avoids dividing by zero.
				return xi == x0 ? y1 : y0 + (y1 - y0) * (x - x0) / (xi - x0);
			}
		}
		// Any x past the last point gets the last y.
		return sorted[sorted.length - 1].y.getValue(uy);
	}

	@Override
	public String format(UnaryOperator<Unit> getDisplayUnit) {
		return Stream.of(d_entries)
				.map(e -> "(" + Global.format(e.x.convert(getDisplayUnit.apply(e.x.getUnit()))) + ", "
						+ Global.format(e.y.convert(getDisplayUnit.apply(e.y.getUnit()))) + ")")
				.collect(Collectors.joining(", "));
	}
}
