/* Stand-in for the 3D renderer's saved camera state (thunderheadeng.scene3d.nativebuffered): plain data, kept in views and viewpoints. */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public final class CameraRecord implements Serializable
	{
	private static final long serialVersionUID = 1L;
	public final Point3d loc;
	public final Point3d ref;
	public final Vector3d up;
	public final double zoom;
	public final Point2d zoomLoc;
	public final double near;
	public final double far;
	public final Camera.FrustumRecord frustum;

	public CameraRecord (Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc, double near, double far, Camera.FrustumRecord frustum)
		{
		this.loc = new Point3d (loc);
		this.ref = new Point3d (ref);
		this.up = new Vector3d (up);
		this.zoom = zoom;
		this.zoomLoc = new Point2d (zoomLoc);
		this.near = near;
		this.far = far;
		this.frustum = frustum;
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof CameraRecord r && r.loc.equals (loc) && r.ref.equals (ref) && r.up.equals (up) && r.zoom == zoom
			&& r.zoomLoc.equals (zoomLoc) && r.near == near && r.far == far && Objects.equals (r.frustum, frustum);
		}

	@Override public int hashCode() { return Objects.hash (loc, ref, up, zoom, zoomLoc, near, far, frustum); }
	@Override public String toString() { return "CameraRecord[loc=" + loc + ", ref=" + ref + ", up=" + up + ", zoom=" + zoom + ", " + frustum + "]"; }
	}
