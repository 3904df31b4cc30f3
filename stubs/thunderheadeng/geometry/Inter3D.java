/* Stand-in for the framework's 3D intersection routines (thunderheadeng.geometry). */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;

public final class Inter3D
	{
	private Inter3D ()
		{
		}

	/** Parameter t of p + t*dir on the plane, or NaN when the line runs parallel to it (within tol). */
	public static double linePlaneIntersectionT (Tuple3d p, Vector3d dir, Plane3d plane, double tol)
		{
		double denom = plane.a * dir.x + plane.b * dir.y + plane.c * dir.z;
		if (Math.abs (denom) <= tol || denom == 0)
			return Double.NaN;
		return -plane.signedDistance (p) / denom;
		}

	public static Point3d linePlaneIntersection (Tuple3d p, Vector3d dir, Plane3d plane, double tol)
		{
		double t = linePlaneIntersectionT (p, dir, plane, tol);
		return Double.isNaN (t) ? null : Util3D.linePoint (p, dir, t);
		}

	/** As linePlaneIntersection, but only forward along dir (t >= 0). */
	public static Point3d rayPlaneIntersection (Tuple3d p, Vector3d dir, Plane3d plane, double tol)
		{
		double t = linePlaneIntersectionT (p, dir, plane, tol);
		return Double.isNaN (t) || t < 0 ? null : Util3D.linePoint (p, dir, t);
		}

	/** Parameter in [0,1] of the point of segment ab nearest p. */
	public static double nearestTOnLineSeg (Tuple3d a, Tuple3d b, Tuple3d p)
		{
		Vector3d ab = Util3D.vector (a, b);
		double len2 = ab.lengthSquared ();
		if (len2 == 0)
			return 0;
		double t = Util3D.vector (a, p).dot (ab) / len2;
		return Util.clampT (t, 0, 1);
		}

	public static double distSqToNearestPtOnLineSeg (Tuple3d a, Tuple3d b, Tuple3d p)
		{
		return Util3D.interp (a, b, nearestTOnLineSeg (a, b, p)).distanceSquared (new Point3d (p));
		}

	/**
	 * Nearest points of segments p1-p2 (direction d1 = p2-p1) and q1-q2 (d2 = q2-q1), written to
	 * out1 and out2. False when a segment has no length.
	 */
	public static boolean getNearestPointsLinesegLineseg (Point3d p1, Point3d p2, Vector3d d1, Point3d q1, Point3d q2, Vector3d d2,
		Point3d out1, Point3d out2)
		{
		double a = d1.dot (d1), e = d2.dot (d2);
		if (a == 0 || e == 0)
			return false;
		Vector3d r = Util3D.vector (q1, p1);
		double f = d2.dot (r), c = d1.dot (r), b = d1.dot (d2);
		double denom = a * e - b * b;
		double s = denom > 1e-15 * a * e ? Util.clampT ((b * f - c * e) / denom, 0, 1) : 0;
		double t = (b * s + f) / e;
		if (t < 0)
			{
			t = 0;
			s = Util.clampT (-c / a, 0, 1);
			}
		else if (t > 1)
			{
			t = 1;
			s = Util.clampT ((b - c) / a, 0, 1);
			}
		out1.set (Util3D.linePoint (p1, d1, s));
		out2.set (Util3D.linePoint (q1, d2, t));
		return true;
		}

	/** Sphere (centre c, radius r) against the box min-max. */
	public static Containment testSphereAABB (Tuple3d c, double r, Tuple3d min, Tuple3d max)
		{
		if (min.x > max.x || min.y > max.y || min.z > max.z)
			return Containment.OUTSIDE;
		double dx = Math.max (Math.max (min.x - c.x, 0), c.x - max.x);
		double dy = Math.max (Math.max (min.y - c.y, 0), c.y - max.y);
		double dz = Math.max (Math.max (min.z - c.z, 0), c.z - max.z);
		if (dx * dx + dy * dy + dz * dz > r * r)
			return Containment.OUTSIDE;
		double fx = Math.max (c.x - min.x, max.x - c.x), fy = Math.max (c.y - min.y, max.y - c.y), fz = Math.max (c.z - min.z, max.z - c.z);
		return fx * fx + fy * fy + fz * fz <= r * r ? Containment.INSIDE : Containment.INTERSECTS;
		}

	/**
	 * Entry and exit parameters [t0,t1] of the ray p + t*dir, t in [0,maxT], through the box grown
	 * by tol; null when it misses.
	 */
	public static double[] rayAABox (Tuple3d p, Vector3d dir, double maxT, AABox box, double tol)
		{
		if (!box.isValid ())
			return null;
		double t0 = 0, t1 = maxT;
		double[] o = { p.x, p.y, p.z }, d = { dir.x, dir.y, dir.z };
		double[] lo = { box.getMinX () - tol, box.getMinY () - tol, box.getMinZ () - tol };
		double[] hi = { box.getMaxX () + tol, box.getMaxY () + tol, box.getMaxZ () + tol };
		for (int i = 0; i < 3; i++)
			{
			if (d[i] == 0)
				{
				if (o[i] < lo[i] || o[i] > hi[i])
					return null;
				continue;
				}
			double ta = (lo[i] - o[i]) / d[i], tb = (hi[i] - o[i]) / d[i];
			t0 = Math.max (t0, Math.min (ta, tb));
			t1 = Math.min (t1, Math.max (ta, tb));
			if (t0 > t1)
				return null;
			}
		return new double[] { t0, t1 };
		}
	}
