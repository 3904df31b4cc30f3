/* Stand-in base of the framework's primitives (thunderheadeng.geometry.objs): one face, curve or
 * point given by its corner points. */
package thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;

public abstract class APrimitive extends AGeom implements IPrimitive
	{
	private static final long serialVersionUID = 1L;

	/** Corner points, for bounds and box picking. */
	protected abstract Point3d[] corners ();

	/** Reports the ray hit of this primitive as primitive primIx of source. */
	protected abstract void pickPrim (IIsectCollector isects, Object source, int primIx, Point3d rayBegin, Vector3d rayDirN,
		double maxDist, ITest<AABox> tester);

	protected void pickBoxPrim (Object source, int primIx, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking
		{
		for (Point3d p : corners ())
			if (region.contains (p))
				{
				isects.addNonFace (source, primIx);
				return;
				}
		}

	@Override
	public void getAll (IResult<? super IPrimitive> result)
		{
		result.mark (this, Containment.INSIDE);
		}

	@Override
	public int getNumPrims (int types)
		{
		return (types & getPrimType ()) != 0 ? 1 : 0;
		}

	@Override
	public boolean canExplode ()
		{
		return false;
		}

	@Override
	public Collection<IGeom> explode (Collection<IGeom> prims)
		{
		prims.add (this);
		return prims;
		}

	@Override
	public AABox getBoundingBox (AABox aabb)
		{
		for (Point3d p : corners ())
			aabb.add (p);
		return aabb;
		}
	}
