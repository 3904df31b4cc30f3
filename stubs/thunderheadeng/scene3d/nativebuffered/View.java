/* Stand-in for the 3D renderer's view (thunderheadeng.scene3d.nativebuffered): a camera seen through a component's area.
   Screen points are pixels (x right, y down) with z the depth from 0 (near plane) to 1 (far plane). */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Component;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;

public class View
	{
	private Camera d_camera;
	private final Component d_surface;

	public View (Camera camera, Component surface)
		{
		d_camera = camera;
		d_surface = surface;
		}

	public Camera getCamera() { return d_camera; }
	public void setCamera (Camera camera) { d_camera = camera; }
	public Component getSurface() { return d_surface; }

	private int width() { return Math.max (1, d_surface != null ? d_surface.getWidth() : 1); }
	private int height() { return Math.max (1, d_surface != null ? d_surface.getHeight() : 1); }

	private Matrix4d worldToClip()
		{
		Matrix4d m = d_camera.getProjectionMatrix ((double) width() / height());
		m.mul (d_camera.getViewMatrix());
		return m;
		}

	public Point3d worldToScreen (Point3d p)
		{
		Point4d c = new Point4d (p.x, p.y, p.z, 1);
		worldToClip().transform (c);
		double w = c.w != 0 ? c.w : 1e-300;
		return new Point3d ((c.x / w + 1) / 2 * width(), (1 - c.y / w) / 2 * height(), (c.z / w + 1) / 2);
		}

	public Point3d screenToWorld (Point3d s)
		{
		Matrix4d inv = worldToClip();
		inv.invert();
		Point4d c = new Point4d (2 * s.x / width() - 1, 1 - 2 * s.y / height(), 2 * s.z - 1, 1);
		inv.transform (c);
		return new Point3d (c.x / c.w, c.y / c.w, c.z / c.w);
		}
	}
