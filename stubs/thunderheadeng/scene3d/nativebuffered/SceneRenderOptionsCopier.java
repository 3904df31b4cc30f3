/* Stand-in for the 3D renderer's mirroring draw options (thunderheadeng.scene3d.nativebuffered): reads through to a base set
   the properties the filter passes; others read as their defaults unless set on the copier itself. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.IPropertySet;

public class SceneRenderOptionsCopier implements ISceneRenderOptions
	{
	private final SceneRenderOptions d_base;
	private final Predicate<? super IPropertySet.Prop<?>> d_mirror;
	private final Map<Prop<?>, Object> d_own = new HashMap<>();

	public SceneRenderOptionsCopier (SceneRenderOptions base, Predicate<? super IPropertySet.Prop<?>> mirror)
		{
		d_base = base;
		d_mirror = mirror;
		}

	@SuppressWarnings ("unchecked")
	@Override
	public <T> T get (Prop<T> prop)
		{
		if (d_own.containsKey (prop))
			return (T) d_own.get (prop);
		return d_mirror.test (prop) ? d_base.get (prop) : prop.defVal;
		}

	@Override public <T> void set (Prop<T> prop, T val) { d_own.put (prop, val); }
	@Override public <T> void remove (Prop<T> prop) { d_own.remove (prop); }
	@Override public <T> boolean isDefined (Prop<T> prop) { return d_own.containsKey (prop) || (d_mirror.test (prop) && d_base.isDefined (prop)); }

	@Override
	public SceneRenderOptions getNativeProps()
		{
		SceneRenderOptions r = new SceneRenderOptions();
		d_base.values().forEach ((p, v) -> { if (d_mirror.test (p)) r.values().put (p, v); });
		r.values().putAll (d_own);
		return r;
		}
	}
