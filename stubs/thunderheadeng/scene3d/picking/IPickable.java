/* Stand-in for the 3D scene framework's pickable object (thunderheadeng.scene3d.picking). The static pick helpers search the
   object's display geometry in world coordinates (GeomNodeUtil); screen picking is not rebuilt. */
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;

public interface IPickable
	{
	/** Props given to geometry that is only picked, not drawn. */
	IPropsSrc DEF_PROPS = IPrimProps.DEF;

	void pickPoints (IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester,
		IDisplayProps dprops);

	void pickBox (IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dispProps);

	static void pickPoints (IPickable obj, Supplier<DisplayGeom> getGeom, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin,
		Vector3d rayDirN, double maxDist, ITest<AABox> tester)
		{
		GeomNodeUtil.pickPoints (obj, getGeom.get(), isects, filter, rayBegin, rayDirN, maxDist, tester);
		}

	static void pickBox (IPickable obj, Supplier<DisplayGeom> getGeom, IBoxCollector result, IIsectFilter filter, ConvexHull region)
		{
		GeomNodeUtil.pickBox (obj, getGeom.get(), result, filter, region);
		}
	}
