/* Stand-in for the 3D scene framework's snap-to-plane constraint (thunderheadeng.scene3d.picking). */
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.util.Pair;

public class PlanarConstraint implements ISnapConstraint
	{
	protected final Plane3d d_plane;

	public PlanarConstraint (Plane3d plane) { d_plane = plane; }

	public Plane3d getPlane() { return d_plane; }

	private IsectInfo toIsect (Point3d p)
		{
		Vector3d n = d_plane.getNormal();
		return new IsectInfo (GeomType.INFINITE, this, p, null, () -> new Vector3d (n), null, null, null);
		}

	@Override
	public Pair<Point3d, Collection<IsectInfo>> snapRay (Runnable validateProgress, Vector3d viewDir, Point3d rayBegin, Vector3d rayDir)
		{
		Point3d p = Inter3D.rayPlaneIntersection (rayBegin, rayDir, d_plane, 1e-9);
		return p == null ? null : new Pair<> (p, List.of (toIsect (p)));
		}

	@Override
	public Collection<IsectInfo> snapPoint (Runnable validateProgress, Point3d p) { return List.of (toIsect (d_plane.projectOntoPlane (p))); }

	@Override
	public Collection<IsectInfo> snapPoint (Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir)
		{
		List<IsectInfo> result = new ArrayList<>(snaps.size());
		for (IsectInfo s : snaps)
			{
			validateProgress.run();
			Point3d p = projectionDir != null ? Inter3D.linePlaneIntersection (s.isectPoint, projectionDir, d_plane, 1e-9) : null;
			result.add (s.moveTo (p != null ? p : d_plane.projectOntoPlane (s.isectPoint)));
			}
		return result;
		}

	@Override
	public ISnapConstraint transform (Matrix4d xform)
		{
		Point3d p = d_plane.projectOntoPlane (new Point3d());
		xform.transform (p);
		Matrix4d nt = new Matrix4d (xform);
		nt.invert();
		nt.transpose();
		Vector3d n = new Vector3d (d_plane.getNormal());
		nt.transform (n);
		n.normalize();
		return new PlanarConstraint (new Plane3d (n, p));
		}
	}
