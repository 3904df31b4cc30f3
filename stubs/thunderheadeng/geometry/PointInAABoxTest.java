/* Stand-in for the framework's point search test (thunderheadeng.geometry): bounds that hold a
 * point (within a tolerance). */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class PointInAABoxTest implements ITest<AABox>
	{
	public final Point3d p;
	public final double tol;

	public PointInAABoxTest (Point3d p, double tol)
		{
		this.p = new Point3d (p);
		this.tol = tol;
		}

	@Override
	public Containment test (AABox bounds)
		{
		return bounds != null && bounds.isValid () && bounds.contains (p, tol) ? Containment.INTERSECTS : Containment.OUTSIDE;
		}
	}
