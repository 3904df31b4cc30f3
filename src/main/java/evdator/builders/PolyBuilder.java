package evdator.builders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.PolygonGeom;

/** Draws a polygon point by point; closing it makes the shape. */
public class PolyBuilder extends PlanarGeomBuilder
	{
	/** change: a point was added */
	public static final Object POINT_ADDED = "PolyBuilder.POINT_ADDED";
	/** change: the last point was taken away */
	public static final Object POINT_REMOVED = "PolyBuilder.POINT_REMOVED";

	private final List<Point2d> d_points = new ArrayList<>();

	public PolyBuilder(IGeomBuilder geomBuilder)
		{
		super(geomBuilder);
		}

	/** Adds p unless it repeats the last point. */
	public void addPoint(Point2d p)
		{
		if(!d_points.isEmpty() && d_points.get(d_points.size() - 1).equals(p))
			return;
		d_points.add(new Point2d(p));
		firePropChanged(POINT_ADDED);
		}

	public boolean canClosePoly()
		{
		return d_points.size() >= 3;
		}

	public boolean canCancelPoly()
		{
		return !d_points.isEmpty();
		}

	/** Closes the polygon (three points at least), makes the shape and starts over. */
	public void closePoly(Object source)
		{
		if(!canClosePoly())
			return;
		Point3d[] loop = to3d(d_points);
		pause(source);
		d_points.clear();
		finish(source instanceof Component c ? c : null, new PolygonGeom(new Point3d[][] { loop }));
		resume();
		}

	public void cancel()
		{
		pause();
		d_points.clear();
		firePropChanged(CANCELLED);
		resume();
		}

	@Override
	protected List<Point2d> getOutline()
		{
		return d_points;
		}

	@Override
	protected boolean isClosed()
		{
		return false;
		}
	}
