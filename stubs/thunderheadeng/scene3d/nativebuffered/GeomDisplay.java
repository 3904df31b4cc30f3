/* Stand-in for the 3D renderer's geometry display (thunderheadeng.scene3d.nativebuffered): keeps the display geometry its
   source gives (fetched on creation, update and source change), its text source and transform animation. Nothing is drawn. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.text.EmptyTextSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

public class GeomDisplay extends Object3D implements IDisplayable
	{
	private static final long serialVersionUID = 1L;
	private final transient INativeDisplayProps d_props;
	private transient IDisplayableGeomSrc d_src;
	private transient IPrimTransformAnim d_anim;
	private transient IDisplayableTextSrc d_text;
	private transient DisplayGeom d_geom = DisplayGeom.EMPTY;

	public GeomDisplay (INativeDisplayProps props, IDisplayableGeomSrc src, IPrimTransformAnim anim)
		{
		this (props, src, anim, EmptyTextSrc.INSTANCE, null);
		}

	public GeomDisplay (INativeDisplayProps props, IDisplayableGeomSrc src, IPrimTransformAnim anim, IDisplayableTextSrc text, Matrix4d xform)
		{
		d_props = props;
		d_src = src;
		d_anim = anim;
		d_text = text != null ? text : EmptyTextSrc.INSTANCE;
		setTransform (xform);
		update();
		}

	/** Takes the current display geometry from the source again. */
	public void update()
		{
		DisplayGeom g = d_src != null ? d_src.getDisplayGeom (d_props) : null;
		d_geom = g != null ? g : DisplayGeom.EMPTY;
		}

	public IDisplayableGeomSrc getSource() { return d_src; }

	public void setSource (IDisplayableGeomSrc src)
		{
		d_src = src;
		update();
		}

	public DisplayGeom getDisplayGeom() { return d_geom; }
	public IDisplayProps getDisplayProps() { return d_props; }
	public IDisplayableTextSrc getTextSource() { return d_text; }
	public void setTextSource (IDisplayableTextSrc text) { d_text = text != null ? text : EmptyTextSrc.INSTANCE; }
	public IPrimTransformAnim getTransformAnim() { return d_anim; }
	public void setTransformAnim (IPrimTransformAnim anim) { d_anim = anim; }

	@Override
	public void getBounds (BoundsCalculator bc)
		{
		if (d_geom.node.getNumPrims (7) == 0)
			return;
		Matrix4d m = getTransform();
		if (d_anim != null)
			{
			Matrix4d a = d_anim.getTransform();
			if (m != null)
				a.mul (m);
			m = a;
			}
		bc.add (d_geom.node.getBoundingBox (new AABox()), m);
		}
	}
