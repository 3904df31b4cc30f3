package evdator.builders;

import java.awt.Component;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.Quad;

/** Draws an axis-aligned rectangle from two opposite corners. */
public class RectBuilder extends PlanarGeomBuilder
	{
	/** change: the first corner was set */
	public static final Object P1_SET = "RectBuilder.P1_SET";
	/** change: the second corner was set */
	public static final Object P2_SET = "RectBuilder.P2_SET";

	/** change: a corner moved with the pointer */
	private static final Object CORNER_MOVED = "RectBuilder.CORNER_MOVED";

	private Point2d d_p1, d_p2;

	public RectBuilder(IGeomBuilder geomBuilder)
		{
		super(geomBuilder);
		}

	public Point2d getP1() { return d_p1; }

	public Point2d getP2() { return d_p2; }

	/** Sets the first corner; fixed is false while it only follows the pointer. */
	public void setP1(Point2d p, boolean fixed)
		{
		d_p1 = p;
		firePropChanged(fixed ? P1_SET : CORNER_MOVED);
		}

	/** Sets the second corner; fixed is false while it only follows the pointer. */
	public void setP2(Point2d p, boolean fixed)
		{
		d_p2 = p;
		firePropChanged(fixed ? P2_SET : CORNER_MOVED);
		}

	/** Makes the rectangle (when both corners differ in X and Y) and starts over. */
	public void complete(Component c)
		{
		if(d_p1 != null && d_p2 != null && d_p1.x != d_p2.x && d_p1.y != d_p2.y)
			{
			Point3d[] pts = to3d(getOutline());
			Quad quad = new Quad(pts[0], pts[1], pts[2], pts[3]);
			pause();
			d_p1 = d_p2 = null;
			finish(c, quad);
			firePropChanged(P1_SET);
			firePropChanged(P2_SET);
			resume();
			}
		}

	public void cancel()
		{
		pause();
		d_p1 = d_p2 = null;
		firePropChanged(CANCELLED);
		resume();
		}

	/** The four corners, counter-clockwise seen from above. */
	@Override
	protected List<Point2d> getOutline()
		{
		if(d_p1 == null || d_p2 == null)
			return List.of();
		double x0 = Math.min(d_p1.x, d_p2.x), x1 = Math.max(d_p1.x, d_p2.x);
		double y0 = Math.min(d_p1.y, d_p2.y), y1 = Math.max(d_p1.y, d_p2.y);
		return List.of(new Point2d(x0, y0), new Point2d(x1, y0), new Point2d(x1, y1), new Point2d(x0, y1));
		}

	@Override
	protected boolean isClosed() { return true; }
	}
