/* Stand-in for the 3D scene framework's pick entry point (thunderheadeng.scene3d.picking). */
package thunderheadeng.scene3d.picking;

public interface IPickRoot
	{
	IPickSession beginPicking();
	}
