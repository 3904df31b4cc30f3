/* Stand-in for the 3D renderer's shared text style (thunderheadeng.scene3d.nativebuffered): font size and padding of labels. */
package thunderheadeng.scene3d.nativebuffered;

public class TextRenderer
	{
	private int d_fontSize = 12;
	private int[] d_padding = { 0, 0, 0, 0 };

	public int getFontSize() { return d_fontSize; }
	public void setFontSize (int size) { d_fontSize = size; }
	/** Top, left, bottom, right padding in pixels. */
	public int[] getPadding() { return d_padding.clone(); }
	public void setPadding (int[] padding) { d_padding = padding.clone(); }
	}
