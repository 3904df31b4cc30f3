/* Stand-in for the framework's plot series interface (thunderheadeng.gui): the points (x, y) of a
 * curve, read by index, and how it is drawn. */
package thunderheadeng.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.stream.IntStream;

public interface ISeries
	{
	String getName ();
	Color getColor ();
	/** Marker style: 6 circle, 7 square, 8 triangle, 9 diamond, 10 cross, 11 plus, 12 filled circle, 13 filled square; others none. */
	int getMarkStyle ();
	/** Line style: 0 solid, 1 dashed, 2 dotted, 3 dash-dot, 4 long dashes; others none. */
	int getLineStyle ();
	int getLineWidth ();
	IntStream getIndices ();
	IntToDoubleFunction getX ();
	IntToDoubleFunction getY ();

	/** Widens b (min x, max x, min y, max y) to take in the finite points of s. */
	static void addBounds (ISeries s, double[] b)
		{
		IntToDoubleFunction x = s.getX(), y = s.getY();
		s.getIndices().forEach (i ->
			{
			double xv = x.applyAsDouble (i), yv = y.applyAsDouble (i);
			if (Double.isFinite (xv) && Double.isFinite (yv))
				{
				b[0] = Math.min (b[0], xv);
				b[1] = Math.max (b[1], xv);
				b[2] = Math.min (b[2], yv);
				b[3] = Math.max (b[3], yv);
				}
			});
		}
	}
