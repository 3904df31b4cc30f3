/* Stand-in for the 3D renderer's text label (thunderheadeng.scene3d.nativebuffered): keeps string, color, location and anchor. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

public class StringRenderer extends Object3D implements IDisplayable
	{
	private static final long serialVersionUID = 1L;
	private transient TextRenderer d_renderer;
	private String d_string = "";
	private Color d_color = Color.BLACK;
	private Point3d d_location = new Point3d();
	private Point3d d_anchor = new Point3d();

	public TextRenderer getRenderer() { return d_renderer; }
	public void setRenderer (TextRenderer renderer) { d_renderer = renderer; }
	public String getString() { return d_string; }
	public void setString (String s) { d_string = s; }
	public Color getColor() { return d_color; }
	public void setColor (Color c) { d_color = c; }
	public Point3d getLocation() { return d_location; }
	public void setLocation (Point3d p) { d_location = new Point3d (p); }
	/** Anchor of the text box relative to its location, each axis from 0 (low side) to 1 (high side). */
	public Point3d getAnchor() { return d_anchor; }
	public void setAnchor (Point3d a) { d_anchor = new Point3d (a); }

	@Override
	public void getBounds (BoundsCalculator bc) { bc.add (new AABox (d_location, d_location), getTransform()); }
	}
