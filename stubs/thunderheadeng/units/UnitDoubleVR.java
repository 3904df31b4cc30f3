/* Stand-in for the framework's value range of values with units (thunderheadeng.units): optional
 * lower and upper bounds, each inclusive or not; values in any compatible unit are tested. */
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

public final class UnitDoubleVR implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR (null, null, false, false);

	private final UnitDouble d_min, d_max;
	private final boolean d_minInc, d_maxInc;

	private UnitDoubleVR (UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive)
		{
		d_min = min;
		d_max = max;
		d_minInc = minInclusive;
		d_maxInc = maxInclusive;
		}

	public static UnitDoubleVR unbounded()
		{
		return UNBOUNDED;
		}

	/** Values above min (or equal to it when inclusive). */
	public static UnitDoubleVR above (double min, Unit unit, boolean inclusive)
		{
		return new UnitDoubleVR (new UnitDouble (min, unit), null, inclusive, false);
		}

	/** Values greater than or equal to min. */
	public static UnitDoubleVR ge (double min, Unit unit)
		{
		return above (min, unit, true);
		}

	public static UnitDoubleVR between (double min, double max, Unit unit, boolean minInclusive, boolean maxInclusive)
		{
		return between (new UnitDouble (min, unit), new UnitDouble (max, unit), minInclusive, maxInclusive);
		}

	public static UnitDoubleVR between (UnitDouble min, UnitDouble max, boolean minInclusive, boolean maxInclusive)
		{
		return new UnitDoubleVR (min, max, minInclusive, maxInclusive);
		}

	/** True when val lies in the range; false for null, NaN or a unit that does not match a bound. */
	public boolean contains (UnitDouble val)
		{
		if (val == null || Double.isNaN (val.getRawValue()))
			return false;
		try
			{
			if (d_min != null)
				{
				int c = val.compareTo (d_min);
				if (c < 0 || (c == 0 && !d_minInc))
					return false;
				}
			if (d_max != null)
				{
				int c = val.compareTo (d_max);
				if (c > 0 || (c == 0 && !d_maxInc))
					return false;
				}
			return true;
			}
		catch (IllegalArgumentException incompatible)
			{
			return false;
			}
		}

	/** The range in words for messages, e.g. "> 0 m", "≥ 1 g/mol" or "[0 %, 100 %]". */
	@Override
	public String toString()
		{
		if (d_min == null && d_max == null)
			return "any value";
		if (d_max == null)
			return (d_minInc ? "≥ " : "> ") + d_min;
		if (d_min == null)
			return (d_maxInc ? "≤ " : "< ") + d_max;
		return (d_minInc ? "[" : "(") + d_min + ", " + d_max + (d_maxInc ? "]" : ")");
		}
	}
