/* Stand-in for the 3D scene framework's cursor snap state (thunderheadeng.scene3d.navtools): the point under the cursor on the
   active constraint and the snap hits found there. */
package thunderheadeng.scene3d.navtools;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.picking.IsectInfo;

public class SnapPoint
	{
	/** Cursor point on the constraint, also without hits. */
	public Point3d referenceSnap = new Point3d();
	public Collection<IsectInfo> snaps = List.of();

	public Collection<IsectInfo> getFinalSnaps() { return snaps; }

	public IsectInfo getFinalSnap() { return snaps.isEmpty() ? null : snaps.iterator().next(); }

	/** Location of the first hit, or null without hits. */
	public Point3d getFinalSnapLocation()
		{
		IsectInfo s = getFinalSnap();
		return s != null ? s.isectPoint : null;
		}

	public SnapPoint copy()
		{
		SnapPoint c = new SnapPoint();
		c.referenceSnap = new Point3d (referenceSnap);
		c.snaps = List.copyOf (snaps);
		return c;
		}

	public void clear()
		{
		referenceSnap = new Point3d();
		snaps = List.of();
		}
	}
