/* Stand-in for the 3D renderer's clear pass (thunderheadeng.scene3d.nativebuffered). */
package thunderheadeng.scene3d.nativebuffered;

public class ClearableBackground implements OverlayLayout.Layer
	{
	public final boolean clearColor;
	public final boolean clearDepth;

	public ClearableBackground (boolean clearColor, boolean clearDepth)
		{
		this.clearColor = clearColor;
		this.clearDepth = clearDepth;
		}
	}
