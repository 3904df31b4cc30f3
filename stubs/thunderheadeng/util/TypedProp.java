/* Stand-in for the framework's typed property key (thunderheadeng.util): a Prop whose values are
   stored in property sets and model objects under its key, with optional marker tags. */
package thunderheadeng.util;

import java.util.Collection;
import java.util.Set;

public class TypedProp<T> extends IPropertySet.Prop<T>
	{
	private final Set<Object> d_markers;

	public TypedProp (Object key, Class<? super T> type, T defVal)
		{
		this (key, type, defVal, Set.of());
		}

	public TypedProp (Object key, Class<? super T> type, T defVal, Collection<?> markers)
		{
		super (key, type, defVal);
		d_markers = Set.copyOf (markers);
		}

	public boolean hasMarker (Object marker)
		{
		return d_markers.contains (marker);
		}
	}
