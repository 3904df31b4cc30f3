/* Stand-in for the framework's geometry group (thunderheadeng.geometry.objs): child geometries
 * whose primitives follow one another in child order. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

public class GeomGroup extends AGeom implements IManipulatable
	{
	private static final long serialVersionUID = 1L;

	public final List<IGeom> children;

	public GeomGroup (Collection<? extends IGeom> children)
		{
		this.children = List.copyOf (children);
		}

	/** A group of the same kind holding the given children. */
	public GeomGroup newGroup (Collection<? extends IGeom> children)
		{
		return new GeomGroup (children);
		}

	@Override
	public void getAll (IResult<? super IPrimitive> result)
		{
		for (IGeom g : children)
			g.getAll (result);
		}

	@Override
	public int getNumPrims (int types)
		{
		int n = 0;
		for (IGeom g : children)
			n += g.getNumPrims (types);
		return n;
		}

	@Override
	public Iterator<Byte> iteratePrimTypes (int offset)
		{
		List<Byte> types = new ArrayList<> ();
		for (IGeom g : children)
			g.iteratePrimTypes (0).forEachRemaining (types::add);
		return types.subList (Math.min (offset, types.size ()), types.size ()).iterator ();
		}

	@Override
	public boolean isShell ()
		{
		boolean any = false;
		for (IGeom g : children)
			if (g.getNumPrims (1) > 0)
				{
				if (!g.isShell ())
					return false;
				any = true;
				}
		return any;
		}

	@Override
	public IGeom transform (TransformInfo ti, int options)
		{
		if (ti.isIdentity ())
			return this;
		List<IGeom> r = new ArrayList<> ();
		for (IGeom g : children)
			r.add (g.transform (ti, options));
		return newGroup (r);
		}

	@Override
	public IGeom optimize (IPointOptimizer pointOptimizer)
		{
		List<IGeom> r = new ArrayList<> ();
		for (IGeom g : children)
			r.add (g.optimize (pointOptimizer));
		return newGroup (r);
		}

	@Override
	public AABox getBoundingBox (AABox aabb)
		{
		for (IGeom g : children)
			g.getBoundingBox (aabb);
		return aabb;
		}

	@Override
	public void pickPoints (IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
		Vector3d rayDirN, double maxDist, ITest<AABox> tester)
		{
		int off = 0;
		for (IGeom g : children)
			{
			final int o = off;
			g.pickPoints (new IIsectCollector ()
				{
				@Override
				public void validate ()
					{
					isects.validate ();
					}

				@Override
				public void addFace (Object src, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal)
					{
					isects.addFace (src, p, primIx + o, getPrim, getNormal);
					}

				@Override
				public void addNonFace (Object src, Point3d p, byte primType, int primIx)
					{
					isects.addNonFace (src, p, primType, primIx + o);
					}
				}, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
			off += g.getNumPrims (7);
			}
		}

	@Override
	public void pickBox (Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
		throws CancelObjectPicking
		{
		int off = 0;
		for (IGeom g : children)
			{
			final int o = off;
			g.pickBox (source, visFaceEdges, filter, region, new IBoxCollector ()
				{
				@Override
				public void addFace (Object src, int primIx, Supplier<Pair<Point3d,Vector3d>> getPointAndNormal) throws CancelObjectPicking
					{
					isects.addFace (src, primIx + o, getPointAndNormal);
					}

				@Override
				public void addNonFace (Object src, int primIx) throws CancelObjectPicking
					{
					isects.addNonFace (src, primIx + o);
					}
				});
			off += g.getNumPrims (7);
			}
		}

	@Override
	public void find (ITest<AABox> test, IResult<? super FoundPrimitive> result)
		{
		int off = 0;
		for (IGeom g : children)
			{
			final int o = off;
			g.find (test, (fp, c) -> result.mark (new FoundPrimitive (fp.primIx + o, fp.prim), c));
			off += g.getNumPrims (7);
			}
		}

	@Override
	public void generateManipHandles (Consumer<? super IHandle> handles)
		{
		for (int m = 0; m < children.size (); m++)
			generateManipHandles (m, handles);
		}

	/** Handles of child m, wrapped so that their results are whole groups. */
	protected void generateManipHandles (int m, Consumer<? super IHandle> handles)
		{
		if (children.get (m) instanceof IManipulatable manip)
			manip.generateManipHandles (h -> handles.accept (new Handle (this, m, h)));
		}

	/** A child's handle whose results replace that child in the group. */
	public static class Handle implements IHandle
		{
		public final GeomGroup group;
		public final int childIx;
		public final IHandle base;

		public Handle (GeomGroup group, int childIx, IHandle base)
			{
			this.group = group;
			this.childIx = childIx;
			this.base = base;
			}

		private Object wrap (Object result)
			{
			if (!(result instanceof IGeom g))
				return result;
			List<IGeom> r = new ArrayList<> (group.children);
			r.set (childIx, g);
			return group.newGroup (r);
			}

		@Override
		public boolean equals (Object o)
			{
			return o instanceof Handle h && h.getClass () == getClass () && h.childIx == childIx && h.base.equals (base);
			}

		@Override
		public int hashCode ()
			{
			return childIx * 31 + base.hashCode ();
			}

		@Override
		public IGeomNode getGeom ()
			{
			return base.getGeom ();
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
			base.begin (handleLoc, constraint);
			}

		@Override
		public Object modify (IsectInfo constraintInfo, Point3d newLoc) throws ManipException
			{
			return wrap (base.modify (constraintInfo, newLoc));
			}

		@Override
		public Object end ()
			{
			return wrap (base.end ());
			}
		}
	}
