/* Stand-in for the 3D renderer's display settings handed to geometry displays (thunderheadeng.scene3d.nativebuffered). */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;

public interface INativeDisplayProps extends IDisplayProps
	{
	}
