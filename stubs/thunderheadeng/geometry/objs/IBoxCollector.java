/* Stand-in for the framework's box-pick sink at geometry level (thunderheadeng.geometry.objs). */
package thunderheadeng.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.util.Pair;

public interface IBoxCollector
	{
	void addFace (Object source, int primIx, Supplier<Pair<Point3d,Vector3d>> getPointAndNormal) throws CancelObjectPicking;

	void addNonFace (Object source, int primIx) throws CancelObjectPicking;
	}
