/* Stand-in for the framework's general geometry helpers (thunderheadeng.geometry): plane frames
 * and matrices. */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public final class Util
	{
	private Util ()
		{
		}

	public static double clampT (double v, double min, double max)
		{
		return v < min ? min : (v > max ? max : v);
		}

	public static Matrix4d translateMat (double x, double y, double z)
		{
		Matrix4d m = new Matrix4d ();
		m.setIdentity ();
		m.setTranslation (new Vector3d (x, y, z));
		return m;
		}

	/**
	 * Frame of a plane: local z is the plane normal, the origin is the plane point nearest the world
	 * origin. A horizontal plane keeps world x and y as local x and y.
	 */
	public static Matrix4d getLocalToWorldXform (Plane3d plane)
		{
		Vector3d n = plane.getNormal ();
		if (n.lengthSquared () == 0)
			n = new Vector3d (0, 0, 1);
		Vector3d x;
		if (Math.abs (n.z) > 0.9)
			{
			x = new Vector3d (1, 0, 0);
			Vector3d proj = new Vector3d (n);
			proj.scale (n.x);
			x.sub (proj);
			}
		else
			x = Util3D.cross (GeomConstants.VEC3D_ZPOS, n);
		x.normalize ();
		Vector3d y = Util3D.cross (n, x);
		Point3d o = plane.getPoint ();
		Matrix4d m = new Matrix4d ();
		m.setIdentity ();
		m.m00 = x.x; m.m10 = x.y; m.m20 = x.z;
		m.m01 = y.x; m.m11 = y.y; m.m21 = y.z;
		m.m02 = n.x; m.m12 = n.y; m.m22 = n.z;
		m.m03 = o.x; m.m13 = o.y; m.m23 = o.z;
		return m;
		}

	public static Matrix4d getWorldToLocalXform (Plane3d plane)
		{
		Matrix4d m = getLocalToWorldXform (plane);
		m.invert ();
		return m;
		}
	}
