/* Stand-in for the framework's set with class metrics (thunderheadeng.util): an insertion-ordered
   identity set (e.g. the selection) that answers questions by class: how many members of these
   types, only members of these types, members passing a filter. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

public class SetMetrics implements Serializable, Cloneable
	{
	private static final long serialVersionUID = 1L;

	/** Chooses members. */
	@FunctionalInterface
	public interface IFilter<T>
		{
		boolean accept (Object obj);
		}

	/** Chooses the members that are instances of a class. */
	public static class DefFilter<T> implements IFilter<T>, Serializable
		{
		private static final long serialVersionUID = 1L;
		private final Class<?> d_type;

		public DefFilter (Class<?> type)
			{
			d_type = type;
			}

		@Override
		public boolean accept (Object obj)
			{
			return d_type.isInstance (obj);
			}
		}

	private LinkedIdentityHashSet<Object> d_members = new LinkedIdentityHashSet<>();

	public boolean add (Object obj)
		{
		return d_members.add (obj);
		}

	public boolean remove (Object obj)
		{
		return d_members.remove (obj);
		}

	public boolean contains (Object obj)
		{
		return d_members.contains (obj);
		}

	public boolean isEmpty()
		{
		return d_members.isEmpty();
		}

	public <T> boolean isEmpty (IFilter<T> filter)
		{
		return d_members.stream().noneMatch (filter::accept);
		}

	/** The number of members that are instances of any of the types. */
	public int getNum (Class<?>... types)
		{
		return (int)d_members.stream().filter (o -> isAny (o, types)).count();
		}

	/** A new set of the members that are instances of any of the classes. */
	@SafeVarargs
	@SuppressWarnings ("unchecked")
	public final <T> Set<T> filter (Class<? extends T>... classes)
		{
		Set<T> result = new LinkedIdentityHashSet<>();
		for (Object o : d_members)
			if (isAny (o, classes))
				result.add ((T)o);
		return result;
		}

	/** A new set of the members the filter accepts. */
	@SuppressWarnings ("unchecked")
	public <T> Set<T> filter (IFilter<T> filter)
		{
		Set<T> result = new LinkedIdentityHashSet<>();
		for (Object o : d_members)
			if (filter.accept (o))
				result.add ((T)o);
		return result;
		}

	/** Every member. */
	@SuppressWarnings ("unchecked")
	public <T> Collection<T> flatten()
		{
		return (Collection<T>)new LinkedIdentityHashSet<> (d_members);
		}

	/** True if there are members and each is an instance of one of the classes. */
	public boolean isExclusive (Class<?>... classes)
		{
		return !d_members.isEmpty() && d_members.stream().allMatch (o -> isAny (o, classes));
		}

	/** True if a member of the class passes the test. */
	@SuppressWarnings ("unchecked")
	public <T> boolean containsAny (Class<T> type, Predicate<? super T> test)
		{
		for (Object o : d_members)
			if (type.isInstance (o) && test.test ((T)o))
				return true;
		return false;
		}

	/** The objects in exactly one of the two sets. */
	public Set<Object> difference (SetMetrics other)
		{
		Set<Object> result = new LinkedIdentityHashSet<>();
		for (Object o : d_members)
			if (!other.contains (o))
				result.add (o);
		for (Object o : other.d_members)
			if (!contains (o))
				result.add (o);
		return result;
		}

	private static boolean isAny (Object o, Class<?>[] classes)
		{
		for (Class<?> c : classes)
			if (c.isInstance (o))
				return true;
		return false;
		}

	@Override
	public SetMetrics clone()
		{
		SetMetrics copy = new SetMetrics();
		copy.d_members.addAll (d_members);
		return copy;
		}

	@Override
	public String toString()
		{
		return d_members.toString();
		}
	}
