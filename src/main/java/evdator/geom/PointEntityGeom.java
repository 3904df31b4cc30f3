package evdator.geom;

import java.util.function.Consumer;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * The geometry of an object placed at a point (a junction, a source): the point, taking up a cube
 * of the given size around it. Moving it makes a new geometry of the same kind through
 * {@link #newPoint(Point3d)}.
 */
public abstract class PointEntityGeom extends Point {
	private static final long serialVersionUID = 1L;

	public final Point3d location;
	/** edge length of the cube the entity takes up, in model units */
	public final double size;

	protected PointEntityGeom(Point3d location, double size) {
		super(location);
		this.location = new Point3d(location);
		this.size = size;
	}

	@Override
	public abstract PointEntityGeom newPoint(Point3d loc);

	@Override
	protected Point3d[] corners() {
		double h = size / 2;
		Point3d[] corners = new Point3d[8];
		for(int i = 0; i < 8; i++)
			corners[i] = new Point3d(location.x + ((i & 1) == 0 ? -h : h), location.y + ((i & 2) == 0 ? -h : h), location.z + ((i & 4) == 0 ? -h : h));
		return corners;
	}

	@Override
	public abstract void generateManipHandles(Consumer<? super IHandle> handles);

	/** Drags the entity to a new point; subclasses say how picks snap and where it may go. */
	public abstract static class Handle implements IHandle {
		private PointEntityGeom d_geom;

		protected Handle(PointEntityGeom geom) {
			d_geom = geom;
		}

		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(d_geom);
		}

		@Override
		public void begin(Point3d handleLoc, ISnapConstraint constraint) {}

		@Override
		public Object modify(IsectInfo constraintInfo, Point3d newLoc) {
			d_geom = d_geom.newPoint(newLoc);
			return d_geom;
		}

		@Override
		public Object end() {
			return d_geom;
		}
	}
}
