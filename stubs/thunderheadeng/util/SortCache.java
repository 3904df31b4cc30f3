/* Stand-in for the framework's sort cache (thunderheadeng.util): the positions of a list's members,
   looked up by identity. */
package thunderheadeng.util;

import java.util.IdentityHashMap;
import java.util.Map;

public class SortCache<T>
	{
	private final Map<Object,Integer> d_index = new IdentityHashMap<>();

	public SortCache (Iterable<? extends T> members)
		{
		int i = 0;
		for (T m : members)
			d_index.putIfAbsent (m, i++);
		}

	/** The position of obj, or -1. */
	public int indexOf (Object obj)
		{
		Integer ix = d_index.get (obj);
		return ix == null ? -1 : ix;
		}
	}
