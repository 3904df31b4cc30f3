/* Stand-in for the framework's three-argument consumer (thunderheadeng.util). */
package thunderheadeng.util;

@FunctionalInterface
public interface TriConsumer<A,B,C>
	{
	void accept (A a, B b, C c);
	}
