/* Stand-in for the framework's range of int values (thunderheadeng.util): optional lower and upper
   bounds, each inclusive or not; kept as the same range of doubles. */
package thunderheadeng.util;

import java.io.Serializable;

public final class IntVR implements Serializable
	{
	private static final long serialVersionUID = 1L;

	private final DoubleVR d_range;

	private IntVR (DoubleVR range)
		{
		d_range = range;
		}

	public static IntVR ge (int min)
		{
		return new IntVR (DoubleVR.ge (min));
		}

	public static IntVR between (int min, int max, boolean minInclusive, boolean maxInclusive)
		{
		return new IntVR (DoubleVR.between (min, max, minInclusive, maxInclusive));
		}

	public boolean contains (int v)
		{
		return d_range.contains (v);
		}

	@Override
	public String toString()
		{
		return d_range.toString();
		}
	}
