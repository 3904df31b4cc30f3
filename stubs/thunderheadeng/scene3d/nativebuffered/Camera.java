/* Stand-in for the 3D renderer's camera (thunderheadeng.scene3d.nativebuffered): eye, target, up, zoom and clip planes, with the
   view and projection matrices they give. capture/restore move the state to and from a CameraRecord. */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public abstract class Camera
	{
	/** Far distance used for the matrices when the far plane is at infinity. */
	private static final double FAR_LIMIT = 1e6;

	protected final Point3d d_loc = new Point3d (0, 0, 1);
	protected final Point3d d_ref = new Point3d();
	protected final Vector3d d_up = new Vector3d (0, 1, 0);
	protected double d_zoom = 1;
	protected final Point2d d_zoomLoc = new Point2d();
	protected double d_near = 0.1;
	protected double d_far = Double.POSITIVE_INFINITY;

	/** Frustum shape of a camera type. */
	public abstract static class FrustumRecord implements Serializable
		{
		private static final long serialVersionUID = 1L;
		}

	public abstract Camera createCopyCam();
	protected abstract FrustumRecord getFrustum();
	/** Takes the frustum if it is of this camera's type. */
	protected abstract void setFrustum (FrustumRecord frustum);
	protected abstract Matrix4d getProjection (double aspect, double near, double far);

	/** A camera of the type the record's frustum names, in the record's state. */
	public static Camera fromRecord (CameraRecord r)
		{
		Camera c = r.frustum instanceof OrthoCamera.FrustumRecord ? new OrthoCamera() : new PerspectiveCamera();
		c.restore (r);
		return c;
		}

	public CameraRecord capture() { return new CameraRecord (d_loc, d_ref, d_up, d_zoom, d_zoomLoc, d_near, d_far, getFrustum()); }

	public void restore (CameraRecord r)
		{
		d_loc.set (r.loc);
		d_ref.set (r.ref);
		d_up.set (r.up);
		d_zoom = r.zoom;
		d_zoomLoc.set (r.zoomLoc);
		d_near = r.near;
		d_far = r.far;
		setFrustum (r.frustum);
		}

	protected <C extends Camera> C copyTo (C c)
		{
		c.restore (capture());
		return c;
		}

	public Point3d getLocation() { return new Point3d (d_loc); }
	public Point3d getReference() { return new Point3d (d_ref); }
	public Vector3d getUp() { return new Vector3d (d_up); }
	public double getZoom() { return d_zoom; }

	public void lookAt (Point3d loc, Point3d ref, Vector3d up)
		{
		d_loc.set (loc);
		d_ref.set (ref);
		d_up.set (up);
		}

	public void setZoom (double zoom, Point2d zoomLoc)
		{
		d_zoom = zoom;
		d_zoomLoc.set (zoomLoc);
		}

	/** World to eye coordinates (eye at the origin looking down -Z). */
	public Matrix4d getViewMatrix()
		{
		Vector3d f = new Vector3d();
		f.sub (d_ref, d_loc);
		if (f.lengthSquared() == 0)
			f.set (0, 0, -1);
		f.normalize();
		Vector3d s = new Vector3d();
		s.cross (f, d_up);
		if (s.lengthSquared() < 1e-24)
			s.cross (f, Math.abs (f.z) < 0.9 ? new Vector3d (0, 0, 1) : new Vector3d (0, 1, 0));
		s.normalize();
		Vector3d u = new Vector3d();
		u.cross (s, f);
		Matrix4d m = new Matrix4d (s.x, s.y, s.z, 0, u.x, u.y, u.z, 0, -f.x, -f.y, -f.z, 0, 0, 0, 0, 1);
		Vector3d t = new Vector3d (d_loc);
		m.transform (t);
		m.setColumn (3, -t.x, -t.y, -t.z, 1);
		return m;
		}

	/** Eye to clip coordinates, with zoom and zoom location applied. */
	public Matrix4d getProjectionMatrix (double aspect)
		{
		double far = Double.isInfinite (d_far) ? Math.max (FAR_LIMIT, d_near * FAR_LIMIT) : d_far;
		Matrix4d p = getProjection (aspect, d_near, far);
		Matrix4d z = new Matrix4d (d_zoom, 0, 0, -d_zoom * d_zoomLoc.x, 0, d_zoom, 0, -d_zoom * d_zoomLoc.y, 0, 0, 1, 0, 0, 0, 0, 1);
		z.mul (p);
		return z;
		}
	}
