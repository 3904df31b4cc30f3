/* Stand-in for the framework's 3D vector helpers (thunderheadeng.geometry). Every method returns
 * a new object unless it says it works in place. */
package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

public final class Util3D implements GeomConstants
	{
	private Util3D ()
		{
		}

	public static Point3d add (Tuple3d p, Tuple3d v)
		{
		return new Point3d (p.x + v.x, p.y + v.y, p.z + v.z);
		}

	public static Point3d sub (Tuple3d p, Tuple3d v)
		{
		return new Point3d (p.x - v.x, p.y - v.y, p.z - v.z);
		}

	public static Point3d scale (Point3d p, double s)
		{
		return new Point3d (p.x * s, p.y * s, p.z * s);
		}

	public static Vector3d scale (Vector3d v, double s)
		{
		return new Vector3d (v.x * s, v.y * s, v.z * s);
		}

	/** The vector from a to b. */
	public static Vector3d vector (Tuple3d a, Tuple3d b)
		{
		return new Vector3d (b.x - a.x, b.y - a.y, b.z - a.z);
		}

	/** The unit vector from a to b (zero when they coincide). */
	public static Vector3d vectorN (Tuple3d a, Tuple3d b)
		{
		Vector3d v = vector (a, b);
		safeNormalize (v, 0);
		return v;
		}

	/**
	 * Normalizes v in place and returns its former length. A vector no longer than tol is left as
	 * it is and 0 is returned.
	 */
	public static double safeNormalize (Vector3d v, double tol)
		{
		double len = v.length ();
		if (len <= tol || len == 0 || Double.isNaN (len))
			return 0;
		v.scale (1.0 / len);
		return len;
		}

	public static Vector3d cross (Vector3d a, Vector3d b)
		{
		Vector3d r = new Vector3d ();
		r.cross (a, b);
		return r;
		}

	public static Point3d interp (Tuple3d a, Tuple3d b, double t)
		{
		return new Point3d (a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
		}

	public static Point3d getMidPoint (Tuple3d a, Tuple3d b)
		{
		return interp (a, b, 0.5);
		}

	public static Pair<Point3d,Double> getMidpointAndDist (Point3d a, Point3d b)
		{
		return new Pair<> (getMidPoint (a, b), a.distance (b));
		}

	public static Point3d linePoint (Tuple3d p, Tuple3d dir, double t)
		{
		return new Point3d (p.x + dir.x * t, p.y + dir.y * t, p.z + dir.z * t);
		}

	/** v turned by angle (radians, right hand) about axis. */
	public static Vector3d rotate (Vector3d v, Vector3d axis, double angle)
		{
		Matrix4d m = new Matrix4d ();
		Vector3d n = new Vector3d (axis);
		safeNormalize (n, 0);
		m.set (new javax.vecmath.AxisAngle4d (n, angle));
		Vector3d r = new Vector3d (v);
		m.transform (r);
		return r;
		}

	/**
	 * Angle in [0, 2pi) turning from a to b, measured right-handed about axis (both are first
	 * projected onto the plane normal to axis).
	 */
	public static double angle0To2PI (Vector3d a, Vector3d b, Vector3d axis)
		{
		Vector3d n = new Vector3d (axis);
		safeNormalize (n, 0);
		Vector3d pa = new Vector3d (a), pb = new Vector3d (b);
		pa.scaleAdd (-a.dot (n), n, pa);
		pb.scaleAdd (-b.dot (n), n, pb);
		double ang = Math.atan2 (cross (pa, pb).dot (n), pa.dot (pb));
		if (ang < 0)
			ang += 2 * Math.PI;
		return ang >= 2 * Math.PI ? 0 : ang;
		}

	/** Tolerance for testParallel that accepts directions within the given angle (radians). */
	public static double toParallelTol (double angle)
		{
		return Math.sin (angle);
		}

	/** True when a and b are parallel or opposite within tol (sine of the angle between them). */
	public static boolean testParallel (Vector3d a, Vector3d b, double tol)
		{
		double la = a.length (), lb = b.length ();
		if (la == 0 || lb == 0)
			return false;
		return cross (a, b).length () / (la * lb) <= tol;
		}

	public static Point3d xform (Matrix4d m, Point3d p)
		{
		Point3d r = new Point3d (p);
		m.transform (r);
		return r;
		}

	public static Vector3d xform (Matrix4d m, Vector3d v)
		{
		Vector3d r = new Vector3d (v);
		m.transform (r);
		return r;
		}

	public static Plane3d simplePolygonPlane (List<? extends Tuple3d> pts, boolean ccw)
		{
		return simplePolygonPlane (pts, ccw, 1e-9);
		}

	/**
	 * Plane of a simple polygon, or null when it has no area (normal no longer than tol relative
	 * to the polygon size).
	 */
	public static Plane3d simplePolygonPlane (List<? extends Tuple3d> pts, boolean ccw, double tol)
		{
		if (pts.size () < 3)
			return null;
		Vector3d n = Plane3d.newell (pts, ccw);
		AABox b = new AABox ();
		pts.forEach (b::add);
		double size = Math.max (b.getDiagonal (), 1);
		if (n.length () <= tol * size)
			return null;
		return new Plane3d (n, Plane3d.centroid (pts));
		}
	}
