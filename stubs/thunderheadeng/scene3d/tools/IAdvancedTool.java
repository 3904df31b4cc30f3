/* Stand-in for the 3D scene framework's tool with angled snapping (thunderheadeng.scene3d.tools). */
package thunderheadeng.scene3d.tools;

import javax.vecmath.Matrix3d;

public interface IAdvancedTool
	{
	/** Axes of the angled snap guides, or null for none. */
	Matrix3d getAngledSnapBasis();
	}
