/* Stand-in for the 3D scene framework's receiver of ray-pick hits (thunderheadeng.scene3d.picking). */
package thunderheadeng.scene3d.picking;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;

public interface IIsectCollector
	{
	/** Throws CancellationException when the pick is to stop. */
	void validate() throws CancellationException;

	void addNonFace (Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements);

	void addInfinite (Object obj, Point3d p, GeomType type, IPrimitive prim);

	void addFace (Object obj, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal, IPrimElements faceElements,
		IPrimProps faceProps);
	}
