/* Stand-in for the framework's 3D ray (thunderheadeng.geometry): an origin, a direction and a
 * length. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Ray3d implements Serializable
	{
	private static final long serialVersionUID = 1L;

	public final Point3d origin;
	public final Vector3d dir;
	public final double length;

	public Ray3d (Point3d origin, Vector3d dir, double length)
		{
		this.origin = new Point3d (origin);
		this.dir = new Vector3d (dir);
		this.length = length;
		}
	}
