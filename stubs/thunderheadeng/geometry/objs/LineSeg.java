/* Stand-in for the framework's line segment primitive (thunderheadeng.geometry.objs), p1 (t=0) to
 * p2 (t=1). */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;

public class LineSeg extends APrimitive implements ICurve
	{
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg (Point3d p1, Point3d p2)
		{
		this.p1 = new Point3d (p1);
		this.p2 = new Point3d (p2);
		}

	public double length ()
		{
		return p1.distance (p2);
		}

	public double lengthSq ()
		{
		return p1.distanceSquared (p2);
		}

	public Point3d get (double t)
		{
		return Util3D.interp (p1, p2, t);
		}

	@Override
	public byte getPrimType ()
		{
		return 2;
		}

	@Override
	protected Point3d[] corners ()
		{
		return new Point3d[] { p1, p2 };
		}

	@Override
	public Mesh getSegments (double error)
		{
		return new Mesh (new Point3d[] { p1, p2 }, new int[] { 0, 1 }, (byte) 1);
		}

	@Override
	public IGeom transform (TransformInfo ti, int options)
		{
		return ti.isIdentity () ? this : new LineSeg (Util3D.xform (ti.getMatrix (), p1), Util3D.xform (ti.getMatrix (), p2));
		}

	/** The segment point nearest the ray is reported when the tester accepts it. */
	@Override
	protected void pickPrim (IIsectCollector isects, Object source, int primIx, Point3d rayBegin, Vector3d rayDirN, double maxDist,
		ITest<AABox> tester)
		{
		Point3d onSeg = new Point3d (), onRay = new Point3d ();
		Point3d rayEnd = Util3D.linePoint (rayBegin, rayDirN, maxDist == Double.MAX_VALUE ? 1e12 : maxDist);
		if (!Inter3D.getNearestPointsLinesegLineseg (p1, p2, Util3D.vector (p1, p2), rayBegin, rayEnd, Util3D.vector (rayBegin, rayEnd),
			onSeg, onRay))
			onSeg.set (p1);
		if (tester == null || tester.test (new AABox (onSeg)).positive)
			isects.addNonFace (source, onSeg, (byte) 2, primIx);
		}
	}
