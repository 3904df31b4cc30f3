/* Stand-in for the framework's ray search test (thunderheadeng.geometry): bounds crossed by the
 * ray p + t*dir for t in [0,maxT]. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class RayAABoxTest implements ITest<AABox>
	{
	public final Point3d p;
	public final Vector3d dir;
	public final double maxT, tol;

	public RayAABoxTest (Point3d p, Vector3d dir, double maxT, double tol)
		{
		this.p = new Point3d (p);
		this.dir = new Vector3d (dir);
		this.maxT = maxT;
		this.tol = tol;
		}

	@Override
	public Containment test (AABox bounds)
		{
		return bounds != null && Inter3D.rayAABox (p, dir, maxT, bounds, tol) != null ? Containment.INTERSECTS : Containment.OUTSIDE;
		}
	}
