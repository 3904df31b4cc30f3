/* Stand-in for the framework's dependency tracking (thunderheadeng.dependencies): an object that
 * declares its own references to other objects of domain D. */
package thunderheadeng.dependencies;

public interface IDirectDependent<D>
	{
	/** Adds every object this one references, each with the callback that can redirect it. */
	void takeDepSnapshot (DepList<D> deps);
	}
