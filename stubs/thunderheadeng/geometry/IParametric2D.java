/* Stand-in for the framework's parametric 2D curve (thunderheadeng.geometry): points for t in
 * [0,1]. */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;

public interface IParametric2D
	{
	Point2d get (double t);

	boolean isLinear ();
	}
