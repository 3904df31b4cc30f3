/* Stand-in for the framework's dependency tracking (thunderheadeng.dependencies): how a source of
 * type SrcT references objects of type RefT, and how such a reference is replaced. */
package thunderheadeng.dependencies;

import java.util.function.Predicate;

public interface DependencyCallback<D, SrcT, RefT>
	{
	DLink link();

	/** The replacement handling, or null when the reference cannot be replaced. */
	DepCallback.ReplaceDep<D, SrcT, ?, RefT> replDep();

	/** The objects that may take the place of a reference of src; null when only null may. */
	Predicate<? super RefT> getReplacementFilter (D data, SrcT src);
	}
