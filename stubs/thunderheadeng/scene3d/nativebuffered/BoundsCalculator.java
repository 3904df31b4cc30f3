/* Stand-in for the 3D renderer's bounds accumulator (thunderheadeng.scene3d.nativebuffered). */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

public class BoundsCalculator
	{
	private final AABox d_bounds = new AABox();

	public void add (Object3D... objs)
		{
		for (Object3D o : objs)
			if (o != null && o.isVisible())
				o.getBounds (this);
		}

	/** Adds a box, first taken through xform when that is not null. */
	public void add (AABox box, Matrix4d xform)
		{
		if (box == null || !box.isValid())
			return;
		if (xform != null)
			{
			Point3d lo = box.getMin(), hi = box.getMax();
			Point3d min = new Point3d (Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
			Point3d max = new Point3d (-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
			for (int m = 0; m < 8; m++)
				{
				Point3d p = new Point3d ((m & 1) == 0 ? lo.x : hi.x, (m & 2) == 0 ? lo.y : hi.y, (m & 4) == 0 ? lo.z : hi.z);
				xform.transform (p);
				min.set (Math.min (min.x, p.x), Math.min (min.y, p.y), Math.min (min.z, p.z));
				max.set (Math.max (max.x, p.x), Math.max (max.y, p.y), Math.max (max.z, p.z));
				}
			box = new AABox (min, max);
			}
		d_bounds.add (box);
		}

	public AABox getBounds()
		{
		AABox r = new AABox();
		if (d_bounds.isValid())
			r.add (d_bounds);
		return r;
		}
	}
