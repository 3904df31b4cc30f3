/* Stand-in for the framework's polygon face (thunderheadeng.geometry.objs): straight-edged loops,
 * the first the outer one and the rest holes. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

public interface IPolygon extends IPlanarFace
	{
	/** The loops, first outer, without repeating the first point. */
	Point3d[][] getLoops ();

	/** The plane, or null when the polygon has no area. */
	Plane3d getPlaneIfValid (boolean ccw);

	/** The unit normal, or null when the polygon has no area. */
	Vector3d getNormalIfValid (boolean ccw);
	}
