/* Stand-in for the 3D renderer's scene object base (thunderheadeng.scene3d.nativebuffered): keeps visibility, selection and transform. */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

public abstract class Object3D implements Serializable
	{
	private static final long serialVersionUID = 1L;
	private boolean d_visible = true;
	private boolean d_selected;
	private Matrix4d d_xform;

	public boolean isVisible() { return d_visible; }
	public void setVisible (boolean visible) { d_visible = visible; }
	public boolean isSelected() { return d_selected; }
	public void setSelected (boolean selected) { d_selected = selected; }

	/** Local-to-world transform, null for identity. */
	public Matrix4d getTransform() { return d_xform; }
	public void setTransform (Matrix4d xform) { d_xform = xform == null ? null : new Matrix4d (xform); }

	/** Adds the world bounds of this object to bc; objects without extent add nothing. */
	public void getBounds (BoundsCalculator bc) { }
	}
