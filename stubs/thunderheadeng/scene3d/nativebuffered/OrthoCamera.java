/* Stand-in for the 3D renderer's orthographic camera (thunderheadeng.scene3d.nativebuffered). */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

public class OrthoCamera extends Camera
	{
	private double d_height = 10;

	/** Height of the view in model length. */
	public static final class FrustumRecord extends Camera.FrustumRecord
		{
		private static final long serialVersionUID = 1L;
		public final double height;

		public FrustumRecord (double height) { this.height = height; }

		@Override public boolean equals (Object o) { return o instanceof FrustumRecord f && f.height == height; }
		@Override public int hashCode() { return Double.hashCode (height); }
		@Override public String toString() { return "height=" + height; }
		}

	@Override public Camera createCopyCam() { return copyTo (new OrthoCamera()); }
	@Override protected Camera.FrustumRecord getFrustum() { return new FrustumRecord (d_height); }

	@Override
	protected void setFrustum (Camera.FrustumRecord frustum)
		{
		if (frustum instanceof FrustumRecord f)
			d_height = f.height;
		}

	@Override
	protected Matrix4d getProjection (double aspect, double near, double far)
		{
		double h = d_height / 2, w = h * aspect;
		return new Matrix4d (1 / w, 0, 0, 0, 0, 1 / h, 0, 0, 0, 0, -2 / (far - near), -(far + near) / (far - near), 0, 0, 0, 1);
		}
	}
