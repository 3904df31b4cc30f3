/* Stand-in for the framework's range of double values (thunderheadeng.util): optional lower and upper
   bounds, each inclusive or not. */
package thunderheadeng.util;

import java.io.Serializable;

public final class DoubleVR implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public static final DoubleVR UNBOUNDED = new DoubleVR (Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true, true);

	private final double d_min, d_max;
	private final boolean d_minInc, d_maxInc;

	private DoubleVR (double min, double max, boolean minInclusive, boolean maxInclusive)
		{
		d_min = min;
		d_max = max;
		d_minInc = minInclusive;
		d_maxInc = maxInclusive;
		}

	/** Values above min (or equal to it when inclusive). */
	public static DoubleVR above (double min, boolean inclusive)
		{
		return new DoubleVR (min, Double.POSITIVE_INFINITY, inclusive, true);
		}

	public static DoubleVR ge (double min)
		{
		return above (min, true);
		}

	public static DoubleVR between (double min, double max, boolean minInclusive, boolean maxInclusive)
		{
		return new DoubleVR (min, max, minInclusive, maxInclusive);
		}

	public double getMin()
		{
		return d_min;
		}

	public double getMax()
		{
		return d_max;
		}

	public boolean contains (double v)
		{
		return (d_minInc ? v >= d_min : v > d_min) && (d_maxInc ? v <= d_max : v < d_max);
		}

	@Override
	public String toString()
		{
		String lo = (d_minInc ? "at least " : "greater than ") + fmt (d_min);
		String hi = (d_maxInc ? "at most " : "less than ") + fmt (d_max);
		boolean noMin = Double.isInfinite (d_min), noMax = Double.isInfinite (d_max);
		if (noMin && noMax)
			return "a number";
		if (noMax)
			return lo;
		if (noMin)
			return hi;
		if (d_minInc && d_maxInc)
			return "from " + fmt (d_min) + " to " + fmt (d_max);
		return lo + " and " + hi;
		}

	private static String fmt (double d)
		{
		return d == Math.rint (d) && Math.abs (d) < 1e15 ? Long.toString ((long)d) : Double.toString (d);
		}
	}
