/* Stand-in for the 3D scene framework's displayable geometry source (thunderheadeng.scene3d.geom). */
package thunderheadeng.scene3d.geom;

import thunderheadeng.geometry.AABox;

public interface IDisplayableGeomSrc
	{
	AABox getBounds();
	boolean isVisible();
	void setVisible (boolean visible);
	DisplayGeom getDisplayGeom (IDisplayProps props);
	}
