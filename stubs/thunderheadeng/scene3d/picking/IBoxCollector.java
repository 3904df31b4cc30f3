/* Stand-in for the 3D scene framework's receiver of box-pick hits (thunderheadeng.scene3d.picking). */
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.Pair;

public interface IBoxCollector
	{
	void addNonFace (Object obj, int primIx, IPrimElements primElements) throws CancelObjectPicking;

	void addFace (Object obj, int primIx, Supplier<Pair<Point3d, Vector3d>> getPointAndNormal, IPrimElements faceElements, IPrimProps faceProps)
		throws CancelObjectPicking;
	}
