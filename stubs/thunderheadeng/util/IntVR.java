/* Stand-in for the framework's range of int values (thunderheadeng.util): optional lower and upper
   bounds, each inclusive or not. */
package thunderheadeng.util;

import java.io.Serializable;

public final class IntVR implements Serializable
	{
	private static final long serialVersionUID = 1L;

	private final int d_min, d_max;
	private final boolean d_minInc, d_maxInc;

	private IntVR (int min, int max, boolean minInclusive, boolean maxInclusive)
		{
		d_min = min;
		d_max = max;
		d_minInc = minInclusive;
		d_maxInc = maxInclusive;
		}

	public static IntVR ge (int min)
		{
		return new IntVR (min, Integer.MAX_VALUE, true, true);
		}

	public static IntVR between (int min, int max, boolean minInclusive, boolean maxInclusive)
		{
		return new IntVR (min, max, minInclusive, maxInclusive);
		}

	public int getMin()
		{
		return d_min;
		}

	public int getMax()
		{
		return d_max;
		}

	public boolean contains (int v)
		{
		return (d_minInc ? v >= d_min : v > d_min) && (d_maxInc ? v <= d_max : v < d_max);
		}

	@Override
	public String toString()
		{
		return describe (d_min, d_max, d_minInc, d_maxInc, false, d_max == Integer.MAX_VALUE);
		}

	/** e.g. "greater than 0", "at least 1", "from 0 to 100", "above 0 and at most 200". */
	static String describe (Number min, Number max, boolean minInc, boolean maxInc, boolean noMin, boolean noMax)
		{
		String lo = (minInc ? "at least " : "greater than ") + fmt (min);
		String hi = (maxInc ? "at most " : "less than ") + fmt (max);
		if (noMin && noMax)
			return "a number";
		if (noMax)
			return lo;
		if (noMin)
			return hi;
		if (minInc && maxInc)
			return "from " + fmt (min) + " to " + fmt (max);
		return lo + " and " + hi;
		}

	private static String fmt (Number n)
		{
		double d = n.doubleValue();
		return d == Math.rint (d) && Math.abs (d) < 1e15 ? Long.toString ((long)d) : Double.toString (d);
		}
	}
