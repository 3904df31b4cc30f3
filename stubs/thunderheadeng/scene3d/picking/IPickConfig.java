/* Stand-in for the 3D scene framework's pick pass setup (thunderheadeng.scene3d.picking). */
package thunderheadeng.scene3d.picking;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

public interface IPickConfig
	{
	ConvexHull getClippingRegion();

	void find (ITest<AABox> bounds, IResult<IPickable> result, boolean quick);
	}
