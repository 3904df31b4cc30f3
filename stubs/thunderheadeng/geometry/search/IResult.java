/* Stand-in for the framework's spatial search result sink (thunderheadeng.geometry.search). */
package thunderheadeng.geometry.search;

@FunctionalInterface
public interface IResult<T>
	{
	void mark (T obj, Containment ctmt);
	}
