/* Stand-in for the framework's polygon helpers (thunderheadeng.geometry.objs): loops, ray tests,
 * and 2D point classification and triangulation used by the polygon classes. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;

public final class PolyUtil
	{
	private PolyUtil ()
		{
		}

	public static IPolygon newPoly (Point3d[][] loops)
		{
		return new PolygonGeom (loops);
		}

	/** The loops; closed repeats each first point at the end. */
	public static Point3d[][] getLoops (IPolygon poly, boolean closed)
		{
		Point3d[][] loops = poly.getLoops ();
		Point3d[][] r = new Point3d[loops.length][];
		for (int i = 0; i < loops.length; i++)
			r[i] = getLoop (poly, i, closed);
		return r;
		}

	public static Point3d[] getLoop (IPolygon poly, int ix, boolean closed)
		{
		Point3d[] loop = poly.getLoops ()[ix];
		Point3d[] r = new Point3d[loop.length + (closed && loop.length > 0 ? 1 : 0)];
		for (int i = 0; i < r.length; i++)
			r[i] = new Point3d (loop[i % loop.length]);
		return r;
		}

	/** Where the ray p + t*dir, t in [0,len], meets the polygon (lying in plane), or null. */
	public static Point3d isectPolyRay (IPolygon poly, Plane3d plane, Point3d p, Vector3d dir, double len)
		{
		double t = Inter3D.linePlaneIntersectionT (p, dir, plane, 1e-12);
		if (Double.isNaN (t) || t < -1e-9 || t > len + 1e-9)
			return null;
		Point3d q = Util3D.linePoint (p, dir, t);
		return classify (poly.getLoops (), plane, q, 1e-9) >= 0 ? q : null;
		}

	/** 1 inside, 0 on the boundary (within tol), -1 outside, for q projected onto the plane. */
	public static int classify (Point3d[][] loops, Plane3d plane, Point3d q, double tol)
		{
		javax.vecmath.Matrix4d wl = thunderheadeng.geometry.Util.getWorldToLocalXform (plane);
		List<Point2d[]> l2 = new ArrayList<> ();
		for (Point3d[] loop : loops)
			l2.add (to2D (loop, wl));
		Point3d lq = Util3D.xform (wl, q);
		return classify2D (new Point2d (lq.x, lq.y), l2, tol);
		}

	public static Point2d[] to2D (Point3d[] loop, javax.vecmath.Matrix4d wl)
		{
		Point2d[] r = new Point2d[loop.length];
		for (int i = 0; i < loop.length; i++)
			{
			Point3d p = Util3D.xform (wl, loop[i]);
			r[i] = new Point2d (p.x, p.y);
			}
		return r;
		}

	/** Even-odd classification of q against closed loops: 1 inside, 0 on an edge, -1 outside. */
	public static int classify2D (Point2d q, List<Point2d[]> loops, double tol)
		{
		boolean in = false;
		for (Point2d[] loop : loops)
			for (int i = 0; i < loop.length; i++)
				{
				Point2d a = loop[i], b = loop[(i + 1) % loop.length];
				if (distToSeg (q, a, b) <= tol)
					return 0;
				if ((a.y > q.y) != (b.y > q.y) && q.x < a.x + (q.y - a.y) * (b.x - a.x) / (b.y - a.y))
					in = !in;
				}
		return in ? 1 : -1;
		}

	public static double distToSeg (Point2d q, Point2d a, Point2d b)
		{
		double dx = b.x - a.x, dy = b.y - a.y, len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max (0, Math.min (1, ((q.x - a.x) * dx + (q.y - a.y) * dy) / len2));
		return Math.hypot (q.x - a.x - t * dx, q.y - a.y - t * dy);
		}

	public static double signedArea (Point2d[] loop)
		{
		double a = 0;
		for (int i = 0; i < loop.length; i++)
			{
			Point2d p = loop[i], q = loop[(i + 1) % loop.length];
			a += p.x * q.y - q.x * p.y;
			}
		return a * 0.5;
		}

	/**
	 * A point well inside the even-odd region of the loops (midpoint of the widest interior span
	 * over several scan lines), or null when the region is empty.
	 */
	public static Point2d interiorPoint (List<Point2d[]> loops)
		{
		double ymin = Double.POSITIVE_INFINITY, ymax = Double.NEGATIVE_INFINITY;
		for (Point2d[] loop : loops)
			for (Point2d p : loop)
				{
				ymin = Math.min (ymin, p.y);
				ymax = Math.max (ymax, p.y);
				}
		if (!(ymax > ymin))
			return null;
		Point2d best = null;
		double bestWidth = 0;
		double[] fracs = { 0.5, 0.3183098861837907, 0.6816901138162093, 0.1591549430918953, 0.8408450569081047, 0.0795774715459477,
			0.9204225284540523, 0.41421356237309503, 0.5857864376269049 };
		for (double f : fracs)
			{
			double y = ymin + (ymax - ymin) * f;
			List<Double> xs = new ArrayList<> ();
			for (Point2d[] loop : loops)
				for (int i = 0; i < loop.length; i++)
					{
					Point2d a = loop[i], b = loop[(i + 1) % loop.length];
					if ((a.y > y) != (b.y > y))
						xs.add (a.x + (y - a.y) * (b.x - a.x) / (b.y - a.y));
					}
			xs.sort (null);
			for (int i = 0; i + 1 < xs.size (); i += 2)
				{
				double w = xs.get (i + 1) - xs.get (i);
				if (w > bestWidth)
					{
					bestWidth = w;
					best = new Point2d ((xs.get (i) + xs.get (i + 1)) * 0.5, y);
					}
				}
			if (best != null && bestWidth > (ymax - ymin) * 0.05)
				break;
			}
		return best;
		}

	/**
	 * Triangles (index triples into the loops' points, numbered loop after loop) of the region
	 * bounded by the first loop with the others as holes, counter-clockwise in 2D.
	 */
	public static List<int[]> triangulate2D (List<Point2d[]> loops)
		{
		List<Point2d> pts = new ArrayList<> ();
		List<List<Integer>> idx = new ArrayList<> ();
		for (Point2d[] loop : loops)
			{
			List<Integer> l = new ArrayList<> ();
			for (Point2d p : loop)
				{
				l.add (pts.size ());
				pts.add (p);
				}
			idx.add (l);
			}
		List<int[]> tris = new ArrayList<> ();
		if (idx.isEmpty () || idx.get (0).size () < 3)
			return tris;
		List<Integer> poly = new ArrayList<> (idx.get (0));
		if (area (poly, pts) < 0)
			java.util.Collections.reverse (poly);
		List<List<Integer>> holes = new ArrayList<> ();
		for (int i = 1; i < idx.size (); i++)
			if (idx.get (i).size () >= 3)
				{
				List<Integer> h = new ArrayList<> (idx.get (i));
				if (area (h, pts) > 0)
					java.util.Collections.reverse (h);
				holes.add (h);
				}
		holes.sort (Comparator.comparingDouble (h -> -h.stream ().mapToDouble (i -> pts.get (i).x).max ().orElse (0)));
		for (int hi = 0; hi < holes.size (); hi++)
			poly = bridge (poly, holes.get (hi), holes.subList (hi + 1, holes.size ()), pts);
		earClip (poly, pts, tris);
		return tris;
		}

	private static double area (List<Integer> l, List<Point2d> pts)
		{
		Point2d[] a = new Point2d[l.size ()];
		for (int i = 0; i < a.length; i++)
			a[i] = pts.get (l.get (i));
		return signedArea (a);
		}

	/** Joins a hole to the polygon through the nearest polygon vertex it can see. */
	private static List<Integer> bridge (List<Integer> poly, List<Integer> hole, List<List<Integer>> others, List<Point2d> pts)
		{
		int mi = 0;
		for (int i = 1; i < hole.size (); i++)
			if (pts.get (hole.get (i)).x > pts.get (hole.get (mi)).x)
				mi = i;
		Point2d m = pts.get (hole.get (mi));
		Integer[] order = new Integer[poly.size ()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		Arrays.sort (order, Comparator.comparingDouble (i -> pts.get (poly.get (i)).distanceSquared (m)));
		int pi = order[0];
		for (int cand : order)
			{
			Point2d p = pts.get (poly.get (cand));
			if (!crosses (m, p, poly, pts) && !crosses (m, p, hole, pts) && others.stream ().noneMatch (o -> crosses (m, p, o, pts)))
				{
				pi = cand;
				break;
				}
			}
		List<Integer> r = new ArrayList<> (poly.subList (0, pi + 1));
		for (int i = 0; i <= hole.size (); i++)
			r.add (hole.get ((mi + i) % hole.size ()));
		r.add (poly.get (pi));
		r.addAll (poly.subList (pi + 1, poly.size ()));
		return r;
		}

	private static boolean crosses (Point2d a, Point2d b, List<Integer> loop, List<Point2d> pts)
		{
		for (int i = 0; i < loop.size (); i++)
			{
			Point2d c = pts.get (loop.get (i)), d = pts.get (loop.get ((i + 1) % loop.size ()));
			if (c.equals (a) || c.equals (b) || d.equals (a) || d.equals (b))
				continue;
			double d1 = cross (c, d, a), d2 = cross (c, d, b), d3 = cross (a, b, c), d4 = cross (a, b, d);
			if ((d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0))
				return true;
			}
		return false;
		}

	private static double cross (Point2d o, Point2d a, Point2d b)
		{
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
		}

	private static void earClip (List<Integer> poly, List<Point2d> pts, List<int[]> tris)
		{
		List<Integer> v = new ArrayList<> (poly);
		int guard = 0;
		while (v.size () > 3 && guard++ < 100000)
			{
			boolean found = false;
			int n = v.size ();
			for (int i = 0; i < n && !found; i++)
				{
				int ia = v.get ((i + n - 1) % n), ib = v.get (i), ic = v.get ((i + 1) % n);
				Point2d a = pts.get (ia), b = pts.get (ib), c = pts.get (ic);
				double cr = cross (a, b, c);
				if (Math.abs (cr) <= 1e-18 * (1 + a.distanceSquared (c)))
					{
					v.remove (i);
					found = true;
					break;
					}
				if (cr < 0)
					continue;
				boolean ear = true;
				for (int j : v)
					{
					Point2d p = pts.get (j);
					if (p.equals (a) || p.equals (b) || p.equals (c))
						continue;
					if (cross (a, b, p) >= 0 && cross (b, c, p) >= 0 && cross (c, a, p) >= 0)
						{
						ear = false;
						break;
						}
					}
				if (ear)
					{
					tris.add (new int[] { ia, ib, ic });
					v.remove (i);
					found = true;
					}
				}
			if (!found)
				{
				for (int i = 1; i + 1 < v.size (); i++)
					tris.add (new int[] { v.get (0), v.get (i), v.get (i + 1) });
				return;
				}
			}
		if (v.size () == 3 && cross (pts.get (v.get (0)), pts.get (v.get (1)), pts.get (v.get (2))) > 0)
			tris.add (new int[] { v.get (0), v.get (1), v.get (2) });
		}
	}
