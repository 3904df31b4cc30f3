/* Stand-in for the 3D scene framework's offset snap constraint (thunderheadeng.scene3d.tools.constraint): hits found by picking
   are moved by a fixed offset; without hits the backup constraint decides. */
package thunderheadeng.scene3d.tools.constraint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

public class OffsetPointConstraint implements ISnapConstraint
	{
	private final ISnapConstraint d_backup;
	private final Vector3d d_offset;

	public OffsetPointConstraint (ISnapConstraint backup, Vector3d offset)
		{
		d_backup = backup;
		d_offset = new Vector3d (offset);
		}

	@Override
	public Pair<Point3d, Collection<IsectInfo>> snapRay (Runnable validateProgress, Vector3d viewDir, Point3d rayBegin, Vector3d rayDir)
		{
		return d_backup.snapRay (validateProgress, viewDir, rayBegin, rayDir);
		}

	@Override
	public Collection<IsectInfo> snapPoint (Runnable validateProgress, Point3d p) { return d_backup.snapPoint (validateProgress, p); }

	@Override
	public Collection<IsectInfo> snapPoint (Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir)
		{
		if (snaps.isEmpty())
			return d_backup.snapPoint (validateProgress, snaps, projectionDir);
		List<IsectInfo> result = new ArrayList<>(snaps.size());
		for (IsectInfo s : snaps)
			{
			Point3d p = new Point3d (s.isectPoint);
			p.add (d_offset);
			result.add (s.moveTo (p));
			}
		return result;
		}

	@Override
	public ISnapConstraint transform (Matrix4d xform)
		{
		Vector3d off = new Vector3d (d_offset);
		xform.transform (off);
		return new OffsetPointConstraint (d_backup.transform (xform), off);
		}
	}
