/* Stand-in for the framework's event record (thunderheadeng.util): the objects of one batch that were
   added, removed or changed (each change an object such as a prop or an event constant). */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Predicate;

public interface IEventRecord<T>
	{
	Set<T> getAddedObjs();

	Set<T> getRemovedObjs();

	/** Every changed object. */
	Set<T> getChangedObjs();

	/** The changes recorded for one object (empty if it did not change). */
	Set<Object> getChanges (Object obj);

	/** Every change recorded, over all objects. */
	Set<Object> getChanges();

	/** The record limited to the objects the filter accepts. */
	IEventRecord<T> filter (Predicate<? super T> objFilter);

	/** The changed objects with at least one change the filter accepts. */
	default Set<T> filterChanges (Predicate<Object> changeFilter)
		{
		Set<T> result = new LinkedIdentityHashSet<>();
		for (T obj : getChangedObjs())
			if (getChanges (obj).stream().anyMatch (changeFilter))
				result.add (obj);
		return result;
		}

	/** The changed objects with any of the given changes (with none given: every changed object). */
	default Set<T> getChangedObjs (Object... changes)
		{
		if (changes.length == 0)
			return getChangedObjs();
		return filterChanges (Filters.accept (changes));
		}

	default boolean hasAddedObjs()
		{
		return !getAddedObjs().isEmpty();
		}

	default boolean hasRemovedObjs()
		{
		return !getRemovedObjs().isEmpty();
		}

	/** True if an object changed with any of the given changes (with none given: any change). */
	default boolean hasChangedObjs (Object... changes)
		{
		if (changes.length == 0)
			return !getChangedObjs().isEmpty();
		Set<Object> all = getChanges();
		return Arrays.stream (changes).anyMatch (all::contains);
		}

	/** True if the change was recorded; a Class also matches changes that are instances of it. */
	default boolean containsChange (Object change)
		{
		for (Object c : getChanges())
			if (c.equals (change) || (change instanceof Class<?> cls && cls.isInstance (c)))
				return true;
		return false;
		}

	default boolean anyChangesMatch (Predicate<Object> test)
		{
		return getChanges().stream().anyMatch (test);
		}

	/** True if there are changes and every one passes the test. */
	default boolean allChangesMatch (Predicate<Object> test)
		{
		Set<Object> all = getChanges();
		return !all.isEmpty() && all.stream().allMatch (test);
		}

	/** True if there are changes and every one is among the given ones. */
	default boolean areChangesExclusiveTo (Object... changes)
		{
		return allChangesMatch (Filters.accept (changes));
		}

	/** True if anything was added, removed or changed. */
	default boolean isModified()
		{
		return hasAddedObjs() || hasRemovedObjs() || hasChangedObjs();
		}

	default boolean isEmpty()
		{
		return !isModified();
		}
	}
