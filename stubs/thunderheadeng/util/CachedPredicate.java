/* Stand-in for the framework's memoizing predicate (thunderheadeng.util): each distinct input is
   tested once. */
package thunderheadeng.util;

import java.util.function.Predicate;

public class CachedPredicate<T> implements Predicate<T>
	{
	private final CachedFunction<T,Boolean> d_fn;

	public CachedPredicate (Predicate<? super T> test)
		{
		d_fn = new CachedFunction<> (test::test);
		}

	@Override
	public boolean test (T t)
		{
		return d_fn.apply (t);
		}
	}
