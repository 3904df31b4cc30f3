/* Stand-in for the framework's four-argument function (thunderheadeng.util). */
package thunderheadeng.util;

@FunctionalInterface
public interface QuadFunction<A,B,C,D,R>
	{
	R apply (A a, B b, C c, D d);
	}
