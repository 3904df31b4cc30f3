/* Stand-in for the framework's ray hit sink at geometry level (thunderheadeng.geometry.objs).
 * primIx counts primitives of the picked geometry; primType is 2 (curve) or 4 (point). */
package thunderheadeng.geometry.objs;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IIsectCollector
	{
	/** Throws when picking is to stop. */
	void validate () throws CancellationException;

	void addFace (Object source, Point3d p, int primIx, Supplier<IFace> getPrim, Supplier<Vector3d> getNormal);

	void addNonFace (Object source, Point3d p, byte primType, int primIx);
	}
