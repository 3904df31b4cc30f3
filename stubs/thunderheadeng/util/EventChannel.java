/* Stand-in for the framework's event channel (thunderheadeng.util): the added, removed and changed
   objects of one class within one batch of events. */
package thunderheadeng.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class EventChannel<T> implements IEventRecord<T>
	{
	/** The change recorded for an object that changed without naming what changed. */
	public static final Object EVT_GENERAL = new Object()
		{
		@Override
		public String toString()
			{
			return "EVT_GENERAL";
			}
		};

	private final Class<T> d_type;
	private final Set<T> d_added = new LinkedIdentityHashSet<>();
	private final Set<T> d_removed = new LinkedIdentityHashSet<>();
	private final Map<T,Set<Object>> d_changed = new LinkedIdentityHashMap<>();

	public EventChannel (Class<T> type)
		{
		d_type = type;
		}

	/** The class of the objects in this channel. */
	public Class<T> getType()
		{
		return d_type;
		}

	void recordAdded (T obj)
		{
		if (!d_removed.remove (obj))
			d_added.add (obj);
		else
			recordChanged (obj, new Object[] { EVT_GENERAL });
		}

	void recordRemoved (T obj)
		{
		if (d_added.remove (obj))
			d_changed.remove (obj);
		else
			d_removed.add (obj);
		}

	void recordChanged (T obj, Object[] changes)
		{
		Set<Object> set = d_changed.computeIfAbsent (obj, o -> new LinkedHashSet<>());
		if (changes.length == 0)
			set.add (EVT_GENERAL);
		else
			Collections.addAll (set, changes);
		}

	/** Copies the entries of src whose objects the filter accepts. */
	@SuppressWarnings ("unchecked")
	void addFrom (EventChannel<?> src, Predicate<? super T> filter)
		{
		for (Object o : src.d_added)
			if (filter.test ((T)o))
				d_added.add ((T)o);
		for (Object o : src.d_removed)
			if (filter.test ((T)o))
				d_removed.add ((T)o);
		for (Map.Entry<?,Set<Object>> e : src.d_changed.entrySet())
			if (filter.test ((T)e.getKey()))
				d_changed.computeIfAbsent ((T)e.getKey(), o -> new LinkedHashSet<>()).addAll (e.getValue());
		}

	boolean isAdded (Object obj)
		{
		return d_added.contains (obj);
		}

	boolean isRemoved (Object obj)
		{
		return d_removed.contains (obj);
		}

	@Override
	public Set<T> getAddedObjs()
		{
		return Collections.unmodifiableSet (d_added);
		}

	@Override
	public Set<T> getRemovedObjs()
		{
		return Collections.unmodifiableSet (d_removed);
		}

	@Override
	public Set<T> getChangedObjs()
		{
		return Collections.unmodifiableSet (d_changed.keySet());
		}

	@Override
	public Set<Object> getChanges (Object obj)
		{
		Set<Object> set = d_changed.get (obj);
		return set == null ? Collections.emptySet() : Collections.unmodifiableSet (set);
		}

	@Override
	public Set<Object> getChanges()
		{
		Set<Object> all = new LinkedHashSet<>();
		for (Set<Object> s : d_changed.values())
			all.addAll (s);
		return all;
		}

	@Override
	public IEventRecord<T> filter (Predicate<? super T> objFilter)
		{
		EventChannel<T> result = new EventChannel<> (d_type);
		result.addFrom (this, objFilter);
		return result;
		}

	@Override
	public boolean isEmpty()
		{
		return d_added.isEmpty() && d_removed.isEmpty() && d_changed.isEmpty();
		}

	@Override
	public String toString()
		{
		return "EventChannel[" + d_type.getSimpleName() + " added=" + d_added.size() + " removed=" + d_removed.size() + " changed=" + d_changed.size() + "]";
		}
	}
