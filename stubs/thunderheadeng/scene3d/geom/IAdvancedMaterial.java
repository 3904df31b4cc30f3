/* Stand-in for the 3D scene framework's named, sized material (thunderheadeng.scene3d.geom), as the material dialog edits it. */
package thunderheadeng.scene3d.geom;

import thunderheadeng.units.UnitDouble;

public interface IAdvancedMaterial extends IMaterial
	{
	String getName();
	/** Model size one texture image covers. */
	UnitDouble getWidth();
	UnitDouble getHeight();
	}
