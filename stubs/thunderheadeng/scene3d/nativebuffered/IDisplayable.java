/* Stand-in for the 3D renderer's marker of objects a scene can hold (thunderheadeng.scene3d.nativebuffered). */
package thunderheadeng.scene3d.nativebuffered;

public interface IDisplayable
	{
	}
