/* Stand-in for the framework's java.awt shape geometry (thunderheadeng.geometry.objs): a 2D shape
 * placed in 3D by a local-to-world matrix. An Area gives filled faces; any other shape gives its
 * outline as line segments. */
package thunderheadeng.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;

public class ShapeGeom extends AGeom
	{
	private static final long serialVersionUID = 1L;

	public final transient Shape shape;
	public final Matrix4d lwXform;

	public ShapeGeom (Shape shape, Matrix4d lwXform)
		{
		this.shape = shape;
		this.lwXform = new Matrix4d (lwXform);
		}

	/** The shape drawn in the frame of a plane (see Util.getLocalToWorldXform). */
	public ShapeGeom (Shape shape, Plane3d plane)
		{
		this (shape, Util.getLocalToWorldXform (plane));
		}

	@Override
	public IGeom transform (TransformInfo ti, int options)
		{
		if (ti.isIdentity ())
			return this;
		Matrix4d m = ti.getMatrix ();
		m.mul (lwXform);
		return new ShapeGeom (shape, m);
		}

	/** The flattened sub-paths in shape coordinates, each with whether it was closed. */
	private List<Point2d[]> subPaths (List<Boolean> closed)
		{
		List<Point2d[]> result = new ArrayList<> ();
		if (shape == null)
			return result;
		java.awt.geom.Rectangle2D b = shape.getBounds2D ();
		double flat = Math.max (Math.max (b.getWidth (), b.getHeight ()) * 1e-3, 1e-9);
		PathIterator it = shape.getPathIterator (null, flat);
		List<Point2d> cur = new ArrayList<> ();
		double[] c = new double[6];
		boolean isClosed = false;
		for (; !it.isDone (); it.next ())
			{
			int type = it.currentSegment (c);
			if (type == PathIterator.SEG_MOVETO)
				{
				flush (cur, isClosed, result, closed);
				isClosed = false;
				cur.add (new Point2d (c[0], c[1]));
				}
			else if (type == PathIterator.SEG_LINETO)
				{
				Point2d p = new Point2d (c[0], c[1]);
				if (cur.isEmpty () || !cur.get (cur.size () - 1).equals (p))
					cur.add (p);
				}
			else if (type == PathIterator.SEG_CLOSE)
				{
				isClosed = true;
				if (cur.size () > 1 && cur.get (0).equals (cur.get (cur.size () - 1)))
					cur.remove (cur.size () - 1);
				flush (cur, isClosed, result, closed);
				isClosed = false;
				}
			}
		flush (cur, isClosed, result, closed);
		return result;
		}

	private static void flush (List<Point2d> cur, boolean isClosed, List<Point2d[]> result, List<Boolean> closed)
		{
		if (cur.size () > 1)
			{
			result.add (cur.toArray (new Point2d[0]));
			closed.add (isClosed);
			}
		cur.clear ();
		}

	private Point3d toWorld (Point2d p)
		{
		Point3d r = new Point3d (p.x, p.y, 0);
		lwXform.transform (r);
		return r;
		}

	private Point3d[] toWorld (Point2d[] loop)
		{
		Point3d[] r = new Point3d[loop.length];
		for (int i = 0; i < r.length; i++)
			r[i] = toWorld (loop[i]);
		return r;
		}

	@Override
	public void getAll (IResult<? super IPrimitive> result)
		{
		List<Boolean> closed = new ArrayList<> ();
		List<Point2d[]> paths = subPaths (closed);
		if (shape instanceof Area)
			{
			// each loop inside an even number of others is an outer boundary; its holes are the
			// loops directly inside it
			int n = paths.size ();
			int[] depth = new int[n];
			for (int i = 0; i < n; i++)
				for (int j = 0; j < n; j++)
					if (i != j && PolyUtil.classify2D (paths.get (i)[0], List.<Point2d[]>of (paths.get (j)), 0) > 0)
						depth[i]++;
			for (int i = 0; i < n; i++)
				{
				if (depth[i] % 2 != 0 || paths.get (i).length < 3)
					continue;
				List<Point3d[]> loops = new ArrayList<> ();
				loops.add (toWorld (ccw (paths.get (i), true)));
				for (int j = 0; j < n; j++)
					if (depth[j] == depth[i] + 1 && PolyUtil.classify2D (paths.get (j)[0], List.<Point2d[]>of (paths.get (i)), 0) > 0)
						loops.add (toWorld (ccw (paths.get (j), false)));
				result.mark (new PolygonGeom (loops.toArray (new Point3d[0][])), Containment.INSIDE);
				}
			}
		else
			for (int k = 0; k < paths.size (); k++)
				{
				Point3d[] pts = toWorld (paths.get (k));
				int segs = closed.get (k) ? pts.length : pts.length - 1;
				for (int i = 0; i < segs; i++)
					result.mark (new LineSeg (pts[i], pts[(i + 1) % pts.length]), Containment.INSIDE);
				}
		}

	private static Point2d[] ccw (Point2d[] loop, boolean wantCcw)
		{
		if ((PolyUtil.signedArea (loop) > 0) == wantCcw)
			return loop;
		Point2d[] r = new Point2d[loop.length];
		for (int i = 0; i < r.length; i++)
			r[i] = loop[r.length - 1 - i];
		return r;
		}
	}
