/* Stand-in for the framework's point with a length unit (thunderheadeng.units): three coordinates
 * in one unit, readable as UnitDoubles or as a Point3d in any length unit. */
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import org.jscience.physics.units.Unit;

public final class UnitPoint3D implements Serializable
	{
	private static final long serialVersionUID = 1L;

	private final double d_x, d_y, d_z;
	private final Unit d_unit;

	public UnitPoint3D (double x, double y, double z, Unit unit)
		{
		d_x = x;
		d_y = y;
		d_z = z;
		d_unit = unit;
		}

	public UnitPoint3D (Tuple3d p, Unit unit)
		{
		this (p.x, p.y, p.z, unit);
		}

	public UnitDouble xu()
		{
		return new UnitDouble (d_x, d_unit);
		}

	public UnitDouble yu()
		{
		return new UnitDouble (d_y, d_unit);
		}

	public UnitDouble zu()
		{
		return new UnitDouble (d_z, d_unit);
		}

	/** The z coordinate in the point's own unit. */
	public double z()
		{
		return d_z;
		}

	/** The coordinates converted to the given unit. */
	public Point3d getPoint3dValue (Unit unit)
		{
		return new Point3d (UnitDouble.convert (d_x, d_unit, unit), UnitDouble.convert (d_y, d_unit, unit), UnitDouble.convert (d_z, d_unit, unit));
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof UnitPoint3D p && xu().equals (p.xu()) && yu().equals (p.yu()) && zu().equals (p.zu());
		}

	@Override
	public int hashCode()
		{
		return d_unit.getMeasureUnit().getDimension().hashCode();
		}

	@Override
	public String toString()
		{
		return "(" + xu() + ", " + yu() + ", " + zu() + ")";
		}
	}
