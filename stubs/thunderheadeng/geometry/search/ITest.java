/* Stand-in for the framework's spatial search test (thunderheadeng.geometry.search): classifies
 * a bound (usually an AABox) against a search region. */
package thunderheadeng.geometry.search;

@FunctionalInterface
public interface ITest<T>
	{
	Containment test (T bounds);
	}
