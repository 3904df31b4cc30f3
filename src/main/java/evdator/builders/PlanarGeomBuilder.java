package evdator.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

import evdator.EvdatorApp;
import evdator.actions.MerlinOpImpl;
import evdator.actions.UIHook;
import evdator.data.EvdatorData;
import evdator.data.schematics.Floor;
import evdator.data.schematics.geom.ISchematicRoom;
import evdator.geom.Geometry;

/**
 * Settings and state of a tool that draws a flat outline in a horizontal plane (at the Z location)
 * and, when it is done, hands the shape to its {@link IGeomBuilder} (e.g. to make a room). The
 * room type and height are kept here too ({@link ISchematicRoom#TYPE}, {@link ISchematicRoom#HEIGHT}).
 */
public abstract class PlanarGeomBuilder extends evdator.util.MerlinProps implements IDimensionLabelSrc
	{
	/** Makes model objects from a finished shape. */
	public interface IGeomBuilder
		{
		void build(EvdatorData md, PlanarGeomBuilder builder, IGeom shape);
		}

	public static final TypedProp<UnitDouble> Z_LOC = TypedProps.newProp("PlanarGeomBuilder.Z_LOC", UnitDouble.class, new UnitDouble(0.0, Geometry.LENGTH_UNIT));
	/** change: a shape was finished and handed on */
	public static final Object COMPLETED = "PlanarGeomBuilder.COMPLETED";
	/** change: the shape being drawn was dropped */
	public static final Object CANCELLED = "PlanarGeomBuilder.CANCELLED";

	private final IGeomBuilder d_geomBuilder;

	/** The Z location and room height start from the active level (if there is one). */
	protected PlanarGeomBuilder(IGeomBuilder geomBuilder)
		{
		d_geomBuilder = geomBuilder;
		EvdatorData md = EvdatorApp.getAppData();
		Floor floor = md != null ? md.activeFloor() : null;
		if(floor != null)
			{
			setZLoc(floor.getWorkingZ());
			set(ISchematicRoom.HEIGHT, floor.getDefaultHeight());
			}
		}

	public UnitDouble getZLoc()
		{
		return get(Z_LOC);
		}

	public void setZLoc(UnitDouble z)
		{
		set(Z_LOC, z);
		}

	protected double getZ()
		{
		return getZLoc().getValue(Geometry.LENGTH_UNIT);
		}

	/** The outline drawn so far (model length units, X-Y plane), null while there is none. */
	public Shape getShape()
		{
		List<Point2d> pts = getOutline();
		if(pts.size() < 2)
			return null;
		Path2D.Double path = new Path2D.Double();
		path.moveTo(pts.get(0).x, pts.get(0).y);
		for(Point2d p : pts.subList(1, pts.size()))
			path.lineTo(p.x, p.y);
		if(isClosed())
			path.closePath();
		return path;
		}

	/** Points of the outline in drawing order. */
	protected abstract List<Point2d> getOutline();

	/** Whether the outline is a closed loop. */
	protected abstract boolean isClosed();

	/** Midpoints and lengths of the outline's sides, for the dimension labels. */
	@Override
	public List<Pair<Point3d, Double>> getDimensions()
		{
		List<Point2d> pts = getOutline();
		List<Pair<Point3d, Double>> dims = new ArrayList<>();
		double z = getZ();
		int n = isClosed() ? pts.size() : pts.size() - 1;
		for(int i = 0; i < n && pts.size() > 1; i++)
			{
			Point2d a = pts.get(i), b = pts.get((i + 1) % pts.size());
			if(a.distance(b) > 0)
				dims.add(new Pair<>(new Point3d((a.x + b.x) / 2, (a.y + b.y) / 2, z), a.distance(b)));
			}
		return dims;
		}

	/** Points of a loop at the Z location. */
	protected Point3d[] to3d(List<Point2d> pts)
		{
		double z = getZ();
		return pts.stream().map(p -> new Point3d(p.x, p.y, z)).toArray(Point3d[]::new);
		}

	/**
	 * Hands shape to the geometry builder in a model operation (c: the component that asked), then
	 * tells observers the shape is complete.
	 */
	protected void finish(Component c, IGeom shape)
		{
		if(d_geomBuilder != null)
			UIHook.run(c, getClass().getSimpleName() + ".complete", new MerlinOpImpl((app, md) -> d_geomBuilder.build(md, this, shape)), 0);
		firePropChanged(COMPLETED);
		}
	}
