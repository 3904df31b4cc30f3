/* Stand-in for the 3D renderer's concrete draw options (thunderheadeng.scene3d.nativebuffered). */
package thunderheadeng.scene3d.nativebuffered;

import java.util.HashMap;
import java.util.Map;

public class SceneRenderOptions implements ISceneRenderOptions, Cloneable
	{
	private HashMap<Prop<?>, Object> d_values = new HashMap<>();

	@SuppressWarnings ("unchecked")
	@Override
	public <T> T get (Prop<T> prop) { return d_values.containsKey (prop) ? (T) d_values.get (prop) : prop.defVal; }
	@Override public <T> void set (Prop<T> prop, T val) { d_values.put (prop, val); }
	@Override public <T> void remove (Prop<T> prop) { d_values.remove (prop); }
	@Override public <T> boolean isDefined (Prop<T> prop) { return d_values.containsKey (prop); }
	@Override public SceneRenderOptions getNativeProps() { return this; }

	Map<Prop<?>, Object> values() { return d_values; }

	public void setLightModel (LightModel model) { set (LIGHTMODEL, model); }
	public void setDrawWireframe (boolean value) { set (DRAW_WIREFRAME, value); }
	public void setDrawOutlines (boolean value) { set (DRAW_OUTLINES, value); }
	public void setDepthTestEnabled (boolean value) { set (DEPTHTEST_ENABLED, value); }
	public void setAutoClip (boolean value) { set (AUTO_CLIP, value); }

	@Override
	public SceneRenderOptions clone()
		{
		try
			{
			SceneRenderOptions c = (SceneRenderOptions) super.clone();
			c.d_values = new HashMap<> (d_values);
			return c;
			}
		catch (CloneNotSupportedException e)
			{
			throw new AssertionError (e);
			}
		}
	}
