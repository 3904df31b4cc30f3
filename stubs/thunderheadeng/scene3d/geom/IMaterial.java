/* Stand-in for the 3D scene framework's material (thunderheadeng.scene3d.geom). */
package thunderheadeng.scene3d.geom;

public interface IMaterial
	{
	IMatAttrs getAttributes();
	}
