/* Stand-in for the 3D scene framework's mesh simplifier (thunderheadeng.scene3d.geom). Per node of a geometry tree, face
   corners closer than the tolerance are welded, faces left without area are dropped, and neighbouring faces with the same
   props and elements whose normals differ from the first one's by at most maxAngle and that lie within the tolerance of its
   plane become one planar polygon (straight corners on open boundaries dropped unless keepBoundaries). Faces not joined,
   and nodes whose elements list several values per primitive (texture coordinates per corner), stay as they were. */
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolygonGeom;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.util.IPropertySet;

public final class SharedGeomSimplifier
	{
	private SharedGeomSimplifier() { }

	/** tolerance: largest allowed move of a surface (model length); maxAngle: largest normal change (degrees). */
	public record Params (double tolerance, double maxAngle, boolean keepBoundaries)
		{
		public static Params getDefault() { return new Params (0.01, 5, true); }
		}

	public record InputGeom (Object obj, IGeomNode node, IPropsSrc props, ITransform xform) { }

	public record OutputGeom (IGeomNode node, IPropsSrc props) { }

	public record SimplifyGeometryResults (Map<InputGeom, OutputGeom> simplifiedGeoms, int inputPrims, int outputPrims)
		{
		public boolean wasSimplified() { return !simplifiedGeoms.isEmpty(); }
		}

	/** Simplifies each geometry; only those left with fewer primitives are in the results, the counts cover all. */
	public static SimplifyGeometryResults simplifyAll (Collection<InputGeom> geoms, Params params)
		{
		Map<InputGeom, OutputGeom> out = new LinkedHashMap<>();
		int in = 0, left = 0;
		for (InputGeom g : geoms)
			{
			int n = g.node().getNumPrims (7);
			PropsBuilder props = new PropsBuilder();
			IGeomNode node = simplify (g.node(), g.xform().toMatrix (false), g.props(), new int[] { 0 }, props, params);
			int m = node.getNumPrims (7);
			if (m < n)
				out.put (g, new OutputGeom (node, props.finalizeProps()));
			in += n;
			left += Math.min (m, n);
			}
		return new SimplifyGeometryResults (out, in, left);
		}

	/** The node simplified; props of its output primitives (tree order) go to out, offset counts the input primitives. */
	private static IGeomNode simplify (IGeomNode node, Matrix4d parent, IPropsSrc props, int[] offset, PropsBuilder out, Params params)
		{
		Matrix4d world = new Matrix4d (parent);
		world.mul (node.getLocalTransform().toMatrix (false));
		double scale = 0;
		for (int c = 0; c < 3; c++)
			scale = Math.max (scale, Math.sqrt (world.getElement (0, c) * world.getElement (0, c) + world.getElement (1, c) * world.getElement (1, c)
				+ world.getElement (2, c) * world.getElement (2, c)));
		Local local = new Local (node.getLocalGeom(), node.getLocalElements(), props, offset[0], params.tolerance() / (scale > 0 ? scale : 1), params);
		offset[0] += node.getLocalGeom().getNumPrims (7);
		for (int s : local.src)
			out.add (props.get (local.base + s));
		boolean changed = local.geom != node.getLocalGeom();
		List<IGeomNode> children = new ArrayList<>();
		for (IGeomNode c : node.getChildren())
			{
			IGeomNode sc = simplify (c, world, props, offset, out, params);
			changed |= sc != c;
			children.add (sc);
			}
		return changed ? node.newNode (node.getLocalTransform(), local.geom, local.elements, children) : node;
		}

	/** A node's own geometry simplified in its local coordinates. */
	private static final class Local
		{
		final int base;
		final double tol;
		final Params params;
		final IPropsSrc props;
		final List<IPrimitive> prims;
		final List<ElementMesh<?>> tables = new ArrayList<>();
		final List<Point3d> pts = new ArrayList<>();
		final Map<List<Long>, List<Integer>> grid = new HashMap<>();
		final Map<Long, List<Integer>> edges = new HashMap<>();
		int[][] faces;
		Plane3d[] planes;
		int[] owner, uses;
		IGeom[] merged;
		/** Results: source primitive of each output primitive, the geometry and the elements. */
		int[] src;
		IGeom geom;
		IPropertySet elements;

		Local (IGeom geom, IPropertySet elements, IPropsSrc props, int base, double tol, Params params)
			{
			this.geom = geom;
			this.elements = elements;
			this.props = props;
			this.base = base;
			this.tol = tol;
			this.params = params;
			prims = GeomUtil.explode (geom, IPrimitive.class);
			int n = prims.size();
			src = new int[geom.getNumPrims (7)];
			Arrays.setAll (src, i -> i);
			if (n != src.length)
				return;
			boolean perCorner = false;
			for (Elements.ElemProp<?> p : Elements.getAllProps())
				if (elements.get (p) instanceof ElementMesh<?> m)
					{
					tables.add (m);
					perCorner |= m.getStride() > 1;
					}
			weld();
			for (int f = 0; f < n; f++)
				if (owner[f] == -1)
					{
					if (perCorner)
						owner[f] = f;
					else
						join (f);
					}
			List<IGeom> out = new ArrayList<>();
			List<Integer> from = new ArrayList<>();
			for (int i = 0; i < n; i++)
				if (owner[i] == i)
					{
					out.add (merged[i] != null ? merged[i] : prims.get (i));
					from.add (i);
					}
			if (out.size() == n)
				return;
			src = from.stream().mapToInt (Integer::intValue).toArray();
			this.geom = pack (out);
			this.elements = Elements.copyOf (elements);
			for (Elements.ElemProp<?> p : Elements.getAllProps())
				select (p);
			this.elements = Elements.finalizeElements (this.elements);
			}

		private <T> void select (Elements.ElemProp<T> p)
			{
			if (elements.get (p) instanceof ElementMesh<T> m)
				elements.set (p, m.select (src));
			}

		/** Corner ids of the simple polygons (welded); faces without area are dropped (owner -2). */
		private void weld ()
			{
			int n = prims.size();
			faces = new int[n][];
			planes = new Plane3d[n];
			owner = new int[n];
			merged = new IGeom[n];
			for (int i = 0; i < n; i++)
				{
				owner[i] = i;
				if (!(prims.get (i) instanceof IPolygon poly) || poly.getLoops().length != 1)
					continue;
				List<Integer> ids = new ArrayList<>();
				for (Point3d p : poly.getLoops()[0])
					{
					int v = weld (p);
					if (ids.isEmpty() || ids.getLast() != v)
						ids.add (v);
					}
				while (ids.size() > 1 && ids.getFirst().equals (ids.getLast()))
					ids.removeLast();
				Plane3d plane = ids.size() < 3 ? null : Util3D.simplePolygonPlane (ids.stream().map (pts::get).toList(), true, 1e-12);
				if (plane == null)
					{
					owner[i] = -2;
					continue;
					}
				owner[i] = -1;
				planes[i] = plane;
				faces[i] = ids.stream().mapToInt (Integer::intValue).toArray();
				for (int k = 0; k < faces[i].length; k++)
					edges.computeIfAbsent (key (faces[i][k], faces[i][(k + 1) % faces[i].length]), x -> new ArrayList<>()).add (i);
				}
			uses = new int[pts.size()];
			for (int[] f : faces)
				if (f != null)
					for (int v : f)
						uses[v]++;
			}

		/** The id of the welded point within tol of p, a new one if none is. */
		private int weld (Point3d p)
			{
			double c = tol > 0 ? tol : 1;
			long x = (long) Math.floor (p.x / c), y = (long) Math.floor (p.y / c), z = (long) Math.floor (p.z / c);
			for (long i = x - 1; i <= x + 1; i++)
				for (long j = y - 1; j <= y + 1; j++)
					for (long k = z - 1; k <= z + 1; k++)
						for (int v : grid.getOrDefault (List.of (i, j, k), List.of()))
							if (pts.get (v).distance (p) <= tol)
								return v;
			pts.add (new Point3d (p));
			grid.computeIfAbsent (List.of (x, y, z), key -> new ArrayList<>()).add (pts.size() - 1);
			return pts.size() - 1;
			}

		private static long key (int u, int v)
			{
			return (long) Math.min (u, v) << 32 | Math.max (u, v);
			}

		private boolean hasEdge (int f, int u, int v)
			{
			int[] c = faces[f];
			for (int k = 0; k < c.length; k++)
				if (c[k] == u && c[(k + 1) % c.length] == v)
					return true;
			return false;
			}

		/** Grows the faces joinable with seed across shared edges and makes them one polygon, if they outline one. */
		private void join (int seed)
			{
			List<Integer> members = new ArrayList<>(List.of (seed));
			owner[seed] = seed;
			for (int q = 0; q < members.size(); q++)
				{
				int f = members.get (q);
				for (int k = 0; k < faces[f].length; k++)
					{
					int u = faces[f][k], v = faces[f][(k + 1) % faces[f].length];
					List<Integer> adj = edges.get (key (u, v));
					if (adj.size() != 2)
						continue;
					int o = adj.get (0) == f ? adj.get (1) : adj.get (0);
					if (owner[o] == -1 && hasEdge (o, v, u) && joinable (seed, o))
						{
						owner[o] = seed;
						members.add (o);
						}
					}
				}
			Point3d[][] loops = members.size() > 1 ? outline (members, planes[seed].getNormal()) : null;
			if (loops != null)
				merged[seed] = new PolygonGeom (loops);
			else
				for (int m : members)
					owner[m] = m;
			}

		private boolean joinable (int seed, int f)
			{
			if (!props.get (base + seed).equals (props.get (base + f)))
				return false;
			for (ElementMesh<?> t : tables)
				if (!Objects.equals (t.get (seed), t.get (f)))
					return false;
			double cos = Math.min (1, planes[seed].getNormal().dot (planes[f].getNormal()));
			if (Math.toDegrees (Math.acos (cos)) > params.maxAngle() + 1e-9)
				return false;
			for (int v : faces[f])
				if (planes[seed].distance (pts.get (v)) > tol)
					return false;
			return true;
			}

		/** The boundary loops of the faces, outer first; null if they touch themselves or enclose no area. */
		private Point3d[][] outline (List<Integer> members, Vector3d normal)
			{
			Set<Integer> in = new HashSet<>(members);
			Map<Integer, Integer> next = new HashMap<>(), used = new HashMap<>();
			for (int f : members)
				for (int k = 0; k < faces[f].length; k++)
					{
					int u = faces[f][k], v = faces[f][(k + 1) % faces[f].length];
					used.merge (u, 1, Integer::sum);
					if (edges.get (key (u, v)).stream().noneMatch (g -> in.contains (g) && hasEdge (g, v, u)) && next.put (u, v) != null)
						return null;
					}
			List<List<Integer>> loops = new ArrayList<>();
			while (!next.isEmpty())
				{
				int start = next.keySet().iterator().next();
				List<Integer> loop = new ArrayList<>();
				for (Integer v = start; loop.isEmpty() || !Objects.equals (v, start); v = next.remove (v))
					{
					if (v == null)
						return null;
					loop.add (v);
					}
				if (!params.keepBoundaries())
					for (int k = 0; k < loop.size() && loop.size() > 3; )
						{
						int v = loop.get (k);
						Point3d a = pts.get (loop.get ((k + loop.size() - 1) % loop.size())), b = pts.get (loop.get ((k + 1) % loop.size()));
						Vector3d ab = Util3D.vector (a, b), ap = Util3D.vector (a, pts.get (v));
						double len = ab.length(), dist = len == 0 ? ap.length() : Util3D.cross (ab, ap).length() / len;
						if (used.get (v) == uses[v] && dist <= tol)
							loop.remove (k);
						else
							k++;
						}
				loops.add (loop);
				}
			double[] area = new double[loops.size()];
			int outer = 0;
			for (int l = 0; l < area.length; l++)
				{
				Vector3d nl = new Vector3d();
				List<Integer> loop = loops.get (l);
				for (int k = 0; k < loop.size(); k++)
					nl.add (Util3D.cross (new Vector3d (pts.get (loop.get (k))), new Vector3d (pts.get (loop.get ((k + 1) % loop.size())))));
				area[l] = nl.dot (normal);
				if (area[l] > area[outer])
					outer = l;
				}
			if (area[outer] <= 0)
				return null;
			loops.add (0, loops.remove (outer));
			return loops.stream().map (l -> l.stream().map (pts::get).toArray (Point3d[]::new)).toArray (Point3d[][]::new);
			}

		/** The primitives as one geometry, runs of triangles as meshes. */
		private static IGeom pack (List<IGeom> prims)
			{
			List<IGeom> parts = new ArrayList<>();
			for (int i = 0; i < prims.size(); )
				{
				List<Point3d> verts = new ArrayList<>();
				Map<Point3d, Integer> ids = new HashMap<>();
				List<Integer> ix = new ArrayList<>();
				for (; i < prims.size() && prims.get (i) instanceof Triangle t; i++)
					for (Point3d p : t.getLoops()[0])
						ix.add (ids.computeIfAbsent (p, q -> { verts.add (q); return verts.size() - 1; }));
				if (!ix.isEmpty())
					parts.add (new Mesh (verts.toArray (new Point3d[0]), ix.stream().mapToInt (Integer::intValue).toArray(), (byte) 2));
				else
					parts.add (prims.get (i++));
				}
			return parts.isEmpty() ? EmptyGeom.INSTANCE : parts.size() == 1 ? parts.get (0) : new GeomGroup (parts);
			}
		}
	}
