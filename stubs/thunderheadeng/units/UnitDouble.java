/* Stand-in for the framework's value with a unit (thunderheadeng.units): an immutable number and
 * its unit. Arithmetic and comparisons convert the other operand into this value's unit. */
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

public final class UnitDouble implements Comparable<UnitDouble>, Serializable
	{
	private static final long serialVersionUID = 1L;
	/** Absolute tolerance of tolEquals(UnitDouble), in this value's unit. */
	private static final double TOL = 1e-6;

	private final double d_value;
	private final Unit d_unit;

	public UnitDouble (double value, Unit unit)
		{
		d_value = value;
		d_unit = unit;
		}

	/** Parses the form toString writes, e.g. "1.5 m" or "0.25" (dimensionless). */
	public static UnitDouble valueOf (String text)
		{
		String s = text.trim();
		int sp = s.indexOf (' ');
		if (sp < 0)
			return new UnitDouble (Double.parseDouble (s), Unit.ONE);
		return new UnitDouble (Double.parseDouble (s.substring (0, sp)), Unit.valueOf (s.substring (sp + 1)));
		}

	public static double convert (double value, Unit from, Unit to)
		{
		return from.equals (to) ? value : from.getConverterTo (to).convert (value);
		}

	public static boolean areCompatible (Unit u1, Unit u2)
		{
		return u1.isCompatible (u2);
		}

	/** The larger of the two; a on a tie. */
	public static UnitDouble max (UnitDouble a, UnitDouble b)
		{
		return a.compareTo (b) >= 0 ? a : b;
		}

	public Unit getUnit()
		{
		return d_unit;
		}

	/** The number in this value's own unit. */
	public double getRawValue()
		{
		return d_value;
		}

	/** The number in this value's own unit. */
	public double getValueNoUnit()
		{
		return d_value;
		}

	/** The value expressed in the given unit. */
	public double getValue (Unit unit)
		{
		return convert (d_value, d_unit, unit);
		}

	/** The value expressed in the given unit. */
	public double get (Unit unit)
		{
		return getValue (unit);
		}

	public UnitDouble convert (Unit unit)
		{
		return unit.equals (d_unit) ? this : new UnitDouble (getValue (unit), unit);
		}

	public UnitDouble add (UnitDouble o)
		{
		return new UnitDouble (d_value + o.getValue (d_unit), d_unit);
		}

	public UnitDouble sub (UnitDouble o)
		{
		return new UnitDouble (d_value - o.getValue (d_unit), d_unit);
		}

	/** The distance between the two values, never negative, in this value's unit. */
	public UnitDouble diff (UnitDouble o)
		{
		return new UnitDouble (Math.abs (d_value - o.getValue (d_unit)), d_unit);
		}

	public UnitDouble abs()
		{
		return d_value >= 0 ? this : new UnitDouble (-d_value, d_unit);
		}

	/** The product, in the product of the two units (e.g. m × m = m²). */
	public UnitDouble multiply (UnitDouble o)
		{
		return new UnitDouble (d_value * o.d_value, d_unit.multiply (o.d_unit));
		}

	/** The quotient, in the quotient of the two units (e.g. kg/s ÷ kg/m³ = m³/s). */
	public UnitDouble divide (UnitDouble o)
		{
		return new UnitDouble (d_value / o.d_value, d_unit.divide (o.d_unit));
		}

	/** True when the two differ by at most tol, in this value's unit. */
	public boolean epsilonEquals (UnitDouble o, double tol)
		{
		return o != null && Math.abs (d_value - o.getValue (d_unit)) <= tol;
		}

	public boolean tolEquals (UnitDouble o, double tol)
		{
		return epsilonEquals (o, tol);
		}

	public boolean tolEquals (UnitDouble o)
		{
		return epsilonEquals (o, TOL);
		}

	/** True when this is less than o by more than tol (in this value's unit). */
	public boolean lt (UnitDouble o, double tol)
		{
		return d_value < o.getValue (d_unit) - tol;
		}

	/** Compares with a tolerance relative to the larger magnitude: 0 when |a-b| <= relTol·max(|a|,|b|). */
	public int compareToRel (UnitDouble o, double relTol)
		{
		double b = o.getValue (d_unit);
		if (Math.abs (d_value - b) <= relTol * Math.max (Math.abs (d_value), Math.abs (b)))
			return 0;
		return Double.compare (d_value, b);
		}

	/** Throws IllegalArgumentException when the units are not compatible. */
	@Override
	public int compareTo (UnitDouble o)
		{
		return Double.compare (d_value, o.getValue (d_unit));
		}

	/** Compares with an absolute tolerance (in this value's unit): 0 when they differ by at most tol. */
	public int compareTo (UnitDouble o, double tol)
		{
		double b = o.getValue (d_unit);
		return Math.abs (d_value - b) <= tol ? 0 : Double.compare (d_value, b);
		}

	/** Equal when the units are compatible and the values are the same once converted. */
	@Override
	public boolean equals (Object o)
		{
		if (o == this)
			return true;
		if (!(o instanceof UnitDouble ud) || !d_unit.isCompatible (ud.d_unit))
			return false;
		return Double.compare (d_value, ud.getValue (d_unit)) == 0;
		}

	@Override
	public int hashCode()
		{
		// compatible units share a dimension; the value is left out because conversion rounds
		return d_unit.getMeasureUnit().getDimension().hashCode();
		}

	/** The value and the unit symbol, e.g. "46 %" or "0.35 m"; valueOf reads it back. */
	@Override
	public String toString()
		{
		String num = (d_value == Math.rint (d_value) && Math.abs (d_value) < 1e15) ? Long.toString ((long) d_value) : Double.toString (d_value);
		String sym = d_unit.toString();
		return sym.isEmpty() ? num : num + " " + sym;
		}
	}
