/* Stand-in for the framework's three-argument function (thunderheadeng.util). */
package thunderheadeng.util;

@FunctionalInterface
public interface TriFunction<A,B,C,R>
	{
	R apply (A a, B b, C c);
	}
