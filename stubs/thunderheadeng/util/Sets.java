/* Stand-in for the framework's set helpers (thunderheadeng.util). */
package thunderheadeng.util;

import java.util.Arrays;

public final class Sets
	{
	private Sets()
		{
		}

	/** An identity set of the array's members. */
	@SafeVarargs
	public static <T> IdentityHashSet<T> fromArrayIHS (T... items)
		{
		return new IdentityHashSet<> (Arrays.asList (items));
		}
	}
