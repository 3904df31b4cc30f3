/* Stand-in for the older JScience units API (org.jscience.physics.units): common non-SI units,
 * taken from JScience 4 (javax.measure.unit.NonSI). */
package org.jscience.physics.units;

/**
 * Wraps a few JScience 4 non-SI units as constants of this package's Unit type.
 */
public final class NonSI
	{
	public static final Unit FOOT = new Unit (javax.measure.unit.NonSI.FOOT);
	public static final Unit INCH = new Unit (javax.measure.unit.NonSI.INCH);
	public static final Unit LITER = new Unit (javax.measure.unit.NonSI.LITER);
	public static final Unit MINUTE = new Unit (javax.measure.unit.NonSI.MINUTE);
	public static final Unit HOUR = new Unit (javax.measure.unit.NonSI.HOUR);
	public static final Unit PERCENT = new Unit (javax.measure.unit.NonSI.PERCENT);
	public static final Unit DEGREE_ANGLE = new Unit (javax.measure.unit.NonSI.DEGREE_ANGLE);
	public static final Unit FAHRENHEIT = new Unit (javax.measure.unit.NonSI.FAHRENHEIT);
	public static final Unit POUND = new Unit (javax.measure.unit.NonSI.POUND);

	private NonSI()
		{
		}
	}
