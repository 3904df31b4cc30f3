/* Stand-in for the older JScience units API (org.jscience.physics.units): SI units and prefixes,
 * taken from JScience 4 (javax.measure.unit.SI). */
package org.jscience.physics.units;

/**
 * Wraps selected JScience 4 SI units as this package's Unit; KILO, CENTI and MILLI rewrap the
 * prefixed JScience unit.
 */
public final class SI
	{
	public static final Unit METER = new Unit (javax.measure.unit.SI.METER);
	public static final Unit KILOGRAM = new Unit (javax.measure.unit.SI.KILOGRAM);
	public static final Unit GRAM = new Unit (javax.measure.unit.SI.GRAM);
	public static final Unit SECOND = new Unit (javax.measure.unit.SI.SECOND);
	public static final Unit KELVIN = new Unit (javax.measure.unit.SI.KELVIN);
	public static final Unit CELSIUS = new Unit (javax.measure.unit.SI.CELSIUS);
	public static final Unit MOLE = new Unit (javax.measure.unit.SI.MOLE);
	public static final Unit PASCAL = new Unit (javax.measure.unit.SI.PASCAL);
	public static final Unit JOULE = new Unit (javax.measure.unit.SI.JOULE);
	public static final Unit RADIAN = new Unit (javax.measure.unit.SI.RADIAN);

	private SI()
		{
		}

	public static Unit KILO (Unit u)
		{
		return new Unit (javax.measure.unit.SI.KILO (u.getMeasureUnit()));
		}

	public static Unit CENTI (Unit u)
		{
		return new Unit (javax.measure.unit.SI.CENTI (u.getMeasureUnit()));
		}

	public static Unit MILLI (Unit u)
		{
		return new Unit (javax.measure.unit.SI.MILLI (u.getMeasureUnit()));
		}
	}
