/* Stand-in for the framework's observer (thunderheadeng.util): told when an IObservable changes. */
package thunderheadeng.util;

@FunctionalInterface
public interface IObserver
	{
	void update (IObservable source, Object arg);
	}
