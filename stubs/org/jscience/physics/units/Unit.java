/* Stand-in for the older JScience units API (org.jscience.physics.units): a unit of measure. The
 * work is handed on to JScience 4 (javax.measure.unit), whose unit each instance wraps. */
package org.jscience.physics.units;

import java.io.Serializable;

public class Unit implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public static final Unit ONE = new Unit (javax.measure.unit.Unit.ONE);

	private final javax.measure.unit.Unit<?> d_unit;

	public Unit (javax.measure.unit.Unit<?> unit)
		{
		d_unit = unit;
		}

	/** Parses a unit symbol such as "m", "ft²" or "kg/s"; throws IllegalArgumentException if unknown. */
	public static Unit valueOf (CharSequence symbol)
		{
		String s = symbol.toString().trim();
		if (s.isEmpty())
			return ONE;
		// JScience formats inverse units as "1/x" but does not parse the leading 1
		if (s.startsWith ("1/"))
			return ONE.divide (valueOf (s.substring (2)));
		return new Unit (javax.measure.unit.Unit.valueOf (s));
		}

	/** The JScience 4 unit this one wraps. */
	public javax.measure.unit.Unit<?> getMeasureUnit()
		{
		return d_unit;
		}

	public Unit multiply (Unit other)
		{
		return new Unit (d_unit.times (other.d_unit));
		}

	/** This unit scaled by a factor, e.g. PASCAL.times(249.0889) for inches of water. */
	public Unit times (double factor)
		{
		return new Unit (d_unit.times (factor));
		}

	public Unit divide (Unit other)
		{
		return new Unit (d_unit.divide (other.d_unit));
		}

	public Unit pow (int n)
		{
		return new Unit (d_unit.pow (n));
		}

	/** True when both units measure the same dimension (e.g. ft and m). */
	public boolean isCompatible (Unit other)
		{
		return d_unit.isCompatible (other.d_unit);
		}

	/** Throws IllegalArgumentException (ConversionException) when the units are not compatible. */
	public Converter getConverterTo (Unit target)
		{
		return new Converter (d_unit.getConverterTo (target.d_unit));
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof Unit u && d_unit.equals (u.d_unit);
		}

	@Override
	public int hashCode()
		{
		return d_unit.hashCode();
		}

	@Override
	public String toString()
		{
		return d_unit.toString();
		}
	}
