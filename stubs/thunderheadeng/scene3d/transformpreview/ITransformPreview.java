/* Stand-in for the 3D scene framework's transform preview (thunderheadeng.scene3d.transformpreview). */
package thunderheadeng.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

public interface ITransformPreview
	{
	void setTransform (Matrix4d xform);
	void setCopyMode (boolean copyMode);
	/** Ends the preview, leaving the displays as they were before it. */
	void end();
	}
