/* Stand-in for the 3D renderer's snapshot of selected draw options (thunderheadeng.scene3d.nativebuffered). */
package thunderheadeng.scene3d.nativebuffered;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.util.IPropertySet;

public class CachedRenderOptions
	{
	private final Map<IPropertySet.Prop<?>, Object> d_values = new HashMap<>();

	/** Copies the current values of the known options that accept takes. */
	public CachedRenderOptions (ISceneRenderOptions opts, Predicate<? super IPropertySet.Prop<?>> accept)
		{
		for (IPropertySet.Prop<?> p : ISceneRenderOptions.PROPS)
			if (accept.test (p))
				d_values.put (p, opts.get (p));
		}

	@SuppressWarnings ("unchecked")
	public <T> T get (IPropertySet.Prop<T> prop) { return (T) d_values.get (prop); }
	}
