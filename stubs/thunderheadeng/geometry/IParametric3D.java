/* Stand-in for the framework's parametric 3D curve (thunderheadeng.geometry): points for t in
 * [0,1]. */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public interface IParametric3D
	{
	Point3d get (double t);

	boolean isLinear ();

	double length ();

	IParametric3D transform (Matrix4d m);

	/** The same curve, run the other way. */
	IParametric3D reverse ();

	/** The curve in the 2D frame of a plane, given the plane's world-to-local transform. */
	IParametric2D projectToPlane (Plane3d plane, Matrix4d wlXform);
	}
