/* Stand-in for the framework's point optimizer (thunderheadeng.geometry.objs): maps points to
 * shared (e.g. welded) points. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

@FunctionalInterface
public interface IPointOptimizer
	{
	Point3d optimize (Point3d p);
	}
