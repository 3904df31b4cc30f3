/* Stand-in for the framework's memoizing function (thunderheadeng.util): each distinct input is
   computed once. */
package thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CachedFunction<T,R> implements Function<T,R>
	{
	private final Function<? super T,? extends R> d_fn;
	private final Map<T,R> d_cache = new HashMap<>();

	public CachedFunction (Function<? super T,? extends R> fn)
		{
		d_fn = fn;
		}

	@Override
	public synchronized R apply (T t)
		{
		if (d_cache.containsKey (t))
			return d_cache.get (t);
		R r = d_fn.apply (t);
		d_cache.put (t, r);
		return r;
		}
	}
