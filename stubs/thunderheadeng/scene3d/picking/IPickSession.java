/* Stand-in for the 3D scene framework's pick session (thunderheadeng.scene3d.picking). */
package thunderheadeng.scene3d.picking;

import java.util.function.Supplier;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.Camera;

public interface IPickSession
	{
	boolean isActive();
	void begin();
	void end();
	IPickConfig[] getPickConfigs();
	boolean isVisible (IPickConfig config, Object o);
	boolean isWireframe (IPickConfig config, Object o);
	boolean isOcclusionTarget (Object o, boolean occludeGuides);
	boolean isOcclusionSource (Object o);
	/** Pick preference: negative when o1 is preferred over o2. */
	int compare (Object o1, Object o2);
	void pickPoints (IPickable obj, IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> isAtScreenPos);
	void pickBox (IPickable obj, IBoxCollector result, IIsectFilter predicate, ConvexHull region);
	void find (ITest<AABox> bounds, IResult<IPickable> result, boolean quick, boolean filterByFloor);

	/** Guide snaps (axes, angled lines) near the bounds. The renderer's guides are not rebuilt: none are found. */
	static void findAdditionalSnaps (ITest<AABox> bounds, IResult<IPickable> result, Camera camera, boolean modifying, Supplier<Matrix3d> angledBasis)
		{
		}
	}
