/* Stand-in for the framework's event observer (thunderheadeng.util): told of each batch of changes
   a data model's Events hub delivers. */
package thunderheadeng.util;

@FunctionalInterface
public interface IEventObserver
	{
	void update (Events events);
	}
