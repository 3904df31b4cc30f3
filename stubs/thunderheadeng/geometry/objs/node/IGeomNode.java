/* Stand-in for the framework's geometry tree node (thunderheadeng.geometry.objs.node): a local
 * transform, a local geometry with its elements, and child nodes. World placement of a node is
 * the product of the transforms from the root down. Primitives are numbered node by node in
 * pre-order (a node's own before its children's). */
package thunderheadeng.geometry.objs.node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

public interface IGeomNode extends IManipulatable, Serializable
	{
	/** A primitive found in a tree: in world coordinates, with its elements and tree-wide index. */
	public static class FoundPrimitive
		{
		public final IPrimitive prim;
		public final IPrimElements elements;
		public final int primIx;
		public final IGeomNode node;

		public FoundPrimitive (IPrimitive prim, IPrimElements elements, int primIx, IGeomNode node)
			{
			this.prim = prim;
			this.elements = elements;
			this.primIx = primIx;
			this.node = node;
			}
		}

	/** Picks the texture coordinate element of a node (nodeIx in pre-order) for uv set uvset. */
	@FunctionalInterface
	public interface IUVMapper
		{
		IElemSource<Point2d> apply (int uvset, int nodeIx, IElemSource<Point2d> oldElement);
		}

	ITransform getLocalTransform ();

	IGeom getLocalGeom ();

	IPropertySet getLocalElements ();

	Collection<? extends IGeomNode> getChildren ();

	/** A node of the same kind with the given parts. */
	IGeomNode newNode (ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children);

	default int getNumPrims (int types)
		{
		int n = getLocalGeom ().getNumPrims (types);
		for (IGeomNode c : getChildren ())
			n += c.getNumPrims (types);
		return n;
		}

	/** Adds the world bounds to aabb and returns it. */
	default AABox getBoundingBox (AABox aabb)
		{
		GeomNodeUtil.visit (this, (node, world, offset) -> world.getBoundingBox (aabb));
		return aabb;
		}

	/** One node, without transform, holding all the world geometry of the tree. */
	default IGeomNode flatten ()
		{
		return GeomNodeUtil.flatten (this);
		}

	/** The tree with ti applied after its own transforms. */
	default IGeomNode transform (TransformInfo ti)
		{
		if (ti.isIdentity ())
			return this;
		return newNode (ti.xform.concatenate (getLocalTransform ()), getLocalGeom (), getLocalElements (), getChildren ());
		}

	/** As transform: the geometry is moved through the node transform, not rebuilt. */
	default IGeomNode quickTransform (TransformInfo ti)
		{
		return transform (ti);
		}

	default IGeomNode applyLocalElements (IPropertySet elements)
		{
		return newNode (getLocalTransform (), getLocalGeom (), elements, getChildren ());
		}

	/** The tree with every node's texture coordinate element replaced through the mapper. */
	default IGeomNode applyUVElements (IUVMapper mapper)
		{
		return GeomNodeUtil.mapUV (this, mapper, new int[] { 0 });
		}

	/** The tree with nodes that have no texture coordinates given uvs. */
	default IGeomNode applyDefaultUVElements (IElemSource<Point2d> uvs)
		{
		return applyUVElements ((set, ix, old) -> old == null || old == Elements.NO_UV ? uvs : old);
		}

	/** All nodes in pre-order. */
	default Iterator<IGeomNode> flatIterator ()
		{
		List<IGeomNode> nodes = new ArrayList<> ();
		GeomNodeUtil.collect (this, nodes);
		return nodes.iterator ();
		}

	/** The tree as picking should see it (this tree already is). */
	default IGeomNode getPickable (Runnable validateProgress, boolean wireframe)
		{
		validateProgress.run ();
		return this;
		}

	default IDOF getDOF ()
		{
		List<IDOF> dofs = new ArrayList<> ();
		dofs.add (getLocalGeom ().getDOF ());
		for (IGeomNode c : getChildren ())
			dofs.add (c.getDOF ());
		return IDOF.group (dofs);
		}

	/** Marks the world primitives whose bounds pass the test. */
	default void find (ITest<AABox> test, IResult<? super FoundPrimitive> result)
		{
		GeomNodeUtil.visit (this, (node, world, offset) -> world.find (test,
			(fp, c) -> result.mark (new FoundPrimitive (fp.prim, new Elements.PrimElements (node.getLocalElements (), fp.primIx),
				offset + fp.primIx, node), c)));
		}

	@Override
	default void generateManipHandles (Consumer<? super IHandle> handles)
		{
		generateLocalHandles (this, handles);
		}

	/** Handles of the node's own geometry, giving new nodes as results. */
	static void generateLocalHandles (IGeomNode node, Consumer<? super IHandle> handles)
		{
		if (node.getLocalGeom () instanceof IManipulatable manip)
			manip.generateManipHandles (h -> handles.accept (new Handle (node, h)));
		}

	/** A handle of a node's geometry; its results are the node rebuilt around the changed geometry. */
	public static class Handle implements IHandle
		{
		public final IGeomNode node;
		public final IHandle base;

		public Handle (IGeomNode node, IHandle base)
			{
			this.node = node;
			this.base = base;
			}

		private IGeomNode wrap (Object result)
			{
			if (result instanceof IGeomNode n)
				return n;
			if (result instanceof IGeom g)
				return node.newNode (node.getLocalTransform (), g, node.getLocalElements (), node.getChildren ());
			return node;
			}

		private Point3d toLocal (Point3d p)
			{
			if (p == null || node.getLocalTransform ().isIdentity ())
				return p;
			Point3d r = new Point3d (p);
			node.getLocalTransform ().toMatrix (true).transform (r);
			return r;
			}

		@Override
		public boolean equals (Object o)
			{
			return o instanceof Handle h && h.getClass () == getClass () && h.base.equals (base);
			}

		@Override
		public int hashCode ()
			{
			return base.hashCode ();
			}

		@Override
		public IGeomNode getGeom ()
			{
			return base.getGeom ().quickTransform (node.getLocalTransform ().getInfo ());
			}

		@Override
		public Pair<SnapMode,IIsectFilter> getPickFilter ()
			{
			return base.getPickFilter ();
			}

		@Override
		public ISnapConstraint getConstraint (Point3d handleLoc)
			{
			return base.getConstraint (handleLoc);
			}

		@Override
		public void begin (Point3d handleLoc, ISnapConstraint constraint)
			{
			base.begin (toLocal (handleLoc), constraint);
			}

		@Override
		public IGeomNode modify (IsectInfo constraintInfo, Point3d newLoc) throws ManipException
			{
			return wrap (base.modify (constraintInfo, toLocal (newLoc)));
			}

		@Override
		public IGeomNode end ()
			{
			return wrap (base.end ());
			}
		}
	}
