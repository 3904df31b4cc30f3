/* Stand-in for the framework's filter helpers (thunderheadeng.util): predicates that accept or reject
   given objects (by equality, or by the given collection's membership test). */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;

public final class Filters
	{
	private Filters()
		{
		}

	/** Accepts objects equal to one of objs (the predicate's type is the one the caller needs). */
	public static <T> Predicate<T> accept (Object... objs)
		{
		return o -> contains (objs, o);
		}

	/** Accepts the members of objs (by the collection's own membership test). */
	public static <T> Predicate<T> accept (Collection<?> objs)
		{
		return objs::contains;
		}

	public static <T> Predicate<T> reject (Object... objs)
		{
		return o -> !contains (objs, o);
		}

	public static <T> Predicate<T> reject (Collection<?> objs)
		{
		return o -> !objs.contains (o);
		}

	public static <T> Predicate<T> acceptAll()
		{
		return Predicates.alwaysTrue();
		}

	public static <T> Predicate<T> acceptAll (Class<T> type)
		{
		return Predicates.alwaysTrue();
		}

	public static <T> Predicate<T> rejectAll()
		{
		return Predicates.alwaysFalse();
		}

	public static <T> Predicate<T> rejectAll (Class<T> type)
		{
		return Predicates.alwaysFalse();
		}

	public static <T> Predicate<T> alwaysFalse()
		{
		return Predicates.alwaysFalse();
		}

	private static boolean contains (Object[] objs, Object o)
		{
		return Arrays.stream (objs).anyMatch (x -> Objects.equals (x, o));
		}
	}
