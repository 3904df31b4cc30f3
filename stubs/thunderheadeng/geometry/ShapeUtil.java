/* Stand-in for the framework's java.awt shape helpers (thunderheadeng.geometry). Angles are in
 * radians. */
package thunderheadeng.geometry;

import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.List;

import javax.vecmath.Point2d;

public final class ShapeUtil
	{
	private static final int CURVE_STEPS = 16;

	private ShapeUtil ()
		{
		}

	public static Ellipse2D.Double newCircle (double radius)
		{
		return new Ellipse2D.Double (-radius, -radius, 2 * radius, 2 * radius);
		}

	/** Open arc about (cx,cy) from start through extent; ccw false runs it clockwise. */
	public static Arc2D.Double newCircularArc (double cx, double cy, double radius, double start, double extent, boolean ccw)
		{
		// java.awt arcs turn counter-clockwise in a y-down frame, so angles are negated for y-up.
		double s = -Math.toDegrees (start), e = -Math.toDegrees (extent);
		if (!ccw)
			e = -e;
		return new Arc2D.Double (cx - radius, cy - radius, 2 * radius, 2 * radius, s, e, Arc2D.OPEN);
		}

	/** Appends the curves as one closed sub-path. */
	public static void appendAsSubPath (Path2D path, List<? extends IParametric2D> curves)
		{
		boolean first = true;
		for (IParametric2D curve : curves)
			{
			int steps = curve.isLinear () ? 1 : CURVE_STEPS;
			for (int i = first ? 0 : 1; i <= steps; i++)
				{
				Point2d p = curve.get ((double) i / steps);
				if (first)
					path.moveTo (p.x, p.y);
				else
					path.lineTo (p.x, p.y);
				first = false;
				}
			}
		if (!first)
			path.closePath ();
		}
	}
