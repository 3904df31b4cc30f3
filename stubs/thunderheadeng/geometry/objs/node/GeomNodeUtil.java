/* Stand-in for the framework's geometry tree helpers (thunderheadeng.geometry.objs.node): plain
 * nodes, tree walking in world coordinates, flattening and element merging. */
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;

import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.elem.ElementMesh;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

public final class GeomNodeUtil
	{
	/** A plain node with its children. */
	public static class Node extends AGeomNode
		{
		private static final long serialVersionUID = 1L;
		private final List<IGeomNode> d_children;

		public Node (ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
			{
			super (xform, geom, elements);
			d_children = List.copyOf (children);
			}

		@Override
		public List<IGeomNode> getChildren ()
			{
			return d_children;
			}

		@Override
		public IGeomNode newNode (ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
			{
			return new Node (xform, geom, elements, children);
			}
		}

	/** Receives each node of a tree with its geometry in world coordinates and its first primitive index. */
	@FunctionalInterface
	public interface INodeVisitor
		{
		void visit (IGeomNode node, IGeom worldGeom, int primOffset);
		}

	public static final IGeomNode EMPTY_NODE = newNode (EmptyGeom.INSTANCE);

	private GeomNodeUtil ()
		{
		}

	public static IGeomNode newNode (IGeom geom)
		{
		return newNode (geom, Elements.newElements ());
		}

	public static IGeomNode newNode (IGeom geom, IPropertySet elements)
		{
		return new Node (TransformUtil.IDENTITY, geom, elements, List.of ());
		}

	/** A node grouping the given nodes. */
	public static IGeomNode newNode (Collection<? extends IGeomNode> children)
		{
		return new Node (TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.newElements (), children);
		}

	/** Walks the tree in pre-order. */
	public static void visit (IGeomNode root, INodeVisitor visitor)
		{
		visit (root, null, new int[] { 0 }, visitor);
		}

	private static void visit (IGeomNode n, Matrix4d parent, int[] offset, INodeVisitor visitor)
		{
		Matrix4d world = parent;
		ITransform x = n.getLocalTransform ();
		if (!x.isIdentity ())
			{
			world = x.toMatrix (false);
			if (parent != null)
				{
				Matrix4d m = new Matrix4d (parent);
				m.mul (world);
				world = m;
				}
			}
		IGeom g = n.getLocalGeom ();
		int num = g.getNumPrims (7);
		visitor.visit (n, world == null ? g : g.transform (new TransformInfo (world), 0), offset[0]);
		offset[0] += num;
		for (IGeomNode c : n.getChildren ())
			visit (c, world, offset, visitor);
		}

	static void collect (IGeomNode n, List<IGeomNode> nodes)
		{
		nodes.add (n);
		for (IGeomNode c : n.getChildren ())
			collect (c, nodes);
		}

	static IGeomNode flatten (IGeomNode root)
		{
		if (root.getChildren ().isEmpty ())
			{
			if (root.getLocalTransform ().isIdentity ())
				return root;
			return newNode (root.getLocalGeom ().transform (root.getLocalTransform ().getInfo (), 0), root.getLocalElements ());
			}
		List<IGeomNode> nodes = new ArrayList<> ();
		List<IGeom> geoms = new ArrayList<> ();
		visit (root, (node, world, offset) -> {
			if (world.getNumPrims (7) > 0)
				{
				nodes.add (node);
				geoms.add (world);
				}
		});
		if (geoms.isEmpty ())
			return EMPTY_NODE;
		if (geoms.size () == 1)
			return newNode (geoms.get (0), nodes.get (0).getLocalElements ());
		IPropertySet merged = Elements.newElements ();
		for (Elements.ElemProp<?> p : Elements.getAllProps ())
			merge (p, nodes, geoms, merged);
		return newNode (new GeomGroup (geoms), Elements.finalizeElements (merged));
		}

	/** Joins one element of several nodes into a per-primitive table, when any node sets it. */
	@SuppressWarnings ({ "unchecked", "rawtypes" })
	private static <T> void merge (Elements.ElemProp<T> p, List<IGeomNode> nodes, List<IGeom> geoms, IPropertySet merged)
		{
		boolean any = false;
		int total = 0;
		for (int i = 0; i < nodes.size (); i++)
			{
			IElemSource<T> src = nodes.get (i).getLocalElements ().get (p);
			any |= src != null && !Objects.equals (src, p.defElem);
			total += geoms.get (i).getNumPrims (7);
			}
		if (!any)
			return;
		Object[] values = new Object[total];
		int off = 0;
		for (int i = 0; i < nodes.size (); i++)
			{
			IElemSource<T> src = nodes.get (i).getLocalElements ().get (p);
			int num = geoms.get (i).getNumPrims (7);
			for (int k = 0; k < num; k++)
				values[off + k] = src == null ? null : src.get (k);
			off += num;
			}
		merged.set (p, (IElemSource<T>) new ElementMesh (ElementMesh.Mapping.PER_PRIM, values, 1));
		}

	static IGeomNode mapUV (IGeomNode n, IGeomNode.IUVMapper mapper, int[] counter)
		{
		int ix = counter[0]++;
		IPropertySet elements = n.getLocalElements ();
		IElemSource<Point2d> old = elements.get (Elements.UV);
		IElemSource<Point2d> uv = mapper.apply (0, ix, old);
		if (uv != old)
			{
			elements = Elements.copyOf (elements);
			elements.set (Elements.UV, uv);
			elements = Elements.finalizeElements (elements);
			}
		List<IGeomNode> children = new ArrayList<> ();
		boolean changed = elements != n.getLocalElements ();
		for (IGeomNode c : n.getChildren ())
			{
			IGeomNode mc = mapUV (c, mapper, counter);
			changed |= mc != c;
			children.add (mc);
			}
		return changed ? n.newNode (n.getLocalTransform (), n.getLocalGeom (), elements, children) : n;
		}
	
	/**
	 * Ray picking of display geometry for the scene's pickables: every primitive of the tree that
	 * the ray meets is reported for obj with its elements and display props.
	 */
	public static void pickPoints (Object obj, DisplayGeom geom, thunderheadeng.scene3d.picking.IIsectCollector isects, IIsectFilter filter,
		Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester)
		{
		isects.validate ();
		if (geom == null || filter != null && !filter.acceptPickObject (obj))
			return;
		visit (geom.node, (node, world, off) -> {
			IPropertySet elements = node.getLocalElements ();
			world.pickPoints (new IIsectCollector ()
				{
				@Override
				public void validate ()
					{
					isects.validate ();
					}

				@Override
				public void addFace (Object src, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal)
					{
					isects.addFace (src, p, off + primIx, getPrim, getNormal, new Elements.PrimElements (elements, primIx), geom.props.get (off + primIx));
					}

				@Override
				public void addNonFace (Object src, Point3d p, byte primType, int primIx)
					{
					isects.addNonFace (src, p, primType == 4 ? GeomType.VERTEX : GeomType.EDGE, off + primIx, new Elements.PrimElements (elements, primIx));
					}
				}, filter, obj, elements.get (Elements.CREASE), rayBegin, rayDirN, maxDist, tester);
		});
		}

	/** Box picking of display geometry: primitives with a corner inside the region are reported for obj. */
	public static void pickBox (Object obj, DisplayGeom geom, thunderheadeng.scene3d.picking.IBoxCollector result, IIsectFilter filter,
		ConvexHull region) throws CancelObjectPicking
		{
		if (geom == null || filter != null && !filter.acceptPickObject (obj))
			return;
		CancelObjectPicking[] cancel = { null };
		visit (geom.node, (node, world, off) -> {
			if (cancel[0] != null)
				return;
			IPropertySet elements = node.getLocalElements ();
			try
				{
				world.pickBox (obj, elements.get (Elements.CREASE), filter, region, new IBoxCollector ()
					{
					@Override
					public void addFace (Object src, int primIx, Supplier<Pair<Point3d,Vector3d>> getPointAndNormal) throws CancelObjectPicking
						{
						result.addFace (src, off + primIx, getPointAndNormal, new Elements.PrimElements (elements, primIx), geom.props.get (off + primIx));
						}

					@Override
					public void addNonFace (Object src, int primIx) throws CancelObjectPicking
						{
						result.addNonFace (src, off + primIx, new Elements.PrimElements (elements, primIx));
						}
					});
				}
			catch (CancelObjectPicking e)
				{
				cancel[0] = e;
				}
		});
		if (cancel[0] != null)
			throw cancel[0];
		}
	}
