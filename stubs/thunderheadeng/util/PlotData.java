/* Stand-in for the framework's plot data (thunderheadeng.util): x/y points with their units, given as
   one array of pairs (x then y, or y then x when yFirst). */
package thunderheadeng.util;

import org.jscience.physics.units.Unit;

public class PlotData
	{
	private final Unit d_xUnit, d_yUnit;
	private final double[] d_xs, d_ys;

	public PlotData (Unit xUnit, Unit yUnit, boolean yFirst, double[] pairs)
		{
		if (pairs.length % 2 != 0)
			throw new IllegalArgumentException ("odd number of values");
		d_xUnit = xUnit;
		d_yUnit = yUnit;
		int n = pairs.length / 2;
		d_xs = new double[n];
		d_ys = new double[n];
		for (int i = 0; i < n; i++)
			{
			d_xs[i] = pairs[2 * i + (yFirst ? 1 : 0)];
			d_ys[i] = pairs[2 * i + (yFirst ? 0 : 1)];
			}
		}

	public int getNumPoints()
		{
		return d_xs.length;
		}

	public double getX (int i)
		{
		return d_xs[i];
		}

	public double getY (int i)
		{
		return d_ys[i];
		}

	public Unit getXUnit()
		{
		return d_xUnit;
		}

	public Unit getYUnit()
		{
		return d_yUnit;
		}
	}
