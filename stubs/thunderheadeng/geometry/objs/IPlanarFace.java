/* Stand-in for the framework's planar face (thunderheadeng.geometry.objs). */
package thunderheadeng.geometry.objs;

import java.util.Collection;

import thunderheadeng.geometry.Plane3d;

public interface IPlanarFace extends IFace
	{
	/** The face plane; ccw false gives it reversed. */
	Plane3d getPlane (boolean ccw);

	/** The face as a polygon, curves split to within edgeError. */
	IPolygon toPoly (double edgeError);

	/** Adds the boundary curves. */
	void getBoundary (Collection<? super ICurve> boundary);
	}
