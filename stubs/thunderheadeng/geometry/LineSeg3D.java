/* Stand-in for the framework's 3D line segment curve (thunderheadeng.geometry), from p1 (t=0) to
 * p2 (t=1). */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public class LineSeg3D implements IParametric3D, Serializable
	{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg3D (Point3d p1, Point3d p2)
		{
		this.p1 = new Point3d (p1);
		this.p2 = new Point3d (p2);
		}

	@Override
	public Point3d get (double t)
		{
		return Util3D.interp (p1, p2, t);
		}

	@Override
	public boolean isLinear ()
		{
		return true;
		}

	@Override
	public double length ()
		{
		return p1.distance (p2);
		}

	@Override
	public LineSeg3D transform (Matrix4d m)
		{
		return new LineSeg3D (Util3D.xform (m, p1), Util3D.xform (m, p2));
		}

	@Override
	public LineSeg3D reverse ()
		{
		return new LineSeg3D (p2, p1);
		}

	@Override
	public LineSeg2D projectToPlane (Plane3d plane, Matrix4d wlXform)
		{
		Point3d a = Util3D.xform (wlXform, plane.projectOntoPlane (p1));
		Point3d b = Util3D.xform (wlXform, plane.projectOntoPlane (p2));
		return new LineSeg2D (new javax.vecmath.Point2d (a.x, a.y), new javax.vecmath.Point2d (b.x, b.y));
		}

	@Override
	public String toString ()
		{
		return "LineSeg3D[" + p1 + " - " + p2 + "]";
		}
	}
