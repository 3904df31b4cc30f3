/* Stand-in for the 3D scene framework's preview that shows nothing (thunderheadeng.scene3d.transformpreview). */
package thunderheadeng.scene3d.transformpreview;

import javax.vecmath.Matrix4d;

public final class EmptyTransformPreview implements ITransformPreview
	{
	public static final EmptyTransformPreview INSTANCE = new EmptyTransformPreview();

	private EmptyTransformPreview() { }

	@Override public void setTransform (Matrix4d xform) { }
	@Override public void setCopyMode (boolean copyMode) { }
	@Override public void end() { }
	}
