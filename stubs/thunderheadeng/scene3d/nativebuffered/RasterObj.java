/* Stand-in for the 3D renderer's image-on-a-plane object (thunderheadeng.scene3d.nativebuffered): keeps image and opacity. */
package thunderheadeng.scene3d.nativebuffered;

public class RasterObj extends Object3D
	{
	private static final long serialVersionUID = 1L;
	private transient NativeImageMgr.NativeImage d_image;
	private float d_opacity = 1;

	public NativeImageMgr.NativeImage getImage() { return d_image; }
	public void setImage (NativeImageMgr.NativeImage image) { d_image = image; }
	public float getOpacity() { return d_opacity; }
	public void setOpacity (float opacity) { d_opacity = opacity; }
	}
