/* Stand-in for the 3D renderer's display transform animation (thunderheadeng.scene3d.nativebuffered). */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

public interface IPrimTransformAnim
	{
	/** The transform applied to the displayed primitives. */
	Matrix4d getTransform();
	}
