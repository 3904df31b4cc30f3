/* Stand-in for the framework's 3D plane (thunderheadeng.geometry): a*x + b*y + c*z + d = 0 with a
 * unit normal (a,b,c) when valid. Points with a negative signed distance lie behind the plane. */
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

public class Plane3d implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public final double a, b, c, d;

	public Plane3d (double a, double b, double c, double d)
		{
		double len = Math.sqrt (a * a + b * b + c * c);
		if (len > 0)
			{
			a /= len; b /= len; c /= len; d /= len;
			}
		this.a = a; this.b = b; this.c = c; this.d = d;
		}

	public Plane3d (Tuple3d normal, Tuple3d p)
		{
		this (normal.x, normal.y, normal.z, -(normal.x * p.x + normal.y * p.y + normal.z * p.z));
		}

	/** Plane of a polygon (Newell's method); ccw gives the right-hand normal, otherwise reversed. */
	public Plane3d (boolean ccw, Point3d... pts)
		{
		this (ccw, List.of (pts));
		}

	public Plane3d (boolean ccw, List<? extends Tuple3d> pts)
		{
		this (newell (pts, ccw), centroid (pts));
		}

	static Vector3d newell (List<? extends Tuple3d> pts, boolean ccw)
		{
		Vector3d n = new Vector3d ();
		int size = pts.size ();
		for (int i = 0; i < size; i++)
			{
			Tuple3d p = pts.get (i), q = pts.get ((i + 1) % size);
			n.x += (p.y - q.y) * (p.z + q.z);
			n.y += (p.z - q.z) * (p.x + q.x);
			n.z += (p.x - q.x) * (p.y + q.y);
			}
		if (!ccw)
			n.negate ();
		return n;
		}

	static Point3d centroid (List<? extends Tuple3d> pts)
		{
		Point3d c = new Point3d ();
		for (Tuple3d p : pts)
			c.add (p);
		if (!pts.isEmpty ())
			c.scale (1.0 / pts.size ());
		return c;
		}

	public boolean isValid ()
		{
		double len = a * a + b * b + c * c;
		return len > 0.5 && !Double.isNaN (d) && !Double.isInfinite (d);
		}

	public Vector3d getNormal ()
		{
		return new Vector3d (a, b, c);
		}

	/** The point of the plane nearest the origin. */
	public Point3d getPoint ()
		{
		return new Point3d (-a * d, -b * d, -c * d);
		}

	public double signedDistance (Tuple3d p)
		{
		return a * p.x + b * p.y + c * p.z + d;
		}

	/** Unsigned distance of p from the plane. */
	public double distance (Tuple3d p)
		{
		return Math.abs (signedDistance (p));
		}

	public Point3d projectOntoPlane (Tuple3d p)
		{
		double dist = signedDistance (p);
		return new Point3d (p.x - a * dist, p.y - b * dist, p.z - c * dist);
		}

	public Plane3d negate ()
		{
		return new Plane3d (-a, -b, -c, -d);
		}

	/** The plane carried by the affine transform m. */
	public Plane3d transformBy (Matrix4d m)
		{
		Point3d p = getPoint ();
		m.transform (p);
		Matrix4d inv = new Matrix4d (m);
		inv.invert ();
		inv.transpose ();
		Vector3d n = getNormal ();
		inv.transform (n);
		return new Plane3d (n, p);
		}

	public boolean epsilonEquals (Plane3d o, double tol)
		{
		return Math.abs (a - o.a) <= tol && Math.abs (b - o.b) <= tol && Math.abs (c - o.c) <= tol && Math.abs (d - o.d) <= tol;
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof Plane3d p && a == p.a && b == p.b && c == p.c && d == p.d;
		}

	@Override
	public int hashCode ()
		{
		return java.util.Arrays.hashCode (new double[] { a, b, c, d });
		}

	@Override
	public String toString ()
		{
		return "Plane3d[" + a + ", " + b + ", " + c + ", " + d + "]";
		}
	}
