/* Stand-in base of the framework's geometry objects (thunderheadeng.geometry.objs): generic
 * behaviour worked out from the primitives that getAll reports. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.IIsectFilter;

public abstract class AGeom implements IGeom
	{
	private static final long serialVersionUID = 1L;

	/** The primitives, in order. */
	public List<IPrimitive> getPrims ()
		{
		List<IPrimitive> prims = new ArrayList<> ();
		getAll ((p, c) -> prims.add (p));
		return prims;
		}

	@Override
	public IGeom optimize (IPointOptimizer pointOptimizer)
		{
		return this;
		}

	@Override
	public boolean isShell ()
		{
		return false;
		}

	@Override
	public boolean isAxisAlignedBlock (TransformInfo parentXform)
		{
		return false;
		}

	@Override
	public IDOF getDOF ()
		{
		return IDOF.FREE;
		}

	@Override
	public IDOF getRetainingDOF ()
		{
		return IDOF.FREE;
		}

	@Override
	public int getNumPrims (int types)
		{
		int[] n = { 0 };
		getAll ((p, c) -> {
			if ((p.getPrimType () & types) != 0)
				n[0]++;
		});
		return n[0];
		}

	@Override
	public Iterator<Byte> iteratePrimTypes (int offset)
		{
		List<Byte> types = new ArrayList<> ();
		getAll ((p, c) -> types.add (p.getPrimType ()));
		return types.subList (Math.min (offset, types.size ()), types.size ()).iterator ();
		}

	@Override
	public boolean canExplode ()
		{
		return true;
		}

	@Override
	public Collection<IGeom> explode (Collection<IGeom> prims)
		{
		getAll ((p, c) -> prims.add (p));
		return prims;
		}

	@Override
	public AABox getBoundingBox (AABox aabb)
		{
		for (IPrimitive p : getPrims ())
			p.getBoundingBox (aabb);
		return aabb;
		}

	@Override
	public void pickBox (Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects)
		throws CancelObjectPicking
		{
		List<IPrimitive> prims = getPrims ();
		for (int i = 0; i < prims.size (); i++)
			if (prims.get (i) instanceof APrimitive ap)
				ap.pickBoxPrim (source, i, region, isects);
		}

	@Override
	public void pickPoints (IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases, Point3d rayBegin,
		Vector3d rayDirN, double maxDist, ITest<AABox> tester)
		{
		List<IPrimitive> prims = getPrims ();
		for (int i = 0; i < prims.size (); i++)
			{
			isects.validate ();
			if (prims.get (i) instanceof APrimitive ap)
				ap.pickPrim (isects, source, i, rayBegin, rayDirN, maxDist, tester);
			}
		}

	@Override
	public void find (ITest<AABox> test, IResult<? super FoundPrimitive> result)
		{
		List<IPrimitive> prims = getPrims ();
		for (int i = 0; i < prims.size (); i++)
			{
			Containment c = test.test (prims.get (i).getBoundingBox (new AABox ()));
			if (c.positive)
				result.mark (new FoundPrimitive (i, prims.get (i)), c);
			}
		}
	}
