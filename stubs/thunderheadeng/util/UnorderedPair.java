/* Stand-in for the framework's unordered pair (thunderheadeng.util): two objects compared by
   reference in either order, e.g. to note which object pairs a deep comparison has visited. */
package thunderheadeng.util;

public final class UnorderedPair<A,B>
	{
	public final A v1;
	public final B v2;

	public UnorderedPair (A v1, B v2)
		{
		this.v1 = v1;
		this.v2 = v2;
		}

	@Override
	public boolean equals (Object o)
		{
		return o instanceof UnorderedPair<?,?> p && ((p.v1 == v1 && p.v2 == v2) || (p.v1 == v2 && p.v2 == v1));
		}

	@Override
	public int hashCode()
		{
		return System.identityHashCode (v1) + System.identityHashCode (v2);
		}

	@Override
	public String toString()
		{
		return "{" + v1 + ", " + v2 + "}";
		}
	}
