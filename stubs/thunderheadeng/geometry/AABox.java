/* Stand-in for the framework's axis-aligned bounding box (thunderheadeng.geometry). A new box is
 * empty (invalid) until points are added. As a search test it classifies other boxes against
 * itself. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class AABox implements ITest<AABox>, Serializable
	{
	private static final long serialVersionUID = 1L;

	private double d_minx = Double.POSITIVE_INFINITY, d_miny = Double.POSITIVE_INFINITY, d_minz = Double.POSITIVE_INFINITY;
	private double d_maxx = Double.NEGATIVE_INFINITY, d_maxy = Double.NEGATIVE_INFINITY, d_maxz = Double.NEGATIVE_INFINITY;

	public AABox ()
		{
		}

	public AABox (Tuple3d p)
		{
		add (p);
		}

	public AABox (Tuple3d min, Tuple3d max)
		{
		this (min.x, min.y, min.z, max.x, max.y, max.z);
		}

	public AABox (double minx, double miny, double minz, double maxx, double maxy, double maxz)
		{
		d_minx = minx; d_miny = miny; d_minz = minz;
		d_maxx = maxx; d_maxy = maxy; d_maxz = maxz;
		}

	public AABox (AABox other)
		{
		set (other);
		}

	public AABox set (AABox o)
		{
		d_minx = o.d_minx; d_miny = o.d_miny; d_minz = o.d_minz;
		d_maxx = o.d_maxx; d_maxy = o.d_maxy; d_maxz = o.d_maxz;
		return this;
		}

	/** Empties the box. */
	public AABox clear ()
		{
		return set (new AABox());
		}

	public AABox add (Tuple3d p)
		{
		return add (p.x, p.y, p.z);
		}

	public AABox add (double x, double y, double z)
		{
		d_minx = Math.min (d_minx, x); d_maxx = Math.max (d_maxx, x);
		d_miny = Math.min (d_miny, y); d_maxy = Math.max (d_maxy, y);
		d_minz = Math.min (d_minz, z); d_maxz = Math.max (d_maxz, z);
		return this;
		}

	public AABox add (AABox b)
		{
		if (b == null || !b.isValid ())
			return this;
		add (b.d_minx, b.d_miny, b.d_minz);
		return add (b.d_maxx, b.d_maxy, b.d_maxz);
		}

	/**
	 * Makes the box usable as a region: an empty box becomes a cube of side emptySize about the
	 * origin, and every side shorter than minSize grows about its centre to minSize.
	 */
	public AABox ensureValidSize (double minSize, double emptySize)
		{
		if (!isValid ())
			{
			double h = emptySize * 0.5;
			return set (new AABox (-h, -h, -h, h, h, h));
			}
		Point3d c = getCenter ();
		if (getWidth () < minSize) { d_minx = c.x - minSize * 0.5; d_maxx = c.x + minSize * 0.5; }
		if (getDepth () < minSize) { d_miny = c.y - minSize * 0.5; d_maxy = c.y + minSize * 0.5; }
		if (getHeight () < minSize) { d_minz = c.z - minSize * 0.5; d_maxz = c.z + minSize * 0.5; }
		return this;
		}

	/** A new box scaled by factor about this box's centre. */
	public AABox scale (double factor)
		{
		if (!isValid ())
			return new AABox ();
		Point3d c = getCenter ();
		double hx = getWidth () * 0.5 * factor, hy = getDepth () * 0.5 * factor, hz = getHeight () * 0.5 * factor;
		return new AABox (c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
		}

	public double getMinX () { return d_minx; }
	public double getMinY () { return d_miny; }
	public double getMinZ () { return d_minz; }
	public double getMaxX () { return d_maxx; }
	public double getMaxY () { return d_maxy; }
	public double getMaxZ () { return d_maxz; }
	public Point3d getMin () { return new Point3d (d_minx, d_miny, d_minz); }
	public Point3d getMax () { return new Point3d (d_maxx, d_maxy, d_maxz); }
	public double getWidth () { return d_maxx - d_minx; }
	public double getDepth () { return d_maxy - d_miny; }
	public double getHeight () { return d_maxz - d_minz; }

	public Point3d getCenter ()
		{
		return new Point3d ((d_minx + d_maxx) * 0.5, (d_miny + d_maxy) * 0.5, (d_minz + d_maxz) * 0.5);
		}

	/** A box is valid once it holds at least one point. */
	public boolean isValid ()
		{
		return d_minx <= d_maxx && d_miny <= d_maxy && d_minz <= d_maxz;
		}

	/** True when some side reaches infinity (or the largest double). */
	public boolean isInfinite ()
		{
		for (double v : new double[] { d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz })
			if (Double.isInfinite (v) || Math.abs (v) >= Double.MAX_VALUE)
				return true;
		return false;
		}

	/** Volume, with each side at least minSide long. */
	public double volume (double minSide)
		{
		if (!isValid ())
			return 0;
		return Math.max (getWidth (), minSide) * Math.max (getDepth (), minSide) * Math.max (getHeight (), minSide);
		}

	public double getDiagonal ()
		{
		return isValid () ? getMin ().distance (getMax ()) : 0;
		}

	public boolean contains (Tuple3d p, double tol)
		{
		return p.x >= d_minx - tol && p.x <= d_maxx + tol && p.y >= d_miny - tol && p.y <= d_maxy + tol
			&& p.z >= d_minz - tol && p.z <= d_maxz + tol;
		}

	public boolean intersects (AABox b, double tol)
		{
		return test (b, tol).positive;
		}

	@Override
	public Containment test (AABox b)
		{
		return test (b, 0);
		}

	/** Classifies box b against this box, grown by tol. */
	public Containment test (AABox b, double tol)
		{
		if (b == null || !isValid () || !b.isValid ())
			return Containment.OUTSIDE;
		if (b.d_minx > d_maxx + tol || b.d_maxx < d_minx - tol || b.d_miny > d_maxy + tol || b.d_maxy < d_miny - tol
			|| b.d_minz > d_maxz + tol || b.d_maxz < d_minz - tol)
			return Containment.OUTSIDE;
		if (b.d_minx >= d_minx - tol && b.d_maxx <= d_maxx + tol && b.d_miny >= d_miny - tol && b.d_maxy <= d_maxy + tol
			&& b.d_minz >= d_minz - tol && b.d_maxz <= d_maxz + tol)
			return Containment.INSIDE;
		return Containment.INTERSECTS;
		}

	@Override
	public boolean equals (Object o)
		{
		if (!(o instanceof AABox b))
			return false;
		return d_minx == b.d_minx && d_miny == b.d_miny && d_minz == b.d_minz && d_maxx == b.d_maxx && d_maxy == b.d_maxy
			&& d_maxz == b.d_maxz;
		}

	@Override
	public int hashCode ()
		{
		return java.util.Arrays.hashCode (new double[] { d_minx, d_miny, d_minz, d_maxx, d_maxy, d_maxz });
		}

	@Override
	public String toString ()
		{
		return "AABox[" + getMin () + " - " + getMax () + "]";
		}
	}
