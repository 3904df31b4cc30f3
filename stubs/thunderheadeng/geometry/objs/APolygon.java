/* Stand-in base of the framework's polygon faces (thunderheadeng.geometry.objs): planar straight
 * loops, the first outer and counter-clockwise about the normal. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.util.Pair;

public abstract class APolygon extends APrimitive implements IPolygon
	{
	private static final long serialVersionUID = 1L;

	@Override
	public byte getPrimType ()
		{
		return 1;
		}

	@Override
	protected Point3d[] corners ()
		{
		List<Point3d> r = new ArrayList<> ();
		for (Point3d[] loop : getLoops ())
			r.addAll (List.of (loop));
		return r.toArray (new Point3d[0]);
		}

	@Override
	public Plane3d getPlaneIfValid (boolean ccw)
		{
		Point3d[][] loops = getLoops ();
		return loops.length == 0 ? null : Util3D.simplePolygonPlane (List.of (loops[0]), ccw, 1e-12);
		}

	@Override
	public Vector3d getNormalIfValid (boolean ccw)
		{
		Plane3d p = getPlaneIfValid (ccw);
		return p == null ? null : p.getNormal ();
		}

	/** The plane; an invalid (zero) plane when the polygon has no area. */
	@Override
	public Plane3d getPlane (boolean ccw)
		{
		Plane3d p = getPlaneIfValid (ccw);
		return p != null ? p : new Plane3d (0, 0, 0, 0);
		}

	@Override
	public IPolygon toPoly (double edgeError)
		{
		return this;
		}

	@Override
	public void getBoundary (Collection<? super ICurve> boundary)
		{
		for (Point3d[] loop : getLoops ())
			for (int i = 0; i < loop.length; i++)
				boundary.add (new LineSeg (loop[i], loop[(i + 1) % loop.length]));
		}

	private double tolFor (double tol)
		{
		return Math.max (tol, getBoundingBox (new AABox ()).getDiagonal () * 1e-12);
		}

	@Override
	public IPointProjection project (Runnable validate, Point3d p, double tol)
		{
		Plane3d plane = getPlaneIfValid (true);
		if (plane == null)
			return null;
		Point3d q = plane.projectOntoPlane (p);
		return new IPointProjection ()
			{
			@Override
			public Point3d get ()
				{
				return new Point3d (q);
				}

			@Override
			public boolean isWithinBounds (double btol)
				{
				return PolyUtil.classify (getLoops (), plane, q, tolFor (btol)) >= 0;
				}

			@Override
			public Vector3d getNormal (boolean ccw)
				{
				Vector3d n = plane.getNormal ();
				if (!ccw)
					n.negate ();
				return n;
				}
			};
		}

	@Override
	public Pair<Mesh,Boolean> triangulate (double faceError, boolean ccw)
		{
		Plane3d plane = getPlaneIfValid (true);
		List<Point3d> pts = new ArrayList<> ();
		List<Integer> ix = new ArrayList<> ();
		if (plane != null)
			{
			Matrix4d wl = Util.getWorldToLocalXform (plane);
			List<Point2d[]> l2 = new ArrayList<> ();
			for (Point3d[] loop : getLoops ())
				{
				l2.add (PolyUtil.to2D (loop, wl));
				pts.addAll (List.of (loop));
				}
			for (int[] t : PolyUtil.triangulate2D (l2))
				{
				ix.add (t[0]);
				ix.add (ccw ? t[1] : t[2]);
				ix.add (ccw ? t[2] : t[1]);
				}
			}
		int[] ia = ix.stream ().mapToInt (Integer::intValue).toArray ();
		return new Pair<> (new Mesh (pts.toArray (new Point3d[0]), ia, (byte) 2), ccw);
		}

	@Override
	protected void pickPrim (IIsectCollector isects, Object source, int primIx, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
		{
		Plane3d plane = getPlaneIfValid (true);
		if (plane == null)
			return;
		double t = Inter3D.linePlaneIntersectionT (rayBegin, rayDirN, plane, 1e-15);
		if (Double.isNaN (t) || t < 0 || t > maxDist)
			return;
		Point3d q = Util3D.linePoint (rayBegin, rayDirN, t);
		if (PolyUtil.classify (getLoops (), plane, q, tolFor (1e-9)) < 0)
			return;
		isects.addFace (source, q, primIx, () -> this, plane::getNormal);
		}

	@Override
	protected void pickBoxPrim (Object source, int primIx, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking
		{
		for (Point3d p : corners ())
			if (region.contains (p))
				{
				Plane3d plane = getPlane (true);
				Point3d c = getBoundingBox (new AABox ()).getCenter ();
				isects.addFace (source, primIx, () -> new Pair<> (plane.projectOntoPlane (c), plane.getNormal ()));
				return;
				}
		}

	protected static Point3d[] xform (Matrix4d m, Point3d[] pts)
		{
		Point3d[] r = new Point3d[pts.length];
		for (int i = 0; i < pts.length; i++)
			r[i] = Util3D.xform (m, pts[i]);
		return r;
		}
	}
