/* Stand-in for the framework's bounding sphere (thunderheadeng.geometry), usable as a search
 * test. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class BoundingSphere implements ITest<AABox>, Serializable
	{
	private static final long serialVersionUID = 1L;

	public final Point3d center;
	public final double radius;

	public BoundingSphere (Point3d center, double radius)
		{
		this.center = new Point3d (center);
		this.radius = radius;
		}

	@Override
	public Containment test (AABox b)
		{
		if (b == null || !b.isValid ())
			return Containment.OUTSIDE;
		return Inter3D.testSphereAABB (center, radius, b.getMin (), b.getMax ());
		}
	}
