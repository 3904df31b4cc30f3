/* Stand-in for the framework's convex region (thunderheadeng.geometry): the intersection of the
 * back half-spaces of its planes (signed distance <= 0). No planes accept everything. */
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class ConvexHull implements ITest<AABox>, Serializable
	{
	private static final long serialVersionUID = 1L;
	private static final double TOL = 1e-9;

	/** A region that holds nothing. */
	public static final ConvexHull ACCEPT_NONE = new ConvexHull (List.of (), true);

	private final List<Plane3d> d_planes;
	private final boolean d_none;

	public ConvexHull (Plane3d[] planes)
		{
		this (List.of (planes), false);
		}

	public ConvexHull (Collection<Plane3d> planes)
		{
		this (planes, false);
		}

	private ConvexHull (Collection<Plane3d> planes, boolean none)
		{
		d_planes = List.copyOf (planes);
		d_none = none;
		}

	public List<Plane3d> getPlanes ()
		{
		return d_planes;
		}

	public boolean acceptsAll ()
		{
		return !d_none && d_planes.isEmpty ();
		}

	public boolean contains (Tuple3d p)
		{
		if (d_none)
			return false;
		for (Plane3d pl : d_planes)
			if (pl.signedDistance (p) > TOL)
				return false;
		return true;
		}

	@Override
	public Containment test (AABox b)
		{
		if (d_none || b == null || !b.isValid ())
			return Containment.OUTSIDE;
		boolean inside = true;
		Point3d[] corners = corners (b);
		for (Plane3d pl : d_planes)
			{
			int out = 0;
			for (Point3d c : corners)
				if (pl.signedDistance (c) > TOL)
					out++;
			if (out == corners.length)
				return Containment.OUTSIDE;
			if (out > 0)
				inside = false;
			}
		return inside ? Containment.INSIDE : Containment.INTERSECTS;
		}

	public boolean containsAtLeastPart (AABox b)
		{
		return test (b).positive;
		}

	private static Point3d[] corners (AABox b)
		{
		Point3d[] r = new Point3d[8];
		for (int i = 0; i < 8; i++)
			r[i] = new Point3d ((i & 1) == 0 ? b.getMinX () : b.getMaxX (), (i & 2) == 0 ? b.getMinY () : b.getMaxY (),
				(i & 4) == 0 ? b.getMinZ () : b.getMaxZ ());
		return r;
		}

	/** Drops repeated planes and, of planes facing the same way, keeps the tightest. */
	public ConvexHull optimize ()
		{
		if (d_none)
			return this;
		List<Plane3d> result = new ArrayList<> ();
		for (Plane3d p : d_planes)
			{
			boolean keep = true;
			for (int i = 0; i < result.size () && keep; i++)
				{
				Plane3d q = result.get (i);
				if (sameDir (p, q))
					{
					if (p.d > q.d)
						result.set (i, p);
					keep = false;
					}
				}
			if (keep)
				result.add (p);
			}
		return new ConvexHull (result);
		}

	private static boolean sameDir (Plane3d p, Plane3d q)
		{
		return Math.abs (p.a - q.a) <= TOL && Math.abs (p.b - q.b) <= TOL && Math.abs (p.c - q.c) <= TOL;
		}

	/**
	 * The union of two regions when it is itself this kind of region: both share a face plane
	 * (facing opposite ways) and every other plane is either common to both or parallel to that
	 * face. Otherwise null.
	 */
	public ConvexHull mergeIfTouching (ConvexHull other)
		{
		if (d_none || other.d_none)
			return d_none ? other : this;
		for (Plane3d pa : d_planes)
			for (Plane3d pb : other.d_planes)
				{
				if (!pa.epsilonEquals (pb.negate (), 1e-6))
					continue;
				List<Plane3d> merged = new ArrayList<> ();
				boolean ok = true;
				for (Plane3d p : concat (d_planes, other.d_planes))
					{
					if (p == pa || p == pb)
						continue;
					boolean parallel = Math.abs (Math.abs (p.a * pa.a + p.b * pa.b + p.c * pa.c) - 1) <= TOL;
					boolean common = has (d_planes, p) && has (other.d_planes, p);
					if (!parallel && !common)
						ok = false;
					if (!has (merged, p))
						merged.add (p);
					}
				if (ok)
					return new ConvexHull (merged);
				}
		return null;
		}

	private static List<Plane3d> concat (List<Plane3d> a, List<Plane3d> b)
		{
		List<Plane3d> r = new ArrayList<> (a);
		r.addAll (b);
		return r;
		}

	private static boolean has (List<Plane3d> list, Plane3d p)
		{
		for (Plane3d q : list)
			if (q.epsilonEquals (p, TOL))
				return true;
		return false;
		}
	}
