/* Stand-in for the framework's dependency tracking (thunderheadeng.dependencies): the dependency
 * callback of a property. From the property's value (ValT) of a source it streams the referenced
 * objects (RefT), and it rewrites that value when a referenced object is replaced. */
package thunderheadeng.dependencies;

import java.util.function.Predicate;
import java.util.stream.Stream;

public class DepCallback<D, SrcT, ValT, RefT> implements DependencyCallback<D, SrcT, RefT>
	{
	@FunctionalInterface
	public interface StreamRefs<D, SrcT, ValT, RefT>
		{
		Stream<? extends RefT> stream (D data, SrcT src, ValT val);
		}

	@FunctionalInterface
	public interface GetReplacementFilter<D, SrcT, RefT>
		{
		Predicate<? super RefT> get (D data, SrcT src);
		}

	/** Computes the property's new value when old is replaced by repl (repl may be null). */
	@FunctionalInterface
	public interface ReplaceDependencyVal<D, SrcT, ValT, RefT>
		{
		ValT replace (D data, SrcT src, ValT val, RefT old, RefT repl);
		}

	@FunctionalInterface
	public interface GetOldVal<D, SrcT>
		{
		Object get (D data, SrcT src);
		}

	@FunctionalInterface
	public interface PreReplacement<D, SrcT, RefT>
		{
		void accept (D data, SrcT src, RefT ref);
		}

	@FunctionalInterface
	public interface SetDependency<D, SrcT, ValT>
		{
		void set (D data, SrcT src, ValT val);
		}

	/** Replaces a reference in a source: reads the value, computes the new one, stores it. */
	public static class ReplaceDep<D, SrcT, ValT, RefT>
		{
		private final GetOldVal<D, SrcT> d_getOldVal;
		private final PreReplacement<D, SrcT, RefT> d_preReplacement;
		private final SetDependency<D, SrcT, ValT> d_setDependency;
		private final ReplaceDependencyVal<D, SrcT, ValT, RefT> d_calcNewVal;

		/**
		 * @param preReplacement records undo for the source before a replacement; may be null
		 */
		public ReplaceDep (GetOldVal<D, SrcT> getOldVal, PreReplacement<D, SrcT, RefT> preReplacement, SetDependency<D, SrcT, ValT> setDependency, ReplaceDependencyVal<D, SrcT, ValT, RefT> calcNewVal)
			{
			d_getOldVal = getOldVal;
			d_preReplacement = preReplacement;
			d_setDependency = setDependency;
			d_calcNewVal = calcNewVal;
			}

		/** Records undo for the reference of src to ref, before it is replaced. */
		@SuppressWarnings ("unchecked")
		public void insertUndoEntry (D data, Object src, RefT ref)
			{
			if (d_preReplacement != null)
				d_preReplacement.accept (data, (SrcT) src, ref);
			}

		/** Makes src reference repl instead of old. Records no undo (see insertUndoEntry). */
		@SuppressWarnings ("unchecked")
		public void replace (D data, Object src, RefT old, RefT repl)
			{
			SrcT s = (SrcT) src;
			ValT val = (ValT) d_getOldVal.get (data, s);
			d_setDependency.set (data, s, d_calcNewVal.replace (data, s, val, old, repl));
			}
		}

	private final DLink d_link;
	private final Class<RefT> d_refType;
	private final StreamRefs<D, SrcT, ValT, RefT> d_streamRefs;
	private final GetReplacementFilter<D, SrcT, RefT> d_getReplFilter;
	private final ReplaceDep<D, SrcT, ValT, RefT> d_replDep;

	/**
	 * @param replFilter objects that may replace a referenced one; null when only null may
	 * @param replDep replacement handling; null when references cannot be replaced
	 */
	public DepCallback (DLink link, Class<RefT> refType, StreamRefs<D, SrcT, ValT, RefT> streamRefs, Predicate<? super RefT> replFilter, ReplaceDep<D, SrcT, ValT, RefT> replDep)
		{
		this (link, refType, streamRefs, replFilter == null ? null : (data, src) -> replFilter, replDep);
		}

	public DepCallback (DLink link, Class<RefT> refType, StreamRefs<D, SrcT, ValT, RefT> streamRefs, GetReplacementFilter<D, SrcT, RefT> getReplFilter, ReplaceDep<D, SrcT, ValT, RefT> replDep)
		{
		d_link = link;
		d_refType = refType;
		d_streamRefs = streamRefs;
		d_getReplFilter = getReplFilter;
		d_replDep = replDep;
		}

	@Override
	public DLink link()
		{
		return d_link;
		}

	@Override
	public ReplaceDep<D, SrcT, ValT, RefT> replDep()
		{
		return d_replDep;
		}

	@Override
	public Predicate<? super RefT> getReplacementFilter (D data, SrcT src)
		{
		return d_getReplFilter == null ? null : d_getReplFilter.get (data, src);
		}

	/**
	 * Adds to deps each object of the reference type that src references through the property
	 * value val (nothing for a null value).
	 */
	public void addRefs (DepList<? extends D> deps, SrcT src, ValT val)
		{
		if (val == null)
			return;
		d_streamRefs.stream (deps.getDomain(), src, val)
			.filter (ref -> ref != null && (d_refType == null || d_refType.isInstance (ref)))
			.forEach (ref -> deps.add (src, ref, this));
		}
	}
