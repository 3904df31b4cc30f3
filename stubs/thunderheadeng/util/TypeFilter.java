/* Stand-in for the framework's type filter (thunderheadeng.util): accepts instances of any of the
   given classes. */
package thunderheadeng.util;

import java.util.function.Predicate;

public class TypeFilter<T> implements Predicate<T>
	{
	private final Class<?>[] d_types;

	public TypeFilter (Class<?>... types)
		{
		d_types = types.clone();
		}

	@Override
	public boolean test (T obj)
		{
		for (Class<?> c : d_types)
			if (c.isInstance (obj))
				return true;
		return false;
		}
	}
