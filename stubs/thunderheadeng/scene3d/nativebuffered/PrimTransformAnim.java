/* Stand-in for the 3D renderer's fixed display transform (thunderheadeng.scene3d.nativebuffered). */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

public class PrimTransformAnim implements IPrimTransformAnim
	{
	private final Matrix4d d_xform;

	public PrimTransformAnim (Matrix4d xform) { d_xform = new Matrix4d (xform); }

	@Override public Matrix4d getTransform() { return new Matrix4d (d_xform); }
	}
