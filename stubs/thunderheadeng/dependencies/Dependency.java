/* Stand-in for the framework's dependency tracking (thunderheadeng.dependencies): one reference
 * found by a DepSnapshot, from source to target, with the callback that can redirect it. */
package thunderheadeng.dependencies;

import java.util.function.Predicate;

import thunderheadeng.util.Predicates;

public final class Dependency<D, SrcT, ValT, RefT>
	{
	public final SrcT source;
	public final RefT target;
	/** Null for a reference found in a field, which cannot be redirected. */
	public final DependencyCallback<D, SrcT, RefT> callback;
	private final DLink d_link;
	private final D d_domain;

	Dependency (D domain, SrcT source, RefT target, DLink link, DependencyCallback<D, SrcT, RefT> callback)
		{
		d_domain = domain;
		this.source = source;
		this.target = target;
		d_link = link;
		this.callback = callback;
		}

	public DLink link()
		{
		return d_link;
		}

	public boolean supportsReplacement()
		{
		return callback != null && callback.replDep() != null;
		}

	/** The objects that may take the target's place; null when only null may. */
	public Predicate<? super RefT> getReplacementFilter()
		{
		return callback == null ? null : callback.getReplacementFilter (d_domain, source);
		}

	/** True when the reference can be replaced, but by null only. */
	public boolean supportsNullOnlyReplacement()
		{
		if (!supportsReplacement())
			return false;
		Predicate<? super RefT> filter = getReplacementFilter();
		return filter == null || Predicates.alwaysFalse (filter);
		}

	/** Makes the source reference repl (may be null) instead of old. */
	public void replaceDependency (D data, RefT old, RefT repl)
		{
		callback.replDep().replace (data, source, old, repl);
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof Dependency<?, ?, ?, ?> d && d.source == source && d.target == target && d.callback == callback && d.d_link == d_link;
		}

	@Override
	public int hashCode()
		{
		return System.identityHashCode (source) * 31 + System.identityHashCode (target) * 7 + System.identityHashCode (callback) + d_link.hashCode();
		}

	@Override
	public String toString()
		{
		return source + " -" + d_link + "-> " + target;
		}
	}
