/* Stand-in for the framework's observable (thunderheadeng.util): something IObservers can watch. */
package thunderheadeng.util;

public interface IObservable
	{
	/** Registers obs; weak keeps only a weak reference to it. */
	void addObserver (IObserver obs, boolean weak);
	}
