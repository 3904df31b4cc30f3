/* Stand-in for the framework's face primitive (thunderheadeng.geometry.objs). */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

public interface IFace extends IPrimitive
	{
	/** A point projected onto a face. */
	public interface IPointProjection
		{
		/** The projected point. */
		Point3d get ();

		/** True when the projected point lies on the face (within tol). */
		boolean isWithinBounds (double tol);

		/** Face normal at the point, or null when the face has none. */
		Vector3d getNormal (boolean ccw);
		}

	/** Projection of p onto the face surface, or null when the face has no surface. */
	IPointProjection project (Runnable validate, Point3d p, double tol);

	/** Triangles of the face, and whether they wind counter-clockwise about its normal. */
	Pair<Mesh,Boolean> triangulate (double faceError, boolean ccw);
	}
