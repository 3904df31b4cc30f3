/* Stand-in for the older JScience units API (org.jscience.physics.units): converts values between
 * two units, handing on to a JScience 4 UnitConverter. */
package org.jscience.physics.units;

import javax.measure.converter.UnitConverter;

public class Converter
	{
	private final UnitConverter d_conv;

	Converter (UnitConverter conv)
		{
		d_conv = conv;
		}

	public double convert (double value)
		{
		return d_conv.convert (value);
		}
	}
