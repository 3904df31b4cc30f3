/* Stand-in for the framework's geometry helpers (thunderheadeng.geometry.objs): exploding,
 * grouping, outlines, triangles and clipping caps. */
package thunderheadeng.geometry.objs;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Pair;

public final class GeomUtil
	{
	private GeomUtil ()
		{
		}

	/** The primitives of the given type, in order. */
	public static <T> List<T> explode (IGeom geom, Class<T> type)
		{
		List<T> r = new ArrayList<> ();
		geom.getAll ((p, c) -> {
			if (type.isInstance (p))
				r.add (type.cast (p));
		});
		return r;
		}

	public static GeomGroup group (IGeom... geoms)
		{
		return new GeomGroup (Arrays.asList (geoms));
		}

	public static GeomGroup group (Collection<? extends IGeom> geoms)
		{
		return new GeomGroup (geoms);
		}

	/** The curves as straight segments (within error). */
	public static List<LineSeg> getLineSegs (double error, Collection<? extends ICurve> curves)
		{
		List<LineSeg> r = new ArrayList<> ();
		for (ICurve c : curves)
			{
			if (c instanceof LineSeg ls)
				{
				r.add (ls);
				continue;
				}
			Mesh m = c.getSegments (error);
			for (int i = 0; i + 1 < m.indices.length; i += 2)
				r.add (new LineSeg (m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]]));
			}
		return r;
		}

	/** Boundary curves of each planar face, paired with the face's primitive index. */
	public static List<Pair<ICurve,Integer>> getFaceOutlines (IGeom geom)
		{
		List<Pair<ICurve,Integer>> r = new ArrayList<> ();
		int[] ix = { 0 };
		geom.getAll ((p, c) -> {
			if (p instanceof IPlanarFace f)
				{
				List<ICurve> curves = new ArrayList<> ();
				f.getBoundary (curves);
				for (ICurve curve : curves)
					r.add (new Pair<> (curve, ix[0]));
				}
			ix[0]++;
		});
		return r;
		}

	public static List<Triangle> convertToTriangles (double error, IFace face)
		{
		return getTriangles (error, new IFace[] { face });
		}

	public static List<Triangle> getTriangles (double error, IFace[] faces)
		{
		List<Triangle> r = new ArrayList<> ();
		for (IFace f : faces)
			{
			if (f instanceof Triangle t)
				{
				r.add (t);
				continue;
				}
			Mesh m = f.triangulate (error, true).v1;
			for (int i = 0; i + 2 < m.indices.length; i += 3)
				r.add (new Triangle (m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]], m.vertices[m.indices[i + 2]]));
			}
		return r;
		}

	/**
	 * Caps where the faces of geom are cut by the planes of each region: for every plane, the cut
	 * outline of the faces, kept within the region, filled, with the region's props for that plane.
	 */
	public static DisplayGeom generateClipCaps (IDisplayProps props, DisplayGeom geom, List<ConvexHull> regions, List<IPropsSrc> capProps,
		boolean autoOpacity, IElemSource<Point2d> uvs)
		{
		IGeom world = geom.node.flatten ().getLocalGeom ();
		List<Triangle> tris = new ArrayList<> ();
		for (IFace f : explode (world, IFace.class))
			tris.addAll (convertToTriangles (0, f));
		AABox bounds = world.getBoundingBox (new AABox ());
		List<IGeomNode> nodes = new ArrayList<> ();
		PropsBuilder pb = new PropsBuilder ();
		if (!tris.isEmpty ())
			for (int r = 0; r < regions.size (); r++)
				{
				List<Plane3d> planes = regions.get (r).getPlanes ();
				for (int k = 0; k < planes.size (); k++)
					{
					ShapeGeom cap = capFor (tris, planes, k, bounds);
					if (cap == null || cap.getNumPrims (1) == 0)
						continue;
					nodes.add (GeomNodeUtil.newNode (cap));
					pb.add (capProps.get (r).get (k), cap.getNumPrims (1));
					}
				}
		if (nodes.isEmpty ())
			return DisplayGeom.EMPTY;
		return new DisplayGeom (GeomNodeUtil.newNode (nodes), pb.finalizeProps ());
		}

	private static ShapeGeom capFor (List<Triangle> tris, List<Plane3d> planes, int k, AABox bounds)
		{
		Plane3d plane = planes.get (k);
		Matrix4d lw = Util.getLocalToWorldXform (plane), wl = new Matrix4d (lw);
		wl.invert ();
		List<Point2d[]> segs = new ArrayList<> ();
		for (Triangle t : tris)
			{
			Point3d[] p = { t.p1, t.p2, t.p3 };
			List<Point2d> cut = new ArrayList<> ();
			for (int i = 0; i < 3; i++)
				{
				double da = plane.signedDistance (p[i]), db = plane.signedDistance (p[(i + 1) % 3]);
				if ((da < 0) != (db < 0))
					{
					Point3d q = Util3D.xform (wl, Util3D.interp (p[i], p[(i + 1) % 3], da / (da - db)));
					cut.add (new Point2d (q.x, q.y));
					}
				}
			if (cut.size () == 2)
				segs.add (new Point2d[] { cut.get (0), cut.get (1) });
			}
		if (segs.isEmpty ())
			return null;
		Path2D.Double path = new Path2D.Double (Path2D.WIND_EVEN_ODD);
		for (List<Point2d> chain : chain (segs))
			{
			path.moveTo (chain.get (0).x, chain.get (0).y);
			for (Point2d q : chain.subList (1, chain.size ()))
				path.lineTo (q.x, q.y);
			path.closePath ();
			}
		Area area = new Area (path);
		// keep only the part inside the region's other planes
		double big = Math.max (bounds.getDiagonal (), 1) * 4;
		Point3d c = Util3D.xform (wl, bounds.getCenter ());
		Path2D.Double clip = new Path2D.Double ();
		clip.moveTo (c.x - big, c.y - big);
		clip.lineTo (c.x + big, c.y - big);
		clip.lineTo (c.x + big, c.y + big);
		clip.lineTo (c.x - big, c.y + big);
		clip.closePath ();
		Area region = new Area (clip);
		for (int j = 0; j < planes.size (); j++)
			{
			if (j == k)
				continue;
			Area half = halfPlane (planes.get (j), lw, c, big);
			if (half != null)
				region.intersect (half);
			}
		area.intersect (region);
		return new ShapeGeom (area, lw);
		}

	/** The part of the plane frame (z=0) behind another plane, as a large polygon; null if all of it. */
	private static Area halfPlane (Plane3d other, Matrix4d lw, Point3d c, double big)
		{
		// signed distance along the frame: d(x,y) = gx*x + gy*y + g0
		Point3d o = Util3D.xform (lw, new Point3d (0, 0, 0)), ex = Util3D.xform (lw, new Point3d (1, 0, 0)), ey = Util3D.xform (lw, new Point3d (0, 1, 0));
		double g0 = other.signedDistance (o), gx = other.signedDistance (ex) - g0, gy = other.signedDistance (ey) - g0;
		double len = Math.hypot (gx, gy);
		if (len < 1e-12)
			return g0 <= 0 ? null : new Area ();
		double nx = gx / len, ny = gy / len, off = g0 / len;
		// the line nx*x + ny*y + off = 0; keep the side where it is negative
		double px = -nx * off, py = -ny * off, dx = -ny, dy = nx, far = big + Math.hypot (c.x, c.y) + Math.abs (off);
		Path2D.Double p = new Path2D.Double ();
		p.moveTo (px + dx * far, py + dy * far);
		p.lineTo (px - dx * far, py - dy * far);
		p.lineTo (px - dx * far - nx * far, py - dy * far - ny * far);
		p.lineTo (px + dx * far - nx * far, py + dy * far - ny * far);
		p.closePath ();
		return new Area (p);
		}

	/** Joins segments that share end points into chains. */
	private static List<List<Point2d>> chain (List<Point2d[]> segs)
		{
		Map<String,List<Point2d[]>> byEnd = new HashMap<> ();
		for (Point2d[] s : segs)
			for (Point2d p : s)
				byEnd.computeIfAbsent (key (p), x -> new ArrayList<> ()).add (s);
		List<List<Point2d>> chains = new ArrayList<> ();
		java.util.Set<Point2d[]> used = java.util.Collections.newSetFromMap (new java.util.IdentityHashMap<> ());
		for (Point2d[] s : segs)
			{
			if (!used.add (s))
				continue;
			List<Point2d> chain = new ArrayList<> (List.of (s[0], s[1]));
			Point2d end = s[1];
			while (true)
				{
				Point2d[] next = null;
				for (Point2d[] cand : byEnd.getOrDefault (key (end), List.of ()))
					if (!used.contains (cand))
						{
						next = cand;
						break;
						}
				if (next == null)
					break;
				used.add (next);
				end = key (next[0]).equals (key (end)) ? next[1] : next[0];
				chain.add (end);
				}
			chains.add (chain);
			}
		return chains;
		}

	private static String key (Point2d p)
		{
		return Math.round (p.x * 1e7) + "," + Math.round (p.y * 1e7);
		}
	}
