/* Stand-in for the framework's geometry constants (thunderheadeng.geometry): shared points and
 * unit vectors. Treat them as read-only. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface GeomConstants
	{
	Point3d PNT3D_ORIGIN = new Point3d (0, 0, 0);
	Vector3d VEC3D_YPOS = new Vector3d (0, 1, 0);
	Vector3d VEC3D_ZPOS = new Vector3d (0, 0, 1);
	Vector3d VEC3D_ZNEG = new Vector3d (0, 0, -1);
	}
