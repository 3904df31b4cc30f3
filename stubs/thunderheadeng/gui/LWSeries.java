/* Stand-in for the framework's lightweight plot series (thunderheadeng.gui): the data is reached
 * through suppliers and only held between open() and close(); bounds are computed on demand. */
package thunderheadeng.gui;

import java.awt.Color;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.stream.IntStream;

public class LWSeries implements ISeries
	{
	private final Supplier<IntStream> d_ixes;
	private final Supplier<IntToDoubleFunction> d_xSrc;
	private final Supplier<IntToDoubleFunction> d_ySrc;
	private final String d_name;
	private final Color d_color;
	private final int d_mark;
	private final int d_line;
	private final int d_width;
	private IntToDoubleFunction d_x;
	private IntToDoubleFunction d_y;
	private boolean d_boundsValid;
	private double d_minX, d_maxX, d_minY, d_maxY;

	public LWSeries (Supplier<IntStream> ixes, Supplier<IntToDoubleFunction> x, Supplier<IntToDoubleFunction> y,
		String name, Color color, int markStyle, int lineStyle, int lineWidth)
		{
		d_ixes = ixes;
		d_xSrc = x;
		d_ySrc = y;
		d_name = name;
		d_color = color;
		d_mark = markStyle;
		d_line = lineStyle;
		d_width = lineWidth;
		}

	public void open ()
		{
		if (d_x == null)
			{
			d_x = d_xSrc.get();
			d_y = d_ySrc.get();
			}
		}

	public void close ()
		{
		d_x = null;
		d_y = null;
		}

	/** Computes the bounds of the finite points. */
	public void makeBoundsValid ()
		{
		if (d_boundsValid)
			return;
		double[] b = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		ISeries.addBounds (this, b);
		if (b[0] > b[1])
			throw new IllegalStateException ("Series " + d_name + " has no finite points");
		d_minX = b[0];
		d_maxX = b[1];
		d_minY = b[2];
		d_maxY = b[3];
		d_boundsValid = true;
		}

	public double getMinX () { makeBoundsValid(); return d_minX; }
	public double getMaxX () { makeBoundsValid(); return d_maxX; }
	public double getMinY () { makeBoundsValid(); return d_minY; }
	public double getMaxY () { makeBoundsValid(); return d_maxY; }

	@Override public String getName () { return d_name; }
	@Override public Color getColor () { return d_color; }
	@Override public int getMarkStyle () { return d_mark; }
	@Override public int getLineStyle () { return d_line; }
	@Override public int getLineWidth () { return d_width; }

	@Override
	public IntStream getIndices ()
		{
		return d_ixes.get();
		}

	@Override
	public IntToDoubleFunction getX ()
		{
		open();
		return d_x;
		}

	@Override
	public IntToDoubleFunction getY ()
		{
		open();
		return d_y;
		}
	}
