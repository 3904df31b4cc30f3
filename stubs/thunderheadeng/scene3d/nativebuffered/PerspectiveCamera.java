/* Stand-in for the 3D renderer's perspective camera (thunderheadeng.scene3d.nativebuffered). */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

public class PerspectiveCamera extends Camera
	{
	private double d_fovY = Math.toRadians (65);

	/** Vertical field of view in radians. */
	public static final class FrustumRecord extends Camera.FrustumRecord
		{
		private static final long serialVersionUID = 1L;
		public final double fovY;

		public FrustumRecord (double fovY) { this.fovY = fovY; }

		@Override public boolean equals (Object o) { return o instanceof FrustumRecord f && f.fovY == fovY; }
		@Override public int hashCode() { return Double.hashCode (fovY); }
		@Override public String toString() { return "fovY=" + Math.toDegrees (fovY); }
		}

	@Override public Camera createCopyCam() { return copyTo (new PerspectiveCamera()); }
	@Override protected Camera.FrustumRecord getFrustum() { return new FrustumRecord (d_fovY); }

	@Override
	protected void setFrustum (Camera.FrustumRecord frustum)
		{
		if (frustum instanceof FrustumRecord f)
			d_fovY = f.fovY;
		}

	@Override
	protected Matrix4d getProjection (double aspect, double near, double far)
		{
		double f = 1 / Math.tan (d_fovY / 2);
		return new Matrix4d (f / aspect, 0, 0, 0, 0, f, 0, 0, 0, 0, (far + near) / (near - far), 2 * far * near / (near - far), 0, 0, -1, 0);
		}
	}
