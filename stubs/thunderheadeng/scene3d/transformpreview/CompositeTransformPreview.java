/* Stand-in for the 3D scene framework's preview made of several previews (thunderheadeng.scene3d.transformpreview). */
package thunderheadeng.scene3d.transformpreview;

import java.util.List;

import javax.vecmath.Matrix4d;

public class CompositeTransformPreview implements ITransformPreview
	{
	private final List<ITransformPreview> d_parts;

	public CompositeTransformPreview (List<ITransformPreview> parts) { d_parts = List.copyOf (parts); }

	@Override public void setTransform (Matrix4d xform) { d_parts.forEach (p -> p.setTransform (xform)); }
	@Override public void setCopyMode (boolean copyMode) { d_parts.forEach (p -> p.setCopyMode (copyMode)); }
	@Override public void end() { d_parts.forEach (ITransformPreview::end); }
	}
