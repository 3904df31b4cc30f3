/* Stand-in for the framework's non-manifold topology model (thunderheadeng.geometry.nmt): planar
 * faces, edges and vertices, each tagged with group ids. Everything added is merged with what is
 * there: coplanar faces are cut where they overlap (each piece carries the groups of all faces
 * covering it), faces are cut along edges lying in them and along the lines where other faces
 * cross them (those edges carry the groups of both faces), and coincident edges and vertices
 * become one. Lengths are model units; points closer than TOL are the same point. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.transform.ITransform;

public class Model implements Serializable, Cloneable
	{
	private static final long serialVersionUID = 1L;
	public static final double TOL = 1e-6;

	private List<Face> d_faces = new ArrayList<> ();
	private List<Edge> d_edges = new ArrayList<> ();
	private List<Vertex> d_verts = new ArrayList<> ();

	/** Result of merge. */
	public static final class MergeResult
		{
		public final boolean merged;

		MergeResult (boolean merged)
			{
			this.merged = merged;
			}
		}

	/** Where a point lies against a face. */
	public static final class PointClassify
		{
		public final boolean inside, boundary, outside;

		PointClassify (int c)
			{
			inside = c > 0;
			boundary = c == 0;
			outside = c < 0;
			}
		}

	/** Where a point lies against a closed set of faces. */
	public static final class VolumeClassify
		{
		public final boolean inside, boundary;

		VolumeClassify (boolean inside, boolean boundary)
			{
			this.inside = inside;
			this.boundary = boundary;
			}
		}

	/** The faces, edges and vertices of one group id. */
	public static final class Group
		{
		public final List<Face> faces = new ArrayList<> ();
		public final List<Edge> edges = new ArrayList<> ();
		public final List<Vertex> verts = new ArrayList<> ();
		}

	public Model ()
		{
		}

	/** Adjacency (vertex edges, edge faces) is not written; it is rebuilt here. */
	private void readObject (java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
		{
		in.defaultReadObject ();
		for (Edge e : d_edges)
			{
			if (!e.v1.edges.contains (e))
				e.v1.edges.add (e);
			if (!e.v2.edges.contains (e))
				e.v2.edges.add (e);
			}
		for (Face f : d_faces)
			for (EdgeUse eu : f.uses ())
				if (!eu.edge.faces.contains (f))
					eu.edge.faces.add (f);
		}

	/* ---------------------------------------------------------------- queries */

	public Collection<Face> getFaces ()
		{
		return Collections.unmodifiableList (d_faces);
		}

	public Collection<Face> getFaces (int groupId)
		{
		return getFaces (f -> f.partOfGroup (groupId));
		}

	public Collection<Face> getFaces (Predicate<? super Face> filter)
		{
		return d_faces.stream ().filter (filter).toList ();
		}

	public Collection<Edge> getEdges ()
		{
		return Collections.unmodifiableList (d_edges);
		}

	public Collection<Edge> getEdges (Predicate<? super Edge> filter)
		{
		return d_edges.stream ().filter (filter).toList ();
		}

	public Collection<Vertex> getVerts ()
		{
		return Collections.unmodifiableList (d_verts);
		}

	public Group getGroup (int id, boolean faces, boolean edges, boolean verts)
		{
		Group g = new Group ();
		if (faces)
			g.faces.addAll (getFaces (id));
		if (edges)
			g.edges.addAll (getEdges (e -> e.partOfGroup (id)));
		if (verts)
			d_verts.stream ().filter (v -> v.partOfGroup (id)).forEach (g.verts::add);
		return g;
		}

	public AABox getBoundingBox ()
		{
		AABox b = new AABox ();
		for (Vertex v : d_verts)
			b.add (v.loc);
		return b;
		}

	/* ---------------------------------------------------------------- plain edits */

	/** Gives every face, edge and vertex the ids present (a shared array). */
	public void setUniformIds (Optional<int[]> faceIds, Optional<int[]> edgeIds, Optional<int[]> vertIds)
		{
		faceIds.ifPresent (ids -> d_faces.forEach (f -> f.groups = ids));
		edgeIds.ifPresent (ids -> d_edges.forEach (e -> e.groups = ids));
		vertIds.ifPresent (ids -> d_verts.forEach (v -> v.groups = ids));
		}

	/** Moves the model by matrix (the transform xform). A mirror turns the faces over. */
	public void transform (ITransform xform, Matrix4d matrix)
		{
		for (Vertex v : d_verts)
			v.loc = Util3D.xform (matrix, v.loc);
		boolean mirror = matrix.determinant () < 0;
		for (Face f : d_faces)
			{
			f.plane = f.plane.transformBy (matrix);
			if (mirror)
				f.plane = f.plane.negate ();
			}
		}

	public void deleteFace (Face face, boolean deleteEdges, boolean deleteVerts)
		{
		if (!d_faces.remove (face))
			return;
		List<Edge> freed = new ArrayList<> ();
		for (EdgeUse eu : face.uses ())
			if (eu.edge.faces.remove (face) && eu.edge.faces.isEmpty ())
				freed.add (eu.edge);
		if (deleteEdges)
			for (Edge e : freed)
				dropEdge (e, deleteVerts);
		}

	/** Removes the edge, its uses in faces, and with deleteVerts vertices left without edges. */
	public void deleteEdge (Edge edge, boolean deleteVerts)
		{
		for (Face f : new ArrayList<> (edge.faces))
			dropUses (f, edge);
		dropEdge (edge, deleteVerts);
		}

	/** Takes an edge out of the faces that use it (e.g. an internal edge) and out of the model. */
	public void removeEdgeFromFace (Edge edge)
		{
		deleteEdge (edge, true);
		}

	/**
	 * Removes a vertex: one without edges simply goes; one joining exactly two edges is replaced,
	 * with those edges, by a single edge from end to end (groups and faces of both). Otherwise
	 * nothing changes and false is returned.
	 */
	public boolean removeVertex (Vertex v)
		{
		if (v.edges.isEmpty ())
			return d_verts.remove (v);
		if (v.edges.size () != 2)
			return false;
		Edge e1 = v.edges.get (0), e2 = v.edges.get (1);
		Vertex a = e1.v1 == v ? e1.v2 : e1.v1, b = e2.v1 == v ? e2.v2 : e2.v1;
		if (e1 == e2 || a == b || a == v || b == v)
			return false;
		Edge e = new Edge (a, b, NmtUtil.union (e1.groups, e2.groups));
		List<Face> faces = new ArrayList<> (e1.faces);
		e2.faces.stream ().filter (f -> !faces.contains (f)).forEach (faces::add);
		for (Face f : faces)
			{
			for (FaceLoop l : f.edgeLoops)
				{
				List<EdgeUse> uses = new ArrayList<> ();
				for (EdgeUse u : l.edges)
					if (u.edge != e1 && u.edge != e2)
						uses.add (u);
					else if (u.v2 () == v)
						uses.add (new EdgeUse (e, u.v1 () == a));
				l.edges.clear ();
				l.edges.addAll (uses);
				}
			e.faces.add (f);
			}
		for (Edge old : new Edge[] { e1, e2 })
			{
			d_edges.remove (old);
			old.v1.edges.remove (old);
			old.v2.edges.remove (old);
			old.faces.clear ();
			}
		d_edges.add (e);
		a.edges.add (e);
		b.edges.add (e);
		d_verts.remove (v);
		return true;
		}

	private static void dropUses (Face f, Edge edge)
		{
		for (FaceLoop l : f.edgeLoops)
			l.edges.removeIf (eu -> eu.edge == edge);
		f.edgeLoops.removeIf (l -> l.edges.isEmpty () && l.vert == null);
		}

	private void dropEdge (Edge e, boolean deleteVerts)
		{
		d_edges.remove (e);
		e.faces.clear ();
		for (Vertex v : new Vertex[] { e.v1, e.v2 })
			{
			v.edges.remove (e);
			if (deleteVerts && v.edges.isEmpty ())
				d_verts.remove (v);
			}
		}

	@Override
	public Model clone ()
		{
		return clone (v -> true, e -> true, f -> true);
		}

	/** A copy of the chosen parts (with whatever they need: a face keeps its edges and vertices). */
	public Model clone (Predicate<? super Vertex> vertFilter, Predicate<? super Edge> edgeFilter, Predicate<? super Face> faceFilter)
		{
		Model m = new Model ();
		Map<Vertex,Vertex> vm = new IdentityHashMap<> ();
		Map<Edge,Edge> em = new IdentityHashMap<> ();
		List<Face> faces = d_faces.stream ().filter (faceFilter).toList ();
		List<Edge> edges = new ArrayList<> (d_edges.stream ().filter (edgeFilter).toList ());
		for (Face f : faces)
			for (EdgeUse eu : f.uses ())
				if (!edges.contains (eu.edge))
					edges.add (eu.edge);
		for (Vertex v : d_verts)
			if (vertFilter.test (v))
				m.copyVert (v, vm);
		for (Edge e : edges)
			{
			Edge c = new Edge (m.copyVert (e.v1, vm), m.copyVert (e.v2, vm), e.groups);
			c.v1.edges.add (c);
			c.v2.edges.add (c);
			em.put (e, c);
			m.d_edges.add (c);
			}
		for (Face f : faces)
			{
			Face c = new Face (f.plane, f.groups);
			for (FaceLoop l : f.edgeLoops)
				{
				FaceLoop cl = new FaceLoop ();
				cl.vert = l.vert == null ? null : m.copyVert (l.vert, vm);
				for (EdgeUse eu : l.edges)
					{
					Edge ce = em.get (eu.edge);
					cl.edges.add (new EdgeUse (ce, eu.orient));
					if (!ce.faces.contains (c))
						ce.faces.add (c);
					}
				c.edgeLoops.add (cl);
				}
			m.d_faces.add (c);
			}
		return m;
		}

	private Vertex copyVert (Vertex v, Map<Vertex,Vertex> vm)
		{
		return vm.computeIfAbsent (v, x -> {
			Vertex c = new Vertex (new Point3d (x.loc), x.groups);
			d_verts.add (c);
			return c;
		});
		}

	/* ---------------------------------------------------------------- merging additions */

	public boolean addPolygonFace (int groupId, Plane3d plane, Point3d[] loop)
		{
		List<IParametric3D> curves = new ArrayList<> ();
		for (int i = 0; i < loop.length; i++)
			if (!loop[i].equals (loop[(i + 1) % loop.length]))
				curves.add (new LineSeg3D (loop[i], loop[(i + 1) % loop.length]));
		return addFace (groupId, plane, curves);
		}

	/** Adds the region enclosed (even-odd) by the boundary curves, lying in plane. */
	public boolean addFace (int groupId, Plane3d plane, Collection<? extends IParametric3D> boundary)
		{
		if (plane == null || !plane.isValid () || boundary.isEmpty ())
			return false;
		int[] ids = { groupId };
		Build b = newBuild ();
		SrcFace sf = new SrcFace (plane, ids, true);
		for (IParametric3D c : boundary)
			for (Point3d[] s : segments (c))
				{
				sf.region.add (s);
				b.addSeg (s[0], s[1], ids, ids);
				}
		b.faces.add (sf);
		rebuild (b);
		return sf.covered;
		}

	public boolean addFace (Plane3d plane, Collection<? extends IParametric3D> boundary, int groupId)
		{
		return addFace (groupId, plane, boundary);
		}

	/** Adds a face of another model, keeping its groups. */
	public boolean addFace (Face face)
		{
		return addFace (face, face.groups);
		}

	public boolean addFace (Face face, int groupId)
		{
		return addFace (face, new int[] { groupId });
		}

	public boolean addFace (Face face, int[] groups)
		{
		Build b = newBuild ();
		SrcFace sf = b.addForeignFace (face, groups, true);
		rebuild (b);
		return sf.covered;
		}

	public void addEdge (int groupId, IParametric3D curve)
		{
		addEdges (groupId, List.of (curve));
		}

	public void addEdges (int groupId, Collection<? extends IParametric3D> curves)
		{
		int[] ids = { groupId };
		Build b = newBuild ();
		for (IParametric3D c : curves)
			for (Point3d[] s : segments (c))
				b.addSeg (s[0], s[1], ids, ids);
		rebuild (b);
		}

	/** Merges a copy of everything in other into this model. */
	public MergeResult merge (Model other)
		{
		Build b = newBuild ();
		for (Face f : other.d_faces)
			b.addForeignFace (f, f.groups, true);
		for (Edge e : other.d_edges)
			b.addSeg (e.v1.loc, e.v2.loc, e.groups, null);
		for (Vertex v : other.d_verts)
			b.reg.add (v.loc, v.groups);
		rebuild (b);
		return new MergeResult (!other.d_faces.isEmpty () || !other.d_edges.isEmpty ());
		}

	private static List<Point3d[]> segments (IParametric3D c)
		{
		int n = c.isLinear () ? 1 : 16;
		List<Point3d[]> r = new ArrayList<> ();
		for (int i = 0; i < n; i++)
			r.add (new Point3d[] { c.get ((double) i / n), c.get ((double) (i + 1) / n) });
		return r;
		}

	/* ---------------------------------------------------------------- point tests */

	public PointClassify testPointOnFace (Face face, Point3d p)
		{
		if (Math.abs (face.plane.signedDistance (p)) > TOL)
			return new PointClassify (-1);
		return new PointClassify (PolyUtil.classify (face.loopPoints (), face.plane, p, TOL));
		}

	/** A face holding p (preferring one with p inside over one with p on its edge), or null. */
	public Face findFace (Point3d p)
		{
		Face onEdge = null;
		for (Face f : d_faces)
			{
			PointClassify c = testPointOnFace (f, p);
			if (c.inside)
				return f;
			if (c.boundary && onEdge == null)
				onEdge = f;
			}
		return onEdge;
		}

	public void findFaces (Point3d p, Predicate<? super PointClassify> accept, BiConsumer<? super Face,? super PointClassify> result)
		{
		for (Face f : new ArrayList<> (d_faces))
			{
			PointClassify c = testPointOnFace (f, p);
			if (accept.test (c))
				result.accept (f, c);
			}
		}

	/** A point strictly inside the face, or null when it has no area. */
	public Point3d findPointInFace (Face face)
		{
		if (face.plane == null || !face.plane.isValid ())
			return null;
		Matrix4d wl = Util.getWorldToLocalXform (face.plane);
		List<Point2d[]> loops = new ArrayList<> ();
		for (Point3d[] loop : face.loopPoints ())
			loops.add (PolyUtil.to2D (loop, wl));
		Point2d q = PolyUtil.interiorPoint (loops);
		if (q == null)
			return null;
		return Util3D.xform (Util.getLocalToWorldXform (face.plane), new Point3d (q.x, q.y, 0));
		}

	/**
	 * Whether p lies inside the volume closed by the accepted faces, by counting crossings of rays
	 * in up to maxTries directions (a ray grazing an edge is retried in another direction).
	 */
	public VolumeClassify classifyPointInVolume (Predicate<? super Face> volumeFaces, Point3d p, int maxTries)
		{
		List<Face> faces = d_faces.stream ().filter (volumeFaces).toList ();
		for (Face f : faces)
			if (!testPointOnFace (f, p).outside)
				return new VolumeClassify (false, true);
		Random rand = new Random (0x5eed);
		for (int attempt = 0; attempt < Math.max (1, maxTries); attempt++)
			{
			Vector3d dir = new Vector3d (rand.nextGaussian (), rand.nextGaussian (), rand.nextGaussian ());
			if (Util3D.safeNormalize (dir, 1e-9) == 0)
				continue;
			int crossings = 0;
			boolean valid = true;
			for (Face f : faces)
				{
				double denom = f.plane.getNormal ().dot (dir);
				double dist = f.plane.signedDistance (p);
				if (Math.abs (denom) < 1e-9)
					continue;
				double t = -dist / denom;
				if (t <= TOL)
					continue;
				PointClassify c = testPointOnFace (f, Util3D.linePoint (p, dir, t));
				if (c.boundary)
					{
					valid = false;
					break;
					}
				if (c.inside)
					crossings++;
				}
			if (valid)
				return new VolumeClassify (crossings % 2 == 1, false);
			}
		return new VolumeClassify (false, false);
		}

	/** True when p lies inside the volume closed by all faces. */
	public boolean contains (Point3d p)
		{
		return classifyPointInVolume (f -> true, p, 10).inside;
		}

	/* ---------------------------------------------------------------- rebuilding */

	/** A face taking part in a rebuild: plane, groups and the segments whose even-odd region it covers. */
	private static final class SrcFace
		{
		final Plane3d plane;
		final int[] groups;
		final boolean fresh;
		final List<Point3d[]> region = new ArrayList<> ();
		PGroup group;
		List<Point2d[]> region2D;
		AABox box;
		boolean covered;

		SrcFace (Plane3d plane, int[] groups, boolean fresh)
			{
			this.plane = plane;
			this.groups = groups;
			this.fresh = fresh;
			}

		AABox box ()
			{
			if (box == null)
				{
				box = new AABox ();
				region.forEach (s -> box.add (s[0]).add (s[1]));
				}
			return box;
			}

		List<Point2d[]> region2D ()
			{
			if (region2D == null)
				{
				region2D = new ArrayList<> ();
				for (Point3d[] s : region)
					region2D.add (new Point2d[] { group.to2D (s[0]), group.to2D (s[1]) });
				}
			return region2D;
			}
		}

	/** Faces lying in one plane (either way round), with that plane's 2D frame. */
	private static final class PGroup
		{
		final Plane3d plane;
		final Matrix4d wl, lw;
		final List<SrcFace> faces = new ArrayList<> ();
		final List<Seg> segs = new ArrayList<> ();

		PGroup (Plane3d plane)
			{
			this.plane = plane;
			lw = Util.getLocalToWorldXform (plane);
			wl = Util.getWorldToLocalXform (plane);
			}

		Point2d to2D (Point3d p)
			{
			Point3d l = Util3D.xform (wl, p);
			return new Point2d (l.x, l.y);
			}

		Point3d to3D (double x, double y)
			{
			return Util3D.xform (lw, new Point3d (x, y, 0));
			}

		boolean holds (Point3d p)
			{
			return Math.abs (plane.signedDistance (p)) <= TOL;
			}
		}

	private static final class Seg
		{
		final int a, b;
		final int[] groups;
		boolean inPlane;

		Seg (int a, int b, int[] groups)
			{
			this.a = a;
			this.b = b;
			this.groups = groups;
			}
		}

	/** Points welded within TOL, each with the union of the groups given with it. */
	private static final class VReg
		{
		private static final double CELL = 1e-3;
		final List<Point3d> pts = new ArrayList<> ();
		final List<int[]> groups = new ArrayList<> ();
		private final Map<Long,List<Integer>> d_grid = new HashMap<> ();

		private static long key (long x, long y, long z)
			{
			return x * 73856093L ^ y * 19349663L ^ z * 83492791L;
			}

		int add (Point3d p, int[] g)
			{
			long cx = (long) Math.floor (p.x / CELL), cy = (long) Math.floor (p.y / CELL), cz = (long) Math.floor (p.z / CELL);
			for (long dx = -1; dx <= 1; dx++)
				for (long dy = -1; dy <= 1; dy++)
					for (long dz = -1; dz <= 1; dz++)
						for (int i : d_grid.getOrDefault (key (cx + dx, cy + dy, cz + dz), List.of ()))
							if (pts.get (i).distance (p) <= TOL)
								{
								if (g != null && g.length > 0)
									groups.set (i, NmtUtil.union (groups.get (i), g));
								return i;
								}
			pts.add (new Point3d (p));
			groups.add (g == null ? new int[0] : g.clone ());
			d_grid.computeIfAbsent (key (cx, cy, cz), k -> new ArrayList<> ()).add (pts.size () - 1);
			return pts.size () - 1;
			}
		}

	private static final class Build
		{
		final VReg reg = new VReg ();
		final List<SrcFace> faces = new ArrayList<> ();
		final List<Seg> segs = new ArrayList<> ();

		void addSeg (Point3d a, Point3d b, int[] groups, int[] vertGroups)
			{
			int ia = reg.add (a, vertGroups), ib = reg.add (b, vertGroups);
			if (ia != ib)
				segs.add (new Seg (ia, ib, groups == null ? new int[0] : groups));
			}

		SrcFace addForeignFace (Face face, int[] groups, boolean fresh)
			{
			SrcFace sf = new SrcFace (face.plane, groups, fresh);
			for (EdgeUse eu : face.uses ())
				sf.region.add (new Point3d[] { eu.v1 ().loc, eu.v2 ().loc });
			faces.add (sf);
			if (fresh)
				{
				for (EdgeUse eu : face.uses ())
					addSeg (eu.v1 ().loc, eu.v2 ().loc, eu.edge.groups, null);
				for (EdgeUse eu : face.uses ())
					reg.add (eu.v1 ().loc, eu.v1 ().groups);
				}
			return sf;
			}
		}

	/** A build holding the model as it is. */
	private Build newBuild ()
		{
		Build b = new Build ();
		for (Vertex v : d_verts)
			b.reg.add (v.loc, v.groups);
		for (Edge e : d_edges)
			b.addSeg (e.v1.loc, e.v2.loc, e.groups, null);
		for (Face f : d_faces)
			b.addForeignFace (f, f.groups, false);
		return b;
		}

	private static long pairKey (int a, int b)
		{
		return (long) Math.min (a, b) << 32 | Math.max (a, b);
		}

	/** A piece of a split segment: an edge of the result. */
	private static final class Piece
		{
		final int a, b;
		int[] groups;

		Piece (int a, int b, int[] groups)
			{
			this.a = a;
			this.b = b;
			this.groups = groups;
			}
		}

	/** A face of the result: plane, groups, and loops as vertex numbers. */
	private record FaceRec(Plane3d plane, int[] groups, List<int[]> loops) {}

	private void rebuild (Build b)
		{
		List<PGroup> groups = new ArrayList<> ();
		for (SrcFace f : b.faces)
			{
			if (f.plane == null || !f.plane.isValid ())
				continue;
			for (PGroup g : groups)
				if (coplanar (g.plane, f.plane))
					{
					f.group = g;
					break;
					}
			if (f.group == null)
				{
				f.group = new PGroup (f.plane);
				groups.add (f.group);
				}
			f.group.faces.add (f);
			}
		// lines where new faces cross faces of other planes
		for (int i = 0; i < b.faces.size (); i++)
			for (int j = i + 1; j < b.faces.size (); j++)
				{
				SrcFace fa = b.faces.get (i), fb = b.faces.get (j);
				if (fa.group == null || fb.group == null || fa.group == fb.group || fa.fresh == fb.fresh)
					continue;
				if (!fa.box ().intersects (fb.box (), TOL))
					continue;
				for (Point3d[] s : crossing (fa, fb))
					b.addSeg (s[0], s[1], NmtUtil.union (fa.groups, fb.groups), null);
				}
		for (PGroup g : groups)
			for (Seg s : b.segs)
				if (g.holds (b.reg.pts.get (s.a)) && g.holds (b.reg.pts.get (s.b)))
					{
					g.segs.add (s);
					s.inPlane = true;
					}
		for (PGroup g : groups)
			addCrossings (b, g);
		Map<Long,Piece> pieces = new LinkedHashMap<> ();
		List<FaceRec> faceRecs = new ArrayList<> ();
		for (PGroup g : groups)
			arrange (b, g, pieces, faceRecs);
		for (Seg s : b.segs)
			if (!s.inPlane)
				splitFree (b, s, pieces);
		assemble (b, pieces, faceRecs);
		}

	private static boolean coplanar (Plane3d p, Plane3d q)
		{
		double dot = p.a * q.a + p.b * q.b + p.c * q.c;
		return Math.abs (Math.abs (dot) - 1) <= 1e-9 && Math.abs (p.signedDistance (q.getPoint ())) <= TOL;
		}

	/** Segments where two faces of different planes overlap along their common line. */
	private static List<Point3d[]> crossing (SrcFace fa, SrcFace fb)
		{
		Vector3d na = fa.group.plane.getNormal (), nb = fb.group.plane.getNormal ();
		Vector3d d = Util3D.cross (na, nb);
		if (Util3D.safeNormalize (d, 1e-9) == 0)
			return List.of ();
		double c = na.dot (nb), det = 1 - c * c, ha = -fa.group.plane.d, hb = -fb.group.plane.d;
		Point3d p0 = new Point3d ();
		p0.scaleAdd ((ha - hb * c) / det, na, p0);
		p0.scaleAdd ((hb - ha * c) / det, nb, p0);
		List<double[]> ia = clip (fa, p0, d), ib = clip (fb, p0, d);
		List<Point3d[]> r = new ArrayList<> ();
		for (double[] x : ia)
			for (double[] y : ib)
				{
				double t0 = Math.max (x[0], y[0]), t1 = Math.min (x[1], y[1]);
				if (t1 - t0 > TOL)
					r.add (new Point3d[] { Util3D.linePoint (p0, d, t0), Util3D.linePoint (p0, d, t1) });
				}
		return r;
		}

	/** Parameter intervals of the line p0 + t*d (unit d, in the face plane) lying on the face. */
	private static List<double[]> clip (SrcFace f, Point3d p0, Vector3d d)
		{
		Point2d q0 = f.group.to2D (p0), q1 = f.group.to2D (Util3D.add (p0, d));
		double dx = q1.x - q0.x, dy = q1.y - q0.y;
		List<Double> ts = new ArrayList<> ();
		for (Point2d[] s : f.region2D ())
			{
			double ex = s[1].x - s[0].x, ey = s[1].y - s[0].y, elen = Math.hypot (ex, ey);
			double denom = dx * ey - dy * ex;
			double wx = s[0].x - q0.x, wy = s[0].y - q0.y;
			if (Math.abs (denom) <= 1e-12 * elen)
				{
				if (Math.abs (wx * dy - wy * dx) <= TOL)
					{
					ts.add (wx * dx + wy * dy);
					ts.add ((s[1].x - q0.x) * dx + (s[1].y - q0.y) * dy);
					}
				continue;
				}
			double t = (wx * ey - wy * ex) / denom, u = (wx * dy - wy * dx) / denom;
			if (u >= -TOL / Math.max (elen, TOL) && u <= 1 + TOL / Math.max (elen, TOL))
				ts.add (t);
			}
		ts.sort (null);
		List<double[]> r = new ArrayList<> ();
		for (int i = 0; i + 1 < ts.size (); i++)
			{
			double t0 = ts.get (i), t1 = ts.get (i + 1);
			if (t1 - t0 <= TOL)
				continue;
			Point2d mid = new Point2d (q0.x + dx * (t0 + t1) * 0.5, q0.y + dy * (t0 + t1) * 0.5);
			if (onSegs (mid, f.region2D ()) || evenOdd (mid, f.region2D ()))
				{
				if (!r.isEmpty () && r.get (r.size () - 1)[1] >= t0 - TOL)
					r.get (r.size () - 1)[1] = t1;
				else
					r.add (new double[] { t0, t1 });
				}
			}
		return r;
		}

	private static boolean evenOdd (Point2d q, List<Point2d[]> segs)
		{
		boolean in = false;
		for (Point2d[] s : segs)
			{
			Point2d a = s[0], b = s[1];
			if ((a.y > q.y) != (b.y > q.y) && q.x < a.x + (q.y - a.y) * (b.x - a.x) / (b.y - a.y))
				in = !in;
			}
		return in;
		}

	private static boolean onSegs (Point2d q, List<Point2d[]> segs)
		{
		for (Point2d[] s : segs)
			if (PolyUtil.distToSeg (q, s[0], s[1]) <= TOL)
				return true;
		return false;
		}

	/** Registers the points where segments of a plane cross one another. */
	private static void addCrossings (Build b, PGroup g)
		{
		List<Point2d[]> s2 = new ArrayList<> ();
		for (Seg s : g.segs)
			s2.add (new Point2d[] { g.to2D (b.reg.pts.get (s.a)), g.to2D (b.reg.pts.get (s.b)) });
		for (int i = 0; i < s2.size (); i++)
			for (int j = i + 1; j < s2.size (); j++)
				{
				Point2d p = s2.get (i)[0], p2 = s2.get (i)[1], q = s2.get (j)[0], q2 = s2.get (j)[1];
				double d1x = p2.x - p.x, d1y = p2.y - p.y, d2x = q2.x - q.x, d2y = q2.y - q.y;
				double l1 = Math.hypot (d1x, d1y), l2 = Math.hypot (d2x, d2y);
				double denom = d1x * d2y - d1y * d2x;
				if (Math.abs (denom) <= 1e-12 * l1 * l2)
					continue;
				double wx = q.x - p.x, wy = q.y - p.y;
				double t = (wx * d2y - wy * d2x) / denom, u = (wx * d1y - wy * d1x) / denom;
				if (t > TOL / l1 && t < 1 - TOL / l1 && u > TOL / l2 && u < 1 - TOL / l2)
					b.reg.add (g.to3D (p.x + t * d1x, p.y + t * d1y), null);
				}
		}

	private static void addPiece (Map<Long,Piece> pieces, int a, int b, int[] groups)
		{
		Piece p = pieces.get (pairKey (a, b));
		if (p == null)
			pieces.put (pairKey (a, b), new Piece (a, b, groups.clone ()));
		else
			p.groups = NmtUtil.union (p.groups, groups);
		}

	/** Splits a segment lying in no face plane at the points lying on it. */
	private static void splitFree (Build b, Seg s, Map<Long,Piece> pieces)
		{
		Point3d pa = b.reg.pts.get (s.a), pb = b.reg.pts.get (s.b);
		double len = pa.distance (pb);
		List<double[]> cuts = new ArrayList<> ();
		for (int v = 0; v < b.reg.pts.size (); v++)
			{
			if (v == s.a || v == s.b)
				continue;
			Point3d p = b.reg.pts.get (v);
			double t = Util3D.vector (pa, p).dot (Util3D.vector (pa, pb)) / (len * len);
			if (t > TOL / len && t < 1 - TOL / len && Util3D.interp (pa, pb, t).distance (p) <= TOL)
				cuts.add (new double[] { t, v });
			}
		chainPieces (s, cuts, pieces, null);
		}

	private static void chainPieces (Seg s, List<double[]> cuts, Map<Long,Piece> global, Map<Long,Piece> local)
		{
		cuts.sort ((x, y) -> Double.compare (x[0], y[0]));
		int prev = s.a;
		for (int k = 0; k <= cuts.size (); k++)
			{
			int next = k < cuts.size () ? (int) cuts.get (k)[1] : s.b;
			if (next != prev)
				{
				addPiece (global, prev, next, s.groups);
				if (local != null)
					addPiece (local, prev, next, s.groups);
				}
			prev = next;
			}
		}

	/** The planar arrangement of one plane: its edge pieces, and faces for the regions covered by faces. */
	private static void arrange (Build b, PGroup g, Map<Long,Piece> pieces, List<FaceRec> faceRecs)
		{
		Map<Integer,Point2d> v2 = new HashMap<> ();
		for (int v = 0; v < b.reg.pts.size (); v++)
			if (g.holds (b.reg.pts.get (v)))
				v2.put (v, g.to2D (b.reg.pts.get (v)));
		Map<Long,Piece> local = new LinkedHashMap<> ();
		for (Seg s : g.segs)
			{
			Point2d a = v2.get (s.a), c = v2.get (s.b);
			double len = a.distance (c);
			List<double[]> cuts = new ArrayList<> ();
			for (Map.Entry<Integer,Point2d> e : v2.entrySet ())
				{
				int v = e.getKey ();
				if (v == s.a || v == s.b)
					continue;
				Point2d p = e.getValue ();
				double t = ((p.x - a.x) * (c.x - a.x) + (p.y - a.y) * (c.y - a.y)) / (len * len);
				if (t > TOL / len && t < 1 - TOL / len && PolyUtil.distToSeg (p, a, c) <= TOL)
					cuts.add (new double[] { t, v });
				}
			chainPieces (s, cuts, pieces, local);
			}
		// outgoing half-edges of each vertex, by angle
		Map<Integer,List<Integer>> adj = new HashMap<> ();
		for (Piece p : local.values ())
			{
			adj.computeIfAbsent (p.a, k -> new ArrayList<> ()).add (p.b);
			adj.computeIfAbsent (p.b, k -> new ArrayList<> ()).add (p.a);
			}
		for (Map.Entry<Integer,List<Integer>> e : adj.entrySet ())
			{
			Point2d o = v2.get (e.getKey ());
			e.getValue ().sort ((x, y) -> Double.compare (Math.atan2 (v2.get (x).y - o.y, v2.get (x).x - o.x),
				Math.atan2 (v2.get (y).y - o.y, v2.get (y).x - o.x)));
			}
		// walk the cycles, keeping each face on the left
		Map<Long,Boolean> seen = new HashMap<> ();
		List<List<Integer>> cycles = new ArrayList<> ();
		for (Piece p : local.values ())
			for (int[] he : new int[][] { { p.a, p.b }, { p.b, p.a } })
				{
				if (seen.containsKey (dirKey (he[0], he[1])))
					continue;
				List<Integer> cyc = new ArrayList<> ();
				int u = he[0], v = he[1];
				while (seen.put (dirKey (u, v), true) == null)
					{
					cyc.add (u);
					List<Integer> out = adj.get (v);
					int w = out.get ((out.indexOf (u) - 1 + out.size ()) % out.size ());
					u = v;
					v = w;
					}
				cycles.add (cyc);
				}
		// connected parts: each one's most negative cycle is its outside
		Map<Integer,Integer> comp = new HashMap<> ();
		for (Piece p : local.values ())
			union (comp, p.a, p.b);
		Map<Integer,List<Integer>> outer = new HashMap<> ();
		double[] area = new double[cycles.size ()];
		for (int i = 0; i < cycles.size (); i++)
			{
			area[i] = PolyUtil.signedArea (pts (cycles.get (i), v2));
			int c = find (comp, cycles.get (i).get (0));
			List<Integer> cur = outer.get (c);
			if (cur == null || area[i] < area[cur.get (0)])
				outer.put (c, List.of (i));
			}
		List<Integer> bounded = new ArrayList<> ();
		for (int i = 0; i < cycles.size (); i++)
			if (outer.get (find (comp, cycles.get (i).get (0))).get (0) != i && area[i] > 0)
				bounded.add (i);
		Map<Integer,List<Integer>> holes = new HashMap<> ();
		for (Map.Entry<Integer,List<Integer>> e : outer.entrySet ())
			{
			int oc = e.getValue ().get (0);
			Point2d probe = v2.get (cycles.get (oc).get (0));
			int best = -1;
			for (int i : bounded)
				if (find (comp, cycles.get (i).get (0)) != e.getKey ()
					&& PolyUtil.classify2D (probe, List.<Point2d[]>of (pts (cycles.get (i), v2)), 0) > 0 && (best < 0 || area[i] < area[best]))
					best = i;
			if (best >= 0)
				holes.computeIfAbsent (best, k -> new ArrayList<> ()).add (oc);
			}
		for (int i : bounded)
			{
			List<int[]> loops = new ArrayList<> ();
			List<Point2d[]> loops2 = new ArrayList<> ();
			loops.add (cycles.get (i).stream ().mapToInt (Integer::intValue).toArray ());
			for (int h : holes.getOrDefault (i, List.of ()))
				loops.add (cycles.get (h).stream ().mapToInt (Integer::intValue).toArray ());
			for (int[] l : loops)
				loops2.add (pts (l, v2));
			Point2d q = PolyUtil.interiorPoint (loops2);
			if (q == null)
				continue;
			SrcFace first = null;
			int[] fgroups = new int[0];
			for (SrcFace f : g.faces)
				if (evenOdd (q, f.region2D ()))
					{
					if (first == null)
						first = f;
					f.covered = true;
					fgroups = NmtUtil.union (fgroups, f.groups);
					}
			if (first == null)
				continue;
			if (first.plane.getNormal ().dot (g.plane.getNormal ()) < 0)
				for (int k = 0; k < loops.size (); k++)
					loops.set (k, reversed (loops.get (k)));
			faceRecs.add (new FaceRec (first.plane, fgroups, loops));
			}
		}

	private static long dirKey (int u, int v)
		{
		return (long) u << 32 | (v & 0xffffffffL);
		}

	private static Point2d[] pts (List<Integer> cyc, Map<Integer,Point2d> v2)
		{
		return cyc.stream ().map (v2::get).toArray (Point2d[]::new);
		}

	private static Point2d[] pts (int[] cyc, Map<Integer,Point2d> v2)
		{
		Point2d[] r = new Point2d[cyc.length];
		for (int i = 0; i < r.length; i++)
			r[i] = v2.get (cyc[i]);
		return r;
		}

	private static int[] reversed (int[] l)
		{
		int[] r = new int[l.length];
		for (int i = 0; i < l.length; i++)
			r[i] = l[l.length - 1 - i];
		return r;
		}

	private static int find (Map<Integer,Integer> parent, int x)
		{
		int r = x;
		while (parent.getOrDefault (r, r) != r)
			r = parent.get (r);
		parent.put (x, r);
		return r;
		}

	private static void union (Map<Integer,Integer> parent, int a, int b)
		{
		int ra = find (parent, a), rb = find (parent, b);
		if (ra != rb)
			parent.put (ra, rb);
		}

	/** Replaces the model's contents with the result of a rebuild. */
	private void assemble (Build b, Map<Long,Piece> pieces, List<FaceRec> faceRecs)
		{
		d_faces = new ArrayList<> ();
		d_edges = new ArrayList<> ();
		d_verts = new ArrayList<> ();
		Map<Integer,Vertex> verts = new HashMap<> ();
		Map<Long,Edge> edges = new HashMap<> ();
		for (Piece p : pieces.values ())
			{
			Vertex va = vertex (b, p.a, verts), vb = vertex (b, p.b, verts);
			Edge e = new Edge (va, vb, p.groups);
			va.edges.add (e);
			vb.edges.add (e);
			edges.put (pairKey (p.a, p.b), e);
			d_edges.add (e);
			}
		for (FaceRec rec : faceRecs)
			{
			Face f = new Face (rec.plane (), rec.groups ());
			for (int[] loop : rec.loops ())
				{
				FaceLoop fl = new FaceLoop ();
				for (int i = 0; i < loop.length; i++)
					{
					Edge e = edges.get (pairKey (loop[i], loop[(i + 1) % loop.length]));
					fl.edges.add (new EdgeUse (e, e.v1 == verts.get (loop[i])));
					if (!e.faces.contains (f))
						e.faces.add (f);
					}
				f.edgeLoops.add (fl);
				}
			d_faces.add (f);
			}
		for (Vertex v : d_verts)
			if (v.groups.length == 0)
				for (Edge e : v.edges)
					v.groups = NmtUtil.union (v.groups, e.groups);
		}

	private Vertex vertex (Build b, int ix, Map<Integer,Vertex> verts)
		{
		return verts.computeIfAbsent (ix, k -> {
			Vertex v = new Vertex (new Point3d (b.reg.pts.get (k)), b.reg.groups.get (k));
			d_verts.add (v);
			return v;
		});
		}
	}
