/* Stand-in for the 3D renderer's scene pass (thunderheadeng.scene3d.nativebuffered): scenes drawn together, optionally with one camera. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.List;

public class SceneRenderer implements OverlayLayout.Layer
	{
	private final Camera d_camera;
	private final List<ModelScene> d_scenes;

	public SceneRenderer (List<ModelScene> scenes) { this (null, scenes); }

	public SceneRenderer (Camera camera, List<ModelScene> scenes)
		{
		d_camera = camera;
		d_scenes = List.copyOf (scenes);
		}

	/** Camera for all scenes, or null when each scene uses its own. */
	public Camera getCamera() { return d_camera; }
	public List<ModelScene> getScenes() { return d_scenes; }
	}
