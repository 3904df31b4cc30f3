/* Stand-in for the framework's 2D geometry helpers (thunderheadeng.geometry). */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

public final class Util2D
	{
	private Util2D ()
		{
		}

	public static Point2d linePoint (Point2d p, Vector2d dir, double t)
		{
		return new Point2d (p.x + dir.x * t, p.y + dir.y * t);
		}
	}
