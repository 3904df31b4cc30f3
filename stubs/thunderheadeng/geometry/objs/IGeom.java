/* Stand-in for the framework's geometry object (thunderheadeng.geometry.objs): an immutable set
 * of primitives (faces, curves, points) in one coordinate frame. Primitive type bits: 1 faces,
 * 2 curves, 4 points. */
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

public interface IGeom extends Serializable
	{
	/** A primitive found by a search, with its index among the geometry's primitives. */
	public static class FoundPrimitive
		{
		public final int primIx;
		public final IPrimitive prim;

		public FoundPrimitive (int primIx, IPrimitive prim)
			{
			this.primIx = primIx;
			this.prim = prim;
			}
		}

	/** The geometry with its points passed through the optimizer (e.g. welded). */
	IGeom optimize (IPointOptimizer pointOptimizer);

	/** True when the faces close a volume. */
	boolean isShell ();

	boolean isAxisAlignedBlock (TransformInfo parentXform);

	/** How the geometry may be transformed. */
	IDOF getDOF ();

	/** How the geometry may be transformed and keep its kind. */
	IDOF getRetainingDOF ();

	IGeom transform (TransformInfo ti, int options);

	/** Number of primitives whose type bit is in types. */
	int getNumPrims (int types);

	/** Type bits of the primitives from offset on, one per primitive. */
	Iterator<Byte> iteratePrimTypes (int offset);

	boolean canExplode ();

	/** Adds the primitives to prims and returns it. */
	Collection<IGeom> explode (Collection<IGeom> prims);

	/** Adds the bounds to aabb and returns it. */
	AABox getBoundingBox (AABox aabb);

	void pickBox (Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
		throws CancelObjectPicking;

	/** Reports where the ray rayBegin + t*rayDirN, t in [0,maxDist], meets the primitives. */
	void pickPoints (IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
		Vector3d rayDirN, double maxDist, ITest<AABox> tester);

	/** Marks the primitives whose bounds pass the test. */
	void find (ITest<AABox> test, IResult<? super FoundPrimitive> result);

	/** Marks every primitive, in order. */
	void getAll (IResult<? super IPrimitive> result);

	/** True when there are no primitives (ignoring points when ignorePoints). */
	default boolean isEmpty (boolean ignorePoints)
		{
		return getNumPrims (ignorePoints ? 3 : 7) == 0;
		}
	}
