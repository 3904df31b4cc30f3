package evdator.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

/**
 * Holds per-class display predicates. Filters are inherited along the class hierarchy, and filter
 * returns true for objects to hide.
 */
public class DisplayFilter extends ADomainObject<EvdatorData> {

	public static final Predicate<?> FILTER_ALL = Filters.alwaysFalse();

	private final Map<Class<?>, Predicate<?>> d_filters;
	private final Map<Class<?>, Predicate<?>> d_cachedFilters;

	public DisplayFilter(EvdatorData md) {
		d_filters = new HashMap<>();
		d_cachedFilters = new HashMap<>();
		setDomain(md);
	}

	/**
	 * The whole cache is cleared, since a filter on one class also changes lookups for its
	 * subclasses and implementors.
	 */
	protected void changed(Class<?> type) {
		d_cachedFilters.clear();
		changedEvt(type);
	}

	/**
	 * Registers a filter for a class. Objects for which the filter tests <code>false</code> are filtered
	 * out by {@link #filter(Object)}. Several different filters registered for the same class are combined.
	 *
	 * @param clazz  - The class this filter applies to
	 * @param filter - The filter. A <code>null</code> filter is invalid.
	 * @param <T>    - The type of objects this applies to.
	 *
	 * @throws AssertionError If <code>filter</code> is null and assertions are enabled.
	 */
	public <T> void registerFilter(Class<T> clazz, Predicate<? extends T> filter) {
		assert filter!=null :
			       "Filter must not be null. To remove a filter, use the method, removeFilter.";
		// FILTER_ALL replaces whatever was registered instead of being combined with it.
		if(filter.equals(FILTER_ALL)) {
			var prev = d_filters.put(clazz, filter);
			if(!filter.equals(prev)) {
				changed(clazz);
				return;
			}
		}
		var oldFilter = d_filters.get(clazz);
		// A CompositeFilter passes only if all its filters pass. Adding an equal filter again is
		// ignored without an event.
		if(oldFilter instanceof CompositeFilter) {
			if(((CompositeFilter<T>)oldFilter).add((Predicate<T>)filter)) {
				changed(clazz);
			}
		}
		else if(oldFilter!=null&&!filter.equals(oldFilter)) {
			CompositeFilter<T> newFilter = new CompositeFilter<>((Predicate<T>)oldFilter, (Predicate<T>)filter);
			d_filters.put(clazz, newFilter);
			changed(clazz);
		} else if(oldFilter==null) {
			d_filters.put(clazz, filter);
			changed(clazz);
		}
	}

	public <T> boolean isRegisteredFilter(Class<T> clazz, Predicate<? extends T> filter) {
		@SuppressWarnings("unchecked")
		var f1 = (Predicate<T>)d_filters.get(clazz);
		if(f1 instanceof CompositeFilter) {
			@SuppressWarnings("unchecked")
			final var cf = (CompositeFilter<T>)f1;
			return cf.contains(filter);
		} else
			return filter.equals(f1);
	}

	public <T> void filterAllOfType(Class<T> type) {
		registerFilter(type, Filters.alwaysFalse());
	}

	/**
	 * Removes an already registered filter for exactly this class.
	 *
	 * @param clazz  - No restrictions
	 * @param filter - The filter to remove
	 */
	@SuppressWarnings("unchecked")
	public <T> void removeFilter(Class<T> clazz, Predicate<T> filter) {
		var f1 = (Predicate<T>)d_filters.get(clazz);
		if(f1 instanceof CompositeFilter) {
			var cf = (CompositeFilter<T>)f1;
			if(cf.remove(filter)) {
				// With one filter left the wrapper is removed, so later equality checks compare
				// against the plain predicate.
				if(cf.d_filters.size()==1)
					d_filters.put(clazz, cf.d_filters.get(0));
				changed(clazz);
			}
		} else if(filter.equals(f1)) {
			d_filters.remove(clazz);
			changed(clazz);
		}
	}

	/**
	 * Removes every filter registered for exactly this {@link Class}. If several filters were registered
	 * for it, they are all removed.
	 *
	 * @param clazz - No data restrictions
	 */
	public <T> void filterNoneOfType(Class<T> clazz) {
		// Only the exact class is cleared. Filters inherited from supertypes still apply.
		var existing = d_filters.remove(clazz);
		if(existing!=null) {
			changed(clazz);
		}
	}

	public boolean isFilteringAllOf(Class<?> type) {
		return Predicates.alwaysFalse(getFilter(type));
	}

	/**
	 * true means hide. With no filter in the hierarchy the object is shown.
	 */
	public boolean filter(Object obj) {
		@SuppressWarnings("unchecked")
		final var filter = (Predicate<Object>)getFilter(obj.getClass());
		if(filter==null)
			return false;
		return !filter.test(obj);
	}

	private Predicate<?> getFilter(Class<?> clazz) {
		synchronized(d_cachedFilters) {
			// containsKey is used so classes with no filter (null) are cached as well.
			if(d_cachedFilters.containsKey(clazz))
				return d_cachedFilters.get(clazz);

			var filter = calculateFilter(clazz);
			d_cachedFilters.put(clazz, filter);
			return filter;
		}
	}

	/**
	 * The exact class is checked first, then the whole superclass chain (with its interfaces),
	 * then this class's interfaces. The first hit wins; filters from different levels are not
	 * combined.
	 */
	private Predicate<?> calculateFilter(Class<?> clazz) {
		var filter = d_filters.get(clazz);
		if(filter!=null)
			return filter;

		var superClass = clazz.getSuperclass();
		if(superClass!=null) {
			filter = calculateFilter(superClass);
			if(filter!=null)
				return filter;
		}

		for(var iface : clazz.getInterfaces()) {
			filter = calculateFilter(iface);
			if(filter!=null)
				return filter;
		}

		return null;
	}

	public void reset() {
		d_filters.clear();
		d_cachedFilters.clear();
		changedEvt();
	}

	private static class CompositeFilter<T> implements Predicate<T> {

		private final List<Predicate<T>> d_filters;

		@SuppressWarnings("unchecked")
		public CompositeFilter(Predicate<T>... filters) {
			d_filters = new ArrayList<>(Arrays.asList(filters));
		}

		public boolean add(Predicate<T> filter) {
			// Duplicates are detected with equals.
			var ix = d_filters.indexOf(filter);
			if(ix<0) {
				d_filters.add(filter);
				return true;
			}
			return false;
		}

		public boolean contains(Predicate<? extends T> filter) {
			return d_filters.contains(filter);
		}

		public boolean remove(Predicate<T> filter) {
			return d_filters.remove(filter);
		}

		@Override
		public boolean test(T o) {
			for(var filter:d_filters) {
				if(!filter.test(o))
					return false;
			}
			return true;
		}

	}

}
