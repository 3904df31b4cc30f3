/* Stand-in for the 3D renderer's base of app-defined scene objects (thunderheadeng.scene3d.nativebuffered). */
package thunderheadeng.scene3d.nativebuffered;

public abstract class ISceneObject extends Object3D implements IDisplayable
	{
	private static final long serialVersionUID = 1L;
	}
