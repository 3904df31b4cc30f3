package evdator.data.material;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.elem.IElemSource;

/** Texture coordinate sources for geometry without texture coordinates of its own. */
public class TexMappers {
	/**
	 * Planar mapping: a point p gets the texture coordinates (p.x, p.y) - (origin.x, origin.y),
	 * i.e. textures lie flat in the XY plane with their origin at origin. As an element source it
	 * gives every primitive the offset (-origin.x, -origin.y) to add to its points' x and y.
	 */
	public static IElemSource<Point2d> newPlanarCoordMapper(Point3d origin) {
		final Point2d offset = new Point2d(-origin.x, -origin.y);
		return primIx -> new Point2d(offset);
	}
}
