/* Stand-in for the framework's filtered collection (thunderheadeng.util): the members of a source that
   passed a filter, remembering whether every member of the source did. */
package thunderheadeng.util;

import java.util.Collection;

public interface IFilteredCollection<T> extends Collection<T>
	{
	/** True if no member of the source was filtered out. */
	boolean isExclusive();
	}
