/* Stand-in for the framework's segment search test (thunderheadeng.geometry): bounds crossed by
 * the segment p1-p2. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

public class LineSegRTreeTest extends RayAABoxTest
	{
	public LineSegRTreeTest (Point3d p1, Point3d p2)
		{
		super (p1, Util3D.vector (p1, p2), 1.0, 1e-9);
		}
	}
