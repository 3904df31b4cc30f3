/* Stand-in for the 3D scene framework's snap constraint (thunderheadeng.scene3d.picking): maps cursor rays and points to snap hits. */
package thunderheadeng.scene3d.picking;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

public interface ISnapConstraint
	{
	/** Ray point and hits for a cursor ray, or null when the ray gives none. */
	Pair<Point3d, Collection<IsectInfo>> snapRay (Runnable validateProgress, Vector3d viewDir, Point3d rayBegin, Vector3d rayDir);

	Collection<IsectInfo> snapPoint (Runnable validateProgress, Point3d p);

	/** Filters or moves pick hits; projectionDir (may be null) is the direction to project along. */
	Collection<IsectInfo> snapPoint (Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir);

	ISnapConstraint transform (Matrix4d xform);
	}
