/* Stand-in for the framework's predicate helpers (thunderheadeng.util): shared always-true and
   always-false predicates (which callers can recognise), and and/or combinations. */
package thunderheadeng.util;

import java.util.function.Predicate;

public final class Predicates
	{
	private static final Predicate<Object> TRUE = o -> true;
	private static final Predicate<Object> FALSE = o -> false;

	private Predicates()
		{
		}

	@SuppressWarnings ("unchecked")
	public static <T> Predicate<T> alwaysTrue()
		{
		return (Predicate<T>)TRUE;
		}

	@SuppressWarnings ("unchecked")
	public static <T> Predicate<T> alwaysFalse()
		{
		return (Predicate<T>)FALSE;
		}

	/** True if p is the shared always-true predicate. */
	public static boolean alwaysTrue (Predicate<?> p)
		{
		return p == TRUE;
		}

	/** True if p is the shared always-false predicate. */
	public static boolean alwaysFalse (Predicate<?> p)
		{
		return p == FALSE;
		}

	@SafeVarargs
	public static <T> Predicate<T> and (Predicate<? super T>... preds)
		{
		return t ->
			{
			for (Predicate<? super T> p : preds)
				if (!p.test (t))
					return false;
			return true;
			};
		}

	@SafeVarargs
	public static <T> Predicate<T> or (Predicate<? super T>... preds)
		{
		return t ->
			{
			for (Predicate<? super T> p : preds)
				if (p.test (t))
					return true;
			return false;
			};
		}
	}
