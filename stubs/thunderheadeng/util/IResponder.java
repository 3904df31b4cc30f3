/* Stand-in for the framework's responder (thunderheadeng.util): receives messages (e.g. problems met
   while building geometry). */
package thunderheadeng.util;

@FunctionalInterface
public interface IResponder<T>
	{
	void respond (T message);
	}
