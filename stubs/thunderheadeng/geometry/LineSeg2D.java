/* Stand-in for the framework's 2D line segment (thunderheadeng.geometry). */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point2d;

public class LineSeg2D implements IParametric2D, Serializable
	{
	private static final long serialVersionUID = 1L;

	public final Point2d p1, p2;

	public LineSeg2D (Point2d p1, Point2d p2)
		{
		this.p1 = p1;
		this.p2 = p2;
		}

	@Override
	public Point2d get (double t)
		{
		return new Point2d (p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t);
		}

	@Override
	public boolean isLinear ()
		{
		return true;
		}
	}
