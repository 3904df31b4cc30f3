package evdator.mv.snappers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;

/**
 * Snaps to the points of a square grid on a horizontal plane (height z, model length units); a
 * spacing of 0 snaps anywhere on the plane.
 */
public class GridSnapper implements ISnapConstraint {
	private final double d_z;
	private final double d_spacing;
	private final Plane3d d_plane;

	public GridSnapper(double z, double spacing) {
		d_z = z;
		d_spacing = spacing;
		d_plane = new Plane3d(0, 0, 1, -z);
	}

	/** The grid point nearest to p's projection onto the plane. */
	private Point3d snap(Point3d p) {
		Point3d s = new Point3d(p.x, p.y, d_z);
		if (d_spacing > 0) {
			s.x = Math.rint(s.x / d_spacing) * d_spacing;
			s.y = Math.rint(s.y / d_spacing) * d_spacing;
		}
		return s;
	}

	private IsectInfo isect(Point3d p) {
		return new IsectInfo(GeomType.INFINITE, this, p, null, () -> new Vector3d(0, 0, 1), null, null, null);
	}

	@Override
	public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Vector3d viewDir, Point3d rayBegin, Vector3d rayDir) {
		Point3d p = Inter3D.rayPlaneIntersection(rayBegin, rayDir, d_plane, 1e-9);
		return p == null ? null : new Pair<>(p, List.of(isect(snap(p))));
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
		return List.of(isect(snap(p)));
	}

	@Override
	public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir) {
		List<IsectInfo> result = new ArrayList<>(snaps.size());
		for (IsectInfo s : snaps) {
			validateProgress.run();
			Point3d p = projectionDir != null ? Inter3D.linePlaneIntersection(s.isectPoint, projectionDir, d_plane, 1e-9) : null;
			result.add(s.moveTo(snap(p != null ? p : s.isectPoint)));
		}
		return result;
	}

	/** The grid moved by xform (its height follows the transformed origin of the plane). */
	@Override
	public ISnapConstraint transform(Matrix4d xform) {
		Point3d o = new Point3d(0, 0, d_z);
		xform.transform(o);
		return new GridSnapper(o.z, d_spacing);
	}
}
